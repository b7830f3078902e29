package progress.message.broker;

/**
 * A queue context that saves queue messages.
 */
public interface ISavableQueueContext extends IQueueContext
{
    /**
     * Adds the queue message saver to the processor and flow control of IQueueContext.
     */
    public QueueMsgSaver getQueueMsgSaver();
}
