/*
 * Keeps the broker's current state in a singleton that checks each requested change against a
 * table of registered controllers, records the new state at once and queues it for a background
 * manager thread. That thread calls stateChanging on a copy of the listener list, then starts a
 * continuer thread that calls stateChanged on each listener in order while the manager thread
 * waits. Afterwards every controller is told whether the change completed or failed. A listener
 * running on the continuer thread may call waitForStatusChange so that later listeners, up to a
 * named one, run first. It also builds the local and standby URL lists a connection needs for
 * failover.
 */
package progress.message.broker;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.util.EAssertFailure;
import progress.message.util.PriorityQueue;
import progress.message.zclient.ConnectionFailoverStatus;
import progress.message.zclient.DebugThread;

public class BrokerStateManager implements BrokerStatus
{
    /**
     * Shared instance, created on first use by getBrokerStateManager; clearing it through
     * resetBrokerStateManager leaves the old instance's manager thread running.
     */
    private static BrokerStateManager m_brokerStateMgr = null;

    /**
     * Set by setState as soon as a change is accepted, so readers see the new value before
     * listeners have been told; volatile because the manager thread, the continuer threads and the
     * unsynchronized getters all read it. Starts as UNKNOWN.
     */
    private volatile int m_brokerState = UNKNOWN;
    private LinkedList m_eventListeners = new LinkedList();
    /**
     * Transition table indexed [current][requested]; setState accepts a change only from the
     * controller stored in the matching slot, so every status value must be below
     * BROKER_STATUS_COUNT.
     */
    private IStateController[][] m_controllers = new IStateController[BROKER_STATUS_COUNT][BROKER_STATUS_COUNT];
    /**
     * Each distinct registered controller once, in registration order; these receive the
     * completion or failure notice after every transition.
     */
    private LinkedList m_controllerList = new LinkedList();
    /**
     * Guards publishing the continuer thread and setting m_kill, so shutdown interrupts the thread
     * most recently published.
     */
    private Object m_continuerThreadSyncObject = new Object();
    private BrokerStateManagerThread m_bsmThread = null;
    /**
     * Thread now calling stateChanged on listeners, or null between transitions; setState uses it
     * to refuse changes made from inside a listener, and waitForStatusChange delegates to it.
     */
    private Thread m_currentStateContinuerThread = null;
    /**
     * True from the start of a stateChanging round until that round ends without error; setState
     * rejects new transitions while it is set.
     */
    private boolean m_informingListeners = false;
    /**
     * Set only by a shutdown that does not wait; stops continuer threads before their next
     * listener.
     */
    private volatile boolean m_kill = false;

    /**
     * Hands each accepted state from setState to the manager thread as an Integer, always at
     * priority 0.
     */
    private PriorityQueue m_stateChangeQueue = new PriorityQueue(1);

    private BrokerStateManager()
    {
        // The manager thread starts with construction, so it is already waiting before any state
        // can be queued.
        m_bsmThread = new BrokerStateManagerThread();
        m_bsmThread.start();
    }

    /**
     * Clears the singleton instance so that the next call to
     * getBrokerStateManager() creates a new one.
     */
    public static void resetBrokerStateManager()
    {
        m_brokerStateMgr = null;
    }

    /**
     * The method is already synchronized on the class, so the inner check repeats the same guard.
     */
    public static synchronized BrokerStateManager getBrokerStateManager()
    {
        if ( m_brokerStateMgr == null )
        {
            synchronized (BrokerStateManager.class)
            {
                if (m_brokerStateMgr == null )
                {
                    m_brokerStateMgr = new BrokerStateManager();
                    try
                    {
                        // If registration throws part way, the instance is still returned with
                        // whatever registrations succeeded.
                        m_brokerStateMgr.initializeBrokerComponents();
                    }
                    catch (Exception e)
                    {
                        // initialization failures are ignored
                    }
                }
            }
        }
        return m_brokerStateMgr;
    }

    /**
     * Gets required information from the Broker for an
     * AgenConnection to compose an ConnectionFailoverStatus
     * @param c AgentConnection
     * @return ConnectionFailoverStatus
     * @see AgentConnection
     * @see ConnectionFailoverStatus
     */
    public ConnectionFailoverStatus getConnectionFailoverStatus(AgentConnection c)
    {
        // Local URLs come first from the external URLs of acceptors that share the connection's
        // acceptor name; acceptors without one are skipped.
        String acceptorName = c.getAcceptorName();
        ArrayList localUrlList = new ArrayList();
        ArrayList standbyUrlList = new ArrayList();

        AcceptorHolder ah = AcceptorHolder.getAcceptorHolder();
        String localDefaultRouting = ah.getDefaultRoutingURL();
        if (acceptorName != null)
        {
            Enumeration acceptors = ah.getAcceptors(acceptorName);
            if (acceptors != null)
            {
                for (;acceptors.hasMoreElements();)
                {
                    Acceptor acc = (Acceptor) acceptors.nextElement();
                    String externalURL = acc.getExternalURL();
                    if (externalURL != null)
                    {
                        localUrlList.add(externalURL);
                    }
                }
            }
        }
        // Fallback when no external URL was found: the default routing URL if set, otherwise the
        // plain URL of every matching acceptor. Example: two matching acceptors, neither with an
        // external URL and no default routing URL, give both plain URLs.
        if (localUrlList.size() == 0)
        {
            if (localDefaultRouting != null)
            {
                localUrlList.add(localDefaultRouting);
            }
            else if (acceptorName != null)
            {
                Enumeration acceptors = ah.getAcceptors(acceptorName);
                if (acceptors != null)
                {
                    for (; acceptors.hasMoreElements();)
                    {
                        Acceptor acc = (Acceptor) acceptors.nextElement();
                        localUrlList.add(acc.getURL());
                    }
                }
            }
        }
        // The standby list is built the same way from the fault-tolerant peer's acceptor holder,
        // and stays empty when there is no peer.
        ah = Broker.getBroker().getFTPeerAcceptorHolder();
        if (ah != null)
        {
            // also put in the standby urls
            String standbyDefaultRouting = ah.getDefaultRoutingURL();
            if (acceptorName != null)
            {
                // use the secondary broker's acceptor holder
                Enumeration acceptors = ah.getAcceptors(acceptorName);
                if (acceptors != null)
                {
                    for (;acceptors.hasMoreElements();)
                    {
                        Acceptor acc = (Acceptor) acceptors.nextElement();
                        String externalURL = acc.getExternalURL();
                        if (externalURL != null)
                        {
                            standbyUrlList.add(externalURL);
                        }
                    }
                }
            }
            if (standbyUrlList.size() == 0)
            {
                if (standbyDefaultRouting != null)
                {
                    standbyUrlList.add(standbyDefaultRouting);
                }
                else if (acceptorName != null)
                {
                    Enumeration acceptors = ah.getAcceptors(acceptorName);
                    if (acceptors != null)
                    {
                        for (; acceptors.hasMoreElements();)
                        {
                            Acceptor acc = (Acceptor) acceptors.nextElement();
                            standbyUrlList.add(acc.getURL());
                        }
                    }
                }
            }
        }

        String[] localurls = new String[localUrlList.size()];
        localUrlList.toArray(localurls);

        String[] standbyurls = new String[standbyUrlList.size()];
        standbyUrlList.toArray(standbyurls);
        // The status carries the state at call time, which may already be one whose listeners have
        // not yet been told.
        return new ConnectionFailoverStatus(m_brokerState, null, localurls, standbyurls);
    }

    public void registerListener(IStateListener listener) throws Exception
    {
        m_eventListeners.add(listener);
        // The new listener hears the current state at once, outside the transition machinery; if
        // it throws, it stays registered and the exception reaches the caller.
        listener.stateChanged(m_brokerState);
    }

    public void registerController(IStateController controller, int previousState, int nextState)
    {
        // A later registration for the same pair replaces the earlier controller; the contains
        // check keeps one list entry per controller.
        m_controllers[previousState][nextState] = controller;
        if (!m_controllerList.contains(controller))
        {
            m_controllerList.add(controller);
        }
    }

    public void registerStartupController(IStateController controller)
    {
        registerController(controller, UNKNOWN, STARTUP);
    }

    public void setStateStartup(IStateController controllerObject)
    {
        setState(STARTUP, controllerObject);
    }

    public void setStateActive(IStateController controllerObject)
    {
        setState(ACTIVE, controllerObject);
    }

    public void setStateStandby(IStateController controllerObject)
    {
        setState(STANDBY, controllerObject);
    }

    public void setStateRecovery(IStateController controllerObject)
    {
        setState(RECOVERY, controllerObject);
    }

    public void setStateRecoveryComplete(IStateController controllerObject)
    {
        setState(RECOVERY_COMPLETE, controllerObject);
    }

    public void setStateActiveSync(IStateController controllerObject)
    {
        setState(ACTIVE_SYNC, controllerObject);
    }

    public void setStateStandbySync(IStateController controllerObject)
    {
        setState(STANDBY_SYNC, controllerObject);
    }

    public void setStateWaiting(IStateController controllerObject)
    {
        setState(WAITING, controllerObject);
    }

    public void setStateStandalone(IStateController contollerObject)
    {
        setState(STANDALONE, contollerObject);
    }

    /**
     * Be careful when using this method! It synchronizes on this
     * BrokerStateManager. The new state is queued and the listeners are
     * informed asynchronously by the state manager thread.
     *
     * This method must not be called from within a status listener
     * while a state transition is being delivered.
     */
    public synchronized boolean setState(int status, IStateController controllerObject)
    {
        // Checks run in order: asking for the current state is a no-op returning false; otherwise
        // no stateChanging round may be running, the caller must be the controller registered for
        // current-to-requested, and the caller must not be the thread delivering stateChanged.
        if (status == m_brokerState)
            return false;
        else if (m_informingListeners)
                throw new EAssertFailure("Cannot start a state transition to " + State[status] + " while the transition to " + State[m_brokerState] + " still in progress!");
        else if (controllerObject != m_controllers[m_brokerState][status])
            throw new EAssertFailure("Invalid controller performing state transition.");
        else if (Thread.currentThread() == m_currentStateContinuerThread)
            throw new EAssertFailure("Cannot change state from within a Status Listener");

        // record the new state and queue it for the state manager thread
        m_brokerState = status;
        // The state is committed before any listener hears of it; the manager thread delivers it
        // later, so this returns without waiting.
        m_stateChangeQueue.enqueue(new Integer(status),0);
        return true;
    }

    /**
     * Runs on the manager thread after all listeners got stateChanged; being synchronized, it
     * waits for any setState in progress on another thread.
     */
    private synchronized void informStatusControllers(int status)
    {
        Iterator iter = m_controllerList.iterator();
        while(iter.hasNext())
            ((IStateController)iter.next()).stateChangeComplete(status);
    }

    /**
     * Each controller receives the throwable stored by the failing listener, along with the state
     * that was being entered.
     */
    private void informStatusControllersOfFailure(Throwable t, int status)
    {
        Iterator iter = m_controllerList.iterator();
        while(iter.hasNext())
            ((IStateController)iter.next()).stateChangeFailed(t, status);
    }

    /**
     * The registrar hears the current state, then may drive startup to waiting or recovery,
     * recovery to recovery complete, and recovery complete to standalone.
     */
    private void initializeBrokerComponents() throws Exception
    {
        registerListener(AgentRegistrar.getAgentRegistrar());
        registerController(AgentRegistrar.getAgentRegistrar(), STARTUP, WAITING);
        registerController(AgentRegistrar.getAgentRegistrar(), STARTUP, RECOVERY);
        registerController(AgentRegistrar.getAgentRegistrar(), RECOVERY, RECOVERY_COMPLETE);
        registerController(AgentRegistrar.getAgentRegistrar(), RECOVERY_COMPLETE, STANDALONE);
    }

    public boolean isActive()
    {
        return isActive(m_brokerState);
    }

    public boolean isWaiting()
    {
        return (m_brokerState == WAITING);
    }

    public int getState()
    {
        return m_brokerState;
    }

    /**
     * Recovery states count as active along with the active and standalone states; waiting,
     * standby, startup and unknown do not.
     */
    public static boolean isActive(int state)
    {
		return state == ACTIVE ||
			   state == ACTIVE_SYNC ||
			   state == STANDALONE ||
			   state == RECOVERY ||
			   state == RECOVERY_COMPLETE;
	}

    /**
     * Is broker configured to be replicated
     * @return boolean
     */
    public static boolean isFaultTolerant()
    {
        return Config.REPLICATED;
    }

    /**
     * Only valid while a stateChanged round is running, and only from the listener being called on
     * that continuer thread.
     */
    public void waitForStatusChange(IStateListener sl) throws Throwable
    {
        m_bsmThread.waitForStateChange(sl);
    }

    /**
     * With wait, blocks until the manager thread ends, except when called on that thread, which
     * cannot join itself; without wait, sets m_kill and interrupts both threads so a transition in
     * progress is abandoned.
     */
    public void shutdown(boolean wait) throws InterruptedException
    {
        if (m_bsmThread != null)
        {
            m_bsmThread.shutdown();
            if (wait)
            {
                if (m_bsmThread != Thread.currentThread())
                    m_bsmThread.join();
            }
            else
            {
                // Holding the sync object ensures the continuer read here is the one most recently
                // published by changeState.
                synchronized (m_continuerThreadSyncObject)
                {
                    m_kill = true;
                    Thread currentThread = m_currentStateContinuerThread;
                    if (currentThread != null)
                        currentThread.interrupt();
                    m_bsmThread.interrupt();
                }
            }
        }
        m_bsmThread = null;
    }

    /**
     * Handles one queued state at a time, so the listener rounds of two transitions never overlap.
     */
    class BrokerStateManagerThread extends DebugThread
    {
        private Object m_stateChangeSyncObject = new Object();
        private LinkedList m_listenersChanged = new LinkedList();
        private Throwable m_throwable = null;
        private int m_localState = m_brokerState;

        BrokerStateManagerThread()
        {
            super("BrokerStateManagerThread");
        }

        public void threadMain()
        {
            try
            {
                while (!isShuttingDown())
                {
                    int newState = waitForStateChange();
                    m_throwable = null;
                    // m_throwable is reset for each transition and may be set by the stateChanging
                    // round or by a continuer thread; it selects which controller notice is sent.
                    changeState(newState);
                    if (m_throwable == null)
                        informStatusControllers(newState);
                    else
                        informStatusControllersOfFailure(m_throwable, newState);
                }
            }
            catch (InterruptedException e)
            {
                // An interrupt, as sent by shutdown, ends the loop; the interrupt flag is restored
                // on the way out.
                Thread.currentThread().interrupt();
            }
        }

        private int waitForStateChange() throws InterruptedException
        {
            return ((Integer)m_stateChangeQueue.dequeueWait()).intValue();
        }

        private void changeState(int newState) throws InterruptedException
        {
            m_informingListeners = true;
            // Listeners are walked over a copy, so a registration made during the round does not
            // disturb the iteration.
            LinkedList listeners = (LinkedList)m_eventListeners.clone();
            Iterator iter = listeners.iterator();
            setStateChanging(newState, iter);

            // A failure in any stateChanging call skips the stateChanged round; the controllers
            // then get the failure.
            if (m_throwable != null)
                return;
            m_informingListeners = false;

            // A fresh copy picks up listeners registered during the stateChanging round.
            listeners = (LinkedList)m_eventListeners.clone();
            synchronized (m_stateChangeSyncObject)
            {
                BrokerStateContinuerThread stateContinuerThread = new BrokerStateContinuerThread(null, newState, m_stateChangeSyncObject, listeners, 0);

                synchronized (m_continuerThreadSyncObject)
                {
                    m_currentStateContinuerThread = stateContinuerThread;
                }

                // The continuer is started while this thread holds the monitor, and it needs that
                // monitor to notify, so its notify cannot arrive before wait releases it.
                stateContinuerThread.start();

                m_stateChangeSyncObject.wait();
            }
            // Cleared so that waitForStatusChange in the next transition starts from an empty
            // record.
            m_listenersChanged.clear();
            m_currentStateContinuerThread = null;
        }

        /**
         * Stops at the first listener that throws; later listeners are not called.
         */
        private void setStateChanging(int state, Iterator iter)
        {
            try
            {
                while(iter.hasNext())
                    ((IStateListener)iter.next()).stateChanging(state);
            }
            catch (Throwable t)
            {
                m_throwable = t;
                return;
            }
        }

        public void waitForStateChange(IStateListener sl) throws Throwable
        {
            ((BrokerStateContinuerThread)m_currentStateContinuerThread).waitForStateChange(sl);
        }

        /**
         * Calls stateChanged on listeners from m_index onward; when m_stateListener is set, it
         * stops right after that listener, leaving m_index on it, and wakes whoever waits on its
         * notify object.
         */
        class BrokerStateContinuerThread extends DebugThread
        {
            private int m_state;
            private Object m_notifySyncObject;
            private Object m_waitSyncObject;
            private LinkedList m_listeners;
            private int m_index;
            private IStateListener m_stateListener = null;

            BrokerStateContinuerThread(IStateListener sl, int state, Object syncObject, LinkedList listeners, int index)
            {
                super("BrokerStateContinuerThread");
                m_state = state;
                m_notifySyncObject = syncObject;
                m_waitSyncObject = new Object();
                m_listeners = listeners;
                m_index = index;
                m_stateListener = sl;
            }

            public void threadMain()
            {
                try
                {
                    IStateListener sl;
                    int size = m_listeners.size();
                    // m_kill is checked before each listener, so a shutdown that does not wait
                    // stops after the listener in progress.
                    while (m_index < size && !m_kill)
                    {
                        sl = (IStateListener)m_listeners.get(m_index);
                        sl.stateChanged(m_state);
                        // Recorded only after stateChanged returns, so a listener still running is
                        // not yet counted as changed.
                        m_listenersChanged.add(sl);

                        if (sl == m_stateListener)
                            synchronized(m_notifySyncObject)
                            {
                                m_notifySyncObject.notify();
                                return;
                            }
                        m_index++;
                    }
                    synchronized(m_notifySyncObject)
                    {
                        m_notifySyncObject.notify();
                    }
                }
                catch (Throwable t)
                {
                    // A throwing listener ends the round; the throwable is stored for the manager
                    // thread and any waiting caller, and the waiter is still woken.
                    m_throwable = t;
                    synchronized (m_notifySyncObject)
                    {
                        m_notifySyncObject.notify();
                    }
                }
            }

            public void waitForStateChange(IStateListener sl) throws Throwable
            {
                if (Thread.currentThread() != this)
                    throw new EAssertFailure("Cannot wait for state change outside of current status listener");
                // Nothing to wait for when sl has already been called in this round.
                if (m_listenersChanged.contains(sl))
                    return;

                // The helper continues with the listeners after the caller's own, stopping once sl
                // has been called.
                BrokerStateContinuerThread t = new BrokerStateContinuerThread(sl, m_state, m_waitSyncObject, m_listeners, m_index + 1);
                synchronized(m_currentStateContinuerThread)
                {
                    m_currentStateContinuerThread = t;
                }
                synchronized(m_waitSyncObject)
                {
                    // Started under the monitor, as in changeState, so the helper's notify cannot
                    // come before wait.
                    t.start();
                    m_waitSyncObject.wait();
                    if (m_throwable != null)
                        throw m_throwable;
                }
                // Resume where the helper stopped. Example: this thread is at index 2 and waits
                // for the listener at 4; the helper calls 3 and 4 and stops at 4; when listener 2
                // returns, this thread records it and moves to 5, so 3 and 4 are not called twice.
                m_index = t.getIndex();
                synchronized(m_currentStateContinuerThread)
                {
                    // Delivery returns to this thread, so later setState and waitForStatusChange
                    // checks see it as the current continuer.
                    m_currentStateContinuerThread = this;
                }
            }

            private int getIndex()
            {
                return m_index;
            }
        }

    }
}
