/*
 * Wraps one remote broker so that its in-doubt reconnect runs as a task: execute fetches the
 * router manager from the agent registrar and passes it the broker.
 */
package progress.message.gr;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.IRemoteBroker;

/**
 * A task that performs the in-doubt reconnection of a remote broker.
 */
public class DRAInDoubtReconnectTask extends DRATaskBase implements IDRATask
{
    private IRemoteBroker m_irb;
    private boolean       m_result;

    public DRAInDoubtReconnectTask(IRemoteBroker irb)
    {        
        m_irb = irb;
    }

    public Object getTargetObjectIdent() 
    {
        return null;
    }

    public void execute() 
    {
        RouterManager rm = AgentRegistrar.getAgentRegistrar().getRouterManager();
      
        try 
        { 
            try
            {
                rm.handleInDoubtReconnect(m_irb);
            } catch (InterruptedException ie)
            {
                // Restores the interrupt flag, which a pool worker's loop checks before it takes
                // another task.
                Thread.currentThread().interrupt();
            }
        } finally
        {
        }
    }

    public String toString()
    {
        // Assumes a non-null broker, since a null one would throw here.
        return "DRAInDoubtReconnectTask for "+m_irb+" "+m_irb.hashCode();
    }


}
