package com.bradetec.mtstorage.impl;

/**
 * Interface that all information structure that will be used in the log for
 * replication of action and redo should implement.
 * <p>
 */
interface ILogicalNote extends INote {
    // note number is needed to redo the actions of this note to the storage
    // so there should be a way to get this
    long getTransactionNum();

    // return true if this is the start of a transaction and false if it's
    // the end of the transaction.
    boolean noteStart();
}
