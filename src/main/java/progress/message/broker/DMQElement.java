package progress.message.broker;

/**
 * An element of the dead message queue: a savable queue element that also keeps the reason code
 * the message was moved to the dead message queue with (its undelivered reason, when the message
 * carries one).
 */
public class DMQElement extends SavableQElement
{
    /**
     * Null until setReasonCode is called, and null again after repopulate or recycle.
     */
    private Integer m_reasonCode = null;

    public DMQElement(Object payload, long tracking, int prio, long sz, long tte)
    {
        super(payload, tracking, prio, sz, tte);
    }

    public synchronized void setReasonCode(Integer reasonCode)
    {
        m_reasonCode = reasonCode;
    }

    /**
     * The reason code is cleared so that a reused element does not carry the previous message's
     * reason.
     */
    public synchronized void repopulate(Object payload, long tracking, int prio, long sz, long tte)
    {
        super.repopulate(payload, tracking, prio, sz, tte);
        m_reasonCode = null;
    }

    /**
     * Cleared here too, for the same reason as in repopulate.
     */
    public synchronized void recycle()
    {
        super.recycle();
        m_reasonCode = null;
    }
}
