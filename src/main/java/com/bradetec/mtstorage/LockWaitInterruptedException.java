package com.bradetec.mtstorage;

import java.io.IOException;

/**
 * Signals that the wait for a storage lock was interrupted. The storage turns the lock
 * manager's exception of the same name into this one.
 */
public class LockWaitInterruptedException extends IOException
{
	/**
	 * An IOException, so callers that catch IOException also catch an interrupted lock wait.
	 */
	public LockWaitInterruptedException()
	{
		super();
	}

	public LockWaitInterruptedException( String msg )
	{
		super(msg);
	}
}
