package progress.message.ft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.BrokerJob;
import progress.message.broker.MsgSaver;
import progress.message.broker.durable.IDurableReplyOperation;
import progress.message.msg.IMgram;
import progress.message.zclient.DebugThread;

/**
 * The durable (pub/sub) message part of dynamic sync. On the active (role 1) it is a thread that
 * walks the store's message ids up to the highest one saved when the sync began: for each range
 * the message saver sends the standby the undelivered message infos, the standby answers with the
 * ids of the messages it does not hold, and the saver sends those messages. After the last range
 * an empty last chunk tells the standby that the durable messages are complete. On the standby
 * (role 2) it answers the active's requests: it saves the infos and asks for the missing messages.
 */
public class DurableMsgDynSyncer extends DebugThread
{
    /**
     * The standby registers its handler under this subject, so both sides must use the same
     * string.
     */
    static final String REQUEST_SUBJECT = "PUBSUB_DB_SYNC_EXCHANGE1";

    /**
     * What the message saver reports of one range: the request sent to the standby, the highest
     * message id it covered, or that nothing was left.
     */
    public static class ReplicatedUndelMsgInfo implements IDurableReplyOperation
    {
        public ReplicationManager.ReplicationRequest m_request = null;
        /**
         * -1 means the saver reported no id.
         */
        public long m_maxTrackingNumberReplicated = -1;
        public boolean m_isComplete = false;

        public ReplicatedUndelMsgInfo()
        {
        }

        public IMgram getMgram()
        {
            return null;
        }

        public boolean isComplete()
        {
            return m_isComplete;
        }
    }

    private final DynamicSyncManager m_dsm;
    private final int m_role;
    private final MsgSaver m_msgSaver;
    private final DurableSyncReplicationMgr m_durSyncReplMgr;

    public DurableMsgDynSyncer(DynamicSyncManager dsm, int role)
    {
        super("DurableMsgDynSyncer");
        setDaemon(true);
        m_dsm = dsm;
        m_role = role;
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        m_msgSaver = reg.getMsgSaver();
        m_durSyncReplMgr = reg.getDurableSyncReplicationMgr();

        // Only the standby registers the handler. On the active, the work is done by threadMain.
        if (m_role == 2)
        {
            m_dsm.getReplicationManager().registerRequestHandler(REQUEST_SUBJECT, new IRequestHandler() {
                public void handleRequest(IMgram m)
                {
                    // The reply tracking number is passed on to saveUndelMsgs along with the
                    // infos.
                    long replyTracking = FTMgramFactory.getRequestReplyTracking(m);
                    // the body starts with the reply tracking number, which the list reader skips
                    List undelMsgs = FTMgramFactory.createReplicateUndelRequest_V2_List(m.getRawBody());
                    m_msgSaver.saveUndelMsgs(undelMsgs, replyTracking);
                }
            });
        }
    }

    /**
     * Standby: the last chunk of durable messages has arrived.
     */
    void onLastChunkReceived()
    {
        m_dsm.setStatus(DynamicSyncManager.DURABLE_MSGS_SYNCED);
    }

    public void threadMain()
    {
        // On the standby the thread ends at once; that side works only through the request
        // handler.
        if (m_role != 1)
            return;
        try
        {
            if (activeSync())
                m_dsm.setStatus(DynamicSyncManager.DURABLE_MSGS_SYNCED);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag. The durable status bit is not set, so the sync stays
            // incomplete.
            Thread.currentThread().interrupt();
        }
        if (DEBUG) debug("DurableMsgDynSyncer exiting...");
    }

    private boolean activeSync() throws InterruptedException
    {
        // The upper bound is fixed here. Messages added later are above it and are replicated live
        // as usual.
        long max = AgentRegistrar.getAgentRegistrar().getBrokerDatabase().getMaxAddedMessageId();
        // This must come before the first range is read, so that live operations on ids up to max
        // are suppressed from the start.
        m_durSyncReplMgr.startDynamicSync(max);
        if (DEBUG) debug("syncing durable messages up to id " + max);

        long min = 0;
        while (!Broker.exiting && !isShuttingDown())
        {
            BrokerJob job = new BrokerJob(1);
            m_msgSaver.replicateUndelMsgs(min, max, job);
            Collection replies = job.join();
            // A cancelled job or a missing reply abandons the sync without setting the durable
            // status bit.
            if (job.wasCancelled() || replies.isEmpty())
            {
                if (DEBUG) debug("replicating undelivered message infos failed from id " + min);
                return false;
            }
            ReplicatedUndelMsgInfo info = (ReplicatedUndelMsgInfo) replies.iterator().next();
            // The saver has nothing left. The loop ends without setUndelMsgsComplete, and the last
            // chunk is still sent below.
            if (info.m_isComplete)
                break;

            ReplicationManager.ReplicationRequest request = info.m_request;
            if (request == null || !request.join() || request.getReplyMgram() == null)
            {
                if (DEBUG) debug("standby did not answer the undelivered message infos from id " + min);
                return false;
            }
            List missing = FTMgramFactory.createReplicateUndelReplyList(request.getReplyMgram().getRawBody());
            if (!missing.isEmpty())
                m_msgSaver.replicateMsgs(missing, false);
            // For example, if the range reached id 500, the next range starts at 501. Once min
            // passes max, every info has been sent.
            min = info.m_maxTrackingNumberReplicated + 1;
            if (min > max)
            {
                m_durSyncReplMgr.setUndelMsgsComplete();
                break;
            }
        }
        // A shutdown during the walk sends no last chunk, so the standby never completes its
        // durable part.
        if (Broker.exiting || isShuttingDown())
            return false;

        // the last chunk is sent by the saver after the messages still queued before it
        m_msgSaver.replicateMsgs(new ArrayList(), true);
        // Returns on dynamicSyncComplete and also on reset. After stopDynamicSync the manager is
        // no longer syncing, so the setStatus in threadMain is ignored.
        m_durSyncReplMgr.waitForDynamicSyncComplete();
        return true;
    }

    /** Stops the active side; a sync going on is abandoned. */
    void stopSync()
    {
        // The interrupt breaks a wait in the thread; reset then also wakes
        // waitForDynamicSyncComplete through notifyAll.
        shutdown();
        interrupt();
        if (m_durSyncReplMgr != null)
            m_durSyncReplMgr.reset();
    }
}
