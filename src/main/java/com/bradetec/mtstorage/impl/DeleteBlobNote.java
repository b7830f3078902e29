package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class DeleteBlobNote extends AbstractNote implements IObjectsBufferNote,
        IRedoNoteInfo {
    static final byte NOTE_TYPE = (byte) 3;

    // used to retrieve long values from the input stream
    byte[] m_scratchBuffer = new byte[8];

    long m_dbkey; // long, unique id of the object of 6 bytes 48 bit, page num
                  // and slot

    public long getDbkey() {
        return m_dbkey;
    }

    public long getPageNum() {
        return Dbkey.getPageNumber(m_dbkey);
    }

    public byte getSlotNum() {
        return Dbkey.getSlot(m_dbkey);
    }

    public int writeNote(INoteWriter writer) throws IOException {
        writer.write(NOTE_TYPE); // byte 1

        BitUtil.putLong(m_scratchBuffer, 0, m_dbkey);
        writer.write(m_scratchBuffer, 0, 8); // long 8

        // One type byte plus the 8-byte dbkey.
        return 9;
    }

    public void initNote(byte[] buffer, int offset) {
        int pos = offset;
        // The offset is taken to point just past the type byte.
        m_dbkey = BitUtil.getLong(buffer, pos);
    }

    void initNote(long dbkey) {
        m_dbkey = dbkey;
    }
}
