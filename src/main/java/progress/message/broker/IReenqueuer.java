package progress.message.broker;

import java.util.Vector;

/**
 * Puts messages back on their queues for a client (its sender thread does it), either at once or
 * when flushed.
 */
public interface IReenqueuer
{
    /**
     * With sync the messages go back at once; otherwise they wait for flushReenqueues.
     */
    public void notifyReenqueue(IAgentQueue queue, Vector msgs, boolean sync, InDoubtQMsgReenqueueEvt evt);

    public void flushReenqueues();
}
