/*
 * Records a page's transaction number changing from an old to a new value as a 25-byte note. The
 * note is one type byte followed by three 8-byte longs: the page number, the old transaction
 * number and the new one. writeNote encodes the longs through one reused scratch buffer, and
 * initNote(byte[], int) decodes them from just past the type byte.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class RecentTransactionNote extends AbstractNote implements IPageNote, IRedoNoteInfo {

    static final byte   NOTE_TYPE = 9;

    byte[]              m_scratchBuffer = new byte[8];
    long                m_pageNumber;
    long                m_oldTransactionNum;
    long                m_newTransactionNum;

    public long getPageNum() {
        return m_pageNumber;
    }

    /**
     * Returns 1 + 8 + 2 * 8 = 25, the exact count of bytes passed to the writer.
     */
    public int writeNote(INoteWriter writer) throws IOException
    {
        writer.write(NOTE_TYPE);

        BitUtil.putLong(m_scratchBuffer, 0, m_pageNumber);
        writer.write(m_scratchBuffer, 0, 8);

        BitUtil.putLong(m_scratchBuffer, 0, m_oldTransactionNum);
        writer.write(m_scratchBuffer, 0, 8);

        BitUtil.putLong(m_scratchBuffer, 0, m_newTransactionNum);
        writer.write(m_scratchBuffer, 0, 8);

        // type byte + page number + two transaction numbers
        return 1 + 8 + 2 * 8;
    }

    /**
     * Reads 24 bytes starting at offset, so buf must hold at least offset + 24 bytes.
     */
    public void initNote(byte[] buf, int offset)
    {
        int pos = offset;

        m_pageNumber = BitUtil.getLong(buf, pos);
        pos += 8;

        m_oldTransactionNum = BitUtil.getLong(buf, pos);
        pos += 8;

        m_newTransactionNum = BitUtil.getLong(buf, pos);
    }

    void initNote(
        long pageNumber,
        long oldTransactionNum,
        long newTransactionNum)
    {
        m_pageNumber = pageNumber;
        m_oldTransactionNum = oldTransactionNum;
        m_newTransactionNum = newTransactionNum;
    }

}
