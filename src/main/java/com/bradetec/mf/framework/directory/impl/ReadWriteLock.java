package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.dirconfig.BackupStateException;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.InvalidRoleException;
import com.bradetec.mf.common.dirconfig.UpdateDisallowedOnFailoverException;
import com.bradetec.mf.framework.agent.TaskScheduler;

import java.util.LinkedList;

/**
 *  synchronization primitive which supports a single
    writer and multiple readers.
 *  <p>
 *  Lock level:
 *      readLock():   read from the ds
 *      writeLock(): write into the ds
 *      noWriteLock(): prevents writes to the ds (other than
 *      the current thread which holds this lock).
 */

final class ReadWriteLock {
    /**
     * Queue order is grant order: a caller holds its lock once nothing ahead of it blocks it, and
     * it stays in the queue until its last release. Entries are READ, WRITE or NO_WRITE Callers;
     * every access happens under this object's monitor.
     */
    private LinkedList m_waitersQueue       = new LinkedList ();
    private boolean m_isRestrictedBackupDS=false;

	/**
	 * Constructor
	 * @param isRestrictedBackupDS = false if setElementEnabled. true otherwise.
	 * UpdateDisallowedOnFailoverException is then thrown in writeLock().
	 */
	public ReadWriteLock(boolean isRestrictedBackupDS){
		m_isRestrictedBackupDS = isRestrictedBackupDS;
	}
	
    /**
     * Returns the index of the first occurrence of the specified lockType in the
     * waiting queue, or returns Integer.MAX_VALUE if the lockType is not in the list.
     */
    private int getFirstLockTypeIndx (int lockType)
    {
        // Integer.MAX_VALUE as "absent" lets callers compare an index against it directly: any
        // queue position is smaller, so "no writer" never blocks anyone.
        if (m_waitersQueue.size() == 0)
            return Integer.MAX_VALUE;

        for (int index = 0 ; index < m_waitersQueue.size(); index++) {
            Caller caller = (Caller) m_waitersQueue.get (index);

            if (caller.state == lockType)
                return index;
        }

        return Integer.MAX_VALUE;
    }
    
    /**
     * Returns the index of the first occurrence of the specified thread in the
     * waiting queue, or returns -1 if the thread is not in the list.
     */
    private int getIndex (Thread t)
    {
        // Matches by thread identity; a NO_WRITE entry has a null thread, so it is never found
        // here for a real thread.
        if (m_waitersQueue.size() == 0)
            return  -1;

        for (int index = 0 ; index < m_waitersQueue.size(); index++) {
            Caller caller = (Caller) m_waitersQueue.get (index);

            if (caller.t == t)
                return index;
        }

        return -1;
    }

    /**
     * Acquires the READ-only lock for the current thread. 
     * If a read lock is currently held, this call is just reentrant.
     * Read lock may be acquired iff there is no write lock before it in the queue.
     */
    public synchronized void readLock ()
    {
        // Reentrant: a thread already queued, even as a writer, reuses its entry and only bumps
        // its count.
        Thread me = Thread.currentThread ();
        int index = getIndex (me) ;
        Caller caller;

        // not in the queue yet ?
        // enter the queue as a reader
        if (index == -1) {
            caller = new Caller (me, Caller.READ);
            m_waitersQueue.addLast (caller);
        }
        else
            caller = (Caller) m_waitersQueue.get(index);

        // reads may come after read requesters, but not after write requesters
        while (getIndex(me) > getFirstLockTypeIndx(Caller.WRITE)) 
            // Wait until I no longer have a write requester
            // before me in the queue.
            try {
                // An interrupt is printed and swallowed, so the thread keeps waiting and the lock
                // cannot be skipped by interrupting.
                wait();
            } catch (Exception e) {
                e.printStackTrace();
            }

        // Counted only after the wait, so releaseLock must be called once per successful acquire.
        caller.nAcquires++;
    }

    /**
     * Acquires the NO-WRITE lock for the current thread. 
     * Throws an error if the current thread already holds a lock, and
     * waits while a write requester is before it in the queue.
     * NO-WRITE lock may be acquired iff there is no NO-WRITE lock in the queue.
     */
    public synchronized boolean noWriteLock ()
    {
        // if there's already a NO_WRITE lock, return false
        if (getFirstLockTypeIndx(Caller.NO_WRITE) != Integer.MAX_VALUE) 
        	return false;

		// get our thread
        Thread me = Thread.currentThread ();
        int noWriteIndex = 0;

        // align in queue
    	if (getIndex(me) == -1) {
        	// The entry carries no thread: the NO_WRITE lock is held by the queue, not the caller,
        	// and must be removed with removeNoWriteLock, not releaseLock.
        	Caller caller = new Caller (null/*no relevant thread to add*/, Caller.NO_WRITE);
        	m_waitersQueue.addLast (caller);

        	noWriteIndex = m_waitersQueue.size() - 1;
        	
        	// Writers already queued finish first; writers arriving later are rejected by
        	// writeLock while this entry exists.
        	while (noWriteIndex > getFirstLockTypeIndx(Caller.WRITE))
        		// Wait until I no longer have a write requester
        		// before me in the queue.
        		try 
		        { 
    		        wait(); 
        		} 
	        	catch(Exception e) 
		        { 
        			e.printStackTrace(); 
        		}

        	caller.nAcquires++;
    	}
    	else {
    		// we already hold a lock, and would need to upgrade it. That's an error,
    		// since no one except from us can see and notify.
    		throw new Error("Cannot call noWriteLock while holding a lock");
    	}

        return true;
    }

    /**
     * removes the no write lock.
     */
	public synchronized void removeNoWriteLock()
	{
		// May be called from any thread, since the entry has no owner.
		int noWriteCallerIndex = getFirstLockTypeIndx(Caller.NO_WRITE);
    	if( noWriteCallerIndex == Integer.MAX_VALUE )
    		throw new Error("No NO_WRITE lock");

    	m_waitersQueue.remove(noWriteCallerIndex);

	    // Wakes readers and writers whose position was counted against this entry.
	    notifyAll ();
	}
	
	/**
	 * returns true if there's a NO_WRITE lock in the queue.
	 */
	public synchronized boolean hasNoWriteLock()
	{
		return getFirstLockTypeIndx(Caller.NO_WRITE) != Integer.MAX_VALUE;
	}

    /**
     * Acquires the WRITE lock for the current thread. If another thread
     * holds a lock the current thread won't succeed and will block
     * until it is first in the queue.
     * A thread holding a read lock cannot upgrade it to a write lock.
     * @throws BackupStateException or UpdateDisallowedOnFailoverException if a
     * NO_WRITE lock is detected.
     */
    public synchronized void writeLock ()
    throws DirectoryServiceException
    {
    	// check if role is reader, if it is, throw InvalidRoleException
    	validateAdministratorRole();
		
        // before anything - check for a NO_WRITE lock
        if (getFirstLockTypeIndx (Caller.NO_WRITE) < Integer.MAX_VALUE)
        {
        	if(m_isRestrictedBackupDS){
				throw new UpdateDisallowedOnFailoverException();
			}else{
				throw new BackupStateException("The BACKUP Directory Service is set to Failover Read-only - cannot be modified.");        		
			}
        }

        Thread me = Thread.currentThread ();
        int index = getIndex (me) ;
        Caller caller;

        // not in the queue yet ?
        // enter the queue as a WRITER
        if (index == -1) {
            caller = new Caller (me, Caller.WRITE);
            m_waitersQueue.addLast (caller);
        }
        else {
            // already in the queue - a reader may not upgrade to a writer
            caller = (Caller) m_waitersQueue.get (index);

            // Upgrading a reader would deadlock against other readers ahead of the writer slot, so
            // it is refused outright; a writer re-entering keeps WRITE.
            if (caller.state == Caller.READ)
                throw new Error ("Lock upgrade is invalid");
            caller.state = Caller.WRITE;
        }

        // wait until I am at index 0
        while (getIndex(me) != 0)
            try {
                wait ();
            } catch (Exception e) {
                e.printStackTrace();
            }

        caller.nAcquires++;
    }

    /**
     * Releases the read or write lock.
     * Does nothing if the current thread holds no lock.
     */
    public synchronized void releaseLock ()
    {
        Thread me = Thread.currentThread();
        int index = getIndex(me);

        if (index == -1)
        	return;
        // a write requester is before me in the queue ?
        else if( index > getFirstLockTypeIndx(Caller.WRITE))
        	throw new Error ("Conflicting WRITE lock");

        Caller caller = (Caller) m_waitersQueue.get (index) ;
        caller.nAcquires--;

        if (caller.nAcquires == 0)
        {
            // The entry leaves only when every nested acquire is released, e.g. read, read,
            // release keeps it held with count 1.
            m_waitersQueue.remove (index);
            notifyAll ();
        }
    }

    // --- local class - defines information about caller of lock

    class Caller
    {
        /**
         * Values stored in state and compared by getFirstLockTypeIndx.
         */
        static final int READ       = 0;
        static final int WRITE      = 1;
        static final int NO_WRITE   = 2;

        Thread t;
        int    state;

        /**
         * Number of acquires by that thread
         */
        int    nAcquires;

        Caller (Thread t, int state)
        {
            this.t = t;
            this.state = state;
            nAcquires = 0;
        }
    }

    /**
     * Throws InvalidRoleException if the client role is Reader.
     * 
     * @throws InvalidRoleException
     */
    private void validateAdministratorRole() throws InvalidRoleException
    {
        String role = TaskScheduler.getCurrentRole();
        // Only the exact role string "READER" is rejected; a null role is allowed.
        if ((role != null) && role.equals("READER"))
        {
            //role is Reader: throw InvalidRoleException
            throw new InvalidRoleException("Request rejected: unauthorized request.");
        }
    }


    /**
     * local Test class
     */
    public static class Test
    {
        /**
         * Inner threads share the enclosing Test's resource and its single lock.
         */
        class Reader extends Thread
        {
            private String name;

            Reader(String name)
            {
                this.name = name;
            }

            public void run () {
                System.out.println("Starting " + name);
                resource.read(name);
                System.out.println("Stopping " + name);
            }
        }

        class Writer extends Thread
        {
            private String name;

            Writer(String name)
            {
                this.name = name;
            }

            public void run () {
                System.out.println("Starting " + name);
                try {
					resource.write(name);
				} catch (Exception e) {
					e.printStackTrace(); 
					throw new Error(e.toString());
				}
                System.out.println("Stopping " + name);
            }
        }

        static class DSResource {
            ReadWriteLock lock = new ReadWriteLock(false);

            public void read (String reader)
            {
                try {
                    lock.readLock ();
                    System.out.println ("\t\t" + reader + "reading");
                    try {
                        Thread.currentThread().sleep (300);
                    } catch (InterruptedException ex) {
                    }

                    System.out.println ("\t\t" + reader + "done");
                } finally {
                    lock.releaseLock ();
                }
            }

            public void write (String writer) throws Exception
            {
                try {
                    lock.writeLock ();
                    System.out.println ("\t\t" + writer + "writing");
                    try {
                        Thread.currentThread().sleep (1000);
                    } catch (InterruptedException ex) {
                    }

                    System.out.println ("\t\t" + writer + "done");
                } finally {
                    lock.releaseLock ();
                }
            }
        }


        DSResource resource = new DSResource();
        
        public Test () {
            // Interleaved start order exercises readers queued behind writers and writers queued
            // behind readers.
            new Reader ("r/0").start ();
            new Writer ("w/0").start ();
            new Reader ("r/1").start ();
            new Writer ("w/1").start ();
            new Writer ("w/2").start ();
            new Reader ("r/2").start ();
            new Reader ("r/3").start ();
            new Reader ("r/4").start ();
            new Reader ("r/5").start ();
            new Reader ("r/6").start ();
            new Writer ("w/3").start ();
        }
        
        public static void main (String []args) {
            new Test ();
        }
    }

}
