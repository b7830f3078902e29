/*
 * Writes and parses a transaction-level log note that is either a start marker or a key/value
 * change in a B-tree. The writer picks the no-argument initNote for a marker or the five-argument
 * one for a change, then calls writeNote; a reader calls the buffer initNote and reads the fields
 * through the getters. A marker is only the type byte and a start byte of 1. A change adds a flags
 * byte, an optional length-prefixed key and value, the 8-byte transaction number and the 8-byte
 * tree key.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 * 
 *                                                                           
 * <p> Abstract root class for logical notes used for BTreeValue and 
 * BTreeSecondary objects. Subclasses need to implement the
 * abstract method getType. 
 *                                                                               
 * @see BTreeValue
 * @see BTreeSecondary
 */
abstract class BTreeKeyValuePairAbstractLogicalNote extends LogicalNote 
    implements BTreeNoteInterface 
{
    
    /**
     * These bits differ from the page-level note: here the null-value bit is 2, and bit 4 marks
     * no-action.
     */
    private final static byte KEY_NULL = 1;
    private final static byte NEW_VALUE_NULL = 2;
    private final static byte NO_ACTION =  4;
    
    long m_treeDbk;
    boolean m_keyNull;
    byte[] m_key;
    int m_keyLength;
    int m_keyOffset;
    boolean m_valueNull;
    byte[] m_value;
    int m_valueLength;
    int m_valueOffset;
    boolean m_noAction;
    
    BTreeKeyValuePairAbstractLogicalNote() {
    }

    abstract byte getType();

    public int writeNote(INoteWriter noteWriter) throws IOException {
        noteWriter.write(getType());
        noteWriter.write((byte)((m_start) ? 1 : 0));
        // Type byte plus start byte. For a change with a 4-byte key and a null value the total
        // becomes 2 + 1 + 2 + 4 + 8 + 8 = 25.
        int noteLength = 2;
        if (!m_start) {
            byte flags = 0;
            if (m_keyNull) {
                flags |= KEY_NULL;
            }
            if (m_valueNull) {
                flags |= NEW_VALUE_NULL;
            }
            if (m_noAction) {
                flags |=  NO_ACTION;
            }
            noteWriter.write(flags);
            noteLength += 1;
            if (!m_keyNull) {
                // The key length is written as a short, so only its low 16 bits are kept.
                BitUtil.putShort(m_scratchBuffer, 0, (short)m_keyLength);
                noteWriter.write(m_scratchBuffer, 0, 2);
                noteLength += 2;
                noteWriter.write(m_key, 0, m_keyLength);
                noteLength += m_keyLength;
            }
            if (!m_valueNull) {
                BitUtil.putShort(m_scratchBuffer, 0, (short)m_valueLength);
                noteWriter.write(m_scratchBuffer, 0, 2);
                noteLength += 2;
                noteWriter.write(m_value, 0, m_valueLength);
                noteLength += m_valueLength;
            }
            BitUtil.putLong(m_scratchBuffer, 0, m_transactionNum);
            noteWriter.write(m_scratchBuffer, 0, 8);
            noteLength += 8;
            BitUtil.putLong(m_scratchBuffer, 0, m_treeDbk);
            noteWriter.write(m_scratchBuffer, 0, 8);
            noteLength += 8;
        } 
        return noteLength;
    }

    /**
     * The offset points at the start byte, just past the type byte.
     */
    public void initNote(byte[] noteBuffer, int offset) {
        int index = offset;
        m_start = (noteBuffer[index++] == 1);
        if (!m_start) {
            m_keyNull = ((noteBuffer[index] & KEY_NULL) != (byte)0);
            m_valueNull = ((noteBuffer[index] & NEW_VALUE_NULL) != (byte)0);
            m_noAction = ((noteBuffer[index] & NO_ACTION) != (byte)0);
            index += 1;
            if (!m_keyNull) {
                // After parsing, the key and value refer to the whole note buffer; their bytes lie
                // at keyOffset and valueOffset, for keyLength and valueLength bytes.
                m_key = noteBuffer;
                m_keyLength = BitUtil.getShort(noteBuffer, index);
                index += 2;
                m_keyOffset = index;
                index += m_keyLength;
            }
            if (!m_valueNull) {
                m_value = noteBuffer;
                m_valueLength = BitUtil.getShort(noteBuffer, index);
                index += 2;
                m_valueOffset = index;
                index += m_valueLength;
            }
            m_transactionNum = BitUtil.getLong(noteBuffer, index);
            index += 8;
            m_treeDbk = BitUtil.getLong(noteBuffer, index); 
        }
        else {
            // Start markers carry no transaction or tree key, so both read as zero.
            m_transactionNum = 0;
            m_treeDbk = 0;
        }
    }

    /**
     * Sets only the start flag; the other fields keep their earlier values, and writeNote ignores
     * them for a marker.
     */
    void initNote() {
        m_start = true;
    }

    void initNote(
           long transactionNum,
           long treeDbk,
           byte[] key, 
           byte[] value, 
           boolean noAction) {
        // Stores the array references; writeNote writes each array from index 0, and the offset
        // fields are left untouched.
        m_transactionNum = transactionNum;
        m_start = false;
        m_treeDbk = treeDbk;
        m_keyNull = (key == null);
        m_keyLength = (key == null ? 0 : key.length);
        m_valueNull = (value == null);
        m_valueLength = (value == null ? 0 : value.length);
        m_key = key;
        m_value = value;
        m_noAction = noAction;
    }
     
    /**
     * Returns null when the key-null flag is set, whatever the array field holds.
     */
    byte[] getKey() {
        if (m_keyNull) {
            return null;
        }
        else {
            return m_key;
        }
    }
     
    int keyLength() {
        return m_keyLength;
    }
     
    int keyOffset() {
        return m_keyOffset;
    }
         
     
    byte[] getValue() {
        if (m_valueNull) {
            return null;
        }
        else {
            return m_value;
        }
    }
         
    int valueLength() {
        return m_valueLength;
    }
         
    int valueOffset() {
        return m_valueOffset;
    }
                    
    /**
     * Get BTree dbk
     *
     * @return the database key 
     */
    public long getBTreeDbk() {
        return m_treeDbk;
    }
    
    boolean getNoAction() {
        return m_noAction;
    }
    
    public String toString() {
        return this.getClass().getName() 
            + " transaction: " + m_transactionNum
            + " start: " + m_start 
            + " tree page: " + m_treeDbk;
    }

}
