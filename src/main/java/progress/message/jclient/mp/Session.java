package progress.message.jclient.mp;

import javax.jms.JMSException;

/**
 * A managed client session. With adaptive pacing on, its delegate is transacted and its producers
 * or consumers (never both) commit every batch size messages or timer seconds; the caller's own
 * commit and rollback are then ignored.
 */
public interface Session extends progress.message.jclient.Session
{
    public void commit(String transactionId) throws JMSException;

    public void commit(String transactionId, long requestTimeout) throws JMSException;

    public javax.jms.TemporaryQueue createTemporaryQueue(String baseName) throws JMSException;

    public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name, long timeToLive)
        throws JMSException;

    public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name,
        String messageSelector, boolean noLocal, long timeToLive) throws JMSException;

    public String getSessionID();

    public String getSessionName();

    public boolean getAdaptivePacing();

    public void setAdaptivePacingBatchSize(int batchSize);

    public int getAdaptivePacingBatchSize();

    public void setAdaptivePacingTimer(int seconds);

    public int getAdaptivePacingTimer();
}
