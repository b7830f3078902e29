package com.zenvenix;

/**
 * Base class of the exceptions about the state of a session.
 */
public class SessionException extends ObjectStoreException {
    /**
     * Passes the message on unchanged; the subclasses choose their own wording.
     */
    public SessionException(String message) {
        super(message);
    }
}
