package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import java.util.Date;
import java.util.LinkedList;
import java.util.Vector;

import progress.message.broker.fc.CCFlowControlTracker;
import progress.message.client.EConnectFailure;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ClientConnectParms;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IExpirePrecheck;
import progress.message.zclient.IPTPFlowControlHandler;
import progress.message.zclient.IResumeCredentials;
import progress.message.zclient.SessionConfig;

public class BaseClientContext extends DebugObject implements IClientContext
{
   //////////////////////////////////////////////////////////////////
   // data

   /**
    * the client context this base implementation works for
    */
   IClientContext m_delegator;

   /**
    * agent registrar, for convenience
    */
   protected static AgentRegistrar s_reg;

   /**
    * transaction manager, for convenience
    */
   protected static TransactionMgr s_txnmgr;

   /**
    * current state of the agent
    */
   protected volatile int m_state;

   /**
    * message restore thread
    */
   private MsgRestorer m_msgRestorer;

   /**
    * offloaded message restore thread
    */
   private OffloadedMsgRestorer m_offloadedMsgRestorer = null;

   /**
    * current position in message store for restoring messages.
    */
   private MsgRestorePos m_msgRestorePos;

   /**
    * true if there are any messages in the store. used to determine
    * if we should start the restore thread.
    */
   private boolean m_msgsInDb = true;

   /**
    * allow non-durable messages to be restored
    */
   private boolean m_restoreNonDurableMsgs = true;

   /**
    * true if there are any guaranteed messages in the store
    */
   private boolean m_hasGuarMsgsInDB = true;

   /**
    * # of message saves which are currently in progress.
    */
   protected int m_msgSavesInProgress;

   /**
    * # of in progress message saves that should still be inserted to wait queue
    * after the initial restore is complete.
    */
   private int m_msgSavesBeforeWaitQueueInProgress;

   /**
    * highest guar seq no for a message insert in progress where the insert should
    * remain on the wait queue.
    */
   private long m_maxSeqNoSavedBeforeWaitQueue = -1;

   /**
    * # of message saves which are *postponed* and currently in progress
    */
   protected int m_msgPostponedSavesInProgress;

   /**
    * # of message saves in progress for a remote broker restore
    */
   protected int m_msgSavesForRemoteBrokerInProgress;

   /**
    * current position in the remote message store for restoring messages
    */
   private MsgRestorePos m_remoteMsgRestorePos;

   /**
    * this is assigned in connect()
    */
   private ClientConnectParms m_clientConnectParms;

   /**
    * transactions in the 'in doubt' state for this client,
    * joined by joinInDoubtTxns()
    */
   private java.util.Vector m_inDoubtTxns;

   /**
    * output queue
    */
   protected ClientContextMgramQueue m_outQueue;

   /**
    * pending start delivery requests
    */
   private Vector m_startReqs = new Vector();

   /**
    * client id
    */
   long m_id;

   /**
    * security context, for convenience
    */
   protected ClientSecurityContext m_secctx;

   /**
    * agent connection being used
    */
   AgentConnection m_connection;

   /**
    * initially false, set to true on disconnect
    */
   boolean m_disconnecting;

   /**
    * reason the agent is disconnecting. valid only if m_disconnecting
    * is true.
    */
   int m_disconnectReason;

   /**
    * if true, this CC is associated with a JMS connection.
    */
   boolean m_isJMSConnection = false;

   /**
    * flag to indicate JMS Session type: queue receiver JMS session
    */
   boolean m_isJMSQueueReceiver = false;

   /**
    * flag to indicate JMS Session type: queue browser JMS session
    */
   boolean m_isJMSQueueBrowser = false;

   /**
    * flag to indicate a JMS topic client context
    */
   boolean m_isJMSTopicCC = false;

   /**
    * flag to indicate JMS Session type: topic JMS session
    */
   boolean m_isJMSTopic = false;

   /**
    * true if the agent represents a remote node
    */
   boolean m_isRemoteNode = false;

   /**
    * expire precheck set on the output queue for interbroker connections
    */
   private IExpirePrecheck m_preChecker = null;

   /**
    * group subscription this member belongs to
    */
   private GroupSubscriptionClientContext m_groupSubCC = null;

   /**
    * true if group offload message restore has been cancelled.
    * make sure to synchronize on m_syncObj when changing or checking
    * the value of this object.
    */
   private boolean m_groupOffloadCancelled = false;

   /**
    * Flow Control data
    */
   private IPTPFlowControlHandler m_ptpFlowControlHandler = null;
   private CCFlowControlTracker m_CCFlowControlTracker;

   private Vector m_resumableSocketIds = new Vector();

   /**
    * true while the subject ack map is to be rebuilt on resume
    */
   private boolean m_rebuildSubjectAckMapOnResume = false;


   protected final Object m_syncObj;

   private boolean m_pinging;

   //flag to indicate whether a client context object can be resumed
   private volatile boolean m_isResumable = false;

   //flag to indicate whether the disconnect of a client context object has expired;
   //cleared on connect, resume and resumePreempted
   private boolean m_disconnectExpired = false;

   private static DebugObject m_Sonic00027420;
   private static boolean m_done;

   public void pingReplyRcvd()
   {
      // Clears the ping flag and wakes every thread waiting on m_syncObj.
      synchronized (m_syncObj)
      {
         m_pinging = false;
         m_syncObj.notifyAll();
      }
   }

   public void connect(
      AgentConnection conn, boolean isInterbroker, short ackMode)
      throws EConnectFailure
   {
      if (m_isRemoteNode)
      {
         throw new EAssertFailure(m_delegator + ": connect() called for remote node CC");
      }

      // flag a subscription trim in progress on the durable CC tracker
      if (m_state != 0)
      {
         // Done before the state check and outside m_syncObj, so the flag is set even when connect
         // then throws.
         if (m_delegator.getDurableCCTracker() != null)
         {
            m_delegator.getDurableCCTracker().isSubscriptionTrimInProgress(true);
         }
      }

      synchronized (m_syncObj)
      {
         // Only a disconnected context (state 0 or 1) may connect.
         if ((m_state != 1) && (m_state != 0))
         {
            throw new EAssertFailure(
               m_delegator + ": connect() called while already connected: " +
               m_state);
         }

         // if in the middle of resetting the ack map, reset the flag
         if (m_rebuildSubjectAckMapOnResume)
         {
             m_rebuildSubjectAckMapOnResume = false;
             m_syncObj.notifyAll();
         }

         // Both restore positions start over, then jump past any messages already handed to a
         // pending DeleteSubscription so they are not restored again.
         m_msgRestorePos.reset();
         m_remoteMsgRestorePos.reset();

         long msgId = AgentRegistrar.getAgentRegistrar().getDeleteSubscriptionManager().getMaxDeleteMsgId(m_id);
         if (msgId > -1)
         {
            // DeleteSubscription already called, update restore positions
            m_msgRestorePos.update(msgId, m_msgRestorePos.getSeqno());
            m_remoteMsgRestorePos.update(msgId, m_remoteMsgRestorePos.getSeqno());
         }

         // Topic contexts never restore non-durable messages after connect, and the size tracker
         // is reset to the delete position (-1 when none is pending).
         if (m_isJMSTopic || m_isJMSTopicCC)
         {
            m_restoreNonDurableMsgs = false;
            m_hasGuarMsgsInDB = false;

            ICCSizeTracker trk = m_delegator.getCCSizeTracker();
            if (trk != null)
            {
               trk.reset(msgId);
            }
         }

         m_delegator.setAckMode(ackMode);
         m_delegator.setState(2);
         assignConnection(conn);

         // A null connection is accepted; then the security context and connect parms keep their
         // earlier values and no resumable socket ids remain.
         if (conn != null)
         {
            m_secctx = conn.getSecurityContextFromId(m_id);
            m_clientConnectParms = conn.getClientConnectParms();
            if (m_clientConnectParms != null)
            {
               m_secctx.setFaultTolerantReconnectTimeout(m_clientConnectParms.getFaultTolerantReconnectTimeout());
            }
         }

         m_delegator.setInterbroker(isInterbroker);
         if (isInterbroker)
         {
            // guar msgs received from other broker must be checked if they
            // have since been expired/purged by SC
            m_preChecker = s_reg.getGSManager().getGSOrphanedMessageChecker();
            m_outQueue.setExpirePrecheck(m_preChecker);
         }
         m_inDoubtTxns = s_txnmgr.getInDoubtTxns(m_id);

         m_disconnecting = false;
         // make sure to reset disconnectReason here also
         m_disconnectReason = -1;

         m_disconnectExpired = false;
         setupPTPFlowController();

         // The handler is created after the flow controller is set up.
         m_ptpFlowControlHandler = SessionConfig.createPTPFlowControlHandler(m_delegator);

         if (DEBUG)
         {
            debug("state set to STOPPED");
         }
      }

      if (m_delegator.isGroupSubscriptionMember())
      {
         m_groupSubCC.notifyGroup();
      }

      if (m_delegator.isGroupSubscription())
      {
         m_groupOffloadCancelled = false;
      }
   }

   //assign connection and reset
   private void assignConnection(AgentConnection connection)
   {
      m_connection = connection;
      // Each connect or resume adds its socket id; a null connection clears the list, which makes
      // goodResumeCredentials accept any credentials.
      if (connection != null)
      {
         m_resumableSocketIds.add(new Long(connection.getSocketId()));
      }
      else
      {
         m_resumableSocketIds.clear();
      }
   }

   /**
    * Checks the presented socket id against the resumable socket ids;
    * true if no socket ids are recorded.
    */
   public boolean goodResumeCredentials(IResumeCredentials credentials)
   {
      synchronized(m_resumableSocketIds)
      {
          // With no socket ids recorded, every resume is accepted.
          if (m_resumableSocketIds.size() == 0)
          {
             return true;
          }
          // A resume is only accepted when its socket id is among those recorded by earlier
          // connects or resumes.
          long presentedSocketId = credentials.getResumeSocketId();

          // look for matching socket id
          // and trim older socket ids from the front of the list
          boolean found = false;
          int idx = 0;
          for (idx = 0; idx < m_resumableSocketIds.size(); ++idx)
          {
             if (presentedSocketId == ((Long)m_resumableSocketIds.elementAt(idx)).longValue())
             {
                found = true;
                break;
             }
          }
          if (found)
          {
              for (int i = 0; i < idx - 1; ++i)
              {
                  m_resumableSocketIds.removeElementAt(0);
              }
          }

          return found;
      }
   }

   /**
    * this clear the resume related states
    *
    */
   public final void resumePreempted ()
   {
          setResumable(false);
          m_disconnectExpired = false;
   }

   public void resume(
      AgentConnection conn, boolean isInterbroker, short ackMode)
      throws EAssertFailure, InterruptedException, EConnectionNotResumable
   {
   	  synchronized (m_syncObj)
      {
         // A context may be resumed only once per setResumable(true): the flag is cleared below
         // before the state changes.
         if (!m_isResumable)
         {
             if (m_Sonic00027420.getDebug() && !m_done)
             {
                 try
                 {
                     m_done = true;
                     System.out.println("Resumable flag is not set for:" + (m_secctx != null ? m_secctx.getAppid() : "??") + " " + m_id);
                     Class clz = Class.forName("qa.sonicmq.faulttolerance.callbacks.LogTraceCallback");

                     clz.getMethod("printCaptureBuffer").invoke(null);

                     Class clz2 = Class.forName("qa.sonicmq.faulttolerance.callbacks.FailoverTestCallback");
                     clz2.getMethod("printCaptureBuffer").invoke(null);
                 }
                 catch (Exception pe) {pe.printStackTrace();}
             }

             throw new EConnectionNotResumable("Resumable flag is not set for:" + (m_secctx != null ? m_secctx.getAppid() : "??"));
         }

         // States -1 and 0 cannot be resumed.
         if (m_state <= 0)
         {
            // resume cannot proceed forward
            throw new EConnectionNotResumable("Invalid state to resume:" + m_state + " for:" + (m_secctx != null ? m_secctx.getAppid() : "??"));
         }
         else
         {
             setResumable(false);
             if (DEBUG)
             {
                debug("Resuming " + m_delegator.toString());
             }
         }

         // Unlike connect, resume dereferences conn, so it must not be null.
         assignConnection(conn);

         // use new connect parms in case it changed
         m_clientConnectParms = conn.getClientConnectParms();
         m_secctx = conn.getSecurityContextFromId(m_id);
         if (m_clientConnectParms != null)
         {
            m_secctx.setFaultTolerantReconnectTimeout(m_clientConnectParms.getFaultTolerantReconnectTimeout());
         }

         // use new topic ACK mode in case changed
         m_delegator.setInterbroker(isInterbroker);
         m_delegator.setAckMode(ackMode);

         // The flow controller is set up before a new handler is created, as in connect.
         setupPTPFlowController();

         m_ptpFlowControlHandler = SessionConfig.createPTPFlowControlHandler(m_delegator);

         setState(2);
         m_disconnectExpired = false;

        // Only sessions of version 28 or later clear a pending subject ack map rebuild; older
        // sessions leave the flag set.
        if (getClientSessionVer() >= 28)
        {
            if (m_rebuildSubjectAckMapOnResume)
            {
                m_rebuildSubjectAckMapOnResume = false;
            }
        }
        // Wakes threads in waitForStart and others waiting on m_syncObj for the state change.
        m_syncObj.notifyAll();
         if (DEBUG)
         {
            debug("client context resumed !");
         }
      }

   }

   public ClientConnectParms getClientConnectParms()
   {
      return m_clientConnectParms;
   }

   public void setClientConnectParms(ClientConnectParms parms)
   {
      m_clientConnectParms = parms;
   }

   public boolean startDelivery(Envelope req)
   {
      boolean restoring = false;

      try
      {
         synchronized (m_syncObj)
         {
            switch (m_state)
            {
               // A finally block below still runs on every return path, including these early
               // returns.
               case -1:
               case 0:
               case 1:
                  return false;


               // After starting the restorer, this case falls through into case 6 so the pending
               // start requests get their replies.
               case 2: // STOPPED

                  if (DEBUG)
                  {
                     debug("starting delivery");
                  }

                  if (m_isJMSConnection || m_isJMSQueueReceiver || m_isJMSQueueBrowser ||
                        SessionConfig.isJMSSession(m_delegator.getAppid()))
                  {
                     m_delegator.setState(8);
                     if (DEBUG)
                     {
                        debug("state set to STARTED");
                     }

                     if (DEBUG)
                     {
                        debug("JMS connection, session, queue receiver or browser - " +
                              "do not start MsgRestore thread");
                     }
                     m_syncObj.notifyAll();
                     return true;
                  }

                   if (m_isJMSTopic || m_isJMSTopicCC)
                   {
                     if (!m_restoreNonDurableMsgs)
                       {
                            if (DEBUG)
                            {
                                debug(this + ": Skipping restore because no messages are in db");
                            }
                            m_delegator.restoreComplete(m_msgRestorePos);
                            m_syncObj.notifyAll();
                            return true;
                        }
                  }

                  if (m_delegator.isRemoteBroker())
                  {
                     m_delegator.setState(8);
                     if (DEBUG)
                     {
                        debug("remote broker CC, state set to STARTED");
                     }
                     m_syncObj.notifyAll();
                     return true;
                  }

                  // group members do not create their own restorer
                  if (m_delegator.isGroupSubscriptionMember())
                  {
                     if (DEBUG) debug(this + ": Skipping restorer creation because member is part of group");
                     m_syncObj.notifyAll();
                     return true;
                  }

                  boolean doRemoteRestorePhases = false;
                  boolean durableSMO = false;
                  if (m_delegator.isDurable())
                  {
                      durableSMO =
                                 m_delegator.getDurableBrokerSubscription().
                                                getDurableStrictMessageOrder();

                      // Remote restore phases are only done for a durable with strict message
                      // order when this context is itself the active CWADS broker.
                      doRemoteRestorePhases =
                            durableSMO
                            &&
                            m_delegator.getCWADSActiveBroker() != null
                            &&
                            (m_delegator.getCWADSActiveBroker().getId() == m_delegator.getId());
                  }

                  // The restore is skipped when the store holds nothing, unless the interbroker
                  // hook is set or a group offload restore was cancelled; restoreComplete is still
                  // reported so waiters see the restore as finished.
                  if (!m_msgsInDb && !InterbrokerHook.isSet() && !m_groupOffloadCancelled)
                  {
                     if (DEBUG)
                     {
                        debug(this + ": Skipping restore because no messages are in db");
                     }
                     // still report the restore as complete
                     m_delegator.restoreComplete(m_msgRestorePos);
                     m_syncObj.notifyAll();
                     return true;
                  }

                  createMsgRestorerAndStart(durableSMO, doRemoteRestorePhases,false);
                  m_syncObj.notifyAll();
                  // no break

               case 6:
                  if (req != null)
                  {
                     // The request is queued with any earlier ones, and the whole list is swapped
                     // out and answered in one go.
                     m_startReqs.addElement(req);
                  }
                  Vector reqs = null;
                  reqs = m_startReqs;
                  m_startReqs = new Vector();
                  m_syncObj.notifyAll();
                  sendStartDeliveryReplies(reqs);
                  restoring = true;
                  break;

               case 5: // RESTORING_BROKER_STARTED
                   // A restorer is only started when the active CWADS broker is a different
                   // context, meaning messages come from the remote broker.
                   IClientContext activeCC = m_delegator.getCWADSActiveBroker();
                   if ((activeCC != null) &&
                       (activeCC.getId() != m_delegator.getId()))
                   {
                      // CWADS CC restoring from remote broker
                      createMsgRestorerAndStart(true, false,false);
                      restoring = true;
                   }
                   break;

               // Falls through so FINAL_RESTORE returns true like STARTED, but with restoring set,
               // so the finally block skips the remote restore done call.
               case 7:
                   restoring = true;
                   // no break
               case 8: // STARTED
                  return true;
            }
         } // synchronized
      } // try
      finally
      {
         if ( (s_reg.getQueueProc() != null) &&
                 (s_reg.getQueueProc().getDispatcher()!= null))
         {
             // Queue delivery is started for this client id whenever a dispatcher exists, whatever
             // the outcome above.
             s_reg.getQueueProc().startDelivery(m_id);
         }
         if (!restoring)
         {
            if (InterbrokerHook.isSet() && m_delegator.getProxyingHandle() != null)
            {
               s_reg.getRemoteRestoreManager().remoteRestoreDone(m_delegator);
            }
         }

         if (m_CCFlowControlTracker != null)
         {
            m_CCFlowControlTracker.startFCMonitor();
         }

         // Group members report restore complete at once, since the group does their restoring.
         if (isGroupSubscriptionMember())
         {
            m_delegator.restoreComplete(m_msgRestorePos);
            m_groupSubCC.notifyGroup();
         }
      }

      return false;
   }

   public void stopDelivery()
   {
      Vector reqs = null;
      boolean deleteMsgs = false;
      long maxMsgIdToDelete = 0;
      // guars dumped from the wait queue
      LinkedList waitQGuars = null;
      synchronized (m_syncObj)
      {
         // States 4 and 7 release the wait queue, then fall through with 3, 5 and 6 to collect
         // start requests; 8 only stops; every other state leaves without change.
         switch (m_state)
         {
            case 4:
            case 7:
               // release the remaining wait queue
               m_msgSavesBeforeWaitQueueInProgress = 0;
               m_maxSeqNoSavedBeforeWaitQueue = -1;
               waitQGuars = m_outQueue.dumpWaitQueue();
               notifySave(waitQGuars, true);
               // no break
            case 3:
            case 5:
            case 6:
               reqs = m_startReqs;
               m_startReqs = new Vector();
               // no break;
            case 8:
               break;
            default:
               return;
         }
         m_delegator.setState(2);

         // Topic contexts with no guaranteed messages stop restoring non-durable messages and
         // delete everything up to the current log sequence number.
         if ((m_isJMSTopic || m_isJMSTopicCC) && m_restoreNonDurableMsgs && !m_hasGuarMsgsInDB)
         {
            // cancelMsgRestore will occur outside sync
            deleteMsgs = true;

            // ensure no more messages will be restored through msg restorers
            maxMsgIdToDelete = s_reg.getLogManager().getSeqNo();
            m_restoreNonDurableMsgs = false;

            ICCSizeTracker trk = m_delegator.getCCSizeTracker();
            if (trk != null)
            {
               trk.reset(maxMsgIdToDelete);
            }
         }

         // wake up all publishers
         m_outQueue.informStoppedPublishers();

         // Inform activity monitor
         if (m_delegator.getActivityMonitorHandle() != null)
         {
            m_delegator.getActivityMonitorHandle().stopActivityMonitoring();
         }

         m_syncObj.notifyAll();
      }

      // The steps from here on run after m_syncObj is released; cancelMsgRestore can block while
      // it joins restore threads.
      if (m_CCFlowControlTracker != null)
      {
         m_CCFlowControlTracker.stopFCMonitor();
      }

      saveMgramList(waitQGuars,false,false,false);

      if (m_delegator.isGroupSubscriptionMember())
      {
         m_groupSubCC.notifyGroup();
      }

      // wake up subscriber blocked on pull-gets
      s_reg.getQueueProc().clearGetRequests(m_id);

      if (reqs != null)
      {
         sendStartDeliveryReplies(reqs);
      }

      // Runs after the state is set to 2, so a restorer that checks the state sees delivery
      // stopped.
      m_delegator.cancelMsgRestore();

      if (deleteMsgs)
      {
         s_reg.getDeleteSubscriptionManager().beginDeleteSubscription(
                                  m_delegator, maxMsgIdToDelete, false, false);
      }
   }

   public boolean isMsgRestoreCancelled()
   {
       synchronized (m_syncObj)
       {
         // No restorer, a cancelled one or a finished thread all count as cancelled.
         return (m_msgRestorer == null || ((MsgRestorerBase)m_msgRestorer).isRestoreCancelled() ||
                !m_msgRestorer.isAlive());
       }
   }

   //support lock/un/lock for cocurrency control
   private static class OffloadedMsgRestoreLock
   {
       private int count = 0;

       /**
        * Acquires the lock.
        */
       public synchronized void lock()
       {
           count++;
       }

       /**
        * Attempts to release this lock.
        */
       public synchronized void unlock()
       {
           if (count <=0)
           {
               throw new IllegalMonitorStateException();
           }
           count--;
       }

       /**
        * Queries the lock.
        *
        * @return <code>true</code> if the lock is held;
        * <code>false</code> otherwise
        */
       public synchronized boolean isLocked()
       {
           return count > 0;
       }
   }
   //protect m_offloadedMsgRestorer
   private OffloadedMsgRestoreLock m_offloadedMsgRestoreLock = new OffloadedMsgRestoreLock();

   public void cancelMsgRestore()
   {
      if (m_msgRestorer != null)
      {
         // A restorer that cancels its own restore cannot join itself, because join on the current
         // thread would never return, so it only clears the final-remote-restore disconnect flag
         // and leaves.
         if (Thread.currentThread() == m_msgRestorer)
         {
            if (DEBUG)
            {
               debug("cancelMsgRestore called by m_msgRestorer thread for m_cc: " + getAppid());
            }
            m_delegator.setDisconnectAfterFinalRemoteRestore(false);
            return;
         }

         m_msgRestorer.cancelRestore();

         boolean interrupted = false;
         // Join is retried in a loop because an interrupt aborts the wait; the interrupt is
         // remembered and restored on this thread once the restorer has stopped or is
         // disconnecting.
         while (m_msgRestorer.isAlive() && !m_msgRestorer.isDisconnecting())
         {
             try
             {
                 if (DEBUG)
                  {
                    debug(getAppid() + "Waiting for MsgRestorer to stop " + new Date());
                  }
                  m_msgRestorer.join();
                  if (DEBUG)
                  {
                    debug(getAppid() + "Wait for MsgRestorer join has exited " + new Date());
                  }
              }
              catch (InterruptedException e)
              {
                    // keep waiting for the restore thread and
                    // pass the interrupt on to the caller afterwards
                    interrupted = true;
              }

         }

         if (interrupted)
         {
                Thread.currentThread().interrupt();
         }

      }

      OffloadedMsgRestorer offloadedMsgRestorer = null;
      boolean exit = false;

      synchronized(m_syncObj)
      {
          offloadedMsgRestorer = m_offloadedMsgRestorer;
          // Keep track of lock
          m_offloadedMsgRestoreLock.lock();
          // Only a disconnected context (state 0) drops its offloaded restorer and waits for that
          // thread to end; otherwise the restorer is cancelled but kept.
          if (m_state == 0)
          {
              exit = true;
              m_offloadedMsgRestorer = null;
          }
      }

      try
      {
          if (offloadedMsgRestorer != null)
          {
            boolean interrupted = false;
            try
            {
                offloadedMsgRestorer.cancelRestoreAndWait(exit);
                if (exit)
                {
                    // wait for the offloaded restore thread to exit
                    while (offloadedMsgRestorer.isAlive())
                    {
                        offloadedMsgRestorer.join();
                    }
                }
            }
            catch(InterruptedException e)
            {
                interrupted = true;
            }

            if (interrupted)
            {
             Thread.currentThread().interrupt();
            }
          }

          long offloadedQueueMemoryLen = 0;

          synchronized(m_syncObj)
          {
            // Reset offloaded queue memory to zero
            offloadedQueueMemoryLen = m_outQueue.getOffloadedPubSubQueue().getMemoryLength();

            // Recorded so that a later startDelivery still restores for the group even when
            // m_msgsInDb is false.
            if (m_delegator.isGroupSubscription() && (null != offloadedMsgRestorer))
            {
               m_groupOffloadCancelled = true;
            }

            m_outQueue.getOffloadedPubSubQueue().reset();

            m_syncObj.notifyAll();
          }

          if (offloadedQueueMemoryLen > 0)
          {
            FlowToDiskMemoryManager.getFlowToDiskMemoryManager().updateMemorySize(-offloadedQueueMemoryLen,null,null);
          }

          // let the publishers blocked on me free to publish
          FlowToDiskMemoryManager.getFlowToDiskMemoryManager().releasePublishersBlockedOnMemoryForSubscriber(m_delegator);

          if (offloadedMsgRestorer != null)
          {
             synchronized(m_syncObj)
             {
                 m_delegator.checkFTDNotifyEventRequired(false);
             }
          }
      }
      finally
      {
          m_offloadedMsgRestoreLock.unlock();
      }
   }

   public void joinInDoubtTxns() throws InterruptedException
   {
      if (m_inDoubtTxns != null)
      {
         // Transactions are joined from last to first; the list is then dropped so later calls do
         // nothing.
         for (int i = m_inDoubtTxns.size() - 1; i >= 0; i--)
         {
            ((Transaction) m_inDoubtTxns.elementAt(i)).join();
         }

         m_inDoubtTxns = null;
      }
   }

//
// Restore parking code
//

   public void waitForStart() throws InterruptedException
   {
      synchronized (m_syncObj)
      {
         int state = m_state;
         // Loops so a wakeup for any other state change goes back to waiting; returns only in
         // STARTED (8).
         while (state != 8)
         {
            m_syncObj.wait();
            state = m_state;
         }
      }
   }


//
// Remote restore of ptp messages
//

/**
 * A CWADS CC has completed the initial restore from the remote broker
 */
public void initialRemoteRestoreComplete(MsgRestorePos pos) throws
    InterruptedException
{
   if (DEBUG) { debug("called initialRemoteRestoreComplete(pos) " + toString()); }
   // This method takes no lock itself; the caller must hold the monitor of getSyncObj(), or
   // notifyAll throws IllegalMonitorStateException.
   if ( m_msgSavesBeforeWaitQueueInProgress != 0)
   {
      Throwable t = new EAssertFailure(this + " Overwriting non-zero  m_msgSavesBeforeWaitQueueInProgress");
      BrokerComponent.getComponentContext().logMessage(
                        t, 1);
   }
   // Saves for the remote broker that are still in progress are counted as still belonging on the
   // wait queue.
   m_msgSavesBeforeWaitQueueInProgress = m_msgSavesForRemoteBrokerInProgress;
   m_maxSeqNoSavedBeforeWaitQueue = -1;
   m_delegator.setState(4);
   if (DEBUG) { debug("setting state to FINAL_REMOTE_RESTORE");}
   m_delegator.getSyncObj().notifyAll();
}

/**
 * handle final bitmap from remote broker
 * @param pos The position as of the final restore
 * @return false
 */
public boolean finalRemoteRestoreComplete(MsgRestorePos pos) {
   if (DEBUG) { debug(" called finalRemoteRestoreComplete(pos) " + toString()); }
    // this method declaration is not synchronized
    // record position remote db at which restore completed
   m_remoteMsgRestorePos.update(pos);

   m_delegator.releasePendingReconnectGuars(true);
   m_delegator.releaseWaitQueue();
   informAgentSender();
   m_delegator.setState(5);
   if (DEBUG) { debug("state set to RESTORING_BROKER_STARTED"); }
   m_delegator.getSyncObj().notifyAll();

   return false;
}

   public void initialRestoreComplete(MsgRestorePos pos)
   {
      Vector reqs = null;

      synchronized (m_syncObj)
      {
         // Only acts in state 6 (restoring); a call in any other state is ignored.
         if (m_state != 6)
         {
            return;
         }
         if (DEBUG) { debug("initial restore complete"); }

         // Saves still in progress at this point are counted so their inserts stay on the wait
         // queue after the initial restore.
         m_msgSavesBeforeWaitQueueInProgress = m_msgSavesInProgress;
         m_maxSeqNoSavedBeforeWaitQueue = -1;

         m_delegator.setState(7);
         m_msgRestorePos.update(pos);

         if (DEBUG) { debug(s_reg.getClientFullName(m_delegator) + " Initial restored complete: " + m_msgSavesInProgress + "/" + m_msgPostponedSavesInProgress + "/" + m_msgSavesBeforeWaitQueueInProgress + " - " + m_msgRestorePos); }

         reqs = m_startReqs;
         m_startReqs = new Vector();

         m_syncObj.notifyAll();
         if (DEBUG) { debug("state set to FINAL_RESTORE");}
      }
      // Replies are sent after m_syncObj is released.
      sendStartDeliveryReplies(reqs);
   }

}
