package com.zenvenix;

/**
 * <code>StaleIteratorException</code> is thrown when an iterator is used outside the
 * transaction in which it was created.
 */
public class StaleIteratorException extends ObjectStoreException {
    /**
     * The argument is put between "The" and "iterator" in the message.
     */
    public StaleIteratorException(String what) {
        super("The " + what + " iterator was used outside the transaction in which it was created.");
    }
}
