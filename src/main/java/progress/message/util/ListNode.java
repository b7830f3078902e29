package progress.message.util;

/**
 * One element of a LinkedList; it holds the object and its neighbours.
 */
public class ListNode<V>
{
    public V obj;
    ListNode<V> m_next;
    ListNode<V> m_prev;
    /**
     * The owning list, or null once removed; remove checks it before unlinking.
     */
    LinkedList<V> m_list;

    public ListNode(V obj)
    {
        this.obj = obj;
    }

    public final ListNode<V> next()
    {
        return m_next;
    }

    public final ListNode<V> prev()
    {
        return m_prev;
    }
}
