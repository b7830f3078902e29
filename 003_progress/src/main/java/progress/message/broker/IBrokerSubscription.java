package progress.message.broker;

/**
 * DOC
 */
public interface IBrokerSubscription
{
    public int getExpQIndex();
    public long getExpQKey();
    public long getTTE();
    public void setExpQIndex(int i);
    public void setExpQKey(long key);
}
