package progress.message.jclient;

import javax.jms.JMSException;

/** A queue browser with a settable prefetch window. Implemented by progress.message.jimpl.QueueBrowser. */
public interface QueueBrowser extends javax.jms.QueueBrowser
{
    public void setPrefetchCount(int count) throws JMSException;

    public int getPrefetchCount();

    public void setPrefetchThreshold(int threshold) throws JMSException;

    public int getPrefetchThreshold();
}
