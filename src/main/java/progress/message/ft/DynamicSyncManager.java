package progress.message.ft;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.IReplicateableSaverOp;
import progress.message.broker.LogEvent;
import progress.message.dbq.IDupDetectDBQ;
import progress.message.dbsc.data.IDbDupDetectData;
import progress.message.dd.NoDupDetectDb;
import progress.message.gr.RemoteBroker;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;

/**
 * Runs the dynamic sync that brings a standby broker up to the state of its active peer while the
 * active keeps working. Each part of the broker state is synced on its own and reported with a
 * status bit; the sync is complete when every bit is set, on each side for itself:
 * <ul>
 * <li>1 - the client registry (client ids with their user and application ids),</li>
 * <li>2 - the file based transactions,</li>
 * <li>4 - the queue messages (QueueMsgDynSyncer),</li>
 * <li>8 - the durable (pub/sub) messages (DurableMsgDynSyncer),</li>
 * <li>16 - the subscriptions (SubscriptionDynSyncer),</li>
 * <li>32 - the remote broker registry,</li>
 * <li>64 - the routing table,</li>
 * <li>128 - the first syncpoint of the active taken after the snapshot,</li>
 * <li>256 - the duplicate detection records (when they are not shared by the pair).</li>
 * </ul>
 * The active takes its snapshot at the start of the syncpoint forced when it enters ACTIVE SYNC,
 * sends the parts on threads of their own, and becomes ACTIVE once all of them are acknowledged.
 * The standby clears its replicated data, applies what it is sent, and becomes STANDBY once all of
 * it has arrived. Live replication goes on during the sync; events that depend on clients or
 * subscriptions not yet synced are held back by the recovery controller.
 */
public final class DynamicSyncManager extends DebugObject
{
    public static final int CLIENTS_SYNCED = 1;
    public static final int TXNS_SYNCED = 2;
    public static final int QUEUE_MSGS_SYNCED = 4;
    public static final int DURABLE_MSGS_SYNCED = 8;
    public static final int SUBSCRIPTIONS_SYNCED = 16;
    public static final int RB_REGISTRY_SYNCED = 32;
    public static final int ROUTES_SYNCED = 64;
    public static final int END_SYNCPOINT_SYNCED = 128;
    public static final int DUP_DETECT_SYNCED = 256;
    /**
     * 511 = 1 + 2 + 4 + ... + 256, that is, all nine status bits set.
     */
    static final int ALL_SYNCED = 511;

    private static final int ACTIVE = 1;
    private static final int STANDBY = 2;

    // estimated bytes per entry, to cut the snapshots into chunks of the replication chunk size
    private static final int CLIENT_ENTRY_SIZE = 256;
    private static final int SUBSCRIPTION_ENTRY_SIZE = 256;
    private static final int RB_ENTRY_SIZE = 256;
    private static final int ROUTE_ENTRY_SIZE = 128;
    private static final int DUP_DETECT_ENTRY_SIZE = 128;

    /**
     * The client contexts and their subscriptions taken from the registrar's memory for the sync
     * (ClientContextDescriptor and SubscribeEvt lists). The registrar fills the fields.
     */
    public static class DynamicSyncClientInfo
    {
        /**
         * Static, so shared across instances. They are filled by getAllInMemoryClientContexts in
         * startActiveSyncBrokerThreads and read right after.
         */
        public static ArrayList m_clients;
        public static ArrayList m_subscribes;
    }

    private final ReplicationManager m_rm;

    private int m_role = 0;
    private boolean m_syncing = false;
    private int m_status = 0;
    private boolean m_threadsStarted = false;
    private boolean m_endSyncpointSent = false;
    private boolean m_queueSnapshotTaken = false;

    private QueueMsgDynSyncer m_queueSyncer = null;
    private SubscriptionDynSyncer m_subscriptionSyncer = null;
    private DurableMsgDynSyncer m_durableSyncer = null;
    private ActiveSyncThread m_activeThread = null;

    DynamicSyncManager(ReplicationManager rm)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "DynamicSyncManager" : null);
        m_rm = rm;
    }

    ReplicationManager getReplicationManager()
    {
        return m_rm;
    }

    StandbyDBQMsgs getStandbyDBQMsgs()
    {
        return m_rm.getReplicationDemultiplexer().getStandbyDBQMsgs();
    }

    private static boolean dupDetectSynced()
    {
        // The duplicate detection records are synced only when detection is enabled and the pair
        // does not share them. Otherwise their bit is preset at the start of a sync.
        return NoDupDetectDb.isEnabled() && !NoDupDetectDb.isFTShared();
    }

    /**
     * Sets a status bit of the sync going on; ignored outside a sync. The broker moves on once all
     * bits are set.
     */
    void setStatus(int status)
    {
        int role;
        synchronized (this)
        {
            // Ignored outside a sync and for bits already set. Because m_syncing is cleared under
            // the lock on completion, completion fires exactly once.
            if (!m_syncing || (m_status & status) == status)
                return;
            m_status |= status;
            if (DEBUG) debug("dynamic sync status " + status + " set, status = " + m_status);
            if (m_status != ALL_SYNCED)
                return;
            // Cleared before the lock is released, so only one caller starts the completion
            // thread, and later bits are ignored.
            m_syncing = false;
            role = m_role;
        }
        if (DEBUG) debug("dynamic sync complete");
        final int completedRole = role;
        // the state change runs on a thread of its own, as the caller may be one it waits for
        Thread t = new Thread("DynamicSyncComplete") {
            public void run()
            {
                try
                {
                    if (completedRole == ACTIVE)
                        m_rm.setBrokerState(2);
                    else
                        m_rm.onStandbyDynamicSyncDone();
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    // ------------------------------------------------------------------ active side

    /** The broker entered ACTIVE SYNC; the snapshot is taken at the next syncpoint. */
    void beginActiveSync()
    {
        // Threads of an earlier sync are stopped first, so none of them can set bits in this one.
        stopDynamicSync();
        synchronized (this)
        {
            m_role = ACTIVE;
            // When duplicate detection is not synced, its bit starts set, so ALL_SYNCED is
            // reachable with the other eight parts.
            m_status = dupDetectSynced() ? 0 : DUP_DETECT_SYNCED;
            m_threadsStarted = false;
            m_endSyncpointSent = false;
            m_queueSnapshotTaken = false;
            m_syncing = true;
        }
        if (DEBUG) debug("active dynamic sync begins");
    }

    /**
     * Called at the start of a syncpoint: the first one of an active sync takes the snapshot of
     * clients and subscriptions and starts the threads that send the state.
     */
    void startActiveSyncBrokerThreads()
    {
        synchronized (this)
        {
            // Only the first syncpoint after beginActiveSync gets past this check; later ones, and
            // calls on the standby, return here.
            if (!m_syncing || m_role != ACTIVE || m_threadsStarted)
                return;
            m_threadsStarted = true;
        }
        if (DEBUG) debug("taking the dynamic sync snapshot");

        m_rm.getAllInMemoryClientContexts();
        // A null field gives an empty list. That still goes out as one empty last chunk, so the
        // standby sets its bit.
        ArrayList clients = DynamicSyncClientInfo.m_clients == null ? new ArrayList() : DynamicSyncClientInfo.m_clients;
        ArrayList subscribes = DynamicSyncClientInfo.m_subscribes == null ? new ArrayList() : DynamicSyncClientInfo.m_subscribes;

        synchronized (this)
        {
            m_queueSyncer = new QueueMsgDynSyncer(this, 1);
            m_subscriptionSyncer = new SubscriptionDynSyncer(this, 1);
            m_durableSyncer = new DurableMsgDynSyncer(this, 1);
            m_activeThread = new ActiveSyncThread(clients, subscribes);
        }
        // The subscription syncer is not started here. ActiveSyncThread starts it once the clients
        // are sent, because subscriptions belong to clients.
        m_queueSyncer.start();
        m_durableSyncer.start();
        m_activeThread.start();

        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        // The routing table is sent on the route saver's thread, through this queued operation.
        reg.getRouterManager().getRouteForwarder().getRouteSaver().addOp(new DynamicSyncRoutesReplicationOp(reg));
    }

    /**
     * Called at the end of a syncpoint: the first one completed after the snapshot is announced to
     * the standby, so that its recovery has a complete syncpoint.
     *
     * @return true if the end of the syncpoint was replicated
     */
    boolean onSyncpointComplete()
    {
        synchronized (this)
        {
            // Requires the threads to have started, so only a syncpoint that completes after the
            // snapshot counts, and only once.
            if (!m_syncing || m_role != ACTIVE || !m_threadsStarted || m_endSyncpointSent)
                return false;
            // Set before replicating, so a failed send is not retried and END_SYNCPOINT_SYNCED
            // stays unset.
            m_endSyncpointSent = true;
        }
        IMgram m = FTMgramFactory.createEndSyncpointOp();
        if (m == null || !m_rm.replicateDynamicSyncData(m, false))
            return false;
        setStatus(END_SYNCPOINT_SYNCED);
        return true;
    }

    /** The active's queue messages snapshot was taken. */
    synchronized void queueSnapshotComplete()
    {
        m_queueSnapshotTaken = true;
        if (DEBUG) debug("queue message snapshot taken");
    }

    /**
     * Whether a live saver operation is replicated during the sync: queue message operations are
     * left to the queue message sync where it will send the message itself.
     */
    boolean okToReplicate(IReplicateableSaverOp op)
    {
        QueueMsgDynSyncer syncer;
        synchronized (this)
        {
            syncer = m_queueSyncer;
        }
        // Before the queue syncer exists, or outside the active role, every operation is
        // replicated.
        if (syncer == null || m_role != ACTIVE)
            return true;
        return syncer.getDynamicSyncDBQTracker().okToReplicate(op);
    }

    /** Sends the subscriptions of the snapshot in chunks (from the subscription syncer). */
    void replicateSubscriptions(ArrayList subscribes)
    {
        int perChunk = entriesPerChunk(SUBSCRIPTION_ENTRY_SIZE);
        List chunks = split(subscribes, perChunk);
        for (int i = 0; i < chunks.size(); i++)
        {
            // Only the final chunk is flagged last. An empty list still yields one empty chunk
            // flagged last.
            IMgram m = FTMgramFactory.createSubscriptionSyncOp((ArrayList) chunks.get(i), i == chunks.size() - 1);
            if (m == null || !m_rm.replicateDynamicSyncData(m, true))
            {
                if (DEBUG) debug("failed to replicate the subscriptions");
                // On failure the remaining chunks are not sent, so the standby never receives a
                // last chunk.
                return;
            }
        }
    }

    /** Sends the routing table in chunks (from the route saver thread). */
    void replicateRoutes(Vector routes)
    {
        List chunks = split(new ArrayList(routes), entriesPerChunk(ROUTE_ENTRY_SIZE));
        for (int i = 0; i < chunks.size(); i++)
        {
            IMgram m = FTMgramFactory.createRouteInfosSyncOp((ArrayList) chunks.get(i), i == chunks.size() - 1);
            if (m == null || !m_rm.replicateDynamicSyncData(m, true))
            {
                if (DEBUG) debug("failed to replicate the routes");
                return;
            }
        }
    }

    /**
     * Sends what the active's snapshot holds apart from messages and routes: clients, remote
     * brokers, file based transactions and duplicate detection records, then hands the
     * subscriptions to the subscription syncer (once the clients they belong to are sent).
     */
    private final class ActiveSyncThread extends DebugThread
    {
        private final ArrayList m_clients;
        private final ArrayList m_subscribes;

        ActiveSyncThread(ArrayList clients, ArrayList subscribes)
        {
            super("DynamicSyncActive");
            setDaemon(true);
            m_clients = clients;
            m_subscribes = subscribes;
        }

        public void threadMain()
        {
            // Clients go first, because the subscriptions and the events held back depend on them.
            if (!sendChunks(m_clients, CLIENT_ENTRY_SIZE, FTMgramFactory.USERIDMAPPING_SYNC_OP))
                return;
            setStatus(CLIENTS_SYNCED);

            SubscriptionDynSyncer subSyncer;
            synchronized (DynamicSyncManager.this)
            {
                subSyncer = m_subscriptionSyncer;
            }
            // A null syncer means stopDynamicSync has abandoned the sync.
            if (subSyncer == null || isShuttingDown())
                return;
            subSyncer.start();
            subSyncer.addSubscriptions(m_subscribes);

            ArrayList rbds = new ArrayList();
            // The registry is walked under its sync object, so that it cannot change during the
            // walk.
            synchronized (m_rm.getRBRegistrySyncObj())
            {
                Enumeration e = m_rm.getRBRegistry();
                while (e.hasMoreElements())
                {
                    RemoteBroker rb = (RemoteBroker) e.nextElement();
                    RemoteBrokerDescriptor rbd = new RemoteBrokerDescriptor();
                    rbd.setClientId(rb.getClientID());
                    rbd.setUrl(rb.getConnectURL());
                    rbd.setFtPeerUrl(rb.getStandbyConnectURL());
                    rbd.setUser(rb.getUser());
                    rbd.setPassword(rb.getPassword());
                    rbd.setNode(rb.getNodeName());
                    rbd.setBroker(rb.getBrokerName());
                    rbds.add(rbd);
                }
            }
            if (!sendChunks(rbds, RB_ENTRY_SIZE, FTMgramFactory.RBREGISTRY_SYNC_OP))
                return;
            setStatus(RB_REGISTRY_SYNCED);

            ArrayList tids = m_rm.snapshotFileBasedTxns();
            // A shutdown stops this loop, and the check below then skips the completion op.
            for (int i = 0; i < tids.size() && !isShuttingDown(); i++)
                m_rm.replicateFileBasedTxn(((Integer) tids.get(i)).intValue());
            IMgram done = FTMgramFactory.createTxnDynSyncCompleteOp();
            if (isShuttingDown() || done == null || !m_rm.replicateDynamicSyncData(done, true))
                return;
            setStatus(TXNS_SYNCED);

            if (dupDetectSynced())
            {
                if (!sendDupDetectRecords())
                    return;
                setStatus(DUP_DETECT_SYNCED);
            }
        }

        private boolean sendChunks(ArrayList entries, int entrySize, byte opType)
        {
            List chunks = split(entries, entriesPerChunk(entrySize));
            for (int i = 0; i < chunks.size(); i++)
            {
                if (isShuttingDown())
                    return false;
                ArrayList chunk = (ArrayList) chunks.get(i);
                boolean last = (i == chunks.size() - 1);
                // Any opType other than USERIDMAPPING_SYNC_OP builds a remote broker registry op.
                IMgram m = (opType == FTMgramFactory.USERIDMAPPING_SYNC_OP)
                    ? FTMgramFactory.createUserIdMappingSyncOp(chunk, last)
                    : FTMgramFactory.createRBRegistrySyncOp(chunk, last);
                if (m == null || !m_rm.replicateDynamicSyncData(m, true))
                {
                    if (DEBUG) debug("failed to replicate dynamic sync op " + opType);
                    return false;
                }
            }
            return true;
        }

        /** Sends the duplicate detection records in commit id order. */
        private boolean sendDupDetectRecords()
        {
            try
            {
                IDupDetectDBQ dbq = NoDupDetectDb.getConnection().getDupDetectDBQ();
                String[] limits = dbq.getLimits();
                int perChunk = entriesPerChunk(DUP_DETECT_ENTRY_SIZE);
                if (limits == null)
                {
                    IMgram m = FTMgramFactory.createReplicateDupDetectOp(null, true);
                    return m != null && m_rm.replicateDynamicSyncData(m, true);
                }
                // limits[0] is the lower commit id and limits[1] the upper one. The first page
                // includes the lower bound.
                String min = limits[0];
                boolean inclusive = true;
                while (!isShuttingDown())
                {
                    List records = dbq.getRecords(min, limits[1], perChunk, inclusive);
                    // A short page ends the walk. If the record count is an exact multiple, one
                    // more empty page is sent flagged last. For example, with perChunk 4 and 8
                    // records, the pages are 4, 4 and 0.
                    boolean last = records.size() < perChunk;
                    IMgram m = FTMgramFactory.createReplicateDupDetectOp(records, last);
                    if (m == null || !m_rm.replicateDynamicSyncData(m, true))
                        return false;
                    if (last)
                        return true;
                    // The next page starts after the last commit id sent, exclusive, so no record
                    // is sent twice.
                    min = ((IDbDupDetectData) records.get(records.size() - 1)).getCommitID();
                    inclusive = false;
                }
                return false;
            }
            catch (IOException e)
            {
                if (DEBUG) e.printStackTrace();
                return false;
            }
        }
    }

    private int entriesPerChunk(int entrySize)
    {
        // For example, a chunk size of 65536 with 256-byte entries gives 256 entries per chunk.
        // The result is at least 1 even when the chunk size is below the entry size.
        return Math.max(1, m_rm.getReplicationChunkSize() / entrySize);
    }

    /** Cuts the list into chunks of at most perChunk entries; an empty list gives one empty chunk. */
    private static List split(List entries, int perChunk)
    {
        ArrayList chunks = new ArrayList();
        ArrayList chunk = new ArrayList();
        for (int i = 0; i < entries.size(); i++)
        {
            // A new chunk is opened only when another entry arrives, so only empty input gives an
            // empty chunk. For example, 5 entries with perChunk 2 give chunks of 2, 2 and 1.
            if (chunk.size() == perChunk)
            {
                chunks.add(chunk);
                chunk = new ArrayList();
            }
            chunk.add(entries.get(i));
        }
        chunks.add(chunk);
        return chunks;
    }

    // ------------------------------------------------------------------ standby side

    /**
     * The broker entered STANDBY SYNC: the replicated data of an earlier session is cleared and
     * the standby waits for what the active sends.
     */
    void beginStandbySync()
    {
        stopDynamicSync();
        // Recovery state and old replicated data are cleared before m_syncing is set, so status
        // bits count only for this session.
        m_rm.getReplicationDemultiplexer().getRecoveryController().reset();
        m_rm.clearStandbyDataPreDynSync();
        m_rm.deleteRBRegistryDbData();
        synchronized (this)
        {
            m_role = STANDBY;
            m_status = dupDetectSynced() ? 0 : DUP_DETECT_SYNCED;
            m_syncing = true;
            // The standby has no subscription syncer and no active thread; their parts arrive
            // through the handle methods.
            m_queueSyncer = new QueueMsgDynSyncer(this, 2);
            m_durableSyncer = new DurableMsgDynSyncer(this, 2);
        }
        // The durable syncer is not started, because its thread would return at once on the
        // standby. Its request handler was already registered in its constructor.
        m_queueSyncer.start();
        if (DEBUG) debug("standby dynamic sync begins");
    }

    void handleUserIDMappingSyncOp(UserIDMappingSyncOp op)
    {
        op.execute();
        if (op.isLastChunk())
        {
            // The recovery controller is told before the status bit is set, so that events held
            // back for clients can go on.
            m_rm.getReplicationDemultiplexer().getRecoveryController().setClientRegistrySyncComplete();
            setStatus(CLIENTS_SYNCED);
        }
    }

    /**
     * The subscriptions go to the recovery ahead of the events held back for them.
     */
    void handleSubscriptionSyncOp(SubscriptionSyncOp op)
    {
        ReplicationDemultiplexer demux = m_rm.getReplicationDemultiplexer();
        ArrayList evts = op.getSubscribeEvts();
        for (int i = 0; i < evts.size(); i++)
            demux.getEventQueue().forceEnqueue((LogEvent) evts.get(i));
        if (op.isLastChunk())
        {
            demux.getRecoveryController().setSubscriptionSyncComplete();
            setStatus(SUBSCRIPTIONS_SYNCED);
        }
    }

    void handleRBRegistrySyncOp(RBRegistrySyncOp op)
    {
        try
        {
            op.execute();
        }
        catch (IOException e)
        {
            if (!Broker.exiting)
                BrokerComponent.getComponentContext().logMessage(e, 2);
            // A failed chunk returns without setting the bit, even when it was the last one.
            return;
        }
        if (op.isLastChunk())
            setStatus(RB_REGISTRY_SYNCED);
    }

    void handleTransactionSyncOp(TransactionSyncOp op)
    {
        // The completion marker carries no transaction of its own; every other op is applied.
        if (op.isTxnSyncComplete())
            setStatus(TXNS_SYNCED);
        else
            op.execute();
    }

    /** The active sent the end of the queue message sync. */
    void completeQDynamicSync(long lastTracking)
    {
        QueueMsgDynSyncer syncer;
        synchronized (this)
        {
            syncer = m_queueSyncer;
        }
        // Only a standby sync ends here; on the active it is ignored.
        if (syncer != null && m_role == STANDBY)
            syncer.endStandbyDynamicSync(lastTracking);
    }

    /** The last chunk of durable messages arrived. */
    void onDurableMsgsReceived()
    {
        setStatus(DURABLE_MSGS_SYNCED);
    }

    // ------------------------------------------------------------------ both sides

    /** The sync is over (the broker reached ACTIVE, STANDBY or STANDALONE). */
    void onDynamicSyncComplete()
    {
        synchronized (this)
        {
            // Drops the references without stopping the threads, unlike stopDynamicSync.
            m_syncing = false;
            m_queueSyncer = null;
            m_subscriptionSyncer = null;
            m_durableSyncer = null;
            m_activeThread = null;
        }
    }

    /** Abandons a sync going on, stopping its threads. */
    void stopDynamicSync()
    {
        QueueMsgDynSyncer queueSyncer;
        SubscriptionDynSyncer subSyncer;
        DurableMsgDynSyncer durableSyncer;
        ActiveSyncThread activeThread;
        synchronized (this)
        {
            // The references are taken and cleared under the lock, but the threads are stopped
            // outside it, because they call back into synchronized methods such as setStatus.
            m_syncing = false;
            queueSyncer = m_queueSyncer;
            subSyncer = m_subscriptionSyncer;
            durableSyncer = m_durableSyncer;
            activeThread = m_activeThread;
            m_queueSyncer = null;
            m_subscriptionSyncer = null;
            m_durableSyncer = null;
            m_activeThread = null;
        }
        if (queueSyncer != null)
        {
            queueSyncer.shutdown();
            queueSyncer.interrupt();
        }
        if (subSyncer != null)
        {
            subSyncer.shutdown();
            subSyncer.interrupt();
        }
        if (durableSyncer != null)
            durableSyncer.stopSync();
        if (activeThread != null)
        {
            activeThread.shutdown();
            activeThread.interrupt();
        }
    }
}
