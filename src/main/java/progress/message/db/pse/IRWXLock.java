package progress.message.db.pse;

/**
 * The lock of one embedded database: many readers, one updater beside them, and an exclusive
 * holder that keeps out both.
 */
public interface IRWXLock
{
    /**
     * Each acquire must be paired with the matching release.
     */
    public void acquireReadLock();

    /**
     * Unlike the plain form, this one can end its wait with InterruptedException.
     */
    public void acquireReadLock(boolean interruptible) throws InterruptedException;

    public void acquireUpdateLock();

    public void acquireUpdateLock(boolean interruptible) throws InterruptedException;

    public void acquireExclusiveLock();

    public void releaseReadLock();

    public void releaseUpdateLock();

    public void releaseExclusiveLock();

    public boolean hasUpdateLock();

    public boolean hasExclusiveLock();
}
