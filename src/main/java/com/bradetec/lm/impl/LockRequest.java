package com.bradetec.lm.impl;

import com.bradetec.lm.DeadlockException;
import com.bradetec.lm.LockWaitInterruptedException;

/**
 * A request for a Lock made by a requestor; it can be waiting, granted or converting.
 */
public class LockRequest 
{
    // The Status of a Lock request:
    // A lock request can be waiting for a previously held lock to be released;
    // a granted request being converted to another mode has the CONVERTING status
    // while the requested mode is kept in the convert mode.
	public static final int REQ_STATUS_WAITING= 0;
	public static final int REQ_STATUS_GRANTED= 1;
	public static final int REQ_STATUS_CONVERTING= 2;
    public static final int REQ_STATUS_CANCELLED= 3;
    // Lock request was denied because of deadlock detection.
    public static final int REQ_STATUS_DENIED_DEADLOCK= 4;
    // Lock request was denied because its timeout expired. This is different
    // from a cancelled lock request
    public static final int REQ_STATUS_DENIED_TIMEOUT= 5;

	// status of the request, one of the REQ_STATUS values
	int m_status;

    // requestor of the Lock
    Object m_owner;

	// Lock object corresponding to this request
	Lock m_lock;

	// Mode requested for the Lock
	// If the status is REQ_STATUS_CONVERTING, it is the mode used when the lock was granted.
	int m_mode;

	// if this is a conversion request, this is the mode of the new requested Lock; otherwise 0.
	int m_convertMode;

    // The current Thread waiting for the lock request to be granted, or null.
    volatile Thread m_currentWaiter;

    // indicates that the lock is marked for release
    boolean m_markedForRelease;

    /*
     * Result of a Lock wait, shared by waitForLock() and setWaitResult(); the wait ends
     * when it is no longer REQ_STATUS_WAITING or REQ_STATUS_CONVERTING.
     */
    int m_waitResult;

	/**
	 * A request always starts as waiting; the Lock changes the status when it grants or converts
	 * it.
	 */
	LockRequest(Lock lock, int mode, Object owner) {
		m_lock= lock;
		m_mode= mode;
        m_status= REQ_STATUS_WAITING;
        m_owner= owner;
    }


    Lock getLock() {
        return m_lock;
    }


	/**
	 * Set the status of the Lock Request.
	 */
	synchronized void setStatus(int status) {
		m_status= status;
	}

    synchronized int getStatus() {
		return m_status;
	}


    Object getOwner() {
        return m_owner;
    }


	synchronized int getMode() {
		return m_mode;
	}


	synchronized void setMode(int mode) {
		m_mode= mode;
	}

	
	/**
	 * Set the new requested Lock mode, which is valid when the m_status is REQ_STATUS_CONVERTING.
	 */
	synchronized void setConvertMode(int mode) {
		m_convertMode= mode;
	}


	/**
	 * Get the new requested mode of the Lock for a conversion.
	 */
	synchronized int getConvertMode() {
		return m_convertMode;
	}


	/**
	 * If the request is converting, return the mode requested for the conversion;
	 * otherwise return the mode of the request.
	 */
	int getRequestedMode() {
		// For a converting request, the mode wanted is the convert mode, not the mode already
		// granted.
		if (getStatus() == REQ_STATUS_CONVERTING) {
			return getConvertMode();
		} else {
			return getMode();
		}
	}


	/**
	 * Return the mode of the granted access, or 0 if the request is not granted.
	 */
	synchronized int getCurrentGrantedMode() {
		// A converting request still holds its originally granted mode.
		if (getStatus() != REQ_STATUS_GRANTED && getStatus() != REQ_STATUS_CONVERTING)
			return 0;
		return m_mode;
	}

	
	/**
	 * Store the current Thread waiting for the result of this lock request and
	 * initialize the wait result with the current status.
	 */
	synchronized void setWaiter( Thread t ) {
		m_currentWaiter= t;
        // The wait result starts from the status at the time the waiter is set, so a request
        // granted before the wait starts does not block.
        m_waitResult= m_status;
    }


	synchronized Thread getWaiter() {
		return m_currentWaiter;
	}

    
    /**
     * Store the result of the lock wait and wake up the waiting thread.
     */
    synchronized void setWaitResult( int rc ) {
        // notifyAll wakes the thread blocked in waitForLock, which is waiting on this object's
        // monitor.
        m_waitResult= rc;
        notifyAll();
    }


    /**
     * Indicate that a lock is marked for release.
     */
    synchronized void setMarkedForRelease( boolean mark ) {
        m_markedForRelease= mark;
    }


    synchronized boolean getMarkedForRelease() {
        return m_markedForRelease;
    }


    /**
     * Called by the requestor awaiting a lock to be granted or denied.
     * Waits until the request is no longer waiting or converting, or until
     * the specified timeout expires.
     * If a timeout of -1 was used, the call waits until the request is granted or denied.
     * Returns true if the request was granted.
     */
    public boolean waitForLock( long timeout ) throws LockWaitInterruptedException, DeadlockException {

		long remainingTimeout= timeout;
		// The end time is fixed once, so spurious wakeups shorten the remaining wait instead of
		// restarting it.
		long endTime= System.currentTimeMillis()+timeout;
		boolean rc;

        synchronized (this) {
            // The loop re-checks the result after every wakeup, so spurious wakeups and timed-out
            // waits both fall through to the status test.
            while (m_waitResult == REQ_STATUS_WAITING || m_waitResult == REQ_STATUS_CONVERTING) {

				if (timeout  == -1) {

					// a timeout of -1 is used to wait indefinitely.
					try {
						wait();
					} catch (InterruptedException e) {
						throw new LockWaitInterruptedException();
					}

				} else if (remainingTimeout <= 0) {

					// the request timed out and is not waiting any longer.
					break;

				} else {

					// wait for the remaining timeout, then recalculate it.
					try {
						wait(remainingTimeout);
						// For example, with a timeout of 5000 and a wakeup after 2000 ms, the next
						// wait is about 3000 ms.
						remainingTimeout= (endTime-System.currentTimeMillis());
					} catch (InterruptedException e) {
						throw new LockWaitInterruptedException();
					}
				}
			}
            // A deadlock denial throws; cancellation and timeout statuses return false like an
            // expired wait.
            if (m_waitResult == LockRequest.REQ_STATUS_DENIED_DEADLOCK)
                throw new DeadlockException();
			
			rc = m_waitResult == REQ_STATUS_GRANTED;

		}
		
		return rc;
    }


    static String getStringStatus( int status ) {
		switch (status) {
			case REQ_STATUS_WAITING:
				return "WAITING";
			case REQ_STATUS_GRANTED:
                return "GRANTED";
            case REQ_STATUS_CONVERTING:
				return "CONVERTING";
            case REQ_STATUS_CANCELLED:
				return "CANCELLED";
            case REQ_STATUS_DENIED_DEADLOCK:
                return "DEADLOCK";
            case REQ_STATUS_DENIED_TIMEOUT:
                return "TIMEOUT";
            default:
                return "UNKNOWN***";
        }
	}


    public String toStringAll() {
        return "LockRequest: requestor= " + m_owner + " status= " + getStringStatus(m_status) +
			" Mode= " + Lock.getStringMode(m_mode) +
			((m_convertMode > 0) ? (" ConvertMode " + Lock.getStringMode(m_convertMode)) : "");
	}


    @Override
    public String toString() {
		return "LockRequest: owner " + m_owner;
	}

}
