package progress.message.broker;

import com.bradetec.mq.common.runtime.IQueueData;
import com.bradetec.mq.common.runtime.impl.RoutingStatistic;
import com.bradetec.mq.common.runtime.impl.RuntimeDataFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import progress.message.broker.parser.ParseException;
import progress.message.client.EExclusiveQueueOpen;
import progress.message.client.EUnauthorizedClient;
import progress.message.db.EDatabaseException;
import progress.message.gr.RemoteBrokerHelper;
import progress.message.interbroker.Interbroker;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.Session;
import progress.message.zclient.xonce.IXOnceHandle;

/**
 * AgentQueueProcessor 
 * <ul>
 * An AgentQueueProcessor
 * <li> Instantiates all queues 
 * <li> Maintains connection state/ participates in reserve/unreserve calls
 * <li> Instantiates new queues on demand
 * <li> Participates in queue creation / removal
 * <li> Provides access to queues maintained by agent
 * 
 * </ul>
 */
public class AgentQueueProcessor 
extends DebugObject
implements IUndeliveredMessageProcessor, IStateListener, QueueTypeConstants
{
    private AgentRegistrar m_agentReg;
    private LogManager     m_logMgr;
    private Hashtable<String, IAgentQueue> m_queues;
    private final Object   m_queues_lock = new Object();
    private QueueFactory   m_qfactory;
    private QMsgStateMgr   m_qMsgStateMgr;
    
    /** Global Routing Q */
    private AgentRoutingQueue m_routingQ;
    
    RemoteBrokerHelper m_rbHelper = null;

    private static int DFLT_DEAD_MSG_QUEUE_SIZE = 10000;
    
    /** Global Dead Message Q */
    private AgentDeadMessageQueue m_dmq;
    
    /** registers clients that are reading from a browser */
    private LongHashTable m_clientBrowserReg = new LongHashTable();
    
    IMessageProtection m_mp = null;
    
    /*
     * Handle arrival of a message from a remote destination.
     */
    private void handleRemotePut(IMgram m, IAgentQueue iaq, long senderCID) throws InterruptedException
    {
	// The local queue name is set before either branch, so a message that is routed or queued
	// carries the name it arrived on.
	m.getBrokerHandle().setLocalQueueName(iaq.getQueueName());
	
	// While the routing queue still holds a backlog, a remote message is appended behind it
	// instead of being routed directly, so it cannot overtake messages already waiting. A
	// discardable message is dropped here and only its flow-control reservation is released.
	if(iaq == m_routingQ && !m_routingQ.isRoutingQueueEmpty())
	{
	    // Routing Q not empty. Append this msg to the end of the Routing Q.
	    if(!m.isDiscardable())
		m_routingQ.put(m, senderCID);
	    else
		iaq.unreserve(m.getEnqueuedSize());
	}
	else
	{
	    // The routing queue is empty or the target is another queue, so the message is routed at
	    // once. The bytes reserved before the put are then returned to the queue.
	    m_rbHelper.route(m);
	    /** unreserve flow control bytes reserved prior to the put */
	    iaq.unreserve(m.getEnqueuedSize());
	}
    }
    
    /**
     * A null or empty prefix returns every queue. The result is built under the queue lock, so it
     * is a consistent snapshot.
     */
    public ArrayList getQueues(String prefix)
    {
	ArrayList queuesData = null;
	synchronized(m_queues_lock)
	{
	    queuesData = new ArrayList(m_queues.size());

	    boolean useFilter = prefix!=null && prefix.length()>0;
	    
	    Iterator iterator = m_queues.values().iterator();

	    while(iterator.hasNext())
	    {
		IQueueInfo queue = (IQueueInfo)iterator.next();
		String queueName = queue.getQueueName();
		if(useFilter && (!queueName.startsWith(prefix)))
		{
		    continue;
		}
		// Bit mask built from the queue's properties. For example, a clustered, global queue of
		// type 1 named "SonicMQ.x" gives 1|2|4|8 = 15, and read-exclusive adds 0x20.
		int typeMask = 0;

		if( (queue.getQueueType()==1) ||
			(queue.getQueueType()==5) )
		    typeMask |= 2;
		
		if(queueName.startsWith("SonicMQ.")) 
		    typeMask|=1;
		
		if(queue.isClustered())
		    typeMask|=4;
		
		if(queue.isGlobal())
		    typeMask|=8;
		
		if(queue.isReadExclusive())
		    typeMask|=0x20;

		IQueueData queueData = 
		    RuntimeDataFactory.createQueueData(queueName, typeMask, 
			    queue.getTotalEnqueued(), queue.getTotalSize());

		queuesData.add(queueData);

	    }
	}
	
	return queuesData;
    }
    
    public ArrayList getRoutingStatistics(String prefix)
    {
	Collection pendingQueues = getRoutingQueue().getPendingQueueData();
	Enumeration rbEnum = m_agentReg.getRouterManager().getAllRemoteBrokers();
	
	Iterator httpDirectIt = null;
	if(this.m_rbHelper!=null)
	{
	    ArrayList httpRemoteBrokers = this.m_rbHelper.getHttpRemoteBrokers();
	    if(httpRemoteBrokers!=null)
	    {
		synchronized(httpRemoteBrokers)
		{
		    // The HTTP broker list is copied under its own monitor, so the iteration below runs
		    // without holding that lock.
		    httpDirectIt = ((ArrayList)httpRemoteBrokers.clone()).iterator();
		}
	    }
	}
	
	INeighbor[] neighbors = null;
	if(InterbrokerHook.isSet())
	{
	    neighbors = Interbroker.getInterbroker().getAllNeighbors();
	}
	
	// Counts are merged by node name, so a pending queue and a broker that report the same name
	// are summed into one statistic.
	HashMap resultMap = new HashMap();
	boolean useFilter = prefix!=null && prefix.length()>0;
	Iterator iter = pendingQueues.iterator();
	while(iter.hasNext())
	{
	    IQueueInfo qd = (IQueueInfo)iter.next();
	    String nodeName = qd.getQueueName();
	    if(useFilter && (!nodeName.startsWith(prefix)))
	    {
		continue;
	    }
	    int size = qd.getTotalEnqueued();
	    // Empty pending queues produce no entry.
	    if(size > 0)
	    {
		RoutingStatistic stat = (RoutingStatistic)resultMap.get(nodeName);
		if(stat == null)
		{
		    stat = RuntimeDataFactory.createRoutingStat(nodeName);
		    resultMap.put(nodeName, stat);
		}
		stat.addMessageCount(size);
		if(DEBUG) debug("PMQ Name: " + nodeName + " Size: " +
			qd.getTotalEnqueued());
	    }
	}
	
	if(httpDirectIt!=null)
	{
	    while(httpDirectIt.hasNext())
	    {
		IRemoteBroker rb = (IRemoteBroker)httpDirectIt.next();
		String nodeName = rb.getPendingQueueName();
		if(rb.isHttp())
		{
                    addRemoteBrokerStat(rb, resultMap, nodeName, useFilter, prefix);
		}
	    }
	}
	
	while (rbEnum.hasMoreElements())
	{
	    IRemoteBroker rb = (IRemoteBroker)rbEnum.nextElement();
	    String nodeName = rb.getPendingQueueName();
	    // Neighbors are skipped here and counted from the interbroker list below, which is only
	    // read when the hook is set.
	    if(!rb.isNeighbor())
	    {
		addRemoteBrokerStat(rb, resultMap, nodeName, useFilter, prefix);
	    }
	}
	
	if(neighbors!=null)
	{
	    for(int neighborCount=0; neighborCount<neighbors.length; neighborCount++)
	    {
                IRemoteBroker rb = neighbors[neighborCount].getAsRemoteBroker();
                String nodeName = rb.getPendingQueueName();
                addRemoteBrokerStat(rb, resultMap, nodeName, useFilter, prefix);
	    }
	}
	
	// return an arraylist whose elements are the values
	// from the hashmap
	ArrayList result = new ArrayList();
	result.addAll(resultMap.values());
	return result;
    }
    
    private void addRemoteBrokerStat(IRemoteBroker rb, HashMap resultMap, String nodeName, 
	boolean useFilter, String prefix)
    {
	if(useFilter && (!nodeName.startsWith(prefix)))
	{
	    return;
	}
	// The count is in-doubt plus pending messages, for example 3 + 4 = 7. A total of zero adds no
	// entry, and a name outside the prefix is ignored.
	int size = rb.getInDoubtQMsgsCount();
	if(DEBUG) debug("Indoubt Q Size: " + size);
	size += rb.getPendingQMsgsCount();
	if(DEBUG) debug("Indoubt Q Size + PendingQMsgs: " + size);
	if(size > 0)
	{
	    RoutingStatistic stat = (RoutingStatistic)resultMap.get(nodeName);
	    if(stat == null)
	    {
		stat = RuntimeDataFactory.createRoutingStat(nodeName);
		resultMap.put(nodeName, stat);
	    }
	    stat.addMessageCount(size);
	}
    }
    
    public void deleteQueueMessages(ArrayList queueNames) throws InterruptedException
    {
	Iterator iterator = queueNames.iterator();
	IAgentQueue queue = null;
	String queueName;
	// Each queue is cleared outside the queue lock. An unknown name throws, and the queues earlier
	// in the list stay cleared.
	while(iterator.hasNext())
	{
	    queueName = (String)iterator.next();
	    synchronized(m_queues_lock)
	    {
		queue = (IAgentQueue)m_queues.get(queueName);
	    }
	    if(queue == null)
	    {
		throw new IllegalArgumentException("Deleting of queue messages aborted " +
				"due to unknown queue: " + queueName);
	    }
	    queue.clear();
	}
    }

    /**
     * Returns an enumeration of all managed queues
     */
    Enumeration getAgentQueues()
    {
        Enumeration enumeration;
        synchronized(m_queues_lock)
        {
            // getQueues() returns a clone, so the enumeration is unaffected by later additions or
            // removals. The nested lock is re-entrant.
            enumeration = ((Hashtable) getQueues()).elements();
        }
        return enumeration;
    }

    /**
     * Access queue by name. This is a raw operation and performs no
     * transformation on the name
     */
    public IAgentQueue getAgentQueue(String queueName)
    {
        IAgentQueue queue;
        synchronized(m_queues_lock)
        {
            queue = (IAgentQueue) m_queues.get(queueName);
        }
        return queue;
    }
    
    /**
     * Gets an enumeration of IAgentQueue's that are known to be global.
     **/
    public Enumeration getGlobalQueues()
    {
	// Matches are copied under the lock so the caller can enumerate without holding it.
	// getClusteredQueues does the same.
	Vector vec = new Vector();
	IAgentQueue iaq = null;
	synchronized(m_queues_lock)
	{
	    Enumeration enu = m_queues.elements();
	    while(enu.hasMoreElements())
	    {
		iaq = (IAgentQueue)enu.nextElement();
		if(iaq.isGlobal())
		    vec.addElement(iaq);
	    }
	}
	return vec.elements();
    }
      
    /**
     * Return a copy of m_queues
     */
    public Map<String, IAgentQueue> getQueues()
    {
        Map map;
        synchronized(m_queues_lock)
        {
            // Shallow copy of the table. The queue objects themselves are shared.
            map = (Map) m_queues.clone();
        }
        return map;
    }
    /**
     * Filters the queue list given by
     * @see AgentQueueProcessor#getQueues() by IAgentQueue.isClustered.
     * 
     * @return an enumeration of IAgentQueue's that are clustered queues
     */
    public Enumeration getClusteredQueues()
    {
	Vector vec = new Vector();
	IAgentQueue iaq = null;
	synchronized(m_queues_lock)
	{
	    Enumeration enu = m_queues.elements();
	    while(enu.hasMoreElements())
	    {
		iaq = (IAgentQueue)enu.nextElement();
		if(iaq.isClustered())
		    vec.addElement(iaq);
	    }
	}
	return vec.elements();
    }
    
    public AgentRoutingQueue getRoutingQueue()
    {
	return m_routingQ;
    }
    
    /**
     * Get the dead message queue for this broker.
     * @return the AgentDeadMessageQueue for this broker.
     */
    AgentDeadMessageQueue getDeadMessageQueue()
    {
        return m_dmq;
    }
    
    /**
     * Forces a save of all non-temporary queues.
     */
    void forcedSave()
    {
        // force all in memory queues
        Enumeration enu = getAgentQueues();
        // AgentSimpleQueue buffers write to disk to limit 
        // the impact of message store operations and enforce 
        // transacted consistency. before checkpointing we 
        // expect durable queue messages to reach disk to reflect
        // the state of the xonce control tables as expected by the
        // recovery logic.
        IAgentQueue iaq = null;
        // Iterates over a copy, so queues added during the save are not included.
        while(enu.hasMoreElements())
        {
            iaq = (IAgentQueue)enu.nextElement();
            // temporary queues are not saved
            if (iaq.getQueueType() != 1)
            {
                iaq.forcedSave();
            }
        }    
    }
    
    private void createDeadMsgQ()
    throws EDatabaseException
    {
        m_dmq = (AgentDeadMessageQueue)
        m_qfactory.createAgentQueue(3, 
                "SonicMQ.deadMessage", 
                DFLT_DEAD_MSG_QUEUE_SIZE); 
        
        // 1.5 meg save threshold for the dead message queue
        m_dmq.setSaveThresholdInKiloBytes(1536);
        // we do not want flow control for the dead message queue
        m_dmq.setFlowControl(false);
        connectQueue(m_dmq);
    }
    
    private void createRoutingQ() throws EDatabaseException
    {
	m_routingQ = (AgentRoutingQueue)
	m_qfactory.createAgentQueue(
		4, "SonicMQ.routingQueue", 
		Config.MAX_ADMINISTRATIVELY_CREATED_QUEUE_SIZE);
	m_routingQ.setSaveThresholdInKiloBytes(1536);
	connectQueue(m_routingQ);
    }

    public AgentTemporaryQueue createTempQueue(long clientID, QueueAttributes attributes)
    throws InterruptedException
    {
        return createTempQueue(clientID, attributes, null, null);
    }

    /**
     * Creates the temporary queue if it does not exist yet, otherwise
     * updates the attributes of the existing one.
     */
    private AgentTemporaryQueue createTempQueue(long clientID, QueueAttributes attributes,
        Envelope env, Session session)
    throws InterruptedException
    {
        String queueName = attributes.getName();
        AgentTemporaryQueue atq = null;
        synchronized(m_queues_lock)
        {
            atq = (AgentTemporaryQueue) m_queues.get(queueName);
        }
        if(DEBUG) debug("Set Queue NAME: " + queueName + ", ADDR:" + "$Q." + queueName);

        boolean readOnly = attributes.getReadOnly();
        boolean readExclusive = attributes.getReadExclusive();
        boolean writeOnly = attributes.getWriteOnly();
        boolean writeExclusive = attributes.getWriteExclusive();
        int maxQSize = attributes.getMaxQSize();
        boolean global = attributes.getGlobal();

        // A new queue is fully configured and registered before start(). It is advertised as
        // global and logged for recovery only after it has started.
        if(atq == null)
        {
            if(DEBUG) debug("Queue does not exist, creating...");
            atq = (AgentTemporaryQueue) m_qfactory.createAgentQueue(1, queueName, maxQSize);
            atq.setReadExclusiveMode(readExclusive);
            atq.setReadOnlyMode(readOnly);
            atq.setWriteExclusiveMode(writeExclusive);
            atq.setWriteOnlyMode(writeOnly);
            atq.setGlobal(global);
            addTemporaryQueue(clientID, atq, false, env);
            atq.start();
            if(global)
                advertiseGlobal(queueName);

            TempQueueCreationEvt evt = null;
            if(Config.XONCE_RECOVERY)
            {
                evt = new TempQueueCreationEvt(clientID, atq.getQueueType(), atq.getQueueName(),
                        atq.isGlobal(), atq.getMaxQueueSizeInKiloBytes(), env);
                // The creation event is logged only when exactly-once recovery is enabled.
                m_logMgr.addEvent(evt, true);
            }
            if(DEBUG) debug("Queue started.");
        }
        else
        {
            // For an existing queue, the modes and maximum size are overwritten with the new
            // attributes. The success reply is sent only on this path, and env and session are
            // null when this is called through the public overload.
            atq.setReadExclusiveMode(attributes.getReadExclusive());
            atq.setReadOnlyMode(attributes.getReadOnly());
            atq.setWriteExclusiveMode(attributes.getWriteExclusive());
            atq.setWriteOnlyMode(attributes.getWriteOnly());
            atq.setMaxQueueSizeInKiloBytes(attributes.getMaxQSize());
            global = attributes.getGlobal();
            if(DEBUG) debug("Setting GLOBAL_QUEUE = " + global);

            // the system queues never change their global state
            if(!queueName.equals("SonicMQ.deadMessage") && !queueName.equals("SonicMQ.routingQueue"))
            {
                boolean wasGlobal = atq.isGlobal();
                atq.setGlobal(global);
                // Advertising changes only on a real transition, so repeating the same setting
                // sends nothing.
                if(wasGlobal != global)
                {
                    if(global)
                        advertiseGlobal(queueName);
                    else
                        unadvertiseGlobal(queueName);
                }
            }
            sendSuccessReply(env, session);
        }
        return atq;
    }

    public void registerQueueBrowser(long clientId, IAgentQueue iaq)
    {
        // The browser registry is guarded by its own monitor, not by m_queues_lock.
        synchronized(m_clientBrowserReg)
        {
            m_clientBrowserReg.put(clientId, iaq);
        }
    }

    public void unregisterQueueBrowser(long clientId)
    {
        synchronized(m_clientBrowserReg)
        {
            m_clientBrowserReg.remove(clientId);
        }
    }

   /**
	 * createQueueReceiver
	 *
	 * Connects the client to the named queue and opens a receiver on it.
	 *
	 * @return error message to return to client or null if successfully opened
	 */
	  public String createQueueReceiver(long clientId, 
		  String queueName, String selector)
		  throws ParseException, EUnauthorizedClient, EExclusiveQueueOpen
	  {
	      IAgentQueue iaq = null;
		  String errmsg = null;
	      // A null or empty name and an unknown queue are reported through the returned message. A
	      // failed exclusive open is thrown instead.
	      if((queueName == null) || queueName.equals("")) {
			  errmsg = "Null or empty queue name";
		  }
	      else {
		      synchronized(m_queues_lock)
		      {
				  iaq = (IAgentQueue) m_queues.get(queueName);
		      }
	    
		      if(iaq != null)
	          {
	 		     // The client is connected before the receiver is opened. If the open is refused,
	 		     // the connection made here is not undone.
	 		     connectClient(clientId, iaq);
			
		         if(openReceiver(clientId, iaq, selector) == false) {
			        if(DEBUG) debug(iaq.getQueueName() + " already open");
					throw new EExclusiveQueueOpen("Exclusive queue already open");
				 }
	          }
	          else {
			      errmsg = prAccessor.getString("Q_NOT_FOUND") + queueName;
	          }
		  }
		  return errmsg;
	  }
    
	  private void ackAndMove(IClientContext forwarder,
			  IMgram ackAndMoveMgram, IAgentQueue newQ,
			  boolean forRemoteDestination) throws InterruptedException
	  {
		  String newQueueName = newQ.getQueueName();
		  boolean isTempQueue = newQ.getQueueType() == 1;
		  Hashtable props = ackAndMoveMgram.getSidebandData().getProperties();
		  // The tracking, receiverClientID and origPersistent properties must be present.
		  // retriedAfterRecovery is optional and defaults to false.
		  long oldTracking = ((Long)props.get("tracking")).longValue();
		  long receiverClientID = ((Long)props.get("receiverClientID")).longValue();
		  boolean origPersistent = ((Boolean)props.get("origPersistent")).booleanValue();
		  boolean retriedAfterRecovery = false;
		  Object obj = null;
		  
		  if((obj = props.get("retriedAfterRecovery")) != null)
		      retriedAfterRecovery = ((Boolean) obj).booleanValue();

		  if(DEBUG) debug("ackAndMove: Moving message with tracking " + 
				  oldTracking + " to queue " + newQueueName + "retry=" +
				  retriedAfterRecovery);
	    
		  // find the receiver client
		  IClientContext receiverContext =
			  forwarder.redirectAckForward(receiverClientID);
		  if(receiverContext == null)
			  throw new EAssertFailure(this + ": acknowledge of msg " + 
					  oldTracking + " while unregistered");
		  // lookup the acked message in the receiver's pending acks

		  IMgram mgram = null;
		  
		  // On a retry after recovery, only the in-doubt list is searched. If the message is not
		  // there, the forwarder is still acknowledged and nothing is moved.
		  if(retriedAfterRecovery)
		  {
		      IXOnceHandle xoh = receiverContext.getXOnceHandle();
		      if(xoh != null)
			  mgram = xoh.removeInDoubtQMsg(oldTracking);
		      
		      if(mgram == null)
		      {
			  if(DEBUG) debug("AAF retry: msg " + oldTracking + 
				  " not found in the in-doubt q msg list of " + 
				  receiverContext);
			  
			  forwarder.sendThrough(MgramFactory.getMgramFactory().buildAck(
				  ackAndMoveMgram.getGuarenteedTrackingNum(), (short)0,
					  forwarder.getChannel()));
				
			  return;
		      }

		      if(DEBUG) debug("AAF retry: removed msg " + oldTracking + 
			      " from the in-doubt q msg list of " + receiverContext);
		  }
		  else
		  {
		      // Normal path: try the receiver's pending acks first, then fall back to the in-doubt
		      // list. A miss in both raises an assertion below.
		      mgram = receiverContext.getPendingQMessage(oldTracking);
		      if(mgram == null)
		      {
			  // fall back to the in-doubt q msg list
			  IXOnceHandle xoh = receiverContext.getXOnceHandle();
			  if(xoh != null)
			      mgram = xoh.removeInDoubtQMsg(oldTracking);
		      }
		  }
		  
		  if(mgram == null)
		      throw new EAssertFailure(this + ": Acknowledged message not found.");
		  
		  // reserve space in the target queue for the message
		  boolean success = false;
		  // Space in the target queue is reserved before the receiver's copy is acknowledged. If
		  // the reservation fails, the method returns with nothing acknowledged or moved.
		  success = checkUnblockedAndReserveSync(mgram, forwarder, 
		  	    forwarder != null ? forwarder.getFlowController() : null, 
		  	    		newQ, newQ == m_routingQ, ackAndMoveMgram);
		  	
		  if(!success)
		  {
			  return;
		  }

		  IMgram ack = MgramFactory.getMgramFactory().buildAck(
		  	              0L, (short)0, false, 0L, false, 0, 0);
		  ack.getBrokerHandle().setAckNoReply(true);

		  // remove message from the receiver's pending acks
		  if(ackAndMoveMgram.isJMSPersistent() && origPersistent)
		      receiverContext.removeQMsgPendingAck(oldTracking);
		  else if(!ackAndMoveMgram.isJMSPersistent() && !origPersistent)
		      mgram = receiverContext.acknowledgeQueue(oldTracking, false, ack);
		  else if(!ackAndMoveMgram.isJMSPersistent() && origPersistent)
		  {
		      ack.setGuarenteed(1L);
		      mgram = receiverContext.acknowledgeQueue(oldTracking, false, ack);
		  }
		  else if(ackAndMoveMgram.isJMSPersistent() && !origPersistent)
		      mgram = receiverContext.acknowledgeQueue(oldTracking, false, ack);
				        
		  if(DEBUG) debug("ackAndMove: Message id is " + getMessageID(mgram));
	
		  mgram.getBrokerHandle().acknowledgeAndForward(m_mp, ackAndMoveMgram);

		  // persistent message stays in the store and is moved to the new queue
		  if(ackAndMoveMgram.isJMSPersistent() && origPersistent)
		  {
		      m_qMsgStateMgr.moveMsg(mgram, true, newQueueName, true, isTempQueue);
		  }

		  // From here on, the message is treated as not loaded from the store when it is put into
		  // the new queue.
		  mgram.getBrokerHandle().setFromDB(false);
		  // A persistent move of a non-persistent original does not ack the forwarder here, and it
		  // passes false as the last put flag. Every other case acks the forwarder first and
		  // passes true.
		  if(ackAndMoveMgram.isJMSPersistent() && !origPersistent)
		  {
		      mgram.getBrokerHandle().acknowledgeAndForward(ackAndMoveMgram);
		      handlePutMgram(mgram, forwarder, newQ, false, forRemoteDestination, false);
		  }
		  else
		  {
		      forwarder.sendThrough(MgramFactory.getMgramFactory().buildAck(
		    		  ackAndMoveMgram.getGuarenteedTrackingNum(), (short)0,
	    		  	  forwarder.getChannel()));
		      handlePutMgram(mgram, forwarder, newQ, false, forRemoteDestination, true);
		  }
	  }

   /**
     * Processes an undelivered message without dead message queue properties.
     */
    public void processUndelivered(IMgram mgram, int reason, boolean delete)
    throws InterruptedException
    {
        // Delegates with no dead message queue properties.
        processUndelivered(mgram, reason, delete, null);
    }

}
