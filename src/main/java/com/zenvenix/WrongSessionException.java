package com.zenvenix;

/**
 * <code>WrongSessionException</code> is thrown when an object of one session is used from a
 * thread that belongs to another session.
 */
public class WrongSessionException extends SessionException {
    /**
     * Passes the message on unchanged, like its base class SessionException.
     */
    public WrongSessionException(String message) {
        super(message);
    }
}
