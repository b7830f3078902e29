package com.zenvenix;

/**
 * <code>InvalidSummaryException</code> is thrown if the class is not a valid
 * persistent summary class.
 *
 */

public final class InvalidSummaryException extends SchemaException {
    /**
     * For summaryName "Foo" and message "x" the text reads "The class Foo is an invalid
     * PersistentTypeSummary.  x".
     */
    public InvalidSummaryException(String summaryName, String message) {
        super("The class " + summaryName + " is an invalid PersistentTypeSummary.  " + message);
    }
}
