package progress.message.mpi;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;

/**
 * A TopicPublisher publishes messages through a delegate JMS TopicPublisher,
 * either to its own topic or to a given topic.
 */
public class TopicPublisher extends MessageProducer implements progress.message.jclient.mp.TopicPublisher
{
	/** Delegate JMS client Topic Publisher */
	private javax.jms.TopicPublisher publisher = null;
	
	/** Publisher ID */
	private String PublisherID;

	/** TopicSession object */
	private TopicSession session = null;

    /**
     * TopicPublisher constructor.  This package-private constructor should only be invoked by TopicSession methods.
     * 
     * @param topicPublisher delegate JMS client TopicPublisher
     * @param publisherId unique topic publisher ID
     * @param publisherSession session href
     */
    TopicPublisher(javax.jms.TopicPublisher topicPublisher, String publisherId, Session publisherSession)
    {
    	super(topicPublisher, publisherId, publisherSession);
        this.PublisherID = publisherId;
        this.publisher = topicPublisher;
        // The cast throws ClassCastException unless this publisher is created by a TopicSession,
        // as the constructor's rule says.
        this.session = (TopicSession)publisherSession;
    }

    /**
     * Publish a message to the topic destination.
     * 
     * @param message message being published
     * 
     * @exception JMSException  thrown if there is a topic error
     */	
    public void publish(Message message) throws JMSException
    {
    
	// A publisher with no delegate drops the message silently.
	if (publisher == null) return;
    
	// Locking the session serialises publishes with commits, closes and other sessions' calls that
	// lock it, so the pacer count and the commit stay consistent.
	synchronized(session)
    	{
    	
		// The waiting count goes up before the send, so if publish throws the count stays raised
		// until the next commit zeroes it.
		if(isAdaptivePacing()) { pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() + 1); }
		
    		publisher.publish(message);
    	
    		sendCount++;
    		// sendBatch runs after the count is raised and may commit the session.
    		if(isAdaptivePacing()) { this.sendBatch(); }
    	}
    
    }
    
    /**
     * Publish a message to the topic destination.
     * 
     * @param message message being published
     * @param deliveryMode 1=non-persistent, 2=persistent
     * @param priority message priority
     * @param timeToLive message expiration in milliseconds
     * 
     * @exception JMSException  thrown if there is a topic error
     */	    
    public void publish(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
    {   	
	if (publisher == null) return;
    
    	// Same locking, counting and batching order as publish(Message).
    	synchronized(session)
    	{
    	
		if(isAdaptivePacing()) { pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() + 1);}
		
    		publisher.publish(message, deliveryMode, priority, timeToLive);
    	
    		sendCount++;
    		if(isAdaptivePacing()) { this.sendBatch(); }
    	}
    }
    
    /**
     * Publish a message to another topic.
     * 
     * @param topic topic to publish message to
     * @param message message being published
     * 
     * @exception JMSException  thrown if there is a topic error
     */	        
    public void publish(Topic topic, Message message) throws JMSException
    {
    
	if (publisher == null) return;
    
    	// Same locking, counting and batching order as publish(Message).
    	synchronized(session)
    	{
    	
		if(isAdaptivePacing()) { pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() + 1);}
		
    		publisher.publish(topic, message);
    	
    		sendCount++;
    		if(isAdaptivePacing()) { this.sendBatch(); }
    	}
    
    }
    
   /**
    * Publish a message to another topic.
    * 
    * @param topic topic to publish message to
    * @param message message being published
    * @param deliveryMode 1=non-persistent, 2=persistent
    * @param priority message priority
    * @param timeToLive message expiration
    * 
    * @exception JMSException  thrown if there is a topic error
    */	 
    public void publish(Topic topic, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
    {
        if (publisher == null) return;
    
    	// Same locking, counting and batching order as publish(Message).
    	synchronized(session)
    	{
    	   	
		if(isAdaptivePacing()) { pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() + 1);}
		
		publisher.publish(topic, message, deliveryMode, priority, timeToLive);

   		sendCount++;
		if(isAdaptivePacing()) { this.sendBatch(); }
    	}
    }
    
    /**
     * Get the topic associated with this publisher.
     * 
     * @exception JMSException  thrown if there is a topic error
     */	        
    public Topic getTopic() throws JMSException 
    {
	if (publisher == null) return null;

    	return publisher.getTopic();
    }

}
