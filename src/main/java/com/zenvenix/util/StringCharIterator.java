package com.zenvenix.util;

import java.util.NoSuchElementException;

/**
 * A lightweight string character iterator that avoids methods
 * that throw IOException for use by query byte code indices.
 *
 * For historical reasons, the distinction between a null String and
 * and empty String is preserved.  This is done by having a special
 * iterator for a null string.  Userful with regard to sorted indices.
 *
 */

public final class StringCharIterator extends CharIterator
{
	/**
	 * The characters of a string being represented.
	 */
    private char[]  chars;
	
	/**
     * The position in string being iterated.
     */
    private int     pos;
    
    /**
     * The length of string being iterated, cached for quicker access.
     */
    private int     length;
    
    /**
     * The size of the initial chars buffer.
     */
    private static final int CHARS_SIZE = 128;
    
    /**
     * Flag to tell if the string being iterated (original) is null.
     */
    private boolean isNull;
	
	/**
     * Creates a character iterator for specified string.
     *
     * @param value the string to iterate over
     */
    public StringCharIterator (String value)
    {
        // Starts at 128 chars. reset reuses this buffer and replaces it only for a longer string.
        chars = new char[ CHARS_SIZE ];
        reset(value);
    }
    
    /**
     * Resets the iterator so that it can be used to iterate over
     * the specified string. This saves reallocation of iterator objects
     * in each call.
     *
     * @param value The new value for this iterator.
     */
    public void reset(String value)
    {
    	pos = 0;
    	
    	// A null string iterates like an empty one, but isNull reports true, keeping null distinct
    	// from "".
    	if (value == null)
        {
            length = 0;
            isNull = true;
        }
        else
        {
            length  = value.length();
            
            // The buffer grows to the length rounded up to a multiple of 128 (200 becomes 256) and
            // never shrinks. Chars past length are stale but never read.
            isNull = false;
            
            // Need to expand
            if ( length > chars.length )
                chars = new char[  (length + 127) & ~(127)  ];

            value.getChars( 0, length, chars, 0 );
        }
    }
    
    /**
     * Check if this iterator has another character to return.
     */
    @Override
    public boolean hasNext() {
        return (pos < length);
    }
    
    /**
     * Gets next character.
     *
     * @return next character
     * @exception NoSuchElementException if no more characters
     */
    @Override
    public char next() 
    {
        if (pos < length) {
            return chars[pos++];
        }
        else
        {
        	throw new NoSuchElementException();
        }
    }
    
    /**
     * Tell if this iterator corresponds to a null String.
     * @return The null status of the String being iterated.
     */
    @Override
    public boolean isNull()
    {
    	return isNull;
    }
}
