package progress.message.broker;

import java.util.Hashtable;

/**
 * The queue of messages waiting for one remote node (a routing connection or a flow-controlled
 * route): a routing queue of its own, with its own name, save threshold and size limit. Once it
 * is taken out of the routing queue's table it is marked removed, and its messages are not
 * dispatched any more. Its messages can also be marked for removal (with the reason code they are
 * made undelivered with), which the routing dispatcher does instead of sending them.
 */
public class PendingQueue extends RoutingQueue
{
    private boolean m_removeFlag = false;
    private boolean m_removeMessages = false;
    /**
     * Meaningful only once m_removeMessages is set; 0 until then.
     */
    private int m_removeMessagesReason = 0;

    public PendingQueue(String qName, int numPriorities, int maxQueueSize,
                        ISavableQueueContext sqc, Hashtable env)
    {
        super(qName, numPriorities, maxQueueSize, sqc, env);
    }

    /** Marks the queue as removed from the routing queue; the caller holds the queue's lock. */
    public synchronized void setRemoveFlag()
    {
        // Nothing in this class clears either flag: once removed, a queue stays removed.
        m_removeFlag = true;
        // Wakes threads waiting on this queue's monitor so they recheck the flag.
        notifyAll();
    }

    /** True once the queue has been removed from the routing queue. */
    public synchronized boolean getRemoveFlag()
    {
        return m_removeFlag;
    }

    /** Marks the queue's messages for removal, as undelivered with the given reason. */
    public synchronized void setRemoveMessages(int reason)
    {
        m_removeMessages = true;
        // A later call replaces the reason.
        m_removeMessagesReason = reason;
        notifyAll();
    }

    /** True once the queue's messages are marked for removal: they are not dispatched any more. */
    public synchronized boolean getRemoveMessagesFlag()
    {
        return m_removeMessages;
    }

    /** The reason the messages are removed with. */
    public synchronized int getRemoveMessagesReasonCode()
    {
        return m_removeMessagesReason;
    }

    /** The queue's name, message count and flags, for debug output. */
    public synchronized String getDebugInfo()
    {
        // The reason is shown only when messages are marked for removal.
        return "PendingQueue[" + m_qName + " count=" + m_totalEnqueuedCount
            + " removed=" + m_removeFlag + " removeMessages=" + m_removeMessages
            + (m_removeMessages ? " reason=" + m_removeMessagesReason : "") + "]";
    }
}
