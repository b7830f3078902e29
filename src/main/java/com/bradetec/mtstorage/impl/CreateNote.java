package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class CreateNote extends AbstractNote implements IObjectsBufferNote,
        IRedoNoteInfo {
    static final byte NOTE_TYPE = (byte) 2;

    // used to retrieve long values from the input stream
    byte[] m_scratchBuffer = new byte[8];

    long m_dbkey; // long, unique id of the object of 6 bytes 48 bit, page num
                  // and slot

    short m_fragmentSize; // short, the size of the content of this fragment

    int m_classType;

    // total object length is part of the note only if it's the lead fragment
    // but not the last
    int m_totalObjectLength;

    boolean m_lead;

    boolean m_last;

    public String toString() {
        return getClass().getName() + " dbk " + m_dbkey;
    }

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

        BitUtil.putShort(m_scratchBuffer, 0, m_fragmentSize);
        writer.write(m_scratchBuffer, 0, 2); // short 2

        writer.write((byte) (m_lead ? 1 : 0)); // byte 1
        writer.write((byte) (m_last ? 1 : 0)); // byte 1

        // Type byte, 8-byte dbkey, 2-byte size and two flag bytes; 13 bytes with no optional
        // fields, 21 for a lead fragment that is not last.
        int len = 1 + 8 + 2 + 2;

        // Only the lead fragment carries the class type.
        if (m_lead) {
            BitUtil.putInt(m_scratchBuffer, 0, m_classType); // int 4
            writer.write(m_scratchBuffer, 0, 4);

            len += 4;
        }

        // The total length is stored only when more fragments follow the lead.
        if (m_lead && !m_last) {
            BitUtil.putInt(m_scratchBuffer, 0, m_totalObjectLength); // int 4
            writer.write(m_scratchBuffer, 0, 4);

            len += 4;
        }

        return len;
    }

    /**
     * The offset is taken to point just past the type byte; optional fields are read under the
     * same flags as they were written.
     */
    public void initNote(byte[] buffer, int offset) {
        int pos = offset;
        m_dbkey = BitUtil.getLong(buffer, pos);
        pos += 8;

        m_fragmentSize = BitUtil.getShort(buffer, pos);
        pos += 2;

        // Only a byte of exactly 1 reads as true.
        m_lead = buffer[pos++] == 1;
        m_last = buffer[pos++] == 1;

        if (m_lead) {
            m_classType = BitUtil.getInt(buffer, pos);
            pos += 4;
        }

        if (m_lead && !m_last) {
            m_totalObjectLength = BitUtil.getInt(buffer, pos);
        }
    }

    void initNote(long dbkey, short fragmentSize, int classType, boolean lead,
            boolean last, int totalObjectLength) {
        m_dbkey = dbkey;
        m_fragmentSize = fragmentSize;
        m_classType = classType;
        m_totalObjectLength = totalObjectLength;
        m_lead = lead;
        m_last = last;
    }
}
