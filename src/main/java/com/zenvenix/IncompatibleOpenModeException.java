package com.zenvenix;

/**
 * <code>IncompatibleOpenModeException</code> is thrown when an attempt is made to open a database
 * in a mode that is incompatible with the currently-established mode for that database.
 */
public final class IncompatibleOpenModeException extends DatabaseException {
    /**
     * A DatabaseException, so handlers for database errors also catch open-mode conflicts.
     */
    public IncompatibleOpenModeException(String message) {
        super(message);
    }
}
