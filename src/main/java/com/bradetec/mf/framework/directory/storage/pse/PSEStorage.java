package com.bradetec.mf.framework.directory.storage.pse;

import com.zenvenix.Database;
import com.zenvenix.DatabaseNotFoundException;
import com.zenvenix.DatabaseRootNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.Session;
import com.zenvenix.Transaction;
import com.zenvenix.util.OSTreeSet;
import com.zenvenix.util.query.FreeVariableBindings;
import com.zenvenix.util.query.FreeVariables;
import com.zenvenix.util.query.Query;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.impl.Blob;
import com.bradetec.mf.common.config.impl.DirIdentity;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.mf.framework.directory.storage.IStorage;
import com.bradetec.mf.framework.directory.storage.ParentDirDoesNotExistException;
import com.bradetec.mf.framework.directory.storage.StorageException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * IStorage implementation backed by a PSE object database.
 */
public class PSEStorage implements IStorage {
		
	// Instance variables
	Database m_store;    	//PSE object for my database
    Session m_session;
	String           m_domain; //the domain name
	OSTreeSet        m_data;   	//Root object for all element objects
	OSTreeSet m_directories;	//Root object for all directories
	String m_domainDir; 	//the directory in which the domain is, including the domain directory, using canonical file name
	String m_tempDir; 		//the temp directory in which the temporary files are deposited, again cannonical file name 
	String m_password = null;
	String m_dbPath = null;
	ILogger m_logger;
	HashMap m_collections;
	
	Transaction m_transaction = null;
	boolean m_sharedDB = false; //is this a store for an existing database or am I initializing a new store
	boolean m_startsUpdateTransactions = false; //should I start my own update transactions if you don't have 1 already in session
	
	public static String DB_EXTENSION = ".odb";
	String DB_DATA_ROOT_NAME = "data";
	String DB_DIRECTORIES_ROOT_NAME = "directories";
	
	//Field names in the database
    String DB_ELEMENT_NAME_ATTRIBUTE = "getElementName()";
    String DB_PARENT_DIRECTORY_ATTRIBUTE = "getParentDirectory()";
    String DB_DIRECTORY_NAME_ATTRIBUTE = "getDirectoryName()";
    String DB_GET_PARENT_DIR_NAME_ATTRIBUTE = "getParentDirectoryName()";
	String DB_GROUP_ELEMENT_NAME = "getGroupName()";
    Class	 DB_ELEMENT_CLASS = DSElement.class;
    Class	 DB_DIRECTORY_CLASS = DSDirectory.class;
    String DB_COLLECTION_NAME_ATTRIBUTE = "getName()";
    Class	 DB_COLLECTION_CLASS = CollectionElement.class;
    
    /**
     * Chunk size used for stored blobs and for chunk-indexed reads in getBlob.
     */
    private static int COPY_CHUNK_SIZE = 1000000; //size of each stored blob chunk; blob reads index chunks by this size
    private static String TEMPFILES_DIR_NAME = "tempFiles";
    //Turn on debugging using the system property "PSE_DEBUG"
    private static boolean DEBUG = false;
    private static boolean DEBUG_TRANSACTION = false; //boolean for debugging just transactions
    private static final String[] EMPTY_STRING_ARRAY = new String[0]; //empty string array for collections

    static {
    	String debug = System.getProperty("PSE_DEBUG", "false");
		DEBUG = new Boolean(debug).booleanValue();
		debug = System.getProperty("PSE_DEBUG_TRANSACTION","false");
		// Turning on PSE_DEBUG also turns on transaction debugging.
		DEBUG_TRANSACTION = DEBUG || new Boolean(debug).booleanValue();
    }
    
    
    //Test code
	
	private static void testDBCleanupDirs(PSEStorage store) throws Exception {
		
		store.showDB("EmptyDB.txt");
		
		store.startTransaction();
		
		store.createDirectory(new EntityName("/firstLevel"));
		store.createDirectory(new EntityName("/firstLevel/secondLevel"));
		
		store.commitTransaction();
		
		store.showDB("DBWithDirs.txt");
		
		//Now delete functions
		
		store.startTransaction();
		
		store.deleteDirectory(new EntityName("/firstLevel/secondLevel"));
		store.deleteDirectory(new EntityName("/firstLevel"));
		
		store.commitTransaction();
		
		store.showDB("DBAfterDeleteDirectories.txt");
	}	
	
	private static void testDBCleanupElements(PSEStorage store) throws Exception {
		store.showDB("EmptyDB.txt");
		
		store.startTransaction();
		
		IDirElement el = ElementFactory.createElement("/Element1", "TYPE", "1");
		IAttributeSet topSet = el.getAttributes();
		topSet.setStringAttribute("StringAttribute", "StringValue");
		
		store.setElement(new EntityName("/Element1"), el);
		
		store.commitTransaction();
		
		store.showDB("DBWithElement.txt");
		
		store.startTransaction();
		
		byte[] blobPiece = new byte[COPY_CHUNK_SIZE];
		
		for (int i = 0; i < COPY_CHUNK_SIZE; i++)
			blobPiece[i] = 'A';
		
		//Now add 10 pieces to the element
		for (int i = 0; i < 10; i++)
			store.appendBlob(new EntityName("/Element1"), blobPiece.clone(), i * COPY_CHUNK_SIZE);
			
		store.commitTransaction();
		
		
		store.showDB("DBWithElementAndBlob.txt");
		
		
		
		store.startTransaction();
		
		System.out.println("Blob size == " + store.getBlobSize(new EntityName("/Element1")));
		
		store.deleteBlob(new EntityName("/Element1"));
		store.commitTransaction();
		
		store.showDB("DBAfterDeleteBlob.txt");
		
		store.startTransaction();
		
		store.deleteElement(new EntityName("/Element1"));
		store.commitTransaction();
		
		store.showDB("DBAfterDeletedElements.txt");
		
		
		
	}
	
	private void showDB(String fileName) throws IOException {
		beginOSTransaction("showDB", 6);
		PrintStream dbPrintStream = new PrintStream(new FileOutputStream(m_dbPath + "\\" + fileName));
		m_store.show(dbPrintStream, true, true);
		dbPrintStream.close();
	}

	private static void basicElementTest(PSEStorage store) throws Exception {
		
		store.startTransaction();
		
		store.createDirectory(new EntityName("/a"));
		store.createDirectory(new EntityName("/a/b"));
		
		store.commitTransaction();
		
		EntityName el1Name = new EntityName("/a/b/c");
		IDirElement fromStore = store.getElement(el1Name);
		if (fromStore == null)
			System.out.println("Negative getElement test worked");
		else
			System.out.println("*****Negative getElement test did not work");
			
		//Make a new element
		
		IDirElement el1 = ElementFactory.createElement("/a/b/c", "MF_CONTAINER", "3.0");
		store.startTransaction();
		store.setElement(el1Name, el1, true);
		store.commitTransaction();
		
		
		el1 = store.getElement(el1Name);
		if (el1 != null)
			System.out.println("Element came back from PSEStorage correctly, element name == " + el1.getIdentity().getName());
		else
			System.out.println("******New element could not be retrieved from store!!!");

		if (store.directoryExists(new EntityName("/a")))
			System.out.println("Directory /a exists");
		else
			System.out.println("***** Directory /a not found!!!");
			
		IDirElement[] grouped = store.getElements(el1Name);
		if (grouped.length == 1)
			System.out.println("getElements returned 1 element");
		else
			System.out.println("*****getElements did not return the right number of elements!!");
		
		
		//Now put two more elements in the same directory
		store.startTransaction();
		store.createDirectory(new EntityName("/a/b/_MFUsers"));
		IDirElement el2 = ElementFactory.createElement("/a/b/_MFUsers/user1", "MF_CONTAINER", "3.0");
		IDirElement el3 = ElementFactory.createElement("/a/b/_MFUsers/user2", "MF_CONTAINER", "3.0");
		store.setElements((new IDirElement[] {el2, el3}), false);
		store.commitTransaction();
		
		grouped = store.getElements(new EntityName(el2.getIdentity().getName()));
		grouped = store.getElements(new EntityName(el3.getIdentity().getName()));
		
		IIdentity[] allIds = store.listAll(new EntityName("/a/b"));
		System.out.println("Printing listAll(\"/a/b\")");
		for (int i = 0; i < allIds.length; i++)
			System.out.print(allIds[i].getName() + " ");
		System.out.println();
		
		store.startTransaction();
		store.deleteElement(el1Name);
		store.commitTransaction();
		if (store.getElement(el1Name) == null)
			System.out.println("Element was deleted correctly");
		else
			System.out.println("******Element was not deleted correctly!!!");
		
		
	}
	
		
	private static void blobTest(PSEStorage store) throws Exception{

		store.startTransaction();
		store.createDirectory(new EntityName("/a/blobs"));

		//Get blobs from a small file
		byte[] smallBlob = (new String("A small blob")).getBytes();
		for (int i = 0; i < smallBlob.length; i++)
			System.out.print(smallBlob[i] + " ");
		System.out.println();
		EntityName blobName = new EntityName("/a/blobs/blob1");
		store.appendBlob(blobName, smallBlob, 0);
		store.commitTransaction();

		byte[] smallBlobAgain = store.getBlob(blobName);
		for (int i = 0; i < smallBlobAgain.length; i++)
			System.out.print(smallBlobAgain[i] + " ");
		System.out.println();
			
		
		if ((new String(smallBlobAgain)).equals("A small blob"))
			System.out.println("Small blob worked correctly");
		else
			System.out.println("********* Small blob failed: " + new String(smallBlob));
		

		
				
				
				
		//Now try to send a huge blob
		FileInputStream fileStream = new FileInputStream("C:\\mgmttest_sandbox\\sonic\\Archives\\MF\\3.0\\MFcontainer.car");
		int fileSize = fileStream.available();
		boolean done = false;
		blobName = new EntityName("/a/blobs/MFcontainer.car");
		int blobIndex = 0;
		while (!done) {
			byte[] blobChunk;
			if (fileStream.available() >= COPY_CHUNK_SIZE) {
				blobChunk = new byte[COPY_CHUNK_SIZE];
			}
			else {
				blobChunk = new byte[fileStream.available()];
				done = true;
			}	
			fileStream.read(blobChunk);
	
			store.startTransaction();
			store.appendBlob(blobName, blobChunk, blobIndex * COPY_CHUNK_SIZE);
			store.commitTransaction();

			blobIndex++;
		}
		
		byte[] blobChunk = store.getBlob(blobName, COPY_CHUNK_SIZE, COPY_CHUNK_SIZE);
		if (blobChunk.length != COPY_CHUNK_SIZE)
			System.out.println("********* Chunk size of large blob is not correct " + blobChunk.length);	
		else {
			System.out.println("Was able to get chunk of large blob");
		}


		//Now get as a file
		File turnToFile = store.blobToFile(blobName);
		
		if (turnToFile.length() != fileSize)
			System.out.println("******** blobToFile did not return the same size " + turnToFile.length() + " vs " + fileSize);
		else
			System.out.println("blobToFile returned a good file");
			
		//Now copy the blob
		
		EntityName newBlobName = new EntityName("/a/blobs/copiedBlob");
		store.startTransaction();
		store.copyBlob(blobName, newBlobName);
		store.commitTransaction();
		
		if (store.getBlobSize(blobName) == store.getBlobSize(newBlobName))
			System.out.println("Copying blob worked");
		else
			System.out.println("****** copied blob is not the same size: copied == " + store.getBlobSize(newBlobName) + " original == " + store.getBlobSize(blobName));

		//Now let's make sure copying blobs is OK the second time
		store.startTransaction();
		store.copyBlob(blobName, newBlobName);
		store.commitTransaction();
		
		if (store.getBlobSize(blobName) == store.getBlobSize(newBlobName))
			System.out.println("Copying blob the second time worked");
		else
			System.out.println("****** copied blob the second time is not the same size: copied == " + store.getBlobSize(newBlobName) + " original == " + store.getBlobSize(blobName));

			
		//Now delete the new blob
		store.startTransaction();
		store.deleteBlob(newBlobName);
		store.commitTransaction();
		

		if (store.getBlob(newBlobName) != null)
			System.out.println("****** Was able to get a blob that I just deleted!");
		else
			System.out.println("Blob was deleted correctly");	
	}		
	
	//Make sure that everybody can live in the same database at once
	
	static void twoStoresOneDBTest(PSEStorage store1, PSEStorage store2) throws Exception {

		store1.startTransaction();
		
		store2.createDirectory(new EntityName("/_MFSystem"));
		store2.createDirectory(new EntityName("/_MFSystem/stuff"));
		
		store2.setElement(new EntityName("/_MFSystem/system_element"), ElementFactory.createElement("/_MFSystem/system_element", "MF_CONTAINER", "3.0"));
			
		
	
		store1.commitTransaction();
		
		System.out.println("Done with twoStoresOneDBTest");
	}

	
	
	/**
	 * This is a wierd way to create a new PSEStorage that really works on the same database
	 * as another existing PSEStorage object.  This creates a new session on that database so
	 * that it can be used by a separate thread
	 */
	public PSEStorage(PSEStorage existingStorage) throws StorageException {
		
		m_password = existingStorage.m_password;
		m_domainDir = existingStorage.m_domainDir;
		m_tempDir = existingStorage.m_tempDir;
		m_domain = existingStorage.m_domain;
		m_dbPath = existingStorage.m_dbPath;
	
		HashMap params = new HashMap();
		// NO_READ_LOCK is set the same way as in the main constructor.
		params.put("NO_READ_LOCK", Boolean.TRUE);
	
		try {
			setSession();
			joinSession();
	
			try {

				// Only opens the database and never creates it. A missing database raises
				// StorageException.
				m_store = Database.open(m_dbPath, 7, params);
			
				if (DEBUG)
					System.out.println("PSEStorage opened database with path " + m_dbPath + " in session " + m_session);
				beginOSTransaction("PSEStorage", 7);
				m_data = (OSTreeSet) m_store.getRoot(DB_DATA_ROOT_NAME);
				m_directories = (OSTreeSet) m_store.getRoot(DB_DIRECTORIES_ROOT_NAME);
				// Instances built this way share the database and begin and commit their own
				// update transactions per call.
				m_sharedDB = true;
				m_startsUpdateTransactions = true;
			} catch (DatabaseNotFoundException ex) {
			
				throw new StorageException("PSEStorage unable to open database in separate session " + ex.toString());
			
			}
			// The open transaction is committed so the new session does not start with one held.
			commitOSTransaction("PSEStorage", 7, 2);
		}
		catch (Throwable e) {
			throw e;	
		}
	}
	
	
	/**
	 * Create a new PSE storage object.
	 * @param hostDirName the name of the directory that contains all hosted domains
	 * @param domainName the name of the domain, which is also the name of a subdirectory in the host directory
	 * @param dataDirName the name of this storage object within this domain.
	 */
	public PSEStorage(String hostDirName, String domainName, String dataDirName, String password, HashMap properties) throws StorageException {
		
		m_password = password;
		
		File dbDir = new File(hostDirName, domainName);
		File dbPath = new File(dbDir, dataDirName + DB_EXTENSION); 
		
		try {
			m_domainDir = dbDir.getCanonicalPath();
			m_dbPath = dbPath.getCanonicalPath();
			// The temp directory sits inside the domain directory and is emptied at startup by
			// cleanTempDir.
			File tempDir = new File(m_domainDir, TEMPFILES_DIR_NAME);
			if (!tempDir.exists()) {
				boolean madeTempDir = tempDir.mkdir();
				
				if (!madeTempDir)
					throw new StorageException("PSEStorage is unable to create the temporary file directory");
			}
			m_tempDir = tempDir.getCanonicalPath();
			
			setSession();
			joinSession();
		
			HashMap params;
			if (properties != null) {
				params = new HashMap(properties);
			}
			else {
				params = new HashMap();
			}
			params.put("NO_READ_LOCK", Boolean.TRUE);
		
			try {
				m_domain = domainName;
				if (DEBUG)
					System.out.println("PSEStorage trying to open database with path " + m_dbPath + " in session " + m_session);
				// Opens an existing database. If it is not found, the catch below creates it with
				// its roots and indexes.
				m_store = Database.open(m_dbPath, 7, params);
				if (DEBUG)
					System.out.println("PSEStorage opened database with path " + dbPath.getCanonicalPath() + " in session " + m_session);
				
			
				
				beginOSTransaction("PSEStorage", 7);
				
				m_data = (OSTreeSet) m_store.getRoot(DB_DATA_ROOT_NAME);
				m_directories = (OSTreeSet) m_store.getRoot(DB_DIRECTORIES_ROOT_NAME);
				
				
			} catch (DatabaseNotFoundException ex) {
				
				// A new database gets the element and directory roots, the "/" directory, and
				// secondary indexes on parent directory, group name and parent directory name. The
				// queries in this class use these names.
				m_store = Database.create(m_dbPath, 128, params);
	
				if (DEBUG)
					System.out.println("PSEStorage created DB with path " + dbPath.getCanonicalPath() + " in session " + m_session);
				
				
				beginOSTransaction("PSEStorage", 7);
				m_store.createRoot(DB_DATA_ROOT_NAME, m_data = new OSTreeSet(m_store, DB_ELEMENT_CLASS, DB_ELEMENT_NAME_ATTRIBUTE));
				m_store.createRoot(DB_DIRECTORIES_ROOT_NAME, m_directories = new OSTreeSet(m_store, DB_DIRECTORY_CLASS, DB_DIRECTORY_NAME_ATTRIBUTE));
								
				//internally for now, create the "/" root directory
				m_directories.add(new DSDirectory("/"));
				
				
				m_data.addIndex(DSElement.class, DB_PARENT_DIRECTORY_ATTRIBUTE);
				m_data.addIndex(DSElement.class, DB_GROUP_ELEMENT_NAME);
				
				m_directories.addIndex(DSDirectory.class, DB_GET_PARENT_DIR_NAME_ATTRIBUTE);	
				
			}
			// Temp files are cleared on every start, because they are only copies of blob data.
			cleanTempDir();
			commitOSTransaction("PSEStorage", 7, 2);
			
		}catch (IOException ioEx) {
			throw new StorageException("Unable to open database " + dbPath);
		}
	}

	private void cleanTempDir() {
		File tempDir = new File(m_tempDir);
		if (tempDir.exists()) { //delete any temporary files when we start
			File[] tempFiles = tempDir.listFiles();
			// listFiles may return null if the directory cannot be read.
			for (int i = 0; i < tempFiles.length; i++) {
				boolean deleted = deleteTempFile(tempFiles[i]);
				if (!deleted && m_logger != null)
					m_logger.logInformativeMessage("PSEStorage unable to remove temporary file " + tempFiles[i].getName());
			}
						
		}
	}
	
	private boolean deleteTempFile(File tempFile) {
		File[] children = tempFile.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++)
				deleteTempFile(children[i]);
		}
		return tempFile.delete();
	}

	private File getTempFile(EntityName entityName) {
		File tempFile = new File(m_tempDir, entityName.getName());
		tempFile.getParentFile().mkdirs();
		return tempFile;
	}
	
	/**
	 * Workaround for a schema string problem: writes a placeholder directory and element
	 * in one update transaction and removes them again in a second one.
	 * @throws StorageException
	 */
	private void writeSchemas() throws StorageException {

		DSElement el;
		DSBlob header;
		DSBlobChunk chunk;
		
		try {
			beginOSTransaction("writeSchemas", 7);
			
			// Both objects are written and committed, then removed in a second update transaction.
			// The blob header and chunk are never attached to the element.
			m_directories.add(new DSDirectory("/workaround"));
			el = new DSElement("/workaround/writeSchemas", null, null);
			header = new DSBlob();
			chunk = new DSBlobChunk((new String("bytes for the blob")).getBytes());
			header.addChunk(chunk);
			m_data.add(el);
			commitOSTransaction("writeSchemas", 7, 2);
			
			beginOSTransaction("writeSchemas", 7);
			m_directories.remove(m_directories.getFromPrimaryIndex("/workaround"));
			m_data.remove(m_data.getFromPrimaryIndex("/workaround/writeSchemas"));
			commitOSTransaction("writeSchemas", 7, 2);
			
			
		}
		catch (StorageException e) {
			throw e;
		}
		catch (Exception e2) {
			StorageException se = new StorageException("PSEStorage unable to workaround schema string problem, see cause");
			se.initCause(e2);
			throw se;
		}
	}
		
	
	/**
	 * Get the domain that this storage object is storing data for, which was set during construction
	 * @return the domain name
	 */
	public String getDomain() {
		return m_domain;
	}

	/**
	 * Get an element from the store given its path.  This will get the actual element, not just
	 * an identity.  If an element with that name does not exist, then a null will be returned.
	 * @param elementName - the EntityName corresponding to the element to get.  The EntityName must actually
	 * be a complete path to an element, not just a directory.  
	 * @return the actual element corresponding to the path.  If an element with that name does not
	 * exist, then null is returned. 
	 * @exception StorageException 
	 */
	public IDirElement getElement(EntityName elementName) throws StorageException {
		
		joinSession();
		
		if (DEBUG)
			System.out.println("PSEStorage.getElement " + elementName.getName());
		
		
		beginOSTransaction("getElement", 6);
		DSElement el = (DSElement) m_data.getFromPrimaryIndex(elementName.getName());
		
		if (el != null) {
			try {
				if (DEBUG)
					System.out.println("PSEStorage.getElement " + elementName.getName() + " element was not null");
				
				return el.getIDirElement(m_password);
			}
			catch (StorageException storeE) {
				throw storeE;
			}
			catch (Exception e) {
				if (DEBUG) {
					System.out.println("PSEStorage.getElement caught exception, trace follows: ");
					e.printStackTrace();
				}
				
				StorageException se = new StorageException("Unable to get element " + el.getElementName() + 
										" from PSEStorage, see cause");
				se.initCause(e);
				throw se;
			}			
		}
		
		if (DEBUG)
			System.out.println("PSEStorage.getElement " + elementName.getName() + " returning null");
		
		return null;
	}
	
	/**
	 * Get an element with a name that matches the entity name
	 * @param elementName
	 * @return list of 0 or 1
	 * @throws StorageException
	 */
	public IDirElement[] getElements(EntityName elementName) throws StorageException {
		joinSession();
		
		beginOSTransaction("getElements", 6);
		DSElement el = (DSElement) m_data.getFromPrimaryIndex(elementName.getName());
		
		if (el != null) {
			try {
				return new IDirElement[]{el.getIDirElement(m_password)};
			}
			catch (Exception e) {
				if (DEBUG)
					e.printStackTrace();
				
				StorageException se = new StorageException("PSEStorage unable to getElements " + elementName.getName() + ", see cause");
				se.initCause(e);
				throw se;
			}
		}
		else
			return new IDirElement[0];
		
	}	
	
	/**
	 * Return all the elements in a directory.  If the directory is empty, an array
	 * of length 0 will be returned
	 * @param dirName the name of the directory to list
	 * @return the array of elements for that directory, which has a length of 0 if there are no elements
	 * @exception StorageException if the directory does not exist or the elements cannot be read
	 */
	public IDirElement[] getAllElements(EntityName dirName) throws StorageException {
		
		joinSession();
		
		beginOSTransaction("getAllElements", 6);
		
		try {
		
			return listElementsInternal(dirName);
		}
		catch (Exception e) {
			StorageException se = new StorageException("PSEStorage unable to getAllElements, see cause");
			se.initCause(e);
			throw se;
		}
	}
	
	/**
	 * Return all the IDs of elements in a directory.  If the directory is empty, an array
	 * of length 0 will be returned
	 * @param dirName the name of the directory to list
	 * @return the array of IDs for that directory, which has a length of 0 if there are no elements
	 * @exception StorageException if the directory does not exist or the elements cannot be read
	 */
	public IElementIdentity[] listElements(EntityName dirName) throws StorageException {
	
		joinSession();
		
		beginOSTransaction("listElements", 6);
		
		try {
			return listElementIdsInternal(dirName);
		}
		catch (Exception e) {
			StorageException se = new StorageException("PSEStorage unable to listElements, see cause");
			se.initCause(e);
			throw se;
		}		
	}
	
	private IElementIdentity[] listElementIdsInternal (EntityName dirName) throws Exception {
		//Create a query and list all the elements in the data set with this directory name
		if (internalGetDirectory(dirName) == null)
			throw new StorageException("Directory " + dirName.getName() + " does not exist");
		FreeVariables freeVars = new FreeVariables();
		freeVars.put("dirName", String.class);
	    Query elQuery = new Query(DSElement.class, DB_PARENT_DIRECTORY_ATTRIBUTE + " == dirName", freeVars);
		FreeVariableBindings bindings = new FreeVariableBindings();
		bindings.put("dirName", dirName.getName());
		Iterator elsIterator = elQuery.iterator(m_data, bindings);
		
		ArrayList elsList = new ArrayList();
		
		while (elsIterator.hasNext()) {
			DSElement pseEl = (DSElement) elsIterator.next();
			elsList.add(pseEl.getElementIdentity(m_password));
	    }
	    IElementIdentity[] idsArray = new IElementIdentity[elsList.size()];
	    elsList.toArray(idsArray);
	    return idsArray;
	}
	
	private IDirElement[] listElementsInternal (EntityName dirName) throws Exception {
		//Create a query and list all the elements in the data set with this directory name
		if (internalGetDirectory(dirName) == null)
			throw new StorageException("Directory " + dirName.getName() + " does not exist");
		FreeVariables freeVars = new FreeVariables();
		freeVars.put("dirName", String.class);
	    Query elQuery = new Query(DSElement.class, DB_PARENT_DIRECTORY_ATTRIBUTE + " == dirName", freeVars);
		FreeVariableBindings bindings = new FreeVariableBindings();
		bindings.put("dirName", dirName.getName());
		Iterator elsIterator = elQuery.iterator(m_data, bindings);
		
		ArrayList elsList = new ArrayList();
		
		while (elsIterator.hasNext()) {
			DSElement pseEl = (DSElement) elsIterator.next();
			IDirElement dirEl = pseEl.getIDirElement(m_password);
			elsList.add(dirEl);
	    }
	    IDirElement[] elsArray = new IDirElement[elsList.size()];
	    elsList.toArray(elsArray);
	    return elsArray;		
	}
	
	/**
	 * Return an array of all the directories in a given directory.  These directories will be fully 
	 * qualified
	 * @param dirName
	 * @return the list, or length 0 if none exist
	 * @exception StorageException
	 */
	public IDirIdentity[] listDirectories(EntityName dirName) throws StorageException {

		joinSession();
		
		beginOSTransaction("listDirectories", 6);
		if (internalGetDirectory(dirName) == null)
			throw new StorageException("PSEStorage listDirectories, directory does not exist " + dirName.getName());
		
		return listDirectoriesInternal(dirName.getName());
	}

	private IDirIdentity[] listDirectoriesInternal(String parentDir) {
		
		if (DEBUG)
			System.out.println("PSEStorage.listDirectoriesInternal " + parentDir);
		FreeVariables freeVars = new FreeVariables();
		freeVars.put("parentDir", String.class);
	    Query dirQuery = new Query(DSDirectory.class, DB_GET_PARENT_DIR_NAME_ATTRIBUTE + "  == parentDir", freeVars);
		FreeVariableBindings bindings = new FreeVariableBindings();
		bindings.put("parentDir", parentDir);
	    Iterator dirIterator = dirQuery.iterator(m_directories, bindings);
	    
	    ArrayList dirIDs = new ArrayList();
	    while (dirIterator.hasNext()) {
	        DSDirectory dir = (DSDirectory) dirIterator.next();
	       	dirIDs.add(new DirIdentity(dir.getDirectoryName()));
	    }
	    
	    IDirIdentity[] idsArray = new IDirIdentity[dirIDs.size()];
	    dirIDs.toArray(idsArray);
	    if (DEBUG)
	    	System.out.println("PSEStorage.listDirectoriesInternal " + parentDir + " returning array of " + idsArray.length + " directories");
	    return idsArray;
	}

	/**
	 * Return the identities of all items directly in a directory, which includes its subdirectories
	 * and its elements.
	 * @param dirName - the name of the directory to list.
	 * @return list of all items in the directory.
	 * @exception StorageException
	 */
	public IIdentity[] listAll(EntityName dirName) throws StorageException {

		joinSession();
		
		beginOSTransaction("listAll", 6);
		
		try {
			if (internalGetDirectory(dirName) == null)
				throw new StorageException("PSEStorage listAll, directoy does not exist: " + dirName.getName());
			IDirIdentity[] dirIDs = listDirectoriesInternal(dirName.getName());
			IElementIdentity[] elIDs = listElementIdsInternal(dirName);
			
			IIdentity[] allIds = new IIdentity[dirIDs.length + elIDs.length];
			System.arraycopy(dirIDs, 0, allIds, 0, dirIDs.length);
			System.arraycopy(elIDs, 0, allIds, dirIDs.length, elIDs.length);
			
			return allIds;
		}
		catch (Exception e) {
			if (e instanceof StorageException)
				throw (StorageException) e;
			
			StorageException se = new StorageException("PSEStorage listAll could not list for directory " + dirName.getName() + ", see cause");
			se.initCause(e);
			throw se;
		}
		
	}

	private void deleteElementInternal(DSElement el) {
		if (DEBUG)
			System.out.println("PSEStorage.deleteElementInternal " + el.getElementName());
		
		m_data.remove(el);
		ObjectStore.destroy(el);
	}

	/**
	 * Delete a specific element identified by its name.
	 * @param elementName the name of the element to delete.
	 * @return the identity of the element that was deleted, or null if the element did not exist.
	 * @exception StorageException
	 */
	public IElementIdentity deleteElement(EntityName elementName) throws StorageException {
		
		joinSession();
		
		// Starts and commits its own update transaction only for a shared-session storage, and
		// only when the session is not already inside an update (7) transaction. Otherwise the
		// caller's transaction is used.
		boolean startedTransaction = false;
		if (m_startsUpdateTransactions && (!m_session.inTransaction() || 
			m_session.currentTransaction().getType() != 7)) {
			beginOSTransaction("setElement", 7);
			startedTransaction = true;
		}

		
		DSElement el = (DSElement) m_data.getFromPrimaryIndex(elementName.getName());
		try {
			if (el == null)
				return null;
			else {
				IElementIdentity id = el.getElementIdentity(m_password);
				deleteElementInternal(el);
				return id;
			}
		}
		catch (Exception e) {
			if (e instanceof StorageException)
				throw (StorageException) e;
			
			StorageException se = new StorageException("PSEStorage unable to delete element " + elementName.getName() + ", see cause");
			se.initCause(e);
			throw se;
		}
		finally {
			if (startedTransaction)
				commitOSTransaction("deleteElement", 7, 2);
		}
		
	}

	/**
	 * Delete an element, specifying whether or not to force the deletion of the element, if in fact it is
	 * in use by some objects.  This is not implemented in the PSE Storage at the moment.
	 * @param elementName
	 * @param force - whether or not to delete the element, even if in use.
	 * @return the identity of the element, or null if the element did not exist.
	 * @exception StorageException
	 */
	public IElementIdentity deleteElement(EntityName elementName, boolean force) throws StorageException {

		return(deleteElement(elementName));
		
	}

	/**
	 * Delete a list of elements from the database.
	 * @param elementNames an array of entity names of the elements to delete.
	 * @return the list of the identities of the objects that were deleted.
	 * @exception StorageException
	 */
	public IElementIdentity[] deleteElements(EntityName[] elementNames) throws StorageException {
		
		joinSession();
		
		boolean startedTransaction = false;
		if (m_startsUpdateTransactions && (!m_session.inTransaction() || 
			m_session.currentTransaction().getType() != 7)) {
			beginOSTransaction("setElement", 7);
			startedTransaction = true;
		}

		
		if (DEBUG)
			System.out.println("PSEStorage.deleteElements, array of " + elementNames.length + " elements");
		
		// This early return is outside the try block, so a transaction started above is
		// committed here.
		if (elementNames.length == 0) {
			if (startedTransaction)
				commitOSTransaction("deleteElements", 7, 2);
			return new IElementIdentity[0];
		}
		
		ArrayList ids = new ArrayList();
		
		try {
			
			for (int i = 0; i < elementNames.length; i++) {
				EntityName name = elementNames[i];
				DSElement el = (DSElement) m_data.getFromPrimaryIndex(name.getName());
				if (el != null) {
					// The element is removed from the set before it is destroyed, and its identity
					// is read before destroy, while the object is still valid.
					m_data.remove(el);
					ids.add(el.getElementIdentity(m_password));
					ObjectStore.destroy(el);
				}
			}
			
			IElementIdentity[] idsArray = new IElementIdentity[ids.size()];
			ids.toArray(idsArray);
			return idsArray;
		}
		catch (Exception e) {
			if (e instanceof StorageException)
				throw (StorageException) e;
			
			StorageException se = new StorageException("PSEStorage unable to delete elements, see cause");
			se.initCause(e);
			throw se;
		}
		finally {
			if (startedTransaction)
				commitOSTransaction("deleteElements", 7, 2);
		}
	}

	/**
	 * Create an empty directory in the storage system.
	 * @param dirName the name of the directory to create.
	 * @exception StorageException
	 */
	public void createDirectory(EntityName dirName) throws StorageException {

		joinSession();
		
		boolean startedTransaction = false;
		if (m_startsUpdateTransactions && (!m_session.inTransaction() || 
			m_session.currentTransaction().getType() != 7)) {
			beginOSTransaction("createDirectory", 7);
			startedTransaction = true;
		}
		
		try {
		
			createDirectoryInternal(dirName, false);
		}
		finally {
			if (startedTransaction)
				commitOSTransaction("createDirectory", 7, 2);
		}
	}
	
	private void createDirectoryInternal (EntityName dirName, boolean createParent) throws StorageException {

		// With createParent true, the method recurses up the path until it reaches an existing
		// ancestor, then creates directories top-down. The "/" directory made at database creation
		// stops the recursion.
		if (internalGetDirectory(dirName.getParentEntity()) == null) {
			if (!createParent)
				throw new ParentDirDoesNotExistException("PSEStorage unable to create directory " + dirName.getName() + " because parent directory does not exist");
			createDirectoryInternal(dirName.getParentEntity(), createParent);	
		}
		if (DEBUG)
			System.out.println("PSEStorage.createDirectoryInternal " + dirName.getName());
		
		
		m_directories.add(new DSDirectory(dirName.getName()));
	}

	/**
	 * Delete a directory from the storage system.  The directory must not contain any elements.
	 * @param dirName the name of the directory to delete.
	 * @throws StorageException
	 */
	public void deleteDirectory(EntityName dirName) throws StorageException {
		
		joinSession();
		
		boolean startedTransaction = false;
		if (m_startsUpdateTransactions && (!m_session.inTransaction() || 
			m_session.currentTransaction().getType() != 7)) {
			beginOSTransaction("setElement", 7);
			startedTransaction = true;
		}

		if (DEBUG)
			System.out.println("PSEStorage.deleteDirectory " + dirName.getName());
		
		DSDirectory dir = internalGetDirectory(dirName);
		// If the directory does not exist, this commits a transaction that was started above and
		// returns silently.
		if (dir == null && startedTransaction)
			commitOSTransaction("deleteDirectory", 7, 2);
		if (dir != null) {
			try {
				// Only elements are checked. Subdirectories do not stop the directory from being
				// deleted.
				Object[] ids = listElementsInternal(dirName);
				if (ids.length > 0)
					throw new StorageException("PSEStorage cannot delete directory " + dirName.getName() + "because it's not empty");
				
				m_directories.remove(dir);
				ObjectStore.destroy(dir);
			}
			catch (Exception e) {
				if (e instanceof StorageException)
					throw (StorageException) e;
				
				StorageException se = new StorageException("Unable to delete directory " + dirName.getName() + ", see cause");
				se.initCause(e);
				throw se;
			}
			finally {
				if (startedTransaction)
					commitOSTransaction("deleteDirectory", 7, 2);
			}
					
		}	
	}

	/**
	 * Checks the existance of a directory and returns true if it exists, false otherwise.
	 * @param dirName the name of the directory to check.
	 * @return true if exists, false otherwise
	 */
	public boolean directoryExists(EntityName dirName) {
		
		joinSession();
		
		beginOSTransaction("directoryExists", 6);
		return internalGetDirectory(dirName) != null;
	}
	
	/**
	 * Convenience method to get the directory
	 * @param dirName the name of the directory to fetch
	 * @return the directory
	 */
	private DSDirectory internalGetDirectory(EntityName dirName) {
		return (DSDirectory) m_directories.getFromPrimaryIndex(dirName.getName());
	}

	/**
	 * Set an element into the datastore.  This will create a new element, or overwrite an existing one, with a particular
	 * name or path.  The parent directory of the element must already exist.
	 * @param elementName the entity name to be set for this element -- full path name
	 * @param element the element itself to be stored in the database
	 * @exception StorageException
	 */
	public void setElement(EntityName elementName, IDirElement element) throws StorageException {
		
		setElement(elementName, element, false);
		
	}

	/**
	 * Set an element into the datastore.  If createParentDir is true, any directory in the path
	 * that does not already exist will be created.
	 * @see IStorage#setElement(EntityName, IDirElement)
	 */
	public void setElement (EntityName elementName, IDirElement element, boolean createParentDir) throws StorageException {
		
		joinSession();
		
		boolean startedTransaction = false;
		if (m_startsUpdateTransactions && (!m_session.inTransaction() || 
			m_session.currentTransaction().getType() != 7)) {
			beginOSTransaction("setElement", 7);
			startedTransaction = true;
		}

		
		try {

			setElementInternal(elementName, element, createParentDir);
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
			StorageException se = new StorageException("PSEStorage was unable to set element " + elementName.getName() + ", see cause");
			se.initCause(ex);
			throw se;
		}
		finally {
			if (startedTransaction)
				commitOSTransaction("setElement", 7, 2);
		}
	}
	
	private void setElementInternal(EntityName elementName, IDirElement element, boolean createParentDir) throws Exception {
		
		//Find out if you need to create a new directory
		if (internalGetDirectory(elementName.getParentEntity()) == null) {
			if (!createParentDir)
				throw new StorageException("PSEStorage unable to set element " + elementName.getName() + " because parent directory does not exist");
			createDirectoryInternal(elementName.getParentEntity(), createParentDir);
		}
				
		// Check if the element already exists.  If it does, grab the blob if there is one and keep it for the new element
		DSElement el = (DSElement) m_data.getFromPrimaryIndex(elementName.getName());
		DSBlob blob = null;
		// When overwriting an element, its blob is carried over to the new element. keepBlob(true)
		// is set before the old element is deleted.
		if (el != null) {
			blob = el.getBlob();
			el.keepBlob(true);
			deleteElementInternal(el);
		}
	

		if (DEBUG)
			System.out.println("PSEStorage.setElementInternal setting element " + elementName.getName());
		
		
		//Change the state of this element if it was marked as "just imported as part of a blob envelope"
		Boolean envelopeImport = (Boolean) Blob.getBlobState((Element) element, "BLOB_ENVELOPE_ELEMENT_IMPORT");
		// A stored element is never left marked as freshly imported from a blob envelope; the flag
		// is reset to false before saving.
		if (envelopeImport != null) {
			if (envelopeImport.booleanValue())
				Blob.markBlobState((Element) element, Boolean.FALSE, "BLOB_ENVELOPE_ELEMENT_IMPORT");
		}
		
		// create a new PSE Element and put it in the database
		DSElement newElement = new DSElement(new String(elementName.getName()), element, m_password);
		
		// if we've transferred a blob from an existing element, then set it here.
		newElement.setBlob(blob);
		
		m_data.add(newElement);
		
		
	}

	/**
	 * Set an array of elements into the datastore in a single transaction.  This will perform faster than
	 * setting them one at a time because it takes place in a single transaction.  The elements
	 * are specified as IDirElements, and each one is stored under the name of its identity.
	 * 
	 * @param elements the IDirElement array of elements to store
	 * @param createParentDir indicate if directories in the path should be created if they do not already exist
	 * @exception StorageException
	 */
	public void setElements (IDirElement[] elements, boolean createParentDir) throws StorageException {
		
		joinSession();
		
		boolean startedTransaction = false;
		if (m_startsUpdateTransactions && (!m_session.inTransaction() || 
			m_session.currentTransaction().getType() != 7)) {
			beginOSTransaction("setElement", 7);
			startedTransaction = true;
		}

		
		try {
			for (int i = 0; i < elements.length; i++) {
				//create the entity name based on the element name
				setElementInternal(new EntityName(elements[i].getIdentity().getName()), elements[i], createParentDir);
			}
		}
		catch (Exception e) {
			if (e instanceof StorageException)
				throw (StorageException) e;
			
			StorageException se = new StorageException("PSEStorage failed during setElements, see cause");
			se.initCause(e);
			throw se;
		}
		finally {
			if (startedTransaction)
				commitOSTransaction("setElements", 7, 2);
		}
	}

	/**
	 * Abort any open transaction, close the database and terminate the session.
	 * @exception StorageException
	 */
	public void close() throws StorageException {
		
		joinSession();
	
		Transaction currTr = null;
		try {
			currTr = Transaction.current();
		}
		catch (Exception e) {
			// no current transaction, only used for debug output
		}
		
		if (DEBUG)
			System.out.println("PSEStorage.close in session " + Session.getCurrent() +
				" m_session == " + m_session + " m_transaction " + m_transaction +
				" session.inTransaction == " + m_session.inTransaction() + 
				" Transaction.current() == " + currTr);
				
		if (m_transaction != null) {
			m_transaction.abort();
			if (DEBUG)
				System.out.println("PSEStorage.close aborted m_transaction");
				
			m_transaction = null;
			
		}
		
		// The database is closed and the session terminated, so this instance cannot be used
		// afterwards.
		m_store.close();
		m_session.terminate();
		if (DEBUG)
			System.out.println("PSEStorage.close terminated session " + m_session + " and closed database " + m_store);
		
	}

	/**
	 * Set the bytes for a blob, which essentially acts similar to a file in the storage system.
	 * @param blobName the name of the blob to be stored.
	 * @param blob the byte array for the blob.
	 * @exception StorageException
	 */
	public void setBlob(EntityName blobName, byte[] blob) throws StorageException {
		
		joinSession();
		
		boolean startedTransaction = false;
		if (m_startsUpdateTransactions && (!m_session.inTransaction() || 
			m_session.currentTransaction().getType() != 7)) {
			beginOSTransaction("setElement", 7);
			startedTransaction = true;
		}

		if (DEBUG)
			System.out.println("PSEStorage.setBlob " + blobName.getName() + ", size of the array " + blob.length + " and the first byte of the array = " + blob[0]);
		
		try {
			
			String bName = blobName.getName();
			boolean newElement = false;
			
			DSElement blobE = (DSElement) m_data.getFromPrimaryIndex(bName);
			
			//Create the element if necessary
			if (blobE == null) {
				blobE = new DSElement(bName,null,null);
				newElement = true;
			}
		
			//Now get the blob header if the element already exists, and delete it
			DSBlob header = blobE.getBlob();
			// Any existing blob is replaced completely, not appended to.
			if (header != null)
				deleteBlobInternal(blobE);
			
			header = new DSBlob();
			
			// Loops blob.length / COPY_CHUNK_SIZE + 1 times, so the last chunk can hold zero
			// bytes. For example, 2,000,000 bytes gives two full chunks and one empty chunk, and 0
			// bytes gives a single empty chunk.
			for (int i = 0; i <= blob.length / COPY_CHUNK_SIZE; i++) { //go through the loop one extra time in case the last chunk is 0 bytes
				
				byte[] chunkBytes;
				if (blob.length - i * COPY_CHUNK_SIZE < COPY_CHUNK_SIZE)
					chunkBytes = new byte[blob.length - i * COPY_CHUNK_SIZE];
				else
					chunkBytes = new byte[COPY_CHUNK_SIZE];
					
				System.arraycopy(blob, i * COPY_CHUNK_SIZE, chunkBytes, 0, chunkBytes.length);
					
				DSBlobChunk chunk = new DSBlobChunk(chunkBytes);
				
				header.addChunk(chunk);
			
			}
			blobE.setBlob(header);
			
			
			if (newElement)
				m_data.add(blobE);
		}
		catch (Exception e) {
			StorageException se = new StorageException("PSEStorage.setBlob exception, see cause");
			se.initCause(e);
			throw se;
		}
		finally {
			if (startedTransaction)
				commitOSTransaction("setBlob", 7, 2);
		}
		
	}

	/**
	 * Get the size of a blob element's data
	 * @param blobName 
	 */
	public long getBlobSize(EntityName blobName) throws StorageException {
		
		joinSession();
		
		beginOSTransaction("getBlobSize", 6);
		DSElement blobE = (DSElement) m_data.getFromPrimaryIndex(blobName.getName());
		if (blobE != null) {
			DSBlob blob = blobE.getBlob();
			if (blob != null)
				return blob.getBlobSize();
		}
		
		// Returns 0 both when the element is missing and when it has no blob.
		return 0; //always return 0 if anything is null
	}

	/**
	 * Take the content of the stored blob and place it into a file.
	 * @param blobName the name of the blob to be placed into the file.
	 * @return the file for the blob.
	 */
	public File blobToFile(EntityName blobName) {

		joinSession();
		
		beginOSTransaction("blobToFile", 6);
		String bName = blobName.getName();
		
		if (DEBUG)
			System.out.println("PSEStorage.blobToFile " + bName);
		try {
			
			// The temp file mirrors the blob's full path under the temp directory, so each blob
			// has its own temp file.
			File blobFile = getTempFile(blobName);
			DSElement blobE = (DSElement) m_data.getFromPrimaryIndex(bName);
			DSBlob header = null;
			if (blobE != null)
				header = blobE.getBlob();
			
			int blobLength = 0; //no files of this blob yet
			if (header == null) {//blob does not exist
				// When there is no blob, the File is returned without creating it, so it may not
				// exist on disk.
				return blobFile; //return an empty file
			}
			else {//always refresh the file from the stored chunks
				blobLength = header.getBlobLength();
				FileOutputStream blobStream = new FileOutputStream(blobFile);
				for (int i = 0; i < blobLength; i++) {
					DSBlobChunk chunk = header.getBlobChunk(i);
					//this should never be null
					byte[] chunkBytes = chunk.getBytes();
					
					blobStream.write(chunkBytes);
				}
				
				blobStream.close();
			}
			
			return blobFile;
		}
		catch (Exception e) {
			// This method has no checked exceptions, so failures are wrapped in an Error.
			Error error = new Error("PSEStorage blobToFile failed for " + blobName.getName() + ", see cause");
			error.initCause(e);
			throw error;
		}
	}
	
	/**
	 * Get a blob as an array of bytes.
	 * BIG FAT WARNING: You really should use getBlob(EntityName, int, int) to send these chunks to the client
	 * @param blobName the entity name of the blob.
	 * @return the array of bytes for the blob.
	 * @exception StorageException
	 */
	public byte[] getBlob(EntityName blobName) throws StorageException {
		
		return getBlob(blobName, 0, (int) getBlobSize(blobName));

	}
	
	/**
	 * This method allows you to specify a start of the blob to fetch and its length.
	 * Unless the whole blob is requested, the offset must be at a chunk boundary and the
	 * length must be the chunk size (except for the last chunk); one chunk is returned.
	 * @param entityName
	 * @param offset
	 * @param length
	 * @return a copy of the requested bytes, an empty array if offset is past the end, or null if there is no blob
	 * @throws StorageException
	 */
	public byte[] getBlob(EntityName entityName, int offset, int length) throws StorageException {
		
		joinSession();
		beginOSTransaction("getBlob", 6);
			
		String name = entityName.getName();
		
		DSElement blobE = (DSElement) m_data.getFromPrimaryIndex(name);
		DSBlob header = null;
		if (blobE != null)
			header = blobE.getBlob();
			
		if (header == null)
			return null;
			
		int size = header.getBlobSize();
		// An offset at or past the end returns an empty array rather than null. Null is returned
		// only when there is no blob header at all.
		if (offset >= size) //you are outside of the array without a single byte
			return new byte[0];
		
		else if (offset == 0 && length == size)
			return getEntireBlob(header);
		else {
			// Chunk index and offset within the chunk come from the fixed chunk size. For example,
			// offset 2,000,000 is chunk 2 at position 0, while offset 1,500,000 is chunk 1 at
			// position 500,000 and is rejected below.
			int blobChunkIndex = offset / COPY_CHUNK_SIZE;
			int offsetInChunk = offset % COPY_CHUNK_SIZE;
			if (offsetInChunk != 0)
				throw new StorageException("PSEStorage cannot fetch a partial blob segment for " + name + 
					" starting at index " + offset);
			// A length other than a full chunk is accepted only when the request is for the last
			// chunk, whose size may be shorter.
			if (length != COPY_CHUNK_SIZE && (blobChunkIndex + 1) != header.getBlobLength())
				throw new StorageException("PSEStorage cannot fetch a partial blob segment for " + name + " of length != 1000000 bytes");
			
			DSBlobChunk chunk = header.getBlobChunk(blobChunkIndex);
			//this should never be null
			if (DEBUG)
				System.out.println("PSEStorage.getBlob " + name + " returning blob of size " + chunk.getBytes().length 
					+ " and the first byte of the array == " + chunk.getBytes()[0]);
			
			
			byte[] chunkBytes = chunk.getBytes();
			// Returns a copy, so a caller writing to the array does not change the stored chunk
			// bytes.
			byte[] copyBytes = new byte[chunkBytes.length];
			System.arraycopy(chunkBytes, 0, copyBytes, 0, chunkBytes.length);
			return copyBytes;
		}
	}

	private byte[] getEntireBlob(DSBlob header) {
		byte[] copyBytes = new byte[header.getBlobSize()];
		int copyBytesIndex = 0;
		for (int chunkIndex = 0; chunkIndex < header.getBlobLength(); chunkIndex++) {
			DSBlobChunk chunk = header.getBlobChunk(chunkIndex);
			if (DEBUG)
				System.out.println("PSEStorage.getEntireBlob fetching chunk " + chunkIndex);
			//this should never be null
			byte[] chunkBytes = chunk.getBytes();
			System.arraycopy(chunkBytes, 0, copyBytes, copyBytesIndex, chunkBytes.length);
			copyBytesIndex += chunkBytes.length;
		}
		
		return copyBytes;
	}
	
	/**
	 * Delete a blob associated with the use of a blobName.
	 * @param blobName the name of the blob to delete.
	 * @exception StorageException
	 */
	public void deleteBlob(EntityName blobName) throws StorageException {

		joinSession();
		
		boolean startedTransaction = false;
		if (m_startsUpdateTransactions && (!m_session.inTransaction() || 
			m_session.currentTransaction().getType() != 7)) {
			beginOSTransaction("setElement", 7);
			startedTransaction = true;
		}
		
		try {
			DSElement blobE = (DSElement) m_data.getFromPrimaryIndex(blobName.getName());
			if (blobE != null)
				deleteBlobInternal(blobE);
		}
		catch (Exception e) {
			e.printStackTrace();
			StorageException se = new StorageException("PSEStorage is unable to delete blob " + blobName.getName() + ", see cause");
			se.initCause(e);
			throw se;
		}
		finally {
			if (startedTransaction)
				commitOSTransaction("deleteBlob", 7, 2);
		}
	}

	/**
	 * Append data to a blob associated with the use of a blobName.  The
	 * blob does not need to exist (i.e. you can start appending a blob that you've
	 * never created before).  But the existing blob needs to be either empty, or at length offset.
	 * @param entityName the name of the blob that you are appending to.
	 * @param blobBytes the byte array of the piece of data that you are appending.
	 * @param offset the offset of the beginning of the data that you are appending to.  If the offset
	 * is specified as 0, then the blob will start over.
	 * @exception StorageException
	 */
	public void appendBlob(EntityName entityName, byte[] blobBytes, int offset) throws StorageException {

		joinSession();
		
		boolean startedTransaction = false;
		if (m_startsUpdateTransactions && (!m_session.inTransaction() || 
			m_session.currentTransaction().getType() != 7)) {
			beginOSTransaction("appendBlob", 7);
			startedTransaction = true;
		}
		boolean appended = false;

		if (DEBUG && blobBytes.length > 0)
			System.out.println("PSEStorage.appendBlob " + entityName.getName() + ", size of the array " + blobBytes.length + " at offset " + offset + " and the first byte in the array == " + blobBytes[0]);
		
		try {
			
			//Find out if you need to create a new directory
			if (internalGetDirectory(entityName.getParentEntity()) == null) {
				createDirectoryInternal(entityName.getParentEntity(), true);	
			}
			
			String bName = entityName.getName();
			
			DSElement blobE = (DSElement) m_data.getFromPrimaryIndex(bName);
			
			DSBlob blobHeader = null;
		
			if (blobE != null) {
				blobHeader = blobE.getBlob();
				// The element is taken out of m_data and added back further down, after its blob
				// header has been updated.
				m_data.remove(blobE);
				if (DEBUG)
					System.out.println("PSEStorage.appendBlob DSElement was not null, so we removed it");
				
				if (blobHeader == null && DEBUG)
					System.out.println("PSEStorage.appendBlob existing DSElement did not have a blob header");
				
				
			}
			else {
				blobE = new DSElement(bName,null,null);
				if (DEBUG)
					System.out.println("PSEStorage.appendBlob creating DSElement " + bName);
			}
			
			// An offset of 0 on an existing blob discards the old chunks and starts the blob over.
			if (offset == 0 && blobHeader != null) {
				if (DEBUG)
					System.out.println("PSEStorage.appendBlob deleting blob to start a new one");
				deleteBlobInternal(blobE);
				blobHeader = null;
			}
			
			//don't append by mistake
			if (offset != 0) {
				// This throws Error, not StorageException. The catch below therefore does not wrap
				// it, and it reaches the caller unchanged.
				if (blobHeader != null && blobHeader.getBlobSize() != offset)
					throw new Error("PSEStorage cannot append to blob, index out of bounds. Size of blob = " + blobHeader.getBlobSize() + " and index for append = " + offset);
				if (blobHeader == null)
					throw new Error("PSEStorage cannot append to blob, index out of bounds. Blob is non existent and index for append = " + offset);
			}
				
			
			if (blobHeader == null) {
				if (DEBUG)
					System.out.println("PSEStorage.appendBlob creating a new blobHeader and setting it in the element ");
				blobHeader = new DSBlob();
				blobE.setBlob(blobHeader);
			}
				
			int newLength = blobHeader.getBlobLength() +1;
			if (DEBUG)
				System.out.println("PSEStorage.appendBlob new blobLength == " + newLength);
		
			DSBlobChunk blobChunk = new DSBlobChunk(blobBytes);
			
			blobHeader.addChunk(blobChunk);
			
			if (DEBUG)
				System.out.println("PSEStorage.appendBlob adding DSElement to m_data ");
		
			m_data.add(blobE);
			
			// The temp-file copy is extended only after the database write has succeeded.
			appendToTemp(entityName, blobBytes, offset);
			
			if (DEBUG)
				System.out.println("PSEStorage.appendBlob exiting");
			appended = true;
		}
		catch (Exception e) {
			if (DEBUG)
				e.printStackTrace();
				
			if (e instanceof StorageException)
				throw (StorageException) e;
			
			StorageException se = new StorageException("PSEStorage unable to append blob " + entityName.getName() + ", see cause");
			se.initCause(e);
			throw se;
		}
		finally {
			if (startedTransaction) {
				if (appended)
					commitOSTransaction("appendBlob", 7, 2);
				else
					rollbackTransaction();
			}
		}
	}

	private void deleteBlobInternal(DSElement blobE) {

		
		String name = blobE.getElementName();
		if (DEBUG)
			System.out.println("PSEStorage.deleteBlobInternal " + name);
		
		blobE.setBlob(null);
	}

	private void appendToTemp(EntityName entityName, byte[] blobBytes, int offset) {

		File tempFile = getTempFile(entityName);

		//only extend the temp file if it is in step with the blob
		if (tempFile.length() == offset) {

			try {
				FileOutputStream tempStream = new FileOutputStream(tempFile, true);
				tempStream.write(blobBytes);
				tempStream.close();
			}
			catch (IOException ioEx) {
				//the temp file is best effort only
			}
		}
		
		
	}
	
	/**
	 * Start a new transaction in the storage system, any previous transaction will be terminated
	 * @exception StorageException
	 */
	public void startTransaction() throws StorageException {

		joinSession();

		beginOSTransaction("startTransaction", 7);

	}
	
	/**
	 * Commit any outstanding transaction.
	 * @exception StorageException
	 */
	public void commitTransaction() throws StorageException {
		joinSession();

		commitOSTransaction("commitTransaction", 7, 2);
	}

	/**
	 * Rollback any outstanding transaction.
	 * @exception StorageException
	 */
	public void rollbackTransaction() throws StorageException {
		
		joinSession();
		
		// Uses abort flag 2, the same flag beginOSTransaction uses.
		if (m_transaction != null) {
			m_transaction.abort(2);
			if (DEBUG_TRANSACTION)
				System.out.println("PSEStorage.rollbackTransaction " + m_transaction.toString());
			m_transaction = null;
		}
		
	}

	/**
	 * Close the files that are open for writing in the storage system -- this only happens
	 * on the internal storage at the moment.
	 * @exception StorageException
	 */
	public void closeFiles() throws StorageException {

		// no-op
	}

	/**
	 * Open up all files that may have been closed -- this only happens
	 * on the internal storage at the moment.
	 * @exception StorageException
	 */
	public void openFiles() throws StorageException {

		// no-op
	}

	/**
	 * Allow the caller to pass in a <code>ILogger</code>, which will be used for reporting errors and warnings.
	 * @param logger the logger to use for logging.
	 */
	public void setLogger(ILogger logger) {

		m_logger = logger;
	}
	
	/**
	 * Copy a blob from one location to another
	 * @param fromBlobName
	 * @param toBlobName
	 * @throws StorageException
	 */
	public void copyBlob(EntityName fromBlobName, EntityName toBlobName) throws StorageException {
		
		joinSession();
		
		boolean startedTransaction = false;
		if (m_startsUpdateTransactions && (!m_session.inTransaction() || 
			m_session.currentTransaction().getType() != 7)) {
			beginOSTransaction("setElement", 7);
			startedTransaction = true;
		}
		
		String fBlobName = fromBlobName.getName();
		String tBlobName = toBlobName.getName();
		boolean newElement = false;
		
		if (DEBUG)
			System.out.println("PSEStorage.copyBlob " + fBlobName + " " + tBlobName);
		
		try {
			
			DSElement blobE = (DSElement) m_data.getFromPrimaryIndex(fBlobName);
			
			//Now get the blob header if the element already exists
			
			DSBlob header = null;
			if (blobE != null)
				header = blobE.getBlob();
			
			// Copying from a missing blob does nothing and leaves the target untouched.
			if (header != null) {
				DSElement newBlobE = (DSElement) m_data.getFromPrimaryIndex(tBlobName);
				
				//get the blob header for the new element if it exists
				DSBlob newHeader = null;
				if (newBlobE != null)
					newHeader = newBlobE.getBlob();
				else {
					newBlobE = new DSElement(tBlobName, null, null);
					newElement = true;
				}
				// An existing target blob is replaced, so repeating the copy gives the same size.
				if (newHeader != null) //delete an old blob, if it exists
					deleteBlobInternal(newBlobE);
				
				newHeader = new DSBlob();
				
				for (int i = 0; i < header.getBlobLength(); i++) {
					DSBlobChunk fromChunk = header.getBlobChunk(i);
					
					//TODO: Big assumption here that the array is reasonably sized!
					byte[] fromChunkArray = fromChunk.getBytes();					
					// Each chunk is copied into a new array so the two blobs do not share storage.
					byte[] newArray = new byte[fromChunkArray.length];
					System.arraycopy(fromChunkArray, 0, newArray, 0, fromChunkArray.length);
					
					DSBlobChunk newChunk = new DSBlobChunk(newArray);
					newHeader.addChunk(newChunk);
					
				}
				newBlobE.setBlob(newHeader);
				
				if (newElement)
					m_data.add(newBlobE);
			}
		}
		catch (Exception e) {
			StorageException se = new StorageException("PSEStorage.copyBlob from " + fBlobName + " to " + tBlobName + " exception, see cause");
			se.initCause(e);
			throw se;
		}
		finally {
			if (startedTransaction)
				commitOSTransaction("copyBlob", 7, 2);
		}
	}	

	
	/**
	 * Join the object store session for this PSE Storage
	 */
	private void joinSession() {
		// Moves the calling thread into this storage's session, leaving any other session first.
		// Every public entry point calls this before touching the database.
		boolean printed = false;
		
		Session currSession = Session.getCurrent();
		if (currSession != null && currSession != m_session) {
			if (DEBUG) {
				System.out.println("PSEStorage.joinSession thread " + Thread.currentThread() + " leaving session " + currSession);
				printed = true;
			}
			Session.leave();
		}
		if (currSession != m_session) {
			m_session.join();
			if (DEBUG) {
				System.out.println("PSEStorage.joinSession thread " + Thread.currentThread() + " just joined session: " + Session.getCurrent());
				printed = true;
			}
		}
		if (DEBUG && !printed)
			System.out.println("PSEStorage.joinSession didn't switch a thing, current session = " + Session.getCurrent());
	}
	
	private void setSession() {
		
		// Each PSEStorage owns its own session, so two instances over the same database can be
		// used from different threads.
		m_session = Session.create(null, null); 
		
		if (DEBUG)
			System.out.println("PSEStorage.setSession creating a new session " + m_session);
		
	}
	
	/**
	 * Start a new transaction if there is none.  If there is one and update access (7) is
	 * requested, the current one is aborted and a new one is begun.
	 * @param methodName
	 * @param access
	 */
	private synchronized void beginOSTransaction(String methodName, int access) {
		
		// An existing transaction is kept for a read (6) request. For an update (7) request it is
		// aborted with flag 2, and any uncommitted work in it is lost, before a new one is begun.
		if (m_transaction != null) {
			if (access == 7) {
				m_transaction.abort(2);
				m_transaction = Transaction.begin(access);
			}
			
			
		}	
		else
			m_transaction = Transaction.begin(access);
										
		// Read-only public methods open a transaction here and never commit it, so m_transaction
		// stays set until the next update begin, commit or abort.
		if  (DEBUG_TRANSACTION)
			System.out.println("PSEStorage.beginOSTransaction " + methodName + " in session " + 
				m_session.toString().substring(m_session.toString().indexOf("Session")) + " transaction == " + m_transaction.toString().substring(m_transaction.toString().indexOf("Transaction")));
	}
	
	private void commitOSTransaction(String methodName, int access, int commitFlag) {
		
		Transaction temp = m_transaction;
		// Assumes a transaction is open; m_transaction is null if none was begun.
		m_transaction.commit(commitFlag);
		m_transaction = null; //always clear the transaction
	
	
		if  (DEBUG_TRANSACTION)
			System.out.println("PSEStorage.commitTransaction after transaction.commit in session " + 
				m_session.toString().substring(m_session.toString().indexOf("Session")) + " for transaction " + temp.toString().substring(temp.toString().indexOf("Transaction")));
	}
	
	public void closeTransactionManager() throws StorageException {
	
		joinSession();
		
		if (m_transaction != null) {
			m_transaction.abort(2);
			m_transaction = null;
		}
	}
	
	public void backup(String backupDir) {
		
		m_store.backup(backupDir + DB_EXTENSION);
		
	}

public String[] collectionToStringArray(String collectionName) throws StorageException {
		
		// m_collections is created only by createCollectionIfNotCreated, so that method must be
		// called before any other collection operation.
		if (m_collections == null)
			throw new StorageException("Collection " + collectionName + " does not exist");
		
		try {
			
			joinSession();
			beginOSTransaction("collectionToStringArray", 6);
			
			OSTreeSet collection = (OSTreeSet) m_collections.get(collectionName);
			if (collection == null) {
				collection = (OSTreeSet) m_store.getRoot(collectionName);
				if (collection == null)
					throw new StorageException("Collection " + collectionName + " does not exist");
				
				m_collections.put(collectionName, collection);
			}
			Iterator iter = collection.iterator();
			
			ArrayList list = new ArrayList();
			
			while (iter.hasNext()) {
				CollectionElement el = (CollectionElement) iter.next();
				list.add(el.getName());
			}
			
			return (String[]) list.toArray(EMPTY_STRING_ARRAY);
		}
		catch (Throwable t) {
			StorageException e = new StorageException(t.getMessage());
			e.initCause(t);
			throw e;
		}
	}
	
	public void removeFromCollection(String collectionName, String item) throws StorageException {
		
		removeFromCollection(collectionName, new String[]{item});
		
	}
	
	public void removeFromCollection(String collectionName, String[] items) throws StorageException {
		
		if (m_collections == null)
			throw new StorageException("Collection " + collectionName + " does not exist");
		
		boolean startedTransaction = false;
		
		try {
			
			joinSession();
			if (m_startsUpdateTransactions && (!m_session.inTransaction() || 
				m_session.currentTransaction().getType() != 7)) {
				beginOSTransaction("removeFromCollection", 7);
				startedTransaction = true;
			}
			
			OSTreeSet collection = (OSTreeSet) m_collections.get(collectionName);
			if (collection == null) {
				collection =  (OSTreeSet) m_store.getRoot(collectionName);
				if (collection == null)
					throw new StorageException("Collection " + collectionName + " does not exist");
				
				m_collections.put(collectionName, collection);
			}
			
			for (int i = 0; i < items.length; i++) {
				// Assumes each item exists; an item that is missing gives a null element here.
				CollectionElement el = (CollectionElement) collection.getFromPrimaryIndex(items[i]);
				collection.remove(el);
				ObjectStore.destroy(el);
			}
		}
		catch (Throwable t) {
			StorageException e = new StorageException(t.getMessage());
			e.initCause(t);
			throw e;
		}
		finally {
			if (startedTransaction)
				commitOSTransaction("createCollection", 7, 2);
		}
	}
	
	public void addToCollection(String collectionName, String item) throws StorageException {
		
		if (m_collections == null)
			throw new StorageException("Collection " + collectionName + " does not exist");
		
		boolean startedTransaction = false;
		
		try {
			
			joinSession();
			if (m_startsUpdateTransactions && (!m_session.inTransaction() || 
				m_session.currentTransaction().getType() != 7)) {
				beginOSTransaction("addToCollection", 7);
				startedTransaction = true;
			}
			
			OSTreeSet collection = (OSTreeSet) m_collections.get(collectionName);
			if (collection == null) {
				collection =  (OSTreeSet) m_store.getRoot(collectionName);
				if (collection == null)
					throw new StorageException("Collection " + collectionName + " does not exist");
				
				m_collections.put(collectionName, collection);
			}
			
			// Duplicate names are ignored. The collection holds each name at most once.
			if (collection.getFromPrimaryIndex(item) == null)
				collection.add(new CollectionElement(item));
		}
		catch (Throwable t) {
			StorageException e = new StorageException(t.getMessage());
			e.initCause(t);
			throw e;
		}
		finally {
			if (startedTransaction)
				commitOSTransaction("createCollection", 7, 2);
		}
	}
	
	public void createCollectionIfNotCreated(String collectionName) throws StorageException {
		
		if (m_collections == null)
			m_collections = new HashMap();
		
		// Collections already cached skip the database entirely.
		if (m_collections.get(collectionName) != null)
			return;
		
		boolean startedTransaction = false;
		
		try {
			
			joinSession();
			if (m_startsUpdateTransactions && (!m_session.inTransaction() || 
				m_session.currentTransaction().getType() != 7)) {
				beginOSTransaction("createCollection", 7);
				startedTransaction = true;
			}
			
			OSTreeSet collection = null;
			
			try {
				// A missing root may come back as an exception or as null; both cases lead to
				// creating the root.
				collection = (OSTreeSet) m_store.getRoot(collectionName);
			}
			catch (DatabaseRootNotFoundException e) {
				// root does not exist yet, it is created below
			}
			
			if (collection == null) {
				collection = new OSTreeSet(m_store, DB_COLLECTION_CLASS, DB_COLLECTION_NAME_ATTRIBUTE);
				m_store.createRoot(collectionName, collection);
			}
			
			m_collections.put(collectionName, collection);
		}
		
		catch (Throwable t) {
			StorageException e = new StorageException(t.getMessage());
			e.initCause(t);
			throw e;
		}
		finally {
			if (startedTransaction)
				commitOSTransaction("createCollection", 7, 2);
		}
	}
	

}
