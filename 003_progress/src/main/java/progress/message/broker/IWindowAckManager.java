package progress.message.broker;

/**
 * DOC
 */
public interface IWindowAckManager
{
    public void receivedTxnMsg(int tid, long receiptTracking);
    public void receivedWindowAckAck(int tid, long receiptTracking, long storageTracking);
    public void sendWindowAck(int tid, long receiptTracking, long[] storageTrackings);
}
