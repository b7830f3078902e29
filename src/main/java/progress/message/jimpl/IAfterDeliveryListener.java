package progress.message.jimpl;

/** Called by a session just after its listener has returned from a message (application server hook). */
public interface IAfterDeliveryListener
{
    /**
     * Gets the same session and message the listener was just given.
     */
    public void afterDelivery(javax.jms.Session session, javax.jms.Message message);
}
