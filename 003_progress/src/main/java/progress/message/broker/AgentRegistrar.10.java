package progress.message.broker;

import com.bradetec.mq.common.runtime.impl.RuntimeDataFactory;
import com.bradetec.mq.components.BrokerComponent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.db.EDatabaseException;
import progress.message.gr.RouterManager;
import progress.message.net.ISocketHandler;
import progress.message.net.ProgressInetAddress;
import progress.message.util.LongHashTable;
import progress.message.util.server.LongHolder;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISubject;
import progress.message.zclient.IUser;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.Subject;
import progress.message.zclient.SubjectSpace;
import progress.message.zclient.SubjectUtil;

/**
 * Holds the client registry and the subscription table. Registry readers take a per-thread
 * reentrant lock through lockContext/unlockContext, and a syncpoint writer takes the exclusive
 * side through beginWriteSubscriptions/endWriteSubscriptions, all on this object's monitor.
 */
public final class AgentRegistrar extends DebugObject implements ISocketHandler,
        IUser, IStateListener, IStateController {
    private LongHashTable m_regCl; // client registry
    public AgentSubjectSpace m_regSub; // subscription registry
    private LogManager m_logmgr;
    private BrokerDatabase m_db; // persistent database
    private Hashtable m_dirtyClients;
    private TransactionMgr m_txnmgr;
    private boolean m_writingSubscriptions;
    /**
     * Maps each reading Thread to a LongHolder with its reentry depth. The writer waits until this
     * map is empty.
     */
    private Hashtable m_contextLocks;
    private boolean m_isXAConfigured = false;
    // recovered subscriptions, keyed by client id
    private HashMap m_recoveredSubscriptions = new HashMap(); // Map<Long, RecoveredSubscriptions>
    private Subject m_getGroupNamesSub = new Subject("$ISYS.secdb.getGroupNames");

    private final boolean DEBUG_UNEXPECTED;

    /**
     * Request layout: user id (UTF), then a count. 0 deletes nothing, -1 deletes all of the user's
     * durable subscriptions, and n is followed by n pairs of JMS client id and subscription name.
     * The reply is true plus the deleted count, or false plus an exception object.
     */
    Message delDurableSubscriptions(Message req) throws IOException {
        Message rep = null;

        try {
            // uid name
            String userID = req.readUTF();

            if (DEBUG) {
                debug("AgentRegistrar.delDurableSubscriptions: userID = " + userID);
            }

            // cardinality of the set to delete
            int delCnt = req.readInt();

            if (DEBUG) {
                debug(
                        "AgentRegistrar.delDurableSubscriptions: count of subscriptions to delete = "
                                + delCnt);
            }

            rep = new Message();

            IClientContext cc = null;
            String appID = null;

            // copy the durable connection contexts before unsubscribing them
            Vector ctxVec = new Vector();
            // The contexts are copied under the registry lock, so the later disconnect/unsubscribe
            // calls run without holding it and do not iterate a live collection.
            synchronized (m_regCl) {
                Collection c = getDurableManager().getDurableSubscriptions(userID);
                if (c != null)
                    ctxVec.addAll(c);
            }

            if (DEBUG) {
                debug(
                        "AgentRegistrar.delDurableSubscriptions: total number of durable subscriptions found = "
                                + ctxVec.size());
            }

            ISubject subjectNm = null;
            Enumeration subscriptions = null;
            BrokerSubscription bs = null;
            Label label = null;
            UnsubscribeEvt uEvt = null;

            // nothing to delete
            if (delCnt == 0) {
                rep.writeBoolean(true);
                rep.writeInt(0);
            } else if (delCnt == -1) {
                // delete all subscriptions
                int failed = 0;
                int sz = ctxVec.size();
                for (int i = 0; i < sz; i++) {
                    cc = (IClientContext) ctxVec.elementAt(i);

                    subscriptions = cc.getSubscriptions().elements();
                    // find the subject of the durable subscription
                    while (subscriptions.hasMoreElements()) {
                        bs = (BrokerSubscription) subscriptions.nextElement();
                        label = bs.getLabel();
                        if (label.isPersistent()) {
                            subjectNm = bs.getSubject();
                            break;
                        }
                    }

                    // A context that is connected, or is durable and enlisted in a transaction, is
                    // counted as failed and left in place.
                    synchronized (cc.getSyncObj()) {
                        if (cc.isConnected()
                                || (cc.isDurable()
                                        && m_txnmgr.isParticipantOfTxn(cc.getId()))) {
                            failed++;
                            continue;
                        }
                    }

                    // do an unsubscribe on the connection context
                    disconnect(cc.getId(), false);
                    uEvt = new UnsubscribeEvt(null, cc.getId(), subjectNm);
                    unsubscribe(uEvt);
                }

                // Subscriptions already removed in this loop stay removed. The reply only reports
                // how many could not be deleted.
                if (failed != 0) { // some subscriptions are still active - count them
                                   // and fail
                    Object[] obj = {new Integer(failed)};
                    String message =
                            (MessageFormat.format(prAccessor.getString("STR353"), obj));
                    rep.writeBoolean(false);
                    rep.writeObject(new EGeneralException(1, message));
                } else { // return total count of deleted subscriptions
                    rep.writeBoolean(true);
                    // sz is correct here because no context failed, so every copied context was
                    // unsubscribed.
                    rep.writeInt(sz);
                }
            } else { // get list of subscriptions we need to delete
                int count = 0;
                int failed = 0;
                boolean fnd = false;

                // use jmsClientID as key
                String jmsClientID = null;
                String subNm = null;
                String id = null;
                String nm = null;
                for (int i = 0; i < delCnt; i++) {
                    jmsClientID = req.readUTF();
                    subNm = req.readUTF();

                    if (DEBUG) {
                        debug(
                                "AgentRegistrar.delDurableSubscriptions: jmsClientID["
                                        + i
                                        + "] = "
                                        + jmsClientID);
                        debug(
                                "AgentRegistrar.delDurableSubscriptions: subscription name["
                                        + i
                                        + "] = "
                                        + subNm);
                    }

                    // firstly, find whether this subscription is in subscription
                    // list
                    fnd = false;
                    for (int j = 0; j < ctxVec.size(); j++) {
                        cc = (IClientContext) ctxVec.elementAt(j);
                        appID = cc.getAppid();
                        id = DurableSubscriptionUtil.getJMSClientID(appID);
                        nm = DurableSubscriptionUtil.getSubscriptionName(appID);

                        if (id.equals(jmsClientID) && nm.equals(subNm)) {
                            // found: remove it from the subscription list
                            fnd = true;
                            // Removing the match means a duplicate pair in the request finds
                            // nothing the second time.
                            ctxVec.removeElementAt(j);
                            break;
                        }
                    }

                    // A pair that matches no durable subscription is skipped. It is counted
                    // neither as deleted nor as failed.
                    if (!fnd) {
                        continue;
                    }

                    subscriptions = cc.getSubscriptions().elements();

                    // find the subject of the durable subscription
                    while (subscriptions.hasMoreElements()) {
                        bs = (BrokerSubscription) subscriptions.nextElement();
                        label = bs.getLabel();
                        if (label.isPersistent()) {
                            subjectNm = bs.getSubject();
                            break;
                        }
                    }

                    // check the activity for this connection context
                    synchronized (cc.getSyncObj()) {
                        if (cc.isConnected()
                                || (cc.isDurable()
                                        && m_txnmgr.isParticipantOfTxn(cc.getId()))) {
                            failed++;
                            continue;
                        }
                    }

                    // do an unsubscribe on the connection context
                    disconnect(cc.getId(), false);
                    uEvt = new UnsubscribeEvt(null, cc.getId(), subjectNm);
                    unsubscribe(uEvt);
                    count++;
                }

                if (failed != 0) {
                    Object[] obj = {new Integer(failed)};
                    String message =
                            (MessageFormat.format(prAccessor.getString("STR353"), obj));
                    rep.writeBoolean(false);
                    rep.writeObject(new EGeneralException(1, message));
                } else { // return total count of deleted subscriptions
                    rep.writeBoolean(true);
                    rep.writeInt(count);
                }
            }
        } catch (Exception e) {
            // Any exception discards the partially written reply and sends false plus the
            // exception instead.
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

    public ArrayList getUsersWithDurableSubscriptions(String prefix) {

        ArrayList users = new ArrayList();

        // A null or empty prefix returns every user.
        boolean useFilter = (prefix != null && prefix.length() > 0);

        synchronized (m_regCl) {
            Collection c = getDurableManager().getDurableUids();

            for (Iterator iter = c.iterator(); iter.hasNext();) {
                String user = (String) iter.next();

                if (!useFilter || user.startsWith(prefix)) {
                    users.add(user);
                }
            }
        }

        return users;
    }

    /**
     * Writes User IDs with durable subscriptions to supplied Vector
     */
    void getDurableSubscriptionUserIds(Vector uids) throws IOException {

        // A null vector is a no-op.
        if (uids == null)
            return;

        // access to the registry is always synchronized
        synchronized (m_regCl) {
            uids.addAll(getDurableManager().getDurableUids());
        }
    }

    /**
     * Fields are written in a fixed order that the reader must follow.
     */
    public Message getConnectionInfo(Envelope env)
            throws IOException, EInvalidAdminAddress, EClientNotRegistered {
        Message msg = new Message();

        // write out broker name
        msg.writeUTF(Config.BROKER_NAME);

        // write out if user has permission to read group names
        if (Config.ENABLE_SECURITY) {
            // Throws EClientNotRegistered if the requesting admin client is not in the registry.
            long requestor = AddrUtil.getIdFromAdmin(env.getSubject());
            ClientSecurityContext csc = getClientSecurityContext(requestor);

            boolean ok = Authorize.checkPermission(csc.getPrincipal(), m_getGroupNamesSub, 1);
            msg.writeBoolean(ok);
        } else {
            // don't care as security is disabled anyway
            msg.writeBoolean(true);
        }

        // security enabled?
        msg.writeBoolean(Config.ENABLE_SECURITY);

        // write out router name or ""
        msg.writeUTF(Config.ROUTING_NODE_NAME == null ? "" : Config.ROUTING_NODE_NAME);

        // interbroker enabled?
        msg.writeBoolean(Config.ENABLE_INTERBROKER);

        // This field is always false. It still occupies its slot in the fixed field order.
        msg.writeBoolean(false);

        // redirection enabled?
        msg.writeBoolean(Redirector.redirector != null);

        // broker address info
        msg.writeUTF(ProgressInetAddress.getLocalHostName());
        msg.writeInt(Config.PORT);

        // xa enabled?
        msg.writeBoolean(m_isXAConfigured);

        return msg;
    }

    public void resetStats() {
        m_logmgr.resetSyncCount();
        try {
            // A database error is ignored so the transaction statistics are still reset.
            m_db.resetPeakMsgCount();
        } catch (progress.message.db.EDatabaseException e) {
            // ignored
        }
        m_txnmgr.resetStats();
    }

    //
    // Returns a Vector of the subscriptions owned by the given client
    // id that match the pattern. Throws if client is not registered or
    // if pattern does not map to a valid Subject.
    //
    public Vector subscriptions(long id, String pattern)
            throws EClientNotRegistered, EInvalidSubjectSyntax {
        IClientContext clctx;

        synchronized (m_regCl) {
            clctx = (IClientContext) m_regCl.get(id);
        }

        if (clctx == null)
            throw new EClientNotRegistered(id);

        // Holding the subscription collection's monitor keeps it stable while it is copied or
        // matched.
        synchronized (clctx.getSubscriptions()) {
            // now check for the trivial case
            if (pattern.equals("#")) { // return all subs
                Vector v = new Vector();
                Enumeration subs = clctx.getSubscriptions().elements();
                while (subs.hasMoreElements())
                    v.addElement(subs.nextElement());
                return v;
            }

            Enumeration subs = clctx.getSubscriptions().elements();
            Vector matches = new Vector();
            int[] pvec = SubjectUtil.computeMatchVector(pattern, true);

            // iterate through sub list and add ALL subscriptions that are
            // subsumed by the computed pattern vector to the return vector
            while (subs.hasMoreElements()) {
                BrokerSubscription bs = (BrokerSubscription) subs.nextElement();
                int[] tvec =
                        SubjectUtil.computeMatchVector(bs.getSubject().getLookupName(), true);

                // A subscription is kept when its subject's vector is a subset of the pattern's
                // vector.
                if (SubjectUtil.isSubset(tvec, pvec))
                    matches.addElement(bs);
            }

            return matches;
        }
    }

    //
    // Collects all BrokerSubscriptions that match a given
    // Subject into the given search results.
    //
    public final void subscribers(ISubject s, BrokerSearchResults bsr) {
        m_regSub.get(s, bsr);
    }

    /** Wait for all locators to leave */
    synchronized void beginWriteSubscriptions() {
        // Wait for them to finish updating the registry
        boolean interrupted = false;

        // The first phase waits out any other writer. Only then is the flag set, which makes
        // tryLockContext refuse new readers.
        while (m_writingSubscriptions) {
            try {
                this.wait();
            } catch (InterruptedException ex) {
                interrupted = true;
            }
        }

        m_writingSubscriptions = true;

        // Wait for them to finish reading the registry
        long timeToWait = 60 * 1000;
        int count = 1;

        // The second phase waits for the readers already inside to drain. unlockContext calls
        // notifyAll when the map becomes empty.
        while (m_contextLocks.size() > 0) {
            if (DEBUG_UNEXPECTED) {
                long start = System.currentTimeMillis();
                try {
                    this.wait(60 * 1000);
                    long waited = System.currentTimeMillis() - start;

                    // timeToWait counts down across wakeups, so the holder dump is logged once per
                    // full minute of waiting. For example, a wakeup after 20s leaves 40000 ms, and
                    // a later wakeup after 45s passes that threshold and logs.
                    if (waited >= timeToWait) {
                        debug(
                                "Waited for over "
                                        + (60 * 1000 * count / 1000)
                                        + "s to write syncpoint subscriptions. If this situation "
                                        + "continues, please take a thread dump and send it to support along with this "
                                        + "log. Lock holder dump follows:");

                        Hashtable table = null;

                        // The monitor is already held here, because the method is synchronized.
                        // The dump iterates a clone of the map.
                        synchronized (this) {
                            table = (Hashtable) m_contextLocks.clone();
                        }

                        Thread t;

                        for (Iterator i = table.keySet().iterator(); i.hasNext();) {
                            t = (Thread) i.next();

                            LongHolder holder = (LongHolder) table.get(t);
                            debug("Subscription lock holder thread: " + t.toString() + "[" + holder.get() + "]");
                        }

                        count++;

                        timeToWait = 60 * 1000; // reset it to 60 seconds.
                    } else {
                        timeToWait -= waited;
                    }
                } catch (InterruptedException ex) {
                    interrupted = true;
                }
            } else {
                try {
                    this.wait();
                } catch (InterruptedException ex) {
                    interrupted = true;
                }
            }
        }

        // Interrupts are not allowed to abort the wait. The interrupt status is restored once the
        // lock is held.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    synchronized void endWriteSubscriptions() {
        m_writingSubscriptions = false;
        // Wake up threads waiting for the registry to unlock.
        notifyAll();
    }

    /** Try to lock the registry; fails while subscriptions are being written */
    synchronized boolean tryLockContext() {
        // A thread that already holds the lock is let back in even while a writer is pending.
        // Refusing it would deadlock, because the writer waits for this same thread to leave.
        LongHolder l = (LongHolder) m_contextLocks.get(Thread.currentThread());
        if (l != null) {
            l.set(l.get() + 1);
            return true;
        } else {
            // New readers are refused once a writer has set the flag, so a steady stream of
            // readers cannot starve the syncpoint writer.
            if (m_writingSubscriptions)
                return false;
            l = new LongHolder(1);
            m_contextLocks.put(Thread.currentThread(), l);
            return true;
        }
    }

    synchronized void lockContext() {
        boolean interrupted = false;

        // Waits on this monitor until endWriteSubscriptions or unlockContext calls notifyAll, then
        // retries.
        while (!tryLockContext()) {
            try {
                this.wait();
            } catch (InterruptedException ex) {
                interrupted = true;
                continue;
            }
        }

        if (interrupted) {
            Thread.currentThread().interrupt();
        }

        return;
    }

    synchronized void unlockContext() {
        Thread t = Thread.currentThread();
        LongHolder l = (LongHolder) m_contextLocks.get(t);

        if (l != null) {
            // Only the last unlock by a thread removes its entry. An unlock by a thread with no
            // entry changes nothing except a possible notify.
            if (l.get() > 1) {
                l.set(l.get() - 1); // decrease locker
            } else {
                m_contextLocks.remove(t);
            }
        }

        if (m_contextLocks.size() == 0) {
            // Wake up threads waiting for the registry to unlock.
            notifyAll();
        }
    }

    /**
     * Order: take the write lock, open the registry transaction, save or delete each dirty client,
     * record the syncpoint location in the database and the log manager, then commit.
     */
    public void writeSyncSubscriptions(SyncpointLoc syncPtLoc) throws java.io.IOException {
        // Wait for locators to leave
        beginWriteSubscriptions();

        int adds = 0;
        int deletes = 0;

        // and synchronize the connection objects with database
        Enumeration ids = null;

        // start db transaction
        m_db.beginRegDBTran();

        try {
            if (checkDebugFlags(64)) {
                debug(
                        "WriteSyncSubscriptions;  m_dirtyClients.size= "
                                + m_dirtyClients.size()
                                + " m_regCl.size= "
                                + m_regCl.size()
                                + " "
                                + Thread.currentThread());
            }

            ids = m_dirtyClients.keys();
            while (ids.hasMoreElements()) {
                long id = ((Long) ids.nextElement()).longValue();
                IClientContext cc = (IClientContext) m_regCl.get(id);

                // A dirty id with no context in the registry means the client was removed, so its
                // database row is deleted.
                if (cc == null) {
                    m_db.delClient(id);
                    deletes++;
                } else {
                    // Group-subscription contexts are not persisted. They are still cleared from
                    // the dirty set below.
                    if (cc.isGroupSubscription()) {
                        continue;
                    }
                    m_db.saveClient(cc);
                    adds++;
                }
            }

            m_db.writeSyncPtLoc(syncPtLoc);
            m_logmgr.newDbSyncpointLoc(syncPtLoc);

            m_db.commitRegTran();
        } catch (EDatabaseException ex) {
            // A rollback failure is ignored so that the original database exception is the one
            // rethrown.
            try {
                m_db.rollbackRegTran();
            } catch (progress.message.db.EDatabaseException exc) {
                // ignore
            }
            throw ex;
        } finally {
            m_db.releaseRegDBTran();
        }

        // turn off the changed flags now since we successfully
        // committed them
        ids = m_dirtyClients.keys();
        while (ids.hasMoreElements()) {
            long id = ((Long) ids.nextElement()).longValue();
            IClientContext cc = (IClientContext) m_regCl.get(id);

            if (cc != null) {
                cc.setDirty(false);
            }
        }

        m_dirtyClients.clear();

        if (checkDebugFlags(64)) {
            debug(
                    "WriteSyncSubscriptions completed; adds= " + adds + " deletes= " + deletes);
        }

        endWriteSubscriptions();
    }

    /**
     * Same sequence as writeSyncSubscriptions, except each client is saved together with its
     * recovered subscriptions.
     */
    public void writeSyncSubscriptionsStandby(SyncpointLoc syncPtLoc) throws IOException {
        // Wait for locators to leave
        beginWriteSubscriptions();

        int adds = 0;
        int deletes = 0;

        // and synchronize the connection objects with database
        Enumeration ids = null;

        // start db transaction
        m_db.beginRegDBTran();

        try {
            if (checkDebugFlags(64)) {
                debug(
                        "WriteSyncSubscriptionsStandby;  m_dirtyClients.size= "
                                + m_dirtyClients.size()
                                + " m_regCl.size= "
                                + m_regCl.size()
                                + " "
                                + Thread.currentThread());
            }

            ids = m_dirtyClients.keys();
            while (ids.hasMoreElements()) {
                Long lid = (Long) ids.nextElement();
                long id = lid.longValue();
                IClientContext cc = (IClientContext) m_regCl.get(id);
                Collection subList = null;

                // subList stays null when no recovered subscriptions exist for this client id.
                if (m_recoveredSubscriptions != null) {
                    RecoveredSubscriptions rss =
                            (RecoveredSubscriptions) m_recoveredSubscriptions.get(lid);
                    if (rss != null) {
                        subList = rss.getSubscriptions();
                    }
                }

                if (cc == null) {
                    m_db.delClient(id);
                    deletes++;
                } else {
                    if (cc.isGroupSubscription())
                        continue;

                    m_db.saveClient(cc, subList);
                    adds++;
                }
            }

            m_db.writeSyncPtLoc(syncPtLoc);
            m_logmgr.newDbSyncpointLoc(syncPtLoc);

            m_db.commitRegTran();
        } catch (EDatabaseException ex) {
            try {
                m_db.rollbackRegTran();
            } catch (progress.message.db.EDatabaseException exc) {
                // ignore
            }
            throw ex;
        } finally {
            m_db.releaseRegDBTran();
        }

        // turn off the changed flags now since we successfully
        // committed them
        ids = m_dirtyClients.keys();
        while (ids.hasMoreElements()) {
            long id = ((Long) ids.nextElement()).longValue();
            IClientContext cc = (IClientContext) m_regCl.get(id);

            if (cc != null) {
                cc.setDirty(false);
            }
        }

        m_dirtyClients.clear();

        if (checkDebugFlags(64)) {
            debug(
                    "WriteSyncSubscriptionsStandby completed; adds= " + adds + " deletes= " + deletes);
        }

        endWriteSubscriptions();
    }

    @Override
    public String toString() {
        synchronized (m_regCl) {
            return m_regCl.toString() + "\n" + m_regSub.toString() + "\n";
        }
    }

    //
    // Return a client's 'CSC'. Throws if client ID is
    // not known.
    //
    public ClientSecurityContext getClientSecurityContext(long id) throws EClientNotRegistered {
        IClientContext clctx;

        synchronized (m_regCl) {
            clctx = (IClientContext) m_regCl.get(id);
        }

        if (clctx == null)
            throw new EClientNotRegistered(id);
        else
            return clctx.getCSC();
    }

    //
    // Acquire a write lock on the subscription table.
    // must return the subscription table for use.
    //
    public SubjectSpace lockSubscriptionTable() {
        // This is the exclusive write lock. Callers must release it with unlockSubscriptionTable.
        beginWriteSubscriptions();
        return m_regSub;
    }

    //
    // Release the previously acquired write lock on
    // the subscription table.
    //
    public void unlockSubscriptionTable() {
        endWriteSubscriptions();
    }

    //
    // Provide access to enumerating all BrokerSubscription's
    // that are currently in the AgentRegistrar.
    //
    public Enumeration getAllSubscriptions() {
        return m_regSub.getAllSubscriptions();
    }

    //
    // Return connection data for all connected clients whose user
    // name starts with the given prefix
    //
    public ArrayList getConnections(String prefix) {
        ArrayList connectionsData = new ArrayList();
        boolean useFilter = false;
        String pref = prefix;

        // The user filter compares against the prefix with every '.' replaced by '$'.
        if (prefix != null && prefix.length() > 0) {
            useFilter = true;
            // replace any periods with dollar signs.
            if (pref.indexOf(".") != -1) {
                pref = pref.replace('.', '$');
            }
        }

        Enumeration enu = null;
        synchronized (m_regCl) {
            // The registry is cloned under its lock, and the clone is iterated without holding it.
            enu = ((LongHashTable) m_regCl.clone()).elements();
        }

        while (enu.hasMoreElements()) {

            IClientContext context = (IClientContext) enu.nextElement();

            // we only want connections
            if (!context.isConnected()
                    || (context.getChannel() != 0
                            && !context.isJMSConnection())) {
                continue;
            }

            String user = context.getUid();

            if (useFilter && !user.startsWith(pref)) {
                continue;
            }

            String appID = context.getAppid();

            if (context.isRemoteBroker()) {
                String node = RouterManager.getRemoteNodeFromGRAppID(appID);
                String broker = RouterManager.getRemoteBrokerFromAppID(appID);

                connectionsData.add(
                        RuntimeDataFactory.createConnectionData(
                                user,
                                new String[] {node, broker},
                                getClientHost(context),
                                4,
                                context.getId()));
            } else if (context.isInterbroker()) {
                String broker = user;
                connectionsData.add(
                        RuntimeDataFactory.createConnectionData(
                                user,
                                new String[] {broker},
                                getClientHost(context),
                                2,
                                context.getId()));
            } else {
                // find this substring "$CONNECTION$"
                // if it is present, it is a JMS wrapped connection
                int index = appID.indexOf("$CONNECTION$");
                // Only app ids containing "$CONNECTION$" are reported. The connect id is the part
                // before the marker, e.g. "abc$CONNECTION$x" gives "abc".
                if (index < 0) {
                    continue;
                }

                String connectID = appID.substring(0, index);
                connectionsData.add(
                        RuntimeDataFactory.createConnectionData(
                                user,
                                new String[] {connectID},
                                getClientHost(context),
                                1,
                                context.getId()));
            }
        }

        return connectionsData;
    }

    // returns "n/a" when the host can't be read, e.g. for a client
    // that has already disconnected
    private String getClientHost(IClientContext context) {
        String clientHost = null;

        try {
            clientHost = context.getConnection().getSocket().getInetAddress().getHostName();
        } catch (Exception e) {
            clientHost = "n/a";
        }

        return clientHost;
    }

    public Set getAllConnectionClients(boolean includeBrokerConnections) {
        if (DEBUG) {
            debug("get all JMS connection clients");
        }

        HashSet ret = new HashSet();

        // Returns null rather than an empty set when the registry is not set.
        if (m_regCl == null) {
            return null;
        }

        Enumeration enu = null;
        synchronized (m_regCl) {
            enu = ((LongHashTable) m_regCl.clone()).elements();
        }

        while (enu.hasMoreElements()) {

            IClientContext cc = (IClientContext) enu.nextElement();

            if (DEBUG) {
                if (!cc.isConnected()) {
                    debug(" - not connected ");
                } else {
                    String uid = cc.getUid();
                    String appid = cc.getAppid();
                    int channel = cc.getChannel();
                    debug(" - found: " + uid + "/" + appid + "/" + channel);
                }
            }

            // A context is kept when it is connected, its uid is not the broker's, and it is
            // either a JMS connection or on channel 0 with includeBrokerConnections set.
            if ((!cc.isJMSConnection()
                            && (!includeBrokerConnections
                                    || cc.getChannel() != 0))
                    || !cc.isConnected()
                    || cc.getUid().equals(Config.BROKER_UID)) {
                continue;
            }

            if (DEBUG) {
                debug(" - adding: " + cc.getUid() + "/" + cc.getAppid() + "/" + cc.getChannel());
            }
            ret.add(cc);
        }

        return ret;
    }

}
