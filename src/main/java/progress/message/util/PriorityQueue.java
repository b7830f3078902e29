package progress.message.util;

/**
 * A FIFO queue per priority, 0 being the lowest; dequeue takes from the highest non-empty
 * priority. Priorities outside 0..n-1 are clamped. All methods lock the queue, so that threads
 * may wait on it and dequeueWait can block until something is enqueued or the queue is cancelled.
 */
public class PriorityQueue
{
    /** One queued object with the priority it was queued at. */
    public static class PriorityQueueElement
    {
        public Object m_payload;
        public int m_prio;

        public PriorityQueueElement(Object payload, int prio)
        {
            m_payload = payload;
            m_prio = prio;
        }
    }

    /**
     * 24 for the element (header, one reference, one int) plus 32 for the ListNode (header, four
     * references) makes 56.
     */
    private static final int ELEMENT_SIZE = MemoryUtil.estimateBaseSize(PriorityQueueElement.class)
                                            + MemoryUtil.estimateBaseSize(ListNode.class);

    protected final LinkedList<PriorityQueueElement>[] m_queues;
    /**
     * Equals the sum of the per-priority list counts; every enqueue and dequeue path updates it
     * under the lock.
     */
    protected int m_count;
    private boolean m_cancelled;

    @SuppressWarnings("unchecked")
    public PriorityQueue(int numPriorities)
    {
        if (numPriorities < 1)
            numPriorities = 1;
        m_queues = (LinkedList<PriorityQueueElement>[]) new LinkedList[numPriorities];
        for (int i = 0; i < numPriorities; i++)
            m_queues[i] = new LinkedList<PriorityQueueElement>();
    }

    /** The memory an entry of the queue takes besides its payload, for memory accounting. */
    public static int getPriorityQueueElementSize()
    {
        return ELEMENT_SIZE;
    }

    public final int getNumPriorities()
    {
        return m_queues.length;
    }

    private int clamp(int prio)
    {
        // With 10 priorities, 12 becomes 9 and -3 becomes 0.
        return prio < 0 ? 0 : (prio >= m_queues.length ? m_queues.length - 1 : prio);
    }

    public synchronized void enqueue(Object o, int prio)
    {
        enqueue(o, prio, true);
    }

    /**
     * Queues o at prio: behind the others of that priority when atTail, else ahead of them (to
     * put back something that was taken out).
     */
    public synchronized void enqueue(Object o, int prio, boolean atTail)
    {
        // The element records the clamped priority, not the one asked for.
        int p = clamp(prio);
        if (atTail)
            m_queues[p].append(new PriorityQueueElement(o, p));
        else
            m_queues[p].prepend(new PriorityQueueElement(o, p));
        m_count++;
        // Wakes every dequeueWait; those that find the queue emptied again by another consumer go
        // back to waiting.
        notifyAll();
    }

    /** Removes the oldest element of the highest non-empty priority, or returns null. */
    public synchronized PriorityQueueElement dequeueElem()
    {
        return dequeueElemAtOrAbove(0);
    }

    /**
     * Takes no lock itself; it is called only from synchronized methods.
     */
    private PriorityQueueElement dequeueElemAtOrAbove(int prio)
    {
        for (int p = m_queues.length - 1; p >= clamp(prio); p--)
        {
            if (!m_queues[p].isEmpty())
            {
                m_count--;
                return m_queues[p].removeFirst();
            }
        }
        return null;
    }

    /** The payload dequeueElem would take, or null. */
    public synchronized Object dequeue()
    {
        PriorityQueueElement e = dequeueElemAtOrAbove(0);
        return e == null ? null : e.m_payload;
    }

    /** Removes the oldest element of exactly priority prio and returns its payload, or null. */
    public synchronized Object dequeue(int prio)
    {
        int p = clamp(prio);
        if (m_queues[p].isEmpty())
            return null;
        m_count--;
        return m_queues[p].removeFirst().m_payload;
    }

    /** Like dequeue, but only from priorities prio and higher; null if they are all empty. */
    public synchronized Object dequeueAtOrAbove(int prio)
    {
        // Clamping here would drain the top priority; a priority above all of them has nothing at
        // or above it.
        if (prio >= m_queues.length)
            return null;
        PriorityQueueElement e = dequeueElemAtOrAbove(prio);
        return e == null ? null : e.m_payload;
    }

    /** The payload dequeue would take, left in the queue, or null. */
    public synchronized Object peek()
    {
        for (int p = m_queues.length - 1; p >= 0; p--)
            if (!m_queues[p].isEmpty())
                return m_queues[p].head().obj.m_payload;
        return null;
    }

    /**
     * Waits until an element can be dequeued and returns it; returns null once the queue has been
     * cancelled.
     */
    public synchronized Object dequeueWait() throws InterruptedException
    {
        // A loop, not an if: another consumer may take the element first, and wait may wake
        // spuriously.
        while (m_count == 0 && !m_cancelled)
            wait();
        // Once cancelled this returns null even while elements remain queued.
        return m_cancelled ? null : dequeue();
    }

    /** Wakes every dequeueWait, which then returns null, now and from then on. */
    public synchronized void cancel()
    {
        m_cancelled = true;
        notifyAll();
    }

    public synchronized boolean isEmpty()
    {
        return m_count == 0;
    }

    public synchronized int getEnqueued()
    {
        return m_count;
    }

    /** How many elements wait at priorities lower than prio. */
    public synchronized int getEnqueuedBelow(int prio)
    {
        int n = 0;
        // A prio beyond the highest priority counts every element.
        for (int p = 0; p < prio && p < m_queues.length; p++)
            n += m_queues[p].count();
        return n;
    }

    /** The highest priority lower than prio that holds an element, or -1. */
    public synchronized int getMaxNonEmptyPriorityBelow(int prio)
    {
        // Starting at length-1 when prio exceeds the highest priority keeps the index in range.
        for (int p = Math.min(prio, m_queues.length) - 1; p >= 0; p--)
            if (!m_queues[p].isEmpty())
                return p;
        return -1;
    }
}
