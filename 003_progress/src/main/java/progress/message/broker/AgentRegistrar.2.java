package progress.message.broker;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.ws.rm.common.RMManager;
import com.bradetec.ws.util.WSAClusteringHelper;
import com.bradetec.wsp.OperationContextManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.broker.fc.FlowControlMonitor;
import progress.message.broker.gs.GSManager;
import progress.message.broker.stats.LValueStatsObj;
import progress.message.client.Credentials;
import progress.message.client.EGeneralException;
import progress.message.cwaq.ClusteredQueueManager;
import progress.message.db.EDatabaseException;
import progress.message.db.EInvalidConfiguration;
import progress.message.dd.NoDupDetectDb;
import progress.message.ft.DurableSyncReplicationMgr;
import progress.message.ft.ReplicationManager;
import progress.message.gr.RouterManager;
import progress.message.net.ISocketHandler;
import progress.message.resources.prMessageFormat;
import progress.message.security.SecurityBean;
import progress.message.util.LongHashTable;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;
import progress.message.zclient.IUser;
import progress.message.zclient.ProgressSecureRandom;

/**
 * Broker-wide registry of client contexts and owner of the core broker components. ARStartup
 * builds them, ARRecovery reads the log at startup, and ARStandbySync and ARWaiting drive a
 * replicated standby.
 */
public final class AgentRegistrar extends DebugObject
   implements ISocketHandler, IUser, IStateListener, IStateController
{
    private SecurityBean m_secBean;
    private long m_id;
    /**
     * The registry of all ICs
     */
    private LongHashTable        m_regCl;
	/*A tracking structure for cases where we may fail 
	  between trans logging and removal of clientcontext
	  from m_regCl, but succeeding in writing removal 
	  to transaction log. So we need to reset broker.
	  Normal Add/RemoveClient events don't use this
	  structure unless we are HA/Replicated*/
    private LongHashTable        m_trackRegCl; 
            
    /**
	 * The subject space
	 */
    public AgentSubjectSpace     m_regSub;  

    /**
	 * The Log Manager
	 */
    private LogManager           m_logmgr;

    /**
	 * The time value for the current IDR
	 */
    private long                 m_logTime;

    /**
	 * The database
	 */
    private BrokerDatabase       m_db;

    /**
	 * The Message saver daemon
	 */
    private MsgSaver             m_msgSaver;

    /**
	 * The Message Restore flow controller
	 */
    private InitRestoreFlowController    m_initRestoreFC;

    /**
	 * The Queue Message saver daemon
	 */
    private QueueMsgSaver             m_qmsgSaver;

    /**
	 * The DirtyClients
	 */
    private Hashtable            m_dirtyClients;

    /**
	 * The Stats Manager
	 */
    private StatsManager         m_statsMgr;

    /**
	 * The management interface connection
	 */
    private AgentAdminConnection       m_adminConn;
    private AgentConnection	       m_adminAgentConn;

    /**
	 * The transaction manager
	 */
    private TransactionMgr       m_txnmgr;

    /**
     * The resource manager -- OASIS reliable messaging
     */
    private RMManager            m_rmmgr;

    /**
     * The operation context manager -- OASIS reliable messaging
     */
    private OperationContextManager            m_ocmgr;

    /**
     * The clustering manager for WS-Addressing Clustering
     */
    private WSAClusteringHelper  m_wsaclusterHelper;    

    /**
     * The Interdiction Rule Manager Handler
     */
    private IDRMgramHandler           m_idrhandler;

    /**
	 * The count of clients registered
	 */
    private int                  m_clientCount;

    /**
	 * The expired messages table
	 */
    private ExpiredMsgContainer  m_expiredMsgs;

    /**
	 * The sorted list for subscription expiration times
	 */
    private ExpirationQueue      m_expSubs;

    /**
	 * The group subscriptions table
	 */
    private GroupSubscriptions   m_groupSubs;

    /**
	 * The user message processor
	 */
    private AgentMessageProcessor      m_msgproc;

    /**
     * The user queue processor
     */
    private AgentQueueProcessor        m_qproc;

    /**
     * The clustered queue processor
     */
    private ClusteredQueueManager m_cqm;

    /**
     * Stays null unless interbroker is enabled.
     */
    private IInterbrokerHook     m_iihook = null;

    /**
     * The routing configuration
     */
    private RoutingConfiguration m_routingConfig;
    
    /**
     *  Router Manager is responsible for communicating with Upstream/Neighbor brokers and managing routing related information.
     */
    private RouterManager        m_routerMgr;

    /**
     *  Flow Control Manager is the entry point to manage flow control
     */
    private FlowControlManager   m_flowControlManager;

    /**
     *  Message Delivery State Manager is the entry point to get message delivery state
     */
    private QMsgStateMgr         m_qMsgStateMgr;

    /**
     *  Reliable Group Communication Manager is the entry point for reliable communication
     */
    private GSManager            m_gsManager;

    private CounterManager       m_counterManager;

    /**
     * The Watchdog Thread
     */
    private WatchDogThread       m_watchdog = null;

	/**
	 * The Periodic Polling Thread
	 */
    private IntervalPollingThread m_pollingThread = null;

    /**
     * Flow Control Monitor
     */
    private FlowControlMonitor   m_FCMonitor = null;


    /*
     *  The ClientContextFactory used to instantiate client contexts
     */
    private ClientContextFactory[] m_clientContextFactories = null;

    // locks for this agent
    private Hashtable m_contextLocks;

    /**
     * Replication Manager.  For brokers that are not part of a fault tolerant replication group the
     * replication manager will be null.
     */
    private ReplicationManager    m_replicationManager        = null;

    /**
     * Durable Sync Replication Manager  
     */
    private DurableSyncReplicationMgr    m_durableSyncReplMgr        = null;

    /**
	 * Disconnect Timer manager
	 */
    private static DisconnectTimerManager m_disconnectTimerMgr = null;

    // true while log events are being processed during recovery
    private boolean m_inRecovery = false;

    /**
     * True only when javax.transaction.xa.Xid was loadable at startup.
     */
    private boolean m_isXAConfigured = false;

    private RecoveryThread m_recoveryThread = null;

    /**
     * Cleared by resetRegistry().
     */
    private HashMap m_recoveredSubscriptions = new HashMap();

    /**
     * Null unless debug system stats are enabled in ARStartup.
     */
    private LValueStatsObj m_clientCounter;

    private boolean m_debugSystemStatsEnabled = false;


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
}
