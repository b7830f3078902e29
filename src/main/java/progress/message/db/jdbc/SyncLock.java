package progress.message.db.jdbc;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock that one thread holds at a time and may take again while it holds it; hasLock tells
 * whether the calling thread holds it.
 */
public class SyncLock
{
    private final ReentrantLock m_lock = new ReentrantLock();

    public void acquire()
    {
        m_lock.lock();
    }

    public void release()
    {
        // The lock is reentrant, so each acquire needs its own release.
        m_lock.unlock();
    }

    public boolean hasLock()
    {
        return m_lock.isHeldByCurrentThread();
    }
}
