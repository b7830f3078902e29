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

}
