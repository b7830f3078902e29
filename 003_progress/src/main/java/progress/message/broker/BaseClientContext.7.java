package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Vector;
import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.util.IndexedList;
import progress.message.util.PriorityQueue;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IPTPFlowControlHandler;
import progress.message.zclient.Message;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.xonce.IXOnceHandle;

/**
 * Base client context state handling. Most state changes and queries go through m_delegator, and
 * m_syncObj guards the start, stop and disconnect transitions.
 */
public class BaseClientContext extends DebugObject implements IClientContext
{
/**
 * The id under which the pending reconnect timer is registered.
 */
private long   m_disconnectTimerId;

/**
 * The client context that state changes and queries are delegated to.
 */
IClientContext m_delegator;

/**
 * Holds agent registration refs
 */
protected static AgentRegistrar s_reg;

/**
 * single ref to the log manager
 */
private static LogManager s_logmgr;

/**
 * Indicates the state of the connection, client registration or queue consumer registration with the server.
 */
protected volatile int             m_state;

/**
 * The current restore position. An update on this object
 * indicate how much of the msg stream has been restored.
 */
private MsgRestorePos m_msgRestorePos;

/**
 * true indicates that all the msgs that have been scattered since
 * the last msg in the log are in the db
 */
private boolean m_msgsInDb = true;

/**
 * true indicates that all the non durable msgs that have been scattered since
 * the last msg in the log are in the db. This is only used with JMS topics.
 * It's set to false in the {@code restoreComplete()}.
 */
private boolean m_restoreNonDurableMsgs = true;

/**
 * inidcates that this client context DOES have guaranteed msgs in the database.<br>
 * This is only used with non-durable JMS topic subscribers.<br>
 * It gets to false during the {@code restoreComplete()} method.
 */
private boolean m_hasGuarMsgsInDB = true;

/**
 * The number of msgs being saved in the current client context
 */
protected int m_msgSavesInProgress;

/**
 * The number of msgs being saved in the current client context before the
 * wait queue is released. This counter is reset when the restore completes.
 */
private int     m_msgSavesBeforeWaitQueueInProgress;

/**
 * The max sequence number of messages saved before the wait queue was
 * released. This is reset to -1 when the restore completes.
 */
private long m_maxSeqNoSavedBeforeWaitQueue = -1;

/**
 * The number of messages still to be added to the offloaded pub/sub queue. While it is non-zero,
 * restoreComplete keeps m_msgsInDb true.
 */
protected int m_msgsToBeAddedToOffloadedQueue;

/**
 * Handle to msg queue for enqueueing outgoing mgrams
 */
protected ClientContextMgramQueue   m_outQueue;

/**
 * getMsg requests made during client disconnected period, enqueued so that they can be
 * replied to when connection to the client returns.
 */
private Vector m_startReqs = new Vector();

/**
 * flow controller for this conn...
 */
protected IFlowController m_flowController = null;

/**
 * ...the id...
 */
long m_id;


/**
 * The client's secutiry context.
 */
protected ClientSecurityContext m_secctx;

/**
 * Connection instance for the client [if any] for this client context.
 */
AgentConnection m_connection;

/**
 * Indicate that this client context is one of <code>JMS</code> <i>Topic</i> consumer.
 */
boolean m_isJMSTopicCC = false;

/**
 * Indicate that this client is binded to <code>JMS</code> <i>Topic</i> destination.
 */
boolean m_isJMSTopic = false;

//
// This holds the queue of ids of messages expected on the log
// queue following a replay of new-connection message
//
protected Vector m_logMsgsExpectedIds = new Vector();

//
// For xonce, the list of msgs that need to be re-enqueued
//
protected Vector m_msgsToReenqueue = new Vector();


/**
 * Holds reference to the group subscription client context when either active,
 * or disconnected during fault-tolerant grace period.
 */
private GroupSubscriptionClientContext m_groupSubCC = null;

/**
 * Sets ref. to handler for PTP flow control
 */
private IPTPFlowControlHandler m_ptpFlowControlHandler = null;

/**
 * When a fault-tolerant client resumes, the subject ack maps must be rebuilt.
 */
private boolean m_rebuildSubjectAckMapOnResume = false;


/**
 * Object to synchronize on for start, stop, prestop, client disconnected
 */
protected final Object m_syncObj;

/**
 * true once the client has been prepared for its final disconnect.
 */
private volatile boolean m_preparedDisconnect = false;

/**
 * true if the client may resume after a disconnect.
 */
private volatile boolean m_isResumable = false;

/**
 * true once the pending reconnect period has expired.
 */
private boolean m_disconnectExpired = false;

/**
 * Reset to false whenever a disconnect is postponed.
 */
private volatile boolean m_completedDbOverflowChecks = false;


private void
sendStartDeliveryReplies(Vector reqs)
{
try
{
     int size = reqs.size();

     for (int i= 0; i < size; i++)
     {
         // Each stored request gets an empty Message reply. An exception stops the loop, so later
         // requests get no reply, and during shutdown it is not logged.
         s_reg.getAdminSession().reply(new Message(), (Envelope)reqs.elementAt(i), false);
     }
}
catch (EGeneralException e)
{
    if (!Broker.isInShutdown()) {
        BrokerComponent.getComponentContext().logMessage(
            prAccessor.getString("STR062") + m_id + ": ", e,
            2 );
    }
}
}


/**
 * This is called once all the saved messages for the queue sender have
 * been restored.
 */
public void restoreComplete(MsgRestorePos pos)
{
try {
      // The proxy stays frozen for the whole state change. It is unfrozen in the finally block, so
      // an exception inside the synchronized block cannot leave it frozen.
      if (m_delegator.getProxyingHandle() != null)
                m_delegator.getProxyingHandle().freezeProxy();
      
      synchronized(m_syncObj)
      {
          if (DEBUG)
          {
              debug("restore complete");
          }

          // The order here matters. States 2 and 7 reset the tracking values, release guars and
          // the wait queue, then fall through into the state 6 work. State 6 goes straight to
          // clearing the in-db flags and setting STARTED (8). Any other state leaves the context
          // unchanged.
          switch (m_state)
          {
          case 2:
          case 7:
              //
              // Reset this to make sure there is no tracking
              // values hanging around
              //
              m_msgSavesBeforeWaitQueueInProgress = 0;
              m_maxSeqNoSavedBeforeWaitQueue = -1;

              m_msgRestorePos.update(pos);

              //
              // Durable subscribers with strict message order release their
              // pending reconnect guars first
              //
              if(Config.ENABLE_INTERBROKER && m_delegator.isDurable())
              {
                    BrokerSubscription bs = m_delegator.getDurableBrokerSubscription();

                    if(bs != null && bs.getDurableStrictMessageOrder())
                    {
                        // For strict-order durable subscribers, this call with true runs before
                        // the general release with false, so their pending reconnect guars are
                        // released first.
                        m_delegator.releasePendingReconnectGuars(true);
                    }
              }
              
              //
              // Release any Guars that are pending realease
              //
              m_delegator.releasePendingReconnectGuars(false);
              //
              // Release Msgs in Wait queue
              //
              m_delegator.releaseWaitQueue();

              //
              // Signal the agent sender now that the restore is complete
              //
              informAgentSender();

              /**
               * fallthrough
               */
          case 6:
              //
              // Until this point, there might be more msgs in the db and
              // msgsInDB will be true.
              //
              if (DEBUG)
              {
                  debug(this + ": Setting msgsInDb = false");
              }

              // m_msgsInDb may only go false when nothing can still be on its way to the database:
              // the offloaded queue is empty, no adds to it are pending and no saves are running.
              // Otherwise the flag stays true even though the state still becomes STARTED.
              if ( m_outQueue.getOffloadedPubSubQueue().isEmpty() &&
                  m_msgsToBeAddedToOffloadedQueue == 0 &&
                  m_msgSavesInProgress == 0
                 )
              {
                  m_msgsInDb = false;
                  if (m_isJMSTopic ||  m_isJMSTopicCC) {
                      m_restoreNonDurableMsgs = false;
                      m_hasGuarMsgsInDB = false;
                      /**
                       * Reset the size tracker of this client context
                       */
                      ICCSizeTracker trk = m_delegator.getCCSizeTracker();
                      if (trk != null)
                          trk.reset();
                  }
              }

              // Threads waiting on m_syncObj are woken only after the state is STARTED.
              m_delegator.setState(8);
              m_syncObj.notifyAll();
              if (DEBUG)
              {
                  debug("state set to STARTED");
              }
        default:
            break;
          }
      }
}
finally
{
    if (m_delegator.getProxyingHandle() != null)
                m_delegator.getProxyingHandle().unfreezeProxy();
}
}


/**
 * This is called to release the msgs in the wait queue
 */
public void releaseWaitQueue()
{
    m_outQueue.releaseWaitQueue();
}


public void
waitForLogQMsgFlush()
{

}



/**
 * This is called to block until a remote restore has finished.
 */
public void waitForRemoteRestoreDone() throws InterruptedException
{
synchronized(m_delegator.getSyncObj())
{
    // Blocks until the offloaded pub/sub queue is empty. This thread only wakes on a notify of the
    // delegator's sync object.
    while (    !m_outQueue.getOffloadedPubSubQueue().isEmpty() )
    {
        m_delegator.getSyncObj().wait();
    }

    // Once drained, the state becomes INIT_RESTORE (6), the agent sender is informed and other
    // waiters are woken.
    m_delegator.setState(6);
    if (DEBUG)
    {
        debug("state set to INIT_RESTORE");
    }
    informAgentSender();
    m_delegator.getSyncObj().notifyAll();
}
}


/**
 *
 * Helper method for checking the guar messages contained in a given indexlist
 * to collect the ones that appear in the ClientContextMgramQueue.
 *
 * Collected messages are removed from the indexlist; the others are marked
 * in doubt. All messages in the wait queue are collected as well.
 *
 * @param pending the index list for which to pick the pending messages that are in our out quueue.
 * @return A List of the collected Mgrams, or null if there are none.
 *                <i>NOTE:</i> The caller of this method should return these msgs to the
 *                             state manager.
 *
 */
private final LinkedList
removeUnsentGuarMsgs(IndexedList pending)
{
    LinkedList ret = null;

    synchronized( m_syncObj )
    {

        // False if there are outgoing msgs
        boolean outQueueEmpty = m_outQueue.isOutQueueEmpty();

        for(Enumeration enu = pending.elements(); enu.hasMoreElements();)
        {
        IMgram m = (IMgram)enu.nextElement();

            // A message still in the out queue is collected and removed from the pending list. Any
            // other message is marked in doubt and stays in the list. If the out queue is empty,
            // every message is marked in doubt.
            if ( outQueueEmpty || !m_outQueue.containsOutgoingMsg(m) )
            {
                m_delegator.getGuarDoubtManager().setMessageInDoubt(m.getGuarenteedTrackingNum());
            }
            else
            {
                if ( ret == null )
                {
                    ret = new LinkedList();
                }

                ret.add(m);

                // Is this reference going to pendingGuar list?
                // Remove the tracking number as well.
                if( pending == m_outQueue.getPendingGuars() )
                {
                    // The out queue's own pending list is changed through its methods so the group
                    // subscription pending map is updated too. Any other list is edited directly.
                    m_outQueue.removePendingGuar(m.getGuarenteedTrackingNum());

                    // Remove it from the group subscription pending map as well.
                    m_outQueue.removeGroupSubGuarPending(m.getGuarenteedTrackingNum());
                }
                else
                {
                    pending.remove(m.getGuarenteedTrackingNum());
                }
            }
        }

        // The WaitQ entries are handed to the caller as well.
        if ( m_outQueue.countWaitQEnqueued() != 0 )
        {
        // The whole wait queue is emptied and every entry is handed back, whether or not it was in
        // the pending list.
        PriorityQueue waitQGuars = m_outQueue.clearWaitQueue();

            while ( waitQGuars.getEnqueued() > 0 )
            {
                if ( ret == null )
                {
                     ret = new LinkedList();
                }

                IMgram m = (IMgram)waitQGuars.dequeue();

                ret.add(m);
            }
        }
    }
    // This is null, not an empty list, when nothing was collected.
    return ret;
}



        private boolean m_xonceUnsentQMsgsRestoreInProgress = false;
        private Object m_xonceUnsentQMsgsRestoreInProgressSyncObj = new Object();
        private static final long WORKING_INFINITE = 9223372036854775807L;

        /**
         * Only one XOnce restore runs at a time. A second caller gets false and returns at once
         * without waiting.
         */
        private boolean beginXonceUnsentQMsgsRestore()
        {
            synchronized(m_xonceUnsentQMsgsRestoreInProgressSyncObj)
            {
                if(m_xonceUnsentQMsgsRestoreInProgress)
                {
                    return false;
                }
                else
                {
                    m_xonceUnsentQMsgsRestoreInProgress = true;
                    return true;
                }
            }
        }

        private void endXonceUnsentQMsgsRestore()
        {
            synchronized(m_xonceUnsentQMsgsRestoreInProgressSyncObj)
            {
                m_xonceUnsentQMsgsRestoreInProgress = false;
            }
        }



public void restoreUnsentQMsgs(boolean sync)
{
    // Remote brokers, interbroker connections and XOnce queue receivers
    // reenqueue their messages through the XOnce path.
    //
    if ( m_delegator.isRemoteBroker() || m_delegator.isInterbroker() ||
         (m_delegator.isXOnce() && isQueueReceiver()) )
    {
        if (DEBUG)
        {
            debug(this + ": Restoring unsent queueu messages, sync = " + sync);
        }

        if(beginXonceUnsentQMsgsRestore() == true)
        {

            try
            {

                synchronized (m_logMsgsExpectedIds)
                {
                    // Wait for reconnect processing to finish
                    while (sync && m_logMsgsExpectedIds.size() > 0)
                    {
                        try
                        {
                        m_logMsgsExpectedIds.wait();
                        }
                        catch (InterruptedException ie)
                        {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }

                    int count = m_msgsToReenqueue.size();

                    // Without sync, a non-empty expected-id list means nothing is reenqueued now.
                    if (m_logMsgsExpectedIds.size() != 0)
                    {
                        return;
                    }

                    AgentConnection c = m_delegator.getConnection();
                    IReenqueuer reenqueuer = (c != null ? c.getAgentSender() : null);

                    if (count > 0)
                    {
                        try
                        {

                            s_reg.getQMsgStateMgr().restoreXOnceMsgsToQueues(m_msgsToReenqueue, sync, reenqueuer);
                        }
                        catch (EAsyncOpNotSupported eaonp)
                        {
                            SessionConfig.logMessage(eaonp,
                                                     SessionConfig.getLevelSevere());

                            throw new EAssertFailure(this + " Unable to reenqueue queue messages.");
                        }

                        // The list handed to the state manager is replaced by a new Vector rather
                        // than cleared here.
                        m_msgsToReenqueue = new Vector();
                    }
                    else if (sync && reenqueuer != null)
                    {
                        reenqueuer.flushReenqueues();
                    }
                }
            }
            finally
            {
                endXonceUnsentQMsgsRestore();
            }
        }
    }
    else
    {
        IAgentQueue q = s_reg.getQueueProc().getQueueFromClientId(m_delegator.getId());
        
        if ( q == null )
            return;
        
        Vector toRestore = new Vector();
        InDoubtQMsgReenqueueEvt idmrEvt = new InDoubtQMsgReenqueueEvt(); 
        InDoubtQMsgReenqueueEvt replOnlyIdmrEvt = new InDoubtQMsgReenqueueEvt();
        
        replOnlyIdmrEvt.setReplicateOnly(true);
        idmrEvt.setReplOnlyEvt(replOnlyIdmrEvt);
        
        // Mutually exclusive with restore from log...
        int removed = 0;
        
        synchronized (m_delegator.getSyncObj())
        {
            // Pending queue messages are taken only in state 1 or lower. In any other state
            // nothing is restored.
            if ( m_state <= 1 )
            {
                for ( Enumeration qMsgsToRestore = m_outQueue.getPendingQMsgs(); qMsgsToRestore.hasMoreElements(); )
                {
                    IMgram msg = (IMgram)qMsgsToRestore.nextElement();
                    
                    if ( m_outQueue.containsOutgoingMsg(msg) )
                    {
                        m_outQueue.removePendingQmsg(msg.getGuarenteedTrackingNum());
                        toRestore.add(msg);
                        ++removed;
                        // Non-persistent replicated messages are tracked in the replicate-only
                        // event, which was attached to the main event above.
                        if (msg.isNonPersistentReplicated()) {
                            replOnlyIdmrEvt.addTracking(msg.getGuarenteedTrackingNum());
                        } else {
                            idmrEvt.addTracking(msg.getGuarenteedTrackingNum());
                        }
                    }
                }
            }
        }
        
        for ( int i = 0; i < toRestore.size(); ++i )
        {
            IMgram qMsg = (IMgram)toRestore.elementAt(i);
    
            if ( qMsg.isJMSPersistent() )
            {
                AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(qMsg.getGuarenteedTrackingNum());
    
                if ( tracker != null )
                {
                    // Receiver id 0 is set on the trackers of persistent messages before they are
                    // reenqueued.
                    tracker.setReceiverId(0L);
                }
            }
        }

        if ( toRestore.size() > 0 )
        {
            if ( DEBUG )
            {
                debug("Restoring " + toRestore.size() + " Queue Msgs to " + q + " sync=" + sync);
            }
    
            if(m_delegator.getConnection().getAgentSender() != null)
            {
                m_delegator.getConnection().getAgentSender().notifyReenqueue(
                    q, toRestore, sync, idmrEvt);
            }
        }
    }
}


/**
 * Returns true when the context is pending reconnect (state 1), either already or after this call.
 * Returns false once the disconnect is prepared or expired, when the client is not registered, or
 * when the connection is missing or not fault tolerant.
 */
public boolean postponeDisconnect()
{
    /*
    * If we've already prepared the client to disconnect, there's no use
    * in postponing disconnection.
    */

    if ( m_preparedDisconnect )
    {
        return false;
    }

    if ( m_connection != null && m_connection.getFaultTolerant() )
    {
        /*
        * No postponement once the disconnect has expired.
        */

        if ( m_disconnectExpired )
        {
            return false;
        }

        LinkedList unsentGuars = null;
        LinkedList inDoubtGuars = null;        
        
        synchronized ( m_syncObj )
        {
            if ( m_state == 1 )
            {
                return true; // Already pending disconnect, success..
            }
            
            try
            {
                // Durable disconnect timeout will
                // follow just the durable-id and not
                // its root-id
                if(m_delegator.isDurable())
                    m_disconnectTimerId = m_id;
                else
                    m_disconnectTimerId = getRootId();
            }
            catch (EClientNotRegistered e)
            {
                return false;
            }

            if ( m_secctx.isFaultTolerant() )
            {
                // Only a fault-tolerant security context makes the client resumable here.
                setResumable(true);
            }
            
            m_delegator.setState(1);

        /* Stop activity monitoring while the client is disconnected.
        */

            if ( m_delegator.getActivityMonitorHandle() != null )
            {
                m_delegator.getActivityMonitorHandle().stopActivityMonitoring();
            }

            /**
             * Move all staged messages to the pending reconnect queue.
             */

            boolean pendingQueueDumped = true;

            for ( Enumeration pendingGuars = m_outQueue.getPendingGuars().elements();
                  pendingGuars.hasMoreElements(); )
            {
                IMgram m = (IMgram)pendingGuars.nextElement();

                // Group subscription members always move their pending
                // messages; others only while the PRQ has room.

                if ( m_groupSubCC != null ||
                     m_outQueue.hasRoomForPendingReconnect(m) )
                {
                    if ( DEBUG )
                    {
                        debug(this + "postponeDisconnect moving " + m.getGuarenteedTrackingNum() + " from PQ to PRQ");
                    }

                    if ( !( m_outQueue.containsOutgoingMsg(m) ) )
                    {
                        m_delegator.getGuarDoubtManager().setMessageInDoubt(m.getGuarenteedTrackingNum());
                    }

                    m_outQueue.addPendingReconnect(m);
                    m_outQueue.removePendingGuar(m.getGuarenteedTrackingNum());
                }
                else
                {
                        pendingQueueDumped = false;
                }
            }

            // The wait queue moves to the PRQ only if every pending guar moved. If any stayed
            // behind for lack of room, the wait queue is left where it is.
            if (pendingQueueDumped == true)
            {
                    m_outQueue.releaseWaitQueueToPRQ();
            }

            /*
            *           Unsent guar msgs
            */
            if (DEBUG)
            {
                debug(this + ": saving unsent guar messages.");
            }
            // At this point the pending list holds only guars that did not fit in the PRQ. Those
            // still in the out queue are collected for saving, and the rest are marked in doubt.
            unsentGuars = removeUnsentGuarMsgs(m_outQueue.getPendingGuars());

            // Notify the message tracker that these messages have been saved.
            // Note that it is the responsibility of the saveMgramList method
            // to indicate if these message have truely been saved.
            notifySave( unsentGuars, true );

            /*
            *           Remaining pending guar msgs (from IndexedList) are in doubt.
            */
            IndexedList remainingGuars = m_outQueue.newPendingGuarsList();

            // If provided, save each of these msgs.

            if ( remainingGuars != null && remainingGuars.count() > 0 )
            {
                inDoubtGuars = new LinkedList();

                for ( Enumeration enu = remainingGuars.elements(); enu.hasMoreElements(); )
                {
                    IMgram m = (IMgram)enu.nextElement();

                    inDoubtGuars.add(m);
                }

                // Notify the message tracker that these messages have been saved.
                // Note that it is the responsibility of the saveMgramList method
                // to indicate if these message have truely been saved.
                notifySave( inDoubtGuars, true );
            }

            setMinSendPriority(0);

            m_completedDbOverflowChecks = false;
            m_startReqs.clear();
            m_syncObj.notifyAll();
        }
        // From here the work runs outside m_syncObj. Get requests are cleared, the log is flushed
        // and queue messages are reenqueued with sync true before the saves.
        s_reg.getQueueProc().clearGetRequests(m_id);

        //
        // Flush the log receive queue to force restore
        // to progress before we proceed
        //
        try{ s_logmgr.flush(true); }
        catch (InterruptedException ex){}

        // Move message in queue receivers (both PTP and JMS Q) to reenqueue strategy
        m_delegator.restoreUnsentQMsgs(true);

        // If this is an XOnce connection then we need
        // to move the in-flight queue messages to the ghost list
        // (in-doubt mgram list).
        //
        IXOnceHandle xoh = m_delegator.getXOnceHandle();

        if (xoh != null)
        {
            synchronized(m_syncObj)
            {
                Enumeration inDoubtQMsgs = m_outQueue.newPendingQMsgsList().elements();

                while ( inDoubtQMsgs.hasMoreElements() )
                {
                    IMgram m = (IMgram)inDoubtQMsgs.nextElement();

                    xoh.addInDoubtQMsg(m);
                }
            }
        }

        //
        //           Save the unsent guar msgs
        //
        saveMgramList(unsentGuars, false, false, false);


        //
        //           Save the in-doubt guar msgs
        //
        saveMgramList(inDoubtGuars, true, true, false);

        informAgentSender();

        //
        // Cancelling restore
        //
        m_delegator.cancelMsgRestore();

        //
        // Check if we need to removed non-durable messages here...
        //
        synchronized(m_syncObj)
        {
            // Non-durable topic messages whose restore never completed (restoreComplete clears the
            // flag) are deleted up to the current log sequence number. This happens only when no
            // guaranteed messages of this context are in the database, and the size tracker is
            // reset to that number.
            if ((m_isJMSTopic || m_isJMSTopicCC) && m_restoreNonDurableMsgs && !m_hasGuarMsgsInDB)
            {
                /*
                 * Delete the subscription's messages up to the current log sequence number
                 */
                long maxMsgIdToDelete = s_reg.getLogManager().getSeqNo();
                s_reg.getDeleteSubscriptionManager().beginDeleteSubscription(
                                            m_delegator, maxMsgIdToDelete, false, false);
                m_restoreNonDurableMsgs = false;
                ICCSizeTracker trk = m_delegator.getCCSizeTracker();
                if (trk != null)
                    trk.reset(maxMsgIdToDelete);
            }
        }

        /*
        * Let any publishing clients know that they may be able to continue publishing.
        */

        m_outQueue.informStoppedPublishers();

        //
        //           Dump outgoing queue AFTER! we write to the database.
        //
        m_outQueue.dumpOutQueue();

        //
        // disconnect the flow controller
        //
        if ( m_flowController != null )
        {
            m_flowController.disconnect();
        }
        //
        // release the PTP flow control handler
        //
        if ( m_ptpFlowControlHandler != null )
        {
            m_ptpFlowControlHandler = null;
        }
        //
        // Reserve a place for ourselves
        //
        if ( m_secctx.getParentId() == -1 && !m_delegator.isDurable() )
        {
            // Only root clients (parent id -1) that are not durable reserve connection counts.
            AgentConnection.reserveConnectionCounts(getAppid(), m_secctx.getClientIPAddress());
        }

        //
        // Start a timer that will terminate this reconnect possibility.
        //
        startDisconnectTimer(getDisconnectTimeout());
        //
        // Notify the subscription group
        //
        if(m_delegator.isGroupSubscriptionMember())
        {
            m_groupSubCC.notifyGroup();
        }

        if ( DEBUG )
        {
            debug(m_delegator + " starting posponement of disconnect.");
        }
        return true;
    }

    return false;
}



public void recoveryComplete()
{
if ( m_secctx.isFaultTolerant() )
{
    if ( !m_delegator.isDurable() )
    {
        setResumable(true);
    }
    else if ( m_delegator.getLastConnectedTime() == -1 )
    {
        setResumable(true);
    }

    // The subject ack maps are rebuilt when the client resumes.

    if ( m_delegator.isDurable() || m_isJMSTopicCC || m_isJMSTopic )
    {
        if (DEBUG)
        {
            debug("Setting rebuild subject map for " + m_delegator);
        }
        m_rebuildSubjectAckMapOnResume = true;
    }
}

try
{
    // Durable clients use their own id for the timer,
    // others use the root id.
    //
    if(m_delegator.isDurable())
        m_disconnectTimerId = m_id;
    else
        m_disconnectTimerId = getRootId();
}
catch (EClientNotRegistered e)
{
    // If the client is not registered, the timer uses the context's own id whether or not it is
    // fault tolerant.
    if ( !m_secctx.isFaultTolerant() )
    {
        m_disconnectTimerId = m_id;
    }
    else
    {
        m_disconnectTimerId = m_id;
    }
}

// A context recovered in state 1 gets its connection reservation and reconnect timer again, as in
// postponeDisconnect.
if (m_state == 1)
{
    //
    // Reserve a place for ourselves
    //
    if ( m_secctx.getParentId() == -1 && !m_delegator.isDurable() )
        AgentConnection.reserveConnectionCounts(getAppid(), m_secctx.getClientIPAddress());

    // Start a timer
    startDisconnectTimer(getDisconnectTimeout());
}
}


/**
 * Register the pending reconnect timer with the disconnect timer manager.
 */

private final void startDisconnectTimer(long to)
{
// Precondition: state 1 (pending reconnect). Any other state throws EAssertFailure.
if (m_state != 1)
    throw new EAssertFailure(getAppid() + "/" + getUid() + " ERROR: Attempting to start pending reconnect timer in state: " + m_state);

// Expiry is absolute wall-clock time. For example, now = 1,000,000 ms with a 30,000 ms timeout
// registers 1,030,000.
long expiry = System.currentTimeMillis();
expiry += to;

s_reg.getDisconnectTimerManager().register(m_disconnectTimerId, m_id, expiry, true);
}


/**
 * Take the disconnect timeout sent from the client's ConnectionConfig
 * and apply the broker's own timeout.  The lower timeout wins.  A
 * timeout of 0 or less means no limit.
 */

private long
getDisconnectTimeout()
{
	// Example: a broker limit of 60 s gives 60,000 ms. A presented value of 30,000 returns 30,000,
	// and a presented value of 90,000 or 0 returns 60,000. A broker limit of 0 returns the
	// presented value, or Long.MAX_VALUE if none is presented. The presented value is compared
	// directly with the millisecond limit.
	long configuredBrokerLimit = Config.CLIENT_RECONNECT_TIMEOUT;
	long brokerLimit;
	
	// The configured limit is in seconds, so convert to millis.
	// If they set the limit to 0, we'll take that to mean infinity...
	
	if(configuredBrokerLimit <= 0)
	    brokerLimit = Long.MAX_VALUE;
	else
	    brokerLimit = configuredBrokerLimit * 1000;

    if(m_secctx != null)
	{
	    long presented = m_secctx.getFaultTolerantReconnectTimeout();
	    if( presented <= 0 ) return brokerLimit;
	    if( brokerLimit < presented ) return brokerLimit;
	    return presented;
    }
	else return brokerLimit;
}


/**
 * Get the *root*'s unique id from the parent chain.
 */

public long getRootId()
throws EClientNotRegistered
{
long parentId = m_secctx.getParentId();
long rootId = -1;

// A context that names itself as its parent is rejected with an assertion.
if (parentId == m_id)
{
    throw(new EAssertFailure("Error obtaining root id. Parent id equals child id: " + this));
}

// This follows parent ids until one reports -1. For example, parent 5 whose parent is 3 whose
// parent is -1 gives root 3. With no parent at all, the context's own id is the root.
while (parentId != -1)
{
    /* Keep going til you find the root.
    */
    rootId = parentId;
    IClientContext parent = s_reg.getClient(parentId);
    parentId = parent.getCSC().getParentId();
}

if ( rootId == -1 ) // Just means this m_id is the root.
{
    rootId = m_id;
}

return(rootId);
}


/*------------------------------------< m_isResumable accessors >--------------------------------------*/

private final void setResumable(boolean isFT)
{
m_isResumable = isFT;
}

}
