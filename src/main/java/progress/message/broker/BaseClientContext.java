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
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EDuplicateKey;
import progress.message.zclient.Label;
import java.util.Iterator;
import progress.message.zclient.xonce.IXOnceHandle;
import progress.message.zclient.xonce.MgramTrace;
import java.util.HashSet;
import progress.message.client.EConnectionNotResumable;
import progress.message.client.ESecurityGeneralException;
import progress.message.zclient.ISubject;
import progress.message.zclient.SecurityLogic;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Hashtable;
import progress.message.zclient.ISubjectFilter;
import java.util.Date;
import java.util.LinkedList;
import progress.message.client.EConnectFailure;
import progress.message.zclient.Envelope;
import progress.message.zclient.IResumeCredentials;
import progress.message.client.EGeneralException;
import progress.message.util.IndexedList;
import progress.message.util.PriorityQueue;
import progress.message.zclient.Message;
import progress.message.zclient.IStateEvent;
import progress.message.zclient.xonce.ReleasedIndoubtQMsgs;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import progress.message.client.EIntegrityCompromised;
import progress.message.zclient.ESecurityInvalidLogistics;
import progress.message.zclient.xonce.IMsgTracker;
import progress.message.zclient.FastVector;
import java.util.Set;
import progress.message.util.server.EpochClock;
import progress.message.util.server.LongHolder;
import progress.message.zclient.IFlowControllableOutputQueue;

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

    /**
     * Sends a queue message; persistent messages for remote broker, interbroker
     * or exactly-once receivers go through the log manager first.
     */
    public int xOnceQSend(IMgram m, Label opts, boolean isTempQueue)
    {
        if(m.isJMSPersistent() &&
            (m_delegator.isRemoteBroker() || m_delegator.isInterbroker() || m_delegator.isXOnce())
          )
        {
            if(DEBUG)
                debug(this + ": in xOnceQSend(Mgram), persistent, " + m.getGuarenteedTrackingNum());
            boolean deliverOnFlush = true;
            // Exactly-once receivers without XONCE_RECOVERY get the message at once instead of
            // waiting for the log flush.
            if(m_delegator.isXOnce() && !Config.XONCE_RECOVERY) deliverOnFlush = false;

            switch(m_delegator.getState())
            {
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    break;
                // State 2 is accepted only for non-stop sends; otherwise control falls through to
                // the rejecting default.
                case 2:
                    if(opts.isNonStop())
                        break;
                default:
                    if(DEBUG)
                        debug(this + ": xonceQSend rejecting message guar= " + 
                            m.getGuarenteedTrackingNum() + " because cc state is: " + 
                            m_delegator.getState());
                    return 1;
            }
            synchronized(m_logMsgsExpectedIds)
            {
                // Once any message is parked for reenqueue, new sends are refused with 1 so they
                // cannot overtake the parked ones and flush order is kept.
                if(m_msgsToReenqueue.size() > 0)
                {
                    if(DEBUG)
                        debug(this + ": xonceQSend rejecting message guar= " + 
                            m.getGuarenteedTrackingNum() + " because we already have messages to reenqueue."); 
                    return 1;
                }

                // A tracking number that is already registered will be delivered by the log flush,
                // so returning 0 here avoids logging the same message twice.
                if (m_logMsgsExpectedIds.contains(new Long(m.getGuarenteedTrackingNum())))
                {
                    if (DEBUG)
                        debug("Queue message already expected from log flush thread: " +
                                m.getGuarenteedTrackingNum() + 
                                " for " + m_delegator + "(XOCCW)");
                    return 0;
                }

                // The id is registered before the event reaches the log manager, so it is present
                // when xOnceQSendFromLog removes it.
                m_logMsgsExpectedIds.add(new Long(m.getGuarenteedTrackingNum()));
            }
            
            AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(m.getGuarenteedTrackingNum());
            if(tracker == null)
            {
                try {
                    tracker = new AgentQueueMsgTracker(
                        m.getGuarenteedTrackingNum(), 
                        m.getBrokerHandle().getLocalQueueName(),
                        m.getPriority(),
                        m.getTTE(),
                        m.getEnqueuedSize());
                } catch(EDuplicateKey edk) {
                    //if we just reallocated the tracking number, yes, there will be a duplicate
                } 
            }
            
            tracker.setReceiverId(m_delegator.getId());
            tracker.setReplicateOnly(m.isNonPersistentReplicated());

            QueueMsgSendEvt evt = new QueueMsgSendEvt(
                    m_delegator,
                    m.getGuarenteedTrackingNum(),
                    m,
                    isTempQueue,
                    deliverOnFlush);
            // With deliverOnFlush the log manager delivers on flush; otherwise the event is still
            // logged, but the message is delivered right away.
            if(deliverOnFlush)
                s_reg.getLogManager().addEvent(evt, true);
            else
            {
                s_reg.getLogManager().addEvent(evt, false);
                evt.deliverMsg();
            }
            return 0;
        }
        if(DEBUG)
            debug("in send(Mgram), " + m.getGuarenteedTrackingNum() + " m_cc = " + m_delegator);

        return m_delegator.send(m, opts);
    }

    public boolean hasRoomForMgram(IMgram msg) 
    {
        return m_outQueue.hasRoomForMgram(msg, msg.memoryLength());
    }
    
    /**
     * This gets called when a flush event gets flushed, and we are sending
     * the messages out (in flush order preserved).
     * 
     * Messages that cannot be sent, or that arrive while others are waiting
     * to be reenqueued, are added to the reenqueue list.
     *
     * @param m
     * @param opts
     */
    public int xOnceQSendFromLog(IMgram m, Label opts)
    {
        synchronized(m_logMsgsExpectedIds)
        {
            m_logMsgsExpectedIds.remove(new Long(m.getGuarenteedTrackingNum()));
            // Waiters on this vector are woken only when no log messages remain outstanding.
            if(m_logMsgsExpectedIds.size() == 0)
                m_logMsgsExpectedIds.notifyAll();
            int status = 1;
            if(m_msgsToReenqueue.size() > 0)
            {
                if(DEBUG)
                    debug(this + ": Adding new message to log msg reenqueue list. guar = " + m.getGuarenteedTrackingNum());
                // Appended behind the earlier parked messages, so the flush order is preserved.
                m_msgsToReenqueue.add(m);
            }
            else
            {
                status = m_delegator.send(m, opts);
                // Statuses 0 and 2 are final; any other status parks the message for reenqueue.
                switch(status)
                {
                    case 0:
                    case 2:
                        break;
                    default:
                        m_msgsToReenqueue.add(m);
                }
            }
            // The result is 0 while any log message is still expected, 1 if anything is parked,
            // and otherwise this message's send status.
            if(m_logMsgsExpectedIds.size() > 0)
                return 0;
            if(m_msgsToReenqueue.size() > 0)
                return 1;
            return status;
        }
    }
    
    public final int send(IMgram mg, Label opts)
    {
        // Remote node contexts must never reach this path.
        if (m_isRemoteNode)
        {
            throw new EAssertFailure(m_delegator + ": send(IMgram, Label) " +
                                     "called for remote node CC");
        }
        // Dispatched through the delegator so that an overriding three-argument send is used.
        return m_delegator.send(mg, opts, (PublishLimiter)null);
    }
    /**
     * Accept an outgoing message for this client context; queue messages
     * are placed on the m_outQueue.
     */
    public int send (IMgram mg, Label opts, PublishLimiter pubLimiter)
    {
        if (m_isRemoteNode)
        {
            throw new EAssertFailure(m_delegator + ": send(IMgram, Label, " +
                                     "PublishLimiter) called for remote node " +
                                     "CC");
        }
        
        int retval = 0;
        boolean canDelay = false;
        if (mg.isQueueMessage())
        {            
            retval = sendQmsg(mg, opts, pubLimiter);            
        }
        else
        {            
            retval = sendInternal(mg, opts, pubLimiter, false, null);

            // Only pub-sub messages that are non-guaranteed, not request or reply, and of priority
            // 9 or below let the sender be signalled with delay; queue messages never do.
            if (!mg.isGuarenteed() && !mg.isRequest() && !mg.isReply() &&
                mg.getPriority() <= 9)
            {
                canDelay = true;
            }
        }
        
        //signal the outgoing message processor
        informAgentSender(canDelay);

        try
        {
            // If we are not the event posting processing thread, call this 
            // method to process expire messages.
            if (!s_logmgr.isEventPostProcessorThread(Thread.currentThread()))
                m_delegator.processExpiredMsgs();
        }
        catch (InterruptedException ie)
        {
            // Interrupt current thread status to be processed by top level.
            Thread.currentThread().interrupt();
        }
        return retval;
    }
    
    /** 
     * Enqueue the offloaded pub-sub message in the queue reserved for offloaded messages.
     * 
     * @param mgram message to enqueue
     * @return result of the offloaded queue's enqueue, or 0 if offloading is not allowed
     */
    public int enqueueOffloaded(IMgram mgram, long offloadConfirmOpIdx)
    { 
        int size = 0;
        if (m_groupSubCC != null)
        {
            synchronized(m_syncObj){
                // The pending-offload count drops in both branches, even when offloading is
                // refused and 0 is returned.
                m_msgsToBeAddedToOffloadedQueue--;
            }
            size = m_groupSubCC.enqueueOffloaded(mgram, offloadConfirmOpIdx);
            return size;
        }
        synchronized(m_syncObj)
        {
            m_msgsToBeAddedToOffloadedQueue--;
            if (!m_delegator.okToOffloadMessages()) {
                m_delegator.checkFTDNotifyEventRequired(false);
                return 0;
            }
            size = m_outQueue.getOffloadedPubSubQueue().enqueue(mgram, offloadConfirmOpIdx);
            // The restorer is checked under the same lock as the enqueue, so the enqueued message
            // is seen.
            startOffloadedMsgRestorer();
        }
        return size;
    }
    
    /**
     * Start's a OffloadedMsgRestorer thread for this base client context if one is not already running
     */
    protected void startOffloadedMsgRestorer()
    {
        synchronized (m_syncObj)
        {
            if (okToRestoreOffloadedMessages())
            {
                //check if existing thread has exited
                if (m_offloadedMsgRestorer != null && !m_offloadedMsgRestorer.isAlive()) {
                    m_offloadedMsgRestorer = null;
                    m_delegator.checkFTDNotifyEventRequired(false);
                }
                if (m_offloadedMsgRestorer == null) {
                    m_offloadedMsgRestorer = new OffloadedMsgRestorer(m_delegator, s_reg.getMsgSaver());
                    m_offloadedMsgRestorer.start();
                    m_groupOffloadCancelled = false;
                }
                // Any thread waiting on m_syncObj is woken even if a restorer was already running.
                m_syncObj.notifyAll();
            }
        }
    }

    public OffloadedPubSubMessage dequeueOffloaded()
    {
        OffloadedPubSubMessage offloadedMsg = null;

        synchronized(m_syncObj)
        {
            // dequeue from the offloaded pub-sub queue.
            offloadedMsg = m_outQueue.getOffloadedPubSubQueue().dequeue();

            if (offloadedMsg == null) {
                m_delegator.checkFTDNotifyEventRequired(false);
            }

            // Waiters on m_syncObj are woken once the offloaded queue has drained.
            if(m_outQueue.getOffloadedPubSubQueue().isEmpty()) {
                m_syncObj.notifyAll();
            }
        }
        return offloadedMsg;
    }

    public int completeOffloadedMessageRestore(OffloadedPubSubMessage offloadedMsg)
    {
        synchronized(m_syncObj)
        {
            return m_outQueue.getOffloadedPubSubQueue().completeMessageRestore(offloadedMsg);
        }
    }

    public MsgInfo retrieveBatch(long batchID)
    {
        MsgInfo result = null;
        synchronized(m_batchIDTable)
        {
            // Removing the entry means a batch can be retrieved only once; an unknown id yields
            // null.
            result = (MsgInfo)m_batchIDTable.remove(new Long(batchID));
        }
        return result;

    }

    public int batch(IMgram m, Label opts, PublishLimiter pubLimiter)
    {

        // Remote nodes, remote brokers and interbroker contexts bypass batching.
        if(m_delegator.isRemoteNode() || m_delegator.isRemoteBroker() || m_delegator.isInterbroker())
        {
            return m_delegator.send(m, opts, pubLimiter);
        }

        long batchIDL = m.getBrokerHandle().getBatchId();
        // A batch id of -1 means the message is not batched and is sent directly.
        if(batchIDL != -1)
        {
            synchronized(m_batchIDTable)
            {
                Long batchID = new Long(batchIDL);
                MsgInfo info = (MsgInfo) m_batchIDTable.get(batchID);
                // The first message of a batch builds the batch mgram; later ones are added to it.
                // Nothing is sent here, and 0 is returned.
                if(info == null)
                {
                    info = new MsgInfo();
                    info.m_mgram = MgramFactory.getMgramFactory().buildBatchMgram(m);
                    info.m_mgram.getBatchHandle().setAtomic(false);
                    info.m_opts = opts;
                    info.m_pubLimiter = pubLimiter;
                    if(m.isGuarenteed())
                    {
                        // The mask keeps the low 48 bits of the sequence number; for example,
                        // 0x0001000000000005 becomes 5.
                        info.m_mgram.setGuarenteed(s_reg.getLogManager().allocSeqNo() & 0x0000ffffffffffffL);
                    }
                    m_batchIDTable.put(new Long(batchIDL), info);
                }
                else
                {
                    info.m_mgram.getOperationHandle().addMgram(m);
                }
            }
            return 0;
        }

        return m_delegator.send(m, opts, pubLimiter);
    }

    public void processExpiredMsgs() throws InterruptedException
    {
        Vector expiredMsgs = null;
        Vector tempExpiredMsgs = null;

        expiredMsgs = m_outQueue.getExpiredMsgs();

        synchronized(expiredMsgs)
        {
            // Take a copy of the expired messages and clear the list; the
            // copy is handed to the delegator outside the lock.
            if(!expiredMsgs.isEmpty())
            {
                // The list is copied and cleared under its lock so the handler runs without
                // holding it, and each expired message is handed over once.
                tempExpiredMsgs = (Vector)expiredMsgs.clone();
                expiredMsgs.removeAllElements();
            }
        }

        if(tempExpiredMsgs != null)
            m_delegator.handleExpiredMsgs(tempExpiredMsgs);
    }

    private int sendQmsg(IMgram m, Label opts, PublishLimiter pubLimiter)
    {
        synchronized(m_syncObj)
        {
            // A null message returns 2, the same status used for a duplicate tracking number.
            if(m == null)
                return 2;

            if(DEBUG)
                debug(m_delegator + "got queue message to " +
                      (m.isSecure() ? m.getBrokerHandle().getLocalQueueName() : m.getSubject().toString()));

            try
            {
                // Per the debug text, -1 and 0 are disconnected or unregistered, 1 and 2 are
                // stopped or pending reconnect, and 6 to 8 are started. Any other state throws.
                switch(m_state)
                {
                    case -1:
                    case 0:
                        if(DEBUG)
                            debug(m_delegator + " DISCONNECTED or UNREGISTERED - rejecting the sent queue message");
                        return 1;
                    case 1:
                    case 2:
                        if(DEBUG)
                            debug(m_delegator + " STOPPED or PENDING_RECONNECT - rejecting the sent queue message");
                        // Non-stop messages are queued even while the context is stopped or
                        // pending reconnect.
                        if(opts.isNonStop())
                        {
                            m_outQueue.enqueue(m, pubLimiter);
                            break;
                        }
                        return 1;
                    case 6:
                    case 7:
                    case 8:
                        if(DEBUG)
                            debug(m_delegator + " STARTED - sending the queue message to out queue");
                        m_outQueue.enqueue(m, pubLimiter);
                        break;
                    default:
                        throw new EAssertFailure(m_delegator + ": invalid state in send(): " + m_state);
                }
                if(DEBUG)
                    debug(m_delegator + " accepted mgram" +
                          (m.isSecure() ? m.getBrokerHandle().getLocalQueueName() : " to " + m.getSubject().toString()));
                return 0;
            }
            catch(EDuplicateKey e)
            {
                // A duplicate is logged as an assert failure but not thrown; the caller sees 2.
                Throwable t = new EAssertFailure(m_delegator + ": duplicate tracking number: " +
                                                 m.getGuarenteedTrackingNum());
                BrokerComponent.getComponentContext().logMessage(t, 1);
                return 2;
            }
        }
    }
    
    /**
     * "Can Be Sent" API for checking queue and push admission control rules for a message
     * 
     * @param m
     * @param opts
     * @param pubLimiter
     */
    public int canBeSent(IMgram m, Label opts, PublishLimiter pubLimiter)
    {
    	return sendInternal(m, opts, pubLimiter, true, null);
    }
  
    /**
     * Queues a message for this client according to the state of the client.
     * 
     * @param msg IMgram to process.
     * @param opts Label of properties to process the message with.
     * @param checkRoomOnly
     * @return int indicating status 0=ok, 1=rejected, 2=discard
     *         3=deferred, 4=offloaded.
     */
    private int sendInternal(IMgram msg, Label opts, PublishLimiter pubLimiter, boolean checkRoomOnly, 
				     GroupMsgAllocationEvt xoGroupEvt)
    {
        try
        {
            
            // The proxy is frozen before m_syncObj is taken. The finally block unfreezes it, so
            // every return path releases it.
            if (m_delegator.getProxyingHandle() != null) 
                m_delegator.getProxyingHandle().freezeProxy();

            synchronized (m_syncObj)
            {                
                if (msg == null) return 2;

                if (DEBUG)
                    debug(m_delegator + " got mgram type " + msg.getType() + " to "
                        + (msg.isSecure() ? "" : msg.getSubject().toString()));

                // A route limit of 0 means the message may travel no further, so it is discarded.
                int rte = msg.getRouteLimit();
                if (rte == 0) 
                    return 2;

                // Interbroker contexts drop messages that InterbrokerHook marks for discard, based
                // on this id, the sender and the route limit.
                if (m_delegator.isInterbroker() &&
                    InterbrokerHook.isDiscardMessage(m_id, msg.getBrokerHandle().getSenderID(), rte))
                    return 2;

                IXOnceHandle xoh = m_delegator.getXOnceHandle();
                // Messages the xonce handle reports as DNR count as accepted (0) but are not
                // queued.
                if (xoh != null && xoh.isDNR(msg)) {                   
                    return 0;
                }


                boolean isGuar = msg.isGuarenteed();

                // Persistent guaranteed messages replayed from the log are discarded if already
                // acknowledged. Multi-subject messages have their acknowledged subjects filtered
                // out.
                if (isGuar && msg.getBrokerHandle().isFromLog() && msg.isJMSPersistent()) {

                    /* discard if already acknowledged, filter acknowledged subjects of multisubject */
                    if (m_delegator.getGuarDoubtManager().wasMessageAcknowledged(msg.getGuarenteedTrackingNum()))
                        return 2;

                    if (msg.hasSubject() && msg.getSubject().isMultiSubject())
                        m_delegator.getGuarDoubtManager().filterAckedSubjectTrackings(msg);
                }

                // ----------------------------------------------------
                // in states 1 and 2, guaranteed messages go onto the pending/reconnect
                // queue if nothing is offloaded and there is room

				if (((m_state == 1) || (m_state == 2)) 
					&& !opts.isNonStop() && msg.isGuarenteed() 
					&& (m_outQueue.getOffloadedPubSubQueue().isEmpty(msg.getPriority(), 
						msg.getBrokerHandle().getSenderID())
					   ) && (m_outQueue.hasRoomForPendingReconnect(msg)
							 ) && !m_delegator.isGroupSubscription() 
                             && !m_delegator.isGroupSubscriptionMember()
							 && xoGroupEvt == null
						)
				{
					switch (m_state)
					{
						case 1:
						case 2:
							m_outQueue.addPendingReconnect(msg);
							return 0;

						default:
						break;
					}					
				}
 

                // forward through the proxying handle when another broker is active for this client
                if ((m_delegator.getProxyingHandle() != null) && 
                    InterbrokerHook.isSet() && 
                    (m_delegator.getCWADSActiveBroker() != null) && 
                    (m_delegator.getCWADSActiveBroker() != m_delegator))
                {			
                    // When a group subscription context is set, the message is handed back to the
                    // group instead of being forwarded.
                    if (m_groupSubCC != null) {
                        if (DEBUG_UNEXPECTED) debug("Sending forwarded remote message back to group: " + msg.getGuarenteedTrackingNum());
                        m_groupSubCC.processGroupMemberMgram(msg, pubLimiter, m_delegator, false, false, false);
						return 0;
                    }
                    else
                    {
                        if (DEBUG) debug("forwarding mgram.");

                        int ret = m_delegator.getProxyingHandle().forward(msg, opts, pubLimiter);

                        switch (ret) {
                            // There is no break here, so a deferred result (3) also runs the
                            // notifySave of case 1. In state 6 it is first counted against the
                            // restore flow controller: one per message, or getBatchSize() for type
                            // 27.
                            case 3: 
								if (m_state == 6 && Config.THROTTLE_PUBS_DURING_RESTORE) {
									if (msg.getType() != 27)
										s_initRestoreFC.updatePubCount(m_delegator, pubLimiter, 1);
									else
										s_initRestoreFC.updatePubCount(m_delegator, pubLimiter,
											msg.getBatchHandle().getBatchSize());
							    }
							case 1:
							   // notify save for the forwarded message
							   m_delegator.notifySave(msg,false);
							   return ret;
							   
							// Other forward results are returned without a save notification.
							default:  
                               return ret;
                        } //end case       
                    }        
                }
        if (DEBUG) 
            debug("sending mgram");
				    // ------------------------------------------------
				    // queue message for client depending on state -
        try {
				    switch (m_state)
				    {
						case -1:
						    if (DEBUG) debug("UNREGISTERED - discarding mgram");
						    return 2;
					
						// While disconnected, guaranteed non-discardable messages are rejected
						// (1). A checkRoomOnly probe skips the save notification.
						case 0:
						    if (!msg.isDiscardable() && msg.isGuarenteed())
						    {
								if (DEBUG) debug("DISCONNECTED - rejecting mgram");
								if (!checkRoomOnly)
								{
									m_delegator.notifySave(msg, false);
								}
								return 1;
						    }

						    if (DEBUG) debug("DISCONNECTED - discarding mgram");

						    return 2;

						case 1:
						    if (opts.isNonStop())
								m_outQueue.enqueue(msg, pubLimiter);
						    else
						    {
						    	if (!msg.isDiscardable() && msg.isGuarenteed()) 
                                {
						    	    if (!checkRoomOnly)
				    	    		{
						    	    	m_delegator.notifySave(msg, false);
				    	    		}
						    	    return 1;
                                }
                            
                                return 2;
						    }
						    break;
					
						case 2:
						    if (opts.isNonStop())
								m_outQueue.enqueue(msg, pubLimiter);
						    else
						    {
						    	if (msg.isDiscardable())
						    	{
									if (DEBUG) debug("STOPPED - discarding mgram");

								    return 2;
						    	}
						    	else if (msg.isGuarenteed() || xoGroupEvt != null)
						    	{
									if (DEBUG) debug("STOPPED - deferring mgram");
									if (!checkRoomOnly)
									{
										m_delegator.notifySave(msg, false);
									}
									return 3;
						    	}
                            
								// Save non-guaranteed msg if preserve config on
								if (Config.PRESERVE_NON_DURABLE_WHEN_STOPPED)
								{
								    // non durable message
								    m_outQueue.enqueue(msg, pubLimiter, opts);
									break;
								}

								if (DEBUG) debug("STOPPED - discarding mgram");

								return 2;
						    }
						    break;
					
						case 3:
						    if (opts.isNonStop())
							m_outQueue.enqueue(msg, pubLimiter);
						    else
						    {
								if (msg.isGuarenteed() && !msg.isDiscardable())
								{
								    if (DEBUG) debug("INIT_REMOTE_RESTORE - deferring mgram");
								    if (!checkRoomOnly)
								    {
								    	m_delegator.notifySave(msg, false);
								    }
								    return 3;
								}
							
								if (DEBUG) debug("INIT_REMOTE_RESTORE - discarding mgram");
								return 2;
						    }
						    break;

						case 4:
							if (DEBUG) debug("FINAL_REMOTE_RESTORE - to wait queue if not nonstop");
							if (opts.isNonStop())
								m_outQueue.enqueue(msg, pubLimiter);
							else
							{   
								if (msg.isDiscardable())
								{
									if (DEBUG) debug("FINAL_REMOTE_RESTORE - discarding mgram");

									return 2;
								}

								// In this state only messages sent by the restoring broker go to
								// the wait queue. Messages from other senders, xo group sends, and
								// all messages when no restoring broker is known are deferred with
								// 3.
								if ((xoGroupEvt != null) ||
										(m_delegator.getCWADSRestoringBroker() == null) ||
										(m_delegator.getCWADSRestoringBroker().getId() != msg.getBrokerHandle().getSenderID()))
								{
									if (DEBUG) debug("FINAL_REMOTE_RESTORE - deferring mgram :");
									if (!checkRoomOnly)
									{
										m_delegator.notifySave(msg, false);
									}
									return 3;

								}
								else
								{
									if (DEBUG) debug("FINAL_REMOTE_RESTORE - accepting mgram from restoring" 
											+ " broker " + "into wait queue.");
								}

								// A nonzero result is returned to the caller as is. On 4
								// (offloaded), trackings are assigned before notifySave, and the
								// offload counter is raised.
								int ret1 = m_outQueue.enqueueWaitOrOffload(msg, pubLimiter, opts, checkRoomOnly);
								if (ret1 != 0) 
                                {
									/* offloaded: assign trackings and notify save */
									if (ret1 == 4) {
										// Trackings must be set before the save notification for
										// the offloaded message.
										setDbTracking(msg);
										m_delegator.notifySave(msg,false);
	                                    m_msgsToBeAddedToOffloadedQueue++;
										m_delegator.checkFTDNotifyEventRequired(true);
									}
								    return ret1;
                                }
							}
							break;

						case 5:
						    if (opts.isNonStop())
								m_outQueue.enqueue(msg, pubLimiter);
						    else
						    {
								if (msg.isDiscardable())
								{
								    if (DEBUG) debug("RESTORING_BROKER_STARTED - discarding mgram");

								    return 2;
								}

                                if ((xoGroupEvt != null) ||
                                    (m_delegator.getCWADSRestoringBroker() == null) ||
                                    (m_delegator.getCWADSRestoringBroker().getId() != msg.getBrokerHandle().getSenderID()))
							    {
							    	if (DEBUG) debug("RESTORING_BROKER_STARTED - deferring mgram:");
							    	if (!checkRoomOnly)
								    	m_delegator.notifySave(msg, false);

							    	return 3;
							    }
                                
                                if (DEBUG) debug("RESTORING_BROKER_STARTED - accepting mgram from restoring broker into out queue");
                                
								/* Accept message from Restoring Broker */
                                int ret1 = m_outQueue.enqueueOrOffload(msg, pubLimiter, opts, checkRoomOnly);
                                if (ret1 != 0) 
                                {
									/* offloaded: assign trackings and notify save */
									if (ret1 == 4) {
										setDbTracking(msg);
	                                    m_delegator.notifySave(msg,false);
	                                    m_msgsToBeAddedToOffloadedQueue++;
										m_delegator.checkFTDNotifyEventRequired(true);
									}
								    return ret1;
                                }
							}
							break;

						case 6:
						    if (opts.isNonStop())
								m_outQueue.enqueue(msg, pubLimiter);
						    else
						    {
                                // discard discardable messages
								if (msg.isDiscardable())
								{
								    if (DEBUG) debug("INIT_RESTORE - discarding mgram");

								    return 2;
								}
								
								// Check if non-guar msg should be queued

								if (!msg.isGuarenteed() && xoGroupEvt == null)
								{
								    if (Config.PRESERVE_NON_DURABLE_WHEN_STOPPED)
									{
									    m_outQueue.enqueue(msg, pubLimiter, opts);
										break;
									}

									if (DEBUG) debug("INIT_RESTORE - discarding mgram");

									return 2;
								}
                        
                        // defer the remaining messages
                        if (DEBUG) debug("INIT_RESTORE - deferring mgram");

                        if (!checkRoomOnly)
                            m_delegator.notifySave(msg, false);

                        // This if/else has no braces. Only the type check belongs to the throttle
                        // condition, and the return below always runs.
                        if (Config.THROTTLE_PUBS_DURING_RESTORE)
							if (msg.getType() != 27)
								s_initRestoreFC.updatePubCount(m_delegator, pubLimiter, 1);
							else
								s_initRestoreFC.updatePubCount(m_delegator, pubLimiter,
									msg.getBatchHandle().getBatchSize());
                        return 3;

                    }
                    break;

                    case 7:
                        if (DEBUG) debug("FINAL_RESTORE - to wait queue if not nonstop");

                        if (opts.isNonStop())
                            m_outQueue.enqueue(msg, pubLimiter);
                        else
                        {
                            if (msg.isDiscardable())
                            {
                                if (DEBUG) debug("FINAL_RESTORE - discarding mgram");

                                return 2;
                            }
							if (!msg.isGuarenteed())
							{
								if (Config.PRESERVE_NON_DURABLE_WHEN_STOPPED)
								{
									m_outQueue.enqueue(msg,pubLimiter,opts);
									break;
								}
								if (DEBUG) debug("FINAL_RESTORE - discarding mgram");
								return 2;
							}
							// xo group sends are deferred here without a save notification.
							if (xoGroupEvt != null)
							{
								if (DEBUG) debug("FINAL_RESTORE xo Group Send - deferring mgram");
								return 3;
							}
							int ret1 = m_outQueue.enqueueWaitOrOffload(msg,pubLimiter,opts,checkRoomOnly);
							if (ret1 != 0)
							{
									/* offloaded: assign trackings and notify save */
									if (ret1 == 4) {
										setDbTracking(msg);
 					                    m_delegator.notifySave(msg,false);
 					                    m_msgsToBeAddedToOffloadedQueue++;
										m_delegator.checkFTDNotifyEventRequired(true);
									}
				                return ret1;
							}
						}
						break;


					case 8:
					{
					    if (DEBUG)
							debug("STARTED - to out queue");
					    // Interbroker clients go through performInterbrokerDelivery, which may
					    // split batches.
					    if (m_delegator.isInterbroker())
					    {
							int ret = performInterbrokerDelivery(msg, pubLimiter, checkRoomOnly, xoGroupEvt);
							if (ret != 0) return ret;
					    }
					    else  
					    {
						    int ret1 = m_outQueue.enqueueOrOffload(msg, pubLimiter, opts, checkRoomOnly);
						    if (ret1 != 0)
						    {
						    	/* offloaded: assign trackings and notify save */
						    	if (ret1 == 4) {
									setDbTracking(msg);
 					                m_delegator.notifySave(msg,false);
 					                m_msgsToBeAddedToOffloadedQueue++;
									m_delegator.checkFTDNotifyEventRequired(true);
						    	}
					            return ret1;
						    }
					    }
					}
					break;

                    // Any state outside -1..8 throws. This is not caught by the EDuplicateKey
                    // handler, but the finally block still runs.
                    default:
						throw new EAssertFailure(m_delegator +
													": invalid state in send(): " + m_state);
				    }
					
					if (DEBUG) debug("accepted mgram" + 
							 (msg.isSecure() ? "" : " to " + msg.getSubject().toString()));

					return 0;
					}
					catch (EDuplicateKey ek)
					{
						// A duplicate tracking number from the queue is logged as an assertion
						// failure, and the message is discarded (2) rather than thrown.
						Throwable t = new EAssertFailure(m_delegator + 
														 ": duplicate tracking number: " +
														 msg.getGuarenteedTrackingNum());
					  
						BrokerComponent.getComponentContext().logMessage(t, 1);
						return 2;
					}
			
			} // end - synchronized (m_syncObj)
		}
		finally
		{
			// Every exit of sendInternal, including early discards, reaches this point. A
			// checkRoomOnly probe leaves the dispatch count alone. A type 27 message not marked as
			// a batched publish counts as its batch size. For example, a count of 5 minus a batch
			// of 3 leaves 2.
			if (!checkRoomOnly && maintainsPubDispatchCount()) {
				int dispatchIncrement = 1;
				if (msg.getType() == 27 && 
					!msg.getBrokerHandle().isBatchedPublish()) {
					dispatchIncrement = msg.getBatchHandle().getBatchSize();
				}
				synchronized(m_dispatchCountSyncObject)
				{
					int orig = m_dispatchCount;
					m_dispatchCount -= dispatchIncrement;
					// Going below zero is reported and clamped. For example, a count of 2 minus a
					// batch of 3 gives -1, which is logged and reset to 0, and waiters are woken.
					if (m_dispatchCount < 0)
					{
						IClientContext publisher = null;
						if (pubLimiter != null)
							publisher = pubLimiter.getPublisherCC();
						
						debugNegativeDispatchCount(orig, dispatchIncrement, publisher, msg);
						m_dispatchCount = 0;
					}
					if (m_dispatchCount == 0) {
						m_dispatchCountSyncObject.notifyAll();
					}
				}
			}
			
			if (m_delegator.getProxyingHandle() != null)
				m_delegator.getProxyingHandle().unfreezeProxy();
		}
	}

    /**
     * Queues a message for an interbroker client, splitting non-atomic
     * batches into their single messages.
     * 
     * @param msg IMgram
     * @param pubLimiter PublishLimiter
     * @param xoGroupEvt GroupMsgAllocationEvt if applicable
     * @return int with status of message queued.
     * @throws EDuplicateKey
     */
    private int performInterbrokerDelivery(IMgram msg, PublishLimiter pubLimiter, 
        boolean checkRoomOnly,GroupMsgAllocationEvt xoGroupEvt)
        throws EDuplicateKey
    {            
        boolean isBatchAtomic = false;
        boolean isLB = false;
        boolean isBatch = false;

        // Type 27 is treated as a batch. Type 25 with operation 13 or 14 carries a batch as the
        // first element of its mgram list.
        if (msg.getType() == 27)
        {
            isBatchAtomic = msg.getBatchHandle().isAtomic();
            isBatch = true;
        }
        else if (msg.getType() == 25 &&
                 (msg.getOperationHandle().getOperationType() == 14 ||
                  msg.getOperationHandle().getOperationType() == 13))
        {
            IMgram subMgram = (IMgram)msg.getOperationHandle().getMgramList().get(0);

            if (subMgram.getType() == 27)
            {
                isBatchAtomic = subMgram.getBatchHandle().isAtomic();
                isLB = true;
                isBatch = true;
            }
        }

        // xo Group messages are queued as a whole
        if (xoGroupEvt != null)
        {
            if (isBatch && DEBUG_UNEXPECTED)
            {
                debug("Unexpected xo group batch send: " + MgramTrace.diagnosticString(msg));
            }
            
            // xo group messages are queued whole, even when they are batches.
            return m_outQueue.enqueueXOnceGroupMessage(msg, pubLimiter, null,  xoGroupEvt);
        }

        //Batch processing
        if (isBatch && !isBatchAtomic)
        {
            IMgram batchMgram = null;

            if (isLB)
            {
                //batch carried inside the operation mgram
                batchMgram = (IMgram)msg.getOperationHandle().getMgramList().get(0);
            }
            else
            {
                batchMgram = msg;
            }

            Iterator iter = batchMgram.getBatchHandle().getBatchIterator();

            while(iter.hasNext())
            {
                IMgram result = null;

                if (isLB)
                {
                    IMgram subMgram = (IMgram) iter.next();
                    result = MgramFactory.getMgramFactory().buildLBSTargetMessage(subMgram,
                                                msg.getOperationHandle().getOperationType(),
                                                msg.getRawBody(),
                                                msg.getBodyLength());
                    
                    /* copy group subscription context id to the resulting message */
                    long gscc = msg.getBrokerHandle().getGroupSubscriptionCC();
                    // A value of -1 means no group subscription context id is copied.
                    if (gscc != -1)
                        result.getBrokerHandle().setGroupSubscriptionCC(gscc);
                    
                    result.getOperationHandle().setOperationType(msg.getOperationHandle().getOperationType());

                    // Each split message that came from a guaranteed message gets its own new
                    // sequence number. The mask keeps only the low 48 bits.
                    if (msg.isGuarenteed())
                        result.setGuarenteed(s_reg.getLogManager().allocSeqNo() & 0xffffffffffffL);
                    
                    result.setRouteLimit(msg.getRouteLimit());
                }
                else
                {
                    result = (IMgram) iter.next();
                }

                int res = m_outQueue.enqueueOrOffload(result, pubLimiter, null, checkRoomOnly);

                // Delivery stops at the first nonzero result. Messages of the batch queued before
                // that point stay queued.
                if (res != 0) {
                    return res;
                }
            }
            
            // An empty batch returns 0 and queues nothing.
            return 0;
        }

        // Atomic batches and non-batch messages are queued whole, with no options.
        int ret1 = m_outQueue.enqueueOrOffload(msg, pubLimiter, null, checkRoomOnly);
        
        return ret1; 
    }

    /**
	 * Set the dbtracking number from the shared pool of sequence numbers
	 * 
	 * @param msg
	 */
	protected void setDbTracking(IMgram msg) 
	{
		boolean needsDbTracking = false;
		boolean needsSubjectTracking = false;
		int trackingNumbersNeeded = 0;
		if (msg.getType() != 27)
		{
			needsDbTracking = !msg.getBrokerHandle().isDbTrackingSet();
			needsSubjectTracking = msg.hasSubject() && msg.getSubject().isMultiSubject()	
				&& !msg.getSubject().hasSubjectTracking();
			
			if (needsDbTracking)
				trackingNumbersNeeded++;

			if (needsSubjectTracking)
				trackingNumbersNeeded += msg.getSubject().getMultiSubjectCount();

			// Nothing is allocated when the message already has all its trackings.
			if (trackingNumbersNeeded > 0)
			{
				// One contiguous block is allocated per message. For example, a missing db
				// tracking plus 3 subjects needs 4 numbers. Both setters receive the block's
				// start, masked to 48 bits.
				long logSeqNo = s_reg.getLogManager().allocMultipleSeqNos(trackingNumbersNeeded);
				if (needsDbTracking)
					msg.getBrokerHandle().setDbTracking(logSeqNo & 0xffffffffffffL);
				if (needsSubjectTracking)
					msg.getBrokerHandle().assignSubjectTrackingNumbers(logSeqNo & 0xffffffffffffL);
			 }
		 }
		 else // assign trackings to each message of the batch
		 {
			// For a batch, each contained message allocates its own trackings. The batch message
			// itself gets none.
			Iterator iter = msg.getBatchHandle().getBatchIterator();	  	
			IMgram subMgram = null;
								
			while (iter.hasNext()) 
			{
				trackingNumbersNeeded = 0;
				subMgram = (IMgram) iter.next();
				needsDbTracking = !subMgram.getBrokerHandle().isDbTrackingSet();
				needsSubjectTracking = subMgram.hasSubject() && subMgram.getSubject().isMultiSubject()	
					&& !subMgram.getSubject().hasSubjectTracking();
												
				if (needsDbTracking)
					trackingNumbersNeeded++;

				if (needsSubjectTracking)
					trackingNumbersNeeded += subMgram.getSubject().getMultiSubjectCount();

				if (trackingNumbersNeeded > 0)
				{
					long logSeqNo = s_reg.getLogManager().allocMultipleSeqNos(trackingNumbersNeeded);
		   			if (needsDbTracking)
						subMgram.getBrokerHandle().setDbTracking(logSeqNo & 0xffffffffffffL);
					if (needsSubjectTracking)
						subMgram.getBrokerHandle().assignSubjectTrackingNumbers(logSeqNo & 0xffffffffffffL);
				}
			 }
		}
	}


  /** queue a priority push request and notify the agent sender */
  public void sendPriorityPush(IMgram im, int pushopts, int priority)
  {
      m_outQueue.enqueuePriorityPush(im,pushopts,priority);
      informAgentSender();
  }

  /** queue a thru message for a local client and notify the agent sender */
  public void sendThrough(IMgram mg)
  {
      // Only local clients may take thru messages. A remote node context throws.
      if (m_isRemoteNode)
          throw new EAssertFailure(m_delegator +
                  ": sendThrough(IMgram) called for remote node CC");
      sendInternal(mg);
      informAgentSender();
  }

  /** enqueue the message only if the client is actively connected */
  private final void sendInternal(IMgram im)
  {
      synchronized (m_syncObj)
      {
          // When the client is not actively connected, the message is dropped without any notice.
          if (!m_delegator.isActivelyConnected())
              return;
          m_outQueue.enqueue(im);
      }
  }
  
  /**
   * Return whether it is OK to offload messages for this client, if received.
   */
  public boolean okToOffloadMessages()
  {
      // The volatile state is read once, so all four comparisons test the same value.
      int state = m_state;
      return (state == 8 || state == 7 || state == 5 || state == 4);
  }
    
  /**
   * Restoring offloaded messages is allowed only in states 8 and 5. Offloading is also allowed in
   * 7 and 4.
   */
  private boolean okToRestoreOffloadedMessages()
  {
      int state = m_state;
      return (state == 8 || state == 5);
  }
    
    /**
     * Return whether it is OK to unregister this client. If so, pending
     * queue messages are restored and the client is disconnected from the
     * queue proc.
     */
    public boolean okToUnregister()
    {
        boolean okToUnreg;
        synchronized (m_syncObj)
        {
            // Unregistering requires state 0, no subscriptions, no pending expired messages, and
            // no transaction participation.
            okToUnreg = (m_state == 0 && m_subscriptions.isEmpty() &&
                         m_expiredMsgsPendingCount == 0
                     && !s_txnmgr.isParticipantOfTxn(m_id)
                       );                         

            if (okToUnreg)
            {
                if (s_reg.getQueueProc() != null) 
                {
                    if (DEBUG) 
                        debug("-------> About to Unregister; Restoring pending " +
                              "queue messages " + m_delegator);
                                 
                    // Pending queue messages are restored before the client is disconnected from
                    // the queue proc. Both steps are skipped when there is no queue proc.
                    m_outQueue.restorePendingQmsgs();
                    s_reg.getQueueProc().disconnectClient(m_id);
                 }
            }
        }
        return okToUnreg;
    }

  public void releasePublishersBlockedOnDbSpace()
  {
    // if there are no subscriptions, publishers blocked on db space can be released
    boolean releasePublishers = false;

    synchronized (m_syncObj)
    {
      // Blocked publishers are released only when no subscriptions remain.
      if (m_subscriptions.isEmpty())
      {
        releasePublishers = true;
        m_outQueue.dbSpaceReleaseBlockedPublishers();
      }
    }

    // -- called outside of the synchronized block
    if (releasePublishers)
    {
      s_reg.getBrokerDatabase().releaseClientBlockedOnDbSpace(m_delegator);
    }
  }
    /**
     * Throttles the publisher for db space only when it is not a management app and offloading
     * cannot take its load. If offloading is allowed and the offloaded pub/sub queue holds nothing
     * from this publisher, it returns false. A null limiter or publisher also gives false.
     */
    public boolean dbSpaceFlowControlPublisher(progress.message.broker.PublishLimiter pubLimiter)
    {
        if (pubLimiter == null)
            return false;

        IClientContext publisher = pubLimiter.getPublisherCC();
        if (publisher == null)
            return false;
        boolean didFC = false;
        synchronized (m_syncObj)
        {
            if (BrokerComponent.isManagementAppId(publisher.getAppid()))
            {
                didFC = false;
            }
            else if (m_delegator.okToOffloadMessages() && m_outQueue.getOffloadedPubSubQueue().isEmpty(publisher.getId()))
            {
                didFC = false;
            }
            else
            {
                m_outQueue.dbSpaceFlowControlPublisher(pubLimiter);
                didFC = true;
            }
        }
        return didFC;
    }
    
    /**
     * This is the converse of the db-space case: it throttles only when offloading is allowed and
     * the offloaded queue already holds this publisher's messages.
     */
    public boolean flowToDiskFlowControlPublisher(progress.message.broker.PublishLimiter pubLimiter)
    {
        if (pubLimiter == null)
            return false;

        IClientContext publisher = pubLimiter.getPublisherCC();
        if (publisher == null)
            return false;
        boolean didFC = false;
        synchronized (m_syncObj)
        {
            if (BrokerComponent.isManagementAppId(publisher.getAppid()))
            {
                didFC = false;
            }
            else if (!m_delegator.okToOffloadMessages() || m_outQueue.getOffloadedPubSubQueue().isEmpty(publisher.getId()))
            {
                didFC = false;
            }
            else
            {
                m_outQueue.flowToDiskFlowControlPublisher(pubLimiter);
                didFC = true;
            }
        }
        return didFC;
    }
    
    /**
     * Called once per finished save. Group subscription members, and group-subscription messages
     * reaching a non-group context, return the current count without changing any counter.
     */
    public int msgSaveDone(IMgram message, boolean postponedSave)
    {
        if (m_delegator.isGroupSubscriptionMember())
            return m_msgSavesInProgress;
        
        // A value of -1 means the message does not belong to a group subscription. Such messages
        // are counted only by the group subscription context itself.
        if (message.getBrokerHandle().getGroupSubscriptionCC() != -1
                && !m_delegator.isGroupSubscription())
        {
            return m_msgSavesInProgress;
        }
        
        boolean forRemoteBroker =
            InterbrokerHook.isSet() && InterbrokerHook.isNeighbor(message.getBrokerHandle().getSenderID());

        // This local shadows the field, so the value returned is the count read under the lock
        // rather than a later value changed by another thread. The early returns above still read
        // the field.
        int m_msgSavesInProgress;
        synchronized (m_syncObj)
        {
            if (postponedSave)
                m_msgPostponedSavesInProgress--;
            if (forRemoteBroker && m_delegator.isDurable())
                m_msgSavesForRemoteBrokerInProgress--;
            // Saves that began before the wait queue are counted down only in state 7, or in state
            // 4 for remote-broker messages. In other states this counter is left unchanged.
            if (m_msgSavesBeforeWaitQueueInProgress > 0)
            {
                int state = m_state;
                boolean relevant = false;
                if (state == 7)
                {
                    m_msgSavesBeforeWaitQueueInProgress--;
                    relevant = true;
                }
                else if (state == 4 && forRemoteBroker)
                {
                    m_msgSavesBeforeWaitQueueInProgress--;
                    relevant = true;
                }

                if (relevant)
                {
                    // For a batch (type 27), the sequence number of its last sub-mgram is used so
                    // that the maximum covers the whole batch.
                    long seqNo = -1;
                    if (message.getType() != 27)
                    {
                        seqNo = message.getBrokerHandle().getSequenceNumber();
                    }
                    else
                    { 
                        // Batch should contain at least one mgram.
                        IMgram lastSubMgram = (IMgram) message.getOperationHandle().getMgramList().getLast();
                        seqNo = lastSubMgram.getBrokerHandle().getSequenceNumber();
                    }
                    m_maxSeqNoSavedBeforeWaitQueue = Math.max(m_maxSeqNoSavedBeforeWaitQueue, seqNo);
                }

                // When the last such save ends in state 4 or 7, the restorer is handed the highest
                // sequence number saved, and the maximum resets to -1 for the next round.
                if (m_msgSavesBeforeWaitQueueInProgress == 0
                        && (state == 7 || state == 4)
                        && m_msgRestorer != null)
                {
                    m_msgRestorer.setMaxDBSequenceNumber(m_maxSeqNoSavedBeforeWaitQueue);
                    m_maxSeqNoSavedBeforeWaitQueue = -1;
                }
            }
            // notifyAll wakes both waitForPostponedMessageSaves and
            // waitForPendingBeforeWaitQueueMessageSaves. A negative count means more completions
            // than counted saves, and it is raised as an assertion.
            this.m_msgSavesInProgress--;
            m_syncObj.notifyAll();
            if (this.m_msgSavesInProgress < 0)
                throw new EAssertFailure(m_delegator + ": Negative message save count");
            m_msgSavesInProgress = this.m_msgSavesInProgress;
        }
        return m_msgSavesInProgress;
    }

    /**
     * The PRQ recheck runs outside m_syncObj; only the wait for postponed saves holds it.
     */
    public void waitToStartRestore() throws InterruptedException
    {
        recheckPendingReconnectGuars();
        synchronized (m_syncObj)
        {
            waitForPostponedMessageSaves();
        }
    }

    /*
     * This method loops over all the PRQ messages and asks the delegator to recheck each one;
     * messages that fail the check are removed from the PRQ.
     */
    public final void recheckPendingReconnectGuars(){
    	// The PRQ is copied under the lock, then each message is rechecked without it, so
    	// delegator calls never run while holding m_syncObj. Each removal retakes the lock.
    	Iterator i;
    	synchronized(m_syncObj){
            if( m_outQueue.getPendingReconnectCount() == 0 )
                return;
    		ArrayList list = new ArrayList(m_outQueue.getPendingReconnectCount());
    		for( Iterator i1 = m_outQueue.getPendingReconnectGuars(); i1.hasNext(); ){
    			list.add( i1.next() );
    		}
    		i = list.iterator();
    	}
    	while( i.hasNext() ){
    		IMgram m = (IMgram) i.next();
	    	if( ! m_delegator.recheckRestoredMgram( m )  ){
	    		synchronized(m_syncObj){
	    		m_outQueue.removePendingReconnectGuar( m.getGuarenteedTrackingNum() );
	    		}
	    	}
    	}
    }
    public void waitToStartFinalRestore() throws InterruptedException
    {
        waitForPendingBeforeWaitQueueMessageSaves();
    }

    public void waitToStartFinalRemoteRestore() throws InterruptedException
    {
        synchronized (m_syncObj)
        {
            waitForPendingBeforeWaitQueueMessageSaves();
        }
    }
    
    /**
     * wait() releases m_syncObj. The loop re-tests the count because notifyAll also fires for
     * unrelated changes.
     */
    private void waitForPendingBeforeWaitQueueMessageSaves() throws InterruptedException
    {
        synchronized (m_syncObj)
        {
            while (m_msgSavesBeforeWaitQueueInProgress > 0)
            {
                m_syncObj.wait();
            }
        }
    }

    private void waitForPostponedMessageSaves() throws InterruptedException
    {
        synchronized (m_syncObj)
        {
            if (DEBUG_UNEXPECTED && m_msgPostponedSavesInProgress > 0) 
                debug("waitForPostponedMessageSaves: count= " + m_msgPostponedSavesInProgress + " cc= "  + m_delegator);
            while (m_msgPostponedSavesInProgress > 0)
            {
                m_syncObj.wait();
            }
        }
    }
    
    /*
     * This function does not grab the m_syncObj lock.
     */
    public synchronized long getPostponedMessageSaves()
    {
        return m_msgPostponedSavesInProgress;
    }
    
    /**
     * Both positions are reset and then moved to maxMessageId, keeping their post-reset seqno. For
     * example, 500 leaves both at id 500.
     */
    public void deletingAllMsgs(long maxMessageId)
    {
        // Record the highest deleted id and reset both restore positions past it.
        m_maxDeletedMsgId = maxMessageId;
        m_msgRestorePos.reset();
        m_remoteMsgRestorePos.reset();
        m_msgRestorePos.update(m_maxDeletedMsgId, m_msgRestorePos.getSeqno());
        m_remoteMsgRestorePos.update(m_maxDeletedMsgId, m_remoteMsgRestorePos.getSeqno());
    }
    
    /**
     * Get the highest message id that was passed to deletingAllMsgs().
     * @returns the high bound of the deleted messages or -1
     */
    public long maxDeletedMsgId()
    {
        return m_maxDeletedMsgId;
    }
    
    // Returns true if there has been a previous prepareToSend for this dispatchId.
    public boolean preparedToSend(long dispatchId)
    {
        return m_mergeTable.containsKey(dispatchId);
    }
    
    // Returns true if this is the first time prepareToSend was called for this dispatchId,
    // false otherwise.
    public final boolean prepareToSend(
        IMgram mg,
        Label label,
        boolean targeted,
        long dispatchId, 
        ISubject matchSubject)
    {
        ISubject subject = mg.getSubject();
        BaseClientContext.MergeScratchPad msp = (BaseClientContext.MergeScratchPad)m_mergeTable.get(dispatchId);
        boolean retval = true;
        boolean checkPermission = false;

        if(msp == null)
        {
            msp = new MergeScratchPad();
            retval = false;
            if (subject.isMultiSubject())
                msp.m_subjectFilter = new HashSet();
            checkPermission = Config.ENABLE_SECURITY;
        }
        else if( Config.ENABLE_SECURITY && subject.isMultiSubject() && (! msp.m_subjectFilter.contains(matchSubject)) ){
        	// must make sure there is permission to receive on this subject wrt this connection.
                checkPermission = true;
        }

        if (checkPermission)
        {
            Principal principal = null;
            // An interbroker client is authorized by its remote node's principal, and a missing
            // principal denies delivery.
            if (m_remoteNode != null)
            {
                principal = s_reg.getGSManager().getRemoteNodePrincipal(m_remoteNode);
                if (principal == null)
                {
                    return false;
                }
            }
            else
            {
                principal = m_secctx.getPrincipal();
                if (principal == null)
                {
                    Throwable t = new EAssertFailure("Null principal for client "  + m_secctx.getUid());
                    BrokerComponent.getComponentContext().logMessage(t, 1);
                    return false;
                }
            }
            
            // 2 = subscribe permission
            if (!Authorize.checkPermission(principal, matchSubject, 2))
            {
                if (DEBUG)
                    debug("Subscribe not allowed on: " + matchSubject);
                return false;
            }
        }
        
        // Merging only raises levels: guaranteed (2) over persistent (1) over non-persistent (0),
        // and non-stop once set stays set. For example, persistent, then guaranteed, then
        // non-persistent non-stop gives state 2 and non-stop 1.
        if (!retval)
        { 
            msp.m_nextMsgGuarState = label.isGuaranteed() ? 2 :
                                        (label.isPersistent() ? 1
                                            : 0);
            msp.m_nextMsgNonStop = label.isNonStop() ? 1 : 0;
            m_mergeTable.put(dispatchId, msp);
        }
        else
        { // Merge.
            if (msp.m_nextMsgNonStop == 0 && label.isNonStop())
                msp.m_nextMsgNonStop = 1;
            if (msp.m_nextMsgGuarState < 2 && label.isGuaranteed())
                msp.m_nextMsgGuarState = 2;
            if (msp.m_nextMsgGuarState == 0 && !label.isGuaranteed() && label.isPersistent())
                msp.m_nextMsgGuarState = 1;
        }
        // Recording the subject lets repeat matches on it skip the permission check.
        if (subject.isMultiSubject())
            msp.m_subjectFilter.add(matchSubject);
        return (!retval); // First time.
    }

    /**
     * The entry is removed here, so this succeeds once per dispatchId. The label comes from
     * s_mergeLabels[nonStop][guarState].
     */
    public final MergeScratchPad getMergeScratchPad(long dispatchId)
    {
        MergeScratchPad msp = (MergeScratchPad)(m_mergeTable.remove(dispatchId));
        if (msp != null)
        {
            msp.m_deliveryLabel = s_mergeLabels[msp.m_nextMsgNonStop][msp.m_nextMsgGuarState];
            return msp;
        }
        else
        {
            // This should not happen.
            throw new EAssertFailure(this + ": Merged delivery label not found!");
        }
    }


    
 // Merge scratch pad anchor entity
    final class MergeScratchPad
    {
        int m_nextMsgGuarState; // 0 - non-persistent; 1 - persistent; 2 - guaranteed
        int m_nextMsgNonStop; // 0 - false; 1 - true
        HashSet m_subjectFilter;
        Label m_deliveryLabel;
    }
    
    /**
     * Indexed [non-stop 0..1][guarantee state 0..2], matching the ranges of the MergeScratchPad
     * fields.
     */
    private static Label[][] s_mergeLabels = new Label[2][3];
    private static DebugObject m_notResumableTraceDebug;
    private static boolean m_done;
    
    public ClientContextMgramQueue getOutQueue()
    {
        return m_outQueue;
    }
    
    public IMgram getPendingGuar(long tracking)
    {
        return m_outQueue.getPendingGuar(tracking);
    }
    
 // Process restored messages from the MsgRestorer.
    public boolean addRestoredMgram(IMgram m, boolean durableSMORestore,
    		boolean fromRemoteBroker) 
        throws EDuplicateKey, InterruptedException
    {
        IMgram mgToSend = m;  //Original msg, its header is re-MAC'd below.
        boolean fromdb = m.getBrokerHandle().isFromDB(); 

        // NOTE: remove the LBS wrapper for non-interbroker clients.
        if (!m_delegator.isInterbroker())
            m = MsgSaver.removeLBSWrapper(m);

        if (mgToSend.isSecure())
        {
            try
            {
            // re-MAC the header with the message key for messages read from the db
            if (SecurityLogic.isMKeyMacHeader(mgToSend.getSecurity()) && fromdb)
            	mgToSend.getBrokerHandle().macHeaderWithMessageKey(m_mp);
            }
            catch (ESecurityGeneralException e)
            {
                throw new EAssertFailure(
                		"Caught ESecurityGeneralException while remac'ing the header");
            }
        }
        boolean retval = addRestoredMgramInternal(mgToSend,durableSMORestore, fromRemoteBroker);

        informAgentSender(); 

        return retval;
    }
   
    /**
     * The proxy stays frozen for the whole restore and is unfrozen in finally, so early returns
     * and exceptions also unfreeze it. Space is awaited before m_syncObj is taken, and the state
     * is rechecked under the lock because it may have changed meanwhile.
     */
    private boolean addRestoredMgramInternal(IMgram msg, boolean durableSMORestore,
    		boolean fromRemoteBroker) throws EDuplicateKey, InterruptedException 
    {
        // Don't confirm restore until we have room to accept the message.
    	try{    	
	        if (m_delegator.getProxyingHandle() != null)
	        	m_delegator.getProxyingHandle().freezeProxy();
	        
	        if (!m_delegator.waitForRestoreSpace(msg))
	        {
	            return false;
	        }
            synchronized (m_syncObj)
            {
                if (!checkRestoringState())
                    return false;

                IXOnceHandle xoh = m_delegator.getXOnceHandle();
                boolean isDNR = false;
                if (xoh != null)
                    isDNR = xoh.isDNR(msg);
                if( DEBUG )
                    debug(this + ": Restoring " + msg.getGuarenteedTrackingNum() + " from db");
                boolean onlyReleaseRemoteMsgs = false;
                // In states 3 and 4, only PRQ messages from a remote broker are released.
                switch (m_state)
                {
                    case 3:
                    case 4:
                    {
                        onlyReleaseRemoteMsgs = true;
                        break;
                    }
                }
                // Don't add guaranteed msgs that are already in the PRQ
                if (!isDNR
                        && (!msg.isGuarenteed() 
                                || msg.getType() == 27
                                || (m_restoringOffloaded) 
                                || !releasePendingReconnectGuars(msg, onlyReleaseRemoteMsgs) 
                                ))
                {
                    // make the incoming guar msg a successor.
                    msg = m_delegator.getGuarDoubtManager().makeSuccessorClone(msg);
                    if (!sendRestored(msg))
                        return false;
                }
                if (DEBUG) debug("Restore updated durableSMORestore: " + durableSMORestore + 
                		"fromRemoteBroker: " + fromRemoteBroker + " msg.getID(): " + msg.getID());
                // The restore position advances even for messages that were not delivered (DNR,
                // acked or found in the PRQ), so a later restore resumes past them. Durable
                // restores from a remote broker keep a separate position.
                if (!m_restoringOffloaded)
                {
                    // Update restore position even if message is not being delivered.
                	if( durableSMORestore && fromRemoteBroker )
                	{
                		m_remoteMsgRestorePos.update(msg);
                	}
                	else
                	{
                		m_msgRestorePos.update(msg);
                	}
                }
            }
	    
    	}finally{
            if (m_delegator.getProxyingHandle() != null)
            	m_delegator.getProxyingHandle().unfreezeProxy();
    	}
        return true;
    }

    /**
     * The flag is cleared in finally, so an interrupt or a state change during the wait also
     * clears it. Returns false once restoring is no longer allowed.
     */
    public final boolean waitForRestoreSpace(IMgram m) throws InterruptedException
    {
        synchronized (m_syncObj)
        {
        	try{
	            while (!m_outQueue.hasRoomForMgram(m, m.getLimiterSize()))
	            {
	                if (!checkRestoringState())
	                    return false;
	                m_waitingForRestoreSpace = true;
	                m_syncObj.wait();
	            }
        	}finally{
        		m_waitingForRestoreSpace = false;
        	}
            return true;
        }
    }

    /**
     * An offloaded restore may run only in states 5 and 8; a normal restore runs in states 3 to 7.
     */
    public final boolean checkRestoringState()
    {
		if( m_restoringOffloaded)
		{
    		switch (m_state)
    		{
	    		case 5:
                case 8:
	    		{
	    			return true;
                }
    		}
    		return false;
		}
		else
		{
        switch (m_state)
        {
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            {
                return true;
            }
        }
        return false;
    }
    }
    
    /**
     * A full release empties the PRQ and re-enqueues every message as a successor. With
     * onlyFromRemote, the live PRQ is walked and non-remote messages stay. Duplicates are dropped
     * from the PRQ without being enqueued.
     */
    public void releasePendingReconnectGuars(boolean onlyFromRemote)
    {
        boolean releasedSome = false;
    	ICCGuarDoubtManager dm = m_delegator.getGuarDoubtManager();
    	
    	Iterator msgs = null;
    	if (!onlyFromRemote)
    		msgs = m_outQueue.clearPendingReconnectGuars().values().iterator();
    	else
    		msgs = m_outQueue.getPendingReconnectGuars();
        while(msgs.hasNext())
        {
        	IMgram m = (IMgram)msgs.next();
        	if (onlyFromRemote && !m.getBrokerHandle().isFromRemoteBroker())
        	{
        		if (DEBUG) debug(this + ": Skipping release of non remote message during full release: " + m.getGuarenteedTrackingNum());
        		continue;
        	}

        	try
        	{
                if (DEBUG)
                    debug(this + ":" + m.getGuarenteedTrackingNum() + " Released from PRQ"
                            + ", succ=" + m.isSuccessor());
        		m = dm.makeSuccessorClone(m);
        		m_outQueue.enqueueRestored(m);
        		releasedSome = true;
        	}
			catch(EDuplicateKey edk)
			{
				// do nothing, just don't release this one
			}
			msgs.remove();
		}
		if (releasedSome)
		{
		    informAgentSender();
		}
    }

    /**
     * Releases guaranteed messages at the PRQ if they are included in the 
     * maxTracking recovered batch.
     * 
     * @param msg the restored message whose tracking is the maxTracking
     * @param onlyFromRemote release only messages from a remote broker
     * @return <code>true</code> if the maxTracking was found in the prq
     */
    private boolean releasePendingReconnectGuars(IMgram msg, boolean onlyFromRemote)
    {
        long maxTracking = msg.getGuarenteedTrackingNum();
        boolean trackingFound = false;
        boolean restore = false;
     	ICCGuarDoubtManager dm = m_delegator.getGuarDoubtManager();
     	Iterator msgs = m_outQueue.getPendingReconnectGuars();
     	while(msgs.hasNext())
     	{
    		IMgram m = (IMgram)msgs.next();
        	// Stopping at the first larger tracking only works if the PRQ iterates in ascending
        	// tracking order.
        	if( m.getGuarenteedTrackingNum() > maxTracking )
        		break;

        	if (onlyFromRemote && !m.getBrokerHandle().isFromRemoteBroker())
        	{
        		if (DEBUG) debug(this + ": Skipping release of non remote message: " + m.getGuarenteedTrackingNum());
        		continue;
        	}
        	
        	int size = m.getLimiterSize();
        	int prio = m.getPriority();

            if (DEBUG) debug(this + ":" + m.getGuarenteedTrackingNum() + " Released from PRQ");
            restore = true;
            if (m.getType() != 27)
            {
                if (m.getGuarenteedTrackingNum() == maxTracking)
                {
                    trackingFound = true;
                }
            }
            else
            {
                /* check batch messages */
                long batchTracking = m.getGuarenteedTrackingNum();
                // A batch covers the trackings after its own number up to its number plus its
                // size. For example, a batch at 100 with size 5 covers 101..105. With maxTracking
                // 103 it counts as found but stays in the PRQ because it is not yet complete; with
                // 105 it is released.
                if (maxTracking > batchTracking && maxTracking <= (batchTracking + m.getBatchHandle().getBatchSize()) )
                {
                    trackingFound = true;
                    if (maxTracking < (batchTracking + m.getBatchHandle().getBatchSize()))
                    {
                        restore = false;
                    }
                }
            } 
            
            if (restore)
            {
                /* preventing logevent from being overriden */
                if( trackingFound && ( m.getType() != 27 ))
                {
                     msg.getBrokerHandle().setLogEvent(m.getBrokerHandle().getLogEvent());
                     m = msg;
                }
                m = dm.makeSuccessorClone(m);
                
                try{
                    if (!sendRestored(m))
                        return false;
                }
                catch(EDuplicateKey edk)
                {
                    // do nothing, just don't release this one
                }
                catch (InterruptedException ie)
                {
                    Thread.currentThread().interrupt();
                    return false;
                }
                // An EDuplicateKey still drops the entry and frees its PRQ space. An interrupt
                // re-sets the thread's interrupt flag and returns before the removal, leaving the
                // message in the PRQ.
                msgs.remove();
                m_outQueue.freePendingReconnectSpace(size, prio);
            }     
     	}
     	return trackingFound;
    }
    
    /**
     * An acknowledged guaranteed non-batch message counts as sent without being enqueued. A
     * message forwarded by the proxying handle is not enqueued locally. Returns false when
     * restoring is no longer allowed or the CWADS active broker is disconnecting.
     */
    private final boolean sendRestored(IMgram msg)
            throws EDuplicateKey, InterruptedException
    {
        // if the message was acked then return true
        if (msg.isGuarenteed() && msg.getType() != 27)
        {
            if (m_delegator.getGuarDoubtManager().
                    wasMessageAcknowledged(msg.getGuarenteedTrackingNum()))
                return true;
            if (msg.hasSubject() && msg.getSubject().isMultiSubject())
                m_delegator.getGuarDoubtManager().filterAckedSubjectTrackings(msg);
        }

        if(m_delegator.getProxyingHandle() == null ||
        		!m_delegator.getProxyingHandle().forwardRestored(msg))
        {
            if( DEBUG )
                debug("restored message " + msg.getGuarenteedTrackingNum());
        
            if (!checkRestoringState())
                return false;
        
            // check the status of the new CWADS broker.
            // if disconnected, stop enqueueing message to the ProxyQueue.
            
            if(m_delegator.getProxyingHandle() != null){
            	IClientContext proxy = m_delegator.getCWADSActiveBroker();
            	if(proxy != null && proxy.getProxyHandle() != null){
            		if(proxy.isDisconnecting() || !proxy.isConnected()){
            			return false;
            		}
            	}
            }

            m_outQueue.enqueueRestored(msg);
            
            informAgentSender(); 
            
            if (DEBUG) debug("\nCWADS_DEBUG --- " + getAppid() + " enqueued restored mgram ******* " + msg);
            	
        }
        // During the initial restore (state 6), restored messages are counted per subscriber for
        // publisher throttling when configured, including forwarded ones.
        if (!m_restoringOffloaded && Config.THROTTLE_PUBS_DURING_RESTORE && m_state == 6)
        {
            s_initRestoreFC.updateSubCount(m_delegator);
        }        
        return true;
    }
    
    /**
     * An IndexOutOfBoundsException from the delegator is logged, not propagated.
     */
    public final void acknowledge(IMgram ack) throws InterruptedException
    {
        try {
            m_delegator.acknowledge(ack.getAckHandle().getTrackingNumber(), false, ack, null);
        } catch (IndexOutOfBoundsException e) {
            BrokerComponent.getComponentContext().logMessage(m_delegator + prAccessor.getString("STR061"), e, 2);
        }
    }
    
    public IMgram getPendingQMessage(long tracking)
    {
        synchronized (m_syncObj)
        {
            return m_outQueue.getPendingQmsg(tracking);
        }
    }
    
    /**
     * Returns the delegator for -1 or this client's own id, and null when the id is not
     * registered.
     */
    public IClientContext redirectAckForward(long clientID)
    {
        // check for a valid (forwarding) redirection
        if (clientID == -1 ||     // if this is set, there's is no forwarding. Simply ack.
            m_id == clientID ) // check if we have a client that  that is different than self.
            return m_delegator;

        // now get the other client from the registrar
        IClientContext outClient = null;
        try {
            outClient = s_reg.getClient(clientID);
        } catch (EClientNotRegistered e) {
            return null;
        }
        
        return outClient;
    }

    public void txnAcknowledge(long tracking, IMgram ack) throws InterruptedException
    {
        m_delegator.acknowledge(tracking, true, ack, null);
    }

    /*
     * Maps a new tracking number to the mgram tracking used for legacy subject acks.
     */
    public void addLegacySubjectAckMapping(long newTracking, long mgramTracking)
	    {
	    	if (DEBUG) debug(m_secctx.getAppid() + ":Adding Legacy Subject Ack: " + newTracking + " -> " + mgramTracking);
	    	m_legacySubjectTrackingMap.put(newTracking, new Long(mgramTracking));
	    }
	    
	    /**
	     * An empty map is replaced by the given table itself. Otherwise the entries are merged,
	     * with the given values overwriting equal keys. Waiters on the rebuild flag are woken.
	     */
	    public void setLegacySubjectAckMappings(LongHashTable mappings)
	 	{
	 		synchronized(m_syncObj)
	 		{
	 			if (m_legacySubjectTrackingMap.isEmpty())
	 			{
	 				m_legacySubjectTrackingMap = mappings;
	 				if (DEBUG) debug("Retrieved " + m_legacySubjectTrackingMap.size() + " mt trackings");
	 			}
	 			else
	 			{
	 				Enumeration e = mappings.keys();
	 				while(e.hasMoreElements())
	 				{
	 					Long key = (Long)e.nextElement();
	 					Long value = (Long)mappings.get(key.longValue());
	 					
	 					m_legacySubjectTrackingMap.put(key.longValue(), value);
	 				}
	 				if (DEBUG) debug("Joined legacy subject trackings " + m_legacySubjectTrackingMap.size() + " mt trackings");
	 			}
	 			
	 			m_rebuildSubjectAckMapOnResume=false;
	 			m_syncObj.notifyAll();
	 		}
	 	}

	public void convertLegacySubjectAck(IMgram ack) throws InterruptedException
	{
		long clientID = -1;
		long tracking = ack.getAckHandle().getTrackingNumber();
		if (ack != null)
			clientID = ack.getAckHandle().getClientID();
		
		
		// An ack naming another client id is processed by that client's context, except for group
		// subscriptions. If the owner is no longer registered, the conversion is silently dropped.
		if ((clientID != -1) && (m_id != clientID) && 
			!(m_delegator.isGroupSubscription()) ) 
		{
			try
			{
				if ((debugFlags & 0x100) != 0)
					debug("Redirecting ack conversion for " + tracking +
						" to ClientContext " + clientID);

				IClientContext cc = s_reg.getClient(clientID);
				cc.convertLegacySubjectAck(ack);
			}
			catch(EClientNotRegistered ecnr)
			{
			}
			return;
		}
		
		synchronized(m_syncObj)
		{
			if(m_rebuildSubjectAckMapOnResume)
			{
				// Loops rather than waiting once, so spurious wakeups are tolerated. Whoever
				// clears m_rebuildSubjectAckMapOnResume must notify on m_syncObj, or conversions
				// block here indefinitely.
				while(m_rebuildSubjectAckMapOnResume)
				{
					if(DEBUG)
						debug("Waiting for legacy subject retrieval");
					m_syncObj.wait();
				}
			}
			
			// An empty map means there is nothing to convert, and the ack passes through
			// unchanged.
			if(m_legacySubjectTrackingMap.isEmpty())
				return;
			
			// Removed rather than read, so each recorded mapping converts at most one ack.
			Long realTracking = (Long)m_legacySubjectTrackingMap.remove(tracking);
			long subjectTracking = -1;
			if(realTracking != null)
			{
				// Worked example: if the map holds 1000 under key 1003, subjectTracking is 3, and
				// the ack is rewritten to tracking 1000 with subject tracking 3 (narrowed to
				// short). A missing entry, or a difference of zero or less, leaves the ack
				// untouched.
				subjectTracking = tracking-realTracking;
			}
			if(subjectTracking > 0)
			{
				if(DEBUG)
					debug(getAppid() + ": Found bc subject tracking trk: " + realTracking + " sTrk: " + subjectTracking);
				
				if(ack != null)
				{
					ack.getAckHandle().setSubjectTracking((short)subjectTracking);
					ack.setType((byte) 36);
					tracking = realTracking;
					ack.getAckHandle().setTrackingNumber(tracking);					
				}
			}
		}
	}
	
	public final void acknowledge(long tracking, boolean txnCommit, IMgram ack, IMgram ackedMgram) 
		throws InterruptedException
	{
		long clientID = -1;
		if (ack != null)
			clientID = ack.getAckHandle().getClientID();
		
		
		// Same redirection as in convertLegacySubjectAck. Here an unregistered owner still gets
		// the ack-ack sent, so the sender is not left waiting.
		if ((clientID != -1) && (m_id != clientID) && 
			!(m_delegator.isGroupSubscription()) ) 
		{
			try
			{
				if ((debugFlags & 0x100) != 0)
					debug("Redirecting ack for " + tracking +
						" to ClientContext " + clientID);

				IClientContext cc = s_reg.getClient(clientID);
				cc.acknowledge(tracking, txnCommit, ack, ackedMgram);
			}
			catch(EClientNotRegistered ecnr)
			{

				// Also send ackack to receipient
				m_delegator.sendAckAck(ack);
			}
			return;
		}

		// An ack arriving after unregistration is logged as an assertion failure and otherwise
		// ignored.
		if(m_state == -1)
		{
			Throwable t = new EAssertFailure(m_delegator + ": acknowledge of msg " +
				tracking + " while unregistered");
			BrokerComponent.getComponentContext().
				logMessage(t, 1);
			return;
		}

		// Ack-acks are claimed first. The three handlers short-circuit, so at most one of them
		// processes a given tracking number.
		if(handleAckAck(ack, tracking))
			return; // AckAck has been received and processed.  Nothing more to do.

		if (ack != null && ack.getType() == 14)
		{
			m_delegator.acknowledgeQueue(tracking, txnCommit, ack);
			return;
		}

		GroupSubscriptionClientContext groupcc = null ;
		if(m_delegator.isInterbroker())
		{
			// Looked up before the ack is processed. A non-null result makes the group context's
			// restore threads get notified once handleNormalAck returns.
			groupcc = m_outQueue.getGroupSubGuarPendingCC(tracking);
		}
	
		if(ackedMgram == null)
		{
			if(ack != null && ack.getAckHandle().isSubjectAck())
			{
				// Assume all subject acknowledgements referface to its owning ClientContext.
				synchronized(m_delegator.getSyncObj())
				{
					// May be a load balanced message
					ackedMgram = m_delegator.getPendingGuar(tracking);
					// Lookup order: own pending guaranteed messages, then the group
					// subscription's, then the out queue. The out queue is tried only for sessions
					// older than version 28.
					if(ackedMgram == null && m_delegator.isGroupSubscriptionMember())
					{
						ackedMgram = m_delegator.getGroupSubscriptionCC().getPendingGuar(tracking);
					}
				   	if(ackedMgram == null && getClientSessionVer() < 28)
				   	{
					 	ackedMgram = m_outQueue.getPendingGuar(tracking);
					}
					
	
    
				   	if(ackedMgram != null)
				  	{
						// Clean up subject tracking
						LongHashTable sfTable = ackedMgram.getBrokerHandle().getSubjectFilters();
						synchronized (sfTable )
						{
							ISubjectFilter sf = (ISubjectFilter)sfTable.get(m_delegator.getSubjectFilterId());
				
							if (sf != null)
							{
								sf.removeTrackingNum(ackedMgram.getSubject(),
									ack.getAckHandle().getSubjectTracking());
							   // The real ack is taken only when the last subject tracking number
							   // for this filter is removed. Until then the message stays pending.
							   // When it happens, the filter entry is dropped and the ack's
							   // subject tracking is reset to -1.
							   if(sf.filterSize() == 0)
				   			{
								if(DEBUG)
									debug(getAppid()+": Swapping subject ack for real ack " + tracking + " sTrk: " + ack.getAckHandle().getSubjectTracking());
								m_delegator.removeMsgPendingAck(tracking);
								sfTable.remove(m_delegator.getSubjectFilterId());
							   	ack.getAckHandle().setSubjectTracking((short)-1);
				   			}

							}
							else
							{
								//The binding has already been removed.  Assume
								//that we've received all ack's and just remove from pending.
								
								m_delegator.removeMsgPendingAck(tracking);

							}
						}

					}
				}
			}
			else
			{
				synchronized(m_delegator.getSyncObj())
				{
					// Non-subject acks drop the pending entry in a single step under the
					// delegator's lock.
					ackedMgram = m_delegator.removeMsgPendingAck(tracking);
				}
			}
		}
		m_delegator.handleNormalAck(tracking, txnCommit, ack, ackedMgram);
		
		// This is a load balanced message...need to notify threads that are waiting to restore
		if(groupcc != null)
		{
			 groupcc.notifyGroupRestoreThreads();
		}

	}
	
	public void handleNewPreviousBrokerNotification(long senderID) {
		
	}
	
	public void handleRemoteRestoreDone(){}
	/**
	 * Receipt of a queue ack-ack
	 *
	 * @param ack original acknowledgement
	 * @param tracking tracking number of the AckAck
	 * @return true if the ack-ack has been handled
	 */
	private boolean handleAckAck(IMgram ack, long tracking) {

		if(ack == null) {
			if(m_delegator.handleGuarQAckAck(tracking) ||
			   m_delegator.handleGuarAckAck(tracking) ||
			   m_delegator.handleXOReplyAck(tracking))
				return true;
		}
		else {
			switch(ack.getType()) {
				case 3:
				case 14:
					if(m_delegator.handleGuarQAckAck(tracking) ||
					   m_delegator.handleGuarAckAck(tracking) ||
					   m_delegator.handleXOReplyAck(tracking))
						return true;
			}
		}
		return false;
	}
   
	/**
	 * A normal ack (not a queue-ack)
	 * Remove from the receipient message incoming queue, and
	 * record state for event logging
	 * @param tracking
	 * @param txnCommit
	 * @param ack
	 * @param ackedMgram
	 */
	public final void handleNormalAck(long tracking, boolean txnCommit, IMgram ack, IMgram ackedMgram)
	{	
		// First, take care of group subscription
		if(m_delegator.isGroupSubscriptionMember())
		{
			// If acking a group subscription, check for ack'ing other members
			m_groupSubCC.handleNormalAck(tracking, txnCommit, ack, ackedMgram);
			// Group members hand the whole ack to the group context. The doubt manager is told
			// without a flush, and the rest of this method is skipped.
			m_delegator.getGuarDoubtManager().msgAcknowledged(tracking, false);
			return;
		}

		// Check if a wrapped load balanced message was acked.
		// This can happen when we ack a message after a session resume
		if(m_delegator.isInterbroker() && GroupSubscriptions.isLBSWrappedMessage(ackedMgram))
		{
			m_outQueue.removeInDoubtXOGroupSend(ackedMgram.getGuarenteedTrackingNum());
			long id = ackedMgram.getBrokerHandle().getGroupSubscriptionCC();
			// With no group context id recorded, the wrapper is replaced by its first wrapped
			// message. The from-DB flag is copied over so the persistence checks below still see
			// where the wrapper was stored.
			if(id != -1)
			{
				try{
					IClientContext groupcc = s_reg.getClient(id);
					if (groupcc instanceof GroupSubscriptionClientContext)
					{
						// Only a guaranteed wrapped message is acknowledged on the group context.
						// In either case, processing continues below with the original wrapper.
						IMgram wrappedMgram = (IMgram)(ackedMgram.getOperationHandle().getMgramList().get(0));
						if (wrappedMgram.isGuarenteed())
						{
							groupcc.removeMsgPendingAck(wrappedMgram.getGuarenteedTrackingNum());
							groupcc.handleNormalAck(wrappedMgram.getGuarenteedTrackingNum(), txnCommit, ack, wrappedMgram);

							m_delegator.getGuarDoubtManager().msgAcknowledged(tracking, false);
						}
					}
				}catch(EClientNotRegistered ecnr)
				{
				}
			}
			else
			{
				IMgram wrappedMgram = (IMgram)(ackedMgram.getOperationHandle().getMgramList().get(0));
				wrappedMgram.getBrokerHandle().setFromDB(ackedMgram.getBrokerHandle().isFromDB());
				ackedMgram = wrappedMgram;
				m_delegator.removeLBSWrapperInfo(ackedMgram.getGuarenteedTrackingNum());
			}
		}

		ClientAckEvt ackevt = null;
		AgentGuarMsgTracker tracker = null;
		boolean subjectAck = (ack != null && ack.getAckHandle().isSubjectAck());
		short subjectTracking = -1; 
		if(subjectAck)
		{
			subjectTracking = ack.getAckHandle().getSubjectTracking(); 
		}
		if(DEBUG)
			debug("Received ack for tracking # " + tracking + ", subjectAckTrk: " + subjectAck);

		if(ackedMgram != null)  // guaranteed messages only
		{
			// Check where the message was persisted
			boolean fromDb = ackedMgram.getBrokerHandle().isFromDB();
			boolean fromLog = ackedMgram.getBrokerHandle().isFromLog();

			// The message counts as persisted when it came from the DB or log, or when it is JMS
			// persistent and either not non-persistent-replicated or the broker is REPLICATED.
			boolean persisted = (fromDb || fromLog ||
					             (ackedMgram.isJMSPersistent() && (!ackedMgram.isNonPersistentReplicated() || Config.REPLICATED)));	

			if(!subjectAck) 
			{
				// If an XA is being committed, the message can be removed from in-doubt
				m_delegator.getGuarDoubtManager().removeMessageInDoubt(tracking);
			}

			// Flush is required when the message is persisted, when this is a group subscription,
			// or for a non-transacted ack in an ack mode other than 3.
			if(fromDb || fromLog) 
			{  
				// Message was persisted in db or log
				// Even if it was removed from the db, but a DeleteEvt has not yet been flushed
				// to the log, you still need to do one here

				boolean flush = persisted || m_delegator.isGroupSubscription() ||
						(!txnCommit && ack != null && m_ackMode != 3);
				
				if(!subjectAck)
				{
					m_delegator.getGuarDoubtManager().msgAcknowledged(tracking, flush);
				}
				else
				{
					m_delegator.getGuarDoubtManager().msgSubjectAcked(tracking, ack.getAckHandle().getSubjectTracking());

				}
			
				// Type 27 messages are deleted by mgram. All others are deleted by tracking number
				// and tracked size.
				if(ackedMgram.getType() != 27)
				{
					s_reg.getMsgSaver().deleteMsg(m_delegator, tracking,
						ackedMgram.getBrokerHandle().getTrackedSize(), flush, true, subjectAck, subjectTracking);
				}	
				else
				{
					
					s_reg.getMsgSaver().deleteMsg(m_delegator, ackedMgram, flush, true);
				}

				if(fromLog) 
				{
					try
					{
					   tracker = AgentGuarMsgTracker.getTracker(tracking); // must remove, not peek
					}
					catch (ETrackingNumNotFound enot) {}
				}
				
			}
			else	// Live message
			{   
				if(DEBUG) debug("acknowledging live message " + tracking);
				tracker = AgentGuarMsgTracker.getTrackerIfExists(tracking);
				if(tracker == null && DEBUG)
				{
					debug("tracker " + tracking + " not found");
				} 
			}
			// Only persisted messages and group subscriptions get a log event. Otherwise, a
			// guaranteed ack is answered directly with an ack-ack to its sender.
			if (persisted)
			{
				ackevt = new ClientAckEvt(m_id, tracking, ack,
							(fromDb||fromLog));
			}
			else if (m_delegator.isGroupSubscription())
			{
				ackevt = new ClientAckEvt(m_id, tracking, ack,
					(fromDb||fromLog));
			}
			else if (ack != null && ack.isGuarenteed())
			{
				try
				{
					IClientContext cc = s_reg.getClient(ack.getBrokerHandle().getSenderID());
					cc.sendAckAck(ack);
				}
				catch(EClientNotRegistered ecnr)
				{
				if(DEBUG)
						SessionConfig.logMessage(ecnr, SessionConfig.getLevelWarning());
				}
			}
		}
		else if (txnCommit)  // happens when you abort after in-doubt
		{
			// also happens if you had an otherwise identical message in doubt 
			// that does not have the same destination

			// we need to flush the ack, whether an evt was added
			// or not, because if we leave the ack to be flushed by
			// the next flush cycle, there is no guarantee that a) it won't 
			// accidentally not get flushed with the same timer tick as the 
			// acknowledged XAPreparedEvt from that in-doubt message (timer algorith 
			// not that sophisticated) and b) due to the flush algorithm, even if 
			// they do accidentally get flushed in the same tick, the order that they 
			// get recorded is undefined 

			if(!subjectAck)
				m_delegator.getGuarDoubtManager().msgAcknowledged(tracking, true);
			else
				m_delegator.getGuarDoubtManager().msgSubjectAcked(tracking, ack.getAckHandle().getSubjectTracking());
			// job here is to make sure that no other guaranteed
			// acknowledgement occurs so that Session.recover() can
			// replay all unacknowledged guaranteed messages
			
			s_reg.getMsgSaver().deleteMsg(m_delegator, tracking, -1 /* notTracked */, true, true,
				subjectAck, subjectTracking);

			ackevt = new ClientAckEvt(m_id, tracking, ack, true);
		}
		else
		{
			if(DEBUG)
				debug("acknowledged message " + tracking + 
					  " not in pending queue and not in a transaction.");
			ackevt = new ClientAckEvt(m_id, tracking, ack, true);

			if(!subjectAck)
				m_delegator.getGuarDoubtManager().msgAcknowledged(tracking, true);
			else
				m_delegator.getGuarDoubtManager().msgSubjectAcked(tracking, ack.getAckHandle().getSubjectTracking());
			
			// At this point, we conclude that the message was not tracked,
			// because the DeleteEvt has been processed.  However, the tracker
			// may not yet be deleted, so be sure to check.
			try
			{
				tracker = AgentGuarMsgTracker.getTracker(tracking);
			}
			catch(ETrackingNumNotFound etnf)
			{	
			}

			s_reg.getMsgSaver().deleteMsg(m_delegator, tracking, -1, true, true, subjectAck, subjectTracking);

		}
		if(ackevt != null && m_delegator.isGroupSubscription())
		{
			// For group subscriptions, delete notification is requested only when the event
			// carries no delete of its own.
			ackevt.setNotifyDelete(!ackevt.hasDelete());
		}

		// We must be able to ignore an acknowledgement from a duplicate in-doubt delivery
		// This will cause a "not found" tracker to be returned. This is normal in this
		// case.
		// If there are still more outstanding acknowledgements, the tracker is not
		// deleted and won't have any events put in for it.

		if (tracker != null && !tracker.msgAcknowledged(m_delegator, subjectAck) && ackevt != null)
		{
			// A false return means other acknowledgements for this tracker are still outstanding.
			// The event is completed locally through onFlush and dropped instead of being logged.
			ackevt.onFlush();
			ackevt = null;
		}
		if(ackevt != null)
		{
			if (ackedMgram != null)
			{
				ackevt.setReplicateOnly(ackedMgram.isNonPersistentReplicated());
			}
			else
			{
				if (tracker != null)
					ackevt.setReplicateOnly(tracker.isReplicateOnly());
			}
			// This will force the immediate recording of this
			// acknowledgement. Whether it will actually be flushed
			// depends on flush timer settings.
			boolean flush = (!txnCommit && ack != null && ack.isGuarenteed());
			boolean logHP = (tracker != null &&
                             (tracker.getEvent().removedFromLog() ||	tracker.getEvent().isLogged()));
			if (flush && logHP)
			{
				s_reg.getLogManager().addHighPriorityEvt(ackevt, true);
			}
			else
				s_reg.getLogManager().addEvent(ackevt, flush);
		}
	}

	/**
	 * Handle an normal acknowledge when in JMS acknowledge mode
	 *
	 * @param tracking
	 * @param txnCommit
	 * @param ack
	 * @return
	 * @throws InterruptedException
	 */
	public IMgram acknowledgeQueue(long tracking, boolean txnCommit, IMgram ack)
		throws InterruptedException
	{
		// The queue state manager is informed before any lookup, including on the error-code
		// paths.
		s_reg.getQMsgStateMgr().msgAcknowledged(tracking);
		IMgram m = null;
		if(!txnCommit)
		{
			if(DEBUG)
				debug(m_delegator + " Live acknowledge for " + tracking);
			// processed moved outside synchronized block not to block 
			// other client operations

			// the ack error describes the status of qmsg on client side:
			// received / received but maxed redeliver / received but exceptioned
			synchronized (m_delegator.getSyncObj())
			{
				// The pending queue is checked first, then the XOnce in-doubt set. m stays null if
				// neither holds the tracking number.
				m = m_outQueue.removePendingQmsg(tracking);
			}
			

			if (m == null)
			{
				IXOnceHandle xoh = m_delegator.getXOnceHandle();
				if (xoh != null)
				{
					m = xoh.removeInDoubtQMsg(tracking);
				}
			}
			// The ack must be non-null on this path. Error codes -41, -16 and -7 hand the message
			// to processUndelivered and return null, skipping tracker and delete handling. For
			// -41, the explanation text is attached only when the message was found.
			int status = ack.getAckHandle().getErr();
			switch (status)
			{
				case -41:
					// processUndelivered do:
					// -> queue undelivered msg into internal DMQ, from which it may end up in
					//   a client-visible DMQ or have a destination JMSDestination removed. 
					// -> undeleteMsg
					if(m != null)
					{
						//send delivery limit exceeded notification after ACK
						Hashtable<String,String> errorInfo = new Hashtable<String,String>();
						String msg = 
							prAccessor.getString("MAX_DELIVERY_LIMIT_CLIENT_DMQ_EXPLAIN");
						errorInfo.put("JMS_SonicMQ_undeliveredExplanationText", msg);
						s_reg.getQueueProc().processUndelivered(m, 28, true, errorInfo);
					}
					return null;
				case -16:
					s_reg.getQueueProc().processUndelivered(m, 9, true);
					return null;
				case -7:
					s_reg.getQueueProc().processUndelivered(m, 19, true);
					return null;
			}
			AgentQueueMsgTracker tracker = null;
			// A found non-persistent message skips the tracker lookup. An unknown message is
			// treated as persistent.
			if (m==null /* tracker safe removal*/ || m.isJMSPersistent()) 
				tracker = AgentQueueMsgTracker.getTracker(tracking);/*may be removed*/
		
			if(tracker != null)
			{
               
				if((debugFlags & 0x100) != 0) {
					debug(m_delegator + " Found message tracker for " + tracking);
				}

				tracker.acknowledged(ack, ack.isGuarenteed());
                
			}
			else
			{
                if(((debugFlags & 0x100) != 0)) {
                	debug("Tracker not found "+tracking);
				}
				
                if (ack!=null && ack.isGuarenteed())
                {
					// reply to possible synchronous QReceive's _REPLY_TO
					try
					{
						IClientContext cc = s_reg.getClient(ack.getBrokerHandle().getSenderID());
						cc.sendAckAck(ack);
					}
					catch(EClientNotRegistered ecnr)
					{ /* not registered */ }
                }
                // Deletion happens when the message is unknown or was stored, or requested to be
                // stored, in the DB.
                if (m == null || m.getBrokerHandle().isFromDB() || m.getBrokerHandle().isDBSaveRequested()) {
                		s_reg.getQueueMsgSaver().deleteMsg(tracking, (m==null || m.isJMSPersistent()) );
                }
			}
		}
		else
		{
			if((debugFlags & 0x100) != 0) {
				debug(m_delegator + " Commiting acknowledgement for " + tracking);
			}
			
			synchronized(m_syncObj)
			{
				m = m_outQueue.removePendingQmsg(tracking);
			}

			if (m == null)
			{
				IXOnceHandle xoh = m_delegator.getXOnceHandle();
				if (xoh != null)
				{
					m = xoh.removeInDoubtQMsg(tracking);
				}
			}
            AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(tracking);
			if(tracker != null)
			{
                if((debugFlags & 0x100) != 0) {
					debug(m_delegator + " Found message tracker for " + tracking);
				}
				tracker.acknowledged(ack, ack.isGuarenteed());
			}
			else
			{
                if((debugFlags & 0x100) != 0) {
                	debug(m_delegator + " Tracker not found " + tracking);
                }

                s_reg.getQueueMsgSaver().deleteMsg(tracking, (m==null || m.isJMSPersistent()));
                
                // Non-persistent messages get no ack event. A synchronous guaranteed ack is
                // answered here with a fresh ack built from the ack's own tracking number and
                // channel.
                if(m != null && !m.isJMSPersistent()) 
                {
                	// Non-persistent queue messages do not have tracked size
                	
					if((debugFlags & 0x100) != 0)
		  				debug(m_delegator + " Ack for " + tracking + " NON_PERSISTENT message");
					
					if(ack.isGuarenteed() && !ack.getBrokerHandle().isAckNoReply())
					{
						// If it was a synchronous ack, need to reply to it
						
						if((debugFlags & 0x100) != 0)
							debug(m_delegator + " Ack " + ack.getGuarenteedTrackingNum() + " for " + tracking + 
								" is synchronous, replying to " + ack.getAckHandle().getClientID());
							
						try
						{
							IClientContext cc = s_reg.getClient(ack.getBrokerHandle().getSenderID());

							IMgram ackAck = MgramFactory.getMgramFactory().buildAck(
								ack.getGuarenteedTrackingNum(), (short)0, ack.getChannel());
							cc.sendThrough(ackAck);
						}
						catch(EClientNotRegistered ecnr)
						{
							// The sender is now unregistered
						}
					}
		
					
				}
				else
	            {
					// Persistent or unknown messages are recorded as a queue ack event, added
					// without forcing a flush.
					QueueMsgAckedEvt evt = new QueueMsgAckedEvt(tracking, ack, m==null || m.isJMSPersistent());
					evt.setReplicateOnly(m!=null && m.isNonPersistentReplicated());
					s_reg.getLogManager().addEvent(evt, false);
				}
			}
		}
		// Returns the removed message, or null when it was found in neither place or an error code
		// was handled.
		return m;
	}

	public void sendSecurityError(int errorCode)
	{
		m_delegator.sendThrough(MgramFactory.getMgramFactory().buildErrorMgram(errorCode, 0, null, getChannel()));
	}

	public boolean isAdminGroup()
	{
		return true;
	}

	public void pingIfIdle(long preemptingRootId) throws InterruptedException
	{
		boolean fatal = false;

		AgentSender sender = null;
		AgentListener listener = null;

		AgentConnection connection = null;

		synchronized(m_syncObj)
		{
			boolean badConnection = false;

			connection = m_connection;
			// A connection with a null connection, sender or listener is never pinged. An
			// assertion is logged only if the delegator still reports itself actively connected.
			if (connection == null)
			{ // destroyed
				badConnection = true;
			}
			else
			{
				sender = connection.getAgentSender(); // can't ping
				listener = connection.getAgentListener(); // no response for PONG

				if (sender == null || listener == null)
				{
					badConnection = true;
				}
			} // connected
			

			if (badConnection)
			{
			   if (m_delegator.isActivelyConnected())
			   {
					// assert failure
					Config.logMessage("Assertion failure pinging client: "
						+ s_reg.getClientFullName(this)
						+ ": invalid connection for state: " + m_state
						+ " connection: " + connection
						+ " sender: " + sender + " listener: " + listener,
						2);
				}
				return; // this connection can't be pinged
			} // if

			boolean senderIsAlive = sender.isAlive();

			if (DEBUG_UNEXPECTED && m_outQueue.isMgramAvailable())
			{
				debug("pingIfIdle for "+s_reg.getClientFullName(m_delegator)+" ping with non empty outqueue");
			}
			IMgram pingRequest = MgramFactory.getMgramFactory().buildPingRequest(new byte[0],
				m_delegator.getChannel()); // transport specific information in PING

			// Set before sending and read under m_syncObj. The PONG path has to clear m_pinging
			// and notify m_syncObj; otherwise this loop runs until the timeout.
			m_pinging = true; // prepare for synchronous wait for PONG

			// A live sender queues the ping through the delegator. A dead sender gets it pushed
			// directly, and any failure there marks the connection fatal.
			if (senderIsAlive)
			{
				m_delegator.sendThrough(pingRequest);
				// if transport ring overflow will be handled like any other message to be processed ASAP
				// on failure to send PING will close the connection and release its locals. Client would
				// have to renenegotiate the connection if any.
			}
			else
			{ // sender is dead can't push PING in
				try
				{
					// will go direct

					sender.sendThrough(pingRequest);
				}
				catch (IOException ioe)
				{ // sender is no longer responsive force destroy the connection
					fatal = true;
				}
				catch (ClassCastException cce )
				{
					if( DEBUG_UNEXPECTED)
					{
						//FATAL unexpected (out of order message (internal error))
						Config.logMessage(cce, 2);
					}

					fatal = true;
				}
				catch (NullPointerException npe )
				{
					// should never be here
					if( DEBUG_UNEXPECTED)
					{
						Config.logMessage(npe, 2);
					}

					fatal = true;
				}
				catch (RuntimeException re)
				{
					// from client context processing
					Config.logMessage(re, 1);
					fatal = true;
				}
			}

			// Timeout rule: 0 fails at once, a positive value counts down in milliseconds, and a
			// negative value waits without limit. For example, with 30000 and an unrelated notify
			// after 12000 ms, timeLeft becomes 18000 and the wait resumes.
			int timeLeft = Config.CONNECT_PING_TIMEOUT; // in milliseconds

			// Leaving because the delegator is no longer actively connected is not fatal. Only a
			// send failure, a zero timeout or an expired timer with m_pinging still set is fatal.
			while (!fatal && (m_pinging && m_delegator.isActivelyConnected()))
			{ // WAIT FOR SYNCHRONOUS PONG
				if (timeLeft == 0)
				{ // timeout
					fatal = true;
					continue;
				}

				if (timeLeft > 0)
				{
					// since wait time could be interrupted at any moment, e.g. by pong
					// wait time should reduce the tear down timer
					long currentTime = System.currentTimeMillis();
					// will continue waiting until connection dropped i.e. or until ping has expired preemptively
					// when new connection comes in while we are waiting for a response.

					m_syncObj.wait(timeLeft); // wait for PONG or preemption

					currentTime = System.currentTimeMillis() - currentTime;
					timeLeft = (int) (timeLeft - currentTime);

					// Elapsed time is subtracted after every wakeup, so repeated notifies cannot
					// extend the total wait beyond the timeout.
					if (m_pinging && timeLeft <= 0)
						fatal = true;
				}
				else
				{
					// a negative timeout means waiting without limit
					try
					{
						m_syncObj.wait();
						// will continue waiting until connection dropped
					}
					catch (InterruptedException ie)
					{
						throw ie; 
					}
				}
			} // while
		} // sync


		// Logging and fatalError run outside the lock. fatal can only be true after the null
		// checks above, so listener is non-null here.
		if (!fatal) return;

		// If we have a client session, include the client identification in the event log
		String connectId = null;
		String userId = null;
		String ipAddress = null;		
		ClientSecurityContext csc = (connection==null? null : connection.getSecurityContext(0));
		if (csc != null)
		{
			connectId = csc.getAppid();
			if (connectId != null && connectId.endsWith("$CONNECTION$"))
			{
				// endsWith guarantees the last occurrence is the suffix, so "app$CONNECTION$"
				// becomes "app".
				connectId = connectId.substring(0,connectId.lastIndexOf("$CONNECTION$"));
			}
			if (csc.getPrincipal() != null) userId = csc.getPrincipal().getName();
			ipAddress = csc.getClientIPAddress();
		}

		// Order matches the message placeholders: timeout, connect id, user id and IP address. Any
		// of the last three is null when there is no security context.
		Object[] args = {Integer.toString(Config.CONNECT_PING_TIMEOUT),connectId,userId,ipAddress};
		BrokerComponent.logMessage(MessageFormat.format(prAccessor.getString
				("DISCONNECTING_UNRESPONSIVE_DUPLICATE_CONNECTION"),args),BrokerComponent.getLevelWarning());		
		// close down the connection by marking transport dead

		listener.fatalError(null);

	}

   public void pingReplyRcvd()
   {
      // Clears the ping flag and wakes every thread waiting on m_syncObj.
      synchronized (m_syncObj)
      {
         m_pinging = false;
         m_syncObj.notifyAll();
      }
   }

   public void connect(
      AgentConnection conn, boolean isInterbroker, short ackMode)
      throws EConnectFailure
   {
      if (m_isRemoteNode)
      {
         throw new EAssertFailure(m_delegator + ": connect() called for remote node CC");
      }

      // flag a subscription trim in progress on the durable CC tracker
      if (m_state != 0)
      {
         // Done before the state check and outside m_syncObj, so the flag is set even when connect
         // then throws.
         if (m_delegator.getDurableCCTracker() != null)
         {
            m_delegator.getDurableCCTracker().isSubscriptionTrimInProgress(true);
         }
      }

      synchronized (m_syncObj)
      {
         // Only a disconnected context (state 0 or 1) may connect.
         if ((m_state != 1) && (m_state != 0))
         {
            throw new EAssertFailure(
               m_delegator + ": connect() called while already connected: " +
               m_state);
         }

         // if in the middle of resetting the ack map, reset the flag
         if (m_rebuildSubjectAckMapOnResume)
         {
             m_rebuildSubjectAckMapOnResume = false;
             m_syncObj.notifyAll();
         }

         // Both restore positions start over, then jump past any messages already handed to a
         // pending DeleteSubscription so they are not restored again.
         m_msgRestorePos.reset();
         m_remoteMsgRestorePos.reset();

         long msgId = AgentRegistrar.getAgentRegistrar().getDeleteSubscriptionManager().getMaxDeleteMsgId(m_id);
         if (msgId > -1)
         {
            // DeleteSubscription already called, update restore positions
            m_msgRestorePos.update(msgId, m_msgRestorePos.getSeqno());
            m_remoteMsgRestorePos.update(msgId, m_remoteMsgRestorePos.getSeqno());
         }

         // Topic contexts never restore non-durable messages after connect, and the size tracker
         // is reset to the delete position (-1 when none is pending).
         if (m_isJMSTopic || m_isJMSTopicCC)
         {
            m_restoreNonDurableMsgs = false;
            m_hasGuarMsgsInDB = false;

            ICCSizeTracker trk = m_delegator.getCCSizeTracker();
            if (trk != null)
            {
               trk.reset(msgId);
            }
         }

         m_delegator.setAckMode(ackMode);
         m_delegator.setState(2);
         assignConnection(conn);

         // A null connection is accepted; then the security context and connect parms keep their
         // earlier values and no resumable socket ids remain.
         if (conn != null)
         {
            m_secctx = conn.getSecurityContextFromId(m_id);
            m_clientConnectParms = conn.getClientConnectParms();
            if (m_clientConnectParms != null)
            {
               m_secctx.setFaultTolerantReconnectTimeout(m_clientConnectParms.getFaultTolerantReconnectTimeout());
            }
         }

         m_delegator.setInterbroker(isInterbroker);
         if (isInterbroker)
         {
            // guar msgs received from other broker must be checked if they
            // have since been expired/purged by SC
            m_preChecker = s_reg.getGSManager().getGSOrphanedMessageChecker();
            m_outQueue.setExpirePrecheck(m_preChecker);
         }
         m_inDoubtTxns = s_txnmgr.getInDoubtTxns(m_id);

         m_disconnecting = false;
         // make sure to reset disconnectReason here also
         m_disconnectReason = -1;

         m_disconnectExpired = false;
         setupPTPFlowController();

         // The handler is created after the flow controller is set up.
         m_ptpFlowControlHandler = SessionConfig.createPTPFlowControlHandler(m_delegator);

         if (DEBUG)
         {
            debug("state set to STOPPED");
         }
      }

      if (m_delegator.isGroupSubscriptionMember())
      {
         m_groupSubCC.notifyGroup();
      }

      if (m_delegator.isGroupSubscription())
      {
         m_groupOffloadCancelled = false;
      }
   }

   //assign connection and reset
   private void assignConnection(AgentConnection connection)
   {
      m_connection = connection;
      // Each connect or resume adds its socket id; a null connection clears the list, which makes
      // goodResumeCredentials accept any credentials.
      if (connection != null)
      {
         m_resumableSocketIds.add(new Long(connection.getSocketId()));
      }
      else
      {
         m_resumableSocketIds.clear();
      }
   }

   /**
    * Checks the presented socket id against the resumable socket ids;
    * true if no socket ids are recorded.
    */
   public boolean goodResumeCredentials(IResumeCredentials credentials)
   {
      synchronized(m_resumableSocketIds)
      {
          // With no socket ids recorded, every resume is accepted.
          if (m_resumableSocketIds.size() == 0)
          {
             return true;
          }
          // A resume is only accepted when its socket id is among those recorded by earlier
          // connects or resumes.
          long presentedSocketId = credentials.getResumeSocketId();

          // look for matching socket id
          // and trim older socket ids from the front of the list
          boolean found = false;
          int idx = 0;
          for (idx = 0; idx < m_resumableSocketIds.size(); ++idx)
          {
             if (presentedSocketId == ((Long)m_resumableSocketIds.elementAt(idx)).longValue())
             {
                found = true;
                break;
             }
          }
          if (found)
          {
              for (int i = 0; i < idx - 1; ++i)
              {
                  m_resumableSocketIds.removeElementAt(0);
              }
          }

          return found;
      }
   }

   /**
    * this clear the resume related states
    *
    */
   public final void resumePreempted ()
   {
          setResumable(false);
          m_disconnectExpired = false;
   }

   public void resume(
      AgentConnection conn, boolean isInterbroker, short ackMode)
      throws EAssertFailure, InterruptedException, EConnectionNotResumable
   {
   	  synchronized (m_syncObj)
      {
         // A context may be resumed only once per setResumable(true): the flag is cleared below
         // before the state changes.
         if (!m_isResumable)
         {
             if (m_notResumableTraceDebug.getDebug() && !m_done)
             {
                 try
                 {
                     m_done = true;
                     System.out.println("Resumable flag is not set for:" + (m_secctx != null ? m_secctx.getAppid() : "??") + " " + m_id);
                     Class clz = Class.forName("qa.sonicmq.faulttolerance.callbacks.LogTraceCallback");

                     clz.getMethod("printCaptureBuffer").invoke(null);

                     Class clz2 = Class.forName("qa.sonicmq.faulttolerance.callbacks.FailoverTestCallback");
                     clz2.getMethod("printCaptureBuffer").invoke(null);
                 }
                 catch (Exception pe) {pe.printStackTrace();}
             }

             throw new EConnectionNotResumable("Resumable flag is not set for:" + (m_secctx != null ? m_secctx.getAppid() : "??"));
         }

         // States -1 and 0 cannot be resumed.
         if (m_state <= 0)
         {
            // resume cannot proceed forward
            throw new EConnectionNotResumable("Invalid state to resume:" + m_state + " for:" + (m_secctx != null ? m_secctx.getAppid() : "??"));
         }
         else
         {
             setResumable(false);
             if (DEBUG)
             {
                debug("Resuming " + m_delegator.toString());
             }
         }

         // Unlike connect, resume dereferences conn, so it must not be null.
         assignConnection(conn);

         // use new connect parms in case it changed
         m_clientConnectParms = conn.getClientConnectParms();
         m_secctx = conn.getSecurityContextFromId(m_id);
         if (m_clientConnectParms != null)
         {
            m_secctx.setFaultTolerantReconnectTimeout(m_clientConnectParms.getFaultTolerantReconnectTimeout());
         }

         // use new topic ACK mode in case changed
         m_delegator.setInterbroker(isInterbroker);
         m_delegator.setAckMode(ackMode);

         // The flow controller is set up before a new handler is created, as in connect.
         setupPTPFlowController();

         m_ptpFlowControlHandler = SessionConfig.createPTPFlowControlHandler(m_delegator);

         setState(2);
         m_disconnectExpired = false;

        // Only sessions of version 28 or later clear a pending subject ack map rebuild; older
        // sessions leave the flag set.
        if (getClientSessionVer() >= 28)
        {
            if (m_rebuildSubjectAckMapOnResume)
            {
                m_rebuildSubjectAckMapOnResume = false;
            }
        }
        // Wakes threads in waitForStart and others waiting on m_syncObj for the state change.
        m_syncObj.notifyAll();
         if (DEBUG)
         {
            debug("client context resumed !");
         }
      }

   }

   public ClientConnectParms getClientConnectParms()
   {
      return m_clientConnectParms;
   }

   public void setClientConnectParms(ClientConnectParms parms)
   {
      m_clientConnectParms = parms;
   }

   public boolean startDelivery(Envelope req)
   {
      boolean restoring = false;

      try
      {
         synchronized (m_syncObj)
         {
            switch (m_state)
            {
               // A finally block below still runs on every return path, including these early
               // returns.
               case -1:
               case 0:
               case 1:
                  return false;


               // After starting the restorer, this case falls through into case 6 so the pending
               // start requests get their replies.
               case 2: // STOPPED

                  if (DEBUG)
                  {
                     debug("starting delivery");
                  }

                  if (m_isJMSConnection || m_isJMSQueueReceiver || m_isJMSQueueBrowser ||
                        SessionConfig.isJMSSession(m_delegator.getAppid()))
                  {
                     m_delegator.setState(8);
                     if (DEBUG)
                     {
                        debug("state set to STARTED");
                     }

                     if (DEBUG)
                     {
                        debug("JMS connection, session, queue receiver or browser - " +
                              "do not start MsgRestore thread");
                     }
                     m_syncObj.notifyAll();
                     return true;
                  }

                   if (m_isJMSTopic || m_isJMSTopicCC)
                   {
                     if (!m_restoreNonDurableMsgs)
                       {
                            if (DEBUG)
                            {
                                debug(this + ": Skipping restore because no messages are in db");
                            }
                            m_delegator.restoreComplete(m_msgRestorePos);
                            m_syncObj.notifyAll();
                            return true;
                        }
                  }

                  if (m_delegator.isRemoteBroker())
                  {
                     m_delegator.setState(8);
                     if (DEBUG)
                     {
                        debug("remote broker CC, state set to STARTED");
                     }
                     m_syncObj.notifyAll();
                     return true;
                  }

                  // group members do not create their own restorer
                  if (m_delegator.isGroupSubscriptionMember())
                  {
                     if (DEBUG) debug(this + ": Skipping restorer creation because member is part of group");
                     m_syncObj.notifyAll();
                     return true;
                  }

                  boolean doRemoteRestorePhases = false;
                  boolean durableSMO = false;
                  if (m_delegator.isDurable())
                  {
                      durableSMO =
                                 m_delegator.getDurableBrokerSubscription().
                                                getDurableStrictMessageOrder();

                      // Remote restore phases are only done for a durable with strict message
                      // order when this context is itself the active CWADS broker.
                      doRemoteRestorePhases =
                            durableSMO
                            &&
                            m_delegator.getCWADSActiveBroker() != null
                            &&
                            (m_delegator.getCWADSActiveBroker().getId() == m_delegator.getId());
                  }

                  // The restore is skipped when the store holds nothing, unless the interbroker
                  // hook is set or a group offload restore was cancelled; restoreComplete is still
                  // reported so waiters see the restore as finished.
                  if (!m_msgsInDb && !InterbrokerHook.isSet() && !m_groupOffloadCancelled)
                  {
                     if (DEBUG)
                     {
                        debug(this + ": Skipping restore because no messages are in db");
                     }
                     // still report the restore as complete
                     m_delegator.restoreComplete(m_msgRestorePos);
                     m_syncObj.notifyAll();
                     return true;
                  }

                  createMsgRestorerAndStart(durableSMO, doRemoteRestorePhases,false);
                  m_syncObj.notifyAll();
                  // no break

               case 6:
                  if (req != null)
                  {
                     // The request is queued with any earlier ones, and the whole list is swapped
                     // out and answered in one go.
                     m_startReqs.addElement(req);
                  }
                  Vector reqs = null;
                  reqs = m_startReqs;
                  m_startReqs = new Vector();
                  m_syncObj.notifyAll();
                  sendStartDeliveryReplies(reqs);
                  restoring = true;
                  break;

               case 5: // RESTORING_BROKER_STARTED
                   // A restorer is only started when the active CWADS broker is a different
                   // context, meaning messages come from the remote broker.
                   IClientContext activeCC = m_delegator.getCWADSActiveBroker();
                   if ((activeCC != null) &&
                       (activeCC.getId() != m_delegator.getId()))
                   {
                      // CWADS CC restoring from remote broker
                      createMsgRestorerAndStart(true, false,false);
                      restoring = true;
                   }
                   break;

               // Falls through so FINAL_RESTORE returns true like STARTED, but with restoring set,
               // so the finally block skips the remote restore done call.
               case 7:
                   restoring = true;
                   // no break
               case 8: // STARTED
                  return true;
            }
         } // synchronized
      } // try
      finally
      {
         if ( (s_reg.getQueueProc() != null) &&
                 (s_reg.getQueueProc().getDispatcher()!= null))
         {
             // Queue delivery is started for this client id whenever a dispatcher exists, whatever
             // the outcome above.
             s_reg.getQueueProc().startDelivery(m_id);
         }
         if (!restoring)
         {
            if (InterbrokerHook.isSet() && m_delegator.getProxyingHandle() != null)
            {
               s_reg.getRemoteRestoreManager().remoteRestoreDone(m_delegator);
            }
         }

         if (m_CCFlowControlTracker != null)
         {
            m_CCFlowControlTracker.startFCMonitor();
         }

         // Group members report restore complete at once, since the group does their restoring.
         if (isGroupSubscriptionMember())
         {
            m_delegator.restoreComplete(m_msgRestorePos);
            m_groupSubCC.notifyGroup();
         }
      }

      return false;
   }

   public void stopDelivery()
   {
      Vector reqs = null;
      boolean deleteMsgs = false;
      long maxMsgIdToDelete = 0;
      // guars dumped from the wait queue
      LinkedList waitQGuars = null;
      synchronized (m_syncObj)
      {
         // States 4 and 7 release the wait queue, then fall through with 3, 5 and 6 to collect
         // start requests; 8 only stops; every other state leaves without change.
         switch (m_state)
         {
            case 4:
            case 7:
               // release the remaining wait queue
               m_msgSavesBeforeWaitQueueInProgress = 0;
               m_maxSeqNoSavedBeforeWaitQueue = -1;
               waitQGuars = m_outQueue.dumpWaitQueue();
               notifySave(waitQGuars, true);
               // no break
            case 3:
            case 5:
            case 6:
               reqs = m_startReqs;
               m_startReqs = new Vector();
               // no break;
            case 8:
               break;
            default:
               return;
         }
         m_delegator.setState(2);

         // Topic contexts with no guaranteed messages stop restoring non-durable messages and
         // delete everything up to the current log sequence number.
         if ((m_isJMSTopic || m_isJMSTopicCC) && m_restoreNonDurableMsgs && !m_hasGuarMsgsInDB)
         {
            // cancelMsgRestore will occur outside sync
            deleteMsgs = true;

            // ensure no more messages will be restored through msg restorers
            maxMsgIdToDelete = s_reg.getLogManager().getSeqNo();
            m_restoreNonDurableMsgs = false;

            ICCSizeTracker trk = m_delegator.getCCSizeTracker();
            if (trk != null)
            {
               trk.reset(maxMsgIdToDelete);
            }
         }

         // wake up all publishers
         m_outQueue.informStoppedPublishers();

         // Inform activity monitor
         if (m_delegator.getActivityMonitorHandle() != null)
         {
            m_delegator.getActivityMonitorHandle().stopActivityMonitoring();
         }

         m_syncObj.notifyAll();
      }

      // The steps from here on run after m_syncObj is released; cancelMsgRestore can block while
      // it joins restore threads.
      if (m_CCFlowControlTracker != null)
      {
         m_CCFlowControlTracker.stopFCMonitor();
      }

      saveMgramList(waitQGuars,false,false,false);

      if (m_delegator.isGroupSubscriptionMember())
      {
         m_groupSubCC.notifyGroup();
      }

      // wake up subscriber blocked on pull-gets
      s_reg.getQueueProc().clearGetRequests(m_id);

      if (reqs != null)
      {
         sendStartDeliveryReplies(reqs);
      }

      // Runs after the state is set to 2, so a restorer that checks the state sees delivery
      // stopped.
      m_delegator.cancelMsgRestore();

      if (deleteMsgs)
      {
         s_reg.getDeleteSubscriptionManager().beginDeleteSubscription(
                                  m_delegator, maxMsgIdToDelete, false, false);
      }
   }

   public boolean isMsgRestoreCancelled()
   {
       synchronized (m_syncObj)
       {
         // No restorer, a cancelled one or a finished thread all count as cancelled.
         return (m_msgRestorer == null || ((MsgRestorerBase)m_msgRestorer).isRestoreCancelled() ||
                !m_msgRestorer.isAlive());
       }
   }

   //support lock/un/lock for cocurrency control
   private static class OffloadedMsgRestoreLock
   {
       private int count = 0;

       /**
        * Acquires the lock.
        */
       public synchronized void lock()
       {
           count++;
       }

       /**
        * Attempts to release this lock.
        */
       public synchronized void unlock()
       {
           if (count <=0)
           {
               throw new IllegalMonitorStateException();
           }
           count--;
       }

       /**
        * Queries the lock.
        *
        * @return <code>true</code> if the lock is held;
        * <code>false</code> otherwise
        */
       public synchronized boolean isLocked()
       {
           return count > 0;
       }
   }

   public void cancelMsgRestore()
   {
      if (m_msgRestorer != null)
      {
         // A restorer that cancels its own restore cannot join itself, because join on the current
         // thread would never return, so it only clears the final-remote-restore disconnect flag
         // and leaves.
         if (Thread.currentThread() == m_msgRestorer)
         {
            if (DEBUG)
            {
               debug("cancelMsgRestore called by m_msgRestorer thread for m_cc: " + getAppid());
            }
            m_delegator.setDisconnectAfterFinalRemoteRestore(false);
            return;
         }

         m_msgRestorer.cancelRestore();

         boolean interrupted = false;
         // Join is retried in a loop because an interrupt aborts the wait; the interrupt is
         // remembered and restored on this thread once the restorer has stopped or is
         // disconnecting.
         while (m_msgRestorer.isAlive() && !m_msgRestorer.isDisconnecting())
         {
             try
             {
                 if (DEBUG)
                  {
                    debug(getAppid() + "Waiting for MsgRestorer to stop " + new Date());
                  }
                  m_msgRestorer.join();
                  if (DEBUG)
                  {
                    debug(getAppid() + "Wait for MsgRestorer join has exited " + new Date());
                  }
              }
              catch (InterruptedException e)
              {
                    // keep waiting for the restore thread and
                    // pass the interrupt on to the caller afterwards
                    interrupted = true;
              }

         }

         if (interrupted)
         {
                Thread.currentThread().interrupt();
         }

      }

      OffloadedMsgRestorer offloadedMsgRestorer = null;
      boolean exit = false;

      synchronized(m_syncObj)
      {
          offloadedMsgRestorer = m_offloadedMsgRestorer;
          // Keep track of lock
          m_offloadedMsgRestoreLock.lock();
          // Only a disconnected context (state 0) drops its offloaded restorer and waits for that
          // thread to end; otherwise the restorer is cancelled but kept.
          if (m_state == 0)
          {
              exit = true;
              m_offloadedMsgRestorer = null;
          }
      }

      try
      {
          if (offloadedMsgRestorer != null)
          {
            boolean interrupted = false;
            try
            {
                offloadedMsgRestorer.cancelRestoreAndWait(exit);
                if (exit)
                {
                    // wait for the offloaded restore thread to exit
                    while (offloadedMsgRestorer.isAlive())
                    {
                        offloadedMsgRestorer.join();
                    }
                }
            }
            catch(InterruptedException e)
            {
                interrupted = true;
            }

            if (interrupted)
            {
             Thread.currentThread().interrupt();
            }
          }

          long offloadedQueueMemoryLen = 0;

          synchronized(m_syncObj)
          {
            // Reset offloaded queue memory to zero
            offloadedQueueMemoryLen = m_outQueue.getOffloadedPubSubQueue().getMemoryLength();

            // Recorded so that a later startDelivery still restores for the group even when
            // m_msgsInDb is false.
            if (m_delegator.isGroupSubscription() && (null != offloadedMsgRestorer))
            {
               m_groupOffloadCancelled = true;
            }

            m_outQueue.getOffloadedPubSubQueue().reset();

            m_syncObj.notifyAll();
          }

          if (offloadedQueueMemoryLen > 0)
          {
            FlowToDiskMemoryManager.getFlowToDiskMemoryManager().updateMemorySize(-offloadedQueueMemoryLen,null,null);
          }

          // let the publishers blocked on me free to publish
          FlowToDiskMemoryManager.getFlowToDiskMemoryManager().releasePublishersBlockedOnMemoryForSubscriber(m_delegator);

          if (offloadedMsgRestorer != null)
          {
             synchronized(m_syncObj)
             {
                 m_delegator.checkFTDNotifyEventRequired(false);
             }
          }
      }
      finally
      {
          m_offloadedMsgRestoreLock.unlock();
      }
   }

   public void joinInDoubtTxns() throws InterruptedException
   {
      if (m_inDoubtTxns != null)
      {
         // Transactions are joined from last to first; the list is then dropped so later calls do
         // nothing.
         for (int i = m_inDoubtTxns.size() - 1; i >= 0; i--)
         {
            ((Transaction) m_inDoubtTxns.elementAt(i)).join();
         }

         m_inDoubtTxns = null;
      }
   }

//
// Restore parking code
//

   public void waitForStart() throws InterruptedException
   {
      synchronized (m_syncObj)
      {
         int state = m_state;
         // Loops so a wakeup for any other state change goes back to waiting; returns only in
         // STARTED (8).
         while (state != 8)
         {
            m_syncObj.wait();
            state = m_state;
         }
      }
   }


//
// Remote restore of ptp messages
//

/**
 * A CWADS CC has completed the initial restore from the remote broker
 */
public void initialRemoteRestoreComplete(MsgRestorePos pos) throws
    InterruptedException
{
   if (DEBUG) { debug("called initialRemoteRestoreComplete(pos) " + toString()); }
   // This method takes no lock itself; the caller must hold the monitor of getSyncObj(), or
   // notifyAll throws IllegalMonitorStateException.
   if ( m_msgSavesBeforeWaitQueueInProgress != 0)
   {
      Throwable t = new EAssertFailure(this + " Overwriting non-zero  m_msgSavesBeforeWaitQueueInProgress");
      BrokerComponent.getComponentContext().logMessage(
                        t, 1);
   }
   // Saves for the remote broker that are still in progress are counted as still belonging on the
   // wait queue.
   m_msgSavesBeforeWaitQueueInProgress = m_msgSavesForRemoteBrokerInProgress;
   m_maxSeqNoSavedBeforeWaitQueue = -1;
   m_delegator.setState(4);
   if (DEBUG) { debug("setting state to FINAL_REMOTE_RESTORE");}
   m_delegator.getSyncObj().notifyAll();
}

/**
 * handle final bitmap from remote broker
 * @param pos The position as of the final restore
 * @return false
 */
public boolean finalRemoteRestoreComplete(MsgRestorePos pos) {
   if (DEBUG) { debug(" called finalRemoteRestoreComplete(pos) " + toString()); }
    // this method declaration is not synchronized
    // record position remote db at which restore completed
   m_remoteMsgRestorePos.update(pos);

   m_delegator.releasePendingReconnectGuars(true);
   m_delegator.releaseWaitQueue();
   informAgentSender();
   m_delegator.setState(5);
   if (DEBUG) { debug("state set to RESTORING_BROKER_STARTED"); }
   m_delegator.getSyncObj().notifyAll();

   return false;
}

   public void initialRestoreComplete(MsgRestorePos pos)
   {
      Vector reqs = null;

      synchronized (m_syncObj)
      {
         // Only acts in state 6 (restoring); a call in any other state is ignored.
         if (m_state != 6)
         {
            return;
         }
         if (DEBUG) { debug("initial restore complete"); }

         // Saves still in progress at this point are counted so their inserts stay on the wait
         // queue after the initial restore.
         m_msgSavesBeforeWaitQueueInProgress = m_msgSavesInProgress;
         m_maxSeqNoSavedBeforeWaitQueue = -1;

         m_delegator.setState(7);
         m_msgRestorePos.update(pos);

         if (DEBUG) { debug(s_reg.getClientFullName(m_delegator) + " Initial restored complete: " + m_msgSavesInProgress + "/" + m_msgPostponedSavesInProgress + "/" + m_msgSavesBeforeWaitQueueInProgress + " - " + m_msgRestorePos); }

         reqs = m_startReqs;
         m_startReqs = new Vector();

         m_syncObj.notifyAll();
         if (DEBUG) { debug("state set to FINAL_RESTORE");}
      }
      // Replies are sent after m_syncObj is released.
      sendStartDeliveryReplies(reqs);
   }


private void
sendStartDeliveryReplies(Vector reqs)
{
try
{
     int size = reqs.size();

     for (int i= 0; i < size; i++)
     {
         // Each stored request gets an empty Message reply. An exception stops the loop, so later
         // requests get no reply, and during shutdown it is not logged.
         s_reg.getAdminSession().reply(new Message(), (Envelope)reqs.elementAt(i), false);
     }
}
catch (EGeneralException e)
{
    if (!Broker.isInShutdown()) {
        BrokerComponent.getComponentContext().logMessage(
            prAccessor.getString("STR062") + m_id + ": ", e,
            2 );
    }
}
}


/**
 * This is called once all the saved messages for the queue sender have
 * been restored.
 */
public void restoreComplete(MsgRestorePos pos)
{
try {
      // The proxy stays frozen for the whole state change. It is unfrozen in the finally block, so
      // an exception inside the synchronized block cannot leave it frozen.
      if (m_delegator.getProxyingHandle() != null)
                m_delegator.getProxyingHandle().freezeProxy();
      
      synchronized(m_syncObj)
      {
          if (DEBUG)
          {
              debug("restore complete");
          }

          // The order here matters. States 2 and 7 reset the tracking values, release guars and
          // the wait queue, then fall through into the state 6 work. State 6 goes straight to
          // clearing the in-db flags and setting STARTED (8). Any other state leaves the context
          // unchanged.
          switch (m_state)
          {
          case 2:
          case 7:
              //
              // Reset this to make sure there is no tracking
              // values hanging around
              //
              m_msgSavesBeforeWaitQueueInProgress = 0;
              m_maxSeqNoSavedBeforeWaitQueue = -1;

              m_msgRestorePos.update(pos);

              //
              // Durable subscribers with strict message order release their
              // pending reconnect guars first
              //
              if(Config.ENABLE_INTERBROKER && m_delegator.isDurable())
              {
                    BrokerSubscription bs = m_delegator.getDurableBrokerSubscription();

                    if(bs != null && bs.getDurableStrictMessageOrder())
                    {
                        // For strict-order durable subscribers, this call with true runs before
                        // the general release with false, so their pending reconnect guars are
                        // released first.
                        m_delegator.releasePendingReconnectGuars(true);
                    }
              }
              
              //
              // Release any Guars that are pending realease
              //
              m_delegator.releasePendingReconnectGuars(false);
              //
              // Release Msgs in Wait queue
              //
              m_delegator.releaseWaitQueue();

              //
              // Signal the agent sender now that the restore is complete
              //
              informAgentSender();

              /**
               * fallthrough
               */
          case 6:
              //
              // Until this point, there might be more msgs in the db and
              // msgsInDB will be true.
              //
              if (DEBUG)
              {
                  debug(this + ": Setting msgsInDb = false");
              }

              // m_msgsInDb may only go false when nothing can still be on its way to the database:
              // the offloaded queue is empty, no adds to it are pending and no saves are running.
              // Otherwise the flag stays true even though the state still becomes STARTED.
              if ( m_outQueue.getOffloadedPubSubQueue().isEmpty() &&
                  m_msgsToBeAddedToOffloadedQueue == 0 &&
                  m_msgSavesInProgress == 0
                 )
              {
                  m_msgsInDb = false;
                  if (m_isJMSTopic ||  m_isJMSTopicCC) {
                      m_restoreNonDurableMsgs = false;
                      m_hasGuarMsgsInDB = false;
                      /**
                       * Reset the size tracker of this client context
                       */
                      ICCSizeTracker trk = m_delegator.getCCSizeTracker();
                      if (trk != null)
                          trk.reset();
                  }
              }

              // Threads waiting on m_syncObj are woken only after the state is STARTED.
              m_delegator.setState(8);
              m_syncObj.notifyAll();
              if (DEBUG)
              {
                  debug("state set to STARTED");
              }
        default:
            break;
          }
      }
}
finally
{
    if (m_delegator.getProxyingHandle() != null)
                m_delegator.getProxyingHandle().unfreezeProxy();
}
}


/**
 * This is called to release the msgs in the wait queue
 */
public void releaseWaitQueue()
{
    m_outQueue.releaseWaitQueue();
}


public void
waitForLogQMsgFlush()
{

}



/**
 * This is called to block until a remote restore has finished.
 */
public void waitForRemoteRestoreDone() throws InterruptedException
{
synchronized(m_delegator.getSyncObj())
{
    // Blocks until the offloaded pub/sub queue is empty. This thread only wakes on a notify of the
    // delegator's sync object.
    while (    !m_outQueue.getOffloadedPubSubQueue().isEmpty() )
    {
        m_delegator.getSyncObj().wait();
    }

    // Once drained, the state becomes INIT_RESTORE (6), the agent sender is informed and other
    // waiters are woken.
    m_delegator.setState(6);
    if (DEBUG)
    {
        debug("state set to INIT_RESTORE");
    }
    informAgentSender();
    m_delegator.getSyncObj().notifyAll();
}
}


/**
 *
 * Helper method for checking the guar messages contained in a given indexlist
 * to collect the ones that appear in the ClientContextMgramQueue.
 *
 * Collected messages are removed from the indexlist; the others are marked
 * in doubt. All messages in the wait queue are collected as well.
 *
 * @param pending the index list for which to pick the pending messages that are in our out quueue.
 * @return A List of the collected Mgrams, or null if there are none.
 *                <i>NOTE:</i> The caller of this method should return these msgs to the
 *                             state manager.
 *
 */
private final LinkedList
removeUnsentGuarMsgs(IndexedList pending)
{
    LinkedList ret = null;

    synchronized( m_syncObj )
    {

        // False if there are outgoing msgs
        boolean outQueueEmpty = m_outQueue.isOutQueueEmpty();

        for(Enumeration enu = pending.elements(); enu.hasMoreElements();)
        {
        IMgram m = (IMgram)enu.nextElement();

            // A message still in the out queue is collected and removed from the pending list. Any
            // other message is marked in doubt and stays in the list. If the out queue is empty,
            // every message is marked in doubt.
            if ( outQueueEmpty || !m_outQueue.containsOutgoingMsg(m) )
            {
                m_delegator.getGuarDoubtManager().setMessageInDoubt(m.getGuarenteedTrackingNum());
            }
            else
            {
                if ( ret == null )
                {
                    ret = new LinkedList();
                }

                ret.add(m);

                // Is this reference going to pendingGuar list?
                // Remove the tracking number as well.
                if( pending == m_outQueue.getPendingGuars() )
                {
                    // The out queue's own pending list is changed through its methods so the group
                    // subscription pending map is updated too. Any other list is edited directly.
                    m_outQueue.removePendingGuar(m.getGuarenteedTrackingNum());

                    // Remove it from the group subscription pending map as well.
                    m_outQueue.removeGroupSubGuarPending(m.getGuarenteedTrackingNum());
                }
                else
                {
                    pending.remove(m.getGuarenteedTrackingNum());
                }
            }
        }

        // The WaitQ entries are handed to the caller as well.
        if ( m_outQueue.countWaitQEnqueued() != 0 )
        {
        // The whole wait queue is emptied and every entry is handed back, whether or not it was in
        // the pending list.
        PriorityQueue waitQGuars = m_outQueue.clearWaitQueue();

            while ( waitQGuars.getEnqueued() > 0 )
            {
                if ( ret == null )
                {
                     ret = new LinkedList();
                }

                IMgram m = (IMgram)waitQGuars.dequeue();

                ret.add(m);
            }
        }
    }
    // This is null, not an empty list, when nothing was collected.
    return ret;
}



        private boolean m_xonceUnsentQMsgsRestoreInProgress = false;
        private Object m_xonceUnsentQMsgsRestoreInProgressSyncObj = new Object();
        private static final long WORKING_INFINITE = 9223372036854775807L;

        /**
         * Only one XOnce restore runs at a time. A second caller gets false and returns at once
         * without waiting.
         */
        private boolean beginXonceUnsentQMsgsRestore()
        {
            synchronized(m_xonceUnsentQMsgsRestoreInProgressSyncObj)
            {
                if(m_xonceUnsentQMsgsRestoreInProgress)
                {
                    return false;
                }
                else
                {
                    m_xonceUnsentQMsgsRestoreInProgress = true;
                    return true;
                }
            }
        }

        private void endXonceUnsentQMsgsRestore()
        {
            synchronized(m_xonceUnsentQMsgsRestoreInProgressSyncObj)
            {
                m_xonceUnsentQMsgsRestoreInProgress = false;
            }
        }



public void restoreUnsentQMsgs(boolean sync)
{
    // Remote brokers, interbroker connections and XOnce queue receivers
    // reenqueue their messages through the XOnce path.
    //
    if ( m_delegator.isRemoteBroker() || m_delegator.isInterbroker() ||
         (m_delegator.isXOnce() && isQueueReceiver()) )
    {
        if (DEBUG)
        {
            debug(this + ": Restoring unsent queueu messages, sync = " + sync);
        }

        if(beginXonceUnsentQMsgsRestore() == true)
        {

            try
            {

                synchronized (m_logMsgsExpectedIds)
                {
                    // Wait for reconnect processing to finish
                    while (sync && m_logMsgsExpectedIds.size() > 0)
                    {
                        try
                        {
                        m_logMsgsExpectedIds.wait();
                        }
                        catch (InterruptedException ie)
                        {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }

                    int count = m_msgsToReenqueue.size();

                    // Without sync, a non-empty expected-id list means nothing is reenqueued now.
                    if (m_logMsgsExpectedIds.size() != 0)
                    {
                        return;
                    }

                    AgentConnection c = m_delegator.getConnection();
                    IReenqueuer reenqueuer = (c != null ? c.getAgentSender() : null);

                    if (count > 0)
                    {
                        try
                        {

                            s_reg.getQMsgStateMgr().restoreXOnceMsgsToQueues(m_msgsToReenqueue, sync, reenqueuer);
                        }
                        catch (EAsyncOpNotSupported eaonp)
                        {
                            SessionConfig.logMessage(eaonp,
                                                     SessionConfig.getLevelSevere());

                            throw new EAssertFailure(this + " Unable to reenqueue queue messages.");
                        }

                        // The list handed to the state manager is replaced by a new Vector rather
                        // than cleared here.
                        m_msgsToReenqueue = new Vector();
                    }
                    else if (sync && reenqueuer != null)
                    {
                        reenqueuer.flushReenqueues();
                    }
                }
            }
            finally
            {
                endXonceUnsentQMsgsRestore();
            }
        }
    }
    else
    {
        IAgentQueue q = s_reg.getQueueProc().getQueueFromClientId(m_delegator.getId());
        
        if ( q == null )
            return;
        
        Vector toRestore = new Vector();
        InDoubtQMsgReenqueueEvt idmrEvt = new InDoubtQMsgReenqueueEvt(); 
        InDoubtQMsgReenqueueEvt replOnlyIdmrEvt = new InDoubtQMsgReenqueueEvt();
        
        replOnlyIdmrEvt.setReplicateOnly(true);
        idmrEvt.setReplOnlyEvt(replOnlyIdmrEvt);
        
        // Mutually exclusive with restore from log...
        int removed = 0;
        
        synchronized (m_delegator.getSyncObj())
        {
            // Pending queue messages are taken only in state 1 or lower. In any other state
            // nothing is restored.
            if ( m_state <= 1 )
            {
                for ( Enumeration qMsgsToRestore = m_outQueue.getPendingQMsgs(); qMsgsToRestore.hasMoreElements(); )
                {
                    IMgram msg = (IMgram)qMsgsToRestore.nextElement();
                    
                    if ( m_outQueue.containsOutgoingMsg(msg) )
                    {
                        m_outQueue.removePendingQmsg(msg.getGuarenteedTrackingNum());
                        toRestore.add(msg);
                        ++removed;
                        // Non-persistent replicated messages are tracked in the replicate-only
                        // event, which was attached to the main event above.
                        if (msg.isNonPersistentReplicated()) {
                            replOnlyIdmrEvt.addTracking(msg.getGuarenteedTrackingNum());
                        } else {
                            idmrEvt.addTracking(msg.getGuarenteedTrackingNum());
                        }
                    }
                }
            }
        }
        
        for ( int i = 0; i < toRestore.size(); ++i )
        {
            IMgram qMsg = (IMgram)toRestore.elementAt(i);
    
            if ( qMsg.isJMSPersistent() )
            {
                AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(qMsg.getGuarenteedTrackingNum());
    
                if ( tracker != null )
                {
                    // Receiver id 0 is set on the trackers of persistent messages before they are
                    // reenqueued.
                    tracker.setReceiverId(0L);
                }
            }
        }

        if ( toRestore.size() > 0 )
        {
            if ( DEBUG )
            {
                debug("Restoring " + toRestore.size() + " Queue Msgs to " + q + " sync=" + sync);
            }
    
            if(m_delegator.getConnection().getAgentSender() != null)
            {
                m_delegator.getConnection().getAgentSender().notifyReenqueue(
                    q, toRestore, sync, idmrEvt);
            }
        }
    }
}


/**
 * Returns true when the context is pending reconnect (state 1), either already or after this call.
 * Returns false once the disconnect is prepared or expired, when the client is not registered, or
 * when the connection is missing or not fault tolerant.
 */
public boolean postponeDisconnect()
{
    /*
    * If we've already prepared the client to disconnect, there's no use
    * in postponing disconnection.
    */

    if ( m_preparedDisconnect )
    {
        return false;
    }

    if ( m_connection != null && m_connection.getFaultTolerant() )
    {
        /*
        * No postponement once the disconnect has expired.
        */

        if ( m_disconnectExpired )
        {
            return false;
        }

        LinkedList unsentGuars = null;
        LinkedList inDoubtGuars = null;        
        
        synchronized ( m_syncObj )
        {
            if ( m_state == 1 )
            {
                return true; // Already pending disconnect, success..
            }
            
            try
            {
                // Durable disconnect timeout will
                // follow just the durable-id and not
                // its root-id
                if(m_delegator.isDurable())
                    m_disconnectTimerId = m_id;
                else
                    m_disconnectTimerId = getRootId();
            }
            catch (EClientNotRegistered e)
            {
                return false;
            }

            if ( m_secctx.isFaultTolerant() )
            {
                // Only a fault-tolerant security context makes the client resumable here.
                setResumable(true);
            }
            
            m_delegator.setState(1);

        /* Stop activity monitoring while the client is disconnected.
        */

            if ( m_delegator.getActivityMonitorHandle() != null )
            {
                m_delegator.getActivityMonitorHandle().stopActivityMonitoring();
            }

            /**
             * Move all staged messages to the pending reconnect queue.
             */

            boolean pendingQueueDumped = true;

            for ( Enumeration pendingGuars = m_outQueue.getPendingGuars().elements();
                  pendingGuars.hasMoreElements(); )
            {
                IMgram m = (IMgram)pendingGuars.nextElement();

                // Group subscription members always move their pending
                // messages; others only while the PRQ has room.

                if ( m_groupSubCC != null ||
                     m_outQueue.hasRoomForPendingReconnect(m) )
                {
                    if ( DEBUG )
                    {
                        debug(this + "postponeDisconnect moving " + m.getGuarenteedTrackingNum() + " from PQ to PRQ");
                    }

                    if ( !( m_outQueue.containsOutgoingMsg(m) ) )
                    {
                        m_delegator.getGuarDoubtManager().setMessageInDoubt(m.getGuarenteedTrackingNum());
                    }

                    m_outQueue.addPendingReconnect(m);
                    m_outQueue.removePendingGuar(m.getGuarenteedTrackingNum());
                }
                else
                {
                        pendingQueueDumped = false;
                }
            }

            // The wait queue moves to the PRQ only if every pending guar moved. If any stayed
            // behind for lack of room, the wait queue is left where it is.
            if (pendingQueueDumped == true)
            {
                    m_outQueue.releaseWaitQueueToPRQ();
            }

            /*
            *           Unsent guar msgs
            */
            if (DEBUG)
            {
                debug(this + ": saving unsent guar messages.");
            }
            // At this point the pending list holds only guars that did not fit in the PRQ. Those
            // still in the out queue are collected for saving, and the rest are marked in doubt.
            unsentGuars = removeUnsentGuarMsgs(m_outQueue.getPendingGuars());

            // Notify the message tracker that these messages have been saved.
            // Note that it is the responsibility of the saveMgramList method
            // to indicate if these message have truely been saved.
            notifySave( unsentGuars, true );

            /*
            *           Remaining pending guar msgs (from IndexedList) are in doubt.
            */
            IndexedList remainingGuars = m_outQueue.newPendingGuarsList();

            // If provided, save each of these msgs.

            if ( remainingGuars != null && remainingGuars.count() > 0 )
            {
                inDoubtGuars = new LinkedList();

                for ( Enumeration enu = remainingGuars.elements(); enu.hasMoreElements(); )
                {
                    IMgram m = (IMgram)enu.nextElement();

                    inDoubtGuars.add(m);
                }

                // Notify the message tracker that these messages have been saved.
                // Note that it is the responsibility of the saveMgramList method
                // to indicate if these message have truely been saved.
                notifySave( inDoubtGuars, true );
            }

            setMinSendPriority(0);

            m_completedDbOverflowChecks = false;
            m_startReqs.clear();
            m_syncObj.notifyAll();
        }
        // From here the work runs outside m_syncObj. Get requests are cleared, the log is flushed
        // and queue messages are reenqueued with sync true before the saves.
        s_reg.getQueueProc().clearGetRequests(m_id);

        //
        // Flush the log receive queue to force restore
        // to progress before we proceed
        //
        try{ s_logmgr.flush(true); }
        catch (InterruptedException ex){}

        // Move message in queue receivers (both PTP and JMS Q) to reenqueue strategy
        m_delegator.restoreUnsentQMsgs(true);

        // If this is an XOnce connection then we need
        // to move the in-flight queue messages to the ghost list
        // (in-doubt mgram list).
        //
        IXOnceHandle xoh = m_delegator.getXOnceHandle();

        if (xoh != null)
        {
            synchronized(m_syncObj)
            {
                Enumeration inDoubtQMsgs = m_outQueue.newPendingQMsgsList().elements();

                while ( inDoubtQMsgs.hasMoreElements() )
                {
                    IMgram m = (IMgram)inDoubtQMsgs.nextElement();

                    xoh.addInDoubtQMsg(m);
                }
            }
        }

        //
        //           Save the unsent guar msgs
        //
        saveMgramList(unsentGuars, false, false, false);


        //
        //           Save the in-doubt guar msgs
        //
        saveMgramList(inDoubtGuars, true, true, false);

        informAgentSender();

        //
        // Cancelling restore
        //
        m_delegator.cancelMsgRestore();

        //
        // Check if we need to removed non-durable messages here...
        //
        synchronized(m_syncObj)
        {
            // Non-durable topic messages whose restore never completed (restoreComplete clears the
            // flag) are deleted up to the current log sequence number. This happens only when no
            // guaranteed messages of this context are in the database, and the size tracker is
            // reset to that number.
            if ((m_isJMSTopic || m_isJMSTopicCC) && m_restoreNonDurableMsgs && !m_hasGuarMsgsInDB)
            {
                /*
                 * Delete the subscription's messages up to the current log sequence number
                 */
                long maxMsgIdToDelete = s_reg.getLogManager().getSeqNo();
                s_reg.getDeleteSubscriptionManager().beginDeleteSubscription(
                                            m_delegator, maxMsgIdToDelete, false, false);
                m_restoreNonDurableMsgs = false;
                ICCSizeTracker trk = m_delegator.getCCSizeTracker();
                if (trk != null)
                    trk.reset(maxMsgIdToDelete);
            }
        }

        /*
        * Let any publishing clients know that they may be able to continue publishing.
        */

        m_outQueue.informStoppedPublishers();

        //
        //           Dump outgoing queue AFTER! we write to the database.
        //
        m_outQueue.dumpOutQueue();

        //
        // disconnect the flow controller
        //
        if ( m_flowController != null )
        {
            m_flowController.disconnect();
        }
        //
        // release the PTP flow control handler
        //
        if ( m_ptpFlowControlHandler != null )
        {
            m_ptpFlowControlHandler = null;
        }
        //
        // Reserve a place for ourselves
        //
        if ( m_secctx.getParentId() == -1 && !m_delegator.isDurable() )
        {
            // Only root clients (parent id -1) that are not durable reserve connection counts.
            AgentConnection.reserveConnectionCounts(getAppid(), m_secctx.getClientIPAddress());
        }

        //
        // Start a timer that will terminate this reconnect possibility.
        //
        startDisconnectTimer(getDisconnectTimeout());
        //
        // Notify the subscription group
        //
        if(m_delegator.isGroupSubscriptionMember())
        {
            m_groupSubCC.notifyGroup();
        }

        if ( DEBUG )
        {
            debug(m_delegator + " starting posponement of disconnect.");
        }
        return true;
    }

    return false;
}



public void recoveryComplete()
{
if ( m_secctx.isFaultTolerant() )
{
    if ( !m_delegator.isDurable() )
    {
        setResumable(true);
    }
    else if ( m_delegator.getLastConnectedTime() == -1 )
    {
        setResumable(true);
    }

    // The subject ack maps are rebuilt when the client resumes.

    if ( m_delegator.isDurable() || m_isJMSTopicCC || m_isJMSTopic )
    {
        if (DEBUG)
        {
            debug("Setting rebuild subject map for " + m_delegator);
        }
        m_rebuildSubjectAckMapOnResume = true;
    }
}

try
{
    // Durable clients use their own id for the timer,
    // others use the root id.
    //
    if(m_delegator.isDurable())
        m_disconnectTimerId = m_id;
    else
        m_disconnectTimerId = getRootId();
}
catch (EClientNotRegistered e)
{
    // If the client is not registered, the timer uses the context's own id whether or not it is
    // fault tolerant.
    if ( !m_secctx.isFaultTolerant() )
    {
        m_disconnectTimerId = m_id;
    }
    else
    {
        m_disconnectTimerId = m_id;
    }
}

// A context recovered in state 1 gets its connection reservation and reconnect timer again, as in
// postponeDisconnect.
if (m_state == 1)
{
    //
    // Reserve a place for ourselves
    //
    if ( m_secctx.getParentId() == -1 && !m_delegator.isDurable() )
        AgentConnection.reserveConnectionCounts(getAppid(), m_secctx.getClientIPAddress());

    // Start a timer
    startDisconnectTimer(getDisconnectTimeout());
}
}


/**
 * Register the pending reconnect timer with the disconnect timer manager.
 */

private final void startDisconnectTimer(long to)
{
// Precondition: state 1 (pending reconnect). Any other state throws EAssertFailure.
if (m_state != 1)
    throw new EAssertFailure(getAppid() + "/" + getUid() + " ERROR: Attempting to start pending reconnect timer in state: " + m_state);

// Expiry is absolute wall-clock time. For example, now = 1,000,000 ms with a 30,000 ms timeout
// registers 1,030,000.
long expiry = System.currentTimeMillis();
expiry += to;

s_reg.getDisconnectTimerManager().register(m_disconnectTimerId, m_id, expiry, true);
}


/**
 * Take the disconnect timeout sent from the client's ConnectionConfig
 * and apply the broker's own timeout.  The lower timeout wins.  A
 * timeout of 0 or less means no limit.
 */

private long
getDisconnectTimeout()
{
	// Example: a broker limit of 60 s gives 60,000 ms. A presented value of 30,000 returns 30,000,
	// and a presented value of 90,000 or 0 returns 60,000. A broker limit of 0 returns the
	// presented value, or Long.MAX_VALUE if none is presented. The presented value is compared
	// directly with the millisecond limit.
	long configuredBrokerLimit = Config.CLIENT_RECONNECT_TIMEOUT;
	long brokerLimit;
	
	// The configured limit is in seconds, so convert to millis.
	// If they set the limit to 0, we'll take that to mean infinity...
	
	if(configuredBrokerLimit <= 0)
	    brokerLimit = Long.MAX_VALUE;
	else
	    brokerLimit = configuredBrokerLimit * 1000;

    if(m_secctx != null)
	{
	    long presented = m_secctx.getFaultTolerantReconnectTimeout();
	    if( presented <= 0 ) return brokerLimit;
	    if( brokerLimit < presented ) return brokerLimit;
	    return presented;
    }
	else return brokerLimit;
}


/**
 * Get the *root*'s unique id from the parent chain.
 */

public long getRootId()
throws EClientNotRegistered
{
long parentId = m_secctx.getParentId();
long rootId = -1;

// A context that names itself as its parent is rejected with an assertion.
if (parentId == m_id)
{
    throw(new EAssertFailure("Error obtaining root id. Parent id equals child id: " + this));
}

// This follows parent ids until one reports -1. For example, parent 5 whose parent is 3 whose
// parent is -1 gives root 3. With no parent at all, the context's own id is the root.
while (parentId != -1)
{
    /* Keep going til you find the root.
    */
    rootId = parentId;
    IClientContext parent = s_reg.getClient(parentId);
    parentId = parent.getCSC().getParentId();
}

if ( rootId == -1 ) // Just means this m_id is the root.
{
    rootId = m_id;
}

return(rootId);
}


/*------------------------------------< m_isResumable accessors >--------------------------------------*/

private final void setResumable(boolean isFT)
{
m_isResumable = isFT;
}
    
    /**
     * Tears the client down in three phases: a state change under m_syncObj with the proxy frozen,
     * then queue, flow-control and sender cleanup without the lock, then a second locked phase
     * that sorts unsent and in-doubt guaranteed messages, which are saved after the lock is
     * released.
     */
    public void disconnect(boolean sync)
    {
        try
        {
            // The proxy is frozen before m_syncObj is taken, and the finally block always
            // unfreezes it, including on the early return for states -1 and 0.
            if (m_delegator.getProxyingHandle() != null)
            {
                m_delegator.getProxyingHandle().freezeProxy();
            }

            synchronized (m_syncObj)
            {
                if (DEBUG)
                    debug ("disconnecting");
                
                // Threads waiting for the subject ack map rebuild must be woken here, or they keep
                // waiting after the context stops being resumable.
                if (m_rebuildSubjectAckMapOnResume)
                {
                	m_rebuildSubjectAckMapOnResume = false;
                	m_syncObj.notifyAll();
                }
                m_legacySubjectTrackingMap.clear();

                // states 3, 4 and 5 leave the block without the DISCONNECTED state change below
                stateChange:
                {
                    switch (m_state)
                    {
                        // Already disconnected: the return still runs the finally block, so the
                        // proxy is unfrozen, but no later cleanup is repeated.
                        case -1:
                        case 0:
                        {
                            return;
                        }
                        case 1:
                        {
                            setResumable(false);
                            break;
                        }
                        case 2:
                        case 8:
                        {
                            break;
                        }
                        // Falls through into case 4, so pending start requests are dropped on top
                        // of the wait-queue reset.
                        case 3:
                        {
                            m_startReqs.setSize(0);
                        }
                        case 4:
                        {
                            this.m_msgSavesBeforeWaitQueueInProgress = 0;
                            this.m_maxSeqNoSavedBeforeWaitQueue = -1;

                            m_remoteMsgRestorePos.update(m_remoteMsgRestorePos);
                            m_delegator.releaseWaitQueue();
                            informAgentSender();
                            break stateChange;
                        }
                        case 5:
                        {
                            break stateChange;
                        }
                        // Falls through into case 7, as case 3 does into case 4.
                        case 6:
                        {
                            m_startReqs.setSize(0);
                        }
                        case 7:
                        {
                            this.m_msgSavesBeforeWaitQueueInProgress = 0;
                            this.m_maxSeqNoSavedBeforeWaitQueue = -1;

                            m_msgRestorePos.update(m_msgRestorePos);

                            informAgentSender();
                            setResumable(false);
                            break;
                        }
                        default:
                        {
                            throw new EAssertFailure (m_delegator + ": invalid state " + m_state);
                        }
                    }

                    // State 0 is the value the early return above treats as already disconnected,
                    // so a second disconnect stops there.
                    m_delegator.setState(0);


                    m_outQueue.setMinDequeuePriority(0);
                    if (m_delegator.getActivityMonitorHandle() != null)
                        m_delegator.getActivityMonitorHandle().stopActivityMonitoring();

                    informAgentSender();
                    if (DEBUG)
                        debug("state set to DISCONNECTED");
                }
            }
        }
        finally
        {
            if (m_delegator.getProxyingHandle() != null)
            {
                m_delegator.getProxyingHandle().unfreezeProxy();
            }
        }

        IClientContext proxy = null;
        boolean proxyMessageDoubt = false;
        // A proxy target is picked only when the interbroker hook is set and the active broker is
        // a different context from the delegator. Its unsent proxy messages are saved first.
        if (InterbrokerHook.isSet() && 
        		m_delegator.getProxyingHandle() != null)
        {
        	if(m_delegator.getCWADSActiveBroker() != null &&
                       (m_delegator.getCWADSActiveBroker() != m_delegator))
                {
                	proxy = m_delegator.getCWADSActiveBroker();
                    m_delegator.getProxyingHandle().saveUnsentProxyMessages();
                }
        }

        if (m_flowController != null)
            m_flowController.disconnect(); 
        if(m_CCFlowControlTracker != null)
        {
        	m_CCFlowControlTracker.stopFCMonitor();
        }
        
        if (m_isJMSQueueBrowser)
        {
        	s_reg.getQueueProc().disconnectBrowserClient(m_id);
        }

        System.out.print("");
        // Runs for every client; browser clients were also disconnected from the queue processor
        // just above.
        s_reg.getQueueProc().closeReceiver(m_id);

        m_delegator.restoreUnsentQMsgs(true); 

        try {
            if (m_connection != null && m_connection.getAgentSender() != null)
                m_connection.getAgentSender().kill(m_delegator, sync);


            s_reg.getQueueProc().removeTemporaryQueues(m_id);

        } catch (InterruptedException e) {}
        
        if (m_delegator.isInterbroker())
        {
            s_reg.getClusteredQueueManager().disconnectAllClusteredQueueInstances(m_idAsLong);
        }

        boolean okToDisconnectClient = false;
        boolean txnParticipant = false;
        ReleasedIndoubtQMsgs releasedQMsgs = null;
        IndexedList xoGroupSends = null;
        LinkedList unsentPRQGuars = null;
        LinkedList unsentGuars = null;
        LinkedList inDoubtGuars = null;
        // Second locked phase. Lists are only gathered and marked here; the slow saves happen
        // after the lock is released.
        synchronized (m_syncObj)
        {
            if (DEBUG)
            {
                debug (" -----> CC.disconnect() m_id=" + this.m_id + " appId=" + this.getAppid()
                        + " parentId=" + m_secctx.getParentId());
            }

            xoGroupSends = m_outQueue.resetUnflushedXOnceGroupSends();

            IXOnceHandle xoh = m_delegator.getXOnceHandle();
            if(xoh != null)
            {
            	releasedQMsgs = xoh.releaseInDoubtQMsgs();
            }

            // Not a transaction participant: pending queue messages go back to their queues, and
            // the client is removed from the queue processor at the end. With open transactions
            // they are aborted instead. A participant with none open keeps its messages, and
            // txnParticipant is passed on when in-doubt messages are saved.
            if (!s_txnmgr.isParticipantOfTxn(m_id))
            {
                m_outQueue.restorePendingQmsgs();

                okToDisconnectClient = true;

                if (DEBUG)
                    debug(" -----> Restored Messages to Q; no Tx Pending  " + m_delegator);
            }
            else if(s_txnmgr.hasTxns(m_delegator.getId()))
            {
                try
                {
                    disconnectPending = true;
                    s_txnmgr.abortTxns(m_id);
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt flag, so callers still see the interrupt.
                    Thread.currentThread().interrupt();
                }
            }
            else
            {
                disconnectPending = true;
                txnParticipant = true;
                if (DEBUG)
                    debug(" -----> Failed to restore, transactions pending " + m_delegator);
            }

            if (m_delegator.isRemoteBroker() || m_delegator.isInterbroker())
            {
                if (DEBUG)
                    debug (" is routing broker or neighbor");
                s_reg.getRouterManager().disconnect(m_id, m_disconnectReason);
            }



            // Topic clients are passed false here, so their pending-reconnect guaranteed messages
            // are treated differently.
            unsentPRQGuars = m_outQueue.emptySaveablePendingReconnectGuars(!m_isJMSTopic && !m_isJMSTopicCC);
            
            // notifySave marks each list under the lock, before saveMgramList writes it outside
            // the lock.
            notifySave(unsentPRQGuars, true);


            IndexedList pendingGuars = m_outQueue.newPendingGuarsList();
            
            unsentGuars = removeUnsentGuarMsgs(pendingGuars);
           
            notifySave(unsentGuars, true);

            if(pendingGuars != null && pendingGuars.count() > 0)
            {
                // Copied into a separate list, so clearing pendingGuars below does not change what
                // is saved as in-doubt.
                inDoubtGuars = new LinkedList();
                
                Enumeration enu = pendingGuars.elements();

                while(enu.hasMoreElements())
                {
                    IMgram m = (IMgram) enu.nextElement();
                    inDoubtGuars.add(m);
                }
                notifySave(inDoubtGuars, true);
            }
            
            if (proxy != null)
            {

                if (m_delegator.isGroupSubscriptionMember())
                {
                    if (DEBUG_UNEXPECTED)
                        debug("Saving in doubt proxied group messages: " +
                              s_reg.getClientFullName(m_delegator) + "-" + pendingGuars.count());
                    // For group subscription members, in-doubt messages always go to the proxy,
                    // and the list is cleared once handed over. Other clients hand them over only
                    // while the proxy is still connected.
                    m_delegator.getProxyingHandle().addInDoubtProxyMessages(proxy, pendingGuars);
                    proxyMessageDoubt = true;
                    pendingGuars.clearList();

                }
                else
                {
                    if (!proxy.isDisconnecting() && !proxy.isDisconnected())
                        m_delegator.getProxyingHandle().addInDoubtProxyMessages(proxy, pendingGuars);
                }
            }
            

            m_outQueue.dumpOutQueue();

            m_syncObj.notifyAll();
        }

        deallocateXOGroupSends(xoGroupSends);
        try
        {
            handleReleasedIndoubtQMsgs(releasedQMsgs);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }

        saveMgramList(unsentGuars, false, false, false);
        saveMgramList(unsentPRQGuars, false, true, false);


        if (inDoubtGuars != null && !inDoubtGuars.isEmpty())
        {
        	Iterator msgs = inDoubtGuars.iterator();
        	if (checkDebugFlags(64) && !inDoubtGuars.isEmpty())
        	{
        		debug("Disconnect: " + m_delegator + " (in-doubt) PendingGuars size= " + inDoubtGuars.size());
        	}
        	boolean needsLogFlush = false;
        	while (msgs.hasNext())
        	{
                IMgram m = (IMgram) msgs.next();
        	    // Messages already in the database, for clients that are not group members, need
        	    // no second save. They are dropped from the list and marked as saved, and their
        	    // guaranteed tracker is told if they came from the log.
        	    if (m.getBrokerHandle().isFromDB() && !m_delegator.isGroupSubscriptionMember())
        	    {
        	    	if(m.getBrokerHandle().isFromLog() == true)
        	    	{
        	    		try
        	    		{
        	    			long tracking = m.getGuarenteedTrackingNum();
        	    			AgentGuarMsgTracker tracker = AgentGuarMsgTracker.getTracker(tracking);
        	    			tracker.msgSavedForXOnceClient(m_delegator.getId(), false);
        	    		}
        	    		catch(ETrackingNumNotFound etnf)
        	    		{
        	    		}
        	    	}
        	    	msgs.remove();
        	    	this.msgSaveDone(m, true);
        	        continue;
        	    }
        	    if (DEBUG)
        	        debug(m_delegator + ": Saving in-doubt message: GUAR:"
        	                + m.getGuarenteedTrackingNum());
        	    // One match is enough: the log is flushed once before saving whenever any in-doubt
        	    // message has this client in its proxy recipients table.
        	    if (needsLogFlush == false && 
        	        m.getBrokerHandle().getProxyRecipsTable() != null &&
        		    m_delegator.getProxyHandle() != null &&
        		    m.getBrokerHandle().getProxyRecipsTable().
        		      containsKey(m_delegator.getId()))
        	    {
        	        if (DEBUG)
        	            debug(this + " Flushing log before saving in doubt messages for proxying clients.");
        	        needsLogFlush = true;
        	    }
        	}
        	if (!inDoubtGuars.isEmpty())
        	{
	            if (needsLogFlush)
	            {
	                try
	                {
	                    s_reg.getLogManager().flush(true);    
	                }
	                catch (InterruptedException ex) 
	                {
	                }
	            }
	            proxyMessageDoubt = true;
	        	// txnParticipant tells the save that the client still takes part in a transaction.
	        	saveMgramList(inDoubtGuars, true, true, txnParticipant);   
        	}
        }
        else
            m_outQueue.dumpOutQueue();
                
        if (proxyMessageDoubt)
        {
        	// The proxy is told about the in-doubt messages only if it is already going away.
        	// Otherwise it got them through addInDoubtProxyMessages above.
        	if (proxy != null && (proxy.isDisconnecting() || proxy.isDisconnected()))
        	{
        		m_delegator.getProxyingHandle().notifyProxyInDoubt(proxy);
        	}
        }

        if (m_ptpFlowControlHandler != null)
        {
            m_ptpFlowControlHandler = null;
        }

        m_delegator.cancelMsgRestore();

        m_delegator.getGuarDoubtManager().syncRedeliveries();

        s_reg.getMsgRestoreMgr().clearRestoreState(m_id);


        if (okToDisconnectClient)
        {
            s_reg.getQueueProc().disconnectClient(m_id);
        }

        // Group-subscription pending state is kept while a transaction still depends on this
        // client.
        if (txnParticipant != true && (m_delegator.isGroupSubscriptionMember() || m_delegator.isInterbroker()))
        {
        	m_outQueue.clearGroupSubGuarPending();
        }

        // Done last, so the informAgentSender calls above still reach the sender of this
        // connection.
        assignConnection(null);

        if (DEBUG)
            debug("disconnect complete");
    } 

    private void handleReleasedIndoubtQMsgs(ReleasedIndoubtQMsgs releasedQMsgs)
            throws InterruptedException
    {
        if (releasedQMsgs != null)
        {
            IStateEvent indoubtEvt = releasedQMsgs.getReenqueueEvt();
            if(indoubtEvt != null)
            {
            	// The replication-only event is logged before the re-enqueue event it goes with.
            	if (indoubtEvt.getReplOnlyEvt() != null)
            	{
            		s_reg.getLogManager().addEvent (indoubtEvt.getReplOnlyEvt(), false);
            	}
                s_reg.getLogManager().addEvent(indoubtEvt, false);
            }
            
            LinkedList ll = releasedQMsgs.getCancelledList();
            if (ll != null)
            {
                Iterator iter = ll.iterator();
                while (iter.hasNext())
                {
                    // The cancelled list holds tracking numbers as Long. Those with no tracker
                    // left are skipped.
                    long id = ((Long) iter.next()).longValue();
                    AgentQueueMsgTracker tracker = AgentQueueMsgTracker
                            .getTracker(id);
                    if (tracker != null)
                        tracker.canceled(false);
                }
            }
        }
    }
    
    /**
     * No-op in this class; the getter below always returns false.
     */
    public void setDisconnectAfterFinalRemoteRestore(boolean flag)
    {
        
    }
    
    public boolean getDisconnectAfterFinalRemoteRestore()
    {
        return false;
    }

    public boolean isDisconnectPending()
    {
        return disconnectPending;
    }

    /**
     * Clearing the flag also clears m_preparedDisconnect. Setting it on a non-durable client
     * triggers the FTD notify check.
     */
    public void setDisconnecting(boolean val)
    {
        m_disconnecting = val;
        if (!val)
        {
            m_preparedDisconnect = val;
        }
        else if (!isDurable())
        {
            m_delegator.checkFTDNotifyEventRequired(false);
        }
    }

    public void setMsgsInDb(boolean msgsInDb)
    {
        synchronized (m_syncObj)
        {
        	// The flag is cleared only once nothing can still land in the database: the offloaded
        	// pub/sub queue is empty and no additions or saves are in flight. Otherwise the call
        	// returns and the flag stays set. Topic clients then also stop restoring non-durable
        	// and guaranteed messages.
        	if (!msgsInDb && this.okToRestoreOffloadedMessages())
            {
            	
            	if (m_outQueue.getOffloadedPubSubQueue().isEmpty() && 
            		this.m_msgsToBeAddedToOffloadedQueue <= 0 && 
            		this.m_msgSavesInProgress <= 0)
            	{
            		if(this.m_isJMSTopic || this.m_isJMSTopicCC)
            		{
            			this.m_restoreNonDurableMsgs = false;
            			this.m_hasGuarMsgsInDB = false;
            		}
            	}
            	else
            		return;
        	}
        	m_msgsInDb = msgsInDb;
        }
    }
    
    public boolean hasMsgsInDb()
    {
        synchronized (m_syncObj)
        {
            return m_msgsInDb;
        }
    }

    public boolean isDisconnecting()
    {
        return m_disconnecting;
    }

    public boolean isMgramQueueEmpty()
    {
        return m_outQueue.isOutQueueEmpty();
    }

    /**
     * Never blocks. Returns null when the queue is empty or while the state is 1.
     */
    public IMgram getNextMgram()
    {
        IMgram m = null;
        try
        {
            m = getNextMgram(false);
        }
        catch (InterruptedException iex)
        {
        }
        return m;
    }

    private IMgram getNextMgram(boolean wait) throws InterruptedException
    {
        IMgram m = null;
        boolean expired = false;
        Vector expiredMsgs = null;

        synchronized (m_syncObj)
        {
            // Keeps dequeuing until it gets a message that has not expired or the queue is empty.
            // Expired messages are collected and handled outside the lock.
            do
            {
                if (wait)
                {
                    while (m_state == 1)
                    {
                        m_syncObj.wait();
                    }
                    m = (IMgram) m_outQueue.dequeueWait();
                }
                else
                {
                    if (m_state == 1)
                    {
                        return null;
                    }

                    m = (IMgram) m_outQueue.dequeue();
                }
                expired = false;

                if (m != null && !m_isJMSQueueReceiver && !m_isJMSQueueBrowser && !m_delegator.isUnregistered())
                {
                    // Type 27 messages are handled as batches. An atomic batch expires and leaves
                    // the guaranteed list as a whole, while a non-atomic one is split into its
                    // sub-messages.
                    if (m.getType() != 27)
                    {
                        if (hasExpired(m))
                        {
                            if (m.isGuarenteed())
                            {
                                m_outQueue.removeMsgFromGuar(m);
                            }
                            if (expiredMsgs == null)
                            {
                                expiredMsgs = new Vector();
                            }
                            expiredMsgs.addElement(m);
                            expired = true;
                        }
                    }
                    else
                    {
                        IMgram batch = m;
                        if (batch.isTTE())
                        {
                            // TTE is an absolute time in milliseconds, compared with the current
                            // time.
                            if (batch.getTTE() < System.currentTimeMillis())
                            {
                                expired = true;
                                if (expiredMsgs == null)
                                    expiredMsgs = new Vector();
                                if (batch.getBatchHandle().isAtomic())
                                {
                                    m_outQueue.removeMsgFromGuar(batch);
                                    expiredMsgs.addElement(batch);
                                }
                                else
                                {
                                    Iterator iter = batch.getBatchHandle().getBatchIterator();
                                    while (iter.hasNext())
                                    {
                                        IMgram sub = (IMgram) iter.next();
                                        m_outQueue.removeMsgFromGuar(sub);
                                        expiredMsgs.addElement(sub);
                                    }
                                }
                            }
                        }
                    }
                }
            } while (m != null && expired);

            if (expiredMsgs != null)
            {
                // Counted under the lock before handling, so handleExpiredMsgs does not see the
                // count reach zero, and unregister the client, while other expired batches are
                // still being processed.
                m_expiredMsgsPendingCount += expiredMsgs.size();
            }

        }

        if (expiredMsgs != null)
        {
            m_delegator.handleExpiredMsgs(expiredMsgs);
            expiredMsgs.removeAllElements();
        }

        return m;
    }

    public Object waitNextMgram() throws InterruptedException
    {
        return getNextMgram(true);
    }

    public void setMinSendPriority(int prio)
    {
        synchronized (m_syncObj)
        {
            m_outQueue.setMinDequeuePriority(prio);
        }

        if (m_CCFlowControlTracker != null)
        {
            m_CCFlowControlTracker.checkTopicResume(prio);
        }

        informAgentSender();
    }

    public int getMinSendPriority(PublishLimiterNotify notifyLimiter)
    {
        return m_outQueue.getMinEnqueuePriority(notifyLimiter);
    }

    public boolean okToDispatchQueueMsgs(IMinEnqueuePriorityListener listener)
    {
        if (!Config.PTP_GUAR_MSG_BUFFER_LIMIT_CHECK)
        {
            // With the buffer check off, only the state decides: dispatch needs a state above 2.
            return m_state > 2;
        }

        boolean okToDispatch = true;

        synchronized (m_outQueue.getMinEnqueuePriorityListenerLock())
        {
            int prio = m_outQueue.getQmsgMinEnqueuePriority(null);

            // A minimum enqueue priority above 9 refuses dispatch. The listener is registered
            // under the same lock as the read, to be called when the priority drops. The state
            // check below does not undo this registration.
            if (prio > 9)
            {
                m_outQueue.addIMinEnqueuePriorityListener(listener);
                okToDispatch = false;
            }
        }
        
        okToDispatch &= (m_state > 2);

        return okToDispatch;
    }

    public boolean okToDispatch(IMinEnqueuePriorityListener iMinEnqueueListener)
    {
        boolean okToDispatch = true;
        synchronized (m_outQueue.getMinEnqueuePriorityListenerLock())
        {
            int prio = m_outQueue.getMinEnqueuePriority(null);
            if (prio > 9)
            {
                m_outQueue.addIMinEnqueuePriorityListener(iMinEnqueueListener);
                okToDispatch = false;
            }
        }
        return okToDispatch;
    }

    public boolean okToDispatchRemote()
    {
        // Remote dispatch is allowed only in state 8.
        return m_state == 8;
    }

    public void clearExpiredMsgs() throws InterruptedException
    {
        Vector v = null;

        if (m_delegator.isUnregistered())
        {
            return;
        }

        synchronized (m_syncObj)
        {
            v = m_outQueue.clearExpiredMsgs();

            if (v != null)
            {
                m_expiredMsgsPendingCount += v.size();
            }
        }

        if (v != null)
        {
            m_delegator.handleExpiredMsgs(v);
            v.removeAllElements();
        }
    }

    public void clearDbExpiredMsg(long tracking)
    {
        if (m_delegator.isUnregistered())
            return;

        m_delegator.removeMsgPendingAck(tracking);
        m_delegator.getGuarDoubtManager().msgAcknowledged(tracking, false);
        m_outQueue.removeGroupSubGuarPending(tracking);
    }

    public void handleExpiredMsgs(Vector v) throws InterruptedException
    {
        AgentQueueProcessor qproc = AgentRegistrar.getAgentRegistrar().getQueueProc();

        for (int i = 0; i < v.size(); i++)
        {
            IMgram m = (IMgram) v.elementAt(i);

            // A type 25 message with operation type 3 carries a client id at the start of its
            // payload. The first wrapped message is acknowledged on that client instead. If the id
            // cannot be read or the client is not registered, the wrapper falls through to the
            // normal handling below.
            if (m.getType() == 25)
            {
                switch (m.getOperationHandle().getOperationType())
                {
                    case 3:
                    {
                        try
                        {
                            long clientID = m.getPayloadInputStreamHandle().readLong();
                            IClientContext target = s_reg.getClient(clientID);

                            m = (IMgram) m.getOperationHandle().getMgramList().getFirst();

                            target.removeMsgPendingAck(m.getGuarenteedTrackingNum());
                            target.handleNormalAck(m.getGuarenteedTrackingNum(), false, null,
                                    m);
                            continue;
                        }
                        catch (EClientNotRegistered ecnr)
                        {
                        }
                        catch (IOException ex)
                        {
                        }
                    }
                }
            }
            if (m.isQueueMessage())
            {
                int reason = narrowExpiryReason(m);
                qproc.processUndelivered(m, reason, true);
            }
            else if (m.isGuarenteed())
            {
                m_delegator.handleNormalAck(m.getGuarenteedTrackingNum(), false, null, m);
            }
        }

        boolean unregister = false;
        synchronized (m_syncObj)
        {
            // Matches the increment made when the messages were collected. The client may be
            // unregistered only when no expired messages remain pending.
            m_expiredMsgsPendingCount -= v.size();
            if (m_expiredMsgsPendingCount == 0)
            {
                if (m_delegator.okToUnregister())
                    unregister = true;
            }
        }

        if (unregister)
        {
            m_delegator.lock();
            try
            {
                s_reg.checkUnregister(m_delegator);
            }
            finally
            {
                m_delegator.unlock();
            }
        }
    }

    private int narrowExpiryReason(IMgram m)
    {
        if (m_preChecker != null)
        {
            // A non-zero precheck result is used as the undelivered reason; otherwise the reason
            // is 1.
            int preCheckReason = m_preChecker.precheck(m);
            if (preCheckReason != 0)
            {
                return preCheckReason;
            }
        }
        return 1;
    }

    private boolean hasExpired(IMgram m)
    {
        // Messages flagged as not expiring in the out queue are never expired here, whatever their
        // TTE or precheck result.
        if (m.getNoOutqueueExpire())
        {
            return false;
        }
        if (m.isTTE() && m.getTTE() < System.currentTimeMillis())
        {
            return true;
        }

        if (m_preChecker != null && m_preChecker.precheck(m) != 0)
        {
            return true;
        }

        return false;
    }


    private void informAgentSender()
    {
        informAgentSender(false);
    }

    private void informAgentSender(boolean canDelay)
    {
        // m_connection is read once into a local, so a concurrent assignConnection(null) cannot
        // null it between the check and the call.
        AgentConnection connection = m_connection;

        if (connection == null)
        {
            return;
        }

        AgentSender as = connection.getAgentSender();
        if (as != null)
        {
            connection.getAgentSender().notifyEnqueue(this, canDelay);
        }
    }
    
    public final void notifyMsgEnqueued()
    {
        informAgentSender();
    }

    public final void notifyPTPFlowControlRelease()
    {
        informAgentSender();
    }
    public void addAcknowledgment(long tracking)
    {
    	synchronized(m_syncObj)
    	{
    		m_delegator.getGuarDoubtManager().msgAcknowledged(tracking, true);	
    	}
    }
    static
    {
        int j;
     // build ones with nostop=false first
        s_mergeLabels[0][0] =
            new Label();
        s_mergeLabels[0][0].setPersistent(false);

        s_mergeLabels[0][1] =
            new Label();
        s_mergeLabels[0][1].setPersistent(true);

        s_mergeLabels[0][2] =
            new Label();
        s_mergeLabels[0][2].setGuaranteed(true);

        for (j = 0; j < 3; ++j)
        {
            // fill the ones with nostop=true by cloning prev set

            s_mergeLabels[1][j] = (Label) s_mergeLabels[0][j].clone();
            s_mergeLabels[1][j].setNonStop(true);
        }
    }

    /**
     * @return -1 if no connection is associated with the context,
     *         otherwise the channel of the connection.
     */
    public int getChannel()
    {
        // Read the field once, so a concurrent clear between the null check and the call cannot
        // cause a NullPointerException.
        AgentConnection connection = m_connection;

        if(connection == null)
            return -1;

        return connection.getChannel(m_id);
    }

    public byte getClientSessionVer()
    {
        // With no connection the version reads as 32, which is at least 28 and 25. So
        // allInDoubtMsgsAcked returns at once, and checkSpecialGroupSubscription clears the
        // special group subscription.
        return (m_connection == null) ? (byte) 32 :
            m_connection.getClientSessionVer();
    }


    public void prepareDisconnect(int reason)
    {
        m_disconnecting = true;
        m_preparedDisconnect = true;

        setDisconnectReason(reason);
    }

    public boolean onStateChanged(int currentState)
    {
        if (DEBUG) debug("state changed to " + currentState + ", cid = " + m_id );

        return true;
    }

    public boolean setState(int currentState)
    {
        if (DEBUG) debug("changing state to " + currentState + ", cid = " + m_id);

        // State and time are recorded before the side effects below run. States 4, 5 and 8 need
        // m_delegator set.
        m_state = currentState;

        m_lastStateChangeTime = System.currentTimeMillis();

        switch (currentState)
        {
            case 4:
                {
                    if(m_delegator.getCWADSRestoringBroker() != null)
                    {
                        m_outQueue.dbSpaceReleaseBlockedPublisher(m_delegator. getCWADSRestoringBroker().getId(), true);
                    }
                }
                break;

            case 8:
                {
                    if (m_delegator.isRemoteBroker() || m_delegator.isInterbroker())
                    {
                        s_reg.getQueueProc().getRemoteBrokerHelper().wakeUpConnectThread();
                    }

                    if (m_delegator.getActivityMonitorHandle() != null)
                    {
                        m_delegator.getActivityMonitorHandle().startActivityMonitoring();
                    }
                }
                // fall through to check other things like offloaded pubsub messages

            case 5:
                {
                    // Reached for state 5 and, by falling through, for state 8. The notifyAll
                    // below needs the caller to hold m_syncObj, or it throws
                    // IllegalMonitorStateException. That block runs only when offloaded pub/sub
                    // messages are queued.
                    if (!m_outQueue.getOffloadedPubSubQueue().isEmpty())
                    {
                        // restore thread is done, so drop the finished object.
                        if (m_offloadedMsgRestorer != null && !m_offloadedMsgRestorer.isAlive())
                        {
                            // A finished restorer is dropped so a new one can be started. A live
                            // one is left running, so this method never starts a second restorer
                            // beside a live one.
                            m_offloadedMsgRestorer = null;

                            m_delegator.checkFTDNotifyEventRequired(false);
                        }

                        if (m_offloadedMsgRestorer == null)
                        {
                            // start the restore thread.
                            m_offloadedMsgRestorer = new OffloadedMsgRestorer(m_delegator, s_reg.getMsgSaver());
                            m_offloadedMsgRestorer.start();
                        }

                        // wake up threads waiting on the sync object
                        m_syncObj.notifyAll();

                    }
                }
                break;

            case 7:
                {
                    m_outQueue.dbSpaceReleaseBlockedPublishers();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private boolean m_resumeAttemptInProgress = false;

    public void waitForPendingResumeAttempt()
        throws InterruptedException
    {
        synchronized(m_syncObj)
        {
            // The wait also ends once the state drops below 0. The condition is rechecked after
            // every wake-up.
            while (m_resumeAttemptInProgress && m_state > -1)
            {
                // wait until resume attempt is finished to proceed.
                m_syncObj.wait();
            }
        }
    }

    public void setAttemptingResume(boolean flag)
    {
        m_resumeAttemptInProgress = flag;
        // Only clearing the flag can end a waiter's loop, so setting it wakes no one.
        if (!flag)
        {
            // may have caused wait loop to end
            synchronized (m_syncObj)
            {
                // wake up any threads waiting
                // for the resume attempt to finish
                m_syncObj.notifyAll();
            }
        }
    }

    public boolean isResumeAttemptInProgress()
    {
        return m_resumeAttemptInProgress;
    }

    public void createMsgRestorerAndStart(boolean durableSMO, boolean doRemoteRestorePhases,
                                    boolean isRestoringBroker)
    {

            if(DEBUG)
                debug(" m_id: " + m_id + " doRemoteRestorePhases: " + doRemoteRestorePhases + " isRestoringBroker: " + isRestoringBroker);

        // A group member runs no restorer of its own. It marks restore complete at its current
        // position and wakes the group's restore threads.
        if (m_delegator.isGroupSubscriptionMember())
        {
            m_delegator.restoreComplete(m_msgRestorePos);
            m_delegator.getGroupSubscriptionCC().notifyGroupRestoreThreads();
            return;
        }
        // The debug text names state 3 INIT_REMOTE_RESTORE and state 6 INIT_RESTORE.
        if(doRemoteRestorePhases)
        {
            setState(3);
            if(DEBUG) debug("state set to INIT_REMOTE_RESTORE");
        }
        else
        {
            m_delegator.setState(6);
            if(DEBUG) debug("state set to INIT_RESTORE getId(): " + getId());
        }

        if (m_delegator.isGroupSubscription())
        {
            // A group subscription restores from cleared positions, which are moved forward only
            // when a delete message id exists. -1 means none, so the positions stay reset. The
            // sequence number is kept either way.
            m_msgRestorePos.reset();
            m_remoteMsgRestorePos.reset();

            long msgId = AgentRegistrar.getAgentRegistrar().
                                    getDeleteSubscriptionManager().
                                            getMaxDeleteMsgId(m_id);

            // Set message restore position ONLY if msgId > -1L.
            if (msgId > -1L)
            {
                m_msgRestorePos.update(msgId, m_msgRestorePos.getSeqno());
                m_remoteMsgRestorePos.update(msgId, m_remoteMsgRestorePos.getSeqno());
            }

        }

        m_msgRestorer = new MsgRestorerBase(m_delegator, m_msgRestorePos, durableSMO,
                                            doRemoteRestorePhases, isRestoringBroker,
                                            m_remoteMsgRestorePos);
        m_msgRestorer.start();

        // Cleared only after the new restorer has started.
        if (m_delegator.isGroupSubscription()) m_groupOffloadCancelled = false;

        if(m_delegator.getActivityMonitorHandle() != null)
            m_delegator.getActivityMonitorHandle().startActivityMonitoring();
    }

    public void reconnectTimeOutExpired(boolean sync) throws InterruptedException
    {
        if (DEBUG) debug("posponed disconnect period expired !");

     // Connection counts are released only for a non-durable context with no parent (parent id
     // -1).
     if(m_secctx.getParentId()==-1 && !m_delegator.isDurable())
     {
    AgentConnection.releaseConnectionCounts(getAppid(),null);
     }
        // Set before the disconnect call, so it already reads true while that disconnect runs.
        m_disconnectExpired = true;

        s_reg.disconnect(m_id, sync);
    }

    public IActivityMonitorHandle getActivityMonitorHandle()
    {
        return null;
    }

    public boolean hasStoppedPublishers()
    {
        return m_outQueue.hasFlowControlledPublishers();
    }

    public boolean isWaitingForRestoreSpace()
    {
        return m_waitingForRestoreSpace;
    }

    public boolean needsGuarAck()
    {
        return false;
    }

    public void rcvdGuarQMsg(long backTracking, IMsgTracker tracker)
    {
    }

    public final void rcvdGuarMsg(long backTracking, IMsgTracker tracker)
    {
    }

    /**
     * Returns null, not an empty list, so callers must allow for it.
     */
    public List getGuarQMsgTrkNums()
    {
        return null;
    }

    public List getGuarMsgTrkNums()
    {
        return null;
    }

    public void setQAckPendingConfirm(long acktracking, long armv)
    {
    }

    /**
     * A new Vector on each call, so callers may change it without affecting others.
     */
    public List getUnconfirmedGuarQAcks()
    {
        return new Vector();
    }

    public void sendAckAck(IMgram ack)
    {
        // Only guaranteed acks get a confirm, and not those for transactional publishes or marked
        // no-reply. The confirm reuses the ack's tracking number and the ack's channel, not this
        // context's channel, with error code 0.
        if (ack != null && ack.isGuarenteed() && !ack.getBrokerHandle().isTransactionalPublish() && !ack.getBrokerHandle().isAckNoReply())
        {
            if (DEBUG) debug("Sending Ack Confirm: ack tracking: " + ack.getGuarenteedTrackingNum());
            m_delegator.sendThrough(MgramFactory.getMgramFactory().
                                    buildAck(ack.getGuarenteedTrackingNum(),
                                             (short) 0, ack.getChannel()));
        }
    }

    /**
     * @param m - the message to be ack'd
     */
    public final void sendAck(IMgram m)
    {
        // -1 means no redirect, and the message's own tracking number is acked.
        m_delegator.sendAck(m.getGuarenteedTrackingNum(), m, -1L);
    }

    /**
     * @param backTracking - tracking number of the original published statement
     *        NOTE: could be != m.getGuarenteedTrackingNum() if m is not the
     *        message from the guaranteed publisher but rather an interleaved
     *        msg from remote broker agent.
     * @param m - the message (confirm) to be ack'd
     */
    public final void sendAck(long backTracking, IMgram m)
    {
        m_delegator.sendAck(backTracking, m, -1L);
    }

    public final void sendErrorAck(IMgram m, short errorCode, boolean queueAck)
    {
        // A rejectable message that is not guaranteed gets a rejection ack instead, and the
        // queueAck choice does not apply.
        if (!m.isGuarenteed() && m.isRejectable())
        {
            // determine if security attributes should be updated for ack message
            if(m.isSecure() && Config.ENABLE_SECURITY)
            {
                try
                {
                    // The message's security attributes are recomputed before the rejection ack is
                    // built from it.
                    byte sa = s_reg.getMsgProc().handleQopSecurity(m, true, true);

                    // if a sideband property indicates encrypt after the fact
                    if((SecurityLogic.getPubAttr(sa) != 2) &&
                       m.hasSidebandData())
                    {
                        // The property must be a Boolean or absent. Null leaves the computed
                        // attributes unchanged.
                        Boolean val =
                            (Boolean)m.getSidebandData().getProperty("JMS_SonicMQ_perMessageEncryption");

                        if (val != null && val.booleanValue())
                        {
                            try
                            {
                                sa = SecurityLogic.AttribsFromPublic((byte) 4,
                                            (byte) 2);
                            }
                            catch(ESecurityInvalidLogistics e) // this is impossible
                            {
                                throw new EAssertFailure(e);
                            }
                        }
                    }
                    m.setSecurityAttribute(sa);
                }
                catch(EIntegrityCompromised e) // this is impossible
                {
                    throw new EAssertFailure(e);
                }

            }

            m_delegator.sendThrough(MgramFactory.getMgramFactory().buildRejectionAck(m,
                    errorCode, null, m_delegator.getChannel()));
            return;
        }

        // On a remote broker a routed message always gets a queue ack, whatever the caller passed.
        queueAck = queueAck || (m_delegator.isRemoteBroker() && m.getRouting() != null);

        if (queueAck)
        {
            m_delegator.sendThrough(MgramFactory.getMgramFactory().
                                     buildQAck(m.getGuarenteedTrackingNum(), -1L, errorCode,
                                        false, 0L, false, 0,
                                        m_delegator.getChannel()));
        }
        else
        {
            m_delegator.sendThrough(MgramFactory.getMgramFactory().
                                    buildAck(m.getGuarenteedTrackingNum(), errorCode, m_delegator.getChannel()));
        }
    }

    /**
     * if no routing field, send a normal ack.
     * @param backTracking - the guaranteed message tracking number
     * @param m - the guaranteed message, null if independent of message (eg error message)
     * @param redirectClient - != -1 means re-direct client to the input value.
     */
    public final void sendAck(long backTracking, IMgram m, long redirectClient)
    {
        // On a remote broker a null message still gets a queue ack. On any other context it gets a
        // normal ack, and m is not read.
        if (m_delegator.isRemoteBroker() && (m == null || m.getRouting() != null))
        {
            m_delegator.sendThrough(MgramFactory.getMgramFactory().
                                                 buildQAck(backTracking,
                                                           redirectClient,
                                                     (short) 0, false, 0L, false, 0,
                                                     m_delegator.getChannel()));
        }
        else
        {
            m_delegator.sendThrough(MgramFactory.getMgramFactory().
                                                 buildAck(backTracking, redirectClient,
                                                    (short) 0, false, 0L, false, 0,
                                                    m_delegator.getChannel()));
        }
    }

    /*
     * Sends a queue ack for interbroker (with hook set) and remote broker contexts, otherwise a normal ack.
     */
    public final void sendQAck(long backTracking, IMgram m)
    {
        if ( (m_delegator.isInterbroker() && InterbrokerHook.isSet() )
            || m_delegator.isRemoteBroker()
            )
        {
            m_delegator.sendThrough(MgramFactory.getMgramFactory().
                                            buildQAck(backTracking,
                                                -1L, (short) 0, false, 0L,
                                                false, 0, m_delegator.getChannel()));
        }
        else
            m_delegator.sendThrough(MgramFactory.getMgramFactory().
                                            buildAck(backTracking,
                                                (short) 0, false, 0L,
                                                false, 0, m_delegator.getChannel()));
    }

     public void setGuarAckPendingConfirm(long acktracking, long armv)
    {
    }

    public List getUnconfirmedGuarAcks()
    {
        return new Vector();
    }

    public boolean handleGuarQAckAck(long ackTracking)
    {
        return false;
    }

    public boolean handleGuarAckAck(long ackTracking)
    {
        return false;
    }

    public void guarQAcksDone(List acked)
    {
    }

    public void guarAcksDone(List acked)
    {
    }

    public void notifyRequestsPendingReply(List pending)
    {
    }

    public void rcvdXORequest(long reqId, IMgram mgram)
    {
    }

    public void prepareXOReply(long reqId, IMgram mgram)
    {
    }

    public void sendReply(int reqId, IMgram mgram)
    {
        sendThrough(mgram);
    }

    public boolean handleXOReplyAck(long replyAckTracking)
    {
        return false;
    }

    public List getPendingReplies()
    {
        return new Vector();
    }

    public ICCSizeTracker getCCSizeTracker()
    {
        return m_ccSizeTracker;
    }

    public boolean isXOnce()
    {
        return false;
    }

    /*
     * Marks a recovered group subscription message as pending if it is still pending for the group subscription.
     */
    public boolean setRecoveredGroupDNRPending(IMgram msg)
    {
        synchronized(m_delegator.getSyncObj())
        {
            if (!isConnected())
            {
                return false;
            }
            else
            {
                if (m_outQueue.isGroupSubGuarPending(msg.getGuarenteedTrackingNum()))
                {
                    try
                    {
                        // A disconnected context never marks the message. A message already
                        // pending raises EDuplicateKey, which is ignored, and still counts as
                        // marked.
                        m_outQueue.setGuarMsgPending(msg);
                    }
                    catch (EDuplicateKey edk) {}
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }
    }

    public IMgram removeQMsgPendingAck(long tracking)
    {
        synchronized(m_delegator.getSyncObj())
        {
            return m_outQueue.removePendingQmsg(tracking);
        }
    }

    public final IMgram removeMsgPendingAck(long tracking)
    {
        IMgram ret = null;
        synchronized(m_delegator.getSyncObj())
        {
            // Regular pending guaranteed messages are checked before those pending from a
            // reconnect. The result is null if neither holds the tracking number.
            ret = m_outQueue.removePendingGuar(tracking);

            if(ret == null)
            {
                ret = m_outQueue.removePendingReconnectGuar(tracking);
            }
        }

        // For a group member the group entry is always removed, even when this context had its own
        // entry, but the context's own message is the one returned. This runs after the
        // delegator's lock is released, so the two are not held together here.
        if(m_delegator.isGroupSubscriptionMember())
        {
            IMgram groupPendingMgram = null;

            groupPendingMgram = m_delegator.getGroupSubscriptionCC().removeMsgPendingAck(tracking);

            if(groupPendingMgram != null && ret == null)
            {
                ret = groupPendingMgram;
            }
        }

        return ret;
    }

    public void inDoubtQMsgAcked(long tracking)
    {
        // This always throws, so in-doubt acks must not be routed here.
        throw new UnsupportedOperationException(this+"inDoubtQMsgAcked(long tracking)");
    }

    public void inDoubtMsgAcked(long tracking)
    {
        throw new UnsupportedOperationException(this+"inDoubtMsgAcked(long tracking)");
    }

    public void allInDoubtMsgsAcked(List leavePendingQ,
                                    List leavePendingGuar,
                                    List leavePendingRsp)
    {
        // Sessions at version 28 or above skip all of the work below, and that includes every
        // context with no connection.
        if (getClientSessionVer() >= 28)
        {
            return;
        }

        synchronized (m_syncObj)
        {
            // With nothing left pending, no mapping is needed. Clear the rebuild flag and wake
            // threads waiting on m_syncObj for it.
            if (leavePendingGuar == null || leavePendingGuar.isEmpty())
            {
                if (m_rebuildSubjectAckMapOnResume)
                {
                    if (DEBUG) debug("No DNR messages so subject ack mappings not being rebuilt for " +
                                        getAppid());
                    m_rebuildSubjectAckMapOnResume = false;
                    m_syncObj.notifyAll();
                }
                return;
            }

            // A sorted set gives fast membership tests per subject tracking number, and last()
            // gives the highest entry for the database lookup. Entries must be Long values,
            // because they are compared with the Long keys built below.
            TreeSet dnrs = new TreeSet();
            dnrs.addAll(leavePendingGuar);
            Iterator msgs = m_outQueue.getPendingReconnectGuars();

            ArrayList setPending = null;

            while(msgs.hasNext())
            {
                IMgram m = (IMgram)msgs.next();
                if(m.hasSubject() && m.getSubject().isMultiSubject())
                {
                    ISubjectFilter sf = m.getBrokerHandle().getSubjectFilter(m_delegator.getSubjectFilterId());
                    Collection undelSubjects = sf.filterTrackingNums(m.getSubject());
                    Iterator sTrks = undelSubjects.iterator();
                    while(sTrks.hasNext())
                    {
                        // subject tracking number = message tracking number + subject offset
                        Long sTrk =
                            new Long(m.getGuarenteedTrackingNum() +
                                     ((Short)sTrks.next()).shortValue());
                        // While rebuilding, every subject tracking number of a pending
                        // multi-subject message is mapped to its message tracking number, whether
                        // or not it is in the list.
                        if (m_rebuildSubjectAckMapOnResume)
                        {
                            if (DEBUG) debug("Adding legacy subject ack mapping for " +
                                                getAppid() + ": " + sTrk + "/" +
                                                m.getGuarenteedTrackingNum());
                            m_legacySubjectTrackingMap.put(sTrk.longValue(),
                                                            new Long(m.getGuarenteedTrackingNum()));
                        }                            
                        // For example, message tracking number 1000 with subject offset 3 gives
                        // 1003. A match is removed from both the set and the subject collection,
                        // so each entry is matched at most once.
                        if (dnrs.remove(sTrk))
                        {
                            // don't want to have to keep checking for the same thing
                            sTrks.remove();
                        }
                    }

                    // Empty means every undelivered subject of this message was in the list, or
                    // the filter returned none to begin with. Either way the message is moved to
                    // the guaranteed pending set.
                    if(undelSubjects.isEmpty())
                    {
                        if (setPending == null)
                        {
                            setPending = new ArrayList();
                        }
                        setPending.add(new Long(m.getGuarenteedTrackingNum()));
                        if (DEBUG) debug("Found MT message that needs removal: " +
                                            getAppid() + ": " + m.getGuarenteedTrackingNum() +
                                            " - " + sf.filterSize());
                    }
                    else if (DEBUG)
                    {
                        debug("Found MT message with undel subjects: " + undelSubjects);
                    }
                }
            } // while there are msgs

            // Moves happen after the loop, so the reconnect queue is not changed while its
            // iterator is open. A tracking number already pending raises EDuplicateKey, which is
            // ignored.
            if (setPending != null)
            {
                Iterator trks = setPending.iterator();
                while (trks.hasNext())
                {
                    try
                    {
                        Long trk = (Long)trks.next();
                        m_outQueue.setGuarMsgPending(m_outQueue.
                                                     removePendingReconnectGuar(trk));
                    }
                    catch(EDuplicateKey edk){}
                }
            }

            if (m_rebuildSubjectAckMapOnResume)
            {
                // Entries not found in the reconnect queue are read from the database up to the
                // highest one. The rebuild flag stays set here, so waiters keep waiting.
                if (!dnrs.isEmpty())
                {
                    if (DEBUG) debug("Retrieving remaining subject ack mappings from DB for " +
                                        getAppid() + ": " + dnrs);
                    Long highestDnr = (Long)dnrs.last();
                    s_reg.getMsgSaver().retrieveSubjectAckMappings(m_delegator, highestDnr);
                }
                else
                {
                    if (DEBUG) debug("All required subject ack mapping dnrs found in PRQ for " +
                                      getAppid());
                    m_rebuildSubjectAckMapOnResume = false;
                    m_syncObj.notifyAll();
                }
            }
        } // sync
    }

    public void expireInDoubt()
    {
    }

    public boolean hasInDoubtState()
    {
        synchronized(m_delegator.getSyncObj())
        {
            return m_outQueue.countPending() > 0;
        }
    }

    public int getPendingQCount()
    {
        return m_outQueue.countQPending();
    }

    public int getPendingGuarCount()
    {
        return m_outQueue.countGuarPending();
    }

    public void setInDoubtTime()
    {
        m_inDoubtTime = System.currentTimeMillis();
    }

    public long getInDoubtTime()
    {
        return m_inDoubtTime;
    }

    public List getPendingRequests()
    {
        return new Vector();
    }

    public void initRestoreFlowControlPublisher(PublishLimiter pubLimiter)
    {
        if(pubLimiter != null)
        {
            synchronized(m_syncObj)
            {
                m_outQueue.initRestoreFlowControlPublisher(pubLimiter);
            }
        }
    }

    public void releaseInitRestoreBlockedPublishers()
    {
        synchronized(m_syncObj)
        {
            m_outQueue.initRestoreReleaseBlockedPublishers();
        }
    }

    private BrokerSubscription m_specialGroupSub = null;

    public BrokerSubscription getSpecialGroupSubscription()
    {
        return m_specialGroupSub;
    }

    /**
     * Checks all subscriptions for a subscription with a group subject (special
     * BrokerSubscription "specialGroupSub")
     */
    public void checkSpecialGroupSubscription()
    {
        // Version 25 or above never gets a special group subscription. This includes a context
        // with no connection, which reports 32.
        if (getClientSessionVer()>=25)
        {
            m_specialGroupSub = null;
            return;
        }

        synchronized (m_subscriptions)
        {
            Enumeration brokerSubs = m_subscriptions.elements();
            BrokerSubscription bs;
            m_specialGroupSub = null;
            int subCount = 0;
            // The field ends non-null only when exactly one non-system subscription exists and its
            // subject has a group. Once a second one is counted, any group subscription found is
            // removed from the group subscriptions and the field is cleared. System subjects are
            // not counted.
            while (brokerSubs.hasMoreElements())
            {
                bs = (BrokerSubscription) brokerSubs.nextElement();
                ISubject bsSubject = bs.getSubject();
                if (!SessionConfig.isSystemSubject(bsSubject))
                {
                    subCount++;
                    if (bsSubject.hasGroup())
                    {
                        m_specialGroupSub = bs;
                    }
                    // more than one subscription while one has a group: remove it from the group
                    if (subCount > 1 && m_specialGroupSub!=null)
                    {
                        if (DEBUG) debug("Found EXTRA BrokerSubscription in pre-5.0 " +
                                        "BaseClientContext -- " +
                                        "removing it from Group");
                        AgentRegistrar.getAgentRegistrar().getGroupSubscriptions().removeSubscription(m_specialGroupSub);
                        m_specialGroupSub = null;
                    }
                }
            }
            if (DEBUG) debug("Setting special Group Subscription for pre-Tahiti clients: " + m_specialGroupSub);
        }
    }

    public void rcvdSingleTargetMsg(IMgram msg)
    {
        // This context type always rejects targeted messages.
        throw new EAssertFailure("ERROR: " + m_delegator.toString() +
                                 " shouldn't receive targeted messages!");
    }

    /**
     * Notifies the save of each message in the list.
     */
    private void notifySave(LinkedList msgList, boolean postponedSave)
    {
        // A null or empty list does nothing. Otherwise each message is notified in list order.
        if (msgList == null || msgList.isEmpty()) return;
        Iterator msgs = msgList.iterator();
        while (msgs.hasNext())
        {
            IMgram m = (IMgram) msgs.next();
            notifySave(m, postponedSave);
        }
    }

    /**
     * @see progress.message.broker.IClientContext#notifySave(IMgram, boolean).
     */
    public void notifySave(IMgram mgram, boolean postponed)
    {
        // Save counters are kept only on the context that owns the message. A group subscription
        // member never counts a save, and any other context skips a message that belongs to a
        // group subscription. Only the group subscription itself counts such messages.
        IClientContext cc = m_delegator;
        if (cc.isGroupSubscriptionMember()
                || (mgram.getBrokerHandle().getGroupSubscriptionCC() != -1 && !cc
                        .isGroupSubscription()))
            return;

        // This is computed before taking m_syncObj, so the interbroker lookup is not done while
        // holding the lock.
        boolean forRemoteBroker = InterbrokerHook.isSet()
                && InterbrokerHook.isNeighbor(mgram.getBrokerHandle()
                        .getSenderID());

        synchronized (this.m_syncObj)
        {
            ++m_msgSavesInProgress;
            if (DEBUG)
                debug(this + ": Setting msgsInDb = true");
            m_msgsInDb = true;

            // Only JMS topic contexts record that non-durable messages need restoring, and only
            // they record when a saved message is guaranteed.
            if (m_isJMSTopic || m_isJMSTopicCC)
            {
                m_restoreNonDurableMsgs = true;
                if (mgram.isGuarenteed())
                    m_hasGuarMsgsInDB = true;
            }

            if (postponed)
                ++m_msgPostponedSavesInProgress;

            // Saves for a neighbour broker are counted only when this context is durable.
            if (forRemoteBroker && cc.isDurable())
                ++m_msgSavesForRemoteBrokerInProgress;
        }
    }

    // IClientContext
    public long getLastConnectedTime()
    {
        return m_lastConnectedTime;
    }

    // IClientContext
    public void setLastConnectedTime(long connectionTime)
    {
        m_lastConnectedTime = connectionTime;
    }

    // IClientContext
    public IProxyHandle getProxyHandle()
    {
        return null;
    }

    // IClientContext
    public IProxyingHandle getProxyingHandle()
    {
        return null;
    }

    // IClientContext
    public short getAckMode()
    {
        return m_ackMode;
    }

    // IClientContext
    public void setAckMode(short ackMode)
    {
        short orig = m_ackMode;
        m_ackMode = ackMode;
        // Batch flags are marked dirty and group dup-OKs are reset only for durable contexts, and
        // only when the mode actually changes.
        if (m_delegator.isDurable() && (orig != m_ackMode))
        {
            s_reg.m_regSub.batchFlagsDirty();
            // clear the group dup OKs
            BrokerSubscription sub = m_delegator.getDurableBrokerSubscription();
            if (sub != null && sub.isGroupMember())
            {
                GroupSubscription groupSub = s_reg.getGroupSubscriptions().getGroup(sub.getSubject());
                if (groupSub != null)
                    groupSub.resetDupsOK();
            }
        }
    }

    // IClientContext
    public IXOnceHandle getXOnceHandle()
    {
        return null;
    }

    // IClientContext
    public IWindowAckManager getWindowAckManager()
    {
        return null;
    }

    /**
     * Returns the ICCGuarDoubtManager interface reference.
     */
    public ICCGuarDoubtManager getGuarDoubtManager()
    {
        return m_guarDoubtManager;
    }

    /**
     * @see progress.message.broker.IClientContext#msgDeleteDone(long).
     */
    public void msgDeleteDone(long trackingNumber)
    {
        m_guarDoubtManager.msgDeleteDone(trackingNumber);
    }

    public void addLBSWrapperInfo(long trackingNum, FastVector groupMemberIds)
    {
        // This base context keeps no LBS wrapper info. A call is only logged, with a new exception
        // so that the caller's stack appears.
        Config.logMessage(new IllegalStateException(), 1);
    }

    /**
     * This does nothing, since the base context never stores wrapper info.
     */
    public void removeLBSWrapperInfo(long trackingNum) { }

    /**
     * This class provides the ICCGuarDoubtManager interface implementation.
     */
    private class GuarDoubtManager implements ICCGuarDoubtManager
    {
        // the in-doubt conversations.
        private final LongHashTable m_inDoubtList = new LongHashTable();
        // the broker restarted conversations
        private final LongHashTable m_restoredFromDb = new LongHashTable();
        
        // the list of acked messages since last redelivery
        private final LongHashTable m_subjectAcks = new LongHashTable();
        
        // Two ways to handle ACKS to be used by redelivery code:
        // 1. between rdlv windows: cannot delete msgs until ACK comes back
        // 2. during redelivery: try to redeliver dgram queue, see if msg
        //                       is on the ACK list if not, save msg but do
        //                       not queue it to destination. (this also makes
        //                       sure we don't have multiple URL fetches)
        // for 2 an ACK may come between acked and snapshot (2a). For 1, if
        // acked is inside window then it is in snapshot (1a).
        // can an acked msg be inside the next resnd window (1b) ? No,
        // since an ACK node is removed only after full "ack-cycle": ack, fetch,
        // queue, send, ack. So if ack is present then it was cleared by
        // subsequent cycle so snapshot was taken after it so it cannot be in
        // the next window.
        // It does not matter if ACK is inside the snapshot (1a or 2a) -- in
        // case 1 we'll catch it in next window, in case 2 we won't queue it.
        // rdlv code must catch dgram for ACK'ed msgs and remove them without
        // saving.

        // tracking number of messages acknowledged - for use in redelivery
        private final LongHashTable m_ackedTrackingNums = new LongHashTable();
        // duplicate list used for group-sub redelivery only !
        private LongHashTable m_ackedTrackingNumsSnapshot;

        // need to track the indoubt txn'ed group messages
        private final LongHashTable m_groupIndoubtTrackingNums = new LongHashTable();
        private final LongHashTable m_groupDeletedTrackingNums = new LongHashTable();

        // FOR GROUP MEMBERS ONLY: during recovering, the subset of this group's
        // indoubt guaranteed messages that where found in a disconnected
        // member's outq.
        private LongHashTable m_recoverdGroupMemberDNRs;

        public synchronized boolean isMessageInDoubt(long trackingNum)
        {
            // a message pending on a group subscription is answered by that subscription's context
            GroupSubscriptionClientContext groupcc = null;
            // When a group subscription holds the message as pending, its answer is returned and
            // the local lists are not consulted. Calls like this one take that context's manager
            // lock while this one is held.
            if((groupcc = getOutQueue().getGroupSubGuarPendingCC(trackingNum))!= null)
                return groupcc.getGuarDoubtManager().isMessageInDoubt(trackingNum);

            if (m_recoverdGroupMemberDNRs != null)
            {
                if (m_recoverdGroupMemberDNRs.containsKey(trackingNum))
                    return true;
            }
            return m_inDoubtList.containsKey(trackingNum);
        }

        public synchronized void setMessageInDoubt(long trackingNum)
        {
            // a message pending on a group subscription is tracked by that subscription's context
            GroupSubscriptionClientContext groupcc = null;
            // The message is recorded only on the group subscription's manager, not here. In
            // contrast, removeMessageInDoubt clears both.
            if((groupcc = getOutQueue().getGroupSubGuarPendingCC(trackingNum))!= null)
            {
                groupcc.getGuarDoubtManager().setMessageInDoubt(trackingNum);
                return;
            }

            m_inDoubtList.put(trackingNum, s_dummyObj);
        }

        public synchronized void removeMessageInDoubt(long trackingNum)
        {
            // Its possible to get a message deletion that had been put out previously
            // because the ack mode changed etc.
            GroupSubscriptionClientContext groupcc = null;
            // There is no return after forwarding, so the local in-doubt, restored and
            // recovered-DNR entries are cleared as well.
            if((groupcc = getOutQueue().getGroupSubGuarPendingCC(trackingNum))!= null)
                groupcc.getGuarDoubtManager().removeMessageInDoubt(trackingNum);

            m_inDoubtList.remove(trackingNum);
            m_restoredFromDb.remove(trackingNum);

            if (m_recoverdGroupMemberDNRs != null)
                m_recoverdGroupMemberDNRs.remove(trackingNum);
        }

        public synchronized void removeRestoredFromDb(long trackingNum)
        {
            GroupSubscriptionClientContext groupcc = null;
            if((groupcc = getOutQueue().getGroupSubGuarPendingCC(trackingNum))!= null) 
                groupcc.getGuarDoubtManager().removeRestoredFromDb(trackingNum);

            m_restoredFromDb.remove(trackingNum);
        }

        /**
         * Removes all the previously collected doubts on previous reconnect.
         */
        public synchronized void clearDoubtList()
        {
            m_inDoubtList.clear();
        }

        /**
         * Sets the guaranteed msg ids that are in doubt.
         * @param inDoubtMsgIds List of Long. The list is not stored internally.
         */
        public synchronized void setDoubtList(List inDoubtMsgIds)
        {
            // the earlier in-doubt list is kept only for ack modes 3 and 0, or when the ack mode is not set
            if (m_ackMode != 3 && m_ackMode != 0 && m_ackMode != -1)
            {
                // remove any restored-from-db nodes whose message was in this inDoubtList
                Enumeration enu = m_inDoubtList.keyList();
                // This must run before clearDoubtList(), because the keys to drop from
                // m_restoredFromDb are read from m_inDoubtList.
                while (enu.hasMoreElements())
                {
                    long k = ((Long) enu.nextElement()).longValue();
                    m_restoredFromDb.remove(k);                    
                }
                clearDoubtList();
            }

            Iterator i;
            for (i = inDoubtMsgIds.iterator();i.hasNext();)
                m_inDoubtList.put(((Long) i.next()).longValue(), s_dummyObj);

            if (DEBUG1 && inDoubtMsgIds.size() != 0)
                debug("ICCGuarDoubtManager.setDoubtList; added inDoubtIds; size=: " + inDoubtMsgIds.size());
        }

        /**
         *@param tracking the tracking number of the message that has been acknowledged.
         */
        public synchronized void msgAcknowledged(long tracking, boolean trackDbDeletion)
        {
            // also acknowledge in the group subscription context holding the message as pending
            GroupSubscriptionClientContext groupcc = null;
            if((groupcc = getOutQueue().getGroupSubGuarPendingCC(tracking))!= null) 
                groupcc.getGuarDoubtManager().msgAcknowledged(tracking, trackDbDeletion);
            msgAcknowledgedInternal(new Long(tracking), trackDbDeletion, false,(short) -1);
        }

        /**
         * Notifies client that a subject has been acked.
         */
        public synchronized void msgSubjectAcked(long trackingNum, short subjectTracking)
        {
            // its needed for message-delete in this CC.
            GroupSubscriptionClientContext groupcc = null;
            if((groupcc = getOutQueue().getGroupSubGuarPendingCC(trackingNum))!= null) 
                groupcc.getGuarDoubtManager().msgSubjectAcked(trackingNum, subjectTracking);
            msgAcknowledgedInternal(new Long(trackingNum), false, true, subjectTracking);
        }

        /**
         *@param tracking the tracking number of the message that has been acknowledged.
         */
        private final synchronized void msgAcknowledgedInternal(
            Long tracking,
            boolean trackDbDeletion,
            boolean subjectAck,
            short subjectTracking)
        {
            // A subject ack only appends the subject tracking number, duplicates included. The
            // message itself stays in doubt and restored until a full ack arrives.
            if (subjectAck)
            {
                ArrayList ackedSubs = (ArrayList) m_subjectAcks.get(tracking.longValue());
                if (ackedSubs == null)
                {
                    ackedSubs = new ArrayList();
                    m_subjectAcks.put(tracking.longValue(), ackedSubs);
                }
                ackedSubs.add(new Short(subjectTracking));
            }
            else
            {

                // clear the PGM just in case the client did not callback
                m_delegator.getGuarDoubtManager().removePendingGroupTxnMessage(tracking);

                // save off the deleted message tracking numbers
                if (m_delegator.isGroupSubscription() && m_delegator.checkRestoringState() && !m_delegator.isMsgRestoreCancelled())
                    m_groupDeletedTrackingNums.put(tracking.longValue(), s_dummyObj);

                // Remove the group sub message from the guaranteed group sub pending set based on the dnr num.
                m_delegator.getOutQueue().removeGroupSubGuarPending(tracking.longValue());

                // optimization to avoid removals if we aren't tracking subject acks
                if (m_subjectAcks.size() > 0)
                    m_subjectAcks.remove(tracking.longValue()); 

                m_inDoubtList.remove(tracking.longValue());

                // also remove from restore list
                m_restoredFromDb.remove(tracking.longValue());

                // An entry added here stays until msgDeleteDone removes it for the same tracking
                // number.
                if (trackDbDeletion)
                {
                    m_ackedTrackingNums.put(tracking, s_dummyObj);
                }
            }
        }

        /**
         * Was msg acked since snapshot was taken ? It may have been deleted
         * from dgram q but not yet saved as long as msg is in drain queue.
         * @param trackingNum Tracking number of the msg
         * @return boolean indicating this msg was acked
         */
        public synchronized boolean wasMessageAcknowledged(long trackingNum)
        {
            boolean ret=false;

            // check the group subscription context holding the message as pending
            GroupSubscriptionClientContext groupcc = null;
            if((groupcc = getOutQueue().getGroupSubGuarPendingCC(trackingNum))!= null) 
            {
                ret = groupcc.getGuarDoubtManager().wasMessageAcknowledged(trackingNum);
            }

            // A group subscription ORs the snapshot, the live list and the deleted list together.
            // Any other context consults the snapshot alone while one exists, and the live list
            // only when there is none. The result is also ORed with any group subscription
            // context's answer.
            if (m_delegator.isGroupSubscription())            
            {
                // its a group subscription
                if (m_ackedTrackingNumsSnapshot != null)
                    ret |= m_ackedTrackingNumsSnapshot.containsKey(trackingNum);
                // check live list also, may have been deleted if no resend
                ret |= m_ackedTrackingNums.containsKey(trackingNum);                               
                ret |= m_groupDeletedTrackingNums.containsKey(trackingNum);
            }
            else
            {
                // the snapshot, when taken, replaces the live list
                if (m_ackedTrackingNumsSnapshot != null)
                    ret |= m_ackedTrackingNumsSnapshot.containsKey(trackingNum);
                else
                    ret |= m_ackedTrackingNums.containsKey(trackingNum);                
            }
            return ret;
        }

        public synchronized void filterAckedSubjectTrackings(IMgram m)
        {
            Collection c = (Collection) m_subjectAcks.get(m.getGuarenteedTrackingNum());
            // The filter is looked up even when no subject acks were recorded. In that case
            // nothing is removed.
            ISubjectFilter sf = m.getBrokerHandle().getSubjectFilter(m_delegator.getSubjectFilterId());
            if (c != null)
                for (Iterator i = c.iterator(); i.hasNext();)
                    sf.removeTrackingNum(m.getSubject(), ((Short) i.next()).shortValue());
        }

        /**
        * take a snapshot of the acked lists.
        */
        public synchronized void takeAcknowledgeSnapshot()
        {            
            // everything in existing ackhold becomes the snapshot
            m_ackedTrackingNumsSnapshot = ((LongHashTable)m_ackedTrackingNums.clone());
        }
        
        /*
         *  clear the snapshot of the acked lists.
         */
        public synchronized void clearAcknowledgeSnapshot()
        {
            m_ackedTrackingNumsSnapshot = null;
        }

        /**
         * Called when a message, known to be acked, has been
         * really deleted from the database. 
         * @param trackingNum Tracking number of the guaranteed message
         */
        public synchronized void msgDeleteDone(long trackingNum)
        {
            GroupSubscriptionClientContext groupcc = null;
            if ((groupcc = getOutQueue().getGroupSubGuarPendingCC(trackingNum)) != null)
                groupcc.getGuarDoubtManager().msgDeleteDone(trackingNum);

            // While restoring, deleted tracking numbers are kept for later undo. They are cleared
            // once restoring has finished and the offloaded queue is empty.
            if (m_delegator.isGroupSubscription() && m_ackedTrackingNums.containsKey(trackingNum))
            {
                // save off the deleted message tracking numbers for undo's
                if (m_delegator.checkRestoringState())
                    m_groupDeletedTrackingNums.put(trackingNum, s_dummyObj);
                else if (!m_delegator.getRestoringOffloaded()              // not in the middle of restoring
                            && m_outQueue.getOffloadedPubSubQueue().isEmpty())  // nothing left to restore
                    m_groupDeletedTrackingNums.clear();
            }

            m_ackedTrackingNums.remove(trackingNum);
            
            if (m_subjectAcks.size() > 0)
                m_subjectAcks.remove(trackingNum);
        }

        /**
         * This function returns a successor message. Given an original image,
         * the successor flag will be set opposite of how it came, if the
         * tracking number matches one that this broker decided to recover or
         * the message is in doubt.
         * @param m
         * @return a successor cloned message or the original message
         */
        public synchronized IMgram makeSuccessorClone(IMgram m)
        {
            boolean changeSuccessor = false;

            // Non-guaranteed messages and messages of type 27 are returned unchanged.
            if (!m.isGuarenteed() || m.getType() == 27)
                return m;

            if (!m.isSuccessor()) // produced by the producer, check if in the list of indoubt from the reconnect
            {
                // A message sent as an original whose tracking number is in doubt after reconnect
                // is turned into a successor.
                if (isMessageInDoubt(m.getGuarenteedTrackingNum()))
                {
                    if (DEBUG1)
                        debug(this + ": Setting successor for in doubt msg: " + m.getGuarenteedTrackingNum());
                    changeSuccessor = true;
                }
            }
            else if (m.isSuccessor() && m.getBrokerHandle().isFromDB()) // messages coming from client as successor - restored by this broker previously?
            {
                // check the messages read from DB at start-up, and if the seq# of the successor message is around then those were produced from
                // the producer in the current connection and if not in doubt then set successor false. If any others are leftbehind, then
                // send them with a successor flag equal to false.
                long msgSeqNo = m.getBrokerHandle().getSequenceNumber(); 
                // A successor at or below the highest sequence number used at startup was restored
                // at startup. One above it was produced on the current connection. For example,
                // with a startup maximum of 1000, sequence 1001 is cleared unless in doubt, and
                // sequence 990 is flipped only if it is on the restored-from-DB list.
                long maxStartUpSeqNo = s_reg.getBrokerDatabase().getStartupMaxSeqNoUsed();

                if (msgSeqNo > maxStartUpSeqNo)
                {
                    if (!isMessageInDoubt(m.getGuarenteedTrackingNum()))
                    {
                        if (DEBUG1)
                            debug(this + ": UnSetting successor for not-in-doubt msg: " + m.getGuarenteedTrackingNum());
                        changeSuccessor = true;
                    }
                }
                else
                {
                    // these messages were restored at start-up; flip the flag if on the
                    // restore from DB list   
                    if (m_restoredFromDb.containsKey(m.getGuarenteedTrackingNum()))
                        changeSuccessor = true;
                }
            }

            if (changeSuccessor)
            {
                if (DEBUG)
                    debug(this + ": Clearing successor for msg not in doubt: " + m.getGuarenteedTrackingNum());
                // Only a message that did not come from the database is cloned before its flag
                // changes, so other holders of that image keep the old flag. A message read from
                // the database is changed in place. If cloning throws, a warning is logged and the
                // original message is changed instead.
                if (!m.getBrokerHandle().isFromDB())
                {
                    if (DEBUG)
                        debug(this + ": Making succsessor clone: " + m.getGuarenteedTrackingNum());

                    try
                    {
                        m = (IMgram) m.protectedClone();
                    }
                    catch (CloneNotSupportedException cnse)
                    {
                        SessionConfig.logMessage(cnse, SessionConfig.getLevelWarning());
                    }
                }

                // This resets JUST THAT BROKERS SUCCESSOR FLAG
                m.setSuccessor(!m.isSuccessor());

                // Any messages with signatures in the header are now
                // invalid, since flipping the successor bit changed the header.

                if (m.isSecure())
                {
                    try
                    {
                        // Only a header MAC made with the message key is recomputed after the
                        // flip. A security failure here becomes an EAssertFailure.
                        if (SecurityLogic.isMKeyMacHeader(m.getSecurity()))
                        {
                            m.getBrokerHandle().macHeaderWithMessageKey(m_mp);
                        }
                    }
                    catch (ESecurityGeneralException ex)
                    {
                        throw new EAssertFailure("Caught ESecurityGeneralException while remac'ing the header");
                    }
                }

            } // changeSuccessor

            return m;
        }

        /**
         * This method is called by the redelivery code when the restored msg
         * we saved and read back and then queued is "acknowledge" which means
         * its ready to be deleted from the DB.
         * @param tracking indicates the message which was restored from the DB
         */
        public synchronized void addRestoredFromDb(long tracking)
        {
            // group member feature, the outq length is modified under sync on GSCC
            // and eligibility check is for GSCC, so put it where it belongs
            GroupSubscriptionClientContext groupcc = null;
            // A tracking number goes either to the group subscription's manager or to the local
            // list, never to both.
            if ((groupcc = getOutQueue().getGroupSubGuarPendingCC(tracking)) != null)
                groupcc.getGuarDoubtManager().addRestoredFromDb(tracking);
            else
                m_restoredFromDb.put(tracking, s_dummyObj);
        }

        /**
         * This methods is called when it determines that all inflight messages
         * needing redelivery or having been broker-restart redelivered have
         * been redelivered and acknowledged. This list allows the broker to
         * update the redelivery count in the DB only after it receives an ack
         * of one of these messages. At that point the broker updates the
         * database. The message must be written before the ack is received.
         */
        public synchronized void syncRedeliveries()
        {
            // The loop walks a clone, so removing entries during it does not disturb the
            // enumeration. Each entry is updated with an increased redelivery count and then
            // dropped, so updated ends equal to strtSize.
            Enumeration updateTrkNums = ((LongHashTable) m_restoredFromDb.clone()).keyList();
            int strtSize = m_restoredFromDb.size();
            int updated = 0;
            long tracking;

            while (updateTrkNums.hasMoreElements())
            {
                tracking = ((Long) updateTrkNums.nextElement()).longValue();
                updated++;

                /**
                 * The true in this case indicates we want to increase the
                 * redeliveryCount
                 */
                s_reg.getMsgSaver().updateMsg(m_delegator.getId(), tracking, tracking, null, true);
                m_restoredFromDb.remove(tracking);
            }
            if (DEBUG1 && strtSize > 0)
            {
                debug(
                    "ICCGuarDoubtManager.syncRedeliveries "
                        + " strtsize= "
                        + strtSize
                        + " updatedRedeliv="
                        + updated
                        + " remaining= "
                        + m_restoredFromDb.size()
                        + " inDoubtSize= "
                        + m_inDoubtList.size()
                        + " "
                        + m_delegator);
            }
        }

        /**
         * This method returns the number of messages currently being reowned
         * @return number readRestored from DB
         */
        public int getRestoredFromDbCount()
        {
            // This is not synchronized, so the size may be read while another thread is changing
            // the table.
            return m_restoredFromDb.size();
        }

        public synchronized LongHashTable clearPendingGroupTxnMessages()
        {
            // Non-members get null rather than an empty table. Members get a copy, and the live
            // set is emptied.
            if (!m_delegator.isGroupSubscriptionMember())
                return null;
            
            LongHashTable keys = (LongHashTable) m_groupIndoubtTrackingNums.clone();
            m_groupIndoubtTrackingNums.clear();
            return keys;
        }

        public synchronized void addPendingGroupTxnMessage(long tracking)
        {
            // only needed for members of group sub
            if (m_delegator.isGroupSubscriptionMember())
                m_groupIndoubtTrackingNums.put(tracking, s_dummyObj);
        }

        public synchronized boolean isPendingGroupTxnMessage(long tracking)
        {
            return m_groupIndoubtTrackingNums.containsKey(tracking);
        }
        
        public synchronized void removePendingGroupTxnMessage(long tracking)
        {
            if (m_delegator.isGroupSubscriptionMember())
                m_groupIndoubtTrackingNums.remove(tracking);
        }
        
        public synchronized void addRecoveredGroupMemberDNRs(IClientContext member, List dnrs)
        {
            // The table is created lazily and maps each tracking number to the member it was found
            // in. A repeated id keeps the last member given.
            if (m_recoverdGroupMemberDNRs == null)
                m_recoverdGroupMemberDNRs = new LongHashTable();

            Iterator i;
            for (i = dnrs.iterator();i.hasNext();)
                m_recoverdGroupMemberDNRs.put(((Long) i.next()).longValue(), member);
            
        }

        public synchronized void clearRecoveredGroupMemberDNRs(List dnrs)
        {
            if (m_recoverdGroupMemberDNRs == null)
                return;

            Iterator i;
            for (i = dnrs.iterator();i.hasNext();)
                m_recoverdGroupMemberDNRs.remove(((Long) i.next()).longValue());
            
            // The table is dropped when empty, so isMessageInDoubt skips it through its null
            // check.
            if (m_recoverdGroupMemberDNRs.isEmpty())
                m_recoverdGroupMemberDNRs = null;
        }
        
        
        public synchronized IClientContext getRecoveredGroupMemberDNR(long tracking)
        {
            if (m_recoverdGroupMemberDNRs == null)
                return null;
            
            return (IClientContext) m_recoverdGroupMemberDNRs.get(tracking);
        }

    }

    /**
     * Sends a flow-to-disk state change notification when the offloading state changes.
     */
    public void checkFTDNotifyEventRequired(boolean started)
    {
        synchronized (m_ftdNotificationSyncObj)
        {
            if (Config.FLOW_TO_DISK_NOTIFY)
            {
                // A notification is sent only when the state changes. Repeated calls with the same
                // state do nothing. The flag is set before sending, and it is left unchanged when
                // FLOW_TO_DISK_NOTIFY is off.
                if (m_sentOffloadingStartedEvent && !started)
                {
                    IClientContext cc = m_delegator;
                    m_sentOffloadingStartedEvent = false;
                    OffloadedMsgRestorer.sendFlowToDiskStateChangeNotification(cc, false);
                }
                else if (!m_sentOffloadingStartedEvent && started)
                {
                    IClientContext cc = m_delegator;
                    m_sentOffloadingStartedEvent = true;
                    OffloadedMsgRestorer.sendFlowToDiskStateChangeNotification(cc, true);
                }
            }
        }
    }
    
    private void saveMgramList(LinkedList msgList, boolean markExisting, boolean checkApiDoubt, boolean isJTAMgram)
    {
        // A null list is ignored. Messages are saved in list order.
        if (msgList != null)
        {
            // messages are already sorted in the list.

            for (Iterator i = msgList.iterator(); i.hasNext();)
            {
                IMgram m = (IMgram) i.next();

                boolean wasApiMarkedInDoubt = false; // do we set restart-indoubt flag ?

                if (checkApiDoubt)
                {
                    wasApiMarkedInDoubt = m_guarDoubtManager.isMessageInDoubt(m.getGuarenteedTrackingNum());
                }

                // A message is marked as existing when it is a successor, when markExisting is
                // set, or when it is in doubt. In-doubt status is checked only when checkApiDoubt
                // is set.
                saveMgram(
                    m,
                    (m.isSuccessor() || markExisting || wasApiMarkedInDoubt),
                    wasApiMarkedInDoubt,
                    isJTAMgram);
            }

        }
    }

    /**
     * Saves a message, or hands it to the group subscription it belongs to.
     *
     * @param m     The message to save.
     */
    private void saveMgram(IMgram m, boolean jms_redelivery, boolean inDoubt, boolean groupTxnParticipant)
    {
        // An in-doubt exactly-once group send takes precedence over every other route. The save is
        // completed here first, and then the message goes back to the group context that allocated
        // it.
        ClientContextMgramQueue.InDoubtXOGroupSend idgs = m_outQueue.getInDoubtXOGroupSend(m.getGuarenteedTrackingNum());
        if (idgs != null)
        {
            msgSaveDone(m, true);
            idgs.groupcc.saveInDoubtXOGroupMessage(m, m_delegator, jms_redelivery, inDoubt);
        }
        else if (m.getBrokerHandle().getGroupSubscriptionCC() != -1)
        {
            //
            // Message was already placed in the group's pending list by the original number
            // of subscribers.
            //
            try
            {
                // A group subscription id other than -1 means the group already holds this message
                // in its pending list. If that group is no longer registered, the message is
                // neither saved nor forwarded.
                IClientContext cc = s_reg.getClient(m.getBrokerHandle().getGroupSubscriptionCC());
                if (cc.isGroupSubscription())
                    ((GroupSubscriptionClientContext)cc).
                        processGroupMemberMgram(m, null, m_delegator, jms_redelivery, inDoubt, true);
            }
            catch (EClientNotRegistered ecnr) {
                // group cc should be registered
            }
        }
        else if (m_delegator.isGroupSubscriptionMember())
        {
            // For a member taking part in a group transaction, the tracking number is recorded as
            // pending and the message is marked pending in the group's queue, instead of being
            // handed to the group now.
            if(groupTxnParticipant)
            {
                m_delegator.getGuarDoubtManager().addPendingGroupTxnMessage(m.getGuarenteedTrackingNum());
                try {
                    // A duplicate key is expected when the same guaranteed message is saved again
                    // after a reconnect, so it is ignored.
                    m_groupSubCC.getOutQueue().setGuarMsgPending(m);
                } catch (EDuplicateKey e) { 
                    // Ignore, can occur when a duplicate message is being saved when a group txn 
                    // subscriber reconnects before a guaranteed dup message is rechecked for a 
                    // durable subscriber       
                }                                
            }
            else
            {
                // Outside a group transaction, the member stops tracking the message as in doubt
                // before the group takes it over.
                m_delegator.getGuarDoubtManager().removeMessageInDoubt(m.getGuarenteedTrackingNum());
                m_groupSubCC.processGroupMemberMgram(m, null, m_delegator, jms_redelivery, inDoubt, true);
            }
        }
        else if (! m.getBrokerHandle().isFromDB())
            s_reg.getMsgSaver().save(m, m_delegator, jms_redelivery, inDoubt, true);
        else
            msgSaveDone(m, true);
    }

    /**
     * Membership is defined only by a group context having been set. saveMgram and
     * getSubjectFilterId both depend on it.
     */
    public boolean isGroupSubscriptionMember()
    {
        return (m_groupSubCC != null);
    }

    /**
     * Returns true if it is the group subscription tracker.
     */
    public boolean isGroupSubscription()
    {
        return false;
    }

    public void setGroupSubscriptionCC(GroupSubscriptionClientContext cc)
    {
        m_groupSubCC = cc;
    }

    public GroupSubscriptionClientContext getGroupSubscriptionCC()
    {
        return m_groupSubCC;
    }

    /**
     * This is effective only on the group subscription client contexts.
     */
    public void processGroupMemberMgram(IMgram msg, PublishLimiter pubLimiter, IClientContext cc, boolean jms_redelivery, boolean inDoubt, boolean postpone)
    {
        /* Do nothing */
    }

    /**
     * Returns a tracker to handle subscriptions to durable topic subscribers.
     * Returns null if the CC is not a the durable client context.
     */
    public DurableCCTracker getDurableCCTracker()
    {
        return null;
    }

    /**
     * Returns the point-to-point flow control handler, created on first use
     * once a connection exists; null while there is no connection.
     */
    public final IPTPFlowControlHandler getPTPFlowControlHandler()
    {
        // Returns null until a connection exists. Creation is checked again under m_syncObj so
        // that only one handler is built.
        if (m_ptpFlowControlHandler == null)
        {
            synchronized(m_syncObj)
            {
                if (m_ptpFlowControlHandler == null && m_connection != null)
                    m_ptpFlowControlHandler =
                        SessionConfig.createPTPFlowControlHandler(m_delegator);
            }
        }
        return m_ptpFlowControlHandler;
    }

    public final IFlowControllableOutputQueue getFlowControllableOutputQueue()
    {
        return m_outQueue.m_senderQueue;
    }

    public final byte getPeerSessionVer()
    {
        return m_delegator.getClientSessionVer();
    }

    public final void notifyPTPResumed(String destination)
    {
        if (m_CCFlowControlTracker != null)
            m_CCFlowControlTracker.checkQueueResumed(destination);
    }

    protected final void setupPTPFlowController()
    {
        // The previous controller is disconnected before it is replaced, so it does not stay
        // attached to the flow control manager.
        if (m_flowController!=null)
            m_flowController.disconnect();
        // Only connected peers whose session version is below 28 get the older controller. A
        // context without a connection always gets the newer one.
        if (m_connection == null || getClientSessionVer() >= 28)
            m_flowController = new FlowControllerP28(s_reg.getFlowControlManager(), m_delegator);
        else // old version
            m_flowController = new FlowControllerP27(s_reg.getFlowControlManager(), m_delegator);
    }

    /**
     * Returns the an id to use for subject filtering.  It is
     * the correct id to use with QSM.
     */
    public long getSubjectFilterId()
    {
        // Group members filter under the group's id, so the whole group is matched as one
        // subscriber.
        if (m_groupSubCC != null)
            return m_groupSubCC.getId();

        return m_id;
    }

    /**
     * Checks each restored Mgram for validity before delivery or
     * redelivery to a consumer.
     * return true if valid false if not.
     */
    public boolean recheckRestoredMgram(IMgram m)
    {
        // A message is expired when its TTE is at or before the current epoch time. A guaranteed
        // message is acknowledged before being rejected so that it stops being tracked.
        if ((m.isTTE()) && (m.getTTE() <= EpochClock.getTime()))
        {
            if(m.isGuarenteed())
                m_delegator.handleNormalAck(m.getGuarenteedTrackingNum(),
                          false, null,  m);
            return false;
        }

        // The ACL check at restore runs only when all three security flags are on. A denied
        // guaranteed message is acknowledged, the same as an expired one.
        if (Config.ENABLE_SECURITY &&
                Config.ENABLE_ACCESS_MEDIATION &&
                Config.ENABLE_ACL_CHECK_AT_RESTORE &&
                !Authorize.checkPermission(m_delegator.getPrincipal(), m.getSubject(),
                                           2))
            {
                if(m.isGuarenteed())
                    m_delegator.handleNormalAck(m.getGuarenteedTrackingNum(),
                                                false, null, m);
                return false;
            }

        return true;
    }

    /**
     * Wait for removal from the proxy collection.
     */
    public boolean waitForRegistryUpdate() throws InterruptedException
    {
        return false;
    }

    /**
     * Start an update that requires opening a new version of the registry.
     */
    public boolean beginRegistryUpdate()
    {
        return true;
    }

    /**
     * End update.
     */
    public void endRegistryUpdate()
    {
    }

    public long getCreationTime()
    {
        return m_creationTime;
    }

    public long getLastStateChangeTime()
    {
        return m_lastStateChangeTime;
    }

    public void appendConnectionMemberProperties(Map properties)
    {
        // Connection Type
        if (m_isJMSConnection || m_delegator.isInterbroker() || m_isRemoteBroker)
        {
            // Connection-specific properties
            if (m_connection!=null)
                m_connection.appendConnectionMemberProperties(properties);

            String appid = (m_secctx == null) ? null : m_secctx.getAppid();
            // The more specific JNDI and JMX prefixes are tested first. Any other appid under this
            // prefix counts as a container.
            if ((appid != null) && (appid.startsWith("SonicMQ/mf/")))
            {
                String type;
                if (appid.startsWith("SonicMQ/mf/JNDICLIENT/"))
                    type = "JNDI";
                else if (appid.startsWith("SonicMQ/mf/JMXCLIENT/"))
                    type = "Management Client";
                else    // sonicmf container
                    type = "Management Container";
                properties.put("ConnectionType", type);
            }
        }

        // JMS Connection Session-specific properties
        if (m_isJMSSession)
        {
            String ackmode = null;
            // Only values 2 to 6 map to a name. The initial -1, or any other value, leaves
            // AcknowledgeMode unset.
            switch (m_ackMode)
            {
                case 2:
                    ackmode = "AUTO_ACKNOWLEDGE";
                    break;
                case 3:
                    ackmode = "DUPS_OK_ACKNOWLEDGE";
                    break;
                case 4:
                    ackmode = "CLIENT_ACKNOWLEDGE";
                    break;
                case 5:
                    ackmode = "SINGLE_MESSAGE_ACKNOWLEDGE";
                    break;
                case 6:
                    ackmode = "TRANSACTED";
                    break;
            }
            if (ackmode != null)
                properties.put("AcknowledgeMode", ackmode);
        }
        // m_subscriptions is used without a null check, so it must be set before properties are
        // requested.
        BrokerSubscription sub = m_subscriptions.getUserSubscription();
        if (sub != null)
        {
            // Selector, SelectorAtBroker
            if (m_isJMSTopic || m_isJMSTopicCC || m_isJMSQueueReceiver || m_isJMSQueueBrowser || m_delegator.isDurable())
            {
                String selector = sub.getSelectorString();
                if ((selector != null) && (selector.length() > 0))
                {
                    properties.put("Selector", selector);
                    properties.put("SelectorAtBroker",
                                   Boolean.toString(sub.getSelectorAtBroker()));
                }
                if (sub.getDurableStrictMessageOrder())
                    properties.put("DurableMessageOrder",
                                   Boolean.toString(true));
            }
            if (m_isJMSTopic || m_isJMSTopicCC || m_delegator.isDurable())
            {
                properties.put("FlowToDiskEnabled", Boolean.toString(useFlowToDisk()));
                // "Offloading" is reported if messages are still waiting to be offloaded, or if
                // either this context's offloaded queue or its group's is non-empty.
                if (m_msgsToBeAddedToOffloadedQueue > 0 ||
                    (m_outQueue != null &&
                     !m_outQueue.getOffloadedPubSubQueue().isEmpty()) ||
                    (m_groupSubCC != null &&
                     m_groupSubCC.getOutQueue() != null &&
                     !m_groupSubCC.getOutQueue().getOffloadedPubSubQueue().isEmpty()))
                    properties.put("FlowToDiskStatus",
                                   "Offloading");
            }
        }

        // Message counts
        if (getOutQueue() != null)
        {
            long[] countSize;
            // Element 0 is a message count and element 1 is a total size.
            countSize = getOutQueue().getCountSizeOutgoingMsgs(true, true);
            if (countSize[0] > 0)
                properties.put("MessagesOutgoingCount",
                               Long.toString(countSize[0]));
            if (countSize[1] > 0)
                properties.put("MessagesOutgoingSize",
                               Long.toString(countSize[1]));

            // Pending figures add guaranteed and queue messages together. For example, 3
            // guaranteed messages of 1200 bytes and 2 queue messages of 800 bytes give a count of
            // 5 and a size of 2000.
            long pendingCount = 0;
            long pendingSize = 0;
            countSize = getOutQueue().getCountSizePendingGuars(true, true);
            pendingCount += countSize[0];
            pendingSize += countSize[1];
            countSize = getOutQueue().getCountSizePendingQMsgs();
            pendingCount += countSize[0];
            pendingSize += countSize[1];
            if (pendingCount > 0)
                properties.put("MessagesPendingCount",
                               Long.toString(pendingCount));
            if (pendingSize > 0)
                properties.put("MessagesPendingSize",
                               Long.toString(pendingSize));

            int minDequeuePriority = getOutQueue().getMinDequeuePriority();
            if (minDequeuePriority > 0)
                properties.put("FlowControlByPeerMinPriority",
                               Integer.toString(minDequeuePriority));

            Set blockedSenders;
            synchronized(m_syncObj)
            {
                // The blocked-sender set is fetched under m_syncObj.
                blockedSenders = getOutQueue().getBlockedSenders();
            }
            if (blockedSenders.size() > 0)
            {
                // Put into string
                StringBuffer blockedSendersStringBuf = new StringBuffer();
                // Ids are separated by ", ". A null entry still gets a separator, so the senders
                // 4, null and 7 give "4, , 7".
                boolean first = true;
                for (Iterator iter = blockedSenders.iterator(); iter.hasNext(); )
                {
                    if (first)
                        first = false;
                    else
                        blockedSendersStringBuf.append(", ");
                    IClientContext blockedSender = (IClientContext)iter.next();
                    if (blockedSender != null)
                        blockedSendersStringBuf.append(blockedSender.getId());
                }
                properties.put("FlowControlBlockedSenderRefs",
                               blockedSendersStringBuf.toString());
            }
        }

        if (m_pubLimiter != null)
        {
            int minPubPriority = m_pubLimiter.getMinPublishPriority();
            if (minPubPriority > 0)
                properties.put("FlowControlMinPublishPriority",
                               Integer.toString(minPubPriority));

            ArrayList blockingSubs = m_pubLimiter.getBlockingSubscribers();
            if (blockingSubs.size() > 0)
            {
                // Put into string
                StringBuffer blockingSubsStringBuf = new StringBuffer();
                for (int i = 0; i < blockingSubs.size(); i++)
                {
                    if (i > 0)
                        blockingSubsStringBuf.append(", ");
                    IClientContext blockingSub =
                        (IClientContext)blockingSubs.get(i);
                    if (blockingSub != null)
                        blockingSubsStringBuf.append(blockingSub.getId());
                }
                properties.put("FlowControlBlockingConsumerRefs",
                               blockingSubsStringBuf.toString());
            }
        }

        if (m_flowController != null)
        {
            String blockedDestinations = m_flowController.getBlockedDestinationsAsString();
            if (blockedDestinations != null)
                properties.put("FlowControlBlockingDestinations",
                               blockedDestinations);
        }
    }

    public CCFlowControlTracker getCCFlowControlTracker()
    {
        return m_CCFlowControlTracker;

    }

    public void setCCFlowControlTracker(CCFlowControlTracker ccfct)
    {
        m_CCFlowControlTracker = ccfct;
    }
    private void debugNegativeDispatchCount(int origCount, int dispatchIncrement,
                                            IClientContext publisher, IMgram m)
    {
        String errorInfo = "; dispatchIncrement= " + dispatchIncrement;
        if (m != null)
        {
            errorInfo += " mtype= " + m.getType();
        }
        String pubInfo = (publisher == null)
            ? "" : publisher.getDelegator().toString();
        Throwable t = new EAssertFailure(m_delegator +
                                         ": Negative dispatch count! currentCount= "
                                         + origCount + errorInfo +
                                         " Thread: " +
                                         Thread.currentThread().getName());
        StackTraceElement[] st = t.getStackTrace();
        // The list is rebuilt when it is null or empty, so index 0 always holds the total.
        if ((m_diagnostics == null) || m_diagnostics.isEmpty())
        {
            m_diagnostics = new ArrayList();
            m_diagnostics.add(new LongHolder(1L));
        }

        boolean found = false;
        // Walk thru the stored diagnostics, adding to the count
        // for this particular diagnostic or adding a new diagnostic
        for (Iterator ii = m_diagnostics.listIterator(1);
             ii.hasNext() && !found;
             )
        {
            // A failure matches only when the publisher text, every stack frame and the error text
            // are all equal.
            boolean match = true;
            String obj = (String)ii.next();
            if (! obj.equals(pubInfo))
                match = false;
            StackTraceElement[] stes = (StackTraceElement[])ii.next();
            if (stes.length != st.length)
                match = false;
            if (match)
            {
                for (int i = 0; i < stes.length; i++)
                {
                    if (! stes[i].equals(st[i]))
                    {
                        match = false;
                        break;
                    }
                }
            }
            String s = (String)ii.next();
            if (match &&
                  (! s.equals(errorInfo)))
                match = false;
            LongHolder count = (LongHolder)ii.next();
            if (match)
            {
                count.set(count.get() + 1);
                found = true;
            }
        }
        LongHolder totalLH = (LongHolder)m_diagnostics.get(0);
        totalLH.set(totalLH.get() + 1);
        // New signatures are stored and logged in full only while the list has at most 21 entries,
        // which allows at most 6 signatures (1 + 4 × 6 = 25).
        if (!found && (m_diagnostics.size() <= 21))
        {
            m_diagnostics.add(pubInfo);
            m_diagnostics.add(st);
            m_diagnostics.add(errorInfo);
            m_diagnostics.add(new LongHolder(1L));
            t = new EAssertFailure(t.getMessage() +
                                   ((m != null)
                                    ? MgramTrace.diagnosticString(" ", null, m)
                                    : " Mgram Unavailable"));
            BrokerComponent.getComponentContext().
                logMessage(t, 2);
        }
        else
            if (((totalLH.get() - 1) % 100) == 0)
            {
                String s = t.getMessage() + " (" + (totalLH.get() - 1) +
                    ") previous occurrences";
                BrokerComponent.getComponentContext().
                    logMessage(s, 2);
            }
    }

    public int xOnceGroupSend(IMgram m,
                              PublishLimiter pubLimiter,
                              Label opts,
                              GroupMsgAllocationEvt xoGroupResult)
    {
        return sendInternal(m, opts, pubLimiter, false, xoGroupResult);
    }

    public void xOnceGroupSendRelease(GroupMsgAllocationEvt evt)
    {
        synchronized(m_syncObj)
        {
            // The agent sender is informed only when the release actually removed the message.
            if (m_outQueue.releaseXOnceGroupMessage(evt.getRecipientTracking()))
                informAgentSender();
            else if (DEBUG_UNEXPECTED)
                debug("Failed to release xonce to remote " + getAppid() + " - " + evt.getMessageTracking());
        }
    }

    public void addInDoubtXOGroupSend(GroupXOnceMsgAllocationTracker.GroupMsgAllocation gma,
                                      GroupSubscriptionClientContext gscc)
    {
        if (DEBUG)
            debug("Adding in doubt xo group send " + gscc.getAppid() + " - " + gma.msgTracking);

        synchronized(m_syncObj)
        {
            m_outQueue.addInDoubtXOGroupSend(gma, gscc);
        }
    }

    public ClientContextMgramQueue.InDoubtXOGroupSend removeInDoubtXOnceGroupSend(long tracking)
    {
        ClientContextMgramQueue.InDoubtXOGroupSend send = null;
        synchronized(m_syncObj)
        {
            send = m_outQueue.removeInDoubtXOGroupSend(tracking);
        }
        return send;
    }

    public void deallocateXOGroupSends(IndexedList xoGroupSends)
    {
        if (xoGroupSends != null && xoGroupSends.count() > 0)
        {
            GroupMsgAllocationEvt toUndo;
            GroupMsgDeallocationEvt evt;
            Enumeration deallocations = xoGroupSends.elements();
            while(deallocations.hasMoreElements())
            {
                toUndo = (GroupMsgAllocationEvt)deallocations.nextElement();

                // Check if the evt has been added to the queue.  If not, wait
                boolean interrupted = false;
                // This polls every 50 ms until the allocation is queued or flushed. An interrupt
                // does not end the wait. It is recorded and restored after the event is logged.
                while(! toUndo.isInQueue() && !toUndo.isFlushed())
                {
                    try
                    {
                        Thread.sleep(50);
                    }
                    catch(InterruptedException ie)
                    {
                        interrupted = true;
                    }
                }

                toUndo.getGroupCC().removeXOnceAllocation(toUndo.getMessageTracking());
                evt = new GroupMsgDeallocationEvt(m_delegator, toUndo.getGroupCC(), toUndo.getMessageTracking(), toUndo.getMessage());
                // The second argument is true only for the last event in the list.
                s_reg.getLogManager().addEvent(evt, !deallocations.hasMoreElements());

                if (interrupted)
                    Thread.currentThread().interrupt();
            }
        }
    }

    public void onInDoubtXOGroupSendsResolved()
    {
        IndexedList resolvedList = null;
        ClientContextMgramQueue.InDoubtXOGroupSend idgs;
        synchronized(m_syncObj)
        {
            // The resolved list is taken under the lock and then processed outside it.
            resolvedList = m_outQueue.resetInDoubtXOGroupSends();
        }

        if (resolvedList != null && resolvedList.count() > 0)
        {
            GroupMsgDeallocationEvt evt;
            IMgram m;

            Enumeration resolved = resolvedList.elements();
            while(resolved.hasMoreElements())
            {
                idgs = (ClientContextMgramQueue.InDoubtXOGroupSend)resolved.nextElement();
                m = idgs.groupcc.getPendingGuar(idgs.gma.msgTracking);
                // Marking the message as from the database makes the final branch of saveMgram
                // complete it without saving it again. A message that has already been delivered
                // and acknowledged is gone from the group, so m stays null.
                if (m != null) // If mgram has been deliver and ack'ed, it will no longer exist in the group.
                    m.getBrokerHandle().setFromDB(true);

                idgs.groupcc.removeXOnceAllocation(idgs.gma.msgTracking);
                evt = new GroupMsgDeallocationEvt(idgs, m_delegator, m);
                s_reg.getLogManager().addEvent(evt, !resolved.hasMoreElements());
            }
        }
    }
  
}
