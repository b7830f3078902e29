package progress.message.broker;

/**
 * A subscription of the broker that can expire: its expiration time and its place in the expiration
 * queue.
 */
public interface IBrokerSubscription
{
    /**
     * Index and key of this subscription in the expiration queue. They are kept through the two
     * setters below and read by the queue.
     */
    public int getExpQIndex();
    public long getExpQKey();
    public long getTTE();
    public void setExpQIndex(int i);
    public void setIBMark(boolean mark);
    public void setExpQKey(long key);
}
