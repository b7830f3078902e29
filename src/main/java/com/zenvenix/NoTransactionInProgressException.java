package com.zenvenix;

/**
 * <code>NoTransactionInProgressException</code> is thrown if an operation has been
 * called when there is no transaction associated with the
 * current thread.
 */
public final class NoTransactionInProgressException extends TransactionException {
    private final static String msg = "There is no transaction associated with this thread.";
    public NoTransactionInProgressException(Transaction txn) {
        // A non-null transaction means one existed but was closed. Null gives the
        // no-transaction-on-this-thread message.
        super((txn != null) ? "The transaction has been closed." : msg);
    }
    public NoTransactionInProgressException() {
        super(msg);
    }

   public NoTransactionInProgressException(String s) {
      super(s);
   }
}
