package com.zenvenix;

/**
*	This exception is thrown when the lock of a database
*	cannot be obtained.
*/

public final class DatabaseLockedException extends DatabaseException {

/**
*	Construct a new DatabaseLockedException object
*
*		@param	databaseFile	Name of the database
*/
	public DatabaseLockedException(String databaseFile) {
		super("The database named \""+databaseFile+"\" is locked.");
	}    

	/**
	 * The boolean only selects this overload, and the message is the same for true and false.
	 * dbName should omit the suffix: "inv" yields "inv.odb" and lock directory "inv.odx".
	 */
	public DatabaseLockedException(String dbName,boolean cantOpenODX) {
		super(
			"\n"+"Unable to obtain the lock for the database named \""+dbName+".odb\"."+
			"\n"+"The database might be in use by another process, or some other error might"+
			"\n"+"have occurred during the attempt to create the \""+dbName+".odx\" directory."+
			"\n"+"Check for other processes on any hosts that have access to the file"+
			"\n"+"system that contains this database.  If some other process is using the"+
			"\n"+"database, wait for it to complete before trying to access it again."+
			"\n"+"If no other process is accessing the database, you can clear the lock"+
			"\n"+"by removing the directory named \""+dbName+".odx\"."
		);
	}    
}
