/*
 * Provides a per-database reader/writer lock held by session objects, and enforced only when
 * transaction-level locking is on. Any number of sessions may share a read lock, while a write
 * lock needs the holder set to be empty. Blocked requesters queue in arrival order unless they
 * asked for a single chance, in which case lock throws DatabaseLockedException. When the last
 * holder leaves, removeOM hands the lock to the head of the queue: a run of readers is admitted
 * together, while a writer is admitted only alone.
 */
package com.zenvenix.imp.mtsonic;

import com.zenvenix.DatabaseLockedException;
import com.zenvenix.FatalInternalException;

import java.util.Hashtable;
import java.util.Vector;

public class Lock
{
        private LockRegistry m_registry = null;
        private String m_dbName = null;

        /**
         * When false, lock and unlock return at once and no session ever waits; hasLock still
         * consults the registry.
         */
        boolean m_transactionLevelLocking = false;

        Lock(String dbName, boolean transactionLevelLocking)
        {
                m_dbName = dbName;
                m_registry = new LockRegistry();
                m_transactionLevelLocking = transactionLevelLocking;
        }

        /**
         * With singleChance true, a request that would have to wait fails immediately instead of
         * queueing.
         */
        void lock(Object session, boolean write, boolean singleChance)
        {
                if (!m_transactionLevelLocking)
                {
                        return;
                }

                if (!m_registry.addOM(session, write, singleChance))
                {
                        throw new DatabaseLockedException(m_dbName);
                }
        }

        boolean hasLock(Object session)
        {
                return m_registry.hasLock(session);
        }

        void unlock(Object session)
        {
                if (!m_transactionLevelLocking)
                {
                        return;
                }

                m_registry.removeOM(session);
        }

        /**
         * Keeps the lock state under its own monitor. lockers holds the sessions currently holding
         * the lock (the values are only markers), forWrite records whether those holders hold for
         * write, and waiters is the FIFO queue.
         */
        class LockRegistry
        {
                private boolean forWrite = false;
                private Hashtable lockers = new Hashtable(1);
                private Vector waiters = new Vector(1);

                private class Waiter
                {
                        @Override
                        public String toString()
                        {
                                return (m_session.toString() + "(" + (forWrite ? "write" : "read") + ")");
                        }
                        boolean forWrite;
                        Object m_session;
                }

                synchronized boolean addOM(Object session, boolean forWrite, boolean singleChance)
                {
                        // The caller waits if anyone is already queued, so new readers cannot pass
                        // a queued writer, or if there are holders and either side wants write.
                        // Example: A and B hold read and C asks for write, so C queues; D then
                        // asks for read and queues behind C.
                        if (waiters.size() > 0 || ((lockers.size() > 0) && (this.forWrite || forWrite)))
                        {
                                // cannot share lock if one wants it for write
                                if (singleChance)
                                {
                                        return false;
                                }

                                // wait for lock on queue
                                waitForLock(session, forWrite);
                        }

                        // Reached once the session is admitted, and the holder set takes the
                        // requester's mode.
                        this.forWrite = forWrite;

                        if (session == null)
                        {
                                throw new FatalInternalException("session is null when locking");
                        }
                        else
                        {
                                // A repeated lock by a holder adds nothing, so a single unlock
                                // releases it.
                                if (lockers.get(session) == null)
                                {
                                        lockers.put(session, new Boolean(true));
                                }
                        }

                        return true;
                }

                /**
                 * Runs from addOM with the monitor held, and wait() releases that monitor while
                 * blocked. It returns once removeOM has put the session into lockers. A session
                 * that already holds the lock returns at once without queueing. An interrupt does
                 * not end the wait; the loop checks again.
                 */
                private void waitForLock(Object session, boolean forWrite)
                {
                        Waiter waiter = new Waiter();
                        waiter.forWrite = forWrite;
                        waiter.m_session = session;

                        if (lockers.get(session) != null)
                        {
                                return;
                        }

                        waiters.addElement(waiter);

                        while (lockers.get(session) == null)
                        {
                                try
                                {
                                        wait();
                                }
                                catch (InterruptedException e)
                                {
                                }
                        }
                }

                /**
                 * While other sessions still hold the lock, nothing is handed off. Once the last
                 * holder leaves, waiters are admitted from the head. Example: with the queue [R1,
                 * R2, W, R3], R1 and R2 are admitted, then W stops the pass because a writer may
                 * only be first. W stays at the head until R1 and R2 release.
                 */
                synchronized void removeOM(Object session)
                {
                        lockers.remove(session);

                        if (lockers.size() > 0)
                        {
                                return;
                        }

                        this.forWrite = false;

                        boolean afterWaiter = false;

                        try
                        {
                                while (waiters.size() > 0)
                                {
                                        if (this.forWrite)
                                        {
                                                return;
                                                // we're already handing off a write lock
                                        }

                                        Waiter waiter = (Waiter) waiters.elementAt(0);

                                        boolean nextForWrite = waiter.forWrite;

                                        if (nextForWrite && afterWaiter)
                                        {
                                                return;
                                        }

                                        // Marks that one waiter has been admitted in this pass, so
                                        // a writer seen later in the pass must keep waiting.
                                        afterWaiter = true;

                                        waiters.removeElementAt(0);
                                        lockers.put(waiter.m_session, new Boolean(true));

                                        if (nextForWrite)
                                        {
                                                this.forWrite = true;
                                                return;
                                                // don't process more waiters
                                        }
                                }
                        }
                        finally
                        {
                                // Wakes every blocked thread; each re-checks whether its session
                                // is now in lockers and waits again if not.
                                notifyAll();
                        }
                }

                boolean hasLock(Object session)
                {
                        return (lockers.get(session) != null);
                }
        }
}
