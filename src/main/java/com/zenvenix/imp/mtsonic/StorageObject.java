/*
 * Wraps an IStorage so callers can allocate, read, write and delete objects, run B-tree operations
 * and manage transactions and locks against one database file. Every B-tree call goes through the
 * same retry loop: the B-tree manager signals a missing lock with BTreeLockNeededException, the
 * lock is acquired on the storage, and the call is repeated. Callers use their oids, and oid 0 is
 * translated to storage DBK 1 in both directions. The expected order is init, then openDatabase or
 * createDatabase (which build m_lock and fetch m_btreeManager), then begin, operations, and commit
 * or abort. Per-operation counters accumulate in fields and are published by getMetrics.
 */
package com.zenvenix.imp.mtsonic;

import com.zenvenix.FatalInternalException;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.Placement;
import com.zenvenix.Session;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;
import com.bradetec.mtstorage.AbstractBTreeIterator;
import com.bradetec.mtstorage.BTreeLockNeededException;
import com.bradetec.mtstorage.DeadlockException;
import com.bradetec.mtstorage.IBTreeManager;
import com.bradetec.mtstorage.IObjectInfo;
import com.bradetec.mtstorage.IStorage;
import com.bradetec.mtstorage.LockTimeoutException;
import com.bradetec.mtstorage.LockWaitInterruptedException;
import com.bradetec.mtstorage.StorageFileDoesNotExistException;
import com.bradetec.mtstorage.StorageFormatException;
import com.bradetec.mtstorage.impl.Storage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

class StorageObject {
	private static final int REF_LENGTH = 8;
	/**
	 * True when init received an existing IStorage; openDatabase then skips opening it and
	 * closeDatabase skips closing it.
	 */
	private boolean m_explicitStorageOpen;
	private IStorage storage;
	private IBTreeManager m_btreeManager;
	
	/**
	 * While this is false, trace prints nothing, so all trace calls cost only their string
	 * building.
	 */
	private static final boolean DO_TRACE = false;
	/**
	 * Set once at class load; when true, acquireLock looks up each object's type and class name to
	 * pass along with the lock request.
	 */
	private static boolean TRACE_LOCKING = false;
	static {
		String traceLocking = System.getProperty("_PSETraceLocking");
		// Only the value "true", in any letter case, turns tracing on; a missing property leaves
		// it off.
		if (traceLocking != null && traceLocking.equalsIgnoreCase("true")) {
			TRACE_LOCKING = true;
			System.out.println("Warning: Deadlock tracer is on! Expect some small performance impact. ");
		}
	}
	/**
	 * Key looked up in the properties map given to openDatabase; its Boolean value sets
	 * m_singleUpdateTransaction.
	 */
	private static final String SINGLE_UPDATE_TRANSACTION = "SINGLE_UPDATE_TRANSACTION";
	private SchemaManager m_schemaManager;
	private ObjectAccess8ByteObjRefFormat objectAccess;
	/**
	 * Session-level lock created by openDatabase; begin takes it and commit or abort release it.
	 */
	private Lock m_lock;
	private String m_dataFilePathname;
	private int m_databaseID;
	private long m_databaseHeaderOID;
	/**
	 * Snapshot of storage ids used as a cursor by nextValidOid, together with m_position; null
	 * when no scan is in progress.
	 */
	private long[] m_idList;
	private int m_position;
	// metrics.
	private long m_allocateCount_statistics = 0L;
	private long m_deletedBytes_statistics = 0L;
	private long m_deletedCount_statistics = 0L;
	private long m_readBytes_statistics = 0L;
	private long m_readCount_statistics = 0L;
	private long m_writeBytes_statistics = 0L;
	private long m_writeCount_statistics = 0L;
	private long m_transactionCount_statistics = 0L;
	/**
	 * When true, acquireLock, releaseLock and releaseAllLocks skip the storage's per-object locks
	 * entirely.
	 */
	private boolean m_singleUpdateTransaction = false;

	static void doSleep (int seconds) throws Exception {
		// The multiplication is done in int arithmetic before being passed to sleep.
		Thread.sleep(seconds * 1000);
	}
	/**
	 * Exercises B-tree lock contention: nine values are put under one one-byte key and committed,
	 * then thread T checks two of them and holds its transaction open for 30 seconds while T1,
	 * started 7 seconds later, tries to remove the value whose first byte is 2.
	 */
	public static void main(String[] args) throws Exception {
		final StorageObject storage = new StorageObject();
		storage.init(null, null, null, null);
		
		HashMap pseProperties = new HashMap();
		pseProperties.put("BTREE_LOCKING_LEVEL", new Integer(2));
		storage.openDatabase("/usr1/someuser/btree_test", true, true, pseProperties);
		// transaction type 7 is an update transaction
		Long transID = storage.begin(7);
		final long btree = storage.createBTree(transID, false, 1000000000, "pathInfo");
		byte[] key = new byte[1];
		byte[] value = new byte[8];
		// Each pass changes only value[0], so the stored values are 1 through 9 followed by seven
		// zero bytes.
		for (int i = 1; i < 10; i++) {
			System.out.println("main loop  put " + i);
			value[0] = (byte)i;
			storage.put(transID, btree, key, value, 1000000000, "pathInfo");
		}
		
		storage.commit(transID);
		// The transaction id doubles as the lock owner, so this frees the locks the put loop took.
		storage.releaseAllLocks(transID, false);
		
		Thread T = new Thread() {
			public void run() {
				try {
					Long transID = storage.begin(7);
					byte[] key = new byte[1];
					byte[] value = new byte[8];
					value[0] = 1;
					System.out.println("T contains " + storage.contains(transID, btree, key, value, 1000000000, "pathInfo"));
					value = new byte[8];
					value[0] = 3;
					System.out.println("T contains " + storage.contains(transID, btree, key, value, 1000000000, "pathInfo"));
					doSleep(30);
					storage.commit(transID);
					storage.releaseAllLocks(transID, false);
					System.out.println("T DONE");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		T.start();
		
		doSleep(7);
		Thread T1 = new Thread() {
			public void run() {
				try {
					System.out.println("T1 START");
					Long transID = storage.begin(7);
					byte[] key = new byte[1];
					byte[] value = new byte[8];
					value[0] = 2;
					System.out.println("T1 BEFORE REMOVE");
					storage.remove(transID, btree, key, value, 1000000000, "pathInfo");
					System.out.println("T1 AFTER REMOVE");
					storage.commit(transID);
					System.out.println("T1 DONE");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		T1.start();
	}
	/**
	 * A null aStorage makes this object create and own a new Storage; otherwise the given storage
	 * is used and its opening and closing are left to the caller.
	 */
	void init (IStorage aStorage, SchemaManager aSchemaManager, ObjectAccess8ByteObjRefFormat aObjectAccess, java.util.Properties PSEProperties ) {
		trace("init called.");
		if (aStorage == null) {
			m_explicitStorageOpen = false;
			storage = new Storage();
		} else {
			m_explicitStorageOpen = true;
			storage = aStorage;
		}
		m_schemaManager = aSchemaManager;
		objectAccess = aObjectAccess;
		m_idList = null;
	}

	/**
	 * Retries until the manager call returns; each BTreeLockNeededException names the lock that is
	 * missing, which is acquired with the given timeout before the next attempt. The loop only
	 * ends on success or when something else is thrown, for example by acquireLock. Every B-tree
	 * method below uses this same loop.
	 */
	void advance(Long transID, AbstractBTreeIterator iterator, long timeout, String pathname) throws Exception {
		while (true) {
			try {
				m_btreeManager.advance(transID, iterator, pathname);
				return;
			} catch (BTreeLockNeededException e) {
				storage.acquireLock(transID, e, timeout, pathname);
			}
		}
	}

	/**
	 * Removes one key/value pair using the same lock-retry loop as advance.
	 */
	void remove(Long transID, long dbk, byte[] key, byte[] value, long timeout, String pathname) throws Exception {
		while (true) {
			try {
				m_btreeManager.remove(transID, dbk, key, value, pathname, true);
				return;
			} catch (BTreeLockNeededException e) {
				storage.acquireLock(transID, e, timeout, pathname);
			}
		}
	}

	/**
	 * Removes by key alone and returns what the manager returns for it, retrying on missing locks
	 * as in advance.
	 */
	byte[] remove(Long transID, long dbk, byte[] key, long timeout, String pathname) throws Exception {
		while (true) {
			try {
				return m_btreeManager.remove(transID, dbk, key, pathname);
			} catch (BTreeLockNeededException e) {
				storage.acquireLock(transID, e, timeout, pathname);
			}
		}
	}

	/**
	 * Returns the new tree's id, which the other B-tree methods take as dbk.
	 */
	long createBTree(Long transID, boolean indexOnly, long timeout, String pathname) throws Exception {
		while (true) {
			try {
				return m_btreeManager.createBTree(transID, indexOnly, pathname);
			} catch (BTreeLockNeededException e) {
				storage.acquireLock(transID, e, timeout, pathname);
			}
		}
	}

	byte[] get(Long transID, long dbk, byte[] key, long timeout, String pathname) throws Exception {
		while (true) {
			try {
				// a single value should fit into this array.
				return m_btreeManager.get(transID, dbk, key, new byte[8], pathname);
			} catch (BTreeLockNeededException e) {
				storage.acquireLock(transID, e, timeout, pathname);
			}
		}
	}

	byte[] getFirstKey(Long transID, long dbk, long timeout, String pathname) throws Exception {
		while (true) {
			try {
				return m_btreeManager.getFirstKey(transID, dbk, pathname);
			} catch (BTreeLockNeededException e) {
				storage.acquireLock(transID, e, timeout, pathname);
			}
		}
	}

	byte[] getLastKey(Long transID, long dbk, long timeout, String pathname) throws Exception {
		while (true) {
			try {
				return m_btreeManager.getLastKey(transID, dbk, pathname);
			} catch (BTreeLockNeededException e) {
				storage.acquireLock(transID, e, timeout, pathname);
			}
		}
	}

	/**
	 * Tests for a specific key/value pair, whereas containsKey tests only the key.
	 */
	boolean contains(Long transID, long dbk, byte[] key, byte[] value, long timeout, String pathname) throws Exception {
		while (true) {
			try {
				return m_btreeManager.contains(transID, dbk, key, value, pathname);
			} catch (BTreeLockNeededException e) {
				storage.acquireLock(transID, e, timeout, pathname);
			}
		}
	}

	boolean containsKey(Long transID, long dbk, byte[] key, long timeout, String pathname) throws Exception {
		while (true) {
			try {
				return m_btreeManager.containsKey(transID, dbk, key, pathname);
			} catch (BTreeLockNeededException e) {
				storage.acquireLock(transID, e, timeout, pathname);
			}
		}
	}

	/**
	 * Returns whatever the manager returns for the put, retrying on missing locks as in advance.
	 */
	byte[] put(Long transID, long dbk, byte[] key, byte[] value, long timeout, String pathname) throws Exception {
		while (true) {
			try {
				return m_btreeManager.put(transID, dbk, key, value, pathname, true);
			} catch (BTreeLockNeededException e) {
				storage.acquireLock(transID, e, timeout, pathname);
			}
		}
	}

	void clear(Long transID, long dbk, long timeout, String pathname) throws Exception {
		while (true) {
			try {
				m_btreeManager.clear(transID, dbk, pathname, false);
				return;
			} catch (BTreeLockNeededException e) {
				storage.acquireLock(transID, e, timeout, pathname);
			}
		}
	}

	void delete(Long transID, long dbk, long timeout, String pathname) throws Exception {
		while (true) {
			try {
				m_btreeManager.delete(transID, dbk, pathname, false);
				return;
			} catch (BTreeLockNeededException e) {
				storage.acquireLock(transID, e, timeout, pathname);
			}
		}
	}

	/**
	 * The class name for AFT may be absent from the schema map; a null name still gives page type
	 * 102. The returned DBK is converted, so a DBK of 1 is handed back as oid 0.
	 */
	long allocateObject(Long transID, int size, int AFT, int fileNumber) throws IOException {
		String className = (String)m_schemaManager.AFTToClassName.get(new Integer(AFT));
		long dbk = storage.allocate(transID, AFT, classTypeToPageType(AFT, className), size);
		long oid = storageDBKtoPSE(dbk);
		trace("allocateObject called AFT: " + AFT + " size: " + size + " dbk "  + oid);
		m_allocateCount_statistics++;
		return oid;
	}
	
	/**
	 * Two specific type codes get page type 101, and classes whose names start with
	 * com.zenvenix.util.BTree get page type 100. Everything else, including a null class name, gets
	 * page type 102.
	 */
	public byte classTypeToPageType(int AFT, String className) {
		int pageType = 102;
		if (AFT == 12648450 || AFT == 12648463) {
			pageType = 101;
		} else if (className != null && className.startsWith("com.zenvenix.util.BTree")) {
			pageType = 100;
		} else {
			pageType = 102;
		}
		return (byte)pageType;
	}

	void backup(String backupPathname) throws IOException {
		storage.backup(backupPathname);
	}

	void deleteObject(Long transID, long oid, boolean isUpdating) throws IOException {
		trace("deleteObject called oid: " + oid);
		// The value returned by storage.delete is added to the deleted-bytes total.
		m_deletedBytes_statistics += storage.delete(transID, PSEToStorageDBK(oid));
		m_deletedCount_statistics++;
	}

	int getObjectSize(Long transID, long oid) throws IOException{
		trace("getObjectSize called oid: " + oid);
		return storage.get(transID, PSEToStorageDBK(oid)).getSize();
	}

	/**
	 * Fills toBeFilled from offset 0. A missing object raises ObjectNotFoundException, and a
	 * stored size that differs from the expected size raises an Error rather than an IOException.
	 * Read counters change only when both checks pass.
	 */
	void readObject(Long transID, long oid, byte[] toBeFilled, int size) throws IOException {
		trace("readObject called oid: " + oid + " buffer length: " + toBeFilled.length);
		IObjectInfo info = storage.get(transID, PSEToStorageDBK(oid), toBeFilled, 0);
		if (info == null) {
			throw new ObjectNotFoundException("Object " + ObjRefUtils.OIDString(oid) + " was not found.");
		}
		int s = info.getSize();
		if (size != s) {
			throw new Error("Size mismatch");
		}
		trace("readObject object size: " + size);
		trace("readObject done");	
		m_readBytes_statistics += size;
		m_readCount_statistics++;
	}

	void writeObject(Long transID, long oid, int size, byte[] value, int length, int AFT) throws IOException {
		trace("writeObject called oid: " + oid + " size: " + length);
		// Writes the first length bytes of value, and the write counters grow by length, not by
		// size.
		storage.update(transID, PSEToStorageDBK(oid), value, 0, length);
		trace("writeObject " + oid + " done");
		m_writeBytes_statistics += length;
		m_writeCount_statistics++;
	}

	/**
	 * Together with isForWrite: type 7 is a blocking write, 4 a non-blocking write, 5 a
	 * non-blocking read, and any other type a blocking read.
	 */
	private static boolean isNonBlocking(int transactionType){
		return (transactionType == 5 || transactionType == 4);
	}

	private static boolean isForWrite(int transactionType){
		return (transactionType == 7 || transactionType == 4);
	}
	
	Long createSnapshot() throws IOException{
		return storage.createSnapshot();
	}

	void deleteSnapshot(Long transactionID) throws IOException{
		storage.deleteSnapshot(transactionID);
	}

	/**
	 * Returns null without locking or counting when storage is closed. Otherwise the session lock
	 * is taken, exclusive for write types, before the storage transaction is started; if starting
	 * it fails, the lock is released again and the failure is rethrown as FatalInternalException.
	 */
	Long begin(int transactionType) { 
		trace("begin called transaction type: " + transactionType);
		try {
			if (!storage.isOpen()) {
				return null;
			}
			boolean isExclusive = isForWrite(transactionType);
			m_transactionCount_statistics++;
			m_lock.lock(ObjectManager.getCurrent(), isExclusive, isNonBlocking(transactionType));
			if (isExclusive) {
				return storage.begin();
			}
			return storage.beginReadonly();
		} catch (IOException e) {
			m_lock.unlock(ObjectManager.getCurrent());
			e.printStackTrace();
			throw new FatalInternalException("Could not begin a transaction: " + e.toString());
		}
	}

	/**
	 * The finally block releases the session lock taken by begin even when commit throws or
	 * storage is already closed. Per-object locks are not released here; main calls
	 * releaseAllLocks separately.
	 */
	void commit(Long transID) throws IOException { 
		trace("commit called.");
		try {
			if (storage.isOpen()) {
				storage.commit(transID);
			}
		} finally {
			m_lock.unlock(ObjectManager.getCurrent());
		}
	}

	/**
	 * Mirrors commit, but rolls the transaction back; the session lock is released in every case.
	 */
	void abort(Long transID) throws IOException { 
		trace("abort called.");
		try {
			if (storage.isOpen()) {
				storage.rollback(transID);
			}
		} finally {
			m_lock.unlock(ObjectManager.getCurrent());
		}
	}

	/**
	 * A missing map or missing flag leaves single-update mode off, and a non-Boolean value under
	 * that key fails the cast. The session lock is held exclusively and blocking for the whole
	 * open and is always released in the finally block.
	 */
	private void openDatabase(String pathname, boolean isForWrite, boolean createDatabase, HashMap pseProperties) throws IOException { 
		trace("openDatabase called file:  " + pathname + " openForWrite " + isForWrite);
		m_singleUpdateTransaction = false;
		Boolean singleUpdateFlag = null;
		if (pseProperties != null){
			singleUpdateFlag = (Boolean) pseProperties.get(SINGLE_UPDATE_TRANSACTION);
		}
		if (singleUpdateFlag != null){
			m_singleUpdateTransaction = singleUpdateFlag.booleanValue();
		}
		m_lock = new Lock(pathname, m_singleUpdateTransaction);
		m_dataFilePathname = pathname;
		// Only self-owned storage must be closed on entry; explicitly supplied storage is expected
		// to be open already.
		if (!(m_explicitStorageOpen ) && storage.isOpen()) {
			throw new FatalInternalException(m_dataFilePathname + " is already open. ");		
		}
		try {
			m_lock.lock(ObjectManager.getCurrent(), true, false);
			if ( !(m_explicitStorageOpen)) {
				storage.open(m_dataFilePathname, createDatabase, pseProperties == null ? new HashMap() : pseProperties);
			}
			// Fetched even for explicit storage, since every B-tree method depends on
			// m_btreeManager.
			m_btreeManager = storage.getBTreeManager();

		} catch (StorageFileDoesNotExistException e) {
			throw new com.zenvenix.DatabaseNotFoundException(e.getMessage());
		} catch (StorageFormatException e) {
			throw new com.zenvenix.DatabaseFormatException(e.getMessage());
		} catch (IOException e) {
			throwDatabaseException(e, isForWrite, createDatabase);
		} finally {
			m_lock.unlock(ObjectManager.getCurrent());
		}
	}



	/**
	 * Always throws. It checks the directory that holds the data file: a relative name such as
	 * "db" resolves to the current working directory, and a root path with no parent falls back to
	 * the separator. A missing directory gives AccessViolationException when creating and
	 * DatabaseNotFoundException otherwise; an unwritable directory fails when creating or writing;
	 * any other case reports the original exception text.
	 */
	private void throwDatabaseException(IOException e, boolean isForWrite, boolean createDatabase) {
		File f = new File(m_dataFilePathname);
		String parentPathname = new File(f.getAbsolutePath()).getParent();
		if (parentPathname == null) {
			parentPathname = File.separator;
		}
		f = new File(parentPathname);
		if (!f.exists()) {
			if (createDatabase) {
				throw new com.zenvenix.AccessViolationException("Directory " +f + " does not exist.");
			} else {
				throw new com.zenvenix.DatabaseNotFoundException("Directory " +f + " does not exist.");
			}
		}
		if ((createDatabase || isForWrite) && !f.canWrite()) {
			throw new com.zenvenix.AccessViolationException("Directory " + f + " is not writable.");
		}
		throw new com.zenvenix.AccessViolationException("Access violation for " + m_dataFilePathname +
			" Exception was " + e.toString());
	}

	/**
	 * Opens an existing database only; createDatabase is passed as false.
	 */
	void openDatabase(String pathname, boolean isForWrite, HashMap pseProperties, int databaseID, boolean isExplicitOpen) throws IOException { 
		openDatabase(pathname, isForWrite, false, pseProperties);
	}

	void closeDatabase() throws IOException { 
		trace("closeDatabase called");
		closeDatabase(ObjectManager.getCurrent());
	}

	/**
	 * The session argument is only traced; storage supplied through init is left open.
	 */
	void closeDatabase(Session s) throws IOException { 
		trace("closeDatabase called session:  " + s);
		if (!m_explicitStorageOpen) {
			storage.close();
		}
	}

	/**
	 * Only traces; no state is refreshed.
	 */
	void resync() {
		trace("resync called ");
	}

	void createDatabase(String pathname, HashMap pseProperties) throws IOException { 
		trace("createDatabase called file:  " + pathname);
		this.openDatabase(pathname, true, true, pseProperties);
	}

	String getPathname() { 
		trace("getPathname called return: " + m_dataFilePathname);
		return m_dataFilePathname; 
	}

	void destroyDatabase() throws IOException {
		trace("destroyDatabase called");
		storage.destroy();
	}

	long databaseGetSizeInBytes() {
		trace("databaseGetSizeInBytes called");
		try {
			return storage.getStorageSize();
		} catch (IOException e) {
			throw new FatalInternalException(e.toString());
		}
	}

	void checkLive(Long transID, long oid) {
		trace("checkALive called oid: " + oid);
		try {
			if (storage.get(transID, PSEToStorageDBK(oid)) == null)
				throw new ObjectNotFoundException("Object " + ObjRefUtils.OIDString(oid) + " was not found.");
		} catch (IOException e) {
			throw new FatalInternalException(e.toString());
		}
	}

	/**
	 * The header oid lives only in this field and is not read from or written to storage here.
	 */
	long databaseGetHeader() {
		trace("databaseGetSizeInBytes called");
		return m_databaseHeaderOID; 
	}

	void databaseSetHeader(long value) {
		trace("databaseSetHeader called");
		m_databaseHeaderOID = value; 
	}

	/**
	 * The objRef id is set before the lookup, so objRef is changed even when the object is
	 * missing. For array type codes the element count is the stored size divided by the element
	 * size; for example, 40 bytes of 8-byte elements gives 5.
	 */
	ObjectReference getObjRef(Long transID, long oid, Placement placement, MutatingObjRef objRef) throws IOException { 
		objRef.setObjectId(placement, oid);
		IObjectInfo info = storage.get(transID, PSEToStorageDBK(oid));
		if (info == null)
			throw new ObjectNotFoundException("Object " + ObjRefUtils.OIDString(oid) + " was not found.");
		int AFT = info.getClassType();
		int size = info.getSize();
		trace("getObjRef called oid: " + oid +
			" AFT: " + AFT +
			" size: " + size);
		objRef.AFTypeCode = AFT;
		if (Utilities.isArrayTypeCode(AFT)){
			objRef.arrayElementCount = size / objectAccess.arrayElementSize(AFT);
		}
		else {
			objRef.arrayElementCount = 0;
		}
		return objRef;
	}

	/**
	 * Passing -1 starts a new scan over a fresh id snapshot. Any other value only advances the
	 * shared cursor, so calls must follow one another, and a scan that has returned -1 must be
	 * restarted with -1. The cursor is per object, not per transaction.
	 */
	long nextValidOid(long oid) throws IOException {
		trace("nextValidOid called oid: " + oid);
		// An empty list ends the scan at once, so -1 is returned when storage holds no
		// ids.
		if (oid == -1) {
			m_idList = storage.getList();
			m_position = 0;
		}
		if (m_position == m_idList.length) {
			m_idList = null;
			return -1;
		}
		return storageDBKtoPSE(m_idList[m_position++]);
	}

	/**
	 * Returns the next oid whose stored size equals one of sizes; an empty sizes array matches
	 * nothing, so the scan runs to the end and returns -1.
	 */
	long nextValidOid(Long transID, long oid, int[] sizes) throws IOException {
		trace("nextValidOid with sizes called oid: " + oid);
		oid = nextValidOid(oid);
		while (oid != -1) {
			IObjectInfo info = storage.get(transID, PSEToStorageDBK(oid));
			if (info == null) {
				throw new ObjectNotFoundException("Object " + ObjRefUtils.OIDString(oid) + " was not found.");
			}
			int size = info.getSize();
			for (int i = 0; i < sizes.length; i++)
				if (size == sizes[i])
					return oid;
			oid = nextValidOid(oid);
		}
		return -1;
	}

	public boolean hasLock(Session s) {
		trace("hasLock called");
		return m_lock.hasLock(s);
	}


	/**
	 * Divides the stored size by the size of one element from linearRepSize, using integer
	 * division; an IOException becomes a RuntimeException.
	 */
	int getArrayElementCount(Long transID, long oid, int AFT) {
		try {
			IObjectInfo info = storage.get(transID, PSEToStorageDBK(oid));
			
			int len = m_schemaManager.linearRepSize(AFT, 1);
			int count = info.getSize() / len;
			trace("getArrayElementCount called return: " + count);
			return count;
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e.toString());
		}
	}
	void trace(String s) {
		if (DO_TRACE) {
			System.out.println("Storage: " + s);
		}
	}
	/**
	 * Always throws; this storage offers no collection pass.
	 */
	java.util.Properties GC(java.util.Properties props){
		throw new Error("Not supported");
	}
	/**
	 * Checks that the object exists, then returns the oid itself as the offset.
	 */
	public long getStorageOffset(Long transID, long oid) {
		try {
			IObjectInfo info = storage.get(transID, PSEToStorageDBK(oid));
			if (info == null)
				throw new ObjectNotFoundException("Object " + ObjRefUtils.OIDString(oid) + " was not found.");
			return oid;
		} catch (IOException e) {
			throw new FatalInternalException(e.toString());
		}
	}

	/**
	 * Serializable holder of an object's size, type code and bytes.
	 */
	public static class ObjectEntry implements java.io.Serializable {
		public int m_size;
		public int m_AFT;
		public byte[] m_rep;
		public ObjectEntry() {
		}
		ObjectEntry(int size, int AFT) {
			m_size = size;
			m_AFT =  AFT;
			m_rep = new byte[size];
		}
		/**
		 * Copies buf, so later changes to the caller's array do not reach m_rep.
		 */
		void setRep(byte[] buf) {
			m_rep = new byte[buf.length];
			System.arraycopy(buf, 0, m_rep, 0, buf.length);
		}
	}
	/**
	 * Always throws an Error, as does upgradeComplete, and getUpgradeType reports 0.
	 */
	void doInstanceBecome(long oid1, long oid2) {
		throw new Error("Used only for object schema upgrades.");
	}
	void upgradeComplete() throws IOException {
		throw new Error("Used only upgrades.");
	}
	int getUpgradeType() {
		return 0;
	}
	/**
	 * The storage adds its own metrics first, then the eight local counters are stored under the
	 * pathname plus a suffix. A null pathname yields keys starting with "null.". The counters are
	 * never reset here.
	 */
	void getMetrics(java.util.Properties props) {
		if (storage != null) {
			storage.getMetrics(props, m_dataFilePathname);
		}
		props.setProperty(m_dataFilePathname + ".allocateCount_statistics", new Long(this.m_allocateCount_statistics).toString());
		props.setProperty(m_dataFilePathname + ".deletedBytes_statistics", new Long(this.m_deletedBytes_statistics).toString());
		props.setProperty(m_dataFilePathname + ".deletedCount_statistics", new Long(this.m_deletedCount_statistics).toString());
		props.setProperty(m_dataFilePathname + ".readBytes_statistics", new Long(this.m_readBytes_statistics).toString());
		props.setProperty(m_dataFilePathname + ".readCount_statistics", new Long(this.m_readCount_statistics).toString());
		props.setProperty(m_dataFilePathname + ".writeBytes_statistics", new Long(this.m_writeBytes_statistics).toString());
		props.setProperty(m_dataFilePathname + ".writeCount_statistics", new Long(this.m_writeCount_statistics).toString());
		props.setProperty(m_dataFilePathname + ".transactionCount_statistics", new Long(this.m_transactionCount_statistics).toString());
	}

	int getNDeadOTEs() {
		trace("getNDeadOTEs called");
		return 0; 
	}

	/**
	 * Existence is checked before the type, so even type code 17 fails for a missing object.
	 */
	void validate(Long transID, long oid, int AFT) throws IOException {
		IObjectInfo info = storage.get(transID, PSEToStorageDBK(oid));
		if (info == null) {
			throw new ObjectNotFoundException("object " + ObjRefUtils.OIDString(oid) + " was not found.");
		}
		// type code 17 matches any referred-to type
		if (AFT == 17) {
			return;
		}
		int typeCode = info.getClassType();
		if (AFT != typeCode) {
			throw new ObjectException("the type: " + AFT + " associated with the reference, " +
				"does not match the type of the referred to object: " + typeCode);
		}
	}

	// storage DBK 1 corresponds to PSE oid 0
	private static long storageDBKtoPSE(long dbk) {
		if (dbk == 1)
			return 0;
		return dbk;
	}
	/**
	 * Inverse of storageDBKtoPSE: oid 0 becomes DBK 1 and any other oid passes through unchanged.
	 */
	private static long PSEToStorageDBK(long oid) {
		if (oid == 0)
			return 1;
		return oid;
	}
	/**
	 * When locking is traced, the object's type and class name are looked up without a transaction
	 * and passed along with the lock request. Otherwise both stay 0 and null. Storage lock
	 * exceptions are rethrown as the matching com.zenvenix exceptions.
	 */
	public void acquireLock(Object owner, long oid, int lockMode, long timeout) {
		try {
			int typeCode = 0;
			String className = null;
			if (TRACE_LOCKING) {
				try {
					// The lookup runs with a null transaction; on IOException the trace is printed
					// and the lock is still requested with type 0 and a null class name.
					IObjectInfo info = storage.get(null, PSEToStorageDBK(oid));
					typeCode = info.getClassType();
					className = (String)m_schemaManager.AFTToClassName.get(new Integer(typeCode));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// In single-update mode no per-object lock is requested, so none of the storage lock
			// exceptions can arise.
			if (!m_singleUpdateTransaction){
				storage.acquireLock(owner, PSEToStorageDBK(oid), lockModeToStorageLockMode(lockMode), timeout, typeCode, className);
			}
		} catch (DeadlockException e) {
			throw new com.zenvenix.DeadlockException(e.toString());
		} catch (LockTimeoutException e) {
			throw new com.zenvenix.LockTimeoutException(e.toString(), null, lockMode);
		} catch (LockWaitInterruptedException e) {
			throw new com.zenvenix.LockWaitInterruptedException(e.toString());
		}
	}
	public void releaseAllLocks(Object myOwner, boolean isUpdating) {
		// Skipped in single-update mode, since acquireLock took no per-object locks there.
		if (!m_singleUpdateTransaction){
			storage.releaseAllLocks(myOwner, isUpdating);
		}
	}
	public void releaseLock(Object owner, long oid) {
		if (!m_singleUpdateTransaction){
			storage.releaseLock(owner, PSEToStorageDBK(oid));
		}
	}

	// maps a PSE lock mode to the storage lock mode (1 shared, 2 exclusive)
	private static int lockModeToStorageLockMode(int lockMode) {
		// Only mode 7 yields 2; mode 6 and every other value yield 1, so for example 3 maps to
		// shared.
		int storageLockMode = 1;
		if (lockMode == 6) {
			storageLockMode = 1;
		} else if (lockMode == 7) {
			storageLockMode = 2;
		} 
		return storageLockMode;
	
	}
}
