/*
 * Security exception for an invalid cipher suite configuration. getErrorId always returns 2301,
 * and getMessage always returns that id followed by the fixed text.
 */
package com.bradetec.security.pcs;

import progress.message.client.ESecurityGeneralException;

public class EInvalidCipherSuiteException extends ESecurityGeneralException {
    private static final int ERROR_ID = 2301;
    private static final String ERROR_MSG = "Invalid Cipher Suite Configuration.";

    private EInvalidCipherSuiteException() {
        super(ERROR_ID, ERROR_MSG);
    }

    EInvalidCipherSuiteException(int id) {
        super(ERROR_ID, ERROR_MSG);
    }

    /**
     * Passes the caller's text to the superclass constructor together with the fixed error id.
     */
    public EInvalidCipherSuiteException(String msg) {
        super(ERROR_ID, msg);
    }

    @Override
    public final int getErrorId() {
        return ERROR_ID;
    }

    @Override
    public final String getMessage() {
        return ERROR_ID + ": " + ERROR_MSG;
    }
}
