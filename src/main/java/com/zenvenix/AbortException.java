package com.zenvenix;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

/**
*	This exception aborts the current transaction, if any, when it
*	is constructed.
*
*	@see com.zenvenix.TransactionException
*/
public class AbortException extends TransactionException{
/**
*	The original exception which caused the abort to be attempted
*/
	private Exception originalException;
/**
*	Construct a new AbortException
*	<p>Calling this method causes the current transaction, if any, to be aborted.
*
*		@param	reason	Reason for failure
*		@param	exception	The original exception which caused the abort
*/
	public AbortException(String reason, Exception exception) {
		// The one-argument constructor runs first, so the abort happens before originalException
		// is stored. If that abort fails, the FatalInternalException escapes and the original
		// exception is never recorded.
		this(reason);
		this.originalException = exception;
	}
/**
*	Construct a new AbortException
*	<p>Calling this method causes the current transaction, if any, to be aborted.
*	If that abort fails, a FatalInternalException is thrown instead.
*
*		@param	reason	Reason for failure
*/
	public AbortException(String reason) {
		super(reason);
		// Outside a transaction, constructing this exception only sets the message.
		if (Transaction.inTransaction()) {
			try {
				Transaction.current().abort();
			}catch (Exception e) {
				String errorMsg = e.getMessage();
				if (errorMsg == null){
					// Fall back to the stack trace when the exception has no message
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					PrintWriter writer = new PrintWriter(stream);
					e.printStackTrace(writer);
					writer.flush();
					errorMsg = stream.toString();
				}
				// This replaces the AbortException, so a caller's throw of it never happens.
				throw new FatalInternalException(reason+"\nGot the following exception while attempting to abort:\n"+errorMsg);
			}
		}
	}
	/**
	 * Null when the one-argument constructor was used.
	 */
	public Exception getOriginalException(){
		return this.originalException;
	}
}
