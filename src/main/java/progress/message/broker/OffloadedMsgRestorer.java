/*
 * Runs a per-client thread that hands offloaded messages back to its client context. threadMain
 * waits for queued offloaded entries, then doRestore dequeues each one and takes the message from
 * the MsgSaver or, when the saver returns none, reads it from the broker database, adds it to the
 * client context and deletes stored copies of non-guaranteed messages. The cancel, exit, completed
 * and interruptable flags are shared with cancelRestoreAndWait under this object's monitor:
 * another thread cancels, interrupts only inside interruptable sections, and waits for the current
 * restore to finish. A static helper builds flow-to-disk notifications for a client context.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Iterator;

import progress.message.client.EGeneralException;
import progress.message.client.EUnsupportedMgramException;
import progress.message.db.EDatabaseException;
import progress.message.msg.IMgram;
import progress.message.util.server.EpochClock;
import progress.message.zclient.DebugThread;
import progress.message.zclient.ISubject;
import progress.message.zclient.SessionConfig;

public class OffloadedMsgRestorer extends DebugThread
{	
    private IClientContext       m_cc        = null;    //reference to the cc that we represent
    private MsgSaver             m_saver     = null;    //reference to the saver to delete the restored msgs
    /**
     * Set by cancelRestoreAndWait; threadMain clears it before waiting again, and
     * isRestoreCancelled also reports true while the broker is exiting.
     */
    private boolean                     m_restoreCancelled      = false;
    //m_restoreCompleted is initially true; it is set to false when a restore is started.
    private boolean                     m_restoreCompleted      = true;
    private BrokerDatabase              m_brokerDB              = null;
    /**
     * True only inside sections where cancelRestoreAndWait may interrupt this thread; changed only
     * under the monitor, so an interrupt is only sent while it is true, and makeUninterruptable
     * clears any left pending.
     */
    private boolean                     m_interruptable         = false;
    /**
     * Set by cancelRestoreAndWait(true); once set, threadMain returns at its next check instead of
     * waiting for more work.
     */
    private boolean                     m_exit                  = false;
    /**
     * Idle wait passed to waitForOffloadedMsgs; when that reports no work, threadMain returns and
     * the thread ends.
     */
    private int     idleTimeout                                 = 60000;

    //cancels the current restore and waits until it has completed
    synchronized void cancelRestoreAndWait(boolean exit)
		throws InterruptedException
	{
		if (DEBUG) debug("cancelRestoreAndWait called: "
								+ "exit = " + exit 
								+ ", m_restoreCompleted = " + m_restoreCompleted
								+ ",  m_interruptable " + m_interruptable);
        // The flags are set before the interrupt so the restorer sees the cancellation once it
        // wakes.
        m_restoreCancelled = true;
        m_exit = exit;
        if (m_interruptable)
            interrupt();        
        // wait releases the monitor so threadMain can enter its synchronized blocks and set
        // m_restoreCompleted; the 60000 ms timeout rechecks the condition, and the isAlive test
        // stops waiting once the thread has ended.
        while (!m_restoreCompleted && isAlive())
            wait(60000);
        if (DEBUG) debug("Leaving cancelRestoreAndWait: m_restoreCompleted = " 
        								+ m_restoreCompleted);
    }
    
    public synchronized boolean isRestorerExiting()
    {
    	return m_exit;
    }
    
    private synchronized void makeInterruptable()
    {
        m_interruptable = true;
    }
    
    private synchronized boolean makeUninterruptable()
    {
        m_interruptable = false;
        // Thread.interrupted clears the current thread's interrupt status, so an interrupt sent
        // during an interruptable section does not reach later work; callers ignore the returned
        // value.
        return interrupted();
    }
    
    private synchronized boolean isRestoreCancelled()
    {
	if (DEBUG && (Broker.exiting || m_restoreCancelled))
	    debug("Broker exiting=true; restoreCancelled= " + m_restoreCancelled );
	// A broker shutdown counts as a cancellation for every check made during a restore.
	return (m_restoreCancelled || Broker.exiting);
    }
    
    //constructor for the object
    OffloadedMsgRestorer(IClientContext cc, MsgSaver saver)
    {
        // The thread name carries the client's uid and appid.
        super("OffloadedMsgRestorer " + cc.getUid() + "/" + cc.getAppid());
        m_cc = cc;
        m_saver = saver;
        m_brokerDB = AgentRegistrar.getAgentRegistrar().getBrokerDatabase();
    }
      
    //acknowledges a restored msg, i.e. deletes from persistent storage
    private void acknowledge(long tracking, int size, boolean notify, boolean syncPersist)
      {
		if (DEBUG) debug("restored offloaded message acknowledged");
		m_saver.deleteMsg(m_cc, tracking, size, notify, syncPersist);
      }

    
    public void threadMain()
    {
        if (DEBUG) debug("Started OffloadedMsgRestorer thread");
        // Each pass waits for work and then runs one doRestore; the loop also ends on broker exit
        // or an exit request.
        while (!Broker.exiting && !isRestorerExiting())
        {
            try
            {
                try
                {
					try
					{
						// Only the wait for work may be interrupted; the finally makes the thread
						// uninterruptable again whether the wait returns or throws.
						makeInterruptable();
						synchronized (this)
						{
							// Checked under the monitor so an exit requested just before the wait
							// is seen.
							if (Broker.exiting || isRestorerExiting())
							{
								if (DEBUG) debug("Returning: Broker.exiting = " + Broker.exiting 
														+ ", m_exit = " + isRestorerExiting());
								return;
							}	
						}
						// False means no offloaded entries arrived within idleTimeout; the thread
						// then ends rather than staying idle.
						boolean hasMoreWork = m_cc.waitForOffloadedMsgs(idleTimeout);
						if (!hasMoreWork)
						{
						    if (DEBUG)debug("No more work (idle timeout) - returning");
						    return;
						}
					}
					finally
					{
						makeUninterruptable();
					}
					synchronized (this)
					{
						if (Broker.exiting || isRestorerExiting())
						{
							if (DEBUG) debug("Returning after wait: Broker.exiting = " + Broker.exiting 
																	+ ", m_exit = " + isRestorerExiting());
							return;
						}
						// A cancellation that arrived during the wait has no restore to stop, so
						// it is cleared and the loop waits again; the outer finally still marks
						// the restore complete.
						if (m_restoreCancelled)
						{
							m_restoreCancelled = false;
                            if (DEBUG) debug ("Current restore canceled - going to wait for more work");							
							continue;
						}
						else
						{
							// Marks a restore as in progress so cancelRestoreAndWait blocks until
							// doRestore returns; notifyAll wakes waiters to recheck.
							m_restoreCompleted = false;
							m_restoreCancelled = false;		
							notifyAll();
						}
					}
					
					doRestore();
                }
                catch (InterruptedException iex)
                {
                    if (DEBUG) debug("threadMain: caught InterruptedException");
					// An interrupt ends the thread only when exit was requested; otherwise the
					// loop goes back to waiting.
					if (Broker.exiting || isRestorerExiting())
					{
						if (DEBUG) debug("Returning after interrupt: Broker.exiting = " + Broker.exiting 
												+ ", m_exit = " + isRestorerExiting());
						return;
					}
                }
            }
			finally
			{
				synchronized (this)
				{
					// Runs on every pass, including continue and return, so a caller blocked in
					// cancelRestoreAndWait is released.
					m_restoreCompleted = true;
					notifyAll();
				}
			}
        }
		if (DEBUG) debug("Returning from threadMain: Broker.exiting = " + Broker.exiting
								+ ", m_exit = " + isRestorerExiting());
    }
	
	//processmessage returns true if restore is cancelled or false otherwise.
	private boolean processMessage (	IMgram m, 
										long tracking, 
										int trackedSize,
										OffloadedPubSubMessage offloadedMsg,
										boolean fromDB)
		throws EDatabaseException, EGeneralException, InterruptedException, InterruptedIOException
	{		
		//m == null means, msg not from gmsaver				
		if (m == null)
		{
			//check if the message is in persistent storage
			m = m_brokerDB.getOffloadedMgram(tracking, m_cc.getId());
			// The database read may take time, so cancellation is checked after it; true tells the
			// caller to stop.
			if (isRestoreCancelled())
			    return true;
													
			// No stored copy for this tracking number: the entry is skipped rather than treated as
			// a cancellation.
			if (m == null)
				return false;
				
			m.getBrokerHandle().setTrackedSize(trackedSize);
				
			if (!(m_cc.isGroupSubscription()))
				m.setSuccessor(false);				
				
			m.getBrokerHandle().setFromDB(true);
				
			if (GroupSubscriptionClientContext.s_limitClusterHops)
				m.getBrokerHandle().setSenderID(offloadedMsg.getSenderID());
				
			// Flags a disagreement between the stored message's guaranteed flag and the offloaded
			// entry's, e.g. a guaranteed mgram recorded in a non-guaranteed entry.
			if (m.isGuarenteed())
			{
				if (!(offloadedMsg.isGuaranteed()))
					m.getBrokerHandle().setGuarFormatIncorrect(true);
			} 
			else 
			{
				if (offloadedMsg.isGuaranteed())
					m.getBrokerHandle().setGuarFormatIncorrect(true);						
			}
				//If a message from the DB has expired, then we want to delete it and not deliver it
			if (m.isTTE() && m.getTTE() <= EpochClock.getTime())
			{
				// The handle was marked as from the database above, so the expired message is
				// deleted, persisted synchronously when guaranteed, and false lets the caller move
				// on without delivering it.
				if (m.getBrokerHandle().isFromDB()) 
					acknowledge(tracking, m.getBrokerHandle().getTrackedSize(), false, m.isGuarenteed());								
				return false;
			}
		}
		if (DEBUG) debug("restoring offloaded message " + tracking + ", fromDB = " + fromDB);
		
			//The thread is interruptable while the message is acknowledged and handed
			//off to the client context, and uninterruptable again afterwards.
		
		try
		{
			makeInterruptable();
				//If the message is not guaranteed, we acknowledge and delete it here.
			if (!offloadedMsg.isGuaranteed() && fromDB && !isRestoreCancelled())
			{
            	// For a batch, each sub-message is deleted under its own database tracking number
            	// and tracked size rather than the batch's.
            	if (m.getType() != 27)  //not a batch
            	{
					acknowledge(tracking, m.getBrokerHandle().getTrackedSize(),false,false);
            	}
            	else
            	{
            		for (Iterator iter = (m.getBatchHandle()).getBatchIterator(); iter.hasNext();)
            		{
            			IMgram subMgram = (IMgram) iter.next();
						acknowledge(subMgram.getBrokerHandle().getDbTracking(), subMgram.getBrokerHandle().getTrackedSize(),false,false); 
            		}
            	}
			}
			//add the message to the client context
			if (isRestoreCancelled() || !(m_cc.addRestoredMgram(m, false, false)))
				return true;
			else
				return false;
		} 
		finally
		{
			// Also discards a pending interrupt, so it cannot disturb the caller's later steps.
			makeUninterruptable();
		}		
	}
	
	//processOffloadedMsg returns true if restore is cancelled or false otherwise.
	private boolean processOffloadedMsg(	OffloadedPubSubMessage offloadedMsg,
												long tracking,
												IMgram m,
												boolean fromDB,
												boolean fromGMSM,
												boolean loopInd,
												boolean isBatchWithNoTrkNums)
		throws EDatabaseException, EGeneralException, InterruptedException, InterruptedIOException
	{
		boolean loop = true;
		int i = 0;
		int trkSize;
		
		while (loop)
		{
			// Batch entries carry one tracked size per sub-message, indexed by i; single entries
			// carry one size.
			if (offloadedMsg.getBatchSize() > 1)
			{
				trkSize = offloadedMsg.getTrackedSizes()[i];
			}
			else
			{
				trkSize = offloadedMsg.getTrackedSize();
			}
			
			// Starts true so an exception from processMessage is handled like a cancellation in
			// the finally.
			boolean cancelled = true;
			try
			{
				cancelled = processMessage(m, tracking, trkSize, offloadedMsg, fromDB);
			}
			finally
			{
				// Because this finally returns, an exception from processMessage is discarded and
				// doRestore receives true.
				if (cancelled)
				{
					// Only a guaranteed message that came from the saver, not the database, is
					// handed back: notifySave is called and the message is saved again.
					if (fromGMSM && offloadedMsg.isGuaranteed())
					{
						if (!fromDB)
						{
							m_cc.notifySave(m,true);
							m_saver.save(m, m_cc,m.isSuccessor(),false, true);
						}
					}
					return true;
				}
			}
			
			//check to see if there are more batch submsgs                 
			if (loopInd)
			{
				// i walks the sub-messages and the loop stops when it reaches the batch size, e.g.
				// size 3 processes i = 0, 1 and 2.
				i = i + 1;
		        if (i < offloadedMsg.getBatchSize())
		        {
	        		// New-format batches use consecutive tracking numbers kept to 48 bits, so
	        		// 0xffffffffffff is followed by 0; old-format batches read each number from
	        		// the array.
	        		if (isBatchWithNoTrkNums)
						tracking = ++tracking & 0xffffffffffffL;
					else					
						tracking = offloadedMsg.getTrackingNums()[i];
		        }
		        else
		        {	
		        	loop = false;
		        }
			}
			else
			{
				loop = false;
			}
		}
		// Reached only when every message of the entry was processed without cancellation.
		return false;
	}

	private void doRestore()
	{
		OffloadedPubSubMessage offloadedMsg = null;
		IMgram m = null;		
		long tracking = -1;
		boolean fromGMSM = false;						
		boolean fromDB = false;		
		boolean cancelled = false;
		
		if (DEBUG) debug("Entered doRestore");
		try
		{
			// Returning here still runs the finally, which clears the restoring flag.
			if (isRestoreCancelled())
				return;
			m_cc.setRestoringOffloaded(true);
				//RestoringOffloaded stays set until all of the messages on the queue have been processed.
			while (	(!isRestoreCancelled()) && 
						(!cancelled) && 
						(offloadedMsg = m_cc.dequeueOffloaded()) != null)
			{
				fromDB = false;
				cancelled = true;
				try
				{
					tracking = offloadedMsg.getTracking();
					// A null result means the saver returned nothing for this op index, so the
					// message will be read from the broker database by tracking number.
					m = m_saver.retrieveMessageForRecipient(offloadedMsg.getMsgSaverOpIndx(), m_cc);
					
					if (m == null)
					{
						fromGMSM = false;
						fromDB = true;
					} 
					else 
					{
						fromGMSM = true;
		                if (m.getType() != 27)  //not a batch
		            	{
							fromDB = m.getBrokerHandle().isFromDB();
		            	}
		            	else
                        {
                        	// For a batch, the first sub-message decides fromDB; an empty batch
                        	// leaves it false.
                        	Iterator iter = (m.getBatchHandle()).getBatchIterator();
                            if (iter.hasNext()) 
                            {
                                IMgram firstSubMgram = (IMgram)iter.next();
                               	fromDB = firstSubMgram.getBrokerHandle().isFromDB();
                            } 
                        }
					}	
							
					boolean loopInd = false;
					boolean isBatchWithNoTrkNums = true;				
						//boolean loopInd: False indicates we have only one message to process.
						//True indicates that this is a batched message and we process all the sub messages.
						//boolean isBatchWithNoTrkNums: Message is in the new format, and each sub message has a consecutive tracking number.
					if (m == null && offloadedMsg.getBatchSize() > 1)
					{
						// Only batches read from the database are walked one sub-message at a
						// time; a batch from the saver is handed over whole.
						loopInd = true;
						if (offloadedMsg.getTrackingNums() == null)
						{
								//batch msg in new format
							isBatchWithNoTrkNums = true;
						}
						else
						{		
								//batch msg in old format
							isBatchWithNoTrkNums = false;
							// Old-format batches start from the first listed tracking number
							// instead of the entry's own.
							tracking = offloadedMsg.getTrackingNums()[0];	
						}							
					}							

					// True ends the while loop, leaving any later entries in the queue.
					cancelled = processOffloadedMsg(offloadedMsg, tracking, m, fromDB, fromGMSM,
												loopInd, isBatchWithNoTrkNums);
				}
				finally
				{
					// Runs on every exit from the try, so the entry's size is taken off the
					// flow-to-disk memory total even when processing throws.
					int size = m_cc.completeOffloadedMessageRestore(offloadedMsg);
					FlowToDiskMemoryManager.getFlowToDiskMemoryManager().updateMemorySize(-size, null, null);
				}
			}
			
			// The database is marked empty only when the queue drained with no cancellation.
			if (!isRestoreCancelled() && !cancelled)
			{
				m_cc.setMsgsInDb(false);
			}
		}
		catch (InterruptedException ioex)
		{
            // An interrupt ends the restore without logging.
            return;
		}
		catch (InterruptedIOException ioex)
		{
            return;
		}
		catch (EDatabaseException e)
		{
			// Database errors are not logged while the broker is exiting.
			if (!Broker.exiting)
				BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR220") + 
					m_cc.getUid() + "/" + m_cc.getAppid() + ": " + e.getMessage(),e,2);			
			return;
		}
		catch (EGeneralException e)
		{
			BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR220") + 
					m_cc.getUid() + "/" + m_cc.getAppid() + ": " + e.getMessage(),e,2);
			return;
		}
		catch (EUnsupportedMgramException e)
		{
			BrokerComponent.getComponentContext().logMessage(e,1);
			return;
		}		
		finally
		{
			// Cleared on every exit path, including the early return and every caught exception.
			m_cc.setRestoringOffloaded(false);
		}
	}
	
	static void sendFlowToDiskStateChangeNotification(
		IClientContext cc,
		boolean ftdStarted)
	{
		String appid = cc.getAppid();	
		String connectID = null;
		String user = cc.getUid();
		String durableClientID = null;
		String durableSubscriptionName = null;
	
			// System subjects in the cc subscriptions are skipped here.
		Enumeration subscribedSubjects=cc.getSubscriptions().keys();
		StringBuffer buf = new StringBuffer();
		// Joins non-system subjects with commas and no trailing separator, e.g. subjects a and b
		// plus a system subject give "a,b" in the enumeration's order.
		boolean firstSubject=true;
		while (subscribedSubjects.hasMoreElements())
		{
			ISubject subject=(ISubject)subscribedSubjects.nextElement();
			if (!(SessionConfig.isSystemSubject(subject)))
			{
				if (firstSubject)
				{
					firstSubject = false;
				}
				else
				{
					buf.append(',');
				}
				buf.append(subject.getSubjectString());						
			}
		}
		String topic = buf.toString();	
		
		// Durable contexts derive all three IDs from the appid through DurableSubscriptionUtil;
		// each null becomes an empty string before sending.
		if (cc.isDurable())
		{
			connectID = DurableSubscriptionUtil.getConnectID(appid,cc);
			durableClientID = DurableSubscriptionUtil.getJMSClientID(appid);
			durableSubscriptionName = DurableSubscriptionUtil.getSubscriptionName(appid);
			
			if (connectID == null)
				connectID = "";
			if (durableClientID == null)
				durableClientID = "";
			if (durableSubscriptionName == null)
				durableSubscriptionName = "";
		}
		else
		{
			// Non-durable contexts send only a connect ID, with empty client ID and subscription
			// name.
			try
			{
				connectID = SessionConfig.getConnectIDFromSubscriberAppid(appid);	
			}
			catch (IllegalArgumentException iae)
			{
				// the appid does not have the expected form; fall back to the appid itself
				connectID = appid;
			}

			durableClientID = "";
			durableSubscriptionName = "";

			if (connectID == null)
				connectID = "";
		}
		
		BrokerManagementNotificationsHelper.sendFlowToDiskNotification(
			connectID,
			user,
			durableClientID,
			durableSubscriptionName,
			topic,
			ftdStarted);
	}	
}
