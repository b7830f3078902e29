package com.bradetec.mtstorage.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This object manages in memory the information about the entries of a snashpot.
 * In order to reduce the size of the memory taken by the snapshot infomation we store the entries that belong to the 
 * difference between the snapshot and its parent in three tables:
 * (a) one that contains all the BTrees that are in the snapshot but not in its parent
 * (b) one that contains all the BTrees that are in the parent but not in the snapshot and their entries
 * (c) one that contains the entries that are in the snapshot and in its parent (the deleted entries (b) in the parent snashot) 
 *     but effectively not in the store because they were created later then the time of the snapshot. 
 * The BTree that contain the entries as defined above are kept as BTrees stored in the BTreeManager we use for the 
 * sanpshots.   
 * At the same time we keep in memory the keys of all the entries created in snapshot i but not in i-1 in order to facilitate
 * find quickly those entries when a key is searched in snapshot i (if one looks directly into the BTree containing this
 * information the time complexity of the search grows).
 * 
 * For the reason above we mantain for each snapshot the tuple <BTree dbk, key, value> in memory. 
 * 
 */
final class BTreeSnapshot
{	
	/**
	 * Wraps one BTree in the snapshot BTreeManager together with the number of entries put into
	 * it, so the tree can be dropped once that count returns to zero.
	 */
	private class SnapshotTree
	{
		private long m_snapshotDBK;
		private long m_count;
		
		SnapshotTree(long snapshotDBK)
		{
			m_snapshotDBK = snapshotDBK;
			m_count = 0;
		}
	}
	
	BTreeManager 	m_sShotBtreeManager;
	Long 						m_snapshotTransID;
	
	private HashMap    		m_treesOfDeleted;
	private HashSet			m_treesOfInserted;
	private HashMap    		m_treesLifeCycle;
	
	BTreeSnapshot(BTreeManager sShotBTreeMgr, Long snapshotTransID)
	{
		m_sShotBtreeManager = sShotBTreeMgr;
		m_snapshotTransID = snapshotTransID;
		m_treesOfDeleted = new HashMap();
		m_treesOfInserted = new HashSet();
		m_treesLifeCycle = new HashMap();
	}
	
	/**
	 * The inserted set and the life-cycle map are shallow clones that share their keys, but every
	 * deleted-entries tree is copied entry by entry into a new tree, so the two snapshots never
	 * share a tree in the snapshot store.
	 */
	void copyFrom(BTreeSnapshot fromSnapshot) throws IOException
	{
		m_treesOfInserted = (HashSet)(fromSnapshot.m_treesOfInserted.clone());
		m_treesLifeCycle = (HashMap)(fromSnapshot.m_treesLifeCycle.clone());
		Iterator iter = fromSnapshot.m_treesOfDeleted.keySet().iterator();

		while (iter.hasNext())
		{
			Long treeDBK = (Long)(iter.next());
			SnapshotTree tree = (SnapshotTree)(fromSnapshot.m_treesOfDeleted.get(treeDBK));
			createCopy(treeDBK, tree);
		}
	}
	
	private void createCopy(Long copyTreeDBK, SnapshotTree snapshotTree) throws IOException
	{
		SnapshotTree newTree = createTree(copyTreeDBK, m_treesOfDeleted);
		BTreeIteratorState state = new BTreeIteratorState(snapshotTree.m_snapshotDBK, false);
		// Copies every key/value pair of the source tree in order, until the iterator reports it
		// is past the last entry.
		for (;;)
		{
			m_sShotBtreeManager.advance(m_snapshotTransID, state, null);	        
			if (state.getAfterLast() == true)
			{
				break;
			}
			m_sShotBtreeManager.put(m_snapshotTransID, newTree.m_snapshotDBK, state.getCurrentKey(),
			     state.getCurrentValue(), null, false);
			newTree.m_count++;
		}
	}
	
	/**
	 * Keeps a per-tree counter, incremented on create and decremented on delete, and removes the
	 * key when the counter reaches zero. A delete for a tree that has no counter is treated as an
	 * internal inconsistency and raises an Error.
	 */
	void treeCreatedOrDeleted(Long treeDBK, boolean deleted)
	{
		Integer count = (Integer)(m_treesLifeCycle.get(treeDBK));
		
		if (deleted && (count == null))
		{
			//we should never go here
			throw new Error("Counter mismatch in treeCreatedOrDeleted");
		}
		
		int newCount = 0;
		if (count != null)
		{
			newCount = count.intValue();			
		}
		
		if (deleted)
		{
			newCount--;
			if (newCount == 0)
			{
				m_treesLifeCycle.remove(treeDBK);
			}
			else
			{
				m_treesLifeCycle.put(treeDBK, new Integer(newCount));	
			}
			
		}
		else
		{
			newCount++;
			m_treesLifeCycle.put(treeDBK, new Integer(newCount));
		}	    
	}
	
	/**
	 * A true result means the tree was created or deleted after this snapshot was taken, so its
	 * live contents cannot be used to answer snapshot queries.
	 */
	boolean treeLifeCycleEvent(Long treeDBK)
	{
		Object count = m_treesLifeCycle.get(treeDBK); 
		if (count != null)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Three-valued result: TRUE means the entry was deleted after the snapshot and so belongs to
	 * it; FALSE means it was inserted after the snapshot and does not; null means neither, and the
	 * caller must consult the live tree.
	 */
	Boolean contains(Long treeDBK, byte[] key, byte[] value) throws IOException
	{	
		boolean containsInDeletedTree = contains(m_treesOfDeleted, treeDBK, key, value);
		boolean containsInInseertedTree = m_treesOfInserted.contains(new BTreeEntryID(treeDBK, key, value));
		
		if (containsInDeletedTree)
		{
			//we don't or might not need the insetedDelTree - it could contain
			//the entry only if we have called first remove and then insert
			return Boolean.TRUE;
		}
		else if (containsInInseertedTree)
		{
			return Boolean.FALSE;
		}
		return null;
	}
	
	int countDeletedKeyEntries(Long treeDBK, byte[] key) throws IOException
	{
		SnapshotTree snapshotBTree = (SnapshotTree)m_treesOfDeleted.get(treeDBK);
		if (snapshotBTree == null)
		{
			return 0;
		}
		else
		{
			return m_sShotBtreeManager.countKeyEntries(snapshotBTree.m_snapshotDBK, key);
		}
	}
	
	boolean createdLater(Long treeDBK, byte[] key, byte[] value) throws IOException
	{
		return m_treesOfInserted.contains(new BTreeEntryID(treeDBK, key, value));
	}
	
	private boolean contains(HashMap snapshotBTreeTable, Long treeDBK, byte[] key, byte[] value) throws IOException
	{
		SnapshotTree snapshotBTree = (SnapshotTree)snapshotBTreeTable.get(treeDBK);
		if (snapshotBTree == null)
		{
			return false;
		}
		else
		{   
			return m_sShotBtreeManager.contains(m_snapshotTransID, 
			                                    snapshotBTree.m_snapshotDBK, key, value, null);
		}	    
	}
  	
	void delete() throws IOException
	{
		deleteTable(m_treesOfDeleted);
	}
	
	/**
	 * The keys are gathered first because deleteTree removes them from the table, which would
	 * break an iterator that was still walking the key set.
	 */
	private void deleteTable(HashMap table) throws IOException
	{
		Iterator treeIDs = table.keySet().iterator();
		ArrayList treesToBeRemoved = new ArrayList();
		while (treeIDs.hasNext())
		{
			treesToBeRemoved.add(treeIDs.next());
		}
		
		int size = treesToBeRemoved.size();
		for (int i = 0; i < size; i++)
		{
			Long treeID = (Long)treesToBeRemoved.get(i);
			deleteTree(treeID, table);
		}
	}
	
	/**
	 * Looks ahead one position in the deleted-entries tree without moving the caller's iterator;
	 * the state is saved and restored around the advance, and its dbk is swapped to point at the
	 * snapshot tree only for the duration of that lookup.
	 */
	BTreeIteratorState.KeyValuePair adjacentInDeleted(BTreeIteratorState state, boolean reverseOrder) throws IOException
	{
		BTreeIteratorState.KeyValuePair delEntry = null;
		Long treeDBK = new Long(state.getTreeDbk());
		SnapshotTree snapshotBTree = (SnapshotTree)m_treesOfDeleted.get(treeDBK);		
		if (snapshotBTree == null)
		{
			return null;
		}
	    
		state.save();
		state.setDbk(snapshotBTree.m_snapshotDBK);
		state.setReverse(reverseOrder);
		m_sShotBtreeManager.advance(m_snapshotTransID, state, null);
	    
		if (state.currentChanged() == true)
		{
			delEntry = state.getPosition();
		}
	    
		state.restore();
		
		return delEntry;
	}
	
	BTreeIteratorState.KeyValuePair advanceInDeleted(BTreeIteratorState state) throws IOException
	{
		BTreeIteratorState.KeyValuePair delEntry = null;
		Long treeDBK = new Long(state.getTreeDbk());
		SnapshotTree snapshotBTree = (SnapshotTree)m_treesOfDeleted.get(treeDBK);
		
		if (snapshotBTree == null)
		{
			return null;
		}
	    
		// Unlike adjacentInDeleted, this changes the caller's state for good and leaves it
		// pointing at the snapshot tree, so callers should pass a throwaway state.
		state.setDbk(snapshotBTree.m_snapshotDBK);
		state.setNotChanged();
		m_sShotBtreeManager.advance(m_snapshotTransID, state, null);
	    
		if (state.currentChanged() == true)
		{
			delEntry = state.getPosition();
		}
	    
		return delEntry;
	}
	
	boolean containsEntry(Long treeDBK, boolean isDeleted, byte[] key, byte[] value) throws IOException
	{
		if (!isDeleted)
		{
		   return m_treesOfInserted.contains(new BTreeEntryID(treeDBK, key, value));			
		}
		else
		{
			SnapshotTree snapshotBTree = (SnapshotTree)m_treesOfDeleted.get(treeDBK);
			if (snapshotBTree == null)
			{
				return false;
			}

	        return m_sShotBtreeManager.contains(m_snapshotTransID, snapshotBTree.m_snapshotDBK, key, value, null);
		}	
	}
	
	/**
	 * Once a tree has a pending create or delete, no entries are recorded for it, so a false
	 * result here can mean the entry was skipped rather than already present.
	 */
	boolean addEntry(Long treeDBK, boolean isDeleted, byte[] key, byte[] value) throws IOException
	{
		if (treeLifeCycleEvent(treeDBK))
		{
			return false;
		}
		
		if (!isDeleted)
		{
			return m_treesOfInserted.add(new BTreeEntryID(treeDBK, key, value));
		}
		else
		{
			return addEntry(treeDBK, m_treesOfDeleted, key, value);
		}
	}
	
	/**
	 * A duplicate key/value pair is not stored a second time, which keeps m_count equal to the
	 * number of entries in the tree.
	 */
	private boolean addEntry(Long treeDBK, HashMap table, byte[] key, byte[] value) throws IOException
	{
		SnapshotTree tree = (SnapshotTree)table.get(treeDBK);
		if ((tree != null) && 
		    (m_sShotBtreeManager.contains(m_snapshotTransID, 
		                                  tree.m_snapshotDBK, key, value, null) == true))
		{
			return false;
		}
		
		if (tree == null)
		{
			tree = createTree(treeDBK, table);
		}	            
		m_sShotBtreeManager.put(m_snapshotTransID, tree.m_snapshotDBK, key, value, null, false);
		tree.m_count++;
		return true;
	}
	
	void removeEntry(Long treeDBK, boolean isDeleted, byte[] key, byte[] value) throws IOException
	{
		if (treeLifeCycleEvent(treeDBK))
		{
			return;
		}
		
		if (!isDeleted)
		{
		   BTreeEntryID entryID = new BTreeEntryID(treeDBK, key, value);
		   m_treesOfInserted.remove(entryID);
		}
		else
		{
			SnapshotTree tree = (SnapshotTree)m_treesOfDeleted.get(treeDBK);
			if (tree == null)
			{
				return;
			}
			// When m_count drops to zero, the now-empty snapshot tree is deleted so that it does
			// not stay behind in the snapshot store.
			m_sShotBtreeManager.remove(m_snapshotTransID, tree.m_snapshotDBK, key, value, null, false);
			tree.m_count--;
			if (tree.m_count == 0)
			{
				deleteTree(treeDBK, m_treesOfDeleted);
			}
		}	    
	}
	
	private SnapshotTree createTree(Long treeDBK, HashMap table) throws IOException
	{
		long snapshotDBK = m_sShotBtreeManager.createBTree(m_snapshotTransID, false, null);
		SnapshotTree tree = new SnapshotTree(snapshotDBK);
		table.put(treeDBK, tree);
		return tree;
	}
	
	private void deleteTree(Long treeDBK, HashMap table) throws IOException
	{
		SnapshotTree snapshotBTree = (SnapshotTree)table.remove(treeDBK);
		if (snapshotBTree == null)
		{	
			return;
		}

		m_sShotBtreeManager.delete(m_snapshotTransID, snapshotBTree.m_snapshotDBK, null, false);
	}
}
