package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.IObjectInfo;

import java.io.IOException;

/**
 * The interface provided by the storage to it's transaction manager to allow
 * the storage to be undone.
 */
interface IBeforeImageObject {
    // get the old object with a buffer that is device by the caller, the method
    // will not allocate a buffer to return the value.
    IObjectInfo getObject(byte[] storageData, int startOffset);

    // used to return the old object information without making a
    // physical read from the stream.
    IObjectInfo getObjectInfo();

    // undoes the action on the given storage as part of a rollback of a
    // transaction.
    void undoAction(Storage storage) throws IOException;
}
