package progress.message.broker;

/**
 * What a queue reaches of the broker: its queue processor and flow control manager.
 */
public interface IQueueContext
{
    /**
     * The services a queue uses; ISavableQueueContext adds the queue message saver.
     */
    public AgentQueueProcessor getAgentQueueProcessor();
    public FlowControlManager getFlowControlManager();
}
