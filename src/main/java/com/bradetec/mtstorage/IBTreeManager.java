package com.bradetec.mtstorage;

import java.io.IOException;

/**
 * The B-trees of a storage. Trees are named by the dbk createBTree returns. Any call may throw
 * BTreeLockNeededException; the caller then waits for the lock with IStorage.acquireLock and
 * calls again.
 */
public interface IBTreeManager
{
	/**
	 * The returned dbk names the tree in every other call of this interface.
	 */
	long createBTree( Long transactionID, boolean isUnique, String lockDescription ) throws IOException;

	long countTree( Long transactionID, long dbk ) throws IOException;

	boolean containsKey( Long transactionID, long dbk, byte[] btreeKey, String lockDescription ) throws IOException;

	boolean contains( Long transactionID, long dbk, byte[] btreeKey, byte[] btreeValue, String lockDescription ) throws IOException;

	/**
	 * If a BTreeLockNeededException interrupts the move, wait for the lock and call again with the
	 * same iterator.
	 */
	void advance( Long transactionID, AbstractBTreeIterator iter, String lockDescription ) throws IOException;

	byte[] getFirstKey( Long transactionID, long dbk, String lockDescription ) throws IOException;

	byte[] getLastKey( Long transactionID, long dbk, String lockDescription ) throws IOException;

	byte[] get( Long transactionID, long dbk, byte[] btreeKey, byte[] btreeValue, String lockDescription ) throws IOException;

	/**
	 * This remove takes only the key and no lockAcquired flag, unlike the remove below and put,
	 * clear and delete.
	 */
	byte[] remove( Long transactionID, long dbk, byte[] btreeKey, String lockDescription ) throws IOException;

	/**
	 * This overload also takes the value and the lockAcquired flag, and returns nothing.
	 */
	void remove( Long transactionID, long dbk, byte[] btreeKey, byte[] value, String lockDescription, boolean lockAcquired ) throws IOException;

	void delete( Long transactionID, long dbk, String lockDescription, boolean lockAcquired ) throws IOException;

	void clear( Long transactionID, long dbk, String lockDescription, boolean lockAcquired ) throws IOException;

	/**
	 * put, remove, delete and clear throw BTreeLockNeededException like any other call here.
	 */
	byte[] put( Long transactionID, long dbk, byte[] btreeKey, byte[] btreeValue, String lockDescription, boolean lockAcquired ) throws IOException;
}
