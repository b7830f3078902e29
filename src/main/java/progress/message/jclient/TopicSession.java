package progress.message.jclient;

import javax.jms.JMSException;

public interface TopicSession extends javax.jms.TopicSession, Session
{
    /** A durable subscriber whose subscription expires when unused for timeToLive milliseconds. */
    public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name, long timeToLive) throws JMSException;
}
