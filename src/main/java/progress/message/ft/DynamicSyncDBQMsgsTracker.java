/*
 * Drives the online sync of database-queue messages from the active broker to its standby by
 * comparing the tracking-number range held on each side. Once both ranges are set, sort() splits
 * them into up to three MessageSet ranges: trackings only on the standby (MTD), only on the active
 * (MTR) and on both (in-doubt). deleteMTD() removes the MTD ranges, and reconcile() walks the
 * active range in batches read from the queue database, replicating MTR messages and exchanging
 * in-doubt id lists with the standby. Meanwhile okToReplicate(IReplicateableSaverOp) filters live
 * save and delete operations. The catch-up position m_current, m_lastReplicated and the skip set
 * m_DNR are shared between these threads under this object's monitor.
 */
package progress.message.ft;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.broker.IReplicateableSaverOp;
import progress.message.broker.QMsgSaverOp;
import progress.message.broker.QueueMsgSaver;
import progress.message.dbq.IPtpDBQ;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * This class manages the online sync'ing of the DB Q messages
 * from the active to standby.
 * The data structures are kept up to date as saves and deletes get enqueued
 * and saved and deleted on the active.
 *
 */
public class DynamicSyncDBQMsgsTracker extends DebugObject {
  /**
   * Number of message ids read per database batch: an eighth of the replication chunk size, but
   * never below 1000. For example, a chunk size of 16000 gives 2000, while 4000 would give 500 and
   * is raised to 1000.
   */
  private int m_syncBatchSize;

  private DynamicSyncManager m_dsm = null;
  private QueueMsgSaver m_qmsgSaver = null;
  /**
   * A pair left at -1 on both ends marks that side as having no messages; sort() tests for exactly
   * this.
   */
  private long m_activeMax = -1, m_activeMin = -1;
  private long m_standbyMax = -1, m_standbyMin = -1;
  /**
   * m_current is the catch-up position recorded through setCurrent, and m_lastReplicated the
   * latest tracking passed to setLastReplicated; replicateDeleteOp decides by where a live
   * tracking falls between them.
   */
  private long m_current = -1, m_lastReplicated = -1;


  private boolean DEBUG1;

    /**
     * Takes the queue message saver from the agent registrar, so the registrar must already hold
     * one when the tracker is built.
     */
    DynamicSyncDBQMsgsTracker( DynamicSyncManager dsm ) {
    	super(DebugState.GLOBAL_DEBUG_ON ? "DynamicSyncDBQMsgsTracker" : null);
    	m_dsm = dsm;
    	m_qmsgSaver = AgentRegistrar.getAgentRegistrar().getQueueMsgSaver();
    	//Don't send in smaller batches than 1000
    	m_syncBatchSize = Math.max(1000, Config.REPLICATION_CHUNK_SIZE/8);
    	DEBUG1 = checkDebugFlags(64);
        if (DEBUG1)
            debug("created; syncBatchSize= " + m_syncBatchSize);
    }

    /**
     * Must be called, together with setStandbyTrackings, before sort(), which reads both ranges.
     */
    void setActiveTrackings (long max, long min) {
        m_activeMax = max;
        m_activeMin = min;
    }

    void setStandbyTrackings (long max, long min) {
        m_standbyMax = max;
        m_standbyMin = min;
    }

    long getActiveMax(){return m_activeMax;}
    long getActiveMin(){return m_activeMin;}
    long getStandbyMax(){return m_standbyMax;}
    long getStandbyMin(){return m_standbyMin;}

    /**
     * Builds the MTR, MTD and in-doubt ranges from the two inclusive ranges. For example, active
     * [100,200] and standby [150,300] match neither the disjoint case nor either subset case, and
     * fall into the right-overlap case. That gives in-doubt [150,200], MTR [100,149] and MTD
     * [201,300]. Fields are only assigned, never cleared, so any range set by an earlier call is
     * kept.
     */
    void sort() {
        //one of the sets are empty, create MTD or MTR
        if (m_standbyMax == -1 && m_standbyMin == -1) { //empty standby
            if (m_activeMax != -1 && m_activeMin != -1)
                m_MTR = new MessageSet(MTR, m_activeMax, m_activeMin);
        } else if (m_activeMax == -1 && m_activeMin == -1) { //empty active
            if (m_standbyMax != -1 && m_standbyMin != -1)
                m_MTD = new MessageSet(MTD, m_standbyMax, m_standbyMin);
        } else {
            //both the sets are not empty
            //check if they don't overlap
            if (m_activeMin > m_standbyMax || m_activeMax < m_standbyMin) {//no overlap
                m_MTD = new MessageSet(MTD, m_standbyMax, m_standbyMin);
                m_MTR = new MessageSet(MTR, m_activeMax, m_activeMin);
            } else if (m_activeMin <= m_standbyMin && m_activeMax >= m_standbyMax) {
                //standby set is ss of active
                m_inDoubt = new MessageSet(IN_DOUBT, m_standbyMax, m_standbyMin);
                // When the standby lies strictly inside the active range, MTR can have two pieces,
                // one below and one above. Active [100,300] with standby [150,200] gives MTR
                // [100,149] with [201,300] chained through addNext.
                if (m_standbyMin > m_activeMin)
                    m_MTR = new MessageSet(MTR, m_standbyMin-1, m_activeMin);
                if (m_activeMax > m_standbyMax)
                    if (getMTR() == null)
                        m_MTR = new MessageSet(MTR, m_activeMax, m_standbyMax+1);
                    else
                        m_MTR.addNext(new MessageSet(MTR, m_activeMax, m_standbyMax+1));
            } else if (m_standbyMin <= m_activeMin && m_standbyMax >= m_activeMax) {
                //active is ss of standby
                m_inDoubt = new MessageSet(IN_DOUBT, m_activeMax, m_activeMin);
                if (m_standbyMin < m_activeMin)
                    m_MTD = new MessageSet(MTD, m_activeMin-1, m_standbyMin);
                if (m_standbyMax > m_activeMax)
                    if (getMTD() == null)
                        m_MTD = new MessageSet(MTD, m_standbyMax, m_activeMax+1);
                    else
                        m_MTD.addNext(new MessageSet(MTD, m_standbyMax, m_activeMax+1));
            } else if (m_activeMin >= m_standbyMin && m_activeMax >= m_standbyMax) {
                    //overlap on the lhs
                    m_inDoubt = new MessageSet(IN_DOUBT, m_standbyMax, m_activeMin);
                    if (m_activeMax > m_standbyMax)
                        m_MTR = new MessageSet(MTR, m_activeMax, m_standbyMax+1);
                    if (m_activeMin > m_standbyMin)
                        m_MTD = new MessageSet(MTD, m_activeMin-1, m_standbyMin);
            } else if (m_activeMin <= m_standbyMin && m_activeMax <= m_standbyMax) {
                    //overlap on the rhs
                    m_inDoubt = new MessageSet(IN_DOUBT, m_activeMax, m_standbyMin);
                    if (m_standbyMin > m_activeMin)
                        m_MTR = new MessageSet(MTR, m_standbyMin-1, m_activeMin);
                    if (m_standbyMax > m_activeMax)
                        m_MTD = new MessageSet(MTD, m_standbyMax, m_activeMax+1);
            }
        }
        if (DEBUG1) {
        	if (m_MTR != null) {
        		debug("sort: MTR = [" + m_MTR.m_min + ", " + m_MTR.m_max + "]");
                if (m_MTR.m_next != null)
        		    debug("sort (m_MTR.m_next): MTR = [" + m_MTR.m_next.m_min + ", " + m_MTR.m_next.m_max + "]");
        	}
        	if (m_MTD != null) {
        		debug("sort: MTD = [" + m_MTD.m_min + ", " + m_MTD.m_max + "]");
                if (m_MTD.m_next != null)
        	    	debug("sort (m_MTD.m_next): MTD = [" + m_MTD.m_next.m_min + ", " + m_MTD.m_next.m_max + "]");
        	}
        	if (m_inDoubt != null) {
        		debug("sort: In-Doubt = [" + m_inDoubt.m_min + ", " + m_inDoubt.m_max + "]");
        	}
        }
    }

    /**
     * Enqueues deletes for each MTD range, the first piece and any chained second piece, through
     * the saver. It also drops the same range from the standby's DB queue message list, where ct
     * is the count removed. Without a prior sort() MTD is null and nothing happens.
     */
    void deleteMTD() {
        if (getMTD() != null) {
            long from = getMTD().m_lower;
            long to = getMTD().m_upper;
            m_qmsgSaver.deleteMsgs(from, to);
            int ct = m_dsm.getStandbyDBQMsgs().removeBatch(from, to);
            if (DEBUG1) {
                debug("deleteMTD: db saver op (1) enqueued to delete messages from " + from + " to " + to + " count= " + ct);
            }
            if (getMTD().hasNext()) {
                from = getMTD().next().m_lower;
                to = getMTD().next().m_upper;
                m_qmsgSaver.deleteMsgs(from, to);
                ct = m_dsm.getStandbyDBQMsgs().removeBatch(from, to);
                if (checkDebugFlags(64)) {
                    debug("deleteMTD: db saver op (2) enqueued to delete messages from " + from + " to " + to + " count= " + ct);
                }
            }
        }
    }

  /**
   * Type 0 is a save and type 1 a delete; any other type is replicated unchanged by returning
   * true.
   */
  public boolean okToReplicate(IReplicateableSaverOp op)
  {
    if (op.getType() == 0) //save op
    return replicateSaveOp(op.getTracking());
    if (op.getType() == 1) //delete op
	return replicateDeleteOp(op);
    return true;
  }

  /**
   * A live save between the catch-up position and the active maximum would also be sent later by
   * the catch-up thread. Adding it to m_DNR makes that thread skip it. Live saves are always
   * replicated.
   */
  private synchronized boolean replicateSaveOp(long tracking) {
    if (DEBUG)
    	debug("replicating live save op, tracking = " + tracking);
    if(tracking <=  m_activeMax && tracking > m_current) {
    	if (DEBUG) debug("adding tracking " + tracking + " to DNR to avoid redundant message replication");
    	m_DNR.add(new Long(tracking));
    }
    return true;
  }

  //Need to handle a delete request received from live processing thread -
  //1) before the sync operation begins
  //2) during the sync operation when the catch up thread is walking through the DB
  //any delete operation received while the catch up thread is walking through the database
  //must be re-submitted to be sure a database delete is done after the message is read and
  //enqueued by the catch-up thread
  private boolean replicateDeleteOp(IReplicateableSaverOp op)
  {
      boolean reenqueue = false;
      boolean ret = true;
      synchronized (this){
          long tracking = op.getTracking();
          // Example with m_lastReplicated 100, m_current 150 and m_activeMax 300. A delete of 200
          // is ahead of catch-up, so it is suppressed and 200 goes into m_DNR, so neither the save
          // nor the delete reaches the standby. A delete of 120 is re-submitted so it follows the
          // catch-up save. Deletes of 90 or 400 replicate at once.
          if (tracking <= m_activeMax && tracking > m_lastReplicated) {
              if (tracking > m_current &&
                  tracking <= m_activeMax) {
                  Long ltracking = new Long(tracking);
                  // A tracking already in m_DNR was saved live, so the standby has it and the
                  // delete must go through as well.
                  if (m_DNR.contains(ltracking)){
                      return true;
                  }
                  ret = false;
                  if (tracking <= m_currentMax) //must check to keep m_DNR manageable when thread is at the end
                      m_DNR.add(ltracking); 	
                  if(DEBUG) debug("surpressing live delete op, tracking = " + tracking);
              } else if (tracking <= m_current && 
                         tracking > m_lastReplicated) {//re-submit
                  reenqueue = true;
                  ret = false;
                  if (DEBUG) debug("re-submitting live delete op, tracking = " + tracking);
              }
          }
          else {
              ret = true;
              if (DEBUG) debug("replicating live delete op, tracking = " + tracking);
          }
      }
      // The re-submit runs outside the monitor, so the saver call does not hold this tracker's
      // lock.
      if (reenqueue)
          m_qmsgSaver.replicateDelete((QMsgSaverOp)op);
      return ret;
  }

  //checks whether the catch-up thread may replicate a message
  public synchronized boolean okToReplicate(long tracking) {
    // Used by the catch-up loops: a tracking already handled by live processing is not sent again.
    return !m_DNR.contains(new Long(tracking));
  }

  /**
   * Records the saver's progress, which replicateDeleteOp uses as the lower bound for suppressing
   * or re-submitting deletes.
   */
  public void setLastReplicated(long tracking) {
    if (DEBUG) debug("saver replicating online-sync'd message, tracking = " + tracking);
    synchronized(this){
      m_lastReplicated = tracking;
    }
    if (CALLBACK) callback(tracking + " replicated by saver.", 4, null);
  }


  //trackings in this set are skipped by the catch-up thread because they have been concurrently replicated
  private SortedSet m_DNR = new TreeSet();
  /**
   * Upper bound of the range requested in the most recent batch read. Live deletes above it are
   * not added to m_DNR, because the catch-up thread has not read that far.
   */
  private long    m_currentMax = -1;

  /**
   * Type tags for MessageSet; addNext only chains sets of the same type.
   */
  static final int MTD = 0;
  static final int MTR = 1;
  static final int IN_DOUBT = 2;
  private MessageSet m_MTD = null;
  private MessageSet m_MTR = null;
  private MessageSet m_inDoubt = null;

  /**
   * Reads at most count message ids in [from, to] under the queue database lock, as a map keyed by
   * Long tracking. Entries of m_DNR below the batch's first key are dropped, since the catch-up
   * thread has passed them. Returns null if the read throws, which callers treat as failure. The
   * lock is released only if it was acquired.
   */
  private TreeMap getMessageIds(long from, long to, int count)
  {
    IPtpDBQ ptpDBQ =
      AgentRegistrar.getAgentRegistrar().getBrokerDatabase().getIPtpDBQ();
    boolean releaseLock = false;
    TreeMap subset = null;
    try
    {
      ptpDBQ.acquireLock();
      releaseLock = true;
      subset =  ptpDBQ.getMessageIdsTx(from, to, count);
      if (subset == null) subset = new TreeMap();
      synchronized (this) {
          if (subset != null && !subset.isEmpty()) //no need to update DNR if subset is empty
              m_DNR.headSet((Long) subset.firstKey()).clear();
          m_currentMax = to;
      }
    }
    catch (Exception ex)
    {
      if (!Broker.exiting) ex.printStackTrace();
    }
    finally
    {
      if (releaseLock) ptpDBQ.releaseLock();
    }
    return subset;
  }

    /**
     * Replicates MTR messages from min to max in batches. With a batch size of 1000, a full batch
     * whose last key is 1350 continues from 1351. The loop ends on a short batch, when next passes
     * max, or on an empty batch, which returns true. A failed read, or a replication manager that
     * stops allowing replication, returns false.
     */
    private boolean replicateMTR(long max, long min) {
        boolean ret = true;
        boolean more = true;
        long next = min;
        if (DEBUG1)
            debug("replicateMTR starting: max= " + max + " min= " + min);
        while (more) {
            int repl = 0;
            TreeMap subset = getMessageIds(next, max, m_syncBatchSize);
            if (subset == null) {
                return false;
            } else if (subset.isEmpty()) {
                return ret;
            } else if (subset.size() < m_syncBatchSize) {
                more = false;
            } else {
                next = (long)subset.lastKey()+1;
                if (next > max)
                    more = false;
            }
            if (DEBUG) {
                debug("found " + subset.size() + " message ids within MTR." + " lastkey= " + 
                                next + " max= " + max);
            }
            ReplicationManager mgr = m_dsm.getReplicationManager();
            Iterator iter = subset.keySet().iterator();
            while (iter.hasNext()) {
                long tracking = ((Long)iter.next()).longValue();
                // Skipped trackings, those in m_DNR or refused by the manager, still advance
                // m_current through setCurrent.
                if (okToReplicate(tracking) && mgr.okToReplicate()) {
                    if (DEBUG) {
                        debug("replcating mgram from MTR, tracking = " + tracking);
                    }
                    IMgram m = m_qmsgSaver.retrieveMgram(tracking);
                    if (m != null) {
                        // The callback levels mark the last MTR message (3) and each enqueued
                        // message (2).
                        if (CALLBACK && !more && !iter.hasNext())
                            callback("Last MTR to be enqueued, tracking = " + tracking, 3, null);
                        m_qmsgSaver.replicateSave(m.getBrokerHandle().getLocalQueueName(), m, this);
                        repl++;
                        if (CALLBACK)
                            callback("First MTR enqueued, tracking = " + tracking, 2, null);
                    }
                } else {
                    setCurrent(tracking);
                    if (DEBUG) {
                        debug("skipping mgram from MTR, tracking = " + tracking);
                    }
                }
                if (!mgr.okToReplicate()) { //stop when replication is no longer allowed
                    return false;
                }
            }
            if (DEBUG1) {
                debug("replicateMTR: read " + subset.size() + " message ids within MTR." +
                                " numMsgsReplicated= " + repl + 
                                " lastkey= " + next + " max= " + max);
            }
        }
        if (DEBUG1)
            debug("replicateMTR: completed");
        return ret;
    }

    /**
     * Sends the in-doubt trackings to the standby one batch at a time. The request is int 1, the
     * id count, then each tracking as a long. The reply is a success flag, a count, then that many
     * trackings, which are sent like MTR messages. Any write, send, reply or read failure returns
     * false.
     */
    private boolean resolveInDoubt() {
        long max = getInDoubt().m_upper;
        long next = getInDoubt().m_lower;
        boolean more = true;
        if (DEBUG1)
            debug("resolveInDoubt: starting");
        while (more) {
            int idsSent = 0, idsReceived = 0, msgs = 0;
            TreeMap subset = getMessageIds(next, max, m_syncBatchSize);
            if (subset == null) {
                return false;
            } else if (subset.isEmpty()) {
                return true; //if none to do then its ok
            } else if (subset.size() < m_syncBatchSize) {
                more = false;
            } else {
                next = (long)subset.lastKey()+1;
                if (next > max)
                    more = false;
            }
            idsSent = subset.size();
            if (DEBUG) {
                debug("read " + subset.size() + " message ids within In-Doubt.");
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream request = new DataOutputStream(bos);
            IMgram reply = null;
            ReplicationManager.ReplicationRequest job = null;
            try {
                long tracking = -1;
                request.writeInt(1); //in-doubt messages request
                request.writeInt(subset.size());
                Iterator iter = subset.keySet().iterator();
                while (iter.hasNext()) {
                    tracking = ((Long)iter.next()).longValue();
                    request.writeLong(tracking);
                    if (DEBUG) {
                            debug("sending In-Doubt id , tracking = " + tracking);
                    }
                }
                request.close();
            } catch (IOException ioe) {
                if (DEBUG) ioe.printStackTrace();
                return false;
            }
            try {
                job = m_dsm.getReplicationManager().sendRequest("QUEUE_DB_SYNC_EXCHANGE",
                                                                bos.toByteArray());
                if (job == null){
                    if (DEBUG) {
                        debug("Failed to send active's in-doubt tracking list.");
                    }
                    return false;
                }
                // The reply is read only when join() returns true. An interrupted wait leaves
                // reply null, and the loop then returns false below.
                if (job.join()){
                    reply = job.getReplyMgram();
                }
            } catch(InterruptedException ioe){
            }
            if (CALLBACK) callback("InDoubt request sent.", 1, null);
            ReplicationManager mgr = m_dsm.getReplicationManager();
            if (reply != null) {
                ByteArrayInputStream bis = new ByteArrayInputStream(reply.getRawBody());
                DataInputStream data = new DataInputStream(bis);
                try {
                    boolean succ = data.readBoolean();
                    if (!succ) {
                        return false;
                    }
                    int count = data.readInt();
                    idsReceived = count;
                    for (int i=0; i < count; i++) {
                        long tracking = data.readLong(); 
                        if (okToReplicate(tracking) && mgr.okToReplicate()) {
                            if (DEBUG) {
                                debug("replcating standby requested message, tracking = " + tracking);
                            }
                            IMgram m = m_qmsgSaver.retrieveMgram(tracking);
                            if (m != null) {
                                m_qmsgSaver.replicateSave(m.getBrokerHandle().getLocalQueueName(), m, this);
                                msgs++;
                            }
                        } else {
                            setCurrent(tracking);
                        }
                        if (!mgr.okToReplicate()) { //stop when replication is no longer allowed
                            return false;
                        }
                    }
                } catch (IOException ioe) {
                    if (DEBUG) {
                        debug("Failed to process reply, caught exception " + ioe);
                    }
                    return false;
                }
                if (DEBUG1) {
                debug("resolveInDoubt: idsSent= " + idsSent +
                                " idsReceived= " + idsReceived +
                                " msgsSent= " + msgs + 
                                " lastkey= " + next + " max= " + max);
                }
            } else {
                if (DEBUG) {
                    debug("Failed to exchange in-doubt trackings with standby - no reply.");
                }
                return false;
            }
        }
        if (DEBUG1)
            debug("resolveInDoubt: completed");
        return true;
    }

    /**
     * Also called by the catch-up loops for each tracking they skip, so live deletes at or below
     * it are re-submitted rather than suppressed.
     */
    public synchronized void setCurrent(long tracking) {
      m_current = tracking;
    }

    //returns false when syncing was stopped or a message could not be sent to standby
    boolean reconcile() {
      if (DEBUG1) debug("reconcile starting");
      boolean ok = true;
      long next = getActiveMin();
      while (ok && next <= getActiveMax()) { 
        if (getMTR() != null && getMTR().contains(next)) { 
            // If next lies beyond the first MTR piece it must be in the chained second piece. With
            // MTR [100,149] and [201,300], next 201 gives max 300.
            long max = next > getMTR().m_upper ? getMTR().next().m_upper: getMTR().m_upper;
            ok = replicateMTR(max, next);
            next = max+1;
        } else if (getInDoubt() != null && getInDoubt().contains(next)) {
            ok = resolveInDoubt();
            next = getInDoubt().m_upper+1;
        } else {
            break;
        }
      }
      if (DEBUG1) debug("reconcile completed");
      return ok;
    }

    synchronized long getLastTracking(){
        return m_current;
    }

    MessageSet getMTR(){ return m_MTR;}
    MessageSet getMTD(){ return m_MTD;}
    MessageSet getInDoubt(){ return m_inDoubt;}
    
    /**
     * An inclusive tracking range [m_lower, m_upper], optionally chained to one more range of the
     * same type lying above it. m_max follows the chain's upper end.
     */
    static final class MessageSet {
        int m_type;
        long m_upper, m_lower;
        long m_max, m_min; //need to recalculate if there is > 1 set
        long m_current = -1;
        MessageSet m_next = null;

        MessageSet(int type, long upper, long lower) {
            m_type = type;
            m_upper = upper;
            m_max = upper;
            m_lower = lower;
            m_min = lower;
        }

        /**
         * Accepts only a set of the same type starting above this set's upper end, replacing any
         * earlier next. Otherwise it returns false and leaves this set unchanged.
         */
        boolean addNext(MessageSet next) {
            if (next.m_type == m_type && next.m_lower > m_upper) {
                m_next = next;
                m_max = m_next.m_upper;
                return true;
            }
            return false;
        }

        boolean hasNext() {
            return m_next != null;
        }

        MessageSet next(){
            return m_next;
        }

        /**
         * Checks this range, then the chained range recursively; 150 is false for [100,149]
         * chained to [201,300].
         */
        boolean contains(long tracking) {
            boolean ret = false;
            if (tracking >= m_lower && tracking <= m_upper)
                ret = true;
            else if (this.m_next != null)
                ret = m_next.contains(tracking);
            return ret;
        }
    }
}
