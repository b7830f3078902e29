package progress.message.broker.gs;

import progress.message.broker.IMinEnqueuePriorityListener;
import progress.message.zclient.DebugObject;

/**
 * Listens to the routing queues the global subscription requests travel on: when a queue's
 * minimum enqueue priority changes (it has room again), the request sender is woken to send the
 * requests waiting for that queue.
 */
public class GSRoutingQueueListener extends DebugObject implements IMinEnqueuePriorityListener
{
    private GSManager m_manager;

    public GSRoutingQueueListener(GSManager manager)
    {
        super("GSRoutingQueueListener");
        m_manager = manager;
    }

    public void notifyMinEnqueuePriorityChange()
    {
        Object sender = m_manager.getRequestSender();
        // Until there is a request sender there is no one to wake.
        if (sender == null)
            return;
        if (DEBUG)
            debug("routing queue priority changed; waking " + sender);
        // notifyAll needs the sender's monitor. It wakes threads waiting on the sender object
        // itself.
        synchronized (sender)
        {
            sender.notifyAll();
        }
    }
}
