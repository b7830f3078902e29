/*
 * Serves fixed-size pages from an AsyncFile and keeps each page in memory in exactly one place.
 * Page 0, the master page, is held in its own field. Clean data pages live in one LRU Cache per
 * page type, and modified pages live in m_dirtyPages. m_cacheMapper maps a page number to its
 * current place, so get can find it or read it from disk on a miss. Marking a page dirty moves it
 * into m_dirtyPages, and writePages writes those pages in sorted order and moves them back into
 * their typed caches. open must be called before anything else.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

final class CachedPagesFile
{
    // page types that refer to caches
    private static final int NO_CACHE = -2;
    private static final int DIRTY_LIST_CACHE = -1;
    private static final Integer DIRTY_LIST_CACHE_NUM = new Integer( DIRTY_LIST_CACHE );

    private AsyncFile m_asyncFile;

    /**
     * Indexed by the page's type byte, so cacheSizes needs an entry for every type used; pages of
     * type 4 need at least 5 caches.
     */
    private Cache[] m_typedCaches;
    /**
     * Page number (Long) to Integer place: a typed-cache index or DIRTY_LIST_CACHE.
     */
    private HashMap m_cacheMapper;
    private HashMap m_dirtyPages;

    private MasterPage m_masterPage;
    private boolean m_masterPageIsDirty;
    private Logger m_logger;

    /**
     * Counts page 0 as well, so it is also the number the next allocated page receives.
     */
    private long m_allocatedPagesCount;
    private boolean m_doSync;
    private int m_writeDirtyThreshold;

    private PageAllocationNote m_pageAllocateNote;

    private long m_dataPagesWrite_statistics;
    private long m_dataPagesRead_statistics;
    private long m_masterPageWrite_statistics;
    private long m_masterPageRead_statistics;
    private long m_dataFileSync_statistics;


    /**
     * Builds one Cache per entry of cacheSizes and returns whether AsyncFile created a new file.
     */
    boolean open( String fileName, Logger logger, int[] cacheSizes, int pageRealSize, boolean forceNew, boolean doSync, int writeDirtyThreshold )
    throws IOException
    {
        m_logger = logger;
        m_doSync = doSync;
        m_masterPageIsDirty = false;
        m_dirtyPages = new HashMap();
        m_cacheMapper = new HashMap();
        m_writeDirtyThreshold = writeDirtyThreshold;
        m_pageAllocateNote = new PageAllocationNote();

        m_dataPagesWrite_statistics = 0;
        m_dataPagesRead_statistics = 0;
        m_masterPageWrite_statistics = 0;
        m_masterPageRead_statistics = 0;
        m_dataFileSync_statistics = 0;

        m_asyncFile = new AsyncFile( fileName, forceNew, pageRealSize, m_doSync );
        m_allocatedPagesCount = m_asyncFile.getAllocatedCount();

        m_typedCaches = new Cache[cacheSizes.length];
        for ( int n = 0; n < cacheSizes.length; n++ )
            m_typedCaches[n] = new Cache( cacheSizes[n] );

        return m_asyncFile.isNew();
    }


    void startAsyncMode(Integer maxAyncQueue)
    {
        m_asyncFile.startAsyncMode(maxAyncQueue);
    }


    /**
     * Refused while pages are dirty, because their unwritten changes would be dropped; the master
     * page stays in memory.
     */
    void clearCache()
    {
        if ( m_dirtyPages.size() > 0 )
            throw new Error( "clearCache was called with m_dirtyPages.size() > 0" );

        for ( int n = 0; n < m_typedCaches.length; n++ )
            m_typedCaches[n].clear();

        m_cacheMapper = new HashMap();
    }


    void getMetrics(Properties result, String prefix)
    {
        result.setProperty(prefix + ".dataPagesWrite_statistics", (new Long(m_dataPagesWrite_statistics)).toString());
        result.setProperty(prefix + ".dataPagesRead_statistics", (new Long(m_dataPagesRead_statistics)).toString());
        result.setProperty(prefix + ".masterPageWrite_statistics", (new Long(m_masterPageWrite_statistics)).toString());
        result.setProperty(prefix + ".masterPageRead_statistics", (new Long(m_masterPageRead_statistics)).toString());
        result.setProperty(prefix + ".dataFileSync_statistics", (new Long(m_dataFileSync_statistics)).toString());

        return;
    }


    /**
     * Page 0 is read once and then kept; it is null while no page is allocated. A page not in
     * m_cacheMapper is read from disk, or null at or beyond the allocated count. A dirty page is
     * returned as it is. A cached page is promoted in its LRU list and, if toMarkDirty, moved to
     * the dirty list.
     */
    synchronized Page get( boolean toMarkDirty, long id ) throws IOException
    {
        Long longId = new Long( id );

        if ( id == 0 )
        {
            if ( m_masterPage == null )
                m_masterPage = readMasterPage();
            if ( toMarkDirty )
                m_masterPageIsDirty = true;
            return m_masterPage;
        }

        Integer typeCache = (Integer) m_cacheMapper.get( longId );
        if ( typeCache == null )
            return readDataPage( id, toMarkDirty );
        else if ( typeCache.intValue() == DIRTY_LIST_CACHE )
        {
            return (Page) m_dirtyPages.get( longId );
        }
        else
        {
            int type = typeCache.intValue();
            Page page = (Page) m_typedCaches[type].get( longId );
            if ( page == null )
                throw new Error( "The page was not found in the cache." );
            if ( toMarkDirty )
                moveToDirtyList( type, page );
            return page;
        }
    }

    /**
     * Returns null for an empty file; allocateMasterPage then creates page 0.
     */
    private MasterPage readMasterPage() throws IOException
    {
        if ( m_allocatedPagesCount == 0 )
            return null;

        MasterPage masterPage = new MasterPage();
        m_asyncFile.read( masterPage );
        m_masterPageRead_statistics++;

        return masterPage;
    }

    private DataPage readDataPage( long pageNum, boolean toMarkDirty ) throws IOException
    {
        // Pages at or beyond the allocated count don't exist on disk yet.
        if ( pageNum >= m_allocatedPagesCount )
            return null;
        DataPage page = new DataPage();
        page.setPageNum( pageNum );
        m_asyncFile.read( page );
        m_dataPagesRead_statistics++;

        page.createBuffer( false, m_logger );
        // The page is registered before any reorganization runs, so it is already findable by
        // number while doReorg works on it.
        if ( toMarkDirty )
            moveToDirtyList( NO_CACHE, page );
        else
            moveToCache( NO_CACHE, page );
        if ( page.needsReorg() )
            page.doReorg();

        return page;
    }


    /**
     * With a threshold of 100, nothing is written until 100 or more pages are dirty.
     */
    void writePagesIfNeeded( boolean doSync ) throws IOException
    {
        if ( m_dirtyPages.size() >= m_writeDirtyThreshold )
            writePages( doSync );
    }

    /**
     * The page leaves its typed cache, so pages in typed caches are never dirty.
     */
    private void moveToDirtyList( int oldType, Page page ) throws IOException
    {
        Long key = page.getPageKey();
        m_dirtyPages.put( key, page );
        if ( oldType != NO_CACHE )
            m_typedCaches[oldType].remove( key );
        m_cacheMapper.put( key, DIRTY_LIST_CACHE_NUM );
    }


    /**
     * An evicted page is dropped from m_cacheMapper so a later get rereads it from disk; since
     * typed caches hold only clean pages, nothing unwritten is lost.
     */
    private void moveToCache( int oldType, Page page )
    {
        Long key = page.getPageKey();
        byte newType = page.getPageType();

        if ( oldType == DIRTY_LIST_CACHE )
            m_dirtyPages.remove( key );
        else if ( oldType != NO_CACHE )
            m_typedCaches[oldType].remove( key );

        Long leastUsedKey = m_typedCaches[newType].put( key, page );
        if ( leastUsedKey != null )
            m_cacheMapper.remove( leastUsedKey );
        Integer newTypeCache = new Integer( newType );
        m_cacheMapper.put( key, newTypeCache );
    }


    /**
     * Shrinks the file to allocatedPagesCount pages and then drops in-memory copies, dirty ones
     * included, so they are never written back. With a count of 10 and lastPageNum 14, pages 10 to
     * 14 are removed.
     */
    void deallocate( long allocatedPagesCount, long lastPageNum ) throws IOException
    {
        m_asyncFile.deallocate( allocatedPagesCount );
        m_allocatedPagesCount = allocatedPagesCount;
        removePageFromMemory( allocatedPagesCount, lastPageNum );
    }

    private void removePageFromMemory( long firstPageNum, long lastPageNum )
    {
        for ( long pageNum = firstPageNum; pageNum <= lastPageNum; pageNum++ )
        {
            Long key = new Long( pageNum );
            Integer typeInt = (Integer) m_cacheMapper.get( key );
            m_cacheMapper.remove( key );
            if ( typeInt != null )
            {
                if ( typeInt.intValue() == DIRTY_LIST_CACHE )
                    m_dirtyPages.remove( key );
                else
                    m_typedCaches[typeInt.intValue()].remove( key );
            }
        }
    }

    /**
     * The allocation note is logged before the page exists, so replay can recreate it. The new
     * page gets type 4 and an empty buffer, and goes straight to the dirty list so the next
     * writePages stores it.
     */
    DataPage allocate() throws IOException
    {
        m_pageAllocateNote.initNote( m_allocatedPagesCount );
        m_logger.writeNote( m_pageAllocateNote );
        DataPage page = new DataPage();
        page.setPageNum( m_allocatedPagesCount++ );
        page.setPageType( (byte) 4 );
        page.createBuffer( true, m_logger );
        moveToDirtyList( NO_CACHE, page );
        return page;
    }

    /**
     * Replays an allocation without logging it again. With 7 pages allocated, page 5 already
     * exists and is skipped, page 7 is recreated and raises the count to 8, and page 9 throws
     * because page 8 was never replayed.
     */
    void redoAllocate( long newPageNum ) throws IOException
    {
        if ( newPageNum < m_allocatedPagesCount )
            return;
        if ( newPageNum > m_allocatedPagesCount )
            throw new IOException( "redoAllocate out of sequence." );

        DataPage page = new DataPage();
        page.setPageNum( m_allocatedPagesCount++ );
        page.setPageType( (byte) 4 );
        page.createBuffer( true, m_logger );
        moveToDirtyList( NO_CACHE, page );
    }

    long getAllocatedCount()
    { return m_allocatedPagesCount; }

    /**
     * Only valid on an empty file; it creates page 0 and marks it dirty for writeMaster.
     */
    MasterPage allocateMasterPage()
    {
        if ( m_allocatedPagesCount > 0 )
            throw new Error();

        m_masterPage = new MasterPage();
        m_masterPage.initValues();
        m_masterPageIsDirty = true;
        m_allocatedPagesCount++;
        return m_masterPage;
    }


    /**
     * The master page is not in m_dirtyPages and needs its own writeMaster call. doSync here only
     * forces the log; syncBuffers syncs the data file.
     */
    void writePages( boolean doSync ) throws IOException
    {
        int size = m_dirtyPages.size();
        if ( size == 0 )
            return;

        if ( doSync )
            m_logger.forceToDisk( false, false ); // flush the log before the pages are written

        // The dirty pages are copied into an array first because each writeDataPage removes its
        // page from m_dirtyPages, which would break an iterator still walking that map. The array
        // is then sorted by the pages' own compareTo.
        Comparable[] pages = new Comparable[size];
        Iterator iter = m_dirtyPages.values().iterator();
        for ( int n = 0; n < size; n++ )
            pages[n] = (Comparable) iter.next();
        Arrays.sort( pages );

        for ( int n = 0; n < size; n++ )
            writeDataPage( (Page) pages[n] );
    }


    private synchronized void writeDataPage( Page page ) throws IOException
    {
        m_asyncFile.write( page );
        m_dataPagesWrite_statistics++;
        moveToCache( DIRTY_LIST_CACHE, page );
    }


    /**
     * Skips the write when page 0 has not been marked dirty since it was last written.
     */
    synchronized void writeMaster() throws IOException
    {
        if ( !m_masterPageIsDirty )
            return;
        m_asyncFile.write( m_masterPage );
        m_masterPageWrite_statistics++;
        m_masterPageIsDirty = false;
    }


    synchronized void syncBuffers() throws IOException
    {
        m_dataFileSync_statistics++;
        m_asyncFile.sync();
    }


    long getFileSize() throws IOException
    { return m_asyncFile.getFileSize(); }


    void close() throws IOException
    {
        m_asyncFile.close();
    }


}
