package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * A <CODE>TopicSession</CODE> object provides methods for creating
 * <CODE>TopicSubscribers</CODE>, <CODE>Topics</CODE>, <CODE>TemporaryTopics</CODE>,
 * <CODE>TopicPublishers</CODE> and <CODE>Messages</CODE>,
 * and for processing incoming messages.
 *
 * @see      javax.jms.TopicPublisher
 * @see      javax.jms.TopicSubscriber
 */
public class TopicSession extends Session implements progress.message.jclient.TopicSession {
    
    public TopicSession(Connection connection, boolean transacted, int acknowledgeMode, String sessionName) throws JMSException {
	super(connection, transacted, acknowledgeMode, sessionName);
    }

    /**
     *  Create a subscriber for the specified topic.
     */
    public javax.jms.TopicSubscriber createSubscriber(javax.jms.Topic topic) throws JMSException {
	// The persistence check runs before the consumer is created, so a failing check creates
	// nothing.
	m_jconnection.checkPersistence("createSubscriber");
	return (javax.jms.TopicSubscriber)createConsumer(topic);
    }

    public javax.jms.TopicSubscriber createSubscriber(javax.jms.Topic topic, String messageSelector, boolean noLocal) throws JMSException {
	m_jconnection.checkPersistence("createSubscriber");
	return (javax.jms.TopicSubscriber)createConsumer(topic, messageSelector, noLocal);
    }

    /**
     *  Create a topic publisher for the specified topic.
     */
    public javax.jms.TopicPublisher createPublisher(javax.jms.Topic topic) throws JMSException {
	javax.jms.TopicPublisher producer = null;
	// A closing session refuses to create publishers.
	if (isClosing()) throw getJMSObjectClosedException();
	producer = new progress.message.jimpl.TopicPublisher(this, topic);
	// Use persistent delivery when the session defaults to it.
	if (isDefaultToPersistentDelivery()) producer.setDeliveryMode(javax.jms.DeliveryMode.PERSISTENT);
	return producer;
    }

}
