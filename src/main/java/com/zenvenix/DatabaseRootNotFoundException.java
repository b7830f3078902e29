package com.zenvenix;

/**
 * <code>DatabaseRootNotFoundException</code> is thrown if there is no root
 * with the requested name.
 */
public final class DatabaseRootNotFoundException extends DatabaseException {

    /**
     * Extends DatabaseException, so handlers for database errors also catch a missing root.
     */
    public DatabaseRootNotFoundException(String message) {
        super(message);
    }
}
