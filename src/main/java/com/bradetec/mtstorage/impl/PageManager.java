/*
 * Allocates pages in one data file through CachedPagesFile and keeps them on nine doubly linked
 * chains. Chain 0 holds free pages, and page types 0 to 3 each have one chain for partly used
 * pages and one for full pages. Each chain's first and last pointers live in the master page at
 * page 0, and the links live in the pages themselves. Callers get room from getAvailablePage,
 * change the page, then call doneUpdate, which moves the page to the chain that fits its new
 * state. Each link, anchor and type change is first written as a note through the Logger, and that
 * note ID is stamped on the changed page; undo and redo replay these notes. open must run before
 * any page access, and setTransactionManager before getAvailablePage or doneUpdate, since both ask
 * for reserved slots.
 */
package com.bradetec.mtstorage.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

//
// Manages all storage access.
// Pages are marked as either:
// -used: e.g. for header objects, for dense indexes, for sparse index nodes
// -full: e.g. for blob objects
// -free: no content allocated
//
// A 9 linked lists keep track of pages based on their type.
// The linked lists are embedded in the data pages, and therefore
// all required changes must be recoded in the transaction manager
// for UNDO/REDO purposes.
//


final class PageManager implements IRollbackAble
{
    /**
     * Default file name, placed under the root directory when the DATA_FILE parameter is absent.
     */
    static final String DATA_FILE_NAME = "data";
	/**
	 * Keys looked up in the properties map given to open; each value is optional and falls back to
	 * a default below when missing.
	 */
	public static final String WRITE_DIRTY_PAGES_THRESHOLD_PARAMETER = "WRITE_DIRTY_PAGES_THRESHOLD";
	public static final String DO_FILE_SYNC_PARAMETER = "DO_FILE_SYNC";
	public static final String INDEX_CACHE_SIZE_PARAMETER = "INDEX_CACHE_SIZE";
	public static final String BLOBS_CACHE_SIZE_PARAMETER = "BLOBS_CACHE_SIZE";
    public static final String BTREE_CACHE_SIZE_PARAMETER = "BTREE_CACHE_SIZE";
    public static final String HEADERS_CACHE_SIZE_PARAMETER = "HEADERS_CACHE_SIZE";
    public static final String FREE_PAGES_CACHE_SIZE_PARAMETER = "FREE_PAGES_CACHE_SIZE";
    public static final String REUSE_PAGE_THRESHOLD_PARAMETER = "REUSE_PAGE_THRESHOLD";
    public static final String USE_MORE_FREE_PAGES_FOR_HEADER_OBJECTS_PARAMETER = "USE_MORE_FREE_PAGES_FOR_HEADER_OBJECTS";

    public static final String ASYNC_FILE_QUEUE_SIZE_PARAMETER = "ASYNC_FILE_QUEUE_SIZE";
    public static final String DATA_FILE_PARAMETER = "DATA_FILE";
    
    private static final int WRITE_DIRTY_PAGES_THRESHOLD_DEFAULT = 1000;
    private static final boolean DO_FILE_SYNC_DEFAULT = true;
    /**
     * Also the reference value: open prints the reuse threshold only when it differs from this 0.
     */
    public static final int REUSE_PAGE_THRESHOLD_DEFAULT = 0;
    
    /**
     * Length of the capacity array built by getCacheCapacities and handed to CachedPagesFile.open.
     */
    private static final int NUMBER_OF_CACHES = 5;
	private static final int INDEX_CACHE_SIZE_DEFAULT 	= 1000;
	private static final int ASYNC_FILE_QUEUE_SIZE_DEFAULT = 2000;
    private static final int BLOBS_CACHE_SIZE_DEFAULT 	= 500;
    private static final int BTREE_CACHE_SIZE_DEFAULT 	= 1000;
    private static final int HEADERS_CACHE_SIZE_DEFAULT = 500;
    private static final int FREE_PAGES_CACHE_SIZE_DEFAULT = 500;
    /**
     * A supplied ASYNC_FILE_QUEUE_SIZE below this is raised to it, so 50 becomes 100.
     */
    private static final int ASYNC_FILE_QUEUE_SIZE_MIN = 100;

    
    private String 					m_fileName;
	/**
	 * Every page fetch, allocation, write and sync in this class goes through this cache.
	 */
	private CachedPagesFile 		m_cachedPagesFile;
	private boolean					m_doFileSync;
	private Logger					m_logger;
	private TransactionManager 		m_transactionManager;
	/**
	 * These four note objects are reused for every chain, anchor and type change. Each one is
	 * filled by initNote and written by the logger at once, before the same object is filled
	 * again.
	 */
	private PageChainNextNote		m_pageChainNextNote;
	private PageChainPrevNote		m_pageChainPrevNote;	
	private PageTypeNote			m_pageTypeNote;
	private ChainAnchorNote			m_chainAnchorNote;
    /**
     * Object size limit: requests of this size or more skip the partly used chains and go straight
     * to a free or new page.
     */
    private	int						m_fullPageThreshold;
    /**
     * Percentage, checked by open to lie in 0..100, and passed to isFull when doneUpdate decides
     * whether a page belongs on a full chain.
     */
    private int						m_reusePageThreshold;
    /**
     * Page number handed out by the last type-2 request; -1 until then, which matches no real
     * page.
     */
    private long					m_lastHeaderPageUsed;	//only used if m_useMoreFreePagesForHeaderObjects = true
    private boolean					m_useMoreFreePagesForHeaderObjects; 
    
    
	PageManager( int fullPageThreshold )
	{
        // Setting this system property to any value makes construction fail. The behaviour is
        // switched on only by the USE_MORE_FREE_PAGES_FOR_HEADER_OBJECTS parameter read in open.
        if( System.getProperty( "_UseMoreFreePagesExperiment" ) != null )
            throw new Error( "_UseMoreFreePagesExperiment is not supported, use the " + USE_MORE_FREE_PAGES_FOR_HEADER_OBJECTS_PARAMETER + " boolean db parameter." );
        
		m_fullPageThreshold = fullPageThreshold;
		m_cachedPagesFile = new CachedPagesFile();
		m_pageChainNextNote = new PageChainNextNote();
		m_pageChainPrevNote = new PageChainPrevNote();
		m_pageTypeNote = new PageTypeNote();	
		m_chainAnchorNote = new ChainAnchorNote();		
		m_lastHeaderPageUsed = -1;
		m_useMoreFreePagesForHeaderObjects = false;
	}



    void startAsyncMode(Integer asyncFileQueueSize)
    {
        m_cachedPagesFile.startAsyncMode(asyncFileQueueSize);
    }



    void getMetrics(Properties metrics, String prefix)
	{
		m_cachedPagesFile.getMetrics(metrics,prefix);
	}
	
	
    /**
     * Reverses one logged note. Page and objects-buffer notes fetch their page writable; a null
     * page means there is nothing there to undo, so the method returns. Objects-buffer notes are
     * tested first, so a note of both kinds is handed to the content buffer. No note-ID comparison
     * is made, unlike redo. A CorruptPageException ends this note's undo with no exception
     * reaching the caller.
     */
    public void undo( INote note ) throws IOException
	{
		try
		{
			boolean isPageNote = (note instanceof IPageNote);
			boolean isObjectsBufferNote = (note instanceof IObjectsBufferNote);
			DataPage page = null;
			
			// fetch page
			if (isPageNote || isObjectsBufferNote)
			{
				page = (DataPage) m_cachedPagesFile.get(true, note.getPageNum() );
				
				if (page == null)
					return;
			}
	
			// set object(s)
			if (isObjectsBufferNote)
			{
				IObjectsBuffer objectsBuffer = page.getContentBuffer();
				objectsBuffer.undo((IObjectsBufferNote) note);
			}
			else if (isPageNote)
			{
				undo((IPageNote) note, page);
			}	
			else if (note instanceof ChainAnchorNote)
			{
				undoAnchorModification((ChainAnchorNote)note);
			}
			else
			{
				throw new Error("Unknown note " + note);
			}
		}
		catch( CorruptPageException e )
		{
			// ignore the problem
		}
	}
	
	
	/**
	 * Re-applies one logged note. Each page carries the ID of the last note applied to it, so a
	 * page whose ID is at or above the note's is left alone, which lets the same notes be replayed
	 * repeatedly. For example, a page at ID 40 skips note 37. A missing page is an error here, and
	 * a CorruptPageException is rethrown as an IOException that stops the replay.
	 */
	public void redo(INote note) throws IOException 
	{
		try
		{		
			boolean isPageNote = (note instanceof IPageNote);
			boolean isObjectsBufferNote = (note instanceof IObjectsBufferNote);
			DataPage page = null;
			
			// fetch page
			if (isPageNote || isObjectsBufferNote)
			{
				page = (DataPage) m_cachedPagesFile.get(true,note.getPageNum());
				
				if (page == null)
					throw new IOException("Page " + note.getPageNum() + " was not yet allocated");
				
				if( page.getNoteID() >= note.getNoteID() )
					return;		
			}
					
			// set object(s)
			if (isObjectsBufferNote)
			{
				IObjectsBuffer objectsBuffer = page.getContentBuffer();
				objectsBuffer.redo((IObjectsBufferNote) note);
			}
			else if (isPageNote)
			{
				redo((IPageNote) note, page);
			}	
			else
			if( note instanceof ChainAnchorNote )
			{
				redoAnchorModification( (ChainAnchorNote) note );
			}
			else
			if( note instanceof PageAllocationNote )
			{
				PageAllocationNote allocate = (PageAllocationNote) note;
				m_cachedPagesFile.redoAllocate( allocate.m_allocatedPage );			
			}
			else
			{
				throw new Error("Unknown note " + note);
			}
		}
		catch( CorruptPageException e )
		{
			// the change cannot be applied, so replay must not go on
			IOException ioe = new IOException( "Corrupt page while replaying note " + note );
			// The message-only constructor carries no cause, so the CorruptPageException is
			// attached afterwards.
			ioe.initCause( e );
			throw ioe;
		}
	}
	
	
	/**
	 * Anchors live in the master page, always page 0. m_first selects the chain's first or last
	 * pointer, which is set back to the recorded old page number.
	 */
	private void undoAnchorModification(ChainAnchorNote note) throws IOException 
	{
		MasterPage page = (MasterPage) m_cachedPagesFile.get(true,0);
		
		if( note.m_first )
			page.setChainFirst(note.m_anchorNumber, note.m_oldPageNumber);
		else
			page.setChainLast(note.m_anchorNumber, note.m_oldPageNumber);
	}
	

	private void redoAnchorModification(ChainAnchorNote note) throws IOException 
	{
		MasterPage page = (MasterPage) m_cachedPagesFile.get(true,0);
		
		// The same check as for data pages: every anchor change stamps its note ID on the master
		// page, so a master at or past this note already holds the change.
		if( page.getNoteID() >= note.getNoteID() )
			return;	
		
		if( note.m_first )
			page.setChainFirst(note.m_anchorNumber, note.m_newPageNumber);
		else
			page.setChainLast(note.m_anchorNumber, note.m_newPageNumber);
	}


	/**
	 * Writes back the old values a page note recorded. Link notes also carry a chain number, so
	 * undoing a move puts the page's chain number back together with its link.
	 */
	private void undo(IPageNote note, DataPage page) throws IOException 
	{
		if( note instanceof PageChainNextNote )
		{
			PageChainNextNote pageNextNote = (PageChainNextNote) note;
			
			page.setChainNext(pageNextNote.m_oldNextPage);
			page.setChainNum(pageNextNote.m_oldChainNumber);
		}
		else
		if( note instanceof PageChainPrevNote )
		{
			PageChainPrevNote pagePrevNote = (PageChainPrevNote) note;
			
			page.setChainPrev(pagePrevNote.m_oldPrevPage);
			page.setChainNum(pagePrevNote.m_oldChainNumber);
		}		
		else
		if( note instanceof PageTypeNote )
		{
			PageTypeNote pageTypeNote = (PageTypeNote) note;
			page.setPageType(pageTypeNote.m_oldPageType);
		}					
		else
		if( note instanceof RecentTransactionNote )
		{
			// Only the content buffer's transaction number is restored; links and type stay as
			// they are.
			RecentTransactionNote recentTransactionNote = (RecentTransactionNote) note;
			
			IObjectsBuffer objectsBuffer = page.getContentBuffer();			
			objectsBuffer.setTransactionNum(recentTransactionNote.m_oldTransactionNum,false);
		}
		else
		{
			throw new Error("Unknown note");
		}	
	}


	/**
	 * Mirror of undo, applying each note's new values. redo has already compared note IDs, so this
	 * runs only for notes newer than the page.
	 */
	private void redo(IPageNote note, DataPage page) throws IOException 
	{
		if( note instanceof PageChainNextNote )
		{
			PageChainNextNote pageNextNote = (PageChainNextNote) note;
			
			page.setChainNext(pageNextNote.m_newNextPage);
			page.setChainNum(pageNextNote.m_newChainNumber);
		}
		else
		if( note instanceof PageChainPrevNote )
		{
			PageChainPrevNote pagePrevNote = (PageChainPrevNote) note;
			
			page.setChainPrev(pagePrevNote.m_newPrevPage);
			page.setChainNum(pagePrevNote.m_newChainNumber);
		}		
		else
		if( note instanceof PageTypeNote )
		{
			PageTypeNote pageTypeNote = (PageTypeNote) note;
			page.setPageType(pageTypeNote.m_newPageType);
		}
		else
		if( note instanceof RecentTransactionNote )
		{
			RecentTransactionNote recentTransactionNote = (RecentTransactionNote) note;
			
			IObjectsBuffer objectsBuffer = page.getContentBuffer();			
			objectsBuffer.setTransactionNum(recentTransactionNote.m_newTransactionNum,false);
		}
		else
		{
			throw new Error("Unknown note");
		}	
	}
	

	void deallocate(long pageNum, long activeTransactionWaterMark) throws IOException 
	{
		m_cachedPagesFile.deallocate(pageNum,activeTransactionWaterMark);
	}
	
	
	/**
	 * Resolves the file name, reads the optional parameters and opens the page cache. When the
	 * cache reports a newly created file, the master page is allocated, written and synced at
	 * once, because every chain operation later reads page 0 as the master.
	 */
	void open(File rootDir, Logger logger, HashMap indexProperties, boolean deleteFile) throws IOException
	{
		// get file name
		m_fileName = (String)indexProperties.get( DATA_FILE_PARAMETER );
		
		if (m_fileName == null)
			m_fileName = new File( rootDir, DATA_FILE_NAME ).getPath();
		
		// No note was ever logged (-1) and no file exists, so the file is opened as new. If there
		// is a logged note or an existing file, the caller's deleteFile value is kept.
		if( (logger.getLastWrittenNoteID() == -1) &&
			!new File( m_fileName ).exists() )
		{
			deleteFile = true;
		}
		
		// get parameters
        Integer writeDirtyPagesThreshold = (Integer)indexProperties.get( WRITE_DIRTY_PAGES_THRESHOLD_PARAMETER );
        Boolean doFileSync = (Boolean)indexProperties.get( DO_FILE_SYNC_PARAMETER );
        // A missing value means sync is on; a supplied Boolean wins.
        m_doFileSync = doFileSync != null ? doFileSync.booleanValue() : DO_FILE_SYNC_DEFAULT;
 
        m_logger = logger;

        Integer reusePageThreshold = (Integer)indexProperties.get( REUSE_PAGE_THRESHOLD_PARAMETER );
        m_reusePageThreshold  = reusePageThreshold == null ? REUSE_PAGE_THRESHOLD_DEFAULT : reusePageThreshold.intValue(); 
        
        Boolean useMoreFreePagesForHeaderObjects = (Boolean)indexProperties.get( USE_MORE_FREE_PAGES_FOR_HEADER_OBJECTS_PARAMETER );
        if( useMoreFreePagesForHeaderObjects != null )
        	m_useMoreFreePagesForHeaderObjects = useMoreFreePagesForHeaderObjects.booleanValue();
        
        // The value is printed before the range check, so an out-of-range value is shown and then
        // rejected.
        if( m_reusePageThreshold != REUSE_PAGE_THRESHOLD_DEFAULT )
        {
        	System.out.println( "REUSE_PAGE_THRESHOLD is " + m_reusePageThreshold );
        }
        
        // For example, 100 passes, but 101 or -1 throws Error and open stops before the cache is
        // opened.
        if( m_reusePageThreshold < 0 ||
            m_reusePageThreshold > 100 )
        {
            throw new Error( "REUSE_PAGE_THRESHOLD is set to " + m_reusePageThreshold + ",  must be in the 0 to 100 range." );
        }
        
        // The default 2000 is used as is; only a supplied value is clamped upward, so 40 becomes
        // 100 and 500 stays 500.
        int asyncFileQueueSize = ASYNC_FILE_QUEUE_SIZE_DEFAULT;
        Integer asyncFileQueueSizeInteger = (Integer)indexProperties.get( ASYNC_FILE_QUEUE_SIZE_PARAMETER );
        if( asyncFileQueueSizeInteger != null )
        {
        	asyncFileQueueSize = asyncFileQueueSizeInteger.intValue();
        	if( asyncFileQueueSize < ASYNC_FILE_QUEUE_SIZE_MIN )
        		asyncFileQueueSize = ASYNC_FILE_QUEUE_SIZE_MIN;
        }

        String dataFile = (String)indexProperties.get( DATA_FILE_PARAMETER );
        // A missing dirty-page threshold falls back to 1000. The returned flag decides whether the
        // master page is set up below.
        boolean justCreated = m_cachedPagesFile.open( m_fileName, logger, getCacheCapacities( indexProperties ), asyncFileQueueSize, deleteFile, m_doFileSync,
        				writeDirtyPagesThreshold != null ? writeDirtyPagesThreshold.intValue() : WRITE_DIRTY_PAGES_THRESHOLD_DEFAULT );
        
        if (justCreated)
		{
			m_cachedPagesFile.allocateMasterPage(); 
			m_cachedPagesFile.writeMaster();
			
			forceToDisk();
		}
   }



	String getFileName()
	{
		return m_fileName;
	}
	
	
	void setTransactionManager(TransactionManager transactionManager)
	{
		m_transactionManager = transactionManager;
	}


	boolean getDoFileSync()
	{
		return m_doFileSync;
	}




	/**
	 * Fills the array by fixed slot: 0 index, 1 blobs, 2 headers, 3 btree, 4 free pages. The
	 * statements do not run in slot order, so keep the slots aligned, not the lines. A missing
	 * parameter uses its default; for example, no HEADERS_CACHE_SIZE gives slot 2 the value 500.
	 */
	private int [] getCacheCapacities(HashMap indexProperties)
	{
		Integer indexCacheSize = (Integer)indexProperties.get( INDEX_CACHE_SIZE_PARAMETER);
		Integer blobsCacheSize = (Integer)indexProperties.get( BLOBS_CACHE_SIZE_PARAMETER);
		Integer btreeCacheSize = (Integer)indexProperties.get( BTREE_CACHE_SIZE_PARAMETER);
		Integer headersCacheSize = (Integer)indexProperties.get( HEADERS_CACHE_SIZE_PARAMETER);
		Integer freePagesCacheSize = (Integer)indexProperties.get( FREE_PAGES_CACHE_SIZE_PARAMETER);
		
		int [] cacheCapacity = new int [NUMBER_OF_CACHES];
		
		cacheCapacity[ 0 ] 		= indexCacheSize != null ? indexCacheSize.intValue() : INDEX_CACHE_SIZE_DEFAULT;
		cacheCapacity[ 1 ] 		= blobsCacheSize != null ? blobsCacheSize.intValue() : BLOBS_CACHE_SIZE_DEFAULT;
		cacheCapacity[ 3 ] 		= btreeCacheSize != null ? btreeCacheSize.intValue() : BTREE_CACHE_SIZE_DEFAULT;
		cacheCapacity[ 2 ] 	= headersCacheSize != null ? headersCacheSize.intValue() : HEADERS_CACHE_SIZE_DEFAULT;
		cacheCapacity[ 4 ] 	= freePagesCacheSize != null ? freePagesCacheSize.intValue() : FREE_PAGES_CACHE_SIZE_DEFAULT;
		
		return cacheCapacity;
	}


	/**
	 * Returns the page numbers of one type's partly used chain followed by its full chain, each
	 * from first to last. Only types 0 to 3 are accepted, so type 1 reads chain 6 and then chain
	 * 5. The master page is fetched read-only because nothing changes.
	 */
	long [] getList(byte anchorNumber) throws IOException
	{
		ArrayList list = new ArrayList();
		MasterPage page = (MasterPage) m_cachedPagesFile.get(false,0);		
		byte usedAnchor;
		byte fullAnchor;
		
		usedAnchor = usedAnchorFromType( anchorNumber );
		getList(page, list, usedAnchor );

        fullAnchor = fullAnchorFromType( anchorNumber );
		getList( page, list, fullAnchor );
		
		// return to caller
		long [] downCastList = new long[list.size()];
		// Unboxes the collected Long values into a plain array; two empty chains give a
		// zero-length array.
		for( int index = 0; index < list.size(); index++ )
		{
			downCastList[index]	= ((Long)list.get(index)).longValue();
		}
		
		return downCastList;
	}

	
	/**
	 * Follows next links from the chain's first page until a link of 0, which is the master's
	 * number and so ends the walk. An empty chain, whose first pointer is 0, adds nothing.
	 */
	private void getList(MasterPage page, ArrayList list, byte anchorType) throws IOException
	{
		// free, headers, index, blobs
		long nextPage = page.getChainFirst(anchorType);
		
		while(nextPage != 0)
		{
			DataPage usedPage = (DataPage) m_cachedPagesFile.get(false,nextPage);
		
			list.add(new Long(nextPage));
			nextPage = usedPage.getChainNext();
		}
	}


	/**
	 * Collects chains 0 to 8, in index order, into listOfLists and returns the total number of
	 * entries, with repeats counted.
	 */
	private int getAllListsDEBUG(ArrayList listOfLists) throws IOException
	{
		MasterPage page = (MasterPage) m_cachedPagesFile.get(false,0);
		int count = 0;
		
		for( int index = 0; index <= 8; index++ )
		{
			ArrayList newList = new ArrayList();
		
			getList( page, newList, (byte) index );
			listOfLists.add( newList );
			count += newList.size();
		}
		
		return count;
	}
	
	
	// Help tool for testing
	//
	long getHighestAllocatedPageNum()
	{
		// Pages are numbered from 0, so with 5 allocated pages the highest is 4.
		return m_cachedPagesFile.getAllocatedCount() - 1;
	}


	/**
	 * Debug check that the chains account for every allocated page except the master. A count
	 * mismatch prints details and returns false, and a page met twice while merging the chains
	 * throws Error.
	 */
	boolean pageConsistencyDEBUG() throws IOException
	{
		boolean success = true;
		
		// get all pages in lists
		//
		ArrayList listOfLists = new ArrayList();
		int total;

		// The master page sits on no chain, hence total+1 below; 10 allocated pages must give 9
		// chain entries.
		total = getAllListsDEBUG( listOfLists );

		
		// compare with total pages
		//
		if( m_cachedPagesFile.getAllocatedCount() != total+1 )
		{
			System.out.println( "DEBUG Total allocated according to m_cachedPagesFile : " + m_cachedPagesFile.getAllocatedCount() );
			System.out.println( "DEBUG Total pages found in lists (plus master) : " + (total+1) );
			System.out.println( "ERROR: Page allocation inconsistenct." );
			success = false;
		}
		
		// search for duplications with Set merge
		System.out.println( "DEBUG: Total pages in chains " + total );
		HashSet totalSet = new HashSet();
		
		for( int index = 0; index <= 8; index++ )
		{
			int beforeAdd = totalSet.size();
			ArrayList chain = (ArrayList) listOfLists.get( index );
			
			// totalSet keeps pages from earlier chains too, so a page repeated within this chain,
			// or already seen in an earlier one, makes the set grow by less than the chain's
			// length. Four pages with one repeat add 3, which throws Error.
			totalSet.addAll( chain );
			
			int newCount = totalSet.size() - beforeAdd;
			
			if( newCount != chain.size() )
			{
				throw new Error( "ERROR: Chain " + index + " has duplicate pages." );
			}
		}
		
		System.out.println( "DEBUG: Total pages in page list " + totalSet.size() );
		// Intersects every pair of chains i<j and prints the pages each pair shares.
		if( total != totalSet.size() )
		{
			System.out.println( "ERROR: Page Inconsistency - looking for page duplications." );
			success = false;
		

			// now find duplications
			//
			for( int index = 0; index <= 8; index++ )
			{
				for( int index2 = index+1; index2 <= 8; index2++ )
				{
					HashSet cloneSet = new HashSet((ArrayList)listOfLists.get(index));
					cloneSet.retainAll( (ArrayList)listOfLists.get( index2 ) );
					if( cloneSet.size() > 0 )
					{
						System.out.println( "ERROR: Chain " + index + " and chain " + index2 + " contain duplicates: " );
				
						Iterator iter = cloneSet.iterator();
						while( iter.hasNext() )
						{
							System.out.print( iter.next() + " " );
						}
						System.out.println( "" );
					}
				}
			}
		}
		
		return success;
	}


	/**
	 * Read access through the cache. getForWrite sets the write flag, as this class does for every
	 * page before it modifies it.
	 */
	Page getForRead(long pageNum) throws IOException 
	{
		return m_cachedPagesFile.get(false,pageNum);	
	}
	
	
	Page getForWrite(long pageNum) throws IOException
	{
		return m_cachedPagesFile.get(true,pageNum);	
	}
	

	/**
	 * Maps page type 0..3 to its partly used chain; fullAnchorFromType gives the full chain,
	 * always one number lower. Chain 0, the free chain, is never returned, and any other type
	 * throws Error.
	 */
	private static byte usedAnchorFromType(byte anchorType)
	{
		switch( anchorType )
		{
			case 0:
				return 2;
				
			case 1:
				return 6;
				
			case 2:
				return 4;	
			case 3:
				return 8;	

			default:
				throw new Error( "Illegal value " + anchorType );	
		}
	}


	/**
	 * Full chains: 0 to 1, 1 to 5, 2 to 3, 3 to 7. Together with the used chains these cover
	 * chains 1 to 8.
	 */
	private static byte fullAnchorFromType(byte anchorType)
	{
		switch( anchorType )
		{
			case 0:
				return 1;
				
			case 1:
				return 5;
				
			case 2:
				return 3;		
			case 3:
				return 7;	

			default:
				throw new Error( "Illegal value " + anchorType );	
		}
	}
	
	
	//
	// Returns a page that can take an object of the given size: a used page of the
	// target type if the size allows it, otherwise a free or newly allocated page.
	//
	DataPage.AvailablePage getAvailablePage(byte targetType, int size, long activeTransactionWaterMark) throws IOException 
	{
		DataPage.AvailablePage availablePage = null;
		
		// With a threshold of 1000, a 200-byte object first tries the type's used chain, while a
		// 1000-byte object goes straight to the free path.
		if( size < m_fullPageThreshold )
		{
			availablePage = getUsedPage(targetType, activeTransactionWaterMark);
		}
		
		if( availablePage == null )
		{
			// getFreePage falls back to allocating a new page rather than returning null, so
			// availablePage is set from here on.
			availablePage = getFreePage(activeTransactionWaterMark);
		}
		
		// header pages
		if( targetType == 2 )
		{
			// Recorded for every type-2 request, whether the page came from the used chain or the
			// free path; getUsedPage compares against it when the flag is set.
			m_lastHeaderPageUsed = availablePage.m_page.getPageNum();
		}
		
		return availablePage;
	}


	/**
	 * Offers only the first page of the type's used chain and never walks further. It returns null
	 * when that page cannot take the object now, which lets the caller fall back to a free page.
	 */
	private DataPage.AvailablePage getUsedPage(byte targetType, long activeTransactionWaterMark) throws IOException 
	{
		// move to known anchor and page number.
		//
		MasterPage masterPage = (MasterPage) m_cachedPagesFile.get(true,0);
		byte usedAnchor = usedAnchorFromType( targetType );
		long pageNum = masterPage.getChainFirst(usedAnchor);
		
		// look for the last header page only on the first header page.
		//
		if( m_useMoreFreePagesForHeaderObjects )
		{
			// With the flag set, a header page is reused only if it was the last one handed out.
			// The field starts at -1, so the first type-2 request always takes the free path. If
			// the last page used was 17, a chain head of 17 is reused and a head of 9 returns
			// null.
			if( targetType == 2 &&
				pageNum != m_lastHeaderPageUsed )
			{
				return null;
			}
		}
		
		// early after database creation there is bound to be not free used pages.
		//
		if( pageNum == 0 )
			return null;
				
		// if slots on the page are reserved, look for a slot that is not
		//
		BitSetUtil reservedSlots = m_transactionManager.reservedSlots(pageNum);

		// No reservations on the page, so its free space is usable as long as any pending
		// reorganisation is allowed.
		if( reservedSlots == null )
		{
			DataPage dataPage = getForWriteAndReorgPage(pageNum, activeTransactionWaterMark);
			
			return dataPage != null ? new DataPage.AvailablePage(dataPage) : null;
		}

		// Reservations exist, so the page is read without the write flag to find a slot outside
		// the reserved set; -1 means no such slot remains.
		DataPage dataPage = (DataPage) getForRead(pageNum);
		ObjectsBuffer contentBuffer = (ObjectsBuffer) dataPage.getContentBuffer();
		byte raw = contentBuffer.getEmptySlot(reservedSlots);
		
		if (raw != -1)
		{
			DataPage dataPageCheck = getForWriteAndReorgPage(pageNum, activeTransactionWaterMark);
			
			// The slot found is carried in AvailablePage, but the page can still be refused here
			// if its reorganisation is not allowed.
			return dataPageCheck != null ? new DataPage.AvailablePage(dataPageCheck, raw) : null;
		}
	
		return null;
	}


	/**
	 * Returns the page writable and reorganised if it needed it, or null when it needs
	 * reorganising and canReorg refuses for this water mark. The first fetch is read-only, so a
	 * refused page is never requested for write.
	 */
	private DataPage getForWriteAndReorgPage(long pageNum, long activeTransactionWaterMark) throws IOException
	{
		DataPage dataPage = (DataPage) m_cachedPagesFile.get(false,pageNum);

		boolean canReorg = true;
		// if needs-reorg and transaction num is above water-mark, return null.
		//
		if( dataPage.needsReorg() )
		{
			canReorg = dataPage.canReorg(activeTransactionWaterMark);
		}
		
		if( canReorg )
		{
			// make a call and page writable and reorg if needed
			//
			dataPage =  (DataPage) m_cachedPagesFile.get( true, pageNum );
			if( dataPage.needsReorg() )
			{
				dataPage.doReorg();
			}
			return dataPage;
		}
		
		return null;
	}


	/**
	 * Takes the head of chain 0, or allocates a new page when the chain is empty, when the head
	 * has reserved slots, or when the head needs a reorganisation that canReorg refuses. Only the
	 * head is examined, which is why doneUpdate appends pages that need work to the end of the
	 * chain.
	 */
	DataPage.AvailablePage getFreePage(long activeTransactionWaterMark) throws IOException
	{		
		MasterPage masterPage = (MasterPage) m_cachedPagesFile.get(true,0);
		long pageNum = masterPage.getChainFirst((byte) 0);
		DataPage dataPage;
		
		// if all pages are full, or page is reserved, allocate.
		//
		if( pageNum == 0 )
		{
			return new DataPage.AvailablePage(m_cachedPagesFile.allocate());
		}
				
		// if page is reserved for transaction - return new page
		//
		BitSetUtil reservedSlots = m_transactionManager.reservedSlots(pageNum);
		
		if( reservedSlots == null )
		{
			dataPage = getForWriteAndReorgPage(pageNum, activeTransactionWaterMark);
			
			if( dataPage == null )
				dataPage = m_cachedPagesFile.allocate();
				
			return new DataPage.AvailablePage(dataPage);
		}

		return new DataPage.AvailablePage(m_cachedPagesFile.allocate());
	}
		

	/**
	 * Unlinks pageNum by repointing its neighbours, or the master anchors at either end. Each
	 * change is logged first and its note ID is stamped on the changed page. The target's own
	 * links and chain number are left for putFirstOnChain or putLastOnChain to overwrite. A→B→C
	 * minus B gives A.next = C and C.prev = A, and removing a lone page sets both anchors to 0.
	 */
	private DataPage removeFromChain(long pageNum, byte chainNumber) throws IOException 
	{
		MasterPage masterPage = (MasterPage) m_cachedPagesFile.get(true,0);
		DataPage targetPage = (DataPage) m_cachedPagesFile.get(false,pageNum);	
		
		if (targetPage.getChainNum() == -1)
			throw new Error("Not on chain");
		
		long newNextPage = targetPage.getChainNext(); 
		long newPrevPage = targetPage.getChainPrev(); 
		DataPage nextPage = null;
		DataPage prevPage = null;

		// Neighbours are fetched writable because one of their links changes; a link of 0 means
		// the target is at that end of the chain.
		if( newNextPage != 0 )
		{
			nextPage = (DataPage) m_cachedPagesFile.get(true,newNextPage);
		}
		
		if( newPrevPage != 0 )
		{
			prevPage = (DataPage) m_cachedPagesFile.get(true,newPrevPage);
		}

		long newNoteID;
		
		// No next page means the target was last, so the chain's last anchor moves back to its
		// predecessor, or to 0 if there is none.
		if( nextPage == null )
		{
			m_chainAnchorNote.initNote( chainNumber, false, masterPage.getChainLast(chainNumber), newPrevPage);
			newNoteID = m_logger.writeNote( m_chainAnchorNote );
			masterPage.setChainLast(chainNumber,newPrevPage);
			masterPage.setNoteID(newNoteID);
		}
		else
		{
			byte oldChainNumber = nextPage.getChainNum();
			
			// The neighbour's chain number is logged as both old and new, so undo and redo of this
			// note leave it on its chain.
			m_pageChainPrevNote.initNote(nextPage.getPageNum(), 
					   				     nextPage.getChainPrev(), 
					   				     newPrevPage,
					   				     oldChainNumber, 
					   				     oldChainNumber);
			
			newNoteID = m_logger.writeNote(m_pageChainPrevNote);
			nextPage.setChainPrev(newPrevPage);
			nextPage.setNoteID(newNoteID);
		}
		
		// No previous page means the target was first, so the first anchor moves on to its
		// successor.
		if( prevPage == null )
		{	
			m_chainAnchorNote.initNote( chainNumber, true, masterPage.getChainFirst(chainNumber), newNextPage);		
			newNoteID = m_logger.writeNote( m_chainAnchorNote );
			masterPage.setChainFirst(chainNumber, newNextPage);
			masterPage.setNoteID(newNoteID);
		}	
		else
		{
			byte oldChainNumber = prevPage.getChainNum();
			
			m_pageChainNextNote.initNote(prevPage.getPageNum(), 
					  					 prevPage.getChainNext(), 
					  					 newNextPage,
					  					 oldChainNumber, 
					  					 oldChainNumber);
			
			newNoteID = m_logger.writeNote(m_pageChainNextNote);
			prevPage.setChainNext(newNextPage);
			prevPage.setNoteID(newNoteID);
		}
		
		return targetPage;
	}


	/**
	 * Makes dataPage the new head of newChainNumber. Its old links are overwritten, so it must
	 * already be off any chain; doneUpdate removes it first and never targets the chain it is on.
	 * For example, with chain 5 empty and page 12 added, 12 gets next 0 and prev 0, and both
	 * anchors of chain 5 become 12.
	 */
	private void putFirstOnChain(DataPage dataPage,byte newChainNumber) throws IOException 
	{
		// 'dataPage' is page to be added to chain
		// 'newChainNumber' indicates which chain to add to
		//
		MasterPage masterPage = (MasterPage) m_cachedPagesFile.get(true,0);
		DataPage oldFirstPage = null;

		long oldFirstPageNum = masterPage.getChainFirst(newChainNumber);
		long newNoteID;
	
		if (oldFirstPageNum != 0)
		{
			oldFirstPage = (DataPage) m_cachedPagesFile.get(true,oldFirstPageNum);
		}
		
		// remove new page from any previous chain
		//
		m_pageChainPrevNote.initNote(dataPage.getPageNum(),
									 dataPage.getChainPrev(),
									 0, 
									 dataPage.getChainNum(),
									 newChainNumber);
		
		// Two notes describe the page's own change, and both record the old and new chain number;
		// only the second note's ID is stamped on the page.
		m_logger.writeNote(m_pageChainPrevNote);	
		m_pageChainNextNote.initNote(dataPage.getPageNum(), 
									 dataPage.getChainNext(),
									 oldFirstPageNum,
									 dataPage.getChainNum(),
									 newChainNumber);	
		newNoteID = m_logger.writeNote(m_pageChainNextNote);
		dataPage.setChainNext(oldFirstPageNum);
		dataPage.setChainPrev(0);
		dataPage.setChainNum(newChainNumber);		
		dataPage.setNoteID(newNoteID);
	
		// this page is pointed by master page (set new first) and forward pointer from next page (set prev has)
		//
		m_chainAnchorNote.initNote(newChainNumber, true, masterPage.getChainFirst(newChainNumber), dataPage.getPageNum());		
		newNoteID = m_logger.writeNote(m_chainAnchorNote);
		masterPage.setChainFirst(newChainNumber, dataPage.getPageNum() );
		masterPage.setNoteID(newNoteID);

		// The old head gains dataPage as its predecessor. Without an old head the chain was empty,
		// so dataPage also becomes its last page.
		if( oldFirstPage != null )
		{
			byte oldChainNumber = oldFirstPage.getChainNum();
			
			m_pageChainPrevNote.initNote(oldFirstPage.getPageNum(), 
						   				 oldFirstPage.getChainPrev(), 
						   				 dataPage.getPageNum(),
						   				 oldChainNumber, 
						   				 oldChainNumber);
			
			newNoteID = m_logger.writeNote(m_pageChainPrevNote);
			oldFirstPage.setChainPrev(dataPage.getPageNum());
			oldFirstPage.setNoteID(newNoteID);
		}
		else
		{			
			m_chainAnchorNote.initNote(newChainNumber, false, masterPage.getChainLast(newChainNumber), dataPage.getPageNum());		
			newNoteID = m_logger.writeNote(m_chainAnchorNote);
			masterPage.setChainLast(newChainNumber, dataPage.getPageNum() );
			masterPage.setNoteID(newNoteID);		
		}
	}
	
	
	/**
	 * Mirror of putFirstOnChain at the tail. dataPage gets the old last page as predecessor and 0
	 * as next, and the last anchor moves to it. Then the old last page links forward to it or, on
	 * an empty chain, the first anchor points to it as well.
	 */
	private void putLastOnChain(DataPage dataPage, byte newChainNumber) throws IOException 
	{
		// 'newChainNumber' indicates which chain to add to
		//
		MasterPage masterPage = (MasterPage) m_cachedPagesFile.get(true,0);
		DataPage oldLastPage = null;

		long oldLastPageNum = masterPage.getChainLast(newChainNumber);
		long newNoteID;
	
		if (oldLastPageNum != 0)
		{
			oldLastPage = (DataPage) m_cachedPagesFile.get(true,oldLastPageNum);
		}
		
		// remove new page from any previous chain
		//
		m_pageChainPrevNote.initNote(dataPage.getPageNum(),
									 dataPage.getChainPrev(),
									 oldLastPageNum, 
									 dataPage.getChainNum(),
									 newChainNumber);
		
		m_logger.writeNote(m_pageChainPrevNote);	
		m_pageChainNextNote.initNote(dataPage.getPageNum(), 
									 dataPage.getChainNext(),
									 0,
									 dataPage.getChainNum(),
									 newChainNumber);	
		newNoteID = m_logger.writeNote(m_pageChainNextNote);
		dataPage.setChainPrev(oldLastPageNum);
		dataPage.setChainNext(0);
		dataPage.setChainNum(newChainNumber);		
		dataPage.setNoteID(newNoteID);
	
		// this page is pointed by master page (set new last) and forward pointer from next page (set prev has)
		//
		m_chainAnchorNote.initNote(newChainNumber, false, masterPage.getChainLast(newChainNumber), dataPage.getPageNum());		
		newNoteID = m_logger.writeNote(m_chainAnchorNote);
		masterPage.setChainLast(newChainNumber, dataPage.getPageNum() );
		masterPage.setNoteID(newNoteID);

		if( oldLastPage != null )
		{	
			byte oldChainNumber = oldLastPage.getChainNum();
			
			m_pageChainNextNote.initNote(oldLastPage.getPageNum(), 
						   				 oldLastPage.getChainNext(), 
						   				 dataPage.getPageNum(),
						   				 oldChainNumber, 
						   				 oldChainNumber);
			
			newNoteID = m_logger.writeNote(m_pageChainNextNote);
			oldLastPage.setChainNext(dataPage.getPageNum());
			oldLastPage.setNoteID(newNoteID);
		}
		else
		{			
			m_chainAnchorNote.initNote(newChainNumber, true, masterPage.getChainFirst(newChainNumber), dataPage.getPageNum());		
			newNoteID = m_logger.writeNote(m_chainAnchorNote);
			masterPage.setChainFirst(newChainNumber, dataPage.getPageNum() );
			masterPage.setNoteID(newNoteID);		
		}
	}
	

	//
	// Done with page for now. Depending on current fill count, chain number and transaction number, update list
	// 
	void doneUpdate(DataPage updatedPage, byte targetType, long activeTransactionWaterMark) throws IOException
	{
		doneUpdate( updatedPage, targetType, activeTransactionWaterMark, false );
	}
	
	/**
	 * Files the page by its state after an update. Free pages go to chain 0 with type 4, full
	 * pages go to the type's full chain, and the rest go to its used chain. Pages needing
	 * reorganisation, and free pages with reserved slots, go to the chain's end, since
	 * getAvailablePage looks only at heads. For example, a type-1 page on chain 5 that is no
	 * longer full leaves chain 5 and goes first on chain 6.
	 */
	void doneUpdate(DataPage updatedPage, byte targetType, long activeTransactionWaterMark, boolean forceFull) throws IOException
	{
		byte originalType = updatedPage.getPageType();
		byte updatedChain = updatedPage.getChainNum();
		byte newChain = -1;
		int locationUL = 0;
		// oldChain holds the page type to store, not a chain number: targetType normally, 4 for
		// free pages.
		byte oldChain = targetType;
		
		if( updatedPage.isFree() )
		{
			newChain = 0;
			oldChain = 4;
			
			if( updatedPage.needsReorg()									||
				m_transactionManager.reservedSlots( updatedPage.getPageNum() ) != null )
			{
				locationUL = 1;
			}
		}
		else
		if( updatedPage.isFull(forceFull, m_reusePageThreshold) )
		{
			newChain = fullAnchorFromType( oldChain );
		}
		else
		{
			// page is still in use
		
			newChain = usedAnchorFromType( oldChain );
			
			if( updatedPage.needsReorg() )
				locationUL = 1;
		}
		
		// Stamped on every page passed here, whichever chain it ends on.
		updatedPage.getContentBuffer().setTransactionNum(activeTransactionWaterMark);
		
		long newNoteID;
		
		// The type change is logged and stamped like the chain changes, and only when the type
		// actually differs.
		if( oldChain != originalType )
		{
			m_pageTypeNote.initNote(updatedPage.getPageNum(),
									updatedPage.getPageType(), 
									oldChain);
			
			newNoteID = m_logger.writeNote(m_pageTypeNote);	
			updatedPage.setPageType(oldChain);
			updatedPage.setNoteID(newNoteID);
		}
		
		// A page already on the right chain is neither removed nor moved, even if it now needs
		// reorganising; locationUL matters only for a page entering a chain.
		if( (updatedChain != -1) &&
			(updatedChain != newChain) )
		{
			removeFromChain(updatedPage.getPageNum(), updatedChain);
		}
		
		if( (newChain != -1) && (updatedChain != newChain) )
		{
			if( locationUL != 0 )
				putLastOnChain(updatedPage, newChain);
			else
				putFirstOnChain( updatedPage, newChain );
		}
		
		// Passes true for forceWriteMaster after every update, since the master's anchors may have
		// changed above.
		writePagesIfNeeded(true);

	}


	void writePagesIfNeeded(boolean forceWriteMaster) throws IOException
	{
		m_cachedPagesFile.writePagesIfNeeded(forceWriteMaster);
	}



	void clearCache()
	{
		m_cachedPagesFile.clearCache();
	}
	
	
	/**
	 * Writes all pages and the master page, then syncs. The two phases can also be called
	 * separately; open calls this right after writing a new file's master page.
	 */
	void forceToDisk() throws IOException 
	{
		forceToDiskPhase1();
		forceToDiskPhase2();
	}
	
	
	void forceToDiskPhase1() throws IOException
	{
		m_cachedPagesFile.writePages(true);
		m_cachedPagesFile.writeMaster();
	}
	
	
	void forceToDiskPhase2() throws IOException
	{
		m_cachedPagesFile.syncBuffers();
	}


	long getFileSize() throws IOException 
    {
        return m_cachedPagesFile.getFileSize();
    }

	void close() throws IOException
	{
		m_cachedPagesFile.close();
	}
}
