/*
 * Holds the agent queue processor, agent registrar and flow control manager given at construction
 * and returns them unchanged from its getters, so a queue can reach these broker services through
 * its context.
 */
package progress.message.broker;

public class TemporaryQueueContext implements IQueueContext {
  private AgentQueueProcessor m_aqp;
  private AgentRegistrar m_ar;
  private FlowControlManager m_fcm;
  
  public TemporaryQueueContext(AgentQueueProcessor aqp,
                               AgentRegistrar ar,
                               FlowControlManager fcm) {
    m_aqp = aqp;
    m_ar = ar;
    m_fcm = fcm;
  }
  
  public AgentQueueProcessor getAgentQueueProcessor() {
    return m_aqp; 
  }
  
  public AgentRegistrar getAgentRegistrar() {
    return m_ar; 
  }

  public FlowControlManager getFlowControlManager() {
    return m_fcm;
  }

}
