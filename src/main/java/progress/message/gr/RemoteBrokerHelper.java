/*
 * Routes mgrams to remote brokers and keeps the connections to them alive. route picks a broker
 * through the RouteForwarder and either sends at once or parks the mgram on a per-broker pending
 * queue in the routing queue, filing a connect request when that broker is disconnected. A connect
 * thread loops over three kinds of work: node updates become reroute tasks, connect requests
 * become connect tasks, and pending queues become dispatch or removal tasks, all run on the DRA
 * thread pool. AsyncTaskControl allows at most one active task per pending queue name and wakes
 * the connect thread when a task completes. Failed connects go through prepareRetry onto an
 * ineligible table, and a retry thread moves them back to the connect requests once their interval
 * has passed, while a monitor thread logs or interrupts connect attempts that run too long.
 * Nothing starts until stateChanged receives state 1, and stopThreads sets the stopping flag
 * before shutting the threads down.
 */
package progress.message.gr;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.HttpDirectDispatchThreadPool;
import com.bradetec.net.http.HttpRemoteBroker;
import com.bradetec.ws.rm.common.RMManager;
import com.bradetec.ws.util.WSAClusteringHelper;
import com.bradetec.wsp.OperationContextManager;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.AgentRoutingQueue;
import progress.message.broker.Broker;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.Config;
import progress.message.broker.IRemoteBroker;
import progress.message.broker.IStateListener;
import progress.message.broker.PendingQueue;
import progress.message.broker.PublishLimiterNotify;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.client.EGeneralException;
import progress.message.client.EInauthenticClient;
import progress.message.client.EInterrupted;
import progress.message.client.EUserAlreadyConnected;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;
import progress.message.zclient.SessionConfig;

public class RemoteBrokerHelper extends DebugObject implements IStateListener
{
  private AgentRegistrar m_reg;
  private RouterManager m_rtmgr;
  private RouteForwarder m_rtf;

  /**
   * Maps each IRemoteBroker awaiting a connect attempt to its RetryElem. Its monitor does three
   * jobs: the connect thread waits on it, every wakeUpConnectThread notifies on it, and route and
   * checkOkToSend make their ok-to-send and enqueue decisions while holding it.
   */
  private Hashtable m_connectRequests; // RemoteBroker objects
  /**
   * Brokers waiting out a retry or pause interval, each mapped to its RetryElem. The retry thread
   * waits on this table's monitor, and every insertion notifies it.
   */
  private Hashtable m_ineligibleRetryRequests; // RemoteBroker objects
  /**
   * Maps a destination node name to the old node name whose pending queues must be rerouted.
   * notifyNodeUpdate and selfNotify fill it, and the connect thread drains it by submitting
   * reroute tasks.
   */
  private Hashtable m_nodeUpdates;
  private RemoteBrokerConnectThread m_connectThread;
  private ConnectThreadMonitor m_monitorThread;
  /**
   * Built around the connect request table and passed to every isOkToSend and
   * checkDeletePendingIfEmpty call in this class.
   */
  private PublishLimiterNotify m_notifyLimiter;
  /**
   * HTTP remote brokers. The add and remove methods lock this list's own monitor.
   */
  private ArrayList m_httpRemoteBrokers;

  /**
   * Returns the live list, not a copy, so it reflects later adds and removes; the add and remove
   * methods lock on this same object.
   */
  public ArrayList getHttpRemoteBrokers() {
    return m_httpRemoteBrokers;
  }
  
  /**
   * Updates the list and tells the dispatch pool inside one lock, so the two never disagree for a
   * concurrent caller. Requires m_httpDispatchThreadPool, which RBHActive creates only when
   * Config.ENABLE_HTTP_DIRECT is set.
   */
  void addHttpRemoteBroker(HttpRemoteBroker hrb) {
    synchronized (m_httpRemoteBrokers) {
      m_httpRemoteBrokers.add(hrb);
      m_httpDispatchThreadPool.onHttpRemoteBrokerAdd(hrb);
    } //synchronized (m_httpRemoteBrokers) 
  }
 
  /**
   * The list and the pool are updated under the lock, but disconnect(-1) runs after the lock is
   * released.
   */
  void removeHttpRemoteBroker(HttpRemoteBroker hrb) {
    synchronized (m_httpRemoteBrokers) {
      m_httpRemoteBrokers.remove(hrb);
      m_httpDispatchThreadPool.onHttpRemoteBrokerRemove(hrb);
    } //synchronized (m_httpRemoteBrokers)    
    hrb.disconnect(-1);
  }
 
  /**
   * Set to true once by RBHActive and not reset by stopThreads, so repeated active-state events do
   * not start a second set of threads.
   */
  private boolean m_isActive = false;

  ConnectThreadMonitor getConnectThreadMonitor()
  {
    return m_monitorThread;
  }

  private RetryInfoThread m_retryInfoThread;
  /**
   * Set by stopThreads. While it is true, handleUnregisteredRB turns an EInterrupted from connect
   * into an InterruptedException that ends the caller.
   */
  private boolean m_stopping = false;
  /**
   * Seconds that a paused RetryElem waits in the retry thread before it is resubmitted, measured
   * from its last retry time, in the same way as Config.CONNECT_RETRY_INTERVAL applies to unpaused
   * elements.
   */
  private static long s_pauseInterval = Config.CONNECT_ATTEMPT_INTERVAL;
  /**
   * Shared formatter used only for the timestamp in authentication-failure log messages.
   */
  private static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat();

  static {
    // Two-digit year, then month and day, then a 1 to 24 hour (kk), minutes and seconds.
    SIMPLE_DATE_FORMAT.applyPattern("yy/MM/dd kk:mm:ss");
  }


  /**
   * Worker pool that runs the IDRATask objects; AsyncTaskControl registers itself on it as the
   * completion listener.
   */
  private DRAThreadPool m_DRAThreadPool;

  private AsyncTaskControl m_asyncTaskControl;

  /**
   * When true, the connect thread calls waitForCompletion on each task it submits, so each task
   * finishes before the loop goes on. Static, so it applies to every instance.
   */
  static boolean sync = false;

  /**
   * The thread pool that manages/provides the processing of HTTP direct messages.
   */
  private HttpDirectDispatchThreadPool m_httpDispatchThreadPool;

  private RMManager m_rmManager;
  private OperationContextManager m_ocManager;
  private WSAClusteringHelper m_wsaClusterSupport;

  public HttpDirectDispatchThreadPool getHttpDispatchThreadPool() {
    return m_httpDispatchThreadPool;
  }

  public RMManager getRMManager() {
    return m_rmManager;
  }


  /**
   * Only creates tables and helpers; no thread starts here. The broker's threads start in
   * RBHActive when state 1 arrives. The registrar comes from the static accessor, and the route
   * forwarder is given a back reference to this helper.
   */
  public RemoteBrokerHelper(AgentRegistrar reg, RouterManager rm, RouteForwarder rtf)
  {
    // The debug name is set only when global debugging is on; otherwise null is passed.
    super(DebugState.GLOBAL_DEBUG_ON ?
          "RemoteBrokerHelper" : (String)null);

    if (checkDebugFlags(64)) debug("Constructed ");

    m_connectThread = null;
    m_monitorThread = null;
    m_retryInfoThread = null;
    m_connectRequests = new Hashtable();
    m_ineligibleRetryRequests = new Hashtable();
    m_nodeUpdates = new Hashtable();
    
    m_httpRemoteBrokers = new ArrayList();

    m_reg = AgentRegistrar.getAgentRegistrar();
    m_rtmgr = rm;
    m_rtf = rtf;
    m_rtf.setRemoteBrokerHelper(this);

    m_DRAThreadPool = new DRAThreadPool();
    // Must come after the DRA pool is created, because the AsyncTaskControl constructor registers
    // itself as the completion listener on m_DRAThreadPool.
    m_asyncTaskControl = new AsyncTaskControl();
    // The limiter keeps a reference to the connect request table and a label naming it.
    m_notifyLimiter = new PublishLimiterNotify(m_connectRequests, "RemoteBrokerHelper.m_connectRequests");
  }


  /**
   * Looked up through the registrar's queue processor on every call instead of cached.
   */
  AgentRoutingQueue getRoutingQueue()
  {
    return(m_reg.getQueueProc().getRoutingQueue());
  }


  /**
   * No work happens before a state change; only stateChanged acts.
   */
  public void stateChanging(int newState) { }

  /**
   * Only state 1 (active) does anything. All other states fall through without effect.
   */
  public void stateChanged(int newState) throws Exception
  {
    switch(newState)
    {
      case 1: // active
        RBHActive();
        break;

      default:
        break;
    }
  }


  /**
   * Starts threads connectThread and retryInfoThread
   */
  private void RBHActive()
  {
    if (m_isActive)
    {
      // Note: during warm startup, the event for BSM transitioning to
      //       BSM_ACTIVE occurs once, but when another broker attempts to get
      //       into our cluster, this event occurs again. Hence this simple
      //       test!
      return;
    }

    // Startup blocks until the broker state manager reports a status change for the registrar. On
    // interrupt, the flag is restored and startup is abandoned with m_isActive still false, so a
    // later active event tries again. Any other throwable is logged at level 2 unless the broker
    // is exiting, and startup is abandoned in the same way.
    try
    {
      BrokerStateManager.getBrokerStateManager().waitForStatusChange(m_reg);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();

      return;
    }
    catch (Throwable th)
    {
      if (!Broker.exiting)
        BrokerComponent.getComponentContext().logMessage(th, 2);

      return;
    }

    // The flags are set only after the wait succeeded. m_stopping is cleared so that a restart
    // after stopThreads treats interrupts as ordinary failures again.
    m_stopping = false;
    m_isActive = true;

    // Set up the connect monitor thread
    long interval = Config.REMOTE_BROKER_MONITOR_INTERVAL * 1000;
    // The Config values are in seconds and are converted to milliseconds for the monitor. For
    // example, a monitor interval of 30 becomes a 30000 ms sleep between scans.
    long reportTimeout = Config.REMOTE_BROKER_MONITOR_TIMEOUT * 1000;
    long abortTimeout = Config.REMOTE_BROKER_CONNECT_TIMEOUT * 1000;

    m_monitorThread = new ConnectThreadMonitor(interval, reportTimeout, abortTimeout);

    if (m_monitorThread != null)
      m_monitorThread.start();

    // The pool is started before the connect thread, which is the thread that submits tasks to it.
    m_DRAThreadPool.start();

    // Without HTTP direct, the dispatch pool, RM manager and operation context manager stay null,
    // so their getters return null; stopThreads checks each of them for null.
    if (Config.ENABLE_HTTP_DIRECT) {   
    
    //init and start the direct HTTP thread pool
    m_httpDispatchThreadPool = new HttpDirectDispatchThreadPool(this);
    if (m_httpDispatchThreadPool != null)
      m_httpDispatchThreadPool.start();      
    
    //init and start the reliable sequence and operation context managers
    m_rmManager = m_reg.getReliableSequenceMgr();
    if (m_rmManager != null) {
      m_rmManager.start();
    }
    m_ocManager = m_reg.getOperationContextMgr();
    if (m_ocManager != null) {
    m_ocManager.start();
    }
    
    //init and start the WS-A clustering helper
    m_wsaClusterSupport = m_reg.getWSAClusteringHelper();
    if (m_wsaClusterSupport != null) {
      m_wsaClusterSupport.start();
    }    
    }//if (Config.ENABLE_HTTP_DIRECT)    

    // The connect thread starts after the pools and managers, and the retry thread, which feeds
    // it, starts last.
    m_connectThread = new RemoteBrokerConnectThread();

    if (m_connectThread != null)
      m_connectThread.start();

    m_retryInfoThread = new RetryInfoThread();

    if(m_retryInfoThread != null)
      m_retryInfoThread.start();
  }

  /**
   * Sets m_stopping before any thread is stopped, so a connect attempt interrupted by the shutdown
   * is reported as InterruptedException rather than retried. Threads are shut down only if they
   * exist and are alive, and pools and managers only if they were created.
   */
  public void stopThreads()
  {
    m_stopping = true;

    if (m_retryInfoThread != null && m_retryInfoThread.isAlive())
      m_retryInfoThread.shutdown();

    if (m_monitorThread != null && m_monitorThread.isAlive())
      m_monitorThread.shutdown();

    if (m_connectThread != null && m_connectThread.isAlive())
      m_connectThread.shutdown();

    if (m_DRAThreadPool != null)
      m_DRAThreadPool.stopThreads();

    if (m_httpDispatchThreadPool != null)
      m_httpDispatchThreadPool.stopThreads();

    if (m_ocManager != null)
      m_ocManager.stop();    
    
    if (m_rmManager != null)
      m_rmManager.stopThreads();

  }


  /**
   * Returns true and records nothing when the broker is already connected; the wakeup still lets
   * the connect thread dispatch its pending queue. Otherwise it returns false after making sure a
   * request exists.
   */
  public boolean addConnectRequest(IRemoteBroker irb, RetryElem re)
  {
    // irb is a RemoteBroker or a RouterNeighbor

    if (checkDebugFlags(16)) debug("connectRequest: RemoteBroker connected = " + irb.isConnected());


    if (irb.isConnected())
    {
      wakeUpConnectThread();

      return(true);
    }

    synchronized(m_connectRequests)
    {
      // An existing request is kept as it is, so a second call for the same broker with a
      // different RetryElem is ignored and the first element's retry history wins.
      if (m_connectRequests.containsKey(irb) == false)
      {
        // A new element takes the current time in seconds as both its last-retry time and its
        // initial connect time, which starts the routing timeout clock.
        if (re == null)
          re = new RetryElem(System.currentTimeMillis() / 1000);

        m_connectRequests.put(irb, re);
      }

      wakeUpConnectThread();
    }

    return(false);
  }


  /*
   * called only by the connectThread
   */
  public RetryElem removeConnectRequest(IRemoteBroker irb)
  {
    if (checkDebugFlags(16)) debug("removeConnectRequest: RemoteBroker connected = " + irb.isConnected());

    // Returns null when the table is empty or holds no entry for irb; otherwise it removes and
    // returns that broker's retry element.
    RetryElem re = null;
 
    synchronized (m_connectRequests)
    {
      if (!m_connectRequests.isEmpty())
      {
        re = (RetryElem)m_connectRequests.remove(irb);
      }
    }
    
    return re;
  }

  /**
   * Only the first insertion for a broker creates a fresh element and wakes the retry thread;
   * later calls leave the existing element alone and return false.
   */
  public boolean addIneligibleRequest(IRemoteBroker irb)
  {
    boolean added = false;

    synchronized(m_ineligibleRetryRequests)
    {
      RetryElem ere = (RetryElem)m_ineligibleRetryRequests.get(irb);

      if (ere == null)
      {
        ere = new RetryElem(System.currentTimeMillis() / 1000);

        m_ineligibleRetryRequests.put(irb, ere);
        added = true;

        m_ineligibleRetryRequests.notifyAll();
      }
    }

    return(added);
  }


  /**
   * Returns the removed element, or null when the broker had none.
   */
  public RetryElem removeIneligibleRequest(IRemoteBroker irb)
  {
    RetryElem re = null;
    
    synchronized(m_ineligibleRetryRequests)
    {
      re = (RetryElem)m_ineligibleRetryRequests.remove(irb);
    }
    
    return re;
  }


  /**
   * Decides under the connect request lock whether an mgram may bypass the pending queue. The
   * answer is false while the routing queue holds anything or a pending queue already exists for
   * this broker, which keeps later mgrams behind queued ones; otherwise the broker's own
   * isOkToSend decides. The pending queue is read before the lock is taken.
   */
  public boolean checkOkToSend(IRemoteBroker irb)
  {
    PendingQueue pq = getRoutingQueue().getPendingQueue(irb.getPendingQueueName(), false);
    
    boolean okToSend;

    synchronized(m_connectRequests)
    {
      if (getRoutingQueue().isRoutingQueueEmpty() == false)
      {
        okToSend = false;
      }
      else
      {
        if (pq != null)
        {
          okToSend = false;
        }
        else
        {
          okToSend = irb.isOkToSend(m_notifyLimiter);
        }
      }

      // On false, an empty pending queue is created for the broker. For example, if the routing
      // queue is empty, no queue exists and the broker is disconnected, a queue is created and a
      // connect request is filed.
      if (!okToSend)
      {
        if (checkDebugFlags(64)) { debug("checkOkToSend: Creating PQ pq name: "+irb.getPendingQueueName()+" irb: "+irb); }
        getRoutingQueue().createEmptyPendingForIRB(irb);
        // When a queue already existed, or the broker is connected, no connect request is added
        // here.
        if (pq == null && !irb.isConnected()) { // only if we are not already handling this pq by an existing ConnectRequest
          if (checkDebugFlags(64)) { debug("Adding connect request for newly created PQ pq name: "+irb.getPendingQueueName()+" irb: "+irb); }
          addConnectRequest(irb, null);
        }
      
       }
    }
    return okToSend;
  }


  /**
   * Routes the mgram to the remote broker serving its routing node, or puts it
   * on a pending queue when it can't be sent yet.
   *
   * @param m the mgram to route
   */
  public synchronized void route(IMgram m) throws InterruptedException
  {
    // Passes no retry element, so any connect request created while routing starts with a fresh
    // RetryElem.
    route(m, null);
  }


  /**
   * Synchronized on this, the same monitor dispatchPendingQueue holds around each dequeue and
   * send, so a direct send cannot slip between them. Point-to-point mgrams contribute their
   * subject's match vector to broker selection; pub/sub mgrams pass null.
   */
  private synchronized void route(IMgram m, RetryElem retryElement) throws InterruptedException
  {
    int[] dest = null;

    if (m.isPubSub() == false)
    {
      dest = m.getSubject().getMatchVector();
    }

    String node = m.getRoutingHandle().getRouting();

    // An empty routing string means this broker's own routing node.
    if (node.equals(""))
      node = Config.ROUTING_NODE_NAME;

    if (checkDebugFlags(16)) debug("send(Mgram): dispatching mgram to node: " + node + ", destination: " + m.getSubject() + " sender: " + m_reg.getClientFullName(m.getBrokerHandle().getSenderID()));

    IRemoteBroker irb = selectRemoteBroker(node, dest, m);

    if (irb == null)
    {
      if (checkDebugFlags(16))
      {
        debug("send(Mgram): no RemoteBroker found for route node: " + node + ", destination: "  + m.getSubject());
        debug("send(Mgram): putting mgram " + m.getGuarenteedTrackingNum() + " on the dead message queue");
      }

      int reason;

      // Reason 4 is used when no broker serves this broker's own node and reason 3 for any other
      // node; the same split appears in rerouteUnacknowledgedInternal.
      if (node.equals(Config.ROUTING_NODE_NAME))
        reason = 4;
      else
        reason = 3;

      m_reg.getQueueProc().processUndelivered(m,reason,true);

      return;
    }

    // When the routing queue takes the mgram into an existing pending queue, it is sent later by a
    // dispatch task, so the connect thread is woken.
    if (getRoutingQueue().checkEnqueuePending(irb, m))
    {
      if (checkDebugFlags(16)) debugPendingQueues();
      wakeUpConnectThread();

      return;
    }


   
    if (checkDebugFlags(16)) debugPendingQueues();

    boolean okToSend = false;

    // The check and the enqueue happen under the connect request lock so they cannot interleave
    // with checkOkToSend or the connect thread's final idle checks.
    synchronized(m_connectRequests)
    {
      if (irb.isOkToSend(m_notifyLimiter))
      {
        okToSend = true;
      }
      else
      {
        if (checkDebugFlags(8))
        {
          Date date = new Date(System.currentTimeMillis());
          debug(date.getTime() + ", send(Mgram): not ok to send, irb " + irb.hashCode() + " is connected = " + irb.isConnected());
        }

        // Discardable mgrams are dropped when the broker cannot take them now; all others wait on
        // the pending queue.
        if (m.isDiscardable() == false)
          getRoutingQueue().enqueuePending(irb, m);

        if (irb.isConnected() == false)
        {
          getRoutingQueue().setPendingQueueDisconnected(irb.getPendingQueueName());
          // A clone is filed rather than the caller's element, so retry counting on the stored
          // copy does not change the element a reroute passes to every mgram it routes.
          RetryElem re = retryElement != null ? (RetryElem)retryElement.clone() : null;
          addConnectRequest(irb, re);
        }
        else
        {
          // A connected broker that refuses is treated as flow controlled, not disconnected, and
          // no connect request is filed.
          getRoutingQueue().setPendingQueueFlowControlled(irb.getPendingQueueName());
        }
      }
    }
    
    // The send happens outside the connect request lock but still under this object's monitor.
    if (okToSend == true)
      irb.send(m);

  }

  
  /**
   * Looks the broker up with the false flag first and repeats the lookup with true for a
   * RemoteBroker whose connection timed out, or one that is registered but neither connected nor
   * connecting. A disconnected result is looked up again when it has no pending queue or its queue
   * is flagged for removal. Any lookup that yields null ends with null.
   */
  public IRemoteBroker selectRemoteBroker(String node, int[] dest, IMgram message)
  {
    IRemoteBroker irb = m_rtf.getRemoteBroker(node, dest, message, false);
    if (irb == null)
      return null;

    if (irb instanceof RemoteBroker)
    {
      RemoteBroker rb = (RemoteBroker)irb;

      if (rb.hasConnectionTimedOut() ||
          (rb.isRegistered() && !rb.isConnected() && !rb.isConnecting()))
      {
        irb = m_rtf.getRemoteBroker(node, dest, message, true);

        if (irb == null)
          return(null);
      }
    }
    
    PendingQueue pq = getRoutingQueue().getPendingQueue(irb.getPendingQueueName(), false);

    if ( (irb.isConnected()==false) )
    {
      boolean relookup=false;
      if (pq==null)
        relookup=true;
      else {
        boolean removeFlag = false;
        // The removal flag is read under the pending queue's own lock.
        synchronized(pq) {
          removeFlag = pq.getRemoveFlag();
          if (removeFlag)
            relookup=true;
        }
      }
      
      if (relookup) {
        irb = m_rtf.getRemoteBroker(node, dest, message, false);
        if (irb == null)
          return(null);
        
        if (irb instanceof RemoteBroker)
        {
          RemoteBroker rb = (RemoteBroker)irb;

          if (rb.hasConnectionTimedOut())
          {
            irb = m_rtf.getRemoteBroker(node, dest, message, true);

            if (irb == null)
              return(null);
          }
        }

      }
      
    }
    
    return(irb);
  }


  /**
   *
   * @return number of messages sent from the pending queue
   * @throws InterruptedException
   */
  public int dispatchPendingQueue(IRemoteBroker irb) throws InterruptedException
  {
    if (checkDebugFlags(16)) debug("send(IRemoteBroker): sending mgrams to RemoteBroker for node: " + irb.getNodeName() + ", hashcode = " + irb.hashCode());

    // Sends until checkDeletePendingIfEmpty reports the queue empty, and stops early when the
    // broker refuses, returning the count so far. For example, with 5 queued and the broker flow
    // controlled after 3, it returns 3 and leaves 2 queued.
    int ct = 0;
    while (getRoutingQueue().checkDeletePendingIfEmpty(irb.getPendingQueueName(), m_notifyLimiter) == false)
    {
      if (irb.isOkToSend(m_notifyLimiter) == false)
      {
        if (checkDebugFlags(8))
        {
          Date date = new Date(System.currentTimeMillis());
          debug(date.getTime() + ", send(irb): not ok to send, irb " + irb.hashCode() + " is connected = " + irb.isConnected());
        }

        if (DEBUG)
          if (ct > 0) debug("dispatchPendingQueue; notOkToSend; DispatchedSome " + ct + " queue= " + irb.getPendingQueueName());

        return(ct);
      }

      IMgram m = null;

      // The lock is taken per mgram so that route can run between sends; a null dequeue is not
      // counted and the loop checks again.
      synchronized(this)
      {
        m = getRoutingQueue().dequeuePending(irb.getPendingQueueName());

        if (m != null)
        {
          irb.send(m);
          ct++;
        }
      }
    }
    
    if (checkDebugFlags(64)) debug("dispatchPendingQueue: Completed dispatch; numLastBatch= "+ct+" queue= "+irb.getPendingQueueName());
    return ct;
  }

  /**
   * Only sets the removal flag and reason; the connect thread's pending scan later submits a
   * DRARemovePendingTask with that reason. Nothing happens when the broker has no pending queue.
   */
  void markPendingQueueForMessageRemoval(IRemoteBroker irb, 
                                         int reason, 
                                         boolean notifyConnectThread)
  {
    PendingQueue pq = getRoutingQueue().getPendingQueue(irb.getPendingQueueName(), false);
    
    if (pq != null)
    {
      pq.setRemoveMessages(reason);
      if (notifyConnectThread) {
        wakeUpConnectThread();
      }
    }
  }
  
  /**
   * Drains the queue without any send check, handing each mgram to processUndelivered with the
   * given reason and counting it. Returns 0 for a null broker.
   */
  int removePendingMsgs(IRemoteBroker irb, int reason) throws InterruptedException
  {
    if (irb == null)
      return(0);

    int ct = 0;

    while (getRoutingQueue().checkDeletePendingIfEmpty(irb.getPendingQueueName(), m_notifyLimiter) == false)
    {
      IMgram m = getRoutingQueue().dequeuePending(irb.getPendingQueueName());

      if (m != null)
      {
        m_reg.getQueueProc().processUndelivered(m, reason, true);
        ct++;
      }
    }

    if (checkDebugFlags(64)) debug("removePendingMsgs: removed "+ct+" messages; pqueue= "+irb.getPendingQueueName());


    return(ct);
  }


  /**
   * Extract RemoteBroker from potential list of connect requests and
   * reset the RetryElem
   * @param irb
   */
  private void clearConnectRequests(IRemoteBroker irb)
  {
    // The broker is removed from both the connect and ineligible tables; any element found has its
    // attempt count and last-retry time reset, but its initial connect time is kept.
    RetryElem re = removeConnectRequest(irb);
    
    if (re != null)
      re.resetRetryInfo();
    
    re = removeIneligibleRequest(irb);
    
    if (re != null)
      re.resetRetryInfo();
    
    re = null;
  }


  /**
   * Matching old and destination names means the node itself changed, so every mgram is rerouted;
   * otherwise only mgrams whose routing names the destination are moved. The result is the total
   * number processed across all the queues.
   */
  public int reroutePendingQueues(Vector queues, String destinationNodeName, String oldNodeName) throws InterruptedException
  {
    int ct = 0;

    Iterator it = queues.iterator();

    while (it.hasNext())
    {
      String pendingQueueName = (String)it.next();

      if (destinationNodeName.equals(oldNodeName))
      {
        ct += reroutePendingMsgs(pendingQueueName, null);
      }
      else
      {
        ct += reroutePendingSelective(pendingQueueName, destinationNodeName);
      }
    }

    return(ct);
  }

  /**
   * A plain queue matches only when its name equals oldNodeName, while a neighbor queue matches
   * when its name begins with it. Each match also loses its broker's connect and ineligible
   * entries, even if the reroute task is postponed later.
   */
  public Vector getPendingQueuesToReroute(String destinationNodeName, String oldNodeName)
  {
    Vector queues = new Vector();

    Iterator pendingQueueNames = getRoutingQueue().getPendingQueueNames().iterator();
    while (pendingQueueNames.hasNext()) {
      boolean matches;
      String pendingQueueName = (String)pendingQueueNames.next();
      if (!AgentRoutingQueue.isNeighborPendingQueue(pendingQueueName) ) { 
        matches = pendingQueueName.equals(oldNodeName);
      } else { 
        matches = pendingQueueName.startsWith(oldNodeName); 
      } 
      if (matches) {
        IRemoteBroker irb = getRoutingQueue().getPendingRemoteBroker(pendingQueueName);

        if (irb != null)
          clearConnectRequests(irb);

        queues.add(pendingQueueName);
      }
    }

    return(queues);
  }

  
  /**
   * Swaps out the whole queue. Mgrams routed to rerouteNode go back through route, and all others
   * are re-enqueued for the same broker. For example, 4 mgrams with 1 for rerouteNode give ct 4
   * and rerouted 1. Returns 0 when no queue was swapped.
   */
  int reroutePendingSelective(String pendingQueueName, String rerouteNode) throws InterruptedException
  {
    boolean reroutedSomeMsgs = false;
    int ct = 0;
    int rerouted = 0;

    synchronized(this)
    {
      // swapPendingQueue returns the old queue so it can be drained while the routing queue holds
      // a replacement under the same name.
      PendingQueue old = getRoutingQueue().swapPendingQueue(pendingQueueName);

      if (old == null)
        return(ct);

      IRemoteBroker irb = getRoutingQueue().getPendingRemoteBroker(pendingQueueName);

      while (old.isEmpty() == false)
      {
        IMgram m = (IMgram)old.dequeue();

        if (m != null)
        {
          String node = m.getRoutingHandle().getRouting();

          // route is synchronized on this too, so the call re-enters the monitor already held
          // here.
          if (node.equals(rerouteNode) == true)
          {
            route(m);
            reroutedSomeMsgs=true;
            rerouted++;
          }
          else
          {
            getRoutingQueue().enqueuePending(irb, m);
          }

          ct++;
        }
      }
    }

    // Runs after the lock is released; the flag says whether any mgram left this queue.
    getRoutingQueue().checkDeletePendingIfEmpty(pendingQueueName, m_notifyLimiter, reroutedSomeMsgs);

    if (checkDebugFlags(64)) debug("reroutePendingSelective processed "+ct+" messages; pqueue= "+pendingQueueName+" rerouted "+rerouted+" for Node= "+rerouteNode);
    return(ct);
  }


  public void rerouteUnacknowledged(Enumeration mgrams)
  {
    rerouteUnacknowledged(mgrams, true);
  }

  /**
   * All mgrams are collected before the lock is taken and are then popped, so they are re-enqueued
   * in the reverse of their enumeration order. The connect thread is woken once, after all of
   * them.
   */
  public void rerouteUnacknowledged(Enumeration mgrams, boolean preserveRedelivered)
  {
    Stack stack = new Stack();

    while (mgrams.hasMoreElements())
    {
      Object mgram = mgrams.nextElement();
      stack.push(mgram);
    }

    synchronized (this)
    {
      while (stack.isEmpty() == false)
      {
        IMgram mgram = (IMgram)stack.pop();
        rerouteUnacknowledgedInternal(mgram, preserveRedelivered);
      }
    }

    wakeUpConnectThread();
  }

  /**
   * Re-enqueues one mgram, keeping its redelivered state, and then wakes the connect thread.
   */
  public void rerouteUnacknowledged(IMgram mgram)
  {
    synchronized (this)
    {
      rerouteUnacknowledgedInternal(mgram, true);
    }

    wakeUpConnectThread();
  }


  /**
   * Callers hold this object's monitor. Selection here is a single lookup with the false flag,
   * without the re-lookups of selectRemoteBroker. An mgram with no broker goes to the cleanup
   * thread instead of processUndelivered.
   */
  private void rerouteUnacknowledgedInternal(IMgram mgram, boolean preserveRedelivered)
  {
    int[] dest = null;

    if (mgram.isPubSub() == false)
      dest = mgram.getSubject().getMatchVector();

    String node = mgram.getRoutingHandle().getRouting();
    if (node.equals(""))
      node = Config.ROUTING_NODE_NAME;

    // Pub/sub mgrams pass a null destination vector, as in route.
    IRemoteBroker irb = m_rtf.getRemoteBroker(node, dest, mgram, false);

    if (irb == null)
    {
      // no remote broker for this mgram: hand it to the cleanup thread
      // as undelivered

      int reason;

      if (node.equals(Config.ROUTING_NODE_NAME))
        reason = 4;
      else
        reason = 3;

      // Reason 4 means no broker for this broker's own node and reason 3 any other node, as in
      // route.
      m_reg.getQueueProc().getCleanupThread().addMsgForCleanup(mgram,reason);
      return;
    }

    getRoutingQueue().reenqueuePending(irb, mgram, preserveRedelivered);
  }
  
  /**
   * Swaps the queue out and routes every mgram again. retryElement goes to each route call, so a
   * connect request filed for a disconnected broker starts from a clone of it rather than a fresh
   * element.
   */
  int reroutePendingMsgs(String pendingQueueName, RetryElem retryElement) throws InterruptedException
  {
    boolean reroutedSomeMsgs = false;
    int ct = 0;

    synchronized(this)
    {
      PendingQueue old = getRoutingQueue().swapPendingQueue(pendingQueueName);

      if (old == null)
        return(ct);

      if (checkDebugFlags(64)) {
        int cto = old.getCurrentEnqueuedCountUnsynchronized();
        if (cto > 0) {
          debug("reroutePendingMsgs starting; numToReroute= "+cto+" queue= "+pendingQueueName+" "+old.getDebugInfo());
        }
      }

      while (old.isEmpty() == false)
      {
        IMgram m = (IMgram)old.dequeue();

        if (m != null)
        {
          // A failed route for one mgram re-queues or discards it inside route, and the loop goes
          // on with the rest.
          route(m, retryElement);
          reroutedSomeMsgs=true;
          ct++;
        }
      }
    }

    // Runs outside the lock; the flag is true once any mgram was routed.
    getRoutingQueue().checkDeletePendingIfEmpty(pendingQueueName, m_notifyLimiter, reroutedSomeMsgs);

    if (checkDebugFlags(64)) debug("reroutePendingMsgs rerouted "+ct+" queue= "+pendingQueueName);
    return(ct);
  }


  /**
   * Hashtable.put locks the table itself, the same monitor that selfNotify and the connect thread
   * use. A later update for the same destination replaces the earlier old node name.
   */
  public void notifyNodeUpdate(String destinationNodeName, String oldNodeName)
  {
    m_nodeUpdates.put(destinationNodeName, oldNodeName);

    wakeUpConnectThread();
  }

  /**
   * Queues a nodeName to nodeName entry, which the connect thread treats as a full reroute of that
   * node's queues, unless some entry already names nodeName as its old node.
   */
  public void selfNotify(String nodeName)
  {
    synchronized(m_nodeUpdates)
    {
      boolean update = false;

      // Only values, the old node names, are compared; a key equal to nodeName does not count.
      if (m_nodeUpdates.isEmpty() == false)
      {
        String node = null;

	for (Enumeration enu = m_nodeUpdates.elements(); enu.hasMoreElements();)
	{
	  node = (String)enu.nextElement();

          if (nodeName.equals(node))
          {
            update = true;

            break;
          }
	}
      }

      if (update == false)
      {
        // Equal key and value makes reroutePendingQueues reroute every mgram instead of selecting
        // by destination.
        m_nodeUpdates.put(nodeName, nodeName);
      }
    }

    wakeUpConnectThread();
  }

  /**
   * Returns null without any lookup while the broker's node appears as an old node in a pending
   * node update, or while the broker is connected. Otherwise it looks the node up with the true
   * flag. A different broker takes over the pending queue; if none is found and removePQIfNotFound
   * is set, the queue is marked for removal with reason 3 without waking the connect thread.
   */
  private IRemoteBroker switchToUnregisteredIRB(IRemoteBroker irb, boolean removePQIfNotFound)
  {
    boolean found = false;

    String currentNode = irb.getNodeName();

    // Only values, the old node names, are compared, as in selfNotify.
    synchronized(m_nodeUpdates)
    {
      if (m_nodeUpdates.isEmpty() == false)
      {
	for (Enumeration enu = m_nodeUpdates.elements(); enu.hasMoreElements();)
	{
	  if (currentNode.equals((String)enu.nextElement()))
          {
            found = true;

            break;
          }
	}
      }
    }

    if (found)
      return(null);

    if (irb.isConnected())
      return(null);

    // The result may be the same object as irb, in which case the pending queue is left alone.
    IRemoteBroker diffIRB = m_rtf.getRemoteBroker(irb.getNodeName(), null, true);

    if (checkDebugFlags(16))
    {
      debug("prepareRetry: orig irb hash = " + irb.hashCode());
      debug("prepareRetry: diff irb hash = " + (diffIRB != null ? String.valueOf(diffIRB.hashCode()) : "null"));
    }

    if (diffIRB != null && diffIRB != irb)
    {
      // set the new remote broker for pending messages
      getRoutingQueue().setPendingRemoteBroker(irb.getPendingQueueName(), diffIRB);

      if (checkDebugFlags(16)) debug("prepareRetry: modifing RemoteBroker ref for pending messages from " + irb.getBrokerName() + " to " + diffIRB.getBrokerName());
    }
    else
    {
      if (checkDebugFlags(16)) debug("prepareRetry: diffIRB = " + (diffIRB != null ? String.valueOf(diffIRB.hashCode()) : "null") + ", irb = " + irb.hashCode() + " - if diffIRB null or equal to irb, that's really BAD!");

      if (diffIRB == null && removePQIfNotFound)
      {
        markPendingQueueForMessageRemoval(irb, 3, false);
      }
    }

    return(diffIRB);
  }
  

  /**
   * Decides what happens after a failed or skipped connect. A null element schedules a fresh one
   * on the ineligible table. An element past the routing timeout gets its queue marked for
   * removal. An element past the retry count is rerouted, moved to a new broker or dropped. Any
   * other element is counted and put back on the ineligible table.
   */
  public void prepareRetry(IRemoteBroker irb, RetryElem re) throws InterruptedException
  {
    if (checkDebugFlags(16)) 
    {
      if (irb != null)
        debug("prepareRetry: set up for a reconnect attempt, RemoteBroker irb = " + irb.getBrokerName() + ", hashcode = " + irb.hashCode()+ " re= "+re);
    else
      debug("prepareRetry: irb is NULL");
    }

    if (irb == null) {
      return;
    }

    /////////////////////////////////////////////////////////////////////////////
    if (re == null) {
      //Nothing to retry; mgrams were left over on a pending queue
      //Put this remote broker and a new elem on the ineligible list.
      synchronized (m_ineligibleRetryRequests) 
      {
        // An existing ineligible entry is left as it is, and no second element is created.
        RetryElem ere = (RetryElem) m_ineligibleRetryRequests.get(irb);
        if (ere == null) {
          //get a new backoff elem
          re = new RetryElem(System.currentTimeMillis() / 1000);

          //Note: retry thread will now check pending queue when alarm goes off
          m_ineligibleRetryRequests.put(irb, re);
          m_ineligibleRetryRequests.notifyAll();
        }
      } // synchronized
      
      return;
    }
    /////////////////////////////////////////////////////////////////////////////
    if (re.hasRoutingTimedOut())
    {
      //routing timer has expired. mark the pending queue for cleanup

      String node = null;

      if (irb != null)
        node = (irb.getNodeName() != null ? irb.getNodeName() : "<unknown node>");
      else
        node = "<unknown node>";

      Object obj[] = new Object[]{ Config.ROUTING_NODE_NAME, Config.BROKER_NAME, node };
      // The routing timeout is measured in seconds from the element's initial connect time, which
      // resetRetryInfo does not change, so it bounds the total time spent retrying.
      BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("RTCONN_ROUTING_TIMEOUT") , obj),2);

      if (checkDebugFlags(16)) debug("prepareRetry: routing timeout period expired...");
      // do one last check to see if there's a newer version of the RemoteBroker
      // for this node - we may have missed a notification...
      if (!irb.isNeighbor()) {
        // A non-neighbor IRemoteBroker is cast to RemoteBroker here, as handleRemoteBroker does.
        RemoteBroker rb = (RemoteBroker)irb;
        if (rb.isRegistered()) {                    
          IRemoteBroker diffIRB = switchToUnregisteredIRB(rb, false);
          if (diffIRB != null) {                        
            irb = diffIRB;
          }
        }
      }
      // -1 means no reason was recorded and gives reason 5; the connect handlers set 8 for router
      // authentication failure and 7 for an inauthentic client.
      int lastUndeliveredReason = re.getLastUndeliveredReason();
      if (lastUndeliveredReason == -1) {
        markPendingQueueForMessageRemoval(irb, 
                      5,
                      false);
      }
      else { 
        markPendingQueueForMessageRemoval(irb, lastUndeliveredReason,false);
      } 
    }
    else
    {
      //
      // has made max number of retry attempts
      //
      re.clearLastUndeliveredReason();
      // The last reason was cleared just above, so a reason a handler sets before calling
      // prepareRetry survives only if this same call takes the timeout branch. For example, with
      // CONNECT_RETRY_COUNT 3 and 2 attempts made, this call counts the third, and the next call
      // takes the max branch.
      if (re.hasMadeMaxRetries())
      {
        if (checkDebugFlags(16))
          debug("prepareRetry: made max num of retry attempts for RemoteBroker  irb = " + irb.getBrokerName() + ", hashcode = " + irb.hashCode());

        PendingQueue pq = getRoutingQueue().getPendingQueue(irb.getPendingQueueName(), false);
        
        // Returns only when the queue is missing or empty and no clients are blocked on it; the
        // element is then in neither table and no retry is pending for this broker.
        if ( (pq==null) || ((pq!=null) && pq.isEmpty()))
          if (!m_reg.getFlowControlManager().existBlockedClients(irb.getPendingQueueName()))
          return;
        
        // A neighbor element is reset and paused, the route path is reported failed, and the queue
        // is rerouted under this object's monitor with that paused element, so connect requests
        // made by the reroute start from paused clones.
        if (irb.isNeighbor()) {
          re.resetRetryInfo();
          re.pauseOn();
          synchronized(this) {
            m_rtf.onRoutePathFailure(irb.getNodeName(), irb.getBrokerName());
            reroutePendingMsgs(irb.getPendingQueueName(), re);
          }
          return;
        } else {
          // Only a different broker is rescheduled, paused, on the ineligible table. When none is
          // found, the queue has already been marked for removal and nothing is retried.
          IRemoteBroker diffIRB = switchToUnregisteredIRB(irb, true);

          if (diffIRB != null && diffIRB != irb)
          {
            re.resetRetryInfo();
            re.pauseOn();
            
            synchronized(m_ineligibleRetryRequests)
            {
              m_ineligibleRetryRequests.put(diffIRB, re);
              m_ineligibleRetryRequests.notifyAll();
            }
          }          
          return;
        }
      } //if (re.hasMadeMaxRetries())
      else
      {
        if (checkDebugFlags(16))
          debug("prepareRetry: update retry elem for RemoteBroker  irb = " + irb.getBrokerName() + ", hashcode = " + irb.hashCode());

        // Counts the attempt and sets the last-retry time to now, so the retry thread resubmits
        // the broker CONNECT_RETRY_INTERVAL seconds later.
        re.updateRetryInfo(irb.getBrokerName());
        
        synchronized (m_ineligibleRetryRequests)
        {
          m_ineligibleRetryRequests.put(irb, re);
          m_ineligibleRetryRequests.notifyAll(); // should wake up the ineligible thread
        }
      } //else
    } //else      
  }

  /**
   * Watchdog for connect attempts. A thread registers with setMonitor before connecting and
   * unsetMonitor afterwards. Every check interval this thread scans the registrations: an overdue
   * attempt that allows interruption is logged and interrupted, and otherwise an attempt past the
   * report timeout is logged on every scan until it finishes.
   */
  class ConnectThreadMonitor extends DebugThread
  {
    private long m_checkInterval;
    private long m_reportTimeout;
    private long m_abortTimeout;

    /**
     * Set once from debug flag bit 64 at construction.
     */
    private boolean DEBUG1;

    ConnectThreadMonitor(long checkInterval, long reportTimeout, long abortTimeout)
    {
      super("ConnectThreadMonitor");

      m_checkInterval = checkInterval;
      m_reportTimeout = reportTimeout;
      m_abortTimeout = abortTimeout;

      DEBUG1 = (debugFlags & 64) > 0;

      if (DEBUG1)
        debug("Constructed; ");
    }

    /**
     * Per-thread registration record. Its fields are read by the scan and written by the
     * registering thread, both under the monitor's lock.
     */
    class MonitoredThread
    {
      private long m_lastActive;
      private String m_action;
      private boolean m_monitor;
      private boolean m_okToInterrupt;
      private boolean m_firstConnectAttempt;

      /**
       * Each start clears m_okToInterrupt, so the thread can be interrupted only after
       * setOkToInterrupt(true) following this call.
       */
      void startMonitor(String action, boolean firstConnectAttempt)
      {
        m_lastActive = System.currentTimeMillis();
        m_monitor = true;
        m_okToInterrupt = false;
        m_action = action;
        m_firstConnectAttempt = firstConnectAttempt;
      }

      void stopMonitor()
      {
        m_monitor = false;
        m_action = null;
        m_lastActive = -1;
      }
    }

    /**
     * Keyed by Thread object; unsetMonitor stops a record but leaves it in the table, and the
     * thread's next setMonitor reuses it.
     */
    Hashtable m_monitoredThreads = new Hashtable();

    synchronized void setMonitor(String action)
    {
      setMonitor(action, true);
    }

    /**
     * Synchronized on the monitor object, the same lock the scan holds, so a record never changes
     * halfway through a check.
     */
    synchronized void setMonitor(String action, boolean firstConnectAttempt)
    {
      MonitoredThread monitoredThread =
        (MonitoredThread)m_monitoredThreads.get(Thread.currentThread());

      if (monitoredThread == null)
      {
        monitoredThread = new MonitoredThread();
        m_monitoredThreads.put(Thread.currentThread(), monitoredThread);
      }

      monitoredThread.startMonitor(action, firstConnectAttempt);

      if (DEBUG)
        debug("setMonitor: " + Thread.currentThread());
    }

    /**
     * Does nothing for a thread that never registered.
     */
    synchronized void unsetMonitor()
    {
      MonitoredThread monitoredThread =
        (MonitoredThread)m_monitoredThreads.get(Thread.currentThread());

      if (monitoredThread == null)
      {
        return;
      }

      monitoredThread.stopMonitor();

      if (DEBUG)
        debug("unsetMonitor: " + Thread.currentThread());
    }

    /**
     * Returns the previous value, or null when the calling thread never registered.
     */
    synchronized Boolean setOkToInterrupt(boolean okToInterrupt)
    {
      MonitoredThread monitoredThread =
        (MonitoredThread)m_monitoredThreads.get(Thread.currentThread());

      if (monitoredThread == null)
      {
        return(null);
      }

      boolean val = monitoredThread.m_okToInterrupt;

      monitoredThread.m_okToInterrupt = okToInterrupt;

      if (DEBUG)
        debug("setOkToInterrupt: " + Thread.currentThread() + " param= " + okToInterrupt);

      return new Boolean(val);
    }

    /**
     * Runs until the interrupt flag is found set or a sleep is interrupted; the format array is
     * reused for every log message.
     */
    public void threadMain()
    {
      Object[] formatObjects = new Object[2];

      if (DEBUG1)
        debug("Starting; ");

      // Thread.interrupted clears the flag as it reads it.
      while (Thread.interrupted() == false)
      {
        try
        {
          Thread.sleep(m_checkInterval);

          synchronized(this)
          {
            for (Enumeration threads = m_monitoredThreads.keys(); threads.hasMoreElements(); )
            {
              Thread threadObj = (Thread)threads.nextElement();
              MonitoredThread thread = (MonitoredThread)m_monitoredThreads.get(threadObj);

              if (thread.m_monitor)
              {
                // Elapsed time is in milliseconds, the same unit as the converted timeouts.
                Long elapsed = new Long(System.currentTimeMillis() - thread.m_lastActive);

                // The abort check comes first, so in a scan where a thread is interrupted, no
                // timeout report is also logged for it.
                if (thread.m_okToInterrupt && elapsed > m_abortTimeout)
                {
                  formatObjects[0] = elapsed;
                  formatObjects[1] = thread.m_action;

                  BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("RTCONN_MON_ABORT"), formatObjects),2);

                  threadObj.interrupt();
                }
                else if (logConnectFailure(thread.m_firstConnectAttempt) && elapsed > m_reportTimeout)
                {
                  formatObjects[0] = elapsed;
                  formatObjects[1] = thread.m_action;

                  BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("RTCONN_MON_TIMEOUT"), formatObjects),2);
                }
              }
            }
          }
        }
        catch (InterruptedException e)
        {
          return;
        }
      }
    }
  }

  /**
   * Wakes a connect thread waiting on the table's monitor. A notify sent while it is not waiting
   * has no effect, but the thread re-checks all its work under this lock before waiting again.
   */
  public void wakeUpConnectThread()
  {
    synchronized(m_connectRequests)
    {
      m_connectRequests.notifyAll();
    }
  }
  /**
   * Skips the notify when the broker's pending queue already has an active task, whose completion
   * can wake the thread, and when no connect thread exists.
   */
  public void wakeUpConnectThread(IRemoteBroker irb)
  {
    synchronized(m_connectRequests)
    {
      if (m_connectThread != null && m_connectThread.isOkToWakeUp(irb))
        m_connectRequests.notifyAll();
    }
  }

  /**
   * For debugging...
   * @return count of pending queues
   */
  private int debugPendingQueues()
  {
    // Counts every pending queue name and logs only the non-empty queues.
    PendingQueue tpq = null;
    String nodeName;
    Iterator it = getRoutingQueue().getPendingQueueNames().iterator();
    int ct = 0;

    while(it.hasNext())
    {
      nodeName = (String)it.next();
      tpq = getRoutingQueue().getPendingQueue(nodeName, false);
      ct++;

      if (tpq != null && tpq.isEmpty() == false)
        SessionConfig.logln("node = " + nodeName + ", pq " + tpq.hashCode() + " has " + tpq.getCurrentEnqueuedCountUnsynchronized() + " mgrams enqueued");
    }

    return ct;
  }


  /**
   * @param irb
   * @param re
   * @throws InterruptedException
   */
  void handleNeighbor(IRemoteBroker irb, RetryElem re) throws InterruptedException
  {
    // Only a disconnected neighbor gets a retry scheduled, followed by a 3 second pause.
    if (irb.isConnected() == false)
    {
      prepareRetry(irb, re);
      // pause for 3 seconds after scheduling the retry
      try {
        // An interrupt during the pause is swallowed, clearing the flag, unless the broker is
        // exiting, in which case it is rethrown.
        Thread.sleep(3000);
      } catch (InterruptedException ie) {
        if (Broker.exiting) throw ie;
      }
    }
  }

  /**
   * @param irb
   * @param re
   * @throws InterruptedException
   */
  void handleRemoteBroker(IRemoteBroker irb, RetryElem re) throws InterruptedException
  {
    // Connects or reconnects a RemoteBroker that is neither connected nor connecting, using the
    // handler for its registered state. On failure the gateway manager is told and the handler has
    // already done the rescheduling; a broker still disconnected after a successful call is
    // rescheduled here. A broker already connecting is rescheduled as well.
    if (irb == null) {
      return;
    }
    RemoteBroker rb = (RemoteBroker)irb;
    
    if (checkDebugFlags(16))
    {
      debug("handleRemoteBroker: RemoteBroker rb = " + rb);
      if (rb != null)
        debug("handleRemoteBroker: rb name = " + rb.getBrokerName() + ", rb hashcode = " + rb.hashCode() +
              ", connected = " + rb.isConnected() + ", connecting = " + rb.isConnecting() + ", registered = " + rb.isRegistered());
      else
        debug("handleRemoteBroker: rb is NULL");
    }

    if (rb.isConnected() == false && rb.isConnecting() == false)
    {
      boolean successFlag = true;
      //rb may be swapped in the routePathManager... we deal with this here...
      Object [] arr = new Object[1];
      // The one-element array lets a handler hand back a replacement broker, read back after the
      // call.
      arr[0] = rb;
    
      if (rb.isRegistered() == false)
      {
        /////////////////////////////////////////////////////////////////////////
        // Handle connecting to an unregistered broker...                      //
        /////////////////////////////////////////////////////////////////////////
        successFlag = handleUnregisteredRB(arr, re);
      }
      else
      {
        /////////////////////////////////////////////////////////////////////////
        // Handle reconnect to a broker that we're  supposed to already be     //
        /////////////////////////////////////////////////////////////////////////
        successFlag = handleRegisteredRB(arr, re);
      }
      
      rb = (RemoteBroker)arr[0];

      // Every failure path in the handlers calls prepareRetry first, except
      // user-already-connected, which queues a self node update instead.
      if (successFlag == false)
      {
        //make gateways sure their routes are removed after failed attempt
        //to initiate connect from their side
        m_reg.getGSManager().onFailedConnectInitiation(rb);
        return;
      }

      // A call can succeed without a connection, so prepareRetry is called to make sure another
      // attempt follows.
      if (rb != null && rb.isConnected() == false)
      {
        /////////////////////////////////////////////////////////////////////////
        // prepareRetry() to make sure the connection eventually happens       //
        /////////////////////////////////////////////////////////////////////////
        if (checkDebugFlags(16))
          debug("handleRemoteBroker: adding a reconnect request after failed connect/reconnect attempt for registered RemoteBroker rb hashcode = " + rb.hashCode());

        prepareRetry(rb, re);
      }
    }
    else if (rb.isConnecting() == true)
    {
      if (checkDebugFlags(16))
      {
        Date date = new Date(System.currentTimeMillis());
        debug(date.getTime() + ", threadMain: rb " + rb.hashCode() + " in connecting state - prepare retry...");
      }

      // Another thread is connecting, so only a retry is scheduled, using the same element.
      prepareRetry(rb, re);
    }
  }

  /**
   * Connects a broker that is not yet registered and returns false on any caught failure, with the
   * retry or node update already arranged. The monitor registration is always removed in finally,
   * whichever way the call ends.
   */
  private boolean handleUnregisteredRB(Object [] arr, RetryElem re) throws InterruptedException {
    RemoteBroker rb = (RemoteBroker)arr[0];
    
    boolean successFlag = true;
                
    try
    {      
      if (checkDebugFlags(16))
      {
        if (rb != null)
          debug("handleUnregisteredRB: before connect attempt, original RemoteBroker rb hashcode = " + rb.hashCode());
        else
          debug("handleUnregisteredRB: before connect attempt, rb is NULL");
      }
      
      // The attempt counts as first for logging when there is no element or no failure has been
      // logged on it yet.
      if (m_monitorThread != null)
        m_monitorThread.setMonitor(MessageFormat.format(prAccessor.getString("RTCONN_SET_MON"), rb.getNodeName()),(re==null || !re.loggedConnectFailure()));
      
      // connect() returns the RemoteBroker instance that is registered for the connection
      RemoteBroker returnedRB = null;
      
      if (DEBUG) {
        debug("handleUnregisteredRB connecting to RemoteBroker "+rb.getNodeName()+"::"+rb.getBrokerName()+ " connect url = "+rb.getConnectURL()+" info =  "+rb.getConnectInfo());
      }
    
     
     // connect returns the RemoteBroker registered for the connection, which is expected to be a
     // different object from rb.
     returnedRB = rb.connect(m_reg);

      if (checkDebugFlags(16))
      {
        debug("handleUnregisteredRB: after connect attempt, original RemoteBroker rb = " + rb.getBrokerName() + ", hashcode = " + rb.hashCode() + ", registered = " + rb.isRegistered());
        debug("handleUnregisteredRB: after connect attempt, returned registered RemoteBroker returnedRB = " + returnedRB.getBrokerName() + ", hashcode = " + returnedRB.hashCode() + ", registered = " + returnedRB.isRegistered());
        debug("handleUnregisteredRB: the two should not be the same at this point...");
      }

      /////////////////////////////////////////////////////////////////////////
      // After the return from connect()...we'll be talking to a new instance//
      // of RemoteBroker so we have to modify the pending queue to re-        //
      // associate it.                                                        //
      /////////////////////////////////////////////////////////////////////////
      if (returnedRB != rb)
      {
        // The pending queue is pointed at the registered instance, and the array hands that
        // instance back to handleRemoteBroker.
        getRoutingQueue().setPendingRemoteBroker(rb.getPendingQueueName(), returnedRB);
        
        arr[0] = returnedRB;
        rb = returnedRB;
        
        String node = null;
        String broker = null;
        
        if (rb != null)
        {
          node = rb.getNodeName();
          broker = rb.getBrokerName();
          
          // When a connect URL exists, the broker name is logged with the URL in parentheses.
          if (rb.getConnectURL() != null)
            broker += " (" + rb.getConnectURL() + ")";
        }
        
        Object[] obj = new Object[]{ 
            Config.ROUTING_NODE_NAME,
            Config.BROKER_NAME,
            (node == null ? "<unknown node>" : node),
            (broker == null ? "<unknown broker>" : broker)
        };
        
        BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("RTCONN_SUCCESS"), obj),3);
        
      }
      else
      {
        if (checkDebugFlags(16)) debug("handleUnregisteredRB: returned RB ref same as orig RB ref....bad!!!");
      }
    }
    catch (EAlreadyConnecting ace)
    {
      //
      // a connection with the remote broker is being attempted by
      // another thread; schedule a retry
      //
      if (checkDebugFlags(16)) debug("connect attempt on unregistered RemoteBroker - already connecting...");

      prepareRetry(rb, re);
      successFlag = false;
    }
    catch (EUserAlreadyConnected uace)
    {
      // No retry is scheduled; instead the node's pending queues are queued for a full reroute.
      selfNotify(rb.getNodeName());
      successFlag = false;
    }
    catch (ERouterAuthenticationFailure rafe)
    {
      BrokerComponent.getComponentContext().logMessage(rafe.getMessage(),
                                             2);

      // Reason 8 is recorded only when an element exists; prepareRetry uses it only if this call
      // hits the routing timeout.
      if (re != null)
        re.setLastUndeliveredReason(8);

      prepareRetry(rb, re);
      successFlag = false;
    }
    catch (EInauthenticClient ice)
    {
      String user = null;
      String node = null;

      if (rb != null)
      {
        // User and node come from the routing connection info, and placeholders are used when
        // either is missing.
        RoutingConnectionInfo rci = rb.getConnectInfo();

        if (rci != null)
        {
          user = rci.getUserName();
          node = rci.getRoutingNodeName();
        }
      }

      Object[] obj = new Object[]{
        (user == null ? "<unknown user>" : user),
        (node == null ? "<unknown node>" : node),
        SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis()))
      };

      String msg = prAccessor.getString("RTAUTH_CONNECT_FAILED");

      BrokerComponent.getComponentContext().logMessage(MessageFormat.format(msg, obj),
                                             2);
      
      if ( re != null)
        re.setLastUndeliveredReason(7);
      
      prepareRetry(rb, re);
      successFlag = false;
    }
    catch (EGeneralException ge)
    {
      // While stopping, an interrupted connect is rethrown as InterruptedException so the connect
      // work ends; at any other time it is treated like any other failure.
      if (ge instanceof EInterrupted && m_stopping)
        throw new InterruptedException();

      if (checkDebugFlags(16)) debug("connect attempt on unregistered RemoteBroker threw exception...");
      
      
      // A failure is logged when it is the first on this element, or on every attempt when trace
      // mask bit 64 is set.
      if (logConnectFailure(re==null || !re.loggedConnectFailure()))
      {
        String node = null;
      
        if (rb != null)
          node = (rb.getNodeName() != null ? rb.getNodeName() : "<unknown node>");
        else
          node = "<unknown node>";
      
        Object[] obj = new Object[]{ Config.ROUTING_NODE_NAME, Config.BROKER_NAME, node };
        BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("RTCONN_FAILURE"), obj) + " " + ge.getMessage(),
                                               2);
        
        // Marking the element logged keeps later failures with it out of the log unless bit 64 is
        // set.
        if ( re!=null )
          re.setLoggedConnectFailure(true);
      }
      
      prepareRetry(rb, re);
      successFlag = false;
    }
    finally
    {
      if (m_monitorThread != null)
        m_monitorThread.unsetMonitor();
    }
    
    return successFlag;
    
  }
  
  /**
   * Reconnects a registered broker. When reconnect hands back a new instance, the pending queue is
   * moved to it and the retry counters restart. Each caught failure schedules a retry and returns
   * false, and the monitor registration is removed in finally.
   */
  private boolean handleRegisteredRB(Object [] arr, RetryElem re) throws InterruptedException
  {
    RemoteBroker rb = (RemoteBroker)arr[0];
    
    boolean successFlag = true;

    try
    {
      if (checkDebugFlags(16)) debug("handleRegisteredRB: rb = " + rb.getBrokerName() + ", invoke rb's reconnect method, hashcode = " + rb.hashCode());
      
      if (m_monitorThread != null)
        m_monitorThread.setMonitor(MessageFormat.format(prAccessor.getString("RTRECONN_SET_MON"), rb.getNodeName()), (re==null || !re.loggedConnectFailure()));
      
      // reconnect() may return a new RemoteBroker object
      RemoteBroker returnedRB = rb.reconnect(m_reg);

      /////////////////////////////////////////////////////////////////////////
      // We already have an entry on the pending queue hash table; need to   //
      // modifiy the mapping?                                                //
      /////////////////////////////////////////////////////////////////////////
      if (returnedRB != rb)
      {
        getRoutingQueue().setPendingRemoteBroker(rb.getPendingQueueName(), returnedRB);

        // The new instance starts with a fresh attempt count, but the routing timeout clock keeps
        // its initial time.
        if (re != null)
          re.resetRetryInfo();

        arr[0] = returnedRB;
        rb = returnedRB;
      }
    }

    catch (ERouterAuthenticationFailure rafe)
    {
      BrokerComponent.getComponentContext().logMessage(rafe.getMessage(),
                                             2);

      if (re != null)
        re.setLastUndeliveredReason(8);

      prepareRetry(rb, re);
      successFlag = false;
    }

    catch (EInauthenticClient ice)
    {
      String user = null;
      String node = null;

      if (rb != null)
      {
        // Unlike the unregistered path, the user comes from the broker's own user ID, not its
        // connection info.
        user = rb.getUserID();
        node = rb.getNodeName();
      }

      Object[] obj = new Object[]{
        (user == null ? "<unknown user>" : user),
        (node == null ? "<unknown node>" : node),
        SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis()))
      };

      String msg = prAccessor.getString("RTAUTH_RECONNECT_FAILED");

      BrokerComponent.getComponentContext().logMessage(MessageFormat.format(msg, obj),
                                             2);

      if ( re != null)
        re.setLastUndeliveredReason(7);

      prepareRetry(rb, re);
      successFlag = false;
    }
    
    catch (EAlreadyConnecting ace)
    {
      //
      // a connection with the remote broker is being attempted by
      // another thread; schedule a retry
      //
      if (checkDebugFlags(16))
        debug("reconnect attempt on registered RemoteBroker - already connecting...");

      prepareRetry(rb, re);
      successFlag = false;
    }
    
    catch (EGeneralException ge)
    {
      if (checkDebugFlags(16))
        debug("handleRegisteredRB: exception thrown on reconnect attempt on rb = " + rb.getBrokerName() + ", hashcode = " + rb.hashCode());
      
      // Uses the same first-failure rule as the unregistered path; the message also carries the
      // configured retry count and interval.
      if (logConnectFailure(re==null || !re.loggedConnectFailure()))
      {
        String node = null;
        String broker = null;
        
        if (rb != null)
        {
          node = rb.getNodeName();
          broker = rb.getBrokerName();
          
          if (rb.getConnectURL() != null)
            broker += " (" + rb.getConnectURL() + ")";
        }
        
        Object[] obj = new Object[] {
          Config.ROUTING_NODE_NAME,
            Config.BROKER_NAME,
          (node == null ? "<unknown node>" : node),
          (broker == null ? "<unknown broker>" : broker),
          Integer.toString(Config.CONNECT_RETRY_COUNT),
          Long.toString(Config.CONNECT_RETRY_INTERVAL)
        };
      
        BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("RTCONN_FAILURE_AND_RETRY"), obj)  + " " + ge.getMessage(), 2);
        
        if (re != null)
          re.setLoggedConnectFailure(true);
      }
      
      prepareRetry(rb, re);
      successFlag = false;
    }
    finally
    {
      if (m_monitorThread != null)
        m_monitorThread.unsetMonitor();
    }
    
    return successFlag;
  }

  /**
   * Always true for a first attempt; later attempts are logged only when trace mask bit 64 is set.
   * For example, a mask of 65 gives true and a mask of 1 gives false.
   */
  private boolean logConnectFailure(boolean firstConnectAttempt)
  {
    if (firstConnectAttempt)
      return true;

    // Subsequent connect failures are only logged when trace mask bit 64 is set
    BrokerComponent bcomp = BrokerComponent.getBrokerComponent();

    int traceMask = bcomp.getTraceMask();

    if ((traceMask & 64) == 0)
      return false;

    return true;
  }

  /**
   * Submits without any pending queue reservation, so it never conflicts with an active task and
   * always returns true.
   */
  boolean submitDRATask(IDRATask task)
  {
    return m_asyncTaskControl.submitDRATask(task);
  }
  
  /**
   * Single dispatcher loop that turns queued work into DRA tasks, handling node updates, then
   * connect requests, then pending queues, and waits on the connect request table when nothing is
   * left to do.
   */
  class RemoteBrokerConnectThread extends DebugThread
  {
    /**
     * Set from debug flag bit 64.
     */
    private boolean DEBUG1 = (debugFlags & 64) > 0;

    RemoteBrokerConnectThread() {
      super("RemoteBrokerConnectThread");
      if (DEBUG1) debug("Constructed; sync= "+sync);
    }


    /**
     * Returns false when the pending queue of the provided remote broker
     * already has an active task, so no wakeup is needed for it.
     * @return boolean indicating ok to wake up
     */
    public boolean isOkToWakeUp(IRemoteBroker irb) {
      // A null broker is always ok to wake for.
      String pq = null;
      if (irb != null) 
      {
        pq = irb.getPendingQueueName();
        // If this pending queue has an active task we don't notify
        if (m_asyncTaskControl.containsActiveTask(pq))
          return false;
      }
      return true;
    }
    
    private String debugPQS(Vector vec) {
      if (vec.size() == 0) return "<none>";
      Iterator it = vec.iterator();
      StringBuffer buf = new StringBuffer();
      while (it.hasNext()) {
        String pq = (String)it.next();
        buf.append(pq);
        buf.append(";");
      }
      return buf.toString();
    }
    
    /**
     * The counters only feed debug output. The loop ends when the broker exits, the thread is
     * interrupted, or a wait or task wait throws InterruptedException.
     */
    public void threadMain()
    {
      long numLoops = 0;
      long numWakeUps = 0;
      long numTasks = 0;
      long numConnects = 0;
      long numDispatch = 0;
      long numReroute = 0;
      long numDelete = 0;
      long oldNumTasks=0;
      long lastDebugPQ = System.currentTimeMillis();
      
      try
      {
        if (DEBUG1) debug("Starting...");
        while ((!Broker.exiting) && (!isInterrupted()))
        {
          numLoops++;
          //Section for rerouting pending queues on notification
          boolean skippedReroute = false;
          int nodeUpdatesLeft = 0;
          // The unlocked isEmpty is only a quick check; notifyNodeUpdate and selfNotify both wake
          // the thread, so an update missed here is seen on a later pass.
          if (!m_nodeUpdates.isEmpty())
          {
            synchronized(m_nodeUpdates)
            {
              //lock MUST be held to iterate thru m_nodeUpdates table
              // Generate reroute vector  for that destinationNode
              // check if async task pending exists
              //    yes: goto handle next item
              //    no: submit a reroute task for the pending queues
              for (Enumeration enu = m_nodeUpdates.keys(); enu.hasMoreElements() && !Broker.exiting;)
              {
                String destinationNodeName = (String)enu.nextElement();
                String oldNodeName = (String)m_nodeUpdates.get(destinationNodeName);
                // Finding the queues also clears their brokers' connect and ineligible entries,
                // even when the reroute below is postponed.
                Vector pqs = getPendingQueuesToReroute(destinationNodeName, oldNodeName);

                if (DEBUG) debug("Node update; dest= "+destinationNodeName+" oldNodeName "+oldNodeName+" pqs.size= "+pqs.size());
                // No matching queue means nothing is left to reroute, so the entry is dropped.
                if (pqs.size() == 0)
                {
                  // Weird case or everything has been rerouted for this node 
                  m_nodeUpdates.remove(destinationNodeName);
                  if (DEBUG1) debug("Node update; dest= "+destinationNodeName+" oldNodeName "+oldNodeName+" No pqs to reroute...");
                  continue;
                }

                // If any one of the queues is busy, the whole update waits and its entry is kept
                // for a later pass.
                if (m_asyncTaskControl.containsActiveTask(pqs))
                {
                  if (DEBUG1) 
                    debug("Reroute task postponed for: dest= "+destinationNodeName+" oldNodeName "+oldNodeName+" pqs= "+debugPQS(pqs));
                  skippedReroute = true;
                  
                  // just look at the next one...keep the entry for later
                }
                else
                {
                  
                  IDRATask reroute = new DRAReroutePendingTask(destinationNodeName, oldNodeName, pqs);
                  // All the queues are reserved for this one task or none are; only after a
                  // successful submit is the entry removed.
                  if (m_asyncTaskControl.submitDRATask(pqs, reroute))
                  {
                    // Once the task has been submitted the
                    // entry for this node is no longer needed.
                    m_nodeUpdates.remove(destinationNodeName);
                    numTasks++;
                    numReroute++;
                    if (sync) reroute.waitForCompletion();
                    if (DEBUG1) debug("Submitted reroute task  for -- dest= "+destinationNodeName+" oldNodeName "+oldNodeName+" pqs= "+debugPQS(pqs));
                  } 
                  else
                  {
                    // Shouldn't happen lets try again on the next loop around
                    skippedReroute = true;
                    if (DEBUG1) debug("Reroute task postponed for -- dest= "+destinationNodeName+" oldNodeName "+oldNodeName+" pqs= "+debugPQS(pqs));
                  }
                }
              }
              // Recorded so the idle check below skips the wait when a node update arrived after
              // this section.
              nodeUpdatesLeft = m_nodeUpdates.size();
            }
          }
          //Section for submitting Connect requests
          boolean isEmpty = true;
          IDRATask conntask = null;
          synchronized(m_connectRequests)
          {
            if (m_connectRequests.isEmpty() == false)
            {
              isEmpty = false;
              if (DEBUG) debug("threadMain: re/connect requests pending; size= "+m_connectRequests.size());
    
              // Keep taking connect requests until one task has been submitted;
              // requests whose pending queue already has an active task are dropped.
              boolean addedConnectTask = false;
              // Takes the first key each time and removes it. Requests for connected brokers, or
              // for queues with an active task, are dropped rather than kept. The loop ends after
              // one task is submitted or when the table runs out.
              while (!addedConnectTask)
              {
                Enumeration enu = m_connectRequests.keys();
                if (enu.hasMoreElements())
                {
                  IRemoteBroker irb = (IRemoteBroker)enu.nextElement();
                  RetryElem re = (RetryElem)m_connectRequests.remove(irb);
    
                  if (irb != null && !irb.isConnected())
                  {
                    //We want to move to the next in the queue if this interface is busy with another task.
                    if (!m_asyncTaskControl.containsActiveTask(irb.getPendingQueueName())) {
                      // submit task controlled by our function map
                      conntask = new DRAConnectTask(irb, re);
                      // The task reserves the broker's pending queue name, so no dispatch or
                      // removal task runs on that queue at the same time.
                      addedConnectTask = m_asyncTaskControl.submitDRATask(irb.getPendingQueueName(), conntask);
                      if (addedConnectTask)
                      {
                        numTasks++;
                        numConnects++;
                      }
                      else
                      {
                        conntask = null;
                        if (DEBUG1) debug("DRAConnectTask not added (submitDRATask); active task exists for "+irb.getPendingQueueName()+" irb= "+irb);
                      }
                    } else {
                      if (DEBUG1) debug("DRAConnectTask not added; active task exists for "+irb.getPendingQueueName()+" irb= "+irb);
                    }
                  } else {
                    if (DEBUG1) debug("DRAConnectTask not added; irb is null or connected  irb= "+irb);
                  }
                }// hasMoreElements
                else
                {
                  // no connect request could be submitted; go on to the
                  // pending queue section
                  isEmpty=true;
                  break;
                }
              }
            }//if (m_connectRequests.isEmpty() == false)
          }//next (sync) block
    
          // The wait for completion happens outside the lock, so producers can still add requests
          // meanwhile.
          if (conntask != null && sync) conntask.waitForCompletion();
    
          // After a connect task is submitted, the loop starts over, so each pass submits at most
          // one connect task before pending queues are scanned.
          if (!isEmpty) 
          {
            if (DEBUG) debug("Continuing... 1");
            continue;
          }
          
          //Section for posting remove or dispatch tasks for pending queues
          // without an active task
          String name;
          
          Iterator pmqnames = getRoutingQueue().getPendingQueueNames().iterator();
    
          while ( pmqnames.hasNext())
          {
            
            name = (String)pmqnames.next();
            // Null names are skipped.
            if (name == null) {
              if (DEBUG) debug("Pending queue is null ");
              continue;
            }
            // Look for simple pending queues that may need a specific task posted
    
            // If there is an active task for this pending queue we look for the next
            if (m_asyncTaskControl.containsActiveTask(name)) {
              if (DEBUG1) debug("DRADispatchTask or DRARemoveTask not added; task already in progress; pqname= "+name);
              continue;
            }
            
            // Queues without a registered broker, or without a queue object, get no task.
            IRemoteBroker dispatchRB = getRoutingQueue().getPendingRemoteBroker(name);
            if (dispatchRB == null)
            {
              continue;
            }
            PendingQueue pq = getRoutingQueue().getPendingQueue(name, false);
            if (pq==null)
            {
              continue;
            }
            // The removal flag takes priority; removal is submitted whether or not the broker can
            // send.
            if (pq.getRemoveMessagesFlag())
            {
              //Only fire off a remove task if no task
              //already busy processing the particular PQ.
              DRARemovePendingTask removeTask = new DRARemovePendingTask(dispatchRB, pq.getRemoveMessagesReasonCode());
              if (m_asyncTaskControl.submitDRATask(name, removeTask))
              {
                if (DEBUG1) debug("Added remove task for "+name+" pq= "+pq.hashCode());
                numTasks++;
                numDelete++;
                if (sync) removeTask.waitForCompletion();
              }
            }
            else if (!dispatchRB.isOkToSend(m_notifyLimiter))
            {
              // Nothing is submitted for a refusing broker; the retry check below may put it on
              // the ineligible table.
              boolean isCon = dispatchRB.isConnected();
              boolean connecting = dispatchRB.isConnecting();
              if (DEBUG1) debug("Can't Add dispatch task for pq= "+name+" isOkToSend= false "+dispatchRB+ " connected= "+isCon+ " connecting= "+connecting);
    
            }
            else
            {
              // Submit the task 
              DRADispatchPendingTask dispatchTask = new DRADispatchPendingTask(dispatchRB);
              if (m_asyncTaskControl.submitDRATask(name, dispatchTask))
              {
                if (DEBUG) debug("Added dispatch task for pq= "+name);
                numTasks++;
                numDispatch++;
                if (sync) dispatchTask.waitForCompletion();
              } else {
                  if (DEBUG1) debug("Cannot add dispatch task for pq= "+name+" submitDRATask returned false");
              }
            }
          }
    
          // The final checks and the wait share the lock that every wakeUpConnectThread must take,
          // so a notify comes either before the checks, which then see the change, or after wait
          // has released the lock.
          synchronized (m_connectRequests) {
    
            Vector needRetry = new Vector();
            Vector queuesToProcess = new Vector();
            // Fills queuesToProcess with queues that have work and needRetry with brokers that
            // need a retry.
            boolean canProcess = getRoutingQueue().canProcessAnyPendingQueue(queuesToProcess, needRetry, m_notifyLimiter);
    
            // No point at looping through to the wait if the pend queues that we 
            // think we can process all have an active task.
            if (canProcess) {
              Enumeration enu;
              int numActive = 0;
              for (enu = queuesToProcess.elements(); enu.hasMoreElements(); ) {
                String qname = (String)enu.nextElement();
                if (m_asyncTaskControl.containsActiveTask(qname)) {
                  numActive++;
                }
              }
              // When every processable queue is busy, for example 2 queues with 2 active tasks,
              // the thread still waits, because task completion can wake it.
              if (numActive == queuesToProcess.size()) {
                if (DEBUG) debug("Resetting canProcess=false; numActive= "+numActive);
                canProcess = false;
              }
            }
            for (Enumeration enu = needRetry.elements(); enu.hasMoreElements(); ) {
              IRemoteBroker irb = (IRemoteBroker)enu.nextElement();
              // Only brokers with no connect request and no active task are sent to the retry
              // thread, and addIneligibleRequest ignores brokers already there.
              if (irb != null && m_connectRequests.get(irb) == null && !m_asyncTaskControl.containsActiveTask(irb.getPendingQueueName())) {
                if (DEBUG1) debug("adding ineligible request for "+irb);
                addIneligibleRequest(irb);
              }
            }
    
            // If we get here there is no outstanding work to dispatch so we 
            // should wait for any change to the front of the connectRequests or
            // until asynchonous tasks currently running complete
            if (!canProcess && m_connectRequests.isEmpty() && !Broker.exiting && m_nodeUpdates.size() == nodeUpdatesLeft) {
              // Don't block when a reroute was skipped and no task is active
              // that would wake this thread up again.
              if(skippedReroute && (!m_asyncTaskControl.hasActiveTasks())) {
                if (DEBUG1) debug("Continuing... 2");
                continue;
              }
              if (DEBUG) debug("threadMain: re/connect requests = "+m_connectRequests.size()+", wait on m_connectRequests...");
              // wait releases the lock until a producer or a task completion notifies.
              m_connectRequests.wait();
              numWakeUps++;
            }
            else {
              if (DEBUG1) debug("Continuing... 3 canProcess= "+canProcess+" connectreqSize= "+m_connectRequests.size());
            }
          }
          if (DEBUG1) {
            long time = System.currentTimeMillis();
            // With DEBUG1 set, the pending queues are logged at most every 30 seconds.
            if ( (time-lastDebugPQ) > (15000*2)) {            
              int ct = debugPendingQueues();
              lastDebugPQ = System.currentTimeMillis();
              if (DEBUG1) {
                debug("PQ debug completed; ct= "+ct);
              }
            }
          } //if (DEBUG1) 
        }//while 
      }
      catch (InterruptedException ie)
      {
        // dying
      }
      finally
      {
        if (DEBUG)
          debug("threadMain: exiting, broker exiting = " + Broker.exiting);
      }
    }

  }

  //
  // Used to maintain routing retry info for a remote broker
  //
  class RetryElem implements Cloneable
  {
    // # of retry attempts
    public int m_retryAttempts;

    // time of last retry attempt - seconds
    public long m_lastRetryTime;

    // has a connect attempt been made for the RemoteBroker node
    public boolean m_connectAttempt;

    // time of initial connect attempt - seconds
    public long m_initialConnectTime;

    // true while retries are paused
    public boolean m_pause;

    // true if we've logged a connect failure msg to the log file?
    public boolean m_loggedConnectFailure;

    // Why we closed the pending queue 
    public int  m_lastUndeliveredReason;

    /**
     * All times are in seconds. Both clocks start at currTime, and -1 marks no undelivered reason.
     */
    RetryElem(long currTime)
    {
      m_retryAttempts = 0;
      m_lastRetryTime = currTime;
      m_connectAttempt = false;
      m_initialConnectTime = currTime;
      m_pause = false;
      m_loggedConnectFailure = false;
      m_lastUndeliveredReason = -1;
    }

    /**
     * Every field is a primitive, so the copy is independent of the original; the catch cannot
     * fire because the class implements Cloneable.
     */
    public Object clone()
    {
      RetryElem re = null;

      try
      {
        re = (RetryElem)super.clone();
      }
      catch (CloneNotSupportedException cnse)
      {
      }

      return re;
    }


    /**
     * Only the retry interval is considered; the attempt count and pause state play no part.
     */
    synchronized boolean isTimeToRetry()
    {
      return(hasIntervalPassed());
    }

    synchronized boolean hasIntervalPassed()
    {
      // In seconds: a last retry at 100 and now 130 with an interval of 30 gives a diff of 30,
      // which counts as passed.
      long diff = (System.currentTimeMillis()/1000) - m_lastRetryTime;
      boolean flag = (diff >= Config.CONNECT_RETRY_INTERVAL);
      return(flag);
    }


    /**
     * True once the attempt count reaches Config.CONNECT_RETRY_COUNT; only updateRetryInfo raises
     * the count and resetRetryInfo sets it back to 0.
     */
    synchronized boolean hasMadeMaxRetries()
    {
      return(m_retryAttempts >= Config.CONNECT_RETRY_COUNT );
    }

    synchronized boolean isPaused()
    {
      return(m_pause);
    }

    synchronized void pauseOn()
    {
      m_pause = true;
    }

    synchronized void pauseOff()
    {
      m_pause = false;
    }

    synchronized long getLastRetryTime()
    {
      return(m_lastRetryTime);
    }

    synchronized boolean hasMadeConnectAttempt()
    {
      return(m_connectAttempt);
    }

    synchronized long getInitialConnectTime()
    {
      return(m_initialConnectTime);
    }

    synchronized boolean hasRoutingTimedOut()
    {
      // Measured from the initial connect time, which no method here resets, so the timeout covers
      // every retry, reset and clone of this element.
      long diff = (System.currentTimeMillis()/1000) - m_initialConnectTime;

      boolean flag = (diff >= Config.ROUTING_TIMEOUT);
      return(flag);
    }

    /**
     * Called only after a failed attempt that was under the limit; it sets the last-retry time and
     * counts the attempt.
     */
    synchronized void updateRetryInfo(String rbName)
    {
      m_lastRetryTime = (System.currentTimeMillis()/1000);
      m_retryAttempts++;
      m_connectAttempt = true;

      if (checkDebugFlags(16))
        debug("updateRetryInfo: RemoteBroker = " + rbName + ", retry attempts = " + m_retryAttempts + ", last retry time = " + m_lastRetryTime + ", current time = " + (System.currentTimeMillis()/1000));
    }

    /**
     * Restarts the attempt count and the retry interval, but not the routing timeout clock or the
     * logged-failure flag.
     */
    synchronized void resetRetryInfo()
    {
      m_lastRetryTime = (System.currentTimeMillis()/1000);
      m_retryAttempts = 0;
      m_connectAttempt = false;
    }

    /**
     * Read by the connect handlers to decide whether a failure is the first one logged.
     */
    synchronized boolean loggedConnectFailure()
    {
      return m_loggedConnectFailure;
    }

    synchronized void setLoggedConnectFailure(boolean loggedConnectFailure)
    {
      m_loggedConnectFailure = loggedConnectFailure;
    }

    /**
     * Resets to -1, which prepareRetry maps to reason 5.
     */
    synchronized void clearLastUndeliveredReason() {
      m_lastUndeliveredReason = -1;
    }
    synchronized void setLastUndeliveredReason(int lastUndeliveredReason) {
      m_lastUndeliveredReason = lastUndeliveredReason;
    }
    synchronized int  getLastUndeliveredReason() {
      return m_lastUndeliveredReason;
    }

  }

  /**
   * Routing retry thread
   */
  class RetryInfoThread extends DebugThread
  {
    /**
     * The retry loop below moves ineligible brokers back onto the connect request table once their
     * interval has passed.
     */
    RetryInfoThread() {
      super("RetryInfoThread");
    }

    /**
     * Waits while the table is empty, then removes every due entry under the table lock and
     * resubmits those entries outside it. A paused element is due after s_pauseInterval and any
     * other after CONNECT_RETRY_INTERVAL, both counted from its last retry time. The thread then
     * sleeps until the earliest remaining entry is due.
     */
    public void threadMain()
    {
      try
      {
        while ((!Broker.exiting) && (!isInterrupted()))
        {
          synchronized(m_ineligibleRetryRequests)
          {
            if (m_ineligibleRetryRequests.isEmpty())
            {
              // Woken by notifyAll from addIneligibleRequest and prepareRetry; after a wakeup with
              // an empty table the scan finds nothing and the loop waits again.
              m_ineligibleRetryRequests.wait();
            }
          }

          if (DEBUG)
            debug("threadMain: ineligible retry requests =  " + m_ineligibleRetryRequests.size());

          // The sleep starts at the full retry interval and shrinks to the soonest remaining wait
          // found in the scan.
          long sleepInterval = Config.CONNECT_RETRY_INTERVAL, elapsedTime = 0, remainingTime = Config.CONNECT_RETRY_INTERVAL;

          Enumeration enu = null;
          IRemoteBroker irb = null;
          RetryElem re = null;
          Object connectRequest[] = null;

          Vector connectRequests = new Vector();

          synchronized(m_ineligibleRetryRequests)
          {
            enu = m_ineligibleRetryRequests.keys();

            while (enu.hasMoreElements() && (! Broker.exiting))
            {
              irb = (IRemoteBroker)enu.nextElement();
              re = (RetryElem)m_ineligibleRetryRequests.get(irb);

              // Elapsed time is in whole seconds, like the element's stored times.
              elapsedTime = (System.currentTimeMillis()/1000) - re.getLastRetryTime();

              if (DEBUG)
              {
                debug("threadMain: retry elem for RemoteBroker node: " + irb.getNodeName() + ", hashcode = " + irb.hashCode() + ", elapsed time since last retry = " + elapsedTime);
                debug("threadMain: elapsedTime = " + elapsedTime);
              }

              if (re.isPaused() == false)
              {
                if (elapsedTime >= Config.CONNECT_RETRY_INTERVAL)
                {
                  // Removing through the table while enumerating its keys is done under the
                  // table's lock; due entries are only collected here and submitted after the lock
                  // is released.
                  m_ineligibleRetryRequests.remove(irb);

                  connectRequest = new Object[2];

                  connectRequest[0] = irb;
                  connectRequest[1] = re;

                  connectRequests.addElement(connectRequest);

                  continue; // don't set sleepInterval here
                }

                // For example, an interval of 30 and 20 seconds elapsed leave 10, so the thread
                // sleeps 10 seconds instead of 30.
                long interval = Config.CONNECT_RETRY_INTERVAL - elapsedTime;
                remainingTime = (interval > 0 ? interval : 0);
              }
              else
              {
                if (elapsedTime >= s_pauseInterval)
                {
                  m_ineligibleRetryRequests.remove(irb);

                  connectRequest = new Object[2];

                  connectRequest[0] = irb;
                  connectRequest[1] = re;

                  connectRequests.addElement(connectRequest);

                  continue; // don't set sleepInterval here
                }

                remainingTime = s_pauseInterval - elapsedTime ;
              }

              if (DEBUG)
              {
                debug("threadMain: remaining time = " + remainingTime);
                debug("threadMain: sleep interval = " + sleepInterval);
              }

              // Only a positive remaining time shorter than the current sleep replaces it, so the
              // sleep ends at the earliest due entry.
              if (remainingTime > 0 && remainingTime < sleepInterval) // if remaining time > 0 but < sleepInterval
                sleepInterval = remainingTime;
              else if (sleepInterval <= 0)
                sleepInterval = s_pauseInterval;

              if (DEBUG)
                debug("threadMain: sleep interval = " + sleepInterval);
            }
          }

          IRemoteBroker remoteBroker = null;
          RetryElem retryElem = null;
          boolean paused = false;

          for (enu = connectRequests.elements(); enu.hasMoreElements() && (! Broker.exiting); )
          {
            connectRequest = (Object [])enu.nextElement();

            remoteBroker = (IRemoteBroker)connectRequest[0];
            retryElem = (RetryElem)connectRequest[1];

            paused = retryElem.isPaused();

            if (DEBUG)
            {
              if (! paused)
                debug("threadMain, add conn request #2...");
              else
                debug("threadMain, add conn request #3...");
            }

            // The pause is cleared before resubmission, so the next failure waits the normal retry
            // interval.
            if (paused)
              retryElem.pauseOff();

            // When the broker is already connected, the element is not stored and only the connect
            // thread is woken.
            boolean conn = addConnectRequest(remoteBroker, retryElem);

            if (DEBUG)
            {
              if (! paused)
                debug("threadMain: not paused #2, irb connected = " + conn + " (interesting if this is true)...");
              else
                debug("threadMain: paused #3, irb connected = " + conn + " (interesting if this is true)...");
            }
          }

          if (! (m_ineligibleRetryRequests.isEmpty() || Broker.exiting))
          {
            if (DEBUG)
              debug("threadMain: retry info thread going to sleep at " + System.currentTimeMillis() + ", for " + sleepInterval + " seconds...");

            // The sleep is in seconds times 1000, and notifyAll does not end it, so entries added
            // meanwhile wait for the sleep to finish.
            Thread.sleep(sleepInterval * 1000);

            if (DEBUG)
              debug("threadMain: retry info thread woke up at " + System.currentTimeMillis());
          }
        }
      }
      catch (InterruptedException ie)
      {
        // dying
      }
      finally
      {
        if (DEBUG)
          debug("threadMain: retry thread exiting, broker exiting = " + Broker.exiting);
      }
    }
  }
  
  /**
   * Protects this class data when controlling the asynchronous
   * execution of tasks through DRA thread pool.
   */
  class AsyncTaskControl
      extends DebugObject
      implements ITaskCompletionListener
  {
    // The PQs of the RemoteBrokers that have an active task. 
    private Hashtable m_activePQs;

    /**
     * Needs m_DRAThreadPool to exist already, because this constructor registers on it for task
     * completions.
     */
    AsyncTaskControl()
    {
      m_activePQs = new Hashtable();
      m_DRAThreadPool.setTaskCompletionListener(this);
    }
    
    /**
     * Reserves no queue name; the task's completion removes nothing from the table unless its
     * target ident is a key.
     */
    private boolean submitDRATask(IDRATask task) {
      m_DRAThreadPool.addDRATask(task);
      if (DEBUG) debug("added task; numAsynTasks= "+m_activePQs.size()+" task= "+task.getClass().getName());
      return true;
    }
    /**
     * The task reaches the pool only if the reservation succeeded, so a busy queue name returns
     * false and the task never runs.
     */
    private boolean submitDRATask(String id, IDRATask task)
    {
      boolean added = addActiveTask(id, task);

      if (added)
        m_DRAThreadPool.addDRATask(task);

      return(added);
    }
    /**
     * All-or-none reservation for a reroute task covering several queues.
     */
    private boolean submitDRATask(Vector ids, IDRATask task)
    {
      boolean added = addActiveTask(ids, task);

      if (added)
        m_DRAThreadPool.addDRATask(task);

      return(added);
    }
    /**
     * Hashtable methods lock the table itself, the same monitor the synchronized blocks in this
     * class use.
     */
    private boolean containsActiveTask(String id)
    {
      if (m_activePQs.containsKey(id))
        return(true);
      else
        return(false);
    }

    /**
     * True as soon as any one name in the vector is busy.
     */
    private boolean containsActiveTask(Vector vec)
    {
      synchronized(m_activePQs)
      {
        for (Iterator it = vec.iterator(); it.hasNext();)
        {
          String pq = (String)it.next();
          if (containsActiveTask(pq))
          {
            return(true);
          }
        }
        return(false);
      }
    }

    /**
     * Used by the connect thread to decide whether a postponed reroute can still expect a
     * completion wakeup.
     */
    private boolean hasActiveTasks()
    {
      return(m_activePQs.size() > 0);
    }
    
    /**
     * The check and the insertion happen under one lock, so two submitters for the same name
     * cannot both succeed.
     */
    private boolean addActiveTask(String id, IDRATask task)
    {
      synchronized(m_activePQs)
      {
        if (containsActiveTask(id))
        {
          return(false);
        }
        m_activePQs.put(id, task);
      }
      if (DEBUG) debug("added "+id+" numAsynTasks= "+m_activePQs.size()+" task= "+task.getClass().getName());
      return true;
    }

    /**
     * For example, with B already active, reserving A and B adds neither and returns false.
     */
    private boolean addActiveTask(Vector vec, IDRATask task)
    {
      synchronized(m_activePQs)
      {
        if (containsActiveTask(vec))
        {
          // All or none!
          return(false);
        }

        for (Iterator it = vec.iterator(); it.hasNext();)
        {
          String pq = (String)it.next();
          m_activePQs.put(pq, task);

          if (DEBUG) debug("added "+pq+" numAsynTasks= "+m_activePQs.size()+" task= "+task.getClass().getName());
        }
        return true;
      }
    }

    /**
     * Frees the task's reservation, signals any waiter through setCompleted, then wakes the
     * connect thread if the task asks for it.
     */
    public void taskCompleted(IDRATask task)
    {
      // The target ident is either a Vector of queue names or a single key, and it is removed in
      // the same form it was reserved in.
      Object target = task.getTargetObjectIdent();

      if (target  != null)
      {
        // A Vector target frees each of its names under one lock.
        if (target instanceof Vector)
        {
          // Get lock once
          synchronized(m_activePQs)
          {
            for (Iterator it = ((Vector)target).iterator(); it.hasNext();)
            {
              Object obj = it.next();
              m_activePQs.remove(obj);
              if (DEBUG) debug("removed "+(String)obj);
            }
          }
        }
        else
        {
          // The reservation is removed before setCompleted, so a thread in waitForCompletion sees
          // the queue already free.
          m_activePQs.remove(task.getTargetObjectIdent());
          if (DEBUG) debug("removed "+task.getTargetObjectIdent()+" numAsyncTasks= "+m_activePQs.size());
        }
      }
      else
      {
        if (DEBUG) debug("removed "+task.getClass().getName()+" numAsyncTasks= "+m_activePQs.size());
      }

      // Notify the waiting caller if one set it up
      task.setCompleted();

      // Wake up the ConnectThread to process any enqueued requests
      if (task.notifyDispatcher())
      {
        // Wakes the connect thread so work blocked behind this task's reservation is picked up.
        wakeUpConnectThread();
      }
    }
  }
}
