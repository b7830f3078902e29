package com.zenvenix.util;

import java.util.Iterator;

/**
 * Guards each call with the set's lock. The lock is not held between calls, so the set may change
 * between hasNext() and next().
 */
public class OSTreeSetIterator
	implements Iterator
{
	protected OSTreeSet m_set;
	protected Iterator m_iter;

	/*
	 * Create a new OSTreeSetIterator to iterate over an OSTreeSet.
	 */
	OSTreeSetIterator(OSTreeSet s, BTreeIterator iter)
	{
		m_set = s;
		m_iter = iter;
	}

	/*
	 * Create a new OSTreeSetIterator to iterate over an OSTreeSet
	 * from an IndexIterator.
	 */
	OSTreeSetIterator(OSTreeSet s, IndexIterator iter)
	{
		m_set = s;
		m_iter = iter;
	}

	public boolean hasNext()
	{
		try {
			m_set.lock.readLock().acquire();
			return m_iter.hasNext();
		} finally {
			m_set.lock.readLock().release();
		}
	}

	public Object next()
	{
		try {
			m_set.lock.readLock().acquire();
			return m_iter.next();
		} finally {
			m_set.lock.readLock().release();
		}
	}

	public void remove()
	{
		try {
			// Removal changes the set, so it takes the write lock.
			m_set.lock.writeLock().acquire();
			m_iter.remove();
		} finally {
			m_set.lock.writeLock().release();
		}
	}

}
