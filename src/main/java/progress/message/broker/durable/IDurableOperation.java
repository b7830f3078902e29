package progress.message.broker.durable;

import java.io.IOException;
import progress.message.broker.BrokerDatabase;

/**
 * An operation on durable subscriptions that runs against the broker database on the durable
 * operation thread, then posts its reply.
 */
public interface IDurableOperation
{
    public void doit(BrokerDatabase db) throws IOException;
    public boolean isReplicateable();
    /**
     * May block, and ends early when the thread is interrupted.
     */
    public void postProcess() throws InterruptedException;
}
