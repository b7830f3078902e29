package com.zenvenix;

/**
 * <code>IncompatibleClassException</code> is thrown if an application attempts to check in schema definitions
 * for two (or more) identically-named classes if these classes appear to have incompatible definitions.
 *
 */

public final class IncompatibleClassException extends SchemaException {

    /**
     * A SchemaException; the message is passed through unchanged to the superclass.
     */
    public IncompatibleClassException(String message) {
        super(message);
    }
}
