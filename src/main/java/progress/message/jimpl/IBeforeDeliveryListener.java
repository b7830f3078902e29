package progress.message.jimpl;

/** Called by a session just before it hands a message to its listener (application server hook). */
public interface IBeforeDeliveryListener
{
    /**
     * Gets the session and the message the listener is about to receive.
     */
    public void beforeDelivery(javax.jms.Session session, javax.jms.Message message);
}
