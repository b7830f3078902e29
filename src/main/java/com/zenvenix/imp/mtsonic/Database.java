package com.zenvenix.imp.mtsonic;

import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.DatabaseRootAlreadyExistsException;
import com.zenvenix.DatabaseRootNotFoundException;
import com.zenvenix.DatabaseSegmentEnumeration;
import com.zenvenix.FatalInternalException;
import com.zenvenix.IncompatibleOpenModeException;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.SegmentException;
import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.Session;
import com.zenvenix.UpdateReadOnlyException;
import com.zenvenix.imp.DatabaseIdAndMode;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.OSHashtable;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * A database with exactly one segment (id 0). Its header array holds the root table, the schema
 * class count and the schema string. The server tracks one current database.
 */
final public class Database extends com.zenvenix.imp.Database {
        
    final Segment theSegment;  // The only segment of the database

    /********************************************************************
     INSTANCE DATA MEMBERS
     ********************************************************************/

    private Server sv;
    /**
     * Nonzero values are the modes named in getOpenModeName; 7 and 4 are the update modes.
     */
    private int openMode;  // 0 when the database is closed

    private Object[] header = null;  // The database's header object
    private static final int ROOT_TABLE_INDEX = 0;
    private static final int SCHEMA_CLASS_COUNT_INDEX = 1;
    private static final int SCHEMA_STRING_INDEX = 2;
    /**
     * Only slots 0 to 2 are used here; the header is allocated and decoded with this length.
     */
    private static final int HEADER_LENGTH = 8;


    /********************************************************************
     OPEN AND CLOSE
     ********************************************************************/

    public boolean serverOpenDatabaseByID(int openMode, HashMap options) {
        return openDatabaseByID(openMode, options, false);
    }

    public boolean serverOpenDatabaseByID(int openMode) {
        return openDatabaseByID(openMode, null, false);
    }

    
    public int serverDatabaseOpenMode() {
        if (openMode == 0)
            throw new DatabaseNotOpenException("Database is not open.");
        return openMode;
    }

    /** Backup the database to dbPath. */
    public void backup(String dbPath) {
        try {
            sv.objectTable.backup(dbPath);
        } catch (IOException e) {
            sv.IOFailure(e);
        }
    }

    /** Closes this database. */
    public void serverClose() {
        Transaction.assureNone("close a database");
        assureOpen("close a database");
        try {
            sv.objectTable.closeDatabase();
        } catch (IOException e) {
            sv.IOFailure(e);
        }
        sv.currentDatabase.openMode = 0;
        sv.currentDatabase = null;
    }

    /** Destroys this database. It must be open for update. */
    public void serverDestroy() {
        Transaction.assureNone("destroy a database");
        assureOpenUpdate("destroy a database");
        try {
            sv.objectTable.destroyDatabase();
        } catch (IOException e) {
            sv.IOFailure(e);
        }            
        sv.currentDatabase.openMode = 0;
        sv.currentDatabase = null;            
    }

    /** Returns the size of this database in bytes. It must be open. */
    public long serverGetSizeInBytes() {
        assureRead("get the size of a database");
        return sv.objectTable.databaseGetSizeInBytes();
    }


    /********************************************************************
     NAMED ROOTS
     ********************************************************************/

    /** Creates a named root with the given name. This database
        must be open for update, and must not have a root with
        the given name. */

    public void serverCreateRoot(String name, byte[] target) {
        assureUpdate("create a root");

        ObjectStore.fetch(header);
        // The root table is wrapped in a one-element array and is created lazily, so this slot is
        // null until the first root exists.
        Object[] dh = (Object[]) header[ROOT_TABLE_INDEX];
        OSHashtable rootTable;
        if (dh == null) {
            // Mark the header dirty before storing the new slot so the change is written at
            // commit.
            ObjectStore.dirty(header);
            rootTable = new OSHashtable(23);
            Object[] t = new Object[] { rootTable };
            ObjectStore.migrate(t, theSegment, false);                
            header[ROOT_TABLE_INDEX] = t;
        } else {
            ObjectStore.fetch(dh);
            rootTable = (OSHashtable) dh[ROOT_TABLE_INDEX];
        }        
        // Duplicate names are rejected before anything is migrated.
        if (rootTable.containsKey(name)) {
            throw new DatabaseRootAlreadyExistsException
                ("Database root " + name + " already exists.");
        }
        Object obj = om.getJavaReference(target, 0);
        // The copy is what gets migrated and is later destroyed by serverDestroyRoot, not the
        // caller's string.
        String newName = new String(name);
        ObjectStore.migrate(newName, theSegment, false);            
        // A null root value is stored as the root table itself
        if (obj == null) obj = rootTable;
        rootTable.put(newName, obj);
    }

    /** Destroys the root with the specified name.  This
        database must be open for update. */

    public void serverDestroyRoot(String name) {
        assureUpdate("destroy a root");        
        ObjectStore.fetch(header);
        Object[] dh = (Object[]) header[ROOT_TABLE_INDEX];
        if (dh != null) {
            ObjectStore.fetch(dh);
            OSHashtable rootTable = (OSHashtable) dh[ROOT_TABLE_INDEX];
            // Fetch the stored key object first so it can be destroyed once its entry is removed.
            Object key = rootTable.getKey(name, true /* client */);
            if (key != null) {
                rootTable.remove(name);                    
                ObjectStore.destroy(key);
                return;
            } 
        }
        throw new DatabaseRootNotFoundException
            ("Database root " + name + " was not found.");
    }

    /** Returns the value of the root with the specified name. 
        This database must be either open for update or open
        for read-only . */

    public byte[] serverGetRoot(String name) {
        assureRead("get a root");
        ObjectStore.fetch(header);
        Object[] dh = (Object[]) header[ROOT_TABLE_INDEX];
        if (dh != null) {
            ObjectStore.fetch(dh);
            OSHashtable rootTable = (OSHashtable) dh[ROOT_TABLE_INDEX];
            // A null value under a present key means the root's target was destroyed. This is
            // different from a null root, which is stored as the table itself.
            Object valObj = rootTable.get(name, true /* client */);
            if (valObj == null) {
                if (rootTable.containsKey(name, true)) {
                    throw new ObjectNotFoundException
                        ("root refers to destroyed object");
                }
            } else {
                // Map the sentinel back to null before encoding.
                if (valObj == rootTable) valObj = null;                    
                // The reference is encoded into a buffer of the object manager's reference size
                // and returned to the caller.
                byte [] target = new byte [om.objectAccess.referenceSize];
                om.putJavaReference(target, 0, valObj, (Cluster)
                                    getDefaultSegment().getDefaultCluster(),
                                    true /* systemCreated */);
                return target;
            }
        }                
        throw new DatabaseRootNotFoundException
            ("Database root " + name + " was not found.");
    }

    /** Changes the value of the root with the specified
        name.  This database must be open for update.  */

    public void serverSetRoot(String name, byte[] target) {
        assureUpdate("set a root");
        ObjectStore.fetch(header);
        Object[] dh = (Object[]) header[ROOT_TABLE_INDEX];
        if (dh != null) {
            ObjectStore.fetch(dh);
            OSHashtable rootTable = (OSHashtable) dh[ROOT_TABLE_INDEX];
            // Only existing roots can be set; new names must go through serverCreateRoot.
            if (rootTable.containsKey(name)) {
                Object newValObj = om.getJavaReference(target, 0);
                // A null value is stored as the root table, matching serverCreateRoot, so that
                // serverGetRoot can tell a null root from a missing name.
                if (newValObj == null) newValObj = rootTable;
                rootTable.put(name, newValObj);
                return;
            }
        }        
        throw new DatabaseRootNotFoundException
            ("Database root " + name + " was not found.");        
    }

    /** Returns an enumeration of the names of all roots in
        this database, or null if it has none.  This database must
        be open. */

    public Enumeration serverGetRoots() {
        assureRead("get all roots");
        ObjectStore.fetch(header);
        Object[] dh = (Object[]) header[ROOT_TABLE_INDEX];
        if (dh != null) {
            ObjectStore.fetch(dh);
            OSHashtable rootTable = (OSHashtable) dh[ROOT_TABLE_INDEX];
            // Enumerate a clone so that roots created or destroyed afterwards don't disturb the
            // caller's enumeration.
            rootTable = (OSHashtable) rootTable.clone();
            return rootTable.keys();
        } else return null;
    }

    /** Returns an enumeration of the values of all persistent roots in
        this database, or null if it has none.  This database must
        be open. */

    public Enumeration serverGetRootValues() {
        assureRead("get all root values");
        ObjectStore.fetch(header);
        Object[] dh = (Object[]) header[ROOT_TABLE_INDEX];
        if (dh != null) {
            ObjectStore.fetch(dh);
            OSHashtable rootTable = (OSHashtable) dh[ROOT_TABLE_INDEX];
            rootTable.get(name, true);
            rootTable = (OSHashtable) rootTable.clone();
            return rootTable.elements();
        } else return null;
    }

    /********************************************************************
     SEGMENTS
     ********************************************************************/

    /** Not supported: there is only one segment. */

    public com.zenvenix.imp.Segment serverCreateNewSegment() {
        assureUpdate("create a segment");
            throw new SegmentException
                ("Creating multiple segments is not supported " +
                 "in the Pro version.");
    }

    /** Get default segment. */
    public com.zenvenix.Segment getDefaultSegment() {
        synchronized (om.checkCurrent()) {
            om.assureTransactionCompatible(6);
            assureRead("get default segment");
            return theSegment;  // The single segment.
        }
    }

    public boolean serverCheckSegment(int segmentId) {
        assureRead("check a segment");
        if (segmentId != 0)
            throw new SegmentNotFoundException
                ("Segment " + segmentId + " was not found.");            
        return false;
    } 

    /** Returns the segment with the specified id, which must be 0. */

    public com.zenvenix.imp.Segment serverCreateExistingSegment(int segmentId) {
        if (segmentId != 0)
            throw new SegmentException
		("Using a non-default segment is not supported " +
		 "in the Pro version.");            
        return theSegment;
    }


    /********************************************************************
     MISC UNSUPPORTED
     ********************************************************************/

    /** Exporting objects is not supported; always throws ObjectException. */

    public MutatingObjRef serverExportObject(ObjectReference obj, int flags) {
        throw new ObjectException
	    ("Exporting objects is not supported in the Pro version.");
    }


    /** Destroys an object ("destroy" here means "destroy the external
        representation of the persistent object", not "destroy the
        Java or Fast or whatever object that here is represented by a
        generic handle."). */

    public void serverDestroyObject(ObjectReference obj) {
        assureUpdate("destroy an object");
	try {
	    sv.objectTable.deleteObject(obj.getLocation(), true);
	} catch (IOException e) {
	    sv.IOFailure(e);
	}	
    } 

    /** Returns the ID of the default segment. This
        database must be open. */

    public int serverGetDefaultSegmentId() {
        assureOpen("get the default segment");
        return 0;
    }

    /** Sets the ID of the default segment. This
        database must be open. The argument is ignored, since there
        is only one segment. */

    public void serverSetDefaultSegmentId(int segmentId) {
        assureOpen("set the default segment");            
    }

    /** Returns an enumeration over the ID of the only existing
        segment.  This database must be open. */

    public DatabaseSegmentEnumeration serverGetSegments() {
        assureRead("get all segments");
        int[] segData = new int[1];
        // Segment 0 is the only segment.
        segData[0] = 0;         
        return new com.zenvenix.imp.DatabaseSegmentEnumeration(om, this, segData);
    }

    /** Do garbage collection - PSE and PSE-Pro only */
    public Properties serverGC(Properties options) {
        Properties props;
        com.zenvenix.Transaction t = null;        
        try {
            // Garbage collection opens the database in mode 7 (update) and runs in its own update
            // transaction. The finally block aborts any transaction still active and closes the
            // database, but only while a session exists.
            openDatabaseByID(7, null, true);
            t = Transaction.begin(7);
            props = sv.objectTable.GC(options);
            t.commit();
        }
        finally {
            if (Session.getCurrent() != null) {
                if (t != null && t.isActive()) {
                    t.abort();
                }
                if (isOpen()) close();
            }
        }
        return props;
    }

    /** Installs types for the specified codes. DEDCallouts not supported in PSE. */
    public void serverInstallTypes(int[] typeIds, int[] typeCodes) {
        throw new ObjectStoreException
            ("Database.installTypes() is not supported in PSE or PSE Pro.");
    }


    /********************************************************************
     SCHEMA EVOLUTION
     ********************************************************************/

    /** Returns an array of the class names in the schema. */

    public String[] serverGetSchemaClasses() {
        return sv.schemaManager.getAllClasses();
    }

    /** Returns the number of classes currently in the schema, without
        doing a transaction check. */

    public int serverGetSchemaClassCount() {
        return sv.schemaManager.getClassCount();
    }


    /** Returns the schema string. */

    public String serverGetSchemaString() {
        return sv.schemaManager.getCurrentSchemaString();
    }


    /** Upgrades the schema. */

    public void serverUpgradeSchema(String[] classes) {
        sv.schemaManager.upgradeSchema(classes);
    }
    

    /********************************************************************
     CONNECTIVITY
     ********************************************************************/

    /**
     * Causes this database to be affiliated with another database; PSE
     * throws ObjectStoreException.
     */
    public void serverAffiliate(int dbId, boolean readOnly) {
        throw new ObjectStoreException
            ("Database.affiliate() is not supported in PSE or PSE Pro.");
    }

    /**
     * Returns an iterator over the databases affiliated with this
     * database; PSE throws ObjectStoreException.
     */
    public Iterator serverGetAffiliatedDatabases() {
        throw new ObjectStoreException
            ("Database.getAffiliatedDatabases() is not supported in PSE or PSE Pro.");
    }

    /** @param openModeForUpgrade A Session constant. */
    public void serverAcquireLock(int openModeForUpgrade, int lockWaitMode) {
        // Mode 7 is update and needs an update transaction; every other mode only needs a read
        // check.
        if (openModeForUpgrade == 7) {
            assureUpdate("acquire an update lock on a database");
        } else {
            assureRead("acquire a lock on a database");            
        }
    }

    /* Returns the number of dead (unused but not yet deleted) objects
       in the database. */
    public int serverGetNDeadObjects() {
        return sv.objectTable.getNDeadOTEs();
    }
    
    
    /**
     * Force this database to reload its data from disk.
     */
    public void serverResync() {
        sv.objectTable.resync();
    }    
    

    /********************************************************************
     IMPLEMENTATION METHODS AND CONSTRUCTOR
     ********************************************************************/

    /** Creates a database, writes its header in an update transaction
        and returns its id. No transaction may be in progress. */

    static int serverCreateDatabase
        (Server sv, String path, int openMode, HashMap options,
         ObjectManager om) {
        Transaction.assureNone("create a database");
        try {
            sv.objectTable.createDatabase(path, options);
        } catch (IOException e) {
            sv.IOFailure(e);
        }
        // An already registered path reuses its Database object and marks it open for update;
        // otherwise a new id is taken from the server counter.
        Database db = (Database) sv.databasesByName.get(path);
        if (db == null) {
            db = new Database(sv, sv.nextDatabaseId++, path, 7, om);
        } else {
            db.openMode = 7;
        }
        com.zenvenix.Transaction t = Transaction.begin(7);

        // Root table slot starts null. The schema string is wrapped in a one-element array so it
        // can be replaced later by dirtying the wrapper.
        db.header = new Object[HEADER_LENGTH];
        db.header[SCHEMA_CLASS_COUNT_INDEX] = new Integer(0);
        String[] schemaString = new String[]
                                           { "" };
        db.header[SCHEMA_STRING_INDEX] = schemaString;
        // The header must be migrated first so that it has a location to record as the database
        // header.
        ObjectStore.migrate(db.header, db.theSegment.theCluster, false);            
        ObjectReference objRef = om.getObjRef(db.header);
        sv.objectTable.databaseSetHeader(objRef.getLocation());
        
        sv.schemaManager.beginTransaction(db);
        sv.currentDatabase = db;
        t.commit();

        return db.getDatabaseId();
    }

    private static void checkOpenMode(int openMode) {
        // Only modes 3 to 7 are accepted. Mode 10 gets its own message; anything else, including 8
        // and 99, is invalid here.
        switch (openMode) {              
        case 10:
            throw new IllegalArgumentException
                ("PSE does not support the MULTI_DB_MVCC database open mode.");
        case 6:                
        case 5:                
        case 7:      
        case 4:   
        case 3:      
            return;
        }
        throw new IllegalArgumentException
            ("Invalid database open mode: " + openMode);
    }

    static boolean serverOpenDatabaseByName
        (Server sv, String path, int openMode, HashMap options,
         ObjectManager om, DatabaseIdAndMode dOut) {
        Database db = (Database) sv.databasesByName.get(path);
        if (db == null) {
            // An unknown path gets a closed (mode 0) Database; the constructor registers it by
            // path.
            db = new Database(sv, sv.nextDatabaseId++, path, 0, om);
        }
        boolean retval = db.serverOpenDatabaseByID(openMode, options);
        // dOut receives openMode as passed, so mode 8 is reported as 8 rather than as the resolved
        // mode.
        dOut.set(db.getDatabaseId(), openMode);
        return retval;            
    }

    // Loads the header of the open database into the current transaction
    void makeInUse() {
        // The header location comes from the object table. It is wrapped in a reference typed as
        // an array of HEADER_LENGTH elements so that decoding yields the Object[] header.
        long dbLoc = sv.objectTable.databaseGetHeader();
        MutatingObjRef mobj = om.objRefFactory.createMutating();
        mobj.setObjectId(getDefaultSegment(), dbLoc);
        mobj.AFTypeCode = Utilities.makeArrayTypeCode
            (1, 100);
        mobj.arrayElementCount = HEADER_LENGTH;
            
        byte[] arrayTarget = new byte[om.objectAccess.referenceSize];
        om.objectAccess.encodeObjRef(arrayTarget, 0, mobj);
        header = (Object[]) om.getJavaReference(arrayTarget, 0);
        sv.schemaManager.beginTransaction(this);
    }

    static Database get
        (Server sv, int dbId, String path, int openMode, ObjectManager om) {
        // Fast path: the current database is matched by id without a path lookup.
        if (sv.currentDatabase != null &&
            dbId == sv.currentDatabase.getDatabaseId()) {
            return sv.currentDatabase;
        } else {            
            Database db = (Database) sv.databasesByName.get(path);
            if (db != null) {
                // A cached database must match both the id and the mode, or a
                // FatalInternalException is thrown.
                odiAssert(dbId == db.databaseId && openMode == db.openMode);
                return db;
            } else {
                // A path not yet seen is only expected for a closed database.
                odiAssert(openMode == 0);
                return new Database(sv, dbId, path, openMode, om);
            }
        }
    }

    protected com.zenvenix.imp.Server getServer() {
        return sv;
    }

    /** Throws DatabaseNotOpenException if this database isn't open. */
    void assureOpen(String msg) {
        if (openMode == 0)
	    throw new DatabaseNotOpenException
		("Attempt to " + msg + " for database " + name + " which " +
		 "is not open.");
    }

    /** Checks for open transaction. */
    void assureRead(String msg) {
        Transaction.assure(msg);
        assureOpen(msg);
    }
            
    /** Checks for open update transaction. */
    void assureUpdate(String msg) {
        Transaction.assureUpdate(msg);
        assureOpenUpdate(msg);
    }

    /** Throws UpdateReadOnlyException if this database isn't open for update. */
    void assureOpenUpdate(String msg) {
        assureOpen(msg);
        // Only modes 7 (update) and 4 (update non-blocking) allow writes.
        if (openMode != 7 &&
            openMode != 4) {
	    throw new UpdateReadOnlyException
		("Attempt to " + msg + " for database " + name +
		 " which is not open for update.");
        }
    }


    /** Returns and sets the schema class count kept in the header. */
    int getSchemaClassCount() {
        ObjectStore.fetch(header);
        return ((Integer) header[SCHEMA_CLASS_COUNT_INDEX]).intValue();
    } 
    void setSchemaClassCount(int n) {
        // Dirty before assigning so that the new count is persisted.
        ObjectStore.dirty(header);
        header[SCHEMA_CLASS_COUNT_INDEX] = new Integer(n);
    } 

    /** Returns and sets the schema string kept in the header. */
    String getSchemaString() {
        ObjectStore.fetch(header);
        String[] schemaString = (String[]) header[SCHEMA_STRING_INDEX];
        ObjectStore.fetch(schemaString);
        return schemaString[0];
    } 
    void setSchemaString(String newSchemaString) {
        ObjectStore.fetch(header);
        String[] schemaString = (String[]) header[SCHEMA_STRING_INDEX];
        ObjectStore.dirty(schemaString);
        // Order matters: dirty the wrapper, destroy the old string, then store the new one, so the
        // old string does not stay in the database.
        ObjectStore.destroy(schemaString[0]);
        schemaString[0] = newSchemaString;
    } 

    public ObjectTable debugGetObjectTable() { return sv.objectTable; }
    public boolean hasLock(Session s) { return sv.objectTable.hasLock(s); }

    /**
     * Registers itself in databasesByName under path; a later construction with the same path
     * replaces the entry.
     */
    private Database(Server sv, int dbId, String path, int openMode, ObjectManager om) {
        super(dbId, path, om);
        this.sv = sv;
        this.openMode = openMode;
        this.theSegment = new Segment(sv, this, 0, om);
        sv.databasesByName.put(path, this);
    }

    private static void odiAssert(boolean predicate) {
	if (!predicate) throw new FatalInternalException("Assertion violated.");
    }

    private void checkOpenModeCompatible(int newOpenMode) {
        // Compatible means identical; any different mode throws, even read-only against update.
        if (newOpenMode != openMode) {
	    throw new IncompatibleOpenModeException
		("Attempt to open database \"" + getPath() +
		 "\" with open mode " + getOpenModeName(newOpenMode) + 
		 ", but it is already open with incompatible open mode " +
		 getOpenModeName(openMode) + ".");
	}
    }

    private static String getOpenModeName(int openMode) {
        switch (openMode) {
        case 3:
            return "MVCC";
        case 10:
            return "MULTI_DB_MVCC";
        case 7:
            return "update";
        case 4:
            return "update non-blocking";
        case 6:
            return "read-only";
        case 5:
            return "read-only non-blocking";
        default:
            return "[unknown]";
        }
    }

    public java.lang.String serverGetHostName() {
        return null;
    }

    /** Returns true if this database is already open with a compatible
        open mode. Open mode 8 uses the server's auto-open mode; 99 there
        means no automatic open. */
    private boolean openDatabaseByID(int openMode, HashMap options, boolean internalUse) {
        // Mode 8 on an already open database returns true without checking the mode.
        if (openMode == 8) {
            if (this.openMode != 0) {
                return true;
            }
            openMode = sv.autoOpenMode;
            // This database is closed here, so assureOpen throws DatabaseNotOpenException.
            if (openMode == 99) {
                assureOpen("open a database");
                return false;
            }
        }
        if (this.openMode != 0) {
            // Already open: a mismatched mode throws; otherwise report it as already open.
            checkOpenModeCompatible(openMode);
            return true;
        }

        checkOpenMode(openMode);
        boolean isUpdate = 
            (openMode == 7 || openMode == 4);

        try {
            // The MVCC flag is set only for mode 3. Options may be null.
            sv.objectTable.openDatabase(name, isUpdate, openMode == 3, options, 0, internalUse);
        } catch (IOException e) {
            sv.IOFailure(e);
        }

        // Opening makes this the server's current database.
        sv.currentDatabase = this;
        sv.currentDatabase.openMode = openMode;
            
        // The header is loaded now only inside a transaction, since makeInUse reads persistent
        // objects.
        if (Transaction.inTransaction()) makeInUse();
        return false;
    }
}
