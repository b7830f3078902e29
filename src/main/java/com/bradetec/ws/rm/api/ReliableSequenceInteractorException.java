/*
 * Checked exception for sequence interaction failures that can carry an underlying cause, set
 * after construction through setRootCause.
 */
package com.bradetec.ws.rm.api;

public class ReliableSequenceInteractorException extends Exception
{
	private Throwable m_cause;
	
	public ReliableSequenceInteractorException (String s)
	{
		super(s);
	}

	public ReliableSequenceInteractorException ()
	{
		super();
	}
	
	public void setRootCause(Throwable t)
	{
		m_cause = t;
	}
	
	public Throwable getRootCause()
	{
		return m_cause;
	}
}
