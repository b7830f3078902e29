/*
 * Manages the leaf level of a B-tree on one page buffer, leaving entry storage to the inherited
 * key buffer and logging the changes it makes. Mutating methods find an entry with find, which
 * returns -1 for an absent key, and then change the key buffer. When a note results, they write it
 * through the logger and stamp the page with the returned note ID. Two methods rebuild a key's
 * entry from a multi-value entry stored in another buffer, either as a pointer to a secondary tree
 * or as a list of values. The read methods pass straight through to the key buffer.
 */
package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.BTreeValueNotFoundException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 
 *                                                                           
 *<p> This is a B Tree Leaf node.
 *                                                                               
 *@see BTreeAbstractNode 
 *@see BTreeAbstractBufferSupply 
 */
final class BTreeLeafNode 
    extends BTreeAbstractNode 
{
    /**
     * Byte offsets within the allocated buffer; the key buffer starts after the first 17 bytes,
     * which include the two 8-byte slots at 1 and 9.
     */
    private final static int PREVIOUS_LEAF_OFFSET = 1;
    private final static int NEXT_LEAF_OFFSET = 9;
    private final static int KEY_BUFFER_OFFSET = 17;

    /**
     * One note instance of each kind is reused for every change; each is written to the logger
     * right after its initNote, before the next change reuses it.
     */
    private BTreeRemoveValueNote m_btreeRemoveValuetNote 
        = new BTreeRemoveValueNote();
    private BTreeSetSecondaryDbkNote m_btreeSetSecondaryDbkNote 
        = new BTreeSetSecondaryDbkNote();
    private BTreeRemoveSecondaryPointerNote m_btreeRemoveSecondaryPointerNote
        = new BTreeRemoveSecondaryPointerNote();

    BTreeLeafNode(
            Logger logger,
            BTreeAbstractBufferSupply.AllocatedBuffer allocatedBuffer,
            boolean create,
            boolean allowDuplicateKeys,
            BTreeSecondary secondary,
            boolean isRoot) 
        throws IOException 
    {
        // The key buffer gets the area past the 17-byte header, so its length is the buffer length
        // minus 17.
        super(logger, allocatedBuffer, allowDuplicateKeys, allocatedBuffer.m_offset + KEY_BUFFER_OFFSET, 
                allocatedBuffer.m_length - KEY_BUFFER_OFFSET, false, create, secondary);
        // Only a newly created root logs a create note here; creating a non-root leaf writes no
        // note in this constructor.
        if (create && isRoot) {
            // add create note for tree root
            BTreeCreateLeafNote createLeafNote 
                = new BTreeCreateLeafNote();
            createLeafNote.initNote(
                    allocatedBuffer.m_dbk, allowDuplicateKeys);
            long noteID = logger.writeNote(createLeafNote);
            allocatedBuffer.m_page.setNoteID(noteID);
        }
    }
    
    /**
     * Replaces the key's entry with the single pointer taken from the stored multi-value entry,
     * then marks it as a secondary-tree entry.
     */
    void replacePointer(byte[] buffer, int bufferOffset) 
        throws IOException 
    {
        BTreeKeyBuffer.BufferKey key 
            = BTreeKeyBuffer.extractKeyFromMultiValEntry(
                    buffer, bufferOffset);
        byte[] pointer 
            = BTreeKeyBuffer.extractPointer(
                    buffer, bufferOffset);
        removeInThisNode(key);
        insert(key, pointer, false);
        // Must come after insert, because it looks the key up again to get the new entry's index.
        markSecondaryBTreeEntry(key);
    }

    void markSecondaryBTreeEntry(BTreeKeyBuffer.BufferKey key) {
        m_keyBuffer.markSecondaryBTreeEntry(m_keyBuffer.find(key)); 
    }

    
    /**
     * Rebuilds the key's entry from a stored list of values: the first value becomes a new
     * single-value entry, and the rest are added in order through addValue, which can write notes.
     */
    void replaceMultiValues(byte[] buffer, int bufferOffset) 
        throws IOException 
    {
        BTreeKeyBuffer.BufferKey key 
            = BTreeKeyBuffer.extractKeyFromMultiValEntry(
                    buffer, bufferOffset);
        removeInThisNode(key);   
        // insert the first value for this as a single value
        insert(key, BTreeKeyBuffer.extractValue(buffer, bufferOffset, 0), false);   
        // add additional values by adding them
        int valueCount
            = BTreeKeyBuffer.getNumValues(buffer, false, bufferOffset, true);
        // With one value this loop does nothing; with three values it adds values 1 and 2.
        for (int index = 1; index < valueCount; ++index) {
            addValue(key,
                     BTreeKeyBuffer.extractValue(
                                buffer, bufferOffset, index), 
                     false);
        }
    }
    
    /**
     * Deletes without writing a note or changing the page's note ID.
     */
    void removeInThisNode(BTreeKeyBuffer.BufferKey key, byte[] value) 
        throws IOException 
    {
        int select = m_keyBuffer.find(key);
        m_keyBuffer.delete(select, value);
    }
    
    /**
     * Removes one value from the entry at select, logs the removal and returns the removed value.
     */
    byte[] remove(BTreeKeyBuffer.BufferKey key, int select) 
        throws IOException 
    {
        // Read before the delete, since the delete can remove the entry together with its
        // secondary tree key.
        byte[] secondaryTreeDBK = m_keyBuffer.getSecondaryTreeDBK(select);
        // One-element array used as an out parameter: null means nothing to log, true logs the
        // removal of the secondary-tree pointer, and false logs the removed value.
        Boolean wasDistinct[] = new Boolean[1];
        byte[] deletedValue 
                = m_keyBuffer.deleteAny(select, wasDistinct);
        BTreeKeyValueAbstractNote note;
        if (wasDistinct[0] == null) {
            note = null;
        }
        else if (wasDistinct[0]) {
            m_btreeRemoveSecondaryPointerNote.initNote(
                    m_dbk,
                    key.m_buffer,
                    key.m_offset,
                    key.m_length,
                    key.m_isNull,
                    key.m_isInfinite,
                    secondaryTreeDBK);                
            note = m_btreeRemoveSecondaryPointerNote;
        }
        else {
            m_btreeRemoveValuetNote.initNote(
                    m_dbk,
                    key.m_buffer,
                    key.m_offset,
                    key.m_length,
                    key.m_isNull,
                    key.m_isInfinite,
                    deletedValue);                
            note = m_btreeRemoveValuetNote;           
        }
        if (note != null) {
            long noteID = m_logger.writeNote(note);
            m_page.setNoteID(noteID);
        }
        return deletedValue;
    }
    
    /**
     * Returns false and changes nothing when the entry does not hold the value. Otherwise it works
     * like the other remove, with the Boolean from delete choosing the note.
     */
    boolean remove(
        BTreeKeyBuffer.BufferKey key,
        int select, 
        byte[] value) 
        throws IOException 
    {
        BTreeKeyValueAbstractNote note = null;
        if (!m_keyBuffer.containsValue(select, value)) {
            return false;
        }
        Boolean wasNull;
        byte[] secondaryTreeDBK = m_keyBuffer.getSecondaryTreeDBK(select);
        wasNull = m_keyBuffer.delete(select, value);
        if (wasNull == null) {
            note = null;
        }
        else if (wasNull) {
            m_btreeRemoveSecondaryPointerNote.initNote(
                    m_dbk,
                    key.m_buffer,
                    key.m_offset,
                    key.m_length,
                    key.m_isNull,
                    key.m_isInfinite,
                    secondaryTreeDBK);                
            note = m_btreeRemoveSecondaryPointerNote;
        }
        else {
            m_btreeRemoveValuetNote.initNote(
                    m_dbk,
                    key.m_buffer,
                    key.m_offset,
                    key.m_length,
                    key.m_isNull,
                    key.m_isInfinite,
                    value);                
            note = m_btreeRemoveValuetNote;
        }
        if (note != null) {
            long noteID  = m_logger.writeNote(note);
            m_page.setNoteID(noteID);
        }
        return true;
    }
    
    /**
     * Adds the value to the existing entry when the key is present, or inserts a new entry when
     * find returns -1.
     */
    void addValue(BTreeKeyBuffer.BufferKey key,
                  byte[] value, 
                  boolean noBackup) 
        throws IOException 
    {
        int select = m_keyBuffer.find(key);
        if (select != -1) {
            addValue(key, select, value, noBackup);
        }
        else {
            insert(key, value, noBackup);
        }
    }
    
    void addValue(BTreeKeyBuffer.BufferKey key,
                  int select,
                  byte[] value,
                  boolean noBackup) 
        throws IOException 
    {
        // The key buffer decides whether a note is needed; a null note means nothing is logged.
        INote note 
            = m_keyBuffer.addValue(
                    m_dbk, key, select, value, noBackup);
        if (note != null) {
            long noteID = m_logger.writeNote(note);
            m_page.setNoteID(noteID);
        }
    }
    
    void setSecondaryTreeDBK(int select, long secondaryTreeDBK, boolean writeNote) 
        throws IOException
    {
        // The note is written before the key buffer changes, and it records the select index
        // together with the tree key.
        if (writeNote) {
            m_btreeSetSecondaryDbkNote.initNote(
                    m_dbk, secondaryTreeDBK, select);
            long noteID = m_logger.writeNote(m_btreeSetSecondaryDbkNote);
            m_page.setNoteID(noteID);
        }
        m_keyBuffer.setSecondaryTreeDBK(select, secondaryTreeDBK);      
        
    }
    
    boolean canAddValue(int select, byte[] value, ArrayList missingValues) 
        throws IOException  
    {
        return m_keyBuffer.canAddValue(select, value, missingValues);
    }
    
    /**
     * find returns -1 for an absent key.
     */
    boolean containsKey(byte[] buffer) {
        return (m_keyBuffer.find(buffer) != -1);
    }
    
    boolean containsValue(byte[] buffer, byte[] value) 
        throws IOException 
    {
        int select = m_keyBuffer.find(buffer);
        if (select == -1) {
            return false;
        }
        else {
            return m_keyBuffer.containsValue(select, value);
        }
    }

    byte[] getFirstEntryValue(int select, byte[] value) 
        throws IOException
    {
        return m_keyBuffer.getFirstValue(select, value);
    }
    
    byte[] getLastEntryValue(int select, byte[] value) 
        throws IOException
    {
        return m_keyBuffer.getLastValue(select, value);
    }
       
    byte[] getNextValue(int select, byte[] inputValue, byte[] key) 
        throws BTreeValueNotFoundException, IOException 
    {
        return m_keyBuffer.getNextValue(select, inputValue, key);
    }       
    
    byte[] getPrevValue(int select, byte[] inputValue, byte[] key) 
        throws BTreeValueNotFoundException, IOException 
    {
        return m_keyBuffer.getPrevValue(select, inputValue, key);
    }

    
}
