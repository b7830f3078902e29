package com.zenvenix;

/**
*	This exception is the superclass of all DatabaseExceptions
*/

public class DatabaseException extends ObjectStoreException {

/**
*	Construct a new DatabaseException object
*
*		@param	reason	Reason for failure
*/
	public DatabaseException(String reason) {
		// The reason goes to ObjectStoreException unchanged.
		super(reason);
	}    

}
