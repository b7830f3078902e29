package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Hashtable;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.ISubjectFilter;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.xonce.IXOnceHandle;

/**
 * Most work is routed through m_delegator. m_syncObj guards the legacy tracking map, the
 * connection and the ping state.
 */
public class BaseClientContext extends DebugObject implements IClientContext
{
	IClientContext m_delegator;
	protected static AgentRegistrar s_reg;
	protected volatile int m_state;
	protected ClientContextMgramQueue m_outQueue;

	long m_id;
	private volatile short m_ackMode = -1;

	private GroupSubscriptionClientContext m_groupSubCC = null;

	private LongHashTable m_legacySubjectTrackingMap = new LongHashTable();
	private boolean m_rebuildSubjectAckMapOnResume = false;
	protected final Object m_syncObj;

	public void convertLegacySubjectAck(IMgram ack) throws InterruptedException
	{
		long clientID = -1;
		long tracking = ack.getAckHandle().getTrackingNumber();
		if (ack != null)
			clientID = ack.getAckHandle().getClientID();
		
		
		// An ack naming another client id is processed by that client's context, except for group
		// subscriptions. If the owner is no longer registered, the conversion is silently dropped.
		if ((clientID != -1) && (m_id != clientID) && 
			!(m_delegator.isGroupSubscription()) ) 
		{
			try
			{
				if ((debugFlags & 0x100) != 0)
					debug("Redirecting ack conversion for " + tracking +
						" to ClientContext " + clientID);

				IClientContext cc = s_reg.getClient(clientID);
				cc.convertLegacySubjectAck(ack);
			}
			catch(EClientNotRegistered ecnr)
			{
			}
			return;
		}
		
		synchronized(m_syncObj)
		{
			if(m_rebuildSubjectAckMapOnResume)
			{
				// Loops rather than waiting once, so spurious wakeups are tolerated. Whoever
				// clears m_rebuildSubjectAckMapOnResume must notify on m_syncObj, or conversions
				// block here indefinitely.
				while(m_rebuildSubjectAckMapOnResume)
				{
					if(DEBUG)
						debug("Waiting for legacy subject retrieval");
					m_syncObj.wait();
				}
			}
			
			// An empty map means there is nothing to convert, and the ack passes through
			// unchanged.
			if(m_legacySubjectTrackingMap.isEmpty())
				return;
			
			// Removed rather than read, so each recorded mapping converts at most one ack.
			Long realTracking = (Long)m_legacySubjectTrackingMap.remove(tracking);
			long subjectTracking = -1;
			if(realTracking != null)
			{
				// Worked example: if the map holds 1000 under key 1003, subjectTracking is 3, and
				// the ack is rewritten to tracking 1000 with subject tracking 3 (narrowed to
				// short). A missing entry, or a difference of zero or less, leaves the ack
				// untouched.
				subjectTracking = tracking-realTracking;
			}
			if(subjectTracking > 0)
			{
				if(DEBUG)
					debug(getAppid() + ": Found bc subject tracking trk: " + realTracking + " sTrk: " + subjectTracking);
				
				if(ack != null)
				{
					ack.getAckHandle().setSubjectTracking((short)subjectTracking);
					ack.setType((byte) 36);
					tracking = realTracking;
					ack.getAckHandle().setTrackingNumber(tracking);					
				}
			}
		}
	}
	
	public final void acknowledge(long tracking, boolean txnCommit, IMgram ack, IMgram ackedMgram) 
		throws InterruptedException
	{
		long clientID = -1;
		if (ack != null)
			clientID = ack.getAckHandle().getClientID();
		
		
		// Same redirection as in convertLegacySubjectAck. Here an unregistered owner still gets
		// the ack-ack sent, so the sender is not left waiting.
		if ((clientID != -1) && (m_id != clientID) && 
			!(m_delegator.isGroupSubscription()) ) 
		{
			try
			{
				if ((debugFlags & 0x100) != 0)
					debug("Redirecting ack for " + tracking +
						" to ClientContext " + clientID);

				IClientContext cc = s_reg.getClient(clientID);
				cc.acknowledge(tracking, txnCommit, ack, ackedMgram);
			}
			catch(EClientNotRegistered ecnr)
			{

				// Also send ackack to receipient
				m_delegator.sendAckAck(ack);
			}
			return;
		}

		// An ack arriving after unregistration is logged as an assertion failure and otherwise
		// ignored.
		if(m_state == -1)
		{
			Throwable t = new EAssertFailure(m_delegator + ": acknowledge of msg " +
				tracking + " while unregistered");
			BrokerComponent.getComponentContext().
				logMessage(t, 1);
			return;
		}

		// Ack-acks are claimed first. The three handlers short-circuit, so at most one of them
		// processes a given tracking number.
		if(handleAckAck(ack, tracking))
			return; // AckAck has been received and processed.  Nothing more to do.

		if (ack != null && ack.getType() == 14)
		{
			m_delegator.acknowledgeQueue(tracking, txnCommit, ack);
			return;
		}

		GroupSubscriptionClientContext groupcc = null ;
		if(m_delegator.isInterbroker())
		{
			// Looked up before the ack is processed. A non-null result makes the group context's
			// restore threads get notified once handleNormalAck returns.
			groupcc = m_outQueue.getGroupSubGuarPendingCC(tracking);
		}
	
		if(ackedMgram == null)
		{
			if(ack != null && ack.getAckHandle().isSubjectAck())
			{
				// Assume all subject acknowledgements referface to its owning ClientContext.
				synchronized(m_delegator.getSyncObj())
				{
					// May be a load balanced message
					ackedMgram = m_delegator.getPendingGuar(tracking);
					// Lookup order: own pending guaranteed messages, then the group
					// subscription's, then the out queue. The out queue is tried only for sessions
					// older than version 28.
					if(ackedMgram == null && m_delegator.isGroupSubscriptionMember())
					{
						ackedMgram = m_delegator.getGroupSubscriptionCC().getPendingGuar(tracking);
					}
				   	if(ackedMgram == null && getClientSessionVer() < 28)
				   	{
					 	ackedMgram = m_outQueue.getPendingGuar(tracking);
					}
					
	
    
				   	if(ackedMgram != null)
				  	{
						// Clean up subject tracking
						LongHashTable sfTable = ackedMgram.getBrokerHandle().getSubjectFilters();
						synchronized (sfTable )
						{
							ISubjectFilter sf = (ISubjectFilter)sfTable.get(m_delegator.getSubjectFilterId());
				
							if (sf != null)
							{
								sf.removeTrackingNum(ackedMgram.getSubject(),
									ack.getAckHandle().getSubjectTracking());
							   // The real ack is taken only when the last subject tracking number
							   // for this filter is removed. Until then the message stays pending.
							   // When it happens, the filter entry is dropped and the ack's
							   // subject tracking is reset to -1.
							   if(sf.filterSize() == 0)
				   			{
								if(DEBUG)
									debug(getAppid()+": Swapping subject ack for real ack " + tracking + " sTrk: " + ack.getAckHandle().getSubjectTracking());
								m_delegator.removeMsgPendingAck(tracking);
								sfTable.remove(m_delegator.getSubjectFilterId());
							   	ack.getAckHandle().setSubjectTracking((short)-1);
				   			}

							}
							else
							{
								//The binding has already been removed.  Assume
								//that we've received all ack's and just remove from pending.
								
								m_delegator.removeMsgPendingAck(tracking);

							}
						}

					}
				}
			}
			else
			{
				synchronized(m_delegator.getSyncObj())
				{
					// Non-subject acks drop the pending entry in a single step under the
					// delegator's lock.
					ackedMgram = m_delegator.removeMsgPendingAck(tracking);
				}
			}
		}
		m_delegator.handleNormalAck(tracking, txnCommit, ack, ackedMgram);
		
		// This is a load balanced message...need to notify threads that are waiting to restore
		if(groupcc != null)
		{
			 groupcc.notifyGroupRestoreThreads();
		}

	}
	
	public void handleNewPreviousBrokerNotification(long senderID) {
		
	}
	
	public void handleRemoteRestoreDone(){}
	/**
	 * Receipt of a queue ack-ack
	 *
	 * @param ack original acknowledgement
	 * @param tracking tracking number of the AckAck
	 * @return true if the ack-ack has been handled
	 */
	private boolean handleAckAck(IMgram ack, long tracking) {

		if(ack == null) {
			if(m_delegator.handleGuarQAckAck(tracking) ||
			   m_delegator.handleGuarAckAck(tracking) ||
			   m_delegator.handleXOReplyAck(tracking))
				return true;
		}
		else {
			switch(ack.getType()) {
				case 3:
				case 14:
					if(m_delegator.handleGuarQAckAck(tracking) ||
					   m_delegator.handleGuarAckAck(tracking) ||
					   m_delegator.handleXOReplyAck(tracking))
						return true;
			}
		}
		return false;
	}
   
	/**
	 * A normal ack (not a queue-ack)
	 * Remove from the receipient message incoming queue, and
	 * record state for event logging
	 * @param tracking
	 * @param txnCommit
	 * @param ack
	 * @param ackedMgram
	 */
	public final void handleNormalAck(long tracking, boolean txnCommit, IMgram ack, IMgram ackedMgram)
	{	
		// First, take care of group subscription
		if(m_delegator.isGroupSubscriptionMember())
		{
			// If acking a group subscription, check for ack'ing other members
			m_groupSubCC.handleNormalAck(tracking, txnCommit, ack, ackedMgram);
			// Group members hand the whole ack to the group context. The doubt manager is told
			// without a flush, and the rest of this method is skipped.
			m_delegator.getGuarDoubtManager().msgAcknowledged(tracking, false);
			return;
		}

		// Check if a wrapped load balanced message was acked.
		// This can happen when we ack a message after a session resume
		if(m_delegator.isInterbroker() && GroupSubscriptions.isLBSWrappedMessage(ackedMgram))
		{
			m_outQueue.removeInDoubtXOGroupSend(ackedMgram.getGuarenteedTrackingNum());
			long id = ackedMgram.getBrokerHandle().getGroupSubscriptionCC();
			// With no group context id recorded, the wrapper is replaced by its first wrapped
			// message. The from-DB flag is copied over so the persistence checks below still see
			// where the wrapper was stored.
			if(id != -1)
			{
				try{
					IClientContext groupcc = (IClientContext)s_reg.getClient(id);
					if (groupcc instanceof GroupSubscriptionClientContext)
					{
						// Only a guaranteed wrapped message is acknowledged on the group context.
						// In either case, processing continues below with the original wrapper.
						IMgram wrappedMgram = (IMgram)(ackedMgram.getOperationHandle().getMgramList().get(0));
						if (wrappedMgram.isGuarenteed())
						{
							groupcc.removeMsgPendingAck(wrappedMgram.getGuarenteedTrackingNum());
							groupcc.handleNormalAck(wrappedMgram.getGuarenteedTrackingNum(), txnCommit, ack, wrappedMgram);

							m_delegator.getGuarDoubtManager().msgAcknowledged(tracking, false);
						}
					}
				}catch(EClientNotRegistered ecnr)
				{
				}
			}
			else
			{
				IMgram wrappedMgram = (IMgram)(ackedMgram.getOperationHandle().getMgramList().get(0));
				wrappedMgram.getBrokerHandle().setFromDB(ackedMgram.getBrokerHandle().isFromDB());
				ackedMgram = wrappedMgram;
				m_delegator.removeLBSWrapperInfo(ackedMgram.getGuarenteedTrackingNum());
			}
		}

		ClientAckEvt ackevt = null;
		AgentGuarMsgTracker tracker = null;
		boolean subjectAck = (ack != null && ack.getAckHandle().isSubjectAck());
		short subjectTracking = -1; 
		if(subjectAck)
		{
			subjectTracking = ack.getAckHandle().getSubjectTracking(); 
		}
		if(DEBUG)
			debug("Received ack for tracking # " + tracking + ", subjectAckTrk: " + subjectAck);

		if(ackedMgram != null)  // guaranteed messages only
		{
			// Check where the message was persisted
			boolean fromDb = ackedMgram.getBrokerHandle().isFromDB();
			boolean fromLog = ackedMgram.getBrokerHandle().isFromLog();

			// The message counts as persisted when it came from the DB or log, or when it is JMS
			// persistent and either not non-persistent-replicated or the broker is REPLICATED.
			boolean persisted = (fromDb || fromLog ||
					             (ackedMgram.isJMSPersistent() && (!ackedMgram.isNonPersistentReplicated() || Config.REPLICATED)));	

			if(!subjectAck) 
			{
				// If an XA is being committed, the message can be removed from in-doubt
				m_delegator.getGuarDoubtManager().removeMessageInDoubt(tracking);
			}

			// Flush is required when the message is persisted, when this is a group subscription,
			// or for a non-transacted ack in an ack mode other than 3.
			if(fromDb || fromLog) 
			{  
				// Message was persisted in db or log
				// Even if it was removed from the db, but a DeleteEvt has not yet been flushed
				// to the log, you still need to do one here

				boolean flush = persisted || m_delegator.isGroupSubscription() ||
						(!txnCommit && ack != null && m_ackMode != 3);
				
				if(!subjectAck)
				{
					m_delegator.getGuarDoubtManager().msgAcknowledged(tracking, flush);
				}
				else
				{
					m_delegator.getGuarDoubtManager().msgSubjectAcked(tracking, ack.getAckHandle().getSubjectTracking());

				}
			
				// Type 27 messages are deleted by mgram. All others are deleted by tracking number
				// and tracked size.
				if(ackedMgram.getType() != 27)
				{
					s_reg.getMsgSaver().deleteMsg(m_delegator, tracking,
						ackedMgram.getBrokerHandle().getTrackedSize(), flush, true, subjectAck, subjectTracking);
				}	
				else
				{
					
					s_reg.getMsgSaver().deleteMsg(m_delegator, ackedMgram, flush, true);
				}

				if(fromLog) 
				{
					try
					{
					   tracker = AgentGuarMsgTracker.getTracker(tracking); // must remove, not peek
					}
					catch (ETrackingNumNotFound enot) {}
				}
				
			}
			else	// Live message
			{   
				if(DEBUG) debug("acknowledging live message " + tracking);
				tracker = AgentGuarMsgTracker.getTrackerIfExists(tracking);
				if(tracker == null && DEBUG)
				{
					debug("tracker " + tracking + " not found");
				} 
			}
			// Only persisted messages and group subscriptions get a log event. Otherwise, a
			// guaranteed ack is answered directly with an ack-ack to its sender.
			if (persisted)
			{
				ackevt = new ClientAckEvt(m_id, tracking, ack,
							(fromDb||fromLog));
			}
			else if (m_delegator.isGroupSubscription())
			{
				ackevt = new ClientAckEvt(m_id, tracking, ack,
					(fromDb||fromLog));
			}
			else if (ack != null && ack.isGuarenteed())
			{
				try
				{
					IClientContext cc = s_reg.getClient(ack.getBrokerHandle().getSenderID());
					cc.sendAckAck(ack);
				}
				catch(EClientNotRegistered ecnr)
				{
				if(DEBUG)
						SessionConfig.logMessage(ecnr, SessionConfig.getLevelWarning());
				}
			}
		}
		else if (txnCommit)  // happens when you abort after in-doubt
		{
			// also happens if you had an otherwise identical message in doubt 
			// that does not have the same destination

			// we need to flush the ack, whether an evt was added
			// or not, because if we leave the ack to be flushed by
			// the next flush cycle, there is no guarantee that a) it won't 
			// accidentally not get flushed with the same timer tick as the 
			// acknowledged XAPreparedEvt from that in-doubt message (timer algorith 
			// not that sophisticated) and b) due to the flush algorithm, even if 
			// they do accidentally get flushed in the same tick, the order that they 
			// get recorded is undefined 

			if(!subjectAck)
				m_delegator.getGuarDoubtManager().msgAcknowledged(tracking, true);
			else
				m_delegator.getGuarDoubtManager().msgSubjectAcked(tracking, ack.getAckHandle().getSubjectTracking());
			// job here is to make sure that no other guaranteed
			// acknowledgement occurs so that Session.recover() can
			// replay all unacknowledged guaranteed messages
			
			s_reg.getMsgSaver().deleteMsg(m_delegator, tracking, -1 /* notTracked */, true, true,
				subjectAck, subjectTracking);

			ackevt = new ClientAckEvt(m_id, tracking, ack, true);
		}
		else
		{
			if(DEBUG)
				debug("acknowledged message " + tracking + 
					  " not in pending queue and not in a transaction.");
			ackevt = new ClientAckEvt(m_id, tracking, ack, true);

			if(!subjectAck)
				m_delegator.getGuarDoubtManager().msgAcknowledged(tracking, true);
			else
				m_delegator.getGuarDoubtManager().msgSubjectAcked(tracking, ack.getAckHandle().getSubjectTracking());
			
			// At this point, we conclude that the message was not tracked,
			// because the DeleteEvt has been processed.  However, the tracker
			// may not yet be deleted, so be sure to check.
			try
			{
				tracker = AgentGuarMsgTracker.getTracker(tracking);
			}
			catch(ETrackingNumNotFound etnf)
			{	
			}

			s_reg.getMsgSaver().deleteMsg(m_delegator, tracking, -1, true, true, subjectAck, subjectTracking);

		}
		if(ackevt != null && m_delegator.isGroupSubscription())
		{
			// For group subscriptions, delete notification is requested only when the event
			// carries no delete of its own.
			ackevt.setNotifyDelete(!ackevt.hasDelete());
		}

		// We must be able to ignore an acknowledgement from a duplicate in-doubt delivery
		// This will cause a "not found" tracker to be returned. This is normal in this
		// case.
		// If there are still more outstanding acknowledgements, the tracker is not
		// deleted and won't have any events put in for it.

		if (tracker != null && !tracker.msgAcknowledged(m_delegator, subjectAck) && ackevt != null)
		{
			// A false return means other acknowledgements for this tracker are still outstanding.
			// The event is completed locally through onFlush and dropped instead of being logged.
			ackevt.onFlush();
			ackevt = null;
		}
		if(ackevt != null)
		{
			if (ackedMgram != null)
			{
				ackevt.setReplicateOnly(ackedMgram.isNonPersistentReplicated());
			}
			else
			{
				if (tracker != null)
					ackevt.setReplicateOnly(tracker.isReplicateOnly());
			}
			// This will force the immediate recording of this
			// acknowledgement. Whether it will actually be flushed
			// depends on flush timer settings.
			boolean flush = (!txnCommit && ack != null && ack.isGuarenteed());
			boolean logHP = (tracker != null &&
                             (tracker.getEvent().removedFromLog() ||	tracker.getEvent().isLogged()));
			if (flush && logHP)
			{
				s_reg.getLogManager().addHighPriorityEvt(ackevt, true);
			}
			else
				s_reg.getLogManager().addEvent(ackevt, flush);
		}
	}

	/**
	 * Handle an normal acknowledge when in JMS acknowledge mode
	 *
	 * @param tracking
	 * @param txnCommit
	 * @param ack
	 * @return
	 * @throws InterruptedException
	 */
	public IMgram acknowledgeQueue(long tracking, boolean txnCommit, IMgram ack)
		throws InterruptedException
	{
		// The queue state manager is informed before any lookup, including on the error-code
		// paths.
		s_reg.getQMsgStateMgr().msgAcknowledged(tracking);
		IMgram m = null;
		if(!txnCommit)
		{
			if(DEBUG)
				debug(m_delegator + " Live acknowledge for " + tracking);
			// processed moved outside synchronized block not to block 
			// other client operations

			// the ack error describes the status of qmsg on client side:
			// received / received but maxed redeliver / received but exceptioned
			synchronized (m_delegator.getSyncObj())
			{
				// The pending queue is checked first, then the XOnce in-doubt set. m stays null if
				// neither holds the tracking number.
				m = m_outQueue.removePendingQmsg(tracking);
			}
			

			if (m == null)
			{
				IXOnceHandle xoh = m_delegator.getXOnceHandle();
				if (xoh != null)
				{
					m = xoh.removeInDoubtQMsg(tracking);
				}
			}
			// The ack must be non-null on this path. Error codes -41, -16 and -7 hand the message
			// to processUndelivered and return null, skipping tracker and delete handling. For
			// -41, the explanation text is attached only when the message was found.
			int status = ack.getAckHandle().getErr();
			switch (status)
			{
				case -41:
					// processUndelivered do:
					// -> queue undelivered msg into internal DMQ, from which it may end up in
					//   a client-visible DMQ or have a destination JMSDestination removed. 
					// -> undeleteMsg
					if(m != null)
					{
						//send delivery limit exceeded notification after ACK
						Hashtable<String,String> errorInfo = new Hashtable<String,String>();
						String msg = 
							prAccessor.getString("MAX_DELIVERY_LIMIT_CLIENT_DMQ_EXPLAIN");
						errorInfo.put("JMS_SonicMQ_undeliveredExplanationText", msg);
						s_reg.getQueueProc().processUndelivered(m, 28, true, errorInfo);
					}
					return null;
				case -16:
					s_reg.getQueueProc().processUndelivered(m, 9, true);
					return null;
				case -7:
					s_reg.getQueueProc().processUndelivered(m, 19, true);
					return null;
			}
			AgentQueueMsgTracker tracker = null;
			// A found non-persistent message skips the tracker lookup. An unknown message is
			// treated as persistent.
			if (m==null /* tracker safe removal*/ || m.isJMSPersistent()) 
				tracker = AgentQueueMsgTracker.getTracker(tracking);/*may be removed*/
		
			if(tracker != null)
			{
               
				if((debugFlags & 0x100) != 0) {
					debug(m_delegator + " Found message tracker for " + tracking);
				}

				tracker.acknowledged(ack, ack.isGuarenteed());
                
			}
			else
			{
                if(((debugFlags & 0x100) != 0)) {
                	debug("Tracker not found "+tracking);
				}
				
                if (ack!=null && ack.isGuarenteed())
                {
					// reply to possible synchronous QReceive's _REPLY_TO
					try
					{
						IClientContext cc = s_reg.getClient(ack.getBrokerHandle().getSenderID());
						cc.sendAckAck(ack);
					}
					catch(EClientNotRegistered ecnr)
					{ /* not registered */ }
                }
                // Deletion happens when the message is unknown or was stored, or requested to be
                // stored, in the DB.
                if (m == null || m.getBrokerHandle().isFromDB() || m.getBrokerHandle().isDBSaveRequested()) {
                		s_reg.getQueueMsgSaver().deleteMsg(tracking, (m==null || m.isJMSPersistent()) );
                }
			}
		}
		else
		{
			if((debugFlags & 0x100) != 0) {
				debug(m_delegator + " Commiting acknowledgement for " + tracking);
			}
			
			synchronized(m_syncObj)
			{
				m = m_outQueue.removePendingQmsg(tracking);
			}

			if (m == null)
			{
				IXOnceHandle xoh = m_delegator.getXOnceHandle();
				if (xoh != null)
				{
					m = xoh.removeInDoubtQMsg(tracking);
				}
			}
            AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(tracking);
			if(tracker != null)
			{
                if((debugFlags & 0x100) != 0) {
					debug(m_delegator + " Found message tracker for " + tracking);
				}
				tracker.acknowledged(ack, ack.isGuarenteed());
			}
			else
			{
                if((debugFlags & 0x100) != 0) {
                	debug(m_delegator + " Tracker not found " + tracking);
                }

                s_reg.getQueueMsgSaver().deleteMsg(tracking, (m==null || m.isJMSPersistent()));
                
                // Non-persistent messages get no ack event. A synchronous guaranteed ack is
                // answered here with a fresh ack built from the ack's own tracking number and
                // channel.
                if(m != null && !m.isJMSPersistent()) 
                {
                	// Non-persistent queue messages do not have tracked size
                	
					if((debugFlags & 0x100) != 0)
		  				debug(m_delegator + " Ack for " + tracking + " NON_PERSISTENT message");
					
					if(ack.isGuarenteed() && !ack.getBrokerHandle().isAckNoReply())
					{
						// If it was a synchronous ack, need to reply to it
						
						if((debugFlags & 0x100) != 0)
							debug(m_delegator + " Ack " + ack.getGuarenteedTrackingNum() + " for " + tracking + 
								" is synchronous, replying to " + ack.getAckHandle().getClientID());
							
						try
						{
							IClientContext cc = s_reg.getClient(ack.getBrokerHandle().getSenderID());

							IMgram ackAck = MgramFactory.getMgramFactory().buildAck(
								ack.getGuarenteedTrackingNum(), (short)0, ack.getChannel());
							cc.sendThrough(ackAck);
						}
						catch(EClientNotRegistered ecnr)
						{
							// The sender is now unregistered
						}
					}
		
					
				}
				else
	            {
					// Persistent or unknown messages are recorded as a queue ack event, added
					// without forcing a flush.
					QueueMsgAckedEvt evt = new QueueMsgAckedEvt(tracking, ack, m==null || m.isJMSPersistent());
					evt.setReplicateOnly(m!=null && m.isNonPersistentReplicated());
					s_reg.getLogManager().addEvent(evt, false);
				}
			}
		}
		// Returns the removed message, or null when it was found in neither place or an error code
		// was handled.
		return m;
	}

	public void sendSecurityError(int errorCode)
	{
		m_delegator.sendThrough(MgramFactory.getMgramFactory().buildErrorMgram(errorCode, 0, null, getChannel()));
	}

	public boolean isAdminGroup()
	{
		return true;
	}

	/**
	 *	connection watchdog for client and admin clients
     *
	 */

	AgentConnection m_connection;
	private boolean m_pinging;

	public void pingIfIdle(long preemptingRootId) throws InterruptedException
	{
		boolean fatal = false;

		AgentSender sender = null;
		AgentListener listener = null;

		AgentConnection connection = null;

		synchronized(m_syncObj)
		{
			boolean badConnection = false;

			connection = m_connection;
			// A connection with a null connection, sender or listener is never pinged. An
			// assertion is logged only if the delegator still reports itself actively connected.
			if (connection == null)
			{ // destroyed
				badConnection = true;
			}
			else
			{
				sender = connection.getAgentSender(); // can't ping
				listener = connection.getAgentListener(); // no response for PONG

				if (sender == null || listener == null)
				{
					badConnection = true;
				}
			} // connected
			

			if (badConnection)
			{
			   if (m_delegator.isActivelyConnected())
			   {
					// assert failure
					Config.logMessage("Assertion failure pinging client: "
						+ s_reg.getClientFullName(this)
						+ ": invalid connection for state: " + m_state
						+ " connection: " + connection
						+ " sender: " + sender + " listener: " + listener,
						2);
				}
				return; // this connection can't be pinged
			} // if

			boolean senderIsAlive = sender.isAlive();

			if (DEBUG_UNEXPECTED && m_outQueue.isMgramAvailable())
			{
				debug("pingIfIdle for "+s_reg.getClientFullName(m_delegator)+" ping with non empty outqueue");
			}
			IMgram pingRequest = MgramFactory.getMgramFactory().buildPingRequest(new byte[0],
				m_delegator.getChannel()); // transport specific information in PING

			// Set before sending and read under m_syncObj. The PONG path has to clear m_pinging
			// and notify m_syncObj; otherwise this loop runs until the timeout.
			m_pinging = true; // prepare for synchronous wait for PONG

			// A live sender queues the ping through the delegator. A dead sender gets it pushed
			// directly, and any failure there marks the connection fatal.
			if (senderIsAlive)
			{
				m_delegator.sendThrough(pingRequest);
				// if transport ring overflow will be handled like any other message to be processed ASAP
				// on failure to send PING will close the connection and release its locals. Client would
				// have to renenegotiate the connection if any.
			}
			else
			{ // sender is dead can't push PING in
				try
				{
					// will go direct

					sender.sendThrough(pingRequest);
				}
				catch (IOException ioe)
				{ // sender is no longer responsive force destroy the connection
					fatal = true;
				}
				catch (ClassCastException cce )
				{
					if( DEBUG_UNEXPECTED)
					{
						//FATAL unexpected (out of order message (internal error))
						Config.logMessage(cce, 2);
					}

					fatal = true;
				}
				catch (NullPointerException npe )
				{
					// should never be here
					if( DEBUG_UNEXPECTED)
					{
						Config.logMessage(npe, 2);
					}

					fatal = true;
				}
				catch (RuntimeException re)
				{
					// from client context processing
					Config.logMessage(re, 1);
					fatal = true;
				}
			}

			// Timeout rule: 0 fails at once, a positive value counts down in milliseconds, and a
			// negative value waits without limit. For example, with 30000 and an unrelated notify
			// after 12000 ms, timeLeft becomes 18000 and the wait resumes.
			int timeLeft = Config.CONNECT_PING_TIMEOUT; // in milliseconds

			// Leaving because the delegator is no longer actively connected is not fatal. Only a
			// send failure, a zero timeout or an expired timer with m_pinging still set is fatal.
			while (!fatal && (m_pinging && m_delegator.isActivelyConnected()))
			{ // WAIT FOR SYNCHRONOUS PONG
				if (timeLeft == 0)
				{ // timeout
					fatal = true;
					continue;
				}

				if (timeLeft > 0)
				{
					// since wait time could be interrupted at any moment, e.g. by pong
					// wait time should reduce the tear down timer
					long currentTime = System.currentTimeMillis();
					// will continue waiting until connection dropped i.e. or until ping has expired preemptively
					// when new connection comes in while we are waiting for a response.

					m_syncObj.wait(timeLeft); // wait for PONG or preemption

					currentTime = System.currentTimeMillis() - currentTime;
					timeLeft = (int) (timeLeft - currentTime);

					// Elapsed time is subtracted after every wakeup, so repeated notifies cannot
					// extend the total wait beyond the timeout.
					if (m_pinging && timeLeft <= 0)
						fatal = true;
				}
				else
				{
					// a negative timeout means waiting without limit
					try
					{
						m_syncObj.wait();
						// will continue waiting until connection dropped
					}
					catch (InterruptedException ie)
					{
						throw ie; 
					}
				}
			} // while
		} // sync


		// Logging and fatalError run outside the lock. fatal can only be true after the null
		// checks above, so listener is non-null here.
		if (!fatal) return;

		// If we have a client session, include the client identification in the event log
		String connectId = null;
		String userId = null;
		String ipAddress = null;		
		ClientSecurityContext csc = (connection==null? null : connection.getSecurityContext(0));
		if (csc != null)
		{
			connectId = csc.getAppid();
			if (connectId != null && connectId.endsWith("$CONNECTION$"))
			{
				// endsWith guarantees the last occurrence is the suffix, so "app$CONNECTION$"
				// becomes "app".
				connectId = connectId.substring(0,connectId.lastIndexOf("$CONNECTION$"));
			}
			if (csc.getPrincipal() != null) userId = csc.getPrincipal().getName();
			ipAddress = csc.getClientIPAddress();
		}

		// Order matches the message placeholders: timeout, connect id, user id and IP address. Any
		// of the last three is null when there is no security context.
		Object[] args = {Integer.toString(Config.CONNECT_PING_TIMEOUT),connectId,userId,ipAddress};
		BrokerComponent.logMessage(MessageFormat.format(prAccessor.getString
				("DISCONNECTING_UNRESPONSIVE_DUPLICATE_CONNECTION"),args),BrokerComponent.getLevelWarning());		
		// close down the connection by marking transport dead

		listener.fatalError(null);

	}


}
