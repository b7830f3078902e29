package com.bradetec.lm;

/**
 * Signals that the current requestor's lock request caused a 
 * dead lock
 */
public class DeadlockException extends Exception
{
	/**
 	 * Constructs the DeadlockException with a specified 
 	 * detail message.
 	 * @param msg The detail message.
 	 */
	public DeadlockException( String msg )
	{
		super(msg);
	}

	/**
 	 * Constructs the DeadlockException with the specified 
 	 * default detail message.
 	 */
	public DeadlockException()
	{
		// The no-argument form supplies a fixed message so callers can raise it without composing
		// one.
		super("Lock request cancelled due to deadlock");
	}
}
