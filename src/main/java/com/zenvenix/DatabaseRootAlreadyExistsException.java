package com.zenvenix;

/**
*	A DatabaseRootAlreadyExistsException is thrown when an 
*	attempt is made to create a database root in a database
*	and a database root with the given name already exists.
*/

public final class DatabaseRootAlreadyExistsException extends DatabaseException {

/**
*	Construct a new DatabaseRootAlreadyExistsException object
*
*		@param	reason	Reason for failure
*/
	public DatabaseRootAlreadyExistsException(String reason) {
		// The reason is used as the message; the root name is not added automatically.
		super(reason);
	}    

}
