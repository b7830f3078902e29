package com.bradetec.lm;

/**
* The public interface to the lock manager
*/
public interface ILockManager
{
	/**
	 * A special value for the timeout to indicate that a lock request
	 * should wait forever
	 */
	public final static long LOCK_WAIT_FOREVER = -1L;

	/**
	 * Lock acquisition modes
	 */
	public final static int LOCK_MODE_NOLOCK	= 0;	// no lock
	/**
	 * Judging by hasLock's "at least mode", these values look like an ordered strength scale; keep
	 * their numbers increasing if new modes are added.
	 */
	public final static int LOCK_MODE_READ		= 1;	// read lock mode
	public final static int LOCK_MODE_UPDATE	= 2;	// update lock mode
	public final static int LOCK_MODE_PERMIT	= 3;	// permit lock mode

	/**
	 * A resourceType value kept for the lock manager's own b-tree entries.
	 */
	public final static int LOCKED_RESOURCE_BTREE_ENTRY	= -1;	// internal b-tree entry

	/** 
	 * Acquire a lock on the specified object
	 * For a range of objects, a parent object's child number can
	 * be passed
	 * In order for this method to be of any value, the object must
	 * implement a valid hashCode() and equals() method
	 * @param resource An object representing the resource to lock
	 * @param mode The lock acquisition mode
	 * @param timeout The acquisition timeout or LOCK_WAIT_FOREVER
	 * @param requestor Information to represent the requestor such as a transaction ID
	 * @param resourceType An ID representing the resource type (e.g. table, file, etc...)
	 * @param lockName A string description of the lock
	 * @throws IllegalArgumentException If the specified requestor is null
	 * @throws LockTimeoutException If the timeout is exceeded
	 * @throws LockWaitInterruptedException This exception is raised if another
	 *   thread interrupts this thread while it is waiting for a lock to be acquired
	 * @throws DeadlockException in the case that the current
	 *   requested lock caused a deadlock 
	 */
	public void lock( Object resource, int mode, long timeout, Object requestor, int resourceType, String lockName )
		throws IllegalArgumentException, LockTimeoutException, LockWaitInterruptedException, DeadlockException;

	/**
	 * Unlock the specified object
	 * Only the current requestor can be unlocked from a given object
	 * If the object is not locked, nothing will happen
	 * @param resource An object representing the resource to unlock
	 * @param requestor Information to represent the requestor such as a transaction ID
	 */
	public void unlock( Object resource, Object requestor );

	/**
	 * Mark the specified object for release when the transaction commits
	 * or is replaced
	 * @param resource An object representing the resource to lock
	 * @param requestor Information to represent the requestor such as a transaction ID
	 */
	public void markForRelease( Object resource, Object requestor );

	/**
	 * This method will return true and set the lock mode to the new mode if the
	 * requestor can upgrade to the specified mode w/o ever having to wait
	 * If the requestor can NOT obtain the mode w/o waiting, this will return false
	 * @param resource An object representing the resource to lock
	 * @param newLockMode The requested lock mode
	 * @param requestor Information to represent the requestor such as a transaction ID
	 */
	public boolean validateAndLock( Object resource, int newLockMode, Object requestor );


	/**
	 * Unlock all objects locked by the current requestor
	 * Only the current requestor's locks will be released
	 * If there are no locks for the current requestor, then nothing will happen
	 * @param requestor Information to represent the requestor such as a transaction ID
	 */
	public void unlockAll( Object requestor );

	/**
	 * Unlock all objects locked by the current requestor
	 * Only the current requestor's locks will be released
	 * If there are no locks for the current requestor, then nothing will happen
	 * @param requestor Information to represent the requestor such as a transaction ID
	 * @param force If true, the locks will be released regardless of the mark for release status
	 */
	public void unlockAll( Object requestor, boolean force );


	/**
	 * Return the number of locks outstanding in the system
	 */
	public int getNumLocks( );


	/**
	 * Returns the number of active requestors in the system
	 */
	public int getNumRequestors( );


	/**
	 * Find how many locks the specified requestor has
	 * @param requestor
	 */
	public int getNumLocksForRequestor( Object requestor );


	/**
	 * Returns the number of waiters on the specified resource
	 * If the resource is not locked, 0 is returned
	 * If the resource is locked and there are no waiters, 0 is returned
	 * @param resource
	 */
	public int getNumWaiters( Object resource );


	/**
	 * Returns the number of granted locks on the specified resource
	 * If the resource is not locked, 0 is returned
	 * @param resource
	 */
	public int getNumGranted( Object resource );


	/**
	 * Returns the specified requestor's lock mode on the specified resource
	 * If the requestor has no lock, then ILockManager.LOCK_MODE_NOLOCK is returned
	 * @param resource
	 * @param requestor
	 */
	public int getLockMode( Object resource, Object requestor );


	/**
	 * Returns true if the requestor has a lock at least mode on the specified resource
	 * @param resource
	 * @param requestor
	 * @param mode
	 */
	public boolean hasLock( Object resource, Object requestor, int mode );


	/**
	 * Dumps out the current set of locks outstanding
	 */
	public void printLocks( );


	/**
	 * Prints debugging information for requestors
	 */
	public void printRequestors( );
}
