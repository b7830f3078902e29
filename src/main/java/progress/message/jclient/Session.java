package progress.message.jclient;

import javax.jms.JMSException;

import org.w3c.dom.Document;

/**
 * A session with the product's additions to javax.jms.Session: XML, multipart and multi-topic
 * messages, flow control and transaction batching settings. Implemented by
 * progress.message.jimpl.Session.
 */
public interface Session extends javax.jms.Session
{
    public XMLMessage createXMLMessage() throws JMSException;

    public XMLMessage createXMLMessage(String text) throws JMSException;

    public XMLMessage createXMLMessage(Document document) throws JMSException;

    public MultipartMessage createMultipartMessage() throws JMSException;

    public MultiTopic createMultiTopic() throws JMSException;

    public void setFlowControlDisabled(boolean disabled);

    public void setFlowToDisk(int setting);

    public int getFlowToDisk();

    public void setDurableMessageOrder(boolean durableMessageOrder);

    public boolean getDurableMessageOrder();

    public void setSendTimeout(int milliseconds) throws JMSException;

    public int getSendTimeout();

    public void setSplitMultiTopicDelivery(boolean value);

    public boolean getSplitMultiTopicDelivery();

    public void setTxnBatchSize(int size) throws JMSException;

    public int getTxnBatchSize() throws JMSException;

    public void setAckBatchingEnabled(boolean enabled) throws JMSException;

    public void commit(String transactionId) throws JMSException;

    public void commit(String transactionId, long lifespan) throws JMSException;

    public javax.jms.TemporaryQueue createTemporaryQueue(String customID) throws JMSException;

    public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name, long timeToLive) throws JMSException;

    public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name, String messageSelector, boolean noLocal, long timeToLive) throws JMSException;
}
