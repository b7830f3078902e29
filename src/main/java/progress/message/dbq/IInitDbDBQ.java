package progress.message.dbq;

import progress.message.db.EDatabaseException;

/**
 * Writes the first records of a new broker database.
 */
public interface IInitDbDBQ
{
    public void commit() throws EDatabaseException;

    public void rollback() throws EDatabaseException;

    public void acquireLock() throws EDatabaseException;

    public void releaseLock();

    /**
     * Called by DBQSetup; this works only on an embedded broker database.
     */
    public void init() throws EDatabaseException;

    public void initializeSecurityMode(byte mode) throws EDatabaseException;

    public void initializeSyncPoint() throws EDatabaseException;

    public void initializeLogTime(long time) throws EDatabaseException;

    public void initializeBrokerState(int state) throws EDatabaseException;
}
