package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class DeleteNote extends AbstractNote implements IObjectsBufferNote,
        IRedoNoteInfo {
    static final byte NOTE_TYPE = (byte) 4;

    // used to retrieve long values from the input stream
    byte[] m_scratchBuffer = new byte[8];

    long m_dbkey; // long, unique id of the object of 6 bytes 48 bit, page num
                  // and slot

    byte m_pageType;

    // this the serialized object from the place it was found in a buffer, this
    // stream will not be returned to the user of the storage. It is used to
    // keep the data refered to by this delete note and provide it to the user
    // in case the transaction will be aborted.
    byte[] m_oldValue;

    // the offset where the value was read from
    int m_offset;

    // short, the size of the deleted object
    short m_length;

    boolean m_lead;

    boolean m_last;

    int m_classType;

    // total length is part of the note only if it's the lead fragment but not
    // the last
    long m_totalObjectLength;

    // the next fragment dbkey is part of the note only if it's not the last.
    long m_nextFragmentDbkey;

    public String toString() {
        return getClass().getName() + " dbk " + m_dbkey + " lead " + m_lead;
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

    long getObjectLength() {

        // Only the lead fragment knows the whole object's length.
        if (!m_lead) {
            throw new Error(
                    "Only the leading fragment can return the object's length.");
        }

        if (m_lead && !m_last) {
            return m_totalObjectLength;
        }

        // A single-fragment object's length is its own fragment length.
        return m_length;
    }

    public int writeNote(INoteWriter writer) throws IOException {
        writer.write(NOTE_TYPE); // byte 1
        writer.write(m_pageType); // byte 1

        BitUtil.putLong(m_scratchBuffer, 0, m_dbkey);
        writer.write(m_scratchBuffer, 0, 8); // long 8

        BitUtil.putShort(m_scratchBuffer, 0, m_length);
        writer.write(m_scratchBuffer, 0, 2); // short 2

        // The deleted bytes are kept in the note so an abort can give them back.
        writer.write(m_oldValue, m_offset, m_length);

        writer.write((byte) (m_lead ? 1 : 0)); // byte 1
        writer.write((byte) (m_last ? 1 : 0)); // byte 1

        // Fixed part: type, page type, dbkey, length and two flags, 14 bytes plus the data; a
        // 100-byte lead fragment that is not last adds 4, 8 and 8, giving 134.
        int len = 1 + 1 + 8 + 2 + m_length + 1 + 1;

        if (m_lead) {
            BitUtil.putInt(m_scratchBuffer, 0, m_classType);
            writer.write(m_scratchBuffer, 0, 4); // int 4

            len += 4;
        }

        if (m_lead && !m_last) {
            BitUtil.putLong(m_scratchBuffer, 0, m_totalObjectLength);
            writer.write(m_scratchBuffer, 0, 8); // long 8

            len += 8;
        }

        // Every fragment except the last links to the next one.
        if (!m_last) {
            BitUtil.putLong(m_scratchBuffer, 0, m_nextFragmentDbkey);
            writer.write(m_scratchBuffer, 0, 8); // long 8

            len += 8;
        }

        return len;
    }

    /**
     * The offset is taken to point just past the type byte.
     */
    public void initNote(byte[] buffer, int offset) {
        int pos = offset;
        m_pageType = buffer[pos++];
        m_dbkey = BitUtil.getLong(buffer, pos);
        // The note points into the log buffer instead of copying it, so that buffer must not be
        // reused while this note is in use.
        m_oldValue = buffer;
        pos += 8;

        m_length = BitUtil.getShort(buffer, pos);
        pos += 2;

        m_offset = pos;
        pos += m_length;

        m_lead = buffer[pos++] == 1;
        m_last = buffer[pos++] == 1;

        if (m_lead) {
            m_classType = BitUtil.getInt(buffer, pos);
            pos += 4;
        }

        if (m_lead && !m_last) {
            m_totalObjectLength = BitUtil.getLong(buffer, pos);
            pos += 8;
        }

        if (!m_last) {
            m_nextFragmentDbkey = BitUtil.getLong(buffer, pos);
        }
    }

    void initNote(long dbkey, byte pageType, byte[] oldValue, int offset,
            short length, boolean lead, boolean last, int classType,
            long totalLength, long nextFragmentDbkey) {
        m_dbkey = dbkey;
        m_pageType = pageType;
        m_oldValue = oldValue;
        m_offset = offset;
        m_length = length;
        m_lead = lead;
        m_last = last;
        m_classType = classType;
        m_totalObjectLength = totalLength;
        m_nextFragmentDbkey = nextFragmentDbkey;
    }
}
