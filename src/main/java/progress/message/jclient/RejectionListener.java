package progress.message.jclient;

import javax.jms.JMSException;

/** Told of each message the broker rejected after an asynchronous send. */
public interface RejectionListener
{
    /**
     * Called with each rejected message and the exception describing the rejection.
     */
    public void onRejectedMessage(javax.jms.Message message, JMSException exception);
}
