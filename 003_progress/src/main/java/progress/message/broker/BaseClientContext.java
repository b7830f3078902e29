package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.security.pcs.AbstractCipherSuite;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import progress.message.broker.fc.CCFlowControlTracker;
import progress.message.gr.RouterManager;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.zclient.ClientConnectParms;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.IExpirePrecheck;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.IPTPFlowControlHandler;
import progress.message.zclient.SessionConfig;

public class BaseClientContext
    extends DebugObject
    implements IClientContext
{
  private static final boolean DEBUG_SECURITY_GUAR = false;

  private long m_disconnectTimerId;               /* disconnect timer id */

  IClientContext m_delegator;

  protected volatile int m_state;
  long m_id;
  Long m_idAsLong;                        // Cache as a Long

  AgentConnection m_connection;

  protected ClientContextMgramQueue m_outQueue;     // queue of outgoing messages
  
  /* start requests sent by the client */
  private Vector m_startReqs = new Vector<>();

  // Message flow control dynamics for the session.
  protected IFlowController m_flowController;

  protected PublishLimiter m_pubLimiter;

  private SubscriptionsTable m_subscriptions;

  // client security context
  protected ClientSecurityContext m_secctx;

  // Client context lock holder, or null, synchronized by m_syncObj
  Thread m_lockHolder;

  // thread lock count held by the lock holder
  int m_lockCount;

  /**
   * Final and set once in the constructor to the delegator, so a later setDelegator() does not
   * change which object guards this context.
   */
  protected final Object m_syncObj;  // synchronization object, normally same as delegator

  // disconnect reason
  int m_disconnectReason;

  // records whether the context is an interbroker
  boolean m_isInterbroker;

  /* This client connection is a BROKER that connected remotely */
  boolean m_isRemoteBroker;

  /* Client connections used for JMS clients */
  boolean m_isJMSSession = false;
  boolean m_isJMSConnection = false;
  boolean m_isJMSQueueReceiver = false;
  boolean m_isJMSQueueBrowser = false;
  boolean m_isJMSTopicCC = false;
  boolean m_isJMSTopic = false;
  
  /*
   * This client context is to be used for routing
   * remote queue messages to a specific node
   */
  boolean m_isRemoteNode = false;

  // merge table of delivered messages
  private LongHashTable m_mergeTable = new LongHashTable(10);

  // merge table used to capture batch ID's of delivered messages.
  private Map m_batchIDTable = new HashMap();


  // publish dispatch tracking, synchronized by a separate sync object
  private int m_dispatchCount = 0;
  /**
   * Separate from m_syncObj so dispatch counting and waiting never contend with the context lock.
   */
  private Object m_dispatchCountSyncObject = new Object();

  // Expire pre-checker, set for remote brokers
  private IExpirePrecheck m_preChecker = null;

  /**
   * disconnecting flag - indicating that disconnect processing has been
   * initiated.
   */
  boolean m_disconnecting;


  // in-doubt transactions
  private Vector m_inDoubtTxns;

  private ClientConnectParms m_clientConnectParms;

  protected Vector m_logMsgsExpectedIds = new Vector();

  protected Vector m_msgsToReenqueue = new Vector();

  /**
   * Remote node name derived from the client's app id.
   */
  private String m_remoteNode = null;

  public String getRemoteNode()
  {
    return m_remoteNode;
  }

  public void setRemoteNode(String remoteNode)
  {
    m_remoteNode = remoteNode;
  }

  // time when this object was created
  private final long m_creationTime = System.currentTimeMillis();

  // time when the context was (last) connected, or -1
  private long m_lastConnectedTime = -1;

  // time of last state change
  private long m_lastStateChangeTime = -1;
  
  private MsgRestorer m_msgRestorer;

  private OffloadedMsgRestorer m_offloadedMsgRestorer;

  private MsgRestorePos m_msgRestorePos;    // non-durables
  private boolean m_msgsInDb = true;        // client has had msgs in queue
  private boolean m_restoreNonDurableMsgs = true;
  private boolean m_hasGuarMsgsInDB = true; // client has had guaranteed msgs stored

  // number of message saves in progress
  protected int m_msgSavesInProgress;

  /**
   * m_msgPostponedSavesInProgress is for saves that get postponed.
   **/
  protected int m_msgPostponedSavesInProgress;
  
  /**
   * Number of outstanding message saves of messages that may be put
   * into a wait queue.
   */
  private int m_msgSavesBeforeWaitQueueInProgress;
  
  /**
   * The highest sequence number saved for messages that could be sent
   * to a wait queue.
   */
  private long m_maxSeqNoSavedBeforeWaitQueue = -1;

  protected int m_msgSavesForRemoteBrokerInProgress;

  /* restore of remote broker subscriptions */
  protected int m_msgsToBeAddedToOffloadedQueue;

  private MsgRestorePos m_remoteMsgRestorePos;

  protected static AgentRegistrar s_reg;
  protected static TransactionMgr s_txnmgr;
  private static LogManager s_logmgr;
  private static InitRestoreFlowController s_initRestoreFC;

  private boolean disconnectPending = false;

    /**
     * Must run before any instance uses s_reg, for example in lock(), useFlowToDisk() or
     * setRemoteBroker().
     */
    static void initClass(AgentRegistrar reg)
    {
        s_reg = reg;
        s_logmgr = reg.getLogManager();
        s_txnmgr = reg.getTransactionMgr();
        s_initRestoreFC = reg.getInitRestoreFC();
        ClientContextMgramQueue.setMsgSaver(reg.getMsgSaver());
    }

  // whether offloaded messages are being restored
  public void setRestoringOffloaded(boolean b)
  {
    m_restoringOffloaded = b;
  }
  public boolean getRestoringOffloaded()
  {
    return m_restoringOffloaded;
  }

  private boolean m_restoringOffloaded = false;

  private volatile long m_maxDeletedMsgId = -1;

  private boolean m_waitingForRestoreSpace = false;

  private GroupSubscriptionClientContext m_groupSubCC = null;

  private boolean m_groupOffloadCancelled = false;

  private IPTPFlowControlHandler m_ptpFlowControlHandler = null;

  private CCSizeTracker m_ccSizeTracker = null;

  private CCFlowControlTracker m_CCFlowControlTracker;

  private boolean DEBUG1;
  
  public void setCWADSActiveBroker(IClientContext brokercc, boolean SMOtoNonSMODowngrade) { }
  
  public IClientContext getCWADSActiveBroker() { return null; }

  /**
   * Never stores anything; this context type has no durable subscription, so the attempt is only
   * logged as a warning.
   */
  public final void setDurableBrokerSubscription(BrokerSubscription bs) { BrokerComponent.logMessage(new EAssertFailure("ATTEMPT to set durable subscription for a non durable client"), BrokerComponent.getLevelWarning()); }

  public final BrokerSubscription getDurableBrokerSubscription() { return null; }

  public IClientContext getCWADSPreviousBroker() { return null; }

  public void setCWADSPreviousBroker(IClientContext prevbroker) { }

  public void setCWADSRestoringBroker(IClientContext brokercc) { }
  
  public IClientContext getCWADSRestoringBroker() { return null; }

  static private Object s_dummyObj = new Object();

  private final GuarDoubtManager m_guarDoubtManager = new GuarDoubtManager();

  /**
   * Contains a list of socket IDs that can be resumed.
   */
  private Vector m_resumableSocketIds = new Vector();
  
  /** 
   * Saves if we have sent the special offloaded status event.
   */
  private boolean m_sentOffloadingStartedEvent = false;
  
  /**
   * The sync object for handle transition between FTD(offload) to NOT FTD(restore) and vice versa
   */
  private Object m_ftdNotificationSyncObj = new Object();
  
  /**
   * Tracks legacy subject offload and restore.
   */
  private LongHashTable m_legacySubjectTrackingMap = new LongHashTable();
  
  private boolean m_rebuildSubjectAckMapOnResume = false;
  
  /**
   * The diagnotics collected from this ClientContext.
   */
  private ArrayList m_diagnostics = null;

  private int m_expiredMsgsPendingCount = 0;

  // in-doubt time, or -1
  private long m_inDoubtTime = -1;

  /**
   * Dirty flag.
   */
  private boolean m_dirty;

  private boolean m_pinging;

  public void updateExpiredMsgsPending(int count) {
      m_expiredMsgsPendingCount +=count;
  }
  
  public BrokerSubscription getSelectorSubscription() { return null; }

  /*
   * message restore support
   */
  private volatile boolean m_preparedDisconnect = false;   // prepareForDisconnect() done
  private volatile boolean m_isResumable = false;          // connection is resumable
  private boolean m_disconnectExpired = false;             // resume/startup not completed

  public SubscriptionsTable getSubscriptions()
  {
    return m_subscriptions;
  }

  private volatile short m_ackMode = -1;
  
  private IMessageProtection m_mp;

  IMessageProtection getMessageProtection() { return m_mp; }

  private boolean m_flowToDiskIsSupported = false;
  
  /**
   * Allow control over flow to disk on a per client context basis
   * 0: use broker's config for the useFlowToDisk
   * 1: use flow to disk always
   * 2: do not use flow to disk
   * DEFAULT = 0
   */
  private int m_flowToDisk = 0;
  public int getFlowToDisk() {
      return m_flowToDisk;
  }
  public void setFlowToDisk(int flowToDisk) {
      m_flowToDisk = flowToDisk;
  }
  
  public boolean useFlowToDisk() {
      // The broker's own context and interbroker contexts never flow to disk, whatever
      // m_flowToDisk says.
      if (m_id == s_reg.getId() || m_delegator.isInterbroker()) return false;
      if (!m_flowToDiskIsSupported) return false;
      if (m_flowToDisk == 0) {
          return  Config.FLOW_TO_DISK;
      } else if (m_flowToDisk == 1) {
          return true;
      } else if (m_flowToDisk == 2) {
          return false;
      }
      // Values other than 0, 1 and 2 fall back to the broker's configuration.
      return Config.FLOW_TO_DISK;
  }
 
  
  /**
   * Allow control database overflow checks on a per client context basis
   * 0: do not perform checks
   * 1: always do checks
   * 2: use broker's config for the checks
   * DEFAULT = 0
   * NOTE: checks are only done for JMS sessions.
   */
  private int m_dbOverflowChecks = 0;
  public int getDbOverflowChecks() { return m_dbOverflowChecks; }
  public void setDbOverflowChecks(int value) {
      m_dbOverflowChecks = value;
  }
  
  /**
   * once set, no further checks are performed
   */
  private volatile boolean m_completedDbOverflowChecks = false;
  public void stopDbOverflowChecks(){ m_completedDbOverflowChecks = true; }
  
  public boolean performDbOverflowChecks(){        
      //must be a JMS session
      if (!m_isJMSSession) return false;
           
      if (m_completedDbOverflowChecks) return false;
      
      if (!m_delegator.isActivelyConnected()) return false;
      
      if (m_dbOverflowChecks == 2) {
          return Config.CHECK_DB_SIZE_ON_PUBLISH;
      } else if (m_dbOverflowChecks == 1) {
          return true;
      } else if (m_dbOverflowChecks == 0) {
          return false;
      }
     // Values other than 0, 1 and 2 disable the checks.
     return false;
  }

    @Override
    public String toString()
    {
        if (m_secctx != null)
        {
      return("BaseClientContext " + m_id + ":" + 
         m_secctx.getUid() + ":" +
         m_secctx.getAppid());
        }
        else
        {
      return("BaseClientContext " + m_id);
        }
    }

    public BaseClientContext(long clientId,
          ClientSecurityContext csc,
          AgentConnection connection)
    {
        this(clientId, csc, connection, null);
    }

    public BaseClientContext(long clientId,
          ClientSecurityContext csc,
          AgentConnection connection,
          IClientContextWrapper delegator)
    {
        debugName("BaseClientContext");
        DEBUG1 = (debugFlags & 0x00000040) > 0;

        // Must exist before setDelegator() runs, because setDelegator() synchronizes on it.
        m_subscriptions = new SubscriptionsTable();

    // Runs before m_outQueue and the size tracker exist, so setDelegator() skips those. m_syncObj
    // then becomes the wrapper, or this when no wrapper is given.
    setDelegator(delegator);
        m_syncObj = m_delegator;

        m_state   = 0; // connecting

        m_id                    = clientId;
        // Cached so getIdAsLong() hands out one Long instance instead of boxing on every call.
        m_idAsLong              = new Long(m_id);
        m_secctx                = csc;
        assignConnection(connection);
        m_lockHolder            = null;
        m_disconnecting         = false;
        m_disconnectReason      = -1;
        m_disconnectExpired     = false;
        m_isRemoteBroker        = false;
        m_outQueue = new ClientContextMgramQueue(m_delegator);
        m_msgRestorePos = new MsgRestorePos();
        m_remoteMsgRestorePos = new MsgRestorePos();

        if (csc != null) {
            String appId = csc.getAppid();
            m_remoteNode = RouterManager.getRemoteNodeFromGSAppID(appId);
            
      // The first match wins, so the order of these tests decides the flags. A "$DURABLE$" prefix
      // sets none of them.
      if(appId.startsWith("$DURABLE$"))
      {
        if(DEBUG) 
          debug("CWADS_DEBUG: creating new BaseClientContext for Durable Subscription " +
            "\n appid = " + csc.getAppid() +
            "\n uid   = " + csc.getUid());
      }
      else if(appId.indexOf("$SESSION$") > 0)
      {
        m_isJMSSession = true;
      }
      else if(appId.indexOf("$QR$") >= 0)
      {
        m_isJMSQueueReceiver = true;
      }
      else if(appId.indexOf("$QB$") >= 0)
      {
        m_isJMSQueueBrowser = true;
      }
      else if(appId.indexOf("$CONNECTION$") >= 0)
      {
        m_isJMSConnection = true;
      }
      else if(appId.indexOf("$CC$$TS$") >= 0)
      {
        m_isJMSTopicCC = true; 
      }
      else if(appId.indexOf("$NONDURABLE$") >= 0)
      {
        m_isJMSTopic = true; 
      }
      else if(RouterManager.isRemoteNodeGSAppID(appId))
      {
        m_isRemoteNode = true; 
      }
            
            // Flow to disk is available only when the app id allows it, and never for a context
            // built without a security context.
            m_flowToDiskIsSupported = SessionConfig.isFlowToDiskSupported(appId);
        }
        if (Config.ENABLE_QOPSECURITY) {
            try {
                m_mp = AbstractCipherSuite.getNewMessageProtectionInstance();
            } catch (Exception e) {
                SessionConfig.logMessage(e, SessionConfig.getLevelSevere());
                // A context cannot be built without message protection when QOP security is
                // enabled; the failure is logged and the constructor throws.
                throw new EAssertFailure(e);
            }
        }
    }

  public void setDelegator(IClientContextWrapper ccw)
  {
    IClientContext oldDelegator = m_delegator;
    if (ccw != null)
    {
      m_delegator = ccw;
    }
    else
    {
      m_delegator = this;
    }

    // Nothing to repoint if the delegator is unchanged, including repeated null, which maps to
    // this.
    if (m_delegator == oldDelegator)
    {
      return;
    }

    if (m_outQueue != null)
    {
      m_outQueue.setCC(m_delegator);
    }

    // Update ccsizetracker's CC to point to the new IClientToContext delegator if it is already created
    if (m_ccSizeTracker != null){
    	m_ccSizeTracker.setCC(m_delegator);
    }

    // Update subscriptions to point to the new IClientToContext delegator            
    synchronized (m_subscriptions)
    {
      if (m_subscriptions != null)
      {
        Enumeration subs = m_subscriptions.elements();
        while (subs.hasMoreElements())
        {
          BrokerSubscription sub = (BrokerSubscription)subs.nextElement();
          if (DEBUG) debug("Updating subsciption reference: " + sub + " to point to: " + m_delegator);

          // Subscriptions hold the client reference, so they must follow the delegator or they
          // would keep referring to the old one.
          sub.setClient(m_delegator);
        }
      }
    }
  }

  public IClientContextWrapper getDelegator()
  {
    // Self-delegation is reported as null so callers see only a real wrapper.
    return m_delegator == this ? null : (IClientContextWrapper)m_delegator;
  }
  
  /**
   * Unregistered (-1) and connecting (0) contexts are not connected; a
   * pending reconnect (1) counts as connected only when resumable.
   */
  public boolean isConnected()
  {
    // States -1 and 0 are not connected, 1 is connected only while resumable, and every higher
    // state counts as connected.
    switch (m_state)
    {
    case -1:
    case 0:
      {
    return(false);
      }
    case 1:
      {
    return m_isResumable;
      }
    default:
      {
    return(true);
      }
    }
  }
  
  /**
   * Determines if this client context is in any state beyond pending reconnect.
   */
  public boolean isActivelyConnected()
  {
    // Excludes pending reconnect (1), even when the connection is resumable.
    return m_state > 1;
  }
  
  /**
   * Returns the internal state of this client context.
   */
  public int getState() 
  {
    return m_state;
  }
  
  /**
   * Is state of this started?
   */
  public boolean isStarted()
  {
    // Only state 8 counts as started.
    if (m_state == 8)
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  
  /* (non-Javadoc)
   * @see progress.message.broker.IClientContext#getPublishLimiter()
   */
  public PublishLimiter getPublishLimiter()
  {
    return m_pubLimiter;
  }
  
  /* (non-Javadoc)
   * @see progress.message.broker.IClientContext#setPublishLimiter(progress.message.broker.PublishLimiter)
   */
  public void setPublishLimiter(PublishLimiter pubLimiter)
  {
    m_pubLimiter = pubLimiter;
  }
  
  /**
   * Whether this client is an interbroker.
   */
  public boolean isInterbroker()
  {
    return m_isInterbroker;
  }
  
  /**
   * Clears the interbroker state of the client context.
   */
  public void setInterbroker(boolean val)
  {
    m_isInterbroker = false;
  }

  public AgentConnection getConnection()
  {
    return m_connection;
  }

  public boolean isRemoteBroker()
  {
    return m_isRemoteBroker;
  }
  
  public boolean isJMSSession()
  {
    return m_isJMSSession;
  }

  public boolean isJMSConnection()
  {
    return m_isJMSConnection;
  }

  public boolean isDurable() { return false; }
  public boolean isHTTPDirect() { return false; }

  public boolean isRemoteNode()
  {
    return m_isRemoteNode;
  }

  /**
   * Return the remote node name if this is a remote node client context.
   * 
   * @return The remote node name, or null if this is not a remote node.
   */
  public String getTargetNodeName()
  {
    if (m_isRemoteNode)
    {
      return m_remoteNode;
    }
    return null;
  }
  
  /**
   * Determine the name of the remote node if this is a proxy for a remote broker.
   * 
   *  @return The node name of the remote broker, or null otherwise.
   */
  public String getNodeNameForRemoteBroker()
  {
    if (m_isRemoteBroker)
    {
      // Assumes the router manager knows a remote broker under this context's id.
      return s_reg.getRouterManager().getRemoteBroker(m_id).getNodeName();
    }
    return null;
  }
  
  /**
   * Returns the routing queue if this is a remote node client context,
   * null otherwise.
   */
  public IAgentQueue getLocalQueue()
  {
    if (m_isRemoteNode)
    {
      return s_reg.getQueueProc().getRoutingQueue();
    }
    return null;
  }
  
  /**
   * The local queue name associated with a remote node client context
   * 
   * @return The routing queue name if this is a remote node,
   *  the default routing queue name if there is no routing queue,
   *  null if the client is not a remote node
   */
  public String getLocalQueueName()
  {
    if (m_isRemoteNode)
    {
      IAgentQueue iaq = s_reg.getQueueProc().getRoutingQueue();
      if (iaq != null)
      {
        return iaq.getQueueName();
      }
      
      // Name returned for a remote node context when no routing queue exists.
      return "SonicMQ.routingQueue";
    }
    return null;
  }

  public boolean isQueueBrowser()
  {
    return m_isJMSQueueBrowser;
  }

  public boolean isQueueReceiver()
  {
    return m_isJMSQueueReceiver;
    
  }
  
  /**
   * Set flag for interbroker client connections.
   */
  public void setRemoteBroker()
  {
    m_isRemoteBroker = true;
        m_preChecker = s_reg.getGSManager().getGSOrphanedMessageChecker();
        // Requires m_outQueue, which the constructor always creates; expiry of queued messages is
        // then pre-checked with the orphaned-message checker.
        m_outQueue.setExpirePrecheck( m_preChecker );
    if (DEBUG)
    {
      debug(" is a RemoteBroker");
    }
  }

    /* (non-Javadoc)
     * @see progress.message.broker.IClientContext#dirty()
     */
    public boolean isDirty()
    {
        return m_dirty;
    }

    /* (non-Javadoc)
     * @see progress.message.broker.IClientContext#setDirty(boolean)
     */
    public void setDirty(boolean d)
    {
        m_dirty = d;
    }

    /**
     * Get the client's principal.
     */
    public Principal getPrincipal()
    {
        // Requires a security context; the constructor accepts a null one.
        return m_secctx.getPrincipal();
    }

  // Security related extensions.
  
  public ClientSecurityContext getCSC()
  {
    return m_secctx;
  }

  public void setCSC(ClientSecurityContext csc)
  {
    m_secctx = csc;
  }

    /**
     * Get session flow controller.
     */
    public IFlowController getFlowController()
    {
        return m_flowController;
    }

    public void setUnregistered()
    {
        // The state change and the usage-count decrement happen together under m_syncObj.
        synchronized (m_syncObj)
        {
            m_delegator.setState(-1); // unregistered
    
            // Decrease usage count if reference to UID is passed.
            if (m_secctx != null)
            {
                String uid = m_secctx.getUid();
                ClientContextTracker.getClientContextTracker().decreseClientContextUsageCount(uid);
            }
        }
        if(m_delegator.isGroupSubscriptionMember())
        {
            // Called outside m_syncObj, so the group is woken after this member's state is already
            // -1.
            m_groupSubCC.notifyGroup();//In case group is blocked because this member is unregistering
        }
    }

    public void setRegistered()
    {
        // Increase usage count if reference to UID is passed.
        if (m_secctx != null)
        {
            String uid = m_secctx.getUid();
            ClientContextTracker.getClientContextTracker().increaseClientContextUsageCount(uid);
        }
        // A size tracker is created only for JMS topic contexts, and only when the delegator
        // reports none yet.
        if ((m_isJMSTopic || m_isJMSTopicCC) && m_delegator.getCCSizeTracker() == null){
        	m_ccSizeTracker = new CCSizeTracker(m_delegator);
        }
    }

  /**
   * Is state of this unregistered?
   */
  public boolean isUnregistered()
    {
        synchronized (m_syncObj)
        {
            return(m_state == -1);
        }
    }

  /**
   * Is this not connected?
   */
  public boolean isDisconnected()
  {
    return(!isConnected());
  }

  /**
   * Is state of this PENDING_RECONNECT, resumable disconnect?
   */
  public boolean isPendingReconnect()
  {
    return(m_state == 1);
  }
  
  /**
   * Is connection resumable, if disconnected in that way?
   */
  public boolean isResumable()
  {
    return m_isResumable;
  }

  /**
   * Return the timer id for this context.
   */
  public long getTimerId()
  {
    return m_disconnectTimerId;
  }

  /**
   * Get number of outstanding message saves for this client.
   *
   * @return savesInProgress
   */
  public int getSavesInProgress()
  {
    // Read under m_syncObj to match the updates to the save counters.
    synchronized (m_syncObj)
    {
      return m_msgSavesInProgress;
    }
  }

    /**
     * Requires a security context, as for getPrincipal().
     */
    public String getUid()
    {
        return m_secctx.getUid();
    }

    public String getAppid()
    {
        return m_secctx.getAppid();
    }

    public long getId()
    {
        return m_id;
    }

    public Long getIdAsLong()
    {
        return m_idAsLong;
    }

  /**
   * Get disconnect reason.
   */
  public int getDisconnectReason()
  {
    return(m_disconnectReason);
  }

    /**
     * Set disconnect reason.
     */
    public void setDisconnectReason(int disconnectReason)
    {
        m_disconnectReason = disconnectReason;
    }

  /**
   * Close the connection associated with this context.
   */
  public void closeAgentConnection()
  {
    if (m_connection != null)
    {
      m_connection.close(getChannel());
    }
  }

  /**
   * Kill the connection associated with this context.
   */
  public void killAgentConnection()
  {
    if (m_connection != null)
    {
      m_connection.kill(getChannel());
    }
  }

  /**
   * Remote node and remote broker contexts keep no publish dispatch count.
   */
  private boolean maintainsPubDispatchCount()
  {
    if (m_delegator.isRemoteNode() || 
        m_delegator.isRemoteBroker())
    {
      return false;
    }
    return true;
  }

  /**
   * Notify that a publish dispatch has been submitted to this subscription,
   * incrementing the pending dispatch count.
   */
  public final void notifyPubDispatch()
  {
    notifyPubDispatch(1);
  }

  /**
   * Notify that publish dispatches have been submitted to this subscription,
   * adding count to the pending dispatch count.
   */
  public final void notifyPubDispatch(int count)
  {
    // Remote node and remote broker contexts keep no count, so notify, undo and wait are all
    // no-ops for them.
    if(!maintainsPubDispatchCount())
    {
      return;
    }
    synchronized (m_dispatchCountSyncObject)
    {
      m_dispatchCount+=count;
    }
  }

  /**
   * Undo a prior publish dispatch signal on this subscription. Waiting
   * threads are signaled if the pending count goes to 0.
   */
  public void undoPubDispatch()
  {
    if(!maintainsPubDispatchCount())
    {
      return;
    }
    synchronized (m_dispatchCountSyncObject)
    {
      int orig = m_dispatchCount;
      
      // Clamped at 0, so an unmatched undo is logged rather than leaving a negative count that
      // would never reach 0 again.
      if (--m_dispatchCount < 0)
      {
        debugNegativeDispatchCount(orig, 1, null, null);
        m_dispatchCount = 0;
      }

      if (m_dispatchCount == 0)
      {
        // Wakes threads in waitForPubDispatches() only when nothing is pending.
        m_dispatchCountSyncObject.notifyAll();
      }
    }
  }

  /**
   * Pause until the pending publish dispatch count drops to 0.
   */
  public void waitForPubDispatches()
  {
    // An interrupt does not end the wait; the loop keeps waiting until the count is 0, then
    // restores the interrupt flag.
    boolean interrupted = false;

    if(!maintainsPubDispatchCount())
    {
      return;
    }
    synchronized (m_dispatchCountSyncObject)
    {
      while (m_dispatchCount > 0)
      {
        try
        {
          m_dispatchCountSyncObject.wait(); // pauses, releasing/reacquiring lock
        }
        catch (InterruptedException ie)
        {
          interrupted = true;
        }
      }
    }

    if (interrupted)
    {
      Thread.currentThread().interrupt();
    }
  }

  public boolean waitForOffloadedMsgs(int timeout) throws InterruptedException
  {
    boolean moreMessages = true;
    synchronized (m_syncObj)
    {
      long start = System.currentTimeMillis();
      // Keeps waiting while there are no offloaded messages, restoring is not allowed, or the
      // restore lock is held. With a timeout of 0, wait(0) blocks until notified, and the elapsed
      // check then always ends the loop after the first wake.
      while (m_outQueue.getOffloadedPubSubQueue().isEmpty() || !okToRestoreOffloadedMessages() 
          || m_offloadedMsgRestoreLock.isLocked())
      {
        // A group subscription whose offload was cancelled, or whose restorer is absent or
        // exiting, stops waiting at once with false.
        if(m_delegator.isGroupSubscription() && (m_groupOffloadCancelled || m_offloadedMsgRestorer == null 
           || m_offloadedMsgRestorer.isRestorerExiting()))
        {
          return false;
        }
        m_syncObj.wait(timeout);
        long now = System.currentTimeMillis();
        // Each wait is given the full timeout, so the loop gives up only once the total elapsed
        // time since start reaches timeout.
        if(now-start>=timeout)
        {
          break;
        }
      }
      if(m_delegator.isGroupSubscription() && (m_groupOffloadCancelled || m_offloadedMsgRestorer == null 
         || m_offloadedMsgRestorer.isRestorerExiting()))
      {
        return false;
      }
      // True only if offloaded messages are present and restoring is allowed at this moment; the
      // restore lock is not rechecked here.
      moreMessages = m_outQueue.getOffloadedPubSubQueue().isEmpty() || !okToRestoreOffloadedMessages() ? 
          false : true;
    }
      
    return moreMessages;
  }

  public final Object getSyncObj()
  {
    return(m_syncObj);
  }

  /**
   * Reentrant lock built on m_syncObj rather than a monitor, so it can be held across calls. The
   * same thread may nest calls; each needs a matching unlock(). A thread that takes the context
   * lock for the first time also takes the registrar context lock. It takes it after leaving the
   * synchronized block, so it never blocks on the registrar while holding m_syncObj.
   */
  public void lock()
  {
    boolean interrupted = false;

    synchronized (m_syncObj)
    {
      Thread t = Thread.currentThread();

      if (m_lockHolder == t)
      {
        // Nested acquisition only bumps the count and does not take the registrar lock again.
        ++m_lockCount;

        return;
      }

      while (m_lockHolder != null)
      {
        try
        {
          m_syncObj.wait(); // pauses, releasing/reacquiring lock
        }
        catch (InterruptedException ie)
        {
          // An interrupt does not abort the wait; the flag is recorded and restored once the lock
          // is owned.
          interrupted = true;
        }
      }

      m_lockHolder = t;
      m_lockCount = 1;
    }
    s_reg.lockContext();
    if (interrupted)
    {
      Thread.currentThread().interrupt();
    }
  }

  public void unlock()
    throws IllegalMonitorStateException
  {
    boolean         unlockRegistrarContext = false;

    synchronized (m_syncObj)
    {
      if (DEBUG) debug(m_delegator + " unlock() called");

      if (m_lockHolder != Thread.currentThread())
      {
        throw new IllegalMonitorStateException(
        "ClientContext.unlock() without lock(), id " + m_id);
      }

      // Only the outermost unlock releases ownership and wakes threads waiting in lock().
      if (--m_lockCount == 0)
      {
        m_lockHolder = null;
        unlockRegistrarContext = true;
        m_syncObj.notifyAll();
      }
    }

    // registrar context is unlocked outside the synchronized block
    if (unlockRegistrarContext)
    {
      // Done outside the synchronized block, mirroring lock(), so the registrar is never entered
      // while m_syncObj is held.
      s_reg.unlockContext();
    }

    if (DEBUG) debug(m_delegator + " unlocked");
  }

  /**
   * Non-blocking variant of lock(). Unlike lock(), it asks the registrar inside the synchronized
   * block. If either the context or the registrar lock is unavailable it returns false, and
   * nothing is left held.
   */
  public boolean tryLock()
  {
    synchronized (m_syncObj)
    {
      Thread t = Thread.currentThread();

      if (m_lockHolder == t)
      {
        ++m_lockCount;

        return true;
      }

      if (m_lockHolder != null ||
          !s_reg.tryLockContext())
      {
        return false;
      }

      m_lockHolder = t;
      m_lockCount = 1;

      return true;
    }
  }

  /**
   * Field initializers run before the constructor body, so this lock exists in every instance
   * despite being declared last.
   */
  private OffloadedMsgRestoreLock m_offloadedMsgRestoreLock = new OffloadedMsgRestoreLock();
  
}
