package progress.message.gr;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.IRemoteBroker;

/**
 * A task that takes the messages out of a remote broker's pending queue as undeliverable, with
 * the reason the queue was marked with.
 */
public class DRARemovePendingTask extends DRATaskBase implements IDRATask
{
    private final IRemoteBroker m_irb;
    private final String m_pendingQueueName;
    private final int m_reason;

    public DRARemovePendingTask(IRemoteBroker irb, int reason)
    {
        m_irb = irb;
        m_pendingQueueName = irb.getPendingQueueName();
        // The reason is passed on unchanged to removePendingMsgs.
        m_reason = reason;
    }

    /** The pending queue; one task at a time works on it. */
    public Object getTargetObjectIdent()
    {
        // Tasks on the same queue are told apart only by this name.
        return m_pendingQueueName;
    }

    public void execute()
    {
        try {
            AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper().removePendingMsgs(m_irb, m_reason);
        } catch (InterruptedException ie) {
            // The interrupt flag is restored for the running thread; removal stops here.
            Thread.currentThread().interrupt();
        }
    }

    public String toString()
    {
        // The hash code tells apart remote broker objects that share a queue name.
        return "DRARemovePendingTask for " + m_pendingQueueName + " reason= " + m_reason + " " + m_irb.hashCode();
    }
}
