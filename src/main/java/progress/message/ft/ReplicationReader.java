package progress.message.ft;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.EventListener;
import progress.message.broker.LogEvent;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * The standby's counterpart of the recovery log reader: hands the events replicated from the
 * active, in order, to the recovery's listener, until the replication demultiplexer closes its
 * event queue. Replicated events have no position in a local log, so -1 is given for it.
 */
public final class ReplicationReader extends DebugObject
{
    private final EventListener m_listener;

    public ReplicationReader(EventListener listener)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "ReplicationReader" : null);
        m_listener = listener;
    }

    /**
     * Reads until the event queue is closed.
     *
     * @return true when the standby failed over (every replicated event was read), false when the
     *         replication was abandoned (the standby went back to waiting or is shutting down)
     */
    public boolean read() throws InterruptedException
    {
        ReplicationDemultiplexer.EventQueue queue =
            AgentRegistrar.getAgentRegistrar().getReplicationManager().getReplicationDemultiplexer().getEventQueue();
        long count = 0;
        LogEvent evt;
        while ((evt = queue.dequeue()) != null)
        {
            // The next sequence number follows the event's range: an event at 100 spanning 3
            // sequence numbers gives 103.
            long next = evt.getSeqNo() + evt.getNumSeqNos();
            // -1 stands for the log position, since a replicated event has none in a local log.
            m_listener.onLogEventRead(evt, -1L, next);
            count++;
        }
        // A null from dequeue only says the queue is closed; isComplete tells a failover from an
        // abandoned replication.
        boolean complete = queue.isComplete();
        // onEndLog is called only on failover, so an abandoned replication never ends the
        // recovery's log.
        if (complete)
            m_listener.onEndLog(-1L);
        if (DEBUG) debug("read " + count + " replicated events, complete = " + complete);
        return complete;
    }
}
