/*
 * Presents a window of an OSVector as a java.util.List. The window starts at m_offset and covers
 * m_size elements. Every index is shifted by m_offset before it reaches the vector. Every add or
 * remove made through this view or its list iterators adjusts m_size, so the window keeps covering
 * the same elements. Searches run on the backing vector and keep only hits inside [m_offset,
 * m_offset + m_size). Changes made straight to the vector do not update m_offset or m_size, so
 * after such a change the window can cover other elements.
 */
package com.zenvenix.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

class SubList implements List
{
	/**
	 * Index i of this view is index i + m_offset in this backing vector.
	 */
	private OSVector  m_list;
	private int m_offset,
				m_size;
	
	// this constructor allows wrapping a whole vector
    SubList(OSVector list, int fromIndex, int toIndex) 
    {
        // Bounds are checked against the backing vector's current size, and fromIndex == toIndex
        // gives an empty view.
        if (fromIndex < 0)
	       throw new IndexOutOfBoundsException("fromIndex = " 
						    + fromIndex);
	    if (toIndex > list.size())
	       throw new IndexOutOfBoundsException("toIndex = " + toIndex);
	    if (fromIndex > toIndex)
	       throw new IndexOutOfBoundsException("fromIndex(" + fromIndex +
						    ") > toIndex(" + toIndex + ")");
	    m_list = list;
	    m_offset = fromIndex;
	    // Example: fromIndex 2 and toIndex 5 give offset 2 and size 3, covering vector indexes 2
	    // to 4.
	    m_size = toIndex - fromIndex;
    }

    public Object set(int index, Object element) 
    {
    	rangeCheck(index);
    	return m_list.set(index + m_offset, element);
    }

    public Object get(int index) 
    {
    	rangeCheck(index);
        return m_list.get(index + m_offset);
    }

    public int size() 
    {
    	return m_size;
    }

    public void add(int index, Object element)
    {
    	// Unlike get and set, index m_size is allowed here, so an element can be placed at the
    	// window's end, which is vector index m_offset + m_size.
    	if (index >= 0 && index <= m_size)
    	{
    		m_list.add(index + m_offset, element);
    		m_size++;
    	}
    	else
    		throw new IndexOutOfBoundsException();
    }

    public Object remove(int index)
    {
    	rangeCheck(index);
    	Object removed = m_list.remove(index + m_offset);
    	m_size--;
    	return removed;
    }

    /**
     * No range check runs here, so callers must pass 0 <= fromIndex <= toIndex <= m_size in
     * view-relative terms.
     */
    protected void removeRange(int fromIndex, int toIndex)
    {
    	m_list.removeRange(fromIndex + m_offset, toIndex + m_offset);
    	m_size -= (toIndex - fromIndex);
    }

    public boolean remove(Object element) 
    {
    	int index = indexOf(element);
    	if (index >= 0) 
    	{
    		// remove(int) already adjusts the size
    		remove(index);
    		return true;
    	}
    	else 
    	{
    		return false;
    	}
    }

    public boolean addAll(Collection c) 
    {
        return addAll(m_size, c);
    }

    public boolean addAll(int index, Collection c) 
    {
    	if(index >= 0 && index <= m_size)
    	{
    		int colSize = c.size();
    		// An empty collection returns false without touching the vector or m_size.
    		if (colSize == 0) 
    		{
    			return false;
    		}
    		m_list.addAll(m_offset + index, c);
    		// m_size grows by the collection's size as read before the insert.
    		m_size += colSize;
    		return true;
    	}
    	else
    		throw new IndexOutOfBoundsException("Index: " + index + 
                                            ", Size: " + m_size);

    }

    /**
    * Removes all the elements in c from itself.
    * 
    * <p> See the spec for java.util.Collection.
    */
    public synchronized boolean removeAll(Collection c) 
    {
    	boolean changed = false;
    	for (Object nextThing : c) 
    	{
    		// Each removal shifts later elements down, so the search starts again from the
    		// window's start until no copy of this element is left in the window.
    		int index = indexOf(nextThing);
    		while (index != -1) 
    		{
    			changed = true;
    			m_list.removeElementAt(index + m_offset);
    			m_size--;
    			index = indexOf(nextThing);
    		}
    	}
    	return changed;
    }

    /**
    * Retains all the elements in c from itself.
    * 
    * <p> See the spec for java.util.Collection.
    */
    public synchronized boolean retainAll(Collection c) 
    {
    	boolean changed = false;

    	// Going through the iterator keeps its position and m_size in step as elements are
    	// dropped.
    	Iterator iter = iterator();
    	while (iter.hasNext()) 
    	{
    		Object elt = iter.next();
    
    		if (!c.contains(elt)) 
    		{
    			changed = true;
        		// the iterator's remove adjusts the size
        		iter.remove();
    		}
    	}
    	
    	return changed;
    }
    
    /**
    *
    * <p> See the spec for java.util.Collection.
    */
    public synchronized boolean containsAll(Collection c) 
    {
    	for (Object nextThing : c) 
    	{
    		if (!contains(nextThing)) 
    		{
    			return false;
    		}
    	}
        return true;
    }
    
    public synchronized int indexOf(Object elem)
    {
        // An empty view answers -1 and skips the search entirely.
        if (m_size == 0) return -1;
		int index = m_list.indexOf(elem, m_offset);
		// Example: offset 3 and size 4 accept vector indexes 3 to 6, so a hit at 5 returns 2 and a
		// hit at 8 returns -1.
		if (index < m_offset || index >= (m_offset + m_size)) 
		{
		    return -1;
		}
		return index - m_offset;
    }

    public synchronized int lastIndexOf(Object elem) 
    {
    	if (m_size == 0) return -1;
		// The backward search is given m_offset + m_size, one past the window's last element, and
		// the same range test as in indexOf filters the hit.
		int index = m_list.lastIndexOf(elem, m_offset + m_size);
		if (index < m_offset || index >= (m_offset + m_size)) 
		{
		    return -1;
		}
		return index - m_offset;
    }

	public boolean contains(Object elem) 
	{
		int index = m_list.indexOf(elem, m_offset);
		if (index < m_offset || index >= (m_offset + m_size)) 
	    {
	    	return false;
	    }
	    return true;
    }

    public void clear() 
    {
   		// Removes from the window's last element down to its first, so the indexes still to be
   		// removed do not shift as elements go.
   		for(int i = m_offset + m_size- 1; i >= m_offset; i--)
   		{
   			m_list.removeElementAt(i);
   		}
        m_size = 0;
    }

    public boolean isEmpty() {
        return m_size == 0;
    }
    
    public synchronized Object[] toArray() 
    {
    	return toArray(new Object[m_size]);
    }
    
    public Object[] toArray(Object[] a) 
    {
    	// A too-small array is replaced by a new one of the same component type, and a larger
    	// array gets null just after the last copied element.
    	if (a.length < m_size) 
    	{
    	    a = (Object[]) Array.
    	    newInstance(a.getClass().getComponentType(), m_size);
    	}
        Iterator it = iterator();
    	for (int i = 0; i < m_size; i++) 
    	{
    		a[i] = it.next();
    	}
    	if (a.length > m_size) 
    	{
    	    a[m_size] = null;
    	}
    	return a;
    }

    public boolean add(Object o) 
    {
    	// Appends at the window's end, which lies inside the vector when the window does not reach
    	// the vector's end.
    	m_list.insertElementAt(o, m_offset + m_size);
    	m_size++;
    	return true;
    }

    public Iterator iterator() 
    {
        return listIterator();
    }

    public ListIterator listIterator() 
    {
        return listIterator(0);
    }

    public ListIterator listIterator(final int initialIndex) 
    {
   		if (initialIndex < 0 || initialIndex > m_size) 
   		{
   	    	throw new IndexOutOfBoundsException("Index: " + initialIndex +
   												", Size: " + m_size);
   		}
   		return new ListIterator() 
   		{
   			// The delegate starts at the matching vector position, and the index methods subtract
   			// m_offset so callers see positions relative to the view.
   			private ListIterator delegate = m_list.listIterator(initialIndex + m_offset);
        
        	public boolean hasNext() 
        	{
        		// Bounded by m_size rather than by the delegate, so iteration stops at the
        		// window's end even when the vector holds more elements after it.
        		return nextIndex() < m_size;
        	}

            public Object next() 
            {
                if (hasNext()) {
                    return delegate.next();
                } else {
                    throw new NoSuchElementException();
                }
            }

            public boolean hasPrevious() 
            {
        		return previousIndex() >= 0;
            }

            public Object previous() 
            {
                if (hasPrevious()) {
                    return delegate.previous();
                } else {
                    throw new NoSuchElementException();
                }
            }

            public int nextIndex() 
            {
        		return delegate.nextIndex() - m_offset;
            }

            public int previousIndex() 
            {
        		return delegate.previousIndex() - m_offset;
            }

            public void remove() 
            {
        		// The delegate refuses when no element has been returned yet.
        		if (previousIndex() < m_size) {
        	        delegate.remove();
        		    // Keeps the view's m_size in step with removals made through this iterator.
        		    m_size--;
        		} 
        		else 
        		{
        	    	throw new NoSuchElementException();
        		}
            }

            public void set(Object o) 
            {
        		if (previousIndex() < m_size) 
        		{
        	    	delegate.set(o);
        		} 
        		else 
        		{
        	    	throw new NoSuchElementException();
        		}
            }

            public void add(Object o) 
            {
            	delegate.add(o) ;
        		// Inserts through the iterator also grow the view's m_size.
        		m_size++;
            }
    	};
    } 

    public List subList(int fromIndex, int toIndex) 
    {
	    // Offsets compose: subList(1, 3) of a view at offset 2 covers vector indexes 3 and 4, and
	    // the constructor checks these bounds only against the vector's size.
	    return new SubList(m_list, m_offset + fromIndex, m_offset + toIndex);
    }

    private void rangeCheck(int index) 
    {
	    // Valid indexes for get, set and remove run from 0 to m_size - 1.
	    if (index < 0 || index >= m_size)
	        throw new IndexOutOfBoundsException("Index: "+index+
						",Size: "+m_size);
    }
}
