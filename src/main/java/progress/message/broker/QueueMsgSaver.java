/*
 * Batches point-to-point queue message database work on one worker thread. Producers add save,
 * delete, batch-delete, async-retrieve, flush and replication ops to a doubly linked list under
 * this object's monitor, capped by a QueueLimiter byte budget. Save ops are indexed by tracking
 * number so they can be cancelled or read back before they reach the database. threadMain takes
 * the whole list through getTodoList, runs each op's doit inside one queue transaction, optionally
 * replicates to a standby, commits, then post-processes each op in list order. retrieveMgram looks
 * in the async cache, the in-progress batch and the queued saves before it reads the database.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.broker.stats.LMaxStatsObj;
import progress.message.broker.stats.LTotStatsObj;
import progress.message.broker.stats.LValueStatsObj;
import progress.message.client.EUnsupportedMgramException;
import progress.message.db.EDatabaseException;
import progress.message.dbq.IPtpDBQ;
import progress.message.ft.DynamicSyncDBQMsgsTracker;
import progress.message.ft.FTMgramFactory;
import progress.message.ft.ReplicationManager;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.util.StreamUtil;
import progress.message.util.server.LongVector;
import progress.message.zclient.DebugThread;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.QueueLimiter;

public class QueueMsgSaver extends DebugThread
{
  private BrokerDatabase m_db;
  private IPtpDBQ m_ptpDBQ;
  private StatsManager m_statsMgr;
  private QueueLimiter m_limiter;
  /**
   * Tracking number to QMsgSaveOp for saves still in the linked list; getTodoList swaps it with
   * m_idsToSaveOpsInProgress when the list becomes a batch.
   */
  private LongHashTable m_idsToSaveOpsQueued;
  /**
   * Saves of the batch the saver thread is writing now; cancelSave and retrieveMgram still find
   * them here until the next getTodoList clears it.
   */
  private LongHashTable m_idsToSaveOpsInProgress;
  /**
   * Async retrieve ops still in the list; entries go in their doit, in retrieveMgram, or all at
   * once in getTodoList.
   */
  private LongHashTable m_idsToAsynchronouslyRetrieveOpsQueued;
  private AsyncRetrievalCache m_asyncCache;
  /**
   * Saves registered by saveMsgDeferEnqueue but not yet linked into the list, so cancelSave and
   * deleteMsg can cancel them early.
   */
  private LongHashTable m_idsToSaveOpsWaitingForQMSEnqueue;
  /**
   * Keyed by the registering Thread; each Vector keeps that thread's registration order for
   * finishEnqueues.
   */
  private Hashtable m_threadToSaveOpsWaitingForQMSEnqueue;
  private LogManager m_logmgr;
  private ReplicationManager m_replMgr;

  // protected by QueueMsgSaver
  private int m_queueOps;
  private int m_deleteOps;
  
  /**
   * Per-cycle counters shown only in debug output; getTodoList resets them.
   */
  private int m_retrievedMem;
  private int m_retrievedDb;
  private int m_cancelledTx;
  private int m_cancelledQueued;


  private int m_saveOps;

  /**
   * Set after a commit failure; from then on enqueueQMS throws, and waits in flush and
   * waitForQueueSpace stop.
   */
  private volatile boolean m_shutdown = false;
  private Object m_addSyncObj = new Object(); // only used for synchronization
  /**
   * Taken by deleteMsg before the monitor, apart from m_addSyncObj.
   */
  private Object m_deleteSyncObj = new Object();
  
  /**
   * Raised by QMsgSaveOp.doit and QMsgDeleteOp.doit on the saver thread; threadMain adds them to
   * totals and resets them each cycle when DEBUG1 is on.
   */
  private long m_txSaves;
  private long m_txDeletes;

  private boolean DEBUG1;
  /**
   * Head and tail of the pending list, linked through setNext/setPrev; both are null when the list
   * is empty.
   */
  private QMsgSaverOp m_qHead;
  private QMsgSaverOp m_qTail;

  private boolean debugStatsEnabled = false;
  private LTotStatsObj numQueueWaits;
  private LTotStatsObj dbOperations;
  private LTotStatsObj dbBytes;
  private LMaxStatsObj maxCommitSize;
  private LTotStatsObj numCommits;
  private LTotStatsObj totTxMSecs; 
  private LTotStatsObj totSelectMSecs;
  private LTotStatsObj numSavesCancelled;
  
  QueueMsgSaver(AgentRegistrar reg)
  {
    super("QueueMsgSaver");

    // Bit 0x40 turns on the per-ten-commit cycle statistics in threadMain.
    DEBUG1 = (debugFlags & 0x40) > 0;

    if (DEBUG1)
      debug("QueueSize= " + Config.PTP_DB_QUEUE_SIZE);

    m_db = reg.getBrokerDatabase();
    m_ptpDBQ = m_db.getIPtpDBQ();
    m_statsMgr = reg.getStatsManager();
    m_logmgr = reg.getLogManager();
    m_idsToSaveOpsQueued = new LongHashTable();
    m_idsToSaveOpsInProgress = new LongHashTable();
    m_idsToAsynchronouslyRetrieveOpsQueued = new LongHashTable();
    m_asyncCache = new AsyncRetrievalCache();
    m_idsToSaveOpsWaitingForQMSEnqueue = new LongHashTable();
    m_threadToSaveOpsWaitingForQMSEnqueue = new Hashtable();
    // The byte budget is half the configured queue size, e.g. 1000 gives 500.
    m_limiter = new QueueLimiter(Config.PTP_DB_QUEUE_SIZE/2);

    // Detailed saver statistics need debug bit 0x02 and stats level 3.
    debugStatsEnabled = ((debugFlags & 0x02) > 0) &&
                        StatsMetrics.areStatsEnabled(3);

    if (debugStatsEnabled)
    {
      numQueueWaits = new LTotStatsObj(3, "QMsgSaver numWaitingForQ", 2);
      m_statsMgr.registerStat(numQueueWaits);
      
      numSavesCancelled = new LTotStatsObj(3, "QMsgSaver numSavesCancelled", 1);
      m_statsMgr.registerStat(numSavesCancelled);

      dbOperations = new LTotStatsObj(3, "QMsgSaver numDBSaves/Dels", 1);
      dbOperations.outputStatistic("QMsgSaver DB saves/dels per sec", 6);
      m_statsMgr.registerStat(dbOperations);
      
      dbBytes = new LTotStatsObj(3, "QMsgSaver numDBBytes", 1);
      m_statsMgr.registerStat(dbBytes);

      maxCommitSize = new LMaxStatsObj(3, "QMsgSaver maxCommitSize", 4);
      m_statsMgr.registerStat(maxCommitSize);

      numCommits = new LTotStatsObj(3, "QMsgSaver numCommits", 1);
      m_statsMgr.registerStat(numCommits);

      totTxMSecs = new LTotStatsObj(3, "QMsgSaver Utilization", 8);
      m_statsMgr.registerStat(totTxMSecs);

      totSelectMSecs = new LTotStatsObj(3, "QMsgSaver numSelects", 10);
      totSelectMSecs.outputStatistic("QMsgSaver msec per Select", 5);
      m_statsMgr.registerStat(totSelectMSecs);     
    }
    
    // These two gauges read the live limiter size and op count each time they are polled.
    if (((debugFlags & 0x02) > 0) &&
        StatsMetrics.areStatsEnabled(1))
    {
      m_statsMgr.registerStat(new LValueStatsObj(1, "QueueMsgSaver QSize (Bytes)", 2) {
	public synchronized long getCurrentValue() {
          update(m_limiter.m_size);
	  return super.getCurrentValue();
	}
      });

      m_statsMgr.registerStat(new LValueStatsObj(1, "QueueMsgSaver QSize (numOperations)", 2) {
	public synchronized long getCurrentValue() {
          update(m_queueOps);
	  return super.getCurrentValue();
	}
      });
    }
  }



  public LogManager getLogMgr()
  {
    return m_logmgr;
  }

  /**
   * Delegates to the cache, which has its own lock as well.
   */
  synchronized void setMaxAsyncCacheSize(long max)
  {
    m_asyncCache.setMaxCacheSize(max);
  }
  
  synchronized long getMaxAsyncCacheSize()
  {
    return m_asyncCache.getMaxCacheSize();
  }


  /**
   * Save a message in the database.
   */
  void saveMsg(String qname, SavableQElement sqe)
  {
    //make sure delete request will be stored after the saveMsg
    synchronized (m_addSyncObj)
    {
      // m_addSyncObj is taken before the monitor. A saver waiting for queue space in wait() gives
      // up the monitor but keeps m_addSyncObj, so other save callers queue behind it and saves
      // join the list in call order.
      saveMsgInternal(qname,sqe);
    }
  }
  
  /**
   * Clones the payload, rejects tracking 0, appends the op and indexes it by tracking number.
   */
  private synchronized void saveMsgInternal(String qname, SavableQElement sqe)
  {
    IMgram mgram = null;
    
    //clone the mgram else the next content copy may lock the mgram.
    try 
    {
      mgram = (IMgram) ((IMgram)sqe.getPayload()).protectedClone();
    }
    catch (CloneNotSupportedException ex) // this can not happen 
    {}
        
    // Tracking 0 is rejected as an assertion failure after printing the stack.
    long tracking = mgram.getGuarenteedTrackingNum();
    if (tracking == 0)
    {
      Thread.currentThread().dumpStack();
      throw new EAssertFailure("Saving tracking number " + tracking);
    }
    if (DEBUG)
      debug("saveMsg: starting; qname= " + qname + " trackingnumber= " + tracking);

    // Flags true and no noSetTracker, so the constructor looks up the AgentQueueMsgTracker and
    // calls prepareSave now.
    QMsgSaveOp op = new QMsgSaveOp(qname, mgram, tracking, sqe, true);
    enqueueQMS(op);

    // Indexed only after enqueueQMS returns, because enqueueQMS may wait for room. While it waits,
    // cancel and retrieve do not see the op.
    m_idsToSaveOpsQueued.put(tracking, op);
    
    if (DEBUG)
      debug("saveMsg: trackingnumber= " + tracking + " enqueued save request qSize= "+ m_queueOps);
  }

  /**
   * Register a message to be saved in the database. The calling
   * thread enqueues the registered saves later by calling
   * finishEnqueues().
   */
  synchronized void saveMsgDeferEnqueue(String qname, SavableQElement sqe)
  { 
    // Unlike saveMsgInternal, the payload is used as is, without a clone.
    IMgram mgram = (IMgram) sqe.getPayload();
    long tracking = mgram.getGuarenteedTrackingNum();
    if (tracking == 0)
    {
      Thread.currentThread().dumpStack();
      throw new EAssertFailure("saveMsgDeferEnqueue: tracking number " + tracking);
    }
    if (DEBUG)
      debug("saveMsgDeferEnqueue: starting; qname= " + qname + " trackingnumber= " + tracking);

    // noSetTracker is true, so the tracker lookup and prepareSave wait until finishEnqueues.
    QMsgSaveOp op = new QMsgSaveOp(qname, mgram, tracking, sqe,
                                   true, true);
    QMsgSaveOp enq =(QMsgSaveOp)m_idsToSaveOpsWaitingForQMSEnqueue.get(tracking);
    if (enq != null)
      new EAssertFailure("op already enqueued; trk= " + tracking +
                         " thread= " + Thread.currentThread().getName());
    
    // The pending Vector is per thread, so finishEnqueues must be called from the thread that
    // registered the saves.
    Thread t = Thread.currentThread();
    Vector v = (Vector)m_threadToSaveOpsWaitingForQMSEnqueue.get(t);
    if (v == null)
    {
      v = new Vector();
      m_threadToSaveOpsWaitingForQMSEnqueue.put(t, v);
    }
    v.addElement(op);
    // A second registration with the same tracking number replaces this entry but stays in the
    // thread's Vector.
    m_idsToSaveOpsWaitingForQMSEnqueue.put(tracking, op);

    if (DEBUG)
      debug("saveMsgDeferred: trackingnumber= " + tracking + " registered save request");
  }


  /**
   * Save a message in the database.
   */
  void saveMsg(String qname, IMgram mgram)
  {
    //make sure delete request will be stored after the saveMsg
    synchronized (m_addSyncObj)
    {
      // Same lock order as the other saveMsg: m_addSyncObj, then the monitor.
      saveMsgInternal(qname,mgram);
    }
  }

  /**
   * No clone and no SavableQElement; doPostprocess is false, so after commit this op's
   * post-processing does nothing.
   */
  synchronized void saveMsgInternal(String qname, IMgram mgram)
  {
    long tracking = mgram.getGuarenteedTrackingNum();
    if (tracking == 0)
    {
      Thread.currentThread().dumpStack();
      throw new EAssertFailure("Saving tracking number " + tracking);
    }
    if (DEBUG)
      debug("saveMsg: starting; qname= " + qname + " trackingnumber= " + tracking);

    QMsgSaveOp op = new QMsgSaveOp(qname, mgram, tracking, null, false);
    enqueueQMS(op);

    m_idsToSaveOpsQueued.put(tracking, op);
    if (DEBUG)
      debug("saveMsg: trackingnumber= " + tracking + " enqueued save request qSize= "+ m_queueOps);
  }

  /**
   * After all messages for this thread have been deferEnqueued, ask
   * for the entire list (in order), make sure they are not cancelled,
   * then enqueue them all.
   */
  void finishEnqueues()
  {
    // Taking the Vector out means a second call from the same thread finds nothing and returns.
    Vector ops = (Vector)m_threadToSaveOpsWaitingForQMSEnqueue.remove(Thread.currentThread());
    if (ops == null)
       return;
    boolean interrupted = false;
    int enqueued = 0;
    // After an interrupt, the remaining ops are added without waiting for room in the limiter.
    boolean nowait = false;

    while (ops.size() > 0)
    {
      QMsgSaveOp op =(QMsgSaveOp)ops.remove(0);      
      // Skips saves cancelled by cancelSave or deleteMsg since they were registered.
      if (op.isCancelled())
        continue;

      // Same lock order as saveMsg, so deferred saves and direct saves keep call order.
      synchronized (m_addSyncObj)
      {
        synchronized (this)
        {
          // Done here because the op was built with noSetTracker.
          op.setTracker();  // not done in deferSave ... 
          enqueueQMS(op, nowait);
          // waitForQueueSpace restores the interrupt flag when its wait is broken, so this check
          // notices it.
          if (Thread.currentThread().isInterrupted())
          {
            nowait = true;
            interrupted = true;
          }
      
          // enqueueQMS may release the monitor while it waits, so the op can be cancelled
          // meanwhile; it is then taken back off the list.
          if (op.isCancelled())
            removeQMS(op);
          else
          {
            enqueued++;
            m_idsToSaveOpsQueued.put(op.getTracking(), op);
            // The op moves from the waiting-for-enqueue table to the queued table.
            m_idsToSaveOpsWaitingForQMSEnqueue.remove(op.getTracking());
          }
        }
      }
    }

    // Puts the interrupt status back for the caller.
    if (interrupted)
      Thread.currentThread().interrupt();
  }






  /**
   * Save a message in the database through replication.
   */
  public synchronized void replicateSave(String qname, IMgram mgram, DynamicSyncDBQMsgsTracker tracker)
  {
    // The tracker decides per tracking number; the zero check runs only for messages it accepts.
    long tracking = mgram.getGuarenteedTrackingNum();
    
    // The tracker decides if this message should be replicated or not.
    tracker.setCurrent(tracking);
    if (tracker.okToReplicate(tracking))   
    {
      if (tracking == 0)
      {
        Thread.currentThread().dumpStack();
	throw new EAssertFailure("Replicating tracking number " + tracking);
      }

      // Not indexed in m_idsToSaveOpsQueued, so cancelSave and retrieveMgram never see replication
      // saves.
      enqueueQMS(new QMsgReplicateSaveOp(qname, mgram, tracker));

      if (DEBUG)
        debug("replicateSave: tracking = " + tracking + ", enqueued SAVE request qSize= " + m_queueOps);
    }
  }

  /**
   * Delete a message.
   */
  public synchronized void replicateDelete(QMsgSaverOp op)
  {
    // op must be a QMsgDeleteOp or the cast fails; the new op copies only its tracking number,
    // with a null queue name and syncPersist true.
    enqueueQMS(new QMsgReplicateDeleteOp((QMsgDeleteOp)op));

    if (DEBUG)
      debug("replicateDelete: tracking = " + op.getTracking() + ", enqueued DELETE request qSize= " + m_queueOps);
  }

  /**
   * Try to cancel a QMsgSaveOp so DB will not do it.
   * @return true if the save was canceled, false otherwise.
   */
  synchronized boolean cancelSave(long tracking)
  {
    // Tries three places in turn: deferred registrations, the pending list, then the batch the
    // saver is running.
    if (DEBUG)
      debug("cancelSave: starting; trackingnumber= " + tracking);

    boolean canceled = false;

    // A deferred save is only flagged; finishEnqueues skips it later.
    QMsgSaveOp op = (QMsgSaveOp)m_idsToSaveOpsWaitingForQMSEnqueue.remove(tracking);
    if (op != null)
    {
      canceled = op.cancelSave();
      if (canceled)
        return true;
    }

    // A queued save is unlinked, so the saver never runs it.
    op = (QMsgSaveOp) m_idsToSaveOpsQueued.remove(tracking);
    if (op != null)
    {
      removeQMS(op);
      if (DEBUG)
        debug("cancelSave: trackingnumber= " + tracking + " Canceled save request");

      if (debugStatsEnabled)
	numSavesCancelled.add(1);
      m_cancelledQueued++;

      return true;
    }
      
    // A save in the current batch can be cancelled only before the saver calls
    // markProcessedBySaver. The entry stays because getTodoList clears the table.
    op = (QMsgSaveOp)m_idsToSaveOpsInProgress.get(tracking);
    canceled = false;
    if (op != null)
    {
      canceled = op.cancelSave();
      if (canceled)
      {
        if (DEBUG)
          debug("cancelSave: trackingnumber= " + tracking + " Canceled saveop in current transaction");
   
        if (debugStatsEnabled)
	  numSavesCancelled.add(1);
	m_cancelledTx++;
      }
      else
      {
        if (DEBUG)
          debug("cancelSave: trackingnumber= " + tracking + " Could not cancel save request;");
      }
    }

    // False if the op is in none of the three places or the saver already claimed it.
    return canceled;
  }


  public boolean deleteMsg(long tracking, boolean syncPersist)
  {
    // A null queue name makes the delete op call deleteQMsg with the tracking number alone.
    return deleteMsg((String)null, tracking, syncPersist);
  }

  /**
   * Delete a message.
   * @return true if a delete request was enqueued, false if a pending save was dropped instead.
   */
  public boolean deleteMsg(String qname, long tracking, boolean syncPersist)
  {
    // Returns false when a pending save was dropped: nothing reached the database, so no delete op
    // is needed.
    synchronized (this) 
    {
      // Any prefetched copy is dropped from the async cache.
      m_asyncCache.remove(tracking);

      QMsgSaveOp saveop = (QMsgSaveOp)m_idsToSaveOpsWaitingForQMSEnqueue.remove(tracking);
      if (saveop != null)
      {
        boolean canceled = saveop.cancelSave();
	if (canceled)
          return false;
      }

      // In-progress saves are not checked here; their delete op goes into the next list and runs
      // after the current batch commits.
      QMsgSaverOp op = (QMsgSaverOp)m_idsToSaveOpsQueued.remove(tracking);
      if (op != null)
      {
        removeQMS(op);

        if (DEBUG)
          debug("deleteMsg: trackingnumber= " + tracking + " deleted save request from queue");

	return false;
      }
    }
    
    //make sure delete request will be stored after the saveMsg
    synchronized (m_deleteSyncObj)
    {
      synchronized (this)
      {
	QMsgSaverOp op = new QMsgDeleteOp(qname, tracking, syncPersist);

	// A synchronous delete is registered with the DeleteMsgManager before queueing;
	// QMsgDeleteOp.doPostProcessing removes it after commit.
	if(syncPersist)
	  AgentRegistrar.getAgentRegistrar().getDeleteMsgManager().addQueueDelete(tracking);

        enqueueQMS(op);
        m_deleteOps++;
      }
    }

    if (DEBUG)
        debug("deleteMsg: trackingnumber= " + tracking + " enqueued delete request qSize= "+ m_queueOps);

    return true;
  }

  /**
   * Issue a deletion of all messages whose tracking number is >= from
   * and <= to.
   */
  public synchronized void deleteMsgs(long from, long to)
  {
    // Inclusive range; pending saves and cached copies in the range are not touched here.
    enqueueQMS(new QMsgBatchDeleteOp(from, to));

    if (DEBUG)
      debug("deleteMsgs: from = " + from + ", to = " + to);
  }

  /**
   * Enqueue an operation that replicates the completion of the dynamic
   * sync up to lastTracking.
   */
  public synchronized void dynamicSyncDone(long lastTracking)
  {  
    // The op's doit sends a dynamic-sync-done mgram to the replication manager during the saver
    // cycle.
    enqueueQMS(new QMsgDynamicSyncCompleteOp(lastTracking));
  }

  public IMgram retrieveMgram(long tracking)
  {
    return retrieveMgram(null, tracking);
  }

  public IMgram retrieveMgram(String queue_name, long tracking)
  {
    return retrieveMgram(queue_name, tracking, false);
  }

  /**
   * Lookup order: cancel a pending async retrieval, async cache, in-progress save, queued save,
   * then database. When the save is still pending, a clone is returned with DB save requested and
   * the local queue name set.
   */
  public IMgram retrieveMgram(String queue_name, long tracking, boolean cancelSave)
  {
    if (tracking == 0)
    {
        Thread.currentThread().dumpStack();
	  throw new EAssertFailure("Retrieval request for " + tracking + " on queue " +
                                   queue_name);
    }

    IMgram mgram = null;
    
    if (DEBUG)
      debug("retrieveMgram: starting, tracking = " + tracking);

    synchronized (this)
    {
      // A synchronous read makes the pending async retrieval needless, so it is unlinked.
      QMsgAsyncRetrieveOp arop =
      (QMsgAsyncRetrieveOp)m_idsToAsynchronouslyRetrieveOpsQueued.remove(tracking);
      if (arop != null)
        removeQMS(arop);

      // A cache hit removes the entry, so each prefetched mgram is handed out once.
      mgram = m_asyncCache.remove(tracking);
      if (mgram != null)
      {
        m_retrievedMem++;
        AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(tracking);
        if (tracker != null)
            tracker.setReplicateOnly(mgram.isNonPersistentReplicated());
        return mgram;
      }

      String qname = null;
      QMsgSaveOp op = (QMsgSaveOp)m_idsToSaveOpsInProgress.get(tracking);
      if (op != null)
      {
        qname = op.getQueueName();
        mgram = op.getMgram();
        boolean canceled = false;

        // If the cancel succeeds the save will not happen, so the op's own mgram is returned with
        // only its queue name set.
        if (cancelSave)
          canceled = op.cancelSave();

        // With a null mgram or queue name the search goes on to the queued saves and the database.
        if (mgram != null && qname != null)
        {
          if (DEBUG)
            debug("retrieveMgram: trackingnumber= " + tracking + " retrieved mgram from qmsTransactionQueue");
	  
          if (canceled)
	    mgram.getBrokerHandle().setLocalQueueName(qname);
          else
          {
            try
	    {
              // Changes to the clone's broker handle stay off the mgram the op will still write.
              IMgram mgClone = (IMgram)mgram.protectedClone(); // does not attach a payload
              mgClone.getBrokerHandle().setDBSaveRequested(true);
              mgClone.getBrokerHandle().setLocalQueueName(qname);
              mgram = mgClone;
	    }
	    catch (CloneNotSupportedException ex) // this can not happen 
            {}
	  }

          AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(tracking);
	  if (tracker != null)
            tracker.setReplicateOnly(mgram.isNonPersistentReplicated());
          m_retrievedMem++;
	  
          return mgram;
	}
      }

      // look into the queue as well
      op = (QMsgSaveOp) m_idsToSaveOpsQueued.get(tracking);
      if (op != null)
      {
        qname = op.getQueueName();
        mgram = op.getMgram();

        if (mgram != null && qname != null)
        {
          if (DEBUG)
            debug("retrieveMgram: trackingnumber= " + tracking + " retrieved mgram from qmsqueue");

          // With cancelSave the op is unlinked from the list before the save can run.
          if (cancelSave)
	  {
            removeQMS(op);
	    mgram.getBrokerHandle().setLocalQueueName(qname);
	  }
          else
          {
            try 
            {
              IMgram mgClone = (IMgram)mgram.protectedClone(); // does not attach a payload
              mgClone.getBrokerHandle().setDBSaveRequested(true);
              mgClone.getBrokerHandle().setLocalQueueName(qname);
              mgram = mgClone;
            }
            catch (CloneNotSupportedException ex) // this can not happen 
            {}
          }

          AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(tracking);
	  if (tracker != null)
            tracker.setReplicateOnly(mgram.isNonPersistentReplicated());

          m_retrievedMem++;

          return mgram;
        }
      }

      // Counted under the monitor, but the database read below runs outside it, so producers and
      // the saver thread are not held up.
      m_retrievedDb++;

    }

    long start = 0;
    if (debugStatsEnabled)
      start = System.currentTimeMillis();

    try
    {
      if (queue_name == null)
        mgram = m_ptpDBQ.getQMgram(tracking);
      else
        mgram = m_ptpDBQ.getQMgram(queue_name, tracking);
      if (mgram != null)
      {
        mgram.getBrokerHandle().setFromDB(true);
	AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(tracking);
        if (tracker != null)
        { 
          tracker.setReplicateOnly(mgram.isNonPersistentReplicated());
        }
      }
    }
    catch( EDatabaseException e )
    {
      // A database error outside broker exit is logged and turned into EAssertFailure; during exit
      // the interrupt flag is set and the method goes on to return.
      if (!Broker.exiting)
      {
        BrokerComponent.getComponentContext().logMessage(e, 2);
        throw new EAssertFailure(e.toString());
      }
      else
        Thread.currentThread().interrupt();
    }
    catch( EUnsupportedMgramException e )
    {
      // An unsupported mgram format is logged and gives null.
      BrokerComponent.getComponentContext().logMessage(e.toString(),
          2);
      return null;
    }

    if (debugStatsEnabled)
      totSelectMSecs.add(System.currentTimeMillis() - start);
    
    if (DEBUG)
      debug("retrieveMgram: trackingnumber= " + tracking + " retrieved mgram from db");

    return mgram;
  }

  /**
   * Returns true if the message is already cached, already requested, or newly queued. Returns
   * false, without waiting, when the limiter has no room.
   */
  synchronized boolean retrieveMgramAsync(String queue_name, long tracking)
  {
    if (tracking == 0)
    {
      Thread.currentThread().dumpStack();
      throw new EAssertFailure("Retrieving tracking number "
                               + tracking + " asynchronously for queue "
                               + queue_name);
    }

    IMgram m = m_asyncCache.get(tracking);
    if (m != null)
       return true;

    QMsgAsyncRetrieveOp op =
    (QMsgAsyncRetrieveOp)m_idsToAsynchronouslyRetrieveOpsQueued.get(tracking);
    if (op != null)
      return true;

    if (DEBUG)
      debug("retrieveMgramAsync: request to asynchronously retrieve mgram = " +
            tracking);

    op = new QMsgAsyncRetrieveOp(queue_name, tracking);
    // With room checked first, enqueueQMS's own wait for space returns at once.
    if (hasRoom(op.memsize()))
    {
      enqueueQMS(op);
      m_idsToAsynchronouslyRetrieveOpsQueued.put(tracking, op);

      if (DEBUG)
        debug("retrieveMgramAsync: enqueued async retrieve request," +
              " mgram tracking number = " + tracking + ", qSize= "+ m_queueOps);
      return true;
    }
    return false;
  }

  /**
   * Unlike the single form, there is no room check, so enqueueQMS may block the caller. The vector
   * is emptied at the end, including entries that were skipped.
   */
  synchronized void retrieveMgramsAsync(String queue_name, LongVector vec)
  {
    if (vec.isEmpty())
       return;

    long tracking = 0;
    int count = vec.size();
    for (int i = 0; i < count; i++)
    {
      tracking = vec.elementAt(i);
      // Throwing here leaves earlier entries already queued and the vector unchanged.
      if (tracking == 0)
      {
        Thread.currentThread().dumpStack();
	throw new EAssertFailure("Retrieving tracking number "	+ tracking +
                                 " asynchronously");
      }

      IMgram m = m_asyncCache.get(tracking);
      if (m != null)
        continue;

      QMsgAsyncRetrieveOp op =
      (QMsgAsyncRetrieveOp)m_idsToAsynchronouslyRetrieveOpsQueued.get(tracking);
      if (op != null)
      {
        continue;
      } 

      if (DEBUG)
        debug("retrieveMgramsAsync: request to asynchronously retrieve mgram = " + tracking);

      op = new QMsgAsyncRetrieveOp(queue_name, tracking);
      enqueueQMS(op);
      m_idsToAsynchronouslyRetrieveOpsQueued.put(tracking, op);

      if (DEBUG)
         debug("retrieveMgramsAsync: enqueued async retrieve request," +
               " mgram tracking number = " + tracking + ", qSize= "+ m_queueOps);
    }
    vec.removeAllElements();
  }

  private void enqueueQMS(QMsgSaverOp op)
    throws RuntimeException
  {
    enqueueQMS(op, false);
  }
  
  /**
   * Callers hold the monitor. Only a thread other than the saver waits for room, since only the
   * saver thread empties the list. nowait skips the wait after an interrupt.
   */
  private void enqueueQMS(QMsgSaverOp op, boolean nowait)
    throws RuntimeException
  {
    int size = op.memsize();

    if (Thread.currentThread() != this && !nowait)
      waitForQueueSpace(size);
    
    // After shutdown no op is accepted; the caller gets a RuntimeException with the MSGSAVER_ERROR
    // text.
    if (!m_shutdown)
    {
      m_limiter.add(size);
      m_queueOps++;

      if (m_qTail == null)
      {
	m_qTail = op;
	m_qHead = op;
      }
      else
      {
        m_qTail.setNext(op);
	op.setPrev(m_qTail);
	m_qTail = op;
      }
      // Wakes the saver thread blocked in getTodoList.
      this.notifyAll();
    }
    else
    {
      throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
    }
  }

  /*
   * Public synchronized entry point for enqueuing operations.
   */
  public synchronized void enqueue(QMsgSaverOp op)
  {
	enqueueQMS(op);
  }

  /**
   * Unlinks op from anywhere in the pending list; the caller holds the monitor, and op must still
   * be in that list, not in a batch taken by getTodoList.
   */
  private void removeQMS(QMsgSaverOp op)
  {
    QMsgSaverOp next = op.getNext();
    QMsgSaverOp prev = op.getPrev();

    if (m_qHead == op)
      m_qHead = next;
    else if (prev != null)
      prev.setNext(next);

    if (m_qTail == op)
      m_qTail = prev;
    else if (next != null)
      next.setPrev(prev);

    op.setNext(null);
    op.setPrev(null);
    
    // Returns the op's bytes to the limiter; notifyAll wakes producers waiting for space.
    m_limiter.add(-op.memsize());
    m_queueOps--;

    this.notifyAll();
  }

  /**
   * Waits for queued operations and takes the whole queue as the next transaction.
   */
  private synchronized QMsgSaverOp getTodoList()
    throws InterruptedException
  {
    LongHashTable temp;

    // By now the previous batch is committed and post-processed, so its saves need not be found
    // any more.
    m_idsToSaveOpsInProgress.clear();
    this.notifyAll();

    // Returns a null list when the broker is exiting and nothing is queued.
    while (m_qHead == null  && !Broker.exiting)
    {
      this.wait();
    }

    if (DEBUG)
    {
      int saves = m_idsToSaveOpsQueued.size();
      int size = m_limiter.m_size;
      int async = m_idsToAsynchronouslyRetrieveOpsQueued.size();
      int waitingEnq = m_idsToSaveOpsWaitingForQMSEnqueue.size();

      debug("NumOps= " + m_queueOps +" saves= " + saves +
	    " deletes= " + m_deleteOps + " asyncOps= " + async + " waitingEnq= " + waitingEnq +
            " cancelledTx= " + m_cancelledTx + " cancelledQueued= " + m_cancelledQueued +
	    " retrievedMem= " + m_retrievedMem + " retrievedDb= " + m_retrievedDb +
	    " size= " + size);
    }

    QMsgSaverOp list = m_qHead;

    // Swaps the tables: queued saves become the in-progress batch, and the just-cleared table
    // becomes the new empty queued table.
    temp = m_idsToSaveOpsInProgress;
    m_idsToSaveOpsInProgress = m_idsToSaveOpsQueued;
    m_idsToSaveOpsQueued = temp;

    m_qHead = null; 
    m_qTail = null;

    // The whole budget is free again, and the notifyAll below wakes producers waiting for space.
    m_limiter.reset();
    m_queueOps = 0;

    m_deleteOps = 0;
    m_retrievedMem = m_retrievedDb = 0;
    m_cancelledTx = m_cancelledQueued = 0;

    // The batch's async retrieve ops can no longer be unlinked from the list, so their index is
    // dropped.
    m_idsToAsynchronouslyRetrieveOpsQueued.clear();
    this.notifyAll();
    
    return list;
  }

  /*
   * Cause a sync transaction and note when it has completed.
   */
  public void flush()
  throws InterruptedException, RuntimeException 
  {
    // Locks the op before the monitor. Waiting on op releases it so the saver's doPostProcessing
    // can set the flag. Post-processing runs in list order after commit, so ops queued before the
    // flush are committed when this returns.
    QMsgFlushOp op = new QMsgFlushOp();

    synchronized(op)
    {
      synchronized(this)
      {
        enqueueQMS(op);
      }

      if (DEBUG)
        debug("flush: Enqueued flush request");

      while(!op.isCompleted() && !m_shutdown)
      {
        op.wait();
      }

      // A shutdown seen after waking ends the flush with a RuntimeException.
      if (m_shutdown)
	throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));

      if (DEBUG)
        debug("Flush completed");
    }
  }

  /**
   * wait() releases the monitor so the saver and other producers can run. On interrupt the flag is
   * restored and the method returns without room.
   */
  private void waitForQueueSpace(int size)
  {
    try 
    {
      while (!m_limiter.hasRoom(size) && !m_shutdown)
      {
        if (debugStatsEnabled)
	  numQueueWaits.add(1);
        this.wait();
      }
    }
    catch(InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }

  private boolean hasRoom(int size)
  {
    return m_limiter.hasRoom(size);
  }
  
  /**
   * Thread for saving messages in the database.
   */
  public void threadMain() throws InterruptedException
  {
    try {
    if (DEBUG)
      debug("starting");

    QMsgSaverOp opList = null;

    BrokerStateManager bsm = BrokerStateManager.getBrokerStateManager();

    long totCycleTime = 0;
    long maxCycleTime = 0;
    long totTxOps = 0;
    long totTxSize = 0;
    long totTxSaves = 0;
    long totTxDeletes = 0;
    long totTxCommits = 0;
    long lastStats = System.currentTimeMillis();

    // Each pass is one cycle: take the whole list, run it in one transaction, then post-process.
    while (!Broker.exiting && !this.isInterrupted())
    {
      opList = null;  // clear previous value
  
      opList = getTodoList();
      // getTodoList also returns when the broker is exiting, possibly with a null list.
      if (Broker.exiting) return;

      long start = System.currentTimeMillis();
      int numTxOps = 0;
      int numTxBytes = 0;
      QMsgSaverOp op = opList;

      if (DEBUG)
        debug("Starting transaction " + new Date());

      boolean needRelease = false;
      // Read once per cycle; it decides whether the standby receives a commit op.
      boolean isActive = bsm.isActive();
      
      try
      {
       m_db.beginQueueDBTran();
       // Set only after beginQueueDBTran succeeds, so rollback and release run only for a started
       // transaction.
       needRelease = true;

       while (op != null)
       {
	 // if this op was already cancelled earlier, skip it.
         boolean opCanceled = false;
	 // For a QMsgSaveOp this fails if the op was cancelled; once it succeeds, cancelSave can no
	 // longer win.
	 opCanceled = !op.markProcessedBySaver();
	 
	 if (!opCanceled)
	 {
	   // Replicateable ops go to the standby before they are applied locally.
	   if (Config.REPLICATED)
	   {
	     if (op.isReplicateable())
	     {
               initReplication();
               m_replMgr.replicateSaverOp((IReplicateableSaverOp)op);
	     }
	   }
	 
	   op.doit();  // write to the database
	   
	   if (CALLBACK)
	     callback("QMsgSaver operation performed", 0, op);
	   
	   numTxOps++;
	   // Bytes counted from memsize, the same size the limiter used.
	   numTxBytes += op.memsize();
	 }

	 op = op.getNext();
       }

       // The standby receives a commit op with the highest added message id before the local
       // commit.
       if(Config.REPLICATED && isActive)    
         commitStandby();
       
       m_db.commitQueueTran();

       totTxCommits++;
      }
      catch (IOException e) 
      {
        if (Broker.exiting) 
          Thread.currentThread().interrupt();

        if (needRelease)
        {
          try
          {
            m_db.rollbackQueueTran();
          }
          catch (EDatabaseException ge) 
          {
            if (!Broker.exiting) 
            {
		if (DEBUG)
                  debug("An sql exception occurred during roll back.");

                BrokerComponent.getComponentContext().logMessage(ge, 2);
            }
          }
        }
        synchronized (this)
        {
          // notifyAll wakes threads in waitForQueueSpace and getTodoList so they see the shutdown.
          this.m_shutdown = true;
          this.notifyAll();
        }

        try
        {
          if (!Broker.exiting) 
          {
          BrokerComponent.getBrokerComponent().abort(prAccessor.getString("ERROR_QMSGSAVER_COMMIT"), e,
                                       1);
          }
        }
        catch (EBrokerAborted eba) 
        {
        // The abort signals itself with EBrokerAborted; quietly return.
          return;
        }
      }
      finally
      {
	  // Runs after commit or rollback, as long as the transaction was begun.
	  if (needRelease)
            m_db.releaseQueueDBTran();
      }

      // post-processing
      for (op = opList; (op != null)&&(!Broker.exiting);)
      {
        op.postProcess();
	QMsgSaverOp nextOp = op.getNext();
	op.setNext(null);
	op.setPrev(null);
        op = nextOp;
      }

      if (DEBUG)
        debug("Committed transaction; numOps= " + numTxOps + " " + new Date());
    
      if (DEBUG1)
      {
        long now = System.currentTimeMillis();
	long cyc = now - start;
	if (cyc > maxCycleTime)
	   maxCycleTime = cyc;
        totTxSize += numTxBytes;
	totTxOps += numTxOps;
	totCycleTime += cyc;
	totTxSaves += m_txSaves;
	m_txSaves = 0;
	totTxDeletes += m_txDeletes;
	m_txDeletes = 0;

	// Prints and resets the totals every tenth commit, e.g. after commits 10, 20, 30.
	if ((totTxCommits % 10) == 0)
        {
	  debug("totTx= " + totTxCommits +
		" elapsed= " + (System.currentTimeMillis() - lastStats) +
		" totCycTm= "+ totCycleTime + " maxCycTx= " + maxCycleTime +
		" size=  " + totTxSize + " Ops= " + totTxOps +
		" Add= " + totTxSaves + " Del= " + totTxDeletes);
           
	  lastStats = System.currentTimeMillis();
	  totCycleTime = maxCycleTime = 0;
	  totTxSize = totTxOps = totTxSaves = totTxDeletes = 0;
        }
      }

      // Cycles with no applied ops, e.g. all cancelled, add nothing to the statistics.
      if (debugStatsEnabled && (numTxBytes > 0))
      {
        long now = System.currentTimeMillis();
	totTxMSecs.add(now - start);
	dbOperations.add(numTxOps);
	dbBytes.add(numTxBytes);
	numCommits.add(1);
	maxCommitSize.update(numTxOps);
        maxCommitSize.update(0);
      }
    }
    } catch (InterruptedException ie){
      // An interrupt ends the thread quietly only during broker exit; otherwise it is rethrown.
      if (!Broker.exiting) throw ie;
    }
    finally
    {
      if (DEBUG)
        debug("threadMain: thread Exiting; Broker.exiting= " + Broker.exiting);
    }
  }

  /**
   * The commit op carries the database's highest added queue message id.
   */
  private void commitStandby() throws InterruptedException
  {
    initReplication();
        
    m_replMgr.replicateSaverOp(new QMsgCommitOp(m_db.getMaxAddedQueueMessageId()),true);
  }
  
  /**
   * The replication manager is looked up on first use and reused after that.
   */
  private void initReplication()
  {
    if(m_replMgr == null)
      m_replMgr = AgentRegistrar.getAgentRegistrar().getReplicationManager();
  }
  
  public synchronized void exiting()
  {
    // Wakes waiters so getTodoList can see Broker.exiting and waiters for space can look again.
    this.notifyAll();
  }


  /////////////////////////////////////////////////////////////////////////////////
  public QMsgSaverOp buildQMsgSaverOp(byte type, InputStream is)
    throws IOException, EMgramFormatError 
  {
    // Maps type bytes to classes: 0 and 11 give QMsgSaveOp, 1 and 12 give QMsgDeleteOp, and 2
    // gives QMsgCommitOp. Replicated ops come back as plain ops. Any other byte returns null
    // without reading.
    IReplicateableSaverOp result = null;
    switch (type) 
    {
    case 0:
    case 11:
      result = new QMsgSaveOp();
      break;
    case 1:
    case 12:
      result = new QMsgDeleteOp();
      break;
    case 2:
      result = new QMsgCommitOp();
      break;
    }
    
    if (result != null) 
      result.readFromStream(is);
    
    return (QMsgSaverOp)result;
  }

  /**
   * Replicated commit marker; applied as a write of the highest added message id. Its stream form
   * is a version byte plus one long, 9 bytes, matching length().
   */
  final class QMsgCommitOp extends QMsgSaverOp implements IReplicateableSaverOp, ISaverPostProcessor
  {
    private long m_maxMessageId;

    /**
     * Used when reading from a stream; no post-processor is set.
     */
    QMsgCommitOp()
    {
    }
    
    QMsgCommitOp(long maxMessageId)
    {
      setPostProcessor(this);
      m_maxMessageId = maxMessageId;
    }
    public boolean isReplicateable()
    {
      return true;
    }

    void doit() throws IOException
    {
      m_db.updateMaxAddedQueueMessageId(m_maxMessageId);
    }
    
    public void doPostProcessing()
    {
    }
    
    
    public byte getType()
    {
      return 2;
    }

    public void writeToStream(OutputStream os) throws IOException 
    {
      StreamUtil.writeByte((byte)0, os); // mgram format version
      StreamUtil.writeLong(m_maxMessageId, os);
    }

    public void readFromStream(InputStream is) throws IOException 
    {
      StreamUtil.readByte(is); // skip mgram format version
      m_maxMessageId = StreamUtil.readLong(is);
    }
    
    public int length() {
      return 1+8;
    }

  }


  /**
   * Records a replicated save without writing the message: doit only updates the highest added id
   * and the tracker's last-replicated number. Type 11 reads back as a plain QMsgSaveOp.
   */
  final class QMsgReplicateSaveOp extends QMsgSaveOp implements IReplicateableSaverOp, ISaverPostProcessor
  {
    DynamicSyncDBQMsgsTracker tracker;
    
    QMsgReplicateSaveOp(String qname, IMgram mgram, DynamicSyncDBQMsgsTracker tracker)
    {
      // That constructor sets no post-processor or tracker, so this op registers its own empty
      // post-processing.
      super(qname, mgram);
      this.tracker = tracker;
      setPostProcessor(this);
    }

    void doit() throws IOException
    {
      if (DEBUG)
        debug("QMsgSaveReplicationOp: replicating qmessage " + getTracking());

      //for standby use, to know where to continue next replication
      m_db.updateMaxAddedQueueMessageId(getTracking());
      
      tracker.setLastReplicated(getTracking());      
    }
    
    public byte getType()
    {
      return 11;
    }

    public void doPostProcessing()
    {
    }
  }
  
  /**
   * Applies nothing locally; syncPersist is true, so isReplicateable sends it to the standby. The
   * empty doPostProcessing leaves the DeleteMsgManager alone.
   */
  final class QMsgReplicateDeleteOp extends QMsgDeleteOp implements IReplicateableSaverOp, ISaverPostProcessor
  {
    QMsgReplicateDeleteOp(QMsgDeleteOp op)
    {
      super(null, op.getTracking(), true);
      setPostProcessor(this);
    }

    void doit()
    {
      if (DEBUG)
        debug("QMsgDeleteReplicationOp: replicating qmessage delete " + getTracking());
    }

    public byte getType()
    {
      return 12;
    }

    public void doPostProcessing()
    {
    } 
  }

  /**
   * Sends the dynamic-sync-done mgram from inside the saver cycle; the op itself is not
   * replicated.
   */
  final class QMsgDynamicSyncCompleteOp extends QMsgSaverOp implements ISaverPostProcessor
  {
    private long m_lastTracking;

    QMsgDynamicSyncCompleteOp(long lastTracking)
    {
      setPostProcessor(this);
      m_lastTracking = lastTracking;
    }
    
    void doit() throws IOException
    {
      IMgram m = FTMgramFactory.createQueueDynamicSyncDoneOp(m_lastTracking);
      AgentRegistrar.getAgentRegistrar().getReplicationManager().replicateMgram(m);
    }
    
    public void doPostProcessing()
    {
    } 
    
    public boolean isReplicateable()
    {
      return false;
    }
  }

  /**
   * m_canceled and m_processedBySaver are guarded by the op's own monitor. Whichever of cancelSave
   * and markProcessedBySaver runs first decides whether the save is written.
   */
  class QMsgSaveOp extends QMsgSaverOp implements IReplicateableSaverOp, ISaverPostProcessor
  {
    private String m_qname;
    private SavableQElement m_sqe;
    private long m_tracking;
    private IMgram m_mgram;
    private boolean m_doPostprocess;
    private AgentQueueMsgTracker m_tracker;
    private boolean m_processedBySaver = false;
    private boolean m_canceled = false;

    QMsgSaveOp()
    {
    }
    
    protected QMsgSaveOp(String qname, IMgram mgram)
    {
      m_qname = qname;
      m_mgram = mgram;
      m_tracking = mgram.getGuarenteedTrackingNum();
      // memoryLength sets the bytes this op takes from the limiter.
      m_size = m_mgram.memoryLength();
      m_doPostprocess = true;
      m_tracker = null;
      m_sqe = null;
    }

    QMsgSaveOp(String qname, IMgram mgram, long tracking, SavableQElement sqe, boolean doPostprocess)
    {
      this(qname, mgram, tracking, sqe, doPostprocess, false);
    }
    
    QMsgSaveOp(String qname, IMgram mgram, long tracking, SavableQElement sqe, boolean doPostprocess, boolean noSetTracker)
    {
      m_qname = qname;
      m_sqe = sqe;
      m_tracking = tracking;
      m_mgram = mgram;
      m_size = m_mgram.memoryLength();
      m_doPostprocess = doPostprocess;
      if(!noSetTracker)
      {
        setTracker();
      }
      setPostProcessor(this);
    }

    /**
     * Runs at most once per op; prepareSave is matched by saved() in doPostProcessing.
     */
    public void setTracker()
    {
      if (m_tracker == null)
      {
         m_tracker = AgentQueueMsgTracker.getTracker(m_tracking);
         if (m_tracker != null)
            m_tracker.prepareSave();
      }
    }
    
    public boolean isReplicateable()
    {
      // Only JMS-persistent messages go to the standby.
      return m_mgram.isJMSPersistent();
    }

    void doit() throws IOException
    {
      if (DEBUG) debug("QMsgSaveOp: saving qmessage " + m_tracking);
        
      //for standby use, to know where to continue next replication
      m_db.updateMaxAddedQueueMessageId(m_tracking);
      
      m_ptpDBQ.saveQMsg(m_qname, m_mgram);
      ++m_txSaves;
    }

    public long getTracking()
    {
      return m_tracking;
    }

    String getQueueName()
    {
      return m_qname;
    }

    IMgram getMgram()
    {
      return m_mgram;
    }

    /**
     * Does nothing when m_doPostprocess is false: cancelled ops, saves of a bare IMgram, and ops
     * read from a stream.
     */
    public void doPostProcessing()
    {
      if (m_doPostprocess)
      {
        m_mgram.getBrokerHandle().setFromDB(true);

	    if (m_sqe != null)
            m_sqe.postProcess();

        if (m_tracker != null)
        {
          m_tracker.saved();

          if (DEBUG)
            debug("Called tracker.saved() for " + m_tracking);
        }
        else if (m_mgram.isJMSPersistent())
        {
          if (DEBUG)
            debug("Tracker not found for " + m_tracking);
        }
      }
    }
    
    public String toString()
    {
      return "QMsgSaveOp " + m_tracking;
    }
    
    public byte getType()
    {
      return 0;
    }

    /**
     * Layout: version byte, tracking long, queue name in UTF, serialized mgram; readFromStream
     * reads the same order.
     */
    public void writeToStream(OutputStream os) throws IOException
    {
      StreamUtil.writeByte((byte)0, os); // mgram format version
      StreamUtil.writeLong(m_tracking, os);
      StreamUtil.writeUTF(m_qname, os);
      MgramSerializer.getMgramSerializer().serialize(os, m_mgram, true);
    }

    public void readFromStream(InputStream is)
      throws IOException, EMgramFormatError
    {
      StreamUtil.readByte(is); // skip mgram format version
      m_tracking = StreamUtil.readLong(is);
      m_qname = StreamUtil.readUTF(is);
      m_mgram = MgramSerializer.getMgramSerializer().unserialize(is, true);
      m_sqe = null;
      m_doPostprocess = false;
      m_tracker = null;
    }

    public int length() 
    {
      // Sums the version byte, the tracking long, the queue name's length and the mgram's network
      // length.
      return 1+8+ m_qname.length() + m_mgram.networkLength();
    }

    public boolean markProcessedBySaver()
    {
      synchronized (this)
      {
        if (m_canceled)
          return false;

	m_processedBySaver = true;
      }
      return true;
    }
    
    boolean cancelSave()
    {
      synchronized (this)
      {
        if (m_processedBySaver)
          return false;

	m_canceled = true;
	m_doPostprocess = false;
      }
      return true;
    }

    synchronized boolean isCancelled()
    {
      return m_canceled;
    }

  }

  /**
   * Fixed limiter size from PTP_DB_DELETEOP_SIZE. Only the tracking number is streamed, so a
   * read-back op has a null queue name and syncPersist false.
   */
  class QMsgDeleteOp extends QMsgSaverOp implements IReplicateableSaverOp, ISaverPostProcessor
  {
    private String m_qname;
    private long m_tracking;
    private boolean m_syncPersist; 

    QMsgDeleteOp() 
    {
    }
    
    QMsgDeleteOp(String qname, long tracking, boolean syncPersist)
    {
      m_qname = qname;
      m_tracking = tracking;
      m_size = Config.PTP_DB_DELETEOP_SIZE;
      m_syncPersist = syncPersist;
      setPostProcessor(this);
    }

    void doit() throws EDatabaseException
    {
      if (DEBUG)
        debug("QMsgDeleteOp: deleting qmessage " + m_tracking);

      if (m_qname == null)
        m_ptpDBQ.deleteQMsg(m_tracking);
      else
        m_ptpDBQ.deleteQMsg(m_qname, m_tracking);

      ++m_txDeletes;

      // Any prefetched copy is evicted and its fromDB flag cleared.
      IMgram m = m_asyncCache.remove(m_tracking);
      if (m != null)
        m.getBrokerHandle().setFromDB(false);
    }

    public long getTracking()
    {
      return m_tracking;
    }

    public boolean isReplicateable()
    {
      return m_syncPersist;
    }
    
    public void doPostProcessing()
    {
      if(m_syncPersist)
        AgentRegistrar.getAgentRegistrar().getDeleteMsgManager().removeQueueDelete(m_tracking);
    }
    
    public String toString()
    {
      return "QMsgDeleteOp " + m_tracking;
    }
    
    public byte getType()
    {
      return 1;
    }

    public void writeToStream(OutputStream os) throws IOException
    {
      StreamUtil.writeByte((byte)0, os); // mgram format version
      StreamUtil.writeLong(m_tracking, os);
    }

    public void readFromStream(InputStream is) throws IOException
    {
      StreamUtil.readByte(is); // skip mgram format version
      m_tracking = StreamUtil.readLong(is);
      m_size = Config.PTP_DB_DELETEOP_SIZE;
      m_syncPersist = false;
    }

    public int length() {
      return 1+8;
    }

  }
  
  /**
   * Reads the message inside the saver's transaction and puts it in the async cache for a later
   * retrieveMgram.
   */
  class QMsgAsyncRetrieveOp extends QMsgSaverOp implements ISaverPostProcessor
  {
    private String m_qname;
    private long m_tracking;

    QMsgAsyncRetrieveOp(String qname, long tracking)
    {
      m_qname = qname;
      m_tracking = tracking;
      m_size = Config.PTP_DB_ASYNC_RETRIEVEOP_SIZE;
      setPostProcessor(this);
    }

    void doit() throws EDatabaseException
    {
      if (DEBUG)
        debug("QMsgAsyncRetrieveOp: retrieving qmessage " + m_tracking);

      // Drops its own index entry first, so a new request for the same number can be queued.
      m_idsToAsynchronouslyRetrieveOpsQueued.remove(m_tracking);
      IMgram m = null;
      try
      {
        m = m_ptpDBQ.getQMgramTx(m_qname, m_tracking);
      }
      catch( EDatabaseException e )
      {
        if (!Broker.exiting)
	{
          BrokerComponent.getComponentContext().logMessage(e,
                                                        2);
          throw new EAssertFailure(e.toString());
	}
        else
          Thread.currentThread().interrupt();
      }
      if (m != null)
      {
        m_asyncCache.put(m_tracking, m);
        m.getBrokerHandle().setFromDB(true);
      }
    }

    public boolean isReplicateable()
    {
      return false;
    }

    public void doPostProcessing()
    {
    }

    public String toString()
    {
      return "QMsgAsyncRetrieveOp " + m_tracking;
    }
  }

  /**
   * Marks a point in the list; its post-processing releases flush() after everything queued
   * earlier is committed.
   */
  final class QMsgFlushOp  extends QMsgSaverOp implements ISaverPostProcessor
  {
    boolean flushCompleted;

    QMsgFlushOp()
    {
      setPostProcessor(this);
    }

    void doit()
    {
      if (DEBUG)
        debug("QMsgFlushOp: flush completed");
    }

    public boolean isReplicateable()
    {
      return false;
    }

    public void doPostProcessing()
    {
      // Set and signalled under the op's monitor, which flush holds while it checks isCompleted.
      synchronized(this)
      {
        flushCompleted = true;
        this.notifyAll();
      }
    }

    boolean isCompleted()
    {
      return flushCompleted;
    }

    public String toString()
    {
      return "QMsgFlushOp ";
    }
  }

  /**
   * Batch delete all messages whose tracking number is >= from
   * and <= to, using the db batch deletion API.
   */
  final class QMsgBatchDeleteOp extends QMsgSaverOp implements ISaverPostProcessor
  {
    long from = -1;
    long to = -1;

    QMsgBatchDeleteOp(long from, long to)
    {
      this.from = from;
      this.to = to;
      setPostProcessor(this);
    }

  /**
   * delete the messages 
   */
    void doit() throws EDatabaseException
    {
      // The count from deleteQMsgs is used only in debug output.
      int count = m_ptpDBQ.deleteQMsgs(from, to);     
      if (DEBUG)
        debug("QMsgBatchDeleteOp: deleting " + count + " qmessage(s).");
    }

    public boolean isReplicateable()
    {
      return false;
    }

    public void doPostProcessing()
    {
    }

    public String toString()
    {
      return "QMsgBatchDeleteOp ";
    }
  }

  /**
   * Byte-bounded prefetch cache: the Vector holds entries newest first at index 0, and eviction
   * takes from the end, oldest first.
   */
  final class AsyncRetrievalCache
  {
  
    private Vector m_orderedMgrams = new Vector();
    private LongHashTable m_mgrams = new LongHashTable();
    private long m_currentCacheSize = 0L;
    /**
     * The configured value is multiplied by 1024, e.g. 512 gives 524288; values at or above the
     * threshold give Long.MAX_VALUE.
     */
    private long m_maxCacheSize = Config.MAX_QMSG_SAVER_ASYNC_CACHE_SIZE <
    	9007199254740991L ? (Config.MAX_QMSG_SAVER_ASYNC_CACHE_SIZE * 1024) :
        Long.MAX_VALUE;
  
    AsyncRetrievalCache()
    {
    }
    
    synchronized void put(long tracking, IMgram m)
    {
      long sz = m.memoryLength();
      // Only when the new entry would exceed the maximum are older entries evicted.
      if ((m_currentCacheSize + sz) > m_maxCacheSize)
      {
        makeRoom(sz);
      }
      m_orderedMgrams.insertElementAt(m, 0);
      m_mgrams.put(tracking, m);
      m_currentCacheSize += sz;
      
if (DEBUG)
debug("AsyncRetrievalCache.put: cache size after put = " + m_currentCacheSize);
     
    }
    
    synchronized IMgram get(long tracking)
    {
      return (IMgram)m_mgrams.get(tracking);
    }
    
    synchronized IMgram remove(long tracking)
    {
if (DEBUG)
debug("AsyncRetrievalCache.remove: cache size prior to remove = " + m_currentCacheSize);

      IMgram m = (IMgram)m_mgrams.remove(tracking);
      if (m != null)
      {
        m_orderedMgrams.removeElement(m);
        m_currentCacheSize -= m.memoryLength();
      }
      
if (DEBUG)
debug("AsyncRetrievalCache.remove: cache size after remove = " + m_currentCacheSize);
      
      return m;
    }
    
    /**
     * set the cache max size
     * @param sz long
     */
    synchronized void setMaxCacheSize(long sz)
    {  
      // A negative size counts as positive, e.g. -1024 becomes 1024.
      m_maxCacheSize = Math.abs(sz);
    }
    
    /**
     * get the cache max size
     */
    synchronized long getMaxCacheSize()
    {  
      return m_maxCacheSize;
    }
   
    /**
     * get the cache current size
     */
    synchronized long getCurrentCacheSize()
    {  
      return m_currentCacheSize;
    }

    synchronized void makeRoom(long sz)
    {
      // An entry larger than the whole maximum empties the cache; put then inserts it anyway.
      if (sz > m_maxCacheSize)
      {
         m_orderedMgrams.clear();
	 m_mgrams.clear();
	 m_currentCacheSize = 0;

	 return;
      }

      // Frees at least sz bytes, not just the excess. E.g. max 100, size 90, put 30: evicting 20
      // then 15 frees 35, leaving 55, and 85 after the put.
      long freedSpace = 0;
      IMgram m = null;
      long tracking = 0;

      // evict the oldest entries until enough space is freed
      while (freedSpace < sz)
      {
        // An empty Vector stops eviction early and clears the map too.
        if (m_orderedMgrams.isEmpty())
        { 
          m_mgrams.clear();
          break;
	}

        m = (IMgram)m_orderedMgrams.lastElement();
	m_orderedMgrams.remove(m);
	tracking = m.getGuarenteedTrackingNum();
	m_mgrams.remove(tracking);
	freedSpace += m.memoryLength();
	m = null;
      }

if (DEBUG)
debug("AsyncRetrievalCache.makeRoom: freed space = " + freedSpace);

      m_currentCacheSize -= freedSpace;

      // Kept from going below zero.
      if (m_currentCacheSize < 0)
      {
        m_currentCacheSize = 0;
      }
    }
  }

}
