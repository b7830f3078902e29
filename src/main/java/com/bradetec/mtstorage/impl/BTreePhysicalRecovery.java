package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 * this class performs redo as well as undo of BTree notes. <br>
 * undo re-creates the old state of the node and assigns the previous
 * note id (note id - 1) to the page. redo is skipped when the page note id
 * shows that the note has already been applied. <br>
 * following notes require special attention for undo: <br>
 * 1. create leaf note: do nothing
 * 2. create node note: do nothing
 * 3. remove key note: must recreate the entry
 * 4. empty node note: must recreate the byte array 
 */

final class BTreePhysicalRecovery
{
    private BTreeAbstractBufferSupply m_bufferSupply;
    private Logger m_logger;
    private BTreeSecondary m_secondary;
        
    BTreePhysicalRecovery(
        Logger logger, 
        BTreeAbstractBufferSupply bufferSupply,
        BTreeSecondary secondary)
    {
        m_bufferSupply = bufferSupply;
        m_logger = logger;
        m_secondary = secondary;
    }
    
    /**
     * Undo restores the state before the note and then sets the page note id to note id - 1, so a
     * later redo of the same note is not skipped.
     */
    void undo(AbstractNote note) throws IOException
    {
        BTreeAbstractBufferSupply.AllocatedBuffer buffer = m_bufferSupply.getBuffer(note.getPageNum(),
            true);
        DataPage page = buffer.m_page;
        BTree.AllocatedNode allocatedNode = nodeFromDbk(buffer);
        BTreeAbstractNode node = allocatedNode.m_node;
            
        if (note instanceof BTreeSplitNote)
        {
                // recreate the source node from its old bytes
            BTreeSplitNote actualNote = (BTreeSplitNote) note;
                
            BTreeAbstractNode oldNode = BTreeAbstractNode.nodeFromBytes(
                m_logger, actualNote.m_srcBuffer,
                actualNote.m_srcValueOffset,
                actualNote.m_srcLength,
                node);
                    
            // The rebuilt node becomes the cached state; setCachedState is needed so the supply
            // keeps it beyond this buffer object.
            allocatedNode.m_buffer.m_cachedState = oldNode;
            m_bufferSupply.setCachedState(allocatedNode.m_buffer);
        }
            // in case of an insert note, we need to delete the value
        else if (note instanceof BTreeInsertNote)
        {
            BTreeInsertNote insertNote = (BTreeInsertNote) note;
            node.removeInThisNode(insertNote.getKey());
        }
        else if (note instanceof BTreeAddValueNote)
        {
                // just remove this value from the value buffer
            BTreeAddValueNote addValueNote = (BTreeAddValueNote) note;
            BTreeLeafNode leafNode = (BTreeLeafNode) node;
            leafNode.removeInThisNode(addValueNote.getKey(), addValueNote.getValue());
        }
        else if (note instanceof BTreeRemoveValueNote)
        {
                // just add this value back
            BTreeRemoveValueNote removeValueNote = (BTreeRemoveValueNote) note;
            BTreeLeafNode leafNode = (BTreeLeafNode) node;
            leafNode.addValue(removeValueNote.getKey(), removeValueNote.getValue(), false);
        }
        else if (note instanceof BTreeRemoveKeyNote)
        {
                // just add the key back
            BTreeRemoveKeyNote removeNote = (BTreeRemoveKeyNote) note;
            node.insert(removeNote.getKey(), removeNote.getValue(), false);
        }
        else if (note instanceof BTreeCreateLeafNote ||
                 note instanceof BTreeCreateNodeNote ||
                 note instanceof BTreeSetSecondaryDbkNote)
        {
                // nothing to do for create node and create leaf note
            // for set secondary dbk, the note does not have changes to
            // whatever in pointer buffer. so no need to undo that.
        }
        else if (note instanceof BTreeSecondaryCreateNote)
        {
            BTreeSecondaryCreateNote undoNote = (BTreeSecondaryCreateNote) note;
            BTreeLeafNode leafNode = (BTreeLeafNode) node;
            leafNode.replaceMultiValues(undoNote.m_oldEntry, undoNote.m_oldEntryOffset);
        }
        else if (note instanceof BTreeRemoveSecondaryPointerNote)
        {
                // re-add
            BTreeRemoveSecondaryPointerNote undoNote = (BTreeRemoveSecondaryPointerNote) note;
            node.insert(undoNote.getKey(), undoNote.getValue(), false);
            // mark as secondary note
            BTreeLeafNode leafNode = (BTreeLeafNode) node;
            leafNode.markSecondaryBTreeEntry(undoNote.getKey());
        }
        else if (note instanceof BTreeCopyNote)
        {
                // nothing to do
        }
        else if (note instanceof BTreeEmptyNodeNote)
        {
                // recreate in memory object from the byte array
            BTreeEmptyNodeNote emptyNote = (BTreeEmptyNodeNote) note;
            BTreeAbstractNode copiedNode = BTreeAbstractNode.nodeFromBytes(
                m_logger, emptyNote.m_oldBuffer,
                emptyNote.m_oldValueOffset,
                emptyNote.m_oldLength, node);
                    
            allocatedNode.m_buffer.m_cachedState = copiedNode;
            m_bufferSupply.setCachedState(allocatedNode.m_buffer);
        }
        else if (note instanceof BTreeInitRootNote ||
            note instanceof BTreeRootFirstEntryNote)
        {
                // nothing to do
        }
        else if (note instanceof BTreeReplaceNote)
        {
            BTreeReplaceNote replaceNote = (BTreeReplaceNote) note;
            // A null buffer asks replaceInThisNode to restore a null value rather than bytes.
            byte[] oldBuffer = (replaceNote.m_oldValueNull ? 
                null : replaceNote.m_noteBuffer);            
            node.replaceInThisNode(replaceNote.getKey(), oldBuffer, 
                replaceNote.m_oldValueOffset,
                replaceNote.m_oldValueLength);
        }
        else
        {
            // Any note type not listed makes undo fail rather than leave the page partly restored.
            throw new IOException("Redo for " + note + " is not implemented");
        }
        page.setNoteID(note.getNoteID() - 1);
    }
    
    void redo(AbstractNote note) throws IOException
    {
        // A split touches two pages, so its applied check is done per page in redoSplit, not here.
        if (note instanceof BTreeSplitNote)
        {
            redoSplit((BTreeSplitNote) note);
            return;
        }
        
            // if the field is applied already, do not bother
        long pageNoteId = m_bufferSupply.getBufferNoteID(note.getPageNum());
        
        // Note ids only grow, so a page whose id is at or past this note already contains its
        // effect.
        if (pageNoteId >= note.getNoteID())
            return;
        
        BTreeAbstractBufferSupply.AllocatedBuffer buffer = m_bufferSupply.getBuffer(note.getPageNum(), true);
        DataPage page = buffer.m_page;
        BTree.AllocatedNode allocatedNode = null;
        BTreeAbstractNode node = null;
        
            // we may not necessarily need a node to re-apply the note. e.g. 
            // the create node note should create a new one even if the node
            // already exists. 
        if (nodeAlreadyExists(note))
        {
            allocatedNode = nodeFromDbk(buffer);
            node = allocatedNode.m_node;
        }
        
        if (note instanceof BTreeInsertNote)
        {
            BTreeInsertNote insertNote = (BTreeInsertNote) note;
            
                // fairly easy here, just add the new key and value back
            node.insert(insertNote.getKey(), insertNote.getValue(), false);
        }
        else if (note instanceof BTreeAddValueNote)
        {
            BTreeAddValueNote addValueNote = (BTreeAddValueNote) note;
            BTreeLeafNode leafNode = (BTreeLeafNode) node;
            leafNode.addValue(addValueNote.getKey(), addValueNote.getValue(), false);
        }
        else if (note instanceof BTreeRemoveValueNote)
        {
            BTreeRemoveValueNote removeValueNote = (BTreeRemoveValueNote) note;
            BTreeLeafNode leafNode = (BTreeLeafNode) node;
            leafNode.removeInThisNode(removeValueNote.getKey(), 
                removeValueNote.getValue());
        }
        else if (note instanceof BTreeRemoveKeyNote)
        {
            BTreeRemoveKeyNote removeNote = (BTreeRemoveKeyNote) note;
            BTreeNode actualNode = (BTreeNode) node;
            actualNode.remove(removeNote.getKey(), false);
        }
        else if (note instanceof BTreeCreateLeafNote)
        {
            BTreeCreateLeafNote createNote = (BTreeCreateLeafNote) note;
            
                // there is no need to write a new note while recovering
            allocatedNode = allocateLeaf(createNote.getPageNum(), createNote.m_unique);
            // The fresh node is cached so later notes in the replay find it without reparsing the
            // page.
            allocatedNode.m_buffer.m_cachedState = allocatedNode.m_node;
            m_bufferSupply.setCachedState(allocatedNode.m_buffer);
        }
        else if (note instanceof BTreeCreateNodeNote)
        {
            BTreeCreateNodeNote createNote = (BTreeCreateNodeNote) note;
            
                // there is no need to write a new note while recovering
            allocatedNode = allocateNode(createNote.getPageNum(), createNote.m_unique);
            allocatedNode.m_buffer.m_cachedState = allocatedNode.m_node;
            m_bufferSupply.setCachedState(allocatedNode.m_buffer);
        }
        else if (note instanceof BTreeSetSecondaryDbkNote)
        {
                // just put in the table
            BTreeSetSecondaryDbkNote setDbkNote = (BTreeSetSecondaryDbkNote) note;
            BTreeLeafNode leafNode = (BTreeLeafNode) node;
            leafNode.setSecondaryTreeDBK(setDbkNote.getEntryPosition(), 
                setDbkNote.getSecondaryDbk(),
                false);
        }
        else if (note instanceof BTreeSecondaryCreateNote)
        {
                // replace the existing one with the new
            BTreeSecondaryCreateNote createNote = (BTreeSecondaryCreateNote) note;
            BTreeLeafNode leafNode = (BTreeLeafNode) node;
            leafNode.replacePointer(createNote.m_newEntry, 
                createNote.m_newEntryOffset);
        }
        else if (note instanceof BTreeRemoveSecondaryPointerNote)
        {
                // remove the pointer
            BTreeRemoveSecondaryPointerNote removeNote = (BTreeRemoveSecondaryPointerNote) note;
            node.removeInThisNode(removeNote.getKey());
        }
        else if (note instanceof BTreeCopyNote)
        {
                // recreate the node from the copied bytes
            BTreeCopyNote copyNote = (BTreeCopyNote) note;            
            BTreeAbstractNode copiedNode = BTreeAbstractNode.nodeFromBytes(
                m_logger, copyNote.m_newBuffer,
                copyNote.m_newValueOffset,
                copyNote.m_newLength, node);
                    
            allocatedNode.m_buffer.m_cachedState = copiedNode;
            m_bufferSupply.setCachedState(allocatedNode.m_buffer);
        }
        else if (note instanceof BTreeEmptyNodeNote)
        {
            buffer.m_cachedState = node.createEmptyNode(
                m_secondary, false);
            m_bufferSupply.setCachedState(buffer);
        }
        else if (note instanceof BTreeInitRootNote)
        {
            node.initializeRoot(false);
        }
        else if (note instanceof BTreeRootFirstEntryNote)
        {
                // just put in the first entry
            BTreeRootFirstEntryNote firstEntryNote = (BTreeRootFirstEntryNote) note;
            node.initializeRoot(firstEntryNote.getKey(), 
                firstEntryNote.getValue(),
                false);
        }
        else if (note instanceof BTreeReplaceNote)
        {
                // just put in the new value
            BTreeReplaceNote replaceNote = (BTreeReplaceNote) note;
            node.replaceInThisNode(replaceNote.getKey(), 
                (replaceNote.m_newValueNull ? null :
                    replaceNote.m_noteBuffer),
                replaceNote.m_newValueOffset,
                replaceNote.m_newValueLength);    
        }
        else
        {
            throw new IOException("Redo for " + note + " is not implemented");
        }
        // Recording the note id makes a repeated redo of this note a no-op.
        page.setNoteID(note.getNoteID());
    }
    
    /**
     * notes for creating new nodes and leaf nodes are handled
     * differently while re-doing. node allocation is part of the redo process
     * and should not be done again (i.e. writing new notes). this method 
     * tells whether a node should be retrieved while re-doing the note.
     */
    private boolean nodeAlreadyExists(AbstractNote note)
    {
        if (note instanceof BTreeCreateLeafNote ||
            note instanceof BTreeCreateNodeNote)
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * Redoes a split on each of the two pages that has not yet seen the note; if both have,
     * nothing is done.
     */
    void redoSplit(BTreeSplitNote note) throws IOException
    {
        long noteId = note.getNoteID();
        long headNoteId = m_bufferSupply.getBufferNoteID(note.getPageNum());
            
        boolean doHead = headNoteId < noteId;
        boolean doNew = m_bufferSupply.getBufferNoteID(
            note.getNewPageNum()) < noteId;
        if (!(doHead || doNew))
        {
            return;
        }
            
            // ok, we must re-do this and we need to know the route
            // we go. if head has already been done, we have to get
            // an old copy of it and that requires creating a dummy 
            // page. i.e. we use the memory buffer supply instead.
        BTree.AllocatedNode headNode = null;
        BTreeAbstractNode interNode = null;
        BTree.AllocatedNode newNode = null;
        BTreeAbstractNode intraNode = null;
        
        if (doHead)
        {
            headNode = nodeFromDbk(m_bufferSupply.getBuffer(
                note.getPageNum(), true));
            interNode = headNode.m_node;
        }
        
        if (doNew)
        {
            newNode = nodeFromDbk(m_bufferSupply.getBuffer(
                note.getNewPageNum(), true));
            intraNode = newNode.m_node;
        }
        
        // Leaf type and uniqueness come from whichever real page was loaded; at least one was,
        // given the early return.
        boolean createLeaf = (interNode != null ? (interNode instanceof BTreeLeafNode) :
            (intraNode instanceof BTreeLeafNode));
        
        boolean uniqueIndex = (interNode != null ? interNode.getUniqueIndex() : 
            intraNode.getUniqueIndex());
        
        // we have to create an in memory node. this is needed so that
        // write note is not called.
        if (!doHead)
        {
            // A page that already holds the split gets a scratch in-memory node instead, so the
            // split can run with no notes and without touching that page.
            headNode = allocateInMemory(createLeaf, uniqueIndex);
            interNode = headNode.m_node;
        }
        if (!doNew)
        {
            newNode = allocateInMemory(createLeaf, uniqueIndex);
            intraNode = newNode.m_node;
        }
        
            // now we have two nodes ready to redo our work now:
            // 1. recreate the source node from old bytes
        BTreeAbstractNode oldNode = BTreeAbstractNode.nodeFromBytes(
            m_logger, 
            note.m_srcBuffer,
            note.m_srcValueOffset,
            note.m_srcLength,
            interNode);
        
        if (doHead)
        {
            // Only a real head page gets the rebuilt node as its cached state.
            headNode.m_buffer.m_cachedState = oldNode;
            m_bufferSupply.setCachedState(headNode.m_buffer);
        }
        
            // 2. split the recreated source node into the "intra" (new) node
        oldNode.split(intraNode, false);
        
        // Note ids are set only on pages that were actually redone.
        if (doHead)
            headNode.m_buffer.m_page.setNoteID(noteId);
            
        if (doNew)
            newNode.m_buffer.m_page.setNoteID(noteId);
    }
    
    private BTree.AllocatedNode allocateInMemory(boolean createLeaf, 
        boolean uniqueIndex)
        throws IOException
    {
        // A new memory supply is made each time, so the buffer is discarded after the split.
        BTreeAbstractBufferSupply.AllocatedBuffer buffer = (new BTreeMemoryBufferSupply()).allocateBuffer(0, 0);
        BTreeAbstractNode node = BTreeAbstractNode.createNewNode(m_logger, buffer, createLeaf, uniqueIndex, 
            m_secondary, false);
        return new BTree.AllocatedNode(node, buffer);
    }
        
    private BTree.AllocatedNode allocateLeaf(long leafNodeDbk, boolean isUniqueBTree)
        throws IOException
    {
        return allocateNodeOrLeaf(true, leafNodeDbk, isUniqueBTree);
    }
        
    private BTree.AllocatedNode allocateNode(long nodeDbk, boolean isUniqueBTree)
        throws IOException
    {
        return allocateNodeOrLeaf(false, nodeDbk, isUniqueBTree);
    }
    
    private BTree.AllocatedNode allocateNodeOrLeaf(boolean createLeaf, 
        long nodeDbk, boolean isUniqueBTree) throws IOException
    {
        BTreeAbstractBufferSupply.AllocatedBuffer buffer = m_bufferSupply.getBuffer(nodeDbk, true);
        BTreeAbstractNode node = BTreeAbstractNode.createNewNode(m_logger, buffer, createLeaf, isUniqueBTree, 
            m_secondary, false);
        return new BTree.AllocatedNode(node, buffer);
    }
    
    /**
     * Uses the cached node when there is one; otherwise the node is parsed once and cached on the
     * buffer and in the supply.
     */
    private BTree.AllocatedNode nodeFromDbk(BTreeAbstractBufferSupply.AllocatedBuffer buffer) throws IOException
    {
        BTreeAbstractNode returnNode = null;
        
        if (buffer.m_cachedState != null)
        {
            returnNode = (BTreeAbstractNode) buffer.m_cachedState;
        }
        else
        {
            returnNode = BTreeAbstractNode.createExistingNode(m_logger, 
                buffer, m_secondary);
            buffer.m_cachedState = returnNode;
            m_bufferSupply.setCachedState(buffer);
        }

        return new BTree.AllocatedNode(returnNode, buffer);
    }
}
