/*
 * Redo-log note for copying one node's bytes into another page, carrying both byte images.
 * writeNote emits the type, page number, old start, old length, old bytes, new length and new
 * bytes, and returns 1+8+2+2+oldLength+2+newLength. The byte-array initNote starts parsing at the
 * page number, so offset must point past the type byte. It records where each image begins in data
 * rather than copying it.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class BTreeCopyNote extends AbstractNote implements BTreeNoteInterface, IRedoNoteInfo {
    final static byte NOTE_TYPE = 14;
    byte[] m_scratchBuffer = new byte[8];
    long m_pageNum;
    byte[] m_oldBuffer;
    int m_oldStart;
    int m_oldLength;
    byte[] m_newBuffer;
    int m_newStart;
    int m_newLength;
    int m_oldValueOffset;
    int m_newValueOffset;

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
        // offset first counts the 8 page bytes, then adds 1 for the type byte written before them.
        int offset = 8;
        offset += 1;
        BitUtil.putShort(m_scratchBuffer, 0, (short)m_oldStart); //short oldStart
        logger.write(m_scratchBuffer, 0, 2);
        offset += 2;
        BitUtil.putShort(m_scratchBuffer, 0, (short)m_oldLength); //short oldLength
        logger.write(m_scratchBuffer, 0, 2);
        offset += 2;
        logger.write(m_oldBuffer, m_oldStart, m_oldLength); //the actual bytes
        offset += m_oldLength;
        BitUtil.putShort(m_scratchBuffer, 0, (short)m_newLength); //short newLength
        logger.write(m_scratchBuffer, 0, 2);
        offset += 2;
        logger.write(m_newBuffer, m_newStart, m_newLength); //the actual bytes
        offset += m_newLength;
        return offset;
    }

    public void initNote(byte[] data, int offset) {
        m_oldBuffer = data;
        m_newBuffer = data;
        int cur = offset;
        m_pageNum = BitUtil.getLong(data, cur); //long page
        cur += 8;
        m_oldStart = BitUtil.getShort(data, cur); //short oldStart
        cur += 2;
        m_oldLength = BitUtil.getShort(data, cur); //short oldLength
        cur += 2;
        // m_oldValueOffset and m_newValueOffset index into data, which both buffer fields now
        // reference; m_oldStart keeps the value read from the note, not this position.
        m_oldValueOffset = cur;
        cur += m_oldLength;
        m_newLength = BitUtil.getShort(data, cur);
        cur += 2;
        m_newValueOffset = cur;
        cur += m_newLength;
    }

    void initNote(long pageNum, byte[] oldBuffer, int oldStart, int oldLength, byte[] newBuffer, int newStart, int newLength) {
        m_pageNum = pageNum;
        m_newBuffer = oldBuffer;
        m_newStart = oldStart;
        m_newLength = oldLength;
        m_oldBuffer = newBuffer;
        m_oldStart = newStart;
        m_oldLength = newLength;
    }
}
