package progress.message.broker;
import com.bradetec.mq.components.BrokerComponent;
import java.util.HashMap;
import java.util.Hashtable;
import progress.message.client.EConnectFailure;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.ESocketIdMismatch;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.EUserAlreadyConnectedPendingReconnect;
import progress.message.db.EDatabaseException;
import progress.message.ft.FTMgramFactory;
import progress.message.ft.FTReflectionOperation;
import progress.message.net.ISocketHandler;
import progress.message.resources.prMessageFormat;
import progress.message.security.SecurityBean;
import progress.message.util.DraDestUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.IUser;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

public final
class AgentRegistrar extends DebugObject implements ISocketHandler, IUser, IStateListener, IStateController
{
    private static AgentRegistrar s_reg;
    private SecurityBean          m_secBean;
    private LongHashTable         m_regCl;
    private LongHashTable         m_trackRegCl;   
    private BrokerDatabase        m_db;           
    private Hashtable             m_dirtyClients; 
    private TransactionMgr        m_txnmgr;
    private CounterManager        m_counterManager;
    private ClientContextFactory[] m_clientContextFactories = null;
    private static DisconnectTimerManager m_disconnectTimerMgr = null;
    private boolean m_inRecovery = false;
    private HashMap m_recoveredSubscriptions = new HashMap();

    private final void redoCWADSImplicitSubscribe(IClientContext cc) {
        if (!cc.isDurable() || !Config.ENABLE_INTERBROKER)
            return;
        BrokerSubscription rbs =
                           getRecoveredDurableBrokerSubscription(cc.getId());
        if (rbs != null) {
            // Only strict-message-order durables keep the restoring and previous brokers from the
            // recovered subscription. All others get restoring null and previous set to the
            // context itself.
            if (rbs.getDurableStrictMessageOrder()) {
                try {
                    // Set restoring and previous broker based on what we
                    // restored from the DB
                    if (rbs.getRestoreToBrokerCID() != -1) {
                        IClientContext restoringCC = null;
                        restoringCC = getClient(rbs.getRestoreToBrokerCID());
                        if (DEBUG)
                           debug("SETTING restoring broker for " +
                                 cc + " to recoverd sub value: " + restoringCC);
                        cc.setCWADSRestoringBroker(restoringCC);
                        IClientContext previousCC = 
                                       getClient(rbs.getPreviousBrokerCID());
                        cc.setCWADSPreviousBroker(previousCC);
                    }
                    // The previous broker field does not get reset blindly here
                    // because sometimes restoring and previous will both be
                    // set to cc.getId().
                    else if (rbs.getPreviousBrokerCID() != -1 
                             && rbs.getPreviousBrokerCID() != cc.getId()) {
                        // With no restoring broker but a previous one that is not this context,
                        // the previous broker is promoted to restoring and previous is pointed
                        // back at this context. Context and recovered subscription are updated
                        // alike.
                        IClientContext previousCC =
                                   getClient(rbs.getPreviousBrokerCID());
                        if (DEBUG)
                            debug("SETTING restoring broker to previous for " 
                                  + cc + " prev: " + previousCC);
                        cc.setCWADSRestoringBroker(previousCC);
                        // The previous broker becomes the restoring broker and
                        // the previous field is reset to cc.getId().
                        rbs.setRestoreToBrokerCID(previousCC.getId());
                        cc.setCWADSPreviousBroker(cc);
                        rbs.setPreviousBrokerCID(cc.getId());
                    }
                }
                catch (EClientNotRegistered ex) {
                    // A broker recorded in the subscription is no longer
                    // registered; clear restoring/previous.
                    cc.setCWADSRestoringBroker(null);
                    // The subscription record is reset together with the context so the two agree
                    // after recovery.
                    rbs.setRestoreToBrokerCID(-1);
                    cc.setCWADSPreviousBroker(cc);
                    rbs.setPreviousBrokerCID(cc.getId());
                }
            }
            else {
                // reset previous and restoring fields
                if (DEBUG)
                    System.out.println("CLEARING restoring broker for " + cc +
                                       " because not SMO");
                cc.setCWADSRestoringBroker(null);
                rbs.setRestoreToBrokerCID(-1);
                cc.setCWADSPreviousBroker(cc);
                rbs.setPreviousBrokerCID(cc.getId());
            }
        }
        else if (DEBUG) {
            debug("NO RBS found for " + cc + " from redo implicit subscribe");
        }
    }
    
    /**
     * Cancel disconnect timer.
     */
    void cancelDisconnectTimer(IClientContext cc) {
        // Only the last client sharing the timer cancels it; earlier leavers just unregister from
        // it.
        long timerid = cc.getTimerId();
        boolean lastManOut =
            m_disconnectTimerMgr.unregister(timerid, cc.getId());
        // last man out?
        if (!lastManOut)
            return; // nope
        // If cancel fails, the task is already running, so this thread waits for it rather than
        // clearing the timer under it.
        if (!m_disconnectTimerMgr.cancel(timerid)) {
            try {
                m_disconnectTimerMgr.waitForTimerExec(timerid);
            }
            catch (InterruptedException ie) {
                // The wait is abandoned but the interrupt flag is kept for the caller.
                Thread.currentThread().interrupt();
            }
        } else {
            // well done. do the work yourself.
            m_disconnectTimerMgr.clear(timerid);
        }
    }

    /** Calls beginPubSubDBTran on a BrokerDatabase and creates and
        updates an FTReflectionOperation for the method call */
    private FTReflectionOperation performBeginPubSubTran()
            throws EDatabaseException {
        // op stays null when not replicated. The later perform helpers then record nothing, and
        // only the database call runs.
        FTReflectionOperation op = null;
        m_db.beginPubSubDBTran();
        if (Config.REPLICATED) {
            op = FTMgramFactory.createReflectionOperation();
            op.addMethod(6,
                         "beginPubSubDBTran", null, null);
        }
        return op;
    }
    
    /** Calls delMsgs on a BrokerDatabase and updates the given
        FTReflectionOperation */
    private void performDelMsgs(long id, FTReflectionOperation op)
            throws EDatabaseException {
        m_db.delMsgs(id);
        if (op != null) {
            op.addMethod(6,
                         "delMsgs", BrokerDatabase.s_delMsgsParams,
                         new Object[] {new Long(id)});
        }
    }

    /** Calls commitPubSubTran on a BrokerDatabase and updates the
        given FTReflectionOperation */
    private void performCommitPubSubTran(FTReflectionOperation op)
            throws EDatabaseException {
        m_db.commitPubSubTran();
        if (op != null) {
            op.addMethod(6,
                         "commitPubSubTran", null, null);
        }   
    }

    /** Calls releasePubSubDBTran on a BrokerDatabase and updates the
        given FTReflectionOperation */
    private void performReleasePubSubTran(FTReflectionOperation op) {
        m_db.releasePubSubDBTran();
        if (op != null) {
            op.addMethod(6,
                         "releasePubSubDBTran", null, null);
        }
    }
    
    private void redoConnectInternal(long id, ClientSecurityContext csc,
                                     boolean ib)
    {
        createExternalUser(csc);

        int uid = AddrUtil.clientIdToUid(id);
        int appid = AddrUtil.clientIdToAppid(id);

        // Recovered connections that may not stand are dropped here: interbroker ids that are no
        // longer neighbors, or the broker-config appid when its config connection is not allowed.
        // Their stored messages are deleted, and no directed address is set.
        if((ib && (!Config.ENABLE_INTERBROKER
                || !InterbrokerHook.isNeighbor(id))) ||
               appid == Config.BROKER_CONFIG_APPID_SCODE &&
               (!Config.ENABLE_INTERBROKER ||
                !InterbrokerHook.configConnectionOk(uid))) {

            boolean needRelease = false;
            FTReflectionOperation op = null;
            try {
                op = performBeginPubSubTran();
                // needRelease is set only after begin succeeds, so release is never called for a
                // transaction that did not start.
                needRelease = true;

                // delete msgs from dead ids
                performDelMsgs(id, op);

                performCommitPubSubTran(op);
            } catch (Exception e) {
                // An interrupted thread skips the log entry, but the method still returns without
                // setting the address.
                if (!Thread.currentThread().isInterrupted())
                    BrokerComponent.getComponentContext().logMessage(e, 2);
                return;
            }
            finally {
                if (needRelease) {
                    performReleasePubSubTran(op);
                }
                // The recorded operation is replicated even when delete or commit failed, so the
                // replica sees the same steps, including the release.
                if (op != null) {
	                getReplicationManager().replicateFTRelectionOp(op);
                }
            }
            return;
        }

        if(Config.ENABLE_SECURITY) {
            csc.setPrincipal(m_secBean.getUser(csc.getUid()));

            // A uid with no principal under security is treated like an unknown client: its
            // messages are deleted and the context gets no directed address.
            if(csc.getPrincipal() == null) {
                boolean needRelease = false;
                FTReflectionOperation op = null;
                try {
                    op = performBeginPubSubTran();
                    needRelease = true;

                    // delete all messages sent to dead uid
                    performDelMsgs(csc.getClientId(), op);

                    performCommitPubSubTran(op);
                } catch (Exception ee) {
                    if (!Thread.currentThread().isInterrupted())
                        BrokerComponent.getComponentContext().logMessage(ee, 2);
                    return;
                } finally {
                    if (needRelease) {
                        performReleasePubSubTran(op);
                    }
                    if (op != null) {
                        getReplicationManager().replicateFTRelectionOp(op);
                    }
                }
                return;
            }
        }
      
        if (DEBUG)
                debug("CWADS_DEBUG: connect setting Directed Addr: "  + 
                   SessionConfig.getDirectedSubject(csc.getUid(), csc.getAppid(), 
                                   getCollective(), csc.getUid(), "reply"));       
        csc.setDirectedAddr(AddrUtil.directedAddr(id, 0, null));
        csc.setDirectedAddrString(SessionConfig.getDirectedSubject(csc.getUid(),
                                   csc.getAppid(), getCollective(), 
                                   Config.BROKER_UID, "reply"));
    }

    public void redoDurableDisconnect(long id, long disconectTime,
                                      boolean inDoubt) {
        try {
            if (DEBUG)
                debug("Redoing durable disconnect.");
            IClientContext cc = getClient(id); 
            // The state and last connected time come from the logged disconnect. Doubt resolution
            // is sent to the previous broker only when the disconnect is not in doubt.
            cc.setState(0);
            cc.setLastConnectedTime(disconectTime);
            if (!inDoubt) {
                IClientContext prevProxy =
                    cc.getCWADSPreviousBroker();
                if ( prevProxy != null &&
                     prevProxy.getProxyHandle() != null) {
                    cc.getProxyingHandle()
                        .notifyProxyDoubtResolved(prevProxy);
                }
            }
        }
        catch (EClientNotRegistered e) {
        }
    }

    public void redoDurableSMOUpdate(long id, long previousBrokerId,
                                     long restoringBrokerId) {
        try {
            if (DEBUG) {
                debug("Redoing durable SMO update. id: " + id +
                      " previousBrokerId:" + previousBrokerId +
                      " restoringBrokerId: " + restoringBrokerId);
            }
            IClientContext cc = getClient(id);
            BrokerSubscription bs =
                           getRecoveredDurableBrokerSubscription(cc.getId());
            if (bs == null) {
                if (DEBUG)
                    debug("Subscription not found for " + cc);
                return;
            }
            try {
                // -1 means the field is not set. The previous broker is left alone, while a -1
                // restoring broker clears it.
                if (previousBrokerId != -1) {
                    IClientContext previousCC = getClient(previousBrokerId);
                    cc.setCWADSPreviousBroker(previousCC);
                    bs.setPreviousBrokerCID(previousCC.getId());
                    if (DEBUG)
                        debug("set cc.getCWADSPreviousBroker(): " +
                              cc.getCWADSPreviousBroker());
                }
                if (restoringBrokerId != -1) {
                    IClientContext restoringCC =
                                     getClient(restoringBrokerId);
                    cc.setCWADSRestoringBroker(restoringCC);
                    bs.setRestoreToBrokerCID(restoringCC.getId());
                    if (DEBUG)
                        debug(" set cc.getCWADSRestoringBroker(): " +
                              cc.getCWADSRestoringBroker());
                }
                else { // Reset broker
                    cc.setCWADSRestoringBroker(null);
                    bs.setRestoreToBrokerCID(-1);
                }
            }
            catch (EClientNotRegistered e) {
                // One of the brokers is not registered: reset both brokers
                cc.setCWADSPreviousBroker(null);
                cc.setCWADSRestoringBroker(null);
                // Also reset the recovered subscription
                bs.setPreviousBrokerCID(-1);
                bs.setRestoreToBrokerCID(-1);
                if (DEBUG)
                    debug("cc.getCWADSPreviousBroker(): " +
                          cc.getCWADSPreviousBroker());
                if (DEBUG)
                    debug("cc.getCWADSRestoringBroker(): " +
                          cc.getCWADSRestoringBroker());
            }
            // Reached on both paths, so any SMO update marks the subscription strict-ordered.
            bs.setDurableStrictMessageOrder(true);
        }
        catch (EClientNotRegistered e) {
        }
    }

    public void redoUnregister(long id)
    {
        // lockContext without register returns null for an unknown id, and then there is nothing
        // to undo.
        IClientContext cc = s_reg.lockContext(id);

        if(cc != null) {
            try {
                cc.setState(-1);
                m_txnmgr.cleanupCompletedTxns(id);
                s_reg.unregister(cc);
                // The context lock is released in the finally even if cleanup or unregister
                // throws.
                unregisterCCFromParent(cc);
            } finally {
                cc.unlock();
            }
        }
    }

    public void redoCounter(short category, long id) {
        m_counterManager.redoCounter(category, id);
    }    
    
    public IClientContext createContext(long clientId, 
                                        ClientSecurityContext csc,
                                        AgentConnection connection) {
        return createContext(clientId, csc, connection, false);
    }

    public IClientContext createContext(long clientId,
                                        ClientSecurityContext csc,
                                        AgentConnection connection,
                                        boolean replicated){
        // Factories are tried in array order, and the first non-null context wins. Null factories
        // are skipped, and the default creator is used when none answers.
        if (m_clientContextFactories != null) {
            for (int i=0; i < m_clientContextFactories.length; i++) {
                if (m_clientContextFactories[i] != null){
                    IClientContext ctx =
                        m_clientContextFactories[i].createContext(clientId, csc, connection);
                    if (ctx != null) {
                        if (DEBUG)
                            debug("Factory " + m_clientContextFactories[i].getClass().getName() +
                                  " created context for UID:"+csc.getUid()+", AID:"+csc.getAppid());
                        return ctx;
                    }
                }
            }
        }

        if (DEBUG)
            debug("Created default context for UID:"+csc.getUid()+", AID:"+csc.getAppid());

        IClientContext cc;
        cc = ClientContextCreator.createCC(clientId, csc, 
                                           connection, replicated);
        return cc;
    }
    
    public IClientContext lockContext(long id)
    {
        return lockContext(id, false, null, null, false);
    }
    
    public IClientContext lockContext(long id, boolean register,
                                      ClientSecurityContext csc,
                                      AgentConnection connection){
        return lockContext(id, register, csc, connection, false);
    }

    /**
     * @param id         the client
     * @param register   if true, register if no ctx otherwise just locks
     */
    public IClientContext lockContext(long id, boolean register,
                                      ClientSecurityContext csc,
                                      AgentConnection connection,
                                      boolean replicated)
    {
        if(DEBUG) {
            debug("lockContext(" + id + ", " +
                  (register ? "true" : "false") + ") called");
        }
        IClientContext c = null;
        boolean newcc = false;
        // Retry loop for registering and locking. The context is looked up or created under
        // m_regCl, locked outside the map lock so that a blocking lock() never holds up the
        // registry, then checked again under m_regCl. The loop ends only when the locked context
        // is the one the registry holds.
        while(true) {
            newcc = false;

            synchronized(m_regCl) {
                c = (IClientContext)m_regCl.get(id);

                if(c == null) {
                    // Without register a missing id ends the loop with null and nothing locked.
                    if(!register) {
                        if(DEBUG) debug("NOT REGISTERING " +
                                        "Already registered client " + id +
                                        " replicated: " + replicated);
                        break;
                    }
                    if(DEBUG) debug("registering client " + id + " replicated: " + replicated);
                    // The new context is built but not yet put in the map. Only the pass at 439
                    // publishes it, and only if no other thread registered this id first.
                    c = createContext(id, csc, connection, replicated);
                    newcc = true;
                }
            }

            // Taking the context lock inside synchronized(m_regCl) could deadlock with code that
            // holds a context lock and then enters m_regCl, so the lock is taken here between the
            // two map sections.
            c.lock();
            synchronized(m_regCl) {
                IClientContext ccInReg = (IClientContext)m_regCl.get(id);
                // A fresh context is published only if the slot is still empty. If another thread
                // won the race, this copy is unlocked and dropped, and the loop adopts the
                // winner's context.
                if(newcc) {
                    if(ccInReg == null) {
                        m_regCl.put(id, c);
                        if(m_trackRegCl != null) {
                            m_trackRegCl.put(id, c);
                        }
                        c.setRegistered();
                        break;
                    }
                } else {
                    // A context that was found already registered is kept only if it is still the
                    // registered instance. It may have been unregistered or replaced while this
                    // thread waited for its lock.
                    if(ccInReg == c) {
                        break;
                    }
                }
            }

            // On a lost race or a stale context the lock is released before retrying, so the
            // thread never ends up holding two contexts.
            c.unlock();
        }

        if(DEBUG)
            debug("context " + id + " locked");

        return c;
    }

    public void refreshRegisteredCSC(IClientContext regcc,
                                     ClientSecurityContext newcsc) {
        regcc.setCSC(newcsc);
    }

    private IClientContext refreshRegisteredCCWrappers
                                    (IClientContext registeredCC,
                                     ClientSecurityContext csc) {
        synchronized(m_regCl) {
            IClientContext updatedCC =
                ClientContextCreator.refreshWrappers(registeredCC, csc);
            // The map entry is replaced only when refreshWrappers returned a different object.
            // Callers must use the returned context.
            if (updatedCC != registeredCC) {
                if (DEBUG)
                    debug("Refreshed registry entry with new wrapper tree updated: " 
                          + updatedCC);
                m_regCl.put(updatedCC.getId(), updatedCC);
            }
            return updatedCC;
        }
    }
    
    public void unregister(IClientContext cc)
    {
        if(DEBUG) debug("unregistering client " + cc.getId());

        // The context is marked unregistered before it leaves the map. The dirty flag is set only
        // after the map and dirty table are updated under m_regCl.
        cc.setUnregistered();

        boolean removedFromDirty = false;
        synchronized(m_regCl) {
            m_regCl.remove(cc.getId());
            if(m_trackRegCl != null) {
                m_trackRegCl.remove(cc.getId());
            }

            Long lid = new Long(cc.getId());

            // Only clients kept in the database are tracked as dirty. Others are dropped from the
            // dirty table.
            if(!m_db.isClientInDb(cc.getId())) {
                // client not in dbase, don't dirty it
                m_dirtyClients.remove(lid);
                removedFromDirty = true;
            } else {
                // client persisted in dbase, mark it dirty
                m_dirtyClients.put(lid, lid);
            }
        }

        // nones dirty, others dirty -- don't reverse this!!!
        if(removedFromDirty) cc.setDirty(false);
        else cc.setDirty(true);
    }

    boolean checkUnregister(IClientContext cc)
    {
        boolean logUnregister = false;
        boolean unregistered = false;

        // hasRecoveredSubs keeps a context with recovered subscriptions registered, whatever
        // okToUnregister says.
        synchronized(cc.getSyncObj()) {
            Long id = new Long(cc.getId());
            boolean hasRecoveredSubs =
                m_recoveredSubscriptions != null && 
                m_recoveredSubscriptions.get(id) != null; 
            if (!hasRecoveredSubs && cc.okToUnregister()) {
                unregister(cc);
                unregistered = true;
                if(!cc.getCSC().isAnonymous()
                        && !cc.isGroupSubscription() && !m_inRecovery) {
                    // Only actual client unregisters cause an unregister event to be logged
                    logUnregister = true;
                }
            }
        }

        // The event is logged outside the sync object, and only for named, non-group clients
        // outside recovery.
        if(logUnregister) {
            getLogManager().addEvent(new UnregisterEvt(cc.getId()), false);
        }
        return unregistered;
    }

    /**
     * returns 'true' if preemption is ok, and preemptees are ready
     *
     * if it returns true: client is locked, preemptees sequestered
     * (off timer) and pre-empted if appopriate
     *
     * if it returns false: client is NOT locked
     */
    final boolean prepareConnect(IClientContext cc, long rootClientId)
	    throws InterruptedException, EUserAlreadyConnected {
        // caller is expected to hold the lock before calling us, we will
        // relinquish it sometimes during this call;  we're unlocked at
        // failure return time

        boolean locked = true; // we got the lock

        // Rule: on a true return the context is still locked; on a false return or an exception it
        // is unlocked. locked tracks which case applies so the interrupt handler does not unlock
        // twice.
        try {
            // The wait is on the sync object with the context lock released, so the disconnecting
            // thread can finish. The caller then looks the context up again.
            if(cc.isDisconnecting()) {
                synchronized(cc.getSyncObj()) {
                    // wait with the object *un*locked
                    cc.unlock();
                    locked = false;
                    cc.getSyncObj().wait();
                }
                // a cc reference lookup restarts
                // (see AgentRegistrar.connect())
                return false;
            }
            if(!cc.isConnected()) {
                // the client is not connected because it's either never
                // been connected, its unregistered, or its waiting on
                // the timer
                if(cc.isPendingReconnect()) {
                    // the cc is waiting on the timer;  we must deal with
                    // the timer:

                    long timerid = cc.getTimerId();
                    boolean lastLeaver;
                    lastLeaver =
                        m_disconnectTimerMgr.unregister(timerid, cc.getId());

                    // Other clients still share this timer, so only this client is taken off it
                    // and the timer keeps running.
                    if(!lastLeaver) return true; // there are others, so
                    // we can just ignore this one.

                    // otherwise, cancel it:
                    if(!m_disconnectTimerMgr.cancel(timerid)) {
                        // drat, the timer task is running!
                        cc.unlock();
                        locked = false;
                        m_disconnectTimerMgr.waitForTimerExec(timerid);
                        return false;  // signal retry
                    } else {
                        // aha, timer is quiet, steady hand
                        m_disconnectTimerMgr.clear(timerid);
                        // -- it's now truly unregistered
                        return true;
                    }
                } else {
                    return true;  // return now
                }
            }

            // attemptToPreempt releases the context lock on every path, normal or thrown, so the
            // lock is known to be gone here.
            try {
                attemptToPreempt(cc, rootClientId);
                locked = false;
                return false;
            }
            catch (Throwable e) {
                locked = false;
                throw e;
            }
        }
        catch (InterruptedException ie) {
            // Restores the interrupt flag that the catch cleared before rethrowing.
            Thread.currentThread().interrupt();
            if (locked)
                cc.unlock();
            throw ie;
        }
    }

    public static final
    void attemptToPreempt(IClientContext cc, long rootClientId)
            throws InterruptedException, EUserAlreadyConnected {
        // The lock is dropped around the ping so a reply can be handled, then taken back to check
        // whether the client is still active. A client that answered blocks preemption.
        if(cc.isActivelyConnected()) {
            cc.unlock();
            cc.pingIfIdle(rootClientId);
            cc.lock();
            if(!cc.isActivelyConnected()) {
                cc.unlock();
                return;
            }

            // the client has responded to the ping.
            // preemption is forbidden:
            cc.unlock();
            throw new EUserAlreadyConnected("" + cc.getUid() + "/" + cc.getAppid());
        }

        long aboutToPreemptsRoot = -1;
        try {
            aboutToPreemptsRoot = cc.getRootId();
        }
        catch (EClientNotRegistered ecnr) {
        }
        // Preemption of a client waiting to reconnect is allowed only in these cases: its root is
        // unknown, it shares the caller's root, the root is an internal app, or its timer has run
        // out. Otherwise the newcomer is refused with the pending-reconnect error.
        if (aboutToPreemptsRoot == -1 ||
            rootClientId == aboutToPreemptsRoot ||
            getAgentRegistrar().isInternalAppid(aboutToPreemptsRoot) ||
            m_disconnectTimerMgr.outOfTime(cc.getTimerId())) {
            long timerid = cc.getTimerId();

            // Without interbroker, a durable resumes its preempted state and no timer work is
            // done.
            if (cc.isDurable() && !Config.ENABLE_INTERBROKER) {
                 cc.resumePreempted();
                 cc.unlock();
                 return;
            }

            // As in prepareConnect, a running timer task is waited out with the lock released.
            // Otherwise the timer's disconnect is done by this thread.
            if(!m_disconnectTimerMgr.cancel(timerid)) {
                // drat, the timer task is running!
                cc.unlock();
                m_disconnectTimerMgr.waitForTimerExec(timerid);
                return;
            } else {
                // aha, timer is quiet, steady hand
                cc.unlock();  // unlocked
                m_disconnectTimerMgr.disconnect(timerid);
            }
            return;
        }
        cc.unlock();
        throw new EUserAlreadyConnectedPendingReconnect
                            ("" + cc.getUid() + "/" + cc.getAppid());
    }

    public RoutingConnectionInfo routingNodeReverseLookup(String destination)
    {
        // The destination is turned into a routing subject before the subject-space lookup.
        destination = DraDestUtil.httpUrlToRoutingSubject(destination, true);

        BrokerSearchResults results = new BrokerSearchResults();
        getSubjectSpace().get(new Subject(destination), results);
        return results.getRoutingNode();
    }

    public boolean isInternalAppid(long cid) {
        try {
            IClientContext cc = getClient(cid);
            String appid = cc.getAppid();
            // true only for a registered client whose appid begins with the internal prefix. An
            // unregistered id or a null appid gives false.
            return (appid != null && appid.startsWith("SonicMQ/mf/"));
        }
        catch (EClientNotRegistered ecnr) {
        }
        return false;
    }

    public long connect(long clientId, AgentConnection connection,
                        boolean isInterbroker)
	throws EUserAlreadyConnected,
	    EConnectionLimitExceeded,
	    EConnectFailure, InterruptedException 
    {
        // Interbroker connections default to ack mode 1; all others pass -1.
        short ackMode = isInterbroker ? (short)1: (short)-1;
        return connect(clientId, connection, null, isInterbroker, ackMode);
    }
    
    public long connect(long clientId, AgentConnection connection,
                        ClientSecurityContext csc,
                        boolean isInterbroker, short ackMode)
	throws EUserAlreadyConnected, EConnectionLimitExceeded,
	    EConnectFailure, InterruptedException 
    {
        // With no security context one is derived from the connection, so at least one of the two
        // must be given.
        if (csc == null) {
            if (connection == null)
                throw new EAssertFailure("connect() with csc and connection both null");
            csc = connection.getSecurityContextFromId(clientId);
        }
        if (DEBUG) {
            debug("connecting client " +
                  csc.getUid() + ", " + csc.getAppid() +
                  ": " + clientId);
        }

        long loopCount = 0L;
        long loopLogPoint = 100L;
        IClientContext clctx;
        long parentId, parentSocketId;
        // The loop repeats until three steps succeed in order. waitForRegistryUpdate returns true
        // with the context unlocked, prepareConnect returns false with it unlocked, and
        // beginRegistryUpdate runs with it locked. Each retry must therefore lock the context
        // again through registerAndLock.
        do {
            loopCount += 1L;
            // Logs at 100, 1000, 10000 and so on iterations, so a spinning connect shows up in the
            // log without flooding it.
            if (loopCount == loopLogPoint) {
                // For every power of 10 iterations we log about this loop
                loopLogPoint *= 10L;
                Object[] parms  = { csc.getUid(),
                                    csc.getAppid(),
                                    Long.toString(clientId),
                                    Long.toString(loopCount)
                                  };
                String error = prMessageFormat.format(prAccessor.getString("UNEXPECTED_CONNECT_LOOP"), parms);
                BrokerComponent.getComponentContext().logMessage(error, 1);
            }
            clctx = registerAndLock(clientId, csc, connection);

            // check parent connection and id, do necessary
            parentId = -1; // assume no parent
            if (connection != null) {
                ClientSecurityContext parentCSC = connection.getSecurityContext(0);
                if (parentCSC == null) {
                    // The try/finally that unlocks is not active yet, so the context must be
                    // unlocked by hand before throwing.
                    clctx.unlock();
                    throw new EConnectFailure(-1, "The parent connection is not established.");
                }
                parentId = parentCSC.getClientId();
            }
            // prepareConnect():
            //   - waits on conditions until preconditions for connection are all met
            //   - NB: returns false after having unlocked context
        } while (clctx.waitForRegistryUpdate() // cc is unlocked
                 || !prepareConnect(clctx, parentId) // cc is locked 
                 || !clctx.beginRegistryUpdate());   // cc is locked
        if (DEBUG)
            debug("context locked");

        boolean needsUnlock = true;
        try {
            if(DEBUG) {
                debug("CWADS_DEBUG: checking activeBrokerId for " 
                      + clctx.getAppid() + "\n before connect active = "
                      + clctx.getCWADSActiveBroker()
                      + "\n isconnected = " + clctx.isConnected());
            }

            IClientContext activeBrokerCC = clctx.getCWADSActiveBroker();
            // A durable whose active broker is another context is in use on another cluster member
            // and cannot be connected here.
            if (activeBrokerCC != null && clctx != activeBrokerCC)
                throw new EUserAlreadyConnected(
                      "Cannot create subscription.  The durable subscription is already active on another member of the cluster.");

            // A durable still enlisted in a transaction counts as connected, even when no socket
            // is attached.
            if(clctx.isActivelyConnected() || 
                    (clctx.isDurable() && m_txnmgr.isParticipantOfTxn(clientId)))
                throw new EUserAlreadyConnected("" + clientId);
            
            // A client id may not conflict with an existing durable
            // subscription unless it is the durable itself.
            if (clctx.isDurable() && csc.getAppid().indexOf("$DURABLE$") < 0)
                throw new EUserAlreadyConnected("ClientID of new client conflicts with existing durable subscription");

            // check if parent connection and id match
            parentId = csc.getParentId();
            // parentId is now taken from the security context, not the connection. Its socket id
            // must match the connecting socket, and this value is what preparedConnect receives.
            if (parentId != -1 && connection != null) {
                try {
                    IClientContext parent = getClient(parentId);
                    AgentConnection parentConnection =
                        parent.getConnection();
                    if (parentConnection == null) {
                        throw new EConnectFailure(-1, "The parent connection is not established.");
                    }
                    parentSocketId = parentConnection.getSocketId();
                    if (connection.getSocketId() != parentSocketId)
                        throw new ESocketIdMismatch(prAccessor.getString("STR269"));
                } catch (EClientNotRegistered e){
                    throw new EConnectFailure(-1, "The parent connection cannot be found.");
                }
            }
                
            // Once preparedConnect is reached, this method no longer releases the context lock.
            // Only endRegistryUpdate still runs in the finally.
            needsUnlock = false;
            return preparedConnect(connection, csc, clctx, isInterbroker, ackMode, false, parentId).getId();
        }
        finally {
            // Always paired with the beginRegistryUpdate that let the loop exit, whether connect
            // succeeds or throws.
            clctx.endRegistryUpdate();
            if (needsUnlock)
                clctx.unlock();        
        }
    } // connect
}
