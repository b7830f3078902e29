/*
 * Restores a client context's undelivered messages from the broker database on a restore thread,
 * in batched queries. threadMain runs the phases in order: optionally an initial and a final
 * remote phase, then an initial and a final local phase, each through doDurableOrderedRestore or
 * doRestore. Between phases it waits on the client context and reports the reached positions to
 * it. Both restore loops skip back-to-back repeated sequence numbers, advance the shared restore
 * positions and hand each message to the client context. Cancellation is a flag checked
 * throughout; cancelRestore also calls shutdown, but only while the thread is outside database
 * work and the end-of-restore steps, which QueryCancelCheck and the finally blocks switch on and
 * off.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.InterruptedIOException;
import java.util.Date;
import java.util.List;

import progress.message.client.EGeneralException;
import progress.message.client.EUnsupportedMgramException;
import progress.message.db.EDatabaseException;
import progress.message.dbq.IQueryCancelCheck;
import progress.message.msg.IMgram;
import progress.message.util.EDuplicateKey;
import progress.message.zclient.SessionConfig;

/**
 * Potentially long running restore methods
 */
final class MsgRestorerBase extends MsgRestorer
{
    /**
     * Client context whose messages are restored; every phase reads from it, waits on it and
     * reports completion to it.
     */
    private IClientContext m_cc;
    /**
     * Sequence number of the last local message handled, -1 before any; a message whose sequence
     * number equals it is skipped, so only back-to-back repeats are caught.
     */
    private long           m_lastsn     = -1;
    /**
     * Set by cancelRestore and not reset anywhere in this class; isRestoreCancelled combines it
     * with Broker.exiting.
     */
    private boolean        m_restoreCancelled;
    /**
     * Set when threadMain, on a restoring broker, decides to disconnect the client after the
     * remote phases; read through isDisconnecting.
     */
    private boolean        m_disconnecting;
    /**
     * When non-null after the initial local restore, threadMain flushes the saver and clears the
     * subscription's unfiltered status before reporting initialRestoreComplete.
     */
    private BrokerSubscription m_selectorSub = null;
    private BrokerSubscription m_filterSub = null;
	/**
	 * Local resume position; each restored or skipped local message advances it, the queries read
	 * it and the completion callbacks receive it.
	 */
	private MsgRestorePos m_msgRestorePos;
	/**
	 * Chooses doDurableOrderedRestore instead of doRestore for the two local phases.
	 */
	private boolean m_durableSMORestore;
    /**
     * When true, threadMain runs the initial and final remote phases before the local ones.
     */
    private boolean m_doRemoteRestorePhases;
    /**
     * Decides whether threadMain returns after the remote phases (true) or waits for the remote
     * restore to finish and then runs the local phases (false).
     */
    private boolean m_isRestoringBroker;
    /**
     * True only during the remote phases; it is passed to the durable query and decides which
     * position and last-seqno pair messageSkipped advances.
     */
    private boolean m_restoringRemoteMsgOnly;
	/**
	 * Remote resume position; it is the constructor's remoteStartPos object itself, so advancing
	 * it also changes the caller's object.
	 */
	private MsgRestorePos m_remoteMsgRestorePos;
	/**
	 * Counterpart of m_lastsn for messages that came from the remote broker.
	 */
	private long m_lastsnRemote = -1;
    /**
     * Upper bound for the restore queries; threadMain resets it to -1 right before each completion
     * callback so a bound set for one phase does not carry into the next.
     */
    private long         m_maxDBSequenceNumber = -1;

	
    /**
     * Sets the max DB sequence number used to bound the restore queries.
     * @param maxDBSequenceNumber max sequence number
     */
    void setMaxDBSequenceNumber(long maxDBSequenceNumber) {
        // Debug flag 64 gates the verbose restore tracing throughout this class.
        if (checkDebugFlags(64)) {
            debug("Setting m_maxDBSequenceNumber to " + maxDBSequenceNumber);
        }
        this.m_maxDBSequenceNumber = maxDBSequenceNumber;
    }
    
    /**
     * @return the  m_maxDBSequenceNumber, -1 if not set
     */
    long getMaxDBSequenceNumber() {
        return this.m_maxDBSequenceNumber;
    }
	
   
    
    /**
     * True only while cancelRestore may shut the thread down; it starts false and is switched off
     * during database work and the end-of-restore steps.
     */
    private boolean m_interruptable = false;

    /**
     * Gives other code access to the client context this restorer works for.
     */
    IClientContext getCC()      { return m_cc; }
    
    
    /**
	 * Records a message that was skipped during restore.
	 */
	void messageSkipped(long msgid, long seqno)
	{
		// Whichever phase is running, the skipped message still moves that phase's position and
		// last sequence number forward, so a later query resumes past it and a next message with
		// the same sequence number is treated as a repeat.
		if (!m_restoringRemoteMsgOnly) { //Restoring this box, so keep the local msg counter going
				
			if (DEBUG) debug("messageSkipped: this seqno " + seqno + ", this msgId= " + msgid + " ,lastsn = " + m_lastsn + ", pos= " + m_msgRestorePos); 
			m_lastsn = seqno;
			m_msgRestorePos.update(msgid, seqno);
		} else {
			if (DEBUG) debug("messageSkipped: this seqno " + seqno + ", this msgId= " + msgid + " ,lastsnRemote = " + m_lastsnRemote + ", Remotepos= " + m_remoteMsgRestorePos); 
			m_lastsnRemote = seqno;
			m_remoteMsgRestorePos.update(msgid, seqno);
		}
		
	}
    
    /**
     * Synchronized with makeInterruptible and makeUninterruptible, so shutdown is called only if
     * the thread is outside database work at this moment; otherwise the flag alone stops the
     * restore at its next isRestoreCancelled check.
     */
    synchronized void cancelRestore()
    {
        if (DEBUG) debug("cancelRestore called");
        
        m_restoreCancelled = true;
        if (m_interruptable)
        {
            shutdown();
        }
    }
    
    final synchronized boolean isDisconnecting()
    {
    	return m_disconnecting;
    }
    
    /**
     * Called when a database operation ends and after the end-of-restore steps, allowing
     * cancelRestore to shut the thread down again.
     */
    private synchronized void makeInterruptible()
    {
        m_interruptable = true;
    }
    
    /**
     * Blocks shutdown by cancelRestore until makeInterruptible runs; the shown callers ignore the
     * returned interrupted() result.
     */
    private synchronized boolean makeUninterruptible()
    {
        m_interruptable = false;
        return interrupted();
    }
    
    
    /**
     * Broker.exiting makes every running restore behave as cancelled even though cancelRestore was
     * never called.
     */
    synchronized boolean isRestoreCancelled()
    {
        if (checkDebugFlags(64) && Broker.exiting )
            debug("Broker exiting=true; restoreCancelled= " + m_restoreCancelled);
        
        return m_restoreCancelled || Broker.exiting;
    }
    
    
    /**
     * Construct a message restorer.
     * 
     * @param cc the client context whose messages are restored
     */
    MsgRestorerBase(IClientContext cc, MsgRestorePos startPos, boolean durableSMO, boolean doRemoteRestorePhases, boolean isRestoringBroker, MsgRestorePos remoteStartPos)
    {
        super(cc);
        // The local position is a new object seeded from startPos, while remoteStartPos is stored
        // as passed, so remote progress is written into the caller's object.
        m_msgRestorePos = new MsgRestorePos();
        m_msgRestorePos.update(startPos);
        m_durableSMORestore = durableSMO;
        m_doRemoteRestorePhases = doRemoteRestorePhases;
        m_isRestoringBroker = isRestoringBroker;
        m_remoteMsgRestorePos = remoteStartPos;
        m_cc = cc;
    }
    
    /**
     * main method for restore thread
     */
    public void threadMain()
    {
        // Filled from finalRemoteRestoreComplete and used only on a restoring broker to decide
        // whether the client is disconnected.
        boolean disconnect = false;
        
        try
        {
            // Both steps run before any message is read; the finally at the end of the inner try
            // clears the snapshot however the restore ends.
            m_cc.joinInDoubtTxns();

            m_cc.getGuarDoubtManager().takeAcknowledgeSnapshot();

            try
            {
                if (DEBUG) debug(" starting restore: " + new Date() + " m_cc.getId(): " + m_cc.getId() + " m_doRemoteRestorePhases: " + m_doRemoteRestorePhases + " m_isRestoringBroker: " + m_isRestoringBroker);

                if (DEBUG) debug("Config.RESTORE_MSGS_COUNT= " + Config.RESTORE_MSGS_COUNT);
                if (DEBUG) debug("Config.THROTTLE_PUBS_DURING_RESTORE= " + Config.THROTTLE_PUBS_DURING_RESTORE);

                // Batch size for the initial phases; the final phases pass 0 instead, which makes
                // their query loop stop after a single query.
                final int restoreMsgsCount = Config.RESTORE_MSGS_COUNT;
                if (DEBUG) debug("restoreMsgsCount " + restoreMsgsCount);
                
                boolean continueRestore = false;

                // When already cancelled the wait is skipped and the phases below run on, each
                // returning early at its first cancellation check.
                if (!isRestoreCancelled()) { //Cancelled, so don't block just proceed as if waited
                    m_cc.waitToStartRestore();
                }
                
                if (m_doRemoteRestorePhases) {
            		if (DEBUG) debug("MsgRestorerBase doing remote restore phases");
            		// From here on doDurableOrderedRestore asks the database for remote messages
            		// and messageSkipped advances the remote position.
            		m_restoringRemoteMsgOnly = true;
            		if (m_isRestoringBroker) {
            			
            		}
            		
                    if (DEBUG) debug("Starting INIT_REMOTE_RESTORE...." + new Date());
                    try { //try block for finally
                        // Reset so logRestoreEvtIfNeeded sends beginRestore on the first non-empty
                        // batch of this group, and the finally below sends endRestore only if that
                        // happened.
                        m_needEndEvt = false;
                        // The initial remote phase passes 0 as the count, so the batch loop stops
                        // after a single query.
                        continueRestore = doDurableOrderedRestore(0);
                        if (!continueRestore)
                        {
                            if (DEBUG) debug("initial remote restore aborted");
                            return;
                        }
                        // Bound cleared before reporting, so the final remote phase is not limited
                        // by the value used in the initial one.
                        m_maxDBSequenceNumber = -1;
                        m_cc.initialRemoteRestoreComplete(m_remoteMsgRestorePos);
                        if (DEBUG) debug("INIT_REMOTE_RESTORE Complete; m_remoteMsgRestorePos= " + m_remoteMsgRestorePos + " " + (new Date()));
                        if (DEBUG) debug("waiting for saves to complete ");
                        if (!isRestoreCancelled()) { //Cancelled, so don't block just proceed as if waited
                    		// Blocks until the client context allows the final remote phase; a
                    		// cancelled restore proceeds without waiting.
                    		m_cc.waitToStartFinalRemoteRestore();
                    	}
                        if (DEBUG) debug("Starting FINAL_REMOTE_RESTORE...." + new Date());
                        continueRestore = doDurableOrderedRestore(0);
                        if (!continueRestore) {
                            if (DEBUG) debug("final remote restore aborted");
                            return;
                        } 
                    } finally {
                        // Runs even when a phase aborts or returns early; uninterruptible so
                        // cancelRestore cannot shut the thread down while redeliveries are synced
                        // and endRestore is sent, and the 500 ms sleep happens only when messages
                        // came from the database, giving them time to be delivered first.
                        if (m_needEndEvt) {
                            makeUninterruptible();
                            try {
                                if (m_cc.getGuarDoubtManager().getRestoredFromDbCount() > 0) { 
                                    //Give the messages restored from the DB a short time to be delivered.
                                    Thread.currentThread().sleep(500); //Sleep for a short time
                                }
                                //Sync the client with the guardoubt and then trigger the msg redelivery
                                m_cc.getGuarDoubtManager().syncRedeliveries();
                                s_msgRestoreMgr.endRestore(m_cc.getId()); //Server has resync'd the client so trigger the redelivery piece
                            } finally {
                                makeInterruptible();
                            }
                        }
                    }
                    
                    // When cancelled, the completion callback is skipped and disconnect stays
                    // false, so no disconnect follows.
                    if (!isRestoreCancelled()) { //Cancelled, so don't call 
                        m_maxDBSequenceNumber = -1;
                        disconnect = m_cc.finalRemoteRestoreComplete(m_remoteMsgRestorePos);
                    }
                    
            		if (m_isRestoringBroker) {
                		
                		// Disconnects only when the client context asked for it and is not already
                		// disconnecting; m_disconnecting is set even if the restore was cancelled
                		// meanwhile.
                		if (disconnect && !m_cc.isDisconnecting()) { //If not already disconnecting
	        		    	m_disconnecting = true;
                    	    if (!isRestoreCancelled()) { //Not already cancelled
	                		    // prepareDisconnect is called before disconnect;
	                		    // EClientNotRegistered means the client is already gone and is
	                		    // ignored.
	                		    try {
	            		    		if (DEBUG) debug("MsgRestorerBase disconnecting m_cc.getId(): " + m_cc.getId() + " on restoring broker after remote restore phases"); 
	                				AgentRegistrar.getAgentRegistrar().prepareDisconnect(m_cc.getId()); 
		                       		AgentRegistrar.getAgentRegistrar().disconnect(m_cc.getId(),true);
	                		    } catch (EClientNotRegistered ecnr) {} // ignore
                    	    }
                		}
            			// The local phases, which normally remove the context from initial-restore
            			// flow control, do not run on this path, so it is removed here before
            			// returning.
            			s_initRestoreFC.removeCC(m_cc);
                		if (DEBUG) debug("Restoring broker exiting msgrestorer from remote restore phases");
                		return; // RESTORING Broker done with restore.
            		} else { // ACTIVE Broker.  
                		if (DEBUG) debug("Active broker continuing msgrestorer after remote restore phases. Now waiting for remote restore done ");
                        // On the active broker the local phases start only after the remote
                        // restore is done, unless the restore is cancelled.
                        if (!isRestoreCancelled()) { //Cancelled, so don't block just proceed as if waited
                    		m_cc.waitForRemoteRestoreDone();
                    	}
                		// Now carry on and do the normal restore
            		}
                	
                	
                }
                // Do the normal restore 
                m_restoringRemoteMsgOnly = false;
                
                if (DEBUG) debug("Starting INIT_RESTORE....m_durableSMORestore: " + m_durableSMORestore + " "  + (new Date()));
                // INITIAL RESTORE
                try
                {
                    m_needEndEvt = false;
                    if (m_durableSMORestore) {
                    	// The initial local phase reads in batches of restoreMsgsCount until a
                    	// short batch or a null result.
                    	continueRestore = doDurableOrderedRestore(restoreMsgsCount);
                    } else {
                    	continueRestore = doRestore(restoreMsgsCount);
                    }
                    
                    // With throttling on, flow control for this client ends right after the
                    // initial query loop, whether it finished or aborted.
                    if (Config.THROTTLE_PUBS_DURING_RESTORE)
                    {
                        s_initRestoreFC.removeCC(m_cc);
                    }

                    if (!continueRestore)
                    {
                        if (DEBUG) debug("initial restore aborted");
                        return;
                    }
                    // Clears the subscription's unfiltered status only after the saver has
                    // flushed, so restored and newly saved messages are settled first.
                    if (m_selectorSub != null) {
                        s_msgSaver.flush();
                        
                        
                        // Retries every 25 ms until the registrar accepts the change; cancellation
                        // returns, which still runs the end-event finally and clears the snapshot.
                        while (!AgentRegistrar.getAgentRegistrar().trySetUnfilteredStatus(m_cc, false, true))
                        {
                            if (isRestoreCancelled())
                            {
                                return;
                            }
                            
                            Thread.currentThread().sleep(25);
                        }
                        
                        m_selectorSub = null;
                        
                        if (DEBUG) debug("Turned off the unfiltered status of the subscription");
                    }

                    if (DEBUG) debug("InitialRestoreComplete; pos= " + m_msgRestorePos + " " + (new Date()));
                    // Bound cleared before the callback, as in the remote phases.
                    m_maxDBSequenceNumber = -1;
                    m_cc.initialRestoreComplete(m_msgRestorePos);


                    // FINAL RESTORE

                    if (DEBUG) debug("waiting for saves to complete ");

                    if (!isRestoreCancelled())
                    {
                    	// Blocks until pending saves allow the final phase; a cancelled restore
                    	// proceeds at once.
                    	m_cc.waitToStartFinalRestore();
                    }

                    if (DEBUG) debug("Starting FINAL_RESTORE....m_durableSMORestore: " + m_durableSMORestore + " " + (new Date()));
                    
                    continueRestore = false;
                    
                    if (m_durableSMORestore) {
                    	// The final phase passes 0, so a single query picks up whatever arrived
                    	// after the initial restore's position.
                    	continueRestore = doDurableOrderedRestore(0);
                    }
                    else {
                    	continueRestore = doRestore(0);
                    }
                    
                    if (!continueRestore)
                    {
                        if (DEBUG) debug("final restore aborted");
                        return;
                    } 
                }
                finally
                {
                    // Same end-of-restore handling as the remote phases: uninterruptible, a short
                    // delay if messages came from the database, sync redeliveries, then
                    // endRestore.
                    if (m_needEndEvt)
                    {
                        makeUninterruptible();
                        try
                        {
                            if (m_cc.getGuarDoubtManager().getRestoredFromDbCount() > 0)
                            { 
                                //Give the messages restored from the DB a short time to be delivered.
                                Thread.currentThread().sleep(500); //Sleep for a short time
                            }
                            //Sync the client with the guardoubt and then trigger the msg redelivery
                            m_cc.getGuarDoubtManager().syncRedeliveries();
                            s_msgRestoreMgr.endRestore(m_cc.getId()); //Server has resync'd the client so trigger the redelivery piece
                        }
                        finally
                        {
                            makeInterruptible();
                        }
                    }
                }
                
                // END OF NORMAL RESTORE
                
                // if restore was not cancelled, inform client
                
                if (!isRestoreCancelled()) //Cancelled, so don't callrestoreComplete
                {
                    // restoreComplete is reported only for a restore that was not cancelled, with
                    // the final local position.
                    m_cc.restoreComplete(m_msgRestorePos);
                }
            
                if (isRestoreCancelled())
                {
                    return;
                }
                if (DEBUG) debug("FINAL_RESTORE complete m_cc.getId(): " + m_cc.getId() + " pos= " + m_msgRestorePos + " " + (new Date()));
            }
            finally
            {
                // Runs on every exit from the phases, including the early returns and the
                // InterruptedException path.
                m_cc.getGuarDoubtManager().clearAcknowledgeSnapshot();
            }
            
        }
	
	catch (InterruptedException e) {
            
            // An InterruptedException from the sleeps lands here; with throttling on, the context
            // is removed from flow control here as well.
            if (Config.THROTTLE_PUBS_DURING_RESTORE)
            {
                s_initRestoreFC.removeCC(m_cc);
            }
	}
    }



	
    

    /**
     * Deletes the message from the saver by tracking number and tracked size; a message read back
     * from the log also gets a ClientAckEvt added to the log manager so the acknowledgement is
     * logged too.
     */
    final void acknowledge(IMgram m)
    {                   
        s_msgSaver.deleteMsg(m_cc, m.getGuarenteedTrackingNum(), 
                            m.getBrokerHandle().getTrackedSize(),
                            false, m.isGuarenteed());

        // if msg is being restored from log
        if (m.getBrokerHandle().isFromLog())
        {
            ClientAckEvt evt = new ClientAckEvt(m_cc.getId(), 
                m.getGuarenteedTrackingNum(), null, false, true);

            AgentRegistrar.getAgentRegistrar().getLogManager().addEvent(evt, false);
        }
    }
    
    /**
     * Returns false when cancelled, interrupted or when the client context rejects a message;
     * returns true when the query loop ends, and also after database, general or
     * unsupported-message errors, which are logged so the caller treats the phase as finished.
     */
    private boolean doDurableOrderedRestore(int restoreMsgsCount) 
    {
    	if (DEBUG) debug("doDurableOrderedRestore called.");
        
        try
        {
            
            if (isRestoreCancelled())
            {
                throw new InterruptedException();
            }
            if (DEBUG) debug("doDurableOrderedRestore; localMsgRestorePos: " + m_msgRestorePos + " remoteMsgRestorePos: " + m_remoteMsgRestorePos);
            
            long strt = System.currentTimeMillis();
            long rststrt = System.currentTimeMillis();
            
            
            
            List undelBatch = null;
            int totcount = 0;
            
            // The same check goes to the query and to the container, so both can stop work on
            // cancellation and toggle interruptibility around database work.
            IQueryCancelCheck cancel = new QueryCancelCheck();
            
            // The query gets the remote flag and both positions as resume points; a null result
            // ends the loop.
            while((undelBatch = s_db.restoreMsgsForSMODurable(
                    cancel, m_cc.getId(), 
                    m_restoringRemoteMsgOnly, m_msgRestorePos,
                    m_remoteMsgRestorePos,
                    restoreMsgsCount, false, 0)) != null)
            {                              
                MgRsContainer msgs = new MgRsContainer(m_cc, undelBatch);
                msgs.setMsgRestorer(this);
    
                if (DEBUG)
                {
                    int ct = msgs.s_length;
                    
                    // Adding 500 before dividing by 1000 rounds to the nearest second: 1499 ms
                    // gives 1, 1500 ms gives 2.
                    long time = (System.currentTimeMillis() - strt
                                    + 500) / 1000;
                    
                    debug("doDurableOrderedRestore; performed db query; msgs.size= " + ct + " queryTime(secs)= " + time );
                    
                    strt = System.currentTimeMillis();
                }
                
                IMgram m;
                
                int msgcount = 0;
                int redct = 0;
                
                if (isRestoreCancelled())
                {
                    throw new InterruptedException();
                }
    
                // Only a non-empty batch triggers the begin event, and only the first one per
                // group sends it.
                if (undelBatch.size() > 0)
                {
                    logRestoreEvtIfNeeded(m_restoringRemoteMsgOnly, true);
                }
    
                m_cc.getGuarDoubtManager();
    
                while ((m = msgs.getNextMgram(cancel)) != null)
                {
                	boolean accepted = false;
                    try
                    {
                        if (isRestoreCancelled()) {
                            throw new InterruptedException();
                        }
                        // The message's origin decides which last-seqno and position pair is
                        // compared and advanced, so local and remote streams are checked
                        // separately: local 7 then remote 7 are both restored, local 7 then local
                        // 7 skips the second.
                        boolean fromRemoteBroker = m.getBrokerHandle().isFromRemoteBroker();
                        if (fromRemoteBroker) { 							//This message came from the remote broker
	                        long seqno = m.getBrokerHandle().getSequenceNumber();
							if ((m_lastsnRemote ) == seqno)	{
								if (DEBUG) debug("Skipping msgId= " + m.getGuarenteedTrackingNum() + " seq= " + seqno);
								// continue still runs the finally below, which calls
								// removeRestoredFromDb for the skipped message since accepted is
								// false.
								continue;
							}
							m_lastsnRemote = seqno;
							m_remoteMsgRestorePos.update(m);
	                    } else {
	                        long seqno = m.getBrokerHandle().getSequenceNumber();
						    if ((m_lastsn) == seqno) {
								if (DEBUG) debug("Skipping msgId= " + m.getGuarenteedTrackingNum() + " seq= " + seqno);
								continue;
							}
							m_lastsn = seqno;
							m_msgRestorePos.update(m);
	                    }

                        // Marked as read from the database before the client context rechecks and
                        // adds it.
                        m.getBrokerHandle().setFromDB(true);
       
                        // A message the client context rejects on recheck is dropped without
                        // stopping the restore; the finally removes its tracking number.
                        if (!m_cc.recheckRestoredMgram(m))
                        {
                            continue;
                        }

                        if (DEBUG)
                        { 
                            debug("restoring message " + 
                                  m.getGuarenteedTrackingNum());
                        }
                        try
                        {
                            // A cancellation between recheck and add counts like a rejection: the
                            // container is closed and the phase reports false.
                            if (!isRestoreCancelled() && (accepted = m_cc.addRestoredMgram(m, m_durableSMORestore, fromRemoteBroker)))
                            {
                                if (m.isSuccessor())
                                {
                                    redct++;
                                }
                                msgcount++;
                                totcount++;
                            }
                            else
                            {
                                msgs.close();
                                return false;
                            }
                        }
                        catch (EDuplicateKey e)
                        {
                            
                        }
                        catch (InterruptedException e)
                        {
                            if (msgs != null)
                            {
                                msgs.close();
                            }
                            return false;
                        }
    				}
                    finally
                    {
                        // Every message not accepted, whether skipped, rechecked out or duplicate,
                        // has its tracking number removed from the guar-doubt manager.
                        if (m != null && !accepted)
                        {
                            m_cc.getGuarDoubtManager().removeRestoredFromDb(m.getGuarenteedTrackingNum());
                            m = null;
                        }
                    }

                }

                msgs.close();
                
                if (DEBUG)  
                {
                    long time = (System.currentTimeMillis() - strt
                                +500 ) / 1000;
                    
                    debug("doDurableOrderedRestore: restored " +
                          msgcount + " msgs; " +
                          " redelivred= " + redct + 
                          " pos= " + m_msgRestorePos +
                          " time (secs)= " + time);
                    strt = System.currentTimeMillis();
                }
    
                // A count of 0 means a single query; otherwise a batch shorter than the count is
                // the last. With 100: batches of 100, 100 and 37 take three queries and stop after
                // 37.
                if (restoreMsgsCount == 0  || 
                    restoreMsgsCount > 0 && msgs.length() < restoreMsgsCount) 
                {
                    break;
                }
            }
            
            
            
            if (DEBUG) 
            { 
                long time = (System.currentTimeMillis() - rststrt + 500) / 1000;
                                                
                debug("doDurableOrderedRestore: completed; restored " + totcount + " msgs; time(secs)= " + time);
            }
        }
        catch (InterruptedException e)
        {
            return false;
        }
        catch (InterruptedIOException e)
        {
            return false;
        }
        catch (EDatabaseException e)
        {
            // Database and general errors are logged with the client's uid and appid and the phase
            // still reports true.
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR220") + m_cc.getUid() + "/" + m_cc.getAppid() + ": " + e.getMessage(), e, 2);
            return true;
        }
        catch (EGeneralException e)
        {
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR220") + m_cc.getUid() + "/" + m_cc.getAppid() + ": " + e.getMessage(), e, 2);
            return true;
        }
        catch (EUnsupportedMgramException e)
        {
            // An unsupported message type is logged and execution falls through to return true.
            BrokerComponent.getComponentContext().logMessage(e, 1);
        }
        
       
       return true;

    }
    
    /**
     * Local-only variant; unlike the durable one, it caps each query with maxSize, checks
     * cancellation before each query and message, drops non-guaranteed messages and returns false
     * on database errors.
     */
    private boolean doRestore(int restoreMsgsCount) 
    {
        try
        {
            
            if (isRestoreCancelled()) {
                throw new InterruptedException();
            }
            
            if (checkDebugFlags(64)) { 
                debug("doRestore: starting ccstate= " + m_cc.getState() + 
                      " startPos: " + m_msgRestorePos);
            }
            
            long strt = System.currentTimeMillis();
            long rststrt = System.currentTimeMillis();
    
            
            MgRsContainer msgs = null;
            List undelBatch = null;
            int totcount = 0;
            // Half the configured database queue size, passed to restoreMsgs as a size limit for
            // each query.
            int maxSize = Config.PS_DB_QUEUE_SIZE/2;
            
            IQueryCancelCheck cancel = new QueryCancelCheck();
    
            // Cancellation is checked before each query, and before each message in the inner
            // loop.
            while(!isRestoreCancelled() &&
                  (undelBatch = s_db.restoreMsgs(
                      cancel, m_cc.getId(), m_msgRestorePos, 
                      restoreMsgsCount, true,
                      maxSize)) != null)
            {                              
                msgs = new MgRsContainer(m_cc, undelBatch);
                msgs.setMsgRestorer(this);
    
                if (DEBUG)
                {
                    int ct = msgs.s_length;
                    
                    long time = (System.currentTimeMillis() - strt
                                    + 500) / 1000;
                    
                    debug("doRestore; performed db query; msgs.size= " + ct + 
                          " queryTime(secs)= " + time);
                    
                    strt = System.currentTimeMillis();
                }
                
                IMgram m;
                
                int msgcount = 0;
                int redct = 0;
    
                if (isRestoreCancelled())
                {
                    throw new InterruptedException();
                }
                
                m_cc.getGuarDoubtManager(); 

                
                if (undelBatch.size() > 0)
                {
                    logRestoreEvtIfNeeded(false, false);
                }

                
    
                //
                // skip message processing if the restore is cancelled
                //
    
                while (!isRestoreCancelled() && 
                       (m = msgs.getNextMgram(cancel)) != null)
                {
                	boolean accepted = false;
                    try
                    {
                        if (isRestoreCancelled())
                        {
                            throw new InterruptedException();
                        }
    
                        long seqno = m.getBrokerHandle().getSequenceNumber(); 
                        
                        if (m_lastsn == seqno)
                        {
                            if (DEBUG) debug("Skipping msgId= " + m.getGuarenteedTrackingNum() + " seq= " + seqno);
                            continue;
                        }
                              
                        m_lastsn = seqno;
                        m_msgRestorePos.update(m);
    
                        // Non-guaranteed messages are not delivered; they are deleted through
                        // acknowledge and the loop moves on.
                        if (!m.isGuarenteed())
                        {
                            acknowledge(m);
                            continue;
                        }
                        
                        // After recovery from the log, a non-persistent replicated message for a
                        // neighbor at or below the startup max sequence number is acknowledged and
                        // dropped; with a max of 500, seqno 480 is dropped and 520 restored.
                        if (AgentRegistrar.getAgentRegistrar().recoveredFromLog() &&
                            InterbrokerHook.isSet() && 
                            InterbrokerHook.isNeighbor(m_cc.getId()) &&
                            m.isNonPersistentReplicated())
                        {
                        	
                            long msgSeqNo = m.getBrokerHandle().getSequenceNumber();
                            long maxStartUpSeqNo = AgentRegistrar.getAgentRegistrar().getBrokerDatabase().getStartupMaxSeqNoUsed();
                            
                            if(msgSeqNo <= maxStartUpSeqNo)
                            {
                            	acknowledge(m);
                            	continue;
                            }
                            
                        } 
                        

                        m.getBrokerHandle().setFromDB(true);
       
                        if (!m_cc.recheckRestoredMgram(m))
                        {
                            continue;
                        }
                        
                        if (DEBUG)
                        {
                            debug("restoring message " + 
                                  m.getGuarenteedTrackingNum() + 
                                  " type= " + m.getType());
                        }
                        try
                        {
                        	
                            // Local messages are added with the durable-ordered and remote flags
                            // both false.
                            if (!isRestoreCancelled() && 
                                (accepted = m_cc.addRestoredMgram(m, false, false)))
                            {
                                if (m.isSuccessor())
                                {
                                    redct++;
                                }
                                msgcount++;
                                totcount++;
                            }
                            else
                            {
                                // stop processing any further msgs
                                msgs.close();
                                return false;
                            }
                        }
                        catch (EDuplicateKey e)
                        {
                            
                        }
                        catch (InterruptedException e)
                        {
                            if (msgs != null)
                            {
                                msgs.close();
                            }

                            return false;
                        }
    				}
                    finally
                    {
                        if (m != null && !accepted)
                        {
                            m_cc.getGuarDoubtManager().removeRestoredFromDb(m.getGuarenteedTrackingNum());
                            m = null;
                        }
                    }

                }
    
                msgs.close();
    
                // A cancellation during the batch becomes an InterruptedException so the phase
                // returns false instead of continuing.
                if (isRestoreCancelled())
                {
                    throw new InterruptedException();
                }
                
                if (DEBUG) 
                { 
                    long time = (System.currentTimeMillis() - strt
                                  + 500) / 1000;
    
                    debug("doRestore: restored " + msgcount + " msgs; " +
                          " redelivred= " + redct +  " pos= " + m_msgRestorePos
                          + " time (secs)= " + time);
                    strt = System.currentTimeMillis();
                }
                
                if (restoreMsgsCount == 0  || 
                    restoreMsgsCount > 0 && msgs.length() < restoreMsgsCount) {
                    break;
                }
            }
            
            // The outer loop also exits on cancellation, so this check makes that exit report
            // false rather than true.
            if (isRestoreCancelled())
            {
                throw new InterruptedException();
            }
            
            if (checkDebugFlags(64))  
            { 
                long time = (System.currentTimeMillis() - rststrt + 500) / 1000;
                                                
                debug("doRestore: completed; restored " + totcount + 
                      " msgs; " + " ccstate= " + m_cc.getState() + 
                      " time(secs)= " + time);
            }
        }
        catch (InterruptedException e)
        {
            return false;
        }
        catch (InterruptedIOException e)
        {
            return false;
        }
        catch (EDatabaseException e)
        {
            // A database error always ends this phase with false; it is logged only when the
            // broker is not exiting.
            if (!Broker.exiting)
            {
                BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR220") + m_cc.getUid() + "/" + m_cc.getAppid() + ": " + e.getMessage(), e, 2);
                return false;
            }
            else
            {
                return false;
            }
        }
        catch (EGeneralException e)
        {
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR220") + m_cc.getUid() + "/" + m_cc.getAppid() + ": " + e.getMessage(), e, 2);
            return true;
        }
        catch (EUnsupportedMgramException e)
        {
            BrokerComponent.getComponentContext().logMessage(e, 1);
        }
        
       
       return true;

    }

    /**
     * True once beginRestore was sent for the current group; threadMain resets it before each
     * group and sends endRestore in its finally only when it is set.
     */
    private boolean m_needEndEvt;
    
    /**
     * Sends beginRestore on the first call after a reset; replicateOnly is true only with
     * replication configured, an isXOnce context and an appid that SessionConfig treats as a
     * non-durable subscriber.
     */
    private void logRestoreEvtIfNeeded(boolean remote, boolean smo)
    {
        if (!m_needEndEvt) {
            boolean replicateOnly = (Config.REPLICATED && 
                                     m_cc.isXOnce() &&
                                     SessionConfig.isNonDurableSubscriber(m_cc.getAppid()));
                                     
            m_needEndEvt = true;
            s_msgRestoreMgr.beginRestore(m_cc, remote, smo, replicateOnly);
        }
    }
 
    /**
     * Lets the database layer poll for cancellation and bracket its work, so cancelRestore does
     * not call shutdown while a database operation runs.
     */
    private class QueryCancelCheck implements IQueryCancelCheck
    {
        public boolean cancelQuery()
        {
            return isRestoreCancelled();
        }
        
        public void endDbWork()
        {
            makeInterruptible();
        }
        
        public void beginDbWork()
        {
            makeUninterruptible();
        }
        
    }
    
    
    
    
}
