/*
 * Records one deleted object so a rollback can restore it. init stores the transaction, dbkey,
 * page type, class type and the deleted bytes. undoAction later re-allocates the object at the
 * same dbkey and writes those bytes back. A null data buffer marks a blob delete, which only the
 * three-argument init produces.
 */
package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.IObjectInfo;

import java.io.IOException;

final class DeleteAction implements IAction {
    private long m_dbkey;

    private byte m_pageType;

    private byte[] m_deletedData;

    private long m_dataLength;

    private int m_classType;

    private long m_transID;

    private boolean m_deleteByAsyncThread;

    public long getTransactionID() {
        return m_transID;
    }

    public IObjectInfo getObject(byte[] storageData, int startOffset) {
        // Copies m_dataLength bytes into the caller's buffer, so storageData needs that much room
        // after startOffset.
        System.arraycopy(m_deletedData, 0, storageData, startOffset,
                         (int) m_dataLength);

        return new ObjectInfo(m_classType, (int) m_dataLength);
    }

    public IObjectInfo getObjectInfo() {
        return new ObjectInfo(m_classType, (int) m_dataLength);
    }

    long getDbkey() {
        return m_dbkey;
    }

    long getPageType() {
        // Blob deletes report page type 1 instead of the stored byte, which the three-argument
        // init never sets.
        if (blobDeleteAction()) {
            return 1L;
        }

        return m_pageType;
    }

    boolean blobDeleteAction() {
        return m_deletedData == null;
    }

    byte[] getDeletedData() {
        return m_deletedData;
    }

    long getDataLength() {
        return m_dataLength;
    }

    int getClassType() {
        return m_classType;
    }

    void init(long transactionID, long dbkey, byte pageType, int classType,
              byte[] deletedData, long dataLength, boolean deleteByThread) {

        // Only the three-argument init may leave the data null, since null is what
        // blobDeleteAction tests.
        if (deletedData == null) {
            // this is a blob delete action so use the other init
            throw new Error(
                    "The deleted data buffer can be null only if it's a "
                    + "blob delete action.");
        }

        m_transID = transactionID;
        m_dbkey = dbkey;
        m_pageType = pageType;
        m_classType = classType;
        m_deletedData = deletedData;
        m_dataLength = dataLength;
        m_deleteByAsyncThread = deleteByThread;
    }

    void init(long transactionID, long dbkey, boolean deleteByThread) {
        m_transID = transactionID;
        m_dbkey = dbkey;
        m_deletedData = null;
        m_dataLength = 0;
        m_deleteByAsyncThread = deleteByThread;
    }

    public String toString() {
        return getClass().getName() + ": " + m_dbkey + " length: "
                + m_dataLength + " class type: " + m_classType;
    }

    /**
     * Undoing an delete action from the transaction manager means that we not
     * only to restore the information but also the allocation of the object to
     * the storage.
     */
    public void undoAction(Storage stg) throws IOException {
        Long transID = new Long(m_transID);

        // Allocation must come first so an object exists again at m_dbkey, with the original
        // class, page type and size, before update writes the saved bytes into it.
        stg.allocate(transID, m_classType, m_pageType, (int) m_dataLength,
                     m_dbkey, m_deleteByAsyncThread);

        stg.update(transID, m_dbkey, m_deletedData, 0, (int) m_dataLength);
    }
}
