/*
 * Logs a change of the page held by a numbered anchor: a type byte, the anchor number, a first
 * flag, then old and new page numbers of 8 bytes each. initNote(byte[], int) reads the same
 * fields, starting at the anchor number just past the type byte, and the package-private initNote
 * fills them for writing. getPageNum always reports page 0.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class ChainAnchorNote extends AbstractNote implements INote, IRedoNoteInfo
{
    static final byte NOTE_TYPE = 1;

    public long getPageNum()
    { return 0; }

    byte[] m_scratchBuffer = new byte[8];
    byte m_anchorNumber;
    boolean m_first;
    long m_oldPageNumber;
    long m_newPageNumber;


    public String toString( )
    {
        return getClass().getName() + " anchor " + m_anchorNumber + " first? " + m_first + " old page " + m_oldPageNumber + " new page " + m_newPageNumber;
    }


    public int writeNote( INoteWriter logger ) throws IOException
    {
        int size = 0;
        logger.write( NOTE_TYPE );
        size++;

        logger.write( m_anchorNumber );
        size++;
        // Written as 1 or 0; initNote treats only exactly 1 as true.
        logger.write( (byte) (m_first ? 1 : 0) );
        size++;

        BitUtil.putLong( m_scratchBuffer, 0, m_oldPageNumber );
        logger.write( m_scratchBuffer, 0, 8 );
        size += 8;
        BitUtil.putLong( m_scratchBuffer, 0, m_newPageNumber );
        logger.write( m_scratchBuffer, 0, 8 );
        size += 8;
        // Always 1 + 1 + 1 + 8 + 8 = 19 bytes.
        return size;
    }


    public void initNote( byte[] buffer, int offset )
    {
        int pos = offset;

        m_anchorNumber = buffer[pos++];
        m_first = buffer[pos++] == 1;
        m_oldPageNumber = BitUtil.getLong( buffer, pos );
        pos += 8;
        m_newPageNumber = BitUtil.getLong( buffer, pos );
    }


    void initNote( byte anchorNumber, boolean first, long oldPageNum, long newPageNum )
    {
        m_anchorNumber = anchorNumber;
        m_first = first;
        m_oldPageNumber = oldPageNum;
        m_newPageNumber = newPageNum;
    }
}
