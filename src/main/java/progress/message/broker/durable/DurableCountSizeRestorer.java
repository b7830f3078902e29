package progress.message.broker.durable;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerJob;
import progress.message.broker.CCSizeTracker;
import progress.message.broker.DurableCCTracker;
import progress.message.broker.DurableManager;
import progress.message.broker.IClientContext;
import progress.message.broker.ICCSizeTracker;
import progress.message.zclient.DebugThread;

/**
 * Thread started by the DurableManager at startup to restore the message count and size of the
 * trackers that were not recovered. For each tracker it runs DurableCountSizeRestoreOp chunks
 * through the msg saver until the reply says the restore is complete, then tells the manager it
 * has ended.
 */
public class DurableCountSizeRestorer extends DebugThread
{
    private long m_maxMessageId;
    private int m_chunkSize;
    private Enumeration m_trackers;

    public DurableCountSizeRestorer(long maxMessageId, int chunkSize, Enumeration trackers)
    {
        super("DurableCountSizeRestorer");
        m_maxMessageId = maxMessageId;
        m_chunkSize = chunkSize;
        m_trackers = trackers;
        setDaemon(true);
    }

    @Override
    public void threadMain() throws Exception
    {
        DurableManager manager = AgentRegistrar.getAgentRegistrar().getDurableManager();
        try
        {
            while (!isShuttingDown() && m_trackers.hasMoreElements())
            {
                ICCSizeTracker tracker = (ICCSizeTracker) m_trackers.nextElement();
                IClientContext cc = null;
                if (tracker instanceof DurableCCTracker)
                    cc = ((DurableCCTracker) tracker).getCC();
                else if (tracker instanceof CCSizeTracker)
                    cc = ((CCSizeTracker) tracker).getCC();
                if (cc == null)
                {
                    // A tracker without a client context cannot be queried. It is marked not
                    // pending with position -1 and skipped.
                    tracker.setQueryPending(false, -1);
                    continue;
                }
                restore(manager, cc.getId());
            }
        }
        catch (InterruptedException e)
        {
            // The interrupt status is kept. The remaining trackers are not restored.
            Thread.currentThread().interrupt();
        }
        finally
        {
            // This runs however the loop ends: done, shutting down, interrupted or failed.
            manager.resetQueryThread();
        }
    }

    /** Runs the restore chunks of one client; a negative start position first asks for totals. */
    private void restore(DurableManager manager, long clientId) throws InterruptedException
    {
        long trkNum = -1;
        boolean complete = false;
        while (!complete && !isShuttingDown())
        {
            BrokerJob job = new BrokerJob(1);
            DurableCountSizeRestoreOp op = new DurableCountSizeRestoreOp(new DurableBrokerJobReplyQueue(job));
            op.init(m_chunkSize, m_maxMessageId, clientId, trkNum);
            Collection replies = manager.performLocalDurableRequest(op, job);
            // This stays true unless a reply says otherwise. A null result ends this client's
            // restore.
            complete = true;
            if (replies == null)
                break;
            Iterator it = replies.iterator();
            while (it.hasNext())
            {
                DurableCountSizeRestoreReplyOp reply = (DurableCountSizeRestoreReplyOp) it.next();
                // With several replies, the last one decides completion and the next start
                // position.
                complete = reply.isComplete();
                // a reply position that does not move on would query the same chunk forever
                if (!complete && reply.getTrkNum() <= trkNum)
                    complete = true;
                // The next chunk starts at the position the reply reached. For example, a reply at
                // 100 that is not complete sends the next query from 100.
                trkNum = reply.getTrkNum();
            }
            if (DEBUG)
                debug("restored count/size of " + clientId + " up to " + trkNum + ", complete= " + complete);
        }
    }
}
