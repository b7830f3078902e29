/*
 * Persists broker state (pub/sub messages, point-to-point counters, the client and subscription
 * registry, and routing data) through one Db and the four DB queues the constructor builds from
 * it. Callers bracket work with begin*Tran, then commit*Tran or rollback*Tran, then release*Tran,
 * which take and free each queue's lock. A pub/sub save writes the message row once and then one
 * undelivered association per target client, stamping a fresh sequence number and adding to a
 * pending byte count. Each commit folds that pending count into the committed topic store total,
 * which drives publisher flow control and an optional size metric. Deletions and expiring messages
 * add to counters that, past their thresholds, start this object as a background "DbCleaner"
 * thread that expires and purges unreferenced messages in committed batches.
 */
package progress.message.broker;

import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.ISampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.IStatisticProvider;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.security.pcs.CipherSuiteInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import progress.message.broker.durable.ECounterFrozenException;
import progress.message.broker.gs.GSVirtualClock;
import progress.message.broker.stats.LTotStatsObj;
import progress.message.client.EGeneralException;
import progress.message.db.DBFactory;
import progress.message.db.Db;
import progress.message.db.EDatabaseException;
import progress.message.dbq.DBQSetup;
import progress.message.dbq.IDbBatchMessageCleaner;
import progress.message.dbq.IDbMsgDeleteListener;
import progress.message.dbq.IDbUndelMsgDeleteListener;
import progress.message.dbq.IPtpDBQ;
import progress.message.dbq.IPubSubDBQ;
import progress.message.dbq.IQueryCancelCheck;
import progress.message.dbq.IRegDBQ;
import progress.message.dbq.IRoutingDBQ;
import progress.message.dbsc.data.IDbRef;
import progress.message.ft.IPubSubDbSyncSupport;
import progress.message.gr.RouteInfo;
import progress.message.msg.IMgram;
import progress.message.resources.prMessageFormat;
import progress.message.util.DebugState;
import progress.message.util.LongHashTable;
import progress.message.util.server.ByteBufferInputStream;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.FastVector;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectFilter;
import progress.message.zclient.SessionConfig;

/**
 * The debug flags and debug() come from DebugObject, and run() is the body of the cleaner thread
 * that runCleaner starts. The topic store size fields are static, so all instances share them.
 */
public final class BrokerDatabase extends DebugObject implements Runnable,
        IPubSubDbSyncSupport {
    // metrics
    private static IMetricsRegistrar m_metricsRegistrar;

    /**
     * Identity of the broker.bytes.TopicDBSize metric. enableMetrics binds it to a sampled
     * statistic that reads the committed topic store size.
     */
    public static final IMetricIdentity BROKER_BYTES_TOPIC_DB_SIZE_METRIC = MetricsFactory
            .createMetricIdentity(new String[] { "broker", "bytes",
                    "TopicDBSize" });

    private static String BROKER_BYTES_TOPIC_DB_SIZE_METRIC_UNITS = "bytes";

    /**
     * Non-null only between enableMetrics and disableMetrics for the topic size metric. The
     * constructor reads it only to decide whether to log that the metric is on.
     */
    private static IStatistic m_totalTopicDBSizeStat; // set only when
                                                      // metric enabled

    private static long m_totalTopicDBSize = 0; // durable data
                                                // flushed to disk
    private static long m_volatileTopicDBSize = 0; // durable data
                                                   // waiting for commit

    private static Object m_totalTopicDBSizeSyncObj = new Object();

    /**
     * Clients whose publishers were flow-controlled for lack of topic store space. Every change
     * happens under m_totalTopicDBSizeSyncObj. Entries are added at most once each and the list is
     * emptied when the committed size falls to the resume level.
     */
    private FastVector m_clientsBlockedOnDbSpace = null;

    private StatsManager m_statsMgr;

    // tot time records
    private LTotStatsObj m_statGetUndelivMsgsTime = null;

    private LTotStatsObj m_statUpdateRedelivFlagTime = null;

    private LTotStatsObj m_statGetMgramTime = null;

    private LTotStatsObj m_statSaveMsgTime = null;

    private LTotStatsObj m_statSaveUndelivMappingTime = null;

    private LTotStatsObj m_statCommitTime = null;

    private LTotStatsObj m_statDelMsgTime = null;

    /**
     * Set to the instance being constructed, so the most recently built BrokerDatabase is the one
     * kept here.
     */
    private static BrokerDatabase s_self;

    // DB Queues
    private IRegDBQ m_regDBQ;

    private IPtpDBQ m_ptpDBQ;

    private IPubSubDBQ m_pubSubDBQ;

    private IRoutingDBQ m_routingDBQ;

    /**
     * The underlying database. It is started in the constructor before any DB queue is created
     * from it.
     */
    private Db m_Database = null;

    /**
     * Highest value m_CurrentMsgCount has reached. getMsgCount and resetPeakMsgCount re-seed it
     * from the real row count.
     */
    private int m_PeakMsgCount = 0;

    /**
     * Running message count. Each saveMsg adds one whether or not the row was new, the old cleaner
     * subtracts the rows it purges, and getMsgCount replaces it with the database count.
     */
    private int m_CurrentMsgCount = 0;

    /**
     * Associations deleted since the cleaner last started, guarded by this. When it reaches
     * msgs_till_msg_cleanup, checkStartCleaner runs the cleaner, and runCleaner zeroes it again.
     */
    private int msgs_assoc_deleted = 0;

    /**
     * Threshold of deleted associations that triggers a cleaner pass, taken from
     * Config.DB_MSG_CLEAN_THRESHOLD.
     */
    private int msgs_till_msg_cleanup = 0;

    /**
     * Messages with a time-to-expire saved since the last cleaner start. Each one adds a weight of
     * 1 through expireMsgCounter, and runCleaner zeroes it.
     */
    private int exp_msg_added = 0;

    /**
     * Threshold of expiring messages that triggers a cleaner pass, taken from
     * Config.EXP_MSG_CLEAN_THRESHOLD.
     */
    private int exp_till_cleanup = 0;

    /**
     * Last sequence number handed out. It is seeded from the counters row at startup and written
     * back by updateInternalCountersTx before each pub/sub commit.
     */
    private long m_sequenceNumber;

    /**
     * Sequence number last written to the counters row. When it matches m_sequenceNumber, no
     * counter update is needed for that part.
     */
    private long m_lastUpdatedSeqNo;

    /**
     * Max pub/sub message id last written to the counters row. It is compared with
     * m_maxAddedMessageId to skip redundant writes.
     */
    private long m_lastUpdatedMessageId;

    /**
     * Max queue message id last written through the point-to-point counters. It is compared with
     * m_maxAddedQueueMessageId before each queue commit.
     */
    private long m_lastUpdatedQueueMessageId;

    /**
     * Monitor for reads and raises of m_maxAddedMessageId, which the cleaner thread reads while
     * savers raise it.
     */
    private Object m_maxIdAddedSyncObj = new Object();

    // used to start new starting points in db
    // for both pubsub and ptp messages
    private long m_StartupMaxSeqNoUsed;

    /**
     * Highest id found at startup across the point-to-point max, the pub/sub counters and the
     * undelivered table. setFailoverInitialValues recomputes it from the in-memory maxima.
     */
    private long m_StartupMaxIdUsed;

    // updated in pub/sub only
    private long m_maxAddedMessageId;

    // updated in ptp only
    private long m_maxAddedQueueMessageId;

    // contains the highest message id removed by the cleaner.
    // It is used to avoid testing a message for delete that hasn't been
    // associated.
    private volatile long m_maxDeletedMessageId;

    /**
     * Ids of clients saved in the registry, with each Long stored as both key and value. Its
     * monitor also guards m_volatileCRegDeletes. Deleted clients stay here until the registry
     * transaction commits.
     */
    private Hashtable m_clientIdsInDb;

    /**
     * Client ids deleted inside the open registry transaction. On commitRegTran they are removed
     * from m_clientIdsInDb; on rollbackRegTran they are discarded, so the in-memory set follows
     * only committed deletes.
     */
    private Vector m_volatileCRegDeletes;

    /**
     * Turns on the timing statistics. It needs a stats manager, debug flag bit 2, and level 3
     * stats enabled, all checked once in the constructor.
     */
    private boolean debugStatsEnabled;

    /**
     * Verbose debug output, enabled by debug flag bit 0x40.
     */
    private boolean DEBUG1; // debug flags

    /**
     * True when the pub/sub queue supports batch cleaning and the UseOldCleaner debug switch is
     * off. run() then takes the batch cleaner path.
     */
    private boolean m_useDBQCleaner;

    // stays false until startCleaner is called
    private boolean m_okToRunCleaner = false;

    /**
     * Set by the batch cleaner's association-delete callback when a client size counter is frozen.
     * The cleaner loop checks it after each batch and rolls the batch back.
     */
    private boolean m_cancelCleaner;

    /**
     * Creates the broker database from the configured database.
     */
    BrokerDatabase() throws EGeneralException, EDatabaseException {
        this(DBFactory.createBrokerDb());
    }

    /**
     * Start-up order matters. The database is started and checked for tables and version, the four
     * DB queues are built from it, and only then does setInitialValues read ids, sizes and
     * sequence numbers through those queues. Any failure escapes as an exception, so no half-built
     * instance is returned.
     */
    BrokerDatabase(Db db) throws EGeneralException, EDatabaseException {
        super(DebugState.GLOBAL_DEBUG_ON ? "BrokerDatabase" : null); // init
                                                                     // debugging
                                                                     // flags

        DEBUG1 = (debugFlags & 0x40) > 0;

        if (DEBUG)
            debug("in BrokerDatabase ctor");

        // The static reference is set before any database work, so it already points at this
        // instance if a later step throws.
        s_self = this;

        m_clientsBlockedOnDbSpace = new FastVector();

        m_clientIdsInDb = new Hashtable();
        m_volatileCRegDeletes = new Vector();

        m_Database = db;

        // The database must be started before seemsConfigured and checkDBVersion can query it.
        m_Database.start();

        // validate the database is configured
        if (!m_Database.seemsConfigured())
            throw new EDatabaseException(prAccessor
                    .getString("DB_TABLES_NOT_FOUND"));

        // Runs after the configuration check, so a database with missing tables fails with
        // DB_TABLES_NOT_FOUND rather than a version error.
        m_Database.checkDBVersion();

        // setup db queues
        m_regDBQ = DBQSetup.initRegDBQ(m_Database);

        // Each queue gets the same Db. The registry, point-to-point, pub/sub and routing locks and
        // commits all go through these objects.
        m_ptpDBQ = DBQSetup.initPtpDBQ(m_Database);

        m_pubSubDBQ = DBQSetup.initPubSubDBQ(m_Database);

        m_routingDBQ = DBQSetup.initRoutingDBQ(m_Database);

        // A remote database is pinged to keep the connection alive. A local one gets no ping.
        if (m_Database.isRemoteDb())
            // remote ping to keep connection alive
            m_Database.initPingDatabase();

        // Cleaner thresholds are fixed here from Config and are not changed again by this code.
        msgs_till_msg_cleanup = Config.DB_MSG_CLEAN_THRESHOLD;
        exp_till_cleanup = Config.EXP_MSG_CLEAN_THRESHOLD;

        if (DEBUG1) {
            debug("Db params:");
            debug("PS_DB_QUEUE_SIZE: " + Config.PS_DB_QUEUE_SIZE);
            debug("DB_FORCE_SYNC: " + Config.DB_FORCE_SYNC);

            debug("DB cleaner params");
            debug("DB_MSG_CLEAN_THRESHOLD : " + Config.DB_MSG_CLEAN_THRESHOLD);
            debug("EXP_MSG_CLEAN_THRESHOLD : "
                    + Config.EXP_MSG_CLEAN_THRESHOLD);
            debug("DB_COMMIT_BATCH_SIZE : " + Config.DB_COMMIT_BATCH_SIZE);
            debug("DB_CLEANUP_BATCH_SIZE: " + Config.DB_CLEANUP_BATCH_SIZE);
            debug("Restore params");
            debug("THROTTLE_PUBS_DURING_RESTORE: "
                    + Config.THROTTLE_PUBS_DURING_RESTORE);
            debug("RESTORE_MSGS_COUNT: " + Config.RESTORE_MSGS_COUNT);
            debug("RESTORE_MSGS_FC_COUNT: " + Config.RESTORE_MSGS_FC_COUNT);
            debug("FlowToDisk params:");
            debug("FLOW_TO_DISK: " + Config.FLOW_TO_DISK);
            debug("MAX_TOPIC_DB_SIZE: " + Config.MAX_TOPIC_DB_SIZE);
            debug("MAX_MAX_FTD_MEMORY_SIZE: " + Config.MAX_FTD_MEMORY_SIZE);
            debug("TOPIC_DB_SIZE_RESTART_THRESHOLD: "
                    + Config.TOPIC_DB_SIZE_RESTART_THRESHOLD);
        }

        // The batch cleaner is chosen only when the pub/sub queue implements
        // IDbBatchMessageCleaner; run() checks the interface again before casting.
        if (m_pubSubDBQ instanceof IDbBatchMessageCleaner) {
            m_useDBQCleaner = true;
            debug("Using DBQCleaner");
        }

        // The UseOldCleaner debug switch overrides that choice and sends run() to cleanPubSubMsgs.
        if (DebugState.get("UseOldCleaner")) {
            m_useDBQCleaner = false;
            debug("Using OldCleaner");
        }

        // Message stats stuff, if condition is met
        debugStatsEnabled = (m_statsMgr != null
                && (debugFlags & 2) > 0 && StatsMetrics
                .areStatsEnabled(3));

        // Seven timing records are registered with the stats manager. Each saveMsg, commit,
        // redelivery update, fetch and delete path adds elapsed milliseconds times 1000 to them
        // when enabled.
        if (debugStatsEnabled) {
            // get some DB stats objects to stuff data in.
            m_statGetUndelivMsgsTime = new LTotStatsObj(3,
                    "GetUndeliveredMsgsTime", 1);
            m_statGetUndelivMsgsTime.outputStatistic(
                    "GetUndeliveredMsgsTimeAvg", 5);
            m_statsMgr.registerStat(m_statGetUndelivMsgsTime);

            m_statUpdateRedelivFlagTime = new LTotStatsObj(3,
                    "UpdateRedeliveredFlagTime", 1);
            m_statUpdateRedelivFlagTime.outputStatistic(
                    "UpdateRedeliveredFlagTimeAvg", 5);
            m_statsMgr.registerStat(m_statUpdateRedelivFlagTime);

            m_statGetMgramTime = new LTotStatsObj(3, "GetMgramTime", 1);
            m_statGetMgramTime.outputStatistic("GetMgramTimeAvg", 5);
            m_statsMgr.registerStat(m_statGetMgramTime);

            m_statSaveMsgTime = new LTotStatsObj(3, "SaveMsgTime", 1);
            m_statSaveMsgTime.outputStatistic("SaveMsgTimeAvg", 5);
            m_statsMgr.registerStat(m_statSaveMsgTime);

            m_statSaveUndelivMappingTime = new LTotStatsObj(3,
                    "SaveUndelivMappingTime", 1);
            m_statSaveUndelivMappingTime.outputStatistic(
                    "SaveUndelivMappingTimeAvg", 5);
            m_statsMgr.registerStat(m_statSaveUndelivMappingTime);

            m_statCommitTime = new LTotStatsObj(3, "CommitTime", 1);
            m_statCommitTime.outputStatistic("CommitTimeAvg", 5);
            m_statsMgr.registerStat(m_statCommitTime);

            m_statDelMsgTime = new LTotStatsObj(3, "DeleteMappingTime", 1);
            m_statDelMsgTime.outputStatistic("DeleteMappingTimeAvg", 5);
            m_statsMgr.registerStat(m_statDelMsgTime);
        }

        // Must come after the DB queues exist, because it reads the max ids, the topic store size
        // and the sequence counter through them.
        setInitialValues();

        if (DEBUG1)
            debug("in ctor m_sequenceNumber is: " + m_sequenceNumber);
        if (DEBUG1)
            debug("in ctor m_StartupMaxIdUsed is: " + m_StartupMaxIdUsed);
        if (DEBUG1)
            debug("in ctor m_maxAddedMessageId is: " + m_maxAddedMessageId);

        // The counters are preset to their thresholds, so neither is below its limit. The first
        // checkStartCleaner after startCleaner then takes the threshold branch and runs a pass at
        // once. For example, with both thresholds at 1000, 1000 < 1000 is false, so runCl becomes
        // true.
        msgs_assoc_deleted = Config.DB_MSG_CLEAN_THRESHOLD;
        exp_msg_added = Config.EXP_MSG_CLEAN_THRESHOLD;

        // Only logs that the size metric was already enabled before this instance was built.
        if (Config.DEBUG && m_totalTopicDBSizeStat != null)
            BrokerComponent
                    .getComponentContext()
                    .logMessage(
                            "BrokerDatabase: broker.bytes.TopicDBSize enabled at startup",
                            3);

        if (DEBUG)
            debug("leaving BrokerDatabase ctor");
    }

    public IRegDBQ getIRegDBQ() {
        return m_regDBQ;
    }

    public IPtpDBQ getIPtpDBQ() {
        return m_ptpDBQ;
    }

    public IPubSubDBQ getIPubSubDBQ() {
        return m_pubSubDBQ;
    }

    /**
     * Returns this object, since it implements the standby sync interface itself.
     */
    public IPubSubDbSyncSupport getIPubSubDbSyncSupport() {
        return this;
    }

    public IRoutingDBQ getIRoutingDBQ() {
        return m_routingDBQ;
    }

    /**
     * Saves one message for a client and its proxying clients. The message row is written first,
     * then one undelivered association per client sharing a single sequence number and timestamp.
     * Each new association adds 87 to the pending topic size, and the client's size tracker is
     * told the outcome. This variant has no max-deleted-id check, so an association is attempted
     * for every listed client.
     */
    void saveMsg(long client_id, FastVector proxyingClients,
            IMgram message, boolean jms_redelivery, boolean isReplicateable,
            LongHashTable subjectFilters) throws EDatabaseException,
            EOperationCancelled, IOException {
        if (DEBUG)
            debug("call into saveMsg, client id is: " + client_id
                    + " and message is "
                    + message.getGuarenteedTrackingNum());

        long tracking = message.getGuarenteedTrackingNum();

        // Raised before the row is written. The cleaner snapshots this value as the highest id it
        // will scan, so a message being saved is inside that range.
        updateMaxAddedMessageId(message.getGuarenteedTrackingNum());

        String JMSMessageId = null;
        // A JMS message id is taken only for a non-null subject that is not a system subject;
        // otherwise null is stored.
        if (message.getSubject() != null
                && !SessionConfig.isSystemSubject(message.getSubject()))
            JMSMessageId = Envelope.getMessageID(message);

        long start = System.currentTimeMillis();
        long sequence = getNextSequenceNumber();
        // The new sequence number is stored on the message handle, so later reads of the same
        // in-memory message see the value the database holds.
        message.getBrokerHandle().setSequenceNumber(sequence);

        if (DEBUG)
            debug("message.getSequenceNumber() is: "
                    + message.getBrokerHandle().getSequenceNumber());

        boolean fromRemoteBroker = false;
        // A message counts as from a remote broker only when the interbroker hook is set and the
        // sender id is a neighbor.
        if (InterbrokerHook.isSet())
            if (InterbrokerHook.isNeighbor(message.getBrokerHandle()
                    .getSenderID()))
                fromRemoteBroker = true;

        if (DEBUG) {
            debug("fromRemoteBroker: " + fromRemoteBroker
                    + ", isFromDB? "
                    + message.getBrokerHandle().isFromDB());
        }

        // The saved timestamp is the current wall-clock time, whatever the message carries.
        Date timestamp = getDbTimestamp(message /* returns current time */);

        // addMessage may skip the row write when the message was already saved. That is why the
        // associations below are still written even if no new message row appears.
        addMessage(message, tracking, sequence, timestamp, JMSMessageId);

        if (debugStatsEnabled) {
            long now = System.currentTimeMillis();

            m_statSaveMsgTime.add((now - start) * 1000);
        }

        start = System.currentTimeMillis();

        // calculate expiry date given the delta
        Date exp = null;
        // Without TTE the association gets a null expiry. Otherwise the expiry is a Date built
        // directly from getTTE().
        if (message.isTTE())
            exp = new Date(message.getTTE());

        // The tracked size is read once and recorded on every association written for this
        // message.
        int size = message.getBrokerHandle().getTrackedSize();

        // Each client gets only the subject tracking ids its own filter selects. A missing filter
        // table or filter passes null.
        boolean addSuccess = addUndelMsgTx(message, client_id,
                tracking, sequence, jms_redelivery, exp, timestamp, size,
                fromRemoteBroker, isReplicateable, retrieveUndelSubjectIds(
                        client_id, message.getSubject(), subjectFilters));

        // Called even when the add failed: a failed add releases the tracker's count with
        // messageRemoved, unless the message came from the database. A frozen counter turns into
        // EOperationCancelled.
        addCCSizeTracker(addSuccess, client_id, tracking,
                message.getBrokerHandle().getTrackedSize(), size,
                message.getBrokerHandle().isFromDB());

        // Only a newly inserted association adds to the pending size, so a header already saved
        // for this client adds nothing.
        if (addSuccess)
            updateVolatileTopicDBSize(87);

        // Only the first m_count slots of the FastVector are live, and each holds an
        // IClientContext.
        if (proxyingClients != null)
            for (int i = 0; i < proxyingClients.m_count; i++) {
                long clientId = ((IClientContext) proxyingClients.m_data[i])
                        .getId();

                addSuccess = addUndelMsgTx(message, clientId, tracking,
                        sequence, jms_redelivery, exp, timestamp, size,
                        fromRemoteBroker, isReplicateable,
                        retrieveUndelSubjectIds(clientId, message.getSubject(),
                                subjectFilters));

                // A proxying client's tracker is touched only on a successful add; a duplicate
                // leaves it unchanged.
                addProxyCCSizeTracker(addSuccess, clientId, tracking, size);

                if (addSuccess)
                    updateVolatileTopicDBSize(87);
            }

        if (debugStatsEnabled) {
            long now = System.currentTimeMillis();

            m_statSaveUndelivMappingTime.add((now - start) * 1000);
        }

        // Count the number of messages in the DB
        m_CurrentMsgCount++;
        // The peak is kept as a running maximum of the in-memory count, which is not re-read from
        // the database here.
        if (m_CurrentMsgCount > m_PeakMsgCount)
            m_PeakMsgCount = m_CurrentMsgCount;
    }

    /**
     * Same save flow as above, for callers that hold plain UndelClientInfo records.
     * fromRemoteBroker comes from the caller, and no client size tracker is updated.
     */
    void saveMsg(long client_id, UndelClientInfo[] proxyingClients,
            IMgram message, boolean jms_redelivery, boolean fromRemoteBroker,
            boolean isReplicateable, LongHashTable subjectFilters)
            throws EDatabaseException, EOperationCancelled, IOException {
        long tracking = message.getGuarenteedTrackingNum();

        updateMaxAddedMessageId(message.getGuarenteedTrackingNum());

        String JMSMessageId = null;
        if (message.getSubject() != null
                && !SessionConfig.isSystemSubject(message.getSubject()))
            JMSMessageId = Envelope.getMessageID(message);

        long start = System.currentTimeMillis();
        long sequence = getNextSequenceNumber();
        message.getBrokerHandle().setSequenceNumber(sequence);

        if (DEBUG)
            debug("message.getSequenceNumber() is: "
                    + message.getBrokerHandle().getSequenceNumber());
        if (DEBUG)
            debug("sequence is: " + sequence);

        Date timestamp = getDbTimestamp(message /* returns current time */);

        addMessage(message, tracking, sequence, timestamp, JMSMessageId);

        if (debugStatsEnabled) {
            long now = System.currentTimeMillis();

            m_statSaveMsgTime.add((now - start) * 1000);
        }

        start = System.currentTimeMillis();

        // calculate expiry date given the delta
        Date exp = null;
        if (message.isTTE())
            exp = new Date(message.getTTE());

        int size = message.getBrokerHandle().getTrackedSize();

        boolean addSuccess = addUndelMsgTx(message, client_id,
                tracking, sequence, jms_redelivery, exp, timestamp, size,
                fromRemoteBroker, isReplicateable, retrieveUndelSubjectIds(
                        client_id, message.getSubject(), subjectFilters));

        if (addSuccess)
            updateVolatileTopicDBSize(87);

        if (proxyingClients != null)
            for (int i = 0; i < proxyingClients.length; i++) {
                long clientId = proxyingClients[i].m_cid;

                addSuccess = addUndelMsgTx(message, clientId, tracking,
                        sequence, jms_redelivery, exp, timestamp, size,
                        fromRemoteBroker, isReplicateable,
                        retrieveUndelSubjectIds(clientId, message.getSubject(),
                                subjectFilters));

                if (addSuccess)
                    updateVolatileTopicDBSize(87);
            }

        if (debugStatsEnabled) {
            long now = System.currentTimeMillis();

            m_statSaveUndelivMappingTime.add((now - start) * 1000);
        }

        // Update peak msg count if necessary
        m_CurrentMsgCount++;
        if (m_CurrentMsgCount > m_PeakMsgCount)
            m_PeakMsgCount = m_CurrentMsgCount;
    }

    /**
     * Saves one message for many clients using the handle's DB tracking number, which is also set
     * for non-guaranteed messages. Each client's association is added only when the tracking is
     * above that client's highest deleted message id, so a message the client already consumed and
     * deleted is not associated again.
     */
    void saveMsg(FastVector clients, FastVector proxyingClients,
            IMgram message, boolean jms_redelivery, boolean isReplicateable,
            LongHashTable subjectFilters) throws EDatabaseException, IOException {
        if (DEBUG)
            debug("call into saveMsg, client ids are: " + clients.m_data
                    + " and message is "
                    + message.getBrokerHandle().getDbTracking());

        int i = 0;

        // The key here is the DB tracking on the broker handle, not getGuarenteedTrackingNum as in
        // the single-client variants.
        long trackingNum = message.getBrokerHandle().getDbTracking();

        updateMaxAddedMessageId(trackingNum);

        String JMSMessageId = null;
        if (message.getSubject() != null
                && !SessionConfig.isSystemSubject(message.getSubject()))
            JMSMessageId = Envelope.getMessageID(message);

        long start = System.currentTimeMillis();

        long sequence = getNextSequenceNumber();

        message.getBrokerHandle().setSequenceNumber(sequence);

        if (DEBUG)
            debug("message.m_sequenceNumber is: "
                    + message.getBrokerHandle().getSequenceNumber());

        boolean fromRemoteBroker = false;
        if (InterbrokerHook.isSet())
            if (InterbrokerHook.isNeighbor(message.getBrokerHandle()
                    .getSenderID()))
                fromRemoteBroker = true;

        if (DEBUG)
            debug("fromRemoteBroker: " + fromRemoteBroker);

        Date timestamp = getDbTimestamp(message /* returns current time */);

        addMessage(message, trackingNum, sequence, timestamp, JMSMessageId);

        if (debugStatsEnabled) {
            long now = System.currentTimeMillis();

            m_statSaveMsgTime.add((now - start) * 1000);
        }

        start = System.currentTimeMillis();

        // calculate expiry date given the delta
        Date exp = null;
        if (message.isTTE())
            exp = new Date(message.getTTE());

        if (clients != null) {
            for (i = 0; i < clients.m_count; i++) {
                IClientContext cc = (IClientContext) clients.m_data[i];
                long cid = cc.getId();
                int size = message.getBrokerHandle().getTrackedSize();

                // There is a very small chance of a race condition here.
                // If a client disconnects while this message is being saved
                // to the DB, the disconnect finds this message tracking number
                // as the highest associated id.In this case, the dup check for
                // redelivery situation will allow the msg assoc to be added
                // anyway.

                // this is the new dup check for undel messages.
                // It is based upon the maxId of deleted msgs.

                if (trackingNum > cc.maxDeletedMsgId()) {

                    // Only ids strictly above the client's max deleted id get an association. With
                    // maxDeletedMsgId 500, tracking 501 is added while 500 falls to the else
                    // branch, which still calls the tracker with a failed add.
                    boolean addSuccess = addUndelMsgTx(message, cid,
                            trackingNum, sequence, jms_redelivery, exp,
                            timestamp, size, fromRemoteBroker, isReplicateable,
                            retrieveUndelSubjectIds(cid, message.getSubject(),
                                    subjectFilters));

                    addCCSizeTracker(addSuccess, cid, trackingNum, message
                            .getBrokerHandle().getTrackedSize(), size, message
                            .getBrokerHandle().isFromDB());

                    if (addSuccess)
                        updateVolatileTopicDBSize(87);
                } else {
                    // If the message is for an already deleted
                    // tracking, we still want to call addCCSizeTracker()
                    // because it will release any PublishLimiter.
                    // Otherwise, let a client disconnect happen which
                    // owns the
                    // the PublishLimiter;
                    // this publisher would hang indefinitely.
                    addCCSizeTracker(false, cid, trackingNum, message
                            .getBrokerHandle().getTrackedSize(), size, message
                            .getBrokerHandle().isFromDB());
                }
            }
        }

        // Proxying clients get the same max-deleted-id check. A skipped proxy, unlike a skipped
        // direct client, gets no tracker call.
        if (proxyingClients != null)
            for (i = 0; i < proxyingClients.m_count; i++) {
                IClientContext cc = (IClientContext) proxyingClients.m_data[i];
                long clientId = cc.getId();
                int size = message.getBrokerHandle().getTrackedSize();

                if (trackingNum > cc.maxDeletedMsgId())
                {
                    boolean addSuccess = addUndelMsgTx(message, clientId,
                            trackingNum, sequence, jms_redelivery, exp,
                            timestamp, size, fromRemoteBroker, isReplicateable,
                            retrieveUndelSubjectIds(clientId,
                                    message.getSubject(), subjectFilters));

                    addProxyCCSizeTracker(addSuccess, clientId, trackingNum,
                            size);

                    if (addSuccess)
                        updateVolatileTopicDBSize(87);
                }
            }

        if (debugStatsEnabled) {
            long now = System.currentTimeMillis();

            m_statSaveUndelivMappingTime.add((now - start) * 1000);
        }

        // One message is counted even if every client was skipped, because the row itself was
        // still handled by addMessage.
        m_CurrentMsgCount++;

        // Update peak msg count if necessary
        if (m_CurrentMsgCount > m_PeakMsgCount)
            m_PeakMsgCount = m_CurrentMsgCount;
    }

    /**
     * Bulk variant over UndelClientInfo records. Each record supplies the client id and its
     * highest deleted message id for the duplicate check. No size trackers are updated, and
     * fromRemoteBroker comes from the caller.
     */
    void saveMsg(UndelClientInfo[] clients, UndelClientInfo[] proxyingClients,
            IMgram message, boolean jms_redelivery, boolean fromRemoteBroker,
            boolean isReplicateable, LongHashTable subjectFilters)
            throws EDatabaseException, IOException {
        int i = 0;

        // The key is the guaranteed tracking number, the same value later compared with each
        // m_maxDelMessageId.
        long trackingNum = message.getGuarenteedTrackingNum();

        updateMaxAddedMessageId(trackingNum);

        String JMSMessageId = null;
        if (message.getSubject() != null
                && !SessionConfig.isSystemSubject(message.getSubject()))
            JMSMessageId = Envelope.getMessageID(message);

        long start = System.currentTimeMillis();

        long sequence = getNextSequenceNumber();

        message.getBrokerHandle().setSequenceNumber(sequence);

        if (DEBUG)
            debug("message.m_sequenceNumber is: "
                    + message.getBrokerHandle().getSequenceNumber());
        if (DEBUG)
            debug("sequence is: " + sequence);

        Date timestamp = getDbTimestamp(message /* returns current time */);

        addMessage(message, trackingNum, sequence, timestamp, JMSMessageId);

        if (debugStatsEnabled) {
            long now = System.currentTimeMillis();

            m_statSaveMsgTime.add((now - start) * 1000);
        }

        start = System.currentTimeMillis();

        // calculate expiry date given the delta
        Date exp = null;
        if (message.isTTE())
            exp = new Date(message.getTTE());

        if (clients != null) {
            for (i = 0; i < clients.length; i++) {
                long cid = clients[i].m_cid;

                int size = message.getBrokerHandle().getTrackedSize();

                long maxDeletedMsgId = clients[i].m_maxDelMessageId;

                // Equal ids are skipped. With m_maxDelMessageId 42, tracking 42 is not associated
                // and 43 is.
                if (trackingNum > maxDeletedMsgId)
                {
                    boolean addSuccess = addUndelMsgTx(message, cid,
                            trackingNum, sequence, jms_redelivery, exp,
                            timestamp, size, fromRemoteBroker, isReplicateable,
                            retrieveUndelSubjectIds(cid, message.getSubject(),
                                    subjectFilters));

                    if (addSuccess)
                        updateVolatileTopicDBSize(87);
                }
            }
        }

        if (proxyingClients != null)
            for (i = 0; i < proxyingClients.length; i++) {
                long clientId = proxyingClients[i].m_cid;
                int size = message.getBrokerHandle().getTrackedSize();

                if (trackingNum > proxyingClients[i].m_maxDelMessageId)
                {
                    boolean addSuccess = addUndelMsgTx(message, clientId,
                            trackingNum, sequence, jms_redelivery, exp,
                            timestamp, size, fromRemoteBroker, isReplicateable,
                            retrieveUndelSubjectIds(clientId,
                                    message.getSubject(), subjectFilters));
                    if (addSuccess)
                        updateVolatileTopicDBSize(87);
                }
            }

        if (debugStatsEnabled) {
            long now = System.currentTimeMillis();

            m_statSaveUndelivMappingTime.add((now - start) * 1000);
        }

        // Update peak msg count if necessary
        m_CurrentMsgCount++;
        if (m_CurrentMsgCount > m_PeakMsgCount)
            m_PeakMsgCount = m_CurrentMsgCount;
    }

    /**
     * Returns null when there is no filter table or no filter for this client; otherwise it
     * returns what that client's filter reports for the subject.
     */
    static final Collection retrieveUndelSubjectIds(long cid, ISubject s,
            LongHashTable subjectFilters) {
        Collection undelSubjectIds = null;

        // A null table means subject filtering does not apply to this save.
        if (subjectFilters != null) {
            ISubjectFilter filter = (ISubjectFilter) subjectFilters.get(cid);

            if (filter != null) {
                undelSubjectIds = filter.filterTrackingNums(s);
            }
        }

        return undelSubjectIds;
    }

    // ////////// MsgSaver/MsgRestorer hooks
    public static final class UndelClientInfo {
        public long m_cid;

        public long m_maxDelMessageId;
    }

    /**
     * Reports one save outcome to the client's size tracker, if the client is registered. A
     * success calls messageSaved, and a frozen counter becomes EOperationCancelled. A failure
     * calls messageRemoved(1, oldSize) to release the count the caller already took, except for
     * messages restored from the database, which were never counted.
     */
    private void addCCSizeTracker(boolean addSuccess, long cid, long tracking,
            int oldSize, int newSize, boolean isMsgFromDB)
            throws EOperationCancelled {

        // The tracker stays null for unregistered clients, so the steps below are skipped for
        // them.
        ICCSizeTracker tracker = null;

        try {
            tracker = AgentRegistrar.getAgentRegistrar().getClient(cid)
                    .getCCSizeTracker();

        } catch (EClientNotRegistered e) {
            // We will not count messages for non-existing clients
            // If the client just disconnected the tracker will be
            // unregistered which counts as a removal of all the
            // messages.
        }

        if (tracker != null) {
            if (addSuccess) {
                try {
                    tracker.messageSaved(oldSize, newSize, tracking);
                } catch (ECounterFrozenException e) {
                    throw new EOperationCancelled();
                }

            } else {
                // A message that came from the database was not counted on the way in, so there is
                // nothing to remove.
                if (isMsgFromDB) {// message already in the database

                    if (DEBUG)
                        debug("undelMsg is from DB, skip tracker.messageRemoved");
                } else
                    tracker.messageRemoved(1, oldSize);

            }
        }
    }

    /**
     * Proxy counterpart of addCCSizeTracker. It only records successful proxy saves, and a frozen
     * counter surfaces as EOperationCancelled.
     */
    private void addProxyCCSizeTracker(boolean addSuccess, long cid,
            long tracking, int size) throws EOperationCancelled {

        ICCSizeTracker tracker = null;

        try {
            tracker = AgentRegistrar.getAgentRegistrar().getClient(cid)
                    .getCCSizeTracker();
        } catch (EClientNotRegistered e) {
            // We will not count messages for non-existing clients
            // If the client just disconnected the tracker will be
            // unregistered which counts as a removal of all the
            // messages.
        }

        // Failed proxy adds need no release, since nothing was counted for them beforehand.
        if (tracker != null)
            if (addSuccess) { // if there is a duplicate jmsRedelivery
                // dont add to tracker
                try {
                    tracker.messageProxySaved(size, tracking);
                } catch (ECounterFrozenException e) {
                    throw new EOperationCancelled();
                }
            }
    }

    /**
     * Writes one undelivered association straight through the pub/sub queue, without the
     * header-saved check that addUndelMsgTx makes. A successful insert adds 87 to the pending
     * size.
     */
    void addUndeliveredHeader(long cid, long tracking, long seqno,
            boolean redelivered, Date exp, Date timestamp, int size,
            boolean fromRemote, boolean replicateable,
            Collection undelSubjectIds) throws EDatabaseException {
        boolean addSuccess = m_pubSubDBQ.addUndelMsgTx(cid, tracking, seqno,
                redelivered, exp, timestamp, size, fromRemote, replicateable,
                undelSubjectIds);

        if (addSuccess)
            updateVolatileTopicDBSize((87));
    }

    /**
     * For a given undelivered/delivered message, this method will determine if
     * the UndelMsgs DB needs to be modified/accessed, or if the header was
     * already saved for the client.
     */
    private final boolean addUndelMsgTx(IMgram msg, long cid, long tracking,
            long seqno, boolean redelivered, Date exp, Date timestamp,
            int size, boolean fromRemoteBroker, boolean persistent,
            Collection undelSubjectIds) throws EDatabaseException {
        // When the handle says this client's header is already saved, false is returned with no
        // database access. Callers treat false as "no new association" and skip the size increase.
        boolean wasHeaderSaved = msg.getBrokerHandle().isMsgHeaderSaved(cid);

        if (wasHeaderSaved)
            // no db change needed
            return false;

        // at this point, we must check and/or check/save the data in the DB.

        return m_pubSubDBQ.addUndelMsgTx(cid, tracking, seqno, redelivered,
                exp, timestamp, size, fromRemoteBroker, persistent,
                undelSubjectIds);
    }

    /**
     * Writes the message row through the pub/sub queue when needed. A row is needed if the message
     * was never saved, or if it was saved but its id is at or below m_maxDeletedMessageId. For
     * example, with m_maxDeletedMessageId 900, a saved message with tracking 850 is written again,
     * while one with 950 is left alone.
     */
    void addMessage(IMgram message, long tracking, long sequence,
            Date timestamp, String JMSMessageID) throws EDatabaseException,
            IOException {

        // Every TTE message counts toward the expiry threshold, even if its row is not rewritten.
        if (message.isTTE())
            expireMsgCounter(message.getTTE());

        // The wasDBSaved flag is per message object, so reusing an in-memory message avoids a
        // second row insert.
        boolean wasDBSaved = message.getBrokerHandle().wasDBSaved();

        // The re-save branch covers rows the cleaner may already have purged, since the cleaner
        // raises m_maxDeletedMessageId as it deletes.
        if (!wasDBSaved
                || (wasDBSaved && tracking <= m_maxDeletedMessageId)) {
            boolean addSuccess = m_pubSubDBQ.addMessageTx(message, tracking,
                    sequence, timestamp, JMSMessageID);

            // Marked saved even when addMessageTx reports no insert, so later saves of this object
            // take the skip path unless the id falls under the deleted mark.
            message.getBrokerHandle().setDBSaved(true);

            // A new row adds 124 plus the tracked message size to the pending size; the cleaner
            // subtracts the same amount when it deletes the row.
            if (addSuccess)
                updateVolatileTopicDBSize((124 + message.getBrokerHandle()
                        .getTrackedSize()));
        }
    }

    /**
     * Takes the registry queue lock. Pair it with releaseRegDBTran in a finally, as
     * deleteClientRegistryDbData does.
     */
    public void beginRegDBTran() throws EDatabaseException {
        m_regDBQ.acquireLock();
    }

    public void releaseRegDBTran() {
        m_regDBQ.releaseLock();
    }

    /**
     * The database commit comes first, so the in-memory client set changes only after the deletes
     * are durable. With clearAllCids the whole set and the pending list are wiped; otherwise each
     * pending deleted id is removed.
     */
    private void commitRegTran(boolean clearAllCids) throws EDatabaseException {
        m_regDBQ.commit();
        // The pending-delete list shares the client set's monitor, so delClient and this update
        // cannot interleave.
        synchronized (m_clientIdsInDb) {
            if (clearAllCids) // deleteAll
            {
                m_volatileCRegDeletes.clear();
                m_clientIdsInDb.clear();
                if (DEBUG1)
                    debug("commitRegTran;  deleted all from m_clientIdsInDb");
            } else if (m_volatileCRegDeletes.size() > 0) {
                if (DEBUG1)
                    debug("commitRegTran;  deleted from m_clientIdsInDb; count= "
                            + m_volatileCRegDeletes.size());
                Iterator it = m_volatileCRegDeletes.iterator();
                while (it.hasNext()) {
                    Long lid = (Long) it.next();
                    m_clientIdsInDb.remove(lid);
                }

                m_volatileCRegDeletes.clear();
            }
        }
    }

    public void commitRegTran() throws EDatabaseException {
        commitRegTran(false);
    }

    /**
     * The pending deletes are cleared in finally, so a failing rollback still leaves
     * m_clientIdsInDb showing those clients as present.
     */
    public void rollbackRegTran() throws EDatabaseException {
        try {
            m_regDBQ.rollback();
        } finally {
            synchronized (m_clientIdsInDb) {
                m_volatileCRegDeletes.clear();
            }
        }

    }

    /**
     * Routing lock. deleteRouteInfoDbData instead takes and releases the routing queue's lock
     * directly.
     */
    public void beginRoutingDBTran() throws EDatabaseException {
        m_routingDBQ.acquireLock();
    }

    public void releaseRoutingDBTran() {
        m_routingDBQ.releaseLock();
    }

    public void rollbackRoutingTran() throws EDatabaseException {
        m_routingDBQ.rollback();
    }

    public void commitRoutingTran() throws EDatabaseException {
        m_routingDBQ.commit();
    }

    /**
     * The pub/sub lock must be held around the *Tx calls and commitPubSubTran; the cleaners take
     * it once per batch.
     */
    public void beginPubSubDBTran() throws EDatabaseException {
        m_pubSubDBQ.acquireLock();
    }

    public void releasePubSubDBTran() {
        m_pubSubDBQ.releaseLock();
    }

    public void commitPubSubTran() throws EDatabaseException {
        commitPubSubTran(false);
    }

    /**
     * The order matters. The counters (sequence number, committed plus pending size, max id) are
     * written inside the open transaction so they commit with the data. Only after the commit
     * succeeds is the pending size folded into the total and waiting publishers checked for
     * release. If the commit throws, the pending size stays unfolded.
     */
    public void commitPubSubTran(boolean resetSaverDbSpace)
            throws EDatabaseException {
        long start = System.currentTimeMillis();

        // Skipped when nothing has changed since the last write; see updateInternalCountersTx.
        updateInternalCountersTx();

        // A failure here propagates before the size fold, leaving the pending amount for
        // rollbackPubSubTran to zero.
        m_pubSubDBQ.commit();

        // resetSaverDbSpace also clears the message saver's reserved space inside the same lock.
        updateTopicDBSizeStat(resetSaverDbSpace);

        if (debugStatsEnabled) {
            long now = System.currentTimeMillis();

            m_statCommitTime.add((now - start) * 1000);
        }
    }

    /**
     * Zeroes the pending size after the database rollback, since the rolled-back rows no longer
     * exist. The committed total is left unchanged.
     */
    public void rollbackPubSubTran() throws EDatabaseException {
        m_pubSubDBQ.rollback();

        synchronized (m_totalTopicDBSizeSyncObj) {
            // reset the current tx size to 0. This is to
            // avoid possible inconsistencies between message sessioned
            // in db, while broker expects or logs different stats.
            m_volatileTopicDBSize = 0;
        }
    }

    public void beginQueueDBTran() throws EDatabaseException {
        m_ptpDBQ.acquireLock();
    }

    public void releaseQueueDBTran() {
        m_ptpDBQ.releaseLock();
    }

    public void rollbackQueueTran() throws EDatabaseException {
        m_ptpDBQ.rollback();
    }

    /**
     * The queue max id counter is written inside the transaction before the commit, so a restart
     * can begin above it.
     */
    public void commitQueueTran() throws EDatabaseException {
        updateQueueInternalCountersTx();

        m_ptpDBQ.commit();
    }

    boolean getJmsRedelivered(long cid, Long tracking)
            throws EDatabaseException {
        return m_pubSubDBQ.getJmsRedelivered(cid, tracking);
    }

    /**
     * Method to update the Redelivered flag for a Message. This method simply
     * updates the JMSRedelivered flag to true.
     * 
     */

    public static final Class[] s_doUpdateRedeliveryParams = { long.class,
            long.class };

    /**
     * Argument order is tracking first, then client id, and the flag is always set to true.
     */
    public void doUpdateRedelivery(long tracking, long client_id)
            throws EDatabaseException {
        doUpdateRedelivery(tracking, client_id, true);
    }

    void doUpdateRedelivery(Long tracking, long client_id)
            throws EDatabaseException {
        doUpdateRedelivery(tracking.longValue(), client_id, true);
    }

    void doUpdateRedelivery(Long tracking, long client_id, boolean redelivered)
            throws EDatabaseException {
        doUpdateRedelivery(tracking.longValue(), client_id, redelivered);
    }

    /**
     * All redelivery overloads end here. Only the timing statistic is added to the queue call.
     */
    void doUpdateRedelivery(long message_id, long client_id,
            boolean redelivered) throws EDatabaseException {

        long start = System.currentTimeMillis();

        m_pubSubDBQ.updateRedeliveryTx(message_id, client_id, redelivered);

        if (debugStatsEnabled) {
            long time = System.currentTimeMillis() - start;

            m_statUpdateRedelivFlagTime.add(time * 1000);
        }
    }

    /**
     * Rewrites an existing association's delivery fields in the current pub/sub transaction, with
     * no size accounting.
     */
    void updateDeliveryInfo(Long tracking, long client_id,
            boolean redelivered, long seqno, Date exp, Date timestamp,
            int size, boolean fromRemote, boolean persistent,
            Collection undelSubjectIds) throws EDatabaseException {

        m_pubSubDBQ.updateDeliveryInfoTx(tracking, client_id, redelivered,
                seqno, exp, timestamp, size, fromRemote, persistent,
                undelSubjectIds);
    }

    LongHashTable getAllUndelMessageIDs() throws EDatabaseException {
        if (DEBUG)
            debug("call into getAllUndelMessageIDs");

        return m_pubSubDBQ.getAllUndelMessageIDs();
    }

    /**
     * Restores a batch of undelivered messages for a client, starting at the
     * given restore position.
     */
    List restoreMsgs(IQueryCancelCheck qc, long client_id,
            MsgRestorePos pos, int count, boolean returnMsgBodies,
            int maxSizeOfBodies) throws EDatabaseException,
            EGeneralException, InterruptedIOException, InterruptedException {

        if (DEBUG)
            debug("call into restoreMsgs, client_id is" + client_id);

        // Timing covers only the queue call that fetches the batch.
        long start = System.currentTimeMillis();
        List cont = m_pubSubDBQ
                .restoreMsgs(qc, client_id, pos, count,
                        returnMsgBodies, maxSizeOfBodies);

        if (debugStatsEnabled) {
            long qtime = System.currentTimeMillis();

            m_statGetUndelivMsgsTime.add((qtime - start) * 1000);

            start = qtime;
        }

        return cont;
    }

    /**
     * Passes both the local and the remote restore positions to the queue. doRemoteOnly is
     * forwarded unchanged, and nothing is timed.
     */
    List restoreMsgsForSMODurable(IQueryCancelCheck qc,
            long client_id, boolean doRemoteOnly, MsgRestorePos localPos,
            MsgRestorePos remotePos, int count, boolean returnMsgBodies,
            int maxSizeOfBodies) throws EDatabaseException,
            EGeneralException, InterruptedIOException, InterruptedException {
        if (DEBUG)
            debug("call into restoreMsgsForSMODurable, client_id is"
                    + client_id);

        List cont = m_pubSubDBQ.restoreMsgsForSMODurable(qc, client_id,
                doRemoteOnly, localPos, remotePos, count, returnMsgBodies,
                maxSizeOfBodies);

        return cont;
    }

    /**
     * Reads up to maxResults messages for the client starting from the given tracking and sequence
     * position.
     */
    public Collection getMgramsFromPosTx(long clientId,
            long tracking, long seq, int maxResults)
            throws InterruptedIOException, EDatabaseException {
        return m_pubSubDBQ.getMgramsFromPosTx(clientId, tracking,
                seq, maxResults);
    }

    /**
     * Returns the count, the size, an all-restored flag and the highest id seen for the client
     * within the id range, limited to maxResults.
     */
    public CountSizeUpdateInfo getCountSizeFromPosTx(long clientId,
            long minMessageId, long maxMessageId, int maxResults)
            throws InterruptedIOException, EDatabaseException {
        CountSizeUpdateInfo result = m_pubSubDBQ
                .getCountSizeFromPosTx(clientId, minMessageId,
                        maxMessageId, maxResults);

        return result;
    }

    /**
     * Takes sequence first and message id second, the reverse of getMgram(long, long). A found
     * message gets that sequence number; a missing one returns null.
     */
    IMgram getMgram(Long sequence_number, Long message_id)
            throws EDatabaseException, InterruptedIOException {
        IMgram m = getMgram(message_id);

        if (m != null) {
            m.getBrokerHandle().setSequenceNumber(sequence_number);

            if (DEBUG)
                debug("m.m_sequenceNumber is: "
                        + m.getBrokerHandle().getSequenceNumber());
        }

        return m;
    }

    /**
     * Message id comes first here. The sequence number is stamped only when the message exists.
     */
    IMgram getMgram(long message_id, long sequence_number)
            throws EDatabaseException, InterruptedIOException {
        IMgram m = getMgram(message_id);

        if (m != null) {
            m.getBrokerHandle().setSequenceNumber(sequence_number);

            if (DEBUG)
                debug("m.m_sequenceNumber is: "
                        + m.getBrokerHandle().getSequenceNumber());
        }

        return m;
    }

    IMgram getMgram(Long message_id) throws EDatabaseException,
            InterruptedIOException {

        IMgram m = null;

        m = getMgram(message_id.longValue());

        return m;
    }

    /**
     * Fetches a message by tracking for one client. Non-guaranteed messages get the tracking
     * stored as their DB tracking, and timing is recorded only when something was found.
     */
    public IMgram getOffloadedMgram(long tracking, long clientId)
            throws EDatabaseException, InterruptedIOException {
        IMgram m = null;

        long start = System.currentTimeMillis();

        m = m_pubSubDBQ.getOffloadedMgram(tracking, clientId);

        // set the db tracking for non-guaranteed messages
        if (m != null && !m.isGuarenteed())
            m.getBrokerHandle().setDbTracking(tracking);

        // A miss is not timed, so the average reflects successful reads only.
        if (debugStatsEnabled)
            if (m != null) {
                long time = System.currentTimeMillis() - start;

                m_statGetMgramTime.add(time * 1000);
            }

        return m;
    }

    // reads the mgram by tracking number and sets the tracking number
    // in the msg for easier access.
    IMgram getMgram(long message_id) throws EDatabaseException,
            InterruptedIOException {
        IMgram m = null;

        long start = System.currentTimeMillis();

        // Guaranteed messages keep their own tracking number. Only non-guaranteed ones have the id
        // set as the DB tracking.
        m = m_pubSubDBQ.getMgram(message_id);

        if (m != null && !m.isGuarenteed())
            m.getBrokerHandle().setDbTracking(message_id);

        if (debugStatsEnabled)
            if (m != null) {
                long time = System.currentTimeMillis() - start;

                m_statGetMgramTime.add(time * 1000);
            }
        return m;
    }

    /** For dynamic synchronization with a standby (IPubSubDbSyncSupport). */
    public IMgram getMgramTx(Long message_id) throws EDatabaseException,
            InterruptedIOException {
        return getMgramTx(message_id.longValue());
    }

    /**
     * Same as getMgram(long) but reads inside the current pub/sub transaction, with no timing.
     */
    public IMgram getMgramTx(long message_id) throws EDatabaseException,
            InterruptedIOException {
        IMgram m = null;

        m = m_pubSubDBQ.getMgramTx(message_id);

        if (m != null && !m.isGuarenteed())
            m.getBrokerHandle().setDbTracking(message_id);

        return m;
    }

    /**
     * Reuses mg when given, skipping the read by reference. Either way the sequence number is set
     * and, for non-guaranteed messages, the DB tracking.
     */
    public IMgram getMgram(IQueryCancelCheck cancel, IDbRef ref, long seqno,
            long message_id, IMgram mg) throws EDatabaseException,
            InterruptedException, InterruptedIOException {
        IMgram m = mg;

        // The cancel check lets the queue stop a long read; that surfaces as InterruptedException.
        if (m == null)
            m = m_pubSubDBQ.getMgram(cancel, ref);

        if (m != null) {
            if (!m.isGuarenteed())
                m.getBrokerHandle().setDbTracking(message_id);

            // Applied even to a caller-supplied message, overwriting any sequence number it had.
            m.getBrokerHandle().setSequenceNumber(seqno);

            if (DEBUG)
                debug("m.m_sequenceNumber is: "
                        + m.getBrokerHandle().getSequenceNumber());
        }

        return m;
    }

    public ClientDeliveryInfo getClientInfofromJMSMessageIDTx(
            String JMSMessageID, long clientId) throws EDatabaseException,
            InterruptedIOException {
        return m_pubSubDBQ
                .getClientInfofromJMSMessageIDTx(JMSMessageID, clientId);
    }

    public MgramInfo getMgramInfoFromJMSMessageIDtx(String JMSMessageID)
            throws EDatabaseException, InterruptedIOException {
        return m_pubSubDBQ.getMgramInfoFromJMSMessageIDtx(JMSMessageID);
    }

    public SavedMsgStats getMessageCountAndSize(long client_id)
            throws EDatabaseException, InterruptedIOException {
        return m_pubSubDBQ.getMessageCountAndSize(client_id);
    }

    /**
     * Re-syncs the in-memory count with the database and raises the peak if the real count is
     * higher.
     */
    int getMsgCount() throws EDatabaseException {
        if (DEBUG)
            debug("call into getMsgCount");

        int count = m_pubSubDBQ.getMessageCount();

        // Update peak msg count if necessary
        if (count > m_PeakMsgCount)
            m_PeakMsgCount = count;
        // Replaces any drift from per-save increments and cleaner decrements.
        m_CurrentMsgCount = count;

        return count;
    }

    /**
     * Removes one subject's tracking from a client's association. When the queue reports the
     * association itself is now gone, delMsg finishes the removal with size -1, so the size is
     * looked up from the database.
     */
    public void delSubjecTracking(long client_id, long tracking_number,
            short subject_tracking) throws EDatabaseException,
            EOperationCancelled {
        if (DEBUG)
            debug("call into delSubjecTracking, client_id is" + client_id
                    + " tracking_number is " + tracking_number
                    + " subject tracking is " + subject_tracking);

        // If we have deleted the client tracking as well, delete
        // the associated message
        if (m_pubSubDBQ.delUndelMsgSubjectCidTx(client_id,
                tracking_number, subject_tracking))
            delMsg(client_id, tracking_number, -1);
    }

    public LongHashTable retrieveSubjectAckMappings(long id,
            long highestIndoubt) throws EDatabaseException {
        return m_pubSubDBQ.retrieveSubjectAckMappingsTx(id, highestIndoubt);
    }

    /**
     * Deletes a client's association to one message and returns the rows removed. The pending size
     * drops by 87 per row; for example, 1 row gives -87. The client's tracker is told only when a
     * row was actually deleted, and size -1 asks the database for the message size first. The
     * count then feeds the cleaner threshold.
     */
    public int delMsg(long client_id, long tracking_number, int size)
            throws EDatabaseException, EOperationCancelled {
        if (DEBUG)
            debug("call into delMsg, client_id is" + client_id
                    + " tracking_number is " + tracking_number);

        long start = System.currentTimeMillis();
        // delete the client's association to the message
        int delcount = m_pubSubDBQ.delUndelMsgCidTrkTx(client_id,
                tracking_number);

        // Applied even when delcount is 0, where it adds nothing.
        updateVolatileTopicDBSize(-(delcount * (87)));

        // A null registrar skips tracker accounting but not the cleaner counting below.
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        if (reg != null) {
            ICCSizeTracker tracker = null;

            try {
                tracker = AgentRegistrar.getAgentRegistrar().getClient(
                        client_id).getCCSizeTracker();

            } catch (EClientNotRegistered e) {
                // the client was already disconnected
            }

            // No tracker call for zero deletions, so a repeated delete does not decrement twice.
            if (tracker != null && delcount > 0) {
                // Size is looked up only when the caller passed -1, costing one extra read.
                if (size == -1)
                    size = m_pubSubDBQ.getMessageSizeTx(tracking_number);

                try {
                    tracker.messageDeleted(size, tracking_number);
                } catch (ECounterFrozenException e) {
                    throw new EOperationCancelled();
                }
            }
        }

        if (debugStatsEnabled) {
            long now = System.currentTimeMillis();

            m_statDelMsgTime.add((now - start) * 1000);
        }

        // Counts toward msgs_till_msg_cleanup and may start the cleaner.
        updateMsgDeleteCount(delcount);

        return delcount;
    }

    /**
     * The counter is changed under this; checkStartCleaner then takes the same monitor itself, so
     * it is called after the block.
     */
    public void updateMsgDeleteCount(int delcount) {
        synchronized (this) {
            msgs_assoc_deleted += delcount;
        }
        checkStartCleaner();
    }

    /**
     * Cleaner thread body. It picks the batch or the old cleaner, logs database errors as
     * warnings, and in finally sets m_okToRunCleaner back to true, which runCleaner cleared before
     * starting the thread. The closing check starts a new pass if thresholds were crossed while
     * this one ran.
     */
    public void run() {
        long start = System.currentTimeMillis();
        if (DEBUG1)
            debug("Cleaner thread starting ");
        // Both the flag and the interface are checked, so the cast inside
        // cleanPubSubMsgsUsingDBQCleaner holds.
        try {
            if (m_useDBQCleaner
                    && m_pubSubDBQ instanceof IDbBatchMessageCleaner)
                cleanPubSubMsgsUsingDBQCleaner();
            else
                cleanPubSubMsgs();
        } catch (EDatabaseException e) {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        } finally {
            // Set even after an exception, so a failing pass does not stop all later passes.
            synchronized (this) {
                m_okToRunCleaner = true;
            }
        }
        long tm = System.currentTimeMillis() - start;
        if (DEBUG1)
            debug("Cleaner thread terminated; duration(secs) = "
                    + (tm / 1000));
        // In case that an incoming msg arrives while the Cleaner
        // was running. Since the incoming msg had to wait until
        // the cleaner is complete then we must re-start the
        // Cleaner once the earlier cleaner is complete.
        checkStartCleaner();
    }

    /**
     * Walks message ids in batches from -1 up to a snapshot of the max added id. Each batch runs
     * in its own pub/sub transaction, where the queue expires associations and removes
     * unreferenced messages, reporting each through the two callbacks. After the lock is released,
     * clients named in the callbacks are told which of their messages expired, and the batch
     * counters roll into totals. The loop stops on shutdown, when the queue returns -1 as the last
     * id, or once the last id reaches the snapshot.
     */
    void cleanPubSubMsgsUsingDBQCleaner() throws EDatabaseException {
        IDbBatchMessageCleaner pubSubDBQ = (IDbBatchMessageCleaner) m_pubSubDBQ;

        long cleanstartTime = System.currentTimeMillis();

        long lastId = -1;
        long strtId = lastId;
        long ctProcessed = 0;
        long exceptions = 0;

        // maximum messages to undeliver by DBCleaner during a batch
        long maxDelSize = Config.PS_DB_QUEUE_SIZE / 4;

        // Called once per expired association. It subtracts 87 from the pending size and tells the
        // client's tracker. It cannot throw the checked EOperationCancelled, so a frozen counter
        // sets m_cancelCleaner for the loop to act on. It also records the cid-to-mid pair for the
        // later client notification.
        IDbUndelMsgDeleteListener undelCB = new IDbUndelMsgDeleteListener() {
            public void onUndelMsgDelete(long cid, long mid, int size) {
                updateVolatileTopicDBSize((-87));

                DbCleanerInfo.numUndelExpiredBatch++;

                ICCSizeTracker tracker = null;

                try {
                    tracker = AgentRegistrar.getAgentRegistrar().getClient(cid)
                            .getCCSizeTracker();
                } catch (EClientNotRegistered e) {
                    // We will not count messages for non-existing clients
                    // If the client just disconnected the tracker will
                    // be unregistered which counts as a removal of all
                    // the messages.
                }

                if (tracker != null) {
                    try {
                        tracker.messageDeleted(size, mid);
                    } catch (ECounterFrozenException e)
                    {
                        m_cancelCleaner = true;
                    }
                }

                // One Vector of message ids per client id, created on first use within the batch.
                Vector mid_vec = (Vector) DbCleanerInfo.expiredMsgs.get(new Long(
                        cid));
                if (mid_vec == null) {
                    mid_vec = new Vector();
                    DbCleanerInfo.expiredMsgs.put(new Long(cid), mid_vec);
                }

                mid_vec.addElement(new Long(mid));
            }

        };

        // Called for each removed message row. A positive size subtracts 124 plus that size and
        // counts a deletion. The deleted-id mark is raised regardless of size, which affects
        // addMessage's re-save check.
        IDbMsgDeleteListener msgCB = new IDbMsgDeleteListener() {
            public void onMsgDelete(long id, int size) {
                // A size of 0 or less changes neither the pending size nor the deletion count.
                if (size > 0) {
                    updateVolatileTopicDBSize((-(124 + size)));

                    DbCleanerInfo.numDeletedBatch++;
                }

                // Only raised, never lowered, so it stays the highest id the cleaner removed.
                if (id > m_maxDeletedMessageId)
                    m_maxDeletedMessageId = id;
            }
        };

        // Snapshot taken once. Messages saved during the pass with higher ids wait for the next
        // pass.
        long maxIdToClean = getMaxAddedMessageId();

        // Static counters and the expired map start fresh for each pass.
        DbCleanerInfo.reset();
        m_cancelCleaner = false;
        if (DEBUG1)
            debug("cleanPubSubMsgsUsingDBQCleaner() starting... maxId to clean= "
                    + maxIdToClean + " " + new Date());

        boolean continueLoop = true;

        int numBatches = 0;
        // lastId starts at -1, so at least one batch runs whenever the snapshot is 0 or more and
        // the broker is not stopping.
        while (continueLoop && !Broker.exiting && !Broker.isInShutdown()
                && lastId < maxIdToClean) {
            beginPubSubDBTran();
            try {
                // Checked again after taking the lock, since waiting for it may span the start of
                // a shutdown.
                if (Broker.exiting || Broker.isInShutdown())
                    break;
                // res[0] is the count processed, res[1] the last id reached (-1 when none), and
                // res[2] > 0 forces a commit and counts one exception. maxDelSize caps
                // associations expired per batch at a quarter of PS_DB_QUEUE_SIZE.
                long res[] = pubSubDBQ.expireAndCleanMsgsBatchTx(strtId,
                        maxIdToClean, Config.DB_CLEANUP_BATCH_SIZE,
                        maxDelSize, undelCB, msgCB);
                lastId = res[1];
                ctProcessed += res[0];

                boolean forceCommit = false;
                // A forced commit keeps partial work from the batch even when nothing was counted
                // as deleted.
                if (res[2] > 0) {
                    forceCommit = true;
                    exceptions++;
                }
                // Thrown after the queue call so the whole batch is rolled back, pending size
                // included.
                if (m_cancelCleaner)
                    throw new EOperationCancelled();

                // A batch with no deletions, expirations or forced commit is released without
                // commit or rollback.
                if (DbCleanerInfo.numUndelExpiredBatch
                        + DbCleanerInfo.numDeletedBatch > 0 || forceCommit)
                    commitPubSubTran();
            } catch (progress.message.broker.EOperationCancelled eoc) {
                try {
                    if (DEBUG)
                        debug("The broker is shutting down.  A durable subscription cannot be changed.  Rolling back.");

                    // The rollback zeroes the pending size. The loop then ends without notifying
                    // clients of that batch's recorded expirations.
                    rollbackPubSubTran();
                    break;
                } catch (EDatabaseException e) {
                    if (DEBUG)
                        debug("A general exception occurred during roll back.");

                    SessionConfig
                            .logMessage(e, SessionConfig.getLevelWarning());
                    break;
                }
            } catch (EDatabaseException ede) {
                try {
                    if (DEBUG)
                        debug("A database exception occurred in expirePubSubMsgs().  Rolling back.");

                    // Database errors end the pass after a rollback and a warning log; run() then
                    // reopens the cleaner gate.
                    rollbackPubSubTran();
                    SessionConfig
                            .logMessage(ede, SessionConfig.getLevelWarning());
                    break;
                } catch (EDatabaseException e) {
                    if (DEBUG)
                        debug("A general exception occurred during roll back.");

                    SessionConfig
                            .logMessage(e, SessionConfig.getLevelWarning());
                    break;
                }

            } finally {
                // The lock is released before clients are notified, so the client calls below run
                // outside the pub/sub transaction.
                releasePubSubDBTran();
            }

            numBatches++;
            AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();

            // Clients no longer registered are skipped; each other client clears every expired id
            // recorded for it in this batch.
            Iterator it = DbCleanerInfo.expiredMsgs.keySet().iterator();
            while (it.hasNext()) {
                Long cidL = (Long) it.next();
                Vector vec = (Vector) DbCleanerInfo.expiredMsgs.get(cidL);
                if (vec == null)
                    continue;

                IClientContext cc = null;
                try {
                    // The Long key is passed straight to getClient.
                    cc = reg.getClient(cidL);
                } catch (EClientNotRegistered ecnr) {
                    continue;
                }

                Iterator msgIt = vec.iterator();
                while (msgIt.hasNext()) {
                    Long midL = (Long) msgIt.next();
                    cc.clearDbExpiredMsg(midL);
                }
            }

            // Adds the batch counts to the totals, zeroes them and replaces the expired map for
            // the next batch.
            DbCleanerInfo.endBatch();

            if (DEBUG1 && numBatches % 1000 == 0) {
                debug("cleanPubSubMsgsUsingDBQCleaner; numBatches "
                        + numBatches + ", numProcessed= " + ctProcessed
                        + ", deleted " + DbCleanerInfo.numDeletedTotal
                        + ", undelexpired "
                        + DbCleanerInfo.numUndelExpiredTotal + " "
                        + new Date());
            }

            // -1 means the queue found nothing more to process.
            if (lastId == -1)
                break;

            // The next batch starts just past the last id processed, so no id is handled twice in
            // one pass.
            strtId = lastId + 1;

            // causes thread to be scheduled so no other thread is
            // starved

            Thread.currentThread();
            Thread.yield();
        }

        if (DEBUG1) {
            // Rounds to the nearest second: 2600 ms becomes (2600 + 500) / 1000 = 3.
            long time = (System.currentTimeMillis() - cleanstartTime + 500) / 1000;

            debug("Completed cleanPubSubMsgsUsingDBQCleaner; numBatches "
                    + numBatches + ", numProcessed= " + ctProcessed
                    + ", deleted " + DbCleanerInfo.numDeletedTotal
                    + ", undelexpired " + DbCleanerInfo.numUndelExpiredTotal
                    + ", time(secs)= " + time);
        }

        // Logs how many batches forced a commit because the queue reported errors.
        if (exceptions > 0) {
            Object obj[] = new Object[] { new Long(exceptions).toString() };
            String s = prMessageFormat.format(
                    prAccessor.getString("DbCleanerDeleteInfo"), obj);
            BrokerComponent.getComponentContext().logMessage(s, 3);
        }
    }

    // cleanPubSubMsgs() can be used to test changes on message cleanup
    // logic in lieu of the faster more efficient DBQ cleaner code.
    void cleanPubSubMsgs() throws EDatabaseException {
        long start = System.currentTimeMillis();

        long time = 0;

        int m_length;

        long numDeleted = 0;
        long numProcessed = 0;
        long numExpired = 0;

        long lastId = -1;

        Vector message_ids = null;

        // Snapshot of the highest id to clean. It is 0 when nothing was added yet, and the loop
        // re-reads it below.
        long maxIdToClean = getMaxAddedMessageId();

        if (DEBUG1)
            debug("cleanPubSubMsgs() starting... maxId to clean= "
                    + maxIdToClean + " " + new Date());

        // Pages through message ids with lastId as the cursor, DB_CLEANUP_BATCH_SIZE at a time,
        // until the queue returns null, an empty page, or a stop condition.
        while ((message_ids = m_pubSubDBQ.getAllMessageIDs(lastId,
                Config.DB_CLEANUP_BATCH_SIZE)) != null) {
            m_length = message_ids.size();

            if (DEBUG) {
                time = System.currentTimeMillis() - start;
                debug("cleanPubSubMsgs: got list of MessageIds; startId= "
                        + lastId + " size= " + m_length + " time(secs)= "
                        + (time / 1000));
                if (m_length > 0)
                    debug("cleanPubSubMsgs: got list of MessageIds; minId= "
                            + message_ids.elementAt(0) + " maxId= "
                            + message_ids.elementAt(message_ids.size() - 1));
                start = System.currentTimeMillis();
            }

            // An empty page or a broker shutdown ends the pass before any work on the page.
            if (m_length == 0 || Broker.exiting || Broker.isInShutdown())
                break;

            // causes thread to be scheduled so no other thread is
            // starved
            Thread.currentThread();
            Thread.yield();

            numProcessed += m_length;

            boolean continueLoop = true;
            // A page shorter than the batch size is treated as the last one.
            if (m_length < Config.DB_CLEANUP_BATCH_SIZE)
                continueLoop = false;

            // The first and last ids of the page bound both the expiry query and the
            // reference-count query, and the last one is the cursor for the next page.
            long startIdBatch = ((Long) message_ids.elementAt(0)).longValue();
            long endIdBatch = ((Long) message_ids.elementAt(message_ids.size() - 1)).longValue();
            lastId = endIdBatch;

            // A zero snapshot is refreshed once messages exist, so the stop test below can apply.
            if (maxIdToClean == 0) // was never set due to no msgs
                maxIdToClean = getMaxAddedMessageId();

            // Passing the snapshot ends the pass after this page. The page itself is still
            // processed in full.
            if (maxIdToClean > 0 && endIdBatch > maxIdToClean)
                continueLoop = false;

            Vector ids_to_delete = new Vector(5, 10);

            // Associations expired in this id range are removed first, so their messages can show
            // zero references below.
            int exp = expirePubSubMsgs(startIdBatch, endIdBatch);
            numExpired += exp;

            if (DEBUG) {
                time = System.currentTimeMillis() - start;

                debug("cleanPubSubMsgs: cleaned expired messages in UndelMsgs; time(secs)= "
                        + (time / 1000));
                start = System.currentTimeMillis();
            }

            if (Broker.exiting || Broker.isInShutdown())
                break;

            // causes thread to be scheduled so no other thread is
            // starved
            Thread.currentThread();
            Thread.yield();

            // Ids missing from this table have no remaining undelivered associations.
            LongHashTable refs = m_pubSubDBQ.getMsgRefCount(startIdBatch,
                    endIdBatch);

            if (Broker.exiting || Broker.isInShutdown())
                break;

            // causes thread to be scheduled so no other thread is
            // starved
            Thread.currentThread();
            Thread.yield();

            if (DEBUG) {
                time = System.currentTimeMillis() - start;

                debug("cleanPubSubMsgs: got list of refs; size= "
                        + refs.size() + " time(secs)= " + (time / 1000));
                start = System.currentTimeMillis();
            }

            Enumeration enu = message_ids.elements();
            while (enu.hasMoreElements()) {
                Long id = (Long) enu.nextElement();
                long lid = id.longValue();
                // A message with no references is a candidate only if it has no in-memory tracker,
                // or its tracker reports it delivered.
                if (refs.get(lid) == null) {
                    AgentGuarMsgTracker trk = null;
                    try {
                        trk = AgentGuarMsgTracker.getTracker(lid);
                    } catch (ETrackingNumNotFound ex) {
                        // ignore
                    }

                    // A tracker that is not yet delivered keeps the message, even with no
                    // associations left.
                    if (trk == null || trk.isDelivered())
                        ids_to_delete.addElement(id);
                }
            }

            m_length = ids_to_delete.size();

            if (DEBUG) {
                time = System.currentTimeMillis() - start;
                debug("cleanPubSubMsgs: after client count check; messageids to delete count is: "
                        + m_length
                        + " time(secs)= "
                        + (time / 1000));
                start = System.currentTimeMillis();
            }

            if (Broker.exiting || Broker.isInShutdown())
                break;

            int k;
            int numDeletedInCleanupBatch = 0;
            // Deletes in commit batches of DB_COMMIT_BATCH_SIZE. For example, 25 ids with a batch
            // size of 10 cover indexes 0-9, 10-19 and 20-24, with one transaction each.
            if (m_length != 0) {
                int numToTryDelete = m_length;
                int strtIndx = 0;
                int endIndx = 0;

                // If there are more than DB_COMMIT_BATCH_SIZE
                // messages then delete in batches of DB_COMMIT_BATCH_SIZE
                // and commit after each batch.

                while (numToTryDelete > 0) {
                    int thisBatchSize = 0;
                    // endIndx is inclusive, hence the - 1.
                    if (numToTryDelete > Config.DB_COMMIT_BATCH_SIZE) {
                        endIndx = strtIndx + Config.DB_COMMIT_BATCH_SIZE - 1;
                        thisBatchSize = Config.DB_COMMIT_BATCH_SIZE;
                    } else {
                        endIndx = strtIndx + numToTryDelete - 1;
                        thisBatchSize = numToTryDelete;
                    }

                    k = 0;
                    boolean deleted;
                    if (DEBUG)
                        debug("numToTryDelete= " + numToTryDelete
                                + " strtIndx= " + strtIndx + " endIndx= "
                                + endIndx);

                    beginPubSubDBTran();
                    try {
                        // A break here leaves the batch uncommitted, releases the lock in finally,
                        // and exits the batch loop.
                        if (Broker.exiting || Broker.isInShutdown())
                            break;

                        for (int i = strtIndx; i <= endIndx; i++) { // delete
                            // all
                            // required
                            // messages
                            long tracking = ((Long) ids_to_delete.elementAt(i)).longValue();

                            if (DEBUG)
                                debug("tracking to delete is: " + tracking);

                            // The size is read before the delete, since the row is gone afterwards
                            // and the size is needed to shrink the pending total.
                            int size = m_pubSubDBQ.getMessageSizeTx(tracking);
                            deleted = m_pubSubDBQ.delMessageTx(tracking);

                            if (DEBUG)
                                debug("able to run m_delMessage");

                            // Only rows actually deleted shrink the pending size and raise the
                            // deleted-id mark.
                            if (deleted)
                            {
                                updateVolatileTopicDBSize((-(124 + size)));

                                numDeletedInCleanupBatch++;
                                k++;

                                // Raising the mark makes addMessage write this id again if the
                                // message is ever re-saved.
                                if (tracking > m_maxDeletedMessageId)
                                    m_maxDeletedMessageId = tracking;
                            }
                        }
                        // The commit also folds the shrunk pending size into the committed total.
                        commitPubSubTran();
                    } catch (EDatabaseException se) {
                        // The rethrown se is caught by the inner handler just below, so a failed
                        // batch is rolled back, logged as a warning, and the loop continues with
                        // the next batch.
                        try {
                            if (DEBUG)
                                debug("An sql exception occurred in cleanPubSubMsgs().  Rolling back.");

                            rollbackPubSubTran();

                            throw se;
                        } catch (EDatabaseException e) {
                            if (DEBUG)
                                debug("An sql exception occurred during roll back.");

                            SessionConfig.logMessage(e,
                                    SessionConfig.getLevelWarning());
                        }
                    } finally {
                        releasePubSubDBTran();
                    }
                    // Advanced whether or not the batch committed.
                    numToTryDelete -= thisBatchSize;
                    strtIndx = endIndx + 1;

                    if (DEBUG)
                        debug("cleanPubSubMsgs: deleted " + k
                                + " messages " + new Date());

                    if (Broker.exiting || Broker.isInShutdown())
                        break;

                    // causes thread to be scheduled so no
                    // other thread is starved

                    Thread.currentThread();
                    Thread.yield();
                }
                if (DEBUG) {
                    time = System.currentTimeMillis() - start;
                    debug("CleanPubSubMsgs Deleted messages; num= "
                            + numDeletedInCleanupBatch
                            + " time (secs)= " + (time / 1000));
                    start = System.currentTimeMillis();
                }
            }

            if (Broker.exiting || Broker.isInShutdown())
                break;

            // The in-memory count drops by the rows purged from this page.
            m_CurrentMsgCount -= numDeletedInCleanupBatch;
            numDeleted += numDeletedInCleanupBatch;

            if (DEBUG1 && numProcessed % 100000 == 0)
                debug("cleanPubSubMsgs; processed " + numProcessed
                        + ", deleted " + numDeleted + ", expired "
                        + numExpired + " " + new Date());

            // Ends after a short page, or once the snapshot id was passed.
            if (!continueLoop)
                break;
        } // end while loop

        if (DEBUG1)
            debug("Completed cleanPubSubMsgs; processed " + numProcessed
                    + ", deleted " + numDeleted + ", expired " + numExpired
                    + " " + new Date());
    }

    /**
     * Fetches the expired associations for messages in the id range, grouped by message id. It
     * deletes every undelivered row of each such message in commit batches, notifying size
     * trackers for messages whose rows were removed. After the batches it tells each
     * still-registered client to clear those ids. It returns the number of expired message ids the
     * batch loop got through.
     */
    int expirePubSubMsgs(long minTracking, long maxTracking)
            throws EDatabaseException {
        long start = System.currentTimeMillis();

        long time = 0;
        int numDeleted = 0;

        // The grouped result also carries each association's client and size, used later for
        // tracker and client updates.
        MessageIDClientDeliveryInfo midCDI = m_pubSubDBQ
                .getUndelExpCIdsBatch(minTracking, maxTracking);

        Vector expired_message_ids = midCDI.getMsgIds();

        // causes thread to be scheduled so no other thread is
        // starved

        Thread.currentThread();
        Thread.yield();

        // Shutdown returns 0 before anything is deleted.
        if (Broker.exiting || Broker.isInShutdown())
            return 0;

        int m_length = expired_message_ids.size();
        if (DEBUG) {
            time = System.currentTimeMillis() - start;
            debug("expirePubSubMsgs(UndelMsgs): got list of expired MessageIds; size= "
                    + m_length + " time(secs)= " + (time / 1000));
            start = System.currentTimeMillis();
        }
        // Batches follow the key order of the grouping map, not id order.
        if (m_length > 0) {
            int numToDelete = m_length;
            int strtIndx = 0;
            int endIndx = 0;
            int k = 0;

            // If there are more than DB_COMMIT_BATCH_SIZE
            // messages then delete in batches of DB_COMMIT_BATCH_SIZE
            // and commit after each batch.

            while (numToDelete > 0) {
                int thisBatchSize = 0;
                if (numToDelete > Config.DB_COMMIT_BATCH_SIZE) {
                    endIndx = strtIndx + Config.DB_COMMIT_BATCH_SIZE - 1;
                    thisBatchSize = Config.DB_COMMIT_BATCH_SIZE;
                } else {
                    endIndx = strtIndx + numToDelete - 1;
                    thisBatchSize = numToDelete;
                }

                if (DEBUG)
                    debug("numToDelete= " + numToDelete + " strtIndx= "
                            + strtIndx + " endIndx= " + endIndx);
                beginPubSubDBTran();
                int i = strtIndx;
                try {
                    while (i <= endIndx) { // delete all required messages
                        Long message_id = (Long) expired_message_ids.elementAt(i);
                        if (DEBUG)
                            debug("message_id to delete is: " + message_id);
                        long tracking = message_id.longValue();

                        // Removes all undelivered rows for the message and returns how many there
                        // were.
                        int delcount = m_pubSubDBQ.delUndelMsgTrkTx(tracking);

                        // Trackers are told only when rows were really removed; an
                        // EOperationCancelled from a frozen counter rolls the batch back below.
                        if (delcount > 0)
                            midCDI.updateCCSizeInfo(message_id);

                        // 87 less per removed association; a count of 0 changes nothing.
                        updateVolatileTopicDBSize((-87 * delcount));

                        if (DEBUG)
                            debug("Deleted message associations");
                        k++;
                        i++;
                    }

                    commitPubSubTran();
                } catch (EDatabaseException ede) {
                    try {
                        if (DEBUG)
                            debug("A database exception occurred in expirePubSubMsgs().  Rolling back.");

                        rollbackPubSubTran();

                        SessionConfig.logMessage(ede,
                                SessionConfig.getLevelWarning());
                    } catch (EDatabaseException e) {
                        if (DEBUG)
                            debug("A general exception occurred during roll back.");

                        SessionConfig.logMessage(e,
                                SessionConfig.getLevelWarning());
                    }
                } catch (EOperationCancelled eoc) {
                    // A frozen counter rolls back the whole batch, zeroing the pending size; the
                    // loop then goes on.
                    try {
                        if (DEBUG)
                            debug("The broker is shutting down and has logged information that cannot be altered.  Rolling back.");

                        rollbackPubSubTran();
                    } catch (EDatabaseException e) {
                        if (DEBUG)
                            debug("A general exception occurred during roll back.");

                        SessionConfig.logMessage(e,
                                SessionConfig.getLevelWarning());
                    }
                } finally {
                    releasePubSubDBTran();
                }

                // Counts the full batch, whatever the batch's outcome.
                numToDelete -= thisBatchSize;
                numDeleted += thisBatchSize;
                strtIndx = endIndx + 1;

                if (DEBUG) {
                    debug("expirePubSubMsgs(UndelMsgs) Deleted batch; NumDeleted= "
                            + thisBatchSize + " " + new Date());
                }
                // Shutdown returns what has been counted so far, skipping the client notification
                // below.
                if (Broker.exiting || Broker.isInShutdown())
                    return numDeleted;

                // causes thread to be scheduled so no
                // other thread is starved
                Thread.currentThread();
                Thread.yield();

            } // end while-loop deleting messages

            if (DEBUG) {
                time = System.currentTimeMillis() - start;
                debug("expirePubSubMsgs(UndelMsgs): numDeleted: " + k
                        + " time(secs)= " + (time / 1000));
                start = System.currentTimeMillis();
            }
        }

        // Client contexts are told only when at least one batch was counted.
        if (numDeleted > 0)
            midCDI.expireCCMsgs();

        if (DEBUG)
            debug("Completed expirePubSubMsgs(UndelMsgs); deleted "
                    + numDeleted + " messages; " + new Date());
        return numDeleted;
    }

    private int updateMessageCountsExpiration(long message_id)
            throws EDatabaseException, EOperationCancelled {
        LongHashTable clients = m_pubSubDBQ
                .getUndelClientsByMsgTx(message_id);
        Enumeration clientEnum = clients.elements();
        int size = -1;

        while (clientEnum.hasMoreElements()) {
            ClientDeliveryInfo info = (ClientDeliveryInfo) clientEnum
                    .nextElement();
            long cid = info.cid;
            if (size == -1)
                size = info.size;
            ICCSizeTracker tracker = null;

            try {
                tracker = AgentRegistrar.getAgentRegistrar().getClient(cid)
                        .getCCSizeTracker();
            } catch (EClientNotRegistered e) {
                // We will not count messages for non-existing clients
                // If the client just disconnected the tracker will be
                // unregistered which counts as a removal of all the
                // messages.
            }

            if (tracker != null) {
                try {
                    tracker.messageDeleted(size, info.messageid);
                } catch (ECounterFrozenException e) {
                    throw new EOperationCancelled();
                }
            }
        }

        if (size == -1)
            size = 0;

        return size;
    }

    void delClientSubscriptions(IClientContext client)
            throws EDatabaseException {
        delClientSubscriptions(client.getId());
    }

    /**
     * Removes every stored subscription for the client id in the current registry transaction.
     */
    void delClientSubscriptions(long cid) throws EDatabaseException {
        if (DEBUG)
            debug("call into delClientSubscriptions, cid is " + cid);

        m_regDBQ.deleteClientSubscriptions(cid);

        if (DEBUG)
            debug("able to run m_delAllSubscriptions in delClientSubscriptions");
    }

    /**
     * Replaces the stored subscriptions. All rows for the client are deleted, then each
     * DBSubscription is saved again, and saveSubscription keeps only persistent ones.
     */
    void saveClientDBSubscriptions(long cid, Vector dbSubscriptions)
            throws EDatabaseException, ClassCastException, IOException {
        if (DEBUG)
            debug("call into saveClientSubscriptions");

        // Deleting first means an empty vector leaves the client with no stored subscriptions.
        delClientSubscriptions(cid);

        Enumeration enum_subs = dbSubscriptions.elements();

        while (enum_subs.hasMoreElements()) {
            if (DEBUG)
                debug("enumeration of subscriptions in progress in saveClientSubscriptions");

            DBSubscription subscription = (DBSubscription) enum_subs
                    .nextElement();

            saveDBSubscription(subscription);
        }

        if (DEBUG)
            debug("able to run subscription updates in saveClientSubscriptions");
    }

    /**
     * Same delete-then-save replacement, driven by the live subscriptions of a client context.
     */
    void saveClientSubscriptions(IClientContext client)
            throws EDatabaseException, IOException {
        if (DEBUG)
            debug("call into saveClientSubscriptions, client is " + client);
        // Delete all subscriptions of the client before saving them again.
        delClientSubscriptions(client);

        if (DEBUG)
            debug("able to run m_delAllSubscriptions in saveClient");

        Enumeration enum_subs = client.getSubscriptions().elements();

        while (enum_subs.hasMoreElements()) {
            if (DEBUG)
                debug("enumeration of subscriptions in progress in saveClientSubscriptions");

            BrokerSubscription subscription = (BrokerSubscription) enum_subs
                    .nextElement();

            saveSubscription(subscription);
        }

        if (DEBUG)
            debug("able to run subscription updates in saveClient");
    }

    /**
     * Variant for a client id and a collection. A null collection only deletes.
     */
    void saveClientSubscriptions(long cid, Collection subs)
            throws EDatabaseException, ClassCastException, IOException {
        if (DEBUG)
            debug("call into saveClientSubscriptions");
        // Delete all subscriptions of the client before saving them again.
        delClientSubscriptions(cid);

        // Each element must be a BrokerSubscription, or a ClassCastException escapes.
        if (subs != null) {
            Iterator iter = subs.iterator();
            while (iter.hasNext()) {
                if (DEBUG)
                    debug("enumeration of subscriptions in progress in saveClientSubscriptions");

                BrokerSubscription subscription = (BrokerSubscription) iter
                        .next();

                saveSubscription(subscription);
            }
        }

        if (DEBUG)
            debug("able to run subscription updates in saveClientSubscriptions");
    }

    /**
     * Unpacks the subscription's label, selector and clock fields in the order saveSubscription
     * expects.
     */
    void saveDBSubscription(DBSubscription sub) throws EDatabaseException,
            IOException {
        saveSubscription(sub.getClient(), sub.getLabel().isPersistent(), sub
                .getSubject(), sub.getLabel().getExpiration(), sub.getTTE(), sub
                .getLabel().isGuaranteed(), sub.getSelectorStrs(), sub
                .getSelectorAtBroker(), sub.getUnfiltered(), sub
                .getVirtualClock(), sub.getCreationTime(), sub
                .getPreviousBrokerCID(), sub.getRestoreToBrokerCID(), sub
                .getDurableStrictMessageOrder(), sub.getInDoubtProxies());
    }

    void saveSubscription(BrokerSubscription sub) throws EDatabaseException,
            IOException {
        saveSubscription(sub.getClient().getId(), sub.getLabel()
                .isPersistent(), sub.getSubject(), sub.getLabel()
                .getExpiration(), sub.getTTE(), sub.getLabel().isGuaranteed(),
                sub.getSelectorStrings(), sub.getSelectorAtBroker(), sub
                        .getUnfiltered(), sub.getVirtualClock(), sub.getCreationTime(),
                sub.getPreviousBrokerCID(), sub.getRestoreToBrokerCID(), sub
                        .getDurableStrictMessageOrder(), sub.getInDoubtProxies());
    }

    void saveSubscription(long cid, boolean isPersistent, ISubject subject,
            Date expireTime, long tte, boolean isGuaranteed,
            String[] selectorStrs, boolean isSelectorAtBroker,
            boolean unfiltered, GSVirtualClock virtualClock,
            long creationTime, long previousBrokerCID,
            long restoreToBrokerCID, boolean isSMOEnabled,
            HashSet inDoubtProxies) throws EDatabaseException, IOException {

        // Only persistent subscriptions reach the database. A non-persistent one is silently
        // skipped.
        if (isPersistent) // do not save nondurable subscriptions
            m_regDBQ.saveClientSubscription(cid, subject, expireTime, tte,
                    isGuaranteed, selectorStrs, isSelectorAtBroker, unfiltered,
                    virtualClock, creationTime, previousBrokerCID,
                    restoreToBrokerCID, isSMOEnabled, inDoubtProxies);
    }

    void saveClient(IClientContext client) throws EDatabaseException,
            IOException {
        saveClient(client, true);// save subscriptions too
    }

    /**
     * Saves the client row and marks the id as present in memory at once, unlike deletes, which
     * wait for commit. With saveSubs true, the stored subscriptions are also replaced. Any
     * database error is rethrown as a new EDatabaseException with the STR057 message.
     */
    void saveClient(IClientContext client, boolean saveSubs)
            throws EDatabaseException, IOException {
        if (DEBUG)
            debug("call into saveClient, client is " + client);
        try {
            // The client's security context, interbroker flag and last connected time are stored
            // with its id.
            m_regDBQ.saveClient(client.getId(), client.isInterbroker(), client
                    .getCSC(), client.getLastConnectedTime());

            Long cidL = new Long(client.getId());
            // containsKey guards against adding the same id twice.
            synchronized (m_clientIdsInDb) {
                if (!m_clientIdsInDb.containsKey(cidL)) // dont double-account
                    m_clientIdsInDb.put(cidL, cidL);
            }

            if (saveSubs)
                saveClientSubscriptions(client);
        } catch (EDatabaseException e) {
            // The caller sees only the STR057 text; the original exception object is not passed
            // on.
            throw new EDatabaseException(prAccessor.getString("STR057"));
        }
    }

    void saveClient(IClientContext client, Collection subs)
            throws EDatabaseException, IOException {
        if (DEBUG)
            debug("call into saveClient, client is " + client);
        try {
            m_regDBQ.saveClient(client.getId(), client.isInterbroker(), client
                    .getCSC(), client.getLastConnectedTime());

            Long cidL = new Long(client.getId());
            synchronized (m_clientIdsInDb) {
                if (!m_clientIdsInDb.containsKey(cidL)) // dont double-account
                    m_clientIdsInDb.put(cidL, cidL);
            }

            saveClientSubscriptions(client.getId(), subs);
        } catch (EDatabaseException e) {
            throw new EDatabaseException(prAccessor.getString("STR057"));
        }
    }

    /**
     * Deletes the subscriptions, then the client row, in the current registry transaction. The id
     * is queued as a pending delete, so isClientInDb keeps returning true until commitRegTran.
     */
    void delClient(long client_id) throws EDatabaseException {
        if (DEBUG)
            debug("call into delClient");

        m_regDBQ.deleteClientSubscriptions(client_id);
        m_regDBQ.deleteClient(client_id);

        Long cidL = new Long(client_id);
        synchronized (m_clientIdsInDb) {
            // Queued under the client set's monitor, the same one commit and rollback use.
            m_volatileCRegDeletes.addElement(cidL);
        }
    }

    LongHashTable getUndelClientsByMsg(Long tracking)
            throws EDatabaseException {
        return m_pubSubDBQ.getUndelClientsByMsg(tracking);
    }

    /**
     * Loads every stored client and adds each id to the in-memory set, so isClientInDb reflects
     * the registry after startup.
     */
    LongHashTable getAllClientAttributes() throws EDatabaseException {
        if (DEBUG)
            debug("call into getAllClientAttributes");

        LongHashTable ht = m_regDBQ.getAllClients();

        // populate clientIdsInDb[]
        Enumeration enu = ht.keys();
        // Ids already present are left as they are.
        while (enu.hasMoreElements()) {
            Long cidL = (Long) enu.nextElement();
            if (!m_clientIdsInDb.containsKey(cidL))
                m_clientIdsInDb.put(cidL, cidL);
        }

        if (DEBUG1)
            debug("getAllClientAttributes added to m_clientIdsInDb ct= "
                    + ht.size());

        return ht;
    }

    Vector getClientSubscriptions(long cid) throws EDatabaseException {
        if (DEBUG)
            debug("call into getClientSubscriptions");
        return m_regDBQ.getClientSubscriptions(cid);
    }

    Vector getSubscriptions() throws EDatabaseException {
        if (DEBUG)
            debug("call into getSubscriptions");
        return m_regDBQ.getAllClientSubscriptions();
    }

    SyncpointLoc getSyncPtLoc() throws EDatabaseException {
        if (DEBUG)
            debug("call into getSyncPtLoc");

        SyncpointLoc l_syncpoint = m_regDBQ.getSyncPtLoc();

        if (DEBUG)
            debug("about to return l_syncpoint: " + l_syncpoint);

        return l_syncpoint;
    }

    void writeSyncPtLoc(SyncpointLoc spl) throws EDatabaseException {
        if (DEBUG)
            debug("call into writeSyncPtLoc");

        m_regDBQ.setSyncPtLoc(spl);
    }

    /**
     * Returns the stored security mode byte as-is.
     */
    byte getSecurityMode() throws EDatabaseException {
        if (DEBUG)
            debug("call into getSecurityMode");

        byte m_secattr = m_regDBQ.getSecurityMode();

        if (DEBUG)
            debug("After getSecurityMode m_secattr is: " + m_secattr);

        return m_secattr;
    }

    /**
     * Returns the last known Broker state, an index into BrokerStatus.State.
     * 
     * @return int
     */
    public int getBrokerLastKnownState() throws EDatabaseException {
        // The stored value is used as an index into BrokerStatus.State in the debug message.
        if (DEBUG)
            debug("call into getBrokerLastKnownState");

        int state = m_regDBQ.getBrokerLastKnownState();

        if (DEBUG)
            debug("Broker last known state is " + BrokerStatus.State[state]);

        return state;
    }

    /**
     * Sets the Broker state, an index into BrokerStatus.State.
     */
    public void setBrokerLastKnownState(int state) throws EDatabaseException {
        if (DEBUG)
            debug("call into setBrokerLastKnownState");

        m_regDBQ.setBrokerLastKnownState(state);

        if (DEBUG)
            debug("Broker last known state is " + BrokerStatus.State[state]);
    }

    int getPeakMsgCount() {
        if (DEBUG)
            debug("call into getPeakMsgCount");

        return m_PeakMsgCount;
    }

    /**
     * Resets the peak to the current database count, which getMsgCount also writes into the
     * current count.
     */
    void resetPeakMsgCount() throws EDatabaseException {
        if (DEBUG)
            debug("call into resetPeakMsgCount");

        int msgCount = getMsgCount();

        m_PeakMsgCount = msgCount;
    }

    /**
     * Parameter types of delMsgs(long), kept as a public Class array next to it.
     */
    public static final Class[] s_delMsgsParams = { long.class };

    /**
     * Deletes every undelivered association of a client and returns how many rows went. The
     * pending size drops by 87 per row, and the count feeds the cleaner threshold; message rows
     * themselves are left for the cleaner.
     */
    public int delMsgs(long clientID) throws EDatabaseException {

        long strt = 0;

        if (DEBUG1) {
            debug("call into delMsgs(long clientID), client_id is "
                    + clientID);
            strt = System.currentTimeMillis();
        }
        // delete all message associations of the client
        int del_count = m_pubSubDBQ.delUndelMsgsCidTx(clientID);

        if (DEBUG1) {
            long time = (System.currentTimeMillis() - strt + 500) / 1000;

            if (del_count > 0)
                debug("delMsgs: deleted all msgs for client " + clientID
                        + " ct= " + del_count + " msgs; time(secs)= "
                        + time);
        }

        // For example, 12 deleted rows subtract 1044 from the pending size.
        updateVolatileTopicDBSize(-(del_count * (87)));

        updateMsgDeleteCount(del_count);

        return del_count;
    }

    /**
     * Deletes up to batchsize associations of a client, using messageId as the bound, with the
     * same size and cleaner accounting as delMsgs(long).
     */
    int delMsgs(long clientID, long messageId, int batchsize)
            throws EDatabaseException {
        if (DEBUG)
            debug("call into delMsgs, client_id is " + clientID);

        long strt = 0;

        if (DEBUG1)
            strt = System.currentTimeMillis();

        // delete a batch of message associations of the client
        int del_count = m_pubSubDBQ.delUndelMsgsCidTx(clientID, messageId,
                batchsize);

        if (DEBUG1) {
            long time = (System.currentTimeMillis() - strt + 500) / 1000;

            if (del_count > 0 && del_count != batchsize)
                debug("DelMsgs: deleted msgs for client " + clientID
                        + " maxMsgId= " + messageId + " ct= " + del_count
                        + " msgs; time(secs)= " + time);
        }

        updateVolatileTopicDBSize(-(del_count * (87)));

        if (DEBUG)
            debug("delMsgs, deleted " + del_count
                    + " messages for client_id " + clientID);

        updateMsgDeleteCount(del_count);

        return del_count;
    }

    /**
     * Clears the whole client registry in one transaction. On success the commit wipes the
     * in-memory client set; on failure a rollback is tried, its own error ignored, and the
     * original exception rethrown. The lock is released in every case.
     */
    public void deleteClientRegistryDbData() throws EDatabaseException {
        beginRegDBTran();

        try {
            m_regDBQ.clearClientRegistryDbData();

            // true makes commitRegTran empty both m_clientIdsInDb and the pending deletes.
            commitRegTran(true);// clearAllCids
        } catch (progress.message.db.EDatabaseException ex) {
            try {
                // A rollback error is swallowed so the caller sees the first failure.
                rollbackRegTran();
            } catch (EDatabaseException exc) {
            }
            throw ex;
        } finally {
            releaseRegDBTran();
        }
    }

    /**
     * Deletes each remote broker row by the cid found in element 0 of its Object[] record. No lock
     * or commit is taken here.
     */
    public void deleteRBRegistryDbData() throws EDatabaseException {
        Vector rbs = m_routingDBQ.getRemoteBrokers();

        Enumeration enu = rbs.elements();
        while (enu.hasMoreElements()) {
            // Each record is an Object[] whose first slot holds the broker's cid as a Long.
            Object[] rb = (Object[]) enu.nextElement();
            long cid = ((Long) rb[0]).longValue();

            m_routingDBQ.deleteRemoteBroker(cid);
        }
    }

    /**
     * Reads all routes, then, under the routing lock, deletes each by node, global and broker name
     * and commits once. The lock is released even on failure.
     */
    public void deleteRouteInfoDbData() throws EDatabaseException {
        Vector routes = m_routingDBQ.getRoutes();

        Enumeration enu = routes.elements();
        // The routes were read before this lock was taken, so routes added in between are not
        // deleted.
        m_routingDBQ.acquireLock();
        try {
            while (enu.hasMoreElements()) {
                RouteInfo route = (RouteInfo) enu.nextElement();

                m_routingDBQ.deleteRoutesByNodeGlobalBrokerTx(route
                        .getNodeName(), route.getGlobalName(), route
                        .getBrokerName());
            }

            m_routingDBQ.commit();
        } finally {
            m_routingDBQ.releaseLock();
        }
    }

    // Delete undelivered messages belonging to unregistered clients,
    // non-durable subscribers or xonce durables.
    void deleteNonDurableUndelMsgs(long maxMessageId) throws EDatabaseException {
        // A null result means no client has undelivered messages, so nothing is started.
        Vector allUndelClients = m_pubSubDBQ.getAllUndelClients();
        if (allUndelClients == null)
            return;
        for (int ii = 0; ii < allUndelClients.size(); ++ii) {
            long clientId = ((Long) allUndelClients.elementAt(ii)).longValue();
            IClientContext cc = null;
            try {
                cc = AgentRegistrar.getAgentRegistrar().getClient(clientId);
            } catch (EClientNotRegistered ecne) {
                cc = null;
            }

            // Deletion starts for clients not registered, or for non-durable subscribers that are
            // either flow-to-disk capable or XOnce. cc may be null here and is passed on as null
            // with the id.
            if (cc == null
                    || (SessionConfig.isNonDurableSubscriber(cc.getAppid())
                            && (SessionConfig.isFlowToDiskSupported(cc
                                    .getAppid()) || cc.isXOnce()))) {
                if (checkDebugFlags(64))
                    debug("Deleting all msgs in db for " + cc + " cid= "
                            + clientId);
                // Hands the client to the delete subscription manager with maxMessageId as the
                // upper bound, instead of deleting inline.
                AgentRegistrar
                        .getAgentRegistrar()
                        .getDeleteSubscriptionManager()
                        .beginDeleteSubscription(cc, clientId,
                                maxMessageId, true, true);
            }
        }// end for loop

    }

    /**
     * @return long
     * @exception EDatabaseException
     */
    long getLastConnectionID() throws EDatabaseException {
        if (DEBUG)
            debug("entering getLastConnectionIDd");

        long id = m_regDBQ.getLastConnectionID();

        if (DEBUG)
            debug("Last JMS connection id = " + id);

        return id;
    }

    /**
     * @param id
     *            long
     * @exception EDatabaseException
     */
    void setLastConnectionID(long id) throws EDatabaseException {
        if (DEBUG)
            debug("Saving last JMS connection ID = " + id);

        m_regDBQ.setLastConnectionID(id);

        if (DEBUG)
            debug("leaving setLastConnectionID");
    }

    /**
     * Plain holder of a queue's name, flags, thresholds and maximum size.
     */
    public static class QueueAttributes {
        public String name;

        public boolean exclusive;

        public boolean global;

        // query threshold
        public int saveThreshold;

        public int retrieveThreshold;

        public int maxQSize;

        public boolean clustered;
    }

    /**
     * Count and total size of saved messages. trimMessages reads count as the number of rows
     * removed.
     */
    public static class SavedMsgStats {
        public long size;

        public long count;
    }

    /**
     * One undelivered association between a client and a message, carrying its delivery fields.
     * saveUndelMessagesTx writes lists of these back.
     */
    public static final class ClientDeliveryInfo {

        public long cid;

        public boolean redelivered;

        public long seqno;

        public Date expiration;

        public Date timestamp;

        public long messageid;

        public int size;

        public boolean fromRemote;

        public boolean persistent;

        public Collection undelSubjectIds;

        /**
         * Two infos are equal when cid, redelivered, seqno, messageid, subject ids, timestamp and
         * expiration all match; size, fromRemote and persistent are ignored. Nulls match only
         * nulls for the subject ids, timestamp and expiration.
         */
        public boolean equals(ClientDeliveryInfo value) {
            if (cid != value.cid || redelivered != value.redelivered
                    || seqno != value.seqno || messageid != value.messageid) {
                return false;
            }

            if (undelSubjectIds != null) {
                if (!undelSubjectIds.equals(value.undelSubjectIds)) {
                    return false;
                }
            } else if (value.undelSubjectIds != null) {
                return false;
            }

            // Timestamps must both be null or be equal Dates.
            if (timestamp != null && value.timestamp != null) {
                if (!timestamp.equals(value.timestamp)) {
                    return false;
                }
            } else if (timestamp == null && value.timestamp != null) {
                return false;
            } else if (timestamp != null && value.timestamp == null) {
                return false;
            }

            // Both expirations null counts as equal. If only this one is null it is unequal, and
            // otherwise Date.equals decides, which returns false for a null argument.
            if (expiration == null && value.expiration == null) {
                return true;
            } else if (expiration == null) {
                return false;
            }

            return expiration.equals(value.expiration);
        }

        /**
         * Any non-ClientDeliveryInfo, null included, is unequal.
         */
        public boolean equals(Object value) {
            if (value instanceof ClientDeliveryInfo) {
                ClientDeliveryInfo val = (ClientDeliveryInfo) value;
                return equals(val);
            }
            return false;
        }

        public String toString() {
            return "ClientDeliveryInfo[CID:" + cid + ", RDLV:" + redelivered
                    + ", mid:" + messageid + ", sids:" + undelSubjectIds + "]";
        }
    }

    /**
     * Groups delivery infos by message id, from Long to an ArrayList, so expiry can delete per
     * message and then notify per client.
     */
    public static final class MessageIDClientDeliveryInfo {
        HashMap m_table = new HashMap();

        /**
         * The first association for an id creates its list; later ones append, and duplicates are
         * kept.
         */
        public void addAssociation(Long message_id, ClientDeliveryInfo info) {
            ArrayList cdiList = (ArrayList) m_table.get(message_id);
            if (cdiList == null) {
                cdiList = new ArrayList();
                m_table.put(message_id, cdiList);
            }

            cdiList.add(info);
        }

        /**
         * Tells each registered client's tracker that its copy of the message was deleted, using
         * the size stored on that association. It returns the number of associations listed for
         * the id, or 0 for an unknown id. A frozen counter throws EOperationCancelled partway
         * through the list.
         */
        public int updateCCSizeInfo(Long message_id)
                throws EOperationCancelled {
            ArrayList cdiList = (ArrayList) m_table.get(message_id);
            if (cdiList == null)
                return 0;

            int size = cdiList.size();
            int result = 0;

            if (size > 0) {
                for (int count = 0; count < size; count++) {
                    ClientDeliveryInfo info = (ClientDeliveryInfo) cdiList.get(count);
                    long cid = info.cid;
                    int messageSize = info.size;

                    ICCSizeTracker tracker = null;

                    try {
                        tracker = AgentRegistrar.getAgentRegistrar().getClient(
                                cid).getCCSizeTracker();
                    } catch (EClientNotRegistered e) {
                        // We will not count messages for non
                        // existing clients
                        // If the client just disconnected the tracker will
                        // be unregistered which counts as a removal of all
                        // the messages.
                    }

                    if (tracker != null) {
                        try {
                            tracker.messageDeleted(messageSize,
                                    info.messageid);
                        } catch (ECounterFrozenException e) {
                            throw new EOperationCancelled();
                        }
                    }

                    // Counts every association, including those whose client is gone.
                    result++;
                }
            }

            return result;
        }

        /**
         * Tells each registered client to clear every expired message id listed for it;
         * unregistered clients are skipped.
         */
        public void expireCCMsgs() {
            AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();

            Iterator it = m_table.keySet().iterator();
            while (it.hasNext()) {
                Long midL = (Long) it.next();
                ArrayList cdiList = (ArrayList) m_table.get(midL);
                if (cdiList == null)
                    continue;

                Iterator cdiIt = cdiList.iterator();
                while (cdiIt.hasNext()) {
                    ClientDeliveryInfo info = (ClientDeliveryInfo) cdiIt.next();
                    long cid = info.cid;

                    IClientContext cc = null;
                    try {
                        cc = reg.getClient(cid);
                    } catch (EClientNotRegistered ecnr) {
                        continue;
                    }

                    cc.clearDbExpiredMsg(midL);
                }
            }
        }

        /**
         * Returns a new Vector of the map's keys, in HashMap order, which is not sorted by id.
         */
        public Vector getMsgIds() {
            Vector vec = new Vector();
            Iterator it = m_table.keySet().iterator();
            while (it.hasNext())
                vec.addElement(it.next());

            return vec;
        }
    }

    /**
     * Message id, sequence number, size and timestamp for one message found by its JMS message id.
     */
    public static final class MgramInfo {
        public long m_messageId;

        public long m_sequenceNumber;

        public int m_size;

        public Date m_timestamp;

        /**
         * The constructor takes sequence number before message id, the reverse of the field order.
         */
        public MgramInfo(long sequenceNumber, long messageId, int size,
                Date timestamp) {
            m_messageId = messageId;

            m_sequenceNumber = sequenceNumber;

            m_size = size;

            m_timestamp = timestamp;
        }
    }

    /**
     * Result of a count-and-size query over a client's messages in an id range.
     */
    public static final class CountSizeUpdateInfo {
        public int m_count;

        public long m_size;

        // true if all messages restored, so no additional
        // restore ops are needed.
        public boolean m_allMessagesRestored;

        public long m_maxMessageID;

        /**
         * Size comes first and count second, the reverse of the field order.
         */
        public CountSizeUpdateInfo(long size, int count,
                boolean allMessagesRestored, long maxMessageId) {
            m_size = size;

            m_count = count;

            m_allMessagesRestored = allMessagesRestored;

            m_maxMessageID = maxMessageId;
        }
    }

    /**
     * Static counters and the cid-to-expired-ids map used by the batch cleaner. Being static, they
     * are shared across passes; reset runs at the start of each pass and endBatch after each
     * batch.
     */
    static final class DbCleanerInfo {
        static long numUndelExpiredBatch;

        static long numUndelExpiredTotal;

        static long numDeletedBatch;

        static long numDeletedTotal;

        static long numBatch;

        // hashtable of cid-mid associations
        static HashMap expiredMsgs;

        /**
         * Moves batch counts into the totals and starts a new map. For example, a batch that
         * deleted 3 messages and expired 5 associations adds 3 and 5 to the totals, then both
         * batch counts return to 0.
         */
        static void endBatch() {
            numBatch++;

            numDeletedTotal += numDeletedBatch;
            numUndelExpiredTotal += numUndelExpiredBatch;

            numDeletedBatch = 0;
            numUndelExpiredBatch = 0;

            expiredMsgs = new HashMap();
        }

        /**
         * Zeroes every counter and replaces the map, ready for a new pass.
         */
        static void reset() {
            numBatch = 0;

            numUndelExpiredBatch = 0;
            numUndelExpiredTotal = 0;

            numDeletedBatch = 0;
            numDeletedTotal = 0;

            expiredMsgs = new HashMap();
        }
    }

    /**
     * Stored attributes of one registered client, with the security context kept as serialized
     * bytes.
     */
    public static class ClientAttributes {
        public String userId;

        public String appId;

        public long lastConnectedTime;

        public long cid;

        // client security context
        public byte[] csc;

        public boolean isInterbroker;

        /**
         * Rebuilds the security context from the stored csc bytes through a stream over them.
         */
        ClientSecurityContext unserializeCsc() throws IOException {
            ByteBufferInputStream bis = new ByteBufferInputStream(csc);
            return ClientSecurityContext
                    .unserialize((InputStream) bis);
        }

        public String toString() {
            return "ClientAttributes [cid:" + cid + ",uid:" + userId
                    + ",aid:" + appId + ",IB:" + isInterbroker + ",LastConnectedTime:"
                    + lastConnectedTime + "]";
        }
    }

    public long getLogTime() throws EDatabaseException {
        if (DEBUG)
            debug("entering getLogTime");
        long lt = m_regDBQ.getLogTime();
        if (DEBUG)
            debug("leaving getLogTime");
        return lt;
    }

    /**
     * Return the list of metric info objects
     */
    public static List getMetricsInfo() {
        if (Config.DEBUG)
            BrokerComponent.getComponentContext().logMessage(
                    "BrokerDatabase - getMetricsInfo ", 3);

        // Only one metric is described: the topic store size, in bytes.
        ArrayList infos = new ArrayList();

        infos.add(MetricsFactory.createMetricInfo(
                BROKER_BYTES_TOPIC_DB_SIZE_METRIC,
                (short) 0,
                "Total size in bytes of topic message store.", null, false,
                true, true, false,
                BROKER_BYTES_TOPIC_DB_SIZE_METRIC_UNITS));

        return infos;
    }

    /**
     * Enable a list of metrics
     */
    public static synchronized void enableMetrics(
            IMetricsRegistrar metricsRegistrar, IMetricIdentity[] ids) {
        for (int i = 0; i < ids.length; i++) {
            // Ids other than the topic size metric are ignored.
            if (ids[i].equals(BROKER_BYTES_TOPIC_DB_SIZE_METRIC)) {
                if (Config.DEBUG)
                    BrokerComponent.getComponentContext().logMessage(
                            "BrokerDatabase: enabling metric "
                                    + BROKER_BYTES_TOPIC_DB_SIZE_METRIC, 3);

                // The statistic is created and registered only once; enabling again while it
                // exists does nothing.
                if (m_totalTopicDBSizeStat == null) {
                    IStatisticProvider[] topicDBSizeProviders = new IStatisticProvider[] { new IStatisticProvider() {
                        // Samples the committed total only; amounts still pending commit are not
                        // included.
                        public void updateStatistic(ISampledStatistic statistic) {
                            statistic.updateValue(m_totalTopicDBSize);
                        }

                        public void resetStatistic(ISampledStatistic statistic) {
                            // nothing to reset for a sampled statistic
                        }
                    } };

                    m_totalTopicDBSizeStat = StatisticsFactory
                            .createStatistic((short) 0, false,
                                    topicDBSizeProviders, (short) 0);
                    metricsRegistrar.registerMetric(
                            BROKER_BYTES_TOPIC_DB_SIZE_METRIC,
                            m_totalTopicDBSizeStat);
                }
            }
        }
    }

    /**
     * Disable a list of metrics
     */
    public static synchronized void disableMetrics(
            IMetricsRegistrar metricsRegistrar, IMetricIdentity[] ids) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].equals(BROKER_BYTES_TOPIC_DB_SIZE_METRIC)) {
                if (Config.DEBUG)
                    BrokerComponent
                            .getComponentContext()
                            .logMessage(
                                    "BrokerDatabase: Disabling metric "
                                            + BROKER_BYTES_TOPIC_DB_SIZE_METRIC,
                                    3);

                // Unregisters the metric and clears the field, so a later enable builds a new
                // statistic.
                metricsRegistrar.unregisterMetric(ids[i]);
                m_totalTopicDBSizeStat = null;
            }
        }
    }

    /**
     * Adds to the topic db size that is waiting for commit.
     */
    private static void updateVolatileTopicDBSize(long value) {
        if (Config.DEBUG)
            BrokerComponent
                    .getComponentContext()
                    .logMessage(
                            "Updating total durable size = "
                                    + m_volatileTopicDBSize + " update = "
                                    + value, 3);

        // Under the size lock, because savers, cleaners and commits all adjust the same static
        // pending value.
        synchronized (m_totalTopicDBSizeSyncObj) {
            m_volatileTopicDBSize += value;
        }
    }

    /**
     * Each TTE message adds a weight of 1, whatever its expiry time, and may start the cleaner.
     */
    private void expireMsgCounter(long time_to_expire) {
        synchronized (this) {
            int weight = 1;

            exp_msg_added += weight;
        }

        checkStartCleaner();
    }

    // triggers the cleaner thread if needed
    // this function is called both from run() when a cleanup is completed
    // and from the other methods which may trigger the cleaner
    // this method will exit if cleanup thread is already running.
    // triggers the cleanup thread if above conditions are met

    private final void checkStartCleaner() {
        // No force and no size override, so only the thresholds and the configured size limit
        // decide.
        checkStartCleaner(false, false);
    }

    /**
     * force true runs the cleaner regardless of counters and size, subject to the shutdown and
     * running-cleaner gate.
     */
    private final void checkStartCleaner(boolean force) {
        checkStartCleaner(force, false);
    }

    /**
     * Decides whether to start a pass. force runs it outright. Otherwise either counter reaching
     * its threshold runs it. Below both thresholds, it runs only when the topic store is over its
     * size limit and some associations were deleted since the last pass. For example, with
     * thresholds 1000 and 1000, counters 10 and 50, and the store over its limit, it runs; with 0
     * deletions it does not.
     */
    private final void checkStartCleaner(boolean force, boolean forceDbSize) {
        boolean startCleanerBasedOnDbSize = false;
        long dbSize = 0;

        if (!force) {
            // Set by hasRoomForMgramNL, which bypasses the configured-limit test.
            if (forceDbSize) // no NL cfg checks
            {
                startCleanerBasedOnDbSize = true;
                dbSize = m_totalTopicDBSize;
            } else if (Config.MAX_TOPIC_DB_SIZE > 0) {
                // The limit is configured in megabytes. For example, 100 becomes 100 * 1024 * 1024
                // = 104857600 bytes.
                long maxTopicDBSize = (Config.MAX_TOPIC_DB_SIZE * 1024L * 1024L);

                synchronized (m_totalTopicDBSizeSyncObj) {
                    if (m_totalTopicDBSize > maxTopicDBSize) {
                        startCleanerBasedOnDbSize = true;
                        dbSize = m_totalTopicDBSize;
                    }
                }
            }
        }

        synchronized (this) {
            // Nothing starts during exit or shutdown, or while m_okToRunCleaner is false, which is
            // the case while a pass runs and before startCleaner.
            if (!Broker.exiting && !Broker.isInShutdown() && m_okToRunCleaner) {
                // set runCl to true if we need to run the cleanup thread

                boolean runCl = false;

                // Forced runs ignore both counters and the size test.
                if (force) {
                    if (DEBUG1)
                        debug("Message cleanup activated. force=true; exp_msg_added= "
                                + exp_msg_added
                                + " msgs_assoc_deleted= "
                                + msgs_assoc_deleted);

                    runCl = true;
                } else if (exp_msg_added < exp_till_cleanup
                        && msgs_assoc_deleted < msgs_till_msg_cleanup) {
                    // Without deletions since the last pass there is nothing new to purge, so
                    // being over the size limit alone does not start it.
                    if (msgs_assoc_deleted > 0 && startCleanerBasedOnDbSize) {
                        if (DEBUG1)
                            debug("Message cleanup activated. startCleanerBasedOnDbSize; size= "
                                    + dbSize
                                    + " exp_msg_added= "
                                    + exp_msg_added
                                    + " msgs_assoc_deleted= "
                                    + msgs_assoc_deleted);
                        // If the Database size has reached a
                        // critical level, we must run the Cleaner
                        // Only, if there are associations deleted
                        // since the last cleanup (otherwise no point).

                        runCl = true;
                    }
                } else {
                    if (DEBUG1)
                        debug("Message cleanup activated. exp_msg_added= "
                                + exp_msg_added
                                + " msgs_assoc_deleted= "
                                + msgs_assoc_deleted);

                    // if the number of expiring messages is too high
                    // trigger the cleanup
                    // Or if the number of Assocs has exceeded the limit,
                    // trigger the cleanup
                    runCl = true;
                }

                if (runCl)
                    runCleaner();
            }
        }
    }

    /**
     * Starts a DbCleaner thread on this object. The gate is cleared before the start, so
     * checkStartCleaner cannot launch a second pass until run() reopens it. Both counters are
     * zeroed after the start, so work arriving during the pass counts toward the next one.
     */
    public synchronized void runCleaner() {
        // The thread will make one pass through
        // the messages to check for expired messages and unreferenced
        // messages. Those expired and unreferenced messages
        // will be purged from the DB in one pass.

        Thread cleanupThread = new Thread(this, "DbCleaner");
        // Cleared while this monitor is held, the same one checkStartCleaner uses, so the check
        // and the launch cannot race.
        m_okToRunCleaner = false;

        cleanupThread.start();

        // Zeroing here, not in run(), means deletions during the pass still count toward the next
        // trigger.
        msgs_assoc_deleted = 0;
        exp_msg_added = 0;
    }

    /**
     * Opens the cleaner gate and checks at once. Because the constructor preset both counters to
     * their thresholds, the first call starts a pass.
     */
    void startCleaner() {
        synchronized (this) {
            m_okToRunCleaner = true;
        }
        checkStartCleaner();
    }

    /**
     * Seeds the in-memory state from the database. The startup max id is the largest of the
     * point-to-point max, the pub/sub counters max and the undelivered-table max. The pending size
     * is loaded from the stored topic size and folded into the total. The sequence counter starts
     * at 0 for a new database or is read back, and the deleted-id mark starts at -1.
     */
    private void setInitialValues() throws EDatabaseException {
        if (DEBUG1)
            debug("setInitialValues starting");

        long start = System.currentTimeMillis();

        // A null result leaves m_StartupMaxIdUsed at its default 0.
        Long ptpMax = m_ptpDBQ.getMaxAddedMessageId();
        if (ptpMax != null)
            m_StartupMaxIdUsed = ptpMax.longValue();
        long time = System.currentTimeMillis() - start;
        if (DEBUG1)
            debug("setInitialValues: got max ptp msgId; value= "
                    + ptpMax + ", secs= " + (time / 1000));

        start = System.currentTimeMillis();
        // Each later source only raises the startup max. For example, with 40 from point-to-point,
        // 55 from counters and 52 from the undelivered table, the result is 55.
        Long lmax = m_pubSubDBQ.getMaxIDFromCounters();
        time = System.currentTimeMillis() - start;

        long lvalue = 0;
        if (lmax != null) {
            lvalue = lmax.longValue();
            if (lvalue > m_StartupMaxIdUsed)
                m_StartupMaxIdUsed = lvalue;
        }

        if (DEBUG1)
            debug("setInitialValues: got max values in Messages; value= "
                    + lvalue + ", secs= " + (time / 1000));

        start = System.currentTimeMillis();
        // The undelivered table is checked too, since it can hold ids above the counters.
        Long umax = m_pubSubDBQ.getMaxValueInUndelMsgs();
        time = System.currentTimeMillis() - start;

        lvalue = 0;
        if (umax != null) {
            lvalue = umax.longValue();
            if (lvalue > m_StartupMaxIdUsed)
                m_StartupMaxIdUsed = lvalue;
        }

        if (DEBUG1)
            debug("setInitialValues: got max values in UndelMsgs; value= "
                    + lvalue + ", secs= " + (time / 1000));

        // Pub/sub max starts at the combined startup max, not only the pub/sub values.
        updateMaxAddedMessageId(m_StartupMaxIdUsed);

        // No point-to-point max means -1, which any real id will exceed.
        if (ptpMax != null)
            updateMaxAddedQueueMessageId(ptpMax.longValue());
        else
            updateMaxAddedQueueMessageId(-1);

        // Loaded into the pending field so the fold below moves it into the committed total.
        m_volatileTopicDBSize = m_pubSubDBQ.getTopicDBSize();

        if (DEBUG1)
            debug("Initial durable size (read from db): "
                    + m_volatileTopicDBSize);

        // Folds the stored size into the total and checks for waiting publishers.
        updateTopicDBSizeStat(false);

        // Retrieve the values of the last used startup number
        // from the DB, we will use them as beginning points
        // for our new startup

        start = System.currentTimeMillis();

        // A startup max of 0 is read as a new database with no ids anywhere.
        if (m_StartupMaxIdUsed == 0) { // Broker first start, new database

            // Writes seqno 0, the total just loaded and max id 0 outside any transaction.
            m_pubSubDBQ.updateCounters(0, m_totalTopicDBSize, 0);

            m_sequenceNumber = 0;

            m_lastUpdatedSeqNo = m_sequenceNumber;

            m_StartupMaxSeqNoUsed = m_sequenceNumber;

        } else { // Database exists and was used before

            // An existing database resumes from its stored sequence counter, so new numbers
            // continue above it.
            m_sequenceNumber = m_pubSubDBQ.getSeqnoCounter();

            m_lastUpdatedSeqNo = m_sequenceNumber;

            m_StartupMaxSeqNoUsed = m_sequenceNumber;
        }

        // Until the cleaner records a deletion, addMessage's re-save branch needs a tracking at or
        // below -1.
        m_maxDeletedMessageId = -1;

        time = System.currentTimeMillis() - start;
        if (DEBUG1)
            debug("setInitialValues: got max sequenceNumber; secs= "
                    + (time / 1000));
    }

    /**
     * After failover, the startup markers become the current sequence number and the larger of the
     * pub/sub and queue max ids.
     */
    public void setFailoverInitialValues() {
        m_StartupMaxSeqNoUsed = m_sequenceNumber;

        m_StartupMaxIdUsed = Math.max(m_maxAddedMessageId,
                m_maxAddedQueueMessageId);
    }

    /**
     * Writes sequence number, committed plus pending size, and max added id into the open pub/sub
     * transaction, when any of them changed since the last write. For example, total 5000 and
     * pending 211 store 5211; after the commit folds the pending amount, the in-memory total is
     * also 5211.
     */
    private void updateInternalCountersTx() throws EDatabaseException {

        // A nonzero pending size alone forces a write, even when the ids are unchanged.
        if (m_sequenceNumber != m_lastUpdatedSeqNo
                || m_maxAddedMessageId != m_lastUpdatedMessageId
                || m_volatileTopicDBSize != 0) {
            // we must update the counters before commiting for proper
            // restart

            if (DEBUG)
                debug("Updating size: " + m_volatileTopicDBSize + " SeqNo: "
                        + m_sequenceNumber);

            // The stored size includes the pending amount because the commit that follows makes it
            // durable.
            m_pubSubDBQ.updateCountersTx(m_sequenceNumber,
                    (m_totalTopicDBSize + m_volatileTopicDBSize),
                    m_maxAddedMessageId);

            // Recorded only after a successful write, so a failing write is retried on the next
            // commit.
            m_lastUpdatedSeqNo = m_sequenceNumber;
            m_lastUpdatedMessageId = m_maxAddedMessageId;
        }
    }

    /**
     * Writes the queue max id through the point-to-point counters when it moved since the last
     * write.
     */
    private void updateQueueInternalCountersTx() throws EDatabaseException {
        if (m_maxAddedQueueMessageId != m_lastUpdatedQueueMessageId) {
            if (DEBUG)
                debug("Updating Queue MessageId: " + m_maxAddedQueueMessageId);

            m_ptpDBQ.updateCountersTx(m_maxAddedQueueMessageId);

            m_lastUpdatedQueueMessageId = m_maxAddedQueueMessageId;
        }
    }

    // This update is executed outside of any transaction.
    public void updateCounters(long seqNo, long topicDBSize, long messageId)
            throws EDatabaseException {
        if (DEBUG)
            debug("Updating size: " + topicDBSize + " SeqNo: " + seqNo
                    + " MsgId: " + messageId);
        // Writes immediately, outside any transaction, then records the values so the next
        // transactional update can skip them if unchanged.
        m_pubSubDBQ.updateCounters(seqNo, topicDBSize, messageId);
        m_lastUpdatedSeqNo = seqNo;
        m_lastUpdatedMessageId = messageId;
    }

    /**
     * Moves the pending size into the committed total and zeroes it, optionally resets the saver's
     * reserved space, then checks waiting publishers, all under one hold of the size lock.
     * releaseAllPublishersBlockedOnDbSpace takes the same monitor again, which Java allows.
     */
    private void updateTopicDBSizeStat(boolean resetSaverDbSpace) {

        synchronized (m_totalTopicDBSizeSyncObj) {
            m_totalTopicDBSize += m_volatileTopicDBSize;
            m_volatileTopicDBSize = 0;

            // Only commitPubSubTran(true) asks for the saver reset; the registrar must return a
            // saver for it to happen.
            if (resetSaverDbSpace) {
                MsgSaver saver = AgentRegistrar.getAgentRegistrar()
                        .getMsgSaver();

                if (saver != null)
                    saver.resetDbSpace();
            }

            // release blocked publishers
            // after the flush of changes to disk

            releaseAllPublishersBlockedOnDbSpace();
        }
    }

    // check for enough space for a message while holding
    // the java sync lock on m_totalTopicDBSizeSyncObj;

    boolean hasRoomForMgramNL(IMgram msg) {
        // When there is no room, a cleaner check is run that treats the store as over its limit
        // without reading the configured limit again.
        boolean hasRoom = hasRoomForMgram(msg);

        if (!hasRoom)
            // runs the cleaner if there is
            // no room for the message
            // without checking DB size limit thru NL Config
            checkStartCleaner(false, true);

        return hasRoom;
    }

    /**
     * A message fits unless committed size plus the saver's reserved space plus the message's
     * serialized length exceeds the limit. For example, with a 10 MB limit of 10485760, 10400000 +
     * 50000 + 40000 = 10490000 does not fit. A limit of 0 or less always fits.
     */
    boolean hasRoomForMgram(IMgram msg) {
        // get msgSaver db space
        MsgSaver saver = AgentRegistrar.getAgentRegistrar()
                .getMsgSaver();

        long msgSaverDbSpace = 0;
        // The saver's space and the committed total are read under one lock hold, so they are
        // consistent with each other.
        synchronized (m_totalTopicDBSizeSyncObj) {
            if (saver != null)
                msgSaverDbSpace = saver.getDbSpace();

            // get maximum space allotted for the durable message store
            long maxTopicDBSize = (Config.MAX_TOPIC_DB_SIZE * 1024L * 1024L);

            // Returns before any comparison, so no size limit means no flow control.
            if (Config.MAX_TOPIC_DB_SIZE <= 0)
                return true;

            // if the maximum durable message store is smaller than the
            // current durable message store + msgSaver db space + message
            // size to be added,
            // then the durable storage can not accommodate the
            // message we're about to publish
            // else
            // there is still enough room for this message

            if (maxTopicDBSize < m_totalTopicDBSize + msgSaverDbSpace
                    + msg.serializedLength())
                return false;
        }
        return true;
    }

    // aka releaseAllPublishers
    void releaseAllPublishersBlockedOnDbSpace() {

        // Releases every waiting client once the committed total is at or below the resume size,
        // or at once when no limit is configured. The list is then emptied.
        synchronized (m_totalTopicDBSizeSyncObj) {
            if (m_clientsBlockedOnDbSpace.m_count > 0) {
                boolean releaseBlockedPublishers = false;

                // With a limit, release waits for the resume size, which calcResumeTopicDbSize
                // keeps below the limit, so publishers do not bounce at the edge.
                if (Config.MAX_TOPIC_DB_SIZE > 0) {
                    // release blocked publishers once the msg store
                    // db size is down to the resume size

                    long resumeTopicDBSize = calcResumeTopicDbSize();

                    // Equal counts as low enough.
                    if (resumeTopicDBSize >= m_totalTopicDBSize)
                        releaseBlockedPublishers = true;
                } else
                    releaseBlockedPublishers = true;

                if (releaseBlockedPublishers) {
                    int ii = 0;
                    while (ii < m_clientsBlockedOnDbSpace.m_count) {
                        // Each client is released under its own sync object while the size lock is
                        // still held, so the lock order is the size lock, then the client's.
                        IClientContext client = (IClientContext) m_clientsBlockedOnDbSpace.m_data[ii];

                        // get the sync lock before calling
                        // block/releasePublisher
                        synchronized (client.getSyncObj()) {
                            client.getOutQueue()
                                    .dbSpaceReleaseBlockedPublishers();
                            ii++;
                        }
                    }

                    // Resetting the count empties the FastVector without clearing its slots.
                    m_clientsBlockedOnDbSpace.m_count = 0;
                }
            }
        }
    }

    /**
     * Picks the committed size at which waiting publishers resume. For example, a limit of 100 and
     * a threshold of 10 gives 90 MB = 94371840. A limit of 5 and a threshold of 10 gives 4 MB =
     * 4194304. A limit of 1 gives 0, so 90% is used: 943718.
     */
    private long calcResumeTopicDbSize() {
        long resumeTopicDBSize = 0;

        // if the maximum size of message store is greater
        // than set value of Restart Threshold, then
        // the amount of free tablespace should equal
        // to Restart Threshold size.

        if (Config.MAX_TOPIC_DB_SIZE > Config.TOPIC_DB_SIZE_RESTART_THRESHOLD) {
            // The threshold is in megabytes, like the limit, and is subtracted before converting
            // to bytes.
            resumeTopicDBSize = ((Config.MAX_TOPIC_DB_SIZE - Config.TOPIC_DB_SIZE_RESTART_THRESHOLD) * 1024L * 1024L);

        } else {
            // otherwise resume one MB below the maximum size;
            // if that becomes 0, then resume at 90%
            // of the maximum size

            resumeTopicDBSize = ((Config.MAX_TOPIC_DB_SIZE - 1) * 1024L * 1024L);

            // Only a limit of 1 MB reaches here with 0; the long cast drops the fraction.
            if (resumeTopicDBSize == 0)
                resumeTopicDBSize = (long) ((.9) * Config.MAX_TOPIC_DB_SIZE
                        * 1024 * 1024);
        }
        return resumeTopicDBSize;
    }

    // called from client disconnect
    void releaseClientBlockedOnDbSpace(IClientContext client) {
        // Used on client disconnect. The client's publishers are released whatever the store size,
        // and the client is taken out of the waiting list if present.
        synchronized (m_totalTopicDBSizeSyncObj) {
            client.getOutQueue().dbSpaceReleaseBlockedPublishers();

            // indexOf returns -1 when the client was not waiting.
            int clientIndex = m_clientsBlockedOnDbSpace.indexOf(client, 0);

            if (clientIndex > -1)
                m_clientsBlockedOnDbSpace.removeElementAt(clientIndex);
        }
    }

    /**
     * Flow-controls the given clients when committed size plus saver space already exceeds the
     * limit. Unlike hasRoomForMgram, no message size is added. Each client that accepts the flow
     * control joins the waiting list once.
     */
    void blockPublisherOnDbSpace(FastVector clients, PublishLimiter pubLimiter) {

        // get msgSaver db space
        MsgSaver saver = AgentRegistrar.getAgentRegistrar()
                .getMsgSaver();

        long msgSaverDbSpace = 0;
        synchronized (m_totalTopicDBSizeSyncObj) {
            if (saver != null)
                msgSaverDbSpace = saver.getDbSpace();

            // if Broker config for MAX_TOPIC_DB_SIZE is disabled,
            // then don't block
            if (Config.MAX_TOPIC_DB_SIZE <= 0)
                return;

            // get maximum space allotted for the durable message store
            long maxTopicDBSize = Config.MAX_TOPIC_DB_SIZE * 1024L * 1024L;

            // if the maximum durable message store is smaller than the
            // current durable message store + msgSaver db space,
            // then block the publisher
            // else
            // there is no need to block the publisher, as there is
            // still enough space in the durable message store

            if (maxTopicDBSize < m_totalTopicDBSize + msgSaverDbSpace) {
                for (int ii = 0; ii < clients.m_count; ii++) {
                    IClientContext client = (IClientContext) clients.m_data[ii];

                    // Only clients that report being blocked are listed, and indexOf keeps out
                    // duplicates.
                    if (client.dbSpaceFlowControlPublisher(pubLimiter))
                        if (m_clientsBlockedOnDbSpace.indexOf(client, 0) == -1)
                            m_clientsBlockedOnDbSpace.addElement(client);
                }
            }
        }
    }

    /**
     * Pre-increment, so the first number after a new database's 0 is 1.
     */
    private long getNextSequenceNumber() throws EDatabaseException {
        return ++m_sequenceNumber;
    }

    /**
     * Read under the same lock as the raise, so the cleaner sees a complete long value.
     */
    public long getMaxAddedMessageId() {
        long value;

        synchronized (m_maxIdAddedSyncObj) {
            value = m_maxAddedMessageId;
        }

        return value;
    }

    /**
     * Only raises the value, so out-of-order saves cannot lower it.
     */
    void updateMaxAddedMessageId(long messageId) {
        synchronized (m_maxIdAddedSyncObj) {
            if (m_maxAddedMessageId < messageId)
                m_maxAddedMessageId = messageId;
        }
    }

    /**
     * Only raises the queue max; setInitialValues passes -1 when there is none.
     */
    void updateMaxAddedQueueMessageId(long messageId) {
        if (m_maxAddedQueueMessageId < messageId)
            m_maxAddedQueueMessageId = messageId;
    }

    long getMaxAddedQueueMessageId() {
        return m_maxAddedQueueMessageId;
    }

    /**
     * Both startup getters synchronize on this, which does not cover the unsynchronized writes in
     * setInitialValues and setFailoverInitialValues.
     */
    public synchronized long getStartupMaxIdUsed() {
        return m_StartupMaxIdUsed;
    }

    public synchronized long getStartupMaxSeqNoUsed() {
        return m_StartupMaxSeqNoUsed;
    }

    public Db getDatabase() {
        return m_Database;
    }

    final CipherSuiteInfo getCipherSuiteInfo() throws EDatabaseException {
        return m_regDBQ.getCipherSuiteInfo();
    }

    final void setCipherSuiteInfo(CipherSuiteInfo cipherSuiteInfo)
            throws EDatabaseException {
        m_regDBQ.setCipherSuiteInfo(cipherSuiteInfo);
    }

    // methods implementing IPubSubDbSyncSupport

    public boolean mgamExistsTx(long tracking) throws EDatabaseException,
            IOException {
        // Checks existence inside the current pub/sub transaction, for standby synchronization.
        return m_pubSubDBQ.mgamExistsTx(tracking);
    }

    /**
     * Standby-sync save of a message row. It always calls addMessageTx, with no wasDBSaved or
     * deleted-id test and no TTE counting. A fresh sequence number is stamped, and a successful
     * insert adds 124 plus the tracked size to the pending size.
     */
    public boolean saveMgramTx(IMgram message) throws EDatabaseException,
            IOException {
        long tracking = message.getBrokerHandle().getDbTracking();
        String JMSMessageID = null;

        // Here a system-subject check alone decides whether a JMS id is taken.
        if (!SessionConfig.isSystemSubject(message.getSubject()))
            JMSMessageID = Envelope.getMessageID(message);

        // Taken before the insert, so the stored sequence matches the one set on the handle.
        long sequence = getNextSequenceNumber();
        message.getBrokerHandle().setSequenceNumber(sequence);

        updateMaxAddedMessageId(tracking);

        Date timestamp = getDbTimestamp(message /* returns current time */);

        // The result is returned, so the caller learns whether the row was new.
        boolean addSuccess = m_pubSubDBQ.addMessageTx(message, tracking,
                sequence, timestamp, JMSMessageID);

        if (addSuccess)
            updateVolatileTopicDBSize((124 + message
                    .getBrokerHandle().getTrackedSize()));

        return addSuccess;
    }

    public List getSyncUndelMessagesTx(long lotracking, long hitracking,
            int undelBaseSize, int maxSize) throws EDatabaseException,
            InterruptedIOException {
        return m_pubSubDBQ.getSyncUndelMessagesTx(lotracking, hitracking,
                undelBaseSize, maxSize);
    }

    /**
     * Writes association records received from a standby. Consecutive records for the same message
     * id share one new sequence number. For example, ids 10, 10, 11, 10 get s, s, s+1, s+2,
     * because only a change from the previous id draws a new number. Each successful insert adds
     * 87 to the pending size.
     */
    public void saveUndelMessagesTx(List undels) throws EDatabaseException,
            InterruptedIOException {
        Iterator it = undels.iterator();

        long sequence = -1;
        long lastMid = -1;

        while (it.hasNext()) {
            ClientDeliveryInfo cdi = (ClientDeliveryInfo) it.next();

            // Only the immediately preceding id is compared, so a message id that reappears later
            // gets another sequence number.
            if (lastMid != cdi.messageid) {
                sequence = getNextSequenceNumber();
                lastMid = cdi.messageid;
            }

            updateMaxAddedMessageId(cdi.messageid);

            boolean addSuccess = m_pubSubDBQ.addUndelMsgTx(cdi.cid,
                    cdi.messageid, sequence, cdi.redelivered, cdi.expiration,
                    cdi.timestamp, cdi.size, cdi.fromRemote, cdi.persistent,
                    cdi.undelSubjectIds);

            if (addSuccess)
                updateVolatileTopicDBSize((87));
        }
    }

    /**
     * Deletes undelivered associations in rounds of at most maxTxnSize rows, committing after each
     * round so no single transaction grows past that size. It stops at the first round that
     * deletes nothing.
     */
    public void delAllUndelMsgs(int maxTxnSize) throws EDatabaseException {
        int ct = 0;

        if (DEBUG1)
            debug("delAllUndelMsgs: starting ");

        // Each round subtracts 87 per row before its commit, so the committed total drops round by
        // round.
        do {
            ct = m_pubSubDBQ.delAllUndelMsgs(maxTxnSize);

            if (ct > 0) {
                updateVolatileTopicDBSize((-(ct * (87))));
                commitPubSubTran();

                if (DEBUG1)
                    debug("delAllUndelMsgs: deleted " + ct);
            }
        } while (ct > 0);
    }

    /**
     * Reflects committed state: clients deleted in an open registry transaction stay present until
     * commitRegTran.
     */
    public boolean isClientInDb(long cid) {
        return m_clientIdsInDb.containsKey(new Long(cid));
    }

    private void addVolatileCRegDelete(long cid) {
        synchronized (m_clientIdsInDb) {
            m_volatileCRegDeletes.addElement(new Long(cid));
        }
    }

    /**
     * The message argument is not used, and the result is the current time.
     */
    private Date getDbTimestamp(IMgram m) {
        // always the current time
        return new Date(System.currentTimeMillis());
    }

    /**
     * Removes up to batchsize associations for the client, bounded by messageId, with the same
     * 87-per-row size and delete-count accounting as delMsgs. It then forces a cleaner check, so a
     * pass starts whatever the thresholds, provided no pass is running.
     */
    SavedMsgStats trimMessages(long clientID, long messageId, int batchsize)
            throws EDatabaseException {
        if (DEBUG)
            debug("call into delMsgs, client_id is " + clientID);

        SavedMsgStats stats = m_pubSubDBQ.trimUndelMsgsCidTx(
                clientID, messageId, batchsize);

        // The long count is narrowed to int for the size and threshold arithmetic.
        int del_count = (int) stats.count;

        updateVolatileTopicDBSize(-(del_count * (87)));

        if (DEBUG)
            debug("trimMessages, deleted " + del_count
                    + " messages for client_id " + clientID);

        updateMsgDeleteCount(del_count);

        // Forcing skips the threshold test but not the shutdown and running-cleaner gate.
        checkStartCleaner(true);

        return stats;
    }

    /**
     * Asks the queue, in the current transaction, for the highest message id of the client that a
     * trim at the given time should cover.
     */
    public long determineMaxMessageIdForTrimOp(long cid, long datetime)
            throws EDatabaseException
    {
        return m_pubSubDBQ.determineMaxMessageIdForTrimOpTx(cid, datetime);
    }
}
