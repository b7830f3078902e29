/*
 * Tracks one message placed on a local queue until it is acknowledged, cancelled or saved, keeping
 * itself in s_qMsgStateMgr.m_activeList under its tracking number. Every constructor appends to
 * that list, so initClass must run before the first tracker is built. The constructors take the
 * message details from a QueueMsgEvt, from explicit values, from a message with an older tracking
 * number, or from a message with a parent guaranteed-message tracker. The acknowledged and
 * canceled methods mark the message delivered, notify any parent, and try removeTracker. They then
 * delete a saved copy and either log a QueueMsgAckedEvt or flush the original event straight away.
 */
package progress.message.broker;

import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.zclient.DebugObject;
import progress.message.zclient.xonce.IMsgTracker;

public final class AgentQueueMsgTracker extends DebugObject implements IMsgTracker
{
    private static LogManager s_logmgr;
    private static AgentRegistrar s_reg;
    /**
     * Package-visible; its m_activeList is the registry that getTracker reads and removeTracker
     * removes from.
     */
    static QMsgStateMgr s_qMsgStateMgr;

  static void initClass(AgentRegistrar reg)
  {
    s_reg = reg;
    s_qMsgStateMgr = reg.getQMsgStateMgr();
  }


  private long                m_tracking;
  private IMgram              m_msg;
  private long                m_origSender;
  private long                m_origTracking;
  private boolean             m_needGuarAck;
  private long                m_receiverId;
  private boolean             m_delivered;
  private String              m_localQueueName;
  private long                m_oldTracking;
  private AgentGuarMsgTracker m_parentTracker;
  private boolean             m_saved;
  /**
   * Zero means non-transacted; isTransacted and setNonTransacted rely on that.
   */
  private int                 m_tid;  
  /**
   * Set once writeSyncRecord has logged a sync record; it then forces acknowledged to log its ACK
   * event.
   */
  private boolean             m_syncQueueMsgEvtWritten = false;
  /**
   * Volatile because splitBatch and setSplitBatch read and write it without the tracker lock.
   */
  private volatile boolean    m_splitBatch = false;
  private boolean             m_batchedPublish = false;
  private boolean             m_isTemp = false;
  private byte                m_priority;
  private long                m_expiration;
  private long                m_enqueuedSize;
  /**
   * While true, removeTracker keeps the tracker in the active list even after delivery.
   */
  private boolean             m_splitting = false;
  private boolean                m_replicateOnly = false;
  /**
   * Cleared by acknowledged, canceled and saved, so the event's onFlush runs from at most one of
   * them.
   */
  private QueueMsgEvt m_evt;

  /**
   * Copies sender, tracking, message, queue name and flags from the event; unlike the other
   * constructors the queue name is not interned here.
   */
  AgentQueueMsgTracker(long          tracking, 
                       QueueMsgEvt  evt, 
                       boolean      needGuarAck,
                       boolean            startSplitting)
      throws EDuplicateKey
    {
    super(DebugState.GLOBAL_DEBUG_ON ? "AgentQueueMsgTracker " + tracking : null);

        m_tracking       = tracking;
        m_evt                   = evt;
    m_needGuarAck    = needGuarAck;
    m_origSender     = m_evt.getOrigSender();
    m_origTracking   = m_evt.getOrigTracking();
    m_msg            = m_evt.getMessage();
    m_localQueueName = m_evt.getLocalQueueName();

    // The name comes from the event, so the check follows the read; the other constructors check
    // their argument first.
    if (m_localQueueName == null)
      throw new EAssertFailure("null queue name");

    m_tid            = m_evt.getTransactionId();
    m_splitBatch     = evt.splitBatch();
      m_batchedPublish = evt.isBatchedPublish();
    m_isTemp         = evt.isTempQueue();
    m_priority = evt.getPriority();
    m_expiration = evt.getExpiration();
    m_enqueuedSize = evt.getEnqueuedSize();
    m_splitting = startSplitting;

    if (m_msg != null)
      m_replicateOnly = m_msg.isNonPersistentReplicated();

    s_qMsgStateMgr.m_activeList.append(m_tracking, this);

    if (DEBUG)
      debug("Created");
  }

  /**
   * Builds a tracker without a message or event, so estimatedSyncSize counts only its fixed
   * overhead.
   */
  public AgentQueueMsgTracker(long    tracking,
                              String  queueName,
                              byte    priority,
                              long    expiration,
                              long    enqueuedSize)
      throws EDuplicateKey
    {
    super(DebugState.GLOBAL_DEBUG_ON ? "AgentQueueMsgTracker " + tracking : null);

    if (queueName == null)
      throw new EAssertFailure("null queue name");

        m_tracking       = tracking;
    m_priority = priority;
    m_localQueueName = queueName.intern();
    m_expiration = expiration;
    m_enqueuedSize = enqueuedSize;

    s_qMsgStateMgr.m_activeList.append(m_tracking, this);

    if (DEBUG)
      debug("Created");
  }

  public AgentQueueMsgTracker(long    tracking, 
                              IMgram  msg, 
                              String  queueName, 
                              long    oldTracking)
      throws EDuplicateKey
    {
    super(DebugState.GLOBAL_DEBUG_ON ? "AgentQueueMsgTracker " + tracking : null);

    if (queueName == null)
      throw new EAssertFailure("null queue name");

        m_tracking       = tracking;
        m_msg                   = msg;
    m_priority = msg.getPriority();
    // Expiration stays 0 when the message has no time-to-expire.
    if (msg.isTTE())
      m_expiration = msg.getTTE();
    m_enqueuedSize = msg.getEnqueuedSize();

    m_localQueueName = queueName.intern();

    m_oldTracking = oldTracking;

    if (m_msg != null)
      m_replicateOnly = m_msg.isNonPersistentReplicated();

    s_qMsgStateMgr.m_activeList.append(m_tracking, this);

    if (DEBUG)
      debug("Created");
  }
  
  public AgentQueueMsgTracker(long                tracking, 
                              AgentGuarMsgTracker parentTracker,
                              IMgram              msg,
                              String              queueName)
                              throws EDuplicateKey
    {
    super(DebugState.GLOBAL_DEBUG_ON ? "AgentQueueMsgTracker " + tracking : null);

    if (queueName == null)
      throw new EAssertFailure("null queue name");

        m_tracking       = tracking;
    m_parentTracker  = parentTracker;
        m_msg                   = msg;
    m_priority = msg.getPriority();
    if (msg.isTTE())
      m_expiration = msg.getTTE();
    m_enqueuedSize = msg.getEnqueuedSize();

    m_localQueueName = queueName.intern();

    // Replicate-only is inherited from the parent tracker here, not read from the message; with no
    // parent it stays false.
    if (m_parentTracker != null)
      m_replicateOnly = m_parentTracker.isReplicateOnly();

    s_qMsgStateMgr.m_activeList.append(m_tracking, this);
        
    if (DEBUG)
      debug("Created parent tracker is " + parentTracker);
  }

    public synchronized void startSplitting()
    {
        m_splitting = true;
    }
     
    /**
     * Does not remove the tracker itself; it leaves the active list only on a later removeTracker
     * call.
     */
    public synchronized void endSplitting()
    {
        m_splitting = false;
    }

  public short getType()
  {
    // Always 0 for queue trackers.
    return 0;
  }

  public long getTracking()
  {
        return m_tracking;
  }

  public boolean needGuarAck()
  {
    return m_needGuarAck;
  }
  
  public String getLocalQueueName()
  {
    return m_localQueueName;
  }

  public synchronized long getReceiverId()
  {
    return m_receiverId;
  }

  public boolean isDelivered()
  {
    return m_delivered;
  }

    public boolean isReplicateOnly() {
        return m_replicateOnly;
    }
    
    void setReplicateOnly(boolean replicateOnly) {
        m_replicateOnly = replicateOnly;
    }
    
  public long getOldTracking()
  {
    return m_oldTracking;
  }

  public AgentGuarMsgTracker getParentTracker()
    {
    return m_parentTracker;
  }

  public long getOrigSender()
  {
    return m_origSender;
  }

  long getOrigTracking()
  {
    return m_origTracking;
  }

  IMgram getMessage()
  {
    return m_msg;
  }

  public void setOrigSender(long sender)
  {
    m_origSender = sender;
  }

  void setOrigTracking(long tracking)
  {
    m_origTracking = tracking;
  }

  void setDelivered(boolean delivered)
  {
    m_delivered = delivered;
  }

  void setNeedGuarAck(boolean needGuarAck)
  {
    m_needGuarAck = needGuarAck;
  }

  void setMessage(IMgram msg)
  {
    m_msg = msg;
  }

  void setMsgSavedInDatabase(boolean value)
  {
    m_saved = value;
  }

  void setOldTracking(long tracking)
  {
    m_oldTracking = tracking;
  }
    
    void setTransacted(int tid)
    {
      m_tid = tid;
    }
    
    void setNonTransacted()
    {
      m_tid = 0;
    }

  boolean isTransacted()
    {
      return m_tid != 0;
    }

  int getTransactionId()
    {
      return m_tid;
    }

    void setTemporary(boolean isTemp)
    {
       m_isTemp = isTemp;
    }

    boolean isTemporary()
    {
       return m_isTemp;
    }

  long getExpiration()
    {
       return m_expiration;
    }

  byte getPriority()
    {
       return m_priority;
    }

    long getEnqueuedSize()
    {
          return m_enqueuedSize;
    }

    public boolean splitBatch()
    {
        return m_splitBatch;
    }
    
    public void setSplitBatch(boolean splitBatch)
    {
        m_splitBatch = splitBatch;
    }
    
    public synchronized void setReceiverId(long clientId)
    {
        m_receiverId = clientId;
    }
    
    /**
     * Assigns before checking, so a null argument leaves the field null and then throws.
     */
    public void setLocalQueueName(String queueName)
    {
        m_localQueueName = queueName;
        if (m_localQueueName == null)
            throw new EAssertFailure("null queue name");
    }

  public synchronized boolean guarAckDone()
  {
    // Clearing the flag first lets removeTracker drop the entry if the message was already
    // delivered; the result is always true.
    m_needGuarAck  = false;
    removeTracker();
        return true;
  }

  public void acknowledged(IMgram ack, boolean  flush)
  {
    QueueMsgEvt            qevt = null;
    String               qname_for_delete = null;
    boolean              removed = false;
        boolean      syncQueueMsgEvtWritten = false;
    boolean              saved = false;
    boolean          needGuarAck = false;


    // State is read and reset under the lock; deleting, flushing and logging happen after it is
    // released.
    synchronized (this)
    {                
      qname_for_delete = m_localQueueName;

      // Must precede removeTracker, because it sets m_delivered, which removeTracker requires.
      resetAcknowledge();

      qevt = m_evt;

      if ((debugFlags & 0x100) != 0)
        debug("Message acknowledged; Trying to remove event");

      removed = removeEvtIfOk();


      if ((debugFlags & 0x100) != 0)
        debug("Trying to remove tracker");

      removeTracker();
        syncQueueMsgEvtWritten = m_syncQueueMsgEvtWritten;
      saved = m_saved;
      m_saved = false;
      needGuarAck = m_needGuarAck;

      // to prevent canceled or saved from calling onFlush on the evt
      m_evt = null;
    }


      
      // The ACK is logged unless an unlogged, non-transacted event exists and none of the other
      // flags or REPLICATED is set. For example, a plain unlogged event with nothing saved or
      // pending gives false, so the ACK event's onFlush runs without logging.
      boolean logQAck = qevt == null || qevt.isLogged() ||
          qevt.isTransacted() || 
                        m_batchedPublish || syncQueueMsgEvtWritten 
                        || saved  || needGuarAck || Config.REPLICATED;
      boolean deleted = false;
        
      // The saved copy is deleted only if prepareSave or saved set m_saved; the result is carried
      // into the ACK event.
      if (saved)
      deleted = s_reg.getQueueMsgSaver().deleteMsg(qname_for_delete, m_tracking, logQAck);

    // Flushes to the sender only when removeEvtIfOk took the original event out of the log.
    if (removed && qevt != null)
    {
      qevt.onFlush();

      if ((debugFlags & 0x100) != 0)
        debug("Called onFlush() to acknowledge to sender");
    }

    
    if ((debugFlags & 0x100) != 0)
      debug("Message " + m_tracking + " logging ACK event");
      

    if (logQAck)
    {
      QueueMsgAckedEvt evt = new QueueMsgAckedEvt(m_tracking, ack, deleted); 
      evt.setReplicateOnly(m_replicateOnly);
      // High priority is used only for a guaranteed ACK that expects a reply, with flush
      // requested, whose event was removed or logged.
      if (ack != null && ack.isGuarenteed() &&
          !ack.getBrokerHandle().isAckNoReply() && flush &&
          (removed || (qevt != null && qevt.isLogged())))
      {
        s_reg.getLogManager().addHighPriorityEvt(evt, flush);
      }
      else
        s_reg.getLogManager().addEvent(evt, flush);
    }
    else
    { 
      QueueMsgAckedEvt evt = new QueueMsgAckedEvt(m_tracking, ack, deleted); 
      evt.setReplicateOnly(m_replicateOnly);
      evt.onFlush();
    }
  }  

  public void acknowledged()
  {
    // Reads m_evt before taking the lock; this variant neither logs an ACK nor calls onFlush.
    QueueMsgEvt                 qevt = m_evt;
    
    synchronized (this)
    {                
      resetAcknowledge();
      m_evt = null;

      if ((debugFlags & 0x100) != 0)
        debug("Trying to remove tracker");
      removeTracker();
    }
  }
  
  /**
   * Callers hold the tracker lock; nulling the parent after notifying it keeps qRcptAcknowledged
   * from being called twice for this tracker.
   */
  private void resetAcknowledge()
  {
    m_delivered = true;
    m_receiverId = 0;
    m_msg = null;
    if (m_parentTracker != null)
    {
      m_parentTracker.qRcptAcknowledged(m_tracking);
      m_parentTracker = null;
    }
  }

  void canceled(boolean flush) throws InterruptedException
  {
    // Waits for the flush exactly when a flush is requested.
    canceled(flush, flush);
  }
    
  QueueMsgAckedEvt canceled(boolean flush, boolean waitForFlush) 
    throws InterruptedException
  {
    QueueMsgAckedEvt evt = null;
    boolean deleted = false;
    boolean           splitBatch  = false;
    boolean           saved       = false;
    // Read outside the lock, before resetAcknowledge runs.
    String qname_for_delete = m_localQueueName;
        

    synchronized (this)
    {                
      resetAcknowledge();
      
      if (m_evt != null)
        splitBatch = m_evt.splitBatch();
      m_evt = null;

      setNonTransacted(); 

      removeTracker();
      
      saved = m_saved;
      m_saved = false;
    }

    if (saved)
    {
      deleted = s_reg.getQueueMsgSaver().deleteMsg(qname_for_delete, m_tracking, 
                                                    true);
    }                                                    

    // A split-batch event gets no ACK event, so the method returns null in that case.
    if (!splitBatch)
    {
      evt = new QueueMsgAckedEvt(m_tracking, null, deleted);
      evt.setReplicateOnly(m_replicateOnly);
      s_reg.getLogManager().addEvent(evt, flush);

      if (waitForFlush)
        s_reg.getLogManager().waitForFlush(evt);
    }

    return evt;
  }   

  /**
   * Marks the message saved ahead of time, so a later acknowledged or canceled call deletes it
   * from the saver.
   */
  void prepareSave()
  {
    m_saved = true;
  }

  /**
   * Unlike acknowledged it does not set m_delivered, so removeTracker drops the entry only if
   * delivery was already recorded.
   */
  void saved()
  {
    QueueMsgEvt qevt = null;
    boolean      removed   = false;
    
    synchronized (this)
    {
      m_msg = null;
      qevt = m_evt;
      m_saved = true;

      if (m_parentTracker != null)
      {
        m_parentTracker.qRcptAcknowledged(m_tracking);
        m_parentTracker = null;
      }

      if ((debugFlags & 0x100) != 0)
        debug("Message acknowledged; Trying to remove event");

      removed = removeEvtIfOk();
    
      if ((debugFlags & 0x100) != 0)
        debug("Trying to remove tracker");

      removeTracker();
      
      // to prevent canceled or acknowledged from calling onFlush on the evt
      m_evt = null;
    }

    if (removed && qevt != null)
    {
      qevt.onFlush();

      if ((debugFlags & 0x100) != 0)
        debug("Called onFlush() to acknowledge to sender");
    }

    if ((debugFlags & 0x100) != 0)
      debug("Msg saved in db");
  }

  void removeTracker()
  {
    Object obj = null;

    // All three conditions must hold; a pending guaranteed ACK or an active split keeps the
    // tracker findable by getTracker.
    if (m_delivered && !m_needGuarAck && !m_splitting)
    {
      obj = s_qMsgStateMgr.m_activeList.remove(m_tracking);

      if (DEBUG)
      {
        debug("removed from active list");
      }
    }
  }

  public static AgentQueueMsgTracker getTracker(long tracking)
  {
    Object tracker = s_qMsgStateMgr.m_activeList.get(tracking);
    return (AgentQueueMsgTracker) tracker;
  }

  /**
   * Serialized message length plus a fixed 20; a 100-byte message gives 120, and a tracker with no
   * message gives 20.
   */
  long estimatedSyncSize()
  {
      long size = 0;
      if (m_msg != null)
        size += m_msg.serializedLength(); 
      size += 20; //Overhead

      return size;
  }

  long writeSyncRecord() throws ECannotFlushEvents
  {
    SyncQueueMsgEvt evt;

      // The flag is set under the lock so a concurrent acknowledged sees it and logs its ACK.
      synchronized (this)
    {
        m_syncQueueMsgEvtWritten = true;
            evt = new SyncQueueMsgEvt(this);
    }

      // Added without forcing a flush; the returned memsize lets the caller account for the
      // record.
      s_reg.getLogManager().tryAddEvent(evt, false);
      return evt.memsize();
  }

  //
  // This method assumes that the caller locks this tracker
  //
  boolean removeEvtIfOk()
  {
    // The event stays in the log, with false returned, when there is none or it belongs to a
    // batched or transactional publish, a guaranteed ACK is pending, or the broker is replicated;
    // otherwise it is removed and true tells the caller to call onFlush.
    if (m_evt == null)
    {
      return false;
    }
    else if (m_batchedPublish)
    {
      return false;
    }
    else if (m_evt.getMessage().getBrokerHandle().isTransactionalPublish())
    {
      return false;
    }
    else if (m_needGuarAck)
    {
      return false;
    }
    else if (Config.REPLICATED)
    {
      return false;
    }

    s_reg.getLogManager().removeEvent(m_evt);

    if (DEBUG)
      debug("Removed Event from log");
      
    return true;
  }
}
