package com.zenvenix;

/**
*	This exception is thrown when a database is not affiliated.
*/

public final class DatabaseNotAffiliatedException extends DatabaseException {

/**
*	Construct a new DatabaseNotAffiliatedException object
*
*		@param	message	Reason for failure
*/
	public DatabaseNotAffiliatedException(String message) {
		// The message is used as given.
		super(message);
	}    

}
