/*
 * Holds the agent queue processor, agent registrar and flow-control manager that a queue is given
 * when it is built. The three references are set once in the constructor and then only read back
 * through the getters.
 */
package progress.message.broker;

public class QueueContext implements IQueueContext
{
    private AgentQueueProcessor m_aqp;
    private AgentRegistrar m_ar;
    private FlowControlManager m_fcm;
    
    public QueueContext(AgentQueueProcessor aqp, AgentRegistrar ar, FlowControlManager fcm)
    {
        m_aqp = aqp;
        m_ar = ar;
        m_fcm = fcm;
    }
    
    public AgentQueueProcessor getAgentQueueProcessor()
    {
        return m_aqp;
    }

    public AgentRegistrar getAgentRegistrar()
    {
        return m_ar;
    }

    public FlowControlManager getFlowControlManager()
    {
        return m_fcm;
    }
}
