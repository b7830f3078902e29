package com.zenvenix;

/**
 * Base class of the exceptions about the state of a transaction.
 */
public class TransactionException extends ObjectStoreException {
    /**
     * Passes the message on unchanged; subclasses such as TransactionInProgressException choose
     * the wording.
     */
    public TransactionException(String message) {
        super(message);
    }
}
