package progress.message.broker;

/**
 * This class defines an element of a queue
 */
public class QElement implements IRecyclable
{
    /**
     * The next queue element in order of arrival
     */
    public QElement m_next = null;

    /**
     * The previous queue element in order of arrival
     */
    public QElement m_prev = null;

    /**
     * The priority of this message element
     */
    public byte m_prio = -1;

    /**
     * The payload
     */
    public Object m_payload = null;

    /**
     * The message tracking id
     */
    protected long m_tracking = 0;

    /**
     * The number of bytes in the payload
     */
    protected long m_size = 0;

    /**
     * The number of times this message is reenqueued
     */
    public byte m_reenqueues = 0;

    /**
     * The time in milliseconds when this message is enqueued
     */
    protected long m_enqueueTime ;

    /**
     * Constructor
     * @param payload Object payload
     * @param tracking Tracking ID
     * @param prio Message priority
     * @param sz Message size
     */
    public QElement(Object payload, long tracking, int prio, long sz)
    {
        m_payload = payload;
        m_tracking = tracking;
        m_prio = (byte)prio;
        m_size = sz;
    }

    /**
     * Sets the message payload
     * @param obj Message payload object
     */
    public synchronized void setPayload (Object obj)
    { m_payload = obj; }

    /**
     * Unsets the message payload, if any
     */
    final public synchronized void unsetPayload ()
    { m_payload = null; }

    /**
     * Gets the message payload, may be null
     * @return Object Message payload object
     */
    public synchronized Object getPayload()
    { return m_payload; }

    /**
     * Sets the message tracking id
     * @param tracking Message tracking id
     */
    public synchronized void setTracking(long tracking)
    { m_tracking = tracking; }

    /**
     * Gets the message tracking id
     * @return long Message tracking id
     */
    public synchronized long getTracking()
    { return m_tracking; }

    /**
     * Sets message priority
     * @param prio Message priority
     */
    public synchronized void setPriority(int prio)
    { m_prio = (byte)prio; }

    /**
     * Gets the message priority
     * @return int Getting message priority
     */
    public synchronized int getPriority()
    { return m_prio; }

    /**
     * Sets the message payload size
     * @param sz Message payload size
     */
    public synchronized void setPayloadSize(long sz)
    { m_size = sz; }

    /**
     * Gets the message payload size
     * @return long Message payload size
     */
    public synchronized long getPayloadSize()
    { return m_size; }

    /**
     * Sets the number of times the message is being reenqueued
     * @param reenqueues The number of times the message is reenqueued
     */
    public synchronized void setReenqueueCount(byte reenqueues)
    { m_reenqueues = reenqueues; }

    /**
     * Gets the reenqueue count
     * @return byte The number of times this message is reenqueued
     */
    public synchronized byte getReenqueueCount()
    { return m_reenqueues; }

    /**
     * Sets the previous element in the queue by order of arrival
     * @param prev The previous element
     */
    public synchronized void setPrevious(QElement prev)
    { m_prev = prev; }

    /**
     * Gets the previous message in the queue by order of arrival
     * @return QElement the previous message
     */
    public synchronized QElement getPrevious()
    { return m_prev; }

    /**
     * Sets the next element in the queue by arrival
     * @param next The next element
     */
    public synchronized void setNext(QElement next)
    { m_next = next; }

    /**
     * Gets the next message in the queue by order of arrival
     * @return QElement the next message
     */
    public synchronized QElement getNext()
    { return m_next; }

    /**
     * Sets the messaage enqueue time
     * @param tm The message enqueue time
     */
    public synchronized void setEnqueueTime(long tm)
    { m_enqueueTime = tm; }

    /**
     * Gets the messaage enqueue time
     * @return long The message enqueue time
     */
    public synchronized long getEnqueueTime()
    { return m_enqueueTime; }

    /**
     * Reinitialize this element to default values
     */
    public synchronized void recycle()
    {
        m_payload = null;
        m_tracking = 0;
        m_prio = -1;
        m_size = 0;
        m_reenqueues = 0;
        m_prev = null;
        m_next = null;
        m_enqueueTime = 0;
    }

    /**
     * Returns the clone of this message, all fields are copied including the prev
     * and next pointers
     * @return QElement
     */
    public synchronized Object clone()
    {
        QElement clone = new QElement(this.m_payload, this.m_tracking,
                                      this.m_prio, this.m_size);
        clone.setReenqueueCount(this.m_reenqueues);
        clone.setEnqueueTime(this.m_enqueueTime);
        clone.m_prev = this.m_prev;
        clone.m_next = this.m_next;
        return clone;
    }

    /**
     * Returns the string representation of the message
     * @return The string representation of the receiver
     */
    public String toString()
    { return "QElement - tracking ID:" + m_tracking + ", priority:" + m_prio + ", size:"
        + m_size + ", reenqueues:" + m_reenqueues + ", enqueueTime: " + m_enqueueTime; }
}
