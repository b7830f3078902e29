package progress.message.broker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The one thread that tells publishers about flow control, so a limiter never sends while it
 * holds its own locks. For each limiter only the newest priority still waiting is sent; queues
 * waiting for a lower minimum enqueue priority are notified on the same thread, in order.
 */
public class FlowControlSender extends Thread
{
    /** limiter or listener -> priority (Integer) or this (listener) still to be sent */
    private final LinkedHashMap m_pending = new LinkedHashMap();
    private boolean m_shutdown = false;

    public FlowControlSender()
    {
        super("FlowControlSender");
        // A daemon thread, so it does not keep the JVM alive after the broker's other threads end.
        setDaemon(true);
    }

    /** Queues a flow control with the given priority for the limiter's publisher. */
    public synchronized void sendFlowControl(PublishLimiter limiter, Integer prio)
    {
        // After shutdown, new requests are dropped.
        if (m_shutdown)
            return;
        // Removing before putting moves the limiter to the end of the insertion order. A newer
        // priority replaces one not yet sent and goes after entries queued earlier, while a plain
        // put would keep the old place.
        m_pending.remove(limiter);
        m_pending.put(limiter, prio);
        notifyAll();
    }

    /** Queues a minimum-priority-change notification for the listener. */
    public synchronized void notifyIMinEnqPrioListener(IMinEnqueuePriorityListener listener)
    {
        if (m_shutdown)
            return;
        // A put on a listener already queued keeps its place, so repeated notifications collapse
        // into one.
        m_pending.put(listener, this);
        notifyAll();
    }

    /** Stops the thread; what is still queued is dropped. */
    public void shutdown()
    {
        synchronized (this)
        {
            m_shutdown = true;
            m_pending.clear();
            notifyAll();
        }
        // A thread calling shutdown on itself needs no interrupt, because the loop sees
        // m_shutdown. Otherwise the interrupt also reaches the thread when it is not in wait().
        if (Thread.currentThread() != this)
            interrupt();
    }

    public void run()
    {
        while (true)
        {
            Object target;
            Object value;
            synchronized (this)
            {
                while (!m_shutdown && m_pending.isEmpty())
                {
                    try
                    {
                        wait();
                    }
                    catch (InterruptedException e)
                    {
                        // shutdown is checked in the loop
                    }
                }
                if (m_shutdown)
                    return;
                // Takes the oldest entry and removes it under the lock. A request for the same
                // target that arrives during the send is queued again.
                Map.Entry first = (Map.Entry)m_pending.entrySet().iterator().next();
                target = first.getKey();
                value = first.getValue();
                m_pending.remove(target);
            }
            try
            {
                // Sends outside this monitor, so new requests are not blocked while a send runs.
                // Limiter entries hold an Integer, and listener entries hold this.
                if (target instanceof PublishLimiter && value instanceof Integer)
                    ((PublishLimiter)target).sendFlowControl(((Integer)value).intValue());
                else
                    ((IMinEnqueuePriorityListener)target).notifyMinEnqueuePriorityChange();
            }
            catch (RuntimeException e)
            {
                // A RuntimeException is logged and the loop goes on. An Error ends the thread.
                progress.message.zclient.SessionConfig.logMessage(e, progress.message.zclient.SessionConfig.getLevelWarning());
            }
        }
    }
}
