package com.zenvenix.imp;

import com.zenvenix.ClassInfo;
import com.zenvenix.DatabaseException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.DatabaseOpenException;
import com.zenvenix.DatabaseRootAlreadyExistsException;
import com.zenvenix.DatabaseRootNotFoundException;
import com.zenvenix.ObjectException;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.PersistentTypeSummary;
import com.zenvenix.SchemaException;
import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.Session;
import com.zenvenix.util.query.Query;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * The implementation of <code>com.zenvenix.Database</code>
 */
public abstract class Database extends com.zenvenix.Database{
    /**
     * Identifier of this database; affiliate() passes it to the server, and verifyRootSetValue()
     * compares it with the database id of a root's value.
     */
    protected int databaseId;
    protected String name;
    private int openMode;
    private Transaction tx;

    /**
     * Set from the server's answer in open(int).
     */
    boolean alreadyOpen = false;

    protected ObjectManager om = null;

    /**
     * Keeps track of all segments that were obtained from this database in a
     * SimpleHashtable. Maps from segmentId to a segment object.
     */
    SimpleHashtable segments = new SimpleHashtable(11);

    static { // Preload the B-tree node factory; any failure is ignored.
        try { Class.forName("com.zenvenix.util.BTreeNodeFactory"); } catch (Exception e) {}
    }

    //----------------------------------------------------------------------
    protected Database(int databaseId, String name, ObjectManager om) {
        this.databaseId = databaseId;
        this.name = name;
        this.om = om;
    }

    //========================= Database Creation =========================
    // Validates the name and the octal file mode passed to create().
    private static void checkCreateArgs(String name, int fileMode) {
        if (name == null) {
            Utilities.throwNullArgumentException("Database", "create", "name");
        }

        // 0777 is the largest accepted mode, so 0644 passes and 01000 is rejected.
        if (fileMode > 0777) {
            throw new IllegalArgumentException("Incorrect \"fileMode\" argument: "
                + Integer.toString(fileMode, 8) + " supplied to Database.create().");
        }

        // 0200 is the owner write bit: 0644 passes, while 0444 is rejected even though it is
        // within range.
        if ((fileMode & 0200) == 0) {
            throw new IllegalArgumentException("The file mode needs to include" +
                " owner write permission.");
        }

    }

    /**
     * Create a database with a path or alias name.  Internal.
     */
    public static com.zenvenix.Database create(String name, int fileMode,
            HashMap hmap) {
        // Arguments are checked before the transaction check or any server work.
        checkCreateArgs(name, fileMode);

		// Creation is refused while a transaction is active.
		Transaction.assureNoTransaction();
		ObjectManager om = ObjectManager.assureCurrent();
        Database database;
        synchronized (om) {
			// 2 is one of the two schemaInstallMode values that the other create() overload
			// accepts.
			database = om.sv.createDatabase(name, fileMode, hmap, 2);
		}
        return database;
	}

    /**
     * Create a database with a path or alias name.
     */
    public static com.zenvenix.Database create(String name, int fileMode,
            int schemaInstallMode) {

        // Products 1 and 2 are PSE and PSE Pro
        int userLicenseProduct = ObjectStore.whichProduct();
        // The product check comes before argument validation, so PSE and PSE Pro users get this
        // exception even for bad arguments.
        if (userLicenseProduct == 1 ||
            userLicenseProduct == 2) {
            throw new ObjectStoreException("Specifying schema installation " +
                 "mode is not supported in PSE and PSE Pro");
	    }
        checkCreateArgs(name, fileMode);

        // Only 1 and 2 are accepted; 0 or 3 raise IllegalArgumentException.
        if (schemaInstallMode != 1 &&
            schemaInstallMode != 2) {
            throw new IllegalArgumentException("Incorrect \"schemaInstallMode\" " +
                "argument: " + schemaInstallMode + " supplied to Database.create().");
        }
        Transaction.assureNoTransaction();
		ObjectManager om = ObjectManager.assureCurrent();
        Database database;
        synchronized (om) {
            database = om.sv.createDatabase(name, fileMode, null,
                schemaInstallMode);
		}
        return database;
	}

    /**
     * Open a database.
     */
    public static com.zenvenix.Database open(String name, int flags, HashMap hmap) {
        if (name == null) {
            Utilities.throwNullArgumentException("Database", "open", "name");
        }

		ObjectManager om = ObjectManager.assureCurrent();
        Database database;
		synchronized (om) {
           database = om.sv.openDatabase(name, flags, hmap);
		}
        return (database);
	}

    /**
     * Find a database in a catalog.
     */
    public com.zenvenix.Database open(int dbid) {
        synchronized(om.checkCurrent()) {
    	    // The server's answer is kept in alreadyOpen, and this same object is returned
    	    // whatever that answer is.
    	    this.alreadyOpen = serverOpenDatabaseByID(dbid);
		}
    	return this;
    }

    //========================= Instance State =========================

    /**
     * Check if the database is open for use.
     */
    public boolean isOpen() {
        synchronized (om.checkCurrent()) {
            // Open state is judged by the mode lookup; a mode of zero or a DatabaseNotOpenException
            // counts as closed.
            try {
                return getOpenModeInternal() != 0;
            } catch (DatabaseNotOpenException e) {
                return false;
            }
        }
    }

    /**
     * Get the open-mode of this database in the current session.  It
     * will be zero (0), unless this database is open.
     */
    private int getOpenModeInternal() {
        // The cached mode is valid only within the transaction it was read in, and a cached 0 is
        // never trusted, so the server is asked again.
        if (tx == null || tx != om.tx || openMode == 0) {
            // Zeroing the mode first means that if the server call throws, the cache holds 0 and
            // the next call asks the server again.
            openMode = 0;
            tx = om.tx;
            openMode = serverDatabaseOpenMode();
        }
        return openMode;
    }

    /**
     * Set the open mode of this database. This is only used to set the
     * open mode to 0 from outside this package.
     */
    void setOpenModeInternal(int openMode) {
        this.openMode = openMode;
    }

    /**
     * Close a database.
     */
    public void close() {
        close(false);
    }

    /**
     * Close a database.
     */
    public void close(boolean retain) {
        synchronized (om.checkCurrent()) {
            Transaction.assureNoTransaction();
            om.checkDatabaseCloseRetainArgument(retain);
            // The server closes first, then local objects of this database are forgotten, with
            // retain controlling what is kept.
            serverClose();
            // Mimic what the server did
            om.forgetObjectsInDatabase(this, false, retain);
            // Resetting the mode forces the next getOpenModeInternal() call to query the server.
            openMode = 0;
        }
    }

    //========================= Database Deletion =========================
    /**
     * Destroy a database.
     */
    public void destroy(){
        synchronized (om.checkCurrent()) {
            Transaction.assureNoTransaction();
            // Unlike close(), destroy() passes true and never retains objects.
            serverDestroy();
            // Mimic what the server did
            om.forgetObjectsInDatabase(this, true, false);
            openMode = 0;
        }
    }

    //========================= Instance Methods =========================
    /**
     * Get the path with which this database was created.
     */
    public String getPath() {
        return name;
    }


    /**
     * Get the size of the database in bytes.
     *
     * @return The bytes occupied on disk
     */
    public long getSizeInBytes() {
        synchronized(om.checkCurrent()) {
            // The size can only be read inside a transaction.
            Transaction.assureTransaction();
            return serverGetSizeInBytes();
        }
    }

    //========================= Roots =========================
    /**
     * Get the open-mode of this database in the current session. It
     * will be zero (0), unless this database is open.
     */
    public int getOpenMode() {
        synchronized (om.checkCurrent()){
            return getOpenModeInternal();
        }
    }

    /**
     * Create a database "root" object reference. If the value parameter is
     * non-null, it must be a reference to a live object in this database. 
     */
    // If the value refers to an Immediate, it is effectively copied or
    // evicted.
    // If the value refers to a Persistent object, a brand new reference to the
    // same object is copied out, into a Reference chunk.
    public void createRoot(String name, Object value) {
        if (name == null) {
            Utilities.throwNullArgumentException("Database", "createRoot",
                "name");
        }

        synchronized(om.checkCurrent()) {
			om.assureTransactionCompatible(7);

            // Check if exists
            try {
                // getRoot() serves as an existence probe: success means the name is taken.
                getRoot(name); // It exists
                throw new DatabaseRootAlreadyExistsException("Database " +
                    "root " + name + " already exists.");
            } catch (DatabaseRootNotFoundException e) {
                // Does not exist, as we want
            } catch (ObjectNotFoundException e) {
                // It was deleted, but other problems for creating should have
                // already been caught
            }
            
            // The value is checked and encoded before the server call, so any migration or
            // eviction it causes has already happened.
            serverCreateRoot(name, verifyRootSetValue(name, value));
        }
    }

    public void destroyRoot(String name) {
        if (name == null) {
            Utilities.throwNullArgumentException("Database", "destroyRoot",
                "name");
        }

        synchronized(om.checkCurrent()) {
			om.assureTransactionCompatible(7);
            serverDestroyRoot(name);
        }
    }

    /**
     * Check that the new value for the databaseroot is a null-reference, or
     * else an immediate, or else a refernce/stable (so it is copied or
     * migrated.  Do not let the user indirectly migrate his own object
     * into a foreign db.
     * returns the byte[] that we will need to send to the server (if we get
     * that far)
     */
    private byte[] verifyRootSetValue(String name, Object val) {
		// Callers hold the session lock, but the compatibility check is repeated here.
		om.assureTransactionCompatible(7);
        if (val != null) {
            boolean persistentVal = om.isPersistentObject(val);
            boolean immediateVal = om.isImmediateObject(val, true);
            // A transient non-immediate value is migrated into the default cluster of this
            // database's default segment, so it ends up in this database.
            if (!immediateVal){
                if (!persistentVal){
                    ObjectStore.migrate(val, getDefaultSegment().getDefaultCluster());
                    persistentVal = true; // now persistent
                }
            }else if (persistentVal) {
                ObjectStore.evict(val, 3);
            }

            if (persistentVal){
                ObjectReference objRef = om.getObjRef(val);
                // Roots must never point into another database; migrated values pass because they
                // were placed in this database's default segment.
                if (databaseId != ObjRefUtils.getDatabaseId(objRef)){
                    throw new DatabaseException("Attempt to associate an " +
                        "object with a database root in a different database.\n"+
                        "The object of type "+ ObjRefUtils.typeString(objRef) +
                        " in database \"" + of(val).getPath() + "\", segment "+
                        Segment.of(val).getSegmentId() + "\", cluster " +
                        Cluster.of(val).getClusterId() + ", location "+
                        objRef.getLocation()+
                        ", was being associated with the database root named \""+
                        name + "\" in database \""+ getPath() +"\".");
                }
            }
        }
        // The buffer holds exactly one reference, and a null value is encoded into it as well.
        byte[] rawValue = new byte[om.objectAccess.referenceSize];
        // Using segment's default cluster no matter if transient, persistent,
        // or null value--in fact this will only be consulted if value is
        // transient.
        Cluster defaultCluster1 = (Cluster)getDefaultSegment().getDefaultCluster();
        om.putJavaReference(rawValue, 0, val, defaultCluster1, true);

        return rawValue;
    }

    /**
     * Get a database reference by name. 
     */
    public Object getRoot(String name) {
        if (name == null) {
            Utilities.throwNullArgumentException("Database", "getRoot", "name");
        }
        synchronized(om.checkCurrent()) {
            om.assureTransactionCompatible(6);
            byte[] databaseRoot = serverGetRoot(name);
            // The root value is one reference stored at offset 0.
            return	om.getJavaReference(databaseRoot, 0);
		}
	}


    /**
     * Set a database "root" object reference. If value is non-null, value must
     * be a reference to a live object in this database.
     */
    // If the value refers to an Immediate, it is effectively copied or evicted.
    // If the value refers to a Persistent object, a brand new reference to the
    // same object is copied out, into a Reference chunk.
    public void setRoot(String name, Object val) {
        if (name == null) {
            Utilities.throwNullArgumentException("Database", "setRoot", "name");
        }
        synchronized (om.checkCurrent()) {
            om.assureTransactionCompatible(7);

            // But does exist?
            try {
                // Only ObjectNotFoundException from the probe is tolerated; any other failure
                // propagates before the server is asked to set the root.
                getRoot(name); // It exists
            }
            catch (ObjectNotFoundException e) {
                // Does not exist, but we go on an create it
            }
            
            serverSetRoot(name, verifyRootSetValue(name, val));
        }
    }

    /**
     * Get an enumeration of the database roots. 
     */
    public com.zenvenix.DatabaseRootEnumeration getRoots() {
        synchronized(om.checkCurrent()) {
            om.assureTransactionCompatible(6);
            // The enumeration is bound to the transaction current at this point.
            return new DatabaseRootEnumeration(serverGetRoots());
        }
    }

    //========================= Segments =========================
    /**
     * Create a new segment in the database.
     */
    public com.zenvenix.Segment createSegment() {
        synchronized(om.checkCurrent()) {
			om.assureTransactionCompatible(7);

            // New segments are cached at once, so getSegmentObject() returns this same instance
            // for the id later.
            Segment newSegment = serverCreateNewSegment();

            // Track all segments that were obtained from this database.
            segments.put(newSegment.segmentId, newSegment);

            return newSegment;
        }
    }

    /**
     * Get a database segment, given a segment id. 
     */
    public com.zenvenix.Segment getSegment(int segmentId) {
        synchronized(om.checkCurrent()) {
            om.assureTransactionCompatible(6);
            // Negative ids are rejected locally without asking the server.
            if (segmentId < 0) {
                throw new SegmentNotFoundException("Segment " + segmentId +
                    " in database \"" + getPath() + "\" was not found.");
            }
            return (getSegmentInternal(segmentId));
        }
    }

    private com.zenvenix.Segment getSegmentInternal(int segmentId) {
        // The server is consulted about the id before any cached object is returned.
        serverCheckSegment(segmentId);

        return (getSegmentObject(segmentId));
    }

    // Called from ObjectManager, also
    com.zenvenix.Segment getSegmentObject(int segmentId){
        // Synchronized on the object manager to guard the segments table.
        // Must be package, not private, for ObjectManager to call
        synchronized(om) {
            // lookup instance in table
            Segment segment = (Segment)segments.get(segmentId);
            // If not found
            if (segment == null) {
                // Only the first lookup of an id creates a Segment object; later lookups get the
                // cached instance.
                segment = serverCreateExistingSegment(segmentId);
                // Track all segments obtained from databases
                segments.put(segmentId, segment);
            }
            return segment;
        }
    }

    /**
     * Get the default segment of the database. 
     */
    public com.zenvenix.Segment getDefaultSegment() {
        synchronized(om.checkCurrent()) {
			om.assureTransactionCompatible(6);
            int defaultSegmentId = serverGetDefaultSegmentId();
            // Let this be the normal path, that also creates and returns the
            // object.
            return (getSegmentInternal(defaultSegmentId));
        }
    }

    /**
     * Set the default segment of the database. 
     */
    public void setDefaultSegment(com.zenvenix.Segment s) {
        if (s == null) {
            Utilities.throwNullArgumentException("Database", "setDefaultSegment",
                "segment");
        }
        synchronized(om.checkCurrent()) {
			om.assureTransactionCompatible(6);
            // Segments are compared by identity, so a segment object from another database object
            // is rejected.
            if (s.getDatabase() != this) {
                throw new IllegalArgumentException("Attempt to set the default"
                                                   +		" segment of"
                                                   +" database " + name
                                                   + " to a segment in a different database.");
            }
            // Only the segment id reaches the server.
            serverSetDefaultSegmentId(s.getSegmentId());
        }
    }

    /**
     * Get the database this object represents, which is this database itself.
     */
    public com.zenvenix.Database getDatabase() {
        return this;
    }

    /**
     * Get the default segment.  The same as getDefaultSegment().
     */
    public com.zenvenix.Segment getSegment() {
        return getDefaultSegment();
    }

    /**
     * Get the default cluster of the default segment of this database
     */
    public com.zenvenix.Cluster getCluster() {
        return getDefaultSegment().getDefaultCluster();
    }

    /**
     * Get the session to which this database is attached.
     */
    public Session getSession() {
        synchronized (om) {
			// An inactive session yields null rather than the object manager.
			if(om.isActive()){
                return om;
            }
            else {
                return null;
            }
        }
    }

    //------ Schema Evolution
    public static void evolveSchema(String databaseName, String scratchDatabaseName,
            com.zenvenix.PersistentTypeSummary summary) {
        ObjectManager om = ObjectManager.assureCurrent();
        synchronized (om) {
            // The product check runs before the argument null checks.
            int userLicenseProduct = ObjectStore.whichProduct();
            if (userLicenseProduct == 1 ||
                userLicenseProduct == 2) {
                throw new ObjectStoreException("Schema evolution is not "+
                    "supported in PSE and PSE Pro");
	        }
            if (databaseName == null) {
                Utilities.throwNullArgumentException("Database", "evolveSchema",
                    "dbName");
            }

            if (scratchDatabaseName == null) {
                Utilities.throwNullArgumentException("Database", "evolveSchema",
                    "workdbName");
            }

            if (summary == null) {
                Utilities.throwNullArgumentException("Database", "evolveSchema",
                    "summary");
            }

			// Schema evolution must run outside any transaction.
			Transaction.assureNoTransaction();

            String[] nodeList =
                SchemaManager.closeOverTypeSummary(summary);

            // Each class in the closed-over summary is looked up before the server evolves the
            // schema; the returned codes are not kept.
            for (int i=0; i<nodeList.length; i++){
                om.schemaManager.getClassAFTypeCode(nodeList[i]);
            }
            om.sv.serverEvolveSchema(databaseName, scratchDatabaseName);
        }
    }

    /**
     * Every element must be an Integer or a ClassCastException results; an empty vector gives an
     * empty array.
     */
    private int[] convertIntegerVector(Vector v) {
        int[] a = new int[v.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = ((Integer)v.elementAt(i)).intValue();
        }
        return a;
    }

    public void installTypes(PersistentTypeSummary summary) {
        synchronized(om.checkCurrent()) {
            int userLicenseProduct = ObjectStore.whichProduct();
            if (userLicenseProduct == 1 ||
                userLicenseProduct == 2) {
                throw new ObjectStoreException("Forced type installation is not "+
                    "supported in PSE and PSE Pro");
	        }

            om.assureTransactionCompatible(7);
            // Both the transaction and this database must be compatible with mode 7.
            om.assureDatabaseCompatible(this, 7);
            String[] nodeList =
                SchemaManager.closeOverTypeSummary(summary);
            // afTypeCodes holds one entry per class, but avTypeCodes skips interfaces, so the
            // arrays are not index-aligned: 3 classes including 1 interface give 3 AF codes and 2
            // AV codes.
            int[] afTypeCodes = new int[nodeList.length];
            Vector avTypeCodes = new Vector();

            for (int i=0; i<afTypeCodes.length; i++){
                afTypeCodes[i] = om.schemaManager.getClassAFTypeCode(nodeList[i]);
                ClassInfo ci = om.schemaManager.getClassInfo(afTypeCodes[i]);
                Class cls = null;
                try {
                    cls = ci.getClassDescriptor();
                } catch (ClassNotFoundException ex) {
                    // Only the message of the ClassNotFoundException is carried into the
                    // SchemaException.
                    throw new SchemaException(ex.getMessage());
                }

                // Interfaces get no default .AV type code.
                if (!cls.isInterface()){
                    avTypeCodes.addElement(new Integer(
                        om.schemaManager.getDefaultAVTypeCode(afTypeCodes[i])));
                }
            }

            serverInstallTypes(afTypeCodes, convertIntegerVector(avTypeCodes));
        }
    }


    /**
     * Get the segments in this object database.
     */
    public com.zenvenix.DatabaseSegmentEnumeration getSegments() {
        synchronized (om.checkCurrent()) {
            om.assureTransactionCompatible(6);
            return serverGetSegments(); // Returns a DatabaseSegmentEnumeration
        }
    }

    //========================= Internal =========================
    public void checkCurrent() {
        om.checkCurrent();
    }


    public int getDatabaseId() {
        return databaseId;
    }

    //========================= Auxiliary =========================

    /**
     * Acquire a lock for this database.
     */
    public void acquireLock(int lockMode, int lockType){
        // Lock arguments are validated before the session lock is taken.
        ObjectManager.checkAcquireLockArguments(lockMode, lockType,
            "Database");

        synchronized (om.checkCurrent()) {
            // The requested lock mode is also the level the transaction must be compatible with.
            om.assureTransactionCompatible(lockMode);
            serverAcquireLock(lockMode, lockType);
        }
    }


    /**
     *	Make two databases affiliated so that when two-phase commit demands
     * 	fate sharing, they commit or abort together.
     */
    public void affiliate(com.zenvenix.Database targetDatabase,
            boolean attributionFlag) {

        if (targetDatabase == null) {
            Utilities.throwNullArgumentException("Database", "affiliate",
                "targetDatabase");
        }

        synchronized(om.checkCurrent()) {

            // The target must be this implementation class, or the cast fails.
            Database odiTargetDatabase = (Database)targetDatabase;

            // Both databases must belong to the same session.
            if (this.om != odiTargetDatabase.om) {
                throw new IllegalArgumentException("Attempt to affiliate this" +
                    " database with a target database object from another" +
                    " session.");
			}

            // Only the target's id is sent to the server.
            serverAffiliate(odiTargetDatabase.getDatabaseId(), attributionFlag);
		}
    }

    /**
     * Get a the set of databases that this database shares fate with.
     */
    public Iterator getAffiliatedDatabases() {
        synchronized(om.checkCurrent()) {
            return serverGetAffiliatedDatabases();
        }
    }

    /**
     *	Print internal integrity check information to an output stream.
     */
    public boolean check(PrintStream out) {
        if (out == null) {
            Utilities.throwNullArgumentException("Database", "check", "out");
        }
        synchronized(om.checkCurrent()) {
            // Objects are evicted before checking so segments are examined from their stored
            // state.
            ObjectStore.evictAll(3);
            com.zenvenix.DatabaseSegmentEnumeration deb =
                getSegments();

            boolean isCheckOK = true;		// until shown otherwise

            while (deb.hasMoreElements()){
                Segment seg = (Segment)deb.nextElement();
                // Every segment is checked, even after a failure, so all problems are printed.
                if (!seg.check(out)) isCheckOK = false;
            }

            out.flush();

            return isCheckOK;
        }
    }

    /**
     * A helper subroutine that shows a databases's roots
     */
    void showRoots(PrintStream out, boolean showOids) {
        String name;
        String typeName, typeNameOid = "?";
        String oid, oidOid = "?";
        Object contents;
        com.zenvenix.DatabaseRootEnumeration roots;

        int count = 0;
        // Roots are enumerated once to count them for the heading, then again to print them.
        roots = getRoots();
        while (roots.hasMoreElements()){
            roots.nextElement();
            count++;
        }

        switch (count){
        case 0:
            out.println("There are no roots.");
            out.println();
            return;

        case 1:
            out.println("There is one root:");
            out.println();
            break;

        default:
            out.println("There are " + count + " roots:");
            out.println();
            break;
        }

        roots = getRoots();

        while (roots.hasMoreElements()){

            name = (String)roots.nextElement();
            // Per-root values are reset so nothing carries over from the previous root.
            typeName = typeNameOid = oid = oidOid = null;

            boolean found = true;
	    contents = null;
            try {
                contents = this.getRoot(name);
            } catch (ObjectNotFoundException e) {
                // A root whose object is missing is printed as "(not found)" instead of ending the
                // listing.
                found = false;
            }

            if (!found) {
                typeName = "(not found)";
                oid = "(not found)";
            }
            else if (contents == null) {
                typeName = "(null)";
                oid = "(null)";
            }
            else {
                if (contents instanceof com.zenvenix.UnregisteredType){
                    typeName = ((com.zenvenix.UnregisteredType)contents).getTypeName();
                }
                else{
                    typeName = Utilities.userClassName
                        ( contents.getClass().getName() );
                }
                try{
                    oid = ObjRefUtils.OIDString(
                        ObjectManager.getObjectReference(contents));
                }catch(ObjectException e){
                    // An object with no obtainable reference is still listed, with a placeholder
                    // OID.
                    oid = "(?unknown?)";
                }
            }

            out.println("  Name: " + name);
            out.println("  Type: " + typeName);
            if (showOids) out.println("  OID:  " + oid);

            out.println();
        }
    }


    /**
     * Print the contents of the database to an output stream.
     */
    public void show(PrintStream out, boolean showOids,
                     boolean deep, Query filter){
        if (out == null) {
            Utilities.throwNullArgumentException("Database", "show", "out");
        }
        synchronized(om.checkCurrent()) {

			// Showing needs an active transaction and an open database.
			Transaction.assureTransaction();

			if (!isOpen()) {
			    throw new DatabaseNotOpenException(this);
			}

			out.println();
            out.println("Database Name: " + getPath());
            out.println();

            // Objects are evicted before printing, as in check().
            ObjectStore.evictAll(3);

            // Roots show OIDs when either deep or showOids is set.
            showRoots(out, deep || showOids);

            int nDeadObjs = serverGetNDeadObjects();
            // The default serverGetNDeadObjects() returns -1, so this line prints only when a
            // subclass reports a positive count.
            if (nDeadObjs > 0) {
                out.println();
                out.println("Destroyed Objects: " + nDeadObjs);
                out.println();
            }

            com.zenvenix.DatabaseSegmentEnumeration deb =
                getSegments();

            if (!deb.hasMoreElements()){
                out.println("There are no segments.");
                out.println();
                return;
            }

            // If the user has said to show everything, so show OID's also,
            // along with the internals of the clusters.
            if (deep) {
                // Deep output always includes OIDs for segments.
                showOids = true;
            }

            while (deb.hasMoreElements()){
                Segment seg = (Segment)deb.nextElement();
                seg.showSeg(out, showOids, deep, filter);
            }
            out.flush();
        }
    }


    /**
     *	Collect garbage in the database.
     */
    public Properties GC() {
        return GC(new Properties());
    }

    /**
     *  Collect garbage in the database.
     */
    public Properties GC(Properties props) {
        synchronized(om.checkCurrent()) {
            // Garbage collection runs outside transactions and only on a database that is not
            // open.
            Transaction.assureNoTransaction();

            if (isOpen()) {
                throw new DatabaseOpenException(this);
            }

            return serverGC(props);
        }
    }

	public void resync() {
        synchronized (om.checkCurrent()) {
            // Resync needs no active transaction but an open database.
            Transaction.assureNoTransaction();

            if (!isOpen()) {
                throw new DatabaseNotOpenException(this);
            }

            serverResync();
        }
    }

    //*************************** Server interactions ****************************
    // These methods do NOT call om.checkCurrent().
    // They may be called "internally" but rarely.  Their mechanics require the
    //  proper synchronization.
    // They must call om.assureTransactionCompatible explicitly if appropriate.


    public abstract boolean serverOpenDatabaseByID(int dbid);

    public abstract int serverDatabaseOpenMode();

    public abstract void serverClose();

    /**
     * Backup a database.
     */
    public abstract void backup(String destinationPath);

    public abstract void serverDestroy();

    public abstract long serverGetSizeInBytes();


    public abstract void serverCreateRoot(String root, byte[] obj);

    public abstract void serverDestroyRoot(String root);

    public abstract byte[] serverGetRoot(String root);

    public abstract void serverSetRoot(String root, byte[] obj);

    public abstract Enumeration serverGetRoots();

    public abstract Enumeration serverGetRootValues();

    public abstract com.zenvenix.imp.Segment serverCreateNewSegment();

    public abstract com.zenvenix.imp.Segment serverCreateExistingSegment(int segmentId);

    public abstract boolean serverCheckSegment(int segmentId);

    public abstract MutatingObjRef serverExportObject(ObjectReference objRef, int locks);

    public abstract void serverDestroyObject(ObjectReference objRef);


    public abstract int serverGetDefaultSegmentId();

    public abstract void serverSetDefaultSegmentId(int id);

    public abstract com.zenvenix.DatabaseSegmentEnumeration serverGetSegments();

    public abstract void serverInstallTypes(int[] afTypeCodes, int[] avTypeCodes);

    public abstract void serverAffiliate(int databaseId,
                                         boolean attributionFlag);

    public abstract Iterator serverGetAffiliatedDatabases();

    public abstract void serverAcquireLock(int lockMode, int lockType);

    protected abstract Server getServer();

    public abstract Properties
        serverGC(Properties props);

    public abstract String[] serverGetSchemaClasses();

    public abstract int serverGetSchemaClassCount();

    public abstract String serverGetSchemaString();

    /**
     * -1 means the count is not available; show() prints nothing for it.
     */
    public int serverGetNDeadObjects() {return -1;}
    

    public abstract void serverResync();
    // Below are method that really interact only with servers.
    public String getHostName() {
        synchronized(om.checkCurrent()) {
            // The host name can only be read inside a transaction.
            Transaction.assureTransaction();
            return serverGetHostName();
        }
    }
    
    public abstract String serverGetHostName();
}
