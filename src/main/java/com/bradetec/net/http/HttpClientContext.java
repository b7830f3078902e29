/*
 * Tracks broker-side state for one connected HTTP client and pairs broker replies with the HTTP
 * request threads waiting on them. Requests register an HttpLock in a pool shared by every
 * context, keyed by a tracking or client id, then block in waitForAck. sendThrough releases the
 * lock with an HTTP status derived from acks and flow-control mgrams, while send hands delivered
 * messages to the matching lock. A LockExpirer scheduled on the broker watchdog ends waits that
 * get no reply, and messages that find no lock are routed as undelivered or restored to their
 * queue. Flow-control priorities from every context are merged into one static global value.
 */
package com.bradetec.net.http;

import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.broker.AgentConnection;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.BaseClientContext;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.EOldVirtualClockException;
import progress.message.broker.IMinEnqueuePriorityListener;
import progress.message.broker.PublishLimiter;
import progress.message.broker.UnsubscribeEvt;
import progress.message.msg.IMgram;
import progress.message.msg.IPTPFlowControlHandle;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.Label;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * Runtime state corresponding to an HttpSession that is connected.
 */

public final class HttpClientContext extends BaseClientContext
{
  /**
   * Static, so locks are shared across all client contexts and are keyed only by id; setAckLock
   * and releaseAckLock synchronize on this table.
   */
  private static Hashtable m_lockPool = new Hashtable();
  /**
   * Created lazily by the first constructor call and shared by every context; it puts
   * polling-receive messages that have no waiting request back on their queue.
   */
  private static QueueMessageRestorer s_queueMsgRestorer;

  private int m_minTopicPriority = 0; //this client's priority
  /**
   * Highest priority currently held in s_contextPriorities, recomputed by
   * evaluateGlobalMinTopicPriority.
   */
  private static int s_globalMinTopicPriority = 0; //min controller priority
  /**
   * Maps a context id (Long) to the priority floor (Integer) that its last flow-control notice
   * demanded.
   */
  private static Hashtable s_contextPriorities = new Hashtable();
  private boolean m_interBrokerHttpTopicReplyEnabled = false;

  private long m_clientId;

  /** true once setHTTPDirectOutbound has been called.
    * This is false by default. */
  private boolean m_isHTTPDirectOutbound = false;

  /** Sole constructor.
    */
  public HttpClientContext(long clientId, ClientSecurityContext csc, AgentConnection conn)
  {
    super(clientId, csc, conn);
    // Double-checked creation under the class lock, so concurrent constructors build only one
    // restorer.
    if (s_queueMsgRestorer == null) {
     synchronized (QueueMessageRestorer.class) {
        if (s_queueMsgRestorer == null)
          s_queueMsgRestorer = new QueueMessageRestorer();
      }
    }

    m_clientId = clientId;
  }

  /**
   * Returns the lock for this id, creating and pooling it if none exists, and counts the caller as
   * a waiter in the same synchronized step, so two requests with the same id share one lock.
   */
  public HttpLock setAckLock(long id) {
    HttpLock lock = null;
    Long obj = new Long(id);
    synchronized (m_lockPool) {
      lock = (HttpLock)m_lockPool.get(obj);
      if (lock == null) {
        lock = new HttpLock(id);
        m_lockPool.put(obj, lock);
      }
      lock.addWaiting();
    }
    return lock;
  }

  /**
   * Drops the lock from the pool only when no waiter remains; a lock that is still waited on
   * stays, so later acks can find it.
   */
  public void releaseAckLock(HttpLock lock) {
    synchronized (m_lockPool) {
      if (lock.getNumWaiting() == 0)
	m_lockPool.remove(new Long(lock.getId()));
    }
  }

  /**
   * Blocks up to timeout for the lock to be acked and wraps whatever mgram it returns in a request
   * context.
   */
  public HttpRequestContext waitForAck(HttpLock lock, long timeout)
              throws InterruptedException 
  {
    IMgram responseMgram = lock.waitForAck(timeout);
    HttpRequestContext reqContext = new HttpRequestContext(lock);
    reqContext.setMgram(responseMgram);
    return reqContext; 
  }

  public HttpRequestContext waitForAck(HttpLock lock) throws InterruptedException {
    // With no explicit timeout, a LockExpirer is scheduled at the lock's content-reply deadline,
    // so the wait below is released with a 503 if no reply arrives.
    LockExpirer exp = new LockExpirer(this, lock, lock.getId());
    AgentRegistrar.getAgentRegistrar().getWatchDogThread().addAbsoluteTimer(
						exp, exp.getExpirationTime());
    IMgram responseMgram = lock.waitForAck();
    HttpRequestContext reqContext = new HttpRequestContext(lock);
    reqContext.setMgram(responseMgram);
    return reqContext; 
  }

  private void ackLock(long id, int errorType, String message) {
    Long obj = new Long(id);
    // Unsynchronized lookup; an id with no pooled lock, such as one already removed by a
    // LockExpirer, is ignored.
    HttpLock lock = (HttpLock)m_lockPool.get(obj);
    if (lock != null) {
      lock.ack(errorType, message);
    }
  }

  /**
   * Hands the received message to the lock waiting under the given
   * tracking id, if there is one.
   */
  private void ackMgramReceipt(IMgram m, long id) {
    Long obj = new Long(id);
    HttpLock lock = (HttpLock)m_lockPool.get(obj);
    if (lock != null) {
      lock.ackMgramReceipt(m);
    }
  }

  //destination of content reply temp dest will contain the
  //tracking id
  public Long extractContentReplyTracking(String dest)
  {
    Long id = null;

    // this is the id for the HttpLock that's in the HttpClientContext
    String idStr =
      dest.substring(dest.indexOf("HttpProtocolHandlerResponse")
		    +HttpProtocolHandler.CONTENT_REPLY_TEMP_DESTINATION_PREFIX_LENGTH);
    // The text after the response marker and its prefix length is parsed as the lock id; a
    // non-numeric remainder makes the Long constructor throw NumberFormatException.
    id = new Long(idStr);
    return id;
  }

  //destination of pollingReceive temp dest will contain the
  //client id
  public Long extractPollingReceiveTracking(String dest)
  {
    Long id = null;
    String secondKey = "";
    
    // Queue subjects carry a $Q. prefix that must be removed before the rest is decoded as a
    // client id; for $Q.<id> only <id> is parsed.
    if ( dest.startsWith("$Q.") ) {
        dest = dest.substring( "$Q.".length() );
    }
    
    // this is the id for the clientID
    id = new Long(SessionConfig.stringToClientId(dest, secondKey));
    return id;
  }

  private void missingContentReplyLock(IMgram m) {
    try {
      // No request is waiting for this content reply, so the message goes to the broker's
      // undelivered processing rather than being delivered.
      AgentRegistrar.getAgentRegistrar().getQueueProc().
      	processUndelivered(m, 5, false);
    } catch (InterruptedException ex) {
      // restore interruption status
      Thread.currentThread().interrupt();
    }
  }

  private void missingPollingReceiveLock(IMgram m, String dest) {
    // A polling receive with no waiting request puts the message back on its queue, named by the
    // subject without the $Q. prefix.
    if (dest.startsWith("$Q."))
      dest = dest.substring("$Q.".length());
    s_queueMsgRestorer.restore(m, dest);
  }


  /**
   * Handles acks and flow control mgrams returned for this client's sends
   * and releases the waiting request lock with the resulting HTTP status.
   */
  @Override
  public void sendThrough(IMgram m) {
    // Status sent to the waiting request; it stays 200 for a clean ack. Branches that return never
    // reach ackLock, so their status and message are not delivered.
    int errorType = 200;
    String msg = "";
    switch (m.getType()) {
      case -1:
        errorType = 500;
        return;
      case 0:
        return;
      case 3:
        int ackErr = m.getAckHandle().getErr();
        // Ack error codes are mapped to HTTP statuses; any code not listed becomes 500 and is
        // logged.
        switch (ackErr) {
          case 0:
            break;
          case -6:
          case -26:
            errorType = 401;
            msg = "User not permitted to access this resource.";
            break;
          case -16:
            errorType = 413;
            msg = "Message size larger than configured limit (max queue size).";
            break;
          case -15:
            errorType = 505;
            msg = "Destination queue not found.";
            break;
          case -18:
            errorType = 503;
            msg = "Service temporary unavailable.";
            break;
          default:
            HttpConstants.DEBUG("Received ack with unanticipated error, code=" +
		  ackErr, 1);
            errorType = 500;
        }
        break;

      case 18:
        errorType = 507;
        msg = "Destination is blocked.";
        return;
      case 37:
        IPTPFlowControlHandle flowHandle =  m.getPTPFlowControlHandle();
        // Subtypes 1, 3 and 4 need nothing more; subtype 2 is rewritten to 3 before being passed
        // to the flow controller as a resume reply.
        switch (flowHandle.getSubType()) {
          case 1:
          case 3:
          case 4:
            return;
          case 2:
            try {
              flowHandle.setSubType((byte) 3);
              m_flowController.onResumeReply(m);
            } catch (EMgramFormatError emf) {
              HttpConstants.DEBUG(emf, 1);
            }
            return;
        }
        // other subtypes are handled as flow control
      case 6:
        // Records the priority floor from the flow-control handle for this context and the global
        // value; for example, a min priority of 7 yields a message demanding priority >= 7.
        errorType = 503;
        // @todo i18n the flow controlled msg.
        int priority =
          m.getFlowControlHandle().getMinPriority();
        msg = "Destination is flow controlled.  " +
	      "Must send with priority >= " + priority;
        setMinTopicPriority(priority);
        return;
      case 20:
        errorType = 507;
        msg = "Destination is blocked.";
        break;
      case 19:
        try {
          // Only a resume reply that is not a send reaches the flow controller.
          if (!m.isSend())//must check that resume reply was a ptp resume reply
            m_flowController.onResumeReply(m);
        } catch (EMgramFormatError emf) {
          HttpConstants.DEBUG(emf, 1);
        }
        return;

      default:
        HttpConstants.DEBUG("Received unrecognized mgram of type " + m.getType(), 1);
        break;
    }
    // A tracking number of 0 has no lock to release.
    long tracking = m.getAckHandle().getTrackingNumber();
    if (tracking != 0)
      ackLock(tracking, errorType, msg);
  }//sendThrough

  /**
   * Delivers a message sent to a content reply or polling receive
   * destination to the request waiting for it.  Messages with no waiting
   * request are routed as undelivered or restored to their queue.
   */
  @Override
  public int send(IMgram m, Label opts,
		  PublishLimiter pubLim) {

    // Only pub/sub or PTP messages are accepted; anything else is an assertion failure.
    if (!m.isPubSub() &&
        !m.isPTP() ) {
        throw new EAssertFailure("Invalid message type on send!");
    }

    boolean isPollingReceive = false;
    String dest = m.getSubject().getSubjectString();
    // Subjects containing the response marker are content replies keyed by tracking id; all others
    // are treated as polling receives keyed by the client id encoded in the queue name.
    boolean isTempDest =
        (dest.indexOf("HttpProtocolHandlerResponse") != -1);

    //this way temp dests must always begin with this prefix
    isPollingReceive = (isTempDest) ? false : true;
    Long id;
    if (!isPollingReceive) {
      id = extractContentReplyTracking(dest);
    } else {
      id = extractPollingReceiveTracking(dest);
    }
    HttpLock lock = (HttpLock)m_lockPool.get(id);

    // With no lock the message is diverted rather than delivered to a request; an unboxed id of 0
    // is not delivered to any lock.
    if (lock == null) {
      if (isTempDest) {
        missingContentReplyLock(m);
      } else {
        missingPollingReceiveLock(m, dest);
      }
    } else {
      long tracking = id;
      if (0 != tracking)
        ackMgramReceipt(m, tracking);
    }
    // Returns 0 on every path.
    return 0;
  }

  /**
   * Batched messages are handled the same way as single sends.
   */
  @Override
  public int batch(IMgram m, Label opts, PublishLimiter pubLim) {
    return send(m, opts, pubLim);
  }

  public void connect(AgentConnection conn, boolean isInterbroker) {
    synchronized (m_syncObj) {
      // The flow controller is set up before the state changes to 8, both under m_syncObj.
      setupPTPFlowController();
      m_state = 8;
    }
  }

  public void disconnect() {
    m_flowController.disconnect();
    // Removing this context's priority and recomputing the global value drops any floor that this
    // context alone imposed.
    s_contextPriorities.remove(new Long(getId()));
    evaluateGlobalMinTopicPriority();
    try {
      /*
       *  Remove any temporary queues that were bound during the
       *  session that we're tearing down.
       */
      AgentRegistrar.getAgentRegistrar().getQueueProc().
                     removeTemporaryQueues(getId());
    } catch (InterruptedException ex) {
      // Ignore
    }

	// Remove any bindings to the TEMPORARYTOPIC
	if ( isInterBrokerHttpTopicReplyEnabled() ) 
	{
	    long senderID = getCSC().getClientId();
	    // Unsubscribes the wildcard TEMPORARYTOPIC.<clientId>.*, dropping every temporary reply
	    // topic of this client; registration and clock exceptions are ignored.
	    UnsubscribeEvt ue = new UnsubscribeEvt(null, senderID, new Subject("TEMPORARYTOPIC."+getClientId() + ".*"));
		try 
		{
			AgentRegistrar.getAgentRegistrar().unsubscribe(ue);
		}
		catch (EClientNotRegistered ex)
		{}
		catch (EOldVirtualClockException ex)
		{}
		catch (InterruptedException ex)
		{}
	}
    // change state
    m_state = 0;
  }// disconnect

  public int getMinTopicPriority() {
    return m_minTopicPriority;
  }

  public int getGlobalMinTopicPriority() {
    return s_globalMinTopicPriority;
  }

  private void setMinTopicPriority(int priority) {
    synchronized(m_syncObj) {
      m_minTopicPriority = priority;
      s_contextPriorities.put(new Long(getId()), new Integer(priority));
      evaluateGlobalMinTopicPriority();
    }
  }

  /**
   * Takes the largest entry, so entries 3 and 7 give 7; when the result is 0 the map is cleared,
   * so zero entries do not linger.
   */
  private void evaluateGlobalMinTopicPriority() {
    Enumeration priorities = s_contextPriorities.elements();
    int minPrio = 0;
    while(priorities.hasMoreElements()) {
      int prio = ((Integer) priorities.nextElement()).intValue();
      minPrio = Math.max(minPrio, prio);
    }
    s_globalMinTopicPriority = minPrio;
    if (s_globalMinTopicPriority == 0) //turning flow control off
      s_contextPriorities.clear();
  }

  public void pingIfIdle() throws InterruptedException {
    // Only acquires and releases m_syncObj; no ping is sent.
    synchronized (m_syncObj) { 
    }
  }

  @Override
  public boolean isStarted() {return true;}

  @Override
  public boolean isHTTPDirect() {
    return true;
  }

  /**
   * Marks this context as outbound.
   */
  public void setHTTPDirectOutbound() {
    m_isHTTPDirectOutbound = true;
  }

  public boolean isHTTPDirectOutbound() {
    return m_isHTTPDirectOutbound;
  }

  /**
   *  Queue messages may always be dispatched to HTTP clients.
   */
  @Override
  public boolean okToDispatchQueueMsgs(IMinEnqueuePriorityListener consumerRec) {
    return true;
  }

  static QueueMessageRestorer getQueueMessageRestorer() {
    return s_queueMsgRestorer;
   }

  /**
   * Watchdog task that ends a wait whose response never came; the expiration is the lock's
   * content-reply timeout in seconds converted to milliseconds, so 30 gives now plus 30000 ms.
   */
  public class LockExpirer implements Runnable
  {
    public HttpClientContext m_ctx;
    public HttpLock m_lock;
    public long m_tracking;
    public long m_expirationTime;

    public LockExpirer(HttpClientContext ctx, HttpLock lock, long tracking)
    {
      m_ctx = ctx;
      m_lock = lock;
      m_tracking = tracking;
      m_expirationTime = System.currentTimeMillis() + lock.getContentReplyTimeout()*1000;
    }

    public long getExpirationTime() { return m_expirationTime; }

    public void run()
    {
      Long obj = new Long(m_tracking);
      // Removing the lock first means later acks and sends for this id no longer find it. If it
      // was already gone or already acked, only the temporary destination is cleaned up; otherwise
      // the waiter is released with 503.
      HttpLock lock = (HttpLock)m_lockPool.remove(obj);
      if (lock == null) {
	cleanup();
	m_lock = null;
	m_ctx = null;
        return;
      }
      
      if(m_lock.getAck()) {
	  cleanup();
	  m_lock = null;
	  m_ctx = null;
		return;
	  }

      int errorType = 503;
      String message = "Request timed out while waiting for response";
      m_lock.ack(errorType,message);

		cleanup();
		m_lock = null;
		m_ctx = null;
    }

    /**
     * Deletes the lock's temporary destination: a temporary queue for PTP locks, otherwise an
     * unsubscribe from the temporary topic; a null name means there is nothing to clean up.
     */
    private void cleanup()
    {
    	if (m_lock.isPTP())
    	{
    		String qname = m_lock.getTempDest();
    		if (qname != null)
    		{
    			try
    			{
    				AgentRegistrar.getAgentRegistrar().getQueueProc().
                     removeTemporaryQueue(getCSC().getClientId(), qname);
    			}
    			catch (InterruptedException ex) 
    			{ HttpConstants.DEBUG(ex,1); }
    		}
    	}
    	else
    	{
    		String topicname = m_lock.getTempDest();
    		if (topicname != null)
    		{
		    long senderID = getCSC().getClientId();
		    UnsubscribeEvt ue = new UnsubscribeEvt(null, senderID, new Subject(topicname));
    			try 
    			{
    				AgentRegistrar.getAgentRegistrar().unsubscribe(ue);
    			}
		catch (EClientNotRegistered ex)
		{}
		catch (EOldVirtualClockException ex)
		{}
    			catch (InterruptedException ex)
    			{ HttpConstants.DEBUG(ex,1); }
    		}
    	}
    }
  }
  
  public boolean isInterBrokerHttpTopicReplyEnabled()
  {
  	return m_interBrokerHttpTopicReplyEnabled;
  }
  
  public void setInterBrokerHttpTopicReplyEnabled(boolean b)
  {
  	m_interBrokerHttpTopicReplyEnabled = b;
  }
  
  /**
   * Id passed at construction, used to name this client's temporary topics on disconnect.
   */
  public long getClientId() { return m_clientId; }
  
}//HttpClientContext
