package com.zenvenix;

/**
 * <code>TransactionInProgressException</code> is thrown when an operation that needs no
 * transaction is called while one is in progress.
 */
public final class TransactionInProgressException extends TransactionException {
    /**
     * Gives the standard message; the transaction passed in does not change it.
     */
    public TransactionInProgressException(Transaction txn) {
        super("There is already a transaction in progress in this session.");
    }

    /**
     * For callers that word the message themselves.
     */
    public TransactionInProgressException(String message) {
        super(message);
    }
}
