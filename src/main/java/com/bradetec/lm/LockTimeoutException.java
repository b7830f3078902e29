package com.bradetec.lm;

/**
 * Signals that a timeout occurred on a lock request
 */
public class LockTimeoutException extends Exception
{
	/**
 	 * Constructs the LockTimeoutException with a specified 
 	 * detail message.
 	 * @param msg the detail message.
 	 */
	public LockTimeoutException( String msg )
	{
		super(msg);
	}

	/**
 	 * Constructs the LockTimeoutException with the specified 
 	 * detail message.
 	 */
	public LockTimeoutException()
	{
		// Default message used when the caller gives no detail.
		super("Lock request timed out");
	}

}
