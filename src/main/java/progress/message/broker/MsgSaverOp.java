package progress.message.broker;

import java.io.IOException;

import progress.message.ft.IFTEventProcessor;

/**
 * An operation of the message saver: it runs against the broker database in the saver's batch
 * transaction (doit), is post-processed once that transaction committed, and may be replicated to
 * the standby broker, before or after it ran.
 */
public interface MsgSaverOp
{
    /** Runs the operation in the saver's current database transaction. */
    public void doit(BrokerDatabase db) throws IOException;

    /** Runs after the saver's transaction committed. */
    public void postProcess() throws InterruptedException;

    /** What postProcess runs (an op made for replication has none until it is given one). */
    public void setPostProcessor(ISaverPostProcessor pp);

    /** The message the operation is for, or -1. */
    public long getMessageId();

    /** True when the operation is replicated to the standby broker. */
    public boolean isReplicateable();

    /** True when a replicated operation is replicated after it ran rather than before. */
    public boolean replicatePostDoit();

    /**
     * Claims the operation for the saver; false when it was cancelled before the saver reached it,
     * and is then skipped.
     */
    public boolean markProcessedBySaver();

    /** True when a replicated operation carries fault-tolerance state the standby must apply. */
    public boolean hasFTMetaState();

    /** On the standby: applies the operation's fault-tolerance state through the processor. */
    public void updateFTMetaState(IFTEventProcessor ft) throws InterruptedException;
}
