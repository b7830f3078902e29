package com.zenvenix;

import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.query.Query;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
*	Database is the ObjectStore object used to represent an ObjectStore
*	database.
*
*	@see		com.zenvenix.Segment
*/
public abstract class Database extends Placement implements ObjectStoreConstants{
		//NOTE: The protections are in unix 'style'
		/** User can read the database */
	public static final int ownerRead		= 0400;
		/** User can write the database */
	public static final int ownerWrite		= 0200;
		/** User can execute the database */
	public static final int ownerExecute	= 0100;
		/** Group can read the database */
	public static final int groupRead		= 040;
		/** Group can write the database */
	public static final int groupWrite		= 020;
		/** Group can execute the database */
	public static final int groupExecute	= 010;
		/** Others not in the group can read the database */
	public static final int otherRead		= 04;
		/** Others not in the group can write the database */
	public static final int otherWrite		= 02;
		/** Others not in the group can execute the database */
	public static final int otherExecute	= 01;

		/* Convenience Protections */
		/**	All can read the database */
	public static final int allRead 		= ownerRead | groupRead | otherRead;
		/**	All can write the database */
	public static final int allWrite 		= ownerWrite | groupWrite | otherWrite;
		/**	All can execute the database */
	public static final int allExecute 		= ownerExecute | groupExecute | otherExecute;

		/* The "not open" mode */ 
	protected static final int notOpen			= 0x00;	

		/**
		* Open the database for update.
		**/
	public static final int openUpdate			= 0x07;
		
		/**
		* Open the database read-only.
		**/
	public static final int	openReadOnly		= 0x06;

		/** Open the database in MVCC mode */
	public static final int openMVCC			= 0x03;

/**
*	Creates an empty ObjectStore database with the specified path and the
* 	specified protections.
*
*	<p>The protections on the database are specified using the protection
*	flags of this class.  These flags may be logically ORed together.
*
*		@param		pathname		Path of the database
*		@param		protections		The sum of protections
*/
	public static Database create(java.lang.String pathname,
								  int protections) {
		// Creates with no options.
		return com.zenvenix.imp.Database.create(pathname, protections, null);
	}

/**
	* Creates an empty ObjectStore database with the specified path and the
	* specified protections.
	*
	*		@param		pathname			Path of the database
	*		@param		protections			The sum of protections		
	*	@param	odbcPortNumber				The port number
	*/
	public static Database create(java.lang.String pathname,
								  int protections,
								  int odbcPortNumber) {
		// Same as the two-argument create, plus a port number that is passed through.
		return com.zenvenix.imp.Database.create(pathname, protections,
											odbcPortNumber);
	}

/**
*	Creates an empty ObjectStore database with the specified path and the
* 	specified protections.
*
*		@param		pathname		Path of the database
*		@param		protections		The sum of protections
*		@param		options		The hashmap option
*/
	public static Database create(java.lang.String pathname,
								  int protections,
								  HashMap options) {
		return com.zenvenix.imp.Database.create(pathname, protections, options);
	}



/**
*	Opens the database for use by the application.
*
*	<p>The database open mode can be:
*		<ul>
*		<li>openUpdate
*		<li>openReadOnly
*		<li>openMVCC
*		</ul>
*
*	@return		The opened Database object
*
*	@see		com.zenvenix.ObjectStore
*/
	public static Database open(java.lang.String pathname, int openMode) {
		// Opens with no options.
		return com.zenvenix.imp.Database.open(pathname, openMode, null);
	}

/**
*	Opens the database for use by the application, using the given options.
*
*	<p>The database open mode can be:
*		<ul>
*		<li>openUpdate
*		<li>openReadOnly
*		<li>openMVCC
*		</ul>
*
*	@return		The opened Database object
*
*	@see		com.zenvenix.ObjectStore
*/
	public static Database open(java.lang.String pathname, int openMode, HashMap options) {
		// Options are passed through unchanged. The open modes are the listed constants, not
		// protection flags.
		return com.zenvenix.imp.Database.open(pathname, openMode, options);
	}

/**
*	Opens this database in the specified mode.
*
*	@return		The opened Database object
*
*	@see		com.zenvenix.ObjectStore
*/
	abstract public Database open(int openMode);

/**
*	Reports whether the database is open for access
*
*	@return 	true if the database is open
*/

	abstract public boolean isOpen();

/**
*	Closes the database.
*
*	@see		com.zenvenix.ObjectStore
*/
	abstract public void close();

/**
*	Backs up the database into the file at the given pathname.
*
* 	@param		backupFileName	pathname of backup file
*/
	abstract public void backup(String backupFileName);

/**
*	Closes the database.
*
*		@param		update		whether changes are to be kept
*/
	abstract public void close(boolean update);


/**
*	Deletes the database.
*/
	abstract public void destroy();

/**
*	Gets the path name of this Database.
*	@return 	The database path name
*
*/
	abstract public String getPath();

/**
*	Gets the size of this database in bytes.
* 	@return 	size of the database
*/
	abstract public long getSizeInBytes();

/**
*	Returns the open mode of this database
*
*	@return		The open mode
*/
	abstract public int getOpenMode();


/**
*	Returns the database root stored under the root name.
* 	@param		name		The name of the root
*/
	abstract public Object getRoot(String name);


/**
*	Sets the value of the database root with the given name.
*/

	abstract public void setRoot(String name, Object root);


/**
* 	Creates a database root with the given name and value.
*
*	@param		name		The name of the root
*/
	abstract public void createRoot(String name, Object root);

/**
* 	Destroys the named database root.
*		@see		com.zenvenix.ObjectStore
*/

	abstract public void destroyRoot(String name);


/**
*	Returns an enumeration of all roots associated with this database	
*		@return		A DatabaseRootEnumeration representing the roots
*/
	abstract public DatabaseRootEnumeration getRoots();


/**
*	Returns a newly allocated segment in this database.
*
* 	@see		com.zenvenix.Segment
*/
	abstract public Segment createSegment();


/**
*	Returns the segment with the given number in this database.
*
*		@param	segmentNumber		The segment number to be used
*		@return		A segment corresponding to segmentNumber
*/
	abstract public Segment getSegment(int segmentNumber);


/**
*	Returns the default segment in this database.
*
*		@return		The default segment
*/
	abstract public Segment getDefaultSegment();


/**
*	Sets the default segment for this database.
*/
	abstract public void setDefaultSegment(Segment segment);


/**
*	Returns an enumeration of all segments for this database.
*
* 	@see		com.zenvenix.DatabaseSegmentEnumeration
*/
	abstract public DatabaseSegmentEnumeration getSegments();


/**
* 	Returns the database associated with an object.
*	A null object results in a NullArgumentException.
 */
	public static Database of(Object object) {
		// Null is rejected here instead of reaching ObjectManager.
		if (object == null)
			Utilities.throwNullArgumentException("Database","of","object");
		// Which database holds the object is decided by ObjectManager.
		return ObjectManager.databaseOf(object);
	}

/**
*	Lock the entire database in the given mode
*/
	public abstract void acquireLock(int lockMode, int timeoutInSecs);

/**
*	Affiliates the given database with this database.
*/
	public abstract void affiliate(Database auxiliaryDatabase,boolean trueIfLinked);

/**
*	Returns an iterator over the affiliated databases.
*/
	public abstract Iterator getAffiliatedDatabases();

	/**
	*	Run the checker against the current database.
	*/
	public abstract	boolean check(PrintStream stream);

	/**
	*	Run the internal show calls against the database.
	*/
  	public void showDB(String indent,PrintStream stream,boolean showClusters,boolean showIndexes) {
	  	// Delegates to show with the same cluster and index flags.
	  	show(stream,showClusters,showIndexes);
	}
	/**
	*	Run the internal show calls against the database.
	*/
  	public void show(PrintStream stream,boolean showClusters,boolean showIndexes) {
	  	// Passes a null query, so no filter object is given.
	  	show(stream,showClusters,showIndexes,null);
	}
	/**
	*	Run the internal show calls against the database.
	* @param query a {@link com.zenvenix.util.query.Query} filter which is used to
	* filter the objects to be shown.
	*/
  	public abstract void show(PrintStream stream,boolean showClusters,boolean
     	                      showIndexes, Query query);

	/**
	*	Run the garbage collector against the database.
	*/
  	public abstract Properties GC();
	/**
	*	Run the garbage collector against the database with the given options.
	*/
	public abstract Properties GC(Properties options);

	/**
	* Installs the given types in the database.
	**/
	public abstract void installTypes(PersistentTypeSummary summary);


	/**
	 *	Evolves the schema of the named database.
	*/
	public static void evolveSchema(
			java.lang.String name, 
			java.lang.String installClassetc, 
			PersistentTypeSummary definition) {

		// The whole evolution is delegated to the implementation class.
		com.zenvenix.imp.Database.evolveSchema(name, installClassetc, definition);
	
	}

	/**
	 * Answer the host name of the database.
	 */
	public abstract java.lang.String getHostName();
	public abstract void resync();

  /**
   * Only subclasses can construct a Database. Callers use create, open or of.
   */
  protected Database() {}
}
