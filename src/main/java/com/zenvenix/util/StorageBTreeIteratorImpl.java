package com.zenvenix.util;

import com.zenvenix.imp.ByteIterator;
import com.zenvenix.imp.ObjectAccess;
import com.zenvenix.imp.Ref8ByteLocal;
import com.zenvenix.imp.ReferenceType;
import com.zenvenix.imp.mtsonic.Server;
import com.bradetec.mtstorage.AbstractBTreeIterator;

import java.util.NoSuchElementException;

/**
 * Implementation of the StorageBTree iterator. Instances are always
 * created through the btree methods.
 *
 */
public class StorageBTreeIteratorImpl extends BTreeIterator
{
    /**
     * String keys carry one leading byte before the encoded characters, so decoding starts at this
     * offset.
     */
    private static final int STRING_KEY_START  = 1;
    /**
     * Capacity of the char buffer passed to every decodeString call in advanceToSubstringMatch.
     */
    private static final int KEY_MAX_LENGTH    = 256;
    /**
     * Results of compareKey and compareKeys: KEY_SMALLER means the left or given key sorts before
     * the other.
     */
    private static final int KEY_SMALLER       = -1;
    private static final int KEY_GREATER       = 1;
    private static final int KEY_EQUAL         = 0;

    // *****************************************************************
    // Variables related to the storage iterator
    private StorageBTreeImpl m_btree;

    private AbstractBTreeIterator m_storageIterator;
    
    private Server 	          m_storageServer;
    
    private byte[]            m_currentValue; // current values in internal format
    private byte[]            m_currentKey;

    private byte[]            m_nextValue; // next values in internal format
    private byte[]            m_nextKey;
    
    /**
     * m_gotNext is true while hasNext has pulled the following entry into m_nextKey and
     * m_nextValue and next has not consumed it yet.
     */
    private boolean           m_gotNext;
    /**
     * m_gotCurrent is true from next until remove, and guards currentKey, compareKey, currentValue
     * and remove.
     */
    private boolean           m_gotCurrent;
    
    private char[]            m_matchBuffer;
    
    private String            m_pathInfo;

    StorageBTreeIteratorImpl (StorageBTreeImpl btree, boolean descending)
    {
        // init runs first, so the tree has been fetched before its treeID is read for the storage
        // iterator.
        init( btree );

        m_storageIterator = AbstractBTreeIterator.createIterator( btree.treeID, descending );
    } 

    /**
     * The storage iterator starts at initialKey rather than at either end of the tree.
     */
    StorageBTreeIteratorImpl (StorageBTreeImpl btree, byte[] initialKey, boolean descending)
    {
        init( btree );

        m_storageIterator = 
            AbstractBTreeIterator.createIterator( btree.treeID, initialKey, descending  );
    }

    StorageBTreeIteratorImpl (StorageBTreeImpl btree)
    {
        init( btree );

        m_storageIterator = 
            AbstractBTreeIterator.createIterator( btree.treeID );
    }    
    
    void init( StorageBTreeImpl btree )
    {
        m_gotCurrent = false;
        m_gotNext = false;

        m_btree = btree;               
        // Fetched before om and pathInfo are read below.
        m_btree.fetch();
        
        m_storageServer = (Server)m_btree.om.sv;
        // Allocated once per iterator and reused for every key decoded during a substring search.
        m_matchBuffer = new char[KEY_MAX_LENGTH];
        
        m_pathInfo = m_btree.pathInfo;
    }
    
    /**
     * Check whether we can advance to the next element. Used by the
     * <CODE>next</CODE> method. May set <code>afterLast</code>.
     */
    @Override
    public boolean hasNext()
    {
        // Once an entry is buffered, further calls return true without advancing storage again, so
        // hasNext may be called any number of times between next calls.
        if ( !m_gotNext )
        {
            // I need to do explicit test for this. This implements the behavior when
            // this method is called twice at the end of the iterator.
            if ( m_storageIterator.getAfterLast() )
                return false;
            
            // advance the storage iterator 
            m_storageServer.bTreeAdvance( m_storageIterator, m_pathInfo );

            // After the advance, afterLast tells whether storage moved past the last entry. In
            // that case nothing is buffered and m_gotNext stays false.
            if ( !m_storageIterator.getAfterLast() )
            {
            	
                m_nextKey = m_storageIterator.getCurrentKey();
                m_nextValue = m_storageIterator.getCurrentValue();

                m_gotNext = true;
            	return true;
            }
            else
                return false;           
        }
        return true;
    } 

    /**
     * Advance to the next element. This takes into account the current
     * advancing direction. Used by the advance and nextXxx methods.
     *
     * @return      the next element
     * @exception   NoSuchElementException 	if there is no next element 
		
     */
    @Override
    public Object next()
    {
        // The buffered entry becomes current, and m_gotCurrent is set again, so remove is allowed
        // after every next.
        if ( m_gotNext )
        {
        	// we had an explicit hasNext call. 
            // we are good
            m_currentValue = m_nextValue;          
	    	m_currentKey = m_nextKey;
            m_gotNext = false;
            m_gotCurrent = true;
            
            return getValueInternal();
        }
        else
        {
        	// fetch the next element through hasNext, then take it
            if ( hasNext() )
                return next();
            else
                throw new NoSuchElementException();
        }        
    }
    
    // returns null if there is no current value
    private Object getValueInternal() 
    {  	
    	if( m_currentValue == null )
    		return null;
    	
    	// The value holds an 8-byte object id at offset 0. It is resolved as a local reference
    	// within the tree's cluster.
    	long id = BitUtil.getLong(m_currentValue, 0);
        return ((Ref8ByteLocal) ReferenceType.REF_8BYTE_LOCAL).makeReference(id).resolve(m_btree.cluster, 0);
    }

    /**
     * Returns the current key. When the <CODE>next</CODE> method
     * is called, the current key is replaced with the next key. When the
     * <CODE>remove</CODE> method is called, the current key is removed
     * from the set.
     * <p>
     * The <CODE>key</CODE> argument is ignored; the iterator's own key
     * array is returned, not a copy.
     * <p>
     * If the iterator has not been
     * advanced yet using the <CODE>next</CODE> method or
     * if the <CODE>remove</CODE> method has been called since the last call to 
     * <CODE>next</CODE>, an <CODE>IllegalStateException</CODE> is thrown.
     * <P>
     * For a <CODE>StringKeyBTreeIterator</CODE>, the returned byte array
     * must be converted to a string so that character set can be specified:
     * <DL>
     * <DT><PRE>
     * byte[] currentKey = (byte[])iterator.currentKeyByteArray(null);
     * String currentName = new String(currentKey, 1, currentKey.length,
     *		                       "mycharacterset");
     * </PRE></DL>
     *
     * @param 		key ignored
     * @return		the current key
     * @exception	IllegalStateException if the current key is not valid.
		
     */
    @Override
    public byte[]     currentKey( byte[] key ) 
    {
    	if( !m_gotCurrent )
    		throw new IllegalStateException( "The next method hasn't been called, or this element was removed" );
    	
    	// faster solution, maybe a bit dangerous
    	return m_currentKey;
    }
     
    /**
     * Compare specified key to current key. Return 0 if they're equal,
	 * -1 if the specified key is smaller, and 1 if the current key is
	 * smaller.
     *
     * @param		key byte array of key to compare with.
     * @return		an int according to the rule described above.
     * @see			#KEY_SMALLER
     * @see			#KEY_GREATER
     * @see			#KEY_EQUAL
     */
    @Override
    public int compareKey( byte[] key ) 
    {
    	if( !m_gotCurrent )
    		throw new IllegalStateException( "The next method hasn't been called, or this element was removed" );


    	// A null key sorts before any non-null current key, and two null keys are equal.
    	if (key == null) 
    	{
		    if (m_currentKey != null) 
		    {
		        return KEY_SMALLER;
		    }
		    return KEY_EQUAL;
		}
		
		
		if (m_currentKey == null) 
		{
		    return KEY_GREATER;
		}

		// Compares the given key as the left side, so KEY_SMALLER means the given key sorts first.
		return compareKeys(key, 0, key.length, m_currentKey, 0, m_currentKey.length);
    }
    
    /**
     * Returns a byte iterator to current key. When the <CODE>next</CODE> method
     * is called, the current key is replaced with the next key. When the
     * <CODE>remove</CODE> method is called, the current key is removed
     * from the set.
     * <p>
     * No check is made whether the current key is valid.
     *
     * @return		the current key
		
     */
    @Override
    public  ByteIterator currentKeyByteIterator( ) 
    {
    	// The wrapper keeps the array current at this call. A later next replaces m_currentKey but
    	// not the wrapped array.
    	return new StorageKeyByteIterator( m_currentKey );
    }
    
    /**
     * Returns the object referenced by the current value.
	 *
     * @return		the current value.
     * @exception	IllegalStateException if the current value is not valid.
     */
    @Override
    public Object      currentValue() 
    {
    	if( !m_gotCurrent )
    		throw new IllegalStateException( "The next method hasn't been called, or this element was removed" );
    	
    	return getValueInternal();
    }
    
    /**
     * Advances the iterator to the next key/value pair. 
     * May set <code>afterLast</code>
     * when advancing past last element.
     */
    @Override
    public void advance()
    {
    	// Same as next with the value dropped, so it throws NoSuchElementException past the last
    	// entry.
    	next();
    }

    /**
     * Removes the current element. If the iterator has not been 
     * advanced yet using the <CODE>next</CODE> method or
     * if the <CODE>remove</CODE> method has been called since the last call to 
     * <CODE>next</CODE>, an <CODE>IllegalStateException</CODE> is thrown.
     *
     * @see		    Map#remove
     */
    @Override
    public void remove()
    {
    	if( !m_gotCurrent )
    		throw new IllegalStateException( "The next method hasn't been called, or this element was removed" );
    	
    	// The storage position is unchanged. An entry already buffered by hasNext is still
    	// returned by the following next.
    	m_storageServer.bTreeRemove( m_btree.treeID, m_currentKey, m_currentValue, m_pathInfo );
		
    	// Blocks a second remove, or reading the removed entry, until next is called again.
    	m_gotCurrent = false;
    }
    
    /**
     * Advances the position of the iterator until the string key contains
	 * the specified substring.  That is, the 
	 * string returned by BTreeIterator.currentKey() contains the substring.  
	 * This can be used to perform search of a a string key without help from 
	 * the set cursor.
     * <p>
     * If <CODE>ignoreCase</CODE> is true, both the key and the substring
	 * are compared in upper case.
     *
     * @param		substring to search for.
     * @param		ignoreCase true if case-insensitive match.
     * @return		true if the substring is found.
     */
    @Override
    public boolean advanceToSubstringMatch( String substring, boolean ignoreCase )
    {
    	String substringCompare = substring;
    	
    	// Both the substring and each decoded key are upper-cased, so the match ignores case on
    	// both sides.
    	if( ignoreCase )
    		substringCompare = substringCompare.toUpperCase();
    	
    	while( hasNext() )
    	{
    		// Every examined entry becomes current. When false is returned, the iterator is past
    		// the last entry and the last examined entry stays current.
    		next();
			
			// decode the key directly; the first byte is skipped
    		String stringCompare = ObjectAccess.decodeString(
    				m_currentKey, 
					STRING_KEY_START, 
					m_currentKey.length - 1, m_matchBuffer );
    		
    		if( ignoreCase && stringCompare != null )
    			stringCompare = stringCompare.toUpperCase();
    		
    		// A key that decodes to null never matches.
    		if( stringCompare != null && stringCompare.indexOf(substringCompare) != -1 )
    			return true;    	
    	}
    	
    	return false;
    }
    
    /**
     * The offset parameters are lengths. The shorter key is padded with zero bytes, so {1,2}
     * equals {1,2,0} while {1,2} is smaller than {1,2,5}.
     */
    private static int compareKeys( byte[] left, int startLeft, int offsetLeft, 
                                    byte[] right, int startRight, int offsetRight )
    {
        int maxOffset = offsetLeft > offsetRight ?
            offsetLeft :
            offsetRight;

        for( int i = 0; i < maxOffset; ++i )
        {
            // use unsigned bytes
            // make it 0 if we're past the boundaries of the array
            byte leftByte = i < offsetLeft ? left[ startLeft + i ] : (byte)0;
            byte rightByte = i < offsetRight ? right[ startRight + i ] : (byte)0;
                

            if( leftByte != rightByte )
            {
                // Bytes compare unsigned: 0x80 is 128 and sorts after 0x7F, whereas signed it
                // would be -128 and sort first.
                return (leftByte & 0xff) - (rightByte & 0xff) < 0 ?
                        StorageBTreeIteratorImpl.KEY_SMALLER :
                        StorageBTreeIteratorImpl.KEY_GREATER;
            }
         }

         return StorageBTreeIteratorImpl.KEY_EQUAL;         
    }
    
    // Iterates over the bytes of a key array.
    public class StorageKeyByteIterator extends ByteIterator
    {
    	/**
    	 * Holds the key array as given. reset rewinds to the first byte.
    	 */
    	private final byte[] m_key;
    	private       int    m_pos;
    	
    	public StorageKeyByteIterator( byte[] key )
    	{
    		m_key = key;
    		reset();
    	}

		@Override
		public boolean hasNext()
		{
			return m_pos < m_key.length;
		}

		@Override
		public byte next()
		{
			if( m_pos < m_key.length )
			{
				return m_key[ m_pos++ ];
			}
			else
				throw new NoSuchElementException();
			
		}
    	
		public void reset()
		{
			m_pos = 0;
		}
    }
}
