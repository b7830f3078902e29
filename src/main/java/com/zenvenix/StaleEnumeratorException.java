package com.zenvenix;

/**
 * <code>StaleEnumeratorException</code> is thrown when an enumeration is used outside the
 * transaction in which it was created.
 */
public class StaleEnumeratorException extends ObjectStoreException {
    /**
     * Used when the kind of enumeration is not named.
     */
    public StaleEnumeratorException() {
        super("The enumeration was used outside the transaction in which it was created.");
    }

    /**
     * The argument is put between "The" and "enumeration" in the message.
     */
    public StaleEnumeratorException(String what) {
        super("The " + what + " enumeration was used outside the transaction in which it was created.");
    }
}
