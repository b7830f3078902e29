package progress.message.dbq;

import java.util.List;
import progress.message.db.EDatabaseException;
import progress.message.dbsc.data.IDbDupDetectData;

/**
 * Queries of the duplicate-detection records of indexed transactions, in the embedded store or in an external database.
 */
public interface IDupDetectDBQ
{
    /**
     * Called by DBQSetup before the object is handed out.
     */
    public void init() throws EDatabaseException;

    public void commit() throws EDatabaseException;

    public void rollback() throws EDatabaseException;

    /**
     * acquireLock can throw but releaseLock cannot, so the release can go in a finally block.
     */
    public void acquireLock() throws EDatabaseException;

    public void releaseLock();

    public int delete(String commitId, long timestamp) throws EDatabaseException;

    public int deleteOld(long time) throws EDatabaseException;

    public int deleteAll() throws EDatabaseException;

    public int deleteChannelRecord(String commitId, String channelID) throws EDatabaseException, IllegalArgumentException;

    public int updateChannelRecord(String commitId, long endOfLife, int channelStatus, String channelID) throws EDatabaseException, IllegalArgumentException;

    public int write(String commitId, long endOfLife, long timestamp, int status, String channelID) throws EDatabaseException, IllegalArgumentException;

    public int writeTx(String commitId, long endOfLife, long timestamp, int status, String channelID) throws EDatabaseException, IllegalArgumentException;

    public void updateAllRecordInfoTx(String commitId, long endOfLife, int channelStatus, String channelID) throws EDatabaseException, IllegalArgumentException;

    public IDbDupDetectData getRecordInfoTx(String commitId) throws EDatabaseException;

    public List getRecords(String minCommitId, String maxCommitId, int count, boolean inclusive) throws EDatabaseException;

    public String[] getLimits() throws EDatabaseException;
}
