package com.zenvenix.imp;

import com.zenvenix.ClusterNotFoundException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.DatabaseOpenException;
import com.zenvenix.SegmentException;
import com.zenvenix.SegmentNotFoundException;
import com.zenvenix.Session;
import com.zenvenix.StaleIteratorException;
import com.zenvenix.UpdateReadOnlyException;
import com.zenvenix.tools.Accumulator;
import com.zenvenix.util.BitSet;
import com.zenvenix.util.DynamicExtent;
import com.zenvenix.util.query.Query;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;

/** Implementation of Segment interface. */
public abstract class Segment extends com.zenvenix.Segment {

    /** Destroy this segment. Not allowed for internal segments or
     *  for databases open read-only.
     */
    public void destroy() {
        @SuppressWarnings("resource")
		ObjectManager myOM = om.checkCurrent();
	synchronized(myOM) {
            om.assureTransactionCompatible(7);
            // Destruction requires an open mode of exactly 7. Any other mode is rejected as
            // read-only.
            if (database.getOpenMode() != 7) {
                throw new UpdateReadOnlyException("Attempt to destroy a segment in a database that was open read-only.");
            }
            if (checkSegment()) {
                throw new SegmentException("Attempt to destroy an internal segment.");
            }
            // Cached objects of this segment are forgotten before the server destroys it.
            om.forgetObjectsInSegment(this, true);
            serverDestroy();
            // Recording the transaction makes checkSegment throw SegmentNotFoundException for the
            // rest of this transaction without asking the server.
            destroyed = true;
            tx = om.tx;
	}
    }

    /** Get this segment's destroyed status. 
     *
     * @return Destroyed status.
     */
    public boolean isDestroyed() {
        @SuppressWarnings("resource")
		ObjectManager myOM = om.checkCurrent();
	synchronized(myOM) {
            om.assureTransactionCompatible(6);
	    // Destroyed status is inferred from checkSegment throwing SegmentNotFoundException. An
	    // existing segment, internal or not, returns false.
	    try {
		checkSegment();
		return false;
	    } catch (SegmentNotFoundException e) {
		 return true;
	    }
	}
    }

    /** Test this segment's destroyed status. But, it must be known 
     *  for sure that the session is the current session.
     * 
     * @return Destroyed status.
     */
    boolean isDestroyedInternal() {
        // The cached flag is trusted only within the transaction that set it. Otherwise the full
        // check runs, which requires this session to be current.
        if (om.tx == tx && tx != null) {
            return destroyed;
        } else {
            return isDestroyed();
        }
    }

    /** Get this segment's id. 
     *
     * @return Segment number (in database).
     */
    public int getSegmentId() { return segmentId; }

    /** Get this segment's database. 
     *
     * @return Segment database.
     */
    public com.zenvenix.Database getDatabase() {
	// Unlike getDatabaseInternal, this refuses a closed database.
	if (!database.isOpen()) {
            throw new DatabaseNotOpenException(database);
	}
        return database;
    }

    Database getDatabaseInternal() {
        return database;
    }

    /** Get this segment's size in bytes. 
     *
     * @return Segment size in bytes.
     */
    public long getSizeInBytes() { 
    	@SuppressWarnings("resource")
        ObjectManager myOM = om.checkCurrent();
	synchronized(myOM) {
	    om.assureTransactionCompatible(6);
	    return serverGetSizeInBytes(); 
	}
     }

    /** Test this segment's internal status. 
     *
     * @return External/Internal status of segment, true if internal.
     */
    public boolean isInternal() {
        @SuppressWarnings("resource")
		ObjectManager myOM = om.checkCurrent();
	synchronized(myOM) {
            return checkSegment();
     	}
    }

    /** Check that this segment still exists and whether it is internal. <br><br>
     *
     *  @throws SegmentNotFoundException segment has been destroyed. <br><br>
     */
    private boolean checkSegment() {
        if (destroyed) {
            // A flag set in another transaction is discarded and the server is asked again, so it
            // never causes a throw by itself.
            if (om.tx == tx && tx != null) {
                throw new SegmentNotFoundException("The segment is destroyed.");
	    } else {
                destroyed = false;
	    }
	}
	// The transaction is recorded before the server check, so a SegmentNotFoundException below is
	// cached against it.
	tx = om.tx;
	try {
	    // True means the segment is internal.
	    return database.serverCheckSegment(segmentId);
	} catch (SegmentNotFoundException e) {
	    destroyed = true;
	    throw e;
	}
    }

    protected Segment(Database db, int id, ObjectManager o) {
	database = db;
	segmentId = id;
        om = o;
    }

    /** Get this segment.
     *
     * @return This segment.
     */
    public com.zenvenix.Segment getSegment() { return this; }

    /** Get this segment's default cluster. 
     *
     * @return Segment's default cluster.
     */
    public com.zenvenix.Cluster getCluster() {
        return getDefaultCluster();
    }

    /** Create this segment's new cluster. 
     *
     * @return Segment's new cluster.
     */
    public com.zenvenix.Cluster createCluster() {
        @SuppressWarnings("resource")
		ObjectManager myOM = om.checkCurrent();
	synchronized(myOM) {
            om.assureTransactionCompatible(7);
            // New clusters are cached by id, so later lookups return the same object.
            Cluster cluster = serverCreateNewCluster();
            clusters.put(cluster.clusterId, cluster);
            return cluster;
	}
    }

    /** Get this segment's default cluster. 
     *
     * @return Segment's default cluster.
     */
    public com.zenvenix.Cluster getDefaultCluster() {
        @SuppressWarnings("resource")
		ObjectManager myOM = om.checkCurrent();
       	synchronized(myOM) {
            om.assureTransactionCompatible(6);
            // The default cluster id is asked of the server on every call. Only the Cluster object
            // is cached.
            int cluster = serverGetDefaultClusterId();
            Cluster clu = (Cluster) clusters.get(cluster);
            if (clu != null) {
                return clu;
            } else {
                Cluster clu2 = serverCreateExistingCluster(cluster);
	        clusters.put(cluster, clu2);
		return clu2;
            }
        }
    }

    /** Set this segment's default cluster. 
     *
     * @param clu Default cluster.
     */
    public void setDefaultCluster(com.zenvenix.Cluster clu) {
        // Null is rejected before the session check.
        if (clu == null) {
            Utilities.throwNullArgumentException("Database", "setDefaultCluster", "cluster");
	}
        @SuppressWarnings("resource")
		ObjectManager myOM = om.checkCurrent();
       	synchronized(myOM) {
            om.assureTransactionCompatible(6);
            com.zenvenix.Cluster cluster = clu;
            // The cluster must belong to this very segment object, compared by identity.
            if (cluster.getSegment() != this) {
                throw new IllegalArgumentException("Attempt to set the default cluster of segment:" + getSegmentId() + " to a cluster in segment:" + cluster.getSegment().getSegmentId());
	    }
            serverSetDefaultClusterId(cluster.getClusterId());
        }
    }

    /** Get the Cluster with the given identifier. */
    public com.zenvenix.Cluster getCluster( int id ) {
        @SuppressWarnings("resource")
		ObjectManager myOM = om.checkCurrent();
 	synchronized(myOM) {
            om.assureTransactionCompatible(6);
             return getClusterInternal(id);
	}
    }

    public com.zenvenix.Cluster getClusterInternal(int id){
        // The server check runs before the lookup. getClusterObject skips it and builds a Cluster
        // object for any id.
        serverCheckCluster(id);
    	return getClusterObject(id);
    }

     /** Get this segment's cluster object, even if not present. 
     *
     * @param id Cluster Identifier.
     * @return This segment cluster object.
     */
    com.zenvenix.Cluster getClusterObject(int id) {
	// This locks om directly without checkCurrent, so no current-session or transaction check is
	// made.
	synchronized (om) {
 	    Cluster cluster = (Cluster)clusters.get(id);
            if (cluster != null) {
                return cluster;
            } else {
                Cluster clu2 = serverCreateExistingCluster(id);
	        clusters.put(id, clu2);
		return clu2;
            }
	}
    }

    /**
     * Iterates a snapshot of cluster ids taken at creation and is bound to the transaction current
     * at that time. Using it in another transaction throws StaleIteratorException.
     */
    static class ClusterIterator implements Iterator {
        private ObjectManager om;
    	private Segment segment;
        private int [] cluids;
        private int current;
        private Transaction txn;
        private com.zenvenix.Cluster clu;

    	public ClusterIterator(ObjectManager omgr, Segment seg, int [] clus) {
    	    om = omgr;
    	    segment = seg;
    	    cluids = clus;
    	    current = 0;
    	    txn = (Transaction) Transaction.current();
    	}

        public boolean hasNext() {
  	    @SuppressWarnings("resource")
  	    ObjectManager myOM = om.checkCurrent();
  	    synchronized(myOM) {
                if (Transaction.current() != txn)
                    throw new StaleIteratorException("Segment.getClusters");

                // current stays on the cluster found, so repeated hasNext calls return the same
                // cluster and only next advances. Destroyed clusters are skipped for good.
                while (current < cluids.length) {
                    try {
                        clu = segment.getCluster(cluids[current]);
                        return true;
                    } catch (ClusterNotFoundException ex) {
                        // it was destroyed, skip it
    		        current++;
                    }
                }
                return false;
            }
        }

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException("No next cluster in Segment.getClusters.");
    	    }
    	    current++;
    	    return clu;
        }

        public void remove() {
            throw new UnsupportedOperationException("Cannot remove clusters with Segment.getClusters().remove()");
        }
    }

    /** Get this segment's clusters. 
     *
     * @return Segment's cluster iterator.
     */
    public Iterator getClusters() {
    	@SuppressWarnings("resource")
    	ObjectManager myOM = om.checkCurrent();
        synchronized(myOM) {
    	    om.assureTransactionCompatible(6);
    	    return new ClusterIterator(om, this, serverGetClusters());
        }
    }

    /** ClusterExists */
    public boolean clusterExists(int clusterId) {
        @SuppressWarnings("resource")
		ObjectManager myOM = om.checkCurrent();
        synchronized(myOM) {
            om.assureTransactionCompatible(6);
            return serverClusterExists(clusterId);
        }
    }

    /** Access current session. 
     *
     * @return Session.
     */
    public Session getSession() {
	// Returns null rather than throwing when the session is inactive.
	synchronized(om) {
	    if (om.isActive()) {
		return om;
	    } else {
		return null;
	    }
	}
    }

    /** Consistency check the segment. 
     *
     * @param out Output streams.
     * @return True if no errors found.
     */
    public boolean check(PrintStream out) {
    	@SuppressWarnings("resource")
    	ObjectManager myOM = om.checkCurrent();
	synchronized(myOM) {
	    om.assureTransactionCompatible(6);
	    // Every object is checked even after a failure. ok only records whether any failed.
	    boolean ok = true;
	    GenericObject obj;
	    for (SegmentObjectReferenceEnumeration en =
		    new SegmentObjectReferenceEnumeration(this);
		 en.hasMoreElements();) {
	       ObjectReference ref = en.nextElement();
	       obj = GenericObject.allocate(om, ref);
	       obj.fetch();
	       if (!obj.check(out)) {
		   ok = false;
	       }
	       obj.deallocate();
	    }
	    return ok;
	}
    }

    /** Fetch all objects on the client and display feedback. 
     *
     * @param out Output streams.
     * @param verbose Display additional information if true.
     * @param displayObjs Display object contents if true.
     * @param fs Optional filter better be objects of this type.
     */
    public void showSeg(PrintStream out, boolean verbose, 
			boolean displayObjs, Query fs) {
    	@SuppressWarnings("resource")
    	ObjectManager myOM = om.checkCurrent();

	synchronized(myOM) {
	    om.assureTransactionCompatible(6);
	    Accumulator sums = new Accumulator();
	    long sizeInBytes = getSizeInBytes();
	    // Rounds up: 1025 bytes gives 2 Kbytes, and 0 gives 0.
	    long sizeInKbytes = (sizeInBytes + 1023) / 1024;
	    out.println("Segment: " + segmentId);
	    out.println("Size: " + sizeInBytes + " (" + sizeInKbytes + " Kbytes)");
	    ObjectReference ref;

	    if (verbose) {
		out.println();
		out.println("                                     Total      ");
		out.println("               OID    Elements       Bytes  Type");
		out.println("               ===    ========       =====  ====");
	    }
	    if (fs != null) {
		for (Iterator i = 
			fs.iterator(new DynamicExtent(this, fs.getElementType()));
			i.hasNext(); ) { 

		    // Filtered objects are always shown in verbose form, whether or not the header was
		    // printed.
		    showObj(om.findObjRef(i.next()), out, 
			    true, displayObjs, sums);

		}
	    } else {
		for (SegmentObjectReferenceEnumeration en =
		    new SegmentObjectReferenceEnumeration(this);
		    en.hasMoreElements();) {
		    ref = en.nextElement();
		    showObj(ref, out, verbose, displayObjs, sums);
		}
	    }
	    out.println();
	    sums.dump(out);
	    out.println();
	    return;
	}
     }

     private void showObj(ObjectReference ref, PrintStream out, 
			  boolean verbose, boolean displayObjs, 
			  Accumulator sums) {
	 GenericObject obj = GenericObject.allocate(om, ref);
	 obj.fetch();
	 obj.showObj(ref, out, sums, verbose, displayObjs);
         obj.deallocate();
 	return;
    }

   /**
    * Gets an iterator that can be used to iterate over all the 
    * objects in this segment. Any object in the segment that is
    * available in the current session is a potential candidate.
    *
    * @return An iterator containing no arguments. 
    */
    public Iterator getObjects() {
	return new PersistentObjectIterator(this);
    }

    /**
     * Gets an iterator that can be used to iterate over all the 
     * objects of a specified type in this segment. Any object in the
     * segment that is available in the current session is a potential
     * candidate.
     *
     * @param ofType This parameter specifies the Class whose instances
     * are acceptable to the iterator that is returned. Instances of
     * subclasses of ofType are also carried by the iterator. It must
     * not be null.
     *
     * @return The Iterator containing all the objects. 
     */
    public Iterator getObjects(Class ofType) {
	if (ofType == null)
	    Utilities.throwNullArgumentException("Segment", "getObjects", "ofType");
	
	return new PersistentObjectIterator( this, ofType );
    }

    /** Compress segment. 
     *
     * @return Results of Free's compression.
     */
    public Properties GC() {
	return GC(new Properties());
    }

    /** Compress segment. 
     *
     * @param options Free configuration options.
     *
     * @return Results of Free's compression.
     */
    public Properties GC(Properties options) {
    	@SuppressWarnings("resource")
    	ObjectManager myOM = om.checkCurrent();
	synchronized(myOM) {
            // Compression requires no active transaction and a closed database. getDatabase below
            // is reached only while the database is open, so it does not throw
            // DatabaseNotOpenException.
            Transaction.assureNoTransaction();
	    if (database.isOpen()) {
		throw new DatabaseOpenException(getDatabase());
	    } else {
                return serverGC(options);
	    }
	}
    }

    /** Acquire lock. 
     *
     * @param mode Lock mode.
     * @param duration Lock duration.
     */
    public void acquireLock(int mode, int duration) {
	// Arguments are validated before the session check.
	ObjectManager.checkAcquireLockArguments(mode, duration, "Segment");

        Object myOM = om.checkCurrent();

	synchronized (myOM) {
            om.assureTransactionCompatible(mode);
            serverAcquireLock(mode, duration);
	}
    }

    protected final Database database;
    protected final int segmentId;
    protected final ObjectManager om;
    SimpleHashtable clusters = new SimpleHashtable(11);
    private boolean destroyed;
    private Transaction tx;

    public abstract void   serverDestroy();

    public abstract long   serverGetSizeInBytes();

    public abstract int    serverGetDefaultClusterId();
    public abstract void   serverSetDefaultClusterId(int defaultClusterId);
    public abstract Cluster serverCreateNewCluster();
    public abstract Cluster serverCreateExistingCluster(int id);

    public abstract void   serverCheckCluster(int clusterId);
    public abstract boolean serverClusterExists(int clusterId);
    protected abstract int[] serverGetClusters();
    public abstract int    serverGetObjects(byte[] objRefs,
					    Cluster clu, 
					    ObjectReference ref);

    public abstract int serverGetObjects(byte[] objRefs, Cluster clu, 
                    ObjectReference lastInSet, BitSet areatypes, int[] sizes, 
                    boolean isArray);

    public abstract int    serverGetObjects(byte[] objRefs, 
					    ObjectReference lastInSet);

    public abstract int serverGetObjects(byte[] objRefs, 
                    ObjectReference lastInSet, BitSet areatypes, int[] sizes, 
                    boolean isArray);

    /**
     * This is the number of references fetched per batch by SegmentObjectReferenceEnumeration. Its
     * buffer is this value times the reference size, so this base fetches one reference at a time.
     */
    public int serverGetObjectsBufferSize() {
    	return 1;
    }
    
    public abstract Properties serverGC(Properties options);

    public abstract void         serverAcquireLock(int mode, int duration);

    public abstract void         getExportedObjectLocation(ObjectReference ref, 
							   long [] attributes);
    public abstract int  getExportedObjectId(ObjectReference ref);
}
