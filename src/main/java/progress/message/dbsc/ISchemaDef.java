package progress.message.dbsc;

import progress.message.db.EBrokerNameTooLong;
import progress.message.db.EDatabaseException;

/**
 * The schema of one broker database: creates, drops, upgrades and compacts its objects, the
 * duplicate-detection objects included.
 */
public interface ISchemaDef
{
    /** Where a compaction reports its progress ("result", "fatal error", "verbose"...). */
    public interface LogTarget extends com.zenvenix.tools.dbdump.LogTarget
    {
    }

    public void setStatusListener(IStatusListener listener);

    public void createAll() throws EDatabaseException, EBrokerNameTooLong;

    public void dropAll() throws EDatabaseException;

    public void upgradeAll(int fromVersion) throws EDatabaseException;

    /**
     * Duplicate-detection objects are created, dropped and upgraded apart from the createAll,
     * dropAll and upgradeAll set.
     */
    public void createDD() throws EDatabaseException, EBrokerNameTooLong;

    public void dropDD() throws EDatabaseException;

    public void upgradeDD(int fromVersion) throws EDatabaseException;

    public void setLogTarget(LogTarget lt);

    public void compact(String workingDir) throws EDatabaseException;

    /**
     * Asks a running compact to end early.
     */
    public void stopCompact();
}
