package com.zenvenix.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 *
 * An Iterator for indexes.
 *
 * The IndexIterator is designed especially for efficiency in the case
 * where the index key is incremented sequentially. That is, it works
 * particularly well when next(), skip(), or advance() are called
 * sequentially with the intent of walking along the whole of the index
 * from left to right.  In such cases, the overhead (throughput
 * time or resource usage) is an order of magnitude less than if the
 * browser functions that take keys as arguments (iterator(Object key), for
 * instance) are called to walk along the index.  
 *
 * However, use of the former style of travsersal makes some assumptions 
 * about about the caching and storage systems provided by the server,
 * with the greatest price being paid by applications running against a 
 * heterogeneous server system. Put another way:individual operations
 * against elements in a heterogeneous result set will be substantially
 * more expensive than if the same query is run against a homogeneous system.
 */

public interface IndexIterator extends Iterator, Enumeration {
	
    /**
       Gets the current key, if any.
       @return The key or null if no current key is set 
     */    

    public Object currentKey();

	
    /** Compare the current key to the parameter key.
     * @param key the key to compare with the iterator's current key.
	* @exception NullPointerException If the argument is <code>null</code> an
	* exception is thrown.
     * @exception ClassCastException Thrown if the argument is not comparable to
     * the iterator's current key.
     * @return zero, negative or positive integer as the current key is less than, 
     * equal to, or greater than the specified key.
     */	
    public int compareKey(Object key); 
 
    /** 
       Returns CharIterator over key of iterator.  
        CharIterator is only valid as long as the original iterator does not advance.
	 A new call to currentStringCharIterator() is necessary after
	 advancing
       @return CharIterator over key of iterator or null if current key is not
	a string 
     */

    public CharIterator currentStringKeyCharIterator();
	    
    /** 
      Returns the (cached) value of the current target of the
	iterator
      @return current value */
    
    public Object currentValue();
    
    /** 
     * Advances the iterator one "step" forward. */
    public void advance();
    
    
    /** Advances to the next entry whose key contains a substring that matches the
	pattern argument. If the pattern string is empty, the next value 
	that isn't a null is returned. Returns true if a matching substring
	is found, else false If a matching substring is not found the
	iterator state remains unchanged.
	
	@param ignoreCase indicates whether substring matches should be case-sensitive 
	or not.
	*/
    
    public boolean advanceToSubstringMatch(String pattern, boolean ignoreCase);
    
    
}
