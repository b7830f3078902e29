package com.bradetec.mtstorage.impl;

import java.io.IOException;

/**
 * This implementation of BTreeBufferSupply get buffers out of DBFile pages.
 * It is relatively simple, with the exception of the need to preserve
 * the "cached state" of the "AllocatedBuffer"s that it gives out.
 * This "cached state" object describes the information read from the buffer,
 * and if a buffer is accessed more than once, the cached state can be
 * used if necessary rather than reading the entire buffer from disk or cache
 * each time.
 */
final class BTreePageBufferSupply extends BTreeAbstractBufferSupply
{
    PageManager m_pageManager;
    
    BTreePageBufferSupply(PageManager pageManager)
    {
        m_pageManager = pageManager;
    }
    
    /**
     * @return the buffer that was allocated.
     * Note: if treeDbk == 0, a free page is taken (using freePageHint),
     * otherwise the page treeDbk is used.
     */    
    AllocatedBuffer allocateBuffer(long freePageHint, long treeDbk)
        throws IOException
    {
            // first, get the page to work with
        DataPage page = null;
        // A treeDbk of 0 means there is no existing page, so a free page is taken using the hint.
        if (treeDbk == 0)  // must get a free page
        {
            page = m_pageManager.getFreePage(freePageHint).m_page;
        }
        else
        {
            page = (DataPage) m_pageManager.getForWrite(treeDbk);
        }
        
            // now, get a buffer within the page.
        ObjectsBuffer buffer = (ObjectsBuffer) page.getContentBuffer();
        short freeSpace = buffer.getFreeSpace();
        // The whole free space is claimed as a single object so the node owns the entire page
        // content.
        int offset = buffer.allocate(freeSpace, 0, true, true, false, (byte) 0, freeSpace);
        
        // Every other method looks up object slot 0, so any other slot would make the page
        // unreadable here.
        if (offset != 0)
            throw new Error("slot must be 0");
        
        ObjectFragment frag = buffer.getObjectFragment((byte) 0);
        int payloadOffset = frag.getPayloadOffset();
        
            // at this point, payloadOffset is where the BTree node can be written.
        AllocatedBuffer returnBuf = new AllocatedBuffer(
            page.getBuffer(), payloadOffset, 
            freeSpace, page.getPageNum(), page);

        return returnBuf;
    }
    
    long getBufferNoteID(long dbk) throws IOException
    {
        DataPage page = (DataPage) m_pageManager.getForRead(dbk);
        return page.getNoteID();
    }
    
    /**
     * @param forWrite is true if this page is being fetched for write;
     * false if for read only. 
     */
    AllocatedBuffer getBuffer(long dbk, boolean forWrite)
        throws IOException
    {
        DataPage page = (DataPage) 
            (forWrite 
                ? m_pageManager.getForWrite(dbk) 
                : m_pageManager.getForRead(dbk));
        ObjectsBuffer buffer = (ObjectsBuffer) page.getContentBuffer();
        ObjectFragment frag = buffer.getObjectFragment((byte) 0);
        AllocatedBuffer returnBuf = new AllocatedBuffer(
            page.getBuffer(), frag.getPayloadOffset(), 
            (int) frag.getObjectLength(), page.getPageNum(), page);
        // The cached state stored on the page is reused so the node need not be parsed from bytes
        // again.
        returnBuf.m_cachedState = buffer.getCachedState();
        return returnBuf;
    }
    
    void doneUpdateBuffer(AllocatedBuffer buffer, long transID) throws IOException
    {
            // getForWrite is called only for its side effect on the page
        m_pageManager.getForWrite(buffer.m_dbk);
        ObjectsBuffer oBuffer = (ObjectsBuffer) buffer.m_page.getContentBuffer();
        oBuffer.setCachedState(buffer.m_cachedState);        
        
        // Must come after the cached state is stored so the update is finished with the current
        // node state.
        m_pageManager.doneUpdate(buffer.m_page, (byte) 3, transID);
    }
    
    void releaseBuffer(AllocatedBuffer buffer, long transID) throws IOException
    {
        // Deleting slot 0 frees the node's storage; the page update is then finished like any
        // other.
        ObjectsBuffer oBuffer = (ObjectsBuffer) buffer.m_page.getContentBuffer();
        oBuffer.delete((byte) 0);
        
        doneUpdateBuffer(buffer, transID);
    }

    void setCachedState(AllocatedBuffer buffer)
    {
        ObjectsBuffer oBuffer = (ObjectsBuffer) buffer.m_page.getContentBuffer();
        oBuffer.setCachedState(buffer.m_cachedState);        
    }
    
}
