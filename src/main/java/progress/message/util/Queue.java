package progress.message.util;

/**
 * A first-in first-out queue of objects. Not synchronized: callers lock the queue itself, and
 * wait on it, as they need.
 */
public class Queue
{
    private final LinkedList<Object> m_list = new LinkedList<Object>();

    public void enqueue(Object o)
    {
        m_list.append(o);
    }

    /** Removes and returns the oldest object, or null when the queue is empty. */
    public Object dequeue()
    {
        // Null when empty, so an enqueued null cannot be told apart from an empty queue.
        return m_list.removeFirst();
    }

    public boolean isEmpty()
    {
        return m_list.isEmpty();
    }

    public int size()
    {
        return m_list.count();
    }
}
