package progress.message.broker;

import progress.message.msg.IMgram;

/**
 * An entry of the queue cleanup thread's list: a message to move to the dead message queue (or
 * drop) for a reason, or a request to clean up after the remote subscriptions of a routing node
 * were deleted, which also wakes the thread.
 */
public class CleanupListItem
{
    private final IMgram m_mgram;
    private final int m_reason;
    private final String m_node;
    private final boolean m_wakeUp;

    public CleanupListItem(IMgram m, int reason)
    {
        m_mgram = m;
        m_reason = reason;
        m_node = null;
        m_wakeUp = false;
    }

    /**
     * A node request carries no message and reason 0.
     */
    public CleanupListItem(String node, boolean wakeUp)
    {
        m_mgram = null;
        m_reason = 0;
        m_node = node;
        m_wakeUp = wakeUp;
    }

    /** For a subclass that names its message another way. */
    protected CleanupListItem(int reason)
    {
        // The base getMgram returns null for these items, so the subclass supplies the message by
        // overriding it.
        m_mgram = null;
        m_reason = reason;
        m_node = null;
        m_wakeUp = false;
    }

    /** The message to clean up, or null for a node request. */
    public IMgram getMgram()
    {
        return m_mgram;
    }

    /** The undelivered reason code of the message. */
    public int getReason()
    {
        return m_reason;
    }

    /** The routing node whose remote subscriptions were deleted, or null. */
    public String getNode()
    {
        return m_node;
    }

    /** True when the item asks the thread to run its requested cleanup at once. */
    public boolean includesWakeUp()
    {
        return m_wakeUp;
    }
}
