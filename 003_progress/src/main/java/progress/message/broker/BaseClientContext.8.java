package progress.message.broker;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import progress.message.broker.fc.CCFlowControlTracker;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.util.IndexedList;
import progress.message.util.LongHashTable;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.IExpirePrecheck;
import progress.message.zclient.IPTPFlowControlHandler;
import progress.message.zclient.IStateEvent;
import progress.message.zclient.xonce.IXOnceHandle;
import progress.message.zclient.xonce.ReleasedIndoubtQMsgs;


public class BaseClientContext extends DebugObject implements IClientContext
{
    IClientContext m_delegator;

    protected static AgentRegistrar s_reg;

    protected static TransactionMgr s_txnmgr;

    private boolean disconnectPending = false;
    protected volatile int m_state;


    private MsgRestorePos m_msgRestorePos;

    private boolean m_msgsInDb = true;
    
    private boolean m_restoreNonDurableMsgs = true;
    
    private boolean m_hasGuarMsgsInDB = true;
    
    protected int m_msgSavesInProgress;

    private int m_msgSavesBeforeWaitQueueInProgress;

    private long m_maxSeqNoSavedBeforeWaitQueue = -1;

    protected int m_msgsToBeAddedToOffloadedQueue;
    
    private MsgRestorePos m_remoteMsgRestorePos;

    protected ClientContextMgramQueue m_outQueue;

    private Vector m_startReqs = new Vector();

    protected IFlowController m_flowController = null;

    long m_id;

    Long m_idAsLong;

    protected ClientSecurityContext m_secctx;

    AgentConnection m_connection;

    boolean m_disconnecting;

    int m_disconnectReason;

    boolean m_isJMSQueueReceiver = false;
    
    boolean m_isJMSQueueBrowser = false;

    boolean m_isJMSTopicCC = false;
    boolean m_isJMSTopic = false;


    private IExpirePrecheck m_preChecker = null;

    private IPTPFlowControlHandler m_ptpFlowControlHandler = null;

    private CCFlowControlTracker m_CCFlowControlTracker;
    
    
    private LongHashTable m_legacySubjectTrackingMap = new LongHashTable();
    
    private boolean m_rebuildSubjectAckMapOnResume = false;

    protected final Object m_syncObj;

    private int m_expiredMsgsPendingCount = 0;

    private volatile boolean m_preparedDisconnect = false;
    
    /**
     * Tears the client down in three phases: a state change under m_syncObj with the proxy frozen,
     * then queue, flow-control and sender cleanup without the lock, then a second locked phase
     * that sorts unsent and in-doubt guaranteed messages, which are saved after the lock is
     * released.
     */
    public void disconnect(boolean sync)
    {
        try
        {
            // The proxy is frozen before m_syncObj is taken, and the finally block always
            // unfreezes it, including on the early return for states -1 and 0.
            if (m_delegator.getProxyingHandle() != null)
            {
                m_delegator.getProxyingHandle().freezeProxy();
            }

            synchronized (m_syncObj)
            {
                if (DEBUG)
                    debug ("disconnecting");
                
                // Threads waiting for the subject ack map rebuild must be woken here, or they keep
                // waiting after the context stops being resumable.
                if (m_rebuildSubjectAckMapOnResume)
                {
                	m_rebuildSubjectAckMapOnResume = false;
                	m_syncObj.notifyAll();
                }
                m_legacySubjectTrackingMap.clear();

                // states 3, 4 and 5 leave the block without the DISCONNECTED state change below
                stateChange:
                {
                    switch (m_state)
                    {
                        // Already disconnected: the return still runs the finally block, so the
                        // proxy is unfrozen, but no later cleanup is repeated.
                        case -1:
                        case 0:
                        {
                            return;
                        }
                        case 1:
                        {
                            setResumable(false);
                            break;
                        }
                        case 2:
                        case 8:
                        {
                            break;
                        }
                        // Falls through into case 4, so pending start requests are dropped on top
                        // of the wait-queue reset.
                        case 3:
                        {
                            m_startReqs.setSize(0);
                        }
                        case 4:
                        {
                            this.m_msgSavesBeforeWaitQueueInProgress = 0;
                            this.m_maxSeqNoSavedBeforeWaitQueue = -1;

                            m_remoteMsgRestorePos.update(m_remoteMsgRestorePos);
                            m_delegator.releaseWaitQueue();
                            informAgentSender();
                            break stateChange;
                        }
                        case 5:
                        {
                            break stateChange;
                        }
                        // Falls through into case 7, as case 3 does into case 4.
                        case 6:
                        {
                            m_startReqs.setSize(0);
                        }
                        case 7:
                        {
                            this.m_msgSavesBeforeWaitQueueInProgress = 0;
                            this.m_maxSeqNoSavedBeforeWaitQueue = -1;

                            m_msgRestorePos.update(m_msgRestorePos);

                            informAgentSender();
                            setResumable(false);
                            break;
                        }
                        default:
                        {
                            throw new EAssertFailure (m_delegator + ": invalid state " + m_state);
                        }
                    }

                    // State 0 is the value the early return above treats as already disconnected,
                    // so a second disconnect stops there.
                    m_delegator.setState(0);


                    m_outQueue.setMinDequeuePriority(0);
                    if (m_delegator.getActivityMonitorHandle() != null)
                        m_delegator.getActivityMonitorHandle().stopActivityMonitoring();

                    informAgentSender();
                    if (DEBUG)
                        debug("state set to DISCONNECTED");
                }
            }
        }
        finally
        {
            if (m_delegator.getProxyingHandle() != null)
            {
                m_delegator.getProxyingHandle().unfreezeProxy();
            }
        }

        IClientContext proxy = null;
        boolean proxyMessageDoubt = false;
        // A proxy target is picked only when the interbroker hook is set and the active broker is
        // a different context from the delegator. Its unsent proxy messages are saved first.
        if (InterbrokerHook.isSet() && 
        		m_delegator.getProxyingHandle() != null)
        {
        	if(m_delegator.getCWADSActiveBroker() != null &&
                       (m_delegator.getCWADSActiveBroker() != m_delegator))
                {
                	proxy = m_delegator.getCWADSActiveBroker();
                    m_delegator.getProxyingHandle().saveUnsentProxyMessages();
                }
        }

        if (m_flowController != null)
            m_flowController.disconnect(); 
        if(m_CCFlowControlTracker != null)
        {
        	m_CCFlowControlTracker.stopFCMonitor();
        }
        
        if (m_isJMSQueueBrowser)
        {
        	s_reg.getQueueProc().disconnectBrowserClient(m_id);
        }

        System.out.print("");
        // Runs for every client; browser clients were also disconnected from the queue processor
        // just above.
        s_reg.getQueueProc().closeReceiver(m_id);

        m_delegator.restoreUnsentQMsgs(true); 

        try {
            if (m_connection != null && m_connection.getAgentSender() != null)
                m_connection.getAgentSender().kill(m_delegator, sync);


            s_reg.getQueueProc().removeTemporaryQueues(m_id);

        } catch (InterruptedException e) {}
        
        if (m_delegator.isInterbroker())
        {
            s_reg.getClusteredQueueManager().disconnectAllClusteredQueueInstances(m_idAsLong);
        }

        boolean okToDisconnectClient = false;
        boolean txnParticipant = false;
        ReleasedIndoubtQMsgs releasedQMsgs = null;
        IndexedList xoGroupSends = null;
        LinkedList unsentPRQGuars = null;
        LinkedList unsentGuars = null;
        LinkedList inDoubtGuars = null;
        // Second locked phase. Lists are only gathered and marked here; the slow saves happen
        // after the lock is released.
        synchronized (m_syncObj)
        {
            if (DEBUG)
            {
                debug (" -----> CC.disconnect() m_id=" + this.m_id + " appId=" + this.getAppid()
                        + " parentId=" + m_secctx.getParentId());
            }

            xoGroupSends = m_outQueue.resetUnflushedXOnceGroupSends();

            IXOnceHandle xoh = m_delegator.getXOnceHandle();
            if(xoh != null)
            {
            	releasedQMsgs = xoh.releaseInDoubtQMsgs();
            }

            // Not a transaction participant: pending queue messages go back to their queues, and
            // the client is removed from the queue processor at the end. With open transactions
            // they are aborted instead. A participant with none open keeps its messages, and
            // txnParticipant is passed on when in-doubt messages are saved.
            if (!s_txnmgr.isParticipantOfTxn(m_id))
            {
                m_outQueue.restorePendingQmsgs();

                okToDisconnectClient = true;

                if (DEBUG)
                    debug(" -----> Restored Messages to Q; no Tx Pending  " + m_delegator);
            }
            else if(s_txnmgr.hasTxns(m_delegator.getId()))
            {
                try
                {
                    disconnectPending = true;
                    s_txnmgr.abortTxns(m_id);
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt flag, so callers still see the interrupt.
                    Thread.currentThread().interrupt();
                }
            }
            else
            {
                disconnectPending = true;
                txnParticipant = true;
                if (DEBUG)
                    debug(" -----> Failed to restore, transactions pending " + m_delegator);
            }

            if (m_delegator.isRemoteBroker() || m_delegator.isInterbroker())
            {
                if (DEBUG)
                    debug (" is routing broker or neighbor");
                s_reg.getRouterManager().disconnect(m_id, m_disconnectReason);
            }



            // Topic clients are passed false here, so their pending-reconnect guaranteed messages
            // are treated differently.
            unsentPRQGuars = m_outQueue.emptySaveablePendingReconnectGuars(!m_isJMSTopic && !m_isJMSTopicCC);
            
            // notifySave marks each list under the lock, before saveMgramList writes it outside
            // the lock.
            notifySave(unsentPRQGuars, true);


            IndexedList pendingGuars = m_outQueue.newPendingGuarsList();
            
            unsentGuars = removeUnsentGuarMsgs(pendingGuars);
           
            notifySave(unsentGuars, true);

            if(pendingGuars != null && pendingGuars.count() > 0)
            {
                // Copied into a separate list, so clearing pendingGuars below does not change what
                // is saved as in-doubt.
                inDoubtGuars = new LinkedList();
                
                Enumeration enu = pendingGuars.elements();

                while(enu.hasMoreElements())
                {
                    IMgram m = (IMgram) enu.nextElement();
                    inDoubtGuars.add(m);
                }
                notifySave(inDoubtGuars, true);
            }
            
            if (proxy != null)
            {

                if (m_delegator.isGroupSubscriptionMember())
                {
                    if (DEBUG_UNEXPECTED)
                        debug("Saving in doubt proxied group messages: " +
                              s_reg.getClientFullName(m_delegator) + "-" + pendingGuars.count());
                    // For group subscription members, in-doubt messages always go to the proxy,
                    // and the list is cleared once handed over. Other clients hand them over only
                    // while the proxy is still connected.
                    m_delegator.getProxyingHandle().addInDoubtProxyMessages(proxy, pendingGuars);
                    proxyMessageDoubt = true;
                    pendingGuars.clearList();

                }
                else
                {
                    if (!proxy.isDisconnecting() && !proxy.isDisconnected())
                        m_delegator.getProxyingHandle().addInDoubtProxyMessages(proxy, pendingGuars);
                }
            }
            

            m_outQueue.dumpOutQueue();

            m_syncObj.notifyAll();
        }

        deallocateXOGroupSends(xoGroupSends);
        try
        {
            handleReleasedIndoubtQMsgs(releasedQMsgs);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }

        saveMgramList(unsentGuars, false, false, false);
        saveMgramList(unsentPRQGuars, false, true, false);


        if (inDoubtGuars != null && !inDoubtGuars.isEmpty())
        {
        	Iterator msgs = inDoubtGuars.iterator();
        	if (checkDebugFlags(64) && !inDoubtGuars.isEmpty())
        	{
        		debug("Disconnect: " + m_delegator + " (in-doubt) PendingGuars size= " + inDoubtGuars.size());
        	}
        	boolean needsLogFlush = false;
        	while (msgs.hasNext())
        	{
                IMgram m = (IMgram) msgs.next();
        	    // Messages already in the database, for clients that are not group members, need
        	    // no second save. They are dropped from the list and marked as saved, and their
        	    // guaranteed tracker is told if they came from the log.
        	    if (m.getBrokerHandle().isFromDB() && !m_delegator.isGroupSubscriptionMember())
        	    {
        	    	if(m.getBrokerHandle().isFromLog() == true)
        	    	{
        	    		try
        	    		{
        	    			long tracking = m.getGuarenteedTrackingNum();
        	    			AgentGuarMsgTracker tracker = AgentGuarMsgTracker.getTracker(tracking);
        	    			tracker.msgSavedForXOnceClient(m_delegator.getId(), false);
        	    		}
        	    		catch(ETrackingNumNotFound etnf)
        	    		{
        	    		}
        	    	}
        	    	msgs.remove();
        	    	this.msgSaveDone(m, true);
        	        continue;
        	    }
        	    if (DEBUG)
        	        debug(m_delegator + ": Saving in-doubt message: GUAR:"
        	                + m.getGuarenteedTrackingNum());
        	    // One match is enough: the log is flushed once before saving whenever any in-doubt
        	    // message has this client in its proxy recipients table.
        	    if (needsLogFlush == false && 
        	        m.getBrokerHandle().getProxyRecipsTable() != null &&
        		    m_delegator.getProxyHandle() != null &&
        		    m.getBrokerHandle().getProxyRecipsTable().
        		      containsKey(m_delegator.getId()))
        	    {
        	        if (DEBUG)
        	            debug(this + " Flushing log before saving in doubt messages for proxying clients.");
        	        needsLogFlush = true;
        	    }
        	}
        	if (!inDoubtGuars.isEmpty())
        	{
	            if (needsLogFlush)
	            {
	                try
	                {
	                    s_reg.getLogManager().flush(true);    
	                }
	                catch (InterruptedException ex) 
	                {
	                }
	            }
	            proxyMessageDoubt = true;
	        	// txnParticipant tells the save that the client still takes part in a transaction.
	        	saveMgramList(inDoubtGuars, true, true, txnParticipant);   
        	}
        }
        else
            m_outQueue.dumpOutQueue();
                
        if (proxyMessageDoubt)
        {
        	// The proxy is told about the in-doubt messages only if it is already going away.
        	// Otherwise it got them through addInDoubtProxyMessages above.
        	if (proxy != null && (proxy.isDisconnecting() || proxy.isDisconnected()))
        	{
        		m_delegator.getProxyingHandle().notifyProxyInDoubt(proxy);
        	}
        }

        if (m_ptpFlowControlHandler != null)
        {
            m_ptpFlowControlHandler = null;
        }

        m_delegator.cancelMsgRestore();

        m_delegator.getGuarDoubtManager().syncRedeliveries();

        s_reg.getMsgRestoreMgr().clearRestoreState(m_id);


        if (okToDisconnectClient)
        {
            s_reg.getQueueProc().disconnectClient(m_id);
        }

        // Group-subscription pending state is kept while a transaction still depends on this
        // client.
        if (txnParticipant != true && (m_delegator.isGroupSubscriptionMember() || m_delegator.isInterbroker()))
        {
        	m_outQueue.clearGroupSubGuarPending();
        }

        // Done last, so the informAgentSender calls above still reach the sender of this
        // connection.
        assignConnection(null);

        if (DEBUG)
            debug("disconnect complete");
    } 

    private void handleReleasedIndoubtQMsgs(ReleasedIndoubtQMsgs releasedQMsgs)
            throws InterruptedException
    {
        if (releasedQMsgs != null)
        {
            IStateEvent indoubtEvt = releasedQMsgs.getReenqueueEvt();
            if(indoubtEvt != null)
            {
            	// The replication-only event is logged before the re-enqueue event it goes with.
            	if (indoubtEvt.getReplOnlyEvt() != null)
            	{
            		s_reg.getLogManager().addEvent (indoubtEvt.getReplOnlyEvt(), false);
            	}
                s_reg.getLogManager().addEvent(indoubtEvt, false);
            }
            
            LinkedList ll = releasedQMsgs.getCancelledList();
            if (ll != null)
            {
                Iterator iter = ll.iterator();
                while (iter.hasNext())
                {
                    // The cancelled list holds tracking numbers as Long. Those with no tracker
                    // left are skipped.
                    long id = ((Long) iter.next()).longValue();
                    AgentQueueMsgTracker tracker = AgentQueueMsgTracker
                            .getTracker(id);
                    if (tracker != null)
                        tracker.canceled(false);
                }
            }
        }
    }
    
    /**
     * No-op in this class; the getter below always returns false.
     */
    public void setDisconnectAfterFinalRemoteRestore(boolean flag)
    {
        
    }
    
    public boolean getDisconnectAfterFinalRemoteRestore()
    {
        return false;
    }

    public boolean isDisconnectPending()
    {
        return disconnectPending;
    }

    /**
     * Clearing the flag also clears m_preparedDisconnect. Setting it on a non-durable client
     * triggers the FTD notify check.
     */
    public void setDisconnecting(boolean val)
    {
        m_disconnecting = val;
        if (!val)
        {
            m_preparedDisconnect = val;
        }
        else if (!isDurable())
        {
            m_delegator.checkFTDNotifyEventRequired(false);
        }
    }

    public void setMsgsInDb(boolean msgsInDb)
    {
        synchronized (m_syncObj)
        {
        	// The flag is cleared only once nothing can still land in the database: the offloaded
        	// pub/sub queue is empty and no additions or saves are in flight. Otherwise the call
        	// returns and the flag stays set. Topic clients then also stop restoring non-durable
        	// and guaranteed messages.
        	if (!msgsInDb && this.okToRestoreOffloadedMessages())
            {
            	
            	if (m_outQueue.getOffloadedPubSubQueue().isEmpty() && 
            		this.m_msgsToBeAddedToOffloadedQueue <= 0 && 
            		this.m_msgSavesInProgress <= 0)
            	{
            		if(this.m_isJMSTopic || this.m_isJMSTopicCC)
            		{
            			this.m_restoreNonDurableMsgs = false;
            			this.m_hasGuarMsgsInDB = false;
            		}
            	}
            	else
            		return;
        	}
        	m_msgsInDb = msgsInDb;
        }
    }
    
    public boolean hasMsgsInDb()
    {
        synchronized (m_syncObj)
        {
            return m_msgsInDb;
        }
    }

    public boolean isDisconnecting()
    {
        return m_disconnecting;
    }

    public boolean isMgramQueueEmpty()
    {
        return m_outQueue.isOutQueueEmpty();
    }

    /**
     * Never blocks. Returns null when the queue is empty or while the state is 1.
     */
    public IMgram getNextMgram()
    {
        IMgram m = null;
        try
        {
            m = getNextMgram(false);
        }
        catch (InterruptedException iex)
        {
        }
        return m;
    }

    private IMgram getNextMgram(boolean wait) throws InterruptedException
    {
        IMgram m = null;
        boolean expired = false;
        Vector expiredMsgs = null;

        synchronized (m_syncObj)
        {
            // Keeps dequeuing until it gets a message that has not expired or the queue is empty.
            // Expired messages are collected and handled outside the lock.
            do
            {
                if (wait)
                {
                    while (m_state == 1)
                    {
                        m_syncObj.wait();
                    }
                    m = (IMgram) m_outQueue.dequeueWait();
                }
                else
                {
                    if (m_state == 1)
                    {
                        return null;
                    }

                    m = (IMgram) m_outQueue.dequeue();
                }
                expired = false;

                if (m != null && !m_isJMSQueueReceiver && !m_isJMSQueueBrowser && !m_delegator.isUnregistered())
                {
                    // Type 27 messages are handled as batches. An atomic batch expires and leaves
                    // the guaranteed list as a whole, while a non-atomic one is split into its
                    // sub-messages.
                    if (m.getType() != 27)
                    {
                        if (hasExpired(m))
                        {
                            if (m.isGuarenteed())
                            {
                                m_outQueue.removeMsgFromGuar(m);
                            }
                            if (expiredMsgs == null)
                            {
                                expiredMsgs = new Vector();
                            }
                            expiredMsgs.addElement(m);
                            expired = true;
                        }
                    }
                    else
                    {
                        IMgram batch = m;
                        if (batch.isTTE())
                        {
                            // TTE is an absolute time in milliseconds, compared with the current
                            // time.
                            if (batch.getTTE() < System.currentTimeMillis())
                            {
                                expired = true;
                                if (expiredMsgs == null)
                                    expiredMsgs = new Vector();
                                if (batch.getBatchHandle().isAtomic())
                                {
                                    m_outQueue.removeMsgFromGuar(batch);
                                    expiredMsgs.addElement(batch);
                                }
                                else
                                {
                                    Iterator iter = batch.getBatchHandle().getBatchIterator();
                                    while (iter.hasNext())
                                    {
                                        IMgram sub = (IMgram) iter.next();
                                        m_outQueue.removeMsgFromGuar(sub);
                                        expiredMsgs.addElement(sub);
                                    }
                                }
                            }
                        }
                    }
                }
            } while (m != null && expired);

            if (expiredMsgs != null)
            {
                // Counted under the lock before handling, so handleExpiredMsgs does not see the
                // count reach zero, and unregister the client, while other expired batches are
                // still being processed.
                m_expiredMsgsPendingCount += expiredMsgs.size();
            }

        }

        if (expiredMsgs != null)
        {
            m_delegator.handleExpiredMsgs(expiredMsgs);
            expiredMsgs.removeAllElements();
        }

        return m;
    }

    public Object waitNextMgram() throws InterruptedException
    {
        return getNextMgram(true);
    }

    public void setMinSendPriority(int prio)
    {
        synchronized (m_syncObj)
        {
            m_outQueue.setMinDequeuePriority(prio);
        }

        if (m_CCFlowControlTracker != null)
        {
            m_CCFlowControlTracker.checkTopicResume(prio);
        }

        informAgentSender();
    }

    public int getMinSendPriority(PublishLimiterNotify notifyLimiter)
    {
        return m_outQueue.getMinEnqueuePriority(notifyLimiter);
    }

    public boolean okToDispatchQueueMsgs(IMinEnqueuePriorityListener listener)
    {
        if (!Config.PTP_GUAR_MSG_BUFFER_LIMIT_CHECK)
        {
            // With the buffer check off, only the state decides: dispatch needs a state above 2.
            return m_state > 2;
        }

        boolean okToDispatch = true;

        synchronized (m_outQueue.getMinEnqueuePriorityListenerLock())
        {
            int prio = m_outQueue.getQmsgMinEnqueuePriority(null);

            // A minimum enqueue priority above 9 refuses dispatch. The listener is registered
            // under the same lock as the read, to be called when the priority drops. The state
            // check below does not undo this registration.
            if (prio > 9)
            {
                m_outQueue.addIMinEnqueuePriorityListener(listener);
                okToDispatch = false;
            }
        }
        
        okToDispatch &= (m_state > 2);

        return okToDispatch;
    }

    public boolean okToDispatch(IMinEnqueuePriorityListener iMinEnqueueListener)
    {
        boolean okToDispatch = true;
        synchronized (m_outQueue.getMinEnqueuePriorityListenerLock())
        {
            int prio = m_outQueue.getMinEnqueuePriority(null);
            if (prio > 9)
            {
                m_outQueue.addIMinEnqueuePriorityListener(iMinEnqueueListener);
                okToDispatch = false;
            }
        }
        return okToDispatch;
    }

    public boolean okToDispatchRemote()
    {
        // Remote dispatch is allowed only in state 8.
        return m_state == 8;
    }

    public void clearExpiredMsgs() throws InterruptedException
    {
        Vector v = null;

        if (m_delegator.isUnregistered())
        {
            return;
        }

        synchronized (m_syncObj)
        {
            v = m_outQueue.clearExpiredMsgs();

            if (v != null)
            {
                m_expiredMsgsPendingCount += v.size();
            }
        }

        if (v != null)
        {
            m_delegator.handleExpiredMsgs(v);
            v.removeAllElements();
        }
    }

    public void clearDbExpiredMsg(long tracking)
    {
        if (m_delegator.isUnregistered())
            return;

        m_delegator.removeMsgPendingAck(tracking);
        m_delegator.getGuarDoubtManager().msgAcknowledged(tracking, false);
        m_outQueue.removeGroupSubGuarPending(tracking);
    }

    public void handleExpiredMsgs(Vector v) throws InterruptedException
    {
        AgentQueueProcessor qproc = AgentRegistrar.getAgentRegistrar().getQueueProc();

        for (int i = 0; i < v.size(); i++)
        {
            IMgram m = (IMgram) v.elementAt(i);

            // A type 25 message with operation type 3 carries a client id at the start of its
            // payload. The first wrapped message is acknowledged on that client instead. If the id
            // cannot be read or the client is not registered, the wrapper falls through to the
            // normal handling below.
            if (m.getType() == 25)
            {
                switch (m.getOperationHandle().getOperationType())
                {
                    case 3:
                    {
                        try
                        {
                            long clientID = m.getPayloadInputStreamHandle().readLong();
                            IClientContext target = s_reg.getClient(clientID);

                            m = (IMgram) m.getOperationHandle().getMgramList().getFirst();

                            target.removeMsgPendingAck(m.getGuarenteedTrackingNum());
                            target.handleNormalAck(m.getGuarenteedTrackingNum(), false, null,
                                    m);
                            continue;
                        }
                        catch (EClientNotRegistered ecnr)
                        {
                        }
                        catch (IOException ex)
                        {
                        }
                    }
                }
            }
            if (m.isQueueMessage())
            {
                int reason = narrowExpiryReason(m);
                qproc.processUndelivered(m, reason, true);
            }
            else if (m.isGuarenteed())
            {
                m_delegator.handleNormalAck(m.getGuarenteedTrackingNum(), false, null, m);
            }
        }

        boolean unregister = false;
        synchronized (m_syncObj)
        {
            // Matches the increment made when the messages were collected. The client may be
            // unregistered only when no expired messages remain pending.
            m_expiredMsgsPendingCount -= v.size();
            if (m_expiredMsgsPendingCount == 0)
            {
                if (m_delegator.okToUnregister())
                    unregister = true;
            }
        }

        if (unregister)
        {
            m_delegator.lock();
            try
            {
                s_reg.checkUnregister(m_delegator);
            }
            finally
            {
                m_delegator.unlock();
            }
        }
    }

    private int narrowExpiryReason(IMgram m)
    {
        if (m_preChecker != null)
        {
            // A non-zero precheck result is used as the undelivered reason; otherwise the reason
            // is 1.
            int preCheckReason = m_preChecker.precheck(m);
            if (preCheckReason != 0)
            {
                return preCheckReason;
            }
        }
        return 1;
    }

    private boolean hasExpired(IMgram m)
    {
        // Messages flagged as not expiring in the out queue are never expired here, whatever their
        // TTE or precheck result.
        if (m.getNoOutqueueExpire())
        {
            return false;
        }
        if (m.isTTE() && m.getTTE() < System.currentTimeMillis())
        {
            return true;
        }

        if (m_preChecker != null && m_preChecker.precheck(m) != 0)
        {
            return true;
        }

        return false;
    }


    private void informAgentSender()
    {
        informAgentSender(false);
    }

    private void informAgentSender(boolean canDelay)
    {
        // m_connection is read once into a local, so a concurrent assignConnection(null) cannot
        // null it between the check and the call.
        AgentConnection connection = m_connection;

        if (connection == null)
        {
            return;
        }

        AgentSender as = connection.getAgentSender();
        if (as != null)
        {
            connection.getAgentSender().notifyEnqueue(this, canDelay);
        }
    }
    
    public final void notifyMsgEnqueued()
    {
        informAgentSender();
    }

    public final void notifyPTPFlowControlRelease()
    {
        informAgentSender();
    }
    public void addAcknowledgment(long tracking)
    {
    	synchronized(m_syncObj)
    	{
    		m_delegator.getGuarDoubtManager().msgAcknowledged(tracking, true);	
    	}
    }
}
