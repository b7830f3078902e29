package com.zenvenix.util;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.NoSessionException;
import com.zenvenix.ObjectStore;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A persistent OSVector that also implements List. Every structural change or replacement bumps
 * modificationTick, which OSVectorListIterator compares to detect changes made behind its back.
 */
public class OSVectorList extends OSVector implements List {

    static final long serialVersionUID = 4544854216707710375L;
    
    private static final ClassInfo classinfo = ClassInfo.register(ClassInfo.getDynamic("com.zenvenix.util.OSVectorList"));

    /**
     * Used when loading from the database; modificationTick is filled in later by
     * initializeContents.
     */
    public OSVectorList(ClassInfo ci) {}

    public void initializeContents(GenericObject go) {
	super.initializeContents(go);
	// The tick is persisted as field 1 of this class, so a reloaded list resumes from its saved
	// count rather than restarting at 0.
	modificationTick = go.getIntField(1, classinfo);
    }
    
    public void flushContents(GenericObject go) {
	super.flushContents(go);
	// Must use the same field number as initializeContents, or the tick read back will not be the
	// one written.
	go.setIntField(1, modificationTick, classinfo);
    }

    public void clearContents() {
	super.clearContents();
	modificationTick = 0;
    }
    
    // counts modifications so iterators can detect concurrent changes
    int modificationTick;
    
    /**
     * Constructs an empty vector with the specified initial capacity and
     * capacity increment.
     *
     * @param   initialCapacity     the initial capacity of the vector.
     * @param   capacityIncrement   the amount by which the capacity is
     *                              increased when the vector overflows.
     */
    public OSVectorList(int initialCapacity, int capacityIncrement) {
	super(initialCapacity, capacityIncrement);
	modificationTick = 0;
    }
    
    /**
     * Constructs an empty vector with the specified initial capacity.
     *
     * @param   initialCapacity   the initial capacity of the vector.
     */
    public OSVectorList(int initialCapacity) {
	super(initialCapacity);
	modificationTick = 0;
    }

    /**
     * Constructs an empty vector.
     */
    public OSVectorList() {
	modificationTick = 0;
    }
    
    /**
     * Adds the specified component to the end of this vector,
     * increasing its size by one.
     */
    public synchronized void addElement(Object o) {
	super.addElement(o);
	// Every mutator bumps the tick only after the superclass call returns, so a call that throws,
	// for example on a bad index, leaves open iterators usable.
	modificationTick++;
    }

    /**
     * Sets the size of this vector.
     */
    public synchronized void setSize(int newSize) {
	super.setSize(newSize);
	modificationTick++;
    }

    /**
     * Sets the component at the specified <code>index</code> of this
     * vector to be the specified object. The previous component at that
     * position is discarded.
     */
    public synchronized void setElementAt(Object obj, int index) {
	super.setElementAt(obj, index);
	// Replacing an element is also counted as a modification, so an open iterator fails on a set
	// made through the list itself.
	ObjectStore.dirty(this);
	modificationTick++;
    }
    
    /**
     * Deletes the component at the specified index. Each component in
     * this vector with an index greater or equal to the specified
     * <code>index</code> is shifted downward to have an index one
     * smaller than the value it had previously.
     */
    public synchronized void removeElementAt(int index) {
	super.removeElementAt(index);
	modificationTick++;
    }
    
    /**
     * Inserts the specified object as a component in this vector at the
     * specified index. Each component in this vector with an index
     * greater or equal to the specified <code>index</code> is shifted
     * upward to have an index one greater than the value it had previously.
     */
    public synchronized void insertElementAt(Object o, int index) {
	super.insertElementAt(o, index);
	modificationTick++;
    }
    
    /**
     * Removes all components from this vector and sets its size to zero.
     */
    public synchronized void removeAllElements() {
	super.removeAllElements();
	modificationTick++;
    } 

    /**
     * Compare the specified Object with this List for equality.  Returns
     * true if the specified Object is also a List, both Lists have the
     * same size, and all corresponding pairs of elements in the two Lists
     * are equal.  (Two elements e1 and e2 are equal if (e1==null ? e2==null :
     * e1.equals(e2)).)  In other words, two Lists are defined to be
     * equal if they contain the same elements in the same order.<p>
     * <p>
     * This implementation first checks if the specified Object is this
     * List. If so, it returns true; if not, it checks if the specified
     * Object is a List. If not, it returns false; if so, it iterates over
     * both Lists, comparing corresponding pairs of elements.  If any
     * comparison returns false, this method returns false.
     *
     * @param o the Object to be compared for equality with this List.
     * @return true if the specified Object is equal to this List
     *
     * @see Object#equals(Object) 
     * @see #hashCode
     */
    public boolean equals(Object o) {
	if (o == this) return true;
	// Any List qualifies, not only OSVectorList, as the List contract requires; hashCode uses the
	// List formula for the same reason, so equal lists of different classes hash alike.
	if (!(o instanceof List)) return false;
	
	List l = (List) o;
	if (size() != l.size())
	    return false;
	
	for (int ix=0; ix<size(); ix++) {
	    Object x = get(ix);
	    Object y = l.get(ix);
	    if (x==null) {
		if (y!=null)
		    return false;
	    } else if (!x.equals(y))
		return false;
	}
	return true;
    }
    
    /**
     * Returns the hash code value for this List.  The hash code of a
     * List is defined to be the result of the following calculation:
     * <pre>
     *     hashCode = 1; 
     *     for all Objects o in the List, in proper sequence i.e. order 
     *	     hashCode = 31*hashCode + (o==null ? 0 : o.hashCode());
     * 
     * </pre>
     *
     * Generating the hash code visits every element of the List, so
     * all of its elements may be loaded into memory.
     * <p>
     * A NoSessionException raised while visiting the elements is
     * rethrown, unless the system property
     * <tt>com.zenvenix.debugHashCodes</tt> is set, in which case the value
     * computed so far is returned.
     *
     * @see Object#hashCode()
     * @see Object#equals(Object)
     * @see List#equals(Object) 
     * @exception com.zenvenix.NoSessionException if called when no database 
     *  session is open.
     */
    public int hashCode() {
	int hashCode = 1;
	try {
	    // Uses iterator, potentially loads all in, could cause problems.		
	    Iterator i = iterator(); 
	    while (i.hasNext()) {
		Object obj = i.next();
		// For example, an empty list hashes to 1, and a list holding only null hashes to 31*1 + 0
		// = 31.
		hashCode = 31*hashCode + (obj==null ? 0 : obj.hashCode());
	    }	
	} catch (NoSessionException e) { 
	    // Boolean.getBoolean is true only when the property is set to "true", ignoring case; then
	    // the partial hash is returned instead of the exception.
	    if (!Boolean.getBoolean("com.zenvenix.debugHashCodes")) 
		throw e;
	}
	return hashCode;
    }

    /**
     * Returns a list iterator of the elements in this list (in proper
     * sequence).<p>
     *
     * @return an iterator of the elements in this list (in proper sequence).
     * @see #listIterator(int)
     */
    public synchronized ListIterator listIterator() {
	return new OSVectorListIterator(this);
    }
    
    /**
     * Returns a list iterator of the elements in this list (in proper
     * sequence), starting at the specified position in the list.
     * Obeys the general contract of <tt>List.listIterator(int)</tt>.<p>
     *
     * The list iterator is <i>fail-fast</i>: if the list is structurally 
     * modified at any time after the Iterator is created, in any way except 
     * through the list iterator's own <tt>remove</tt>, <tt>add</tt> or
     * <tt>set</tt> methods, the list iterator will fail-fast by throwing a 
     * <tt>ConcurrentModificationException</tt>.<p>
     *
     * @param index index of first element to be returned from the list
     *        iterator (by a call to the <tt>next</tt> method).
     * @return a list iterator of the elements in this list (in proper 
     *         sequence), starting at the specified position in the list.
     * @throws IndexOutOfBoundsException if the specified index is is 
     *     	   out of range (<tt>index &lt; 0 || index &gt; size()</tt>).
     * @see List#listIterator(int)
     * @see #iterator()
     * @see #listIterator()
     */
    public synchronized ListIterator listIterator(int index) {
	// index == size() is allowed and yields an iterator positioned after the last element, where
	// hasNext is false.
	if (index < 0 || index > size())
            throw new IndexOutOfBoundsException("listIterator(" + index + ")");
        return new OSVectorListIterator(this, index);
    }

    // return the modification tick for the iterator; this is a primitive
    // for the iterator implementation and need not be exposed generally
    int getTick() {
	// Fetching first makes an unloaded list report its persisted tick rather than an unset field.
	ObjectStore.fetch(this);
	return modificationTick;
    }
}
