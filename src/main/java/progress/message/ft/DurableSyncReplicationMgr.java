package progress.message.ft;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * Tracks, on the active, how far the dynamic sync of durable (pub/sub) messages has got, so that
 * the message saver does not replicate live operations on messages the sync will still send from
 * the store. The sync walks the message ids from the low end up to the highest id saved when it
 * began; an operation on a message in the part not yet walked is suppressed, since the sync reads
 * that message's state from the store afterwards. Operations on messages already walked, or newer
 * than the sync, are replicated as usual. The message saver thread runs both the sync's reads and
 * the live operations, so the two are seen in one order.
 */
public final class DurableSyncReplicationMgr extends DebugObject
{
    private boolean m_syncing = false;
    private boolean m_undelMsgsComplete = false;
    /**
     * -1 means no id has been walked yet, so every id up to the max is suppressed. For example,
     * with max 1000 and current 400, ids 401 to 1000 are suppressed, while 400 and 1001 are
     * replicated.
     */
    private long m_currentTrackingNum = -1;
    private long m_maxTrackingNum = -1;

    public DurableSyncReplicationMgr()
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "DurableSyncReplicationMgr" : null);
    }

    /**
     * Starts tracking a sync of the messages with ids up to maxTrackingNum.
     */
    public synchronized void startDynamicSync(long maxTrackingNum)
    {
        m_syncing = true;
        m_undelMsgsComplete = false;
        m_currentTrackingNum = -1;
        m_maxTrackingNum = maxTrackingNum;
        if (DEBUG) debug("durable dynamic sync started, max tracking = " + maxTrackingNum);
    }

    /**
     * True when a live operation on the message with this id is not to be replicated, because
     * the sync has yet to send that message.
     */
    public synchronized boolean suppressSynchronization(long messageId)
    {
        // Once the undelivered infos are complete, nothing is suppressed, even while m_syncing is
        // still true.
        if (!m_syncing || m_undelMsgsComplete)
            return false;
        return messageId > m_currentTrackingNum && messageId <= m_maxTrackingNum;
    }

    /** The sync has sent the messages with ids up to this one. */
    public synchronized void setCurrentTrackingNum(long trackingNum)
    {
        // Only moves forward; a lower value is ignored.
        if (trackingNum > m_currentTrackingNum)
            m_currentTrackingNum = trackingNum;
    }

    public synchronized long getCurrentTrackingNum()
    {
        return m_currentTrackingNum;
    }

    /** All undelivered message infos of the range have been sent. */
    public synchronized void setUndelMsgsComplete()
    {
        m_undelMsgsComplete = true;
        if (DEBUG) debug("undelivered message infos replicated");
    }

    public synchronized boolean isSyncing()
    {
        return m_syncing;
    }

    /** The last chunk of messages has been sent: the sync is over. */
    public synchronized void dynamicSyncComplete()
    {
        m_syncing = false;
        m_undelMsgsComplete = true;
        notifyAll();
        if (DEBUG) debug("durable dynamic sync complete");
    }

    /** Waits until dynamicSyncComplete or reset has been called. */
    public synchronized void waitForDynamicSyncComplete() throws InterruptedException
    {
        // The loop guards against spurious wakeups. reset ends the wait too, because it also
        // clears m_syncing.
        while (m_syncing)
            wait();
    }

    /** Stops tracking: a sync that was going on is abandoned. */
    public synchronized void reset()
    {
        m_syncing = false;
        // Unlike dynamicSyncComplete, this clears the complete flag. Either way
        // suppressSynchronization returns false, since m_syncing is false.
        m_undelMsgsComplete = false;
        m_currentTrackingNum = -1;
        m_maxTrackingNum = -1;
        notifyAll();
    }
}
