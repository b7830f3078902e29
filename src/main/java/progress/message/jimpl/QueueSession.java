/*
 * Creates queue receivers and senders on top of the generic Session. Both receiver methods first
 * ask the connection to check persistence, then delegate to createConsumer and cast the result.
 * The sender method refuses a closing session and makes the new sender persistent when the session
 * defaults to persistent delivery.
 */
package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * This class implements <code>javax.jms.QueueSession</code> interface.
 */
public class QueueSession extends Session implements progress.message.jclient.QueueSession
{
	public QueueSession(Connection jconnection, boolean transacted, int acknowledgeMode, String inputThreadName)
		throws JMSException
	{
		super(jconnection, transacted, acknowledgeMode, inputThreadName);
	}
	
	public javax.jms.QueueReceiver createReceiver(javax.jms.Queue queue) throws JMSException
	{
	  m_jconnection.checkPersistence("createReceiver");
		return (javax.jms.QueueReceiver) createConsumer(queue);
	}
	
	public javax.jms.QueueReceiver createReceiver(javax.jms.Queue queue, java.lang.String messageSelector)
		throws JMSException
	{
	  m_jconnection.checkPersistence("createReceiver");
		return (javax.jms.QueueReceiver) createConsumer(queue, messageSelector);
	}

	public javax.jms.QueueSender createSender(javax.jms.Queue queue) throws JMSException
	{
		QueueSender sender = null;
		// Checked before construction, so a closing session throws its closed exception and no
		// sender object is built.
		if (isClosing())
			throw getJMSObjectClosedException();
		sender = new QueueSender(this, queue);
		// Only upgrades to PERSISTENT; otherwise the sender keeps whatever delivery mode the
		// MessageProducer constructor gave it.
		if (isDefaultToPersistentDelivery())
			sender.setDeliveryMode(javax.jms.DeliveryMode.PERSISTENT);
		return sender;
	}

} // class QueueSession
