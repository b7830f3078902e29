package com.zenvenix.util;

import com.zenvenix.imp.ByteIterator;

import java.util.Iterator;

/**
 * A B-tree iterator. An iterator is returned from the <code>
 * iterator</code> or <code>reverseIterator</code> methods.
 *
 */

public abstract class BTreeIterator 
implements Iterator
{

    /**
     * Restated from Iterator so that every subclass must supply it. BTreeIndexIterator returns its
     * result unchanged from both next and nextElement.
     */
    public abstract Object next();
    
    /**
     * BTreeIndexIterator uses this for both hasNext and hasMoreElements, so one implementation
     * serves Iterator and Enumeration callers alike.
     */
    public abstract boolean hasNext();

    /**
     * Return the key of the item currently pointed to by the iterator. This
     * requires an external byte buffer parameter so that as few allocations as
     * possible are needed while iterating.
     * 
     * 
     * @param buf An external byte buffer. If this is not big enough to hold the
     *            key, a new buffer will be allocated and returned to the user.
     *            If it is large enough, this buffer will be used again to hold
     *            the key.
     */
    public abstract byte[] currentKey(byte[] buf);

    /**
     * Compare this key to the current key of this iterator. The keys are
     * unsigned.
     * 
     * <pre>
     *                 return val
     *    Less than            &lt; 0
     *    Equal                 0
     *    Greater than         &gt; 0
     * </pre>
     */
    public abstract int compareKey(byte[] key);

    /**
     * Return the current key as a {@link ByteIterator}.
     */
    public abstract ByteIterator currentKeyByteIterator();

    /**
     * Return the value of the item currently pointed to by the iterator.
     */
    public abstract Object currentValue();

    /**
     * Advance the iterator.
     */
    public abstract void advance();

    
    /**
     * Remove the current entry.
     * 
     */
    public abstract void remove();   
    
    
    /**
     * Utility method used to advance iterator to the next String which matches given substring.
     * @param key String which matches substring 
     * @param caseSensitive Search should consider case.
     * @return true if match is found.  false if no match is found for substring.
     */
    public abstract boolean advanceToSubstringMatch(String key, boolean caseSensitive);
    
}
