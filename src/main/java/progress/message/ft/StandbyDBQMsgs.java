package progress.message.ft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedMap;

import progress.message.broker.BrokerDatabase;
import progress.message.broker.IDBQMsgs;
import progress.message.broker.LogEvent;
import progress.message.db.EDatabaseException;
import progress.message.zclient.DebugObject;

/**
 * This class is the standby version of the IDBQMsgs interface.
 * <p>
 * It keeps the database queue message ids of the standby in memory and tracks
 * which tracking numbers are waiting to be informed when their status changes.
 * Until recovery is complete, status requests are answered with 2 and the
 * tracking number is remembered; once recovery completes, all waiting tracking
 * numbers are informed. During a dynamic sync, the waiting tracking numbers are
 * kept aside so that new requests do not mix with the earlier ones.
 */
public class StandbyDBQMsgs extends DebugObject implements IDBQMsgs {
	/**
	 * This is the map of database queue message ids.
	 * Access is serialized on this map since status requests and updates
	 * can occur concurrently from multiple threads.
	 */
	private SortedMap m_dbQMsgs;
	/** These are the trackingNumbers we should inform when something changes. */
	private HashMap m_trackingNumsToInform;
	/** These are the trackingNumbers that were waiting when the sync began. */
	private HashMap m_backupTrackingNumsToInform;
	/** These are the events for the waiting trackingNumbers resolved during dyn sync. */
	private HashMap m_syncTrackingNumsToInform;
	/** Tracking numbers whose delete status has been marked once. */
	private HashMap m_deleteStatus;
	/** This is the demultiplexer to use to queue the events. */
	private ReplicationDemultiplexer m_demux;
	/** This indicates if we are in sync. */
	private boolean m_inSync = false;
	/** Set once recovery is complete, so status requests no longer get queued. */
	private boolean m_recoveryComplete = false;
	/** Used for debugging only. */
	private long m_numCalls;

	/**
	 * Constructor:
	 * 
	 * @param db
	 *            is the database to read the queue message ids from.
	 * @param demux
	 *            is the demultiplexer to use to queue the events.
	 * @throws EDatabaseException
	 */
	public StandbyDBQMsgs(BrokerDatabase db, ReplicationDemultiplexer demux) throws EDatabaseException {
	    super("StandbyDBQMsgs");
        // The map is wrapped as synchronized, yet every compound step below still locks on it so
        // that checks and updates stay atomic together.
        m_dbQMsgs = Collections.synchronizedSortedMap(db.getIPtpDBQ().getAllQMessageIds());
        m_demux = demux;
        m_trackingNumsToInform = new HashMap();
        m_deleteStatus = new HashMap();
    }

	/**
	 * Method to get the maximum database queue message tracking number.
	 * 
	 * @return the highest tracking number, or -1 if there is none
	 */
	public long getMaxTrackingNumber() {
		synchronized (this.m_dbQMsgs) {
			if (this.m_dbQMsgs.isEmpty()) {
				return -1;
			}
			// Keys are the boxed tracking numbers, so the last key of the sorted map is the
			// highest one.
			return ((Long) this.m_dbQMsgs.lastKey()).longValue();
		}
	}

	/**
	 * Method to get the minimum database queue message tracking number.
	 * 
	 * @return the lowest tracking number, or -1 if there is none
	 */
	public long getMinTrackingNumber() {
		synchronized (this.m_dbQMsgs) {
			if (this.m_dbQMsgs.isEmpty()) {
				return -1;
			}
			// The first key of the sorted map is the lowest tracking number.
			return ((Long) this.m_dbQMsgs.firstKey()).longValue();
		}
	}
	
	/**
	 * This method is called after recovery of the link and messages.
	 * Here we notify the waiting trackingNumbers.
	 */
	public void completeRecovery() {
	    synchronized (this.m_dbQMsgs) {
	        if (this.checkDebugFlags(64)) {
	            int bt= ((this.m_backupTrackingNumsToInform != null) ? this.m_backupTrackingNumsToInform.size() : 0);
	            int st= ((this.m_syncTrackingNumsToInform != null) ? this.m_syncTrackingNumsToInform.size() : 0);
	            this.debug("CompleteRecovery: m_dbQMsgs= " + this.m_dbQMsgs.size() + 
	                    "; m_trackingNumsToInform= " + this.m_trackingNumsToInform.size() +
	                    "; m_backupTrackingNumsToInform= " + bt +
	                    "; m_syncTrackingNumsToInform= " + st + 
	                    "; m_deleteStatus= " + this.m_deleteStatus.size());
	        }
	        
	        /*
	         * First inform the waiting trackingNumbers of the messages we do
	         * have, so they are not told later that the message is missing.
	         */
	        for (Iterator savedIter= this.m_dbQMsgs.values().iterator(); savedIter.hasNext();) {
	            // Keys and values are the same Long, so iterating the values yields the tracking
	            // numbers.
	            Long value = (Long)savedIter.next();
	            // Each waiter whose message is held is told 0 here and removed, so the later
	            // blanket "not present" pass cannot reach it.
	            this.informWaitingTrackingNums(value, (short)0);
	        }
	        
	        // Only during a sync do the backup and sync maps exist; outside a sync both are null.
	        if (this.m_inSync) {
	            /*
	             * Queue the events resolved during the sync.
	             */
	            if (m_syncTrackingNumsToInform != null && m_syncTrackingNumsToInform.size() > 0) {
	                for (Iterator iter = m_syncTrackingNumsToInform.values().iterator(); iter.hasNext();) {
	                    // These events were built while the sync ran but held back until now, so
	                    // earlier waiters are told only once recovery completes.
	                    m_demux.getEventQueue().forceEnqueue((LogEvent)iter.next());
	                }
	            }        
	            
	            /*
	             * The rest of the ones waiting before the sync are not present.
	             */
	            if (m_backupTrackingNumsToInform != null && m_backupTrackingNumsToInform.size() > 0) {
                    // Any earlier waiter still left matched no held message, so all of them get
                    // status 1 in one event.
                    informAllTrackingNums(m_backupTrackingNumsToInform, (short)1);
	            }
	        }
	        
	        /*
	         * Now process the new list; what remains is not present.
	         */
	        if (m_trackingNumsToInform.size() > 0) {
                // Waiters left after the pass above have no message in the map, so they are told 1
                // together.
                informAllTrackingNums(m_trackingNumsToInform, (short)1);
	        }
	        
	        // Set before the reset so that later status calls answer 0 or 1 directly instead of
	        // queuing again.
	        this.m_recoveryComplete= true;
	        
	        // Clears the waiter maps only after every pending event has been enqueued.
	        this.reset();
	    }
	}
	
	/**
	 * Clears the waiting trackingNumbers and delete status and leaves the sync state.
	 */
	public void reset() {
		// Runs without the map lock; callers other than completeRecovery must keep this from
		// racing with status or cancelInfo.
		this.m_trackingNumsToInform.clear();
		this.m_deleteStatus.clear();
        this.m_syncTrackingNumsToInform= null;
        this.m_backupTrackingNumsToInform= null;
		this.m_inSync= false;
	}

	/**
	 * Toggles the delete status of the tracking number.
	 * 
	 * @param trackingNum
	 *            the trackingNumber to check.
	 * @return true if the tracking number was already marked (the mark is
	 *         cleared), false if it was not (it is now marked)
	 */
	public boolean deleteStatus(long trackingNum) {
	    synchronized (this.m_dbQMsgs) {
		    Long value= new Long(trackingNum);
			// A mark exists only between two calls, so marks alternate: first call false, second
			// true, third false again.
			Object result= this.m_deleteStatus.remove(value);
			boolean ret= false;
			if (result != null) {
				ret= true;
			}
			else {
				// Key and value are the same Long; only presence matters.
				this.m_deleteStatus.put(value, value);
				ret= false;
			}
			
			this.checkDebug();
			return ret;
	    }
	}

    /**
     * Returns the status of the tracking number and optionally contains
     * functionality to inform them when there is a change.
     * 
     * @param trackingNum
     *            the trackingNumber to check.
     * @param inform
     *            a boolean stating whether the trackingId will be informed when
     *            status changes.
     * @return short 0 if the message is present, 1 if it is not, 2 while
     *         recovery is not complete
     */
    public short status(long trackingNum, boolean inform) {
        synchronized (this.m_dbQMsgs) {
            this.checkDebug();
            
            // Before recovery the answer is always 2; with inform set, the number is remembered
            // and later answered by completeRecovery or add.
            if (!this.m_recoveryComplete) {
                if (inform) {
                    Long trackingObj = new Long(trackingNum);
                    // A duplicate request for the same number overwrites the entry, so it is
                    // informed only once.
                    this.m_trackingNumsToInform.put(trackingObj, trackingObj);
                }
                return 2;
            }
            
            Long tracking= new Long(trackingNum);
            if (this.m_dbQMsgs.containsKey(tracking)) {
                return 0;
            }
            return 1;
        }
    }

	/**
	 * Method to cancel waiting for messages for the specified trackingId.
	 * 
	 * @param tracking
	 *            is the id for which nomore status is required.
	 */
	public void cancelInfo(long tracking) {
		synchronized (this.m_dbQMsgs) {
			Long trackingObj = new Long(tracking);
			this.m_trackingNumsToInform.remove(trackingObj);
			// The backup and sync maps exist only while m_inSync is true, so they are touched only
			// then.
			if (this.m_inSync) {
				this.m_backupTrackingNumsToInform.remove(trackingObj);
				// Dropping a resolved event here keeps completeRecovery from enqueuing it for a
				// cancelled waiter.
				this.m_syncTrackingNumsToInform.remove(trackingObj);
			}
			this.checkDebug();
		}
	}
	
    /**
     * Remove the tracking number from the in-memory map.
     * 
     * @param trackingNum
     *            This is the trackingNum to remove.
     */
    public void remove(long trackingNum) {
        synchronized (this.m_dbQMsgs) {
            Long trackingObj = new Long(trackingNum);
            // Removes the id without informing any waiter, unlike deleteReplicated.
            this.m_dbQMsgs.remove(trackingObj);
            this.checkDebug();
        }
    }

    /**
     * Removes a replicated deleted record. If its delete status was already
     * marked, the waiting trackingNumbers are informed that it is not present.
     * 
     * @param tracking
     *            is the trackingNumber to delete.
     */
    public void deleteReplicated(long tracking) {
        synchronized (this.m_dbQMsgs) {
            Long trackingObj = new Long(tracking);
            this.m_dbQMsgs.remove(trackingObj);
            // Waiters are told 1 only on the second of a matched pair of delete calls for the same
            // number.
            if (this.deleteStatus(tracking)) {
                this.informWaitingTrackingNums(trackingObj, (short)1);
            }
            this.checkDebug();
        }
    }

    /**
     * This method removes a batch of messages from the queue.
     * 
     * @param from
     *            starting id of the range to be removed.
     * @param to
     *            ending id of the range to be removed (inclusive).
     * @return int is the number of removed elements
     */
    public int removeBatch(long from, long to) {
        int ct= 0;
        synchronized (this.m_dbQMsgs) {
            // Turns the inclusive end into subMap's exclusive bound; for from=5, to=9 the keys 5
            // through 9 are removed. When to is Long.MAX_VALUE the addition wraps to a negative
            // bound.
            to = to + 1; // subMap's upper bound is exclusive
            SortedMap subMap = this.m_dbQMsgs.subMap(new Long(from), new Long(to));
            for (Iterator iter=subMap.values().iterator(); iter.hasNext(); ) {
                Long msg = (Long)iter.next();        
                // Removing through the view iterator removes the entries from the backing map as
                // well.
                iter.remove();
                ct++;
            }
            this.checkDebug();
        }
        return ct;
    }

    /**
     * Add the tracking number to the in-memory map.
     * 
     * @param trackingNum
     *            new trackingNumber to add.
     */
    public void add(long trackingNum) {
        synchronized (this.m_dbQMsgs) {
            Long tracking= new Long(trackingNum);
            // Adding an id already present replaces the same value and is harmless.
            this.m_dbQMsgs.put(tracking, tracking);
            // Any waiter for this number is told it is present and removed, so it is informed only
            // once.
            this.informWaitingTrackingNums(tracking, (short)0);
            this.checkDebug();
        }
    }

	/**
	 * This method is a fast implementation of size.
	 * 
	 * @return int is the size.
	 */
	public int size() {
		// No lock is needed for a single call on the synchronized map.
		return this.m_dbQMsgs.size();
	}

	/**
	 * Method: This is called before synching starts. The currently waiting
	 * trackingNumbers are kept aside and new maps are started for the sync.
	 */
	public void syncBegin() {
		synchronized (this.m_dbQMsgs) {
		    if (this.checkDebugFlags(64)) {
		        int bt= ((this.m_backupTrackingNumsToInform != null) ? this.m_backupTrackingNumsToInform.size() : 0);
		        int st= ((this.m_syncTrackingNumsToInform != null) ? this.m_syncTrackingNumsToInform.size() : 0);
		        this.debug("SyncBegin (beforeReset): m_dbQMsgs= " + this.m_dbQMsgs.size() + 
		                "; m_trackingNumsToInform= " + this.m_trackingNumsToInform.size() +
		                "; m_backupTrackingNumsToInform= " + bt +
		                "; m_syncTrackingNumsToInform= " + st + 
		                "; m_deleteStatus= " + this.m_deleteStatus.size());
		    }
			this.m_inSync = true;
			// The same map object moves to the backup; no copy is made, so earlier waiters stay
			// there only.
			this.m_backupTrackingNumsToInform = this.m_trackingNumsToInform;
			/*
			 * m_backupTrackingNumsToInform now holds the map with
			 * the waiting trackingNumbers to be informed.
			 */
			/* No sense cleaning it out */
			this.m_deleteStatus = new HashMap();
	
			/*
			 * m_trackingNumsToInform needs to be set to a new value
			 * so new requests for status are kept apart from the earlier ones.
			 */
			this.m_trackingNumsToInform = new HashMap();
			/*
			 * Collects the events for earlier waiters resolved during the sync.
			 */
			this.m_syncTrackingNumsToInform = new HashMap();
            if (this.checkDebugFlags(64)) {
                int bt= ((this.m_backupTrackingNumsToInform != null) ? this.m_backupTrackingNumsToInform.size() : 0);
                int st= ((this.m_syncTrackingNumsToInform != null) ? this.m_syncTrackingNumsToInform.size() : 0);
                this.debug("SyncBegin (afterReset): m_dbQMsgs= " + this.m_dbQMsgs.size() + 
                        "; m_trackingNumsToInform= " + this.m_trackingNumsToInform.size() +
                        "; m_backupTrackingNumsToInform= " + bt +
                        "; m_syncTrackingNumsToInform= " + st + 
                        "; m_deleteStatus= " + this.m_deleteStatus.size());
            }
         } /* end synchronized */
	}

	/**
	 * Method: This is called after synching ends. It leaves the sync state
	 * and drops the maps kept for the sync.
	 */
	public void syncEnd() {
        synchronized (this.m_dbQMsgs) {
            if (this.m_inSync) {
                if (this.checkDebugFlags(64)) {
                    int bt= ((this.m_backupTrackingNumsToInform != null) ? this.m_backupTrackingNumsToInform.size() : 0);
                    int st= ((this.m_syncTrackingNumsToInform != null) ? this.m_syncTrackingNumsToInform.size() : 0);
                    this.debug("SyncEnd (beforeReset): m_dbQMsgs= " + this.m_dbQMsgs.size() + 
                            "; m_trackingNumsToInform= " + this.m_trackingNumsToInform.size() +
                            "; m_backupTrackingNumsToInform= " + bt +
                            "; m_syncTrackingNumsToInform= " + st + 
                            "; m_deleteStatus= " + this.m_deleteStatus.size());
                }
                // Earlier waiters still in the backup map are dropped here without being informed.
                this.m_inSync = false;
                this.m_syncTrackingNumsToInform = null;
                this.m_backupTrackingNumsToInform = null;

                /*
                 * m_trackingNumsToInform simply continues on as before.
                 */
                if (this.checkDebugFlags(64)) {
                    int bt= ((this.m_backupTrackingNumsToInform != null) ? this.m_backupTrackingNumsToInform.size() : 0);
                    int st= ((this.m_syncTrackingNumsToInform != null) ? this.m_syncTrackingNumsToInform.size() : 0);
                    this.debug("SyncEnd (afterReset): m_dbQMsgs= " + this.m_dbQMsgs.size() + 
                            "; m_trackingNumsToInform= " + this.m_trackingNumsToInform.size() +
                            "; m_backupTrackingNumsToInform= " + bt +
                            "; m_syncTrackingNumsToInform= " + st + 
                            "; m_deleteStatus= " + this.m_deleteStatus.size());
                }
            }
        }
	}

    /**
     * Inform any waiting trackingNumbers, then remove them, so each is
     * notified only once.
     */
    private void informWaitingTrackingNums(Long tracking, short status) {
        synchronized (this.m_dbQMsgs) {
            if (this.m_trackingNumsToInform.size() > 0) {
                // remove both tests and clears in one step, so a tracking number is never informed
                // twice.
                Object hasTracker= this.m_trackingNumsToInform.remove(tracking);
                if (hasTracker != null) {
                    DBQMsgUpdateEvt evt= new DBQMsgUpdateEvt(tracking, status);
                    m_demux.getEventQueue().forceEnqueue(evt);
                }
            }
            // The size check is made only after m_inSync, because the backup map is null outside a
            // sync.
            if (this.m_inSync && this.m_backupTrackingNumsToInform.size() > 0) {
                Object hasTracker= this.m_backupTrackingNumsToInform.remove(tracking);
                if (hasTracker != null) {
                    DBQMsgUpdateEvt evt= new DBQMsgUpdateEvt(tracking, status);
                    // During a sync the event is stored rather than enqueued; completeRecovery
                    // enqueues it later.
                    this.m_syncTrackingNumsToInform.put(tracking, evt);
                }
            }
        }
    }

    private void informAllTrackingNums(HashMap trackingNums, short status) {
        synchronized (this.m_dbQMsgs) {
            // The clone keeps the event's map apart from the caller's map, which reset clears
            // right after.
            DBQMsgUpdateEvt evt= new DBQMsgUpdateEvt((HashMap)trackingNums.clone(), status);
            m_demux.getEventQueue().forceEnqueue(evt);
        }
    }
	
	/**
	 * Method returns an iterator over the trackingIds stored.
	 * @return Iterator
	 */
	public Iterator getAllIds() {
		synchronized (this.m_dbQMsgs) {
			return new ArrayList(this.m_dbQMsgs.keySet()).iterator();
		}
	}
	
    /**
     * Logs the map sizes every 10000 calls while debug flag 64 is set, then restarts the count.
     */
    private void checkDebug() {
        if (this.checkDebugFlags(64)) {
            this.m_numCalls++;
            if (this.m_numCalls % 10000 == 0) {
                int bt= ((this.m_backupTrackingNumsToInform != null) ? this.m_backupTrackingNumsToInform.size() : 0);
                int st= ((this.m_syncTrackingNumsToInform != null) ? this.m_syncTrackingNumsToInform.size() : 0);
                this.debug("10000 calls: m_dbQMsgs= " + this.m_dbQMsgs.size() + 
                        "; m_trackingNumsToInform= " + this.m_trackingNumsToInform.size() +
                        "; m_backupTrackingNumsToInform= " + bt +
                        "; m_syncTrackingNumsToInform= " + st + 
                        "; m_deleteStatus= " + this.m_deleteStatus.size());
                this.m_numCalls= 0;
            }
        }
    }

    /**
     * Clears and drops the Db Q Msgs map.
     */
    public void resetDbQMsgs() {
    	// After this the field is null, and every other method that uses the map will fail.
    	m_dbQMsgs.clear();
    	m_dbQMsgs = null;
    }
}
