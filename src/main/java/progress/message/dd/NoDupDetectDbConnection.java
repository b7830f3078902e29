package progress.message.dd;

import progress.message.broker.CommitResult;
import progress.message.db.Db;
import progress.message.db.EDatabaseException;
import progress.message.dbq.DBQSetup;
import progress.message.dbq.IDupDetectDBQ;
import progress.message.dbsc.data.IDbDupDetectData;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * The broker's access to the duplicate-detection records of indexed transactions. A record is
 * kept until its end of life, which is the commit time plus the transaction's lifespan (the
 * default lifespan when none is given).
 *
 * Commit results: 0 = recorded, 14 = the commit id is already recorded, 13 = a channel still
 * holds the commit id (the result's timestamp is the end of that channel's record).
 */
public final class NoDupDetectDbConnection extends DebugObject
{
    public static final int RESULT_OK = 0;
    public static final int RESULT_CHANNEL_ACTIVE = 13;
    public static final int RESULT_DUPLICATE = 14;

    private final IDupDetectDBQ m_dbq;

    NoDupDetectDbConnection(Db db) throws EDatabaseException
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "NoDupDetectDbConnection" : null);
        m_dbq = DBQSetup.initDupDetectDBQ(db);
    }

    private static void checkIds(String commitId, String channelId)
    {
        // A commit id needs 1 to COMMIT_ID_LEN characters; a null channel id is allowed, one
        // longer than CHANNEL_ID_LEN is not.
        if (commitId == null || commitId.length() == 0 || commitId.length() > NoDupDetectDb.COMMIT_ID_LEN)
            throw new IllegalArgumentException("transaction id " + commitId);
        if (channelId != null && channelId.length() > NoDupDetectDb.CHANNEL_ID_LEN)
            throw new IllegalArgumentException("channel id " + channelId);
    }

    private static long endOfLife(long timestamp, long lifespan)
    {
        // A lifespan of 0 or less takes the default. E.g. timestamp 1000 with lifespan 500 gives
        // end of life 1500.
        return timestamp + (lifespan > 0 ? lifespan : NoDupDetectDb.getDefaultLifeSpan());
    }

    /** Records a commit id; a second commit with the same id gets RESULT_DUPLICATE. */
    public CommitResult write(String commitId, long lifespan, long timestamp, int status, String channelId)
        throws EDatabaseException
    {
        checkIds(commitId, channelId);
        // A null channel id is stored as an empty string. Only a positive result counts as
        // written; anything else is reported as a duplicate.
        int res = m_dbq.write(commitId, endOfLife(timestamp, lifespan), timestamp, status,
                              channelId == null ? "" : channelId);
        return new CommitResult(res > 0 ? RESULT_OK : RESULT_DUPLICATE, timestamp);
    }

    /**
     * Records a commit id for a channel. When the id is already recorded, a record whose end of
     * life has passed is taken over by this channel; a live one gives RESULT_CHANNEL_ACTIVE.
     */
    public CommitResult writeChannel(String commitId, long lifespan, long timestamp, int channelState, String channelId)
        throws EDatabaseException
    {
        checkIds(commitId, channelId);
        long eol = endOfLife(timestamp, lifespan);
        // The insert, the lookup and the takeover run under one lock and one transaction, so they
        // act as a single step.
        m_dbq.acquireLock();
        try {
            int res = m_dbq.writeTx(commitId, eol, timestamp, channelState, channelId);
            CommitResult result;
            if (res > 0) {
                result = new CommitResult(RESULT_OK, timestamp);
            } else {
                IDbDupDetectData old = m_dbq.getRecordInfoTx(commitId);
                // A record living past this commit's timestamp blocks it; its end of life tells
                // the caller until when. A missing record or an expired one is taken over.
                if (old != null && old.getEndOfLife() > timestamp) {
                    result = new CommitResult(RESULT_CHANNEL_ACTIVE, old.getEndOfLife());
                } else {
                    m_dbq.updateAllRecordInfoTx(commitId, eol, channelState, channelId);
                    result = new CommitResult(RESULT_OK, timestamp);
                }
            }
            // Committed only after every step succeeded; an EDatabaseException rolls all of them
            // back. The lock is released in every case.
            m_dbq.commit();
            return result;
        } catch (EDatabaseException e) {
            m_dbq.rollback();
            throw e;
        } finally {
            m_dbq.releaseLock();
        }
    }

    /** Removes the record of commitId made at timestamp; returns the number removed. */
    public int delete(String commitId, long timestamp) throws EDatabaseException
    {
        return m_dbq.delete(commitId, timestamp);
    }

    public int deleteChannelRecord(String commitId, String channelId) throws EDatabaseException
    {
        checkIds(commitId, channelId);
        return m_dbq.deleteChannelRecord(commitId, channelId);
    }

    /** Gives the channel's record a new state and lifespan from now. */
    public int updateChannelRecord(String commitId, long lifespan, int channelState, String channelId)
        throws EDatabaseException
    {
        checkIds(commitId, channelId);
        // The new end of life counts from now, not from the original commit timestamp.
        return m_dbq.updateChannelRecord(commitId, endOfLife(System.currentTimeMillis(), lifespan),
                                         channelState, channelId);
    }

    /** Removes the records whose end of life has passed. */
    public int deleteOld() throws EDatabaseException
    {
        // Records whose end of life lies before the current time are removed.
        int ct = m_dbq.deleteOld(System.currentTimeMillis());
        if (DEBUG)
            debug("deleteOld removed " + ct);
        return ct;
    }

    public int deleteAll() throws EDatabaseException
    {
        return m_dbq.deleteAll();
    }

    /** The query object of the duplicate detection table, for direct use (replication). */
    public IDupDetectDBQ getDupDetectDBQ() throws EDatabaseException
    {
        return m_dbq;
    }
}
