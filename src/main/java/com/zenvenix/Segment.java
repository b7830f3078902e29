package com.zenvenix;

import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Utilities;

import java.util.Iterator;
import java.util.Properties;

/**
 * A segment is a placement that contains com.zenvenix.Cluster objects.
 * You can use the segment class to obtain information about segments
 * and their contents.
 *
 * @see com.zenvenix.Cluster
 */
public abstract class
Segment
    extends Placement
    implements ObjectStoreConstants {

    /**
     * Returns <code>true</code> if this segment has been destroyed, otherwise
     * <code>false</code>.
     * @return <code>true</code> or <code>false</code>.
     * @see Segment#destroy()
     */
    public abstract boolean isDestroyed();


    /**
     * Destroys this segment.
     *
     * @see Segment#isDestroyed()
     */
    public abstract void destroy();


    /**
     * See <code>com.zenvenix.Placement</code>
     */
    @Override
    public abstract Database  getDatabase();

    /**
     * Returns the segment id.
     *
     * @return The segment id.
     */
    public abstract int getSegmentId();


    /**
     * Returns the size in bytes of the segment in the database.
     *
     * @return The size of the segment in bytes
     */
    public abstract long getSizeInBytes();


    /**
     * Returns flag indicating if the segment is internal to ObjectStore.
     *
     * @return segment internal to objectstore flag.
     */
    public abstract boolean isInternal();

    /**
     * Creates a cluster in this segment.
     *
     *@return A new cluster.
     */
    public abstract Cluster
    createCluster();


    /**
     * Returns the default cluster of this segment.
     *
     * @return The default cluster.
     */
    public abstract Cluster
    getDefaultCluster()
        ;
    /**
     * Sets the given cluster in the segment as default cluster.
     *
     * @param cluster The new cluster object.
     *
     */
    public abstract void
    setDefaultCluster(
	Cluster		 cluster)
        ;

    /**
     * Obtains a cluster object for the cluster with the specified identifier.
     *<br>
     * @param clusterID The cluster identifier.
     */
    public abstract Cluster
    getCluster(
	int		 clusterID)
        ;

    /**
     *Returns an iterator over the clusters of this segment.
     *<br>
     *@return An iterator over the clusters of this segment.
     *
     */
    public abstract Iterator
    getClusters()
        ;

    /**
     * Determines if the specified cluster exists in the segment.
     *
     * @param clusterID Identifies cluster.
     * @return true if cluster exists, otherwise false.
     */
    public abstract boolean
    clusterExists(
	int		 clusterID);


    /**
     * Gets the segment for any persistent object
     *
     * @param object any persistent object
     * @return The segment containing the object.
     */
    static public Segment
    of(
	Object		 object)
    {

	// A null object is refused here, so the object manager never gets one.
	if(object==null)Utilities.throwNullArgumentException("Segment", "of", "object");
        
	return ObjectManager.segmentOf(object);
    }

    /**
     * Gets an iterator over the objects in the segment.
     *
     */
    public abstract Iterator
    getObjects()
        ;
     /**
      * This variant takes a class to load the objects with; no null check is made here.
      */
     public abstract Iterator
    getObjects(Class loadClass)
        ;
    /**
     *Starts a garbage collection.
     */
    public abstract Properties
    GC()
        ;

    /**
     *Starts a garbage collection with the given options.
     */
    public abstract Properties
    GC(
	Properties		 gcOptions)
        ;


    /**
     *Acquires a lock of a certain type for the segment.
     * See <code>ObjectStore.acquireLock()</code> for more information.
     *
     * @param  lockMode The lock mode.
     * @param  timeOut The timeout in milliseconds.
     */
    public abstract void
    acquireLock(
        int                   lockMode,
        int                   timeOut)
        ;

    /**
     * Protected constructor.
     */
    protected
    Segment()
    {
    }


} // class com.zenvenix.Segment
