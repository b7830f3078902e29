package com.bradetec.mtstorage;

import com.bradetec.mtstorage.impl.BTreeIteratorState;

/**
 * Position of an iteration over a B-tree of the storage. IBTreeManager.advance moves it to the
 * next entry; after the last entry getAfterLast() is true.
 */
public abstract class AbstractBTreeIterator
{
	/**
	 * An iterator over the whole tree, forwards or backwards.
	 */
	public static AbstractBTreeIterator createIterator( long treeDbk, boolean descending )
	{
		return new BTreeIteratorState(treeDbk, descending);
	}

	/**
	 * An iterator that starts at the given key.
	 */
	public static AbstractBTreeIterator createIterator( long treeDbk, byte[] initialKey, boolean descending )
	{
		return new BTreeIteratorState(treeDbk, initialKey, descending);
	}

	/**
	 * A forward iterator that takes no entry locks.
	 */
	public static AbstractBTreeIterator createIterator( long treeDbk )
	{
		// There is no descending form of this lock-free iterator.
		return new BTreeIteratorState(treeDbk);
	}

	/**
	 * This is the dbk the iterator was created with, as returned by IBTreeManager.createBTree.
	 */
	public abstract long getTreeDbk();

	public abstract byte[] getCurrentKey();

	public abstract byte[] getCurrentValue();

	/**
	 * Check this after each advance before reading the current key or value.
	 */
	public abstract boolean getAfterLast();
}
