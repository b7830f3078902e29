/*
 * Non-leaf B-tree node whose key area starts one byte past the buffer offset and is one byte
 * shorter than the buffer. A lookup takes the first entry whose key is greater than or equal to
 * the search key and returns the child dbk stored at that position. When asked to, creation and
 * key removal write a note through the logger and stamp the page with that note's ID.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 * This non leaf BTree node class. Each entry holds a key and the DBK of
 * the next level node.
 */

final class BTreeNode extends BTreeAbstractNode
{       
    /**
     * Reused for every logged removal: each remove reinitialises this one note object instead of
     * making a new one.
     */
    private BTreeRemoveKeyNote m_btreeRemoveKeyNote;
    /**
     * Keeps the first byte of the buffer outside the key buffer's range.
     */
    private static final int KEY_BUFFER_OFFSET = 1;
    
    BTreeNode(
        Logger logger,
        BTreeAbstractBufferSupply.AllocatedBuffer buffer, 
        boolean createNewNode,
        boolean isUnique,
        BTreeSecondary owningBTree,
        boolean logNewNodeNote)
        throws IOException
    {
        super(logger, buffer, isUnique, buffer.m_offset + KEY_BUFFER_OFFSET,
            buffer.m_length - KEY_BUFFER_OFFSET, true, createNewNode, owningBTree);
            
        m_btreeRemoveKeyNote = new BTreeRemoveKeyNote();
         
        // log a note here if it is a new node been created
        if (createNewNode && logNewNodeNote)
        {
            BTreeCreateNodeNote note = new BTreeCreateNodeNote();
            note.initNote(buffer.m_dbk, isUnique);
            long noteID = logger.writeNote(note);        
            buffer.m_page.setNoteID(noteID);
        }
    }
    
    void remove(BTreeKeyBuffer.BufferKey key, boolean doLogNote) throws IOException
    {
        // The position is found before logging so that the note can record the child dbk stored
        // there, read as 8 bytes, which undo passes to insert to put the entry back.
        int position = m_keyBuffer.find(key);
        
        if (doLogNote)
        {
            m_btreeRemoveKeyNote.initNote(m_dbk, key.m_buffer, 
                key.m_offset, key.m_length, key.m_isNull, key.m_isInfinite, 
                m_keyBuffer.getValue(position, new byte[8]));
            long noteID = m_logger.writeNote(m_btreeRemoveKeyNote);
            m_page.setNoteID(noteID);
        }
        
        // Redo calls remove with doLogNote false, so replaying a removal writes no further note.
        m_keyBuffer.delete(false, position);
    }
    
    long getFirstDbk()
    {
        return getNextLevelDbk(0);
    }
    
    long getLastDbk()
    {
        return getNextLevelDbk(m_keyBuffer.getNumEntries() -1);
    }
    
    long getNextLevelDbk(byte key[])
    {
        // The search key goes to the first entry whose key is greater than or equal to it, and
        // that entry's child dbk is returned.
        int position = m_keyBuffer.findGreaterEqual(
            key);
        return getNextLevelDbk(position);
    }
    
    long getNextLevelDbk(BTreeKeyBuffer.BufferKey key)
    {
        int position = m_keyBuffer.findGreaterEqual(
            key);
        return getNextLevelDbk(position);
    }
    
    /**
     * Uses the same routing as getNextLevelDbk, but returns the entry position instead of the
     * child dbk.
     */
    int getNextLevelPosition(BTreeKeyBuffer.BufferKey key)
    {
        return m_keyBuffer.findGreaterEqual(
            key);
    }
    
    long getNextLevelDbk(int position)
    {
        return m_keyBuffer.getNodeDbk(position);
    }
}
