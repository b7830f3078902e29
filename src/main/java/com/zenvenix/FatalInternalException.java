package com.zenvenix;

/**
 * <code>FatalInternalException</code> is an internal error in ObjectStore, which may
 * or may not be caused by your application.
 *
 * <p>
 * If <code>FatalInternalException</code> occurs, a back trace is printed and
 * the <code>FatalInternalException</code> is thrown.  The application should exit
 * as soon as possible.  You can expect
 * that the database files are in an undefined state.
 *
 */
public final class FatalInternalException extends FatalException {
    /**
     * Construction has FatalException's side effects: the current object manager is terminated and
     * a trace is printed.
     */
    public FatalInternalException(String message) {
        super(message);
    }
}
