/*
 * Models a queue that holds at most one message, in m_mgrm. enqueue, put and restore fill that
 * slot only when it is empty. get with request type 2, dispatch, dequeue and dequeueByTrackingNum
 * take the message out and clear the slot. get and dispatch do this under m_dequeueLock and hand
 * the message to a client through deliver, which puts a rejected message back. start registers the
 * queue with the queue processor's dispatcher and close shuts that dispatching down. Most size,
 * browse and acknowledgement members return fixed values or do nothing.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.util.Enumeration;
import java.util.List;

import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EGeneralException;
import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.IndexedList;
import progress.message.util.QueueUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.Message;

/**
 * <p>Description: Internal implementation for Temporary Direct Queues</p>
 */

public class AgentHttpDirectTemporaryQueue extends BaseAgentQueue
										   implements IAgentQueue
{
	private String m_name;
	private String m_address;
	AgentRegistrar m_reg;
	private Label m_emptyLabel;
	IMgram m_mgrm;
	
	/**
	 * Held while get and dispatch take the message out of the slot and deliver it, so they never
	 * hand the same message to two clients. dequeue, enqueue and put do not take this lock.
	 */
	Object m_dequeueLock;
	
	// ---- Queue Attributes/Modes
 	private int m_state = 0;
	private boolean m_global = false;
	private boolean m_clustered = false;
	
	private boolean m_readOnly = false;
	private boolean m_readExclusive = false;
	private boolean m_writeOnly = false; 
	private boolean m_writeExclusive = false; 
	
	// ---- End of Queue Attributes/Modes
	private int m_nonDelayableReceiverCount = 0;
    
    public AgentHttpDirectTemporaryQueue(String qName, AgentRegistrar reg)
    {
        super(DebugState.GLOBAL_DEBUG_ON ?
              "AgentHttpDirectTemporaryQueue " + qName :
              null);
        initInstance(qName, reg);
    }
	
	public synchronized void clearExpiredMsgs() throws InterruptedException {}

	public void onOutstandingLocalClientGetRequests() {}
	
	/**
	 * Request type 1 only records a pending request for the client. Type 2 takes whatever is in
	 * the slot, notifies the client and tries to deliver at once. Any other request type does
	 * nothing.
	 */
	public void get(long cid, short requestType, int count, boolean isRemoteGetRequest)
	{
		IMgram m = null;

		switch(requestType)
		{
			case 1:
				if(DEBUG)
					debug("RCV request from CID:" + cid + ", Count:" + count + "");
				addRequest(cid, count, isRemoteGetRequest);
				break;

			case 2:
				if(DEBUG)
					debug("RCVNOWAIT request from CID:" + cid + ", Count:" + count + "");
				boolean sent = false;

				synchronized(m_dequeueLock) {
					m = m_mgrm;
					m_mgrm = null;
					
					try {
						IClientContext cc = m_reg.getClient(cid);
						// The notification subject comes from the client's uid and appid, plus
						// "queueEmpty" or "queueNotEmpty" depending on whether the slot held a
						// message when the request arrived.
						String subject = QueueUtil.getQueueClientSubject(cc.getUid(), cc.getAppid(), (m == null ? "queueEmpty" : "queueNotEmpty"));
						Envelope env = new Envelope(new Message(subject));
						m_reg.getAdminSession().publish(env, 0, false);

						if (DEBUG)
							debug("Sent notification to:" + subject);
						
						if (m != null) {
							sent = deliver(m, cid);
						}
						
					} catch (EClientNotRegistered e) {
						// Each of the three failures puts the taken message back in the slot, so a
						// failed notification or delivery does not lose it.
						m_mgrm = m;
					} catch (ESecurityGeneralException e) {
						m_mgrm = m;
					} catch (EGeneralException e) {
						m_mgrm = m;
					}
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

	public void restore(IndexedList unacked, boolean preserveRedelivery, boolean notifyMsgEnqueued) 
	{
		restore(unacked.elements(), preserveRedelivery, notifyMsgEnqueued);
	}

	/**
	 * Only the first element of the enumeration is kept, and it overwrites the slot; any further
	 * elements are ignored. An empty enumeration leaves the slot unchanged and does not start
	 * dispatching.
	 */
	public void restore(Enumeration mgrms, boolean preserveRedelivery, boolean notifyMsgEnqueued) 
	{
	    if(!mgrms.hasMoreElements())
	    	return;
	
	    if(mgrms.hasMoreElements()) {
	        m_mgrm = (IMgram)mgrms.nextElement();
	    }
	
		if (notifyMsgEnqueued)
		    initiateDispatching();
	}

	public void unreserve(int size) {}

	public void acknowledge(long tracking, long ackTracking) {}

	public void clear() throws InterruptedException
	{
		m_mgrm = null;
	}


	/**
	 * The state is 4 while the dispatcher shuts down and becomes 5 once shutdown returns.
	 */
	public synchronized void close()
	{
		m_state = 4;
		dispatchShutdown();
		
		m_state = 5;
	}

	public void closeBrowse(long clientId) {}
	public void closeReceiver(long clientId)
	{
		clearLocalRequests(clientId);
	}

	/**
	 * Hands back the single held message and empties the slot, or returns null when the slot is
	 * empty.
	 */
	public IMgram dequeue(long clientId) throws InterruptedException
	{
		if(m_mgrm == null)
		{
			if(DEBUG)
				debug("Dequeued NULL for CID:" + clientId + ", from Queue:" + getQueueName());
			return (IMgram)null;
		}

		IMgram m = m_mgrm;
		m_mgrm = null;

		if(DEBUG)
			debug("Dequeued TKID:" + m.getGuarenteedTrackingNum() + " for CID:" + clientId + ", from Queue:" + getQueueName());
		return m;
	}

	/**
	 * Removes the message only if its guaranteed tracking number matches. For example, if the slot
	 * holds 42 and 41 is asked for, the result is null and 42 stays.
	 */
	public IMgram dequeueByTrackingNum(long trackingNum)
	{
		IMgram m = m_mgrm;

		if((m == null) || (m.getGuarenteedTrackingNum() != trackingNum))
		{
			if(DEBUG)
				debug("Dequeued NULL, from Queue:" + getQueueName());
			return (IMgram)null;
		}

		m_mgrm = null;

		if(m != null)
			debug("Dequeued TKID:" + m.getGuarenteedTrackingNum() + ", from Queue:" + getQueueName());
		else
			debug("Dequeued NULL, from Queue:" + getQueueName());

		return m;
	}

	/**
	 * Returns -1 when the client is registered but not started, so the caller falls back to
	 * redelivery. Returns 0 when the client is not registered or nothing was delivered, and 1 when
	 * deliver reported success.
	 */
	public int dispatch(long clientId, int count, boolean forRemoteBroker) throws InterruptedException {
		
		if (DEBUG)
		{
			debug("dispatch from queue " + getQueueName() + ", for clientId = " + clientId + ", count = " + count);
			if (m_mgrm != null)
				debug("queue " + getQueueName() + " currently contains a message");
			else
				debug("queue " + getQueueName() + " currently does not contain a message");
		}

		//first try and get the client
	 	try {
			 IClientContext cc = m_reg.getClient(clientId);
			 if (!cc.isStarted())
			 {
				 //for now fallback to queue for redelivery
				 return -1;
			 }
		}
		catch(EClientNotRegistered cnre)
		{
			// The destination client's client context does not currently exist.
			//leave message in the queue
			return 0;
		}

		int deliveredCount = 0;
		boolean delivered = false;
		IMgram m = null;

		synchronized(m_dequeueLock)
		{
			m = m_mgrm;
			if (m != null) {
				
				// The slot is cleared before delivery; EClientNotRegistered and a security
				// failure (which is also logged) restore the message.
				m_mgrm = null;
								
				if (DEBUG)
				{
					debug("dequeued mgram " + m.getGuarenteedTrackingNum());
				}

				try {
					delivered = deliver(m, clientId);
					if (delivered)
						++deliveredCount;
				}
				/*
				 * This should never happen....check just in case!
				 */
				catch (EClientNotRegistered e) {
					if (DEBUG)
						debug("client not registered, restoring to queue");
					m_mgrm = m;
				}
				catch (ESecurityGeneralException e) {
					BrokerComponent.getComponentContext().logMessage("Security exception processing mgram: ", e, 1);
					m_mgrm = m;
				}
			}
		}
		
		if (DEBUG)
		{
			debug("mgram delivered = " + delivered + ", delivery count = " + deliveredCount);
		}

		return deliveredCount;
	}
	
	// for delivering messages
	public void enqueue(IMgram m)
	{
		// An incoming message is stored only when the slot is free. The local queue name is then
		// set on whichever message occupies the slot, and dispatching is started.
		if(m_mgrm == null) {
			m_mgrm = m;
		}

		// update queue name
		m_mgrm.getBrokerHandle().setLocalQueueName(m_name);
		initiateDispatching();

		if(DEBUG)
			debug("enqueue: Enqueued TKID:" + m.getGuarenteedTrackingNum());
	}

	/**
	 * Forced reservation is always refused for this queue.
	 */
	public boolean forceReserve(IMgram m)
	{
		return false;
	}

	public void forcedSave() {}

	public Object getDequeueLock()
	{
		return m_dequeueLock;
	}
	
	public synchronized int getNonDelayableReceiverCount()
	{
		return m_nonDelayableReceiverCount;
	}
	public int getMaxQueueSizeInKiloBytes()
	{
		return Integer.MAX_VALUE;
	}

	public long getMaxQueueSizeInBytes()
	{
		return Long.MAX_VALUE;
	}

	public int getQueueType()
	{
		return 5;
	}

	public int getReceiverCount()
	{
		return 0;
	}

	/**
	 * Because the queue holds at most one message, the count is always 0 or 1.
	 */
	public int getTotalEnqueued()
	{
		if(m_mgrm != null) {
			return 1;
		}
		return 0;
	}

	public long getTotalSize()
	{
		if(m_mgrm == null)
			return 0;

		return m_mgrm.getLimiterSize();
	}

	@Override
	public long getOldestEnqueueTime()
	{
		return 0;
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
	public void openBrowse(long clientId) throws ParseException, TokenMgrError {}
	public void openBrowse(long clientId, String selector) throws ParseException, TokenMgrError {}
	public boolean openReceiver(long clientId) throws ParseException, TokenMgrError
	{
		return true;
	}
	public boolean openReceiver(long clientId, String selector) throws ParseException,
																	   TokenMgrError	
	{
		return true;
	}

	public void put(IMgram mgrm, long sender_cid)
	{
	    if(m_mgrm == null)
	    	m_mgrm = mgrm;
	}

	/**
	 * Reservation succeeds only while the slot is empty, whatever the message or size asked for; a
	 * second message is refused until the first is taken.
	 */
	public boolean reserve(IMgram m)
	{
	    if(m_mgrm == null)
	    	return true;
	    return false;
	}

	public boolean reserve(int size)
	{
	    if(m_mgrm == null)
	    	return true;
	    return false;
	}

	public synchronized void restore(List elems) {}
	public void setFlowControl(boolean fc) {}

	// Attribute/Mode Setters

	public void setGlobal(boolean global)
	{
		m_global = global;
	}
	public void setClustered(boolean clustered)
	{
		m_clustered = false;
	}
	public void setMaxQueueSizeInBytes(long max) {}
	public void setMaxQueueSizeInKiloBytes(int max) {}
	
	public void setReadExclusiveMode(boolean mode)
	{
		m_readExclusive = mode;
	}
	public void setReadOnlyMode(boolean mode)
	{
		m_readOnly = mode;
	}
	public void setWriteExclusiveMode(boolean mode)
	{
		m_writeExclusive = mode;
	}
	public void setWriteOnlyMode(boolean mode)
	{
		m_writeOnly = mode;
	}

	/**
	 * Registers with the queue processor's dispatcher before marking the state 3, the state that
	 * close later moves to 4 and 5.
	 */
	public synchronized void start()
	{
		dispatchStartup(m_reg.getQueueProc().getDispatcher());
		m_state = 3;
	}

	/**
	 * Sends through the client context with the shared empty label. Only status 1 (rejected)
	 * returns false, and it puts the message back into the slot if the slot is still empty. Status
	 * 0, 2 and any other value count as delivered. The client-lookup and security exceptions reach
	 * the caller, which restores the slot itself.
	 */
	private boolean deliver(IMgram m, long clientId) throws EClientNotRegistered,
															ESecurityGeneralException 
	{
		IClientContext cc = null;

		int sendStatus = 0;

		if (DEBUG)
			debug("Message sent as " +
			  		  (m.isGuarenteed() ? "guaranteed" : "reliable"));

		cc = m_reg.getClient(clientId);

		if(DEBUG)
			debug("Sending mgram: " + m + " to client " + clientId);

		sendStatus = cc.send(m, m_emptyLabel, (PublishLimiter) null);

		if(DEBUG)
		{
			String stat = null;
			switch(sendStatus)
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

		// rejected: keep the message for a later dispatch
		if (sendStatus == 1) 
		{
			if (m_mgrm == null)
				m_mgrm = m;
			return false;
		} 
		else
			return true;
	}

	public synchronized void decrementNonDelayableReceiverCount()
	{
		m_nonDelayableReceiverCount--;
	}

	public synchronized void incrementNonDelayableReceiverCount()
	{
		m_nonDelayableReceiverCount++;
	}

	// ========== PRIVATE =================

	private void initInstance(String qName, AgentRegistrar reg)
	{
		m_name = qName;
		// The address is the queue name with the "$Q." prefix, so queue "abc" gets the address
		// "$Q.abc".
		m_address = "$Q." + m_name;
		m_reg = reg;
		
		m_dequeueLock = new Object();

		// One label instance is created here and passed to every send this queue makes.
		m_emptyLabel = new Label();
	}

	public long getPercentageFull()
	{
		return 0;
	}
}
