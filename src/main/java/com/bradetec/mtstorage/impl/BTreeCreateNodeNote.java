/*
 * Redo-log note of type 12 recording a page number and a unique flag. writeNote emits the type
 * byte, a unique byte (1 or 0) and an 8-byte page number, 10 bytes in all. The byte-array initNote
 * starts at the unique byte, so offset must skip the type byte, and any value other than 1 reads
 * as false.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class BTreeCreateNodeNote extends AbstractNote implements BTreeNoteInterface, IRedoNoteInfo {
    final static byte NOTE_TYPE = 12;
    byte[] m_scratchBuffer = new byte[8];
    long m_pageNum;
    boolean m_unique;

    public String toString() {
        return (getClass().getName()+" page "+m_pageNum+" unique "+m_unique);
    }


    public long getPageNum() {
        return m_pageNum;
    }

    public int writeNote(INoteWriter logger) throws IOException {
        logger.write(NOTE_TYPE);
        logger.write((byte)(m_unique ? 1 : 0));
        BitUtil.putLong(m_scratchBuffer, 0, m_pageNum);
        logger.write(m_scratchBuffer, 0, 8);
        return 10;
    }

    public void initNote(byte[] data, int offset) {
        int cur = offset;
        m_unique = data[cur++] == 1;
        m_pageNum = BitUtil.getLong(data, cur); //page
    }

    void initNote(long pageNum, boolean unique) {
        m_pageNum = pageNum;
        m_unique = unique;
    }

}
