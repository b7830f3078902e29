package com.bradetec.mtstorage;

import java.io.IOException;

/**
 * Signals that a storage lock request timed out. The storage turns the lock
 * manager's exception of the same name into this one.
 */
public class LockTimeoutException extends IOException
{
	/**
	 * Being an IOException, it passes through every storage method that declares IOException.
	 */
	public LockTimeoutException()
	{
		super();
	}

	public LockTimeoutException( String msg )
	{
		super(msg);
	}
}
