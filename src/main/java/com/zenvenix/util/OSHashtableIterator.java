package com.zenvenix.util;

import com.zenvenix.FatalInternalException;
import com.zenvenix.ObjectStore;

import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This class is the Enumeration/IndexIterator implementation for {@link OSHashtable}
 * and derivatives. There should be no need to use this class directly.
 */
class OSHashtableIterator implements Enumeration, IndexIterator {

	private OSHashtable hashtable;
	private int enumerateWhat;
	private int slot;
	private OSHashtableEntry currEntry;
	private OSHashtableEntry nextEntry;
	private StringCharIterator stringKeyCharIterator;
	private int modificationTick;

	/**
	 * find the next entry in the hashtable (fetches it so that the ivars in the known ref are available)
	 */
	private void findNextEntry() {
		// The current entry must be fetched before its next link can be read.
		if (nextEntry != null) {
			ObjectStore.fetch(nextEntry);
			nextEntry = nextEntry.next;
		}
		if (nextEntry == null) {
			ObjectStore.fetch(hashtable);
			ObjectStore.fetch(hashtable.table);
			// The pre-increment reads table[slot + 1], so the bound is length - 1; with length 11
			// the last bucket read is 10.
			for (; slot < (hashtable.table.length) - 1;) {
				if (hashtable.table[++slot] != null) {
					nextEntry = hashtable.table[slot];
					break;
				}
			}
		}
		if (nextEntry != null) {
			ObjectStore.fetch(nextEntry);
		}
	}

	/**
	 * Creates an iterator over the given hashtable.
	 */
	OSHashtableIterator(OSHashtable ht, int enumerateType) {
		hashtable = ht;
		ObjectStore.fetch(hashtable);
		ObjectStore.fetch(hashtable.table);
		enumerateWhat = enumerateType;
		// Starts at -1 so the first ++slot looks at bucket 0.
		slot = -1;
		currEntry = null;
		nextEntry = null;
		modificationTick = hashtable.getTick();
		// The first entry is found up front, so hasNext needs only a null test and never checks
		// the tick.
		findNextEntry();
	}

	// ----- Standard API:

	// Used by the Enumeration API.
	public boolean hasMoreElements() {
		return this.hasNext();
	}
  
	// Used by the IndexIterator API.
	public boolean hasNext() {
		return (nextEntry != null);
	}

	// Used by the Enumeration API.
	public Object nextElement() {
		return next();
	}
  	
	// Used by the IndexIterator API:
	public void advance() {
		checkTick();
		if (nextEntry == null) {
			throw new NoSuchElementException("OSHashtableIterator");
		}
		currEntry = nextEntry;
		ObjectStore.fetch(currEntry);
		findNextEntry();
	}

	public Object next() {
		Object obj = null;
		advance(); // will throw a NoSuchElementException if one doesn't exist
		// 0 gives keys, 1 elements, 2 key/element pairs; any other value yields null.
		switch (enumerateWhat) {
			case 0 : // keys
				obj = currEntry.key;
				break;
			case 1 : // elements
				obj = currEntry.element;
				break;
			case 2 : // keys and elements
				obj = new OSHashMapEntry(currEntry.key, currEntry.element);
		}
		return obj;
	}

	public Object currentKey() {
		checkTick();
		if (currEntry == null) {
			throw new IllegalStateException("OSHashtableIterator");
		}
		ObjectStore.fetch(currEntry);
		return currEntry.key;
	}

	public int compareKey(Object other)
	{
		checkTick();
		if (currEntry == null) {
			throw new IllegalStateException("OSHashtableIterator");
		}
		ObjectStore.fetch(currEntry);
		// Tests equality only: 0 when equal, otherwise 1, never an ordering.
		return currEntry.key.equals(other) ? 0 : 1;
	}
	public CharIterator currentStringKeyCharIterator() {
		if (stringKeyCharIterator == null) {
			stringKeyCharIterator = new StringCharIterator((String) currentKey());
		}
		else {
			// One iterator object is reused, so an earlier returned one is reset; the key must be
			// a String.
			stringKeyCharIterator.reset((String) currentKey());
		}
		return stringKeyCharIterator;
	}

	public Object currentValue() {
		checkTick();
		if (currEntry == null) {
			throw new IllegalStateException("OSHashtableIterator");
		}
		ObjectStore.fetch(currEntry);
		return currEntry.element;
	}

	public void remove() {
		checkTick();
		if (currEntry == null) {
			throw new IllegalStateException("OSHashtableIterator");
		}
		ObjectStore.fetch(currEntry);
		Object theKey = currEntry.key;
		// nextEntry was already found, so iteration carries on after removal. Resyncing the tick
		// keeps this iterator's own removal from tripping checkTick; clearing currEntry forbids a
		// second remove.
		hashtable.remove(theKey);
		currEntry = null;
		modificationTick = hashtable.getTick();
	}

	/**
	 * If the hashtable has been structurally modified since this iterator was set up, throw an
	 * exception. This behavior is consistent with the java.util.collections classes.
	 */
	private void checkTick() {
		if (modificationTick != hashtable.getTick()) {
			throw new ConcurrentModificationException("Collection modified while iterating");
		}
	}

	public boolean advanceToSubstringMatch(String substring, boolean ignoreCase) {
		throw new FatalInternalException("OSHashtableIterator");
	}
}
