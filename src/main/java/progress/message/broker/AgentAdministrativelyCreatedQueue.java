/*
 * Broker-side agent for one administratively created queue: it wraps an
 * AdministrativelyCreatedQueue that holds the messages, and turns client requests (wait, no-wait,
 * browse, dispatch) into dequeues and deliveries through client contexts, updating
 * delivered-per-second and time-in-queue statistics as it goes. When the queue is clustered, it
 * counts local receivers per selector and tells neighbour brokers to open a remote receiver when
 * the first receiver for a selector opens, and to close it when the last one closes. It also keeps
 * a counter of outstanding get requests for each neighbour, topping requests up toward a prefetch
 * count, and counts them down as put receives messages from that neighbour. Dequeue, delivery and
 * the selector tables are guarded by the wrapped queue object, which getDequeueLock also hands
 * out. close only has an effect after start has set the running state.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EGeneralException;
import progress.message.client.ESecurityGeneralException;
import progress.message.cwaq.ClusteredQueueManager;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.util.IndexedList;
import progress.message.util.LongHashTable;
import progress.message.util.QueueUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.Session;
import progress.message.zclient.Subject;

/**
 * Also serves as its own message-group handle: getMessageGroupHandle returns this object, and the
 * group methods at the end forward to the wrapped queue.
 */
public class AgentAdministrativelyCreatedQueue extends BaseAgentQueue
    implements IAgentQueue, ISavableAgentQueue, IMessageGroupHandle
{
  private String    m_name;
  private ISubject m_subject;

  AgentRegistrar    m_reg;
  /**
   * Created once in initInstance and reused for every xOnceQSend delivery.
   */
  private Label     m_emptyLabel; // Used for xOnceQSend
  
  /**
   * Set in the constructor, which makes this agent its parent. The same object is the monitor for
   * dequeue and delivery, for the selector tables, and for callers of getDequeueLock.
   */
  AdministrativelyCreatedQueue    m_queue;   // The actual message holder

  /**
   * Lifecycle value: start sets 3, and close moves 3 to 4 to 5. close does nothing in any other
   * state, so closing twice, or closing before start, has no effect.
   */
  private int m_state = 0;


  private boolean m_global = false;
  private boolean m_clustered = false;

  /**
   * Maps a selector string to a Counter of local receivers opened with it, with "" standing for no
   * selector. It is maintained only while clustered and is read and written under the m_queue
   * lock.
   */
  private Hashtable m_selectorInfoTable; 
  
  /**
   * clientId to selector for receivers opened through the selector overload of openReceiver. It is
   * created on first use. A missing entry is treated by closeReceiver as the "" (no selector) key.
   */
  private LongHashTable m_selectorStringbyClientId;
  
  // <clientID, Counter of outstanding requests>
  private LongHashTable m_outstandingRemoteRequest;
  
  /**
   * Changed only by the synchronized increment and decrement methods and read under the same
   * monitor.
   */
  private int       m_nonDelayableReceiverCount = 0;

  // control policies
  private boolean m_readOnly = false;
  private boolean m_readExclusive = false;
  private boolean m_writeOnly = false;
  private boolean m_writeExclusive = false;

  /**
   * m_queue must be assigned before initInstance runs, because initInstance registers a
   * size-change listener on it.
   */
  public AgentAdministrativelyCreatedQueue(String qName, AdministrativelyCreatedQueue acq, AgentRegistrar reg)
  {
    super("AgentAdministrativelyCreatedQueue");
    m_queue = acq;
    m_queue.setParent(this);
    initInstance(qName, reg);
  }

  public void clearExpiredMsgs()
    throws InterruptedException
  {
      m_queue.checkForExpiredMsgs();
  }

  public void onOutstandingLocalClientGetRequests()
  {
     if(m_clustered) {
        generateRemoteGetRequests();
     }
  }

  /**
   * requestType 1 registers a waiting request, 2 is a no-wait receive of one message, and 3
   * browses up to count messages; any other value does nothing.
   */
  public void get(long cid, short requestType, int count, boolean isRemoteGetRequest)
  {
    IMgram m = null;

    if(DEBUG) debug("get: handling get request for cid = "+cid +" count = "+count +" isRemoteGetRequest = " + isRemoteGetRequest);

    switch (requestType) {
    case 1:
      // add the request that waits for the message
      if(DEBUG) debug("RCV request from CID:" + cid + ", Count:" + count);
      addRequest(cid, count, isRemoteGetRequest);
      break;

    case 2:
      // attempt to dequeue message from queue and deliver to client
      if (DEBUG) debug("RCVNOWAIT request from CID:" + cid + ", Count:" + count);
      // The no-wait path keeps the m_queue lock from dequeue through delivery. It first publishes
      // a "queueEmpty" or "queueNotEmpty" notice on the client's queue subject, then delivers the
      // message if there was one.
      synchronized(m_queue) {
        m = (IMgram) m_queue.dequeue(cid);
        try {
          IClientContext cc = m_reg.getClient(cid);
          String subject =
              QueueUtil.getQueueClientSubject(cc.getUid(),cc.getAppid(), m == null?"queueEmpty" : "queueNotEmpty");
          Envelope env = new Envelope(new Message(subject));
          
          m_reg.getAdminSession().publish(env, 0, false);
          if (DEBUG)
            debug("Sent notification to:"+ subject);
          if (m != null) {
            long enqTm = m.getBrokerHandle().getPtpEnqueueTime();
            // Time in queue is now minus the enqueue time, for example 1250 - 1000 = 250 ms; an
            // enqueue time of 0 gives 0, and the time statistic is then skipped.
            long tmInQueue = ((enqTm > 0)?System.currentTimeMillis()-enqTm:0L);
            boolean delivered = deliver(m, cid);
            if(delivered)
            {
              updateStatistic(m_queueDelvdPerSecStat,1L);
  
              if(tmInQueue > 0)
                updateStatistic(m_timeInQueueStat, tmInQueue);
            }
          }
          else {
            // Nothing was available locally, so a clustered queue asks its neighbours for more
            // messages.
            onOutstandingLocalClientGetRequests();
          }
        } catch (EClientNotRegistered e) {
          // Each of these failures puts the dequeued message back with its redelivery state kept
          // and returns without further work.
          m_queue.reenqueue(m, true);
            return;
        } catch (ESecurityGeneralException e1) {
          m_queue.reenqueue(m, true);
            return;
        } catch (EGeneralException ge) {
          m_queue.reenqueue(m, true);
            return;
      }

      }
      break;

    case 3:
      if(DEBUG) debug("BROWSE request from CID:" + cid + ", Count:" + count + ", for queue:" + getQueueName());
      try {
        // dispatch messages while the count is > 0
        for (; count > 0;) {
          // Browsing leaves messages on the queue. A guaranteed message is marked reliable before
          // it is handed to the browser.
          m = (IMgram) m_queue.browse(cid);
          if (m == null)
            break;

          if (m.isGuarenteed())
            m.setReliable();
          deliver(m, cid);
          count--;
        }
        // send the end of stream message
        if (count > 0) {
          // Reached only when the queue ran out before count did. For example, a count of 5 with 3
          // browsable messages leaves 2, and an end-of-browse notice is published; if exactly
          // count messages are found, no notice is sent.
          IClientContext cc = null;
          cc = m_reg.getClient(cid);
          String uid = cc.getUid();
          String appid = cc.getAppid();
          Session sn = m_reg.getAdminSession();
          Message reply = new Message();
          reply.setSubject(QueueUtil.getQueueClientSubject(uid,appid,"endOfBrowse"));
          try {
            sn.publish(reply, 0, false);
          } catch (EGeneralException ge) {
            }
          
        }
      }
      catch (EClientNotRegistered e) { }
      catch (ESecurityGeneralException e) { }
      break;
    }
  }

  public String getQueueName()
  {
    return m_name;
  }
  
  public String getQueueAddress()
  {
      return (m_subject.getSubjectString());
  }

  public void restore(IndexedList unacked, boolean preserveRedelivery, boolean notifyMsgEnqueued)
  {
    restore(unacked.elements(), preserveRedelivery, notifyMsgEnqueued);
  }

  /**
   * The enumeration is copied into an array so it can be walked from the last element to the
   * first, which means the last element is re-enqueued first.
   */
  public void restore(Enumeration enu, boolean preserveRedelivery, boolean notifyMsgEnqueued)
  {
    // An empty enumeration returns here, so no dispatching starts even when notifyMsgEnqueued is
    // true.
    if (!enu.hasMoreElements())
      return;

    Vector v = new Vector();
    while (enu.hasMoreElements()) {
      v.addElement(enu.nextElement());
    }

    Object[] msgs = new Object[v.size()];
    v.copyInto(msgs);

    if(DEBUG) debug("restoring " + msgs.length + " messages to queue");

    synchronized (m_queue) {
      for (int i = msgs.length - 1; i >= 0; i--) {
        IMgram m= ((IMgram) msgs[i]);
        // Clears the no-expire protection that dispatchToRemote sets, so restored messages can
        // expire again.
        m.setNoOutqueueExpire(false);
        if(DEBUG) debug("restoring " + m.getGuarenteedTrackingNum());
        m_queue.reenqueue(m, preserveRedelivery);
      }
    }

    // The flag lets a caller restore without waking the dispatcher.
    if(notifyMsgEnqueued)
      initiateDispatching();
  }

  public void unreserve(int size)
  {
    m_queue.unreserve(size);
  }
  /**
   * Acknowledgement needs no action in this agent.
   */
  public void acknowledge(long tracking, long ackTracking) {}


  public void clear()
    throws InterruptedException
  {
    m_queue.clear();
  }

  public synchronized void close()
  {
    if (m_state == 3) {
      m_state = 4;
      // Shutdown of dispatching and removal of metrics happen inside the transitional state 4,
      // before the final state 5 is set.
      dispatchShutdown();

      cleanupMetrics();

      m_state = 5;
    }
  }

  public void closeBrowse(long clientId)
  {
    m_queue.closeBrowser(clientId);
  }

  public void closeReceiver(long clientId)
  {
    if(DEBUG) debug(": closeReceiver: called for clientId:" + clientId);
    // Read before the receiver is closed, so a repeated close for the same client is detected and
    // does not decrement the selector counter a second time.
    boolean dupClose = !m_queue.isLocalJMSReceiverOpen(clientId);

    m_queue.closeLocalJMSReceiver(clientId);
    clearLocalRequests(clientId);
    
    if( m_clustered && !dupClose)
    {
       // check to see if the last receiver to be closed has 
       // non null selector
       synchronized (m_queue) 
       {
         String selector = null; 
         if(m_selectorStringbyClientId != null )
            selector  = (String) m_selectorStringbyClientId.remove(clientId);

         // no selector recorded for this clientID means
         // the receiver was opened without a selector
         if(selector == null)
         {
           // Receivers opened without a selector are counted under the "" key, matching
           // openReceiver(long).
           selector = "";  
         }

         if(DEBUG) debug(": closeReceiver: the receiver contained selector: " + ( (selector.equals("") )? " NO SELECTOR" : selector));

         Counter receiverCount = null;
         // The lookup is skipped when no selectors are recorded, and the counter then stays null.
         if(m_selectorInfoTable.size() >= 1)
           receiverCount = (Counter) m_selectorInfoTable.get(selector);

         // only the last receiver with a given selector closes
         // that selector on the neighbors
         if(receiverCount != null )
         {
           receiverCount.decrement();
           if(DEBUG) debug(": closeReceiver: the receiverCount for that selector is " 
                            + receiverCount.getIntValue());
           if(receiverCount.getIntValue() == 0)
           {
             // Only the close that takes a count to 0 notifies neighbours. For example, with two
             // receivers on selector "x", the first close leaves 1 and the second leaves 0, which
             // sends close-receiver messages for "x" and removes the key.
             generateCloseRemoteReceiverMgrams(selector);
             m_selectorInfoTable.remove(selector);
             if(DEBUG) debug(": closeReceiver: removed selector: " + ( (selector.equals("") )? " NO SELECTOR" : selector) 
                 + " from m_selectorInfoTable because receiverCount.getIntValue():"  + receiverCount.getIntValue()+  " is equal to 0" );
            // if we just closed the last local receiver
            // on this queue instance we can also clear the
            // m_outstandingRemoteRequest table because
            // we just removed the last selector from the selector list. 
            if( m_selectorInfoTable.size() == 0)
            {
              m_outstandingRemoteRequest.clear();
              if(DEBUG) debug(": closeReceiver: clearing all outstanding get request counters after the last receiver has closed." );
            }
           } //end if receiverCount.getIntValue() == 0
         } // end if(receiverCount != null )
       } // end of synchronized (m_queue)
    } // end if m_clustered
  }

  /**
   * Ignored unless clustered. The wrapped queue reports whether the neighbour's pending get
   * requests should be dropped as well.
   */
  public void closeRemoteReceiver(long clientId, String selector)
  {
    if( !m_clustered) 
      return;
      
   if(DEBUG) debug(": closeRemoteReceiver: received request with cliendId: " + clientId + " selector: " + ( (selector.equals("") )? " NO SELECTOR" : selector));
    boolean clearRemoteGetRequests = m_queue.closeRemoteReceiver(clientId, selector);
    if(clearRemoteGetRequests) 
    {
      clearRemoteRequests(clientId);
      if(DEBUG) debug(": closeRemoteReceiver: cleared remote requests for cliendId: " + clientId + " selector: " + ( (selector.equals("") )? " NO SELECTOR" : selector));
    }
  }


  public IMgram dequeue(long clientId)
    throws InterruptedException
  {
    // The result may be null, which the debug output below reports separately.
    IMgram m = (IMgram) m_queue.dequeueWait(clientId);

    if(DEBUG) {
      if(m != null) debug("Dequeued TKID:" + m.getGuarenteedTrackingNum() + " for CID:" + clientId + ", from Queue:" + getQueueName() + ", Total Queue Size:" + m_queue.getCurrentTotalSize() + ", Total Enqueued Count:" + m_queue.getCurrentEnqueuedCount());
      else        debug("Dequeued NULL for CID:" + clientId + ", from Queue:" + getQueueName());
    }

    return m;
  }


  public IMgram dequeueByTrackingNum(long trackingNum)
  {
    IMgram m = (IMgram) m_queue.dequeueByTrackingNum(trackingNum);

    if(DEBUG) {
      if(m != null) debug("Dequeued TKID:" + m.getGuarenteedTrackingNum() + ", from Queue:" + getQueueName() + ", Total Queue Size:" + m_queue.getCurrentTotalSize() + ", Total Enqueued Count:" + m_queue.getCurrentEnqueuedCount());
      else        debug("Dequeued NULL, from Queue:" + getQueueName());
    }

    return m;
  }


  /**
   * Returns how many messages reached the client. It returns 0 when the client is unregistered or
   * its context refuses queue messages, and hands remote dispatch to dispatchToRemote, which can
   * return -1. After a local batch, a clustered queue with receivers whose backlog is at or below
   * the aggressive prefetch threshold requests more from its neighbours.
   */
  public int dispatch(long clientId, int count, boolean forRemoteBroker)
      throws InterruptedException
  {
    if (DEBUG) {
      debug("AgentQueue.dispatch: clientId = " + clientId + ", count = " + count+  " forRemoteBroker = "+ forRemoteBroker  );
      debug("AgentQueue.dispatch: count of enqueued msgs = "
            + getTotalEnqueued());
    }

    try {
      IClientContext cc = m_reg.getClient(clientId);
      // check if the clientcontext is ready to have messages sent to the
      // agent
      if (cc.okToDispatchQueueMsgs(this) == false) {
        if (DEBUG) debug("AgentQueue.dispatch: CC not ready for dispatch:"+ cc);
        return 0;
      }
    } catch (EClientNotRegistered cnre) {
      return 0;
    }

    if(forRemoteBroker)
    {
      return dispatchToRemote(clientId, count);
    } // end if forRemoteBroker)

    
    // no remote receiver -- it must be a local client
    int deliveredCount = 0;
    boolean delivered = false;
    synchronized (m_queue) {
      // Delivers up to count messages. An empty dequeue returns at once, so the neighbour prefetch
      // check after the loop only runs when the full count was dequeued.
      for (int i = 0; i < count; i++) {
        IMgram m = (IMgram) m_queue.dequeue(clientId);
        if (DEBUG)
          debug("AgentQueue.dispatch: in loop, count of enqueued msgs = "+ getTotalEnqueued());

        if (m != null) {
          if(DEBUG) debug("dequeued mgram " + m.getGuarenteedTrackingNum());

          try {
            long enqTm = m.getBrokerHandle().getPtpEnqueueTime();
            long tmInQueue = ((enqTm > 0)?System.currentTimeMillis()-enqTm:0L);
            delivered = deliver(m, clientId);
            if (delivered ) {
              deliveredCount++;
              updateStatistic(m_queueDelvdPerSecStat,1L);
    
              if(tmInQueue > 0)
                updateStatistic(m_timeInQueueStat, tmInQueue);
            }

            if(DEBUG) debug("mgram delivered = " + delivered + ", delivery count = " + deliveredCount);
          }
          catch (EClientNotRegistered e) {
              if (DEBUG) debug("client not registered, restoring to queue");
              // A message for an unregistered client is put back with its redelivery state kept.
              // After a security exception it is logged and put back the same way.
              m_queue.reenqueue(m, true);
          } catch (ESecurityGeneralException se)  {
                BrokerComponent.getComponentContext().logMessage("Security exception processing mgram: ", se, 1);
                m_queue.reenqueue(m, true);
            }
        }
        else {
          if(DEBUG) debug("dequeue returned null, delivery count = " + deliveredCount);
          return deliveredCount;
        }
      }
    }
    // if at below threshold generate another batch of get requests
    // to neighbors if any listening local receiver
    if( m_clustered 
        && getTotalEnqueued() <=  Config.CLUSTERED_Q_AGGRESSIVE_PREFETCH_THRESHOLD
        && getReceiverCount() > 0)
       generateRemoteGetRequests();

    if(DEBUG) debug("count = " + count + ", delivery count = " + deliveredCount);
    return deliveredCount;
  }

  /**
   * Returns -1 when no remote broker is resolved for clientId; otherwise it returns the number
   * sent. It stops at the first empty dequeue or as soon as the remote broker is not ready to
   * accept.
   */
  public int dispatchToRemote(long clientId, int count)
                                          throws InterruptedException
  {
    if (DEBUG) {
      debug("IAgentQueue.dispatchToRemote: clientId = " + clientId + ", count = " + count);
      debug("IAgentQueue.dispatchToRemote: count of enqueued msgs = "+ getTotalEnqueued());;
    }

    IRemoteBroker irb = m_reg.getClusteredQueueManager().
                    getRemoteBrokerforClusteredQueue(m_name, clientId);

    // no remote broker for this client
    if (irb == null)
    {
      return -1;
    }
    
    int deliveredCount = 0;
    boolean delivered = false;
    synchronized (m_queue) {
      for (int i = 0; i < count; i++) {
        // Checked before each dequeue, so no message leaves the queue while the remote broker is
        // flow controlled.
        if(irb.isOkToDispatch(this))
        {
          IMgram m = (IMgram) m_queue.dequeue(clientId);

          if (DEBUG)
            debug("dispatchToRemote: " + m_name + " in loop m = "+ m + " , count of enqueued msgs = "+ getTotalEnqueued()+ " deliveredCount = "+ deliveredCount);

          if (m != null) {
            if(DEBUG) debug("dequeued mgram " + m.getGuarenteedTrackingNum());
  
            try {
              // set the mgram to be protected from expiration while
              // its on a transient queue
              m.setNoOutqueueExpire(true);
              long enqTm = m.getBrokerHandle().getPtpEnqueueTime();
              long tmInQueue = ((enqTm > 0)?System.currentTimeMillis()-enqTm:0L);
              delivered = deliverToRemote(m, irb);
              if (delivered ) {
                deliveredCount++;
                updateStatistic(m_queueDelvdPerSecStat,1L);
                if(tmInQueue > 0)
                  updateStatistic(m_timeInQueueStat, tmInQueue);
              }
  
              if(DEBUG) debug("mgram delivered = " + delivered + ", delivery count = " + deliveredCount);
            } 
            catch (EClientNotRegistered e) 
            {
                if (DEBUG) debug("client not registered, restoring to queue");
                // unset the mgrams protection from expiration
                m.setNoOutqueueExpire(false);
                m_queue.reenqueue(m, true);
            } catch (ESecurityGeneralException se)  {
                  BrokerComponent.getComponentContext().logMessage("Security exception processing mgram: ", se, 1);
            }
          }
          else 
          {
            if(DEBUG) debug(m_name + "dequeue returned null, delivery count = " + deliveredCount);
            break;
          }
        }
        else
        {
          // remote broker is flow controlled, stop dispatching
          if(DEBUG) debug(m_name + " ++++++FLOW CONTROLLED++++++ !!!!!! AgentQueue.dispatchToRemote: remote broker not ready for sending so skip over requests deliveredCount = "+ deliveredCount);
          break;
        }
        
      }// end for loop over number messages to be delivered
    }// end of synchronized block

    return deliveredCount;

  }


  /**
   * Only guaranteed messages are accepted; any other message raises EAssertFailure before the
   * queue is touched. A successful enqueue starts dispatching and counts one received message.
   */
  public void enqueue(IMgram m)
  {
    if (!m.isGuarenteed()) {
      throw new EAssertFailure("Attemped to enqueue unguaranteed message");
    }

    long size = 0;
    m_queue.enqueue(m);

    // The size is read only for the debug line below.
    if (DEBUG)
        size = m_queue.getCurrentTotalSize();

    initiateDispatching(true);
    updateStatistic(m_queueRecvdPerSecStat,1L);

    if(DEBUG) {
      debug("Enqueued TKID:" +
            m.getGuarenteedTrackingNum() +
            ", PRI:" + m.getPriority() +
            ", Queue Size:" + size +
            (m.isJMSPersistent() ? " PERSISTENT" : ""));
    }
  }



  public boolean forceReserve(IMgram m)
  {
    return m_queue.forceReserve(m);
  }


  public void forcedSave()
  {
    m_queue.forcedSave();
  }

  /**
   * Returns the same monitor used by get, dispatch and the selector bookkeeping, so a caller
   * holding it excludes those paths.
   */
  public Object getDequeueLock()
  {
    return m_queue;
  }


  public int getMaxQueueSizeInKiloBytes()
  {
    return m_queue.getMaxQueueSizeInKiloBytes();
  }

  public synchronized int getNonDelayableReceiverCount()
  {
    return m_nonDelayableReceiverCount;
  }

  public long getMaxQueueSizeInBytes()
  {
    return m_queue.getMaxQueueSizeInBytes();
  }


  public int getQueueType()
  {
    // Constant type code for this kind of queue.
    return (0);
  }


  public int getReceiverCount()
  {
    return (m_queue.getLocalJMSReceiverCount());
  }


  public int getSaveThresholdInKiloBytes()
  {
    return (m_queue.getSaveThresholdInKiloBytes());
  }


  public int getTotalEnqueued()
  {
    return (m_queue.getCurrentEnqueuedCount());
  }


  public long getTotalSize()
  {
    return (m_queue.getCurrentEnqueuedSize());
  }


  @Override
  protected long getOldestEnqueueTime()
  {
    return m_queue.getMinEnqueueTime();
  }


  public boolean isReadExclusive()
  {
    return (m_readExclusive);
  }


  public boolean isReadOnly()
  {
    return (m_readOnly);
  }


  public boolean isWriteExclusive()
  {
    return (m_writeExclusive);
  }


  public boolean isWriteOnly()
  {
    return (m_writeOnly);
  }

  public boolean isGlobal() { return m_global; }

  // returns true is this queue is clustered
  public boolean isClustered() {
     return m_clustered;
  }

  /**
   * Called when a new/restarted neighbour broker creates an instance of this clusteredQueue 
   * @param irb the remote instance corresponding to the neighbour broker
   */
  public void onNewClusteredQueueInstance(IRemoteBroker irb)
  {
     // Neighbour learns about every locally held selector before any follow-up get requests are
     // considered for it.
     generateOpenRemoteReceiverMgramForEachSelector(irb);
     generateRemoteGetsIfNeeded();
  }

  /**
   * Called when the instance of this clustered queue on a neighbour
   * broker is removed.
   * @param clientId the id corresponding to the neighbour broker
   */
  public void onRemoveClusteredQueueInstance(long clientId) {
    if (DEBUG) {
      debug(
          "onRemoveClusteredQueueInstance: disconnecting clustered queue instance on q = " 
          + this.toString() +" on neighbor irb with clientId = " + clientId);
    }

    // Only clustered queues keep per-neighbour state. Dropping the neighbour's counter means a
    // later instance of the same neighbour starts again from a new counter of 0 in
    // generateRemoteGetRequest.
    if (m_clustered) {
      clearRemoteRequests(clientId);
      
      m_queue.closeRemoteReceiver(clientId);
      if (DEBUG) {
          debug("onRemoveClusteredQueueInstance: removing counter from m_outstandingRemoteRequest on q =  " 
              + this.toString() +
              " for neighbor with clientId = " + clientId);
        }
      m_outstandingRemoteRequest.remove(clientId);

    }

  }
  
  public void openBrowse(long clientId)
    throws ParseException, TokenMgrError
  {
    m_queue.openBrowser(clientId, null);
  }

  public void openBrowse(long clientId, String selector)
    throws ParseException, TokenMgrError
  {
    m_queue.openBrowser(clientId, selector);
  }

  /**
   * Returns false only when read-exclusive mode is on, another receiver is open, and this client
   * is not already open; reopening by an already-open client is allowed.
   */
  public boolean openReceiver(long clientId)
      throws ParseException, TokenMgrError
  {
    if(DEBUG) debug("openReceiver: m_readExclusive = " + m_readExclusive 
                    + ", receiver count = " + m_queue.getLocalJMSReceiverCount());
    boolean dupOpen = m_queue.isLocalJMSReceiverOpen(clientId);
    if (m_readExclusive && m_queue.getLocalJMSReceiverCount() > 0 && !dupOpen) {
      return (false);
    }

    if(DEBUG) debug("openReceiver: invoking m_queue.openReceiver, cliendID = " + clientId);
    m_queue.openLocalJMSReceiver(clientId, null);
    
    if(m_clustered && !dupOpen)
    {
           synchronized (m_queue) 
           {
              // No-selector receivers share the "" key. Only the first one sends open-receiver
              // messages to neighbours; later ones just raise the count.
              Counter receiverCount = (Counter) m_selectorInfoTable.get("");
              if(receiverCount == null)
              {
                if(DEBUG) debug(" openReceiver: The receiver = " + clientId
                    + " is the first receiver with NO selector to be opened on this clustered queue instance.");
                // it is the first receiver where selector is null
                receiverCount = new Counter(1);
                m_selectorInfoTable.put("", receiverCount);
                generateOpenRemoteReceiverMgrams("");
              }
              else {
                receiverCount.increment();
                
                if(DEBUG) debug(" openReceiver: The receiver = " + clientId
                    + " is the NOT the first receiver with NO selector to be opened on this clustered queue instance."
                    + " So the count was incremented count to: " + receiverCount.getIntValue()); 
              }
           }// end sych queue
    }// end if cluster

    return (true);
  }

  
  /**
   * Same checks as the no-selector overload. The selector is also stored by clientId so
   * closeReceiver can find which counter to decrement.
   */
  public boolean openReceiver(long clientId , String selector)
          throws ParseException , TokenMgrError
  {
   
    boolean dupOpen = m_queue.isLocalJMSReceiverOpen(clientId);
    if (m_readExclusive && m_queue.getLocalJMSReceiverCount() > 0 && !dupOpen)
    {
      return (false);
    }
    m_queue.openLocalJMSReceiver(clientId, selector);
    if(m_clustered && !dupOpen)
    {
      synchronized (m_queue) 
      {
        if(m_selectorStringbyClientId == null) 
          m_selectorStringbyClientId = new LongHashTable();
        
        m_selectorStringbyClientId.put(clientId, selector);

        Counter receiverCount = (Counter) m_selectorInfoTable.get(selector);
        if(DEBUG) debug(": openReceiver: for selector: " + selector + 
                          " the receiverCount: " + 
                          ((receiverCount == null) ? 0 : receiverCount.getIntValue()));
        if(receiverCount == null)
        {
          if(DEBUG) debug(" openReceiver: The receiver with clientId = "
              +      clientId + " is the first receiver with selector: " + selector + " to be opened on this clustered queue instance.");
          // it is the first receiver with this selector
          receiverCount = new Counter(1);
          m_selectorInfoTable.put(selector , receiverCount);
          generateOpenRemoteReceiverMgrams(selector);
        }
        else 
        {
          receiverCount.increment();
          if(DEBUG) debug(" openReceiver: The receiver = "
              + clientId + " is the NOT the first receiver with NO selector to be opened "
              + "on this clustered queue instance. So the count was incremented count to: "
              + receiverCount.getIntValue()); 
        }
      }// end sync queue block
    }// end if is cluster
             
             return (true);
         }

  /**
   * A non-clustered queue reports success without registering anything. A clustered one registers
   * the neighbour's receiver and then starts dispatching so waiting messages can flow to it.
   */
  public boolean openRemoteReceiver(long clientId , String selector)
  {
    if(!m_clustered)
    {
      return true;
    }
      m_queue.openRemoteReceiver(clientId, selector);
      initiateDispatching();
      return true;
  }


  /**
   * Enqueues a message sent by a remote broker. If that broker had
   * outstanding get requests, its counter is decremented and, when the
   * queue runs low, another get request is sent to it.
   * @param mgrm message entering the queue
   * @param sender_cid clientID of the sender   
   */

  public void put(IMgram mgrm, long sender_cid) 
  {
    // The decision to request more is made under the monitor, but the request itself is sent after
    // the monitor is released.
    boolean generateRemoteGets = false;

    synchronized (this) {
      if (DEBUG) {
        debug("put: for sender_cid = "  + sender_cid );
      }
      
      if( m_clustered)
      {
         // decrement counter for remote client
         Counter counter = (Counter) m_outstandingRemoteRequest.get(sender_cid);
         
         // the counter is null when no get request is
         // outstanding for the sender
         if(counter != null)
         {
           if (DEBUG) {
             debug("put: decrementing counter of outstanding remote request for sender_cid = " + sender_cid
                   + " counter = " + counter);
           }
           
           // Locks the counter itself, the same monitor generateRemoteGetRequest holds while
           // reading and raising it.
           synchronized(counter)
           {
             counter.decrement();
           }
           
           // if the number of entries on the 
           // queue is below the CLUSTERED_Q_AGGRESSIVE_PREFETCH_THRESHOLD 
           // then we must populate the queue with more entries

          if (getTotalEnqueued() <= Config.CLUSTERED_Q_AGGRESSIVE_PREFETCH_THRESHOLD) {
            // The backlog is measured before this message is enqueued; for example, with a
            // threshold of 10 and 8 messages waiting, another request is sent.
            generateRemoteGets = true;
          }
        }
      }
      // placed after decrement of counter
      
      enqueue(mgrm);
    }// end of synchronized

    // Further requests are sent only when local receivers exist, and only to the broker that sent
    // this message.
    if (generateRemoteGets && getReceiverCount() > 0) {
      IRemoteBroker irb = m_reg.getClusteredQueueManager().
                          getRemoteBrokerforClusteredQueue(m_name, sender_cid);
      generateRemoteGetRequest(irb);
    }

  }


  public boolean reserve(IMgram m)
  {
    return (m_queue.reserve(m));
  }


  public boolean reserve(int size)
  {
    return (m_queue.reserve(size));
  }


  /**
   * Logs the number offered, restores them, and logs any shortfall as expired: for example, 10
   * offered and 7 restored logs 3 expired, then 7 restored.
   */
  public synchronized void restore(List elems)
  {
    int numElements = elems.size();
    Object[] obj = { new Integer(elems.size()).toString(), getQueueName()};
    BrokerComponent.getComponentContext().logMessage(
        MessageFormat.format(prAccessor.getString("RESTORING_COUNT"), obj),
        3);
    int count = m_queue.restore(elems);
    if(count < numElements)
    {
      Object[] obj1 = { new Integer(numElements - count).toString(), getQueueName()};
      BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("MESSAGES_EXPIRED"), obj1), 3);
    }
    Object[] obj1 = { new Integer(count).toString(), getQueueName()};
    BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("RESTORED_COUNT"), obj1), 3);
  }


  public void setFlowControl(boolean fc) {}


  public void setGlobal(boolean global)
  { 
      m_global = global;
  }

  /**
   * Acts only on a change of mode. If no clustered queue manager is available, only the flag
   * changes, with no notification and no clearing.
   */
  public void setClustered(boolean clustered)
  {
        // clustered mode changed
        if( m_clustered != clustered)
        {
            m_clustered = clustered;
            ClusteredQueueManager cqm = m_reg.getClusteredQueueManager();
    
            if ( cqm != null)
            {
                if(clustered) {
                   cqm.onNewClustered(m_name);
                }
                else {
                   cqm.onRemoveClustered(m_name);
                   m_outstandingRemoteRequest.clear();
                   // clear all the remote requests of local clients and those
                   // we were keeping around on the behalf of the remote client
                   // which will never again ask for messages.
                   clearAllRemoteRequests();
                }
            }
        }
  }


  public void setMaxQueueSizeInBytes(long max)
  {
    m_queue.setMaxQueueSizeInBytes(max);
  }


  public void setMaxQueueSizeInKiloBytes(int max)
  {
    m_queue.setMaxQueueSizeInKiloBytes(max);
  }


  public void setReadExclusiveMode(boolean mode)
  {
    m_readExclusive = mode;
  }


  public void setReadOnlyMode(boolean mode)
  {
    m_readOnly = mode;
  }


  public void setSaveThresholdInKiloBytes(int newSaveThreshold)
  {
    m_queue.setSaveThresholdInKiloBytes(newSaveThreshold);
  }


  public void setWriteExclusiveMode(boolean mode)
  {
    m_writeExclusive = mode;
  }


  public void setWriteOnlyMode(boolean mode)
  {
    m_writeOnly = mode;
  }


  /**
   * The descriptive startup log is written only while the queue processor has not yet started.
   * Setting state 3 afterwards is what makes a later close take effect.
   */
  public synchronized void start()
  {
    if (!m_reg.getQueueProc().isStarted()) {
      String gl = isGlobal() ? prAccessor.getString("GLOBAL") : prAccessor.getString("LOCAL");
      String se = isReadExclusive() ? prAccessor.getString("EXCLUSIVE") : prAccessor.getString("SHARED");
      String cl = isClustered() ? prAccessor.getString("CLUSTERED") : prAccessor.getString("NONCLUSTERED");
      Object[] obj = { getQueueName(), gl, cl, se, new Integer(getSaveThresholdInKiloBytes()).toString(), new Integer(getMaxQueueSizeInKiloBytes()).toString()};
      BrokerComponent.getComponentContext().logMessage(
          MessageFormat.format(prAccessor.getString("STARTING_QUEUE"), obj),
          3);
    }

    dispatchStartup(m_reg.getQueueProc().getDispatcher());
    m_state = 3;
  }


  /**
   * Send status 1 (rejected) puts the message back and returns false. Status 0, 2 or any other
   * value returns true, so a discarded message counts as delivered.
   */
  private boolean deliver(IMgram m, long clientId)
    throws EClientNotRegistered, ESecurityGeneralException
  {
    IClientContext cc = null;
    int sendStatus = 0;

    if(DEBUG) debug("Message sent as " + (m.isGuarenteed() ? "guaranteed" : "reliable"));

    cc = m_reg.getClient(clientId);
    if (DEBUG) debug("Sending mgram: " + m + " to client " + clientId);

    sendStatus = cc.xOnceQSend(m, m_emptyLabel, false);

    if(DEBUG) 
    {
        String stat = null;
        switch(sendStatus) 
        {
            case 0:
                stat = "ACCEPTED";
                break;
            case 1:
                stat = "REJECTED";
                break;
            case 2:
                stat = "DISCARDED";
                break;
            default:
                stat = "UNKNOWN";
        }
        debug("Mgram sent to CID: " + clientId + ", status = " + stat);

    }

    // rejected messages go back on the queue
    if (sendStatus == 1) {
      m_queue.reenqueue(m, true);
      return (false);
    }

    return (true);
  }

  private boolean deliverToRemote(IMgram m, IRemoteBroker irb) 
    throws EClientNotRegistered, ESecurityGeneralException, InterruptedException

  {
    if (DEBUG) debug("deliverToRemote: Sending mgram: " + m + " to irb.getClientId(): " + irb.getClientID() + ", irb.getBrokerName(): = " + irb.getBrokerName());
    // The remote broker's send result is returned unchanged as the delivery outcome.
    return irb.send(m);
  }

  /**
   * Only brokers that report themselves as neighbours are asked; the others returned for this
   * queue are skipped.
   */
  private void generateRemoteGetRequests()
  {
    // collect the requests for this queue
    IRemoteBroker irb = null;
    Enumeration enu = m_reg.getClusteredQueueManager().
                                getRemoteBrokersforClusteredQueue(m_name);
    if(enu != null)
    {
      while (enu.hasMoreElements())
      {
        irb= (IRemoteBroker) enu.nextElement();
        if(DEBUG) debug(" generateRemoteGetRequests(): found irb: " + irb.getBrokerName());

        // ignore those remote clients which are not neighbors
        if (irb.isNeighbor())
        {
            generateRemoteGetRequest(irb);
        } // end if neighbor

      } // end while more elements
    } // end if enu != null
  }

  /**
   * One message is built and the same instance is sent to every neighbour.
   */
  private void generateOpenRemoteReceiverMgrams(String selector)
  {

    // create an open receiver mgram
    IMgram qOpenReceiverMgram = MgramFactory.getMgramFactory().
        buildQueueOpenRemoteReceiverMgram(
         Config.ENABLE_QOPSECURITY, 0, m_subject, selector);

    // collect the requests for this queue
    IRemoteBroker irb = null;
    Enumeration enu = m_reg.getClusteredQueueManager().
            getRemoteBrokersforClusteredQueue(m_name);
    if(enu != null)
    {
      while (enu.hasMoreElements())
      {
        irb= (IRemoteBroker) enu.nextElement();
        if(DEBUG) debug("generateRemoteOpenReceiverMgrams: found irb: " + irb.getBrokerName());

        // ignore those remote clients which are not neighbors
        if (irb.isNeighbor())
        {
            if(DEBUG) debug("generateRemoteOpenReceiverMgrams: sending open receiver to neighbor: " 
                 + irb.getBrokerName() + " with selector = " + ( (selector.equals("") )? " NO SELECTOR" : selector));
            irb.sendThrough(qOpenReceiverMgram);
        } // end if neighbor
      } // end while loop
    } // end if enu != null
  }

  /**
   * Used for a newly arrived neighbour: one open-receiver message per selector key, sent only to
   * that broker, with the m_queue lock held so the key set cannot change during the loop.
   */
  private void generateOpenRemoteReceiverMgramForEachSelector(IRemoteBroker irb)
  {
    // these are filled in below with various selectors that
    // are represented by local receivers on this queue
   synchronized (m_queue) {

    IMgram qOpenReceiverMgram = null;
    String selector = null;
    Enumeration keyEnum = m_selectorInfoTable.keys();
    while (keyEnum.hasMoreElements()) {
      
     selector = (String) keyEnum.nextElement();
    // create an open receiver mgram for new selector that is reperesented locally on this queue
    qOpenReceiverMgram = MgramFactory.getMgramFactory().
        buildQueueOpenRemoteReceiverMgram(
         Config.ENABLE_QOPSECURITY, 0, m_subject, selector);

    if(DEBUG) debug(": generateOpenRemoteReceiverMgramForEachSelector: sending open receiver " +
        "to neighbor: " + irb.getBrokerName() + 
                        " with selector = " + ( (selector.equals("") )?
                         " NO SELECTOR" : selector));
    irb.sendThrough(qOpenReceiverMgram);
    } // end while loop
   }
  }


  /**
   * Mirrors generateOpenRemoteReceiverMgrams: one close message is built and sent to every
   * neighbour for this queue.
   */
  private void generateCloseRemoteReceiverMgrams(String selector)
  {

    // create a close receiver mgram
    IMgram qCloseReceiverMgram = MgramFactory.getMgramFactory().
        buildQueueCloseRemoteReceiverMgram(
         Config.ENABLE_QOPSECURITY, 0, m_subject, selector);

    // collect the requests for this queue
    IRemoteBroker irb = null;
    Enumeration enu = m_reg.getClusteredQueueManager().
                                getRemoteBrokersforClusteredQueue(m_name);
    if(enu != null)
    {
      while (enu.hasMoreElements())
      {
        irb= (IRemoteBroker) enu.nextElement();

        // ignore those remote clients which are not neighbors
        if (irb.isNeighbor())
        {
            if(DEBUG) debug(" generateRemoteCloseReceiverMgrams: sending close receiver to neighbor: " 
                 + irb.getBrokerName() + " with selector = " + selector);
            irb.sendThrough(qCloseReceiverMgram);
        } // end if neighbor
      } // end while loop
    } // end if enu != null
  }





  public synchronized void decrementNonDelayableReceiverCount()
  {
    m_nonDelayableReceiverCount--;
  }

  public synchronized void incrementNonDelayableReceiverCount()
  {
    m_nonDelayableReceiverCount++;
  }

  private void initInstance(String qName,	AgentRegistrar reg)
  {
    m_name = qName;    
    // The subject is the queue name with a "$Q." prefix, for example "orders" becomes "$Q.orders".
    // It is used as the address in open, close and get messages.
    m_subject = new Subject("$Q." + m_name);
    m_reg = reg;
    m_outstandingRemoteRequest = new LongHashTable();
    m_selectorInfoTable = new java.util.Hashtable();
    m_emptyLabel = new Label();

    // intialize metric stuff    
    super.initMetrics();
    
    // Every size change in the wrapped queue refreshes this agent's queue statistics.
    m_queue.setSizeChangeListener(
            new ISizeChangeListener()
            {
                public void onSizeChange()
                {
                    updateQueueStats();
                }
            });
    

    
  }

  /**
   * Finds or creates the neighbour's outstanding counter under the table lock, then, under the
   * counter's lock, tops requests up only when the outstanding count is at or below the prefetch
   * threshold. For example, with a prefetch count of 100 and 20 outstanding, it asks for 80 and
   * the counter becomes 100.
   */
  private final void generateRemoteGetRequest(IRemoteBroker irb)
  {
        long clientId = irb.getClientID();

        // find or create the outstanding request counter for this broker
        Counter count = null;
        synchronized(m_outstandingRemoteRequest)
        {
           count = (Counter) m_outstandingRemoteRequest.get(clientId);
           if(count == null)
           {
             count = new Counter(0);
             m_outstandingRemoteRequest.put(clientId, count);
           }
        }
        IMgram getRequest = null;
        synchronized(count)
        {
          if(count.getIntValue() <= Config.CLUSTERED_Q_PREFETCH_THRESHOLD)
          {
            int needed = 
              Config.CLUSTERED_Q_PREFETCH_COUNT - count.getIntValue();
            getRequest = 
                           MgramFactory.getMgramFactory().buildQueueGetRequestMgram(
                           Config.ENABLE_QOPSECURITY, 0,
                                              (short)1, needed, m_subject, true);

            // With both security flags on, the request carries the protection level found for this
            // queue's subject. A failure is logged and the request is still sent.
            if (Config.ENABLE_SECURITY && Config.ENABLE_QOPSECURITY ) {
                // find the qop value for this queue
                BrokerSearchResults bsr = new BrokerSearchResults();

                m_reg.m_regSub.get(m_subject, bsr);
                short qop = bsr.m_qop.getProtection();

                try {
                    //set the qop value here        
                    getRequest.setSecurityAttribute(SecurityLogic.AttribsFromPublic((byte)4,(byte)qop));
                    if(DEBUG) debug(" Q m_name "+m_name + "set qop for remote get request to : "+qop);
                } catch (Exception e) {
                    BrokerComponent.getComponentContext().logMessage(e,2);

                }
            }    



            count.add(needed);
            if(DEBUG) debug(" generateRemoteGetRequests(): sending get request to neighbor: " 
                + irb.getBrokerName() + " incremented oustandingGet count = " + count);
          } // end if requires more messages
          else {
            if(DEBUG) debug(" generateRemoteGetRequests(): skipping request to neighbor: " 
                            + irb.getBrokerName() + " outstandingGet count = " + count);
          }

        }
        // Sent after the counter lock is released; it is null when no top-up was needed.
        if (getRequest != null)
            irb.sendThrough(getRequest);
  }




  
  public long getPercentageFull()
  {
      // Integer percentage, truncated: for example, 250 of 1000 bytes gives 25.
      return (m_queue.getCurrentEnqueuedSize() * 100)/m_queue.getMaxQueueSizeInBytes();
  }

  /**
   * Plain mutable count with no locking of its own; callers synchronize on it or on m_queue.
   */
  class Counter
  {
    private int m_value = 0;

    Counter(int value)
    {
      m_value = value;
    }

    public void add(int add)
    {
      m_value += add;
    }

    public void subtract(int sub)
    {
      m_value -= sub;
    }

    public void increment()
    {
     m_value++;
    }
    
    public void decrement()
    {
     m_value--;
    }
    
    public int getIntValue()
    {
      return m_value;
    }
    
    @Override
    public String toString()
    {
      return m_value + "";
    }
  }





  //--------------- IMESSAGEGROUP METHODS --------------
  //----------------------------------------------------

  /**
   * enables a message group on this Queue
   */
  void enableMessageGroup(String groupID, int idleTimeoutInSeconds, int maxWaitTimeInSeconds,
                          int minReceivers)
  {
    m_queue.enableMessageGroup(groupID, idleTimeoutInSeconds, maxWaitTimeInSeconds,
                               minReceivers);
  }

  @Override
  public IMessageGroupHandle getMessageGroupHandle()
  {
    return this;
  }

  public boolean isMessageGroupEnabled()
  {
    return m_queue.isMessageGroupEnabled();
  }

  /**
   *
   * @param clientId - clientId of disconnected client
   */
  public void onDisconnectClient(long clientId)
  {
    // Dispatching restarts only when the wrapped queue reports that the disconnect changed
    // something.
    if(m_queue.onDisconnectClient(clientId))
      initiateDispatching();
  }

  /**
   * Called when a new msg is received.
   */
  public boolean onNewMgram(IMgram m, IClientContext publisher)
  {
    m_queue.onNewMgram(m, publisher);
    // Returns true whatever the wrapped queue does with the message.
    return true;
  }

  public void onQueueMessageGroupSubscription(long clientId, String groupName)
  {
    // Forwards to the same reassignment as redoQueueMessageGroupAssign.
    m_queue.redoQueueMessageGroupAssign(clientId, groupName);
  }

  public void redoQueueMessageGroupAssign(long clientId, String groupName)
  {
    m_queue.redoQueueMessageGroupAssign(clientId, groupName);     
  }

  public void redoQueueMessageGroupUnassign(List<String> groupNames)
  {
    m_queue.redoQueueMessageGroupUnassign(groupNames);
  }

  public void redoSyncQueueMessageGroups(long clientId, List<String> groupNames)
  {
    m_queue.redoSyncQueueMessageGroups(clientId, groupNames);
  }

  public void setMessageGroupIdleTimeoutInSeconds(int timeoutInSeconds)
  {
    // Converted to milliseconds for the wrapped queue, for example 30 seconds becomes 30000.
    m_queue.setMessageGroupIdleTimeoutInMiliSeconds(timeoutInSeconds * 1000);
  }

  public void setMessageGroupMaxWaitTimeInSeconds(int waitTimeInSeconds)
  {
    m_queue.setMessageGroupMaxWaitTimeInMiliSeconds(waitTimeInSeconds * 1000);
  }

  public void setMessageGroupMinReceivers(int minReceivers)
  {
    m_queue.setMessageGroupMinReceivers(minReceivers);
  }

  public void writeSyncGroupAssignments() throws ECannotFlushEvents
  {
    m_queue.writeSyncGroupAssignments();
  }
}
