package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A message consumer with a settable prefetch window (the messages the broker sends ahead, and the
 * level at which more are asked for).
 */
public interface MessageConsumer extends javax.jms.MessageConsumer
{
    /**
     * The count is how many messages the broker may send ahead.
     */
    public void setPrefetchCount(int count) throws JMSException;

    public int getPrefetchCount();

    /**
     * The threshold is the level of buffered messages at which more are asked for.
     */
    public void setPrefetchThreshold(int threshold) throws JMSException;

    public int getPrefetchThreshold();
}
