package progress.message.jclient;

import javax.jms.JMSException;

/**
 * Given to the RejectionListener, with the message, for a message that the broker rejected after an
 * asynchronous send. It carries the reason and code of the broker's exception, which is also its
 * linked exception.
 */
public class JMSAsynchronousDeliveryException extends JMSException
{
    /**
     * @param message     the rejected message (the listener is handed it separately; may be null)
     * @param destination its destination (may be null)
     */
    public JMSAsynchronousDeliveryException(JMSException cause, javax.jms.Message message, javax.jms.Destination destination)
    {
        // A null cause gives a null reason and code rather than a NullPointerException.
        super(cause == null ? null : cause.getMessage(), cause == null ? null : cause.getErrorCode());
        // Linking the cause lets ErrorCodes.testException find its code one level down as well.
        setLinkedException(cause);
    }
}
