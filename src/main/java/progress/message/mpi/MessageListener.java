/*
 * Wraps a user listener so that each delivered message is counted and, under adaptive pacing,
 * added to the consumer's pacer wait count for batch commits.
 */
package progress.message.mpi;

import javax.jms.JMSException;
import javax.jms.Message;

public class MessageListener implements javax.jms.MessageListener 
{

	private javax.jms.MessageListener listener = null;
	private MessageConsumer consumer = null;
	private long msgCounter = 0L;

	MessageListener(javax.jms.MessageListener messageListener, MessageConsumer consumerObject)
	{
		listener = messageListener;
		consumer = consumerObject;
	}

    public void onMessage(Message message) 
	{
		// If the user listener throws, neither the count nor the pacer is updated.
		listener.onMessage(message);
		msgCounter++;

		if (consumer.isAdaptivePacing())
		{
			consumer.pacer.setInWaitMessageCount(consumer.pacer.getInWaitMessageCount() + 1);  
			try
			{
				consumer.receiveBatch();
			} catch(JMSException ex)
			{
				// Pacing errors are printed, not rethrown, so delivery continues.
				System.out.println("Listener Adaptive Pacing protocol exception. " + ex.getMessage());
				ex.printStackTrace();
			}
		} 
	}


	public long getMessageCount()
	{
		return msgCounter;
	}
}
