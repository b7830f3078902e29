package progress.message.dbq.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import progress.message.db.EDatabaseException;
import progress.message.db.jdbc.JDBCDatabase;
import progress.message.db.jdbc.SyncLock;
import progress.message.dbq.IDupDetectDBQ;
import progress.message.dbsc.data.IDbDupDetectData;
import progress.message.dbsc.data.impl.DbDupDetectData;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

/**
 * Duplicate-detection store backed by one SQL table and one dedicated connection. Public non-Tx
 * methods take the DBQ lock and commit themselves; methods ending in Tx require the caller to hold
 * the lock and to commit or roll back.
 */
public class DupDetectDBQImplSQL extends DebugObject implements IDupDetectDBQ {

    private JDBCDatabase m_db;
    private Connection m_conn;
    private String m_tableName;

    // used to ensure that we execute the public
    // dbq methods on this code in a thread-safe
    // manner (assuming only one Connection/thread
    // used to access this DBQ instance)
    private SyncLock m_dbqLock = new SyncLock();

    // Prepared statements used for this table.
    private PreparedStatement m_deletePrepStmt;
    private PreparedStatement m_writePrepStmt;
    private PreparedStatement m_deleteOldPrepStmt;
    private PreparedStatement m_deleteAllPrepStmt;
    private PreparedStatement m_readInfo;
    private PreparedStatement m_updateNewTimestampStatus;
    private PreparedStatement m_updateOldTimestampStatus;
    private PreparedStatement m_deleteChannelRecord;

    // m_retrieve... selects records
    // between a start and end commitId in the table in commitId order.
    // 'Exclusive' means not including the start commitId.
    // 'Inclusive' means including the start commitId.
    private PreparedStatement m_retrieveRecordsExclusive;
    private PreparedStatement m_retrieveRecordsInclusive;

    // m_getLimits returns the lowest and highest record ids in the table.
    private PreparedStatement m_getLimits;

    boolean DEBUG1;

    /**
     * Only stores the arguments; init() must be called before any other method, since the
     * connection and statements are null until then.
     */
    public DupDetectDBQImplSQL (JDBCDatabase db, String tableName) {
        if (DebugState.GLOBAL_DEBUG_ON) {
            debugName("DupDetectDBQImplSQL");
        }
        // Bit 64 of the debug flags enables DEBUG1.
        DEBUG1 = (debugFlags & 64) > 0;

        m_db = db;
        m_tableName = tableName;
    }

    /**
     *  Initialize this DBQ: opens its connection and prepares its statements.
     */
    public void init() throws EDatabaseException {

        try {
            if (DEBUG) {
                debug("init: starting");
            }


            // this new DB connection will be used for
            // the lifetime of this DBQ.
            m_conn = m_db.newConnection();

            // Ensure that we operate with SERIALIZABLE transaction isolation throughout our session.
            m_conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);

            // all stmts will exec in 'manual commit' mode
            m_conn.setAutoCommit(false);

            // compile sql statements on new stmt handles
            // remember a stmt can only be exec on one thread
            // at a time
            m_deletePrepStmt =
                m_conn.prepareStatement("delete from " + m_db.table(m_tableName) + " where " +
                                        "CommitId = ? and CreationTime = ? ");

            // The column order here fixes the parameter indexes used in writeInternal: 1 commitId,
            // 2 endOfLife, 3 creation time, 4 state, 5 channel.
            m_writePrepStmt =
                m_conn.prepareStatement("insert into " + m_db.table(m_tableName) + " ( " +
                                        "CommitId, endOfLife, CreationTime, State, ChannelID ) " +
                                        " values (?, ?, ?, ?, ?)");

            m_deleteOldPrepStmt =
                m_conn.prepareStatement("delete from " + m_db.table(m_tableName) + " where " +
                                        "endOfLife < ? ");

            m_deleteAllPrepStmt =
                m_conn.prepareStatement("delete from " + m_db.table(m_tableName));

            // Returns at most the first row that getRecordInfoTx reads, even if several channels
            // share the commitId.
            m_readInfo =
                m_conn.prepareStatement("select CommitId, endOfLife, CreationTime, State, ChannelID from " +
                                        m_db.table(m_tableName) + " where " +
                                        "CommitId = ? ");
            // CommitId is compared as a string, so the range and ordering are lexical, not
            // numeric.
            m_retrieveRecordsInclusive =
                m_conn.prepareStatement("select CommitId, endOfLife, CreationTime, State, ChannelID from " +
                                        m_db.table(m_tableName) + " where CommitId >= ? and CommitId <= ? " +
                                        " order by CommitId");
            m_retrieveRecordsExclusive =
                m_conn.prepareStatement("select CommitId, endOfLife, CreationTime, State, ChannelID from " +
                                        m_db.table(m_tableName) + " where CommitId > ? and CommitId <= ? " +
                                        " order by CommitId");

            // Matches on commitId alone, so every channel's row for that commitId is rewritten to
            // the same channel, state and endOfLife.
            m_updateNewTimestampStatus =
                m_conn.prepareStatement("update " + m_db.table(m_tableName) + " " +
                                        "set endOfLife = ?, State = ?, ChannelID = ?" +
                                        " where " +
                                        "CommitId = ? ");

            // Unlike the statement above, this one touches only the single row for the given
            // channel.
            m_updateOldTimestampStatus =
                m_conn.prepareStatement("update " + m_db.table(m_tableName) + " " +
                                        "set endOfLife = ?, State = ? " +
                                        "where CommitId = ? and ChannelID = ?");

            m_deleteChannelRecord =
                m_conn.prepareStatement("delete from " + m_db.table(m_tableName) + " where " +
                                        "CommitId = ? and ChannelID = ?");

            // Results are read by getLimits as strings; both are null when the table is empty.
            m_getLimits =
                m_conn.prepareStatement("select min(CommitId), max(CommitId) from " + 
                                        m_db.table(m_tableName));

            if (DEBUG) {
                debug("init: completed");
            }
        }
        catch (SQLException e) {
            // SQL failures are handed to the database object, which decides whether an
            // EDatabaseException is raised; any statements not yet prepared stay null.
            m_db.handleSQLException(e);
        }
    }

    /**
     *  Commits the current transaction on this DBQ's connection.
     *  The current thread must hold this DBQ's lock.
     */
    public void commit () throws EDatabaseException {
        // Commit is restricted to the lock holder because the single connection's transaction is
        // shared by every caller of this DBQ.
        checkLock();

        // The timestamp is taken but never read.
        long time = System.currentTimeMillis();
        try {
            m_conn.commit();
        }
        catch (SQLException ex) {
            m_db.handleSQLException(ex);
        }
    }

    /**
     *  Rolls back the current transaction on this DBQ's connection.
     *  The current thread must hold this DBQ's lock.
     */
    public void rollback () throws EDatabaseException {
        checkLock();
        try {
            m_conn.rollback();
        }
        catch (SQLException ex) {
            m_db.handleSQLException(ex);
        }
    }

    /**
     *  Mark this object as being 'in use' to the current thread.
     */
    public void acquireLock() {
        m_dbqLock.acquire();
    }

    /**
     *  Marks this object as no longer being 'in use' to current thread.
     */
    public void releaseLock() {
        m_dbqLock.release();
    }

    /**
     * Checks if the current thread is holding the interface's lock
     * @exception EAssertFailure thrown if the method shouldn't be called
     */
    private void checkLock() {
        // Throws an assertion failure rather than blocking, so Tx methods called without
        // acquireLock fail immediately.
        if (!m_dbqLock.hasLock()) {
            throw new EAssertFailure("Can't execute db method; " +
                                     "Current thread does not own transaction lock");
        }
    }

    /**
     * Delete records which match commitId and time.
     * @return number of records deleted.
     */
    public int delete(String commitId, long timestamp) throws EDatabaseException {

        if (DEBUG) {
            debug("delete starting; commitId= " + commitId + " date= " + new Date(timestamp));
        }

        int ct = 0;
        // The lock is taken after the debug output and released in finally, so a failed statement
        // or commit never leaves the DBQ locked.
        acquireLock();
        try {
            // set params, then execute
            m_deletePrepStmt.setString(1, commitId);
            // The record is only deleted when its creation time matches this millisecond value
            // exactly as stored.
            m_deletePrepStmt.setTimestamp(2, new Timestamp(timestamp));
            ct = m_deletePrepStmt.executeUpdate();
            commit();
        }
        catch (SQLException sqle) {
            m_db.handleSQLException(sqle);
        }
        finally {
            releaseLock();
        }

        if (DEBUG) {
            debug("delete completed; deleted " + ct);
        }
        return ct;

    }

    /**
     * Delete records older than given time
     */
    public int deleteOld (long time) throws EDatabaseException {
        if (DEBUG) {
            debug("deleteOld starting; date= " + new Date(time));
        }
        int ct = 0;
        acquireLock();
        try {
            // set params, then execute
            m_deleteOldPrepStmt.setTimestamp(1, new Timestamp(time));
            ct = m_deleteOldPrepStmt.executeUpdate();
            commit();

        }
        catch (SQLException sqle) {
            m_db.handleSQLException(sqle);
        }
        finally {
            releaseLock();
        }

        if (DEBUG) {
            debug("deleteOld completed; deleted " + ct);
        }
        return ct;
    }

    /**
     * Delete all rows
     */
    public int deleteAll () throws EDatabaseException {
        if (DEBUG) {
            debug("deleteAll: starting ");
        }
        int ct = 0;
        acquireLock();
        try {
            ct = m_deleteAllPrepStmt.executeUpdate();
            commit();
        }
        catch (SQLException sqle) {
            m_db.handleSQLException(sqle);
        }
        finally {
            releaseLock();
        }

        if (DEBUG) {
            debug("deleteAll completed; deleted " + ct);
        }
        return ct;

    }

    /**
     * deleteChannelRecord deletes the row matching the commitId and the given channelID
     * @return number of rows affected
     */
    public int deleteChannelRecord (String commitId, String channelID)
        throws EDatabaseException,
               IllegalArgumentException {
        if (DEBUG) {
            debug("deleteChannelRecord starting; commitId= " + commitId +
                  " channelID = " + channelID);
        }

        int ct = 0;
        acquireLock();
        try {
            // Parameter binding errors become IllegalArgumentException, while execution errors go
            // through the database's SQL handling.
            try {
                // set params, then execute
                m_deleteChannelRecord.setString(1, commitId);
                m_deleteChannelRecord.setString(2, channelID);

            }
            catch (SQLException sqle) {
                // The original SQLException is not attached to the new exception.
                throw new IllegalArgumentException();
            }
            try {
                ct = m_deleteChannelRecord.executeUpdate();
                commit();
            }
            catch (SQLException sqle) {
                m_db.handleSQLException(sqle);
            }
        }
        finally {
            releaseLock();
        }
        if (DEBUG) {
            debug("deleteChannelRecord completed; deleted " + ct);
        }
        return ct;
    }

    /**
     * updateChannelRecord - updates the timestamp and status associated to a given commitId and
     *                       channelID
     * @return number of rows affected
     */
    public int updateChannelRecord (String commitId, long endOfLife, int channelStatus,
                                    String channelID) throws EDatabaseException,
                                                             IllegalArgumentException {
        if (DEBUG) {
            debug("updateChannelrecord starting; " +
                  "commitId= " + commitId + " channelID = " + channelID);
        }

        int ct = 0;
        acquireLock();
        try {
            try {
                // set params, then execute
                m_updateOldTimestampStatus.setTimestamp(1, new Timestamp(endOfLife));
                m_updateOldTimestampStatus.setInt(2, channelStatus);
                m_updateOldTimestampStatus.setString(3, commitId);
                m_updateOldTimestampStatus.setString(4, channelID);

            }
            catch (SQLException sqle) {
                throw new IllegalArgumentException();
            }
            try {
                ct = m_updateOldTimestampStatus.executeUpdate();
                commit();
            }
            catch (SQLException sqle) {
                m_db.handleSQLException(sqle);
            }
        }
        finally {
            releaseLock();
        }
        if (DEBUG) {
            debug("updateChannelrecord completed; " +
                  "commitId= " + commitId +
                  " channelID = " + channelID +
                  " numUpdated= " + ct);
        }
        return ct;
    }

    /**
     * Insert a row into the dupdetect table
     * @return number of rows inserted; -1 if row already exists
     */
    public int write (String commitId, long endOfLife, long timestamp, int status,
                      String channelID) throws EDatabaseException, IllegalArgumentException {

        if (DEBUG) {
            debug("write  starting; commitId= " + commitId +
                  " channelID= " + channelID +
                  " timeStamp= " + new Date(timestamp) +
                  " endOfLife= " + new Date(endOfLife));
        }

        int result = 0;
        acquireLock();
        try {
            // True makes writeInternal commit immediately, so this insert is never part of a
            // caller's wider transaction.
            result = writeInternal(commitId, endOfLife, timestamp, status, channelID, true);

        }
        finally {
            releaseLock();
        }

        if (DEBUG) {
            debug("write  completed; commitId= " + commitId +
                  " channelID = " + channelID +
                  " result= " + result);
        }
        return result;

    }

    /**
     * Insert a row into the dupdetect table.
     * The caller is reponsible for 
     *  a) providing the correct locking and 
     *  b) commit or rollback the transaction.
     * @return number of rows inserted; -1 if row already exists
     */
    public int writeTx (String commitId, long endOfLife, long timestamp, int status,
                        String channelID) throws EDatabaseException, IllegalArgumentException {

        if (DEBUG) {
            debug("writeTx  starting; commitId= " + commitId +
                  " channelID = " + channelID);
        }

        int result = 0;
        // Only verifies the lock; it is not taken here, so the caller must already hold it through
        // acquireLock.
        checkLock();
        // False leaves the insert uncommitted for the caller to commit or roll back with other
        // work on the same connection.
        result = writeInternal(commitId, endOfLife, timestamp, status, channelID, false);

        if (DEBUG) {
            debug("writeTx  completed; commitId= " + commitId +
                  " channelID = " + channelID +
                  " result= " + result);
        }
        return result;

    }

    /**
     * Update endOfLife, status and channelId from a given commitId.
     * The caller is reponsible for:
     *  a) providing the correct locking and 
     *  b) commit or rollback the transaction.
     */
    public void updateAllRecordInfoTx (String commitId, long endOfLife, int channelStatus,
                                       String channelID) throws EDatabaseException,
                                                                IllegalArgumentException {
        if (DEBUG) {
            debug("updateAllRecordInfoTx starting; " +
                  "commitId= " + commitId + " channelID = " + channelID);
        }

        // The update count is not returned, so callers cannot tell whether any row matched the
        // commitId.
        int ct = 0;
        checkLock();
        try {
            // set params, then execute
            m_updateNewTimestampStatus.setTimestamp(1, new Timestamp(endOfLife));
            m_updateNewTimestampStatus.setInt(2, channelStatus);
            m_updateNewTimestampStatus.setString(3, channelID);
            m_updateNewTimestampStatus.setString(4, commitId);

        }
        catch (SQLException sqle) {
            throw new IllegalArgumentException();
        }
        try {
            ct = m_updateNewTimestampStatus.executeUpdate();
        }
        catch (SQLException sqle) {
            m_db.handleSQLException(sqle);
        }

        if (DEBUG) {
            debug("updateAllRecordInfoTx completed; " +
                  "commitId= " + commitId + " channelID = " + channelID);
        }

    }

    /**
     * Return an IDbDupDetectData object, associated to commitId.
     * The caller is reponsible for:
     *  a) providing the correct locking and 
     *  b) commit or rollback the transaction.
     */
    public IDbDupDetectData getRecordInfoTx (String commitId) throws EDatabaseException {
        if (DEBUG) {
            debug("getRecordInfoTx starting; commitId= " + commitId);
        }

        // Stays null when no row has this commitId.
        IDbDupDetectData result = null;
        checkLock();
        try {
            // set params, then execute
            m_readInfo.setString(1, commitId);
            ResultSet rs = m_readInfo.executeQuery();
            // Null endOfLife or CreationTime columns would fail at getTime(); rows written by
            // writeInternal always set both.
            if (rs.next())
                result = new DbDupDetectData(rs.getString(1),
                                             rs.getTimestamp(2).getTime(),
                                             rs.getTimestamp(3).getTime(),
                                             rs.getInt(4),
                                             rs.getString(5));
            // The result set is not closed if reading it throws, since close is outside any
            // finally block.
            rs.close();
        }
        catch (SQLException sqle) {
            m_db.handleSQLException(sqle);
        }
        return result;
    }

    /**
     * Insert a row into the dupdetect table.
     * @return number of rows inserted; -1 if row already exists
     */
    private int writeInternal (String commitId, long endOfLife, long timestamp, int status, String channelID, boolean doCommit) throws EDatabaseException,
                                                                                 IllegalArgumentException {
        // Stays 0 if the insert raised an exception that the database handler did not rethrow.
        int res = 0;

        try {
            // set params, then execute
            m_writePrepStmt.setString(1, commitId);
            m_writePrepStmt.setTimestamp(2, new Timestamp(endOfLife));
            m_writePrepStmt.setTimestamp(3, new Timestamp(timestamp));
            m_writePrepStmt.setInt(4, status);
            m_writePrepStmt.setString(5, channelID);

        }
        catch (SQLException sqle) {
            throw new IllegalArgumentException();
        }
        try {
            res = m_writePrepStmt.executeUpdate();
            // The commit is inside the same try, so a unique-constraint failure raised at commit
            // time is also reported as -1.
            if( doCommit ) commit();
        }
        catch (SQLException sqle) {
            // A duplicate key is reported as -1 rather than an exception, which is how callers
            // detect an already-recorded commitId; for writeTx the transaction is left open and
            // the caller must still commit or roll back.
            if (m_db.isUniqueConstraintException(sqle)) {
                res = -1;
                // otherwise it is ended here: a database that aborts the transaction on the
                // failed insert takes no more statements until it is ended
                if( doCommit ) rollback();
            }
            else {
                m_db.handleSQLException(sqle);
            }
        }
        return res;
    }

    /**
     * Get IDbDupDetectData objects between given commitIds, up to given count
     * @param minCommitId the commitId from which records are returned
     * @param maxCommitId the max commitId to be returned.
     * @param count the max number of records to retrieve
     * @param inclusive if true, the record for minCommitId will be the first returned; otherwise
     * the record for the next commitID is the first returned
     */
    public List getRecords (String minCommitId,
                            String maxCommitId,
                            int count,
                            boolean inclusive) throws EDatabaseException {
        List result = new ArrayList();
        PreparedStatement retrieve = null;

        acquireLock();
        try {
            // Exclusive skips the row equal to minCommitId, so paging can resume from the last
            // commitId already returned without repeating it.
            if (inclusive)
                retrieve = m_retrieveRecordsInclusive;
            else
                retrieve = m_retrieveRecordsExclusive;

            retrieve.setString(1, minCommitId);
            retrieve.setString(2, maxCommitId);
            ResultSet rs = retrieve.executeQuery();
            try {
              // The count check comes after rs.next(), so one extra row may be fetched but is
              // never added; a count of zero or less returns an empty list.
              for (int resultCount = 0; rs.next() && resultCount < count; resultCount++) {
                    DbDupDetectData data =
                        new DbDupDetectData(rs.getString(1), rs.getTimestamp(2).getTime(),
                                            rs.getTimestamp(3).getTime(), rs.getInt(4),
                                            rs.getString(5));
                    result.add(data);
                }
            }
            finally {
                // The transaction is committed even when reading fails, releasing any locks the
                // SERIALIZABLE select took, before the SQLException is turned into
                // IllegalArgumentException.
                if (rs != null) rs.close();
                commit();
            }
        }
        catch (SQLException sqle) {
            // SQL failures while querying or committing surface as IllegalArgumentException, not
            // EDatabaseException.
            throw new IllegalArgumentException();
        }
        finally {
            releaseLock();
        }

        return result;
    }

    /** (non-javadoc)
     * @see progress.message.dbq.IDupDetectDBQ#getLimits()
     */
    public String[]
    getLimits() throws EDatabaseException {
	// Unlike getRecords, no commit is made here, so the read stays in the connection's open
	// transaction until a later commit or rollback.
	acquireLock();
	try {
	    ResultSet rs = m_getLimits.executeQuery();
	    try {
		if (rs.next()) {
		    String min = rs.getString(1);
		    String max = rs.getString(2);
		    // min() and max() return one row of nulls on an empty table, so a null min means no
		    // records and null is returned instead of an array of nulls.
		    if (min == null) return null;
		    return (new String[] { min, max });
		} 
	    }
	    finally {
		if (rs != null) rs.close();
	    }
	}
	catch (SQLException sqle) {
	    throw new IllegalArgumentException();
	}
	finally {
	    releaseLock();
	}
	// Reached only if the aggregate query returns no row at all.
	return null;
    }

}  // class DupDetectDBQImplSQL
