package progress.message.broker;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.security.pcs.CipherSuiteInfo;
import com.bradetec.ws.rm.common.RMManager;
import com.bradetec.ws.util.WSAClusteringHelper;
import com.bradetec.wsp.OperationContextManager;
import java.util.Enumeration;
import java.util.Vector;

import progress.message.broker.fc.FlowControlMonitor;
import progress.message.broker.gs.GSManager;
import progress.message.broker.interceptor.InterceptorManager;
import progress.message.broker.loadbalancing.ILoadBalancer;
import progress.message.broker.stats.LValueStatsObj;
import progress.message.client.EGeneralException;
import progress.message.client.EUnusableConnection;
import progress.message.cwaq.ClusteredQueueManager;
import progress.message.db.EDatabaseException;
import progress.message.dd.NoDupDetectDb;
import progress.message.ft.DurableSyncReplicationMgr;
import progress.message.ft.IReplicationConnection;
import progress.message.ft.ReplicationManager;
import progress.message.gr.RouterManager;
import progress.message.net.ISocketHandler;
import progress.message.resources.prMessageFormat;
import progress.message.security.SecurityBean;
import progress.message.util.LongHashTable;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.IUser;
import progress.message.zclient.SubjectUtil;

/**
 * Broker-side agent that owns the managers, savers and processor threads and completes startup
 * after recovery. Registered client contexts are kept in m_regCl, keyed by ccid.
 */
public final class AgentRegistrar extends DebugObject 
	implements ISocketHandler, IUser, IStateListener, IStateController
{
    //  id of agent
	private long m_id;

    //  SecurityBean
   	private SecurityBean m_secBean;

	//  table of registered clients, keyed by ccid
	private LongHashTable m_regCl;

	//  log manager
	private LogManager m_logmgr;

    //  the log timestamp
    private long m_logTime;

	//  database manager
	private BrokerDatabase m_db;

	//  message saver
	private MsgSaver m_msgSaver;

	//  backpressure controller to throttle message recovery
	private InitRestoreFlowController m_initRestoreFC;

    //  queue message saver
    private QueueMsgSaver m_qmsgSaver;

    //  statistics manager
    private StatsManager m_statsMgr;

	//  admin connection
	private AgentAdminConnection m_adminConn;

	//  agent connection for admin connection
	private AgentConnection m_adminAgentConn;

	//  transaction manager
	private TransactionMgr m_txnmgr;

	//  reliable sequence manager
	private RMManager m_rmmgr;

	//  operation context manager
	private OperationContextManager m_ocmgr;

	//  helper for WS clustering
	private WSAClusteringHelper m_wsaclusterHelper;

	//  interdiscovery handler
	private IDRMgramHandler m_idrhandler;

	//  number of clients connected
	private int m_clientCount;

	//  expired message container
	private ExpiredMsgContainer m_expiredMsgs;

    //  subscription expirator
    private SubscriptionExpirator m_subExpirator;

    //  subscriber expiration queue
    private ExpirationQueue m_expSubs;

    //  group subscription container
    private GroupSubscriptions m_groupSubs;

	//  message processor
	private AgentMessageProcessor m_msgproc;

	//  queue processor
	private AgentQueueProcessor m_qproc;

	//  clustered queue manager
	private ClusteredQueueManager m_cqm;

	//  routing configuration
	private RoutingConfiguration m_routingConfig;

	//  routing manager
	private RouterManager m_routerMgr;

	//  flow control for routing
    private FlowControlManager m_flowControlManager;

    //  load-balancer
	private ILoadBalancer m_loadBalancer;

    //  queued message state manager
    private QMsgStateMgr m_qMsgStateMgr;

    //  group-subscriptions manager
    private GSManager m_gsManager;

    //  counter manager
    private CounterManager m_counterManager;
    
    //  CWADS message handler
    private CWADSMessageHandler m_cwadsMsgHandler;

    //  watchdog thread
    private WatchDogThread m_watchdog = null;

    //  Provisioning Monitor
    private ProvisionMonitor m_provisionMonitor = null;
	
	//  Broker request interval polling thread
	private IntervalPollingThread m_pollingThread = null;

    //  Flow Control Monitor
    private FlowControlMonitor m_FCMonitor = null;

	//  remote restore manager
	private Object m_remoteRestoreManagerSyncObj = new Object();
	private RemoteRestoreManager m_remoteRestoreManager  = null;
	
    //  local collective name
    private String m_collective = "";

    //  Subject hash code of the broker collective
    private int m_collectiveSCode = SubjectUtil.computeSCode(m_collective, 0, m_collective.length());
    
    //  replication manager
    private ReplicationManager m_replicationManager = null;
    
    //  synchronous replication manager
    private DurableSyncReplicationMgr m_durableSyncReplMgr = null;

    //  Static disconnect timer manager   
    private static DisconnectTimerManager m_disconnectTimerMgr = null;    

    //  did we recover from a log file?
    private boolean m_recoveredFromLog;

    //  recovery thread
    private RecoveryThread m_recoveryThread = null;
    
    //  counter for registered clients
    private LValueStatsObj m_clientCounter;
    
    /**
     * When false, incClientCount and decClientCount never touch m_clientCounter.
     */
    private boolean m_debugSystemStatsEnabled = false;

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
}
