package com.bradetec.mtstorage;

import java.io.IOException;

/**
 * Thrown by a B-tree operation that could not get a lock without waiting. It carries what the
 * caller needs to wait for that lock through IStorage.acquireLock and then run the operation
 * again.
 */
public class BTreeLockNeededException extends IOException
{
	/**
	 * The fields are final, so the exception is a fixed record of the refused request. It is
	 * passed whole to IStorage.acquireLock.
	 */
	private final int m_lockType;
	private final Object m_lockID;
	private final boolean m_doNotHold;
	private final int m_lockHeld;

	/**
	 * @param lockType the lock mode that was asked for
	 * @param lockID the locked resource
	 * @param doNotHold true when the lock was only tested and must not be kept once granted
	 * @param lockHeld the mode the requestor held on the resource before, 0 for none
	 */
	public BTreeLockNeededException( int lockType, Object lockID, boolean doNotHold, int lockHeld )
	{
		// The message names only the resource; the mode, hold flag and held mode are read through
		// the getters.
		super("B-tree lock needed: " + lockID);
		m_lockType = lockType;
		m_lockID = lockID;
		m_doNotHold = doNotHold;
		m_lockHeld = lockHeld;
	}

	public int getLockType()
	{
		return m_lockType;
	}

	public Object getLockID()
	{
		return m_lockID;
	}

	public boolean doNotHold()
	{
		return m_doNotHold;
	}

	public int lockHeld()
	{
		return m_lockHeld;
	}
}
