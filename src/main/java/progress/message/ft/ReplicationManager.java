/*
 * Coordinates replication between a pair of fault tolerant brokers: it drives broker state
 * transitions through the broker state manager, tracks the replication state that follows them,
 * and sends replicated mgrams, requests, replies and acks through the connection manager.
 * getReplicationManager creates one instance lazily. start() must run before any transition,
 * because it loads the static registrar, log and transaction managers, registers this object as
 * controller and listener, and builds the state solicitator and dynamic sync manager. Each
 * outbound send gets a number from allocTracking. A synchronous send parks a ReplicationJob in
 * m_jobs under that number until an ack, a reply or terminateReplicationJobs completes it. Broker
 * state changes are serialized by m_stateChangeMutex and m_inStateTransition, while multi-step
 * reactions to connection events hold the reentrant lock()/unlock() pair.
 */
package progress.message.ft;

import com.bradetec.mq.common.runtime.CannotActivateException;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentAdminSession;
import progress.message.broker.AgentConnection;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.BrokerStatus;
import progress.message.broker.Config;
import progress.message.broker.EBrokerAborted;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.EStartupFailure;
import progress.message.broker.IAcceptor;
import progress.message.broker.IClientContext;
import progress.message.broker.IReplicateableSaverOp;
import progress.message.broker.IStateController;
import progress.message.broker.IStateListener;
import progress.message.broker.LogManager;
import progress.message.broker.TransactionMgr;
import progress.message.broker.prAccessor;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EConnectFailure;
import progress.message.client.EGeneralException;
import progress.message.db.EDatabaseException;
import progress.message.dd.NoDupDetectDb;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.net.ISocket;
import progress.message.net.ISocketHandler;
import progress.message.util.ArrayUtil;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.zclient.Connection;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EUnexpectedMgram;
import progress.message.zclient.Envelope;
import progress.message.zclient.IStateEvent;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Publication;
import progress.message.zclient.Solicitation;
import progress.message.zclient.Subject;
import progress.message.zclient.SubjectUtil;

/**
 * Main class responsible for the replication between a pair of
 * fault tolerant brokers.
 */
public final class ReplicationManager
    extends DebugObject
    implements ISocketHandler, IReplicationConnection,
               IStateController, IStateListener
{
    /**
     * Local replication states, kept in m_replicationState and compared against it by the switches
     * in onReplicationStop and onReplicationResume; they index the State string table.
     */
    private static final int STARTUP = 0;
    private static final int WAITING = 1;
    private static final int STANDALONE = 2;
    private static final int ACTIVE = 3;
    private static final int STANDBY = 4;   
    private static final int ACTIVE_SYNC = 5;
    private static final int STANDBY_SYNC = 6;
    /**
     * Display names indexed by replication state, used only in debug output.
     */
    private static final String[] State = ReplicationState.s_replicationStateStrings;    

    /**
     * Passed to delAllUndelMsgs when the standby clears undelivered message info before dynamic
     * sync.
     */
    private static final int s_delAllTxnSize = 10000;
    
    /**
     * Class-wide monitor that guards creation of s_instance in getReplicationManager.
     */
    private static Object _syncObj = new Object();
    /**
     * Monitor for m_replicationState: setReplicationState notifies on it and
     * waitForReplicationState waits on it.
     */
    private Object m_replicationStateSyncObj = new Object();


    /**
     * volatile, so the unlocked fast-path read in getReplicationManager sees a fully published
     * instance.
     */
    private static volatile ReplicationManager s_instance = null;
    private static AgentRegistrar s_reg = null;
    private static TransactionMgr s_txnMgr = null;
    private static LogManager s_logMgr = null;
    private static BrokerStateManager s_stateMgr = null;

    /**
     * Fills the static collaborators. It is called from start(), so getAR, getLM and getTM return
     * null until start() has run.
     */
    private static void init() {
        s_reg = AgentRegistrar.getAgentRegistrar();
        s_logMgr = s_reg.getLogManager();
        s_txnMgr = s_reg.getTransactionMgr();
        s_stateMgr = BrokerStateManager.getBrokerStateManager();
    }

    /**
     * Package-level accessor used by other replication classes; the value is null before start()
     * runs init().
     */
    static AgentRegistrar getAR() {
        return s_reg;
    }

    static LogManager getLM() {
        return s_logMgr;
    }

    static TransactionMgr getTM() {
        return s_txnMgr;
    }

    /**
     * Built in the constructor and used for every send, connect, disconnect and shutdown on the
     * replication channel.
     */
    private ConnectionManager m_connMgr = null;
    private FailoverStateSolicitator m_remoteStateSolicitator = null;
    private DynamicSyncManager m_dynamicSyncMgr = null;
    /**
     * Copied from Config.REPLICATION_CHUNK_SIZE at construction and only read afterwards.
     */
    private int m_replicationChunkSize = 0;

    // local id used on the replication channel
    private long m_localID = -1;

    // remote id used on the replication channel
    private long m_remoteID = -1;

    // failure detection timeout value
    private long m_failureDetectTimeout = -1;

    // taken from the persistent replication setting
    private boolean m_ackOnSync = true;

    // broker's recovered state
    private int m_recoveredState = 0;

    private ActionManager m_actionMgr;
    private ReplicationDemultiplexer m_demux;
    private TxnFileReplicationMgr m_txnFileReplicationMgr;
    /**
     * Pending synchronous jobs keyed by tracking number. Entries are added before a send and
     * removed when an ack or reply arrives, when a send fails, or when terminateReplicationJobs
     * runs.
     */
    private LongHashTable<ReplicationJob> m_jobs = null;

    /**
     * Set on failover in setBrokerState. While it is set, connectionReceived records the first
     * client connection in m_hasReceivedConnections.
     */
    private boolean m_trackReceivedConnections = false;
    private boolean m_hasReceivedConnections = false;
    
    /**
     * Next tracking number handed out by allocTracking; it starts at 0 and only increases.
     */
    private long m_replCount = 0;
    
    public ActionManager getActionManager() { return m_actionMgr; }
    public ReplicationDemultiplexer getReplicationDemultiplexer() { return m_demux; }
    DynamicSyncManager getDynamicSyncManager() { return m_dynamicSyncMgr; }
    public TxnFileReplicationMgr getTxnFileReplicationMgr() { return m_txnFileReplicationMgr; }

    long getLocalID() { return m_localID; }
    long getRemoteID() { return m_remoteID; }
    void setRemoteID(long id) { m_remoteID = id; }
    public ConnectionManager getConnectionMgr() { return m_connMgr; }
    FailoverStateSolicitator getRemoteStateSolicitator() { return m_remoteStateSolicitator; }

    /**
     * Last state read from or written to the database, refreshed by start() and
     * saveReplicationState.
     */
    int getRecoveredState() { return m_recoveredState; }

    /**
     * A saved STANDBY_SYNC state means the local data cannot be used to start active without syncing
     * with the peer first.
     */
    private boolean isRecoverable() {
        return m_recoveredState != BrokerStatus.STANDBY_SYNC;
    }

    /**
     * True only while startActive is inside its setBrokerState call, so isAssertingActive reports
     * true during a direct activation.
     */
    private boolean activating = false;

    /**
     * Asserts if the broker is configured to start active or is currently
     * being activated directly.
     *  
     * @return <code>true</code> if the broker is configured to start active
     * or is in the process of a direct activation; Otherwise, it returns 
     * <code>false</code>.
     */
    synchronized public boolean isAssertingActive()
    {
        return Config.FT_START_ACTIVE || activating ;
    }

    int getReplicationChunkSize() { return m_replicationChunkSize; }
    
    /**
     * Holds the manager lock and lets any running transition finish before it checks the state.
     * Activation is accepted only from STARTUP or WAITING; a broker already configured to start
     * active returns at once, and an unrecoverable saved state raises CannotActivateException.
     */
    public void manuallyActivateBroker()
        throws CannotActivateException
    {
        try {
            lock();
            waitForStateTransitionToComplete();

            if(DEBUG) debug("activating broker, state = " + State[m_replicationState]);

            // 
            // make sure the broker still wants to be activated
            //
            if(m_replicationState != STARTUP && m_replicationState != WAITING)
            {
                throw new CannotActivateException(1);
            }

            if(Config.FT_START_ACTIVE) {
                return;
            }

            if(startActive() == false) {
                // broker saved state not recoverable
                if(DEBUG) {
                    debug("failed to activate broker, saved state = " +
                          BrokerStatus.State[getRecoveredState()]);
                }
                throw new CannotActivateException(3);
            }
        }
        finally {
            unlock();
        }
    }

    /**
     * Hands the status straight to the dynamic sync manager, so it requires start() to have
     * created that manager.
     */
    void setDynamicSyncStatus(int status)
    { m_dynamicSyncMgr.setStatus(status); }

    /**
     * Blocks until setReplicationState stores the requested value. The loop guards against
     * spurious wakeups and against notifications for other states.
     */
    public void waitForReplicationState(int replicationState)
        throws InterruptedException
    {
        synchronized(m_replicationStateSyncObj) {
            while(m_replicationState != replicationState) {
                m_replicationStateSyncObj.wait();
            }
        }
    }

    // Called on a standby broker once the dynamic sync
    // from the active is complete.
    void onStandbyDynamicSyncDone()
        throws InterruptedException
    {
        try{
            lock();

            // Waiting first means the state test below sees the state that any in-flight
            // transition was heading to; if the broker is no longer in STANDBY_SYNC the call does
            // nothing.
            waitForStateTransitionToComplete();

            if (m_replicationState == STANDBY_SYNC)
                setBrokerState(6);
        }
        finally {
            unlock();
        }
    }

    /**
     * Blocks until the replication state reaches STANDALONE, so the transition requested below
     * always starts from that state; it may block indefinitely if STANDALONE never comes.
     */
    void triggerDynamicSyncOnActive()
        throws InterruptedException
    {
        if (DEBUG) debug("triggering active sync, broker state = " + State[m_replicationState]);

        waitForReplicationState(STANDALONE);

        setBrokerState(3);        
    }

    /**
     * Starts outside the local constants 0 to 6 and gets its first real value when
     * stateChangeComplete calls setReplicationState.
     */
    private volatile int m_replicationState = 7;

    synchronized public int getReplicationState() { return m_replicationState; }

    /**
     * The value is swapped and waiters are woken under m_replicationStateSyncObj. The management
     * notification and log entry happen after the monitor is released, so waiters are not held up
     * by them.
     */
    private void setReplicationState(int state) {
        int oldState;
        synchronized(m_replicationStateSyncObj) {
            oldState = m_replicationState;
            m_replicationState = state;  
            m_replicationStateSyncObj.notifyAll();
        }
        // The role string comes from Config.PRIMARY, and both the old and the new state are
        // reported.
        BrokerManagementNotificationsHelper.sendReplicationStateChangeNotification((Config.PRIMARY ? "PRIMARY" : "BACKUP"), ReplicationState.getReplicationStateString(oldState), ReplicationState.getReplicationStateString(m_replicationState));
        if (DEBUG) debug("Notified ReplicationStateChange from " + ReplicationState.getReplicationStateString(oldState) + " to " + ReplicationState.getReplicationStateString(m_replicationState));
        BrokerComponent.getComponentContext().logMessage("Replication State is " + ReplicationState.getReplicationStateString(m_replicationState), 3);
    }

    synchronized public String getReplicationStateString() { return ReplicationState.getReplicationStateString(getReplicationState()); }

    
    /**
     * Monitor that guards m_inStateTransition and m_brokerState; waiters are woken when a
     * transition ends or is abandoned.
     */
    private Object m_stateChangeMutex = new Object();
    /**
     * Set by setBrokerState once a transition is handed to the state manager. It is cleared by
     * stateChangeComplete or stateChangeFailed for the same state, or by setBrokerState itself
     * when setState does not return true.
     */
    private boolean m_inStateTransition = false;
    /**
     * The broker state last requested through setBrokerState. It becomes the target before the
     * transition finishes, so it can run ahead of m_replicationState.
     */
    private volatile int m_brokerState;

    int getBrokerState() { 
        synchronized(m_stateChangeMutex) {
            return m_brokerState; 
        }
    }

    /**
     * Requests one broker transition at a time. The caller waits for any earlier transition, is
     * refused once shutdown has begun, marks the new target under the mutex, and then asks the
     * state manager outside the mutex. If setState returns true, m_inStateTransition stays set
     * until a listener callback clears it. An interrupted wait drops the request silently.
     */
    void setBrokerState(int state) {        
        if(DEBUG) {
            debug("changing state to " + BrokerStatus.State[state] +
                   " by " + Thread.currentThread());
        }
        synchronized(m_stateChangeMutex) {
            // make sure we don't clobber the previous transition
            // right now we'll just wait for the last one to finish
            while(m_inStateTransition) {
                try {
                    if(DEBUG) debug("waiting for the last state transition to finish...");
                    m_stateChangeMutex.wait();
                }
                catch(InterruptedException ex) {
                    ex.printStackTrace();
                    return;
                }
            }

            // Checked after the wait, because shutdown sets m_shutdown only after the last
            // transition has finished.
            if(isShuttingDown()) {
                // no more transitions once shutdown has begun
                return;
            }

            if(CALLBACK) callback(BrokerStatus.State[state], 3, null);

            // Setting the flag before releasing the mutex makes any other caller of setBrokerState
            // wait for this transition.
            m_inStateTransition = true;
            m_brokerState = state;

            if(DEBUG) debug("transitioning to " + BrokerStatus.State[state]);
        }

        // Compares the current replication state with the requested broker state: going from
        // STANDBY to STANDALONE is treated as a failover.
        boolean failover = (m_replicationState == STANDBY &&
                            state == BrokerStatus.STANDALONE);
        
        if(failover) {
            if (DEBUG) debug("FAILOVER");
            
            // track if we get connections after the failover
            m_trackReceivedConnections = true;
            m_hasReceivedConnections = false;
        }

        boolean ret = false;
        try {
            // A true result leaves the transition open for stateChangeComplete or
            // stateChangeFailed to close. False or an exception falls to the finally block below.
            ret = s_stateMgr.setState(state, this);
        }
        catch(EAssertFailure ea) {
            if(!Broker.exiting) {
                try {
                    BrokerComponent.getBrokerComponent().abort("Failed to transition broker to " +
                                                                BrokerStatus.State[state], ea,
                                                                1);
                }
                catch (EBrokerAborted eba) {
                    throw ea;
                }
            }
        }
        finally {
            // Clears the flag when setState returned false or threw, so later callers of
            // setBrokerState and waitForStateTransitionToComplete are not blocked forever.
            if(!ret) {
                synchronized(m_stateChangeMutex) {
                    m_inStateTransition = false;
                    m_stateChangeMutex.notifyAll();
                }
            }
        }
    }
    
    /**
     * Blocks until no transition is in flight. An interrupt ends the wait early, and the interrupt
     * flag is set again afterwards so the caller can still see it.
     */
    void waitForStateTransitionToComplete() {
        boolean interrupted = false;
        synchronized(m_stateChangeMutex) {
            while (!interrupted && m_inStateTransition) {
                try {
                    if (DEBUG) debug("Waiting for the state transition to " +
                                      BrokerStatus.State[m_brokerState] + " to completes...");
                    m_stateChangeMutex.wait();
                }
                catch (InterruptedException ex) {
                    interrupted = true;
                }
            }
        }
        if(interrupted)
            Thread.currentThread().interrupt();
    }

    /**
     * Saves the specified broker state into the database.
     *
     * @param state the broker state to save.
     */
    public void saveReplicationState(int state)
    {
        // Only these five broker states are persisted; any other state is ignored.
        if(state == BrokerStatus.ACTIVE || state == BrokerStatus.ACTIVE_SYNC || state == BrokerStatus.STANDALONE ||
           state == BrokerStatus.STANDBY || state == BrokerStatus.STANDBY_SYNC) 
        {
            try {
                if(DEBUG) debug("saving broker state " + BrokerStatus.State[state] + " to db...");
                
                // Updated before the database write, so isRecoverable reflects the new state even
                // if the write fails and the broker aborts.
                m_recoveredState = state;
                s_reg.getBrokerDatabase().setBrokerLastKnownState(state);

                if(DEBUG) debug("broker state saved.");
		
                if(CALLBACK) {
                    Object[] params = new Object[1];
                    // reports the current broker state, not the saved one
                    params[0] = new Integer(m_brokerState);
                    callback("Broker State Written", 0, params);
                }
            }
            catch(EDatabaseException e) {
                // A database failure aborts the broker unless it is already exiting. The message
                // is built from the BROKER_STATE_SAVE_ERROR resource, and an EBrokerAborted thrown
                // by abort is swallowed.
                if(!Broker.exiting) {
                    e.printStackTrace();
                    try {
                        String msg = MessageFormat.format(prAccessor.getString("BROKER_STATE_SAVE_ERROR"),
                                                          new Object[]{BrokerStatus.State[state]});
                        BrokerComponent.getBrokerComponent().abort(msg, e, 1);
                    }
                    catch (EBrokerAborted eba) { }
                }
            }
        }
    }
    
    /**
     * Delegates to the agent registrar; this needs start() to have run init().
     */
    DynamicSyncManager.DynamicSyncClientInfo getAllInMemoryClientContexts() {
        return s_reg.getAllInMemoryClientContexts();
    }
    
    /**
     * The returned object is the router manager's lock for its remote broker registry, for callers
     * that walk getRBRegistry.
     */
    Object getRBRegistrySyncObj() {
        return s_reg.getRouterManager().getRBRegistrySyncObj();
    }
    
    Enumeration getRBRegistry() {
        return s_reg.getRouterManager().getAllRemoteBrokers();
    }
    
    /**
     * Returns a snapshot of the file based transactions,
     * needed during dynamic sync.
     */
    public ArrayList snapshotFileBasedTxns()
    { return s_reg.getTransactionMgr().snapshotFileBasedTxns(); }
    
    /**
     * Replicates the file based transaction with the given id.
     */
    void replicateFileBasedTxn(int tid)
    { s_reg.getTransactionMgr().replicateFileBasedTxn(tid); }
    
    /**
     * Double-checked lazy singleton: the unsynchronized first read is a fast path and creation
     * happens under _syncObj. s_instance is volatile.
     */
    public static ReplicationManager getReplicationManager()
        throws EStartupFailure
    {
        // Once the instance exists, the fast path returns it without taking _syncObj.
        if (s_instance != null) return s_instance;

        synchronized(_syncObj) {
            if (s_instance == null) {
                s_instance = new ReplicationManager();
            }
        }
        return s_instance;
    }

    /**
     * Returns current replication connection if available; otherwise,
     * it returns <code>null</code>.
     * @return the current replication connection
     */
    public ReplicationConnection getReplicationConnection() {
        // m_connMgr is null only if the constructor failed before creating it.
        if (m_connMgr != null) {
            return m_connMgr.getConnection();
        }
        return null;
    }
    
    /**
     * Parses the local client ID and copies the replication settings from Config before building
     * the connection, action, file and demultiplexer helpers. Any exception is turned into
     * EStartupFailure, so a malformed broker name stops startup.
     */
    private ReplicationManager()
        throws EStartupFailure
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "ReplicationManager" : null);

        try {
            /*
             * make sure we have the local ID parsed otherwise 
             * exception will be thrown and startup fails.
             */
            m_localID = AddrUtil.stringToClientId(Config.BROKER_NAME, 
                                                  FailoverConfig.RM_APPID);

            // The persistent replication setting chooses whether replicated data is acknowledged
            // on sync.
            m_ackOnSync = Config.FT_REPLICATE_PERSISTENT;
            m_failureDetectTimeout =
                Config.FT_FAILURE_DETECT_TIMEOUT;
            m_replicationChunkSize = Config.REPLICATION_CHUNK_SIZE;
             
            if (DEBUG) debug("Config.FT_START_ACTIVE: " + Config.FT_START_ACTIVE +
                              " m_ackOnSync: " + m_ackOnSync + 
                              " m_failureDetectTimeout: " + m_failureDetectTimeout + 
                              " m_replicationChunkSize: " + m_replicationChunkSize);

            m_connMgr = new ConnectionManager(this);
            m_actionMgr = new ActionManager();
            m_txnFileReplicationMgr = new TxnFileReplicationMgr();
            m_demux = new ReplicationDemultiplexer(this);
           
            // The job table exists from construction onward, so createJob and
            // terminateReplicationJobs never see null.
            m_jobs = new LongHashTable<ReplicationJob>();
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new EStartupFailure("Error starting ReplicationManager: " + e);
        }    
    }
    
    /**
     * Listener callback before a transition: the target state is saved first, so a restart during
     * the transition recovers the state being entered.
     */
    public void stateChanging(int state) {
        saveReplicationState(state);
        
        if(CALLBACK)
            callback(BrokerStatus.State[state], 1,  null);
    }

    /**
     * Listener callback after a transition takes effect; it starts or stops the dynamic sync work
     * that fits the new state. The ACTIVE_SYNC case first waits for the action manager's status
     * change and gives up, logging the error, if that wait throws.
     */
    public void stateChanged(int state) throws Exception {
        if(DEBUG) { 
            debug("received state change notification, state = " +
                BrokerStatus.State[state]); 
        }
        if(CALLBACK) { 
            callback(BrokerStatus.State[state], 2,  
                null); 
        }
        
        switch(state) {
            case BrokerStatus.STANDALONE:
                m_dynamicSyncMgr.stopDynamicSync();
                break;
            case BrokerStatus.ACTIVE:
            case BrokerStatus.STANDBY:
                m_dynamicSyncMgr.onDynamicSyncComplete();
                break;
            case BrokerStatus.ACTIVE_SYNC:
                try {
                    BrokerStateManager.getBrokerStateManager().waitForStatusChange(getActionManager());
                }
                catch (Throwable t) {
                    if(!Broker.exiting) {
                        BrokerComponent.getComponentContext().logMessage(t, 2);
                    }
                    return;
                }

                m_dynamicSyncMgr.beginActiveSync();
                
                if (DEBUG) debug("Kicking off syncpoint for dynamic sync");
        
                try {
                    // Forces a syncpoint. onSyncpointStart will then find ACTIVE_SYNC and start
                    // the dynamic sync threads. An interrupt is passed on by setting the thread's
                    // flag again.
                    s_reg.forceSyncpoint(true, false);
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }                        
                break;
            case BrokerStatus.WAITING:
                m_dynamicSyncMgr.stopDynamicSync();

                // start the connection thread
                if(DEBUG)
                    debug("starting the conversion thread to establish replication connection.");
                // Entering WAITING starts the connection manager's thread, which sets up the
                // replication connection.
                m_connMgr.start();
                break;
            case BrokerStatus.STANDBY_SYNC:
                m_dynamicSyncMgr.beginStandbySync();
                break;
        }
    }


    /**
     * Closes the transition only when it is the one in flight, so a late failure report for an
     * older state does not clear a newer transition's flag. The broker is aborted in both cases
     * unless it is already exiting.
     */
    public void stateChangeFailed(java.lang.Throwable t, int state) {
        /*
         * At a minimum, notify the stateChangeMutex that we're done with the
         * transition so we don't have a deadlock
         */

        synchronized(m_stateChangeMutex) {
            if(state == m_brokerState && m_inStateTransition) {
                if (DEBUG) debug("State change failed " + BrokerStatus.State[m_brokerState]);
    
                m_inStateTransition = false;

                m_stateChangeMutex.notifyAll();
            }
        }

        if(!Broker.exiting) {
            try {
                BrokerComponent.getBrokerComponent().abort("Failed to transition broker to " +
                                                            BrokerStatus.State[state], t,
                                                            1);
            }
            catch (EBrokerAborted eba) { }
        }
    }

    /**
     * Final listener callback. Broker states that map to a replication state update
     * m_replicationState, which wakes waitForReplicationState. The transition flag is cleared only
     * for the current target, but every waiter is notified either way.
     */
    public void stateChangeComplete(int state) 
    {
        // we'll be safe and make sure its a replication state
        if(ReplicationState.isReplicationState(state))
        {
            int replState = ReplicationState.getReplicationStateFromBrokerState(state);
    
            if (DEBUG) debug("BSTATE = " + BrokerStatus.State[state] + " RSTATE = " + State[replState]);
    
            setReplicationState(replState);
        }
        
        synchronized (m_stateChangeMutex) {
            if (state == m_brokerState) {
                if(DEBUG) debug("Done state transition to " + 
                    BrokerStatus.State[m_brokerState]);

                m_inStateTransition = false;
            }

            // Notifies even when the completed state is not the current target, so waiters recheck
            // their conditions.
            m_stateChangeMutex.notifyAll();
        }

        // The standby states are told to the peer once they are reached.
        if (state == BrokerStatus.STANDBY_SYNC || state == BrokerStatus.STANDBY) {
            if (DEBUG) debug("sending local state to the peer, state = " + BrokerStatus.State[state]);
            m_remoteStateSolicitator.sendStandbyBrokerState(state);
        }
    }

    /**
     * Must run once before any transition: it loads the static helpers, reads the recovered state,
     * registers this object as controller for each listed pair of states and as listener, then
     * creates the solicitator and the dynamic sync manager.
     */
    public void start()
        throws Exception
    {
        // init() must come first, because the next statement reads the broker database through
        // s_reg.
        init();

        m_recoveredState = 
            s_reg.getBrokerDatabase().getBrokerLastKnownState();

        if (DEBUG) debug("broker's last known state is " + State[m_recoveredState]);

        // 
        // register as the controller for the broker state transitions
        // handled here
        // 
        s_stateMgr.registerController(this, 4, 8);
        // Each call registers this object as the controller for one (from, to) pair of broker
        // states.
        s_stateMgr.registerController(this, 1, 3);
        s_stateMgr.registerController(this, 3, 2);
        s_stateMgr.registerController(this, 3, 1);
        s_stateMgr.registerController(this, 2, 1);
        s_stateMgr.registerController(this, 4, 5);
        s_stateMgr.registerController(this, 5, 6);
        s_stateMgr.registerController(this, 5, 4);
        s_stateMgr.registerController(this, 6, 1);
        s_stateMgr.registerController(this, 6, 4);
        s_stateMgr.registerController(this, 1, 5);
        s_stateMgr.registerController(this, 6, 5);

        s_stateMgr.registerListener(this);

        // Both helpers are created only here, so shutdown, stateChanged and the sync handlers
        // depend on start() having completed.
        m_remoteStateSolicitator = new FailoverStateSolicitator(this);

        m_dynamicSyncMgr = new DynamicSyncManager(this);

        // Acceptors start last, so no socket reaches handleSocket before the controllers, listener
        // and helpers are in place.
        ReplicationChannel.startAcceptors(m_connMgr);   
    }
    
    // shutdown status
    private volatile boolean m_shutdown = false;
    /**
     * Set only by shutdown; setBrokerState, handleSocket, createJob and the okToReplicate checks
     * all consult it.
     */
    public boolean isShuttingDown() { return m_shutdown; }
    
    /*
     * shutdown the replication manager. Waits for the pending state
     * transition, marks the manager as shutting down and then closes
     * down the connections, jobs and threads.
     */
    public void shutdown(boolean fatal)
    {
        // Uses the solicitator created in start(), so shutdown must follow a completed start().
        BrokerComponent.getComponentContext().logMessage(
            "Closing down all replication connection(s)", 
                3);
        
        m_remoteStateSolicitator.sendRemoteShutdownNotification();
        
        // Waits for any in-flight transition before setting m_shutdown, so a transition is never
        // cut off halfway. An interrupt ends the wait and shutdown goes ahead anyway.
        synchronized (m_stateChangeMutex) {
            // make sure we don't clobber the previous transition
            // right now we'll just wait for the last one to finish
            while(m_inStateTransition) {
                try {
                    if(DEBUG) debug("waiting for the last state transition to finish...");
                    m_stateChangeMutex.wait();
                }
                catch(InterruptedException ex) {
                    break;
                }	    
            }
            
            m_shutdown = true;
        }

        // The connections are closed before the pending jobs are failed, so no new ack can arrive
        // for a job after it has been marked failed.
        m_connMgr.shutdown();
        
        terminateReplicationJobs();
        
        if (m_actionMgr != null) {
            m_actionMgr.shutdown();
        }

        try {
            m_dynamicSyncMgr.stopDynamicSync();
            m_demux.stopThread(4, fatal);
        }
        catch(InterruptedException ex) { }
        
        // Replicated transaction files are closed last, after the demultiplexer thread that feeds
        // them has been stopped.
        m_txnFileReplicationMgr.closeAllReplicatedFiles();
        
        if (m_remoteStateSolicitator != null) {
            m_remoteStateSolicitator.cleanup();
        }
    }

    public static boolean isReplicationConnection(IClientContext cc) {

        String appid = cc.getAppid();
        // Computes the subject code over the whole appid and accepts any of the three replication
        // manager codes.
        int scode = SubjectUtil.computeSCode(appid, 0, appid.length());

        if (scode == FailoverConfig.RM_APPID_SCODE) {
            return true;
        }

        if (scode == FailoverConfig.RM_BACKUP_APPID_SCODE) {
            return true;
        }

        if (scode == FailoverConfig.RM_PRIMARY_APPID_SCODE) {
            return true;
        }

        return false;
    }

    /**
     * Activates the broker directly if its saved state is recoverable.
     *
     * @return <code>true</code> if the activation was initiated; otherwise
     * <code>false</code>.
     */
    public boolean startActive() {
        // A broker whose last saved state was STANDBY_SYNC is refused and logs that it waits to
        // sync with the peer; otherwise the transition is requested with activating set.
        if(isRecoverable()) {
            activating = true;
            if (DEBUG) debug("Direct activation initiated.");
            // setBrokerState returns once the transition has been handed off. The flag is cleared
            // after that return, so isAssertingActive is true only for the duration of that call.
            setBrokerState(8);
            activating = false;
            
            return true;
        }
        else {
            BrokerComponent.getComponentContext().logMessage("Direct activation failed, waiting " +
                                                             "to sync up with peer FT broker.", 
                                                             3);
        }

        return false;
    }

    /**
     * Admin session whose publish, request and solicit calls redirect every message's subject to
     * the peer. The peer is named by the swizzle string of m_remoteID, which is read when each
     * call is made.
     */
    class ReplicationSession
        extends AgentAdminSession
    {
        ReplicationSession(Connection conn)
            throws EGeneralException
        {
            super(conn);
        }

        Publication publish(Message msg, int timeout, boolean ret)
            throws EGeneralException
        {
            Envelope env = buildDefaultEnvelope(msg);
            // The subject is changed after the envelope is built, using m_remoteID as it stands at
            // the time of the call.
            msg.setSubject(msg.getSubject().direct(
                                AddrUtil.getSwizzleString(m_remoteID)));
            return publishInternal(env, timeout, ret, false);
        }

        Message request(Message msg, int timeout)
            throws EGeneralException
        {
            Envelope env = buildDefaultEnvelope(msg);
            msg.setSubject(msg.getSubject().direct(
                                AddrUtil.getSwizzleString(m_remoteID)));
            return super.request(env, timeout);
        }

        Solicitation solicit(Message msg, MessageHandler mh, int timeout)
            throws EGeneralException
        {
            Envelope env = buildDefaultEnvelope(msg);
            msg.setSubject(msg.getSubject().direct(
                                AddrUtil.getSwizzleString(m_remoteID)));
            return solicitInternal(env, mh, timeout);
        }
    }
    
    /*
     * ISocketHandler interface(s) methods for managing replication channel
     * connection establishment, events and death.
     */
    public void handleSocket(ISocket socket,
                             IAcceptor acceptor)
        throws IOException
    {
        // Sockets that arrive after shutdown has begun are ignored instead of being handed to the
        // connection manager.
        if(isShuttingDown())
            return;

        m_connMgr.handleSocket(socket, acceptor.getAcceptorName());
    }

    /**
     * Only the connect ID the connection manager expects is handled; connections with any other ID
     * are ignored. The negotiated session version is checked before passiveConnect, and a mismatch
     * is raised as EConnectFailure.
     */
    public void onConnect(long id,
                          AgentConnection conn)
        throws EConnectFailure
    {
        if (m_connMgr.getConnectID() == id) {
            if (DEBUG) debug("paired FT broker connecting");
            
            byte negotiatedSessionVer = 
                conn.getAgentListener().getClientSessionVer();

            if(checkDebugFlags(64))
                debug("onConnect: Validating CAA SessionVer " +
                        "(passive side): " + negotiatedSessionVer);

            try {
                m_connMgr.validateSessionVer(negotiatedSessionVer);
            }
            catch (EBrokerVersionMismatch e) {
                // the connect fails like any other refused connect
                throw new EConnectFailure(e.getMessage());
            }

            if(checkDebugFlags(64))
                debug("onConnect: Validated CAA SessionVer " +
                        "(passive side): " + negotiatedSessionVer);
	
            m_connMgr.passiveConnect();
        }
    }

    /**
     * Ignores disconnects for IDs other than the pending connect ID.
     */
    public void onDisconnect(long id)
    {
        if (m_connMgr.getConnectID() == id) {
            m_connMgr.abortConnect();
        }
    }
    
    /**
     * Only the first client connection after a failover changes the flag; any later or earlier
     * connection leaves it alone.
     */
    public synchronized void connectionReceived() {
        if(m_trackReceivedConnections && m_hasReceivedConnections == false) {
        	if(DEBUG)
            	debug("client connection received after failover.");
            
            m_hasReceivedConnections = true;
        }
    }
    
    public synchronized boolean hasReceivedConnections() {
        return m_hasReceivedConnections;
    }
    
    public synchronized boolean isFailoverBroker() {
        return m_trackReceivedConnections;
    }
    
    /**
     * Stops tracking but leaves m_hasReceivedConnections as it was.
     */
    public synchronized void resetFailoverStatus()
    {
        if(m_trackReceivedConnections) {
            m_trackReceivedConnections = false;
        }
    }

    public void onConvert(AgentConnection conn,
                          IMgram m)
        throws EUnexpectedMgram, EGeneralException, IOException
    {
        if (DEBUG) debug("received FT_CONVERT mgram");

        m_connMgr.convertEvent(conn, m);
    }

    public void onDisconnect(ReplicationChannel channel)
    {
        // disconnect returns whether replication can go on over the remaining channels. Only when
        // it cannot does the broker react to the lost peer.
        boolean replicating = m_connMgr.disconnect(channel);
        if (!replicating) {
            onReplicationStop();
        }
    }

    /**
     * Under the manager lock it fails all pending jobs, resets the solicitator and waits for any
     * transition. It then picks the next broker state from the replication state; STANDBY changes
     * state only after a remote admin shutdown or disconnect, and other states are left alone.
     */
    void onReplicationStop()
    {        
        try {
            lock();

            if (DEBUG) debug("Stopping replication - all channels of weight > 0 disconnected.");

            terminateReplicationJobs();

            m_remoteStateSolicitator.cleanup();

            waitForStateTransitionToComplete();
            
            switch(m_replicationState) {
                case ACTIVE:
                case ACTIVE_SYNC:
                    setBrokerState(1);
                    break;
                case STANDBY:
                    // we lost our connection with the active,
                    // change state only when the connection was
                    // explicitly shut down or disconnected by the active.
                    if (m_connMgr.isRemoteAdminShutdown()) {
                        setBrokerState(1);
                    }
                    else if (m_connMgr.isRemoteAdminDisconnected()) {
                        // Passes the local STANDBY constant as the broker state to request.
                        setBrokerState(STANDBY);
                    }
                    break;
                case STANDBY_SYNC:
                    // we've lost our connection with the active while syncing,
                    // go back to standby so that we can start over
                    setBrokerState(STANDBY);
                    break;
            }
        }
        finally {
            unlock();
        }
    }

    /**
     * Under the manager lock and after any transition has finished, WAITING and STANDBY restart
     * the solicitator and request a transition, while STANDALONE only solicits the peer's state
     * again. Any other replication state throws EAssertFailure, and the lock is still released.
     */
    void onReplicationResume()
    {        
        if (DEBUG) debug("Resuming replication - channel of weight > 0 connected.");

        try {
            lock();

            waitForStateTransitionToComplete();
            
            switch(m_replicationState) {
                case WAITING:
                case STANDBY:
                    // reset our state to sync up with the FT broker that has been connected.
                    m_remoteStateSolicitator.resume();
                    setBrokerState(5);
                    break;
                case STANDALONE:
                    m_remoteStateSolicitator.doSolicit();
                    break;
                default:
                    throw new EAssertFailure("Unable to resume replication - invalid broker state, state = " +
                        State[m_replicationState]);
            }
        }
        finally {
            unlock();
        }
    }

    public void onSyncpointStart() {
        if (DEBUG) debug("onSyncpointStart(): m_brokerState = "+ BrokerStatus.State[m_brokerState] + " and m_replicationState = " + State[m_replicationState]);
        // Accepts either view of the sync phase: the broker state already set as target, or the
        // replication state already reached.
        if (m_brokerState == BrokerStatus.ACTIVE_SYNC || m_replicationState == ACTIVE_SYNC) {
            m_dynamicSyncMgr.startActiveSyncBrokerThreads();
        }
    }

    /**
     * The dynamic sync manager decides whether the end of this syncpoint is replicated.
     */
    public boolean onSyncpointComplete() {
        boolean replicateEndSyncpointOp = m_dynamicSyncMgr.onSyncpointComplete();
        
        return replicateEndSyncpointOp;
    }

    void setRemoteBrokerState(boolean isPeerActive,
                              int peerRecoveredState,
                              boolean peerHasClientConnected)
    {
        if (DEBUG) {
            debug("setRemoteBrokerState(): peer active = " + isPeerActive +
                ", peer saved state = " + peerRecoveredState + ", has client failed over = " +
                peerHasClientConnected);
        }
        m_remoteStateSolicitator.setRemoteBrokerState(isPeerActive, peerRecoveredState,
                                                      peerHasClientConnected);
    }
    void setLocalBrokerRole(boolean active)    
    { m_remoteStateSolicitator.setLocalBrokerRole(active); }
    
    /**
     * After a connection is made, the solicitator decides the local role under the lock. Only when
     * it resolves does the channel switch handler start and the peer's state get solicited.
     */
    void postConnect(ReplicationConnection conn)
        throws EGeneralException
    {        
        try {
            lock();

            waitForStateTransitionToComplete();

            if (m_remoteStateSolicitator.resolveBrokerRole()) {
                conn.startChannelSwitchHandler();
                m_remoteStateSolicitator.doSolicit();
            }
        }
        finally {
            unlock();
        }
    }
    
    
    /*
     * The sync ops are handed off to the dynamic sync manager.
     */
    void handleUserIDMappingSyncOp(UserIDMappingSyncOp uIdSyncOp)
    { m_dynamicSyncMgr.handleUserIDMappingSyncOp(uIdSyncOp); }
    
    void handleRBRegistrySyncOp(RBRegistrySyncOp rbRegistrySyncOp)
    { m_dynamicSyncMgr.handleRBRegistrySyncOp(rbRegistrySyncOp); }
       
   /**
    * Sends a marker TransactionSyncOp with only the completion flag set, telling the dynamic sync
    * manager that the transaction sync is complete.
    */
   void handleTxnSyncCompleteOp()
   {
        TransactionSyncOp txnSyncOp = new TransactionSyncOp();
        txnSyncOp.setTxnSyncComplete(true);
        m_dynamicSyncMgr.handleTransactionSyncOp(txnSyncOp);
   }
   
   /**
    * Bit 0 of flags selects the path. For example, flags 2 gives live replication and flags 3
    * gives dynamic sync data. Live data goes to the file replication manager at once, and sync
    * data is wrapped in a TransactionSyncOp for the dynamic sync manager.
    */
   void handleReplicateTxnMgram(int tid, short flags, IMgram m) {
        // bit 0 of the flags marks dynamic sync data
        boolean live = ((flags & 1) == 0);

        if (live) {
            // without persistent replication just ACK right away
            if (!Config.FT_REPLICATE_PERSISTENT) {
                // Without persistent replication the ack goes out before the data is applied, and
                // -1 is passed in place of a tracking number.
                acknowledge(m.getGuarenteedTrackingNum());
                if (DEBUG) debug("onReplicatedMgram acknowledged: " + m.getGuarenteedTrackingNum());
                
                m_txnFileReplicationMgr.onReplicatedMgram(tid, flags,
                    m.getOperationHandle(), -1);
            }
            else {
                // With persistent replication no ack is sent here; the tracking number goes with
                // the data instead.
                m_txnFileReplicationMgr.onReplicatedMgram(tid, flags,
                    m.getOperationHandle(), m.getGuarenteedTrackingNum());
            }
        }
        else {
            TransactionSyncOp txnSyncOp = new TransactionSyncOp(tid, flags, 
                                                        m, 
                                                        m_txnFileReplicationMgr);
            m_dynamicSyncMgr.handleTransactionSyncOp(txnSyncOp);    
        }
   }
    
    public void completeQDynamicSync(long lastTracking)
    { m_dynamicSyncMgr.completeQDynamicSync(lastTracking); }
    
    /**
     * A null event is never replicated; otherwise the general check decides.
     */
    private boolean okToReplicate(IStateEvent evt) {
        return ((evt != null) && (okToReplicate()));
    }
    
    /**
     * A null op and shutdown both refuse. ACTIVE replicates every op, ACTIVE_SYNC lets the dynamic
     * sync manager decide per op, and any other broker state refuses.
     */
    private boolean okToReplicate(IReplicateableSaverOp op) {
        boolean ret = false;
        
        if (op != null && !isShuttingDown()) {
            if (m_brokerState == BrokerStatus.ACTIVE) {
                ret = true;
            }
            else if (m_brokerState == BrokerStatus.ACTIVE_SYNC) {
                ret = m_dynamicSyncMgr.okToReplicate(op);
            }
        }
        
        return ret;
    }
    
    /**
     * True only while not shutting down and the target broker state is ACTIVE or ACTIVE_SYNC; it
     * reads the target, so it may be true before the transition completes.
     */
    public boolean okToReplicate() {
        if (!isShuttingDown() && (
                m_brokerState == BrokerStatus.ACTIVE ||
                        m_brokerState == BrokerStatus.ACTIVE_SYNC)) {
            return true;
        }
        return false;
    }
    
    public boolean replicateMgram(IMgram m) {
        boolean ret = false;
        
        if (okToReplicate()) {
            // A fresh tracking number is stamped, but no job is created, so no caller waits for
            // the ack.
            m.setGuarenteed(allocTracking());
            ret = m_connMgr.sendReplicationMgram(m);
        }
        
        return ret;
    }
    
    public boolean replicateMgramSynchronously(IMgram m)
        throws InterruptedException
    {
        // Returns false when nothing was sent; otherwise it blocks until the job is acked, fails,
        // or is terminated.
        ReplicationJob job = replicateMgramSynchronouslyNoWait(m);
        if (job != null) {
            return job.join();
        }
        return false;
    }
    
    public ReplicationJob replicateMgramSynchronouslyNoWait(IMgram m)
        throws InterruptedException
    {
        ReplicationJob job = null;
        
        if (okToReplicate()) {
            try {
                if (DEBUG) debug("replicateMgramSynchronously replicating m.getType(): " + m.getType());
                // sendMgram registers the job before sending; a failed send comes back as a job
                // already marked FAILED.
                job = sendMgram(m, true);
                return job;
            }
            catch (EClientNotRegistered e) {
                if (DEBUG) e.printStackTrace();
                return null;
            }
        }
        
        return null;
    }
    
    
    /**
     * One-shot completion flag for a replicated send. It starts PENDING, and the first call to
     * setStatus with another value releases every thread in join.
     */
    public static class ReplicationJob
    {
        private int m_status = PENDING;

        static final int PENDING = 0;
        static final int SUCCESS = +1;
        static final int FAILED = +2;

        synchronized void setStatus(int status) {
            m_status = status;
            notifyAll();
        }

        /**
         * Loops because wait can wake spuriously; returns true only for SUCCESS, and false for
         * FAILED.
         */
        public synchronized boolean join()
            throws InterruptedException
        {
            while (m_status == PENDING) {
                wait();
            }
            return (m_status == SUCCESS );
        }
    }

    /**
     * Job completed by the peer's reply instead of an ack; it carries the reply mgram.
     */
    public static class ReplicationRequest
        extends ReplicationJob
    {
        private IMgram m_replyMgram = null;

        public IMgram getReplyMgram() { return m_replyMgram; }

        /**
         * The reply is stored before the status changes, so a thread released from join finds it
         * through getReplyMgram.
         */
        void setReplyMgram(IMgram reply) {
            m_replyMgram = reply;
            setStatus(SUCCESS);
        }
    }

    /**
     * Marks every pending job FAILED, which releases all threads blocked in join, and then empties
     * the table. It runs on replication stop and on shutdown.
     */
    void terminateReplicationJobs() {
        synchronized(m_jobs) {
            Enumeration<ReplicationJob> entries = m_jobs.elements();
            while (entries.hasMoreElements()) {
                ReplicationJob job = entries.nextElement();
                job.setStatus(ReplicationJob.FAILED);
            }
            m_jobs.clear();
        }                
    }
    
        
    /**
     * The job is registered before the mgram is sent, so an ack that arrives quickly finds it.
     * During shutdown the job is failed at once but still stays in the table until it is removed.
     */
    private ReplicationJob createJob(long tracking) {
        ReplicationJob job = new ReplicationJob();
        m_jobs.put(tracking, job);

        if (isShuttingDown()) {
            job.setStatus(ReplicationJob.FAILED);        }
        return job;
    }
        
   private void removeJob(long tracking) {
       m_jobs.remove(tracking);
    }

   
    /**
     * Same as createJob, but stores a ReplicationRequest, which onReplicationReply and
     * getPendingRequests recognise.
     */
    private ReplicationRequest createRequest(long tracking) {
        ReplicationRequest req = new ReplicationRequest();
        m_jobs.put(tracking, req);
        if (isShuttingDown()) {
            req.setStatus(ReplicationRequest.FAILED);
        }

        return req;
    }
    
    /**
     * Takes a new tracking number, stamps it on the mgram and optionally registers a job under it.
     * When createJob is false the result is null and a send failure goes unreported.
     */
    private ReplicationJob sendMgram(IMgram m, boolean createJob)
        throws EClientNotRegistered
    {
        long tracking = allocTracking();
        if(DEBUG) {
            debug("sendMgram tracking: " + tracking);
        }
        m.setGuarenteed(tracking);

        ReplicationJob job = null;
        if (createJob) {
            job = createJob(tracking);
        }

        // On a failed send the job is removed and failed, so join returns false at once instead of
        // waiting for an ack that never comes.
        if (!m_connMgr.sendReplicationMgram(m) && createJob) {
            removeJob(tracking);
            job.setStatus(ReplicationJob.FAILED);
        }
        return job;
    }
    
    /**
     * Builds a guaranteed request-reply mgram on the given subject. The peer learns from the body
     * which tracking number to put on its reply.
     */
    private IMgram buildReplicationRequest(String subject, long replyTracking, byte[] data) {
        IMgram request = MgramFactory.getMgramFactory().createMgram(true);
        request.setType((byte)34);
        request.setRequestReplySend();
        request.setSubject(new Subject(subject),5);
        // body: reply tracking number followed by the data
        byte[] body = new byte[8 + (data == null ? 0 : data.length)];
        // The body is the reply tracking number in the first 8 bytes, then the data. For example,
        // 5 data bytes give a 13-byte body with the data starting at offset 8; null data gives an
        // 8-byte body.
        ArrayUtil.writeLong(body, 0, replyTracking);
        if (data != null) System.arraycopy(data, 0, body, 8, data.length);
        request.setBody(body);
        return request;
    }
    
    private IMgram buildReplicationReply(long replyTracking, byte[] data) {
        IMgram reply = MgramFactory.getMgramFactory().createMgram(true);
        reply.setType((byte)34);
        reply.setRequestReplyReply();
        // The reply carries the requester's reply tracking number, which onReplicationReply on the
        // other side uses to find the waiting ReplicationRequest.
        reply.setGuarenteed(replyTracking);
        reply.setBody(data);
        return reply;
    }
    
    // if replication is busy, we assume onReplicationStop
    // will be called and stop the sending of requests and
    // replies.
    public ReplicationRequest sendRequest(String subject, byte[] data)
        throws InterruptedException
    { return sendRequest(subject, data, false); }
    
    /**
     * Two tracking numbers are used: one for the request's ack and one for the reply. For example,
     * with m_replCount at 10, the request gets 10 and the reply 11. The call blocks only until the
     * request is acked and returns the reply job, which the caller joins for the reply. nonStop
     * skips the okToReplicate check.
     */
    public ReplicationRequest sendRequest(String subject, byte[] data, boolean nonStop)
        throws InterruptedException
    {
        if (!nonStop && !okToReplicate()) {
            return null;
        }

        long requestTracking = allocTracking();
        ReplicationJob requestJob = createJob(requestTracking);

        // The reply job is registered before sending, so a reply that comes back quickly is
        // matched.
        long replyTracking = allocTracking();
        ReplicationRequest replyJob = createRequest(replyTracking);

        if (DEBUG) {
            debug("sending replication request " + subject + 
                ", request tracking = " + requestTracking + 
                ", reply tracking = " + replyTracking);
        }

        IMgram request = buildReplicationRequest(subject, replyTracking, data);
        request.setGuarenteed(requestTracking);

        // If the send fails, both jobs are removed and failed before null is returned.
        if (!m_connMgr.sendReplicationRequest(request)) {
            removeJob(requestTracking);
            removeJob(replyTracking);
            requestJob.setStatus(ReplicationJob.FAILED);
            replyJob.setStatus(ReplicationRequest.FAILED);
            return null;
        }

        // If the request ack fails, the reply job is removed and failed, so nothing is left
        // waiting for a reply.
        if (requestJob.join()) {
            if (DEBUG) debug("request sent successfully, reply tracking = " + replyTracking);
            return replyJob;
        }
        else {
            if (DEBUG) debug("failed to send replication request, status = " +
                requestJob.m_status);
            removeJob(replyTracking);
            replyJob.setStatus(ReplicationRequest.FAILED);
            return null;
        }
    }
    
    public void sendReply(long replyTracking, byte[] data) {
        IMgram reply = buildReplicationReply(replyTracking, data);

        m_connMgr.sendReplicationReply(reply);
    }

    /**
     * Request subject to handler map; registering a subject again replaces its handler.
     */
    private HashMap<String, IRequestHandler> m_requestHandlers = new HashMap<String, IRequestHandler>();

    /**
     * Returns the handler that was replaced, or null if the subject was new.
     */
    IRequestHandler registerRequestHandler(String subject, IRequestHandler handler) {
        IRequestHandler old = m_requestHandlers.get(subject);
        m_requestHandlers.put(subject, handler);
        return old;
    }

    IRequestHandler getRequestHandler(String subject) {
        return m_requestHandlers.get(subject);
    }
    
     /**
      * Collects the tracking numbers of jobs that are still awaiting a reply. The keys come from a
      * clone, so the enumeration is not disturbed by concurrent changes, and each key is checked
      * again against the live table, which skips jobs removed in the meantime.
      */
     Vector<Long> getPendingRequests() {
        Vector<Long> requests = new Vector<Long>();
		@SuppressWarnings("unchecked")
        Enumeration keys = ((LongHashTable) m_jobs.clone()).keys();
        while (keys.hasMoreElements()) {
            Long key = (Long) keys.nextElement();
            if (m_jobs.get(key.longValue()) instanceof ReplicationRequest) {
                requests.add(key);
            }
        }
        return requests;
    }
     
     /*
      * just fire and forget, without waiting for the standby.
      */
     public boolean replicateSaverOp(IReplicateableSaverOp op)
    {
        boolean ret = false;
         
        try {
            ret = replicateSaverOp(op, false);
         }
         catch (InterruptedException ex) { }
         
         return ret;
     }
    
     /**
      * With sync false no job is created and true is returned once the mgram has been handed to
      * sendMgram. With sync true the caller blocks on the job's ack. A refused op or an
      * unregistered client returns false.
      */
     public boolean replicateSaverOp(IReplicateableSaverOp op, boolean sync)
         throws InterruptedException {
         
         ReplicationJob job = null;
         
         if(okToReplicate(op)) {
             IMgram m = MgramFactory.getMgramFactory().buildDatabaseMgram(op);
             
             try {
                 if (DEBUG) debug("replicating " + op);
                 job = sendMgram(m, sync);

                 if (job == null) {
                     // no job is created for asynchronous replication
                     return true;  
                 }
             }
             catch (EClientNotRegistered e) {
                 if (DEBUG) e.printStackTrace();
                 return false;
             }
         }
         else {
             return false;
         }
         
         return job.join();
     }
    
    /**
     * Builds the reflection mgram and waits for its ack. A failure to build or send gives false,
     * and an interrupt while waiting sets the thread flag again and also gives false.
     */
    public boolean replicateFTRelectionOp(FTReflectionOperation op) {
        
        boolean ret = false;
        ReplicationJob job = null;
        
        if(okToReplicate()) {
            
            try {
                IMgram m = op.createFTReflectionMgram();
    
                try {
                    if (DEBUG) debug("replicating " + op);
                    job = sendMgram(m, true);
                }
                catch (EClientNotRegistered e) {
                    if (DEBUG) e.printStackTrace();
                    return false;
                }
            }
            catch (IOException e) {
                if (DEBUG) e.printStackTrace();
                return false;
            }
            catch (ClassNotFoundException e) {
                if (DEBUG) e.printStackTrace();
                return false;
            }
        }
        else {
            return false;
        }
        
         try {
            ret = job.join();
         } catch (InterruptedException e) {
             Thread.currentThread().interrupt();
         }
         
         return ret;
    }
    
    /**
     * Sends without a job, using the event's own action tracking number instead of allocTracking.
     * Any exception is printed and reported as false.
     */
    public boolean replicateEvent(IStateEvent evt) {

        boolean ret = false;
        
        if(okToReplicate(evt)) {

            IMgram m = MgramFactory.getMgramFactory().buildStateEventMgram(evt, true);

            try {
                if (DEBUG) debug("replicating " + evt + ", seq # = " + evt.getSeqNo());

                long tracking = evt.getActionTrackingNum();
                m.setGuarenteed(tracking);

                ret = m_connMgr.sendReplicationMgram(m);
            }
            catch (Exception ex) {                
                ex.printStackTrace();
                if(DEBUG) {
                    debug("failed to send an replication event to the " +
                          "backup broker");
                    ex.printStackTrace();
                }
            }
        }
        else {
            ret = false;
        }

        return ret;
    }

    /**
     * Hands out tracking numbers in increasing order under its own monitor. For example, the first
     * three calls return 0, 1 and 2.
     */
    public long allocTracking() {
        synchronized (m_replTrackSyncObject) {
            return m_replCount++;
        }
    }
    private Object m_replTrackSyncObject = new Object();
    
    /**
     * Asynchronous sends return true right after the hand-off. Synchronous sends block on the job,
     * and an interrupt sets the thread flag again and returns false.
     */
    boolean replicateDynamicSyncData(IMgram m, boolean synchronously) {
        boolean ret = false;
        ReplicationJob job = null;

        if(okToReplicate()) {
            try {
                if (DEBUG) debug("replicating dynamic sync data synchronously: " + synchronously + " m.getGuarenteedTrackingNum: " + m.getGuarenteedTrackingNum());
                job = sendMgram(m, synchronously);
            }
            catch (EClientNotRegistered e) {
                if (DEBUG) e.printStackTrace();
                return false;
            }
        }
        else {
            return false;
        }

        try {
            if (!synchronously) return true;
            ret = job.join();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            ret = false;
        }
        return ret;
    }

    /**
     * The routes are passed to the dynamic sync manager and then its status is set.
     */
    public void replicateRoutes(Vector routes) {
        m_dynamicSyncMgr.replicateRoutes(routes);
        m_dynamicSyncMgr.setStatus(64);
    }
    
    /**
     * Builds an ack for the tracking number and sends it on the replication channel.
     */
    public boolean acknowledge(long tracking) {
        IMgram ack = MgramFactory.getMgramFactory().buildAck(tracking, (short)0, 0);
        
        try {
            if (DEBUG) debug("acknowledging replication event, tracking # = " + tracking);
            m_connMgr.sendReplicationAck(ack);
        }
        catch (Exception ex) {
            if(DEBUG) {
                debug("failed to send an replication ack back to the active broker");
                ex.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Clears undelivered message info inside one pub/sub transaction. A failure aborts the broker
     * unless it is exiting.
     */
    private void deleteUndelMsgs() {
        BrokerDatabase db = s_reg.getBrokerDatabase();
        boolean needRelease = false;
        try {
            db.beginPubSubDBTran();
            // Set only after begin succeeds, so the finally block releases only a transaction that
            // was actually begun.
            needRelease = true;
            db.delAllUndelMsgs(s_delAllTxnSize);
            db.commitPubSubTran(true);
        }
        catch (EDatabaseException e) {
            if(!Broker.exiting) {
                // abort
                try {
                    BrokerComponent.getBrokerComponent().abort("Failed to delete all un-delivered message " +
                                                                "info prior to dynamic sync on the standby.",
                                                                e, 1);
                }
                catch (EBrokerAborted eba) { }
            }
        }
	finally {
            if (needRelease) db.releasePubSubDBTran();
	}
    }

    /**
     * Empties the standby's local data before dynamic sync in this order: client registry,
     * disk-resident transaction files, undelivered messages, duplicate detection data, routes.
     * Duplicate detection data is cleared only when it is enabled and not shared between the pair.
     */
    void clearStandbyDataPreDynSync()
    {
        deleteClientRegistryDbData();
        m_txnFileReplicationMgr.deleteAllDiskResidentTxnFiles();
        deleteUndelMsgs();

        if (NoDupDetectDb.isEnabled() && !NoDupDetectDb.isFTShared()) {
            try {
                NoDupDetectDb.getConnection().deleteAll();
            }
            catch (EDatabaseException e) { }
            catch (EGeneralException e) {
                e.printStackTrace();
            }
        }

        deleteRouteInfoDbData();
    }

    
    /**
     * Each of these delete helpers aborts the broker on a database failure unless it is already
     * exiting.
     */
    void deleteClientRegistryDbData()
    {
        try {
            if (DEBUG) debug("Deleting all clients on the standby");
            s_reg.getBrokerDatabase().deleteClientRegistryDbData();
        }
        catch (EDatabaseException e) {
            if (!Broker.exiting) {
                try {
                    BrokerComponent.getBrokerComponent().abort("Failed to delete all clients pre-dynamic sync " +
                                                                "on the standby",
                                                                e, 1);
                }
                catch (EBrokerAborted eba) { }
            }
        }
    }
    
    void deleteRBRegistryDbData()
    {
        try {
            if (DEBUG) debug("Deleting all RemoteBrokers on the standby");
            s_reg.getBrokerDatabase().deleteRBRegistryDbData();
        }
        catch (EDatabaseException e) {
            if (!Broker.exiting) {
                try {
                    BrokerComponent.getBrokerComponent().abort("Failed to delete all RemoteBrokers pre-dynamic sync " +
                                                                "on the standby",
                                                                e, 1);
                }
                catch (EBrokerAborted eba) { }
            }
        }
    }
    
    void deleteRouteInfoDbData()
    {
        try {
            if (DEBUG) debug("Deleting all Routes on the standby");
            s_reg.getBrokerDatabase().deleteRouteInfoDbData();
        }
        catch (EDatabaseException e) {
            if (!Broker.exiting) {
                try {
                    BrokerComponent.getBrokerComponent().abort("Failed to delete all Routes pre-dynamic sync " +
                                                                "on the standby",
                                                                e, 1);
                }
                catch (EBrokerAborted eba) { }
            }
        }
    }
    /**
     * An ack for a tracking number with no job, for example one already terminated, is ignored.
     */
    void onReplicationAck(long tracking) {
        if (DEBUG) {
            debug("replication mgram acknowledged, tracking # = " + tracking);
        }
        // the action manager gets the ack first; if it handled it
        // there is no replication job to complete.
        if (getActionManager().onReplicationAck(tracking)) return; 
        // Removing the job before setting its status means a later terminateReplicationJobs cannot
        // mark it failed.
        ReplicationJob job = m_jobs.remove(tracking);
        if (job != null) {
            job.setStatus(ReplicationJob.SUCCESS);
        }
    }

    /**
     * Returns false when the tracking number does not belong to a pending ReplicationRequest, for
     * example after the request was terminated, so the caller knows the reply went unmatched.
     */
    boolean onReplicationReply(IMgram reply) {
        long tracking = reply.getGuarenteedTrackingNum();
        if (DEBUG) debug("received reply, tracking # = " + tracking);

        boolean handled = false;
        ReplicationJob job = m_jobs.get(tracking);
        if (job instanceof ReplicationRequest) {
            // the job stays in the pending list until
            // its reply comes back
            m_jobs.remove(tracking);
            ((ReplicationRequest)job).setReplyMgram(reply);
            handled = true;
        }

        return handled;
    }

    /**
     * The mgram is queued by its priority, and the receiving thread returns at once.
     */
    void onReplicatedMgram(IMgram m)
    {
        // enqueue only; 
        // it will be demux'd in the demux thread
        //
        getReplicationDemultiplexer().enqueueInboundQueue(m, m.getPriority());
    }

    /**
     * Owner thread and hold count of the reentrant manager lock used by lock, tryLock and unlock.
     */
    private Object m_syncObj = new Object();
    private Thread m_lockHolder = null;
    private int m_lockCount = 0;

    /**
     * Reentrant: the holding thread only increases the count. For example, lock twice then unlock
     * once leaves the count at 1, and the lock is still held. Other threads wait until the holder
     * is null.
     */
    void lock() {
        synchronized(m_syncObj) {
            Thread t = Thread.currentThread();
            if (m_lockHolder == t) {
                m_lockCount++;
                return;
            }

            boolean interrupted = false;
            // An interrupt does not end the wait; it is remembered and set again on the thread
            // after the lock is taken.
            while (m_lockHolder != null) {
                try {
                    m_syncObj.wait();
                }
                catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            m_lockHolder = t;
            m_lockCount = 1;

            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /**
     * Only the holding thread may release. The lock is freed and waiters woken when the count
     * drops to zero.
     */
    void unlock()
        throws IllegalMonitorStateException
    {
        synchronized(m_syncObj) {
            if (m_lockHolder != Thread.currentThread()) {
                throw new IllegalMonitorStateException("unlock() without lock().");
            }
            if(--m_lockCount == 0) {
                m_lockHolder = null;
                m_syncObj.notifyAll();
            }
        }
    }

    /**
     * Same as lock but never waits: it returns false at once while another thread holds the lock.
     */
    boolean tryLock() {
        synchronized(m_syncObj) {
            Thread t = Thread.currentThread();
            if (m_lockHolder == t) {
                m_lockCount++;
                return true;
            }

            if (m_lockHolder != null) {
                return false;
            }

            m_lockHolder = t;
            m_lockCount = 1;
        }
        return true;
    }
}
