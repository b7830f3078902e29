/*
 * Keeps duplicate-detection records keyed by commit id in a persistent sorted set stored as a
 * named database root, with insert, lookup, update, delete and range-scan operations on it. Public
 * methods without the Tx suffix take their own read or update lock through the base class, commit
 * when they changed something, and release the lock in a finally block. Methods ending in Tx check
 * that the caller already holds the update lock and never commit, so their changes join the
 * caller's transaction. init must run first, because it sets the context and both op contexts the
 * other methods lock with.
 */
package progress.message.dbq.pse;

import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.util.DuplicateKeyException;
import com.zenvenix.util.OSTreeSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import progress.message.db.EDatabaseException;
import progress.message.db.pse.PSEBrokerDb;
import progress.message.db.pse.util.OpContext;
import progress.message.dbq.IDupDetectDBQ;
import progress.message.dbsc.data.IDbDupDetectData;
import progress.message.dbsc.data.impl.DbDupDetectData;
import progress.message.dbsc.pse.pc.dd.PSEDupDetectInfo;

public class DupDetectDBQImplPSE extends DBQPSEBase implements IDupDetectDBQ {


  private PSEBrokerDb m_pseDb;
  /**
   * Passed through rootName to name the root holding the record set.
   */
  private String m_ddName;

  /**
   * Upper bound on records visited per lock hold in deleteOld; between batches the lock is
   * released and taken again.
   */
  private int  CLEANER_BATCH_SIZE = 1000;
  private                     OSTreeSet       m_rootDD;
  /**
   * Gates only the record count and database size logging in init.
   */
  boolean               	  DEBUG1 = ((debugFlags & 0x40) > 0);

  public DupDetectDBQImplPSE(PSEBrokerDb db, String ddName) {
    super("DupDetectDBQImplPSE ");
    m_pseDb = db;
    m_ddName = ddName;
  }

  /**
   * Context 5 is fetched only once; a read lock is held just long enough to fetch the root, and
   * the count and size are computed only when DEBUG1 is set.
   */
  public       void            init()
    throws       EDatabaseException
  {
    if (m_dbCtx == null)
       m_dbCtx = m_pseDb.getCtx(5);
        
     m_opCtxUpdate =  new OpContext(OpContext.OPTYPE_UPDATE, m_dbCtx);
     m_opCtxRead =  new OpContext(OpContext.OPTYPE_READ, OpContext.READ_SERIALIZABLE, m_dbCtx);
     acquireLock(m_opCtxRead);
     try {
         OSTreeSet rootDD = getRootDD();
         if (DEBUG1) {
             int count = rootDD.size();
             long dbSize = m_dbCtx.getDatabase().getSizeInBytes();
             debug("count of DupDetectInfo= " + count + " dbsize= " + dbSize);
         }
     } catch (ObjectStoreException e) {
         m_dbCtx.handlePSEException(e);
     } finally {
         releaseLock(m_opCtxRead);
     }
  }

  // delete ddinfo record by key.
  public int  delete(String commitId, long timestamp) throws EDatabaseException
  {
    if (DEBUG) debug("delete starting; commitId= " + commitId + " date= " + new Date(timestamp));
        
    int ct = 0;
    acquireLock(m_opCtxUpdate);
    try {
        PSEDupDetectInfo ddinfo = getDDInfo(commitId);
        // Creation time must equal timestamp exactly; a record with the same commit id but another
        // creation time is kept and 0 is returned.
        if (ddinfo != null && ddinfo.getCreationTime() == timestamp) {
            // The set entry is removed before the object is destroyed, so the index never refers
            // to a destroyed object.
            getRootDD().remove(ddinfo);
            ObjectStore.destroy(ddinfo);
            ct++;
            // Commit happens only after a deletion; when nothing matched the lock is released
            // without a commit.
            commit();
        }
    } catch (ObjectStoreException e) {
        m_dbCtx.handlePSEException(e);
    } finally {
        releaseLock(m_opCtxUpdate);
    }
    if (DEBUG) debug("delete completed; deleted " + ct);
    return ct;
  }

    /**
     * Primary-index lookup by commit id; callers treat a null result as no record.
     */
    private PSEDupDetectInfo getDDInfo(String commitId) {
        return (PSEDupDetectInfo)getRootDD().getFromPrimaryIndex(commitId);
    }

    /**
     * With a commit id the scan starts from that key in index order; with null it covers the whole
     * set.
     */
    private Iterator getIterator(String commitId) {
        if (commitId != null)
            return getRootDD().primaryIndexIterator(commitId);
        return getRootDD().primaryIndexIterator();
    }
    
  // delete ddinfo record older than the time specified in param.
  public int  deleteOld(long time) throws EDatabaseException
  {
      if (DEBUG) debug("deleteOld starting; date= " + new Date(time));

      int ct = 0;
      boolean done = false;
      // Last commit id visited; the next batch restarts the iterator from it. With 2500 kept
      // records and a batch size of 1000, batches visit records 1 to 1000, 1000 to 1999 and 1999
      // to 2500, so a kept boundary record is visited twice.
      String startingCommitId = null;
      while (!done) {
          acquireLock(m_opCtxUpdate);
          int ctBatch=0;
          int ctBatchDeleted = 0;
          try {

              Iterator it = getIterator(startingCommitId);
              while (it.hasNext()) {
                  PSEDupDetectInfo ddinfo = (PSEDupDetectInfo)it.next();
                  startingCommitId = ddinfo.getCommitID();
                  ctBatch++;
                  // Strictly earlier than time counts as expired; a record whose end of life
                  // equals time is kept.
                  if (ddinfo.getEndOfLife() < time) {
                      // Removing through the iterator keeps the scan valid while records are
                      // deleted.
                      it.remove();
                      ObjectStore.destroy(ddinfo);
                      ctBatchDeleted++;
                  }
                  if (ctBatch == CLEANER_BATCH_SIZE)
                      break;
              }
              // A batch with no deletions ends without a commit; only committed deletions are
              // added to the total.
              if (ctBatchDeleted > 0) {
                  commit();
                  ct += ctBatchDeleted;
              }
              // A short batch means the iterator ran out. A full batch always loops again, so with
              // exactly 1000 records a second pass revisits the last key and then stops.
              if (ctBatch < CLEANER_BATCH_SIZE)
                  done = true;
          } catch (ObjectStoreException e) {
              m_dbCtx.handlePSEException(e);
          } finally {
              releaseLock(m_opCtxUpdate);
          }
      }
      if (DEBUG) debug("deleteOld completed; deleted " + ct);
      return ct;
  }

  // delete all ddinfo records
  public int deleteAll() throws EDatabaseException
  {
      if (DEBUG) debug("deleteAll: starting ");
        
      int ct = 0;
      acquireLock(m_opCtxUpdate);
      try {
          // Unlike deleteOld, everything is removed under one lock hold and one commit; an empty
          // set skips the commit.
          Iterator it = getIterator(null);
          while (it.hasNext()) {
              PSEDupDetectInfo ddinfo = (PSEDupDetectInfo)it.next();
              it.remove();
              ObjectStore.destroy(ddinfo);
              ct++;
          }
          if (ct > 0)
              commit();
      } catch (ObjectStoreException e) {
          m_dbCtx.handlePSEException(e);
      } finally {
          releaseLock(m_opCtxUpdate);
      }
      if (DEBUG) debug("deleteAll completed; deleted " + ct);
      return ct;
  }

  // delete ddinfo record corresponding to channel parameter
  public int deleteChannelRecord(String commitId, String channelID)
    throws  EDatabaseException,  IllegalArgumentException
  {
    if (DEBUG) debug("deleteChannelRecord starting; commitId= " + commitId + " channelID = " + channelID);
        
    int ct = 0;
    acquireLock(m_opCtxUpdate);
    try {
        PSEDupDetectInfo ddinfo = getDDInfo(commitId);
        // Matching the commit id alone is not enough; the stored channel id must equal channelID
        // too, otherwise 0 is returned.
        if (ddinfo != null && ddinfo.getChannelID().equals(channelID)) {
            getRootDD().remove(ddinfo);
            ObjectStore.destroy(ddinfo);
            ct++;
            commit();
        }
    } catch (ObjectStoreException e) {
        m_dbCtx.handlePSEException(e);
    } finally {
        releaseLock(m_opCtxUpdate);
    }
    if (DEBUG) debug("deleteChannelRecord completed; deleted " + ct);
    return ct;
  }

  // update ddinfo record for the channelID with key = commitId
  public int updateChannelRecord(String commitId, long endOfLife, int channelStatus, String channelID)
     throws  EDatabaseException,  IllegalArgumentException
  {
    if (DEBUG) debug("updateChannelrecord starting; commitId= " + commitId + " channelID = " + channelID);

    int ct = 0;   
    acquireLock(m_opCtxUpdate);
    try {
        PSEDupDetectInfo ddinfo = getDDInfo(commitId);
        // Only end of life and status change; the channel id is the match condition, not an
        // updated field.
        if (ddinfo != null && ddinfo.getChannelID().equals(channelID)) {
            ddinfo.setEndOfLife(endOfLife);
            ddinfo.setStatus(channelStatus);
            ct++;
            commit();
        }
    } catch (ObjectStoreException e) {
        m_dbCtx.handlePSEException(e);
    } finally {
        releaseLock(m_opCtxUpdate);
    }
    if (DEBUG) debug("updateChannelrecord completed; commitId= " + commitId + " channelID = " + channelID + " numUpdated= " + ct);
    return ct;
  }    

  /**
   * Returns 1 when the record was added, -1 when its commit id already exists, and 0 otherwise.
   */
  public int write(String commitId, long endOfLife, long timestamp, int status, String channelID)
     throws  EDatabaseException,  IllegalArgumentException
  {
    if (DEBUG) debug("write  starting; commitId= " + commitId + " channelID= " + channelID + " timeStamp= " + new Date(timestamp) + " endOfLife= " + new Date(endOfLife));
    int result = 0;
        
    acquireLock(m_opCtxUpdate);
    try {
        // writeInternal commits by itself here; the finally releases the lock even when it throws.
        result = writeInternal(commitId, endOfLife, timestamp, status,
              channelID, true);
    } finally {
        releaseLock(m_opCtxUpdate);
    }
    if (DEBUG) debug("write  completed; commitId= " + commitId + " channelID = " + channelID + " result= " + result);
    return result;        
  }

  public int writeTx(String commitId, long endOfLife, long timestamp, int status, String channelID)
          throws EDatabaseException, IllegalArgumentException{
      if (DEBUG) debug("writeTx  starting; commitId= " + commitId  + " channelID = " + channelID);
      int result = 0;

      // No commit follows, so the new record becomes durable only when the caller commits its
      // transaction.
      checkUpdateLock();
      result = writeInternal(commitId, endOfLife, timestamp, status,
          channelID, false);

      if (DEBUG) debug("writeTx  completed; commitId= " + commitId + " channelID = " + channelID + " result= " + result);
      return result;

  }
  
  /**
   * Unlike updateChannelRecord, no channel check is made and the channel id is overwritten; a
   * missing record is ignored without error.
   */
  public void updateAllRecordInfoTx(String commitId, long endOfLife, int channelStatus, String channelID)
          throws EDatabaseException, IllegalArgumentException {
      if (DEBUG) debug("updateAllRecordInfoTx starting; commitId= " + commitId + " channelID = " + channelID);

      checkUpdateLock();
      try {
          PSEDupDetectInfo ddinfo = getDDInfo(commitId);
          if (ddinfo != null) {
              ddinfo.setEndOfLife(endOfLife);
              ddinfo.setStatus(channelStatus);
              ddinfo.setChannelId(channelID);
          }
      } catch (ObjectStoreException e) {
          m_dbCtx.handlePSEException(e);
      }
      if (DEBUG) debug("updateAllRecordInfoTx completed; commitId= " + commitId + " channelID = " + channelID);
  }

  /**
   * Returns a detached DbDupDetectData built from the stored fields, or null when absent; the
   * update lock is required even though nothing is changed.
   */
  public IDbDupDetectData getRecordInfoTx(String commitId)
          throws EDatabaseException{
      if (DEBUG) debug("getRecordInfoTx starting; commitId= " + commitId);
      IDbDupDetectData result = null;

      checkUpdateLock();
      try {
          PSEDupDetectInfo ddinfo = getDDInfo(commitId);
          if (ddinfo != null) {
              result = new DbDupDetectData(ddinfo.getCommitID(),
                      ddinfo.getEndOfLife(), ddinfo.getCreationTime(),
                      ddinfo.getStatus(), ddinfo.getChannelID());
          }
      } catch (ObjectStoreException e) {
          m_dbCtx.handlePSEException(e);
      }
      return result;
  }

     /**
      * doCommit chooses between committing here, as write does, and leaving the commit to a caller
      * holding the lock, as writeTx does.
      */
     private int writeInternal(String commitId, long endOfLife, long timestamp,
      int status, String channelID, boolean doCommit)
   throws EDatabaseException, IllegalArgumentException {
       int res = 0;
       try {
           PSEDupDetectInfo ddinfo = new PSEDupDetectInfo(commitId, endOfLife, timestamp,
                   status, channelID);
           boolean added = getRootDD().add(ddinfo);
           if (added)
               res = 1;
           // Reached only when add did not throw, so a duplicate key returns -1 without
           // committing.
           if (doCommit)
               commit();
       }
       catch (DuplicateKeyException dke)
       {
           // duplicate key, return -1
           res = -1; 
       }
       catch (ObjectStoreException ose)
       {
           m_dbCtx.handlePSEException(ose);
       }

       return res;
  }

  // return a list of IDupDetectData objects starting with commitId that is greater or equal to the starting key
  // return the first count records.
  public List getRecords(String minCommitId, String maxCommitId, int count, boolean inclusive)
          throws EDatabaseException {

      // With keys a, b, c and d, min b, max c, inclusive false and count 10, the scan starts at b,
      // skips it as equal to min, adds c and stops at d, giving [c]. The count is checked after an
      // add, so a count of 0 still returns one record.
      List<IDbDupDetectData> result = new ArrayList<IDbDupDetectData>();
      
      acquireLock(m_opCtxRead);
      try {
          Iterator it = getIterator(minCommitId);
          int resultCount = 0;
          boolean firstPass = true;
          while(it.hasNext()) {
              PSEDupDetectInfo ddinfo = (PSEDupDetectInfo)it.next();
              String commitId = ddinfo.getCommitID();
              // Keys are compared as strings; the first key above max ends the scan, which depends
              // on the iterator running in index order.
              if (commitId.compareTo(maxCommitId) > 0)
                  break;
              // if this is first pass and inclusive is false, ignore the first record if
              // commitId equals minCommitId
              if (firstPass) {
                    // Only the first record visited is tested against minCommitId, so when that
                    // key is absent the first record is kept.
                    firstPass = false;
                    if (!inclusive && commitId.equals(minCommitId))
                         continue;
              }
              IDbDupDetectData info = new DbDupDetectData(ddinfo.getCommitID(),
                      ddinfo.getEndOfLife(), ddinfo.getCreationTime(),
                      ddinfo.getStatus(), ddinfo.getChannelID());
              result.add(info);
              if (++resultCount >= count)
                  break;
          }
      } catch (ObjectStoreException e) {
          m_dbCtx.handlePSEException(e);
      } finally {
          releaseLock(m_opCtxRead);
      }
      return result;
  }

  // return minCommitId and maxCommitId in ddinfo table. return null if there is table is empty.
  public String[] getLimits() throws EDatabaseException
  {
      // Stays null for an empty set; otherwise the whole index is walked under the read lock to
      // reach the last key.
      String[] result = null;
      acquireLock(m_opCtxRead);
      try {
          Iterator it = getIterator(null);
          String lastCommitId = null;
          boolean firstPass = true;
          while (it.hasNext()) {
              if (firstPass) {
                  result = new String[2];
                  // The first record sets both limits, so a single record yields the same id
                  // twice.
                  String commitId = ((PSEDupDetectInfo)it.next()).getCommitID();
                  result[0] = commitId;
                  result[1] = commitId;
                  firstPass = false;
              }
              else
                  result[1] =  ((PSEDupDetectInfo)it.next()).getCommitID();
          }
      } finally {
          releaseLock(m_opCtxRead);
      }
      return result;
  }
  
  /**
   * Returns m_rootDD when set; otherwise the root is fetched from the database by name on every
   * call.
   */
  private OSTreeSet getRootDD() {
      if (m_rootDD != null)
          return m_rootDD;
      return (OSTreeSet)m_dbCtx.getDatabase().getRoot(m_pseDb.rootName(m_ddName));
  }
}
