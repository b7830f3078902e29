package com.bradetec.mtstorage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

/**
 * A paged object storage with a write-ahead log. Objects are named by the dbkey allocate returns
 * and are read and written inside transactions (begin, commit, rollback); a snapshot is a
 * read-only transaction that keeps seeing the state of its creation. The storage also holds the
 * B-trees of getBTreeManager() and the object locks of acquireLock.
 */
public interface IStorage
{
	/**
	 * Opens a storage directory; with create set it must not exist yet, without it must.
	 */
	void open( String name, boolean create, HashMap parameters ) throws IOException;

	/**
	 * Opens a storage that takes part in replication, as standby or active copy.
	 */
	void open( String name, HashMap parameters, boolean standby, boolean deepSync, long dbTs ) throws IOException;

	boolean isOpen();

	void close() throws IOException;

	/**
	 * Closes the storage and deletes its files.
	 */
	void destroy() throws IOException;

	/**
	 * The returned id is passed to every later call of the transaction, down to commit or
	 * rollback.
	 */
	Long begin() throws IOException;

	Long beginReadonly() throws IOException;

	void commit( Long transactionID ) throws IOException;

	void rollback( Long transactionId ) throws IOException;

	/**
	 * A snapshot also gets a Long id, but it ends through deleteSnapshot.
	 */
	Long createSnapshot() throws IOException;

	void deleteSnapshot( Long snapshotID ) throws IOException;

	/**
	 * @param pageType one of the object page types (100 index, 101 and 102 headers)
	 * @return the dbkey of the new, not yet written object
	 */
	long allocate( Long transactionId, int classType, byte pageType, int length ) throws IOException;

	/**
	 * @return the size of the deleted object
	 */
	long delete( Long transactionId, long dbkey ) throws IOException;

	void update( Long transactionId, long dbkey, byte[] update, int bufPos, int length ) throws IOException;

	/**
	 * Reads the object into destBuff at pos.
	 * @return the object's information, or null when there is no object at dbKey
	 */
	IObjectInfo get( Long transactionID, long dbKey, byte[] destBuff, int pos ) throws IOException;

	/**
	 * Without a destination buffer, only the object's information comes back.
	 */
	IObjectInfo get( Long transactionID, long dbKey ) throws IOException;

	/**
	 * @return the dbkeys of all objects on pages of the given type
	 */
	long[] getList( byte pageType ) throws IOException;

	long[] getList() throws IOException;

	long getStorageSize() throws IOException;

	void getMetrics( Properties props, String prefix );

	/**
	 * Copies the storage into destFile while it stays in use.
	 */
	void backup( String destFile ) throws IOException;

	IBTreeManager getBTreeManager() throws IOException;

	/**
	 * Waits for the lock a B-tree operation reported as needed.
	 */
	void acquireLock( Object tid, BTreeLockNeededException le, long timeout, String lockReason )
		throws LockTimeoutException, LockWaitInterruptedException, DeadlockException;

	/**
	 * In this lower-level form the caller gives the lock id, mode and isolation level itself,
	 * instead of taking them from a BTreeLockNeededException.
	 */
	void acquireLock( Object tid, long lockID, int mode, long timeout, int isolationLevel, String lockReason )
		throws LockTimeoutException, LockWaitInterruptedException, DeadlockException;

	/**
	 * This releases one lock by its id; releaseAllLocks drops them per transaction.
	 */
	void releaseLock( Object txID, long lockID );

	void releaseAllLocks( Object tx, boolean all );
}
