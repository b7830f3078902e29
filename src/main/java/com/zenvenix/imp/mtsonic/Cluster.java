package com.zenvenix.imp.mtsonic;

import com.zenvenix.ClusterException;
import com.zenvenix.imp.ObjectManager;

/**
 * Each segment has exactly one cluster, with id 0, so destroying a cluster is refused.
 */
public class Cluster extends com.zenvenix.imp.Cluster {
    /** The id of the single cluster (0). */
    public static final int THE_CLUSTER_ID = 0;

    /** Not supported: there is only one cluster. */
    public void destroy() {
        throw new ClusterException
	    ("Attempt to destroy the default cluster (there is only one " +
	     "cluster in PSE).");
    }

    /** Not supported in PSE. */
    public final void serverDestroy() {
        throw new ClusterException
	    ("Destroying a cluster is not supported in the Pro version.");
    }

    /** Returns false, since clusters are never destroyed in the Pro version. */
    public boolean isDestroyed() {
        return false;
    }

    /** Returns the size of this cluster in bytes (this is also the size of the
        owning database). */
    public long getSizeInBytes() {
        // There is one segment and one cluster per database, so the cluster's size is the whole
        // database size.
        return ((com.zenvenix.imp.Database) segment.getDatabase()).serverGetSizeInBytes();  
    }

    /** Locks are taken on the owning segment. */
    public final void serverAcquireLock(int openModeForUpgrade,
                                        int lockWaitMode) {
        // Clusters hold no locks of their own; the segment's lock covers them.
        segment.serverAcquireLock(openModeForUpgrade, lockWaitMode);
    }

    /** Creates the implementation object for the single cluster of a segment. */
    Cluster(Segment seg, ObjectManager om) {
        super(seg, THE_CLUSTER_ID, om);
    }

}
