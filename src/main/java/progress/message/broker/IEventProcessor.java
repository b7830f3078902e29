package progress.message.broker;

import java.util.ArrayList;

/**
 * Replays the broker's events at startup, from the recovery log or from the replication stream of
 * the active broker.
 */
public interface IEventProcessor
{
    public boolean recoveredFromLog();
    /**
     * A failure here fails broker startup as EStartupFailure.
     */
    public long processEvents() throws EStartupFailure;
    public void redoDurableStats(ArrayList stats);
    /**
     * Pairs with redoSyncEnd, which closes the replayed synchronization.
     */
    public void redoSyncBegin();
    public void redoSyncEnd();
    public void redoSubscribe(SubscribeEvt evt);
}
