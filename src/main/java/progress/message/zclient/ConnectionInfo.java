package progress.message.zclient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import progress.message.client.EInterrupted;
import progress.message.client.EInterruptedByFailover;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.ETimeout;
import progress.message.msg.IExtendedTXNRequestHandle;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.zclient.xonce.IInboundContext;
import progress.message.zclient.xonce.IMsgTracker;
import progress.message.zclient.xonce.IOutboundContext;
import progress.message.zclient.xonce.IRecoveryMutex;
import progress.message.zclient.xonce.MgramTrace;

public class ConnectionInfo extends DebugObject 
                            implements IQuencher,
                                       IInboundContext,
                                        IOutboundContext,                                      
                                        IRecoveryMutex,
                                        IAckCommitListener,
                                        IDispatchable
                                     
{
  private final Connection   m_connection;
  private final ClientSenderQueue m_senderQueue;
  private final ArrayList    m_cancelledMsgQueue = new ArrayList();

  private int                m_minReceivePriority;
  private int                m_minGuarReceivePriority;
    // minimum TOPIC send priority, below which blocking will occur
  private int                m_minSendPriority;
  private boolean            m_blocked = false; // used with min send priority
    // true when we've reported m_blocked to any interested Connection
  private boolean            m_reportedBlocked = false;
  
  private long                m_blockedTime;
  private int                 m_blockedAtPriority;
  
  private Hashtable          m_previousBlocked = new Hashtable();
  private Hashtable          m_reportedBlockedDests = new Hashtable();
      
  private long               m_inDoubtTime = -1;

  private volatile boolean            m_isClosed = false;
  private boolean            m_isClosing = false;
  /** if the connection was dropped */
  private boolean            m_connDropped = false;
  
  // IDs of all guar. messsages received from
  // broker (for which no ack has been sent)
  private Vector  m_rcvdGuarMsgs;
  // IDs of all guar. Queue messsages received from
  // broker (for which no ack has been sent)
  private Vector  m_rcvdGuarQMsgs;
  
  private boolean m_waitingForFCRelease;
  
  private final IPTPFlowControlHandler m_ptpFlowControlHandler;                       

  private final boolean DEBUG0;
  
  ConnectionInfo(Connection connection)
  {
    super(DebugState.GLOBAL_DEBUG_ON ? "ConnectionInfo" : null);
    DEBUG0 = checkDebugFlags(32);
    m_connection = connection;
    IQuencher pendingQuencher = new IQuencher()
       {
         public void setMinEnqueuePriority(int prio) 
          {setMinGuarEnqueuePriority(prio);}
       };
    m_senderQueue = 
       new ClientSenderQueue(this,this,pendingQuencher,connection.getRoutingNodeName());
    m_ptpFlowControlHandler = SessionConfig.createPTPFlowControlHandler(this);
    m_senderQueue.setFlowControlHandler(m_ptpFlowControlHandler);
    m_rcvdGuarMsgs = new Vector();
    
    m_rcvdGuarQMsgs = new Vector();
  }
  
  

  public Connection getConnection()
  {return m_connection;}
  
  public String getUid()
    {return m_connection.getEffectiveUid();}

  public String getAppid()
    {return m_connection.getApplicationId();}
  
  /**
   * This method will return the MFM message associated with the
   * specified tracking number removing it in the process.
   *
   * @param trkNum the tracking number associated with MFM message.
   * 
   * @return MFM message (if found), <code>null</code> otherwise
   */
  synchronized IMgram ack(long trkNum,IMgram m)
  {
    // handle AckAck:
    if(handleGuarAckAck(trkNum))
      return null;

    // look up the pending message by its tracking number
    IMgram result = null;
    PayloadWrapper pw = m_senderQueue.removePendingMsg(trkNum);
    if(pw != null)
     result =  pw.getPayload();
    if (m != null)
    {
      if (m.isGuarenteed())
      {
        switch (m.getType())
        {
          case 3:
          case 14:
            sendAckAck(m);
            break;
        }      
      }
    }  
    return result;
  }

  /**
  * Called by Connection when it recognizes a failover has started.
  *  Cancel any currently blocked sends by notifying all blocked threads
  *  so that they can notice the error.  Discard queued messages
  *
  */
  synchronized void notifyStartOfRecovery()
  {
    notifyAll();
    m_senderQueue.dumpOutQueue();
    setMinSendPriority(0);
    MessageSorter sorter = null;
    if (m_connection != null)
    {
      sorter = m_connection.getMsgSorter();
      if (sorter != null)
      {
        sorter.notifyStartOfRecovery();
      }
    }
  }
      

  
  /**
  * Flush all messages from the outgoing queue 
  *
  */
  public synchronized void dumpOutQueue()
  {
    m_senderQueue.dumpOutQueue();
  }


  /**
  * Called by Connection when it disconnects during resolution.  Discards
  * queued messages and resets the minimum send priority to 0 so that the
  * message sender thread does not block.
  */
  public synchronized void onDisconnectDuringResolution()
  {

    m_senderQueue.dumpOutQueue();
    setMinSendPriority(0);
    MessageSorter sorter = null;
    if (m_connection != null)
    {
      sorter = m_connection.getMsgSorter();
      if (sorter != null)
      {
        sorter.resetMinEnqueuePriority();
      }
    }
  }


  /**
  * Called by Connection when it recognizes a failover has ended.
  *
  */
  synchronized void notifyEndOfRecovery()
  {
    MessageSorter sorter = null;
    if (m_connection != null)
    {
      sorter = m_connection.getMsgSorter();
      if (sorter != null)
      {
        sorter.notifyEndOfRecovery();
      }
    }
  }

  public final synchronized void notifyPTPResumed(String dest)
  {
    if(m_reportedBlockedDests.get(dest)!=null)
    {
      //this indicates that we have previously reported
      //this destination as being blocked.  Since its not indicated
      //as blocked any more, send the event notification
      m_previousBlocked.remove(dest);
      // All reported destinations are cleared when any one resumes, so one resumed event covers
      // them all.
      m_reportedBlockedDests.clear();
      sendQueueUnblockedEvent();
    }
  }
  
  synchronized boolean isAsyncDelivery(long trkNum)
  {
    return m_senderQueue.isAsyncDelivery(trkNum);
  }
  
  synchronized void notifyBlockedSenders()
  {
    notifyAll();
  }
  
  /**
  * Called by Connection when it disconnects, to free up threads which
  * might otherwise block forever.
  */
  synchronized void notifyConnectionDropped()
  {
    m_connDropped = true;
    notifyAll();
  }
    
  
  public void notifyMsgEnqueued()
  {
    getSender().notifyMsgEnqueued(this);
  }
  
  public void notifyPTPFlowControlRelease()
  {
    getSender().notifyMsgEnqueued(this);
    if(m_waitingForFCRelease)
      notifyAll();
  }
  
  public void notifyMsgEnqueued(boolean okToDelay)
  {
    getSender().notifyMsgEnqueued(this,okToDelay);
  }
  
  synchronized PayloadWrapper removeNackedMsg(long trkNum)
  {
    return m_senderQueue.removePendingMsg(trkNum);
  }
  
  public synchronized void setMinEnqueuePriority(int prio)
  {
    m_minReceivePriority = prio;
    notifyAll();
    
  }
  
  synchronized void setMinGuarEnqueuePriority(int prio)
  {
    m_minGuarReceivePriority = prio;
    notifyAll();
  }
  
  synchronized void setMinSendPriority(int prio)
  {
    m_minSendPriority = prio;
    if (CALLBACK) callback("",200,new Object[]{getUid(),getAppid(),new Integer(prio)});
    // Lowering the minimum to or below the blocked priority ends the blocked state; an unblocked
    // event is sent only if a blocked event was already reported.
    if (m_blocked && prio <= m_blockedAtPriority)
    {
      m_blocked = false;
      m_blockedAtPriority = -1;
      if (m_reportedBlocked)
      {
        m_reportedBlocked = false;
        sendTopicUnblockedEvent();
      }
    }
  }
  
  /**
   * The first check that finds blocked messages only records when blocking started; the blocked
   * event is sent from a later check, so a block shorter than one monitor period is never
   * reported.
   */
  synchronized void checkTopicFlowControl()
  {
    int blockedCount = m_senderQueue.getEnqueuedBelow(m_minSendPriority);

    if (blockedCount > 0)
    {
      if (!m_blocked)
      {
        m_blocked = true;
        // find highest priority with messages blocked
        m_blockedAtPriority = m_senderQueue.getMaxNonEmptyPriorityBelow(m_minSendPriority);
        m_blockedTime = System.currentTimeMillis();
      }
      else // we were blocked before this check, so send the blocked event
      {
        long elapsed = System.currentTimeMillis() - m_blockedTime;
        m_reportedBlocked = true;
        sendTopicBlockedEvent(elapsed);
      }
    }
  }

  private synchronized void sendTopicBlockedEvent(long elapsed) 
  {
    String uid = m_connection.getPrincipal().getName();
    String appid = m_connection.getApplicationId();
    String subject = SessionConfig.getAdminPrefix(uid,appid) + ".pubblocked";
    try
    { // just send event to currently connected client, with no JMS semantics
      Message event = new Message(subject);
      event.writeLong(m_connection.getClientId());
      event.writeInt(m_minSendPriority);
      event.writeLong(elapsed);
      Label lbl = new Label();
      lbl.setPriority((byte)12);
      lbl.setRouteLimit(1);
      
      Envelope env = new Envelope(event,lbl);
      internalSend(env,null,event.getSubject(),null);
    }
    catch(ENetworkFailure neverthrown){}
  }
  
  private synchronized void sendTopicUnblockedEvent()
  {
    String uid = m_connection.getPrincipal().getName();
    String appid = m_connection.getApplicationId();
    String subject = SessionConfig.getAdminPrefix(uid,appid) + ".pubresumed";
    try
    { // just send event to currently connected client, with no JMS semantics
      Message event = new Message(subject);
      event.writeLong(m_connection.getClientId());
      Label lbl = new Label();
      lbl.setPriority((byte)12);
      lbl.setRouteLimit(1);
      
      Envelope env = new Envelope(event,lbl);
      internalSend(env,null,event.getSubject(),null);
    }
    catch(ENetworkFailure neverthrown){}
  }
  
  synchronized void checkQueueFlowControl()
  {
    if(m_ptpFlowControlHandler.hasBlocked())
    {
      String[] blockedNow = m_ptpFlowControlHandler.getBlockedDestinations();
      Vector reportList = new Vector();
      //first pass, build up list of destinations that were blocked now
      //and were blocked previously.  Update the list that we have reported this
      //being as blocked earlier
      for(int i=0; i < blockedNow.length; i++)
      {
        // A destination is reported only when it is blocked on two consecutive checks, as with
        // topic blocking.
        if(m_previousBlocked.containsKey(blockedNow[i]))
        {
          reportList.addElement(blockedNow[i]);
          m_reportedBlockedDests.put(blockedNow[i],blockedNow[i]);
        }
      }
      //Now that we have recorded the report, reset the previous blocked
      //destinations list so that we perform the logic again next time
      m_previousBlocked.clear();
      
      //second pass, update previous blocked with the results from
      //this most current pass
      for(int i=0; i < blockedNow.length; i++)
      {
        m_previousBlocked.put(blockedNow[i],blockedNow[i]);
      }
      //now, if we have anything in the reportList, we need to send
      //an event to the admin framework
      if(reportList.size() > 0)
      {
        String[] destArray = new String[reportList.size()];
        reportList.copyInto(destArray);
        sendQueueBlockedEvent(destArray);
      }
    }//if(blocked)
    else
    {
      m_previousBlocked.clear();
    }
  }
    
  private synchronized void sendQueueBlockedEvent(String[] destinations) 
  {
    String uid = m_connection.getPrincipal().getName();
    String appid = m_connection.getApplicationId();
    String subject = SessionConfig.getAdminPrefix(uid,appid) + ".sendblocked";
    try
    { // just send event to currently connected client, with no JMS semantics
      Message event = new Message(subject);
      event.writeInt(destinations.length);
      for(int i=0; i < destinations.length; i++)
      {
        //strip off queue prefix if necessary, since this isn't admin
        //stuff, just community stuff....
        if(destinations[i].startsWith("$Q."))
          event.writeUTF(destinations[i].substring("$Q.".length()));
        else
          event.writeUTF(destinations[i]);
      }
      Label lbl = new Label();
      lbl.setPriority((byte)12);
      lbl.setRouteLimit(1);
      
      Envelope env = new Envelope(event,lbl);
      internalSend(env,null,event.getSubject(),null);
    }
    catch(ENetworkFailure neverthrown){}
    catch(IOException neverThrown){}
  }
  
  private synchronized void sendQueueUnblockedEvent()
  {
    String uid = m_connection.getPrincipal().getName();
    String appid = m_connection.getApplicationId();
    String subject = SessionConfig.getAdminPrefix(uid,appid) + ".sendresumed";
    try
    { // just send event to currently connected client, with no JMS semantics
      Message event = new Message(subject);
      Label lbl = new Label();
      lbl.setPriority((byte)12);
      lbl.setRouteLimit(1);
      
      Envelope env = new Envelope(event,lbl);
      internalSend(env,null,event.getSubject(),null);
    }
    catch(ENetworkFailure neverthrown){}
  }
  
  
  synchronized void monitor()
  {
    checkQueueFlowControl();
    checkTopicFlowControl();
  }
  
  private final boolean waitForEnqueueClearance(byte prio, boolean isRecoveryThread) throws ENotConnected,
                EInterruptedByFailover,
                InterruptedException,
                EConnectionClosing
  {
    return waitForEnqueueClearance(prio,false,false,null,null,true,isRecoveryThread);
  }

  private final boolean waitForEnqueueClearance(byte prio,
                                                boolean guar,
                                                boolean fcDisabled,
                                                String routing,
                                                ISubject subject,
                                                boolean isPubSub,
                                                boolean isRecoveryThread)
                                                throws ENotConnected,
                                                EInterruptedByFailover,
                                                InterruptedException,
                                                EConnectionClosing
  {
    if(isRecoveryThread)
      return true;
    
    // Priorities above 9 are exempt from receive-side throttling, so they are enqueued even while
    // the broker has raised the minimum priority.
    if(prio > 9)
    {  //we won't care about a priority great than 9 since we won't
      //throttle based on these messages
      return true;
    }
    checkForClosedConnection();
    
    // A message passes only if it clears the general minimum and, when guaranteed, also the
    // separate guaranteed minimum; both are raised and lowered independently by the quenchers.
    if(prio >= m_minReceivePriority)
    { //We're OK, so return
      if (!guar || prio >= m_minGuarReceivePriority)
      {
        return true;
      }
    }

    while(true)
    {
      // With async delivery, a blocked point-to-point destination returns false instead of
      // waiting, so the caller can throw a flow-control exception rather than hang.
      if(fcDisabled &&
         subject!=null &&
         subject.isSubjectSet() &&
         m_ptpFlowControlHandler.isDestinationBlocked(routing,subject,isPubSub))
      {
        return false;
      }
      // This runs under the monitor held by the synchronized callers; wait() releases it so the
      // priority setters, close, and failover notifications can wake this thread.
      wait();
      // The wake-up may come from close, drop, or failover rather than a priority change, so
      // connection state is rechecked before the priority test.
      checkForClosedConnection();
      
      if (prio >= m_minReceivePriority)
      {
        if (!guar || prio >= m_minGuarReceivePriority)
        {
          return true;
        }
      }
    }
  }

  synchronized boolean waitForEnqueueClearance(byte prio, long timeoutMillis, boolean isRecoveryThread) throws ENotConnected,
                ETimeout,
                EInterruptedByFailover,
                InterruptedException,
                EConnectionClosing
  {
    if(isRecoveryThread)
      return true;

    if(prio > 9)
    {  //we won't care about a priority great than 9 since we won't
      //throttle based on these messages
      return true;
    }
    
    checkForClosedConnection();
    if(prio >= m_minReceivePriority)
    { //We're OK, so return
      return true;
    }
    
    long endtime;

    long curtime = System.currentTimeMillis();
    endtime = curtime + timeoutMillis;

    // The remaining time is recomputed after each wake-up, so a spurious notify does not restart
    // the full timeout; for example, with a 500 ms timeout and a wake at 200 ms, the next wait is
    // 300 ms.
    while(curtime < endtime)
    {
      wait(endtime-curtime);
      checkForClosedConnection();
      // Unlike the untimed variant, this ignores the guaranteed-priority threshold and only checks
      // the general minimum.
      if(prio >= m_minReceivePriority)
        return true;
      curtime = System.currentTimeMillis();
    }
    
    // time limit expired.  Throw exception.
    throw new ETimeout("Timeout while waiting to enqueue message");
    
  }

 /**
  * Wait for all messages queued to be sent to server to be delivered.
  *
  * @param timeout the timeout period we want to wait (-1 means we
  * wait indefinitely)
  * @return TRUE if the wait for delivery timed out, FALSE otherwise
  */
  public final synchronized boolean  waitForMessageDelivery(long timeout)
  {
    long start=0;
    long last=0;
    boolean interrupted = false;
    boolean firstWait = true;
    boolean unlimited = (timeout == -1);

    // While this is set, notifyPTPFlowControlRelease wakes this waiter, so releases from
    // point-to-point flow control count as delivery progress.
    m_waitingForFCRelease = true;
    /* Make sure we block until all msgs on the queue are delivered before actually closing
     * connection.
     */
    boolean timedOut = false;
      
    // The loop also ends when the connection drops or closes, so a close never waits on messages
    // that can no longer be delivered.
    while ( hasUnsentMessages() && !m_connDropped && !m_isClosed )
    {
      if(firstWait)
      {
        start = System.currentTimeMillis();
        last = start;
      }
      else if(!unlimited)
      {
        long now = System.currentTimeMillis();
        // Only the time spent since the last wake is subtracted; for example, a 1000 ms timeout
        // woken at 400 ms and again at 700 ms leaves 300 ms.
        timeout -= (now - last);
        last = now;
      }

      // no time left to wait
      if (!unlimited && timeout <= 0) 
      {
         timedOut = true;
         break;
      }

      try
      {
        if(unlimited)
          wait();
        else
          wait(timeout);
      }
      catch (InterruptedException e) 
      {
        if (checkDebugFlags(8192)) debug("Interrupted waiting for message delivery");
        interrupted = true;
        break;
      }
      firstWait = false;    
    }
    m_waitingForFCRelease = false;
    if(interrupted)
    {
      // The interrupt status is restored so the caller still sees the interruption that cut the
      // wait short.
      Thread.currentThread().interrupt();
    }
    if(DEBUG0)
    {
      long wait = start > 0 ? 
                    System.currentTimeMillis() - start
                    : 0;
      debug(getAppid()+": Waited "+wait+"ms for message delivery, interrupted= "+interrupted+", Has unsent: "+hasUnsentMessages());
    }
    // The result is true only if the wait timed out and messages are still unsent; a drop, close,
    // or interrupt yields false.
    return timedOut && hasUnsentMessages();
  }
  
  private final boolean hasUnsentMessages()
  {
    if(DEBUG0)
      debug("Unsent messages: OQ Empty="+!m_senderQueue.hasOutgoingMsgs()+", PQ Empty="+!m_senderQueue.hasPendingMsgs()+" FC empty "+!m_ptpFlowControlHandler.hasBlocked());
    // A point-to-point destination that is still blocked counts as unsent, so delivery waits also
    // cover messages held back by flow control.
    return m_senderQueue.hasOutgoingMsgs() 
           || m_senderQueue.hasPendingMsgs()
           || m_ptpFlowControlHandler.hasBlocked();
  }
  
  public synchronized void cancelUnsentMessages()
  {
    // Flow control is released first, so messages it held can reach the outgoing queue before that
    // queue is drained.
    m_ptpFlowControlHandler.releaseAll();
    while(m_senderQueue.hasOutgoingMsgs())
    {
      // Cancelled messages are kept rather than discarded, so rejectUndeliveredMessages can later
      // report them to their rejection trackers.
      m_cancelledMsgQueue.add(m_senderQueue.dequeueAtOrAbove(0));
    }
  }

  public synchronized void rejectUndeliveredMessages(int reason)
  {
    m_ptpFlowControlHandler.releaseAll();
    // Pending (already sent, unacknowledged) messages have their jobs terminated and are rejected;
    // then cancelled and still-queued messages are rejected in turn. No message is resent.
    Enumeration pending = m_senderQueue.getPendingMsgs();
    while(pending.hasMoreElements())
    {
      PayloadWrapper pw = (PayloadWrapper) pending.nextElement();
      if(DEBUG0)
        debug("Cancelling pending delivery of: "+MgramTrace.diagnosticString("",m_connection,pw.m_payload));
      m_connection.terminateJob(pw.m_trackingNum, reason);
      RejectionTracker tracker = pw.m_payload.getJMSClientHandle().getRejectionTracker();
      if(tracker != null)
      {
        tracker.processRejection(Publication.buildException(reason,pw.getSubject(),null));
      }
    }
    //clear the pending queue
    m_senderQueue.clearPendingMsgs();
    Iterator i = m_cancelledMsgQueue.iterator();
    while(i.hasNext())
    {
      IMgram m = (IMgram) i.next();
      RejectionTracker tracker = m.getJMSClientHandle().getRejectionTracker();
      if(DEBUG0)
        debug("Cancelling pending delivery of: "+MgramTrace.diagnosticString("",m_connection,m));
      if(tracker != null)
      {
        tracker.processRejection(Publication.buildException(reason,m.getSubject(),null));
      }
    }
    m_cancelledMsgQueue.clear();
    while(m_senderQueue.hasOutgoingMsgs())
    {
      IMgram m = m_senderQueue.dequeueAtOrAbove(0);
      RejectionTracker tracker = m.getJMSClientHandle().getRejectionTracker();
      if(DEBUG0)
        debug("Cancelling pending delivery of: "+MgramTrace.diagnosticString("",m_connection,m));
      if(tracker != null)
      {
        tracker.processRejection(Publication.buildException(reason,m.getSubject(),null));
      }
    }
  }
  
  
  /**
  * Check if connection is in the process of being closed or has been
  * closed.  This is checked after wait() since we don't know why the wait()
  * was serviced.  This will check whether an asynchronous disconnect or
  * close has occurred, and throw the appropriate exception, if any.
  */  
  private final void checkForClosedConnection() throws EInterruptedByFailover, ENotConnected
  {
    // Without fault tolerance, a close or drop is final and is reported as not connected.
    if(!isFaultTolerant())
    {
      if(m_isClosed || m_connDropped)
      {
        throw new ENotConnected();
      }
    }
    else
    {
      // With fault tolerance, recovery is checked first, so a waiting sender gets
      // EInterruptedByFailover and can retry after reconnect instead of failing.
      if (m_connection.inRecoveryState())
      {
         throw new EInterruptedByFailover();
      }
      
      int rc = m_connection.getState();
      // Connection states 1 and 2 are treated here as not connected.
      if (rc == 1 || rc == 2)
      {
         throw new ENotConnected();
      }

      if(m_isClosed)
      {
        //we'll throw the same exception here to make the exception
        //handling a bit less burdensome
        throw new ENotConnected();
      }
    }
    // Closing is checked in both modes, since a connection that is closing will not be restarted.
    if(m_isClosing)
    {
      //connection terminated right in the middle of the operation
      //without any chance of it being restarted....
      //we'll throw the same exception here to make the exception
      //handling a bit less burdensome
      throw new ENotConnected();
    }
  }
  
  private ClientSender getSender()
  {
    return (ClientSender)m_connection.getSender();
  }
  
  /**
   * 
   * Sends a message to the broker
   *
   * @param env envelope containing message and routing data
   * @exception ENetworkFailure thrown if JMS sender tries to send data but
   * network was down.
   */
  public synchronized void send(Envelope env, IMgramEnqueuedToSendListener listener, boolean isRecoveryThread)
                  throws ENetworkFailure,
                  EInterrupted,
                  EFlowControlException
  {
    try
    {
      byte prio = env.getPriority();
      // Discardable non-queue messages are not treated as guaranteed, so they do not have to clear
      // the guaranteed receive threshold.
      boolean guar = env.isGuaranteed() && (!env.isDiscardable() || env.isQueueMessage());
      ISubject subject;
      if(env.getMessage() == null)
      {
        subject = null;
      }
      else
      {
        subject = env.getMessage().getSubject();
      }
      String routing = env.getRouting();
      boolean async = false;
      // Send-side blocking applies only when the connection has flow control disabled, and never
      // to system subjects; in that mode, sends are rejected with an exception rather than held.
      if (subject!=null && 
          m_connection.isFlowControlDisabled() &&
          ! subject.isSystem()
          )
      { // check if allowed to send based on send queue blocking....
        // A priority below the current minimum send priority is rejected with code 301 instead of
        // being queued.
        if (prio < m_minSendPriority)
        {
          throw new EFlowControlException(301,prAccessor.getString("STR183"));
        }
        else if ((env.isQueueMessage() || !env.isDiscardable()))
        {
        //if its not discardable or is on a queue, we are dealing with ptp
          boolean blocked = m_ptpFlowControlHandler.isDestinationBlocked(routing,subject,!env.isQueueMessage());
          if(blocked)
          {
            if(env.isQueueMessage())
              throw new EFlowControlException(311,prAccessor.getString("QUEUE_DEST_BLOCKED"));
            else
              throw new EFlowControlException(311,prAccessor.getString("TOPIC_DEST_BLOCKED"));
          }
        
          //normal FC, don't block
          async = env.isAsyncDelivery();
        }  

      }
      boolean status = waitForEnqueueClearance(prio,guar,async,routing,subject,!env.isQueueMessage(),isRecoveryThread);
      // False is returned only on the async path, when the destination became blocked during the
      // wait.
      if(async && !status)
      {
        if(env.isQueueMessage())
          throw new EFlowControlException(311,prAccessor.getString("QUEUE_DEST_BLOCKED"));
        else
          throw new EFlowControlException(311,prAccessor.getString("TOPIC_DEST_BLOCKED"));
      }
      internalSend(env, routing, subject, listener);
    }
    catch(InterruptedException e)
    {
      throw new EInterrupted();
    }
  }

  public synchronized void send(Envelope env, long timeoutMillis, IMgramEnqueuedToSendListener listener, boolean isRecoveryThread)
                                                 throws ENetworkFailure,
                  ETimeout,
                  EInterrupted,
                  EFlowControlException
  {
    try
    {
      byte prio = env.getPriority();
      ISubject subject;
      if(env.getMessage() == null)
      {
        subject = null;
      }
      else
      {
        subject = env.getMessage().getSubject();
      }
      String routing = env.getRouting();
      // The timed send checks only the send-priority floor; it skips the point-to-point
      // destination check done by the untimed send.
      if(subject!=null && 
         m_connection.isFlowControlDisabled() &&
         !subject.isSystem())
      {
        //check if allowed to send based on send queue blocking....
        if (prio < m_minSendPriority)
        {
          throw new EFlowControlException(301,prAccessor.getString("STR183"));
        }
      }
      waitForEnqueueClearance(prio, timeoutMillis,isRecoveryThread);
      internalSend(env, routing, subject, listener);
    }
    catch(InterruptedException e)
    {
      throw new EInterrupted();
    }
  }
  
  public synchronized void send(IMgram mg)
  {
    try
    {
      send(mg,null,isFaultTolerant() && m_connection.isRecoveryThread());
    }
    catch(EFlowControlException fcE)
    {
      fcE.printStackTrace();
    }
  }

  public synchronized void send(IMgram mg,IMgramEnqueuedToSendListener listener, boolean isRecoveryThread)
                                  throws EFlowControlException
  {
    try
    {
      if (DEBUG && checkDebugFlags(128))
        debug("got mgram type " + mg.getType() + ", size " + mg.networkLength());
      byte prio = mg.getPriority();
      // Only mgram type 26 with op 0 is rejected below the send floor; other mgrams proceed to the
      // wait.
      if (m_connection.isFlowControlDisabled() && prio < m_minSendPriority)
      {
        if (mg.getType()==26)
        {
          IExtendedTXNRequestHandle handle = mg.getExtendedTXNRequestHandle();
          if (handle.getOp()==0)
          {
            throw new EFlowControlException(301,prAccessor.getString("STR183"));
          }      	
        }
      }
      try
      {
        waitForEnqueueClearance(prio,isRecoveryThread);
      }
      catch (InterruptedException interrupted)
      {
        // The interrupt is recorded, not thrown; the mgram is still enqueued.
        Thread.currentThread().interrupt();
      }
     try
     {
        if(listener != null)
        {
          listener.enqueuedToSend(mg);
        }
        m_senderQueue.enqueue(mg, prio);
     }
     catch(Exception neverThrow){}
      notifyMsgEnqueued();
      
    }
    catch(ENotConnected nce )
    {}
    catch(EConnectionClosing ecc)
    {}
    catch(EInterruptedByFailover eif)
    {
    }
  }
  
  /**
   * This path skips enqueue clearance and flow-control checks entirely and enqueues at once.
   */
  public synchronized void sendThrough(IMgram m)
  {
    if (DEBUG && checkDebugFlags(128))
      debug("got mgram type " + m.getType() + ", size " + m.networkLength());
    byte prio = m.getPriority();
    try
    {
        m_senderQueue.enqueue(m, prio);
        notifyMsgEnqueued();      
    }
    catch(Exception neverThrow){}
  }
  
  private void internalSend(Envelope env, String routing, ISubject subject, IMgramEnqueuedToSendListener listener) throws ENetworkFailure
  {
    byte prio = env.getPriority();
    long trackingNum = env.getGuarTracking();
    long expTm = env.getExpirationTime();
    boolean okToDelay = false;
    boolean asyncDelivery = env.isAsyncDelivery();
    // Delayed sender wake-up is allowed only for non-guaranteed, async, non-request/reply messages
    // at priority 9 or below.
    if(!env.isGuaranteed() &&
       prio <= 9 &&
       asyncDelivery &&
       !env.isReply() &&
       !env.isRequest())
    {
      okToDelay = true;
    }
    try{
      // A sync failure is only logged; the message is still enqueued.
      env.syncAll(m_connection,getSender().getMessageProtection());
    }
    catch(IOException e)
    {
      //just log a warning
      SessionConfig.logMessage(e,SessionConfig.getLevelWarning());
    }
    if(listener != null)
      listener.enqueuedToSend(env.getMgram());
    m_senderQueue.enqueue(env.getMgram(),prio,trackingNum,expTm,routing,subject,asyncDelivery);
    notifyMsgEnqueued(okToDelay);
  }

  public synchronized IMgram getNextMgram()
  {
    // When flow control is disabled, the sender takes every priority and blocking is done at send
    // time instead; otherwise messages below the minimum send priority stay queued.
    if(m_connection.isFlowControlDisabled())
    {
      return m_senderQueue.dequeueAtOrAbove(0);
    }
    else
    {
      return m_senderQueue.dequeueAtOrAbove(m_minSendPriority);
    }
  }

  synchronized String getPendingDebugInfo()
  {
    return m_senderQueue.getPendingDebugInfo();
  }

  // methods to support guaranteed messaging

  /**
  * Does connection require ACKs for guaranteed messages that it receives?
  */
  public boolean needsGuarAck()
  {
    return m_connection.isFaultToleranceEnabled();
  }

  /**
  * Called when a guaranteed message is received.
  */
    public void rcvdGuarQMsg(long back_tracking, IMsgTracker tracker)
    {
        if(isXOnce())
            m_rcvdGuarQMsgs.addElement(new Long(back_tracking));
    }
    
    public void rcvdGuarMsg(long back_tracking, IMsgTracker tracker)
    {
        if(isXOnce())
            m_rcvdGuarMsgs.addElement(new Long(back_tracking));
    }

  /**
  * Obtain a copy of the IDs for guar. Queue messages received
  *  for which no ACK has been sent .
  */
  public List getGuarQMsgTrkNums()
  {
    return (List)m_rcvdGuarQMsgs.clone();
  }


  /**
  * Obtain a copy of the IDs for guar. messages received
  *  for which no ACK has been sent .
  */
  public List getGuarMsgTrkNums()
  {
    return (List)m_rcvdGuarMsgs.clone();
  }
  /**
  * Not supported by the client.
  */
  public final void sendQAck(long tracking, IMgram m)
  {
    throw new  UnsupportedOperationException("Not yet implemented.");
  }

  /**
  * Acknowledgement tracking is not supported by the client.
  */
  public void setQAckPendingConfirm(long acktracking, long tracking)
  {
    throw new UnsupportedOperationException("Acknowldement tracking not supported for client");

  }

  public List getUnconfirmedGuarQAcks()
  {
    return new Vector();

  }

  /**
  * Not supported by the client.
  */
  public final void sendAck(IMgram m)
  {
    throw new UnsupportedOperationException("Not yet implemented.");
  }

  public final void sendAck(long tracking, IMgram m)
  {
    throw new UnsupportedOperationException("Not yet implemented.");
  }

  public final void sendAck(long backTracking, IMgram m, long redirectClient)
  {
    throw new UnsupportedOperationException("Not yet implemented.");
  }
  
  public void sendAckAck (IMgram mgram)
  {
    if(mgram != null && mgram.isGuarenteed())
    {
      switch (mgram.getType())
      {
        case 3:
          m_connection.sendAck(mgram.getGuarenteedTrackingNum(), false, 0, m_connection.getClientId());
          break;
        case 14:
          m_connection.sendQAck(mgram.getGuarenteedTrackingNum(), false, 0, m_connection.getClientId());
          break;
      }
    }
    
  }

  /**
  * Acknowledgement tracking is not supported by the client.
  */
  public void setGuarAckPendingConfirm(long acktracking, long tracking)
  {
    throw new UnsupportedOperationException("Acknowldement tracking not supported for client");
  }

  /**
  * Retrieves guaranteed/transacted ack's that are pending commit.  For the client version
  * none of the acks are written to the persistent store.  So always return an empty collection.
  *
  * @return an empty list
  */
  public List getUnconfirmedGuarAcks()
  {
    return new Vector();
  }

  //shared stuff

  public boolean handleGuarQAckAck(long ackTracking)
  {
    return handleGuarAckAck(ackTracking);
  }
  
  public boolean handleGuarAckAck(long ackTracking)
  {
    Job job = m_connection.getJob(ackTracking);
    // Only SynchronousAck jobs are ack-acks; for any other job the tracking number belongs to a
    // normal pending message and false is returned.
    if (job != null && job instanceof SynchronousAck)
    {
      SynchronousAck ackJob = (SynchronousAck)m_connection.removeJob(ackTracking);
      IMgram ack = ackJob.getAck();
      ackJob.setStatus(0);
      Connection receivingConn = ack.getJMSClientHandle().getConnection();
      if (receivingConn != null)
      {
        ConnectionInfo connInfo = receivingConn.getConnectionInfo();
        // The acked IDs are removed from the receiving connection's info, which may differ from
        // this one.
        connInfo.guarMsgAcked(ack);
      } 
      return true;
    }
    return false;
  }

  void guarMsgAcked(IMgram ack)
  {
    if ( isFaultTolerant())
    {
      // Type 14 removes a queue-message ID, type 3 a topic-message ID, and type 28 is a list ack
      // whose point-to-point and pub/sub entries are handled recursively.
      if( ack.getType() == 14)
        m_rcvdGuarQMsgs.remove(new Long(ack.getAckHandle().getTrackingNumber()));
      else
      {
        if( ack.getType() == 3)
          m_rcvdGuarMsgs.remove(new Long(ack.getAckHandle().getTrackingNumber()));
        else
        {
          if ( ack.getType() == 28)
          {
            guarMsgsAcked(ack.getAckListHandle().getPtpList());
            guarMsgsAcked(ack.getAckListHandle().getPubSubList());
          }
        }
      }
    }
  }   
  
  private void guarMsgsAcked(Collection c)
  {
    if(c != null && c.size() > 0)
    {
      Iterator iter = c.iterator();
      while(iter.hasNext())
      {
        IMgram ackMgram = (IMgram)iter.next();
        guarMsgAcked(ackMgram);
      }
    }
  }

  public void guarQAcksDone(List confirmed)
  {
      m_rcvdGuarQMsgs.removeAll(confirmed);
  }

  public void ackCommitted(long tracking)
  { //called when the commit for an ack has been performed

    // The ID is removed from both lists, since the caller does not say which kind of message it
    // was.
    Long LTrk = new Long(tracking);
    m_rcvdGuarQMsgs.remove(LTrk);
    m_rcvdGuarMsgs.remove(LTrk);
  }

  public void guarAcksDone(List confirmed)
  {
      m_rcvdGuarMsgs.removeAll(confirmed);
  }
    
    /**
     * 
     * No-op for the client.
     *
     */
    public void rcvdXORequest(long reqId, IMgram mgram)
    {
    }
    
    /**
     * 
     * No-op for the client.
     *
     */
    public void prepareXOReply(long reqId, IMgram mgram)
    {
    }
    
    public void sendReply(int reqId, IMgram mgram)
    {
        //no op for client.
    }
    
    /**
     * 
     * Always returns false for the client.
     *
     */
    public boolean handleXOReplyAck(long replyAckTracking)
    {
        return false;
    }
    
    /**
     * 
     * Returns the pending replies. For client, we return empty list.
     *
     */
    public List getPendingReplies() 
    {
        return new Vector();
    }
    
    /**
     * 
     * @return true if fault tolerant
     */
    public boolean isFaultTolerant()
    {
        return m_connection.isFaultToleranceEnabled();
    }
    
    /**
     * 
     * @return true if fault tolerant
     */
    public boolean isXOnce()
    {
        return m_connection.isFaultToleranceEnabled();
    }
    
    public IMgram removeQMsgPendingAck(long tracking)
  {
    return removeMsgPendingAck(tracking);
  }

  public synchronized IMgram removeMsgPendingAck(long tracking)
  {
    return removeMsgPendingAck(tracking, true);
  }

  synchronized IMgram removeMsgPendingAck(long tracking, boolean terminateJob)
  {
    PayloadWrapper pw = m_senderQueue.removePendingMsg(tracking);
    if (terminateJob)
    {
      m_connection.terminateJob(tracking,0);
    }
    if (pw != null)
    {
      return pw.getPayload();
    }
    else
      return null;
  }
  
  Session getTxSession(int tid)
  {
    return getConnection().getSessionByTid(tid);
  }
  
  // below is used to ack messages in doubt.
  
  public void inDoubtQMsgAcked(long tracking)
  {
    if(handleDoubtTransactedMsgAcked(tracking))
      return;
    removeQMsgPendingAck(tracking);
  }

  public void inDoubtMsgAcked(long tracking)
  {
    if(handleDoubtTransactedMsgAcked(tracking))
      return;
    removeMsgPendingAck(tracking);
  }

  public boolean handleDoubtTransactedMsgAcked(long tracking)
  {
    PayloadWrapper pw = null;
    synchronized(this)
    {
      pw = m_senderQueue.getPendingMsg(tracking);
    }
    // Transacted messages stay pending; the session is told of the storage ack so the transaction
    // can go on, and true stops the caller from removing the message.
    if(pw != null && pw.isTransacted())
    { //if its a transacted message, we 
      //have to notify the session
      IMgram m = pw.getPayload();
      Session s = getTxSession(m.getTxnId());
      if (s != null)
      {
          // Notify the client session that we received
          // the storage ack, so client can proceed with
          // transaction.
          s.receivedStorageAck(tracking);
      }
      return true;
    }
    return false;
  }
  
  /**
   * Sync and delete pending messages, preserving those on the 
   * supplied leavePendingQ and leavePendingGuar lists 
   */
  public synchronized void allInDoubtMsgsAcked(List leavePendingQ, List leavePendingGuar, List leavePendingRsp)
  {
    Enumeration pending = m_senderQueue.getPendingMsgs();
    while(pending.hasMoreElements())
    {
      PayloadWrapper pw = (PayloadWrapper)pending.nextElement();
      boolean isAckAndForward = pw.getType() == 11;
      // Persistent or transacted messages the broker does not list are sent again; others are
      // dropped, with their job terminated unless they are ack-and-forward (type 11).
      if((pw.isPersistent() || pw.isTransacted()) && !isAckAndForward)
      {
        if(!leavePendingQ.contains(new Long(pw.getGuarenteedTrackingNum())) && !leavePendingGuar.contains(new Long(pw.getGuarenteedTrackingNum())))
        //we have a persistent/transactional message that was not found on the broker
        //so re-enqueue it.
          m_senderQueue.enqueueDirect(pw);
      }
      else
      {
        //Non persistent or ack-and-forward message, so remove it
        removeMsgPendingAck(pw.getGuarenteedTrackingNum(),!isAckAndForward);
      }
    }
    
    // terminate jobs that were left on the pending queue
    
    Iterator it = leavePendingGuar.iterator();
    while(it.hasNext())
    {
      Long l = (Long)it.next();
      PayloadWrapper pw = m_senderQueue.getPendingMsg(l);
      if(pw != null && pw.isTransacted())
      {
        m_connection.terminateJob(pw.getGuarenteedTrackingNum(),0);
      }
    }
    it = leavePendingQ.iterator();
    while(it.hasNext())
    {
      Long l = (Long)it.next();
      PayloadWrapper pw = m_senderQueue.getPendingMsg(l);
      if(pw != null && pw.isTransacted())
      {
        m_connection.terminateJob(pw.getGuarenteedTrackingNum(),0);
      }
    }
    it = leavePendingRsp.iterator();
    while(it.hasNext())
    {
      Long l = (Long)it.next();
      
      Request req = m_connection.getRequest(l);
      if (req != null)
      {
        req.setPendingResponse(true);
      }
    }
    // The sender is woken so re-enqueued messages go out.
    notifyMsgEnqueued();
  }
  
  /**
   * 
   * @return the pending XONCE requests of the connection
   */
  public List getPendingRequests()
  {
    return m_connection.getPendingXONCERequests();
  }
  
  /**
   * No-op for the client.
   */
  public void notifyRequestsPendingReply(List requests)
  {  // no op
  }
  
  /**
   * Called to expire any dead In Doubt messages (as signified by their creation time)
   */
  public void expireInDoubt()
  {
      // no op
  }
  
  public synchronized boolean hasInDoubtState()
  {
    return m_senderQueue.hasPendingMsgs();
  }

  public void setInDoubtTime()
  {
    m_inDoubtTime = System.currentTimeMillis();
  }

  public long getInDoubtTime()
  {
    return m_inDoubtTime;
  }

  public synchronized void setClosing()
  {
    m_isClosing = true;
    notifyAll();
  }

  public synchronized void setClosed()
  {
    m_isClosed = true;
    notifyAll();
  }

  public IPTPFlowControlHandler getPTPFlowControlHandler()
  {
    return m_ptpFlowControlHandler;
  }
  
  public IFlowControllableOutputQueue getFlowControllableOutputQueue()
  {
    return m_senderQueue;
  }
  
  public Object getSyncObj()
  {
    return this;
  }

  public byte getPeerSessionVer()
  {
    return m_connection.getBrokerSessionVer();
  }
  
  private boolean m_recovering = false;
  public boolean isRecovering()
  {
      return m_recovering;
  }
  public void setRecovering(boolean recovering)
  {
      m_recovering = recovering;
  }
}
