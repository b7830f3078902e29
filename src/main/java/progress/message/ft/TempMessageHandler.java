package progress.message.ft;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;

/**
 * The message handler of the replication connection while it is being set up: its own handler,
 * ignoring what arrives, until the connection is converted to a replication channel.
 */
class TempMessageHandler extends MessageHandler implements IMessageHandler
{
    TempMessageHandler()
    {
        // No handler can be passed before this object exists, so it installs itself right after
        // construction.
        super(null);
        setName("ReplicationConnect msg handler");
        try {
            replaceHandler(this);
        } catch (EGeneralException e) {
            // this is not null
        }
    }

    /**
     * Anything arriving before the conversion is dropped.
     */
    public void handleMessage(Session s, Envelope envelope)
    {
    }
}
