package progress.message.broker.durable;

/**
 * Where the reply of a durable operation goes: a broker job or a client context.
 */
public interface IDurableReplyQueue
{
    /**
     * DurableCountSizeRestorer passes a DurableBrokerJobReplyQueue around its BrokerJob to receive
     * replies.
     */
    public void enqueue(IDurableReplyOperation op);
}
