package com.bradetec.lm.impl;

import com.bradetec.lm.DeadlockException;
import com.bradetec.lm.ILockManager;
import com.bradetec.lm.LockTimeoutException;
import com.bradetec.lm.LockWaitInterruptedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class LockManager implements ILockManager
{
    /*
     * The deadlock strategy can be one of 3 values:
     *
     * DEADLOCK_STRATEGY_CONTINUOUS
     * A deadlock search is performed as soon as a lock request has to wait, and the
     * lock request is denied with a DeadlockException if a cycle is found.
     *
     * DEADLOCK_STRATEGY_PERIODIC
     * A lock request with a long enough timeout waits for m_deadlockWait milliseconds,
     * then signals the deadlock detection to perform a deadlock search and keeps waiting
     * for the remaining timeout.
     *
     * DEADLOCK_STRATEGY_TIMEOUT
     * A deadlock search is not performed. The lock request is denied only if the lock
     * timeout expires.
     */

    private static final String PARM_DEADLOCK_STRATEGY = "DEADLOCK_STRATEGY";
    private static final String STR_DEADLOCK_STRATEGY_PERIODIC = "PERIODIC";
    private static final String STR_DEADLOCK_STRATEGY_CONTINUOUS = "CONTINUOUS";
    private static final String STR_DEADLOCK_STRATEGY_TIMEOUT = "TIMEOUT";

    // Time in milliseconds a lock request waits before a deadlock search is started
    // with DEADLOCK_STRATEGY_PERIODIC.
    private static final String PARM_DEADLOCK_WAIT = "DEADLOCK_WAIT";

    // Enable debugging
    private static final String PARM_DEBUG_LOCKS = "DEBUG_LOCKS";

    /** Manages the locking rules */
    private ILockingRules m_lockingRules;

    private static final int DEADLOCK_STRATEGY_CONTINUOUS = 1;
    private static final int DEADLOCK_STRATEGY_PERIODIC = 2;
    private static final int DEADLOCK_STRATEGY_TIMEOUT = 3;
    private static final int DEADLOCK_STRATEGY_DEFAULT = DEADLOCK_STRATEGY_CONTINUOUS;
    private int m_deadlockStrategy;

    private static final long DEADLOCK_WAIT_DEFAULT = 10000;
    private long m_deadlockWait;

    // with DEADLOCK_STRATEGY_PERIODIC, a finite lock timeout is raised to at least
    // m_deadlockWait + m_deadlockDelay milliseconds so that the request keeps waiting
    // for a while after the deadlock search was started.
    private long m_deadlockDelay= 3000;

    // name assigned to the lock manager (currently the db name)
    private String m_name;

    // All locks, with the lockId used as a key and the Lock as the Value
    private HashMap m_locks = new HashMap();

    // All requestors, with the requestor used as a key and its RequestorLocks as the Value
    private HashMap m_clients = new HashMap();

    private DeadlockDetection m_deadlockDetection;

    // enable debugging
    private boolean DEBUG = false;

    public LockManager( String name ) {
        this( name, null );
    }


    /**
     * Parameter values are cast without checks: the strategy must be a String, the wait a Long and
     * the debug flag a Boolean, or a ClassCastException is thrown.
     */
    public LockManager( String name, HashMap parameters ) {

        m_name= name;

        if (parameters == null)
            parameters = new HashMap();

        // initialize the deadlock strategy and the deadlock wait time
        String parm = (String)parameters.get(PARM_DEADLOCK_STRATEGY);
        if (parm != null) {
            if (parm.equals(STR_DEADLOCK_STRATEGY_PERIODIC))
                m_deadlockStrategy = DEADLOCK_STRATEGY_PERIODIC;
            else if (parm.equals(STR_DEADLOCK_STRATEGY_CONTINUOUS))
                m_deadlockStrategy = DEADLOCK_STRATEGY_CONTINUOUS;
            else if (parm.equals(STR_DEADLOCK_STRATEGY_TIMEOUT))
                m_deadlockStrategy = DEADLOCK_STRATEGY_TIMEOUT;
            else
                throw new Error("Unrecognized deadlock strategy " +  parm);
        } else {
            m_deadlockStrategy = DEADLOCK_STRATEGY_DEFAULT;
        }
        Long deadlockWait = (Long)parameters.get(PARM_DEADLOCK_WAIT);
        if (deadlockWait != null)
            m_deadlockWait = deadlockWait.longValue();
        else
            m_deadlockWait = DEADLOCK_WAIT_DEFAULT;

        // Determine if lock debugging is required
        Boolean debugLocks = (Boolean)parameters.get(PARM_DEBUG_LOCKS);
        if (debugLocks != null) {
            DEBUG= debugLocks.booleanValue();
            if (DEBUG)
                debug("Constructor; DEBUG_LOCKS set in db parameters; DEBUG= " + DEBUG);
        }
        // The system property is checked only when the parameters did not enable debugging, so
        // either source can turn it on but not off.
        if (DEBUG == false) {
            DEBUG = Boolean.getBoolean(PARM_DEBUG_LOCKS);
            if (DEBUG)
                debug("Constructor; PARM_DEBUG_LOCKS property set; DEBUG= " + DEBUG);
        }

        if (DEBUG) {
            String strategy = null;
            if (m_deadlockStrategy == DEADLOCK_STRATEGY_CONTINUOUS)
                strategy = "DEADLOCK_STRATEGY_CONTINUOUS";
            else if (m_deadlockStrategy == DEADLOCK_STRATEGY_PERIODIC)
                strategy = "DEADLOCK_STRATEGY_PERIODIC";
            else if (m_deadlockStrategy == DEADLOCK_STRATEGY_TIMEOUT)
                strategy = "DEADLOCK_STRATEGY_TIMEOUT";

            debug("Constructor; m_deadlockStrategy= " + strategy +
                " m_deadlockWait= " + m_deadlockWait + " Db= " + name);
            debug("Constructor; DEBUG= " + DEBUG);
        }

        m_deadlockDetection = new DeadlockDetection(this);

        // Instantiate the mode locking rules
        m_lockingRules= new CRWLockingRules();
    }


    /**
     * Try to acquire a Lock in Read mode without waiting.
     * Returns false if the Lock does not exist, if the requestor holds no locks,
     * or if the lock cannot be acquired.
     */
    public boolean validateAndLock(Object lockId, int lockMode, Object requestor)
    {
        // Only public mode 1 is accepted; any other value throws an Error before the lock table is
        // touched.
        if (lockMode != 1)
            throw new Error("validateAndLock: lock mode must be read");
        int internalLockMode = m_lockingRules.getInternalLockMode(lockMode);
        synchronized(this) {
            if (DEBUG) {
                debug("validateAndLock: trying lockId= " + lockId + " requestor= " + requestor);
            }

            Lock lock = getLock(lockId);
            if (lock == null)
                return false;

            // Get the LockOwner if one is assigned to this requestor.
            RequestorLocks owner = getRequestorLocks(requestor);
            if (owner == null)
                return false;

            // This never creates the Lock or the requestor entry, so a false result leaves both
            // maps unchanged.
            return lock.validateAndAcquireLock(internalLockMode, owner);
        }
    }


    /**
     * Attempts to acquire a lock in the requested mode.<br>
     * If the lock request is granted immediately, the call returns.<br>
     * If the lock cannot be granted, the call waits for locks that
     * conflict with the caller's to be released based on the timeout value.
     * If a timeout of 0 is used, the call fails immediately.
     * If a timeout of -1 was used, the call waits until conflicting locks are released.
     * If a non-0 timeout was used, the call waits for the specified timeout
     * interval for conflicting locks to be released.
     * If the lock cannot be granted before the time-out expires, a LockTimeoutException
     * is issued.
     *
     * @param lockId object used to uniquely identify a lock.
     * @param lockMode the type of lock requested.
     * @param timeout the maximum time to wait for lock request to be granted.
     * @param requestor The owner of the requested Lock used to validate that locks are not
     * requested twice on the same Lock using 2 different threads.
     * @param lockKind Lock Kind
     * @param lockDescription optional lock description
     *
     * @throws LockTimeoutException if the lock could not be obtained in the given time.
     * @throws LockWaitInterruptedException if the lock wait is interrupted.
     * @throws DeadlockException if the lock was rejected because it caused a deadlock.
     */
    public void lock(Object lockId, int lockMode, long timeout, Object requestor, int lockKind, String lockDescription) throws LockTimeoutException, LockWaitInterruptedException, DeadlockException
    {
        int internalLockMode = m_lockingRules.getInternalLockMode(lockMode);
        // Only -1, meaning wait indefinitely, is accepted among negative timeouts.
        if (timeout < 0 && timeout != -1)
            throw new IllegalArgumentException("LockManager.Lock: incorrect timeout: " + timeout);

        LockRequest request= null;
        synchronized(this) {
            if (DEBUG) {
                debug("lock: trying to acquire lockId= " + lockId + " requestor= " + requestor + " " +
                    Thread.currentThread().getName());
            }

            // get the Lock, creating it if necessary.
            Lock lock = getLock(lockId, true, lockKind, lockDescription);

            // Validate that there are no concurrent lock requests for the same
            // Lock and requestor. This is an invalid use of the Lock Manager.
            validateNoConcurrentLockRequests(lock, requestor);

            // get the list of locks that belong to this requestor
            RequestorLocks owner = getRequestorLocks(requestor, true);

            // attempt to acquire a lock; a request is returned if it cannot be acquired immediately.
            request = lock.acquire(internalLockMode, owner);

            // A null request means the lock was granted at once; only a waiting request needs the
            // timeout, deadlock and waiter handling below.
            if (request != null) {
                // The lock request is waiting, and need to do work depending on the deadlock strategy.

	            if (timeout == 0) {
	            	// perform immediate abort of request by removing it from the queue, which will
	            	// also ensure that we are not leaving a stale request.
	            	cancelWaitingReq(request, LockRequest.REQ_STATUS_DENIED_TIMEOUT);
	            	throw new LockTimeoutException();
	            }

                if (DEBUG)
                    lock.printAllLockInfo();

                // The search runs while this monitor is still held, so the wait-for graph cannot
                // change before the request is cancelled.
                if (m_deadlockStrategy == DEADLOCK_STRATEGY_CONTINUOUS) {
                    // if the DEADLOCK_STRATEGY_CONTINUOUS is used, perform a deadlock search immediately.
                    // if the deadlock search detects a deadlock, the request is denied.
                    ArrayList v= m_deadlockDetection.findCycles(owner, false);
                    if (v.size() > 0) {
                        // cycle detected; reject the lock request and throw exception.
                        if (DEBUG) {
                            debug("lock: DEADLOCK_STRATEGY_CONTINUOUS  found a deadlock");
                            m_deadlockDetection.printCycle((ArrayList)v.get(0));
                        }
                        // The request must be cancelled before throwing; otherwise it stays queued
                        // and could later be granted to a caller that already got a
                        // DeadlockException.
                        cancelWaitingReq(request, LockRequest.REQ_STATUS_DENIED_DEADLOCK);
                        throw new DeadlockException();
                    }
                }

                // The lock request is waiting; set the waiter Thread in the LockRequest.
                request.setWaiter(Thread.currentThread());
            }
        }

        // The wait runs outside this monitor so that unlocking threads can enter and grant the
        // request.
        if (request != null) {
            // The lock request is waiting.
            // Perform different types of lock waits based on the deadlock strategy.
            try {
				// Only the periodic strategy, with a wait that can outlast m_deadlockWait, goes
				// through the two-phase wait; a finite timeout of m_deadlockWait or less, and
				// every wait under the other strategies, waits once for the full timeout.
				if ((m_deadlockStrategy == DEADLOCK_STRATEGY_PERIODIC) && ((timeout == -1) || (timeout > m_deadlockWait))) {

					// wait for lock if the timeout is longer than the time before a deadlock search.
					performLockWaitWithDeadlockDetection(request, timeout);

				} else {

					// perform Lock Wait.
					performLockWait(request, timeout, true);

				}
            } finally {
                // The waiter is cleared on every exit, including exceptions, so a later request
                // from the same requestor on another thread is not rejected as concurrent.
                request.setWaiter(null);
            }
        }

        if (DEBUG) {
            debug("lock: Locked lockId= " + lockId + " requestor= " + requestor +
                " mode= " + Lock.getStringMode(internalLockMode)
                + " numRequestors= " + getNumRequestors() + " numLocks= " + getNumLocks());
        }
    }


    /**
     * The lock wait code shared by the different strategies.
     * Returns true if the request was granted; if it was not and throwTimeoutException
     * is set, a LockTimeoutException is thrown.
     */
    private boolean performLockWait( LockRequest request, long timeout, boolean throwTimeoutException ) throws LockTimeoutException, LockWaitInterruptedException, DeadlockException {
        // The completed flag separates a normal return, including a timeout when
        // throwTimeoutException is false, from an exception, which must remove the request from
        // the queue.
        boolean rc = false;
        boolean completed = false;
        try {
            if (DEBUG) {
                debug("performLockWait: Waiting for Lock: lockId= " + request.getLock().getLockId()
                    + " requestor= " + request.getOwner()
                    + " mode= " + Lock.getStringMode(request.getRequestedMode()) );
            }
            rc = request.waitForLock(timeout);
            if (!rc && throwTimeoutException) {
                throw new LockTimeoutException();
            }
            completed = true;
        } finally {
            // Reached on LockTimeoutException, interruption or a DeadlockException from the wait;
            // the request is cancelled so the Lock's queue holds no request with no thread behind
            // it.
            if (!completed) {
                // If we arrived here from an exception, remove the wait request from Lock wait queue.
                cancelWaitingReq(request, LockRequest.REQ_STATUS_CANCELLED);
            }
        }
        return rc;
    }


    /**
     * This version of the lock wait is used by the DEADLOCK_STRATEGY_PERIODIC strategy.
     * It waits for the lock for m_deadlockWait milliseconds, at which point it
     * signals the deadlock detection to perform a deadlock search; after that, it continues
     * waiting for the remaining timeout until the lock is granted or the remaining timeout
     * expires, in which case a timeout exception is thrown.
     */
    private void performLockWaitWithDeadlockDetection( LockRequest request, long timeout ) throws LockTimeoutException, LockWaitInterruptedException, DeadlockException
    {
        if (DEBUG) {
            debug("performLockWaitWithDeadlockDetection: Waiting for Lock: lockId= "
                + request.getLock().getLockId()
                + " requestor= " + request.getOwner()
                + " mode= " + Lock.getStringMode(request.getRequestedMode()) );
        }

        long remainingTimeout = timeout;

        // With the defaults of 10000 and 3000, a finite timeout of 5000 is raised to 13000, so
        // 3000 ms of waiting remain after the search is signalled; without this the request could
        // time out before the search could deny it.
        if (remainingTimeout != -1 && remainingTimeout < m_deadlockWait+m_deadlockDelay) {
            // ensure the timeout lasts beyond the start of the deadlock search.
            remainingTimeout = m_deadlockWait + m_deadlockDelay;
        }

        // lock wait for m_deadlockWait; wait returns true if the request is granted.
        if (performLockWait(request, m_deadlockWait, false))
            return;

        // decrease the remaining timeout
        if (remainingTimeout != -1)
            remainingTimeout -= m_deadlockWait;

        // signal the deadlock detection to perform a deadlock search.
        m_deadlockDetection.startDeadLockSearch();

        // Wait for the remaining timeout for the lock request; if this times out, it throws a
        // timeout exception.
        performLockWait(request, remainingTimeout, true);
    }


    /**
     * Release the lock that corresponds to a lockId that belongs to the requestor.
     */
    public synchronized void unlock(Object lockId, Object requestor)
    {
        // The concurrency check runs before the null check; it returns at once for a null Lock, so
        // the order does not matter for unknown lockIds.
        Lock lock = getLock(lockId);
        // Validate that there are no concurrent lock requests for the same
        // Lock and requestor. This is an invalid use of the Lock Manager.
        validateNoConcurrentLockRequests(lock, requestor);
        if (DEBUG) {
            debug("Unlock:  starting; requestor= " + requestor + " lockId= " + lockId + " " +
                Thread.currentThread().getName());
        }
        if (lock == null)
            return;
        RequestorLocks clientLock = getRequestorLocks(requestor);
        if (clientLock != null) {
            // release the requested lock.
            lock.release(clientLock);

            // If the lock is free, remove it from the locks map
            if( lock.isFree() )
                m_locks.remove(lockId);

            // if the client does not have any locks left, remove it from the clients map
            if (clientLock.getCount() == 0) {
                // Requestor entries are dropped once their count reaches 0, so getNumRequestors
                // counts only requestors that still own requests.
                m_clients.remove(requestor);
            }
        }
    }


    /**
     * Mark for release the lock that corresponds to a lockId that belongs to the requestor.
     */
    public synchronized void markForRelease(Object lockId, Object requestor)
    {
        Lock lock = getLock(lockId);
        // Validate that there are no concurrent lock requests for the same
        // Lock and requestor. This is an invalid use of the Lock Manager.
        validateNoConcurrentLockRequests(lock, requestor);
        if (DEBUG) {
            debug("markForRelease:  starting; requestor= " + requestor + " lockId= " + lockId + " " +
                Thread.currentThread().getName());
        }
        if (lock == null)
            return;
        RequestorLocks clientLock = getRequestorLocks(requestor);
        if (clientLock != null) {
            // mark for release the requested lock.
            lock.markForRelease(clientLock);

            // If the lock is free, remove it from the locks map
            if( lock.isFree() )
                m_locks.remove(lockId);

            // if the client does not have any locks left, remove it from the clients map
            if (clientLock.getCount() == 0) {
                m_clients.remove(requestor);
            }
        }
    }


    /**
     * Remove a waiting request from its Lock, giving it the specified final status.
     */
    private synchronized void cancelWaitingReq(LockRequest request, int status)
    {
        Object lockId = request.getLock().getLockId();
        // The Lock is looked up again by id, because it may already have been freed and removed
        // from the map after the request was made.
        Lock lock = getLock(lockId);
        if (lock == null)
            return;
        Object requestor = request.getOwner();
        if (DEBUG) {
            debug("cancelWaitingReq:  starting; requestor= " + requestor + " lockId= " + lockId);
        }
        RequestorLocks clientLock = getRequestorLocks(requestor);
        if (clientLock != null) {
            lock.cancelWaitingReq(request, clientLock, status);

            // If the lock is free, remove it from the locks map
            if( lock.isFree() )
                m_locks.remove(lockId);

            // if the client does not have any locks left, remove it from the clients map
            if (clientLock.getCount() == 0) {
                m_clients.remove(requestor);
            }
        }
    }


    /**
     * Release all locks held by requestor without downgrading them.
     */
    public void unlockAll(Object requestor)
    {
    	unlockAll(requestor, false);
    }

    /**
     * Release all locks held by requestor. When downgrade is true, the granted locks are
     * downgraded according to the locking rules, except for locks marked for release,
     * which are always released without downgrade.
     */
    public synchronized void unlockAll(Object requestor, boolean downgrade)
    {
        RequestorLocks client = getRequestorLocks(requestor);
        if (client == null) {
            return;
        }
        // The list is cloned because releasing a Lock removes its request from the requestor's
        // list through grantedRequestReleased, which would break an iterator over the live list.
        LinkedList list = (LinkedList)client.getLocks().clone();
        int size = list.size();
        if (DEBUG) {
            debug("UnlockAll:  starting; requestor= " + requestor + " downgrade= " + downgrade+ " countLocks= " + size + " " +
                Thread.currentThread().getName() + " numRequestors= " + getNumRequestors() + " numLocks= " + getNumLocks());
        }
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            LockRequest request = (LockRequest)iter.next();
            Lock lock = request.getLock();

            // no downgrade if the lock is marked for release.
            boolean currDowngrade = downgrade;
            // A lock marked for release is always released completely, even when the caller asked
            // for a downgrade.
            if (request.getMarkedForRelease())
            {
            	currDowngrade = false;
            }

            // release the lock.
            lock.release(client, currDowngrade);
            if (DEBUG)
                debug("UnlockAll: requestor= " + requestor + " released " + lock.toString());
            // If the lock is free, remove it from the locks map
            if( lock.isFree() )
                m_locks.remove(lock.getLockId());
        }

        // if the client does not have any locks left, remove it from the clients map
        if (client.getCount() == 0) {
            m_clients.remove(requestor);
        }
        if (DEBUG)
            debug("UnlockAll completed for requestor= " + requestor + "; numRequestors= " + getNumRequestors() +
                    " numLocks= " + getNumLocks());
    }


    /**
     * Cancel all waiting lock requests of the requestor; the waiters are denied with
     * a deadlock status.
     */
    synchronized void cancelAllWaitingReq(Object requestor ) {

        if (DEBUG)
            debug("cancelAllWaitingReq; requestor= " + requestor);

        RequestorLocks clientLock = getRequestorLocks(requestor);
        if (clientLock == null)
            return;

        ArrayList waiting = clientLock.getWaitingRequests();
        int waitingReqCt = waiting.size();
        if (DEBUG) {
            debug("cancelAllWaitingReq; requestor= " + requestor + " waitingReqCt= " + waitingReqCt +
                " numRequestors= " + getNumRequestors() + " numLocks= " + getNumLocks());
        }

        // Each cancellation goes through cancelWaitingReq, which also drops freed Locks and empty
        // requestor entries.
        Iterator it = waiting.iterator();
        for(; it.hasNext();) {
            LockRequest request = (LockRequest)it.next();
            Lock lock = request.getLock();

            // cancel the waiting request for the lock.
            cancelWaitingReq(request, LockRequest.REQ_STATUS_DENIED_DEADLOCK);

            if (DEBUG)
                debug("cancelAllWaitingReq requestor= " + requestor + " releasedReqFor " + lock.toString() );
        }
    }


    /**
     * Called for each waiting lock being granted, so that the waiting request is removed
     * from the client's list of waiters.
     */
    void waitingRequestGranted(LockRequest req)
    {
        // This does not create a requestor entry; the request is ignored if its requestor has
        // already been removed.
        RequestorLocks clientLock = getRequestorLocks(req.getOwner(), false);
        if (clientLock != null)
            clientLock.endWaitRequest(req);
    }


    /**
     * Called for each granted lock being released, so that the request is removed from
     * the client's list of locks.
     */
    void grantedRequestReleased( LockRequest req ) {
        RequestorLocks clientLock = getRequestorLocks(req.getOwner(), false);

        if (clientLock != null) {
            clientLock.removeRequest(req);

            // if the client does not have any locks left, remove it from the clients map
            if (clientLock.getCount() == 0) {
                m_clients.remove(req.getOwner());
            }
        }
    }


    public synchronized int getNumLocks() {
        return m_locks.size();
    }


    public synchronized int getNumRequestors() {
        return m_clients.size();
    }


    public synchronized int getNumLocksForRequestor(Object requestor) {
        RequestorLocks client = getRequestorLocks(requestor);
        if (client == null)
            return 0;
        return client.getCount();
    }


    public synchronized int getNumWaiters(Object lockId) {
        Lock lock = getLock(lockId, false);
        if (lock == null)
            return 0;
        return lock.getCountWaiters();
    }


    public synchronized int getNumGranted(Object lockId) {
        Lock lock = getLock(lockId, false);
        if (lock == null)
            return 0;
        return lock.getCountGranted();
    }


    public synchronized int getLockMode(Object lockId, Object requestor) {
        Lock lock = getLock(lockId, false);
        if (lock == null)
            return 0;
        return m_lockingRules.getPublicLockMode(lock.getLockMode(requestor));
    }


    public synchronized boolean hasLock(Object lockId, Object requestor, int requestedLockMode) {
        Lock lock = getLock(lockId, false);
        if (lock == null)
            return false;
        return lock.hasLock(m_lockingRules.getInternalLockMode(requestedLockMode), requestor);
    }


    private Lock getLock(Object lockId) {
        return getLock(lockId, false);
    }


    /**
     * This and the four-argument form synchronize on the manager itself, so callers already
     * holding the monitor reenter it.
     */
    private synchronized Lock getLock(Object lockId, boolean create) {
        return getLock(lockId, create, 0, null);
    }


    /**
     * A created Lock is registered at once, so two callers with the same lockId always share one
     * Lock.
     */
    private synchronized Lock getLock(Object lockId, boolean create, int lockKind, String lockDescription) {
        Lock lock = (Lock)m_locks.get(lockId);
        if (lock == null && create == true) {
            lock = new Lock(lockId, this, lockKind, lockDescription);
            m_locks.put(lockId, lock);
        }
        return lock;
    }


    synchronized Object[] getLockRequestors() {
        // This returns a copy of the keys, so callers can iterate while the map changes.
        return m_clients.keySet().toArray();
    }


    private synchronized RequestorLocks getRequestorLocks(Object requestor, boolean create) {
        RequestorLocks clientLock = (RequestorLocks)m_clients.get(requestor);
        if (clientLock == null && create == true) {
            clientLock = new RequestorLocks(requestor);
            m_clients.put(requestor, clientLock);
        }
        return clientLock;
    }


    RequestorLocks getRequestorLocks(Object requestor) {
        return getRequestorLocks(requestor, false);
    }


    public synchronized void printLocks() {
        debug("Printing all Locks: Number of Locks= " + m_locks.size());
        for (Iterator iter= m_locks.keySet().iterator(); iter.hasNext();) {
            Object key= iter.next();
            ((Lock)m_locks.get(key)).printAllLockInfo();
        }
    }


    public synchronized void printRequestors() {
        debug("Printing all Clients: Number of clients= " + m_clients.size());
        for (Iterator iter= m_clients.keySet().iterator(); iter.hasNext();) {
            Object key= iter.next();
            ((RequestorLocks)m_clients.get(key)).printAllLocks();
        }
    }


    private void debug(String msg) {
        System.out.println("LockManager: " + msg);
    }
      

    /**
     * Validate that the requestor's request for the specified Lock is not being waited on
     * by another thread. Only one lock request per Lock and thread is supported.
     */
    private void validateNoConcurrentLockRequests( Lock lock, Object requestor )
    {
		if (lock == null)
			return;

		LockRequest request = lock.findRequestFromRequestor(requestor);

		// Only a request currently waited on by a different thread is rejected; the same thread or
		// a request with no waiter passes.
		if (request != null && request.getWaiter() != null && request.getWaiter() != Thread.currentThread()) {
			throw new Error(
				"Concurrent requests for the same Lock by threads in the same session are not supported");
		}
	}

    ILockingRules getLockingRules() {
        return m_lockingRules;
    }
}
