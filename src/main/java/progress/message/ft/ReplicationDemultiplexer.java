package progress.message.ft;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataInput;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.BrokerStatus;
import progress.message.broker.EBrokerAborted;
import progress.message.broker.IReplicateableSaverOp;
import progress.message.broker.ISaverPostProcessor;
import progress.message.broker.IStateListener;
import progress.message.broker.LogEvent;
import progress.message.broker.MsgSaverOp;
import progress.message.broker.QMsgSaverOp;
import progress.message.db.EDatabaseException;
import progress.message.dbq.IDupDetectDBQ;
import progress.message.dbsc.data.IDbDupDetectData;
import progress.message.dd.NoDupDetectDb;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.PriorityQueue;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;
import progress.message.zclient.ISaverOp;
import progress.message.zclient.IStateEvent;

/**
 * Takes the mgrams a standby broker receives from its active peer and dispatches them, in the
 * order they came, on its own thread: replicated state events go to the recovery controller
 * (logged, then replayed by the recovery thread through the event queue), replicated saver
 * operations to the message savers, and the FT operations of dynamic sync to the replication
 * manager and its dynamic sync manager. Each mgram is acknowledged to the active once handled,
 * except state events, which the controller acknowledges once logged, and live transaction mgrams,
 * which the replication manager acknowledges itself.
 *
 * As a broker state listener it opens the event queue when the standby starts syncing, closes it
 * complete on a failover (after every mgram received has been handled) so that the recovery thread
 * finishes, and closes it incomplete when the standby falls back to waiting (dropping the standby's
 * view of its store, read again at the next sync).
 */
public final class ReplicationDemultiplexer extends DebugObject implements IStateListener
{
    /**
     * Inbound priorities are clamped to 0..15 by enqueueInboundQueue.
     */
    private static final int NUM_PRIORITIES = 16;
    /**
     * Soft limit: enqueue waits at it, while forceEnqueue ignores it.
     */
    private static final int EVENT_QUEUE_LIMIT = 10000;

    private final ReplicationManager m_rm;
    private final PriorityQueue m_inbound = new PriorityQueue(NUM_PRIORITIES);
    private final EventQueue m_eventQueue = new EventQueue(EVENT_QUEUE_LIMIT);
    private DynamicSyncRecoveryController m_recoveryController = null;
    private StandbyDBQMsgs m_dbQMsgs = null;
    /**
     * Replaced rather than cleared on WAITING, so a caller still holding the old tracker keeps
     * using it.
     */
    private PubSubDeleteTracker m_pubSubDeleteTracker = new PubSubDeleteTracker();
    private final DemuxThread m_thread;

    /**
     * The replicated events read by the standby's recovery: a FIFO with a soft limit, which only
     * enqueue respects. close(true) lets the reader take what is left and then end; close(false)
     * drops it and ends the reader at once.
     */
    public static final class EventQueue
    {
        private final LinkedList<LogEvent> m_events = new LinkedList<LogEvent>();
        private final int m_limit;
        /**
         * Starts closed, so events that arrive before STANDBY_SYNC are dropped.
         */
        private boolean m_closed = true;
        private boolean m_complete = false;

        EventQueue(int limit)
        {
            m_limit = limit;
        }

        /** Waits while the queue holds its limit; dropped when the queue is closed. */
        public synchronized void enqueue(LogEvent evt) throws InterruptedException
        {
            // Closing wakes a waiting producer, and its event is then dropped.
            while (!m_closed && m_events.size() >= m_limit)
                wait();
            if (m_closed)
                return;
            m_events.addLast(evt);
            notifyAll();
        }

        /** Adds the event whatever the queue holds; dropped when the queue is closed. */
        public synchronized void forceEnqueue(LogEvent evt)
        {
            if (m_closed)
                return;
            m_events.addLast(evt);
            notifyAll();
        }

        /**
         * The next event, waiting for one; null once the queue is closed and, for a complete
         * close, empty.
         */
        synchronized LogEvent dequeue() throws InterruptedException
        {
            while (m_events.isEmpty() && !m_closed)
                wait();
            // Empty here only when closed; a complete close still hands out the remaining events
            // before returning null.
            if (m_events.isEmpty())
                return null;
            LogEvent evt = m_events.removeFirst();
            // Wakes producers blocked at the limit.
            notifyAll();
            return evt;
        }

        /** True when the queue was closed complete (a failover), false when it was abandoned. */
        synchronized boolean isComplete()
        {
            return m_complete;
        }

        synchronized void open()
        {
            // Events left over from a complete close are discarded when the queue is reopened.
            m_events.clear();
            m_closed = false;
            m_complete = false;
            notifyAll();
        }

        synchronized void close(boolean complete)
        {
            // A complete close keeps the events so the reader can drain them.
            if (!complete)
                m_events.clear();
            m_complete = complete;
            m_closed = true;
            notifyAll();
        }
    }

    /** Marker put behind the mgrams received so far; released when the thread reaches it. */
    private static final class Drain
    {
        private boolean m_done = false;

        synchronized void done()
        {
            m_done = true;
            notifyAll();
        }

        /** Waits until the thread reaches the marker, or has stopped. */
        synchronized void await(DebugThread t) throws InterruptedException
        {
            // Polls once a second so a thread that dies or shuts down before reaching the marker
            // cannot block the state change forever.
            while (!m_done && t.isAlive() && !t.isShuttingDown())
                wait(1000L);
        }
    }

    /**
     * Starts the thread, then registers as a broker state listener (which is told the current
     * state at once).
     */
    ReplicationDemultiplexer(ReplicationManager rm) throws Exception
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "ReplicationDemultiplexer" : null);
        m_rm = rm;
        // The thread must run before registering, because registration reports the current state
        // at once, and a failover state waits for this thread to reach the drain marker.
        m_thread = new DemuxThread();
        m_thread.start();
        BrokerStateManager.getBrokerStateManager().registerListener(this);
    }

    public EventQueue getEventQueue()
    {
        return m_eventQueue;
    }

    /** Made on first use, once the registrar's log manager exists. */
    synchronized DynamicSyncRecoveryController getRecoveryController()
    {
        // Synchronized so only one controller is ever made.
        if (m_recoveryController == null)
            m_recoveryController = new DynamicSyncRecoveryController(m_eventQueue, m_rm);
        return m_recoveryController;
    }

    /**
     * The queue message ids of the standby's store, read when the standby began syncing.
     */
    public synchronized StandbyDBQMsgs getStandbyDBQMsgs()
    {
        if (m_dbQMsgs == null)
        {
            try
            {
                m_dbQMsgs = new StandbyDBQMsgs(AgentRegistrar.getAgentRegistrar().getBrokerDatabase(), this);
            }
            catch (EDatabaseException e)
            {
                // If abort returns, m_dbQMsgs stays null: null is returned and the next call reads
                // the store again.
                abort("Failed to read the queue messages of the standby's store", e);
            }
        }
        return m_dbQMsgs;
    }

    public synchronized PubSubDeleteTracker getPubSubDeleteTracker()
    {
        return m_pubSubDeleteTracker;
    }

    /** Queues a mgram received from the active; it is handled on the demultiplexer thread. */
    public void enqueueInboundQueue(IMgram m, int priority)
    {
        // Out-of-range priorities are clamped, so 20 becomes 15 and -3 becomes 0.
        int prio = Math.max(0, Math.min(NUM_PRIORITIES - 1, priority));
        m_inbound.enqueue(m, prio);
    }

    /**
     * Stops the thread, waiting up to the given number of seconds for it to end (not at all when
     * fatal). The event queue is abandoned, so the recovery thread ends as well.
     */
    void stopThread(int waitSeconds, boolean fatal) throws InterruptedException
    {
        // Closing first wakes any producer blocked on the full queue and ends the recovery reader.
        m_eventQueue.close(false);
        m_thread.shutdown();
        m_thread.interrupt();
        // Joining its own thread would only wait out the timeout; a fatal stop does not wait at
        // all.
        if (!fatal && m_thread != Thread.currentThread())
            m_thread.join(waitSeconds * 1000L);
    }

    public void stateChanging(int newState)
    {
    }

    public void stateChanged(int newState) throws Exception
    {
        if (DEBUG) debug("state changed to " + BrokerStatus.State[newState]);

        switch (newState)
        {
            case BrokerStatus.STANDBY_SYNC:
                m_eventQueue.open();
                getStandbyDBQMsgs();
                break;

            case BrokerStatus.WAITING:
                // The events not yet replayed are dropped, and the recovery reader ends at once.
                m_eventQueue.close(false);
                // the store is read again when the standby syncs next
                synchronized (this)
                {
                    m_dbQMsgs = null;
                    m_pubSubDeleteTracker = new PubSubDeleteTracker();
                }
                break;

            case BrokerStatus.STANDALONE:
            case BrokerStatus.ACTIVE:
                // a failover: what the active sent is handled before the recovery ends
                Drain drain = new Drain();
                // The call waits here, possibly for long, until every mgram already received is
                // handled.
                m_inbound.enqueue(drain, 0, true);
                drain.await(m_thread);
                // The close is complete only after the drain, so the reader replays every event
                // and then gets null.
                m_eventQueue.close(true);
                break;

            default:
                break;
        }
    }

    private void abort(String msg, Throwable t)
    {
        // No second abort while the broker is already exiting.
        if (Broker.exiting)
            return;
        try
        {
            // EBrokerAborted is swallowed so that abort returns to its caller.
            BrokerComponent.getBrokerComponent().abort(msg, t, 1);
        }
        catch (EBrokerAborted eba)
        {
        }
    }

    private final class DemuxThread extends DebugThread
    {
        DemuxThread()
        {
            super("ReplicationDemultiplexer");
            // Daemon, so this thread alone does not keep the JVM running.
            setDaemon(true);
        }

        public void threadMain()
        {
            try
            {
                while (!isShuttingDown())
                {
                    Object o = m_inbound.dequeueWait();
                    // Drain markers are released, never dispatched.
                    if (o instanceof Drain)
                    {
                        ((Drain) o).done();
                        continue;
                    }
                    try
                    {
                        demux((IMgram) o);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt ends the loop as a shutdown, never as a failure.
                        throw e;
                    }
                    catch (Exception e)
                    {
                        // Failures during shutdown are dropped; otherwise the broker is aborted,
                        // and the loop continues if abort returns.
                        if (!Broker.exiting && !m_rm.isShuttingDown())
                            abort("Failed to process a replicated mgram", e);
                    }
                }
            }
            catch (InterruptedException e)
            {
                // shut down
            }
        }
    }

    /** A replicated saver op has nothing to do on the standby once it is saved (the active post-processed it). */
    private static final ISaverPostProcessor NO_POST_PROCESSING = new ISaverPostProcessor()
    {
        public void doPostProcessing()
        {
        }
    };

    /** Handles one mgram from the active. */
    private void demux(IMgram m) throws Exception
    {
        // Read before dispatch, because the acknowledgement below needs it.
        long tracking = m.getGuarenteedTrackingNum();
        boolean ack = true;

        switch (m.getType())
        {
            case 24:
            {
                IStateEvent evt = m.getStateEventHandle().getStateEvent();
                if (DEBUG) debug("replicated event " + evt + ", tracking = " + tracking);
                getRecoveryController().addEvent(evt, tracking);
                // The controller acknowledges once the event is logged.
                ack = false;
                break;
            }
            case 29:
            {
                ISaverOp op = m.getSaverOpHandle().getSaverOp();
                if (DEBUG) debug("replicated saver op " + op + ", tracking = " + tracking);
                AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
                if (op instanceof MsgSaverOp)
                {
                    MsgSaverOp mop = (MsgSaverOp) op;
                    // Set before queuing, so the saver never repeats post-processing on the
                    // standby.
                    mop.setPostProcessor(NO_POST_PROCESSING);
                    reg.getMsgSaver().enqueue(mop, ((IReplicateableSaverOp) op).memsize());
                    if (mop.hasFTMetaState())
                        mop.updateFTMetaState(getRecoveryController());
                }
                else if (op instanceof QMsgSaverOp)
                {
                    ((QMsgSaverOp) op).setPostProcessor(NO_POST_PROCESSING);
                    reg.getQueueMsgSaver().enqueue((QMsgSaverOp) op);
                }
                break;
            }
            case 25:
            {
                int opType = m.getOperationHandle().getOperationType();
                if (opType == 22)
                {
                    new FTReflectionOperation(m).execute();
                }
                else if (opType == 23)
                {
                    ack = demuxFTOperation(m);
                }
                break;
            }
            // Unknown types are still acknowledged.
            default:
                if (DEBUG) debug("unexpected replicated mgram type " + m.getType());
                break;
        }

        if (ack)
            m_rm.acknowledge(tracking);
    }

    /**
     * Handles an FT operation (the payload starts with the FT operation header).
     * @return whether the mgram is still to be acknowledged
     */
    private boolean demuxFTOperation(IMgram m) throws Exception
    {
        DataInput input = m.getPayloadInputStreamHandle();
        // The version must be consumed to reach the subtype; its value is not checked.
        input.readByte(); // FT operation version
        byte subType = input.readByte();
        if (DEBUG) debug("FT operation " + subType + ", tracking = " + m.getGuarenteedTrackingNum());

        DynamicSyncManager dsm = m_rm.getDynamicSyncManager();

        switch (subType)
        {
            case FTMgramFactory.END_SYNCPOINT:
                dsm.setStatus(DynamicSyncManager.END_SYNCPOINT_SYNCED);
                return true;

            case FTMgramFactory.REPLICATE_TXN_MGRAM:
            {
                int tid = input.readInt();
                short flags = input.readShort();
                // Acknowledged here only when bit 0 of flags is set; otherwise the replication
                // manager acknowledges it.
                m_rm.handleReplicateTxnMgram(tid, flags, m);
                // live transaction data is acknowledged by the replication manager
                return (flags & 1) != 0;
            }

            case FTMgramFactory.USERIDMAPPING_SYNC_OP:
                m_rm.handleUserIDMappingSyncOp(new UserIDMappingSyncOp(input));
                return true;

            case FTMgramFactory.SUBSCRIPTION_SYNC_OP:
                dsm.handleSubscriptionSyncOp(new SubscriptionSyncOp(input, m));
                return true;

            case FTMgramFactory.TXN_SYNC_COMPLETE_OP:
                m_rm.handleTxnSyncCompleteOp();
                return true;

            case FTMgramFactory.REPLICATE_DUR_MGRAM_OP:
            {
                // An empty or absent list is allowed; only the last chunk signals that the durable
                // messages have all arrived.
                boolean lastChunk = input.readBoolean();
                List mgrams = m.getOperationHandle().getMgramList();
                if (mgrams != null && !mgrams.isEmpty())
                {
                    AgentRegistrar.getAgentRegistrar().getMsgSaver().saveReplicatedMsgs(mgrams,
                        m.getOperationHandle().getMgramListMemoryLength());
                }
                if (lastChunk)
                    dsm.onDurableMsgsReceived();
                return true;
            }

            case FTMgramFactory.REPLICATE_DUP_DETECT_OP:
            {
                boolean lastChunk = input.readBoolean();
                int count = input.readInt();
                // Without duplicate detection every entry is still read, to consume the payload,
                // and the status is still set on the last chunk.
                IDupDetectDBQ dbq = NoDupDetectDb.isEnabled() ? NoDupDetectDb.getConnection().getDupDetectDBQ() : null;
                for (int i = 0; i < count; i++)
                {
                    IDbDupDetectData data = FTMgramFactory.getDupDetectData(input);
                    if (dbq != null)
                    {
                        dbq.write(data.getCommitID(), data.getEndOfLife(), data.getCreationTime(),
                                  data.getStatus(), data.getChannelID());
                    }
                }
                if (lastChunk)
                    dsm.setStatus(DynamicSyncManager.DUP_DETECT_SYNCED);
                return true;
            }

            case FTMgramFactory.RBREGISTRY_SYNC_OP:
                m_rm.handleRBRegistrySyncOp(new RBRegistrySyncOp(input));
                return true;

            case FTMgramFactory.ROUTEINFOS_SYNC_OP:
                AgentRegistrar.getAgentRegistrar().getRouterManager().getRouteForwarder().getRouteSaver()
                    .addOp(new DynamicSyncRoutesSaveOp(input));
                return true;

            case FTMgramFactory.QUEUE_DYNAMIC_SYNC_DONE_OP:
                m_rm.completeQDynamicSync(input.readLong());
                return true;

            default:
                // The thread catches this and aborts the broker, and the mgram is never
                // acknowledged.
                throw new IOException("unknown FT operation " + subType);
        }
    }
}
