/*
 * Walks a TypedMap's keys through its keys() enumeration. For each key it returns the key, its
 * value or a TypedMapEntry pair, as iterateWhat selects, fetching values with get.
 */
package com.zenvenix.util;

import java.util.Enumeration;
import java.util.Iterator;

class TypedMapIterator implements Iterator {
	private TypedMap map;

	private int iterateWhat;

	private Enumeration enumeration;

	// the iterator itself marks "no current element"
	private Object currentKey = this;

	TypedMapIterator(TypedMap map, int iterateWhat) {
		this.map = map;

		enumeration = this.map.keys();

		this.iterateWhat = iterateWhat;

		if (iterateWhat != TypedMap.KEYS
				&& iterateWhat != TypedMap.VALUES
				&& iterateWhat != TypedMap.ENTRIES)
			throw new java.lang.IllegalArgumentException(
					"unrecognized case in TypedMapIterator: " + iterateWhat);

	}

	public boolean hasNext() {
		return enumeration.hasMoreElements();
	}

	public Object next()
	{
		currentKey = enumeration.nextElement();
		
	  	switch (iterateWhat) {
        	case TypedMap.KEYS :
            	return currentKey;
        	case TypedMap.VALUES :
            	return map.get(currentKey);
        	case TypedMap.ENTRIES :
            	return new TypedMapEntry(currentKey, map.get(currentKey));
        	default :
            	return null;
    	}
    }

 	public void remove()
 	{
 		// null cannot mark the missing element, since maps with nullkeys return null as a real
 		// key. Resetting the mark after remove makes a second remove throw.
 		if( currentKey == (Object) this )
 			throw new IllegalStateException( "iterator.remove() called with no current element" );
 			
    	map.remove(currentKey);
    	currentKey = this;   
    }
}
