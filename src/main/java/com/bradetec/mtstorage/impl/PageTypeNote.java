/*
 * Records a type change for one page, holding the old and new type bytes, as an 11-byte note: a
 * type byte, an 8-byte page number, then the old and new types. writeNote and initNote(byte[],
 * int) share this layout, and the decoder starts after the type byte.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class PageTypeNote extends AbstractNote implements IPageNote, IRedoNoteInfo {

    static final byte   NOTE_TYPE = 8;

    byte[]              m_scratchBuffer = new byte[8];
    long                m_pageNum;
    byte                m_oldPageType;
    byte                m_newPageType;

    public String toString()
    {
        return getClass().getName() + " page " + m_pageNum +
            " old type " + m_oldPageType +
            " newPageType " + m_newPageType;
    }

    public long getPageNum() {
        return m_pageNum;
    }

    public int writeNote(INoteWriter writer) throws IOException
    {
        writer.write(NOTE_TYPE);

        BitUtil.putLong(m_scratchBuffer, 0, m_pageNum);
        writer.write(m_scratchBuffer, 0, 8);

        writer.write(m_oldPageType);
        writer.write(m_newPageType);

        // type byte + page number + two page types
        return 1 + 8 + 2;
    }

    /**
     * offset must point at the page number; the two type bytes follow it at offset + 8 and offset
     * + 9.
     */
    public void initNote(byte[] buf, int offset)
    {
        int pos = offset;

        m_pageNum = BitUtil.getLong(buf, pos);
        pos += 8;

        m_oldPageType = buf[pos++];
        m_newPageType = buf[pos];
    }

    void initNote(
        long pageNum,
        byte oldPageType,
        byte newPageType)
    {
        m_pageNum = pageNum;
        m_oldPageType = oldPageType;
        m_newPageType = newPageType;
    }

}
