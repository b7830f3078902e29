/*
 * Records a change to one page's previous-page link and chain number, keeping both the old and new
 * values, as a fixed-size note. writeNote emits a type byte and then the fields, using a reused
 * 8-byte scratch buffer for each long. initNote(byte[], int) decodes the same layout, starting
 * just after that type byte. The five-argument initNote fills the fields directly before a write.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class PageChainPrevNote extends AbstractNote implements IPageNote, IRedoNoteInfo {

    static final byte   NOTE_TYPE = 6;

    byte[]              m_scratchBuffer = new byte[8];
    long                m_pageNumber;
    long                m_oldPrevPage;
    long                m_newPrevPage;
    byte                m_oldChainNumber;
    byte                m_newChainNumber;

    public String toString()
    {
        return getClass().getName() + " page " + m_pageNumber +
            " oldPrevPage " + m_oldPrevPage +
            " newPrevPage " + m_newPrevPage +
            " oldChainNumber " + m_oldChainNumber +
            " newChainNumber " + m_newChainNumber;
    }

    public long getPageNum() {
        return m_pageNumber;
    }

    /**
     * The fields go out in a fixed order that initNote(byte[], int) must read back in the same
     * order. The returned size is 1 + 8 + 16 + 2 = 27 bytes, matching exactly what is handed to
     * the writer.
     */
    public int writeNote(INoteWriter writer) throws IOException
    {
        writer.write(NOTE_TYPE);

        BitUtil.putLong(m_scratchBuffer, 0, m_pageNumber);
        writer.write(m_scratchBuffer, 0, 8);

        BitUtil.putLong(m_scratchBuffer, 0, m_oldPrevPage);
        writer.write(m_scratchBuffer, 0, 8);

        BitUtil.putLong(m_scratchBuffer, 0, m_newPrevPage);
        writer.write(m_scratchBuffer, 0, 8);

        writer.write(m_oldChainNumber);
        writer.write(m_newChainNumber);

        // type byte + page number + two previous pages + two chain numbers
        return 1 + 8 + 2 * 8 + 2;
    }

    /**
     * offset must point at the page number, past the type byte that writeNote emits first; 26
     * bytes are read from there.
     */
    public void initNote(byte[] buf, int offset)
    {
        int pos = offset;

        m_pageNumber = BitUtil.getLong(buf, pos);
        pos += 8;

        m_oldPrevPage = BitUtil.getLong(buf, pos);
        pos += 8;

        m_newPrevPage = BitUtil.getLong(buf, pos);
        pos += 8;

        m_oldChainNumber = buf[pos++];
         m_newChainNumber = buf[pos];
    }

    void initNote(
        long pageNumber,
        long oldPrevPage,
        long newPrevPage,
        byte oldChainNumber,
        byte newChainNumber)
    {
        m_pageNumber = pageNumber;
        m_oldPrevPage = oldPrevPage;
        m_newPrevPage = newPrevPage;
        m_oldChainNumber = oldChainNumber;
        m_newChainNumber = newChainNumber;

    }

}
