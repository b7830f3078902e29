package com.zenvenix;

/**
 * <code>FatalApplicationException</code> is thrown by ObjectStore when it detects
 * corruption in client's data, or some other condition (such as an illegal thread) that
 * indicates that the application is behaving illegally.   In this case, the
 * application <b>must</b> exit.
 *
 * <p>
 * If <code>FatalApplicationException</code> occurs, a back trace is printed and
 * the <code>FatalApplicationException</code> is thrown.  You can expect
 * that the database files are in an undefined state.
 *
 */
public class FatalApplicationException extends FatalException {

    /**
     * Creates the exception; the current object manager is terminated
     * before the exception is thrown.
     * @param message A description of the reason for the error.
     */
    public FatalApplicationException(String message) {
        // Construction already terminates the current object manager and prints a trace through
        // FatalException, so create this only when about to throw.
        super(message);
    }
}
