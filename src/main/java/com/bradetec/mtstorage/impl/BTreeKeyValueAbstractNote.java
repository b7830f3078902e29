/*
 * Writes and parses a page-level log note that records one key and an optional value for a B-tree
 * page. A writer fills the fields with the page-number initNote and then calls writeNote. A reader
 * calls the buffer initNote, after which getKey and getValue rebuild the data from the note
 * buffer. The layout is a type byte, an 8-byte page number and a flags byte, then a 2-byte length
 * and the key bytes unless the key is null or infinite, then the same for the value unless it is
 * null.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 * 
 *                                                                           
 * <p> Abstract root class for notes used for BTreeValue and 
 * BTreeSecondary objects. Subclasses need to implement the
 * abstract method getType. 
 *                                                                               
 * @see BTreeValue
 * @see BTreeSecondary
 */
abstract class BTreeKeyValueAbstractNote extends AbstractNote implements BTreeNoteInterface, IRedoNoteInfo {

    /**
     * Bits of the single flags byte: a null or infinite key writes no key bytes, and a null value
     * writes no value bytes.
     */
    private final static byte KEY_NULL = 1;
    private final static byte KEY_INIFINITE = 2;
    private final static byte NEW_VALUE_NULL = 4;

    /**
     * Reused for every number written, so its contents hold only until the next write.
     */
    byte[] m_scratchBuffer = new byte[8];    
    
    long m_pageNum;
    // references to write
    byte[] m_keyBuffer;
    int m_keyStart;
    int m_keyLength;
    boolean m_keyNull;
    boolean m_keyInifinite;
    // references to read
    int m_keyOffset;    
    byte[] m_newValueBuffer;
    boolean m_newValueNull;
    int m_newValueLength;
    int m_newValueOffset;
    byte[] m_noteBuffer;
    
    BTreeKeyValueAbstractNote() {
    }

    abstract byte getType();

    byte[] getValue() {
        if (m_newValueNull) {
            return null;
        }
        // Copies the value out, so the caller gets no reference into the note buffer.
        byte[] newValue = new byte[m_newValueLength];
        System.arraycopy(m_noteBuffer, m_newValueOffset, newValue, 0, 
                m_newValueLength);
        return newValue;
    }

    BTreeKeyBuffer.BufferKey getKey() {
        // Unlike getValue, this wraps the note buffer region without copying it.
        return new BTreeKeyBuffer.BufferKey(m_noteBuffer, m_keyOffset, m_keyLength, m_keyInifinite, m_keyNull);
    }

    public String toString() {
        return getClass().getName() + " page " + m_pageNum;
    }
    
    public long getPageNum() {
        return m_pageNum;
    }
    
    public int writeNote(INoteWriter noteWriter) throws IOException {
        noteWriter.write(getType());
        BitUtil.putLong(m_scratchBuffer, 0, m_pageNum);
        noteWriter.write(m_scratchBuffer, 0, 8);
        
        byte flags = 0;
        if (m_keyNull) {
            flags |= KEY_NULL;
        }
        if (m_keyInifinite) {
            flags |= KEY_INIFINITE;
        }
        if (m_newValueNull) {
            flags |= NEW_VALUE_NULL;
        }
        noteWriter.write(flags);
        
        // 1 type byte, 8 page-number bytes and 1 flags byte. With a 5-byte key and a 3-byte value
        // the total is 10 + 2 + 5 + 2 + 3 = 22.
        int noteLength = 10;
        
        if (!m_keyNull && !m_keyInifinite) {
            // The length is cast to short, so only its low 16 bits are stored.
            BitUtil.putShort(m_scratchBuffer, 0, (short)m_keyLength);
            noteWriter.write(m_scratchBuffer, 0, 2);
            noteLength += 2;
            noteWriter.write(m_keyBuffer, m_keyStart, m_keyLength);
            noteLength += m_keyLength;
        }
        
        if (!m_newValueNull) {
            BitUtil.putShort(m_scratchBuffer, 0, (short)m_newValueLength);
            noteWriter.write(m_scratchBuffer, 0, 2);
            noteLength += 2;
            noteWriter.write(m_newValueBuffer, 0, m_newValueLength);
            noteLength += m_newValueLength;
        }
        return noteLength;
    }

    /**
     * The offset must point just past the type byte, at the page number; the key and value stay in
     * noteBuffer and are found by their offsets.
     */
    public void initNote(byte[] noteBuffer, int offset) {
        m_noteBuffer = noteBuffer;
        int index = offset;
        m_pageNum = BitUtil.getLong(noteBuffer, index);
        index += 8;
        m_keyNull = ((noteBuffer[index] & KEY_NULL) != (byte)0);
        m_keyInifinite = ((noteBuffer[index] & KEY_INIFINITE) != (byte)0);
        m_newValueNull = ((noteBuffer[index] & NEW_VALUE_NULL) != (byte)0);
        index += 1;
        if (!m_keyNull && !m_keyInifinite) {
            m_keyLength = BitUtil.getShort(noteBuffer, index);
            index += 2;
            m_keyOffset = index;
            index += m_keyLength;
        }
        if (!m_newValueNull) {
            m_newValueLength = BitUtil.getShort(noteBuffer, index);
            index += 2;
            m_newValueOffset = index;
            index += m_newValueLength;
        }
    }

    /**
     * Stores references only, so keyBuffer and newValueBuffer must stay unchanged until writeNote
     * runs. A null newValueBuffer sets the null-value flag and a length of 0.
     */
    void initNote(
           long pageNum,
           byte[] keyBuffer, 
           int keyStart, 
           int keyLength,
           boolean keyNull,
           boolean keyInfinite,
           byte[] newValueBuffer) {
        m_pageNum = pageNum;
        m_keyBuffer = keyBuffer;
        m_keyStart = keyStart;
        m_keyLength = keyLength;
        m_keyNull = keyNull;
        m_keyInifinite = keyInfinite;
        m_newValueBuffer = newValueBuffer;
        m_newValueNull = (newValueBuffer == null);
        m_newValueLength = (newValueBuffer != null ? newValueBuffer.length : 0);
    }
     
}
