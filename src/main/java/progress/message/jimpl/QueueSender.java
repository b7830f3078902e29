package progress.message.jimpl;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ESubjectNotSet;
import progress.message.client.ETransactionFailure;
import progress.message.client.EUnauthorizedUndeliveredDestination;
import progress.message.client.prAccessor;

/**
 * 
 * This class implements <code>javax.jms.QueueSender</code> interface.
 */
public class QueueSender extends progress.message.jimpl.MessageProducer
	implements javax.jms.QueueSender 
{
	/**
	 * Creates a sender bound to the given queue; the superclass keeps the session and destination,
	 * and getQueue() casts that destination back to a Queue.
	 */
	public QueueSender(Session session, javax.jms.Queue queue) throws JMSException
	{
		super(session, queue);
	}
	
	/**
	 * Gets queue associated with this <code>QueueSender</code>.
	 * 
	 * @return This sender's <code>Queue</code>.
	 * 
	 * @throws JMSException
	 *             if a JMS error occurs.
	 */
	public javax.jms.Queue getQueue() throws JMSException
	{
		return (javax.jms.Queue) super.getDestination();
	}
	
	/**
	 * Sends a message using <code>QueueSender</code>'s default values for
	 * delivery mode, priority, and time to live.
	 * 
	 * @param m
	 *            The <code>Message</code> to send.
	 * @throws JMSException
	 *             if a JMS error occurs.
	 */
	public void send(javax.jms.Message m) throws JMSException
	{
		super.send(m);
	}
	
	/**
	 * Sends a message to a queue using the given delivery mode, priority,
	 * and time to live.
	 * 
	 * @param m
	 *            The message to be sent
	 * @param deliveryMode
	 *            The delivery mode to use
	 * @param priority
	 *            The priority for this message
	 * @param timeToLive
	 *            The message's lifetime (in milliseconds)
	 * 
	 * @throws JMSException
	 *             if a JMS error occurs.
	 */
	public void send(javax.jms.Message m, int deliveryMode, int priority, long timeToLive)
			throws JMSException
	{
		super.send(m, deliveryMode, priority, timeToLive);
	}
	
	/**
	 * Sends a message to a specified <code>Queue</code>. The default delivery
	 * params specified for this <code>QueueSender</code> are used.
	 * 
	 * @param queue
	 *            The <code>Queue</code> to send this message to.
	 * @param message
	 *            The <code>Message</code> to send.
	 * @throws JMSException
	 *             if a JMS error occurs.
	 */
	public void send(javax.jms.Queue queue, javax.jms.Message message) throws JMSException
	{
		super.send(queue, message);
	}
	
	/**
	 * Sends a message to a specific queue. The message's priority and
	 * expiration are set as explicitly specified in the arguments.
	 * <code>DeliveryMode</code>, <code>priority</code> and
	 * <code>timeToLive</code> specified in the arguments override the
	 * defaults specified in the <code>QueueSender</code>.
	 * 
	 * @param queue
	 *            Queue to send the message on
	 * @param message
	 *            Message to send
	 * @param deliveryMode
	 *            The delivery mode to use
	 * @param priority
	 *            The priority for this message
	 * @param timeToLive
	 *            The message's lifetime (in milliseconds)
	 * 
	 * @throws JMSException
	 *             if a JMS error occurs.
	 * 
	 */
	public void send(javax.jms.Queue queue, javax.jms.Message message, int deliveryMode,
			int priority, long timeToLive) throws JMSException
	{
		super.send(queue, message, deliveryMode, priority, timeToLive);
	}
	
	/**
	 * Sends an acknowledgment forward message through the acknowledgment
	 * session of the given session.
	 * 
	 * @param jsession
	 *            The current <code>Session</code>.
	 * @param queue
	 *            The <code>Queue</code> to send this message to.
	 * @param recvClientID
	 *            The receiver's ID.
	 * @param msgTracking
	 *            The message's tracking number.
	 * @param origPersistent
	 *            The persistence state of the original Message object.
     * @param replyTo 
     *            The replyTo field on the original message (may be null) 
	 * @throws JMSException
	 *             if a JMS error occurs.
	 */
	static void sendAckForward(
    Session jsession, 
    javax.jms.Queue queue,
		long recvClientID, 
		long msgTracking, 
		boolean origPersistent,
		javax.jms.Destination replyTo, 
		int deliveryMode,
		int priority,
		long timeToLive) throws JMSException
	{
		// The acknowledgment forward travels over the session's separate ack session, so a closed
		// session, a missing message handler or a missing ack session are all reported as a closed
		// session before anything is built.
		if (jsession == null || jsession.m_zmessageHandler == null ||
				jsession.getAckSession() == null)
		{
			throw new javax.jms.IllegalStateException(prAccessor.getString("SESSION_CLOSED"));
		}
		
		Message jmsg = new progress.message.jimpl.Message();
		// DEFAULT_PRIORITY is mapped to 4 here before the range check, so the check always sees an
		// explicit value.
		if (priority == javax.jms.Message.DEFAULT_PRIORITY)
			priority = 4;
		// Only priorities 0 through 9 are accepted; for example 10 or -1 is rejected before any
		// header is set.
		if ((priority < 0) || (priority > 9))
		{
			throw JMSExceptionUtil.createJMSException(prAccessor.getString("PRI_OUT_RANGE"), null);
		} // if
		try
		{
			// The point-to-point marker is set on the raw envelope first, ahead of destination,
			// routing and reply-to handling.
			jmsg.m_zenvelope.setPtp((byte) 11);
			jmsg.setJMSDestination(queue);
			jmsg.setDefaultRoutingForURLDestination(queue);
			// The undelivered destination is validated against the connection's routing node; an
			// unauthorized one surfaces as EUnauthorizedUndeliveredDestination and becomes a JMS
			// security exception below.
			jmsg.validateUndeliveredDestination(queue, jsession.getJconnection().getRoutingNodeName());

			jmsg.setJMSReplyTo(replyTo);
			// Reply-to is first set as given and then adjusted against the target queue and
			// session; replyTo may be null.
			jmsg.adjustJMSReplyTo(queue, jsession, replyTo);
			
			jmsg.setJMSDeliveryMode(deliveryMode);
			jmsg.setJMSPriority(priority);
			// timeToLive is stored directly as the expiration value, with no addition of the
			// current time.
			jmsg.setJMSExpiration(timeToLive);
			// The tracking number, receiver client ID and original persistence travel as message
			// properties, so the receiving side reads them by these exact names.
			jmsg.setLongProperty("tracking",
					msgTracking);
			jmsg.setLongProperty("receiverClientID",
					recvClientID);
			jmsg.setBooleanProperty(
        "origPersistent", 
        origPersistent);

			// Only the envelope is published through the ack session, not through this producer's
			// regular send path.
			jsession.getAckSession().publish(jmsg.m_zenvelope);
		}
		catch (EUnauthorizedUndeliveredDestination eud)
		{
			throw JMSExceptionUtil.createJMSSecurityException(eud);
		}
		catch (ESecurityPolicyViolation espv)
		{
			// A policy violation is reported with the queue name appended, so the caller can see
			// which queue refused the send.
			throw JMSExceptionUtil.createJMSSecurityException(prAccessor
					.getString("NOT_AUTH_SEND")
					+ queue.getQueueName(), espv);
		}
		catch (EParameterIsNull epis)
		{
			throw JMSExceptionUtil.createJMSException(epis);
		}
		catch (ESubjectNotSet esns)
		{
		  // A subject that is not set is treated as an invalid destination rather than a generic
		  // JMS error.
		  throw new InvalidDestinationException(esns.getMessage());
		}
		catch (ETransactionFailure etf)
		{
			throw JMSExceptionUtil.createJMSException(etf);
		}
		catch (ENetworkFailure enf)
		{
			throw JMSExceptionUtil.createJMSException(enf);
		}
		catch (EGeneralException ege)
		{
			// Error 3004 alone is rethrown with the error code "-17"; every other general failure
			// keeps its default conversion.
			if (ege.getErrorId() == 3004)
			{
				throw JMSExceptionUtil.createJMSException(ege.getMessage(), new Integer(-17).toString(),ege);
			}
			else throw JMSExceptionUtil.createJMSException(ege);
		}
	} // sendAckForward()
} // class QueueSender
