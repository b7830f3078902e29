/*
 * Records the old and new bytes of an entry on B-tree page m_pageNum. The long initNote copies the
 * old entry and setNewEntry copies the new one, so both are called before writeNote. writeNote
 * emits type 0x18, the page number, and each entry as a 2-byte length plus its bytes.
 * initNote(byte[], int) reads that layout from the page number on and points both entry arrays at
 * the source buffer.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class BTreeSecondaryCreateNote extends AbstractNote implements BTreeNoteInterface, IRedoNoteInfo
{
    static final byte NOTE_TYPE = 0x18;

    byte[] m_scratchBuffer = new byte[8];

    long m_pageNum;

    byte [] m_oldEntry;
    int m_oldLength;

    byte [] m_newEntry;
    int m_newLength;

    int m_oldEntryOffset;
    int m_newEntryOffset;
    
    public String toString() 
    {
        return getClass().getName() + " page " + m_pageNum;
    }

    public long getPageNum()
    {
        return m_pageNum;
    }

    public int writeNote(INoteWriter device) throws IOException
    {
        int written = 0;

        device.write (NOTE_TYPE);
        written++;

        BitUtil.putLong (m_scratchBuffer, 0, m_pageNum);
        device.write (m_scratchBuffer, 0, 8);
        written += 8;

        BitUtil.putShort (m_scratchBuffer, 0, (short) m_oldLength);
        device.write (m_scratchBuffer, 0, 2);
        written += 2;

        device.write (m_oldEntry, 0, m_oldLength);
        written += m_oldLength;

        BitUtil.putShort (m_scratchBuffer, 0, (short) m_newLength);
        device.write (m_scratchBuffer, 0, 2);
        written += 2;

        device.write (m_newEntry, 0, m_newLength);
        written += m_newLength;

        return written;
    }

    public void initNote(byte[] source, int pos)
    {
        // Both entry fields alias the source; their bytes are located through m_oldEntryOffset and
        // m_newEntryOffset.
        m_newEntry = m_oldEntry = source;

        m_pageNum = BitUtil.getLong (source, pos);
        pos += 8;

        m_oldLength = BitUtil.getShort (source, pos);
        pos += 2;
        m_oldEntryOffset = pos;
        pos += m_oldLength;

        m_newLength = BitUtil.getShort (source, pos);
        pos += 2;
        m_newEntryOffset = pos;
        pos += m_newLength;
    }

    void initNote (long pageNum, byte [] buffer, int offset, int length)
    {
        m_pageNum = pageNum;
        // The bytes are copied, so later changes to the caller's page buffer do not alter the
        // logged old entry.
        m_oldEntry = new byte [length];
        System.arraycopy (buffer, offset, m_oldEntry, 0, length);
        m_oldLength = length;
    }

    void setNewEntry (byte [] buffer, int offset, int length)
    {
        m_newEntry = new byte [length];
        System.arraycopy (buffer, offset, m_newEntry, 0, length);
        m_newLength = length;
    }
}
