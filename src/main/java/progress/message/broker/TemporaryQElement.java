package progress.message.broker;

/**
 * An element of a temporary queue. Temporary queues are never saved, so the element is a plain
 * queue element with the message's time to expire (0 means never; otherwise an absolute time in
 * milliseconds).
 */
public class TemporaryQElement extends QElement
{
    private long m_tte;

    public TemporaryQElement(Object payload, long tracking, int prio, long sz, long tte)
    {
        super(payload, tracking, prio, sz);
        m_tte = tte;
    }

    /** Reuses a recycled element for a new message. */
    public synchronized void repopulate(Object payload, long tracking, int prio, long sz, long tte)
    {
        // Sets the fields in place, so a recycled element serves a new message without a new
        // object.
        m_payload = payload;
        m_tracking = tracking;
        // prio is narrowed to a byte; values outside -128 to 127 wrap around.
        m_prio = (byte)prio;
        m_size = sz;
        m_tte = tte;
    }

    public synchronized long getTTE()
    {
        return m_tte;
    }

    public synchronized void recycle()
    {
        super.recycle();
        // After the parent's reset, the time to expire goes back to 0 (never), so a recycled
        // element keeps none of its old expiry.
        m_tte = 0;
    }
}
