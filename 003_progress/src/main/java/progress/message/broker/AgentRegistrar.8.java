package progress.message.broker;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;
import java.security.Principal;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import progress.message.broker.gs.GSManager;
import progress.message.broker.gs.GSVirtualClock;
import progress.message.client.EUserAlreadyConnected;
import progress.message.gr.RouterManager;
import progress.message.net.ISocketHandler;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISubject;
import progress.message.zclient.IUser;
import progress.message.zclient.SessionConfig;

/**
 * Agent Registrar.
 */
public final class AgentRegistrar extends DebugObject
    implements ISocketHandler, IUser, IStateListener, IStateController
{
    /**
     * Registration subject space
     */
    public AgentSubjectSpace m_regSub;

    private LogManager m_logmgr;
    /**
     * Dirty client ids, stored with each Long id as both key and value.
     */
    private Hashtable m_dirtyClients;
    private ExpirationQueue m_expSubs;
    private GroupSubscriptions m_groupSubs;
    private RouterManager m_routerMgr;
    private GSManager m_gsManager;
    /**
     * Held around changes to client subscription tables, the subject space, group subscriptions
     * and recovered subscriptions in this class.
     */
    private Object m_subscriptionMutex = new Object();
    /**
     * Recovered subscriptions keyed by the client id as a Long.
     */
    private HashMap m_recoveredSubscriptions = new HashMap();

    /* Removes the client's subscription to the subject, logs it if it was
     * persistent or replicated and sends an unsubscribe notification.
     * If checkCCConnected is set, a connected client is not unsubscribed.
     */
    public final void unsubscribe(UnsubscribeEvt evt,
                                  boolean checkCCConnected)
        throws EClientNotRegistered,
               EOldVirtualClockException, InterruptedException,
               EUserAlreadyConnected, InterruptedException,
               EOldVirtualClockException,
               EClientNotRegistered
    {
        long id                                 = evt.getClientId();
        ISubject subject                        = evt.getSubject();
        boolean logged                          = evt.isLogged();
        GSVirtualClock vc                       = evt.getVirtualClock();
        boolean needsLog                        = false;
        boolean needsReplicationOnly            = false;
        boolean persistent                      = false;
        boolean remoteSubscription              = false;
        // Checked once here. When this is set, the GS manager and the interbroker hook are not
        // told of the unsubscribe.
        boolean gsExpirableSubject              = evt.getSubject().equals(
            "$ISYS.GSA.expirableSubject");
        String connectID                        = null;
        if (DEBUG) debug("unsubscribing client " + id + " from " + subject);

            // xlate id to client context reference
        IClientContext cc = lockContext(id);
        if (cc == null)
            throw new EClientNotRegistered(id);
        if (checkCCConnected && cc.isConnected()) {
            if (DEBUG) debug(new Date(System.currentTimeMillis()) +
                " cc is connected skipping unsubscribe for cc " +
                id + " from " + subject);
            // The client was locked by lockContext but the try/finally that unlocks it has not
            // started yet, so it is unlocked by hand before throwing. A connected client keeps its
            // subscription when checkCCConnected is set.
            cc.unlock();
            throw new EUserAlreadyConnected(cc.getAppid());
        }
        IClientContext remoteNodeCC             = null;
        String remoteNodeName                   = null;
        String remoteBrokerName                 = null;
        String remoteUserID                     = null;
        MergedBrokerSubscription mergedSub      = null;
            // if the last subscription from this remote node goes away
        boolean freeGSTracker                   = false;

        BrokerSubscription bs =  null;
        try {
            synchronized(m_subscriptionMutex) {
                    //GSM specific cc state sync code
                if (vc != null) {
                    GSVirtualClock currentVc = null;
                    BrokerSubscription gbs =
                        (BrokerSubscription)cc.getSubscriptions().get(subject);
                    if (gbs != null) {
                        currentVc = gbs.getVirtualClock();
                    }
                    if ((vc != null) && (currentVc != null)) {
                        // An event whose virtual clock is older than the stored subscription's
                        // clock is rejected; an equal or newer clock goes ahead. The throw happens
                        // inside the try, so the finally block still unlocks the client.
                        if (vc.compareTo(currentVc) < 0) {
                            throw new EOldVirtualClockException(
                                "Virtual clock:" +
                                vc + " staler than:" + currentVc);
                        }
                    }
                }
                remoteNodeName = cc.getRemoteNode();
                if ((remoteNodeName != null) &&
                    !subject.getSubjectString().equals(
                        "$ISYS.GSA.expirableSubject")) {
                    remoteSubscription = true;
                    // If the remote node's client is not registered, remoteNodeCC stays null. The
                    // subscription is still treated as remote, but no remote-side cleanup happens.
                    try {
                        remoteNodeCC = getClient(m_routerMgr.
                            getRemoteNodeGSClientID(cc.getRemoteNode()));
                        if (remoteNodeCC != null) {
                            Principal p = 
                                m_gsManager.
                                    getRemoteNodePrincipal(remoteNodeName);
                            if (p != null) {
                                remoteUserID = p.getName();
                            }
                            remoteBrokerName = RouterManager.
                                getRemoteBrokerFromGSAppID(cc.getAppid());
                        }
                    } catch (EClientNotRegistered ex) {
                        // ignore
                    }
                }
                // First remove the subscription.
                bs = (BrokerSubscription)
                    cc.getSubscriptions().remove(subject);

                cc.checkSpecialGroupSubscription();

                // if we deleted a valid subscription, advertise the change
                if (bs !=  null) {
                    boolean lastBrokerSubscription = false;

                    persistent = bs.getLabel().isPersistent();
                    // An event that is already logged is not logged again. Only a new unsubscribe
                    // of a persistent or replicate-only subscription is written.
                    needsLog = persistent && !logged;
                    needsReplicationOnly =
                        bs.isReplicateOnly() && !logged;

                    // If we unsubscribed from a persistent subject,
                    // and the subject contains a time to expiration,
                    // remove it from the expiration queue.
                    if (persistent && bs.isExpirable() && bs.hasTTE()) {
                        m_expSubs.remove(bs);
                    }

                    if (persistent && cc.isDurable()) {
                        cc.setDurableBrokerSubscription(null);
                    }

                    if (remoteSubscription) {
                        mergedSub = (MergedBrokerSubscription)bs.getParent();
                        // If this is the last subscription from this remote
                        // subject free the tracker
                        lastBrokerSubscription = mergedSub.
                            removeSubscription(bs);
                        if (lastBrokerSubscription) {
                            freeGSTracker = true;
                            if (remoteNodeCC != null) {
                                remoteNodeCC.getSubscriptions().
                                    remove(subject);
                            }
                        }
                    }

                    // Group members are not in the subject space; they are removed from the group
                    // subscriptions after the mutex block. A remote subscription leaves the
                    // subject space only when its last merged member goes, and it is keyed by the
                    // remote node's client context.
                    if (!bs.isGroupMember()) {
                        // Remove the subscription from the subject space;
                        // a remote one only once its last subscription is gone.
                        if (remoteSubscription) {
                            if (lastBrokerSubscription) {
                                if (remoteNodeCC != null) {
                                    m_regSub.
                                        removeSubscription(subject,
                                                           remoteNodeCC);
                                }
                            }
                        } else {
                            m_regSub.removeSubscription(subject, cc);
                        }
                    }

                    cc.releasePublishersBlockedOnDbSpace();

                    if (InterbrokerHook.isSet() && !remoteSubscription &&
                        !gsExpirableSubject) {
                        if (cc.getAppid().
                            startsWith("$DURABLE$")) {
                            if (DEBUG) {
                                debug("CWADS_DEBUG: " +
                                    "processing cwads unsubscribe evt  " +
                                      "subject = " +
                                      bs.getSubject() + "\n "+
                                      "appid = " + cc.getAppid() + "\n " +
                                      "active broker = " +
                                      cc.getCWADSActiveBroker());
                            }
                            // A persistent, non-system subscription of a "$DURABLE$" client is
                            // propagated unless the event suppresses it. Other clients send a
                            // plain unsubscribe event.
                            if (!evt.getSuppressCWADSPropagation() &&
                                !SessionConfig.isSystemSubject(
                                    bs.getSubject()) &&
                                bs.getLabel().isPersistent()) {
                                InterbrokerHook.notifyCWADSEvent(
                                       102,
                                                    cc, bs);
                            }
                            // Clients with a session version below 28 have their active CWADS
                            // broker cleared under the proxy lock. The handle is read again in
                            // finally, so unlockProxy runs only if a handle is still present.
                            if (cc.getClientSessionVer() <
                                28) {
                                try {
                                    if (cc.getProxyingHandle() != null) {
                                        cc.getProxyingHandle().lockProxy();
                                        cc.setCWADSActiveBroker(null,
                                                                true);
                                    }
                                }
                                finally {
                                    if (cc.getProxyingHandle() != null) {
                                        cc.getProxyingHandle().unlockProxy();
                                    }
                                }
                            }
                        }
                        else {
                            InterbrokerHook.unsubscribeEvent(bs);
                        }
                    }
                }

                // Log it if the subject was marked as "persistent".
                if (needsLog || needsReplicationOnly) {
                    if (needsReplicationOnly) {
                        evt.setReplicateOnly(true);
                    }
                    // wait if there are any publishes that are
                    // yet to be processed
                    cc.waitForPubDispatches();

                    long seqno = getLogManager().getSeqNo();
                    getDeleteSubscriptionManager().
                        registerIdForDeletion(cc, cc.getId(), seqno,
                                              evt.isReplicateOnly());
                    getLogManager().addEvent(evt, true);
                }

                // Inform GS Subsystem that the subscription has been removed
                if (getGSManager() != null && bs != null &&
                    !gsExpirableSubject) {
                    getGSManager().
                        globalUnsubscribe(bs);
                }

                // checkUnregister runs only when a subscription was actually removed.
                if (bs != null) {
                    checkUnregister(cc);
                }
            }

            // If it is persistent, mark the client as dirty,
            // and put it in the queue for stabilization.
            if (persistent && !cc.isDirty()) {
                cc.setDirty(true);
                Long ID = new Long(id);
                m_dirtyClients.put(ID, ID);
            }
            if (bs != null) {
                if (bs.isGroupMember()) {
                    // The mutex is taken again just for the group removal, while the client stays
                    // locked.
                    synchronized (m_subscriptionMutex) {
                        m_groupSubs.removeSubscription(bs);
                    }
                }
            }
        }
        finally {
            // We're done with the client. Unlock it.
            cc.unlock();

            // Delete the database messages for the client
            // if the event was logged or replicated.
            if (needsLog || needsReplicationOnly) {
                deleteSubscriberMessages(id, cc, evt.getSeqNo(), true,
                                         evt.isReplicateOnly());
            }

            // reset the durable tracker
            if (!logged) {
                DurableCCTracker tracker =
                    getDurableManager().getDurableTracker(cc.getId());
                if (tracker != null) {
                    tracker.reset();
                }
            }
        }

        // Both locks were released above, so the remote node's table is checked again under its
        // own lock. The tracker is freed only if no subscription for the subject has reappeared
        // there since the merged entry was removed.
        if (remoteNodeCC != null) {
            if (mergedSub != null) {
                if (freeGSTracker) {
                    remoteNodeCC.lock();
                    try {
                        if (remoteNodeCC.getSubscriptions().
                            get(mergedSub.getSubject()) == null) {
                            m_gsManager.
                                freeGSTracker(mergedSub);
                        }
                    }
                    finally {
                        remoteNodeCC.unlock();
                    }
                }
            }
        }

        // and unblock its client
        if (!needsLog && !needsReplicationOnly) {
            evt.localUnsubscribeDone();
        }
        // Notify of unsubscribe.
        try {
            if (subject.isTemporary() ||
                (!SessionConfig.isSystemSubject(subject) &&
                !subject.isSonicMQSubject() &&
                    !evt.getSuppressCWADSPropagation())) {

                String userID = null;
                // userID is set only for a local subscriber. For a remote one it stays null and
                // remoteUserID carries the remote principal instead.
                if (remoteUserID == null)
                    userID =
                        cc.getUid();
                String appID = cc.getAppid();
                if (appID == null)
                    appID = "";
                String clientID = null;
                String subscriptionName = null;
                // connectID is still null at this point, so every persistent subscription takes
                // this branch.
                if (persistent && (connectID == null)) {
                    AgentConnection ac = cc.getConnection();
                    AgentListener al = null;
                    String chan0AppID = null;
                    if (ac != null) {
                        al = ac.getAgentListener();
                    }
                    if (al != null) {
                        chan0AppID = al.getChan0Appid();
                    }
                    if (chan0AppID != null) {
                        // The connect ID is the part of the channel-0 appid before "$CONNECTION$":
                        // "abc$CONNECTION$1" gives "abc". If the marker is missing, indexOf
                        // returns -1 and substring throws. The catch below absorbs that, so no
                        // notification is sent.
                        connectID = chan0AppID.substring(0,
                                   chan0AppID.indexOf("$CONNECTION$"));
                    }
                    clientID =
                            DurableSubscriptionUtil.getJMSClientID(appID);
                     subscriptionName =
                         DurableSubscriptionUtil.getSubscriptionName(appID);
                } else {
                    connectID =
                        SessionConfig.getConnectIDFromSubscriberAppid(appID);
                }

                BrokerManagementNotificationsHelper.
                    sendBrokerUnsubscribeNotification
                (
                    Config.BROKER_NAME,
                    Config.ROUTING_NODE_NAME,
                    userID,
                    clientID,
                    connectID,
                    subject.getSubjectString(),
                    subscriptionName,
                    remoteNodeName,
                    remoteBrokerName,
                    remoteUserID
                );
                if (DEBUG) {
                    System.out.println("AR.unsubscribeInternal: "+
                                       "userID = " + userID + ", "+
                                       "appID = " + appID + ", "+
                                       "connectID = " + connectID + ", "+
                                       "subscriptionName = " +
                                       subscriptionName + ", "+
                                       "topicName = " +
                                       subject);
                }
            }
        } catch (Exception e) {
            if (DEBUG) {
                System.out.println("Exception while attempting to send " +
                    "unsubscribe notification, e = " +
                    e.getMessage());
            }
        }
        if (DEBUG) debug("unsubscribe done");
    }

    public void recoverUnsubscribe(UnsubscribeEvt evt)
        throws EClientNotRegistered,
               EOldVirtualClockException, InterruptedException
    {
        long id                                 = evt.getClientId();
        ISubject subject                        = evt.getSubject();
        GSVirtualClock vc                       = evt.getVirtualClock();
        boolean persistent                      = false;
        boolean remoteSubscription              = false;
        boolean gsExpirableSubject              = evt.getSubject().equals(
            "$ISYS.GSA.expirableSubject");
        if (DEBUG) debug("unsubscribing client " + id + " from " + subject);

        // xlate id to client context reference
        IClientContext cc = lockContext(id);
        if (cc == null)
            throw new EClientNotRegistered(id);

        IClientContext remoteNodeCC             = null;
        MergedBrokerSubscription mergedSub      = null;
        // if the last subscription from this remote node goes away
        boolean freeGSTracker                   = false;
        try {
            synchronized(m_subscriptionMutex) {
                    //GSM specific cc state sync code
                if (vc != null) {
                    GSVirtualClock currentVc = null;
                    // Recovery reads and removes entries in the recovered-subscription map, not
                    // the client's live subscription table. Nothing is logged and the subject
                    // space is not touched.
                    BrokerSubscription bs = getRecoveredSubscription(cc.getId(), subject);
                    if (bs != null) {
                        currentVc = bs.getVirtualClock();
                    }
                    // In recovery a stale event is silently ignored instead of rejected. The
                    // return still unlocks the client in finally but skips everything after the
                    // try, including localUnsubscribeDone.
                    if ((vc != null) && (currentVc != null)) {
                        if (vc.compareTo(currentVc) < 0) {
                            // stale unsubscribe. ignore
                            return;
                        }
                    }
                }

                if ((cc.getRemoteNode() != null) &&
                    !subject.equals(
                        "$ISYS.GSA.expirableSubject")) {
                    remoteSubscription = true;
                    try {
                        remoteNodeCC = getClient(m_routerMgr.
                            getRemoteNodeGSClientID(cc.getRemoteNode()));
                    } catch (EClientNotRegistered ex) {
                        // ignore
                    }
                }

                // First remove the subscription.
                BrokerSubscription bs =
                    removeRecoveredSubscription(cc.getId(), subject);

                // if we deleted a valid subscription, advertise the change
                if (bs !=  null) {
                    boolean lastBrokerSubscription = false;

                    persistent = bs.getLabel().isPersistent();

                    // If we unsubscribed from a persistent subject,
                    // and the subject contains a time to expiration,
                    // remove it from the expiration queue.
                    if (persistent && bs.isExpirable() && bs.hasTTE()) {
                        m_expSubs.remove(bs);
                    }

                    if (remoteSubscription) {
                        mergedSub = (MergedBrokerSubscription)bs.getParent();
                        // A remote subscription without a parent falls back to the remote node's
                        // recovered merged subscription. Either way an assertion message is
                        // logged; if neither is found, the tracker stays and
                        // lastBrokerSubscription stays false.
                        if (mergedSub == null) {
                            String assertion = "AgentRegistrar.recoverUnsubscribe(): "+
                                                    "merged subscription not set " +
                                                    "on a remote subscription, subject = " +
                                                    subject + ", " +
                                                    "remote client = " +
                                                    cc +
                                                    ", remote node = "
                                                    + cc.getRemoteNode() +
                                                    ", remote node client = " +
                                                    remoteNodeCC;
                            BrokerSubscription mergedSubForRemoteNode =
                                remoteNodeCC != null
                                    ? (MergedBrokerSubscription)getRecoveredSubscription(remoteNodeCC.getId(), subject)
                                    : null;

                            if (mergedSubForRemoteNode != null) {
                                mergedSub = (MergedBrokerSubscription)mergedSubForRemoteNode;
                            }
                            else {
                                assertion = "AgentRegistrar.recoverUnsubscribe(): "+
                                                "merged subscription not found for a remote subscription, subject = " +
                                                 subject + ", " +
                                                 "remote client = " + cc +
                                                 ", remote node = " + cc.getRemoteNode() +
                                                 ", remote node client = " + remoteNodeCC;
                            }
                            BrokerComponent.getComponentContext().
                                logMessage(assertion,
                                           2);
                        }
                        // If this is the last subscription from this remote
                        // subject free the tracker
                        if (mergedSub != null) {
                            lastBrokerSubscription = mergedSub.
                                removeSubscription(bs);
                        }
                        if (lastBrokerSubscription) {
                            freeGSTracker = true;
                            if (remoteNodeCC != null) {
                                removeRecoveredSubscription(
                                    remoteNodeCC.getId(), subject);
                            }
                        }
                    }
                }

                // Inform GS Subsystem that the subscription has been removed
                if (getGSManager() != null && bs != null &&
                    !gsExpirableSubject) {
                    getGSManager().
                        globalUnsubscribe(bs);
                }

                // Unlike unsubscribe, checkUnregister runs here even when no recovered
                // subscription was found.
                checkUnregister(cc);
            }

            // If it is persistent, mark the client as dirty,
            // and put it in the queue for stabilization.
            if (persistent && !cc.isDirty()) {
                cc.setDirty(true);
                Long ID = new Long(id);
                m_dirtyClients.put(ID, ID);
            }
        }
        finally {
            // We're done with the client. Unlock it.
            cc.unlock();
        }

        if (remoteNodeCC != null) {
            if (mergedSub != null) {
                if (freeGSTracker) {
                    remoteNodeCC.lock();
                    try {
                        if (remoteNodeCC.getSubscriptions().
                            get(mergedSub.getSubject()) == null) {
                            m_gsManager.
                                freeGSTracker(mergedSub);
                        }
                    }
                    finally {
                        remoteNodeCC.unlock();
                    }
                }
            }
        }

        // and unblock its client
        evt.localUnsubscribeDone();
        if (DEBUG) debug("unsubscribe done");
    }

    /**
     * Marks the client as dirty and logs a durable subscription SMO update,
     * optionally waiting until the event is flushed.
     */
    void logDurableSubscriptionSMOUpdate(boolean waitForFlush,
                                         IClientContext cc,
                                         DurableSMOUpdateEvt evt)
        throws InterruptedException
    {
        if (DEBUG) {
            debug("logDurableSubscriptionSMOUpdate waitForFlush= " +
                  waitForFlush + " cc " + cc +
                  " evt: " + evt);
        }
        //Mark the client as dirty if the client is not dirty.
        synchronized (cc.getSyncObj()) {
            if (DEBUG) {
                debug("logDurableSubscriptionSMOUpdate cc.getId(): " +
                      cc.getId()  + " client marked as dirty");
            }
            if (!cc.isDirty()) {
                cc.setDirty(true);
                Long ID = new Long(cc.getId());
                m_dirtyClients.put(ID, ID);
            }
        }
        //Add the mode changes to the database
        m_logmgr.addEvent(evt, true);
        if (DEBUG) {
            debug("logDurableSubscriptionSMOUpdate cc.getId(): " +
                  cc.getId()  + " flushed event dispatcher");
        }
        // Without waitForFlush, the method returns once the event is queued, which may be before
        // it is flushed.
        if (waitForFlush) {
            if (DEBUG) {
                debug("logDurableSubscriptionSMOUpdate cc.getId(): " +
                      cc.getId()  + " waiting for event flush");
            }
            m_logmgr.waitForFlush(evt);
            if (DEBUG) {
                debug("logDurableSubscriptionSMOUpdate cc.getId(): " +
                      cc.getId()  + " event flushed");
            }
        }
    }

    /*
     * Delete the messages from the database that are
     * destined for the client.
     */
    private void deleteSubscriberMessages(long                  id,
                                               IClientContext        cc,
                                               long                  maxMessageId,
                                               boolean               persistent,
                                               boolean               replicateOnly)
        throws InterruptedException
    {
        if (DEBUG) {
            debug("Deleting database messages for client id " + id);
        }

        // Postponed saves for the client are cancelled before any deletion starts.
        getPostponedMsgSaver().cancel(id);

        // Group subscription members register and end the deletion at once
        if (cc.isGroupSubscriptionMember()) {
            if (!persistent)
                return;
            getDeleteSubscriptionManager().registerIdForDeletion(cc,
                                                                 cc.getId(),
                                                                 maxMessageId,
                                                                 replicateOnly);
            getDeleteSubscriptionManager().endDeleteSubscription(cc.getId(),
                                                                 maxMessageId,
                                                                 replicateOnly);
            return;
        }

        getDeleteSubscriptionManager().beginDeleteSubscription(cc,
                                                               maxMessageId,
                                                               persistent,
                                                               replicateOnly);
    }

    /**
     * Closes all subscriptions held by this client.
     */
    public final void unsubscribeAllExternal(long id, boolean waitForFlush,
                                             boolean skipSystem,
                                             Envelope request)
        throws EClientNotRegistered
    {
        UnsubscribeAllEvt evt = new UnsubscribeAllEvt(id, request);
        boolean needsLog = false;
        boolean needsReplication = false;

        // xlate id to client context reference
        IClientContext cc = lockContext(id);
        if (cc == null)
            throw new EClientNotRegistered(id);

        // First: unsubscribe the client from its subjects
        try {
            synchronized(m_subscriptionMutex) {
                if (DEBUG) debug("unsubscribing client " + cc.getId() +
                                 " from all subjects");

                Hashtable subs = cc.getSubscriptions();
                // The loop walks a clone, so removing entries from the live table does not disturb
                // the enumeration. Each removal is also synchronized on the table itself.
                Enumeration enu = ((Hashtable)subs.clone()).elements();
                while (enu.hasMoreElements()) {
                    BrokerSubscription bs = (BrokerSubscription)enu.nextElement();
                    if (skipSystem && bs.getSubject().isSystem())
                        continue;

                    if (bs.getLabel().isPersistent()){
                        needsLog = true;
                        if (cc.isDurable()) {
                            cc.setDurableBrokerSubscription(null);
                        }
                    }
                    if (bs.isReplicateOnly())
                        needsReplication = true;
                    unsubscribeInternal(cc, bs);
                    synchronized(subs) {
                        subs.remove(bs.getSubject());
                    }
                }

                // A group subscription client is always logged, even if none of its own
                // subscriptions is persistent.
                if (cc.isGroupSubscription()) {
                    needsLog = true;
                }

                cc.releasePublishersBlockedOnDbSpace();

                cc.checkSpecialGroupSubscription();

                if (!cc.isDirty() && needsLog) {
                    cc.setDirty(true);
                    Long lid = new Long(cc.getId());
                    m_dirtyClients.put(lid, lid);
                }
            }

            if (needsLog || needsReplication) {
                // Replicate-only applies only when no persistent subscription was found. One
                // persistent subscription makes the whole event a logged one.
                if (!needsLog)
                    evt.setReplicateOnly(true);
                // wait if there are any publishes that are
                // yet to be processed
                cc.waitForPubDispatches();
                getDeleteSubscriptionManager().registerIdForDeletion(cc,
                                                                     cc.getId(),
                                                                     getLogManager().getSeqNo(),
                                                                     evt.isReplicateOnly());
                getLogManager().addEvent(evt, true);
            }

            checkUnregister(cc);
        }
        finally {
            // We're done with the client. Unlock it.
            cc.unlock();
        }

        // Delete all database messages for the client
        if (needsLog || needsReplication) {
            // Flushing and deleting run after the client is unlocked. An interrupt skips the
            // message deletion and only restores the thread's interrupt flag.
            try {
                if (waitForFlush) {
                    getLogManager().waitForFlush(evt);
                }
                deleteSubscriberMessages(id, cc, evt.getSeqNo(), true,
                                         evt.isReplicateOnly());
            }
            catch (InterruptedException iex) {
                // restore interrupted status and let the caller decide on
                // how to react
                Thread.currentThread().interrupt();
            }
        }

        // and unblock its client
        if (!needsLog && !needsReplication)
            evt.localUnsubscribeDone();
    }

    /**
     * The shown caller holds m_subscriptionMutex and the client lock, and removes the table entry
     * itself afterwards.
     */
    private final void unsubscribeInternal(IClientContext        clctx,
                                           BrokerSubscription    bs)
    {
        if (DEBUG) debug("unsubscribing client " + clctx.getId() +
                         " from bs: " + bs.getSubject());
        // Unregister with the subject space
        if (bs.isGroupMember()) {
            m_groupSubs.removeSubscription(bs);
        } else {
            m_regSub.removeSubscription(bs.getSubject(), clctx);
        }

        // Remove the subscription from the expiration queue if required.
        if (bs.isExpirable() && bs.hasTTE()) {
            m_expSubs.remove(bs);
        }

        if (InterbrokerHook.isSet()) {
            if (clctx.getAppid().startsWith("$DURABLE$")) {
                if (DEBUG) {
                    debug("CWADS_DEBUG: " +
                          "unsubscribeInternal processing cwads unsubscribe "+
                          "evt  " +
                          "subject = " +
                          bs.getSubject() + "\n "+
                          "appid = " + clctx.getAppid() + "\n " +
                          "active broker = " +
                          clctx.getCWADSActiveBroker());
                }
                // CWADS propagation here cannot be suppressed by the event, and every subscription
                // is reported to the GS manager, with no check for the expirable subject.
                if (!SessionConfig.isSystemSubject(
                    bs.getSubject()) &&
                    bs.getLabel().isPersistent()) {
                    InterbrokerHook.notifyCWADSEvent(
                        102, clctx, bs);
                }
            }
            else {
                InterbrokerHook.unsubscribeEvent(bs);
            }
        }

        // Inform GS Subsystem that the subscription has been removed
        if (getGSManager() != null) {
            getGSManager().
                globalUnsubscribe(bs);
        }

    }

    public void recoverUnsubscribeAllInternal(IClientContext clctx)
    {
        synchronized(m_subscriptionMutex) {
            if (DEBUG) debug("unsubscribing client " + clctx.getId() +
                             " from all subjects");
            boolean  hasDurable = false;
            if (m_recoveredSubscriptions != null) {
                Long id = new Long(clctx.getId());
                RecoveredSubscriptions rss =
                    (RecoveredSubscriptions)m_recoveredSubscriptions.get(id);
                if (rss != null) {
                    // clearSubscriptions reports whether a durable subscription was held. Only in
                    // that case is the client marked dirty and queued.
                    hasDurable = rss.clearSubscriptions();
                    m_recoveredSubscriptions.remove(id);
                }
            }

            if (!clctx.isDirty() && hasDurable) {
                clctx.setDirty(true);
                Long id = new Long(clctx.getId());
                m_dirtyClients.put(id, id);
            }
        }
    }

}
