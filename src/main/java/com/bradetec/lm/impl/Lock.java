package com.bradetec.lm.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

public class Lock 
{	
    
	// lock modes  	
    final static int LOCK_MODE_NONE 	= 0;
	final static int LOCK_MODE_S		= 1; 
	final static int LOCK_MODE_X		= 2; 
	final static int LOCK_MODE_PERMIT	= 3;

	private Object 	m_lockId;
	private int 	m_grantedMode;
	private LockManager m_lm;
	private int m_objectType;
	private String m_className = null;
	
	// requests holding or waiting for this lock
	private LinkedList m_lockReq = new LinkedList();
	
	// requests waiting for lock
	private Vector m_waitingReq = new Vector();
		
	 Lock(Object id, LockManager lm, int objectType, String clsString)
	 {
		this.m_lockId = id;
	 	m_grantedMode = LOCK_MODE_NONE;
		m_lm = lm;
		m_objectType = objectType;
		m_className = clsString;
	 }
	

	Object getLockId() {
		return m_lockId;
	}


	// Return result of lock operation
	// Caller must be prepared to handle exceptions possibly
	// thrown by synchronized methods  

	LockRequest acquire(int mode, RequestorLocks requestor)
	{
		// return value is null if lock was granted immediately
		LockRequest returnValue = null;

		Object requestOwner = requestor.getRequestor();

		synchronized(this)
		{
			// if no one is using lock, we can lock
			if (isFree()) {

				LockRequest lokReq = new LockRequest( this, mode, requestOwner );

				// sets status to active, and adds the request to the lock
				lokReq.setStatus(1);
				m_lockReq.add(lokReq);

				// done
				m_grantedMode = mode;
				requestor.addRequest(lokReq);

				return returnValue;
			}

			// someone has lock on object
			LockRequest existingReq = findRequestFromRequestor(requestOwner);
			
			// already locked by this Requestor => ok, but check  
			if (existingReq != null) {
				synchronized(existingReq) {
					int newrequestmode = getConvertedLockMode(mode, existingReq.getMode());
					
					// Only a request in status 1 (granted) may be upgraded here; a status 2
					// request is already queued for conversion, so a second acquire by the same
					// owner throws instead of queueing twice.
					if (existingReq.getStatus() != 1)
					{
						throw new Error("Lock.acquireLock() called for Request in mode " + 
										LockRequest.getStringStatus(existingReq.getStatus()) + " previous request from "
										+ existingReq.getOwner() + " for this lock is in progress");
					}

					// mode is compatible with ones that granted at this moment
					if (isLockCompatible(newrequestmode, m_grantedMode))
					{
						// this lock request is ok right now, so we could grant it now and convert then

						existingReq.setMode(getMaxLockMode(newrequestmode, existingReq.getMode()));

						/*
						 * modify granted mode 
						 */
						m_grantedMode = getMaxLockMode(newrequestmode, m_grantedMode);
						return returnValue;
					
				} // isLockCompatible(newrequestmode, m_grantedMode)
					// lock is not compatible with already given lock
					else {
						// If cant grant this lock right now then put into waiting queue
						// Check other waiting requests of the lock to see 
						// if some of them can be granted 
						// After moving Requestor to waiting queue, if can acquire
						// then move Requestor request to active queue.
						// When lock is waiting for the grant, it can either be lock requests 
						// or converion.  We have to put convertion request prior to lock requests.
						
						if (getCountConversions() == 0)	{
							// no conversions are waiting, see if this conversion
							// is compatible with the other granted locks
							if (isConvertedLockCompatible(newrequestmode, existingReq)) {
								existingReq.setMode(getMaxLockMode(newrequestmode, existingReq.getMode()));
								
								/*
								 * modify granted mode 
								 */
								m_grantedMode = getMaxLockMode(newrequestmode, m_grantedMode);
								return returnValue;
							} else {
								
								// if the other granted locks only hold a permit, it can be released
								int modeWithoutThis = calculateGrantedModeWithoutThisReq(existingReq);
								if (isPermit(modeWithoutThis)) {									
									// release permit
									releasePermits(existingReq);
									existingReq.setMode(getMaxLockMode(newrequestmode, existingReq.getMode()));
									
									
									/*
									 * modify granted mode 
									 */
									m_grantedMode = getMaxLockMode(newrequestmode, m_grantedMode);
									return returnValue;
								} else {
								
									// if we cannot grant and cannot give permit - put it to waiting queue	
									existingReq.setStatus( 2 );
									existingReq.setConvertMode( newrequestmode );
									// addWaitingReq places status 2 requests after any other
									// conversions but ahead of every status 0 request, so
									// conversions are always tried first by grantWaitingRequests.
									addWaitingReq(existingReq);
									

									// let the Requestor know about the lock request so we can interrupt later
									requestor.beginWaitRequest(existingReq);

									return existingReq;
								}
							}
						} 
						else
						{
							// this lock is at least in proccess of being granted, so wait
							if (isPermit(existingReq.getCurrentGrantedMode())) {
								// A requestor that only holds a permit gives it up and waits as a
								// fresh request (status 0) for the full mode, rather than queueing
								// as a conversion ahead of the conversions already waiting.
								existingReq.setStatus( 0 );
								existingReq.setMode(mode);  
								// The permit this request held no longer counts, so the granted
								// mode must be rebuilt before the request is queued.
								recalculateGrantedMode();
								addWaitingReq(existingReq);
								
								// let the Requestor know about the lock request so we can interrupt later
								requestor.beginWaitRequest(existingReq);
	
								return existingReq;
							}
							else
							{
								// A conversion is already waiting here (getCountConversions() >
								// 0), so the queue is non-empty and firstElement() cannot throw.
								LockRequest firstReq = 
									(LockRequest)m_waitingReq.firstElement();
								if (isPermit(firstReq.getCurrentGrantedMode())) {
									// If the first waiting conversion only holds a permit, it is
									// turned back into a plain waiting request for its target
									// mode, so its permit stops blocking others.
									firstReq.setStatus(0);
									firstReq.setMode(firstReq.getConvertMode());
									firstReq.setConvertMode(LOCK_MODE_NONE);
									recalculateGrantedMode();
								}
								existingReq.setStatus( 2 );
								existingReq.setConvertMode( newrequestmode );
								addWaitingReq(existingReq);

	
								// let the Requestor know about the lock request so we can interrupt later
								requestor.beginWaitRequest(existingReq);

								return existingReq;
							}						
						}
					} 	
				}
			} else {
				// otherwise have to either grant lock, or queue up
				LockRequest lr = new LockRequest(this, mode, requestOwner );

				// A new requestor is granted immediately only if nobody is waiting; otherwise it
				// queues behind the waiters even when its mode is compatible, so waiters are not
				// starved.
				if (m_waitingReq.size() == 0) 
				{
					boolean lockgranted = false;
					if (isLockCompatible(mode, m_grantedMode)) {
						// if lock is compatible with already given ones
						lr.setStatus(1);
						m_lockReq.add(lr);
						/*
						 * modify granted mode 
						 */
						m_grantedMode = getMaxLockMode(mode, m_grantedMode);
						lockgranted = true;
					} 
					else 
					{
						// if lock is not compatible with lock granted 
						// but there is place for permit
						// then grant permit give lock granted
						if (isPermit(m_grantedMode)) {
							// if we have place for it - release current permits
							
							releasePermits(null);

							lr.setStatus(1);
							m_lockReq.add(lr);
							/*
							 * modify granted mode 
							 */
							m_grantedMode = getMaxLockMode(mode, m_grantedMode);
							lockgranted = true;
						}
					}
					if (lockgranted) {
						returnValue = null;
						requestor.addRequest(lr);
						return returnValue;
					}
				}
				
				// queue new request up for later grant
				lr.setStatus(0);
				// A waiting request sits in both lists: m_lockReq records all holders and waiters,
				// m_waitingReq only the queue order. getCountGranted relies on this by subtracting
				// one size from the other.
				m_lockReq.add(lr);
				addWaitingReq(lr);
				returnValue = lr;

				// The request is registered with the requestor even while waiting, so a later
				// release or cancel can find and remove it.
				requestor.addRequest(lr);
		
				// let the Requestor know about the lock request so we can interrupt later
				requestor.beginWaitRequest(lr);
				
				return returnValue;
			}		
		}
	}

	/**
	 * Succeeds only if this requestor already holds a granted request and the converted mode fits
	 * the current granted mode; it never queues or creates a request.
	 */
	synchronized boolean validateAndAcquireLock(int mode, RequestorLocks requestor) {
		boolean lockvalidated = false;
		Object requestOwner = requestor.getRequestor();
		
		// if no one is using lock return false
		if (isFree()) 
			return false;

		// someone has lock on object
		LockRequest existingReq = findRequestFromRequestor(requestOwner);
		
		// did not find by this Requestor
		if (existingReq == null) 
			return false;

		synchronized(existingReq) {
			int newrequestmode = getConvertedLockMode(mode, existingReq.getMode());

			if ((existingReq.getStatus() != 1) || 
					(!isLockCompatible(newrequestmode, m_grantedMode))) {
				return false;
			}
			else {
				// this lock request is ok right now, so we could grant it now and convert then

				existingReq.setMode(getMaxLockMode(newrequestmode, existingReq.getMode()));

				/*
				 * modify granted mode 
				 */
				m_grantedMode = getMaxLockMode(newrequestmode, m_grantedMode);
				lockvalidated = true;
			}
		}
		return lockvalidated;
	}
		
	/** 
	 * mark lock for release on commit
	 */
	synchronized void markForRelease(RequestorLocks requestor)
	{
		LockRequest lr = findRequestFromRequestor(requestor.getRequestor());

		if (lr == null)
			return;
		
		// A granted permit is dropped at once; any other request stays and is only flagged, so it
		// is kept until the next commit.
		if (lr.getStatus() == 1 &&
				isPermit(lr.getMode())) 
		{
			// permit goes immediately
			release(requestor, false);
		}
		else
		{
			// this request is not a permit, and will stick around until the next commit
			lr.setMarkedForRelease(true);
		}
	}
	
	void release(RequestorLocks requestor)
	{
		release(requestor, false);
	}
	

	// release lock for this transaction
	synchronized void release(RequestorLocks requestor, boolean downgrade)
	{
		LockRequest lr = findRequestFromRequestor(requestor.getRequestor());

		if (lr == null)
			return;
		
		// assume full removal until we determine otherwise
		boolean remove = true;
		boolean needcalc = true;
		// A request still in the wait queue is withdrawn with wait result 3 and is removed
		// completely, even if a downgrade was asked for.
		if (m_waitingReq.remove(lr))
		{
			lr.setWaitResult(3);
		}
		else if (downgrade)
		{
			// A downgrade to LOCK_MODE_NONE is treated as a full release.
			int mode = m_lm.getLockingRules().getDowngradedMode(lr.getCurrentGrantedMode());
			if (mode != LOCK_MODE_NONE)
			{
				// we have a downgrade. 
				
				remove = false;
				if (mode == lr.getCurrentGrantedMode())
				{
					// it didn't change. Leave it alone (avoid recalculation)
					needcalc = false;
				}
				else
				{
					lr.setMode(mode);
				}
			}
		}
		
		if (remove)
		{	m_lockReq.remove(lr);
			requestor.removeRequest(lr);
		}	

		// Downgrade can result in downgrade to the same level, in which case we don't change anything.
		if (!needcalc)
			return;
		
		// modify granted mode
		recalculateGrantedMode();

		// In case there are no waiters left
		if (m_waitingReq.size() == 0) {
			return;
		}

		// When removed lock and put some lock waiting into m_lockReq, or 
		// When removed permit or last of x locks and since lock status appears 
		// in sense of permit, try to give it to t least one of lock
		int countLKAfterRelease = grantWaitingRequests();

		// If there are no more of lock requests and cannot grant a lock
		// to some of waiters, try to grant permit
		if (countLKAfterRelease > 0) {
			return;
		}

		// The queue is known to be non-empty here because of the size check above.
		LockRequest firstReq = (LockRequest)m_waitingReq.firstElement();

		// if can grant permit
		int modeWithoutThis = calculateGrantedModeWithoutThisReq(firstReq);
		// If everything other than the head waiter is only permits, those permits are released so
		// the head waiter and those behind it can be granted.
		if (isPermit(modeWithoutThis)) 
		{
			// release permit
			releasePermits(firstReq);
			// take a look again at grating waiter's request to try converting locks
			// NOTE. no need to recalculate granted mode in grantWaitingRequests
			grantWaitingRequests();
		}
	}

	/**
	 * Release any lock requests pending for the given request. The given waitresult
	 * is recorded as the wait result of the request.
	 */
	synchronized void cancelWaitingReq(LockRequest lr, RequestorLocks requestor, int waitresult)
	{
		// remove request from waiting vector
		if (!m_waitingReq.remove(lr))
			return;
		
		// A status 0 request was never granted, so it is removed from both the lock and the
		// requestor; a status 2 request keeps its granted mode and only stops waiting.
		if (lr.getStatus() == 0) {
			removeRequestFromRequestor(requestor.getRequestor());
			requestor.removeRequest(lr);
		}
		else if (lr.getStatus() == 2) {
			requestor.endWaitRequest(lr);
		}
			
		synchronized (lr) {
			if (lr.getStatus() == 0) {
				// Status 3 marks a cancelled new request; a cancelled conversion returns to status
				// 1 with its old mode and no convert mode.
				lr.setStatus( 3 );
			}
			else if (lr.getStatus() == 2) {
				lr.setStatus( 1 );
				lr.setConvertMode( LOCK_MODE_NONE);
			}
			lr.setWaitResult(waitresult);
		}

		// Removing this waiter can unblock those queued behind it.
		grantWaitingRequests();
		return;
	}

	/** 
	 * Checks to see if waiting request(s) can be granted, and if so does so.  
	 * Returns the number of requests that were granted.
	 */
	private int grantWaitingRequests()
	{
		int countAdded = 0;
			
		// Loops through waiting requests until encounters one that cannot be granted

		// if there are waiting locks - see if this lock request(s) will be
		// compatible with current lock state
		while (m_waitingReq.size() > 0) {
			int mode = LOCK_MODE_NONE;
			LockRequest lrTmp = (LockRequest)m_waitingReq.elementAt(0);
			
			if (lrTmp.getStatus() == 0) {
				mode = lrTmp.getMode();
			}
			else if (lrTmp.getStatus() == 2) {
				mode = lrTmp.getConvertMode();
			}
			// If we cant grant currentGranted modes and cant grant permits as well for 
			// lock on top of queue, we shall not grant other locks as well
			if (isLockCompatible(mode, m_grantedMode) ||
					isConvertedLockCompatible(mode, lrTmp)) {
						
				m_grantedMode = getMaxLockMode(mode, m_grantedMode);
				// The waiter is removed from the queue before notifyAll, so a woken thread never
				// sees itself still queued.
				m_waitingReq.removeElementAt(0);
				
				// let the Requestor know about the lock granted so we can proceed
				m_lm.waitingRequestGranted(lrTmp);
	
				synchronized (lrTmp) {
					lrTmp.setStatus(1);
					lrTmp.setMode(mode);
					lrTmp.setConvertMode(LOCK_MODE_NONE);
					lrTmp.setWaitResult(1);
					lrTmp.notifyAll();
	
					countAdded++;
				}

			}
			else {
				// cannot grant request, stop loop and exit
				break;
			}
		}
		return countAdded;
	}


	/**
	 * Returns the current lock mode acquired by the specified requestor.
	 */
	int getLockMode(Object requestor)
	{
		synchronized(this)
		{	
			LockRequest req = findRequestFromRequestor(requestor);

			if (req == null)
			{
				return LOCK_MODE_NONE;
			}
			else if (req.getStatus() == 1 || req.getStatus() == 2) 
			{
				return req.getMode();
			}
			else
			{
				return LOCK_MODE_NONE;
			}
		}	
	}

	/**
	 * Returns true if the specified requestor currently has a lock of at least the given mode.
	 */
	boolean hasLock(int mode, Object requestor)
	{
		synchronized(this)
		{	
			LockRequest req = findRequestFromRequestor(requestor);

			if (req == null)
			{
				return false;
			}
			else if (req.getStatus() == 1 || req.getStatus() == 2) 
			{
				// the requestor has a lock. If we are looking for a lock that is greater than what the requestor has
				// return false, otherwise return true
				int checkedmode = getConvertedLockMode(mode, req.getMode());
				// Converting the asked mode against the held mode and getting the held mode back
				// means the requestor already holds at least that mode.
				if (req.getMode() == checkedmode)
				{
					return true;
				}
				if (getMaxLockMode(checkedmode, req.getMode()) == req.getMode())
					return true;
			}
			return false;
		}	
	}
	
	

	/**
	 * Sees if a permit exists for this lock mode
	 */
	private boolean isPermit(int mode) {
		return m_lm.getLockingRules().isPermit(mode);
	}

	/**
	 * Checks to see if two lock modes are compatible or not 
	 */
	private boolean isLockCompatible(int mode, int waitingMode) {
		return m_lm.getLockingRules().isLockCompatible(mode, waitingMode);
	}
	
	/**
	 * Returns the maximum of two lock modes. 
	 */
	private int getMaxLockMode(int currentMode, int newMode) 
	{
		return m_lm.getLockingRules().getMaxLockMode(currentMode, newMode);
	}	
	
	/**
	 * Determines if the correct mode has to be converted higher 
	 */
	private int getConvertedLockMode(int reqestmode, int currentmode) {
		return m_lm.getLockingRules().getConvertedLockMode(reqestmode, currentmode);
	}
		
	/** 
	 * @param mode mode to check for compatibility
	 * @param checkReq A request to ignore in the check (can be null)
	 * 
	 *  Verify if it is lock mode compatible with all other granted
	 *  locks except checkReq
	 */
	private boolean isConvertedLockCompatible(int mode, LockRequest checkReq) 
	{
		Iterator iter = m_lockReq.iterator();
		while (iter.hasNext())
		{
			LockRequest req = (LockRequest)iter.next();
			
			// don't check ourselves
			if (req == checkReq)
				continue;
			
			int lm = req.getCurrentGrantedMode(); 
			// Requests with no granted mode, such as pending new requests, do not block.
			if (lm == 0)
				continue;
			
			if (!isLockCompatible(mode, lm))
				return false;
		}
		return true;
	}

	/** 
	 * recalculate the granted mode from the current group of requests in the queue
	 */
	private void recalculateGrantedMode()
	{
		// recalculate current grant mode
		int mode = 0;
		Iterator iter = m_lockReq.iterator();
		while(iter.hasNext()) {
			LockRequest currentLReq = (LockRequest) iter.next();
			mode = getMaxLockMode(currentLReq.getCurrentGrantedMode(), mode);
		}
		m_grantedMode = mode;
	}
	
	/**
	 * Recalculate the granted mode without using the request in calculation
	 */
	private int calculateGrantedModeWithoutThisReq(LockRequest exclLockReq) {
		int mode = 0;
		Iterator iter = m_lockReq.iterator();
		while(iter.hasNext()) {
			LockRequest currentLReq = (LockRequest) iter.next();
			if (currentLReq == exclLockReq) {
				continue;
			}
			mode = getMaxLockMode(currentLReq.getCurrentGrantedMode(), mode);
		}
		return mode;
	}

	/**
	 * Releases the granted permit(s) of all requests except dontReq
	 */
	void releasePermits(LockRequest dontReq)
	{
		// if there is one release it
		
		Iterator iter = m_lockReq.iterator();

		while (iter.hasNext())
		{
			LockRequest req = (LockRequest)iter.next();
			// The null test does not stop a null request from reaching getStatus below; the list
			// is expected to hold no nulls.
			if (req != null && req == dontReq)
				continue;
			
			if (req.getStatus() == 1 && isPermit(req.getCurrentGrantedMode())) 
			{	
				// Removal goes through the iterator so the list can be changed while it is being
				// walked.
				iter.remove();
				m_lm.grantedRequestReleased(req);
			}
		}	

		// recalculate current grant mode
		recalculateGrantedMode();
	}

	/** 
	 * Print out all the lock requests for this lock, plus lock info.
	 */
	void printAllLockInfo()
	{
		printCounts();
		
		synchronized (this)
		{
			Iterator iter = m_lockReq.iterator();
			while (iter.hasNext())
			{
				LockRequest lr = (LockRequest)iter.next();
				System.out.println("\t" +lr.toStringAll());			
			}
		}
	}

	/** 
	 * Print out lock stats, including counts of requestors waiting and granted locks.
	 */
	void printCounts()
	{
		// Each count takes the lock separately, so the printed numbers may come from different
		// moments.
		int ctGranted, ctWaiting = 0, ctConvert;
		ctGranted = getCountGranted();
		ctWaiting = getCountWaiters();
		ctConvert = getCountConversions();
	
		System.out.println("Lock id= " + m_lockId.toString()
			+ ": GrantedMode= " + getStringMode(m_grantedMode)
			+ " ctGranted " + ctGranted
			+ " ctWaiting= " + ctWaiting
			+ " ctWaitingConvert= " + ctConvert);
	}

	synchronized boolean isFree() 
	{ 
		return (m_grantedMode == LOCK_MODE_NONE); 
	}
	
	synchronized int getCountWaiters()
	{
		return m_waitingReq.size();
	}
	
	synchronized int getCountGranted()
	{
		// This relies on every waiting request also being in m_lockReq.
		return m_lockReq.size() - m_waitingReq.size();
	}
	
	static String getStringMode(int mode) {
		switch(mode) {
			case LOCK_MODE_NONE:
				return "LOCK_MODE_NONE";
			case LOCK_MODE_S:
				return "LOCK_MODE_SHARE";
			case LOCK_MODE_X:
				return "LOCK_MODE_EX";
			case LOCK_MODE_PERMIT:
				return "LOCK_MODE_PERMIT";
			default:
				return "UNKNOWN***";
		}
	}

	@Override
	public String toString() 
	{
		String retval = "";
		
		// object type -1 denotes an index relation
		if (m_objectType != -1) 
			retval = "Lock " + m_lockId + " " + getStringMode(m_grantedMode); 
		if (m_objectType == -1)
		{
			retval += " index path: " + m_className + " lock mode: " + getStringMode(m_grantedMode);
		}
		else if (m_objectType != 0) 
		{
			retval += " class type #: " + m_objectType + 
				(m_className != null ? " class name: " + m_className : " primitive type");
		}
		return retval;
	}
	
	//--------------------------------------------------------------------------
	// Helper functions
	//--------------------------------------------------------------------------
	synchronized LockRequest findRequestFromRequestor(Object requestor) 
	{
		Iterator iter = m_lockReq.iterator();
		while(iter.hasNext()) {
			LockRequest currentLReq = (LockRequest) iter.next();
			// Each owner has at most one request per lock; the first match is taken.
			if (currentLReq.getOwner().equals(requestor)) {
				return currentLReq;
			}
		}			
		return null;
	}
	
	private boolean removeRequestFromRequestor(Object requestor) 
	{
		Iterator iter = m_lockReq.iterator();
		while(iter.hasNext()) {
			LockRequest currentLReq = (LockRequest) iter.next();
			if (currentLReq.getOwner().equals(requestor)) {
				iter.remove();			
				return true;
			}
		}			
		return false;
	}

	/**
	 * gets all requestors that currently block this lock request
	 * @param lr
	 * @param addTo
	 * @return addTo with the blocking requestors added
	 */
	public synchronized ArrayList getDependencies(LockRequest lr, ArrayList addTo)
	{
		// get the mode of this request
		int mode = 0;
		if (lr.getStatus() == 0)
			mode = lr.getMode();
		else if (lr.getStatus() == 2)
			mode = lr.getConvertMode();
		else 
			return addTo;		// no dependency

		// Go through granted requests to see which ones are incompatible with this request
		Iterator iter = m_lockReq.iterator();
		while(iter.hasNext()) 
		{
			LockRequest currentLReq = (LockRequest) iter.next();
			
			if (currentLReq.getOwner().equals(lr.getOwner()))
				continue;
			
			int mod = 0;
			mod = currentLReq.getCurrentGrantedMode();

			// Permit holders are not reported as blocking, because a permit can be released to let
			// another request proceed.
			if (mod != 0 && !isLockCompatible(mode, mod) && !(isPermit(mod)))
				addTo.add(currentLReq.getOwner());
		}
		
		// now go through waiting requests to see if compatible.
		iter = m_waitingReq.iterator();
		while(iter.hasNext()) 
		{
			LockRequest currentLReq = (LockRequest) iter.next();
			// Only waiters queued ahead of this request can block it, so the scan stops at its own
			// entry.
			if (currentLReq.getOwner().equals(lr.getOwner()))
			{
				// we got it
				break;
			}
			
			if (currentLReq.getStatus() == 2)
			{
				if (!isLockCompatible(mode, currentLReq.getConvertMode()))
					addTo.add(currentLReq.getOwner());
			}
			else if (currentLReq.getStatus() == 0)
			{
				if (!isLockCompatible(mode, currentLReq.getMode()))
					addTo.add(currentLReq.getOwner());
			}
		}
		
		return addTo;
	}

	private void addWaitingReq(LockRequest request) {
		if (request.getStatus() == 0) {
			m_waitingReq.addElement(request);
		}
		else {
			// conversions are queued ahead of new lock requests
			Iterator iter = m_waitingReq.iterator();
			int i = 0;
			while(iter.hasNext()) {
				LockRequest currentLReq = (LockRequest) iter.next();
				if (currentLReq.getStatus() == 0) {
					break;
				}
				i++;
			}
			m_waitingReq.add(i, request);
		}	
	}

	int getCountConversions()
	{
		int ctConvert = 0;

		Iterator iter = m_waitingReq.iterator();
		while (iter.hasNext())
		{
			LockRequest req = (LockRequest)iter.next();
			
			if (req.getStatus() == 2)
			{
				ctConvert++;
			}
			else
				break;	// our conversion count only refers to the FIRST one.		
		}
		return ctConvert;
	}
}
