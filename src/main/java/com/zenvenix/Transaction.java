package com.zenvenix;

/**
 * A transaction of a session. Types: 7 update, 6 read-only, 5 and 4 the MVCC and
 * update-anywhere variants.
 */
public abstract class Transaction {

    /** Begins a transaction of the given type in the current session. */
    public static Transaction begin(int type) {
        // The static members hand over to com.zenvenix.imp.Transaction. This class only declares
        // what a transaction offers.
        return com.zenvenix.imp.Transaction.begin(type);
    }

    /** The transaction in progress in the current session. */
    public static Transaction current() {
        return com.zenvenix.imp.Transaction.current();
    }

    /** Whether the current session has a transaction in progress. */
    public static boolean inTransaction() {
        return com.zenvenix.imp.Transaction.inTransaction();
    }

    /**
     * Each of commit, abort and checkpoint comes in two forms, with and without a retain argument.
     */
    public abstract void commit();

    public abstract void commit(int retain);

    public abstract void abort();

    public abstract void abort(int retain);

    public abstract void checkpoint();

    public abstract void checkpoint(int retain);

    public abstract int getType();

    public abstract Session getSession();

    public abstract boolean isAborted();

    public abstract boolean isActive();
}
