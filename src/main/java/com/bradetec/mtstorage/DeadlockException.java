package com.bradetec.mtstorage;

import java.io.IOException;

/**
 * Signals that a storage lock request was cancelled because it would deadlock. The storage turns the lock
 * manager's exception of the same name into this one.
 */
public class DeadlockException extends IOException
{
	/**
	 * This extends IOException, so a plain IOException handler also catches it.
	 */
	public DeadlockException()
	{
		super();
	}

	public DeadlockException( String msg )
	{
		super(msg);
	}
}
