/*
 * Tracks, for each snapshot, the log pointer of each object's first change made after that
 * snapshot, so getAction can read the note at that pointer. Uncommitted changes sit in
 * CurrentSnapshot, split per transaction: on commit a transaction's table is merged into the
 * newest snapshot, and on rollback it is dropped. A lookup starts at the requested snapshot and
 * walks forward through newer snapshots and then the uncommitted changes, taking the first hit.
 * Each SnapshotTable also keeps its smallest log pointer under the String key S, and
 * getSmallestPointer takes the minimum of these across snapshots.
 */
package com.bradetec.mtstorage.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

final class SnapshotManager
{
	/**
	 * Lookup result meaning the object was not changed after the snapshot; getAction returns null
	 * for it.
	 */
	static final Long OBJECT_NOT_IN_SNAPSHUT = new Long(-1);
	/**
	 * null marks an object created after the snapshot and is stored as a table value, so
	 * containsKey, not get, tells a missing key from a created object.
	 */
	static final Long OBJECT_CREATED_AFTER_SNAPSHUT = null;
	
	/**
	 * Key under which each SnapshotTable stores its smallest non-null pointer; being a String, it
	 * cannot clash with the Long dbkeys.
	 */
	private final static String SMALLEST_POINTER = "S";
	
	/**
	 * A null logger leaves m_logger null, which main can use but getAction cannot.
	 */
	SnapshotManager(Logger logger)
	{
		if(logger == null)
		{
			return;
		}
		m_logger = logger;
	}
	
	void getMetrics(Properties metrics, String prefix)
	{
			metrics.setProperty(prefix+".snapshotsSize_statistics",
				new Long(size()).toString());
	}
	
	boolean isSnapshot(Long snapshotID)
	{
		if(snapshotID == null)
		{
			return false;
		}
		return m_snapshotIndex.containsKey(snapshotID);
	}
	
	/**
	 * Appends to m_snapshots, so list order is creation order; the lookup walk and commit merging
	 * rely on the newest snapshot being last.
	 */
	void createSnapshot(Long snapshotID)
	{
		Snapshot snapshot = new Snapshot(snapshotID.longValue());
		m_snapshots.add(snapshot);
		m_snapshotIndex.put(snapshotID, snapshot);
	}
	
	/**
	 * Removes the snapshot and merges its entries into the next older one, so lookups from older
	 * snapshots, which walk forward past this position, still find them; merge keeps the entries
	 * the older snapshot already has. The oldest snapshot has no predecessor, so its entries are
	 * dropped. The ID must exist, since otherwise indexOf gives -1 and remove throws.
	 */
	void deleteSnapshot(Long snapshotID)
	{
		Snapshot snapshot =  (Snapshot)m_snapshotIndex.remove(snapshotID);
		int idx = m_snapshots.indexOf(snapshot);
		m_snapshots.remove(idx);
		if(idx > 0)
		{
		   ((Snapshot)m_snapshots.get(idx-1)).copyInto(snapshot);
		}
	}
	
	/**
	 * Minimum of the S entries over all snapshots, skipping tables that have none: for S values
	 * 120, none and 90 the result is 90, and with no snapshots it is null. Uncommitted changes are
	 * not included.
	 */
	Long getSmallestPointer()
	{
		Long smallestPointer = null;
		for(int i = 0; i < m_snapshots.size(); i++)
		{
			Long lastSmallest = ((Snapshot)m_snapshots.get(i)).getSmallest();
			if(lastSmallest == null)
			{
				//currently there is no object that guaranties 
				//that there was a page changed after this 
				//snapshot was created so no checkpoint optimization.
				continue;
			}
			
			if( smallestPointer == null
			    || smallestPointer > lastSmallest)
			{
				smallestPointer =  lastSmallest;
			}	
		}
		return smallestPointer;
	}
	
	/**
	 * Total entries in all snapshot tables plus the uncommitted dbkeys, with S keys counted too.
	 */
	private int size()
	{
		int size = 0;
		for(int i = 0; i < m_snapshots.size(); i++)
		{
			size +=((Snapshot)m_snapshots.get(i)).size();
		}
		size += m_currentSnapshot.size();
		return size;
	}
	

	/**
	 * Returns null when the object is unchanged since the snapshot and throws when it was created
	 * after it. Otherwise it reads the note at the first post-snapshot pointer and has
	 * ActionReader turn it into an action.
	 */
	IAction getAction(Long snapshotID, Long dbkey, boolean forUpdate)
	   throws IOException
	{
		Long logPointer = getLogPointer(snapshotID, dbkey);
		
		if(logPointer == OBJECT_CREATED_AFTER_SNAPSHUT)
		{
			throw new IOException(dbkey + " was not found ");
		}
		
		if(logPointer.equals(OBJECT_NOT_IN_SNAPSHUT))
		{
			return null;
		}
		
		LogReader reader = m_logger.getNewReader(logPointer.longValue());
		ILogicalNote note = (ILogicalNote)reader.getNext();
		
		return new ActionReader().getAction(reader, note, forUpdate);
	}
	
	/**
	 * Throws for an unknown snapshot ID. Each table keeps only the first pointer per dbkey, and
	 * earlier commits sit in older positions, so the first table found walking forward from the
	 * snapshot holds the earliest change after it.
	 */
	private Long getLogPointer(Long snapshotID, Long dbkey)
	          throws IOException
	{
		//OBJECT_CREATED_AFTER_SNAPSHUT == null
		Snapshot snapshot = (Snapshot)m_snapshotIndex.get(snapshotID);
						
		if(snapshot == null)
		{
			throw new IOException("Snapshot " + snapshotID.longValue() + " does not exist.");
		}
		
		int idx = m_snapshots.indexOf(snapshot);
		while(idx < m_snapshots.size())
		{
			snapshot = (Snapshot)m_snapshots.get(idx);
			if(snapshot.containsDbkey(dbkey))
			{
				return snapshot.getLogPointer(dbkey);
			}
			idx++;
		}		
		
		if(m_currentSnapshot.containsDbkey(dbkey))
		{
			return m_currentSnapshot.getLogPointer(dbkey);
		}
		return OBJECT_NOT_IN_SNAPSHUT;
	}
	
	void objectModified(Long transactionID, Long dbkey, Long logPointer)
	{
		m_currentSnapshot.objectModified(transactionID, dbkey, logPointer);
	}
	
	void objectCreated(Long transactionID, Long dbkey)
	{
		m_currentSnapshot.objectCreated(transactionID, dbkey);
	}

	/**
	 * Moves the transaction's entries from the uncommitted set into the newest snapshot, where
	 * merge leaves any dbkey already present untouched.
	 */
	void transactionCommitted(Long transactionID)
	{
		//flush the transation snapshotTable into the current snapshot
		SnapshotTable committedTransactionTable = m_currentSnapshot.transactionCommitted(transactionID);
		if(committedTransactionTable == null)
		{
			// no dbkey was affected in this snapshot.
			return;
		}
		
		if(m_snapshots.size() == 0)
		{
			//no active snapshot at this point so do nothing.
			return;
		}
		
		//update the data in the last snapshot.
		((Snapshot)m_snapshots.get(m_snapshots.size() -1)).copyInto(committedTransactionTable);
	}

	/**
	 * Drops the transaction's table and its dbkeys from the uncommitted set without touching any
	 * snapshot.
	 */
	void transactionRolledback(Long transactionID)
	{
		m_currentSnapshot.transactionRolledback(transactionID);
	}

	
	/**
	 * Committed first-change pointers for one snapshot, filled by commits made while it was the
	 * newest and by merges from deleted newer snapshots.
	 */
	private final class Snapshot
	{
		
		int size()
		{
			return m_snapshotTable.size();
		}
		
		Snapshot(long snapshotID)
		{
			m_snapshotID = snapshotID;
			m_snapshotTable = new SnapshotTable();
		}
		
		void copyInto(Snapshot other)
		{
			m_snapshotTable.merge(other.m_snapshotTable);
		}
		
		void copyInto(SnapshotTable other)
		{
			m_snapshotTable.merge(other);
		}
		
		long getID()
		{
			return m_snapshotID;
		}
		
		boolean containsDbkey(Long dbkey)
		{
			return m_snapshotTable.containsKey(dbkey);
		}
		
		Long getLogPointer(Long dbkey)
		{
			return (Long)m_snapshotTable.get(dbkey);
		}
		
		Long getSmallest()
		{
			return (Long)m_snapshotTable.get(SMALLEST_POINTER);
		}
		
		private long m_snapshotID;
		private SnapshotTable m_snapshotTable;
	}

	/**
	 * Uncommitted changes: one SnapshotTable per transaction, plus m_allDbkeys, the union that
	 * lookups use.
	 */
	private final class CurrentSnapshot
	{
		CurrentSnapshot()
		{
			m_byTransactionTable = new HashMap();
			m_allDbkeys = new SnapshotTable();
		}
		
		int size()
		{
			return m_allDbkeys.size();
		}
		
		void objectModified(Long transactionID, Long dbkey, Long logPointer)
		{
			SnapshotTable transactionSnapshot = getTransactionSnapshot(transactionID);
			transactionSnapshot.objectModified(dbkey, logPointer);
			m_allDbkeys.objectModified(dbkey, logPointer);
		}
		
		void objectCreated(Long transactionID, Long dbkey)
		{
			SnapshotTable transactionSnapshot = getTransactionSnapshot(transactionID);
			transactionSnapshot.objectCreated(dbkey);
			m_allDbkeys.objectCreated(dbkey);
		}	
		
		Long getLogPointer(Long dbkey)
		   throws IOException
		{
			return (Long)m_allDbkeys.get(dbkey);
		}
		
		boolean containsDbkey(Long dbkey)
		{
			return m_allDbkeys.containsKey(dbkey);
		}
		
		/**
		 * Returns the removed table, or null if the transaction changed nothing; its dbkeys, but
		 * not its S key, are removed from m_allDbkeys.
		 */
		SnapshotTable transactionCommitted(Long transactionID)
		{
			SnapshotTable removedTable = (SnapshotTable)m_byTransactionTable.remove(transactionID);
			if(removedTable != null)
			{
				m_allDbkeys.substract(removedTable);
			}
			return removedTable;
		}
		
		void transactionRolledback(Long transactionID)
		{
			SnapshotTable removedTable = (SnapshotTable)m_byTransactionTable.remove(transactionID);
			if(removedTable != null)
			{
				m_allDbkeys.substract(removedTable);
			}
		}
		
		/**
		 * Gets or lazily creates the table for a transaction.
		 */
		private SnapshotTable getTransactionSnapshot(Long transactionID)
		{
			SnapshotTable transactionSnapshot = (SnapshotTable)m_byTransactionTable.get(transactionID);
			if(transactionSnapshot == null)
			{
				transactionSnapshot = new SnapshotTable();
				m_byTransactionTable.put(transactionID, transactionSnapshot);
			}
			return transactionSnapshot;
		}
		
		private HashMap m_byTransactionTable;
		SnapshotTable m_allDbkeys;
	}
	
	/**
	 * Maps each Long dbkey to a log pointer (null for created objects) and keeps the S entry; a
	 * dbkey keeps its first recorded value.
	 */
	private class SnapshotTable extends HashMap
	{

		/**
		 * First write wins: a dbkey already present keeps its pointer and does not change S.
		 * Modifying key 7 with pointer 50 and then 40 keeps 50, while S drops to 50 only if it was
		 * higher or absent.
		 */
		void objectModified(Long dbkey, Long logPointer)
		{
			if(containsKey(dbkey))
			{
				return;
			}
			if(newSmaller(logPointer, (Long)get(SMALLEST_POINTER)))
			{
				put(SMALLEST_POINTER,logPointer);
			}
			put(dbkey, logPointer);
		}
		
		void objectCreated(Long dbkey)
		{
			if(containsKey(dbkey))
			{
				return;
			}
			put(dbkey, OBJECT_CREATED_AFTER_SNAPSHUT);
		}
		
		/**
		 * Removes other's dbkeys, skipping String keys so that S survives; S is not recomputed.
		 */
		void substract(SnapshotTable other)
		{
			Iterator iter = other.keySet().iterator();
			while(iter.hasNext())
			{
				Object otherKey = iter.next();
				if(otherKey instanceof String)
				{
					continue;
				}
				remove(otherKey);
			}
		}
		
		/**
		 * Adds other's dbkeys that are not already present and lowers S to the smallest added
		 * non-null pointer. With S at 90 and new keys at 70 and 95, S becomes 70; keys already
		 * present keep their value and do not affect S.
		 */
		void merge(SnapshotTable other)
		{
			Long currentSmallestPtr = (Long)get(SMALLEST_POINTER);
			Iterator iter = other.keySet().iterator();
			while(iter.hasNext())
			{
				Object otherKey = iter.next();
				if(otherKey instanceof String)
				{
					continue;
				}
				
				Long dbkey = (Long)otherKey;
				if(containsKey(dbkey))
				{
					continue;
				}
				Long uncommittedLogPointer = (Long)other.get(dbkey);
				put(dbkey, uncommittedLogPointer);
				if(newSmaller(uncommittedLogPointer, currentSmallestPtr))
				{
					currentSmallestPtr = uncommittedLogPointer;
				}
			}			
			if(currentSmallestPtr != null)
			{
				put(SMALLEST_POINTER, currentSmallestPtr);
			}
		}
		
		/**
		 * True only for a non-null newVal below currentVal or with no currentVal: (5, null) is
		 * true, (7, 5) false and (null, 5) false.
		 */
		private boolean newSmaller(Long newVal, Long currentVal)
		{
			return (newVal != null 
			        && (currentVal == null || newVal < currentVal));
		}
	}
	
	
	private Logger m_logger;
	private CurrentSnapshot m_currentSnapshot = new CurrentSnapshot();
	private ArrayList m_snapshots = new ArrayList();
	private HashMap m_snapshotIndex = new HashMap();
	
	/**
	 * Checker used by main: records what a dbkey looked like when it was first changed after the
	 * snapshot, and throws Error if a later lookup differs.
	 */
	static class TestSnapshot
	{
		TestSnapshot(SnapshotManager manager, Long snapshotID)
		{
			m_id = snapshotID;
			m_modifications = new HashMap();
			m_manager = manager;
		}
		
		Long getID()
		{
			return m_id;
		}
		
		void done()
		{
			System.out.println("SNAPSHOT " + m_id + " DONE WITH " + m_modifications.size() + " MODIFICATIONS");
		}
		
		/**
		 * A recorded null must stay null, a recorded pointer must equal the current lookup, and -1
		 * is never valid because the key has just been changed.
		 */
		void changed(Long dbkey, Long newLogPointer) throws Exception
		{
			Long realLogPointer = m_manager.getLogPointer(m_id, dbkey);
			boolean hasDbkey = m_modifications.containsKey(dbkey);
			Long previousLogpointer = (Long)m_modifications.get(dbkey);
			if(realLogPointer == OBJECT_CREATED_AFTER_SNAPSHUT)
			{
				if(hasDbkey)
				{
					//a non null previous pointer means this data was dropped
					if(previousLogpointer != null)
					{
						throw new Error("Snap shot instable 1");
					}
				}
				else
				{
					m_modifications.put(dbkey, null);
				}
				return;
			}
			
			if(realLogPointer.equals(OBJECT_NOT_IN_SNAPSHUT))
			{
				throw new Error("Object not found in snapshot");
			}
				
			if(hasDbkey)
			{
				if(previousLogpointer == null)
				{
					throw new Error("Snap shot instable 2");
				}
				if(!previousLogpointer.equals(realLogPointer))
				{
					throw new Error("Snap shot instable 3");
				}
			}
			else
			{
				m_modifications.put(dbkey, newLogPointer);
			}
		}
		
		Long m_id;
		HashMap m_modifications;
		SnapshotManager m_manager;
	}
	
	
	/**
	 * Stress run: a million steps over 3000 dbkeys, with a new transaction every 20 steps after
	 * committing the previous one, even steps modifying and odd steps creating. A snapshot is made
	 * every 100 steps, and the oldest is deleted once more than 20 are live; every live checker
	 * verifies every change.
	 */
	public static void main(String agrs[]) throws Exception
	{
		SnapshotManager manager = new SnapshotManager(null);
		
		ArrayList snapshots = new ArrayList();
		
		Long xid = new Long(0);
		
		for(int i  = 0; i < 1000000; i++)
		{
			if((i % 20) == 0)
			{
				manager.transactionCommitted(xid);
				xid = new Long(i);
			}
			Long dbkey = new Long(i % 3000);
			Long newLogPointer = new Long(i + 1000000);
			if(i % 2 == 0)
			{
				manager.objectModified(xid, dbkey, newLogPointer);
			}
			else
			{
				manager.objectCreated(xid, dbkey);
			}
			for(int j = 0; j < snapshots.size(); j++)
			{
				((TestSnapshot)snapshots.get(j)).changed(dbkey, newLogPointer);
			}
			
			if(i % 100 == 0)
			{
				if(snapshots.size() > 20)
				{
					TestSnapshot snapshot = (TestSnapshot)snapshots.remove(0);
					manager.deleteSnapshot(snapshot.getID());
					snapshot.done();
				}
				
				Long snapshotID = new Long(i);
				snapshots.add(new TestSnapshot(manager, snapshotID));
				manager.createSnapshot(snapshotID);
				System.out.println("CREATED SNAPSHOT "+ snapshotID);
			}
		}
	}	
}
