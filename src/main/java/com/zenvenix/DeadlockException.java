package com.zenvenix;

/**
 * <code>DeadlockException</code> is thrown when a lock wait times out due to a possible
 * deadlock.
 */
public final class DeadlockException extends RestartableAbortException {
    /**
     * Shares the RestartableAbortException superclass, so one handler for that type also catches
     * deadlock timeouts.
     */
    public DeadlockException(String message) {
        super(message);
    }
}
