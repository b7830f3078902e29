/*
 * Records a change to one entry on B-tree page m_pageNum: the entry's key plus its new and old
 * values, each of which may be null. writeNote emits type 0x11, the 8-byte page number, a flags
 * byte and whichever blocks are present. initNote(byte[], int) reads the same layout starting at
 * the page number and keeps offsets into the source buffer instead of copying. The long initNote
 * fills the note from caller arrays before it is written.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class BTreeReplaceNote extends AbstractNote implements
        BTreeNoteInterface, IRedoNoteInfo
{
    /**
     * Flag bits in the one flags byte; a null or infinite key has no key block.
     */
    private static final byte KEY_NULL = 0x01;
    private static final byte KEY_INIFINITE = 0x02;
    private static final byte NEW_VALUE_NULL = 0x04;
    private static final byte OLD_VALUE_NULL = 0x08;

    static final byte NOTE_TYPE = 0x11;

    byte[] m_scratchBuffer = new byte[8];

    long m_pageNum;

    byte [] m_keyBuffer;
    int m_keyStart;
    int m_keyLength;
    boolean m_keyNull;
    boolean m_keyInifinite;
    /**
     * m_keyStart is the key's position in the writer's buffer and is stored in the note;
     * m_keyOffset is where the key bytes sit inside a parsed note buffer.
     */
    int m_keyOffset;

    byte[] m_newValueBuffer;
    boolean m_newValueNull;
    int m_newValueLength;
    int m_newValueOffset;

    byte[] m_oldValueBuffer;
    boolean m_oldValueNull;
    int m_oldValueLength;
    int m_oldValueOffset;

    byte[] m_noteBuffer;

    public String toString()
    {
        return getClass ().getName () + " page " + m_pageNum;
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

        byte scratch = 0;
        if (m_keyNull) scratch |= KEY_NULL;
        if (m_keyInifinite) scratch |= KEY_INIFINITE;
        if (m_newValueNull) scratch |= NEW_VALUE_NULL;
        if (m_oldValueNull) scratch |= OLD_VALUE_NULL;

        device.write (scratch);
        written++;

        // Key block: a 2-byte start, a 2-byte length, then the bytes taken from m_keyBuffer at
        // m_keyStart. Example: a 4-byte key, a 6-byte new value and a null old value give
        // 1+8+1+2+2+4+2+6 = 26 bytes.
        if (m_keyNull == false && m_keyInifinite == false)
        {
            BitUtil.putShort (m_scratchBuffer, 0, (short) m_keyStart);
            device.write (m_scratchBuffer, 0, 2);
            written += 2;

            BitUtil.putShort (m_scratchBuffer, 0, (short) m_keyLength);
            device.write (m_scratchBuffer, 0, 2);
            written += 2;

            device.write (m_keyBuffer, m_keyStart, m_keyLength);
            written += m_keyLength;
        }

        if (m_newValueNull == false)
        {
            BitUtil.putShort (m_scratchBuffer, 0, (short) m_newValueLength);
            device.write (m_scratchBuffer, 0, 2);
            written += 2;

            // Value arrays are written from index 0 for their full length, as the long initNote
            // sets them.
            device.write (m_newValueBuffer, 0, m_newValueLength);
            written += m_newValueLength;
        }

        if (m_oldValueNull == false)
        {
            BitUtil.putShort (m_scratchBuffer, 0, (short)m_oldValueLength);
            device.write (m_scratchBuffer, 0, 2);
            written += 2;

            device.write (m_oldValueBuffer, 0, m_oldValueLength);
            written += m_oldValueLength;
        }

        return written;
    }

    public void initNote(byte[] source, int pos)
    {
        // The whole buffer is kept so getKey can address the key bytes by offset without copying.
        m_noteBuffer = source;
        m_pageNum = BitUtil.getLong (source, pos);
        pos += 8;
        m_keyNull = (source [pos] & KEY_NULL) != 0;
        m_keyInifinite = (source [pos] & KEY_INIFINITE) != 0;
        m_newValueNull = (source [pos] & NEW_VALUE_NULL) != 0;
        m_oldValueNull = (source [pos] & OLD_VALUE_NULL) != 0;
        pos++;
        if (m_keyNull == false && m_keyInifinite == false)
        {
            m_keyStart = BitUtil.getShort (source, pos);
            pos += 2;
            m_keyLength = BitUtil.getShort (source, pos);
            pos += 2;
            m_keyOffset = pos;
            pos += m_keyLength;
        }
        if (m_newValueNull == false)
        {
            m_newValueLength = BitUtil.getShort (source, pos);
            pos += 2;
            m_newValueOffset = pos;
            pos += m_newValueLength;
        }
        if (m_oldValueNull == false)
        {
            m_oldValueLength = BitUtil.getShort (source, pos);
            pos += 2;
            m_oldValueOffset = pos;
            pos += m_oldValueLength;
        }
    }

    /**
     * Wraps the parsed key in place, so it reflects a note filled by initNote(byte[], int), not by
     * the long initNote.
     */
    BTreeKeyBuffer.BufferKey getKey()
    {
        return new BTreeKeyBuffer.BufferKey (m_noteBuffer, m_keyOffset,
            m_keyLength, m_keyInifinite, m_keyNull);
    }

    void initNote (long pageNum, byte[] buffer, int offset, int length,
            boolean isNull, boolean isInfinite, byte[] valueBuffer,
            byte[] oldBuffer)
    {
        m_pageNum = pageNum;
        m_keyBuffer = buffer;
        m_keyStart = offset;
        m_keyLength = length;
        m_keyNull = isNull;
        m_keyInifinite = isInfinite;
        m_newValueBuffer = valueBuffer;
        // A null value array sets the null flag and length 0, which drops its block from the
        // written note.
        m_newValueNull = valueBuffer == null;
        m_newValueLength = (valueBuffer != null) ? valueBuffer.length: 0;
        m_oldValueBuffer = oldBuffer;
        m_oldValueNull = oldBuffer == null;
        m_oldValueLength = (oldBuffer != null) ? oldBuffer.length: 0;
    }
}
