package progress.message.broker;
import com.bradetec.mq.common.runtime.IDurableSubscriptionData;
import com.bradetec.mq.common.runtime.impl.RuntimeDataFactory;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;
import java.io.IOException;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import progress.message.broker.gs.GSManager;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.gr.RouterManager;
import progress.message.net.ISocketHandler;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;
import progress.message.zclient.FastVector;
import progress.message.zclient.ISubject;
import progress.message.zclient.IUser;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;
import progress.message.zclient.SubjectUtil;

/**
 * Broker-side registry of client contexts and their subscriptions. Lock order used below is the
 * client context lock first, then m_subscriptionMutex or the context's sync object.
 */
public final class AgentRegistrar extends DebugObject
        implements ISocketHandler, IUser, IStateListener, IStateController {

    private LongHashTable m_regCl;                 // registered clients (by ID)
    public AgentSubjectSpace m_regSub;             // registered subscriptions
    private LogManager m_logmgr;                   // sequence number manager
    private TransactionMgr m_txnmgr;                // Transaction manager
    private ExpirationQueue m_expSubs;

    private GroupSubscriptions m_groupSubs;

    private RouterManager m_routerMgr;
    private GSManager m_gsManager;

    /**
     * Guards subscription-space changes; always taken while the owning client context is already
     * locked.
     */
    private Object m_subscriptionMutex = new Object();

    /**
     * Static, so one disconnect timer manager is shared by every registrar instance.
     */
    private static DisconnectTimerManager m_disconnectTimerMgr = null;

    /** Unsubscribe only the transient subscriptions. 
     * Return a vector holding the unsubscribe event of a replicate-only
     * subscription, or null if there is none.
     */
    public Vector unsubscribeTransient(IClientContext cc) {
        Vector result = null;
    
        // The context lock is held across both passes and checkUnregister, and is released only in
        // the finally.
        cc.lock();
        BrokerSubscription xonceSub = null;
        try {
            synchronized (m_subscriptionMutex) {
                // Matches are collected here and removed from the context's table in the second
                // pass, so the table is not changed while it is being enumerated.
                FastVector v = new FastVector();        // make a local copy
                Enumeration enu = cc.getSubscriptions().elements();
                while (enu.hasMoreElements()) {
                    BrokerSubscription bs = (BrokerSubscription) enu.nextElement();
                    if (!bs.getLabel().isPersistent()) {
                        if (bs.isReplicateOnly()) {
                            // A replicate-only subscription held by an interbroker neighbor is
                            // skipped entirely: it stays subscribed and gets no unsubscribe event.
                            if (InterbrokerHook.isSet() && InterbrokerHook.isNeighbor(cc.getId())) {
                                continue;
                            }
                            // Only one replicate-only subscription is remembered; if several
                            // qualify, the last one enumerated gets the event.
                            xonceSub = bs;
                        }
                        if (bs.isGroupMember()) {
                            m_groupSubs.removeSubscription(bs);
                        } else {
                            m_regSub.removeSubscription(bs.getSubject(), cc);
                        }
                        m_expSubs.remove(bs); // -PERF- can be slow
                        v.addElement(bs);
                        if (InterbrokerHook.isSet()) {
                            InterbrokerHook.unsubscribeEvent(bs);
                        }
                        if (getGSManager() != null) {
                            // global unsubscription
                            getGSManager().globalUnsubscribe(bs);
                        }
                    }
                }

                //
                // MQ: send notification
                //
                for (int i = 0; i < v.m_count; i++) {
                    // Removal happens before the notification attempt, so a failed notification
                    // never leaves the subscription in place.
                    cc.getSubscriptions().remove(((BrokerSubscription) v.m_data[i]).getSubject());
                    ISubject subject = ((BrokerSubscription) v.m_data[i]).getSubject();
                    try {
                        // Notifications go out only for temporary subjects, or for subjects that
                        // are neither system nor SonicMQ subjects.
                        if (subject.isTemporary() || 
                            (!SessionConfig.isSystemSubject(subject) && !subject.isSonicMQSubject())) {
                            String userID = null;
                            String remoteUserID = null;
                            String remoteBrokerName = null;
                            String remoteNodeName = cc.getRemoteNode();
                            //
                            // Skip the remote node lookup for the internal
                            // GSA expirableSubject
                            //
                            if ((remoteNodeName != null) && (!subject.equals("$ISYS.GSA.expirableSubject"))) {
                                try {
                                    IClientContext remoteNodeCC = getClient(m_routerMgr
                                            .getRemoteNodeGSClientID(remoteNodeName));
                                    if (remoteNodeCC != null) {
                                        remoteNodeName = remoteNodeCC.getRemoteNode();
                                        Principal p = m_gsManager.getRemoteNodePrincipal(remoteNodeName);
                                        if (p != null) {
                                            remoteUserID = p.getName();
                                        }
                                        remoteBrokerName = RouterManager.getRemoteBrokerFromGSAppID(cc.getAppid());
                                    }
                                } catch (Exception e) {
                                    if (DEBUG) {
                                        System.out.println("Unable to obtain remote node info...");
                                    }
                                }
                            }
                            // The notification carries either the local user ID or the remote user
                            // ID, never both.
                            if (remoteUserID == null) {
                                userID = cc.getUid();
                            }
                            String appID = cc.getAppid();
                            // A null application ID is passed on as an empty string when the
                            // connect ID is derived.
                            if (appID == null) {
                                appID = "";
                            }
                            
                            String clientID = null;
                            String subscriptionName = "";
                            
                            String connectID = SessionConfig.getConnectIDFromSubscriberAppid(appID);
                            
                            BrokerManagementNotificationsHelper
                                    .sendBrokerUnsubscribeNotification(Config.BROKER_NAME, Config.ROUTING_NODE_NAME,
                                            userID, clientID, connectID, subject.getSubjectString(), subscriptionName, 
                                            remoteNodeName, remoteBrokerName, remoteUserID);
                        }
                    } catch (Exception e) {
                        if (DEBUG) {
                            System.out.println("Exception while attempting to send unsubscribe notification, e = " + e.getMessage());
                        }
                    }
                }
                cc.releasePublishersBlockedOnDbSpace();
    
                if (xonceSub != null) {
                    UnsubscribeEvt evt = new UnsubscribeEvt(null, cc.getId(), xonceSub.getSubject());
                    evt.setReplicateOnly(true);
                    // The deletion is registered with the current sequence number before the event
                    // is logged.
                    getDeleteSubscriptionManager().registerIdForDeletion(cc, cc.getId(), getLogManager().getSeqNo(), evt.isReplicateOnly());
                    getLogManager().addEvent(evt, true);
                    if (result == null) {
                        result = new Vector();
                    }
                    result.addElement(evt);
                }
            }
            checkUnregister(cc);
        } finally {
            cc.unlock();
        }
        // Null unless a replicate-only subscription was unsubscribed, in which case the vector
        // holds that one event.
        return result;
    }

    /**  Close the client's connection, unsubscribe it and wait
         until it is unregistered.
         For an id that is not registered, delete its stored messages.
    */
    public void terminateClient(long id) {
        boolean interrupted = false;

        // Returns the context already locked, or null if the id is not registered.
        IClientContext cc = lockContext(id);
        if (cc != null) {
            boolean locked = true;

            try {
                if (checkDebugFlags(64)) {
                    debug("terminateClient starting: " + cc); // -VERBOSE-
                }
                cc.closeAgentConnection();

                //
                // first attempt an unsubscribe
                //
                try {
                    // An unregistered client is logged and does not stop the wait for
                    // unregistration below.
                    unsubscribeAllExternal(id, false, false, null);
                } catch (EClientNotRegistered e) {
                    BrokerComponent.getComponentContext().logMessage(e, 2);
                }

                // handle interbroker and group subscription clients

                if (cc.isInterbroker() || cc.isGroupSubscription()) {
                    try {
                        // A failed prepare is ignored so that disconnect still runs.
                        prepareDisconnect(id);
                    } catch (EClientNotRegistered e) {
                        // ignored
                    }
                    disconnect(id, false);
                }

                //
                // Verify that the id has been unsubscribed and unregistered.
                // Unlock during the wait loop.
                //

                synchronized (cc.getSyncObj()) {
                    // spin until the client context has been unregistered
                    while (!cc.isUnregistered()) {
                        //
                        // while waiting for the client to finish any pending
                        // requests, make sure any subscriptions added while
                        // the client was locked are removed

                        if (!cc.getSubscriptions().isEmpty()) {
                            // Subscriptions added while the context was locked are removed again
                            // on each pass.
                            try {
                                unsubscribeAllExternal(id, false, false, null);
                            } catch (EClientNotRegistered e) {
                                BrokerComponent.getComponentContext().logMessage(e, 2);
                            }
                        }
                        if (cc.isUnregistered()) {
                            break;
                        }
                        // The context lock is released while waiting so another thread can finish
                        // unregistering it. `locked` records the state so the finally does not
                        // unlock twice.
                        cc.unlock();
                        locked = false;
                        try {
                            cc.getSyncObj().wait();
                        } catch (InterruptedException e) {
                            // An interrupt does not end the wait; the flag is restored once
                            // termination completes.
                            interrupted = true;
                        }
                        cc.lock();
                        locked = true;
                    }
                }
            } finally {
                if (locked) {
                    cc.unlock();
                }
            }
        } else {
            //
            // not found in registry
            // Delete persistent messages.
            //
            if (checkDebugFlags(64)) {
                debug("terminating unregistered id " + id); // -VERBOSE-
            }

            if (checkDebugFlags(64)) {
                debug("terminateClient: about to delete db messages for " + id); // -VERBOSE-
            }
            // cc is null on this path.
            getDeleteSubscriptionManager().beginDeleteSubscription(cc, id, getLogManager().getSeqNo(), true, false);
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public void forceSyncpoint() {
        m_logmgr.forceSyncpoint();
    }

    public void forceSyncpoint(boolean wait) throws InterruptedException {
        m_logmgr.forceSyncpoint(wait);
    }

    public void forceSyncpoint(boolean waitForStart, boolean waitToComplete) throws InterruptedException {
        m_logmgr.forceSyncpoint(waitForStart, waitToComplete);
    }

    /**
      * Get the durable subscriptions for a single user (key is also
      * a user name) or for a group subscription.
      * The registry is locked while the matching entries are collected.
      * <p>
      * It is possible to get user or group user entries that do not have active 
      * subscriptions so a check is made to see if any subscription exist.
      */
    public ArrayList getDurableSubscriptions(String key) {
        IClientContext cc = null;
        ArrayList subscriptions = new ArrayList();
        // A key with a subject group prefix names a group subscription.
        boolean gettingGroupSubData = (SubjectUtil.getSubjectGroupPrefix(key) != null);
        boolean gettingMTGroupSubData = false;

        // if key is multi-tenant and refering to a group subscription 
        // the group is looked up by name below

        if (!gettingGroupSubData) {
            // A key of the form "[[...]]..." is a multi-tenant group key, looked up by group name
            // instead of by subject.
            if (key.startsWith("[[") && (key.indexOf("]]") > 0)) {
                gettingMTGroupSubData = true;
                gettingGroupSubData = true;
            }
        }
        String groupkey = null;
        boolean groupSubCountsAlreadyAdded = false;
        
        synchronized (m_regCl) {
            Collection c = null;
            
            //  Convert the key to a subject to look up the GroupSubscription

            if (gettingGroupSubData) {
                // The key becomes a subject string, e.g. "a$b" becomes "a.b".
                groupkey = key.replace('$', '.');
                ISubject tmpsubject = new Subject(groupkey, null, true);
                GroupSubscription group = null;

                if (gettingMTGroupSubData) {
                    group = getGroupSubscriptions().getGroupByName(groupkey);
                } else {
                    group = getGroupSubscriptions().getGroup(tmpsubject);
                }

                // An unknown group yields an empty list.
                if (group == null) {
                    return subscriptions;
                }

                // A group without durables leaves c null, and an empty list is returned.
                if (group.hasDurables()) {
                    Vector list = new Vector();

                    // copy the group members into a separate list

                    Iterator iter = group.getGroupMemberIds();

                    while (iter.hasNext()) {
                        Long ccid = (Long) iter.next();
                        try {
                            cc = getClient(ccid);
                            list.addElement(cc);
                        } catch (EClientNotRegistered e) {
                            // member is no longer registered
                        }
                    }
                    c = list;
                }

            } else {
                c = getDurableManager().getDurableSubscriptions(key);
            }
            if (c == null) {
                return subscriptions;
            }
            // Entries are copied under m_regCl and examined after it is released.
            subscriptions.addAll(c);
        }

        // validate subscription data, remove non-durable subscription info
        // and prepare for a possible RuntimeDataFactory listing. 

        for (int i = subscriptions.size() - 1; i >= 0; i--) {

            cc = null;
            Object subentry = subscriptions.remove(i);
            if (subentry instanceof IClientContext) {
                cc = (IClientContext) subentry;
            } else if (subentry instanceof GroupSubscription) {
                cc = ((GroupSubscription) subentry).getGroupCC();
            } else {
                // Only client contexts and group subscriptions may be in the list.
                throw new EAssertFailure("Invalid entry in subscriptions list");
            }

            // A group with no group context yields no entry.
            if (cc != null) {
                String user = cc.getUid();
                String jmsClientID = null;
                String subscriptionName = null;
                ISubject subject = null;
                String selector = null;
                boolean selectorAtBroker = false;
                boolean isConnectionConsumer = false;
                long messageCount = 0;
                long messageSize = 0;
                long lastConnectionTime = cc.getLastConnectedTime();
                Enumeration allSubscriptions = cc.getSubscriptions().elements();
                while (allSubscriptions.hasMoreElements()) {
                    Object elem = allSubscriptions.nextElement();

                    BrokerSubscription bs = (BrokerSubscription) elem;
                    Label label = bs.getLabel();
                    // The first persistent subscription wins. A non-persistent group member
                    // matches only if its subject equals the group key, ignoring case.
                    if (label.isPersistent()) {
                        subject = bs.getSubject();
                        if (bs.hasSelector()) {
                            selector = bs.getSelectorString();
                            selectorAtBroker = bs.getSelectorAtBroker();
                        }
                        break;
                    } else if (gettingGroupSubData && cc.isGroupSubscriptionMember()) {
                        if (bs.getSubject().getSubjectString().equalsIgnoreCase(groupkey)) {
                            subject = bs.getSubject();
                            selector = null;
                            selectorAtBroker = false;
                            break;
                        }
                    }
                }

                // Entries with no matching subscription, or no durable tracker, are dropped.
                if (subject != null) {

                    DurableCCTracker tracker = getDurableManager().lookupDurableCCTracker(cc.getId());
                    if (tracker == null) {
                        continue;
                    }
                    // The group context itself is listed with "*" as client ID and subscription
                    // name.
                    if (cc.isGroupSubscription()) {
                        messageCount = tracker.getMessageCount();
                        messageSize = tracker.getMessageSize();
                        lastConnectionTime = cc.getLastConnectedTime();
                        jmsClientID = "*";
                        subscriptionName = "*";
                    } else if (!cc.isDurable()) {
                        if (!cc.isGroupSubscriptionMember()) {
                            continue;
                        }
                        // non-durable group members are listed without counts
                        messageCount = 0;
                        messageSize = 0;
                        lastConnectionTime = -1;
                        jmsClientID = "";
                        subscriptionName = "";
                    } else {
                        // fill out subscription data

                        if (gettingGroupSubData && cc.isDurable() && groupSubCountsAlreadyAdded) {
                            // group counts are reported on the first counted cc only
                            messageCount = 0;
                            messageSize = 0;
                        } else {
                            messageCount = tracker.getMessageCount();
                            messageSize = tracker.getMessageSize();
                            groupSubCountsAlreadyAdded = true;
                        }
                        lastConnectionTime = cc.getLastConnectedTime();
                        String appID = cc.getAppid();
                        jmsClientID = DurableSubscriptionUtil.getJMSClientID(appID);
                        subscriptionName = DurableSubscriptionUtil.getSubscriptionName(appID);
                        isConnectionConsumer = DurableSubscriptionUtil.isConnectionConsumer(appID);
                    }

                    IDurableSubscriptionData subscription = 
                        RuntimeDataFactory.createDurableSubscriptionData(user,
                                                                        jmsClientID, 
                                                                        subscriptionName, 
                                                                        subject.toByteArray(), 
                                                                        selector, 
                                                                        selectorAtBroker, 
                                                                        isConnectionConsumer, 
                                                                        messageCount, 
                                                                        messageSize, 
                                                                        lastConnectionTime);

                     subscriptions.add(subscription);
                }
            }

        }
        return subscriptions;
    }

    /**
     * The reply holds true, the entry count and 4, then four UTF strings for each context.
     */
    Message OLDgetDurableSubscriptions(String userId) throws IOException {
        Message rep = new Message();
        IClientContext cc = null;
        String appID = null;
        Vector ctxVec = new Vector();

        synchronized (m_regCl) {
            Collection c = getDurableManager().getDurableSubscriptions(userId);
            if (c != null) {
                ctxVec.addAll(c);
            }
        }
        int sz = ctxVec.size();
        rep.writeBoolean(true);
        rep.writeInt(sz);
        rep.writeInt(4);
        try {
            String jmsClientID = null;
            String subNm = null;
            String topicNm = null;
            Enumeration subscriptions = null;
            BrokerSubscription bs = null;
            Label label = null;

            for (int i = 0; i < sz; i++) {
                cc = (IClientContext) ctxVec.elementAt(i);
                subscriptions = cc.getSubscriptions().elements();
                while (subscriptions.hasMoreElements()) {
                    bs = (BrokerSubscription) subscriptions.nextElement();
                    label = bs.getLabel();
                    if (label.isPersistent()) {
                        topicNm = bs.getSubject().getSubjectString();
                        break;
                    }
                }
                appID = cc.getAppid();
                jmsClientID = DurableSubscriptionUtil.getJMSClientID(appID);
                subNm = DurableSubscriptionUtil.getSubscriptionName(appID);
                if (DEBUG) {
                    debug("AgentRegistrar.getDurableSubscriptions: jmsClientID = " + jmsClientID);
                    debug("AgentRegistrar.getDurableSubscriptions: subscription name = " + subNm);
                    debug("AgentRegistrar.getDurableSubscriptions: topic name = " + topicNm);
                }
                rep.writeUTF(jmsClientID);
                rep.writeUTF(subNm);
                rep.writeUTF(topicNm);

                // for CWADS :
                // if cc.getCWADSActiveBroker() is null => the durable is
                // inactive
                // else => the durable is active on the broker whose
                // uid is written
                IClientContext activeBrokerCC = cc.getCWADSActiveBroker();
                if (activeBrokerCC != null) {
                    rep.writeUTF(activeBrokerCC.getUid());
                } else {
                    // "$INACTIVE" is written when no active broker is recorded for the durable.
                    rep.writeUTF("$INACTIVE");
                }

                if (DEBUG) {
                    debug("CWADS_DEBUG AgentRegistrar.OLDgetDurableSubscriptions: jmsClientID = " + jmsClientID);
                    debug("CWADS_DEBUG AgentRegistrar.OLDgetDurableSubscriptions: subscription name = " + subNm);
                    debug("CWADS_DEBUG AgentRegistrar.OLDgetDurableSubscriptions: topic name = " + topicNm);
                    if (activeBrokerCC != null) {
                        debug("CWADS_DEBUG AgentRegistrar.OLDgetDurableSubscriptions: activecc = "
                                + activeBrokerCC.getAppid());
                    } else {
                        debug("CWADS_DEBUG AgentRegistrar.OLDgetDurableSubscriptions: activecc = $INACTIVE");
                    }
                }

            }
            ctxVec.removeAllElements();
            ctxVec = null;
            subscriptions = null;
            bs = null;
            label = null;
            jmsClientID = null;
            subNm = null;
            topicNm = null;
        } catch (Exception e) {
            // On any failure the partly written reply is discarded and replaced by false plus the
            // exception.
            rep = new Message();
            try {
                rep.writeBoolean(false);
                rep.writeObject(e);
            } catch (Exception ee) {
                BrokerComponent.getComponentContext().logMessage(ee, 2);
            }
        }
        return rep;
    }

    /**
      * Get the subscriptions matching the pattern for the requestor.
      */
    public ArrayList getSubscriptions(long requestor, String pattern) throws EInvalidSubjectSyntax, EClientNotRegistered {
        ArrayList subscriptions = new ArrayList();

        Vector v = subscriptions(requestor, pattern);

        for (int i = 0, size = v.size(); i < size; i++) {
            BrokerSubscription bs = (BrokerSubscription) v.elementAt(i);
            String[] selectors = bs.getSelectorStrings();
            // Selectors count as evaluated at the broker exactly when the subscription has no
            // selector strings. Message count and size are reported as 0.
            boolean selAtBroker = (selectors == null);
            SubscriptionData subscription = new SubscriptionData(bs.getClient().getAppid(), bs.getSubject()
                    .getSubjectString(), selectors, selAtBroker, 0, 0);

            subscriptions.add(subscription);
        }
        return subscriptions;
    }

    /**
     * Deletes durable subscriptions for specified user.<br>
     * If the optional durableSubscriptions is null, then all durable
     * subscriptions that are specified for the user are deleted.<br>
     * 
     * If the optional durableSubscriptions is a list of durable
     * subscriptions, then only those durable subscriptions are deleted
     * for the user.
     * 
     * A durable subscription corresponds to a client context.
     * 
     */
    public void deleteDurableSubscriptions(String user, ArrayList durableSubscriptions) throws Exception {

        ArrayList userSubscriptions = new ArrayList();

        // The user's contexts are copied under m_regCl and processed without it.
        synchronized (m_regCl) {
            Collection c = getDurableManager().getDurableSubscriptions(user);
            if (c != null) {
                userSubscriptions.addAll(c);
            }
        }

        if (durableSubscriptions != null) {

            // remove subscriptions that are not specified.

            int i = userSubscriptions.size() - 1;
            while (i >= 0) {
                IClientContext cc = (IClientContext) userSubscriptions.get(i);

                String appID = cc.getAppid();
                String jmsClientID = DurableSubscriptionUtil.getJMSClientID(appID);
                String subsciptionName = DurableSubscriptionUtil.getSubscriptionName(appID);

                boolean found = false;
                Iterator iterator = durableSubscriptions.iterator();

                while (iterator.hasNext()) {
                    IDurableSubscriptionData durableSubscriptionData = (IDurableSubscriptionData) iterator.next();

                    // A context is kept only if both its JMS client ID and its subscription name
                    // match a requested entry.
                    if ( durableSubscriptionData.getClientID().equals(jmsClientID) &&
                         durableSubscriptionData.getSubscriptionName().equals(subsciptionName)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    userSubscriptions.remove(i);
                }
                i--;
            }
        }

        //
        // for each subscription, disconnect and unsubscribe
        // 

        int failed = 0;

        Iterator iterator = userSubscriptions.iterator();

        while (iterator.hasNext()) {

            IClientContext cc = (IClientContext) iterator.next();
            ISubject subject = null;
            Enumeration subscriptions = cc.getSubscriptions().elements();
            while (subscriptions.hasMoreElements()) {
                BrokerSubscription bs = (BrokerSubscription) subscriptions.nextElement();
                Label label = bs.getLabel();
                if (label.isPersistent()) {
                    subject = bs.getSubject();
                    break;
                }
            }

            // Retries until beginRegistryUpdate succeeds. Afterward the context is locked, and the
            // update is ended in the finally.
            do {
                cc.lock();
            } while (!cc.beginRegistryUpdate());

            boolean ccLocked = true;

            try {

                synchronized (cc.getSyncObj()) {
                    // Contexts that are connected or take part in a transaction are counted as
                    // failures and skipped. The finally still ends the registry update.
                    if (cc.isActivelyConnected() || (cc.isDurable() && m_txnmgr.isParticipantOfTxn(cc.getId()))) {
                        // in use: cannot be deleted now
                        failed++;
                        continue;
                    }
                }

                if (cc.isPendingReconnect()) {
                    long timerid = cc.getTimerId();
                    // If the reconnect timer cannot be cancelled, the lock is released and the
                    // call waits for the timer to run. Otherwise the timer manager performs the
                    // disconnect here.
                    if (!m_disconnectTimerMgr.cancel(timerid)) {
                        cc.unlock();
                        ccLocked = false;
                        try {
                            m_disconnectTimerMgr.waitForTimerExec(timerid);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            // On interrupt the flag is restored and the method returns. Remaining
                            // contexts are left unprocessed and no failure count is reported.
                            return;
                        }
                    } else {
                        cc.unlock();
                        ccLocked = false;
                        m_disconnectTimerMgr.disconnect(timerid);
                    }
                } else {
                    cc.unlock();
                    ccLocked = false;
                    // The context lock is released before disconnect.
                    disconnect(cc.getId(), false);
                }

                UnsubscribeEvt event = new UnsubscribeEvt(null, cc.getId(), subject);

                unsubscribe(event);

            } finally {
                // The lock is retaken so endRegistryUpdate always runs while the context is
                // locked.
                if (!ccLocked) {
                    cc.lock();
                }
                try {
                    cc.endRegistryUpdate();
                } finally {
                    cc.unlock();
                }
            }
        }

        // Contexts that could be deleted already are. One exception reports how many were skipped.
        if (failed > 0) {
            Object[] obj = {new Integer(failed)};
            throw new Exception(MessageFormat.format(prAccessor.getString("STR353"), obj));
        }

    }

}
