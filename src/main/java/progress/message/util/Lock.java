package progress.message.util;

/**
 * A reentrant lock whose waits happen on a given monitor (by default the lock itself), so that
 * code already synchronized on that monitor can take the lock and lets others in while it waits.
 */
public class Lock
{
    private final Object m_monitor;
    private Thread m_owner;
    private int m_holds;

    public Lock()
    {
        m_monitor = this;
    }

    public Lock(Object monitor)
    {
        m_monitor = monitor;
    }

    /** Waits until no other thread holds the lock, then takes it (again, if this thread has it). */
    public void lock()
    {
        Thread me = Thread.currentThread();
        synchronized (m_monitor)
        {
            boolean interrupted = false;
            while (m_owner != null && m_owner != me)
            {
                try
                {
                    m_monitor.wait();
                }
                catch (InterruptedException e)
                {
                    interrupted = true;
                }
            }
            m_owner = me;
            m_holds++;
            if (interrupted)
                me.interrupt();
        }
    }

    /**
     * Gives up one hold; the last one frees the lock and wakes the waiters.
     * @throws IllegalMonitorStateException if this thread does not hold the lock
     */
    public void unlock()
    {
        synchronized (m_monitor)
        {
            if (m_owner != Thread.currentThread())
                throw new IllegalMonitorStateException("lock not held by " + Thread.currentThread().getName());
            if (--m_holds == 0)
            {
                m_owner = null;
                m_monitor.notifyAll();
            }
        }
    }
}
