package progress.message.broker;
import com.bradetec.mq.components.BrokerComponent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import progress.message.broker.interceptor.InterceptorManager;
import progress.message.dbsc.data.IDbQMsgData;
import progress.message.dbsc.data.impl.DbQMsgData;
import progress.message.gr.RemoteBrokerHelper;
import progress.message.msg.IBatchHandle;
import progress.message.msg.IMgram;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

/**
 * This class is the core logic for all the processing that occurs on the normal/ agent queues in the Broker.
 */
public class AgentQueueProcessor 
    extends DebugObject 
    implements  IUndeliveredMessageProcessor, IStateListener, QueueTypeConstants
{
	private   AgentRegistrar   m_agentReg  = null;
	private   LogManager       m_logMgr    = null;
    private   TransactionMgr   m_txnmgr    = null; 
    private   AgentRoutingQueue m_routingQ = null;
    RemoteBrokerHelper          m_rbHelper = null;
  
    //Messages received before the client has been notified that the broker is started  get saved here and saved to the broker DB when the client is notified
    boolean  						 m_started              = false;
    /**
     * Keyed by queue name. Each value is a Vector of IDbQMsgData, kept in the order the messages
     * arrived.
     */
    private HashMap 				 m_msgsSentBeforeStart = new HashMap();  // for each Q ( a String), a vector of messages sent before the start

    
	/**
	 * 
	 * @param m
	 * @param publisher
	 * @param iaq
	 */
	private void handleGetMgram(IMgram m, IClientContext publisher, IAgentQueue iaq )
	{
		// When the queue is unknown, the GET is dropped. Error ack -15 is sent only when there is
		// a publisher to receive it.
		if (iaq == null)
		{
            if (publisher != null)
			    publisher.sendErrorAck(m, (short)-15, false);
			if (DEBUG)
			{
				debug("Destination queue not found, dropping mgram:");
				m.dump();
			}
			return; 
		}
		
        int count = 1;
		try 
		{
		    byte[] body = m.getRawBody();
	    	// The body layout is a short get type at offset 0 followed by an int count at offset
	    	// 2, so at least 6 bytes are read.
	    	short getType = ArrayUtil.readShort(body, 0);
            count = ArrayUtil.readInt(body, 2);
			// The last argument is true when the request comes from another broker.
			iaq.get(publisher.getId(), getType, count, (publisher.isInterbroker() || publisher.isRemoteBroker()));
		} 
		catch(Exception e) 	
		{
		    if (DEBUG)
		        debug("Error reading count from GET message");
            // Any failure while decoding or forwarding is logged, and the GET is abandoned.
            BrokerComponent.getComponentContext().logMessage(e, 2);
            return;
		}
	}

    

    
    /**
     * Have the flow controller try and reserve space on the target destination
     * queue.  If flow controller can't reserve space and the incoming message
     * is a reject-able, send a transient nack.
     * @param m message to be enqueued to destination
     * @param publisher client who published to destination
     * @param flowController flow controller to reserve space
     * @param iaq the destination
     * @return true if space is reserved, or false otherwise
     */
    private boolean reserveQSpace(IMgram m, IClientContext publisher, IFlowController flowController, IAgentQueue iaq, IMgram nackMgram)
    {
       return reserveQSpace(m, publisher, flowController, iaq, nackMgram, 1, null);
    }

    /**
     * Have the flow controller try and reserve space on the target destination
     * queue. If flow controller can't reserve space, block the sender.
     * @param m message to be enqueued to destination
     * @param publisher client who published to destination
     * @param flowController flow controller to reserve space
     * @param iaq the destination
     * @return true if space is reserved, or false otherwise
     */
    private boolean reserveQSpace(IMgram m, IClientContext publisher, IFlowController flowController, IAgentQueue iaq, IMgram nackMgram, int numReserves, String[] blockedRoutes)
    {
    	boolean forceReserve = false;
        m.setEnqueuedSize(m.getEnqueuedSize());
        // The space needed is the per-message enqueued size times the number of reserves. For
        // example, 3 reserves of 2,000 bytes need 6,000 bytes.
        int totalSize = numReserves * m.getEnqueuedSize();
        if (nackMgram == null) nackMgram = m;
        if (flowController == null && publisher != null)
        	flowController = publisher.getFlowController();
        // Transactional, non-guaranteed pub/sub, discardable and batched publishes are never
        // refused. Their space is taken even past the queue limit.
        if (m.getBrokerHandle().isTransactionalPublish())
        {
        	forceReserve = true;
        }
        else if (m.isPubSub() && !m.isGuarenteed())
        {
        	forceReserve = true;
        }
        else if (m.isDiscardable())
        {
        	forceReserve = true;
        }
        else if (m.getBrokerHandle().isBatchedPublish())
        {
        	forceReserve = true;
        } 
        else
        {
        	forceReserve = false;
        }
        
        if (!forceReserve)
        {
            // Check if entire message can fit in the queue without blocking
            // against the flow controller (if we do, we could wind up blocking
            // against our own reservation).  If the message can't even fit
            // assuming there were no other pending messages on the queue, just
            // nack now.
            long maxSz = iaq.getMaxQueueSizeInBytes();
            // A message larger than the whole queue could never fit. It is rejected before any
            // lock is taken, so it cannot wait on its own reservation.
            if (totalSize > maxSz)
            {
                if (DEBUG)    debug("Message " + m.getGuarenteedTrackingNum() + " larger than queue, rejecting");
                if (publisher != null && (nackMgram.isGuarenteed() || nackMgram.isRejectable()))
                {
                    // The final argument is true for interbroker publishers (hook set) and for
                    // remote brokers. The error code is -16.
                    if ( (InterbrokerHook.isSet() && publisher.isInterbroker()) || publisher.isRemoteBroker() )                	
                        publisher.sendErrorAck(nackMgram, (short)-16, true);
                    else
                        publisher.sendErrorAck(nackMgram, (short)-16, false);
                }
                return false;
            }
            // The dequeue lock makes the global-block check and the reserve atomic with respect to
            // dequeues.
            synchronized (iaq.getDequeueLock())
            {   
                if (DEBUG)    debug("Checking flow control for " + m.getGuarenteedTrackingNum() + " on " + iaq);
                boolean reserveFailed = false;
                // When the destination is globally blocked, iaq.reserve is never tried.
                if (flowController != null &&
                    !flowController.checkGlobalBlocked(iaq.getQueueAddress(), nackMgram))
                    reserveFailed = true;
                if (!reserveFailed && !iaq.reserve(totalSize))
                    reserveFailed = true;
                if (reserveFailed)
                {
                	if (flowController != null)
                		flowController.nack(nackMgram, totalSize, iaq, blockedRoutes);
                	return false;
                }
            }
        }
        else
        {
        	//need to reserve or exceed max capacity if dest globally blocked. 
        	synchronized (iaq.getDequeueLock())
        	{
        		if (DEBUG)    debug("Checking space for transactional publish " + m.getGuarenteedTrackingNum() + " on " + iaq);
        		boolean blocked= 
        		AgentRegistrar.getAgentRegistrar().getFlowControlManager().isDestinationGloballyBlocked(iaq.getQueueAddress());
        		boolean overflow = false;
        		for (int ii=0; ii< numReserves; ii++) 
        		{
        			// The message counts as overflowing if any one of the forced reserves exceeds
        			// capacity.
        			if (iaq.forceReserve(m)) overflow=true;
        		}
    			// The message is still accepted. Only the sender is blocked, and only when it has
    			// a flow controller.
    			if (overflow || blocked)
    			{
    				if (DEBUG)    debug("ForceReserved space (w. overflow) for tx publish " + m.getGuarenteedTrackingNum());
    				if (flowController != null )
    					flowController.block(m, totalSize, iaq, blockedRoutes);
    				else
    				if (DEBUG)    debug("Sender not found, message accepted");
    			}
    			else
    			{
    				if (DEBUG)    debug("ForceReserved space (w/o overflow) for tx publish " + m.getGuarenteedTrackingNum());
    			}
        	}
        }
        m.setEnqueuedSize(m.getEnqueuedSize());
        return true;
    }


    /**
     * In order to avoid writing to a destination whose entry in 
     * the module list table is in the process of being updated, we acquire the 
     * lock on the queue corresponding to the module. 
     * @param m
     * @param publisher
     * @param flowController
     * @param iaq
     * @param forRemoteDestination
     * @param nackMgram
     * @return
     */
    private boolean checkUnblockedAndReserveSync(
    			IMgram m, 
    			IClientContext publisher,
    			IFlowController flowController,
    			IAgentQueue iaq,
    			boolean forRemoteDestination,
    			IMgram nackMgram
    )
    {
    	// For the routing queue, the dequeue lock is held across the remote-broker check and the
    	// reserve. reserveQSpace takes the same lock again, which Java allows because monitors are
    	// reentrant.
    	if (iaq == m_routingQ)
    	{
    		synchronized (iaq.getDequeueLock())
    	    {
    			return  checkUnblockedAndReserve(m, publisher, flowController, iaq, forRemoteDestination, nackMgram);
    	    }
    	}
    	else
    		return checkUnblockedAndReserve(m, publisher, flowController, iaq, forRemoteDestination, nackMgram);	
    }
    
	/**
	 * Check that this message is not being routed to a permanently blocked route
	 * that there is enough free space in the queue to hold the message.
	 * @param m the incoming message.
	 * @param publisher the sender.
	 * @param flowController for the sender.
	 * @param iaq the destination for this message.
	 * @param forRemoteDestination  whether this is a remote destination.
	 * @return true if there is space and a destination can be found.
	 */
    private boolean checkUnblockedAndReserve(
			IMgram m, IClientContext publisher, IFlowController flowController,
			IAgentQueue iaq, boolean forRemoteDestination, IMgram nackMgram) 
    {
    	 IRemoteBroker irb =  null;
	     String node = null;
	     int [] dest = null;	
    	 boolean forUnblockedRemoteDestination = false;
    	 if (nackMgram == null) nackMgram = m;
		 //For all messages, check for feasible destinations.
		 if (forRemoteDestination)
		 {
			 if (!nackMgram.isPubSub())
				 dest = nackMgram.getSubject().getMatchVector();
			 node = nackMgram.getRoutingHandle().getRouting();
			 // An empty routing value selects the configured routing node.
			 if (node.equals(""))  node = 	Config.ROUTING_NODE_NAME;
			 irb = m_rbHelper.selectRemoteBroker(node, dest, nackMgram);
			 if (irb != null && m_rbHelper.checkOkToSend(irb))
			 {
				 forUnblockedRemoteDestination = true;
			 }
		 }
		 
		 //For unblocked remote destinations and discardable messages,
		 //force the reservation without going through flow control
		 boolean forceReserve = false;
		 // For unblocked remote routes and discardable messages, space is force-reserved without
		 // going through flow control. Such a message is never refused here.
		 if (forRemoteDestination && forUnblockedRemoteDestination )
			 forceReserve = true;
		 else if (m.isDiscardable())
			 forceReserve = true;
		 
		 if(forceReserve)
		 {
			 //reserve
			 iaq.forceReserve(m);
			 m.setEnqueuedSize(m.getEnqueuedSize());
		 } else
		 {
		     String[] blockedRoutes = null;
		     // The selected broker's pending queue is passed along so that flow control can attach
		     // a nack or block to that route.
		     if (irb != null)
		     {
		         blockedRoutes = new String[1];
	             blockedRoutes[0] = irb.getPendingQueueName();
		     }
			 if (!reserveQSpace(m, publisher, flowController, iaq, nackMgram, 1, blockedRoutes))
				 return false;
		 }
		 return true;
	}

	/**
     * 
     * @param m
     * @param publisher
     * @param iaq
     * @throws InterruptedException
     */
    private void handlePutMgram(IMgram m, IClientContext publisher, 
    							IAgentQueue iaq, 
								boolean reserve, 
    							boolean forRemoteDestination,
   							    boolean deliverOnly) throws InterruptedException 
    {
    	// Without a publisher, no flow controller is used.
    	handlePutMgram(m, publisher, (publisher != null ? 
    								    publisher.getFlowController() : null), 
    								 iaq, reserve, forRemoteDestination, deliverOnly);
    }
    
    /**
     * Current process takes messages off the Q, stores in physical media, 
     * sends ack if guarenteed and delivers to the appropriate queue.
     * 
     * namely :
     * fill in the tracking number, 
     * log the message,
     * add it to the subscriber delivery list
     * send qack
     * give it to the agent so that it can enqueue the message
     * 
     * The above logic applies before this method is called as well.  
     * namely in batch mode . 
     * non-transactional meaning one with no batch handle. 
     * transactional meaning one with one participating in a tranaction. 
     * 
     * 1. For a split batch , non-persistent, can log a single entry for the entire batch.
     * 2. For a split batch transaction, log one entry for the entire batch.
     * 3. For a non-transacted , non-split-batched, persistent message. log one entry
     *    at the top level , passing down this reference. 
     * 
     * @param mgram
     * @param reserve  pass false to use only the sender's trx or local flow control
     * @param forRemoteDestination pass  true when the routing module is past in as
     * 								publishing client.. 

     */
	private void handlePutMgram(
			IMgram 			   mgram, 
			IClientContext 	   publisher, 
			IFlowController    flowController,
			IAgentQueue        iaq, 
			boolean            reserve, 
			boolean			   forRemoteDestination,
			boolean 		   deliverOnly
	) throws InterruptedException 
	{
	    
	    //If a remote destination, do not swap the message group handler, and do no missconfig checking.
	    if ( !forRemoteDestination && iaq.getMessageGroupHandle() != null && 
	         !iaq.getMessageGroupHandle().onNewMgram(mgram, publisher) )  return;

		/*
		 * If we have stumbled upon a split batch (i.e., a message batch that is 
		 * not part of a transaction), pass back each message individually     
		 * Note: a split batch does not get to here if it is being redelivered,
		 * because splits are not used for redelivery and because the redel
		 * thread does not call this method
		 */
		if (mgram.getType() == 27 && ! mgram.hasTxn())
		{
		    // Only a batch that is not part of a transaction is split here. Transacted batches go
		    // through handlePutMgramInternal whole, so their Txn tag is still attached.
		    int size = mgram.getBatchHandle().getBatchSize();
		    // splitBatch fills this array in iterator order, one slot per sub-message, starting at
		    // index 0.
		    IMgram[] subMgrams = new IMgram[size]; 
		    
            //actional point  added for agent P2P, MDB
            InterceptorManager.doActionalP2PReceiveJointPoint( mgram, publisher );
		    
		    splitBatch(mgram, publisher, iaq, deliverOnly, mgram.getBatchHandle(), subMgrams) ;
		    
		    for (int ii=0; ii< subMgrams.length; ii++) 
		    {
		    	// Each sub-message is put with deliverOnly true because splitBatch has already
		    	// logged or numbered it. This call must not look for a log event again.
		    	handlePutMgramInternal( subMgrams[ii], publisher, flowController, iaq, reserve, forRemoteDestination, true);
		    }
		}
		else
		{
			handlePutMgramInternal( mgram, publisher, flowController, iaq, reserve, forRemoteDestination, deliverOnly);
		}
	}
	
	/**
	 * assumes that the mgram has been verified to contain a batch.
	 * if deliverOnly = true, assume that the log event has been set.
	 * @param batchMgram
	 * @param publisher
	 * @param subMgrams
	 * @throws InterruptedException
	 */
	private void splitBatch(IMgram batchMgram, IClientContext publisher, IAgentQueue iaq, boolean deliverOnly, IBatchHandle batchHandle, IMgram[] subMgrams)
	throws InterruptedException
	{
	    int batchSize = batchHandle.getBatchSize();
	    boolean isTempQ = false;
	    if (iaq.getQueueType() == 1)
	    	isTempQ = true;
	    long subLogSeqNo = -1;
	    boolean persistent = false;
	    boolean discardable = batchMgram.isDiscardable();
	    boolean needGuarAck = false;
	    AgentQueueMsgTracker batchTracker = null;
	    
	    // Take the lock for either branch, to be sure that no one sees
	    // the batch in an inconsistent state
	    batchHandle.syncBatch();
	    
	    if (batchMgram.isJMSPersistent() && (! isTempQ || Config.XONCE_RECOVERY))
	    {
	        persistent = true;
	        if (batchMgram.getBrokerHandle().isTransactionalPublish() &&
	            batchMgram.getBrokerHandle().isTxnPublishFromLog())
	        {
	            // If message is to be pub-acked locally, it will be sent there
	            long batchTracking = batchMgram.getGuarenteedTrackingNum();
	            batchTracker = AgentQueueMsgTracker.getTracker(batchTracking);
	            // A transactional publish replayed from the log must already have a tracker. If it
	            // is missing, the split cannot be recorded against it.
	            if (batchTracker == null)
	                throw new EAssertFailure("Transacted message from log; can't find tracker " + batchTracking);
	            batchTracker.setSplitBatch(true);
	            BatchSplitEvt evt = new BatchSplitEvt(batchTracking, false);
	            // The split event is replicated only when the batch itself is
	            // non-persistent-replicated.
	            evt.setReplicateOnly(batchMgram.isNonPersistentReplicated());
	            m_logMgr.addEvent(evt, false);
	        }
	        else
	        {
	            // A non-transacted persistent batch reaching here with deliverOnly set would
	            // already have been logged. Logging it again is treated as an assertion failure.
	            if (deliverOnly)
	                throw new EAssertFailure("Previously logged non-transacted batch");
	            
	            // && binds tighter than ||, so the transactional-publish exclusion only limits
	            // needsGuarAck(). Interbroker publishers (when the hook is set) and remote-broker
	            // publishers always get a guaranteed ack.
	            if (publisher != null)
	                needGuarAck = (publisher.isInterbroker() && InterbrokerHook.isSet()) ||
	                    publisher.isRemoteBroker() ||
	                    publisher.needsGuarAck() && !batchMgram.getBrokerHandle().isTransactionalPublish();
	            QueueMsgEvt evt = new QueueMsgEvt(iaq.getQueueName(), publisher, batchMgram, needGuarAck,isTempQ);
	            evt.setSplitBatch(true);
	            m_logMgr.addEvent(evt, true);
	            evt.createTracker();
	            batchTracker = evt.getTracker();
	        }
	        // Persistent sub-messages take the numbers right after the batch's own tracker. If the
	        // batch tracker is 100 and the batch holds 3 messages, the sub-messages get 101, 102
	        // and 103.
	        subLogSeqNo = batchTracker.getTracking() + 1;
	    }
	    else
	    {
	        if (publisher != null && batchMgram.isGuarenteed() &&
	            !batchMgram.getBrokerHandle().isTransactionalPublish())
	            publisher.sendQAck(batchMgram.getGuarenteedTrackingNum(), batchMgram);
	        // Allocate tracking numbers to make sure that batch msgs that are
	        // re-delivered will always be sorted correctly
	        // However, if we are discardable then there is no point in
	        // allocating tracking numbers
	        if (!discardable)
	            subLogSeqNo = m_logMgr.allocMultipleSeqNos(batchSize);
	    }

	    IMgram subMgram = null;
	    QueueMsgEvt subEvt = null;
	    int ii = 0;
	    for(Iterator iter = batchHandle.getBatchIterator(); iter.hasNext(); )
	    {
	        subMgram = (IMgram) iter.next();
	        
	        //handle mgram count for memory transaction
          subMgram.getBrokerHandle().setBatchedPublish(true);
          
	        // A log event is created only for sub-messages that are themselves JMS-persistent
	        // inside a persistent batch. needGuarAck is false here because the batch-level event
	        // carries the ack.
	        if (persistent && subMgram.isJMSPersistent())
	        {
	            subEvt = new QueueMsgEvt(iaq.getQueueName(), 
	                                       publisher, subMgram,
	                                       false,isTempQ);
	            subEvt.setSeqNo(subLogSeqNo);
	            
	            // Create tracker for each sub message, attach log 
	            // evt reference to it that is NOT set
            subEvt.createTracker();
            
            // Set the guar tracking number on the sub message, 
            // necessary since this is used elsewhere
	          subMgram.setGuarenteed(subEvt.getTracker().getTracking());
	            } 
	            else if (! discardable && ! subMgram.isDiscardable())
	        {
	            // Set tracking number on non-persistent message
	            subMgram.setGuarenteed(subLogSeqNo & 0xffffffffffffL);
	        }
	        // The counter advances for every sub-message, even untracked ones, so the numbers stay
	        // aligned with each message's position in the batch.
	        subLogSeqNo++;
	        subMgrams[ii] = subMgram;
	        ii++;
	    }
	    // The batch tracker is finished only after every sub-message has its tracker. It is then
	    // marked not canceled.
	    if (batchTracker != null)
	    {
	        batchTracker.endSplitting();
	        batchTracker.canceled(false);
	    }
	}
	
	
	private void handlePutMgramInternal(
			IMgram 			   m, 
			IClientContext 	   publisher, 
			IFlowController    flowController,
			IAgentQueue        iaq, 
			boolean            reserve, 
			boolean			   forRemoteDestination,
			boolean 		   deliverOnly
	) throws InterruptedException
    {
		
		/* Movement Message is not published to the receivers */
        if (m.getType() == 11)
        {
        	// A movement message is acked and moved rather than delivered to receivers.
        	ackAndMove(publisher, m, iaq, forRemoteDestination);
        	return;
        }
        
        QueueMsgEvt evt = null;

        if (!deliverOnly)
            evt = (QueueMsgEvt) m.getBrokerHandle().getLogEvent();
        long          tracking   = -1;
        boolean       needGuarAck = false;
        boolean needTracking = true;
        boolean		transacted =  false;
        int tid      = -1;

        //If the message is transacted, compute and save the tid and then completely
        //treat this as a regular non-transacted message.
        //message already has Txn stripped out when it is logged!!
        if (m.hasTxn()) {
            // The tid must be read before removeTxn(). After removal, hasTxn() is false and the id
            // can no longer be read from the message.
            transacted = true;
            tid = m.getTxnId();
            // Remove the Txn tag from the message.
            m.removeTxn();
        }
    	
    
        if (transacted && (debugFlags & 0x800) != 0)
        {
            debug("handlePutMgram starting: message is transacted; tid= " + tid
            		+ " queue= " + iaq.getQueueName());
        }
        boolean isTempQ = false;
	    if (iaq.getQueueType() == 1)
	    	isTempQ = true;
	    // This means the message is meant to be zero-persistence mode
	    if (m.isDiscardable())
	    	needTracking = false;

        /* If we're going to do a new reserve, see if the destination route is blocked
        	This cannot come here for discardables
        */
        if (reserve && ! checkUnblockedAndReserveSync(m, publisher, flowController, iaq, (iaq == m_routingQ), null) )
        {
            // A refused reservation has already been reported to the sender through an error ack
            // or the flow controller.
            return;
        }

        //actional point  added for agent P2P, MDB
        InterceptorManager.doActionalP2PReceiveJointPoint(m, publisher);
        
        // Case 1: if message is part of deliverOnly batch redelivered during restart
        // in which the persistent message has already been logged (happens for
        // transacted (persistent and non-persistent) and nonXOnce persistent 
        // msgs), then we skip over the logging part.  We only do that logging
        // if we are past the recovery phase.
        if (deliverOnly && (! isTempQ || ! Config.XONCE_RECOVERY))
        {
            // Before start, recovered persistent messages on regular queues are parked for saving.
            // All others are dropped. In both cases the space reserved on the queue is given back.
            if (! m_started)
            {
                if (m.isJMSPersistent() && ! isTempQ)
                {
	  				   if (DEBUG)  debug("Saving persistent recovered GSA message; tracking= " + 
	                                m.getGuarenteedTrackingNum());
	  				   handleMessageSentBeforeStart(m, iaq, true);
                }
                iaq.unreserve(m.getEnqueuedSize());
                return;
            }
            else
            {
                // Deliver it
            }    
        }
        // Case 2: Message is persistent; is transacted or nonXOnce or
        // is XOnce but temp queue and XONCE_RECOVERY=true
        else if (!deliverOnly && m.isJMSPersistent() && 
        		( (isTempQ && Config.XONCE_RECOVERY) || !isTempQ) )
        {
            if (evt == null)
            {
        	     //make flattened clone if transacted and will need to hold message AND give end user a modified clone
                IMgram logmg = m;
                
                // A transacted message is logged through a clone, so the held copy and the copy
                // given on stay separate. If cloning throws, the original message itself is
                // logged.
                if (transacted)
                {
                    // Don't cause the clone to be logged
                    try {
                        logmg = (IMgram) m.protectedClone();
                    } catch (CloneNotSupportedException e) {
                    }
                }                

                // && binds tighter than ||, so only the needsGuarAck() term is cut off for
                // transacted or transactional publishes. Interbroker (hook set) and remote-broker
                // publishers always get a guaranteed ack.
                if (publisher != null)
                    needGuarAck = 
                        (publisher.isInterbroker() && InterbrokerHook.isSet()) ||
                        publisher.isRemoteBroker() ||
                        publisher.needsGuarAck() && ! transacted && ! m.getBrokerHandle().isTransactionalPublish();
               long senderTrackingNum = 
               		(m.isGuarenteed() ? m.getGuarenteedTrackingNum() : 0);

               evt = new QueueMsgEvt(iaq.getQueueName(), 
                                      publisher, 
                                      logmg,
                                      needGuarAck, isTempQ);
                
                // Only a plain publish (not transactional, not transacted, not batched) forces an
                // immediate flush. For the others, flushing is left to the commit or batch path.
                boolean flush = !m.getBrokerHandle().isTransactionalPublish() &&
                                !transacted &&
                				!m.getBrokerHandle().isBatchedPublish();
                // Delaying is considered only when a flush delay is configured and a flush was
                // requested. The queue then decides whether it allows the delay.
                if (Config.LOG_FLUSH_DELAY > 0 && flush)
                    evt.setCanBeDelayed(iaq.canLogFlushBeDelayed());
                    
                if (transacted)
                {
                	evt.setTransacted(tid); 
                	// The transaction manager is told before the event is logged. An unknown or
                	// out-of-sequence transaction drops the message without logging it.
                	try {
                        m_txnmgr.addingMsgToLog( tid );                        
                    } catch (ETxnSequenceError ex) {
                        if ((debugFlags & 0x800) != 0)
                        {
                            debug("Message discarded for tid; txnSequenceError " + tid);
                        }
                        return;
                    } catch (ETxnNotFound ex) {
                        if ((debugFlags & 0x800) != 0)
                        {
                            debug("Message discarded for tid; txnNotFound " + tid);
                        }
                        return;
                    }
                }

                m_logMgr.addEvent(evt, flush);
                
                // The tracker is created only after the event has been queued to the log manager.
                evt.createTracker();

                // We add the event to toplevel transaction manager here to
                // guarantee that the log event will be written to the outbound
                // (cache) file after the tracker has been added but before
                // the tracker has been deleted.
                // Otherwise if we were to abort the tracker deletion event might
                // erroneously end up in the inbound (disk) file before ther
                // corresponding tracker creation event
                if (transacted)
                {
                	TxMsgQueue txMsg = new TxMsgQueue(publisher, tid, logmg);
                	AgentQueueMsgTracker trk = evt.getTracker();
               		txMsg.addDeliveryInfo(trk);
                	txMsg.setOrigTracking(evt.getOrigTracking());
                    try
                    {
                    	m_txnmgr.newMsg(txMsg);
                    }
                    catch (ETxnSequenceError ex)
                    {
                    }
                    catch (ETxnNotFound ex)
                    {
                    }
                    // Post-pub ack goes here if transacted
                    if (publisher != null && m.isGuarenteed() && (! transacted || ! publisher.isXOnce()))
                        publisher.sendQAck(senderTrackingNum, m);

                    if ((debugFlags & 0x800) > 0)
                    {
                        debug("handlePutMgram: logged persistent transacted message and gave to TM " +
                    			" tid= " + tid + 
                    			"trk= " + trk.getTracking() + " queue= " + evt.getLocalQueueName() );
                    }

                    return;
                }
                // Before start, a persistent message on a regular queue is parked and its
                // reservation released. Temp-queue messages fall through to delivery.
                if (! m_started)
                {
                    if (DEBUG)  debug("Saving persistent message from recovered transaction; tracking= " + 
                    		                logmg.getGuarenteedTrackingNum());
                    if (! isTempQ)
                    {
                        handleMessageSentBeforeStart(logmg, iaq, logmg.isJMSPersistent());
                        iaq.unreserve(m.getEnqueuedSize());
                        return;
                    }                    
                }
            }
            else // evt != null; a transacted message must not get here
            {
		if (transacted)
		    throw new EAssertFailure("Persistent transacted message; evt != null ");
        
                // Avoid getting a second tracker
                evt.createTracker();
            }
         
        }
        else
        // Case 3: Message is nonpersistent
        if (! deliverOnly)
        {
            // Not started yet? Don't deliver any messages
            if (! m_started)
            {
                // Non-persistent messages that arrive before start are dropped without an ack, and
                // their reservation is released.
                iaq.unreserve(m.getEnqueuedSize());
                return;
            }

	    if (DEBUG)
		debug("New nonpersistent qmsg; " + 
		      "Sender: " + (publisher!=null ? publisher.getId() : 0) + 
		      " ourTracking= " + tracking);
            // A non-transacted guaranteed message is acked to the sender before it is numbered and
            // enqueued.
            long senderTrackingNum = 0;
            if (publisher != null && m.isGuarenteed() &&
                ! m.getBrokerHandle().isTransactionalPublish())
            {
                senderTrackingNum = m.getGuarenteedTrackingNum();
                // The Transaction Manager will do it for transactional msgs
                if(!transacted){
                	publisher.sendQAck(senderTrackingNum, m);
                }
            }
        
            if (needTracking) {
                // Give the message a (log) tracking number
                tracking = m_logMgr.allocSeqNo() & 0xffffffffffffL;
                // Tracking numbers keep only the low 48 bits. For example, 0x1000000000005 becomes
                // 5.
                m.setGuarenteed(tracking);
            }
        
            // NonPersistent transacted messages 'log' to the Transaction Manager.
            if (transacted)
            {
				if (DEBUG)
					debug("handlePutMgram: giving nonpersistent transacted message to TM, trk= " +
							tracking + "tid= " + tid);
                TxMsgQueue txm = new TxMsgQueue(publisher, tid, m );
                txm.setOrigTracking(senderTrackingNum);
                try 
                {
                	// This will give the TxMsg to the appropriate source m_tlTxMgr
                    m_txnmgr.newMsg(txm);
                } catch (ETxnSequenceError ex) {
                    return;
                } catch (ETxnNotFound ex) {
                    return;
                }
                // The ack goes out only after the transaction manager accepts the message, and
                // never to XOnce publishers.
                if (publisher != null && m.isGuarenteed() && ! publisher.isXOnce() )
                	publisher.sendQAck(senderTrackingNum, m);
                return;
            }
        }

	// Every transacted message has to have been handed to the transaction manager or dropped by
	// this point. It must never be enqueued directly.
	if (transacted)	    
	    throw new EAssertFailure("AQP: can't deliver uncommitted message ");
        
        if (m.getBrokerHandle().isTransactionalPublish() && DEBUG)
            debug("Enqueuing transacted message to queue " + iaq.getQueueName() + 
            			" committed tid= " + m.getBrokerHandle().getTxnPublishTid() +
            			" tracking= " + m.getGuarenteedTrackingNum() );

        long senderCID;
        // -1 marks a message with no publishing client.
        if (publisher != null)
            senderCID = publisher.getId();
        else
            senderCID = -1;
        
        // Finally, give it to agent queue
        if (!forRemoteDestination)
        	iaq.put(m, senderCID);
        else
        	handleRemotePut(m, iaq, senderCID);
    }


    

	/**
	 * @param m
	 */
	private final void handleMessageSentBeforeStart(IMgram m, IAgentQueue iaq, boolean persistent) 
	{
		//save it via the queueMsgSaver
		m_agentReg.getQueueMsgSaver() .saveMsg(iaq.getQueueName(), m);
		      
		 m.getBrokerHandle() .setLocalQueueName(iaq.getQueueName()) ;
					  
		// An expiration of 0 means the message has no time-to-expire.
		long exp = (m.isTTE() ? m.getTTE() : 0L);
        //Temporary code to create an actual obj - will want to save this elsewhere and
        // not depend on the old object.             	              
	 	   IDbQMsgData msgDat = new DbQMsgData (
						 (m.getGuarenteedTrackingNum()),
						 (m.getEnqueuedSize()),
						 exp,
						 (m.getPriority()),
						 persistent,
						 m,
						 m.isSuccessor(),
						 iaq.getQueueName());                        
	 	    	              
		   // The per-queue Vector is created lazily, the first time that queue receives a message.
		   Vector vec = (Vector) m_msgsSentBeforeStart.get(iaq.getQueueName() );
		   if (vec == null)
		   {
			   vec = new Vector();
			   m_msgsSentBeforeStart.put(iaq.getQueueName(), vec);
		   }
		   vec.add( msgDat );

		   if ((debugFlags & 0x1000) != 0)
        {
            debug("added msg to m_msgsSentBeforeStart;; trk= " +
                  msgDat.getMessageId() + " queue= " + iaq.getQueueName());
        }
	}



	
}
