package com.zenvenix.util;

import com.zenvenix.FatalInternalException;

/**
 * Adapts a BTreeIterator to the map's key type, converting between boxed keys and their byte form
 * through the map.
 */
class OSTreeMapIterator
	implements IndexIterator
{
	private OSTreeMap map;
	private BTreeIterator iter;
	private int enumerateWhat;
	private byte[] keyBuffer;
	private StringCharIterator stringKeyCharIterator;

	/*
	 * Create a new OSTreeMapIterator to iterate over an OSTreeMap.
	 * enumerateWhat selects keys (0), values (1) or entries (2).
	 */
	OSTreeMapIterator(OSTreeMap m, int enumerateWhat)
	{
		this.map = m;
		this.iter = map.btreeIterator();
		this.enumerateWhat = enumerateWhat;
		// One buffer, sized to the map's key size, is reused by every key read and by compareKey.
		// An instance must therefore not be shared across threads.
		this.keyBuffer = new byte[map.getKeySize()];
	}

	public boolean hasNext()
	{
		return iter.hasNext();
	}

	public Object next()
	{
		// The iterator is advanced before reading, so it starts positioned before the first entry.
		iter.advance();
		switch(enumerateWhat)
		{
		case 0:
			return map.byteArrayToKey(iter.currentKey(keyBuffer));
		case 1:
			return iter.currentValue();
		case 2:
			return new OSTreeMapEntry(map.byteArrayToKey(iter.currentKey(keyBuffer)), iter.currentValue());
		}
		// Any enumerateWhat other than 0, 1 or 2 still advances and then returns null.
		return null;
	}

	public void remove()
	{
		iter.remove();
	}

	/*
	 * Return an object which corresponds to the current key of the
	 * database entry at which the iterator rests.
	 * @return Object corresponding to the key of the database entry at
	 * which the IndexIterator is positioned.
	 */
	public Object currentKey() {
		return map.byteArrayToKey(iter.currentKey(keyBuffer));
	}

	/*
	 * Compare the current key of the iterator against an object
	 * which corresponds to a database index key entry.  Throws
	 * java.lang.ClassCastException if the object does not correspond
	 * to the index keys used in the database index.
	 * @param key A boxed Java object of the same type that corresponds to the database index.
	 * @return the result of comparing the key with the current key of the iterator.
	 */
	public int compareKey(Object key)
	{
		return iter.compareKey(map.keyToByteArray(key,keyBuffer));
	}

	/*
	 * Return current String key expressed as a CharIterator.
	 * May only be called when indexing strings.
	 * @return A CharIterator, reused across calls.
	 * @exception java.lang.ClassCastException if not indexing strings.
	 */
	public CharIterator currentStringKeyCharIterator()
	{
		// The same CharIterator object is reset and returned each time, so an earlier result
		// changes after the next call.
		if (stringKeyCharIterator == null)
			stringKeyCharIterator = new StringCharIterator((String) currentKey());
		else
			stringKeyCharIterator.reset((String) currentKey());
		return stringKeyCharIterator;
	}

	/*
	 * Return the value associated with a key.
	 * @return the value associated with the key.
	 */
    public Object currentValue() {
		return iter.currentValue();
    }

	/*
	 * Advance to the successor of the current database entry.
	 */
	public void advance() {
		iter.advance();
    }

	/***************************************************************************
	   Enumeration methods
	 ***************************************************************************/
	/*
	 * Enumeration-style counterpart of hasNext().
	 * @return True if more elements in the iterator.
	 */
	public boolean hasMoreElements()
	{
		return iter.hasNext();
	}

	/*
	 * Enumeration-style counterpart of next().
	 * @return Element.
	 */
	public Object nextElement()
	{
		// Must stay in step with next().
		iter.advance();
		switch(enumerateWhat)
		{
		case 0:
			return map.byteArrayToKey(iter.currentKey(keyBuffer));
		case 1:
			return iter.currentValue();
		case 2:
			return new OSTreeMapEntry(map.byteArrayToKey(iter.currentKey(keyBuffer)), iter.currentValue());
		}
		return null;
	}

	public boolean advanceToSubstringMatch(String str, boolean exact)
	{
		// Always throws; substring matching is not supported by this iterator.
		throw new FatalInternalException("OSTreeMapIterator");
	}
}
