package progress.message.ft;

import progress.message.broker.AgentSender;

/**
 * The sender thread of a replication channel: an agent sender that the connection manager stops
 * when the channel is no longer the active one.
 */
final class ReplicationSender extends AgentSender
{
    ReplicationSender(ReplicationChannel channel)
    {
        super(channel);
        setName("ReplicationSender of " + channel);
    }

    /** Stops the thread; mgrams still queued on it are not written. */
    void stopThread()
    {
        // The shutdown is marked before the interrupt, so the woken thread already finds it set.
        shutdown();
        interrupt();
    }
}
