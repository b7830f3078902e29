/*
 * Records a logical B-tree put as a note: either a bare start marker, or the key, the new value,
 * an optional old value, the transaction number and the tree page number. writeNote serializes
 * these fields and initNote(byte[], int) parses the same layout back. initNote() fills the note as
 * a start marker, and the seven-argument initNote fills it from live arrays. After parsing, every
 * array aliases the source buffer, so each getter must be paired with its offset and length
 * accessors.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

final class BTreePutLogicalNote extends LogicalNote implements BTreeNoteInterface
{
    static final byte NOTE_TYPE = 0x39;

    /**
     * Flag bits packed into the single flags byte after the start flag; each bit is independent,
     * so any combination can appear.
     */
    private static final byte KEY_NULL = 0x01;
    private static final byte NEW_VALUE_NULL = 0x02;
    private static final byte HAS_OLD_VALUE = 0x04;
    private static final byte OLD_VALUE_NULL = 0x08;
    private static final byte VALUE_ALREADY_EXISTED = 0x10;

    private long m_treeDbk;
    private boolean m_keyNull;
    private byte [] m_key;
    private int m_keyLength;
    private int m_keyOffset;

    private boolean m_valueNull;
    private byte [] m_value;
    private int m_valueLength;
    private int m_valueOffset;

    /**
     * m_hasOldValue and m_oldValueNull are separate flags: old-value bytes are written only when
     * there is an old value and it is not null.
     */
    private boolean m_hasOldValue;
    private boolean m_oldValueNull;
    private byte [] m_oldValue;
    private int m_oldValueLength;
    private int m_oldValueOffset;

    private boolean m_valueExisted;

    byte getType()
    {
        return NOTE_TYPE;
    }

    public int writeNote (INoteWriter device) throws IOException
    {
        int written = 0;

        // Layout: type byte, then start flag. A non-start note adds a flags byte, then key, value
        // and old value, each optional and each written as a 2-byte length plus bytes, then an
        // 8-byte transaction number and an 8-byte tree page. Example: a 3-byte key, null value and
        // no old value give 1+1+1+2+3+8+8 = 24 bytes returned.
        device.write (getType ());
        written++;

        device.write ((byte)(m_start ? 1 : 0));
        written++;

        // A start note stops here and is exactly 2 bytes; its other fields are neither written nor
        // needed.
        if (!m_start)
        {
            byte value = 0;
            if (m_keyNull) value |= KEY_NULL;
            if (m_valueNull) value |= NEW_VALUE_NULL;
            if (m_hasOldValue) value |= HAS_OLD_VALUE;
            if (m_oldValueNull) value |= OLD_VALUE_NULL;
            if (m_valueExisted) value |= VALUE_ALREADY_EXISTED;

            device.write (value);
            written++;

            if (!m_keyNull)
            {
                BitUtil.putShort (m_scratchBuffer, 0, (short)m_keyLength);
                device.write (m_scratchBuffer, 0, 2);
                written += 2;

                // The key is written from m_keyOffset, which is 0 unless the note was rebuilt by
                // initNote(byte[], int).
                device.write (m_key, m_keyOffset, m_keyLength);
                written += m_keyLength;
            }

            if (!m_valueNull)
            {
                BitUtil.putShort (m_scratchBuffer, 0, (short)m_valueLength);
                device.write (m_scratchBuffer, 0, 2);
                written += 2;

                device.write (m_value, m_valueOffset, m_valueLength);
                written += m_valueLength;
            }

            if (!m_oldValueNull && m_hasOldValue)
            {
                BitUtil.putShort (m_scratchBuffer, 0, (short)m_oldValueLength);
                device.write (m_scratchBuffer, 0, 2);
                written += 2;

                device.write (m_oldValue, m_oldValueOffset, m_oldValueLength);
                written += m_oldValueLength;
            }

            BitUtil.putLong (m_scratchBuffer, 0, m_transactionNum);
            device.write (m_scratchBuffer, 0, 8);
            written += 8;

            BitUtil.putLong (m_scratchBuffer, 0, m_treeDbk);
            device.write (m_scratchBuffer, 0, 8);
            written += 8;
        }

        return written;
    }

    public void initNote (byte[] source, int pos)
    {
        // pos must point at the start flag, one byte past the type byte that writeNote emits;
        // fields are read back in exactly the order they were written.
        m_start = source [pos++] == 1;
        if (!m_start)
        {
            m_keyNull = (source [pos] & KEY_NULL) != 0;
            m_valueNull = (source [pos] & NEW_VALUE_NULL) != 0;
            m_oldValueNull = (source [pos] & OLD_VALUE_NULL) != 0;
            m_hasOldValue = (source [pos] & HAS_OLD_VALUE) != 0;
            m_valueExisted = (source [pos] & VALUE_ALREADY_EXISTED) != 0;

            pos++;
            if (!m_keyNull)
            {
                // No copy is made: m_key references the whole source buffer, with the key at
                // m_keyOffset for m_keyLength bytes.
                m_key = source;
                m_keyLength = BitUtil.getShort (source, pos);
                pos += 2;
                m_keyOffset = pos;
                pos += m_keyLength;
            }
            if (!m_valueNull)
            {
                m_value = source;
                m_valueLength = BitUtil.getShort (source, pos);
                pos += 2;
                m_valueOffset = pos;
                pos += m_valueLength;
            }
            if (!m_oldValueNull && m_hasOldValue)
            {
                m_oldValue = source;
                m_oldValueLength = BitUtil.getShort (source, pos);
                pos += 2;
                m_oldValueOffset = pos;
                pos += m_oldValueLength;
            }
            m_transactionNum = BitUtil.getLong (source, pos);
            pos += 8;
            m_treeDbk = BitUtil.getLong (source, pos);
        }
        else
        {
            // A start note carries neither value, so both are zeroed rather than left over from an
            // earlier use of this object.
            m_transactionNum = 0;
            m_treeDbk = 0;
        }
    }

    void initNote()
    {
        // Only the start flag changes; the other fields keep their previous values, but writeNote
        // ignores them for a start note.
        m_start = true;
    }

    void initNote (long transNum, long treeDbk,
        byte[] key, byte [] value, boolean hasOldValue, byte[] oldValue, boolean valueExisted)
    {
        m_transactionNum = transNum;
        m_start = false;
        m_treeDbk = treeDbk;
        // A null array gives length 0 and sets its null flag, so writeNote skips its block;
        // offsets are reset because these arrays hold their data from index 0.
        m_keyNull = key == null;
        m_keyLength = (key == null) ? 0: key.length;
        m_valueNull = value == null;
        m_valueLength = (value == null) ? 0: value.length;
        m_hasOldValue = hasOldValue;
        m_oldValueNull = oldValue == null;
        m_oldValueLength = (oldValue == null) ? 0: oldValue.length;
        m_key = key;
        m_keyOffset = m_valueOffset = m_oldValueOffset = 0;
        m_value = value;
        m_oldValue = oldValue;
        m_valueExisted = valueExisted;
    }

    /**
     * Null when the key is null; otherwise an array whose meaningful bytes start at keyOffset()
     * and run for keyLength(), which after parsing is the whole note buffer.
     */
    byte [] getKey()
    {
        return (m_keyNull) ? null: m_key;
    }

    int keyLength()
    {
        return m_keyLength;
    }

    int keyOffset()
    {
        return m_keyOffset;
    }

    byte [] getValue()
    {
        return (m_valueNull) ? null: m_value;
    }

    int valueLength()
    {
        return m_valueLength;
    }

    int valueOffset()
    {
        return m_valueOffset;
    }

    boolean hasOldValue()
    {
        return m_hasOldValue;
    }

    byte [] getOldValue()
    {
        return (m_oldValueNull) ? null: m_oldValue;
    }

    int oldValueLength()
    {
        return m_oldValueLength;
    }

    int oldValueOffset()
    {
        return m_oldValueOffset;
    }

    boolean valueExisted()
    {
        return m_valueExisted;
    }

    public long getBTreeDbk()
    {
        return m_treeDbk;
    }
    
    public String toString()
    {
        return getClass ().getName () + " transaction: " + m_transactionNum + " start: " + m_start + " tree page: " + m_treeDbk;
    }
}
