package progress.message.interbroker;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;

/**
 * The message handler of an interbroker connection to a neighbour while it is being set up: its
 * own handler, ignoring what arrives, until the connection is converted.
 */
class TempMessageHandler extends MessageHandler implements IMessageHandler
{
    private final String m_neighborName;

    TempMessageHandler(String neighborName)
    {
        // A constructor cannot pass this to super, so the handler is set to this object just
        // below, once it exists.
        super(null);
        m_neighborName = neighborName;
        setName("CollectiveConnect msg handler " + neighborName);
        try {
            replaceHandler(this);
        } catch (EGeneralException e) {
            // this is not null
        }
    }

    /**
     * Anything that arrives before the connection is converted is dropped.
     */
    public void handleMessage(Session s, Envelope envelope)
    {
    }

    public String toString()
    {
        return "TempMessageHandler " + m_neighborName;
    }
}
