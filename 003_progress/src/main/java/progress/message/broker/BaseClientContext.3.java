package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import java.util.Iterator;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Label;
import progress.message.zclient.xonce.IXOnceHandle;
import progress.message.zclient.xonce.MgramTrace;

// Base class containing common methods and data for all client contexts
public class BaseClientContext extends DebugObject implements IClientContext
{
  // -----------------------------------------------------------------------------------------
  // MEMBERS

  /* Back pointer to the subclass using this contexts methods */
  IClientContext m_delegator;

  /** Singleton Agent Registrar Proxy */
  protected static AgentRegistrar s_reg;

  /** Singleton Transaction Manager */
  protected static TransactionMgr s_txnmgr;

  /** Flow controller used while restoring to throttle publishers of that client */
  private static InitRestoreFlowController s_initRestoreFC;
  
  /** client id */
  long m_id;

  /** true if this client represents one of the peer brokers */
  boolean m_isRemoteNode = false;

  /** current state of this client */
  protected volatile int m_state;

  /** outgoing message queue of this client */
  protected ClientContextMgramQueue m_outQueue;

  /** table mapping subject and selector info onto client destinations */
  private SubscriptionsTable m_subscriptions;

  /**
   * This counter is raised each time a send result is 4 (offloaded).
   */
  protected int m_msgsToBeAddedToOffloadedQueue;
  
  /** dispatch count -- # of published messages not yet processed by this client context.
   *  It is decremented after each send; waiters on m_dispatchCountSyncObject are notified
   *  when it drops to zero.
   */
  private int m_dispatchCount = 0;
  
  /**
   * This object guards m_dispatchCount. Waiters on it are woken when the count reaches zero.
   */
  private Object m_dispatchCountSyncObject = new Object();
    
  /* group subscription client context if this client context matches one of the member clients */
  private GroupSubscriptionClientContext m_groupSubCC = null;

  /* lock guarding the state and the queues of this context */
  protected final Object m_syncObj;

  /* expired messages still pending for this client */
  private int m_expiredMsgsPendingCount = 0;
  
    /**
     * Queues a message for this client according to the state of the client.
     * 
     * @param msg IMgram to process.
     * @param opts Label of properties to process the message with.
     * @param checkRoomOnly
     * @return int indicating status 0=ok, 1=rejected, 2=discard
     *         3=deferred, 4=offloaded.
     */
    private int sendInternal(IMgram msg, Label opts, PublishLimiter pubLimiter, boolean checkRoomOnly, 
				     GroupMsgAllocationEvt xoGroupEvt)
    {
        try
        {
            
            // The proxy is frozen before m_syncObj is taken. The finally block unfreezes it, so
            // every return path releases it.
            if (m_delegator.getProxyingHandle() != null) 
                m_delegator.getProxyingHandle().freezeProxy();

            synchronized (m_syncObj)
            {                
                if (msg == null) return 2;

                if (DEBUG)
                    debug(m_delegator + " got mgram type " + msg.getType() + " to "
                        + (msg.isSecure() ? "" : msg.getSubject().toString()));

                // A route limit of 0 means the message may travel no further, so it is discarded.
                int rte = msg.getRouteLimit();
                if (rte == 0) 
                    return 2;

                // Interbroker contexts drop messages that InterbrokerHook marks for discard, based
                // on this id, the sender and the route limit.
                if (m_delegator.isInterbroker() &&
                    InterbrokerHook.isDiscardMessage(m_id, msg.getBrokerHandle().getSenderID(), rte))
                    return 2;

                IXOnceHandle xoh = m_delegator.getXOnceHandle();
                // Messages the xonce handle reports as DNR count as accepted (0) but are not
                // queued.
                if (xoh != null && xoh.isDNR(msg)) {                   
                    return 0;
                }


                boolean isGuar = msg.isGuarenteed();

                // Persistent guaranteed messages replayed from the log are discarded if already
                // acknowledged. Multi-subject messages have their acknowledged subjects filtered
                // out.
                if (isGuar && msg.getBrokerHandle().isFromLog() && msg.isJMSPersistent()) {

                    /* discard if already acknowledged, filter acknowledged subjects of multisubject */
                    if (m_delegator.getGuarDoubtManager().wasMessageAcknowledged(msg.getGuarenteedTrackingNum()))
                        return 2;

                    if (msg.hasSubject() && msg.getSubject().isMultiSubject())
                        m_delegator.getGuarDoubtManager().filterAckedSubjectTrackings(msg);
                }

                // ----------------------------------------------------
                // in states 1 and 2, guaranteed messages go onto the pending/reconnect
                // queue if nothing is offloaded and there is room

				if (((m_state == 1) || (m_state == 2)) 
					&& !opts.isNonStop() && msg.isGuarenteed() 
					&& (m_outQueue.getOffloadedPubSubQueue().isEmpty(msg.getPriority(), 
						msg.getBrokerHandle().getSenderID())
					   ) && (m_outQueue.hasRoomForPendingReconnect(msg)
							 ) && !m_delegator.isGroupSubscription() 
                             && !m_delegator.isGroupSubscriptionMember()
							 && xoGroupEvt == null
						)
				{
					switch (m_state)
					{
						case 1:
						case 2:
							m_outQueue.addPendingReconnect(msg);
							return 0;

						default:
						break;
					}					
				}
 

                // forward through the proxying handle when another broker is active for this client
                if ((m_delegator.getProxyingHandle() != null) && 
                    InterbrokerHook.isSet() && 
                    (m_delegator.getCWADSActiveBroker() != null) && 
                    (m_delegator.getCWADSActiveBroker() != m_delegator))
                {			
                    // When a group subscription context is set, the message is handed back to the
                    // group instead of being forwarded.
                    if (m_groupSubCC != null) {
                        if (DEBUG_UNEXPECTED) debug("Sending forwarded remote message back to group: " + msg.getGuarenteedTrackingNum());
                        m_groupSubCC.processGroupMemberMgram(msg, pubLimiter, m_delegator, false, false, false);
						return 0;
                    }
                    else
                    {
                        if (DEBUG) debug("forwarding mgram.");

                        int ret = m_delegator.getProxyingHandle().forward(msg, opts, pubLimiter);

                        switch (ret) {
                            // There is no break here, so a deferred result (3) also runs the
                            // notifySave of case 1. In state 6 it is first counted against the
                            // restore flow controller: one per message, or getBatchSize() for type
                            // 27.
                            case 3: 
								if (m_state == 6 && Config.THROTTLE_PUBS_DURING_RESTORE) {
									if (msg.getType() != 27)
										s_initRestoreFC.updatePubCount(m_delegator, pubLimiter, 1);
									else
										s_initRestoreFC.updatePubCount(m_delegator, pubLimiter,
											msg.getBatchHandle().getBatchSize());
							    }
							case 1:
							   // notify save for the forwarded message
							   m_delegator.notifySave(msg,false);
							   return ret;
							   
							// Other forward results are returned without a save notification.
							default:  
                               return ret;
                        } //end case       
                    }        
                }
        if (DEBUG) 
            debug("sending mgram");
				    // ------------------------------------------------
				    // queue message for client depending on state -
        try {
				    switch (m_state)
				    {
						case -1:
						    if (DEBUG) debug("UNREGISTERED - discarding mgram");
						    return 2;
					
						// While disconnected, guaranteed non-discardable messages are rejected
						// (1). A checkRoomOnly probe skips the save notification.
						case 0:
						    if (!msg.isDiscardable() && msg.isGuarenteed())
						    {
								if (DEBUG) debug("DISCONNECTED - rejecting mgram");
								if (!checkRoomOnly)
								{
									m_delegator.notifySave(msg, false);
								}
								return 1;
						    }

						    if (DEBUG) debug("DISCONNECTED - discarding mgram");

						    return 2;

						case 1:
						    if (opts.isNonStop())
								m_outQueue.enqueue(msg, pubLimiter);
						    else
						    {
						    	if (!msg.isDiscardable() && msg.isGuarenteed()) 
                                {
						    	    if (!checkRoomOnly)
				    	    		{
						    	    	m_delegator.notifySave(msg, false);
				    	    		}
						    	    return 1;
                                }
                            
                                return 2;
						    }
						    break;
					
						case 2:
						    if (opts.isNonStop())
								m_outQueue.enqueue(msg, pubLimiter);
						    else
						    {
						    	if (msg.isDiscardable())
						    	{
									if (DEBUG) debug("STOPPED - discarding mgram");

								    return 2;
						    	}
						    	else if (msg.isGuarenteed() || xoGroupEvt != null)
						    	{
									if (DEBUG) debug("STOPPED - deferring mgram");
									if (!checkRoomOnly)
									{
										m_delegator.notifySave(msg, false);
									}
									return 3;
						    	}
                            
								// Save non-guaranteed msg if preserve config on
								if (Config.PRESERVE_NON_DURABLE_WHEN_STOPPED)
								{
								    // non durable message
								    m_outQueue.enqueue(msg, pubLimiter, opts);
									break;
								}

								if (DEBUG) debug("STOPPED - discarding mgram");

								return 2;
						    }
						    break;
					
						case 3:
						    if (opts.isNonStop())
							m_outQueue.enqueue(msg, pubLimiter);
						    else
						    {
								if (msg.isGuarenteed() && !msg.isDiscardable())
								{
								    if (DEBUG) debug("INIT_REMOTE_RESTORE - deferring mgram");
								    if (!checkRoomOnly)
								    {
								    	m_delegator.notifySave(msg, false);
								    }
								    return 3;
								}
							
								if (DEBUG) debug("INIT_REMOTE_RESTORE - discarding mgram");
								return 2;
						    }
						    break;

						case 4:
							if (DEBUG) debug("FINAL_REMOTE_RESTORE - to wait queue if not nonstop");
							if (opts.isNonStop())
								m_outQueue.enqueue(msg, pubLimiter);
							else
							{   
								if (msg.isDiscardable())
								{
									if (DEBUG) debug("FINAL_REMOTE_RESTORE - discarding mgram");

									return 2;
								}

								// In this state only messages sent by the restoring broker go to
								// the wait queue. Messages from other senders, xo group sends, and
								// all messages when no restoring broker is known are deferred with
								// 3.
								if ((xoGroupEvt != null) ||
										(m_delegator.getCWADSRestoringBroker() == null) ||
										(m_delegator.getCWADSRestoringBroker().getId() != msg.getBrokerHandle().getSenderID()))
								{
									if (DEBUG) debug("FINAL_REMOTE_RESTORE - deferring mgram :");
									if (!checkRoomOnly)
									{
										m_delegator.notifySave(msg, false);
									}
									return 3;

								}
								else
								{
									if (DEBUG) debug("FINAL_REMOTE_RESTORE - accepting mgram from restoring" 
											+ " broker " + "into wait queue.");
								}

								// A nonzero result is returned to the caller as is. On 4
								// (offloaded), trackings are assigned before notifySave, and the
								// offload counter is raised.
								int ret1 = m_outQueue.enqueueWaitOrOffload(msg, pubLimiter, opts, checkRoomOnly);
								if (ret1 != 0) 
                                {
									/* offloaded: assign trackings and notify save */
									if (ret1 == 4) {
										// Trackings must be set before the save notification for
										// the offloaded message.
										setDbTracking(msg);
										m_delegator.notifySave(msg,false);
	                                    m_msgsToBeAddedToOffloadedQueue++;
										m_delegator.checkFTDNotifyEventRequired(true);
									}
								    return ret1;
                                }
							}
							break;

						case 5:
						    if (opts.isNonStop())
								m_outQueue.enqueue(msg, pubLimiter);
						    else
						    {
								if (msg.isDiscardable())
								{
								    if (DEBUG) debug("RESTORING_BROKER_STARTED - discarding mgram");

								    return 2;
								}

                                if ((xoGroupEvt != null) ||
                                    (m_delegator.getCWADSRestoringBroker() == null) ||
                                    (m_delegator.getCWADSRestoringBroker().getId() != msg.getBrokerHandle().getSenderID()))
							    {
							    	if (DEBUG) debug("RESTORING_BROKER_STARTED - deferring mgram:");
							    	if (!checkRoomOnly)
								    	m_delegator.notifySave(msg, false);

							    	return 3;
							    }
                                
                                if (DEBUG) debug("RESTORING_BROKER_STARTED - accepting mgram from restoring broker into out queue");
                                
								/* Accept message from Restoring Broker */
                                int ret1 = m_outQueue.enqueueOrOffload(msg, pubLimiter, opts, checkRoomOnly);
                                if (ret1 != 0) 
                                {
									/* offloaded: assign trackings and notify save */
									if (ret1 == 4) {
										setDbTracking(msg);
	                                    m_delegator.notifySave(msg,false);
	                                    m_msgsToBeAddedToOffloadedQueue++;
										m_delegator.checkFTDNotifyEventRequired(true);
									}
								    return ret1;
                                }
							}
							break;

						case 6:
						    if (opts.isNonStop())
								m_outQueue.enqueue(msg, pubLimiter);
						    else
						    {
                                // discard discardable messages
								if (msg.isDiscardable())
								{
								    if (DEBUG) debug("INIT_RESTORE - discarding mgram");

								    return 2;
								}
								
								// Check if non-guar msg should be queued

								if (!msg.isGuarenteed() && xoGroupEvt == null)
								{
								    if (Config.PRESERVE_NON_DURABLE_WHEN_STOPPED)
									{
									    m_outQueue.enqueue(msg, pubLimiter, opts);
										break;
									}

									if (DEBUG) debug("INIT_RESTORE - discarding mgram");

									return 2;
								}
                        
                        // defer the remaining messages
                        if (DEBUG) debug("INIT_RESTORE - deferring mgram");

                        if (!checkRoomOnly)
                            m_delegator.notifySave(msg, false);

                        // This if/else has no braces. Only the type check belongs to the throttle
                        // condition, and the return below always runs.
                        if (Config.THROTTLE_PUBS_DURING_RESTORE)
							if (msg.getType() != 27)
								s_initRestoreFC.updatePubCount(m_delegator, pubLimiter, 1);
							else
								s_initRestoreFC.updatePubCount(m_delegator, pubLimiter,
									msg.getBatchHandle().getBatchSize());
                        return 3;

                    }
                    break;

                    case 7:
                        if (DEBUG) debug("FINAL_RESTORE - to wait queue if not nonstop");

                        if (opts.isNonStop())
                            m_outQueue.enqueue(msg, pubLimiter);
                        else
                        {
                            if (msg.isDiscardable())
                            {
                                if (DEBUG) debug("FINAL_RESTORE - discarding mgram");

                                return 2;
                            }
							if (!msg.isGuarenteed())
							{
								if (Config.PRESERVE_NON_DURABLE_WHEN_STOPPED)
								{
									m_outQueue.enqueue(msg,pubLimiter,opts);
									break;
								}
								if (DEBUG) debug("FINAL_RESTORE - discarding mgram");
								return 2;
							}
							// xo group sends are deferred here without a save notification.
							if (xoGroupEvt != null)
							{
								if (DEBUG) debug("FINAL_RESTORE xo Group Send - deferring mgram");
								return 3;
							}
							int ret1 = m_outQueue.enqueueWaitOrOffload(msg,pubLimiter,opts,checkRoomOnly);
							if (ret1 != 0)
							{
									/* offloaded: assign trackings and notify save */
									if (ret1 == 4) {
										setDbTracking(msg);
 					                    m_delegator.notifySave(msg,false);
 					                    m_msgsToBeAddedToOffloadedQueue++;
										m_delegator.checkFTDNotifyEventRequired(true);
									}
				                return ret1;
							}
						}
						break;


					case 8:
					{
					    if (DEBUG)
							debug("STARTED - to out queue");
					    // Interbroker clients go through performInterbrokerDelivery, which may
					    // split batches.
					    if (m_delegator.isInterbroker())
					    {
							int ret = performInterbrokerDelivery(msg, pubLimiter, checkRoomOnly, xoGroupEvt);
							if (ret != 0) return ret;
					    }
					    else  
					    {
						    int ret1 = m_outQueue.enqueueOrOffload(msg, pubLimiter, opts, checkRoomOnly);
						    if (ret1 != 0)
						    {
						    	/* offloaded: assign trackings and notify save */
						    	if (ret1 == 4) {
									setDbTracking(msg);
 					                m_delegator.notifySave(msg,false);
 					                m_msgsToBeAddedToOffloadedQueue++;
									m_delegator.checkFTDNotifyEventRequired(true);
						    	}
					            return ret1;
						    }
					    }
					}
					break;

                    // Any state outside -1..8 throws. This is not caught by the EDuplicateKey
                    // handler, but the finally block still runs.
                    default:
						throw new EAssertFailure(m_delegator +
													": invalid state in send(): " + m_state);
				    }
					
					if (DEBUG) debug("accepted mgram" + 
							 (msg.isSecure() ? "" : " to " + msg.getSubject().toString()));

					return 0;
					}
					catch (EDuplicateKey ek)
					{
						// A duplicate tracking number from the queue is logged as an assertion
						// failure, and the message is discarded (2) rather than thrown.
						Throwable t = new EAssertFailure(m_delegator + 
														 ": duplicate tracking number: " +
														 msg.getGuarenteedTrackingNum());
					  
						BrokerComponent.getComponentContext().logMessage(t, 1);
						return 2;
					}
			
			} // end - synchronized (m_syncObj)
		}
		finally
		{
			// Every exit of sendInternal, including early discards, reaches this point. A
			// checkRoomOnly probe leaves the dispatch count alone. A type 27 message not marked as
			// a batched publish counts as its batch size. For example, a count of 5 minus a batch
			// of 3 leaves 2.
			if (!checkRoomOnly && maintainsPubDispatchCount()) {
				int dispatchIncrement = 1;
				if (msg.getType() == 27 && 
					!msg.getBrokerHandle().isBatchedPublish()) {
					dispatchIncrement = msg.getBatchHandle().getBatchSize();
				}
				synchronized(m_dispatchCountSyncObject)
				{
					int orig = m_dispatchCount;
					m_dispatchCount -= dispatchIncrement;
					// Going below zero is reported and clamped. For example, a count of 2 minus a
					// batch of 3 gives -1, which is logged and reset to 0, and waiters are woken.
					if (m_dispatchCount < 0)
					{
						IClientContext publisher = null;
						if (pubLimiter != null)
							publisher = pubLimiter.getPublisherCC();
						
						debugNegativeDispatchCount(orig, dispatchIncrement, publisher, msg);
						m_dispatchCount = 0;
					}
					if (m_dispatchCount == 0) {
						m_dispatchCountSyncObject.notifyAll();
					}
				}
			}
			
			if (m_delegator.getProxyingHandle() != null)
				m_delegator.getProxyingHandle().unfreezeProxy();
		}
	}

    /**
     * Queues a message for an interbroker client, splitting non-atomic
     * batches into their single messages.
     * 
     * @param msg IMgram
     * @param pubLimiter PublishLimiter
     * @param xoGroupEvt GroupMsgAllocationEvt if applicable
     * @return int with status of message queued.
     * @throws EDuplicateKey
     */
    private int performInterbrokerDelivery(IMgram msg, PublishLimiter pubLimiter, 
        boolean checkRoomOnly,GroupMsgAllocationEvt xoGroupEvt)
        throws EDuplicateKey
    {            
        boolean isBatchAtomic = false;
        boolean isLB = false;
        boolean isBatch = false;

        // Type 27 is treated as a batch. Type 25 with operation 13 or 14 carries a batch as the
        // first element of its mgram list.
        if (msg.getType() == 27)
        {
            isBatchAtomic = msg.getBatchHandle().isAtomic();
            isBatch = true;
        }
        else if (msg.getType() == 25 &&
                 (msg.getOperationHandle().getOperationType() == 14 ||
                  msg.getOperationHandle().getOperationType() == 13))
        {
            IMgram subMgram = (IMgram)msg.getOperationHandle().getMgramList().get(0);

            if (subMgram.getType() == 27)
            {
                isBatchAtomic = subMgram.getBatchHandle().isAtomic();
                isLB = true;
                isBatch = true;
            }
        }

        // xo Group messages are queued as a whole
        if (xoGroupEvt != null)
        {
            if (isBatch && DEBUG_UNEXPECTED)
            {
                debug("Unexpected xo group batch send: " + MgramTrace.diagnosticString(msg));
            }
            
            // xo group messages are queued whole, even when they are batches.
            return m_outQueue.enqueueXOnceGroupMessage(msg, pubLimiter, null,  xoGroupEvt);
        }

        //Batch processing
        if (isBatch && !isBatchAtomic)
        {
            IMgram batchMgram = null;

            if (isLB)
            {
                //batch carried inside the operation mgram
                batchMgram = (IMgram)msg.getOperationHandle().getMgramList().get(0);
            }
            else
            {
                batchMgram = msg;
            }

            Iterator iter = batchMgram.getBatchHandle().getBatchIterator();

            while(iter.hasNext())
            {
                IMgram result = null;

                if (isLB)
                {
                    IMgram subMgram = (IMgram) iter.next();
                    result = MgramFactory.getMgramFactory().buildLBSTargetMessage(subMgram,
                                                msg.getOperationHandle().getOperationType(),
                                                msg.getRawBody(),
                                                msg.getBodyLength());
                    
                    /* copy group subscription context id to the resulting message */
                    long gscc = msg.getBrokerHandle().getGroupSubscriptionCC();
                    // A value of -1 means no group subscription context id is copied.
                    if (gscc != -1)
                        result.getBrokerHandle().setGroupSubscriptionCC(gscc);
                    
                    result.getOperationHandle().setOperationType(msg.getOperationHandle().getOperationType());

                    // Each split message that came from a guaranteed message gets its own new
                    // sequence number. The mask keeps only the low 48 bits.
                    if (msg.isGuarenteed())
                        result.setGuarenteed(s_reg.getLogManager().allocSeqNo() & 0xffffffffffffL);
                    
                    result.setRouteLimit(msg.getRouteLimit());
                }
                else
                {
                    result = (IMgram) iter.next();
                }

                int res = m_outQueue.enqueueOrOffload(result, pubLimiter, null, checkRoomOnly);

                // Delivery stops at the first nonzero result. Messages of the batch queued before
                // that point stay queued.
                if (res != 0) {
                    return res;
                }
            }
            
            // An empty batch returns 0 and queues nothing.
            return 0;
        }

        // Atomic batches and non-batch messages are queued whole, with no options.
        int ret1 = m_outQueue.enqueueOrOffload(msg, pubLimiter, null, checkRoomOnly);
        
        return ret1; 
    }

    /**
	 * Set the dbtracking number from the shared pool of sequence numbers
	 * 
	 * @param msg
	 */
	protected void setDbTracking(IMgram msg) 
	{
		boolean needsDbTracking = false;
		boolean needsSubjectTracking = false;
		int trackingNumbersNeeded = 0;
		if (msg.getType() != 27)
		{
			needsDbTracking = !msg.getBrokerHandle().isDbTrackingSet();
			needsSubjectTracking = msg.hasSubject() && msg.getSubject().isMultiSubject()	
				&& !msg.getSubject().hasSubjectTracking();
			
			if (needsDbTracking)
				trackingNumbersNeeded++;

			if (needsSubjectTracking)
				trackingNumbersNeeded += msg.getSubject().getMultiSubjectCount();

			// Nothing is allocated when the message already has all its trackings.
			if (trackingNumbersNeeded > 0)
			{
				// One contiguous block is allocated per message. For example, a missing db
				// tracking plus 3 subjects needs 4 numbers. Both setters receive the block's
				// start, masked to 48 bits.
				long logSeqNo = s_reg.getLogManager().allocMultipleSeqNos(trackingNumbersNeeded);
				if (needsDbTracking)
					msg.getBrokerHandle().setDbTracking(logSeqNo & 0xffffffffffffL);
				if (needsSubjectTracking)
					msg.getBrokerHandle().assignSubjectTrackingNumbers(logSeqNo & 0xffffffffffffL);
			 }
		 }
		 else // assign trackings to each message of the batch
		 {
			// For a batch, each contained message allocates its own trackings. The batch message
			// itself gets none.
			Iterator iter = msg.getBatchHandle().getBatchIterator();	  	
			IMgram subMgram = null;
								
			while (iter.hasNext()) 
			{
				trackingNumbersNeeded = 0;
				subMgram = (IMgram) iter.next();
				needsDbTracking = !subMgram.getBrokerHandle().isDbTrackingSet();
				needsSubjectTracking = subMgram.hasSubject() && subMgram.getSubject().isMultiSubject()	
					&& !subMgram.getSubject().hasSubjectTracking();
												
				if (needsDbTracking)
					trackingNumbersNeeded++;

				if (needsSubjectTracking)
					trackingNumbersNeeded += subMgram.getSubject().getMultiSubjectCount();

				if (trackingNumbersNeeded > 0)
				{
					long logSeqNo = s_reg.getLogManager().allocMultipleSeqNos(trackingNumbersNeeded);
		   			if (needsDbTracking)
						subMgram.getBrokerHandle().setDbTracking(logSeqNo & 0xffffffffffffL);
					if (needsSubjectTracking)
						subMgram.getBrokerHandle().assignSubjectTrackingNumbers(logSeqNo & 0xffffffffffffL);
				}
			 }
		}
	}


  /** queue a priority push request and notify the agent sender */
  public void sendPriorityPush(IMgram im, int pushopts, int priority)
  {
      m_outQueue.enqueuePriorityPush(im,pushopts,priority);
      informAgentSender();
  }

  /** queue a thru message for a local client and notify the agent sender */
  public void sendThrough(IMgram mg)
  {
      // Only local clients may take thru messages. A remote node context throws.
      if (m_isRemoteNode)
          throw new EAssertFailure(m_delegator +
                  ": sendThrough(IMgram) called for remote node CC");
      sendInternal(mg);
      informAgentSender();
  }

  /** enqueue the message only if the client is actively connected */
  private final void sendInternal(IMgram im)
  {
      synchronized (m_syncObj)
      {
          // When the client is not actively connected, the message is dropped without any notice.
          if (!m_delegator.isActivelyConnected())
              return;
          m_outQueue.enqueue(im);
      }
  }
  
  /**
   * Return whether it is OK to offload messages for this client, if received.
   */
  public boolean okToOffloadMessages()
  {
      // The volatile state is read once, so all four comparisons test the same value.
      int state = m_state;
      return (state == 8 || state == 7 || state == 5 || state == 4);
  }
    
  /**
   * Restoring offloaded messages is allowed only in states 8 and 5. Offloading is also allowed in
   * 7 and 4.
   */
  private boolean okToRestoreOffloadedMessages()
  {
      int state = m_state;
      return (state == 8 || state == 5);
  }
    
    /**
     * Return whether it is OK to unregister this client. If so, pending
     * queue messages are restored and the client is disconnected from the
     * queue proc.
     */
    public boolean okToUnregister()
    {
        boolean okToUnreg;
        synchronized (m_syncObj)
        {
            // Unregistering requires state 0, no subscriptions, no pending expired messages, and
            // no transaction participation.
            okToUnreg = (m_state == 0 && m_subscriptions.isEmpty() &&
                         m_expiredMsgsPendingCount == 0
                     && !s_txnmgr.isParticipantOfTxn(m_id)
                       );                         

            if (okToUnreg)
            {
                if (s_reg.getQueueProc() != null) 
                {
                    if (DEBUG) 
                        debug("-------> About to Unregister; Restoring pending " +
                              "queue messages " + m_delegator);
                                 
                    // Pending queue messages are restored before the client is disconnected from
                    // the queue proc. Both steps are skipped when there is no queue proc.
                    m_outQueue.restorePendingQmsgs();
                    s_reg.getQueueProc().disconnectClient(m_id);
                 }
            }
        }
        return okToUnreg;
    }

  public void releasePublishersBlockedOnDbSpace()
  {
    // if there are no subscriptions, publishers blocked on db space can be released
    boolean releasePublishers = false;

    synchronized (m_syncObj)
    {
      // Blocked publishers are released only when no subscriptions remain.
      if (m_subscriptions.isEmpty())
      {
        releasePublishers = true;
        m_outQueue.dbSpaceReleaseBlockedPublishers();
      }
    }

    // -- called outside of the synchronized block
    if (releasePublishers)
    {
      s_reg.getBrokerDatabase().releaseClientBlockedOnDbSpace(m_delegator);
    }
  }
  
}
