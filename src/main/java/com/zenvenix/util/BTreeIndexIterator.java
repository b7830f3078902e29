/*
 * Wraps a BTreeIterator for a BTreeIndex and turns the tree's byte keys back into index keys
 * through the index's conversion methods. It saves the index's modification count at construction.
 * Most calls compare that count with the current one and throw ConcurrentModificationException if
 * they differ. remove deletes through the wrapped iterator, then saves the count again.
 */
package com.zenvenix.util;

import com.zenvenix.FatalInternalException;

import java.util.ConcurrentModificationException;

/**
 * A B-tree iterator.  An iterator is returned from the
 * <code>iterator or
 * reverseIterator methods.</code>
 *
 */

class BTreeIndexIterator 
    implements IndexIterator
{
    private BTreeIndex btreeIndex;
    private BTreeIterator treeIter;
    /**
     * Sized to the index key size and passed to currentKey on every call, so the wrapped iterator
     * can fill it again instead of allocating a new buffer.
     */
    private byte[] buffer;
    private MapKeys.ByteToCharIterator stringKeyCharIterator;
    
    /**
     * A tree that keeps the base getModifications, which always returns 0, never changes this
     * value, so checkTick never throws for that tree.
     */
    private transient int modificationTick;

    BTreeIndexIterator(BTreeIndex btreeIndex_, BTreeIterator treeIter_, int keySize_) {
        this.btreeIndex = btreeIndex_;
        this.treeIter = treeIter_;
        this.buffer = new byte[keySize_];       
	modificationTick = btreeIndex.getModifications();
    }
    
    public boolean hasNext() {
    	checkTick();        	
        return this.treeIter.hasNext();
    }
    
    /** For enumeration */
    public boolean hasMoreElements(){
    	checkTick();       
        return this.treeIter.hasNext();
    }
    
    public Object next() {
    	checkTick();            
        return this.treeIter.next();
    }
    
    /** For enumeration */
    public Object nextElement()
    {
    	checkTick();            
        return this.treeIter.next();
    }

    public void remove()
    {
        treeIter.remove();
       	// Saving the count again here means this iterator's own removal does not make its later
       	// calls throw.
       	modificationTick = btreeIndex.getModifications();
    }
    
    public Object currentKey(){
    	checkTick();            
        byte[] key = this.treeIter.currentKey(this.buffer);
        return this.btreeIndex.byteArrayToKey(key);
    }
 
    public int compareKey(Object key){
    	checkTick();            
        // Passing false means a transient object key is not migrated. keyToByteArray then returns
        // null, and -1 is returned without comparing against the tree.
        byte[] k = this.btreeIndex.keyToByteArray(key, false);
        if (k == null) return -1;
        else return this.treeIter.compareKey(k);
    }
 
    public CharIterator currentStringKeyCharIterator()
    {
    	checkTick();            
	// The char iterator is built on the first call and reset onto the new current key on each
	// later call. The String key check (key type 7) therefore runs only on the first call.
	if (stringKeyCharIterator == null) 
        {
	    if (btreeIndex.getKeyType() != 7) // String keys
		throw new FatalInternalException("Index does not have String keys");
	    
	    stringKeyCharIterator = new MapKeys.ByteToCharIterator(treeIter.currentKeyByteIterator());
        }
        else
	    stringKeyCharIterator.reset(treeIter.currentKeyByteIterator()); 
	 
	return stringKeyCharIterator;
    }
    
    public Object currentValue(){
    	checkTick();            
        return treeIter.currentValue();
    }
    
    public void advance(){
    	checkTick();            
        this.treeIter.advance();
    }

    private void checkTick() {
        if(this.modificationTick != btreeIndex.getModifications())	
		throw new ConcurrentModificationException("BTreeIndex modified while iterating");
    }
    
    /*
     * Advance the iterator so that it is pointing to the first object that
     * contains the passed in key as a substring
     */	     
    public boolean advanceToSubstringMatch(String key, boolean caseSensitive)
    {
	// The key type is checked before the count, so a non-String index throws
	// FatalInternalException even after the index was modified.
	if (btreeIndex.getKeyType() != 7) // String keys
	    throw new FatalInternalException("cannot be called with non-string keys.");
	checkTick();            
    return treeIter.advanceToSubstringMatch(key, caseSensitive);
    }
  
}
