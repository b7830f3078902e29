package com.zenvenix;

/**
*	This exception is thrown when a database needs recovery.
*/

public final class DatabaseNeedsRecoveryException extends
		FatalApplicationException {

/**
*	Construct a new DatabaseNeedsRecoveryException object
*
*		@param	databaseFile	Location of database that needs recovery
*		@param	more	Additional information
*/
	public DatabaseNeedsRecoveryException(String databaseFile, String more) {
		// more starts on a new line after the path. A null more prints as "null".
		super("Database \""+databaseFile+"\" needs recovery.\n"+more);
	}    

}
