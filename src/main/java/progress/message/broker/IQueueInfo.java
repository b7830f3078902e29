package progress.message.broker;

/**
 * What is shown of a queue (for instance a routing node's pending queue): its name, type, count and
 * size of messages, and modes.
 */
public interface IQueueInfo
{
    public int getQueueType();
    /**
     * Number of messages enqueued; getTotalSize gives their combined size as a long.
     */
    public int getTotalEnqueued();
    public long getTotalSize();
    public String getQueueName();
    public boolean isGlobal();
    public boolean isClustered();
    public boolean isReadExclusive();
    public long getOldestMessageAge();
}
