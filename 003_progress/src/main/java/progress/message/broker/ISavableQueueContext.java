package progress.message.broker;

/**
 * A queue context that saves queue messages.
 */
public interface ISavableQueueContext
{
    public QueueMsgSaver getQueueMsgSaver();
}
