package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import progress.message.msg.IBatchHandle;
import progress.message.msg.IMgram;
import progress.message.util.EDuplicateKey;
import progress.message.util.IndexedList;
import progress.message.util.ListNode;
import progress.message.util.LongHashTable;
import progress.message.util.PriorityQueue;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.ExpirationPriorityQueue;
import progress.message.zclient.FastVector;
import progress.message.zclient.IExpirePrecheck;
import progress.message.zclient.IQuencher;
import progress.message.zclient.Label;
import progress.message.zclient.OutQueue;
import progress.message.zclient.PrioQueueLimiter;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.xonce.MgramTrace;

/**
 * Manages all queues held in a ClientContext - for use only by
 * the ClientContext class
 */
public final class ClientContextMgramQueue extends DebugObject {
  private Vector m_minEnqueuePrioListeners = null;
  private Object m_minEnqueuePrioListener_Lock = null;
  
  private static MsgSaver s_msgSaver;
  /** ClientContext that owns these queues       */
  private IClientContext m_cc;
  /** The count of times the minimum send priority has changed */
  private long m_priochanges;
  /** The lowest priority to dequeue from the outgoing queue */
  private int m_minDequeuePriority = 0;
  /** Queue to hold messages waiting to be written to client         */
  private OutQueue m_outpq = new OutQueue(13);
  /** Queue to hold messages waiting to be sent before pending guars */
  private ExpirationPriorityQueue m_waitpq = new ExpirationPriorityQueue(13);
  /** Queue to save guars sent to client until they are acknowledged */
  private volatile IndexedList m_pendingGuars = new IndexedList();
  /** Queue to save queue messages sent to client until they are
      acknowledged */
  private volatile IndexedList m_pendingQmsgs = new IndexedList();
  /** Offload queue to save messages that cannot be flow controlled
      to the out queue */
  private volatile OffloadedPubSubQueue m_offloadedPubSubQueue = null;
  /** Pending-reconnect guaranteed messages, keyed by tracking number */
  private volatile TreeMap m_pendingReconnectGuars = new TreeMap();

  /** Objects to enforce enqueue limits                         */
  private PrioQueueLimiter m_outLimiter;
  private PrioQueueLimiter m_waitLimiter;
  private PrioQueueLimiter m_guarLimiter;
  private PrioQueueLimiter m_qmsgLimiter;
  private PrioQueueLimiter m_reconnectLimiter;

  /** Sender for outgoing queue */
  public MgramSenderQueue m_senderQueue;

  /** The lowest priority to enqueue to the outgoing queue */
  private int m_outMinEnqueuePriority = 0;
  /** The lowest priority to enqueue to the wait queue */
  private int m_waitMinEnqueuePriority = 0;
  /** The lowest priority to enqueue to the guaranteed queue */
  private int m_guarMinEnqueuePriority = 0;
  /** The lowest priority to enqueue to the queue message queue */
  private int m_qmsgMinEnqueuePriority = 0;
  
  /** The lowest priority to enqueue to any queue */
  private int m_minEnqueuePriority = 0;
  
  
  /** <code>true</code> iff the outgoing and wait queues might contain
      discardable messages */
  private boolean m_hasDiscardables = false;

  /**
   * The flag only means discardables might be present. It is set on enqueue, and false lets
   * makeRoomForNewMessage skip the scan.
   */
  void setHasDiscardables(boolean hasDiscardables) {
    m_hasDiscardables = hasDiscardables;
  }
  
  boolean hasDiscardables() {
    return m_hasDiscardables;
  }
  
  /** <code>true</code> iff the outgoing and wait queues might contain
      messages with time-to-live or an expire precheck candidate
   */
  private boolean m_hasExpirables = false;

  /**
   * Like hasDiscardables, this is a "might contain" hint that gates the expiry sweep.
   */
  void setHasExpirables(boolean hasExpirables) {
    m_hasExpirables = hasExpirables;
  }
  
  boolean hasExpirables() {
    return m_hasExpirables;
  }
  
  /** 
   * <code>true</code> iff the outgoing and pending queues might
   * contain batched messages.
   */
  private boolean m_hasBatched = false;

  void setHasBatched(boolean hasBatched) {
    m_hasBatched = hasBatched;
  }
  
  boolean hasBatched() {
    return m_hasBatched;
  }
  
  /** limiter for callback on send priority change */
  private PublishLimiterNotify m_notifyLimiter;
  /** vector collecting expired messages removed while making room
      for new messages */
  private Vector m_expiredMsgs;

  Vector getExpiredMsgs() {
    return m_expiredMsgs;
  }
  
  /** Publish limiters of the publishers who are waiting for this
      subscriber's queue to flush. */
  private FastVector m_publishLimiters = new FastVector();
  /**
   * Publish limiters that are suspended for db space reasons. The
   * same publish limiters may be also in m_publishLimiters, if they
   * are being suspended for priority reasons
   */
  private FastVector m_dbSpacePublishLimiters = new FastVector();
  /**
   * Publish limiters that are suspended for flow-to-disk reasons. The
   * same publish limiters may be also in m_publishLimiters, if they
   * are being suspended for priority reasons
   */
  private FastVector m_flowToDiskPublishLimiters = new FastVector();
  /**
   * Publish limiters that are suspended until initial restore of this
   * subscriber finished
   */
  private FastVector m_initRestorePublishLimiters = new FastVector();

  /** Telling us to stop waiting in our thread            */
  private boolean m_breakDequeueWait;

  /** Expire precheck interface */
  private IExpirePrecheck m_precheck = null;

  /** List of unflushed OnceOnly messages to be sent to a group by one of the group members
      AND must meet all-or-none delivery semantics
   */
  private IndexedList m_unflushedXOGroupSends;

  /**
   * This pairs a group allocation with its group context for a send that has gone to the sender
   * queue but whose outcome is not yet known.
   */
  public static class InDoubtXOGroupSend {
      public final GroupXOnceMsgAllocationTracker.GroupMsgAllocation gma;
      public final GroupSubscriptionClientContext groupcc;

      InDoubtXOGroupSend(GroupXOnceMsgAllocationTracker.GroupMsgAllocation gma, GroupSubscriptionClientContext groupcc) {
	  this.gma = gma;
	  this.groupcc = groupcc;
      }
  }
  /** List of InDoubtXOGroupSends */
  private IndexedList m_inDoubtXOGroupSends;

  /** Group subscription pending data, keyed by guaranteed tracking number */
  private volatile LongHashTable m_msgsFromGroupSubscription = new LongHashTable();

  /**
   * Debug flag
   */
  private boolean DEBUG1;

  /**
   * Diagnostic output, only enabled when the system property
   * 'sonicmq.diagSNC00083983' is set to 'true'.
   */
  static boolean s_diagSelfPublishLimiter = Boolean.getBoolean("sonicmq.diagSNC00083983");
  static final short s_diagSelfPublishLimiterMaxCount = 20;
  static short s_diagSelfPublishLimiterCounter1a = 0;
  static short s_diagSelfPublishLimiterCounter1b = 0;
  static short s_diagSelfPublishLimiterCounter2a = 0;
  static short s_diagSelfPublishLimiterCounter2b = 0;
  static {
    if (s_diagSelfPublishLimiter) {
      System.err.println("SNC00083983 diagnostics enabled");
    }
  }
  /**
   * Static callback interface to be triggered in case of inconsistent
   * input parameter combinaisons.
   */
  static class BuilderCallback implements PrioQueueLimiter.Builder.Callback {
    private Config.MgramQueueConfig cfg;
    BuilderCallback(Config.MgramQueueConfig cfg) {this.cfg = cfg;}
    public void normLimitChanged(int old, int current) {
      logWarning(cfg.SIZE_METADATA.DISPLAY_NAME, old, current);
    }
    public void reservedChanged(int old, int current) {
      logWarning(cfg.MIN_SIZE_METADATA.DISPLAY_NAME, old, current);
    }
    public void highLimitChanged(int old, int current) {
      logWarning(cfg.PRIORITY_SIZE_METADATA.DISPLAY_NAME, old, current);
    }
    public void restartThresholdChanged(int old, int current) {
      logWarning(cfg.RESTART_THRESHOLD_METADATA.DISPLAY_NAME, old, current);
    }
    private static final String WARNING_PATTERN =
      "Inconsistency detected in the broker tuning parameters: {0} = {1}." +
      "  Using {2}.";
    private void logWarning(String name, int old, int current) {
      Object[] args = {name, new Integer(old), new Integer(current)};
      SessionConfig.logMessage( MessageFormat.format(WARNING_PATTERN, args)
                                , SessionConfig.getLevelWarning());
    }
  }

  static void setMsgSaver(MsgSaver saver) {
    s_msgSaver = saver;
  }
  
  /**
   * The returned builder is not built yet, so callers can override values such as the restart
   * threshold before calling build.
   */
  static PrioQueueLimiter.Builder newBuilder(Config.MgramQueueConfig cfg) {
    PrioQueueLimiter.Builder builder =
      new PrioQueueLimiter.Builder(new BuilderCallback(cfg));
    builder.normLimit(cfg.SIZE)    
      .reserved(cfg.MIN_SIZE)    
      .highLimit(cfg.PRIORITY_SIZE)
      .restartThreshold(cfg.RESTART_THRESHOLD);
    return builder;
  }

  /**
   * Construct priority queues for client
   * @param cc the owning ClientContext for this queue
   */
  ClientContextMgramQueue(IClientContext cc) {
    // Debug flags must be set up before DEBUG1 reads them. The limiters are built next, because
    // m_senderQueue needs m_outLimiter and m_qmsgLimiter.
    super("ClientContextMgramQueue");
    
    m_cc = cc;
    
    DEBUG1 = (debugFlags & 0x40) > 0;
    debugName("ClientContextMgramQueue " + m_cc);
    
    m_minEnqueuePrioListeners = new Vector();
    m_minEnqueuePrioListener_Lock = new Object();
    
    PrioQueueLimiter.Builder outBuilder  = newBuilder(Config.OUTPUT_QUEUE);
    m_outLimiter = outBuilder.build(new IQuencher() {
        public void setMinEnqueuePriority(int prio) {
          ClientContextMgramQueue.this.setOutMinEnqueuePriority(prio);
        }});

    // Notice how this copies the restart threshold from m_outLimiter:
    PrioQueueLimiter.Builder waitBuilder = newBuilder(Config.WAIT_QUEUE);
    waitBuilder
      .restartThreshold(outBuilder.getRestartThreshold());
    m_waitLimiter = waitBuilder.build(new IQuencher() {
        public void setMinEnqueuePriority(int prio) {
          ClientContextMgramQueue.this.setWaitMinEnqueuePriority(prio);
        }});

    // Notice how this copies the restart threshold from m_outLimiter:
    PrioQueueLimiter.Builder guarBuilder = newBuilder(Config.GUAR_QUEUE);
    // The guar queue's own RESTART_THRESHOLD is likewise replaced by the out queue's value.
    guarBuilder
      .restartThreshold(outBuilder.getRestartThreshold());
    m_guarLimiter = guarBuilder.build(new IQuencher() {
        public void setMinEnqueuePriority(int prio) {
          ClientContextMgramQueue.this.setGuarMinEnqueuePriority(prio);
        }});

    // The pending reconnect limits are the sums of the guar and
    // wait queue limits.
    PrioQueueLimiter.Builder sum = new PrioQueueLimiter.Builder();
    sum
      .normLimit(
        guarBuilder.getNormLimit() + waitBuilder.getNormLimit())
      .reserved(
        guarBuilder.getReserved() + waitBuilder.getReserved())
      .highLimit(
        guarBuilder.getHighLimit() + waitBuilder.getHighLimit())
      // This restart threshold is borrowed from the guar queue.
      .restartThreshold(guarBuilder.getRestartThreshold());
    m_reconnectLimiter = sum.build(new IQuencher() {
        public void setMinEnqueuePriority(int prio) {
          ClientContextMgramQueue.this.setGuarMinEnqueuePriority(prio);
        }});

    // The queue message limiter reuses the guar queue limits.
    m_qmsgLimiter = guarBuilder.build(new IQuencher() {
        public void setMinEnqueuePriority(int prio) {
          ClientContextMgramQueue.this.setQmsgMinEnqueuePriority(prio);
        }});
    m_senderQueue =
      new MgramSenderQueue(m_outpq, m_outLimiter, m_pendingQmsgs, m_qmsgLimiter,
                           Config.ROUTING_NODE_NAME,  m_cc);
      
    m_expiredMsgs = new Vector();

    // This reads the static s_msgSaver, so setMsgSaver must be called before any queue is
    // constructed.
    m_offloadedPubSubQueue = new OffloadedPubSubQueue(m_cc, s_msgSaver);
  }

  /**
   * The new context is passed on to the sender and offload queues, which keep their own reference
   * to it.
   */
  void setCC(IClientContext cc)
  {
      m_cc = cc;
      if (m_senderQueue != null)
      {
	  m_senderQueue.setCC(m_cc);
      }
      if (m_offloadedPubSubQueue != null)
      {
	  m_offloadedPubSubQueue.setCC(m_cc);
      }
      
  }

  /**
   * The precheck is shared with the sender and wait queues. clearWaitQueue reattaches it to each
   * replacement queue.
   */
  void setExpirePrecheck(IExpirePrecheck precheck)
  {
      m_precheck = precheck;
      m_senderQueue.setExpirePrecheck(m_precheck);
      m_waitpq.setExpirePrecheck(m_precheck);
  }
  
  /**
   * Enqueues a message on the outgoing queue, or reports that it
   * should be offloaded.
   *
   * @param mgram The message to add to the queue
   * @param pubLimiter The publish limiter associated with this
   *        client and priority
   * @param checkRoomOnly true iff should check for room but
   *        should not enqueue the message.
   *
   * @return 0 on success, 4 if the message is to be offloaded,
   *         5 if there is no room in the queue
   *
   * @exception EDuplicateKey iff the key used for tracking the
   *            message is a duplicate
   */
  int enqueueOrOffload(IMgram mgram, PublishLimiter pubLimiter, 
                       Label opts, boolean checkRoomOnly  )
    throws EDuplicateKey
  {
      return enqueue(m_outpq, m_outLimiter, mgram, pubLimiter, opts, true, 
                     checkRoomOnly, null);
  }

  /**
   * Enqueue a message on this client's queue, and associates it with
   * the specified limiter and priority
   *
   * @param m The message to add to the queue
   * @param pubLimiter The limiter limiting messages for this client
   *        and priority
   *
   * @exception EDuplicateKey if the Key associated with this message
   *            was already seen by the broker
   */
  void enqueue(IMgram m, PublishLimiter pubLimiter) throws EDuplicateKey
  {
      enqueue(m, pubLimiter, null);
  }
  
  /**
   * Enqueue a message on this client's queue, and associates it with
   * the specified limiter and priority
   *
   * @param m The message to add to the queue
   * @param pubLimiter The limiter limiting messages for this client
   *        and priority
   *
   * @exception EDuplicateKey if the Key associated with this message
   *            was already seen by the broker
   */
  void enqueue(IMgram m, PublishLimiter pubLimiter, Label opts) 
                                               throws EDuplicateKey {
      try {
          enqueue(m_outpq, m_outLimiter, m, pubLimiter, opts, false, false, null);
      }
      catch(ArrayIndexOutOfBoundsException e) {
          // An out-of-range index is logged with the message priority, and the message is dropped
          // without being queued.
          BrokerComponent.getComponentContext().logMessage(
             prAccessor.getString("STR063")
                        + m.getPriority(), e, 1);
      }
  }
  
  /**
   * Enqueue a message that has priority-push on this client's queue
   *
   * @param prio What the priority was before priority-push
   * @param pushPrio What the priority was after priority-push.
   */
  void enqueuePriorityPush(IMgram m, int prio, int pushPrio) {
    m_senderQueue.enqueuePriorityPush(m, prio, pushPrio);    
  }
    
  /**
   * Forwards a message on the outgoing queue, associated with the
   * specified publish limiter.
   *
   * @param msg The message to add to the queue
   * @param pubLimiter The publish limiter associated with this
   *        client and priority
   */
  void enqueueForward(IMgram msg, PublishLimiter pubLimiter) {
    try {
      enqueue(m_outpq, m_outLimiter, msg, pubLimiter, null, false, false, null);
    } catch (EDuplicateKey edk) {
      BrokerComponent.getComponentContext()
        .logMessage(edk, 2);
    }
  }

  /**
   * Enqueues the given message for output without associating it
   * with a publish limiter
   */
  void enqueue(IMgram mg) {
      int prio = mg.getPriority();
      
      try {
          m_senderQueue.enqueue(mg, prio);
          // Waiters on the sync object are woken so a blocked dequeueWait sees the new message.
          m_cc.getSyncObj().notifyAll();
      } catch (EMgramFormatError mfe) {
          BrokerComponent.getComponentContext().logMessage(
                                 prAccessor.getString("STR063") +
                                                      mg.getPriority(), mfe, 1);
      } catch (ArrayIndexOutOfBoundsException e) {
          BrokerComponent.getComponentContext().logMessage(            
                                  prAccessor.getString("STR064") +
                                  mg.getPriority(), e, 1);
      }
  }
  
  /**
   * Places the specified message in the wait queue, which is
   * to be flushed before the guaranteed queue, or reports that it
   * should be offloaded.
   *
   * @param mgram The message to place in the queue
   * @param pubLimiter The pubLimiter
   * @param checkRoomOnly true iff should check for room but
   *        should not enqueue the message.
   *
   * @return 0 if operation succeeeded, 4 if the message is to be
   *         offloaded, 5 if there wasn't room in the queue
   *
   * @exception EDuplicateKey if the Key associated with this message
   *            was already seen by the broker
   */
  int enqueueWaitOrOffload(IMgram mgram, PublishLimiter pubLimiter, 
                           Label opts, boolean checkRoomOnly)
    throws EDuplicateKey
  {
    return enqueue(m_waitpq, m_waitLimiter, mgram, pubLimiter, opts, true,
                   checkRoomOnly, null);
  }
  
  /**
   * Enqueue a message on the client's wait queue
   *
   * @param m The message to add to the queue
   * @param pubLimiter The pubLimiter
   *
   * @exception EDuplicateKey if the Key associated with this message
   *            was already seen by the broker
   */
  void enqueueWait(IMgram m, PublishLimiter pubLimiter) 
      throws EDuplicateKey {
      enqueue(m_waitpq, m_waitLimiter, m, pubLimiter, null, false, false, null);
  }
  
  /**
   * Enqueue a message restored from the DB on this client's Out queue
   */
  void enqueueRestored(IMgram m) throws EDuplicateKey {
    // Restored messages are made pending before they are enqueued, so an acknowledgement that
    // arrives right after sending finds the entry.
    if (m.getType() != 27) {
      if (m.isGuarenteed()) 
        setGuarMsgPending(m);
    } else {
      setBatchGuarMsgPending(m);
    }

    try {
      m_senderQueue.enqueue(m, m.getPriority());
      m_cc.getSyncObj().notifyAll();
    } catch (EMgramFormatError mfe) {
      BrokerComponent.getComponentContext().logMessage(
                               prAccessor.getString("STR063") +
                               m.getPriority(), mfe, 1);
    } catch (ArrayIndexOutOfBoundsException e) {
      BrokerComponent.getComponentContext().logMessage(
                               prAccessor.getString("STR065") +
                               m.getPriority(), e, 1);
      // When a restored guaranteed message cannot be queued, its pending entry and group record
      // are removed so the guar limits do not count a message that will never be acknowledged.
      if (m.isGuarenteed()) {
        m_pendingGuars.remove(m.getGuarenteedTrackingNum());
        removeGroupSubGuarPending(m.getGuarenteedTrackingNum());               
      }
    }
  }
  
  /**
   * Enqueue helper method
   * 
   * @param q The queue the msg is enqueued to (m_outpq or the wait queue)
   * @param offloadIfNoRoom true iff the message may be offloaded
   * @param checkRoomOnly true iff only the room check is done
   * @param xoGroupSend if non-null, the message is held as an unflushed
   *        group send instead of being enqueued
   * @return
   *        0 on success, 4 if message is to be offloaded, 5 if queue is full.
   */
  private int enqueue(PriorityQueue q, PrioQueueLimiter limiter, IMgram m, 
                      PublishLimiter pubLimiter, Label opts, 
                      boolean offloadIfNoRoom, boolean checkRoomOnly, 
                      GroupMsgAllocationEvt xoGroupSend) throws EDuplicateKey {

      // Diagnostic output for this site stops after s_diagSelfPublishLimiterMaxCount (20) reports.
      if(s_diagSelfPublishLimiter
	 && s_diagSelfPublishLimiterCounter1a < s_diagSelfPublishLimiterMaxCount
	 && pubLimiter != null && pubLimiter.getPublisherCC() == m_cc
	 && m_cc != null && m_cc.isInterbroker() ) {
	System.err.println(new Date().toString() + ": SNC00083983-diag: " +
			   "CCMQ.enqueue() called with pubLimiter CC & m_cc '" +
			   m_cc + "', mgram: " +
			   MgramTrace.diagnosticString("", null, m));
	Thread.dumpStack();
	if(++s_diagSelfPublishLimiterCounter1a == s_diagSelfPublishLimiterMaxCount) {
	  System.err.println(new Date().toString() + ": SNC00083983-diag: " +
			     "suppressing further messages like the one above (1a)");
	}
      }
      
      int prio = m.getPriority();
      int length = m.getLimiterSize(); 

      // makeRoomForNewMessage is skipped on the event post-processor thread, so messages enqueued
      // from that thread never purge expired or discardable messages.
      if( !AgentRegistrar.getAgentRegistrar().getLogManager().
	   isEventPostProcessorThread(Thread.currentThread()) ) {
	  makeRoomForNewMessage(m, q, limiter, length);
      }

      // Only non-non-stop, non-discardable messages are offloadable.
      boolean offloadable = ((opts == null) || ! opts.isNonStop()) &&
        ! m.isDiscardable();
      boolean subscriberUsesFlowToDisk = m_cc.useFlowToDisk();

      // Once a priority/sender pair has offloaded messages, each later offloadable message from
      // that pair is offloaded too, even if the queue now has room, so it stays behind the earlier
      // ones.
      if (offloadIfNoRoom) {
	  if (offloadable && 
          ! getOffloadedPubSubQueue().isEmpty(m.getPriority(),
                                              m.getBrokerHandle().getSenderID()) ) {
	      // There are already offloaded msgs for this priority/sender.
	      // Have this one stored in that queue as well.
	      return 4;
	  }
      }

      // The room check runs only when its answer changes the outcome: for a flow-to-disk offload
      // decision, or when the caller asked only for a check. In every other case the message is
      // enqueued whether or not it fits.
      if ( (offloadIfNoRoom && offloadable && subscriberUsesFlowToDisk) || 
           checkRoomOnly) {
        boolean noRoom = false;
        if (q == m_outpq) {
          if (!hasRoomForMgram(m, m.getLimiterSize()))
            noRoom = true;
        } else if (!hasRoomInWaitQueue(m)) {
          noRoom = true;
        }

        if (noRoom) {
          if (offloadIfNoRoom && offloadable && subscriberUsesFlowToDisk) {
            return 4;       // Will be off-loaded
          } else {
            return 5;       // Client's queue not fit to receive it.
          }
        }
          
        // In check-only mode nothing is enqueued, flagged or registered. 0 here means only that
        // there is room.
        if (checkRoomOnly)
          return 0;  
      }
      
      // set current possible discardable state since it may have changed
      if (checkDiscardable(m)) {
        // A discardable message that still finds no room after makeRoomForNewMessage is not
        // enqueued at all, yet 0 is returned. It is also not counted or registered with any
        // publisher limiter.
        if (!limiter.hasRoom(length, prio))
          return 0;
        setHasDiscardables(true);
      }
      // Messages marked as having no out-queue expiry never set the expirables flag, even if they
      // have a TTE.
      if (!m.getNoOutqueueExpire()) {
          if (m.isTTE()) {
            setHasExpirables(true);
          } else if (m_precheck != null && m_precheck.isPrecheckCandidate(m)) {
            setHasExpirables(true);          
          }
      }
      // The batched flag, once set, is never cleared here. It only enables the batch-aware
      // counting paths.
      if (m.getType() == 27) {
        setHasBatched(true);
      }

      // Only the out queue makes a guaranteed message pending at enqueue time. Wait-queue messages
      // become pending when releaseWaitQueue moves them to the out queue. Queue messages are
      // excluded because they are tracked in m_pendingQmsgs instead.
      if (q == m_outpq) {
	if (m.getType() != 27) {
	  if (m.isGuarenteed() && ! m.isQueueMessage()) 
	      setGuarMsgPending(m);
	} else {
	  setBatchGuarMsgPending(m);
	}
      }

      try {
	  // if this is part of a group XO txn, don't actually enqueue it 
	  // until this member flushes.  Just remember it temporarily
	  if (xoGroupSend != null) {
	      addUnflushedXOGroupSend(m, xoGroupSend);
	  } else {
	      // add it to the queue or the senderqueue for outgoing
	      if (q == m_outpq)
	          m_senderQueue.enqueue(m, prio);
              else {
	          q.enqueue(m, prio, true);
                  limiter.add(length, prio);  
              }
	  }
        
      } catch (EMgramFormatError mfe) {
          BrokerComponent.getComponentContext().logMessage(
                  prAccessor.getString("STR063") +
                  m.getPriority(), mfe, 1);
      }

      // Register the publisher's limiter while this subscriber is
      // flow controlled
      if (m_minEnqueuePriority > 0 && ! checkDiscardable(m)) {
	  if (pubLimiter != null && 
              (!subscriberUsesFlowToDisk || !offloadIfNoRoom) &&
              (m_cc.getState() == 8 
               || m_cc.getState() == 5
               || (opts != null && !m.isGuarenteed())
               || (q == m_waitpq))) {
      	  // don't keep adding the same publish limiter everytime
      	  if (m_publishLimiters.indexOf(pubLimiter, 0) == -1) {
	      // Unlike the first site, this one keeps reporting past the cap whenever the minimum
	      // priority is above 9.
	      if(s_diagSelfPublishLimiter
		 && (s_diagSelfPublishLimiterCounter1b < s_diagSelfPublishLimiterMaxCount ||
		     m_minEnqueuePriority > 9)
		 && pubLimiter != null && pubLimiter.getPublisherCC() == m_cc
		 && m_cc != null && m_cc.isInterbroker() ) {
		System.err.println(new Date().toString() + ": SNC00083983-diag: " +
				   "CCMQ.enqueue() adding pubLimiter CC '" +
				   pubLimiter.getPublisherCC() + "', prio=" + m_minEnqueuePriority);
		Thread.dumpStack();
		if(++s_diagSelfPublishLimiterCounter1b == s_diagSelfPublishLimiterMaxCount) {
		  System.err.println(new Date().toString() + ": SNC00083983-diag: " +
				     "suppressing further messages like the one above (1b)");
		}
	      }
	      m_publishLimiters.addElement(pubLimiter);
              // A publisher already in the db-space or flow-to-disk set is held at 10 by that set,
              // so it is only listed here and not re-registered at the lower priority.
              if (m_dbSpacePublishLimiters.indexOf(pubLimiter, 0) == -1 &&  
                  m_flowToDiskPublishLimiters.indexOf(pubLimiter, 0) == -1) {
                pubLimiter.addSubscriber(m_cc, m_minEnqueuePriority);
              }
      	  }
      	  else {
              if (DEBUG) {
                  debug("Subscriber " + m_cc +" re-instating min enqueue priority " 
                          + m_minEnqueuePriority + ", publimiter = " + pubLimiter.toString());
              }
      	      pubLimiter.reinstateMinPublishPriority(m_cc, m_minEnqueuePriority);
      	  }
	}  
      }
      
      m_cc.getSyncObj().notifyAll();
      return 0;
  }

  /**
   * Only pub/sub or type 25 messages can be discarded. The discardable flag alone is not enough.
   */
  private final boolean checkDiscardable(IMgram m) {
      return m.isDiscardable() && (m.isPubSub() || m.getType() == 25);
  }

  public boolean hasRoomForPendingGuar(IMgram msg) {
      return m_guarLimiter.hasRoom(msg.getLimiterSize(), msg.getPriority());
  }

  /**
   * Returns true if there is room in the out queue for the message.
   */
  public boolean hasRoomForForward(IMgram msg) {
      return m_outLimiter.hasRoom(msg.getLimiterSize(), msg.getPriority());
  }
  
  /**
   * Removes expired and, if needed, discardable messages from the
   * specified priority queue in order to accomodate the newcomer.
   */
  private void makeRoomForNewMessage(IMgram newMgram,
                                     PriorityQueue priorityQueue,
                                     PrioQueueLimiter queueLimiter,
                                     int length) {
      int prio = newMgram.getPriority();
      boolean outQueueIsFull = false;
      boolean waitQueueIsFull = false;
      boolean guarQueueIsFull = false;
      boolean deliverAsQueueMessage = newMgram.isQueueMessage();
      
      if (priorityQueue == m_outpq) {
        outQueueIsFull = !queueLimiter.hasRoom(length, prio);
      } else if (priorityQueue == m_waitpq) {
        waitQueueIsFull = !queueLimiter.hasRoom(length, prio);
      }
      if (priorityQueue == m_outpq && newMgram.isGuarenteed()) {
        if (deliverAsQueueMessage) {
          guarQueueIsFull = !m_qmsgLimiter.hasRoom(length, prio);
        } else {        
          guarQueueIsFull = !m_guarLimiter.hasRoom(length, prio);
        }
      }
      
      // The expiry sweep runs only when some queue is full and expirables may exist. It is skipped
      // for queue receivers and queue browsers.
      if ( (outQueueIsFull || waitQueueIsFull || guarQueueIsFull) &&
           hasExpirables() &&
           ! m_cc.isQueueReceiver() && ! m_cc.isQueueBrowser()
           ) {
        Vector expMsgs = null;

        if (priorityQueue == m_outpq)  {
          expMsgs = clearExpiredMsgs();
        } else if (priorityQueue == m_waitpq) {
          expMsgs = 
            ((ExpirationPriorityQueue)priorityQueue).getExpiredMsgs(m_waitLimiter);
        }
      
        if (expMsgs != null) {
          // Expired messages are moved into m_expiredMsgs for the owner to handle, and the pending
          // count is updated first. expMsgs is then emptied so its elements are not held twice.
          m_cc.updateExpiredMsgsPending(expMsgs.size());
        
          for (int i = 0; i < expMsgs.size(); i++) {
            m_expiredMsgs.addElement(expMsgs.elementAt(i));
          }
          expMsgs.removeAllElements();
        } 
      }

      // The fullness flags are recomputed after the expiry sweep, so discardables are deleted only
      // if the queue is still full. waitQueueIsFull is not recomputed because the deletion step
      // below never looks at the wait queue.
      if (priorityQueue == m_outpq) {
        outQueueIsFull = !queueLimiter.hasRoom(length, prio);
      }
      if (priorityQueue == m_outpq && newMgram.isGuarenteed()) {
        if (deliverAsQueueMessage) {
          guarQueueIsFull = !m_qmsgLimiter.hasRoom(length, prio);
        } else {        
          guarQueueIsFull = !m_guarLimiter.hasRoom(length, prio);
        }
      }

      // delete discardables if the new message is discardable
      // or the guar queue has room for it
      if (outQueueIsFull && hasDiscardables() && 
          (newMgram.isDiscardable() || ! guarQueueIsFull) ) {
        ExpirationPriorityQueue expQueue = 
          (ExpirationPriorityQueue)priorityQueue;

        expQueue.deleteDiscardables(newMgram, queueLimiter);
      }
  }
  
  /**
   * Removes and returns the pending guar message for the tracking number.
   */
  IMgram removePendingGuar(long  tracking) {
    // A null result means the tracking number was not pending, and no limits change.
    ListNode n = m_pendingGuars.remove(tracking);
    if (n == null)
      return null;

    updateActivity();
    IMgram m = (IMgram)n.obj;
    // The size is taken from the stored message, matching what setGuarMsgPending added.
    m_guarLimiter.add(-(m.getLimiterSize()), m.getPriority());

    m_cc.getSyncObj().notifyAll();
    notifyGroupThreads();

    return m;
  }

  /**
   * Returns the pending guar message for the tracking number.
   */
  IMgram getPendingGuar(long  tracking) {
    return (IMgram)m_pendingGuars.get(tracking);
  }
  
  /**
   * Returns list of pending guaranteed messages
   */
  IndexedList getPendingGuars() {
    return m_pendingGuars;
  }

  /**
   * Returns the offloaded pub/sub msg queue for this subscriber.
   */
  OffloadedPubSubQueue getOffloadedPubSubQueue() {
    return m_offloadedPubSubQueue;
  }

  /**
   * Removes and returns the pending guaranteed queue message for the
   * specified tracking number.
   */
  IMgram removePendingQmsg(long  tracking) {
    ListNode n = m_pendingQmsgs.remove(tracking);
    if (n == null)
      return null;
    IMgram m = (IMgram)n.obj;

    // Space is freed only when the entry existed.
    m_qmsgLimiter.add(-(m.getLimiterSize()), m.getPriority());
    
    m_cc.getSyncObj().notifyAll();
    return m;
  }

  /**
   * Returns the pending guaranteed queue message for the
   * specified tracking number
   */
  IMgram getPendingQmsg(long  tracking) {
    return (IMgram)m_pendingQmsgs.get(tracking);
  }

  /**
   * Returns an enumeration of the pending queue messages.
   */
  Enumeration getPendingQMsgs() {
    return m_pendingQmsgs.elements();
  }

  /**
   * Removes all messages from the wait queue and returns those that
   * are guaranteed.
   *
   * @return a linked list containing the guaranteed messages, or null
   */
  LinkedList dumpWaitQueue() {
    LinkedList ret = null;

    // Non-guaranteed messages are discarded. Only guaranteed ones are returned, and null means
    // none were found.
    while (m_waitpq.getEnqueued() > 0) {
      IMgram m = (IMgram)m_waitpq.dequeue();
      if (m.isGuarenteed()) {
        if (ret == null) {
          ret = new LinkedList();
        }
        ret.add(m);
      }
    }
    m_waitLimiter.reset();
    
    m_cc.getSyncObj().notifyAll();
    return ret;
  }

  /**
   * Removes all the messages targeted at clientId from the OutQueue
   * and return an iterator for the removed messages
   */
  public Iterator removeForwardedMsgs(long clientId) {
    Iterator ret =
        m_outpq.removeTargeted(clientId, m_outLimiter).iterator();
    m_cc.getSyncObj().notifyAll();
    return ret;
  }
  
  /**
   * Removes unsent guars from the pending list, add them to a linked
   * list and return it.
   */
  public LinkedList saveUnsentGuarsInPending(Iterator toSave) {
    LinkedList ret = null;

    // Non-guaranteed messages and ones no longer pending, for example already acknowledged, are
    // skipped. The returned list holds only messages whose pending entry and guar space were
    // removed here.
    while (toSave != null && toSave.hasNext()) {
      IMgram m = (IMgram)toSave.next();
      if (!m.isGuarenteed()) {
        continue;
      }
      
      int length = 0;
      ListNode n = m_pendingGuars.remove(m.getGuarenteedTrackingNum());
      
      if (n == null) {
        continue;
      }
      
      // The limiter size is taken from the stored pending entry, so exactly the amount that was
      // added is subtracted.
      length = ((IMgram)n.obj).getLimiterSize();

      updateActivity();
      m_guarLimiter.add(-length, m.getPriority());
      
      if (ret == null) {
        ret = new LinkedList();
      }
      ret.add(m);
    }

    if (ret != null) {
      notifyGroupThreads();
    }

    m_cc.getSyncObj().notifyAll();

    if (DEBUG) {
        debug(m_cc + " saved " + (ret != null ? ret.size() : 0) + " messages to db");
    }

    return ret;
  }

  /**
   * Drops the wait queue contents and replaces it with a new queue
   */
  PriorityQueue clearWaitQueue() {
    // The old queue is returned with its messages, but the wait limiter is zeroed, so those
    // messages no longer count.
    PriorityQueue tempq = m_waitpq;
    m_waitpq = new ExpirationPriorityQueue(13);
    m_waitpq.setExpirePrecheck(m_precheck);
    m_waitLimiter.reset();
    return tempq;
  }
  
  /**
   * Returns the # of items currently enqueued in the wait queue
   */
  int countWaitQEnqueued() {
    return m_waitpq.getEnqueued();
  }

  /**
   * Moves messages from the wait queue to the pending reconnect
   * queue while there is room.
   */
  public void releaseWaitQueueToPRQ() {
    IMgram m = null;
    for (;;) {
      // The loop peeks and moves the head only if it fits the reconnect limits. It stops at the
      // first one that does not, leaving it and everything behind it in the wait queue.
      if (m_waitpq.getEnqueued() <= 0) {
        break;
      }
      
      m = (IMgram)m_waitpq.peek();
      
      if (! hasRoomForPendingReconnect(m)) {
        break;
      }
      
      if (DEBUG){
          debug(this+"releaseWaitQueueToPRQ moving " + 
                    m.getGuarenteedTrackingNum() + " from WQ to PRQ");
      }
      
      addPendingReconnect(m);
      m_waitpq.dequeue();
      // The limiter is decremented only after the dequeue, so the wait count always matches the
      // messages still in the queue.
      m_waitLimiter.add(-(m.getLimiterSize()),m.getPriority());
    }
  }

  /**
   * Moves all messages from the wait queue into the output queue.
   * For each message, if it is guaranteed, it will be placed in the
   * pendingguar list
   */
  void releaseWaitQueue() {
    for (;;) {
      if (m_waitpq.getEnqueued() <= 0) {
        break;
      }

      IMgram m = (IMgram)m_waitpq.dequeue();
      try {
        int prio = m.getPriority();
        m_senderQueue.enqueue(m, prio);

          if (m.getType() != 27) {
            if (m.isGuarenteed()) {             
              // A duplicate tracking number means the message is already pending, so the exception
              // is ignored and the message stays in the sender queue.
              try { setGuarMsgPending(m); } catch (EDuplicateKey e) {}
            }

          } else {
            try { setBatchGuarMsgPending(m); } catch (EDuplicateKey e) {} 
          }
      } catch (EMgramFormatError mfe) {
        BrokerComponent.getComponentContext().logMessage(
                  prAccessor.getString("STR066") +
                                m.getPriority(), mfe, 1);
      } catch (ArrayIndexOutOfBoundsException e) {
        // An out-of-range index is logged twice, once without and once with the exception, and the
        // message is dropped.
        BrokerComponent.getComponentContext().logMessage(
                            prAccessor.getString("STR066") +
                            m.getPriority(), 1);
        BrokerComponent.getComponentContext().logMessage(
                                 prAccessor.getString("STR066") +
                                 m.getPriority(), e, 1);
      }
    }

    // The wait limiter is zeroed once at the end rather than per message, which covers messages
    // that failed to enqueue as well.
    m_waitLimiter.reset();
  }
  
  public void dumpOutQueue() {
      this.m_senderQueue.dumpOutQueue();
  }

  /**
   * Returns the # pending guar messages in the both the pending guar
   * and pending qmsg queues.
   */
  int countPending() {
    return m_pendingGuars.count() + m_pendingQmsgs.count();
  }

  int countGuarPending() {
    return m_pendingGuars.count();
  }

  int countQPending() {
    return m_pendingQmsgs.count();
  }

  /**
   * Adds the message to the pending guar list. Throws an
   * EDuplicateKey if the guarenteed tracking number has been seen before.
   */
  void setGuarMsgPending(IMgram m) throws EDuplicateKey {
      // append throws EDuplicateKey before the limiter and group bookkeeping run, so a duplicate
      // tracking number leaves the counts unchanged.
      m_pendingGuars.append(m.getGuarenteedTrackingNum(), m);
      m_guarLimiter.add(m.getLimiterSize(), m.getPriority());
      addGroupSubGuarPending(m, m_cc.getGroupSubscriptionCC());
  }

  /**
   * Adds a batch, or its guaranteed sub-messages, to the pending guar list
   */
  void setBatchGuarMsgPending(IMgram m) throws EDuplicateKey {
    IBatchHandle bh = m.getBatchHandle();
    
    // An atomic guaranteed batch is tracked as one pending entry under the batch's own tracking
    // number.
    if (bh.isAtomic() && m.isGuarenteed()) {
      setGuarMsgPending(m);
      setHasBatched(true);
    } else {
      Iterator it = bh.getBatchIterator();
      if (it != null) {
        IMgram subMgram = null;

        // Only the first sub-message's guaranteed flag decides for the whole non-atomic batch.
        // When it is set, every later sub-message is made pending too, whatever its own flag. An
        // empty iterator adds nothing.
        if (it.hasNext() && (subMgram = (IMgram) it.next()).isGuarenteed()) {
          setGuarMsgPending(subMgram);

          while (it.hasNext()) {
            subMgram = (IMgram) it.next();
            setGuarMsgPending(subMgram);          
          }
        }
      }
    }
  }

  /**
   * Adds the message to the pending guar list and registers the
   * publish limiter
   */
  void setFwdGuarMsgPending(IMgram m, PublishLimiter pubLimiter)
                                throws EDuplicateKey {
      // This diagnostic has its own counter, so it is capped separately from the enqueue sites.
      if(s_diagSelfPublishLimiter
	 && s_diagSelfPublishLimiterCounter2a < s_diagSelfPublishLimiterMaxCount
	 && pubLimiter != null && pubLimiter.getPublisherCC() == m_cc
	 && m_cc != null && m_cc.isInterbroker() ) {
	System.err.println(new Date().toString() + ": SNC00083983-diag: " +
			   "CCMQ.setFwdGuarMsgPending() called with pubLimiter CC & m_cc '" +
			   m_cc + "', mgram: " +
			   MgramTrace.diagnosticString("", null, m));
	Thread.dumpStack();
	if(++s_diagSelfPublishLimiterCounter2a == s_diagSelfPublishLimiterMaxCount) {
	  System.err.println(new Date().toString() + ": SNC00083983-diag: " +
			     "suppressing further messages like the one above (2a)");
	}
      }

      // The message is made pending first, so a duplicate key throws before the publisher is
      // registered.
      setGuarMsgPending(m);

      // If the publisher has an associated PublishLimiter object,
      // register it with this subscriber.
      if (pubLimiter != null && m_cc.isStarted()) {
      	// don't keep adding the same publish limiter everytime
      	if (m_publishLimiters.indexOf(pubLimiter, 0) == -1) {
	  if(s_diagSelfPublishLimiter
	     && (s_diagSelfPublishLimiterCounter2b < s_diagSelfPublishLimiterMaxCount ||
		 m_minEnqueuePriority > 9)
	     && pubLimiter != null && pubLimiter.getPublisherCC() == m_cc
	     && m_cc != null && m_cc.isInterbroker() ) {
	    System.err.println(new Date().toString() + ": SNC00083983-diag: " +
			       "CCMQ.setFwdGuarMsgPending() adding pubLimiter CC '" +
			       pubLimiter.getPublisherCC() + "', prio=" +
			       m_minEnqueuePriority);
	    Thread.dumpStack();
	    if(++s_diagSelfPublishLimiterCounter2b == s_diagSelfPublishLimiterMaxCount) {
	      System.err.println(new Date().toString() + ": SNC00083983-diag: " +
				 "suppressing further messages like the "+
				 "one above (2b)");
	    }
	  }
	  m_publishLimiters.addElement(pubLimiter);
          if (m_dbSpacePublishLimiters.indexOf(pubLimiter, 0) == -1 &&
              m_flowToDiskPublishLimiters.indexOf(pubLimiter, 0) == -1) {
            pubLimiter.addSubscriber(m_cc, m_minEnqueuePriority);
          }
      	}
      }
  }

      
  /**
   * Queue messages get no group record, unlike setGuarMsgPending.
   */
  void setQMsgPending(IMgram m) throws EDuplicateKey {
    m_pendingQmsgs.append(m.getGuarenteedTrackingNum(), m);
    m_qmsgLimiter.add(m.getLimiterSize(), m.getPriority());
  }

 
  /**
   * Replaces the pending guar list with a new one and returns the
   * previous list.
   */
  IndexedList newPendingGuarsList() {
    // The old list is handed to the caller with its messages. Resetting the limiter means those
    // messages no longer count against the guar limits.
    IndexedList pendingGuars = m_pendingGuars;

    // Create a new queue until we are disconnected again
    m_pendingGuars = new IndexedList();
    m_guarLimiter.reset();
    return pendingGuars;
  }

  /**
   * Provides a new linked list for the pending queue message queue 
   * and retains the current set of pending queue messages.  Resets
   * the count of pending queue messages.
   */
  IndexedList newPendingQMsgsList() {
    IndexedList pendingQmsgs = m_pendingQmsgs;

    // Create a new queue until we are disconnected again
    m_pendingQmsgs = new IndexedList();
    m_qmsgLimiter.reset();
    // Also reset the count of queue message pending in sendq
    m_senderQueue.restorePendingQmsgs(m_pendingQmsgs, m_qmsgLimiter);
    return pendingQmsgs;
  }

  /**
   * Restores a single queue message to the front of the pending
   * queue message list.
   */
  void restoreQMsgToPending(IMgram m) {
    try {
      // Prepending puts the restored message ahead of the rest. If it is already pending, neither
      // the list nor the limiter changes.
      m_pendingQmsgs.prepend(m.getGuarenteedTrackingNum(), m);
      m_qmsgLimiter.add(m.getLimiterSize(), m.getPriority());
    } catch (EDuplicateKey edk) {}

    m_senderQueue.restorePendingQmsgs(m_pendingQmsgs, m_qmsgLimiter);
  }  

  /**
   * Hands the pending queue message list over to the queue processor
   * for restore and starts a new pending list.
   */
  void restorePendingQmsgs() {
    // The current list is taken first and a fresh one is installed, so new pending queue messages
    // are not mixed into the batch being restored.
    IndexedList pendingQmsgs = newPendingQMsgsList();
    AgentQueueProcessor aqp = AgentRegistrar.getAgentRegistrar().getQueueProc();

    // Only messages for ordinary clients are marked as having a successor before they are handed
    // to the queue processor. Interbroker and remote-broker lists are restored unmarked.
    if (!m_cc.isInterbroker() && !m_cc.isRemoteBroker()) {
      markAsHavingSuccessor(pendingQmsgs);
    }
    aqp.restore(m_cc.getId(), pendingQmsgs);
    
    m_senderQueue.restorePendingQmsgs(m_pendingQmsgs, m_qmsgLimiter);
      
  }

  /**
   * @return the message that is to be sent to the client,
   *         null if none is available
   */
  Object dequeue() { 
      try {
          Object mg;
          // Only messages at or above m_minDequeuePriority are handed out, so lower priorities
          // stay queued until setMinDequeuePriority lowers the bar.
          if ((mg = m_senderQueue.dequeueAtOrAbove(m_minDequeuePriority)) == null)
              return null;
          m_cc.getSyncObj().notifyAll();
          return mg;
      } finally {
          // Group restore threads are notified on every attempt, including when nothing was
          // dequeued.
          notifyGroupThreads();
      }
  }
  
  /**
   * Waits on this clients queue until a message is available, then returns
   * the message that is to be sent to the client
   *
   * @return the message that is to be sent to the client,
   *         null if queue is being shutdown
   */
  Object dequeueWait() throws InterruptedException  {
    try {
      Object mg;
      while ((mg = dequeue()) == null) {
        // only break the wait once the out queue is empty
        if (m_breakDequeueWait && m_outLimiter.size() == 0) {
          m_breakDequeueWait = false;
          return null;
        }

        // Object.wait requires the caller to hold the m_cc sync object's monitor. Every enqueue,
        // acknowledgement and priority change calls notifyAll on it to wake this loop.
        m_cc.getSyncObj().wait();
      }
      updateActivity();
      return mg;
    } finally {
      notifyGroupThreads();
    }
  }

  void addIMinEnqueuePriorityListener(
    IMinEnqueuePriorityListener iMinEnqPrioListener)
  {
    // Listeners are not duplicated, so each is notified once per change.
    if (!m_minEnqueuePrioListeners.contains(iMinEnqPrioListener))
    {
      m_minEnqueuePrioListeners.addElement(iMinEnqPrioListener);    
    }
  }

  /**
   * Break the current dequeue from the queue
   */
  void breakDequeueWait() {
    // The notify wakes dequeueWait so it can see the flag. It returns null only after the out
    // queue has drained.
    m_breakDequeueWait = true;
    m_cc.getSyncObj().notifyAll();
  }

  /**
   * Is a message available for dequeuing?
   *
   * @return true if a message can be removed from this queue,
   *         false otherwise
   */
  boolean isMgramAvailable() {
      return m_outpq.hasEnqueuedAtOrAbove(m_minDequeuePriority);
  }

  /**
   * Returns true iff there are currently no outgoing mgrams.
   */
  boolean isOutQueueEmpty() {
      return !(m_senderQueue.checkForOutgoingMsgs());
  }
  
  /**
   * Set the minimum priority allowed to be removed from the queue by the
   * ClientHandler thread.
   *
   * @param prio The priority below which items cant be removed
   */
  void setMinDequeuePriority(int prio) {
    // Waiting dequeuers are woken so they can see messages that the new threshold makes eligible.
    m_minDequeuePriority = prio;
    m_cc.getSyncObj().notifyAll();
      
  }
  
  /**
   * Sets the smallest priority queue to set flow control on
   */
  void setOutMinEnqueuePriority(int prio) {
    m_outMinEnqueuePriority = prio;
    calcMinEnqueuePriority();
  }
  
  /**
   * Sets the smallest priority queue to set flow control on
   */
  void setWaitMinEnqueuePriority(int prio) {
    m_waitMinEnqueuePriority = prio;
    calcMinEnqueuePriority();
  }
  
  /**
   * Sets the smallest priority queue to set flow control on
   */
  void setGuarMinEnqueuePriority(int prio) {
    m_guarMinEnqueuePriority = prio;
    calcMinEnqueuePriority();
  }

  /**
   * Sets the smallest priority queue to set flow control on
   */
  void setQmsgMinEnqueuePriority(int prio) {
    m_qmsgMinEnqueuePriority = prio;
    calcMinEnqueuePriority();
  }
  
  /**
   * Calculates the minimum priority of any of the queues and notifies
   * the publishers of the change
   */
  private void calcMinEnqueuePriority() {
      int oldprio = this.m_minEnqueuePriority;
    
      // The minimum enqueue priority is the highest of the
      // per-queue minimum priorities.
      int newprio =
        Math.max(
               Math.max(m_outMinEnqueuePriority, m_qmsgMinEnqueuePriority),
               Math.max(m_waitMinEnqueuePriority, m_guarMinEnqueuePriority));
    
      // If the minimum priority changed then notify all of the
      // publishers of the change
      if (newprio != m_minEnqueuePriority) {
          IMinEnqueuePriorityListener iMinEnqPrioListener = null;
          int i;
          
      	  // Listeners are one-shot: each is notified of this change and then dropped, so a
      	  // listener that wants later changes must call addIMinEnqueuePriorityListener again. The
      	  // new minimum is stored under the same lock so a listener cannot read a stale value
      	  // between the store and the notify.
      	  synchronized (m_minEnqueuePrioListener_Lock)
      	  {      	
              m_minEnqueuePriority = newprio;

	      while(!m_minEnqueuePrioListeners.isEmpty())
	      {
	          iMinEnqPrioListener = 
	          (IMinEnqueuePriorityListener) m_minEnqueuePrioListeners.firstElement();	    	            
        	  PublishLimiter.getFlowControlSender().
        	  notifyIMinEnqPrioListener(iMinEnqPrioListener);
        	  m_minEnqueuePrioListeners.removeElementAt(0);
	  
	      }	
      	  }
	  // Limiters also held in the db-space, flow-to-disk or initial-restore sets are skipped,
	  // because those sets keep the publisher at priority 10 on their own and a plain priority
	  // change here would undo that block.
	  for (i = 0; i < m_publishLimiters.m_count; i++) {
            if (m_dbSpacePublishLimiters.indexOf(m_publishLimiters.m_data[i], 0) == -1 &&
                m_flowToDiskPublishLimiters.indexOf(m_publishLimiters.m_data[i], 0) == -1 &&
                m_initRestorePublishLimiters.indexOf(m_publishLimiters.m_data[i], 0) == -1) {
              ((PublishLimiter)m_publishLimiters.m_data[i]).subscriberPrioChange(m_cc, newprio);
            }
          }
          // A new minimum of 0 means this subscriber no longer flow controls anyone, so the
          // registered list is emptied by count alone and publishers must register again the next
          // time the minimum rises.
          if (newprio == 0) {
            m_publishLimiters.m_count = 0;
          }
          if (m_notifyLimiter != null)
              m_notifyLimiter.notifyPrioChange();
      }
  }

  /**
   * Method to tell publishers that their CC is not flow-controlled
   * any more
   */
  void informStoppedPublishers()
  {
    // Publishers still held by a db-space, flow-to-disk or initial-restore block are left at 10.
    for (int i = 0 ; i < m_publishLimiters.m_count; i++) {
      if (m_dbSpacePublishLimiters.indexOf(m_publishLimiters.m_data[i], 0) == -1 &&  
          m_flowToDiskPublishLimiters.indexOf(m_publishLimiters.m_data[i], 0) == -1 &&
          m_initRestorePublishLimiters.indexOf(m_publishLimiters.m_data[i], 0) == -1) {
        ((PublishLimiter)m_publishLimiters.m_data[i]).subscriberPrioChange(m_cc, 0);
      }
    }
    // The list is emptied by count, so every publisher must register again if flow control
    // resumes.
    m_publishLimiters.m_count = 0;        
  }
    
  /**
   * Get the smallestPriorityEnqueued of any of the queues
   * registers the input publish limiter for notification of changes
   * 
   * @param notifyLimiter The publish limiter to be notified of changes
   */
  public int getMinEnqueuePriority(PublishLimiterNotify notifyLimiter)  {
    if (notifyLimiter != null) {
      // Only one notify limiter is kept, and a non-null argument replaces the previous one. A null
      // argument leaves the current one in place.
      m_notifyLimiter = notifyLimiter;
    }
    return m_minEnqueuePriority;
  }

  /**
   * Get the smallest priority for queue messages, based on the out
   * queue and queue message limits.
   * 
   * Also see {@link #getMinEnqueuePriority(PublishLimiterNotify)}.
   * @param notifyLimiter The publish limiter to be notified of changes
   */
  public int getQmsgMinEnqueuePriority(PublishLimiterNotify notifyLimiter) {
    if (notifyLimiter != null) {
      m_notifyLimiter = notifyLimiter;
    }

    // Queue messages are limited only by the out and qmsg minimums, so wait and guar pressure does
    // not hold them back.
    return Math.max(m_outMinEnqueuePriority, m_qmsgMinEnqueuePriority);
  }
  
  Object getMinEnqueuePriorityListenerLock()
  {
    return m_minEnqueuePrioListener_Lock;
  }
  
  public Vector clearExpiredMsgs() {
    // One timestamp is used for both pending lists, so a message cannot expire between the two
    // scans.
    long now = System.currentTimeMillis();
    Vector v = 
      m_senderQueue.getExpiredMsgs();

    int numOutExpMsgs = 0;

    // Look for expired messages in the out queue
    if (v != null) {
      numOutExpMsgs = v.size();
      IMgram m = null;
      
      for (int i=0; i < v.size(); i++) {
        // Messages that expired in the out queue may still hold pending guar or qmsg entries and
        // limiter space, so that space is freed here.
        m = (IMgram)v.elementAt(i);
        // update guarQueueSize 
        removeMsgFromGuar(m);       
      }
    }
    
    // Look for expired messages in the guar queue
    v = clearExpiredPendingMsgs(m_pendingGuars,now,v);
    
    // Look for expired messages in the queue message queue
    v = clearExpiredPendingMsgs(m_pendingQmsgs,now,v);    

    // The first numOutExpMsgs entries came from the out queue and were already passed to
    // removeMsgFromGuar above. Starting at that index keeps them from being removed from the guar
    // limits twice.
    if (v != null && v.size() > numOutExpMsgs) {
      IMgram m = null;
      // remove the expired pending messages
      for (int i=numOutExpMsgs; i < v.size(); i++) {
        m = (IMgram)v.elementAt(i);
        // update guarQueueSize 
        removeMsgFromGuar(m);       
      }
    }
    return v;
  }
  
  /**
   * returns true if the outgoing queue contains the specified message
   */
  public boolean containsOutgoingMsg(IMgram msg) {
    return m_outpq.contains(msg, msg.getPriority());
  }

  /** First checks for a successful precheck and then for TTE expiration.
    * Returns expiredMsgs unchanged if no messages of the input list have expired.
    **/
  private Vector clearExpiredPendingMsgs(IndexedList pendingMsgs, 
                                      long now, Vector expiredMsgs) {
    Enumeration mgrms = pendingMsgs.elements();
    
    while (mgrms.hasMoreElements()) {
      IMgram msg = (IMgram)mgrms.nextElement();
      if (isMsgExpired(msg,now)) {
        if (expiredMsgs == null) {
          expiredMsgs = new Vector();
        }
        expiredMsgs.add(msg);
      }
    }    
    return expiredMsgs;
  }

  private boolean isMsgExpired(IMgram msg, long now) {
    if (m_precheck != null) {
      // Any non-zero precheck result counts as expired, regardless of the message's TTE.
      if (m_precheck.precheck(msg) != 0) {
        return true;
      }
    }

    if (msg.isTTE()) {
      long expTm = msg.getTTE();

      // Expiry is strict: a message whose TTE equals now is still live.
      if ( expTm < now ) {
        return true;
      }
      return false;
    } else {
      return false;
    }    
  }

  
  void removeMsgFromGuar(IMgram mgram) {  
    if (mgram.isGuarenteed()) {
      // Queue messages and other guaranteed messages are kept in separate pending lists and
      // limiters, so the tracking number is removed from the one that matches.
      if (mgram.isQueueMessage()) {          
        m_pendingQmsgs.remove(mgram.getGuarenteedTrackingNum());
        m_qmsgLimiter.add(-(mgram.getLimiterSize()), mgram.getPriority());
      }
      else {
        // Guar space is returned only if the entry was still pending, using the size stored in the
        // entry.
        ListNode n = m_pendingGuars.remove(mgram.getGuarenteedTrackingNum());
        if (n != null) {
          int length = ((IMgram)n.obj).getLimiterSize();
          m_guarLimiter.add(-length, mgram.getPriority());
        }     
        updateActivity();
      }
      // Group records are cleared for both kinds, and group threads are woken because pending
      // space may have opened.
      removeGroupSubGuarPending(mgram.getGuarenteedTrackingNum());
      notifyGroupThreads();
    }
  }
  
  /**
   * Iterate over all the pending messages and set the 'hasSuccessor' flag
   */
  void markAsHavingSuccessor(IndexedList list) {
    Enumeration elems = list.elements();
    while (elems.hasMoreElements()) {
      IMgram m = (IMgram)elems.nextElement();
      m.setSuccessor(true);
    }
  }
  
  /**
   * Registers publish limiter(s) that are temporarily blocked on 
   * the initial startup restore of the subscriber.
   */
  void initRestoreFlowControlPublisher(PublishLimiter pubLimiter)
  {
    if (pubLimiter != null && m_initRestorePublishLimiters.indexOf(pubLimiter, 0) == -1) {
      m_initRestorePublishLimiters.addElement(pubLimiter);
      if (m_dbSpacePublishLimiters.indexOf(pubLimiter, 0) == -1 &&  
          m_flowToDiskPublishLimiters.indexOf(pubLimiter, 0) == -1) {
        if (m_publishLimiters.indexOf(pubLimiter, 0) == -1) {
          // Until the subscriber's initial restore finishes, a new publisher is registered at 10.
          // One that is already registered is raised to 10 only if the current minimum is lower. A
          // publisher already held by the db-space or flow-to-disk set is not touched.
          pubLimiter.addSubscriber(m_cc, 10);
        }
        else if (m_minEnqueuePriority < 10) { 
          pubLimiter.subscriberPrioChange(m_cc, 10);
        }
      }
    }
  }  
  
  /**
   * Stops temporary blocking of the input publish limiter
   * (registered when the initial startup restore of the subscriber started)
   */  
  void initRestoreReleaseBlockedPublisher(PublishLimiter pubLimiter, boolean removeFromList)
  {
    if (pubLimiter != null) {
      int pubLimiterIndex = m_initRestorePublishLimiters.indexOf(pubLimiter, 0);
      if (pubLimiterIndex > -1) {
        if (removeFromList)
        {
          m_initRestorePublishLimiters.removeElementAt(pubLimiterIndex);
        }
        if (m_dbSpacePublishLimiters.indexOf(pubLimiter, 0) == -1 &&  
            m_flowToDiskPublishLimiters.indexOf(pubLimiter, 0) == -1) { 
          // On release, a publisher that is not otherwise flow controlled goes back to 0. One that
          // is still in m_publishLimiters falls back to the current minimum. One still held by db
          // space or flow to disk stays at 10.
          if (m_publishLimiters.indexOf(pubLimiter, 0) == -1) { 
            pubLimiter.subscriberPrioChange(m_cc, 0);
          }
          else {
            pubLimiter.subscriberPrioChange(m_cc, m_minEnqueuePriority);
          }
        }
      }
    }         
  }  
  
  void initRestoreReleaseBlockedPublishers()
  {
    for (int ii = 0; ii < m_initRestorePublishLimiters.m_count; ii++)
    {
      // false keeps the element in place so the loop indices stay valid. The whole array is
      // cleared afterwards.
      initRestoreReleaseBlockedPublisher((PublishLimiter)m_initRestorePublishLimiters.m_data[ii], false);
    }   
    for (int ii = 0; ii < m_initRestorePublishLimiters.m_count; ii++)
    {
      // Slots are nulled so released limiters are not kept reachable by the backing array.
      m_initRestorePublishLimiters.m_data[ii] = null;
    }
    m_initRestorePublishLimiters.m_count = 0;
  }  
  

  /**
   * Registers publish limiter(s) that are blocked due to 
   * db space as targets.
   */
  void dbSpaceFlowControlPublisher(PublishLimiter pubLimiter)
  {
    if (pubLimiter != null && m_dbSpacePublishLimiters.indexOf(pubLimiter, 0) == -1) {
      m_dbSpacePublishLimiters.addElement(pubLimiter);
      // Only the flow-to-disk set is checked here, because the initial-restore block also sits at
      // 10 and does not conflict with it.
      if (m_flowToDiskPublishLimiters.indexOf(pubLimiter, 0) == -1) {
        if (m_publishLimiters.indexOf(pubLimiter, 0) == -1) {
          pubLimiter.addSubscriber(m_cc, 10);
        }
        else if (m_minEnqueuePriority < 10) { 
          pubLimiter.subscriberPrioChange(m_cc, 10);
        }
      }
    }
          
  }  

  /**
   * Stops flow control of input publish limiters filtered through
   * db space as targets.
   */
  void dbSpaceReleaseBlockedPublishers()
  {
    for (int ii = 0; ii < m_dbSpacePublishLimiters.m_count; ii++)
    {
      dbSpaceReleaseBlockedPublisher((PublishLimiter)m_dbSpacePublishLimiters.m_data[ii], false);
    }
    for (int ii = 0; ii < m_dbSpacePublishLimiters.m_count; ii++)
    {
      m_dbSpacePublishLimiters.m_data[ii] = null;
    }
    m_dbSpacePublishLimiters.m_count = 0;
    if (DEBUG)
      debug("dbSpaceReleaseBlockedPublishers;  m_dbSpacePublishLimiters.m_count = 0");
  }    
  
  void dbSpaceReleaseBlockedPublisher(PublishLimiter pubLimiter, boolean removeFromList)
  {
    if (pubLimiter != null) {
      int pubLimiterIndex = m_dbSpacePublishLimiters.indexOf(pubLimiter, 0);
      if (pubLimiterIndex > -1) {
        if (removeFromList)
        {
          m_dbSpacePublishLimiters.removeElementAt(pubLimiterIndex);
        }
        // A publisher still blocked for flow to disk stays at 10. Otherwise it drops to 0 or to
        // the current minimum, depending on whether it is in m_publishLimiters.
        if (m_flowToDiskPublishLimiters.indexOf(pubLimiter, 0) == -1) {
          if (m_publishLimiters.indexOf(pubLimiter, 0) == -1) {
            if (DEBUG)
              debug("*****dbSpaceReleaseBlockedPublisher new prio= 0");
            pubLimiter.subscriberPrioChange(m_cc, 0);
          }
          else { 
            if (DEBUG)
              debug("***dbSpaceReleaseBlockedPublisher removed publisher from list; publisher in m_publishLimiters; prio= " + m_minEnqueuePriority );
            pubLimiter.subscriberPrioChange(m_cc, m_minEnqueuePriority);
          }
        }
      }
    }
  }    

  void dbSpaceReleaseBlockedPublisher(long clientID, boolean removeFromList)
  {
    IClientContext publisher = null;

    // A publisher that is no longer registered cannot be released and is skipped without error.
    try {
      publisher = AgentRegistrar.getAgentRegistrar().getClient(clientID);
    } catch (EClientNotRegistered e) {}

    if (publisher != null)
      dbSpaceReleaseBlockedPublisher(publisher.getPublishLimiter(), removeFromList);
  }  

  /**
   * Registers publish limiter(s) that are blocked due to flow-to-disk
   * as targets.
   */
  void flowToDiskFlowControlPublisher(PublishLimiter pubLimiter)
  {
    if (pubLimiter != null && m_flowToDiskPublishLimiters.indexOf(pubLimiter, 0) == -1) {
      m_flowToDiskPublishLimiters.addElement(pubLimiter);
      // A publisher already held for db space is already at 10, so it is only added to this set.
      if (m_dbSpacePublishLimiters.indexOf(pubLimiter, 0) == -1) {
        if (m_publishLimiters.indexOf(pubLimiter, 0) == -1) {
          pubLimiter.addSubscriber(m_cc, 10);
        }
        else if (m_minEnqueuePriority < 10) { 
          pubLimiter.subscriberPrioChange(m_cc, 10);
        }
      }
    }
          
  }  

  /**
   * Stops flow control of input publish limiters filtered through
   * flow-to-disk as targets.
   */
  void flowToDiskReleaseBlockedPublishers()
  {
    for (int ii = 0; ii < m_flowToDiskPublishLimiters.m_count; ii++)
    {
      flowToDiskReleaseBlockedPublisher((PublishLimiter)m_flowToDiskPublishLimiters.m_data[ii], false);
    }
    for (int ii = 0; ii < m_flowToDiskPublishLimiters.m_count; ii++)
    {
      m_flowToDiskPublishLimiters.m_data[ii] = null;
    }
    m_flowToDiskPublishLimiters.m_count = 0;
  }    
  
  void flowToDiskReleaseBlockedPublisher(PublishLimiter pubLimiter, boolean removeFromList)
  {
    if (pubLimiter != null) {
      int pubLimiterIndex = m_flowToDiskPublishLimiters.indexOf(pubLimiter, 0);
      if (pubLimiterIndex > -1) {
        if (removeFromList)
        {
          m_flowToDiskPublishLimiters.removeElementAt(pubLimiterIndex);
        }
        // A publisher still blocked for db space stays at 10.
        if (m_dbSpacePublishLimiters.indexOf(pubLimiter, 0) == -1) {
          if (m_publishLimiters.indexOf(pubLimiter, 0) == -1) {
            if (DEBUG)
              debug("*****flowToDiskReleaseBlockedPublisher new prio= 0");
            pubLimiter.subscriberPrioChange(m_cc, 0);
          }
          else { 
            if (DEBUG)
              debug("***flowToDiskReleaseBlockedPublisher removed publisher from list; publisher in m_publishLimiters; prio= " + m_minEnqueuePriority );
            pubLimiter.subscriberPrioChange(m_cc, m_minEnqueuePriority);
          }
        }
      }
    }
  }    

  /**
   *  whether the wait queue has room for the input message
   */
  boolean hasRoomInWaitQueue(IMgram msg) {
    return m_waitLimiter.hasRoom(msg.getLimiterSize(), 
        msg.getPriority());
  }
  
  boolean hasRoomForMgram(IMgram msg, int size) {
    int prio = msg.getPriority();

    boolean result = m_outLimiter.hasRoom(size, prio);
    boolean guaranteed = false;

    // For a non-atomic batch, the first sub-message alone decides whether guar space is also
    // required, the same rule setBatchGuarMsgPending uses. The out limit is always checked, and
    // the guar limit is checked only if that passes.
    if (msg.getType() != 27) {
      guaranteed = msg.isGuarenteed();
    } else {
      IBatchHandle bh = msg.getBatchHandle();

      if (bh.isAtomic()) {
        guaranteed = msg.isGuarenteed();
      } else {
        Iterator iter = bh.getBatchIterator();
        if (iter != null && iter.hasNext() && 
            ((IMgram) iter.next()).isGuarenteed()) {
          guaranteed = true;
        }
      }    
    }

    if (result && guaranteed) {
      result = m_guarLimiter.hasRoom(size,prio);
    }
    
    return result;
  }

  boolean hasRoomForPendingReconnect(IMgram msg) {
    return m_reconnectLimiter.hasRoom(msg.getLimiterSize(), msg.getPriority());
  }

  void addPendingReconnect(IMgram msg) {
    if (DEBUG){
      debug(m_cc + " adding pending reconnect guar soace: " + 
             msg.getGuarenteedTrackingNum());
    }
    // This follows the same batch rules as setBatchGuarMsgPending, but entries are keyed by Long
    // in a TreeMap. A repeated tracking number replaces the map entry while the limiter still adds
    // its size again.
    if (msg.getType() != 27) {
      if (msg.isGuarenteed()){
        m_pendingReconnectGuars.put(new Long(msg.getGuarenteedTrackingNum()), msg);
        m_reconnectLimiter.add(msg.getLimiterSize(), msg.getPriority());
      }
    } else {
      IBatchHandle bh = msg.getBatchHandle();
      if (bh.isAtomic() && msg.isGuarenteed()){
        m_pendingReconnectGuars.put(new Long(msg.getGuarenteedTrackingNum()), msg);
        m_reconnectLimiter.add(msg.getLimiterSize(), msg.getPriority());
      } else {
        // Sub-messages are added only if the first one is guaranteed.
        Iterator it = bh.getBatchIterator();
        if (it != null) {
          IMgram subMgram = null;
          if (it.hasNext() && (subMgram = (IMgram) it.next()).isGuarenteed()) {
            m_pendingReconnectGuars.
              put(new Long(subMgram.getGuarenteedTrackingNum()), subMgram);
            m_reconnectLimiter.
              add(subMgram.getLimiterSize(), subMgram.getPriority());             
            while (it.hasNext()) {
              subMgram = (IMgram) it.next();
              m_pendingReconnectGuars.
                put(new Long(subMgram.getGuarenteedTrackingNum()), subMgram);
              m_reconnectLimiter.
                add(subMgram.getLimiterSize(), subMgram.getPriority());
            }
          }
        }
      }
    }    
  }

  IMgram removePendingReconnectGuar(long tracking) {
    IMgram msg = 
      (IMgram)m_pendingReconnectGuars.remove(new Long(tracking));
    if (msg != null){
      if (DEBUG){
        debug(m_cc + " removed pending reconnect guar: " + tracking);
      }
      // Space is returned only when the tracking number was present, so repeated removals do not
      // under-count.
      m_reconnectLimiter.add(-(msg.getLimiterSize()), msg.getPriority());
      notifyGroupThreads();
    }
    return msg;
  }

  Iterator getPendingReconnectGuars() {
    if (DEBUG){
      debug(m_cc + " getting pending reconnect guars");
    }

    return m_pendingReconnectGuars.values().iterator();
  }

  TreeMap clearPendingReconnectGuars() {
    if (DEBUG){
      debug(m_cc + " clearing pending reconnect guars");
    }

    // The old map is swapped out and the limiter is zeroed. Callers own the returned messages and
    // their space.
    TreeMap ret = m_pendingReconnectGuars;
    m_pendingReconnectGuars = new TreeMap();
    m_reconnectLimiter.reset();
    return ret;
  }

  /**
   * This frees space without removing a map entry. The caller must pass the same size and priority
   * that were added.
   */
  void freePendingReconnectSpace(int size, int prio) {
    if (DEBUG){
      debug(m_cc + " freeing pending reconnect guar soace: " + size + '/' + 
             prio);
    }

    m_reconnectLimiter.add(-size, prio);
  }

  LinkedList emptySaveablePendingReconnectGuars(boolean saveNonPersistentReplicated) {
    if (DEBUG){
      debug(m_cc + " saving pending reconnect guars");
    }
    LinkedList ret = null;
    TreeMap oldPendingReconnectGuars = clearPendingReconnectGuars();
    Iterator prq = oldPendingReconnectGuars.values().iterator();

    while (prq.hasNext()) {
      IMgram m = (IMgram)prq.next();
      // Non-persistent replicated messages are kept only when the caller asks for them.
      // Non-guaranteed entries are always dropped.
      if (m.isGuarenteed() && (saveNonPersistentReplicated || !m.isNonPersistentReplicated())) {
        if (ret == null){
          ret = new LinkedList();
        }
        ret.add(m);
      }
    }

    return ret;
  }

  public final int getPendingReconnectCount() {
    return m_pendingReconnectGuars.size();
  }
  
  /**
   * Reports whether any publishers are flow controlled by this
   * subscriber.
   */
  public boolean hasFlowControlledPublishers() {
    return m_publishLimiters.m_count > 0;
  }

  /**
   * Activity is recorded only when a monitor exists and monitoring is enabled.
   */
  private void updateActivity() {
    IActivityMonitorHandle mon = m_cc.getActivityMonitorHandle();
    if (mon != null && mon.isActivityMonitoringEnabled()) {
      mon.setActive();
    }
  }

  public void addGroupSubGuarPending(IMgram m, GroupSubscriptionClientContext groupcc)
  {
      if (!m.isGuarenteed())
	  return;

      addGroupSubGuarPending(m.getGuarenteedTrackingNum(), groupcc);
  }

  public void addGroupSubGuarPending(long tracking, GroupSubscriptionClientContext groupcc)
  {
      if (groupcc == null)
	  return;

      // Interbroker connections keep no group records.
      if (m_cc.isInterbroker())
	  return;

      // A group member records the message and also registers it with the group's own queue, so
      // the group can track it through this member. The group context itself only records the
      // message.
      if (m_cc.isGroupSubscriptionMember()) {
	  GroupSubGuarPendingData data = new GroupSubGuarPendingData();
	  data.m_groupcc = groupcc;
	  data.m_tracking = tracking;
	  m_msgsFromGroupSubscription.put(tracking, data);
	  groupcc.getOutQueue().addGroupSubGuarPending(tracking, groupcc);
      }
      else if (m_cc.isGroupSubscription()) {
	  GroupSubGuarPendingData data = new GroupSubGuarPendingData();
	  data.m_groupcc = groupcc;
	  data.m_tracking = tracking;
	  m_msgsFromGroupSubscription.put(tracking, data);
      } 
  }

  public GroupSubscriptionClientContext removeGroupSubGuarPending(long tracking)
  {
      // For a member, the record is also removed from the group's queue, and the group is returned
      // so the caller can act on it. A group context only drops its own record and returns null.
      if (m_cc.isGroupSubscriptionMember()) {
	  GroupSubGuarPendingData data = null;
	  data = (GroupSubGuarPendingData) m_msgsFromGroupSubscription.remove(tracking);
	  if (data != null) {
	      data.m_groupcc.getOutQueue().removeGroupSubGuarPending(tracking);
	      return data.m_groupcc;
	  }
      }
      else if (m_cc.isGroupSubscription())
      {
	  m_msgsFromGroupSubscription.remove(tracking);
      }
      return null;
  }

  public GroupSubscriptionClientContext getGroupSubGuarPendingCC(long tracking)
  {
      GroupSubscriptionClientContext ret = null;

      // Only members return a group. For a group context this is always null even when a record
      // exists.
      if (m_cc.isGroupSubscriptionMember()) {
	  GroupSubGuarPendingData data = null;
	  data = (GroupSubGuarPendingData) m_msgsFromGroupSubscription.get(tracking);
	  if (data != null) {
	      ret = data.m_groupcc;
	  }
      }
      return ret;
  }

  public boolean isGroupSubGuarPending(long tracking)
  {
      return m_msgsFromGroupSubscription.containsKey(tracking);
  }

  public void clearGroupSubGuarPending() 
  {
      if (!m_cc.isGroupSubscriptionMember())
	  return;

      LongHashTable groupsUsingCC = new LongHashTable();
      // The records are walked under the table's lock. Each group is collected once, keyed by id,
      // so it is notified only once however many messages it had.
      synchronized(m_msgsFromGroupSubscription) {
	  Enumeration groupmsgs = m_msgsFromGroupSubscription.elements();
	  while (groupmsgs.hasMoreElements()) {
	      GroupSubGuarPendingData msgdata = (GroupSubGuarPendingData) groupmsgs.nextElement();
	      if (msgdata != null && msgdata.m_groupcc != null) {
		  msgdata.m_groupcc.getOutQueue().removeGroupSubGuarPending(msgdata.m_tracking);
		  groupsUsingCC.put(msgdata.m_groupcc.getId(), msgdata.m_groupcc);
	      }
	  }
      }
      // some groups might be waiting on messages, so tell them to
      // recheck for new message rather than waiting for timeout.
      Enumeration groupsToNotify = groupsUsingCC.elements();
      while (groupsToNotify.hasMoreElements()) {
	  GroupSubscriptionClientContext groupcc =
	      (GroupSubscriptionClientContext) groupsToNotify.nextElement();
	  if (groupcc != null) {
	      groupcc.notifyGroup();
	  }
      }
      // The table is cleared after the groups are notified.
      m_msgsFromGroupSubscription.clear();
  }

  private static class GroupSubGuarPendingData 
  {
      long m_tracking;
      GroupSubscriptionClientContext m_groupcc;

      GroupSubGuarPendingData()
      {
      }
  }

  private void notifyGroupThreads()
  {
      // Only group members have restore threads to wake.
      if (m_cc.isGroupSubscriptionMember()) {
	  m_cc.getGroupSubscriptionCC().notifyGroupRestoreThreads();
      }
  }

    
  /**
   * Get the client guaranteed message queue size, including embedded
   * batch messages if requested.
   *
   * @param excludeFromDb if set, exclude pub/sub messages where the
   * message is marked as being from the db
   *
   * @param includeBatchCount if (and only if) we have batch
   * messages, include the number of messages in each batch instead
   * of just counting the begin messages.
   *
   * @return long[2] where long[0] is the count and long[1] is the size
   */
  public long[] getCountSizePendingGuars(boolean excludeFromDb,
                                         boolean includeBatchCount) {
    int count = 0;
    long size = 0L;

    // If no batch was ever seen, counting batch members is dropped, so the fast path below can be
    // used.
    if (includeBatchCount && ! hasBatched()) {
      includeBatchCount = false;
    }
    
    // The fast path reads the running counters and does not touch the list. This relies on
    // m_guarLimiter always matching m_pendingGuars.
    if (!excludeFromDb && !includeBatchCount) {
      // fast path - no enumeration needed
      count = m_pendingGuars.count();
      size = m_guarLimiter.size(); 

      if (checkDebugFlags(64) && count > 0) {
        debug("getCountSizePendingGuars (no enum): " +
              "returnedCtSz " + count + "/" + size);
      }

    } else {
      Enumeration enu = m_pendingGuars.elements();
      while (enu.hasMoreElements()) {
        IMgram m = (IMgram)enu.nextElement();
        // Pub/sub messages restored from the database are skipped when requested, so the caller
        // sees only messages added since restore.
        if (excludeFromDb &&
            m.getBrokerHandle().isFromDB() &&
            m.isPubSub()) {
          continue; // skip this one
        }
        if (includeBatchCount &&
                   m.getType() == 27) {
          // A type 27 message counts as its batch size, for example a 5-message batch adds 5 to
          // the count but its limiter size only once.
          count += m.getBatchHandle().getBatchSize();
        } else {
          count ++;
        }
        size += m.getLimiterSize();
      }

      if (checkDebugFlags(64) 
          && m_pendingGuars.count() > 0) {
        debug("getCountSizePendingGuars: " +
              "returnedCtSz " + count + "/" + size +
              " GuarCtSz " + m_pendingGuars.count() + 
              "/" + m_guarLimiter.size() +
              " minSendPrio= " + m_minDequeuePriority);
      }
    }
    return new long[] {count, size};
  }

  /** 
   * Returns the count and size of the pending queue messages.
   */
  public long[] getCountSizePendingQMsgs() {
    int count = 0;
    long size = 0L;

    count = m_pendingQmsgs.count(); 
    size = m_qmsgLimiter.size();

    if (checkDebugFlags(64) && count > 0) {
      debug("getCountSizePendingQMsgs: " +
             "returnedCountSize " + count + "/" + size + 
            " minSendPrio= " + m_minDequeuePriority);
    }
    return new long[] {count, size};
  }

  /** 
   * Scan the output queue, returning either the number of elements
   * or the number and total size either including batches or
   * just counting the "begin" elements.
   */
  public long[] getCountSizeOutgoingMsgs(boolean excludeGuar,
                                         boolean includeBatchCount) {
    // With nothing pending there are no guaranteed messages to exclude, so the cheaper counter
    // path can be used.
    if ( excludeGuar && countPending() == 0)
      excludeGuar = false;

    if (includeBatchCount && ! hasBatched()) {
      includeBatchCount = false;
    }
    
    if (excludeGuar || includeBatchCount) {
      long[] dat = 
        m_outpq.getCountSizeOutgoingMsgs(excludeGuar, includeBatchCount);


      if (checkDebugFlags(64) && m_outpq.getEnqueued() > 0) {
        debug("getCountSizeOutgoingMsgs: " +
              "returnedCtSz " + dat[0] + "/" + dat[1] +
              " OutqCtSz " + m_outpq.getEnqueued() + "/" +  
              m_outLimiter.size() +
              " minSendPrio= "+ m_minDequeuePriority);
      }
      return dat;
    } else {
      int count = m_outpq.getEnqueued();
      long size = m_outLimiter.size(); 

      if (checkDebugFlags(64) && count > 0) {
        debug("getCountSizeOutgoingMsgs (no enum): " +
              "returnedCtSz " + count + "/" + size);
      }

      return new long[] {count , size};
    }
  }

  /**
   * Get the client pending reconnect guaranteed message queue size, 
   * including batch messages if requested.
   *
   * @param excludeFromDb if set, exclude pub/sub messages where the
   * message is marked as being from the db
   *
   * @param includeBatchCount if (and only if) we have batch
   * messages, include the number of messages in each batch instead
   * of just counting the begin messages.
   *
   * @return long[2] where long[0] is the count and long[1] is the size
   */
  public long[] getCountSizePendingReconnectGuars(boolean excludeFromDb,
                                                  boolean includeBatchCount) {
    int count = 0;
    long size = 0L;

    if (includeBatchCount && ! hasBatched()) {
      includeBatchCount = false;
    }
    
    // The fast path reads the map size and the reconnect limiter total.
    if (!excludeFromDb && !includeBatchCount) {
      // fast path - no enumeration needed
      count = m_pendingReconnectGuars.size();
      size = m_reconnectLimiter.size(); 

      if (checkDebugFlags(64) && count > 0) {
        debug("getCountSizePendingReconnectGuars (no enum): " +
              "returnedCtSz " + count + "/" + size);
      }
    } else {
      Iterator it = m_pendingReconnectGuars.values().iterator();
      while (it.hasNext()) {
        IMgram m = (IMgram)it.next();
        if (excludeFromDb &&
            m.getBrokerHandle().isFromDB() &&
            m.isPubSub()) {
          continue; // skip this one
        }
        if (includeBatchCount &&
                   m.getType() == 27) {
          count += m.getBatchHandle().getBatchSize();
        } else {
          count ++;
        }
        size += m.getLimiterSize();
      }

      if (checkDebugFlags(64) && 
              m_pendingReconnectGuars.size() > 0) {
        debug("getCountSizePendingReconnectGuars: " +
              "returnedCtSz " + count + "/" + size +
              " PendingReconnectCtSz " + m_pendingReconnectGuars.size() +
              "/" + m_reconnectLimiter.size());
      }
    }

    return new long[] {count, size};
  }
  
    public int getMinDequeuePriority() {
        return m_minDequeuePriority;
    }
    
    public Set getBlockedSenders() {
        // A publisher blocked for several reasons appears only once in the result.
        Set result = new HashSet();
        for (int i = 0; i < m_publishLimiters.m_count; i++) {
            result.add(((PublishLimiter)m_publishLimiters.m_data[i]).getPublisherCC());
        }        
        for (int i = 0; i < m_initRestorePublishLimiters.m_count; i++) {
            result.add(((PublishLimiter)m_initRestorePublishLimiters.m_data[i]).getPublisherCC());
        }
        for (int i = 0; i < m_dbSpacePublishLimiters.m_count; i++) {
            result.add(((PublishLimiter)m_dbSpacePublishLimiters.m_data[i]).getPublisherCC());
        }
        for (int i = 0; i < m_flowToDiskPublishLimiters.m_count; i++) {
            result.add(((PublishLimiter)m_flowToDiskPublishLimiters.m_data[i]).getPublisherCC());
        }  
        return result;
    }

    public int getMaxNonEmptyBlockedPriority() {
        // This reports the highest queued priority that the current dequeue threshold is holding
        // back.
        return m_outpq.getMaxNonEmptyPriorityBelow(m_minDequeuePriority);
    }
    
    /**
     * Enqueues a once-only message sent to a group; it is held as an
     * unflushed group send until released.
     */
  final int enqueueXOnceGroupMessage(IMgram m,
                                     PublishLimiter pubLimiter, 
                                     Label opts,
                                     GroupMsgAllocationEvt evt)
    throws EDuplicateKey
      {
         // With a non-null event, the enqueue helper holds the message instead of sending it. It
         // is never offloaded and never just checked for room.
         return enqueue(m_outpq, m_outLimiter, m, pubLimiter, opts, 
                        false, // offload
                        false, // checkRoomOnly
                        evt);
      }

    final IndexedList resetUnflushedXOnceGroupSends() {

        IndexedList old = null;
        // Each held message gives back its out-queue space and its pending guar entry. The list is
        // returned so the caller can act on the events.
        if (m_unflushedXOGroupSends != null) {

            old = m_unflushedXOGroupSends;

            Enumeration undos = old.elements();
            while (undos.hasMoreElements()) {

                GroupMsgAllocationEvt undo =
                    (GroupMsgAllocationEvt)undos.nextElement();

                IMgram m = undo.getMessage();
                // Each held group send was counted in m_outLimiter when it was added, so the count
                // is returned here before the pending guar entry is dropped.
                m_outLimiter.add(-m.getLimiterSize(), m.getPriority());

                removeMsgFromGuar(m);
            }
            m_unflushedXOGroupSends = null;
	}

        return old;
    }

  /**
   * Releases the unflushed group send for the tracking number to the
   * sender queue.
   *
   * @return true is a matching entry was found and processed
   */
  final boolean releaseXOnceGroupMessage(long tracking) 
  {
      if (m_unflushedXOGroupSends == null) {
	  return false;
      }

      // The entry is removed before sending, so a second release for the same tracking number
      // returns false.
      ListNode n = m_unflushedXOGroupSends.remove(tracking);
      if (n == null) {
	  return false;
      }
        
      GroupMsgAllocationEvt evt = (GroupMsgAllocationEvt)n.obj;

      if (evt != null) {
	  IMgram m = evt.getMessage();
	  try {
            
            int prio = m.getPriority();
	    m_senderQueue.enqueue(m, prio);
            
	    // Once released, the send is recorded as in doubt until its outcome is known.
	    addInDoubtXOGroupSend(evt.getGroupMessageAllocation(), evt.getGroupCC());
	  }
	  catch (EMgramFormatError mfe) {
	      // On a format error the message will never be sent, so its pending guar entry is dropped
	      // as well.
	      removeMsgFromGuar(m);
	      BrokerComponent.getComponentContext().logMessage(
			  prAccessor.getString("STR063") +
			  m.getPriority(), mfe, 1);
	      return true;
	  }
	  finally {
	    // This runs on every path, including the format-error return, because
	    // addUnflushedXOGroupSend counted the message in m_outLimiter. Without it, each released
	    // or failed group send would leave its size in the out limit for good.
	    m_outLimiter.add( -(m.getLimiterSize()), m.getPriority()); // removal from limit counts
	  }
	  return true;
      } else {
	  return false;
      }
  }


    /**
     * Holds the group send until it is released, counting it in the
     * out limiter.
     */
    private void addUnflushedXOGroupSend(IMgram m,
                                         GroupMsgAllocationEvt xoGroupSend)
      throws EDuplicateKey {
        // The list is created only on first use. resetUnflushedXOnceGroupSends sets it back to
        // null.
        if (m_unflushedXOGroupSends == null) {
            m_unflushedXOGroupSends = new IndexedList();
        }

        m_unflushedXOGroupSends.
            append(xoGroupSend.getRecipientTracking(), xoGroupSend);

        // A held send takes out-queue space now even though it is not in the out queue. The space
        // is given back when it is released or reset.
        m_outLimiter.add(m.getLimiterSize(), m.getPriority());
    }

    /**
     * Records a group send that has been released to the sender queue.
     */
    public void addInDoubtXOGroupSend(GroupXOnceMsgAllocationTracker.GroupMsgAllocation gma,
                                      GroupSubscriptionClientContext gscc) {
        if (m_inDoubtXOGroupSends == null) {
            m_inDoubtXOGroupSends = new IndexedList();
        }

        // appendNoDup is used so a second record for the same recipient tracking number does not
        // replace the first.
        m_inDoubtXOGroupSends.appendNoDup(gma.recipientTracking,
                                          new InDoubtXOGroupSend(gma, gscc));
    }

    
    /** 
     * Removes the in-doubt group send for the recipient tracking number.
     *
     * @return the removed group xo send, or NULL
     */
    public InDoubtXOGroupSend removeInDoubtXOGroupSend(long recipientTracking)
    {
        if (m_inDoubtXOGroupSends != null) {
            ListNode node = m_inDoubtXOGroupSends.remove(recipientTracking);
            if (node != null) {
                return (InDoubtXOGroupSend)node.obj;
            }
        }
        return null;
    }
    

    /**
     * Returns the in-doubt group send for the recipient tracking number
     * without removing it from the list.
     *
     * @return the group xo send, or NULL
     */
    public InDoubtXOGroupSend getInDoubtXOGroupSend(long recipientTracking) {

        if (m_inDoubtXOGroupSends != null) {

            return (InDoubtXOGroupSend)m_inDoubtXOGroupSends.
                get(recipientTracking);
        }
        return null;
    }
    
    /** 
     * Clears the in-doubt group sends.
     *
     * @return the removed group xo sends, or NULL
     */
    public IndexedList resetInDoubtXOGroupSends() {
        IndexedList old = null;
        if (m_inDoubtXOGroupSends != null) {
            old = m_inDoubtXOGroupSends;
            // The list is dropped and returned. Later adds create a new one.
            m_inDoubtXOGroupSends = null;
        }
        return old;
    }    
}
