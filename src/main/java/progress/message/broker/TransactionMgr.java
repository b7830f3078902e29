package progress.message.broker;

import com.bradetec.mq.common.runtime.IPreparedXABranchData;
import com.bradetec.mq.common.runtime.impl.RuntimeDataFactory;
import com.bradetec.mq.components.BrokerComponent;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.broker.stats.LTotStatsObj;
import progress.message.broker.stats.LValueStatsObj;
import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.EXADuplicateXidException;
import progress.message.client.EXAInvalidOperationException;
import progress.message.client.EXAThereIsNoXidException;
import progress.message.db.EDatabaseException;
import progress.message.db.EInvalidConfiguration;
import progress.message.dd.NoDupDetectDb;
import progress.message.dd.NoDupDetectDbConnection;
import progress.message.ft.ReplicationManager;
import progress.message.msg.IExtendedTXNRequestHandle;
import progress.message.msg.IMgram;
import progress.message.msg.ITXNRequestHandle;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramFactory;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.IndexedList;
import progress.message.util.LinkedList;
import progress.message.util.LongHashTable;
import progress.message.xa.TxnAdminInfo;
import progress.message.xa.TxnInfo;
import progress.message.xa.XidImpl;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;
import progress.message.zclient.EUnexpectedMgram;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Solicitation;

//
// TransactionMgr

/**
 * This class provides a central point of access for controlling and
 * managing transactions. The class encapsulates the execution context which
 * performs the transactional application of messages (if asynchronous 
 * processing is in use), and which performs batched commit operations.
 *
 * Operations on a given Transaction object are synchronized on the object
 * itself. This class uses synchronization only for maintaining the Transaction
 * list and operation queues. The TransactionMgr queues pending commit 
 * (or recommit) operations and if asynchronous commit is in effect a
 * transaction "commit thread" thread applies all pending messages 
 * and then commits the transaction.
 */
public class TransactionMgr extends DebugObject {
    
    /**
     * Transaction id which indicates that no transaction is associated with a message
     */
    public static final int INVALID_TID = -1;
    
    //
    // operation codes
    //
    
    static final short FLUSH    = 1; 
    static final short COMMIT   = 2; 
    static final short RECOMMIT = 3;
    static final short SYNC     = 4;
    static final short TIMEOUT  = 5;
    static final short REQUEST  = 6;

    //
    // Recovery states
    //
    
    static final int RECOVERY_STATE_COMMITTED    = 1; // transaction committed
    static final int RECOVERY_STATE_UNDO         = 2; // need to undo messages
    static final int RECOVERY_STATE_PENDING      = 3; // guar trans, don't replay
    static final int RECOVERY_STATE_PRECOMMITTED = 4; // commit time, res unknown
    static final int RECOVERY_STATE_NOTFOUND     = 5; // never heard of it
    
    //
    // local (instance) state
    //
    
    private int m_nextTid;	// next unused transaction id
    private IndexedList m_txns;	// Collection of all pending transactions
    private LongHashTable m_txnOwnerIdx; // Mapping of client IDs to transactions

    // Mapping of client IDs to completed transactions
    private LongHashTable m_completedTxnOwnerIdx;

    //
    // participant id -> Vector of tids
    // 
    private Hashtable m_txnParticipants = new Hashtable();
    
    private XAResourceManager m_xaRM;	// reference to XA resources manager
    private AgentRegistrar    m_reg;	// reference to AgentRegistrar
    private AgentQueueProcessor m_qproc;// reference to queue processor
    private LogManager m_logMgr;	// reference to log manager
    private AgentAdminSession m_adminSession;// reference to admin session
    private LinkedList m_asyncOps;// queued requests for asynch processing
    private LinkedList m_asyncFlushOps;   // queued flush requests
    private LinkedList m_requestOps;		// queued requests for processing by request
    private LongHashTable m_inDoubtTxns;// Collection of all pending in-doubt transactions
    private InDoubtTxnReplyHandler m_repHandler;// reply handler for in doubt transactions
    private MessageHandler m_txnReqHandler;// handler for txn ops requests
    private MessageHandler m_txnBeginHandler;// handler for begin txn requests
    private TxThread m_txThread;	// transaction thread
    private TxThread[] m_flushThreads;  // flush threads
    private TxThread[] m_requestThreads;		// request-reply threads
    private NoDupDetectDbConnection m_ndConnection;   // connection for no dup detection table

    private int m_commitCount;		// number of commited transactions

    private int m_abortCount;		// number of aborted transactions

    private LTotStatsObj m_numCommits;	// total transactions committed stat
    
    private LTotStatsObj m_numFlush;	// total transactions flushed stat
    
    boolean debugStatsEnabled = false;
    
    //
    // queue sizes, updated while holding the lock of the respective queue;
    // used for debug statistics
    //
    private int m_numQueuedOps;	// statistic for number of queued requests
    private int m_numQueuedFlushOps;  // statistic for number of queued flush requests

    private int m_numQueuedRequestOps;		// statistic for number of queued request-reply ops

    private IndexedList m_ackRecommits; // recommitted acks
    
    private boolean DEBUG1 = (debugFlags & 0x0040) > 0;
    boolean DEBUG_RECOVERY = (debugFlags & 0x1000) > 0;
    
    //
    // methods
    //
    
    /**
     * Creates a new TransactionMgr.
     */
    TransactionMgr(AgentRegistrar reg) throws EStartupFailure {
        
        super((DebugState.GLOBAL_DEBUG_ON ? "TransactionMgr" : null));

        //
        // set next tid to 0
        //
        m_nextTid = 0;
        
        //
        // Set member references (AgentRegistrar first)
        //
        m_reg = reg;
        m_logMgr = reg.getLogManager();
        
        //
        // construct the local state of the transaction manager
        //
        m_asyncOps = new LinkedList();
        m_asyncFlushOps = new LinkedList();
        m_requestOps = new LinkedList();
        m_txns = new IndexedList();
        m_txnOwnerIdx = new LongHashTable();
        m_completedTxnOwnerIdx = new LongHashTable();
        m_ackRecommits = new IndexedList();

        //
        // get XA resource manager
        //
        m_xaRM = XAResourceManager.getXAResourceManager();

        //
        // create hashtable of In Doubt transactions
        //
        m_inDoubtTxns = new LongHashTable();

        //
        // create reply handler for the In Doubt transactions
        //
        m_repHandler = new InDoubtTxnReplyHandler(this);
        m_repHandler.setName("TxnMgr indoubt reply handler");
        
        //
        // create MessageHandler for txn operations requests
        //
        m_txnReqHandler = new MessageHandler(null);
        m_txnReqHandler.setName("TxnMgr request handler");

        //
        // init static fields we'll need elsewhere in this class
        //
        Transaction.initClass(this, m_reg);

        //
        // register request handler with admin session
        //
        m_adminSession = m_reg.getAdminSession();
        try {

            // The in-doubt reply handler is added before the request handler is bound and added.
            m_adminSession.getConnection().addMessageHandler(m_repHandler);
            String prefix = Config.getAdminPrefix("*","*");

            // bind txn operation handlers to handler
            m_txnReqHandler.setNumSMPThreads(Config.TXN_SECONDARY_THREADS);
            m_txnReqHandler.bind(prefix + ".beginTransaction",  
                new BeginTransaction(m_reg));
            m_txnReqHandler.bind(prefix + ".abortTransaction", 
                new AbortTransaction(m_reg));
            m_txnReqHandler.bind(prefix + ".commitTransaction", 
                new CommitTransaction(m_reg));
            m_txnReqHandler.bind(prefix + ".commitTransactionNoDup", 
                new CommitTransactionNoDup(m_reg));
            m_txnReqHandler.bind(prefix + ".commitChannelTransactionNoDup", 
                new CommitChannelTransactionNoDup(m_reg));
            m_txnReqHandler.bind(prefix + ".updateChannelTransactionNoDup", 
                new UpdateChannelTransactionNoDup(m_reg));
            m_txnReqHandler.bind(prefix + ".deleteChannelTransactionNoDup", 
                new DeleteChannelTransactionNoDup(m_reg));

            // bind extended txn operations handlers to handler
            m_txnReqHandler.bind(prefix + ".prepareTransaction", 
                new PrepareTransaction(m_reg));
            m_txnReqHandler.bind(prefix + ".beginGlobalTransaction", 
                new BeginGlobalTransaction(m_reg));
            m_txnReqHandler.bind(prefix + ".resumeGlobalTransaction", 
                new ResumeGlobalTransaction(m_reg));
            m_txnReqHandler
                .bind(prefix + ".joinGlobalTransaction", 
                    new JoinGlobalTransaction(m_reg));
            m_txnReqHandler
                .bind(prefix + ".endGlobalTransaction",     
                    new EndGlobalTransaction(m_reg));
            m_txnReqHandler
                .bind(prefix + ".suspendGlobalTransaction", 
                    new SuspendGlobalTransaction(m_reg));
            m_txnReqHandler
                .bind(prefix + ".prepareGlobalTransaction", 
                    new PrepareGlobalTransaction(m_reg));
            m_txnReqHandler
                .bind(prefix + ".commitGlobalTransaction", 
                    new CommitGlobalTransaction(m_reg));
            m_txnReqHandler
                .bind(prefix + ".abortGlobalTransaction",   
                    new AbortGlobalTransaction(m_reg));
            m_txnReqHandler
                .bind(prefix + ".getPreparedGlobalTransactions",   
                    new GetPreparedGlobalTransactions(m_reg));
            m_txnReqHandler
                   .bind(prefix + ".getPreparedBranchesInfo",   
                       new GetPreparedBranchesInfo(m_reg));
             m_txnReqHandler
                .bind(prefix + ".isThereXid",    
                    new IsThereXid(m_reg));


            // bind the txn handler to admin session's connection
            m_adminSession.getConnection().addMessageHandler(m_txnReqHandler);
            
            //
            // register stats (only applies to debug builds where the corresponding
            // stats modules are enabled)
            //
            boolean debugStatsEnabled = 
                ((debugFlags & 0x0002) > 0) &&  
                StatsMetrics.areStatsEnabled(6);
            
            if (debugStatsEnabled)
                m_reg.getStatsManager().registerStat(
                    new LValueStatsObj(6, 
                                      "TxnReqHandler QSize",
                    	2) {
                        
                        @Override
                        public long getCurrentValue() {
                            update(m_txnReqHandler.getQueueSize());
                            return super.getCurrentValue();
                        }
                    });            
        }
        
        catch(EGeneralException ex) {
            BrokerComponent.getComponentContext().logMessage(ex, 2);
            // Any failure while binding handlers aborts broker startup.
            throw new EStartupFailure(prAccessor.getString("STR262") + ex);
        }	

        //
        // Initialize transaction movement threads
        //
        m_txThread = new TxThread(0,"AsyncCommit");
        // Flush threads take ids 1..N and request threads follow, which nextAsyncOp uses to pick a
        // queue.
        m_flushThreads = new TxThread[Config.TXN_FLUSH_THREADS];
        for (int i=0; i < Config.TXN_FLUSH_THREADS; i++)
            m_flushThreads[i] = new TxThread(i+1, "AsyncFlush");
        m_requestThreads = new TxThread[Config.TXN_PRIMARY_THREADS];
        for (int i=0; i < Config.TXN_PRIMARY_THREADS; i++)
            m_requestThreads[i] = new TxThread(
                (i+1+Config.TXN_FLUSH_THREADS), "RequestThread");

        if (DEBUG1) {
            debug("Config.TXN_FLUSH_THREADS= "+Config.TXN_FLUSH_THREADS);
            debug("Config.TXN_PRIMARY_THREADS= "+Config.TXN_PRIMARY_THREADS);
            debug("Config.TXN_BUFFER_SIZE= "+Config.TXN_BUFFER_SIZE);
        } 
    }
    
    public void replicateFileBasedTxn(int tid) {
    	
    	try {
    		Transaction t = getTxn(tid, true);

    		if (t != null){
        		t.replicateFile();
    		}
    		
    	} catch (ETxnNotFound etxnnf) {
    		BrokerComponent.getComponentContext().logMessage(etxnnf, 2);		
    	}catch (IOException ioe) {
    		BrokerComponent.getComponentContext().logMessage(ioe, 2);		
    	}
    	
    }
    
    /**
     * Reset transaction manager after replication
     @exclude */       
    public void reset() {
        
        //
        // construct the local state of the transaction manager
        //
        m_txns = new IndexedList();
        m_txnOwnerIdx = new LongHashTable();
        m_completedTxnOwnerIdx = new LongHashTable();
        m_ackRecommits = new IndexedList();
        m_nextTid = 0;

        //
        // create hashtable of In Doubt transactions
        //
        m_inDoubtTxns = new LongHashTable();
        
        m_txnParticipants = new Hashtable();
        
        if (m_numCommits != null)
            m_numCommits.reset();
        
        if (m_numFlush != null)
            m_numFlush.reset();
        
        m_numQueuedOps = 0;
        m_numQueuedFlushOps = 0;
        m_numQueuedRequestOps = 0;
    }

    /**
     * Synchronized so concurrent begins never receive the same tid; the redo methods move
     * m_nextTid forward without this lock.
     */
    private synchronized int getNewTid() {
        // Tid 0 is never handed out; when the counter is at 0 the second increment yields 1, so
        // later ids run 2, 3 and on.
        int tid = m_nextTid++;
        if (tid == 0)           // skip 0
            tid = m_nextTid++;
        return tid;
    }
    
    /**
     * Start the queue processor 
     *
     */
    void startup() {
        m_qproc = m_reg.getQueueProc();

	//
	// register commit and flush stats for debug build
	//
    	debugStatsEnabled = 
    	    ((debugFlags & 0x0002) > 0) &&  
    	    StatsMetrics.areStatsEnabled(6);
    	
    	if (debugStatsEnabled) {

            m_reg.getStatsManager().registerStat(
                    new LValueStatsObj(6, 
                                       "TransactionManager Async Commit QSize",
                    	2) {
                        
                        @Override
                        public long getCurrentValue() {
                            update(m_numQueuedOps);
                            return super.getCurrentValue();
                        }
                    });
            
            m_reg.getStatsManager().registerStat(
                    new LValueStatsObj(6, 
                                       "TransactionManager Async Flush QSize",
                                2) {
                        
                        @Override
                        public long getCurrentValue() {
                            update(m_numQueuedFlushOps);
                            return super.getCurrentValue();
                        }
                    });
            
            m_numCommits = new LTotStatsObj(
                6, "TransactionManager numCommits",
                1);
            
            m_reg.getStatsManager().registerStat(m_numCommits);

            m_numFlush = new LTotStatsObj(
                6, "TransactionManager numFlush",
                1);
            
            m_reg.getStatsManager().registerStat(m_numFlush);
    	}

        //
        // start transaction threads
        //
        m_txThread.start();
        for (int i=0;i<Config.TXN_FLUSH_THREADS; i++)
            m_flushThreads[i].start();
        for (int i=0;i<Config.TXN_PRIMARY_THREADS; i++)
            m_requestThreads[i].start();
    }
  
    /**
     * Stop the queue processor 
     */
    void shutdown() {

    	for (int i=0;i<Config.TXN_PRIMARY_THREADS; i++)
    		if (m_requestThreads[i] != null)
        		m_requestThreads[i].shutdown();
    	for (int i=0;i<Config.TXN_FLUSH_THREADS; i++)
    		if (m_flushThreads[i] != null)
        		m_flushThreads[i].shutdown();
    	if (m_txThread != null)
    		m_txThread.shutdown();
    	closeAllTxnFiles();
    }

    /**
     * Increment No. of commits
     */
    synchronized void incCommitCount() {
        if (debugStatsEnabled)
            m_numCommits.add(1L);
    }

    /**
     * Increment No. of flush
     */
    void incFlushCount() {
        if (debugStatsEnabled)
            m_numFlush.add(1L);
    }

    /**
     * Increment No. of aborts 
     */
    synchronized void incAbortCount() {
        m_abortCount++;
    }

    /**
     * Returns No. of commits
     */
    synchronized int getCommitCount() {
        return m_commitCount;
    }

    /**
     * Returns No. of aborts 
     */
    synchronized int getAbortCount() {
        return m_abortCount;
    }

    /**
     * Reset statistics 
     */
    synchronized void resetStats() {
        m_abortCount = 0;
        m_commitCount = 0;
    }
    
    /**
     * Obtains the agent registrar reference
     */
    AgentRegistrar getAgentRegistrar() {
        return m_reg;
    }

    
    /**
     * Returns an indication of whether a given ACK tracking has already
     * been recomitted.
     */
    boolean isAckRecomitted(long tracking) {
        return m_ackRecommits.get(tracking) != null;
    }
    
    /**
     * Records the fact that we recomitted an acknowledgement
     */
    void setAckRecomitted(long tracking) {
        m_ackRecommits.appendNoDup(tracking, new Long(tracking));
    }
    
    /**
     * Sets the next tid link in the previous transaction of the chain.
     */
    private void setNextChainedTransactionLink(Transaction next)
    {
        // Set the next tid into any previous transaction in the chain,
        // if the previous transaction is known.
        
        if(next.getPreviousTid() != INVALID_TID)
        {
            Transaction previous = (Transaction)m_txns.get(next.getPreviousTid());
            if(previous != null) // found previous
                previous.setNextTid(next.getTid());
        }
    }
    
    /**
     * Start a non-XA transaction.
     * Set the supplied parameters into the newly created Transaction.
     * 
     * @param uid the transaction originator
     * @param appid the application identifier for the transaction originator
     * 
     * @exception InterruptedException when thread interrupted for shutdown
     */
    public int beginTxn(String uid, String appid) throws InterruptedException
    {
        return beginTxn(INVALID_TID, uid, appid);
    }
    
    /**
     * Start a non-XA transaction.
     * Set the supplied parameters into the newly created Transaction.
     * 
     * @param previousTid the previous transaction in the chain, or INVALID_TID
     * @param uid the transaction originator
     * @param appid the application identifier for the transaction originator
     * 
     * @exception InterruptedException when thread interrupted for shutdown
     */
    public int beginTxn(
        final int previousTid, final String uid, final String appid)
        throws InterruptedException
    {
        return internalBeginTxn(false,previousTid,uid,appid);
    }

    /**
     * Start a non-XA transaction.
     * Set the supplied parameters into the newly created Transaction.
     * 
     * @param runtimeOnly if true, no begin event is written to the log
     * @param previousTid the previous transaction in the chain, or INVALID_TID
     * @param uid the transaction originator
     * @param appid the application identifier for the transaction originator
     * 
     * @exception InterruptedException when thread interrupted for shutdown
     */
    public int internalBeginTxn(
        final boolean runtimeOnly, 
        final int previousTid, 
        final String uid, 
        final String appid)
        throws InterruptedException
    {
        // Compute the owner of this transaction
        //
        long owner = AddrUtil.stringToClientId(uid,appid);

        // Get the next tid
        //
        int tid = getNewTid();

        // Instantiate a local transaction
        //
        Transaction txn = new Transaction(tid,owner,uid,appid,false);

        // Retrieve the transaction identifiers we'll need to support Xonce
        // behavior.
        //
        txn.setRequestId(RequestContext.getRequestIdAsLong());
        txn.setReplyStatus(RequestContext.getReplyStatus());

        // Retrieve the previous tid, if any
        //
        txn.setPreviousTid(previousTid);

        // Now that we know the value for this transaction's previous transaction,
        // link ourselves in.
        //
        setNextChainedTransactionLink(txn);
        
        // Add the transaction to the list of known transactions
        //
        addTxn(txn);

        if (DEBUG) 
            debug("began new transaction "+tid+" for client "+uid+", "+appid+
                ": "+owner);

        // Set up a log event for the transaction begin
        //
        if ( !runtimeOnly )
        {
            TxnBeginEvt tbe = new TxnBeginEvt(
                tid, previousTid, uid, appid, txn.getRequestId(), txn.getReplyStatus());
    
            // add to the log, waiting for the flush for Xonce requests
            //
            if (!RequestContext.getXonce()) {
                m_logMgr.addEvent(tbe, false);
            } else {
                m_logMgr.addEvent(tbe, true);
                m_logMgr.waitForFlush(tbe);
                if (DEBUG) debug("txn begin record flushed to log");
            }  
        }

        // Based on a non-zero timeout setting, start the timeout of the 
        // newly created transaction. Then, notify the caller of the new 
        // transaction's identifier
        //
        startWatchdog(txn);
        return(tid);
    }

    /**
     * Based on a non-zero timeout setting, start the timeout of the
     * supplied transaction.
     */
    private void startWatchdog(Transaction txn)
    {
        if (Config.TXN_IDLE_TIMEOUT <= 0) 
            return;
        IClientContext cc = null;
        try { 
            cc = m_reg.getClient(txn.getOwner()); 
        } catch (EClientNotRegistered ignore) {}
        if (cc != null && cc.isJMSSession()) {
            m_reg.getWatchDogThread().register(txn);
        }
    }
    
    /** 
    * Start a global transaction.
    * Set the supplied parameters into the newly created Transaction.
    */

    int beginTxn(String uid, String appid, Object xid) 
        throws EXADuplicateXidException, InterruptedException
    {
        //
        // If the supplied Xid is already in use within the transaction manager,
        // we cannot proceed.
        //
        if (isThereXid(xid))
            throw new EXADuplicateXidException(xid.toString());


        // Compute the owner of this transaction
        //
        long owner = AddrUtil.stringToClientId(uid,appid);

        // Get the next tid
        //
        int tid = getNewTid();
        
        // Instantiate a local transaction
        //
        Transaction txn = new Transaction(tid,owner,uid,appid,xid,false);

        // Retrieve the transaction identifier we'll need to support Xonce
        // behavior.
        //
        txn.setRequestId(RequestContext.getRequestIdAsLong());
        
        // Add the transaction to the list of known global transactions
        //
        addTxn(txn);
 
        if(DEBUG)
            debug("began new XA transaction "+tid+xid.toString()+
                " for client "+uid+", "+appid+": "+owner);


        // Set up a log event for the global transaction begin.
        //
        TxnBeginEvt tbe = new GlobalTxnBeginEvt(
            tid, uid, appid, xid, RequestContext.getRequestIdAsLong());

        // add to the log, waiting for the flush for Xonce requests
        //
        if (!RequestContext.getXonce()) {
            m_logMgr.addEvent(tbe, false);
        } else {
            m_logMgr.addEvent(tbe, true);
            m_logMgr.waitForFlush(tbe);
            if (DEBUG) debug("txn begin record flushed to log");
        }        

        // The watchdog is not started for global transactions
        boolean startWatchdogEnabled = true;
        if (!startWatchdogEnabled) 
            startWatchdog(txn);
        
        return(tid);
    }

    /** 
     * Resume a global transaction.
     * Search for the transaction in the transaction list and resume it.
    * @exception EXAThereIsNoXidException the given Xid is not recognised
    * @exception ETxnNotFound there is no such transaction or it has been aborted
    */
    void resumeTxn(String uid, String appid, Object xid, int tid) 
        throws EXAThereIsNoXidException,
               ETxnNotFound,
               ETxnSequenceError,
               InterruptedException
    {
        resumeTxn(xid, tid);
    }

	private void resumeTxn(Object xid, int tid)
            throws EXAThereIsNoXidException, ETxnNotFound, ETxnSequenceError, InterruptedException
	{
	    if(!isThereXid(xid))
            throw new EXAThereIsNoXidException(xid.toString());
        Transaction txn = getTxn(tid);
        txn.resumeTxn();
	}
    
    /** 
     * Join a global transaction.
     * Search for the transaction in the transaction list and join it.
     * @exception EXAThereIsNoXidException the given Xid is not recognised
     * @exception ETxnNotFound there is no such transaction or it has been aborted
     */
    void joinTxn(String uid, String appid, Object xid, int tid) 
        throws EXAThereIsNoXidException,
               ETxnNotFound,
               ETxnSequenceError,
               InterruptedException
    {
        joinTxn(xid, tid);
    }

	private void joinTxn(Object xid, int tid)
            throws EXAThereIsNoXidException, ETxnNotFound, ETxnSequenceError, InterruptedException
	{
	    if(!isThereXid(xid))
            throw new EXAThereIsNoXidException(xid.toString());
        Transaction txn = getTxn(tid);
        txn.joinTxn();
	}
	
    void endTxn(int tid, Object xid)  
        throws ETxnSequenceError,
               ETxnNotFound,
               EXAThereIsNoXidException,
               InterruptedException
    {
        if(!isThereXid(xid))
            throw new EXAThereIsNoXidException(xid.toString());
        Transaction t = getTxn(tid);
        t.endTxn(xid);
    }

    void suspendTxn(int tid, Object xid)  
        throws ETxnSequenceError,
               ETxnNotFound,
               EXAThereIsNoXidException,
               InterruptedException
    {
        if(!isThereXid(xid))
            throw new EXAThereIsNoXidException(xid.toString());
        Transaction t = getTxn(tid);
        t.suspendTxn(xid);
    }
    
    /**
     * Register a participant in a transaction
     */
    void registerTxnParticipant(long participantID, Transaction txn) {
        Long    pidObj = new Long(participantID);
        Integer tidObj = new Integer(txn.getTid());

        synchronized (m_txnParticipants) {
            Vector tids = (Vector) m_txnParticipants.get(pidObj);

            // if nobody's participating yet, start the vector
            if (tids == null) {
                tids = new Vector();
                m_txnParticipants.put(pidObj, tids);
            }

            // only add Transactions once
            if (!tids.contains(tidObj))
                tids.addElement(tidObj);

            txn.addParticipant(pidObj);
        }

        if (DEBUG) 
            if (m_txnParticipants != null) 
                debug("reg ===>"+m_txnParticipants.toString());
    }

    /**
     * Unregister a participant from a transaction
     */
    void unregisterTxnParticipant(long participantID, Transaction txn) {

        // The participant map is checked before the lock; when a client's last tid goes, its entry
        // goes and a pending disconnect is completed.
        if (m_txnParticipants == null) return;

        Long pidObj = new Long(participantID);
        Integer tidObj = new Integer(txn.getTid());

        synchronized (m_txnParticipants) {
            Vector tids = (Vector) m_txnParticipants.get(pidObj);

            // if we find this participant, remove it from the list
            if (tids != null) 
                tids.removeElement(tidObj);

            // for the last unreg, we have to remove the vector and
            // complete any pending shutdown:
            if (tids == null || tids.size() == 0) {
                m_txnParticipants.remove(pidObj);
                
                // check for pending shutdown (disconnectClient)
                // and complete it
                try {
                    IClientContext pcc = m_reg.getClient(participantID);
                    if (pcc != null && pcc.isDisconnectPending()) 
                        cleanupClientContext(pcc);
                } catch (EClientNotRegistered ignore) {}
            }
        }

        if (DEBUG) 
            if (m_txnParticipants != null) 
                debug("unreg ===>"+m_txnParticipants.toString());
    }

    /**
     * Return true if the given client is a participant in an active transaction.
     */
    boolean isParticipantOfTxn(long participantId)
    {
        return m_txnParticipants.containsKey(new Long(participantId));
    }
    
    /**
     * Publishes a message that was transactionally delayed
     */
    void newMsg(TxMsg msg) 
        throws ETxnSequenceError,
               ETxnNotFound 
    {
        int tid = msg.getTid();
        try {
            
            Transaction t = getTxn(tid);
            t.publish(msg);
        } catch (ETxnNotFound ex1) {
            if(DEBUG1) BrokerComponent.getComponentContext().logMessage(ex1, 2);
            throw ex1;
        } catch (ETxnSequenceError ex2) {
            if(DEBUG1) BrokerComponent.getComponentContext().logMessage(ex2, 2);
            throw ex2;
        }
    }

    void addingMsgToLog(int tid) 
        throws ETxnNotFound, 
               ETxnSequenceError 
    {
        Transaction t = null;
        try {
            t = getTxn(tid);
            t.addingMsgToLog();
        } catch (ETxnNotFound e) {
            if(DEBUG1) BrokerComponent.getComponentContext().logMessage(e, 2);
            throw e;
        }
    }
    
    /**
     * Returns the persistence type of the txn, or 0 if it cannot be determined
     */
    byte getTransactionPersistenceType(int tid)
    {
        try {
            
            Transaction t = getTxn(tid);
            return t.getPersistenceType();
        }
        catch (Exception e) {
            // Any failure, including an unknown tid, yields 0.
            return 0;
        }
    }
    
    /**
     * Publishes a recovered message from the admin session
     * if the tid has been recommitted from recovery
     */
    void recoveredMsg(TxMsg msg) 
    {
        int tid =  msg.getTid();
        if (DEBUG1)
            debug("Got recovered msg tid= "+tid);

        try {

            Transaction t = getTxn(tid);
            t.publishRecovered(msg);
        } 
        catch (Exception e) {
            if(DEBUG1) BrokerComponent.getComponentContext().logMessage(e, 2);            
            // A recovered message without a matching transaction stops processing with an
            // assertion failure.
            throw new EAssertFailure("Can't publish recovered Msg "+e.toString());
        }
    }
    
    /**
     * Updates last active time of the transaction.
     * 
     * @param tid transaction ID
     */
    void updateLastActiveTime(int tid) {
        try {
            Transaction t = getTxn(tid);
            t.updateLastActiveTime();
        } catch (ETxnNotFound e) {
            // do nothing
        } 
    }
    
    /**
     * Called for each new message (NORMAL and GUARANTEED)
     */
    boolean handleNewMgram(IMgram m) throws InterruptedException {

        // Try to find the TX. If it's not found, set an error status
        int tid = m.getTxnId();
        int status = 0;
        boolean handled = true;
        boolean sendAck = true;
        
        IClientContext senderCC = null;
        try {
            senderCC = m_reg.getClient(m.getBrokerHandle().getSenderID());
        } catch (EClientNotRegistered e) {
            // senderCC stays null and no ack is sent
        }
        Transaction t = null;
        try {

            // Get the transaction.
            t = getTxn(tid);
            // A completed transaction silently drops repeated messages of these three types, so a
            // duplicate is neither applied nor acknowledged.
            if (t.isCompleted()) {  // don't handle more acks (dup detect)
                switch(m.getType()) {
                case 3:
                case 14:
                case 36:
                    return true;
                }                
            }
            // Check that the sender corresponds to the owner
            //
            int senderUID =
                AddrUtil.clientIdToUid(m.getBrokerHandle().getSenderID());
            if(DEBUG)
                debug("handleNewMgram() TYPE="+m.getType()+"; senderID="+
                    m.getBrokerHandle().getSenderID()+"; senderUID="+senderUID);
            
            //
            // If the sender is actually the transaction owner...
            // register the sender for the transaction and publish
            // the message.
            //
            if(t.isOwner(senderUID))
            {
                // Add the msg sender as a txn participant
                registerTxnParticipant(m.getBrokerHandle().getSenderID(), t);
                
                switch(m.getType())
                {                   
                    // acks and guaranteed messages add the consumer as a participant
                    case 3:
                    case 14:
                    case 36:
                        long msgConsumerId = m.getAckHandle().getClientID();
                        registerTxnParticipant(msgConsumerId, t);
                        t.addAckMsg(m);
                        break;
                        
                    default:
                        // publish the message
                        if(!t.publish(m, senderCC))
                            handled = false;
                        // Set sendAck in Xonce flow to false, since the ack
                        // will be sent by sendReply.
                        if (t.getOwnerCC()!=null && t.getOwnerCC().isXOnce())
                            sendAck = false;
                        break;
                }
            }
            else // not the correct sender
                status = -12;
        }

        // Map the exceptions to an error status for the ack
        //
        catch(ETxnSequenceError ex2) {
            
            status = -13;
        }           
        catch(ETxnNotFound ex3) {
            
            status = -11;
        }           
        catch(ETxnAborted ex3) {
            
            status = -11;
        }      
        
        // send an ack for guaranteed or rejectable messages
        //
        if(handled && 
           (m.isGuarenteed() || m.isRejectable()) && 
           senderCC != null && 
           sendAck)
        {
            if (DEBUG1 && status != 0)
                debug("Sending error ack for transaction "+tid);
            
            // If there was an error, send an error ack
            if (status != 0) {
                
                // Send the appropriate Acknowledgment
                senderCC.sendErrorAck(m, (short)status, false);
            }
            else if(m.isGuarenteed()) {         
                // Non-error case - send the ack
                senderCC.sendThrough(
                    MgramFactory.getMgramFactory()
                    .buildAck(m.getGuarenteedTrackingNum(), (short)status,
                    m.getChannel()));
            }
        }

        // Return indication of handling
        return(handled);
    }

    /**
     * Called for each new message (NORMAL and GUARANTEED)
     */
    void newMgram(IMgram m) throws InterruptedException {
        handleNewMgram(m);
    }
                        	                                    
    /**
     * Prepares a transaction - transaction must 
     * be owned by the uid
     */
    void prepare(int tid, int uid, String userXid) 
         throws ETxnSequenceError , ETxnNotFound , ETxnAborted, 
                ETxnAccessViolation, InterruptedException {
        
        Transaction t = getTxn(tid);
        if(!t.isOwner(uid))
            throw new ETxnAccessViolation("tid: "+tid+" uid: "+uid);
            
        t.prepare(userXid);
    }
    
    /**
     * Prepares a transaction - transaction must 
     * be known.
     */
    void prepareTxn(int tid, Object xid, long clientId)  
        throws ETxnSequenceError , ETxnNotFound , ETxnAborted, 
               ETxnAccessViolation, EXAThereIsNoXidException,
               InterruptedException{
            
        if(!isThereXid(xid))
            throw new EXAThereIsNoXidException(xid.toString());
        
        Transaction t = getTxn(tid);
        try{
            if(!t.isAuthenticatedXAUser(clientId))
                throw new ETxnAccessViolation("tid: "+tid+
                                            " clientId: "+clientId+
                                            " uid: "+AddrUtil.clientIdToUid(clientId)+
                                            " appid: "+AddrUtil.clientIdToAppid(clientId));
        }catch(EClientNotRegistered e){
            if(DEBUG)
                BrokerComponent.getComponentContext().logMessage(e, 2);       
            throw new ETxnAccessViolation("<prepareTxn> EClientNotRegistered("+
                                                clientId+")");
        }
        
        t.prepare();
    }
    
    
    /**
     * Commits a transaction with duplicate detection.
     * @exception EDatabaseException error accessing database
     * @exception EInvalidConfiguration no database configured
     * @exception ETxnNotFound transaction does not exist
     * @exception EGeneralException general exception
     * @exception ETxnSequenceError error in sequntial transaction operations
     */
    public boolean commit(int tid, 
                    int uid,
                    String transactionId,
                    long lifespan) 
        throws ETxnSequenceError, ETxnNotFound, ETxnAborted, 
               EDatabaseException, EInvalidConfiguration,  
               ETxnAccessViolation,
               EGeneralException,
               InterruptedException
    {
        CommitResult result = commit(tid,
                                     uid,
                                     transactionId,
                                     lifespan,
                                     false,
                                     14,
                                     null);
        
        
        // Only result 0 counts as committed.
        if(result.getResult() == 0)
            return true;
        return false;
    }
    
    /**
     * Commits a transaction with duplicate detection, for plain or
     * channel transactions.
     * @exception EDatabaseException error accessing database
     * @exception EInvalidConfiguration no database configured
     * @exception ETxnNotFound transaction does not exist
     * @exception EGeneralException general exception
     * @exception ETxnSequenceError error in sequntial transaction operations
     */
    public CommitResult commit(int tid, 
                    int uid,
                    String transactionId,
                    long lifespan,
                    boolean isChannel,
                    int channelState,
                    String channelId) 
        throws ETxnSequenceError, ETxnNotFound, ETxnAborted, 
               EDatabaseException, EInvalidConfiguration,  
               ETxnAccessViolation, EGeneralException,
               InterruptedException
    {
	    boolean abort = true;  
        short replyStatus = 0;

        Transaction t = getTxn(tid);
        if(!t.isOwner(uid))
            throw new ETxnAccessViolation("tid: "+tid+" uid: "+uid);
        
        // stop the watchdog for this transaction
        //
        m_reg.getWatchDogThread().unregister(t);
        
        // Without the no-dup database the transaction is aborted and removed before the exception,
        // so it never stays half-committed.
        if (!NoDupDetectDb.isEnabled()) {

             RequestContext.setReplyStatus((short) 10);
             t.abort();
             removeTxn(t);
             throw new EInvalidConfiguration("");
        }      
             
        long timestamp = System.currentTimeMillis();
        
        // Set up a log event for the begin of the no dup commit
        //
        long lTrk = RequestContext.getRequestIdAsLong();
        boolean chained = RequestContext.getChained();
        // The commit start is recorded on the transaction and flushed to the log before the
        // database write, so recovery can find and undo a partial no-dup commit.
        t.startNoDupCommit(transactionId,
                           timestamp,
                           isChannel,
                           channelState,
                           channelId,
                           lifespan,lTrk,
                           chained);
        
        NoDupCommitBegEvt nde = new NoDupCommitBegEvt(tid,
                                                      uid,
                                                      transactionId,
                                                      timestamp,
                                                      isChannel,
                                                      channelId,
                                                      channelState,
                                                      lifespan,
                                                      lTrk,
                                                      chained);
        m_logMgr.addEvent(nde, true);
        m_logMgr.waitForFlush(nde);
        
        CommitResult result = new CommitResult();
        try {        
            
            // Get a connection to the db if not yet allocated
            if (m_ndConnection == null) 
                m_ndConnection = NoDupDetectDb.getConnection();
            
            // Write to duplicate detection table
            if (!isChannel) 
                result = m_ndConnection.write(transactionId, 
                                              lifespan,
                                              timestamp,
                                              14,
                                              null);
            else
				result = m_ndConnection.writeChannel(transactionId, 
				                                   lifespan,
				                                   timestamp,
				                                   channelState,
				                                   channelId);
            
            // Only result 0 commits; 14 maps to reply status 7 and 13 to 13; any other result
            // aborts with the default 4.
            if (result.getResult() == 0) {
                abort = false;
                commitInternal(t);
            } 
            else if (result.getResult() == 14)
                replyStatus = 7;
            else if (result.getResult() == 13)
                replyStatus = 13;
        }    
        catch (EGeneralException ege) {
            replyStatus = evaluateReplyStatus(ege);
            // The status is worked out before rethrowing so the finally block records it with the
            // abort.
            throw ege;
        }
        finally {
            // Every path except a successful write aborts and removes the transaction, including
            // exceptions.
            if (abort) {        
                // only use default code if reply code wasn't set in prev step
                if (replyStatus == 0)
                    replyStatus = 4;
                RequestContext.setReplyStatus(replyStatus);
                t.abort();
                removeTxn(t);
            }
        }
        return result;
    }
    
    //
    // Evaluates reply status
    // from exception that could be thrown
    //
    private short evaluateReplyStatus(EGeneralException ege) {
        try {
            // Rethrowing lets the catch order pick the most specific type; the final
            // EGeneralException clause guarantees a value for every input.
            throw ege;
        }
        catch (EDatabaseException ex) {
            return 8;
        }
        catch (EInvalidConfiguration ex) {
            return 10;
        }
        catch(IllegalArgumentException ex) {
            return 9;
        }
        catch (ETxnNotFound ex) {
            return 2;
        }
        catch (ETxnSequenceError ex) {
            return 3;
        }
        catch (ETxnAborted ex) {
            return 4;
        }
        catch (ETxnAccessViolation ex) {
            return 6;
        }
        catch (EGeneralException ex) {
            return 5;
        }   
    }
    
    /**
     * Commits a transaction.
     * Checks that the client Id is valid (the same client must begin and
     * commit a transaction).
     */
    void commit(int tid, int uid) 
        throws ETxnSequenceError, ETxnNotFound, ETxnAborted,
               ETxnAccessViolation, InterruptedException
    {        
        Transaction t = getTxn(tid);
        if(!t.isOwner(uid))
           throw new ETxnAccessViolation("tid: "+tid+" uid: "+uid);
        commitInternal(t);
    }
        
    
   /**
    * Commits a global transaction.
    * Checks that the client Id is valid
    */
    void commitTxn(int tid, Object xid, long clientId)
        throws ETxnSequenceError,ETxnAborted,ETxnNotFound,
        ETxnAccessViolation,EXAThereIsNoXidException,
        InterruptedException
    {

        if(!isThereXid(xid))
            throw new EXAThereIsNoXidException(xid.toString());
        
        Transaction t = getTxn(tid);
        try{
            if(!t.isAuthenticatedXAUser(clientId))
                throw new ETxnAccessViolation("tid: "+tid+
                                            " clientId: "+clientId+
                                            " uid: "+AddrUtil.clientIdToUid(clientId)+
                                            " appid: "+AddrUtil.clientIdToAppid(clientId));
        }catch(EClientNotRegistered e){
            if(DEBUG)
                BrokerComponent.getComponentContext().logMessage(e, 2);       
            throw new ETxnAccessViolation("<commitTxn> EClientNotRegistered("+
                                                clientId+")");
        }

        commitInternal(t);
    }
        
    /**
     * Commits a transaction.
     * 
     * Used by Broker protocol
     */
    void commit(int tid) 
        throws ETxnSequenceError, ETxnAborted, ETxnNotFound,
               InterruptedException
    { 
        commitInternal(getTxn(tid));
    }
  
    /**
     * Commits a transaction. Non-XA transactions are queued to the
     * commit thread unless parallel publish is configured; otherwise the
     * transaction is committed on the calling thread.
     */
    private void commitInternal(Transaction t) 
        throws ETxnSequenceError, ETxnAborted, InterruptedException
    {        
        // Stop watchdog for specified transaction
        // 
        m_reg.getWatchDogThread().unregister(t);
        
        // Precommit happens on the caller's thread before any queuing, so the transaction is
        // precommitted before the commit thread sees it.
        t.precommit();
        // Non-XA transactions go to the single commit thread unless parallel publish is set; XA
        // ones always commit here.
        if(!Config.TXN_PARALLEL_PUBLISH && !t.isXAtransaction())
            doAsyncOp(t,COMMIT);
        else
        {
	        try {
    	        // Actually commit the transaction
		        t.commit(false);

    	        // Remove the txn from the list of local transactions
        	    // or if Xonce, put it on the completed list.
		        removeTxn(t);
            }
            catch(EBrokerTxnFailure e) {
                BrokerComponent.getComponentContext().logMessage("Commit of transaction " +
                t.getTid()+" failed: " + e.getMessage(),e,2);
            }
        }
    }

    /**
     * Aborts a transaction.
     * Checks that the client Id is valid (the same client must begin and
     * commit a transaction)
     * @see #abort
     * @see #commit
     */
    void abort(int tid, int uid)
        throws ETxnSequenceError, ETxnNotFound, ETxnAccessViolation,
               InterruptedException
    {
        Transaction t = getTxn(tid);
        if(!t.isOwner(uid))
            throw new ETxnAccessViolation("tid: "+tid+" uid: "+uid);
        
        abortInternal(t);
    }
  
   /**
    * Aborts a transaction.
    * Checks that the client Id is valid
    */
    void abortTxn(int tid, Object xid, long clientId) 
        throws ETxnSequenceError,
               ETxnNotFound,            
               ETxnAccessViolation,
               EXAThereIsNoXidException,
               InterruptedException
    {      
        if(!isThereXid(xid))
            throw new EXAThereIsNoXidException(xid.toString());
        
        Transaction t = getTxn(tid);
        try{
            if(!t.isAuthenticatedXAUser(clientId))
                throw new ETxnAccessViolation("tid: "+tid+
                                            " clientId: "+clientId+
                                            " uid: "+AddrUtil.clientIdToUid(clientId)+
                                            " appid: "+AddrUtil.clientIdToAppid(clientId));
        }catch(EClientNotRegistered e){
            if(DEBUG)
                BrokerComponent.getComponentContext().logMessage(e, 2);       
            throw new ETxnAccessViolation("<abortTxn> EClientNotRegistered("+
                                                clientId+")");
        }
        abortInternal(t);
    }
  
   /**
    * Aborts a transaction.
    */
    private void abortInternal(Transaction t) 
            throws ETxnSequenceError, InterruptedException
    {
        if(DEBUG)
            debug("abortInternal: tid = " + t.getTid());
        
        // Stop watchdog for specified transaction.
        //
        m_reg.getWatchDogThread().unregister(t);
        
        // Abort and remove the txn from the list of local transactions
        //
        t.abort();
        removeTxn(t);
    }
    
   /**
    * Aborts a transaction.
    * Used by Broker protocol
    */
    void abort(int tid) 
        throws ETxnSequenceError, ETxnNotFound, InterruptedException
    {
        abortInternal(getTxn(tid));
    }

   /**
    * Aborts the new, ended and suspended transactions owned by the
    * specified client.
    * Used by broker protocol
    */
    void abortTxns(long owner) throws InterruptedException {
        LongHashTable h;
        synchronized (m_txnOwnerIdx) {
            h = (LongHashTable)m_txnOwnerIdx.get(owner);
        }

        if(h != null) {
            // A clone is enumerated because matching entries are removed from h inside the loop.
            for(Enumeration enu = ((LongHashTable)h.clone()).elements(); 
                enu.hasMoreElements();) 
            {
                Transaction t = (Transaction)enu.nextElement();
                
                // Only transactions which are not yet prepared or
                // committing are aborted.
                //
                if(t.isNew() || t.isEnded() || t.isSuspended()) {

                    try {

                        m_reg.getWatchDogThread().unregister(t);
                        t.abort();
                        // Removed from the lists directly instead of through removeTxn, so no
                        // client context cleanup is started from here.
                        m_txns.remove(t.getTid());
                        h.remove(t.getTid());
                        m_xaRM.removeTransaction(t);
                    }
                    catch(ETxnSequenceError ex3) {
                        
                        // ignore
                    }
                }
                
                // Cancel pending in-doubt requests
                Integer IDRtrack = t.getInDoubtReqTracking();
                if(IDRtrack != null)
                {
                    t.cancelInDoubtReq();
                    removeInDoubtTxn(IDRtrack.intValue());
                }
                
                // Prepared transactions are kept, but their txn files
                // are closed.
                synchronized(t){	                
	                if (t.isPrepared()) {
			              t.closeTxnFile();
	                }
		        }
            }
            // The owner entry goes once the last transaction is gone, then completed Xonce entries
            // of the owner are cleared too.
            synchronized (m_txnOwnerIdx) {
                if (h.isEmpty() && m_txnOwnerIdx.get(owner) == h)
                    m_txnOwnerIdx.remove(owner);
            }
        }

        // Clean out completed transactions due to disconnect
        cleanupCompletedTxns(owner);
    }
    
    /**
     * Makes a list of current txn ids 
     * that are file-based to send to 
     * standby broker
     */
    public ArrayList snapshotFileBasedTxns()
    {
    	
    	ArrayList snapshotFileBasedTxns = new ArrayList();	    	
        IndexedList cloned_txns = new IndexedList();

        //
        // grab lock to copy the txn list.  we will check the txns
        // to see if they are file based, in sync block on txn.
        //
        synchronized (m_txns) {
	        for (Enumeration enu = m_txns.elements(); 
	             enu.hasMoreElements(); ) 
	        {
	            Object val = enu.nextElement();
	            Transaction t = (Transaction)val;
	            cloned_txns.appendNoDup(t.getTid(), t);
	        }
        }

        for (Enumeration txns = cloned_txns.elements(); txns.hasMoreElements();) {
            Transaction txn = (Transaction)txns.nextElement();
            int tid = 0;        

        	synchronized(txn){        
        		tid = txn.getTid();
        		if(DEBUG) debug("snapshotFileBasedTxns checking tid: " + tid);
	        	if(txn.isFileBased()){
	        		if(DEBUG) debug("snapshotFileBasedTxns tid: " + tid + " isFileBased");
	        		// File-based transactions in the snapshot are flagged so they are not also
	        		// replicated live.
	        		txn.setDoNotReplicateLive(true);
	        		snapshotFileBasedTxns.add(new Integer(tid));
	        	}        	
        	}
        }//for      	

        return snapshotFileBasedTxns;
    }
    
    /**
     * Removes the completed transactions of the given owner
     * from the transaction list and from m_completedTxnOwnerIdx
     */
    void cleanupCompletedTxns(long owner) {
        synchronized (m_completedTxnOwnerIdx) {
	        LongHashTable h =  (LongHashTable)m_completedTxnOwnerIdx.get(owner);
        	if (h != null) {
		        // A clone is enumerated; the whole owner entry is removed after the loop.
		        for (Enumeration enu = ((LongHashTable)h.clone()).elements(); 
		             enu.hasMoreElements();) 
		        {
		            Transaction t = (Transaction)enu.nextElement();
		            m_txns.remove(t.getTid());		            
		        }	 
	            m_completedTxnOwnerIdx.remove(owner);
        	}
        }	
    }
    /**
     * Close all transaction files during Broker shutdown.
     * 
     */
    public void closeAllTxnFiles(){     

        for (Enumeration enu = m_txns.elements(); enu.hasMoreElements();) {
            Transaction txn = (Transaction)enu.nextElement();
            txn.closeTxnFile();
    	}
    }

    /**
     * Match the request id to a transaction of the owner: a pending
     * transaction gets its request id cleared, a completed one is removed.
     */   
    public void processReplyAck(long owner, long requestId) {
	// A pending transaction with the acked request id gets its request id cleared to 0; only the
	// first match per index is handled.
	LongHashTable h = null;
        synchronized (m_txnOwnerIdx) {
		h = (LongHashTable)m_txnOwnerIdx.get(owner);
	}
	if(h != null) {
		for(Enumeration enu = ((LongHashTable)h.clone()).elements(); 
		    enu.hasMoreElements();) 
		{
			Transaction t = (Transaction)enu.nextElement();
			if (t.getRequestId() == requestId) { 
				t.setRequestId(0L);
				break;
			}
		}
	} 
        synchronized (m_completedTxnOwnerIdx) {
		h = (LongHashTable)m_completedTxnOwnerIdx.get(owner);
		if (h != null) {
			for(Enumeration enu = ((LongHashTable)h.clone()).elements(); 
			    enu.hasMoreElements();) 
			{
				Transaction t = (Transaction)enu.nextElement();
				if (t.getRequestId() == requestId) {
					// A completed transaction matching the ack is no longer needed for replies and
					// is dropped from both lists.
					m_txns.remove(t.getTid());
					h.remove(t.getTid());
					break;
				}
			}
		}
	} 
    }
    
   /**
    * Gets a list of prepared global transactions that are either:
    *   (1) owned by the client retrieving them or
    *   (2) without owners (because clients have crashed)
    *
    * The list holds TxnInfo objects.
    */
    Vector getPreparedGlobalTransactions(long retrieverId)
    {
        Vector ret = new Vector();
        Vector copy = new Vector();

        // Copy so we can release the global transaction list.
        //
        synchronized (m_txns) {
        	for (Enumeration e = m_txns.elements(); e.hasMoreElements();) 
        	    copy.add(e.nextElement()); 
        }

        // Scan the transactions for those that are global and prepared.
        // If we find one for this client, include its data in the list.
        // Else see if we can find an orphan global transaction that we
        // should retrieve.
        //
        for(Enumeration enu = copy.elements(); enu.hasMoreElements();)
        {
            Transaction t = (Transaction)enu.nextElement();
            long ownerId = t.getOwner();
            
            // An XA prepared transaction is returned if the retriever owns it by client id and
            // uid, or if it is an orphan.
            if(t.isXAtransaction() && t.isPrepared())
                if(ownerId == retrieverId && t
                    .isOwner(AddrUtil.clientIdToUid(retrieverId)))
                    {
                    if (DEBUG)
                        debug("found in-Doubt txn owned by retriever:"+t.getTid());
                    if (DEBUG)
                        debug("txn ownerId = "+ownerId+" ;retriever's clientId = "+retrieverId);
                    ret.addElement(new TxnInfo(t.getTid(), (XidImpl)t.getXid(), t.getStatus()));
                }
                else if(t.isOrphan())
                {
                    if (DEBUG)
                        debug("found an orphan in-Doubt txn:"+t.getTid());
                    if (DEBUG)
                        debug("txn ownerId = "+ownerId+" ;retriever's clientId = "+retrieverId);
                    ret.addElement(new TxnInfo(t.getTid(), (XidImpl)t.getXid(), t.getStatus()));
                }
        }

        return(ret);
    }
    
   /**
    * Gets a list of prepared orphan XA branches and their associated
    * origination data.
    */
    public ArrayList getPreparedXABranches()
    {
        ArrayList branchesData = new ArrayList(m_txns.count());
        
        // Copy so we can release the global transaction list.
        //
        synchronized (m_txns) {
        	for (Enumeration enu = m_txns.elements(); enu.hasMoreElements();) 
        	    branchesData.add(enu.nextElement());
        }
        
        // Convert transactions to appropriate objects
        //
        for(int i = branchesData.size()-1; i >= 0; i--)
        {
            Transaction txn = (Transaction)branchesData.get(i);
            if(txn.isXAtransaction() && txn.isPrepared() && txn.isOrphan())
            {
                IPreparedXABranchData branchData = 
                    RuntimeDataFactory.createPreparedXABranchData(
                        txn.getOwnerUid(),
                        txn.getOwnerAppid(),
                        txn.getXid().toString(),
                        txn.getTid());
                branchesData.set(i,branchData);
            }
            else branchesData.remove(i);
        }
        
        return branchesData;
    }
    
    /**
     * Commits the prepared XA branches identified by the supplied transaction
     * ids.
     */
    public void commitPreparedXABranches(Integer[] TIDs) throws Exception
    {
        // Stops at the first failing tid; earlier ones stay committed.
        for(int i = 0; i < TIDs.length; i++)
            commit(TIDs[i].intValue());
    }
    
    /**
     * Rolls back the prepared XA branches identified by the supplied 
     * transaction ids.
     */
    public void rollbackPreparedXABranches(Integer[] TIDs) throws Exception
    {
        for(int i = 0; i < TIDs.length; i++)
            abort(TIDs[i].intValue());
    }

   /**
    * Gets a list of prepared branches' information.
    * A prepared branch is included in the list only if it is orphaned.
    *
    * The list holds TxnAdminInfo objects.
    */
    Vector getPreparedBranchesInfo()
    {
        Vector ret = new Vector();
        Vector copy = new Vector();
        
        // Copy so we can release the global transaction list.
        //
        synchronized (m_txns) {
        	for (Enumeration e = m_txns.elements(); e.hasMoreElements();) 
        	    copy.add(e.nextElement()); 
        }
        
        // Scan the transactions for those that are global and prepared.
        // If we find one that has been orphaned, create an info object
        // and add it to the list that will be passed to the administrative
        // client.        
        for(Enumeration enu = copy.elements(); enu.hasMoreElements();)
        {
        	Transaction t = (Transaction)enu.nextElement();
        	
        	if(t != null && t.isXAtransaction() && 
        				t.isPrepared()          && 
                        t.isOrphan())
            {
                if(DEBUG)
                	debug("found an orphan in-Doubt txn:"+t.getTid());  

                // Create and store the transaction info object
                //
                Vector uids = new Vector();
                uids.addElement(t.getOwnerUid());
                Vector appids = new Vector();
                appids.addElement(t.getOwnerAppid());
                ret.addElement(new TxnAdminInfo(uids,appids));
            }
        }

        return(ret);
    }
    
   /**
    * Returns an indication of whether of not the supplied xid
    * is contained in the global list of global transactions.
    */
    boolean isThereXid(Object xid)
    {
        return m_xaRM.isThereXid(xid);
    }

   /**
    * Sends in-doubt requests to the client for its prepared
    * non-XA transactions.
    */
    void sendInDoubtReqs( long owner ) {

    	// Wait until our own admin session is live
    	// before attempting in doubt.
    	//
    	if (owner == m_reg.getId()) { // recovery
    		AgentAdminConnection aac = (AgentAdminConnection)m_adminSession.getConnection();
    		synchronized (aac) {
    			try {
	    			while (!aac.isConnected()) {
	    				aac.wait();
	    			}
    			} catch (InterruptedException e) {}
    		}
    	}

        LongHashTable h = null;
        synchronized (m_txnOwnerIdx) {
	       	h = (LongHashTable)m_txnOwnerIdx.get(owner);
        }
	    if( h != null ) {
            for( Enumeration enu = h.elements(); enu.hasMoreElements(); ) {
                Transaction t = (Transaction)enu.nextElement();
            
                if(t.isPrepared() && !t.isXAtransaction()) {
                    try {
            
                        Message m = new Message();
                        m.writeUTF(t.getUserXid());

                        // Sent and recorded under the same lock as removeInDoubtTxn, so a reply
                        // cannot be matched before the tracking number is stored.
                        synchronized(m_inDoubtTxns) {
                            
                            // Gets the client context of the owner
                            IClientContext cc = null;
                            try { 
                                cc = m_reg.getClient(owner);
                            } catch (EClientNotRegistered ignore) {
                                // Reaching here with an unregistered owner breaks an assumption of
                                // this path and stops it.
                                throw new EAssertFailure("client not registered.");
                            }
                            
                            // solicit the operation
                            m.setSubject("$SYS.TRANSACTION.IN-DOUBT");
                            Solicitation s = m_adminSession.directedSolicit(
                                cc.getId(), m, m_repHandler, 0);
            
                            // Record the tracking number
                            int tracking = s.getTracking();
                            if ((debugFlags & 0x1000) > 0) {
                                debug("Sent request to client " + owner + 
                                      " for in doubt txn " + t.getUserXid() + 
                                      ", tracking # is " + tracking +
                                      " tid= " + t.getTid());
                            }
                            m_inDoubtTxns.put(tracking,t);
                            
                            //set it as in doubt
                            t.setInDoubtReqPending(tracking);
                        }
                    } 
                    catch (ENetworkFailure enf) {
                        if (!Broker.isInShutdown())
                            BrokerComponent.getComponentContext().logMessage(
                                prAccessor.getString("STR263")+t.getTid() +
                                ": " + enf.getMessage(),2);
                    }
                    catch(IOException e) {
                        BrokerComponent.getComponentContext().logMessage(
                            prAccessor.getString("STR263")+t.getTid() +
                            ": " + e.getMessage(),e,2);
                    }
                }
            } 
        } else if ((debugFlags & 0x1000) > 0) {
            debug("SendInDoubtReqs: Client " + owner + " has no in doubt txns ");
        }
    }
    
   /**
    * Removes in doubt transaction from hashtable
    * if found
    * @return null if not found else Transaction
    */
    Transaction removeInDoubtTxn(int tracking)
    {
        AgentAdminConnection conn = 
	    (AgentAdminConnection)m_adminSession.getConnection();
        
        // The tracking number is taken as unsigned, e.g. -1 becomes job id 4294967295.
        long jid = tracking & 0xFFFFFFFFL;
        if (conn.getJob(jid) instanceof Solicitation)
            conn.removeJob(jid);
        
        synchronized(m_inDoubtTxns) {
            return (Transaction)m_inDoubtTxns.remove(tracking);
        }
    }

    /**
     * Return true if the given client id currently has one of more
     * active transactions.
     */
    boolean hasTxns(long clientId)
    {
        synchronized (m_txnOwnerIdx) {
            return m_txnOwnerIdx.get(clientId) != null;
        }
    }
    
    /**
     * Returns a Vector of current XA txns that belong to ownerId.
     *
     */
    private Vector getXATxnsOwnedBy(long ownerId) {
        
        Vector ret = new Vector();
        // Returns null both when there is no index and when no XA transaction matches, never an
        // empty vector.
        if (m_txnOwnerIdx == null) return null;
        synchronized(m_txnOwnerIdx) {
            // Assumes the owner has an entry; a missing entry makes txnLHT null.
            LongHashTable txnLHT = (LongHashTable)m_txnOwnerIdx.get(ownerId);
            Enumeration txns = txnLHT.elements();
            while(txns.hasMoreElements()){
                Transaction txn = (Transaction)txns.nextElement();
                if(txn.isXAtransaction())
                    ret.addElement(txn);
            }
        }
        if(ret.size() == 0)
            ret = null;
        
        return ret;
    }
    
    /**
     * Return all transactions currently owned by the
     * supplied client id.
     */
    Vector getTxnsOwnedBy(long ownerId)
    {
        return getTxnsBy(ownerId, m_txnOwnerIdx);
    }

    /**
     * Return all completed transactions owned by the
     * supplied client id.
     */
    Vector getCompletedTxnsOwnedBy(long ownerId)
    {
        return getTxnsBy(ownerId, m_completedTxnOwnerIdx);
    }
    
    /**
     * Helper method to return all transactions owned by the
     * supplied client id in the given index.
     */
    private Vector getTxnsBy(long ownerId, LongHashTable ht)
    {
        if(ht == null)
            return null;
        LongHashTable h;
        synchronized (ht) {
            h = (LongHashTable)ht.get(ownerId);
        }
        if (h == null)
            return null;
        Vector ret = new Vector();
        for (Enumeration e = ((LongHashTable)h.clone()).elements(); e.hasMoreElements();)
            ret.addElement(e.nextElement());
        return ret;
    }
    
   /**
    * Returns a vector of the transactions in
    * the prepared state which are owned by
    * the clientId specified
    */
    Vector getInDoubtTxns(long clientId)
    {
        // Build a vector of the In Doubt transactions
        // the client owns
        //
        Vector ret = new Vector();

        // For each of the clients transactions
        // for the supplied client ID, add the
        // prepared ones to the return vector
        //
        LongHashTable txns;
        synchronized (m_txnOwnerIdx) {
	    txns = (LongHashTable)m_txnOwnerIdx.get(clientId);
        }
        if (txns != null) {
            Transaction t;
            synchronized(txns) {
                for(Enumeration e = txns.elements(); e.hasMoreElements();)
                {
                    if((t = (Transaction)e.nextElement()).isPrepared())
                        ret.addElement(t);
                }
            }
        }

        return(ret);
    }
       
   /**
    * Looks for the specified transaction and throws an exception
    * if there is no transaction entry for the passed-in id.   
    */
    Transaction getTxn(int tid) throws ETxnNotFound
    {
        return getTxn(tid, false);
    }
    
   /**
    * Looks for the specified transaction and throws an exception
    * if there is no transaction entry for the passed-in id, unless
    * a null return is allowed.
    */
    Transaction getTxn(int tid, boolean allowNullReturn) throws ETxnNotFound
    {
        Transaction t = (Transaction)m_txns.get(tid);
        // With allowNullReturn an unknown tid returns null instead of throwing.
        if(t == null && !allowNullReturn)
            throw new ETxnNotFound(tid);
        
        return(t);
    }
    
   /**
    * Adds a transaction to the local list and in turn
    * adds it to the list of those pertaining to the 
    * client.
    */
    private void addTxn(Transaction t)
    {
        synchronized (m_txns) {

            // Make sure that any old reference is removed from the
            // list of all transactions
            //
            m_txns.remove(t.getTid());
            m_txns.appendNoDup(t.getTid(), t);
        }

        // If the client does not have any pending transactions,
        // add that transaction as an new entry to the list.
        //
        long owner = t.getOwner();
        if (DEBUG) {
            try {
                debug("####### addTxn() tid=" + t.getTid() + "owner(" + owner +") appId="+m_reg.getClient(owner).getAppid() );
            } catch (EClientNotRegistered e) {
                debug("####### addTxn() tid=" + t.getTid() + " owner(" + owner +") not registered");
            }
        }

        // A transaction already completed goes only to the completed index and is not registered
        // with the XA resource manager.
        if (t.isCompleted()) {
            addToCompletedTxnOwnerIdx(t);
            return;
        }

        LongHashTable h;
        // Lookup, creation of the index entry on first use and insert share one lock section.
        synchronized (m_txnOwnerIdx) {
            h = (LongHashTable)m_txnOwnerIdx.get(owner);
            if (h == null) {
                h = new LongHashTable();
                m_txnOwnerIdx.put(owner, h);
            }
        
            // Put this transaction into the clients list
            // of transactions.
            //
            h.put(t.getTid(), t);
        }

        // register the transaction with the XA resource manager

        m_xaRM.addTransaction(t);

        if(DEBUG)
            debug("addTxn("+owner+") m_txnOwnerIdx="+m_txnOwnerIdx.toString()+"\n");
    }
    
   /**
    * Removes the supplied transaction from the local list and
    * in turn removes it from the list of those pertaining to 
    * that client.
    */
    private void removeTxn(Transaction t) {
        removeTxn(t, true);
    }

    /**
     * @param cleanupCC if true and the owner has no more transactions,
     * the owner's client context is cleaned up
     */
    private void removeTxn(Transaction t, boolean cleanupCC) {

        // Cancel the watchdog timer for this transaction
        m_reg.getWatchDogThread().unregister(t);

        // Cancel any In Doubt Requests
        Integer IDRtrack = t.getInDoubtReqTracking();
        // In-doubt requests are cancelled before the transaction leaves the owner index.
        if (IDRtrack != null) {
            t.cancelInDoubtReq();
            removeInDoubtTxn(IDRtrack.intValue());
        }

        long owner = t.getOwner();
        LongHashTable h;
        synchronized (m_txnOwnerIdx) {
            h = (LongHashTable)m_txnOwnerIdx.get(owner);
        }
        if(h != null){
            boolean empty;
            synchronized (m_txnOwnerIdx) {
                // remove the transaction from the client's list of transactions

                h.remove(t.getTid());

                // If client has no pending transactions, remove its entry
                // from the hashtable of all pending transactions.

                empty = h.isEmpty() && m_txnOwnerIdx.get(owner) == h;
                if (empty)
                    m_txnOwnerIdx.remove(owner);
            }
            if (empty) {
                if (cleanupCC) {

                    try { 
                        IClientContext ownerCtx = m_reg.getClient(owner);
                        cleanupClientContext(ownerCtx);
                    } catch (EClientNotRegistered ignore) {}
                }
            }
        }

        boolean isXonce = false;
        try {
            IClientContext ownerCtx = m_reg.getClient(t.getOwner());
            isXonce = ownerCtx.isXOnce();
        } catch (EClientNotRegistered ignore) {}

        // Xonce owners keep the transaction in m_txns, moved to the completed index, so its reply
        // can still be matched; it leaves only on reply ack or disconnect.
        if (!isXonce) {
            m_txns.remove(t.getTid());
        } else {
            addToCompletedTxnOwnerIdx(t);
        }
        m_xaRM.removeTransaction(t);
        removePreparedXAmsgs(t);
        if(DEBUG)
            debug("removeTxn("+owner+") m_txnOwnerIdx="+m_txnOwnerIdx.toString()+"\n");
    }

    private void cleanupClientContext(IClientContext ctx) {
        if (ctx == null) return;

        // Group subscription members hand their pending guaranteed messages back to the group
        // before the context may be unregistered.
        if (ctx.isGroupSubscriptionMember()) {

            LongHashTable trackingnums = 
                ctx.getGuarDoubtManager().clearPendingGroupTxnMessages();

            if (trackingnums != null) {

                Enumeration keys = trackingnums.keyList();

                GroupSubscriptionClientContext groupcc = 
                    ctx.getGroupSubscriptionCC();

                try {
                    // The group context is unlocked in finally whether the wait succeeded, was
                    // interrupted or failed.
                    groupcc.waitForGroupCCUnfreeze(false);

                    while(keys.hasMoreElements()) {
                        long tracking = ((Long)keys.nextElement()).longValue();

                        IMgram pendingGuar = null;

                        // The group's pending message is taken under the group lock, then the
                        // member's state under the member lock, never both at once.
                        synchronized(groupcc.getSyncObj()) {

                            pendingGuar = 
                                groupcc.getOutQueue().removePendingGuar(tracking);                                
                        }

                        synchronized(ctx.getSyncObj()) {

                            ctx.getGuarDoubtManager()
                                .removeMessageInDoubt(tracking);

                            ctx.getGuarDoubtManager()
                                .removePendingGroupTxnMessage(tracking);

                            IMgram memberPendingGuar =  ctx.getOutQueue()
                                        .removePendingGuar(tracking);

                            // The member's copy is used only when the group had none.
                            if (pendingGuar == null) 
                                pendingGuar = memberPendingGuar;

                            ctx.getOutQueue()
                                .removeGroupSubGuarPending(tracking);
                        }

                        if (pendingGuar != null) {

                            if (ctx.isDurable()) 
                                groupcc.adjustDurableCCTracker(pendingGuar, false);

                            groupcc.doGroupMessageSave(pendingGuar, null, true, true, true);
                        }
                    }
                }catch (InterruptedException e) {
                    // The interrupt flag is restored so callers still see it.
                    Thread.currentThread().interrupt();
                } finally {
                    groupcc.unlockGroupCC();
                }
            }	
        }

        // The context is locked around the unregister check so no other operation on it overlaps.
        if (ctx.okToUnregister()) {
            ctx.lock();
            try {
                m_reg.checkUnregister(ctx);
            } finally {
                ctx.unlock();
            }
        }
    }

    void addToCompletedTxnOwnerIdx(Transaction t) {
        long owner = t.getOwner();
        LongHashTable h = null;
        synchronized (m_completedTxnOwnerIdx) {
            h = (LongHashTable)m_completedTxnOwnerIdx.get(owner);
            if (h == null) {
                h = new LongHashTable();
                m_completedTxnOwnerIdx.put(owner, h);
            }
            h.put(t.getTid(), t);
        }
    }

    /**
     * Add an operation to the Txn timeout threads operation queue
     */
    void addTimeOutOp(Transaction txn)
    {
        doAsyncOp(txn, TIMEOUT);
    }

    /**
     * Requests that leftover messages in the guaranteed
     * part of transaction get written to the log file.
     *
     * The asyncFlushOps queue is separate from the asyncOps queue
     */
    void flush(Transaction t)
    {
        doAsyncFlushOp(t, FLUSH);
    }

    /**
     * Requests that the tx request be processed by a request thread.
     */
    void processTxnOp(IMgram request) {  
        doRequestOp(request);     
    }

    /** 
     * Waits until all previously queued asynchronous operations
     * have been processed by the commit thread.
     * 
     * @exception InterruptedException the thread was interrupted while
     * waiting for the operations to complete
     */
    void flush() 
        throws InterruptedException
    {
        // SYNC goes on the same queue as commits, so it completes only after all ops queued before
        // it.
        TxnAsyncOp op = doAsyncOp(null, SYNC);
        synchronized(op)
        {
            // Also stops waiting if the thread was interrupted, then returns without an exception.
            while(!op.isCompleted()&&!Thread.currentThread().isInterrupted())
                op.wait();
        }			
    }
    
    /** 
     * Requests that all transactions write a log event signifying any pending
     * publishes for each transaction.
     */
    void writeSyncRecords() throws ECannotFlushEvents {
        // Copied first so sync records are written without holding the m_txns lock.
        LinkedList txnlist = new LinkedList();
        synchronized(m_txns) {
            for(Enumeration enu = m_txns.elements(); enu.hasMoreElements();)
                txnlist.append(enu.nextElement());
        }
        int count = 0;
        Transaction t;
        for (Enumeration enu = txnlist.elements(); enu.hasMoreElements();) {
            t = (Transaction) enu.nextElement();
            t.writeSyncRecord();
            count++;
        }
        if (DEBUG1)
            debug ("Wrote "+count+" sync events");
    }
    
    /**
     * redo a particular transaction in a log replay operation
     * used for transactions that have a begin event, (implying 
     * that they are incomplete -- no sync/commit/ or abort)
     */
    void redoBeginTxn(TxnBeginEvt evt) {
        redoBeginTxn(evt.getTid(), evt.getPreviousTid(), evt.getUid(), 
            evt.getAppid(), evt.getRequestId());
    }
    
    /**
     * redo a particular transaction in a log replay operation
     * used for transactions that have a begin event, (implying 
     * that they are incomplete -- no sync/commit/ or abort)
     */
    private void redoBeginTxn(int tid, int previousTid, String uid, String appid, long requestId) {

        // ensure the next transaction identifier is always ahead
        // of any transaction ids we're seeing in the log file
        //
        if (tid >= m_nextTid)
            m_nextTid = tid + 1;

        if ((debugFlags & 0x1000) > 0)
            debug("redoBeginTxn tid= "+tid);
        // Construct and add the transaction
        //
        Transaction t = new Transaction(
            tid, AddrUtil.stringToClientId(uid, appid), uid, appid, true);

        // Retrieve the transaction identifiers we'll need to support Xonce
        // behavior.
        //
        t.setRequestId(requestId);

        // Retrieve the previous tid, if any
        //
        t.setPreviousTid(previousTid);

        // Now that we know the value for this transaction's previous transaction,
        // link ourselves in.
        //
        setNextChainedTransactionLink(t);
        
        addTxn(t);
    }
    
    /**
     * redo a particular transaction in a log replay operation
     * used for transactions that have a begin event, (implying 
     * that they are incomplete -- no sync/commit/ or abort)
     */
    void redoBeginTxn(GlobalTxnBeginEvt evt) {
        redoBeginTxn(evt.getTid(), evt.getUid(), evt.getAppid(), 
            evt.getXid(), evt.getRequestId());
    }

    /**
     * redo a particular transaction in a log replay operation
     * used for transactions that have a begin event, (implying 
     * that they are incomplete -- no sync/commit/ or abort)
     */
    private void redoBeginTxn(int tid, String uid, String appid, Object xid, long requestId) {

        // ensure the next transaction identifier is always ahead
        // of any transaction ids we're seeing in the log file
        //
        if (tid >= m_nextTid)
            m_nextTid = tid + 1;

        if ((debugFlags & 0x1000) > 0)
            debug("redoBeginTxn tid= "+tid);

        // Construct and add the transaction
        //
        Transaction t = new Transaction(
            tid, AddrUtil.stringToClientId(uid, appid), uid, appid, xid, true);

        // Retrieve the transaction identifier we'll need to support Xonce
        // behavior.
        //
        t.setRequestId(requestId);
        
        addTxn(t);
    }    
    
    /**
     * redo a transaction log replay event for a sync event
     */
    void redoSync(SyncTxnEvt evt, boolean cloneAcks) {
        // ensure the next transaction identifier is always ahead
        // of any transaction ids we're seeing in the log file
        //
        int tid = evt.getTid();
        // Same forward-only rule as redoBeginTxn; a sync record may be the first event seen for a
        // tid.
        if (tid >= m_nextTid)
            m_nextTid = tid + 1;
        
        if ((debugFlags & 0x1000) > 0)
            debug("redoSync tid= "+evt.getTid()+" state= "+evt.getState());
            
        // Construct and add the transaction
        //
        Transaction txn = new Transaction(evt, cloneAcks);
        // Added before linking so the chain link is set on an entry already in the list.
        addTxn(txn);
        
        // link the transaction into the previous transaction of its chain, if found
        setNextChainedTransactionLink(txn);        
    }
    
    /**
     * redo a transaction log replay event
     */
    void redoCommit(TxnCommitEvt evt) {
        // ensure the next transaction identifier is always ahead
        // of any transaction ids we're seeing in the log file
        //
        int tid = evt.getTid();
        if (tid >= m_nextTid)
            m_nextTid = tid + 1;

        if ((debugFlags & 0x1000) > 0)
            debug("redoCommit tid= "+tid);

        // A missing tid is expected here because the sync replay may already have removed it.
        try {
            Transaction t = getTxn(tid);
            t.redoCommit(evt);
            // Passing false keeps removeTxn from cleaning up client contexts during replay, when
            // owners may be offline.
            removeTxn(t, false);     // dont look at OFFLINE client context
            if(DEBUG)
                debug("redoCommit: removed transaction "+t+" seqno= "+t.getLastMsgSeqNo());
        } catch (ETxnNotFound e) {
            // okay, we could have just removed this transaction 
            // during SYNC.  no further action required
        }
    }

    /**
     * redo a precommit transaction log replay event
     */
    void redoPrecommit(TxnPrecommitEvt evt, boolean cloneAcks) {
        int tid = evt.getTid();
        if ((debugFlags & 0x1000) > 0)
            debug("redoPreCommit tid= "+tid);
        // Precommit events also raise the counter, even when the transaction is not found below.
        if (tid >= m_nextTid)
            m_nextTid = tid + 1;

        try {

            getTxn(tid).redoPrecommit(evt, cloneAcks);
        } catch (ETxnNotFound e) {
            // okay, we could have just removed this transaction 
            // during SYNC.  no further action required
        }
    }
    
    /**
     * Redo a transaction prepare log replay event
     */
    void redoPrepare(TxnPrepareEvt evt, boolean cloneAcks)
    {
        int tid = evt.getTid();
        if (tid >= m_nextTid)
            m_nextTid = tid + 1;

        try {

            getTxn(tid).redoPrepare(evt, cloneAcks);
        } catch (ETxnNotFound e) {
            // okay, we could have just removed this transaction 
            // during SYNC.  no further action required
        }
    }
    
    /**
     * Redo a transaction join log replay event
     */
    void redoJoin(GlobalTxnJoinEvt evt)
    {
        int tid = evt.getTid();
        if (tid >= m_nextTid)
            m_nextTid = tid + 1;

        try{
            getTxn(tid).redoJoin(evt);
        } catch (ETxnNotFound e) {
            // okay, we could have just removed this transaction 
            // during SYNC.  no further action required
        }
    }
    
    /**
     * Redo a transaction end log replay event
     */
    void redoEnd(GlobalTxnEndEvt evt)
    {
        int tid = evt.getTid();
        if (tid >= m_nextTid)
            m_nextTid = tid + 1;

        try{
            getTxn(tid).redoEnd(evt);
        } catch (ETxnNotFound e) {
            // okay, we could have just removed this transaction 
            // during SYNC.  no further action required        
        }
    }
    
    /**
     * Redo a transaction suspend log replay event
     */
    void redoSuspend(GlobalTxnSuspendEvt evt)
    {
        int tid = evt.getTid();
        if (tid >= m_nextTid)
            m_nextTid = tid + 1;

        try{
        getTxn(tid).redoSuspend(evt);
        } catch (ETxnNotFound e) {
            // okay, we could have just removed this transaction 
            // during SYNC.  no further action required
        }
    }

    /**
     * Redo a transaction resume log replay event
     */
    void redoResume(GlobalTxnResumeEvt evt)
    {
        int tid = evt.getTid();
        if (tid >= m_nextTid)
            m_nextTid = tid + 1;

        try{
        getTxn(tid).redoResume(evt);
        } catch (ETxnNotFound e) {
            // okay, we could have just removed this transaction 
            // during SYNC.  no further action required
        }
    }

    /**
     * redo a abort transaction log replay event
     */
    void redoAbort(TxnAbortEvt evt) {
        // ensure the next transaction identifier is always ahead
        // of any transaction ids we're seeing in the log file
        //
        int tid = evt.getTid();
        if (tid >= m_nextTid)
            m_nextTid = tid + 1;

        if ((debugFlags & 0x1000) > 0)
            debug("redoAbort tid= "+tid);

        try {
            Transaction t = getTxn(tid);
            t.redoAbort(evt);
            // Same as redoCommit: removal without client context cleanup during replay.
            removeTxn(t, false);     // dont look at OFFLINE client context
            if(DEBUG)
                debug("redoAbort: removed transaction "+t+" seqno= "+t.getLastMsgSeqNo());
        } catch (ETxnNotFound e) {
            // okay, we could have just removed this transaction 
            // during SYNC.  no further action required
        }
    }

    /**
     * redo an abort begin for a transaction
     */
    void redoAbortBegin(TxnAbortBeginEvt evt) {
        int tid = evt.getTid();
        if (tid >= m_nextTid)
            m_nextTid = tid + 1;

        if ((debugFlags & 0x1000) > 0)
            debug("redoAbortBegin tid= "+tid);

        try {
            Transaction t = getTxn(tid);
            // The transaction stays in the lists; only its state is updated until an abort or
            // commit event follows.
            t.redoAbortBegin(evt);
            if(DEBUG)
                debug("redoAbortBegin: removed transaction "+t+" seqno= "+t.getLastMsgSeqNo());
        } catch (ETxnNotFound e) {
            // okay, we could have just removed this transaction 
            // during SYNC.  no further action required
        }
    }

    /**
     * redo no dup commit beg
     */
    void redoNoDupCommitBeg(NoDupCommitBegEvt evt) {
        // This path does not touch m_nextTid, relying on an earlier event for the same tid to have
        // raised it.
        try {
            Transaction t = getTxn(evt.getTid());
            t.startNoDupCommit(evt.getNoDupCommitId(),
                               evt.getTimestamp(),
                               evt.isChannel(),
                               evt.getChannelStatus(),
                               evt.getChannelId(),
                               evt.getLifespan(),
                               evt.getRequestId(),
                               evt.getChained());
        } catch (Exception e) {
            BrokerComponent.getComponentContext().logMessage(e, 2);
        } 
    }
    
    /**
     * redo ReplyAck
     */  
    void redoReplyAck(ReplyAckEvt evt) {
        // Replaying a reply ack clears or removes the matching transaction exactly as the live
        // path does.
        processReplyAck(evt.getId(), evt.getRequestId());        
    } 
   
    /**
     * Resolves the recovery state of a recovered message from the
     * state of its transaction. Priority for states is as follows:
     * prepared, precommitted, committed, else undo
     */
    int resolveRecoveredMsg(int tid, IMgram m)
    {
        try {
            
            Transaction tx = getTxn(tid);
            // Prepared wins over every other state; unfinished transactions of Xonce owners are
            // kept pending rather than undone.
            if (tx.isPrepared()) 
                return RECOVERY_STATE_PENDING;
            else if (tx.isPrecommitted()) 
                return RECOVERY_STATE_PRECOMMITTED; 
            else if (tx.isCommitted()) 
                return RECOVERY_STATE_COMMITTED;
            else if (tx.isNew() || tx.isEnded() || tx.isSuspended() ||
                tx.isInNoDupCommitBeg()) {

                boolean isXonce = false;
                try {
                    IClientContext ownerCtx = m_reg.getClient(tx.getOwner());
                    isXonce = ownerCtx.isXOnce();
                } catch (EClientNotRegistered ignore) {}

                if (isXonce) {
                    return RECOVERY_STATE_PENDING;
                } else {
                    return RECOVERY_STATE_UNDO;
                }
            } else {
                if ((debugFlags & 0x1000) > 0)
                    debug("resolveRecoveredMsg: tid= " +
                        tx.getTid()+" txstate= "+tx.getStatus());
                return RECOVERY_STATE_UNDO;
            }
        } catch (ETxnNotFound e) {            
            // the transaction is unknown
            return RECOVERY_STATE_NOTFOUND;
        } 
    }
    
    /**
     * Sets the tid publish seqno to the value in the
     * log file
     */
    public void setRecoveredTxSeqno(int tid, int tidpubseqno) {     
        try {
            Transaction t = getTxn(tid);   
            t.setLastMsgSeqNo(tidpubseqno);     
        } catch (ETxnNotFound e) {
            // ignore
            // undone msgs will deal with the transaction not found
            if (DEBUG) {
                 if (tidpubseqno > 0)
                    debug("setRecoveredTxSeqno tid not found; tid= "+tid+
                        " tidseqno= "+tidpubseqno);
            }
        }
    }
   
    /** 
     * Called at the end of the log recovery phase to enqueue 
     * any incomplete precommitted transactions for recommit, undo
     * incomplete transactions and remove completed ones.
     *
     * Return the number of precommitted transactions.
     */
    int finishRecovery() throws InterruptedException {
    	// Transactions are copied out under the m_txns lock so the loop can remove entries without
    	// holding it.
    	LinkedList txnlist = new LinkedList();
    	int count = 0;
    	int precommitted = 0;
    	int undone = 0;
    	int prepared = 0;
    	int completed = 0;
    	Transaction t;
        
        // Close all existing replicated txn files
        // before going to the next step
        ReplicationManager repMgr = m_reg.getReplicationManager();
    	// Replicated transaction files are closed before any transaction is recommitted, undone or
    	// kept.
    	if( repMgr != null ) {                	     
            repMgr.getTxnFileReplicationMgr().closeAllReplicatedFiles();                	
        }        
    	
        synchronized(m_txns) {
        	for (Enumeration enu = m_txns.elements(); enu.hasMoreElements();)
        	    txnlist.append(enu.nextElement());
    	}

    	boolean xoClient = false; // whether client is Xonce
    	for (Enumeration enu = txnlist.elements(); enu.hasMoreElements();) {
        	t = (Transaction) enu.nextElement();
        	count++;
        	
        	// Set xoClient
    		IClientContext cc = null;
    		try { cc = m_reg.getClient(t.getOwner()); } catch (EClientNotRegistered cnr) { }
    		xoClient = cc != null && cc.isXOnce();

    		// Update Xonce request status
    		if (xoClient && !t.isInNoDupCommitBeg() && t.getRequestId() != 0) 
				cc.rcvdXORequest(t.getRequestId(), null);

        	// Add in the pending operation request dictated
        	// by the state of the transaction
        	//
        	if (t.isPrecommitted()) {
        		// Precommitted transactions are queued for RECOMMIT on the commit thread and skip
        		// the other branches.
        		t.initializeRuntimeState();
                doAsyncOp(t, RECOMMIT);
                precommitted++;
                if ((debugFlags & 0x1000) > 0)
                    debug("finishRecovery: enqueued Precommitted transaction for recommit " + t+" seqno= "+t.getLastMsgSeqNo());
                continue;
        	}

            // Completed transactions are removed; for Xonce owners the stored reply is rebuilt
            // first so a retried request can be answered.
            if(t.isAborted() || t.isCommitted()) {

                if (xoClient) {
					// Prepare the Xonce reply for the completed transaction
					if (!t.getChained()) {
	                	IMgram reply = MgramFactory.getMgramFactory().buildTxnReply(
            						t.getReplyStatus(),
            						-1, (int) t.getRequestId(),
        							cc.getChannel());
						cc.prepareXOReply (t.getRequestId(), reply);
		        	} else if (t.getNextTid() == INVALID_TID) {
		        		// Chained: begin the next transaction, with the old
		        		// tid as previous, and prepare the reply.
		    		    try {
		                    // The request context is pushed so internalBeginTxn picks up this
		                    // request id and reply status; runtimeOnly true writes no new begin
		                    // event.
		                    RequestContext.push(true, (int)t.getRequestId(), false);
		                    RequestContext.setReplyStatus(t.getReplyStatus());
		                    int nextTid = internalBeginTxn (true, t.getTid(),
		                        t.getOwnerUid(), t.getOwnerAppid());
		                    long tte = -1;
		                    IMgram reply = buildRecoveredReply(t, tte, nextTid, cc.getChannel());
		        			cc.prepareXOReply (t.getRequestId(), reply);
		    		    } finally {
		                    // Always popped, also when the begin throws, so the thread's request
		                    // context stays balanced.
		                    RequestContext.pop();
		    		    }		        		
		        	}
                }
        		removeTxn(t);
        		completed++;
	            if((debugFlags & 0x1000) > 0)
		    		debug("finishRecovery: removing completed transaction " + t+" state= "+t.getStatus()+" seqno= "+t.getLastMsgSeqNo());
            } else if(t.isInNoDupCommitBeg()) {

	           if (NoDupDetectDb.isEnabled()) {

	               try {
	                    // Get a connection to the db if not yet allocated
	                    if (m_ndConnection == null) 
	                        m_ndConnection = NoDupDetectDb.getConnection();

	                    // The partial no-dup entry is deleted from the database before the
	                    // transaction's own entries are undone.
	                    m_ndConnection.delete
	                        (t.getNoDupCommitId(), t.getNoDupTimestamp());

	                    // undo partial entries
	                    t.undoNoDupCommitBegin();
	                    // An Xonce owner keeps the transaction so the client can retry; others
	                    // have it undone and removed.
	                    if (xoClient) {

	                        // Keep the transaction for the Xonce client
	                        t.initializeRuntimeState();
	                    } else {
	                        // Remove the txn from the list of local transactions
	                        t.undo();
	                        removeTxn(t);
	                        undone++;
	                        if((debugFlags & 0x1000) > 0)
	                            debug("finishRecovery: removing undone transaction "
	                                  + t+" state= "+t.getStatus()+
	                                  " seqno= "+t.getLastMsgSeqNo());
	                    }
	                } catch (Exception e) {
	                    BrokerComponent.getComponentContext().logMessage(e, 2);
	                }
	            }
            } else if(t.isEnded() || t.isSuspended() || t.isNew()) {
				if (xoClient) { 
					// Prepare a recovered reply for this transaction
					// and re-establish the watchdog
					t.checkForGoodTxnFileContent();
					long tte = -1;
					IMgram reply = buildRecoveredReply(t, tte, t.getTid(), cc.getChannel());
					cc.prepareXOReply (t.getRequestId(), reply);
					startWatchdog(t);
					t.initializeRuntimeState();
				} else {
	                // Remove the txn from the list of local transactions
	                t.undo();
	                removeTxn(t);
	                undone++;
	                if((debugFlags & 0x1000) > 0)
						debug("finishRecovery: removing undone transaction " + t+" state= "+t.getStatus()+" seqno= "+t.getLastMsgSeqNo());
				}
            } else if(t.isPrepared()) {

        		if (xoClient) { // prepare the Xonce reply
                	IMgram reply = MgramFactory.getMgramFactory().buildTxnReply(
                						t.getReplyStatus(),
                						t.getTid(), (int) t.getRequestId(), 
                						cc.getChannel());  
        			cc.prepareXOReply (t.getRequestId(), reply);
        		}
                addPreparedXAmsgs(t);
                
                t.initializeRuntimeState();
                
		  	    prepared++;
	            if((debugFlags & 0x1000) > 0)
			    	debug("finishRecovery: prepared transaction " + t+" seqno= "+t.getLastMsgSeqNo());
            } else {
                // Any other state stops recovery, since every state a replayed transaction can
                // reach is expected to be covered above.
                throw new EAssertFailure("Can't finish recovery of txn - unrecognized state "+t.getStatus()+", tid "+t.getTid());
            }
        }

    	if(DEBUG1) {
    	    debug("TransactionManager.finishRecovery: transactions after log replay = " + count);
    	    debug("TransactionManager.finishRecovery: completed = " + completed);
    	    debug("TransactionManager.finishRecovery: to be recommitted = " + precommitted);
    	    debug("TransactionManager.finishRecovery: undone (discarded) = " + undone);
    	    debug("TransactionManager.finishRecovery: prepared = " + prepared);
    	}
    	
    	// Only the count queued for recommit is returned; the other counters feed debug output.
    	return(precommitted);
    }
    
    /**
     * Builds a reply to the recovered transaction. The txnId
     * included in the reply is known only after Xonce-
     * based txn recovery, prior to final cleanup, so
     * it is a parameter.
     */
    private IMgram buildRecoveredReply(Transaction t, long tte, int nextTid, int channel)
    {
        IMgram reply;
        // For reply status 13 an active reply with a remaining time is built; tte - now below zero
        // is clamped, e.g. tte -1 always yields ttl 0.
        if (t.getReplyStatus() == 13) {
            long ttl = tte - System.currentTimeMillis();
            // the time to live is never negative
            if (ttl < 0)
                ttl = 0;
            reply = MgramFactory.getMgramFactory().buildTxnActiveReply 
                (ttl, nextTid, (int) t.getRequestId(), channel);
        } else {
            reply = MgramFactory.getMgramFactory().buildTxnReply (
                 t.getReplyStatus(), nextTid, (int) t.getRequestId(), 
                 channel);
        }
        return reply;
    }
    
    private Hashtable m_preparedXAmsgTable = null;
   
    /** 
    * Adds all the messages in the transaction if it is
    * a prepared XA transaction.
    */
    private void addPreparedXAmsgs(Transaction txn)
    {
        if(DEBUG1)
            debug("############# in addPreparedXAmsgs ");
        if( txn.isXAtransaction() && 
                txn.isPrepared()) {

            // The table is created on the first prepared XA transaction and stays null until then,
            // which the lookups below treat as empty.
            if( m_preparedXAmsgTable == null )
                m_preparedXAmsgTable = new Hashtable();

            Integer tidObj = new Integer(txn.getTid());
            Hashtable preparedMsgs = txn.getMsgTrackings();
            m_preparedXAmsgTable.put(tidObj, preparedMsgs);
        }
        else
            return;
    }
   
    /** 
    * Removes all the messages in the transaction. 
    */
    private void removePreparedXAmsgs(Transaction txn)
    {
        if( m_preparedXAmsgTable == null ) return;
        m_preparedXAmsgTable.remove(new Integer(txn.getTid()));
    }

    /** 
    * Checks whether the tracking number passed in belongs to
    * a prepared XA transaction.
    * 
    * If message is found, then set the value of the tracking number
    * to the localQueueName provided.
    */
    boolean isMsgInPreparedXATxn(long tracking, String localQueueName)
    {
        if( m_preparedXAmsgTable == null ) return false;

        boolean msgIsInDoubt = false;

        Long trackingObj = new Long(tracking);
        for(Enumeration enu = m_preparedXAmsgTable.elements();
            enu.hasMoreElements();){
            Hashtable preparedMsgs = (Hashtable)enu.nextElement();
            if(preparedMsgs != null && 
               preparedMsgs.containsKey(trackingObj)) {
                msgIsInDoubt = true;
                // The value for the tracking number is replaced by the queue name, which
                // getLocalQueueName later returns.
                preparedMsgs.put(trackingObj, localQueueName);
                if (DEBUG1)
                    debug("localQueueName = "+localQueueName);
                break;
            }
        }

        if (DEBUG1)
            debug("tracking = "+tracking+" isMsgInDoubt = "+msgIsInDoubt);

        return msgIsInDoubt;
    }

    /** 
    * Retrieves the local queue name that is associated with a
    * message tracking num. It is called to find out the name of the queue  
    * that a guaranteed message is delivered to.
    */
    String getLocalQueueName(int tid, long tracking)
    {
        if( m_preparedXAmsgTable == null ) return null;

        Hashtable trackingTable = 
            (Hashtable)m_preparedXAmsgTable.get(new Integer(tid));
        if(trackingTable == null) 
            return null;
        else
            return (String)trackingTable.get(new Long(tracking));
    }

    /**
     * Writes out information abount all active transactions
     */
    void writeTxnInfo(DataOutput out, boolean preparedOnly)
        throws
            IOException
    {
        LinkedList txnlist = new LinkedList();
        synchronized (m_txns) {
            for (Enumeration enu = m_txns.elements(); enu.hasMoreElements();) 
                txnlist.append(enu.nextElement());
        }
        Transaction t = null;
        for(Enumeration enu = txnlist.elements(); enu.hasMoreElements();) {
            t = (Transaction) enu.nextElement();
            // A null entry ends the walk; completed transactions are never written.
            if (t == null) break;
            if (!preparedOnly || t.isPrepared()) {
                if (!t.isCompleted()) {
                    t.writeAdminInfo(out);

                }
            }
        }
    }

    /**
     * Processes a transaction request-reply message, either a plain
     * or an extended (XA) transaction request.
     */
    void processRequestReply(IMgram request) {
        switch(request.getType()) {
        case 8:
            processRequest(request);
            break;
        case 26:
            try {
                processExtendedTxnRequest(request);
            } catch (EXAInvalidOperationException e) {
                BrokerComponent.getComponentContext().logMessage(
                    "invalid XA operation in EXTENDED_TXN_REQUEST_TYPE case: " +
                    e.getMessage(), 2);
            }
            break;
        default:
            EUnexpectedMgram e = new EUnexpectedMgram(request);
            BrokerComponent.getComponentContext().logMessage(
                "unexpected request Mgram in processRequestReply: " + 
                e.getMessage(), e, 2);
        }
    }
    
    private void processRequest(IMgram request)
    {
        ITXNRequestHandle handle = request.getTXNRequestHandle();
        int requestType = handle.getType();

        try {
            RequestContext.push(handle.isXonce(),handle.getReplyTracking(),handle.isChained());
    	    // process leaf transaction requests
            if (requestType == MgramConstants.TX_REQUEST_COMMIT_SUBTYPE) {
                processCommitRequest(handle);
    	    }	
            else if( requestType == MgramConstants.TX_REQUEST_COMMIT_NO_DUP_SUBTYPE ||
                     requestType == MgramConstants.TX_REQUEST_COMMIT_CHANNEL_NO_DUP_SUBTYPE) {
                processCommitNoDupRequest(handle);
    	    }	
            else if (requestType == MgramConstants.TX_REQUEST_ABORT_SUBTYPE) {
                processAbortRequest(handle);
    	    }  
            else if (requestType == MgramConstants.TX_REQUEST_BEGIN_SUBTYPE) {
                processBeginRequest(handle);
    	    } 
            else if (requestType == 
                MgramConstants.TX_REQUEST_UPDATE_CHANNEL_NO_DUP_SUBTYPE) {
                processUpdateNoDupRequest(handle);
    	    } 
            else if (requestType == 
                     MgramConstants.TX_REQUEST_DELETE_CHANNEL_NO_DUP_SUBTYPE) {
                processDeleteNoDupRequest(handle);
            }
        } finally {
            RequestContext.pop();
        }
    }
    
    /**
     * Process a begin reequest
     */
    private void processBeginRequest(ITXNRequestHandle handle) {    
    	
        short status = 0;
        IClientContext clientCtx = null;
        int tid;

        // start a new transaction
        try {

            clientCtx = m_reg.getClient(handle.getClientId());
            // tid is set to -1 only to satisfy definite assignment; beginTxn below replaces it.
            tid = -1;
        }
        catch(EClientNotRegistered cnr) {
            BrokerComponent.getComponentContext().logMessage(cnr, 2);
            return;
        }
        try {

            tid = beginTxn(clientCtx.getUid(), clientCtx.getAppid());
            status = 0;
    	}
    	catch(Exception ex) {

            BrokerComponent.getComponentContext().logMessage(ex, 2);
            return;
    	}

        // send reply
        //
        IMgram reply = MgramFactory.getMgramFactory().buildTxnReply(
                status, tid, handle.getReplyTracking(), clientCtx.getChannel());       
        clientCtx.sendReply(handle.getReplyTracking(), reply);
    }
    
    /**
     * Process an abort request
     */
    private void processAbortRequest(ITXNRequestHandle handle) {
        
        short status = 0;
        IClientContext clientCtx = null;
        int newTx = 0;

        try {

            clientCtx = m_reg.getClient(handle.getClientId());
        }
        catch(EClientNotRegistered cnr) {
            BrokerComponent.getComponentContext().logMessage(cnr, 2);
            return;
        }

        try {

            // abort it
            abort(
                handle.getTID(), 
                AddrUtil.clientIdToUid(handle.getClientId()));  
            status = 0;

            // A chained abort begins the next transaction for the same client and returns its tid.
            if( handle.isChained() ) {

                newTx = m_reg.getTransactionMgr().beginTxn(
                clientCtx.getUid(), clientCtx.getAppid());
            }
        } 
        catch(ETxnNotFound ex2) {

            status = 2;
        }
        catch(ETxnSequenceError ex3) {
        
            status = 3;
        }
        catch(ETxnAccessViolation ex4) {
        
            status = 6;
        }
    	catch(Exception ex) {

            BrokerComponent.getComponentContext().logMessage(ex, 2);
            return;
    	}

        // send reply
        //
        IMgram reply = MgramFactory.getMgramFactory().buildTxnReply(
            status, newTx, handle.getReplyTracking(), clientCtx.getChannel());
        clientCtx.sendReply(handle.getReplyTracking(), reply);         
    }

    private void processCommitNoDupRequest(ITXNRequestHandle handle) {

        // status is set appropriately in following try-catch block
        //
        short status = 0;
        boolean commitSuccess = false;
        boolean aborted = false;
        long activeTTL = 0;
        try {

            // Execute the commit
            //
            int     state     = 14;
            String  channelId = "";
            boolean isChannel = false;
            if(handle.getType() == 
                MgramConstants.TX_REQUEST_COMMIT_CHANNEL_NO_DUP_SUBTYPE) {
                state     = handle.getChannelState();
                channelId = handle.getChannelID();
                isChannel = true;
            }
            
            CommitResult result = commit(handle.getTID(), 
                                         AddrUtil.clientIdToUid(handle.getClientId()),
                                         handle.getTransactionId(),
                                         handle.getLifespan(),
                                         isChannel,
                                         state,
                                         channelId);
            
            // Map the commit result to the reply status
            //
            int stat = result.getResult(); 
            
            switch(stat) {
                case 0:
                    status        = 0;
                    commitSuccess = true;
                    break;
                case 13:
                    status        = 13;
                    // The remaining lifetime is the stored timestamp minus now and may be
                    // negative.
                    activeTTL     = result.getTimeStamp()-System.currentTimeMillis();
                    aborted       = true;
                    break;
                case 14:
                    status        = 7;
                    aborted       = true;
                    break;
                default:
                    break;
            }   
        }
        catch(EDatabaseException edb) {
            status  = 8;
            aborted = true;
        }
        catch(EInvalidConfiguration ic) {
            status  = 10;
            aborted = true;
        }     
        catch(IllegalArgumentException iae) {
            status  = 9;
            aborted = true;
        }           
        catch(ETxnNotFound e3) {
            
            status = 2;
        }
        catch(ETxnSequenceError e4) {
            
            status = 3;
        }
        catch(ETxnAborted e5) {
            
            status = 4;
        }      
        catch(ETxnAccessViolation e6) {
            
            status = 6;
        }   
        catch(EGeneralException e6) {
            
            status = 5;
        } 
    	catch(Exception ex) {

            BrokerComponent.getComponentContext().logMessage(ex, 2);
            return;
    	}
        
        int newTx = -1;
        try {
            IClientContext clientCtx = m_reg.getClient(handle.getClientId());
            
            // begin the next chained transaction after commit or abort
            //
            if( (commitSuccess || aborted) && handle.isChained() ) 
                newTx = m_reg.getTransactionMgr().beginTxn(
                    clientCtx.getUid(), clientCtx.getAppid());  
            
            IMgram reply;
            if(status == 13)
                reply = MgramFactory.getMgramFactory().buildTxnActiveReply(
                    activeTTL, newTx, handle.getReplyTracking(), clientCtx.getChannel());  
            else
                reply = MgramFactory.getMgramFactory().buildTxnReply(
                    status, newTx, handle.getReplyTracking(), clientCtx.getChannel()); 
            
            clientCtx.sendReply(handle.getReplyTracking(), reply);
        } catch (EClientNotRegistered e) {
            BrokerComponent.getComponentContext().logMessage(e, 2);
        } catch (Exception e) {
            BrokerComponent.getComponentContext().logMessage(e, 2);
        } 
    }

    /**
     * Process a commit request
     */
    private void processCommitRequest(ITXNRequestHandle handle) {
        
        // status is set appropriately in following try-catch block
        //
        short status = 0;

        // execute the commit
        //
        try {
            
            // Process the tx commit request
            //
            commit(handle.getTID(), AddrUtil.clientIdToUid(handle.getClientId()));
            status = 0;
        }
        
        // possible commit failures from the tx
        //
        catch(ETxnNotFound ex3) {
            
            status = 2;
        }
        catch(ETxnSequenceError ex4) {

            status = 3;
        }
        catch(ETxnAborted ex5) {
            
            status = 4;
        }      
        catch(ETxnAccessViolation ex6) {
            
            status = 6;
        }      
        // other failures of the agent without putting back a reply
        //
        catch(Exception ex) {

            BrokerComponent.getComponentContext().logMessage(ex, 2);
            return;
        }
        postCommit(
            handle.getClientId(), 
            handle.getTID(), 
            status, 
            handle.isChained(), 
            handle.getReplyTracking(),
            null);
    }
    
    /** 
     * Replies to the client with a transaction reply.
     * If the commit succeeded and the request is chained,
     * a new chained transaction is begun.
     */
    private void postCommit(
                        long clientId, 
                        int tid, 
                        short status, 
                        boolean chained, 
                        int replyTracking, 
                        Object xid) {
        IClientContext clientCtx = null;
        try { 
            clientCtx = m_reg.getClient(clientId); 
        } 
        catch(EClientNotRegistered cnr) {
            return;
        }

        // In the case of chained transactions, we start up a new
        // one if the commit was successful.
        //
        int newTx = 0;
        // Only a successful chained commit begins a successor; non-XA ones link to the committed
        // tid, XA ones reuse the xid.
        if(status == 0 && chained) {
                    
            String uid = clientCtx.getUid();
            String appid = clientCtx.getAppid();

            // Start the transaction
            //
            try {
                if (xid == null) 
                    newTx = beginTxn(tid,uid, appid);
                else
                    newTx = beginTxn(uid,appid,xid);
            }
            catch(java.lang.InterruptedException ie) {
                BrokerComponent.getComponentContext().logMessage(ie, 2);
                Thread.currentThread().interrupt();
                return;
            }
            catch(EXADuplicateXidException dxe) {
                BrokerComponent.getComponentContext().logMessage(dxe, 2);
            }
        }
        
        // Send the transaction reply
        //
        IMgram reply = MgramFactory.getMgramFactory().buildTxnReply(
            status, newTx, replyTracking, clientCtx.getChannel());
        clientCtx.sendReply(replyTracking, reply);
    }
    
    /** 
     * Process the XA commit operation.
     */
    private void processXACommit(IExtendedTXNRequestHandle handle)
    {
        // status is set appropriately in following try-catch block
        //
        short status = 0;

        // execute the commit
        //
        try {
            
            // Process the tx commit request
            //
            commitTxn(handle.getTID(), handle.getXid(), handle.getClientId());
            status = 0;
        }
        
        // possible commit failures from the tx
        //
        catch(EXAThereIsNoXidException e2) {
            
            status = 12;
        }
        catch(ETxnNotFound ex3) {
            
            status = 2;
        }
        catch(ETxnSequenceError ex4) {
        
            status = 3;
        }
        catch(ETxnAborted ex5) {
        
            status = 4;
        }      
        catch(ETxnAccessViolation ex6) {
        
            status = 6;
        }      
        // other failures of the agent without putting back a reply
        //
        catch(Exception ex) {
            BrokerComponent.getComponentContext().logMessage(ex, 2);
            return;
        }
        
        postCommit(
            handle.getClientId(), 
            handle.getTID(), 
            status, 
            handle.isChained(), 
            handle.getReplyTracking(),
            handle.getXid());
    }

    private void processUpdateNoDupRequest(ITXNRequestHandle handle) {
        

        short status = 0;                
        IClientContext clientCtx = null;
        try { 
            clientCtx = m_reg.getClient(handle.getClientId()); 
            
            if (NoDupDetectDb.isEnabled()) {

                // Get a connection to the db if not yet allocated

                    if (m_ndConnection == null) 
                        m_ndConnection = NoDupDetectDb.getConnection();
                    
                    // Update the duplicate detection table

                    int result = m_ndConnection.updateChannelRecord
                        (handle.getTransactionId(),
                        handle.getLifespan(),
                        handle.getChannelState(),
                        handle.getChannelID());     
                    
                    // Result 0 from the database maps to status 15, anything else to 0.
                    if(result == 0)
                        status = 15;
                    else
                        status = 0;
                }
            else
                status = 10;
        } 
        
        catch(EClientNotRegistered cnr) {

            BrokerComponent.getComponentContext().logMessage(cnr, 2);
            return;
        }       
        
        catch (EDatabaseException edb) {            
            status = 8;
        }    
        
        catch (EInvalidConfiguration ic) {
            status = 10;
        }     
        
        catch(IllegalArgumentException iae) {
            status = 9;
        }   
        
        catch (EGeneralException ege ) {
            status = 5;
        }    
    	catch(Exception ex) {
            BrokerComponent.getComponentContext().logMessage(ex, 2);
            return;
    	}
        
        //send reply
        IMgram reply = MgramFactory.getMgramFactory().buildTxnReply(
            status, -1, handle.getReplyTracking(), clientCtx.getChannel());
        clientCtx.sendReply(handle.getReplyTracking(), reply);        
    }

    private void processDeleteNoDupRequest(ITXNRequestHandle handle) {    

        // status is set appropriately in following try-catch block
        //
        short status = 0;        
        IClientContext clientCtx = null;
        try { 
            clientCtx = m_reg.getClient(handle.getClientId()); 
            
            if (NoDupDetectDb.isEnabled()) {

                 // Get a connection to the db if not yet allocated

                if (m_ndConnection == null) 
                    m_ndConnection = NoDupDetectDb.getConnection();

                // Delete from the duplicate detection table

                int result = m_ndConnection.deleteChannelRecord
                    (handle.getTransactionId(),
                     handle.getChannelID());

                if(result == 0)
                    status = 15;
                else
                    status = 0;
            } 
            else
                status = 10;
        } 
        
        catch(EClientNotRegistered cnr) {
            BrokerComponent.getComponentContext().logMessage(cnr, 2);
            return;
        }       
        
        catch (EDatabaseException edb) {            
            status = 8;
        }    
        
        catch (EInvalidConfiguration ic) {
            status = 10;
        }     
        
        catch(IllegalArgumentException iae) {
            status = 9;
        }   
        
        catch (EGeneralException ege ) {
            status = 5;
        }    

    	catch(Exception ex) {

            BrokerComponent.getComponentContext().logMessage(ex, 2);
            return;
    	}
        
        //send reply
        //
        IMgram reply = MgramFactory.getMgramFactory().buildTxnReply(
            status, -1, handle.getReplyTracking(), clientCtx.getChannel());    
        clientCtx.sendReply(handle.getReplyTracking(), reply);  
    }
    
 
    /**
     * Processes an extended (XA) transaction request.
     */
    private void processExtendedTxnRequest(IMgram request) throws EXAInvalidOperationException
    {
        IExtendedTXNRequestHandle handle = request.getExtendedTXNRequestHandle();
        try {
        	RequestContext.push(handle.isXonce(),handle.getReplyTracking(),handle.isChained());
        	int op = handle.getOp();

        	switch(op) {

        	case 0:
        		processXAStart(handle);
        		break;
        	case 1:
        		processXAEnd(handle);
        		break;
        	case 2:
        		processXAPrepare(handle);
        		break;
        	case 3:
        		processXACommit(handle);
        		break;
        	case 4:
        		processXAJoin(handle);
        		break;
        	case 5:
        		processXAResume(handle);
        		break;
        	case 6:
        		processXASuspend(handle);
        		break;
        	case 7:
        		processXAAbort(handle);
        		break;
        	default:
        		throw new EXAInvalidOperationException("the operation is not suppported in extended txn Request: "+op);
        	}
        } finally {
        	RequestContext.pop();
        }
    }

    /**
     * process tx_xa_start
     */
    private void processXAStart(IExtendedTXNRequestHandle handle){
        short status = 0;
        IClientContext clientCtx = null;
        int tid;
        try {
            clientCtx = m_reg.getClient(handle.getClientId());
            tid = -1;
        }
        catch(EClientNotRegistered cnr) {
            BrokerComponent.getComponentContext().logMessage(cnr, 2);
            return;
        }
        try{
            tid = beginTxn(clientCtx.getUid(), clientCtx.getAppid(), handle.getXid());
            status = 0;
        }catch(EXADuplicateXidException e){
            status = 11;
        }catch(java.lang.InterruptedException e){
            BrokerComponent.getComponentContext().logMessage(e, 2);
            Thread.currentThread().interrupt();
            return;
        }
        
        IMgram reply = MgramFactory.getMgramFactory().buildTxnReply(
                status, tid, handle.getReplyTracking(), clientCtx.getChannel());

        clientCtx.sendReply(handle.getReplyTracking(), reply);
    }

    /**
     * process tx_xa_end
     */
    private void processXAEnd(IExtendedTXNRequestHandle handle){
        short status = 0;
        try{
            endTxn(handle.getTID(), handle.getXid());
            status = 0;
        }catch(EXAThereIsNoXidException e){
            status = 12;
        }catch(ETxnNotFound e){
            status = 2;
        }catch(ETxnSequenceError e){
            status = 3;
        }catch(Exception e){
            BrokerComponent.getComponentContext().logMessage(e, 2);
            return;
        }
        IClientContext clientCtx = null;
        try {
            clientCtx = m_reg.getClient(handle.getClientId());
        }
        catch(EClientNotRegistered cnr) {
            BrokerComponent.getComponentContext().logMessage(cnr, 2);
            return;
        }
        
        IMgram reply = MgramFactory.getMgramFactory().buildTxnReply(
                status, -1, handle.getReplyTracking(), clientCtx.getChannel());

        clientCtx.sendReply(handle.getReplyTracking(), reply);
    }

    /**
     * prcoess tx_xa_prepare
     */
    private void processXAPrepare(IExtendedTXNRequestHandle handle){
        short status = 0;
        try{
            prepareTxn(handle.getTID(), handle.getXid(), handle.getClientId());
            status = 0;
        }catch(EXAThereIsNoXidException e){
            status = 12;
        }catch(ETxnNotFound e){
            status = 2;
        }catch(ETxnSequenceError e){
            status = 3;
        }catch(ETxnAborted e){
            status = 4;
        }catch(ETxnAccessViolation e){
            status = 6;
        }catch(Exception e){
            BrokerComponent.getComponentContext().logMessage(e, 2);
            return;
        }
        IClientContext clientCtx = null;
        try {
            clientCtx = m_reg.getClient(handle.getClientId());
        }
        catch(EClientNotRegistered cnr) {
            BrokerComponent.getComponentContext().logMessage(cnr, 2);
            return;
        }
        
        IMgram reply = MgramFactory.getMgramFactory().buildTxnReply(
                status, -1, handle.getReplyTracking(), clientCtx.getChannel());

        clientCtx.sendReply(handle.getReplyTracking(), reply);
    }

    /**
     * process tx_xa_join
     */
    private void processXAJoin(IExtendedTXNRequestHandle handle){
        short status = 0;
        try{
            joinTxn(handle.getXid(), handle.getTID());
            status = 0;
        }catch(EXAThereIsNoXidException e){
            status = 12;
        }catch(ETxnNotFound e){
            status = 2;
        }catch(ETxnSequenceError e){
            status = 3;
        }catch(Exception e){
            BrokerComponent.getComponentContext().logMessage(e, 2);
            return;
        }
        IClientContext clientCtx = null;
        try {
            clientCtx = m_reg.getClient(handle.getClientId());
        }
        catch(EClientNotRegistered cnr) {
            BrokerComponent.getComponentContext().logMessage(cnr, 2);
            return;
        }
        
        IMgram reply = MgramFactory.getMgramFactory().buildTxnReply(
                status, -1, handle.getReplyTracking(), clientCtx.getChannel());

        clientCtx.sendReply(handle.getReplyTracking(), reply);
    }

    /**
     * process tx_xa_suspend
     */
    private void processXASuspend(IExtendedTXNRequestHandle handle){
        short status = 0;
        try{
            suspendTxn(handle.getTID(), handle.getXid());
            status = 0;
        }catch(EXAThereIsNoXidException e){
            status = 12;
        }catch(ETxnNotFound e){
            status = 2;
        }catch(ETxnSequenceError e){
            status = 3;
        }catch(Exception e){
            BrokerComponent.getComponentContext().logMessage(e, 2);
            return;
        }
        IClientContext clientCtx = null;
        try {
            clientCtx = m_reg.getClient(handle.getClientId());
        }
        catch(EClientNotRegistered cnr) {
            BrokerComponent.getComponentContext().logMessage(cnr, 2);
            return;
        }
        
        IMgram reply = MgramFactory.getMgramFactory().buildTxnReply(
                status, -1, handle.getReplyTracking(), clientCtx.getChannel());

        clientCtx.sendReply(handle.getReplyTracking(), reply);
    }

    /**
     * process tx_xa_resume
     */
    private void processXAResume(IExtendedTXNRequestHandle handle){
        short status = 0;
        try{
            resumeTxn(handle.getXid(), handle.getTID());
            status = 0;
        }catch(EXAThereIsNoXidException e){
            status = 12;
        }catch(ETxnNotFound e){
            status = 2;
        }catch(ETxnSequenceError e){
            status = 3;
        }catch(Exception e){
            BrokerComponent.getComponentContext().logMessage(e, 2);
            return;
        }
        IClientContext clientCtx = null;
        try {
            clientCtx = m_reg.getClient(handle.getClientId());
        }
        catch(EClientNotRegistered cnr) {
            BrokerComponent.getComponentContext().logMessage(cnr, 2);
            return;
        }
        
        IMgram reply = MgramFactory.getMgramFactory().buildTxnReply(
                status, -1, handle.getReplyTracking(), clientCtx.getChannel());

        clientCtx.sendReply(handle.getReplyTracking(), reply);
    }

    /**
     * process tx_xa_abort
     */
    private void processXAAbort(IExtendedTXNRequestHandle handle){
        short status = 0;
        try{
            abortTxn(handle.getTID(), handle.getXid(), handle.getClientId());
            status = 0;
        }catch(EXAThereIsNoXidException e){
            status = 12;
        }catch(ETxnNotFound e){
            status = 2;
        }catch(ETxnSequenceError e){
            status = 3;
        }catch(Exception e){
            BrokerComponent.getComponentContext().logMessage(e, 2);
            return;
        }
        IClientContext clientCtx = null;
        try {
            clientCtx = m_reg.getClient(handle.getClientId());
        }
        catch(EClientNotRegistered cnr) {
            BrokerComponent.getComponentContext().logMessage(cnr, 2);
            return;
        }
        
        IMgram reply = MgramFactory.getMgramFactory().buildTxnReply(
                status, -1, handle.getReplyTracking(), clientCtx.getChannel());

        clientCtx.sendReply(handle.getReplyTracking(), reply);

    }

    
    /**
     * Encapsulates an asynchronous transaction operation request and
     * queues it for the commit thread.
     */
    private TxnAsyncOp doAsyncOp(Transaction t, short opcode)
    {
        // Queue counts change under the same lock as the queue and every waiter is woken.
        TxnAsyncOp op = new TxnAsyncOp(t, opcode);
        synchronized(m_asyncOps)
        {
            m_asyncOps.append(op);
            m_numQueuedOps++;
            m_asyncOps.notifyAll();
        }
        return op;
    }
    
    /**
     * Encapsulates an asynchronous transaction operation request in a flush
     * queue, which is processed by the flush threads.
     */
    private TxnAsyncOp doAsyncFlushOp(Transaction t, short opcode)
    {
        TxnAsyncOp op = new TxnAsyncOp(t, opcode);
        synchronized(m_asyncFlushOps)
        {
            m_asyncFlushOps.append(op);
            m_numQueuedFlushOps++;
            m_asyncFlushOps.notifyAll();
        }
        return op;
    }
    
    /**
     * Encapsulates a transaction request and queues it for
     * the request threads.
     */
    private TxnAsyncOp doRequestOp(IMgram request)
    {
        TxnAsyncOp op = new TxnRequestOp(request, REQUEST);
        // The Xonce request is marked as received before queuing, so it is known while waiting for
        // a request thread.
        xonceRequestArrivalInterceptor(request);
        synchronized(m_requestOps)
        {
            m_requestOps.append(op);
            m_numQueuedRequestOps++;
            m_requestOps.notifyAll();
        }
        return op;
    }

    /**
     * Marks an Xonce request as pending in the client context, so that
     * the request is recognized while it is being processed.
     */
    void xonceRequestArrivalInterceptor(IMgram m) {

        boolean xo = false;
        long cid = 0;
        long lTrk = 0;

    	if (m.getType() == 8) {
    		ITXNRequestHandle handle = m.getTXNRequestHandle();
    		xo = handle.isXonce();
    		cid = handle.getClientId();
    		// The reply tracking is taken as unsigned, as in removeInDoubtTxn.
    		lTrk = handle.getReplyTracking()&0xFFFFFFFFL;
    	} else if (m.getType() == 26) {
    		IExtendedTXNRequestHandle handle = m.getExtendedTXNRequestHandle(); 
    		xo = handle.isXonce();
    		cid = handle.getClientId();
    		lTrk = handle.getReplyTracking()&0xFFFFFFFFL;
    	}
    	if (xo) {
    		IClientContext clientCtx = null;
    		try {
    			clientCtx = m_reg.getClient(cid);
    		} catch (EClientNotRegistered e) {
    			BrokerComponent.getComponentContext().logMessage(e, 2);
    			return;
    		}
    		clientCtx.rcvdXORequest(lTrk, m);
    	}
    }
    
    /**
     * Returns the next asynch transaction operation for the thread with
     * the given id: 0 is the commit thread, then the flush threads, then
     * the request threads.
     */
    private TxnAsyncOp nextAsyncOp(int id) throws InterruptedException 
    {
        TxnAsyncOp op;
        // Id 0 is the commit thread, ids 1..TXN_FLUSH_THREADS the flush threads, and higher ids
        // the request threads, matching the constructor's numbering.
        if (id==0) {
            synchronized(m_asyncOps)
            {
                while((op=(TxnAsyncOp)m_asyncOps.dequeue())==null)
                    m_asyncOps.wait();
                m_numQueuedOps--;
                if(DEBUG) debug("got async op; qsize= "+m_numQueuedOps);
            }
        }
        else if (id<=Config.TXN_FLUSH_THREADS) {
            // If there are no asynch operations to be performed, wait for one
            // more to arrive.
            synchronized(m_asyncFlushOps)
            {
                while((op=(TxnAsyncOp)m_asyncFlushOps.dequeue())==null)
                    m_asyncFlushOps.wait();
                m_numQueuedFlushOps--;
                if(DEBUG) debug("got async flush op; qsize= "+m_numQueuedFlushOps);
            }
        } 
        else {
            synchronized (m_requestOps) {
                while((op=(TxnAsyncOp)m_requestOps.dequeue())==null)
                    m_requestOps.wait();
                m_numQueuedRequestOps--;
                if(DEBUG) debug("got request-reply op; qsize= "+m_numQueuedRequestOps);
            }
        }
        return(op);
    }
    
    /**
     * Deletes all txn files in the txn file directory.
     * Returns the number of deleted files.
     */
    static int deleteAllTxnFiles(){   
        
        int result = 0;
        try {
            File fdir = new File(Config.TXN_FILE_PATH);
            if (!fdir.exists()) {
                return result;
            }
            File[] files = fdir.listFiles();
            
            if (files != null) {
                for (File f : files) {
                    // Only names beginning with "Txn" are deleted; failures to delete are not
                    // counted and any exception returns the count so far.
                    if (f.getName().startsWith("Txn")) {
                        boolean rc = f.delete();
                        if (rc) {
                            result++;
                        }
                    }
                }
            }
        } catch (Exception e) {}
        
        return result;
    }
    
    class TxThread extends DebugThread 
    {
        private int m_id = 0;
        private String m_name=null;
        
        TxThread(int id, String name) {
            super("TxThread "+name+id);
            m_id = id;
            m_name = name;
            setName("TxThread "+name+id);
        }
        
        @Override
        public void threadMain() throws InterruptedException {
            
            if(DEBUG) 
                debug("starting "+m_name+m_id);
            
            try {
                
                while(!Broker.exiting && !isShuttingDown())
                {
                    TxnAsyncOp op = null;
                    op = nextAsyncOp(m_id);
                    short opcode = op.getOpcode();
                    if(DEBUG) debug("Got async op "+opcode+" Txn= "+op.getTxn());
                    try
                    {
                        // Perform the operation
                        //
                        boolean xo;
                        switch(opcode)
                        {
                            case FLUSH:
                                op.getTxn().flushMsgs();
                                break;
                            case SYNC:
                                synchronized (op) {
                                    op.setCompleted();
                                    op.notifyAll();
                                }
                                break;
                    	    case COMMIT:
                    	    case RECOMMIT:
                                Transaction t = op.getTxn();

                                // check the client context and set our threadlocal request context from it
                                IClientContext cc = null;
                                try { cc = m_reg.getClient(op.getTxn().getOwner()); } catch (EClientNotRegistered cnr) { }
                                xo = cc != null && cc.isXOnce();
                                // The request context is set from the transaction so the commit
                                // and any chained begin see its request id and reply status.
                                RequestContext.push(xo, (int)t.getRequestId(), t.getChained());
					            RequestContext.setReplyStatus(t.getReplyStatus());
                                
                                try {
                                    t.commit(opcode==RECOMMIT);
                                    // Prepare the reply for Xonce clients; for chained
                                    // transactions the next transaction is begun first.
                                    //
                        			if (xo && !t.getChained()) {
                                        long tte = -1;
                                    	IMgram reply = buildRecoveredReply(t, tte, -1, cc.getChannel());
                    					cc.prepareXOReply (t.getRequestId(), reply);
                        			}
                        			else if (xo) {
                                        int nextTid = internalBeginTxn (true, t.getTid(),
                                            t.getOwnerUid(), t.getOwnerAppid());
                                        long tte = -1;
                                        IMgram reply = buildRecoveredReply(t, tte, nextTid, cc.getChannel());
                    					cc.prepareXOReply (t.getRequestId(), reply);
                        			}
                                } finally {
                                    RequestContext.pop();
                                }

                                if(DEBUG) debug("Committed "+t);
                                // Remove the txn from the list of local transactions
                                // or if Xonce, put it on the completed list.
                                removeTxn(t);
                                break;
                            case TIMEOUT:
                                
                                // Notify the owner of the idle transaction timeout.
                                //
                                cc= null;
                                try { 
                                    cc = m_reg.getClient(op.getTxn().getOwner()); 
                                } catch (EClientNotRegistered cnr) {}
                                if (cc != null) {
                                    try {
                                        Message msg = new Message();
                                        msg.setSubject(
                                            "$SYS.TRANSACTION.IDLE_TIMEOUT");
                                        m_adminSession.directedPublish(
                                            cc.getId(), msg, 
                                            (byte) 12,
                                            0,false);
                                    } catch (EGeneralException ege) {
                                        if (!Broker.isInShutdown()) {
                                            BrokerComponent.getComponentContext().logMessage(ege, 2);
                                        }
                                    }
                                }
                                
                                break;
                                
                            case REQUEST:
                                processRequestReply(
                                    ((TxnRequestOp)op).getRequest());
                                break;
                                
                            default:
                                break;
                        }
                    }
                    catch(EBrokerTxnFailure e)
                    {
                        switch(opcode)
                        {
                            case FLUSH:
                                BrokerComponent.getComponentContext().logMessage("Flush of transaction "+
                                    op.getTxn().getTid()+" failed: "+e.getMessage(),e,2);
                                    break;
                            case COMMIT:
                                BrokerComponent.getComponentContext().logMessage("COMMIT of transaction "+
                                    op.getTxn().getTid()+" failed: "+e.getMessage(),e,2);
                                    break;
                            case RECOMMIT:
                                BrokerComponent.getComponentContext().logMessage(
                                    "RECOMMIT of transaction "	+
                                    op.getTxn().getTid() +
                                    " failed: "+e.getMessage(),e,2);
                                    break;
                            default:
                                BrokerComponent.getComponentContext().logMessage(e, 2);
                                break;
                        }
                    }
                }
            } catch (InterruptedException ie) {
                // An interrupt ends the thread quietly only during broker exit; otherwise it is
                // passed on.
                if (!Broker.exiting) throw ie;
            } finally {
                if(DEBUG) debug("threadMain: Thread exiting, broker exiting = " + Broker.exiting);
            }
        }
    }
} // class TransactionMgr
