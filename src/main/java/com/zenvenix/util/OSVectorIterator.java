package com.zenvenix.util;

import java.util.Enumeration;
import java.util.ListIterator;
import java.util.NoSuchElementException;

// OSVectorIterator
//
// This class provides an iterator for OSVector.  OSVectorListIterator
// extends it with fail-fast checks for OSVectorList.

class OSVectorIterator implements Enumeration, ListIterator {
    // we implement both Enumeration and ListIterator, in a way
    // such that a subclass can override the user level methods

    // Enumeration interface methods -
    public boolean hasMoreElements() {
	return hasNext();
    }
    
    public Object nextElement() {
	return next();
    }

    // iterator state (members) -
    private int nextindex;		// index of next object to be returned
    private int lastindex;		// index of object returned by last valid next or previous; -1 means none
    private OSVector vector;	// the vector being iterated over

    // constructors -
    OSVectorIterator(OSVector v) { vector = v; nextindex = 0; lastindex = -1; }
    /**
     * The start position is not range-checked here; OSVectorList.listIterator(int) rejects values
     * below 0 or above size() before calling this.
     */
    OSVectorIterator(OSVector v, int start) { vector = v; nextindex = start; lastindex = -1; }

    // methods -

    // ListIterator methods - not synchronized
    public void add(Object o) {
	vector.insertElementAt(o, nextindex++);
	lastindex = -1;
    }

    public boolean hasNext() {
	return nextindex < vector.size();
    }

    public boolean hasPrevious() {
	return nextindex > 0;
    }

    public Object next() {
	lastindex = nextindex;
	try {
	    return vector.elementAt(nextindex++);
	} catch (IndexOutOfBoundsException e) {
	    // map spec exception
	    throw new NoSuchElementException("OSVectorIterator");
	}
    }
    
    public Object previous() {
	lastindex = --nextindex;
	try {
	    return vector.elementAt(nextindex);
	} catch (IndexOutOfBoundsException e) {
	    // map spec exception
	    throw new NoSuchElementException("OSVectorIterator");
	}
    }
    
    public int nextIndex() {
	return nextindex;
    }

    public int previousIndex() {
	return nextindex-1;
    }

    public void remove() {
	// remove is legal only after next or previous. Clearing lastindex below makes a second remove
	// throw until the cursor moves again. Stepping nextindex back keeps a cursor that came from
	// next on the same following element.
	if (lastindex == -1) throw new IllegalStateException("OSVectorIterator");
	vector.removeElementAt(lastindex);
	if (lastindex < nextindex) nextindex--;
	lastindex = -1;
    }

    public void set(Object o) {
	// Unlike remove, set keeps lastindex, so repeated set calls replace the same slot.
	if (lastindex == -1) throw new IllegalStateException("OSVectorIterator");
	vector.setElementAt(o, lastindex);
    }
}
