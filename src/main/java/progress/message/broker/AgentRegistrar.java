package progress.message.broker;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.ExternalDomainAuthSPIConfig;
import com.bradetec.net.http.HttpClientContextManager;
import com.bradetec.net.http.ws.WSDLCache;
import com.bradetec.security.pass.broker.IAuthentication;
import com.bradetec.security.pcs.IPluggableCipherSuite;
import com.bradetec.ws.rm.common.RMManager;
import com.bradetec.ws.util.WSAClusteringHelper;
import com.bradetec.wsp.OperationContextManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import progress.message.broker.fc.FlowControlMonitor;
import progress.message.broker.gs.GSManager;
import progress.message.broker.loadbalancing.ILoadBalancer;
import progress.message.broker.stats.LValueStatsObj;
import progress.message.client.EConnectionNotResumable;
import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.cwaq.ClusteredQueueManager;
import progress.message.ft.DurableSyncReplicationMgr;
import progress.message.ft.ReplicationDemultiplexer;
import progress.message.ft.ReplicationManager;
import progress.message.gr.RouterManager;
import progress.message.net.ISocketHandler;
import progress.message.net.ssl.CRLStore;
import progress.message.security.SecurityBean;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISubject;
import progress.message.zclient.IUser;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;
import progress.message.zclient.SubjectUtil;
import java.io.FileNotFoundException;
import java.util.Vector;
import progress.message.client.Credentials;
import progress.message.db.EDatabaseException;
import progress.message.db.EInvalidConfiguration;
import progress.message.dd.NoDupDetectDb;
import progress.message.resources.prMessageFormat;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugThread;
import progress.message.zclient.ProgressSecureRandom;
import com.bradetec.security.pcs.CipherSuiteInfo;
import progress.message.broker.interceptor.InterceptorManager;
import progress.message.client.EUnusableConnection;
import progress.message.ft.IReplicationConnection;
import progress.message.client.EConnectFailure;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.ESocketIdMismatch;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.EUserAlreadyConnectedPendingReconnect;
import progress.message.ft.FTMgramFactory;
import progress.message.ft.FTReflectionOperation;
import progress.message.util.DraDestUtil;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;
import java.text.MessageFormat;
import java.util.HashSet;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.net.ISocket;
import java.security.Principal;
import progress.message.client.EInvalidTTLException;
import java.util.Iterator;
import java.util.StringTokenizer;
import progress.message.broker.gs.GSSubscribeEvt;
import progress.message.broker.gs.GSVirtualClock;
import progress.message.client.EUnauthorizedClient;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;
import java.util.Date;
import com.bradetec.mq.common.runtime.IDurableSubscriptionData;
import com.bradetec.mq.common.runtime.impl.RuntimeDataFactory;
import java.util.Collection;
import progress.message.zclient.FastVector;
import java.util.Set;
import progress.message.net.ProgressInetAddress;
import progress.message.util.server.LongHolder;
import progress.message.zclient.SubjectSpace;
import com.bradetec.mq.common.runtime.IConnectionData;
import java.util.Properties;
import progress.message.client.EInauthenticClient;
import progress.message.client.EPasswordExpired;
import progress.message.client.EUnknownPrincipal;
import progress.message.client.Username;
import progress.message.ft.ClientContextDescriptor;
import progress.message.ft.DynamicSyncManager;
import progress.message.security.ENoAuthService;
import progress.message.security.EPrincipalConflict;
import progress.message.security.EPrincipalExists;
import progress.message.zclient.ConnectRequest;
import progress.message.zclient.CredentialsConnectRequest;
import com.bradetec.mq.common.runtime.ISubscriberData;
import java.util.LinkedList;

public final class AgentRegistrar extends DebugObject
    implements ISocketHandler, IUser, IStateListener, IStateController
{
    private static final boolean DEBUG_SECURITY_QOPCACHE = false;

    private static AgentRegistrar s_reg = null;

    private SecurityBean m_secBean;

    //
    // The id for connections to AgentRegistrar *not* the ClientId
    //
    private long m_id;

    // a hash table of the client contexts
    private LongHashTable m_regCl;

    // tracks clients that registered
    private LongHashTable m_trackRegCl;

    public AgentSubjectSpace m_regSub;

    //
    // Persistent message state info
    //
    private LogManager m_logmgr;
    private long m_logTime;

    private BrokerDatabase m_db;
    private MsgSaver m_msgSaver;
    private InitRestoreFlowController m_initRestoreFC;

    private QueueMsgSaver m_qmsgSaver;

    // The clients whose state in the database is out of date.
    private Hashtable m_dirtyClients;

    // Collects broker statistic information (e.g. number of messages sent)
    private StatsManager m_statsMgr;

    ////////////////////////////////////////////////////////////
    //
    // AgentAdminConnection and connection thread
    //
    ////////////////////////////////////////////////////////////

    private AgentAdminConnection m_adminConn;

    private AgentConnection m_adminAgentConn;


    ////////////////////////////////////////////////////////////
    //
    // Transaction manager
    //
    ////////////////////////////////////////////////////////////
    private TransactionMgr m_txnmgr;


    ////////////////////////////////////////////////////////////
    //
    // RM Manager
    //
    ////////////////////////////////////////////////////////////

    private RMManager       m_rmmgr;
    private OperationContextManager m_ocmgr;
    private WSAClusteringHelper m_wsaclusterHelper;
    // The data rmgram handler is used to push the data rmgram to a listener.
    private IDRMgramHandler m_idrhandler;

    private int             m_clientCount;   // number of clients

    // for expired messages
    private ExpiredMsgContainer m_expiredMsgs;

    //
    // support for
    // - expired subscriptions
    // - expired messages
    // - interest expiration
    //
    private SubscriptionExpirator m_subExpirator;
    private ExpirationQueue       m_expSubs;

    // Destination to handle group subscriptions
    private GroupSubscriptions    m_groupSubs;

    ////////////////////////////////////////////////////////////
    //
    // Message processing thread - the heart of the broker!
    //
    ////////////////////////////////////////////////////////////
    private AgentMessageProcessor m_msgproc;

    private AgentQueueProcessor m_qproc;

    // the clustered queue manager
    private ClusteredQueueManager m_cqm;

    // The interbroker hook
    private IInterbrokerHook m_iihook = null;

    ////////////////////////////////////////////////////////////
    //
    // Configuration information for the agent
    //
    ////////////////////////////////////////////////////////////
    private RoutingConfiguration m_routingConfig;

    ////////////////////////////////////////////////////////////
    // Supports Collaborating Brokers
    ////////////////////////////////////////////////////////////
    private RouterManager m_routerMgr;

    ////////////////////////////////////////////////////////////
    // Supports Flow Control
    ////////////////////////////////////////////////////////////
    private FlowControlManager m_flowControlManager;

    ////////////////////////////////////////////////////////////
    // Supports Load Balancing and Clustering
    ////////////////////////////////////////////////////////////
    private ILoadBalancer m_loadBalancer;

    ////////////////////////////////////////////////////////////
    //
    // FT message state manager
    //
    ////////////////////////////////////////////////////////////
    private QMsgStateMgr m_qMsgStateMgr;

    ////////////////////////////////////////////////////////////
    //
    // GroupSubscriptions Manager
    //
    ////////////////////////////////////////////////////////////
    private GSManager m_gsManager;

    ////////////////////////////////////////////////////////////
    //
    // CounterSubscriptions Manager
    //
    ////////////////////////////////////////////////////////////
    private CounterManager m_counterManager;

    ////////////////////////////////////////////////////////////
    // Handles messages for the Collective Web Application
    // Deployment Service (CWADS).
    ////////////////////////////////////////////////////////////
    private CWADSMessageHandler m_cwadsMsgHandler;

    /////////////////////////////////////////////////////////
    // Handles starting and shuting down threads
    /////////////////////////////////////////////////////////
    private WatchDogThread m_watchdog = null;
    private ProvisionMonitor m_provisionMonitor = null;
    private IntervalPollingThread m_pollingThread = null;
    private FlowControlMonitor m_FCMonitor = null;

    /////////////////////////////////////////////////////////
    // Remote Restore Manager
    /////////////////////////////////////////////////////////
    private Object m_remoteRestoreManagerSyncObj = new Object();
    private RemoteRestoreManager m_remoteRestoreManager = null;

    /////////////////////////////////////////////////////////
    // Client Context Factories
    /////////////////////////////////////////////////////////
    private ClientContextFactory[] m_clientContextFactories = null;

    /////////////////////////////////////////////////////////
    // Client Context Tracker
    /////////////////////////////////////////////////////////
    private IClientContextTracker m_clientContextTracker = ClientContextTracker.getClientContextTracker();

    private boolean m_writingSubscriptions;

    // Contexts and their locks for durable messages
    private Hashtable m_contextLocks;
    private Object m_subscriptionMutex = new Object();
    private String m_collective         = "";
    private int    m_collectiveSCode = SubjectUtil.computeSCode(m_collective, 0, m_collective.length());

    private ReplicationManager m_replicationManager = null;
    private ReplicationDemultiplexer m_replicationDemux = null;
    private Object m_replicationDemuxSyncObj = new Object();
    private DurableSyncReplicationMgr m_durableSyncReplMgr = null;

    private DurableManager m_dsm;
    private boolean m_inRecovery = false;
    private boolean m_acceptConnection = true;

    private boolean m_recoveredFromLog;
    public boolean recoveredFromLog(){
        return m_recoveredFromLog;
    }
    private static DisconnectTimerManager m_disconnectTimerMgr = null;

    private long m_lastConnectionId = -1;
    private Object m_connIdSync = new Object();

    private static  IAuthentication m_authenticationSPI;
    private static  ExternalDomainAuthSPIConfig m_externalDomainAuthSPIConfig;
    private static  IPluggableCipherSuite m_pluggableCipherSuite;

    // Set when an incompatible Cipher configuration is detected.
    private static boolean m_isBadCipherConfigured = false;

    private boolean m_isXAConfigured = false;

    // Durable subscription manager
    private Object m_dsmSyncObject = new Object();

    private Object m_postponedMsgSaverSyncObject = new Object();
    private PostponedMsgSaver m_postponedMsgSaver;

    private Object m_deleteSubscriptionMgrSyncObject = new Object();
    private DeleteSubscriptionManager m_deleteSubscriptionMgr;

    private Object m_deleteMsgManagerSyncObject = new Object();
    private DeleteMsgManager m_deleteMsgManager;

    private Object m_msgRestoreMgrSyncObject = new Object();
    private MsgRestoreMgr m_msgRestoreMgr;

    private RecoveryThread m_recoveryThread = null;
    /**
     * Recovered subscriptions.
     */
    private HashMap m_recoveredSubscriptions = new HashMap();

    /**
     * The number of clients connected to the broker.
     */
    private LValueStatsObj m_clientCounter;

    private boolean m_debugSystemStatsEnabled = false;

    private Subject m_getGroupNamesSub = new Subject("$ISYS.secdb.getGroupNames");
    private static WSDLCache m_wsdlCache = null;

    private final boolean DEBUG_UNEXPECTED;

    /**
     * Halts the runtime immediately.
     */
    public static void halt() {
        // Runtime.halt skips shutdown hooks and exits with status 0.
        Runtime.getRuntime().halt(0);
    }

    /**
     * Runs the broker database cleaner.
     */
    public static void runDBCleaner(Object param) {
      // Needs the singleton to exist. The parameter is not used.
      getAgentRegistrar().getBrokerDatabase().runCleaner();
    }

    /**
      * Forces a log syncpoint.
      * @param param Ignored.
      */
    public static void doSyncpoint(Object param) {
      try {
        // If the forced syncpoint is interrupted, the interrupt is dropped and the method returns
        // normally.
        getAgentRegistrar().getLogManager().forceSyncpoint(true);
      } catch (InterruptedException e) {
      }
    }

    public ExpirationQueue getExpirationQueue()
    {
        return m_expSubs;
    }

    public long getLastConnectionId() {
        // A long read is not guaranteed atomic in Java, so reads share the setter's lock.
        synchronized(m_connIdSync) {
            return m_lastConnectionId;
        }
    }

    public void setLastConnectionId(long id) {
        // The stored id only ever rises, so an older id reported late cannot move it back.
        synchronized(m_connIdSync) {
            // Only update 'lastConnectionId' if numerically
            // greater (i.e. "new" conn IDs take numberical
            // precedence over "old" ones).
            if (id > m_lastConnectionId)
                m_lastConnectionId = id;
        }
    }

    public void writeLastConnectionId() throws IOException {
        // The database write uses the setter's lock so a concurrent setLastConnectionId cannot
        // change the value while it is being saved.
        synchronized(m_connIdSync) {
            m_db.setLastConnectionID(m_lastConnectionId);
        }
    }

    /**
     * Set the starting value for connection id, as in a restarted broker we don't want
     * to risk regenerating the same id's that our previous broker did.
     * We use a multiple of the block size less 1, so it doesn't matter what lastConnId we are
     *  given, we don't start at less than a 'sufficiently' unique number.
     */
    private void initConnectionId(long lastConnId)
    {
                // Rounds the last known id up to the end of its block so a restarted broker starts
                // in a block the previous run did not use. With a block size of 1000, lastConnId
                // 2500 gives block 2, the next block is 3, m_lastConnectionId becomes 2999 and the
                // first new id is 3000. The initial value -1 divides to block 0 in Java, so it
                // gives 999 and a first id of 1000.
                long currentBlock;

                currentBlock=lastConnId/Config.CONNECTION_ID_BLOCK_SIZE;
                // The limit is the number of whole blocks below Integer.MAX_VALUE, even though ids
                // are longs. When the last id falls exactly in that top block, the count restarts
                // at zero and the next id is 1.
                if(currentBlock==Integer.MAX_VALUE/Config.CONNECTION_ID_BLOCK_SIZE) {
                // If we are going to overflow, we just wrap to zero.
                m_lastConnectionId=0;
                }
                else {
                currentBlock++;  // no error, move to next block
                    m_lastConnectionId=(currentBlock*Config.CONNECTION_ID_BLOCK_SIZE)-1;  // -1 as the last of our blocks
                }
                if (DEBUG) debug("starts next conn id from: " + (m_lastConnectionId+1));
    }

    boolean isAcceptConnection(){
        return m_acceptConnection;
    }
    void setAcceptConnection(boolean accept){
        m_acceptConnection = accept;
    }

    void shutdown()
    {
        // Only the provisioning monitor and the load balancer are stopped here. Each is skipped if
        // it was never set.
        if ( m_provisionMonitor != null )
        {
            m_provisionMonitor.shutdown();
        }
        if (m_loadBalancer != null) {
            m_loadBalancer.shutdown();
        }
    }

    //Kill all Agent Connections
    void killAllConnections()
    {
        IClientContext cc;
        Enumeration enu;

        // The registry lock is held for the whole walk so the table cannot change during
        // enumeration.
        synchronized(m_regCl) {
            enu = m_regCl.elements();
            while (enu.hasMoreElements()) {
                cc = (IClientContext)enu.nextElement();

                //
                // skip replication and GS connections
                //
                if ( ReplicationManager.isReplicationConnection( cc ) ||
                     cc.isGroupSubscription() ||
                     (Config.REPLICATED && cc.getConnection() == m_adminAgentConn) )
                    continue;

                if (DEBUG) debug("Killing " + cc);
                cc.killAgentConnection();
                // A durable, non-XOnce client that was still connected gets its disconnect time
                // stamped and is marked as having out-of-date database state.
                if ( cc.isConnected() && !cc.isXOnce() && cc.isDurable() )
                {
                    cc.setLastConnectedTime(System.currentTimeMillis());

                    // A client already marked dirty is not added again. The id serves as both key
                    // and value.
                    if (!cc.isDirty()) {
                        Long id = new Long(cc.getId());
                        m_dirtyClients.put(id, id);
                    }
                }
            }
        }
    }

    void closeLogFiles()
    {
        // The null checks cover a log manager or log file that does not exist yet. An IOException
        // on close is dropped.
        try
        {
            LogManager logMgr = getLogManager();
            if ( logMgr != null )
            {
                LogFile logFile = logMgr.getLogFile();
                if ( logFile != null )
                {
                    logFile.close();
                }
            }
        }
        catch ( IOException ioex )
        {
            // ignore this exception
        }
    }

    void killAllThreads()
    {
        if (checkDebugFlags(32))
            debug("AgentReg.killAllThreads starting");

        // attempt to shut down INTERBROKER HOOK
        if ((Config.ENABLE_INTERBROKER) && (m_iihook != null)) {
            m_iihook.stopInterbroker();
        }

        // shut down publish limiter's flow control sender
        FlowControlSender fcs = PublishLimiter.getFlowControlSender();
        if (fcs != null) {
            fcs.shutdown();
        }

        // shut down admin connection
        try {
            // Disconnect failures are ignored so the remaining shutdown steps still run.
            if ( getAdminConnection() != null )
            getAdminConnection().disconnect(true);
        } catch (Exception epe) {
            // nothing to do
        }

        // shut down stats manager
        if ( getStatsManager() != null )
        getStatsManager().shutdown();

        // shut down the transaction manager
        if ( getTransactionMgr() != null )
            getTransactionMgr().shutdown();

        // terminate all outgoing router threads and the route saver
        if ( getRouterManager() != null )
        {
        getRouterManager().stopThreads();
        if ( getRouterManager().getRouteForwarder() != null )
            getRouterManager().getRouteForwarder().stopRouteSaver();
        }

        // stop the queues and shut down the queue processor
        if ( getQueueProc() != null )
        {
            getQueueProc().stopQueues();
            getQueueProc().shutdown();
        }

        if ( getSubscriptionExpirator() != null )
        getSubscriptionExpirator().shutdown();

        // stop the watch dog thread if it's running
        if ( getWatchDogThread() != null )
        getWatchDogThread().shutdown();

        if ( getPollingThread() != null )
        getPollingThread().shutdown();

        if ( getFCMonitor() != null )
        {
            getFCMonitor().shutdown();
        }

        // terminate all agents
        if ( getAgentConnection() != null )
        {
            getAgentConnection().close();
            // The sender thread is interrupted only if it is still alive after the connection is
            // closed.
            if ( getAgentConnection().getAgentSender() != null &&
                 getAgentConnection().getAgentSender().isAlive() )
            {
            getAgentConnection().getAgentSender().interrupt();
            }
         }

        // group subscriptions
        if (getGSManager() != null)
        {
            getGSManager().shutdown();
        }
        // for Durable Subscription
        if (getDurableManager() != null)
        {
            getDurableManager().shutdown();
        }

        // shut down the http client context manager
        if (HttpClientContextManager.getInstance()!=null) {
            HttpClientContextManager.getInstance().shutdown();
        }

        if (checkDebugFlags(32))
            debug("AgentReg.killAllThreads (14)");

        // do this LAST.
        killAllAcceptors();
    }

    private void killAllAcceptors() {

        // Acceptors are held in several tables. Every acceptor in every table is stopped before
        // the CRL store is shut down.
        Enumeration acceptorTables =
            AcceptorHolder.getAcceptorHolder().getAcceptors();

        Enumeration acceptors;
        Hashtable acceptorsTable;
        Acceptor acceptor;

        if (acceptorTables!=null) {
            while (acceptorTables.hasMoreElements()) {
                acceptorsTable = (Hashtable)acceptorTables.nextElement();
                acceptors = acceptorsTable.elements();
                while (acceptors.hasMoreElements()) {
                    acceptor = (Acceptor)acceptors.nextElement();
                    acceptor.stopAcceptor();
                }
            }
        }

        // stop the crl store
        CRLStore.shutdown();
    }

    //
    // ==============================
    // Simple accessors
    // ==============================
    //

    /**
     * Accessor for the hashtable of registered clients.
     */
    LongHashTable getClientReg() { return m_regCl; }

    /**
     * get a clone of the current set of clientcontexts
     */
    ArrayList getClientContexts()
    {
        ArrayList contexts = new ArrayList();

        try
        {
            // Callers get a separate list, so changes to it do not touch the registry.
            Enumeration elements = getClientReg().elements();

            while ( elements.hasMoreElements() )
            {
                contexts.add( elements.nextElement() );
            }
        }
        catch (NullPointerException e)
        {
            // the client context table was set to null, so we return
            // an empty collection
        }

        return contexts;
    }
    ////////////////////////////////////////////////////////////
    // QOP extension
    ////////////////////////////////////////////////////////////
    private byte[]   m_qopDestAddr;

    /**
     * Sends the attribute for a subject to the publisher's QopCache directed subject. The payload
     * order is: the attribute byte, the match vector length as a short, the match vector bytes,
     * then the subject string in UTF form. A reader must use the same order.
     */
    public void publishQop(long SenderId, byte attr, ISubject subject) {
    try {
        IClientContext pubcc = getClient(SenderId);
        Message m = new Message(SessionConfig.
                    getDirectedSubject(pubcc.getUid(),
                               pubcc.getAppid(),
                               m_collective,
                                   Config.BROKER_UID,
                                   "QopCache"));
        m.writeByte(attr);
        m.writeShort(subject.getMatchVector().length);
        m.write(subject.getMatchVector());
        m.writeUTF(subject.getSubjectString());
        Envelope env = new Envelope(m);

        Session l_Session = m_adminConn.getDefaultSession();
        // set the priority to max.
        Label newLabel = (Label)env.getLabel().clone();
        newLabel.setPriority((byte)10);
        env.setLabel(newLabel);
        l_Session.publishInternal(env,0,false,true);
    } catch (EClientNotRegistered cnr){
        // EClientNotRegistered generated by getClient(..) call. The
        // client connection is not available.
        // ignore attempt to publish on this qop cache connection.
    } catch (ENetworkFailure enf) {
        // A network failure is accepted only while the broker is shutting down. At any other time
        // it is treated as an internal error.
        if ( !Broker.isInShutdown() ) {
            throw new EAssertFailure("internal error: in client qop cache publisher.");
        }
        // else just quietly fall through if we are going down
    } catch (EGeneralException g) {
        // shouldn't get a failure to publish here.
        throw new EAssertFailure("internal error: in client qop cache publisher.");
    } catch (java.io.IOException i) { // Shouldn't get here.
        throw new EAssertFailure("internal error: in client qop cache publisher.");
    }

    }

    public DurableManager getDurableManager()
    {
        // This is lazy creation with double-checked locking. The lock object is copied to a local
        // first because the field is set to null once the manager exists, and the lock is only
        // needed until then. The four getters below follow the same pattern.
        Object syncObject = m_dsmSyncObject;
        // return the manager
        if (m_dsm == null)
        {
            synchronized(syncObject)
            {
                if (m_dsm == null)
                {
                    m_dsm = new DurableManager();
                    m_dsmSyncObject = null;
                }
            }
        }

        return m_dsm;
    }

    public PostponedMsgSaver getPostponedMsgSaver()
    {
        // The saver is built from whatever getMsgSaver() returns on the first call.
        Object syncObject = m_postponedMsgSaverSyncObject;
        // Return the manager.
        if(m_postponedMsgSaver == null)
        {
            synchronized (syncObject)
            {
                if(m_postponedMsgSaver == null)
                {
                    m_postponedMsgSaver = new PostponedMsgSaver(this.getMsgSaver());
                    m_postponedMsgSaverSyncObject = null;
                }
            }
        }
        return m_postponedMsgSaver;
    }

    public DeleteSubscriptionManager getDeleteSubscriptionManager()
    {
        Object syncObject = m_deleteSubscriptionMgrSyncObject;
        if(m_deleteSubscriptionMgr == null)
        {
            synchronized (syncObject)
            {
                if(m_deleteSubscriptionMgr == null)
                {
                    m_deleteSubscriptionMgr = new DeleteSubscriptionManager();
                    m_deleteSubscriptionMgrSyncObject = null;
                }
            }
        }

        return m_deleteSubscriptionMgr;
    }

    public DeleteMsgManager getDeleteMsgManager()
    {
        Object syncObject = m_deleteMsgManagerSyncObject;
        if(m_deleteMsgManager == null)
        {
            synchronized (syncObject)
            {
                if(m_deleteMsgManager == null)
                {
                    m_deleteMsgManager = new DeleteMsgManager();
                    m_deleteMsgManagerSyncObject = null;
                }
            }
        }

        return m_deleteMsgManager;
    }

    /**
     * Lazily creates the message restore manager.
     */
    public MsgRestoreMgr getMsgRestoreMgr()
    {
        Object syncObject = m_msgRestoreMgrSyncObject;
        if(m_msgRestoreMgr == null)
        {
            synchronized (syncObject)
            {
                if(m_msgRestoreMgr == null)
                {
                    m_msgRestoreMgr = new MsgRestoreMgr();
                    m_msgRestoreMgrSyncObject = null;
                }
            }
        }

        return m_msgRestoreMgr;
    }

    public static AgentRegistrar getAgentRegistrar()
        {
        // Returns null until initAgentRegistrar has run.
        return s_reg;
        }

    public static void initAgentRegistrar() {
    // Each call replaces the singleton with a fresh registrar. References taken earlier still
    // point at the old one.
    s_reg = new AgentRegistrar();
    }

    public static final void setCipherSuite(IPluggableCipherSuite cipherSuite)
    {
        m_pluggableCipherSuite = cipherSuite;
    }

    public static final IPluggableCipherSuite getCipherSuite()
    {
        return m_pluggableCipherSuite;
    }

    public static final void setBadCipherConfiguration(boolean flag)
    {
        m_isBadCipherConfigured = flag;
    }

    public static final boolean isBadCipherConfiguration()
    {
        return m_isBadCipherConfigured;
    }

    public static final IClientContextTracker getClientContextTracker()
    {
        // This is static, so it needs the singleton to exist. A null tracker is fetched again from
        // ClientContextTracker on demand.
        if (AgentRegistrar.getAgentRegistrar().m_clientContextTracker == null) {
            AgentRegistrar.getAgentRegistrar().m_clientContextTracker = ClientContextTracker.getClientContextTracker();
        }
        return AgentRegistrar.getAgentRegistrar().m_clientContextTracker;
    }

    // returns null if external authentication spi is not configured
    public static final IAuthentication getAuthenticationSPI()
    {
        return m_authenticationSPI;
    }

    public static final void setExternalDomainAuthSPIConfig(ExternalDomainAuthSPIConfig externalDomainAuthSPIConfig)
    {
        m_externalDomainAuthSPIConfig = externalDomainAuthSPIConfig;
    }

    public static final ExternalDomainAuthSPIConfig getExternalDomainAuthSPIConfig()
    {
        return m_externalDomainAuthSPIConfig;
    }

    // does nothing if external authentication spi is not configured
    public static final void initAuthenticationSPI()
    {
        // Builds a new SPI instance on every call and replaces any earlier one. Nothing happens
        // until setExternalDomainAuthSPIConfig has supplied a config.
        if (null != m_externalDomainAuthSPIConfig) {
            m_authenticationSPI = m_externalDomainAuthSPIConfig.getNewInstance();
        }
    }

    private AgentRegistrar() {
        // A debug name is passed only when global debugging is on.
        super(DebugState.GLOBAL_DEBUG_ON ? "AgentRegistrar" : null);
        // Flag 8192 is read once here and kept in a final field, so later changes to the debug
        // flags do not affect this instance.
        DEBUG_UNEXPECTED = checkDebugFlags(8192);
        if (DEBUG_UNEXPECTED) {
            BrokerComponent.getBrokerComponent();
            BrokerComponent.logMessage("DEBUG_UNEXPECTED enabled for AgentRegistrar", BrokerComponent.getLevelTrace());
       }
    }


    /********************************************/
    /******* STARTUP AND TERMINATION ************/
    /********************************************/


    /**
     * <p>Startup the Agent Registrar component</p>
     * @exception EStartupFailure if exception encountered during startup
     */
    private void ARStartup() throws Exception
    {
        m_statsMgr = new StatsManager(this);
        m_disconnectTimerMgr = new DisconnectTimerManager(this);

		// The client counter is built only when debug flag bit 2 is set and stats are enabled.
		// Otherwise m_clientCounter stays null.
		m_debugSystemStatsEnabled = ( ( debugFlags & 2 ) > 0 && StatsMetrics.areStatsEnabled( 1 ) );
		
		if( m_debugSystemStatsEnabled )
		{
			m_clientCounter = new LValueStatsObj( 1,
												  259,
												  2 );
			
			m_statsMgr.registerStat( m_clientCounter );
		}

        ClientSecurityContext.setDisplayInfoFactory(new BrokerSecurityContextDisplayInfoFactory());

        // Initialize ClientContext factory objects
        Vector factoryVec = new Vector();

        // As a framework component only the HTTP client context factory is loaded
        if (Broker.getBroker().isMFComponent())
        {
            String factoryName = "com.bradetec.net.http.HttpClientContextFactory";
            boolean failed = false;
            String errmsg = null;
            try
            {
                Class c = Class.forName(factoryName);
                ClientContextFactory factory = (ClientContextFactory)c.newInstance();
                factoryVec.addElement(factory);
                if (DEBUG) debug("Context factory " + factoryName + " loaded.");

            }
            catch (ClassNotFoundException cne)
            {
                failed = true;
                errmsg = prAccessor.getString("CTXFAC_CLSNOTFOUND");
            }
            catch (NoClassDefFoundError ncdfe)
            {
                failed = true;
                errmsg = prAccessor.getString("CTXFAC_CLSNOTFOUND");
            }
            catch (InstantiationException ie)
            {
                failed = true;
                errmsg = prAccessor.getString("CTXFAC_ABSTRACT");
            }
            catch (IllegalAccessException iae)
            {
                failed = true;
                errmsg = prAccessor.getString("CTXFAC_ACCESS");
            }
            catch (ClassCastException cce)
            {
                failed = true;
                errmsg = prAccessor.getString("CTXFAC_CAST");
            }

            // A factory that fails to load is logged and skipped, and startup continues without
            // it.
            if (failed)
            {
                Object[] param = { factoryName };
                BrokerComponent.getComponentContext().logMessage(prAccessor.getString("CTXFAC_LOADERROR"), 2);
                BrokerComponent.getComponentContext().logMessage(prMessageFormat.format(errmsg, param), 2);
            }

        }
        // otherwise load the configured factories
        else if (Config.CLIENT_CONTEXT_FACTORY != null)
        {
            for (int i = 0; i < Config.CLIENT_CONTEXT_FACTORY.length; i++)
            {
                String factoryName = Config.CLIENT_CONTEXT_FACTORY[i];
                // Null entries are skipped and names are trimmed before loading. One bad entry
                // does not stop the rest from loading.
                if (factoryName != null)
                {
                    factoryName = factoryName.trim();

                    // create factory object and add to list
                    boolean failed = false;
                    String errmsg = null;
                    try
                    {
                        Class c = Class.forName(factoryName);
                        ClientContextFactory factory = (ClientContextFactory)c.newInstance();
                        factoryVec.addElement(factory);
                        if (DEBUG) debug("Context factory " + factoryName + " loaded.");

                    }
                    catch (ClassNotFoundException cne)
                    {
                        failed = true;
                        errmsg = prAccessor.getString("CTXFAC_CLSNOTFOUND");
                    }
                    catch (NoClassDefFoundError ncdfe)
                    {
                        failed = true;
                        errmsg = prAccessor.getString("CTXFAC_CLSNOTFOUND");
                    }
                    catch (InstantiationException ie)
                    {
                        failed = true;
                        errmsg = prAccessor.getString("CTXFAC_ABSTRACT");
                    }
                    catch (IllegalAccessException iae)
                    {
                        failed = true;
                        errmsg = prAccessor.getString("CTXFAC_ACCESS");
                    }
                    catch (ClassCastException cce)
                    {
                        failed = true;
                        errmsg = prAccessor.getString("CTXFAC_CAST");
                    }

                    if (failed)
                    {
                        Object[] param = { factoryName };
                        BrokerComponent.getComponentContext().logMessage(prAccessor.getString("CTXFAC_LOADERROR"), 2);
                        BrokerComponent.getComponentContext().logMessage(prMessageFormat.format(errmsg, param), 2);
                    }

                }
            }
        }

        // Sized to the factories that actually loaded, so the array is empty when none did.
        m_clientContextFactories = new ClientContextFactory[factoryVec.size()];
        factoryVec.copyInto(m_clientContextFactories);

        //
        // construct the database
        //
        if (DEBUG) debug("constructing BrokerDatabase");
        try 
        {
            m_db = new BrokerDatabase();
        }
        catch (EGeneralException e) 
        {
             throw new EStartupFailure(prAccessor.getString("STR021") + e);
        }

        // check for change in broker's qop configuration
        if (!isBadCipherConfiguration() && isBrokerQoPCipherChanged()) {
        	String errorMsg = prAccessor.getString("STR355");
            BrokerComponent.getComponentContext().logMessage(errorMsg, 
                    2);
            throw new EStartupFailure(errorMsg);
        }

        //
        // construct the core components
        //
        if (DEBUG) debug("constructing core components");
        m_id = AddrUtil.stringToClientId(Config.BROKER_UID,"Broker");

        m_regCl = new LongHashTable();

        m_regSub = new AgentSubjectSpace();

        m_expSubs = new ExpirationQueue();
        m_groupSubs = new GroupSubscriptions(this);
        m_logmgr = new LogManager(this);

		try
		{
            // get the timestamp from the DB
            m_logTime = m_db.getLogTime();
            Vector routes = Broker.getBroker().getRoutesVector();			
            m_routingConfig = new RoutingConfiguration(this, routes);
		}
		catch (EDatabaseException e)
		{
			throw new EStartupFailure(prAccessor.getString("STR218") + e);
		}
		
		m_flowControlManager = new FlowControlManager();
        m_msgSaver = new MsgSaver(this);
        m_qmsgSaver = new QueueMsgSaver(this);

        m_gsManager = new GSManager(this);

        m_counterManager = new CounterManager(this);
        
        m_clientCount = -1;
        m_initRestoreFC = new InitRestoreFlowController();
        m_dirtyClients = new Hashtable();
        m_expiredMsgs = new ExpiredMsgContainer();
        m_contextLocks = new Hashtable();

        //
        // Construct the admin connection
        //
        if (DEBUG) debug("constructing admin connection");
        try 
        {
            PipeSocket socket = new PipeSocket();
			// adminSessionSoc is built from socket. The agent connection gets one and the admin
			// connection the other.
			PipeSocket adminSessionSoc = new PipeSocket(socket);
            m_adminAgentConn = new AgentConnection(socket, ProgressSecureRandom.theSecureRandom().nextLong());
            Credentials agentCreds = new Credentials(Config.BROKER_UID,
                                                     Config.BROKER_PWD);						

            m_adminConn = new AgentAdminConnection(this, adminSessionSoc, agentCreds);
        }
        catch (IOException e) 
        {
            BrokerComponent.getComponentContext().logMessage(e, 2);
            throw new EStartupFailure(prAccessor.getString("STR022") + e);
        }

        if (DEBUG) debug("constructing transaction manager");
        m_txnmgr = new TransactionMgr(this);

        m_rmmgr  = new RMManager();
        m_ocmgr  = new OperationContextManager();

        if (Config.ENABLE_INTERBROKER)
        {
            m_wsaclusterHelper = new WSAClusteringHelper ();
        }       

        m_idrhandler  = new IDRMgramHandler(this);
        m_cwadsMsgHandler = new CWADSMessageHandler(this);

        // instantiate WatchDog Thread
        int pollingInterval =
               Config.getIntProperty( "WATCHDOG_THREAD_POLLING_INTERVAL", 60000);
            
        m_watchdog = new WatchDogThread( pollingInterval );

        m_pollingThread = new IntervalPollingThread();        

		// construct the router manager
        try
        {
            if (DEBUG) 
            {
                debug("constructing router manager");
            }
            m_routerMgr = new RouterManager(this, 
                getLogManager(),
                getAdminConnection());
        }
        catch (EDatabaseException e)
        {
            throw new EStartupFailure(prAccessor.getString("RTMGR_INIT_ERROR"));
        }


        // construct the Clustered Queue Manager
		if (DEBUG) 
		{
			debug("constructing clustered queue manager");
		}
			
		m_cqm = new ClusteredQueueManager(this);

        if (DEBUG) 
        {
            debug("constructing queue processor");
        }
            
        m_qproc = new AgentQueueProcessor(this);

        if (DEBUG) 
        {
            debug("constructing message processor");
        }
        m_msgproc = new AgentMessageProcessor(this);

        m_qMsgStateMgr = new QMsgStateMgr(this);

        BaseClientContextWrapper.initClass(this);
        BaseClientContext.initClass(this);
        MsgRestorer.initClass(this);
        AgentGuarMsgTracker.initClass(this);
        AgentQueueMsgTracker.initClass(this);

        try
        {
            AgentListener.initClass(this);
        }
        catch (IOException e)
        {
            throw new EStartupFailure(prAccessor.getString("STR023") + e);
        }

		// init the duplicate detection database
        try
        {
            NoDupDetectDb.init(Config.getProperties(), getBrokerDatabase().getDatabase());
        } catch (EInvalidConfiguration ex)
        {
            throw new EStartupFailure(ex.getMessage());
        }  

        m_FCMonitor = new FlowControlMonitor();
        try
        {
            m_FCMonitor.init();
        }
        catch (EGeneralException ex)
        {

            Object [] obj = new Object [] {ex.toString()};
            throw new EStartupFailure(prMessageFormat.format(prAccessor.getString("FCMONITOR_INIIT_FAILED"),obj));
        }

        // instantiate broker interconnect
        if (Config.ENABLE_INTERBROKER)
        {
            try
            {
                if (DEBUG) 
				{
					debug("constructing Interbroker");
				}					

                // Missing interbroker classes show up as NoClassDefFoundError and stop startup
                // with STR024.
                m_iihook = InterbrokerHook.initialize(this);
                
            }
            catch (java.lang.NoClassDefFoundError e)
            {
                throw new EStartupFailure(prAccessor.getString("STR024"));
            }

			// process the neighbor routes
			m_routerMgr.getRouteForwarder().processNeighborRoutes();
        }
        
        // Both threads start only after every component above has been constructed.
        m_watchdog.start();

		m_pollingThread.startThread();
		
        if (Config.ENABLE_SECURITY)
        {
            if (DEBUG) debug("initializing security components");

            // The subject space is handed to Authorize before its policies are loaded. It is added
            // as a security listener only after loading.
            Authorize.setSubjectSpace(m_regSub);
            if (Config.ENABLE_INTERBROKER)
            {
                // With interbroker enabled the security bean comes from the hook. Otherwise a
                // local bean is built on the admin connection.
                m_secBean = InterbrokerHook.getSecurityBean();
            }
            else
            {
                m_secBean = SecurityBean.createLocalBean(m_adminConn);
            }
            m_regSub.loadPolicies();
            m_secBean.addSecurityListener(m_regSub);
            // the authentication SPI of an external authentication domain, loaded by its class name
            setExternalDomainAuthSPIConfig(Broker.getBroker().getExternalDomainAuthSPIConfig());
            initAuthenticationSPI();
        }

        try {
            // XA support is decided by whether the Xid class can be loaded.
            Class.forName("javax.transaction.xa.Xid");
            m_isXAConfigured = true;
        } catch (ClassNotFoundException e) {
            m_isXAConfigured = false;
        }

        if (Config.ENABLE_INTERBROKER)
        {
            InterbrokerHook.startConfigEventDelivery();
        }

        //
        // initialize the admin client
        //
        try
        {
            if (DEBUG) debug("connecting admin client");
            m_adminAgentConn.startListener();

            // Delivery is stopped before connect() and restarted only at startDelivery() below.
            // The GS, RM, OC and WSA admin handlers are all set up in between, so nothing reaches
            // the admin client before they exist. Subscribing the admin handler comes after
            // waitForStart().
            m_adminConn.stopDelivery();
            m_adminConn.connect("");

			// This lookup relies on connect() having registered the admin client under its client
			// id.
			IClientContext admincc = getClient(m_adminConn.getClientId());

            m_gsManager.setupAdminHandlers();

            m_rmmgr.setupAdminHandlers();

            m_ocmgr.setupAdminHandlers();
                        
            if (m_wsaclusterHelper != null)
            {
                m_wsaclusterHelper.setUpAdminHandlers(); 
            }            

			admincc.startDelivery(null);
            admincc.waitForStart();

            if (DEBUG) debug("subscribing admin handler");
            m_adminConn.subscribeAdminHandler();

            if (DEBUG) debug("admin client initialized");
        }
        catch (Exception e) 
        {
            BrokerComponent.getComponentContext().logMessage(e, 2); // $JL-EXC$
            throw new EStartupFailure(prAccessor.getString("STR028") + e);
        }

        // If a broker is a member of a Replication Group
        if (Config.REPLICATED)
        {

            // Only replicated brokers get these managers. Elsewhere m_replicationManager and
            // m_durableSyncReplMgr stay null.
            m_replicationManager = ReplicationManager.getReplicationManager();

            m_durableSyncReplMgr = new DurableSyncReplicationMgr( );

            try
            {
                if (DEBUG) debug("starting replication manager");
                m_replicationManager.start();
            }
            catch (Exception e)
            {
                BrokerComponent.getComponentContext().logMessage(e, 2); // $JL-EXC$
                throw new EStartupFailure(prAccessor.getString("FT_RM_START_ERROR") + e);
            }
        }
        // register QueueProcessor as a listener for broker state changes
        BrokerStateManager.getBrokerStateManager().registerListener(m_qproc);
    }

    /**
     * Completes processing all recovery records and sets current log sequence to
     * leave the log in a usable state.
     */
    private void ARRecovery() throws Exception
    {
        try
        {
            // Maps initLog failures: a missing file gives STR215, an EStartupFailure passes
            // through, and anything else gives STR216. The outer catch still rewraps each of them
            // under STR026 with this message appended.
            try
            {
                m_logmgr.initLog(false);
            }
            catch (Exception e)
            {
                if (e instanceof FileNotFoundException)
                {
                    throw new EStartupFailure(prAccessor.getString("STR215"));
                }
                else if (e instanceof EStartupFailure)
                {
                    throw (EStartupFailure)e;
                }
                else
                {
                    throw new EStartupFailure(prAccessor.getString("STR216") + e);
                }
            }
            // check the timestamps on all the log files
            m_logmgr.verifyTimestamps();

            // The savers are started before the log is read.
            initRecovery();

            if (DEBUG) debug("starting recovery mananger");
            RecoveryMgr rm = new RecoveryMgr(this, (short) 0);

            long nextSeqNo = readLog(rm);

            if (DEBUG) debug("starting log manager");
            // Must follow readLog(), because the log manager resumes at the sequence number that
            // reading returned.
            m_logmgr.startup(nextSeqNo);

            completeRecovery(rm);
            rm.clearMetaState();
        }
        catch (Exception e)
        {
            BrokerComponent.getComponentContext().logMessage(e, 2); // $JL-EXC$
            throw new EStartupFailure(prAccessor.getString("STR026") + e);
        }
    }

    /**
     * Performs the necessary steps in startup for the broker excpet actually receiving the logs.
     */
    private void ARStandbySync() throws Exception
    {
        // Clears clients and manager state left from any earlier session before a fresh sync
        // begins.
        resetRegistry();
        m_txnmgr.reset();
        m_ocmgr.reset();
        m_rmmgr.reset();

        initRecovery();

        if (DEBUG) debug("starting recovery mananger");
        RecoveryMgr rm = new RecoveryMgr(this, (short) 1);

        try
        {
            // Blocks until the replication demultiplexer reports a status change. Any Throwable
            // here, including an interrupt, becomes an EStartupFailure. It is only logged when the
            // broker is not exiting.
            BrokerStateManager.getBrokerStateManager().waitForStatusChange(
                    m_replicationManager.getReplicationDemultiplexer());
        }
        catch(Throwable t)
        {
            // we were interrupted probably because broker is being shutdown
            if (!Broker.exiting) BrokerComponent.getComponentContext().logMessage(t, 2); // $JL-EXC$

            throw new EStartupFailure(t.getMessage());
        }

        LogManager lm = getLogManager();
        try
        {
            lm.initLog(true);
        } catch (IOException e)
        {
            throw new EStartupFailure(e.getMessage());
        }
        if (DEBUG) debug("starting log manager");
        // Starts at 0 here. RecoveryThread later calls setSeqNo() with the value returned by
        // processEvents.
        lm.startup(0);
        // A previous RecoveryThread is joined before a new one is built, so two threads never
        // process events at the same time. If the wait is interrupted, the flag is restored and no
        // new thread starts.
        if(m_recoveryThread != null)
        {
            try
            {
                m_recoveryThread.join();
            }
            catch(InterruptedException ie)
            {
                Thread.currentThread().interrupt();
                return;
            }
        }
        if (DEBUG) debug("starting recovery thread");

        // Event processing runs on this thread, so ARStandbySync returns without waiting for it.
        // Sequence number and recovery completion are set by the thread.
        m_recoveryThread = new RecoveryThread(rm);
        m_recoveryThread.start();
    }

    /**
     * On a replicated broker, waits for a status change and for the recovery thread,
     * then resets the registry and managers and uninitializes the log.
     */
    private void ARWaiting() 
    {
        if (Config.REPLICATED)
        {
            try
            {
                BrokerStateManager.getBrokerStateManager().waitForStatusChange(
                        m_replicationManager.getReplicationDemultiplexer());
            }
            catch(InterruptedException ie)
            {
                Thread.currentThread().interrupt();
                return;
            }
            catch(Throwable t)
            {
                // we were interrupted probably because broker is being shutdown
                if (!Broker.exiting) BrokerComponent.getComponentContext().logMessage(t, 2); // $JL-EXC$
            }


            // The recovery thread must finish before the registry and managers below are reset, or
            // the reset would race event processing.
            if(m_recoveryThread != null)
            {
                try
                {
                    m_recoveryThread.join();
                }
                catch(InterruptedException ie)
                {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            resetRegistry();
            m_txnmgr.reset();
            m_ocmgr.reset();
            m_rmmgr.reset();

            try
            {
                m_logmgr.uninitLog();
            }
            catch (IOException e)
            {
                BrokerComponent.getComponentContext().logMessage(e, 2); // $JL-EXC$
            }
        }
    }
 
    /**
     * Processes the log events of a replicated standby and completes recovery,
     * aborting the broker on failure.
     */
    class RecoveryThread extends DebugThread
    {
        private RecoveryMgr m_rm;
        /**
         * Set by the catch blocks in threadMain and read through failed().
         */
        private boolean m_failed = false;
        private Exception m_failedException = null;

        RecoveryThread(RecoveryMgr rm)
        {
            super("RecoveryThread");
            m_rm = rm;
        }

        @Override
        public void threadMain()
        {
            try
            {
                m_inRecovery = true;
                long nextSeqNo = m_rm.getEventProcessor().processEvents();
                m_inRecovery = false;
                if (DEBUG)
                    debug("Completed Processing Events.");
                // Runs even when processEvents returned -1.
                m_logmgr.resetLastSyncAdded();
                
                // When processEvents returns -1, the sequence number is left alone and
                // completeRecovery() and clearMetaState() are skipped.
                if (nextSeqNo != -1)
                {
                    m_logmgr.setSeqNo(nextSeqNo);
                    completeRecovery(m_rm);
                    m_rm.clearMetaState();
                }
            }
            catch(EDatabaseException de)
            {
                m_failed = true;
                m_failedException = de;
                try
                {
                    BrokerComponent.getBrokerComponent().abort(prAccessor.getString("READ_LOG_FAILURE"), de, 1);
                }
                catch(EBrokerAborted eba) {return;}
            }
            catch(InterruptedException ie)
            {
                m_failed = true;
                m_failedException = ie;
                try
                {
                    BrokerComponent.getBrokerComponent().abort(prAccessor.getString("READ_LOG_FAILURE"), ie, 1);
                }
                catch(EBrokerAborted eba){return;}
            }
            catch (EStartupFailure sf)
            {
                m_failed = true;
                m_failedException = sf;
                try 
                {
                    BrokerComponent.getBrokerComponent().abort(prAccessor.getString("READ_LOG_FAILURE"), sf, 1);
                }
                catch(EBrokerAborted eba){return;}
            }
            catch(Throwable te)  // $JL-EXC$ - shutdown thread
            {
                // Wraps any other Throwable as an EStartupFailure, keeping the original as its
                // cause, so m_failedException always holds an Exception.
                Exception ex = new EStartupFailure(te.toString());
                ex.initCause(te);
                m_failed = true;
                m_failedException = ex;
                try
                {
                    BrokerComponent.getBrokerComponent().abort(prAccessor.getString("RECOVERY_FAILURE"), ex, 1);
                }
                catch(EBrokerAborted eba){return;}
            }
        }

        /**
         * Reports true only after one of the catch blocks above has run.
         */
        public boolean failed() { return m_failed; }
    }
    /**
     * Helper Method for various startup types to set up the log restoration.
     */
    private void initRecovery()
    {
        // Only threads that are not alive are started, so repeated calls from ARRecovery and
        // ARStandbySync leave running savers alone. As daemons they do not hold the JVM open.
        if (!m_msgSaver.isAlive())
        {
            m_msgSaver.setDaemon(true);
            m_msgSaver.start();
        }

        if (!m_qmsgSaver.isAlive())
        {
            m_qmsgSaver.setDaemon(true);
            m_qmsgSaver.start();
        }

    }

    /**
     * A method to reset the registry on a secondary HA broker
     */
    private void resetRegistry()
    {
        // if there are any clients, kill them off
        if (m_trackRegCl == null)
        {
        	m_trackRegCl = new LongHashTable();
        }
        
        if (m_trackRegCl.size() > 0)
        {
            AgentConnection replicationConn = m_replicationManager.getReplicationConnection();
 
            // The clone lets unregister() change m_trackRegCl while this loop walks a snapshot.
            // The replication connection's own client is dropped from the snapshot so the link it
            // belongs to stays registered while every other tracked client is unregistered.
            LongHashTable copy = (LongHashTable) m_trackRegCl.clone();
            
            if(replicationConn != null)
            {
                long replId = replicationConn.getClientId(0);
                copy.remove(replId);
            }
            
            for ( Enumeration enu = copy.elements(); enu.hasMoreElements();)
            {
                IClientContext cc = (IClientContext)enu.nextElement();
                unregister(cc);
            }
        }
        
        // These are cleared even when no tracked clients exist.
        m_dirtyClients.clear();
        m_recoveredSubscriptions.clear(); //clear info
    }
    
    public void clearCCTracking()
    {
    	// Afterwards resetRegistry() recreates an empty table, so clients registered before this
    	// call are not unregistered there.
    	m_trackRegCl = null;
    }

    /**
     * <p>Read the log by passing each record to its correspond object for processing</p>
     * @return the next log sequence number
     * @exception EStartupFailure if exception encountered when reading logs
     */
    private long readLog(RecoveryMgr rm) throws EStartupFailure
    {
        m_inRecovery = true;
        long nextSeqNo = rm.getEventProcessor().processEvents();
        m_inRecovery = false;
        
        return nextSeqNo;
    }

	//
	//
	//  recovery
	//
	//

    //
    //  Complete the startup after recovery has been completed
    //
    private void completeRecovery(RecoveryMgr rm)
	 	throws EStartupFailure, EDatabaseException, InterruptedException
    {
    	// Captured before the steps below, because recoverRedeliveries and the undelivered-record
    	// cleanup both depend on it.
    	m_recoveredFromLog = rm.getEventProcessor().recoveredFromLog();

		//  load the routing info
		m_routerMgr.loadRegisteredRemoterBrokersFromDataStore();
		m_routerMgr.getRouteForwarder().loadSavedRouteTableFromDatastore();

        //  restore non-durable subscriptions
        clearCCTracking();

        //  restore durable subscriptions
        //  these are the retained message
        //  redelivery queues
        redeliverSubscriptions();

        //  reinitialize the statistics repository
        rm.recoverDurableStats();

        //  get newly dead ccids
        Vector v = getCCSizeTrackersToRestore();
        
        // The durable manager is initialized before the size restore is started with the trackers
        // gathered above.
        getDurableManager().initialize();
        getDurableManager().startCCSizeRestore(v);
        
        //  restore connection ids
        long lastIdFromLog = rm.getLastConnectionId();
        long lastIdFromDB = m_db.getLastConnectionID();
        if (DEBUG)
        	debug ("conn id from log = " + lastIdFromLog + ", from db = " + lastIdFromDB);

        // Connection ids continue from the larger of the two recorded values, so neither source's
        // ids are reissued. For example, log 1200 and db 1180 restart from 1200.
        initConnectionId(Math.max(lastIdFromLog, lastIdFromDB));

        //  notify that the recovery is done
        m_counterManager.recoveryComplete();

        if (DEBUG)
			debug("starting message processor");

        //  start the message processor thread
        m_msgproc.start();
        // The operation context manager is told recovery is complete only after the message
        // processor is running.
        m_ocmgr.recoveryComplete();

        if (DEBUG)
			debug("starting queue processor");

        //  start the queue processor thread
        try { m_qproc.start(); }
        catch (Exception e)
        {
            BrokerComponent.getComponentContext().logMessage(e, 2);
            // Startup stops here, after the cause is logged.
            throw new EStartupFailure(prAccessor.getString("STR272") + e);
        }

		if (DEBUG)
			debug("redelivering recovered messages");

		//
		//  Redeliver recovered messages.  This call will return before
		//	actually sending the recovered messages out, instead it
		//	starts a thread to do that.
		//
		try { rm.redeliverMsgs(); }
        catch (Exception e)
        {
            BrokerComponent.getComponentContext().logMessage(e, 2);
            throw new EStartupFailure(prAccessor.getString("ERROR_REDELIVERY") + e);
        }


		if (DEBUG)
			debug("flushing message saver");

		// Flushed after redelivery has been started, so messages saved so far reach storage before
		// delete-subscription recovery.
		m_msgSaver.flush();

        if (DEBUG)
            debug("flushing queue message saver");

        m_qmsgSaver.flush();

        if (DEBUG)
	        debug("restoring delete subscription operations");

		//
		//  Recover delete subscription messages. Several delete subscriptions
		//  for the same destination could be queued, which would let messages
		//  arrive for a subscriber that is already removed.
		//  Therefore: perform the restoration of these delete operations immediately
		//  after dealing with the redeliveryQs and the postponement of redeliveries.
		//
		getDeleteSubscriptionManager().recoverDeleteSubscriptions();

        if (DEBUG)
			debug("Updating redelivery state");

		// Uses the log-recovery flag captured at the top of this method.
		getMsgRestoreMgr().recoverRedeliveries(m_recoveredFromLog);

		//  just in case
		m_msgSaver.flush();

		//
		//
		//  Start the syncpoint thread here, after we've restored
		//  all the streams.
		//
		//

		if (DEBUG)
			debug("starting syncpoint thread");

		// The sync thread starts only after all streams have been restored, as noted above.
		m_logmgr.startSyncThread();
        
        
        try
        {
        	// A syncpoint is forced right after the sync thread starts. Being interrupted here
        	// aborts startup instead of continuing without it.
        	forceSyncpoint(true);
        }
        catch (InterruptedException e)
        {
        	throw new EStartupFailure(prAccessor.getString("CANNOT_COMPLETE_SYNCPOINT") + e);
        }
        
        // The startup sequence number is fixed only after the forced syncpoint.
        // deleteNonDurableUndelMsgs uses it below as its boundary.
        m_logmgr.setStartupSeqNo();


        try
        {
			if (DEBUG)
		        debug("redelivering postponed messages");

			//
			//  Redeliver recovered postponed messages.  This call will
			//	return before actually sending the recovered messages out,
			//	instead it starts a thread to do that.
			//
			rm.redeliverPostponedMsgs();
        }
        catch (Exception e)
        {
            BrokerComponent.getComponentContext().logMessage(e, 2);
            throw new EStartupFailure(prAccessor.getString("ERROR_POSTPONED_REDELIVERY") + e);
        }

		if (DEBUG)
			debug("starting transaction manager");

		m_txnmgr.startup();

		//  propagate freezed messages to db
		m_txnmgr.flush();
		// Flushed after the transaction manager's own flush, so messages it hands to the savers
		// are written in this pass.
		m_qmsgSaver.flush();
		m_msgSaver.flush();

		//
		// all redelivery done - delete intermediate undeliver message records
		// from recovered logfiles.  They haven't been sent 'successfully' to a subscriber,
		// because this broker went down.
		//
		if( m_recoveredFromLog )
		 	m_db.deleteNonDurableUndelMsgs( m_logmgr.getStartupSeqNo() );

		if (Config.ENABLE_SECURITY)
        {
            try
            {
				if (DEBUG)
					debug("starting security server");

                // A failure to start the security server is only logged; startup goes on.
                m_secBean.startServer();
            }
            catch (EGeneralException e)
            {
                BrokerComponent.getComponentContext().logMessage(e, 2);
            }
		}

		//  rollback the metastate to before we recovered, so that
		//	a subsequent process failure wouldn't produce dups
		rm.clearMetaState();

        //
        //  If recovering anything from logfiles, make sure queue consumers
        //  exist for all recovered saved queue messages, so that they won't
        //  expire before some client has a chance to receive them
        //

        try
        {
			// Consumers are started for every queue recovered from the logs, before routing
			// starts.
			m_qproc.startQueues(rm.getRecoveredQueueSet());
        }
        catch (Exception e)
        {
            BrokerComponent.getComponentContext().logMessage(e, 2);

            throw new EStartupFailure(prAccessor.getString("STR334") + e);
        }

        try
        {
			if (DEBUG)
				debug("starting routing manager");

            m_routerMgr.start();
        }
        catch (EUnusableConnection e)
        {
            // While the broker is exiting, this failure ends startup silently. Client
            // recoveryComplete, the interbroker hook, the stats and GS threads and the load
            // balancer are then never reached.
            if (Broker.exiting)
                return;

            BrokerComponent.getComponentContext().logMessage(e, 2);
            throw new EStartupFailure(prAccessor.getString("RTMGR_STARTUP_ERROR") + e);
        }
        catch (EGeneralException e)
        {
            BrokerComponent.getComponentContext().logMessage(e, 2);
            throw new EStartupFailure(prAccessor.getString("RTMGR_STARTUP_ERROR") + e);
        }

        //  all clients get recoveryComplete, so that
        //	durable subscriptions get resumed
        for (Enumeration clients = ((LongHashTable)m_regCl.clone()).elements(); clients.hasMoreElements(); )
        {
            // Walks a clone of the registration table rather than m_regCl itself, so clients
            // registered or removed during recoveryComplete don't change this loop.
            IClientContext cc = (IClientContext)clients.nextElement();
            cc.recoveryComplete();
        }

        //  Allow the GroupSubscriptions mgr to tie up some loose ends
        //  now that we know the recovery is complete.  This must occur
        //  after, not during, client recoveryComplete() due to potential
        //  mutex deadlock and obscure order dependencies in the regard.
        m_groupSubs.recoveryComplete();

        //  must come after clients are initialized
        if (Config.LG_ENABLE)
            InterceptorManager.initAgentAdvisors();


		if (InterbrokerHook.isSet())
	    {
			if (DEBUG)
				debug("starting interbroker");

            InterbrokerHook.start();
	    }


		// Marked daemon before start, so this thread alone does not keep the process running.
		m_statsMgr.setDaemon(true);
        m_statsMgr.start();
		m_gsManager.start();



        //  We are now finished the recovery and reloading of all data,
        //  so we can load the selected LoadBalancer

        if (Config.ENABLE_LOAD_BALANCING)
		{
			// A bare name is tried first inside progress.message.broker, then as a fully qualified
			// class name. The default "RoundRobin" resolves to progress.message.broker.RoundRobin.
			String lbname = Config.getProperty("LOAD_BALANCER", "RoundRobin");

			boolean loaded = false;
			Class lbclass;
			try {
				lbclass = Class.forName("progress.message.broker." + lbname);
				m_loadBalancer = (ILoadBalancer) lbclass.newInstance();
				loaded = true;
				}
			catch (Exception e) {
				try {
					lbclass = Class.forName(lbname);
					m_loadBalancer = (ILoadBalancer) lbclass.newInstance();
					loaded = true;
				} catch (Exception e2) {
					// Both lookups failed. The error is logged and startup continues without
					// calling initialize.
					Object[] obj = {lbname};
					BrokerComponent.getComponentContext().logMessage(
						prMessageFormat.format(prAccessor.getString("UNABLE_LOAD_LB"), obj),
						2);
				}
			}
			if (loaded) {
				try {
					m_loadBalancer.initialize( new BrokerContext() );
				}
				catch (Exception e) {
					// An initialize failure is only logged, and m_loadBalancer keeps the new
					// instance.
					BrokerComponent.getComponentContext().logMessage(e, 2);
				}
			}
		}

        if (DEBUG)
			debug("startup complete");
    }

	//
	//  checks if difference between db and config file. Db is only read at startup.
	//	gives warning messages but does not stop the broker from running.
	//	if nothing is stored yet, it writes the configured cipher suite to the db.
	//
	private boolean isBrokerQoPCipherChanged() throws EDatabaseException
    {
	    //  get the cipher suite from the configuration
	    CipherSuiteInfo configuredCipherSuiteInfo = getCipherSuite().getCipherSuiteInfo();
	    //  get the cipher suite stored in database
	    CipherSuiteInfo storedCipherSuiteInfo = m_db.getCipherSuiteInfo();
		// When nothing is stored yet, the configured suite is saved and reported as unchanged.
		if( storedCipherSuiteInfo == null && configuredCipherSuiteInfo != null)
		{
			m_db.setCipherSuiteInfo(configuredCipherSuiteInfo);
			return false;
		}
	    // Only entry 0 of each suite is compared. A missing or differing element 2 on either side
	    // counts as a change and returns true. Differences confined to elements 0 and 1 only log a
	    // warning and return false.
	    String[] configCipherDetail = configuredCipherSuiteInfo.getTransformation(0);
	    String[] configDigestDetail = configuredCipherSuiteInfo.getDigest(0);

	    String[] storedCipherDetail = storedCipherSuiteInfo.getTransformation(0);
	    String[] storedDigestDetail = storedCipherSuiteInfo.getDigest(0);

	    // check if both security configuration are same
	    if(configCipherDetail[2] == null
				|| storedCipherDetail[2] == null
	    		|| !configCipherDetail[2].equalsIgnoreCase(storedCipherDetail[2])
	    		|| configDigestDetail[2] == null
				|| storedDigestDetail[2] == null
			   	|| !configDigestDetail[2].equalsIgnoreCase(storedDigestDetail[2]))
		{
			//  if not, print out a warning message.
			Object[] obj = { storedCipherDetail[0],
	    		                   storedCipherDetail[2],
							    configCipherDetail[0],
							    configCipherDetail[2] };
			String error = prMessageFormat.format(prAccessor.getString("STR357"), obj);
			BrokerComponent.getComponentContext().logMessage(error, 2);
			return true;
		}


		//  check if both security configuration has differnt cipher suite name for same strength.
		//  give a warning message but let them run.
		if(configCipherDetail[0] != null
				&& storedCipherDetail[0] != null
				&& !configCipherDetail[0].equalsIgnoreCase(storedCipherDetail[0]) && configCipherDetail[1] != null
				&& storedCipherDetail[1] != null && !configCipherDetail[1].equalsIgnoreCase(storedCipherDetail[1]))
       	{
			//  print out a warning message.
			Object[] obj = { storedCipherDetail[0],
							 storedCipherDetail[1],
							 configCipherDetail[0],
							 configCipherDetail[1] };
			String error = prMessageFormat.format(prAccessor.getString("STR356"), obj);
			BrokerComponent.getComponentContext().logMessage(error, 2);
	    }

		//  check if both security configurations have different digest name for same strength.
		//  give a warning message but let thm run.
		if(configDigestDetail[0] != null
			  && storedDigestDetail[0] != null
			  && !configDigestDetail[0].equalsIgnoreCase(storedDigestDetail[0])
			  && configDigestDetail[1] != null
			  && storedDigestDetail[1] != null
			  && !configDigestDetail[1].equalsIgnoreCase(storedDigestDetail[1]))
		{
			//  print out a warning message.
			Object[] obj = { storedDigestDetail[0],
			  				 storedDigestDetail[1],
			  				 configDigestDetail[0],
			  				 configDigestDetail[1] };
			String error = prMessageFormat.format(prAccessor.getString("STR357"), obj);
			BrokerComponent.getComponentContext().logMessage(error, 2);
		}
		return false;
	}


	/**
	 * Only states 4, 7, 8 and 9 trigger an action; any other value is ignored.
	 */
	public void stateChangeComplete(int state)
	{
		switch (state)
		{
			case 4:
				if (Config.FT_START_ACTIVE)
					getReplicationManager().startActive();
				break;
			case 7:
				// In replicated mode the broker goes to the waiting state instead of straight to
				// recovery.
				if (Config.REPLICATED)
					BrokerStateManager.getBrokerStateManager().setStateWaiting(this);
				else
					BrokerStateManager.getBrokerStateManager().setStateRecovery( this );
				break;

			case 8:
				BrokerStateManager.getBrokerStateManager().setStateRecoveryComplete( this );
				break;

			case 9:
				BrokerStateManager.getBrokerStateManager().setStateStandalone( this );
				try {
					if( Config.ENABLE_SECURITY && getAuthenticationSPI() != null ) {
						getAuthenticationSPI().setSecurityCache(Broker.getBroker().getSecurityCache().getSecurityCacheDelegate());
					}
				}
				catch (Throwable e) {
					// Errors while installing the security cache are logged by message only. A
					// failure of the logging itself is swallowed, so this method does not throw
					// from here.
					try{
					    BrokerComponent.getComponentContext().logMessage(e.getMessage(), 
								2);
					}catch(RuntimeException re) {
						//do nothing
						;
					}
				}
				break;
		}
	}

	//  guards against activating more than once
	private boolean m_isActive = false;

	/**
	 * Only the first call does any work; later calls return at once.
	 */
	private void ARActive() throws java.lang.Exception
	{
		if (m_isActive)
			return;
		m_isActive = true;


		if (Config.REPLICATED)
		{
			try
			{
				// In replicated mode this first waits for a status change on the replication
				// demultiplexer. Any failure is logged unless the broker is exiting, but it is
				// always rethrown as a startup failure.
				BrokerStateManager.getBrokerStateManager().waitForStatusChange( m_replicationManager.getReplicationDemultiplexer());
			}
			catch (Throwable t)
			{
				if (!Broker.exiting)
					BrokerComponent.getComponentContext().logMessage(t, 2);
		        throw new EStartupFailure(t.getMessage());
			}
			if (m_recoveryThread != null)
			{
				try
				{
					// Waits for the recovery thread and rethrows its stored failure. The reference
					// is cleared whether or not it failed.
					m_recoveryThread.join();
					if (m_recoveryThread.failed())
						throw m_recoveryThread.m_failedException;
				}
				finally
				{
					m_recoveryThread = null;
				}
			}
		}


        if (DEBUG)
			debug("starting subscription expirator");

        // The configured poll interval is multiplied by 1000, so 30 becomes 30000.
        m_subExpirator = new SubscriptionExpirator(this, m_expSubs, Config.DURABLE_SUBSCRIBER_EXPIRATION_POLL_INTERVAL * 1000);
        //
        //  expire any expired subscriptions (durable and non-durable),
        //	including ones which have expired during the missing time
        //
        m_subExpirator.expireNow();

		// Queue and routing threads are started only after the expirator has run once.
		m_qproc.startThreads();
		m_routerMgr.startThreads();

		//  start any threads for db cleaner
		m_db.startCleaner();

		//  NDD cleaner thread
		if (NoDupDetectDb.isEnabled())
			NoDupDetectDb.startCleaner();

        //  start the Provision Monitor thread
		m_provisionMonitor.activate();

	}

    public void setProvisionMonitor(ProvisionMonitor pMonitor){
        m_provisionMonitor = pMonitor;

    }

    public ProvisionMonitor getProvisionMonitor(){
        return m_provisionMonitor;

    }

	public long getId() { return m_id; }
	public AgentAdminConnection getAdminConnection () {return m_adminConn;}

	public AgentAdminSession getAdminSession ()
	{
		// Null while there is no admin connection.
		if (m_adminConn == null)
			return null;
		return (AgentAdminSession) m_adminConn.getDefaultSession();
	}

	public String getCollective() { return m_collective; }
	public int getCollectiveSCode() { return m_collectiveSCode; }

	public LogManager getLogManager() { return m_logmgr; }
	public ILoadBalancer getLoadBalancer() { return m_loadBalancer; }

    public BrokerDatabase getBrokerDatabase() { return m_db; }

    public long getLogTime() { return m_logTime; }

    public ExpiredMsgContainer getExpiredMsgs () { return m_expiredMsgs; }

	public MsgSaver getMsgSaver() { return m_msgSaver; }

	public InitRestoreFlowController getInitRestoreFC() { return m_initRestoreFC; }

    public QueueMsgSaver getQueueMsgSaver() { return m_qmsgSaver; }

    public StatsManager getStatsManager() { return m_statsMgr; }

	public SecurityBean getSecurityBean() { return m_secBean; }

    public QMsgStateMgr getQMsgStateMgr() { return m_qMsgStateMgr; }

    public void setCollective(String c)
    {
        m_collective = c;
        // The subject code is recomputed together with the name so both stay consistent. A null
        // name throws on c.length().
        m_collectiveSCode = SubjectUtil.computeSCode(c, 0, c.length());
    }

	public ClusteredQueueManager getClusteredQueueManager()
	{
		return m_cqm;
	}

	public AgentMessageProcessor getMsgProc()
	{
		return m_msgproc;
	}

    public RoutingConfiguration getRoutingConfig()
    {
        return m_routingConfig;
    }

    public RouterManager getRouterManager()
    {
        return m_routerMgr;
    }

    public FlowControlManager getFlowControlManager() { return m_flowControlManager; }

	public RemoteRestoreManager getRemoteRestoreManager() {
		// Created lazily on first call. The lock object is cleared once the manager exists, so
		// only the creating path ever takes it.
		if(this.m_remoteRestoreManager == null) {
			synchronized(m_remoteRestoreManagerSyncObj) {
				if(this.m_remoteRestoreManager == null) {
					this.m_remoteRestoreManager = new RemoteRestoreManager();
					m_remoteRestoreManagerSyncObj = null;
				}
				else {
					return this.m_remoteRestoreManager;
				}
			}
		}
		return this.m_remoteRestoreManager;
	}
    public GroupSubscriptions getGroupSubscriptions()
    {
        return m_groupSubs;
    }

    public GSManager getGSManager()
    {
        return m_gsManager;
    }

    public CounterManager getCounterManager()
    {
        return m_counterManager;
    }

    public IDRMgramHandler getIDRMgramHandler()
    {
    	return m_idrhandler;
   	}

	public TransactionMgr getTransactionMgr()
	{
		return m_txnmgr;
	}

	public RMManager getReliableSequenceMgr(){
	    return m_rmmgr;
	}

    public OperationContextManager getOperationContextMgr(){
        return m_ocmgr;
    }
	
	public WSAClusteringHelper getWSAClusteringHelper() {
		return m_wsaclusterHelper;
	}

	public AgentConnection getAgentConnection() { return m_adminAgentConn; }

    public WatchDogThread getWatchDogThread()
    {
        return m_watchdog;
    }

    public IntervalPollingThread getPollingThread()
	{
		return m_pollingThread;
	}
    
    public FlowControlMonitor getFCMonitor(){
        return m_FCMonitor;
    }

    public ReplicationManager getReplicationManager() { return m_replicationManager;  }

    public DurableSyncReplicationMgr getDurableSyncReplicationMgr() { return m_durableSyncReplMgr;  }

    /**
     * The replication manager also serves as the replication connection.
     */
    public IReplicationConnection getReplicationConnection()
    {
        return m_replicationManager;
    }

    /**
     * Static, so every AgentRegistrar in the process shares this one timer manager.
     */
    public DisconnectTimerManager getDisconnectTimerManager()
    {
        return m_disconnectTimerMgr;
    }    
    
    // package visibility
    synchronized int getClientCount()
    {
    	return m_clientCount;
    }
    
    /**
     * Synchronized, so the count and the value pushed to m_clientCounter always match.
     */
    synchronized void incClientCount()
    {
    	m_clientCount++;
        if (m_debugSystemStatsEnabled)
        {
            m_clientCounter.update(m_clientCount);            
        }
    }
    
    synchronized void decClientCount()
    {
    	m_clientCount--;
        if (m_debugSystemStatsEnabled)
        {
            m_clientCounter.update(m_clientCount);            
        }
    }
    
	public AgentQueueProcessor getQueueProc()
	{
		return m_qproc;
	}

    public SubscriptionExpirator getSubscriptionExpirator()
    {
		return m_subExpirator;
    }

    public CWADSMessageHandler getCWADSMsgHandler()
	{
		return m_cwadsMsgHandler;
	}
    
    public void setCWADSMsgHandler(CWADSMessageHandler msgHandler)
	{
		m_cwadsMsgHandler = msgHandler;
	}

    /**
     * Returns the context still locked. The caller must unlock it, as redoConnect does in its
     * finally block.
     */
    public IClientContext registerAndLock( long id, ClientSecurityContext csc,
    										AgentConnection conn  )
    {
        return lockContext( id, true, csc, conn );
    }

    public void redoConnect( long id, ClientSecurityContext csc, boolean ib )
    {
        // -1L is the marker for "no recorded time". Non-fault-tolerant contexts replace it with
        // the current time, but fault-tolerant contexts store it unchanged.
        redoConnect ( id, csc, ib, -1L);
    }
    public void redoConnect( long id, ClientSecurityContext csc, boolean ib, long lastConnectedTime )
    {
        redoConnectInternal( id, csc, ib );

		// No agent connection is passed when a connection is redone.
		IClientContext cc = registerAndLock( id, csc, null );

		try {

			cc.setInterbroker( ib );
	        refreshRegisteredCSC( cc, csc );
	        refreshRegisteredCCWrappers( cc, csc );
	        registerCCWithParent( cc );

			// Fault-tolerant and durable contexts are both put in state 1. Only fault-tolerant
			// ones get their implicit CWADS subscription redone. Other contexts keep whatever
			// state they had.
			if( csc.isFaultTolerant() ) {
				cc.setState( 1 );
				cc.setLastConnectedTime(lastConnectedTime);
				redoCWADSImplicitSubscribe(cc);
			}
            else if(cc.isDurable()) {
                cc.setState( 1 );
                if (lastConnectedTime == -1L)
                	cc.setLastConnectedTime(System.currentTimeMillis());
                else
                	cc.setLastConnectedTime(lastConnectedTime);
            }
            else {
                if (lastConnectedTime == -1L)
                	cc.setLastConnectedTime(System.currentTimeMillis());
                else
                	cc.setLastConnectedTime(lastConnectedTime);
            }
        }
        finally {
            // Unlocked in finally, so the context is released even if one of the refresh or
            // register steps throws.
            cc.unlock();
        }

    }

    private final void redoCWADSImplicitSubscribe(IClientContext cc) {
        if (!cc.isDurable() || !Config.ENABLE_INTERBROKER)
            return;
        BrokerSubscription rbs =
                           getRecoveredDurableBrokerSubscription(cc.getId());
        if (rbs != null) {
            // Only strict-message-order durables keep the restoring and previous brokers from the
            // recovered subscription. All others get restoring null and previous set to the
            // context itself.
            if (rbs.getDurableStrictMessageOrder()) {
                try {
                    // Set restoring and previous broker based on what we
                    // restored from the DB
                    if (rbs.getRestoreToBrokerCID() != -1) {
                        IClientContext restoringCC = null;
                        restoringCC = getClient(rbs.getRestoreToBrokerCID());
                        if (DEBUG)
                           debug("SETTING restoring broker for " +
                                 cc + " to recoverd sub value: " + restoringCC);
                        cc.setCWADSRestoringBroker(restoringCC);
                        IClientContext previousCC = 
                                       getClient(rbs.getPreviousBrokerCID());
                        cc.setCWADSPreviousBroker(previousCC);
                    }
                    // The previous broker field does not get reset blindly here
                    // because sometimes restoring and previous will both be
                    // set to cc.getId().
                    else if (rbs.getPreviousBrokerCID() != -1 
                             && rbs.getPreviousBrokerCID() != cc.getId()) {
                        // With no restoring broker but a previous one that is not this context,
                        // the previous broker is promoted to restoring and previous is pointed
                        // back at this context. Context and recovered subscription are updated
                        // alike.
                        IClientContext previousCC =
                                   getClient(rbs.getPreviousBrokerCID());
                        if (DEBUG)
                            debug("SETTING restoring broker to previous for " 
                                  + cc + " prev: " + previousCC);
                        cc.setCWADSRestoringBroker(previousCC);
                        // The previous broker becomes the restoring broker and
                        // the previous field is reset to cc.getId().
                        rbs.setRestoreToBrokerCID(previousCC.getId());
                        cc.setCWADSPreviousBroker(cc);
                        rbs.setPreviousBrokerCID(cc.getId());
                    }
                }
                catch (EClientNotRegistered ex) {
                    // A broker recorded in the subscription is no longer
                    // registered; clear restoring/previous.
                    cc.setCWADSRestoringBroker(null);
                    // The subscription record is reset together with the context so the two agree
                    // after recovery.
                    rbs.setRestoreToBrokerCID(-1);
                    cc.setCWADSPreviousBroker(cc);
                    rbs.setPreviousBrokerCID(cc.getId());
                }
            }
            else {
                // reset previous and restoring fields
                if (DEBUG)
                    System.out.println("CLEARING restoring broker for " + cc +
                                       " because not SMO");
                cc.setCWADSRestoringBroker(null);
                rbs.setRestoreToBrokerCID(-1);
                cc.setCWADSPreviousBroker(cc);
                rbs.setPreviousBrokerCID(cc.getId());
            }
        }
        else if (DEBUG) {
            debug("NO RBS found for " + cc + " from redo implicit subscribe");
        }
    }
    
    /**
     * Cancel disconnect timer.
     */
    void cancelDisconnectTimer(IClientContext cc) {
        // Only the last client sharing the timer cancels it; earlier leavers just unregister from
        // it.
        long timerid = cc.getTimerId();
        boolean lastManOut =
            m_disconnectTimerMgr.unregister(timerid, cc.getId());
        // last man out?
        if (!lastManOut)
            return; // nope
        // If cancel fails, the task is already running, so this thread waits for it rather than
        // clearing the timer under it.
        if (!m_disconnectTimerMgr.cancel(timerid)) {
            try {
                m_disconnectTimerMgr.waitForTimerExec(timerid);
            }
            catch (InterruptedException ie) {
                // The wait is abandoned but the interrupt flag is kept for the caller.
                Thread.currentThread().interrupt();
            }
        } else {
            // well done. do the work yourself.
            m_disconnectTimerMgr.clear(timerid);
        }
    }

    /** Calls beginPubSubDBTran on a BrokerDatabase and creates and
        updates an FTReflectionOperation for the method call */
    private FTReflectionOperation performBeginPubSubTran()
            throws EDatabaseException {
        // op stays null when not replicated. The later perform helpers then record nothing, and
        // only the database call runs.
        FTReflectionOperation op = null;
        m_db.beginPubSubDBTran();
        if (Config.REPLICATED) {
            op = FTMgramFactory.createReflectionOperation();
            op.addMethod(6,
                         "beginPubSubDBTran", null, null);
        }
        return op;
    }
    
    /** Calls delMsgs on a BrokerDatabase and updates the given
        FTReflectionOperation */
    private void performDelMsgs(long id, FTReflectionOperation op)
            throws EDatabaseException {
        m_db.delMsgs(id);
        if (op != null) {
            op.addMethod(6,
                         "delMsgs", BrokerDatabase.s_delMsgsParams,
                         new Object[] {new Long(id)});
        }
    }

    /** Calls commitPubSubTran on a BrokerDatabase and updates the
        given FTReflectionOperation */
    private void performCommitPubSubTran(FTReflectionOperation op)
            throws EDatabaseException {
        m_db.commitPubSubTran();
        if (op != null) {
            op.addMethod(6,
                         "commitPubSubTran", null, null);
        }   
    }

    /** Calls releasePubSubDBTran on a BrokerDatabase and updates the
        given FTReflectionOperation */
    private void performReleasePubSubTran(FTReflectionOperation op) {
        m_db.releasePubSubDBTran();
        if (op != null) {
            op.addMethod(6,
                         "releasePubSubDBTran", null, null);
        }
    }
    
    private void redoConnectInternal(long id, ClientSecurityContext csc,
                                     boolean ib)
    {
        createExternalUser(csc);

        int uid = AddrUtil.clientIdToUid(id);
        int appid = AddrUtil.clientIdToAppid(id);

        // Recovered connections that may not stand are dropped here: interbroker ids that are no
        // longer neighbors, or the broker-config appid when its config connection is not allowed.
        // Their stored messages are deleted, and no directed address is set.
        if((ib && (!Config.ENABLE_INTERBROKER
                || !InterbrokerHook.isNeighbor(id))) ||
               appid == Config.BROKER_CONFIG_APPID_SCODE &&
               (!Config.ENABLE_INTERBROKER ||
                !InterbrokerHook.configConnectionOk(uid))) {

            boolean needRelease = false;
            FTReflectionOperation op = null;
            try {
                op = performBeginPubSubTran();
                // needRelease is set only after begin succeeds, so release is never called for a
                // transaction that did not start.
                needRelease = true;

                // delete msgs from dead ids
                performDelMsgs(id, op);

                performCommitPubSubTran(op);
            } catch (Exception e) {
                // An interrupted thread skips the log entry, but the method still returns without
                // setting the address.
                if (!Thread.currentThread().isInterrupted())
                    BrokerComponent.getComponentContext().logMessage(e, 2);
                return;
            }
            finally {
                if (needRelease) {
                    performReleasePubSubTran(op);
                }
                // The recorded operation is replicated even when delete or commit failed, so the
                // replica sees the same steps, including the release.
                if (op != null) {
	                getReplicationManager().replicateFTRelectionOp(op);
                }
            }
            return;
        }

        if(Config.ENABLE_SECURITY) {
            csc.setPrincipal(m_secBean.getUser(csc.getUid()));

            // A uid with no principal under security is treated like an unknown client: its
            // messages are deleted and the context gets no directed address.
            if(csc.getPrincipal() == null) {
                boolean needRelease = false;
                FTReflectionOperation op = null;
                try {
                    op = performBeginPubSubTran();
                    needRelease = true;

                    // delete all messages sent to dead uid
                    performDelMsgs(csc.getClientId(), op);

                    performCommitPubSubTran(op);
                } catch (Exception ee) {
                    if (!Thread.currentThread().isInterrupted())
                        BrokerComponent.getComponentContext().logMessage(ee, 2);
                    return;
                } finally {
                    if (needRelease) {
                        performReleasePubSubTran(op);
                    }
                    if (op != null) {
                        getReplicationManager().replicateFTRelectionOp(op);
                    }
                }
                return;
            }
        }
      
        if (DEBUG)
                debug("CWADS_DEBUG: connect setting Directed Addr: "  + 
                   SessionConfig.getDirectedSubject(csc.getUid(), csc.getAppid(), 
                                   getCollective(), csc.getUid(), "reply"));       
        csc.setDirectedAddr(AddrUtil.directedAddr(id, 0, null));
        csc.setDirectedAddrString(SessionConfig.getDirectedSubject(csc.getUid(),
                                   csc.getAppid(), getCollective(), 
                                   Config.BROKER_UID, "reply"));
    }

    public void redoDurableDisconnect(long id, long disconectTime,
                                      boolean inDoubt) {
        try {
            if (DEBUG)
                debug("Redoing durable disconnect.");
            IClientContext cc = getClient(id); 
            // The state and last connected time come from the logged disconnect. Doubt resolution
            // is sent to the previous broker only when the disconnect is not in doubt.
            cc.setState(0);
            cc.setLastConnectedTime(disconectTime);
            if (!inDoubt) {
                IClientContext prevProxy =
                    cc.getCWADSPreviousBroker();
                if ( prevProxy != null &&
                     prevProxy.getProxyHandle() != null) {
                    cc.getProxyingHandle()
                        .notifyProxyDoubtResolved(prevProxy);
                }
            }
        }
        catch (EClientNotRegistered e) {
        }
    }

    public void redoDurableSMOUpdate(long id, long previousBrokerId,
                                     long restoringBrokerId) {
        try {
            if (DEBUG) {
                debug("Redoing durable SMO update. id: " + id +
                      " previousBrokerId:" + previousBrokerId +
                      " restoringBrokerId: " + restoringBrokerId);
            }
            IClientContext cc = getClient(id);
            BrokerSubscription bs =
                           getRecoveredDurableBrokerSubscription(cc.getId());
            if (bs == null) {
                if (DEBUG)
                    debug("Subscription not found for " + cc);
                return;
            }
            try {
                // -1 means the field is not set. The previous broker is left alone, while a -1
                // restoring broker clears it.
                if (previousBrokerId != -1) {
                    IClientContext previousCC = getClient(previousBrokerId);
                    cc.setCWADSPreviousBroker(previousCC);
                    bs.setPreviousBrokerCID(previousCC.getId());
                    if (DEBUG)
                        debug("set cc.getCWADSPreviousBroker(): " +
                              cc.getCWADSPreviousBroker());
                }
                if (restoringBrokerId != -1) {
                    IClientContext restoringCC =
                                     getClient(restoringBrokerId);
                    cc.setCWADSRestoringBroker(restoringCC);
                    bs.setRestoreToBrokerCID(restoringCC.getId());
                    if (DEBUG)
                        debug(" set cc.getCWADSRestoringBroker(): " +
                              cc.getCWADSRestoringBroker());
                }
                else { // Reset broker
                    cc.setCWADSRestoringBroker(null);
                    bs.setRestoreToBrokerCID(-1);
                }
            }
            catch (EClientNotRegistered e) {
                // One of the brokers is not registered: reset both brokers
                cc.setCWADSPreviousBroker(null);
                cc.setCWADSRestoringBroker(null);
                // Also reset the recovered subscription
                bs.setPreviousBrokerCID(-1);
                bs.setRestoreToBrokerCID(-1);
                if (DEBUG)
                    debug("cc.getCWADSPreviousBroker(): " +
                          cc.getCWADSPreviousBroker());
                if (DEBUG)
                    debug("cc.getCWADSRestoringBroker(): " +
                          cc.getCWADSRestoringBroker());
            }
            // Reached on both paths, so any SMO update marks the subscription strict-ordered.
            bs.setDurableStrictMessageOrder(true);
        }
        catch (EClientNotRegistered e) {
        }
    }

    public void redoUnregister(long id)
    {
        // lockContext without register returns null for an unknown id, and then there is nothing
        // to undo.
        IClientContext cc = s_reg.lockContext(id);

        if(cc != null) {
            try {
                cc.setState(-1);
                m_txnmgr.cleanupCompletedTxns(id);
                s_reg.unregister(cc);
                // The context lock is released in the finally even if cleanup or unregister
                // throws.
                unregisterCCFromParent(cc);
            } finally {
                cc.unlock();
            }
        }
    }

    public void redoCounter(short category, long id) {
        m_counterManager.redoCounter(category, id);
    }    
    
    public IClientContext createContext(long clientId, 
                                        ClientSecurityContext csc,
                                        AgentConnection connection) {
        return createContext(clientId, csc, connection, false);
    }

    public IClientContext createContext(long clientId,
                                        ClientSecurityContext csc,
                                        AgentConnection connection,
                                        boolean replicated){
        // Factories are tried in array order, and the first non-null context wins. Null factories
        // are skipped, and the default creator is used when none answers.
        if (m_clientContextFactories != null) {
            for (int i=0; i < m_clientContextFactories.length; i++) {
                if (m_clientContextFactories[i] != null){
                    IClientContext ctx =
                        m_clientContextFactories[i].createContext(clientId, csc, connection);
                    if (ctx != null) {
                        if (DEBUG)
                            debug("Factory " + m_clientContextFactories[i].getClass().getName() +
                                  " created context for UID:"+csc.getUid()+", AID:"+csc.getAppid());
                        return ctx;
                    }
                }
            }
        }

        if (DEBUG)
            debug("Created default context for UID:"+csc.getUid()+", AID:"+csc.getAppid());

        IClientContext cc;
        cc = ClientContextCreator.createCC(clientId, csc, 
                                           connection, replicated);
        return cc;
    }
    
    public IClientContext lockContext(long id)
    {
        return lockContext(id, false, null, null, false);
    }
    
    public IClientContext lockContext(long id, boolean register,
                                      ClientSecurityContext csc,
                                      AgentConnection connection){
        return lockContext(id, register, csc, connection, false);
    }

    /**
     * @param id         the client
     * @param register   if true, register if no ctx otherwise just locks
     */
    public IClientContext lockContext(long id, boolean register,
                                      ClientSecurityContext csc,
                                      AgentConnection connection,
                                      boolean replicated)
    {
        if(DEBUG) {
            debug("lockContext(" + id + ", " +
                  (register ? "true" : "false") + ") called");
        }
        IClientContext c = null;
        boolean newcc = false;
        // Retry loop for registering and locking. The context is looked up or created under
        // m_regCl, locked outside the map lock so that a blocking lock() never holds up the
        // registry, then checked again under m_regCl. The loop ends only when the locked context
        // is the one the registry holds.
        while(true) {
            newcc = false;

            synchronized(m_regCl) {
                c = (IClientContext)m_regCl.get(id);

                if(c == null) {
                    // Without register a missing id ends the loop with null and nothing locked.
                    if(!register) {
                        if(DEBUG) debug("NOT REGISTERING " +
                                        "Already registered client " + id +
                                        " replicated: " + replicated);
                        break;
                    }
                    if(DEBUG) debug("registering client " + id + " replicated: " + replicated);
                    // The new context is built but not yet put in the map. Only the pass at 439
                    // publishes it, and only if no other thread registered this id first.
                    c = createContext(id, csc, connection, replicated);
                    newcc = true;
                }
            }

            // Taking the context lock inside synchronized(m_regCl) could deadlock with code that
            // holds a context lock and then enters m_regCl, so the lock is taken here between the
            // two map sections.
            c.lock();
            synchronized(m_regCl) {
                IClientContext ccInReg = (IClientContext)m_regCl.get(id);
                // A fresh context is published only if the slot is still empty. If another thread
                // won the race, this copy is unlocked and dropped, and the loop adopts the
                // winner's context.
                if(newcc) {
                    if(ccInReg == null) {
                        m_regCl.put(id, c);
                        if(m_trackRegCl != null) {
                            m_trackRegCl.put(id, c);
                        }
                        c.setRegistered();
                        break;
                    }
                } else {
                    // A context that was found already registered is kept only if it is still the
                    // registered instance. It may have been unregistered or replaced while this
                    // thread waited for its lock.
                    if(ccInReg == c) {
                        break;
                    }
                }
            }

            // On a lost race or a stale context the lock is released before retrying, so the
            // thread never ends up holding two contexts.
            c.unlock();
        }

        if(DEBUG)
            debug("context " + id + " locked");

        return c;
    }

    public void refreshRegisteredCSC(IClientContext regcc,
                                     ClientSecurityContext newcsc) {
        regcc.setCSC(newcsc);
    }

    private IClientContext refreshRegisteredCCWrappers
                                    (IClientContext registeredCC,
                                     ClientSecurityContext csc) {
        synchronized(m_regCl) {
            IClientContext updatedCC =
                ClientContextCreator.refreshWrappers(registeredCC, csc);
            // The map entry is replaced only when refreshWrappers returned a different object.
            // Callers must use the returned context.
            if (updatedCC != registeredCC) {
                if (DEBUG)
                    debug("Refreshed registry entry with new wrapper tree updated: " 
                          + updatedCC);
                m_regCl.put(updatedCC.getId(), updatedCC);
            }
            return updatedCC;
        }
    }
    
    public void unregister(IClientContext cc)
    {
        if(DEBUG) debug("unregistering client " + cc.getId());

        // The context is marked unregistered before it leaves the map. The dirty flag is set only
        // after the map and dirty table are updated under m_regCl.
        cc.setUnregistered();

        boolean removedFromDirty = false;
        synchronized(m_regCl) {
            m_regCl.remove(cc.getId());
            if(m_trackRegCl != null) {
                m_trackRegCl.remove(cc.getId());
            }

            Long lid = new Long(cc.getId());

            // Only clients kept in the database are tracked as dirty. Others are dropped from the
            // dirty table.
            if(!m_db.isClientInDb(cc.getId())) {
                // client not in dbase, don't dirty it
                m_dirtyClients.remove(lid);
                removedFromDirty = true;
            } else {
                // client persisted in dbase, mark it dirty
                m_dirtyClients.put(lid, lid);
            }
        }

        // nones dirty, others dirty -- don't reverse this!!!
        if(removedFromDirty) cc.setDirty(false);
        else cc.setDirty(true);
    }

    boolean checkUnregister(IClientContext cc)
    {
        boolean logUnregister = false;
        boolean unregistered = false;

        // hasRecoveredSubs keeps a context with recovered subscriptions registered, whatever
        // okToUnregister says.
        synchronized(cc.getSyncObj()) {
            Long id = new Long(cc.getId());
            boolean hasRecoveredSubs =
                m_recoveredSubscriptions != null && 
                m_recoveredSubscriptions.get(id) != null; 
            if (!hasRecoveredSubs && cc.okToUnregister()) {
                unregister(cc);
                unregistered = true;
                if(!cc.getCSC().isAnonymous()
                        && !cc.isGroupSubscription() && !m_inRecovery) {
                    // Only actual client unregisters cause an unregister event to be logged
                    logUnregister = true;
                }
            }
        }

        // The event is logged outside the sync object, and only for named, non-group clients
        // outside recovery.
        if(logUnregister) {
            getLogManager().addEvent(new UnregisterEvt(cc.getId()), false);
        }
        return unregistered;
    }

    /**
     * returns 'true' if preemption is ok, and preemptees are ready
     *
     * if it returns true: client is locked, preemptees sequestered
     * (off timer) and pre-empted if appopriate
     *
     * if it returns false: client is NOT locked
     */
    final boolean prepareConnect(IClientContext cc, long rootClientId)
	    throws InterruptedException, EUserAlreadyConnected {
        // caller is expected to hold the lock before calling us, we will
        // relinquish it sometimes during this call;  we're unlocked at
        // failure return time

        boolean locked = true; // we got the lock

        // Rule: on a true return the context is still locked; on a false return or an exception it
        // is unlocked. locked tracks which case applies so the interrupt handler does not unlock
        // twice.
        try {
            // The wait is on the sync object with the context lock released, so the disconnecting
            // thread can finish. The caller then looks the context up again.
            if(cc.isDisconnecting()) {
                synchronized(cc.getSyncObj()) {
                    // wait with the object *un*locked
                    cc.unlock();
                    locked = false;
                    cc.getSyncObj().wait();
                }
                // a cc reference lookup restarts
                // (see AgentRegistrar.connect())
                return false;
            }
            if(!cc.isConnected()) {
                // the client is not connected because it's either never
                // been connected, its unregistered, or its waiting on
                // the timer
                if(cc.isPendingReconnect()) {
                    // the cc is waiting on the timer;  we must deal with
                    // the timer:

                    long timerid = cc.getTimerId();
                    boolean lastLeaver;
                    lastLeaver =
                        m_disconnectTimerMgr.unregister(timerid, cc.getId());

                    // Other clients still share this timer, so only this client is taken off it
                    // and the timer keeps running.
                    if(!lastLeaver) return true; // there are others, so
                    // we can just ignore this one.

                    // otherwise, cancel it:
                    if(!m_disconnectTimerMgr.cancel(timerid)) {
                        // drat, the timer task is running!
                        cc.unlock();
                        locked = false;
                        m_disconnectTimerMgr.waitForTimerExec(timerid);
                        return false;  // signal retry
                    } else {
                        // aha, timer is quiet, steady hand
                        m_disconnectTimerMgr.clear(timerid);
                        // -- it's now truly unregistered
                        return true;
                    }
                } else {
                    return true;  // return now
                }
            }

            // attemptToPreempt releases the context lock on every path, normal or thrown, so the
            // lock is known to be gone here.
            try {
                attemptToPreempt(cc, rootClientId);
                locked = false;
                return false;
            }
            catch (Throwable e) {
                locked = false;
                throw e;
            }
        }
        catch (InterruptedException ie) {
            // Restores the interrupt flag that the catch cleared before rethrowing.
            Thread.currentThread().interrupt();
            if (locked)
                cc.unlock();
            throw ie;
        }
    }

    public static final
    void attemptToPreempt(IClientContext cc, long rootClientId)
            throws InterruptedException, EUserAlreadyConnected {
        // The lock is dropped around the ping so a reply can be handled, then taken back to check
        // whether the client is still active. A client that answered blocks preemption.
        if(cc.isActivelyConnected()) {
            cc.unlock();
            cc.pingIfIdle(rootClientId);
            cc.lock();
            if(!cc.isActivelyConnected()) {
                cc.unlock();
                return;
            }

            // the client has responded to the ping.
            // preemption is forbidden:
            cc.unlock();
            throw new EUserAlreadyConnected("" + cc.getUid() + "/" + cc.getAppid());
        }

        long aboutToPreemptsRoot = -1;
        try {
            aboutToPreemptsRoot = cc.getRootId();
        }
        catch (EClientNotRegistered ecnr) {
        }
        // Preemption of a client waiting to reconnect is allowed only in these cases: its root is
        // unknown, it shares the caller's root, the root is an internal app, or its timer has run
        // out. Otherwise the newcomer is refused with the pending-reconnect error.
        if (aboutToPreemptsRoot == -1 ||
            rootClientId == aboutToPreemptsRoot ||
            getAgentRegistrar().isInternalAppid(aboutToPreemptsRoot) ||
            m_disconnectTimerMgr.outOfTime(cc.getTimerId())) {
            long timerid = cc.getTimerId();

            // Without interbroker, a durable resumes its preempted state and no timer work is
            // done.
            if (cc.isDurable() && !Config.ENABLE_INTERBROKER) {
                 cc.resumePreempted();
                 cc.unlock();
                 return;
            }

            // As in prepareConnect, a running timer task is waited out with the lock released.
            // Otherwise the timer's disconnect is done by this thread.
            if(!m_disconnectTimerMgr.cancel(timerid)) {
                // drat, the timer task is running!
                cc.unlock();
                m_disconnectTimerMgr.waitForTimerExec(timerid);
                return;
            } else {
                // aha, timer is quiet, steady hand
                cc.unlock();  // unlocked
                m_disconnectTimerMgr.disconnect(timerid);
            }
            return;
        }
        cc.unlock();
        throw new EUserAlreadyConnectedPendingReconnect
                            ("" + cc.getUid() + "/" + cc.getAppid());
    }

    public RoutingConnectionInfo routingNodeReverseLookup(String destination)
    {
        // The destination is turned into a routing subject before the subject-space lookup.
        destination = DraDestUtil.httpUrlToRoutingSubject(destination, true);

        BrokerSearchResults results = new BrokerSearchResults();
        getSubjectSpace().get(new Subject(destination), results);
        return results.getRoutingNode();
    }

    public boolean isInternalAppid(long cid) {
        try {
            IClientContext cc = getClient(cid);
            String appid = cc.getAppid();
            // true only for a registered client whose appid begins with the internal prefix. An
            // unregistered id or a null appid gives false.
            return (appid != null && appid.startsWith("SonicMQ/mf/"));
        }
        catch (EClientNotRegistered ecnr) {
        }
        return false;
    }

    public long connect(long clientId, AgentConnection connection,
                        boolean isInterbroker)
	throws EUserAlreadyConnected,
	    EConnectionLimitExceeded,
	    EConnectFailure, InterruptedException 
    {
        // Interbroker connections default to ack mode 1; all others pass -1.
        short ackMode = isInterbroker ? (short)1: (short)-1;
        return connect(clientId, connection, null, isInterbroker, ackMode);
    }
    
    public long connect(long clientId, AgentConnection connection,
                        ClientSecurityContext csc,
                        boolean isInterbroker, short ackMode)
	throws EUserAlreadyConnected, EConnectionLimitExceeded,
	    EConnectFailure, InterruptedException 
    {
        // With no security context one is derived from the connection, so at least one of the two
        // must be given.
        if (csc == null) {
            if (connection == null)
                throw new EAssertFailure("connect() with csc and connection both null");
            csc = connection.getSecurityContextFromId(clientId);
        }
        if (DEBUG) {
            debug("connecting client " +
                  csc.getUid() + ", " + csc.getAppid() +
                  ": " + clientId);
        }

        long loopCount = 0L;
        long loopLogPoint = 100L;
        IClientContext clctx;
        long parentId, parentSocketId;
        // The loop repeats until three steps succeed in order. waitForRegistryUpdate returns true
        // with the context unlocked, prepareConnect returns false with it unlocked, and
        // beginRegistryUpdate runs with it locked. Each retry must therefore lock the context
        // again through registerAndLock.
        do {
            loopCount += 1L;
            // Logs at 100, 1000, 10000 and so on iterations, so a spinning connect shows up in the
            // log without flooding it.
            if (loopCount == loopLogPoint) {
                // For every power of 10 iterations we log about this loop
                loopLogPoint *= 10L;
                Object[] parms  = { csc.getUid(),
                                    csc.getAppid(),
                                    Long.toString(clientId),
                                    Long.toString(loopCount)
                                  };
                String error = prMessageFormat.format(prAccessor.getString("UNEXPECTED_CONNECT_LOOP"), parms);
                BrokerComponent.getComponentContext().logMessage(error, 1);
            }
            clctx = registerAndLock(clientId, csc, connection);

            // check parent connection and id, do necessary
            parentId = -1; // assume no parent
            if (connection != null) {
                ClientSecurityContext parentCSC = connection.getSecurityContext(0);
                if (parentCSC == null) {
                    // The try/finally that unlocks is not active yet, so the context must be
                    // unlocked by hand before throwing.
                    clctx.unlock();
                    throw new EConnectFailure(-1, "The parent connection is not established.");
                }
                parentId = parentCSC.getClientId();
            }
            // prepareConnect():
            //   - waits on conditions until preconditions for connection are all met
            //   - NB: returns false after having unlocked context
        } while (clctx.waitForRegistryUpdate() // cc is unlocked
                 || !prepareConnect(clctx, parentId) // cc is locked 
                 || !clctx.beginRegistryUpdate());   // cc is locked
        if (DEBUG)
            debug("context locked");

        boolean needsUnlock = true;
        try {
            if(DEBUG) {
                debug("CWADS_DEBUG: checking activeBrokerId for " 
                      + clctx.getAppid() + "\n before connect active = "
                      + clctx.getCWADSActiveBroker()
                      + "\n isconnected = " + clctx.isConnected());
            }

            IClientContext activeBrokerCC = clctx.getCWADSActiveBroker();
            // A durable whose active broker is another context is in use on another cluster member
            // and cannot be connected here.
            if (activeBrokerCC != null && clctx != activeBrokerCC)
                throw new EUserAlreadyConnected(
                      "Cannot create subscription.  The durable subscription is already active on another member of the cluster.");

            // A durable still enlisted in a transaction counts as connected, even when no socket
            // is attached.
            if(clctx.isActivelyConnected() || 
                    (clctx.isDurable() && m_txnmgr.isParticipantOfTxn(clientId)))
                throw new EUserAlreadyConnected("" + clientId);
            
            // A client id may not conflict with an existing durable
            // subscription unless it is the durable itself.
            if (clctx.isDurable() && csc.getAppid().indexOf("$DURABLE$") < 0)
                throw new EUserAlreadyConnected("ClientID of new client conflicts with existing durable subscription");

            // check if parent connection and id match
            parentId = csc.getParentId();
            // parentId is now taken from the security context, not the connection. Its socket id
            // must match the connecting socket, and this value is what preparedConnect receives.
            if (parentId != -1 && connection != null) {
                try {
                    IClientContext parent = getClient(parentId);
                    AgentConnection parentConnection =
                        parent.getConnection();
                    if (parentConnection == null) {
                        throw new EConnectFailure(-1, "The parent connection is not established.");
                    }
                    parentSocketId = parentConnection.getSocketId();
                    if (connection.getSocketId() != parentSocketId)
                        throw new ESocketIdMismatch(prAccessor.getString("STR269"));
                } catch (EClientNotRegistered e){
                    throw new EConnectFailure(-1, "The parent connection cannot be found.");
                }
            }
                
            // Once preparedConnect is reached, this method no longer releases the context lock.
            // Only endRegistryUpdate still runs in the finally.
            needsUnlock = false;
            return preparedConnect(connection, csc, clctx, isInterbroker, ackMode, false, parentId).getId();
        }
        finally {
            // Always paired with the beginRegistryUpdate that let the loop exit, whether connect
            // succeeds or throws.
            clctx.endRegistryUpdate();
            if (needsUnlock)
                clctx.unlock();        
        }
    }

    /**
     *  Connects the client.
     *
     * @param connection handle to the client connection, may be null.
     * @param csc security context of the client.
     * @param clctx the locked client context to connect.
     * @param isInterbroker whether the connection should be interbroker.
     * @param ackMode the acknowledge mode.
     * @param isCWADS
     * @param rootId ID of the root connection, -1 if none
     * @exception InterruptedException If interrupted.
     */
    final IClientContext preparedConnect(AgentConnection connection,
                               ClientSecurityContext csc,
                               IClientContext clctx,
                               boolean isInterbroker,
                               short ackMode,
                               boolean isCWADS,
                               long rootId)
            throws EConnectFailure, InterruptedException
    {
        long  clientId = clctx.getId();
        String appid = clctx.getAppid();
        String uid   = clctx.getUid();

        boolean     success  = false;
        boolean     waitForFlush = false;
        ConnectEvt  ce       = null;

        try
        {
            if ( isCWADS )
            {
                // A CWADS connect never runs as fault tolerant, whatever the security context held
                // before.
                csc.setFaultTolerant(false);
            }

            clctx = refreshRegisteredCCWrappers(clctx, csc);


            if (!isCWADS && !isInterbroker && InterbrokerHook.isSet())
            {
                InterbrokerHook.clientConnect(clientId, connection);
            }

            if (Config.REPLICATED && m_replicationManager!=null) {
                // A connect whose appid is exactly this string is handed to the replication
                // manager together with its connection. Every other connect is only reported as
                // received.
                if (appid.equals("FailoverBroker connect")) {
                    m_replicationManager.onConnect(clientId, connection);
                }
                else
                    m_replicationManager.connectionReceived();
            }

            clctx.connect(connection, isInterbroker, ackMode);
            incClientCount();
            registerCCWithParent(clctx);

            // don't write anonymous or group subscription clients to disk
            if (!csc.isAnonymous() && !clctx.isGroupSubscription())
            {
                // Create a ConnectEvt for this client. If this is a FT
                // session, wait for it to be flushed to disk.
                ce = new ConnectEvt(clientId, csc, isInterbroker);

                // An exactly-once session waits for this event to reach disk before the connect
                // returns. The wait itself happens in the finally block, after the unlock.
                if (clctx.isXOnce())
                {
                    //this is a fault tolerant connect, so we want to wait
                    //for this event to be flushed to disk
                    getLogManager().addEvent(ce, true);
                    waitForFlush = true;
                }
                else
                {
                    //not FT, so log it asynchronously
                    getLogManager().addEvent(ce, false);
                }

                // add the client to the list of dirty (recently changed)
                // clients if not already present there
                if (!clctx.isDirty())
                {
                    // The id is used as both key and value. The dirty flag keeps the same client
                    // from being queued twice.
                    Long ID = new Long(clientId);
                    m_dirtyClients.put( ID, ID );
                    clctx.setDirty(true);
                }
            }


            // subscribe this client to implicit subscriptions, unless it is a CWADS
            if ( !isCWADS )
            {
                // Only a root connection (rootId of -1) that is fault tolerant listens for
                // acceptor changes. Child connections and a null connection do not.
                boolean subscribeToAcceptorChanges = ( rootId == -1 && connection != null && connection.getFaultTolerant() );
                subscribeToImplicits( clientId, uid, appid, subscribeToAcceptorChanges, 
                        connection == null ? null : connection.getAcceptorName() );
            }

            success = true;
        }
        finally
        {
            // Any failure before this point undoes the partial connect, so a half-connected client
            // is not left registered.
            if (!success)
            {
                // undo client connection
                checkUnregister(clctx);
            }

            // The lock is released before any wait for the flush, so a fault-tolerant connect does
            // not hold the client context while the log is written. The unlock runs on both
            // success and failure.
            clctx.unlock();

            // wait for the connect event to be flushed to disk
            if (waitForFlush)
            {
                getLogManager().waitForFlush(ce);
            }
        }


        // Generate the connect notification for management
        if (!isCWADS && !uid.equals(Config.BROKER_UID))
        {
            BrokerManagementNotificationsHelper.sendConnectionConnectNotification( Config.BROKER_NAME, uid, appid, 
                    connection == null ? "<unknown>" : connection.getHostIpAddrStr() );
                    
        }


        if (DEBUG)
            debug("client " + clientId + " connect complete");


        if ( !isCWADS && clctx.isDurable() )
        {
            BrokerSubscription dbs = clctx.getDurableBrokerSubscription();
            if ( dbs != null )
            {
                // A resume notification is sent only for a user-defined durable subscription.
                // System, SonicMQ and temporary subjects are skipped, and so are subscriptions
                // whose subscribe event suppresses CWADS propagation. Missing ids are reported as
                // empty strings.
                if ( !(SessionConfig.isSystemSubject( dbs.getSubject() )) && !(dbs.getSubject().isSonicMQSubject()) &&
                        !(dbs.getSubject().isTemporary()) )
                {
                    boolean isProxySubscription = false;
                    if ( dbs.getSubscribeEvt() != null )
                    {
                        if ( dbs.getSubscribeEvt().getSuppressCWADSPropagation() )
                        {
                            isProxySubscription = true;
                        }
                    }
                    if ( !isProxySubscription )
                    {
                        String connectID =
                            DurableSubscriptionUtil.getConnectID( appid, clctx );
                        if ( connectID == null)
                        {
                            connectID = "";
                        }
                        String clientID =
                            DurableSubscriptionUtil.getJMSClientID( appid );
                        if ( clientID == null)
                        {
                            clientID = "";
                        }
                        String subscriptionName =
                            DurableSubscriptionUtil.getSubscriptionName( appid );
                        if ( subscriptionName == null)
                        {
                            subscriptionName = "";
                        }
                        String topicName = dbs.getSubject().getLookupName();

                        BrokerManagementNotificationsHelper.sendBrokerSubscriberResumeNotification( Config.BROKER_NAME, Config.ROUTING_NODE_NAME, 
                                uid, clientID, connectID, topicName, subscriptionName );

                        if (DEBUG)  System.out.println("AR.connect: userID = " + uid + ", clientID = " + clientID + ", connectID = " + connectID + ", subscriptionName = " + subscriptionName + ", topicName = " + topicName);
                    }
                }// end if userDefined subscription (not system, temporary, or SonicMQSubject)
            }// end if subsc != null
        }// end if isdurable

        return clctx;
    }

    /**
     * Resume session for given <code>clientId</code> on behalf of given
     * <code>connection</code>. If this is an inter-broker connect,
     * <code>isInterbroker</code> will be true.
     *
     * @return The clientId of the client we have (re)connected to the broker.
     */
    long resume(long clientId, AgentConnection connection,
                boolean isInterbroker)
        throws EUserAlreadyConnected, EConnectionLimitExceeded, EConnectFailure,
               InterruptedException
    {
        // An interbroker resume uses ack mode 1; every other resume uses -1.
        short ackMode = (isInterbroker) ? (short) 1 : (short) -1;

        return resume(clientId, connection, isInterbroker, ackMode);
    }

    /**
     * Resume session for given <code>clientId</code> on behalf of given
     * <code>connection</code>. If this is an inter-broker connect,
     * <code>isInterbroker</code> will be true.
     *
     * @param ackMode the acknowledge mode.
     * @return The clientId of the client we have (re)connected to the broker.
     */
    long resume(long clientId, AgentConnection connection,
                                boolean isInterbroker, short ackMode)
        throws EUserAlreadyConnected, EConnectionLimitExceeded, EConnectFailure,
               InterruptedException
    {
        // obtain userid and appid for verification
        ClientSecurityContext csc = connection.getSecurityContextFromId(clientId);
        String uid = csc.getUid();
        String appid = csc.getAppid();

        if (DEBUG)
            debug("resuming client " + uid + ", " + appid + ": " + clientId);

        IClientContext clctx = null;

        // Wait until any old connection and its disconnect timer have finished.
        while (true)
        {
            // Each pass takes the context lock again, because a pass that loses the race with the
            // disconnect timer drops the lock and waits for that timer before retrying. A null
            // context means the client is no longer registered, so the resume fails instead of
            // waiting.
            clctx = lockContext(clientId);
            if (clctx == null)
            {
                throw new EConnectionNotResumable("Client context for " + appid + " is not available to resume.");
            }
            // Only a resume on channel 0 checks the credentials and evicts a stale connection. On
            // a mismatch the caller gets "already connected" if the old session is still up, and
            // "not resumable" otherwise. The lock is released before either throw.
            if (connection.getChannel(clientId) == 0)  {
                if (!clctx.goodResumeCredentials(connection.getClientConnectParms())) {
                    // The given parameters don't match the registered
                    // params.
                    boolean connected = clctx.isConnected();
                    clctx.unlock();
                    if ( connected )
                    {
                        throw new EUserAlreadyConnected(""+clientId);
                    }
                    else
                    {
                        throw new EConnectionNotResumable("Resume connect for " +
                                                          appid +
                                                          " does not appear valid to resume.");
                    }
                }
                // The lock is dropped while the stale connection is torn down, since that blocks
                // while joining its sender and listener threads. It is taken again before the
                // timer check.
                clctx.unlock();
                throwOutStaleConnection(clctx, connection);
                clctx.lock();
            }

            // make sure the timer associated with this client context
            // isn't about to expire
            long timerid = clctx.getTimerId();
            // Unregistering reports whether this client was the last one on the timer. If it was
            // not, the timer can no longer act for this client, and the loop exits still holding
            // the lock.
            boolean lastManOut = m_disconnectTimerMgr.unregister(timerid, clientId);
            if (lastManOut)
            {
                // As the last one out, the resume must also cancel the timer. Only a successful
                // cancel means the timer will not run, so the lock is kept and the loop exits.
                if (m_disconnectTimerMgr.cancel(timerid))
                {
                    // OK, we beat the last-man-out timer and hold the client
                    // context lock.
                    m_disconnectTimerMgr.clear(timerid);
                    break;
                }
            }
            else
            {
                break;
            }

            // we didn't beat the last-man-out timer. release the client
            // context lock, because the timer thread wants it, and wait
            // until the timer runs to completion.
            clctx.unlock();
            // The cancel failed, so the timer is already running and needs the context lock. The
            // resume waits here without the lock until the timer has finished, then the next pass
            // looks up the context again.
            m_disconnectTimerMgr.waitForTimerExec(timerid);
        }

        boolean success = false;
        try
        {

            // register the resumed connection with the interbroker hook
            if (!isInterbroker && InterbrokerHook.isSet())
                {
                    InterbrokerHook.clientConnect(clientId, connection);
                }

            clctx.resume(connection, isInterbroker, ackMode);
            registerCCWithParent(clctx);

            // Success is set before the implicit subscriptions and the notification, so a failure
            // in either does not undo the resumed connection.
            success = true;

            // subscribe this client to implicit subscriptions; only a
            // connection on channel 0 listens to acceptor changes
            boolean subscribeToAcceptorChanges = ( connection != null && connection.getChannel(clientId) == 0 );
            
            subscribeToImplicits( clientId, uid, appid, subscribeToAcceptorChanges, 
                    connection == null ? null : connection.getAcceptorName());
            
            if (!uid.equals(Config.BROKER_UID))
            {
                BrokerManagementNotificationsHelper.sendConnectionReconnectNotification(
                        Config.BROKER_NAME, uid, appid, 
                        connection == null ? "<unknown>" : connection.getHostIpAddrStr() );
            }
        }
        catch (EConnectionNotResumable ecnr)
        {
            // Passed through unchanged so it keeps its own message. Any other general exception is
            // rewrapped as not resumable.
            throw ecnr;
        }
        catch (EGeneralException g)
        {
            throw new EConnectionNotResumable(g.getMessage());
        }
        finally
        {
            if (!success)
            {
                // undo client connections
                checkUnregister(clctx);
            }

            clctx.unlock();
        }

        if (DEBUG)
            debug("client " + clientId + " resumed");

        return clientId;
    }

    private void throwOutStaleConnection(IClientContext clctx, AgentConnection connection) throws InterruptedException {
        AgentConnection staleConnection = clctx.getConnection();
        if (clctx.getChannel() == 0 &&
            staleConnection != null)
        {
            AgentSender staleSender = staleConnection.getAgentSender();
            AgentListener staleListener  = staleConnection.getAgentListener();
            if ( ((staleSender != null) && staleSender.isAlive()) ||
                 ((staleListener != null) && staleListener.isAlive())
                )
            {
                if (this.DEBUG)
                    this.debug("Throwing out stale connection!:"+staleSender);

                //If the AgentSender or Listener is blocked in
                //read()/write() of the socket, it will only
                //be interrupted when the socket closes.
                ISocket socket = staleConnection.getSocket();
                // The socket is closed first because a sender or listener blocked in read or write
                // only wakes when the socket closes. With no socket, the threads are left running.
                if ( socket != null )
                {

                    //Close the connection so that the sender and
                    //listener threads notice the error and quit.
                    staleConnection.close();

                    if ( staleSender != null )
                    {
                        // The sender is told to abort and is woken, then joined, so it has exited
                        // before the resume goes on.
                        staleSender.setAbort();
                        staleSender.notifySender();
                        if ( staleSender.isAlive() )
                        {
                            // we must wait for this thread to finish
                            staleSender.join();
                        }
                    }

                    if ( staleListener != null )
                    {
                        // The listener gets the same treatment: shutdown, then join until its
                        // thread exits.
                        staleListener.shutdown(false);
                        if ( staleListener.isAlive() )
                        {
                            staleListener.join();
                        }
                    }

                } // if socket != null

            }//if sender or listener is alive
        }//if has a stale connection
    }

    /**
     * Subscribe client 'clientId' to implicit subscription topics.
     */
    private final void subscribeToImplicits( long clientId, String uid, String appid, 
            boolean subscribeToAcceptorChangeSubject, String acceptorName)
    {
        try {
            // Group subscription clients get no implicit subscriptions.
            if(SessionConfig.isGroupSubscriptionAppid(appid)) {
                return;
            }
            
            // don't log this subscription
            Label lab = new Label();
            // These subscriptions are not logged: the label is non-persistent, limited to one
            // route and non-stop. The same label serves both subscriptions.
            lab.setNonStop(true);
            lab.setRouteLimit(1);
            lab.setPersistent(false);

            SubscribeEvt evt;
            // subscribe this client to its implicit subscriptions

            // general self directed subscription
            evt = new SubscribeEvt(null,
                            clientId,
                            new Subject(
                              SessionConfig.getDirectedSubject(uid,
                                                               appid,
                                                               "*",
                                                               "#",
                                                               "*")),
                            lab);

            subscribe(evt);

            // Only a connection the caller flagged also subscribes to its acceptor's subject.
            if ( ! subscribeToAcceptorChangeSubject )
            {
                //no need to respond to acceptor changes
                return;
            }
            
            // specific client self directed subscription to $ISYS.acceptor.AcceptorName
            evt = new SubscribeEvt(null,
                            clientId,
                            new Subject(
                              "$ISYS.acceptor."+acceptorName.trim()),
                            lab);
            subscribe(evt);
        }
        catch (EInvalidSubjectSyntax e)
        {
            String mf975 =  prAccessor.getString("STR030");
            Object ob975[] = {appid, uid};

            BrokerComponent.getComponentContext().logMessage(
                            MessageFormat.format(mf975,ob975),e,
                            2);
        }
        catch (EClientNotRegistered e)
        {
            // A client that is not registered at this point is turned into an assertion failure
            // thrown to the caller. An old virtual clock is ignored silently, and the other
            // failures are only logged.
            throw new EAssertFailure("Could not subscribe client " + clientId + "to its internal subscriptions: " + e, e);
        }
        catch (EOldVirtualClockException eovce)
        {
        }
        catch (ESecurityPolicyViolation e)
        {
            Throwable t = new EAssertFailure("Error: could not subscribe client " + uid + "/" + appid + " to its internal subscriptions: " + e, e);
            BrokerComponent.getComponentContext().logMessage(t,
                            1);
        }
        catch (ParseException e)
        {
            BrokerComponent.getComponentContext().logMessage(e,
                            2);
        }
        catch(TokenMgrError e)
        {
            BrokerComponent.getComponentContext().logMessage(e,
                            2);
        }
    }

    /**
     * Attaches the client's connection to its sender for the given channel
     * after a connect.
     *
     * @param id the id for which postConnect is called.
     * @param channel the new channel of the client.
     */
    public void postConnect(long id, int channel)
    {
        IClientContext cc = null;
        AgentConnection conn = null;
        try
        {
            cc = lockContext(id);
            // An unknown id is logged and ignored. The finally block skips the unlock, since
            // nothing was locked.
            if ( cc == null )
            {
                Error err = new Error(prAccessor.getString("STR031")+
                                id+prAccessor.getString("STR032"));
                 BrokerComponent.getComponentContext().logMessage(err,
                                2);
                return;
            }

            conn = cc.getConnection();
            AgentSender sender = conn.getAgentSender();
            sender.connect(cc, channel);

            // start the AgentSender thread only for channel 0
            if ( !sender.isStarted() )
            {
                // The sender thread is started only for channel 0. A connect on any other channel
                // attaches to the sender without starting it.
                if (channel == 0) {
                    sender.startIfNotStartedOrShutdown();
                }
            }
        }
        finally
        {
            if (cc!=null)
                cc.unlock();
        }


        //Clear metrics data on connect so that metrics
        //are fresh if forced on at a later point.
        if (conn != null)
        {
            // This runs after the lock is released, and so do the in-doubt requests below.
            conn.initMetricsOnConnect(id);
        }

        m_txnmgr.sendInDoubtReqs(id);
    }


    /**
     * Close down communication with client.
     * 
     * @param id ClientID.
     * @param sync passed on to the client context's disconnect.
     */
    public void disconnect(long id, boolean sync)
    {
        disconnect( id, sync, false, null);
    }
    public void disconnect(long id, boolean sync, boolean checkConnectionIntegrity, AgentConnection c)
    {
        disconnect( id, sync, checkConnectionIntegrity, c, false );
    }
    public void disconnect(long id, boolean sync, boolean checkConnectionIntegrity, AgentConnection c, boolean proxyDisconnect)
    {
        if (DEBUG)
        {
            debug("disconnect(" + id + ") called in thread " + Thread.currentThread());
        }

        // For an unknown id, disconnect does nothing.
        IClientContext clctx = lockContext(id);
        if (clctx == null)
        {
	    return;
        }

        // Tracks whether this method still holds the lock, so that the finally block unlocks
        // exactly once on the early-return paths.
        boolean ccLocked = true;
        String appID = null;
        String connectID = null;
        
        //used in the finally clause
        Vector unsubscribeEvts = null;
        
        try
        {
            appID = clctx.getAppid();
            if (clctx.isDurable())
            {
                // The connect ID is read under the lock because the pause notification needs it
                // after the context has been disconnected.
                connectID = DurableSubscriptionUtil.getConnectID(appID, clctx);
            }

            if (DEBUG)
                debug("uid = " + clctx.getUid() + " appID = " + clctx.getAppid());

	    // This connection may already have been disconnected and the
	    // client context reused by another connection; leave it alone then.
	    if (checkConnectionIntegrity && clctx.getConnection() != c) {
                // With the integrity check on, the context may already belong to another
                // connection. In that case nothing is done.
                clctx.unlock();
		ccLocked = false;
                return;
            }
            // Stays -1 for a session that is not exactly-once.
            long    reconnectTimeout = -1;
            boolean ft               = clctx.isXOnce();
            if ( ft )
            {
                reconnectTimeout = deriveReconnectTimeoutForReporting(clctx);
            }

            if (clctx.isDisconnecting())
            {
                int reason = clctx.getDisconnectReason();

                if (DEBUG)
                    debug("disconnect reason = " + reason);

                // no disconnect notification for reasons 4 and 5
                if ( reason != 4 &&
                     reason != 5 )
                {
                BrokerManagementNotificationsHelper.sendConnectionDisconnectNotification( Config.BROKER_NAME, clctx.getUid(),
                        clctx.getAppid(), clctx.getConnection() == null ? "<unknown>" : clctx.getConnection().getHostIpAddrStr() );
                }

            }
            else
            {
                // the dropping of the session may be postponed.
                // Pursue disconnect if in pending reconnect
                if ( clctx.isPendingReconnect() ||
                     !clctx.postponeDisconnect() )
                {
                    if ( DEBUG )
                    {
                        debug("connection dropped");
                    }

                    BrokerManagementNotificationsHelper.sendConnectionDropNotification( Config.BROKER_NAME, clctx.getUid(),
                            clctx.getAppid(), clctx.getConnection() == null ? "<unknown>" : clctx.getConnection().getHostIpAddrStr(), ft, reconnectTimeout );
                    // we had issued the qualifying event, now go ahead
                    // and disconnect on this pass
                }
                else
                {
                    if ( DEBUG )
                    {
                        debug("connection drop postponed");
                    }
                    // A postponed exactly-once session gets no drop notification now. Any other
                    // session is reported as dropped even though its context is kept.
                    if ( !clctx.isXOnce() )
                    {
                        BrokerManagementNotificationsHelper.sendConnectionDropNotification( Config.BROKER_NAME, clctx.getUid(),
                                clctx.getAppid(), clctx.getConnection() == null ? "<unknown>" : clctx.getConnection().getHostIpAddrStr(), ft, reconnectTimeout);
                    }
                    // disconnect postponed, drop out
                    clctx.unlock();
		    ccLocked = false;
                    return;
                }
            }

            // From here on, a second disconnect call for this id takes the isDisconnecting branch
            // above.
            clctx.setDisconnecting(true);
            unsubscribeEvts = unsubscribeTransient(clctx);

        }
        finally
        {
            if (ccLocked)
            {
                clctx.unlock();
            }
        }

        // Expiration registration and the transaction abort run without the context lock.
        if ( clctx.isDurable() )
        {
            registerSubscriptionsForExpiration(clctx);
        }

        // If there are transactions for this session, abort them
        try {
            m_txnmgr.abortTxns(id);
        }catch (InterruptedException e) {
            // The interrupt flag is restored so callers still see it; the disconnect carries on.
            Thread.currentThread().interrupt();
        }

        IClientContext proxy = null;
        if ( clctx.getProxyingHandle() != null && InterbrokerHook.isSet() ) {
            proxy = clctx.getProxyingHandle().preDisconnect(proxyDisconnect);
        }
        // The context is locked again for the actual teardown.
        clctx.lock();
        try
        {
            if (DEBUG) debug("Cleaning up sender queue");
            clctx.disconnect(sync);

            if (DEBUG) debug("Done cleaning up sender queue");

            decClientCount();
            unregisterCCFromParent(clctx);

            if (InterbrokerHook.isSet())
            {
                InterbrokerHook.disconnect(id);
            }
            if( Config.REPLICATED && m_replicationManager!=null ) {
                 m_replicationManager.onDisconnect(id);
            }

            // The disconnecting flag and the reason (-1) are reset before checkUnregister looks at
            // the context.
            clctx.setDisconnecting(false);
            clctx.setDisconnectReason(-1);

            checkUnregister(clctx);

            // Notify all handle waiters
            synchronized( clctx.getSyncObj() )
            {
                // Wakes the threads waiting on the context's sync object.
                clctx.getSyncObj().notifyAll();
            }

        }
        finally
        {
            clctx.unlock();
            if (DEBUG) debug("disconnect() exiting");

            if ( clctx.getProxyingHandle() != null && InterbrokerHook.isSet() ) {
                clctx.getProxyingHandle().postDisconnect(proxyDisconnect, proxy);
            }

            LogEvent evt = null;

            boolean submitDbDelete = false;

            // Only the first unsubscribe event is used. Its sequence number is recorded with the
            // subscription deletion.
            if (unsubscribeEvts != null)
            {
                //only one event is expected
                evt = (LogEvent) unsubscribeEvts.remove(0);

                getDeleteSubscriptionManager().registerIdForDeletion(clctx,
                                            clctx.getId(), evt.getSeqNo(),
                                            evt.isReplicateOnly());

                //it's bad if we have more than one event...
                if (DEBUG_UNEXPECTED && unsubscribeEvts.size() != 0)
                {
                    //logging this must not break the disconnect
                    try {
                        BrokerComponent.logMessage(
                                new EAssertFailure(
                                  "AR.disconnect: unsubscribeEvts.size= " +
                                   unsubscribeEvts.size() + " expected 0; " +
                                   clctx.getUid() + "/" +
                                   clctx.getAppid()),
                                BrokerComponent.getLevelWarning());
                    }
                    catch (Throwable ex)
                    {
                    }
                }
            }
            // delete stored messages of a non-durable subscriber
            if ( SessionConfig.isNonDurableSubscriber(clctx.getAppid()) && 
                 clctx.hasMsgsInDb() )
            {
                long maxMsgLoggerSeq = -1L;
                boolean persistent = false;
                boolean replicateOnly = false;

                // An exactly-once session with session version 28 or later gets a persistent,
                // replicate-only delete. Otherwise an appid that supports flow to disk gets a
                // non-persistent delete. Any other subscriber's stored messages are not deleted
                // here.
                if (clctx.isXOnce() && clctx.getClientSessionVer() >= 28)
                {
                    submitDbDelete = true;
                    persistent = true;
                    replicateOnly = true;
                }
                else if ( SessionConfig.isFlowToDiskSupported(clctx.getAppid()) ) {
                    submitDbDelete = true;
                    persistent = false;
                    replicateOnly = false;
                }

                if (submitDbDelete)
                {
                    // The delete covers messages logged up to this sequence: the unsubscribe
                    // event's sequence if there was one, and otherwise the log's current sequence.
                    if (evt != null)
                    {
                        //we unsubscribed, so use the sequence of our
                        //unsubscribe event
                        maxMsgLoggerSeq = evt.getSeqNo();
                    }
                    else
                    {
                        //we didn't unsubscribe, so use the current
                        //sequence
                        maxMsgLoggerSeq = getLogManager().getSeqNo();
                    }
                    try {
                        deleteSubscriberMessages(clctx.getId(), clctx, maxMsgLoggerSeq,
                                                 persistent, replicateOnly);
                    } catch (InterruptedException iex) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            // If there was an unsubscribe but no message delete was submitted, the subscription
            // deletion is ended here directly.
            if (evt != null && submitDbDelete == false)
            {
                getDeleteSubscriptionManager().endDeleteSubscription(
                                               clctx.getId(), evt.getSeqNo(), evt.isReplicateOnly());
            }
        }

        if ( clctx.isDurable() )
        {
            BrokerSubscription dbs = clctx.getDurableBrokerSubscription();
            if ( dbs != null )
            {
                // This is the same filter as the resume notification in preparedConnect, using the
                // connect ID captured under the lock.
                if ( !(SessionConfig.isSystemSubject( dbs.getSubject() )) &&
                        !(dbs.getSubject().isSonicMQSubject()) &&
                        !(dbs.getSubject().isTemporary()) )
                {
                    boolean isProxySubscription = false;
                    if ( dbs.getSubscribeEvt() != null )
                    {
                        if ( dbs.getSubscribeEvt().getSuppressCWADSPropagation() )
                        {
                            isProxySubscription = true;
                        }
                    }
                    if ( !isProxySubscription )
                    {

                        String userID = clctx.getUid();
                        if ( userID == null)
                        {
                            userID = "";
                        }
                        String clientID =
                            DurableSubscriptionUtil.getJMSClientID( appID );
                        if ( clientID == null)
                        {
                            clientID = "";
                        }
                        String subscriptionName =
                            DurableSubscriptionUtil.getSubscriptionName( appID );
                        if ( subscriptionName == null)
                        {
                            subscriptionName = "";
                        }
                        String topicName = dbs.getSubject().getLookupName();

                        BrokerManagementNotificationsHelper.sendBrokerSubscriberPauseNotification( Config.BROKER_NAME, Config.ROUTING_NODE_NAME, 
                                userID, clientID, connectID, topicName, subscriptionName );

                        if (DEBUG) System.out.println("AR.disconnect: userID = " + userID + ", clientID = " + clientID + ", connectID = " + connectID + ", subscriptionName = " + subscriptionName + ", topicName = " + topicName);
                    }
                }// end if userDefined subscription (not system, temporary, or SonicMQSubject)
            }// end if subsc != null
        }// end if isdurable
    }

    /**
     * Prepares the disconnect of a client with the default reason.
     */
    public void prepareDisconnect(long id)
        throws EClientNotRegistered
    {
	// Reason 1 is the default.
	prepareDisconnect( id, 1 );
    }

    /**
     * Prepares the disconnect of a connected client for the given reason.
     */
    public void prepareDisconnect(long id, int reason)
        throws EClientNotRegistered
    {
        IClientContext cc = lockContext(id);

        if (cc == null)
        {
            throw new EClientNotRegistered(id);
        }

        try
        {
// Only a connected client is prepared. A registered client that is not connected is left as is.
if ( cc.isConnected() ) {
            cc.prepareDisconnect( reason );
}
        }
        finally
        {
            cc.unlock();
        }
    }

    /**
     * Return ClientContext for a given client entry.
     *
     * @param id The Client Entry Id
     * @return An IClientContext subclass
     * @exception EClientNotRegistered If client not present.
     */
    public IClientContext getClient(long id) throws EClientNotRegistered
    {
        IClientContext cc = null;
        synchronized (m_regCl)
        {
            // Lookups are synchronized on the table itself.
            cc = (IClientContext) m_regCl.get(id);
        }

        if (cc == null)
        {
            throw new EClientNotRegistered(id);
        }

        return cc;
    }

    public void setProxyDoubtStatus(IClientContext cc, HashSet inDoubtProxies)
    {
        setProxyDoubtStatusInternal(cc, inDoubtProxies);
    }

    private void setProxyDoubtStatusInternal(IClientContext cc,
                                             HashSet inDoubtProxies)
    {
        // The caller's set is cloned so that adding the active broker does not change it.
        HashSet inDoubt = (HashSet)inDoubtProxies.clone();
        IClientContext proxy = cc.getCWADSActiveBroker();
        // The active CWADS broker is added unless it is this client itself.
        if (proxy != null && proxy.getId() != cc.getId())
        {
            inDoubt.add(new Long(proxy.getId()));
        }
        BrokerSubscription bs = cc.getDurableBrokerSubscription();
        // Without a durable subscription nothing is recorded and the client is not marked dirty.
        if (bs != null)
        {
            bs.setInDoubtProxies(inDoubt);
            if (!cc.isDirty())
            {
                cc.setDirty(true);
                Long ID = new Long(cc.getId());
                m_dirtyClients.put(ID, ID);
            }
        }
    }

    void setUnfilteredStatus(IClientContext cc, boolean unfiltered,
        boolean needsLog)
    {
        cc.lock();
        try
        {
            BrokerSubscription bs = cc.getSelectorSubscription();
            //client may have been closed, at which point we
            //just return
            if (bs == null)
            {
                // A client that has been closed has no selector subscription, and nothing changes.
                return;
            }
            bs.setUnfiltered(unfiltered);
            if (needsLog)
            {
                UnfilteredEvt evt =
                    new UnfilteredEvt(cc.getId(), unfiltered);
                // The event is logged asynchronously, without waiting for the flush.
                getLogManager().addEvent(evt, false);
            }

            if (!cc.isDirty())
            {
                cc.setDirty(true);
                Long ID = new Long(cc.getId());
                m_dirtyClients.put(ID, ID);
            }
        }
        finally
        {
            cc.unlock();
        }
    }

/**
     * Tries to set the unfiltered status of the selector subscription
     * associated with the given context, logging the change if requested.
     * 
     * @return false if the lock on the context could not be acquired,
     * true otherwise
     */
    boolean trySetUnfilteredStatus(IClientContext cc,
                                   boolean unfiltered,
                                   boolean needsLog) {
        // false is returned only when the context lock cannot be taken. A missing selector
        // subscription counts as success.
        boolean result = false;

        boolean locked = false;
        try {
            // tryLock does not block. The finally unlocks only when the lock was actually
            // acquired.
            locked = cc.tryLock();
            if ( !locked )
                return result;

            // if null selector sub, then we say success
            BrokerSubscription bs = cc.getSelectorSubscription();
            if (bs != null) {
                bs.setUnfiltered(unfiltered);
                if (needsLog) {
                    // create event and log it
                    UnfilteredEvt ev = new UnfilteredEvt(cc.getId(), unfiltered);

                     getLogManager().addEvent(ev, false);
                }

                // This dirty marking follows the same rule as in subscribeInternal: each ID is put
                // at most once, while the context is locked.
                if (!cc.isDirty()) {
                    cc.setDirty(true);
                    Long ID = new Long(cc.getId());
                    m_dirtyClients.put(ID, ID);
                }

                result = true;
            }
            else
                result = true;
        }
        finally {
            if ( locked )
                cc.unlock();
        }

        return result;
    }

    /** 
     * Identifies the reconnect timeout to report for the given client context.
     * 
     * @return
     *      the broker limit if the client context has no security context or
     *      the client presents no timeout; otherwise the presented timeout in
     *      seconds, bounded by the broker limit when that limit is positive.
     */
    private static long deriveReconnectTimeoutForReporting(IClientContext cc) {
        
        ClientSecurityContext csc = cc.getCSC();
        // The broker limit is in seconds and is compared with the client value after millisecond
        // conversion. A value of zero or less means no limit.
        long configuredBrokerLimit = Config.CLIENT_RECONNECT_TIMEOUT;
        boolean brokerLimitInfinite = false;
        boolean clientLimitInfinite = false;
        
        // no security context: defaulting to the broker value.
        if ( csc == null )
            return configuredBrokerLimit;

        // Example: 90000 ms gives 90 s. With a broker limit of 60 the result is 60; with a limit
        // of 0 it is 90. A presented value of 0 or less returns the broker limit unchanged.
        long presentedMs = csc.getFaultTolerantReconnectTimeout();
        
        if ( presentedMs <= 0L ) 
            clientLimitInfinite = true;
        
        // if there is no timeout presented by the client, we'll use the broker set value.
        if ( clientLimitInfinite )
            return configuredBrokerLimit;
        
        if ( configuredBrokerLimit <= 0L ) 
            brokerLimitInfinite = true;
        
        // convert to seconds.
        long presentedSecs = presentedMs / 1000L;
        
        // Integer division truncates, so 500 ms becomes 0 s. With a broker limit of 60, 0 is then
        // returned.
        if ( brokerLimitInfinite )
            return presentedSecs;

        // limits on both broker and client. choose the lower one.
        if ( configuredBrokerLimit < presentedSecs )
            return configuredBrokerLimit;
                
        return presentedSecs;
    }

    /**
     * Subscribe the given subscriber to the subject specified in the given
     * event, wait for subscribe event to be flushed to disk
     * 
     * @param evt
     *                   The local subscribe event
     *               
     * 
     * @exception EInvalidSubjectSyntax
     *                    if the subject of the subscribe has a syntax that is
     *                    improper
     * @exception EClientNotRegistered
     *                    if the subscribing client is not registered with the
     *                    AgentRegistrar
     * @exception ESecurityPolicyViolation
     *                    if the security policy associated with this subscriber
     *                    does not allow the subscription.
     * @throws ParseException
     * @throws EOldVirtualClockException
     * @throws TokenMgrError
     */
    public void subscribeAndWaitForFlush(SubscribeEvt evt) 
                    throws EInvalidSubjectSyntax,
                                                   EClientNotRegistered,
                                                   ESecurityPolicyViolation,
                                                   ParseException, TokenMgrError,
                                                   EOldVirtualClockException,
                                           InterruptedException {
        // This overload passes checkTTL false, so the TTL check cannot throw. The catch exists
        // only because the exception is declared.
        try {
            subscribeAndWaitForFlush(evt, false, false, null, false);
        }
        catch (EInvalidTTLException ittle) {
            // impossible
            BrokerComponent.getComponentContext().logMessage(ittle, 2);
        }

    }

    /**
     * Subscribe the given subscriber to the subject specified in the given
     * event and wait for subscribe event to be flushed to disk.
     * 
     * @param evt
     *                       The local subscribe event       
     * @param checkTTL
     *                       boolean, check time-to-alive if true
     * @param skipSecurityChecks
     *                       true to skip the security check.
     * 
     * @exception EInvalidSubjectSyntax
     *                            if the subject specified in the event has a
     *                            syntax that is improper
     * @exception EInvalidTTLException
     * @exception EClientNotRegistered
     *                            if the client with the ID specified in the
     *                            event is not registered with the
     *                            AgentRegistrar
     * @exception ESecurityPolicyViolation
     *                            if the security policy associated with this
     *                            subscriber does not allow the subscription.
     * @throws ParseException
     * @throws EOldVirtualClockException
     * @throws TokenMgrError
     */
    public void subscribeAndWaitForFlush(SubscribeEvt evt,
                                         boolean checkTTL,
                                         boolean skipSecurityChecks, Boolean unfiltered) 
                    throws EInvalidSubjectSyntax,
                                                   EClientNotRegistered,
                                                   ESecurityPolicyViolation,
                                                   EInvalidTTLException,
                                                   ParseException, TokenMgrError,
                                                   EOldVirtualClockException,
                                           InterruptedException {
        // This overload passes propagate_for_cwads false. The plain subscribe path passes true.
        subscribeAndWaitForFlush(evt, checkTTL, skipSecurityChecks, unfiltered, false);
    }

    /**
     * Subscribe the given subscriber to the subject specified in the given
     * event and wait for subscribe event to be flushed to disk.
     * 
     * @param evt
     *                       The local subscribe event       
     * @param checkTTL
     *                       boolean, check time-to-alive if true
     * @param skipSecurityChecks
     *                       true to skip the security check.
     * @param unfiltered
     * @param propagate_for_cwads
     *              true propagates the CWADS information. 
     * @throws InterruptedException
     * 
     * @exception EInvalidSubjectSyntax
     *                            if the subject specified in the event has a
     *                            syntax that is improper
     * @exception EInvalidTTLException
     * @exception EClientNotRegistered
     *                            if the client with the ID specified in the
     *                            event is not registered with the
     *                            AgentRegistrar
     * @exception ESecurityPolicyViolation
     *                            if the security policy associated with this
     *                            subscriber does not allow the subscription.
     * @throws ParseException
     * @throws EOldVirtualClockException
     * @throws TokenMgrError
     */
    public void subscribeAndWaitForFlush(SubscribeEvt evt,
                                         boolean checkTTL,
                                 boolean skipSecurityChecks,
                                 Boolean unfiltered,
                                         boolean propagate_for_cwads) 
                                 throws EInvalidSubjectSyntax,
                                                   EClientNotRegistered,
                                                   ESecurityPolicyViolation,
                                                   EInvalidTTLException,
                                                   ParseException, TokenMgrError,
                                                   EOldVirtualClockException,
                                     InterruptedException {
        subscribeInternal(evt, checkTTL, skipSecurityChecks, unfiltered, propagate_for_cwads);
        // This runs only after subscribeInternal has released the client lock and the subscription
        // mutex, so a caller blocks on the flush without holding either. If the event is not
        // logged and not replicated, there may be nothing to wait for.
        getLogManager().waitForFlush(evt);
    }

    /**
     * Subscribe a subscriber to the subject specified in the given event
     * 
     * @param evt
     *                           The local subscribe event   
     * 
     * @exception EInvalidSubjectSyntax
     *                            if the subject specified in the event has a
     *                            syntax that is improper
     * @exception EClientNotRegistered
     *                            if the client with the ID specified in the
     *                            event is not registered with the
     *                            AgentRegistrar
     * @exception ESecurityPolicyViolation
     *                            if the security policy associated with this
     *                            subscriber does not allow the subscription.
     * @throws ParseException
     * @throws EOldVirtualClockException
     * @throws TokenMgrError
     */
    public void subscribe(SubscribeEvt evt) 
                    throws EInvalidSubjectSyntax,
                                           EClientNotRegistered,
                    ESecurityPolicyViolation,
                    ParseException, TokenMgrError,
                    EOldVirtualClockException {
            try {
                // checkTTL is false here, so EInvalidTTLException is not expected; it is only
                // logged.
                subscribe(evt, false, false, null);
            }
            catch (EInvalidTTLException ittle) {
                // impossible
                BrokerComponent.getComponentContext().logMessage(ittle, 2);
            }
    }

    /**
     * Subscribe a subscriber to the subject specified in the given event
     * 
     * @param evt
     *                       The local subscribe event 
     * @param checkTTL
     *                       boolean, check time-to-alive if true
     * 
     * @exception EInvalidSubjectSyntax
     *                            if the subject specified in the event has a
     *                            syntax that is improper
     * @exception EInvalidTTLException
     * @exception EClientNotRegistered
     *                            if the client with the ID specified in the
     *                            event is not registered with the
     *                            AgentRegistrar
     * @exception ESecurityPolicyViolation
     *                            if the security policy associated with this
     *                            subscriber does not allow the subscription.
     * @throws ParseException
     * @throws EOldVirtualClockException
     * @throws TokenMgrError
     */
    public void subscribe(SubscribeEvt evt, boolean checkTTL)
    throws EInvalidTTLException, EInvalidSubjectSyntax, EClientNotRegistered, ESecurityPolicyViolation, ParseException, TokenMgrError, EOldVirtualClockException {
        subscribe(evt, checkTTL, false, null);
    }

    /**
     * Subscribe a subscriber to the subject specified in the given event
     * 
     * @param evt
     *                       The local subscribe event 
     * @param checkTTL
     *                       boolean, check time-to-alive if true
     * @param skipSecurityChecks
     *                       true to skip the security check.
     * 
     * @exception EInvalidSubjectSyntax
     *                            if the subject of the message has a syntax
     *                            that is improper
     * @exception EInvalidTTLException
     * @exception EClientNotRegistered
     *                            if the client with the ID specified in the
     *                            event is not registered with the
     *                            AgentRegistrar
     * @exception ESecurityPolicyViolation
     *                            if the security policy associated with this
     *                            subscriber does not allow the subscription.
     * @throws ParseException
     * @throws EOldVirtualClockException
     * @throws TokenMgrError
     */
    public void subscribe(SubscribeEvt evt,
                          boolean checkTTL,
                  boolean skipSecurityChecks,
                  Boolean unfiltered) 
                  throws EInvalidSubjectSyntax,
                                             EClientNotRegistered,
                                             ESecurityPolicyViolation,
                                             EInvalidTTLException,
                                             ParseException, TokenMgrError,
                                             EOldVirtualClockException {
        // Unlike subscribeAndWaitForFlush, this path passes propagate_for_cwads true and does not
        // wait for the log flush.
        subscribeInternal(evt, checkTTL, skipSecurityChecks, unfiltered, true);
    }

    private void subscribeInternal(SubscribeEvt evt,
                          boolean checkTTL,
                  boolean skipSecurityChecks,
                  Boolean unfiltered,
                          boolean propagate_for_cwads) 
                  throws EInvalidSubjectSyntax,
                                             EClientNotRegistered,
                                             ESecurityPolicyViolation,
                                             EInvalidTTLException,
                                             ParseException, TokenMgrError,
                                             EOldVirtualClockException {
        boolean newSubscription = true; // assume that it is a new subscription
        long id = evt.getClientId();
        boolean logged = evt.isLogged();
        SubscriptionInfo si = new SubscriptionInfo();
        si.m_subject = evt.getSubject();
        si.m_label = evt.getLabel();
        si.m_persistent = si.m_label.isPersistent();
        // Only persistent subscriptions are logged, and an event that came from the log is never
        // logged again.
        si.m_needsLog = si.m_persistent && (!logged);
        si.m_remoteSubscription = false;
        // The subject counts as the GS expirable subject only when it is a single subject with
        // exactly this name. Such subscriptions bypass the interbroker hooks and force the flush
        // flag on addEvent.
        si.m_gsExpirableSubject = !evt.getSubject().isMultiSubject() && evt.getSubject().getSubjectString().equals("$ISYS.GSA.expirableSubject");

        // audit information for the remote node
        String remoteNodeName = null;
        String remoteBrokerName = null;
        String remoteUserID = null;

        // The client context stays locked for the rest of the subscribe
        // operation.
        IClientContext cc = lockContext(id);

        // lockContext returns the context already locked. A null result means the client is not
        // registered; nothing was locked, so nothing needs unlocking.
        if (cc == null)
            throw new EClientNotRegistered(id);

        if (DEBUG)
            debug("Subscribing UID: " + cc.getUid() + " APPID: " + cc.getAppid() + " to " +
                  si.m_subject);

        boolean waitForStalePubDispatches = false;

        try // as lock is acquired
        {

            if (si.m_subject.hasSubjectTracking())
                throw new EInvalidSubjectSyntax("Cannot subscribe with " + "a tracked subject: " +
                                                si.m_subject);

            // The TTL is checked only when the caller asks, the label is persistent and it carries
            // an expiration. The overloads that pass checkTTL false can therefore never raise
            // EInvalidTTLException here.
            if (checkTTL && si.m_persistent && (si.m_label.getExpiration() != null) &&
                !BrokerSubscription.isValidTTL(si.m_label.getExpirationTime()))
                throw new EInvalidTTLException(si.m_label.getExpirationTime());


            boolean SMOtoNonSMODowngrade = false;
            // Both subscribe paths take the client-context lock first and this mutex second. Keep
            // that order everywhere the two are combined.
            synchronized(m_subscriptionMutex) {
                // A non-persistent subscription for a disconnected client skips this whole block.
                // No broker subscription is built or registered for it.
                if (si.m_persistent || cc.isConnected()) {
                // Events loaded from the log skip the security check, as do callers that pass
                // skipSecurityChecks.
                if (!logged) {
                    // has security policy access
                		
                	if(!skipSecurityChecks)
                        doSecurityCheck(si, cc, evt);
                }
                
                retrieveSubscriptionInfo(si, evt, cc);
                                
                // The returned flag is kept only to be handed to setupCWADSInfo below.
                SMOtoNonSMODowngrade = setupBrokerSubscription(si, evt, cc);
                                
                // This is computed after setupBrokerSubscription because it reads si.m_bs. A
                // logged event is never marked for replication only.
                si.m_needsReplicationOnly
                        = si.m_bs.isReplicateOnly() && !logged;

                // This fills the remote-node fields read below. They must be set before the
                // remote-audit lookup and before the subject-space puts.
                setupRemoteSubscription(si, cc);
                                
                if (si.m_remoteSubscription) {    
                    
                    // get information about the subscribing node
                    remoteNodeName = si.m_remoteNodeCC.getRemoteNode();
                    remoteBrokerName = RouterManager.getRemoteBrokerFromGSAppID(
                            cc.getAppid());

                    // try to find the UserID of the remote node			
                    Principal p = m_gsManager.getRemoteNodePrincipal(remoteNodeName);
                            // If the remote node has no principal, remoteUserID stays null. The
                            // audit notification then falls back to the local user ID.
                            if (p != null)
                        remoteUserID = p.getName();
                }
                
                
                // If there is an old subscription update it with the new one.

                if (si.m_oldSub != null) {
                    // A resumed subscription produces the resume notification rather than the
                    // subscribe notification.
                    newSubscription = false;
                            
                    if (DEBUG)
                        debug("BrokerSubscription FOUND already existed bs ="
                                        + si.m_bs);
                
                    // if virtual clocks are used, be sure to check that
                    // the subscribe has not already occurred

                    checkVirtualClock(si, evt);

                    // remove the expirable BS that was originally associated
                    // with this BrokerSubscription
                    if ( si.m_persistent && 
                         si.m_bs.isExpirable() && 
                                 si.m_bs.hasTTE()) {
                        // An existing expirable subscription leaves the expiration queue before
                        // the update. It is reinserted below only if it still has a TTE and
                        // remains persistent and expirable.
                        m_expSubs.remove(si.m_bs);
                                         }
                    
                    if (si.m_subject.hasGroup()) {
                        GroupSubscription gs =
                            m_groupSubs.getGroup(si.m_subject);
                                        
                        if (gs != null) {
                            // A resubscribe to a group subject resets the group's dupsOK state
                            // before the update.
                            gs.resetDupsOK();
                        }
                    }                    

                    performSubscriptionUpdate(si, evt, logged, cc);

                    if (Config.ENABLE_INTERBROKER) {
                    // The interbroker hook is not told about remote, GS expirable or
                    // durable-client subscriptions.
                    if (!si.m_remoteSubscription && !si.m_gsExpirableSubject && !cc.isDurable() ) {
                            // inform interbroker hook
                            // that there has been an update to this subscription
                        InterbrokerHook.labelUpdateEvent(si.m_bs, evt.getLabel());
                    }
                    }
                }
                else // setup a new subscription
                {
                    if (DEBUG)
                        debug("Created new BrokerSubscription. "
                                        +
                                        "Could NOT find bs = "
                                        + si.m_bs);
                            
                    // this is a new subscription. add it to the client context
                    // and put it in the subscription space
                    si.loadInfoIntoBS(evt);
                               
                    // insert subscription information in subscription space
                    // if it is a group subscription then it should go into the group subscriptions
                    // not in the regular subscription space.
                    if (!si.m_subject.hasGroup()) {
                                        
                        // All subscriptions of one remote node share a merged subscription in the
                        // subject space. Only the first broker subscription for that node puts it,
                        // so later ones do not replace it.
                        if (si.m_remoteSubscription) {
                            // only perform one put operation for a remote node
                            if (si.m_firstBrokerSubscription) {
                                m_regSub.put(si.m_subject, si.m_mergedSub);
                            }
                        }
                        else {
                            // Group subjects never enter m_regSub; they go only to m_groupSubs.
                            m_regSub.put(si.m_subject, si.m_bs);
                        }
                    }
                    else {
                        // group subscription
                        m_groupSubs.addGroupSubscription(si.m_bs);
                    }
                    
                    if (si.m_remoteSubscription
                            && si.m_firstBrokerSubscription) {                
                      // The remote node's own context likewise receives the merged subscription
                      // only once.
                      si.m_remoteNodeCC.getSubscriptions().put(si.m_subject,si.m_mergedSub);

                    }
                                 
                    // The subscribing client always records its own broker subscription, whether
                    // local or remote.
                    cc.getSubscriptions().put(si.m_subject, si.m_bs);
                    
                    if (cc.isDurable() && si.m_bs.getLabel().isPersistent()) {
                        // This durable subscription is what cc.getDurableBrokerSubscription
                        // returns in the CWADS setup below.
                        cc.setDurableBrokerSubscription(si.m_bs);
                    }
                    
                    cc.checkSpecialGroupSubscription();

                    // inform interbroker hook
                    // that there has been a new subscription
                    if (Config.ENABLE_INTERBROKER) {
                        if (!si.m_remoteSubscription && !si.m_gsExpirableSubject && !cc.isDurable()) { 
                            InterbrokerHook.subscribeEvent(si.m_bs);
                        }
                    }
                            
                }
                        
                // If the event was loaded from the log or has a TTE
                // then it should be added to the expirable subs.
                if ((logged || si.m_bs.hasTTE())
                            && si.m_persistent && si.m_bs.isExpirable())
                {
                    if (DEBUG)
                        debug("SubscribeEvt from log or db has subscription "
                                + "with Expiration.");

                            // Only events loaded from the log convert their TTL. Live
                            // subscriptions with a TTE are inserted as they are.
                            if ( logged ) 
                                si.m_bs.convertTTLtoExpirationDate();
                            m_expSubs.insert(si.m_bs);
                        }
                            
                        // CWADS data is set for JMS durables and for durable clients whose session
                        // version is below 28.
                        if (si.m_isJMSDurable || 
                           (cc.isDurable() && cc.getClientSessionVer() < 28)) {
                            
                            BrokerSubscription durbs = cc.getDurableBrokerSubscription();
                            setupCWADSInfo(si, cc, evt, durbs, si.m_gsExpirableSubject, 
                                           propagate_for_cwads, SMOtoNonSMODowngrade);
                        }
                            
                        setupGSInfo(si, evt, si.m_gsExpirableSubject);
                           
                        if (si.m_isJMSDurable && DEBUG) {
                            debug("CWADS_DEBUG: subscribe processing \n type = "
                                    + evt.type() + "\n subject = " + si.m_bs.getSubject()
                                    + "\n appid = " + cc.getAppid() + "\n bs.getDurableStrictMessageOrder : "
                                    + si.m_bs.getDurableStrictMessageOrder());
                        }
                        
                        // unfiltered modification or unfiltered subscription:
                        // a client pending reconnect has to wait for stale pub dispatches
                        if ( ( ( evt.getDurableModification( ) 
                                 & 
                                 2 ) > 0 ) ||
                                  si.m_bs.getUnfiltered() ) {
                            
                            // Only a client pending reconnect waits for stale pub dispatches;
                            // others continue at once.
                            if ( cc.isPendingReconnect() ) {                           
                                waitForStalePubDispatches = true;
                            }
                        }
                        
                        setUnfilteredFlag(si, unfiltered);
                        
                        if (si.m_needsLog || si.m_needsReplicationOnly) {
                            // The replicate-only flag is set on the event before it goes to the
                            // proxying handle and the log manager, so both see it.
                            if ( si.m_needsReplicationOnly )
                                evt.setReplicateOnly( true );
                            boolean CWADSFlush = false;
                            if ( cc != null &&
                                 InterbrokerHook.isSet() &&
                                 cc.getProxyingHandle() != null ) {
                                // hand the event to the proxying handle as well
                                cc.getProxyingHandle().addSubscribeEvt(evt);
                                // The proxying handle receives the event before it is logged. Its
                                // presence makes the second addEvent argument true.
                                CWADSFlush = true;
                            }
                                getLogManager().addEvent(evt, 
                                             ( evt.getRequest( ) != null ) || 
                                             CWADSFlush ||
                                             si.m_remoteSubscription || 
                                             si.m_gsExpirableSubject);  
                            if (DEBUG) {
                                 debug("CWADS_DEBUG: subscribe processing LOGGING subcribe evt\n type = "
                                        + evt.type() + "\n subject = " + si.m_bs.getSubject()
                                        + "\n appid = " + cc.getAppid() + "\n bs.getDurableStrictMessageOrder : "
                                        + si.m_bs.getDurableStrictMessageOrder());
                             }
                        }
                    }
                }
            // Mark this client as dirty
            if ((si.m_persistent || si.m_needsLog) && !cc.isDirty()) {
                cc.setDirty(true);
                Long ID = new Long(id);
                m_dirtyClients.put(ID, ID);
            }
        }
        finally  // lock is released
        {
            // This matches lockContext above, so every exception thrown after locking still
            // releases the client.
            cc.unlock();
        }

        // The flag is set while the client lock is held but acted on only after unlocking. The
        // wait holds the pub-dispatch lock, and the finally releases it on every path.
        if ( waitForStalePubDispatches ) {
            // wait for all prior pub dispatches to be processed
            m_msgproc.lockPubDispatch();
    
            try {
                cc.waitForPubDispatches();
            } finally {
                m_msgproc.unlockPubDispatch();
            }
        }

        // Events handed to the log or replication are not completed here; only purely local ones
        // are.
        if (!si.m_needsLog && !si.m_needsReplicationOnly)
            evt.localSubscribeDone();

        // code for generating audit notifications on subscribe;
        // 'newSubscription' tells a new subscription from a resumed one
        
        try
        {
        	// No notifications for system and SonicMQ subjects, unless temporary,
        	// nor for suppressed CWADS propagation.
        	if ( evt.getSubject().isTemporary() ||
        			!SessionConfig.isSystemSubject(evt.getSubject()) &&
        					!evt.getSubject().isSonicMQSubject() &&
        					!evt.getSuppressCWADSPropagation() )
        	{
        		String userID = null;

        		// no local user ID for a remote subscription
        		if (remoteUserID == null)
        			userID = getClient(id).getUid();

        		// determine application ID
        		String appID = getClient(id).getAppid();


        		// connectID, clientID, subscriptionName
        		String connectID = null;
        		String clientID = null;
        		String subscriptionName = null;
        		String topicName = si.m_bs.getSubject().getLookupName();

        		// connectID
        		if (!si.m_persistent)
        			connectID = SessionConfig.getConnectIDFromSubscriberAppid(appID);

                else
                {
                        // clientID and subscriptionName

                        // NOTE: ConnectionID is being determined from the
                        // chan0Appid.
        		        AgentConnection ac = cc.getConnection();
                    AgentListener al = null;
                    String chan0AppID = null;

                    if (ac != null)
                        al = ac.getAgentListener();

                    if (al != null)
                        chan0AppID = al.getChan0Appid();

                    // The connect ID is the prefix before the marker, so "abc$CONNECTION$xyz"
                    // gives "abc". If the marker is absent, indexOf returns -1 and substring
                    // throws; the catch below then drops the notification.
                    if (chan0AppID != null)
                        connectID = chan0AppID.substring(0,chan0AppID
                                .indexOf("$CONNECTION$"));

                    clientID = DurableSubscriptionUtil.getJMSClientID(appID);
                    subscriptionName = DurableSubscriptionUtil
                                          .getSubscriptionName(appID);
                        }

                        if (!newSubscription) {
                        // receiver/subscription is being resumed

                        BrokerManagementNotificationsHelper
                                .sendBrokerSubscriberResumeNotification(
                                                Config.BROKER_NAME,
                                                Config.ROUTING_NODE_NAME,
                                                userID, clientID, connectID,
                                                topicName, subscriptionName);

                    }
                    else {
                        // Broker notification: Opens receiver
                        // * Broker/Routing node/User ID on local broker that
                        // opened the receiver
                        // * Connection ID on the user ID where Receiver was
                        // opened.
                        // * Broker/Routing node/User ID on remote node that
                        // opened receiver.

                        BrokerManagementNotificationsHelper
                                .sendBrokerSubscribeNotification(
                                                Config.BROKER_NAME,
                                                Config.ROUTING_NODE_NAME, userID,
                                                clientID, connectID, topicName,
                                                subscriptionName, remoteNodeName,
                                                remoteBrokerName, remoteUserID);
                        }

                        if (DEBUG) {
                            System.out.println("AR.subscribeInternal: userID = "
                                + userID + ", appID = " + appID + ", connectID = "
                                + connectID + ", subscriptionName = "
                                + subscriptionName + ", subject = " + si.m_subject);
                        }
                    }
                }
                catch (Exception e)
                {
                	if (DEBUG)
                		System.out.println("Exception while attempting to " +
                				"send open receiver notification...");
                }

                if (DEBUG)
                    debug("subscribe done");
            }

    public void recoverSubscribe(SubscribeEvt evt, Boolean unfiltered, boolean onStandby)
    throws EClientNotRegistered, EOldVirtualClockException, EInvalidSubjectSyntax, ParseException
    {
        long id = evt.getClientId();
        SubscriptionInfo si = new SubscriptionInfo();
        si.m_subject = evt.getSubject();
        si.m_label = evt.getLabel();
        si.m_persistent = si.m_label.isPersistent();
        si.m_remoteSubscription = false;
        si.m_gsExpirableSubject = evt.getSubject().equals("$ISYS.GSA.expirableSubject");
                        

        if (DEBUG)
            debug("subscribing client " + id + " to " +
                  si.m_subject);

        IClientContext cc = lockContext(id);		

        if (cc == null)
            throw new EClientNotRegistered(id);

        try // with the lock held
        {     
            synchronized(m_subscriptionMutex) {      
                // During recovery on standby, a replicate-only, XOnce, non-system subscription is
                // also rebuilt even if the client is not connected.
                if (si.m_persistent || cc.isConnected() 
                        || (onStandby && evt.isReplicateOnly() && cc.isXOnce() && 
                                !SessionConfig.isSystemSubject( si.m_subject ))) 
                   {
                    retrieveSubscriptionInfo(si, evt, cc);
                    
                    boolean SMOtoNonSMODowngrade = setupBrokerSubscription(si, evt, cc);
                        
                    setupRemoteSubscription(si, cc);                    
                    
                    // If there is an old subscription update it with the new one.
                                 
                    if (si.m_oldSub != null)
                    {    
                        if (DEBUG) {
                            debug("BrokerSubscription FOUND already existed bs ="
                                        + si.m_bs);
                        }
                        

                        // if virtual clocks are used, be sure to check that
                        // the subscribe has not already occurred
                        
                        try {
                            checkVirtualClock(si, evt);
                        }
                        catch(EOldVirtualClockException eovce) {
                            // An old virtual clock during recovery ends the call quietly. The
                            // finally still unlocks the client, but the dirty marking and
                            // localSubscribeDone below are skipped.
                            return;
                        }
                                
                        // remove the expirable BS that was originally associated
                        // with this BrokerSubscription
                        if ( si.m_persistent && 
                            si.m_bs.isExpirable() && 
                                       si.m_bs.hasTTE()) {
                            m_expSubs.remove(si.m_bs);                	
                                    }
                        
                        // Recovery always treats the event as logged when updating.
                        performSubscriptionUpdate(si, evt, true, cc);
                    }
                    else {
                        if (DEBUG) {
                            debug("Created new BrokerSubscription. "
                                            +
                                            "Could NOT find bs = "
                                            + si.m_bs);
                        }
                                
                        // this is a new subscription. add it to the client context
                        // and put it in the subscription space
                        si.loadInfoIntoBS(evt);
                        
                        if (si.m_remoteSubscription
                                && si.m_firstBrokerSubscription) {                
                            // As in subscribeInternal, the merged remote subscription is added to
                            // the remote node only for the first broker subscription.
                            addRecoveredSubscription(si.m_remoteNodeCC.getId(), si.m_mergedSub, false);

                        }
                        
                        addRecoveredSubscription(cc.getId(), si.m_bs, Config.ENABLE_INTERBROKER &&
                            !si.m_remoteSubscription && !si.m_gsExpirableSubject);
                    }
                
                    // Expirable subscriptions are added to the expirable subs.
                    if (si.m_persistent && si.m_bs.isExpirable())
                    {
                        if (DEBUG)
                            debug("SubscribeEvt from log or db has subscription "
                                    + "with Expiration.");
                        
                        // On standby, only subscriptions with a TTE enter the queue, without TTL
                        // conversion. Off standby, every persistent expirable one is converted and
                        // inserted.
                        if (!onStandby || si.m_bs.hasTTE()) {
                            if (!onStandby)
                            si.m_bs.convertTTLtoExpirationDate();
                            m_expSubs.insert(si.m_bs);
                        }
                    }
                        // Recovery reads the durable subscription from the recovered set and
                        // passes propagate_for_cwads false, so no proxy-handle work is done.
                        if (cc.isDurable()) {         
                        BrokerSubscription durbs = getRecoveredDurableBrokerSubscription(cc.getId());                       
                        setupCWADSInfo(si, cc, evt, durbs, si.m_gsExpirableSubject, false, SMOtoNonSMODowngrade);
                        }
                            
                        setupGSInfo(si, evt, si.m_gsExpirableSubject);
                            
                        if (si.m_isJMSDurable && DEBUG) {
                            debug("CWADS_DEBUG: subscribe processing \n type = "
                                    + evt.type() + "\n subject = " + si.m_bs.getSubject()
                                    + "\n appid = " + cc.getAppid() + "\n bs.getDurableStrictMessageOrder : "
                                    + si.m_bs.getDurableStrictMessageOrder());
                        }
                        setUnfilteredFlag(si, unfiltered);
                    }
                }
                // Mark this client as dirty
                if (si.m_persistent && !cc.isDirty())
                {
                    cc.setDirty(true);
                    Long ID = new Long(id);
                    m_dirtyClients.put(ID,ID);
                }
            }
        finally // lock is released
        {
            cc.unlock();
        }

        // Unlike subscribeInternal, recovery always completes the event locally, except after the
        // early return above.
        evt.localSubscribeDone();

        if (DEBUG)
            debug("subscribe done");
    }

    /**
     * Only JMS durables are changed, and an explicit unfiltered value always wins. With none
     * given, a non-null selector that is empty or evaluated at the broker sets false, and only on
     * a new durable. A null selector, or a non-empty one not at the broker, sets true.
     */
    private void setUnfilteredFlag(SubscriptionInfo si, Boolean unfiltered) {
        if (si.m_isJMSDurable) {
            if (unfiltered == null) {
                String selectorString = si.m_bs.getSelectorString();
                if (selectorString != null
                        && (selectorString.length() <= 0 || si.m_isSelectorAtBroker)) {
                    // set the unfiltered false only for the newly created durables
                    if (si.m_oldSub == null) {
                        // An existing durable with such a selector keeps its earlier unfiltered
                        // flag.
                        si.m_bs.setUnfiltered(false);
                    }
                } else
                    si.m_bs.setUnfiltered(true);
            } else
                si.m_bs.setUnfiltered(unfiltered.booleanValue());
        }
    }
    
    
    /**
     * Work is done only with interbroker enabled, and only for local subscriptions that are not
     * the GS expirable subject.
     */
    private void setupCWADSInfo(SubscriptionInfo si, IClientContext cc, SubscribeEvt evt, BrokerSubscription durbs, boolean gsExpirableSubject, 
                                boolean propagate_for_cwads, boolean SMOtoNonSMODowngrade) {
        if (Config.ENABLE_INTERBROKER) {
            if (!si.m_remoteSubscription && !gsExpirableSubject) {
                if (DEBUG) {
                    debug("CWADS_DEBUG: processing subscribe Update \n type = "
                            + evt.type() + "\n subject = " + si.m_bs.getSubject() + "\n appid = " + cc.getAppid());
                }
                
                // The creation time is copied whether or not propagation happens below.
                if ( durbs != null )
                    durbs.setCreationTime( evt.getCreationTime() );

                if (propagate_for_cwads && !evt.getSuppressCWADSPropagation() 
                    && durbs != null && cc.isConnected()) {
                    try {
                        // The proxy lock is held while the active, previous and restoring brokers
                        // are read. The finally releases it.
                        cc.getProxyingHandle().lockProxy();

                        // Above state 2 the active broker is not set. With DEBUG_UNEXPECTED on,
                        // the skip is logged as a warning.
                        if (cc.getState() <= 2)
                            cc.setCWADSActiveBroker(cc, SMOtoNonSMODowngrade);

                        else if (DEBUG_UNEXPECTED)
                            BrokerComponent.logMessage(new EAssertFailure("Skipping setCWADSActiveBroker for " + cc.getUid() + "/" + cc.getAppid() + " in state: " + cc.getState()),
                                    BrokerComponent.getLevelWarning());
                    
                        IClientContext previousCC = cc.getCWADSPreviousBroker();

                            if (previousCC != null) {
                              evt.setPreviousBrokerCID(previousCC.getId());
                            } else {
                              // -1L marks the absence of a previous broker, and likewise of a
                              // restoring broker below.
                              evt.setPreviousBrokerCID(-1L);
                            }

                        IClientContext rbcc = cc.getCWADSRestoringBroker();

                        if (rbcc != null) {
                          evt.setRestoreToBrokerCID(rbcc.getId());
                        } else
                            evt.setRestoreToBrokerCID(-1L);
                    } finally {
                        cc.getProxyingHandle().unlockProxy();
                    }
                }
            }
        }
    }
	
    /**********************************************************************
     * Applies an update to an existing subscription.
     **********************************************************************/
    private void performSubscriptionUpdate(SubscriptionInfo si, 
                                           SubscribeEvt evt, 
                                           boolean logged, 
                                           IClientContext cc) 
        throws ParseException, EInvalidSubjectSyntax 
    {
    
        if (!si.m_bs.getLabel().equals(si.m_label)) {
            if (DEBUG) { debug("Label is different for bs = "+si.m_bs); }
            // A non-persistent request that replaces a persistent label outside a logged path sets
            // m_needsLog. This must be decided before setLabel, because the old label's
            // persistence cannot be read afterwards.
            if (!si.m_persistent && si.m_bs.getLabel().isPersistent() && 
                !logged) {
                si.m_needsLog = true;
            }
            si.m_bs.setLabel(si.m_label);
        }
        si.m_bs.setTTE(si.m_TTE);

        si.m_isOldSelectorAtBroker = si.m_oldSub.getSelectorAtBroker();
        // When both the old and new selectors are evaluated at the broker, empty vectors are
        // handed to setMessageSelectors, which fills them with the added and removed selectors. In
        // every other case they keep whatever they already held, which may be null.
        if (si.m_isSelectorAtBroker && si.m_isOldSelectorAtBroker) {
            si.m_addedSelectors = new Vector(1);
            si.m_removedSelectors = new Vector(1);
        }
        si.m_bs.setMessageSelectors(si.m_selectors, si.m_addedSelectors, 
                                    si.m_removedSelectors);
        // if selectors at broker are the same, set selector to ""
        // if we don't there will be problems on recompute
        if (si.m_isSelectorAtBroker && si.m_isOldSelectorAtBroker &&
            si.m_selectors == null && si.m_removedSelectors.size() > 0)
        {
            // An emptied selector list is reported as the single entry "", which stands for no
            // selector.
            si.m_addedSelectors.clear();
            si.m_addedSelectors.addElement("");
        }
        si.m_bs.setSelectorAtBroker(si.m_isSelectorAtBroker);
        si.m_bs.setVirtualClock(si.m_vc);
        
        si.m_bs.setCreationTime(evt.getCreationTime());
        if (evt.getDurableModification() != 0) {
            // This map is non-null only until redeliverSubscriptions runs. Until then, the moved
            // subscription is re-keyed in the client's RecoveredSubscriptions instead of the live
            // subscription tables.
            if (m_recoveredSubscriptions != null) {
                RecoveredSubscriptions subs = 
                    (RecoveredSubscriptions)
                    m_recoveredSubscriptions.get(new Long(cc.getId()));
                subs.removeSubscription(si.m_oldSubject);
                si.m_bs.setSubject(evt.getSubject());
                subs.addSubscription(si.m_bs, false);
            } else { 
                // replace subscriptions in subscriptions hashtable
                si.m_bs.setSubject(evt.getSubject());
                Hashtable subs = cc.getSubscriptions();
                // The new subject is put and the old one removed under a single lock on the table.
                synchronized (subs) {
                    subs.put(evt.getSubject(), si.m_bs);
                    subs.remove(si.m_oldSubject);
                }
                // Only a durable client with a persistent label has its durable subscription
                // reference moved to the modified subscription.
                if (cc.isDurable() && si.m_label.isPersistent()) {
                    cc.setDurableBrokerSubscription(si.m_bs);
                }
                // Group subjects are re-keyed through m_groupSubs along with the added and removed
                // subjects. Other subjects are removed from and added to m_regSub under its lock.
                if (si.m_oldSubject.hasGroup()) {
                    m_groupSubs.groupSubjectModified(si.m_oldSubject, 
                                                     si.m_bs, 
                                                     evt.getAddedSubject(), 
                                                     evt.getRemovedSubject());
                } else {
                    synchronized (m_regSub) {
                        m_regSub.removeSubscription(si.m_oldSubject, cc);
                        m_regSub.put(evt.getSubject(), si.m_bs);
                    } 
                }
            }
        }
    } 
    
    /**********************************************************************
     * Rejects an event whose virtual clock is staler than the subscription's
     **********************************************************************/
    private void checkVirtualClock(SubscriptionInfo si, SubscribeEvt evt) 
        throws EOldVirtualClockException 
    {
        GSVirtualClock currentVc = si.m_bs.getVirtualClock();
        // If either clock is null, the check is skipped. A negative compareTo means the event's
        // clock is older than the one already stored, so the event is rejected with error code
        // -25.
        if (si.m_vc != null && currentVc != null && 
            si.m_vc.compareTo(currentVc) < 0)
        {
            evt.setErrorCode(-25);
            throw new EOldVirtualClockException("Virtual clock:" + si.m_vc + 
                                             " staler than:" + currentVc);
        }
    }

    /**********************************************************************
     * Retrieves subscription info from the event
     **********************************************************************/
    private void retrieveSubscriptionInfo(SubscriptionInfo si, 
                                          SubscribeEvt evt, 
                                          IClientContext cc) 
    {
        // Only GS events mark the subscription as remote and carry a virtual clock. Plain
        // SubscribeEvts leave the selector fields in si unchanged.
        if (evt instanceof GSSubscribeEvt) {
            si.m_remoteSubscription = true;
            GSSubscribeEvt sEvt = (GSSubscribeEvt)evt;
            si.m_selectors = sEvt.getMessageSelectors();
            si.m_isSelectorAtBroker = sEvt.getSelectorAtBroker();
            si.m_vc = sEvt.getVirtualClock();
        }
        else if (evt instanceof SubscribeEvtForSelector) {
            SubscribeEvtForSelector sEvt = (SubscribeEvtForSelector)evt;
            si.m_selectors = sEvt.getMessageSelectors();
            si.m_isSelectorAtBroker = sEvt.getSelectorAtBroker();
        }
        si.m_TTE = evt.getTTE();
        // A subscription counts as a JMS durable only when it is persistent and the client is
        // durable.
        if (si.m_persistent && cc.isDurable()) { 
            si.m_isJMSDurable = true;
        }
    } 

    /**********************************************************************
     * Looks up or creates the broker subscription. Returns true if a
     * durable subscription is downgraded from strict message order.
     **********************************************************************/
    private boolean setupBrokerSubscription(SubscriptionInfo si, 
                                            SubscribeEvt evt, 
                                            IClientContext cc) 
    {
        boolean SMOtoNonSMODowngrade = false;
        si.m_mergedSub = null;
        // There are four lookup sources: recovered or live tables, crossed with by-subject (when
        // the durable modification is 0) or the client's single durable subscription. When nothing
        // is found, m_oldSub stays null, m_oldSubject is not set, and a new BrokerSubscription is
        // created.
        if (m_recoveredSubscriptions != null) {
            if (evt.getDurableModification() == 0) {
                si.m_bs = getRecoveredSubscription(cc.getId(), si.m_subject);
            } else {
                si.m_bs = getRecoveredDurableBrokerSubscription(cc.getId());
            }
        } else if (evt.getDurableModification() == 0) {
            si.m_bs =
                cc.getSubscriptions().get(si.m_subject);
        } else {
            si.m_bs = cc.getDurableBrokerSubscription();
        }
        si.m_oldSub = si.m_bs;
        si.m_firstBrokerSubscription = false; 
        if (si.m_oldSub != null) {
            si.m_oldSubject = si.m_oldSub.getSubject();
        }
        
        if (si.m_bs == null) {
            si.m_bs = new BrokerSubscription(cc, si.m_subject, si.m_label);
        }
        
        si.m_bs.setFlowToDisk(evt.getFlowToDisk());

        // System subjects set flow-to-disk on the subscription only, never on the client.
        if (!SessionConfig.isSystemSubject(si.m_subject)) {
            cc.setFlowToDisk(evt.getFlowToDisk());
        }
        
        if (si.m_isJMSDurable) {
            // The downgrade flag is set only when the old subscription had strict message order
            // and the event turns it off. A subscription that is new or was already non-SMO never
            // reports a downgrade.
            if (si.m_oldSub != null && 
                si.m_oldSub.getDurableStrictMessageOrder() && 
                si.m_oldSub.getDurableStrictMessageOrder() != 
                evt.getDurableStrictMessageOrder()) 
            {
                SMOtoNonSMODowngrade = true;
            }
            if(DEBUG) { debug("setupBrokerSubscription bs.setDurableStrictMessageOrder evt.getDurableStrictMessageOrder(): "+evt.getDurableStrictMessageOrder()); }
            si.m_bs.setDurableStrictMessageOrder(
                                             evt.getDurableStrictMessageOrder());
        }
        return SMOtoNonSMODowngrade;
    }
    
    /**********************************************************************
     * Checks whether we're allowed to subscribe to the given subject
     **********************************************************************/
    private void doSecurityCheck(SubscriptionInfo si, 
                                 IClientContext cc, 
                                 SubscribeEvt evt) 
        throws EUnauthorizedClient 
    {
        final ClientSecurityContext csc = cc.getCSC();
        if (Config.ENABLE_ACCESS_MEDIATION) {
            // If permission 2 is denied, a queue browser gets a second check against permission 8.
            // Any other client fails with error code -7.
            if (!Authorize.checkPermission(cc.getPrincipal(), 
                                           si.m_subject, 
                                           2)) 
            {
                if (!cc.isQueueBrowser()) {
                    evt.setErrorCode(-7);
                    throw new EUnauthorizedClient();
                }
                else if (!Authorize.checkPermission(cc.getPrincipal(), 
                                                    si.m_subject, 
                                                    8))
                {
                    evt.setErrorCode(-7);
                    throw new EUnauthorizedClient();
                }
            }
            // Guaranteed subscriptions to system subjects also need permission 4; failing that
            // check gives error code -8.
            if (si.m_label.isGuaranteed() && 
                SessionConfig.isSystemSubject(si.m_subject) &&
                !Authorize.checkPermission(cc.getPrincipal(), 
                                           si.m_subject, 
                                           4))
            {
                evt.setErrorCode(-8);
                throw new EUnauthorizedClient();
            }
        } else if (si.m_label.isGuaranteed() && csc.isAnonymous() && 
                   SessionConfig.isSystemSubject(si.m_subject)) 
        {
            evt.setErrorCode(-8);
            throw new EUnauthorizedClient();
        }
    } 
    
    /**********************************************************************
     * Sets up GS related information, if needed
     **********************************************************************/
    private void setupGSInfo(SubscriptionInfo si, 
                             SubscribeEvt evt, 
                             boolean gsExpirableSubject) 
    {
        
        // only do GS stuff if we have a gsmanager, and if the old subject
        // isn't a gs expirable subject
        if (getGSManager() != null && !gsExpirableSubject) {
            if (si.m_oldSub == null) { // new subscription
                // For a new subscription, broker selectors leave the added list null. Without
                // them, the added list is [""] and nothing is removed.
                if (si.m_isSelectorAtBroker) {
                    si.m_addedSelectors = null;
                } else {
                    // no selector
                    si.m_addedSelectors = new Vector(1);
                    si.m_addedSelectors.addElement("");
                }
                si.m_removedSelectors = null;
            } else { // the subscription preexisted
                if (si.m_isSelectorAtBroker) {
                    // A switch to broker selectors removes the "" no-selector entry.
                    if (!si.m_isOldSelectorAtBroker) {
                        si.m_addedSelectors = null;
                        si.m_removedSelectors = new Vector(1);
                        si.m_removedSelectors.addElement("");
                    } 
                    // else, nothing to do -- elements are the same
                } else {
                    // A switch away from broker selectors adds "" and removes each old selector
                    // string, or "" when the old one had none. This overwrites m_selectors with
                    // the old strings.
                    if (si.m_isOldSelectorAtBroker) {
                        si.m_addedSelectors = new Vector(1);
                        si.m_addedSelectors.addElement("");
                        si.m_selectors = si.m_bs.getSelectorStrings();
                        if (si.m_selectors != null) {
                            si.m_removedSelectors = 
                                new Vector(si.m_selectors.length);
                            for (int ii = 0; ii < si.m_selectors.length; ii++) {
                                si.m_removedSelectors.addElement(si.m_selectors[ii]);
                            }
                        } else {
                            si.m_removedSelectors = new Vector(1);
                            si.m_removedSelectors.addElement("");
                        }
                    } else {
                        // When neither the old nor the new selector is at the broker, the added
                        // list is empty and the removed list is null.
                        si.m_addedSelectors = new Vector(1);
                        si.m_removedSelectors = null;
                    } // done with old selector
                } // done with added selector
            }
            // add subscription info to GS Manager
            getGSManager().globalSubscribe(si.m_bs,
                                           si.m_oldSub == null, 
                                           evt.getSuppressNotification(),
                                           si.m_addedSelectors,
                                           si.m_removedSelectors,
                                           evt.getAddedSubject(), 
                                           evt.getRemovedSubject());
        }
    }

    /**********************************************************************
     * Sets up subscription information for remote subscriptions.
     **********************************************************************/
    private void setupRemoteSubscription(SubscriptionInfo si, 
                                         IClientContext cc) 
    {
        if (si.m_remoteSubscription) {
            try {
                // An unregistered remote GS client is not an error here: the exception is
                // swallowed and a new remote node context is created below.
                si.m_remoteNodeCC =
                    getClient(m_routerMgr.getRemoteNodeGSClientID
                              (cc.getRemoteNode()));
            } catch (EClientNotRegistered ex) {}
            if (si.m_remoteNodeCC == null) {
                si.m_remoteNodeCC =
                    getGSManager().createRemoteNodeCC(cc.getRemoteNode());
            }
            if (m_recoveredSubscriptions != null) {
                si.m_mergedSub = (MergedBrokerSubscription)
                    getRecoveredSubscription(si.m_remoteNodeCC.getId(), 
                                             si.m_subject);
            } else {                    
                si.m_mergedSub = (MergedBrokerSubscription) 
                    si.m_remoteNodeCC.getSubscriptions().get(si.m_subject);
            }
            if (si.m_mergedSub == null) { 
                // setup the merged subscription
                Label mLab = (Label)si.m_label.clone();
                mLab.setGuaranteed(false); 
                mLab.setPersistent(false);
                si.m_mergedSub =
                    new MergedBrokerSubscription(si.m_remoteNodeCC,
                                                 si.m_subject, mLab); 
                si.m_mergedSub.setSelectorAtBroker(true);
                m_gsManager.allocateGSTracker(si.m_mergedSub);
            } 
            // m_firstBrokerSubscription takes the result of adding this subscription to the merged
            // one.
            si.m_firstBrokerSubscription =
                si.m_mergedSub.addSubscription(si.m_bs); 
        } // if m_remoteSubscription
    } 


	public void redeliverSubscriptions() 
    {
        if (m_recoveredSubscriptions.size() > 0) {
            Iterator iter = m_recoveredSubscriptions.values().iterator();
            while (iter.hasNext()) {
                RecoveredSubscriptions rsubs =
                    (RecoveredSubscriptions)iter.next();
                rsubs.redeliverSubscriptions();
            }
        }
        // Call this at most once. Setting the map to null switches the subscribe paths to the live
        // tables, and a second call would fail at size().
        m_recoveredSubscriptions = null;
    } 


	/**********************************************************************************
	 * Returns the client contexts of all registered durable subscribers.
	 **********************************************************************************/
	public Vector getCWADSContexts(String subject)
	{
		IClientContext cc   = null;
		String appID        = null;
		Enumeration enu     = null;
		
		Vector durablesubs = new Vector();
		
		// Only the enumeration is obtained under the lock; the walk over it happens outside the
		// lock.
		synchronized(m_regCl)
		{ enu = m_regCl.elements(); }
		
		try{
			while (enu.hasMoreElements()) 
			{
				cc = (IClientContext)enu.nextElement();
				appID = cc.getAppid();
				if(DEBUG) debug("CWADS_DEBUG: getCWADSContexts found DS \n"
					+ " appid = " + cc.getAppid() + "\n"
					+ " uid = " + cc.getCSC().getUid() + "\n" 
					+ " active = " + cc.getCWADSActiveBroker()
				);
				// A client counts as a durable subscriber when its app id starts with "$DURABLE$".
				if (!appID.startsWith("$DURABLE$")) {
					continue;   // not durable
				} // if
				if (DEBUG) {
					debug("CWADS_DEBUG: getCWADSContexts DS " + appID + " is CWADS available");
				}
				durablesubs.add(cc);
			} // while
			
		} catch (Exception e) {
			// Any failure logs the exception and returns an empty vector, never a partial one.
			BrokerComponent.getComponentContext().logMessage(e, 2);
			durablesubs.removeAllElements();
		}
		
		return durablesubs;
	} // getCWADSContexts
     
	/**************************************************************************
	 * Get a reference to the subject space for this AgentRegistrar instance. 
     **************************************************************************/
    public AgentSubjectSpace getSubjectSpace() 
    {
	    return m_regSub;
    } // getSubjectSpace

    /**************************************************************************
     * Removes an external user from the security bean cache.
     * 
     * @param uidToRemoveFromCache
     * @return true if the user was deleted
     **************************************************************************/
    public final boolean removeExternalUserFromSecBean
        (String uidToRemoveFromCache)
    {
        try{
            // The method returns false without changing anything when security is off, there is no
            // security bean, the uid is blank, the user is unknown or internal, or the user exists
            // only because of ACL entries.
            if (!Config.ENABLE_SECURITY)  {
                return false; 
            }
    
            if (m_secBean == null) { 
                return false; 
            }
    
            if (uidToRemoveFromCache == null || 
                uidToRemoveFromCache.trim().length() == 0) 
            {
                return false;
            }
            
            ProgressPasswordUser user = 
                m_secBean.getUser(uidToRemoveFromCache);
            if (user == null) {
                return false;  // user does not exist
            }
            if (user.isInternalPrincipal()) {
                return false;// do not remove internal users 
            }
            if (user.isCreatedDueToACLEntry()) {// an external user 
                //which exists only because of ACL entries
                return false;
            }
            
            HashMap groupMap = null;
            ExternalDomainAuthSPIConfig authConfig = 
                getExternalDomainAuthSPIConfig();
            if (authConfig != null) { 
                groupMap = authConfig.getGroupMap();
               
            }
            
            ArrayList externalGroups = user.getExternalGroups(); 
            // Group membership is touched only when a non-empty group map is configured and the
            // user's external group list is non-null and empty. "PUBLIC" is always among the
            // groups visited.
            if (groupMap != null && groupMap.size() != 0) {
                if (externalGroups != null && externalGroups.size() == 0){
                    //user has no external groups
                    //so we will remove them from internal groups 
                    //that map to external groups 
                    
                    ArrayList internalGroupsToRemoveFrom = new ArrayList();
                    internalGroupsToRemoveFrom.add("PUBLIC"); 
                    Iterator i = groupMap.keySet().iterator();
                    while (i.hasNext()) {
                        String internalGroupName = (String)i.next();
                        String values =
                            (String)groupMap.get(internalGroupName);
                        if (values == null) {
                            continue;
                        }
                        StringTokenizer st =
                            new StringTokenizer(values, ",", false); 
                        String s = null;
                        while(st.hasMoreTokens()) {
                            s = st.nextToken();
                            if (s == null) {
                                continue;
                            }
                            if(externalGroups.contains(s)) {
                                //add to list
                                internalGroupsToRemoveFrom.add(
                                                               internalGroupName);
                            }
                        }//while tokens
                    }//while
                    Iterator iter = internalGroupsToRemoveFrom.iterator(); 
                    while (iter.hasNext()) {
                        String groupName = (String)iter.next();
                        ProgressGroup group = 
                            m_secBean.getGroup(groupName);
                        if (group != null) {
                            Enumeration enumeration = group.members(); 
                            while (enumeration.hasMoreElements()) {
                                Object element = enumeration.nextElement(); 
                                if (element instanceof ProgressPasswordUser) {
                                    ProgressPasswordUser groupMember = 
                                        (ProgressPasswordUser)element;
                                    // Only a non-internal, non-ACL member with the same name as
                                    // the user leads to a removal.
                                    if (!groupMember.isInternalPrincipal() &&
                                        groupMember.getName().equals(
                                                             user.getName()) &&
                                        !groupMember.isCreatedDueToACLEntry())
                                    {
                                        group.removeMember(user);
                                    }
                                }
                            }//while
                        }
                    }//while 
                }//if
            }//if
            try {
                m_secBean.delUser(uidToRemoveFromCache); 
                return true;
            } catch (IOException ioe) {
                //it is possible that we actually deleted the user from
                // internal groups but could not delete the user from 
                // u_data file
                Object[] obj = { uidToRemoveFromCache };
                String s = 
                    // Security.user.delFailed = Error encountered in removing {0} from secBean.
                    prMessageFormat.format(prAccessor.getString("STR364"), obj)
                    + " "+
                    ioe.getMessage();
                BrokerComponent.getComponentContext().logMessage(s, 2);
                return false; 
            }
        }
        catch (Exception e){// not too serious an error
            Object[] obj = { uidToRemoveFromCache };
            String s = 
                prMessageFormat.format(prAccessor.getString("STR364"), obj);
                                       // Security.user.delFailed = Error encountered in removing {0} from secBean.
            BrokerComponent.getComponentContext().logMessage(s, 2);
            return false; 
        }
    }
    
	/**************************************************************************
	 * Handles UnsubscribeEvt protocol messages by delegating to
	 * unsubscribe(evt, false); EUserAlreadyConnected is ignored.
     **************************************************************************/
    public final void unsubscribe(UnsubscribeEvt evt) 
        throws EClientNotRegistered, EOldVirtualClockException, 
	           InterruptedException
    {
		// EUserAlreadyConnected from the two-argument form is swallowed, so callers of this
		// overload never see it.
		try { unsubscribe(evt, false); 
		}
		catch (EUserAlreadyConnected euac)
		{
			
		}
	}

    /* Removes the client's subscription to the subject, logs it if it was
     * persistent or replicated and sends an unsubscribe notification.
     * If checkCCConnected is set, a connected client is not unsubscribed.
     */
    public final void unsubscribe(UnsubscribeEvt evt,
                                  boolean checkCCConnected)
        throws EClientNotRegistered,
               EOldVirtualClockException, InterruptedException,
               EUserAlreadyConnected, InterruptedException,
               EOldVirtualClockException,
               EClientNotRegistered
    {
        long id                                 = evt.getClientId();
        ISubject subject                        = evt.getSubject();
        boolean logged                          = evt.isLogged();
        GSVirtualClock vc                       = evt.getVirtualClock();
        boolean needsLog                        = false;
        boolean needsReplicationOnly            = false;
        boolean persistent                      = false;
        boolean remoteSubscription              = false;
        // Checked once here. When this is set, the GS manager and the interbroker hook are not
        // told of the unsubscribe.
        boolean gsExpirableSubject              = evt.getSubject().equals(
            "$ISYS.GSA.expirableSubject");
        String connectID                        = null;
        if (DEBUG) debug("unsubscribing client " + id + " from " + subject);

            // xlate id to client context reference
        IClientContext cc = lockContext(id);
        if (cc == null)
            throw new EClientNotRegistered(id);
        if (checkCCConnected && cc.isConnected()) {
            if (DEBUG) debug(new Date(System.currentTimeMillis()) +
                " cc is connected skipping unsubscribe for cc " +
                id + " from " + subject);
            // The client was locked by lockContext but the try/finally that unlocks it has not
            // started yet, so it is unlocked by hand before throwing. A connected client keeps its
            // subscription when checkCCConnected is set.
            cc.unlock();
            throw new EUserAlreadyConnected(cc.getAppid());
        }
        IClientContext remoteNodeCC             = null;
        String remoteNodeName                   = null;
        String remoteBrokerName                 = null;
        String remoteUserID                     = null;
        MergedBrokerSubscription mergedSub      = null;
            // if the last subscription from this remote node goes away
        boolean freeGSTracker                   = false;

        BrokerSubscription bs =  null;
        try {
            synchronized(m_subscriptionMutex) {
                    //GSM specific cc state sync code
                if (vc != null) {
                    GSVirtualClock currentVc = null;
                    BrokerSubscription gbs =
                        cc.getSubscriptions().get(subject);
                    if (gbs != null) {
                        currentVc = gbs.getVirtualClock();
                    }
                    if ((vc != null) && (currentVc != null)) {
                        // An event whose virtual clock is older than the stored subscription's
                        // clock is rejected; an equal or newer clock goes ahead. The throw happens
                        // inside the try, so the finally block still unlocks the client.
                        if (vc.compareTo(currentVc) < 0) {
                            throw new EOldVirtualClockException(
                                "Virtual clock:" +
                                vc + " staler than:" + currentVc);
                        }
                    }
                }
                remoteNodeName = cc.getRemoteNode();
                if ((remoteNodeName != null) &&
                    !subject.getSubjectString().equals(
                        "$ISYS.GSA.expirableSubject")) {
                    remoteSubscription = true;
                    // If the remote node's client is not registered, remoteNodeCC stays null. The
                    // subscription is still treated as remote, but no remote-side cleanup happens.
                    try {
                        remoteNodeCC = getClient(m_routerMgr.
                            getRemoteNodeGSClientID(cc.getRemoteNode()));
                        if (remoteNodeCC != null) {
                            Principal p = 
                                m_gsManager.
                                    getRemoteNodePrincipal(remoteNodeName);
                            if (p != null) {
                                remoteUserID = p.getName();
                            }
                            remoteBrokerName = RouterManager.
                                getRemoteBrokerFromGSAppID(cc.getAppid());
                        }
                    } catch (EClientNotRegistered ex) {
                        // ignore
                    }
                }
                // First remove the subscription.
                bs =
                    cc.getSubscriptions().remove(subject);

                cc.checkSpecialGroupSubscription();

                // if we deleted a valid subscription, advertise the change
                if (bs !=  null) {
                    boolean lastBrokerSubscription = false;

                    persistent = bs.getLabel().isPersistent();
                    // An event that is already logged is not logged again. Only a new unsubscribe
                    // of a persistent or replicate-only subscription is written.
                    needsLog = persistent && !logged;
                    needsReplicationOnly =
                        bs.isReplicateOnly() && !logged;

                    // If we unsubscribed from a persistent subject,
                    // and the subject contains a time to expiration,
                    // remove it from the expiration queue.
                    if (persistent && bs.isExpirable() && bs.hasTTE()) {
                        m_expSubs.remove(bs);
                    }

                    if (persistent && cc.isDurable()) {
                        cc.setDurableBrokerSubscription(null);
                    }

                    if (remoteSubscription) {
                        mergedSub = bs.getParent();
                        // If this is the last subscription from this remote
                        // subject free the tracker
                        lastBrokerSubscription = mergedSub.
                            removeSubscription(bs);
                        if (lastBrokerSubscription) {
                            freeGSTracker = true;
                            if (remoteNodeCC != null) {
                                remoteNodeCC.getSubscriptions().
                                    remove(subject);
                            }
                        }
                    }

                    // Group members are not in the subject space; they are removed from the group
                    // subscriptions after the mutex block. A remote subscription leaves the
                    // subject space only when its last merged member goes, and it is keyed by the
                    // remote node's client context.
                    if (!bs.isGroupMember()) {
                        // Remove the subscription from the subject space;
                        // a remote one only once its last subscription is gone.
                        if (remoteSubscription) {
                            if (lastBrokerSubscription) {
                                if (remoteNodeCC != null) {
                                    m_regSub.
                                        removeSubscription(subject,
                                                           remoteNodeCC);
                                }
                            }
                        } else {
                            m_regSub.removeSubscription(subject, cc);
                        }
                    }

                    cc.releasePublishersBlockedOnDbSpace();

                    if (InterbrokerHook.isSet() && !remoteSubscription &&
                        !gsExpirableSubject) {
                        if (cc.getAppid().
                            startsWith("$DURABLE$")) {
                            if (DEBUG) {
                                debug("CWADS_DEBUG: " +
                                    "processing cwads unsubscribe evt  " +
                                      "subject = " +
                                      bs.getSubject() + "\n "+
                                      "appid = " + cc.getAppid() + "\n " +
                                      "active broker = " +
                                      cc.getCWADSActiveBroker());
                            }
                            // A persistent, non-system subscription of a "$DURABLE$" client is
                            // propagated unless the event suppresses it. Other clients send a
                            // plain unsubscribe event.
                            if (!evt.getSuppressCWADSPropagation() &&
                                !SessionConfig.isSystemSubject(
                                    bs.getSubject()) &&
                                bs.getLabel().isPersistent()) {
                                InterbrokerHook.notifyCWADSEvent(
                                       102,
                                                    cc, bs);
                            }
                            // Clients with a session version below 28 have their active CWADS
                            // broker cleared under the proxy lock. The handle is read again in
                            // finally, so unlockProxy runs only if a handle is still present.
                            if (cc.getClientSessionVer() <
                                28) {
                                try {
                                    if (cc.getProxyingHandle() != null) {
                                        cc.getProxyingHandle().lockProxy();
                                        cc.setCWADSActiveBroker(null,
                                                                true);
                                    }
                                }
                                finally {
                                    if (cc.getProxyingHandle() != null) {
                                        cc.getProxyingHandle().unlockProxy();
                                    }
                                }
                            }
                        }
                        else {
                            InterbrokerHook.unsubscribeEvent(bs);
                        }
                    }
                }

                // Log it if the subject was marked as "persistent".
                if (needsLog || needsReplicationOnly) {
                    if (needsReplicationOnly) {
                        evt.setReplicateOnly(true);
                    }
                    // wait if there are any publishes that are
                    // yet to be processed
                    cc.waitForPubDispatches();

                    long seqno = getLogManager().getSeqNo();
                    getDeleteSubscriptionManager().
                        registerIdForDeletion(cc, cc.getId(), seqno,
                                              evt.isReplicateOnly());
                    getLogManager().addEvent(evt, true);
                }

                // Inform GS Subsystem that the subscription has been removed
                if (getGSManager() != null && bs != null &&
                    !gsExpirableSubject) {
                    getGSManager().
                        globalUnsubscribe(bs);
                }

                // checkUnregister runs only when a subscription was actually removed.
                if (bs != null) {
                    checkUnregister(cc);
                }
            }

            // If it is persistent, mark the client as dirty,
            // and put it in the queue for stabilization.
            if (persistent && !cc.isDirty()) {
                cc.setDirty(true);
                Long ID = new Long(id);
                m_dirtyClients.put(ID, ID);
            }
            if (bs != null) {
                if (bs.isGroupMember()) {
                    // The mutex is taken again just for the group removal, while the client stays
                    // locked.
                    synchronized (m_subscriptionMutex) {
                        m_groupSubs.removeSubscription(bs);
                    }
                }
            }
        }
        finally {
            // We're done with the client. Unlock it.
            cc.unlock();

            // Delete the database messages for the client
            // if the event was logged or replicated.
            if (needsLog || needsReplicationOnly) {
                deleteSubscriberMessages(id, cc, evt.getSeqNo(), true,
                                         evt.isReplicateOnly());
            }

            // reset the durable tracker
            if (!logged) {
                DurableCCTracker tracker =
                    getDurableManager().getDurableTracker(cc.getId());
                if (tracker != null) {
                    tracker.reset();
                }
            }
        }

        // Both locks were released above, so the remote node's table is checked again under its
        // own lock. The tracker is freed only if no subscription for the subject has reappeared
        // there since the merged entry was removed.
        if (remoteNodeCC != null) {
            if (mergedSub != null) {
                if (freeGSTracker) {
                    remoteNodeCC.lock();
                    try {
                        if (remoteNodeCC.getSubscriptions().
                            get(mergedSub.getSubject()) == null) {
                            m_gsManager.
                                freeGSTracker(mergedSub);
                        }
                    }
                    finally {
                        remoteNodeCC.unlock();
                    }
                }
            }
        }

        // and unblock its client
        if (!needsLog && !needsReplicationOnly) {
            evt.localUnsubscribeDone();
        }
        // Notify of unsubscribe.
        try {
            if (subject.isTemporary() ||
                (!SessionConfig.isSystemSubject(subject) &&
                !subject.isSonicMQSubject() &&
                    !evt.getSuppressCWADSPropagation())) {

                String userID = null;
                // userID is set only for a local subscriber. For a remote one it stays null and
                // remoteUserID carries the remote principal instead.
                if (remoteUserID == null)
                    userID =
                        cc.getUid();
                String appID = cc.getAppid();
                if (appID == null)
                    appID = "";
                String clientID = null;
                String subscriptionName = null;
                // connectID is still null at this point, so every persistent subscription takes
                // this branch.
                if (persistent && (connectID == null)) {
                    AgentConnection ac = cc.getConnection();
                    AgentListener al = null;
                    String chan0AppID = null;
                    if (ac != null) {
                        al = ac.getAgentListener();
                    }
                    if (al != null) {
                        chan0AppID = al.getChan0Appid();
                    }
                    if (chan0AppID != null) {
                        // The connect ID is the part of the channel-0 appid before "$CONNECTION$":
                        // "abc$CONNECTION$1" gives "abc". If the marker is missing, indexOf
                        // returns -1 and substring throws. The catch below absorbs that, so no
                        // notification is sent.
                        connectID = chan0AppID.substring(0,
                                   chan0AppID.indexOf("$CONNECTION$"));
                    }
                    clientID =
                            DurableSubscriptionUtil.getJMSClientID(appID);
                     subscriptionName =
                         DurableSubscriptionUtil.getSubscriptionName(appID);
                } else {
                    connectID =
                        SessionConfig.getConnectIDFromSubscriberAppid(appID);
                }

                BrokerManagementNotificationsHelper.
                    sendBrokerUnsubscribeNotification
                (
                    Config.BROKER_NAME,
                    Config.ROUTING_NODE_NAME,
                    userID,
                    clientID,
                    connectID,
                    subject.getSubjectString(),
                    subscriptionName,
                    remoteNodeName,
                    remoteBrokerName,
                    remoteUserID
                );
                if (DEBUG) {
                    System.out.println("AR.unsubscribeInternal: "+
                                       "userID = " + userID + ", "+
                                       "appID = " + appID + ", "+
                                       "connectID = " + connectID + ", "+
                                       "subscriptionName = " +
                                       subscriptionName + ", "+
                                       "topicName = " +
                                       subject);
                }
            }
        } catch (Exception e) {
            if (DEBUG) {
                System.out.println("Exception while attempting to send " +
                    "unsubscribe notification, e = " +
                    e.getMessage());
            }
        }
        if (DEBUG) debug("unsubscribe done");
    }

    public void recoverUnsubscribe(UnsubscribeEvt evt)
        throws EClientNotRegistered,
               EOldVirtualClockException, InterruptedException
    {
        long id                                 = evt.getClientId();
        ISubject subject                        = evt.getSubject();
        GSVirtualClock vc                       = evt.getVirtualClock();
        boolean persistent                      = false;
        boolean remoteSubscription              = false;
        boolean gsExpirableSubject              = evt.getSubject().equals(
            "$ISYS.GSA.expirableSubject");
        if (DEBUG) debug("unsubscribing client " + id + " from " + subject);

        // xlate id to client context reference
        IClientContext cc = lockContext(id);
        if (cc == null)
            throw new EClientNotRegistered(id);

        IClientContext remoteNodeCC             = null;
        MergedBrokerSubscription mergedSub      = null;
        // if the last subscription from this remote node goes away
        boolean freeGSTracker                   = false;
        try {
            synchronized(m_subscriptionMutex) {
                    //GSM specific cc state sync code
                if (vc != null) {
                    GSVirtualClock currentVc = null;
                    // Recovery reads and removes entries in the recovered-subscription map, not
                    // the client's live subscription table. Nothing is logged and the subject
                    // space is not touched.
                    BrokerSubscription bs = getRecoveredSubscription(cc.getId(), subject);
                    if (bs != null) {
                        currentVc = bs.getVirtualClock();
                    }
                    // In recovery a stale event is silently ignored instead of rejected. The
                    // return still unlocks the client in finally but skips everything after the
                    // try, including localUnsubscribeDone.
                    if ((vc != null) && (currentVc != null)) {
                        if (vc.compareTo(currentVc) < 0) {
                            // stale unsubscribe. ignore
                            return;
                        }
                    }
                }

                if ((cc.getRemoteNode() != null) &&
                    !subject.equals(
                        "$ISYS.GSA.expirableSubject")) {
                    remoteSubscription = true;
                    try {
                        remoteNodeCC = getClient(m_routerMgr.
                            getRemoteNodeGSClientID(cc.getRemoteNode()));
                    } catch (EClientNotRegistered ex) {
                        // ignore
                    }
                }

                // First remove the subscription.
                BrokerSubscription bs =
                    removeRecoveredSubscription(cc.getId(), subject);

                // if we deleted a valid subscription, advertise the change
                if (bs !=  null) {
                    boolean lastBrokerSubscription = false;

                    persistent = bs.getLabel().isPersistent();

                    // If we unsubscribed from a persistent subject,
                    // and the subject contains a time to expiration,
                    // remove it from the expiration queue.
                    if (persistent && bs.isExpirable() && bs.hasTTE()) {
                        m_expSubs.remove(bs);
                    }

                    if (remoteSubscription) {
                        mergedSub = bs.getParent();
                        // A remote subscription without a parent falls back to the remote node's
                        // recovered merged subscription. Either way an assertion message is
                        // logged; if neither is found, the tracker stays and
                        // lastBrokerSubscription stays false.
                        if (mergedSub == null) {
                            String assertion = "AgentRegistrar.recoverUnsubscribe(): "+
                                                    "merged subscription not set " +
                                                    "on a remote subscription, subject = " +
                                                    subject + ", " +
                                                    "remote client = " +
                                                    cc +
                                                    ", remote node = "
                                                    + cc.getRemoteNode() +
                                                    ", remote node client = " +
                                                    remoteNodeCC;
                            BrokerSubscription mergedSubForRemoteNode =
                                remoteNodeCC != null
                                    ? (MergedBrokerSubscription)getRecoveredSubscription(remoteNodeCC.getId(), subject)
                                    : null;

                            if (mergedSubForRemoteNode != null) {
                                mergedSub = (MergedBrokerSubscription)mergedSubForRemoteNode;
                            }
                            else {
                                assertion = "AgentRegistrar.recoverUnsubscribe(): "+
                                                "merged subscription not found for a remote subscription, subject = " +
                                                 subject + ", " +
                                                 "remote client = " + cc +
                                                 ", remote node = " + cc.getRemoteNode() +
                                                 ", remote node client = " + remoteNodeCC;
                            }
                            BrokerComponent.getComponentContext().
                                logMessage(assertion,
                                           2);
                        }
                        // If this is the last subscription from this remote
                        // subject free the tracker
                        if (mergedSub != null) {
                            lastBrokerSubscription = mergedSub.
                                removeSubscription(bs);
                        }
                        if (lastBrokerSubscription) {
                            freeGSTracker = true;
                            if (remoteNodeCC != null) {
                                removeRecoveredSubscription(
                                    remoteNodeCC.getId(), subject);
                            }
                        }
                    }
                }

                // Inform GS Subsystem that the subscription has been removed
                if (getGSManager() != null && bs != null &&
                    !gsExpirableSubject) {
                    getGSManager().
                        globalUnsubscribe(bs);
                }

                // Unlike unsubscribe, checkUnregister runs here even when no recovered
                // subscription was found.
                checkUnregister(cc);
            }

            // If it is persistent, mark the client as dirty,
            // and put it in the queue for stabilization.
            if (persistent && !cc.isDirty()) {
                cc.setDirty(true);
                Long ID = new Long(id);
                m_dirtyClients.put(ID, ID);
            }
        }
        finally {
            // We're done with the client. Unlock it.
            cc.unlock();
        }

        if (remoteNodeCC != null) {
            if (mergedSub != null) {
                if (freeGSTracker) {
                    remoteNodeCC.lock();
                    try {
                        if (remoteNodeCC.getSubscriptions().
                            get(mergedSub.getSubject()) == null) {
                            m_gsManager.
                                freeGSTracker(mergedSub);
                        }
                    }
                    finally {
                        remoteNodeCC.unlock();
                    }
                }
            }
        }

        // and unblock its client
        evt.localUnsubscribeDone();
        if (DEBUG) debug("unsubscribe done");
    }

    /**
     * Marks the client as dirty and logs a durable subscription SMO update,
     * optionally waiting until the event is flushed.
     */
    void logDurableSubscriptionSMOUpdate(boolean waitForFlush,
                                         IClientContext cc,
                                         DurableSMOUpdateEvt evt)
        throws InterruptedException
    {
        if (DEBUG) {
            debug("logDurableSubscriptionSMOUpdate waitForFlush= " +
                  waitForFlush + " cc " + cc +
                  " evt: " + evt);
        }
        //Mark the client as dirty if the client is not dirty.
        synchronized (cc.getSyncObj()) {
            if (DEBUG) {
                debug("logDurableSubscriptionSMOUpdate cc.getId(): " +
                      cc.getId()  + " client marked as dirty");
            }
            if (!cc.isDirty()) {
                cc.setDirty(true);
                Long ID = new Long(cc.getId());
                m_dirtyClients.put(ID, ID);
            }
        }
        //Add the mode changes to the database
        m_logmgr.addEvent(evt, true);
        if (DEBUG) {
            debug("logDurableSubscriptionSMOUpdate cc.getId(): " +
                  cc.getId()  + " flushed event dispatcher");
        }
        // Without waitForFlush, the method returns once the event is queued, which may be before
        // it is flushed.
        if (waitForFlush) {
            if (DEBUG) {
                debug("logDurableSubscriptionSMOUpdate cc.getId(): " +
                      cc.getId()  + " waiting for event flush");
            }
            m_logmgr.waitForFlush(evt);
            if (DEBUG) {
                debug("logDurableSubscriptionSMOUpdate cc.getId(): " +
                      cc.getId()  + " event flushed");
            }
        }
    }

    /*
     * Delete the messages from the database that are
     * destined for the client.
     */
    private void deleteSubscriberMessages(long                  id,
                                               IClientContext        cc,
                                               long                  maxMessageId,
                                               boolean               persistent,
                                               boolean               replicateOnly)
        throws InterruptedException
    {
        if (DEBUG) {
            debug("Deleting database messages for client id " + id);
        }

        // Postponed saves for the client are cancelled before any deletion starts.
        getPostponedMsgSaver().cancel(id);

        // Group subscription members register and end the deletion at once
        if (cc.isGroupSubscriptionMember()) {
            if (!persistent)
                return;
            getDeleteSubscriptionManager().registerIdForDeletion(cc,
                                                                 cc.getId(),
                                                                 maxMessageId,
                                                                 replicateOnly);
            getDeleteSubscriptionManager().endDeleteSubscription(cc.getId(),
                                                                 maxMessageId,
                                                                 replicateOnly);
            return;
        }

        getDeleteSubscriptionManager().beginDeleteSubscription(cc,
                                                               maxMessageId,
                                                               persistent,
                                                               replicateOnly);
    }

    /**
     * Closes all subscriptions held by this client.
     */
    public final void unsubscribeAllExternal(long id, boolean waitForFlush,
                                             boolean skipSystem,
                                             Envelope request)
        throws EClientNotRegistered
    {
        UnsubscribeAllEvt evt = new UnsubscribeAllEvt(id, request);
        boolean needsLog = false;
        boolean needsReplication = false;

        // xlate id to client context reference
        IClientContext cc = lockContext(id);
        if (cc == null)
            throw new EClientNotRegistered(id);

        // First: unsubscribe the client from its subjects
        try {
            synchronized(m_subscriptionMutex) {
                if (DEBUG) debug("unsubscribing client " + cc.getId() +
                                 " from all subjects");

                Hashtable subs = cc.getSubscriptions();
                // The loop walks a clone, so removing entries from the live table does not disturb
                // the enumeration. Each removal is also synchronized on the table itself.
                Enumeration enu = ((Hashtable)subs.clone()).elements();
                while (enu.hasMoreElements()) {
                    BrokerSubscription bs = (BrokerSubscription)enu.nextElement();
                    if (skipSystem && bs.getSubject().isSystem())
                        continue;

                    if (bs.getLabel().isPersistent()){
                        needsLog = true;
                        if (cc.isDurable()) {
                            cc.setDurableBrokerSubscription(null);
                        }
                    }
                    if (bs.isReplicateOnly())
                        needsReplication = true;
                    unsubscribeInternal(cc, bs);
                    synchronized(subs) {
                        subs.remove(bs.getSubject());
                    }
                }

                // A group subscription client is always logged, even if none of its own
                // subscriptions is persistent.
                if (cc.isGroupSubscription()) {
                    needsLog = true;
                }

                cc.releasePublishersBlockedOnDbSpace();

                cc.checkSpecialGroupSubscription();

                if (!cc.isDirty() && needsLog) {
                    cc.setDirty(true);
                    Long lid = new Long(cc.getId());
                    m_dirtyClients.put(lid, lid);
                }
            }

            if (needsLog || needsReplication) {
                // Replicate-only applies only when no persistent subscription was found. One
                // persistent subscription makes the whole event a logged one.
                if (!needsLog)
                    evt.setReplicateOnly(true);
                // wait if there are any publishes that are
                // yet to be processed
                cc.waitForPubDispatches();
                getDeleteSubscriptionManager().registerIdForDeletion(cc,
                                                                     cc.getId(),
                                                                     getLogManager().getSeqNo(),
                                                                     evt.isReplicateOnly());
                getLogManager().addEvent(evt, true);
            }

            checkUnregister(cc);
        }
        finally {
            // We're done with the client. Unlock it.
            cc.unlock();
        }

        // Delete all database messages for the client
        if (needsLog || needsReplication) {
            // Flushing and deleting run after the client is unlocked. An interrupt skips the
            // message deletion and only restores the thread's interrupt flag.
            try {
                if (waitForFlush) {
                    getLogManager().waitForFlush(evt);
                }
                deleteSubscriberMessages(id, cc, evt.getSeqNo(), true,
                                         evt.isReplicateOnly());
            }
            catch (InterruptedException iex) {
                // restore interrupted status and let the caller decide on
                // how to react
                Thread.currentThread().interrupt();
            }
        }

        // and unblock its client
        if (!needsLog && !needsReplication)
            evt.localUnsubscribeDone();
    }

    /**
     * The shown caller holds m_subscriptionMutex and the client lock, and removes the table entry
     * itself afterwards.
     */
    private final void unsubscribeInternal(IClientContext        clctx,
                                           BrokerSubscription    bs)
    {
        if (DEBUG) debug("unsubscribing client " + clctx.getId() +
                         " from bs: " + bs.getSubject());
        // Unregister with the subject space
        if (bs.isGroupMember()) {
            m_groupSubs.removeSubscription(bs);
        } else {
            m_regSub.removeSubscription(bs.getSubject(), clctx);
        }

        // Remove the subscription from the expiration queue if required.
        if (bs.isExpirable() && bs.hasTTE()) {
            m_expSubs.remove(bs);
        }

        if (InterbrokerHook.isSet()) {
            if (clctx.getAppid().startsWith("$DURABLE$")) {
                if (DEBUG) {
                    debug("CWADS_DEBUG: " +
                          "unsubscribeInternal processing cwads unsubscribe "+
                          "evt  " +
                          "subject = " +
                          bs.getSubject() + "\n "+
                          "appid = " + clctx.getAppid() + "\n " +
                          "active broker = " +
                          clctx.getCWADSActiveBroker());
                }
                // CWADS propagation here cannot be suppressed by the event, and every subscription
                // is reported to the GS manager, with no check for the expirable subject.
                if (!SessionConfig.isSystemSubject(
                    bs.getSubject()) &&
                    bs.getLabel().isPersistent()) {
                    InterbrokerHook.notifyCWADSEvent(
                        102, clctx, bs);
                }
            }
            else {
                InterbrokerHook.unsubscribeEvent(bs);
            }
        }

        // Inform GS Subsystem that the subscription has been removed
        if (getGSManager() != null) {
            getGSManager().
                globalUnsubscribe(bs);
        }

    }

    public void recoverUnsubscribeAllInternal(IClientContext clctx)
    {
        synchronized(m_subscriptionMutex) {
            if (DEBUG) debug("unsubscribing client " + clctx.getId() +
                             " from all subjects");
            boolean  hasDurable = false;
            if (m_recoveredSubscriptions != null) {
                Long id = new Long(clctx.getId());
                RecoveredSubscriptions rss =
                    (RecoveredSubscriptions)m_recoveredSubscriptions.get(id);
                if (rss != null) {
                    // clearSubscriptions reports whether a durable subscription was held. Only in
                    // that case is the client marked dirty and queued.
                    hasDurable = rss.clearSubscriptions();
                    m_recoveredSubscriptions.remove(id);
                }
            }

            if (!clctx.isDirty() && hasDurable) {
                clctx.setDirty(true);
                Long id = new Long(clctx.getId());
                m_dirtyClients.put(id, id);
            }
        }
    }

    /** Unsubscribe only the transient subscriptions. 
     * Return a vector holding the unsubscribe event of a replicate-only
     * subscription, or null if there is none.
     */
    public Vector unsubscribeTransient(IClientContext cc) {
        Vector result = null;
    
        // The context lock is held across both passes and checkUnregister, and is released only in
        // the finally.
        cc.lock();
        BrokerSubscription xonceSub = null;
        try {
            synchronized (m_subscriptionMutex) {
                // Matches are collected here and removed from the context's table in the second
                // pass, so the table is not changed while it is being enumerated.
                FastVector v = new FastVector();        // make a local copy
                Enumeration enu = cc.getSubscriptions().elements();
                while (enu.hasMoreElements()) {
                    BrokerSubscription bs = (BrokerSubscription) enu.nextElement();
                    if (!bs.getLabel().isPersistent()) {
                        if (bs.isReplicateOnly()) {
                            // A replicate-only subscription held by an interbroker neighbor is
                            // skipped entirely: it stays subscribed and gets no unsubscribe event.
                            if (InterbrokerHook.isSet() && InterbrokerHook.isNeighbor(cc.getId())) {
                                continue;
                            }
                            // Only one replicate-only subscription is remembered; if several
                            // qualify, the last one enumerated gets the event.
                            xonceSub = bs;
                        }
                        if (bs.isGroupMember()) {
                            m_groupSubs.removeSubscription(bs);
                        } else {
                            m_regSub.removeSubscription(bs.getSubject(), cc);
                        }
                        m_expSubs.remove(bs); // -PERF- can be slow
                        v.addElement(bs);
                        if (InterbrokerHook.isSet()) {
                            InterbrokerHook.unsubscribeEvent(bs);
                        }
                        if (getGSManager() != null) {
                            // global unsubscription
                            getGSManager().globalUnsubscribe(bs);
                        }
                    }
                }

                //
                // MQ: send notification
                //
                for (int i = 0; i < v.m_count; i++) {
                    // Removal happens before the notification attempt, so a failed notification
                    // never leaves the subscription in place.
                    cc.getSubscriptions().remove(((BrokerSubscription) v.m_data[i]).getSubject());
                    ISubject subject = ((BrokerSubscription) v.m_data[i]).getSubject();
                    try {
                        // Notifications go out only for temporary subjects, or for subjects that
                        // are neither system nor SonicMQ subjects.
                        if (subject.isTemporary() || 
                            (!SessionConfig.isSystemSubject(subject) && !subject.isSonicMQSubject())) {
                            String userID = null;
                            String remoteUserID = null;
                            String remoteBrokerName = null;
                            String remoteNodeName = cc.getRemoteNode();
                            //
                            // Skip the remote node lookup for the internal
                            // GSA expirableSubject
                            //
                            if ((remoteNodeName != null) && (!subject.equals("$ISYS.GSA.expirableSubject"))) {
                                try {
                                    IClientContext remoteNodeCC = getClient(m_routerMgr
                                            .getRemoteNodeGSClientID(remoteNodeName));
                                    if (remoteNodeCC != null) {
                                        remoteNodeName = remoteNodeCC.getRemoteNode();
                                        Principal p = m_gsManager.getRemoteNodePrincipal(remoteNodeName);
                                        if (p != null) {
                                            remoteUserID = p.getName();
                                        }
                                        remoteBrokerName = RouterManager.getRemoteBrokerFromGSAppID(cc.getAppid());
                                    }
                                } catch (Exception e) {
                                    if (DEBUG) {
                                        System.out.println("Unable to obtain remote node info...");
                                    }
                                }
                            }
                            // The notification carries either the local user ID or the remote user
                            // ID, never both.
                            if (remoteUserID == null) {
                                userID = cc.getUid();
                            }
                            String appID = cc.getAppid();
                            // A null application ID is passed on as an empty string when the
                            // connect ID is derived.
                            if (appID == null) {
                                appID = "";
                            }
                            
                            String clientID = null;
                            String subscriptionName = "";
                            
                            String connectID = SessionConfig.getConnectIDFromSubscriberAppid(appID);
                            
                            BrokerManagementNotificationsHelper
                                    .sendBrokerUnsubscribeNotification(Config.BROKER_NAME, Config.ROUTING_NODE_NAME,
                                            userID, clientID, connectID, subject.getSubjectString(), subscriptionName, 
                                            remoteNodeName, remoteBrokerName, remoteUserID);
                        }
                    } catch (Exception e) {
                        if (DEBUG) {
                            System.out.println("Exception while attempting to send unsubscribe notification, e = " + e.getMessage());
                        }
                    }
                }
                cc.releasePublishersBlockedOnDbSpace();
    
                if (xonceSub != null) {
                    UnsubscribeEvt evt = new UnsubscribeEvt(null, cc.getId(), xonceSub.getSubject());
                    evt.setReplicateOnly(true);
                    // The deletion is registered with the current sequence number before the event
                    // is logged.
                    getDeleteSubscriptionManager().registerIdForDeletion(cc, cc.getId(), getLogManager().getSeqNo(), evt.isReplicateOnly());
                    getLogManager().addEvent(evt, true);
                    if (result == null) {
                        result = new Vector();
                    }
                    result.addElement(evt);
                }
            }
            checkUnregister(cc);
        } finally {
            cc.unlock();
        }
        // Null unless a replicate-only subscription was unsubscribed, in which case the vector
        // holds that one event.
        return result;
    }

    /**  Close the client's connection, unsubscribe it and wait
         until it is unregistered.
         For an id that is not registered, delete its stored messages.
    */
    public void terminateClient(long id) {
        boolean interrupted = false;

        // Returns the context already locked, or null if the id is not registered.
        IClientContext cc = lockContext(id);
        if (cc != null) {
            boolean locked = true;

            try {
                if (checkDebugFlags(64)) {
                    debug("terminateClient starting: " + cc); // -VERBOSE-
                }
                cc.closeAgentConnection();

                //
                // first attempt an unsubscribe
                //
                try {
                    // An unregistered client is logged and does not stop the wait for
                    // unregistration below.
                    unsubscribeAllExternal(id, false, false, null);
                } catch (EClientNotRegistered e) {
                    BrokerComponent.getComponentContext().logMessage(e, 2);
                }

                // handle interbroker and group subscription clients

                if (cc.isInterbroker() || cc.isGroupSubscription()) {
                    try {
                        // A failed prepare is ignored so that disconnect still runs.
                        prepareDisconnect(id);
                    } catch (EClientNotRegistered e) {
                        // ignored
                    }
                    disconnect(id, false);
                }

                //
                // Verify that the id has been unsubscribed and unregistered.
                // Unlock during the wait loop.
                //

                synchronized (cc.getSyncObj()) {
                    // spin until the client context has been unregistered
                    while (!cc.isUnregistered()) {
                        //
                        // while waiting for the client to finish any pending
                        // requests, make sure any subscriptions added while
                        // the client was locked are removed

                        if (!cc.getSubscriptions().isEmpty()) {
                            // Subscriptions added while the context was locked are removed again
                            // on each pass.
                            try {
                                unsubscribeAllExternal(id, false, false, null);
                            } catch (EClientNotRegistered e) {
                                BrokerComponent.getComponentContext().logMessage(e, 2);
                            }
                        }
                        if (cc.isUnregistered()) {
                            break;
                        }
                        // The context lock is released while waiting so another thread can finish
                        // unregistering it. `locked` records the state so the finally does not
                        // unlock twice.
                        cc.unlock();
                        locked = false;
                        try {
                            cc.getSyncObj().wait();
                        } catch (InterruptedException e) {
                            // An interrupt does not end the wait; the flag is restored once
                            // termination completes.
                            interrupted = true;
                        }
                        cc.lock();
                        locked = true;
                    }
                }
            } finally {
                if (locked) {
                    cc.unlock();
                }
            }
        } else {
            //
            // not found in registry
            // Delete persistent messages.
            //
            if (checkDebugFlags(64)) {
                debug("terminating unregistered id " + id); // -VERBOSE-
            }

            if (checkDebugFlags(64)) {
                debug("terminateClient: about to delete db messages for " + id); // -VERBOSE-
            }
            // cc is null on this path.
            getDeleteSubscriptionManager().beginDeleteSubscription(cc, id, getLogManager().getSeqNo(), true, false);
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public void forceSyncpoint() {
        m_logmgr.forceSyncpoint();
    }

    public void forceSyncpoint(boolean wait) throws InterruptedException {
        m_logmgr.forceSyncpoint(wait);
    }

    public void forceSyncpoint(boolean waitForStart, boolean waitToComplete) throws InterruptedException {
        m_logmgr.forceSyncpoint(waitForStart, waitToComplete);
    }

    /**
      * Get the durable subscriptions for a single user (key is also
      * a user name) or for a group subscription.
      * The registry is locked while the matching entries are collected.
      * <p>
      * It is possible to get user or group user entries that do not have active 
      * subscriptions so a check is made to see if any subscription exist.
      */
    public ArrayList getDurableSubscriptions(String key) {
        IClientContext cc = null;
        ArrayList subscriptions = new ArrayList();
        // A key with a subject group prefix names a group subscription.
        boolean gettingGroupSubData = (SubjectUtil.getSubjectGroupPrefix(key) != null);
        boolean gettingMTGroupSubData = false;

        // if key is multi-tenant and refering to a group subscription 
        // the group is looked up by name below

        if (!gettingGroupSubData) {
            // A key of the form "[[...]]..." is a multi-tenant group key, looked up by group name
            // instead of by subject.
            if (key.startsWith("[[") && (key.indexOf("]]") > 0)) {
                gettingMTGroupSubData = true;
                gettingGroupSubData = true;
            }
        }
        String groupkey = null;
        boolean groupSubCountsAlreadyAdded = false;
        
        synchronized (m_regCl) {
            Collection c = null;
            
            //  Convert the key to a subject to look up the GroupSubscription

            if (gettingGroupSubData) {
                // The key becomes a subject string, e.g. "a$b" becomes "a.b".
                groupkey = key.replace('$', '.');
                ISubject tmpsubject = new Subject(groupkey, null, true);
                GroupSubscription group = null;

                if (gettingMTGroupSubData) {
                    group = getGroupSubscriptions().getGroupByName(groupkey);
                } else {
                    group = getGroupSubscriptions().getGroup(tmpsubject);
                }

                // An unknown group yields an empty list.
                if (group == null) {
                    return subscriptions;
                }

                // A group without durables leaves c null, and an empty list is returned.
                if (group.hasDurables()) {
                    Vector list = new Vector();

                    // copy the group members into a separate list

                    Iterator iter = group.getGroupMemberIds();

                    while (iter.hasNext()) {
                        Long ccid = (Long) iter.next();
                        try {
                            cc = getClient(ccid);
                            list.addElement(cc);
                        } catch (EClientNotRegistered e) {
                            // member is no longer registered
                        }
                    }
                    c = list;
                }

            } else {
                c = getDurableManager().getDurableSubscriptions(key);
            }
            if (c == null) {
                return subscriptions;
            }
            // Entries are copied under m_regCl and examined after it is released.
            subscriptions.addAll(c);
        }

        // validate subscription data, remove non-durable subscription info
        // and prepare for a possible RuntimeDataFactory listing. 

        for (int i = subscriptions.size() - 1; i >= 0; i--) {

            cc = null;
            Object subentry = subscriptions.remove(i);
            if (subentry instanceof IClientContext) {
                cc = (IClientContext) subentry;
            } else if (subentry instanceof GroupSubscription) {
                cc = ((GroupSubscription) subentry).getGroupCC();
            } else {
                // Only client contexts and group subscriptions may be in the list.
                throw new EAssertFailure("Invalid entry in subscriptions list");
            }

            // A group with no group context yields no entry.
            if (cc != null) {
                String user = cc.getUid();
                String jmsClientID = null;
                String subscriptionName = null;
                ISubject subject = null;
                String selector = null;
                boolean selectorAtBroker = false;
                boolean isConnectionConsumer = false;
                long messageCount = 0;
                long messageSize = 0;
                long lastConnectionTime = cc.getLastConnectedTime();
                Enumeration allSubscriptions = cc.getSubscriptions().elements();
                while (allSubscriptions.hasMoreElements()) {
                    Object elem = allSubscriptions.nextElement();

                    BrokerSubscription bs = (BrokerSubscription) elem;
                    Label label = bs.getLabel();
                    // The first persistent subscription wins. A non-persistent group member
                    // matches only if its subject equals the group key, ignoring case.
                    if (label.isPersistent()) {
                        subject = bs.getSubject();
                        if (bs.hasSelector()) {
                            selector = bs.getSelectorString();
                            selectorAtBroker = bs.getSelectorAtBroker();
                        }
                        break;
                    } else if (gettingGroupSubData && cc.isGroupSubscriptionMember()) {
                        if (bs.getSubject().getSubjectString().equalsIgnoreCase(groupkey)) {
                            subject = bs.getSubject();
                            selector = null;
                            selectorAtBroker = false;
                            break;
                        }
                    }
                }

                // Entries with no matching subscription, or no durable tracker, are dropped.
                if (subject != null) {

                    DurableCCTracker tracker = getDurableManager().lookupDurableCCTracker(cc.getId());
                    if (tracker == null) {
                        continue;
                    }
                    // The group context itself is listed with "*" as client ID and subscription
                    // name.
                    if (cc.isGroupSubscription()) {
                        messageCount = tracker.getMessageCount();
                        messageSize = tracker.getMessageSize();
                        lastConnectionTime = cc.getLastConnectedTime();
                        jmsClientID = "*";
                        subscriptionName = "*";
                    } else if (!cc.isDurable()) {
                        if (!cc.isGroupSubscriptionMember()) {
                            continue;
                        }
                        // non-durable group members are listed without counts
                        messageCount = 0;
                        messageSize = 0;
                        lastConnectionTime = -1;
                        jmsClientID = "";
                        subscriptionName = "";
                    } else {
                        // fill out subscription data

                        if (gettingGroupSubData && cc.isDurable() && groupSubCountsAlreadyAdded) {
                            // group counts are reported on the first counted cc only
                            messageCount = 0;
                            messageSize = 0;
                        } else {
                            messageCount = tracker.getMessageCount();
                            messageSize = tracker.getMessageSize();
                            groupSubCountsAlreadyAdded = true;
                        }
                        lastConnectionTime = cc.getLastConnectedTime();
                        String appID = cc.getAppid();
                        jmsClientID = DurableSubscriptionUtil.getJMSClientID(appID);
                        subscriptionName = DurableSubscriptionUtil.getSubscriptionName(appID);
                        isConnectionConsumer = DurableSubscriptionUtil.isConnectionConsumer(appID);
                    }

                    IDurableSubscriptionData subscription = 
                        RuntimeDataFactory.createDurableSubscriptionData(user,
                                                                        jmsClientID, 
                                                                        subscriptionName, 
                                                                        subject.toByteArray(), 
                                                                        selector, 
                                                                        selectorAtBroker, 
                                                                        isConnectionConsumer, 
                                                                        messageCount, 
                                                                        messageSize, 
                                                                        lastConnectionTime);

                     subscriptions.add(subscription);
                }
            }

        }
        return subscriptions;
    }

    /**
     * The reply holds true, the entry count and 4, then four UTF strings for each context.
     */
    Message OLDgetDurableSubscriptions(String userId) throws IOException {
        Message rep = new Message();
        IClientContext cc = null;
        String appID = null;
        Vector ctxVec = new Vector();

        synchronized (m_regCl) {
            Collection c = getDurableManager().getDurableSubscriptions(userId);
            if (c != null) {
                ctxVec.addAll(c);
            }
        }
        int sz = ctxVec.size();
        rep.writeBoolean(true);
        rep.writeInt(sz);
        rep.writeInt(4);
        try {
            String jmsClientID = null;
            String subNm = null;
            String topicNm = null;
            Enumeration subscriptions = null;
            BrokerSubscription bs = null;
            Label label = null;

            for (int i = 0; i < sz; i++) {
                cc = (IClientContext) ctxVec.elementAt(i);
                subscriptions = cc.getSubscriptions().elements();
                while (subscriptions.hasMoreElements()) {
                    bs = (BrokerSubscription) subscriptions.nextElement();
                    label = bs.getLabel();
                    if (label.isPersistent()) {
                        topicNm = bs.getSubject().getSubjectString();
                        break;
                    }
                }
                appID = cc.getAppid();
                jmsClientID = DurableSubscriptionUtil.getJMSClientID(appID);
                subNm = DurableSubscriptionUtil.getSubscriptionName(appID);
                if (DEBUG) {
                    debug("AgentRegistrar.getDurableSubscriptions: jmsClientID = " + jmsClientID);
                    debug("AgentRegistrar.getDurableSubscriptions: subscription name = " + subNm);
                    debug("AgentRegistrar.getDurableSubscriptions: topic name = " + topicNm);
                }
                rep.writeUTF(jmsClientID);
                rep.writeUTF(subNm);
                rep.writeUTF(topicNm);

                // for CWADS :
                // if cc.getCWADSActiveBroker() is null => the durable is
                // inactive
                // else => the durable is active on the broker whose
                // uid is written
                IClientContext activeBrokerCC = cc.getCWADSActiveBroker();
                if (activeBrokerCC != null) {
                    rep.writeUTF(activeBrokerCC.getUid());
                } else {
                    // "$INACTIVE" is written when no active broker is recorded for the durable.
                    rep.writeUTF("$INACTIVE");
                }

                if (DEBUG) {
                    debug("CWADS_DEBUG AgentRegistrar.OLDgetDurableSubscriptions: jmsClientID = " + jmsClientID);
                    debug("CWADS_DEBUG AgentRegistrar.OLDgetDurableSubscriptions: subscription name = " + subNm);
                    debug("CWADS_DEBUG AgentRegistrar.OLDgetDurableSubscriptions: topic name = " + topicNm);
                    if (activeBrokerCC != null) {
                        debug("CWADS_DEBUG AgentRegistrar.OLDgetDurableSubscriptions: activecc = "
                                + activeBrokerCC.getAppid());
                    } else {
                        debug("CWADS_DEBUG AgentRegistrar.OLDgetDurableSubscriptions: activecc = $INACTIVE");
                    }
                }

            }
            ctxVec.removeAllElements();
            ctxVec = null;
            subscriptions = null;
            bs = null;
            label = null;
            jmsClientID = null;
            subNm = null;
            topicNm = null;
        } catch (Exception e) {
            // On any failure the partly written reply is discarded and replaced by false plus the
            // exception.
            rep = new Message();
            try {
                rep.writeBoolean(false);
                rep.writeObject(e);
            } catch (Exception ee) {
                BrokerComponent.getComponentContext().logMessage(ee, 2);
            }
        }
        return rep;
    }

    /**
      * Get the subscriptions matching the pattern for the requestor.
      */
    public ArrayList getSubscriptions(long requestor, String pattern) throws EInvalidSubjectSyntax, EClientNotRegistered {
        ArrayList subscriptions = new ArrayList();

        Vector v = subscriptions(requestor, pattern);

        for (int i = 0, size = v.size(); i < size; i++) {
            BrokerSubscription bs = (BrokerSubscription) v.elementAt(i);
            String[] selectors = bs.getSelectorStrings();
            // Selectors count as evaluated at the broker exactly when the subscription has no
            // selector strings. Message count and size are reported as 0.
            boolean selAtBroker = (selectors == null);
            SubscriptionData subscription = new SubscriptionData(bs.getClient().getAppid(), bs.getSubject()
                    .getSubjectString(), selectors, selAtBroker, 0, 0);

            subscriptions.add(subscription);
        }
        return subscriptions;
    }

    /**
     * Deletes durable subscriptions for specified user.<br>
     * If the optional durableSubscriptions is null, then all durable
     * subscriptions that are specified for the user are deleted.<br>
     * 
     * If the optional durableSubscriptions is a list of durable
     * subscriptions, then only those durable subscriptions are deleted
     * for the user.
     * 
     * A durable subscription corresponds to a client context.
     * 
     */
    public void deleteDurableSubscriptions(String user, ArrayList durableSubscriptions) throws Exception {

        ArrayList userSubscriptions = new ArrayList();

        // The user's contexts are copied under m_regCl and processed without it.
        synchronized (m_regCl) {
            Collection c = getDurableManager().getDurableSubscriptions(user);
            if (c != null) {
                userSubscriptions.addAll(c);
            }
        }

        if (durableSubscriptions != null) {

            // remove subscriptions that are not specified.

            int i = userSubscriptions.size() - 1;
            while (i >= 0) {
                IClientContext cc = (IClientContext) userSubscriptions.get(i);

                String appID = cc.getAppid();
                String jmsClientID = DurableSubscriptionUtil.getJMSClientID(appID);
                String subsciptionName = DurableSubscriptionUtil.getSubscriptionName(appID);

                boolean found = false;
                Iterator iterator = durableSubscriptions.iterator();

                while (iterator.hasNext()) {
                    IDurableSubscriptionData durableSubscriptionData = (IDurableSubscriptionData) iterator.next();

                    // A context is kept only if both its JMS client ID and its subscription name
                    // match a requested entry.
                    if ( durableSubscriptionData.getClientID().equals(jmsClientID) &&
                         durableSubscriptionData.getSubscriptionName().equals(subsciptionName)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    userSubscriptions.remove(i);
                }
                i--;
            }
        }

        //
        // for each subscription, disconnect and unsubscribe
        // 

        int failed = 0;

        Iterator iterator = userSubscriptions.iterator();

        while (iterator.hasNext()) {

            IClientContext cc = (IClientContext) iterator.next();
            ISubject subject = null;
            Enumeration subscriptions = cc.getSubscriptions().elements();
            while (subscriptions.hasMoreElements()) {
                BrokerSubscription bs = (BrokerSubscription) subscriptions.nextElement();
                Label label = bs.getLabel();
                if (label.isPersistent()) {
                    subject = bs.getSubject();
                    break;
                }
            }

            // Retries until beginRegistryUpdate succeeds. Afterward the context is locked, and the
            // update is ended in the finally.
            do {
                cc.lock();
            } while (!cc.beginRegistryUpdate());

            boolean ccLocked = true;

            try {

                synchronized (cc.getSyncObj()) {
                    // Contexts that are connected or take part in a transaction are counted as
                    // failures and skipped. The finally still ends the registry update.
                    if (cc.isActivelyConnected() || (cc.isDurable() && m_txnmgr.isParticipantOfTxn(cc.getId()))) {
                        // in use: cannot be deleted now
                        failed++;
                        continue;
                    }
                }

                if (cc.isPendingReconnect()) {
                    long timerid = cc.getTimerId();
                    // If the reconnect timer cannot be cancelled, the lock is released and the
                    // call waits for the timer to run. Otherwise the timer manager performs the
                    // disconnect here.
                    if (!m_disconnectTimerMgr.cancel(timerid)) {
                        cc.unlock();
                        ccLocked = false;
                        try {
                            m_disconnectTimerMgr.waitForTimerExec(timerid);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            // On interrupt the flag is restored and the method returns. Remaining
                            // contexts are left unprocessed and no failure count is reported.
                            return;
                        }
                    } else {
                        cc.unlock();
                        ccLocked = false;
                        m_disconnectTimerMgr.disconnect(timerid);
                    }
                } else {
                    cc.unlock();
                    ccLocked = false;
                    // The context lock is released before disconnect.
                    disconnect(cc.getId(), false);
                }

                UnsubscribeEvt event = new UnsubscribeEvt(null, cc.getId(), subject);

                unsubscribe(event);

            } finally {
                // The lock is retaken so endRegistryUpdate always runs while the context is
                // locked.
                if (!ccLocked) {
                    cc.lock();
                }
                try {
                    cc.endRegistryUpdate();
                } finally {
                    cc.unlock();
                }
            }
        }

        // Contexts that could be deleted already are. One exception reports how many were skipped.
        if (failed > 0) {
            Object[] obj = {new Integer(failed)};
            throw new Exception(MessageFormat.format(prAccessor.getString("STR353"), obj));
        }

    }

    /**
     * Request layout: user id (UTF), then a count. 0 deletes nothing, -1 deletes all of the user's
     * durable subscriptions, and n is followed by n pairs of JMS client id and subscription name.
     * The reply is true plus the deleted count, or false plus an exception object.
     */
    Message delDurableSubscriptions(Message req) throws IOException {
        Message rep = null;

        try {
            // uid name
            String userID = req.readUTF();

            if (DEBUG) {
                debug("AgentRegistrar.delDurableSubscriptions: userID = " + userID);
            }

            // cardinality of the set to delete
            int delCnt = req.readInt();

            if (DEBUG) {
                debug(
                        "AgentRegistrar.delDurableSubscriptions: count of subscriptions to delete = "
                                + delCnt);
            }

            rep = new Message();

            IClientContext cc = null;
            String appID = null;

            // copy the durable connection contexts before unsubscribing them
            Vector ctxVec = new Vector();
            // The contexts are copied under the registry lock, so the later disconnect/unsubscribe
            // calls run without holding it and do not iterate a live collection.
            synchronized (m_regCl) {
                Collection c = getDurableManager().getDurableSubscriptions(userID);
                if (c != null)
                    ctxVec.addAll(c);
            }

            if (DEBUG) {
                debug(
                        "AgentRegistrar.delDurableSubscriptions: total number of durable subscriptions found = "
                                + ctxVec.size());
            }

            ISubject subjectNm = null;
            Enumeration subscriptions = null;
            BrokerSubscription bs = null;
            Label label = null;
            UnsubscribeEvt uEvt = null;

            // nothing to delete
            if (delCnt == 0) {
                rep.writeBoolean(true);
                rep.writeInt(0);
            } else if (delCnt == -1) {
                // delete all subscriptions
                int failed = 0;
                int sz = ctxVec.size();
                for (int i = 0; i < sz; i++) {
                    cc = (IClientContext) ctxVec.elementAt(i);

                    subscriptions = cc.getSubscriptions().elements();
                    // find the subject of the durable subscription
                    while (subscriptions.hasMoreElements()) {
                        bs = (BrokerSubscription) subscriptions.nextElement();
                        label = bs.getLabel();
                        if (label.isPersistent()) {
                            subjectNm = bs.getSubject();
                            break;
                        }
                    }

                    // A context that is connected, or is durable and enlisted in a transaction, is
                    // counted as failed and left in place.
                    synchronized (cc.getSyncObj()) {
                        if (cc.isConnected()
                                || (cc.isDurable()
                                        && m_txnmgr.isParticipantOfTxn(cc.getId()))) {
                            failed++;
                            continue;
                        }
                    }

                    // do an unsubscribe on the connection context
                    disconnect(cc.getId(), false);
                    uEvt = new UnsubscribeEvt(null, cc.getId(), subjectNm);
                    unsubscribe(uEvt);
                }

                // Subscriptions already removed in this loop stay removed. The reply only reports
                // how many could not be deleted.
                if (failed != 0) { // some subscriptions are still active - count them
                                   // and fail
                    Object[] obj = {new Integer(failed)};
                    String message =
                            (MessageFormat.format(prAccessor.getString("STR353"), obj));
                    rep.writeBoolean(false);
                    rep.writeObject(new EGeneralException(1, message));
                } else { // return total count of deleted subscriptions
                    rep.writeBoolean(true);
                    // sz is correct here because no context failed, so every copied context was
                    // unsubscribed.
                    rep.writeInt(sz);
                }
            } else { // get list of subscriptions we need to delete
                int count = 0;
                int failed = 0;
                boolean fnd = false;

                // use jmsClientID as key
                String jmsClientID = null;
                String subNm = null;
                String id = null;
                String nm = null;
                for (int i = 0; i < delCnt; i++) {
                    jmsClientID = req.readUTF();
                    subNm = req.readUTF();

                    if (DEBUG) {
                        debug(
                                "AgentRegistrar.delDurableSubscriptions: jmsClientID["
                                        + i
                                        + "] = "
                                        + jmsClientID);
                        debug(
                                "AgentRegistrar.delDurableSubscriptions: subscription name["
                                        + i
                                        + "] = "
                                        + subNm);
                    }

                    // firstly, find whether this subscription is in subscription
                    // list
                    fnd = false;
                    for (int j = 0; j < ctxVec.size(); j++) {
                        cc = (IClientContext) ctxVec.elementAt(j);
                        appID = cc.getAppid();
                        id = DurableSubscriptionUtil.getJMSClientID(appID);
                        nm = DurableSubscriptionUtil.getSubscriptionName(appID);

                        if (id.equals(jmsClientID) && nm.equals(subNm)) {
                            // found: remove it from the subscription list
                            fnd = true;
                            // Removing the match means a duplicate pair in the request finds
                            // nothing the second time.
                            ctxVec.removeElementAt(j);
                            break;
                        }
                    }

                    // A pair that matches no durable subscription is skipped. It is counted
                    // neither as deleted nor as failed.
                    if (!fnd) {
                        continue;
                    }

                    subscriptions = cc.getSubscriptions().elements();

                    // find the subject of the durable subscription
                    while (subscriptions.hasMoreElements()) {
                        bs = (BrokerSubscription) subscriptions.nextElement();
                        label = bs.getLabel();
                        if (label.isPersistent()) {
                            subjectNm = bs.getSubject();
                            break;
                        }
                    }

                    // check the activity for this connection context
                    synchronized (cc.getSyncObj()) {
                        if (cc.isConnected()
                                || (cc.isDurable()
                                        && m_txnmgr.isParticipantOfTxn(cc.getId()))) {
                            failed++;
                            continue;
                        }
                    }

                    // do an unsubscribe on the connection context
                    disconnect(cc.getId(), false);
                    uEvt = new UnsubscribeEvt(null, cc.getId(), subjectNm);
                    unsubscribe(uEvt);
                    count++;
                }

                if (failed != 0) {
                    Object[] obj = {new Integer(failed)};
                    String message =
                            (MessageFormat.format(prAccessor.getString("STR353"), obj));
                    rep.writeBoolean(false);
                    rep.writeObject(new EGeneralException(1, message));
                } else { // return total count of deleted subscriptions
                    rep.writeBoolean(true);
                    rep.writeInt(count);
                }
            }
        } catch (Exception e) {
            // Any exception discards the partially written reply and sends false plus the
            // exception instead.
            rep = new Message();
            try {
                rep.writeBoolean(false);
                rep.writeObject(e);
            } catch (Exception ee) {
                BrokerComponent.getComponentContext().logMessage(ee, 2);
            }
        }

        return rep;
    }

    public ArrayList getUsersWithDurableSubscriptions(String prefix) {

        ArrayList users = new ArrayList();

        // A null or empty prefix returns every user.
        boolean useFilter = (prefix != null && prefix.length() > 0);

        synchronized (m_regCl) {
            Collection c = getDurableManager().getDurableUids();

            for (Iterator iter = c.iterator(); iter.hasNext();) {
                String user = (String) iter.next();

                if (!useFilter || user.startsWith(prefix)) {
                    users.add(user);
                }
            }
        }

        return users;
    }

    /**
     * Writes User IDs with durable subscriptions to supplied Vector
     */
    void getDurableSubscriptionUserIds(Vector uids) throws IOException {

        // A null vector is a no-op.
        if (uids == null)
            return;

        // access to the registry is always synchronized
        synchronized (m_regCl) {
            uids.addAll(getDurableManager().getDurableUids());
        }
    }

    /**
     * Fields are written in a fixed order that the reader must follow.
     */
    public Message getConnectionInfo(Envelope env)
            throws IOException, EInvalidAdminAddress, EClientNotRegistered {
        Message msg = new Message();

        // write out broker name
        msg.writeUTF(Config.BROKER_NAME);

        // write out if user has permission to read group names
        if (Config.ENABLE_SECURITY) {
            // Throws EClientNotRegistered if the requesting admin client is not in the registry.
            long requestor = AddrUtil.getIdFromAdmin(env.getSubject());
            ClientSecurityContext csc = getClientSecurityContext(requestor);

            boolean ok = Authorize.checkPermission(csc.getPrincipal(), m_getGroupNamesSub, 1);
            msg.writeBoolean(ok);
        } else {
            // don't care as security is disabled anyway
            msg.writeBoolean(true);
        }

        // security enabled?
        msg.writeBoolean(Config.ENABLE_SECURITY);

        // write out router name or ""
        msg.writeUTF(Config.ROUTING_NODE_NAME == null ? "" : Config.ROUTING_NODE_NAME);

        // interbroker enabled?
        msg.writeBoolean(Config.ENABLE_INTERBROKER);

        // This field is always false. It still occupies its slot in the fixed field order.
        msg.writeBoolean(false);

        // redirection enabled?
        msg.writeBoolean(Redirector.redirector != null);

        // broker address info
        msg.writeUTF(ProgressInetAddress.getLocalHostName());
        msg.writeInt(Config.PORT);

        // xa enabled?
        msg.writeBoolean(m_isXAConfigured);

        return msg;
    }

    public void resetStats() {
        m_logmgr.resetSyncCount();
        try {
            // A database error is ignored so the transaction statistics are still reset.
            m_db.resetPeakMsgCount();
        } catch (progress.message.db.EDatabaseException e) {
            // ignored
        }
        m_txnmgr.resetStats();
    }

    //
    // Returns a Vector of the subscriptions owned by the given client
    // id that match the pattern. Throws if client is not registered or
    // if pattern does not map to a valid Subject.
    //
    public Vector subscriptions(long id, String pattern)
            throws EClientNotRegistered, EInvalidSubjectSyntax {
        IClientContext clctx;

        synchronized (m_regCl) {
            clctx = (IClientContext) m_regCl.get(id);
        }

        if (clctx == null)
            throw new EClientNotRegistered(id);

        // Holding the subscription collection's monitor keeps it stable while it is copied or
        // matched.
        synchronized (clctx.getSubscriptions()) {
            // now check for the trivial case
            if (pattern.equals("#")) { // return all subs
                Vector v = new Vector();
                Enumeration subs = clctx.getSubscriptions().elements();
                while (subs.hasMoreElements())
                    v.addElement(subs.nextElement());
                return v;
            }

            Enumeration subs = clctx.getSubscriptions().elements();
            Vector matches = new Vector();
            int[] pvec = SubjectUtil.computeMatchVector(pattern, true);

            // iterate through sub list and add ALL subscriptions that are
            // subsumed by the computed pattern vector to the return vector
            while (subs.hasMoreElements()) {
                BrokerSubscription bs = (BrokerSubscription) subs.nextElement();
                int[] tvec =
                        SubjectUtil.computeMatchVector(bs.getSubject().getLookupName(), true);

                // A subscription is kept when its subject's vector is a subset of the pattern's
                // vector.
                if (SubjectUtil.isSubset(tvec, pvec))
                    matches.addElement(bs);
            }

            return matches;
        }
    }

    //
    // Collects all BrokerSubscriptions that match a given
    // Subject into the given search results.
    //
    public final void subscribers(ISubject s, BrokerSearchResults bsr) {
        m_regSub.get(s, bsr);
    }

    /** Wait for all locators to leave */
    synchronized void beginWriteSubscriptions() {
        // Wait for them to finish updating the registry
        boolean interrupted = false;

        // The first phase waits out any other writer. Only then is the flag set, which makes
        // tryLockContext refuse new readers.
        while (m_writingSubscriptions) {
            try {
                this.wait();
            } catch (InterruptedException ex) {
                interrupted = true;
            }
        }

        m_writingSubscriptions = true;

        // Wait for them to finish reading the registry
        long timeToWait = 60 * 1000;
        int count = 1;

        // The second phase waits for the readers already inside to drain. unlockContext calls
        // notifyAll when the map becomes empty.
        while (m_contextLocks.size() > 0) {
            if (DEBUG_UNEXPECTED) {
                long start = System.currentTimeMillis();
                try {
                    this.wait(60 * 1000);
                    long waited = System.currentTimeMillis() - start;

                    // timeToWait counts down across wakeups, so the holder dump is logged once per
                    // full minute of waiting. For example, a wakeup after 20s leaves 40000 ms, and
                    // a later wakeup after 45s passes that threshold and logs.
                    if (waited >= timeToWait) {
                        debug(
                                "Waited for over "
                                        + (60 * 1000 * count / 1000)
                                        + "s to write syncpoint subscriptions. If this situation "
                                        + "continues, please take a thread dump and send it to support along with this "
                                        + "log. Lock holder dump follows:");

                        Hashtable table = null;

                        // The monitor is already held here, because the method is synchronized.
                        // The dump iterates a clone of the map.
                        synchronized (this) {
                            table = (Hashtable) m_contextLocks.clone();
                        }

                        Thread t;

                        for (Iterator i = table.keySet().iterator(); i.hasNext();) {
                            t = (Thread) i.next();

                            LongHolder holder = (LongHolder) table.get(t);
                            debug("Subscription lock holder thread: " + t.toString() + "[" + holder.get() + "]");
                        }

                        count++;

                        timeToWait = 60 * 1000; // reset it to 60 seconds.
                    } else {
                        timeToWait -= waited;
                    }
                } catch (InterruptedException ex) {
                    interrupted = true;
                }
            } else {
                try {
                    this.wait();
                } catch (InterruptedException ex) {
                    interrupted = true;
                }
            }
        }

        // Interrupts are not allowed to abort the wait. The interrupt status is restored once the
        // lock is held.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    synchronized void endWriteSubscriptions() {
        m_writingSubscriptions = false;
        // Wake up threads waiting for the registry to unlock.
        notifyAll();
    }

    /** Try to lock the registry; fails while subscriptions are being written */
    synchronized boolean tryLockContext() {
        // A thread that already holds the lock is let back in even while a writer is pending.
        // Refusing it would deadlock, because the writer waits for this same thread to leave.
        LongHolder l = (LongHolder) m_contextLocks.get(Thread.currentThread());
        if (l != null) {
            l.set(l.get() + 1);
            return true;
        } else {
            // New readers are refused once a writer has set the flag, so a steady stream of
            // readers cannot starve the syncpoint writer.
            if (m_writingSubscriptions)
                return false;
            l = new LongHolder(1);
            m_contextLocks.put(Thread.currentThread(), l);
            return true;
        }
    }

    synchronized void lockContext() {
        boolean interrupted = false;

        // Waits on this monitor until endWriteSubscriptions or unlockContext calls notifyAll, then
        // retries.
        while (!tryLockContext()) {
            try {
                this.wait();
            } catch (InterruptedException ex) {
                interrupted = true;
                continue;
            }
        }

        if (interrupted) {
            Thread.currentThread().interrupt();
        }

        return;
    }

    synchronized void unlockContext() {
        Thread t = Thread.currentThread();
        LongHolder l = (LongHolder) m_contextLocks.get(t);

        if (l != null) {
            // Only the last unlock by a thread removes its entry. An unlock by a thread with no
            // entry changes nothing except a possible notify.
            if (l.get() > 1) {
                l.set(l.get() - 1); // decrease locker
            } else {
                m_contextLocks.remove(t);
            }
        }

        if (m_contextLocks.size() == 0) {
            // Wake up threads waiting for the registry to unlock.
            notifyAll();
        }
    }

    /**
     * Order: take the write lock, open the registry transaction, save or delete each dirty client,
     * record the syncpoint location in the database and the log manager, then commit.
     */
    public void writeSyncSubscriptions(SyncpointLoc syncPtLoc) throws java.io.IOException {
        // Wait for locators to leave
        beginWriteSubscriptions();

        int adds = 0;
        int deletes = 0;

        // and synchronize the connection objects with database
        Enumeration ids = null;

        // start db transaction
        m_db.beginRegDBTran();

        try {
            if (checkDebugFlags(64)) {
                debug(
                        "WriteSyncSubscriptions;  m_dirtyClients.size= "
                                + m_dirtyClients.size()
                                + " m_regCl.size= "
                                + m_regCl.size()
                                + " "
                                + Thread.currentThread());
            }

            ids = m_dirtyClients.keys();
            while (ids.hasMoreElements()) {
                long id = ((Long) ids.nextElement()).longValue();
                IClientContext cc = (IClientContext) m_regCl.get(id);

                // A dirty id with no context in the registry means the client was removed, so its
                // database row is deleted.
                if (cc == null) {
                    m_db.delClient(id);
                    deletes++;
                } else {
                    // Group-subscription contexts are not persisted. They are still cleared from
                    // the dirty set below.
                    if (cc.isGroupSubscription()) {
                        continue;
                    }
                    m_db.saveClient(cc);
                    adds++;
                }
            }

            m_db.writeSyncPtLoc(syncPtLoc);
            m_logmgr.newDbSyncpointLoc(syncPtLoc);

            m_db.commitRegTran();
        } catch (EDatabaseException ex) {
            // A rollback failure is ignored so that the original database exception is the one
            // rethrown.
            try {
                m_db.rollbackRegTran();
            } catch (progress.message.db.EDatabaseException exc) {
                // ignore
            }
            throw ex;
        } finally {
            m_db.releaseRegDBTran();
        }

        // turn off the changed flags now since we successfully
        // committed them
        ids = m_dirtyClients.keys();
        while (ids.hasMoreElements()) {
            long id = ((Long) ids.nextElement()).longValue();
            IClientContext cc = (IClientContext) m_regCl.get(id);

            if (cc != null) {
                cc.setDirty(false);
            }
        }

        m_dirtyClients.clear();

        if (checkDebugFlags(64)) {
            debug(
                    "WriteSyncSubscriptions completed; adds= " + adds + " deletes= " + deletes);
        }

        endWriteSubscriptions();
    }

    /**
     * Same sequence as writeSyncSubscriptions, except each client is saved together with its
     * recovered subscriptions.
     */
    public void writeSyncSubscriptionsStandby(SyncpointLoc syncPtLoc) throws IOException {
        // Wait for locators to leave
        beginWriteSubscriptions();

        int adds = 0;
        int deletes = 0;

        // and synchronize the connection objects with database
        Enumeration ids = null;

        // start db transaction
        m_db.beginRegDBTran();

        try {
            if (checkDebugFlags(64)) {
                debug(
                        "WriteSyncSubscriptionsStandby;  m_dirtyClients.size= "
                                + m_dirtyClients.size()
                                + " m_regCl.size= "
                                + m_regCl.size()
                                + " "
                                + Thread.currentThread());
            }

            ids = m_dirtyClients.keys();
            while (ids.hasMoreElements()) {
                Long lid = (Long) ids.nextElement();
                long id = lid.longValue();
                IClientContext cc = (IClientContext) m_regCl.get(id);
                Collection subList = null;

                // subList stays null when no recovered subscriptions exist for this client id.
                if (m_recoveredSubscriptions != null) {
                    RecoveredSubscriptions rss =
                            (RecoveredSubscriptions) m_recoveredSubscriptions.get(lid);
                    if (rss != null) {
                        subList = rss.getSubscriptions();
                    }
                }

                if (cc == null) {
                    m_db.delClient(id);
                    deletes++;
                } else {
                    if (cc.isGroupSubscription())
                        continue;

                    m_db.saveClient(cc, subList);
                    adds++;
                }
            }

            m_db.writeSyncPtLoc(syncPtLoc);
            m_logmgr.newDbSyncpointLoc(syncPtLoc);

            m_db.commitRegTran();
        } catch (EDatabaseException ex) {
            try {
                m_db.rollbackRegTran();
            } catch (progress.message.db.EDatabaseException exc) {
                // ignore
            }
            throw ex;
        } finally {
            m_db.releaseRegDBTran();
        }

        // turn off the changed flags now since we successfully
        // committed them
        ids = m_dirtyClients.keys();
        while (ids.hasMoreElements()) {
            long id = ((Long) ids.nextElement()).longValue();
            IClientContext cc = (IClientContext) m_regCl.get(id);

            if (cc != null) {
                cc.setDirty(false);
            }
        }

        m_dirtyClients.clear();

        if (checkDebugFlags(64)) {
            debug(
                    "WriteSyncSubscriptionsStandby completed; adds= " + adds + " deletes= " + deletes);
        }

        endWriteSubscriptions();
    }

    @Override
    public String toString() {
        synchronized (m_regCl) {
            return m_regCl.toString() + "\n" + m_regSub.toString() + "\n";
        }
    }

    //
    // Return a client's 'CSC'. Throws if client ID is
    // not known.
    //
    public ClientSecurityContext getClientSecurityContext(long id) throws EClientNotRegistered {
        IClientContext clctx;

        synchronized (m_regCl) {
            clctx = (IClientContext) m_regCl.get(id);
        }

        if (clctx == null)
            throw new EClientNotRegistered(id);
        else
            return clctx.getCSC();
    }

    //
    // Acquire a write lock on the subscription table.
    // must return the subscription table for use.
    //
    public SubjectSpace lockSubscriptionTable() {
        // This is the exclusive write lock. Callers must release it with unlockSubscriptionTable.
        beginWriteSubscriptions();
        return m_regSub;
    }

    //
    // Release the previously acquired write lock on
    // the subscription table.
    //
    public void unlockSubscriptionTable() {
        endWriteSubscriptions();
    }

    //
    // Provide access to enumerating all BrokerSubscription's
    // that are currently in the AgentRegistrar.
    //
    public Enumeration getAllSubscriptions() {
        return m_regSub.getAllSubscriptions();
    }

    //
    // Return connection data for all connected clients whose user
    // name starts with the given prefix
    //
    public ArrayList getConnections(String prefix) {
        ArrayList connectionsData = new ArrayList();
        boolean useFilter = false;
        String pref = prefix;

        // The user filter compares against the prefix with every '.' replaced by '$'.
        if (prefix != null && prefix.length() > 0) {
            useFilter = true;
            // replace any periods with dollar signs.
            if (pref.indexOf(".") != -1) {
                pref = pref.replace('.', '$');
            }
        }

        Enumeration enu = null;
        synchronized (m_regCl) {
            // The registry is cloned under its lock, and the clone is iterated without holding it.
            enu = ((LongHashTable) m_regCl.clone()).elements();
        }

        while (enu.hasMoreElements()) {

            IClientContext context = (IClientContext) enu.nextElement();

            // we only want connections
            if (!context.isConnected()
                    || (context.getChannel() != 0
                            && !context.isJMSConnection())) {
                continue;
            }

            String user = context.getUid();

            if (useFilter && !user.startsWith(pref)) {
                continue;
            }

            String appID = context.getAppid();

            if (context.isRemoteBroker()) {
                String node = RouterManager.getRemoteNodeFromGRAppID(appID);
                String broker = RouterManager.getRemoteBrokerFromAppID(appID);

                connectionsData.add(
                        RuntimeDataFactory.createConnectionData(
                                user,
                                new String[] {node, broker},
                                getClientHost(context),
                                4,
                                context.getId()));
            } else if (context.isInterbroker()) {
                String broker = user;
                connectionsData.add(
                        RuntimeDataFactory.createConnectionData(
                                user,
                                new String[] {broker},
                                getClientHost(context),
                                2,
                                context.getId()));
            } else {
                // find this substring "$CONNECTION$"
                // if it is present, it is a JMS wrapped connection
                int index = appID.indexOf("$CONNECTION$");
                // Only app ids containing "$CONNECTION$" are reported. The connect id is the part
                // before the marker, e.g. "abc$CONNECTION$x" gives "abc".
                if (index < 0) {
                    continue;
                }

                String connectID = appID.substring(0, index);
                connectionsData.add(
                        RuntimeDataFactory.createConnectionData(
                                user,
                                new String[] {connectID},
                                getClientHost(context),
                                1,
                                context.getId()));
            }
        }

        return connectionsData;
    }

    // returns "n/a" when the host can't be read, e.g. for a client
    // that has already disconnected
    private String getClientHost(IClientContext context) {
        String clientHost = null;

        try {
            clientHost = context.getConnection().getSocket().getInetAddress().getHostName();
        } catch (Exception e) {
            clientHost = "n/a";
        }

        return clientHost;
    }

    public Set getAllConnectionClients(boolean includeBrokerConnections) {
        if (DEBUG) {
            debug("get all JMS connection clients");
        }

        HashSet ret = new HashSet();

        // Returns null rather than an empty set when the registry is not set.
        if (m_regCl == null) {
            return null;
        }

        Enumeration enu = null;
        synchronized (m_regCl) {
            enu = ((LongHashTable) m_regCl.clone()).elements();
        }

        while (enu.hasMoreElements()) {

            IClientContext cc = (IClientContext) enu.nextElement();

            if (DEBUG) {
                if (!cc.isConnected()) {
                    debug(" - not connected ");
                } else {
                    String uid = cc.getUid();
                    String appid = cc.getAppid();
                    int channel = cc.getChannel();
                    debug(" - found: " + uid + "/" + appid + "/" + channel);
                }
            }

            // A context is kept when it is connected, its uid is not the broker's, and it is
            // either a JMS connection or on channel 0 with includeBrokerConnections set.
            if ((!cc.isJMSConnection()
                            && (!includeBrokerConnections
                                    || cc.getChannel() != 0))
                    || !cc.isConnected()
                    || cc.getUid().equals(Config.BROKER_UID)) {
                continue;
            }

            if (DEBUG) {
                debug(" - adding: " + cc.getUid() + "/" + cc.getAppid() + "/" + cc.getChannel());
            }
            ret.add(cc);
        }

        return ret;
    }


    // Drop the listed clients.    
    public void dropConnections(ArrayList connections) {
        Iterator iter = connections.iterator();
        while (iter.hasNext()) {
            IClientContext cc = null;
            Object connection = iter.next();
            if (connection == null) {
                continue;
            }
            // An IConnectionData that carries a member ref is turned into a Long and handled by
            // the id branch below. Without a ref it falls through to the name-based lookup.
            if (connection instanceof IConnectionData) {
                Long ref = ((IConnectionData) connection).getConnectionMemberRef();
                if (ref != null) {
                    connection = ref;
                }
            }
            // Ids, including those taken from member refs, are dropped only for channel-0 JMS,
            // routing or cluster clients.
            if (connection instanceof Long) {
                try {
                    cc = getClient((Long) connection);
                }
                catch (EClientNotRegistered e) {
                    // No cc.
                    continue;
                }
                if (cc == null) {
                    continue;
                }
                // Only channel-0 JMS, routing or cluster connections are dropped.
                if (cc.getChannel() != 0 || (!cc.isJMSConnection() && !cc.isRemoteBroker() && !cc.isInterbroker())) {
                    continue;
                }
            }
            else if (connection instanceof IConnectionData) {
                IConnectionData connData = (IConnectionData) connection;
                String appID = null;
                if (connData.isApplicationConnection()) {
                    appID = connData.getConnectID() + "$CONNECTION$";
                }
                else if (connData.isRoutingConnection()) {
                    appID = RouterManager.getRouterAppID(connData.getNode(), connData.getBroker());
                }
                else if (connData.isClusterConnection()) {
                    continue; // No cc.
                }
                // A connection that is neither application, routing nor cluster still gets a
                // lookup, with a null appID.
                try {
                    cc = getClient(AddrUtil.stringToClientId(connData.getUser(), appID));
                }
                catch (EClientNotRegistered e) {
                    // No cc.
                    continue;
                }
            }

            // Entries of any other type leave cc null and are skipped.
            if (cc != null) {
                // Log this inter-broker connection drop.
                if (cc.isRemoteBroker() || cc.isInterbroker()) {
                    String cType = null;
                    String sType = null;
                    if (cc.isInterbroker()) {
                        cType = "cluster";
                        sType = cc.getUid();
                    }
                    else {
                        cType = "routing";
                        String appid = cc.getAppid();
                        if (appid == null) {
                            sType = null;
                        }
                        else if (RouterManager.isRouterAppID(appid)) {
                            // For routing the log shows "node:broker". For cluster it shows the
                            // uid, and for an unrecognised or null appid it shows null.
                            sType = RouterManager.getRemoteNodeFromGRAppID(appid) + ":" +
                                    RouterManager.getRemoteBrokerFromAppID(appid);
                        }
                        else if (RouterManager.isRemoteNodeGSAppID(appid)) {
                            sType = RouterManager.getRemoteNodeFromGSAppID(appid) + ":" +
                                    RouterManager.getRemoteBrokerFromGSAppID(appid);
                        }
                        else {
                            sType = null;
                        }
                    }
                    Object[] obj = { cType, sType };
                    String s = prMessageFormat.format(prAccessor.getString("INTERBROKER_CONNECTION_DROP_REQUEST"), obj);
                    BrokerComponent.getComponentContext().logMessage (s, 3);
                }                    
                dropConnection(cc);
            }
        }
    }


    /**
     * Every path releases the cc lock exactly once. The actively connected branch relies on the
     * finally block, and the other branches unlock explicitly before any timer call.
     */
    public void dropConnection(IClientContext cc) {
        cc.lock();

        if (cc.isActivelyConnected()) 
        {
            try {
                AgentConnection con = cc.getConnection();
                // The connection is marked for disconnect before its socket is closed, so the
                // listener that sees the close finds the reason already set.
                con.prepareDisconnect(6);

                ISocket s = con.getSocket();
                if (s == null) {
                    // The finally block still unlocks the cc on this early return, so a connection
                    // without a socket is left prepared but not closed.
                    return;
                }

                try {
                    s.close();
                } 
                catch (IOException ioe) {
                }
            }
            finally {
                cc.unlock();
            }
            return;
        }

        if (cc.isPendingReconnect()) {
            long timerid = cc.getTimerId();
            // If the timer cannot be cancelled it is already firing. The lock is released before
            // waiting so the timer task can take the cc lock itself; waiting while holding it
            // would block both threads.
            if (!m_disconnectTimerMgr.cancel(timerid)) {
                cc.unlock();
                try {
                    m_disconnectTimerMgr.waitForTimerExec(timerid);
                }
                catch (InterruptedException ie) {
                    // The interrupt flag is restored and the drop is abandoned. The timer may
                    // still complete the disconnect on its own.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            else {
                cc.unlock();
                // The timer was cancelled, so the disconnect it would have done runs here instead,
                // on the caller's thread.
                m_disconnectTimerMgr.disconnect(timerid);      
            }           
        } else {
            cc.unlock();
        }
    }


    /**
     * Get a message listing the uid and appid of every connected client
     * other than the broker itself.
     */
    Message getAllConnections() throws IOException {
        Message rep = new Message();

        synchronized (m_regCl) 
        {
            for (Enumeration enu = m_regCl.elements();
                 enu.hasMoreElements();
                ) 
            {
                IClientContext cc = (IClientContext) enu.nextElement();
                String uid = cc.getUid();
                // The reply holds one uid/appid UTF pair per connected client; the broker's own
                // uid is left out.
                if (cc.isConnected() && !uid.equals(Config.BROKER_UID)) {

                    // Need to write out the broker specific information
                    // (uid + appid)
                    rep.writeUTF(uid);
                    rep.writeUTF(cc.getAppid());
                }
            }
       }
       
       return rep;
    }

    
    public DynamicSyncManager.DynamicSyncClientInfo getAllInMemoryClientContexts() { 
        
        DynamicSyncManager.DynamicSyncClientInfo dyncSyncClientInfo = null;
        synchronized (m_regCl) 
        {
            // List of ClientContextDescriptors 
            ArrayList clients = new ArrayList(m_regCl.size());
            // List of SubscribeEvts
            ArrayList subscribes = new ArrayList(m_regCl.size());
            
            IClientContext cc = null;
            BrokerSubscription bs = null;
            SubscribeEvt subscribeEvt = null;
            ClientContextDescriptor ccDesc = null;

            // Lock order here is m_regCl, then each cc's subscription table.
            for (Enumeration enu = m_regCl.elements();
                 enu.hasMoreElements();
                ) 
            {
                cc = (IClientContext) enu.nextElement();
                
                String appId = cc.getAppid();
                // Besides the registrar itself, clients with these exact appids are left out of
                // the dynamic sync.
                if (cc.getId() != this.getId() && // don't need to dynamic sync the AgentRegistrar
                        // skip non-FT clients and routing clients that logged in to the backup
                        !appId.equals("BACKUP")  &&   
                        !appId.equals("PRIMARY") && 
                        !appId.equals("FailoverBroker connect") &&
                        // group subscription clients are skipped as well
                        !appId.equals("$GROUPSUBSCRIPTION$")) {
                    
                    // lock the cc's subscriptions while walking them
                    synchronized (cc.getSubscriptions()) {            
                        for (Enumeration subs = cc.getSubscriptions().elements();
                            subs.hasMoreElements();
                            ) 
                        {
                            bs = (BrokerSubscription) subs.nextElement();
                            if (!(bs instanceof progress.message.broker.MergedBrokerSubscription) ) {
                                // merged subscriptions are not collected here
                                subscribeEvt = bs.getSubscribeEvt();
                                subscribes.add(subscribeEvt);                                
                            }
                        }
                    }
                    ccDesc = new ClientContextDescriptor();
                    ccDesc.setClientId(cc.getId());
                    ccDesc.setUserId(cc.getUid());
                    ccDesc.setAppId(cc.getAppid());
                    ccDesc.setLastConnectedTime(cc.getLastConnectedTime());
                    ccDesc.setInterbroker(cc.isInterbroker() || cc.isRemoteBroker());
                    
                    // The security context is cloned so the descriptor does not share state with
                    // the live cc.
                    ccDesc.setCSC((ClientSecurityContext)cc.getCSC().clone());
                    
                    clients.add(ccDesc);               
                }
            }
            
            dyncSyncClientInfo = new DynamicSyncManager.DynamicSyncClientInfo();
            DynamicSyncManager.DynamicSyncClientInfo.m_clients = clients;
            DynamicSyncManager.DynamicSyncClientInfo.m_subscribes = subscribes;
        }
        
        return dyncSyncClientInfo;
    }


    // iterates over registered clients in memory and calls checkUnregister()
    // note that this is a best-effort action since clients may have 
    // registered/unregistered even if the agent registrar is locked
    //
    private void checkUnregisterAll()
    {
        Enumeration enu = null;
        synchronized (m_regCl) 
        {
            // The table is cloned under its lock and walked without it. Each cc lock is then taken
            // without m_regCl held, and registrations made meanwhile are not seen.
            enu = ((LongHashTable) m_regCl.clone()).elements();
        }
        
        while (enu.hasMoreElements()) 
        {
            IClientContext cc = (IClientContext) enu.nextElement();
            
            cc.lock();
            try
            {
                // cc may already be dirty; if so, leave it in the table
                if (!checkUnregister(cc) && !cc.isDirty())
                {
                    cc.setDirty(true);
                    Long id = new Long(cc.getId());
                    // The id is both key and value; the table is used as a set.
                    m_dirtyClients.put(id, id);
                }
                
                if (DEBUG) {
                    debug("checkUnregisterAll " + cc + "; m_regCl.size= " + m_regCl.size());
                }
            }
            finally
            {
                cc.unlock();                 
            }
        }
    }

    
    // after a recovery 
    // check which clients can be unregistered, then register
    // all client contexts with their parents
    void fixupClientsAfterRecovery()
    {
        // Unregistering runs first, so only the clients that survive the pass are then registered
        // with their parents.
        checkUnregisterAll();
        registerAllCCsWithParents();
    }


    /**
     * The table lock is held only for the lookup; the cc is notified outside it. Unknown ids are
     * ignored.
     */
    void pingReplyRcvd(long id) 
    {
        if (DEBUG) {
            debug("got ping reply for client " + id);
        }
            
        IClientContext cc = null;
        synchronized (m_regCl) 
        {
            cc = (IClientContext) m_regCl.get(id);
        }
            
        if (cc != null) {
            cc.pingReplyRcvd();
        }
    }

        
    public String getClientName(long id) 
    {
        IClientContext cc = null;
        synchronized (m_regCl) 
        {
            cc = (IClientContext) m_regCl.get(id);
        }
        
        if (cc == null) {
            // An unregistered id is shown as its decimal number.
            return Long.toString(id);
        } else {
            return cc.getUid();
        }
    }

    
    public final String getClientFullName(long id) 
    {
        IClientContext cc = null;
        synchronized (m_regCl) 
        {
            cc = (IClientContext) m_regCl.get(id);
        }

        if (cc == null) {
            return Long.toString(id);
        }
        else {
            return getClientFullName(cc);
        }
    }

    
    public final String getClientFullName(IClientContext cc) 
    {
        if (cc != null) {
            // Format is uid/appid, plus /client IP address when a security context exists; a null
            // cc gives "n/a".
            String name = cc.getUid() + "/" + cc.getAppid();
            ClientSecurityContext csc = cc.getCSC();
            if (csc != null) {
                name += "/" + csc.getClientIPAddress();
            }
            return name;
        }
        else {
            return "n/a";
        }
    }
    


    Principal authenticate(ConnectRequest cr)
        throws ENoAuthService, EInauthenticClient, EPasswordExpired
    {
        // With security off, any uid is accepted without a password check.
        if (!Config.ENABLE_SECURITY) {
            return new Username(cr.getUid());
        }

        if (cr instanceof CredentialsConnectRequest) {
            CredentialsConnectRequest ccr
                = (CredentialsConnectRequest) cr;

            // Use the SecurityBean to get the user
            ProgressPasswordUser user = m_secBean.getUser(ccr.getUid());

            // An unknown user and a wrong password both give null rather than an exception; the
            // caller must treat null as rejection.
            if (user != null && user.authenticate(ccr.getPassword())) {
                return user; 
            }
            else {
                return null;
            }
        }
        else {            
            // Only credentials requests can be authenticated when security is on.
            throw new ENoAuthService();
        }
    }


    /** ISocketHandler implementation */
    public void handleSocket(ISocket s, IAcceptor acceptor) throws IOException 
    {
        if (DEBUG) {
            debug("New socket connection.");
        }
        
        // Each connection gets its own value from the secure random generator.
        AgentConnection con = new AgentConnection(s, ProgressSecureRandom.theSecureRandom().nextLong());
        con.setAcceptorName(acceptor.getAcceptorName());
        con.setAcceptorUrl(acceptor.getURL());
        
        Properties acceptorProps = acceptor.getProperties();

        if (acceptorProps != null) {
            Integer iVal;
            // Buffer sizes must be stored as Integer objects; any other type fails the cast.
            // Missing keys keep the connection's defaults.
            iVal = (Integer)acceptorProps.get("MAX_SEND_IO_BUFFER_SIZE");
            if (iVal != null) {
                con.setMaxSendBufferSize(iVal.intValue());
            }
            iVal = (Integer)acceptorProps.get("MAX_RCV_IO_BUFFER_SIZE");
            if (iVal != null) {
                con.setMaxRcvBufferSize(iVal.intValue());
            }
            iVal = (Integer)acceptorProps.get("MIN_SEND_IO_BUFFER_SIZE");
            if (iVal != null) {
                con.setMinSendBufferSize(iVal.intValue());
            }
            iVal = (Integer)acceptorProps.get("MIN_RCV_IO_BUFFER_SIZE");
            if (iVal != null) {
                con.setMinRcvBufferSize(iVal.intValue());
            }
            iVal = (Integer)acceptorProps.get("INITIAL_SEND_IO_BUFFER_SIZE");
            if (iVal != null) {
                con.setInitialSendBufferSize(iVal.intValue());
            }
            iVal = (Integer)acceptorProps.get("INITIAL_RCV_IO_BUFFER_SIZE");
            if (iVal != null) {
                con.setInitialRcvBufferSize(iVal.intValue());
            }
        }
        
        // The listener starts only after all buffer limits are set, so the first read already uses
        // them.
        con.startListener();
    }


    public ProgressPasswordUser getUser(String uid) 
    {
        return m_secBean.getUser(uid);
    }


    private void registerSubscriptionsForExpiration(IClientContext cc){
        if(DEBUG)
            debug("registering subscriptions for expiration for cc.m_id = " + cc.getId());
        BrokerSubscription bs  = null;
        for (Enumeration enu = cc.getSubscriptions().elements();
        enu.hasMoreElements();) {
            bs = (BrokerSubscription) enu.nextElement();
            
                // Only persistent, expirable subscriptions are considered, and of those only ones
                // without a TTE yet.
                if(bs.getLabel().isPersistent() && bs.isExpirable()){

                        if(DEBUG)
                            debug("Found a  subscription that has an expiration for topic bs.getSubject() ="+ bs.getSubject());
                        if(!bs.hasTTE()) {
                            // The TTL becomes a fixed expiration date, and the SubscribeEvt is
                            // logged again so that date persists.
                            bs.convertTTLtoExpirationDate();   

                            if(DEBUG)
                                debug("logging SubscribeEvt to persist the TTE");
                            try {
                                SubscribeEvt evt = bs.getSubscribeEvt();
                                // Propagation is suppressed because this re-log only persists the
                                // TTE and is not a new subscription.
                                evt.setSuppressCWADSPropagation(true);

                                subscribe(evt, false, true, null);
                                if (DEBUG) {
                                    debug("added subscription bs = " +  bs +
                                        " with expiration date = " + bs.getTTE() +"to expiration queue");
                                }
                            } catch (ESecurityPolicyViolation espv)
                            {
                                //should never happen 
                            } catch (EClientNotRegistered ecnr)
                            {
                                //should never happen 
                            } catch (EOldVirtualClockException eovce){
                                //should never happen 
                            } catch (EInvalidSubjectSyntax eiss){
                                //should never happen 
                            } catch(EInvalidTTLException ittle) {
                                // A bad TTL or subject is logged and the loop carries on with the
                                // next subscription.
                                BrokerComponent.getComponentContext().logMessage(ittle, 2);

                            } catch(ParseException e) {
                                // chance that invalid subject from persistence
                                BrokerComponent.getComponentContext().logMessage(e, 2);
                            } catch(TokenMgrError e) {
                                // chance that invalid subject from persistence
                                BrokerComponent.getComponentContext().logMessage(e, 2);
                            }                   
                        }
        
                }
        }

    }


    public void stateChanging(int state) {}


    public void stateChanged(int state) throws Exception
    {
        switch (state) 
        {
        // Unlisted states are ignored; state 6 only starts the database cleaner.
        case 7:
            ARStartup();
            break;
        case 8:
            ARRecovery();
            break;
        case 5:
            ARStandbySync();
            break;
        case 4:
            ARWaiting();
            break;
        case 1:
            ARActive();
            break;
        case 6:
            m_db.startCleaner();
            break;
        default:
            break;
        }
    }


    public void stateChangeFailed(Throwable t, int state) {}


    public final void processExternalUsersAndGroupMap(ProgressPasswordUser user) {       
        
        if(!Config.ENABLE_SECURITY || user == null || user.isInternalPrincipal()) {
            return;
        }
        
        ArrayList usersNewExternalGroups = user.getExternalGroups();
        
        // Example: with a map {"admins" -> "ldapAdmins,ops"} and external groups ["ops"], the user
        // joins "admins" and "PUBLIC". With no map, the user joins "PUBLIC" only.
        HashMap groupMap  = getExternalDomainAuthSPIConfig().getGroupMap();
        ArrayList internalGroupsToAddTo = new ArrayList();
      
        if(groupMap == null || groupMap.isEmpty()) {
            internalGroupsToAddTo.add("PUBLIC");
        }
        else {
        
            ArrayList externalGroupsMapped;
            Iterator i = groupMap.keySet().iterator();
            while(i.hasNext()){
                String internalGroupName = (String) i.next(); 
                externalGroupsMapped = new ArrayList();  
                //  collect the external groups mapped to this internal group

                String values =  (String) groupMap.get(internalGroupName);
             
                // values may be null
                if (values != null) {
                    // Empty tokens are not returned, and repeats are dropped, so "ops,,ops" gives
                    // the single group "ops".
                    StringTokenizer st = new StringTokenizer(values, ",", false);
                    String s = null;

                    while (st.hasMoreTokens()) {
                         s = st.nextToken();
                         if(s != null){
                             if(!externalGroupsMapped.contains(s)){
                                 externalGroupsMapped.add(s);
                             }
                         } 
                     }
                }

                for(int j = 0 ; j < externalGroupsMapped.size(); j++){
                    
                    String extenalGroupName = (String) externalGroupsMapped.get(j);
                    if(usersNewExternalGroups != null && usersNewExternalGroups.contains(extenalGroupName)) {
                        // add the user to the internal group
                        if(!internalGroupsToAddTo.contains(internalGroupName)){
                            internalGroupsToAddTo.add(internalGroupName);
                        }
                    }
                }
           
            }


            // External group names known to the security bean are joined under the same name. This
            // happens only when a group map exists.
            Vector externalGroupNames = getSecurityBean().getExternalGroupNames();
            if(usersNewExternalGroups != null &&    
                    !usersNewExternalGroups.isEmpty() && 
                    externalGroupNames != null && 
                    !externalGroupNames.isEmpty()) {
                
                for(int i1=0; i1 < externalGroupNames.size(); i1++){
                    
                    String s = (String) externalGroupNames.get(i1);
                    if(usersNewExternalGroups.contains(s)) {
                        internalGroupsToAddTo.add(s);
                    }
                }
            }

            // PUBLIC is always in the list, whether or not a map exists.
            if(!internalGroupsToAddTo.contains("PUBLIC")) {
                internalGroupsToAddTo.add("PUBLIC");
            }
        }

        
        // If the bean cannot store the user, it is put in the security cache and group processing
        // still goes on.
        try {
            m_secBean.setUser(user);
        }
        catch (EPrincipalExists pe) {
            Broker.getBroker().getSecurityCache().addUser(user);
        }
        catch (EPrincipalConflict pe) {
            Broker.getBroker().getSecurityCache().addUser(user); 
        }
        catch (IOException ex) {                                
            Broker.getBroker().getSecurityCache().addUser(user);
        }
    
        // Groups that do not exist are skipped. A failed membership is logged and the remaining
        // groups are still tried.
        for(int i = 0 ; i < internalGroupsToAddTo.size(); i++) {
            
            ProgressGroup group = getSecurityBean().getGroup((String)internalGroupsToAddTo.get(i));
            if (group != null) {
                try
                {
                    getSecurityBean().addGroupMember(group.getName(), user.getName());                                   
                } catch (EUnknownPrincipal ex) {
                    BrokerComponent.getComponentContext().logMessage(ex, 2); 
                    Object[] obj = { user.getName() };
                    String s = prMessageFormat.format (prAccessor.getString("STR362"), obj);
                    BrokerComponent.getComponentContext().logMessage (s, 2); 

                } catch (IOException ex) {
                    
                    BrokerComponent.getComponentContext().logMessage(ex, 2); 
                    Object[] obj = { user.getName() };
                    String s = prMessageFormat.format (prAccessor.getString("STR362"), obj);
                    BrokerComponent.getComponentContext().logMessage (s, 2); 
                }
            }
        }
    }


    // makes sure the principal of the security context is known to the security bean
    private final void createExternalUser(ClientSecurityContext csc) {
        if (!Config.ENABLE_SECURITY || csc == null) {
            return;
        }

        Principal p = csc.getPrincipal();
        String principalName = null;
        if (p != null) {
            principalName = p.getName();
        }
        else {
            principalName = csc.getUid();
        }

        // The principal's name is used if there is a principal, otherwise the context uid.
        ProgressPasswordUser ppu = getSecurityBean().getUser(principalName);
        if (ppu == null) {
            try {
                String[] user = { principalName };
                Broker.getBroker().getSecurityCache().updateExternalUsers(user);
                ppu = getSecurityBean().getUser(principalName);
            }
            catch (Throwable e) {
                // subject group names are not logged
                if (principalName != null && SubjectUtil.getSubjectGroup(principalName) != null) {
                    return;
                }
                Object[] obj = { principalName };
                String s = prMessageFormat.format (prAccessor.getString("STR364"), obj);
                BrokerComponent.getComponentContext().logMessage (s, 2);
            }

            // After a failed cache update STR364 is logged, and STR362 is then logged too, since
            // ppu stays null. Subject group names are never logged.
            if (ppu == null) {
                if (principalName != null && SubjectUtil.getSubjectGroup(principalName) != null) {
                    return;
                }
                Object[] obj = { principalName };
                String s = prMessageFormat.format (prAccessor.getString("STR362"), obj);
                BrokerComponent.getComponentContext().logMessage (s, 2);
            }
        }
    }


    private final class SubscriptionInfo  {
        boolean m_remoteSubscription;
        String[] m_selectors;
        boolean m_isSelectorAtBroker;
        boolean m_isOldSelectorAtBroker;
        boolean m_isJMSDurable;
        GSVirtualClock m_vc;
        BrokerSubscription m_bs;
        BrokerSubscription m_oldSub;
        MergedBrokerSubscription m_mergedSub;
        boolean m_firstBrokerSubscription;
        IClientContext m_remoteNodeCC;
        boolean m_needsLog;
        boolean m_needsReplicationOnly;
        Vector m_addedSelectors;
        Vector m_removedSelectors;
        ISubject m_subject;
        Label m_label;
        /**
         * -1 means no expiration date and is copied into the subscription as is.
         */
        long m_TTE = -1;
        boolean m_persistent;
        boolean m_gsExpirableSubject;
        
        /**
         * m_bs must be set before calling. The creation time comes from the event, not from this
         * object.
         */
        void loadInfoIntoBS(SubscribeEvt evt) throws ParseException{
            
            m_bs.setMessageSelectors(m_selectors, m_addedSelectors, m_removedSelectors);  

            m_bs.setSelectorAtBroker(m_isSelectorAtBroker);

         
            m_bs.setVirtualClock(m_vc);

            m_bs.setCreationTime(evt.getCreationTime());    
            
            m_bs.setTTE(m_TTE);
        }

        private ISubject m_oldSubject;
    }

    private class RecoveredSubscription
    {
        private ISubject m_subject;
        private BrokerSubscription m_bs;
        private boolean m_interbrokerPropagate;

        RecoveredSubscription(BrokerSubscription bs, boolean interbrokerPropagate)
        {
            m_bs = bs;
            m_interbrokerPropagate = interbrokerPropagate;
        }

        public boolean equals(Object obj)
        {
            if (obj instanceof RecoveredSubscription) {
                return m_bs.getSubject().equals(((RecoveredSubscription)obj).getSubject());
            }
            return false;
        }

        public BrokerSubscription getSubscription() { return m_bs; }

        public ISubject getSubject() { return m_subject; }

        public boolean interbrokerPropagate() { return m_interbrokerPropagate; }
    }

    /**
     * Subscriptions recovered for one client id, held until the client reconnects and they are
     * redelivered.
     */
    private class RecoveredSubscriptions
    {
        private HashMap m_subscriptions = new HashMap();
        private BrokerSubscription m_durableSub = null;
        private long m_id;

        RecoveredSubscriptions(long id)
        {
            m_id = id;
        }

        BrokerSubscription getSubscription(ISubject subject)
        {
            RecoveredSubscription rs = (RecoveredSubscription)m_subscriptions.get(subject);
            if (rs != null) {
                return rs.getSubscription();
            }
            return null;
        }

        boolean interbrokerPropagate(ISubject subject)
        {
            RecoveredSubscription rs = (RecoveredSubscription)m_subscriptions.get(subject);
            if (rs != null) {
                return rs.interbrokerPropagate();
            }
            return false;
        }

        /**
         * Entries are keyed by subject, so a second subscription on an equal subject replaces the
         * first. The durable reference is the last one added with a persistent label.
         */
        void addSubscription(BrokerSubscription sub, boolean interbrokerPropagate)
        {
            Label label = sub.getLabel();
            if (label.isPersistent()) {
                m_durableSub = sub;
            }
            RecoveredSubscription rs = new RecoveredSubscription(sub, interbrokerPropagate);
            m_subscriptions.put(sub.getSubject(), rs);
        }

        BrokerSubscription removeSubscription(ISubject subject)
        {
            RecoveredSubscription rs = (RecoveredSubscription)m_subscriptions.remove(subject);
            if (rs != null) {
                return rs.getSubscription();
            }
            return null;
        }

        int size() { return m_subscriptions.size(); }

        BrokerSubscription getDurableSubscription() { return m_durableSub; }

        /**
         * Re-installs each recovered subscription into the registrar tables and the client's own
         * subscription set.
         */
        void redeliverSubscriptions()
        {
            if (m_subscriptions.size() > 0) {
                IClientContext cc = null;
                
                try {
                    cc = getClient(m_id);
                }
                catch (EClientNotRegistered e) {
                }

                // If the client is not registered, nothing is redelivered and the recovered
                // entries stay in the map.
                if (cc != null) {
                    Iterator iter = m_subscriptions.keySet().iterator();
                    while (iter.hasNext()) {
                        ISubject subject = (ISubject)iter.next();
                        BrokerSubscription bs = getSubscription(subject);
                        boolean interbrokerPropagate = interbrokerPropagate(subject);
                        try {
                            if (CALLBACK) {
                                callback("Adding Subscription: " + subject.getLookupName(),
                                         1,
                                         subject.getSubjectString());
                            }
                            if (!subject.hasGroup()) {
                                // A subscription whose parent is a MergedBrokerSubscription is
                                // left out of m_regSub. Subjects with a group go to the group
                                // table instead.
                                if (bs.getParent() == null || 
                                        !(bs.getParent() instanceof MergedBrokerSubscription)) {
                                    m_regSub.put(subject, bs);
                                }
                            }
                            else {
                                m_groupSubs.addGroupSubscription(bs);
                            }
                            cc.getSubscriptions().put(subject, bs);

                            // The CC's durable subscription is set only when both the client is
                            // durable and the label is persistent.
                            if (cc.isDurable() && bs.getLabel().isPersistent()) {
                                cc.setDurableBrokerSubscription(bs);
                            }

                            cc.checkSpecialGroupSubscription();

                            // Only non-durable clients propagate the subscription to other
                            // brokers.
                            if (interbrokerPropagate && !cc.isDurable()) {
                                InterbrokerHook.subscribeEvent(bs);
                            }
                        }
                        catch (EInvalidSubjectSyntax e) {
                            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR250") +
                                                                             subject.getSubjectString() + ": " + e.getMessage(),
                                                                             e, 2);
                            BrokerComponent.getComponentContext().logMessage(e,
                                                                             2);
                        }
                        catch (ParseException e) {
                            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR250") +
                                                                             subject.getSubjectString() + ": " + e.getMessage(),
                                                                             e, 2);
                            BrokerComponent.getComponentContext().logMessage(e,
                                                                             2);
                        }
                        catch (TokenMgrError e) {
                            BrokerComponent.getComponentContext().logMessage("RecoveryMgr: couldn't process selector string to subject " +
                                                                             subject.getSubjectString() + ": " + e.getMessage(),
                                                                             e, 2);
                            BrokerComponent.getComponentContext().logMessage(e,
                                                                             2);
                        }
                    }
                }
            }
        }

        /**
         * Returns null, not an empty list, when there are no subscriptions.
         */
        LinkedList getSubscriptions()
        {
            LinkedList list = null;
            if (m_subscriptions.size() > 0) {
                list = new LinkedList();

                Iterator iter = m_subscriptions.values().iterator();
                while (iter.hasNext()) {
                    list.add(((RecoveredSubscription)iter.next()).getSubscription());
                }
            }
            return list;
        }

        /**
         * Empties this client's set. Expirable subscriptions with a TTE leave the expiration queue
         * and are globally unsubscribed when a manager exists. Returns true if any had a
         * persistent label.
         */
        boolean clearSubscriptions()
        {
            boolean hasDurable = false;
            if (m_subscriptions.size() > 0) {
                Iterator iter = m_subscriptions.values().iterator();
                while (iter.hasNext()) {
                    RecoveredSubscription rs = (RecoveredSubscription)iter.next();
                    BrokerSubscription bs = rs.getSubscription();
                    if (bs.isExpirable() &&
                        bs.hasTTE()) {
                        m_expSubs.remove(bs);
                    }
                    if (!hasDurable) {
                        hasDurable = bs.getLabel().isPersistent();
                    }
                    if (getGSManager() != null) {
                        getGSManager().globalUnsubscribe(bs);
                    }
                    iter.remove();
                }
            }
            return hasDurable;
        }
    }
    /**
     * Returns null when nothing was recovered for the id or no persistent subscription was
     * recorded.
     */
    public BrokerSubscription getRecoveredDurableBrokerSubscription(long id)
    {
        if (m_recoveredSubscriptions != null) {
            RecoveredSubscriptions recoveredSubs = (RecoveredSubscriptions)m_recoveredSubscriptions.get(new Long(id));
            BrokerSubscription bs = null;
            if (recoveredSubs != null) {
                bs = recoveredSubs.getDurableSubscription();
            }
            return bs;
        }
        return null;
    }

    private BrokerSubscription getRecoveredSubscription(long id, ISubject subject)
    {
        RecoveredSubscriptions recoveredSubs = (RecoveredSubscriptions)m_recoveredSubscriptions.get(new Long(id));
        BrokerSubscription bs = null;
        if (recoveredSubs != null) {
            bs = recoveredSubs.getSubscription(subject);
        }
        return bs;
    }

    private BrokerSubscription removeRecoveredSubscription(long id, ISubject subject)
    {
        Long lid = new Long(id);
        RecoveredSubscriptions recoveredSubs = (RecoveredSubscriptions)m_recoveredSubscriptions.get(lid);
        BrokerSubscription result = null;
        if (recoveredSubs != null) {
            result = recoveredSubs.removeSubscription(subject);
            // The per-client container is dropped once empty, so the map never keeps an empty
            // RecoveredSubscriptions.
            if (recoveredSubs.size() == 0) {
                m_recoveredSubscriptions.remove(lid);
            }
        }
        return result;
    }

    private void addRecoveredSubscription(long id, BrokerSubscription bs, boolean interbrokerPropagate)
    {
        Long lid = new Long(id);
        RecoveredSubscriptions recoveredSubs = (RecoveredSubscriptions)m_recoveredSubscriptions.get(lid);
        // The per-client container is created on first use.
        if (recoveredSubs == null) {
            recoveredSubs = new RecoveredSubscriptions(id);
            m_recoveredSubscriptions.put(lid, recoveredSubs);
        }
        recoveredSubs.addSubscription(bs, interbrokerPropagate);
    } 
    public static void initWSDLCache() 
		{
        m_wsdlCache = new WSDLCache();
    }

    public static WSDLCache getWSDLCache() 
		{
        return m_wsdlCache;
    }


    public ArrayList<ISubscriberData> getConnectedSubscribers(String connectId, String userId) {
        
    	// The connection id plus "$CONNECTION$" forms the app id that, with the user, identifies
    	// the connection's client.
    	String conAppId = connectId + "$CONNECTION$";
    	String user = userId;
    	// A null user is treated as an empty user name.
    	if (user == null) {
    		user = "";
    	}
    	if (user.indexOf(".") != -1) {
    		//replace aa.bb with aa$bb in the user name
    		user = user.replace('.', '$');
    	}
    	
    	return getConnectedSubscribers(AddrUtil.stringToClientId(user, conAppId));
    }
    
    /**
     * Always returns a list and never null. It is empty when the client is unknown, disconnected,
     * not JMS, or has no connection or sender.
     */
    public ArrayList<ISubscriberData> getConnectedSubscribers(long id) {

        // For each CC on this connection, build up ISubscriberData
        ArrayList<ISubscriberData> subscriptions = new ArrayList<ISubscriberData>();
        
        // 1) Find the clientcontext associated with the id (connection id)
        IClientContext context = null;
        
        try {
			context = getClient(id);
		}
		catch (EClientNotRegistered e) {
			return subscriptions;
		}
        
		if (context == null || !context.isConnected()) {
			return subscriptions;
		}

		// only JMS clients are supported
		if (!context.isJMSConnection()) {
			return subscriptions;
		}
		
		AgentConnection ac = context.getConnection();
		if (ac == null) {
			return subscriptions;
		}
		
		AgentSender as = ac.getAgentSender();
		if (as == null) {
			return subscriptions;
		}

		Enumeration enu = as.getCCs();
		while (enu.hasMoreElements()) {
			IClientContext cc = (IClientContext) enu.nextElement();
			
			if (cc == null) {
				continue;
			}
			
			if (!cc.isConnected()) {
				continue;
			}
			
			ICCSizeTracker trk = cc.getCCSizeTracker();
			// A CC without a tracker is reported only when it belongs to a group subscription,
			// because its counts can come from the group CC.
			if (trk == null && !cc.isGroupSubscriptionMember()) {
				continue;
			}
			
			// Only the user subscription's subject is reported, and a CC without one is skipped.
			BrokerSubscription bs = cc.getSubscriptions().getUserSubscription();
			ISubject subject = bs == null ? null : bs.getSubject();
			if (subject == null) {
				if (checkDebugFlags(64)) {
					debug("getConnectedSubscriptions; no user subjects; skipping " + cc);
				}
				continue;
			}
			
			String jmsClientId = null;
			String subscriptionName = null;
			boolean isCC = false;
			String appId = cc.getAppid();
			
			// Client id and subscription name are only derived for durable CCs.
			if (cc.isDurable()) {
			    isCC = DurableSubscriptionUtil.isConnectionConsumer(appId);
			    jmsClientId = DurableSubscriptionUtil.getJMSClientID(appId);
			    subscriptionName = DurableSubscriptionUtil.getSubscriptionName(appId);
			}
			else {
			    //non-durable cc
			    isCC = appId.indexOf("$CC$$TS$") >= 0;
			}

			// empty strings instead of nulls
			if (jmsClientId == null) {
				jmsClientId = "";
			}
			if (subscriptionName == null) {
				subscriptionName = "";
			}
			
			long[] sizeCount = null;
			long count = 0;
			long size = 0;
			// group members may have no tracker of their own
			if (trk != null) {
				sizeCount = trk.getMessageCountAndSize();
				count = sizeCount[0];
				size = sizeCount[1];
			}
			
			// A non-durable group member's totals also include the shared group CC's tracker. For
			// example, own 3 messages/1200 bytes plus group 5/2000 reports 8/3200.
			if (cc.isGroupSubscriptionMember() && !cc.isDurable()) {
				// check for special client group cc
				trk = cc.getGroupSubscriptionCC().getCCSizeTracker();
				sizeCount = trk.getMessageCountAndSize();
				count += sizeCount[0];
				size += sizeCount[1];
			}
			
			ISubscriberData subscription = RuntimeDataFactory.createSubscriberData(jmsClientId, 
																				   subscriptionName, 
																				   subject.toByteArray(), 
																				   cc.isDurable(), 
																				   isCC,
																				   count,
																				   size,
																				   cc.getId());
			subscriptions.add(subscription);
		}
		
        return subscriptions;
    }

    /**
     * return the CCSizeTrackers that need to restore
     * state after restore from log
     */
    private Vector getCCSizeTrackersToRestore(){
        Vector v = new Vector();
        Enumeration enu = null;
        
        // The table is cloned under its lock and walked outside it, so the loop never holds
        // m_regCl and is unaffected by concurrent registration.
        synchronized(m_regCl){
            enu = ((LongHashTable) m_regCl.clone()).elements();
        }

        AgentRegistrar.getAgentRegistrar().getBrokerDatabase().getMaxAddedMessageId();

        while (enu.hasMoreElements()){
            IClientContext cc = (IClientContext)enu.nextElement();
            ICCSizeTracker strk = cc.getCCSizeTracker(); 

            // no size syncing for group members
            if (strk == null || cc.isGroupSubscriptionMember())
                continue;

            // After recovery from the log, non-durable subscribers with flow to disk or XOnce get
            // their tracker zeroed and are not restored from the database.
            if (m_recoveredFromLog &&
                SessionConfig.isNonDurableSubscriber(cc.getAppid()) && 
                (SessionConfig.isFlowToDiskSupported(cc.getAppid()) ||
                 cc.isXOnce())){
                if (checkDebugFlags(64)){
                    debug("getCCSizeTrackersToRestore: skipping size restore for " + cc);
                }
                strk.reset();

                continue;
            }
            
            // Only trackers that have not yet been recovered are returned, so calling this again
            // does not queue a tracker twice.
            if (!strk.isRecovered()){
                v.add(strk); 

                if (checkDebugFlags(64)){
                    debug("getCCSizeTrackersToRestore: added " + cc + 
                          " DbCount= " + strk.getRestorableMessageCount() +
                          " DbSize= " + strk.getRestorableMessageSize()
                          );
                }
            }
        }
        
        if (checkDebugFlags(64)){
            if (v.size() > 0)
                debug("getCCSizeTrackersToRestore: numToRestore " + v.size());
        }

        return v;
    }

    /** 
     * Records this CC's id with its parent's security context
     */
    private void registerCCWithParent(IClientContext clctx) {
        // A missing security context is treated like a parent id of -1, meaning no parent.
        long parentId =
            (clctx.getCSC() != null) ? clctx.getCSC().getParentId() : -1;
        if (parentId == -1) return; // not dependent on parent
        try {
            ClientSecurityContext parentCSC = getClientSecurityContext(parentId);
            if (parentCSC != null) {
                parentCSC.addChildId(clctx.getId());
            }
        } catch (EClientNotRegistered e) {
            if (DEBUG) {
                String appid = "<unavailable>";
                try {
                    appid = clctx.getAppid();
                } catch (Throwable t) {
                    // if getAppId() throws just give up on it
                }
                debug("EClientNotRegistered thrown in AR.registerCCWithParent() "
                        + "for CC " + clctx.getId() + " (" + appid
                        + "), parent id: " + parentId);
            }
        }
    }

    /** 
     * Removes this CC's id from its parent's security context
     */
    private void unregisterCCFromParent(IClientContext clctx) {
        long parentId =
            (clctx.getCSC() != null) ? clctx.getCSC().getParentId() : -1;
        if (parentId == -1) return; // not dependent on parent
        try {
            ClientSecurityContext parentCSC = getClientSecurityContext(parentId);
            if (parentCSC != null) {
                parentCSC.removeChildId(clctx.getId());
            }
        }
        catch (EClientNotRegistered e) {
        }
    }

    /** 
     * Registers all registered CCs with their parents
     */
    private void registerAllCCsWithParents() {
        if (DEBUG) debug("AgentRegistrer.registerAllCCsWithParents() starting");
        Enumeration enu = null;
        // The snapshot is taken under the lock, and parent registration runs outside it on the
        // copy.
        synchronized(m_regCl) {
            enu = ((LongHashTable) m_regCl.clone()).elements();
        }
        while (enu.hasMoreElements()) {
            IClientContext cc = (IClientContext) enu.nextElement();
            registerCCWithParent(cc);
        }
        if (DEBUG) debug("AgentRegistrer.registerAllCCsWithParents() done");
            
    }

}
