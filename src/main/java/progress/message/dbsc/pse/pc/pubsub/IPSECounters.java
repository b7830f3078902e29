package progress.message.dbsc.pse.pc.pubsub;



/**
 * The counters of the pub/sub store: last message id, sequence number and topic size.
 */
public interface IPSECounters
{
    /**
     * A change to these signatures must be made in every implementation.
     */
    public void setSequenceNumber(long seq);

    public void setTopicDBSize(long size);

    public void setMessageId(long id);

    public long getMessageId();

    public long getSequenceNumber();

    public long getTopicDBSize();

    public java.lang.String toStringAll();
}
