/*
 * Presents the keys, values or entries of an OSHashtable, chosen by viewWhat, as a Collection that
 * holds no data of its own and forwards every query and removal to the table. Entry membership and
 * removal need the key to be present and its stored value to equal the entry's value.
 */
package com.zenvenix.util;

import com.zenvenix.NoSessionException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

class OSHashtableCollectionView extends OSAbstractCollection {

	int						viewWhat;
	OSHashtable	hashtable;

	OSHashtableCollectionView(OSHashtable hashtable, int viewWhat) {
		this.hashtable = hashtable;
		this.viewWhat = viewWhat;
	}

	public int size() {
		return hashtable.size();
	}

	public synchronized boolean contains(Object value) {
		switch(viewWhat) {
		case OSHashtable.KEYS:
			return(hashtable.containsKey(value));
		case OSHashtable.VALUES:
			return(hashtable.contains(value));
		case OSHashtable.ENTRIES: {
			if(!(value instanceof Map.Entry)) return(false);
			Map.Entry entry = (Map.Entry)value;
			return(hashtable.containsKey(entry.getKey()) && entry.getValue().equals(hashtable.get(entry.getKey())));
		}
		}
		return(false);
	}

	public synchronized Iterator iterator() {
		hashtable.fetch();
		// Returns the shared empty iterator while the table has no array.
		if(hashtable.table == null) return(EmptyIterator.theEmptyIterator);
		return(new OSHashtableIterator(hashtable, viewWhat));
	}

	public synchronized boolean remove(Object value) {
		switch(viewWhat) {
		case OSHashtable.KEYS:
			return(hashtable.remove(value) != null);
		case OSHashtable.VALUES:
			return(hashtable.removeValue(value));
		case OSHashtable.ENTRIES: {
			if(!(value instanceof Map.Entry)) return(false);
			Map.Entry entry = (Map.Entry)value;
			if(hashtable.containsKey(entry.getKey()) && entry.getValue().equals(hashtable.get(entry.getKey()))) {
				hashtable.remove(entry.getKey());
				return(true);
			}
			return(false);
		}
		}
		return(false);
	}

	// retainAll inherited from OSAbstractCollection
	// removeAll inherited from OSAbstractCollection

	public void clear() {
		hashtable.clear();
	}
	
	public synchronized boolean equals(Object o) {
	    if (this == o) {
		return(true);
	    }
	    if (! (o instanceof Collection)) {
		return(false);
	    }
	    Collection other = (Collection) o;
	    // Equal when the sizes match and this view contains every element of the other collection.
	    return(other.size() == hashtable.size() && containsAll(other));
	}

	public synchronized int hashCode() {
	    // Sums element hash codes, so the result does not depend on iteration order.
	    int h = 0;
	    try {
	    	for (Iterator i = iterator(); i.hasNext(); ) {
				h += i.next().hashCode();
	    	}
	    } catch(NoSessionException e) {
	    	// Without a session the sum is cut short. The partial sum is returned only when the
	    	// com.zenvenix.debugHashCodes system property is true.
	    	if(!Boolean.getBoolean("com.zenvenix.debugHashCodes")) throw e;
	    }
	    return h;
	}

}
