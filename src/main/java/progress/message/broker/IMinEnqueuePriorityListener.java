package progress.message.broker;

/**
 * Waits for a client's outgoing queue (or a neighbour broker) to take messages of lower priority
 * again: a queue that could not dispatch because of flow control registers itself, and is told
 * when the minimum priority the client accepts has changed.
 */
public interface IMinEnqueuePriorityListener
{
    /**
     * Called once the minimum enqueue priority changed, so a queue that waited can try again.
     */
    public void notifyMinEnqueuePriorityChange();
}
