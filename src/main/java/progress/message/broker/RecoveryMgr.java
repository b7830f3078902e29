package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.ws.rm.common.RMManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import progress.message.broker.gs.GSSubscribeEvt;
import progress.message.broker.gs.GSVirtualClock;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.db.EDatabaseException;
import progress.message.dbsc.data.IDbQMsgData;
import progress.message.ft.ReplicationReader;
import progress.message.msg.IBrokerHandle;
import progress.message.msg.IMgram;
import progress.message.util.ArrayUtil;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.util.IndexedList;
import progress.message.util.LongHashTable;
import progress.message.util.QueueUtil;
import progress.message.util.server.ByteBufferInputStream;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.FastVector;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectFilter;
import progress.message.zclient.SessionConfig;

/**
 * Holds one RecoveryMetaState at a time as the target of replayed events. The flags m_inSync and
 * m_hasValidSync decide whether an event's effect is applied at once or buffered, and whether
 * recovery may finish. The redo methods are public so that each LogEvent's redo can call back into
 * them while LogReader or ReplicationReader drives the read through EventListenerImpl.
 */
public final class RecoveryMgr extends DebugObject {

    /** Message String to be used in log mismatch Errors */
    private static final String COMN_MSG = prAccessor.getString("STR240");
    /**
     * Each mismatch message appends the shared COMN_MSG text to its own localized string. readLog
     * chooses one of the four according to how the stored security mode differs from the Config
     * security settings.
     */
    private static final String SECLOG_MISMATCH = prAccessor.getString("STR241") + COMN_MSG;
    private static final String SECQOPLOG_MISMATCH = prAccessor.getString("STR242") + COMN_MSG;
    private static final String SECNOQOPLOG_MISMATCH = prAccessor.getString("STR243") + COMN_MSG;
    private static final String LOG_MISMATCH = prAccessor.getString("STR244") + COMN_MSG;

    /**
     * reference to the stores for recovered messages etc.
     */
    private AgentRegistrar m_reg;
    /**
     * Log file from the registrar's log manager. LogReader reads it in redoLog, and its sequence
     * numbers are synced after a successful log recovery.
     */
    private LogFile m_log;
    /**
     * The transaction manager and the database are fetched when processEvents starts, not in the
     * constructor. Redo methods that use them, such as redoGuarMsg calling setRecoveredTxSeqno,
     * therefore assume processing has already begun.
     */
    private TransactionMgr m_txnmgr;
    private BrokerDatabase m_db;
    /**
     * Savers used to delete pub/sub and queue messages from persistent storage as acks and deletes
     * are replayed. The queue saver also stores undelivered queue bodies in
     * finishQMessageRecovery.
     */
    private MsgSaver m_msgSaver;
    private QueueMsgSaver m_queueMsgSaver;

    /**
     * True while replaying the replication stream. It makes RecoveredGuarMsg clone unflushed
     * events, makes queue message bodies call saveMemory, and is passed as the forceDelete flag
     * when the old tracking of a moved queue message is acked.
     */
    private boolean m_replicating;
    /**
     * True between a sync begin and a sync end. While it is set, most redo methods append their
     * effect to a buffer in m_metaState instead of applying it, and endSyncpoint or
     * performPartialSyncpoint replays those buffers later.
     */
    private boolean m_inSync;
    /**
     * Becomes true when endSyncpoint completes a sync, and is set at the start of redoLog when the
     * log is read from its beginning. Both read paths fail startup with STR248 if it is still
     * false once reading is done.
     */
    private boolean m_hasValidSync;

    /**
     * Taken from the 0x40 bit of debugFlags in the constructor. It guards the summary and progress
     * debug output, while DEBUG guards the per-message output.
     */
    private boolean DEBUG1;

    // Processor that drives recovery from either the replication stream or the log
    private IEventProcessor m_eventProcessor = null;

    /**
     * DBQMsgs instance reading all QueueMessage ids from db table.
     */
    private IDBQMsgs m_dbQMsgs;

    /**
     * Set only on the replication path. When it is non-null, redoClientAck sends its deletes to
     * this tracker instead of to m_msgSaver.
     */
    private IPubSubDeleteTracker m_pubSubDeleteTracker = null;

    /**
     * State that the redo methods currently write to. beginSyncpoint replaces it with a fresh
     * instance, and clearMetaState sets it to null.
     */
    private RecoveryMetaState m_metaState = new RecoveryMetaState();

    // before entering syncpoint, copy meta state to backup and create new one
    private RecoveryMetaState m_backupMetaState;

    /**
     * GuarMsgEvts of batched publishes whose wrapper event had no guaranteed recipients.
     * redeliverMsgs collects them, each with a tracker, and redeliverPostponedMsgs sends them
     * later.
     */
    private Vector m_postponedGuars;
    /**
     * Recovered, undelivered, non-transacted, non-temporary queue messages grouped by queue name.
     * finishQMessageRecovery fills it, and getRecoveredQueueSet exposes it.
     */
    private RecoveredQueueSet m_recoveredQueues;

    /**
     * Bundle of the collections filled during replay. The synced collections (m_guars, m_recQMsgs,
     * m_tempQueues, m_groupAllocations) take effects directly. The buffers (nonsync guars and
     * queue messages, acks, deliveries, sends and temp queue events) are only appended to while
     * m_inSync is set, and the restore methods below replay them.
     */
    private class RecoveryMetaState {
        /**
         * Recovered pub/sub messages indexed by log sequence number. Entries are added with
         * appendNoDup or appendNoDupOrReplace, and are removed once nothing more is pending for
         * them.
         */
        IndexedList m_guars;
        Vector m_postponedGuars;

        IndexedList m_nonsyncGuars;
        ArrayList m_nonsyncProxyDoubtResolvedEvts;
        Vector m_clientAcks;
        Vector m_deliveries;
        Vector m_IBGuarAcks;
        /**
         * Delivery list events seen during a sync whose message was not recovered yet, keyed by
         * tracking. splitPubSubBatch looks them up, and endSyncpoint replaces the map with an
         * empty one.
         */
        HashMap m_deliveryLists; // only used inside resync

        //Below: queue messages
        TreeMap m_recQMsgs;    //key= Tracking, value=RecoveredQMsg objects
        /**
         * Both queue message maps use Long tracking keys in a TreeMap, so iteration always follows
         * ascending tracking order.
         */
        TreeMap m_nonsyncQMsgs; //key= Tracking, value=RecoveredQMsg objects
        RecoveredQueueSet m_recoveredQueues;
        Vector m_qAcks;
        Vector m_GRGuarAcks;

        /**
         * m_qMsgSendIds and m_qMsgSends are parallel vectors. Element i of each forms one pair of
         * tracking and receiver cid, buffered by redoQueueMsgSend.
         */
        Vector m_qMsgSendIds;
        Vector m_qMsgSends;

        /**
         * Set only by the log processor's redoDurableStats and read by recoverDurableStats. It
         * stays null on the replication path.
         */
        ArrayList m_durableStats = null;

        /**
         * Temporary queues per client: it maps a client id to a HashMap from queue name to
         * TempQueueData.
         */
        LongHashTable m_tempQueues;
        LinkedList m_nonsyncTempQueueEvt;

        /**
         * One GroupXOnceMsgAllocationTracker per group id, rebuilt from allocation events and
         * handed to group subscription contexts in redeliverMsgs.
         */
        LongHashTable m_groupAllocations;

        /**
         * Creates every collection except m_postponedGuars, m_recoveredQueues and m_durableStats,
         * which stay null in this inner state.
         */
        RecoveryMetaState() {
            m_guars = new IndexedList();
            m_deliveryLists = new HashMap();
            m_recQMsgs = new TreeMap();
            m_tempQueues = new LongHashTable();

            m_nonsyncGuars = new IndexedList();
            m_deliveries = new Vector();
            m_IBGuarAcks = new Vector();
            m_clientAcks = new Vector();
            m_qAcks = new Vector();
            m_nonsyncQMsgs = new TreeMap();
            m_nonsyncProxyDoubtResolvedEvts = new ArrayList();
            m_GRGuarAcks = new Vector();
            m_qMsgSendIds = new Vector();
            m_qMsgSends = new Vector();
            m_nonsyncTempQueueEvt = new LinkedList();
            m_groupAllocations = new LongHashTable();
        }

        /**
         * this method performs the ncessary steps when a partial synpoint has been received
         * @param backupMetaState the backup created when the first sync occurred
         */
        public void performPartialSyncpoint(RecoveryMetaState backupMetaState) {
            //check if backupMetaState has been created
            if (backupMetaState != null) {

                // we will be salvaging the current occurrence of guracks
                m_metaState.m_guars = backupMetaState.m_guars;

                // restore all non thread safe objects re-initialized variables
                restoreNonSyncGuars();
                // Used when the replication stream ends inside a sync. The guars from before the
                // sync, taken from the backup, replace the partly synced ones, and every effect
                // buffered since the sync began is replayed onto them. The caller has already
                // cleared m_inSync, so these redo calls apply their effects directly instead of
                // buffering them again.
                restoreClientAcks();
                restoreProxyDoubtResolved();
                restoreDeliveries();
                restoreGuarAckDone();

                // we will be salvaging the current occurrence of queue messages
                m_metaState.m_recQMsgs = backupMetaState.m_recQMsgs;

                // Temporary queues are also taken from the backup. restoreNonSyncTempQueues below
                // then replays the buffered creation and deletion events onto them.
                m_metaState.m_tempQueues = backupMetaState.m_tempQueues;

                // restore all non thread safe objects re-initialized variables
                restoreNonSyncQueueMsgs();
                restoreQMsgAcked();
                restoreGuarQAckDone();
                restoreQMsgSends();
                restoreNonSyncTempQueues();
            }
        }

        /**
         * Moves each buffered guaranteed message into m_guars through appendNoDupOrReplace. A
         * batched-publish entry that carries recipients can therefore fill in the delivery info of
         * an existing entry instead of adding a second one.
         */
        public void restoreNonSyncGuars() {
            Enumeration enu = m_nonsyncGuars.elements();
            while (enu.hasMoreElements()) {
                RecoveredGuarMsg rgm = (RecoveredGuarMsg) enu.nextElement();
                // Entries whose event reports splitBatch() are skipped, so only entries without
                // that flag are moved.
                if (rgm.getEvent().splitBatch())  //don't restore batch split submessages to avoid duplication!
                    continue;
                appendNoDupOrReplace(rgm, m_guars);
            }
        }

        /**
         * Replays the buffered client acks from last to first through redoClientAck. With m_inSync
         * cleared, each ack removes or updates its entry in m_guars.
         */
        public void restoreClientAcks() {
            for (int i = m_clientAcks.size() - 1; i >= 0; i--)
                redoClientAck((ClientAckEvt) m_clientAcks.elementAt(i));
        }

        /**
         * Proxy doubt resolutions are replayed in arrival order, unlike the acks and deliveries,
         * which are replayed newest first.
         */
        public void restoreProxyDoubtResolved() {
            for (int i = 0; i < m_nonsyncProxyDoubtResolvedEvts.size(); i++) {
                redoProxyDoubtResolved((ProxyDoubtResolvedEvt) m_nonsyncProxyDoubtResolvedEvts.get(i));
            }
        }

        /**
         * Replays delivered trackings from the end of the vector. redoMsgDelivered may remove the
         * matching m_guars entry for each one.
         */
        public void restoreDeliveries() {
            for (int i = m_deliveries.size() - 1; i >= 0; i--) //need to delete the GuarMsgEvt with the highest sequence number
                redoMsgDelivered(((Long) m_deliveries.elementAt(i)).longValue());
        }

        /**
         * Replays buffered guaranteed-ack completions, newest first, through redoGuarAckDone,
         * which may remove entries that are already delivered.
         */
        public void restoreGuarAckDone() {
            for (int i = m_IBGuarAcks.size() - 1; i >= 0; i--)
                redoGuarAckDone(((Long) m_IBGuarAcks.elementAt(i)).longValue());
        }

        /**
         * Copies the buffered queue messages into m_recQMsgs and keeps any entry already stored
         * under the same tracking. It returns how many were examined, including skipped ones: 5
         * buffered with 2 already present returns 5 and adds 3.
         */
        public int restoreNonSyncQueueMsgs() {
            Iterator iter = m_nonsyncQMsgs.values().iterator();
            int count = 0;
            while (iter.hasNext()) {
                count++;
                RecoveredQMsg rqm = (RecoveredQMsg) iter.next();
                Long tracking = new Long(rqm.getTracking());
                if (!m_recQMsgs.containsKey(tracking)) //skip queue msgs that were split out of a batch
                    m_recQMsgs.put(tracking, rqm);
            }
            return count;
        }

        /**
         * Replays each buffered SyncQAck through redoQueueMsgAcked with its stored hasDelete and
         * forceDelete flags, newest first.
         */
        public void restoreQMsgAcked() {
            for (int i = m_qAcks.size() - 1; i >= 0; i--) {
                SyncQAck ack = (SyncQAck) m_qAcks.elementAt(i);
                redoQueueMsgAcked(ack.m_tracking, ack.m_hasDelete, ack.m_forceDelete);
            }
        }

        /**
         * Replays the buffered queue guaranteed-ack completions, newest first, through
         * redoGuarQAckDone.
         */
        public void restoreGuarQAckDone() {
            for (int i = m_GRGuarAcks.size() - 1; i >= 0; i--)
                redoGuarQAckDone(((Long) m_GRGuarAcks.elementAt(i)).longValue());
        }

        /**
         * Pairs index i of m_qMsgSendIds (the tracking) with index i of m_qMsgSends (the receiver
         * cid). The loop is bounded by m_qMsgSends' size, so it relies on redoQueueMsgSend always
         * adding to both vectors together.
         */
        public void restoreQMsgSends() {
            for (int i = m_qMsgSends.size() - 1; i >= 0; i--)
                redoQueueMsgSend(((Long) m_qMsgSendIds.elementAt(i)).longValue(), ((Long) m_qMsgSends.elementAt(i)).longValue());
        }

        /**
         * Invokes each buffered temp queue event's redo with this manager, in the order buffered.
         * Keeping that order means a deletion is applied after the creation it follows.
         */
        public void restoreNonSyncTempQueues() {
            Iterator iter = m_nonsyncTempQueueEvt.iterator();
            while (iter.hasNext()) {
                LogEvent evt = (LogEvent) iter.next();
                evt.redo(RecoveryMgr.this);
            }
        }

    }

    RecoveredQueueSet getRecoveredQueueSet() {
        return m_recoveredQueues;
    }

    /**
     * Takes the log file and both message savers from the registrar at once. The transaction
     * manager and database are left for processEvents. A processorType of 1 selects replication
     * recovery, and any other value selects log recovery.
     */
    RecoveryMgr(AgentRegistrar reg, short processorType) {
        super(DebugState.GLOBAL_DEBUG_ON ? "RecoveryMgr" : null);
        DEBUG1 = (debugFlags & 0x40) > 0;
        m_reg = reg;
        m_log = reg.getLogManager().getLogFile();
        m_msgSaver = reg.getMsgSaver();
        m_queueMsgSaver = reg.getQueueMsgSaver();
        m_postponedGuars = new Vector();
        m_recoveredQueues = new RecoveredQueueSet();
        setRecoveryProcessor(processorType);
    }

    private void setRecoveryProcessor(short processorType) {
        if (processorType == 1) {
            m_eventProcessor = new RecoveryReplicationProcessor();
        } else {
            m_eventProcessor = new RecoveryLogProcessor();
        }
    }

    public IEventProcessor getEventProcessor() {
        return m_eventProcessor;
    }

    /**
     * Event processor for a standby reading the replication stream. Sync begin and end are first
     * passed to the standby's queue-message id set, delete tracker and subscription-delete
     * manager, and subscriptions are processed with onStandby true.
     */
    class RecoveryReplicationProcessor implements IEventProcessor {

        public boolean recoveredFromLog() {
            return false;
        }

        /**
         * Invoked on startup; kicks off recovery from the replication stream.
         */
        public long processEvents() throws EStartupFailure {
            // Set before reading, so every redo method called during the read sees replication
            // mode.
            m_replicating = true;
            return readReplicationStream();
        }

        /**
         * reads the replication stream to recover messages.
         */
        long readReplicationStream() throws EStartupFailure {

            // Returns the next sequence number to use: the higher of the listener's highest
            // nextSeqNum and the database's startup max id plus one. It returns -1 if the reader
            // reports an incomplete recovery, and any failure becomes EStartupFailure.
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STARTING_REPLICATION"),
                    3);

            m_txnmgr = m_reg.getTransactionMgr();
            m_db = m_reg.getBrokerDatabase();

            // On the standby, the queue message id set comes from the replication demultiplexer.
            // The log path builds a LogRecoveryDBQMsgs from the database instead.
            m_dbQMsgs = m_reg.getReplicationManager().getReplicationDemultiplexer().getStandbyDBQMsgs();

            if (DEBUG1) {
                debug("Read " + m_dbQMsgs.size() + " QueueMessage ids from db");
            }

            m_pubSubDeleteTracker = m_reg.getReplicationManager().getReplicationDemultiplexer().getPubSubDeleteTracker();

            try {
                // Nonpersistent queue messages are deleted from the database before replay starts.
                // A database error here aborts startup with STR281.
                int count = m_db.getIPtpDBQ().deleteNonpersistentQMsgs();
                if (DEBUG1)
                    debug("Deleted " + count + " nonpersistent QueueMessages from db");
            }
            catch (EDatabaseException e) {
                throw new EStartupFailure(prAccessor.getString("STR281") + e);
            }

            // The listener records the last location and the highest next sequence number, and
            // redoes each event as it is read.
            EventListenerImpl readListener = new EventListenerImpl();
            long retval = 0L;
            try {

                ReplicationReader replReader = new ReplicationReader(readListener);
                if (DEBUG1)
                    debug("Starting to read log event stream; m_inSync= " + m_inSync + " m_hasValidSync= "
                            + m_hasValidSync);
                // Every replayed event reaches a redo method of this class during this call. The
                // boolean result tells whether the stream was read to a complete recovery.
                boolean completeRecovery = replReader.read();
                if (DEBUG1)
                    debug("Finished reading log event steam; completeRecovery= " + completeRecovery
                            + " m_inSync= " + m_inSync + " m_hasValidSync= " + m_hasValidSync);

                // An incomplete read returns -1 at once, skipping the resolution and fixup steps
                // below.
                if (!completeRecovery)
                    return -1;

                // event listener/demultiplexer (re)synced during recovery so ensure everything
                // is consistent at this point
                m_reg.getLogManager().flush();

                m_db.setFailoverInitialValues();

                // Perform Partial SyncPoint
                if (m_hasValidSync && m_inSync) {
                    if (DEBUG1)
                        debug("Performing partial syncpoint; setting m_inSync= false ");
                    // The stream ended inside a sync. Clearing m_inSync first makes the restore
                    // calls in performPartialSyncpoint apply their events directly, and the backup
                    // is released afterwards.
                    m_inSync = false;
                    m_metaState.performPartialSyncpoint(m_backupMetaState);
                    if (DEBUG1)
                        debug("Completed partial syncpoint");
                    m_backupMetaState = null;
                }

                // Startup fails unless at least one sync end was read. A partial syncpoint alone
                // never sets m_hasValidSync, because only endSyncpoint does.
                if (!m_hasValidSync) {
                    String message = prAccessor.getString("STR248");
                    throw new EStartupFailure(message);
                }

                // The order matters: transacted queue and pub/sub messages are resolved before
                // finishRecovery, queue messages are then reconciled with the database, and client
                // fixups come last.
                resolveQMessageTxState();

                resolvePubSubTxState();

                if (DEBUG1)
                    debug("readReplicationStream: calling txnmgr.finishRecovery");
                int txcount = m_txnmgr.finishRecovery();
                if (DEBUG1)
                    debug("readReplicationStream: completed txnmgr.finishRecovery: numRecoveredTransactions= "
                            + txcount);

                finishQMessageRecovery();

                // Make sure all clients are properly fixed up after recovery;
                // perform fixups in a single place
                if (DEBUG1)
                    debug("Calling m_reg.fixupClientsAfterRecovery()");

                m_reg.fixupClientsAfterRecovery();

            } catch (Exception e) {
                // Any exception from the read or the resolution steps, including the
                // EStartupFailure thrown above, is logged and rewrapped as EStartupFailure with
                // STR249.
                BrokerComponent.getComponentContext().logMessage(e, 2);
                throw new EStartupFailure(prAccessor.getString("STR249") + e);
            }
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("REPLICATION_COMPLETE"), 3);

            retval = readListener.getNextSeqNum();
            // For example, a log next sequence of 500 and a database startup max id of 700 give
            // 701. The larger of the two values is returned.
            long dbMaxId = m_db.getStartupMaxIdUsed() + 1L;
            if (DEBUG)
                debug("NextSeqNo (DB)= " + dbMaxId + " NextSeqNo (Log)= " + retval);
            if (dbMaxId > retval)
                retval = dbMaxId;

            if (DEBUG1)
                debug("Returning from processEvents; NextSeqNo= " + retval);
            return retval;

        }

        /**
         * Durable stats are not kept on the standby path, so recoverDurableStats later finds
         * m_durableStats null and does nothing.
         */
        public void redoDurableStats(ArrayList stats) {
            // nothing to do when replicating
        }

        /**
         * Each standby helper is told of the sync begin before beginSyncpoint backs up the meta
         * state and starts buffering.
         */
        public void redoSyncBegin() {
            m_reg.getReplicationManager().getReplicationDemultiplexer().getStandbyDBQMsgs().syncBegin();
            m_reg.getReplicationManager().getReplicationDemultiplexer().getPubSubDeleteTracker().syncBegin();
            m_reg.getDeleteSubscriptionManager().syncBegin();
            beginSyncpoint();
        }

        /**
         * The helpers see the sync end first. endSyncpoint then replays the buffered effects onto
         * the synced state.
         */
        public void redoSyncEnd() {
            m_reg.getReplicationManager().getReplicationDemultiplexer().getStandbyDBQMsgs().syncEnd();
            m_reg.getReplicationManager().getReplicationDemultiplexer().getPubSubDeleteTracker().syncEnd();
            m_reg.getDeleteSubscriptionManager().syncEnd();
            endSyncpoint();
        }

        public void redoSubscribe(SubscribeEvt evt) {
            processSubscribe(evt, true);
        }
    }


    /**
     * Event processor for local log recovery. It verifies the stored security mode, restores
     * clients and subscriptions from the database, then replays the log from the stored syncpoint,
     * or from the start if none is stored.
     */
    class RecoveryLogProcessor implements IEventProcessor {

        public boolean recoveredFromLog() {
            return true;
        }

        public long processEvents() throws EStartupFailure {
            m_replicating = false;
            return readLog();
        }


        long readLog() throws EStartupFailure {

            // Returns the next sequence number: the larger of the value from the log read and the
            // database max id plus one. If redoLog throws anything other than EStartupFailure, the
            // log value stays 0 and the database value is used.
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STARTING_RECOVERY"),
                    3);

            m_txnmgr = m_reg.getTransactionMgr();
            m_db = m_reg.getBrokerDatabase();

            long retval = 0L;
            try {
                // The stored security mode must match Config. Mask 1 is read as hasSecurity and
                // mask 2 as hasQopSecurity. With both enabled in Config, mode 3 passes, while mode
                // 1 fails with SECNOQOPLOG_MISMATCH.
                byte mode = m_db.getSecurityMode();
                boolean hasSecurity = (mode & 1) != 0;
                boolean hasQopSecurity = (mode & 2) != 0;

                if (Config.ENABLE_SECURITY) {
                    if (!hasSecurity) {
                        throw new EStartupFailure(LOG_MISMATCH);
                    }
                    else if (!hasQopSecurity && Config.ENABLE_QOPSECURITY) {
                        throw new EStartupFailure(SECNOQOPLOG_MISMATCH);
                    }
                    else if (hasQopSecurity && !Config.ENABLE_QOPSECURITY) {
                        throw new EStartupFailure(SECQOPLOG_MISMATCH);
                    }
                }
                else {
                    // With security disabled in Config, any stored mode with mask 1 set fails. The
                    // QOP mask is not examined on this branch.
                    if (hasSecurity) {
                        throw new EStartupFailure(SECLOG_MISMATCH);
                    }
                }

            }
            catch (EDatabaseException e) {
                throw new EStartupFailure(prAccessor.getString("STR245") + e);
            }

            try {
                // Each client stored in the database is recreated from its serialized security
                // context, marked interbroker as stored, and replayed as a connect before the
                // subscriptions are restored.
                LongHashTable client_attrs = m_db.getAllClientAttributes();
                int client_count = 0;
                Enumeration enu = client_attrs.elements();
                while (enu.hasMoreElements()) {
                    BrokerDatabase.ClientAttributes attrs =
                            (BrokerDatabase.ClientAttributes) enu.nextElement();
                    ByteBufferInputStream bis =
                            new ByteBufferInputStream(attrs.csc);
                    ClientSecurityContext sec_ctx =
                            ClientSecurityContext.unserialize(bis);
                    IClientContext client = AgentRegistrar.getAgentRegistrar()
                            .createContext(attrs.cid, sec_ctx, null);
                    client.setInterbroker(attrs.isInterbroker);
                    if (DEBUG)
                        debug("restoring client " + client + " from db");
                    long lastConnectedTime = attrs.lastConnectedTime;
                    // A stored lastConnectedTime of -1 is replaced with the current time, except
                    // for clients that report isXOnce, which keep -1.
                    if (lastConnectedTime == -1L && !client.isXOnce())
                        lastConnectedTime = System.currentTimeMillis();
                    redoConnect(client.getId(), client.getCSC(), client.isInterbroker(), lastConnectedTime);
                    client_count++;
                }
                if (DEBUG1)
                    debug("" + client_count + " clients read from db");
                Vector subs = m_db.getSubscriptions();
                int numsubs = subs.size();
                // processSubscribe takes its unfiltered flag as a Boolean. Database subscriptions
                // pass one of these two objects, while log-event subscriptions pass null.
                Boolean trueValue = new Boolean(true);
                Boolean falseValue = new Boolean(false);

                for (int i = 0; i < numsubs; i++) {
                    DBSubscription sub = (DBSubscription) subs.elementAt(i);
                    String[] selectorStrs = sub.getSelectorStrs();
                    GSVirtualClock virtualClock = sub.getVirtualClock();

                    SubscribeEvt evt = null;
                    if(DEBUG) BrokerComponent.getComponentContext().logMessage("Read sub. InDoubtProxies=" + sub.getInDoubtProxies(), 3);
                    // A virtual clock selects GSSubscribeEvt. Otherwise, selector strings select
                    // SubscribeEvtForSelector, and no selectors select a plain SubscribeEvt. Only
                    // the last two get previous and restore broker ids and a creation time, and
                    // the creation time stays unset when it is stored as -1.
                    if (virtualClock != null) {
                        //wrap the subscription in a virtual clock
                        evt = new GSSubscribeEvt(null, sub.getClient(),
                                sub.getSubject(),
                                sub.getLabel(),
                                selectorStrs,
                                sub.getSelectorAtBroker(),
                                virtualClock);
                    } else {
                        if (selectorStrs != null) {
                            evt = new SubscribeEvtForSelector(null, sub.getClient(),
                                    sub.getSubject(),
                                    sub.getLabel(),
                                    selectorStrs,
                                    sub.getSelectorAtBroker());
                            evt.setPreviousBrokerCID(sub.getPreviousBrokerCID());
                            evt.setRestoreToBrokerCID(sub.getRestoreToBrokerCID());
                            long creationTime = sub.getCreationTime();
                            if (creationTime != -1L)
                                evt.setCreationTime(creationTime);
                        } else {
                            evt = new SubscribeEvt(null, sub.getClient(),
                                    sub.getSubject(),
                                    sub.getLabel());
                            evt.setPreviousBrokerCID(sub.getPreviousBrokerCID());
                            evt.setRestoreToBrokerCID(sub.getRestoreToBrokerCID());
                            long creationTime = sub.getCreationTime();
                            if (creationTime != -1L)
                                evt.setCreationTime(creationTime);
                        }
                    }
                    // Each rebuilt event is marked logged and suppresses CWADS propagation. It is
                    // then processed with fromDB true and onStandby false, along with the stored
                    // in-doubt proxies.
                    evt.setTTE(sub.getTTE());
                    evt.setDurableStrictMessageOrder(sub.getDurableStrictMessageOrder());
                    evt.setLogged(true);
                    evt.setSuppressCWADSPropagation(true);
                    if (DEBUG)
                        debug("redoing from db: " + evt);
                    if (sub.getUnfiltered())
                        processSubscribe(evt, trueValue, true, sub.getInDoubtProxies(), false);
                    else
                        processSubscribe(evt, falseValue, true, sub.getInDoubtProxies(), false);
                }
                if (DEBUG1)
                    debug("" + numsubs + " subscriptions read from db");
            }
            catch (IOException e) {
                // An IOException while restoring clients or subscriptions aborts startup with
                // STR246.
                throw new EStartupFailure(prAccessor.getString("STR246") + e);
            }

            try {
                int count = m_db.getIPtpDBQ().deleteNonpersistentQMsgs();
                if (DEBUG1)
                    debug("Deleted " + count + " nonpersistent QueueMessages from db");
            }
            catch (EDatabaseException e) {
                throw new EStartupFailure(prAccessor.getString("STR281") + e);
            }

            //use Local implementation of DBQMsgs as there is no Replication running
            try {
                // Built from the database after the nonpersistent messages were deleted, so the
                // ids just deleted are not in this set.
                m_dbQMsgs = new LogRecoveryDBQMsgs(m_db);
                if (DEBUG1) {
                    debug("Read " + m_dbQMsgs.size() + " QueueMessage ids from db");
                }
            } catch (EDatabaseException dbe) {
                throw new EStartupFailure(prAccessor.getString("STR280") + dbe);
            }

            try {
                // A null syncpoint makes redoLog read the log from its start.
                SyncpointLoc sp = m_db.getSyncPtLoc();

                if (DEBUG1) {
                    if (sp != null) {
                        debug("Reading log: fileno= " + sp.getFileNo() +
                                " filepos= " + sp.getFilePos());
                    }
                    else {
                        debug("Reading log: sp=null ");
                    }
                }
                retval = redoLog(sp);
            }
            catch (EStartupFailure e) {
                // EStartupFailure from redoLog propagates. Any other exception is only logged in
                // debug mode, and recovery continues with retval 0.
                throw e; //re-throw startup failure
            } catch (Exception e) {
                if (DEBUG1) {
                    debug("could not recover from syncpoint: " + e);
                    BrokerComponent.getComponentContext().logMessage(e, 2);
                }
                // ignore for now: we can recover from db instead
            }
            long dbMaxId = m_db.getStartupMaxIdUsed() + 1L;
            if (DEBUG)
                debug("NextSeqNo (DB)= " + dbMaxId + " NextSeqNo (Log)= " + retval);
            if (dbMaxId > retval)
                retval = dbMaxId;
            if (DEBUG)
                debug("Returning from readLog; NextSeqNo= " + retval);
            return retval;
        }


        private long redoLog(SyncpointLoc sp) throws EStartupFailure {

            // Reading from a syncpoint starts in sync with no backup state. Reading from the start
            // of the log counts as already having a valid sync.
            m_inSync = (sp != null);
            m_hasValidSync = (sp == null);//sp==null ==> recovering from start of log

            EventListenerImpl readListener = new EventListenerImpl();
            if (DEBUG1) {
                debug("redolog: m_inSync= " + m_inSync + " m_hasValidSync= " + m_hasValidSync + " " + sp);
            }
            try {
                LogReader logReader = new LogReader(m_log, readListener);

                if (DEBUG1)
                    debug("redoLog: Starting log read "
                            + ((sp != null) ? (sp.getFileNo() + " " + sp.getFilePos())
                            : ""));

                // Returns the number of events processed, each already redone through the
                // listener.
                long count = logReader.read(sp);
                if (DEBUG1)
                    debug("redoLog: completed reading recovery file; processed " + count +
                            " events; m_inSync= " + m_inSync + " m_hasValidSync= " + m_hasValidSync);

                // A log read from a syncpoint must reach that sync's end event. Otherwise startup
                // fails with STR248.
                if (!m_hasValidSync) {
                    String message = prAccessor.getString("STR248");
                    throw new EStartupFailure(message);
                }

                try {
                    // Positions the log input stream at the last location the listener recorded.
                    // Both exception types are ignored, and recovery goes on.
                    logReader.getLogInputStream().seek(readListener.getLastLocation());
                }
                catch (ELogOutOfSequence e) {
                    ; //unexpected
                }
                catch (IOException e) {
                    ; //unexpected
                }

                resolveQMessageTxState();

                resolvePubSubTxState();

                if (DEBUG1)
                    debug("redoLog: calling txnmgr.finishRecovery");
                int txcount = m_txnmgr.finishRecovery();
                if (DEBUG1)
                    debug("redoLog: completed txnmgr.finishRecovery: numRecoveredTransactions= "
                            + txcount);

                finishQMessageRecovery();

                // Make sure all clients are properly fixed up after recovery;
                // perform fixups in a single place
                if (DEBUG1)
                    debug("Calling m_reg.fixupClientsAfterRecovery()");

                m_reg.fixupClientsAfterRecovery();

            } catch (Exception e) {
                BrokerComponent.getComponentContext().logMessage(e, 2);
                throw new EStartupFailure(prAccessor.getString("STR249") + e);
            }

            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("RECOVERY_COMPLETE"), 3);
            // Sequence numbers are synced only after a complete log recovery. The returned value
            // is the highest nextSeqNum the reader reported.
            m_log.syncSequenceNumbers();
            return readListener.getNextSeqNum();
        }

        /**
         * Keeps only the most recent durable stats list read. A later event replaces an earlier
         * one.
         */
        public void redoDurableStats(ArrayList stats) {
            m_metaState.m_durableStats = stats;
        }

        public void redoSyncEnd() {
            endSyncpoint();
        }

        /**
         * Nothing is done here, so on this path a sync begin event does not back up the meta state
         * by itself.
         */
        public void redoSyncBegin() {
        }

        public void redoSubscribe(SubscribeEvt evt) {
            processSubscribe(evt, false);
        }
    }

    /**
     * redelivers any guaranteed messages, needing redelivery.
     * called after redo log has been read.
     */
    void redeliverMsgs() throws InterruptedException {
        // Hands recovered state to live components. Group allocation trackers go to group
        // subscription contexts, and pub/sub messages are re-tracked, given to the transaction
        // manager, postponed, or resent. Queue messages get trackers and are registered as in
        // doubt or awaiting an ack ack. m_guars and m_recQMsgs are set to null afterwards, so this
        // runs once per recovery and after processEvents.
        if (DEBUG1)
            debug("resending msgs");
        int inDoubt = 0;
        int ackackPending = 0;
        int transacted = 0;
        int count = 0;
        int numTrackers = 0;
        int numRedelivered = 0;

        if (DEBUG1)
            debug("redeliverMsgs: Applying GroupXOnceMsgAllocationTrackers; count= " + m_metaState.m_groupAllocations.size());

        // Trackers for groups whose client is not registered, or is not a group subscription, are
        // dropped.
        Enumeration inDoubtAllocatioTrackers = m_metaState.m_groupAllocations.elements();
        while (inDoubtAllocatioTrackers.hasMoreElements()) {
            GroupXOnceMsgAllocationTracker tracker = (GroupXOnceMsgAllocationTracker) inDoubtAllocatioTrackers.nextElement();
            try {
                IClientContext cc = m_reg.getClient(tracker.getGroupId());
                if (cc.isGroupSubscription()) {
                    ((GroupSubscriptionClientContext) cc).setGroupAllocationTracker(tracker);

                }
            } catch (EClientNotRegistered e) {
                continue;
            }
        }


        // deliver the PubSub messages
        AgentMessageProcessor msgproc = m_reg.getMsgProc();
        AMPScratchPad scratch = new AMPScratchPad();
        // Walks m_guars in list order, counting every entry, including the ones skipped below.
        Enumeration enu = m_metaState.m_guars.elements();
        while (enu.hasMoreElements()) {
            count++;
            RecoveredGuarMsg rgm = (RecoveredGuarMsg) enu.nextElement();
            GuarMsgEvt evt = rgm.getEvent();
            // Proxied client ids are turned into client contexts before the proxy recipients are
            // examined below.
            evt.convertProxiedCidsToCCs();
            boolean splitBatch = evt.splitBatch();

            // A split batch entry with no guaranteed ack pending needs nothing more, since its
            // submessages have their own entries in m_guars.
            if (splitBatch && !rgm.needGuarAck())
                continue;

            if (DEBUG)
                debug("Redelivering recovered GuarMsg: track: " + rgm.getEventSeqNo());

            // Delivered or split entries only need tracking, decided by the pending ack and by
            // proxy recipients. Undelivered entries go to the else branch below, where they are
            // resent, postponed, or given to the transaction manager.
            if (rgm.isDeliveredToPubSub() || splitBatch) {
                boolean needTracker = false;
                if (rgm.needGuarAck()) {
                    // The sender decides the kind of ack. An interbroker neighbor gets an IB guar
                    // ack, a remote broker an RB guar ack, and a local exactly-once publisher a
                    // guar ack recorded on its handle. A local sender that is not exactly-once
                    // gets nothing, and an unregistered sender has its pending ack cleared.
                    if (InterbrokerHook.isSet() && InterbrokerHook.isNeighbor(evt.getOrigSender())) {
                        rgm.getEvent().setIBGuarAck(true);
                        needTracker = true;
                        ackackPending++;
                    }
                    else if (m_reg.getRouterManager().isRemoteBroker(evt.getOrigSender())) {
                        rgm.getEvent().setRBGuarAck(true);
                        needTracker = true;
                        ackackPending++;
                    }
                    else {
                        try {
                            IClientContext publisher = m_reg.getClient(evt.getOrigSender());
                            if (publisher.isXOnce()) {
                                publisher.getXOnceHandle().addGuarUGA(rgm.getEvent().getOrigTracking());
                                rgm.getEvent().setGuarAck(true);
                                needTracker = true;
                                ackackPending++;
                            }
                        }
                        catch (EClientNotRegistered ecnr) {
                            rgm.setGuarAck(false);
                        }
                    }
                }

                // Iterates over the keys of a clone, because removeProxyRecips changes the
                // original table inside the loop.
                if (rgm.getEvent().hasProxyMappings()) {
                    LongHashTable mappings = rgm.getEvent().getProxyRecipsTable();
                    Enumeration proxies = ((LongHashTable) mappings.clone()).keys();
                    while (proxies.hasMoreElements()) {
                        long proxyId = ((Long) proxies.nextElement()).longValue();
                        try {
                            IClientContext proxy = m_reg.getClient(proxyId);
                            if (proxy.getProxyHandle() != null) {
                                if (DEBUG)
                                    debug("Adding proxy mapping for " + proxy + " GUAR=" + rgm.getEventSeqNo());

                                FastVector proxying = (FastVector) mappings.get(proxyId);
                                long seqNo = rgm.getEventSeqNo();
                                IMgram msg = rgm.getEvent().getMessage();
                                // A message that is not of type 27 maps its own sequence number to
                                // the proxy recipients. A type-27 message maps one number per
                                // batch element, starting one past its own: batch 100 with 3
                                // elements maps 101, 102 and 103.
                                if (msg.getType() != 27) {
                                    proxy.getProxyHandle().setProxyRecips(seqNo, proxying);
                                } else {
                                    Iterator iter = msg.getBatchHandle().getBatchIterator();
                                    while (iter.hasNext()) {
                                        seqNo++;
                                        proxy.getProxyHandle().setProxyRecips(seqNo, proxying);
                                        iter.next();
                                    }
                                }

                                if (DEBUG)
                                    debug("proxy = " + proxy + " proxy.getProxyHandle(): " + proxy.getProxyHandle() + " recovery message");

                                // Every non-null proxying client in the vector is told that this
                                // proxy is in doubt.
                                for (int i = 0; i < proxying.m_count; i++) {
                                    IClientContext proxyingCC = (IClientContext) proxying.m_data[i];
                                    if (proxyingCC != null) {
                                        if (DEBUG)
                                            debug("proxyingCC = " + proxyingCC + " proxyingCC.getProxyingHandle(): " + proxyingCC.getProxyingHandle() + " recovery message");
                                        proxyingCC.getProxyingHandle().notifyProxyInDoubt(proxy);
                                    }
                                }
                                needTracker = true;
                            }
                            else {
                                // A proxy without a proxy handle, or one that is no longer
                                // registered, is removed from the proxy recipients and does not
                                // require a tracker.
                                rgm.getEvent().removeProxyRecips(proxyId);
                            }
                        }
                        catch (EClientNotRegistered ecnr) {
                            rgm.getEvent().removeProxyRecips(proxyId);
                        }
                    }
                }
                if (rgm.getEvent().hasProxyLBSRecips()) {
                    LongHashTable mappings = rgm.getEvent().getProxyLBSRecipsTable();
                    Enumeration proxies = ((LongHashTable) mappings.clone()).keys();
                    while (proxies.hasMoreElements()) {
                        long proxyId = ((Long) proxies.nextElement()).longValue();
                        try {
                            IClientContext proxy = m_reg.getClient(proxyId);
                            LBSTrackingInfo proxying = (LBSTrackingInfo) mappings.get(proxyId);
                            // For a message from an interbroker neighbor, the transit history is
                            // set to the original sender followed by this broker before the LBS
                            // target groups are recorded.
                            if (InterbrokerHook.isNeighbor(evt.getOrigSender())) {
                                FastVector th = new FastVector(2);
                                th.addElement(new Long(evt.getOrigSender()));
                                th.addElement(new Long(m_reg.getId()));
                                proxying.copyTransitHistory(th);
                            }
                            long seqNo = rgm.getEventSeqNo();
                            IMgram msg = rgm.getEvent().getMessage();
                            if (msg.getType() != 27) {
                                proxy.addLBSWrapperInfo(seqNo, proxying.getTargetGroups());
                            }
                            else {
                                Iterator iter = msg.getBatchHandle().getBatchIterator();
                                while (iter.hasNext()) {
                                    seqNo++;
                                    proxy.addLBSWrapperInfo(seqNo, proxying.getTargetGroups());
                                    iter.next();
                                }
                            }
                            needTracker = true;
                        }
                        catch (EClientNotRegistered ecnr) {
                            rgm.getEvent().removeProxyLBSRecips(proxyId);
                        }
                    }
                }

                // A tracker is created only if an ack or a proxy mapping needs one. A split
                // batch's tracker is ended and canceled right after it is created.
                if (needTracker) {
                    GuarMsgEvt gevt = rgm.getEvent();
                    gevt.createTracker(true);
                    if (splitBatch) {
                        gevt.getTracker().endSplitting();
                        gevt.getTracker().canceled();
                    }
                    numTrackers++;
                }
            }
            else {
                // An undelivered transacted message is given to the transaction manager only when
                // its persistence type is 1. Otherwise it gets neither a tracker nor a resend
                // here.
                if (rgm.isTransacted()) {
                    if (m_txnmgr.getTransactionPersistenceType(rgm.getTransactionId()) == 1) {
                        transacted++;
                        evt.createTracker();
                        TxMsgPubSub msg = new TxMsgPubSub(evt.getTransactionId(), evt.getTracker());
                        msg.setOrigTracking(evt.getOrigTracking());
                        m_txnmgr.recoveredMsg(msg);
                        if (DEBUG)
                            debug("RedeliverMsgs: Recovered transacted message given to TM trk= " +
                                    evt.getTracker().getTracking() + " tid= " + evt.getTransactionId());
                    }
                }
                else {

                    // A batched-publish submessage whose wrapper event has no guaranteed
                    // recipients is postponed with a tracker for redeliverPostponedMsgs. Otherwise
                    // it is resent now, like any undelivered message.
                    if (evt.getMessage().getBrokerHandle().isBatchedPublish()) {
                        GuarMsgEvt wrapperEvt = (GuarMsgEvt) evt.getMessage().getBrokerHandle().getLogEvent();
                        if (wrapperEvt.getGuarRecipients() == null) {
                            evt.createTracker();
                            m_postponedGuars.addElement(evt);
                        }
                        else {
                            if (DEBUG)
                                debug("resending msg " + rgm.getEventSeqNo());
                            msgproc.recoveredMgram(evt.getMessage(), scratch);
                            numRedelivered++;
                        }

                    }
                    else {
                        if (DEBUG)
                            debug("resending msg " + rgm.getEventSeqNo());
                        msgproc.recoveredMgram(evt.getMessage(), scratch);
                        numRedelivered++;
                    }
                }
            }
        }
        // Released after the pass. redeliverMsgs and the resolution steps cannot run again on this
        // state.
        m_metaState.m_guars = null;

        if (DEBUG1) {
            debug("redeliverMsgs PubSub: Num recovered= " + count);
            debug("redeliverMsgs PubSub: Num transacted= " + transacted);
            debug("redeliverMsgs PubSub: Num ackackPending= " + ackackPending);
            debug("redeliverMsgs PubSub: Num redelivered = " + numRedelivered);
            debug("redeliverMsgs PubSub: Num trackers = " + numTrackers);
            debug("redeliverMsgs PubSub: Complete");
        }
        // handle the PTP messages
        if (DEBUG1)
            debug("Compiling 'in-doubt' and 'ackack-pending' lists of queue messages");
        // Second pass, over the recovered queue messages in ascending tracking order. The counters
        // are reset for the point-to-point summary.
        Iterator iter = m_metaState.m_recQMsgs.values().iterator();

        inDoubt = 0;
        ackackPending = 0;
        transacted = 0;
        count = 0;
        numTrackers = 0;
        while (iter.hasNext()) {
            count++;
            RecoveredQMsg rqm = (RecoveredQMsg) iter.next();
            try {
                AgentQueueMsgTracker tracker = null;
                // Undelivered messages always get a tracker. Delivered ones get one only if a
                // pending guaranteed ack below requires it.
                if (!rqm.isDelivered()) {
                    tracker = createTracker(rqm);
                    numTrackers++;
                    if (rqm.isTransacted()) {
                        // Transacted undelivered messages whose persistence type is 1 become
                        // TxMsgQueue entries. Each is built from the sender's client context when
                        // it is registered, or from the raw sender id otherwise.
                        if (m_txnmgr.getTransactionPersistenceType(rqm.getTransactionId()) == 1) {
                            transacted++;
                            TxMsgQueue tq = null;
                            try {
                                tq = new TxMsgQueue(m_reg.getClient(rqm.getOrigSender()),
                                        rqm.getTransactionId(),
                                        rqm.getMessage());
                            }
                            catch (EClientNotRegistered cnrE) {
                                tq = new TxMsgQueue(rqm.getOrigSender(),
                                        rqm.getTransactionId(),
                                        rqm.getMessage());
                            }
                            tq.addDeliveryInfo(tracker);
                            tq.setOrigTracking(rqm.getOrigTracking());
                            m_txnmgr.recoveredMsg(tq);
                            if (DEBUG)
                                debug("RedeliverMsgs: Transacted Queue Msg " + rqm.getTracking() +
                                        " tid= " + rqm.getTransactionId());
                        }
                    }
                    else {
                        // A nonzero receiver id marks a message that was handed out but not
                        // acknowledged. An interbroker receiver, a remote broker or an
                        // exactly-once client keeps it in doubt, and any other receiver has the id
                        // reset to 0.
                        if (rqm.getReceiverId() != 0) {
                            inDoubt++;
                            if (DEBUG)
                                debug("InDoubt " + rqm.getTracking());
                            IClientContext cc = null;
                            try {
                                cc =
                                        m_reg.getClient(rqm.getReceiverId());
                            }
                            catch (EClientNotRegistered ex) {
                            }

                            if (cc != null && InterbrokerHook.isSet() && cc.isInterbroker()) {
                                InterbrokerHook.setMsgInDoubt(rqm.getReceiverId(),
                                        rqm.getTracking());
                                if (DEBUG)
                                    debug("Interbroker InDoubt " + rqm.getTracking() + " " + rqm.getReceiverId());
                            }
                            else if (m_reg.getRouterManager().isRemoteBroker(rqm.getReceiverId())) {
                                m_reg.getRouterManager().setMsgInDoubt(rqm.getReceiverId(), rqm.getTracking());
                                if (DEBUG)
                                    debug("RemoteBroker InDoubt " + rqm.getTracking() + " " + rqm.getReceiverId());
                            }
                            else if (cc != null && cc.isXOnce()) {
                                m_reg.getQMsgStateMgr().addInDoubtMsg(rqm.getTracking());
                                if (rqm.getMessage() != null) {
                                    if (DEBUG) {
                                        BrokerComponent.getComponentContext().logMessage("adding in-doubt q msg " + rqm.getTracking() + " to cc " + cc, 3);
                                    }
                                    IMgram m = rqm.getMessage();
                                    m.getBrokerHandle().setLocalQueueName(rqm.getQueueName());
                                    // The in-doubt message is registered with the client only if
                                    // its queue still exists. For a temporary queue that is gone,
                                    // the message is canceled instead.
                                    if (m_reg.getQueueProc().getAgentQueue(rqm.getQueueName()) != null)
                                        cc.getXOnceHandle().addInDoubtQMsg(m);
                                    else if (rqm.isTemporary())
                                        m_reg.getQueueProc().cancelMsg(rqm.getTracking(), rqm.getQueueName(), false); // don't resurrect a temporary queue at this point
                                } else {
                                    if (DEBUG) {
                                        BrokerComponent.getComponentContext().logMessage("adding in-doubt q msg tracking " + rqm.getTracking() + " to cc " + cc, 3);
                                    }
                                    if (m_reg.getQueueProc().getAgentQueue(rqm.getQueueName()) != null)
                                        cc.getXOnceHandle().addInDoubtQMsg(rqm.getTracking());
                                    else if (rqm.isTemporary())
                                        m_reg.getQueueProc().cancelMsg(rqm.getTracking(), rqm.getQueueName(), false); // don't resurrect a temporary queue at this point
                                }
                            }
                            else {
                                // The receiver is not one that keeps in-doubt state, so the
                                // message is treated as not handed out.
                                rqm.setReceiverId(0);
                                // Only create temporary queue if we have the original message
                                if (rqm.isTemporary()) {
                                    IMgram msg = rqm.getMessage();
                                    if (msg != null)
                                        m_reg.getQueueProc().recoveredTemporaryMgram(msg);
                                }
                            }

                        }
                        else {
                            // Only create temporary queue if we have the original message
                            if (rqm.isTemporary()) {
                                IMgram msg = rqm.getMessage();
                                if (msg != null)
                                    m_reg.getQueueProc().recoveredTemporaryMgram(msg);
                            }
                        }
                    }
                }
                // A pending guaranteed ack is registered on the original sender's side:
                // interbroker hook, router manager, or the exactly-once client itself. A tracker
                // is created if the undelivered branch did not make one. For any other sender, an
                // existing tracker is simply marked guarAckDone.
                if (rqm.needGuarAck()) {
                    ackackPending++;
                    if (DEBUG)
                        debug("AckAckPending " + rqm.getTracking());
                    IClientContext cc = null;
                    try {
                        cc =
                                m_reg.getClient(rqm.getOrigSender());
                    }
                    catch (EClientNotRegistered ex) {
                    }
                    if (cc != null && InterbrokerHook.isSet() && cc.isInterbroker()) {
                        if (tracker == null) {
                            tracker = createTracker(rqm);
                            numTrackers++;
                        }
                        InterbrokerHook.xOnceQMsgReceived(rqm.getOrigSender(),
                                rqm.getOrigTracking(),
                                tracker);
                        if (DEBUG)
                            debug("Interbroker AckAckPending " + rqm.getTracking() + " origTracking= " + rqm.getOrigTracking());
                    }
                    else if (m_reg.getRouterManager().isRemoteBroker(rqm.getOrigSender())) {
                        if (tracker == null) {
                            tracker = createTracker(rqm);
                            numTrackers++;
                        }
                        m_reg.getRouterManager().xOnceQMsgReceived(rqm.getOrigSender(),
                                rqm.getOrigTracking(),
                                tracker);
                        if (DEBUG)
                            debug("RemoteBroker AckAckPending " + rqm.getTracking() + " origTracking= " + rqm.getOrigTracking());
                    }
                    else if (cc != null && cc.isXOnce()) {
                        if (tracker == null) {
                            tracker = createTracker(rqm);
                            // Only in the exactly-once branch does a tracker created here have its
                            // splitting ended before use.
                            tracker.endSplitting();
                            numTrackers++;
                        }
                        cc.rcvdGuarQMsg(rqm.getOrigTracking(), tracker);
                        cc.getXOnceHandle().addQueueUGA(rqm.getOrigTracking());
                    }
                    else {
                        if (tracker != null)
                            tracker.guarAckDone();
                    }
                }
            }
            catch (EDuplicateKey e) {
                // A duplicate tracking from createTracker is logged and that message is skipped,
                // and the loop goes on with the next one.
                BrokerComponent.getComponentContext().logMessage("Duplicate tracking number for recovered queue msg: " +
                        rqm.getTracking(), e, 2);
            }
        }
        // Released like m_guars. Later calls that read m_recQMsgs would find it null.
        m_metaState.m_recQMsgs = null;

        if (DEBUG1) {
            debug("redeliverMsgs PTP: Num recovered= " + count);
            debug("redeliverMsgs PTP: Num transacted= " + transacted);
            debug("redeliverMsgs PTP: Num messages requiring resolution with remote senders/receivers= " + count);
            debug("redeliverMsgs PTP: Num ackackPending= " + ackackPending);
            debug("redeliverMsgs PTP: Num inDoubt = " + inDoubt);
            debug("redeliverMsgs PTP: Num trackers = " + numTrackers);
            debug("redeliverMsgs PTP: Complete");
        }

        //Since there are no INCOMING TxMsgs there are no XO Requests needed to be tracked
        // reset the int
        numTrackers = 0;

        if (DEBUG1)
            debug("Re-tracking recovered XO Requests: Num trackers = " + numTrackers);
    }

    /**
     * Resends the batched-publish submessages postponed by redeliverMsgs, in the order they were
     * added. It expects redeliverMsgs to have run first.
     */
    void redeliverPostponedMsgs() {
        int numRedelivered = 0;
        AgentMessageProcessor msgproc = m_reg.getMsgProc();
        AMPScratchPad scratch = new AMPScratchPad();
        Enumeration enu = m_postponedGuars.elements();
        while (enu.hasMoreElements()) {
            GuarMsgEvt evt = (GuarMsgEvt) enu.nextElement();
            if (DEBUG)
                debug("redelivering postponed msg " + evt.getSeqNo());
            msgproc.recoveredPostponedMgram(evt.getMessage(), scratch);
            numRedelivered++;
        }
        if (DEBUG1)
            debug("redeliverPostponedMsgs PubSub: Num redelivered = " + numRedelivered);
    }


    /**
     * Copies every field of the recovered message into a new tracker. Replicate-only is then
     * overwritten by the body's nonpersistent-replicated flag when a body is present. The tracker
     * is marked saved when a save was requested or no body is held.
     */
    private AgentQueueMsgTracker createTracker(RecoveredQMsg rqm) throws EDuplicateKey {
        AgentQueueMsgTracker tracker = null;
        tracker = new AgentQueueMsgTracker(rqm.getTracking(),
                rqm.getQueueName(),
                rqm.getPriority(),
                rqm.getExpiration(),
                rqm.getEnqueuedSize());
        tracker.setOrigSender(rqm.getOrigSender());
        tracker.setOrigTracking(rqm.getOrigTracking());
        tracker.setDelivered(rqm.isDelivered());
        tracker.setNeedGuarAck(rqm.needGuarAck());
        tracker.setMessage(rqm.getMessage());
        tracker.setReceiverId(rqm.getReceiverId());
        tracker.setTransacted(rqm.getTransactionId());
        tracker.setTemporary(rqm.isTemporary());
        tracker.setReplicateOnly(rqm.isReplicateOnly());
        if (rqm.getMessage() != null)
            tracker.setReplicateOnly(rqm.getMessage().isNonPersistentReplicated());

        if (rqm.savedOrPendingSavedInDatabase()) {
            tracker.setMsgSavedInDatabase(true);
        }
        return tracker;
    }

    /* Splits a queue batch into recovered queue messages for its sub messages. No merging here. */
    private void splitPtpBatch(IMgram batchMgram, TreeMap map, long tracking,
                               String queueName, boolean needGuarAck, long origSender, long origTracking,
                               boolean delivered, long receiverId, long oldTracking, int tid, boolean isTemp) {

        // Submessage k gets tracking plus k: batch 200 with 3 submessages gives 201, 202 and 203.
        // Each becomes a RecoveredQMsg with needGuarAck false that carries the batch's sender,
        // receiver, queue and delivered state, and is added only if its tracking is not yet in the
        // map. The batch entry itself is left to the caller.
        RecoveredQMsg rqm = null;
        batchMgram.getBatchHandle().syncBatch();
        Iterator iter = batchMgram.getBatchHandle().getBatchIterator();
        long subTracking = tracking + 1;

        while (iter.hasNext()) {
            IMgram subMgram = (IMgram) iter.next();
            // Each submessage is marked as part of a batched publish and given its own guaranteed
            // tracking number.
            subMgram.getBrokerHandle().setBatchedPublish(true);
            subMgram.setGuarenteed(subTracking);
            byte priority = subMgram.getPriority();
            rqm = new RecoveredQMsg(subTracking, queueName,
                    subMgram, false,
                    origSender, origTracking,
                    delivered, receiverId,
                    oldTracking, tid, isTemp,
                    priority);

            if(subMgram != null){
                rqm.setEnqueuedSize(subMgram.getEnqueuedSize());
                if(subMgram.isTTE())
                    rqm.setExpiration(subMgram.getTTE());
            }

            // Submessage entries are always stored non-transacted, even when the batch carried a
            // transaction id.
            if (rqm.isTransacted()) {
                rqm.setNonTransacted();
            }

            // Depending on the database status of the sub tracking, checkDBState may drop the
            // body, delete the row, mark the entry delivered, or attach handlers for an unknown
            // status.
            checkDBState(rqm);

            // On the standby, the submessage body's memory is reduced with saveMemory once its
            // entry is built.
            if (m_replicating) {
                subMgram.saveMemory();
            }

            Long t = new Long(subTracking);
            if (!map.containsKey(t)) {
                map.put(t, rqm);
            }

            subTracking++;
        }
    }

    /* Splits a pub/sub batch into recovered guaranteed messages for its sub messages. No merging here. */
    private void splitPubSubBatch(GuarMsgEvt batchEvt, IndexedList list, boolean deliveredToPubSub, boolean syncEvent) {

        // Sequence numbers step by one plus the multi-subject count. A batch at 100 whose subject
        // has 2 extra subjects steps by 3, giving submessages at 103, 106 and 109. Each sub event
        // copies the batch's LBS info and becomes its message's log event.
        IMgram batchMgram = batchEvt.getMessage();
        long logSeqNo = batchEvt.getSeqNo();
        batchMgram.getBatchHandle().syncBatch();
        Iterator iter = batchMgram.getBatchHandle().getBatchIterator();
        GuarMsgEvt subEvt = null;
        RecoveredGuarMsg rgm = null;
        DeliveryListEvt delEvt = null;


        int subjectTrackingCount = 1;
        if (batchMgram.getSubject().isMultiSubject())
            subjectTrackingCount += batchMgram.getSubject().getMultiSubjectCount();
        long subLogSeqNo = logSeqNo + subjectTrackingCount;

        boolean foundDeliveryListForBatch = false;
        // In sync, a delivery list stored under the batch's own number applies to every
        // submessage, and its proxy table is cloned. Otherwise each submessage looks for a list
        // stored under its own number.
        if (m_inSync) {
            delEvt = (DeliveryListEvt) m_metaState.m_deliveryLists.get(new Long(logSeqNo));
            if (delEvt != null) {
                foundDeliveryListForBatch = true;
            }
        }
        while (iter.hasNext()) {
            IMgram subMgram = (IMgram) iter.next();
            subMgram.getBrokerHandle().setBatchedPublish(true);
            subEvt = new GuarMsgEvt(subMgram);
            subEvt.setBatchedPublish(true);
            subEvt.setSeqNo(subLogSeqNo);
            subEvt.setLogged(true);
            subEvt.setLBSInfo(batchEvt.getGroupSubscriptionList(), batchEvt.getGroupSubscriptionOnly());
            subMgram.getBrokerHandle().setLogEvent(subEvt);
            rgm = new RecoveredGuarMsg(subEvt, deliveredToPubSub, false, syncEvent);
            if (m_inSync && !foundDeliveryListForBatch) {
                delEvt = (DeliveryListEvt) m_metaState.m_deliveryLists.get(new Long(subLogSeqNo));
            }
            if (delEvt != null) {
                boolean cloneProxyRecipsTable = false;
                if (foundDeliveryListForBatch)
                    cloneProxyRecipsTable = true;
                // The proxy table is cloned when one batch-level list is shared by several
                // submessages, or on the standby.
                setDeliveryInfo(delEvt, rgm, cloneProxyRecipsTable || m_replicating);
            }
            if (rgm.isTransacted()) {
                rgm.setNonTransacted();
            }
            // Each submessage entry is stored non-transacted and appended under its own number
            // with appendNoDup.
            list.appendNoDup(subLogSeqNo, rgm);
            subLogSeqNo += subjectTrackingCount;
        }
    }


    /**
     * saves an recovered guaranteed message.
     * The same evt may be received multiple times from Replication
     * stream (when standby is down and performs a delta sync on startup).
     */
    public void redoGuarMsg(GuarMsgEvt evt) {

        // In sync, the entry goes to the nonsync list to be merged at the sync end. Otherwise it
        // goes straight into m_guars.
        IndexedList list = (m_inSync ? m_metaState.m_nonsyncGuars : m_metaState.m_guars);
        list.appendNoDup(evt.getSeqNo(),
                new RecoveredGuarMsg(evt, evt.getDeliveredToPubSub(),
                        evt.needGuarAck(), false));
        // Progress output is printed on every thousandth entry of m_guars.
        if (DEBUG1 && list == m_metaState.m_guars && list.count() % 1000 == 0) {
            debug("redoGuarMsg: m_metaState.m_guars.size= " + list.count());
        }

        // Need to reset senderID in imgram
        evt.getMessage().getBrokerHandle().setSenderID(evt.getOrigSender());

        // notify the resource manager that we have this message
        RMManager.getRMManager().onRecoveredGuarMsg(evt.getMessage());

        if (InterbrokerHook.isSet()) {
            evt.getMessage().getBrokerHandle().setFromRemoteBroker(InterbrokerHook.isNeighbor(evt.getOrigSender()));
        }

        // A split batch also adds one entry per submessage after the batch entry, to the same
        // list.
        if (evt.splitBatch())
            splitPubSubBatch(evt, list, false, false);

        // Transactional publishes report their transaction id and per-transaction sequence number,
        // so the transaction manager can continue the numbering.
        if (evt.getMessage().getBrokerHandle().isTransactionalPublish()) {
            int tid = evt.getMessage().getBrokerHandle().getTxnPublishTid();
            int tidSeq = evt.getMessage().getBrokerHandle().getTxnPublishTidSeqNo();
            m_txnmgr.setRecoveredTxSeqno(tid, tidSeq);
        }
    }

    public void redoSyncGuarMsg(GuarMsgEvt evt, boolean deliveredToPubSub, boolean needIBGuarAck,
                                boolean canceled) {
        // Acts only in sync. The message's state at the syncpoint goes straight to m_guars through
        // appendNoDupOrReplace and is flagged as a sync event. Outside a sync the call has no
        // effect.
        if (m_inSync) {
            appendNoDupOrReplace(new RecoveredGuarMsg(evt, deliveredToPubSub,
                    needIBGuarAck, true),
                    m_metaState.m_guars);

            evt.getMessage().getBrokerHandle().setSenderID(evt.getOrigSender());


            if (InterbrokerHook.isSet()) {
                evt.getMessage().getBrokerHandle().setFromRemoteBroker(InterbrokerHook.isNeighbor(evt.getOrigSender()));

            }

            // A canceled split batch is not split into submessages again.
            if (evt.splitBatch() && !canceled)
                splitPubSubBatch(evt, m_metaState.m_guars, false, true);

            if (evt.getMessage().getBrokerHandle().isTransactionalPublish()) {
                int tid = evt.getMessage().getBrokerHandle().getTxnPublishTid();
                int tidSeq = evt.getMessage().getBrokerHandle().getTxnPublishTidSeqNo();
                m_txnmgr.setRecoveredTxSeqno(tid, tidSeq);
            }


        }
    }

    /**
     * saves an recovered MsgDelivered record.
     */
    public void redoMsgDelivered(long tracking) {
        // In sync, only the tracking is recorded for restoreDeliveries. Otherwise the entry
        // becomes non-transacted and is removed if no ack or proxy mapping is pending, or else it
        // is marked delivered to pub/sub.
        if (m_inSync) {
            m_metaState.m_deliveries.addElement(new Long(tracking));
        }
        else {
            RecoveredGuarMsg rgm = (RecoveredGuarMsg) m_metaState.m_guars.get(tracking);
            if (DEBUG)
                debug("Redoing MsgDeliveredEvt, tracking=" + tracking);
            if (rgm != null) {
                rgm.setNonTransacted();
                if (!rgm.needGuarAck() && !rgm.m_evt.hasProxyMappings())
                    m_metaState.m_guars.remove(tracking);
                else
                    rgm.setDeliveredToPubSub(true);
            }
        }
    }

    /**
     * saves an recovered GuarAckEvt.
     */
    public void redoGuarAckDone(long tracking) {
        // The ack-side counterpart of redoMsgDelivered. An entry that is already delivered and has
        // no proxy mappings is removed, and otherwise its pending ack flags are cleared.
        if (m_inSync) {
            m_metaState.m_IBGuarAcks.addElement(new Long(tracking));
        }
        else {
            RecoveredGuarMsg rgm = (RecoveredGuarMsg)
                    m_metaState.m_guars.get(tracking);
            //if not found, it means a msgDelivered evt was also logged.
            if (rgm != null) {
                if (rgm.isDeliveredToPubSub() && !rgm.getEvent().hasProxyMappings())
                    m_metaState.m_guars.remove(tracking);
                else
                    rgm.setGuarAck(false);
            }
        }
    }

   
    public void redoQueueMsg(QueueMsgEvt evt) {
        redoQueueMsg(evt, false);
    }

    /**
     * processDeliveryInfo passes forceSyncList for sync events, so the queue copy goes into
     * m_recQMsgs even while in sync.
     */
    private void redoQueueMsg(QueueMsgEvt evt, boolean forceSyncList) {
        if (DEBUG)
            debug("redoQueueMsg: " + evt.getSeqNo() + " inSync=" + m_inSync + " forceSyncList=" + forceSyncList);
        TreeMap map = (forceSyncList ? m_metaState.m_recQMsgs :
                (m_inSync ? m_metaState.m_nonsyncQMsgs : m_metaState.m_recQMsgs));

        // A plain message is added once per tracking, after the database check. A split batch is
        // added as submessages, plus a delivered entry without a body under the batch's own
        // tracking when a guaranteed ack is pending.
        if (!evt.splitBatch()) {
            RecoveredQMsg rqm = new RecoveredQMsg(evt);
            checkDBState(rqm);
            Long tracking = new Long(rqm.getTracking());
            if (!map.containsKey(tracking)) {
                map.put(tracking, rqm);
                if (DEBUG1 && map == m_metaState.m_recQMsgs && m_metaState.m_recQMsgs.size() % 1000 == 0) {
                    debug("redoQueueMsg: m_recQMsgs.size()= " + m_metaState.m_recQMsgs.size());
                }
            }
            // The resource manager is notified even when the tracking was already present in the
            // map.
            RMManager.getRMManager().onRecoveredGuarQMsg(rqm.getMessage());
        }
        else {
            splitPtpBatch(evt.getMessage(), map, evt.getSeqNo(),
                    evt.getLocalQueueName(), evt.needGuarAck(),
                    evt.getOrigSender(), evt.getOrigTracking(),
                    false, 0L, 0L, evt.getTransactionId(), evt.isTempQueue());

            // keep a delivered entry for the batch itself so its guaranteed ack can be resolved
            if (evt.needGuarAck()) {
                RecoveredQMsg rqm = new RecoveredQMsg(evt);
                rqm.setDelivered(true);
                rqm.setReceiverId(0);
                rqm.setMessage(null);
                rqm.setNonTransacted();
                Long tracking = new Long(rqm.getTracking());
                if (!map.containsKey(tracking)) {
                    map.put(tracking, rqm);
                }
            }
        }

        if (evt.getMessage() != null &&
                evt.getMessage().getBrokerHandle().isTransactionalPublish()) {
            int tid = evt.getMessage().getBrokerHandle().getTxnPublishTid();
            int tidSeq = evt.getMessage().getBrokerHandle().getTxnPublishTidSeqNo();
            m_txnmgr.setRecoveredTxSeqno(tid, tidSeq);
        }

        // On the standby, the body's memory is reduced only after the transaction sequence number
        // has been read from it.
        if (evt.getMessage() != null && m_replicating) {
            evt.getMessage().saveMemory();
        }
    }

    /**
     * In sync, the event is buffered for restoreNonSyncTempQueues. Otherwise the queue is recorded
     * for its client at once.
     */
    public void redoTempQueueCreationEvt(TempQueueCreationEvt evt) {
        if (m_inSync) {
            m_metaState.m_nonsyncTempQueueEvt.add(evt);
        }
        else {
            addTempQueueInternal(evt.getClientID(),
                    evt.getQueueName(),
                    evt.getType(),
                    evt.isGlobal(),
                    evt.getMaxSize());
        }
    }

    /**
     * Creates the per-client map on first use. A second creation with the same name replaces the
     * earlier TempQueueData.
     */
    private void addTempQueueInternal(long clientId,
                                      String queueName,
                                      int type,
                                      boolean global,
                                      int size) {
        HashMap map = (HashMap) m_metaState.m_tempQueues.get(clientId);
        if (map == null) {
            map = new HashMap();
            m_metaState.m_tempQueues.put(clientId, map);
        }
        map.put(queueName, new TempQueueData(queueName, type, global, size));
    }


    /**
     * A null queue name removes every temporary queue of the client. An unknown client is ignored.
     */
    public void redoTempQueueDeletionEvt(TempQueueDeletionEvt evt) {

        if (m_inSync) {
            m_metaState.m_nonsyncTempQueueEvt.add(evt);
        }
        else {
            HashMap map = (HashMap) m_metaState.m_tempQueues.get(evt.getClientID());
            if (map != null) {
                String name = evt.getQueueName();
                if (name != null)
                    map.remove(evt.getQueueName());
                else
                    m_metaState.m_tempQueues.remove(evt.getClientID());
            }
        }
    }

    /**
     * Applied at once whether or not in sync, adding each listed queue for each listed client to
     * the current state.
     */
    public void redoSyncTempQueueEvt(SyncTempQueueEvt evt) {
        Enumeration cidEnum = evt.getCIDs();
        while (cidEnum.hasMoreElements()) {
            long cid = ((Long) cidEnum.nextElement()).longValue();
            LinkedList list = evt.getTempQueueData(cid);
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                TempQueueData tqd = (TempQueueData) iter.next();
                addTempQueueInternal(cid, tqd.getQueueName(), tqd.getQueueType(),
                        tqd.isGlobal(),
                        tqd.getMaxSize());
            }
        }
    }

    public void redoSyncQueueMsg(SyncQueueMsgEvt evt) {
        // Acts only in sync. If the event says the entry already exists, it is looked up in
        // m_recQMsgs and then in m_nonsyncQMsgs, and only its delivered state and receiver are
        // updated. Otherwise a new entry, or a split batch, is added to m_recQMsgs.
        if (m_inSync) {
            /* Are parent objects for evt are in memory (recovered evts) ? */
            RecoveredQMsg rqm = null;
            if (evt.m_parentExists) {
                /* Look in m_recQMsgs first, then in m_nonsyncQMsgs */
                Long tracking = new Long(evt.m_tracking);
                rqm = (RecoveredQMsg) m_metaState.m_recQMsgs.get(tracking);
                if (rqm == null)
                    rqm = (RecoveredQMsg) m_metaState.m_nonsyncQMsgs.get(tracking);
            }
            if (rqm == null) {
                if (!evt.splitBatch()) {
                    rqm = new RecoveredQMsg(evt);
                    checkDBState(rqm);
                    Long tracking = new Long(evt.m_tracking);
                    if (!m_metaState.m_recQMsgs.containsKey(tracking))
                        m_metaState.m_recQMsgs.put(tracking, rqm);
                } else {
                    if (!evt.m_delivered) //delivered means there are no recipients to split!
                        splitPtpBatch(evt.m_msg, m_metaState.m_recQMsgs, evt.m_tracking,
                                evt.m_queueName, evt.m_needGuarAck,
                                evt.m_origSender, evt.m_origTracking,
                                evt.m_delivered, evt.m_receiverId, evt.m_oldTracking,
                                evt.m_tid, evt.m_isTemp);

                    // As in redoQueueMsg, a pending guaranteed ack keeps a delivered entry without
                    // a body under the batch's own tracking.
                    if (evt.m_needGuarAck) {
                        RecoveredQMsg splitRqm = new RecoveredQMsg(evt);
                        splitRqm.setDelivered(true);
                        splitRqm.setReceiverId(0);
                        splitRqm.setMessage(null);
                        splitRqm.setNonTransacted();
                        Long tracking = new Long(splitRqm.getTracking());
                        if (!m_metaState.m_recQMsgs.containsKey(tracking))
                            m_metaState.m_recQMsgs.put(tracking, splitRqm);
                    }
                }
            } else {
                // Clearing both unresolved flags first stops pending status handlers from later
                // overriding the delivered state and receiver taken from this sync event.
                rqm.setDeliveredUnresolved(false);
                rqm.setReceiverIDUnresolved(false);

                rqm.setDelivered(evt.m_delivered);
                rqm.setReceiverId(evt.m_receiverId);
                checkDBState(rqm);
            }

            if (DEBUG)
                debug("redoSyncQueueMsg: " + evt.m_tracking + " inSync=" + m_inSync);

            if (evt.m_msg != null && evt.m_msg.getBrokerHandle().isTransactionalPublish()) {
                int tid = evt.m_msg.getBrokerHandle().getTxnPublishTid();
                int tidSeq = evt.m_msg.getBrokerHandle().getTxnPublishTidSeqNo();
                m_txnmgr.setRecoveredTxSeqno(tid, tidSeq);
            }

            // A nonzero old tracking marks a moved message, so an ack of the old tracking without
            // delete is buffered.
            if (rqm != null && rqm.getOldTracking() != 0L)
                m_metaState.m_qAcks.addElement(new SyncQAck(rqm.getOldTracking(), false, false));

            if (rqm != null) {
                // Only the body is copied, and only when the backup has an entry for this tracking
                // and the synced entry holds a body.
                if (m_backupMetaState != null) {
                    // update the backup metastate, in case we revert to a partial resync
                    RecoveredQMsg msg = (RecoveredQMsg) m_backupMetaState.m_recQMsgs.get(new Long(evt.m_tracking));
                    if (msg != null && rqm.getMessage() != null)
                        msg.setMessage(rqm.getMessage());
                }
                if (rqm.getMessage() != null && m_replicating) {
                    rqm.getMessage().saveMemory();
                }
            }
        }
    }

  
    public void redoQueueMsgAcked(long trackingValue, boolean hasDelete, boolean forceDelete) {
        // In sync, the ack is buffered as a SyncQAck. Otherwise the database status decides
        // deletion: a contained message, or forceDelete, removes the id from the set and deletes
        // it through the queue saver.
        Long tracking = new Long(trackingValue);
        if (m_inSync) {
            if (DEBUG)
                debug("redoQueueMsgAcked " + tracking + " inSync = true");
            m_metaState.m_qAcks.addElement(new SyncQAck(trackingValue, hasDelete, forceDelete));
        } else {
            if (DEBUG)
                debug("redoQueueMsgAcked " + tracking + " inSync = false");
            boolean deleteHappened = false;
            short status;
            // status and deleteStatus are read as one step while holding the m_dbQMsgs monitor. A
            // successful deleteStatus turns an unknown status into STATUS_DOESNT_CONTAIN.
            synchronized (m_dbQMsgs){
                status = m_dbQMsgs.status(trackingValue, true);
                if (status == IDBQMsgs.STATUS_CANNOT_DETERMINE && hasDelete) {

                    deleteHappened = m_dbQMsgs.deleteStatus(trackingValue);
                    if (deleteHappened) {
                        status = IDBQMsgs.STATUS_DOESNT_CONTAIN;
                        m_dbQMsgs.cancelInfo(trackingValue);
                    }
                }
            }

            // Failover or force to update DB
            if (status == IDBQMsgs.STATUS_CONTAINS || forceDelete) {
                if (DEBUG)
                    debug("redoQueueMsgAcked " + tracking + " deleting from db");
                m_dbQMsgs.remove(trackingValue);
                m_queueMsgSaver.deleteMsg(trackingValue, false);
            }
            // A recovered entry is marked delivered, with its body, receiver and transaction
            // dropped. If a guaranteed ack is pending the entry stays. Otherwise it is removed
            // now, or, if the status is still unknown and a delete was logged, removal waits for
            // the handlers: removal only when the database lacks the row, removal plus delete when
            // it holds it.
            RecoveredQMsg rqm = (RecoveredQMsg) m_metaState.m_recQMsgs.get(tracking);
            if (rqm != null) {
                rqm.setDeliveredUnresolved(false);
                rqm.setReceiverIDUnresolved(false);

                rqm.setDelivered(true);
                rqm.setMessage(null);
                rqm.setReceiverId(0);
                rqm.setNonTransacted();

                if (rqm.needGuarAck()) {
                    if (status == IDBQMsgs.STATUS_CANNOT_DETERMINE && hasDelete) {
                        // Need to Remove once we have computed the status from db
                        rqm.setDeleteHandler(IDBQMsgs.STATUS_CONTAINS);
                    }
                } else {
                    if (status == IDBQMsgs.STATUS_CANNOT_DETERMINE && hasDelete) {
                        if (hasDelete) {
                            rqm.setRemoveHandler(IDBQMsgs.STATUS_DOESNT_CONTAIN);
                            rqm.setRemoveDeleteRQMHandler(IDBQMsgs.STATUS_CONTAINS);
                        }
                    } else {
                        m_metaState.m_recQMsgs.remove(tracking);
                        if (status == IDBQMsgs.STATUS_CANNOT_DETERMINE) //No cancel needed if located in DB
                            m_dbQMsgs.cancelInfo(trackingValue);
                    }
                }
            } else {
                // No recovered entry exists, so only the id's pending info in the id set is
                // canceled.
                m_dbQMsgs.cancelInfo(trackingValue);
            }
        }
    }

    /**
     * processes a recovered SubscribeEvt record.
     * onStandby is true when recovering from the replication stream.
     */
    public void processSubscribe(SubscribeEvt evt, boolean onStandby) {
        processSubscribe(evt, null, false, null, onStandby);
    }

    private void processSubscribe(SubscribeEvt evt,
                                  Boolean unfiltered,
                                  boolean fromDB,
                                  HashSet inDoubtProxies,
                                  boolean onStandby) {
        try {
            // Persistent subscriptions, and replicate-only ones on the standby, are recovered. Any
            // other subscription is undone with a logged unsubscribe that suppresses CWADS
            // propagation.
            if (evt.getLabel().isPersistent() || (onStandby && evt.isReplicateOnly())) {
                m_reg.recoverSubscribe(evt, unfiltered, onStandby);
                try {
                    IClientContext cc = null;
                    // The client is looked up only when the event carries a previous or restore
                    // broker id, where -1 means none.
                    if (evt.getPreviousBrokerCID() != -1 || evt.getRestoreToBrokerCID() != -1) {
                        cc = m_reg.getClient(evt.getClientId());
                    }
                    if (cc != null && cc.isDurable()) {
                        BrokerSubscription rbs = m_reg.getRecoveredDurableBrokerSubscription(cc.getId());
                        if (rbs != null)
                            rbs.setDurableStrictMessageOrder(evt.getDurableStrictMessageOrder());
                        if (evt.getPreviousBrokerCID() != -1) {
                            IClientContext previous = null;
                            try {
                                previous = m_reg.getClient(evt.getPreviousBrokerCID());
                            } catch (EClientNotRegistered ecnr) {
                            }
                            if (DEBUG)
                                debug("Setting previous broker for: " + cc + " to " + previous);
                            cc.setCWADSPreviousBroker(previous);
                            // The previous broker is marked in doubt only for log events, not
                            // database restores, only when it differs from the client itself, and
                            // only if the client has a proxying handle.
                            if (previous != null && !fromDB && cc.getId() != previous.getId() &&
                                cc.getProxyingHandle() != null) {
                                if (DEBUG) {
                                    BrokerComponent.getComponentContext().logMessage(this +
                                                                                     " Setting previous broker in doubt for: " + cc +
                                                                                     " -- previous: " + previous, 3);
                                }
                                cc.getProxyingHandle().notifyProxyInDoubt(previous);
                            }
                            if (rbs != null) {
                                rbs.setPreviousBrokerCID(evt.getPreviousBrokerCID());
                            }
                        }
                        if (inDoubtProxies != null && cc.getProxyingHandle() != null) {
                            // we are in doubt about some of our proxy servers; they need to be added to our list of
                            // in doubt proxies so that messages from them will be processed appropriately (and eventually
                            // cleaned up when the real proxy returns)
                            Iterator it = inDoubtProxies.iterator();
                            while (it.hasNext()) {
                                long id = ((Long) it.next()).longValue();
                                IClientContext proxy = null;
                                try {
                                    proxy = m_reg.getClient(id);
                                    if (DEBUG) {
                                        BrokerComponent.getComponentContext().logMessage(this +
                                                                                         " Adding in doubt broker for: " + cc +
                                                                                         " -- inDoubt: " + proxy, 3);
                                    }
                                    cc.getProxyingHandle().notifyProxyInDoubt(proxy);
                                } catch (EClientNotRegistered ecnr) {
                                    // no longer exists; leave it out
                                }
                            }
                        }
                        // A restore broker forces strict message order on the recovered durable
                        // subscription. When the restore broker is not registered, -1 is stored as
                        // its id.
                        if (evt.getRestoreToBrokerCID() != -1) {
                            IClientContext restoring = null;
                            try {
                                restoring = m_reg.getClient(evt.getRestoreToBrokerCID());
                            } catch (EClientNotRegistered ecnr) {
                            }
                            if (DEBUG)
                                debug("Setting restore broker for: " + cc + " to " + restoring);
                            cc.setCWADSRestoringBroker(restoring);
                            if (rbs != null) {
                                if (DEBUG)
                                    debug("redoSubscribe  bs.setDurableStrictMessageOrder(true)");
                                rbs.setDurableStrictMessageOrder(true);
                                if (restoring != null) {
                                    rbs.setRestoreToBrokerCID(evt.getRestoreToBrokerCID());
                                } else {
                                    rbs.setRestoreToBrokerCID(-1);
                                }
                            }
                        }
                    }

                    // On the standby, a subscription on a queue message group subject from an
                    // exactly-once client registers that client for the group on its queue's
                    // message group handle.
                    if (onStandby && evt.getSubject() != null) {
                        //message group case
                        cc = m_reg.getClient(evt.getClientId());

                        String subject = evt.getSubject().getJMSName();

                        if (cc != null && cc.isXOnce() && QueueUtil.isQueueMessageGroupSubject(subject)) {
                            String queueName = QueueUtil.getQueueNameFromMessageGroupSubject(subject);
                            String groupName = QueueUtil.getGroupNameFromMessageGroupSubject(subject);
                            if (checkDebugFlags(16384)) {
                                debug("processing message group subscription, group = " + groupName +
                                        ", queue = " + queueName);
                            }
                            IAgentQueue iaq = m_reg.getQueueProc().getAgentQueue(queueName);
                            if (iaq != null && iaq.getMessageGroupHandle() != null) //shouldn't be null!
                                iaq.getMessageGroupHandle().onQueueMessageGroupSubscription(evt.getClientId(),
                                        groupName);
                        }
                    }
                } catch (EClientNotRegistered ecnr) {
                }
            } else {
                UnsubscribeEvt uevt = new UnsubscribeEvt(null, evt.getClientId(), evt.getSubject());
                uevt.setLogged(true);
                uevt.setSuppressCWADSPropagation(true);
                try {
                    m_reg.recoverUnsubscribe(uevt);
                }
                catch (InterruptedException e) {
                    // Restores the thread's interrupt flag instead of failing recovery.
                    Thread.currentThread().interrupt();
                }
            }
        }
        catch (EInvalidSubjectSyntax e) {
            // Bad subject syntax and an older virtual clock are logged, an unregistered client is
            // ignored, and selector parse errors are logged below, so one bad subscription does
            // not stop recovery.
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR250") + evt.getSubject() + ": " + e.getMessage(),
                    e, 2);
        }
        catch (EOldVirtualClockException ovce) {
            // an old virtual clock means that we already have a newer subscription
            // (the last one will be all that we retain)
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR250") + evt.getSubject() +
                    ": " + ovce.getMessage(),
                    ovce,
                    2);
        }
        catch (EClientNotRegistered e) {
            //client unregistered. ignore.
        }
        catch (ParseException e) {

            BrokerComponent.getComponentContext().logMessage("RecoveryMgr: couldn't process selector string to subject " + evt.getSubject() + ": " + e.getMessage(), e, 2);
        }
        catch (TokenMgrError e) {
            BrokerComponent.getComponentContext().logMessage("RecoveryMgr: couldn't process selector string to subject " + evt.getSubject() + ": " + e.getMessage(), e, 2);
        }
    }

    public void redoSyncBegin() {
        // Sync begin, sync end, subscribe and durable stats are delegated to the processor chosen
        // in the constructor, because the two recovery paths handle them differently.
        m_eventProcessor.redoSyncBegin();
    }

    public void redoSyncEnd() {
        m_eventProcessor.redoSyncEnd();
    }

    /**
     * process a recovered subscription
     */

    public void redoSubscribe(SubscribeEvt evt) {
        m_eventProcessor.redoSubscribe(evt);
    }


    /**
     * processed a recovered SyncDeleteMsgEvt record.
     *
     */
    public void redoSyncDeleteMsgEvt(SyncDeleteMsgEvt evt) {
        // Applied at once, even in sync. Pub/sub messages are deleted per listed client, queue
        // messages are removed from the id set and deleted through the saver, and subject acks
        // delete one copy per subject id.
        Enumeration msgIds = evt.getPubSubMsgIds();
        while (msgIds.hasMoreElements()) {
            long msgId = ((Long) msgIds.nextElement()).longValue();
            Enumeration cIds = evt.getPubSubCIDs(msgId);
            while (cIds.hasMoreElements()) {
                long cid = ((Long) cIds.nextElement()).longValue();
                m_msgSaver.deleteMsg(cid, msgId, -1, false);
            }
        }
        msgIds = evt.getQueueMsgIds();
        while (msgIds.hasMoreElements()) {
            long msgId = ((Long) msgIds.nextElement()).longValue();
            m_dbQMsgs.remove(msgId);
            m_queueMsgSaver.deleteMsg(msgId, false);
        }

        FastVector subjectAcks = evt.getSubjectAcks();
        if (subjectAcks != null) {
            for (int i = 0; i < subjectAcks.m_count; i++) {
                SubjectDeleteTracker tracker = (SubjectDeleteTracker) subjectAcks.m_data[i];
                HashSet sids = tracker.getSubjectIds();
                if (sids != null) {
                    long cid = tracker.getClientId();
                    long mid = tracker.getMessageId();
                    Iterator it = sids.iterator();
                    while (it.hasNext()) {
                        m_msgSaver.deleteMsg(cid, mid, -1, false, true,
                                ((Short) it.next()).shortValue());
                    }
                }
            }
        }
    }

    public void redoUnsubscribe(UnsubscribeEvt evt) {
        // The interrupt flag is restored, and an unregistered client or an older virtual clock is
        // ignored.
        try {
            m_reg.recoverUnsubscribe(evt);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        catch (EClientNotRegistered e) {

        }
        catch (EOldVirtualClockException e) {

        }
    }


    public void redoUnsubscribeAll(long id) {
        // The client context stays locked for the whole unsubscribe and is unlocked in finally. A
        // null result skips the call.
        IClientContext cc = m_reg.lockContext(id);
        if (cc != null)
            try {
                m_reg.recoverUnsubscribeAllInternal(cc);
            }
            finally {
                cc.unlock();
            }
    }

    public void redoInDoubtQMsgReenqueue(byte[] trackingNums) {
        // Reads one long per 8 bytes: a 24-byte array gives 3 trackings, each replayed as a send
        // to receiver 0.
        for (int i = 0; i < trackingNums.length; i += 8) {
            redoQueueMsgSend(ArrayUtil.readLong(trackingNums, i), 0L);
        }
    }

    public void redoQueueMsgSend(long trackingValue, long cid) {
        // In sync, the tracking and receiver are appended to the parallel vectors. Otherwise an
        // existing entry gets the receiver id, has its unresolved-receiver flag cleared and its
        // transaction dropped. A receiver of 0 keeps redeliverMsgs from treating the message as in
        // doubt.
        if (DEBUG)
            debug("redoQueueMsgSend " + trackingValue + " inSync=" + m_inSync);
        Long tracking = new Long(trackingValue);
        if (m_inSync) {
            m_metaState.m_qMsgSendIds.addElement(tracking);
            m_metaState.m_qMsgSends.addElement(new Long(cid));
        } else {
            RecoveredQMsg rqm = (RecoveredQMsg) m_metaState.m_recQMsgs.get(tracking);
            if (rqm != null) {
                rqm.setReceiverIDUnresolved(false);
                rqm.setNonTransacted();
                rqm.setReceiverId(cid);
            }
        }
    }

    /**
     * Replaces any tracker already held for the group with a new one filled from the event's
     * allocations. An empty or null collection leaves the new tracker empty.
     */
    public void redoSyncGroupMsgReallocationEvt(SyncGroupMsgAllocationEvt evt) {
        //attempt to recover xonce allocations
        GroupXOnceMsgAllocationTracker tracker = new GroupXOnceMsgAllocationTracker(evt.getGroupId());
        m_metaState.m_groupAllocations.put(evt.getGroupId(), tracker);
        Collection allocations = evt.getAllocations();
        if (allocations != null && !allocations.isEmpty()) {
            Iterator i = allocations.iterator();
            while (i.hasNext()) {
                GroupXOnceMsgAllocationTracker.GroupMsgAllocation gma =
                        (GroupXOnceMsgAllocationTracker.GroupMsgAllocation) i.next();
                tracker.addXOnceAllocation(gma);
            }

        }
    }

    /**
     * Creates the group's tracker on the first allocation for that group and adds this allocation
     * to it.
     */
    public void redoGroupAllocation(GroupMsgAllocationEvt evt) {
        //attempt to recover xonce allocations
        GroupXOnceMsgAllocationTracker tracker =
                (GroupXOnceMsgAllocationTracker) m_metaState.m_groupAllocations.get(evt.getGroupId());
        if (tracker == null) {
            tracker = new GroupXOnceMsgAllocationTracker(evt.getGroupId());
            m_metaState.m_groupAllocations.put(evt.getGroupId(), tracker);
        }

        tracker.addXOnceAllocation(evt.isReplicateOnly(), evt.getRecipientId(),
                evt.getMessageTracking(),
                evt.getRecipientTracking());
    }

    /**
     * Creates the tracker even for a deallocation, so a group seen only in deallocations still
     * gets an empty tracker.
     */
    public void redoGroupDeallocation(GroupMsgDeallocationEvt evt) {
        //attempt to recover xonce allocations
        GroupXOnceMsgAllocationTracker tracker =
                (GroupXOnceMsgAllocationTracker) m_metaState.m_groupAllocations.get(evt.getGroupId());

        if (tracker == null) {
            tracker = new GroupXOnceMsgAllocationTracker(evt.getGroupId());
            m_metaState.m_groupAllocations.put(evt.getGroupId(), tracker);
        }
        tracker.removeXOnceAllocation(evt.getMsgTracking());
    }

    /**
     * The moved message is added under its new tracking, and the old tracking is acked without
     * delete. forceDelete is m_replicating, so on the standby the old row is deleted whatever its
     * database status.
     */
    public void redoQueueMsgMove(QueueMsgMoveEvt evt) {

        if (DEBUG)
            debug("redoQueueMsgMove: " + evt.getSeqNo() + " inSync=" + m_inSync);
        TreeMap map = m_inSync ? m_metaState.m_nonsyncQMsgs : m_metaState.m_recQMsgs;
        RecoveredQMsg rqm = new RecoveredQMsg(evt);
        checkDBState(rqm); // Messages in db are checked for removal on startup;
        Long tracking = new Long(rqm.getTracking());
        if (!map.containsKey(tracking)) {
            map.put(tracking, rqm);
        }

        if (m_inSync) {
            m_metaState.m_qAcks.addElement(new SyncQAck(rqm.getOldTracking(), false, m_replicating));
        } else
            redoQueueMsgAcked(rqm.getOldTracking(), false, m_replicating);

    }

    /**
     * Acts only in sync. It adds the moved message to the nonsync map and buffers the ack of its
     * old tracking.
     */
    public void redoSyncQueueMsgMove(SyncQueueMsgMoveEvt evt) {
        if (m_inSync) {
            if (DEBUG)
                debug("redoSyncQueueMsgMove: " + evt.getMessage().getGuarenteedTrackingNum() + " inSync=" + m_inSync);
            TreeMap map = m_metaState.m_nonsyncQMsgs;

            RecoveredQMsg rqm = new RecoveredQMsg(evt);
            checkDBState(rqm); // Messages in db are checked for removal on startup;
            Long tracking = new Long(rqm.getTracking());
            if (!map.containsKey(tracking)) {
                map.put(tracking, rqm);
            }
            m_metaState.m_qAcks.addElement(new SyncQAck(rqm.getOldTracking(), false, m_replicating));
        }
    }

    /**
     * The new pub/sub copy is added under the move event's sequence number only if no entry exists
     * there, and it is flagged as a sync event while in sync.
     */
    public void redoQueueMsgMoveToTopic(QueueMsgMoveToTopicEvt evt) {
        if (DEBUG)
            debug("redoQueueMsgMoveToTOpic: " + evt.getSeqNo() + " inSync=" + m_inSync);
        IndexedList guars = (m_inSync ? m_metaState.m_nonsyncGuars : m_metaState.m_guars);


        long tracking = evt.getSeqNo();
        GuarMsgEvt guarEvt = evt.getNewGuarEvt();
        if (guars.get(tracking) == null)
            guars.appendNoDup(tracking,
                    new RecoveredGuarMsg(guarEvt, guarEvt.getDeliveredToPubSub(),
                            guarEvt.needGuarAck(), m_inSync));

        if (m_inSync) {
            m_metaState.m_qAcks.addElement(new SyncQAck(evt.getOldTracking(), false, m_replicating));
        } else
            redoQueueMsgAcked(evt.getOldTracking(), false, m_replicating);

    }

    /**
     * Acts only in sync. The new entry is keyed by the guaranteed event's own sequence number
     * rather than by the move event's.
     */
    public void redoSyncQueueMsgMoveToTopic(SyncQueueMsgMoveToTopicEvt evt) {
        if (m_inSync) {
            if (DEBUG)
                debug("redoSyncQueueMsgMoveToTOpic: " + evt.getSeqNo() + " inSync=" + m_inSync);
            IndexedList guars = m_metaState.m_nonsyncGuars;
            GuarMsgEvt guarEvt = evt.getNewGuarEvt();
            long tracking = guarEvt.getSeqNo();
            if (guars.get(tracking) == null)
                guars.appendNoDup(tracking,
                        new RecoveredGuarMsg(guarEvt, guarEvt.getDeliveredToPubSub(),
                                guarEvt.needGuarAck(), m_inSync));

            m_metaState.m_qAcks.addElement(new SyncQAck(evt.getOldTracking(), false, m_replicating));
        }
    }


    /**
     * Outside a sync, the entry's pending ack and sender info are cleared. If it was already
     * delivered, it is canceled in the id set and removed.
     */
    public void redoGuarQAckDone(long trackingValue) {
        if (DEBUG)
            debug("redoGuarQAckDone " + trackingValue + " inSync=" + m_inSync);

        Long tracking = new Long(trackingValue);
        if (m_inSync)
            m_metaState.m_GRGuarAcks.addElement(tracking);
        else {
            RecoveredQMsg rqm = ((RecoveredQMsg) m_metaState.m_recQMsgs.get(tracking));
            if (rqm != null) {
                rqm.setNeedGuarAck(false);
                rqm.setOrigSender(0L);
                rqm.setOrigTracking(0L);
                if (rqm.isDelivered()) {
                    m_dbQMsgs.cancelInfo(trackingValue);
                    m_metaState.m_recQMsgs.remove(tracking);
                }
            }
        }
    }


    /**
     * Keeps the current state as the backup and starts an empty one. endSyncpoint later discards
     * the backup, and performPartialSyncpoint uses it if the stream ends first.
     */
    public void beginSyncpoint() {
        m_inSync = true;
        m_backupMetaState = m_metaState;
        if (DEBUG1)
            debug("beginSyncpoint: m_backupMetaState.m_guars.size= " + m_backupMetaState.m_guars.count() +
                    "; m_backupMetaState.m_recQMsgs.size= " + m_backupMetaState.m_recQMsgs.size()
                    + " m_inSync= " + m_inSync + " m_hasValidSync= " + m_hasValidSync);
        m_metaState = new RecoveryMetaState();
    }

    /**
     * Has no effect unless in sync. It clears m_inSync before replaying, so the restore calls
     * apply their effects rather than buffering them again. Messages are restored before their
     * acks, deliveries and sends, so those find their entries, and each buffer is reset after use.
     */
    public void endSyncpoint() {
        if (m_inSync) {
            m_inSync = false;
            m_hasValidSync = true;
            m_backupMetaState = null;
            if (DEBUG1)
                debug("End Syncpoint: m_inSync= " + m_inSync + " m_hasValidSync= " + m_hasValidSync);

            int ct = m_metaState.m_nonsyncGuars.count();
            m_metaState.restoreNonSyncGuars();
            if (DEBUG1)
                debug("End Syncpoint: Applied m_nonsyncGuars count= " +
                        ct + " m_metaState.m_guars.count()= " + m_metaState.m_guars.count());
            m_metaState.m_nonsyncGuars = new IndexedList();
            // Delivery lists that matched no message during the sync are dropped here.
            m_metaState.m_deliveryLists = new HashMap();

            if (DEBUG1 && m_metaState.m_clientAcks.size() > 0) {
                debug("End Syncpoint: Applying m_clientAcks count= " +
                        m_metaState.m_clientAcks.size());
            }
            m_metaState.restoreClientAcks();
            m_metaState.m_clientAcks = new Vector();
            m_metaState.restoreProxyDoubtResolved();
            m_metaState.m_nonsyncProxyDoubtResolvedEvts = new ArrayList();
            m_metaState.restoreDeliveries();
            m_metaState.m_deliveries = new Vector();
            if (DEBUG1 && m_metaState.m_IBGuarAcks.size() > 0) {
                debug("End Syncpoint: Applying m_IBGuarAcks count= " +
                        m_metaState.m_IBGuarAcks.size());
            }
            m_metaState.restoreGuarAckDone();
            m_metaState.m_IBGuarAcks = new Vector();
            if (DEBUG)
                debug("End Syncpoint: Applying queueMsgEvents;");
            int count = m_metaState.restoreNonSyncQueueMsgs();
            m_metaState.m_nonsyncQMsgs = new TreeMap();
            if (DEBUG1)
                debug("End Syncpoint: Applied NonSyncQueueMsgs count= " + count +
                        " m_metaState.m_recQMsgs.size= " + m_metaState.m_recQMsgs.size());
            if (DEBUG1)
                debug("End Syncpoint: Applying queueMsgAcks; count= " + m_metaState.m_qAcks.size());

            m_metaState.restoreQMsgAcked();
            m_metaState.m_qAcks = new Vector();
            if (DEBUG1)
                debug("End Syncpoint: Applying GRGuarAcks; count= " + m_metaState.m_GRGuarAcks.size());

            m_metaState.restoreGuarQAckDone();
            m_metaState.m_GRGuarAcks = new Vector();
            if (DEBUG1)
                debug("End Syncpoint: Applying QMsgSend; count= " + m_metaState.m_qMsgSends.size());

            m_metaState.restoreQMsgSends();
            m_metaState.m_qMsgSendIds = new Vector();
            m_metaState.m_qMsgSends = new Vector();

            if (DEBUG1)
                debug("End Syncpoint: Applying temporary queue events; count= " +
                        m_metaState.m_nonsyncTempQueueEvt.size());

            m_metaState.restoreNonSyncTempQueues();
            m_metaState.m_nonsyncTempQueueEvt = new LinkedList();

            if (DEBUG1)
                debug("endSyncpoint m_metaState.m_guars.size= " + m_metaState.m_guars.count() +
                        "; m_metaState.m_recQMsgs.size= " + m_metaState.m_recQMsgs.size());
        }
    }

    public void redoTxnBegin(TxnBeginEvt evt) {
        m_txnmgr.redoBeginTxn(evt);
    }

    /**
     * processes a recovered GlobalTxnBeginEvt record.
     */
    public void redoTxnBegin(GlobalTxnBeginEvt evt) {
        m_txnmgr.redoBeginTxn(evt);
    }

    /**
     * processes a recovered TxnCommitEvt record.
     */
    public void redoTxnCommit(TxnCommitEvt evt) {
        m_txnmgr.redoCommit(evt);
    }

    /**
     * processes a recovered TxnPrecommitEvt record.
     */
    public void redoTxnPrecommit(TxnPrecommitEvt evt) {
        // Precommit and prepare also get the replicating flag. The other transaction events are
        // forwarded as they are.
        m_txnmgr.redoPrecommit(evt, m_replicating);
    }

    /**
     * processes a recovered TxnPrepareEvt record.
     */
    public void redoTxnPrepare(TxnPrepareEvt evt) {
        m_txnmgr.redoPrepare(evt, m_replicating);
    }

    public void redoTxnJoin(GlobalTxnJoinEvt evt) {
        m_txnmgr.redoJoin(evt);
    }

    public void redoTxnSuspend(GlobalTxnSuspendEvt evt) {
        m_txnmgr.redoSuspend(evt);
    }

    public void redoTxnResume(GlobalTxnResumeEvt evt) {
        m_txnmgr.redoResume(evt);
    }

    public void redoTxnEnd(GlobalTxnEndEvt evt) {
        m_txnmgr.redoEnd(evt);
    }

    /**
     * Sync transaction events are only used while in sync.
     */
    public void redoSyncTxn(SyncTxnEvt evt) {
        if (m_inSync)
            m_txnmgr.redoSync(evt, m_replicating);
    }

    /**
     * processes a recovered TxnAbortEvt record.
     */
    public void redoTxnAbort(TxnAbortEvt evt) {
        m_txnmgr.redoAbort(evt);
    }

    public void redoTxnAbortBegin(TxnAbortBeginEvt evt) {
        m_txnmgr.redoAbortBegin(evt);
    }


    public void redoNoDupCommitBeg(NoDupCommitBegEvt evt) {
        m_txnmgr.redoNoDupCommitBeg(evt);
    }

    public void redoReplyAck(ReplyAckEvt evt) {
        m_txnmgr.redoReplyAck(evt);
    }

    /**
     * Connects, durable disconnects and durable order updates are forwarded to the registrar,
     * which keeps the client contexts.
     */
    public void redoConnect(long id, ClientSecurityContext csc,
                            boolean ib, long lastConnectedTime) {
        m_reg.redoConnect(id, csc, ib, lastConnectedTime);
    }

    public void redoConnect(long id, ClientSecurityContext csc,
                            boolean ib) {
        m_reg.redoConnect(id, csc, ib);
    }

    public void redoDurableDisconnect(long id, long lastConnectedTime, boolean inDoubt) {
        m_reg.redoDurableDisconnect(id, lastConnectedTime, inDoubt);
    }

    public void redoDurableSMOUpdate(long id, long previousBrokerId, long restoringBrokerId) {
        m_reg.redoDurableSMOUpdate(id, previousBrokerId, restoringBrokerId);
    }

    /**
     * In sync, the event is buffered. Otherwise the proxy's handle is marked resolved, the proxy
     * is removed from the recipients of each listed message, and messages that then satisfy
     * okToCleanup are removed.
     */
    public void redoProxyDoubtResolved(ProxyDoubtResolvedEvt evt) {
        if (DEBUG)
            debug("RecoveryManager: redoing " + evt);
        if (m_inSync)
            m_metaState.m_nonsyncProxyDoubtResolvedEvts.add(evt);
        else {
            try {
                // mark the doubt resolved in the appropriate client context
                long proxyId = evt.getId();
                IProxyHandle proxy = m_reg.getClient(proxyId).getProxyHandle();
                if (proxy != null)
                    proxy.proxyDoubtResolved(true);

                // clear out any deliveries that were marked as in doubt and need to be
                // resolved with the proxied client
                for (Iterator it = evt.getTrackingNums(); it.hasNext();) {
                    long tracking = ((Long) it.next()).longValue();
                    RecoveredGuarMsg rgm = (RecoveredGuarMsg) m_metaState.m_guars.get(tracking);
                    if (rgm != null) {
                        rgm.getEvent().removeRecipient(proxyId, false);
                        rgm.getEvent().removeProxyRecips(proxyId);
                        if (rgm.okToCleanup())
                            m_metaState.m_guars.remove(tracking);
                    }
                }
            }
            catch (EClientNotRegistered ecnr) {
                // no client context for the proxy; will not have a proxy handle to clear out doubt, but there
                // is also not a client context from which a proxying handle could be established for subsequent
                // notifications
            }
        }
    }

    public void redoDurableStats(ArrayList stats) {
        m_eventProcessor.redoDurableStats(stats);
    }

    /**
     * Restores count and size on each listed client's durable tracker. Clients that are not
     * registered, or that have no tracker, are skipped.
     */
    public void recoverDurableStats() {
        if (m_metaState.m_durableStats != null) {
            Iterator iter = m_metaState.m_durableStats.iterator();
            while (iter.hasNext()) {
                DurableStatsEvent.DurableStat stat = (DurableStatsEvent.DurableStat) iter.next();
                DurableCCTracker tracker = null;
                try {
                    tracker = AgentRegistrar.getAgentRegistrar().getClient(stat.m_clientId).getDurableCCTracker();
                } catch (EClientNotRegistered e) {
                    continue;
                }
                if (tracker != null)
                    tracker.recover(stat.m_count, stat.m_size);
            }
        }
    }

    public void redoUnregister(long id) {
        m_reg.redoUnregister(id);
    }

    /**
     * An unregistered client is ignored. Otherwise the registrar updates the unfiltered status.
     */
    public void redoUnfiltered(long id, boolean unfiltered) {
        IClientContext cc = null;
        try {
            cc = m_reg.getClient(id);
        } catch (EClientNotRegistered ex) {
        }

        if (cc != null)
            m_reg.setUnfilteredStatus(cc, unfiltered, false);
    }

    /**
     * For pub/sub, the batch is looked up in m_guars, or in the nonsync list while in sync, and
     * split only once, with setSplitBatch as the marker. For queues, the batch entry is replaced
     * by its submessages in the map where it was found.
     */
    public void redoBatchSplit(BatchSplitEvt evt) {
        if (evt.isPubSub()) {
            IndexedList list = null;
            list = m_metaState.m_guars;
            RecoveredGuarMsg rgm = (RecoveredGuarMsg) list.get(evt.getTracking());
            if (rgm == null && m_inSync) {
                list = m_metaState.m_nonsyncGuars;
                rgm = (RecoveredGuarMsg) list.get(evt.getTracking());
            }
            if (rgm != null && !rgm.getEvent().splitBatch()) {
                // Batch has not been already split into single guarmsgs
                // Set to split and split
                rgm.getEvent().setSplitBatch(true);
                rgm.getEvent().getMessage().getBrokerHandle().setSenderID(rgm.getEvent().getOrigSender());
                splitPubSubBatch(rgm.getEvent(), list, false, rgm.isSyncEvent());
            }

        } else {
            // Set batch split message in proper tree (sync or normal)
            TreeMap map = m_metaState.m_recQMsgs;
            Long tracker = new Long(evt.getTracking());
            RecoveredQMsg rqm = (RecoveredQMsg) map.get(tracker);
            if (rqm == null && m_inSync) {
                map = m_metaState.m_nonsyncQMsgs;
                rqm = (RecoveredQMsg) map.get(tracker);
            }
            if (rqm != null) {
                splitPtpBatch(rqm.getMessage(), map, rqm.getTracking(),
                        rqm.getQueueName(), rqm.needGuarAck(),
                        rqm.getOrigSender(), rqm.getOrigTracking(),
                        rqm.isDelivered(), rqm.getReceiverId(), rqm.getOldTracking(),
                        rqm.getTransactionId(), rqm.isTemporary());
                // In sync, the same tracking is also removed from the nonsync map, so no buffered
                // batch entry comes back when the buffers are restored.
                map.remove(tracker);
                if (map == m_metaState.m_recQMsgs && m_inSync) {
                    m_metaState.m_nonsyncQMsgs.remove(tracker);
                }
            }
        }
    }


    /**
     * Outside a sync, this deletes the acking client's copy, once per element for type-27
     * messages, and deletes proxied copies for proxy acks. It then updates subject tracking,
     * allocation trackers and recipients, and removes the entry once okToCleanup holds.
     */
    public void redoClientAck(ClientAckEvt evt) {
        if (m_inSync) {
            m_metaState.m_clientAcks.addElement(evt);
        } else {
            long clientId = evt.getClientId();
            long tracking = evt.getTracking();
            boolean isProxyAck = evt.isProxy();

            if (DEBUG)
                debug("Redoing ClientAckEvt: client: " + clientId +
                        " tracking=" + tracking);

            RecoveredGuarMsg rgm = (RecoveredGuarMsg)
                    m_metaState.m_guars.get(tracking);
            if (rgm != null)
                rgm.setNonTransacted();

            // Deletes go to the pub/sub delete tracker when one exists, which is only on the
            // standby, and to the msg saver otherwise.
            if (evt.hasDelete()) {
                if (rgm != null) {
                    IMgram msg = rgm.getEvent().getMessage();
                    if (msg.getType() == 27) {
                        IMgram subMgram = null;
                        // Each batch element is deleted under its own guaranteed tracking number
                        // rather than the batch's.
                        Iterator it = msg.getBatchHandle().getBatchIterator();
                        // delete each sub message of the batch
                        while (it.hasNext()) {
                            subMgram = (IMgram) it.next();
                            long mgramTracking = subMgram.getGuarenteedTrackingNum();
                            if (m_pubSubDeleteTracker == null)
                                m_msgSaver.deleteMsg(clientId,
                                        mgramTracking, -1, false, evt.hasSubjectTracking(),
                                        evt.getSubjectTracking());
                            else {
                                m_pubSubDeleteTracker.msgDelete(clientId,
                                        mgramTracking, evt.hasSubjectTracking(),
                                        evt.getSubjectTracking(), true);
                            }
                        }
                    } else {

                        if (m_pubSubDeleteTracker == null)
                            m_msgSaver.deleteMsg(clientId,
                                    tracking, -1, false, evt.hasSubjectTracking(),
                                    evt.getSubjectTracking());
                        else {
                            m_pubSubDeleteTracker.msgDelete(clientId,
                                    tracking, evt.hasSubjectTracking(),
                                    evt.getSubjectTracking(), true);
                        }
                    }
                } else {
                    // no delete tracker: delete through the msg saver
                    if (m_pubSubDeleteTracker == null)
                        m_msgSaver.deleteMsg(clientId, tracking, -1, false,
                                evt.hasSubjectTracking(),
                                evt.getSubjectTracking());
                    else {
                        m_pubSubDeleteTracker.msgDelete(clientId,
                                tracking, evt.hasSubjectTracking(),
                                evt.getSubjectTracking(), true);
                    }
                }

                // For a proxy ack, every client in the acking proxy's proxying vector also has its
                // copy deleted under the same tracking.
                if (rgm != null && rgm.getEvent().hasProxyMappings() &&
                        isProxyAck) {
                    FastVector proxying = (FastVector)
                            rgm.getEvent().getProxyRecipsTable().get(clientId);
                    for (int i = 0; i < proxying.m_count; i++) {
                        long proxyCid = ((Long) proxying.m_data[i]).longValue();
                        if (m_pubSubDeleteTracker == null)
                            m_msgSaver.deleteMsg(proxyCid, tracking, -1, false);
                        else {
                            m_pubSubDeleteTracker.msgDelete(proxyCid, tracking,
                                    evt.hasSubjectTracking(),
                                    evt.getSubjectTracking(),
                                    true);
                        }
                    }
                }
            }

            // If the client's subject filter still holds trackings after this one is removed, the
            // method returns early and the entry keeps its recipient.
            if (evt.hasSubjectTracking() && (rgm != null)) {
                LongHashTable sfTable = rgm.getEvent().getSubjectFilters();
                if (sfTable != null) {
                    TrackedSubjectFilter filter = (TrackedSubjectFilter) sfTable.get(clientId);
                    if (filter != null) {
                        filter.removeTrackingNum(null, evt.getSubjectTracking());
                        if (filter.filterSize() > 0)  //don't remove RecoveredGuarMsg if more subject filters
                            return;                    // are present!
                    }
                }
            }

            GroupXOnceMsgAllocationTracker tracker =
                    (GroupXOnceMsgAllocationTracker) m_metaState.m_groupAllocations.get(clientId);
            if (tracker != null)
                tracker.removeXOnceAllocation(tracking);

            if (rgm != null) {
                if (!rgm.isDeliveredToPubSub())
                    rgm.getEvent().removeRecipient(clientId, false);
                if (rgm.getEvent().hasProxyMappings())
                    rgm.getEvent().removeProxyRecips(clientId);
                rgm.getEvent().removeProxyLBSRecips(clientId);
                if (rgm.okToCleanup())
                    m_metaState.m_guars.remove(tracking);
            }
        }
    }

    /**
     * Highest connection id read from the log, or -1 until one is read.
     */
    private long m_lastConnectionId = -1;

    long getLastConnectionId() {
        return m_lastConnectionId;
    }

    public void redoConnectionId(long id) {
        if (DEBUG)
            debug("reading last connection id from log: " + id);
        // Keeps the maximum, so events may carry ids in any order.
        if (id > m_lastConnectionId)
            m_lastConnectionId = id;
    }

    public void redoCounter(short category, long id) {
        m_reg.redoCounter(category, id);
    }

    /**
     * Copies the recipients, queue tracking numbers, proxy data and subject filters from the
     * delivery list into the message and clears its transaction. processDeliveryInfo then turns
     * the queue recipients into recovered queue messages.
     */
    private void setDeliveryInfo(DeliveryListEvt evt, RecoveredGuarMsg rgm, boolean cloneProxyRecipsTable) {
        rgm.getEvent().setDeliveryInfo((RecipientVector) evt.getGuarRecipients(),
                (RecipientVector) evt.getPtpRecipients(),
                evt.getPtpTrackingNums(),
                (evt.getGuarRecipients() != null),
                evt.getProxyRecipsTable(),
                cloneProxyRecipsTable,
                evt.getSubjectFilters(),
                evt.getProxyLBSRecips());
        if (rgm.isTransacted())
            rgm.getEvent().setNonTransacted();
        rgm.processDeliveryInfo();
    }

    /**
     * Looks in m_guars and then in the nonsync list. Only transacted, split or batched-publish
     * entries take the list here. Outside a sync, a list for an unknown tracking is dropped.
     */
    public void redoDeliveryList(DeliveryListEvt evt) {
        if (DEBUG)
            debug("Redoing DeliveryListEvt, tracking=" + evt.getTracking());
        RecoveredGuarMsg rgm = (RecoveredGuarMsg)
                m_metaState.m_guars.get(evt.getTracking());
        if (rgm == null)
            rgm = (RecoveredGuarMsg)
                    m_metaState.m_nonsyncGuars.get(evt.getTracking());

        if (rgm != null) {
            if (rgm.isTransacted() || rgm.getEvent().splitBatch() ||
                    rgm.getEvent().getMessage().getBrokerHandle().isBatchedPublish()) {
                int tid = -1;
                if (rgm.isTransacted()) {
                    tid = rgm.getEvent().getTransactionId();
                }
                if (rgm.getEvent().splitBatch()) {
                    IMgram batchMgram = rgm.getEvent().getMessage();
                    int batchSize = batchMgram.getBatchHandle().getBatchSize();
                    // Here submessage numbers step by one: batch 100 of size 3 checks 101 to 103,
                    // and only those without guaranteed recipients take the list.
                    long subTracking = evt.getTracking() + 1;
                    RecoveredGuarMsg subRgm = null;
                    for (int ii = 0; ii < batchSize; ii++) {
                        subRgm = (RecoveredGuarMsg)
                                m_metaState.m_guars.get(subTracking);
                        if (subRgm == null)
                            subRgm = (RecoveredGuarMsg)
                                    m_metaState.m_nonsyncGuars.get(subTracking);

                        if ((subRgm != null) && (subRgm.getEvent().getGuarRecipients() == null)) //only if not seen before
                            setDeliveryInfo(evt, subRgm, true);

                        subTracking++;
                    }
                }
                else if (!rgm.isDeliveredToPubSub()) {
                    setDeliveryInfo(evt, rgm, m_replicating);
                }
                int numGuars = 0;
                if (rgm.getEvent().getGuarRecipients() != null)
                    numGuars = (rgm.getEvent().getGuarRecipients()).m_count;
                if (DEBUG)
                    debug("Redoing DeliveryListEvt, tracking=" + evt.getTracking() +
                            " tid= " + tid + " added Delivery info to GuarMsgEvt; guarRecips= " +
                            numGuars);
            }
        }
        else if (m_inSync)
            m_metaState.m_deliveryLists.put(new Long(evt.getTracking()), evt);
    }

    /**
     * Runs the handlers registered for this status on the recovered entry. Trackings with no entry
     * are ignored.
     */
    public void redoDBQMsgUpdateEvt(Long tracking, short status){
        RecoveredQMsg msg = (RecoveredQMsg) m_metaState.m_recQMsgs.get(tracking);
        if( msg != null ){
            if( DEBUG ) 
                debug("Updating: " + tracking + " Status: " + status);
            msg.executeHandler(status);
        }
    }

    /**
     * Marks the body as saved and records the recipient whose header was saved. While a sync is
     * open, it falls back to the backup state.
     */
    public void redoMsgSave(long tracking, long recipientId) {
        /* Ignore header saves for messages that are no longer recovered */
        RecoveredGuarMsg msg = (RecoveredGuarMsg) m_metaState.m_guars.get(tracking);
        if (msg == null && m_backupMetaState != null && m_backupMetaState != null)
            msg = (RecoveredGuarMsg) m_backupMetaState.m_guars.get(tracking);
        if (msg != null) {
            IBrokerHandle bh = msg.getEvent().getMessage().getBrokerHandle();
            bh.setDBSaved(true);
            bh.addMsgHeaderSaved(recipientId);
        }
    }

    public void redoMsgSave(long tracking, long[] recipientIds) {
        /* Ignore header saves for messages that are no longer recovered */
        RecoveredGuarMsg msg = (RecoveredGuarMsg) m_metaState.m_guars.get(tracking);
        if (msg == null && m_backupMetaState != null && m_backupMetaState != null)
            msg = (RecoveredGuarMsg) m_backupMetaState.m_guars.get(tracking);
        if (msg != null) {
            IBrokerHandle bh = msg.getEvent().getMessage().getBrokerHandle();
            bh.setDBSaved(true);
            bh.addMsgHeadersSaved(recipientIds);
        }
    }

    /**
     * Only exactly-once receivers are assigned a group. Unknown or other receivers are skipped
     * with a debug note.
     */
    public void redoQueueMsgGroupAssign(String queueName, String groupName, long receiverId) {
        IClientContext cc = null;
        try {
            cc = m_reg.getClient(receiverId);
        } catch (EClientNotRegistered e) {
        }
        if (cc == null || !cc.isXOnce()) {
            if (checkDebugFlags(16384))
                debug("skipping queue message group assignment, queue = " + queueName +
                        ", group = " + groupName + ", receiver = " + receiverId +
                        (cc == null ? ", receiver not found" : ", non-FT receiver"));
            return;
        }
        if (checkDebugFlags(16384))
            debug("processing queue message group assignment, queue = " + queueName +
                    ", group = " + groupName + ", receiver = " + receiverId);
        IAgentQueue iaq = m_reg.getQueueProc().getAgentQueue(queueName);
        if (iaq != null && iaq.getMessageGroupHandle() != null) //should not be null!
            iaq.getMessageGroupHandle().redoQueueMessageGroupAssign(receiverId, groupName);
    }

    /**
     * Unlike assign, this runs without checking any receiver.
     */
    public void redoQueueMsgGroupUnassign(String queueName, List<String> groupNames) {
        if (checkDebugFlags(16384))
            debug("processing queue message group unassign, queue = " + queueName +
                    ", groups = " + groupNames);
        IAgentQueue iaq = m_reg.getQueueProc().getAgentQueue(queueName);
        if (iaq != null && iaq.getMessageGroupHandle() != null)
            iaq.getMessageGroupHandle().redoQueueMessageGroupUnassign(groupNames);
    }

    public void redoSyncQueueMsgGroups(String queueName, long receiverId, List<String> groupNames) {
        IClientContext cc = null;
        try {
            cc = m_reg.getClient(receiverId);
        } catch (EClientNotRegistered e) {
        }
        if (cc == null || !cc.isXOnce()) {
            if (checkDebugFlags(16384))
                debug("skipping queue message group assignment, queue = " + queueName +
                        ", receiver = " + receiverId +
                        (cc == null ? ", receiver not found" : ", non-FT receiver"));
            return;
        }
        if (checkDebugFlags(16384))
            debug("processing queue message group sync, queue = " + queueName +
                    ", receiver = " + receiverId);
        IAgentQueue iaq = m_reg.getQueueProc().getAgentQueue(queueName);
        if (iaq != null && iaq.getMessageGroupHandle() != null)
            iaq.getMessageGroupHandle().redoSyncQueueMessageGroups(receiverId, groupNames);
    }

    /**
     * Uses the database status to decide what the entry keeps. A delivered entry loses its body
     * and receiver, and its row is deleted if the database holds it. An undelivered entry loses
     * its body if the database holds it. An unknown status defers these steps to handlers, and an
     * absent row marks an entry without a body as delivered.
     */
    void checkDBState(RecoveredQMsg rqm) {
        short status = m_dbQMsgs.status(rqm.getTracking(), true);
        boolean inDb = (status == IDBQMsgs.STATUS_CONTAINS);
        boolean dontKnow = (status == IDBQMsgs.STATUS_CANNOT_DETERMINE);
        // if message is delivered, reset msg field
        if (rqm.isDelivered()) {
            rqm.setMessage(null);
            rqm.setReceiverId(0L);
            if (inDb) {
                rqm.delete();
            } else if (dontKnow) {
                // Add handler to delete the message's database entry once the
                // status of the message in the database has been determined.
                // This code is only run when in sync state and all messages
                // received during this period must explicitly get the status
                // of the message in the database to avoid multithreading conditions.
                rqm.setDeleteHandler(IDBQMsgs.STATUS_CONTAINS);
            }
        } else {
            // nulls the mesage field on the recovered message
            // and possible creates a handler to do it when the conditions
            // are met when in sync mode.
            if (inDb) {
                // If the message is in the database it can be removed from the rqm
                // and further it can be confirmed that it must have been saved to the db
                // when it was received.
                rqm.setMessage(null);
            }
            else if (dontKnow) {
                // Add handlers to be run once the status of the message in the
                // database has been determined. This code is only run when in sync
                // state and all messages received during this period must explicitly
                // get the status of the message in the database to avoid
                // multithreading conditions.
                rqm.setNullMsgHandler(IDBQMsgs.STATUS_CONTAINS);
                // If the message is null, setMsgDeliveredIfMsgNull will mark it as delivered.
                // Ordering of added handlers is therefore very important.
                rqm.setDeliveredUnresolved(true);
                // This handler runs only if the row later proves absent and no sync event has
                // cleared the unresolved flag in the meantime.
                rqm.setMsgDeliveredIfMsgNullHandler(IDBQMsgs.STATUS_DOESNT_CONTAIN);
            } else {
                // The row is known to be absent, so an entry that already has no body is treated
                // as delivered.
                rqm.msgDeliveredIfMsgNull();
            }
        }
    }

    /**
     * Call only once recovery and redelivery are done, since every redo and redeliver method reads
     * m_metaState.
     */
    public void clearMetaState() {
        m_metaState = null;
        m_backupMetaState = null;
    }

    /**
     * Runs after transactions are resolved. It may recreate temp queues, fills recovered entries
     * from database rows, releases the id set, saves undelivered bodies still held, and groups
     * eligible messages per queue in m_recoveredQueues.
     */
    private void finishQMessageRecovery() throws InterruptedException, EDatabaseException {

        if (DEBUG1)
            debug("finishQueueMessageRecovery: Starting");

        if (DEBUG && m_metaState.m_tempQueues.size() > 0) {
            debug("Current Temporary Queues ");
            Enumeration enu = m_metaState.m_tempQueues.keys();
            while (enu.hasMoreElements()) {
                Long cid = (Long) enu.nextElement();
                debug("Cid: " + cid);
                HashMap tqdMap = (HashMap) m_metaState.m_tempQueues.get(cid.longValue());
                Set tqdSet = tqdMap.keySet();
                Iterator nameIter = tqdSet.iterator();
                while (nameIter.hasNext()) {
                    debug("\t" + (String) nameIter.next());
                }
            }
        }

        //Before queues are restored or removed callback for each queue
        if (CALLBACK && m_metaState.m_tempQueues.size() > 0) {
            Enumeration enu = m_metaState.m_tempQueues.keys();
            while (enu.hasMoreElements()) {
                Long cid = (Long) enu.nextElement();
                HashMap tqdMap = (HashMap) m_metaState.m_tempQueues.get(cid.longValue());
                Set tqdSet = tqdMap.keySet();
                Iterator nameIter = tqdSet.iterator();
                while (nameIter.hasNext()) {
                    String name = (String) nameIter.next();
                    callback(name, 0, name);
                }
            }
        }

        //finish up: make recovered queue messages available in stores
        AgentQueueProcessor qproc = AgentRegistrar.getAgentRegistrar().getQueueProc();

        HashMap tempQueues = new HashMap();
        // Temp queues are recreated only with XONCE_RECOVERY, and only for registered clients
        // whose state is nonzero. Unregistered clients are skipped.
        if (Config.XONCE_RECOVERY && (m_metaState.m_tempQueues.size() > 0)) {
            Enumeration enu = m_metaState.m_tempQueues.keys();
            while (enu.hasMoreElements()) {
                long cid = ((Long) enu.nextElement()).longValue();
                try {
                    IClientContext cc = m_reg.getClient(cid);
                    if (cc.getState() != 0) {
                        HashMap tqdMap = (HashMap) m_metaState.m_tempQueues.get(cid);
                        Collection data = tqdMap.values();
                        Iterator iter = data.iterator();
                        while (iter.hasNext()) {
                            TempQueueData tqd = (TempQueueData) iter.next();
                            qproc.addTemporaryQueue
                                    (cid,
                                            tqd.getQueueName(),
                                            true,
                                            tqd.isGlobal(),
                                            tqd.getMaxSize());
                            tempQueues.put(tqd.getQueueName(), tqd.getQueueName());
                        }
                    }
                }
                catch (EClientNotRegistered e) {
                   // This is because session is gone --
                }
            }
            if (DEBUG1)
                debug("tempQueues.size()= " + tempQueues.size());
        }

        m_metaState.m_tempQueues = null;

        int countAdded = 0;
        long totCount = 0;
        int countRecoveredFromDb = 0;
        int countRecoveredInfoFromDb = 0;
        int countDbMsgs = m_dbQMsgs.size();
        int ctRecovered = m_metaState.m_recQMsgs.size();

        // queue messages are recovered from the metastate unless the recovered queue set cannot be loaded
        boolean loadFromDBRequired = !m_recoveredQueues.isLoadable();
        if (DEBUG1)
            debug("Queues loadable from metastate = " + !loadFromDBRequired);

        // isLoadable returns true in RecoveredQueueSet, so this database pass runs and eligible
        // messages are added to m_recoveredQueues below.
        if (!loadFromDBRequired) {
            // look up the info in the database for all queue messages stored there
            Iterator it = m_dbQMsgs.getAllIds();
            // An id stored in the database with no recovered entry gets an entry built from its
            // row. An entry recovered without size gets size, expiration and priority from the
            // row. Ids with no row are skipped.
            while (it.hasNext()) {
                Long id = ((Long) it.next());
                long lid = id.longValue();
                RecoveredQMsg rqm = (RecoveredQMsg) m_metaState.m_recQMsgs.get(id);
                if (rqm == null) {
                    IDbQMsgData qmsgdat = m_db.getIPtpDBQ().getQueueMsgData(lid);
                    if (qmsgdat == null)
                        continue;
                    rqm = new RecoveredQMsg(lid,
                            qmsgdat.getQueueName(),
                            (IMgram) null, false, 0L, 0L, false, 0L, 0L, 0, false, (byte) qmsgdat.getPriority());
                    rqm.setEnqueuedSize(qmsgdat.getMessageSize());
                    rqm.setExpiration(qmsgdat.getExpiration());
                    m_metaState.m_recQMsgs.put(new Long(lid), rqm);
                    if (DEBUG)
                        debug("finishQMessageRecovery; recovered from Db " + lid);
                    countRecoveredFromDb++;
                } else {
                    // recovered without size info: read it from the db
                    if (!rqm.isDelivered() && rqm.getEnqueuedSize() == 0L) {
                        IDbQMsgData qmsgdat = m_db.getIPtpDBQ().getQueueMsgData(lid);
                        if (qmsgdat == null)
                            continue;
                        rqm.setEnqueuedSize(qmsgdat.getMessageSize());
                        rqm.setExpiration(qmsgdat.getExpiration());
                        rqm.setPriority((byte) qmsgdat.getPriority());
                        if (DEBUG)
                            debug("finishQMessageRecovery; recovered queue msg data from Db " + lid);
                        countRecoveredInfoFromDb++;
                    }
                }
            }
        }

        // Reset and released here. checkDBState and deleteQMsg use m_dbQMsgs and must not run
        // after this point.
        m_dbQMsgs.resetDbQMsgs();
        m_dbQMsgs = null; // garbage collection -- all messages status confimed -- need to free

        Iterator iter = m_metaState.m_recQMsgs.values().iterator();
        while (iter.hasNext()) {
            totCount++;
            RecoveredQMsg rqm = (RecoveredQMsg) iter.next();
            // Delivered entries lose body, receiver and transaction. Sender info is kept only
            // while a transaction or a pending ack needs it.
            if (rqm.isDelivered()) {
                rqm.setMessage(null);
                rqm.setReceiverId(0L);
                rqm.setNonTransacted();
            }
            if (!rqm.isTransacted() && !rqm.needGuarAck()) {
                rqm.setOrigSender(0L);
                rqm.setOrigTracking(0L);
            }
            IMgram m = rqm.getMessage();

            // save undelivered messages that are not yet in the database
            if (!rqm.isDelivered() && ((m != null) && !rqm.isTransacted() && !rqm.isTemporary())) {
                // Only undelivered entries still holding a body are saved, and each is marked so
                // createTracker sees it as saved.
                m_queueMsgSaver.saveMsg(rqm.getQueueName(), m);
                rqm.markSaveRequested();
                if (DEBUG)
                    debug("Saving Message for queue " + rqm.getQueueName());
                countAdded++;
            }
            // Undelivered, non-transacted, non-temporary messages are grouped by queue for later
            // loading.
            if (!rqm.isDelivered() && !rqm.isTransacted() && !rqm.isTemporary() && !loadFromDBRequired) {
                m_recoveredQueues.addQueueMsg(rqm);
                if (DEBUG && rqm.getEnqueuedSize() == 0L)
                    debug("RecoveredQueueMessage " + rqm.getTracking() + " with enqueuedSize= 0; queue= " + rqm.getQueueName());
                if (DEBUG)
                    debug("Recovered " + rqm.getTracking() + " to " + rqm.getQueueName());
            } else {
                if (DEBUG)
                    debug("RecoveryMgr.finishRecovery: not added to RecoveredQueues " + rqm.getTracking() +
                            " transacted= " + rqm.isTransacted() + " delivered " + rqm.isDelivered() + " isTemp= " + rqm.isTemporary());
            }
        }

        try {
            // Waits for the requested saves. An interrupt becomes an EAssertFailure.
            m_queueMsgSaver.flush();
        } catch (InterruptedException ex) {
            throw new EAssertFailure(ex.getMessage());
        }        

        if (DEBUG1) {
            debug("finishQMessageRecovery: count recovered queue messages from log: " + ctRecovered);
            debug("finishQMessageRecovery: messages in DB: " + countDbMsgs);
            debug("finishQMessageRecovery: count recovered queue messages from db: " + countRecoveredFromDb);
            debug("finishQMessageRecovery: count recovered queue message info from db: " +
                    countRecoveredInfoFromDb);
            debug("finishQMessageRecovery: total recovered queue messages: " + totCount);
            debug("finishQMessageRecovery: saved " + countAdded + " additional messages into db");
        }
    }

    /**
     * Resolves undelivered transacted queue messages with the transaction manager. Results 1 and 4
     * commit and 5 means the transaction was not found: both make the entry non-transacted, and
     * type-27 messages are split. Result 3 stays pending, and 2 is undone after the loop.
     */
    private void resolveQMessageTxState() {
        // resolve status of messages in the transaction log
        if (DEBUG1)
            debug("resolveQMessageTxState: Starting");

        Vector idsToUndo = new Vector();
        // Iterates over a clone, because splitting and removal change m_recQMsgs inside the loop.
        Iterator iter = ((TreeMap) m_metaState.m_recQMsgs.clone()).values().iterator();
        int committed = 0;
        int pending = 0;
        int undo = 0;
        int totCount = 0;
        int numTransacted = 0;
        int notFound = 0;

        while (iter.hasNext()) {
            totCount++;
            RecoveredQMsg rqm = (RecoveredQMsg) iter.next();
            if (!rqm.isDelivered() && rqm.isTransacted()) {
                numTransacted++;
                IMgram msg = rqm.getMessage();
                // An entry without a body cannot be checked, so it is just made non-transacted.
                if (msg == null) {
                    rqm.setNonTransacted();
                } else {
                    int txCheck = m_txnmgr.resolveRecoveredMsg(rqm.getTransactionId(),
                            rqm.getMessage());
                    if ((txCheck == 1) ||
                            (txCheck == 4)) {
                        if (DEBUG)
                            debug("Committed msg; tid= " + rqm.getTransactionId() +
                                    " trk= " + rqm.getTracking());
                        rqm.setNonTransacted();
                        if (rqm.getMessage().getType() == 27) {
                            // Split this as well
                            splitPtpBatch(rqm.getMessage(), m_metaState.m_recQMsgs, rqm.getTracking(),
                                    rqm.getQueueName(), rqm.needGuarAck(),
                                    rqm.getOrigSender(), rqm.getOrigTracking(),
                                    rqm.isDelivered(), rqm.getReceiverId(), rqm.getOldTracking(),
                                    rqm.getTransactionId(), rqm.isTemporary());
                            m_metaState.m_recQMsgs.remove(new Long(rqm.getTracking()));
                        }
                        committed++;
                        continue;
                    }
                    else if (txCheck == 5) {
                        // If the transaction is not found set message to be nontransacted
                        rqm.setNonTransacted();
                        // Split message for proper handling
                        if (rqm.getMessage().getType() == 27) {
                            // Split this as well
                            splitPtpBatch(rqm.getMessage(), m_metaState.m_recQMsgs,
                                    rqm.getTracking(),
                                    rqm.getQueueName(), rqm.needGuarAck(),
                                    rqm.getOrigSender(), rqm.getOrigTracking(),
                                    rqm.isDelivered(), rqm.getReceiverId(), rqm.getOldTracking(),
                                    rqm.getTransactionId(), rqm.isTemporary());
                            m_metaState.m_recQMsgs.remove(new Long(rqm.getTracking()));
                        }
                        notFound++;
                    }
                    else if (txCheck == 3) {
                        if (DEBUG)
                            debug("To be completed; tid= " + rqm.getTransactionId() +
                                    " trk= " + rqm.getTracking());
                        pending++;
                    }
                    else if (txCheck == 2) {
                        if (DEBUG)
                            debug("To be undone; tid= " + rqm.getTransactionId() +
                                    " trk= " + rqm.getTracking());
                        idsToUndo.addElement(new Long(rqm.getTracking()));
                        undo++;
                    }
                }
            }
        }
        // Undo runs after the loop, acking with delete, so the database row may be deleted as
        // well.
        Enumeration enu = idsToUndo.elements();

        while (enu.hasMoreElements()) {
            Long tracking = (Long) enu.nextElement();
            RecoveredQMsg rqm = (RecoveredQMsg)
                    m_metaState.m_recQMsgs.get(tracking);
            if (rqm != null) {
                rqm.setNonTransacted();
                redoQueueMsgAcked(tracking.longValue(), true, false);
            }
        }

        if (DEBUG1) {
            debug("resolveQMessageTxState: total recovered queue messages: " + totCount);
            debug("resolveQMessageTxState: numTransacted: " + numTransacted);
            debug("resolveQMessageTxState: pending: " + pending);
            debug("resolveQMessageTxState: committed: " + committed);
            debug("resolveQMessageTxState: undone: " + undo);
            debug("resolveQMessageTxState: notFound: " + notFound);
            debug("resolveQMessageTxState: num recQMsgs remaining: " + m_metaState.m_recQMsgs.size());
        }
    }

    /**
     * Split batches are skipped, and delivered entries just become non-transacted. Otherwise
     * results 1 and 5 make the entry non-transacted, 3 and 4 stay pending, and 2 is replayed as
     * delivered, which removes the entry unless an ack or a proxy mapping keeps it.
     */
    private void resolvePubSubTxState() {
        // resolve status of messages in the transaction log

        if (DEBUG1)
            debug("resolvePubSubTxState: Starting");

        Vector idsToDelete = new Vector();
        Enumeration enu = m_metaState.m_guars.elements();
        int committed = 0;
        int pending = 0;
        int undo = 0;
        int totCount = 0;
        int notFound = 0;

        int numTransacted = 0;
        while (enu.hasMoreElements()) {
            totCount++;
            RecoveredGuarMsg rgm = (RecoveredGuarMsg) enu.nextElement();
            GuarMsgEvt evt = rgm.getEvent();
            if (evt.splitBatch())
                continue;
            if (rgm.isTransacted()) {
                if (rgm.isDeliveredToPubSub())
                    rgm.setNonTransacted();
                else {
                    numTransacted++;
                    IMgram msg = evt.getMessage();
                    int txCheck = m_txnmgr.resolveRecoveredMsg(rgm.getTransactionId(), msg);
                    switch (txCheck) {
                        case 1:
                            BrokerComponent.getComponentContext().logMessage("Recovered pub/sub committed msg: tid= " + rgm.getTransactionId() + " trk= " + rgm.getEventSeqNo(),
                                    3);
                            if (DEBUG)
                                debug("Committed msg; tid= " + rgm.getTransactionId() +
                                        " trk= " + rgm.getEventSeqNo());
                            rgm.setNonTransacted();
                            committed++;
                            break;

                        case 4:
                        case 3:
                            if (DEBUG)
                                debug("To be completed; tid= " + rgm.getTransactionId() +
                                        " trk= " + rgm.getEventSeqNo());
                            pending++;
                            break;

                        case 2:
                            if (DEBUG)
                                debug("To be undone; tid= " + rgm.getTransactionId() +
                                        " trk= " + rgm.getEventSeqNo());
                            idsToDelete.addElement(new Long(evt.getSeqNo()));
                            undo++;
                            break;

                        case 5:
                            BrokerComponent.getComponentContext().logMessage("Recovered pub/sub transacted msg; txn not found; tid= " + rgm.getTransactionId() + " trk= " + rgm.getEventSeqNo(),
                                    2);
                            if (DEBUG)
                                debug("Not found; tid= " + rgm.getTransactionId() +
                                        " trk= " + rgm.getEventSeqNo());
                            rgm.setNonTransacted();
                            notFound++;
                            break;
                    }
                }
            }
        }
        // The undo entries are collected first and then processed, since redoMsgDelivered may
        // remove entries from m_guars.
        enu = idsToDelete.elements();
        while (enu.hasMoreElements()) {
            long tracking = ((Long) enu.nextElement()).longValue();
            RecoveredGuarMsg rgm = (RecoveredGuarMsg)
                    m_metaState.m_guars.get(tracking);
            if (rgm != null) {
                rgm.setNonTransacted();
                redoMsgDelivered(tracking);
            }
        }

        if (DEBUG1) {
            debug("resolvePubSubTxState: total recovered pubsub messages: " + totCount);
            debug("resolvePubSubTxState: numTransacted: " + numTransacted);
            debug("resolvePubSubTxState: pending: " + pending);
            debug("resolvePubSubTxState: committed: " + committed);
            debug("resolvePubSubTxState: undone: " + undo);
            debug("resolvePubSubTxState: notFound: " + notFound);
            debug("resolvePubSubTxState: num Guars remaining: " + m_metaState.m_guars.count());
        }
    }

    /**
     * For a batched-publish event that carries guaranteed recipients, an existing entry without
     * recipients takes over the new delivery info, without cloning the proxy table, and an entry
     * that has recipients is kept unchanged. Any other event is appended through appendNoDup.
     */
    private void appendNoDupOrReplace(RecoveredGuarMsg newRgm, IndexedList list) {

        if (newRgm.getEvent().isBatchedPublish() && newRgm.getEvent().getGuarRecipients() != null) {
            // merge recipients with past recipients
            RecoveredGuarMsg oldRgm = (RecoveredGuarMsg) list.get(newRgm.getEvent().getSeqNo());
            if (oldRgm != null) {
                if (oldRgm.getEvent().getGuarRecipients() == null) {
                    GuarMsgEvt evt = newRgm.getEvent();
                    oldRgm.getEvent().setDeliveryInfo((RecipientVector) evt.getGuarRecipients(),
                            (RecipientVector) evt.getPtpRecipients(),
                            evt.getPtpTrackingNums(),
                            (evt.getGuarRecipients() != null),
                            evt.getProxyRecipsTable(),
                            false,
                            evt.getSubjectFilters(),
                            evt.getProxyLBSRecipsTable());
                    if (oldRgm.isTransacted())
                        oldRgm.getEvent().setNonTransacted();
                }
            }
            else {
                list.appendNoDup(newRgm.getEvent().getSeqNo(), newRgm);
            }
        }
        else
            list.appendNoDup(newRgm.getEvent().getSeqNo(), newRgm);
    }

    /**
     * Wraps one recovered GuarMsgEvt with its delivered, ack-pending and sync-origin flags. The
     * transaction state lives on the event itself.
     */
    class RecoveredGuarMsg {
        private GuarMsgEvt m_evt;
        private boolean m_deliveredToPubSub;
        private boolean m_needGuarAck;
        private boolean m_syncEvent;

        RecoveredGuarMsg(GuarMsgEvt evt, boolean deliveredToPubSub,
                         boolean needGuarAck, boolean syncEvent) {

            // On the standby, an unflushed event is cloned and the clone becomes the message's log
            // event, so the recovered entry holds its own copy.
            if (m_replicating && !evt.isFlushed()) {
                m_evt = evt.rgmClone();
                evt.getMessage().getBrokerHandle().setLogEvent(m_evt);
            }
            else
                m_evt = evt;
            m_deliveredToPubSub = deliveredToPubSub;
            m_needGuarAck = needGuarAck;
            m_syncEvent = syncEvent;

            // Messages that are not of type 27 copy the event's batched-publish flag onto their
            // broker handle.
            if (evt.getMessage() != null
                    && (evt.getMessage().getType() != 27)) {
                evt.getMessage().getBrokerHandle().setBatchedPublish(evt.isBatchedPublish());
            }

            if (deliveredToPubSub) {
                setNonTransacted();
            }
            // Queue recipients are expanded at construction unless the event is transacted or a
            // split batch. setDeliveryInfo expands them for those later.
            if (!evt.isTransacted() && !evt.splitBatch()) {
                processDeliveryInfo();
            }


        }

        GuarMsgEvt getEvent() {
            return m_evt;
        }

        long getEventSeqNo() {
            return m_evt.getSeqNo();
        }

        boolean isSyncEvent() {
            return m_syncEvent;
        }

        boolean isDeliveredToPubSub() {
            return m_deliveredToPubSub;
        }

        boolean needGuarAck() {
            return m_needGuarAck;
        }

        void setDeliveredToPubSub(boolean deliveredToPubSub) {
            m_deliveredToPubSub = deliveredToPubSub;
        }

        /**
         * Removable once delivered to pub/sub, with no ack pending and no proxy mappings.
         */
        private final boolean okToCleanup() {
            return m_deliveredToPubSub && !m_needGuarAck && !m_evt.hasProxyMappings();
        }

        /**
         * Clears all three ack kinds on the event whatever the argument is. Only m_needGuarAck
         * takes the argument.
         */
        void setGuarAck(boolean needGuarAck) {
            m_needGuarAck = needGuarAck;
            m_evt.setGuarAck(false);
            m_evt.setIBGuarAck(false);
            m_evt.setRBGuarAck(false);
        }

        void setTransacted(int tid) {
            m_evt.setTransacted(tid);
        }

        void setNonTransacted() {
            m_evt.setNonTransacted();
        }

        boolean isTransacted() {
            return m_evt.isTransacted();
        }

        int getTransactionId() {
            return m_evt.getTransactionId();
        }

       
        /**
         * For each queue recipient with a client context, this clones the message under the
         * recipient's queue tracking number and narrows the subject through its subject filter. It
         * adds routing nodes for a targeted node, reapplies QOP security, and replays the clone as
         * a QueueMsgEvt. Slots are cleared and queue recipients removed, so a second call finds
         * none.
         */
        void processDeliveryInfo() {
            RecipientVector ptpRecips = (RecipientVector) (m_evt.getPtpRecipients());
            if (ptpRecips != null) {
                String queueName = null;
                String nodeName = null;
                IMgram ptpMgram = null;
                QueueMsgEvt queueMsgEvt = null;
                m_evt.getMessage().getSidebandDataReadOnly();
                for (int ii = 0; ii < ptpRecips.m_data.length; ii++) {
                    if (ptpRecips.m_data[ii] != null) {
                        RecipientWrap rw = (RecipientWrap) ptpRecips.m_data[ii];
                        if (rw != null 
                                && rw.hasClientContext()) {
                            nodeName = rw.getTargetedNodeName();
                            queueName = rw.getLocalQueueName();
                            try {
                                ptpMgram = (IMgram) m_evt.getMessage().protectedClone();
                                ptpMgram.getBrokerHandle().setLogEvent(null);
                                ptpMgram.setGuarenteed(m_evt.getPtpTrackingNums()[ii]);
                                long sfId = rw.getSubjectFilterId();
                                // A subject filter id of -1 falls back to the recipient's own id.
                                if (sfId == -1)
                                    sfId = rw.getId();
                                ISubjectFilter sf = ptpMgram.getBrokerHandle().getSubjectFilter(sfId);
                                if (sf != null) {
                                    ISubject filtered = sf.filter(ptpMgram.getSubject());
                                    if (filtered == null)
                                        SessionConfig.logMessage("Unable to deliver GSA message with no matching subjects!",
                                                new EAssertFailure(ptpMgram.getSubject().getJMSName()),
                                                SessionConfig.SEVERE);
                                    ptpMgram.setSubject(filtered, 5);
                                    ptpMgram.setLimiterSizeIncrement(m_evt.getMessage().getSubject().memoryLength());
                                    ptpMgram.getBrokerHandle().setSubjectFilters(null);
                                }
                                if (nodeName != null) {
                                    if (!ptpMgram.getRoutingHandle().isNodeInPath(Config.ROUTING_NODE_NAME))
                                        ptpMgram.getRoutingHandle().addNodeToPath(Config.ROUTING_NODE_NAME);
                                    if (!ptpMgram.getRoutingHandle().isNodeInPath(nodeName))
                                        ptpMgram.getRoutingHandle().addNodeToPath(nodeName);
                                    ptpMgram.getRoutingHandle().setGSAPublication(true);
                                }
                                if (Config.ENABLE_SECURITY && ptpMgram.isSecure()) {
                                    try {
                                        ptpMgram.setSecurityAttribute(m_reg.getMsgProc().handleQopSecurity(ptpMgram, true,
                                                true));
                                    }
                                    catch (EIntegrityCompromised ex) {
                                        //should never happen
                                    }
                                }
                            }
                            catch (CloneNotSupportedException ex) {
                                //shouldn't happen
                            }

                            // One QueueMsgEvt is reused for all recipients. Only the queue name,
                            // message and sequence number change, and sender and original tracking
                            // stay 0.
                            if (queueMsgEvt == null) {
                                queueMsgEvt = new QueueMsgEvt(queueName,
                                        null,
                                        ptpMgram,
                                        false,
                                        false);
                                queueMsgEvt.setOrigSender(0L);
                                queueMsgEvt.setOrigTracking(0L);
                            } else {
                                queueMsgEvt.setLocalQueueName(queueName);
                                queueMsgEvt.setMessage(ptpMgram);
                            }
                            queueMsgEvt.setSeqNo(m_evt.getPtpTrackingNums()[ii]);
                            ptpMgram.sync();
                            // Copies from sync events go straight to m_recQMsgs, even while in
                            // sync.
                            redoQueueMsg(queueMsgEvt, isSyncEvent());
                        }
                        ptpRecips.m_data[ii] = null;
                    }
                }
                m_evt.removeAllQRecipients();
            }
        }
    }

    /**
     * Groups recovered queue messages by queue name in name order. Messages keep their insertion
     * order within each queue.
     */
    static class RecoveredQueueSet extends DebugObject {

        private TreeMap m_queues;

        RecoveredQueueSet() {
            super(DebugState.GLOBAL_DEBUG_ON ? "RecoveredQueueSet" : null);
            m_queues = new TreeMap();
        }

        void addQueueMsg(RecoveredQMsg rqm) {
            String qname = rqm.getQueueName();
            if (DEBUG)
                debug("Adding " + rqm.getTracking() + " to RQ " + qname);

            RecoveredQueue rq = (RecoveredQueue) m_queues.get(qname);
            if (rq == null) {
                rq = new RecoveredQueue(qname);
                m_queues.put(qname, rq);
            }
            rq.addQueueMsg(rqm);
        }

        /**
         * Returns true here, so finishQMessageRecovery always runs its database pass and fills
         * this set.
         */
        boolean isLoadable() {
            return true;
        }

        Iterator getRecoveredQueues() {
            return m_queues.values().iterator();
        }
    }

    /**
     * Ordered list of recovered messages for one queue. getRecoveredMsgs returns the live list, so
     * callers see later additions and clear().
     */
    static class RecoveredQueue {

        private ArrayList m_recoveredMsgs;
        private String m_name;

        RecoveredQueue(String name) {
            m_recoveredMsgs = new ArrayList();
            m_name = name;
        }

        String getQueueName() {
            return m_name;
        }

        void addQueueMsg(RecoveredQMsg rqm) {
            m_recoveredMsgs.add(rqm);
        }

        java.util.List getRecoveredMsgs() {
            return m_recoveredMsgs;
        }

        void clear() {
            m_recoveredMsgs.clear();
        }
    }

    /**
     * Deletes through the saver and removes the id from the set. Status handlers and checkDBState
     * call it, so it needs m_dbQMsgs still set.
     */
    void deleteQMsg(long tracking) {
        m_queueMsgSaver.deleteMsg(tracking, false);
        m_dbQMsgs.remove(tracking);
    }

    /**
     * Recovered state of one queue message, keyed by tracking. It also holds two handler lists,
     * one per database status, which executeHandler runs once the status is known.
     */
    class RecoveredQMsg {
        private long m_tracking;
        private IMgram m_msg;
        private long m_origSender;
        private long m_origTracking;
        private boolean m_needGuarAck;
        private long m_receiverId;
        private boolean m_delivered;
        private String m_queueName;
        private long m_expiration;
        /**
         * Priority stays -1 until a constructor sets it.
         */
        private byte m_priority = -1;
        private long m_enqueuedSize;
        private long m_oldTracking;
        private int m_tid;
        private boolean m_isTemp = false;
        /**
         * Handler lists are created on first use by setHandlers and set to null again after
         * executeHandler.
         */
        private LinkedList m_doesNotContainHandler = null;
        private LinkedList m_containsHandler = null;
        /**
         * The unresolved flags let status handlers skip their change when a sync event has already
         * fixed the delivered state or receiver.
         */
        private boolean m_deliveredUnresolved = false;
        private boolean m_receiverIDUnresolved = false;
        private boolean m_saveRequested = false;
        private boolean m_replicateOnly = false;

        /**
         * Copies every synced field, including delivered state, receiver, old tracking and
         * replicate-only.
         */
        RecoveredQMsg(SyncQueueMsgEvt evt) {
            m_tracking = evt.m_tracking;
            m_queueName = evt.m_queueName.intern();
            if (m_queueName == null)
                throw new EAssertFailure("m_queueName is null when constructing a RQM from a syncqme evt.m_origTracking: " + evt.m_origTracking);
            m_msg = evt.m_msg;
            m_needGuarAck = evt.m_needGuarAck;
            m_origSender = evt.m_origSender;
            m_origTracking = evt.m_origTracking;
            m_delivered = evt.m_delivered;
            m_receiverId = evt.m_receiverId;
            m_oldTracking = evt.m_oldTracking;
            m_tid = evt.m_tid;
            m_isTemp = evt.m_isTemp;
            m_priority = evt.m_priority;
            m_expiration = evt.m_expiration;
            m_enqueuedSize = evt.m_enqueuedSize;
            m_replicateOnly = evt.isReplicateOnly();


            if (DEBUG && m_tid != 0)
                debug("RecoveredQMsg tid= " + m_tid + " tracking= " + m_tracking);
        }

        /**
         * Built from a logged send: delivered stays false, and receiver and old tracking stay 0.
         */
        RecoveredQMsg(QueueMsgEvt evt) {
            m_tracking = evt.getSeqNo();
            m_queueName = evt.getLocalQueueName().intern();
            if (m_queueName == null)
                throw new EAssertFailure("m_queueName is null when constructing a RQM from qme evt.getOrigTracking(): " + evt.getOrigTracking());
            m_msg = evt.getMessage();
            m_needGuarAck = evt.needGuarAck();
            m_origSender = evt.getOrigSender();
            m_origTracking = evt.getOrigTracking();
            m_tid = evt.getTransactionId();
            m_isTemp = evt.isTempQueue();
            m_priority = evt.getPriority();
            m_expiration = evt.getExpiration();
            m_enqueuedSize = evt.getEnqueuedSize();
            m_replicateOnly = evt.isReplicateOnly();

        }

        /**
         * A moved message takes priority, expiration and size from its body, and has no sender or
         * ack info, so its body must be present.
         */
        RecoveredQMsg(QueueMsgMoveEvt evt) {
            m_tracking = evt.getSeqNo();
            m_queueName = evt.getNewQueueName().intern();
            if (m_queueName == null)
                throw new EAssertFailure("m_queueName is null when constructing a RQM : ");
            m_msg = evt.getMessage();
            m_oldTracking = evt.getOldTracking();
            m_isTemp = evt.isNewTempQueue();
            m_priority = m_msg.getPriority();
            m_expiration = m_msg.getTTE();
            m_enqueuedSize = m_msg.getEnqueuedSize();
            m_replicateOnly = evt.isReplicateOnly();
        }

        /**
         * The tracking comes from the message's guaranteed tracking number rather than from an
         * event sequence number.
         */
        RecoveredQMsg(SyncQueueMsgMoveEvt evt) {
            m_tracking = evt.getMessage().getGuarenteedTrackingNum();
            m_queueName = evt.getNewQueueName().intern();
            if (m_queueName == null)
                throw new EAssertFailure("m_queueName is null when constructing a RQM : ");
            m_msg = evt.getMessage();
            m_oldTracking = evt.getOldTracking();
            m_isTemp = evt.isNewTempQueue();
            m_priority = m_msg.getPriority();
            m_expiration = m_msg.getTTE();
            m_enqueuedSize = m_msg.getEnqueuedSize();
            m_replicateOnly = evt.isReplicateOnly();
        }

        /**
         * Replicate-only is taken from the body when one is given. Expiration and size stay 0
         * unless set afterwards.
         */
        RecoveredQMsg(long tracking, String queueName, IMgram msg,
                      boolean needGuarAck, long origSender, long origTracking,
                      boolean delivered, long receiverId, long oldTracking, int tid,
                      boolean isTemp, byte priority) {
            m_tracking = tracking;
            m_queueName = queueName.intern();
            if (m_queueName == null)
                throw new EAssertFailure("m_queueName is null when constructing a RQM from values origTracking: " + origTracking);
            m_msg = msg;
            if (m_msg != null)
                m_replicateOnly = m_msg.isNonPersistentReplicated();

            m_needGuarAck = needGuarAck;
            m_origSender = origSender;
            m_origTracking = origTracking;
            m_delivered = delivered;
            m_receiverId = receiverId;
            m_oldTracking = oldTracking;
            m_tid = tid;
            m_isTemp = isTemp;
            if (DEBUG && m_tid != 0)
                debug("RecoveredQMsg tid= " + m_tid + " tracking= " + m_tracking);

            m_priority = priority;
        }

        void markSaveRequested() {
            m_saveRequested = true;
        }

        /**
         * True when a save was requested or no body is held.
         */
        boolean savedOrPendingSavedInDatabase() {
            return m_saveRequested || (m_msg == null); // Message has already been saved in the DB
        }

        long getTracking() {
            return m_tracking;
        }

        boolean needGuarAck() {
            return m_needGuarAck;
        }

        String getQueueName() {
            return m_queueName;
        }

        boolean isDelivered() {
            return m_delivered;
        }

        IMgram getMessage() {
            return m_msg;
        }

        long getReceiverId() {
            return m_receiverId;
        }

        long getOrigSender() {
            return m_origSender;
        }

        long getOrigTracking() {
            return m_origTracking;
        }

        long getOldTracking() {
            return m_oldTracking;
        }

        void setOrigSender(long sender) {
            m_origSender = sender;
        }

        void setOrigTracking(long tracking) {
            m_origTracking = tracking;
        }

        void setDelivered(boolean delivered) {
            m_delivered = delivered;
        }

        void setNeedGuarAck(boolean needGuarAck) {
            m_needGuarAck = needGuarAck;
        }

        void setQueueName(String name) {
            m_queueName = name;
        }

        void setReceiverId(long id) {
            m_receiverId = id;
        }

        void setMessage(IMgram mgram) {
            m_msg = mgram;
        }

        void setOldTracking(long tracking) {
            m_oldTracking = tracking;
        }

        void setEnqueuedSize(long size) {
            m_enqueuedSize = size;
        }

        void setExpiration(long exp) {
            m_expiration = exp;
        }

        void setPriority(byte prio) {
            m_priority = prio;
        }

        void setTransacted(int tid) {
            m_tid = tid;
        }

        void setNonTransacted() {
            m_tid = 0;
        }

        /**
         * A transaction id of 0 means not transacted.
         */
        boolean isTransacted() {
            return (m_tid != 0);
        }

        boolean isTemporary() {
            return m_isTemp;
        }

        long getExpiration() {
            return m_expiration;
        }

        byte getPriority() {
            return m_priority;
        }

        long getEnqueuedSize() {
            return m_enqueuedSize;
        }

        int getTransactionId() {
            return m_tid;
        }

        boolean isDeliveredUnresolved() {
            return m_deliveredUnresolved;
        }

        void setDeliveredUnresolved(boolean deliveredUnresolved) {
            this.m_deliveredUnresolved = deliveredUnresolved;
        }

        boolean isReceiverIdUnresolved() {
            return m_receiverIDUnresolved;
        }

        void setReceiverIDUnresolved(boolean receiverIDUnresolved) {
            this.m_receiverIDUnresolved = receiverIDUnresolved;
        }

        boolean isReplicateOnly() {
            return m_replicateOnly;
        }

        void setReplicateOnly(boolean replicateOnly) {
            m_replicateOnly = replicateOnly;
        }

        /**
         * Each handler factory adds one action to the list for the given status. Actions run in
         * registration order.
         */
        void setNullMsgHandler(short status) {
            IStatusHandler handler =
                    new IStatusHandler() {
                        public void doit() {
                            RecoveredQMsg.this.setMessage(null);
                        }

                        public String toString() {
                            return "setNullMsgHandler";
                        }
                    };
            setHandlers(status, handler);
        }

        /**
         * Acts only while the delivered state is still unresolved, then marks it resolved.
         */
        void setMsgDeliveredIfMsgNullHandler(short status) {
            IStatusHandler handler =
                    new IStatusHandler() {
                        public void doit() {
                            if (RecoveredQMsg.this.isDeliveredUnresolved()) {
                                RecoveredQMsg.this.msgDeliveredIfMsgNull();
                                RecoveredQMsg.this.setDeliveredUnresolved(false);
                            }
                        }

                        public String toString() {
                            return "setMsgDeliveredIfMsgNullHandler";
                        }
                    };
            setHandlers(status, handler);
        }

        void setReceivedIdHandler(short status, final long cid) {
            IStatusHandler handler =
                    new IStatusHandler() {
                        public void doit() {
                            if (RecoveredQMsg.this.isReceiverIdUnresolved()) {
                                RecoveredQMsg.this.setReceiverId(cid);
                                RecoveredQMsg.this.setReceiverIDUnresolved(false);
                            }
                        }

                        public String toString() {
                            return "setReceivedIdHandler";
                        }
                    };
            setHandlers(status, handler);
        }

        void setRemoveDeleteRQMHandler(short status) {
            IStatusHandler handler =
                    new IStatusHandler() {
                        public void doit() {
                            RecoveredQMsg.this.removeDeleteRQM();
                        }

                        public String toString() {
                            return "setRemoveDeleteRQMHandler";
                        }
                    };
            setHandlers(status, handler);
        }

        void setRemoveHandler(short status) {
            IStatusHandler handler =
                    new IStatusHandler() {
                        public void doit() {
                            RecoveredQMsg.this.removeRQM();
                        }

                        public String toString() {
                            return "setRemoveHandler";
                        }
                    };
            setHandlers(status, handler);
        }

        void setDeleteHandler(short status) {
            IStatusHandler handler =
                    new IStatusHandler() {
                        public void doit() {
                            RecoveredQMsg.this.delete();
                        }

                        public String toString() {
                            return "setDeleteHandler";
                        }
                    };
            setHandlers(status, handler);
        }

        /**
         * Only an entry without a body is marked delivered, and its receiver is reset to 0.
         */
        public void msgDeliveredIfMsgNull() {
            IMgram m = getMessage();
            if (m == null) {
                setDelivered(true);
                setMessage(null);
                setReceiverId(0);
            }
        }

        /**
         * Statuses other than these two are ignored, so no handler is stored.
         */
        private void setHandlers(short status, IStatusHandler handler) {
            switch (status) {
                case IDBQMsgs.STATUS_CONTAINS:
                    if (m_containsHandler == null)
                        m_containsHandler = new LinkedList();
                    m_containsHandler.addLast(handler);
                    break;

                case IDBQMsgs.STATUS_DOESNT_CONTAIN:
                    if (m_doesNotContainHandler == null)
                        m_doesNotContainHandler = new LinkedList();
                    m_doesNotContainHandler.addLast(handler);
                    break;
            }
        }

        void delete() {
            deleteQMsg(m_tracking);
        }

        /**
         * Removes the entry from the current m_metaState, which after a sync begin may differ from
         * the state the entry was created in.
         */
        void removeRQM() {
            Long tracking = new Long(m_tracking);
            m_metaState.m_recQMsgs.remove(tracking);
        }

        void removeDeleteRQM() {
            Long trackingObj = new Long(m_tracking);
            m_metaState.m_recQMsgs.remove(trackingObj);
            deleteQMsg(m_tracking);
        }

        /**
         * Runs the handlers for the given status in order and, in debug mode, logs the other list.
         * It then drops both lists, so each handler runs at most once and the other list never
         * runs.
         */
        void executeHandler(int status) {
            switch (status) {
                case IDBQMsgs.STATUS_CONTAINS:
                    if (m_containsHandler != null) {
                        Iterator iter = m_containsHandler.iterator();
                        while (iter.hasNext()) {
                            IStatusHandler handler = (IStatusHandler) iter.next();
                            if (DEBUG)
                                debug("Executing contains handler: " + handler.toString() + " Tracking: " + m_tracking);
                            handler.doit();
                        }
                    }
                    if (DEBUG) {
                        if (m_doesNotContainHandler != null) {
                            debug("Tracking: " + m_tracking + " has the following does not contain handlers: ");
                            Iterator niter = m_doesNotContainHandler.iterator();
                            while (niter.hasNext()) {
                                IStatusHandler handler = (IStatusHandler) niter.next();
                                debug("does not contain handler: " + handler.toString() + " Tracking: " + m_tracking);
                            }
                        }
                    }
                    break;

                case IDBQMsgs.STATUS_DOESNT_CONTAIN:
                    if (m_doesNotContainHandler != null) {
                        Iterator iter = m_doesNotContainHandler.iterator();
                        while (iter.hasNext()) {
                            IStatusHandler handler = (IStatusHandler) iter.next();
                            if (DEBUG)
                                debug("Executing does not contain handler: " + handler.toString() + " Tracking: " + m_tracking);
                            handler.doit();
                        }
                    }
                    if (DEBUG) {
                        if (m_containsHandler != null) {
                            debug("Tracking: " + m_tracking + " has the following contains handlers: ");
                            Iterator niter = m_containsHandler.iterator();
                            while (niter.hasNext()) {
                                IStatusHandler handler = (IStatusHandler) niter.next();
                                debug("contains handler: " + handler.toString() + " Tracking: " + m_tracking);
                            }
                        }
                    }
                    break;

            }
            m_containsHandler = null;
            m_doesNotContainHandler = null;
        }
    }

    /**
     * Buffered queue ack: a tracking plus its delete flags, replayed by restoreQMsgAcked.
     */
    class SyncQAck {
        long m_tracking;
        boolean m_hasDelete;
        boolean m_forceDelete;

        SyncQAck(long tracking, boolean hasDelete, boolean forceDelete) {
            m_tracking = tracking;
            m_hasDelete = hasDelete;
            m_forceDelete = forceDelete;
        }
    }

    /**
     * Receives each event as it is read. It records the position, keeps the highest nextSeqNum,
     * then redoes the event against this manager.
     */
    class EventListenerImpl implements EventListener {
        long m_lastloc;
        long m_nextSeqNum;

        long getLastLocation() {
            return m_lastloc;
        }

        long getNextSeqNum() {
            return m_nextSeqNum;
        }

        public void onLogEventRead(LogEvent evt, long lastloc, long nextSeqNum) {
            m_lastloc = lastloc;
            // For example, reads reporting 10, then 12, then 11 leave 12.
            if (nextSeqNum > m_nextSeqNum)
                m_nextSeqNum = nextSeqNum;
            evt.redo(RecoveryMgr.this);
        }

        /**
         * At the end of the log, the last location becomes the next location, which redoLog then
         * seeks to.
         */
        public void onEndLog(long nextloc) {
            m_lastloc = nextloc;
        }

    }

    /**
     * Deferred action run by executeHandler, and toString names it in debug output.
     */
    interface IStatusHandler {
        public void doit();

        public String toString();
    }

}
