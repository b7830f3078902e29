package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.util.LongHashTable;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.xonce.IXOnceHandle;

/**
 * Client context whose counters, restore state and outgoing queue are guarded by m_syncObj, and
 * every wait in this class waits on that object. Calls go through m_delegator, not this. PRQ below
 * means the queue of guaranteed messages pending reconnect held in m_outQueue.
 */
public class BaseClientContext extends DebugObject implements IClientContext
{
    /**
     * Throttles the publisher for db space only when it is not a management app and offloading
     * cannot take its load. If offloading is allowed and the offloaded pub/sub queue holds nothing
     * from this publisher, it returns false. A null limiter or publisher also gives false.
     */
    public boolean dbSpaceFlowControlPublisher(progress.message.broker.PublishLimiter pubLimiter)
    {
        if (pubLimiter == null)
            return false;

        IClientContext publisher = pubLimiter.getPublisherCC();
        if (publisher == null)
            return false;
        boolean didFC = false;
        synchronized (m_syncObj)
        {
            if (BrokerComponent.isManagementAppId(publisher.getAppid()))
            {
                didFC = false;
            }
            else if (m_delegator.okToOffloadMessages() && m_outQueue.getOffloadedPubSubQueue().isEmpty(publisher.getId()))
            {
                didFC = false;
            }
            else
            {
                m_outQueue.dbSpaceFlowControlPublisher(pubLimiter);
                didFC = true;
            }
        }
        return didFC;
    }
    
    /**
     * This is the converse of the db-space case: it throttles only when offloading is allowed and
     * the offloaded queue already holds this publisher's messages.
     */
    public boolean flowToDiskFlowControlPublisher(progress.message.broker.PublishLimiter pubLimiter)
    {
        if (pubLimiter == null)
            return false;

        IClientContext publisher = pubLimiter.getPublisherCC();
        if (publisher == null)
            return false;
        boolean didFC = false;
        synchronized (m_syncObj)
        {
            if (BrokerComponent.isManagementAppId(publisher.getAppid()))
            {
                didFC = false;
            }
            else if (!m_delegator.okToOffloadMessages() || m_outQueue.getOffloadedPubSubQueue().isEmpty(publisher.getId()))
            {
                didFC = false;
            }
            else
            {
                m_outQueue.flowToDiskFlowControlPublisher(pubLimiter);
                didFC = true;
            }
        }
        return didFC;
    }
    
    /**
     * Called once per finished save. Group subscription members, and group-subscription messages
     * reaching a non-group context, return the current count without changing any counter.
     */
    public int msgSaveDone(IMgram message, boolean postponedSave)
    {
        if (m_delegator.isGroupSubscriptionMember())
            return m_msgSavesInProgress;
        
        // A value of -1 means the message does not belong to a group subscription. Such messages
        // are counted only by the group subscription context itself.
        if (message.getBrokerHandle().getGroupSubscriptionCC() != -1
                && !m_delegator.isGroupSubscription())
        {
            return m_msgSavesInProgress;
        }
        
        boolean forRemoteBroker =
            InterbrokerHook.isSet() && InterbrokerHook.isNeighbor(message.getBrokerHandle().getSenderID());

        // This local shadows the field, so the value returned is the count read under the lock
        // rather than a later value changed by another thread. The early returns above still read
        // the field.
        int m_msgSavesInProgress;
        synchronized (m_syncObj)
        {
            if (postponedSave)
                m_msgPostponedSavesInProgress--;
            if (forRemoteBroker && m_delegator.isDurable())
                m_msgSavesForRemoteBrokerInProgress--;
            // Saves that began before the wait queue are counted down only in state 7, or in state
            // 4 for remote-broker messages. In other states this counter is left unchanged.
            if (m_msgSavesBeforeWaitQueueInProgress > 0)
            {
                int state = m_state;
                boolean relevant = false;
                if (state == 7)
                {
                    m_msgSavesBeforeWaitQueueInProgress--;
                    relevant = true;
                }
                else if (state == 4 && forRemoteBroker)
                {
                    m_msgSavesBeforeWaitQueueInProgress--;
                    relevant = true;
                }

                if (relevant)
                {
                    // For a batch (type 27), the sequence number of its last sub-mgram is used so
                    // that the maximum covers the whole batch.
                    long seqNo = -1;
                    if (message.getType() != 27)
                    {
                        seqNo = message.getBrokerHandle().getSequenceNumber();
                    }
                    else
                    { 
                        // Batch should contain at least one mgram.
                        IMgram lastSubMgram = (IMgram) message.getOperationHandle().getMgramList().getLast();
                        seqNo = lastSubMgram.getBrokerHandle().getSequenceNumber();
                    }
                    m_maxSeqNoSavedBeforeWaitQueue = Math.max(m_maxSeqNoSavedBeforeWaitQueue, seqNo);
                }

                // When the last such save ends in state 4 or 7, the restorer is handed the highest
                // sequence number saved, and the maximum resets to -1 for the next round.
                if (m_msgSavesBeforeWaitQueueInProgress == 0
                        && (state == 7 || state == 4)
                        && m_msgRestorer != null)
                {
                    m_msgRestorer.setMaxDBSequenceNumber(m_maxSeqNoSavedBeforeWaitQueue);
                    m_maxSeqNoSavedBeforeWaitQueue = -1;
                }
            }
            // notifyAll wakes both waitForPostponedMessageSaves and
            // waitForPendingBeforeWaitQueueMessageSaves. A negative count means more completions
            // than counted saves, and it is raised as an assertion.
            this.m_msgSavesInProgress--;
            m_syncObj.notifyAll();
            if (this.m_msgSavesInProgress < 0)
                throw new EAssertFailure(m_delegator + ": Negative message save count");
            m_msgSavesInProgress = this.m_msgSavesInProgress;
        }
        return m_msgSavesInProgress;
    }

    /**
     * The PRQ recheck runs outside m_syncObj; only the wait for postponed saves holds it.
     */
    public void waitToStartRestore() throws InterruptedException
    {
        recheckPendingReconnectGuars();
        synchronized (m_syncObj)
        {
            waitForPostponedMessageSaves();
        }
    }

    /*
     * This method loops over all the PRQ messages and asks the delegator to recheck each one;
     * messages that fail the check are removed from the PRQ.
     */
    public final void recheckPendingReconnectGuars(){
    	// The PRQ is copied under the lock, then each message is rechecked without it, so
    	// delegator calls never run while holding m_syncObj. Each removal retakes the lock.
    	Iterator i;
    	synchronized(m_syncObj){
            if( m_outQueue.getPendingReconnectCount() == 0 )
                return;
    		ArrayList list = new ArrayList(m_outQueue.getPendingReconnectCount());
    		for( Iterator i1 = m_outQueue.getPendingReconnectGuars(); i1.hasNext(); ){
    			list.add( i1.next() );
    		}
    		i = list.iterator();
    	}
    	while( i.hasNext() ){
    		IMgram m = (IMgram) i.next();
	    	if( ! m_delegator.recheckRestoredMgram( m )  ){
	    		synchronized(m_syncObj){
	    		m_outQueue.removePendingReconnectGuar( m.getGuarenteedTrackingNum() );
	    		}
	    	}
    	}
    }
    public void waitToStartFinalRestore() throws InterruptedException
    {
        waitForPendingBeforeWaitQueueMessageSaves();
    }

    public void waitToStartFinalRemoteRestore() throws InterruptedException
    {
        synchronized (m_syncObj)
        {
            waitForPendingBeforeWaitQueueMessageSaves();
        }
    }
    
    /**
     * wait() releases m_syncObj. The loop re-tests the count because notifyAll also fires for
     * unrelated changes.
     */
    private void waitForPendingBeforeWaitQueueMessageSaves() throws InterruptedException
    {
        synchronized (m_syncObj)
        {
            while (m_msgSavesBeforeWaitQueueInProgress > 0)
            {
                m_syncObj.wait();
            }
        }
    }

    private void waitForPostponedMessageSaves() throws InterruptedException
    {
        synchronized (m_syncObj)
        {
            if (DEBUG_UNEXPECTED && m_msgPostponedSavesInProgress > 0) 
                debug("waitForPostponedMessageSaves: count= " + m_msgPostponedSavesInProgress + " cc= "  + m_delegator);
            while (m_msgPostponedSavesInProgress > 0)
            {
                m_syncObj.wait();
            }
        }
    }
    
    /*
     * This function does not grab the m_syncObj lock.
     */
    public synchronized long getPostponedMessageSaves()
    {
        return m_msgPostponedSavesInProgress;
    }
    
    /**
     * Both positions are reset and then moved to maxMessageId, keeping their post-reset seqno. For
     * example, 500 leaves both at id 500.
     */
    public void deletingAllMsgs(long maxMessageId)
    {
        // Record the highest deleted id and reset both restore positions past it.
        m_maxDeletedMsgId = maxMessageId;
        m_msgRestorePos.reset();
        m_remoteMsgRestorePos.reset();
        m_msgRestorePos.update(m_maxDeletedMsgId, m_msgRestorePos.getSeqno());
        m_remoteMsgRestorePos.update(m_maxDeletedMsgId, m_remoteMsgRestorePos.getSeqno());
    }
    
    /**
     * Get the highest message id that was passed to deletingAllMsgs().
     * @returns the high bound of the deleted messages or -1
     */
    public long maxDeletedMsgId()
    {
        return m_maxDeletedMsgId;
    }
    
    // Returns true if there has been a previous prepareToSend for this dispatchId.
    public boolean preparedToSend(long dispatchId)
    {
        return m_mergeTable.containsKey(dispatchId);
    }
    
    // Returns true if this is the first time prepareToSend was called for this dispatchId,
    // false otherwise.
    public final boolean prepareToSend(
        IMgram mg,
        Label label,
        boolean targeted,
        long dispatchId, 
        ISubject matchSubject)
    {
        ISubject subject = mg.getSubject();
        BaseClientContext.MergeScratchPad msp = (BaseClientContext.MergeScratchPad)m_mergeTable.get(dispatchId);
        boolean retval = true;
        boolean checkPermission = false;

        if(msp == null)
        {
            msp = new MergeScratchPad();
            retval = false;
            if (subject.isMultiSubject())
                msp.m_subjectFilter = new HashSet();
            checkPermission = Config.ENABLE_SECURITY;
        }
        else if( Config.ENABLE_SECURITY && subject.isMultiSubject() && (! msp.m_subjectFilter.contains(matchSubject)) ){
        	// must make sure there is permission to receive on this subject wrt this connection.
                checkPermission = true;
        }

        if (checkPermission)
        {
            Principal principal = null;
            // An interbroker client is authorized by its remote node's principal, and a missing
            // principal denies delivery.
            if (m_remoteNode != null)
            {
                principal = s_reg.getGSManager().getRemoteNodePrincipal(m_remoteNode);
                if (principal == null)
                {
                    return false;
                }
            }
            else
            {
                principal = m_secctx.getPrincipal();
                if (principal == null)
                {
                    Throwable t = new EAssertFailure("Null principal for client "  + m_secctx.getUid());
                    BrokerComponent.getComponentContext().logMessage(t, 1);
                    return false;
                }
            }
            
            // 2 = subscribe permission
            if (!Authorize.checkPermission(principal, matchSubject, 2))
            {
                if (DEBUG)
                    debug("Subscribe not allowed on: " + matchSubject);
                return false;
            }
        }
        
        // Merging only raises levels: guaranteed (2) over persistent (1) over non-persistent (0),
        // and non-stop once set stays set. For example, persistent, then guaranteed, then
        // non-persistent non-stop gives state 2 and non-stop 1.
        if (!retval)
        { 
            msp.m_nextMsgGuarState = label.isGuaranteed() ? 2 :
                                        (label.isPersistent() ? 1
                                            : 0);
            msp.m_nextMsgNonStop = label.isNonStop() ? 1 : 0;
            m_mergeTable.put(dispatchId, msp);
        }
        else
        { // Merge.
            if (msp.m_nextMsgNonStop == 0 && label.isNonStop())
                msp.m_nextMsgNonStop = 1;
            if (msp.m_nextMsgGuarState < 2 && label.isGuaranteed())
                msp.m_nextMsgGuarState = 2;
            if (msp.m_nextMsgGuarState == 0 && !label.isGuaranteed() && label.isPersistent())
                msp.m_nextMsgGuarState = 1;
        }
        // Recording the subject lets repeat matches on it skip the permission check.
        if (subject.isMultiSubject())
            msp.m_subjectFilter.add(matchSubject);
        return (!retval); // First time.
    }

    /**
     * The entry is removed here, so this succeeds once per dispatchId. The label comes from
     * s_mergeLabels[nonStop][guarState].
     */
    public final MergeScratchPad getMergeScratchPad(long dispatchId)
    {
        MergeScratchPad msp = (MergeScratchPad)(m_mergeTable.remove(dispatchId));
        if (msp != null)
        {
            msp.m_deliveryLabel = s_mergeLabels[msp.m_nextMsgNonStop][msp.m_nextMsgGuarState];
            return msp;
        }
        else
        {
            // This should not happen.
            throw new EAssertFailure(this + ": Merged delivery label not found!");
        }
    }


    
 // Merge scratch pad anchor entity
    final class MergeScratchPad
    {
        int m_nextMsgGuarState; // 0 - non-persistent; 1 - persistent; 2 - guaranteed
        int m_nextMsgNonStop; // 0 - false; 1 - true
        HashSet m_subjectFilter;
        Label m_deliveryLabel;
    }
    
    /**
     * Indexed [non-stop 0..1][guarantee state 0..2], matching the ranges of the MergeScratchPad
     * fields.
     */
    private static Label[][] s_mergeLabels = new Label[2][3];
    private static DebugObject m_Sonic00027420;
    private static boolean m_done;
    
    public ClientContextMgramQueue getOutQueue()
    {
        return m_outQueue;
    }
    
    public IMgram getPendingGuar(long tracking)
    {
        return m_outQueue.getPendingGuar(tracking);
    }
    
 // Process restored messages from the MsgRestorer.
    public boolean addRestoredMgram(IMgram m, boolean durableSMORestore,
    		boolean fromRemoteBroker) 
        throws EDuplicateKey, InterruptedException
    {
        IMgram mgToSend = m;  //Original msg, its header is re-MAC'd below.
        boolean fromdb = m.getBrokerHandle().isFromDB(); 

        // NOTE: remove the LBS wrapper for non-interbroker clients.
        if (!m_delegator.isInterbroker())
            m = MsgSaver.removeLBSWrapper(m);

        if (mgToSend.isSecure())
        {
            try
            {
            // re-MAC the header with the message key for messages read from the db
            if (SecurityLogic.isMKeyMacHeader(mgToSend.getSecurity()) && fromdb)
            	mgToSend.getBrokerHandle().macHeaderWithMessageKey(m_mp);
            }
            catch (ESecurityGeneralException e)
            {
                throw new EAssertFailure(
                		"Caught ESecurityGeneralException while remac'ing the header");
            }
        }
        boolean retval = addRestoredMgramInternal(mgToSend,durableSMORestore, fromRemoteBroker);

        informAgentSender(); 

        return retval;
    }
   
    /**
     * The proxy stays frozen for the whole restore and is unfrozen in finally, so early returns
     * and exceptions also unfreeze it. Space is awaited before m_syncObj is taken, and the state
     * is rechecked under the lock because it may have changed meanwhile.
     */
    private boolean addRestoredMgramInternal(IMgram msg, boolean durableSMORestore,
    		boolean fromRemoteBroker) throws EDuplicateKey, InterruptedException 
    {
        // Don't confirm restore until we have room to accept the message.
    	try{    	
	        if (m_delegator.getProxyingHandle() != null)
	        	m_delegator.getProxyingHandle().freezeProxy();
	        
	        if (!m_delegator.waitForRestoreSpace(msg))
	        {
	            return false;
	        }
            synchronized (m_syncObj)
            {
                if (!checkRestoringState())
                    return false;

                IXOnceHandle xoh = m_delegator.getXOnceHandle();
                boolean isDNR = false;
                if (xoh != null)
                    isDNR = xoh.isDNR(msg);
                if( DEBUG )
                    debug(this + ": Restoring " + msg.getGuarenteedTrackingNum() + " from db");
                boolean onlyReleaseRemoteMsgs = false;
                // In states 3 and 4, only PRQ messages from a remote broker are released.
                switch (m_state)
                {
                    case 3:
                    case 4:
                    {
                        onlyReleaseRemoteMsgs = true;
                        break;
                    }
                }
                // Don't add guaranteed msgs that are already in the PRQ
                if (!isDNR
                        && (!msg.isGuarenteed() 
                                || msg.getType() == 27
                                || (m_restoringOffloaded) 
                                || !releasePendingReconnectGuars(msg, onlyReleaseRemoteMsgs) 
                                ))
                {
                    // make the incoming guar msg a successor.
                    msg = m_delegator.getGuarDoubtManager().makeSuccessorClone(msg);
                    if (!sendRestored(msg))
                        return false;
                }
                if (DEBUG) debug("Restore updated durableSMORestore: " + durableSMORestore + 
                		"fromRemoteBroker: " + fromRemoteBroker + " msg.getID(): " + msg.getID());
                // The restore position advances even for messages that were not delivered (DNR,
                // acked or found in the PRQ), so a later restore resumes past them. Durable
                // restores from a remote broker keep a separate position.
                if (!m_restoringOffloaded)
                {
                    // Update restore position even if message is not being delivered.
                	if( durableSMORestore && fromRemoteBroker )
                	{
                		m_remoteMsgRestorePos.update(msg);
                	}
                	else
                	{
                		m_msgRestorePos.update(msg);
                	}
                }
            }
	    
    	}finally{
            if (m_delegator.getProxyingHandle() != null)
            	m_delegator.getProxyingHandle().unfreezeProxy();
    	}
        return true;
    }

    /**
     * The flag is cleared in finally, so an interrupt or a state change during the wait also
     * clears it. Returns false once restoring is no longer allowed.
     */
    public final boolean waitForRestoreSpace(IMgram m) throws InterruptedException
    {
        synchronized (m_syncObj)
        {
        	try{
	            while (!m_outQueue.hasRoomForMgram(m, m.getLimiterSize()))
	            {
	                if (!checkRestoringState())
	                    return false;
	                m_waitingForRestoreSpace = true;
	                m_syncObj.wait();
	            }
        	}finally{
        		m_waitingForRestoreSpace = false;
        	}
            return true;
        }
    }

    /**
     * An offloaded restore may run only in states 5 and 8; a normal restore runs in states 3 to 7.
     */
    public final boolean checkRestoringState()
    {
		if( m_restoringOffloaded)
		{
    		switch (m_state)
    		{
	    		case 5:
                case 8:
	    		{
	    			return true;
                }
    		}
    		return false;
		}
		else
		{
        switch (m_state)
        {
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            {
                return true;
            }
        }
        return false;
    }
    }
    
    /**
     * A full release empties the PRQ and re-enqueues every message as a successor. With
     * onlyFromRemote, the live PRQ is walked and non-remote messages stay. Duplicates are dropped
     * from the PRQ without being enqueued.
     */
    public void releasePendingReconnectGuars(boolean onlyFromRemote)
    {
        boolean releasedSome = false;
    	ICCGuarDoubtManager dm = m_delegator.getGuarDoubtManager();
    	
    	Iterator msgs = null;
    	if (!onlyFromRemote)
    		msgs = m_outQueue.clearPendingReconnectGuars().values().iterator();
    	else
    		msgs = m_outQueue.getPendingReconnectGuars();
        while(msgs.hasNext())
        {
        	IMgram m = (IMgram)msgs.next();
        	if (onlyFromRemote && !m.getBrokerHandle().isFromRemoteBroker())
        	{
        		if (DEBUG) debug(this + ": Skipping release of non remote message during full release: " + m.getGuarenteedTrackingNum());
        		continue;
        	}

        	try
        	{
                if (DEBUG)
                    debug(this + ":" + m.getGuarenteedTrackingNum() + " Released from PRQ"
                            + ", succ=" + m.isSuccessor());
        		m = dm.makeSuccessorClone(m);
        		m_outQueue.enqueueRestored(m);
        		releasedSome = true;
        	}
			catch(EDuplicateKey edk)
			{
				// do nothing, just don't release this one
			}
			msgs.remove();
		}
		if (releasedSome)
		{
		    informAgentSender();
		}
    }

    /**
     * Releases guaranteed messages at the PRQ if they are included in the 
     * maxTracking recovered batch.
     * 
     * @param msg the restored message whose tracking is the maxTracking
     * @param onlyFromRemote release only messages from a remote broker
     * @return <code>true</code> if the maxTracking was found in the prq
     */
    private boolean releasePendingReconnectGuars(IMgram msg, boolean onlyFromRemote)
    {
        long maxTracking = msg.getGuarenteedTrackingNum();
        boolean trackingFound = false;
        boolean restore = false;
     	ICCGuarDoubtManager dm = m_delegator.getGuarDoubtManager();
     	Iterator msgs = m_outQueue.getPendingReconnectGuars();
     	while(msgs.hasNext())
     	{
    		IMgram m = (IMgram)msgs.next();
        	// Stopping at the first larger tracking only works if the PRQ iterates in ascending
        	// tracking order.
        	if( m.getGuarenteedTrackingNum() > maxTracking )
        		break;

        	if (onlyFromRemote && !m.getBrokerHandle().isFromRemoteBroker())
        	{
        		if (DEBUG) debug(this + ": Skipping release of non remote message: " + m.getGuarenteedTrackingNum());
        		continue;
        	}
        	
        	int size = m.getLimiterSize();
        	int prio = m.getPriority();

            if (DEBUG) debug(this + ":" + m.getGuarenteedTrackingNum() + " Released from PRQ");
            restore = true;
            if (m.getType() != 27)
            {
                if (m.getGuarenteedTrackingNum() == maxTracking)
                {
                    trackingFound = true;
                }
            }
            else
            {
                /* check batch messages */
                long batchTracking = m.getGuarenteedTrackingNum();
                // A batch covers the trackings after its own number up to its number plus its
                // size. For example, a batch at 100 with size 5 covers 101..105. With maxTracking
                // 103 it counts as found but stays in the PRQ because it is not yet complete; with
                // 105 it is released.
                if (maxTracking > batchTracking && maxTracking <= (batchTracking + m.getBatchHandle().getBatchSize()) )
                {
                    trackingFound = true;
                    if (maxTracking < (batchTracking + m.getBatchHandle().getBatchSize()))
                    {
                        restore = false;
                    }
                }
            } 
            
            if (restore)
            {
                /* preventing logevent from being overriden */
                if( trackingFound && ( m.getType() != 27 ))
                {
                     msg.getBrokerHandle().setLogEvent(m.getBrokerHandle().getLogEvent());
                     m = msg;
                }
                m = dm.makeSuccessorClone(m);
                
                try{
                    if (!sendRestored(m))
                        return false;
                }
                catch(EDuplicateKey edk)
                {
                    // do nothing, just don't release this one
                }
                catch (InterruptedException ie)
                {
                    Thread.currentThread().interrupt();
                    return false;
                }
                // An EDuplicateKey still drops the entry and frees its PRQ space. An interrupt
                // re-sets the thread's interrupt flag and returns before the removal, leaving the
                // message in the PRQ.
                msgs.remove();
                m_outQueue.freePendingReconnectSpace(size, prio);
            }     
     	}
     	return trackingFound;
    }
    
    /**
     * An acknowledged guaranteed non-batch message counts as sent without being enqueued. A
     * message forwarded by the proxying handle is not enqueued locally. Returns false when
     * restoring is no longer allowed or the CWADS active broker is disconnecting.
     */
    private final boolean sendRestored(IMgram msg)
            throws EDuplicateKey, InterruptedException
    {
        // if the message was acked then return true
        if (msg.isGuarenteed() && msg.getType() != 27)
        {
            if (m_delegator.getGuarDoubtManager().
                    wasMessageAcknowledged(msg.getGuarenteedTrackingNum()))
                return true;
            if (msg.hasSubject() && msg.getSubject().isMultiSubject())
                m_delegator.getGuarDoubtManager().filterAckedSubjectTrackings(msg);
        }

        if(m_delegator.getProxyingHandle() == null ||
        		!m_delegator.getProxyingHandle().forwardRestored(msg))
        {
            if( DEBUG )
                debug("restored message " + msg.getGuarenteedTrackingNum());
        
            if (!checkRestoringState())
                return false;
        
            // check the status of the new CWADS broker.
            // if disconnected, stop enqueueing message to the ProxyQueue.
            
            if(m_delegator.getProxyingHandle() != null){
            	IClientContext proxy = m_delegator.getCWADSActiveBroker();
            	if(proxy != null && proxy.getProxyHandle() != null){
            		if(proxy.isDisconnecting() || !proxy.isConnected()){
            			return false;
            		}
            	}
            }

            m_outQueue.enqueueRestored(msg);
            
            informAgentSender(); 
            
            if (DEBUG) debug("\nCWADS_DEBUG --- " + getAppid() + " enqueued restored mgram ******* " + msg);
            	
        }
        // During the initial restore (state 6), restored messages are counted per subscriber for
        // publisher throttling when configured, including forwarded ones.
        if (!m_restoringOffloaded && Config.THROTTLE_PUBS_DURING_RESTORE && m_state == 6)
        {
            s_initRestoreFC.updateSubCount(m_delegator);
        }        
        return true;
    }
    
    /**
     * An IndexOutOfBoundsException from the delegator is logged, not propagated.
     */
    public final void acknowledge(IMgram ack) throws InterruptedException
    {
        try {
            m_delegator.acknowledge(ack.getAckHandle().getTrackingNumber(), false, ack, null);
        } catch (IndexOutOfBoundsException e) {
            BrokerComponent.getComponentContext().logMessage(m_delegator + prAccessor.getString("STR061"), e, 2);
        }
    }
    
    public IMgram getPendingQMessage(long tracking)
    {
        synchronized (m_syncObj)
        {
            return m_outQueue.getPendingQmsg(tracking);
        }
    }
    
    /**
     * Returns the delegator for -1 or this client's own id, and null when the id is not
     * registered.
     */
    public IClientContext redirectAckForward(long clientID)
    {
        // check for a valid (forwarding) redirection
        if (clientID == -1 ||     // if this is set, there's is no forwarding. Simply ack.
            m_id == clientID ) // check if we have a client that  that is different than self.
            return m_delegator;

        // now get the other client from the registrar
        IClientContext outClient = null;
        try {
            outClient = s_reg.getClient(clientID);
        } catch (EClientNotRegistered e) {
            return null;
        }
        
        return outClient;
    }

    public void txnAcknowledge(long tracking, IMgram ack) throws InterruptedException
    {
        m_delegator.acknowledge(tracking, true, ack, null);
    }

    /*
     * Maps a new tracking number to the mgram tracking used for legacy subject acks.
     */
    public void addLegacySubjectAckMapping(long newTracking, long mgramTracking)
	    {
	    	if (DEBUG) debug(m_secctx.getAppid() + ":Adding Legacy Subject Ack: " + newTracking + " -> " + mgramTracking);
	    	m_legacySubjectTrackingMap.put(newTracking, new Long(mgramTracking));
	    }
	    
	    /**
	     * An empty map is replaced by the given table itself. Otherwise the entries are merged,
	     * with the given values overwriting equal keys. Waiters on the rebuild flag are woken.
	     */
	    public void setLegacySubjectAckMappings(LongHashTable mappings)
	 	{
	 		synchronized(m_syncObj)
	 		{
	 			if (m_legacySubjectTrackingMap.isEmpty())
	 			{
	 				m_legacySubjectTrackingMap = mappings;
	 				if (DEBUG) debug("Retrieved " + m_legacySubjectTrackingMap.size() + " mt trackings");
	 			}
	 			else
	 			{
	 				Enumeration e = mappings.keys();
	 				while(e.hasMoreElements())
	 				{
	 					Long key = (Long)e.nextElement();
	 					Long value = (Long)mappings.get(key.longValue());
	 					
	 					m_legacySubjectTrackingMap.put(key.longValue(), value);
	 				}
	 				if (DEBUG) debug("Joined legacy subject trackings " + m_legacySubjectTrackingMap.size() + " mt trackings");
	 			}
	 			
	 			m_rebuildSubjectAckMapOnResume=false;
	 			m_syncObj.notifyAll();
	 		}
	 	}
    private IMessageProtection m_mp;
    
    IClientContext m_delegator;

	protected static AgentRegistrar s_reg;
	private static InitRestoreFlowController s_initRestoreFC;
    protected volatile int m_state;
    private MsgRestorer m_msgRestorer;
    private MsgRestorePos m_msgRestorePos;
    protected int m_msgSavesInProgress; // count of msgs in the save flow
    private int m_msgSavesBeforeWaitQueueInProgress; // count of msgs in the save flow at the time the client is moving to the normal queue.
    private long m_maxSeqNoSavedBeforeWaitQueue = -1; // highest sequence number of msgs that were saved before we moved to the final queue
    protected int m_msgPostponedSavesInProgress;
    protected int m_msgSavesForRemoteBrokerInProgress; // count of msgs in the save flow for interbroker.
    private MsgRestorePos m_remoteMsgRestorePos;
    protected ClientContextMgramQueue m_outQueue;

    long m_id;
	protected ClientSecurityContext m_secctx;
    // Merge table.
    private LongHashTable m_mergeTable = new LongHashTable(10);
    // Remote node if this is an interbroker client, null otherwise.
    private String m_remoteNode = null;
    
    private volatile long m_maxDeletedMsgId = -1;
    private boolean m_restoringOffloaded = false;
    
    // true if waiting for more restore messages.
    private boolean m_waitingForRestoreSpace = false;
    
    // Legacy subject tracking -> mgram tracking map used for subject acks.
    private LongHashTable m_legacySubjectTrackingMap = new LongHashTable();
    private boolean m_rebuildSubjectAckMapOnResume = false;
    

    // Object for all thread sync in ClientCtxs
    protected final Object m_syncObj;
    
}
