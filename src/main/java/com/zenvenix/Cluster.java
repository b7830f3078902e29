package com.zenvenix;

import com.zenvenix.imp.ObjectManager;
import com.zenvenix.imp.Utilities;

import java.util.Iterator;

/**
*	Cluster is the object used to reference a particular section of an
*	ObjectStore database.<p>
*
*	Each instance of Cluster is associated with the segment which
*	contains the cluster.
*/

public abstract class Cluster extends Placement implements ObjectStoreConstants{
/**
*	Destroy the cluster.

	@see		com.zenvenix.Segment
*/
	abstract public void destroy();

/**
*	Returns true if this Cluster has been destroyed
*/
	abstract public boolean isDestroyed();


/**
*	Gets the Id of this cluster in its containing <code>Segment</code>.
*/
	abstract public int getClusterId();


/**
*	Gets the Segment this cluster resides on.
*/
	@Override
	abstract public Segment getSegment();


/**
*	Gets the current size of this cluster in bytes.
*/
	abstract public long getSizeInBytes();

/**
*	Returns the cluster that contains the given object.
*	A null object results in a NullArgumentException.
*/
	public static Cluster of(Object object) {
		// Null is rejected here instead of reaching ObjectManager.
		if (object == null)
			Utilities.throwNullArgumentException("Cluster","of","object");
		// Which cluster holds the object is decided by ObjectManager.
		return ObjectManager.clusterOf(object);
	}

/**
*	Returns an iterator over the objects in this cluster.
*/
	abstract public Iterator getObjects();

/**
*	Returns an iterator over the objects in this cluster which are of
*	the given class.
*/	
	abstract public Iterator getObjects(Class theClass);

/**
*	Acquires a lock on the whole cluster.
*/
	public abstract void acquireLock(int lockMode, int timeoutInSecs);

	/**
	 * Only subclasses can construct a Cluster. Callers reach clusters through of() and the other
	 * API methods.
	 */
	protected Cluster() {}
}
