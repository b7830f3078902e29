package progress.message.mpi;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * An MPI (Multi-Protocol Interoperability) TopicSession.
 */
public class TopicSession extends Session
		implements progress.message.jclient.mp.TopicSession {

	/*
	 * Holds the instantiated TopicSession from the MQ JMS Interface
	 */
	private progress.message.jclient.TopicSession m_session = null;

	/**
	 * Kept here as well as passed to the superclass.
	 */
	private String m_SessionID;

	@SuppressWarnings("unused")
	private boolean HAS_PUBLISHER = false;

	private boolean HAS_SUBSCRIBER = false;

	/**
	 * Return a new TopicSession Object
	 *
	 * @param sessionObject
	 *            the MQ JMS Interface TopicSession Object. Specifically, a new
	 *            progress.message.jclient.TopicSession
	 * @param connectionObject
	 *            the connection used to create this Session
	 * @param sessionID
	 *            the identifier of this Session
	 * @param sessionName
	 *            the name of this Session, passed on to the Session
	 */

	TopicSession(javax.jms.Session sessionObject,
			TopicConnection connectionObject, String sessionID, String sessionName) {
		super(sessionObject, connectionObject, sessionID, sessionName);
		m_SessionID = sessionID;
		// Any sessionObject that is not a progress.message.jclient.TopicSession fails here with a
		// ClassCastException, after the superclass has already been set up.
		this.m_session = (progress.message.jclient.TopicSession) sessionObject;
	}// TopicSession

	/**
	 * Create a TopicSubscriber for a specific Topic
	 *
	 * @param topic
	 *            the Topic to subscribe to
	 * @return a TopicSubscriber for the specified Topic
	 * @exception JMSException
	 *                if the TopicSession is null, if adaptive pacing is
	 *                enabled, or if the TopicSession fails to create the
	 *                TopicSubscriber due to some internal error
	 */
	public javax.jms.TopicSubscriber createSubscriber(Topic topic)
			throws JMSException {

		/*
		 * Todo: uniquely generate a subscriberID per topic subscription
		 */
		String subscriberID = "UNMANAGED/TopicSubscriberId:default";

		// Checked before adaptive pacing, so a closed or null session always reports the illegal
		// state first.
		if (m_session == null) {
			throw new JMSException(
					"Managed Client Illegal State exception. Topic Session is closed or null.");
		}

		// Adaptive pacing sessions refuse every consumer, whatever the topic.
		if (getAdaptivePacing() == true) {
			throw new JMSException("Adaptive Pacing session exception. "
					+ "Adaptive pacing not supported for consumers.");
		}

		javax.jms.TopicSubscriber subscriber = new TopicSubscriber(
				m_session.createSubscriber(topic), subscriberID, this);

		if (getAdaptivePacing() == true) {
			consumerList.add(subscriber);
		}

		// Set only after the underlying subscriber was created, so a failed creation does not
		// later block createPublisher.
		HAS_SUBSCRIBER = true;
		return subscriber;
	}

	/**
	 * Create a TopicSubscriber for a specific Topic
	 *
	 * @param topic
	 *            the Topic to subscribe to
	 * @param messageSelector
	 *            only return messages matching the message selector
	 * @param NoLocal
	 *            if true then this TopicSession will not receive messages it
	 *            published.
	 * @return a TopicSubscriber for the specified Topic
	 * @exception JMSException
	 *                if the TopicSession is null, if adaptive pacing is
	 *                enabled, if the TopicSession fails to create the
	 *                TopicSubscriber due to some internal error or if an
	 *                invalid message selector was specified.
	 */
	public javax.jms.TopicSubscriber createSubscriber(Topic topic,
			String messageSelector, boolean NoLocal) throws JMSException {

		/*
		 * Todo: uniquely generate a subscriberID per topic subscription
		 */
		String subscriberID = "UNMANAGED/TopicSubscriberId:default";

		// Same order as the single-argument form: the null session is reported before adaptive
		// pacing.
		if (m_session == null) {
			throw new JMSException(
					"Managed Client Illegal State exception. Topic Session is closed or null.");
		}

		if (getAdaptivePacing() == true) {
			throw new JMSException("Adaptive Pacing session exception. "
					+ "Adaptive pacing not supported for consumers.");
		}

		javax.jms.TopicSubscriber subscriber = new TopicSubscriber(
				m_session.createSubscriber(topic, messageSelector, NoLocal),
				subscriberID, this);

		if (getAdaptivePacing() == true) {
			consumerList.add(subscriber);
		}

		// Set only after the underlying subscriber, including its selector, was accepted.
		HAS_SUBSCRIBER = true;
		return subscriber;
	}

	/**
	 * Create a TopicPublisher for a specific topic.
	 *
	 * @param topic
	 *            a specific TopicDestination
	 * @return a TopicPublisher for the specified Topic
	 * @exception JMSException
	 *                if the TopicSession is null, if adaptive pacing is
	 *                enabled and a subscriber already exists, or if the
	 *                TopicSession fails to create the TopicPublisher due to
	 *                some internal error
	 */
	public javax.jms.TopicPublisher createPublisher(Topic topic)
			throws JMSException {

		/*
		 * Todo: uniquely generate a publisherID per producer
		 */
		String publisherID = "UNMANAGED/TopicPublisherId:default";

		if (m_session == null) {
			throw new JMSException(
					"Managed Client Illegal State exception. Topic Session is closed or null.");
		}

		// Under adaptive pacing a session may not both consume and publish, so a publisher is
		// refused once any subscriber has been created on it.
		if ((getAdaptivePacing() == true) && (HAS_SUBSCRIBER == true)) {
			throw new JMSException(
					"Adaptive Pacing session exception. "
							+ "Topic Session already has a Subscriber defined. "
							+ " Mixed mode sessions not supported.");
		}

		javax.jms.TopicPublisher publisher = new TopicPublisher(
				m_session.createPublisher(topic), publisherID, this);

		// Only paced sessions track their publishers in producerList.
		if (getAdaptivePacing() == true) {
			producerList.add(publisher);
		}

		HAS_PUBLISHER = true;
		return publisher;
	}
} //TopicSession
