/*
 * Wraps a List's iterator as an enumeration that also reports the list's size, captured once at
 * construction.
 */
package progress.message.util;

import java.util.Iterator;
import java.util.List;

public class SizedEnumeration<T> implements ISizedEnumeration<T> {
	
	private int m_size;
	private Iterator<T> m_iterator;
	
	public SizedEnumeration(List<T> list) {
		m_size = list.size();
		m_iterator = list.iterator();
	}

	public int size() {
		return m_size;
	}

	public boolean hasMoreElements() {
		return m_iterator.hasNext();
	}

	public T nextElement() {
		return m_iterator.next();
	}

}
