package progress.message.gr;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.IRemoteBroker;

/**
 * A task that connects (or reconnects) to a remote broker of another routing node, scheduling a
 * retry when the attempt fails.
 */
public class DRAConnectTask extends DRATaskBase implements IDRATask
{
    private final IRemoteBroker m_irb;
    private final RemoteBrokerHelper.RetryElem m_retry;
    private final String m_pendingQueueName;

    DRAConnectTask(IRemoteBroker irb, RemoteBrokerHelper.RetryElem retry)
    {
        m_irb = irb;
        m_retry = retry;
        // The name is captured once, so the task's ident stays the same for its whole life.
        m_pendingQueueName = irb.getPendingQueueName();
    }

    /** The remote broker's pending queue; one task at a time works on it. */
    public Object getTargetObjectIdent()
    {
        return m_pendingQueueName;
    }

    public void execute()
    {
        try {
            AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper().handleRemoteBroker(m_irb, m_retry);
        } catch (InterruptedException ie) {
            // The interrupt flag is restored so the thread running the task still sees it; this
            // attempt ends here.
            Thread.currentThread().interrupt();
        }
    }

    public String toString()
    {
        // The hash code tells apart remote brokers that print alike.
        return "DRAConnectTask for " + m_irb + " " + m_irb.hashCode();
    }
}
