package progress.message.jimpl.channel;

import javax.jms.JMSException;

/**
 * The failure that ends a channel, with the side it came from: remote when the other end of the
 * channel reported it.
 */
public class JMSChannelException extends JMSException
{
    private final boolean m_isRemote;

    /**
     * A null linked exception is left unset, so getLinkedException stays null rather than being
     * set to null explicitly.
     */
    public JMSChannelException(String reason, String errorCode, Exception linked, boolean isRemote)
    {
        super(reason, errorCode);
        if (linked != null)
            setLinkedException(linked);
        m_isRemote = isRemote;
    }

    /** True when the other end of the channel reported the failure. */
    public boolean isRemote()
    {
        return m_isRemote;
    }
}
