package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.security.pcs.AbstractCipherSuite;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import progress.message.broker.interceptor.InterceptorManager;
import progress.message.client.EIntegrityCompromised;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.xonce.IXOnceHandle;

/**
 * A transactional session with a client. This is the internal representation of a transaction.
 */
class Transaction extends DebugObject implements IMonitoredObject {

    /**
     * When false, content always goes to a file, both on first publish and in
     * initializeRuntimeState.
     */
    private static boolean ENABLE_PERSISTENCE_IN_LOG = true;

    /**
     * These are the values of m_state. Local transactions move NEW, then optionally PREPARED, then
     * PRECOMMITTED, then COMMITTED; any of these except PRECOMMITTED can move to ABORTED. XA
     * transactions pass through ENDED or SUSPENDED before prepare or precommit. NO_DUP_COMMIT_BEG
     * is entered only through startNoDupCommit.
     */
    private static final short NEW = 0;
    private static final short PREPARED = 1;
    private static final short PRECOMMITTED = 3;
    private static final short COMMITTED = 4;
    private static final short ABORTED = 5;
    private static final short NO_DUP_COMMIT_BEG = 6;
    private static final short ENDED = 7;
    private static final short SUSPENDED = 8;
    /**
     * The persistence type is NONE until the first message. It becomes LOG while the content fits
     * the transaction buffer, and FILE once it does not or when log persistence is disabled.
     */
    static final byte PERSIST_TYPE_NONE = 0;
    static final byte PERSIST_TYPE_LOG = 1;
    static final byte PERSIST_TYPE_FILE = 2;

    private static AgentRegistrar s_reg;
    private static LogManager s_logMgr;
    private static TransactionMgr s_txnmgr;
    private static AgentAdminSession s_adminSession;

    private int m_tid;
    private short m_state;
    private long m_owner;
    private String m_ownerUid, m_ownerAppid;
    private String m_userXid;
    private Object m_xid;
    private boolean m_XAtxn = false;

    // active local participants
    private Vector m_participants;
    private boolean m_doNotReplicateLive = false;

    TxnContentMgr m_contentMgr;
    // replicated on sync and prepare
    byte m_msgPersistenceType = PERSIST_TYPE_NONE;

    // replicated on sync and prepare
    private TxnAckPool m_ackPool = null;

    // note: unclear whether this is safely maintained on passive side
    private int m_lastMsgSeqPublish;

    // flag to indicate that LG message handler cannot yet ack
    // subsequent messages for the same txn because the prior
    // message has not yet been assigned a seq-no
    private boolean m_pendingIncomingMsg;

    // replicated on sync and prepare
    private long m_prepTime; // time of last completed prepare

    // not replicated; in-memory time of last client txn activity
    private long m_lastActiveTime;
    private int m_idleTimeOut; // transaction time-out value
    private IClientContext m_ownerCtx;

    private static IMessageProtection s_mp = null;

    private boolean m_inDoubtReqPending;
    private int m_inDoubtReqTracking; // not currently replicated for passive side

    // set true when the request to clear the Q is made
    // not needed for presumed commit since abort is always
    // based on an in-doubt query
    private boolean m_qCleared;

    // not replicated
    private String m_noDupCommitId = "";
    private long m_noDupTimestamp; // replicated on sync only

    private int m_channelStatus;
    private boolean m_isChannel = false;
    private String m_channelId;

    private static int type_file;
    private static int type_log;
    private static int type_none;
    private static int tx_tot;

    //
    // Transaction join/public
    //
    private long m_requestId = 0;
    private long m_lifespan = 0;
    private boolean m_chained = false;
    private int m_nextTid = -1;
    private int m_previousTid = -1;
    // used for sync msg and remount
    private short m_replyStatus = 0;

    static void initClass(TransactionMgr txnmgr, AgentRegistrar reg) {
        s_txnmgr = txnmgr;
        s_logMgr = reg.getLogManager();
        s_adminSession = reg.getAdminSession();
        s_reg = reg;
    }

    /**
     * Internal representation of a transaction.
     */
    Transaction(int tid, long owner, String uid, String appid, boolean fromLog) {
        super((DebugState.GLOBAL_DEBUG_ON) ? "Transaction " + tid : null);
        DEBUG1 = ((debugFlags & 0x40) > 0);
        if (DEBUG) {
            debug("begin");
        }

        // initial state
        m_tid = tid;
        m_owner = owner;
        m_ownerUid = uid;
        m_ownerAppid = appid;
        m_state = NEW;
        m_userXid = "";
        // A transaction rebuilt from the log starts with its queue already counted as cleared.
        m_qCleared = fromLog;
        m_lastActiveTime = System.currentTimeMillis();
        // The configured timeout is in minutes. For example, 10 gives 600000 ms. The int product
        // overflows above 35791 minutes.
        m_idleTimeOut = Config.TXN_IDLE_TIMEOUT * 60 * 1000;

        m_msgPersistenceType = PERSIST_TYPE_NONE;
    }

    /**
     * Internal representation of a transaction.
     */
    Transaction(int tid, long owner, String uid, String appid, Object xid, boolean fromLog) {
        this(tid, owner, uid, appid, fromLog);
        m_xid = xid;
        m_XAtxn = true;
    }

    /**
     * Restores internal txn data from a log sync event.
     *
     * @param cloneAcks: true: clone the ack pool p/o it was recovered from a shared log dump
     *                   false: the ack pool belonged solely to the sync event in TLM log
     */
    Transaction(SyncTxnEvt evt, boolean cloneAcks) {
        // The delegated constructor gets fromLog true, so a synced transaction starts with
        // m_qCleared set.
        this(evt.getTid(), evt.getOwner(), evt.getUid(), evt.getAppid(), true);

        m_state = evt.getState();
        m_userXid = evt.getUserXid();
        m_noDupCommitId = evt.getNoDupCommitId();
        m_noDupTimestamp = evt.getNoDupTimestamp();

        m_isChannel = false;
        m_channelId = "";
        m_channelStatus = 14;

        // A pool recovered from a shared dump is copied, so this transaction does not share it
        // with other holders. Otherwise this transaction takes over the event's own pool.
        if (cloneAcks && evt.getTxnAckPool() != null) {
            // p/o it's hidden inside the event...we know it belongs
            // to the receiving Tx and must clone it
            m_ackPool = evt.getTxnAckPool().makeCopy(m_tid);
        }
        else {
            m_ackPool = evt.getTxnAckPool();
        }

        m_msgPersistenceType = evt.getPersistenceType();

        //
        // Transactional join: add requestId, lifespan, isChained and replyStatus
        //
        m_requestId = evt.getRequestId();
        m_lifespan = evt.getLifespan();
        m_chained = evt.getChained();
        m_replyStatus = evt.getReplyStatus();
        m_previousTid = evt.getPreviousTid();

        // The XA and channel checks are independent. An XA sync event only adds the xid, and the
        // channel defaults above remain.
        if (evt instanceof GlobalTxnSyncEvt) {

            GlobalTxnSyncEvt gevt = (GlobalTxnSyncEvt) evt;

            m_xid = gevt.getXid();
            m_XAtxn = true;
        }

        if (evt instanceof ChannelTxnSyncEvt) {

            ChannelTxnSyncEvt cevt = (ChannelTxnSyncEvt) evt;

            m_isChannel = true;
            m_channelId = cevt.getChannelId();
            m_channelStatus = cevt.getChannelStatus();
        }
    }

    int getTid() {
        return m_tid;

    }

    long getOwner() {
        return m_owner;

    }

    String getOwnerUid() {
        return m_ownerUid;

    }

    String getOwnerAppid() {
        return m_ownerAppid;

    }

    TransactionMgr getTransactionMgr() {
        return s_txnmgr;

    }

    long getRequestId() {
        return m_requestId;
    }

    boolean getChained() {
        return m_chained;
    }

    long getLifespan() {
        return m_lifespan;
    }

    short getReplyStatus() {
        return m_replyStatus;
    }

    int getPreviousTid() {
        return m_previousTid;
    }

    int getNextTid() {
        return m_nextTid;
    }

    public boolean isFileBased() {
        return (m_msgPersistenceType == Transaction.PERSIST_TYPE_FILE);

    }

    /**
     * The owner context is looked up once and cached. If the owner is not registered, null is
     * returned and the lookup is retried on the next call.
     */
    IClientContext getOwnerCC() {
        if (m_ownerCtx == null) {
            try {
                m_ownerCtx = s_reg.getClient(getOwner());
            } catch (EClientNotRegistered e) {
            }
        }

        return m_ownerCtx;
    }

    synchronized boolean isNew() {
        return m_state == NEW;
    }

    synchronized boolean isPrepared() {
        return m_state == PREPARED;
    }

    synchronized boolean isPrecommitted() {
        return m_state == PRECOMMITTED;
    }

    synchronized boolean isCommitted() {
        return m_state == COMMITTED;
    }

    synchronized boolean isAborted() {
        return m_state == ABORTED;
    }

    synchronized boolean isXAtransaction() {
        return m_XAtxn;
    }

    synchronized boolean isEnded() {
        return m_state == ENDED;
    }

    synchronized boolean isSuspended() {
        return m_state == SUSPENDED;
    }

    synchronized boolean isChannel() {
        return m_isChannel;
    }

    synchronized boolean isCompleted() {
        return m_state == COMMITTED || m_state == ABORTED;
    }

    static boolean isInCompletedState(short state) {
        return state == COMMITTED || state == ABORTED;
    }

    void setRequestId(long requestId) {
        m_requestId = requestId;
    }

    void setReplyStatus(short replyStatus) {
        m_replyStatus = replyStatus;
    }

    void setPreviousTid(int previousTid) {
        m_previousTid = previousTid;
    }

    void setNextTid(int nextTid) {
        m_nextTid = nextTid;
    }

    /**
     * This always looks the owner up afresh instead of using the cached context, so a client that
     * went away since caching counts as orphaned.
     */
    boolean isOrphan() {
        IClientContext cc = null;

        try {
            cc = s_reg.getClient(getOwner());
        } catch (EClientNotRegistered e) {
            return true;
        }

        if (cc == null) {
            return true;

        }

        return cc.isDisconnected() || cc.isUnregistered();

    }

    short getStatus() {
        return m_state;

    }

    Object getXid() {
        return m_xid;
    }

    String getUserXid() {
        return m_userXid;
    }

    long getPrepTime() {
        return m_prepTime;
    }

    synchronized int getLastMsgSeqNo() {
        return m_lastMsgSeqPublish;
    }

    synchronized void setLastMsgSeqNo(int seq) {
        // The sequence number is recorded only while PRECOMMITTED, and it only moves forward.
        // Lower or equal values, and calls in any other state, are ignored.
        if (m_state == PRECOMMITTED && seq > m_lastMsgSeqPublish) {
            m_lastMsgSeqPublish = seq;
        }
    }

    synchronized void updateLastActiveTime() {
        m_lastActiveTime = System.currentTimeMillis();
    }

    synchronized boolean isInNoDupCommitBeg() {
        return m_state == NO_DUP_COMMIT_BEG;
    }

    String getNoDupCommitId() {
        return m_noDupCommitId;
    }

    synchronized void addAckMsg(IMgram m) throws ETxnSequenceError, ETxnAborted {
        updateLastActiveTime();

        if (DEBUG) {
            long cid = m.getAckHandle().getClientID();
            long trk = m.getAckHandle().getTrackingNumber();
            if (cid == -1L) {
                debug("************ ack cid == ClientSecurityContext.NO_PARENT");
            }

            debug("addAckMsg cid= " + cid + " trk= " + trk);
        }

        if (m_state != NEW) {
            throw new ETxnSequenceError("addAckMsg");

        }

        if (m_ackPool == null) {
            m_ackPool = new TxnAckPool(m_tid);

        }

        m_ackPool.add(m);
    }

    private boolean m_recoveredPreparedTxn = false;

    private boolean isRecoveredPreparedTxn() {
        return m_recoveredPreparedTxn;
    }

    Hashtable getMsgTrackings() {
        if (m_ackPool == null) {
            return null;

        }

        // Fetching the trackings marks this transaction as a recovered prepared one. A later
        // abort() then sends its messages back to their queues. With no ack pool, the method
        // returns null and the flag stays false.
        m_recoveredPreparedTxn = true;

        return m_ackPool.getMsgTrackings();
    }

    private void sendMsgsBackToQ() {
        if (m_ackPool == null) {
            return;

        }

        m_ackPool.sendMsgsBackToQ(s_txnmgr, m_tid);
    }

    int getBufferSize() {

        int clientTxnBufferSize = Config.TXN_BUFFER_SIZE;
        IClientContext owner = getOwnerCC();

        if (owner != null && owner.isXOnce()) {
            // The client value is a long narrowed to int. A value of 0, or one above the broker
            // limit, falls back to the broker limit. For example, with a broker limit of 1000, a
            // client value of 0 or 5000 gives 1000, and 500 gives 500.
            clientTxnBufferSize = (int) owner.getClientConnectParms().getClientTransactionBufferSize();

            // Assert the buffer size if zero.
            // Assert if the client buffer is larger than broker
            if (clientTxnBufferSize == 0 || clientTxnBufferSize > Config.TXN_BUFFER_SIZE) {
                // assert client side buffer
                clientTxnBufferSize = Config.TXN_BUFFER_SIZE;
            }
        }

        return clientTxnBufferSize;
    }

    /**
     * Returns true when the message was handed to the file manager here. It returns false in log
     * mode: the message is not added, and log content reaches m_contentMgr through publish(TxMsg).
     * Only NEW transactions accept messages.
     */
    synchronized boolean publish(IMgram m, IClientContext sender) throws ETxnSequenceError, ETxnAborted,
            InterruptedException {
        if (m.getType() != 27)
            updateLastActiveTime();

        if (m_state != NEW) {
            throw new ETxnSequenceError("publish");

        }

        int txsize = 0;
        int clientTxnBufferSize = getBufferSize();

        if (m_contentMgr == null) {
            // ***** This is first message
            // Sizing the buffer to per session basis
            // or if the connection is zclient, then make
            // the transaction buffer size to be that of the configured
            // client txn buffer size, do not over write with the broker
            // buff size
            txsize = m.memoryLength();
            // The first message fixes the persistence type. For example, with a buffer of 1000, a
            // 1200-byte first message goes straight to a file. When log persistence is switched
            // off, every transaction uses a file.
            if (!ENABLE_PERSISTENCE_IN_LOG) {
                m_contentMgr = new TxnContentMgrFile(this);
                m_msgPersistenceType = PERSIST_TYPE_FILE;
            } else if (txsize <= clientTxnBufferSize) {
                m_contentMgr = new TxnContentMgrLog(this);
                m_msgPersistenceType = PERSIST_TYPE_LOG;
            } else {
                m_contentMgr = new TxnContentMgrFile(this);
                m_msgPersistenceType = PERSIST_TYPE_FILE;
            }
        } else {
            // New message size is added to the current size
            txsize = m_contentMgr.getTotalSize() + m.memoryLength();

            // Once the running total passes the buffer limit, the transaction moves to file
            // persistence, and it never moves back. For example, with a limit of 1000, a total of
            // 900 plus a new 200-byte message gives 1100, which triggers the conversion. The file
            // manager is built from the old manager's queue and size, and it is flushed before the
            // old manager cancels its messages. That way the content is on disk before the
            // in-memory copies are dropped. An IOException during that flush is only logged, and
            // the conversion still completes.
            if (m_msgPersistenceType != PERSIST_TYPE_FILE && (txsize > clientTxnBufferSize)) {
                // ***** convert the memory Q messges to file based
                if (DEBUG)
                    debug("publish mgram: Converting to fileBased; new Tx Size= " + txsize);

                // Keep track of the original mgr so that
                // all the messages can be converted
                TxnContentMgr over = m_contentMgr;
                m_contentMgr = new TxnContentMgrFile(this, m_contentMgr.getMsgQueue(),
                        m_contentMgr.getTotalSize());
                try {
                    ((TxnContentMgrFile) m_contentMgr).flush(false, true, false);
                } catch (IOException ioe) {
                    BrokerComponent.getComponentContext().logMessage(ioe, 2);
                }
                over.cancelMsgs();
                m_contentMgr.cleanupMemoryQ();
                m_msgPersistenceType = PERSIST_TYPE_FILE;
            }
        }
        // The receipt ack and the add to the manager happen under the manager's lock. This keeps
        // them in step with a concurrent flush.
        synchronized (m_contentMgr) {
            if (getOwnerCC() != null && getOwnerCC().isXOnce()) {
                // This may throw ETxnAborted when an earlier receipt ack is still held back.
                sendReceiptAcks(m.getGuarenteedTrackingNum(), m.memoryLength());
            }
            // ***** Add the msg to the Manager
            if (m_msgPersistenceType == PERSIST_TYPE_FILE) {
                // CANNOT put txn in mgram since it is being put
                // in log as a file based Tx
                if (DEBUG) {
                    debug("publish mgram (file based): new Tx Size= " + txsize);

                }

                /***** SECURITY INTERCEPTION POINT : SECURE_RECEIVE *********/
                // Send the message through the interceptor, in the security API
                // If the msg in an instance of LGMessage, run through the interceptor
                // which will call the handlers for the event.
                // There is not need to set the returnCode, since if the messge is
                // transactional, even if it is listed in the security properties file
                // as a blocked message, it going to the TX Q. That will be discarded
                // with the txn anyway
                if (Config.LG_ENABLE) {
                    if (m.hasTxn()) {
                        // True transaction
                        m.removeTxn();
                    }

                    if (!(m.isPTP() || (m.isPubSub() && m.forRemoteNode(Config.ROUTING_NODE_NAME)))) {
                        // For performance reasons, if the message is for P2P or an outbound msg then
                        // return here instead of making a call to doActionalPubSubReceiveJointPoint
                        // since in either case, the following action will have no effect on
                        // the message anyway
                        // doactionalP2PReceiveJointPoint is cheaperthan doActionalSecureReceive...
                        InterceptorManager.doActionalPubSubReceiveJointPoint(m, sender);

                        // get the srcAddr and the destAddr of the message header
                        // if ENABLE_SECURITY is turned on
                        if (Config.ENABLE_SECURITY && m.isSecure()) {
                            if (InterceptorManager.isMessageLGInstrumented(m)) {
                                try {
                                    byte securityAttribute;
                                    m.getSecurity();
                                    securityAttribute = s_reg.getMsgProc().handleQopSecurity(m, true, true);
                                    m.setSecurityAttribute(securityAttribute);
                                } catch (EIntegrityCompromised e) {
                                    // The message content does not match its protection,
                                    // so it must not become part of the transaction
                                    throw new ETxnAborted(e.toString());
                                }
                            }
                        }
                    } else {
                        InterceptorManager.doActionalP2PReceiveJointPoint(m, sender);
                    }
                }

                // The client's original tracking is kept on the TxMsg. publishRecovered can then
                // re-register it with the owner's window ack manager.
                TxMsg txm = new TxMsg(m_tid, getOwner(), getOwnerCC(), m);
                txm.setOrigTracking(m.getGuarenteedTrackingNum());

                m_contentMgr.addMsg(txm);

                return true;
            } else {
                return false;
            }
        }
    }

    synchronized void addingMsgToLog() throws ETxnSequenceError {

        if (m_state != NEW) {
            throw new ETxnSequenceError("publish");

        }

        // From here until publish(TxMsg) runs, abort() blocks. This keeps a message already headed
        // for the log from arriving after the transaction is gone.
        m_pendingIncomingMsg = true;
    }

    synchronized void publish(TxMsg m) throws ETxnSequenceError {

        // Wakes an abort() that is waiting for this message. The flag is cleared before the state
        // check, so a publish that then throws still releases the waiter.
        if (m_pendingIncomingMsg) {
            notifyAll();

        }

        m_pendingIncomingMsg = false;

        if (m.getMsg().getType() != 27)
            updateLastActiveTime();

        if (m_state != NEW) {
            throw new ETxnSequenceError("publish");

        }

        // In log mode the manager is created by the first publish(IMgram). Reaching this point
        // without one breaks that order.
        if (m_contentMgr == null) {
            throw new EAssertFailure("ContentMgr is null");
        }

        m_contentMgr.addMsg(m);

        if (DEBUG) {
            debug("publish TxMsg: new Tx Size= " + m_contentMgr.getTotalSize());

        }
    }

    /**
     * Adds a message recovered from the log to the transaction content.
     */
    synchronized void publishRecovered(TxMsg m) throws ETxnSequenceError, ETxnAborted {
        // Recovered messages are accepted in every state except the completed ones and
        // NO_DUP_COMMIT_BEG.
        if (m_state != PREPARED && m_state != PRECOMMITTED &&
                m_state != NEW && m_state != SUSPENDED && m_state != ENDED) {
            throw new ETxnSequenceError("publishRecovered");

        }

        if (m_contentMgr == null) {
            // Only a log-based manager can be created lazily here. A file-based one must already
            // exist, as loaded by checkForGoodTxnFileContent or initContentMgr.
            if (m_msgPersistenceType != PERSIST_TYPE_LOG) {
                throw new EAssertFailure("PublishRecovered: msg; persistence type is not log based ");
            } else {
                m_contentMgr = new TxnContentMgrLog(this);
            }
        }

        m_contentMgr.addMsg(m);

        if (getOwnerCC() != null) {
            IXOnceHandle xoh = getOwnerCC().getXOnceHandle();

            // Recovered trackings are re-registered only for owners with an xonce handle.
            if (xoh != null) {
                long trk = m.getOrigTracking();
                getOwnerCC().getWindowAckManager().receivedTxnMsg(m_tid, trk);
                getOwnerCC().getXOnceHandle().addGuarUGA(trk);
            }
        }

        if (DEBUG1) {
            debug("publishRecovered TxMsg: txstate= " + m_state + " new Tx Size= " + m_contentMgr.getTotalSize());

        }
    }

    synchronized void resumeTxn() throws ETxnSequenceError, InterruptedException {
        if (DEBUG) {
            debug("resume as " + m_xid);

        }

        if (m_state != SUSPENDED) {
            throw new ETxnSequenceError("resume");

        }

        m_requestId = RequestContext.getRequestIdAsLong();

        GlobalTxnResumeEvt evt = new GlobalTxnResumeEvt(m_tid, m_requestId);

        // The log event is added before the state changes. Xonce requests also wait for it to
        // reach disk. join, end and suspend follow the same order.
        s_logMgr.addEvent(evt, true);

        if (RequestContext.getXonce()) {
            s_logMgr.waitForFlush(evt);

        }

        m_state = NEW;
    }

    synchronized void joinTxn() throws ETxnSequenceError, InterruptedException {
        if (DEBUG) {
            debug("join as " + m_xid);

        }

        if (m_state != ENDED) {
            throw new ETxnSequenceError("join");

        }

        m_requestId = RequestContext.getRequestIdAsLong();

        GlobalTxnJoinEvt evt = new GlobalTxnJoinEvt(m_tid, m_requestId);

        s_logMgr.addEvent(evt, true);

        if (RequestContext.getXonce()) {
            s_logMgr.waitForFlush(evt);

        }

        m_state = NEW;
    }

    synchronized void endTxn(Object xid) throws ETxnSequenceError, InterruptedException {
        if (DEBUG) {
            debug("end as " + xid);

        }

        // A suspended XA branch can be ended without first being resumed.
        if (m_state != NEW && m_state != SUSPENDED) {
            throw new ETxnSequenceError("end");

        }

        m_requestId = RequestContext.getRequestIdAsLong();

        GlobalTxnEndEvt evt = new GlobalTxnEndEvt(m_tid, m_requestId);

        s_logMgr.addEvent(evt, true);

        if (RequestContext.getXonce()) {
            s_logMgr.waitForFlush(evt);

        }

        m_state = ENDED;
    }

    synchronized void suspendTxn(Object xid) throws ETxnSequenceError, InterruptedException {
        if (DEBUG) {
            debug("suspend as " + xid);

        }

        if (m_state != NEW) {
            throw new ETxnSequenceError("suspend");

        }

        m_requestId = RequestContext.getRequestIdAsLong();

        GlobalTxnSuspendEvt evt = new GlobalTxnSuspendEvt(m_tid, m_requestId);

        s_logMgr.addEvent(evt, true);

        if (RequestContext.getXonce()) {
            s_logMgr.waitForFlush(evt);

        }

        m_state = SUSPENDED;
    }

    /**
     * @param xid Xid assigned by user zclient
     */
    synchronized void prepare(String xid) throws ETxnSequenceError, ETxnAborted, InterruptedException {

        if (DEBUG) {
            debug("prepare as " + xid);

        }

        if (m_state == ABORTED) {
            // could have been async aborted while blocked on add to LogManager Q
            throw new ETxnAborted(prAccessor.getString("STR260"));

        }

        if (m_state != NEW) {
            throw new ETxnSequenceError("prepare");

        }

        // Content is made durable before the prepare record is written. An IOException here aborts
        // the transaction and surfaces as ETxnAborted.
        finalizeMsgsBeforeEventFlush();

        m_prepTime = System.currentTimeMillis();
        m_userXid = xid;

        TxnPrepareEvt evt = new TxnPrepareEvt(m_tid, xid, m_prepTime, m_ackPool, m_msgPersistenceType, RequestContext.getRequestIdAsLong());

        s_logMgr.addEvent(evt, true);
        // A prepare record is always flushed, whatever the client type. The state becomes PREPARED
        // only after the flush returns. If the wait is interrupted, the state stays NEW.
        s_logMgr.waitForFlush(evt);

        finalizeMsgsAfterEventFlush();

        m_state = PREPARED;
    }

    synchronized void prepare() throws ETxnSequenceError, ETxnAborted, InterruptedException {
        if (DEBUG) {
            debug("XA prepare as " + m_xid.toString());

        }

        if (!m_XAtxn) {
            throw new ETxnAborted("can not prepare a non-XA transaction");

        }

        // A repeated XA prepare is a no-op.
        if (m_state == PREPARED) {
            return;

        }

        if (m_state == ABORTED) {
            // could have been async aborted while blocked on add to LogManager Q
            throw new ETxnAborted(prAccessor.getString("STR260"));

        }

        if (m_state != ENDED && m_state != SUSPENDED) {
            throw new ETxnSequenceError("prepare");

        }

        finalizeMsgsBeforeEventFlush();

        m_prepTime = System.currentTimeMillis();
        m_requestId = RequestContext.getRequestIdAsLong();

        GlobalTxnPrepareEvt evt = new GlobalTxnPrepareEvt(m_tid, m_userXid, m_xid, m_prepTime, m_ackPool, m_msgPersistenceType, m_requestId);

        s_logMgr.addEvent(evt, true);
        s_logMgr.waitForFlush(evt);

        finalizeMsgsAfterEventFlush();

        m_state = PREPARED;
    }

    synchronized void abort() throws ETxnSequenceError, InterruptedException {
        if (DEBUG) {
            debug("abort");

        }

        // Once the commit decision is recorded, the transaction can no longer be aborted.
        if (m_state == COMMITTED || m_state == PRECOMMITTED) {
            throw new ETxnSequenceError("abort");

        }

        // wait() releases this monitor, so the state can change while abort waits for the pending
        // log message. The state check below is therefore repeated after the loop.
        while (m_pendingIncomingMsg) {
            // wait until the pending incoming message has been published
            if (DEBUG1) {
                debug("Waiting for Msg");

            }

            wait();
        }

        if (m_state == COMMITTED || m_state == PRECOMMITTED) {
            throw new ETxnSequenceError("abort");

        }

        m_requestId = RequestContext.getRequestIdAsLong();
        m_chained = RequestContext.getChained();
        m_replyStatus = RequestContext.getReplyStatus();

        // A prepared transaction gets a flushed abort-begin record before its acks and content are
        // discarded below.
        if (m_state == PREPARED) {
            // post an abort begin event to force flush to disk
            if (isRecoveredPreparedTxn()) {
                // clear the txn related acks to the svlm, and requeue msgs
                sendMsgsBackToQ();
            }

            TxnAbortBeginEvt evt = new TxnAbortBeginEvt(m_tid, m_requestId, m_chained, m_replyStatus);
            s_logMgr.addEvent(evt, true);
            s_logMgr.waitForFlush(evt);

        }

        clearAckPool();

        if (m_contentMgr != null) {
            m_contentMgr.cancelMsgs();
            m_contentMgr.deleteMsgStore();
        }

        TxnAbortEvt evt;

        if (m_XAtxn) {
            evt = new GlobalTxnAbortEvt(m_tid, m_xid, m_requestId, m_chained, m_replyStatus);
        } else {
            evt = new TxnAbortEvt(m_tid, m_requestId, m_chained, m_replyStatus);
        }

        // async flush ok except on recovered prepare - guaranteed on recovery
        // except if a no dup commit begin was pending in which case it must
        // be permanently written because it may be overwritten by a
        // transaction for the same client
        if (m_state == PREPARED) {
            // abort() changes m_state only after all the events are added. The branches below
            // therefore still see the pre-abort state.
            s_logMgr.addEvent(evt, false);
        } else if (m_state == NO_DUP_COMMIT_BEG) {
            s_logMgr.addEvent(evt, true);
            s_logMgr.waitForFlush(evt);
        } else {
            s_logMgr.addEvent(evt, true);
            if (RequestContext.getXonce()) {
                s_logMgr.waitForFlush(evt);
            }
        }

        // might be executed twice since we don't do a sync of precommit event
        if (m_state != ABORTED) {
            s_txnmgr.incAbortCount();

        }

        m_state = ABORTED;

        // Wakes threads blocked in join().
        notifyAll();

        disconnectPendingParticipants();

        if (DEBUG1) {
            updateCounter();

        }
    }

    private void clearAckPool() {
        if (m_ackPool == null) {
            return;

        }

        m_ackPool.clear();
        m_ackPool = null; // release acks for gc
    }

    synchronized void precommit() throws ETxnAborted, ETxnSequenceError, InterruptedException {
        boolean logPrecommitEvent = true;
        if (DEBUG) {
            debug("precommit");

        }

        if (m_state == ABORTED) {
            // could have been async aborted while blocked on add to LogManager Q
            throw new ETxnAborted(prAccessor.getString("STR261"));

        }

        if (m_state == COMMITTED || m_state == PRECOMMITTED) {
            throw new ETxnSequenceError("precommit");

        }

        // For XA transactions, the precommit records the commit
        // decision. It is not acceptable for the transaction to be
        // still in the NEW state.
        if (m_XAtxn) {
            // An XA transaction must be ended or suspended before its commit decision can be
            // recorded. A NO_DUP_COMMIT_BEG transaction is also finalized before the record is
            // written.
            if (m_state == NEW) {
                throw new ETxnSequenceError("precommit");
            } else if (m_state == ENDED || m_state == SUSPENDED) {
                finalizeMsgsBeforeEventFlush();
            }
        }

        if (m_state == NEW) {
            finalizeMsgsBeforeEventFlush();
        }

        if (m_state == NO_DUP_COMMIT_BEG) {
            logPrecommitEvent = true;
            finalizeMsgsBeforeEventFlush();
        }

        m_requestId = RequestContext.getRequestIdAsLong();
        m_chained = RequestContext.getChained();

        TxnPrecommitEvt pce;

        if (m_XAtxn) {
            // The ack pool and persistence type are carried in the precommit record, so that
            // redoPrecommit can restore them on recovery.
            pce = new GlobalTxnPrecommitEvt(m_tid, m_xid, m_ackPool, m_msgPersistenceType, m_requestId);
        } else {
            pce = new TxnPrecommitEvt(m_tid, m_ackPool, m_msgPersistenceType, m_requestId, m_chained);
        }

        if (logPrecommitEvent == true) {
            s_logMgr.addEvent(pce, true);
            s_logMgr.waitForFlush(pce);
        }

        finalizeMsgsAfterEventFlush();

        // PRECOMMITTED is set only after the record is flushed. From this point abort() refuses,
        // and setLastMsgSeqNo starts tracking sequence numbers.
        m_state = PRECOMMITTED;
    }

    /**
     * Blocks until commit() or abort() has finished. Both call notifyAll after setting the final
     * state.
     */
    synchronized void join() throws InterruptedException {
        while (m_state != COMMITTED && m_state != ABORTED) {
            wait();

        }
    }

    synchronized void commit(boolean recommit) throws ETxnSequenceError, ETxnCommitPublishFailed, InterruptedException {
        if (DEBUG) {
            debug("commit; lastMsgSeq= " + m_lastMsgSeqPublish);

        }

        if (recommit && (debugFlags & 0x1000) > 0) {
            debug("recommitting ");

        }

        if (m_state != PRECOMMITTED) {
            throw new ETxnSequenceError("commit");

        }

        try {

            // first publish the msgs in this txn
            if (m_contentMgr != null) {
                if (DEBUG1) {
                    int count = m_contentMgr.getMsgQueue().count();
                    if (recommit && count > 0) {
                        debug("Recommitting " + count + " messages");

                    }
                }

                // Messages are committed before acks. The highest sequence number recorded during
                // PRECOMMITTED is passed along with them.
                m_contentMgr.commitMsgs(m_lastMsgSeqPublish, recommit);
            }

            // next acknowledge the msg acks in this txn
            if (m_ackPool != null) {
                if (DEBUG1) {
                    int count = m_ackPool.getCount();
                    if (recommit && count > 0) {
                        debug("Recommitting " + count + " acks");

                    }
                }

                m_ackPool.commitAcks(this);

                if (recommit) {
                    m_ackPool.markAcksRecommitted(s_txnmgr);

                }
            }
        } catch (Exception e) {
            BrokerComponent.getComponentContext().logMessage(e, 2);
            throw new ETxnCommitPublishFailed(null, e);
        }

        m_requestId = RequestContext.getRequestIdAsLong();
        m_chained = RequestContext.getChained();

        TxnCommitEvt tce;

        if (m_XAtxn) {
            tce = new GlobalTxnCommitEvt(m_tid, m_xid, m_requestId);
        } else {
            tce = new TxnCommitEvt(m_tid, m_requestId, m_chained);
        }

        // mark the commit on the TLM log; local log based txns
        // are only flushed for xonce clients, file based and XA
        // txns are always flushed

        boolean flushed = false;

        // Non-XA log-based commits wait for the flush only for xonce requests. XA and file-based
        // commits always wait.
        if (!m_XAtxn && m_msgPersistenceType != PERSIST_TYPE_FILE) {
            s_logMgr.addEvent(tce, true);

            // additional flush for xonce clients
            if (RequestContext.getXonce()) {
                s_logMgr.waitForFlush(tce);
            }

        } else {
            s_logMgr.addEvent(tce, true);
            s_logMgr.waitForFlush(tce);
            flushed = true;
        }

        s_txnmgr.incCommitCount();

        // After a flushed commit record the ack pool is cleared. Otherwise only the reference is
        // dropped, and the pool itself is left untouched.
        if (flushed) {
            clearAckPool(); // release acks for gc
        } else {
            m_ackPool = null;
        }

        if (m_contentMgr != null) {
            m_contentMgr.deleteMsgStore();

        }

        m_state = COMMITTED;

        notifyAll();

        disconnectPendingParticipants();

        if (DEBUG) {
            debug("Commit completed");

        }

        if (DEBUG1) {
            updateCounter();

        }
    }

    /**
     * @param m A Livegram including the ack handle originating from the
     *          Jms client delivery handler
     */
    void commitAckMsg(IMgram m) throws ETxnCommitPublishFailed {
        if (DEBUG) {
            debug("commit: Acknowledging " + m.getAckHandle().getTrackingNumber() + " m_owner= " + getOwner()
                    + " clientId from ack= " + m.getAckHandle().getClientID());
        }

        // When the owner is not registered, the client id in the ack handle is tried instead. -1
        // means that id has no parent. The fallback context is used only for this ack and is not
        // cached. When no context is found, the ack is skipped silently.
        IClientContext commitCC = m_ownerCtx;

        // if the ownerCC in this transaction is not valid lets try
        // to see if the one in ack header can be used
        try {
            if (m_ownerCtx == null) {
                m_ownerCtx = s_reg.getClient(getOwner());
                commitCC = m_ownerCtx;
            }
        } catch (EClientNotRegistered e) {
            long clientID = m.getAckHandle().getClientID();
            if (clientID != -1L) {
                try {
                    commitCC = s_reg.getClient(clientID);
                } catch (EClientNotRegistered ex) {
                }
            }
        }

        if (commitCC == null) {
            return;
        }

        try {
            commitCC.txnAcknowledge(m.getAckHandle().getTrackingNumber(), m);
        } catch (Exception e) {
            throw new ETxnCommitPublishFailed(null, e);
        }
    }

    void recoverAckParticipant(IMgram m) {
        s_txnmgr.registerTxnParticipant(m.getAckHandle().getClientID(), this);
    }

    /**
     * @param participantID id of a participating producer or consumer
     */
    void addParticipant(Long participantID) {
        // Duplicates are ignored, so each participant is unregistered only once when the
        // transaction ends.
        if (m_participants == null) {
            m_participants = new Vector();

        }

        synchronized (m_participants) {

            if (!m_participants.contains(participantID)) {
                m_participants.addElement(participantID);

            }
        }

        if (DEBUG) {
            debug("add " + participantID + "; $$$ m_participants=" + m_participants.toString());

        }
    }

    /**
     * @param participantID id of a participating producer or consumer
     */
    private void removeParticipant(Long participantID) {
        if (m_participants == null) {
            return;

        }

        synchronized (m_participants) {
            m_participants.removeElement(participantID);

        }

        if (DEBUG) {
            debug("remove " + participantID + "; $$$ m_participants=" + m_participants.toString());

        }
    }

    private void disconnectPendingParticipants() {
        if (m_participants == null) {
            return;

        }

        // iterate over a copy since removeParticipant removes
        // from m_participants while we loop

        Enumeration participants = ((Vector) m_participants.clone()).elements();

        while (participants.hasMoreElements()) {
            // remove the pending participant, and cleanly disconnect it
            Long pid = (Long) participants.nextElement();
            removeParticipant(pid);

            s_txnmgr.unregisterTxnParticipant(pid, this);
        }
    }

    /**
     * @param uid make sure this user owns the transaction
     */
    boolean isOwner(int uid) {
        // Only the uid part of the owner's client id is compared. Two clients of the same user
        // both count as owner.
        return AddrUtil.clientIdToUid(getOwner()) == uid;
    }

    /**
     * @param clientId make sure this user is owner or an authenticated XA transaction admin
     */
    boolean isAuthenticatedXAUser(long clientId) throws EClientNotRegistered {
        // With security off, any client may act on an XA transaction. Otherwise only the owner's
        // uid or a member of the TxnAdministrators group may.
        if (!Config.ENABLE_SECURITY) {
            return true;
        }

        if (isOwner(AddrUtil.clientIdToUid(clientId))) {
            return true;
        }

        ClientSecurityContext csc = s_reg.getClientSecurityContext(clientId);
        ProgressGroup txnAdminGroup = s_reg.getSecurityBean().getGroup("TxnAdministrators");

        return txnAdminGroup.isMember(csc.getPrincipal());
    }

    /**
     * Force txn content to disk.
     * aborts transaction on IOException
     */
    void flushMsgs()
            throws ETxnAborted, InterruptedException {
        // m_contentMgr may have been replaced with File impl
        try {
            // An IOException aborts the transaction and is rethrown as ETxnAborted.
            m_contentMgr.flushMsgs();
        } catch (IOException e) {
            synchronized (this) {
                try {
                    abort();
                } catch (ETxnSequenceError ee) {
                    throw new EAssertFailure("Error aborting transaction " + m_tid + " in flush(): " + ee, ee);
                }
                notifyAll();
                throw new ETxnAborted(e.toString());
            }
        }
    }

    private void finalizeMsgsBeforeEventFlush() throws ETxnAborted, InterruptedException {
        if (m_state == ABORTED) {
            // could have been async aborted while blocked on add to LogManager Q
            throw new ETxnAborted("finalizeTxnFile()");

        }

        try {
            if (m_contentMgr != null) {
                m_contentMgr.finalizeMsgsBeforeEventFlush();
            }

            if (CALLBACK) {
                callback("Transaction Finalized", 0, null);
            }
        } catch (IOException e) {
            // The reply status must be set before abort(), because abort() copies
            // RequestContext.getReplyStatus() into the abort event it logs.
            RequestContext.setReplyStatus((short) 4);
            try {
                abort();
            } catch (ETxnSequenceError ee) {
                BrokerComponent.getComponentContext().logMessage(ee + " in Transaction.finalizeTxnFile()", 2);
            }
            throw new ETxnAborted(e.toString());
        }
    }

    private void finalizeMsgsAfterEventFlush() {
        if (m_contentMgr != null) {
            m_contentMgr.finalizeMsgsAfterEventFlush();
        }

        if (CALLBACK) {
            callback("Transaction Finalized", 0, null);
        }
    }

    static File getTxnFileName(String prefix, int tid) {
        // The prefix is joined directly to the tid, so a prefix P and tid 42 give the file P42.
        return new File(prefix + tid);
    }

    static File getTxnFileName(int tid) {
        return getTxnFileName(Config.TXN_FILE_FULLPATH_PREFIX, tid);
    }

    synchronized void closeTxnFile() {
        if (m_contentMgr != null) {
            m_contentMgr.closeMsgStore();
        }
    }

    /**
     * While a Transaction has an in-doubt request pending
     *
     * @param tracking The in-doubt query tracking
     */
    synchronized void setInDoubtReqPending(int tracking) {

        m_inDoubtReqPending = true;
        m_inDoubtReqTracking = tracking;
    }

    /**
     * Only query the q's on behalf of a client if there is no in-doubt
     * request pending for the client
     *
     * @return The client tracking
     */
    synchronized Integer getInDoubtReqTracking() {

        // Returns null when no in-doubt request is pending.
        if (m_inDoubtReqPending) {
            return new Integer(m_inDoubtReqTracking);
        }

        return null;
    }

    /**
     * If a a disconnect occurs while waiting for the q behalf
     */
    synchronized void cancelInDoubtReq() {

        m_inDoubtReqPending = false;
    }

    synchronized void writeSyncRecord() throws ECannotFlushEvents {
        // XA is tested first. A transaction that is both XA and a channel writes an XA sync
        // record, which has no channel fields. The record is offered without waiting for a flush.
        if (isXAtransaction()) {
            s_logMgr.tryAddEvent(new GlobalTxnSyncEvt(m_tid, m_ownerUid, m_ownerAppid,
                    m_state, m_userXid, m_noDupCommitId,
                    m_noDupTimestamp,
                    m_xid, m_ackPool, m_msgPersistenceType,
                    m_requestId, m_lifespan, m_chained, m_replyStatus), false);
        } else if (isChannel()) {
            s_logMgr.tryAddEvent(new ChannelTxnSyncEvt(m_tid, m_previousTid, m_ownerUid, m_ownerAppid,
                    m_state, m_userXid, m_noDupCommitId,
                    m_noDupTimestamp, m_channelId, m_channelStatus, m_ackPool,
                    m_msgPersistenceType, m_requestId, m_lifespan, m_chained, m_replyStatus), false);
        } else {
            s_logMgr.tryAddEvent(new SyncTxnEvt(m_tid, m_previousTid, m_ownerUid, m_ownerAppid,
                    m_state, m_userXid, m_noDupCommitId,
                    m_noDupTimestamp, m_ackPool, m_msgPersistenceType,
                    m_requestId, m_lifespan, m_chained, m_replyStatus), false);
        }
    }

    // List of storage ids, waiting to be sent in window ack.
    private ArrayList m_pendingStorageAcks = null;
    // The lastly used storage id in window ack.
    private long m_lastSentStorageAck = -1;
    // the receipt tracking, waiting for storage ack.
    private long m_pendingReceiptAck = -1;
    // the lock on sending window ack, one at a time.
    private Boolean windowedAckLock = new Boolean(false);

    boolean sendStorageAcks(long[] backTrackings, boolean sendNow) {
        if (getOwnerCC() == null || !getOwnerCC().isXOnce()) {
            return false;
        }

        // Outside NEW, storage acks are discarded, but true is still returned. false is reserved
        // for owners that are not xonce.
        if (m_state != NEW) {
            if (DEBUG && backTrackings != null && backTrackings.length > 0) {
                debug("sendStorageAcks(): discarding " + backTrackings.length + " storage ack(s), ack[0] = " +
                        backTrackings[0] + ", txn state = " + m_state);
            }

            return true;
        }

        // windowedAckLock is created with new Boolean, so it is a separate object for each
        // transaction rather than the shared Boolean.FALSE. Each transaction therefore locks only
        // its own window ack state.
        synchronized (windowedAckLock) {
            if (m_pendingStorageAcks == null) {
                m_pendingStorageAcks = new ArrayList();
            }
            if (backTrackings != null && backTrackings.length > 0) {
                if (DEBUG) {
                    StringBuffer ackList = new StringBuffer();
                    for (int i = 0; i < backTrackings.length; i++) {
                        ackList.append(backTrackings[i] + "\t");
                    }
                    debug("sendStorageAcks(): adding " + backTrackings.length + " storage ack(s) to pending storage ack list" +
                            ", ack(s) = " + ackList.toString());
                }
                for (int i = 0; i < backTrackings.length; i++) {
                    m_pendingStorageAcks.add(new Long(backTrackings[i]));
                    // A storage ack settles the receipt ack with the same tracking number, so that
                    // tracking is removed from the receipts still waiting.
                    m_receiptAcksPendingStorageAck.remove(Long.valueOf(backTrackings[i]));
                }
            }
            if (m_pendingStorageAcks.isEmpty()) {
                return true;
            }
            // remove all acks up to and including the last sent one
            int index = -1;
            // Drops every pending storage ack up to and including the last one already sent. For
            // example, pending [5, 6, 7] with last sent 6 leaves [7]. Nothing is dropped when the
            // last sent value is not in the list.
            if ((index = m_pendingStorageAcks.indexOf(new Long(m_lastSentStorageAck))) != -1) {
                m_pendingStorageAcks.subList(0, ++index).clear();
            }
            if (m_pendingStorageAcks.isEmpty()) {
                return true;
            }
            if (sendNow) {
                // When the incoming array has exactly as many entries as the pending list, it is
                // sent as given. Otherwise the pending list is drained into a new array. count is
                // at least 1 here because the empty case returned above.
                long[] storageTrackings = backTrackings;
                if (storageTrackings == null) {
                    storageTrackings = new long[0];
                }
                int count = m_pendingStorageAcks.size();
                if (storageTrackings.length != count) {
                    storageTrackings = new long[count];
                    for (int i = 0; i < count; i++) {
                        storageTrackings[i] = ((Long) m_pendingStorageAcks.remove(0)).longValue();
                    }
                }
                m_lastSentStorageAck = storageTrackings[count - 1];
                // The held receipt ack goes out together with these storage acks and is reset to
                // -1. This lets sendReceiptAcks accept the next message.
                long pendingReceiptAck = m_pendingReceiptAck;
                m_pendingReceiptAck = -1;
                if (DEBUG) {
                    debug("sendStorageAcks(): sending window ack, receipt ack tracking = " + pendingReceiptAck +
                            ", storage ack tracking = " + m_lastSentStorageAck +
                            ", total storage ack count = " + storageTrackings.length);
                }
                m_ownerCtx.getWindowAckManager().sendWindowAck(m_tid,
                        pendingReceiptAck,
                        storageTrackings);
            }
            return true;
        }
    }

    void checkForGoodTxnFileContent() {
        TxnContentMgrFile cmgr = new TxnContentMgrFile(this);
        boolean validFileContent = false;

        try {
            // Any exception while loading counts as invalid content. The store is then deleted and
            // the persistence type reset to NONE.
            validFileContent = cmgr.load();
        } catch (Exception e) {
        }

        if (validFileContent) {
            m_msgPersistenceType = PERSIST_TYPE_FILE;
            m_contentMgr = cmgr;
        } else {
            cmgr.deleteMsgStore();
            m_msgPersistenceType = PERSIST_TYPE_NONE;
        }
    }

    static {
        // load message protection protocol via properties files
        try {
            // If the cipher suite cannot be loaded, the failure is logged and s_mp stays null.
            s_mp = AbstractCipherSuite.getNewMessageProtectionInstance();
        } catch (ClassNotFoundException ex) {
            BrokerComponent.getComponentContext().logMessage(ex, 2);
        } catch (IllegalAccessException ex) {
            BrokerComponent.getComponentContext().logMessage(ex, 2);
        } catch (InstantiationException ex) {
            BrokerComponent.getComponentContext().logMessage(ex, 2);
        }
    }

    // List of receipt acks that send by broker but storage ack have not been received.
    private List<Long> m_receiptAcksPendingStorageAck = Collections.synchronizedList(new ArrayList<Long>());

    List<Long> getReceiptAcksPendingStorageAck() {
        return m_receiptAcksPendingStorageAck;
    }

    void clearReceiptAcksPendingStorageAck() {
        m_receiptAcksPendingStorageAck.clear();
    }

    private boolean sendReceiptAcks(long receiptTracking, int msgSize) throws ETxnAborted {
        if (getOwnerCC() == null || !getOwnerCC().isXOnce()) {
            return false;
        }

        m_ownerCtx.getWindowAckManager().receivedTxnMsg(m_tid, receiptTracking);

        m_receiptAcksPendingStorageAck.add(receiptTracking);
        synchronized (windowedAckLock) {
            // Only one receipt ack may be held back at a time. A second message that arrives while
            // one is pending aborts the transaction.
            if (m_pendingReceiptAck != -1) {
                throw new ETxnAborted("Message " + receiptTracking + " received while receipt ack " +
                        m_pendingReceiptAck + " pending");
            }
            // The receipt ack is held back when this message would overflow the memory queue. For
            // example, with a buffer of 1000, a queue of 900 and a 200-byte message, 1100 exceeds
            // the buffer, so the ack waits for storage acks. sendStorageAcks sends it later and
            // resets the field to -1.
            if (m_contentMgr.getMemoryQsize() + msgSize > getBufferSize()) {
                if (DEBUG) {
                    debug("sendReceiptAcks(" + receiptTracking + "): receipt ack pending txn buffer flush");
                }
                // save the receipt ack tracking, cannot send it until the storage acks arrive.
                m_pendingReceiptAck = receiptTracking;
                return true;
            }
            if (m_pendingStorageAcks == null || m_pendingStorageAcks.isEmpty()) {
                if (DEBUG) {
                    debug("sendReceiptAcks(" + receiptTracking + "): sending window ack, no storage available");
                }
                // cannot send the storage ack, don't have it yet. just send null.
                m_ownerCtx.getWindowAckManager().sendWindowAck(m_tid,
                        receiptTracking,
                        null);
                return true;
            }

            int count = m_pendingStorageAcks.size();
            long[] storageTrackings = new long[count];
            for (int i = 0; i < count; i++) {
                storageTrackings[i] = ((Long) m_pendingStorageAcks.remove(0)).longValue();
            }
            // save the last used storage tracking.
            m_lastSentStorageAck = storageTrackings[count - 1];

            if (DEBUG) {
                debug("sendReceiptAcks(" + receiptTracking + "): sending window ack, storage ack tracking = " + m_lastSentStorageAck +
                        ", total storage ack count = " + storageTrackings.length);
            }

            m_ownerCtx.getWindowAckManager().sendWindowAck(m_tid,
                    receiptTracking,
                    storageTrackings);
            return true;
        }
    }

    void redoPrepare(TxnPrepareEvt evt, boolean cloneAcks) {
        m_userXid = evt.getUserXid();
        m_prepTime = evt.getTime();

        if (cloneAcks && evt.getTxnAckPool() != null) {
            m_ackPool = evt.getTxnAckPool().makeCopy(m_tid);
        } else {
            m_ackPool = evt.getTxnAckPool();
        }

        // The txn msgs will be in the caller's log if in LOG mode,
        // else they will be in the caller's bd if in FILE mode
        m_msgPersistenceType = evt.getPersistenceType();

        // restoring state here ensures reuse of any
        // preserved msgStore file is discarded on commit or timeout
        m_state = PREPARED;

        if ((debugFlags & 0x1000) > 0) {
            debug("redoPrepare; persistType= " + m_msgPersistenceType);

        }
    }

    void redoJoin(GlobalTxnJoinEvt evt) {
        // restoring state here ensures reuse of any
        // preserved msgStore file is discarded on commit or timeout
        m_state = NEW;
        m_requestId = evt.getRequestId();

        if ((debugFlags & 0x1000) > 0) {
            debug("redoJoin");

        }
    }

    void redoSuspend(GlobalTxnSuspendEvt evt) {
        // restoring state here ensures reuse of any
        // preserved msgStore file is discarded on commit or timeout
        m_state = SUSPENDED;
        m_requestId = evt.getRequestId();

        if ((debugFlags & 0x1000) > 0) {
            debug("redoSuspend");

        }
    }

    void redoResume(GlobalTxnResumeEvt evt) {
        // restoring state here ensures reuse of any
        // preserved msgStore file is discarded on commit or timeout
        m_state = NEW;
        m_requestId = evt.getRequestId();

        if ((debugFlags & 0x1000) > 0) {
            debug("redoResume");

        }
    }

    void redoEnd(GlobalTxnEndEvt evt) {
        // restoring state here ensures reuse of any
        // preserved msgStore file is discarded on commit or timeout
        m_state = ENDED;
        m_requestId = evt.getRequestId();

        if ((debugFlags & 0x1000) > 0) {
            debug("redoEnd");

        }
    }

    void redoPrecommit(TxnPrecommitEvt evt, boolean cloneAcks) {
        if (cloneAcks && evt.getTxnAckPool() != null) {
            m_ackPool = evt.getTxnAckPool().makeCopy(m_tid);
        } else {
            m_ackPool = evt.getTxnAckPool();
        }

        m_msgPersistenceType = evt.getPersistenceType();

        m_requestId = evt.getRequestId();
        m_chained = evt.getChained();

        m_state = PRECOMMITTED;

        if ((debugFlags & 0x1000) > 0) {
            debug("redoPrecommit; persistType= " + m_msgPersistenceType);

        }
    }

    void redoCommit(TxnCommitEvt evt) {
        // If the TX had been in FILE mode, then we must refer to the TxnMsgs
        // via their content manager. So the content manager is initialized here
        // even in the commit case
        initContentMgr();


        if (m_contentMgr != null) {
            m_contentMgr.deleteMsgStore();

        }

        clearAckPool();

        // restoring state here ensures reuse of any
        // preserved msgStore file is discarded on commit or timeout
        m_requestId = evt.getRequestId();
        m_chained = evt.getChained();
        m_state = COMMITTED;

        if ((debugFlags & 0x1000) > 0) {
            debug("redoCommit; persistType= " + m_msgPersistenceType + " contentMgr= " + m_contentMgr);

        }
    }

    void redoAbort(TxnAbortEvt evt) {
        // Both the log and the file stores are deleted, because either may hold this transaction's
        // content during recovery. undo() does the same.
        TxnContentMgr contentMgr = new TxnContentMgrLog(this);
        contentMgr.deleteMsgStore();
        contentMgr = new TxnContentMgrFile(this);
        contentMgr.deleteMsgStore();

        // clear the acks
        clearAckPool();

        m_state = ABORTED;
        m_requestId = evt.getRequestId();
        m_chained = evt.getChained();
        m_replyStatus = evt.getReason();

        if ((debugFlags & 0x1000) > 0) {
            debug("redoAbort; ");

        }
    }

    void redoAbortBegin(TxnAbortBeginEvt evt) {
        if ((debugFlags & 0x1000) > 0) {
            debug("RedoAbortBegin ");

        }

        m_state = ABORTED;
        m_requestId = evt.getRequestId();
        m_chained = evt.getChained();
        m_replyStatus = evt.getReason();
        m_state = ABORTED;
    }

    void undo() {

        if ((debugFlags & 0x1000) > 0) {
            debug("Undoing ");

        }

        TxnContentMgr contentMgr = new TxnContentMgrLog(this);
        contentMgr.deleteMsgStore();
        contentMgr = new TxnContentMgrFile(this);
        contentMgr.deleteMsgStore();
    }

    /**
     * clear transient state after recovery
     * called on both active and passive
     */
    void initializeRuntimeState() {
        // A recovered transaction with no type gets one here, so initContentMgr always builds a
        // manager for it.
        if (m_msgPersistenceType == PERSIST_TYPE_NONE) {
            if (!ENABLE_PERSISTENCE_IN_LOG) {
                m_msgPersistenceType = PERSIST_TYPE_FILE;
            } else {
                m_msgPersistenceType = PERSIST_TYPE_LOG;
            }
        }

        initContentMgr();

        // The owner is registered as a participant first. The participants named in the ack pool
        // follow.
        s_txnmgr.registerTxnParticipant(m_owner, this);

        if (m_ackPool != null) {
            // may be null if recovery truncated the log between
            // the sync and prepare event for the txn
            m_ackPool.recoverParticipants(this);
        }
    }

    synchronized void writeAdminInfo(DataOutput out) throws IOException {
        out.writeInt(m_tid);
        // A null user xid is written as an empty string. The field order must match whatever reads
        // this record.
        String xid = (m_userXid == null) ? "" : m_userXid;
        out.writeUTF(xid);
        out.writeUTF(m_ownerUid);
        out.writeUTF(m_ownerAppid);
        out.writeLong(m_prepTime);
    }


    /**
     * @param transactionId Unique (for all time) transaction Id, which allows to resolve commit state in the event of failure
     * @param channelId     used when the session on which the transaction was started, is a channel session
     */
    synchronized void startNoDupCommit(String transactionId, long noDupTimestamp, boolean isChannel, int channelStatus,
                                       String channelId, long lifespan, long requestId, boolean chained) {
        // There is no state check here. Any current state is replaced by NO_DUP_COMMIT_BEG, and
        // undoNoDupCommitBegin returns it only to NEW.
        m_noDupCommitId = transactionId;
        m_state = NO_DUP_COMMIT_BEG;
        m_noDupTimestamp = noDupTimestamp;
        m_isChannel = isChannel;
        m_channelStatus = channelStatus;
        m_channelId = channelId;

        m_lifespan = lifespan;
        m_requestId = requestId;
        m_chained = chained;
    }

    synchronized void undoNoDupCommitBegin() throws ETxnSequenceError {
        if (m_state != NO_DUP_COMMIT_BEG) {
            throw new ETxnSequenceError("undoNoDupCommitBegin");
        }

        m_state = NEW;
    }

    synchronized long getNoDupTimestamp() {
        return m_noDupTimestamp;
    }

    // IMonitoredObject implemntation
    public synchronized long getExpirationTime() {
        // For example, last activity at 1000000 ms with a 600000 ms timeout expires at 1600000 ms.
        return m_lastActiveTime + m_idleTimeOut;
    }

    public void timeOutExpired() throws InterruptedException {
        s_txnmgr.addTimeOutOp(this);
    }

    public void setDoNotReplicateLive(boolean doNotReplicateLive) {
        m_doNotReplicateLive = doNotReplicateLive;
    }

    public boolean getDoNotReplicateLive() {
        return m_doNotReplicateLive;
    }

    /**
     * Replicates the txn content via the content manager.
     */
    public synchronized void replicateFile() throws IOException {
        // The do-not-replicate flag is cleared even when there is no content manager.
        if (m_contentMgr != null) {
            m_contentMgr.replicate();
        }

        // clear the do-not-replicate flag
        setDoNotReplicateLive(false);
    }

    private void initContentMgr() {
        if (m_msgPersistenceType == PERSIST_TYPE_NONE) {
            return;

        }

        if (m_msgPersistenceType == PERSIST_TYPE_LOG) {

            // An existing manager is kept. Only a missing one is created for the current type.
            if (m_contentMgr == null) {
                m_contentMgr = new TxnContentMgrLog(this);

            }
        } else if (m_msgPersistenceType == PERSIST_TYPE_FILE) {

            if (m_contentMgr == null) {
                m_contentMgr = new TxnContentMgrFile(this);

            }
        } else {
            throw new EAssertFailure("Undefined content mgr");

        }
    }

    byte getPersistenceType() {
        return m_msgPersistenceType;

    }

    private boolean DEBUG1;

    private void updateCounter() {
        if (DEBUG1) {
            tx_tot++;

            if (m_msgPersistenceType == PERSIST_TYPE_FILE) {
                type_file++;
            }

            if (m_msgPersistenceType == PERSIST_TYPE_LOG) {
                type_log++;
            }

            if (m_msgPersistenceType == PERSIST_TYPE_NONE) {
                type_none++;
            }

            // Totals are printed once every 1000 counted transactions.
            if ((tx_tot % 1000) == 0) {
                debug("TotTx= " + tx_tot + " PersistLog= " + type_log + " PersistFile= " + type_file + " PersistNone= " + type_none);
            }
        }
    }
}
