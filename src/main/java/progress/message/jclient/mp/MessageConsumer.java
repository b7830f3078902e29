package progress.message.jclient.mp;

/** A managed client consumer, with the figures of its pacing. */
public interface MessageConsumer extends progress.message.jclient.MessageConsumer
{
    public boolean isAdaptivePacing();

    public int getAdaptivePaceBatchSize();

    public int getAdaptivePaceTimer();

    /** Messages received so far. */
    public long getMessageCount();

    /** Messages received and not yet committed. */
    public int getInWaitMessageCount();

    /**
     * All pacing statistics as a single string.
     */
    public String getAdaptivePaceStatistics();
}
