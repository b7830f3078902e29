/*
 * Lock wait timeout exception that also carries the array of blockers and an integer lock type,
 * both stored as passed in and returned by the getters.
 */
package com.zenvenix;

/**
 * <code>LockTimeoutException</code> is thrown when a lock wait times out.
 */
public final class LockTimeoutException extends ObjectStoreException {


    private LockTimeoutBlocker[] blockers;
    private int lockType;

    public LockTimeoutException(String message, LockTimeoutBlocker[] blockers, int lockType) {
        super(message);
        this.blockers = blockers;
        this.lockType = lockType;
    }

    public LockTimeoutBlocker[] getBlockers() {
        return blockers;
    }

    public int getLockType() {
        return lockType;
    }
}
