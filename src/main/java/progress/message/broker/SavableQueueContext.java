/*
 * Bundles the agent queue processor, agent registrar, flow control manager and queue message saver
 * handed to the constructor, so one object can carry all four. Each getter returns the exact
 * reference it was given.
 */
package progress.message.broker;

public class SavableQueueContext implements ISavableQueueContext
{
    private AgentQueueProcessor m_aqp;
    private AgentRegistrar m_ar;
    private FlowControlManager m_fcm;
    private QueueMsgSaver m_qms;

    public SavableQueueContext(AgentQueueProcessor aqp,
                               AgentRegistrar ar,
                               FlowControlManager fcm,
                               QueueMsgSaver qms)
    {
        m_aqp = aqp;
        m_ar = ar;
        m_fcm = fcm;
        m_qms = qms;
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

    public QueueMsgSaver getQueueMsgSaver()
    {
        return m_qms;
    }
}
