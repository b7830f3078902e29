package progress.message.mpi;

import javax.jms.JMSException;
import javax.jms.Queue;

/**
 * A managed client QueueReceiver, wrapping the receiver of the delegate queue session.
 */
public class QueueReceiver extends MessageConsumer implements progress.message.jclient.mp.QueueReceiver
{
	private javax.jms.QueueReceiver receiver = null;

	QueueReceiver(javax.jms.QueueReceiver receiverObject, String receiverId, Session ses)
	{
		super(receiverObject, receiverId, ses);
		// Kept with its QueueReceiver type so that getQueue can reach the queue.
		receiver = receiverObject;
	}

	public Queue getQueue() throws JMSException
	{
		if (receiver == null)
			throw new JMSException("Managed Client Illegal State exception. Receiver is null.");
		return receiver.getQueue();
	}
}
