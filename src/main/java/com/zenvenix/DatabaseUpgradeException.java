package com.zenvenix;

/**
 * <code>DatabaseUpgradeException</code> is thrown if an attempt is made to open a database that has a
 * different on-disk format than the current ObjectStore library.  The old format database must be
 * upgraded before it can be opened.
 */
public final class DatabaseUpgradeException extends DatabaseFormatException {

    /**
     * A DatabaseFormatException subclass, so handlers for format mismatches also catch this
     * upgrade case.
     */
    public DatabaseUpgradeException(String message) {
        super(message);
    }
}
