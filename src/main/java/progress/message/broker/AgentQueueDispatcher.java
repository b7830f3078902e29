/*
 * Runs a pool of worker threads that drain a shared list of agent queues waiting for dispatch,
 * plus at most one thread that drains the routing queue. addQueueToDispatchList appends a queue
 * and wakes one worker. That worker takes the head entry under m_dispatchListSync and calls
 * processDispatchRequests outside the lock. routedMessageEnqueued wakes the routing thread through
 * m_rqSyncObj. That thread then dispatches every enqueued routed message while holding the routing
 * queue's own monitor, and afterwards wakes the remote broker helper's connect thread.
 */
package progress.message.broker;

import java.util.ArrayList;

import progress.message.gr.RemoteBrokerHelper;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;
import progress.message.zclient.FastVector;

class AgentQueueDispatcher extends DebugObject {
    private FastVector m_dispatchers = new FastVector();
    private RoutingDispatchThread m_rdt = null;
    private boolean m_rdtStarted = false;
    private AgentRoutingQueue m_routingQ = null;
    /**
     * Used only for wait/notify between routedMessageEnqueued and the routing thread, so
     * signalling never contends with the routing queue's monitor, which is held for a whole drain.
     */
    private Object m_rqSyncObj;
    /**
     * Static, so the processor fetched by the first constructor is shared by every later instance.
     */
    private static AgentQueueProcessor s_queproc = null;

    //list of queues which need messages dispatched
    private final ArrayList m_dispatchList = new ArrayList(); 

    //lock around  m_dispatchList
    private final Object m_dispatchListSync = new Object();


    AgentQueueDispatcher()
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "AgentQueueDispatcher" : null);

        if (s_queproc == null)
            s_queproc = AgentRegistrar.getAgentRegistrar().getQueueProc();
        // May be null at this point; startRoutingThread fetches it again.
        m_routingQ = s_queproc.getRoutingQueue();
        m_rqSyncObj = new Object();
    }

    synchronized void start()
    {
        // Each call adds Config.QUEUE_DELIVERY_THREADS more workers; with a value of 4, calling
        // start twice gives 8 threads in m_dispatchers.
        for (int i = 0 ; i < Config.QUEUE_DELIVERY_THREADS; i++)
        {
            DispatchThread dt = new DispatchThread();
            m_dispatchers.addElement(dt);
            dt.start();
        }
    }

    synchronized void startRoutingThread()
    {
        if (m_routingQ == null)
            m_routingQ = s_queproc.getRoutingQueue();

        if (DEBUG)
            debug("startRoutingThread: routing enabled, routing queue = " + m_routingQ);

        // m_rdtStarted keeps repeated calls from starting a second routing thread; with no routing
        // queue nothing starts.
        if (!m_rdtStarted && m_routingQ != null)
        {
            m_rdt = new RoutingDispatchThread();
            m_rdt.start();
            m_rdtStarted = true;
        }

        if (DEBUG)
            debug("startRoutingThread: routing enabled, routing dispatcher thread started = " 
                  + m_rdtStarted);

    }

    synchronized void shutdown()
    {
        if (m_rdtStarted && m_routingQ != null)
        {
            // Stops the remote broker helper threads before the routing thread that wakes them.
            if (s_queproc.getRemoteBrokerHelper() != null)
                s_queproc.getRemoteBrokerHelper().stopThreads();
            if (m_rdt != null)
                m_rdt.shutdown();
        }

        DispatchThread dt = null;
        // Works on a snapshot array, so the loop does not touch m_dispatchers while stopping
        // threads.
        Object[] dispatchers =  m_dispatchers.toArray();
        for (int i = 0; i < dispatchers.length; i++)
        {
            dt = (DispatchThread)dispatchers[i];
            if (dt != null)
                dt.shutdown();
        }
    }

    synchronized void routedMessageEnqueued()
    {
        // With no routing queue there is no routing thread to wake.
        if (m_routingQ != null)
        {
            synchronized (m_rqSyncObj)
            {
                m_rqSyncObj.notifyAll();
            }
        }
    }

    final void addQueueToDispatchList(IAgentQueue iaq)
    {
        synchronized(m_dispatchListSync)
        {
            // ArrayList accepts repeats, so adding a queue already listed makes it processed once
            // per entry; notify wakes a single worker for the single new entry.
            m_dispatchList.add(iaq);
            m_dispatchListSync.notify();
        }
    }

    final boolean removeQueueFromDispatchList(IAgentQueue iaq)
    {
        synchronized(m_dispatchListSync)
        {
            // Removes only the first matching entry and returns false if the queue was not listed.
            return m_dispatchList.remove(iaq);
        }
    }

    /**
     * Shared by all dispatcher instances, so thread names keep counting up across instances:
     * "DispatchThread 1", "DispatchThread 2" and so on.
     */
    private static int s_count = 0;
    private static int s_qindex = 0;

    class DispatchThread extends DebugThread
    {
        DispatchThread()
        {
            super("DispatchThread " + ++s_count);
        }
  

        public void threadMain() throws InterruptedException 
        {
            try
            {
                for(;;)
                {
                    // Checked only between items; a worker parked in wait sees shutdown only after
                    // it is notified or interrupted.
                    if (Broker.exiting || isShuttingDown())
                        return;
           
                    IAgentQueue iaq = null;

                    synchronized(m_dispatchListSync)
                    {
                        while (true)
                        {
                            // Re-checks after every wake-up, because another worker may already
                            // have taken the entry that caused the notify.
                            if (m_dispatchList.isEmpty())
                                m_dispatchListSync.wait();
                            else
                                break;
                        }
                        iaq = (IAgentQueue)m_dispatchList.remove(0);
                    }
                    // Runs outside the list lock so other workers can take queues and producers
                    // can add them meanwhile.
                    iaq.processDispatchRequests();
                }
            }
            catch (InterruptedException ie)
            {
                // Interruption is expected while the broker exits and ends the thread quietly; at
                // any other time it propagates.
                if (!Broker.exiting)
                    throw ie;
            }
            catch (EAssertFailure eaf)
            {
                // An assertion failure during broker exit is logged under debug and swallowed;
                // otherwise it is rethrown.
                if (!Broker.exiting)
                    throw eaf;
      
                if (DEBUG)
                {
                    debug("************Broker exiting; " + "Suppressing AssertFailure in " 

                          + Thread.currentThread().getName());
                    eaf.printStackTrace();
                }
            }
            finally
            {
                if(DEBUG)
                    debug("AgentQueueDispatch$DispatchThread.threadMain: broker exiting = "
                          + Broker.exiting);
            }
            return;
        }

    }

    class RoutingDispatchThread extends DebugThread
    {
        RoutingDispatchThread()
        {
            super("RoutingDispatchThread");
        }

        public void threadMain() throws InterruptedException
        {
            int              dispatched = 0;
            RemoteBrokerHelper rbHelper = null;

            try
            {
                for (; ; )
                {
                if (Broker.exiting || isShuttingDown())
                    break;
                else
                    dispatched = 0;

                synchronized (m_rqSyncObj)
                {
                    if (DEBUG)
                        debug("AgentQueueDispatcher$RoutingDispatchThread.threadMain: grabbed lock on m_routingQ, at time = " 
                                     + System.currentTimeMillis());
     
                    // wait releases m_rqSyncObj; the loop also exits once Broker.exiting is set,
                    // even with an empty queue.
                    while (m_routingQ.getEnqueuedCount() == 0 && !Broker.exiting)
                    {
                        if (DEBUG)
                            debug("AgentQueueDispatcher$RoutingDispatchThread.threadMain: Going idle, waiting on m_routingQ, time = " 
                                         + System.currentTimeMillis() + "...");
      
                        m_rqSyncObj.wait();

                        if (DEBUG)
                            debug("AgentQueueDispatcher$RoutingDispatchThread.threadMain: Notified on m_routingQ, time = " 
                                         + System.currentTimeMillis());

                    }    
                }

                // Holds the routing queue's monitor for the whole drain, so others locking it wait
                // until every enqueued message is dispatched.
                synchronized (m_routingQ)
                {
                    while (m_routingQ.getEnqueuedCount() > 0)
                    {
                            m_routingQ.dispatch(0,
                                                0,
                                                false);
                            // On interrupt the thread returns at once, skipping the connect-thread
                            // wake-up below.
                            if (Thread.currentThread().isInterrupted())
                                return;
                            else
                        dispatched ++;

                            if (DEBUG)
                                debug("AgentQueueDispatcher$RoutingDispatchThread.threadMain: # of messages successfully dispatched = " + dispatched);
                        }
                    }

                // Runs after each drain pass, so the connect thread is poked once per batch rather
                // than once per message.
                rbHelper = s_queproc.getRemoteBrokerHelper();
                if (rbHelper != null)
                    rbHelper.wakeUpConnectThread();

                if (DEBUG)
                    debug("AgentQueueDispatcher$RoutingDispatchThread.threadMain: releasing the lock on m_routingQ, time = "
                                                 + System.currentTimeMillis());

            }
            }
            catch (InterruptedException ie)
            {
                // As in DispatchThread, interruption is swallowed only while the broker is
                // exiting.
                if (!Broker.exiting)
                    throw ie;
            }
            finally
            {
                if (DEBUG)
                    debug("AgentQueueDispatch$DispatchThread.threadMain: broker exiting = "
                          + Broker.exiting);
            }
        }
    }
}
