package progress.message.zclient;

/**
 * A size limit on a queue: the bytes held are added and taken off as they come and go, and a new
 * entry has room while the total stays within the limit (an empty queue always takes one entry,
 * however big). The caller synchronizes the waits.
 */
public class QueueLimiter
{
    private final long m_maxSize;
    /** the bytes held now (read by the savers' statistics) */
    public volatile int m_size = 0;

    public QueueLimiter(int maxSize)
    {
        m_maxSize = maxSize;
    }

    public synchronized void add(int size)
    {
        m_size += size;
        // A negative size takes bytes off; the clamp keeps a take-off larger than the total from
        // leaving a negative count.
        if (m_size < 0)
            m_size = 0;
    }

    public synchronized boolean hasRoom(int size)
    {
        // With nothing held, any entry fits, so an entry bigger than the limit cannot wait
        // forever. Example: limit 100, held 60, entry 40 fits.
        return m_size == 0 || m_size + size <= m_maxSize;
    }

    public synchronized void reset()
    {
        m_size = 0;
    }

    public synchronized long size()
    {
        return m_size;
    }

    public long getMaxSize()
    {
        return m_maxSize;
    }
}
