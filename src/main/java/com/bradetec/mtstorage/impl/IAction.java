package com.bradetec.mtstorage.impl;

/**
 * The interface provided by storage to it's transaction manager to allow the
 * storage to be undone.
 */
interface IAction extends IBeforeImageObject {
    // returns the transaction ID to which this action belongs
    long getTransactionID();
}
