/*
 * Stores objects as chains of fragments in data pages and coordinates the page manager, logger,
 * transaction, snapshot, B-tree, lock and async-delete managers around them. Each write takes the
 * exclusive access semaphore, writes a "before" logical note, lets the snapshot manager record the
 * object, changes the pages, writes an "after" note and may then trigger a checkpoint. Reads take
 * the shared semaphore, and snapshot transactions see saved copies first. Open must run before
 * anything else: it locks the directory, opens the logger and page manager, checks the file
 * version, rolls the log forward and then starts async page writing and deletion. A standby
 * instance instead receives pages and then log from a master through the deep-sync and replication
 * methods, and reopens itself once it has caught up.
 */
package com.bradetec.mtstorage.impl;

import com.bradetec.lm.DeadlockException;
import com.bradetec.lm.ILockManager;
import com.bradetec.lm.LockTimeoutException;
import com.bradetec.lm.LockWaitInterruptedException;
import com.bradetec.lm.impl.LockManager;
import com.bradetec.mtstorage.BTreeLockNeededException;
import com.bradetec.mtstorage.IBTreeManager;
import com.bradetec.mtstorage.IObjectInfo;
import com.bradetec.mtstorage.IStorage;
import com.bradetec.mtstorage.StorageFileDoesNotExistException;
import com.bradetec.mtstorage.StorageFormatException;
import com.bradetec.mtstorage.replication.ActiveStorageManager;
import com.bradetec.mtstorage.replication.IReplicatedStorage;
import com.bradetec.mtstorage.replication.ReplicationManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Almost every member is created in open, and close sets the page manager back to null, which is
 * what isOpen reports; an instance can be reopened, and the standby path does so itself.
 */
public final class Storage implements IStorage, IReplicatedStorage {
	/* disables checkpointing */
	static final String NO_CHECKPOINT_PARAMETER = "NO_CHECKPOINT";
	/* no read locking */
	static final String NO_READ_LOCK_PARAMETER = "NO_READ_LOCK";

	/* when set, no snapshot storage is opened */
	static final String SNAPSHOT_STORAGE_PARAMETER = "SNAPSHOT_STORAGE_PARAMETER";
	
	/* the btree locking level */ 
	static final String BTREE_LOCKING_LEVEL_PARAMETER = "BTREE_LOCKING_LEVEL";
	
	/* 
	 *  asynchronous page writing
	 */
	static final String ASYNC_PAGE_WRITING_PARAMETER = "ASYNC_PAGE_WRITING";
	
	/* 
	 * when the asynchronous thread starts the page writing process. 
	 */
	private static final String ASYNCHRONOUS_PAGE_WRITE_FREQUENCY_PARAMETER =
		"ASYNCHRONOUS_PAGE_WRITE_FREQUENCY";
	
	/**
	 * Used by open when async page writing is on and no frequency parameter is given; the value is
	 * handed to PageManager.startAsyncMode.
	 */
	private static final Integer ASYNCHRONOUS_PAGE_WRITE_FREQUENCY_DEFAULT = new Integer(0);

	/*
	 * Constants
	 */
	private static final boolean CHECK_INTEGRITY = false;
	
	private static final String NEWLINE = System.getProperty("line.separator");

	/*
	 * The threshold above which an object will be placed in a full page.
	 */
	private static final String FULL_PAGE_THRESHOLD_PARAMETER = "FULL_PAGE_THRESHOLD";
	
	/**
	 * Created inside the database directory by doLock and deleted again by doUnlock.
	 */
	private static final String LOCK_FILE_NAME = "lock";
    /**
     * A whole page length by default, passed to the PageManager constructor when the parameter is
     * absent.
     */
    private static final int FULL_PAGE_THRESHOLD_DEFAULT = Page.PAGE_LENGTH;
	
    /*
     * This is how many log notes should be cached. 
     */
	private static final String LOG_CACHE_MAX_SIZE_PARAMETER = "LOG_CACHE_MAX_SIZE";
	/**
	 * Used when the cache size parameter is absent; the value goes to Logger.activateCache after
	 * recovery.
	 */
	private static final int LOG_CACHE_MAX_SIZE_DEFAULT = 1000;
	
	/* checkpoint interval in terms of log note count */
	private static final String CHECKPOINT_LOGID_INTERVAL_PARAMETER = "CHECKPOINT_LOGID_INTERVAL";
	/**
	 * Compared with the distance between the newest note ID and the last checkpoint ID in
	 * conditionalCheckpoint.
	 */
	private static final int CHECKPOINT_LOGID_INTERVAL_DEFAULT = 10000000;
	/**
	 * open raises any smaller configured interval to this floor, so a requested 500000 becomes
	 * 1000000.
	 */
	private static final int CHECKPOINT_LOGID_INTERVAL_MIN = 1000000;


	/* maximum number of pages sent during deep synch per one data request */
	private static final int MAX_REPLICATED_PAGES = 100;

	/* objects smaller than this size are deleted synchronously */
	private static final int MINIMAL_OBJECT_SIZE_FOR_ASYNC_DELETION = 100000;
	
	/**
	 * Parameter keys: when the checkpoint key is present, open treats the run as a backup and lets
	 * a directory with a backup in progress be opened; both values go to rollforwardRecover, and
	 * applyLogOrPage sets them when it reopens a standby.
	 */
	static final String SONIC_BACKUP_CHECKPOINT_PARAMETER = "_SONIC_BACKUP_CHECKPOINT_NOTE_ID";
	static final String SONIC_BACKUP_LASTNOTE_PARAMETER = "_SONIC_BACKUP_LAST_NOTE_ID";

	/*
	 * Members
	 */
	private Logger m_logger;
	/**
	 * Set to null by close; isOpen and the early return in close depend on that.
	 */
	private PageManager m_pageManager;
	/**
	 * Replaced during rollforwardRecover with the one held in the checkpoint note, or a fresh one,
	 * and handed on to the page and B-tree managers.
	 */
	private TransactionManager m_transactionManager;
	
	private ILockManager m_lockManager;
	
	/**
	 * The file lock returned by tryLock; its channel keeps the lock file open until doUnlock
	 * closes it.
	 */
	private File m_lockFile;
	private FileLock m_fileLock;
	
	/*
	 * storage name.
	 */
	private File m_dbDir;
	/**
	 * Kept so applyLogOrPage can reopen the same directory when a standby finishes deep
	 * synchronization.
	 */
	private String m_dbName;
	
	
	/*
	 * passed off to lock manager
	 */
	private HashMap m_parameters;
	
	/*
	 * snapshot manager.
	 */
	private SnapshotManager m_snapshotManager;
	
	/*
	 * BTree manager
	 */
	private BTreeManager m_btreeManager;

	/**
	 * The value given to ReplicationState here is not explained by this code.
	 */
	private ReplicationState m_replicationState;
	
    /**
     * Note objects reused by every write; each use re-initialises them under the exclusive access
     * semaphore, so concurrent writers never fill the same note.
     */
    private AllocateLogicalNote m_allocateLogicalNote;
    private UpdateLogicalNote m_updateLogicalNote;
    private DeleteLogicalNote m_deleteLogicalNote;
    private DeleteByAsyncThreadLogicalNote m_deleteByAsyncThreadLogicalNote;
    private AsyncDeleteNote m_asyncDeleteNote;

	// Access semaphore
	AccessSemaphore m_accessSemaphore;
   
    // high tide mark for "inCritical" - used to let you know if you 
	// are in the middle of the shutdown sequence (used for asserts)
    private short m_inCritical = 0;
	/**
	 * Set by handleThreadDeath; once true, every later checkInCritical throws, so a storage whose
	 * thread died mid-operation refuses further guarded calls.
	 */
	private boolean m_threadDeath = false;

    // the last checkpoint note written. Used in computing oldest needed transaction.
    private long m_lastCheckpointID;
    
    // used during checkpointing to indicate the checkpoint state that will be 
    // made final when the checkpoint is done 
    private long m_lastCheckpointIDTentative;
    
    // the oldest running transaction's note ID (the this note is a BEGIN note) at the last checkpoint.
    // could be null if there were no transactions running at the last checkpoint
    private Long m_oldestTransactionNoteIDAtLastCheckpoint;

    // used for checkpointing
    private Long m_oldestTransactionNoteIDAtLastCheckpointTentative;
    
    // any notes with an ID lower than this one will not be released
    private Long m_smallestPinnedDownNoteID;
    	
    /**
     * Defaults to true; only an explicit FALSE parameter turns it off, and only when it is on is a
     * checkpoint thread created.
     */
    private boolean m_asyncPageWriting;
	/**
	 * When true, synchronousCheckpoint returns at once.
	 */
	private boolean m_noCheckpoint;
    /**
     * When true, read-mode requests in tryLock and acquireLock return without taking a lock.
     */
    private boolean m_noReadLock;

    // set to true on interrupted recovery
    private boolean m_recoveryInterrupted = false;
	
	/**
	 * At least CHECKPOINT_LOGID_INTERVAL_MIN after open.
	 */
	private int m_checkpointLogIDInterval;
	/**
	 * Non-null only with async page writing; conditionalCheckpoint picks the threaded or the
	 * synchronous path by testing it.
	 */
	private CheckpointThread m_checkpointThread;
	
	private SnapshotStorage m_snapshotStorage;
	/**
	 * Set by endTransaction while the logger is in recovery and reported by
	 * transactionEndedDuringRecovery.
	 */
	private boolean m_transactionEndedDuringRecovery;
	
	/**
	 * Standby progress: replicating normally, receiving pages, or receiving log after the pages;
	 * the int field defaults to the replicating value.
	 */
	private static final int STANDBY_STATE_REPLIACTING = 0;
	private static final int STANDBY_STATE_DEEPSYNC_PAGES = 1;
	private static final int STANDBY_STATE_DEEPSYNC_LOG = 2;
	
	/**
	 * Set by setActiveReplicationContext on a master; endTransaction then waits for the log to
	 * replicate.
	 */
	ActiveStorageManager m_activeReplication = null;
	/**
	 * Number of newest notes releaseUnusedNotes keeps for replication; 0 keeps none beyond what
	 * other rules keep.
	 */
	long m_maxReplicationLog = 0;
	
	// used for replication only.
 	private boolean m_standby;
 	/**
 	 * The checkpoint note returned by the previous replicateNotes round; applyLogOrPage adopts it
 	 * as the last checkpoint only one round later, after pages have been forced.
 	 */
 	private CheckpointNote m_standbyLastCheckpointNoteSeen;
    private int m_standbyState;
    private RandomAccessFile m_standbyDeepsyncDataFile;
    /**
     * Created when the first page batch of a deep sync arrives and used until log replication
     * ends.
     */
    private Replicator m_replicator; 
    
    /**
     * Null when there is no snapshot storage or on a standby; every use tests for null.
     */
    private AsyncDeleteManager m_asyncDeleteManager;
    /**
     * From the "_TEMPORARY_CONNECTION" parameter; when true, async deletion is never started or
     * restarted.
     */
    private boolean m_tempStorageAccess;
	
    {
    	// Runs at construction, before open, so prepareForDeepSync and open can read and write
    	// persistent replication state with no other member set up.
    	m_replicationState = new ReplicationState((short) 517); 
    }
	
	/**
	 * Takes the exclusive lock so no write changes the managers while their counters are copied
	 * into props; null checks allow a call before open or after close.
	 */
	public void getMetrics(Properties props, String prefix) {
		try {
			m_accessSemaphore.exclusiveLock();
			
			if (m_pageManager != null) m_pageManager.getMetrics(props, prefix);
			
	        if(m_logger != null) m_logger.getMetrics(props, prefix);
	        
	        if (m_snapshotManager != null) m_snapshotManager.getMetrics(props, prefix);
	        
		} finally {
			m_accessSemaphore.releaseLock();
		}
	}
	
	/**
	 * For a snapshot transaction, the snapshot manager may hold the object as it was when the
	 * snapshot began; only when it has no entry does the current page data get copied. Returns
	 * null when the dbkey does not name an object.
	 */
	public IObjectInfo get(Long transactionID, long dbKey, byte[] destBuff, int pos) throws IOException {
		try {
			m_accessSemaphore.sharedLock();
			if (m_snapshotManager.isSnapshot(transactionID)) {
	  			// first check the snapshot area of this object.
	  			IAction action = m_snapshotManager.getAction(transactionID, new Long(dbKey), false);
	  			if (action != null) {
	  				return action.getObject(destBuff, pos);
	  			}
			}
			return doGet(dbKey, destBuff, pos);
		} catch (ThreadDeath th) {
			handleThreadDeath(th);
		} finally {
			m_accessSemaphore.releaseLock();
		}
		// handleThreadDeath always rethrows, so this return only meets Java's rule that every path
		// returns a value.
		return null;
	}
	
	/**
	 * Same lookup order as the other get, but returns only class type and length without copying
	 * data.
	 */
	public IObjectInfo get(Long transactionID, long dbKey) throws IOException {
		try {
			m_accessSemaphore.sharedLock();
			
			if (m_snapshotManager.isSnapshot(transactionID)) {
	  			// first check the snapshot area of this object.
	  			IAction action = m_snapshotManager.getAction(transactionID, new Long(dbKey), true);
	  			if (action != null) {
	  				return action.getObjectInfo();
	  			}
			} 
    		return getInfo(dbKey);
		} catch (ThreadDeath th) {
			handleThreadDeath(th);
		} finally {
			m_accessSemaphore.releaseLock();
		}
		return null;
	}
	
	/**
	 * Reads only the first fragment's header; returns null for a missing page, an empty slot, or a
	 * dbkey that points into the middle of a chain rather than at a lead fragment.
	 */
	private IObjectInfo getInfo(long dbKey) throws IOException {
		DataPage page = (DataPage) m_pageManager.getForRead(Dbkey.getPageNumber(dbKey));
		if (page == null) return null;
        ObjectsBuffer buffer = (ObjectsBuffer) page.getContentBuffer();
        byte objectID = Dbkey.getSlot(dbKey);
        ObjectFragment header = buffer.getObjectFragment(objectID);
        if (header == null) return null;
        if (header.isLeadFragment()) {
        	return new ObjectInfo(header.getClassType(), (int) header.getObjectLength());
        }
        return null;
	}
	
	/**
	 * Follows the fragment chain, appending each fragment's data after the previous one. Example:
	 * a 10000-byte object split 6000/4000 is copied to pos, then to pos+6000. The lead fragment's
	 * total length is checked once against the room left after pos, so later fragments cannot
	 * overflow the buffer.
	 */
	private IObjectInfo doGet(long dbKey, byte[] destBuff, int pos) throws IOException {
        long nextDbKey = 0;
        boolean lastFragment = false;
        boolean first = true;
    	long curDbKey = dbKey;
		ObjectInfo info = null ;
        int bufPos = pos;
        while (!lastFragment) {
        	DataPage page = (DataPage) m_pageManager.getForRead(Dbkey.getPageNumber(curDbKey));
        	if (page == null) return null;
        	ObjectsBuffer buffer = (ObjectsBuffer) page.getContentBuffer();
        	byte objectID = Dbkey.getSlot(curDbKey);
        	ObjectFragment header = buffer.getObjectFragment(objectID);
        	// A missing lead means "no object" and returns null, but a missing later fragment
        	// means the chain is broken and raises an Error.
        	if (header == null) {
        		if (first) return null;
        		else throw new Error("Fragment is missing");
        	}
        	if (first) {
        		if (!header.isLeadFragment()) return null;
        		info = new ObjectInfo(header.getClassType(), (int) header.getObjectLength());
        		if (info.getSize() > destBuff.length - pos) {
        			throw new IOException("The size of object " + dbKey + 
        					" exceeds the size of the buffer.") ;
        		}
        	}
        	if (!header.isLastFragment()) {
        		nextDbKey = header.getNextFragmentDbkey();
        	} else {
        		lastFragment = true;
        	}

        	header.getData(destBuff, bufPos);
        	// move on to the next fragment unless this was the last one
        	if (!lastFragment) {
         		bufPos += header.getFragmentLength();
        		curDbKey = nextDbKey;
        		first = false;
        	}
        }
		return info;
	}
	
	/**
	 * Under the exclusive lock, scans every page of the mapped type and builds a dbkey from each
	 * used slot's page number and slot number; the result follows page order, then slot order.
	 */
	public long[] getList(byte pageType) throws IOException {
		try {
			m_accessSemaphore.exclusiveLock();
			
            checkInCritical();
            
			// Raising the counter makes any guarded method entered from inside this scan fail in
			// checkInCritical.
			m_inCritical++;
			ArrayList dbKeys = new ArrayList();
			long[] pageList = m_pageManager.getList(Page.mapPageType(pageType));
			byte[] slotList;
			for (int i = 0; i < pageList.length; i++) {
				DataPage dataPage = (DataPage) m_pageManager.getForRead(pageList[i]);
				slotList = ((ObjectsBuffer) dataPage.getContentBuffer()).getUsedSlots(true);
				for (int j = 0; j < slotList.length; j++) {
					dbKeys.add(new Long(Dbkey.createDbkey(dataPage.getPageNum(), slotList[j])));
				}
			} 
			long[] result = new long[dbKeys.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = ((Long)dbKeys.get(i)).longValue();
			}
			return result;
		} catch (ThreadDeath th) {
			handleThreadDeath(th);
		} finally {
			m_inCritical--;
			m_accessSemaphore.releaseLock();
		}
		return null;
	}

	/**
	 * Holds the exclusive lock across the three per-type scans, each of which takes it again, so
	 * the combined list reflects one moment in time.
	 */
	public long[] getList() throws IOException {
		try {
			m_accessSemaphore.exclusiveLock();

			long[] list1 = getList((byte) 100);
			long[] list2 = getList((byte) 101);
			// 102 maps to the same pages as 101: collecting it again would list each object twice
			long[] list3 = Page.mapPageType((byte) 102) == Page.mapPageType((byte) 101) ? new long[0] : getList((byte) 102);
			// The result is the three lists laid end to end, in type order 100, 101, 102.
			long[] list = new long[list1.length + list2.length + list3.length];
			int count = 0;
			for (int i = 0; i < list1.length; i++) {
				list[count++] = list1[i];
			}
			for (int i = 0; i < list2.length; i++) {
				list[count++] = list2[i];
			}
			for (int i = 0; i < list3.length; i++) {
				list[count++] = list3[i];		
			}
			return list;
			
		} finally {
			m_accessSemaphore.releaseLock();
		}
	}

	/**
	 * A read-only transaction wrote no notes, so it is ended directly; any other one goes through
	 * endTransaction with commit set.
	 */
	public void commit(Long transactionID) throws IOException {
    	if (m_transactionManager.isReadonly(transactionID)) {
    		m_transactionManager.transactionEnd(transactionID);
    	} else { 
    		endTransaction(transactionID, true);
    	}
	}

	/**
	 * Runs in four steps so disk I/O happens without the semaphore: under the lock, managers are
	 * told of the outcome and the end note is written; then the log is forced outside the lock;
	 * then, under the lock again, old notes are released; finally a master waits for replication
	 * outside the lock.
	 */
	void endTransaction(Long transactionID, boolean commit) throws IOException {
		if (m_logger.inRecovery()) m_transactionEndedDuringRecovery = true;
		long logicalNoteOfTransEnd = 0;

		try{
            m_accessSemaphore.exclusiveLock();
			checkInCritical();
			m_inCritical++;
			
			if (commit) {
				// This must be done before the logger writes to disk!
				m_snapshotManager.transactionCommitted(transactionID);
				m_btreeManager.transactionCommitted(transactionID);
			} else {
				m_snapshotManager.transactionRolledback(transactionID);
				m_btreeManager.transactionRolledback(transactionID);
			}
			m_transactionManager.transactionEnd(transactionID);
			m_logger.endTransaction(transactionID, commit);
	
			if(m_asyncDeleteManager != null) {
				m_asyncDeleteManager.transEnd(transactionID, commit);
			}
			
			// Read while still holding the lock so later transactions cannot move it; this is the
			// point replication must reach before this commit returns.
			logicalNoteOfTransEnd = getIDAfterLastTransEnd();
		} catch (ThreadDeath th) {
			handleThreadDeath(th);
		} finally {
			m_inCritical--;
			m_accessSemaphore.releaseLock();
		}
			
		try{
			// Forced outside the semaphore so other transactions can run while this one waits for
			// the disk.
			m_logger.forceToDisk(commit, true);
		} catch (ThreadDeath th) {
			handleThreadDeath(th);
		}
	
		try{
            m_accessSemaphore.exclusiveLock();
			checkInCritical();
			m_inCritical++;
			
			// Done after the force, because ending a transaction can move the oldest note that
			// must be kept.
			releaseUnusedNotes();	
		} catch (ThreadDeath th) {
			handleThreadDeath(th);
		} finally {
			m_inCritical--;
			m_accessSemaphore.releaseLock();
		}
        
		// Skipped during recovery, where rollbacks end transactions that were never replicated by
		// this run.
		if (m_activeReplication != null && !m_logger.inRecovery()) {
			m_activeReplication.waitForLogReplication( logicalNoteOfTransEnd );
		}
         
	}
	
	/**
	 * Pages are forced to disk before the checkpoint note is written, so a note never claims pages
	 * that are not yet on disk; the new checkpoint ID and the oldest open transaction's BEGIN note
	 * then drive releaseUnusedNotes.
	 */
	private void synchronousCheckpoint() throws IOException {
		if (m_noCheckpoint) return;
		m_pageManager.forceToDisk();
		m_lastCheckpointID = m_logger.synchronousCheckpoint(m_transactionManager, m_asyncDeleteManager);
		m_oldestTransactionNoteIDAtLastCheckpoint = m_transactionManager.getOldsetLogTransactionID();
	}
	
	/**
	 * First of three checkpoint phases run by CheckpointThread. Async deletion is paused before
	 * the semaphore is taken and restarted in finally only if it was running and the connection is
	 * not temporary. The results are kept as tentative values until checkpointDone.
	 */
	private void checkpointStart() throws IOException {
		boolean stoppedAsyncDeletion = false;
		try {
			if (m_asyncDeleteManager != null) {
				stoppedAsyncDeletion = m_asyncDeleteManager.stopAsyncDeletion(false);
			}
            m_accessSemaphore.exclusiveLock();
        	checkInCritical();
            m_inCritical++;
            
        	m_lastCheckpointIDTentative = m_logger.checkpointStart(m_transactionManager, m_asyncDeleteManager);
			m_pageManager.forceToDiskPhase1();
			m_oldestTransactionNoteIDAtLastCheckpointTentative = m_transactionManager.getOldsetLogTransactionID();
			
		} catch (ThreadDeath th) {
			handleThreadDeath(th);
		} finally {
			if(stoppedAsyncDeletion) {
				if (m_asyncDeleteManager != null && !m_tempStorageAccess) m_asyncDeleteManager.startAsyncDeletion();
			}
			m_inCritical--;
			m_accessSemaphore.releaseLock();
		}
	}
	
	/**
	 * Second phase, run without the semaphore so writers keep going while the pages marked in
	 * phase one reach the disk.
	 */
	private void checkpointWaitForPagesToBeForced() throws IOException {
		m_pageManager.forceToDiskPhase2();
	}
	
	/**
	 * Last phase: after the logger completes the checkpoint, the tentative values become the ones
	 * releaseUnusedNotes uses, so notes are never released on the strength of a checkpoint whose
	 * pages are not yet forced.
	 */
	private void checkpointDone() throws IOException {
		try {
            m_accessSemaphore.exclusiveLock();
        	checkInCritical();
            m_inCritical++;
    		
			m_logger.checkpointDone();
        	m_lastCheckpointID = m_lastCheckpointIDTentative;
			m_oldestTransactionNoteIDAtLastCheckpoint = m_oldestTransactionNoteIDAtLastCheckpointTentative;
		} catch (ThreadDeath th) {
			handleThreadDeath(th);
		} finally {
			m_inCritical--;
			m_accessSemaphore.releaseLock();
		}
	}
	
	/**
	 * With a checkpoint thread, distance is measured from the tentative ID, which changes when a
	 * checkpoint starts, so a running checkpoint counts. Example: interval 1000000, tentative
	 * 5000000, note 6000001 gives 1000001 and requests one, while note 6000000 does not. Without a
	 * thread, the checkpoint runs here on the caller's thread.
	 */
	void conditionalCheckpoint(long lastNoteWritten) throws IOException {
		
		if(m_checkpointThread != null) {
			
			if((lastNoteWritten - m_lastCheckpointIDTentative) > m_checkpointLogIDInterval) {
				m_checkpointThread.requestCheckpoint();
			}
		
		} else if(m_checkpointThread == null) {
			
			if((lastNoteWritten - m_lastCheckpointID) > m_checkpointLogIDInterval) {
				synchronousCheckpoint();
			}

		} 
	}
	
	/**
	 * Writes the start note and stores its ID with the transaction, since the oldest such ID
	 * limits which notes a checkpoint lets go.
	 */
	public Long begin() throws IOException {
		try{
            m_accessSemaphore.exclusiveLock();
			checkInCritical();
			m_inCritical++;
			Long tid = m_transactionManager.transactionBegin();
			long lastNoteWritten = m_logger.startTransaction(tid);
			m_transactionManager.setLogTransactionStartID(tid, lastNoteWritten);
			conditionalCheckpoint(lastNoteWritten);
			return tid;
		} catch (ThreadDeath th) {
			handleThreadDeath(th);
		} finally {
			m_inCritical--;
   			m_accessSemaphore.releaseLock();
        }
    	return null;
   	}
	
	/**
	 * No log note is written, so commit and rollback later only end it in the transaction manager.
	 */
	public Long beginReadonly() throws IOException {
		try{
            m_accessSemaphore.exclusiveLock();
			checkInCritical();
			m_inCritical++;
			return m_transactionManager.readonlyTransactionBegin();
		} catch (ThreadDeath th) {
			handleThreadDeath(th);
		} finally {
			m_inCritical--;
   			m_accessSemaphore.releaseLock();
		}
    	return null;
   	}
	
	/**
	 * Takes the next ID from the transaction manager and registers it with both the snapshot and
	 * the B-tree managers.
	 */
	public Long createSnapshot() throws IOException {
		try {
			m_accessSemaphore.exclusiveLock();
			checkInCritical();
            m_inCritical++;
            Long snapshotID = new Long(m_transactionManager.getNextSnapshotID());
            m_snapshotManager.createSnapshot(snapshotID);
            m_btreeManager.createSnapshot(snapshotID);
            return snapshotID;
		} catch (ThreadDeath th) {
			handleThreadDeath(th);
		} finally {
			m_inCritical--;
   			m_accessSemaphore.releaseLock();
		}
		return null;
	}
	
	/**
	 * Notes are released afterwards because the dropped snapshot may have held the smallest
	 * pointer keeping old notes.
	 */
	public void deleteSnapshot(Long snapshotID) throws IOException {
		try {
			m_accessSemaphore.exclusiveLock();
			checkInCritical();
            m_inCritical++;
            m_snapshotManager.deleteSnapshot(snapshotID);
            m_btreeManager.deleteSnapshot(snapshotID);
			releaseUnusedNotes();
		} catch (ThreadDeath th) {
			handleThreadDeath(th);
		} finally {
			m_inCritical--;
   			m_accessSemaphore.releaseLock();
		}
	}
	
	/**
	 * Restores state from the log, using the normal start point or the one given for a backup.
	 * Async deletion is used only with snapshot storage on a non-standby, restored from a V2
	 * checkpoint note when one exists. A standby rolls forward and returns without rolling back,
	 * so it can keep applying the master's log; otherwise open transactions are rolled back and a
	 * final checkpoint is written.
	 */
	private void rollforwardRecover(Long backupCheckpointNoteID, Long backupLastNoteID) throws IOException {
		Logger.RollforwardInfo rollforwardInfo = null; 

		if (backupCheckpointNoteID == null) {
			rollforwardInfo = m_logger.rollforwardPrepare();
		} else {
			rollforwardInfo = m_logger.backupRollforwardPrepare(backupCheckpointNoteID, backupLastNoteID);
		}

		if (m_snapshotStorage == null || m_standby) {
			m_asyncDeleteManager = null;
		} else {
			if (rollforwardInfo.m_cpNote != null && rollforwardInfo.m_cpNote instanceof CheckpointV2Note) {
				m_asyncDeleteManager = ((CheckpointV2Note) rollforwardInfo.m_cpNote).getDeleteManager();
			} else {
				m_asyncDeleteManager = new AsyncDeleteManager();
			}
			m_asyncDeleteManager.startAlreadyDeletedCollection();
		}

		// No checkpoint note means there is nothing to roll forward, so recovery starts with an
		// empty transaction manager.
		if (rollforwardInfo.m_cpNote == null) {
			m_transactionManager = new TransactionManager();
			m_pageManager.setTransactionManager(m_transactionManager);
			m_btreeManager.setTransactionManager(m_transactionManager);
			if (m_standby) return;
		} else {
			m_transactionManager = rollforwardInfo.m_cpNote.getTransactionManager();
			m_pageManager.setTransactionManager(m_transactionManager);
			m_btreeManager.setTransactionManager(m_transactionManager);
			m_logger.rollforward(m_transactionManager, m_btreeManager, 
					m_asyncDeleteManager, rollforwardInfo.m_lastWrittenNoteID, !m_standby);
			// A standby records the checkpoint it started from, since releaseUnusedNotes and deep
			// sync rely on these values.
			if (m_standby) {
	      		this.m_oldestTransactionNoteIDAtLastCheckpoint = m_transactionManager.getOldsetLogTransactionID();
	  			this.m_lastCheckpointID = rollforwardInfo.m_cpNote.getNoteID();
	  			return;
			}
			// The rolled-forward state is checkpointed before logicalRollback writes its own
			// notes.
			synchronousCheckpoint();
			m_logger.logicalRollback(this, m_transactionManager);
		}
		if(m_asyncDeleteManager != null) {
			m_asyncDeleteManager.endAlreadyDeletedCollection();
		}
		synchronousCheckpoint();
		return;
	}

	public void rollback(Long transactionId) throws IOException {
		logicalRollback(transactionId);
	}
	
	/**
	 * The semaphore is held only to check for read-only and to get a reverse log reader; the
	 * rollback that follows takes the lock itself for each undo step.
	 */
	private void logicalRollback(Long transactionId) throws IOException {
		LogReader reversedLogReader = null;
		try {
            m_accessSemaphore.exclusiveLock();
			if (m_transactionManager.isReadonly(transactionId)) {
				m_transactionManager.transactionEnd(transactionId);
				return;
			}
			reversedLogReader = m_logger.getRollbackReader();
		} catch (ThreadDeath th) {
			handleThreadDeath(th);
		} finally {
			m_accessSemaphore.releaseLock();
		}
		// the rollback itself runs without holding the access semaphore
		new LogicalRollback(this, m_logger, reversedLogReader, transactionId.longValue()).rollback();
	}
	


	/**
	 * close releases the file lock and deletes the lock file before the directory contents are
	 * removed under the exclusive lock.
	 */
	public void destroy() throws IOException {
		boolean lockAcquired = false;
		try {
			close();
			// get the lock
			m_accessSemaphore.exclusiveLock();
			lockAcquired = true;
			destroy(m_dbDir);
		} finally {
			if (lockAcquired) {
				m_accessSemaphore.releaseLock();
			}
		}
		
	}

	/**
	 * Not recursive: only the directory's direct entries are deleted, and File.delete results are
	 * not checked.
	 */
	private static void destroy(File file) {
		if (!file.exists()) return;
		// delete all the directory files
		File[] files = file.listFiles();
		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}
		// delete the directory
		file.delete();
	}

	/**
	 * A standby closes without a checkpoint; its checkpoint state comes from the master's log.
	 */
	public void close() throws IOException {
		close(!m_standby);
	}

	/**
	 * The async deleter and checkpoint thread are stopped before the semaphore is taken, because
	 * terminate waits for a running checkpoint that needs the semaphore itself. A closed storage
	 * (null page manager) returns at once, so a second close does nothing. Components are closed
	 * in order: pages, B-trees, snapshot storage, log, then the file lock.
	 */
	private void close(boolean checkpoint) throws IOException {

      	boolean lockAcquired = false;
		try {
			if(m_asyncDeleteManager != null) {
				m_asyncDeleteManager.stopAsyncDeletion(true);
			}
			if (m_checkpointThread != null) {
				m_checkpointThread.terminate();
			}
			
			m_accessSemaphore.exclusiveLock();
			lockAcquired = true;
			// Not checked first, so close also works from inside open through
			// validateFileVersions; the raised counter makes any guarded call made meanwhile fail.
			m_inCritical++;
			if (m_pageManager == null) return;

			if (checkpoint) {
				synchronousCheckpoint();
				releaseUnusedNotes();
			}
			m_pageManager.close();
			m_pageManager = null;
			if (m_btreeManager != null) {
				m_btreeManager.close();
				m_btreeManager = null;
			}
			if (m_snapshotStorage != null) {
				m_snapshotStorage.close();
				m_snapshotStorage = null;
			}
			m_logger.close();
			doUnlock();
		} catch (ThreadDeath th) {
			handleThreadDeath(th);
		} finally {
			if (lockAcquired) {
				m_inCritical--;
				m_accessSemaphore.releaseLock();
			}
		}
	}
	
	/**
	 * Requires an open storage; the sum is data file size plus log length.
	 */
	public long getStorageSize() throws IOException {
		return m_pageManager.getFileSize() + m_logger.getLogLength();
	}

	public boolean isOpen() {
		return m_pageManager != null;
	}
	
	
	/**
	 * With deepSync set, the old directory is moved aside first, and the private open then runs
	 * with create set to true, which a standby reads as "receive pages".
	 */
	public void open(String name, HashMap parameters, boolean standby, boolean deepSync, long dbTs) throws IOException {
		if (deepSync) prepareForDeepSync(name);

		open(name, deepSync, parameters, standby);
	}

	/**
	 * Keeps at most one earlier copy, named "obsolete_" plus the directory name, beside the
	 * database. The copy is replaced only when absent or more than 3600000 ms (one hour) old, so a
	 * 30-minute-old copy is kept and the current directory is simply deleted. Copy failures are
	 * ignored; the directory is deleted either way.
	 */
	private void prepareForDeepSync(String name) {
		File dbDir = new File(name);
		if (!dbDir.exists()) return;
		// is there an obsolete area ? 
		File obsoleteDir = new File(dbDir.getParentFile(), "obsolete_" + dbDir.getName());
		long diff = 0;
		if (obsoleteDir.exists()) {
			diff = System.currentTimeMillis() - obsoleteDir.lastModified();
		} 
		
		if (!obsoleteDir.exists() || diff > 60 * 60 * 1000)  {
			// if the obsolete dir is older than 1 hour
			// remove it - so that we have a max of two file systems at a time
			destroy(obsoleteDir);
		
			// copy the database instance (data,master...) to an obsolete
			// place before it gets over written
			try {
				Replicator.replicateOffLine(dbDir, obsoleteDir);
				setPersistentReplicationState(obsoleteDir.getAbsolutePath(), (short) 4);
	
			} catch (IOException e1) {
				// ignore problems with replication if one occurs - move along.
			}
		}
		destroy(dbDir);
	}

	public void open(String name, boolean create, HashMap parameters) throws IOException {
		open(name, create, parameters, false);
	}
	
	// standby distinguishes between a file system used by recovery, and 
	// a standby file system that uses rollforward to  follow a master
	private void open(String name, boolean create, HashMap parameters, boolean recovered) throws IOException {
		/*
		 * Remember passed in data.
 		 */
		m_dbDir = new File(name);
		m_dbName = name;
		m_parameters = parameters;
		m_standby = recovered;
	
		m_transactionEndedDuringRecovery = false;
		Boolean taObj = (Boolean) m_parameters.get("_TEMPORARY_CONNECTION");
		m_tempStorageAccess = (taObj != null ? taObj.booleanValue() : false);
		
		if(m_standby) {
			this.m_standbyLastCheckpointNoteSeen = null;
			setStandbyState(create ? STANDBY_STATE_DEEPSYNC_PAGES : STANDBY_STATE_REPLIACTING);
		}
		
		// In this state nothing is opened: the directory and replication state are set up and the
		// pages arrive later through applyLogOrPage, which reopens the storage once the log has
		// caught up.
		if (m_standbyState == STANDBY_STATE_DEEPSYNC_PAGES) {
			m_dbDir.mkdirs(); // a backup's first start: its domain directory does not exist yet
			setPersistentReplicationState(name, (short) 517);
			return;
		}
		
		boolean doingBackup = parameters.get(SONIC_BACKUP_CHECKPOINT_PARAMETER) != null;
		
        Boolean b = (Boolean)parameters.get(NO_CHECKPOINT_PARAMETER);
        m_noCheckpoint = (b != null ? b.booleanValue() : false);
		b = (Boolean)parameters.get(NO_READ_LOCK_PARAMETER);
		m_noReadLock = (b != null ? b.booleanValue() : false);
        
		try {
            // A new semaphore per open, held exclusively for the whole open and released in
            // finally.
            m_accessSemaphore = new AccessSemaphore(); 
            m_accessSemaphore.exclusiveLock();
       
            m_allocateLogicalNote = new AllocateLogicalNote();
            m_updateLogicalNote = new UpdateLogicalNote();
            m_deleteLogicalNote = new DeleteLogicalNote();
            m_deleteByAsyncThreadLogicalNote = new DeleteByAsyncThreadLogicalNote();
            m_asyncDeleteNote = new AsyncDeleteNote();

            m_lastCheckpointID = 0;
			m_oldestTransactionNoteIDAtLastCheckpoint = null;     
    
    
            m_logger = new Logger(m_accessSemaphore); 
            /*
             * If creating, then expect database directory to NOT exist,
             * otherwise should exist.
             */
            if (create) {
                // Create requires that the directory not exist yet.
                if (m_dbDir.exists()) {
                    throw new StorageFileDoesNotExistException(name + " already exists.");
                }
				m_dbDir.mkdir();
				setPersistentReplicationState(name, (short) 2);
            } else {
                if (!m_dbDir.exists()) throw new StorageFileDoesNotExistException(name + " does not exist.");
                if (!m_dbDir.isDirectory()) throw new StorageFormatException(name + " is not a valid database.");
				// A stand-alone open refuses a directory whose persisted state is 517, the value
				// the deep-sync branch above writes, and otherwise resets the state to 2.
				if (m_activeReplication == null && !m_standby) {
					if (getPersistentReplicationState(name) == 517) {
						throw new StorageFormatException(name + " cannot be opened stand-alone - it's in a state of deep synchronization");
					}
					setPersistentReplicationState(name, (short) 2);
				}
            }     
			// Taken after the directory checks and before any data file is opened; a second
			// process fails here.
			doLock();
			
			Boolean tempFileBasedSnapshotStorage = (Boolean) m_parameters.get(SNAPSHOT_STORAGE_PARAMETER);
			boolean temp = (tempFileBasedSnapshotStorage != null ? tempFileBasedSnapshotStorage.booleanValue() : false);
            // Snapshot storage is skipped when the parameter is set or on a standby, and the
            // B-tree locking level is then forced to 0.
            if (!temp && !m_standby) {
            	m_snapshotStorage = new SnapshotStorage();
            	m_snapshotStorage.open(m_dbDir);
            }
			if (Replicator.isBackupInProgress(m_dbDir) && !doingBackup) {
				throw new IOException(name + " is not ready as a backup copy; it must be discarded.");
			}
                  
            m_lockManager = new LockManager(name, parameters);
            
			Integer i = (Integer) parameters.get(CHECKPOINT_LOGID_INTERVAL_PARAMETER);
			if (i != null) {
				m_checkpointLogIDInterval = i.intValue();
			} else {
				m_checkpointLogIDInterval = CHECKPOINT_LOGID_INTERVAL_DEFAULT;
			}
			if (m_checkpointLogIDInterval < CHECKPOINT_LOGID_INTERVAL_MIN) {
				m_checkpointLogIDInterval = CHECKPOINT_LOGID_INTERVAL_MIN;
			}

			/*
			 * Open the Page Manager.
			 */
			Integer fullPageThreshold = (Integer) parameters.get(FULL_PAGE_THRESHOLD_PARAMETER);
            if (fullPageThreshold != null) {
				m_pageManager = new PageManager(fullPageThreshold.intValue());
            } else {
				m_pageManager = new PageManager(FULL_PAGE_THRESHOLD_DEFAULT);
            }
           

			// The logger opens before the page manager, which receives it. doUnlock here and in
			// the outer catch is harmless twice, because it returns once the lock field is null.
			try {
				/*
				 * Open the Logger.
				 */
				m_logger.open(m_dbDir, m_pageManager, parameters);
				/*
				 * Open the Page Manager;
				 */
				m_pageManager.open(m_dbDir, m_logger, parameters, create);
				m_snapshotManager = new SnapshotManager(m_logger);

			} catch (IOException  e) {
				doUnlock();
				throw e;
			}
            
            // May close the storage and throw if the master page is missing or has an unknown
            // version.
            validateFileVersions(name, create);
            
			int bLockLevel = 0;
			Integer bLockLevelObj = (Integer) parameters.get(BTREE_LOCKING_LEVEL_PARAMETER);
			if (bLockLevelObj != null) {
				bLockLevel = bLockLevelObj.intValue();
			}
			if (temp) bLockLevel = 0;

			m_btreeManager = new BTreeManager(this, m_pageManager, m_logger, m_snapshotStorage, 
                    m_accessSemaphore, name, bLockLevel);
            
			try {
				/*
				 * Recover if needed
				 */
				if (m_recoveryInterrupted) {
					return;
				}
				m_logger.setInRecovery(true);
				rollforwardRecover((Long) parameters.get(SONIC_BACKUP_CHECKPOINT_PARAMETER), 
						(Long) parameters.get(SONIC_BACKUP_LASTNOTE_PARAMETER));
				// A standby stays in recovery mode in the logger (finally skips it) and returns
				// before the log cache and async threads are started.
				if(m_standby) {
					releaseUnusedNotes();
					return;
				}
                            
			} catch (RecoveryInterruptException e) {
				return;
			} finally {
				if (!m_standby) {
					m_logger.setInRecovery(false);
				}
			}

	        releaseUnusedNotes();
			
			// sync changes from recovery 
			m_pageManager.forceToDisk();
				

			/*
			 * The object operation log rollforward cache.
			 */
	   	 	Integer logCacheMaxSize = (Integer) parameters.get(LOG_CACHE_MAX_SIZE_PARAMETER);
            logCacheMaxSize = logCacheMaxSize != null ? logCacheMaxSize : new Integer(LOG_CACHE_MAX_SIZE_DEFAULT);
			m_logger.activateCache(logCacheMaxSize.intValue());
						
			Integer pageWriteFreqObj = (Integer) m_parameters.get(ASYNCHRONOUS_PAGE_WRITE_FREQUENCY_PARAMETER);
			if (pageWriteFreqObj == null) pageWriteFreqObj =  ASYNCHRONOUS_PAGE_WRITE_FREQUENCY_DEFAULT;
			
			Boolean apwObj = (Boolean)m_parameters.get(ASYNC_PAGE_WRITING_PARAMETER);
			// Async page writing is on unless the parameter is an explicit FALSE; a null frequency
			// in startAsyncMode means synchronous writing, and then no checkpoint thread exists.
			if (apwObj != null && !apwObj.booleanValue()) {
				m_asyncPageWriting = false;
			} else {
				m_asyncPageWriting = true;
			}
			m_pageManager.startAsyncMode(m_asyncPageWriting ? pageWriteFreqObj : null);
			if (m_asyncPageWriting) {
				m_checkpointThread = new CheckpointThread();
			}
			// The manager needs this storage to issue deletes; async deletion starts only with
			// async page writing and a non-temporary connection.
			if (m_asyncDeleteManager != null) {
				m_asyncDeleteManager.setStorage(this);
				if(!m_tempStorageAccess && m_asyncPageWriting) {
					m_asyncDeleteManager.startAsyncDeletion();
				}
			}
			
		} catch (Throwable th) {
			if (m_snapshotStorage != null) {
				try {
					m_snapshotStorage.close();
				} catch (Exception e) {
					// the original error is the one reported
				}
				m_snapshotStorage = null;
			}
			doUnlock();
			if (th instanceof IOException) throw (IOException)th;
			th.printStackTrace();
			throw new IOException(th.toString());
        } finally {
        	m_accessSemaphore.releaseLock();
        }
	}
	
	
	/**
	 * Page 0 is the master page. Version 15 is accepted, 14 is raised to 15 in place, and anything
	 * else, or a missing page, closes the storage without a checkpoint and throws. The session
	 * timestamp is then written and forced.
	 */
	MasterPage validateFileVersions(String database, boolean newDB) throws IOException {
		MasterPage page = (MasterPage) m_pageManager.getForWrite(0);
		if(page == null){
			// close the db
			close(false);
			throw new StorageFormatException(database + " does not have a master page.");
		} else if (page.getVersion() == 14) {
			page.setVersion(15);
		} else if(page.getVersion() != 15){
			//close the db
			close(false);
			throw new StorageFormatException("The storage version of database \"" 
					+ m_dbDir.getPath() + "\" is " + page.getVersion() + 
					" - mismatches the software version - " + 15);
		}
		page.setSessionTimestamp(System.currentTimeMillis());
        m_pageManager.forceToDisk();  
		return page;
	}

	/**
	 * tryLock returns null instead of waiting when another process holds the lock; the open file
	 * is kept through the lock's channel until doUnlock.
	 */
	private void doLock() throws IOException {
		// lock file within the database directory
		m_lockFile = new File(m_dbDir, LOCK_FILE_NAME);
		RandomAccessFile fd = new RandomAccessFile(m_lockFile, "rw");		
		m_fileLock = fd.getChannel().tryLock();
		if (m_fileLock == null) throw new IOException(m_dbDir.getPath() + " is locked by another process");
	}
	
	/**
	 * Releases the lock, closes its channel and clears the field; the lock file is deleted even if
	 * releasing fails.
	 */
	private void doUnlock() {

		if (m_fileLock == null) return;
		try {
			m_fileLock.release();
			FileChannel channel = m_fileLock.channel();
			if (channel != null) {
				channel.close();
			}
			m_fileLock = null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (m_lockFile != null) {
				m_lockFile.delete();
			}
		}
	}
	
	/**
	 * Builds the message text for a log/data timestamp mismatch from the two paths and timestamps.
	 */
	private static String getMismatchErrorString (String dbPath, String logPath, 
			long dbTs, long logTs) {
		return "The timestamp [" + logTs + "] of the log files in \"" + logPath + 
			"\" mismatches the timestamp [" + dbTs + "] in data file \"" + dbPath + "\"";
	}

	/**
	 * Throws unless the ID belongs to an active write transaction, which rejects ended and
	 * read-only IDs.
	 */
	void validateWriteTransaction(Long transactionID) throws IOException {
		if (!m_transactionManager.writeTransaction(transactionID)) {
			throw new IOException("Transaction " + transactionID + " is not active.");
		}
	}


	/**
	 * Public entry: maps the page type and passes 0 as reserved dbkey, meaning any free location
	 * may be used.
	 */
	public long allocate(Long transactionId, int classType, byte pageType, int length) throws IOException {
		return allocate(transactionId, classType, Page.mapPageType(pageType), length, 0, false);
    }
   
	/**
	 * Brackets doAllocate with a begin and an end note, then records the new object with the
	 * snapshot manager. With a reserved dbkey, the reservation is dropped first so doAllocate may
	 * place the lead fragment exactly there; with reservedByAsync, the async manager stops
	 * treating that dbkey as deleted.
	 */
	long allocate(Long transactionID, int classType, byte pageType, int length, long reservedDbkey, boolean reservedByAsync) throws IOException {
		try {       
			m_accessSemaphore.exclusiveLock();
			checkInCritical();
            m_inCritical++;
            validateWriteTransaction(transactionID);
            long result;           
            /*
             * Place entry into log indicating that work is about to be done.
             */
            if (reservedDbkey != 0) {
            	m_transactionManager.pageUnreserveDBK(reservedDbkey);
            }
            m_allocateLogicalNote.initNote(transactionID.longValue(), true, reservedDbkey);
            m_logger.writeNote(m_allocateLogicalNote);
            /*
             * If the object is to be allocated completely on a new page, then allocate
             * the page, and proceed. Otherwise look for a page of the appropriate type, and
             * allocate an object on it, and proceed.
             */                      
			result = doAllocate(transactionID, classType, pageType, length, null, 0, reservedDbkey);
			/*
			 * Log what we have done.
			 */
			m_allocateLogicalNote.initNote(transactionID.longValue(), false);
			long lastNoteWritten = m_logger.writeNote(m_allocateLogicalNote);
			
			m_snapshotManager.objectCreated(transactionID, new Long(result));
			
			if(m_asyncDeleteManager != null && reservedByAsync) {
				m_asyncDeleteManager.undoAlreadyDeleted(new Long(reservedDbkey));
			}
			conditionalCheckpoint(lastNoteWritten);
			return result;
		} catch (ThreadDeath th) {
			handleThreadDeath(th);
		} finally {
			m_inCritical--;
			m_accessSemaphore.releaseLock();
		}
        return 0;
	}
	
	/**
	 * Splits the object over as many pages as needed, linking each fragment to the next. Example:
	 * 10000 bytes, first page with 4000 free gives a 4000-byte non-last fragment; a second page
	 * with 8000 free gives a 6000-byte last fragment, and its dbkey is written into the first
	 * fragment's next pointer. Length 0 yields one empty last fragment. Returns the lead
	 * fragment's dbkey.
	 */
	private long doAllocate(Long transactionID, int classType, byte pageType, int length, byte[] update, int bufPos, long reservedDbkey) throws IOException {
		long resultDBK = 0; // will mean later "not allocated yet"
		
		int bytesLeft = length;
		long prevPageNumber = -1;
		byte prevSlotID = 0;

		// index to the destination buffer
		int filledBufPos = bufPos;
		
		boolean objectHeader = true;
		boolean loop = true;
		
		while(loop) {
			byte slotId = 0;
			boolean objectMoved = false;
			DataPage dataPage = null;
			
			// Only the lead fragment goes to the reserved location, so an update that reallocates
			// keeps its original dbkey.
			if(objectHeader && reservedDbkey != 0) {
				// we should access our reserved page 
				dataPage = (DataPage) m_pageManager.getForWrite(Dbkey.getPageNumber(reservedDbkey));
				objectMoved = true;
				slotId = Dbkey.getSlot(reservedDbkey);
			} else {
				/*
				 * get the page that we can fit on, and lock it
				 */
				DataPage.AvailablePage availablePage = m_pageManager.getAvailablePage(pageType, bytesLeft, transactionID);
				dataPage = availablePage.m_page;
				// A slot of -1 means the page has no reusable slot and the buffer picks a new one.
				if(availablePage.m_availableSlot != (byte) -1) {
					slotId = availablePage.m_availableSlot;
					objectMoved = true;
				}
			}
			long dbPageNumber = dataPage.getPageNum();
			ObjectsBuffer buffer= (ObjectsBuffer)dataPage.getContentBuffer();
			// Free space excludes slots reserved by transactions, so a pending delete's slot is
			// not filled.
			short freeSpace = buffer.getFreeSpace(m_transactionManager.reservedSlots(dbPageNumber));
			boolean lastFragment = freeSpace >= bytesLeft;
			short canFit = (short) Constants.MIN(bytesLeft, freeSpace);
			// actually allocate the fragment
			byte newSlotId = buffer.allocate(canFit, classType, objectHeader, 
					lastFragment, objectMoved, slotId, length);
			// Only when rebuilding from an update: copies the bytes for this fragment, taken from
			// the running buffer offset.
			if(update != null) buffer.updateData(newSlotId, update, filledBufPos);
			long newAllocatedDbkey = Dbkey.createDbkey(dbPageNumber, newSlotId);
			
			if(objectHeader) resultDBK = newAllocatedDbkey;
			// make sure we write back
			m_pageManager.doneUpdate(dataPage, pageType, transactionID.longValue());
			/*
			 * If this is not the first fragment, then update the previous fragment to
			 * point to this fragment. 
			 */
			if(prevPageNumber != -1){
				DataPage previousDataPage = (DataPage) m_pageManager.getForWrite(prevPageNumber);
				ObjectsBuffer prevPageBuffer= (ObjectsBuffer)previousDataPage.getContentBuffer();
				prevPageBuffer.setNextFragmentDbkey(prevSlotID, newAllocatedDbkey, true);
				m_pageManager.doneUpdate(previousDataPage, pageType, transactionID.longValue());
	    	}
			bytesLeft -= canFit;
			if(bytesLeft <= 0) loop = false;
			
			filledBufPos += canFit;
			prevPageNumber = dbPageNumber;
			prevSlotID = newSlotId;
			objectHeader = false;
		}
    	return resultDBK;
	}
	
    /**
     * Rewrites an existing chain in place without changing its shape, which is only valid when the
     * new data has the same total length. Each fragment takes its own length of bytes from the
     * buffer, and the replace method is chosen per fragment from its initialized flag. Missing
     * pieces raise an Error because the caller has already found the lead fragment.
     */
    private boolean doUpdate(Long transactionID, long dbKey, byte[] update, int bufPos) throws IOException {
    	
        boolean lastFragment = false;
        long nextDbKey = 0;
        boolean firstFragment = true;
    	long curDbKey = dbKey;
        int bufferPos = bufPos;
        while (!lastFragment) {
        	DataPage page = (DataPage) m_pageManager.getForWrite(Dbkey.getPageNumber(curDbKey));
        	if (page == null) {
        		throw new Error("Page " + Dbkey.getPageNumber(curDbKey) + " is missing. ");
        	}
        	ObjectsBuffer buffer = (ObjectsBuffer) page.getContentBuffer();
        	ObjectFragment header = buffer.getObjectFragment(Dbkey.getSlot(curDbKey));
        	if (header == null) {
        		throw new Error("Fragment " + Dbkey.getSlot(curDbKey) + " is missing.");
        	}
        	// check to see whether we are at the end
        	if (!header.isLastFragment()) {
        		nextDbKey = header.getNextFragmentDbkey();
        	} else {
        		lastFragment = true;
        	}
        	
    		short length = header.getFragmentLength();
    		byte method =  header.notInitialized() ? (byte) 1 : (byte) 2;
    		buffer.replace(Dbkey.getSlot(curDbKey), update, bufferPos, length, method);
    		m_pageManager.doneUpdate(page, page.getPageType(), transactionID.longValue());
    		if (!lastFragment) {
    			bufferPos += length;
    			curDbKey = nextDbKey;
    			firstFragment = false;
    		}
        }
    	return true;
    }
	
	/*
	 * Physically delete the object. Only the object ID is needed.
	 */
	private long doDelete(Long transactionID, long dbKey, boolean allowReuse) throws IOException {
        long nextDbKey = 0;
        boolean lastFragment = false;
        boolean firstFragment = true;
    	long curDbKey = dbKey;
    	long result = 0;
        while (!lastFragment) {
        	DataPage page = (DataPage) m_pageManager.getForWrite(Dbkey.getPageNumber(curDbKey));
        	if (page == null) {
        		throw new IOException(dbKey + " was not found");
        	}
        	ObjectsBuffer buffer = (ObjectsBuffer) page.getContentBuffer();
        	ObjectFragment header = buffer.getObjectFragment(Dbkey.getSlot(curDbKey));
        	if (header == null || (firstFragment && !header.isLeadFragment())) {
        		m_pageManager.doneUpdate(page, page.getPageType(), transactionID.longValue());
        		throw new IOException(dbKey + " was not found");
        	} else if (firstFragment) {
        		result = header.getObjectLength();
        	}
        	// check to see whether we are at the end
        	if (!header.isLastFragment()) {
        		nextDbKey = header.getNextFragmentDbkey();
        	} else {
        		lastFragment = true;
        	}
        	buffer.delete(Dbkey.getSlot(curDbKey));
    		m_pageManager.doneUpdate(page, page.getPageType(), transactionID.longValue(), allowReuse);
        	if (!lastFragment) {
        		curDbKey = nextDbKey;
        		firstFragment = false;
        	}
        }
		return result;
	}

	public long delete(Long transactionId, long dbkey) throws IOException {
		return delete(transactionId, dbkey, true, false);
	}
	
	/**
	 * Large objects may be deleted asynchronously, where -1 means "too small, delete now".
	 * Otherwise the dbkey is reserved for the transaction so no other allocation takes its slot, a
	 * begin note is written (the async-thread variant when the async deleter asked), the snapshot
	 * manager records the object before it changes, and an end note follows.
	 */
	long delete(Long transactionId, long dbkey, boolean asyncAllowed, boolean reservedByAsync) throws IOException {
		try{
            m_accessSemaphore.exclusiveLock();
            checkInCritical();
            m_inCritical++;
            long length = 0;
			validateWriteTransaction(transactionId);
			if (m_asyncDeleteManager != null && asyncAllowed) {
				length = deleteAsync(transactionId, dbkey);
				if (length > -1) return length;
			}
			
			long lastNoteWritten = -1;
			m_transactionManager.reserveDBK(transactionId, dbkey);
			DeleteLogicalNote deleteN = (reservedByAsync ? m_deleteByAsyncThreadLogicalNote : m_deleteLogicalNote);
			deleteN.initNote(transactionId.longValue(), true, dbkey);
			lastNoteWritten = m_logger.writeNote(deleteN);
			m_snapshotManager.objectModified(transactionId, new Long(dbkey), new Long(lastNoteWritten));
            length = doDelete(transactionId, dbkey, true);
			deleteN.initNote(transactionId.longValue(), false);
			lastNoteWritten = m_logger.writeNote(deleteN);
			conditionalCheckpoint(lastNoteWritten);
            return length;
		} catch (ThreadDeath th) {
			handleThreadDeath(th);
		} finally {
			m_inCritical--;
            m_accessSemaphore.releaseLock();
        }
		 return 0;
	}
	
	/**
	 * Objects of at least 100000 bytes are only logged and marked: a 150000-byte object returns
	 * 150000 with its pages untouched, while a 50000-byte one returns -1 so the caller deletes it
	 * synchronously.
	 */
	private long deleteAsync(Long transactionId, long dbkey) throws IOException {
		long lastNoteWritten = -1;
		IObjectInfo obj = getInfo(dbkey);
		if(obj.getSize() >= MINIMAL_OBJECT_SIZE_FOR_ASYNC_DELETION) {
			// write delete log record 
			m_asyncDeleteNote.initNote(transactionId.longValue(), dbkey);
			lastNoteWritten = m_logger.writeNote(m_asyncDeleteNote);
			m_asyncDeleteManager.markDeleted(transactionId, dbkey);
			conditionalCheckpoint(lastNoteWritten);
			return obj.getSize();
		} 
		return -1;
	}
		
	/**
	 * Order matters: begin note, then snapshot copy using that note's ID, then page change, then
	 * end note, so snapshots and recovery both see the state before the change.
	 */
	public void update(Long transactionId, long dbkey, byte[] update, int bufPos, int length) throws IOException{
		try {					
            m_accessSemaphore.exclusiveLock();

			/*
			 * Update the log first.
			 * 
			 */
    		
			m_updateLogicalNote.initNote(transactionId.longValue(), true);
			long lastNoteWritten = m_logger.writeNote(m_updateLogicalNote);

			/*
			 * Now update the snapshots - before the page is actually changed
			 */					
			m_snapshotManager.objectModified(transactionId, new Long(dbkey), new Long(lastNoteWritten));

			doUpdate(transactionId, dbkey, update, bufPos, length);

			m_updateLogicalNote.initNote(transactionId.longValue(), false);
			lastNoteWritten = m_logger.writeNote(m_updateLogicalNote);
			conditionalCheckpoint(lastNoteWritten);
		} finally {
 			m_accessSemaphore.releaseLock();
            
   		}
	}

	/**
	 * Chooses among three strategies. A single-fragment object whose page space plus its current
	 * fragment covers the new length is replaced in place: 300 bytes with 100 free allows up to
	 * 400. Same length across several fragments rewrites the chain. Otherwise the chain is deleted
	 * and reallocated at the same dbkey. Objects with an initialized header on type-1 pages may
	 * not change size.
	 */
	private void doUpdate(Long transactionId, long dbkey, byte[] update, int bufPos, int length) throws IOException {		
		try{
			
            checkInCritical();
            m_inCritical++;
			validateWriteTransaction(transactionId);
			long pageNum = Dbkey.getPageNumber(dbkey);
			DataPage dataPage = (DataPage)m_pageManager.getForRead(pageNum);
			if(dataPage == null){
				throw new IOException(dbkey + " was not found ");
			}
            byte pageType = dataPage.getPageType();
            ObjectsBuffer buffer = (ObjectsBuffer) dataPage.getContentBuffer();
            ObjectFragment header = buffer.getObjectFragment(Dbkey.getSlot(dbkey));
            
			if(header == null || !header.isLeadFragment()){
				throw new IOException(dbkey + " was not found ");
			}

			boolean notInitialized = header.notInitialized();   		
			boolean pageIsImmutable = dataPage.getPageType() == 1;

			ObjectInfo previousObjectInfo = new ObjectInfo(header.getClassType(), (int) header.getObjectLength()); 
    		/* check whether fragment can be filled on a single page */
			boolean fitToPage = buffer.getFreeSpace(m_transactionManager.reservedSlots(pageNum)) + header.getFragmentLength() >= length;				
			boolean canFillOnThisPage = header.isLastFragment() && fitToPage;	
			
    		boolean sameSize = length == header.getObjectLength();
    		
    		if(!notInitialized && pageIsImmutable && !sameSize) {
    			//only objects not yet initialized may change their size on immutable pages
    			throw new Error("Cannot update objects in immutable pages");
    		}
    		
    		if(canFillOnThisPage) {
          		DataPage writeDataPage = (DataPage)m_pageManager.getForWrite(pageNum);
     			buffer = (ObjectsBuffer) writeDataPage.getContentBuffer();
    			// The replace method depends on both the initialized flag and whether the length
    			// is unchanged.
    			buffer.replace(Dbkey.getSlot(dbkey), update, bufPos, (short) length, notInitialized && sameSize ? (byte) 1 : (byte) 2);
        		m_pageManager.doneUpdate(writeDataPage, writeDataPage.getPageType(), transactionId.longValue());
    		} else if(sameSize) {
    			doUpdate(transactionId, dbkey, update, bufPos);
    		} else {
    			// Passes false for allowReuse, unlike delete, before doAllocate rebuilds the
    			// object at the original dbkey.
    			doDelete(transactionId, dbkey, false);
    			/* delete the fragment skipping log - allocate will reuse all slots */
    			doAllocate(transactionId, previousObjectInfo.getClassType(), 
    					pageType, length, update, bufPos, dbkey);
    		}
                      
		} catch (ThreadDeath th) {
			handleThreadDeath(th);
		} finally{
			
			m_inCritical--;    		
 		}
	}
	
	/**
	 * Throws when a thread died inside the storage, or when the counter is positive, meaning the
	 * call came from inside another section that raised it, such as close or getList.
	 */
	private void checkInCritical() {
		if (!m_threadDeath) {
			if (m_inCritical <= 0) return;
		}
		throw new Error("Tried to access database " + m_dbDir.getPath() + 
				" during the shutdown sequence.");
	}
	
	/**
	 * Marks the storage so later guarded calls fail, then rethrows so the dying thread still ends.
	 */
	private void handleThreadDeath(ThreadDeath td) {
		m_threadDeath = true;
		throw td;
	}
	
	/*
	 * Keeps the log notes from the given ID on from being released.
	 */
	void pinDownNotes(long pinWithNote) {
		if (m_smallestPinnedDownNoteID != null) {
			throw new Error("The logged is already pnned down.");
		}
		m_smallestPinnedDownNoteID = new Long(pinWithNote);
	}

	void unPinDownNotes() {
		m_smallestPinnedDownNoteID = null;
	}

	long getLastCheckpointID() {
		return m_lastCheckpointID;
	}
	
	/**
	 * Example: checkpoint note 9000 with the oldest open BEGIN note at 8500 gives 8500; with no
	 * open transaction, 9000.
	 */
	long getOldestNoteNeededAtLastCheckpoint() {
		// the checkpoint note is always needed
		long result = m_lastCheckpointID;
		// but if there's an older BEGIN note - it may indeed be older.
		if (m_oldestTransactionNoteIDAtLastCheckpoint != null) {
			result = m_oldestTransactionNoteIDAtLastCheckpoint.longValue(); 
		}
		return result;
	}
	
	/**
	 * Keeps every note from the smallest of: the checkpoint-needed note, the smallest snapshot
	 * pointer, the pinned note, and the end ID minus the replication window. Example: needed 8500,
	 * snapshot 8000, no pin, next note 9100, window 500 gives min(8000, 8600) = 8000. A negative
	 * result, as with next 300 and window 500, releases nothing.
	 */
	private void releaseUnusedNotes() throws IOException {
		// release any notes that are older than the oldest interesting note of the last checkpoint
		long oldestNoteNeededAtLastCheckpoint = getOldestNoteNeededAtLastCheckpoint();
		// any notes that are needed by the snapshot manager
		Long smallestSnapshotPointerID = m_snapshotManager.getSmallestPointer();
		long smallestSnapshotNote = (smallestSnapshotPointerID == null ? 
				oldestNoteNeededAtLastCheckpoint : Constants.MIN(smallestSnapshotPointerID.longValue(), 
						oldestNoteNeededAtLastCheckpoint)); 
		if (m_smallestPinnedDownNoteID != null) {
			smallestSnapshotNote = Constants.MIN(smallestSnapshotNote, m_smallestPinnedDownNoteID.longValue());
		}
		
		// keep the last m_maxReplicationLog notes for replication
		long smallestNote  = Constants.MIN(smallestSnapshotNote, 
				m_logger.getNextNoteID() - m_maxReplicationLog);
		if (smallestNote < 0) return;
		m_logger.releaseNotes(smallestNote);
	}

		
    /**
     * Never waits (timeout 0). With singleLock, the lock is only tested: it is taken, dropped, and
     * any mode held before is restored. A timeout or deadlock becomes BTreeLockNeededException
     * carrying mode, ID and held mode, so acquireLock can later wait for the same lock.
     */
    void tryLock(Long tid, BTreeLockID page, int mode, boolean singleLock, String lockReason) throws BTreeLockNeededException, IOException {
    	if (m_noReadLock && mode == ILockManager.LOCK_MODE_READ) {
    		return;
    	}
		int heldMode = 0;
		try {	
    		heldMode = m_lockManager.getLockMode(page, tid);
    		if (lockReason == null) {
    			lockReason = "unknown";
    		}
			m_lockManager.lock(page, mode, 0, tid, -1, lockReason);
			if (singleLock) {
	        	m_lockManager.unlock(page, tid);
	        	if (heldMode != 0) {
	        		m_lockManager.lock(page, heldMode, 0, tid, -1, lockReason);
	        	}
			}
		} catch (LockTimeoutException e) {
			throw new BTreeLockNeededException(mode, page, singleLock, heldMode);
		} catch (LockWaitInterruptedException e) {
			throw new IOException(e.toString());
		} catch (DeadlockException e) {
			throw new BTreeLockNeededException(mode, page, singleLock, heldMode);
		}
    }
   
    boolean isSnapshot(Long snapshotID) {
    	return m_snapshotManager.isSnapshot(snapshotID);
    }

    /**
     * Waits up to the timeout for the lock described by the exception, then, when it must not be
     * held, repeats tryLock's release: drop it, or swap back to the previously held mode under the
     * shared semaphore. Lock manager exceptions are rethrown as the storage package's own types.
     */
    public void acquireLock(Object tid, BTreeLockNeededException le, long timeout, String lockReason)
    		throws com.bradetec.mtstorage.LockTimeoutException, com.bradetec.mtstorage.LockWaitInterruptedException,
    		com.bradetec.mtstorage.DeadlockException {
    	
		try {	
			if (lockReason == null) {
				lockReason = "unknown";
			}
			m_lockManager.lock(le.getLockID(), le.getLockType(), timeout, tid, -1, lockReason);
			if (le.doNotHold()) {
				// lock release 
				if (le.lockHeld() == 0) {
	        		m_lockManager.unlock(le.getLockID(), tid);
				} else {
					try {
		            	m_accessSemaphore.sharedLock();
		        		m_lockManager.unlock(le.getLockID(), tid);
		        		m_lockManager.lock(le.getLockID(), le.lockHeld(), 0, tid, -1, lockReason);
					} finally {
						m_accessSemaphore.releaseLock();
					}
				}
			}
		} catch (LockTimeoutException e) {
			throw new com.bradetec.mtstorage.LockTimeoutException(e.toString());
		} catch (LockWaitInterruptedException e) {
			throw new com.bradetec.mtstorage.LockWaitInterruptedException(e.toString());
		} catch (DeadlockException e) {
			throw new com.bradetec.mtstorage.DeadlockException(e.toString());
		}
    }

    /**
     * Only read and update modes are accepted; any other mode raises an Error. Read requests are
     * skipped entirely when read locking is off.
     */
    public void acquireLock(Object tid, long lockID, int mode, long timeout, int isolationLevel, String lockReason)
    		throws com.bradetec.mtstorage.LockTimeoutException, com.bradetec.mtstorage.LockWaitInterruptedException,
    		com.bradetec.mtstorage.DeadlockException {
		
    	int lmMode = 0;
    	if (mode == ILockManager.LOCK_MODE_READ) {
    		lmMode = ILockManager.LOCK_MODE_READ;
    	} else if (mode == ILockManager.LOCK_MODE_UPDATE) {
    		lmMode = ILockManager.LOCK_MODE_UPDATE;
    	} else {
    		throw new Error("Invalid lockmode " + mode);
    	}
    	if (m_noReadLock && lmMode == ILockManager.LOCK_MODE_READ) {
    		return;
    	}
    	try {	       		
	        m_lockManager.lock(new Long(lockID), lmMode, timeout, tid, isolationLevel, lockReason);
		} catch (LockTimeoutException e) {
        	throw new com.bradetec.mtstorage.LockTimeoutException(e.toString());
		} catch (LockWaitInterruptedException e) {
        	throw new com.bradetec.mtstorage.LockWaitInterruptedException(e.toString());
		} catch (DeadlockException e) {
        	throw new com.bradetec.mtstorage.DeadlockException(e.toString());
		}
    }

	public void releaseAllLocks(Object tx, boolean all) {
    	m_lockManager.unlockAll(tx, all);
	}

    public void releaseLock(Object txID, long lockID) {
    	m_lockManager.unlock(new Long(lockID), txID);
    }
    
	/**
	 * Copies the open storage to destFile through a Replicator; refused on a standby.
	 */
	public void backup(String destFile) throws IOException {
		if (m_standby) {
			throw new IOException("Cannot perform backup of non active storage.");
		}
		new Replicator(destFile, this, m_pageManager, m_logger).replicate();
	}


	/* 
	 * BTreeManager
	 */
	public IBTreeManager getBTreeManager() throws IOException {
		if (m_btreeManager == null) {
			throw new Error(m_dbDir.getPath() + " is closed");
		}
		return m_btreeManager;
	}

	/**
	 * The window given here is kept by releaseUnusedNotes so the master's log still holds what a
	 * standby has not received.
	 */
	public void setActiveReplicationContext(ActiveStorageManager asm, long maxReplicationLog) {
		m_maxReplicationLog = maxReplicationLog;
		m_activeReplication =asm;
	}
	
	public long getIDAfterLastTransEnd() {
		return m_logger.getIDAfterLastTransEnd();
	}

	/**
	 * Marks a chunk as deep-sync log when it ends at or before lastWrittenNoteID. Example: dataID
	 * 5000, length 1000, last written 7000 gives 6000 <= 7000, so true and 7000 is carried;
	 * otherwise the carried value is -1.
	 */
	public ReplicationManager.ReplicationDataIndicator getLogDataForReplication(long dataID, long lastWrittenNoteID)
			throws InterruptedException, IOException {
		ReplicationManager.ReplicationDataIndicator data = m_logger.getReplicationData(dataID, false);
		if (data == null) return null;

		data.m_deepSyncLogData = data.m_dataID + data.m_dataLength <= lastWrittenNoteID;
		data.m_deepSyncLastNoteWrittenAfterPageReplication = data.m_deepSyncLogData ? lastWrittenNoteID : -1L;

		return data;
	}
	
	
	public void stopWaitingForData() {
		m_logger.stopWaitingForData();
	}
	
	/**
	 * Standby side of replication as a state machine. Page batches start with a 2-byte count
	 * followed by that many pages; dataID 0 starts a new Replicator. The first log chunk closes
	 * page replication; deep-sync log chunks are written raw; the first ordinary chunk ends deep
	 * sync and reopens the storage as a standby from the recorded checkpoint. After that, each
	 * chunk is parsed into notes and rolled forward.
	 */
	public void applyLogOrPage(ReplicationManager.ReplicationDataIndicator data, byte[] buffer, int offset, int len) throws IOException {
		if (!data.m_logData) {
			if (data.m_dataID == 0) {
				m_replicator = new Replicator(m_dbDir, data.m_deepSyncCheckpointID);
			}
			short n = BitUtil.getShort(buffer, offset);
			int pos = offset + 2;
			for (int i = 0; i < n; i++) {
				m_replicator.writePage(buffer, pos, Page.PAGE_LENGTH);
				pos += Page.PAGE_LENGTH;
			}
			return;
		} 

		if (m_standbyState == STANDBY_STATE_DEEPSYNC_PAGES) {
			setStandbyState(STANDBY_STATE_DEEPSYNC_LOG);
			m_replicator.endDataReplication(data.m_deepSyncLastNoteWrittenAfterPageReplication);
		}
		
		if (m_standbyState == STANDBY_STATE_DEEPSYNC_LOG) {
			m_replicator.replicateLog(data.m_dataID, buffer, offset, len, data.m_firstPageEndNotePointer);
			if (data.m_deepSyncLogData) {
				return;
			}
		}

		if (!data.m_deepSyncLogData && m_standbyState == STANDBY_STATE_DEEPSYNC_LOG) {
			setStandbyState(STANDBY_STATE_REPLIACTING);
			m_replicator.endLogReplication();
			HashMap params = (HashMap) m_parameters.clone();
			params.put(Storage.SONIC_BACKUP_CHECKPOINT_PARAMETER, new Long(m_replicator.getDeepSyncCheckpointID()));
			params.put(Storage.SONIC_BACKUP_LASTNOTE_PARAMETER, new Long(m_replicator.getDeepSyncLastNoteWrittenAfterPageReplication()));
			// Reopening with the backup parameters makes rollforwardRecover start from the
			// deep-sync checkpoint.
			open(m_dbName, false, params, true);
		} else {
			int pos = -1;
			int dataLength = Logger.removePageHeaders(buffer, offset, data.m_dataID, len);
			// replicateNotes returns the position to continue from, or -1 at the end of the chunk;
			// each continue first forces pages and only then adopts the checkpoint seen in the
			// previous round.
			do {
				long[] backupLastNoteIDArray = new long[1];
				CheckpointNote[] cpn = new CheckpointNote[1];
				pos = m_logger.replicateNotes(
						buffer, data.m_dataID, offset,
						dataLength, 
						pos, backupLastNoteIDArray, cpn);
				
				// -1 means no backup end point was met in this round, so nothing is rolled forward
				// yet.
				if(backupLastNoteIDArray[0] != -1) {
					m_logger.forceToDisk(false, false);
					m_logger.rollforward(this.m_transactionManager, this.m_btreeManager, null, backupLastNoteIDArray[0], false);
				}
				if (pos == -1) {
	                releaseUnusedNotes();
					return;
				} else {
					m_pageManager.forceToDisk();
					if (m_standbyLastCheckpointNoteSeen != null) {
						m_lastCheckpointID = m_standbyLastCheckpointNoteSeen.getNoteID();
						m_oldestTransactionNoteIDAtLastCheckpoint =
							m_standbyLastCheckpointNoteSeen.getTransactionManager().getOldsetLogTransactionID();
					
					}
					m_standbyLastCheckpointNoteSeen = cpn[0];
				} 
			}  while (true);
		}
	}

	/**
	 * Sends the first page batch along with the oldest needed note and checkpoint ID, which tell
	 * the standby where its log must begin.
	 */
	public ReplicationManager.ReplicationDataIndicator startDeepSync() throws IOException {
		try {
			m_accessSemaphore.sharedLock();
			ReplicationManager.ReplicationDataIndicator data = packReplicatedPages(0);
			data.m_deepSyncOldestNeededNote = getOldestNoteNeededAtLastCheckpoint();
			data.m_deepSyncCheckpointID = m_lastCheckpointID;
			return data;
		} finally {
			m_accessSemaphore.releaseLock();
		}
	}
	
	/**
	 * Packs up to MAX_REPLICATED_PAGES pages after a 2-byte count. Example: dataID 250 with
	 * highest page 300 packs pages 250 to 300, so count 51, length 2 + 51 page lengths, and
	 * m_dataID 301 - 51 = 250. The buffer is always sized for the full batch.
	 */
	private ReplicationManager.ReplicationDataIndicator packReplicatedPages(long dataID) throws IOException {

		ReplicationManager.ReplicationDataIndicator data = new ReplicationManager.ReplicationDataIndicator();
		byte[] buffer = new byte[2 + MAX_REPLICATED_PAGES * Page.PAGE_LENGTH];

		int pos = 2;
		int i = 0;
		for ( ; i < MAX_REPLICATED_PAGES && dataID <= m_pageManager.getHighestAllocatedPageNum(); i++) {
			Page memPage = m_pageManager.getForRead(dataID++);
			memPage.copyIntoBuffer(buffer, pos);
			pos += Page.PAGE_LENGTH ;
		}
		BitUtil.putShort(buffer, 0,(short) i);
		
		data.m_dataOffset = 0;
		data.m_dataLength = 2 + i * Page.PAGE_LENGTH;
		data.m_buffer = buffer;
		data.m_okStatus = true;
		data.m_logData = false;
		data.m_dataID = dataID - i;
		return data;
	}

	/**
	 * Page 0 restarts deep sync. Once the requested page is past the highest page, log is served
	 * starting from the oldest needed note, with the deep-sync flag set while a chunk ends within
	 * the log written at that moment; otherwise the next page batch is sent, echoing the oldest
	 * needed note.
	 */
	public ReplicationManager.ReplicationDataIndicator getDeepSyncData(ReplicationManager.DeepSyncRequest request)
			throws IOException, InterruptedException {
		
		if ((!request.m_logRequest && request.m_requestDataID == 0)) {
			return startDeepSync();
		}

		try {
			m_accessSemaphore.sharedLock();
			if (request.m_requestDataID > m_pageManager.getHighestAllocatedPageNum()) {
				long highest = m_logger.getLastWrittenNoteID();
				ReplicationManager.ReplicationDataIndicator data = m_logger.getReplicationData(request.m_deepSyncOldestNeededNote,true);
				data.m_deepSyncLogData = data.m_dataID + data.m_dataLength <= highest; 
				data.m_deepSyncLastNoteWrittenAfterPageReplication = highest;
				return data;
			}
			ReplicationManager.ReplicationDataIndicator data = packReplicatedPages(request.m_requestDataID);
			data.m_deepSyncOldestNeededNote = request.m_deepSyncOldestNeededNote;
			return data;
		} finally {
			m_accessSemaphore.releaseLock();
		}

	}
	
	public boolean transactionEndedDuringRecovery() throws IOException {
		return m_transactionEndedDuringRecovery;
	}
	
	/**
	 * The flag makes a later open return before rollforward; the running recovery is interrupted
	 * through the logger before closing.
	 */
	public void stopRecoveryCloseImmediately() throws IOException {
		m_recoveryInterrupted = true;
		if(m_logger != null) {
			m_logger.interruptRecovery();
		}
		close();
	}
	
	/**
	 * True only for a standby that must still receive pages.
	 */
	public boolean requiresDeepSync() throws IOException {
		return m_standbyState == STANDBY_STATE_DEEPSYNC_PAGES;
	}
	
	public long getLogEndID() throws IOException {
		return m_logger.getNextNoteID();
	}

	/**
	 * Reads the master page from the start of the data file (DATA_FILE parameter, "data" by
	 * default) without opening the storage; 0 when the file is missing or empty.
	 */
	public long getCreationTimestamp(String databasePath, HashMap parameters) throws IOException {
		File dir = new File(databasePath);
		String dataFile = (String) parameters.get("DATA_FILE");
		if (dataFile == null) dataFile =  "data";
		File file = new File(dir, dataFile);
		if (!file.exists() || file.length() == 0) return 0;
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			MasterPage mpage = new MasterPage();
			raf.read(mpage.getBuffer());
			return mpage.getDBTimestamp();
		} finally {
			raf.close();
		}
	}

	public boolean dbExists(String path) {
		return new File(path).exists();
	}

	public void setPersistentReplicationState(String dbName, short state) throws IOException {
		m_replicationState.setPersistentReplicationState(dbName, state);
	}

	public short getPersistentReplicationState(String dbName) throws IOException {
		return m_replicationState.getPersistentReplicationState(dbName);
	}

	/**
	 * Throws when the directory still holds an unfinished backup copy.
	 */
	public void checkWhetherMiddleOfBackup(String dbName) throws IOException {
		boolean inBackup = Replicator.isBackupInProgress(new File(dbName));
		if (inBackup) {
			throw new IOException(dbName + " is not ready as a backup copy; it must be discarded.");
		}
	}

    private void setStandbyState(int state) {
        this.m_standbyState = state;
    }
    
	/**
	 * Daemon thread, started by its constructor, that runs the three checkpoint phases when asked.
	 * Requests, progress and shutdown are exchanged through flags guarded by its monitor. A
	 * failure ends the thread and is rethrown to the next requester.
	 */
	private final class CheckpointThread extends Thread {
		
		boolean m_doingCheckpoint;
		boolean m_terminate;
		boolean m_doCheckpoint;
		IOException failure;
		
		CheckpointThread() {
			super("Sonic DB checkpoint thread");
			failure = null;
			m_doingCheckpoint = false;
			m_terminate = false;
			m_doCheckpoint = false;
			setDaemon(true);
			start();
		}
		
		/**
		 * A stored failure surfaces in the writer calling conditionalCheckpoint. A request made
		 * while a checkpoint runs is dropped, not queued; the tentative ID has already moved, so a
		 * later note past the interval asks again.
		 */
		synchronized void requestCheckpoint() throws IOException {
			if(failure != null) throw failure;
			if(m_doingCheckpoint) return;
			m_doCheckpoint = true;
			notifyAll();
		}
	
		/**
		 * Waits for any running checkpoint to finish, retrying on interrupt, so shutdown never
		 * cuts a checkpoint in half; then tells run to stop.
		 */
		synchronized void terminate() {
			boolean interrupted = false;
			do {
				interrupted = false;
				try {
					while (m_doingCheckpoint) {
						wait();
					}
				} catch (InterruptedException e) {
					interrupted = true;
				}
			} while (interrupted);
			m_terminate = true;
			notifyAll();
		}
		
		@Override
		public void run() {
			Boolean needToCP;
			try {
				while(true) {
					needToCP = needToCheckpoint();
					// null means the thread was asked to terminate
					if(needToCP == null) return;
					if(needToCP.booleanValue()) {
						checkpointStart();
						checkpointWaitForPagesToBeForced();
						checkpointDone();
						doneCheckpoint();
					}
					// Returns at once if a request or termination arrived during the checkpoint,
					// so none is missed.
					waitForRequest();
				} 
			} catch(IOException ioe) {
				// Cleared of its running state so terminate does not wait forever.
				failure = ioe;
				doneCheckpoint();
			}
		}
		
		private synchronized void waitForRequest() {
			boolean interrupted = false;
			do {
				interrupted = false;
				try {
					if(m_terminate || m_doCheckpoint) return;
					wait();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			} while (interrupted);			
		}
		
		/**
		 * Null means terminate, FALSE means no request is pending (as on first run), and TRUE
		 * consumes the request and marks a checkpoint as running so terminate and
		 * requestCheckpoint see it.
		 */
		private synchronized Boolean needToCheckpoint() {
			if (m_terminate) return null;
				if (!m_doCheckpoint) return Boolean.FALSE;
				m_doCheckpoint = false;
				m_doingCheckpoint = true;
				return Boolean.TRUE;
		}
		
		private synchronized void doneCheckpoint() {
			m_doingCheckpoint = false;
			notifyAll();
		}
	}
}
