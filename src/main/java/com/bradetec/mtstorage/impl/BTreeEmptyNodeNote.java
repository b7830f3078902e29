/*
 * Redo-log note holding a page number and the node bytes the page held before being emptied.
 * writeNote emits the type, an 8-byte page number, a 2-byte length and the bytes, returning 11
 * plus that length. The byte-array initNote starts at the page number, so offset must skip the
 * type byte. It records where the bytes begin in data instead of copying them.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class BTreeEmptyNodeNote extends AbstractNote implements BTreeNoteInterface, IRedoNoteInfo {
    final static byte NOTE_TYPE = 15;
    byte[] m_scratchBuffer = new byte[8];
    long m_pageNum;
    byte[] m_oldBuffer;
    int m_oldStart;
    int m_oldLength;
    int m_oldValueOffset;


    public String toString() {
        return (getClass().getName()+" page "+m_pageNum);
    }

    public long getPageNum() {
        return m_pageNum;
    }

    public int writeNote(INoteWriter logger) throws IOException {
        logger.write(NOTE_TYPE);
        BitUtil.putLong(m_scratchBuffer, 0, m_pageNum);
        logger.write(m_scratchBuffer, 0, 8);
        // offset counts the 8 page bytes, then 1 for the type byte written first.
        int offset = 8;
        offset += 1;
        BitUtil.putShort(m_scratchBuffer, 0, (short)m_oldLength); //short oldLength
        logger.write(m_scratchBuffer, 0, 2);
        offset += 2;
        logger.write(m_oldBuffer, m_oldStart, m_oldLength); //the actual bytes
        offset += m_oldLength;
        return offset;
    }

    public void initNote(byte[] data, int offset) {
        m_oldBuffer = data;
        int cur = offset;
        m_pageNum = BitUtil.getLong(data, cur); //long page
        cur += 8;
        m_oldLength = BitUtil.getShort(data, cur); //short oldLength
        cur += 2;
        m_oldValueOffset = cur;
        cur += m_oldLength;
    }

    void initNote(long pageNum, byte[] oldBuffer, int oldStart, int oldLength) {
        m_pageNum = pageNum;
        m_oldBuffer = oldBuffer;
        m_oldStart = oldStart;
        m_oldLength = oldLength;
    }
}
