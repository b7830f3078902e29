package progress.message.broker;

/**
 * Waits for the flow control of a destination to end: told when a blocked queue resumes.
 */
public interface FlowControlListener
{
    public boolean isConnected();
    /**
     * Passes the resumed queue's key, its local destination name and a size.
     */
    public boolean onQueueResume( Object destKey, String localDestination, int size);
}
