package com.galletro.blackbird.sys;

/**
 * Reader-writer lock built on a monitor. Writers take priority: new readers wait while any writer
 * is waiting. The lock isn't reentrant and doesn't track its owner.
 */
public class SysRWLock
{
	private String name;
	// -1 means write locked
	// 0 means unlocked
	// positive means n read locks acquired
	private int    lockCount;
	private int    waitingWriters;
	private int    waitingReaders;
	private Object mutex;

	private SysRWLock(String name)
	{
		this.name = name;
		mutex = new Object();
	}

	//
	// Public interface
	//

	public static SysRWLock create(String name)
	{
		return new SysRWLock(name);
	}

    /**
     * This routine is interruptable.
     */
	public final void getReadLock() throws InterruptedException
	{
		// Readers wait while a writer holds or is waiting for the lock.
		synchronized (mutex)
		{
			// A waiting writer blocks new readers, which stops a steady flow of readers from
			// starving it.
			while (lockCount == -1 || waitingWriters != 0)
			{
                mutex.wait();
			}
			
			lockCount += 1;
		}
	}
	
	/**
	 * This acquires the lock passed in, not this instance; only the name in the trace message
	 * comes from this. Interrupts are swallowed and retried.
	 */
	public final void getReadLockUninterrupted(SysRWLock lock, SysTrace trace)
	{
		boolean acquired;

		// Block until we are able to acquire the lock.
		
		for (acquired = false; !acquired; )
		{
			try
			{
				lock.getReadLock();
				acquired = true;
			}
			catch (InterruptedException e)
			{
				if (trace != null)
				{
					trace.outln("Interrupted while acquiring read lock on <"
							+ (name == null ? "noname" : name)
							+ ">. Retrying...", 2);
				}
			}
		}
	}

    /**
     * This routine is interruptable.
     */
	public final void getWriteLock() throws InterruptedException
	{
		synchronized (mutex)
		{
			waitingWriters += 1;
			// If the wait is interrupted, this writer stops waiting and wakes any readers it held
			// back.
			try
			{
				while (lockCount != 0)
				{
					mutex.wait();
				}
			}
			catch (InterruptedException e)
			{
				waitingWriters -= 1;
				mutex.notifyAll();
				throw e;
			}

			waitingWriters -= 1;
			lockCount = -1;
		}
	}

	public final void getWriteLockUninterrupted(SysRWLock lock, SysTrace trace)
	{
		boolean acquired;

		// Block until we are able to acquire the lock.
		
		for (acquired = false; !acquired; )
		{
			try
			{
				lock.getWriteLock();
				acquired = true;
			}
			catch (InterruptedException e)
			{
				if (trace != null)
				{
					trace.outln("Interrupted while acquiring write lock on <"
							+ (name == null ? "noname" : name)
							+ ">. Retrying...", 2);
				}
			}
		}
	}

	/**
	 * The lock can't tell a read release from a write release. A release with no lock held does
	 * nothing.
	 */
	public final void releaseLock()
	{
		synchronized (mutex)
		{
			if (lockCount != 0) // Nothing to release when unlocked.
			{
				if (lockCount == -1)
				{
					lockCount = 0;
				}
				else
				{
					lockCount -= 1;
				}
				
				// notifyAll is used because both readers and writers wait on the same monitor.
				mutex.notifyAll();
			}
		}
	}
}
