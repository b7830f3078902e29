package progress.message.gr;

import java.util.Vector;

import progress.message.broker.AgentRegistrar;

/**
 * A task that moves the messages of pending queues waiting for one routing node to the route of
 * another node, after the node's route changed.
 */
public class DRAReroutePendingTask extends DRATaskBase implements IDRATask
{
    private final String m_destinationNodeName;
    private final String m_oldNodeName;
    private final Vector m_pendingQueues;

    /**
     * The Vector is stored as given, not copied, and the same object is what getTargetObjectIdent
     * returns.
     */
    public DRAReroutePendingTask(String destinationNodeName, String oldNodeName, Vector pendingQueues)
    {
        m_destinationNodeName = destinationNodeName;
        m_oldNodeName = oldNodeName;
        m_pendingQueues = pendingQueues;
    }

    /** The pending queue names (a Vector); no other task works on any of them meanwhile. */
    public Object getTargetObjectIdent()
    {
        return m_pendingQueues;
    }

    /**
     * Runs on a pool worker thread. The pool marks the task completed after this returns, whether
     * or not the reroute finished.
     */
    public void execute()
    {
        try {
            AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper()
                .reroutePendingQueues(m_pendingQueues, m_destinationNodeName, m_oldNodeName);
        } catch (InterruptedException ie) {
            // Keeps the interrupt visible to the pool worker. The reroute is abandoned here and
            // not retried.
            Thread.currentThread().interrupt();
        }
    }

    public String toString()
    {
        return "DRAReroutePendingTask to " + m_destinationNodeName + " from " + m_oldNodeName
               + " queues= " + m_pendingQueues;
    }
}
