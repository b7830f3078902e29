/*
 * Holds B-tree node buffers in memory instead of in pages. Each allocation makes a fresh byte
 * array of one page length, stored under the next number from a counter that starts at 0, and a
 * second map keeps each buffer's cached state under the same number. getBuffer wraps the stored
 * array again together with its stored state, doneUpdateBuffer and setCachedState record the
 * state, and releaseBuffer drops both entries.
 */
package com.bradetec.mtstorage.impl;

import java.util.HashMap;

final class BTreeMemoryBufferSupply extends BTreeAbstractBufferSupply 
{
    private HashMap m_bufferTable;
    private HashMap m_cachedStates;
    private long m_nextDbk;
    private static final int BUFFER_SIZE = Page.PAGE_LENGTH;
    
    BTreeMemoryBufferSupply()
    {
        m_bufferTable = new HashMap();
        m_cachedStates = new HashMap();
        m_nextDbk = 0;
    }

    AllocatedBuffer allocateBuffer(long treeDbk, long freePageHint) 
    {
        byte buffer[] = new byte[BUFFER_SIZE];
        // Numbers are handed out as 0, 1, 2 and so on, and they are not reused after a release.
        long dbk = m_nextDbk++;
        m_bufferTable.put(new Long(dbk), buffer);
        return new AllocatedBuffer(buffer, 0, BUFFER_SIZE, dbk, null);
    }

    long getBufferNoteID(long dbk) 
    {
        // No note IDs are kept for memory buffers, so every dbk reports 0.
        return 0;
    }

    AllocatedBuffer getBuffer(long dbk, boolean forWrite)
    {
        Long longDbk = new Long(dbk);
        // A dbk that was never allocated, or has been released, yields a null array and a null
        // cached state.
        AllocatedBuffer buffer = new AllocatedBuffer(
            (byte []) m_bufferTable.get(longDbk), 
            0, BUFFER_SIZE, dbk, null);
        buffer.m_cachedState = m_cachedStates.get(longDbk);
            
        return buffer;
    }
    
    void doneUpdateBuffer(AllocatedBuffer buffer, long transID)
    {
        m_cachedStates.put(new Long(buffer.m_dbk), buffer.m_cachedState);
    }
    
    void releaseBuffer(AllocatedBuffer buffer, long transID)
    {
        Long longDbk = new Long(buffer.m_dbk);
        m_bufferTable.remove(longDbk);
        m_cachedStates.remove(longDbk);
    }

    void setCachedState(AllocatedBuffer buffer)
    {
        m_cachedStates.put(new Long(buffer.m_dbk), buffer.m_cachedState);
    }
}
