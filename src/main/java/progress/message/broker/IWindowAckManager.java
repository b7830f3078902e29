package progress.message.broker;

/**
 * The window acknowledgements of the transacted messages of a client sent once and only once.
 */
public interface IWindowAckManager
{
    public void receivedTxnMsg(int tid, long receiptTracking);
    public void receivedWindowAckAck(int tid, long receiptTracking, long storageTracking);
    /**
     * One window ack covers several storage trackings for one receipt tracking.
     */
    public void sendWindowAck(int tid, long receiptTracking, long[] storageTrackings);
}
