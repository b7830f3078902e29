/*
 * Redo-log note naming the page whose node became root, storing only the page number. writeNote
 * emits a type byte and an 8-byte page number, 9 bytes in all. The byte-array initNote reads the
 * page number at offset, which must already skip the type byte.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class BTreeInitRootNote extends AbstractNote implements BTreeNoteInterface, IRedoNoteInfo {
    final static byte NOTE_TYPE = 19;
    byte[] m_scratchBuffer = new byte[8];
    long m_pageNum;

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
        return 9;
    }

    public void initNote(byte[] data, int offset) {
        int cur = offset;
        m_pageNum = BitUtil.getLong(data, cur); //page
    }

    void initNote(long pageNum) {
        m_pageNum = pageNum;
    }

}
