/*
 * Answers B-tree reads as they stood when a snapshot was taken, and keeps the per-snapshot change
 * records those reads need. Insert, delete and tree create/delete events go into m_currentSnapshot
 * and into every existing snapshot; only the changes recorded in m_currentSnapshot are also logged
 * per transaction. When a transaction commits, its logged changes are removed from
 * m_currentSnapshot again. createSnapshot seeds each new snapshot from m_currentSnapshot. Reads
 * merge the live tree, skipping entries in the snapshot's inserted set, with the snapshot's
 * deleted-entry tree. In hold-in-memory mode, events are only buffered per transaction until the
 * first createSnapshot replays them.
 */
package com.bradetec.mtstorage.impl;

import com.bradetec.mtstorage.BTreeKeyNotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

final class BTreeSnapshotManager
{
	/**
	 * Snapshots in creation order; every insert or delete event is applied to each of them in this
	 * order.
	 */
	private ArrayList  m_snapshots;
	/**
	 * Maps a snapshot ID to the same BTreeSnapshot object held in m_snapshots; the two must be
	 * updated together.
	 */
	private HashMap    m_snapshotIndex;
	private BTreeSnapshot m_currentSnapshot;
	/**
	 * Transaction ID to an ArrayList of BTreeEntry or BTreeCreateDeleteEntry objects, listing the
	 * changes applied to m_currentSnapshot on that transaction's behalf.
	 */
	private HashMap    m_entriesByTransaction;
	
	/**
	 * While true, insert and delete events only go into m_inMemoryByTransaction; the first
	 * createSnapshot sets it to false and nulls that map.
	 */
	private boolean    m_holdInMemory;
	private HashMap    m_inMemoryByTransaction;
	
	//The ID of the transaction used for all snapshot related operations
	Long      m_snapshotTransID;
	BTreeManager m_sShotBtreeManager;
	
	/**
	 * One recorded insert (m_inDeletionTree false) or delete (true) of a key/value pair in the
	 * tree m_treeDBK.
	 */
	private class BTreeEntry
	{
		Long m_treeDBK;
		boolean m_inDeletionTree;
		byte[] m_key;
		byte[] m_value;
		
		BTreeEntry(Long treeDBK, boolean inDeletionTree, byte[] key, byte[] value)
		{
			m_treeDBK = treeDBK;
			m_inDeletionTree = inDeletionTree;
			m_key = key;
			m_value = value;
		}
	}
	
	
	/**
	 * Records that a transaction created the tree m_treeDBK, so commit can decrement its
	 * life-cycle count.
	 */
	private class BTreeCreateDeleteEntry
	{
		Long m_treeDBK;
		
		BTreeCreateDeleteEntry(Long treeDBK)
		{
			m_treeDBK = treeDBK;
		}
	}
	
	/**
	 * Takes the B-tree manager and transaction ID from snapshotStorage; the buffer map exists only
	 * when holdInMemory is true.
	 */
	BTreeSnapshotManager(SnapshotStorage snapshotStorage, boolean holdInMemory)
	throws IOException
	{
		m_sShotBtreeManager = snapshotStorage.getBTreeManager();
		m_snapshotTransID = snapshotStorage.getTransaction();
		m_currentSnapshot = new BTreeSnapshot(m_sShotBtreeManager, m_snapshotTransID);
		m_snapshots = new ArrayList();
		m_snapshotIndex = new HashMap();
		m_entriesByTransaction = new HashMap();
		m_holdInMemory = holdInMemory;
		if (m_holdInMemory)
		{
			m_inMemoryByTransaction = new HashMap();
		}
	}
	
	/**
	 * Buffered events are flushed first, so the new snapshot's copy of m_currentSnapshot includes
	 * them.
	 */
	void createSnapshot(Long snapshotID) throws IOException
	{	
		//move the entries held in memory into the current snapshot
		synchronized(this)
		{
			if (m_holdInMemory)
			{
				fromMemoryToSnapshot();
			}
		}
		
		BTreeSnapshot snapshot = new BTreeSnapshot(m_sShotBtreeManager, m_snapshotTransID);
		m_snapshots.add(snapshot);
		m_snapshotIndex.put(snapshotID, snapshot);
		
		//We now copy the entries from the currentSnapshot to the new one.
		snapshot.copyFrom(m_currentSnapshot);	
	}
	
	/**
	 * The ID must be registered: for an unknown ID, indexOf returns -1 and the list removal
	 * throws. Only the snapshot's deleted-entry trees are freed in the snapshot B-tree manager.
	 */
	void deleteSnapshot(Long snapshotID) throws IOException
	{
		//find the position of the snapshot in the list and remove it
		BTreeSnapshot tree = (BTreeSnapshot)m_snapshotIndex.remove(snapshotID);
		int index = m_snapshots.indexOf(tree);
		m_snapshots.remove(index);
		tree.delete();            
	}
	
	/**
	 * True after any create or delete event for the tree in that snapshot, not only after a
	 * deletion.
	 */
	boolean treeWasDeleted(Long snapshotID, Long btreeDBK)
	{
		BTreeSnapshot snapshot = (BTreeSnapshot)m_snapshotIndex.get(snapshotID);
		return snapshot.treeLifeCycleEvent(btreeDBK);
	}
	
	boolean contains(BTree btree, Long snapshotID, Long btreeDBK, byte[] key, byte[] value) throws IOException
	{
		BTreeSnapshot snapshot = (BTreeSnapshot)m_snapshotIndex.get(snapshotID);
		//null means the entry is in neither the deleted nor the inserted table of the snapshot
		Boolean result = snapshot.contains(btreeDBK, key, value);
		if (result != null)
		{
			return result.booleanValue();
		}
	    
	    // For a tree that was created or deleted, the live tree is not consulted, so an entry
	    // found in neither snapshot table counts as absent.
	    if (snapshot.treeLifeCycleEvent(btreeDBK) == true)
		{
			return false;
		}
	    
		return btree.contains(key, value);
	}
	
	byte[] getFirstKey(BTree btree, Long snapshotID, Long btreeDBK) throws IOException
	{
		return getFirstKeyInternal(btree, snapshotID, btreeDBK, false);
	}
	
	byte[] getLastKey(BTree btree, Long snapshotID, Long btreeDBK) throws IOException 
	{
		return getFirstKeyInternal(btree, snapshotID, btreeDBK, true);
	}
	
	/**
	 * Takes the first entry of the snapshot's deleted tree and the first live entry not in the
	 * inserted set, then returns the key of whichever comes first in the iteration order. Throws
	 * BTreeKeyNotFoundException when both are null.
	 */
	private byte[] getFirstKeyInternal(BTree btree, Long snapshotID, Long btreeDBK, boolean reverseOrder) throws IOException 
	{
	    BTreeSnapshot snapshot = (BTreeSnapshot)m_snapshotIndex.get(snapshotID);		
		BTreeIteratorState delTreeState = new BTreeIteratorState(btreeDBK.longValue(), reverseOrder);		
	    BTreeIteratorState.KeyValuePair delEntry = snapshot.advanceInDeleted(delTreeState);
	    
	    BTreeIteratorState.KeyValuePair srcEntry = null;
	    if (snapshot.treeLifeCycleEvent(btreeDBK) == true)
		{
			srcEntry = null;
		}
	    else
	    {
	    	BTreeIteratorState state = new BTreeIteratorState(btreeDBK.longValue(), reverseOrder); 
	    	for (;;)
		   {
		       btree.advance(state);
            // Stops the live scan as soon as the deleted entry sorts ahead of the live one,
            // because the deleted entry wins the final selection anyway.
            if ((state.getAfterLast() == true) 
            		 || (BTreeIteratorState.selectEntries(delEntry, state.getPosition(), reverseOrder) == delEntry))
			   {
			       //There are no more entries in the tree or the entry in the deleted cache
			       //is smaller (or larger if reverseOrder is true)
			       srcEntry = null;
			       break;
			   }
            // Entries in the snapshot's inserted set were added after the snapshot, so they are
            // skipped and the scan goes on.
            if (snapshot.createdLater(btreeDBK, state.getCurrentKey(), state.getCurrentValue()) != true)
			   {
            	srcEntry = state.getPosition();
			       break;
			   }
		   }
	    }
	    
	    BTreeIteratorState.KeyValuePair ret = BTreeIteratorState.selectEntries(delEntry, srcEntry, reverseOrder);
	    if (ret == null)
	    {
	    	throw new BTreeKeyNotFoundException() ;
	    }
	    
	    return ret.m_key;		
	}
	
	/**
	 * Counts live entries with exactly this key that are not in the inserted set, then adds
	 * matches from the deleted tree. For example, 0 live matches plus 1 deleted match gives 1, so
	 * the result is true.
	 */
	boolean containsKey(BTree btree, Long snapshotID, Long btreeDBK, byte[] key) throws IOException 
	{
	    BTreeSnapshot snapshot = (BTreeSnapshot)m_snapshotIndex.get(snapshotID);	    
	    int noOfEntries = 0;
	    
	    if (snapshot.treeLifeCycleEvent(btreeDBK) != true)
		{
	    	// The state is built with the key, and the loop ends at the first entry whose key
	    	// differs or after the last entry.
	    	BTreeIteratorState state = new BTreeIteratorState(btreeDBK.longValue(), key, false); 
	    	for (;;)
		   {
		       btree.advance(state);
		       if (state.getAfterLast() == true)
			   {
			       break;
			   }
		       if (BTreeKeyBuffer.keysEqual(key, state.getCurrentKey()) != true)
			   {
			       break;
			   }
		       if (snapshot.createdLater(btreeDBK, state.getCurrentKey(), state.getCurrentValue()) == true)
			   {
			       //do nothing. This entry was created later then the snapshot
			   }
		       else
			   {
			       //It is in the snapshot
		    	   noOfEntries++;
			   }
		   }
		}

	    noOfEntries += snapshot.countDeletedKeyEntries(btreeDBK, key);
	    if (noOfEntries > 0)
		{
	       return true;
		}
	    return false;
	}
	
	/**
	 * Picks the earlier of the first live entry not in the inserted set and the first deleted-tree
	 * entry, both searched from the key. It returns that entry's value only when its key equals
	 * the requested key; otherwise it throws BTreeKeyNotFoundException.
	 */
	byte[] get(BTree btree, Long snapshotID, Long btreeDBK, byte[] key) throws IOException 
	{
	    BTreeSnapshot snapshot = (BTreeSnapshot)m_snapshotIndex.get(snapshotID);	    
	    BTreeIteratorState.KeyValuePair srcEntry = null;
	    if (snapshot.treeLifeCycleEvent(btreeDBK) == true)
		{
			srcEntry = null;
		}
	    else
	    {
	    	BTreeIteratorState state = new BTreeIteratorState(btreeDBK.longValue(), key, false); 
	    	for (;;)
		   {
		       btree.advance(state);
		       if (state.getAfterLast() == true)
			   {
			       break;
			   }
		      
		       if (snapshot.createdLater(btreeDBK, state.getCurrentKey(), state.getCurrentValue()) != true)
			   {
		    	   srcEntry =state.getPosition();
		    	   break;
			   }
		   }
	    }
	    
	    BTreeIteratorState delTreeState = new BTreeIteratorState(btreeDBK.longValue(), key, false);
	    BTreeIteratorState.KeyValuePair delEntry = snapshot.advanceInDeleted(delTreeState);
	    
	    BTreeIteratorState.KeyValuePair ret = BTreeIteratorState.selectEntries(delEntry, srcEntry, false);
	    
	    if (ret != null && BTreeKeyBuffer.keysEqual(key, ret.m_key) == true)
		{
			return ret.m_value;
		}
	    throw new BTreeKeyNotFoundException();
	}
	
	/**
	 * Moves state one step in the snapshot's view by merging the next deleted-tree entry with the
	 * next live entry that is not in the inserted set. The caller's state changes only at the end,
	 * when the chosen key and value are written into it or it is marked after-last.
	 */
	void advance(BTree btree, Long snapshotID, BTreeIteratorState state) throws IOException
	{
	    BTreeSnapshot snapshot = (BTreeSnapshot)m_snapshotIndex.get(snapshotID);
		    
	    // adjacentInDeleted saves and restores state, so state still holds the caller's position
	    // for the live scan below.
	    BTreeIteratorState.KeyValuePair delEntry = snapshot.adjacentInDeleted(state, state.isReverse());
	    
	    BTreeIteratorState.KeyValuePair srcEntry = null;
	    
	    
	    if (snapshot.treeLifeCycleEvent(new Long(state.getTreeDbk())) == true)
		{
			srcEntry = null;
		}
	    else
	    {
	    	// The live tree is walked on a replica so that skipped entries do not move the
	    	// caller's state.
	    	BTreeIteratorState cloneState = state.replicate();  
	    	for (;;)
		   {
		       btree.advance(cloneState);
		       if (cloneState.getAfterLast() == true)
			   {
			       break;
			   }
		       
		       if ((BTreeIteratorState.selectEntries(delEntry, cloneState.getPosition(), state.isReverse()) == delEntry))
			   {
			       //The entry in the deleted cache
			       //is smaller (or larger if reverseOrder is true)
		    	   //(delEntry == null) means there is not a deleted entry there (if state.isReverse() == true is larger)
			   srcEntry = null;
			      break;
			   }
		       if (snapshot.createdLater(new Long(cloneState.getTreeDbk()), cloneState.getCurrentKey(), cloneState.getCurrentValue()) != true)
			   {
		    	   srcEntry = cloneState.getPosition();
			       break;
			   }
		   }	    	
	    }
	    
	    BTreeIteratorState.KeyValuePair ret = BTreeIteratorState.selectEntries(delEntry, srcEntry, state.isReverse());
    
	    if (ret == null)
	    {
	    	state.setAfterLast();
	    }
	    else
	    {
	    	state.setCurrentKey(ret.m_key);
	    	state.setCurrentValue(ret.m_value);
	    }
	}
	
	/**
	 * Rollback drops the transaction's buffered and logged entries without changing
	 * m_currentSnapshot.
	 */
	void transactionRolledback(Long transactionID) throws IOException
	{
	    if (m_inMemoryByTransaction != null)
		{
			m_inMemoryByTransaction.remove(transactionID);
		}
	    removeTransactionEntries(transactionID, false);
	}
	
	void transactionCommitted(Long transactionID) throws IOException
	{
	    if (m_inMemoryByTransaction != null)
		{
			m_inMemoryByTransaction.remove(transactionID);
		}
	    removeTransactionEntries(transactionID, true);
	}
	
	/**
	 * Only a change actually recorded in m_currentSnapshot is logged for the transaction; the
	 * other snapshots get the event without logging.
	 */
	void btreeEntryInserted(Long transactionID, Long btreeDBK, byte[] key, byte[] value) throws IOException
	{
		if (m_holdInMemory)
		{
			addEntryForTransaction(m_inMemoryByTransaction, transactionID, new BTreeEntry(btreeDBK, false, key, value));
		}
		else
		{
			boolean inserted = btreeEntryInserted(m_currentSnapshot, transactionID, btreeDBK, key, value);
			if (inserted)
			{
				addEntryForTransaction(m_entriesByTransaction, transactionID, new BTreeEntry(btreeDBK, false, key, value));
			}
			for (int i = 0, size = m_snapshots.size(); i < size; i++)
			{
				BTreeSnapshot s = (BTreeSnapshot)m_snapshots.get(i);
				btreeEntryInserted(s, transactionID, btreeDBK, key, value); 	        
			}
		}
	}
	
	/**
	 * Only creations are logged for the transaction, and commit later balances each one with a
	 * decrement in m_currentSnapshot.
	 */
	void treeCreatedOrDeleted(Long transactionID, long btreeDBK, boolean deleted)
	{
	    Long objBTreeDBK = new Long(btreeDBK);
	    m_currentSnapshot.treeCreatedOrDeleted(objBTreeDBK, deleted);
	    if (deleted == false)
		{
			addEntryForTransaction(m_entriesByTransaction, transactionID, new BTreeCreateDeleteEntry(objBTreeDBK));
		}
	    for (int i = 0, size = m_snapshots.size(); i < size; i++)
	    {
	      BTreeSnapshot s = (BTreeSnapshot)m_snapshots.get(i);
	      s.treeCreatedOrDeleted(objBTreeDBK, deleted); 	        
	    }
	}
	
	/**
	 * An insert of an entry held in the deleted tree cancels that deletion and returns false.
	 * Otherwise the entry joins the inserted set, which fails for a tree with a life-cycle event
	 * or a duplicate. Example: a delete then an insert of the same pair leaves neither record.
	 */
	private boolean btreeEntryInserted(BTreeSnapshot snapshot, 
	                                   Long transactionID, Long btreeDBK, byte[] key, byte[] value) throws IOException
	{
		boolean inDeletionTree = true;
	        
	  boolean found = snapshot.containsEntry(btreeDBK, inDeletionTree, key, value);
	  if (found == true)
	  {
	    //the entry was deleted before: undo the deletion instead of recording the insert
	    snapshot.removeEntry(btreeDBK, inDeletionTree, key, value);
	    return false;
	  }
	  else
	  {
	    inDeletionTree = false;
	    boolean added = snapshot.addEntry(btreeDBK, inDeletionTree, key, value);
	    if (added)
	    {
	    	return true;
	    }
	    return false;
	  }
	}
	
	void btreeEntryDeleted(Long transactionID, Long btreeDBK, byte[] key, byte[] value) throws IOException
	{
		if (m_holdInMemory)
		{
			addEntryForTransaction(m_inMemoryByTransaction, transactionID, new BTreeEntry(btreeDBK, true, key, value));
		}
		else
		{
			boolean deleted = btreeEntryDeleted(m_currentSnapshot, transactionID, btreeDBK, key, value);
			if (deleted)
			{
				addEntryForTransaction(m_entriesByTransaction, transactionID, new BTreeEntry(btreeDBK, true, key, value));
			}
			for (int i = 0, size = m_snapshots.size(); i < size; i++)
			{
				BTreeSnapshot s = (BTreeSnapshot)m_snapshots.get(i);
				btreeEntryDeleted(s, transactionID, btreeDBK, key, value); 	        
			}
		}
	}
	
	/**
	 * Mirror of the insert case: a delete of an entry in the inserted set cancels it and returns
	 * false, otherwise the entry goes into the deleted tree.
	 */
	private boolean btreeEntryDeleted(BTreeSnapshot snapshot, 
	                                  Long transactionID, Long btreeDBK, byte[] key, byte[] value) throws IOException
	{
		boolean inDeletionTree = false;
	        
	  boolean found = snapshot.containsEntry(btreeDBK, inDeletionTree, key, value);
	  if (found == true)
	  {
	    //the entry was inserted before: undo the insert instead of recording the deletion
	    snapshot.removeEntry(btreeDBK, inDeletionTree, key, value);
	    return false;
	  }
	  else
	  {
	    inDeletionTree = true;
	    boolean added = snapshot.addEntry(btreeDBK, inDeletionTree, key, value);
	    if (added)
	    {
	    	return true;
	    }
	    return false;
	  }
	}
	
	/**
	 * Uses m_currentSnapshot, whose deleted tree holds deletions that have not been committed.
	 */
	BTreeIteratorState.KeyValuePair adjacentInDeleted(BTreeIteratorState state, boolean reverseOrder) throws IOException
	{		
		return m_currentSnapshot.adjacentInDeleted(state, reverseOrder);
	}
	
	BTreeIteratorState.KeyValuePair advanceInDeleted(BTreeIteratorState state) throws IOException
	{
		return m_currentSnapshot.advanceInDeleted(state);
	}
	
	/**
	 * On commit, each logged change is removed from m_currentSnapshot, and each logged creation
	 * lowers the tree's count. For example, a count of 1 drops to 0 and the tree's life-cycle
	 * record is removed.
	 */
	private void removeTransactionEntries(Long transactionID, boolean commit) throws IOException
	{
	   ArrayList transactionEntries = (ArrayList)m_entriesByTransaction.remove(transactionID);
	   if (transactionEntries == null)
	   {
	     return;
	   }
	   if (commit) //else rollback has nothing to undo
	   {
	     for (int i = 0; i < transactionEntries.size(); i++)
	     {
	       Object entry = transactionEntries.get(i);
	       if (entry instanceof BTreeEntry)
	       {
	           BTreeEntry btreeEntry = (BTreeEntry)entry;
	           m_currentSnapshot.removeEntry(btreeEntry.m_treeDBK, btreeEntry.m_inDeletionTree, btreeEntry.m_key,
	              btreeEntry.m_value);
	       }
	       else
	       {
	           BTreeCreateDeleteEntry createDelete = (BTreeCreateDeleteEntry)entry;
	           m_currentSnapshot.treeCreatedOrDeleted(createDelete.m_treeDBK, true);
	       }
	     }
	   }
	}
	
	private void addEntryForTransaction(HashMap tableInMemory, Long transactionID, Object entry)
	{
	  ArrayList transactionEntries = (ArrayList)tableInMemory.get(transactionID);
	  if (transactionEntries == null)
	  {
		    transactionEntries = new ArrayList();
		    tableInMemory.put(transactionID, transactionEntries);
	  }
	  transactionEntries.add(entry);
	}
	
	private void fromMemoryToSnapshot() throws IOException
	{
		// The flag is cleared before the replay so that the calls below apply events to the
		// snapshots instead of adding them again to the map being iterated.
		m_holdInMemory = false;
		Iterator iter = m_inMemoryByTransaction.keySet().iterator();
		while (iter.hasNext())
		{ 
			Object key = iter.next();
			ArrayList transactionEntries = (ArrayList)m_inMemoryByTransaction.get(key);
			Long transactionID = (Long)key;
			for (int i = 0, size = transactionEntries.size(); i < size; i++)
			{
				BTreeEntry entry = (BTreeEntry)transactionEntries.get(i);
				if (entry.m_inDeletionTree)
				{
					btreeEntryDeleted(transactionID, entry.m_treeDBK, entry.m_key, entry.m_value);
				}
				else
				{
					btreeEntryInserted(transactionID, entry.m_treeDBK, entry.m_key, entry.m_value);
				}
			}
		}
		// With the map null, commit and rollback no longer try to remove buffered entries.
		m_inMemoryByTransaction = null;
	}
}
