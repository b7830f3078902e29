package com.zenvenix;

/**
 * Defines callback methods that are used by ObjectStore Replication.<br>
 * The default implementation of ReplicationController always allows the
 * process to become active.
 */
public abstract class ReplicationController {

    /**
     * Tells the replication implementation whether this process may become active.
     * <br><br>
     * @return <code>true</code> to allow this ObjectStore process to become <code>active</code>,
     *         <code>false</code> otherwise.
     */
     public boolean allowedToGetActive() {
	    // Subclasses override this to refuse activation; by default it always allows it.
	    return true;
    }
}
