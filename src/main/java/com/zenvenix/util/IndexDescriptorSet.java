package com.zenvenix.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
	A set of IndexDescriptors backed by a Vector; insures all elements
	in the set are distinct.
 */

public class IndexDescriptorSet implements Cloneable, Set, Serializable {

	static final long serialVersionUID = 6886613171296036239L;

	/**
	 * Holds each descriptor at most once; add is the only way elements enter, so equals() on
	 * descriptors decides what counts as a duplicate.
	 */
	private Vector descriptors;

	public IndexDescriptorSet() {
		descriptors = new Vector(5);
	}

	public IndexDescriptorSet(int initialSize) {
		descriptors = new Vector(initialSize);
	}

	private IndexDescriptorSet(Vector v) {
		descriptors = v;
	}

	/**
	 * The copy gets its own Vector, but the descriptors themselves are shared, since Vector.clone
	 * is shallow.
	 */
	public Object clone() {
		return new IndexDescriptorSet((Vector)descriptors.clone());
	}

	/*-- Implement the Set interface --*/

	public int size() { return descriptors.size(); }
	public boolean isEmpty() { return descriptors.isEmpty(); }
	public boolean contains(Object o) { return descriptors.contains(o); }

	class IndexDescriptorIterator implements Iterator {

		Enumeration enumeration;
		IndexDescriptor current;

		IndexDescriptorIterator(Enumeration e) {
			enumeration = e;
			current = null;
		}
		
		public boolean hasNext() { return enumeration.hasMoreElements(); }
		public Object next() { 
			current = (IndexDescriptor)enumeration.nextElement();
			return current; 
		}
		/**
		 * Allowed once per next(); a second call without an intervening next() throws
		 * IllegalStateException.
		 */
		public void remove() { 
			if (current != null) {
				IndexDescriptorSet.this.remove(current);
				current = null;
			} else {
				throw new IllegalStateException("no current element to remove in IndexDescriptorIterator.remove");
			}
		}
	}

	public Iterator iterator() { 
		return new IndexDescriptorIterator(((Vector)descriptors.clone()).elements());
	}

	public Object[] toArray() { 
		Object[] retvals = new Object[size()];
		int cnt = 0;
		Iterator i = iterator();
		while (i.hasNext()) {
			retvals[cnt++] = i.next();
		}
		return retvals;
	}

	public Object[] toArray(Object[] out) { 
		int size = size();
		Object[] source;
		if (out.length < size) {
			// Too small: allocate a new array of the caller's component type so the result can be
			// cast by the caller.
			source = (Object[])Array.newInstance(out.getClass().getComponentType(), size);
		} else {
			source = out;
		}
		Iterator i = iterator();
		for (int cnt = 0; cnt < size; cnt++) {
			source[cnt] = i.next();
		}
		// When the caller's array is larger, a null after the last element marks the end, as the
		// Collection contract asks.
		if (source.length > size) {
			source[size] = null;
		}
		return source;
	}

	/** Adds the descriptor unless it is already present; non-descriptors are rejected by the cast. */
	public boolean add(Object obj) { 
		IndexDescriptor descriptor = (IndexDescriptor)obj;
		if (descriptors.contains(obj)) {
			return false;
		} else {
			descriptors.addElement(obj);
			return true;
		}
	}

	public boolean remove(Object obj) { return descriptors.removeElement(obj); }

	public boolean containsAll(Collection c) {
		Iterator i = c.iterator();
		while (i.hasNext()) {
			if (!contains(i.next())) {
				return false;
			}
		}
		return true;
	}

	public boolean addAll(Collection c) {
		boolean rvalue = false;
		if (!c.isEmpty()) {
			Iterator i = c.iterator();
			while (i.hasNext()) {
				// add is called first so the short-circuit never skips it once rvalue is already
				// true.
				rvalue = add(i.next()) || rvalue;
			}
		}
		return rvalue;
	}

	public boolean removeAll(Collection c) {
		boolean rvalue = false;
		if (!c.isEmpty()) {
			Iterator i = c.iterator();
			while (i.hasNext()) {
				// Same order as in addAll: remove must run for every element.
				rvalue = remove(i.next()) || rvalue;
			}
		}
		return rvalue;
	}

	public boolean retainAll(Collection c) {
		boolean rvalue = false;
		Iterator i = this.iterator();
		while (i.hasNext()) {
			Object obj = i.next();
			if (!c.contains(obj)) {
				rvalue = true;
				i.remove();
			}
		}
		return rvalue;
	}

	public void clear() { descriptors.removeAllElements(); }

	/**
	 * <tt>true</tt> iff <tt>o</tt> is a <tt>Set</tt> of the same size
	 * containing all elements of this set.
	 * @see #hashCode()
	 */
	public boolean equals(Object o) {
		if (this == o)
			return true;
		else if (!(o instanceof Set))
			return false;
		else {
			Set s = (Set) o;
			// Equal sizes plus containment means equal contents for any Set, since neither side
			// holds duplicates.
			return (s.size() == this.size()) && containsAll(s);
        }
	}

	/**
	 * The hash code is the sum of the hash codes of the elements.
	 *
	 * @return the hash code value for this set
	 * @see #equals(Object)
	 */
	public int hashCode() {
		// The int sum wraps on overflow; element order does not affect it, matching equals.
		int h = 0;
		Iterator i = this.iterator();
		while (i.hasNext())
			h += i.next().hashCode();
		return h;
	}

	/** Return true if this descriptor set contains <em>all</em> of the
	    indexes in the argument descriptor set. */

	public boolean isSupersetOf(IndexDescriptorSet subset) {
		// Each argument descriptor needs some covering descriptor here; an empty argument gives
		// true.
		Iterator i = subset.iterator();
		while (i.hasNext()) {
			IndexDescriptor d = (IndexDescriptor)i.next();
			if (!isSupersetOf(d)) {
				return false; 
			}
		}
		return true;
	}

	/**
	 * An empty set covers no descriptor and returns false.
	 */
	public boolean isSupersetOf(IndexDescriptor subset) {
		Iterator i = this.iterator();
		while (i.hasNext()) {
			IndexDescriptor superset = (IndexDescriptor)i.next();
			if (superset.isSupersetOf(subset)) {
				return true;
			}
		}
		return false;
	}

}
