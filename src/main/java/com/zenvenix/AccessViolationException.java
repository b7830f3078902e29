package com.zenvenix;

/**
*	An AccessViolationException is thrown when an object
*	cannot be accessed.
*/

public final class AccessViolationException extends DatabaseException {
/**
*	Construct a new AccessViolationException object
*
*		@param	reason	Reason for failure
*/
	public AccessViolationException(String reason) {
		// The reason goes to DatabaseException unchanged.
		super(reason);
	}    

}
