/*
 * Walks a chain of ListNode links forward through next() or backward through m_prev. It serves as
 * both an Enumeration and an Iterator, and remove() deletes the node returned last from the owning
 * LinkedList.
 */
package progress.message.util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Used to traverse the LinkedList and allows for traversal in reverse.
 */
class ListEnum<V> implements Enumeration<V>, Iterator<V> {

    private ListNode<V> m_next;

    private ListNode<V> m_end;

    private ListNode<V> m_current = null;

    private LinkedList<V> m_list = null;
    
    private boolean m_reverseTraversal = false;

    /**
     * In reverse mode start and end swap roles, so the walk begins at end and stops before
     * reaching start.
     */
    ListEnum(ListNode<V> start, ListNode<V> end, LinkedList<V> list, boolean reverseTraversal) { 
       
        if (reverseTraversal) {
            m_end = start;
            m_next = end;
        } else {
            m_end = end;
            m_next = start;
        }
        
        m_list = list;
        
        m_reverseTraversal = reverseTraversal;
    }
    
    ListEnum(ListNode<V> start, ListNode<V> end, LinkedList<V> list) {
        this(start, end, list, false);
    }

    public final boolean hasMoreElements() {

        return m_next != null;
    }

    public final V nextElement() {

        if (m_next == null)
            throw new NoSuchElementException();

        V ret = m_next.obj;
        m_current = m_next;

        m_next = (m_reverseTraversal == true) ? m_next.m_prev : m_next.next();

        // The end node is exclusive: reaching it ends the walk, so it is never returned.
        if (m_next == m_end)
            m_next = null;
        return ret;
    }

	public boolean hasNext() {
		return hasMoreElements();
	}

	public V next() {
		return nextElement();
	}

	/**
	 * Acts on the node returned by the latest nextElement call; the cursor has already moved past
	 * it.
	 */
	public void remove() {
		m_list.remove(m_current);
	}
}
