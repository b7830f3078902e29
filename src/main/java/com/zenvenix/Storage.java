package com.zenvenix;

import com.zenvenix.imp.mtsonic.PhysicalStorage;

import java.util.HashMap;

/**
 * A storage file opened on its own, without a session: for instance the replicated store of a
 * directory service, which then stays open while sessions use it as a database. Options are
 * passed as a map of named settings (such as "NO_READ_LOCK" or "REPLICATION_TIMEOUT").
 */
public abstract class Storage {

    protected Storage() {
    }

    public static Storage createStorage(String pathName, HashMap options) {
        return PhysicalStorage.createPhysicalStorage(pathName, options);
    }

    public static Storage openStorage(String pathName, HashMap options) {
        return PhysicalStorage.openPhysicalStorage(pathName, options);
    }

    /**
     * Creates a replicated storage.
     *
     * @param isPrimary whether this copy is the primary one (not the backup)
     * @param startActive whether this copy may become active without its peer
     * @param dualActiveResolution whether a second active copy is resolved rather than refused
     * @param connections the settings of each replication connection
     */
    public static Storage createStorage(ReplicationController controller, ReplicationStateHandler handler,
                                        String pathName, HashMap options, boolean isPrimary,
                                        boolean startActive, boolean dualActiveResolution,
                                        HashMap[] connections) {
        return PhysicalStorage.createPhysicalStorage(controller, handler, pathName, options, isPrimary,
                startActive, dualActiveResolution, connections);
    }

    /** Opens a replicated storage; the flags are those of createStorage. */
    public static Storage openStorage(ReplicationController controller, ReplicationStateHandler handler,
                                      String pathName, HashMap options, boolean isPrimary,
                                      boolean startActive, boolean dualActiveResolution,
                                      HashMap[] connections) {
        return PhysicalStorage.openPhysicalStorage(controller, handler, pathName, options, isPrimary,
                startActive, dualActiveResolution, connections);
    }

    public static void setReplicationTracing(boolean logging, boolean cycleTrace) {
        PhysicalStorage.setReplicationTracing(logging, cycleTrace);
    }

    /** Closes the storage. */
    public abstract void close();
}
