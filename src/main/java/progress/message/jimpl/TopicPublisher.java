package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * This class implements <code>javax.jms.TopicPublisher</code> interface: a producer bound to a
 * topic (or to none, when every publish names its topic).
 */
public class TopicPublisher extends progress.message.jimpl.MessageProducer
	implements javax.jms.TopicPublisher
{
	/**
	 * A null topic makes an unbound publisher; each publish must then name its topic.
	 */
	public TopicPublisher(Session session, javax.jms.Topic topic) throws JMSException
	{
		super(session, topic);
	}

	/**
	 * Gets the topic associated with this <code>TopicPublisher</code>.
	 */
	public javax.jms.Topic getTopic() throws JMSException
	{
		return (javax.jms.Topic) super.getDestination();
	}

	/** Publishes a message with the publisher's default delivery mode, priority and time to live. */
	public void publish(javax.jms.Message message) throws JMSException
	{
		// Each publish passes straight to the matching send, so the producer's checks and defaults
		// apply unchanged.
		super.send(message);
	}

	/**
	 * These values are passed to send for this one message.
	 */
	public void publish(javax.jms.Message message, int deliveryMode, int priority, long timeToLive)
			throws JMSException
	{
		super.send(message, deliveryMode, priority, timeToLive);
	}

	/** Publishes a message to the given topic (for a publisher created without one). */
	public void publish(javax.jms.Topic topic, javax.jms.Message message) throws JMSException
	{
		super.send(topic, message);
	}

	public void publish(javax.jms.Topic topic, javax.jms.Message message, int deliveryMode,
			int priority, long timeToLive) throws JMSException
	{
		super.send(topic, message, deliveryMode, priority, timeToLive);
	}
}
