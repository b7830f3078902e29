/*
 * Runs a pool of daemon worker threads that forward queued messages to HTTP destinations held in a
 * list of HttpRemoteBroker objects that the pool shares with its RemoteBrokerHelper. Each worker
 * loops: it releases its previous destination, picks the next non-empty destination that no other
 * worker is dispatching, sends from it, and repeats. That list also serves as the pool's monitor:
 * selection, the counters and the wait/notify hand-off all run under it. A cap on busy
 * low-priority workers keeps some threads free for other destinations. A pool-wide flag tells
 * workers whether to rotate after one message or to drain a destination before moving on.
 */
package com.bradetec.net.http;

import java.util.ArrayList;
import java.util.Iterator;

import progress.message.broker.Config;
import progress.message.gr.RemoteBrokerHelper;
import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;

/**
 * The shared list must not be null, because the constructor synchronizes on it; start() must run
 * before any method that walks m_dispatchThreads, since start() creates that list.
 */
public class HttpDirectDispatchThreadPool extends DebugObject
{

    RemoteBrokerHelper m_rbh = null;
    ArrayList m_httpRemoteBrokers     = null;
    /**
     * Round-robin cursor shared by all workers, so successive selections resume scanning where the
     * last one stopped; it is only used under the list lock.
     */
    int m_hrbIndex               = 0;
    ArrayList m_dispatchThreads = null;   // of HttpDispatchThread

    private int m_dispatchThreadId;
    private int m_configMaxPoolSize;
    private int m_currentPoolSize;
    private int m_configMinReservedPoolSize;
    /**
     * Number of workers currently holding a low-priority destination; it is raised on selection
     * and lowered when threadMain releases that destination.
     */
    private int m_numNonReservedThreads = 0;
    private int m_numLowPriorityDestinations = 0;
    private boolean m_selectNewDestinationForDispatch = true;

    private int m_numHRBAdded   = 0;
    private int m_numHRBRemoved = 0;

    /**
     * Rotation is needed when destinations outnumber threads or when low-priority destinations
     * outnumber non-reserved slots; for example, max 10 and reserved 3 give 7 slots, so 8
     * low-priority destinations set it true. Threads are touched only when the value flips. The
     * second argument is true while the pool is shrinking.
     */
    private void setSelectNewDestinationForDispatch()
    {
        synchronized (m_httpRemoteBrokers)
        {
            boolean prevSelectNewDestinationForDispatch = m_selectNewDestinationForDispatch;

            if (m_httpRemoteBrokers.size() > m_configMaxPoolSize)
            {
                m_selectNewDestinationForDispatch = true;
            }
            else if (m_numLowPriorityDestinations >
                    (m_configMaxPoolSize - m_configMinReservedPoolSize))
            {
                m_selectNewDestinationForDispatch = true;
            }
            else
            {
                m_selectNewDestinationForDispatch = false;
            }

            if (m_selectNewDestinationForDispatch != prevSelectNewDestinationForDispatch)
            {
                Iterator it = m_dispatchThreads.iterator();
                while (it.hasNext())
                {
                    HttpDispatchThread dispatchThread = (HttpDispatchThread) it.next();
                    dispatchThread.setSelectNewDestination(m_selectNewDestinationForDispatch,
                            m_configMaxPoolSize < m_currentPoolSize
                            );
                }
            }
        }
    }

    /**
     * The low-priority count is taken once here and afterwards kept in step by
     * onHttpRemoteBrokerAdd and onHttpRemoteBrokerRemove.
     */
    public HttpDirectDispatchThreadPool(RemoteBrokerHelper rbh)
    {
        super("HttpDirectDispatchThreadPool");

        if (CALLBACK)
        {
            callback("HttpDirectDispatchThreadPool", 0, new Long(5000));
        }

        m_rbh = rbh;
        m_httpRemoteBrokers = m_rbh.getHttpRemoteBrokers();
        synchronized (m_httpRemoteBrokers)
        {
            m_numLowPriorityDestinations = 0;

            for (int ii = 0; ii < m_httpRemoteBrokers.size(); ii++)
            {
                if (((HttpRemoteBroker)m_httpRemoteBrokers.get(ii)).isLowPriorityDestination())
                {
                    m_numLowPriorityDestinations++;
                }
            }
        }

        m_configMaxPoolSize = Config.HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS;
        m_configMinReservedPoolSize = Config.HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS;
    }

    /**
     * Workers start with m_selectNewDestination true, and the pool flag also starts true, so the
     * recomputation below pushes a value to the threads only if it turns out false.
     */
    public void start()
    {
        m_dispatchThreads = new ArrayList(m_configMaxPoolSize);

        for (int ii = 0; ii < m_configMaxPoolSize; ii++)
        {
            createNewDispatchThread();
        }

        setSelectNewDestinationForDispatch();
    }

    /**
     * Only asks live threads to shut down and does not wait for them; each one exits at its next
     * check of isShuttingDown.
     */
    public void stopThreads()
    {
        Iterator it = m_dispatchThreads.iterator();
        while (it.hasNext())
        {
            HttpDispatchThread dispatchThread = (HttpDispatchThread) it.next();
            if (dispatchThread != null)
            {
                if (dispatchThread.isAlive())
                {
                    dispatchThread.shutdown();
                }
            }
        }
    }

    public void setConfigMaxPoolSize(int newSize)
    {
        synchronized (m_httpRemoteBrokers)
        {
            // If the size is unchanged, no threads are created and no waiters are woken.
            if (m_configMaxPoolSize == newSize) { return; }

            if (m_configMaxPoolSize < newSize)
            {
                // The difference is taken before m_configMaxPoolSize is updated; raising the size
                // from 5 to 8 starts 3 threads.
                for (int ii = 0; ii < newSize - m_configMaxPoolSize; ii++)
                {
                    createNewDispatchThread();
                }
            }
            else
            {
                // Woken waiters cannot run until this lock is released, so by then they see the
                // new maximum and the surplus among them exit.
                m_httpRemoteBrokers.notifyAll();               // to force out extra threads
            }

            m_configMaxPoolSize = newSize;

            setSelectNewDestinationForDispatch();
        }
    }

    public void setConfigMinReservedPoolSize(int newSize)
    {
        synchronized (m_httpRemoteBrokers)
        {
            int increment = newSize - m_configMinReservedPoolSize;
            if (0 == increment) { return; }

            m_configMinReservedPoolSize = newSize;

            setSelectNewDestinationForDispatch();

            // Waiters are woken on any change so they recheck their choice under the new limit; a
            // smaller reservation lets more of them serve low-priority destinations.
            if (increment != 0)
            {
                m_httpRemoteBrokers.notifyAll();
            }
        }
    }

    /**
     * A worker that is dispatching this destination is told not to wait for new messages, so it
     * returns to selection.
     */
    public void onHttpRemoteBrokerRemove(HttpRemoteBroker hrb)
    {
        if (hrb.isLowPriorityDestination())
        {
            m_numLowPriorityDestinations--;
        }
        m_numHRBRemoved++;

        if (DEBUG) debug("onHttpRemoteBrokerRemove: hrb for " + hrb.getPendingQueueName() +
                ", low-prio dest " + hrb.isLowPriorityDestination() +
                ", new # of low-prio destinations " + m_numLowPriorityDestinations +
                ", m_numHRBRemoved = " + m_numHRBRemoved
                );

        HttpDispatchThread t = (HttpDispatchThread) hrb.getDispatchThread();
        if (null != t)
        {
            if (DEBUG) debug("onHttpRemoteBrokerRemove, wake up the thread: " + hrb.getPendingQueueName());
            t.setWakeUpIfWaitingOnEmpty(true);
        }

        setSelectNewDestinationForDispatch();
    }

    public void onHttpRemoteBrokerAdd(HttpRemoteBroker hrb)
    {
        if (hrb.isLowPriorityDestination())
        {
            m_numLowPriorityDestinations++;
        }
        m_numHRBAdded++;

        if (DEBUG) debug("onHttpRemoteBrokerAdd: hrb for " + hrb.getPendingQueueName() +
                ", low-prio dest " + hrb.isLowPriorityDestination() +
                ", new # of low-prio destinations " + m_numLowPriorityDestinations +
                ", m_numHRBAdded = " + m_numHRBAdded
                );

        setSelectNewDestinationForDispatch();
    }

    /**
     * Thread ids start at 1. The pool size counts a thread from creation until its threadMain
     * finally block runs.
     */
    private void createNewDispatchThread()
    {
        HttpDispatchThread newThread = new HttpDispatchThread(++m_dispatchThreadId);

        m_currentPoolSize++;

        m_dispatchThreads.add(newThread);
        newThread.start();
    }

    /**
     * Returns null whenever the calling worker must exit: on interrupt, on shutdown, or when the
     * pool is larger than the maximum. Otherwise it blocks on the list until some destination
     * qualifies.
     */
    private HttpRemoteBroker selectDestinationForDispatch(HttpDispatchThread dispatchThread)
    throws InterruptedException
    {
        HttpRemoteBroker result = null;

        synchronized (m_httpRemoteBrokers)
        {
            while (true)
            {
                // interrupted() is the static form and clears the thread's interrupt flag.
                if (Thread.currentThread().interrupted())
                {
                    break;
                }

                if (dispatchThread.isShuttingDown())
                {
                    break;
                }

                // Each excess thread exits and decrements the count in threadMain, so lowering the
                // maximum from 8 to 5 lets exactly 3 threads leave.
                if (m_currentPoolSize > m_configMaxPoolSize)
                {
                    break;
                }

                int count = 0;
                // At most one full pass over the list per wake-up; with an empty list the scan is
                // skipped and the thread waits.
                int limit = m_httpRemoteBrokers.size();
                            result = null;

                while (count < limit)
                {
                    if (m_hrbIndex >= limit) m_hrbIndex = 0;
                    result = (HttpRemoteBroker)m_httpRemoteBrokers.get(m_hrbIndex++);

                    if (result.isDispatching() || result.isEmpty())
                    {
                        result = null;
                    }
                    else
                    {
                        if (result.isLowPriorityDestination())
                        {
                            // With max 10 and reserved 3, the eighth worker to reach a
                            // low-priority destination skips it and keeps scanning for another
                            // destination.
                            if (m_numNonReservedThreads >=
                                    (m_configMaxPoolSize - m_configMinReservedPoolSize))
                            {
                                result = null;
                            }
                            else
                            {
                                m_numNonReservedThreads++;
                                break;
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                    count++;
                }

                if (result != null)
                {
                    // Claiming happens under the list lock, so two workers never take the same
                    // destination; the second argument is the inverse of the pool-wide rotation
                    // flag.
                    result.setDispatchThread(dispatchThread, !m_selectNewDestinationForDispatch);
                    break;
                }

                if (DEBUG) debug("Waiting for work ..");
                // Woken by needDispatch, by size changes, or by notifyAll; an InterruptedException
                // propagates to threadMain, which ends the thread.
                m_httpRemoteBrokers.wait();
            }

            if (dispatchThread.isShuttingDown() || (m_currentPoolSize > m_configMaxPoolSize))
            {
                return null;    // exit
            }
        }

        if (DEBUG && result != null)
        {
            debug("Selected " + result.getPendingQueueName() + " for dispatching ");
        }

        return result;
    }

    // wakes one dispatcher waiting for work, unless the destination is low priority
    // and all non-reserved threads are already busy
    void needDispatch(boolean lowPriorityDestination)
    {
        synchronized (m_httpRemoteBrokers)
        {
            // The quota test matches the one in selectDestinationForDispatch, so waking a thread
            // that could not take the destination is avoided.
            if (lowPriorityDestination)
            {
                if (m_numNonReservedThreads >=
                        (m_configMaxPoolSize - m_configMinReservedPoolSize))
                {
                    // all Non Reserved threads are already busy
                    return;
                }
            }
            // notify wakes only one waiter, since one new piece of work needs only one thread.
            m_httpRemoteBrokers.notify();
        }
    }

    /**
     * Each worker owns its current destination m_hrb; only threadMain assigns it, and other
     * threads read it under this thread's monitor.
     */
    class HttpDispatchThread extends DebugThread
    implements TimedUrlConnection.ITimedUrlConnectionUserHandle
    {
        private int m_threadId;
        public int getThreadId() { return m_threadId; }

        private HttpRemoteBroker m_hrb = null;

        private boolean m_selectNewDestination = true;

        private TimedUrlConnection.ResponseInfoThread m_responseThread = null;
        public TimedUrlConnection.ResponseInfoThread getResponseThread() { return m_responseThread; }
        public void setResponseThread(TimedUrlConnection.ResponseInfoThread responseThread) { m_responseThread = responseThread; }

        public HttpDispatchThread(int threadId)
        {
            super("HttpDispatchThread " + threadId);

            m_threadId = threadId;
            // Daemon status lets the JVM exit without the pool being stopped first.
            this.setDaemon(true);
        }

        /**
         * Called with the list lock already held, then takes this thread's monitor; threadMain
         * locks in the same order.
         */
        private void setSelectNewDestination(boolean selectNewDestination, boolean wakeUpIfWaitingOnEmpty)
        {
            synchronized(this)
            {
                if (m_hrb != null)
                {
                    // wake up idle thread if wakeUp is requested OR
                    //  need to select new destination
                    //
                    m_hrb.setWaitForNextMessageIfEmpty(!(wakeUpIfWaitingOnEmpty || selectNewDestination));
                }

                m_selectNewDestination = selectNewDestination;

                if (DEBUG)
                {
                    String hrbText = "";
                    if (m_hrb != null)
                    {
                        hrbText = ", HRB for " + m_hrb.getPendingQueueName() + " was notified";
                    }
                    else
                    {
                        hrbText = ", no HRB";
                    }

                    debug("m_selectNewDestination set to " + m_selectNewDestination + hrbText);
                }
            }
        }

        /**
         * Takes only this thread's monitor, so a caller that does not hold the list lock can use
         * it.
         */
        private void setWakeUpIfWaitingOnEmpty(boolean wakeUpIfWaitingOnEmpty)
        {
            if (DEBUG) debug("setWakeUpIfWaitingOnEmpty = " + wakeUpIfWaitingOnEmpty);

            synchronized (this)
            {
                if (m_hrb != null)
                {
                    m_hrb.setWaitForNextMessageIfEmpty(!wakeUpIfWaitingOnEmpty);
                }
            }
        }

        /**
         * This is the worker thread main.  It repeatedly selects a
         * destination with pending messages and dispatches them.
         */
         @Override
         public void threadMain()
         {
            if (DEBUG) debug("Starting");
            try
            {
                while (true)
                {
                    if (Thread.currentThread().isInterrupted())
                    {
                        break;
                    }

                    if (isShuttingDown())
                    {
                        break;
                    }

                    HttpRemoteBroker newHRB = null;

                    // Releasing the old destination and choosing a new one happen under the same
                    // list lock, so the quota counter and the claim stay consistent.
                    synchronized (m_httpRemoteBrokers)
                    {
                        synchronized(this)
                        {
                            if (m_hrb != null)
                            {
                                // reset HRB's dispatcher before finding the new one (if any)
                                m_hrb.setDispatchThread(null, false);

                                if (m_hrb.isLowPriorityDestination())
                                {
                                    // Returns the slot taken when this low-priority destination
                                    // was selected.
                                    m_numNonReservedThreads--;
                                }

                                m_hrb = null;
                            }
                        }

                        newHRB = HttpDirectDispatchThreadPool.this.selectDestinationForDispatch(this);

                        if (newHRB == null)
                        {
                            if (DEBUG) debug("Exiting - too many dispatch threads");
                            // The finally block below still runs here, so the pool size is
                            // decremented.
                            return;
                        }

                        synchronized(this)
                        {
                            m_hrb = newHRB;
                        }
                    }

                    // Sending runs outside the list lock, so other workers can select destinations
                    // while this one dispatches.
                    dispatch(1);
                }
            }
            catch (InterruptedException ie)
            {
                if (DEBUG) debug("Returning after interrupt");
            }
            finally
            {
                // Runs for every exit path, including interrupt, so m_currentPoolSize drops by one
                // per finished thread.
                synchronized (m_httpRemoteBrokers)
                {
                    --m_currentPoolSize;
                }

                if (m_responseThread != null)
                {
                    m_responseThread.cancel();
                }
            }
        }

        /**
         * Run the dispatcher logic to forward data to the physical destination.
         */
        private void dispatch(int numMessages)
        throws InterruptedException
        {
            IMgram mgram = null;

            for (int ii = 0; true; ii++)
            {
                // once a new destination has to be selected, stop sending after numMessages.
                //
                synchronized(this)
                {
                    // With numMessages 1 and rotation required, ii 0 sends one message and ii 1
                    // returns; without rotation, the loop drains until dequeue returns null.
                    if (m_selectNewDestination && (ii >= numMessages))
                    {
                        return;
                    }
                }

                if (DEBUG) debug("About to dequeue a message for " + m_hrb.getPendingQueueName());

                mgram = m_hrb.dequeueAndNotify();
                if (mgram == null)
                {
                    break;
                }

                // Passes this thread as the connection user handle, so the handler can attach a
                // response thread that threadMain cancels on exit.
                m_hrb.getHandler().sendMgram(mgram, this);

                if (DEBUG)
                {
                    String trkNum = String.valueOf(mgram.getGuarenteedTrackingNum());
                    debug("Dispatched a message with tracking # " + trkNum +
                            " for " + m_hrb.getPendingQueueName());
                }
            }

            if (DEBUG) debug("End of messages for " + m_hrb.getPendingQueueName());
        }

     }
}
