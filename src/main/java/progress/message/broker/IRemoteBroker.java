package progress.message.broker;

import progress.message.msg.IMgram;

/**
 * Another broker this one sends to: a routing node or a neighbour in the same cluster.
 */
public interface IRemoteBroker
{
    /**
     * expireSent and expireInDoubt may block and can be interrupted.
     */
    public void expireSent() throws InterruptedException;
    public String getBrokerName();
    public long getClientID();
    public int getInDoubtQMsgsCount();
    public String getNodeName();
    public int getPendingQMsgsCount();
    public String getPendingQueueName();
    public boolean isConnected();
    public boolean isConnecting();
    public long getInDoubtTime();
    public void setInDoubtTime(long time);
    public boolean hasInDoubtState();
    public void expireInDoubt() throws InterruptedException;
    public boolean isHttp();
    public boolean isNeighbor();
    /**
     * When dispatch is refused, the listener is kept and told once the minimum enqueue priority
     * changes.
     */
    public boolean isOkToDispatch(IMinEnqueuePriorityListener iMinEnqPrioListener);
    public boolean isOkToSend(PublishLimiterNotify notifyLimiter);
    /**
     * May block and be interrupted; the boolean result reports the outcome of the send.
     */
    public boolean send(IMgram m) throws InterruptedException;
    public void sendThrough(IMgram m);
}
