package progress.message.gr;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.IRemoteBroker;

/**
 * A task that sends the messages waiting in a remote broker's pending queue, for as long as the
 * remote broker accepts them.
 */
public class DRADispatchPendingTask extends DRATaskBase implements IDRATask
{
    private final IRemoteBroker m_irb;
    private final String m_pendingQueueName;

    public DRADispatchPendingTask(IRemoteBroker irb)
    {
        m_irb = irb;
        // The name is captured once, so the ident stays the same while the task waits and runs.
        m_pendingQueueName = irb.getPendingQueueName();
    }

    /** The pending queue; one task at a time works on it. */
    public Object getTargetObjectIdent()
    {
        return m_pendingQueueName;
    }

    public void execute()
    {
        try {
            AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper().dispatchPendingQueue(m_irb);
        } catch (InterruptedException ie) {
            // The interrupt flag is restored for the running thread; dispatching stops here.
            Thread.currentThread().interrupt();
        }
    }

    public String toString()
    {
        // The hash code tells apart remote broker objects that share a queue name.
        return "DRADispatchPendingTask for " + m_pendingQueueName + " " + m_irb.hashCode();
    }
}
