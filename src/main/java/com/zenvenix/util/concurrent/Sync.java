package com.zenvenix.util.concurrent;

/**
 * One side (read or write) of a ReentrantWriterPreferenceReadWriteLock.
 */
public class Sync {
    private final EDU.oswego.cs.dl.util.concurrent.Sync sync;

    Sync(EDU.oswego.cs.dl.util.concurrent.Sync sync) {
        this.sync = sync;
    }

    /** Waits for the lock; an interrupt while waiting is kept for the caller to see afterwards. */
    public void acquire() {
        boolean interrupted = false;
        // An interrupt only causes another attempt. The flag is restored after the lock is held,
        // so that the retry does not throw again at once.
        while (true) {
            try {
                sync.acquire();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public void release() {
        sync.release();
    }
}
