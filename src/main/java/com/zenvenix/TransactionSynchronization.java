package com.zenvenix;

/**
 * Callbacks a session makes around each of its transactions.
 *
 * @see com.zenvenix.BasicTransactionSynchronization
 */
public interface TransactionSynchronization {

    /** Called after a transaction has begun. */
    void afterBegin();

    /** Called before a transaction commits. */
    void beforeCompletion();

    /** Called after a transaction has committed or aborted. */
    void afterCompletion(boolean committed);
}
