package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.AbstractBTreeIterator;
import com.bradetec.mtstorage.BTreeKeyNotFoundException;
import com.bradetec.mtstorage.BTreeLockNeededException;
import com.bradetec.mtstorage.IBTreeManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class exposes the BTree operations supported by this package. Almost all of
 * the work is delegated to the class <code>BTree</code>.
 */

final class BTreeManager
implements IBTreeManager
{
	private PageManager m_pageManager;
	private BTreePhysicalRecovery 	m_btreePhysicalRecovery;

	private Storage m_storage;
	private BTreeAbstractBufferSupply m_bufferSupply;
	private AccessSemaphore m_accessSemaphore;
	private TransactionManager m_transactionManager;
	private Logger m_logger;
	private HashMap m_btrees;
	private String m_dbPath;
	/**
	 * Counts writers currently inside a write section. The exclusive lock admits one writer at a
	 * time, so a nonzero value at entry makes checkInCritical refuse the call.
	 */
	private short m_inCritical = 0;
	/**
	 * Set once a ThreadDeath passes through any operation. It is never cleared, so every later
	 * write on this manager fails in checkInCritical.
	 */
	private boolean m_threadDeath = false;
	private BTreeSecondary m_secondary;
	private BTreePutLogicalNote m_putLogicalNote;
	private BTreeDeleteLogicalNote m_deleteLogicalNote;
	private BTreeRemoveLogicalNote m_removeLogicalNote;
	private BTreeRemoveAnyLogicalNote m_removeAnyLogicalNote;
	private BTreeCreateTreeLogicalNote m_createlogicalNote;
    private BTreeSnapshotManager m_snapshotManager;
    private int m_lockLevel;
    
	/**
	 * Lock levels are ordered. needEntryLocking and needRangeLocking test with >=, so
	 * RANGE_LOCKING also turns on entry locking.
	 */
	static final int NO_LOCKING = 0;
	static final int ENTRY_LOCKING = 1;
	static final int RANGE_LOCKING = 2;
	
	/**
	 * This method initializes a BTreeManager.
	 * 
	 * @param storage The storage that owns this manager.
	 * 
	 * @param pageManager The page manager.
	 * 
	 * @param logger The logger.
	 *
	 * @param snapshots container for snapshot management database
	 *
	 * @param accessSemaphore A semaphore used to implement readers/writers.
	 *
	 * @param dbPath The path of the database. This is used for error reporting.
	 *
	 * @param lockLevel how to do locking -- no locks, entry locks, or range locks
	 * 
	 * @exception IOException Any I/O error that occurred while constructing the
	 * BTree manager.
	 *
	 */

	BTreeManager(Storage storage, PageManager pageManager, Logger logger,
			SnapshotStorage snapshots,
			AccessSemaphore accessSemaphore, String dbPath, int lockLevel)
		throws IOException
	{
		m_storage = storage;
		m_pageManager = pageManager;
		m_logger = logger;
		m_accessSemaphore = accessSemaphore;
		m_dbPath = dbPath;
        m_lockLevel = lockLevel;
        
        // The snapshot manager is optional, and every use outside the lock-checking helpers is
        // guarded by a null test. The second argument is true only when range locking is off.
        if (snapshots != null)
            m_snapshotManager = new BTreeSnapshotManager(snapshots,
                    m_lockLevel < RANGE_LOCKING);
        else
            m_snapshotManager = null;

		m_bufferSupply = new BTreePageBufferSupply(pageManager);

		m_secondary = new BTreeSecondary(m_bufferSupply, logger);

		m_btreePhysicalRecovery = new BTreePhysicalRecovery(logger, m_bufferSupply,m_secondary);

		m_btrees = new HashMap();

		m_putLogicalNote = new BTreePutLogicalNote();
		m_deleteLogicalNote = new BTreeDeleteLogicalNote();
		m_removeLogicalNote = new BTreeRemoveLogicalNote();
		m_removeAnyLogicalNote = new BTreeRemoveAnyLogicalNote();
		m_createlogicalNote = new BTreeCreateTreeLogicalNote();
	}
	
    /**
     * Assumes snapshots were supplied to the constructor. With no snapshot storage,
     * m_snapshotManager is null and this call throws NullPointerException.
     */
    void createSnapshot(Long transId)
    throws IOException
    {
        m_snapshotManager.createSnapshot(transId);
    }
    
    /**
     * Like createSnapshot, this assumes a snapshot manager exists.
     */
    void deleteSnapshot(Long transId)
    throws IOException
    {
        m_snapshotManager.deleteSnapshot(transId);
    }
    
	// Undo for physical (secondary) recovery
	void undo(INote note) throws IOException 
	{
		m_btreePhysicalRecovery.undo((AbstractNote)note);
	}

	// Redo for physical (secondary) recovery
	void redo (INote note) throws IOException
	{
		m_btreePhysicalRecovery.redo((AbstractNote)note);
	}

	void setTransactionManager(TransactionManager transactionManager)
	{
		m_transactionManager = transactionManager;
	}
	
	/**
	 * Drops references to the collaborators. Any later operation that dereferences them throws
	 * NullPointerException, so callers must not use the manager after closing it.
	 */
	void close()
	{
		m_storage = null;
		m_bufferSupply = null;
		m_accessSemaphore = null;
		m_pageManager = null;
		m_transactionManager = null;
		m_logger = null;
		m_btrees = null;
	}

	/**
	 * The lock description is not used here. The new tree is created with no snapshot dbk (0).
	 */
	public long createBTree(Long transactionID, boolean isUnique, String lockDescription)
    throws IOException
    {
        return createBTree(isUnique, transactionID.longValue(), 0);
    }
	
	void transactionRolledback(Long transId)
        throws IOException
    {
        if (m_snapshotManager != null)
            m_snapshotManager.transactionRolledback(transId);
    }

    void transactionCommitted(Long transId)
        throws IOException
    {
        if (m_snapshotManager != null)
            m_snapshotManager.transactionCommitted(transId);
    }

    /**
	 * This function creates a new BTree.
	 * 
	 * @param isUnique Specifies whether you want to create a unique or non-unique
	 * BTree. You can only put one key/value pair for each key in a unique BTree.
	 * You can put multiple key/value pairs for a key in a non-unique key.
	 * 
	 * @param transactionID The identifier of the transaction.
	 * 
	 * @return The database key (dbk) of the new BTree.
	 * 
	 * @exception IOException Any I/O error that occurred.
	 * 
	 * @see BTreeManager#delete
	 */

	long createBTree(boolean isUnique, long transactionID, long snapshotDBK)
		throws IOException
	{
		// Write pattern shared by all mutators: take the exclusive lock, refuse if a writer is
		// already inside or a thread died, count in, log, mutate, log again, then checkpoint. The
		// finally block counts out and releases the lock on every path.
		try
		{
			m_accessSemaphore.exclusiveLock();
			checkInCritical();

			m_inCritical++;
			
			// A nonzero snapshotDBK is a page reserved earlier for this tree. It is handed back to
			// the transaction manager before the tree is built on it.
			if (snapshotDBK != 0)
			    m_transactionManager.pageUnreserveDBK(snapshotDBK);
			
			// The first note is written before the tree exists, so it carries snapshotDBK. The
			// second note, after construction, carries the new tree's dbk.
			m_createlogicalNote.initNote(true, isUnique, transactionID, snapshotDBK);
			m_logger.writeNote(m_createlogicalNote);

			BTree btree = new BTree(m_logger, m_secondary, isUnique, m_bufferSupply, transactionID, snapshotDBK);
			long dbk = btree.getTreeDbk();

			// The new tree goes into the cache so that getTree does not reopen it from disk.
			m_btrees.put(new Long(dbk), btree);

			if (m_snapshotManager != null)
			    m_snapshotManager.treeCreatedOrDeleted(new Long(transactionID), dbk, (snapshotDBK != 0));
			
			m_createlogicalNote.initNote(false, isUnique, transactionID, dbk);
			long nextNoteId = m_logger.writeNote(m_createlogicalNote);
			
			// The checkpoint is keyed to the id returned by the last note, so it happens only
			// after the whole operation is logged.
			m_storage.conditionalCheckpoint(nextNoteId);
			return dbk;
		}
		catch(ThreadDeath e)
		{
			// handleThreadDeath always rethrows, so this return is never reached. It only
			// satisfies the compiler.
			handleThreadDeath(e);
			return 0;
		}
		finally
		{
			m_inCritical--;

			m_accessSemaphore.releaseLock();
		}
	}

	/**
	 * This function counts the number of key/value pairs in the specified
	 * BTree.
	 * 
	 * @param transactionID The identifier of the transaction.
	 * 
	 * @param dbk The database key (dbk) of the BTree.
	 * 
	 * @exception IOException Any I/O error that occurred.
	 */

	public long countTree(Long transactionID, long dbk)
		throws IOException
	{
		try
		{
			m_accessSemaphore.sharedLock();

			BTree btree = getTree(dbk);

			return btree.countTree();
		}
		catch(ThreadDeath e)
		{
			handleThreadDeath(e);
			return 0;
		}
		finally
		{
			m_accessSemaphore.releaseLock();
		}
	}

	/**
	 * This function tests whether the specified key is in the BTree.
	 * 
	 * @param transactionID The identifier of the transaction.
	 * 
	 * @param dbk The database key (dbk) of the BTree. For non-snapshot transactions
	 *      this is a direct reference to the BTree; for snapshot transactions
	 *      this is a key with one of the previously obtained snapshot tokens
	 *      that is used to find the correct snapshot btree.
	 * 
	 * @param btreeKey The key which you are testing for inclusion in the BTree.
	 * 
	 * @return Specifies whether the specified key is contained in the BTree.
	 * 
	 * @exception IOException Any I/O error that occurred.
	 */

	public boolean containsKey(Long transactionID, long dbk, byte[] btreeKey, String lockDescription)
		throws IOException
	{
		try
		{
			m_accessSemaphore.sharedLock();

			// Snapshot reads take no locks. If the snapshot recorded the tree as deleted, a null
			// tree is passed and the snapshot manager answers from its own data.
			if (m_storage.isSnapshot(transactionID))
            {
                Long tkey = new Long(dbk);
                
                BTree btree = m_snapshotManager.treeWasDeleted(transactionID, tkey) ? null 
                		: getTree(dbk);
                
                return m_snapshotManager.containsKey(btree, transactionID, tkey, btreeKey);
            }
            else
            {
    			BTree btree = getTree(dbk);
    
    			boolean result = btree.containsKey(btreeKey);
    
      			// The lock is taken after the lookup because its value part depends on whether the
      			// key was found (see lockKeyRead).
      			lockKeyRead(transactionID, dbk, btree, btreeKey, result, lockDescription);
    
    			return result;
            }
		}
		catch(ThreadDeath e)
		{
			handleThreadDeath(e);
			return false;
		}
		finally
		{
			m_accessSemaphore.releaseLock();
		}
	}

	int countKeyEntries(long dbk, byte[] btreeKey)
	throws IOException
	{
		try
		{
			m_accessSemaphore.sharedLock();

			BTree btree = getTree(dbk);

			return btree.countKeyEntries(btreeKey);
		}
		catch(ThreadDeath e)
		{
			handleThreadDeath(e);
			return 0;
		}
		finally
		{
			m_accessSemaphore.releaseLock();
		}
	}
	
	/**
	 * This function tests whether the specified key/value pair is in the BTree.
	 * 
	 * @param transactionID The identifier of the transaction.
	 * 
	 * @param dbk The database key (dbk) of the BTree. For non-snapshot transactions
	 *      this is a direct reference to the BTree; for snapshot transactions
	 *      this is a key with one of the previously obtained snapshot tokens
	 *      that is used to find the correct snapshot btree.
	 * 
	 * @param btreeKey The key which you are testing for inclusion in the BTree.
	 * 
	 * @param btreeValue The value which you are testing for inclusion in the
	 * BTree.
	 * 
	 * @return Specifies whether the specified key/value pair is contained in
	 * the BTree.
	 * 
	 * @exception IOException Any I/O error that occurred.
	 */

	public boolean contains(Long transactionID, long dbk, byte[] btreeKey, byte[] btreeValue, 
	        String lockDescription)
		throws IOException
	{
		try
		{
			m_accessSemaphore.sharedLock();

			if (m_storage.isSnapshot(transactionID))
            {
                Long tkey = new Long(dbk);
                
                BTree btree = m_snapshotManager.treeWasDeleted(transactionID, tkey) ? null 
                		: getTree(dbk);
                
                return m_snapshotManager.contains(btree, transactionID, tkey, btreeKey, btreeValue);
            }
            else
            {
    			BTree btree = getTree(dbk);
    
                // The entry lock covers the exact key/value pair being tested. It is requested
                // whether or not the pair is present.
                if (needEntryLocking(transactionID))
                	m_storage.tryLock(transactionID, new BTreeLockID(btree.isUnique(), dbk, btreeKey, btreeValue), 
                	        ENTRY_LOCKING, false, lockDescription);
                
    			return btree.contains(btreeKey, btreeValue);
            }
		}
		catch(ThreadDeath e)
		{
			handleThreadDeath(e);
			return false;
		}
		finally
		{
			m_accessSemaphore.releaseLock();
		}
	}

    /**
     * Advances the iterator, acquiring the entry and range locks required by
     * the lock level. On a lock conflict the iterator is restored.
     */
    public void advance(Long transactionID, AbstractBTreeIterator iter, String lockDescription)
    throws IOException
    {
        // Assumes the iterator was produced by this package as a BTreeIteratorState. Any other
        // implementation causes a ClassCastException.
        BTreeIteratorState iterState = (BTreeIteratorState)iter;
        
        boolean noLocking = iterState.getNolock();
        
        try
        {
            m_accessSemaphore.sharedLock();
    
            // The state is saved only when a lock may be requested. The BTreeLockNeededException
            // handler restores it, so a caller can retry advance from the same position.
            if (!noLocking)
                if (needEntryLocking(transactionID))
                	iterState.save();
    
            if (m_storage.isSnapshot(transactionID))
            {
            	long dbk = iterState.getTreeDbk();
            	
                Long tkey = new Long(dbk);
                
                BTree btree = m_snapshotManager.treeWasDeleted(transactionID, tkey) ? null 
                		: getTree(dbk);
                
                m_snapshotManager.advance(btree, transactionID, iterState);
            }
            else
            {
                // A copy of the position before advancing. The deleted entries between the old and
                // new positions are checked for range locks after the move.
                BTreeIteratorState prevState = null;
                
                if (!noLocking)
                	if (needRangeLocking(transactionID))
    	                prevState = iterState.replicate();
    
    			BTree btree = getTree(iterState.getTreeDbk());
    
    			btree.advance(iterState);
    
    			if (!noLocking)
    			{
    				if (needEntryLocking(transactionID))
	    				if (iterState.currentChanged())
		    			{
                        	if (!noLocking)
                        		if (needRangeLocking(transactionID))
    	                        {
                        			// An uninitialized previous state means this is the first
                        			// advance. A copy is scanned instead, because prevState itself
                        			// is then flipped and reused by ensureRangeLocked.
                        			BTreeIteratorState checkState = !prevState.isInitialized() 
                        					? prevState.replicate() : prevState;
                        			
    	                            checkDeletedRangeLocks(transactionID, iterState.getTreeDbk(), btree, checkState, 
    	                                    iterState, lockDescription);
                        
                        			if (!prevState.isInitialized())
                        				ensureRangeLocked(transactionID, iterState.getTreeDbk(), btree, 
    	                                    iterState.getCurrentKey(), prevState, lockDescription);
    	                        }
                
                            // Entry lock on the entry just reached. If the lock conflicts, the
                            // exception is caught below, the iterator is restored, and the
                            // exception is rethrown.
                            m_storage.tryLock(transactionID, 
                                    new BTreeLockID(btree.isUnique(), iterState.getTreeDbk(), 
                                            iterState.getCurrentKey(), iterState.getCurrentValue()), 
                                    ENTRY_LOCKING, false, lockDescription);
		    			}
	                        else
	                        {
    	                        if (!noLocking)
    	                        	if (needRangeLocking(transactionID))
	                        		{
	                        			// No further live entry was found. Deleted entries from
	                        			// the previous position to the end of the tree still need
	                        			// locks.
	                        			checkDeletedRangeLocksToEnd(transactionID, iterState.getTreeDbk(), btree, 
	                        					prevState, lockDescription);
	                                }
	                        }
    			}
            }
        }
        catch (BTreeLockNeededException e)
		{
			// Put the iterator back at its pre-call position so the failed step can be repeated
			// once the lock is available.
			iterState.restore();

			throw e;
		}
        catch(ThreadDeath e)
        {
            handleThreadDeath(e);
        }
        finally
        {
            m_accessSemaphore.releaseLock();
        }
    }
    
	/**
	 * This function gets the first key (the key with the lowest sort order)
	 * from the BTree.
	 * 
	 * @param transactionID The identifier of the transaction.
	 * 
	 * @param dbk The database key (dbk) of the BTree. For non-snapshot transactions
	 *      this is a direct reference to the BTree; for snapshot transactions
	 *      this is a key with one of the previously obtained snapshot tokens
	 *      that is used to find the correct snapshot btree.
	 * 
	 * @return The first key in the BTree, or a null if the BTree is empty.
	 * 
	 * @exception IOException Any I/O error that occurred.
	 */

	public byte[] getFirstKey(Long transactionID, long dbk, String lockDescription)
		throws IOException
	{
		try
		{
			m_accessSemaphore.sharedLock();

			if (m_storage.isSnapshot(transactionID))
            {
                Long tkey = new Long(dbk);
                
                BTree btree = m_snapshotManager.treeWasDeleted(transactionID, tkey) ? null 
                		: getTree(dbk);
                
                return m_snapshotManager.getFirstKey(btree, transactionID, tkey);
            }
            else
            {
    			BTree btree = getTree(dbk);
    
    			byte[] result = btree.getFirstKey();
    
                // Locks deleted entries ahead of the first key. The upper bound is null, so the
                // scan runs until advanceInDeleted returns null. result may be null for an empty
                // tree.
                if (needRangeLocking(transactionID))
                	internalCheckDeletedLocks(transactionID, dbk, btree, 
                	        new BTreeIteratorState(dbk, result, null, true), null, lockDescription);
                
    			// keyExists is passed as true even when result is null for an empty tree.
    			lockKeyRead(transactionID, dbk, btree, result, true, lockDescription);
    
    			return result;
            }
		}
		catch(ThreadDeath e)
		{
			handleThreadDeath(e);
			return null;
		}
		finally
		{
			m_accessSemaphore.releaseLock();
		}
	}

	/**
	 * This function gets the last key (the key with the highest sort order)
	 * from the BTree.
	 * 
	 * @param transactionID The identifier of the transaction.
	 * 
	 * @param dbk The database key (dbk) of the BTree. For non-snapshot transactions
	 *      this is a direct reference to the BTree; for snapshot transactions
	 *      this is a key with one of the previously obtained snapshot tokens
	 *      that is used to find the correct snapshot btree.
	 * 
	 * @return The last key in the BTree, or a null if the BTree is empty.
	 * 
	 * @exception IOException Any I/O error that occurred.
	 */

	public byte[] getLastKey(Long transactionID, long dbk, String lockDescription)
		throws IOException
	{
		try
		{
			m_accessSemaphore.sharedLock();

			if (m_storage.isSnapshot(transactionID))
            {
                Long tkey = new Long(dbk);
                
                BTree btree = m_snapshotManager.treeWasDeleted(transactionID, tkey) ? null 
                		: getTree(dbk);
                
                return m_snapshotManager.getLastKey(btree, transactionID, tkey);
            }
            else
            {
    			BTree btree = getTree(dbk);
    
    			byte[] result = btree.getLastKey();
    
                if (needRangeLocking(transactionID))
    			{
	                BTreeIteratorState iterState = new BTreeIteratorState(dbk, result, null, false);
    			    
	                // A reverse-direction state started at the last key. It skips deleted entries
	                // with the same key and locks the first one with a different key. The wider
	                // scan runs only if such an entry exists.
	                boolean noKeysAfter = skipToNextDeletedKey(transactionID, dbk, btree, iterState, result, 
	                	lockDescription);
	                
	                if (!noKeysAfter)
	                	internalCheckDeletedLocks(transactionID, dbk, btree, iterState, null, lockDescription);
    			}
                
    			lockKeyRead(transactionID, dbk, btree, result, true, lockDescription);
    
    			return result;
            }
		}
		catch(ThreadDeath e)
		{
			handleThreadDeath(e);
			return null;
		}
		finally
		{
			m_accessSemaphore.releaseLock();
		}
	}

	/**
	 * This function gets the value associated with a key from a unique BTree.
	 * 
	 * @param transactionID The identifier of the transaction.
	 * 
	 * @param dbk The database key (dbk) of the BTree. For non-snapshot transactions
	 *      this is a direct reference to the BTree; for snapshot transactions
	 *      this is a key with one of the previously obtained snapshot tokens
	 *      that is used to find the correct snapshot btree.
	 * 
	 * @param btreeKey The key to retrieve the associated value for.
	 * 
	 * @return The value associated with the specified key, or a null if the
	 * BTree does not contain the specified key.
	 * 
	 * @exception IOException Any I/O error that occurred.
	 */

	public byte[] get(Long transactionID, long dbk, byte[] btreeKey, byte[] btreeValue, String lockDescription)
		throws IOException
	{
		try
		{
			m_accessSemaphore.sharedLock();

			if (m_storage.isSnapshot(transactionID))
            {
                Long tkey = new Long(dbk);
                
                BTree btree = m_snapshotManager.treeWasDeleted(transactionID, tkey) ? null 
                		: getTree(dbk);
                
                return m_snapshotManager.get(btree, transactionID, tkey, btreeKey);
            }
            else
            {
    			BTree btree = getTree(dbk);
    
    			byte[] result = btree.get(btreeKey, btreeValue);
    			
                // The lock uses the returned value. A miss therefore locks the key with whatever
                // value get returned.
                if (needEntryLocking(transactionID))
                	m_storage.tryLock(transactionID, 
                			new BTreeLockID(btree.isUnique(), dbk, btreeKey, result), ENTRY_LOCKING, false, 
                			lockDescription);
                
    			return result;
            }
		}
		catch(ThreadDeath e)
		{
			handleThreadDeath(e);
			return null;
		}
		finally
		{
			m_accessSemaphore.releaseLock();
		}
	}

	/**
	 * This function removes a key from a BTree.
	 * 
	 * @param transactionID The identifier of the transaction.
	 * 
	 * @param dbk The database key (dbk) of the BTree.
	 * 
	 * @param btreeKey The key to remove.
	 * 
	 * @return The value associated with the removed key, or a null if the
	 * BTree does not contain the removed key.
	 * 
	 * @exception IOException Any I/O error that occurred.
	 */

	public byte[] remove(Long transactionID, long dbk, byte[] btreeKey, String lockDescription)
		throws IOException
	{
		try
		{
			m_accessSemaphore.exclusiveLock();
			checkInCritical();

			m_inCritical++;

			BTree btree = getTree(dbk);
			
			// Only unique trees take locks in this overload, since a key there identifies one
			// entry. A non-unique removal by key alone takes no locks here.
			if (btree.isUnique())
			{
				if (needEntryLocking(transactionID))
					m_storage.tryLock(transactionID, new BTreeLockID(true, dbk, btreeKey, null), 
							RANGE_LOCKING, false, lockDescription);

				if (needRangeLocking(transactionID))
				{
					byte[] value = null;
					
					try
					{
						// If the key is missing under range locking, the method returns null
						// before any note is written. The finally block still balances
						// m_inCritical.
						value = btree.get(btreeKey, new byte[8]);
					}
					catch (BTreeKeyNotFoundException e)
					{
						return null;
					}
				
					checkNeighboringLocks(transactionID, dbk, btree, btreeKey, value, lockDescription);
				}
			}

			// The first note is written empty, before the tree changes. The filled-in note follows
			// once the result and deleted-note state are known.
			m_removeAnyLogicalNote.initNote();				 
			m_logger.writeNote(m_removeAnyLogicalNote);

			ArrayList deletedNotes = new ArrayList();
			
			byte[] result = btree.remove(btreeKey, transactionID.longValue(), deletedNotes);
			
            boolean deletedNotesExist = deletedNotes.size() > 0;
            
            // The snapshot manager hears about the deletion only when the tree reported no deleted
            // notes for this removal.
            if (m_snapshotManager != null && !deletedNotesExist)
                m_snapshotManager.btreeEntryDeleted(transactionID, new Long(dbk), btreeKey, result);
            
	        m_removeAnyLogicalNote.initNote(transactionID.longValue(), dbk, btreeKey, result, deletedNotesExist);				 
	        long nextNoteId = m_logger.writeNote(m_removeAnyLogicalNote);
			
			m_storage.conditionalCheckpoint(nextNoteId);
            return result;
		}
		catch(ThreadDeath e)
		{
			handleThreadDeath(e);
			return null;
		}
		finally
		{
			m_inCritical--;

			m_accessSemaphore.releaseLock();
		}
	}

	public void remove(Long transactionID, long dbk, byte[] btreeKey, byte[] value, String lockDescription, boolean lockAcquired)
	throws IOException
	{
		try
		{
			m_accessSemaphore.exclusiveLock();
			checkInCritical();

			m_inCritical++;

			BTree btree = getTree(dbk);
			
			// Locks are requested only when lockAcquired is true. When it is false, this removal
			// takes no locks.
			if (lockAcquired)
			{
				if (needEntryLocking(transactionID))
					m_storage.tryLock(transactionID, new BTreeLockID(btree.isUnique(), dbk, btreeKey, value), 
							RANGE_LOCKING, false, lockDescription);

				if (needRangeLocking(transactionID))
					checkNeighboringLocks(transactionID, dbk, btree, btreeKey, value, lockDescription);
			}
			
			m_removeLogicalNote.initNote();				 
			m_logger.writeNote(m_removeLogicalNote);

			ArrayList deletedNotes = new ArrayList();
			
			btree.remove(btreeKey, value, transactionID.longValue(), deletedNotes);
			
            boolean deletedNotesExist = deletedNotes.size() > 0;
            
            if (m_snapshotManager != null && !deletedNotesExist)
                m_snapshotManager.btreeEntryDeleted(transactionID, new Long(dbk), btreeKey, value);
            
	        m_removeLogicalNote.initNote(transactionID.longValue(), dbk, btreeKey, value, deletedNotesExist);				 
	        long nextNoteId = m_logger.writeNote(m_removeLogicalNote);
			
			m_storage.conditionalCheckpoint(nextNoteId);
		}
		catch(ThreadDeath e)
		{
			handleThreadDeath(e);
		}
		finally
		{
			m_inCritical--;

			m_accessSemaphore.releaseLock();
		}
	}

	/**
	 * This function deletes a BTree. After you delete a BTree, you can no
	 * longer access the BTree. 
	 * 
	 * @param transactionID The identifier of the transaction.
	 * 
	 * @param dbk The database key (dbk) of the BTree.
	 * 
	 * @exception IOException Any I/O error that occurred.
	 * 
	 * @see BTreeManager#createBTree
	 */

	public void delete(Long transactionID, long dbk, String lockDescription, boolean lockAcquired)
		throws IOException
	{
	    delete(transactionID, dbk, lockDescription, lockAcquired, false);
	}
	
	void delete(Long transactionID, long dbk, String lockDescription, boolean lockAcquired, boolean dbkReused)
		throws IOException
	{
	    // Runs before the exclusive lock is taken, because clear calls advance and remove, which
	    // each take and release the semaphore themselves.
	    clear(transactionID, dbk, lockDescription, lockAcquired);
	    
		try
		{
			m_accessSemaphore.exclusiveLock();
			checkInCritical();

			m_inCritical++;
			
			BTree btree = getTree(dbk);
			
			boolean isUnique = btree.isUnique();
			
			// Reserves the tree's page for the transaction before the tree is deleted. createBTree
			// later returns such a reserved page through pageUnreserveDBK.
			m_transactionManager.reserveDBK(transactionID, dbk);
			
			m_deleteLogicalNote.initNote(true, isUnique, transactionID.longValue(), dbk);
			m_logger.writeNote(m_deleteLogicalNote);
			
			btree.delete(transactionID);
			
            if (m_snapshotManager != null)
                m_snapshotManager.treeCreatedOrDeleted(transactionID, dbk, dbkReused);
            
			m_deleteLogicalNote.initNote(false, isUnique, transactionID.longValue(), dbk);

			long nextNoteId = m_logger.writeNote(m_deleteLogicalNote);
			// The cache entry is dropped only after the closing note is written. A later getTree
			// for this dbk would construct a fresh BTree from the page.
			m_btrees.remove(new Long(dbk));
			
			m_storage.conditionalCheckpoint(nextNoteId);
		}
		catch(ThreadDeath e)
		{
			handleThreadDeath(e);
		}
		finally
		{
			m_inCritical--;

			m_accessSemaphore.releaseLock();
		}
	}

	
	/**
	 * This function removes all of the key/value pairs from a BTree.
	 * 
	 * @param transactionID The identifier of the transaction.
	 * 
	 * @param dbk The database key (dbk) of the BTree.
	 * 
	 * @param lockDescription An optional but human-readable string
	 * that represents the requestor of a lock on the BTree.
	 * 
	 * @exception IOException Any I/O error that occurred.
	 */


    public void clear(Long transactionID, long dbk, String lockDescription, boolean lockAcquired)
        throws IOException
    {
        // A fresh forward iterator. Each pass removes the entry just reached, and the loop ends
        // when the iterator reports it is past the last entry. On an empty tree, the first advance
        // ends the loop.
        BTreeIteratorState iterState = new BTreeIteratorState(dbk, false);
        
        while (true)
        {
			// Locks for each entry come from advance, according to the lock level. A
			// BTreeLockNeededException leaves the tree partly cleared.
			advance(transactionID, iterState, lockDescription);
			
			if (iterState.getAfterLast())
				break;
			
			remove(transactionID, dbk, iterState.getCurrentKey(), iterState.getCurrentValue(), lockDescription, 
					lockAcquired);
        }
    }

    /**
	 * This function inserts or updates a key/value pair in a BTree.
	 * 
	 * @param transactionID The identifier of the transaction.
	 * 
	 * @param dbk The database key (dbk) of the BTree.
	 * 
	 * @param btreeKey The key to put. If the key is not already in the BTree,
	 * this function will insert it. If the key was already in the BTree, it
	 * will replace the existing value with the new value.
	 * 
	 * @param btreeValue The value to put.
	 * 
	 * @return The previous value associated with this key; or a null, if no
	 * previous value was associated with the key.
	 * 
	 * @exception IOException Any I/O error that occurred.
	 */

	public byte[] put(Long transactionID, long dbk, byte[] btreeKey, byte[] btreeValue, String lockDescription, boolean lockAcquired)
		throws IOException
	{
		try
		{
			m_accessSemaphore.exclusiveLock();
			checkInCritical();

			m_inCritical++;

			BTree btree = getTree(dbk);

			if (lockAcquired)
			{
				if (needEntryLocking(transactionID))
					m_storage.tryLock(transactionID, 
							new BTreeLockID(btree.isUnique(), dbk, btreeKey, btreeValue), RANGE_LOCKING, false, 
							lockDescription);
	
				if (needRangeLocking(transactionID))
					checkNeighboringLocks(transactionID, dbk, btree, btreeKey, btreeValue, lockDescription);
			}
			
			m_putLogicalNote.initNote();				 
			m_logger.writeNote(m_putLogicalNote);
			ArrayList deletedNotes = new ArrayList();
			
			// deletedNotes collects what the tree reports during the put. If it is nonempty, the
			// snapshot notifications below are skipped.
			byte[] result = btree.put(btreeKey, btreeValue, transactionID, deletedNotes);

			boolean deletedNotesExist = deletedNotes.size() > 0;
			
	        // A replaced value reaches the snapshot manager as an insert of the new value plus a
	        // delete of the old one.
	        if (m_snapshotManager != null && !deletedNotesExist)
	            m_snapshotManager.btreeEntryInserted(transactionID, new Long(dbk), btreeKey, btreeValue);
            
            if (m_snapshotManager != null)
                if (result != null && !deletedNotesExist)
                    m_snapshotManager.btreeEntryDeleted(transactionID, new Long(dbk), btreeKey, result);
            
			// The previous-value flag lets the note tell an insert from a replacement.
			m_putLogicalNote.initNote(transactionID.longValue(), dbk, btreeKey, btreeValue, result != null, 
					result, deletedNotesExist);				 
			
			long nextNoteId = m_logger.writeNote(m_putLogicalNote);
			
			m_storage.conditionalCheckpoint(nextNoteId);
			return result;
		}
		catch(ThreadDeath e)
		{
			handleThreadDeath(e);
			return null;
		}
		finally
		{
			m_inCritical--;

			m_accessSemaphore.releaseLock();
		}
	}


	/**
	 * Lazily opens and caches the BTree for a dbk. Any dbk not yet cached is wrapped in a new
	 * BTree. Reads share this map under the shared lock, so lookups synchronize on the map.
	 */
	private BTree getTree(long dbk)
		throws IOException
	{
		Long boxedDBK = new Long(dbk);

		synchronized (m_btrees)
		{
			BTree btree = (BTree)m_btrees.get(boxedDBK);

			if(btree == null)
			{
				btree = new BTree(m_logger, m_secondary, dbk, m_bufferSupply);
				m_btrees.put(boxedDBK, btree);
			}

			return btree;
		}
	}

	/**
	 * Throws Error, not IOException, so ordinary callers that catch I/O failures do not swallow
	 * it.
	 */
	private void checkInCritical()
	{
		if(m_threadDeath || m_inCritical > 0)
		{
			throw new Error("Tried to access database " + m_dbPath +" during the shutdown sequence.");
		}
	}

	/**
	 * Marks the manager unusable for writes and always rethrows, so the thread still terminates.
	 */
	private void handleThreadDeath(ThreadDeath e)
	{
		m_threadDeath = true;
		throw e;
	}

	/**
	 * For non-unique trees, a key that exists is locked together with its first value. Otherwise
	 * the key is locked with a null value.
	 */
	private void lockKeyRead(Long transactionID, long dbk, BTree btree, byte[] key, boolean keyExists, 
	        String lockDescription)
	throws IOException
	{
 		if (needEntryLocking(transactionID))
        {
			byte[] value = null;

			if (!btree.isUnique() && keyExists)
				value = btree.get(key, new byte[8]);
			
			if (!btree.isUnique() && keyExists)
				value = value;
			
            m_storage.tryLock(transactionID, 
            		new BTreeLockID(btree.isUnique(), dbk, key, value), ENTRY_LOCKING, false, 
            			lockDescription);
        }
	}
	
	private void checkDeletedRangeLocks(Long transactionID, long dbk, BTree btree, BTreeIteratorState iterState1, 
	        BTreeIteratorState iterState, String lockDescription)
	throws BTreeLockNeededException, IOException
	{
		internalCheckDeletedLocks(transactionID, dbk, btree, iterState1, iterState.getPosition(), 
				lockDescription);
	}

	private void checkDeletedRangeLocksToEnd(Long transactionID, long dbk, BTree btree, BTreeIteratorState iterState1, 
		String lockDescription)
	throws BTreeLockNeededException, IOException
	{
		internalCheckDeletedLocks(transactionID, dbk, btree, iterState1, null, lockDescription);
	}

	/**
	 * Ensure that the space between the first key and the advancement to the first element
	 * is locked.  This changes the direction of the iterator.
	 * @param dbk
	 * @param btree
	 * @param currentKey
	 * @param iterState
	 * @throws BTreeLockNeededException
	 */
	private void ensureRangeLocked(Long transactionID, long dbk, BTree btree, byte[] currentKey,
    		BTreeIteratorState iterState, String lockDescription)
    throws BTreeLockNeededException, IOException
    {
		// If the first entry reached has the same key as the starting key, no gap exists before it
		// and nothing is locked.
		if (BTreeKeyBuffer.keysEqual(currentKey, iterState.getInitialKey()))
			return;
		
    	// Flips the direction in place so the scan runs back toward the starting key. The caller's
    	// prevState is changed by this.
    	iterState.setReverse(!iterState.isReverse());
		
		BTreeIteratorState iterState1 = iterState.replicate();

		BTreeIteratorState.KeyValuePair firstKey = null;
		
		iterState1.setNotChanged();
		
		// Probes one step in the flipped direction on a copy. If the position changes, that entry
		// becomes the scan's bound and is locked last.
		btree.advance(iterState1);
		
		if (iterState1.currentChanged())
		{
			firstKey = iterState1.getPosition();
		}
		
		internalCheckDeletedLocks(transactionID, dbk, btree, iterState, firstKey, lockDescription);
		
		if (firstKey == null)
			return;
		
	    m_storage.tryLock(transactionID, 
	    		new BTreeLockID(btree.isUnique(), dbk, firstKey.m_key, firstKey.m_value), ENTRY_LOCKING, false, 
	    			lockDescription);
    }

	/**
	 * Advance through the deleted entries until one with a key different from
	 * the current key is found, and lock it.
	 * @param dbk
	 * @param btree
	 * @param iterState
	 * @param currentKey
	 * @return true if no such deleted entry exists
	 * @throws BTreeLockNeededException
	 */
	private boolean skipToNextDeletedKey(Long transactionID, long dbk, BTree btree, 
			BTreeIteratorState iterState, byte[] currentKey, String lockDescription)
	throws BTreeLockNeededException, IOException
	{
		BTreeIteratorState.KeyValuePair entry = null;
		
		do
		{
			// Entries equal to currentKey are skipped. Reaching the end of the deleted entries
			// returns true, and nothing is locked.
			entry = m_snapshotManager.advanceInDeleted(iterState);
			
			if (entry == null)
			{
				return true;
			}
		} 
		while (BTreeKeyBuffer.compareKeys(entry.m_key, currentKey) == 0);
		
	    m_storage.tryLock(transactionID, new BTreeLockID(btree.isUnique(), dbk, entry.m_key, entry.m_value), ENTRY_LOCKING, false,
	    		lockDescription);
	    
	    return false;
	}

	private void internalCheckDeletedLocks(Long transactionID, long dbk, BTree btree, BTreeIteratorState iterState, 
			BTreeIteratorState.KeyValuePair upperBound, String lockDescription)
	throws BTreeLockNeededException, IOException
	{
		while (true)
		{
			BTreeIteratorState.KeyValuePair entry = m_snapshotManager.advanceInDeleted(iterState);
			
			if (entry == null)
				break;
			
			if (upperBound != null)
			{
				// Only entries for which compareEntries returns 2 * direction (-2 going forward,
				// +2 in reverse) are locked. Any other result ends the scan. A null upperBound
				// scans every remaining deleted entry.
				int direction = iterState.isReverse() ? 1 : -1;
			
				if (BTreeIteratorState.compareEntries(entry, upperBound) != 2 * direction)
					break;
			}
			
	        m_storage.tryLock(transactionID, new BTreeLockID(btree.isUnique(), dbk, entry.m_key, entry.m_value), ENTRY_LOCKING, false,
	        		lockDescription);
		}
	}

	private void checkNeighboringLocks(Long transactionID, long dbk, BTree btree, byte[] key, byte[] value,
	        String lockDescription)
	throws BTreeLockNeededException, IOException
	{
	    boolean aquireSuccess = false;

	    // A forward state at the given key/value, used to find the live or deleted neighbor on
	    // each side.
	    BTreeIteratorState iterState = new BTreeIteratorState(dbk, key, value, false);
	    
	    BTreeIteratorState.KeyValuePair nextEntry = getNextNeighbor(btree, iterState, false);
	    BTreeIteratorState.KeyValuePair prevEntry = getNextNeighbor(btree, iterState, true);
	    
	    BTreeLockNeededException e = null;
	    
	    // Tries the next neighbor first with a range lock. If that fails but a previous neighbor
	    // exists, the error is held and the previous neighbor is tried instead.
	    if (nextEntry != null) //-- There are keys in the "next" direction
        {
	        try
	        {
	            m_storage.tryLock(transactionID, 
	            		new BTreeLockID(btree.isUnique(), dbk, nextEntry.m_key, nextEntry.m_value), RANGE_LOCKING, 
	            		true, lockDescription);
	            
	            aquireSuccess = true;
	        }
	        catch (BTreeLockNeededException e1)
	        {
	            e = e1;

	            if (prevEntry == null)     // -- Only one entry should need to be locked without a range lock,
	                throw e;               // -- so if there isn't another entry around, we must throw here.
	        }
        }

        if (!aquireSuccess)
        {
        	// With no previous neighbor, either the next lock failed and its exception is
        	// rethrown, or the key has no neighbors at all and nothing is locked.
        	if (prevEntry == null)
        	{
	            if (nextEntry != null)     // -- We got a lock exception above, but that is the only entry -- throw.
	                throw e;
	            
	            return;
        	}
    
            // Reached when there was no next neighbor or its lock failed. A failure here
            // propagates, and the earlier exception is dropped.
            m_storage.tryLock(transactionID, 
            		new BTreeLockID(btree.isUnique(), dbk, prevEntry.m_key, prevEntry.m_value), RANGE_LOCKING, 
            				true, lockDescription);
        }
	}
	
	private BTreeIteratorState.KeyValuePair getNextNeighbor(BTree btree, BTreeIteratorState iterState, boolean reverse)
		throws IOException
	{
		// selectEntries chooses, for the given direction, between the nearest live entry and the
		// nearest deleted entry.
		return BTreeIteratorState.selectEntries(
			getNeighbor(iterState, btree, reverse),
			m_snapshotManager.adjacentInDeleted(iterState, reverse),
			reverse);
	}
	
	private BTreeIteratorState.KeyValuePair getNeighbor(BTreeIteratorState iterState, BTree btree, boolean reverse)
		throws IOException
	{
	    BTreeIteratorState.KeyValuePair neighbor = null;

	    // Save and restore leave the caller's state exactly as given, so the same state can be
	    // probed in both directions.
	    iterState.save();
	    iterState.setReverse(reverse);

	    btree.advance(iterState);

	    if (iterState.currentChanged())
            neighbor = iterState.getPosition();

	    iterState.restore();
	    
	    return neighbor;
	}
	
	/**
	 * Snapshot transactions never take locks, whatever the lock level.
	 */
	private boolean needRangeLocking(Long transactionId)
	{
	    return !m_storage.isSnapshot(transactionId) && m_lockLevel >= RANGE_LOCKING;
	}
	
	private boolean needEntryLocking(Long transactionId)
	{
	    return !m_storage.isSnapshot(transactionId) && m_lockLevel >= ENTRY_LOCKING;
	}

}
