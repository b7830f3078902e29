package com.zenvenix.util;

/**
 * IndexIterator over an OSTreeSet that holds the set's read lock only while each delegated call
 * runs.
 */
public class OSTreeSetIndexIterator
	extends OSTreeSetIterator
	implements IndexIterator
{
	/*
	 * Create a new OSTreeSetIndexIterator to iterate over an OSTreeSet.
	 */
	OSTreeSetIndexIterator(OSTreeSet s, IndexIterator iter)
	{
		// The wrapped iterator must be an IndexIterator; the casts below rely on it.
		super(s,iter);
	}

	/*
	 * Enumeration-style counterpart of hasNext().
	 * @return True if more elements in the iterator.
	 */
	public boolean hasMoreElements()
	{
		return super.hasNext();
	}

	/*
	 * Enumeration-style counterpart of next().
	 * @return Element.
	 */
	public Object nextElement()
	{
		return super.next();
	}

	/*
	 * Return an object which corresponds to the current key of the
	 * database entry at which the iterator rests.
	 * @return Object corresponding to the key of the object at which the
	 * IndexIterator is positioned.
	 */
	public Object currentKey() {
		try {
			// The lock is released in finally, so it is dropped even when the delegate throws.
			m_set.lock.readLock().acquire();
			return ((IndexIterator)m_iter).currentKey();
		} finally {
			m_set.lock.readLock().release();
		}
	}

	/*
	 * Compare the current key of the iterator against an object corresponding to
	 * the database index.
	 * @param key Entry with which to compare the current key.
	 * @return the result of comparing the key with the current key of the iterator.
	 */
	public int compareKey(Object key)
	{
		try {
			m_set.lock.readLock().acquire();
			return ((IndexIterator)m_iter).compareKey(key);
		} finally {
			m_set.lock.readLock().release();
		}
	}

	/*
	 * Return current String key expressed as a CharIterator.
	 * May only be called when indexing strings.
	 * @return A CharIterator over the current key.
	 * @exception java.lang.ClassCastException if not indexing strings.
	 */
	public CharIterator currentStringKeyCharIterator()
	{
		try {
			m_set.lock.readLock().acquire();
			return ((IndexIterator)m_iter).currentStringKeyCharIterator();
		} finally {
			m_set.lock.readLock().release();
		}
	}

	/*
	 * Return the value associated with a key.
	 * @return the value associated with the key.
	 */
    public Object currentValue() {
		try {
			m_set.lock.readLock().acquire();
		return ((IndexIterator)m_iter).currentValue();
		} finally {
			m_set.lock.readLock().release();
		}
    }

	/*
	 * Advance to the successor of the current database entry.
	 */
	public void advance() {
		try {
			// Moving the position only reads the set, so the read lock suffices.
			m_set.lock.readLock().acquire();
			((IndexIterator)m_iter).advance();
		} finally {
			m_set.lock.readLock().release();
		}
    }

	public boolean advanceToSubstringMatch(String str, boolean exact)
	{
		try {
			m_set.lock.readLock().acquire();
			// An underlying iterator without substring support throws here; OSTreeMapIterator
			// always does.
			return ((IndexIterator)m_iter).advanceToSubstringMatch(str, exact);
		} finally {
			m_set.lock.readLock().release();
		}
	}
}
