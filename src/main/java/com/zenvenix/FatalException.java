package com.zenvenix;

import com.zenvenix.imp.ObjectManager;

/**
 * <code>FatalException</code> is thrown by ObjectStore when it detects
 * corruption in its meta-data, or a corruption in client data.
 *
 * If a <code>FatalException</code> occurs, you <b>must</b> exit your application as
 * quickly as possible.
 *
 * If a <code>FatalException</code> occurs, a back trace is printed and the
 * <code>FatalException</code> is thrown.  You can expect that the database files are in an
 * undefined state.
 *
 */
public abstract class FatalException extends ObjectStoreException {

    /**
     * Creates the exception.  The current object manager is terminated
     * with <code>terminate(true)</code> before the exception is constructed,
     * and a back trace is printed.
     * @param message A description of the reason for the error.
     */
    public FatalException(String message) {
        // init runs as the superclass argument, so the object manager is terminated before this
        // exception exists. The trace is printed at construction, not when it is thrown.
        super(init(message));
        printStackTrace();
    }

    /**
     * Implementation of FatalException's constructor.  This method terminates the
     * current object manager.  If any exception is thrown during the
     * <code>ObjectManager.terminate()</code> call, the new exception is caught and
     * appended to the original error message.
     */
    private static String init(String message) {
        // An Exception raised during shutdown is appended to the message rather than propagated,
        // so construction still completes.
        try {
            ObjectManager om = (ObjectManager) Session.getCurrent();

            // With no current session there is nothing to terminate, and the message passes
            // through unchanged.
            if (om != null) {
                om.terminate(true);
            }
            return message;
        } catch (Exception me) {
            return message + "\nGot the following exception while attempting to shutdown:\n" + me.getMessage();
        }
    }
}
