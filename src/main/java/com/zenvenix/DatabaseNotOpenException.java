package com.zenvenix;

/**
*	This exception is thrown when a database is not open.
*/

public final class DatabaseNotOpenException extends DatabaseException {

/**
*	Construct a new DatabaseNotOpenException object
*
*		@param	database	The database that is not open
*/
	public DatabaseNotOpenException(Database database) {
		// database must be non-null because getPath is called on it.
		super("The database \""+database.getPath()+"\" was not open.");
	}    
	public DatabaseNotOpenException(String databaseFile) {
		// The string is used as the whole message.
		super(databaseFile);
	}    

}
