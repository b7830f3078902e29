/*
 * Maps Java objects to stored objects for one session and moves their contents between memory and
 * the server. An object table (OT) holds each association and the object's read and write
 * barriers. Generic objects carry contents: flushContents writes a Java object into one, and
 * initializeContents fills a Java object from one. Static entry points find the thread's current
 * session and call its synchronized instance methods. The constructor builds the reference
 * factory, server and table, and setSMandOA must supply the schema manager and object access
 * before any encoding. A transaction runs begin, then commit or commitInternal and finalizeCommit,
 * or abort; each applies a retain type, and contents may be cached across transactions under a
 * 0–255 transaction index.
 */
package com.zenvenix.imp;

import com.zenvenix.ChangeSynchronization;
import com.zenvenix.ClassInfo;
import com.zenvenix.ClassNotRegisteredException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.ExternalReference;
import com.zenvenix.FatalApplicationException;
import com.zenvenix.FatalInternalException;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.NoSessionException;
import com.zenvenix.NoTransactionInProgressException;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectNotPersistenceCapableException;
import com.zenvenix.ObjectNotPersistentException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreConstants;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.Persistent;
import com.zenvenix.Placement;
import com.zenvenix.Session;
import com.zenvenix.TransactionInProgressException;
import com.zenvenix.TransactionSynchronization;
import com.zenvenix.UpdateReadOnlyException;
import com.zenvenix.WrongSessionException;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

public final class ObjectManager extends Session implements TypeCodeConstants, ObjectStoreConstants {

    /**
     * The transaction in progress, or null between transactions. Many methods test it: dirty and
     * destroy may skip the transaction check, and evict picks the outside-transaction path.
     * Handler loops re-check it to notice that a callback ended the transaction.
     */
    Transaction	    tx;
    public Server sv;

    /**
     * Object table that pairs references with Java objects. It also keeps the dirty, readable,
     * writable and oldest-first cached lists that commit, abort and the cache code walk.
     */
    private  ObjectTable OT;

    /**
     * Supplied by setSMandOA and cleared in terminateInternal; type codes, class info and
     * reference-offset enumerations all come from here.
     */
    public SchemaManager	schemaManager;
    private String serverHost;

    public ObjectAccess objectAccess;
    /**
     * Pool of reusable generic objects; terminateInternal clears it.
     */
    Pool	theGOPool = new Pool(new GenericObjectFactory());

    /** setup at connection time */
    private String productNameString;
    /**
     * Set with productNameString through setStorageSystemInfo and read back by the static
     * storageSystemName.
     */
    private String storageSystem;
    public int product;


    // variables needed to support lazy creation of referenced objects
    // while dirty objects are flushed during commit.
    boolean createObjectsLazily = false;

    // use hash table so we can quickly check membership.
    private Hashtable lazyArrayRefObjects = null;

    // Property list for session specific properties
    Properties plist = null;

	// This is the transaction retain type for the last transaction
	private int lastTransactionRetainType = ObjectStore.RETAIN_STALE;

	// Default values for commit and abort retain values
	int	defaultAbortRetain = ObjectStore.RETAIN_HOLLOW;
	/**
	 * Both the commit and abort defaults start as RETAIN_HOLLOW and are exposed only through
	 * getDefaultCommitRetain and getDefaultAbortRetain.
	 */
	int	defaultCommitRetain = ObjectStore.RETAIN_HOLLOW;

    // This is used during flushContents to return the reference to the
    // object being flushed. If it is not null, then we're currently in
    // the scope of flushContents.
    private ObjectReference flushedObjectReference;

    public static final int ANY_ALIGNMENT = 0;

    // reusable buffer for the characters of Strings; reallocated if needed.
    private char[] charBuffer = new char[128];

    // the number of newly persistent objects in the current transaction
    private int newObjectCount = 0;

    // counters for performance monitoring
    private int countFetch = 0;
    /**
     * These counters only ever increase until getCounters(true) reports them and sets them back to
     * zero.
     */
    private int countDeepFetch = 0;
    private int countDirty = 0;
    private int countEvict = 0;
    private int countCommit = 0;
    private int countAbort = 0;
    private int countFlushContents = 0;
    private int countCacheContents = 0;
    private int countClearContents = 0;
    private int countInitializeContents = 0;
    private int countInitializeContentsFromCache = 0;
    private int countClientInvalidatedObjects = 0;
    private int countCreate = 0;
    private int countMigrateEmpty = 0;
    private int countMigrateFull = 0;
    private int countResolveLazyRefs = 0;
    private int countGetLazyRefs = 0;

    /**
     * Created in the constructor before the server. createMutating builds tempObjRef here, and
     * also builds the snapshot that fetchStringWrapperOrBuiltin uses to save tempObjRef.
     */
    public ObjectReferenceFactory objRefFactory = null;
    /**
     * Null until set explicitly or until getPlacementForSerial first falls back to the server's
     * current database.
     */
    private Placement placementForSerial;

    // object caching support
    boolean cachingIsDisabled;
    /**
     * Cached contents older than this many transactions are dropped at each begin. The constructor
     * caps it at 255 because transaction indexes wrap at 256.
     */
    int txnAgeForCaching = 100;
    /**
     * Upper bound for cachedObjectCount; once it is reached, cacheContents must evict the oldest
     * cached object before it can cache another.
     */
    int maxCachedObjects = 5000;
    /**
     * Raised by cacheContents and lowered by decrementCachedObjectCount, which clamps it at zero.
     */
    private int cachedObjectCount = 0;
    /**
     * Set when the oldest cached object was itself cached in the current transaction, so nothing
     * can be evicted. Later cache attempts in the same transaction then fail at once instead of
     * scanning again.
     */
    private boolean cacheFullForThisTxn = false;
    /**
     * Transaction index for which cacheFullForThisTxn was last valid. A different current index
     * clears the flag.
     */
    private short checkCacheFullForTxnIndex = 0;
    /**
     * Server transaction id recorded for each of the 256 transaction indexes at begin.
     * initializeObjectFromCache passes the id stored at an object's cache index to the server to
     * check that its cached contents are still valid.
     */
    long[] transactionIds = new long[256];

    /**
     * The transaction index of the current transaction.
     */
    short currentTransactionIndex = 0;

    /**
     * Cached-object iterators still open. Each adds itself on creation and removes itself in
     * terminate; begin terminates all of them.
     */
    private Stack cachedObjectIterators = new Stack();

    /**
     * Single scratch reference shared by createHollowObject, resolveLazyReference,
     * doInstanceBecome and remapObjectInternal. Any of them may overwrite it, so callers must not
     * keep its value across such calls.
     */
    private MutatingObjRef tempObjRef;

    // state variables for last used cluster
    private int lastDatabaseId = -1, lastSegmentId, lastClusterId;
    /**
     * One-entry cache for getPlacement, keyed by lastDatabaseId, lastSegmentId and lastClusterId.
     * The -1 starting database id makes the first lookup miss.
     */
    private com.zenvenix.Cluster lastCluster;

    /** Transaction synchronization handlers */
    Vector transactionSynchronizationHandlers = null;
    /**
     * Holds those transaction handlers that also implement ChangeSynchronization. Set back to null
     * when the last one is removed.
     */
    Vector changeSynchronizationHandlers = null;

    /**
     * True only in a transaction of type 7 or 4 that has change handlers. commitInternal turns it
     * off before the beforeCompletion callbacks, so changes the handlers make raise no change
     * callbacks.
     */
    boolean changeSynchronizationEnabled = false;


    // --------------------------------------------------------------------
    // static contexts for this class
    // --------------------------------------------------------------------

    /**
     * Pull the object to the client, and initialize its
     * contents. Does nothing if no session is current.
     */
    public static void fetch(Object object) {
        // findCurrent returns null rather than throwing, so this overload works without a session.
        // fetchObject checks the transaction only when contents really must be loaded.
        ObjectManager session = findCurrent();
        if (session != null) { // OK operation outside of transaction.
            session.fetchObject(object);
        }
    }

    /**
     * Pull the object to the client, and initialize its
     * contents. Requires a transaction that allows reading.
     */
    public static void fetch(IPersistent object) {
        // Unlike the Object overload, this throws without a session or a read-compatible
        // transaction, even when the object is already fetched.
        ObjectManager session = assureCurrent(6);
        session.fetchObject(object);
    }

    /**
     * Fetches the object and the objects reachable from it. Objects
     * deeper than 100 references are queued and fetched from the queue,
     * so the recursion depth stays bounded. Only persistent objects can
     * be deep-fetched; call migrate on transient objects first.
     */
    public static void deepFetch(Object object) {
        if (object == null) return;
        if (!(object instanceof IPersistent) && !Utilities.isArray(object)) {
            return; // nothing to traverse
        }
        // A persistent-capable object requires a session and throws without one; an array
        // tolerates a missing session and is simply skipped.
        ObjectManager session = (object instanceof IPersistent) ?
                assureCurrent() : findCurrent();
        if (session == null) return;

        if (session.isPersistentObject(object)) {
            // Both sets compare by reference identity, so objects that are equal but distinct are
            // each traversed. visited stops cycles, and pending holds objects cut off at the depth
            // limit.
            final IdentitySet visited = new IdentitySet(53);
            final IdentitySet pending = new IdentitySet(53);
            synchronized (session) {
                // Example: for a chain of 250 linked objects, this call fetches distances 0–99 and
                // parks the object at distance 100 in pending. The loop below then fetches
                // 100–199, then 200–249.
                session.deepFetchObject(object, visited, pending, 100);
                while (!pending.isEmpty()) {
                    // objects that were beyond the depth limit
                    session.deepFetchObject(pending.pop(), visited, pending, 100);
                }
            }
        } else {
            // Reached for arrays, and for persistent-capable objects, that have no persistent
            // reference.
            throw new ObjectStoreException("deepFetch for transient objects not " +
                    "implemented yet. Call migrate on the object first.");
        }
    }

    /**
     * Declare that the object is (or will be) changed during the
     * transaction. Does nothing if no session is current or the object
     * is not persistent.
     * @param object the persistent object (or array) that will be
     * modified in this session's transaction.
     */
    public static void dirty(Object object) {
        // Silently ignored without a session; dirtyObject itself returns for objects that are not
        // persistent.
        ObjectManager session = findCurrent();
        if (session != null) {
            session.dirtyObject(object);
        }
    }

    /**
     * Declare that the object is (or will be) changed during the
     * transaction. Requires an update transaction, unless no transaction
     * is in progress and the last one retained objects for update.
     */
    public static void dirty(IPersistent object) {
        ObjectManager session = assureCurrent();
        // The transaction check is skipped only when no transaction is open and the last commit or
        // abort used RETAIN_UPDATE; dirtyObject repeats the same decision.
        if (session.tx != null ||
                session.lastTransactionRetainType != ObjectStore.RETAIN_UPDATE) {
            session.assureTransactionCompatible(7);
        }
        session.dirtyObject(object);
    }

    /**
     * Return <code>true</code> if the object's contents are currently cached
     * locally, else <code>false</code>.
     */
    public static boolean isCached(Object object) {
        // Locks the session so the barrier and cache flags are read in a consistent state.
        ObjectManager session = assureCurrent();
        synchronized (session) {
            return session.isCachedObject(object);
        }
    }


    /**
     * Evict all objects of the current session with the given retain type.
     * Also supports retainType <code>ObjectStore.RETAIN_TRANSIENT</code>.
     */
    public static void evictAll(int retain) {
        // RETAIN_TRANSIENT is accepted here, unlike in evict.
        checkRetain(retain, false, true);
        ObjectManager session = findCurrent(); // can be outside a transaction
        if (session == null) return;
        synchronized (session) {
            // Inside a transaction, a checkpoint (commitInternal with checkpoint true) first
            // writes every dirty object with the given retain type.
            boolean outsideTx = session.tx == null;
            if (!outsideTx) {
                session.commitInternal(retain, true);
                // After a RETAIN_READONLY checkpoint nothing more is evicted, so all objects stay
                // readable for the rest of the transaction.
                if (retain == ObjectStore.RETAIN_READONLY) {
                    // the checkpoint leaves all objects readable
                    return;
                }
            }

            // Walks every object in the table, clean or dirty.
            Enumeration objects = session.OT.getObjects();
            while (objects.hasMoreElements()) {
                Object object = objects.nextElement();
                if (outsideTx) {
                    session.evictObjectOutsideTransaction(object, retain);
                } else {
                    session.evictObject(object, retain);
                }
            }
            // Once every object has been made stale inside a live transaction, the server's
            // after-begin step is run again.
            if (!outsideTx && retain == ObjectStore.RETAIN_STALE) {
                // in a transaction and staling all objects
                session.tx.serverAfterBegin();
            }
        }
    }

    /**
     * RETAIN_STALE, RETAIN_HOLLOW and RETAIN_READONLY always pass. RETAIN_UPDATE passes when
     * includeUpdate is set, and RETAIN_TRANSIENT passes when withTransient is set; other values
     * throw with a readable name.
     */
    static void checkRetain(int retain,
                            boolean includeUpdate, boolean withTransient)
            throws IllegalArgumentException {
        switch (retain) {
            case ObjectStore.RETAIN_STALE:
            case ObjectStore.RETAIN_HOLLOW:
            case ObjectStore.RETAIN_READONLY:
                return;
            case ObjectStore.RETAIN_UPDATE:
                if (includeUpdate)
                    return;
            case ObjectStore.RETAIN_TRANSIENT:
                if (withTransient)
                    return;
        }
        throw new IllegalArgumentException("Invalid retain argument: " + retainTypeName(retain));
    }

    /**
     * Returns a String describing the ObjectStore.RETAIN variable
     * that appears in the given arg. <p>
     */
    public static String retainTypeName(int retain) {
        // Unknown values come back as their decimal number, so error messages still show what was
        // passed.
        switch (retain) {
            case ObjectStore.RETAIN_STALE:
                return "ObjectStore.RETAIN_STALE";
            case ObjectStore.RETAIN_HOLLOW:
                return "ObjectStore.RETAIN_HOLLOW";
            case ObjectStore.RETAIN_READONLY:
                return "ObjectStore.RETAIN_READONLY";
            case ObjectStore.RETAIN_UPDATE:
                return "ObjectStore.RETAIN_UPDATE";
            case ObjectStore.RETAIN_TRANSIENT:
                return "ObjectStore.RETAIN_TRANSIENT";
            default:
                return Integer.toString(retain);
        }
    }

    /**
     * Evict the given object with the given retain type. Objects that are
     * not persistent capable, and calls without a current session, are ignored.
     */
    public static void evict(Object object, int retain) {
        // Persistent-capable objects go to the typed overload. Other objects are handled only when
        // they are arrays, strings, wrappers or builtins, the kinds whose reference lives only in
        // the object table.
        if (object instanceof IPersistent) {
            evict((IPersistent) object, retain);
            return;
        }
        // Both evict overloads reject RETAIN_TRANSIENT and RETAIN_UPDATE.
        checkRetain(retain, false, false);
        if (ObjectManager.isOTObject(object)) {
            ObjectManager session = findCurrent(); // evict can be outside transaction boundary
            if (session != null) {
                synchronized (session) {
                    if (session.tx == null) {
                        session.evictObjectOutsideTransaction(object, retain);
                    } else {
                        session.evictObject(object, retain);
                    }
                }
            }
        }
    }

    /**
     * A persistent object requires a current session here; a transient one returns without any
     * session check.
     */
    public static void evict(IPersistent object, int retain) {
        checkRetain(retain, false, false);
        if (ObjectManager.isPersistent(object)) {
            ObjectManager session = ObjectManager.assureCurrent();
            synchronized (session) {
                if (session.tx == null) {
                    session.evictObjectOutsideTransaction(object, retain);
                } else {
                    session.evictObject(object, retain);
                }
            }
        }
    }

    /**
     * Make the transient <code>object</code> persistent in the given
     * <code>placement</code>. Throws <code>IllegalArgumentException</code>
     * if the object is already persistent in a different placement.
     */
    public static void migrate(Object thisObject, Placement placement) {
        // Requires a transaction compatible with mode 7 before the placement and database are
        // checked.
        ObjectManager session = assureCurrent(7);
        session.migrateObject(thisObject, placement);
    }

    /**
     * return java reference to this object reference
     */
    public static Object getExtRef(ExternalReference objectref) {
        // The transaction must allow reading, because resolving the reference may create and fetch
        // a hollow object.
        ObjectManager session = assureCurrent(6);
        return session.getExtRefObject(objectref);
    }

    /**
     * set the reference in objectref to point to the given object
     * in the session
     */
    public static void setExtRef(Object object,
                                 ExternalReference objectRef) {
        ObjectManager session = assureCurrent(6);
        session.setExtRefObject(object, objectRef);
    }

    /**
     * Return an iterator of the currently cached objects. The iterator's
     * <code>remove()</code> decaches the last returned object.
     */
    public static Iterator getCachedObjects() {
        // The iterator registers with the session and is ended when the next transaction begins,
        // after which hasNext returns false.
        ObjectManager session = assureCurrent();
        return session.getCachedObjectsIterator();
    }

    /**
     * Decache the object contents of the given object. Does <b>not</b>
     * decache contents of referenced objects.
     */
    public static void decache(Object object) {
        // Only the given object is affected; objects it references keep their cached contents.
        ObjectManager session = assureCurrent();
        session.decacheObject(object);
    }

    /**
     * Decache the object contents of all cached objects.
     */
    public static void clearCache() {
        ObjectManager session = assureCurrent();
        session.clearAllCachedObjects();
    }

    /**
     * Decache the contents of the cached objects that are over
     * nTransactions old. Values above 255 are treated as 255.
     */
    public static void clearCache(int nTransactions) {
        // Zero and negative ages are rejected; ages above 255 are capped because ages are counted
        // modulo 256.
        if (nTransactions <= 0) {
            throw new IllegalArgumentException("The value for nTransactions " +
                    "should be greater than 0.");
        }
        if (nTransactions > 255) {
            nTransactions = 255;
        }
        ObjectManager session = assureCurrent();
        session.clearCachedObjects(nTransactions);
    }

    /**
     * Returns the number of transactions since this object's contents
     * were cached, or -1 if the object is not persistent or not cached.
     */
    public static int getCachedObjectTxnAge(Object persistentObject) {
        ObjectManager session = assureCurrent();
        return session.getObjectTransactionAge(persistentObject);
    }

    /**
     * Synchronized so that the iterator is registered and its bucket walk starts under the session
     * lock.
     */
    synchronized Iterator getCachedObjectsIterator() {
        return new CachedObjectIterator(this);
    }

    private void addCachedObjectIterator(CachedObjectIterator iterator) {
        cachedObjectIterators.addElement(iterator);
    }

    private void removeCachedObjectIterator(CachedObjectIterator iterator) {
        cachedObjectIterators.removeElement(iterator);
    }

    /**
     * A transient object, or one whose contents are not cached, is left unchanged. A decached
     * object gets its contents cleared and its read barrier raised, so the next access loads it
     * from the database.
     */
    synchronized void decacheObject(Object thisObject) {
        ObjectReference objRef = isPersistentObjectInternal(thisObject);
        if (objRef == null) return;
        if (isCachedObject(thisObject, objRef)) {
            clearContents(thisObject);
            OT.adjustReadBarrier(thisObject, objRef, ObjectTable.READ_BARRIER_UP);
            decrementCachedObjectCount();
        }
    }

    synchronized void clearCachedObjects(int nTransactions) {
        // The true flag makes expireCache measure ages from the current index, so objects cached
        // in this transaction have age 0.
        expireCache(nTransactions, true);
    }

    synchronized void clearAllCachedObjects() {
        expireFullCache();
    }

    synchronized boolean isCachedObject(Object thisObject) {
        ObjectReference objRef = isPersistentObjectInternal(thisObject);
        if (objRef == null) {
            return false;
        }
        return isCachedObject(thisObject, objRef);
    }

    /**
     * Ages wrap at 256. Example: current index 3 and cache index 250 give 3 - 250 = -247, plus 256
     * = 9 transactions.
     */
    synchronized int getObjectTransactionAge(Object thisObject) {
        ObjectReference objRef = isPersistentObjectInternal(thisObject);
        if (objRef != null && isCachedObject(thisObject, objRef)) {
            int age = this.currentTransactionIndex - objRef.getTxnIndex();
            if (age < 0) {
                age += 256;
            }
            return age;
        }
        return -1;
    }

    /**
     * Resolve this lazy reference and return the object it refers to,
     * creating a hollow object if it is not yet known to this session.
     */
    public synchronized Object resolveLazyReference(Placement placement,
                                                    Reference reference, int asInterface, int arrayElementCount) {
        // A null reference returns before any transaction check, so it needs no open transaction.
        if (reference.isNull()) {
            return null;
        }

        assureTransactionCompatible(6);
        countResolveLazyRefs++;

        // The reference type writes the reference's location and type details into the shared
        // tempObjRef.
        reference.REFTYPE().resolveObjectReference(tempObjRef, placement, reference, asInterface, arrayElementCount);

        // see if we need to elaborate the ObjectReference.
        if (asInterface == 17 || Utilities.isArrayTypeCode(asInterface)) {
            sv.elaborateLazyReference(tempObjRef, true);
        }
        // An object already in the table is returned as is, so one stored object keeps one Java
        // identity in the session.
        Object object = OT.findObject(tempObjRef);
        return (object == null) ? createHollowObject(tempObjRef) : object;
    }

    public Object resolveLazyReference(Reference lazyRef, Placement placement) {
        // Resolves with type code 17 and element count 0.
        return resolveLazyReference(placement, lazyRef, 17, 0);
    }

    /**
     * Build a lazy reference of the given type to the given object.
     * A <code>null</code> object yields the type's null reference.
     */
    public synchronized Reference getLazyReference(ReferenceType type, Object object) {
        // A null object needs no transaction check. Otherwise getObjRef is called with associate
        // false, so an object with no reference throws rather than being associated.
        if (object == null) return type.NULL();
        assureTransactionCompatible(6);
        countGetLazyRefs++;
        return type.getReference(getObjRef(object, false));
    }

    /**
     * Destroy the persistent storage corresponding to the given
     * object. If the object is not persistent, the call is ignored.
     */
    public static void destroy(Object thisObject) {
        if (thisObject == null) {
            return;
        }
        // Only a persistent IPersistent requires a session. Strings, arrays, wrappers and builtins
        // are destroyed only if a session happens to be current.
        if (thisObject instanceof IPersistent && isPersistent((IPersistent) thisObject)) {
            ObjectManager session = assureCurrent();
            session.destroyObject(thisObject);
        } else if (isOTObject(thisObject)) {
            ObjectManager session = findCurrent(); // destroy can be outside transaction boundary
            if (session != null) {
                session.destroyObject(thisObject);
            }
        }
    }

    /**
     * Answer with the <code>Database</code> that contains the
     * specified object.
     */
    public static Database databaseOf(Object object) {
        // Both the transaction check and the reference lookup run under the session lock.
        ObjectManager session = assureCurrent(6);
        synchronized (session) {
            return session.dbOf(object);
        }
    }

    /**
     * Answer with the <code>Segment</code> that contains the
     * specified object.
     */
    public static Segment segmentOf(Object object) {
        ObjectManager session = assureCurrent(6);
        synchronized (session) {
            return session.segOf(object);
        }
    }

    /**
     * Answer with the <code>Cluster</code> that contains the specified
     * object.
     */
    public static Cluster clusterOf(Object object) {
        ObjectManager session = assureCurrent(6);
        synchronized (session) {
            return session.cluOf(object);
        }
    }

    /**
     * Return the Database object with the given <code>databaseId</code>.
     */
    public Database getDatabase(int databaseId) {
        // Delegates straight to the server without a lock or transaction check.
        return sv.getDatabase(databaseId);
    }

    public static boolean isPersistent(Object object) {
        if (object == null) return false;
        if (object instanceof IPersistent) {
            return isPersistent((IPersistent) object);
        } else {
            // For non-IPersistent objects the answer comes from the current session's table, so
            // this throws when the thread has no session.
            return assureCurrent().isPersistentObject(object);
        }
    }

    /**
     * Check array of objects, returns <code>true</code> if the array itself is persistent.
     * The contents of the array are not touched.
     */
    public static boolean isPersistent(Object[] objectArray) {
        return (objectArray == null) ? false : assureCurrent().isPersistentObject(objectArray);
    }

    /**
     * A reference attached to the object counts as persistent without consulting any session.
     */
    public static boolean isPersistent(IPersistent persistentCapable) {
        if (persistentCapable == null) return false;
        ObjectReference objRef = persistentCapable.ODIgetRef();
        if (objRef == null) return false;
        // An invalid reference is looked up through the current session's getObjRef, which throws
        // when no reference can be found there.
        if (ObjRefUtils.isInvalid(objRef)) {
            assureCurrent().getObjRef(persistentCapable);
        }
        return true;
    }

    public static boolean isStale(Object object) {
        // Some objects can never go stale
        if (object == null) return false;
        // Only persistent-capable objects can be stale; a destroyed object also counts as stale.
        if (!(object instanceof IPersistent)) return false;
        ObjectReference objRef =
                ((IPersistent) object).ODIgetRef();
        if (objRef == null) return false;
        return ObjRefUtils.isStale(objRef) || ObjRefUtils.isDestroyed(objRef);
    }

    public static boolean isDestroyed(Object object) {
        if (object == null) return false;
        ObjectManager session = null;
        ObjectReference objRef = null;
        // For IPersistent the reference comes from the object, but a session is still required.
        // For table-only kinds, no session means false.
        if (object instanceof IPersistent) {
            objRef = ((IPersistent) object).ODIgetRef();
            if (objRef == null) return false;
            session = assureCurrent();
        } else if (isOTObject(object)) { // arrays are implicitly associations
            session = findCurrent();
            if (session == null) return false;
            synchronized (session) {
                objRef = session.OT.findObjRef(object, false, false);
            }
        }
        return (session == null) ? false : session.isObjectDestroyed(object, objRef);
    }

    /**
     * Decides whether the object is destroyed by trying to fetch it. When the fetch fails with
     * ObjectNotFoundException, the destroyed flag is set, so later calls answer without going to
     * the server. Objects whose contents are present, and strings, wrappers and builtins, are
     * never checked against the server.
     */
    public synchronized boolean isObjectDestroyed(Object object,
                                                  ObjectReference objRef) {
        if (objRef == null) return false; // not associated
        if (ObjRefUtils.isDestroyed(objRef)) return true;
        if (!hasReadBarrier(object, objRef)) return false; // already fetched
        if (isPrefetchedObject(object)) return false; // prefetched objects can't change
        try {
            fetchObject(object, false);
            return false;
        } catch (ObjectNotFoundException onfex) {
            ObjRefUtils.setDestroyed(objRef, true);
            return true;
        }
    }

    /**
     * Reads only the destroyed flag and never contacts the server, unlike the two-argument
     * overload.
     */
    public boolean isObjectDestroyed(Object object) {
        if (object == null) return false;
        ObjectReference objRef = null;

        if (object instanceof IPersistent) {
            objRef = ((IPersistent) object).ODIgetRef();
        } else if (isOTObject(object)) { // arrays are implicitly associations
            synchronized (this) {
                objRef = OT.findObjRef(object, false, false);
            }
        }
        return (objRef == null) ? false : ObjRefUtils.isDestroyed(objRef);
    }

    /**
     * Set the mode used to open a Database implicitly when it needs to be
     * opened. Valid modes are 6, 7, 3, 10 and 99; 99 turns auto-opening off.
     */
    public static void setAutoOpenMode(int mode) {
        ObjectManager session = assureCurrent();
        synchronized (session) {
            // Only the five listed modes are accepted; all others throw before the server is
            // asked.
            if (mode != 6 &&
                    mode != 7 && mode != 3 &&
                    mode != 10 && mode != 99)
                throw new IllegalArgumentException("Invalid auto-open mode: " + mode);
            session.sv.serverSetAutoOpenMode(mode);
        }
    }

    /**
     * Get the auto-open mode for the current session's databases.
     */
    public static int getAutoOpenMode() {
        ObjectManager session = assureCurrent();
        synchronized (session) {
            return session.sv.serverGetAutoOpenMode();
        }
    }

    /**
     * Attempts to lock this object in the given mode (6 for read,
     * 7 for update). An <code>IllegalArgumentException</code> is thrown
     * for any other mode, or for a negative timeout other than -1. An
     * <code>ObjectNotPersistentException</code> is thrown if the object
     * is not persistent.
     */
    public static void acquireLock(Object object, int inMode, int millis) {
        // The null check and the mode and timeout checks both run before the session is looked up.
        if (object == null) Utilities.throwNullArgumentException("ObjectStore", "acquireLock", "object");
        checkAcquireLockArguments(inMode, millis, "ObjectStore");
        ObjectManager session = assureCurrent();
        synchronized (session) {
            session.acquireLockObject(object, inMode, millis);
        }
    }

    /**
     * A timeout of -1 is accepted, as is 0; -5 is rejected. Any mode other than 6 or 7 throws.
     */
    static void checkAcquireLockArguments(int inMode, int millis, String className) {
        if (inMode != 6 && inMode != 7) {
            throw new IllegalArgumentException("Invalid lockType argument to "
                    + className + ".acquireLock: " + inMode);
        }
        if (millis != -1 && millis < 0) {
            throw new IllegalArgumentException("Invalid negative value for the timeoutMillis " +
                    "argument to " + className + ".acquireLock: " + millis);
        }
    }

    public static void instanceBecome(Object otherObject, Object thisObject) {
        ObjectManager session = assureCurrent(7);
        if (session != null) {
            synchronized (session) {
                session.doInstanceBecome(otherObject, thisObject);
            }
        }
    }

    /**
     * thisObject takes over the stored identity of otherObject. The server makes the change first,
     * otherObject's association is destroyed, and thisObject is entered again under otherObject's
     * location and type code as a writable object.
     */
    private void doInstanceBecome(Object otherObject, Object thisObject) {
        assureTransactionCompatible(7);
        if (otherObject == null) {
            Utilities.throwNullArgumentException("ObjectStore", "_instanceBecome", "otherObject");
        } else if (thisObject == null) {
            Utilities.throwNullArgumentException("ObjectStore", "_instanceBecome", "thisObject");
        }
        // Loads thisObject's contents first, so they are present before it is dirtied and moved to
        // its new location.
        fetchObject(thisObject);
        ObjectReference otherObjectRef = isPersistentObjectInternal(otherObject);
        ObjectReference thisObjectRef = isPersistentObjectInternal(thisObject);
        if (thisObjectRef != null && otherObjectRef != null) {
            sv.serverInstanceBecome(otherObjectRef, thisObjectRef);

            // thisObject takes over the other object's location and type code
            long location = otherObjectRef.getLocation();
            int typeCode = otherObjectRef.getAFTypeCode();

            // destroy the other since thisObject will reuse its storage
            destroyObjectInternal(otherObject, otherObjectRef);

            // dirty the this object and change the ID in its reference and location
            dirtyObject(thisObject);
            // The old association has to go before the new one is entered, or the object would be
            // in the table under two references.
            OT.removeAssociation(thisObject, thisObjectRef); // remove association
            tempObjRef.set(thisObjectRef);
            tempObjRef.location = location;
            tempObjRef.AFTypeCode = typeCode;
            OT.enterWritableAssociation(tempObjRef, thisObject);
        } else {
            throw new ObjectNotPersistentException("Both objects must be persistent in a call to ObjectStore._instanceBecome()");
        }
    }


    public static void classBecome(Hashtable map) {
        ObjectManager session = assureCurrent(7);
        if (session != null) {
            synchronized (session) {
                session.assureTransactionCompatible(7);
                // Schema changes on the server need a transaction compatible with mode 7.
                session.sv.serverClassBecome(map);
            }
        }
    }


    public static void renameClass(String oldName, String newName) {
        ObjectManager session = assureCurrent(7);
        if (session != null) {
            synchronized (session) {
                session.assureTransactionCompatible(7);
                session.sv.serverRenameClass(oldName, newName);
            }
        }
    }



    public static void deleteClass(String className) {
        ObjectManager session = assureCurrent(7);
        if (session != null) {
            synchronized (session) {
                session.assureTransactionCompatible(7);
                session.sv.serverDeleteClass(className);
            }
        }
    }

    /**
     * Sets the placement used for objects stored during serialization.
     */
    public static void setPlacementForSerialization(Placement placeMentForSerialization) {
        ObjectManager session = assureCurrent();
        session.setPlacementForSerial(placeMentForSerialization);
    }

    /**
     * A null placement is rejected, so placementForSerial can only become null again through its
     * lazy default.
     */
    private synchronized void setPlacementForSerial(Placement placeMentForSerialization) {
        if (placeMentForSerialization == null) {
            Utilities.throwNullArgumentException("com.zenvenix.util.OSTreeMap", "setPlacementForSerialization", "placement");
        }
        placementForSerial = placeMentForSerialization;
    }

    public static Placement getPlacementForSerialization(
            boolean required) {
        ObjectManager session = assureCurrent();
        return session.getPlacementForSerial(required);
    }

    private synchronized Placement getPlacementForSerial(boolean required) {
        // The first read without an explicit setting takes the server's current database and keeps
        // it for later calls.
        if (placementForSerial == null) {
            placementForSerial = assureCurrent().sv.getCurrentDatabase();
        }
        // Only a caller that passes required gets an exception when no placement can be found;
        // others get null.
        if (placementForSerial == null && required) {
            throw new ObjectStoreException("Need to call ObjectStore.setPlacementForSerialization()");
        }
        return placementForSerial;
    }


    private synchronized void migrateObject(Object object, Placement placement) {
        // The placement's database must be open in a mode that allows modification.
        assureDatabaseCompatible((Database) placement.getDatabase(), 7);
        ObjectReference objRef = findObjRef(object);
        if (objRef != null) { // already associated with some
            // Placements are compared by identity with the existing cluster, segment and database.
            // Migrating to any of them again is a no-op, and any other placement throws.
            if (placement != ObjRefUtils.getCluster(objRef) &&
                    placement != ObjRefUtils.getSegment(objRef) &&
                    placement != ObjRefUtils.getDatabase(objRef)) {
                throw new IllegalArgumentException("Incorrect object argument, " + object + ", supplied to " +
                        "ObjectStore.migrate(). " + "The object:" + ObjRefUtils.typedOIDString(objRef) +
                        " is already persistent at a different location from the " +
                        "one specified in the placement argument to migrate.");
            }
            // it is already there, everything OK.
            return;
        }
        // The object gets a server placeholder in the placement's cluster; its contents are
        // written at commit.
        noteAsPersistent((Cluster) placement.getCluster(), object);
    }

    public void forceFetchObject(Object object) {
        // Skips the read-barrier check, so contents that are already present are loaded again.
        fetchObject(object, true);
    }

    public final void fetchObject(Object object) {
        fetchObject(object, false);
    }

    private synchronized void fetchObject(Object object, boolean forceFetch) {
        ObjectReference objRef = isPersistentObjectInternal(object);
        if (objRef == null) {
            return;  // transient or not persistent capable, just return
        }
        if (!forceFetch) {
            if (!hasReadBarrier(object, objRef)) {
                return; // contents already present, nothing to fetch
            }
        }
        // The transaction check comes only after the early returns, so transient or already-loaded
        // objects need no transaction.
        assureTransactionCompatible(6);
        countFetch++;
        // uses the cached contents if they are still valid
        initializeObject(object, objRef);
        // Lowering the barrier marks the contents as present, so later fetches return early.
        OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_DOWN);
    }

    /**
     * Each level passes recursionDepth - 1 to the objects it references. An object reached at
     * depth 0 is put in the pending set before any type or visited check, and the next pass of
     * deepFetch filters it.
     */
    private void deepFetchObject(Object object, IdentitySet visitedObjects,
                                 IdentitySet pendingObjects, int recursionDepth) {
        if (recursionDepth == 0) {
            pendingObjects.put(object); // just put it in pending list!
            return;
        }
        if (!(object instanceof IPersistent) && !Utilities.isArray(object)) {
            return;
        }
        if (visitedObjects.get(object) != null) return;
        countDeepFetch++;
        // The returned generic object holds the contents as bytes, which fetchObjectsReferencedBy
        // scans for references and then deallocates.
        GenericObject genericObject = fetchOrMigrateObject(object);
        fetchObjectsReferencedBy(genericObject, visitedObjects, object, pendingObjects, recursionDepth - 1);
    }

    /**
     * Returns a generic object that holds the object's contents. Cached contents are validated
     * first. Contents already present are written back out with flushContents; otherwise they are
     * read from the database and the generic object is kept for the caller. getObjRef throws for
     * objects with no reference.
     */
    private GenericObject fetchOrMigrateObject(Object object) {
        GenericObject genericObject = null;
        ObjectReference objRef = getObjRef(object);
        // A cache hit that fails validation clears the contents and raises the barrier, so the
        // object then takes the database path below.
        if (isCachedObject(object, objRef)) { // fetch()-like part when object is cached
            assureTransactionCompatible(6);
            if (initializeObjectFromCache(object, objRef)) {
                OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_DOWN);
            }
        }
        if (!hasReadBarrier(object, objRef)) {
            // contents are present; flush them into a generic object
            genericObject = GenericObject.allocate(this, objRef);
            flushContents(object, genericObject);
        } else { // hollow; read the contents from the database
            assureTransactionCompatible(6);
            genericObject = initializeObjectFromDB(object, objRef, false); // keep object
            OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_DOWN);
        }
        return genericObject;
    }

    private void fetchObjectsReferencedBy(GenericObject genericObject,
                                          IdentitySet visitedObjects,
                                          Object object, IdentitySet pendingList, int recursionDepth) {
        boolean firstTime = true;
        // The offsets of reference slots come from the schema for the object's type code and array
        // element count; a null enumeration means nothing to follow.
        ObjectReferencesEnumeration oroEnumerator =
                schemaManager.getObjectReferencesEnumeration(
                        genericObject.objRef.getAFTypeCode(),
                        genericObject.objRef.getArrayElementCount());
        try {
            while (oroEnumerator != null && oroEnumerator.hasMoreElements()) {
                // The object is recorded as visited only when its type has at least one reference
                // slot.
                if (firstTime) {
                    visitedObjects.put(object);
                    firstTime = false;
                }
                int propertyOffset = oroEnumerator.nextElement();
                // Lazy references are not followed, so the objects behind them stay unloaded.
                if (!oroEnumerator.isLazyRef()) {
                    Object refObject = createObjectFromObjRef(genericObject.rep, propertyOffset);
                    if (refObject != null) {
                        deepFetchObject(refObject, visitedObjects, pendingList, recursionDepth);
                    }
                }
            }

        } finally {
            // The generic object is released even if a nested fetch throws.
            genericObject.deallocate();
        }
    }

    /**
     * Null slots and immediate values give null, so deep fetch follows only stored references
     * resolved through the object table.
     */
    Object createObjectFromObjRef(byte[] rep, int propOffset) {
        if (objectAccess.isNull(rep, propOffset) ||
                objectAccess.isImmediateObject(rep, propOffset)) {
            return null; // immediate objects need to be decoded later
        }
        return OT.findObject(rep, propOffset);
    }

    boolean isPersistentObject(Object object) {
        if (object == null) {
            return false;
        }
        // Persistent-capable objects carry their own reference; other kinds are known only through
        // the object table.
        if (object instanceof IPersistent) {
            // If object is IPersistent, delegate to the static is persistent.
            return isPersistent((IPersistent) object);
        } else {
            //For none IPersistent objects, the OT is the place to find the reference.
            return (OT.findObjRef(object) != null);
        }
    }

    /**
     * Returns the table reference, or null for transient objects. An IPersistent found with a
     * reference that is not persistent in this table throws WrongSessionException, so objects from
     * another session are never used here.
     */
    ObjectReference isPersistentObjectInternal(Object object) {
        ObjectReference objRef = OT.findObjRef(object);
        if (objRef == null) {
            return null;
        }
        if (object instanceof IPersistent) {
            if (!(OT.isPersistentThisTable(object))) {
                throw new WrongSessionException("Attempt to use object of type " +
                        object.getClass().getName() + " in a wrong session.");
            }
        }
        return objRef;
    }

    /**
     * Returns <code>true</code> if <code>object</code> is persistent in
     * this <code>Session</code>.
     */
    public synchronized boolean isPersistentThisSession(Object object) {
        if (object == null) {
            return false;
        }
        // Null is answered without the table.
        return OT.isPersistentThisTable(object);
    }

    /**
     * Return a string useful for diagnostic purposes describing the given persistent
     * object/array, or <tt>transient</tt> or <tt>stale</tt>.
     */
    public static synchronized String describe(Object object) {
        // Synchronizes on the class, not on the session, so it does not lock the table while it
        // formats.
        ObjectManager session = assureCurrent();
        return session.describeInternal(object);
    }

    private String describeInternal(Object object) {
        try {
            ObjectReference objref = OT.findObjRef(object);
            if (objref == null) return "transient";
            // Format is {oid,typecode, dimensions, element count} with ", RB" and ", WB" added
            // when the read or write barrier is up; any ObjectException yields "stale".
            return "{" + ObjRefUtils.OIDString(objref) + "," + objref.getAFTypeCode() + ", "
                    + objref.getArrayDimensions() + ", " + objref.getArrayElementCount() +
                    (hasReadBarrier(object, objref) ? ", RB" : "") +
                    (hasWriteBarrier(object, objref) ? ", WB" : "") + "}";
        } catch (ObjectException ex) {
            return "stale";
        }
    }

    /**
     * Return a string identifying the given persistent capable object/array.
     */
    public static String objectIDString(Object object) {
        // Persistent-capable objects are named by class and identity hash. Strings, arrays,
        // wrappers and builtins have their own forms, and any other type throws.
        if (object instanceof IPersistent) {
            return object.getClass().getName() + "@" +
                    Integer.toHexString(System.identityHashCode(object));
        } else if (object instanceof String) {
            return "String \"" + object + "\"";
        } else if (Utilities.isArray(object)) {
            return object.toString();
        } else if (Utilities.isPrimitiveWrapperInstance(object) || Utilities.isBuiltinInstance(object)) {
            return object.getClass().getName() + " " + object;
        }
        throw new ObjectNotPersistenceCapableException(object);
    }

    /**
     * Return the java object referenced by the given <code>objectref</code>.
     * <code>null</code> is returned for a null reference.
     */
    private Object getExtRefObject(ExternalReference objectref) {
        if (objectref.isNull()) {
            return null;
        }
        Database db = (Database) objectref.getDatabase();
        int segmentId = objectref.getSegmentId();
        int clusterId = objectref.getClusterId();
        long location = objectref.getLocation();
        // Cluster id -4 is allowed, since it names the segment itself, as in getPlacement. Any
        // other negative id, a negative segment or a missing database throws.
        if ((db == null) || (segmentId < 0) ||
                (clusterId < 0 && clusterId != -4)) { // all these are illegal values
            throw new ObjectNotFoundException("Invalid ExternalReference contents " +
                    db + " " + segmentId + " " + clusterId + " " + location);
        }
        return getObject(db, segmentId, clusterId, location);
    }

    /**
     * returns the java instance of an object from its defining values.
     */
    public synchronized Object getObject(Database db, int segmentId,
                                         int clusterId, long location) {
        // The server returns an encoded reference, decoded at offset 0 through getJavaReference; a
        // Java object already in the table is reused.
        assureTransactionCompatible(6);
        db.checkCurrent();
        return getJavaReference(sv.serverGetExtRef(db.getDatabaseId(), segmentId, clusterId, location), 0);
    }

    /**
     * Set the contents of the given objectref to point to the
     * given object.
     */
    private synchronized void setExtRefObject(Object object,
                                              ExternalReference objectref) {
        if (object == null) {
            objectref.setNull(); // if the object is null, reference should be null as well
        } else {
            // getObjRef runs first and throws for an object with no reference, before any field of
            // objectref is written.
            ObjectReference objRef = getObjRef(object);
            if (isPersistentObject(object)) {
                // The cluster, database, segment and location are copied field by field, which is
                // enough for getExtRefObject to find the object later.
                objectref.setClusterId(ObjRefUtils.getClusterId(objRef));
                objectref.setDatabase(ObjRefUtils.getDatabase(objRef));
                objectref.setSegmentId(ObjRefUtils.getSegmentId(objRef));
                objectref.setLocation(objRef.getLocation());
            } else {
                throw new ObjectNotPersistentException(object);
            }
        }
    }


    private synchronized void destroyObject(Object object) {
        if (!isPersistentObject(object)) {
            return;
        }
        // Same rule as dirty: the transaction check is skipped only outside a transaction after a
        // RETAIN_UPDATE commit or abort.
        if (tx != null || lastTransactionRetainType != ObjectStore.RETAIN_UPDATE) {
            assureTransactionCompatible(7);
        }
        // Destroy handlers run while the object is still associated, so they can still read it.
        callDestroyHandlers(object);
        ObjectReference objRef = getObjRef(object);
        destroyObjectInternal(object, objRef);
        // The server is told only after the local association is destroyed.
        ObjRefUtils.getDatabase(objRef).serverDestroyObject(objRef);
    }

    private void destroyObjectInternal(Object object, ObjectReference objref) {
        // Contents are cleared only when they are present and the object existed before this
        // transaction.
        if (!hasReadBarrier(object, objref) &&
                !ObjRefUtils.isNewlyPersistent(objref)) {
            clearContents(object);
        }
        OT.adjustReadBarrier(object, objref, ObjectTable.READ_BARRIER_UP);
        OT.destroyAssociation(object, objref);

    }

    /**
     * Makes the object writable. Hollow objects are loaded first, and then a server write lock is
     * taken or only the database open mode is checked.
     */
    private synchronized void dirtyObject(Object object) {
        ObjectReference objRef = isPersistentObjectInternal(object);
        if (objRef == null) return;
        // Outside a transaction, dirtying is allowed only after a RETAIN_UPDATE commit or abort;
        // in any other case a transaction compatible with mode 7 is required.
        boolean outsideTx = tx == null &&
                lastTransactionRetainType == ObjectStore.RETAIN_UPDATE;
        if (!outsideTx) {
            assureTransactionCompatible(7);
        }
        // A lowered write barrier means the object is already writable, so repeated calls do
        // nothing.
        if (!hasWriteBarrier(object, objRef)) {
            return;
        }
        if (hasReadBarrier(object, objRef)) {
            if (outsideTx) { // RETAIN_UPDATE
                throw new ObjectException("Calling dirty() " +
                        "on a hollow object outside a transaction is not allowed.");
            }
            // Changes must apply to the full contents, so a hollow object is loaded before it
            // becomes writable.
            initializeObject(object, objRef);
        }
        // with lazy write locking, or outside a transaction, only the database
        // open mode is checked here
        if (ObjectStore.getLazyWriteLocking() || outsideTx) {
            assureDatabaseCompatible(dbOf(object), 7);
        } else {
            sv.serverWriteLock(objRef);
        }
        countDirty++;
        // The object table lowers the write barrier, so commit later picks the object up as dirty.
        OT.makeWritable(object, objRef);
    }

    private void evictObjectChanges(Object object, ObjectReference objRef) {
        // A raised write barrier means the object was never dirtied and has nothing to write.
        if (hasWriteBarrier(object, objRef)) return;
        // write barrier still up: the object was not modified
        GenericObject genericObject = null;
        if (changeSynchronizationEnabled) {
            int handlerCount = changeSynchronizationHandlers.size();
            // Newly persistent objects raise afterCreated and older objects raise afterUpdated.
            // After each callback the transaction is checked, and if a handler ended it the flush
            // stops with NoTransactionInProgressException.
            if (ObjRefUtils.isNewlyPersistent(objRef)) {
                for (int i = 0; i < handlerCount; i++) {
                    ((ChangeSynchronization)
                            changeSynchronizationHandlers.get(i)).afterCreated(object);
                    if (tx == null) {
                        throw new NoTransactionInProgressException();
                    }
                }
            } else {
                for (int i = 0; i < handlerCount; i++) {
                    ((ChangeSynchronization)
                            changeSynchronizationHandlers.get(i)).afterUpdated(object);
                    if (tx == null) {
                        throw new NoTransactionInProgressException();
                    }
                }
            }
        }
        // Contents are flushed into a generic object and stored, then the read barrier is lowered
        // so the object stays readable.
        try {
            genericObject = GenericObject.allocate(this, objRef);
            flushContents(object, genericObject);
            genericObject.store(object);
            OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_DOWN);
        } catch (ObjectNotPersistenceCapableException onpcex) {
            // Each level adds its class name, so the exception shows the chain of objects that led
            // to the type that cannot be stored.
            onpcex.appendPath(object.getClass().getName());
            throw onpcex;
        } finally {
            if (genericObject != null) genericObject.deallocate();
        }
    }

    /**
     * Stores a newly referenced object with its contents while commit flushes. A null generic
     * object makes the caller fall back to an empty placeholder.
     */
    private final ObjectReference evictNewObject(Object object, Cluster cluster,
                                                 boolean clearContents) {
        GenericObject genericObject = null;
        try {
            // Pass clearContents false for strings, wrappers and builtins, which have no clearable
            // contents.
            genericObject = GenericObject.allocate(this, cluster, object, clearContents);
            if (genericObject == null) return null;
            ObjectReference objRef = null;
            if (changeSynchronizationEnabled) {
                int handlerCount = changeSynchronizationHandlers.size();
                for (int i = 0; i < handlerCount; i++) {
                    ((ChangeSynchronization)
                            changeSynchronizationHandlers.get(i)).afterCreated(object);
                    if (tx == null) {
                        throw new NoTransactionInProgressException();
                    }
                }
            }
            flushContents(object, genericObject);
            // While flushing, a reference that leads back to this object creates a placeholder for
            // it through noteAsPersistent. The contents are then stored into that existing
            // reference instead of creating a second object.
            objRef = findObjRef(object);
            if (objRef != null) {
                genericObject.objRef = objRef; // just keep the guy that is already there
                genericObject.store(object);
                OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_DOWN);
                return objRef;
            } else {
                countMigrateFull++;
                // The object did not become persistent during flushing, so it is created with its
                // contents in one step. It counts as newly persistent, and finalizeCommit clears
                // that mark again.
                genericObject.createFullObject(object);
                objRef = OT.enterAssociation(genericObject.objRef, object,
                                             ObjectTable.READ_BARRIER_DOWN);
                newObjectCount++;
                ObjRefUtils.setNewlyPersistent(objRef, true);
            }
            return objRef;
        } catch (ObjectNotPersistenceCapableException onpcex) {
            onpcex.appendPath(object.getClass().getName());
            throw onpcex;
        } finally {
            if (genericObject != null) {
                genericObject.deallocate();
            }
        }
    }

    private final ObjectReference evictNewObject(Object object, Cluster cluster) {
        // Contents are cleared only for kinds that have clearable contents.
        return evictNewObject(object, cluster, !isPrefetchedObject(object));
    }

    /**
     * Get a Segment object that represents the <code>Segment</code> containing the object currently being
     * flushed. This must be called in flushContents().
     */
    public synchronized com.zenvenix.Segment segmentOfpreFlushContentsObject() {
        assureTransactionCompatible(6);
        // flushedObjectReference is set only while an IPersistent is inside flushContents, so this
        // works only when called from that scope.
        if (flushedObjectReference != null) {
            return segOf(flushedObjectReference);
        } else {
            throw new ObjectStoreException("Not currently in the dynamic scope of a flushContents()");
        }
    }


    /* ------------------------------------------------------------------------
     * Support for moving objects between java objects and generic objects
     * ------------------------------------------------------------------------
     */

    void flushContents(Object object, GenericObject genericObject) {
        // Chooses an encoding by kind: IPersistent objects write themselves, strings go through
        // the shared char buffer, arrays and wrappers and builtins have their own encoders, and
        // anything else throws.
        countFlushContents++;
        if (object instanceof IPersistent) {
            // The previous value is restored in finally, so a nested flush, such as one for an
            // embedded object, leaves the outer object's reference in place.
            ObjectReference prevFlushedRef = flushedObjectReference;
            try {
                IPersistent persistentObject = (IPersistent) object;
                flushedObjectReference = genericObject.getObjRef();
                if (persistentObject instanceof IPersistentHooks) {
                    ((IPersistentHooks) persistentObject).preFlushContents();
                }
                persistentObject.flushContents(genericObject);
            } finally {
                flushedObjectReference = prevFlushedRef;
            }
        } else if (object instanceof String) {
            String stringValue = (String) object;
            int length = stringValue.length();
            // The shared char buffer is reused here, so the string is encoded before anything else
            // can refill the buffer.
            objectAccess.encodeString(genericObject.rep, 0, getChars(stringValue, length), length);
        } else if (Utilities.isArray(object)) {
            objectAccess.encodeArrayContents(genericObject, object);
        } else if (Utilities.isPrimitiveWrapperInstance(object)) {
            Utilities.encodeWrapperObject(genericObject, object);
        } else if (Utilities.isBuiltinInstance(object)) {
            Utilities.encodeBuiltinObject(genericObject, object);
        } else {
            throw new ObjectNotPersistenceCapableException(object);
        }
    }

    /**
     * Strings, wrappers and builtins are left unchanged; only other kinds that cannot be stored
     * throw.
     */
    private void clearContents(Object object) {
        countClearContents++;
        if (object instanceof IPersistent) {
            IPersistent persistentObject = (IPersistent) object;
            if (persistentObject instanceof IPersistentHooks) {
                ((IPersistentHooks) persistentObject).preClearContents();
            }
            persistentObject.clearContents();
        } else if (Utilities.isArray(object)) {
            Utilities.clearArray(object);
        } else if (!isPrefetchedObject(object)) {
            throw new ObjectNotPersistenceCapableException(object);
        } // do nothing for strings or wrappers
    }

    private void cacheObject(Object object, ObjectReference objRef) {
        // When the cache refuses, the object becomes hollow instead, so contents are never kept
        // without either a cache mark or a raised barrier.
        if (cacheContents(object, objRef)) {
            OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_CACHED);
        } else {
            clearContents(object);
            OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_UP);
        }
    }

    /**
     * Returns false only when the cache is full and no room can be made in this transaction.
     * Otherwise it counts the object, saves non-IPersistent contents into the reference, and
     * stamps the current transaction index for age checks.
     */
    private boolean cacheContents(Object object, ObjectReference objRef) {
        if (cachedObjectCount >= maxCachedObjects) {
            // The full flag is valid only for the transaction index that set it.
            if (checkCacheFullForTxnIndex != this.currentTransactionIndex) {
                checkCacheFullForTxnIndex = this.currentTransactionIndex;
                cacheFullForThisTxn = false;
            }
            if (cacheFullForThisTxn) {
                return false;
            }
            if (!makeSpaceForOneObjectInCache()) {
                return false;
            }
        }
        cachedObjectCount++;
        countCacheContents++;
        if (object instanceof IPersistentCacheHooks) {
            ((IPersistentCacheHooks) object).preFlushContentsToCache();
        }
        if (!(object instanceof IPersistent)) {
            // Non-IPersistent objects have no field to mark, so their contents are kept in the
            // reference itself.
            objRef.saveElement0(object);
        }
        objRef.setTxnIndex(currentTransactionIndex);

        return true;
    }

    /**
     * Evicts the oldest cached object. It fails only when that object was cached in the current
     * transaction, and returns true when the cache is already empty.
     */
    private boolean makeSpaceForOneObjectInCache() {
        // Decache the oldest cached object. If even the oldest one was
        // cached in the current transaction, the cache is full for this
        // transaction.
        Object object = OT.getOldestCachedObject();
        if (object != null) {
            ObjectReference objRef = OT.getOldestCachedObjectReference();
            if (objRef.getTxnIndex() == currentTransactionIndex) {
                cacheFullForThisTxn = true;
                return false;
            }
            clearContents(object);
            OT.adjustReadBarrier(object, objRef,
                    ObjectTable.READ_BARRIER_UP);
            decrementCachedObjectCount();
        }
        return true;
    }

    private short getNextTxnIndex() {
        // Indexes run 0 to 255, so 255 + 1 wraps to 0. Any larger jump means the index is
        // corrupted and is fatal.
        short result = (short) (currentTransactionIndex + 1);
        if (result > 255) {
            if (result != 256) {
                throw new FatalInternalException("illegal transaction index increment");
            }
            result = 0;
        }
        return result;
    }

    private void incrementTxnIndex() {
        // Expires old contents before the index advances, measuring ages from the next index.
        // Objects that would reach the age limit are dropped before their slot in transactionIds
        // is reused.
        expireCache(txnAgeForCaching, false);
        currentTransactionIndex = getNextTxnIndex();
        // Needs tx to be set already, which is why begin assigns it first.
        transactionIds[currentTransactionIndex] =
                tx.getCurrentTransactionId();
    }

    private void terminateCachedObjectIterators() {
        CachedObjectIterator previous = null;
        // Each terminate removes its iterator from the stack. Finding the same iterator on top
        // twice means one did not remove itself, and the loop fails instead of spinning.
        while (!cachedObjectIterators.isEmpty()) {
            CachedObjectIterator iterator =
                    (CachedObjectIterator) cachedObjectIterators.peek();
            if (iterator == previous) {
                throw new FatalInternalException("iterator didn't correctly terminate");
            }
            previous = iterator;
            iterator.terminate();
        }
    }


    /**
     * Changes are written before the barriers are touched, so modified contents reach the server
     * before they can be cleared; RETAIN_STALE also drops the association.
     */
    private void evictObject(Object object, int retain) {
        ObjectReference objRef = OT.findObjRef(object);
        if (objRef == null) return;
        // transient objects are ignored
        evictObjectChanges(object, objRef); // checks for changes
        adjustReadBarrier(object, objRef, retain);
        countEvict++;
        if (retain == ObjectStore.RETAIN_STALE) {
            OT.removeAssociation(object, objRef);
        }
    }

    /**
     * Outside a transaction nothing can be written, so the contents are only dropped.
     * RETAIN_READONLY keeps them as they are.
     */
    private void evictObjectOutsideTransaction(Object object, int retain) { // just drop the contents
        if (!isPersistentObject(object) || retain == ObjectStore.RETAIN_READONLY) {
            return;
        }
        clearContents(object);
        ObjectReference objRef = getObjRef(object);
        OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_UP);
        if (retain == ObjectStore.RETAIN_STALE) {
            OT.removeAssociation(object, objRef);
        }
    }

    /**
     * Maps a retain type to barrier changes. Read-only and update keep contents. Stale and hollow
     * keep newly persistent objects readable, clear contents for stale or when caching is
     * disabled, and otherwise cache any contents that are present.
     */
    private void adjustReadBarrier(Object object, ObjectReference objRef, int retain) {
        switch (retain) {
            case ObjectStore.RETAIN_READONLY:
            case ObjectStore.RETAIN_UPDATE:
                break; // nothing to do now

            case ObjectStore.RETAIN_STALE:
            case ObjectStore.RETAIN_HOLLOW: // handle caching
                if (objRef == null) {
                    objRef = getObjRef(object);
                }
                // Newly persistent objects stay readable because their newly-persistent mark is
                // cleared only in finalizeCommit.
                if (ObjRefUtils.isNewlyPersistent(objRef)) {
                    OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_DOWN);
                } else {
                    if ((retain == ObjectStore.RETAIN_STALE) || cachingIsDisabled) {
                        clearContents(object);
                        OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_UP);
                    } else {
                        if (!hasReadBarrier(object, objRef)) {
                            cacheObject(object, objRef);
                        }
                    }
                }
                break;
            default:
                // Only the four transactional retain types reach here, because callers check them
                // with checkRetain first.
                throw new FatalInternalException("Invalid retainType " + retain + " passed to evictObjectContents");
        }
    }

    private void evictObjectContents(Object object, ObjectReference objRef, int retain) {
        evictObjectChanges(object, objRef); // sends changes of modified objects
        adjustReadBarrier(object, objRef, retain);
    }

    /**
     * getObjRef throws for objects without a reference, so this never returns a database for a
     * transient object.
     */
    Database dbOf(Object object) {
        return ObjRefUtils.getDatabase(getObjRef(object));
    }

    public Segment segOf(Object object) {
        return segOf(getObjRef(object));
    }

    /**
     * Throws for a stale reference, so no segment is ever returned for a stale object.
     */
    private Segment segOf(ObjectReference objRef) {
        Segment seg = ObjRefUtils.getSegment(objRef);
        Database db = (Database) seg.getDatabase();
        if (ObjRefUtils.isStale(objRef)) {
            throw new ObjectException("Cannot determine containing segment on a stale object");
        }
        return seg;
    }

    public Cluster cluOf(Object object) {
        return cluOf(getObjRef(object));
    }

    private Cluster cluOf(ObjectReference objRef) {
        Cluster clu = ObjRefUtils.getCluster(objRef);
        Database db = (Database) clu.getSegment().getDatabase();
        if (ObjRefUtils.isStale(objRef)) {
            throw new ObjectException("Cannot determine containing segment on a stale object");
        }
        return clu;
    }

    private void acquireLockObject(Object object, int inMode, int millis) {
        // The transaction must be compatible with the requested lock mode. An object that cannot
        // be stored is reported as not persistent, so callers see one kind of exception.
        assureTransactionCompatible(inMode);
        ObjectReference objRef = null;
        try {
            objRef = getObjRef(object);
        } catch (ObjectNotPersistenceCapableException onpcex) {
            throw new ObjectNotPersistentException(object);
        }
        if (inMode == 6) {
            if (!hasReadBarrier(object, objRef)) {
                return;  // contents already fetched; no read lock request needed
            }
        }
        // Update locks always go to the server, whether or not the contents are present.
        sv.serverAcquireLock(objRef, inMode, millis);
    }

    /* ------------------------------------------------------------------------
     * Creating java objects from references
     * ------------------------------------------------------------------------
     */

    private Object createHollowObject(byte[] rep, int offset) {
        // Immediate values are decoded into new Java objects and never entered in the table. Other
        // references are parsed into the shared tempObjRef.
        if (objectAccess.isImmediateObject(rep, offset)) {
            // decode immediate String or primitive wrapper
            return decodeImmediateObject(rep, offset);
        }
        tempObjRef.setAttributes(rep, offset);
        return createHollowObject(tempObjRef);
    }

    /**
     * Creates the hollow Java instance of the specified object and
     * associates it with the reference. Strings, wrappers and builtin
     * objects are fetched right away.
     */
    private Object createHollowObject(ObjectReference objRef) {
        // Strings, wrappers and builtins are fetched in full and entered with their barrier down.
        // Other objects are created empty with the barrier up. A destroyed prefetched object gives
        // null with no association.
        Object hollowObject = null;
        countCreate++;
        int AFTypeCode = objRef.getAFTypeCode();
        int SBHflag = ObjectTable.READ_BARRIER_UP;
        if (isPrefetched(AFTypeCode)) { // String, final wrapper, or builtin
            try {
                hollowObject = fetchStringWrapperOrBuiltin(objRef);
            } catch (ObjectNotFoundException onfex) {
                // happens when fetching a destroyed object.
                return null;
            }
            // contents are present
            SBHflag = ObjectTable.READ_BARRIER_DOWN;
        } else {
            try {
                // Arrays are sized from the reference; other types are created through their
                // registered class info.
                hollowObject = objRef.getArrayDimensions() > 0 ?
                        createHollowArray(objRef) :
                        schemaManager.getClassInfo(AFTypeCode).create();
            } catch (ClassNotRegisteredException cnrex) {
                // Unless com.zenvenix.trapUnregisteredType is "true", an unknown class becomes an
                // UnregisteredType placeholder instead of an error.
                if (Boolean.valueOf(getProperty("com.zenvenix.trapUnregisteredType")).booleanValue()) {
                    throw new FatalApplicationException("Class information for class " +
                            cnrex.getClassName() + " is not available");
                } else {
                    // When the trap property is not true, unknown classes become UnregisteredType
                    // placeholders and unknown array element classes become an empty
                    // UnregisteredType array.
                    hollowObject = new UnregisteredType(objRef);
                }
            } catch (ClassNotFoundException oae) {
                if (Boolean.valueOf(getProperty("com.zenvenix.trapUnregisteredType")).booleanValue()) {
                    throw new com.zenvenix.FatalApplicationException(oae.getMessage());
                } else {
                    hollowObject = new UnregisteredType[0];
                }
            }

        }
        // enter association
        OT.enterAssociation(objRef, hollowObject, SBHflag);
        return hollowObject;
    }

    public Object decodeImmediateObject(byte[] rep, int offset) {
        // The opposite of encodeImmediateObject: strings have their own immediate form, and every
        // other immediate is read as a primitive wrapper.
        if (objectAccess.isImmediateString(rep, offset)) {
            return objectAccess.decodeImmStringRef(rep, offset);
        } else {
            return Utilities.decodeWrapperObject(objectAccess, rep, offset);
        }
    }

    void encodeImmediateObject(byte[] rep, int offset, Object object) {
        if (object instanceof String) {
            objectAccess.encodeImmStringRef(rep, offset, (String) object);
        } else {
            Utilities.encodeWrapperObject(objectAccess, rep, offset, object);
        }
    }

    /**
     * Fetches and decodes a String, wrapper, or builtin object.
     */
    private Object fetchStringWrapperOrBuiltin(ObjectReference objRef) {
        // Each call allocates and fetches its own generic object, which is released before
        // returning.
        int AFTypeCode = objRef.getAFTypeCode();

        GenericObject genericObject = GenericObject.allocate(this, objRef);
        genericObject.fetch();
        Object fetchedObject = null;

        if (Utilities.isStringTypeCode(AFTypeCode)) {
            // For strings the element count is the stored length, and decoding goes through the
            // shared char buffer.
            int length = genericObject.objRef.getArrayElementCount();
            fetchedObject = objectAccess.decodeString(genericObject.rep, 0, length,
                    getCharBuffer(length));
        } else if (Utilities.isWrapperTypeCode(AFTypeCode)) {
            fetchedObject = Utilities.decodeWrapperObject(genericObject, AFTypeCode);
        } else { // decode as a builtin
            // decoding may use tempObjRef, so keep its current value
            MutatingObjRef prevRef = objRefFactory.createMutating(tempObjRef);
            fetchedObject = Utilities.decodeBuiltinObject(genericObject, AFTypeCode);
            tempObjRef.set(prevRef);
        }
        genericObject.deallocate();
        return fetchedObject;
    }

    /**
     * Creates an empty Java array sized from the reference. Only the outermost dimension gets its
     * length.
     */
    Object createHollowArray(ObjectReference objRef) throws ClassNotFoundException {
        int AFTypeCode = objRef.getAFTypeCode();
        int elementTypeCode = Utilities.arrayElementTypeCode(AFTypeCode);
        int elementCount = objRef.getArrayElementCount();
        int dimensions = objRef.getArrayDimensions();
        Class containingType;
        // Element type 15 gives String and takes one off the dimension count.
        if (elementTypeCode == 15) { // String element type
            containingType = Class.forName("java.lang.String");
            dimensions--;
        } else {
            containingType = schemaManager.getClassDescriptor(elementTypeCode);
        }
        if (dimensions == 1) { // special optimizing case
            return Array.newInstance(containingType, elementCount);
        }
        // only the outermost dimension is sized; the others stay zero
        final int[] elementCounts = new int[dimensions];
        elementCounts[0] = elementCount; // set first position
        Object[] initedObjArray = (Object[]) Array.newInstance(containingType, elementCounts);
        if (initedObjArray.length > 0) {
            initedObjArray[0] = null;
        }
        return initedObjArray;
    }

    private void initializeObject(Object object, ObjectReference objectref) {
        // Cached contents are tried first; if they are no longer valid, initializeObjectFromCache
        // has already made the object hollow.
        if (isCachedObject(object, objectref)) {
            if (initializeObjectFromCache(object, objectref)) {
                return; // otherwise fall back on loading from db.
            }
            // the cached contents were invalid
        }
        initializeObjectFromDB(object, objectref, true);
    }

    /**
     * Loads contents from the database into a generic object and installs them. With
     * deallocateAfterInit false the generic object is returned, and the caller must deallocate it.
     */
    private GenericObject initializeObjectFromDB(Object object, ObjectReference objectRef,
                                                 boolean deallocateAfterInit) {
        GenericObject genericObject = GenericObject.allocate(this, objectRef);
        try {
            genericObject.fetch();
        } catch (DatabaseNotOpenException dnoex) {
            // A database that is not open is opened in the current auto-open mode and the fetch is
            // retried once. Mode 99 rethrows.
            int currentMode = ObjectStore.getAutoOpenMode();
            if (currentMode == 99) { // auto-open is off
                throw dnoex;
            } else {
                ObjRefUtils.getDatabase(genericObject.getObjRef()).open(currentMode);
                genericObject.fetch();
            }
        }
        initializeContents(object, genericObject);
        if (deallocateAfterInit) {
            genericObject.deallocate();
            return null;
        }
        return genericObject;
    }

    private boolean initializeObjectFromCache(Object object, ObjectReference objectRef) {
        // The count drops in both branches, since the object leaves the cache whether its contents
        // are restored or discarded.
        decrementCachedObjectCount();
        // Validity is checked against the server transaction id recorded at the object's cache
        // index.
        if (sv.checkCachedObjectValid(objectRef, transactionIds[objectRef.getTxnIndex()])) {
            objectRef.restoreElement0(object);
            if (object instanceof IPersistentCacheHooks) {
                ((IPersistentCacheHooks) object).postInitializeContentsFromCache();
            }
            countInitializeContentsFromCache++;
            return true;
        } else {
            // cached contents are no longer valid; drop them
            clearContents(object);
            OT.adjustReadBarrier(object, objectRef, ObjectTable.READ_BARRIER_UP);
            countClientInvalidatedObjects++;
            return false;
        }
    }

    private void initializeContents(Object object, GenericObject genericObject) {
        countInitializeContents++;
        if (object instanceof IPersistent) {
            IPersistent persistentObject = (IPersistent) object;
            // IPersistent objects install their own contents and then get the post-initialize
            // hook. Arrays are decoded by objectAccess.
            persistentObject.initializeContents(genericObject); // installs contents
            if (persistentObject instanceof IPersistentHooks) {
                ((IPersistentHooks) persistentObject).postInitializeContents();
            }
        } else if (Utilities.isArray(object)) {
            objectAccess.decodeArrayContents(genericObject, object);
        } else {
            // Strings, wrappers and builtins arrive whole in createHollowObject, so reaching here
            // for them is an internal error.
            if (isPrefetchedObject(object)) {
                throw new FatalInternalException("Strings and primitive wrapppers are always pre-fetched " +
                        "and should not require initialization.");
            } else {
                throw new ObjectNotPersistenceCapableException(object);
            }
        }
    }

    // -----------
    // embedded objects
    // --------------

    IPersistent getEmbeddedObject(byte[] rep, int offset, IPersistent containee) {
        // The embedded generic object has no reference of its own and is sized by the containee's
        // type code.
        GenericObject genericObject = GenericObject.allocateEmbedded(
                this, null, schemaManager.getAFTypeCode(containee));
        System.arraycopy(rep, offset, genericObject.getData(), 0,
                Math.min(rep.length, genericObject.getData().length));
        // The containee is filled in place and returned, so the caller's instance is kept.
        initializeContents(containee, genericObject);
        genericObject.deallocate();
        return containee;
    }

    void setEmbeddedObject(GenericObject genericObject, int offset, IPersistent containee) {
        // The embedded generic object borrows the outer object's reference, so a flush inside it
        // reports the containing object through flushedObjectReference.
        int AFTypeCode = schemaManager.getAFTypeCode(containee);
        GenericObject containeeObject = GenericObject.allocateEmbedded(
                this, genericObject.getObjRef(), AFTypeCode);
        flushContents(containee, containeeObject);
        byte[] rep = genericObject.getData();
        System.arraycopy(containeeObject.getData(), 0, rep, offset,
                Math.min(rep.length, containeeObject.getData().length));
        containeeObject.deallocate();
    }

    /**
     * Creates an empty persistent placeholder for the object and associates
     * it as a newly persistent, writable object.
     */
    private ObjectReference noteAsPersistent(Cluster cluster, Object object) {
        // The server creates an empty placeholder. The object is then entered as newly persistent
        // and writable, so commit will write its contents.
        ObjectReference objRef = createPersistentPlaceHolder(cluster, object);
        newObjectCount++;
        ObjRefUtils.setNewlyPersistent(objRef, true);
        objRef = OT.enterWritableAssociation(objRef, object);
        // Strings, wrappers and builtins are written at once with a read-only eviction, which
        // flushes them because they were entered writable.
        if (isPrefetchedObject(object)) {
            evictObject(object, ObjectStore.RETAIN_READONLY);
        }
        return objRef;
    }

    /* ------------------------------------------------------------------------
     * Lazy object creation: while dirty objects are flushed during commit,
     * newly referenced objects are stored with their contents right away.
     * ---------------------------------------------------------------------------
     */
    private final ObjectReference associateObjectRef(Object object,
                                                     Cluster cluster) {
        // During commit, an object first reached through a reference is stored with its contents
        // right away. The lazy mark keeps a cycle back to the same object from starting a second
        // full store; that path gets a placeholder instead.
        ObjectReference objRef = null;
        if (createObjectsLazily) {
            if (!isLazyObject(object)) {
                try {
                    noteLazyObject(object);
                    objRef = evictNewObject(object, cluster);
                } finally {
                    // The mark is removed only while a transaction remains; abort clears the array
                    // table itself.
                    if (tx != null) {
                        forgetLazyObject(object);
                    }
                }
            }
        }
        // Outside lazy mode, for an object already marked lazy, or when full storing is not
        // possible, an empty placeholder is used.
        if (objRef == null) {
            objRef = noteAsPersistent(cluster, object);
        }
        return objRef;
    }

    public Object getJavaReference(byte[] rep, int offset) {
        if (objectAccess.isNull(rep, offset)) {
            return null; // NULL reference gives NULL object
        }
        if (objectAccess.isImmediateObject(rep, offset)) {
            // Immediate values are decoded again on every call, so each call returns a new object.
            return createHollowObject(rep, offset);
        }

        // search for this object in the OT.
        Object object = OT.findObject(rep, offset);

        // An object already in the table is reused, so one stored object keeps one Java identity.
        return (object == null) ? createHollowObject(rep, offset) : object;
    }

    public Object getJavaReference(ObjectReference objectRef) {
        if (ObjRefUtils.isNull(objectRef)) {
            return null; // NULL reference gives NULL object
        }
        // search for this object in the OT.
        Object object = OT.findObject(objectRef);
        // A null reference gives null; otherwise the table copy or a new hollow object is
        // returned.
        return (object == null) ? createHollowObject(objectRef) : object;
    }


    public void putJavaReference(byte[] rep, int offset,
                                 Object object, Cluster cluster, boolean skipImmediate) {
        // Writes a reference to object into rep at offset. Null becomes the encoded null, and a
        // new object that fits is written as an immediate value. Any other new object is made
        // persistent in the given cluster.
        if (object == null) {
            objectAccess.encodeNull(rep, offset); // just null
            return;
        }

        // The lookup does not associate the object, so an object that is not yet persistent still
        // reaches the immediate check.
        ObjectReference objRef = findObjRef(object, false);

        if (objRef == null) { // not yet persistent
            // Whether the object can be encoded inline is decided by objectAccess with the
            // skipImmediate flag.
            if (isImmediateObject(object, skipImmediate)) {
                encodeImmediateObject(rep, offset, object);
                return;
            }
            objRef = associateObjectRef(object, cluster);
        }
        objectAccess.encodeObjRef(rep, offset, objRef);
    }


    public boolean isImmediateObject(Object object, boolean skipImmediate) {
        return objectAccess.isImmRefEncodable(object, skipImmediate);
    }

    static boolean isOTObject(Object object) {
        // These kinds carry no reference field, so their persistence is known only through the
        // object table.
        return Utilities.isArray(object) || object instanceof String ||
                Utilities.isPrimitiveWrapperInstance(object) ||
                Utilities.isBuiltinInstance(object);
    }

    static boolean isPrefetchedObject(Object object) {
        // String, Builtin, Wrapper
        return (object instanceof String) ||
                Utilities.isPrimitiveWrapperInstance(object) || Utilities.isBuiltinInstance(object);
    }

    static boolean isPrefetched(int typeCode) {
        // Type-code form of isPrefetchedObject, used before any Java instance exists.
        return Utilities.isStringTypeCode(typeCode) ||
                Utilities.isWrapperTypeCode(typeCode) ||
                Utilities.isBuiltinTypeCode(typeCode);
    }


    ObjectReference findObjRef(Object object) {
        return OT.findObjRef(object);
    }

    public ObjectReference findObjRef(Object object, boolean create) {
        return OT.findObjRef(object, create);
    }

    public Object findObject(ObjectReference objRef) {
        return OT.findObject(objRef);
    }

    /** No synchronization. */
    public static ObjectReference _getObjRef(Object object) {
        // Requires a read-compatible transaction but takes no session lock.
        return assureCurrent(6).getObjRef(object);
    }

    public final ObjectReference getObjRef(Object object) {
        return getObjRef(object, true);
    }

    public static void show(String msg, Object object) {
        // Prints the location, cluster id, type code and element count to standard output.
        ObjectReference or = _getObjRef(object);
        System.out.println(msg + ": ObjRef=(" + or.getLocation() + "," + or.getPlacement().getCluster().getClusterId()
                + "," + or.getAFTypeCode() + "," + or.getArrayElementCount() + ")");
    }

    /**
     * A missing reference throws ObjectNotPersistentException for IPersistent objects, arrays,
     * strings, wrappers and builtins. It throws ObjectNotPersistenceCapableException for any other
     * type.
     */
    public ObjectReference getObjRef(Object object, boolean associate) {
        ObjectReference objRef = OT.findObjRef(object, associate);

        if (objRef == null) {
            if (object instanceof IPersistent) {
                ClassInfo.get(object.getClass().getName());
                throw new ObjectNotPersistentException(object);
            } else {
                if (Utilities.isArray(object) || isPrefetchedObject(object)) {
                    throw new ObjectNotPersistentException(object);
                }
            }
            throw new ObjectNotPersistenceCapableException(object);
        }

        return objRef;
    }

    /**
     * Returns the internal object reference.
     */
    public static ObjectReference getObjectReference(Object object) {
        ObjectManager session = assureCurrent();
        // The lookup runs under the session lock and throws for objects without a reference.
        synchronized (session) {
            return session.getObjRef(object);
        }
    }

    public synchronized int getClassAFTypeCode(String className) {
        // Delegates to the schema manager under the session lock.
        return schemaManager.getClassAFTypeCode(className);
    }

    void begin(Transaction tx, boolean lazyState) {

        // tx is set first: incrementTxnIndex reads the transaction id from it, and the handler
        // loop below tests it.
        this.tx = tx;
        newObjectCount = 0;
        flushedObjectReference = null;

        // If the server reports that cached objects are no longer valid, the whole cache is
        // dropped before anything else.
        if (!sv.checkCachedObjectsValid()) {
            expireFullCache();
        }

        // Cleanup depends on how the previous transaction ended. A RETAIN_UPDATE end first resets
        // dirtied objects and then falls through to the RETAIN_READONLY handling.
        switch (lastTransactionRetainType) {
            case ObjectStore.RETAIN_STALE:
            case ObjectStore.RETAIN_HOLLOW:
                OT.readableObjectCleanup(true);
                break;
            case ObjectStore.RETAIN_UPDATE:
                resetDirtiedObjects();
                // fall thru
            case ObjectStore.RETAIN_READONLY:
                // With lazyState, objects kept readable go back to cached or hollow state before
                // the readable list is cleaned.
                if (lazyState) {
                    resetReadBarriers();
                    OT.readableObjectCleanup(true);
                }
                break;
        }

        OT.dirtyObjectCleanup(true);

        // Open cached-object iterators are ended before the index advances and the cache changes
        // under them.
        terminateCachedObjectIterators();

        incrementTxnIndex();

        // Change callbacks are on only in transactions of type 7 or 4 that have handlers
        // registered.
        changeSynchronizationEnabled = (tx.getType() == 7 ||
                tx.getType() == 4) && changeSynchronizationHandlers != null;
        if (transactionSynchronizationHandlers != null) {
            final int handlerCount = transactionSynchronizationHandlers.size();
            for (int i = 0; i < handlerCount; i++) {
                ((TransactionSynchronization)
                        transactionSynchronizationHandlers.get(i)).afterBegin();
                // A handler that ended the transaction stops begin with
                // NoTransactionInProgressException.
                if (this.tx == null) {
                    throw new NoTransactionInProgressException();
                }
            }
        }
    }


    /**
     * Flushes the changes of all dirty objects and applies the given
     * retain type to them.
     */
    void commit(int retain) {
        countCommit++;
        // A plain commit is never a checkpoint, so the beforeCompletion handlers and the schema
        // commit always run.
        commitInternal(retain, false);
    }

    /**
     * Writes out every dirty object with the retain type while lazy creation is on.
     * Non-checkpoints run the beforeCompletion handlers. The schema commit runs, and objects
     * dirtied along the way are written in a second pass.
     */
    void commitInternal(int retain, boolean checkpoint) {
        boolean OK = false;
        checkRetain(retain, true, true);
        try {
            enableLazyObjectCreation();
            Object object = null;

            // Writing one object can dirty others or create new ones, so the loop keeps picking
            // until the dirty list is empty.
            while ((object = OT.pickDirtyObject()) != null) {
                evictObjectContents(object, OT.pickDirtyObjectReference(), retain);
            }

            if (!checkpoint) {
                // no callbacks for checkpoints.
                if (transactionSynchronizationHandlers != null) {
                    final int handlerCount = transactionSynchronizationHandlers.size();
                    changeSynchronizationEnabled = false; // avoid change callbacks from the handlers' own changes
                    for (int i = 0; i < handlerCount; i++) {
                        ((TransactionSynchronization)
                                transactionSynchronizationHandlers.get(i)).beforeCompletion();
                        if (tx == null) {
                            throw new NoTransactionInProgressException();
                        }
                    }
                }
            }

            // This is the same as: not a checkpoint, or a RETAIN_STALE checkpoint.
            if (!checkpoint || (checkpoint && retain == ObjectStore.RETAIN_STALE)) {
                schemaManager.commitTransaction();
            }

            // objects dirtied by the handlers or the schema commit
            while ((object = OT.pickDirtyObject()) != null) {
                evictObjectContents(object, OT.pickDirtyObjectReference(), retain);
            }

            OK = true;
        } finally {
            // The finally block always turns lazy creation off. It cleans the dirty list, and OK
            // tells the cleanup whether every write finished.
            disableLazyObjectCreation();
            OT.dirtyObjectCleanup(OK);
        }
    }


    public Enumeration getBuckets() {
        // Exposes the object table's buckets directly, without a lock.
        return OT.getBuckets();
    }

    public void validateOT() {
        OT.validate();
    }

    /**
     * Finish up processing <code>commit()</code> or <code>checkpoint()</code> after all of the
     * dirty objects have been flushed. Clears the newly persistent flags and
     * applies the retain type to the readable objects.
     * @param retain one of the ObjectStore.RETAIN_* constants
     */
    void finalizeCommit(int retain) {

        // RETAIN_STALE walks every object; the other retain types walk only readable objects.
        WeakCache.WeakCacheEnumeration iterator =
                (retain == ObjectStore.RETAIN_STALE) ?
                        OT.getObjects() : OT.getReadableObjects();
        // For read-only and update retains, barriers stay as they are, and the loop stops as soon
        // as every newly-persistent mark is cleared.
        boolean pendingNonNewObjects = (retain != ObjectStore.RETAIN_READONLY &&
                retain != ObjectStore.RETAIN_UPDATE);
        while (iterator.hasMoreElements() &&
                (newObjectCount > 0 || pendingNonNewObjects)) {
            Object object = iterator.nextElement();
            ObjectReference objRef = (ObjectReference) iterator.currentKey();
            if (ObjRefUtils.isNewlyPersistent(objRef)) {
                ObjRefUtils.setNewlyPersistent(objRef, false);
                newObjectCount--;
            }
            if (pendingNonNewObjects) {
                finalizeObject(object, retain, objRef);
            }
        }
        // A negative count means more newly-persistent marks were cleared than were counted.
        if (newObjectCount < 0) {
            throw new FatalInternalException("Unexpected new object count:" + newObjectCount);
        }
        // RETAIN_STALE also forgets stale objects and then falls through to the readable cleanup
        // of RETAIN_HOLLOW.
        switch (retain) {
            case ObjectStore.RETAIN_STALE:
                OT.forgetStaleObjects();
                // no break
            case ObjectStore.RETAIN_HOLLOW:
                OT.readableObjectCleanup(true);
                break;
            case ObjectStore.RETAIN_READONLY:
            case ObjectStore.RETAIN_UPDATE:
                // objects are kept
                break;
        }
        // The retain type is recorded for the next begin and for the outside-transaction dirty and
        // destroy rules.
        lastTransactionRetainType = retain;
        tx = null;
    }

    private void finalizeObject(Object object, int retain, ObjectReference objRef) {
        // Barriers are changed before a stale object loses its association, because the change may
        // still need its reference.
        adjustReadBarrier(object, objRef, retain);
        if (retain == ObjectStore.RETAIN_STALE) {
            OT.removeAssociation(object, objRef);
        }
    }

    /**
     * A null db means every database. destroy decides between destroying and only forgetting.
     * makeObjectTransient also resets the state and reference of IPersistent objects.
     */
    void forgetObjectsInDatabase(Database db, boolean destroy,
                                 boolean makeObjectTransient) {
        WeakCache.WeakCacheEnumeration iterator = OT.getObjects();
        while (iterator.hasMoreElements()) {
            Object object = iterator.nextElement();
            ObjectReference objRef = (ObjectReference) iterator.currentKey();
            if (db != null) {
                if (ObjRefUtils.getDatabase(objRef) != db) {
                    continue;
                }
            }
            if (destroy) {
                destroyObjectInternal(object, objRef);
            } else {
                OT.removeAssociation(object, objRef);
            }
            if (makeObjectTransient && (object instanceof IPersistent)) {
                IPersistent persistentObject = (IPersistent) object;
                persistentObject.ODIsetState((byte) 0x00);
                persistentObject.ODIsetRef(null);
            }
        }
    }

    void checkDatabaseCloseRetainArgument(boolean retainAsTransient) {
        // Retaining objects as transient on close is allowed only if the last commit or abort kept
        // their contents, with RETAIN_UPDATE or RETAIN_READONLY.
        if (retainAsTransient &&
                lastTransactionRetainType != ObjectStore.RETAIN_UPDATE &&
                lastTransactionRetainType != ObjectStore.RETAIN_READONLY) {
            throw new ObjectStoreException("Attempt to call Database.close(retainAsTransient), but\n" +
                    "the most recent call to Transaction.commit() did not\n" +
                    "specify ObjectStore.RETAIN_UPDATE or ObjectStore.RETAIN_READONLY.");
        }
    }

    /**
     * Every object on the readable list must have its read barrier down. Each one is then cached
     * or made hollow; with caching disabled, the server decides which contents stay valid.
     */
    private void resetReadBarriers() {
        WeakCache.WeakCacheEnumeration iterator = OT.getReadableObjects();
        while (iterator.hasMoreElements()) {
            Object object = iterator.nextElement();
            ObjectReference objRef = (ObjectReference) iterator.currentKey();
            if (hasReadBarrier(object, objRef)) {
                throw new FatalInternalException(object + " is on readable list but is not readable");
            }

            if (!cachingIsDisabled) {
                cacheObject(object, objRef); // up barrier or cache
            } else {
                if (!sv.objectValid(objRef)) {
                    clearContents(object);
                    OT.adjustReadBarrier(object, objRef,
                            ObjectTable.READ_BARRIER_UP);
                }
            }
        }
    }

    private void resetDirtiedObjects() {
        // Writable objects left over from a RETAIN_UPDATE end lose their contents and become
        // hollow at the next begin.
        WeakCache.WeakCacheEnumeration iterator = OT.getWritableObjects();
        while (iterator.hasMoreElements()) {
            Object object = iterator.nextElement();
            clearContents(object);
            OT.adjustReadBarrier(object, (ObjectReference)
                    iterator.currentKey(), ObjectTable.READ_BARRIER_UP);
        }
    }

    /**
     * Ages come from maxIndex, the current index when allCachedObject is true and the next one
     * otherwise. Example: limit 100, current index 10, so maxIndex is 11; an object cached at 200
     * has age 11 - 200 + 256 = 67 and stays.
     */
    private void expireCache(final int thresholdTxnAge, boolean allCachedObject) {
        short maxIndex = (allCachedObject) ? currentTransactionIndex : getNextTxnIndex();
        WeakCache.WeakCacheEnumeration iterator = OT.getOldestCachedObjects();
        while (iterator.hasMoreElements()) {
            Object object = iterator.nextElement();
            ObjectReference objRef = (ObjectReference) iterator.currentKey();
            int age = maxIndex - objRef.getTxnIndex();
            if (age < 0) {
                // the transaction index wrapped around
                age += 256;
            }
            // The walk runs oldest first, so the first object young enough ends it.
            if (age > thresholdTxnAge) {
                clearContents(object);
                OT.adjustReadBarrier(object, objRef,
                        ObjectTable.READ_BARRIER_UP);
                decrementCachedObjectCount();
            } else {
                // No more to decache, since we go through the objects in sorted order.
                break;
            }
        }
    }

    /**
     * Every cached object is dropped whatever its age.
     */
    private void expireFullCache() {
        WeakCache.WeakCacheEnumeration iterator = OT.getOldestCachedObjects();
        while (iterator.hasMoreElements()) {
            Object object = iterator.nextElement();
            ObjectReference objRef = (ObjectReference) iterator.currentKey();
            clearContents(object);
            OT.adjustReadBarrier(object, objRef,
                    ObjectTable.READ_BARRIER_UP);
            decrementCachedObjectCount();
        }
    }

    /**
     * Resets one object after an abort. Stale clears any contents unless the object is already
     * hollow. Hollow clears modified contents and caches unmodified ones. Read-only clears only
     * modified contents. Update keeps everything.
     */
    private void abortObject(Object object, ObjectReference objRef,
                             int retain) {
        boolean newlyPersistent = ObjRefUtils.isNewlyPersistent(objRef);

        if (!newlyPersistent) {
            switch (retain) {
                case ObjectStore.RETAIN_STALE:
                    if (hasReadBarrier(object, objRef) &&
                            !isCachedObject(object, objRef)) {
                        break; // already hollow
                    }
                    clearContents(object);
                    OT.adjustReadBarrier(object, objRef,
                            ObjectTable.READ_BARRIER_UP);
                    break;
                case ObjectStore.RETAIN_HOLLOW:
                    if (!hasReadBarrier(object, objRef)) {
                        // A lowered write barrier means the object was changed in the aborted
                        // transaction, so its contents cannot be cached.
                        if (cachingIsDisabled || !hasWriteBarrier(object, objRef)) {
                            clearContents(object);
                            OT.adjustReadBarrier(object, objRef,
                                    ObjectTable.READ_BARRIER_UP);
                        } else {
                            cacheObject(object, objRef);
                        }
                    }
                    break;
                case ObjectStore.RETAIN_READONLY:
                    if (!hasWriteBarrier(object, objRef)) {
                        clearContents(object);
                        OT.adjustReadBarrier(object, objRef, ObjectTable.READ_BARRIER_UP);
                    }
                    break;
                case ObjectStore.RETAIN_UPDATE:
                    break;
            }
        }

        // Newly persistent objects always lose their association, since their creation was
        // aborted.
        if (newlyPersistent || retain == ObjectStore.RETAIN_STALE) {
            OT.removeAssociation(object, objRef);
        } else {
            adjustReadBarrier(object, objRef, retain);
        }

        if (newlyPersistent && object instanceof IPersistent) {
            // the object becomes transient again
            IPersistent persistentObject = (IPersistent) object;
            // IPersistent objects created in the aborted transaction are reset to transient with
            // no reference.
            persistentObject.ODIsetState((byte) 0x00);
            persistentObject.ODIsetRef(null);

        }

    }


    /**
     * Applies the given retain type to all objects of the session after
     * an abort; newly persistent objects become transient again.
     */
    void abort(int retain) {
        checkRetain(retain, true, true);
        // Read before tx is cleared, because the readable cleanup below depends on whether a
        // commit or checkpoint was in progress.
        boolean commitOrCheckpoint = tx.commitOrCheckpointInProgress;

        countAbort++;
        WeakCache.WeakCacheEnumeration iterator = OT.getObjects();
        while (iterator.hasMoreElements()) {
            Object object = iterator.nextElement();
            abortObject(object, (ObjectReference)
                    iterator.currentKey(), retain);
        }
        tx = null;
        newObjectCount = 0;

        // RETAIN_UPDATE keeps the dirty list, so modified objects stay writable after the abort.
        if (retain != ObjectStore.RETAIN_UPDATE) {
            OT.dirtyObjectCleanup(true);
        }
        if (retain == ObjectStore.RETAIN_STALE || retain == ObjectStore.RETAIN_HOLLOW) {
            OT.readableObjectCleanup(!commitOrCheckpoint);
        }
        // Lazy-array marks from an aborted commit are dropped here, since associateObjectRef
        // leaves them once tx is gone.
        if (lazyArrayRefObjects != null) {
            lazyArrayRefObjects.clear();
        }
        lastTransactionRetainType = retain;
    }

    public int forgetRetainedObjectsInSegment(Segment segment) {
        // After a RETAIN_STALE end nothing is retained, so nothing is forgotten.
        if (lastTransactionRetainType == ObjectStore.RETAIN_STALE) {
            return 0;
        }
        return forgetObjectsInSegment(segment, false);
    }

    /**
     * Objects are matched by segment identity; each match is counted and either destroyed or only
     * removed from the table.
     */
    int forgetObjectsInSegment(Segment segment, boolean destroyObjects) {
        WeakCache.WeakCacheEnumeration iterator = OT.getObjects();
        int count = 0;
        while (iterator.hasMoreElements()) {
            Object object = iterator.nextElement();
            ObjectReference objRef = (ObjectReference) iterator.currentKey();
            if (ObjRefUtils.getSegment(objRef) != segment) {
                continue;
            }
            count++;
            if (destroyObjects) {
                destroyObjectInternal(object, objRef);
            } else {
                OT.removeAssociation(object, objRef);
            }
        }
        return count;
    }

    /**
     * The cluster form of forgetObjectsInSegment, matching by cluster identity.
     */
    int forgetObjectsInCluster(Cluster cluster, boolean destroyObjects) {
        WeakCache.WeakCacheEnumeration iterator = OT.getObjects();
        int count = 0;
        while (iterator.hasMoreElements()) {
            Object object = iterator.nextElement();
            ObjectReference objRef = (ObjectReference) iterator.currentKey();
            if (ObjRefUtils.getCluster(objRef) != cluster) {
                continue;
            }
            count++;
            if (destroyObjects) {
                destroyObjectInternal(object, objRef);
            } else {
                OT.removeAssociation(object, objRef);
            }
        }
        return count;
    }

    boolean hasReadBarrier(Object o, ObjectReference objRef) {
        // IPersistent objects keep barrier and cache flags in themselves; all other kinds keep
        // them in their reference.
        return (o instanceof IPersistent) ?
                Persistent.hasReadBarrier((IPersistent) o) :
                ObjRefUtils.hasRB(objRef);
    }

    boolean hasWriteBarrier(Object o, ObjectReference objRef) {
        return (o instanceof IPersistent) ?
                Persistent.hasWriteBarrier((IPersistent) o) :
                ObjRefUtils.hasWB(objRef);
    }

    public boolean isCachedObject(Object o, ObjectReference objRef) {
        return (o instanceof IPersistent) ?
                Persistent.isCached((IPersistent) o) :
                ObjRefUtils.isCached(objRef);
    }

    public boolean isHollowObject(Object object) {
        if (object instanceof IPersistent) {
            return Persistent.hasReadBarrier((IPersistent) object);
        } else {
            ObjectReference objRef = OT.findObjRef(object);
            // A transient object that is not an IPersistent counts as not hollow.
            return (objRef == null) ? false : ObjRefUtils.hasRB(objRef);
        }
    }

    private ObjectReference createPersistentPlaceHolder(Cluster cluster, Object object) {
        countMigrateEmpty++;
        // Non-arrays send -1 as element count. Strings send their encoded length, so the server
        // can size the placeholder.
        return sv.serverCreateEmptyObject(
                cluster, object, schemaManager.getAFTypeCode(object), computeArrayElementCount(object), 0);
    }

    Placement getPlacement(int databaseId, int segmentId, int clusterId) {
        // Example: two lookups in a row for database 1, segment 2, cluster 3 hit the server once.
        // Cluster id -4 returns the segment and leaves the cache as it is.
        if (databaseId == lastDatabaseId && segmentId == lastSegmentId &&
                clusterId == lastClusterId) {
            return lastCluster;
        }
        Database db = sv.getDatabase(databaseId);
        Segment seg = (Segment) db.getSegmentObject(segmentId);

        if (clusterId == -4) { // cluster id -4 denotes the segment itself
            return seg;
        } else {
            lastDatabaseId = databaseId;
            lastSegmentId = segmentId;
            lastClusterId = clusterId;
            lastCluster = seg.getClusterObject(clusterId);
            return lastCluster;
        }
    }

    /**
     * Creates a stored object that has no Java instance. Default contents are written at once and
     * the reference is returned with its newly-persistent mark set.
     */
    public ObjectReference createObjectWithDefaultContents(Placement placement, int typeCode,
                                                           boolean isArray, int arrayElementCount) {
        if (!isArray) {
            // Non-arrays send -1 as element count, whatever count was passed.
            arrayElementCount = -1;
        }
        Cluster cluster = (Cluster) placement.getCluster();

        assureDatabaseCompatible((Database) cluster.getSegment().getDatabase(),
                7);
        countMigrateFull++;
        ObjectReference objectRef = sv.serverCreateEmptyObject(
                cluster, null,
                typeCode, arrayElementCount, 0);
        ObjRefUtils.setNewlyPersistent(objectRef, true);
        GenericObject genericObject = GenericObject.allocate(this, objectRef);
        genericObject.setDefaultContents();
        genericObject.store(null);
        genericObject.deallocate();
        return objectRef;
    }

    /**
     * Arrays report their length and strings their encoded length from objectAccess; all other
     * objects report -1.
     */
    final int computeArrayElementCount(Object object) {
        int elemCount = (Utilities.isArray(object)) ?
                Utilities.getArrayElementCount(object) : -1;
        if (object instanceof String) {
            String s = (String) object;
            int length = s.length();
            elemCount = objectAccess.UTF8Length(getChars(s, length), length);
        }
        return elemCount;
    }

    public ObjectManager(String serverHost,
                         Properties properties,
                         String sessionName) {
        super(sessionName);
        this.serverHost = serverHost;

        // the given properties serve as defaults
        plist = new Properties(properties);
        setSessionProperties();

        // create factory before server.
        objRefFactory = ObjectReferenceFactory.createFactory(this);
        tempObjRef = objRefFactory.createMutating();

        sv = Server.create(this, serverHost, sessionName, 1, false);

        OT = new ObjectTable(this);

        // Caching stays off unless the server supports it and the property is false.
        // setSessionProperties defaults that property to true.
        cachingIsDisabled = (sv.supportsObjectCaching()) ?
                Boolean.valueOf(getProperty("com.zenvenix.disableObjectCaching")).booleanValue() : true;
        if (!cachingIsDisabled) {
            // Integer.parseInt throws NumberFormatException for values that are not numbers.
            // Values above 255 are capped because ages are counted modulo 256.
            txnAgeForCaching = Integer.parseInt(getProperty("com.zenvenix.cachedObjectTransactionAge"));
            if (txnAgeForCaching <= 0) {
                throw new IllegalArgumentException("The transaction age for object caching should be greater " +
                        "than 0.");
            }
            if (txnAgeForCaching > 255) {
                txnAgeForCaching = 255;
            }
            maxCachedObjects = Integer.parseInt(getProperty("com.zenvenix.cachedObjectCount"));
            if (maxCachedObjects <= 0) {
                throw new IllegalArgumentException("The cached object count for object caching should be greater " +
                        "than 0.");
            }
        }
    }

    //- - - - - - -  -- - - - - - -
    //- Java Session Implementation
    //- - - - - - -  -- - - - - - -

    protected void setSessionProperties() {
        // Each known property is read, with its default, and written back into the session list.
        // The field defaults 100 and 5000 are used because field initializers run before the
        // constructor body.
        String trapUnregisteredString = getProperty("com.zenvenix.trapUnregisteredType", "false");
        plist.put("com.zenvenix.trapUnregisteredType", trapUnregisteredString);

        String disableObjectCachingString = getProperty("com.zenvenix.disableObjectCaching", "true");
        plist.put("com.zenvenix.disableObjectCaching", disableObjectCachingString);

        String cachedObjectTransactionAge =
                getProperty("com.zenvenix.cachedObjectTransactionAge", new Integer(txnAgeForCaching).toString());
        plist.put("com.zenvenix.cachedObjectTransactionAge", cachedObjectTransactionAge);

        String cachedObjectCount = getProperty("com.zenvenix.cachedObjectCount", new Integer(maxCachedObjects).toString());
        plist.put("com.zenvenix.cachedObjectCount", cachedObjectCount);

        String assertNoRetainedRefs = getProperty("com.zenvenix.GC.assertNoRetainedReferences", "false");
        plist.put("com.zenvenix.GC.assertNoRetainedReferences", assertNoRetainedRefs);

        String printCounters = getProperty("com.zenvenix.printCounters", "false");
        plist.put("com.zenvenix.printCounters", printCounters);
    }

    public Properties getSessionProperties() {
        // Copies every name, including those found only in the defaults, into a new Properties
        // object that callers can change freely.
        Properties props = new Properties();
        Enumeration e = plist.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) (e.nextElement());
            String holder = plist.getProperty(key);
            props.put(key, holder);
        }
        return props;
    }

    public String getSessionProperty(String name) {
        return plist.getProperty(name);
    }

    protected void terminateInternal() {
        // mark the current transaction as aborted
        if (tx != null) {
            // The transaction is only marked aborted; no abort processing runs before the server
            // shuts down.
            tx.aborted = true;
            tx = null;
        }

        sv.shutdown(this);

        schemaManager = null;

        theGOPool.clear();
    }


    public void setSMandOA(SchemaManager connectSM, ObjectAccess thisOA) {
        // Must be called before objects are encoded or decoded, since those paths use both values.
        schemaManager = connectSM;
        objectAccess = thisOA;
    }


    /** returns a buffer that is reused. Do not alter contents directly */
    char[] getChars(String s, int length) {
        // Returns the shared buffer filled with the string's characters; the next call may
        // overwrite them.
        char[] revBuffer = getCharBuffer(length);
        s.getChars(0, length, revBuffer, 0);
        return revBuffer;
    }

    /** returns the shared buffer, large enough for at least length characters */
    char[] getCharBuffer(int length) {
        if (length > charBuffer.length) {
            // Grows to a multiple of 128 and never shrinks. Example: length 200 gives (200 + 127)
            // & ~127 = 256.
            charBuffer = new char[(length + 127) & ~0x7F]; // round up to a multiple of 128
        }
        return charBuffer;
    }

    public static int whichProduct() {
        // All three product queries need an active current session.
        return assureCurrent().product;
    }

    public static String productName() {
        return assureCurrent().productNameString;
    }

    public static String storageSystemName() {
        return assureCurrent().storageSystem;
    }

    public void setStorageSystemInfo(String productName, String storageSystemName) {
        this.productNameString = productName;
        this.storageSystem = storageSystemName;
    }

    public void terminate(boolean failOver) {
        super.terminate(failOver);
    }


    /** Returns the active session associated with the current thread.
     * Throws <code>NoSessionException</code> if there is none.
     */
    public static ObjectManager assureCurrent() {
        // Throws NoSessionException when the thread has no session, then makes sure the session is
        // still active.
        Session tsession = Session.getCurrent();
        if (tsession == null) {
            throw new NoSessionException("Attempt to perform an operation from a thread (" + Thread.currentThread() + ") that is not associated with a session.");
        }
        tsession.assureActive("perform an operation in");

        return (ObjectManager) tsession;
    }

    // Same as assureCurrent, and also checks the transaction type unless mode is 0
    static ObjectManager assureCurrent(int mode) {
        ObjectManager currentSession = assureCurrent();
        // Mode 0 skips the transaction check.
        if (mode != 0) {
            currentSession.assureTransactionCompatible(mode);
        }
        return currentSession;
    }

    /** Returns the session associated with the current thread, or
     * <code>null</code> if there is none.
     */
    private static ObjectManager findCurrent() {
        // Returns null when the thread has no session.
        return (ObjectManager) Session.getCurrent();
    }


    /**
     * Validate that this session may be used from the current thread; joins
     * the thread if it has no session.
     */
    public ObjectManager checkCurrent() {
        // A thread with no session joins this one. A thread bound to another session gets
        // WrongSessionException.
        assureActive("perform an operation on an object from");
        ObjectManager sessionX = (ObjectManager) Session.getCurrent();
        if (sessionX == null) {
            // implicitly joins this session to the current thread
            join();
        } else {
            if (!(sessionX == this))
                throw new WrongSessionException("Attempt to perform an operation from session "
                        + sessionX.getName() + " on an object from session " + getName() + ".");
        }
        return this;
    }

    public synchronized com.zenvenix.Transaction currentTransaction() {
        // Throws rather than returning null when no transaction is in progress.
        assureActive("get the current transaction of");
        if (tx == null) {
            throw new NoTransactionInProgressException("There is no transaction in progress for session " + getName() + ".");
        } else {
            return tx;
        }
    }

    /** Returns <code>true</code> iff this is a transaction in progress
     * for the session.
     */
    public synchronized boolean inTransaction() {
        assureActive("check for transaction in progress in");
        return tx != null;
    }

    /**
     * Checks that a transaction is in progress and that its type permits
     * the given access. Transaction types 7 and 4 permit everything; 6 and 5
     * permit read access (6); otherwise the types must match.
     */
    public void assureTransactionCompatible(int transactionType) {
        // A transaction that is prepared but not yet committed counts as no transaction. Example:
        // type 6 allows request 6, type 5 refuses request 7, and type 3 allows only request 3.
        if (tx == null || tx.isPreparedButNotCommitted()) {
            throw new NoTransactionInProgressException();
        }
        if (!(tx.type == 7 ||
                tx.type == 4 ||
                ((tx.type == 6 || tx.type == 5) &&
                        transactionType == 6)
                || tx.type == transactionType)) {
            throw new UpdateReadOnlyException("Attempt to make database modifications in a read-only transaction.");
        }
    }

    void assureDatabaseCompatible(Database database, int transactionType) {
        // A database open in mode 7 allows everything; any other open mode must equal the
        // requested type.
        int dbMode = database.getOpenMode();
        if ((dbMode != 7) && (dbMode != transactionType)) {
            throw new UpdateReadOnlyException("Attempt to modify a read-only database.");
        }
    }

    private void enableLazyObjectCreation() {
        createObjectsLazily = true;
        // The array table is created on first use and then reused.
        if (lazyArrayRefObjects == null) {
            lazyArrayRefObjects = new Hashtable(53);
        }
    }

    private void disableLazyObjectCreation() {
        createObjectsLazily = false;
    }

    private boolean isLazyObject(Object object) {
        // Only IPersistent objects and Object arrays can be marked lazy; strings, wrappers and
        // primitive arrays never are.
        if (object instanceof IPersistent) { // flag kept in the object
            return Persistent.isLazyObject((IPersistent) object);
        } else if (object instanceof Object[]) {
            return lazyArrayRefObjects.containsKey(object);
        }
        return false;
    }

    private void noteLazyObject(Object object) {
        if (object instanceof IPersistent) { // flag kept in the object
            Persistent.setLazyObject((IPersistent) object, true);
        } else if (object instanceof Object[]) { // arrays are tracked in the table
            lazyArrayRefObjects.put(object, object);
        }
    }

    private void forgetLazyObject(Object object) {
        if (object instanceof IPersistent) { // flag kept in the object
            Persistent.setLazyObject((IPersistent) object, false);
        } else if (object instanceof Object[]) {
            lazyArrayRefObjects.remove(object);
        }
    }

    public String getProperty(String name) {
        return getProperty(name, null);
    }

    public String getProperty(String name, String defaultValue) {
        // Looks in the session list first and then in the caller's defaults.
        return Utilities.getProperty(plist, name, defaultValue);
    }

    public synchronized Properties getCounters(boolean reset) {
        // Gathers the object table metrics and this session's counters, resetting them when asked,
        // then adds the server and table counters.
        assureActive("getCounters");
        Properties newProperties = new Properties();
        com.zenvenix.imp.mtsonic.ObjectTable.getMetrics(newProperties);
        StringBuffer buf = new StringBuffer("com.zenvenix.imp.ObjectManager.count");
        Utilities.putIntegerProperty(newProperties, buf, "Fetch", countFetch);
        Utilities.putIntegerProperty(newProperties, buf, "DeepFetch", countDeepFetch);
        Utilities.putIntegerProperty(newProperties, buf, "Dirty", countDirty);
        Utilities.putIntegerProperty(newProperties, buf, "Evict", countEvict);
        Utilities.putIntegerProperty(newProperties, buf, "Commit", countCommit);
        Utilities.putIntegerProperty(newProperties, buf, "Abort", countAbort);
        Utilities.putIntegerProperty(newProperties, buf, "FlushContents", countFlushContents);
        Utilities.putIntegerProperty(newProperties, buf, "ClearContents", countClearContents);
        Utilities.putIntegerProperty(newProperties, buf, "InitializeContents", countInitializeContents);
        Utilities.putIntegerProperty(newProperties, buf, "InitializeContentsFromCache", countInitializeContentsFromCache);
        Utilities.putIntegerProperty(newProperties, buf, "ClientInvalidatedObjects", countClientInvalidatedObjects);
        Utilities.putIntegerProperty(newProperties, buf, "Create", countCreate);
        Utilities.putIntegerProperty(newProperties, buf, "MigrateEmpty", countMigrateEmpty);
        Utilities.putIntegerProperty(newProperties, buf, "MigrateFull", countMigrateFull);
        Utilities.putIntegerProperty(newProperties, buf, "ResolveLazyRefs", countResolveLazyRefs);
        Utilities.putIntegerProperty(newProperties, buf, "GetLazyRefs", countGetLazyRefs);
        if (reset) {
            countFetch = 0;
            countDeepFetch = 0;
            countDirty = 0;
            countEvict = 0;
            countCommit = 0;
            countAbort = 0;
            countFlushContents = 0;
            countClearContents = 0;
            countInitializeContents = 0;
            countInitializeContentsFromCache = 0;
            countClientInvalidatedObjects = 0;
            countCreate = 0;
            countMigrateEmpty = 0;
            countMigrateFull = 0;
            countResolveLazyRefs = 0;
            countGetLazyRefs = 0;
        }
        sv.serverGetCounters(newProperties, reset);
        OT.updateCounters(newProperties, reset);

        return newProperties;
    }

    public final boolean getGCAssertNoRetainedReferences() {
        // setSessionProperties writes a default of false, so the value is present unless it was
        // removed later.
        String value = getProperty("com.zenvenix.GC.assertNoRetainedReferences");
        return value.equalsIgnoreCase("true");
    }

    /**
     * Chained hash set that compares members by reference identity. put returns the member already
     * present, or null when it adds one. pop removes an entry from the lowest non-empty bucket, in
     * no useful order.
     */
    public static class IdentitySet {

        private IdentitySetEntry[] table;

        private int count;

        private int threshold;

        private float loadFactor;

        public IdentitySet(int initialCapacity, float loadFactor) {
            if ((initialCapacity <= 0) || (loadFactor <= 0.0))	{
                throw new IllegalArgumentException();
            }
            this.loadFactor = loadFactor;
            table = new IdentitySetEntry[initialCapacity];
            // Example: capacity 53 with load factor 0.75 gives a threshold of 39.
            threshold = (int) (initialCapacity * loadFactor);
        }

        public IdentitySet(int initialCapacity) {
            this(initialCapacity, 0.75f);
        }

        public IdentitySet() {
            this(101, 0.75f);
        }

        public int size() {
            return count;
        }

        public boolean isEmpty() {
            return count == 0;
        }

        public Object get(Object key) {
            IdentitySetEntry tab[] = table;
            // The sign bit is masked off, so the bucket index is never negative.
            int index = (System.identityHashCode(key) & 0x7FFFFFFF) % tab.length;
            IdentitySetEntry e = tab[index];
            while(e != null){
                if (e.object == key) return key;
                e = e.next;
            }
            return null;
        }

        public Object pop() {
            IdentitySetEntry tab[] = table;
            // Scans buckets from the start each time, so each pop costs up to the table's
            // capacity.
            for (int i = 0; i < tab.length; i++) {
                if (tab[i] != null) {
                    IdentitySetEntry e = tab[i];
                    tab[i] = e.next;
                    count--;
                    return e.object;
                }
            }
            return null;
        }

        public Object put(Object object) {
            // Makes sure the object is not already in the set.
            IdentitySetEntry tab[] = table;
            int index = (System.identityHashCode(object) & 0x7FFFFFFF) % tab.length;
            IdentitySetEntry e = tab[index];

            while(e != null){
                if (e.object == object) return object;
                e = e.next;
            }
            // A full table is doubled plus one and put is retried, so the new entry goes into the
            // resized table.
            if (count >= threshold) {
                // Rehash the table if the threshold is exceeded
                rehash();
                return put(object);
            } else  {
                // Creates the new entry.
                e = new IdentitySetEntry();
                e.object = object;
                e.next = tab[index];
                tab[index] = e;
                count++;
                return null;
            }
        }

        public void clear() {
            IdentitySetEntry tab[] = table;
            for (int index = 0; index < tab.length; index++)
                tab[index] = null;
            count = 0;
        }

        protected void rehash() {
            int oldCapacity = table.length;
            IdentitySetEntry[] oldMap = table;
            // Example: 53 buckets grow to 107, and the threshold becomes (int)(107 × 0.75) = 80.
            int newCapacity = oldCapacity * 2 + 1;
            IdentitySetEntry[] newTable = new IdentitySetEntry[newCapacity];
            threshold = (int) (newCapacity * loadFactor);
            table = newTable;

            for (int i = oldCapacity ; i-- >0 ;) {
                for (IdentitySetEntry old = oldMap[i] ; old != null ; ) {
                    IdentitySetEntry e = old;
                    old = old.next;
                    int index = (System.identityHashCode(e.object) & 0x7FFFFFFF) % newCapacity;
                    e.next = newTable[index];
                    newTable[index] = e;
                }
            }
        }


        /**
         * One link in a bucket chain; new entries go in at the head.
         */
        static class IdentitySetEntry {
        Object object;
        IdentitySetEntry next;
            IdentitySetEntry() {}
        }

    }// class IdentitySet;

    /**
     * Walks the table's cached buckets oldest first, looking one bucket ahead. Each candidate is
     * checked again, because an object can leave the cache between calls. remove decaches the
     * object returned by the last next.
     */
    static class CachedObjectIterator implements Iterator {
        private ObjectManager om;
        private WeakCache.ChainedBucketEnumeration internalIterator;
        private HashBucket lastHashBucket;
        private HashBucket nextHashBucket;
        private Object nextCachedObject;

        CachedObjectIterator(ObjectManager om) {
            this.om = om;
            // Registering lets begin end this iterator before the cache changes.
            om.addCachedObjectIterator(this);
            this.internalIterator = om.OT.getOldestCachedBuckets();
        }

        void terminate() {
            // Safe to call more than once: after the first call the internal iterator is null and
            // the later calls do nothing.
            if (internalIterator != null) {
                synchronized (om) {
                    internalIterator.terminate();
                    internalIterator = null;
                    om.removeCachedObjectIterator(this);
                }
            }
        }

        private boolean isCachedBucket(HashBucket bucket,
                                       Object object) {
            if (object != null) {
                return om.isCachedObject(object, (ObjectReference) bucket);
            } else {
                return false;
            }
        }

        public boolean hasNext() {
            synchronized (om) {
                if (internalIterator == null) {
                    return false;
                } else {
                    // The bucket found by an earlier hasNext is used again only if its object is
                    // still cached.
                    if (nextHashBucket != null) {
                        if (isCachedBucket(nextHashBucket, nextCachedObject)) {
                            return true;
                        } else {
                            nextCachedObject = null;
                        }
                    }
                    while(true) {
                        if (!internalIterator.hasMoreElements()) {
                            nextHashBucket = null;
                            nextCachedObject = null;
                            // Running out of buckets ends the iterator, which also unregisters it
                            // from the session.
                            terminate();
                            return false;
                        }
                        nextHashBucket =
                                (HashBucket) internalIterator.nextElement();
                        nextCachedObject = nextHashBucket.getElement();
                        if (isCachedBucket(nextHashBucket, nextCachedObject)) {
                            return true;
                        }
                    }
                }
            }
        }

        public Object next() throws NoSuchElementException {
            if (!hasNext()) {
                throw new NoSuchElementException("No more cached objects available");
            } else {
                // The look-ahead is cleared, so the next hasNext searches from the following
                // bucket.
                Object nextObject = this.nextCachedObject;
                lastHashBucket = nextHashBucket;
                this.nextCachedObject = null;
                nextHashBucket = null;
                return nextObject;
            }
        }

        public void remove() throws NoSuchElementException {

            // Works once per next; a second call without a new next throws.
            if (lastHashBucket != null) {

                Object object = lastHashBucket.getElement();
                if (isCachedBucket(lastHashBucket, object)) {
                    om.decacheObject(object);
                }
                lastHashBucket = null;
            } else {
                throw new NoSuchElementException("There is no previous element to remove");
            }
        }
    }


    protected void abortTransactionInTerminate() {
        // Runs a full abort when the session is terminated during a transaction.
        if (tx!= null){
            tx.abort();
        }
    }

    private void decrementCachedObjectCount() {
        // Clamped at zero so that uneven decrements never leave a negative count.
        cachedObjectCount--;
        if (cachedObjectCount < 0) {
            cachedObjectCount = 0;
        }
    }




    /**
     * Maps an object from another session's database to the corresponding
     * object of this session, creating a hollow object if needed.
     */
    public synchronized IPersistent remapObjectInternal(IPersistent object) {
        // Maps an object from another session to the same stored object in this one. Null and
        // transient objects come back unchanged; stale or destroyed ones throw. The database is
        // found among this session's open databases by path, and a hollow object is created if
        // needed.
        assureActive("remapObject");
        assureTransactionCompatible(6);
        if (object == null) {
            return null;
        }
        ObjectReference objRef = object.ODIgetRef();
        if (objRef == null) {
            return object;
        }
        if (ObjRefUtils.isStale(objRef)) {
            throw new ObjectException("The reference to the object being mapped is stale");
        }
        if (ObjRefUtils.isDestroyed(objRef)) {
            throw new ObjectNotFoundException("The object being mapped was destroyed.");
        }

        Database remappedDB = ObjRefUtils.getDatabase(objRef);
        if (remappedDB.om == this) {
            return object;
        }

        // look up the same database as opened by this session
        remappedDB = sv.getOpenDatabase(remappedDB.getPath());
        // The type code comes from this session's schema manager, because the other session's
        // codes may differ.
        tempObjRef.setAttributes(remappedDB.getDatabaseId(), ObjRefUtils.getSegmentId(objRef),
                ObjRefUtils.getClusterId(objRef), objRef.getLocation(),
                schemaManager.getAFTypeCode(object),
                objRef.getArrayElementCount()
        );
        Object newObject = findObject(tempObjRef);
        if (newObject == null) { //Object might not be cached, generate hollow
            newObject = createHollowObject(tempObjRef);
        }
        return (IPersistent) newObject;
    }

    public int getDefaultCommitRetain() {
        return defaultCommitRetain;
    }

    public int getDefaultAbortRetain() {
        return defaultAbortRetain;
    }


    public static void setLockTimeout(int millis) {
        ObjectManager session = assureCurrent();
        synchronized(session) {
            // -1 is accepted and every other negative value throws.
            if ((millis < 0) && (millis != -1)) {
                throw new IllegalArgumentException(
                        "Invalid timeout value: " + millis);
            }
            session.sv.setLockTimeout(millis);
        }
    }

    public static int getLockTimeout() {
        ObjectManager session = assureCurrent();
        synchronized(session) {
            return session.sv.getLockTimeout();
        }
    }

    public void addTransactionSynchronization( TransactionSynchronization sync ) {
        // Handlers may change only between transactions. A handler already present is not added
        // twice.
        if (tx != null) {
            throw new TransactionInProgressException(tx);
        }
        if (transactionSynchronizationHandlers == null) {
            transactionSynchronizationHandlers = new Vector();
        }
        if (!transactionSynchronizationHandlers.contains(sync)) {
            transactionSynchronizationHandlers.addElement(sync);
        }
        // A ChangeSynchronization handler is also added to the change list.
        if (sync instanceof ChangeSynchronization) {
            if (changeSynchronizationHandlers == null) {
                changeSynchronizationHandlers = new Vector();
            }
            if (!changeSynchronizationHandlers.contains(sync)) {
                changeSynchronizationHandlers.addElement(sync);
            }
		}
    }

    public void removeTransactionSynchronization( TransactionSynchronization sync ) {
        if (tx != null) {
            throw new TransactionInProgressException(tx);
        }
        // An emptied list goes back to null, which begin checks before turning on change
        // callbacks.
        if (transactionSynchronizationHandlers != null) {
            transactionSynchronizationHandlers.remove(sync);
            if (transactionSynchronizationHandlers.isEmpty()) {
                transactionSynchronizationHandlers = null;
            }
        }
        if (sync instanceof ChangeSynchronization) {
            if (changeSynchronizationHandlers != null) {
                changeSynchronizationHandlers.remove(sync);
                if (changeSynchronizationHandlers.isEmpty()) {
                    changeSynchronizationHandlers = null;
                }
            }
        }

    }

    public void callAfterCompletionHandlers(boolean committed) {
        // Unlike the other handler loops, this one does not check tx after each callback.
        if (transactionSynchronizationHandlers != null) {
            final int handlerCount = transactionSynchronizationHandlers.size();
            for (int i = 0; i < handlerCount; i++) {
                ((TransactionSynchronization)
                        transactionSynchronizationHandlers.get(i)).afterCompletion(committed);
            }
        }
    }

    public void callDestroyHandlers(Object object) {
        // Does nothing unless begin turned on change callbacks for this transaction.
        if (changeSynchronizationEnabled) {
            int handlerCount = changeSynchronizationHandlers.size();
			for (int i = 0; i < handlerCount; i++) {
                ((ChangeSynchronization)
                        changeSynchronizationHandlers.get(i)).beforeDestroyed(object);
                if (tx == null) {
                    throw new NoTransactionInProgressException();
                }
            }
        }
    }

}
