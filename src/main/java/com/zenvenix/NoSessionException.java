package com.zenvenix;

/**
 * <code>NoSessionException</code> is thrown when a session object is required
 * but none exists.
 */
public class NoSessionException extends SessionException{
    /**
     * A SessionException, so session-level handlers also catch a missing session.
     */
    public NoSessionException(String message) {
        super(message);
    }
}
