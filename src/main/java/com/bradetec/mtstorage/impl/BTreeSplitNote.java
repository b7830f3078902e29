/*
 * Records a B-tree page split as a log note. writeNote emits a type byte, the source page number,
 * the new page number, a 2-byte length and then the raw source bytes. initNote(byte[], int) reads
 * that layout back, expecting offset to point at the source page number, just past the type byte.
 * It keeps a reference to the given buffer and records where the source bytes start instead of
 * copying them. The package-private initNote fills the fields from a live page before writeNote is
 * called.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class BTreeSplitNote extends AbstractNote implements BTreeNoteInterface, IRedoNoteInfo
{
    static final byte NOTE_TYPE = 16;

    /**
     * Reused for each 8- or 2-byte field in writeNote, so one note instance must not be written by
     * two threads at once.
     */
    byte[] m_scratchBuffer = new byte[8];

    long m_srcPageNum;
    long m_newPageNum;
    byte[] m_srcBuffer;
    int m_srcStart, m_srcLength;
    int m_srcValueOffset;


    public String toString( )
    {
        return getClass().getName() + " page " + m_srcPageNum;
    }

    public long getPageNum()
    {
        return m_srcPageNum;
    }

    public long getNewPageNum()
    {
        return m_newPageNum;
    }

    public int writeNote( INoteWriter logger ) throws IOException
    {
        int size = 0;
        logger.write( NOTE_TYPE );
        size++;

        BitUtil.putLong( m_scratchBuffer, 0, m_srcPageNum );
        logger.write( m_scratchBuffer, 0, 8 );
        size += 8;
        BitUtil.putLong( m_scratchBuffer, 0, m_newPageNum );
        logger.write( m_scratchBuffer, 0, 8 );
        size += 8;
        // Only the low 16 bits of the length are kept, written high byte first.
        BitUtil.putShort( m_scratchBuffer, 0, (short) m_srcLength );
        logger.write( m_scratchBuffer, 0, 2 );
        size += 2;

        logger.write( m_srcBuffer, m_srcStart, m_srcLength );
        size += m_srcLength;
        // Total bytes written is 1 + 8 + 8 + 2 + m_srcLength; a 100-byte source region gives 119.
        return size;
    }

    public void initNote( byte[] buffer, int offset )
    {
        int pos = offset;
        m_srcBuffer = buffer;
        m_srcPageNum = BitUtil.getLong( buffer, pos );
        pos += 8;
        m_newPageNum = BitUtil.getLong( buffer, pos );
        pos += 8;
        m_srcLength = BitUtil.getShort( buffer, pos );
        pos += 2;
        // The source bytes follow the 18 header bytes, so this is offset + 18; they stay in the
        // caller's buffer.
        m_srcValueOffset = pos;
        pos += m_srcLength;
    }

    void initNote( long srcPageNum, byte[] srcBuffer, int srcStart, int srcLength, long newPageNum )
    {
        m_srcPageNum = srcPageNum;
        m_srcBuffer = srcBuffer;
        m_srcStart = srcStart;
        m_srcLength = srcLength;
        m_newPageNum = newPageNum;
    }
}
