package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EGeneralException;
import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.IndexedList;
import progress.message.util.QueueUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public class AgentDeadMessageQueue 	extends BaseAgentQueue 
									implements IAgentQueue, ISavableAgentQueue
{
	private String	m_name;
	private String	m_address;
	protected int	m_qType;	    	// queue type
	AgentRegistrar	m_reg;				// handle to agent
	private Label	m_emptyLabel;

    /** the actual queue that holds the messages */
  
    DeadMessageQueue m_queue;

	//
	// static broker configureable queue properties
	//
	
	// status (state) of queue
	private int		m_state = 0;
	
	private boolean	m_global = false;
	private boolean	m_clustered = false;
	
	// property flags
	private boolean m_readOnly = false;
	private boolean m_readExclusive = false;
	private boolean m_writeOnly = false;
	private boolean m_writeExclusive = false;
		
	private int m_nonDelayableReceiverCount = 0;
	
	static final int s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE = 1;

	public AgentDeadMessageQueue(String qName,
							 DeadMessageQueue dmq,
							 AgentRegistrar reg)
	{
		// The debug name string is built only when global debugging is on; otherwise the base
		// class gets null.
		super(DebugState.GLOBAL_DEBUG_ON ? "AgentDeadMessageQueue " + qName : null);
		m_queue		= dmq;
		initInstance(qName, reg);
	}
	
    /**
      * Does nothing for this queue type.
      *
      * @exception InterruptedException declared by the queue interface
      */
    public synchronized void clearExpiredMsgs() throws InterruptedException
    { 
    }

	public void onOutstandingLocalClientGetRequests() {}

	public void get(long cid, short requestType, int count, boolean isRemoteGetRequest)
	{		
		IMgram m = null;
		
		IClientContext cc;
		String subject;
		
		switch(requestType)
		{
			case 1:		// receive
				
				if (DEBUG)
				{
					debug("RCV request from CID:" + cid + ", Count:" + count);
				}
				 
				addRequest(cid, count, isRemoteGetRequest);
				break;

			case 2:		// receive, no wait
				
				if (DEBUG)
				{
					debug("RCVNOWAIT request from CID:" + cid + ", Count:" + count);
				}
				
				// Dequeue, notification and any put-back happen under the queue lock, so no other
				// dequeuer sees the message between removal and return.
				synchronized (m_queue)
				{
					m = (IMgram) m_queue.dequeue(cid);
		
					try
					{
						// The client is notified of empty or not-empty status whether or not a
						// message was taken. The notification is published before the message
						// itself is delivered.
						cc = m_reg.getClient(cid);
						
						subject = QueueUtil.getQueueClientSubject(cc.getUid(), 
																  cc.getAppid(),
																  (m == null) ? "queueEmpty"
																		      : "queueNotEmpty");
																		      
						Envelope env = new Envelope(new Message(subject));
						
						m_reg.getAdminSession().publish(env, 0, false);
						
						if (DEBUG)
						{
							debug("Sent notification to:" + subject);
						}
						
						if (m != null)
						{
							deliver(m, cid);
						}
					}
					catch (EClientNotRegistered cnre)								// no client, return immediately
					{
						//
						// Must put the message back, cuz no one is receiving
						//
						m_queue.reenqueue(m, true);
						
						return;
					}
					catch (ESecurityGeneralException sge)
					{
						//
						// Must put the message back, cuz no one is receiving
						//
						m_queue.reenqueue(m, true);
						
						return;
					}
					catch (EGeneralException ge)
					{
						//
						// Must put the message back, cuz no one is receiving
						//
						m_queue.reenqueue(m, true);
						
						return;
					}
				}

				break;
			
			case 3:		// browse
				
				if (DEBUG)
				{
					debug("BROWSE request from CID:" + cid + ", Count:" + count + ", for queue:" + getQueueName());
				}
				
				IMgram mg = null;
				
				try
				{
					// The loop stops when count reaches zero or the browser has no more messages.
					// Count drops once per message handed to deliver, even if the client rejects
					// it.
					while(count > 0 && ((mg = (IMgram)m_queue.browse(cid)) != null))
					{
						//
						// browsed guaranteed IMgrams are sent to the client as reliable
						//
						if (mg.isGuarenteed())
						{
							// Guaranteed messages are marked reliable before a browse delivery.
							mg.setReliable();
						}
						
						deliver(mg, cid);
						
						count--;
					}
					
					//
					// send end of browse notification
					//
					if (count > 0)
					{
						cc = null;
						cc = m_reg.getClient(cid);
						String uid = cc.getUid();
						String appid = cc.getAppid();
						
						Session sn = m_reg.getAdminSession();
						
						Message reply = new Message();
						
						reply.setSubject(QueueUtil.getQueueClientSubject(uid, 
																		 appid, 
																		 "endOfBrowse"));
						try
						{
							sn.publish(reply, 0, false);
						}
						catch (EGeneralException ge)
						{
						}
					}
				}
				catch (EClientNotRegistered cnf)
				{ 
					return;
				} 
				catch (ESecurityGeneralException sge)
				{ 
					break;
				} 
				
				break;
		}
	}
    
    public String getQueueName()
    {
        return m_name;
    }
    
    public String getQueueAddress()
    {
        return m_address;
    }
    
    public void restore(IndexedList unacked, 
    					boolean preserveRedelivery,
                        boolean notifyMsgEnqueued)
    {
        restore(unacked.elements(), preserveRedelivery, notifyMsgEnqueued);
    }
    public void restore(Enumeration enu, 
    					boolean preserveRedelivery,
                        boolean notifyMsgEnqueued)
    {
    	// An empty enumeration returns at once, without taking the queue lock or starting
    	// dispatch.
    	if (!enu.hasMoreElements())
    	{
    		return;
    	}
    
        // copy the enumeration to an object array so we can restore
        // to the local queue in reverse order
        Vector v = new Vector();
        while (enu.hasMoreElements())
        {
        	v.addElement(enu.nextElement());
        }
        Object[] msgs = new Object[v.size()];
        v.copyInto(msgs);
        
        if (DEBUG)
        {
            debug("restoring " + msgs.length + " messages to queue");
        }
        synchronized(m_queue)
        {
            // Messages are re-enqueued from last to first, all under one hold of the queue lock.
            for (int i = msgs.length - 1; i >= 0; --i)
            {
                IMgram m = (IMgram)msgs[i];
                if (DEBUG)
                {
                    debug("restoring " + m.getGuarenteedTrackingNum()); 
	            }
	            m_queue.reenqueue(m, preserveRedelivery);
            }
        }
        // Dispatch is started only when the caller asks for it. Otherwise the restored messages
        // wait for the next dispatch trigger.
        if (notifyMsgEnqueued)
        {
        	initiateDispatching();
        }
    }

    public void unreserve(int size)
    {
        m_queue.unreserve(size);
    }
    
    public void acknowledge(long tracking, long ackTracking) {}
    
    public void clear() throws InterruptedException
    {
        m_queue.clear();
    }
    
	public synchronized void close()
	{
		// The state is set before and after the dispatcher shutdown, so both phases can be seen.
		// start sets its own state only after dispatchStartup returns.
		m_state = 4;
		dispatchShutdown();
		m_state = 5;
	}
	
	public void closeBrowse(long clientId)
	{
		m_queue.closeBrowser(clientId);
	}
	
	public void closeReceiver(long clientId)
	{	
		m_queue.closeLocalJMSReceiver(clientId);
		
		//
		// Clear any outstanding local (this broker) receive requests
		//
		clearLocalRequests(clientId);
	}

	/**             
	 * Gets an IMgram from the queue, waiting on the underlying queue's
	 * dequeueWait.
	 *
	 * @param clientId Client Id making this request
	 */
	public IMgram dequeue(long clientId) throws InterruptedException
	{
        // This waits on the underlying queue and may still return null, which callers must handle.
        IMgram m = (IMgram) m_queue.dequeueWait(clientId);
        if (DEBUG)
        {
        	if (m != null)
        	{
		   		debug("Dequeued TKID:" 
		   			  + m.getGuarenteedTrackingNum()
		   			  + " for CID:" 
		   			  + clientId 
		   			  + ", from Queue:" 
		   			  + getQueueName()
		   			  + ", Total Queue Size:" 
		   			  + m_queue.getCurrentTotalSize()
		   			  + ", Total Enqueued Count:" 
		   			  + m_queue.getCurrentEnqueuedCount()
		   			  );
        	} else {
        		debug("Dequeued NULL for CID:" 
			   		  + clientId 
			   		  + ", from Queue:" 
			   		  + getQueueName());
        	}
        }
        
        return m;
	}
	
	public IMgram dequeueByTrackingNum(long trackingNum)
	{
        IMgram m = (IMgram) m_queue.dequeueByTrackingNum(trackingNum);
        if (DEBUG)
        {
        	if (m != null)
        	{
		   		debug("Dequeued TKID:" 
		   			  + m.getGuarenteedTrackingNum()
		   			  + ", from Queue:" 
		   			  + getQueueName()
		   			  + ", Total Queue Size:" 
		   			  + m_queue.getCurrentTotalSize()
		   			  + ", Total Enqueued Count:" 
		   			  + m_queue.getCurrentEnqueuedCount()
		   			  );
        	} else {
        		debug("Dequeued NULL, from Queue:" 
			   		  + getQueueName());
        	}
        }
        
        return m;
	}

	public int dispatch(long clientId, int count, boolean forRemoteBroker)
		throws InterruptedException
	{
		if (DEBUG)
		{
			debug("AgentQueue.dispatch: clientId = " + clientId + ", count = " + count);
			debug("AgentQueue.dispatch: count of enqueued msgs = " + getTotalEnqueued());
		}
		// Dispatch limiting and client lookup happen before the queue lock is taken. A limited or
		// unregistered client gets 0 and no message is dequeued.
		try {
			// check for message dispatch limiting
			IClientContext cc = m_reg.getClient(clientId);
			if (!cc.okToDispatchQueueMsgs(this)) {
				return 0;
			}
		} catch (EClientNotRegistered cnre) {
			// client is gone
			return 0;
		}
		int deliveredCount = 0;
		boolean delivered = false;
		synchronized (m_queue) {
			IMgram m = null;
			// At most count messages are dequeued. The loop returns early on the first null, with
			// the number delivered so far.
			for (int i=0;i<count;i++)
			{
				m = (IMgram) m_queue.dequeue(clientId);
				if (DEBUG)
					debug("AgentQueue.dispatch: in loop, count of enqueued msgs = " + getTotalEnqueued());
				if (m != null)
				{
			        if (DEBUG)
					{
						debug("dequeued mgram " + m.getGuarenteedTrackingNum());
					}
					// try to deliver
					try {
						// A rejected send is re-enqueued inside deliver and is not counted.
						// Accepted and discarded sends are both counted.
						delivered = deliver(m, clientId);
						if (delivered) {
							deliveredCount++;
						}
						if (DEBUG)
						{
							debug("mgram delivered = " + delivered + ", delivery count = " + deliveredCount);
						}
					} catch (EClientNotRegistered e) {
						if (DEBUG)
						{
							debug("client not registered, restoring to queue");
						}
						// A client that has gone away gets the message back on the queue with
						// redelivery state kept. The loop then goes on trying the remaining count.
						m_queue.reenqueue(m, true);
					} catch (ESecurityGeneralException sge) {
						// On a security exception the message is logged and put back on
						// the queue with redelivery state kept.
						BrokerComponent.getComponentContext().logMessage(
								"Security exception processing mgram: ",
								sge,
								1);
						m_queue.reenqueue(m, true);
					}
				} else {
					if (DEBUG)
					{
						debug("dequeue returned null, delivery count = " + deliveredCount);
					}
					return deliveredCount; 	// none available
				}
			}			

		}
        return deliveredCount;
	}
   
   public void enqueue(IMgram m)
	{
		long size = 0;
		
		// this enforces guaranteed delivery for this queue type
		if (m.isGuarenteed() == false)
		{
			throw new EAssertFailure("Attemped to enqueue unguaranteed message");
		}
		
		synchronized(m_queue) 
		{ 
			m_queue.enqueue(m); 
			
			if (DEBUG)
			{
				// The size is read only for the debug line below; otherwise it stays 0.
				size = m_queue.getCurrentTotalSize();
			}

			// notify dispatcher about enqueued message
			m_queue.notifyAll();
		}
		
        // Inform the queueproc/dispatcher that this queue needs processing
  		initiateDispatching();
		
		if (DEBUG)
		{
			debug("Enqueued TKID:" + m.getGuarenteedTrackingNum() 
				  + ", PRI:" + m.getPriority() 
				  + ", Queue Size:" + size
				  + (m.isJMSPersistent()?" PERSISTENT":""));
		}
	}
	
    /**
      * Forced reserve space for the specified message.
      *
      * @param m message to reserve space for
      *
      * @return the result of the underlying queue's forced reservation
      */
    public boolean forceReserve(IMgram m)
    {
    	return m_queue.forceReserve(m);
    }
	
	public void forcedSave() {
		m_queue.forcedSave();
	}
	
	
	public Object getDequeueLock()
	{
		// This is the same monitor that get, dispatch, enqueue and deliver lock, so callers that
		// synchronize on it are excluded from those.
		return m_queue;
	}

	public int getMaxQueueSizeInKiloBytes()
	{
		return m_queue.getMaxQueueSizeInKiloBytes();
	}
	
	public synchronized int getNonDelayableReceiverCount() {
		return m_nonDelayableReceiverCount; 
	}
	
	public long getMaxQueueSizeInBytes() {
		return m_queue.getMaxQueueSizeInBytes();
	}
	
	public int getQueueType()
	{
		return 3;
	}
	
	public int getReceiverCount()
	{
		return m_queue.getLocalJMSReceiverCount();
	}

	public int getSaveThresholdInKiloBytes()
	{
		return m_queue.getSaveThresholdInKiloBytes();
	}
	
	public int getTotalEnqueued()
	{
		return m_queue.getCurrentEnqueuedCount();
	}
	
    public long getTotalSize()
    {
        return m_queue.getCurrentEnqueuedSize();
    }
    
    @Override
    protected long getOldestEnqueueTime()
    {
    	return m_queue.getMinEnqueueTime();
    }
	
	
	public boolean isReadExclusive()
	{
		return m_readExclusive;
	}
	
	public boolean isReadOnly()
	{
		return m_readOnly;
	}
	
	public boolean isWriteExclusive()
	{
		return m_writeExclusive;
	}
	
	public boolean isWriteOnly()
	{
		return m_writeOnly;
	}

	public boolean isGlobal()
	{
		return m_global;
	}	
	
	public boolean isClustered()
	{
		return m_clustered;
	}
	
	public void openBrowse(long clientId)
		throws ParseException, TokenMgrError
	{
		m_queue.openBrowser(clientId, null);
	}
	
	public void openBrowse(long clientId, String selector)
		throws ParseException, TokenMgrError
	{
		m_queue.openBrowser(clientId, selector);
	}
	
	public boolean openReceiver(long clientId)
		throws ParseException, TokenMgrError
	{
		// if another client has registered to receive on exclusive queue, don't allow
		if (m_readExclusive && m_queue.getLocalJMSReceiverCount() > 0 && !m_queue.isLocalJMSReceiverOpen(clientId)) {
			return false;
		}
		m_queue.openLocalJMSReceiver(clientId, null);
		return true;
	}
	
	public boolean openReceiver(long clientId, String selector)
		throws ParseException, TokenMgrError
	{
		// if another client has registered to receive on exclusive queue, don't allow
		if (m_readExclusive && m_queue.getLocalJMSReceiverCount() > 0 && !m_queue.isLocalJMSReceiverOpen(clientId)) {
			return false;
		}
		m_queue.openLocalJMSReceiver(clientId, selector);
		return true;
	}

	// UNNEEDED
	public void put(IMgram mgrm, long sender_cid)
	{
		enqueue(mgrm);
	}

	
    /**
     * Reserves space for the specified message.  Returns <code>true</code> if
     * the space was committed, <code>false</code> otherwise.<br><br>
     *
     * A <code>true</code> result does not guarentee that the space is actually
     * available, only that there is no other reservation against the queue.
     * It is safe to assume that it was, and execute the operations that
     * require the space.  If an error occurs and it is later determined that
     * the message isn't stored, unreserve() should be called to free the 
     * space.
     *
     * @param m message to reserve space for
     *
     * @return <code>true</true> if the space was committed
     *         <code>false</code> otherwise.
     */
    public boolean reserve(IMgram m) {
    	return m_queue.reserve(m);
    }
    
    /**
     * Reserves the specified number of bytes.  Returns <code>true</code> if
     * the space was committed, <code>false</code> otherwise.<br><br>
     *
     * A <code>true</code> result does not guarentee that the space is actually
     * available, only that there is no other reservation against the queue.
     * It is safe to assume that it was, and execute the operations that
     * require the space.  If an error occurs and it is later determined that
     * the message isn't stored, unreserve() should be called to free the 
     * space.
     *
     * @param size size to reserve
     *
     * @return <code>true</true> if the space was committed
     *         <code>false</code> otherwise.
     */
    public boolean reserve(int size)
    {
        return m_queue.reserve(size);   
    }
	

    public synchronized void restore(List elems) 
    {
        int numElements;
    	numElements = elems.size();
        // For example, a list of 10 from which the queue restores 8 logs 2 as expired, then logs 8
        // as restored.
        Object[] obj = { new Integer(elems.size()).toString(), getQueueName() };
        BrokerComponent.getComponentContext().logMessage(MessageFormat.
                                        format(prAccessor.getString("RESTORING_COUNT"),
                                               obj), 
                                        3);

        // restore the mgrams
        int count = m_queue.restore(elems);

        if (count < numElements) {
            Object[] obj1 = {new Integer(numElements-count).toString(),
                                    getQueueName()};
            BrokerComponent.getComponentContext().logMessage(MessageFormat.
                            format(prAccessor.getString("MESSAGES_EXPIRED"), obj1),
                            3);
        }
        Object[] obj1 = {new Integer(count).toString(), getQueueName() };
        BrokerComponent.getComponentContext().logMessage(MessageFormat.
                                        format(prAccessor.getString("RESTORED_COUNT"), obj1),
                                        3);
    }

	// UN-IMPLEMENTED -- REQUEST TO HALT INCOMING MESSAGES TO QUEUE
	public void setFlowControl(boolean fc) {}
	
	// SPECIFIES QUEUE HAS LOCAL/GLOBAL PROPAGATION SEMANTICS
	public void setGlobal(boolean global)
	{
		m_global = global;
	}
	
	// clustering is never enabled for this queue, whatever is passed
	public void setClustered(boolean clustered)
	{
		m_clustered = false;
	}
	
	public void setMaxQueueSizeInBytes(long max)
	{
		 m_queue.setMaxQueueSizeInBytes(max);
	}
	
	public void setMaxQueueSizeInKiloBytes(int max)
	{
		 m_queue.setMaxQueueSizeInKiloBytes(max);
	}
	
	// SPECIFIES THAT QUEUE ALLOWS ONE READER AT A TIME
	public void setReadExclusiveMode(boolean mode)
	{
		m_readExclusive = mode;
	}

	// SETS QUEUE IN 'READ ONLY' MODE
	public void setReadOnlyMode(boolean mode)
	{
		m_readOnly = mode;
	}
	
	public void setSaveThresholdInKiloBytes(int newSaveThreshold)
	{
		m_queue.setSaveThresholdInKiloBytes(newSaveThreshold);
	}

	// SPECIFIES THAT QUEUE ALLOWS ONE WRITER AT A TIME
	public void setWriteExclusiveMode(boolean mode)
	{
		m_writeExclusive = mode;
	}
	
	// SETS QUEUE IN 'WRITE ONLY' MODE
	public void setWriteOnlyMode(boolean mode)
	{
		m_writeOnly = mode;
	}
	
	public synchronized void start()
	{
		// The start-up details are logged only when the queue processor is not yet started.
		// Dispatch startup happens in either case.
		if (!m_reg.getQueueProc().isStarted())
		{
			String gl = (isGlobal()) ? prAccessor.getString("GLOBAL") :
									   prAccessor.getString("LOCAL");

			String se = (isReadExclusive()) ? prAccessor.getString("EXCLUSIVE") :
											  prAccessor.getString("SHARED");
			String cl = (isClustered()) ? prAccessor.getString("CLUSTERED") :
										  prAccessor.getString("NONCLUSTERED");
			Object[] obj = { getQueueName(),
							 gl,
							 cl,
							 se,
							 new Integer(getSaveThresholdInKiloBytes()).toString(),
							 new Integer(getMaxQueueSizeInKiloBytes()).toString() };

			BrokerComponent.getComponentContext().logMessage(
				MessageFormat.format(prAccessor.getString("STARTING_QUEUE"), obj),
				3);
		}
				
		dispatchStartup(m_reg.getQueueProc().getDispatcher());
		
		m_state = 3;
	}
	
	//
	// Deliver message to the client
	//
	private boolean deliver(IMgram tIMgram, long clientId) 
		throws EClientNotRegistered, ESecurityGeneralException
	{
		IClientContext cc = null;
		int sendStatus = 0;
		
		if (DEBUG)
		{
			debug("Message sent as " + ((tIMgram.isGuarenteed()) 
									  ? "guaranteed" 
									  : "reliable"));
		}
		
		cc = m_reg.getClient(clientId);
		
		if (DEBUG)
		{
			debug("Sending mgram: " + tIMgram + " to client " + clientId);
		}
		
		// most of the index stuff isn't needed for this type of queue
		sendStatus = cc.send(tIMgram, m_emptyLabel,
							 (PublishLimiter)null);
		
		if (DEBUG)
		{
		    String stat = null;
		    
			switch (sendStatus)
			{
				case 0:
					stat = "ACCEPTED";
					break;
				case 1:
					stat = "REJECTED";
					break;
				case 2:
					stat = "DISCARDED";
					break;			
				default:
				    stat = "UNKNOWN"; 
				    break;
			}
			
			debug("IMgram sent to CID: " + clientId + ", status = " + stat);
		}
		
		//
		// a rejected mgram is put back on the queue
		//
		if (sendStatus == 1)
		{
			synchronized (m_queue)
			{
				m_queue.reenqueue(tIMgram, true);
				m_queue.notifyAll();
			}
            return	false;
		}
        return true;
	}

	// delayable receivers close and are opened by users
	// non-delayable receivers are permanent (such as internal
	// inter-broker receivers) and are the first preference
	// to be satisfied during dispatching
    public synchronized void decrementNonDelayableReceiverCount() {
        this.m_nonDelayableReceiverCount--;
    }

    public synchronized void incrementNonDelayableReceiverCount() {
        this.m_nonDelayableReceiverCount++;
    }

	private void initInstance(String qName, AgentRegistrar reg)
	{
		m_name	=	qName;
		// The address is the name with a "$Q." prefix. For example, a queue named Q1 gets the
		// address $Q.Q1.
		m_address =	"$Q." + m_name;
		m_reg		= reg;
		m_emptyLabel = new Label();
	}

	public long getPercentageFull()
	{
		// This is a whole-number percentage, truncated. For example, 750 bytes against a 1000-byte
		// maximum gives 75. A maximum of 0 makes the long division throw ArithmeticException.
		return m_queue.getCurrentEnqueuedSize() * 100L / m_queue.getMaxQueueSizeInBytes();
	}
}
