package progress.message.db.pse.util;

import progress.message.db.pse.IRWXLock;

/**
 class to support read (multiple), re-entrant update (single thread) and exclusive (single)
*/

public class ReentrantRWXLock implements IRWXLock {

    /** holds the reference to the thread that holds the writer lock*/
    private Thread m_currentWriter;
    /** holds the reference to the thread that holds the exclusive lock */
    private Thread m_currentExclusive;
    
    /** number of active readers currently */
    private int m_activeReaders;
    /** number of update locks held by the current writer */
    private int m_writeLocks;

    public ReentrantRWXLock() {
	// everything already init'ed as null
    }

    /**
     Increments the reader count immediately if the current thread holds
     the update lock (fails if it also holds the exclusive lock), else
     waits while any exclusive thread is running, then increments the
     reader count and returns
    */
    public void acquireReadLock() { try { acquireReadLock(false); } catch (InterruptedException ex) {} }

    public synchronized void acquireReadLock(boolean interruptible) throws InterruptedException {
	Thread t = Thread.currentThread();

        // the writer may read unless it also holds the exclusive lock
	if (t == m_currentWriter) {
            // A thread holding both the update and the exclusive lock may not take more locks;
            // only upgrading from the update lock is allowed.
            if (m_currentExclusive == null)
	        m_activeReaders++;
            else
                throw new IllegalMonitorStateException("DbLock.acquireReadLock: currentHolder of ExclusiveLock cannot acquire ReadLock;");
            return;
        }

	boolean interrupted = false;
	for(;;) {
	    // Readers wait only for the exclusive lock, so any number of readers can run alongside a
	    // single writer.
	    if (m_currentExclusive != null) {
		try { wait(); }
		catch (InterruptedException e) {
		    if (interruptible) throw e;
		   else interrupted = true;
		}
	    } else {
                m_activeReaders++;
		if (interrupted)
		    Thread.currentThread().interrupt();
		return;
	    }
	}
    }

    /**
     Re-entrant for the thread holding the update lock (fails if it also
     holds the exclusive lock), else waits while some other thread holds
     the update or exclusive lock
    */
    public void acquireUpdateLock() { try { acquireUpdateLock(false); } catch (InterruptedException ex) {} }

    public synchronized void acquireUpdateLock(boolean interruptible) throws InterruptedException {
	Thread t = Thread.currentThread();

        // the writer may re-acquire unless it also holds the exclusive lock
	if (t == m_currentWriter) {
            // Re-entry is counted, so it takes as many releases as acquires before the writer is
            // cleared.
            if (m_currentExclusive == null)
                m_writeLocks++;
        else
            throw new IllegalMonitorStateException("DbLock.acquireUpdateLock: currentHolder of ExclusiveLock cannot acquire new Locks;");
        return;
        }

	boolean interrupted = false;
	for(;;) {
	    if (m_currentWriter != null || m_currentExclusive != null) {
		try {wait(); }
		catch (InterruptedException e) {
		    if (interruptible)
			throw e;
		    else
			interrupted = true;
		}
	    }
	    else {
		m_currentWriter = t;
                // The count is reset to 1 on first acquire, so an earlier unbalanced release
                // cannot carry over.
                m_writeLocks = 1;
		if (interrupted) 
                    Thread.currentThread().interrupt();
		return;
	    }
	}
    }

    /**
     Fails if the current thread already holds the exclusive lock,
     else waits for any current readers or writer to finish.
     
     * breaks down several different cases. Each case waits for all 
     * reads or updates to finish before locking the exclusive lock.
     * if there is a requirement for ordering exclusive locks, they
     * should be serialized prior to the call.
     */
    public synchronized void acquireExclusiveLock() {
	boolean interrupted = false;

	Thread t = Thread.currentThread();

	// Unlike RWXLock, acquiring the exclusive lock twice throws here, because it is not
	// re-entrant.
	if (m_currentExclusive == t) // cannot acquire excLock twice
	    throw new IllegalMonitorStateException("DbLock.acquireExclusiveLock: owner of exclusiveLock can't acquire ExclusiveLock;");

	// if current writer
	if (t == m_currentWriter) {
	    // A writer that also reads (its reads counted in m_activeReaders) would wait for itself
	    // here forever. Those reads must be released before upgrading.
	    while (m_activeReaders != 0 || m_currentExclusive != null) {
		try { wait(); }
		catch (InterruptedException e) {
		    interrupted = true;	
		}
	    }
	    m_currentExclusive = t;
            if (interrupted)
                Thread.currentThread().interrupt();
            return;
	}
	// not the current writer
	while (m_currentWriter != null || m_activeReaders != 0 || m_currentExclusive != null) {
	    try { wait(); }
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
        // Readers are not tracked by thread, so a release without a matching acquire still
        // decrements the count and can drive it below zero.
        m_activeReaders--;
        if (m_activeReaders == 0) notifyAll();
    }

    public synchronized void releaseUpdateLock() {
	Thread thisThread = Thread.currentThread();

	if (thisThread == m_currentExclusive)  
	    throw new IllegalMonitorStateException("DbLock.releaseUpdateLock: Exclusive Lock not released ");
	if (thisThread == m_currentWriter) {
            m_writeLocks--;
            // Waiters are woken only when the last nested update lock is released.
            if (m_writeLocks == 0) {
                m_currentWriter = null;
                notifyAll();
            }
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
