package progress.message.db.pse.util;

import progress.message.db.pse.IRWXLock;

/**
 class to support read, update and exclusive locks, each held by at most one thread
*/

public class RWXLock implements IRWXLock {
    /** holds the reference to the thread that holds the reader lock */
    private Thread m_currentReader;
    /** holds the reference to the thread that holds the writer lock*/
    private Thread m_currentWriter;
    /** holds the reference to the thread that holds the exclusive lock */
    private Thread m_currentExclusive;

    public RWXLock() {
	// everything already init'ed as null
    }

    /**
     Method to lock the read lock. It waits on this object while another
     thread holds the read lock or any thread holds the exclusive lock.
     Returns immediately if the current thread already holds the read lock.
    */
    public void acquireReadLock() { try { acquireReadLock(false); } catch (InterruptedException ex) {} }

    public synchronized void acquireReadLock(boolean interruptible) throws InterruptedException {
	Thread t = Thread.currentThread();

	// The read lock is not counted: a second acquire returns at once, and a single release frees
	// it.
	if (m_currentReader == t)
	    return;
	// A thread holding the exclusive lock must release it first, rather than deadlock waiting on
	// itself.
	if (m_currentExclusive == t)
	    throw new IllegalMonitorStateException("DbLock.acquireReadLock: Exclusive Lock not released ");

	boolean interrupted = false;
	for(;;) {
	    // The read lock and the update lock do not conflict: one reader and one writer can hold
	    // them at the same time.
	    if (m_currentReader != null || m_currentExclusive != null ) {
		try {
		    wait();
		}
		catch (InterruptedException e) {
		    // In the non-interruptible form the interrupt is remembered and restored only after
		    // the lock is taken, so the caller still sees it.
		    if (interruptible)
			throw e;
		    else
			interrupted = true;
		}
	    } else {
		m_currentReader = t;
		if (interrupted)
		    Thread.currentThread().interrupt();
		return;
	    }
	}
    }

    /**
     * Like acquireReadLock, this ignores interrupts while waiting and restores the interrupt
     * status afterwards.
     */
    public void acquireUpdateLock() { try { acquireUpdateLock(false); } catch (InterruptedException ex) {} }

    public synchronized void acquireUpdateLock(boolean interruptible) throws InterruptedException {
	Thread t = Thread.currentThread();

	if (m_currentWriter == t)
	    return;
	if (m_currentExclusive == t)
	    throw new IllegalMonitorStateException("DbLock.acquireUpdateLock: Exclusive Lock not released ");

	boolean interrupted = false;
	for(;;) {
	    if (m_currentWriter != null || m_currentExclusive != null ) {
		try {
		    wait();
		}
		catch (InterruptedException e) {
		    if (interruptible)
			throw e;
		    else
			interrupted = true;
		}
	    }
	    else {
		m_currentWriter = t;
		if (interrupted)
		    Thread.currentThread().interrupt();
		return;
	    }
	}
    }

    /**
     Method to lock the exclusive lock. It waits on this object until no
     other thread holds a conflicting lock. If the exclusive lock is already
     held by the current thread it returns immediately.
     <p>
     If the thread is interrupted while waiting, it remembers this fact and
     re-interrupts itself, ie. sets the interrupted state of the thread
     after it acquires the lock.
    */
    public synchronized void acquireExclusiveLock() {
	boolean interrupted = false;

	Thread t = Thread.currentThread();

	if (m_currentExclusive == t)
	    return;
	// A writer upgrading to exclusive waits only for the reader and any other exclusive holder; it
	// keeps its update lock.
	if (t == m_currentWriter) {
	    while (m_currentReader != null || m_currentExclusive != null) {
		try {
		    wait();
		}
		catch (InterruptedException e) {
		    interrupted = true;	
		}
	    }
	    m_currentExclusive = t;
            if (interrupted)
                Thread.currentThread().interrupt();
            return;
	}

	// A reader upgrading waits only for the writer, since it holds the read lock itself.
	if (t == m_currentReader) {
	    while (m_currentWriter != null || m_currentExclusive != null) {
		try {
		    wait();
		}
		catch (InterruptedException e) {
		    interrupted = true;	
		}
	    }
	    m_currentExclusive = t;
            if (interrupted)
                Thread.currentThread().interrupt();
            return;
	}

	// A thread holding neither lock waits until all three locks are free.
	while (m_currentWriter != null || m_currentReader != null || m_currentExclusive != null) {
	    try {
		wait();
	    }
	    catch (InterruptedException e) {
		interrupted = true;	
	    }
	}
	m_currentExclusive = t;
	if (interrupted)
	    Thread.currentThread().interrupt();
	return;
    }

    public synchronized void releaseReadLock() {
	Thread thisThread = Thread.currentThread();

	// The exclusive lock must be released before the read or update lock it was upgraded from.
	if (thisThread == m_currentExclusive) 
	    throw new IllegalMonitorStateException("DbLock.releaseReadLock: Exclusive Lock not released ");
	if (thisThread == m_currentReader) {
	    m_currentReader = null;
	    notifyAll();
	} 
	else
	    throw new IllegalMonitorStateException("DbLock.releaseReadLock: currentThread not owner "+thisThread);
    }

    public synchronized void releaseUpdateLock() {
	Thread thisThread = Thread.currentThread();

	if (thisThread == m_currentExclusive) 
	    throw new IllegalMonitorStateException("DbLock.releaseUpdateLock: Exclusive Lock not released ");
	if (thisThread == m_currentWriter) {
	    m_currentWriter = null;
	    notifyAll();
	} 
	else
	    throw new IllegalMonitorStateException("DbLock.releaseUpdateLock: currentThread not owner "+thisThread+ " owner= "+m_currentWriter);
    }

    /**
     Method to release the exclusive lock. It does this by setting 
     the m_currentExclusive lock null, setting it to none blocking.
     It calls notifyAll to ensure that any threads
     that may be waiting are now allowed to acquire the lock.
     <p>
     Throws an exception if the lock is not held by the current thread.
    */
    public synchronized void releaseExclusiveLock() {
	Thread thisThread = Thread.currentThread();

	if (thisThread == m_currentExclusive) {
	    m_currentExclusive = null;
	    notifyAll();
	} 
	else
	    throw new IllegalMonitorStateException("DbLock.releaseExclusiveLock: currentThread not owner "+thisThread);

    }

    /**
     * These methods read the owner fields without synchronization, so they are reliable only for
     * the current thread's own locks.
     */
    public boolean hasReadLock() {
	if (Thread.currentThread() == m_currentReader) 
	    return true;

	return false;
    }
    
    public boolean hasUpdateLock() {
	if (Thread.currentThread() == m_currentWriter) 
	    return true;

	return false;
    }

    public boolean hasExclusiveLock() {
	if (Thread.currentThread() == m_currentExclusive) 
	    return true;

	return false;
    }
}
