/*
 * Implements a database's single segment, which has exactly one cluster, id 0, created with the
 * segment. The cluster methods first check that the database is open and then accept only id 0.
 * Other cluster ids throw or report absence. The serverGetObjects methods walk the owning Server's
 * object table one object id at a time. Each call takes the location of goPosition as a cursor,
 * writes one encoded reference into hints at offset 0, and returns 1, or returns 0 when the table
 * has no further valid id. I/O errors are passed to Server.IOFailure, which always throws.
 */
package com.zenvenix.imp.mtsonic;

import com.zenvenix.ClusterException;
import com.zenvenix.ClusterNotFoundException;
import com.zenvenix.DatabaseNotOpenException;
import com.zenvenix.SegmentException;
import com.zenvenix.imp.MutatingObjRef;
import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.imp.Utilities;
import com.zenvenix.util.BitSet;

import java.io.IOException;
import java.util.Properties;

/**
 * The segment for an MT Sonic PSE database.
 */
public final class Segment extends com.zenvenix.imp.Segment {
    /**
     * Fixed id 0 for the segment; the cluster checks in this class likewise accept only 0.
     */
    public static final int THE_SEGMENT_ID = 0;

    /**
     * The one cluster, built in the constructor; it is returned as the default and existing
     * cluster and passed to the object table as the place of every reference it fills.
     */
    public Cluster theCluster;
    /**
     * Owning server, whose objectTable, currentDatabase and om drive object iteration.
     */
    Server sv;
    
    /**
     * Always throws SegmentException; the segment cannot be removed.
     */
    public final void serverDestroy(){
        throw new SegmentException("Destroying a segment is not supported in the Pro version.");
    }

    public final long serverGetSizeInBytes() {
        return database.serverGetSizeInBytes();
    }

    /**
     * Holds the lock returned by om.checkCurrent() while checking transaction compatibility and
     * read access, then returns the fixed cluster.
     */
    public com.zenvenix.Cluster getDefaultCluster() {
        synchronized (om.checkCurrent()) {
            om.assureTransactionCompatible (6);
            ((Database)database).assureRead ("get default cluster");
            return theCluster;
        }
    }

    protected int[] serverGetClusters() {
        ((Database)database).assureOpen ("get clusters");
        // Always a one-element list containing cluster 0.
        int[] intArray = {0}; 
        return intArray; 
    }

    public int serverGetDefaultClusterId() {
        ((Database)database).assureOpen ("get the default cluster");
        return 0;
    }

    public void serverSetDefaultClusterId(int clusterId){
        ((Database)database).assureOpen ("set the default cluster");
        // Id 0 is accepted without changing any state, since it is already the default.
        if (clusterId != 0){
            throw new ClusterException("Using a non-default cluster is not supported in the Pro version.");
        }
    }

    public com.zenvenix.imp.Cluster serverCreateNewCluster() {
        throw new ClusterException("Creating a non-default cluster is not supported in the Pro version.");
    }

    public com.zenvenix.imp.Cluster serverCreateExistingCluster(int clusterId) {
        ((Database)database).assureOpen ("create a cluster");
        // No cluster is built here; id 0 maps to the cluster made in the constructor.
        if (clusterId != 0){
            throw new ClusterException("Using a non-default cluster is not supported in the Pro version.");
        }
        return theCluster;
    }

    public void serverCheckCluster(int clusterId) {
        ((Database)database).assureOpen ("check a cluster");
        Transaction.assure ("check a cluster");

        // Any non-zero id, for example 3, gives ClusterNotFoundException with that id in the
        // message.
        if (clusterId != 0){
            throw new ClusterNotFoundException ("Cluster " + clusterId + " was not found.");
        }
    }
    
    public boolean serverClusterExists(int clusterId) {
        ((Database)database).assureOpen ("check cluster exists");
        Transaction.assure ("check cluster exists");

        if (clusterId != 0){
            return false;
        }
        return true;
    }

    public final int serverGetObjects (byte[] hints, com.zenvenix.imp.Cluster clusterHint, ObjectReference goPosition) {
        // The cluster hint is ignored because there is only one cluster.
        return serverGetObjects (hints, goPosition);
    }

    public final int serverGetObjects (byte[] hints, ObjectReference goPosition) {
        Transaction.assure ("get objects in segment");

        if (sv.currentDatabase == null) {
            throw new DatabaseNotOpenException ("Attempt to get object in segment when database is not open.");
        }

        try {
            // REVIEW: with PSE-Pro you can only get Server Objects one at a time.
            long lastOid = (goPosition == null)? -1 : goPosition.getLocation();
            long nextOid = sv.objectTable.nextValidOid(lastOid);
            if (nextOid == -1) {
                return 0; // end iteration
            }
            // A fresh mutating reference is filled in by getObjRef, so no earlier reference is
            // reused.
            MutatingObjRef ref = sv.om.objRefFactory.createMutating();
            ObjectReference refReturn = sv.objectTable.getObjRef(nextOid, sv.currentDatabase.theSegment.theCluster, ref);
            om.objectAccess.encodeObjRef(hints, 0, refReturn);
        } catch (IOException e) {
            sv.IOFailure(e);
        }
        // Reached only on success, because IOFailure never returns.
        return 1;
    }

    public final int serverGetObjects (byte[] hints, com.zenvenix.imp.Cluster clusterHint, ObjectReference goPosition, BitSet typeHints, int[] typeFronts, boolean elementMode) {
        // The cluster hint is ignored here as well.
        return serverGetObjects (hints, goPosition, typeHints, typeFronts, elementMode);
    }

    /**
     * Loops until one object passes the type filter. Each rejected candidate becomes the new
     * goPosition, so the next pass resumes just after it. The result is 1 with the match encoded
     * into hints, or 0 when the table runs out.
     */
    public final int serverGetObjects (byte[] hints, ObjectReference goPosition, BitSet typeHints, int[] typeFronts, boolean elementMode) {
        Transaction.assure ("get objects in segment");

        if (sv.currentDatabase == null) {
            throw new DatabaseNotOpenException ("Attempt to get object in segment when database is not open.");
        }

        // True when the hints ask for arrays whose element type is the string type code.
        boolean wantStrings = typeHints.get(Utilities.arrayElementTypeCode(Utilities.getStringTypeCode()));
        boolean foundOne = false;
        try {
            // REVIEW: with PSE-Pro you can only get Server Objects one at a time.
            while (!foundOne) {
                long lastOid = (goPosition == null)? -1 : goPosition.getLocation();
                // The typeFronts lookup is used only in normal mode when strings are not wanted.
                // Otherwise every valid id is scanned and the filtering below decides.
                long nextOid = (typeFronts == null || elementMode || wantStrings)? sv.objectTable.nextValidOid(lastOid) : sv.objectTable.nextValidOid(lastOid, typeFronts);
                if (nextOid == -1) {
                    return 0; // end iteration
                }
                MutatingObjRef ref = sv.om.objRefFactory.createMutating();
                ObjectReference refReturn = sv.objectTable.getObjRef(nextOid, sv.currentDatabase.theSegment.theCluster, ref);
                int typeCode = refReturn.getAFTypeCode();
                // Immediate strings are returned without consulting typeHints, except in element
                // mode, where they are skipped.
                if (wantStrings && Utilities.isStringTypeCode(typeCode)) {
                    // Immediate strings are OK even when only looking for
                    // string arrays.
                    if (elementMode) {
                        goPosition = refReturn;
                        continue; // don't return it in element mode
                    }
                    om.objectAccess.encodeObjRef(hints, 0, refReturn);
                    return 1;
                }
                int actualType;
                // Element mode keeps only arrays and tests their element type. Normal mode keeps
                // only non-arrays and tests their own type.
                if (elementMode) {
                    if (!Utilities.isArrayTypeCode(typeCode)) {
                        goPosition = refReturn;
                        continue; // don't return it in element mode
                    }
                    actualType = Utilities.arrayElementTypeCode(typeCode);
                } else {
                    if (Utilities.isArrayTypeCode(typeCode)) {
                        goPosition = refReturn;
                        continue; // don't return it in normal mode
                    }
                    actualType = typeCode;
                }
                // A type code greater than typeHints.length() is skipped without reading the bit
                // set.
                if (actualType > typeHints.length()) {
                    goPosition = refReturn;
                    continue; // unbelievably high type code.
                }
                // Example: in normal mode with bit 5 set, a non-array object of type 5 is encoded
                // and ends the loop, while an array of type 5 was already skipped above.
                if (typeHints.get(actualType)) {
                    om.objectAccess.encodeObjRef(hints, 0, refReturn);
                    foundOne = true;
                    continue;
                } else {
                    goPosition = refReturn;
                    continue;
                }
            }
        } catch (IOException e) {
            sv.IOFailure(e);
        }
        return 1;
    }

    public Properties serverGC(Properties props) {
        // Garbage collection is delegated to the database, which builds the result properties.
        return database.GC(props);
    }

    public final void serverAcquireLock (int newMode, int timeOut) { 
        if (sv.currentDatabase == null) {
            throw new DatabaseNotOpenException("Attempt to acquire a lock on a segment when database is not open.");
        }
        // No lock is recorded here; mode 7 requires update access to the database and every other
        // mode requires read access.
        if (newMode == 7) {
            sv.currentDatabase.assureUpdate("acquire an update lock on a segment");
        } else {
            sv.currentDatabase.assureRead("acquire a lock on a segment");
        }
    }
  
    /**
     * Create the segment together with its single cluster.
     */
    Segment(Server sv, Database db, int segmentId, ObjectManager om) {
        super(db, segmentId, om);
        this.sv = sv;
        // Built after sv is set; the cluster receives this segment.
        theCluster = new Cluster(this, om);
    }
    public final void getExportedObjectLocation(ObjectReference ref, long[]array)
    {
    	// Always throws; exported object locations are not available.
    	throw new SegmentException("Exported objects are not supported in the Pro version.");
    }

    public final int getExportedObjectId(ObjectReference ref)
    {
    	// Always throws, like getExportedObjectLocation.
    	throw new SegmentException("Exported objects are not supported in the Pro version.");
    }
}
