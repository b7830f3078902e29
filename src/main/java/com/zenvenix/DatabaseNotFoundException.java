package com.zenvenix;

/**
*	This exception is thrown when a database operation
*	fails because the specified database cannot be found.
*/

public final class DatabaseNotFoundException extends DatabaseException {

/**
*	Construct a new DatabaseNotFoundException object
*
*		@param	databaseFile	Location of database that could not be found
*/
	public DatabaseNotFoundException(String databaseFile) {
		// The message is just the path, with no other wording.
		super(databaseFile);
	}    

}
