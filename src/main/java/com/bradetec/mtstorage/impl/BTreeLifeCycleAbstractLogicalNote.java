/*
 * Logical log note for a tree, written as a fixed 19-byte record: type byte, start flag, unique
 * flag, transaction number and tree dbkey. writeNote emits the type byte, but initNote starts
 * reading at the start flag, so the caller must consume the type byte before calling it.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;

abstract class BTreeLifeCycleAbstractLogicalNote extends LogicalNote implements BTreeNoteInterface, IVisibleDbkLogicalNote {
    long m_treeDbk;
    boolean m_uniqueIndex; 
    
    @Override
    abstract byte getType();
    
    public long getDbk() {
        return m_treeDbk;
    }
    
    boolean isUnique() {
        return m_uniqueIndex;
    }
    
    @Override
    public int writeNote(INoteWriter noteWriter) throws IOException {
        // Running byte count that ends at 19 (three single bytes plus two 8-byte longs) and is
        // returned to the caller.
        int size = 0;
        noteWriter.write(getType());
        size += 1;        
        noteWriter.write(m_start?(byte)1:(byte)0);
        size += 1;
        noteWriter.write(m_uniqueIndex?(byte)1:(byte)0);
        size += 1; 
        // m_scratchBuffer is reused for each long, so each value must be written out before the
        // next putLong overwrites it.
        BitUtil.putLong(m_scratchBuffer, 0, m_transactionNum);
        noteWriter.write(m_scratchBuffer, 0, 8);
        size += 8;
        BitUtil.putLong(m_scratchBuffer, 0, m_treeDbk);                           
        noteWriter.write(m_scratchBuffer, 0, 8);
        size += 8;
        return size;                
    }
        
    @Override
    public void initNote(byte[] buffer, int position) {
        int pos = position;               
        // Flags read as true only for byte 1, and any other byte value reads as false.
        m_start = (buffer[pos++] == 1);        
        m_uniqueIndex = (buffer[pos++] == 1);
        m_transactionNum = BitUtil.getLong(buffer, pos);
        pos += 8;
        m_treeDbk = BitUtil.getLong(buffer, pos);
        pos += 8;
    }
    
    void initNote(boolean start, boolean uniqueIndex, long transId, long treeDbk) {
        m_start = start;
        m_uniqueIndex = uniqueIndex;
        m_transactionNum = transId;
        m_treeDbk = treeDbk;
    }
    
    @Override
    public String toString() {
        return this.getClass().getName() + " transaction: " + m_transactionNum + " start: " + m_start + " tree page: " + m_treeDbk;
    }

}
