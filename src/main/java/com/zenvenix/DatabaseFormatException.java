package com.zenvenix;

/**
*	This exception is thrown if the format of the database
*	is not valid.
*
*/

public class DatabaseFormatException extends DatabaseException {

/**
*	Construct a new DatabaseFormatException object
*
*		@param	reason	Reason for failure
*/
	public DatabaseFormatException(String reason) {
		// The reason goes to DatabaseException unchanged.
		super(reason);
	}    

}
