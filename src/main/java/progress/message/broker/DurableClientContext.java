/*
 * Wraps a durable subscriber's client context and adds the bookkeeping that lets the subscription
 * be served through another broker. Three pointers (active, previous and restoring) record where
 * the client is attached now, which broker last owned it, and which broker still has messages to
 * replay. setCWADSActiveBroker and the notification handlers update these pointers and copy their
 * ids into the durable BrokerSubscription. When the active broker is remote, outgoing messages are
 * wrapped and queued to that broker's proxy context instead of being delivered here, and
 * guaranteed ones stay pending locally until acked. A freeze count and a proxy lock keep the
 * active pointer stable while that work runs. An inner tracker records messages and proxies in
 * doubt and can hold back the start of delivery until they resolve.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.client.EConnectFailure;
import progress.message.client.ENotConnected;
import progress.message.client.EConnectionNotResumable;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.util.ISizedEnumeration;
import progress.message.util.IndexedList;
import progress.message.util.Lock;
import progress.message.util.LongHashTable;
import progress.message.util.PriorityQueue;
import progress.message.util.server.LongHolder;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectFilter;
import progress.message.zclient.Label;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.xonce.MgramTrace;

/**
 * Class to assist in maintaining subscriptions for durable clients.
 */
public class DurableClientContext extends BaseClientContextWrapper implements IProxyingHandle
{
    /**
     * Cached by getDurableManager on first use; never reset afterwards.
     */
    private DurableManager m_manager;
    /**
     * Previous broker: the context last recorded as owner of the subscription. It becomes this
     * context's delegator when the client connects locally, and it is mirrored into the
     * subscription as the previous broker CID, with -1 meaning none.
     */
    private IClientContext m_CWADSPreviousBroker = null;
    /**
     * Active broker: the delegator itself when locally connected, a proxy context when connected
     * through another broker, or null when disconnected. isLocallyConnected and
     * isRemotelyConnected both derive from this pointer alone.
     */
    private IClientContext m_CWADSActiveBroker = null;
    /**
     * Restoring broker: a context that still has messages to replay before strict ordering allows
     * delivery to continue. It is mirrored into the subscription as the restore-to CID, with -1
     * meaning none, and waitForRemoteRestoreDone blocks while it is set.
     */
    private IClientContext m_CWADSRestoringBroker = null;
    /**
     * Ids (boxed as Long) of neighbor proxy clients whose restore has completed. prepareToSend
     * drops untargeted, non-system messages from any neighbor that is not in this set, and
     * removeLiveInboundProxy notifies waiters when the set empties.
     */
    private HashSet m_liveInboundProxies;
    /**
     * Ids of inbound proxies that have started delivery. For strict-order subscriptions,
     * initialRemoteRestoreComplete waits on this set until it is empty, and
     * removeStartedInboundProxy wakes it.
     */
    private HashSet m_startedInboundProxies;
    /**
     * Assigned by setRegistered from the durable manager. It receives the message count and size
     * increments from send and the decrements from handleNormalAck, unless the context is a group
     * member.
     */
    private DurableCCTracker m_tracker;
    /**
     * Guards every read-then-set of m_sendingLive, so that only one of trySwitchLive and
     * notifyProxyRestoreComplete sends the first-message notification, and stopDelivery resets the
     * flag once.
     */
    private Object m_dispatchSwitchLock = new Object();
    /**
     * Exclusive lock taken by lockProxy. freezeProxy and unfreezeProxy hold it only briefly to
     * change the freeze count, and its Java monitor is used separately for the count's
     * wait/notify.
     */
    private Lock m_proxyLock;
    /**
     * Per-thread freeze counts, created only when DEBUG_UNEXPECTED is set. Every access is guarded
     * by that flag; the map serves only to name lock holders in the long-wait message.
     */
    private final HashMap m_proxyFreezeHolders;
    /**
     * Number of outstanding freezes across all threads. It is changed only inside the monitor of
     * m_proxyLock, and setCWADSActiveBroker waits until it reaches zero.
     */
    private int m_proxyFreezeCount;
    // The last remote in doubt subscribe operation we've seen
    private SubscribeEvt m_lastSubscribeEvt;
    /**
     * Ids of proxies currently being disconnected. preDisconnect and waitToStartFinalRestore wait
     * until the set is empty, and removeDisconnectingProxy notifies them when it empties.
     */
    private HashSet m_disconnectingProxies = new HashSet();
    /**
     * Set when startDelivery postpones the restore because of doubt. checkDeferredStartDelivery
     * clears it and starts the deferred restore once no in-doubt messages or proxies remain. It is
     * read and written under the tracker's monitor.
     */
    private boolean m_restoreDeferred = false;
    /**
     * Marks a deferral caused by messages still in doubt at a proxy, as opposed to only whole
     * proxies being in doubt. While it is set, startDelivery returns early without touching the
     * delegate.
     */
    private boolean m_restoreDeferredForProxyAcks = false;
    /**
     * True once a first-message notification has gone to the active broker, meaning live traffic
     * is being redirected to it. stopDelivery resets it and sends a last-message notification in
     * its place.
     */
    private boolean m_sendingLive = false;
    /**
     * Read and cleared in one step by finalRemoteRestoreComplete, so a true value is reported to
     * exactly one completion.
     */
    private boolean m_disconnectAfterFinalRemoteRestore = false;
    /**
     * Created only when Config.ENABLE_INTERBROKER is true; the methods that use it return early
     * when that flag is off.
     */
    private InDoubtProxyMessageTracker m_inDoubtProxyTracker;
    private IActivityMonitorHandle m_activityTracker;
    /**
     * The registry-update owner thread, its reentry count and the mutex guarding both together
     * form a reentrant claim. beginRegistryUpdate and endRegistryUpdate change the claim, and
     * okToUnregister refuses while the count is above zero.
     */
    private Thread m_regUpdateThread = null;
    private final Object m_registryUpdateMutex = new Object();
    private int m_regUpdateCount = 0;
    /**
     * The durable subscription whose previous and restore-to broker ids are kept in step with the
     * CWADS pointers. A null value skips all such updates and makes startDelivery fail.
     */
    private BrokerSubscription m_durableSubscription = null;
    /**
     * Monitor used by waitForRemoteRestoreDone to wait for handleRemoteRestoreDone to clear the
     * restoring broker.
     */
    private Object m_rrdWaitLock;
    /**
     * Set while waitForRestoreSpace blocks on a full queue, and cleared in finally blocks. The
     * activity tracker reads it through isWaitingForRestoreSpace.
     */
    private boolean m_waitingForRestoreSpace = false;
    /**
     * Debug switches fixed at construction from flag bits 32, 64 and 8192.
     */
    private final boolean DEBUG0;
    private final boolean DEBUG1;
    private final boolean DEBUG_UNEXPECTED;

    /**
     * Construct a new client context wrapper for a durable client.
     *
     * @param delegate The delegate CC instance to wrap.
     */
    DurableClientContext(IClientContext delegate,  IClientContextWrapper delegator)
    {
        // The delegate receives most calls unchanged; m_delegator is passed to managers and peers
        // as this client's identity.
        super(delegate, delegator);
        debugName("DurableClientContext");
        DEBUG0 = checkDebugFlags(32);
        DEBUG1 = checkDebugFlags(64);
        m_liveInboundProxies = new HashSet();
        m_startedInboundProxies = new HashSet();
        m_proxyLock = new Lock();
        m_activityTracker = new ActivityTracker();
        if (Config.ENABLE_INTERBROKER)
            m_inDoubtProxyTracker = new InDoubtProxyMessageTracker();
        m_rrdWaitLock = new Object();
        // The freeze-holder map depends on this flag, so DEBUG_UNEXPECTED must be set before the
        // map is chosen.
        DEBUG_UNEXPECTED = super.checkDebugFlags(8192);
        if (DEBUG_UNEXPECTED)
            m_proxyFreezeHolders = new HashMap();
        else
            m_proxyFreezeHolders = null;
    }

    /**
     * Unregisters this CC from the durable manager and marks the delegate
     * unregistered.
     */
    public void setUnregistered()
    {
        // The manager is given the delegator rather than this wrapper, as in setRegistered, so
        // register and unregister see the same object.
        getDurableManager().unregister(getDelegator());
        m_delegate.setUnregistered();
    }

    /**
     * Registers this CC with the durable manager and marks the delegate
     * registered.
     */
    public void setRegistered()
    {
        // The tracker returned here is the one getDurableCCTracker hands out for non-group
        // members. It must be set before send or handleNormalAck touches it.
        m_tracker = getDurableManager().register(getDelegator());
        m_delegate.setRegistered();
    }

    /**
     * Retrieves the durable manager instance associated with this CC.
     *
     * @return a DurableManager instance.
     */
    private DurableManager getDurableManager()
    {
        // Lazily cached without synchronization; a concurrent first call at worst repeats the
        // lookup.
        if (m_manager == null)
            m_manager = AgentRegistrar.getAgentRegistrar().getDurableManager();
        return m_manager;
    }

    /**
     * All client contexts wrapped with this wrapper are durable.
     *
     * @return always returns true.
     */
    public final boolean isDurable()
    {
        return true;
    }


    /**
     * Send message directly on this CC instead of waiting on the out queue.
     *
     * @param m Message to be sent directly.
     */
    public void sendThrough(IMgram m)
    {
        // Freezing holds back setCWADSActiveBroker, which waits for the freeze count to reach
        // zero, so the remote check and the send see the same active pointer. The early return
        // still unfreezes in the finally.
        try {
            m_delegator.getProxyingHandle().freezeProxy();
            if (isRemotelyConnected())
            {
                // CWADS: If we're remotely connected, we don't want
                // to send serverside messages to the client.
                if (DEBUG)
                    debug("Discarding message sent through to remotely connected durable: " + MgramTrace.diagnosticString("DurableClientContext", null, m));
                return;
            }
            m_delegate.sendThrough(m);
        } finally {
            m_delegator.getProxyingHandle().unfreezeProxy();
        }
    }

    /**
     * Sends a message on this CC's outbound queue.
     *
     * Persistent, non-discardable pub/sub messages that were not restored
     * from the database are added to the durable limit tracking counters.
     *
     * @param mg Message to send (may be discardable or non-discardable)
     * @param opts Label to be tagged onto msg, (lease bits etc..)
     * @return the result of the delegate's send
     */
    public int send(IMgram mg, Label opts, PublishLimiter pubLimiter)
    {
        // Messages without a broker handle count as not from the database.
        boolean fromDb = false;
        if (mg.getBrokerHandle() != null) {
            fromDb = mg.getBrokerHandle().isFromDB();
        }
        // Only persistent, non-discardable pub/sub messages that did not come from the database
        // are counted. handleNormalAck removes exactly the same messages with the same count and
        // size, keeping the durable tracker balanced.
        if (mg.isPubSub() && !mg.isDiscardable() && opts.isPersistent() && !fromDb )
        {
            int count;
            int size;
            // Type 27 messages carry a batch handle and are counted per contained message. For
            // example, a batch of 5 adds count 5 and the batch's durable serialized length, while
            // a single message adds count 1 and its tracked size.
            if (mg.getType() == 27)
            {
                count = mg.getBatchHandle().getBatchSize();
                size = mg.getBatchHandle().getDurableBatchSerializedLength();
            }
            else
            {
                count = 1;
                size = mg.getBrokerHandle().getTrackedSize();
            }
            getDurableCCTracker().messageAdded(count, size);
        }
        // Counting happens before the delegate sends, so the tracker already includes the message
        // if the send leads to an ack.
        return m_delegate.send(mg, opts, pubLimiter);
    }

    /**
     * Sets the currently active remote broker for this client.
     *
     * @param newActiveBrokerCC the proxy client that is now responsible for
     * maintaining the subscription.
     */
    public void setCWADSActiveBroker(IClientContext newActiveBrokerCC, boolean SMOtoNonSMODowngrade)
    {
        // States above 2 are only reported as a warning; the pointer change still proceeds.
        if (DEBUG_UNEXPECTED && m_delegate.getState() > 2)
        {
            Throwable t = new EAssertFailure("Unexpected attempt to change active location of durable" + getUid() + "/" + getAppid() + " to " + newActiveBrokerCC + " while in state: " + m_delegate.getState());
            BrokerComponent.logMessage(t, BrokerComponent.getLevelWarning());
        }

        // Blocks until every freeze is released. It releases and reacquires m_proxyLock while
        // waiting, so callers hold the proxy lock, as resumePreempted and disconnect do.
        waitForProxyUnfreeze();

        // Snapshots of the three pointers drive the case analysis below, while the fields are
        // overwritten as the cases decide.
        IClientContext oldActiveBrokerCC = m_CWADSActiveBroker;
        IClientContext oldPreviousBrokerCC = m_CWADSPreviousBroker;
        IClientContext oldRestoringBrokerCC = m_CWADSRestoringBroker;
        BrokerSubscription bs = getDurableBrokerSubscription();
        // Without a subscription, strict message order is taken as off.
        boolean isSMO = false;
        if (bs != null)
            isSMO = bs.getDurableStrictMessageOrder();

        if (DEBUG0)
            debug("setCWADSActiveBroker for " +
              "\n newActiveBrokerCC is " + getBrokerFromCC(newActiveBrokerCC) +
              "\n oldActiveBrokerCC is " + getBrokerFromCC(oldActiveBrokerCC) +
              "\n oldPreviousBrokerCC is " + getBrokerFromCC(oldPreviousBrokerCC) +
              "\n oldRestoringBrokerCC is " + getBrokerFromCC(oldRestoringBrokerCC) +
              "\n bs = " + bs);

        // A non-null argument is a connect. A null argument is a disconnect: it is treated as
        // remote when the current active pointer is another broker, and as local otherwise,
        // including when the pointer is already null.
        if (newActiveBrokerCC != null)
        {
            if (oldActiveBrokerCC != null)
            {
                // A different context already active is left in place and the call is ignored. The
                // same context is ignored too, unless an SMO-to-non-SMO downgrade asks for the
                // cases below to be reapplied.
                if (newActiveBrokerCC.getId() != oldActiveBrokerCC.getId())
                {   // Does not make sense to setCWADSActiveBroker to a different client if we already were connected as far as cwads is concerned
                    if (DEBUG1)
                        debug("oldActiveBrokerCC: " + getBrokerFromCC(oldActiveBrokerCC) + " not equal to newActiveBrokerCC: " + getBrokerFromCC(newActiveBrokerCC));
                    return;
                }
                else if (SMOtoNonSMODowngrade == false)
                {
                    if (DEBUG0)
                        debug("No active broker change in setCWADSActiveBroker");
                    return;
                }
                else
                {
                    if (DEBUG0)
                        debug("We're already connected as far as cwads is concerned, but there's been a local SMOtoNonSMODowngrade so we reassert setCWADSActiveBroker for newActiveBrokerCC: " + newActiveBrokerCC);
                }
            }
            // A local connect is one whose active context is this client's own delegator; any
            // other context is a proxy on a remote broker.
            if (newActiveBrokerCC.getId() == m_delegator.getId())
            {   // locally connected
                // ConCase 1: with no previous broker, this context becomes both active and
                // previous, and any restoring pointer is dropped.
                if (oldPreviousBrokerCC == null)
                {
                    if (DEBUG1)
                        debug("ConCase 1: Locally connecting, no previous, and smo/non-SMO setting doesn't matter. bs.getDurableStrictMessageOrder() = " + isSMO);
                    m_CWADSActiveBroker = newActiveBrokerCC;
                    m_CWADSPreviousBroker = newActiveBrokerCC;
                    m_CWADSRestoringBroker = null;
                }
                else if (oldPreviousBrokerCC.getId() == m_delegator.getId())
                {   // we are the previous broker
                    // This context is already the previous broker. With no restore running,
                    // previous and active simply both point here.
                    if (oldRestoringBrokerCC == null)
                    {
                        if (DEBUG1)
                            debug("ConCase 2: Locally connecting, I'm the previous, no ongoing restore. Treat smo/non-smo the same as non-SMO bs.getDurableStrictMessageOrder() = " + isSMO);
                        m_CWADSActiveBroker = newActiveBrokerCC;
                        m_CWADSPreviousBroker = newActiveBrokerCC;
                    }
                    else if (isSMO)
                    {
                        // ConCase 3 keeps the ongoing restoring broker, so strict ordering still
                        // waits for its replay to finish.
                        m_CWADSActiveBroker = newActiveBrokerCC;
                        m_CWADSPreviousBroker = newActiveBrokerCC;
                        if (DEBUG1)
                            debug("ConCase 3: Locally connecting, I'm the previous, ongoing restore. bs.getDurableStrictMessageOrder() = " + isSMO);
                    }
                    else
                    {
                        if (DEBUG1)
                            debug("ConCase 4: Locally connecting, I'm the previous, ongoing restore and no i'm downgrading from smo to non-smo. bs.getDurableStrictMessageOrder() = " + isSMO);
                        // ConCase 4 drops the restoring broker because non-SMO delivery does not
                        // wait for the old replay.
                        m_CWADSActiveBroker = newActiveBrokerCC;
                        m_CWADSPreviousBroker = newActiveBrokerCC;
                        m_CWADSRestoringBroker = null;
                    }
                }
                else if (oldRestoringBrokerCC == null)
                {   // if smo and not previous, the previous broker becomes the restoring broker
                    // if non-smo, just set broker values
                    if (isSMO)
                    {
                        if (DEBUG1)
                            debug("ConCase 5: Locally connecting, I'm NOT the previous, and SMO set and no ongoing restore");
                        // ConCase 5 example: the previous broker is B, the subscription is SMO and
                        // nothing is restoring. Afterwards active and previous are local and
                        // restoring is B, so B's remaining messages must be replayed before
                        // ordered delivery resumes.
                        m_CWADSRestoringBroker = m_CWADSPreviousBroker;
                        m_CWADSActiveBroker = newActiveBrokerCC;
                        m_CWADSPreviousBroker = newActiveBrokerCC;
                    }
                    else
                    {   // its a downgrade, or simply non-smo so treat connecting the same
                        if (DEBUG1)
                            debug("ConCase 6: Locally connecting, I'm NOT the previous, and non-SMO set and no ongoing restore");
                        // ConCase 6: without SMO there is nothing to wait for, so only active and
                        // previous move here.
                        m_CWADSActiveBroker = newActiveBrokerCC;
                        m_CWADSPreviousBroker = newActiveBrokerCC;
                    }
                }
                else
                {   // not the previous broker and a restore is ongoing
                    if (isSMO)
                    {
                        if (DEBUG0)
                            debug("ConCase 7: Locally connecting, I'm NOT the previous,  SMO set, and there is an ongoing restore. oldRestoringBrokerCC: " + getBrokerFromCC(oldRestoringBrokerCC));
                        // ConCase 7 leaves previous and restoring as they were, so the restore
                        // already under way continues to completion.
                        m_CWADSActiveBroker = newActiveBrokerCC;
                    }
                    else
                    {
                        if (DEBUG0)
                            debug("ConCase 8: Locally connecting, I'm NOT the previous,  non-SMO set, and there is an ongoing restore. oldRestoringBrokerCC: " + getBrokerFromCC(oldRestoringBrokerCC) + " will be aborted so we can proceed with non-SMO.");
                        // ConCase 8 abandons the ongoing restore and makes this context both
                        // active and previous.
                        m_CWADSActiveBroker = newActiveBrokerCC;
                        m_CWADSPreviousBroker = newActiveBrokerCC;
                        m_CWADSRestoringBroker = null;
                    }
                }
                // all 8 cases: have to notify related brokers of our new location
                s_reg.getCWADSMsgHandler().sendCWADSUpdate(m_delegator);
            }
            else
            {   // remotely connected: don't change anything but active broker pointer
                // When a remote broker becomes active, the previous and restoring pointers stay as
                // they were; that broker is responsible for announcing its own location.
                m_CWADSActiveBroker = newActiveBrokerCC;
                if (DEBUG0)
                {
                    debug("Set CWADS Active Broker to " + getBrokerFromCC(m_CWADSActiveBroker) + " used to be: " + getBrokerFromCC(oldActiveBrokerCC));
                }
            }
        }
        else if (isRemotelyConnected())
        {   // Disconnecting a remotely connected subscription
            // Clearing only the active pointer keeps the previous broker known for the next
            // connect.
            m_CWADSActiveBroker = null;
            if (DEBUG1)
            {
                debug("Remotely disconnecting " +
                  " m_CWADSPreviousBroker: " + getBrokerFromCC(m_CWADSPreviousBroker));
            }
        }
        else
        {   // must be a local disconnect: set active broker to passed in broker and leave previous alone
            // The argument is null in this branch, so the active pointer is cleared.
            m_CWADSActiveBroker = newActiveBrokerCC;
            // On a downgrade from SMO to non-SMO, drop the restoring broker
            if (SMOtoNonSMODowngrade)
                m_CWADSRestoringBroker = null;
            if (DEBUG1)
            {
                debug("Locally disconnecting " +
                      "m_CWADSActiveBroker= " + getBrokerFromCC(m_CWADSActiveBroker) +
                  "\n m_CWADSPreviousBroker: " + getBrokerFromCC(m_CWADSPreviousBroker));
            }
        }

        // Whatever branch ran, the subscription's previous and restore-to ids are rewritten from
        // the current fields, with -1 for null.
        if (bs != null)
        {
            if (m_CWADSPreviousBroker != null)
                bs.setPreviousBrokerCID(m_CWADSPreviousBroker.getId());
            else
                bs.setPreviousBrokerCID(-1L);
            if (m_CWADSRestoringBroker != null)
                bs.setRestoreToBrokerCID(m_CWADSRestoringBroker.getId());
            else
                bs.setRestoreToBrokerCID(-1L);
        }
    }

    /**
     * Waits for all unacknowledged messages forwarded to the proxy to be
     * acknowledged.
     *
     */
    public void waitForProxyAcks() throws InterruptedException
    {
        // Without the interbroker hook there is no proxy and nothing to wait for.
        if (!InterbrokerHook.isSet())
            return;
        try
        {
            // The freeze keeps m_CWADSActiveBroker fixed during the loop, which dereferences it on
            // every pass.
            m_delegator.getProxyingHandle().freezeProxy();
            if (isRemotelyConnected())
            {
                if (DEBUG0)
                    debug("waitForProxyAcks Remotely connected!!! ");
                // The loop ends when the active proxy starts disconnecting, reaches state 0, or
                // the delegator's out queue has no pending messages. Each wait relies on another
                // thread notifying the delegator's sync object.
                while (!m_CWADSActiveBroker.isDisconnecting() &&
                       m_CWADSActiveBroker.getState() != 0)
                {
                    synchronized(m_delegator.getSyncObj())
                    {
                        if (m_delegator.getOutQueue().countPending () <= 0)
                            return;
                        m_delegator.getSyncObj().wait();
                    }
                }
            }
        } finally {
            m_delegator.getProxyingHandle().unfreezeProxy();
        }
    }

    /**
     * Removes all unacknowledged forwarded messages from the out queue
     * and places them back into the pending ack queue.
     */
    public void saveUnsentProxyMessages()
    {
        // Only remote connections have forwarded messages sitting on a proxy's queue, so other
        // cases return at once.
        if (!InterbrokerHook.isSet())
            return;
        try
        {
            m_delegator.getProxyingHandle().freezeProxy();
            if (isRemotelyConnected())
            {
                if (DEBUG1)
                    debug("saveUnsectProxyMessages ... Remotely connected!!! ");
                Iterator unsentForwards = null;
                // The forwarded copies for this client are removed under the active broker's lock.
                // That lock is released before the delegator's lock is taken, so the two locks are
                // never held together here.
                synchronized(m_CWADSActiveBroker.getSyncObj()) {
                    unsentForwards = m_CWADSActiveBroker.getOutQueue().
                        removeForwardedMsgs(m_delegator.getId());
                }
                LinkedList unsentGuars = null;
                synchronized(m_delegator.getSyncObj()) {
                    // Unsent guaranteed messages are put back into the local pending state; the
                    // messages it returns are then handed to saveMgram.
                    unsentGuars = m_delegator.getOutQueue().saveUnsentGuarsInPending(unsentForwards);
                }

                if (unsentGuars != null)
                {
                    Iterator unsent = unsentGuars.iterator();
                    while (unsent.hasNext())
                    {
                        IMgram m = (IMgram)unsent.next();
                        // A message's successor flag is passed as the redelivery flag, and the
                        // message is not marked in doubt.
                        saveMgram(m, m.isSuccessor(), false);
                    }
                }
            }
        } finally {
            m_delegator.getProxyingHandle().unfreezeProxy();
        }
    }

    /**
     * Group members return the message to their group for redistribution. Other clients notify the
     * save and persist it, except messages that were restored from the database.
     */
    private void saveMgram(IMgram m, boolean jms_redelivery, boolean inDoubt)
    {
        if (m_delegator.isGroupSubscriptionMember())
            getGroupSubscriptionCC().processGroupMemberMgram(m, null,
                    m_delegator, jms_redelivery, inDoubt, true);
        else if (!m.getBrokerHandle().isFromDB()){
            // Notify of the save before handing the message to the saver
            m_delegator.notifySave(m, true);
            s_reg.getMsgSaver().save(m, m_delegator, jms_redelivery, inDoubt, true);
        }
    }

    /**
     * Null when disconnected; equals the delegator when locally connected.
     */
    public IClientContext getCWADSActiveBroker()
    {
        return m_CWADSActiveBroker;
    }

    /**
     * The message count and size are decremented for the same messages that send() counted, and
     * the delegate then finishes the ack.
     */
    public final void handleNormalAck(long tracking, boolean txnCommit, IMgram ack, IMgram ackedMgram)
    {
        // Subject acks, point-to-point and discardable messages and messages restored from the
        // database are not counted. This mirrors the increment in send().
        if (ackedMgram != null && ackedMgram.isPubSub() && ! ackedMgram.isDiscardable() &&
                ! ackedMgram.getBrokerHandle().isFromDB() && (
                ack == null || ! ack.getAckHandle().isSubjectAck()))
        {
            // Example: acking a type 27 batch of 3 removes count 3 and its durable batch length; a
            // single message removes count 1 and its tracked size.
            int count = 1;
            int size = 0;
            if (ackedMgram.getType() == 27)
            {
                count = ackedMgram.getBatchHandle().getBatchSize();
                size = ackedMgram.getBatchHandle().getDurableBatchSerializedLength();
            }
            else
            {
                count = 1;
                size = ackedMgram.getBrokerHandle().getTrackedSize();
            }

            getDurableCCTracker().messageRemoved(count, size);
        }

        m_delegate.handleNormalAck(tracking, txnCommit, ack, ackedMgram);
    }

    public IMgram removeMsgPendingAck(long tracking)
    {
        // Acked messages also leave the in-doubt tracker, which can lift a deferred start of
        // delivery.
        IMgram ret = m_delegate.removeMsgPendingAck(tracking);
        removeInDoubtProxyMessage(tracking);
        return ret;
    }

    public final void removeInDoubtProxyMessage(long tracking)
    {
        // The in-doubt tracker exists only with interbroker support, so without it there is
        // nothing to remove.
        if (!Config.ENABLE_INTERBROKER)
            return;
        boolean checkStartRestore = false;
        boolean updateProxyDoubtStatus = false;
        // If this is not a proxied message, check to see if it
        // is in doubt, and if the broker acknowledged it, notify the
        // tracker that it no longer is in doubt.  Check to
        // see if this message was the last one we were waiting on.
        synchronized(m_inDoubtProxyTracker)
        {
            // removeMessage returns true only when this was the last in-doubt message of its
            // proxy. That is when the registry's doubt status changes, and when, if no proxy has
            // messages left, a deferred delivery may start.
            updateProxyDoubtStatus = m_inDoubtProxyTracker.removeMessage(tracking);
            if (updateProxyDoubtStatus && ! m_inDoubtProxyTracker.hasInDoubtMessages())
                checkStartRestore = true;
        }
        if (updateProxyDoubtStatus)
        {
            // The registry status is rewritten under the delegator lock, outside the tracker's
            // monitor.
            m_delegator.lock();
            try {
                setProxyDoubtStatus();
            } finally {
                m_delegator.unlock();
            }
        }
        if (checkStartRestore)
            checkDeferredStartDelivery();
    }


    /**
     * Handles a broker announcing that it is now the previous broker for this subscription. The
     * pointers change under the exclusive proxy lock, so no freezer sees a half-updated state.
     */
    public void handleNewPreviousBrokerNotification(long senderID) throws InterruptedException
    {
        if (DEBUG0)
            debug("handleNewPreviousBrokerNotification entering from:" + getBrokerFromCC(senderID) + " previous: " + getBrokerFromCC(m_CWADSPreviousBroker));

        m_delegator.getProxyingHandle().lockProxy();

        IClientContext newPreviousBrokerCC = null;
        try
        {
            try
            {
                // An unregistered sender is logged and the notification is dropped.
                newPreviousBrokerCC = AgentRegistrar.getAgentRegistrar().getClient(senderID);
            }
            catch(EClientNotRegistered ecnr)
            {
                // The sender is no longer registered, so just log and move on.
                BrokerComponent.getComponentContext().logMessage(ecnr, 2);
                return;
            }

            // Only a notification from the current previous broker, or one arriving when no
            // previous broker is known, is acted on.
            if (m_CWADSPreviousBroker == null || m_CWADSPreviousBroker.getId() == senderID)
            {
                // If locally connected, this context becomes previous and the sender becomes
                // restoring. Otherwise previous is left as it is and restoring is cleared.
                // Example: previous is the sender B and the client is local, so afterwards
                // previous is local and restoring is B.
                m_CWADSRestoringBroker = null;
                if (isLocallyConnected())
                {
                    m_CWADSPreviousBroker = m_delegator;
                    m_CWADSRestoringBroker = newPreviousBrokerCC;
                }
                long previousId = (m_CWADSPreviousBroker != null) ? m_CWADSPreviousBroker.getId() : -1L;
                long restoringId = (m_CWADSRestoringBroker != null) ? m_CWADSRestoringBroker.getId() : -1L;
                // The new pointers are recorded in an SMO update event and in the subscription,
                // and the event is written to the log.
                DurableSMOUpdateEvt evt = new DurableSMOUpdateEvt(m_delegator.getId(), previousId, restoringId);
                BrokerSubscription bs = getDurableBrokerSubscription();
                if (bs != null)
                {
                    bs.setPreviousBrokerCID(previousId);
                    bs.setRestoreToBrokerCID(restoringId);
                }
                s_reg.getAgentRegistrar().logDurableSubscriptionSMOUpdate(true, m_delegator, evt);

                // Only a locally connected subscription announces its new location to neighbors.
                if (isLocallyConnected())
                {
                    s_reg.getCWADSMsgHandler().sendCWADSUpdate(m_delegator);
                }
            }
            else
            {
                if (DEBUG0)
                    debug("Ignoring new previous broker notification from: " + getBrokerFromCC(newPreviousBrokerCC) + " because it is not our previous");
            }
        }
        finally
        {
            m_delegator.getProxyingHandle().unlockProxy();
        }

    }

    public void handleRemoteRestoreDone() throws InterruptedException
    {
        if (DEBUG0) debug("handleRemoteRestoreDone called");
        boolean logDurableSMOUpdateEvt = false;
        // For SMO subscriptions, a finished remote restore clears the restoring pointer and wakes
        // waitForRemoteRestoreDone. The event is logged after the sync block is left.
        synchronized(m_delegator.getSyncObj())
        {
            BrokerSubscription bs = getDurableBrokerSubscription();
            if (bs != null && bs.getDurableStrictMessageOrder())
            {
                // Sent for every SMO subscription, whether or not a restoring broker is recorded.
                s_reg.getCWADSMsgHandler().sendNewPreviousBrokerNotification(m_delegator);
                if (m_CWADSRestoringBroker != null)
                {   // The remote restore is done, clear the restoring broker
                    logDurableSMOUpdateEvt = true;
                    IClientContext restoring = m_CWADSRestoringBroker;
                    // Goes through the delegator's setter so that the subscription's restore-to id
                    // is cleared as well.
                    m_delegator.setCWADSRestoringBroker(null);

                    synchronized(m_rrdWaitLock)
                    {
                        // This wakes a thread blocked in waitForRemoteRestoreDone. That rechecks
                        // the restoring broker under this lock, so a wake sent before the waiter
                        // arrives is not lost.
                        m_rrdWaitLock.notify();
                        if (DEBUG1)
                            debug("Notifying m_rrdWaitLock handleRemoteRestoreDone()");
                    }
                    // Only a locally connected subscription broadcasts its updated state to
                    // neighbors.
                    if (isLocallyConnected())
                    {
                        if (DEBUG1)
                            debug("handleRemoteRestoreDone: m_CWADSRestoringBroker = " + getBrokerFromCC(restoring) + "  need to send to all neighbors a CWADS_UPDATE now.");

                        s_reg.getCWADSMsgHandler().sendCWADSUpdate(m_delegator);
                    }
                    else
                        if (DEBUG1)
                            debug("handleRemoteRestoreDone: skipping  m_CWADSRestoringBroker = " + getBrokerFromCC(restoring) + " need to send to all neighbors except restoring the CWADS_UPDATE now.");
                }
            }
        }
        // The logged event has the current previous broker and -1 as the restoring id, matching
        // the cleared pointer.
        if (logDurableSMOUpdateEvt)
        {
            DurableSMOUpdateEvt evt = new DurableSMOUpdateEvt(m_delegator.getId(), m_delegator.getCWADSPreviousBroker().getId(), -1L);
            s_reg.getAgentRegistrar().logDurableSubscriptionSMOUpdate(true, m_delegator, evt);
        }
    }

    public void cancelMsgRestore()
    {
        // Make sure and cancel deferred remote restores
        s_reg.getRemoteRestoreManager().cancelRemoteRestore(m_delegator);
        // Any remote restore queued for this client has already been cancelled above.
        m_delegate.cancelMsgRestore();
    }

    public boolean redirectToProxy()
    {
        // True between the first-message and the last-message notifications sent to the active
        // broker.
        return m_sendingLive;
    }

    public boolean startDelivery(Envelope req)
    {
        if (DEBUG1)
            debug("start delivery called.");
        // Without a subscription, any remote restore is cancelled and delivery is refused.
        BrokerSubscription bs = getDurableBrokerSubscription();

        if (bs == null)
        {
            s_reg.getRemoteRestoreManager().cancelRemoteRestore(m_delegator);
            return false;
        }

        // A non-SMO subscription that is locally connected tells all neighbors to start delivery.
        if (InterbrokerHook.isSet() && !bs.getDurableStrictMessageOrder() && isLocallyConnected()){
            if (DEBUG0)
                debug(" non-SMO and locally connected so must propagate CWADS_STARTDELIVERY to everyone.");
            AgentRegistrar.getAgentRegistrar().getCWADSMsgHandler().sendCWADSStartDelivery(this);
        }

        try
        {
            // Waits until the latest subscribe event has been flushed while remotely connected. An
            // interrupt ends the remote restore and reports failure.
            flushProxyDoubtStatus();
        }
        catch(InterruptedException ie)
        {
            s_reg.getRemoteRestoreManager().remoteRestoreDone(m_delegator);
            return false;
        }

        // Non-SMO subscriptions may start live delivery without restoring while doubt is
        // outstanding. Unresolved in-doubt messages defer everything and set the ack deferral
        // flag, and this method then returns true without calling the delegate.
        if (InterbrokerHook.isSet() && !bs.getDurableStrictMessageOrder())
        {
            synchronized(m_inDoubtProxyTracker)
            {
                if (!m_inDoubtProxyTracker.okToStartDelivery()){
                    m_restoreDeferred = true;
                    m_restoreDeferredForProxyAcks = true;
                }
                if (m_restoreDeferredForProxyAcks)
                {
                    s_reg.getRemoteRestoreManager().remoteRestoreDone(m_delegator);
                    return true;
                }
                else if (m_inDoubtProxyTracker.hasInDoubtProxies())
                {
                    m_restoreDeferred = true;
                    trySwitchLive(new IStateSwitcher()
                    {
                        public void doStateChangeOp(Object arg)
                        {
                            synchronized(m_delegate.getSyncObj())
                            {
                                m_delegate.setState(8);
                                m_delegate.getSyncObj().notifyAll();
                            }
                        }
                    }, null);
                    s_reg.getRemoteRestoreManager().remoteRestoreDone(m_delegator);
                    return true;
                }
            }
        }
        // With no doubt outstanding, the delegate starts delivery normally.
        return m_delegate.startDelivery(req);
    }

    public void stopDelivery()
    {
        // Clears any deferred restore and cancels queued remote restores before stopping. When
        // remote, it also ends live forwarding to the proxy.
        if (InterbrokerHook.isSet())
        {
            try
            {
                synchronized(m_inDoubtProxyTracker)
                {
                    m_restoreDeferred = false;
                    m_restoreDeferredForProxyAcks = false;
                }
                s_reg.getRemoteRestoreManager().cancelRemoteRestore(m_delegator);

                // Keeps the active pointer fixed between the remote check and the last-message
                // notification.
                m_delegator.getProxyingHandle().freezeProxy();
                if (isRemotelyConnected())
                {
                    try
                    {
                        // Publish dispatch is locked while m_sendingLive flips, so no dispatch
                        // runs between stopping the delegate and deciding whether to notify.
                        s_reg.getMsgProc().lockPubDispatch();
                        boolean sendNotification = false;
                        m_delegator.cancelMsgRestore();
                        synchronized(m_dispatchSwitchLock)
                        {
                            if (DEBUG0)
                                debug("Stopping delivery.");
                            m_delegate.stopDelivery();
                            if (m_sendingLive)
                            {
                                if (DEBUG0)
                                    debug("resetting sending live flag.");
                                m_sendingLive = false;
                                sendNotification = true;
                            }
                        }

                        // Only a stop that ends live sending notifies. Outstanding dispatches on
                        // both contexts finish first, then a last-message notification for this
                        // client id is pushed to the active broker at push priority 9.
                        if (sendNotification)
                        {
                            m_CWADSActiveBroker.waitForPubDispatches();
                            m_delegator.waitForPubDispatches();

                            if (DEBUG0)
                                debug("Sending last message notification");
                            m_CWADSActiveBroker.sendPriorityPush(MgramFactory.getMgramFactory().buildLastMessageNotification(m_delegator.getId()), 0, 9);
                        }
                    }
                    finally
                    {
                        s_reg.getMsgProc().unlockPubDispatch();
                    }
                }
                else
                {
                    // Locally connected or disconnected: there is no proxy stream to close.
                    m_delegate.stopDelivery();
                }
            }
            finally
            {
                m_delegator.getProxyingHandle().unfreezeProxy();
            }
        }
        else
        {
            m_delegate.stopDelivery();
        }
    }

    public IClientContext getCWADSPreviousBroker()
    {
        return m_CWADSPreviousBroker;
    }

    public void setCWADSPreviousBroker(IClientContext prevBroker)
    {
        if (DEBUG0)
            debug("Setting previous broker to : " + getBrokerFromCC(prevBroker)
                  + "\n current value prev broker is: " + getBrokerFromCC(m_CWADSPreviousBroker));

        // Unlike setCWADSActiveBroker, this does not wait for freezes; it only updates the pointer
        // and the subscription's previous id, with -1 for null.
        m_CWADSPreviousBroker = prevBroker;
        // We need to update the passed subscription with
        // the information here.
        BrokerSubscription bs = getDurableBrokerSubscription();
        if (bs != null)
            bs.setPreviousBrokerCID(prevBroker != null ? prevBroker.getId() : -1L);
    }

    public void setCWADSRestoringBroker(IClientContext brokercc)
    {
        if (DEBUG0)
            debug("Setting restoring broker to : " + getBrokerFromCC(brokercc)
                  + "\n current value prev broker is: " + getBrokerFromCC(m_CWADSRestoringBroker));

        // Updates the restoring pointer and the subscription's restore-to id (-1 for null) without
        // waiting for freezes.
        m_CWADSRestoringBroker = brokercc;
        // We need to update the passed subscription with
        // the information here.
        BrokerSubscription bs = getDurableBrokerSubscription();
        if (bs != null)
            bs.setRestoreToBrokerCID(brokercc != null ? brokercc.getId() : -1L);
    }

    public final void recoveryComplete()
    {
        if (DEBUG1)
        {
            debug("Recovery Complete start " +
                  "isResumable: " + m_delegator.isResumable() +
                  "active: " + getBrokerFromCC(m_CWADSActiveBroker) +
                  " previous: " + getBrokerFromCC(m_CWADSPreviousBroker) +
                  " restoring: " + getBrokerFromCC(m_CWADSRestoringBroker) +
                  " state: " + m_delegator.getState());
        }

        // After delegate recovery, a resumable client is taken as active on this broker so later
        // local or remote checks see it as locally connected.
        m_delegate.recoveryComplete();

        // A resumable client is treated as active on this broker.
        if(m_delegate.isResumable() && Config.ENABLE_INTERBROKER)
            m_CWADSActiveBroker = m_delegator;

        if (DEBUG1)
        {
            debug("Recovery Complete end: " +
                  "isResumable: " + m_delegator.isResumable() +
                  "active: " + getBrokerFromCC(m_CWADSActiveBroker) +
                  " previous: " + getBrokerFromCC(m_CWADSPreviousBroker) +
                  " restoring: " + getBrokerFromCC(m_CWADSRestoringBroker) +
                  " state: " + m_delegator.getState());
        }
    }

    public void resumePreempted()
    {
        // The proxy lock is required because setCWADSActiveBroker waits for freezes by releasing
        // and reacquiring it.
        if(Config.ENABLE_INTERBROKER && m_delegate.isResumable())
        {
            try
            {
                // The preempted session is gone, so clear the active broker.
                lockProxy();
                setCWADSActiveBroker(null, false);
            } finally {
                unlockProxy();
            }
        }
        m_delegate.resumePreempted();
    }

    public void setDisconnectAfterFinalRemoteRestore(boolean flag)
    {
        m_disconnectAfterFinalRemoteRestore = flag;
        // Requesting a disconnect after the final remote restore clears the delegator's
        // disconnecting flag, so the restore can finish first.
        if (flag)
            m_delegator.setDisconnecting(false);
    }

    public boolean getDisconnectAfterFinalRemoteRestore()
    {
        return m_disconnectAfterFinalRemoteRestore;
    }

    public IClientContext getCWADSRestoringBroker()
    {
        return m_CWADSRestoringBroker;
    }

    /**
     * The result is 0 when forwarded or queued, 1 for non-discardable messages in states 0 and 1,
     * 2 when dropped (discardable, or state -1), and 3 when deferred in states 2 to 6.
     */
    public int forward(IMgram m, Label opts, PublishLimiter pubLimiter)
    {
        if (DEBUG)
            debug("Forwarding message: GUAR=" + m.getGuarenteedTrackingNum() +
                "STATE=" + m_delegator.getState() +
                " CWADSAct State=" + m_CWADSActiveBroker.getState());

        switch(m_delegator.getState())
        {
            // State -1 drops every message.
            case -1:
                return 2;
            case 0:
            case 1:
                if (m.isDiscardable())
                    return 2;
                return 1;
            // States 2 to 6 fall through to the common handling below: non-stop messages go to the
            // proxy now, discardable ones are dropped, and the rest are deferred.
            case 2:
            case 3:
            case 4:
            case 5:
                if (DEBUG)
                    debug("forwading message GUAR=" + m.getGuarenteedTrackingNum() +
                        " STATE= " + m_delegator.getState() + " active broker " + getBrokerFromCC(m_CWADSActiveBroker) +
                        " State=" + m_CWADSActiveBroker.getState());
                break;
            case 6:
                break;
            // State 7, which the debug text names FINAL_RESTORE, holds non-stop guaranteed
            // messages back on the wait queue so they are not sent ahead of restored ones.
            // releaseWaitQueue later forwards them.
            case 7:
                // Drop discardable messages since we are not yet restored.
                if (m.isDiscardable())
                {
                    if (DEBUG1)
                        debug("Discarding mgram in FINAL_RESTORE, GUAR=" + m.getGuarenteedTrackingNum());
                    return 2;
                }
                // Non-stop messages skip the wait queue and go to the proxy with no publish
                // limiter.
                if (opts.isNonStop())
                {
                    synchronized(m_CWADSActiveBroker.getSyncObj())
                    {
                        proxyForwardInternal(m, null);
                    }
                    return 0;
                }
                if (DEBUG)
                    debug("Adding message to wait queue in forward GUAR=" + m.getGuarenteedTrackingNum());
                try
                {
                    if (CALLBACK)
                        callback("DurableClientContext", 201,
                            new Object[] {
                            m_CWADSActiveBroker.getConnection(), m});
                    // The enqueue uses the delegate's out queue with the caller's publish limiter.
                    m_delegate.getOutQueue().enqueueWait(m, pubLimiter);
                }
                catch(EDuplicateKey edk)
                {
                    // Guaranteed messages can only be marked pending once.
                    Throwable t = new EAssertFailure(this + ": Duplicate message enqueue attempt on wait queue!");
                    BrokerComponent.getComponentContext().logMessage(t, 1);
                }
                return 0;
            // State 8, logged as STARTED, forwards directly with the publish limiter under the
            // active broker's lock.
            case 8:
                if (DEBUG) BrokerComponent.getComponentContext().logMessage(this + ": forwarding message. STATE=STARTED, GUAR=" + m.getGuarenteedTrackingNum(), 3);
                synchronized(m_CWADSActiveBroker.getSyncObj())
                {
                    proxyForwardInternal(m, pubLimiter);
                }
                return 0;
            default:
                throw new EAssertFailure("Invalid state for forward attempt: " + m_delegator.getState());
        }

        // Normal forwards simply go straight on through.
        if (opts.isNonStop())
        {
            // proxyForwardInternal is always called with the active broker's sync object held.
            synchronized(m_CWADSActiveBroker.getSyncObj())
            {
                proxyForwardInternal(m, null);
            }
            return 0;
        }
        // Drop discardable messages since we are not yet restored.
        if (m.isDiscardable())
        {
            return 2;
        }
        if (DEBUG)
            debug(this + " Deferring msg: GUAR=" + m.getGuarenteedTrackingNum());
        // Deferred here means neither forwarded nor dropped; the caller gets 3 and handles the
        // message itself.
        return 3;
    }

    public boolean forwardRestored(IMgram msg) throws InterruptedException, EDuplicateKey
    {
        // Restored messages bypass local delivery only while the client is remotely connected and
        // in a restoring state with a live proxy. Otherwise false tells the caller to deliver
        // locally.
        if (InterbrokerHook.isSet() &&
            isRemotelyConnected() &&
            inRestoringState())
        {
            if (DEBUG)
                debug("Forwarding Restored Message: " +
                  "GUAR: " + msg.getGuarenteedTrackingNum() +
                  " PROXY=" + getBrokerFromCC(m_CWADSActiveBroker));
            // Group members hand restored messages back to the group.
            GroupSubscriptionClientContext groupcc = m_delegate.getGroupSubscriptionCC();
            if (groupcc != null)
            {
                if (DEBUG_UNEXPECTED)
                    debug("Sending forward restored message back to group: " + msg.getGuarenteedTrackingNum());
                // Returned to the group without redelivery, in-doubt or save flags.
                groupcc.processGroupMemberMgram(msg, null, m_delegator, false, false, false);
            }
            else
            {
                synchronized(m_CWADSActiveBroker.getSyncObj())
                {
                    if (CALLBACK)
                        callback("DurableClientContext", 200, new Object[] { m_CWADSActiveBroker.getConnection(),  msg });
                    // Forwarded without a publish limiter, since the message is being restored
                    // rather than published.
                    proxyForwardInternal(msg, null);
                }
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    private final boolean inRestoringState()
    {
        // States 3, 4, 6 and 7 count as restoring only while the active broker is connected and
        // not disconnecting. Otherwise they fall through to the default and return false.
        switch(m_delegator.getState())
        {
            case 3:
            case 4:
            case 6:
            case 7:
                if (!m_CWADSActiveBroker.isDisconnecting() && m_CWADSActiveBroker.isConnected())
                {
                    return true;
                }
            default:
                return false;
        }
    }

    public final boolean waitForRestoreSpace(IMgram m) throws InterruptedException
    {
        // Remotely connected clients need room twice: among their own pending guaranteed messages
        // and on the active broker's forward queue. Each phase waits on its own sync object.
        if  ( InterbrokerHook.isSet() && isRemotelyConnected()   )
        {
            try
            {
                synchronized(m_delegate.getSyncObj())
                {
                    // A full queue leads to a wait only while still restoring; leaving the
                    // restoring state returns false. Example: the proxy disconnects during the
                    // wait, so the recheck fails and the caller is told there is no room.
                    while (!m_delegate.getOutQueue().hasRoomForPendingGuar(m))
                    {
                        if (inRestoringState())
                        {
                            m_waitingForRestoreSpace = true;
                            m_delegate.getSyncObj().wait();
                            continue;
                        }
                        else
                        {
                            return false;
                        }
                    }
                }
            } finally{
                // Cleared on every exit, including an interrupt, so isWaitingForRestoreSpace does
                // not report a stale wait.
                m_waitingForRestoreSpace = false;
            }
            try
            {
                synchronized(m_CWADSActiveBroker.getSyncObj())
                {
                    // The second phase uses the same pattern against the active broker's forward
                    // queue.
                    while (!m_CWADSActiveBroker.getOutQueue().hasRoomForForward(m))
                    {
                        if (inRestoringState())
                        {
                            m_waitingForRestoreSpace = true;
                            m_CWADSActiveBroker.getSyncObj().wait();
                            continue;
                        }
                        else
                        {
                            return false;
                        }
                    }
                }
            }
            finally
            {
                m_waitingForRestoreSpace = false;
            }
        }
        else
        {
            // Local or non-interbroker cases delegate the wait entirely.
            return m_delegate.waitForRestoreSpace(m);
        }
        return true;
    }

    /**
     * Reports a wait in either layer; the activity tracker treats it as one sign of an apparently
     * inactive client.
     */
    public boolean isWaitingForRestoreSpace(){
        return m_waitingForRestoreSpace || m_delegate.isWaitingForRestoreSpace();
    }


    /**
     * Callers hold the active broker's sync object. Non-atomic batches (type 27) are split and
     * each contained message is forwarded on its own; atomic batches travel whole.
     */
    private void proxyForwardInternal(IMgram msg, PublishLimiter pubLimiter)
    {
        if (msg.getType() == 27 &&
            !msg.getBatchHandle().isAtomic()){
            Iterator it = msg.getBatchHandle().getBatchIterator();
            while (it.hasNext()){
                IMgram subMgram = (IMgram)it.next();
                proxyForwardInternal(subMgram, pubLimiter);
            }
        }
        else
        {
            // The forwarded copy is addressed to this client's id, so the remote proxy knows which
            // durable the message belongs to.
            IMgram fwdMsg = MgramFactory.getMgramFactory().buildSingleTargetMessage(m_delegate.getId(), msg);
            // Messages without a subject are logged and not forwarded, and they are not marked
            // pending here either.
            if (!msg.hasSubject())
            {
                BrokerComponent.getBrokerComponent();
                BrokerComponent.logMessage("Unable to forward message without subject: " + MgramTrace.diagnosticString("DurableClientContext", null, msg), new EAssertFailure("Unable to forward message without subject"), BrokerComponent.getLevelWarning());
            }
            else
            {
                if (msg.getSubject().isMultiSubject())
                {
                    // For multi-subject messages, the subject filter stored under this client's
                    // filter id is copied to the active broker's filter id so the proxy can apply
                    // the same match.
                    ISubjectFilter sf = msg.getBrokerHandle().getSubjectFilter(m_delegator.getSubjectFilterId());
                    if (sf != null) {
                        fwdMsg.getBrokerHandle().addSubjectFilter(m_CWADSActiveBroker.getSubjectFilterId(), sf);
                    }
                }

                if (DEBUG)
                    debug("Enqueueing forwarded msg GUAR=" + msg.getGuarenteedTrackingNum() + " PROXY=" + getBrokerFromCC(m_CWADSActiveBroker));

                if (msg.isGuarenteed()) // keep the message pending until the proxy acks it
                {
                    try
                    {
                        // Guaranteed messages stay pending locally until the proxy acks them. A
                        // duplicate means the message is already pending, and it is left as it is.
                        m_delegator.getOutQueue().setFwdGuarMsgPending(msg, pubLimiter);
                    }
                    catch(EDuplicateKey edk)
                    {
                    }
                }

                m_CWADSActiveBroker.getOutQueue().enqueueForward(fwdMsg, pubLimiter);
                // The agent sender is woken only when the active broker has a connection;
                // otherwise the forward just waits on the queue.
                AgentConnection conn = m_CWADSActiveBroker.getConnection();
                // only notify the agent sender if there is a connection
                if (conn != null)
                    conn.getAgentSender().notifyEnqueue(m_CWADSActiveBroker);
            }
        }
    }


    /**
     * Marks a message received for this client as targeted and redirects
     * its ack to this client.
     */
    public void rcvdSingleTargetMsg(IMgram msg)
    {
        // The targeted flag and the ack redirection are set under the delegator's sync object.
        synchronized(m_delegator.getSyncObj())
        {
            long sender = msg.getBrokerHandle().getSenderID();
            if (isProxyRestoreComplete(sender))
            {
            }
            // set message fields
            msg.getBrokerHandle().setTargeted(true);
            // Acks for this message will go to the delegator's id.
            msg.getBrokerHandle().setRedirectAckTarget(m_delegator.getId());
        }
    }


    public void restoreComplete(MsgRestorePos pos)
    {
        if (DEBUG1)
        {
            debug("restore complete.");
        }
        // The delegate's restoreComplete runs as the state-change step of trySwitchLive, so when
        // remote it happens under the dispatch switch lock with publish dispatch locked. The
        // remote restore manager is told afterwards.
        trySwitchLive(new IStateSwitcher()
        {
            public void doStateChangeOp(Object arg)
            {
                m_delegate.restoreComplete((MsgRestorePos)arg);
            }
        }, pos);
        s_reg.getRemoteRestoreManager().remoteRestoreDone(m_delegator);
    }

    /**
     * Runs a state change and, when remotely connected and the proxy is ready, switches live
     * forwarding on. switcher always runs exactly once, on whichever path is taken.
     */
    private void trySwitchLive(IStateSwitcher switcher, Object arg)
    {
        if (InterbrokerHook.isSet())
        {
            try
            {
                m_delegator.getProxyingHandle().freezeProxy();
                if (isRemotelyConnected())
                {
                    try
                    {
                        // Publish dispatch is locked across the switch so no message is dispatched
                        // between the state change and the decision to go live.
                        s_reg.getMsgProc().lockPubDispatch();
                        if (DEBUG1)
                            debug("Attempting to go live.");
                        boolean sendNotification = false;
                        synchronized(m_dispatchSwitchLock)
                        {
                            // Going live needs the active broker in state 8 and no earlier switch.
                            // Otherwise notifyProxyRestoreComplete can make the switch later, once
                            // this delegator is in state 8.
                            if ((m_CWADSActiveBroker.getState() == 8) && !m_sendingLive)
                            {
                                m_sendingLive = true;
                                sendNotification = true;
                            }
                            else
                            {
                                if (DEBUG1)
                                    debug("Switch to live deferred.... active state: " + m_CWADSActiveBroker.getState() + ", sendingLive: " + m_sendingLive);
                            }
                            // The state change runs whether or not we go live.
                            switcher.doStateChangeOp(arg);
                        }
                        if (sendNotification)
                        {
                            // Outstanding publish dispatches on both contexts finish before the
                            // first-message notification for this client is pushed at priority 9.
                            m_delegate.waitForPubDispatches();
                            m_CWADSActiveBroker.waitForPubDispatches();

                            if (DEBUG1)
                                BrokerComponent.getComponentContext().logMessage(this + " restore complete. Sending first message notification", 3);
                            m_CWADSActiveBroker.sendPriorityPush(MgramFactory.getMgramFactory().buildFirstMessageNotification(m_delegator.getId()), 0, 9);
                        }
                    }
                    finally {
                        s_reg.getMsgProc().unlockPubDispatch();
                    }
                }
                else
                {
                    // Not remote: there is no proxy to notify, so only the state change runs.
                    switcher.doStateChangeOp(arg);
                }
            }
            finally
            {
                m_delegator.getProxyingHandle().unfreezeProxy();
            }
        }
        else
        {
            switcher.doStateChangeOp(arg);
        }
    }



    /**
     * Called when a proxy finishes restoring. If this delegator is already in state 8 and not yet
     * sending live, it marks live and pushes the first-message notification; m_sendingLive keeps
     * this from duplicating trySwitchLive's notification.
     */
    public void notifyProxyRestoreComplete(IClientContext proxy)
    {
        boolean sendNotification = false;
        synchronized(m_dispatchSwitchLock)
        {
            if ((m_delegator.getState() == 8) && !m_sendingLive)
            {
                m_sendingLive = true;
                sendNotification = true;
            }
        }
        if (sendNotification)
        {
            if (DEBUG)
                BrokerComponent.getComponentContext().logMessage(this + " proxy restore complete ... sending FIRST_MSG_NOTIFICATION to " + proxy,  3);
            // Only this client's dispatches are awaited here, unlike trySwitchLive, which also
            // waits on the active broker.
            m_delegator.waitForPubDispatches();

            if (DEBUG1)
                debug("Sending first message notification");

            m_CWADSActiveBroker.sendPriorityPush(MgramFactory.getMgramFactory().buildFirstMessageNotification(m_delegator.getId()), 0, 9);
        }
    }


    // When remotely connected, messages on the pending reconnect queue are
    // forwarded to the active broker (or handed back to the group).
    public void releasePendingReconnectGuars(boolean onlyFromRemote)
    {
        if (InterbrokerHook.isSet())
        {
            if (isRemotelyConnected())
            {
                Iterator prGuars = null;
                // A full release empties the whole pending-reconnect queue. The onlyFromRemote
                // release walks the live queue and removes only messages that came from a remote
                // broker, leaving the others in place.
                if (!onlyFromRemote)
                {
                    prGuars = m_delegator.getOutQueue().clearPendingReconnectGuars().values().iterator();
                }
                else
                {
                    prGuars = m_delegator.getOutQueue().getPendingReconnectGuars();
                }

                IMgram m = null;
                ICCGuarDoubtManager dm = m_delegator.getGuarDoubtManager();
                GroupSubscriptionClientContext groupcc = m_delegator.getGroupSubscriptionCC();
                while (prGuars.hasNext())
                {
                    m = (IMgram)prGuars.next();
                    if (onlyFromRemote && !m.getBrokerHandle().isFromRemoteBroker()) {
                        if (DEBUG1)
                            debug("Skipping release of non remote message during full release.");
                        continue;
                    }
                    // Removal goes through the iterator, so in the onlyFromRemote case only the
                    // entries actually released leave the queue.
                    prGuars.remove();
                    // A successor clone is what gets released, so the redelivered copy is marked
                    // as such.
                    m = dm.makeSuccessorClone(m);
                    if (groupcc != null)
                    {
                        if (DEBUG_UNEXPECTED)
                            debug("Sending forward PRQ message back to group: " + m.getGuarenteedTrackingNum());
                        groupcc.processGroupMemberMgram(m, null, m_delegator,
                                                        false, false, false);
                    }
                    else
                    {
                        synchronized(m_CWADSActiveBroker.getSyncObj())
                        {
                            if (DEBUG1)
                                debug("releasePendingReconnectGuars straight to active's proxy when remotely connected" +
                                    " guarTrkNum: " + m.getGuarenteedTrackingNum() +
                                    " released from PRQ" +
                                    ", succ=" + m.isSuccessor() +
                                    " senderID " + m.getBrokerHandle().getSenderID());
                            proxyForwardInternal(m,null);
                        }
                    }
                }
            }
            else
            {
                // Not remote: the delegate keeps its own release behaviour.
                m_delegate.releasePendingReconnectGuars(onlyFromRemote);
            }
        }
        else
        {
            m_delegate.releasePendingReconnectGuars(onlyFromRemote);
        }
    }


    // When remotely connected, messages on the wait queue are forwarded to
    // the active broker (or handed back to the group).
    public void releaseWaitQueue()
    {
        if (InterbrokerHook.isSet())
        {
            if (isRemotelyConnected())
            {
                // The wait queue is taken over whole and emptied one message at a time, to the
                // group if this is a group member or to the active proxy otherwise.
                PriorityQueue waitQ = m_delegator.getOutQueue().clearWaitQueue();

                IMgram m = null;
                GroupSubscriptionClientContext groupcc = m_delegator.getGroupSubscriptionCC();
                while (waitQ.getEnqueued() > 0)
                {
                    m = (IMgram)waitQ.dequeue();
                    if (groupcc != null)
                    {
                        if (DEBUG_UNEXPECTED)
                            debug("Sending forwarded wait q message back to group: " + m.getGuarenteedTrackingNum());
                        groupcc.processGroupMemberMgram(m, null, m_delegator,
                                                        false, false, false);
                    }
                    else
                    {
                        synchronized(m_CWADSActiveBroker.getSyncObj())
                        {
                            proxyForwardInternal(m, null);
                        }
                    }
                }
            }
            else
            {
                m_delegate.releaseWaitQueue();
            }
        }
        else
        {
            m_delegate.releaseWaitQueue();
        }
    }

    public void sendPriorityPush(IMgram msg, int prio, int pushPrio)
    {
        // When remote, priority pushes go to the proxy context so they reach the client through
        // the active broker.
        if (isRemotelyConnected())
        {
            if (DEBUG1)
                debug("Set priority push on m_CWADSActiveBroker: " + getBrokerFromCC(m_CWADSActiveBroker));
            m_CWADSActiveBroker.sendPriorityPush(msg, prio, pushPrio);
        }
        else
        {
            if (DEBUG1)
                debug("Set priority push on m_delegate: " + getBrokerFromCC(m_delegate));
            m_delegate.sendPriorityPush(msg, prio, pushPrio);
        }
    }

    /**
     * Untargeted, non-system messages from a neighbor broker are dropped until that neighbor's
     * proxy is in m_liveInboundProxies. Group members and targeted messages skip this check.
     */
    public boolean prepareToSend(IMgram mg, Label label, boolean targeted, long dispatchId, ISubject matchSubject)
    {
        // Drop messages from neighbor proxies until they have
        // completed restore.
        if (!m_delegate.isGroupSubscriptionMember() && !targeted && InterbrokerHook.isSet() && InterbrokerHook.isNeighbor(mg.getBrokerHandle().getSenderID()) && !SessionConfig.isSystemSubject(mg.getSubject()))
        {
            synchronized(m_liveInboundProxies)
            {
                // Ids are stored as Long, so the lookup boxes the sender id in the same way.
                if (!m_liveInboundProxies.contains(new Long(mg.getBrokerHandle().getSenderID()))) {
                    if (DEBUG)
                        debug("Dropping message from unrestored proxy client: GUAR=" + mg.getGuarenteedTrackingNum());
                    return false;
                }

            }
        }
        if (CALLBACK)
            callback("DurableClientContext", 202,
                     new Object[] { m_delegate, mg});

        return m_delegate.prepareToSend(mg, label, targeted, dispatchId, matchSubject);
    }

    public void onInboundProxyDisconnect(IClientContext inboundProxy){
        // Clears the proxy from both inbound sets through the proxying handle, which is this
        // object, so waiters on either set are woken if it empties.
        m_delegator.getProxyingHandle().removeLiveInboundProxy(inboundProxy.getId());
        m_delegator.getProxyingHandle().removeStartedInboundProxy(inboundProxy.getId());
    }

    public void addStartedInboundProxy(long clientID)
    {
        synchronized(m_startedInboundProxies)
        {
            m_startedInboundProxies.add(new Long(clientID));
        }
    }

    public void removeStartedInboundProxy(long clientID)
    {
        synchronized(m_startedInboundProxies)
        {
            if (DEBUG1)
                debug("Removing started inbound proxy: ID=" + getBrokerFromCC(clientID));
            m_startedInboundProxies.remove(new Long(clientID));
            // Waiters in initialRemoteRestoreComplete are woken only when the last started proxy
            // leaves.
            if (m_startedInboundProxies.size() == 0)
            {
                m_startedInboundProxies.notifyAll();
            }
        }
    }

    public void addLiveInboundProxy(long clientID)
    {
        synchronized(m_liveInboundProxies)
        {
            if (DEBUG1)
                debug("adding restored proxy client: " + getBrokerFromCC(clientID));
            m_liveInboundProxies.add(new Long(clientID));
        }
    }

    public void removeLiveInboundProxy(long clientID)
    {
        synchronized(m_liveInboundProxies)
        {
            if (DEBUG1)
                debug("removing restored proxy client: " + getBrokerFromCC(clientID));
            m_liveInboundProxies.remove(new Long(clientID));
            // The notify happens only when the set becomes empty.
            if (m_liveInboundProxies.size() == 0)
            {
                // Notify anyone waiting on the proxy list.
                m_liveInboundProxies.notifyAll();
            }
        }
    }

    /**
     * Null when there are no subscriptions.
     */
    public BrokerSubscription getSelectorSubscription()
    {
        BrokerSubscription sub = null;
        // Returns the first subscription with a selector, or the last
        // subscription if none has one.
        synchronized(m_delegator.getSubscriptions())
        {
            Enumeration subs = m_delegator.getSubscriptions().elements();
            while(subs.hasMoreElements())
            {
                sub = (BrokerSubscription)subs.nextElement();
                if (sub.hasSelector())
                {
                    break;
                }
            }
        }
        return sub;
    }

    /**
     * A neighbor's messages pass prepareToSend only once this returns true for its id.
     */
    public boolean isProxyRestoreComplete(long clientID)
    {
        boolean contains = false;
        synchronized(m_liveInboundProxies)
        {
            contains = m_liveInboundProxies.contains(new Long(clientID));
        }
        return contains;
    }

    public String toString(){
        return "DurableCCWrapper for: " + m_delegate;
    }

    private final boolean isLocallyConnected()
    {
        // The field is read once into a local so both tests see the same value.
        IClientContext activeCC = m_CWADSActiveBroker;
        return ( activeCC != null &&
                 activeCC.getId() == m_delegator.getId() );
    }

    private boolean isRemotelyConnected()
    {
        IClientContext activeCC = m_CWADSActiveBroker;
        return (activeCC != null &&
                activeCC.getId() != m_delegator.getId());
    }

    private boolean isPreviousBroker(){
        // True when the previous pointer is this client's own delegator.
        IClientContext previousCC = m_CWADSPreviousBroker;
        return (previousCC != null &&
            previousCC.getId() == m_delegator.getId());
    }

    /**
     * Prepares a non-proxy disconnect by detaching from a remote proxy, and returns that proxy for
     * postDisconnect; null means there is nothing to undo. Interrupts during the waits are
     * remembered and restored on exit.
     */
    public IClientContext preDisconnect(boolean proxyDisconnect)
    {
        if (!InterbrokerHook.isSet())
            return null;

        if (proxyDisconnect)
        {
            return null;
        }
        else
        {
            boolean interrupted = false;
            IClientContext proxy = null;
            try
            {
                do
                {
                    proxy = getCWADSActiveBroker();
                    // If the current proxy is already disconnecting, one wait on its sync object
                    // lets that finish; the loop then rechecks everything.
                    if (proxy != null && proxy.getProxyHandle() != null)
                    {
                        synchronized(proxy.getSyncObj())
                        {
                            if (proxy.isDisconnecting())
                            {
                                if (DEBUG0)
                                    debug("Waiting for proxy disconnect " + getBrokerFromCC(proxy));
                                try
                                {
                                    proxy.getSyncObj().wait();
                                }
                                catch(InterruptedException ex1)
                                {
                                    interrupted = true;
                                }
                            }
                        }
                    }

                    synchronized(m_disconnectingProxies)
                    {
                        // No detach starts while any proxy disconnect is still in progress.
                        while (!m_disconnectingProxies.isEmpty())
                        {
                            try
                            {
                                if (DEBUG0)
                                    debug("Waiting on disconnecting proxies " + getBrokerFromCC(proxy));
                                m_disconnectingProxies.wait();
                            }
                            catch(InterruptedException ex)
                            {
                                interrupted = true;
                            }
                        }
                    }

                    // The active pointer is read again under the exclusive proxy lock, because it
                    // may have changed during the waits.
                    lockProxy();
                    try
                    {
                        proxy = getCWADSActiveBroker();
                        if (proxy == null || isLocallyConnected())
                        {
                            // if we don't have a proxy
                            return null;
                        }
                        // If the proxy client has no proxying handle, it doesn't act as a proxy client
                        if (proxy != null && proxy.getProxyHandle() != null)
                        {
                            // A refused prepare restarts the whole loop with fresh waits rather
                            // than failing.
                            if (!proxy.getProxyHandle().prepareProxyingDisconnect(getProxyingHandle()))
                            {
                                continue;
                            }

                            // Registers for the proxy's disconnect notification before
                            // unregistering, so completion can be reported back through
                            // postDisconnect.
                            proxy.getProxyHandle().registerDisconnectNotication(getProxyingHandle());
                            proxy.getProxyHandle().proxyUnregister(m_delegator);
                            return proxy;
                        }
                    }
                    finally
                    {
                        unlockProxy();
                    }
                }
                while(true);
            }
            finally
            {
                if (interrupted)
                    Thread.currentThread().interrupt();
            }
        }
    }

    public void postDisconnect(boolean proxyDisconnect, IClientContext proxy)
    {
        if (!InterbrokerHook.isSet())
            return;
        if (proxy == null)
            return;

        // The disconnect notification registration is kept while the tracker still holds in-doubt
        // messages for this proxy; it is removed only when none remain.
        boolean unregister = false;
        if (!m_inDoubtProxyTracker.hasInDoubtMessages(proxy))
        {
            unregister = true;
        }
        if (unregister)
            proxy.getProxyHandle().unregisterDisconnectNotication(getProxyingHandle());
        proxy.getProxyHandle().proxyingDisconnectComplete(getProxyingHandle());
    }

    public void connect(AgentConnection conn, boolean isInterbroker, short ackMode)
        throws EConnectFailure
    {
        // The delegate connects first; only then, under a freeze, does a remote client register
        // with its proxy.
        m_delegate.connect(conn, isInterbroker, ackMode);

        // If remotely connected register with the proxy for notification purposes
        freezeProxy();
        try
        {
            if (isRemotelyConnected())
            {
                try
                {
                    // Both failures become EConnectFailure with code -1, and an interrupt also
                    // restores the thread's interrupt flag.
                    m_CWADSActiveBroker.getProxyHandle().proxyRegister(m_delegator);
                }
                catch(ENotConnected ex1)
                {
                    if (DEBUG0)
                        debug("Proxy register failed due to Neighbor disconnect.");
                    throw new EConnectFailure(-1, "Proxy registration failed due to Neighbor disconnect.");
                }
                catch (InterruptedException ie)
                {
                    if (DEBUG0)
                        debug("Interrupted duiring proxy register");
                    Thread.currentThread().interrupt();
                    throw new EConnectFailure(-1, "Proxy registration failed due to Interrupt.");
                }
            }
        } finally {
            unfreezeProxy();
        }
    }


    public void disconnect(boolean sync)
    {
        if (DEBUG && InterbrokerHook.isSet() && m_CWADSActiveBroker == null)
        {
            Throwable t = new EAssertFailure("CWADS_DEBUG: disconnect with no active broker!");
            BrokerComponent.getComponentContext().logMessage(t, 1);
        }

        // Whether the client was local must be captured before the active pointer is cleared
        // below.
        boolean wasLocal = isLocallyConnected();
        IClientContext previousActive = null;
        // Delivery stops and the delegate disconnects before the pointers change, so nothing is
        // forwarded to a proxy that is being dropped.
        m_delegator.stopDelivery();
        m_delegate.disconnect(sync);

        if (InterbrokerHook.isSet())
        {
            // blank out the cwads broker pointer
            try
            {
                // The proxy lock is required because setCWADSActiveBroker waits for freezes by
                // releasing and reacquiring it.
                m_delegator.getProxyingHandle().lockProxy();

                previousActive = m_delegator.getCWADSActiveBroker();
                m_delegator.setCWADSActiveBroker(null, false);
            }
            finally
            {
                m_delegator.getProxyingHandle().unlockProxy();
            }
            // tell everybody where we're no longer attached
            try
            {
                // A local client announces its disconnect to neighbors. A remote one pushes a
                // delivery-finished notice to the former proxy, unless that proxy is already
                // disconnecting.
                if (wasLocal)
                {
                    s_reg.getCWADSMsgHandler().sendCWADSDisconnect(this);
                }
                else if (previousActive != null && !previousActive.isDisconnecting())
                {
                    // Tell the previous active broker that delivery has finished.
                    previousActive.sendPriorityPush(MgramFactory.getMgramFactory().buildDeliveryFinished(m_delegator.getId()), 0, 9);
                }
            }
            catch (EGeneralCWADSException e)
            {
                BrokerComponent.getComponentContext().logMessage(e, 2);
            }
        }
        // The disconnect is logged last, after the pointers are cleared and neighbors told.
        logDisconnect();
    }

    public void resume(AgentConnection conn, boolean isInterbroker, short ackMode)
        throws EAssertFailure, InterruptedException,
             EConnectionNotResumable
    {
        m_delegate.resume(conn, isInterbroker, ackMode);
    }

    public boolean postponeDisconnect()
    {
        // When the delegate postpones the disconnect, a locally connected client tells neighbors
        // to stop delivery in the meantime.
        boolean result = m_delegate.postponeDisconnect();
        if (result && isLocallyConnected())
        {
            s_reg.getCWADSMsgHandler().sendCWADSStopDelivery(this);
        }
        return result;
    }

    public void pingIfIdle(long preemptingRootId)
    throws InterruptedException
    {
        if (InterbrokerHook.isSet())
        {
            // With the interbroker hook, a disconnected client does not ping, and a remote client
            // pings its proxy unless this broker is the one restoring for it.
            IClientContext active = m_delegator.getCWADSActiveBroker();
            if (active == null)
            {   // don't ping if not connected
                return;
            }
            IClientContext restoring = m_delegator.getCWADSRestoringBroker();

            if (active.getId() != m_delegator.getId())
            {   // remotely connected
                if (restoring != null && restoring.getId() == m_delegator.getId())
                {   // remotely restoring
                    return;
                }
                else
                {   // remotely connected and not restoring - send ping to active broker
                    try
                    {
                        // A failed ping is taken as a dead connection and leads to disconnecting
                        // the client. EClientNotRegistered means it was already removed.
                        s_reg.getCWADSMsgHandler().sendCWADSPingRequest(m_delegate.getId(), active, preemptingRootId);
                    }
                    catch (EGeneralCWADSException e)
                    {   // ping failed, connection may well be dead
                        try
                        {
                            s_reg.prepareDisconnect(m_delegate.getId());
                            s_reg.disconnect(m_delegate.getId(), true, false,  null);
                        }
                        catch (EClientNotRegistered ecnr)
                        {
                            // somebody beat us to it.
                        }
                    }
                }
                return;
            }
            // else not remotely connected - pass through
        }
        m_delegate.pingIfIdle(preemptingRootId);
    }

    public void pingReplyRcvd()
    {
        if (InterbrokerHook.isSet())
        {
            // Ping replies matter only to a locally connected client; remote and disconnected
            // cases ignore them.
            IClientContext active = m_delegator.getCWADSActiveBroker();
            if (active == null)
            {   // don't do anything if not connected
                return;
            }
            if (active.getId() == m_delegator.getId())
            {   // locally connected
                m_delegate.pingReplyRcvd();
            }
            else if (active.getId() != m_delegator.getId())
            {
                // remotely connected: nothing to do
            }
        }
        else
        {
            // normal case
            m_delegate.pingReplyRcvd();
        }
    }

    public final void setDurableBrokerSubscription(BrokerSubscription bs)
    {
        m_durableSubscription = bs;
    }

    public final BrokerSubscription getDurableBrokerSubscription()
    {
        return m_durableSubscription;
    }

    /**
     * Also keeps the last-connected time in step with the state. Example: moving from 2 to 0 with
     * time -1 records now, 0 to 0 changes nothing, any move to -1 leaves the time alone, and a
     * move to 5 resets it to -1.
     */
    public boolean setState(int currentState)
    {
        int previousState = m_delegate.getState();

        boolean result = m_delegate.setState(currentState);

        // Record the time when entering state 0; any other state
        // except -1 clears it.
        if (currentState == 0)
        {
            if (previousState != 0)
            {
                if (m_delegator.getLastConnectedTime() == -1)
                    m_delegator.setLastConnectedTime(System.currentTimeMillis());
            }
        }
        else if (currentState != -1)
        {
            m_delegator.setLastConnectedTime(-1);
        }

        // Entering state 6 on a locally connected SMO subscription tells all neighbors to start
        // delivery.
        if (InterbrokerHook.isSet() && currentState == 6){
            // SMO subscriptions that are locally connected send START delivery to neighbors on INIT_RESTORE
            if (isLocallyConnected())
            {
                BrokerSubscription bs = getDurableBrokerSubscription();
                if (bs != null && bs.getDurableStrictMessageOrder())
                {
                    if (DEBUG1)
                        debug("Sending CWADS_STARTDELIVERY to all neighbors on transition to INIT_RESTORE");
                    AgentRegistrar.getAgentRegistrar().getCWADSMsgHandler().sendCWADSStartDelivery(m_delegator);
                }
            }
        }

        return result;
    }


    private void logDisconnect()
    {
        // The logged disconnect event is marked in doubt when any proxy or message is still in
        // doubt, and the registry's doubt status is refreshed in the same pass.
        LogEvent discEvt = null;
        if (Config.ENABLE_INTERBROKER)
        {
            synchronized(m_inDoubtProxyTracker)
            {
                boolean inDoubt =
                    m_inDoubtProxyTracker.hasInDoubtProxies() ||
                    m_inDoubtProxyTracker.hasInDoubtMessages();
                discEvt = new DurableDisconnectEvt(m_delegator.getId(), getLastConnectedTime(), inDoubt);
                setProxyDoubtStatus();
                if (DEBUG1)
                    debug("Logging disconnect, inDoubt=" + inDoubt);
            }
        }
        else
            discEvt = new DurableDisconnectEvt(m_delegator.getId(), getLastConnectedTime(), false);
        AgentRegistrar.getAgentRegistrar().getLogManager().addEvent(discEvt, true);
    }

    private void setProxyDoubtStatus()
    {
        // The registry gets the union of proxies in doubt as a whole and proxies with in-doubt
        // messages.
        s_reg.setProxyDoubtStatus(m_delegator, m_inDoubtProxyTracker.getIndoubtProxyIds());
    }

    public void notifyProxyDoubtResolved(IClientContext proxy)
    {
        if (!Config.ENABLE_INTERBROKER)
            return;

        if (DEBUG0)
            debug("Proxy doubt resolved PROXY=" + getBrokerFromCC(proxy));

        // The tracker change runs under the delegator lock. The deferred-start check follows
        // outside it, since it may stop or start delivery.
        try {
            m_delegator.lock();
            m_inDoubtProxyTracker.notifyProxyDoubtResolved(proxy);
        } finally {
            m_delegator.unlock();
        }

        checkDeferredStartDelivery();
    }

    private final void checkDeferredStartDelivery()
    {
        if (!Config.ENABLE_INTERBROKER)
            return;

        boolean startDeferredRestore = false;
        // Under the tracker's monitor, decides whether a deferred restore can now run.
        synchronized(m_inDoubtProxyTracker){
            // We are not restoring, do nothing
            if (!m_restoreDeferred)
                return;
            // We still need to wait on an in doubt message.  Do nothing
            if (m_inDoubtProxyTracker.hasInDoubtMessages())
                return;

            // Once nothing is in doubt, the deferral ends and the restore is started after the
            // monitor is released. If proxies are still in doubt, the client only goes live to
            // state 8, without restoring.
            if (!m_inDoubtProxyTracker.hasInDoubtProxies())
            {
                if (DEBUG0)
                    debug("Starting delivery after proxy doubt resolved.");
                // All proxies ready so we can start delivery.
                m_restoreDeferred = false;
                startDeferredRestore = true;
            }
            else
            {
                // Other proxies are still in doubt.  Go
                // live here, but don't restore messages
                if (DEBUG0)
                    debug("Switching to live delivery after removing last in doubg message.");

                trySwitchLive(new IStateSwitcher()
                {
                    public void doStateChangeOp(Object arg)
                    {
                        synchronized(m_delegate.getSyncObj())
                        {
                            m_delegate.setState(8);
                            m_delegate.getSyncObj().notifyAll();
                        }
                    }
                }, null);
            }

            // Either way, messages no longer block, so the ack deferral ends.
            if (m_restoreDeferredForProxyAcks)
                m_restoreDeferredForProxyAcks = false;
        }
        if (startDeferredRestore)
        {
            if (DEBUG0)
                debug("Starting deferred restore.");
            // Delivery is stopped and then restarted so the restore runs from a clean state:
            // queued with the remote restore manager when remote, or started directly on the
            // delegator otherwise.
            m_delegator.stopDelivery();
            if (isRemotelyConnected())
                s_reg.getRemoteRestoreManager().enqueueRemoteRestore(this);
            else
                m_delegator.startDelivery(null);
        }
    }

    public void notifyProxyInDoubt(IClientContext proxy)
    {
        if (!Config.ENABLE_INTERBROKER)
            return;

        //Notify the in doubt proxy component
        if (DEBUG0)
            debug("setting indoubt proxy: " + getBrokerFromCC(proxy));

        // Contexts without a proxy handle cannot be tracked as in-doubt proxies.
        if (proxy.getProxyHandle() == null)
            return;

        // Marked under the delegator lock and the proxy's sync object, because the tracker also
        // registers with the proxy.
        try {
            m_delegator.lock();
            synchronized(proxy.getSyncObj())
            {
                m_inDoubtProxyTracker.notifyProxyInDoubt(proxy);
            }
        } finally {
            m_delegator.unlock();
        }
    }


    public void addInDoubtProxyMessages(IClientContext proxy, IndexedList messages)
    {
        if (!Config.ENABLE_INTERBROKER)
            return;

        // Empty lists are skipped, so the tracker never creates an empty per-proxy table from
        // here.
        if (messages.count() <= 0)
            return;
        m_inDoubtProxyTracker.addInDoubtMessages(messages, proxy);
    }

    /**
     * The exclusive side of the proxy lock, needed by anything that changes the active pointer
     * through setCWADSActiveBroker.
     */
    public void lockProxy()
    {
        m_proxyLock.lock();
    }

    public void unlockProxy()
    {
        m_proxyLock.unlock();
    }

    /**
     * A freeze is a shared claim: the lock is held only long enough to raise the count. Example:
     * thread T freezes twice, the count becomes 2 and, with DEBUG_UNEXPECTED, T maps to 2; two
     * unfreezes bring both back to zero and remove T.
     */
    public void freezeProxy()
    {
        try {
            m_proxyLock.lock();
            synchronized(m_proxyLock) {
                if (DEBUG_UNEXPECTED) {
                    Thread t = Thread.currentThread();
                    LongHolder lh = (LongHolder)m_proxyFreezeHolders.get(t);
                    if (lh == null) {
                        lh = new LongHolder(1L);
                        m_proxyFreezeHolders.put(t, lh);
                    } else {
                        lh.set(lh.get()+1);
                    }
                }
                // Changed inside the lock's monitor, the same monitor waitForProxyUnfreeze waits
                // on.
                m_proxyFreezeCount++;
            }
            if (DEBUG && checkDebugFlags(256))
                debug(Thread.currentThread().getName() + ": Freezing proxy");
        } finally {
            m_proxyLock.unlock();
        }
    }

    /**
     * Each freeze must be matched by one unfreeze on the same thread; the debug map reports an
     * unfreeze from a thread with no recorded freeze.
     */
    public void unfreezeProxy()
    {
        try {
            m_proxyLock.lock();

            synchronized(m_proxyLock) {
                if (DEBUG_UNEXPECTED) {
                    Thread t = Thread.currentThread();
                    LongHolder lh = (LongHolder)m_proxyFreezeHolders.get(t);
                    if (lh == null) {
                        Throwable t2 = new EAssertFailure("Negative proxy freeze count!");
                        BrokerComponent.getComponentContext().logMessage(t2, 1);
                    } else {
                        long l = lh.get();
                        if (l == 1)
                            m_proxyFreezeHolders.remove(t);
                        else
                            lh.set(l-1);
                    }
                }
                --m_proxyFreezeCount;
                if (m_proxyFreezeCount < 0) {
                    Throwable t = new EAssertFailure("Negative proxy freeze count!");
                    BrokerComponent.getComponentContext().logMessage(t, 1);
                }
                if (DEBUG && checkDebugFlags(256))
                    debug(Thread.currentThread().getName() + ": Unfreezing proxy");
                // Wakes waitForProxyUnfreeze so it can recheck the count.
                m_proxyLock.notifyAll();
            }
        } finally {
            m_proxyLock.unlock();
        }
    }

    /**
     * Waits until the freeze count reaches zero. The proxy lock is released before each wait so
     * freezers can unfreeze, and it is held again when the method returns; an interrupt is
     * remembered and restored afterwards.
     */
    private void waitForProxyUnfreeze()
    {
        boolean interrupted = false;
        boolean didWait = false;
        if (m_proxyFreezeCount > 0)
            if (DEBUG0)
                debug(Thread.currentThread().getName() + ": Waiting for proxy unfreeze. cnt:" + m_proxyFreezeCount);
        long start = 0L;
        if (DEBUG_UNEXPECTED)
            start = System.currentTimeMillis();
        while(m_proxyFreezeCount > 0) {
            didWait = true;
            m_proxyLock.unlock();
            try {
                synchronized(m_proxyLock) {
                    // The count is rechecked inside the monitor, so an unfreeze that happened
                    // after the lock was released is not waited for.
                    if (m_proxyFreezeCount > 0)
                    {
                        if (DEBUG_UNEXPECTED)
                        {
                            // Wait 1 minute at a time.
                            while(m_proxyFreezeCount > 0) {
                                // In debug mode the wait runs in one-minute slices. After each
                                // slice that lasted 60000 ms or more, the threads still holding
                                // freezes are listed with their counts.
                                m_proxyLock.wait(60000);
                                long now = System.currentTimeMillis();
                                long waited = now - start;
                                if (waited >= 60000) {
                                    debug("Unsuccessfully waited " + (waited/1000) + " seconds for proxy lock release. If this situation continues please take a thread dump");
                                    for(Iterator i = m_proxyFreezeHolders.keySet().iterator(); i.hasNext();){
                                        Thread t = (Thread)i.next();
                                        LongHolder lh = (LongHolder)m_proxyFreezeHolders.get(t);
                                        debug("Lock Holder: " + t + " count: " + lh.get());
                                    }
                                }
                                // The start time resets on every slice, so each report covers
                                // about one slice rather than the total wait.
                                start = now;
                            }
                        }
                        else
                            m_proxyLock.wait();

                    }
                }
            } catch (InterruptedException ie) {
                interrupted = true;
            }
            m_proxyLock.lock();
        }

        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        if(didWait && DEBUG0) {
            debug(Thread.currentThread().getName() + ": Done waiting for proxy unfreeze.");
        }
    }

    public void waitForRemoteRestoreDone() throws InterruptedException
    {
        // Only a locally active client with a restoring broker must wait. It waits under
        // m_rrdWaitLock until handleRemoteRestoreDone clears the pointer.
        if ((m_delegator.getCWADSActiveBroker() != null) &&
            (m_delegator.getCWADSActiveBroker().getId() == m_delegator.getId()) &&
            (m_delegator.getCWADSRestoringBroker() != null))
        {
            if (DEBUG0)
                debug("Need to wait for CWADS_REMOTE_RESTORE_DONE during remote restore");
            synchronized(m_rrdWaitLock)
            {
                while (m_delegator.getCWADSRestoringBroker() != null)
                    m_rrdWaitLock.wait();
            }
        }
        else
        {
            if (DEBUG1)
                debug("Does not need to wait for CWADS_REMOTE_RESTORE_DONE during remote restore");
        }
        // The delegate's own wait always follows.
        m_delegate.waitForRemoteRestoreDone();
    }

    public IProxyingHandle getProxyingHandle()
    {
        // The wrapper is its own proxying handle, so calls through getProxyingHandle land in this
        // class.
        return this;
    }

    public IActivityMonitorHandle getActivityMonitorHandle()
    {
        return m_activityTracker;
    }


    public void waitToStartRestore()
    throws InterruptedException
    {
        if (DEBUG1)
            debug("Waiting to start initial restore.");
        if(Config.ENABLE_INTERBROKER)
        {
            // Before the initial restore, waits until no proxy is in doubt, then for the last
            // subscribe event to be flushed.
            m_inDoubtProxyTracker.waitForDoubtResolution();
            flushProxyDoubtStatus();
        }
        m_delegate.waitToStartRestore();
        if (DEBUG1)
            debug("Starting initial restore");
    }

    public void initialRemoteRestoreComplete(MsgRestorePos pos)
    throws InterruptedException
    {
        if (DEBUG1)
            debug("called initialRemoteRestoreComplete(pos) pos: " + pos);

        // SMO remote clients must wait until every inbound proxy has stopped delivering before the
        // final remote restore begins.
        BrokerSubscription bs = m_delegator.getDurableBrokerSubscription();
        // SMO and remotely connected: wait until all started inbound proxies have stopped delivery
        if (bs != null && bs.getDurableStrictMessageOrder() && isRemotelyConnected())
        {
            synchronized(m_startedInboundProxies)
            {
                while (m_startedInboundProxies.size() > 0)
                {
                    if (DEBUG0)
                        debug("Waiting for delivery to stop before starting FINAL_REMOTE_RESTORE. STARTED:" + m_startedInboundProxies);
                    m_startedInboundProxies.wait();
                }
            }
        }

        synchronized(m_delegator.getSyncObj())
        {
            // Only state 3 completes through the delegate. Other states only wake waiters on the
            // delegator's sync object.
            switch(m_delegator.getState())
            {
                case 3:

                    if (DEBUG1)
                        debug("initial remote restore complete");

                    m_delegate.initialRemoteRestoreComplete(pos);
                    break;
                default:
                    if (DEBUG0)
                        debug("WARNING: Completing INIT_REMOTE_RESTORE state without ever entering the state.");
                    m_delegator.getSyncObj().notifyAll();
            }
        }
        // Group members tell the group once this phase is done.
        if (m_delegator.isGroupSubscriptionMember())
            m_delegator.getGroupSubscriptionCC().notifyGroup();
    }

    public boolean finalRemoteRestoreComplete(MsgRestorePos pos)
    throws InterruptedException
    {
        if (DEBUG1)
            debug("called finalRemoteRestoreComplete(pos) pos: " + pos);
        // The freeze keeps the active pointer fixed while the restore-done message is addressed to
        // it. The finally unfreezes even when the pending-ack check throws.
        try {
            if (m_delegator.getProxyingHandle() != null)
                m_delegator.getProxyingHandle().freezeProxy();

            DurableSMOUpdateEvt evt = null;
            boolean disconnectAfterFinalRemoteRestore = false;
            synchronized(m_delegator.getSyncObj())
            {
                // Only in state 4 does completion go through the delegate and check for a
                // restore-done notice.
                switch(m_delegator.getState())
                {
                    case 4:

                        m_delegate.finalRemoteRestoreComplete(pos);
                        // A broker that was itself the restoring broker must tell the active
                        // broker that its phases are done, and records an SMO update event with no
                        // restoring id.
                        if (  m_CWADSRestoringBroker != null &&
                              m_CWADSRestoringBroker.getId() == m_delegator.getId())
                        {
                            if (DEBUG1)
                                debug("Restoring broker needs to send CWADS_REMOTE_RESTORE_DONE to new active broker ");
                            evt = new DurableSMOUpdateEvt(m_delegator.getId(),
                                            m_CWADSPreviousBroker.getId(),
                                            -1L);
                            if (!isLocallyConnected())
                            {
                                if (m_delegator.getProxyingHandle() != null)
                                {
                                    if (DEBUG1)
                                        debug("waitForProxyAcks before sending remote restore done");
                                    // All forwarded messages must be acked by the proxy first.
                                    // Messages still pending afterwards abort with
                                    // InterruptedException before anything is sent.
                                    m_delegator.getProxyingHandle().waitForProxyAcks();

                                    // Messages still pending after the ack wait mean we cannot send done yet.
                                    if (m_delegator.getOutQueue().countPending() > 0)
                                        throw new InterruptedException("Messages still pending acknowledgement");
                                }
                                // notify current active broker
                                s_reg.getCWADSMsgHandler().sendRemoteRestorePhasesDone(m_CWADSActiveBroker, m_delegator);
                            }
                            else if (DEBUG0)
                            {
                                debug("FINAL REMOTE RESTORE COMPLETE WITH ACTIVE BROKER AS RESTORING BROKER:\n A: " + getBrokerFromCC(m_CWADSActiveBroker) + "\n P: " + getBrokerFromCC(m_CWADSPreviousBroker) + "\n R: " + getBrokerFromCC(m_CWADSRestoringBroker));
                            }
                            m_CWADSRestoringBroker = null;
                        }
                        else
                        {
                            if (DEBUG1)
                                debug("The new active broker does not need to send anything during finalRemoteRestoreComplete");
                        }
                        break;
                    default:
                        if (DEBUG0)
                            debug("WARNING: Completing FINAL_REMOTE_RESTORE state without ever entering the state. unless a disconnect maybe?");
                }
                // The flag is read and cleared in the same synchronized step, so each request is
                // reported once.
                disconnectAfterFinalRemoteRestore = m_disconnectAfterFinalRemoteRestore;
                m_disconnectAfterFinalRemoteRestore = false;
            }

            // The SMO event is logged after the sync block is left.
            if (evt != null)
                s_reg.getAgentRegistrar().logDurableSubscriptionSMOUpdate(false, m_delegator, evt);

            return disconnectAfterFinalRemoteRestore;
        }
        finally
        {
            if (m_delegator.getProxyingHandle() != null)
                m_delegator.getProxyingHandle().unfreezeProxy();
        }
    }

    // While remotely connected, wait until the last subscribe event we've
    // seen has been flushed to the log.
    private void flushProxyDoubtStatus() throws InterruptedException
    {
        // Repeats while remote and a subscribe event is recorded. Each pass starts a log flush and
        // waits for that event, and removeSubscribeEvt clears the field once it is settled.
        while (isRemotelyConnected() && m_lastSubscribeEvt != null)
        {
            LogEvent last = m_lastSubscribeEvt;
            if (DEBUG) {
                BrokerComponent.getComponentContext().logMessage(this + ": Flushing proxy doubt status: " + last, 3);
            }
            if (last != null)
            {
                s_reg.getLogManager().beginFlush();
                s_reg.getLogManager().waitForFlush(last);
            }
        }
    }


    public void waitToStartFinalRemoteRestore() throws InterruptedException
    {
        // Passed straight through to the delegate.
        m_delegate.waitToStartFinalRemoteRestore();
    }



    public void waitToStartFinalRestore() throws InterruptedException
    {
        // The final restore waits until no proxy is still disconnecting.
        synchronized(m_disconnectingProxies)
        {
            while(m_disconnectingProxies.size() > 0)
            {
                if (DEBUG0)
                    debug("Waiting for proxy disconnects: " + m_disconnectingProxies.size());
                m_disconnectingProxies.wait();
            }
        }

        m_delegate.waitToStartFinalRestore();
    }

    /**
     * Records a proxy disconnect and wakes anything waiting on the delegate. If the proxy still
     * has in-doubt messages, the whole proxy is marked in doubt.
     */
    public void addDisconnectingProxy(IClientContext proxy)
    {
        if (!Config.ENABLE_INTERBROKER)
            return;
        synchronized(m_disconnectingProxies)
        {
            m_disconnectingProxies.add(new Long(proxy.getId()));
        }
        // Wake up anyone waiting on the delegate
        synchronized(m_delegate.getSyncObj())
        {
            m_delegate.getSyncObj().notifyAll();
        }

        boolean setGeneralInDoubt = false;
        if (m_inDoubtProxyTracker.hasInDoubtMessages(proxy))
            setGeneralInDoubt = true;

        if (setGeneralInDoubt)
            notifyProxyInDoubt(proxy);
    }

    public void removeDisconnectingProxy(IClientContext proxy)
    {
        synchronized(m_disconnectingProxies)
        {
            m_disconnectingProxies.remove(new Long(proxy.getId()));
            // Waiters are woken only when the last disconnecting proxy leaves.
            if (m_disconnectingProxies.size() == 0)
            {
                m_disconnectingProxies.notifyAll();
            }
        }
    }


    public void addSubscribeEvt(SubscribeEvt se)
    {
        // Only the newest event by sequence number is kept. Example: with 5 stored, adding 3 is
        // ignored and adding 7 replaces it.
        synchronized(m_delegator.getSyncObj())
        {
            // See notes at flushProxyDoubtStatus().
            if (m_lastSubscribeEvt == null ||
                se.getSeqNo() > m_lastSubscribeEvt.getSeqNo())
            {
                if (DEBUG) {
                    BrokerComponent.getComponentContext().logMessage(this + " Adding SubscribeEvt: " + se, 3);
                }
                m_lastSubscribeEvt = se;
            }
        }
    }

    public void removeSubscribeEvt(SubscribeEvt se)
    {
        synchronized(m_delegator.getSyncObj())
        {
            // Clears only when the removed event is at least as new as the stored one. Example:
            // removing 5 while 7 is stored keeps 7.
            if (m_lastSubscribeEvt != null &&
                se.getSeqNo() >= m_lastSubscribeEvt.getSeqNo())
            {
                m_lastSubscribeEvt = null;
            }
        }
    }

    /**
     * Polled at the end of each monitor interval. It reports an acknowledgment pause when a client
     * in a receiving state stays idle with guaranteed messages pending.
     */
    class ActivityTracker implements IActivityMonitorHandle
    {
        private boolean m_firstTime;
        private boolean m_active;

        /**
         * Monitoring needs a positive interval and ack mode 4, 5 or 6.
         */
        public boolean isActivityMonitoringEnabled(){
            return (Config.ACKNOWLEDGE_MONITOR_INTERVAL > 0) &&
                    ((getAckMode() == 4) ||
                    (getAckMode() == 6) ||
                    (getAckMode() == 5));
        }

        public void startActivityMonitoring()
        {
            if (isActivityMonitoringEnabled())
            {
                reset();
                // Resetting before registering makes the first interval a warm-up that is never
                // judged.
                s_reg.getPollingThread().register(m_activityTracker);
            }
        }

        public void stopActivityMonitoring()
        {
            s_reg.getPollingThread().unregister(m_activityTracker);
        }

        public synchronized void setActive()
        {
            m_active = true;
        }

        public synchronized void reset()
        {
            m_firstTime = true;
            m_active = false;
        }

        /**
         * Example: after a reset, the first interval is skipped; an interval with setActive only
         * clears the flag; the first interval with neither runs the inactivity check.
         */
        public void onEndInterval()
        {
            synchronized(this)
            {
                if (m_firstTime)
                {
                    m_firstTime = false;
                    m_active = false;
                    return;
                }
                if (m_active)
                {
                    m_active = false;
                    return;
                }
            }
            // The check runs outside this tracker's monitor, because it takes the client's sync
            // object.
            boolean ccinactive = checkIfApparentlyInactive();

            if (ccinactive)
                reportCCInactive();
        }

        private boolean checkIfApparentlyInactive()
        {
            // Having gone for ACKNOWLEDGE_MONITOR_INTERVAL, if the CC is receiving
            // messages, has guaranteed messages pending ack, has an empty mgram
            // queue and is held back by stopped publishers, restore space or
            // offloaded messages, then it is apparently inactive.
            synchronized(getSyncObj())
            {
                if (isInMessageReceiveState() &&
                    getPendingGuarCount() > 0 &&
                    isMgramQueueEmpty() &&
                        (hasStoppedPublishers()
                        || isWaitingForRestoreSpace()
                        || !getOutQueue().getOffloadedPubSubQueue().isEmpty()))
                {
                    if (DEBUG0)
                        debug("checkIfApparentlyInactive (2)" + " state= "  + getState() +
                          " guarCount= " + getPendingGuarCount() +
                          " queueEmpty=  " + isMgramQueueEmpty() +
                          " stoppedPubs= " + hasStoppedPublishers() +
                          " waitForRestoreSpace= " + isWaitingForRestoreSpace() +
                          " ftd= " + !getOutQueue().getOffloadedPubSubQueue().isEmpty() +
                          " ****Appears Inactive " + this);
                    return true;
                }
                return false;
            }
        }
        /**
         * States 3 through 8 count as receiving.
         */
        private boolean isInMessageReceiveState()
        {
            switch(getState()) {
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    return true;
                default:
                    return false;
            }
        }

        private void reportCCInactive()
        {
            if (DEBUG0)
                debug("***** " + "reportCCInactive: " + "Sending notification ");

            BrokerManagementNotificationsHelper.sendAcknowledgmentPauseNotification(
            Config.BROKER_NAME,
            Config.ROUTING_NODE_NAME,
            getUid(), getConnectId(),
            SessionConfig.getDurableJMSClientIDFromAppid(getAppid()),
            SessionConfig.getDurableSubNameFromAppid(getAppid()));
        }

        /**
         * The connect id is the part of the channel 0 appid before "$CONNECTION$", or an empty
         * string when there is no connection, listener or appid.
         */
        private String getConnectId()
        {
            String connectID = null;
            AgentConnection ac = getConnection();
            AgentListener al = null;
            String chan0AppID = null;
            if (ac != null)
            {
                al = ac.getAgentListener();
            }
            if (al != null)
            {
                chan0AppID = al.getChan0Appid();
            }
            if (chan0AppID != null)
                connectID = chan0AppID.substring(0, chan0AppID.indexOf("$CONNECTION$"));
            if (connectID == null)
                connectID = "";
            return connectID;
        }
        public String toString(){
            return "ActivityTracker for " + DurableClientContext.this;
        }
    }

    public DurableCCTracker getDurableCCTracker(){
        // Group members share the group's tracker, so counts from every member land in one place.
        if (m_delegator.isGroupSubscriptionMember())
            return m_delegator.getGroupSubscriptionCC().getDurableCCTracker();
        return m_tracker;
    }

    public final boolean recheckRestoredMgram(IMgram m){
        // After the delegate accepts the message, it is also checked against the subscription's
        // broker-side selector and subject filter.
        if (!m_delegate.recheckRestoredMgram(m))
            return false;

        BrokerSubscription bs = m_delegator.getDurableBrokerSubscription();
        if (bs == null)
            return true;

        // Only unfiltered subscriptions with selectors evaluated at the broker are checked here. A
        // message that fails is acked at once, so it leaves pending state and the tracker counts.
        if (bs.hasSelectors() &&
            bs.getUnfiltered() &&
            bs.getSelectorAtBroker())
        {
            boolean match = bs.isMessageForSubscription(m);
            if (!match)
            {
                if (DEBUG1)
                    debug("Message didn't pass the selector, tracking is " + m.getGuarenteedTrackingNum());

                m_delegator.handleNormalAck(m.getGuarenteedTrackingNum(), false, null, m );
                return false;
            }
        }
        // Guaranteed non-system messages that no longer match the subscription's subjects are
        // rejected without an ack.
        if (m.hasSubject() && !m.getSubject().isSystem() &&
            m.isGuarenteed() && !bs.matchAndFilterSubject(m))
        {
            return false;
        }

        return true;
    }



    /**
     * Claims a reentrant registry update for the current thread. Example: thread A begins twice
     * (count 2) and ends twice, which clears ownership and wakes waiters.
     */
    public final boolean beginRegistryUpdate()
    {
        if (!InterbrokerHook.isSet())
            return true;

        synchronized(m_registryUpdateMutex)
        {
            if (m_regUpdateThread == null)
            {
                m_regUpdateThread = Thread.currentThread();
                m_regUpdateCount = 0;
            }
            // Another thread releases the delegator lock, waits for one wakeup and returns false.
            // The lock is not taken again here.
            if (m_regUpdateThread == Thread.currentThread())
            {
                m_regUpdateCount++;
                return true;
            }
            else
            {
                m_delegator.unlock();
                try
                {
                    m_registryUpdateMutex.wait();
                }
                catch (InterruptedException ex)
                {
                    Thread.currentThread().interrupt();
                }
                return false;
            }
        }
    }


    /**
     * Returns true only after waiting on another thread's update, with the delegator lock
     * released. Without an update in progress, or when the caller already owns it, it returns
     * false at once.
     */
    public boolean waitForRegistryUpdate() throws InterruptedException
    {
        if (!InterbrokerHook.isSet())
            return false;

        synchronized(m_registryUpdateMutex)
        {
            if (m_regUpdateThread == null ||
                m_regUpdateThread == Thread.currentThread())
            {
                return false;
            }
            m_delegator.unlock();
            m_registryUpdateMutex.wait();
            return true;
        }
    }


    public final void endRegistryUpdate()
    {
        if (!InterbrokerHook.isSet())
            return;

        synchronized(m_registryUpdateMutex)
        {
            // Only the owning thread may end an update; any other thread gets
            // IllegalMonitorStateException.
            if (m_regUpdateThread != Thread.currentThread())
                throw new IllegalMonitorStateException("endRegistry update with no begin!");
            // Ownership is released only when the count reaches zero.
            if (--m_regUpdateCount == 0)
            {
                m_regUpdateThread = null;
                synchronized(m_registryUpdateMutex)
                {
                    m_registryUpdateMutex.notifyAll();
                }
            }
        }

        // Check whether the CC can now be unregistered.
        s_reg.checkUnregister(m_delegator);
    }

    /**
     * An update in progress blocks unregistering regardless of what the delegate says.
     */
    public boolean okToUnregister()
    {
        if (InterbrokerHook.isSet())
        {
            synchronized(m_registryUpdateMutex)
            {
                if (m_regUpdateCount > 0)
                {
                    if (DEBUG0)
                        debug("okToUnregister is false because registry update is in progress");
                    return false;
                }
            }
        }

        return m_delegate.okToUnregister();
    }


    /**
     * The durable tracker doubles as the size tracker.
     */
    public ICCSizeTracker getCCSizeTracker(){
        return (ICCSizeTracker)getDurableCCTracker();
    }

    /**
     * Keeps doubt per message and per whole proxy. The tracking-number table and the per-proxy
     * tables are kept as reverse maps of each other, and the set holds proxies in doubt as a
     * whole.
     */
    private class InDoubtProxyMessageTracker
    {
        // tracking number -> proxy the message is in doubt against
        LongHashTable m_inDoubtTrackingTable = new LongHashTable();

        // proxy id -> (tracking number -> message)
        LongHashTable m_inDountProxyMessages = new  LongHashTable();
        private HashSet m_inDoubtProxies = new HashSet();

        /**
         * Each tracking number may be in doubt against one proxy only. A repeat for the same proxy
         * is skipped; a repeat for a different proxy raises an assertion.
         */
        private final synchronized void addInDoubtMessages(IndexedList messages, IClientContext proxy)
        {
            Enumeration enu = messages.elements();
            LongHashTable proxyMessages = (LongHashTable)m_inDountProxyMessages.get(proxy.getId());
            if (proxyMessages == null) {
                proxyMessages = new LongHashTable();
                m_inDountProxyMessages.put(proxy.getId(), proxyMessages);
            }
            while(enu.hasMoreElements())
            {
                IMgram m = (IMgram)enu.nextElement();
                long tracking = m.getGuarenteedTrackingNum();

                if (DEBUG) {
                    BrokerComponent.getBrokerComponent();
                    BrokerComponent.logMessage("Adding in doubt proxy message: trk=" + tracking, BrokerComponent.getLevelInfo());
                }

                IClientContext alreadyIndoubt = (IClientContext)m_inDoubtTrackingTable.put(tracking, proxy);
                if (alreadyIndoubt != null) {
                    if (alreadyIndoubt.getId() != proxy.getId()){
                        throw new EAssertFailure("Message indoubt against multiple neighbors: " + proxy + " and " + alreadyIndoubt);
                    }
                    continue;
                }
                proxyMessages.put(tracking, m);
            }
        }

        /**
         * Not synchronized itself; its caller holds the tracker's monitor, which notifyAll
         * requires. Returns true only when the proxy's last in-doubt message is removed. Example:
         * proxy P holds tracking numbers 10 and 11; removing 10 returns false and removing 11
         * returns true.
         */
        final boolean removeMessage(long tracking)
        {
            IClientContext proxy = (IClientContext)m_inDoubtTrackingTable.remove(tracking);
            if (proxy == null)
                return false;
            LongHashTable proxyMessages = (LongHashTable)m_inDountProxyMessages.get(proxy.getId());
            if (proxyMessages == null)
                throw new EAssertFailure("In doubt message for a proxy with no message association");
            proxyMessages.remove(tracking);
            if (DEBUG) {
                BrokerComponent.getBrokerComponent();
                BrokerComponent.logMessage("Removing in doubt proxy message: trk=" + tracking, BrokerComponent.getLevelInfo());
            }
            // An empty per-proxy table is dropped, so hasInDoubtMessages counts only proxies that
            // still hold messages.
            if (proxyMessages.isEmpty()){
                m_inDountProxyMessages.remove(proxy.getId());
                notifyAll();
                if (m_restoreDeferredForProxyAcks){
                    Object[] args = {DurableSubscriptionUtil.getJMSClientID(m_delegator.getAppid()), proxy.getUid()};
                    if (DEBUG) {
                        BrokerComponent.getBrokerComponent();
                        BrokerComponent.logMessage(MessageFormat.format(prAccessor.getString("DURABLE_NO_LONGER_WAITING_FOR_ACKS"), args), BrokerComponent.getLevelInfo());
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * True when any proxy still has in-doubt messages.
         */
        final boolean hasInDoubtMessages()
        {
            return !m_inDountProxyMessages.isEmpty();
        }

        // Return true if this proxy has in doubt messages
        final synchronized boolean hasInDoubtMessages(IClientContext proxy)
        {
            return m_inDountProxyMessages.containsKey(proxy.getId());
        }

        /**
         * Refuses to start delivery while any registered proxy has in-doubt messages. Entries of
         * proxies that are no longer registered are cleared along the way without blocking the
         * start.
         */
        final boolean okToStartDelivery()
        {
            if (m_inDountProxyMessages.isEmpty())
                return true;

            Enumeration keys = m_inDountProxyMessages.keys();
            String inDoubtBrokers = null;
            while (keys.hasMoreElements()){
                Long cid = (Long)keys.nextElement();
                try{
                    // The uids of the registered proxies build the comma-separated list used in
                    // the warning text.
                    IClientContext cc = s_reg.getClient(cid);
                    if (inDoubtBrokers == null){
                        inDoubtBrokers = cc.getUid();
                    }
                    else
                    {
                        inDoubtBrokers = inDoubtBrokers + "," + cc.getUid();
                    }
                }
                catch(EClientNotRegistered ecnr)
                {
                    // clear out and quietly remove ids that no longer belong
                    // to registered proxies
                    clearProxyDoubtMessages(cid);
                }
            }
            if (inDoubtBrokers != null){
                Object[] args = {DurableSubscriptionUtil.getJMSClientID(m_delegator.getAppid()), inDoubtBrokers};
                if (DEBUG) {
                    BrokerComponent.getBrokerComponent();
                    BrokerComponent.logMessage(MessageFormat.format(prAccessor.getString("DURABLE_RESTORE_WAITING_FOR_ACKS"), args), BrokerComponent.getLevelWarning());
                }
                return false;
            }
            return true;
        }

        /**
         * Returns a copy, so callers can use the set without the tracker's monitor.
         */
        final synchronized HashSet getIndoubtProxyIds()
        {
            HashSet ret = (HashSet)m_inDoubtProxies.clone();
            if (!m_inDountProxyMessages.isEmpty())
            {
                ISizedEnumeration enu = m_inDountProxyMessages.keyList();
                while(enu.hasMoreElements())
                {
                    ret.add(enu.nextElement());
                }
            }
            return ret;
        }

        /**
         * Drops all in-doubt messages of a proxy from both tables. Group members also return each
         * such message to the group with redelivery, in-doubt and save flags set. Returns false
         * when the proxy had none.
         */
        final boolean clearProxyDoubtMessages(long proxyId)
        {
            LongHashTable proxyMessages = (LongHashTable)m_inDountProxyMessages.remove(proxyId);
            if (proxyMessages == null)
                return false;

            Enumeration enu = proxyMessages.keyList();
            while(enu.hasMoreElements())
            {
                Long tracking = (Long)enu.nextElement();
                if (DEBUG0)
                    debug("Cleared in doubt message: " + tracking + " ");
                m_inDoubtTrackingTable.remove(tracking.longValue());
                if (m_delegator.isGroupSubscriptionMember())
                {
                    IMgram m = (IMgram)proxyMessages.get(tracking);
                    if (m != null)
                    {
                        if (DEBUG0)
                            debug(MgramTrace.diagnosticString("RETURNING IN DOUBT MESSAGE TO GROUP:", null, m));
                        m_delegator.getGroupSubscriptionCC().processGroupMemberMgram(m,
                            null, m_delegator, true, true, true);
                    }
                }
            }
            return true;
        }


        /**
         * Waits until no whole proxy is in doubt; notifyProxyDoubtResolved wakes it.
         */
        private synchronized void waitForDoubtResolution() throws InterruptedException
        {
            while(m_inDoubtProxies.size() > 0)
            {
                if (DEBUG0)
                    debug("Waiting for in doubt resolution before starting initial restore: " + m_inDoubtProxies);
                wait();
            }
        }

        private synchronized void notifyProxyInDoubt(IClientContext proxy)
        {
            // Non-group members drop per-message doubt because the whole proxy is now in doubt.
            // The registry is updated only when the proxy is newly added, but registerInDoubt runs
            // on every call.
            if (!m_delegator.isGroupSubscriptionMember())
                clearProxyDoubtMessages(proxy.getId());
            if (m_inDoubtProxies.add(new Long(proxy.getId())))
                setProxyDoubtStatus();
            proxy.getProxyHandle().registerInDoubt(m_delegator);
        }


        private synchronized void notifyProxyDoubtResolved(IClientContext proxy)
        {
            // The registry is refreshed if either kind of doubt was cleared. Waiters are always
            // woken.
            boolean doubtCleared = false;
            if (m_inDoubtProxies.remove(new Long(proxy.getId())))
                doubtCleared = true;
            if (clearProxyDoubtMessages(proxy.getId()))
                doubtCleared = true;

            if (doubtCleared)
                setProxyDoubtStatus();

            proxy.getProxyHandle().unregisterInDoubt(m_delegator);
            notifyAll();
        }

        private boolean hasInDoubtProxies()
        {
            return !m_inDoubtProxies.isEmpty();
        }
    }

    /**
     * A state change run by trySwitchLive under the dispatch switch lock, on every path it takes.
     */
    private interface IStateSwitcher
    {
        public void doStateChangeOp(Object arg);
    }


    private final String getBrokerFromCC(long id)
    {
        return "" + id;
    }

    /**
     * Labels for debug output: NONE for null, LOCAL for this context, the uid for interbroker
     * contexts, and uid/appid wrapped in !!! for any other context.
     */
    private final String getBrokerFromCC(IClientContext cc)
    {
        if (cc == null) return "NONE";
        if (cc.getId() == getId()) return "LOCAL";
        if (!cc.isInterbroker())
            return "!!!" + cc.getUid() + "/" + cc.getAppid() + "!!!";
        else
            return cc.getUid();
    }

    /**
     * Debug output is prefixed with the appid so lines from different durables can be told apart.
     */
    public void debug(String s){
        super.debug(getAppid() + "-" + s);
    }

}
