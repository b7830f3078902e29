package progress.message.net.http.client.tunnel;

import java.util.LinkedList;

/**
 * A FIFO queue between threads: remove waits until an element arrives.
 */
public class SafeQueue
{
    private final LinkedList<Object> m_elements = new LinkedList<Object>();

    /** Adds o at the end and wakes the threads waiting in remove. */
    public synchronized void add(Object o)
    {
        m_elements.addLast(o);
        // notifyAll, since several threads may be waiting in remove.
        notifyAll();
    }

    /** Waits for the oldest element and takes it. */
    public synchronized Object remove() throws InterruptedException
    {
        // A loop, not an if: another taker may empty the queue first, and wait may return
        // spuriously.
        while (m_elements.isEmpty())
            wait();
        return m_elements.removeFirst();
    }

    /**
     * The oldest element, taken, or null when the queue is empty. A taking wakes the threads
     * waiting on the queue (a bounded subclass's writers wait in add for room).
     */
    public synchronized Object removeNonBlocking()
    {
        if (m_elements.isEmpty())
            return null;
        // Waking before the removal is harmless; waiters run only after this method releases the
        // lock.
        notifyAll();
        return m_elements.removeFirst();
    }

    public synchronized int getNElements()
    {
        return m_elements.size();
    }
}
