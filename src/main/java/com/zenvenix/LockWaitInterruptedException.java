package com.zenvenix;

/**
 * <code>LockWaitInterruptedException</code> is thrown when a thread waiting on a lock
 * is interrupted.
 */
public class LockWaitInterruptedException extends ObjectStoreException{
    /**
     * Extends ObjectStoreException directly rather than any restartable abort type.
     */
    public LockWaitInterruptedException(String message) {
        super(message);
    }
}
