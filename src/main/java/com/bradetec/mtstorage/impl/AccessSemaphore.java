package com.bradetec.mtstorage.impl;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The storage's access semaphore: many readers (sharedLock) or one writer (exclusiveLock).
 * Each lock is given back with releaseLock, which releases the thread's most recent lock.
 * A thread may lock again while it holds the semaphore: a thread holding the exclusive lock gets
 * either lock at once, and a thread holding only shared locks gets the exclusive lock as soon as
 * no other thread holds one. New readers wait while a writer waits, so writers are not starved.
 */
final class AccessSemaphore
{
	// exclusive lock owner and how many times it took the exclusive lock
	private Thread m_owner;
	private int m_exclusiveCount;
	// threads holding shared locks -> count
	private final HashMap m_readers = new HashMap();
	private int m_waitingWriters;
	// per thread, the modes taken in order (Boolean.TRUE = exclusive)
	private final ThreadLocal m_held = new ThreadLocal() {
		protected Object initialValue() {
			return new ArrayList();
		}
	};

	AccessSemaphore()
	{
	}

	synchronized void sharedLock()
	{
		Thread me = Thread.currentThread();
		// A thread already holding the semaphore never waits here, even behind a waiting writer;
		// waiting would deadlock with that writer, which waits for this thread's locks.
		boolean reentrant = m_owner == me || m_readers.containsKey(me);
		boolean interrupted = false;
		while (!reentrant && (m_owner != null || m_waitingWriters > 0)) {
			try {
				// The wait is not interruptible: an interrupt is remembered and set again once the
				// lock is taken.
				wait();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		Integer count = (Integer) m_readers.get(me);
		m_readers.put(me, new Integer(count == null ? 1 : count.intValue() + 1));
		held().add(Boolean.FALSE);
		if (interrupted) me.interrupt();
	}

	synchronized void exclusiveLock()
	{
		Thread me = Thread.currentThread();
		boolean interrupted = false;
		if (m_owner != me) {
			m_waitingWriters++;
			try {
				// This thread's own shared locks do not count, so it can upgrade once the other
				// readers leave.
				while (m_owner != null || otherReaders(me)) {
					try {
						wait();
					} catch (InterruptedException e) {
						interrupted = true;
					}
				}
			} finally {
				// In finally, so an error thrown while waiting cannot leave readers blocked by a
				// writer that has stopped waiting.
				m_waitingWriters--;
			}
			m_owner = me;
		}
		m_exclusiveCount++;
		held().add(Boolean.TRUE);
		if (interrupted) me.interrupt();
	}

	/**
	 * Releases the lock this thread took last.
	 */
	synchronized void releaseLock()
	{
		Thread me = Thread.currentThread();
		ArrayList held = held();
		if (held.isEmpty()) {
			throw new IllegalStateException("The access semaphore is not held by " + me.getName());
		}
		boolean exclusive = ((Boolean) held.remove(held.size() - 1)).booleanValue();
		if (exclusive) {
			if (--m_exclusiveCount == 0) {
				m_owner = null;
			}
		} else {
			int count = ((Integer) m_readers.get(me)).intValue() - 1;
			if (count == 0) {
				m_readers.remove(me);
			} else {
				m_readers.put(me, new Integer(count));
			}
		}
		// Readers and writers wait on the same monitor, so all of them are woken.
		notifyAll();
	}

	private boolean otherReaders(Thread me)
	{
		return m_readers.size() > (m_readers.containsKey(me) ? 1 : 0);
	}

	private ArrayList held()
	{
		return (ArrayList) m_held.get();
	}
}
