package com.bradetec.mtstorage.impl;

import java.io.IOException;

class CheckpointNote extends AbstractNote implements ITransactionControl {
    // These representing a snapshot of the files information 
    //
    // This note is done after a check point and logged at the end of the 
    // log so at recovery time (and other places) this info will be available.

    protected static byte NOTE_TYPE = (byte) 42;

    /**
     * This field is separate from the one of the same name declared in the version 2 subclass.
     */
    TransactionManager m_transactionManager; // *not* part of the interface
                                             // just a convenience

    TransactionManager getTransactionManager() {
        return m_transactionManager;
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

    public int writeNote(INoteWriter writer) throws IOException {
        writer.write(NOTE_TYPE); // byte 1

        // The serialized transaction manager follows the type byte with no length prefix, so the
        // reader must know where it ends.
        byte[] buffer = m_transactionManager.serialize();

        writer.write(buffer, 0, buffer.length); // buffer.length

        // One type byte plus the serialized body; for a 100-byte body this returns 101.
        return 1 + buffer.length;
    }

    public void initNote(byte[] buffer, int offset) {
        int pos = offset;

        // The offset is taken to point just past the type byte, at the serialized transaction
        // manager.
        m_transactionManager = TransactionManager.deSerialize(buffer, offset);
    }

    void initNote(TransactionManager transactionManager) {
        m_transactionManager = transactionManager;
    }
}
