package com.zenvenix;

/**
*	This exception is thrown if the connection to an ObjectStore
*	server is broken.
*
*	<p>When this exception is thrown the current
*	transaction, if any, is aborted.
*
*	@see com.zenvenix.TransactionException
*/

public final class BrokenServerConnectionException extends AbortException {

/**
*	Construct a new BrokenServerConnectionException object
*
*		@param	reason	Reason for failure
*/
	public BrokenServerConnectionException(String reason) {
		// Going through AbortException means that constructing this aborts the current
		// transaction, if any.
		super(reason);
	}    

}
