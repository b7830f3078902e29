package com.zenvenix;

/**
*	This exception is thrown when an attempt to create a database
*	fails because a database with the specified name already exists.
*/

public final class DatabaseAlreadyExistsException extends DatabaseException {

/**
*	Construct a new DatabaseAlreadyExistsException object
*
*		@param	databaseName	Name of the database that already exists
*/
	public DatabaseAlreadyExistsException(String databaseName) {
		// The name appears in double quotes exactly as given.
		super("The database named \""+databaseName+"\" already exists.");
	}    

}
