package progress.message.ft;

import java.util.ArrayList;

import progress.message.broker.Broker;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugThread;

/**
 * A Subscription DynSyncer is used by the DynamicSyncManager as a thread that
 * waits for the subscriptions to be added and then has the DynamicSyncManager
 * replicate them to the standby. It must not be used by the standby.
 */
public class SubscriptionDynSyncer extends DebugThread {

    /* The dynamic sync manager that owns this syncer. */

    private DynamicSyncManager m_dsm;

    /*
     * The role of this broker: 1 is the active, 2 the standby.
     */

    private int m_role = -1;

    /**
     * Stays null until addSubscriptions is called; null is the "not yet given" signal that
     * doActiveSync waits on.
     */
    private ArrayList m_subscribes = null;
    
    /**
     * Guards m_subscribes and carries the wait and notify between the two threads.
     */
    private Object m_subMutex = new Object();

    /**
     * Constructor for the SubscriptionDynSyncer.
     * 
     * @param dsm
     *            is the dynamic sync manager that owns this syncer.
     * @param role
     *            is the role of this broker.
     */
    public SubscriptionDynSyncer(DynamicSyncManager dsm, int role) {
        super("SubscriptionDynSyncer");
        m_dsm = dsm;
        this.m_role = role;
        // Only role 2 is rejected; other values build a thread that does nothing but set the
        // status.
        if (m_role == 2)
            throw new EAssertFailure("SubscriptionDynSyncer shouldn't be used by the STANDBY during dynamic sync.");
    }

    /*
     * Hands over the subscriptions that need to be replicated and wakes up
     * the syncer thread.
     */
    void addSubscriptions(ArrayList subscriptions) {
        // Null is reserved for "not yet given", so an empty list must be passed to mean nothing to
        // replicate.
        if (subscriptions == null) {
            throw new EAssertFailure("Subscriptions added should never be null.  Instead when no subscriptions to replicate an empty ArrayList should be passed in");
        }
        synchronized (m_subMutex) {
            // set subscription here and wake up the thread to go sync it
            m_subscribes = subscriptions;
            // notify the dynamic sync thread that subscriptions are ready for
            // syncing.
            m_subMutex.notify();
        }
    }

    /**
     * This starts the thread which does the Active synchronization.
     */
    @Override
    public void threadMain() {

        try {

            if (DEBUG) {
                debug("SubcriptionDynSyncer running... m_role: " + m_role);
            }

            // Role 1 waits for the subscriptions and replicates them before the status is set.
            if (m_role == 1) {
                if (DEBUG) {
                    debug("get and send subscription info to be replicated on the standby");
                }
                doActiveSync();
            }
            else if (m_role == 2)
                throw new EAssertFailure("SubscriptionDynSyncer shouldn't be used by the STANDBY during dynamic sync.");

            if (DEBUG) {
                debug("SubcriptionDynSyncer exiting...");
            }

            // set the DynamicSync status on the dynSyncMgr
            m_dsm.setStatus(16);
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag; the status is not set on this path.
            Thread.currentThread().interrupt();
            return;
        }
        finally {
            if (DEBUG) {
                debug("Thread Exiting; Broker.exiting= " + Broker.exiting);
            }
        }
    }

    private void doActiveSync() throws InterruptedException {

        // wait until the subscriptions have been added
        synchronized (m_subMutex) {

            // The loop guards against spurious wakeups and against a notify that arrives before
            // this wait.
            while (m_subscribes == null) {
                // this wait will be satisfied when another thread calls
                // m_subMutex.notify()
                m_subMutex.wait();
            }

        }

        // replicate sub info to the standby
        m_dsm.replicateSubscriptions(m_subscribes);

    }

}
