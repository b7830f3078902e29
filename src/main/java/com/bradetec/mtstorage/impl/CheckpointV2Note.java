package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 * Version 2 check point note, which also stores the async delete manager.
 */
final class CheckpointV2Note extends CheckpointNote {

    /**
     * This value hides the parent's type byte, so the note is written with 44, not 42.
     */
    protected static byte NOTE_TYPE = (byte) 44;

    // the scratch buffer of 4 bytes which need to reuse by many methods.
    byte[] m_scratchBuffer = new byte[4];

    // 1, must have transaction manager stored.
    TransactionManager m_transactionManager; // *not* part of the interface
                                             // just a convenience

    TransactionManager getTransactionManager() {
        return m_transactionManager;
    }

    // 2, the async delete manager; an empty one is created when none is
    // given.
    AsyncDeleteManager m_deleteManager; // *not* part of the interface
                                        // just a convenience

    AsyncDeleteManager getDeleteManager() {
        return m_deleteManager;
    }

    // implement ITransactionControl, the transaction number is 0 for all
    // check point notes
    public long getTransactionNum() {
        return Constants.NO_TRANSACTION; // 0
    }

    // the page num affected is always 0
    public long getPageNum() {
        return 0L;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.bradetec.mtstorage.impl.CheckpointNote#writeNote(com.bradetec.mtstorage
     * .impl.INoteWriter)
     */
    public int writeNote(INoteWriter writer) throws IOException {

        int totalSize = 0;

        /*
         * 1. Write note type.
         */
        writer.write(NOTE_TYPE); // byte 1
        totalSize += 1;

        /*
         * 2. Write transaction.
         */
        byte[] txnBuffer = m_transactionManager.serialize();

        // A 4-byte length prefix lets the reader find where the delete manager starts, since both
        // blobs are written back to back.
        BitUtil.putInt(m_scratchBuffer, 0, txnBuffer.length);
        writer.write(m_scratchBuffer, 0, 4);
        totalSize += 4;

        writer.write(txnBuffer, 0, txnBuffer.length);
        totalSize += txnBuffer.length;

        /*
         * 3. Write delete manager.
         */
        byte[] deleteBuffer = m_deleteManager.serialize();

        writer.write(deleteBuffer, 0, deleteBuffer.length);
        totalSize += deleteBuffer.length;

        // 1 type byte + 4 length bytes + both bodies; for 100 and 20 bytes this returns 125.
        return totalSize;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.bradetec.mtstorage.impl.CheckpointNote#initNote(byte[],
     * int)
     */
    public void initNote(byte[] buffer, int offset) {

        int pos = offset;

        // The offset is taken to point just past the type byte; reading must follow the same order
        // as writing.
        int transactionLength = BitUtil.getInt(buffer, pos);
        pos += 4;

        m_transactionManager = TransactionManager.deSerialize(buffer, pos);
        // The delete manager starts right after the transaction bytes, at pos plus the stored
        // length.
        m_deleteManager = AsyncDeleteManager.deSerialize(buffer, pos
                + transactionLength);
    }

    void initNote(TransactionManager txnManager, AsyncDeleteManager delManager) {
        m_transactionManager = txnManager;
        if (delManager == null) {
            // A non-null delete manager is kept so that writeNote can always serialize it.
            m_deleteManager = new AsyncDeleteManager();
        } else {
            m_deleteManager = delManager;
        }
    }
}
