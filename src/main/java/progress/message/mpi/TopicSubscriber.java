package progress.message.mpi;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * An MPI (Multi-Protocol Interoperability) TopicSubscriber.
 *
 * @see progress.message.jclient.TopicSubscriber
 */
public class TopicSubscriber extends MessageConsumer
		implements progress.message.jclient.mp.TopicSubscriber {
	/*
	 * Holds the instantiated TopicSubscriber from the MQ JMS Interface
	 */
	private javax.jms.TopicSubscriber m_subscriber = null;

	private String m_subscriberID;

	private Session m_session = null;

	/**
	 * Return a new TopicSubscriber Object
	 *
	 * @param subscriberObject
	 *            the MQ JMS Interface TopicSubscriber Object
	 * @param subscriberID
	 *            the identifier of this TopicSubscriber
	 * @param ses
	 *            the managed client Session creating this TopicSubscriber
	 */

	TopicSubscriber(javax.jms.TopicSubscriber subscriberObject,
			String subscriberID, Session ses) {
		super(subscriberObject, subscriberID, ses);
		m_subscriberID = subscriberID;
		this.m_subscriber = subscriberObject;
		// Holds the same Session passed to the superclass.
		this.m_session = ses;
	}

	/**
	 * Return the Topic associated with this TopicSubscriber
	 *
	 * @return the Topic
	 * @exception JMSException
	 *                if the subscriber fails due to some internal error or
	 *                if the subscriber is null
	 */
	public Topic getTopic() throws javax.jms.JMSException {
		// A missing wrapped subscriber is reported as a JMSException rather than a
		// NullPointerException.
		if (m_subscriber == null) {
			throw new JMSException(
					"Managed Client Illegal State exception. Subscriber is null.");
		}

		return m_subscriber.getTopic();
	}

	/**
	 * Return if this Subscriber is a NoLocal
	 *
	 * @return true if noLocal is specified on this subscription
	 * @exception JMSException
	 *                if the subscriber fails due to some internal error or
	 *                if the subscriber is null
	 */
	public boolean getNoLocal() throws javax.jms.JMSException {
		// Same guard as getTopic, so callers see a JMSException for a missing subscriber.
		if (m_subscriber == null) {
			throw new JMSException(
					"Managed Client Illegal State exception. Subscriber is null.");
		}

		return m_subscriber.getNoLocal();
	}

} // TopicSubscriber
