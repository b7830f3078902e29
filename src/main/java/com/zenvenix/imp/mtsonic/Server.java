/*
 * Holds all storage state for the one database that can be open: the object table, the schema
 * manager and the current database. initialize must run first. It sets the object manager, builds
 * the schema manager and object access, loads the ObjectTable by class name and links them, and
 * the server and B-tree methods then forward to objectTable. Each IOException is routed to
 * IOFailure, which turns it into a BTreeEntryNotFoundException or an AbortException.
 * serverShutdown closes the table, nulls it and frees the static single-PSE slot.
 */
package com.zenvenix.imp.mtsonic;

import com.zenvenix.AbortException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Session;
import com.zenvenix.imp.DatabaseIdAndMode;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjRefUtils;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.BTreeEntryNotFoundException;
import com.bradetec.mtstorage.AbstractBTreeIterator;
import com.bradetec.mtstorage.BTreeKeyNotFoundException;
import com.bradetec.mtstorage.BTreeValueNotFoundException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The ObjectStore MT Sonic PSE Pro Server class: holds all internal state for the
 * MT Sonic storage system.
 * <p>
 * <B>Current implementation dependencies</B>
 * <LI>
 * Only one database per Server can be opened at a time in the current implementation.
 */
public final class Server extends com.zenvenix.imp.Server {

    /**
     * Created in initialize and set to null by serverShutdown; most methods dereference it
     * directly.
     */
    public ObjectTable objectTable;
    /**
     * Supplies record sizes for new objects and performs class become, rename and delete.
     */
    SchemaManager schemaManager;

    /**
     * Cleared on shutdown so that later lookups by name find nothing.
     */
    Hashtable databasesByName = new Hashtable();

    /**
     * The single open database; serverGetExtRef, serverGetDatabaseId and serverGetCounters test it
     * for null first.
     */
    Database currentDatabase = null;

    int nextDatabaseId = 1;

    /**
     * Starts at 7 and is only read and replaced through the auto-open accessors.
     */
    int autoOpenMode = 7;

    /**
     * Static, so it is shared by all Server instances; a second non-server initialize fails while
     * it is set.
     */
    private static boolean oneExists = false;
    private boolean isPSE = false;
    /**
     * Defaults to true and is replaced from a property in initialize; it drives
     * leaveBarriersDownAcrossTransactions and objectValid.
     */
    private boolean disableCrossTransactionCaching = true;

    /**
     * Starts at 1; each allocation returns the current value and then increments it.
     */
    private long nextTransactionId = 1;
    
    // --------------------- Server methods ---------------------------

    /** Called when disconnecting */
    @Override // Server
    public void serverShutdown(Session session) {
        // Allow re-use of the single PSE object manager slot.
        if (oneExists && isPSE)
            oneExists = false;

        // IOFailure always throws, so a failed close skips the clearing below.
        try {
            if (objectTable != null)
                objectTable.closeDatabase(session);
        } catch (IOException e) {
            IOFailure(e);
        }
        // cause subsequent gets to fail so that people don't use a closed db
        // by accident.
        databasesByName.clear();
        objectTable = null;
    }


    @Override // Server
    public com.zenvenix.imp.Database makeDatabase (int dbId, String pathName, int mode, ObjectManager om){
        // Database construction and lookup are delegated to Database.get with this server.
        return Database.get(this, dbId, pathName, mode, om);
    }

    @Override // Server
    public com.zenvenix.imp.Transaction makeTransaction (int type){
        return new Transaction (this, type, om);
    }

    @Override // Server
    public com.zenvenix.imp.GenericObject makeGenericObject (){
        return new GenericObject(om);
    }
    
    
    @Override // Server
    public int serverCreateDatabase( String pathName, int mode, HashMap parameters, int databaseId){

        // REVIEW: checks for databaseId match.

        return Database.serverCreateDatabase(this, pathName, mode, parameters, om);
    }

    @Override // Server
    public boolean serverOpenDatabase (String pathName, int mode, HashMap parameters, DatabaseIdAndMode idAndMode) {

        // REVIEW: check database pathName matches the one already open.

        return Database.serverOpenDatabaseByName (this, pathName, mode, parameters, om, idAndMode);
    }

    public int serverGetDatabaseId(String pathName) {
        try {
            // An exact string match is tried first. Canonical paths are compared next, so
            // "data/a.odb" matches the absolute form stored for the open database. An IOException
            // from canonicalization falls through to the not-open exception.
            if (currentDatabase != null &&
                (pathName.equals(currentDatabase.getPath()) ||
                                 // allow relative names
                 new File(currentDatabase.getPath()).getCanonicalPath().equals(new File(pathName).getCanonicalPath())))
                return currentDatabase.getDatabaseId();
        } catch (IOException e) {
            // treat it as not found.
        }

        throw new DatabaseNotOpenException("The database " + pathName + " is not open.");
    }

    /**
     *  Create an empty object.
     *
     * @param objRef An existing object to associate with the new reference.  If
     *        null, a mutating reference is created instead.
     * @param cl The cluster in which to allocate the object.
     * @param afTypeCode The type to which the object should belong.
     * @param nArrayElements Number of array elements in the array case.
     * @param objectSize Total object size to allocate.  For blob arrays this
     *        may be more than nElements.
     */
    public ObjectReference serverCreateEmptyObject (
	com.zenvenix.imp.Cluster cl,
	Object objRef,
	int afTypeCode,
	int nArrayElements,
	int objectSize) {

	// The schema manager computes the record length from the type and element count; objectSize is
	// passed separately because it may exceed that length.
	int recordLengthWithoutType = schemaManager.linearRepSize(afTypeCode, nArrayElements);
        long newOid = 0;
        try {
            newOid = objectTable.allocateObject(recordLengthWithoutType, afTypeCode, objectSize);
        } catch (IOException e) {
            IOFailure(e);
        }

        ObjectReference ref;
        // A null objRef yields a mutating reference; otherwise the reference is tied to the given
        // object.
        if (objRef == null) {
            ref = om.objRefFactory.createMutating(cl, newOid, afTypeCode, nArrayElements);
        } else {
	    ref = om.objRefFactory.create(objRef, cl, newOid, afTypeCode, nArrayElements);
        }

	return ref;
    }

    // Btree methods.  REVIEW:  add asserts to all .serverXXX() methods that db
    // is open.
    public long bTreeCreate(boolean paged, String name) {
       // Every bTree method forwards to objectTable with the tree name. The return after each
       // catch is never reached, because IOFailure always throws.
       try {
           return objectTable.createBTree(paged, name);
       } catch (IOException e) {
           IOFailure(e);
       }
       return 0; // dummy return to get compilation
    }

    public void bTreeRemove(long uid, byte[] key, byte[] value, String name) {
        try {
            // A missing key or value surfaces as BTreeEntryNotFoundException through IOFailure.
            objectTable.remove(uid, key, value, name);
        } catch (IOException e) {
            IOFailure(e);
        }
    }

    public byte[] bTreeRemove(long uid, byte[] key, String name) {
        try {
            return objectTable.remove(uid, key, name);
        } catch (IOException e) {
            IOFailure(e);
        }
        return null; // dummy return to get compilation
    }

    public byte[] bTreePut(long uid, byte[] key, byte[] value, String name) {
        try {
            // Returns whatever byte array the object table gives back for the key.
            return objectTable.put(uid, key, value, name);
        } catch (IOException e) {
            IOFailure(e);
        }
        return null; // dummy return to get compilation
    }

    public void bTreeClear(long uid, String name) {
        try {
            objectTable.clear(uid, name);
        } catch (IOException e) {
            IOFailure(e);
        }
    }

    public void bTreeDelete(long uid, String name) {
        try {
            objectTable.delete(uid, name);
        } catch (IOException e) {
            IOFailure(e);
        }
    }

    public byte[] bTreeGet(long uid, byte[] key, String name) {
        try {
            return objectTable.get(uid, key, name);
        } catch (IOException e) {
            IOFailure(e);
        }
        return null; // dummy return to get compilation
    }

    public byte[] bTreeGetFirstKey(long uid, String name) {
        try {
            return objectTable.getFirstKey(uid, name);
        } catch (IOException e) {
            IOFailure(e);
        }
        return null; // dummy return to get compilation
    }

    public byte[] bTreeGetLastKey(long uid, String name) {
        try {
            return objectTable.getLastKey(uid, name);
        } catch (IOException e) {
            IOFailure(e);
        }
        return null; // dummy return to get compilation
    }

    public boolean bTreeContains(long uid,byte[] key, byte[] value, String name) {
        try {
            return objectTable.contains(uid, key, value, name);
        } catch (IOException e) {
            IOFailure(e);
        }
        return false; // dummy return to get compilation
    }

    public boolean bTreeContainsKey(long uid,byte[] key, String name) {
        try {
            return objectTable.containsKey(uid, key, name);
        } catch (IOException e) {
            IOFailure(e);
        }
        return false; // dummy return to get compilation
    }

    public void bTreeAdvance(AbstractBTreeIterator iterator, String name) {
        try {
            // Moves the caller's iterator forward in place; nothing is returned.
            objectTable.advance(iterator, name);
        } catch (IOException e) {
            IOFailure(e);
        }
    }

    public void serverWriteLock(ObjectReference ref) {
	// Update access is checked before the object's location is locked with mode 7 and the table's
	// current timeout.
	currentDatabase.assureUpdate("write lock an object");
	objectTable.acquireLock(ref.getLocation(), 7, getLockTimeout(), true);
    }
  
     public long serverGetStorageOffset(ObjectReference ref) { 
                // The storage offset is read from the object table by the reference's location.
                return objectTable.getStorageOffset(ref.getLocation()); 
   }
  

    public byte[] serverGetExtRef (int dbId, int segId, int clusId, long offset) {
        if (currentDatabase == null) {
            throw new DatabaseNotOpenException("Attempt to acquire a lock on a segment when database is not open.");
        }
        // Only segment 0 and cluster 0 exist, so any other id is reported as an illegal object.
        if (segId != 0) {
            throw new ObjectNotFoundException("The segment id " + segId + " is illegal.");
        }
        if (clusId != 0) {
            throw new ObjectNotFoundException("The cluster id "  + clusId + " is illegal.");
        }
        currentDatabase.assureRead("get an external reference");
        // The buffer is exactly one encoded reference long. The offset is used as the object id,
        // and the reference is encoded at position 0.
        byte[] refData = new byte[om.objectAccess.referenceSize];
        try {
            MutatingObjRef ref = om.objRefFactory.createMutating();
            ObjectReference ref0 = objectTable.getObjRef(offset, currentDatabase.theSegment.theCluster,ref);
            // REVIEW: right thing to do?
            om.objectAccess.encodeObjRef(refData, 0, ref0);
        } catch (IOException e) {
            IOFailure(e);
        }
        return refData;
    }

    public String serverGetPathname(int databaseId) {
        // Only the open database's id resolves; any other id throws FatalInternalException.
        if (databaseId == currentDatabase.getDatabaseId()) {
            return currentDatabase.getPath();
        } else {
            throw new FatalInternalException("Getting a pathname for a closed database ID.");
        }
    }

    public int serverGetAutoOpenMode() {
        return autoOpenMode;
    }
    public void serverSetAutoOpenMode(int mode) {
        autoOpenMode = mode;
    }

    // Must be called on the server since it needs to get at the locks.
    public void serverAcquireLock(ObjectReference ref, int mode, int timeout) {
	// Mode 7 requires update access and other modes require read access; the caller's mode and
	// timeout are then passed to the object table lock.
	if (mode == 7) {
            currentDatabase.assureUpdate("acquire an update lock on an object");
        } else {
            currentDatabase.assureRead("acquire a lock on an object");
        }
	objectTable.acquireLock(ref.getLocation(), mode, timeout, true);
    }

    // --------------------- Non-storage system methods ---------------------------
    // Custom initialize method defined directly by the storage system.
    public void initialize(ObjectManager om, String modeString, boolean isServer, Properties connectionProps ){
        // A non-server instance claims the static slot. Until serverShutdown releases it, another
        // non-server initialize throws.
        if (!isServer) {
            // PSE
            if (oneExists)
                throw new FatalApplicationException("PSE allows only one object manager at a time");
            oneExists = true;
            isPSE = true;
        }
        
        this.om = om;
        // The schema manager and object access are built against this server and registered with
        // om before the table exists.
        schemaManager = new SchemaManager(this);
        ObjectAccess8ByteObjRefFormat objectAccess = new ObjectAccess8ByteObjRefFormat(this);
        om.setSMandOA(schemaManager, objectAccess);
        try {
            // The table is instantiated reflectively by class name; any of the three reflection
            // failures becomes FatalInternalException.
            objectTable = (ObjectTable)Utilities.findClass("com.zenvenix.imp.mtsonic.ObjectTable").newInstance();
        } catch (ClassNotFoundException e) {
            throw new FatalInternalException("Couldn't create ObjectTable instance: " + e);
        } catch (java.lang.InstantiationException e) {
            throw new FatalInternalException("Couldn't create ObjectTable instance: " + e);
        } catch (IllegalAccessException e) {
            throw new FatalInternalException("Couldn't create ObjectTable instance: " + e);
        }
        // The table receives the connection properties along with the schema manager and object
        // access.
        objectTable.init(schemaManager, objectAccess, connectionProps); 

        // NOTE: call after setting sm and oa
        objectAccess.setObjectTable(objectTable);
        // The server flag selects the reported product name, "PSE Pro" or "PSE".
        om.setStorageSystemInfo(isServer? "PSE Pro" : "PSE", "imp.mtsonic");

        connectionProps.put("com.zenvenix.product", isServer? "PSEPro" : "PSE");

        // The property defaults to "true" and is parsed with Boolean.valueOf. Any value other than
        // a case-insensitive "true", such as "yes", therefore enables cross-transaction caching.
        String disableStr = om.getProperty("com.zenvenix.disableCrossTransactionCaching", "true");
        connectionProps.put("com.zenvenix.disableCrossTransactionCaching", disableStr);
        disableCrossTransactionCaching = Boolean.valueOf(disableStr);
        // The immediate-strings setting is copied into the connection properties, defaulting to
        // "true".
        connectionProps.put("com.zenvenix.useImmediateStrings", om.getProperty("com.zenvenix.useImmediateStrings", "true"));
    }

    public void initialize(ObjectManager om, String productName, String clientServerName, int port, boolean isServer, Properties connectionProps){
    }

    // --------- Non-public ObjectManager methods implemented by the storage system -------------

    // Validate a reference against the object table; null references are skipped.
    protected void validate(ObjectReference ref) {
        // Null references are accepted without consulting the table.
        if (ObjRefUtils.isNull(ref)) {
            return;
        }
        try {
            // The table checks that the location holds an object of the stated type code.
            objectTable.validate(ref.getLocation(), ref.getAFTypeCode());
        } catch (IOException e) {
            IOFailure(e);
        }
    }
    
    // Fill in the lazy reference from the object table.
    public void elaborateLazyReference(MutatingObjRef finalRefReturn, boolean forWriting) {
        try {
            // The reference is filled in place from its own location and place.
            objectTable.getObjRef(finalRefReturn.location, finalRefReturn.place, finalRefReturn);
        } catch (IOException e) {
            IOFailure(e);
        }
    }

    void IOFailure(IOException e) {
        // Missing B-tree keys or values become BTreeEntryNotFoundException without a cause. Every
        // other IOException becomes an AbortException carrying the printed stack trace and the
        // cause. Callers depend on this method never returning.
        if (e instanceof BTreeKeyNotFoundException || e instanceof BTreeValueNotFoundException) {
            throw new BTreeEntryNotFoundException();
        } else {
            // REVIEW: more detail
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(os);
            e.printStackTrace(pw);
            pw.flush();
            throw new AbortException("An I/O exception occurred.\nStack trace at point of original failure:\n*****************************************\n" + os + "*****************************************\n", e);
            }
    }

    // -------- miscellaneous ----------------------------
    public SchemaManager debugGetSchemaManager() {
        return schemaManager;
    }

    /**
     * Returns the inverse of the caching flag, so the default setting keeps barriers from staying
     * down.
     */
    public boolean  leaveBarriersDownAcrossTransactions (){
	// configurable through com.zenvenix.disableCrossTransactionCaching.
	return !disableCrossTransactionCaching;
    }

    /**
     * Gives the same answer for every reference, based only on the caching flag.
     */
    public boolean objectValid (ObjectReference ref) {
	// References are not checked individually.
	return !disableCrossTransactionCaching;
    }
    
    public boolean supportsObjectCaching() {
        return true;
    }

    public boolean checkCachedObjectsValid() {
        // all cached objects are valid for use in a transaction.
        return true;
    }

    /**
     * Always true, whatever the reference or lock id.
     */
    public boolean checkCachedObjectValid(ObjectReference cachedRef, long cacheableLockIdForObject) {
        return true;
    }

    public boolean needObjectSizeForGetObjects() {
        return true;
    }

    public void serverEvolveSchema(String source, String target) {
        // Always throws ObjectStoreException.
        throw new ObjectStoreException("com.zenvenix.imp.mtsonic.Server.serverEvolveSchema() not yet implemented");
    }

    /**
     * Priority is fixed at 0, and the setter below ignores its argument.
     */
    protected int serverGetTransactionPriority() {
        return 0;
    }
    protected void serverSetTransactionPriority(int priority) {
    }

    public void serverInstanceBecome(ObjectReference instance, ObjectReference clonee) {
        // Update access is required before the table swaps the contents at the two locations.
        currentDatabase.assureUpdate("ObjectStore._instanceBecome()");
        objectTable.doInstanceBecome (instance.getLocation(), clonee.getLocation());
    }

    public void serverClassBecome(Hashtable renameMap) {
        // The class become, rename and delete operations each check update access first and then
        // delegate to the schema manager.
        currentDatabase.assureUpdate("ObjectStore._classBecome()");
        schemaManager.doClassBecome (renameMap);
    }
    public void serverRenameClass(String fromClass, String toClass) {
        currentDatabase.assureUpdate("ObjectStore._renameClass()");
        schemaManager.doRenameClass (fromClass, toClass);
    }
    public void serverDeleteClass(String className) {
        currentDatabase.assureUpdate("ObjectStore._deleteClass()");
        schemaManager.doDeleteClass (className);
    }

    protected void serverGetCounters(Properties result, boolean forClass) {
        // With no open database the result properties are left untouched.
        if (currentDatabase != null) {
            objectTable.getCounters (result, forClass);
        }
    }

    public com.zenvenix.Database getCurrentDatabase() {
        return currentDatabase;
    }

    long allocateTransactionId() {
        return nextTransactionId++;
    }

    public void join() {
    }

    public void leave() {
    }

    public int getCacheSize(){
        // Returns -1, since no cache size is tracked here.
        return -1;
    }

    public void setLockTimeout(int numSeconds){
	// The timeout is stored in the object table, and serverWriteLock reads it back through
	// getLockTimeout.
	objectTable.setLockTimeout(numSeconds);
    }
    
    public int getLockTimeout(){
        return objectTable.getLockTimeout();
    }

    public int getPageSize() {
        // Always throws, since this storage has no page concept.
        throw new ObjectStoreException("getPageSize is not implemented in PSE/PSE-PRO; no concept of pages");
    }
    
}
