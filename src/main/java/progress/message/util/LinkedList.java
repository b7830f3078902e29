package progress.message.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * A doubly linked list that hands out its nodes, so that an element can be removed in constant
 * time by the node it was stored in. Not synchronized.
 */
public class LinkedList<V>
{
    private ListNode<V> m_head;
    private ListNode<V> m_tail;
    private int m_count;

    public final ListNode<V> head()
    {
        return m_head;
    }

    public final ListNode<V> tail()
    {
        return m_tail;
    }

    public final int count()
    {
        return m_count;
    }

    public final boolean isEmpty()
    {
        return m_count == 0;
    }

    /** Adds obj at the end and returns its node. */
    public ListNode<V> append(V obj)
    {
        return append(new ListNode<V>(obj));
    }

    /**
     * Adds node n at the end. Its next link is kept, so that appending the head makes the list
     * circular (WindowedReceiver's ring of window slots); a new or removed node has none.
     */
    public ListNode<V> append(ListNode<V> n)
    {
        n.m_list = this;
        // The new tail's prev is the old tail; on an empty list that is null and the node becomes
        // the head too.
        n.m_prev = m_tail;
        if (m_tail == null)
            m_head = n;
        else
            m_tail.m_next = n;
        m_tail = n;
        m_count++;
        return n;
    }

    /** Adds obj at the front and returns its node. */
    public ListNode<V> prepend(V obj)
    {
        ListNode<V> n = new ListNode<V>(obj);
        n.m_list = this;
        n.m_next = m_head;
        if (m_head == null)
            m_tail = n;
        else
            m_head.m_prev = n;
        m_head = n;
        m_count++;
        return n;
    }

    /**
     * Unlinks node from this list. A node that is not (or no longer) in this list is left alone.
     */
    public void remove(ListNode<V> n)
    {
        // Checking the owner makes a second remove, or a node of another list, a no-op, so m_count
        // stays exact.
        if (n == null || n.m_list != this)
            return;
        if (n.m_prev == null)
            m_head = n.m_next;
        else
            n.m_prev.m_next = n.m_next;
        if (n.m_next == null)
            m_tail = n.m_prev;
        else
            n.m_next.m_prev = n.m_prev;
        // Clearing the owner and both links marks the node as removed; appending it again starts
        // it afresh.
        n.m_list = null;
        n.m_next = n.m_prev = null;
        m_count--;
    }

    /** Removes and returns the first object, or null when empty. */
    public V removeFirst()
    {
        ListNode<V> n = m_head;
        // Null on empty means a stored null object cannot be told apart from an empty list.
        if (n == null)
            return null;
        remove(n);
        return n.obj;
    }

    /** The same as removeFirst: the list used as a FIFO queue. */
    public V dequeue()
    {
        return removeFirst();
    }

    public void clear()
    {
        // Every node is detached, so a node a caller still holds is ignored by a later remove.
        for (ListNode<V> n = m_head; n != null; )
        {
            ListNode<V> next = n.m_next;
            n.m_list = null;
            n.m_next = n.m_prev = null;
            n = next;
        }
        m_head = m_tail = null;
        m_count = 0;
    }

    /** The objects from head to tail. */
    public Enumeration<V> elements()
    {
        return new ListEnum<V>(m_head, null, this);
    }

    /** The objects from tail to head. */
    public Enumeration<V> elementsInReverse()
    {
        return new ListEnum<V>(null, m_tail, this, true);
    }

    public Iterator<V> iterator()
    {
        return new ListEnum<V>(m_head, null, this);
    }
}
