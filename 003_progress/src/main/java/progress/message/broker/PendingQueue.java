package progress.message.broker;

import java.util.Hashtable;

/**
 * The queue of messages waiting for one remote node (a routing connection or a flow-controlled
 * route): a routing queue of its own, with its own name, save threshold and size limit. Once it
 * is taken out of the routing queue's table it is marked removed, and its messages are not
 * dispatched any more.
 */
public class PendingQueue extends RoutingQueue
{
    private boolean m_removeFlag = false;

    public PendingQueue(String qName, int numPriorities, int maxQueueSize,
                        ISavableQueueContext sqc, Hashtable env)
    {
        super(qName, numPriorities, maxQueueSize, sqc, env);
    }

    /** Marks the queue as removed from the routing queue; the caller holds the queue's lock. */
    public synchronized void setRemoveFlag()
    {
        m_removeFlag = true;
        notifyAll();
    }

    /** True once the queue has been removed: its messages are not dispatched any more. */
    public synchronized boolean getRemoveMessagesFlag()
    {
        return m_removeFlag;
    }
}
