package com.zenvenix.util.concurrent;

/**
 * The read-write lock of the persistent collections: reentrant, and writers are preferred over
 * new readers. The locking is done by the concurrency library's lock of the same name; the locks
 * handed out here wait without being interruptible, so callers need not handle
 * InterruptedException.
 */
public class ReentrantWriterPreferenceReadWriteLock {
    /**
     * All locking and waiting is done by the library lock. This class only hands out its two
     * sides.
     */
    private final EDU.oswego.cs.dl.util.concurrent.ReentrantWriterPreferenceReadWriteLock lock =
            new EDU.oswego.cs.dl.util.concurrent.ReentrantWriterPreferenceReadWriteLock();
    /**
     * Both wrappers are made once, so readLock() and writeLock() always return the same object,
     * and acquire and release may be called on results of separate calls.
     */
    private final Sync readLock = new Sync(lock.readLock());
    private final Sync writeLock = new Sync(lock.writeLock());

    public Sync readLock() {
        return readLock;
    }

    public Sync writeLock() {
        return writeLock;
    }
}
