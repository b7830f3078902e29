package com.zenvenix;

/**
*	This exception is thrown when an attempt to open a database
*	fails because the specified database is already open.  
*/

public final class DatabaseOpenException extends DatabaseException {

/**
*	Construct a new DatabaseOpenException object
*
*		@param	database	The database that is already open
*/
	public DatabaseOpenException(Database database) {
		// database must be non-null because getPath is called on it.
		super("The database \""+database.getPath()+"\" is already open.");
	}    
	public DatabaseOpenException(String databaseFile) {
		// The string is used as the whole message, with no added wording.
		super(databaseFile);
	}    

}
