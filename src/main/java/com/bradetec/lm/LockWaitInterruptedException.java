package com.bradetec.lm;

/**
 * Signals that another thread interrupted this thread while
 * it was waiting for a lock acquisition
 * @see InterruptedException
 */
public class LockWaitInterruptedException extends InterruptedException
{
	/**
 	 * Constructs the LockWaitInterruptedException with a specified 
 	 * detail message.
 	 * @param msg the detail message.
 	 */
	public LockWaitInterruptedException( String msg )
	{
		super(msg);
	}

	/**
 	 * Constructs the LockWaitInterruptedException with the specified 
 	 * detail message.
 	 */
	public LockWaitInterruptedException()
	{
		// Delegates to the message constructor so that both forms build the exception in the same
		// way.
		this("Interrupted while waiting for a lock");
	}

}
