package com.zenvenix;

/**
 * <code>MvccIncoherentException</code> is thrown if a multi-version concurrency control (mvcc)
 * transaction attempts to access data that is associated with a segment that was previously opened by the
 * transaction as a write-locked segment or locked cluster.
 *
 */

public final class MvccIncoherentException extends RestartableAbortException {

    /**
     * Shares the RestartableAbortException superclass with DeadlockException, so one handler
     * catches both.
     */
    public MvccIncoherentException(String message) {
        super(message);
    }
}
