package progress.message.mpi;

import javax.jms.JMSException;

/**
 * Wraps a jclient consumer. When pacing is on, received messages are counted and every batchSize
 * messages the session is committed. All receive paths lock on the session so that counting and
 * committing cannot interleave with other consumers of the same session.
 */
public class MessageConsumer implements progress.message.jclient.mp.MessageConsumer 
{

  // *****
  // ***** Variables
  // *****
	private Session session = null;
	private progress.message.jclient.MessageConsumer consumer = null;
	private String ConsumerID;
	protected PacerThread pacer = null;
  
	private long recvCount = 0, batchCount = 0;
	private int batchSize = 0, timer = 0;


	MessageConsumer(javax.jms.MessageConsumer messageConsumer, 
					String consumerId, 
					Session consumerSession)
	{
		ConsumerID = consumerId;
		consumer = (progress.message.jclient.MessageConsumer) messageConsumer;
		session = consumerSession;
		
		
		// The batch size and timer are captured once here; changing them on the session later does
		// not affect this consumer. The pacer thread exists only when pacing is on, so pacer is
		// null otherwise.
		if (session.getAdaptivePacing())
		{	
			batchSize = session.getAdaptivePacingBatchSize();
			timer = session.getAdaptivePacingTimer();
			pacer = new PacerThread(session);
			pacer.start();		
		}


	}


  /**
  * Gets the message consumer's message selector expression.
  * 
  * @return Returns the message selector that controls what messages this consumer 
  * will accept, or "" if there is no wrapped consumer.
  * @exception JMSException Thrown if it could not get the messafe selector due 
  * to internal JVM error.
  */

  public String getMessageSelector() throws JMSException
  {
    if (consumer == null) return "";
	return consumer.getMessageSelector();
  }

  // *****
  // ***** Message Handling and Consumption Methods
  // *****

  /**
  * Returns the message listener associated with this consumer.
  * 
  * @return Returns the message handler for this consumer if previously set.
  */

  public javax.jms.MessageListener getMessageListener() throws JMSException
  {
    if (consumer == null) return null;
	return consumer.getMessageListener();
  }

  /**
  * Sets the message consumer's message listener.
  * 
  * @param messageListener Message handler for this consumer that is implementing the 
  * MessageListener interface.
  * @exception JMSException Thrown if there is no wrapped consumer or the listener
  * could not be set.
  */

  public void setMessageListener(javax.jms.MessageListener messageListener) throws JMSException
  {
	if (consumer == null) throw new JMSException("Managed Client Illegal State exception on Listener." +
											 " Consumer is null.");
	synchronized (session)
	{
		// The listener is wrapped so that asynchronous deliveries are counted and batched the same
		// way as synchronous receives.
		consumer.setMessageListener(new MessageListener(messageListener, this));
	}	
  }

  /**
  * This call blocks indefinitely until the next message to be delivered to this
  * consumer arrives or the consumer is closed.
  *
  * @return Returns the next delivered message to this consumer.
  * @exception JMSException Thrown if the MessageConsumerwas closed because of 
  * internal JVM error.
  */

  public javax.jms.Message receive() throws JMSException
  {
    javax.jms.Message message;

	if (consumer == null) throw new JMSException("Managed Client Illegal State exception on Receive." +
											 " Consumer is null.");
	// The wait for a message is made outside the session monitor, so other consumers, close and
	// the pacer timer are not blocked while no message is available.
	message = consumer.receive();
	synchronized (session)
	{
		// receiveBatch is entered while this thread already holds the session monitor; Java
		// monitors are reentrant, so the nested lock does not deadlock.
		if (isAdaptivePacing() == true)
			pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() + 1);
		recvCount++;

		if (isAdaptivePacing() == true)
			receiveBatch(); 
	}
	return message;
  }

  /**
  * This call blocks until the next message to be delivered to this
  * consumer arrives or the consumer is closed or timeout expires, 
  * whichever happens first.
  *
  * @param millis Timeout value in milliseconds.
  * @return Returns the next delivered messages to this consumer.
  * @exception JMSException Thrown if the MessageConsumer was closed because 
  * of internal JVM error.
  */

  public javax.jms.Message receive(long millis) throws JMSException
  {
    javax.jms.Message message;

	if (consumer == null) throw new JMSException("Managed Client Illegal State exception on Receive." +
											 " Consumer is null.");
	message = consumer.receive(millis);
	synchronized (session)
	{
		// A timeout returns null, and a null is neither counted nor allowed to advance the batch.
		if (message != null) {

			if (isAdaptivePacing() == true)
				pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() + 1);
			recvCount++;

			if (isAdaptivePacing() == true)
				receiveBatch();
			}
	}

	return message;
  }

  /**
  * Returns the next message if one arrives immediately otherwise it returns null.
  * 
  *
  * @return Returns the next delivered messages to this consumer. If no messages,
  * it returns null.  
  * @exception JMSException Thrown if the MessageConsumer was closed because of 
  * internal JVM error.
  */

  public javax.jms.Message receiveNoWait() throws JMSException
  {
    javax.jms.Message message;

	if (consumer == null) throw new JMSException("Managed Client Illegal State exception on Receive." +
											 " Consumer is null.");
	synchronized (session)
	{
		message = consumer.receiveNoWait();
		if (message != null) {

			if (isAdaptivePacing() == true)
				pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() + 1);
			recvCount++;
		
			if (isAdaptivePacing() == true)
					receiveBatch();
			}
	}
	return message;
  }

  // *****
  // ***** Consumer Lifecycle Methods
  // *****

  /**
  * Closes the message consumer freeing resources associated with it.
  * 
  * @exception JMSException Thrown if it could nolonger close the message consumer
  * because of internal JVM error.
  */

  public void close() throws JMSException
  {
    if (consumer != null)
    {
		// Stop the timer thread
		synchronized (session) 
		{
			// The pacer is stopped and outstanding messages are committed before the consumer
			// closes, so an unfinished batch is acknowledged rather than left uncommitted.
			if (isAdaptivePacing() == true)
			{
				pacer.close();
				session.consumerCommit();
			}

			consumer.close();

			if (isAdaptivePacing() == true)
				session.consumerList.remove(this);
		}
    }
  }

  // *****
  // ***** Pre-Fetch Management Methods
  // *****

  /**
  * Returns the number of messages that will be prefetched in a single prefetch
  * request from the broker. Prefetch count is used to reduce the number of prefetch 
  * requests from the client runtime to the broker. A larger number of pre-fetch
  * count will improve message throughput and delivery speed. However, 
  * more messages may be redelivered if the client disconnects with the broker. 
  * 
  * @return Returns the prefetch count for the consumer.
  */

  public int getPrefetchCount()
  {
    if (consumer == null) return 0;
	return consumer.getPrefetchCount();
  }

  /**
  * Returns the prefetch threshold for the consumer. Prefetch threshold is 
  * used to resupply prefetch messages to the client. Once the number of 
  * unconsumed messages is less than and equal to this threshold, the broker
  * will start to send new messages to the client.
  * 
  * @return returns the prefetch threshold for the consumer.
  */

  public int getPrefetchThreshold()
  {
    if (consumer == null) return 0;
	return consumer.getPrefetchThreshold();
  }

  /**
  * Specifies the number of messages that will be prefetched in a single prefetch
  * request from the broker.
  * 
  * @param count Prefetch count for the consumer.
  * @exception JMSException An internal error in MessageConsumer has occurred.
  */

  public void setPrefetchCount(int count) throws JMSException
  {
    if (consumer != null) consumer.setPrefetchCount(count);
  }

  /**
  * Specifies the prefetch threshold for the consumer. The broker resupplies 
  * prefetch messages when the number of unconsumed messages is less than and 
  * equal to this threshold. 
  * 
  * @param threshold Prefetch threshold for the consumer.
  * @exception JMSException An internal error in MessageConsumer has occurred.
  */

  public void setPrefetchThreshold(int threshold) throws JMSException
  {
    if (consumer != null) consumer.setPrefetchThreshold(threshold);
  }


  protected void receiveBatch() throws JMSException {

	// Equality works because the count is reset to 0 on every commit. For example, with batchSize
	// 10 the commit happens on the 10th message, and the next batch counts up from 0 again.
	if (pacer.getInWaitMessageCount() == getAdaptivePaceBatchSize())
	{
		synchronized (session)
		{	
				try 
				{
					pacer.setInWaitMessageCount(0);
					session.consumerCommit(); 
					setSendSkip();
					// notifyAll requires holding the session monitor, which the enclosing
					// synchronized block guarantees.
					session.notifyAll();
					batchCount++;
				}	
				catch (JMSException ex)
				{
					// The original message becomes the linked exception, and the outer message
					// names the consumer kind.
					throwPacingException(ex.getMessage());
				}
		}
	}

  }	


  private void throwPacingException(String msg) throws JMSException
  {

	JMSException excp;

  	// TopicSession is checked first, so a session implementing both interfaces is reported as a
  	// topic subscriber.
  	if (session instanceof progress.message.jclient.mp.TopicSession)
	{
		excp = new JMSException("Managed Client Topic Subscriber pacing protocol exception " +
								"(see Linked Exception for root cause).");
	}
  	else if (session instanceof progress.message.jclient.mp.QueueSession)
	{
		excp = new JMSException("Managed Client Queue Receiver pacing protocol exception " +
								"(see Linked Exception for root cause).");
	}
	else
	{
		excp = new JMSException("Managed Client Message Consumer pacing protocol exception " +
								"(see Linked Exception for root cause).");
	}
	excp.setLinkedException(new JMSException(msg));
	throw excp;
}


  public boolean isAdaptivePacing() {
	return session.getAdaptivePacing();
  }

  protected void setSendSkip() {
	pacer.setSendSkip(true);
  }

  public int getAdaptivePaceBatchSize() {
	return batchSize;
  }

  public int getAdaptivePaceTimer() {
	return timer;
  }

  public long getMessageCount() {
	return recvCount;
  }

  public int getInWaitMessageCount() {
	return pacer.getInWaitMessageCount();
  }
  
  public String getAdaptivePaceStatistics() {
	
	try {
		return (getMessageListener() != null) ? 
							"Batch Receive[" + new Long(batchCount) + "], " +
							"Timer Flush[" + pacer.tFlushCount + "], " +					  
							"Consumer Message Count[" + recvCount + "], " +
							"Listener Message Count[" + new Long(((MessageListener) getMessageListener()).getMessageCount()) + "]" :
							"Batch Receive[" + new Long(batchCount) + "], " +
							"Timer Flush[" + pacer.tFlushCount + "], " +					  
							"Consumer Message Count[" + recvCount + "]";

	} catch (JMSException ex) {
		return "Batch Receive[" + new Long(batchCount) + "], " +
				"Timer Flush[" + pacer.tFlushCount + "], " +					  
				"Consumer Message Count[" + recvCount + "], " +
				"Listener Message Count [null]";
	}

  }

  MessageConsumer()
  {
  }

}
