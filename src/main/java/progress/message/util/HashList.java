package progress.message.util;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A set that keeps insertion order: the map gives lookup by object and the list keeps order, and
 * both must always hold the same elements.
 */
public class HashList {

    private HashMap m_index = null;
    private LinkedList m_list = null;

    public HashList(int size) {

        m_index = new HashMap(size);
        m_list = new LinkedList();
    }

    public HashList() {

        m_index = new HashMap();
        m_list = new LinkedList();
    }

    /**
     * Add an object to the list
     * @param o The object to be added
     * @return true on success. Note: the object will not be added if the same
     * object has previously been added (i.e. m_index already contains the
     * object).
     */
    public final boolean add(Object o) {

        // A duplicate is detected by equals and hashCode, so an equal object is rejected even if
        // it is a different instance.
        ListNode n = (ListNode)m_index.get(o);
        if (n == null) {
            n = m_list.append(o);
            m_index.put(o,n);
            return true;
        }
        else
            return false;
    }

    public final boolean remove(Object o) {

        ListNode n = (ListNode)m_index.remove(o);
        if (n != null) {
            m_list.remove(n);
            return true;
        }
        else
            return false;
    }

    public final Object get(Object o) {

        ListNode n = (ListNode)m_index.get(o);
        if (n == null)
            return null;
        else
            return n.obj;    
    }
    
    public final int size() {

        return m_index.size();
    }
    
    public final boolean contains(Object o) {
		return m_index.containsKey(o);
	}
    
    public final Iterator iterator() {
		return new Iterator() {

			ListNode next = m_list.head();
			ListNode last = null;

			// This removes the element that next() last returned, from both the list and the map,
			// so size() and contains() stay in step with the iteration.
			public void remove() {
				m_index.remove(last.obj);
				m_list.remove(last);
				last = null;
			}

			public boolean hasNext() {
				return next != null;
			}

			public Object next() {
				try {
					// Returns the current node's object and advances afterwards; calling this when
					// hasNext is false throws a NullPointerException.
					last = next;
					return next.obj;
				} finally {
					next = next.next();
				}
			}
		};
	}
}
