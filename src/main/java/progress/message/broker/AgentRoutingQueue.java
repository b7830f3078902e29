package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.HttpRemoteBroker;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.ESecurityGeneralException;
import progress.message.gr.RemoteBrokerHelper;
import progress.message.gr.RouteForwarder;
import progress.message.gr.RouterManager;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.IndexedList;
import progress.message.zclient.Label;

/**
 * Agent-side view of one routing queue plus the pending queues that hold messages per remote
 * broker. Pending state is guarded by m_pendingQueueMutex; routing-queue content and dequeue
 * decisions are guarded by m_queue, which getDequeueLock also returns.
 */
public class AgentRoutingQueue 
	extends BaseAgentQueue
	implements IAgentQueue, ISavableAgentQueue
{	
	private String           m_name;
	private String			 m_address;
	AgentRegistrar	 m_reg;
	private Label 			 m_emptyLabel;
	RoutingQueue 			 m_queue;
	private int 			 m_state = 0;

	private boolean          m_global = false;
	private boolean          m_clustered = false;
	private boolean          m_readOnly = false;
	private boolean          m_readExclusive = false;
	private boolean          m_writeOnly = false;
	private boolean			 m_writeExclusive = false;
	
	RouterManager			 m_routerMgr = null;
	RouteForwarder			 m_routeForwarder = null;	
	RemoteBrokerHelper		 m_rbHelper = null;
	
	/**
	 * storage for pending queues connected to this
	 * agent queue (in order of creation)
	 */
	private Vector m_pendingQueues;
	/**
	 * keyed pending queues
	 */
	private Hashtable m_pendingQueuesByName;
	/**
	 * keyed remote broker correlated to pending queues
	 */
	private Hashtable m_remoteBrokersByPendingQueueName;
	private Object m_pendingQueueMutex;
	private int m_nonDelayableReceiverCount = 0;

	public AgentRoutingQueue(String qName, RoutingQueue rq, AgentRegistrar reg)
	{
		super(DebugState.GLOBAL_DEBUG_ON ? "AgentRoutingQueue " + qName : null);
		m_queue = rq;
		initInstance(qName, reg);
	}

	public synchronized void clearExpiredMsgs() throws InterruptedException
	{
		clearExpiredMsgs(false);
	}

	public synchronized void clearExpiredMsgs(
		boolean checkRemoteSubscriptionDeletion) 
		throws InterruptedException
	{
		m_queue.checkForExpiredMsgs(checkRemoteSubscriptionDeletion);
		try 
		{
			// Iterates over a copy so that pending queues added or removed concurrently do not
			// disturb the loop; the emptied catch covers an element vanishing mid-walk.
			Enumeration enu = ((Vector)m_pendingQueues.clone()).elements();
			PendingQueue pq = null;
			while (enu.hasMoreElements()) 
			{
				pq = (PendingQueue)enu.nextElement();
				// Each pending-queue check runs under m_queue, the same lock dispatch and restore
				// take, so expiry never interleaves with a routing-queue dequeue.
				synchronized (m_queue) 
				{
					pq.checkForExpiredMsgs(checkRemoteSubscriptionDeletion);
				}
			}	
		}
		catch (NoSuchElementException ex) 
		{
		}

		updateQueueStats();
	}

	public void onOutstandingLocalClientGetRequests()
	{
		// no-op
	}
	
	public void get(long clientId, short type, int count, 
					boolean isRemoteGetRequest)
	{
		// no-op
	}

	public String getQueueName() 
	{
		return m_name;
	}

	public String getQueueAddress()
	{
		return m_address;
	}
	
	/**
	 * Returns a list of IQueueInfo objects
	 * for all the existing pending queues
	 *
	 * @return Collection
	 */
	public Collection getPendingQueueData()
	{
		Vector pqd = (Vector)m_pendingQueues.clone();

		ArrayList result = new ArrayList(pqd.size());
		
		Iterator iter = pqd.iterator();
		
		while (iter.hasNext())
		{
			PendingQueue pq = (PendingQueue) iter.next();
			// TODO: Consider making getters synchronized.
			result.add(new PQueueInfo(
				pq.m_qName, 
				pq.getCurrentEnqueuedCount(), 
				pq.getCurrentTotalSize(),
				pq.getMinEnqueueTime()));
		}
		
		return result;
	}
	
	/**
	 * return an IQueueInfo object for pending queue with
	 * given name, or null if pending queue does not exist
	 * for that name
	 *
	 * @param pqname java.lang.String
	 * @return IQueueInfo
	 */
	public IQueueInfo getPendingQueueData(String pqname)
	{
		IQueueInfo qi = null;

		PendingQueue pq = (PendingQueue) m_pendingQueuesByName.get(pqname);
		
		if (pq != null)
		{
			// TODO: Consider making getters synchronized.
			qi = new PQueueInfo(
				pq.m_qName, 
				pq.getCurrentEnqueuedCount(), 
				pq.getCurrentTotalSize(),
				pq.getMinEnqueueTime());
		}

		return qi;
	}

	// inner class implements IQueueInfo for pending queues
	private final class PQueueInfo implements IQueueInfo
	{
		private String m_name;
		private int    m_totalEnqueued;
		private long   m_totalSize;
		private long m_maxAge = 0;
		
		PQueueInfo(String name,int totalEnqueued,
				   long totalSize,long minEnqTime)
		{
			m_totalEnqueued = totalEnqueued;
			m_totalSize     = totalSize;
			m_name          = name;
			if (minEnqTime > 0)
			{
				m_maxAge = System.currentTimeMillis() - minEnqTime;
			}
		}
		
		public int getQueueType()
		{
			return 2;
		}

		public int getTotalEnqueued()
		{
			return m_totalEnqueued;
		}

		public long getTotalSize()
		{
			return m_totalSize;
		}

		public String getQueueName()
		{
			return m_name;
		}

		public boolean isGlobal()
		{
			return false;
		}

		public boolean isClustered()
		{
			return false;
		}

		public boolean isReadExclusive()
		{
			return false;
		}
		public long getOldestMessageAge()
		{
			return m_maxAge;
		}
	}

	public void notifySpaceAvailable()
	{		
		long max = getMaxQueueSizeInBytes();
		// Example: max 10000 bytes with 9000 enqueued across the routing and pending queues gives
		// 1000 available; the flow control manager is told only if that also reaches the notify
		// threshold.
		long available = max - getTotalEnqueuedSizeInBytes();
		// The configured notify size is used only when it fits within the queue's max; otherwise
		// the default notify size applies, so a threshold larger than the queue cannot suppress
		// every notification.
		long min_notifysize = 
			(Config.FLOW_CONTROL_NOTIFY_SIZE <= max) ? 
				Config.FLOW_CONTROL_NOTIFY_SIZE :
				Config.FLOW_CONTROL_DEFAULT_NOTIFY_SIZE;
		
		if ((available>0) && (available>=min_notifysize))
		{
			m_reg.getFlowControlManager().onSpaceAvailable(m_address, available);
		}	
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
		// An empty enumeration returns before any lock or stats update is taken.
		if (! enu.hasMoreElements() ) {
			return;
		}

		Vector v = new Vector();
		while (enu.hasMoreElements()) {
			v.addElement(enu.nextElement());
		}

		Object[] msgs = new Object[v.size()];
		v.copyInto(msgs);

		if (msgs.length == 0) {
			return;
		}
		
		if (DEBUG)
		{
			debug("restoring " + msgs.length + " messages to queue " + getQueueName());
		}
		
		// Holding m_queue across the whole loop keeps the restored block contiguous at the head; a
		// dispatch in between could otherwise send a later message first.
		synchronized(m_queue) 
		{
			// Reenqueue the messages at the head of the queue in
			// reverse order to preserve the original delivery order.
			for(int i = (msgs.length - 1); i >= 0; i--) 
			{
				IMgram m = (IMgram)msgs[i];
				if (DEBUG)
				{
					debug("restore: restoring mgram = " + m.getGuarenteedTrackingNum() + " to queue " + getQueueName());
				}
				
				m_queue.reenqueue(m, preserveRedelivery);
			}
		}
		
		if (notifyMsgEnqueued) 
		{
			m_dispatcher.routedMessageEnqueued();
		}
		updateQueueStats();
	}

	public void unreserve(int size)
	{ 
		m_queue.unreserve(size);
	}

	/**
	 * Get pending queue with given name, optionally creating
	 * the pending queue if it does not already exist.
	 *
	 * @param name java.lang.String
	 * @param create boolean
	 * @return PendingQueue
	 */
	public PendingQueue getPendingQueue(String name,
										boolean create)
	{
		// The lookup and create happen under one mutex hold, so two callers asking for the same
		// name get the same queue and the Vector and Hashtable stay in step.
		PendingQueue pq = null;
		// lock m_pendingQueues for get/create
		synchronized (m_pendingQueueMutex) 
		{
			pq = (PendingQueue) m_pendingQueuesByName.get(name);
			if (pq == null) 
			{
				if (! create) 
				{
					return null;
				}
				
				// Queue type 2 is the pending-queue kind, the same code PQueueInfo.getQueueType
				// reports.
				pq = (PendingQueue) 
						 QueueFactory.getQueueFactory().createQueue(2,
                                                                    name,
                                                                    Config.PENDING_MAX_QUEUE_SIZE);
				
				m_pendingQueues.addElement(pq);
				m_pendingQueuesByName.put(name, pq);
			}
			
			return pq;
		}
		
	}
	
	public IRemoteBroker getPendingRemoteBroker(String name)
	{
		
	  	synchronized (m_pendingQueueMutex) 
		{
			IRemoteBroker b = 
				(IRemoteBroker) m_remoteBrokersByPendingQueueName.get(name);

			return b;
		}
	}
	
	
	public void setPendingRemoteBroker(String name, IRemoteBroker irb)
	{
	  	synchronized (m_pendingQueueMutex) 
		{
			//make sure queue still exists (hasn't been deleted)
			if (getPendingQueue(name, false) == null) 
			{
				//nothing to do
				return;
			}
			
			m_remoteBrokersByPendingQueueName.put(name, irb);

			if (irb != null && irb.isHttp()) 
			{
				((HttpRemoteBroker) irb).setPendingQueueExists(true);
			}
			
		}
	}
	
	
	private Enumeration getPendingQueueNamesInternal()
	{
	  	synchronized (m_pendingQueueMutex) 
		{
			// The keys enumeration is live, not a snapshot, so callers must keep holding
			// m_pendingQueueMutex while walking it, as canProcessAnyPendingQueue does.
			return m_pendingQueuesByName.keys();
		}
	}
	
	public ArrayList getPendingQueueNames()
	{
	  	synchronized (m_pendingQueueMutex) 
		{
			// Returns a copy, so callers may iterate without the mutex.
			return new ArrayList(m_pendingQueuesByName.keySet());
		}
	}
	
	
	/**
	 * set pending parameters to disconnected mode's max
	 *
	 * @param name java.lang.String
	 */
	public void setPendingQueueDisconnected(String name)
	{
	  	synchronized (m_pendingQueueMutex) 
		{
			PendingQueue pq = getPendingQueue(name, false);
			if (pq == null) 
			{
				return;
			}

			pq.setSaveThresholdInKiloBytes(Config.DISCONNECTED_PENDING_SAVE_THRESHOLD);
			pq.setMaxQueueSizeInKiloBytes(Config.DISCONNECTED_PENDING_MAX_QUEUE_SIZE);
		}
	}
	
	/**
	 * set pending parameters to flow controlled mode's max
	 *
	 * @param name java.lang.String
	 */
	public void setPendingQueueFlowControlled(String name)
	{
	  	synchronized (m_pendingQueueMutex) 
		{
			PendingQueue pq = getPendingQueue(name, false);
			if (pq == null) 
			{
				return;
			}
			pq.setSaveThresholdInKiloBytes(Config.FLOW_CONTROLLED_PENDING_SAVE_THRESHOLD);
			pq.setMaxQueueSizeInKiloBytes(Config.FLOW_CONTROLLED_PENDING_MAX_QUEUE_SIZE);
		}
	}
	
	/** 
	 * goes through all pending queues and decides which of
	 * them can be acted upon	
	 * @param needPrepareRetry collects the remote brokers that
	 * 		  need to be retried because they are disconnected
	 */ 
	public boolean canProcessAnyPendingQueue(Vector queuesToProcess,
        	Vector needPrepareRetry, PublishLimiterNotify notifyLimiter) throws InterruptedException
	{
		boolean okToProcess = false;

	  	synchronized (m_pendingQueueMutex) 
		{
			Enumeration enu = getPendingQueueNamesInternal();
			while (enu.hasMoreElements()) 
			{
				String name = (String) enu.nextElement();
				// Assumes every pending queue has a remote broker recorded; a name without one
				// makes irb null and the isOkToSend call throws.
				IRemoteBroker irb = getPendingRemoteBroker(name);

				// if queue is not marked for removal,  "if not okToSend"
				// then queue is blocked
				PendingQueue pq = getPendingQueue(name, false);
				// A queue marked for message removal is always treated as processable, even when
				// its broker cannot accept sends, so it can be drained.
				if (! pq.getRemoveMessagesFlag() &&
					! irb.isOkToSend(notifyLimiter)) 
				{
					// Disconnected brokers get the disconnected limits and are queued for retry
					// preparation; connected but blocked brokers only get the flow-controlled
					// limits.
					if (! irb.isConnected()) 
					{
						// set pending parameters to disconnected mode
						setPendingQueueDisconnected(name);	
						needPrepareRetry.addElement(irb);
					}
					else 
					{
						// set pending (queue) parameters to flow controlled mode
						setPendingQueueFlowControlled(name);
					}
				}
				else 
				{
					okToProcess = true;
					queuesToProcess.addElement(name);
				}
			}	
		}
		
		return okToProcess;
	}

	/**
	 * This method should be called for checking an empty pending queue
	 *
	 * It has the side-effect of deleting the given pending queue if 
	 * it is empty and either still okay to send or without
	 * blocked clients
	 *
	 * @return boolean true if queue is empty or does not exist, else false
	 */	
	public boolean checkDeletePendingIfEmpty(String name, PublishLimiterNotify notifyLimiter)
	{
		return checkDeletePendingIfEmpty(name, notifyLimiter, false);
	}

	/**
	 * This method should be called for checking an empty pending queue
	 *
	 * It has the side-effect of deleting the given pending queue if 
	 * it is empty and either still okay to send or without
	 * blocked clients
	 *
	 * @return boolean true if queue is empty or does not exist, else false
	 */	
	public boolean checkDeletePendingIfEmpty(String name, 
			PublishLimiterNotify notifyLimiter,
			boolean notifyBlockedClients)
	{
		boolean notifyFCM = false;
		// The broker is read before any lock is taken, so irb reflects the mapping at entry and
		// may be null if the name has no broker.
		IRemoteBroker irb = getPendingRemoteBroker(name);
		boolean queueIsEmpty = false;
		
		if (notifyBlockedClients)
		{
			//If there are blocked clients, we must notify them.
			notifyFCM = true;
		}

		// *** need to lock the dequeue action of AgentRoutingQueue.dispatch
		// for atomic decisioning in this method
		
		synchronized (getDequeueLock())
        {
			// whenever we are checking, we may potentially remove the
			// pending queue and notify the fcm, so lock here as well
			synchronized (notifyLimiter.getNotifyTarget())
            {
				synchronized (m_pendingQueueMutex) 
				{
					PendingQueue pq = getPendingQueue(name, false);

					if (pq == null) 
					{
						queueIsEmpty = true;
					}
					else if (pq.isEmpty()) 
					{
						queueIsEmpty = true;
						boolean okToSend;
						
						// if routing queue is not empty, we will not delete
						// the pending queue, otherwise we will delete
						if (isRoutingQueueEmpty()) 
						{
							okToSend = irb.isOkToSend(notifyLimiter);
						} 
						else 
						{
							okToSend = false;
						}
						if (okToSend)
						{
							removePendingQueue(name);
							notifyFCM = true;
						}
                        else 
                        {
                            // see if this pending queue has any blocked clients; if not, get rid of it
                            if (!m_reg.getFlowControlManager().existBlockedClients(name)) 
                            {
    							removePendingQueue(name);
    						}
                        }
					} 
					else 
					{
						queueIsEmpty = false;
					}
				} // end synchronized on m_pendingQueueMutex
			}
			//notify fcm we have space available
			if (notifyFCM)
			{
				//irb may not be connected here but if it is, we will let
				//onRemoteNodeAvailable figure it out
				m_reg.getFlowControlManager().onRemoteNodeAvailable(name);			
			}
		} // end synchronized on dequeue lock
		
		return queueIsEmpty;
	}

	/**
	 * This method does not check the state of the IRemoteBroker
	 * param.  It is suppose to be called from RemoteBrokerHelper
	 * meaning that the IRemoteBroker is not disconnected!
	 *
	 * This returns true if a pending queue exists to be enqueued
	 * to, else false.  Discardable messages are not enqueued.
	 *
	 * If the pending queue exists it will also be assigned
	 * the IRemoteBroker.
	 */
	public boolean checkEnqueuePending(IRemoteBroker irb,IMgram m)
	{
		boolean enqueued = false;
		boolean enqueuePossible = false;

	  	synchronized (m_pendingQueueMutex) 
		{
			PendingQueue pq = 
				getPendingQueue(irb.getPendingQueueName(), false);
			if (pq == null) 
			{
				return false;
			}

			enqueuePossible = true;
			m_remoteBrokersByPendingQueueName.put(irb.getPendingQueueName(),
												  irb);

			if (irb != null && irb.isHttp()) 
			{
				((HttpRemoteBroker) irb).setPendingQueueExists(true);
			}

			// Discardable messages are dropped, yet the method still returns true because a
			// pending queue existed.
			if (! m.isDiscardable()) 
			{
				pq.enqueue(m);
				enqueued = true;
			}
		}

		if (enqueued) 
		{
			updateQueueStats();
			updateStatistic(m_queueRecvdPerSecStat, 1);		
		}

		return enqueuePossible;
	}
	
	/**
	 * This method creates an empty pending queue and
	 * assigns it the IRemoteBroker supplied
	 *
	 * note that this method does not enqueue anything
	 */
	public void createEmptyPendingForIRB(IRemoteBroker irb)
	{
		String name = irb.getPendingQueueName();
	  	synchronized (m_pendingQueueMutex) 
		{
			// Creates the queue first, so the limit setters and setPendingRemoteBroker below,
			// which skip missing queues, always find it.
			getPendingQueue(name, true);
			
			if (! irb.isConnected()) 
			{
				setPendingQueueDisconnected(name);	
			}
			else 
			{
				setPendingQueueFlowControlled(name);
			}
			setPendingRemoteBroker(name, irb);
		}
	}

	public void enqueuePending(IRemoteBroker irb,IMgram m)
	{
		String name = irb.getPendingQueueName();
	  	synchronized (m_pendingQueueMutex) 
		{
			PendingQueue pq = getPendingQueue(name, true);
			setPendingRemoteBroker(name, irb);
			pq.enqueue(m);
		}
		
		updateQueueStats();
		updateStatistic(m_queueRecvdPerSecStat, 1);
	}

	
	public void reenqueuePending(
		IRemoteBroker irb, IMgram mgram, boolean preserveRedelivered)
	{
		String name = irb.getPendingQueueName();
	  	synchronized (m_pendingQueueMutex) 
		{
			if (checkDebugFlags(64))
			{
				debug("reenqueuePending creating PQ pq name: " 
					  + irb.getPendingQueueName() + " irb: " + irb);
			}
				
			PendingQueue pq = getPendingQueue(name, true);
			
			setPendingRemoteBroker(name, irb);
			pq.reenqueue(mgram, preserveRedelivered);
		}

		updateQueueStats();
	}

	
	public IMgram dequeuePending(String name)
	{
		IMgram ret = null;
        
		//lock during dequeue for atomic decisioning in
		//checkDeletePendingIfEmpty
		//
		synchronized (getDequeueLock())
        {
			synchronized (m_pendingQueueMutex) 
			{
				PendingQueue pq = getPendingQueue(name, false);
				if (pq == null) 
				{
					ret = null;
				}
				else 
				{
					ret = (IMgram) pq.dequeue();
				}
			} // end synchronized on m_pendingQueueMutex
		}

		if (ret != null)
		{
			long enqTm = ret.getBrokerHandle().getPtpEnqueueTime();
			// An enqueue time of zero means unknown, so no time-in-queue sample is recorded.
			long tmInQueue = (enqTm > 0) ? 
					(System.currentTimeMillis() - enqTm) : 0;
					
			 updateStatistic(m_queueDelvdPerSecStat, 1);
			 
			 if (tmInQueue > 0)
			 {
				 updateStatistic(m_timeInQueueStat, tmInQueue);
			 }
		}
		
		updateQueueStats();
		
		return ret;
	}

	public PendingQueue swapPendingQueue(String name)
	{
	  	synchronized (m_pendingQueueMutex) 
		{
			PendingQueue old = getPendingQueue(name, false);
			if (old == null) 
			{
				return null;
			}	

			IRemoteBroker irb = getPendingRemoteBroker(name);
			// The old queue is detached and a fresh empty one under the same name gets the same
			// broker, so senders continue into the new queue while the caller drains the old one.
			removePendingQueue(name);

			if (checkDebugFlags(64))
			{
				debug("swapPendingQueue creating PQ pq name: " 
					  + irb.getPendingQueueName() + " irb: " + irb);
			}

			getPendingQueue(name, true);
			setPendingRemoteBroker(name, irb);
			
			return old;
		}
	}

	public void removePendingQueue(String name)
	{
		IRemoteBroker irb = null;
	  	synchronized (m_pendingQueueMutex) 
		{
			PendingQueue pq = (PendingQueue)m_pendingQueuesByName.remove(name);
			if (pq == null) 
			{
				return;
			}
			m_pendingQueues.removeElement(pq);
			
			// Setting the remove flag under the queue's own monitor orders it against a concurrent
			// dequeue of the last message.
			synchronized (pq) 
			{				
				// Need to lock on the pq since another thread
				// could be dequeuing the last message of this pending
				// queue
				pq.setRemoveFlag(); 
			}
			
			irb = (IRemoteBroker) m_remoteBrokersByPendingQueueName.remove(name); 
			if (irb != null && irb.isHttp()) 
			{
				((HttpRemoteBroker) irb).setPendingQueueExists(false);
			}
		}
	}

	/**
	 * if pending originates from this Broker
	 */
	public static boolean isNeighborPendingQueue(String name)
	{
		// Names are built as the routing node name plus a dollar sign, so a prefix match means the
		// pending queue originated on this broker.
		if (name.startsWith(Config.ROUTING_NODE_NAME + "$")) 
		{
			return true;
		}	   
		return false;
	}	

	public void acknowledge (long tracking, long ackTracking)
	{
		// no-op
	}

	public void clear() throws InterruptedException
	{
		m_queue.clear();	

		try 
		{
			Enumeration enu = ((Vector)m_pendingQueues.clone()).elements();
			PendingQueue pq = null;
			while (enu.hasMoreElements()) 

			{
				pq = (PendingQueue)enu.nextElement();
				synchronized (m_queue) 
				{
					pq.clear();
				}
			}	
		}
		catch (NoSuchElementException ex) 
		{
		}
		
		updateQueueStats();
	}

	public synchronized void close()
	{
		// States 4 and 5 bracket dispatcher shutdown; start sets state 3.
		m_state = 4;
		dispatchShutdown();
		m_state = 5;
	}

	public void closeBrowse(long clientId)
	{
		// no-op
	}

	public void closeReceiver(long clientId)
	{
		// no-op
	}

	public IMgram dequeue(long clientId) throws InterruptedException
	{
		return (IMgram)null;
	}

	public IMgram dequeueByTrackingNum(long trackingNum)
	{
		return (IMgram)null;
	}
	
	public int dispatch(long clientId, int count, boolean forRemoteBroker) 
		throws InterruptedException 
	{
		if (DEBUG)
		{
			debug("in AgentRoutingQueue.dispatch()");
		}

		// Deliver this message.
		IMgram m = null;
		
		// Only the dequeue is under the lock; routing happens outside it so a slow remote route
		// does not block enqueuers.
		synchronized (m_queue) {
			m = (IMgram)m_queue.dequeue();	
		}
		
		if (DEBUG) 
		{
			if (m != null) 
			{
				debug("in AgentRoutingQueue.dispatch(), mgram = " + 
					  m.getGuarenteedTrackingNum());
			}
			else
			{
				debug("in AgentRoutingQueue.dispatch(), mgram was null");
			}
		}	
		
		try 
		{
			if (m == null) 
			{
				return 0;
			}
			
			long enqTm = m.getBrokerHandle().getPtpEnqueueTime();
			long tmInQueue = (enqTm > 0) ? 
					(System.currentTimeMillis() - enqTm) : 0;
			m_rbHelper.route(m);
			
			 updateStatistic(m_queueDelvdPerSecStat, 1);
			 
			 if (tmInQueue > 0)
			 {
				 updateStatistic(m_timeInQueueStat, tmInQueue);
			 }
			 		
			return 1;
		}
		finally 
		{
		   	updateQueueStats();
		}
	}

	public void enqueue(IMgram m)
	{ 
		long size = 0;

		// Only guaranteed messages may enter this queue; anything else is an assertion failure.
		if (! m.isGuarenteed()) 
		{
			throw new EAssertFailure("Attemped to enqueue unguaranteed message");
		}
		synchronized (m_queue) 
		{
			m_queue.enqueue(m);
			if (DEBUG) 
			{
				size = m_queue.getCurrentTotalSize();
			}
		
			// Wakes threads waiting on the routing queue monitor.
			m_queue.notifyAll();	
		}

		initiateDispatching();

		updateStatistic(m_queueRecvdPerSecStat, 1);
		updateQueueStats();

		if (DEBUG)
		{
		  	debug("Enqueued TKID:"
			 + m.getGuarenteedTrackingNum() 
			 + ", PRI:" 
			 + m.getPriority()
			 + ", Queue Size:" 
			 + size
			 + (m.isJMSPersistent() ? " PERSISTENT" : ""));
		}
	}

    public boolean forceReserve(IMgram m)
	{
		boolean overflow = false;

		synchronized (m_queue) 
		{
			// The limit counts the routing queue plus all pending queues against the routing
			// queue's max; forceReserve reserves even past it and just reports the overflow.
			if (m.getEnqueuedSize() + getTotalEnqueuedSizeInBytes() >
											m_queue.getMaxQueueSizeInBytes()) 
			{
				overflow = true;
			}

			m_queue.forceReserve(m);
		}

		return overflow;
	}

	public void forcedSave(){
		m_queue.forcedSave();
	}


	public Object getDequeueLock(){
		return m_queue;
	}

	public int getEnqueuedCount()
	{
        int total = m_queue.getCurrentEnqueuedCount();
		
		if (checkDebugFlags(16)) {
			debug("getEnqueuedCount: count messages on AgentRoutintQueue only = " + total);
		}
				
        return total;
	}


	/**
	 * Get Non-delayable receiver count
	 *
	 * @return count of non-delayable receivers or 0
	 */
	public synchronized int getNonDelayableReceiverCount()
	{
		return m_nonDelayableReceiverCount;
	}

	public int getMaxQueueSizeInKiloBytes()
	{
		return m_queue.getMaxQueueSizeInKiloBytes();
	}
	
	public long getMaxQueueSizeInBytes()
	{
		return m_queue.getMaxQueueSizeInBytes();
	}

	public int getQueueType()
	{ 
		return 4;
	}

	public int getReceiverCount()
	{ 
		// Always zero: routing queues only send.
		return 0;				// no receivers, routing queues only send
	}

	public int getSaveThresholdInKiloBytes()
	{
		return m_queue.getSaveThresholdInKiloBytes();
	}

	public int getTotalEnqueued()
	{
		return getTotalEnqueued(true);
	}
	
	/**
	 * Returns number of messages currently enqueued on routing
	 * queue and all associated pending queues.
	 *
	 * <P>
	 * The <B>sync</B> flag indicates whether we should synchronize on
	 * the routing queue (or not)
	 *
	 * @param sync flag indicating whether we synchronize on 
	 *             queue (or not) while getting count
	 * @return total enqueued
	 */
	private int getTotalEnqueued(boolean sync)
	{
        int overallTotal;
	
        if (sync)
        {
            overallTotal = m_queue.getCurrentEnqueuedCount();
        }
        else
        {
            overallTotal = m_queue.getCurrentEnqueuedCountUnsynchronized();
        }

		if (checkDebugFlags(16)) 
		{
			debug("getTotalEnqueued: count messages on AgentRoutingQueue only = " 
						  + overallTotal);
		}
				
		try 
		{
			Enumeration enu = ((Vector)m_pendingQueues.clone()).elements();
			PendingQueue pq = null;
			while (enu.hasMoreElements()) 
			{
				pq = (PendingQueue)enu.nextElement();
				overallTotal += pq.getCurrentEnqueuedCount();
			}	
		}
		catch (NoSuchElementException ex) 
		{
		}
		
		if (checkDebugFlags(16)) 
		{
			debug("getTotalEnqueued: overall total count of messages = " 
						  + overallTotal);
		}
		
        return overallTotal;
	}

	public long getTotalSize()
	{
		return getTotalEnqueuedSizeInBytes();
	}
	
	protected long getOldestEnqueueTime()
	{
		long min = m_queue.getMinEnqueueTime();	
		try 
		{
			Enumeration enu = ((Vector)m_pendingQueues.clone()).elements();
			PendingQueue pq = null;
			while (enu.hasMoreElements()) 
			{
				pq = (PendingQueue)enu.nextElement();
				long enqTm = pq.getMinEnqueueTime();
				// Zero means a pending queue is empty and is skipped; a zero minimum from the
				// routing queue is replaced by the first non-zero time.
				if (enqTm == 0)
				{
					continue;
				}
				else if (min == 0)
				{
					min = enqTm;
				}
				else if (enqTm < min)
				{
					min = enqTm;
				}
			}	
		}
		catch (NoSuchElementException ex) 
		{
		}
		
		return min;
	}

	/**
	 * Returns number of bytes currently enqueued on routing
	 * queue and all associated pending queues.
	 *
	 * @return long size in bytes of agent queue
	 */
	public long getTotalEnqueuedSizeInBytes()
	{
        long overallTotalSize;
	
        overallTotalSize = m_queue.getCurrentTotalSize();

		if (checkDebugFlags(16)) 
		{
			debug("getTotalEnqueued: total size of routing queue instance = " 
					+ overallTotalSize);
		}
				
		try 
		{
			Enumeration enu = ((Vector)m_pendingQueues.clone()).elements();
			PendingQueue pq = null;
			while (enu.hasMoreElements()) 
			{
				pq = (PendingQueue)enu.nextElement();
				overallTotalSize += pq.getCurrentTotalSize();
			}	
		}
		catch (NoSuchElementException ex) 
		{
		}
		
		if (checkDebugFlags(16)) 
		{
			debug("getTotalEnqueued: overall total size of routing queue and all associated pending queues = " 
						  + overallTotalSize);
		}
		
        return overallTotalSize;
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
		// no-op
	}

	public void openBrowse(long clientId, String selector)
		throws ParseException, TokenMgrError
	{
		// no-op
	}

	public boolean openReceiver(long clientId)
		throws ParseException, TokenMgrError
	{
		return false;
	}

	public boolean openReceiver(long clientId, String selector)
		throws ParseException, TokenMgrError
	{
		return false;
	}


	public void put(IMgram m, long sender_cid) 
	{
		long size = 0;

		synchronized (m_queue) 
		{
			m_queue.enqueue(m);

			if (DEBUG) 
			{
				size = m_queue.getCurrentEnqueuedSize();
			}

			m_queue.notifyAll();
		}
		
		if (DEBUG) 
		{
			debug("put: Enqueued TKID:"
			 + m.getGuarenteedTrackingNum() 
			 + ", Priority:" 
			 + m.getPriority()
			 + ", Queue Size:" 
			 + size
			 + (m.isJMSPersistent() ? " PERSISTENT" : ""));
		}
		// Unlike enqueue, put does not check that the message is guaranteed and signals the
		// dispatcher directly.
		m_dispatcher.routedMessageEnqueued();

		updateQueueStats();
		updateStatistic(m_queueRecvdPerSecStat, 1);
	}

	public boolean reserve(IMgram m)
	{
		synchronized (m_queue) 
		{
			// Reservation fails, without reserving, when the size would push the combined routing
			// and pending total past the routing queue's max.
			if (m.getEnqueuedSize() + getTotalEnqueuedSizeInBytes() > 
											  m_queue.getMaxQueueSizeInBytes()) 
			{
				return false;
			}
			
			return m_queue.reserve(m);
		}
	}

	public boolean reserve(int size)
	{
		synchronized (m_queue) 
		{
			if (size + getTotalEnqueuedSizeInBytes() > 
												m_queue.getMaxQueueSizeInBytes()) 
			{
				return false;
			}
			return m_queue.reserve(size);
		}
	}

	public synchronized void restore(List elems)
	{
		int numElements = elems.size();

		Object[] obj = 
			{(new Integer(elems.size())).toString(),
			 getQueueName()};

		BrokerComponent.getComponentContext().
			logMessage(MessageFormat.format(
				prAccessor.getString("RESTORING_COUNT"),obj),3);
		
		int count = m_queue.restore(elems);
		
		// The shortfall between the list size and the restored count is logged as expired
		// messages.
		if (count < numElements) 
		{
			Object[] obj1 = 
			    {(new Integer(numElements - count)).toString(),
			     getQueueName()};

			BrokerComponent.getComponentContext().
				logMessage(MessageFormat.format(
					prAccessor.getString("MESSAGES_EXPIRED"),obj1),3);
		}

		Object[] obj1 = 
			{(new Integer(count)).toString(),
			 getQueueName()};
		
		BrokerComponent.getComponentContext().
			logMessage(MessageFormat.format(
			prAccessor.getString("RESTORED_COUNT"),obj1),3);

		updateQueueStats();
	}

	public void setFlowControl(boolean fc)
	{
		// no-op
	}

	public void setGlobal(boolean global)
	{ 
		// Ignores the argument: an agent routing queue is never global.
		m_global = false;
	}

	public void setClustered(boolean clustered)
	{ 
		// Ignores the argument: an agent routing queue is never clustered.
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

	public void setReadExclusiveMode(boolean mode)
	{ 
		m_readExclusive = mode;
	}

	public void setReadOnlyMode(boolean mode)
	{ 
		m_readOnly = mode;
	}

	public void setSaveThresholdInKiloBytes(int newSaveThreshold)
	{
		m_queue.setSaveThresholdInKiloBytes(newSaveThreshold);
	}

	public void setWriteExclusiveMode(boolean mode)
	{ 
		m_writeExclusive = mode;
	}

	public void setWriteOnlyMode(boolean mode)
	{ 
		m_writeOnly = mode;
	}
    
	public synchronized void start() 
	{
			
		// The startup summary is logged only while the queue processor has not yet started.
		if (! (m_reg.getQueueProc().isStarted()) )
		{
			String gl = isGlobal() ? prAccessor.getString("GLOBAL") : prAccessor.getString("LOCAL");
			String se = isReadExclusive() ? prAccessor.getString("EXCLUSIVE") : prAccessor.getString("SHARED");
			String cl = isClustered() ? prAccessor.getString("CLUSTERED") : prAccessor.getString("NONCLUSTERED");

			Object[] obj = 
				{ getQueueName(), 
				  gl, 
				  cl,
				  se, 
				  (new Integer(getSaveThresholdInKiloBytes())).toString(), 
				  (new Integer(getMaxQueueSizeInKiloBytes())).toString()};
		BrokerComponent.getComponentContext().
			logMessage(MessageFormat.format(
				prAccessor.getString("STARTING_QUEUE"),obj),3);
		}
	
		dispatchStartup(m_reg.getQueueProc().getDispatcher());
		
		m_state = 3;
	}

	/** check queue empty */
	public boolean isRoutingQueueEmpty() 
	{
		return (m_queue.getCurrentEnqueuedCount() == 0);
	}

    /**
     * @return a boolean indicating whether the message was delivered
     */
    private boolean deliver(IMgram m, long clientId) 
    	throws EClientNotRegistered, ESecurityGeneralException 
    {
		IClientContext cc = null;

		int sendStatus = 0;
		
	    if (DEBUG) 
	    {
			debug("Message sent as "
					  + (m.isGuarenteed() ? "guaranteed" : "reliable"));
		}

	   	cc = m_reg.getClient(clientId);
		
		if (DEBUG) 
		{
			debug("Sending mgram: " + m + " to client " + clientId);
		}
		
		// A reject puts the message back at the head with its redelivery state kept, and returns
		// false.
		sendStatus = cc.send(m, m_emptyLabel, (PublishLimiter)null);

		if (DEBUG) 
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
			debug("IMgram sent to CID: " +clientId  +", status = " + stat);
		}

		// status 1: rejected, put the message back on the queue
		if (sendStatus == 1)
		{
			boolean reenqueued = false;
			
			synchronized (m_queue) 
			{
				m_queue.reenqueue(m, true);
				reenqueued = true;
				m_queue.notifyAll();
			}	

			if (reenqueued)
			{
				updateQueueStats();
			}
			return false;
		}
		
		//else we reliably delivered data there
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
	
	private void initInstance(String qName,AgentRegistrar reg)
	{
		m_name = qName;
		// The flow-control address is the queue name with the "$Q." prefix.
		m_address = "$Q." + m_name;
		m_reg = reg;
		m_emptyLabel = new Label();
        m_pendingQueues = new Vector();
        m_pendingQueuesByName = new Hashtable();
        m_remoteBrokersByPendingQueueName = new Hashtable();
	    m_pendingQueueMutex = new Object();
		m_routerMgr = m_reg.getRouterManager();
		// Without a router manager the forwarder and remote broker helper stay null, and dispatch
		// would fail on m_rbHelper.route.
		if (m_routerMgr != null)
		{
			m_routeForwarder = m_routerMgr.getRouteForwarder();
			m_rbHelper = m_reg.getQueueProc().getRemoteBrokerHelper();
		}
		
		initMetrics();
	}

	protected void updateQueueStats()
	{
		// Uses the unsynchronized count so stats can be refreshed from code that already holds
		// other locks without taking the routing queue's monitor again.
		updateStatistic(m_queueMaxDepthStat, getTotalEnqueued(false));
		updateStatistic(m_queueSizeStat, getTotalEnqueuedSizeInBytes());
	}
	
	public long getPercentageFull() {
		// Counts only the routing queue, not pending queues. Example: 2500 bytes of a 10000 byte
		// max gives 25; a zero max throws ArithmeticException.
		return (m_queue.getCurrentEnqueuedSize()*100) / 
			   (m_queue.getMaxQueueSizeInBytes());
	}
}
