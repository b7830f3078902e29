package progress.message.jclient.mp;

/** A managed client producer, with the figures of its pacing. */
public interface MessageProducer extends javax.jms.MessageProducer
{
    public boolean isAdaptivePacing();

    public int getAdaptivePaceBatchSize();

    public int getAdaptivePaceTimer();

    /** Messages sent so far. */
    public long getMessageCount();

    /** Messages sent and not yet committed. */
    public int getInWaitMessageCount();

    public String getAdaptivePaceStatistics();
}
