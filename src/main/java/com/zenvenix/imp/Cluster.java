package com.zenvenix.imp;

import com.zenvenix.Session;
import com.zenvenix.UpdateReadOnlyException;

import java.util.Iterator;

/**
 * Cluster interface as implemented at the Client.
 *
 */
public abstract class Cluster extends com.zenvenix.Cluster {
    /**
     * This value marks an exported cluster rather than an ordinary cluster id.
     */
    public static final int EXPORTED_CLUSTER_ID = -4;
    protected final Segment segment;
    protected final int clusterId;
    protected final ObjectManager om;

    /**
     * The Cluster object itself is the cluster...
     */
    @Override
    public com.zenvenix.Cluster getCluster() {
        return this;
    }

    /**
     * Get the Segment that contains this cluster.
     */
    @Override
    public com.zenvenix.Segment getSegment() {
	return segment;
    }

    /**
     * Get the ODI database that contains this cluster.
     */
    @Override
    public com.zenvenix.Database getDatabase() {
	return segment.getDatabase();
    }

    @Override
    public int getClusterId() {
	return clusterId;
    }

    /**
     * Protected constructor invoked only by ODI internals.
     */
    protected Cluster(Segment segment, int clusterId, ObjectManager om) {
	this.segment = segment;
	this.clusterId = clusterId;
	this.om = om;
    }

    /**
     * Return the session that owns this cluster.
     */
    @Override
    public Session getSession() {
	return segment.getSession();
    }


    /**
     * Destroy the cluster from the database.
     */
    @Override
    public void destroy() {
	// All work runs while holding the object returned by checkCurrent, which keeps it in step with
	// other operations through the same ObjectManager.
	synchronized(om.checkCurrent()) {
	    // Mode 7 is the update mode here; the database open mode is checked against the same
	    // value, so a read-only database throws before anything is removed.
	    om.assureTransactionCompatible(7);
	    if (segment.getDatabase().getOpenMode() != 7) {
		throw new UpdateReadOnlyException("Attempt to destroy a cluster " +
						  "in a database that was open read-only.");
	    }
	    // The cluster is checked with the server first, then cached objects are dropped, and only
	    // after that is the server destroy issued.
	    segment.serverCheckCluster(clusterId);
	    om.forgetObjectsInCluster(this, true);
	    serverDestroy();
	}
    }

    /**
     * Server call to destroy this cluster.
     */
    public abstract void serverDestroy();


    /**
     * Acquire a lock on this cluster.
     */
    @Override
    public void acquireLock(int lockType, int mode) {
	// Arguments are checked before taking the lock, so bad values throw without synchronizing.
	ObjectManager.checkAcquireLockArguments(lockType, mode,
						"Cluster");
	synchronized (om.checkCurrent()) {
	    // The transaction is checked against the requested lock type before the server is asked
	    // for the lock.
	    om.assureTransactionCompatible(lockType);
	    serverAcquireLock(lockType, mode);
	}
    }

    /**
     * Server method to lock the cluster.
     */
    public abstract void serverAcquireLock(int lockType, int mode);

    /**
     * Get an iterator over the objects in the cluster.
     */
    @Override
    public Iterator getObjects() {
	return new PersistentObjectIterator(this);
    }

    /**
     * Get an iterator over the objects of the given class.
     */
    @Override
    public Iterator getObjects(Class aClass) {
	return new PersistentObjectIterator(this, aClass);
    }

}
