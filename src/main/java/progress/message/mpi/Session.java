package progress.message.mpi;

import java.io.Serializable;
import java.util.ListIterator;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.w3c.dom.Document;

import progress.message.jclient.MultiTopic;
import progress.message.jclient.MultipartMessage;
import progress.message.jclient.XMLMessage;

/**
 * A Session wraps a delegate jclient session and creates the producers, consumers,
 * destinations and messages used on it. When adaptive pacing is enabled on the
 * connection, a session may hold either producers or consumers, but not both.
 * This implements the managed client interface session.
 * 
 * @see       progress.message.jclient.Session
 */
public class Session implements progress.message.jclient.mp.Session   
{
	/** Delegate JMS client session */
	private progress.message.jclient.Session session = null;

	/** Connection object */
	private Connection connection = null;
	
	/** Session ID */
	private String SessionID;
	
	/** Session Name */
	private String SessionName;
	
	/** DEFAULT : ADAPTIVE_PACING_BATCH_SIZE = 10 */
	private int ADAPTIVE_PACING_BATCH_SIZE = 10;
	
	/** DEFAULT : ADAPTIVE_PACING_TIMER = 1 */
	private int ADAPTIVE_PACING_TIMER = 1;

	/** DEFAULT : ENABLE_ADAPTIVE_PACING = false */
	private boolean ENABLE_ADAPTIVE_PACING = false;
	
	/** List of Producers instantiated within this Session object */
	protected Vector producerList = new Vector();
	
	/** List of Consumers instantiated within this Session object */
	protected Vector consumerList = new Vector();
	
	/** TRUE: Session contains at least one producer */
	private boolean HAS_PRODUCER = false;
	
	/** TRUE: Session contains at least one consumer */
	private boolean HAS_CONSUMER = false;
	
       /**
        * Leaves every field at its default, with session null, so each method acts as on a closed
        * session: getters return null, false, -1 or 0 and most create calls throw.
        */
       Session()
       {
		
       }
	
      /**
       * Pacing settings are copied from the connection once, here; a later change on the
       * connection does not reach this session, though the batch size and timer setters below can
       * change them here.
       */
      Session(javax.jms.Session sessionObject, Connection connectionObject, String sessionId, String sessionName)
      {
		this.SessionID = sessionId;
		this.SessionName = sessionName;
		this.connection = connectionObject;
		// The cast throws ClassCastException unless the given JMS session is a jclient session, so
		// callers must pass the delegate connection's own sessions.
		this.session = (progress.message.jclient.Session) sessionObject;    
		this.ENABLE_ADAPTIVE_PACING = connection.getAdaptivePacing();
		
		this.ADAPTIVE_PACING_BATCH_SIZE = connection.getAdaptivePacingBatchSize();
		this.ADAPTIVE_PACING_TIMER = connection.getAdaptivePacingTimer();
		
	}

	/**
	 * Create a XMLMessage object with an empty body.
	 * @return The created XMLMessage instance
	 */
	public XMLMessage createXMLMessage() throws JMSException
	{
		if (session == null) return null;
		
		return session.createXMLMessage();
	}

	/**
	 * Create a XMLMessage object with a body.
	 * @param xml An xml string to use for the text body of the message.
	 * @return The created XMLMessage instance
	 */
	public XMLMessage createXMLMessage(String xml) throws JMSException
	{
		if (session == null) return null;
		
		return session.createXMLMessage(xml);
	}

	/**
	 * Create a XMLMessage object and set its body xml document.
	 * @param doc The xml Document to use for the text body of the message.
	 * @return The created XMLMessage instance
	 */
	public XMLMessage createXMLMessage(Document doc) throws JMSException
	{
		if (session == null) return null;
		
		return session.createXMLMessage(doc);
	}

	/**
	 * Create a MultipartMessage object.
	 * @return The created MultipartMessage object
	 */
	public MultipartMessage createMultipartMessage() throws JMSException
	{
		if (session == null) return null;
		
		return session.createMultipartMessage();
	}
	
	/**
	 * Commits all the messages present in the current session. 
	 * Does nothing when adaptive pacing is enabled.
	 * 
	 * @param transactionId  the id used for the current transaction.
	 * @exception           JMSException Thrown on JMS error.
	 */
	public void commit(String transactionId)
    	throws JMSException
    {    
    	// A closed session makes commit a silent no-op rather than an error, unlike rollback and
    	// recover, which throw.
    	if (session == null) return;
		
		// Under adaptive pacing the pacers own the commit cycle through producerCommit and
		// consumerCommit, so a caller's commit is ignored.
		if(getAdaptivePacing()) { return; }

		
    	// The null check runs outside the lock, so a concurrent close can null the session between
    	// the check and this call.
    	synchronized(this)
    	{
    		session.commit(transactionId);
    	}
    }	
	
	/**
	 * Commits all the messages present in the current session. 
	 * Does nothing when adaptive pacing is enabled.
	 * 
	 * @param transactionId  the id used for the current transaction.
	 * @param RequestTimeout passed on to the delegate session's commit.
	 * @exception           JMSException Thrown on JMS error.
	 */
	public void commit(String transactionId, long RequestTimeout)
    	throws JMSException
    {
    	// Same rules as commit(String): no-op when closed or paced, delegate commit under the
    	// session lock.
    	if (session == null) return;
		
		if(getAdaptivePacing()) { return; }

    	synchronized(this)
    	{
    		session.commit(transactionId, RequestTimeout);
    	}
    }
    
    /**
     * Sets the broker transaction batch size.
     * @param txnBatchSize integer representing number of messages in transaction batch
     */
    public void setTxnBatchSize(int txnBatchSize)
    throws JMSException 
    { 
        if (session == null) return;
        
        session.setTxnBatchSize(txnBatchSize); 
    }
    
    /**
     * Gets the broker transaction batch size.
     * @return the transaction batch size, -1 if the session is closed
     */
    public int getTxnBatchSize() 
    throws JMSException 
    {
        if (session == null) return -1;
        
        return session.getTxnBatchSize(); 
    }
    
    /**
     * Enables batching of acknowledgements for delivered messages.
     * @param ackb boolean value indicating use of ack-batching
     */
	public void setAckBatchingEnabled(boolean ackb)
    throws JMSException
	{
        if (session == null) return;
		
		session.setAckBatchingEnabled(ackb);
	}

    /**
     * Returns the acknowledgement mode of this session.
     * @return the acknowledgement mode of the delegate session, -1 if the session is closed
     */
	public int getAcknowledgeMode() 
    throws JMSException
	{
        if (session == null) return -1;
          
		return session.getAcknowledgeMode();
	}
				
    /**
     * Creates a MessageProducer to send messages to the specified queue or topic in the message session.
     * 
     * @param     destination   the Destination to send to the current Message Session.
     * @return                  a new MessageProducer.
     * 
     * @exception JMSException  thrown if there is a JMS error, if the session is closed, or if
     *                          adaptive pacing is enabled and the session already has a consumer.
     */		
	public javax.jms.MessageProducer createProducer(Destination destination) throws JMSException
	{  
		// Every producer gets the same fixed id; ids do not tell producers apart.
		MessageProducer producer = null;
		String producerId = "UNMANAGED/MessageProducerId:default";
		String destinationName = "";
		
		synchronized(this)
		{    
			// Checked inside the lock so close cannot null the session between the check and the
			// create below.
			if (session == null)
			{
				throw new javax.jms.JMSException("Managed Client Illegal State exception. Session is closed or null.");
			}
			
			// Under adaptive pacing a session is either producing or consuming; the flags only go
			// up and are never reset, so once a consumer exists no producer can ever be made.
			if (getAdaptivePacing() && HAS_CONSUMER)
			{
				throw new javax.jms.JMSException("Adaptive Pacing session exception. Session already has a Consumer defined.  Mixed mode sessions not supported.");
			}
		
			producer = new MessageProducer(session.createProducer(destination), producerId, this);
			
			// Only paced producers are tracked, because the list exists to reset and close their
			// pacers.
			if (getAdaptivePacing())
			{
				producerList.add(producer);
			}
			// Set even without pacing, so if pacing were on the mixed-mode check still sees
			// earlier producers.
			HAS_PRODUCER = true;
		}
		
		return producer;

	}

	/**
	 * Creates a MessageConsumer to consume messages from the specified destination in the message session.
	 * 
	 * @param     destination   the Destination to receive messages on the current Message Session.
	 * @return                  a new MessageConsumer.
	 * 
	 * @exception JMSException  thrown if there is a JMS error, if the session is null, or if
	 *                          adaptive pacing is enabled and the session already has a producer.
	 */	
	public javax.jms.MessageConsumer createConsumer(Destination destination) throws JMSException
	{  
		
		MessageConsumer consumer = null;
		String consumerId = "UNMANAGED/MessageConsumerId:default";
		String destinationName = "";
		
		
		synchronized(this)
		{    
			if (session == null)
			{
				throw new javax.jms.JMSException("Managed Client Illegal State exception. Session is null.");
			}

			// Mirror of the createProducer rule: with pacing on, a session that already produced
			// can never consume.
			if (getAdaptivePacing() && HAS_PRODUCER)
			{
				throw new javax.jms.JMSException("Adaptive Pacing session exception. Session already has a Producer defined.  Mixed mode sessions not supported.");
			}
		
			consumer = new MessageConsumer(session.createConsumer(destination), consumerId, this);
			
			// Only consumers made with pacing on reach consumerList, so producerCommit,
			// consumerCommit and close never see unpaced ones.
			if (getAdaptivePacing())
			{
				consumerList.add(consumer);
			}

			HAS_CONSUMER = true;
		}
			return consumer;

	}

    /**
     * Creates a MessageConsumer to consume messages from the specified destination in the message session 
     * using the given message selector.
     * @param   destination     the Destination to receive messages on the current Message Session.
     * @param   messageSelector a message selector string used to filter messages.
     * @return                  a new MessageConsumer.
     * 
     * @exception JMSException  thrown if there is a JMS error, if the session is null, or if adaptive pacing is enabled.
     */	
	public javax.jms.MessageConsumer createConsumer(Destination destination, String messageSelector)
    	throws JMSException
	{  
		
		MessageConsumer consumer = null;
		String consumerId = "UNMANAGED/MessageConsumerId:default";
		String destinationName = "";
		
		
		synchronized(this)
		{    
			if (session == null)
			{
				throw new javax.jms.JMSException("Managed Client Illegal State exception. Session is null.");
			}
			
			// With a selector, pacing is refused outright, not just in mixed mode; only the plain
			// createConsumer(Destination) supports paced consumers.
			if (getAdaptivePacing())
			{
				throw new javax.jms.JMSException("Adaptive Pacing session exception. Adaptive pacing not supported for consumers.");
			}
			
			consumer = new MessageConsumer(session.createConsumer(destination, messageSelector), consumerId, this);
			
			// Never true here, because pacing threw above; the list is not touched by this
			// overload.
			if (getAdaptivePacing())
			{
				consumerList.add(consumer);
			}
    		HAS_CONSUMER = true;
		}
			return consumer;

	}

    /**
     * Creates a MessageConsumer to consume messages from the specified destination in the message session 
     * using the given message selector.
     * @param   destination     the Destination to receive messages on the current Message Session.
     * @param   messageSelector a message selector string used to filter messages.
     * @param   NoLocal boolean flag: true == don't receive messages produced by this session
     * @return                  a new MessageConsumer.
     * 
     * @exception JMSException  thrown if there is a JMS error, if the session is null, or if adaptive pacing is enabled.
     */	
	public javax.jms.MessageConsumer createConsumer(Destination destination, String messageSelector, boolean NoLocal)
    	throws JMSException
	{
		
		MessageConsumer consumer = null;
		String consumerId = "UNMANAGED/MessageConsumerId:default";
		String destinationName = "";
		

		synchronized(this)
		{    
			if (session == null)
			{
				throw new javax.jms.JMSException("Managed Client Illegal State exception. Session is null.");
			}
			
			// As with the selector overload, any pacing blocks this consumer regardless of what
			// else the session holds.
			if (getAdaptivePacing())
			{
				throw new javax.jms.JMSException("Adaptive Pacing session exception. Adaptive pacing not supported for consumers.");
			}

			consumer =	new MessageConsumer(session.createConsumer(destination, messageSelector, NoLocal), consumerId, this);
			
			if (getAdaptivePacing())
			{
				consumerList.add(consumer);
			}
    		HAS_CONSUMER = true;
		}
			return consumer;

	}
	
    /**
     * Creates a queue identifier given the Queue name.
     * @param queueName A string holding the name of the queue
     * @return Queue a created queue identifier
     */
	public Queue createQueue(String queueName) 
    	throws JMSException
	{
		// Unlike the create-consumer methods, this null check runs before taking the lock, so a
		// close racing with it can still reach the delegate with a null session.
		if (session == null)
		{
			throw new JMSException("Managed Client Illegal State exception. Session is null.");
		}
		
		Queue Q = null;
		
		synchronized(this)
		{
			Q = session.createQueue(queueName);
		}
		
		return Q;
	}

	/**
	 * Creates a topic identifier given the Topic name.
	 * @param topicName A string holding the name of the topic
	 * @return Topic a created topic identifier
	 */
	public Topic createTopic(String topicName) 
    	throws JMSException
	{
		if (session == null)
		{
			throw new JMSException("Managed Client Illegal State exception. Session is null.");
		}
		
		Topic T = null;
		
		synchronized (this)
		{
			T = session.createTopic(topicName);
		}
		
		return T;
	}

    /**
     * Creates a MultiTopic object
     * @return the newly created MultiTopic
     */
	public MultiTopic createMultiTopic()
    	throws JMSException
	{
		if (session == null) {
		    throw new JMSException("Managed Client Illegal State exception. Session is null.");
		}

		MultiTopic multiTopic = null;

		synchronized(this) {
		    multiTopic = session.createMultiTopic();
		}

		return multiTopic;
	}
	
	/**
	 * Creates a durable subscription to receive messages from a Topic.
	 * @see TopicSubscriber
	 * 
	 * @param  topic           the Topic to subscribe to.
	 * @param  name            the durable subscriber's name
	 * 
	 * @exception JMSException thrown if there is a JMS error, if the session is closed, or if adaptive pacing is enabled.
	 */	
	public javax.jms.TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {

		TopicSubscriber subscriber = null;
		String subscriberId = "UNMANAGED/TopicDurableSubscriberId:default";

		synchronized(this)
		{    
			if (session == null)
			{
				throw new javax.jms.JMSException("Managed Client Illegal State exception. Session is closed or null.");
			}

			// Durable subscribers are never allowed under pacing, so they never join consumerList.
			if (getAdaptivePacing())
			{
				throw new javax.jms.JMSException("Adaptive Pacing session exception. Adaptive pacing not supported for consumers.");
			}
			
			subscriber = new TopicSubscriber(session.createDurableSubscriber(topic, name), subscriberId, this);
			
			if (getAdaptivePacing())
			{
				consumerList.add(subscriber);
			}
			// Still marks the session as consuming, which under pacing-off has no effect on later
			// producers.
			HAS_CONSUMER = true;

		}
		
		return subscriber;
	}
	
	
	/**
	 * Creates a durable subscription to receive messages from a Topic.
	 * @see TopicSubscriber
	 * 
	 * @param  topic           the Topic to subscribe to.
	 * @param  name            the durable subscriber's name
	 * @param messageSelector  expression to select messages.
	 * @param  noLocal         flag to indicate whether you want to receive messages you have published.
	 * 
	 * @exception JMSException thrown if there is a JMS error, if the session is closed, or if adaptive pacing is enabled.
	 */	
	public javax.jms.TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal)
			throws JMSException
	{

		TopicSubscriber subscriber = null;
		String subscriberId = "UNMANAGED/TopicDurableSubscriberId:default";

		synchronized(this)
		{    
			if (session == null)
			{
				throw new javax.jms.JMSException("Managed Client Illegal State exception. Session is closed or null.");
			}
			
			// Same pacing rule as the two-argument durable subscriber.
			if (getAdaptivePacing())
			{
				throw new javax.jms.JMSException("Adaptive Pacing session exception. Adaptive pacing not supported for consumers.");
			}
		
			subscriber =  new TopicSubscriber(session.createDurableSubscriber(topic, name, messageSelector, noLocal), subscriberId, this);
			
			if (getAdaptivePacing())
			{
				consumerList.add(subscriber);
			}
			HAS_CONSUMER = true;
		}
		
		return subscriber;

	}

    /**
     * Creates a durable subscription with an expiration time to receive messages from a Topic.
     * @see TopicSubscriber
     * 
     * @param  topic           the Topic to subscribe to.
     * @param      name        the durable subscriber's name
     * @param  	timeToLive	Lifetime of the subscriber in milliseconds.
     * 
     * @exception JMSException thrown if there is a JMS error, if the session is closed, or if adaptive pacing is enabled.
     */ 

	public javax.jms.TopicSubscriber createDurableSubscriber(Topic topic, String name, long timeToLive)
			throws JMSException
	{

		TopicSubscriber subscriber = null;
		String subscriberId = "UNMANAGED/TopicDurableSubscriberId:default";

		synchronized(this)
		{    
			if (session == null)
			{
				throw new javax.jms.JMSException("Managed Client Illegal State exception. Session is closed or null.");
			}
			
			// Same pacing rule as the other durable subscribers.
			if (getAdaptivePacing())
			{
				throw new javax.jms.JMSException("Adaptive Pacing session exception. Adaptive pacing not supported for consumers.");
			}
		
			subscriber =  new TopicSubscriber(session.createDurableSubscriber(topic, name, timeToLive), subscriberId, this);
			
			if (getAdaptivePacing())
			{
				consumerList.add(subscriber);
			}
    		HAS_CONSUMER = true;
		}
		return subscriber;
	}
	
    
	/**
     * Creates a durable subscription with an expiration time to receive messages from a Topic.
     * @see TopicSubscriber
     * 
     * @param  topic           the Topic to subscribe to.
     * @param  name            the durable subscriber's name
     * @param messageSelector  expression to select messages.
     * @param  noLocal         flag to indicate whether you want to receive messages you have published.
     * @param  	timeToLive	Lifetime of the subscriber in milliseconds.
     * 
     * @exception JMSException thrown if there is a JMS error, if the session is closed, or if adaptive pacing is enabled.
     */   

    
	public javax.jms.TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal, long timeToLive)
			throws JMSException
	{

		TopicSubscriber subscriber = null;
		String subscriberId = "UNMANAGED/TopicDurableSubscriberId:default";

		synchronized(this)
		{    
			if (session == null)
			{
				throw new javax.jms.JMSException("Managed Client Illegal State exception. Session is closed or null.");
			}
			
			// Same pacing rule as the other durable subscribers.
			if (getAdaptivePacing())
			{
				throw new javax.jms.JMSException("Adaptive Pacing session exception. Adaptive pacing not supported for consumers.");
			}
		
			subscriber = new TopicSubscriber(session.createDurableSubscriber(topic, name, messageSelector, noLocal, timeToLive), subscriberId, this);
			
			if (getAdaptivePacing())
			{
				consumerList.add(subscriber);
			}
    		HAS_CONSUMER = true;
		}
		
		return subscriber;

	}
	
    /**
     * Creates a QueueBrowser object which may be used to view messages in a queue,
     * without removing them.
     *
     * @param queue The queue to browse.
     * 
     * @return a queue browser
     */
	public QueueBrowser createBrowser(Queue queue)
    	throws JMSException
	{
		if (session == null)
		{
			throw new JMSException("Managed Client Illegal State exception. Session is null.");
		}
		
		QueueBrowser QB = null;
		
		synchronized(this)
		{
			QB = session.createBrowser(queue);
		}
		
		return QB;
	}

	/**
	 * Creates a QueueBrowser object which may be used to view messages in a queue,
	 * without removing them.
	 *
	 * Only messages whose headers match the supplied selector are visible.
	 *
	 * @param queue The queue to browse.
	 * @param messageSelector The JMS message selector expression or null.
	 * 
	 * @return a queue browser
	 */
	public QueueBrowser createBrowser(Queue queue, String messageSelector)
    	throws JMSException
	{
		if (session == null)
		{
			throw new JMSException("Managed Client Illegal State exception. Session is null.");
		}
		
		QueueBrowser QB = null;

		synchronized(this)
		{
			QB =  session.createBrowser(queue, messageSelector);
		}
		
		return QB;

	}

    /**
     * Create a temporary topic.
     *
     * @return The temporary topic
     */
	public TemporaryTopic createTemporaryTopic()
    	throws JMSException
	{
		if (session == null)
		{
			throw new JMSException("Managed Client Illegal State exception. Session is null.");
		}
		
		TemporaryTopic tempTopic = null;

		synchronized(this)
		{
			tempTopic = session.createTemporaryTopic();
		}
		
		return tempTopic;

	}

	/**
	 * Create a temporary queue.
	 *
	 * @return The temp queue.
	 */
	public TemporaryQueue createTemporaryQueue()
    	throws JMSException
	{
		if (session == null)
		{
			throw new JMSException("Managed Client Illegal State exception. Session is null.");
		}
		
		TemporaryQueue TQ = null;
		
		synchronized(this)
		{
			TQ = session.createTemporaryQueue();
		}
		
		return TQ;

	}

	/**
	 * Create a temporary queue with the given base name.
	 * 
	 * @param  baseName the base name of the temporary queue
	 * @return The temp queue.
	 */
	public TemporaryQueue createTemporaryQueue(String baseName) 
		throws JMSException
	{
		if (session == null)
		{
			throw new JMSException("Managed Client Illegal State exception. Session is null.");
		}
		
		TemporaryQueue TQ = null;

		synchronized(this)
		{
			TQ = session.createTemporaryQueue(baseName);
		}
		
		return TQ;

	}
	
	/**
	 * Unsubscribe a durable subscriber. 
	 *
	 * @param name Name of the durable subscriber.
	 */
	public void unsubscribe(String name) 
		throws JMSException
	{
		// Unsubscribing on a closed session is silently skipped, not reported.
		if (session == null) return;
		
		synchronized(this)
		{
			session.unsubscribe(name);
		}

	}
	
	/**
	 * Disables or enables flow control on the delegate session.
     * @param disabled whether flow control should be disabled (true) or enabled (false).
     */
	public void setFlowControlDisabled(boolean disabled)
	{		
		if (session == null) return;
		
		session.setFlowControlDisabled(disabled);
	}

	/**
     * Sets whether durable subscriber messages are delivered in message order.
	 * @param durableSubscriberMessageOrder true to deliver durable subscriber messages in message order
	 */
	public void setDurableMessageOrder(boolean durableSubscriberMessageOrder)
	{
		if (session == null) return;
		
		session.setDurableMessageOrder(durableSubscriberMessageOrder);
	}
	
    /**
     * @return true if durable subscriber messages are delivered in message order, otherwise false
     */
	public boolean getDurableMessageOrder()
	{
		if (session == null) return false;
		
		return session.getDurableMessageOrder();
	}

	/**
	 * Sets the flow-to-disk setting of the delegate session.
	 * @param setting the flow-to-disk setting
	 */
	public void setFlowToDisk(int setting)
	{
		if (session == null) return;
		session.setFlowToDisk(setting);
	}

    /**
     * Returns the flow-to-disk setting.
     * @return the flow-to-disk setting, -1 if the session is closed
     */
	public int getFlowToDisk()
	{
		if (session == null) return -1;
		
		return session.getFlowToDisk();
	}
	
	/**
	 * Enable or disable Multi-Topic delivery splitting for the current session.
     * @param value true = setting is enabled, false = setting is disabled
	 */
	public void setSplitMultiTopicDelivery(boolean value) { 
		if (session == null) return;
		
		synchronized(this) { session.setSplitMultiTopicDelivery(value); }
	}
    
	/** 
     * Returns the enabled or disabled status of Multi-Topic delivery splitting.
     * @see #setSplitMultiTopicDelivery(boolean)
     * @return true = enabled, false = disabled
	 */
	public boolean getSplitMultiTopicDelivery()
	{
		if (session == null) return false;
		
		synchronized(this) { return session.getSplitMultiTopicDelivery(); }
	}

	/**
	 * Create a BytesMessage object with an empty body.
	 * @return The created BytesMessage instance
	 */
	public BytesMessage createBytesMessage() throws JMSException
	{
		if (session == null) return null;
		
		synchronized(this) { return session.createBytesMessage(); }
	}

	/**
	 * Create a MapMessage object with an empty body.
	 * @return The created MapMessage instance
	 */
	public MapMessage createMapMessage() throws JMSException
	{
		if (session == null) return null;
		
		synchronized(this) { return session.createMapMessage(); }
	}

	/**
	 * Create an generic Message object with an empty body.
	 * @return The created Message instance
	 */
	public Message createMessage() throws JMSException
	{
		if (session == null) return null;
		
		synchronized(this) { return session.createMessage(); }
	}

	/**
	 * Create a ObjectMessage object with an empty body.
	 * @return The created ObjectMessage instance
	 */
	public ObjectMessage createObjectMessage() throws JMSException
	{
		if (session == null) return null;
		
		synchronized(this) { return session.createObjectMessage(); }

	}

	/**
	 * Create a ObjectMessage object and set its body object.
	 * @param object A serializable object to use for the body of the message.
	 * @return The created ObjectMessage instance
	 */
	public ObjectMessage createObjectMessage(Serializable object) throws JMSException
	{
		if (session == null) return null;
		
		synchronized(this) { return session.createObjectMessage(object); }

	}

	/**
	 * Create a StreamMessage object with an empty body.
	 * @return The created StreamMessage instance
	 */
	public StreamMessage createStreamMessage() throws JMSException
	{
		if (session == null) return null;
		
		synchronized(this) { return session.createStreamMessage(); }
	}

	/**
	 * Create a TextMessage object with an empty body.
	 * @return The created TextMessage instance
	 */
	public TextMessage createTextMessage() throws JMSException
	{
		if (session == null) return null;
		
		synchronized(this) { return session.createTextMessage(); }
	}

	/**
	 * Create a TextMessage object and set its body string.
	 * @param text A string to use for the text body of the message.
	 * @return The created TextMessage instance
	 */
	public TextMessage createTextMessage(String text) throws JMSException
	{
		if (session == null) return null;
		
		synchronized(this) { return session.createTextMessage(text); }
	}
	
	/**
     * Indicates whether this Session is transacted or not.
     * @return true if session is transacted, and false otherwise or when adaptive pacing is enabled.
     * @exception JMSException
     */
	public boolean getTransacted()
    	throws JMSException
	{    
		if (session == null) return false;
		
		// Under adaptive pacing the delegate is created transacted, yet this reports false, since
		// callers must not drive the transaction.
		if(getAdaptivePacing()) { return false; }
		
		return session.getTransacted();
	}
	
    /**
     * Commits all the messages present in the current session. 
     * Does nothing when adaptive pacing is enabled.
     * @exception JMSException Thrown on JMS error.
     */
	public void commit()
    	throws JMSException
    {    
    	// Here the null check is inside the lock, unlike the two commit overloads that take a
    	// transaction id.
    	synchronized(this)
    	{
    		if (session == null) return;
		
    		if(getAdaptivePacing()) { return; }

    		session.commit();
    	}
    }
	
    /**
     * internal commit used to process producer pacer
     * Resets the pending message count of every producer pacer and commits the session.
     * @exception JMSException Thrown on JMS error.
     */
	protected void producerCommit()
	throws JMSException
	{
		// Paced producers commit the session through this path; every producer pacer's waiting
		// count is zeroed before the commit, so a failed commit still leaves the counts at 0.
		if (session == null) return;
		
		synchronized(this) {
			if(getAdaptivePacing()) {
				ListIterator processors = producerList.listIterator();
				// The cast holds because producerList only ever receives MessageProducer
				// instances.
				while(processors.hasNext()) { ((MessageProducer)processors.next()).pacer.setInWaitMessageCount(0);	}
			}
			session.commit();
		}
	}
	
    /**
     * internal commit used to process consumer pacer
     * Resets the pending message count of every consumer pacer and commits the session.
     * @exception JMSException Thrown on JMS error.
     */
    protected void consumerCommit() throws JMSException
	{
		// Consumer-side counterpart of producerCommit: zeroes each paced consumer's waiting count,
		// then commits.
		if (session == null) return;
		
		synchronized(this) {
			if(getAdaptivePacing()) {
				ListIterator processors = consumerList.listIterator();
				// Durable subscribers would need to be MessageConsumer subclasses for this cast to
				// hold, but pacing keeps them out of the list anyway.
				while(processors.hasNext()) { ((MessageConsumer)processors.next()).pacer.setInWaitMessageCount(0);	}
			}
			session.commit();
		}
	}

	/**
     * Rollback any changes made in this transaction.
     * Does nothing when adaptive pacing is enabled.
     * @exception JMSException Thrown on failures.
     */
	public void rollback()
    	throws JMSException
    {
		// A closed session makes rollback throw, whereas commit on a closed session returns
		// quietly.
		if (session == null)
		{
			throw new JMSException("Managed Client Illegal State exception. Session is null.");
		}

		synchronized(this)
		{
			// Under pacing the pacers decide what is committed, so rollback is ignored.
			if(getAdaptivePacing()) { return; }
			
				session.rollback();
		}
    }
	
	/**
     * Closes this current message session, closing the pacers of its producers or consumers
     * when adaptive pacing is enabled.
     * @exception JMSException Thrown on JMS error.
     */
	public void close()
    	throws JMSException
    {    
		ListIterator processors = null;
		// A session with no connection, as after the no-argument constructor, is treated as
		// already closed.
		if (connection == null) return;

		// return immediately if session is closed
		if (session == null) return;
		
    	synchronized (this)
    	{
				// The 200 ms wait releases this lock, letting in-flight pacer commits that need it
				// finish before the pacers are closed.
				if(getAdaptivePacing()) {
					
					// Wait 200 ms before closing the pacers.
					try { this.wait(200); } catch(InterruptedException ex) {
						// On interrupt the session stays open and the pacers untouched; the
						// interrupt flag is not restored.
						throw new JMSException("Managed Client session close() exception. Interrupted Wait: " +  ex.getMessage());
					}
					
					// Only one list is closed: the mixed-mode rule means a paced session holds
					// producers or consumers, never both.
					if(!consumerList.isEmpty()) {
				  		processors = consumerList.listIterator();
						// Removing through the iterator empties the list as it goes, so a second
						// close finds nothing to close.
						while(processors.hasNext()) { ((MessageConsumer)processors.next()).pacer.close(); processors.remove();	}
					} else if(!producerList.isEmpty()) { 
						 processors = producerList.listIterator();
						while(processors.hasNext()) { ((MessageProducer)processors.next()).pacer.close(); processors.remove();}
					}
				}
				session.close();
				// Nulling the delegate marks the session closed; every other method checks it and
				// becomes a no-op, returns a default or throws.
				session = null;
		}   	
    }

    /**
     * Stop delivery of messages in this session and redeliver all unacknowledged messages, 
     * starting with the earliest unacknowledged message.
     * @exception JMSException Thrown on JMS error.
     */	
	public void recover() 
    	throws JMSException
	{
		if (session == null) 
		{ 
			throw new JMSException("Managed Client Illegal State exception. Session is null.");
		}

		synchronized(this)
		{

			session.recover();
		}
	}	

    /**
     * Returns the message listener assigned to this Session. 
     */
	public javax.jms.MessageListener getMessageListener()
    	throws JMSException
	{	
		if (session == null) return null;
		
        return session.getMessageListener();
	}

	/**
     * Sets this session's message listener. Not supported when adaptive pacing is enabled.
     * 
     * @param messageListener the listener to set
     */
	public void setMessageListener(javax.jms.MessageListener messageListener)
		throws JMSException
	{
		if (session == null) return;

		// A session-wide listener would bypass the per-consumer pacers, so it is refused under
		// pacing.
		if(getAdaptivePacing()) { throw new JMSException("Adaptive Pacing session Consumer exception. Session does not support dedicated Listeners."); }
		
		session.setMessageListener(messageListener);
	}

	/**
     * Runs the delegate session.
     */
	public void run()
	{    
		if (session == null) return;
		
		synchronized(this) { session.run(); }
	}
	
	/**
	 * Return the session ID.
	 */
	public String getSessionID()
	{
		return this.SessionID;
	}
	
	/**
	 * Return the session name.
	 */
	public String getSessionName()
	{
		return this.SessionName;
	}
	
	/**
	 * Return the Adaptive Pacing setting.
	 */            
	public boolean getAdaptivePacing() 
	{       
		return this.ENABLE_ADAPTIVE_PACING;
	}
	/**
	 * Set the adaptive pacing batch size.
	 */ 	
    public void setAdaptivePacingBatchSize(int batchValue) 
    {  
       // Only this session's copy changes; the connection's value is untouched.
       this.ADAPTIVE_PACING_BATCH_SIZE = batchValue;
    }
	/**
	 * Return the adaptive pacing batch size.
	 */	
    public int getAdaptivePacingBatchSize()
    {
       return this.ADAPTIVE_PACING_BATCH_SIZE;
    }    
	/**
	 * Set the adaptive pacing timer.
	 */ 
    public void setAdaptivePacingTimer(int timeInSeconds)
    {
    	// Only this session's copy changes; the connection's value is untouched.
    	this.ADAPTIVE_PACING_TIMER = timeInSeconds;
    }  
	/**
	 * Return the adaptive pacing timer.
	 */	
    public int getAdaptivePacingTimer() 
    {
      return this.ADAPTIVE_PACING_TIMER;
    }    

	/**
	 * Set timeout for send operations
	 * 
	 * @throws JMSException 
	 * if a positive timeout is set while adaptive pacing is enabled
	 * 
	 */
    public void setSendTimeout(int milliseconds) 
	 throws JMSException
   {
	     if (session == null) return;
	     
	     // Zero or a negative value is still passed through under pacing; only a positive timeout
	     // is refused.
	     if(getAdaptivePacing() && milliseconds > 0) { throw new JMSException("Send timeout not supported with Adaptive Pacing."); }

	     session.setSendTimeout(milliseconds);
   }    

	/**
	 * Gets time out for send operations
	 * 
	 * @return time out for send operations, 0 if the session is closed
	 * 
	 */
    public int getSendTimeout()
    {
		// A closed session reports 0, the same value as no timeout.
		if (session == null) return 0;
    	
		return session.getSendTimeout();
    }    
    
} // end Session
