package progress.message.broker.durable;

import progress.message.msg.IMgram;

/**
 * The reply of a durable operation: its reply message, and whether it is the last one.
 */
public interface IDurableReplyOperation
{
    public IMgram getMgram();
    /**
     * DurableCountSizeRestorer stops asking for chunks once a reply says it is complete.
     */
    public boolean isComplete();
}
