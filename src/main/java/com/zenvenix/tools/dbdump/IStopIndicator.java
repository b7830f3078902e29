package com.zenvenix.tools.dbdump;

/**
 * Asked by a running database copy whether it should give up.
 */
public interface IStopIndicator {
    /**
     * A copy checks this before it starts and again after the storage is copied.
     */
    boolean shouldStop();
}
