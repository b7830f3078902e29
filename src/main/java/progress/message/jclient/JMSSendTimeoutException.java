package progress.message.jclient;

import javax.jms.JMSException;

/** Thrown when a send is not confirmed by the broker within the session's send timeout. */
public class JMSSendTimeoutException extends JMSException
{
    public JMSSendTimeoutException(String reason, String errorCode, Exception linked)
    {
        super(reason, errorCode);
        // The linked exception may be null.
        setLinkedException(linked);
    }
}
