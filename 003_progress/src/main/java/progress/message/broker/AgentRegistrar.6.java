package progress.message.broker;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;
import java.security.Principal;
import java.util.Hashtable;
import progress.message.broker.gs.GSManager;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidTTLException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.gr.RouterManager;
import progress.message.net.ISocketHandler;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.IUser;
import progress.message.zclient.SessionConfig;

/**
 * The AgentRegistrar maintains the registration of consumers with the broker.
 */
public final class AgentRegistrar extends DebugObject
        implements ISocketHandler, IUser, IStateListener, IStateController {
    /**
     * The associated subscription space.
     */
    public AgentSubjectSpace m_regSub;

    /**
     * Ids of the clients marked dirty, keyed by themselves
     */
    private Hashtable m_dirtyClients;

    /**
     * Contains expirable subscriptions
     */
    private ExpirationQueue m_expSubs;

    /**
     * The group subscriptions for the broker
     */
    private GroupSubscriptions m_groupSubs;

    private AgentMessageProcessor m_msgproc;

    private GSManager m_gsManager;
    
    /**
     * This serializes changes to the subscription space, group subscriptions and expiration queue
     * between the subscribe and recovery paths.
     */
    private Object m_subscriptionMutex = new Object();

    /**
     * This gates the warning logged when setupCWADSInfo skips setting the active broker.
     */
    private final boolean DEBUG_UNEXPECTED;

/**
     * Tries to set the unfiltered status of the selector subscription
     * associated with the given context, logging the change if requested.
     * 
     * @return false if the lock on the context could not be acquired,
     * true otherwise
     */
    boolean trySetUnfilteredStatus(IClientContext cc,
                                   boolean unfiltered,
                                   boolean needsLog) {
        // false is returned only when the context lock cannot be taken. A missing selector
        // subscription counts as success.
        boolean result = false;

        boolean locked = false;
        try {
            // tryLock does not block. The finally unlocks only when the lock was actually
            // acquired.
            locked = cc.tryLock();
            if ( !locked )
                return result;

            // if null selector sub, then we say success
            BrokerSubscription bs = cc.getSelectorSubscription();
            if (bs != null) {
                bs.setUnfiltered(unfiltered);
                if (needsLog) {
                    // create event and log it
                    UnfilteredEvt ev = new UnfilteredEvt(cc.getId(), unfiltered);

                     getLogManager().addEvent(ev, false);
                }

                // This dirty marking follows the same rule as in subscribeInternal: each ID is put
                // at most once, while the context is locked.
                if (!cc.isDirty()) {
                    cc.setDirty(true);
                    Long ID = new Long(cc.getId());
                    m_dirtyClients.put(ID, ID);
                }

                result = true;
            }
            else
                result = true;
        }
        finally {
            if ( locked )
                cc.unlock();
        }

        return result;
    }

    /** 
     * Identifies the reconnect timeout to report for the given client context.
     * 
     * @return
     *      the broker limit if the client context has no security context or
     *      the client presents no timeout; otherwise the presented timeout in
     *      seconds, bounded by the broker limit when that limit is positive.
     */
    private static long deriveReconnectTimeoutForReporting(IClientContext cc) {
        
        ClientSecurityContext csc = cc.getCSC();
        // The broker limit is in seconds and is compared with the client value after millisecond
        // conversion. A value of zero or less means no limit.
        long configuredBrokerLimit = Config.CLIENT_RECONNECT_TIMEOUT;
        boolean brokerLimitInfinite = false;
        boolean clientLimitInfinite = false;
        
        // no security context: defaulting to the broker value.
        if ( csc == null )
            return configuredBrokerLimit;

        // Example: 90000 ms gives 90 s. With a broker limit of 60 the result is 60; with a limit
        // of 0 it is 90. A presented value of 0 or less returns the broker limit unchanged.
        long presentedMs = csc.getFaultTolerantReconnectTimeout();
        
        if ( presentedMs <= 0L ) 
            clientLimitInfinite = true;
        
        // if there is no timeout presented by the client, we'll use the broker set value.
        if ( clientLimitInfinite )
            return configuredBrokerLimit;
        
        if ( configuredBrokerLimit <= 0L ) 
            brokerLimitInfinite = true;
        
        // convert to seconds.
        long presentedSecs = presentedMs / 1000L;
        
        // Integer division truncates, so 500 ms becomes 0 s. With a broker limit of 60, 0 is then
        // returned.
        if ( brokerLimitInfinite )
            return presentedSecs;

        // limits on both broker and client. choose the lower one.
        if ( configuredBrokerLimit < presentedSecs )
            return configuredBrokerLimit;
                
        return presentedSecs;
    }

    /**
     * Subscribe the given subscriber to the subject specified in the given
     * event, wait for subscribe event to be flushed to disk
     * 
     * @param evt
     *                   The local subscribe event
     *               
     * 
     * @exception EInvalidSubjectSyntax
     *                    if the subject of the subscribe has a syntax that is
     *                    improper
     * @exception EClientNotRegistered
     *                    if the subscribing client is not registered with the
     *                    AgentRegistrar
     * @exception ESecurityPolicyViolation
     *                    if the security policy associated with this subscriber
     *                    does not allow the subscription.
     * @throws ParseException
     * @throws EOldVirtualClockException
     * @throws TokenMgrError
     */
    public void subscribeAndWaitForFlush(SubscribeEvt evt) 
                    throws EInvalidSubjectSyntax,
                                                   EClientNotRegistered,
                                                   ESecurityPolicyViolation,
                                                   ParseException, TokenMgrError,
                                                   EOldVirtualClockException,
                                           InterruptedException {
        // This overload passes checkTTL false, so the TTL check cannot throw. The catch exists
        // only because the exception is declared.
        try {
            subscribeAndWaitForFlush(evt, false, false, null, false);
        }
        catch (EInvalidTTLException ittle) {
            // impossible
            BrokerComponent.getComponentContext().logMessage(ittle, 2);
        }

    }

    /**
     * Subscribe the given subscriber to the subject specified in the given
     * event and wait for subscribe event to be flushed to disk.
     * 
     * @param evt
     *                       The local subscribe event       
     * @param checkTTL
     *                       boolean, check time-to-alive if true
     * @param skipSecurityChecks
     *                       true to skip the security check.
     * 
     * @exception EInvalidSubjectSyntax
     *                            if the subject specified in the event has a
     *                            syntax that is improper
     * @exception EInvalidTTLException
     * @exception EClientNotRegistered
     *                            if the client with the ID specified in the
     *                            event is not registered with the
     *                            AgentRegistrar
     * @exception ESecurityPolicyViolation
     *                            if the security policy associated with this
     *                            subscriber does not allow the subscription.
     * @throws ParseException
     * @throws EOldVirtualClockException
     * @throws TokenMgrError
     */
    public void subscribeAndWaitForFlush(SubscribeEvt evt,
                                         boolean checkTTL,
                                         boolean skipSecurityChecks, Boolean unfiltered) 
                    throws EInvalidSubjectSyntax,
                                                   EClientNotRegistered,
                                                   ESecurityPolicyViolation,
                                                   EInvalidTTLException,
                                                   ParseException, TokenMgrError,
                                                   EOldVirtualClockException,
                                           InterruptedException {
        // This overload passes propagate_for_cwads false. The plain subscribe path passes true.
        subscribeAndWaitForFlush(evt, checkTTL, skipSecurityChecks, unfiltered, false);
    }

    /**
     * Subscribe the given subscriber to the subject specified in the given
     * event and wait for subscribe event to be flushed to disk.
     * 
     * @param evt
     *                       The local subscribe event       
     * @param checkTTL
     *                       boolean, check time-to-alive if true
     * @param skipSecurityChecks
     *                       true to skip the security check.
     * @param unfiltered
     * @param propagate_for_cwads
     *              true propagates the CWADS information. 
     * @throws InterruptedException
     * 
     * @exception EInvalidSubjectSyntax
     *                            if the subject specified in the event has a
     *                            syntax that is improper
     * @exception EInvalidTTLException
     * @exception EClientNotRegistered
     *                            if the client with the ID specified in the
     *                            event is not registered with the
     *                            AgentRegistrar
     * @exception ESecurityPolicyViolation
     *                            if the security policy associated with this
     *                            subscriber does not allow the subscription.
     * @throws ParseException
     * @throws EOldVirtualClockException
     * @throws TokenMgrError
     */
    public void subscribeAndWaitForFlush(SubscribeEvt evt,
                                         boolean checkTTL,
                                 boolean skipSecurityChecks,
                                 Boolean unfiltered,
                                         boolean propagate_for_cwads) 
                                 throws EInvalidSubjectSyntax,
                                                   EClientNotRegistered,
                                                   ESecurityPolicyViolation,
                                                   EInvalidTTLException,
                                                   ParseException, TokenMgrError,
                                                   EOldVirtualClockException,
                                     InterruptedException {
        subscribeInternal(evt, checkTTL, skipSecurityChecks, unfiltered, propagate_for_cwads);
        // This runs only after subscribeInternal has released the client lock and the subscription
        // mutex, so a caller blocks on the flush without holding either. If the event is not
        // logged and not replicated, there may be nothing to wait for.
        getLogManager().waitForFlush(evt);
    }

    /**
     * Subscribe a subscriber to the subject specified in the given event
     * 
     * @param evt
     *                           The local subscribe event   
     * 
     * @exception EInvalidSubjectSyntax
     *                            if the subject specified in the event has a
     *                            syntax that is improper
     * @exception EClientNotRegistered
     *                            if the client with the ID specified in the
     *                            event is not registered with the
     *                            AgentRegistrar
     * @exception ESecurityPolicyViolation
     *                            if the security policy associated with this
     *                            subscriber does not allow the subscription.
     * @throws ParseException
     * @throws EOldVirtualClockException
     * @throws TokenMgrError
     */
    public void subscribe(SubscribeEvt evt) 
                    throws EInvalidSubjectSyntax,
                                           EClientNotRegistered,
                    ESecurityPolicyViolation,
                    ParseException, TokenMgrError,
                    EOldVirtualClockException {
            try {
                // checkTTL is false here, so EInvalidTTLException is not expected; it is only
                // logged.
                subscribe(evt, false, false, null);
            }
            catch (EInvalidTTLException ittle) {
                // impossible
                BrokerComponent.getComponentContext().logMessage(ittle, 2);
            }
    }

    /**
     * Subscribe a subscriber to the subject specified in the given event
     * 
     * @param evt
     *                       The local subscribe event 
     * @param checkTTL
     *                       boolean, check time-to-alive if true
     * 
     * @exception EInvalidSubjectSyntax
     *                            if the subject specified in the event has a
     *                            syntax that is improper
     * @exception EInvalidTTLException
     * @exception EClientNotRegistered
     *                            if the client with the ID specified in the
     *                            event is not registered with the
     *                            AgentRegistrar
     * @exception ESecurityPolicyViolation
     *                            if the security policy associated with this
     *                            subscriber does not allow the subscription.
     * @throws ParseException
     * @throws EOldVirtualClockException
     * @throws TokenMgrError
     */
    public void subscribe(SubscribeEvt evt, boolean checkTTL)
    throws EInvalidTTLException, EInvalidSubjectSyntax, EClientNotRegistered, ESecurityPolicyViolation, ParseException, TokenMgrError, EOldVirtualClockException {
        subscribe(evt, checkTTL, false, null);
    }

    /**
     * Subscribe a subscriber to the subject specified in the given event
     * 
     * @param evt
     *                       The local subscribe event 
     * @param checkTTL
     *                       boolean, check time-to-alive if true
     * @param skipSecurityChecks
     *                       true to skip the security check.
     * 
     * @exception EInvalidSubjectSyntax
     *                            if the subject of the message has a syntax
     *                            that is improper
     * @exception EInvalidTTLException
     * @exception EClientNotRegistered
     *                            if the client with the ID specified in the
     *                            event is not registered with the
     *                            AgentRegistrar
     * @exception ESecurityPolicyViolation
     *                            if the security policy associated with this
     *                            subscriber does not allow the subscription.
     * @throws ParseException
     * @throws EOldVirtualClockException
     * @throws TokenMgrError
     */
    public void subscribe(SubscribeEvt evt,
                          boolean checkTTL,
                  boolean skipSecurityChecks,
                  Boolean unfiltered) 
                  throws EInvalidSubjectSyntax,
                                             EClientNotRegistered,
                                             ESecurityPolicyViolation,
                                             EInvalidTTLException,
                                             ParseException, TokenMgrError,
                                             EOldVirtualClockException {
        // Unlike subscribeAndWaitForFlush, this path passes propagate_for_cwads true and does not
        // wait for the log flush.
        subscribeInternal(evt, checkTTL, skipSecurityChecks, unfiltered, true);
    }

    private void subscribeInternal(SubscribeEvt evt,
                          boolean checkTTL,
                  boolean skipSecurityChecks,
                  Boolean unfiltered,
                          boolean propagate_for_cwads) 
                  throws EInvalidSubjectSyntax,
                                             EClientNotRegistered,
                                             ESecurityPolicyViolation,
                                             EInvalidTTLException,
                                             ParseException, TokenMgrError,
                                             EOldVirtualClockException {
        boolean newSubscription = true; // assume that it is a new subscription
        long id = evt.getClientId();
        boolean logged = evt.isLogged();
        SubscriptionInfo si = new SubscriptionInfo();
        si.m_subject = evt.getSubject();
        si.m_label = evt.getLabel();
        si.m_persistent = si.m_label.isPersistent();
        // Only persistent subscriptions are logged, and an event that came from the log is never
        // logged again.
        si.m_needsLog = si.m_persistent && (!logged);
        si.m_remoteSubscription = false;
        // The subject counts as the GS expirable subject only when it is a single subject with
        // exactly this name. Such subscriptions bypass the interbroker hooks and force the flush
        // flag on addEvent.
        si.m_gsExpirableSubject = !evt.getSubject().isMultiSubject() && evt.getSubject().getSubjectString().equals("$ISYS.GSA.expirableSubject");

        // audit information for the remote node
        String remoteNodeName = null;
        String remoteBrokerName = null;
        String remoteUserID = null;

        // The client context stays locked for the rest of the subscribe
        // operation.
        IClientContext cc = lockContext(id);

        // lockContext returns the context already locked. A null result means the client is not
        // registered; nothing was locked, so nothing needs unlocking.
        if (cc == null)
            throw new EClientNotRegistered(id);

        if (DEBUG)
            debug("Subscribing UID: " + cc.getUid() + " APPID: " + cc.getAppid() + " to " +
                  si.m_subject);

        boolean waitForStalePubDispatches = false;

        try // as lock is acquired
        {

            if (si.m_subject.hasSubjectTracking())
                throw new EInvalidSubjectSyntax("Cannot subscribe with " + "a tracked subject: " +
                                                si.m_subject);

            // The TTL is checked only when the caller asks, the label is persistent and it carries
            // an expiration. The overloads that pass checkTTL false can therefore never raise
            // EInvalidTTLException here.
            if (checkTTL && si.m_persistent && (si.m_label.getExpiration() != null) &&
                !BrokerSubscription.isValidTTL(si.m_label.getExpirationTime()))
                throw new EInvalidTTLException(si.m_label.getExpirationTime());


            boolean SMOtoNonSMODowngrade = false;
            // Both subscribe paths take the client-context lock first and this mutex second. Keep
            // that order everywhere the two are combined.
            synchronized(m_subscriptionMutex) {
                // A non-persistent subscription for a disconnected client skips this whole block.
                // No broker subscription is built or registered for it.
                if (si.m_persistent || cc.isConnected()) {
                // Events loaded from the log skip the security check, as do callers that pass
                // skipSecurityChecks.
                if (!logged) {
                    // has security policy access
                		
                	if(!skipSecurityChecks)
                        doSecurityCheck(si, cc, evt);
                }
                
                retrieveSubscriptionInfo(si, evt, cc);
                                
                // The returned flag is kept only to be handed to setupCWADSInfo below.
                SMOtoNonSMODowngrade = setupBrokerSubscription(si, evt, cc);
                                
                // This is computed after setupBrokerSubscription because it reads si.m_bs. A
                // logged event is never marked for replication only.
                si.m_needsReplicationOnly
                        = si.m_bs.isReplicateOnly() && !logged;

                // This fills the remote-node fields read below. They must be set before the
                // remote-audit lookup and before the subject-space puts.
                setupRemoteSubscription(si, cc);
                                
                if (si.m_remoteSubscription) {    
                    
                    // get information about the subscribing node
                    remoteNodeName = si.m_remoteNodeCC.getRemoteNode();
                    remoteBrokerName = RouterManager.getRemoteBrokerFromGSAppID(
                            cc.getAppid());

                    // try to find the UserID of the remote node			
                    Principal p = m_gsManager.getRemoteNodePrincipal(remoteNodeName);
                            // If the remote node has no principal, remoteUserID stays null. The
                            // audit notification then falls back to the local user ID.
                            if (p != null)
                        remoteUserID = p.getName();
                }
                
                
                // If there is an old subscription update it with the new one.

                if (si.m_oldSub != null) {
                    // A resumed subscription produces the resume notification rather than the
                    // subscribe notification.
                    newSubscription = false;
                            
                    if (DEBUG)
                        debug("BrokerSubscription FOUND already existed bs ="
                                        + si.m_bs);
                
                    // if virtual clocks are used, be sure to check that
                    // the subscribe has not already occurred

                    checkVirtualClock(si, evt);

                    // remove the expirable BS that was originally associated
                    // with this BrokerSubscription
                    if ( si.m_persistent && 
                         si.m_bs.isExpirable() && 
                                 si.m_bs.hasTTE()) {
                        // An existing expirable subscription leaves the expiration queue before
                        // the update. It is reinserted below only if it still has a TTE and
                        // remains persistent and expirable.
                        m_expSubs.remove(si.m_bs);
                                         }
                    
                    if (si.m_subject.hasGroup()) {
                        GroupSubscription gs =
                            m_groupSubs.getGroup(si.m_subject);
                                        
                        if (gs != null) {
                            // A resubscribe to a group subject resets the group's dupsOK state
                            // before the update.
                            gs.resetDupsOK();
                        }
                    }                    

                    performSubscriptionUpdate(si, evt, logged, cc);

                    if (Config.ENABLE_INTERBROKER) {
                    // The interbroker hook is not told about remote, GS expirable or
                    // durable-client subscriptions.
                    if (!si.m_remoteSubscription && !si.m_gsExpirableSubject && !cc.isDurable() ) {
                            // inform interbroker hook
                            // that there has been an update to this subscription
                        InterbrokerHook.labelUpdateEvent(si.m_bs, evt.getLabel());
                    }
                    }
                }
                else // setup a new subscription
                {
                    if (DEBUG)
                        debug("Created new BrokerSubscription. "
                                        +
                                        "Could NOT find bs = "
                                        + si.m_bs);
                            
                    // this is a new subscription. add it to the client context
                    // and put it in the subscription space
                    si.loadInfoIntoBS(evt);
                               
                    // insert subscription information in subscription space
                    // if it is a group subscription then it should go into the group subscriptions
                    // not in the regular subscription space.
                    if (!si.m_subject.hasGroup()) {
                                        
                        // All subscriptions of one remote node share a merged subscription in the
                        // subject space. Only the first broker subscription for that node puts it,
                        // so later ones do not replace it.
                        if (si.m_remoteSubscription) {
                            // only perform one put operation for a remote node
                            if (si.m_firstBrokerSubscription) {
                                m_regSub.put(si.m_subject, si.m_mergedSub);
                            }
                        }
                        else {
                            // Group subjects never enter m_regSub; they go only to m_groupSubs.
                            m_regSub.put(si.m_subject, si.m_bs);
                        }
                    }
                    else {
                        // group subscription
                        m_groupSubs.addGroupSubscription(si.m_bs);
                    }
                    
                    if (si.m_remoteSubscription
                            && si.m_firstBrokerSubscription) {                
                      // The remote node's own context likewise receives the merged subscription
                      // only once.
                      si.m_remoteNodeCC.getSubscriptions().put(si.m_subject,si.m_mergedSub);

                    }
                                 
                    // The subscribing client always records its own broker subscription, whether
                    // local or remote.
                    cc.getSubscriptions().put(si.m_subject, si.m_bs);
                    
                    if (cc.isDurable() && si.m_bs.getLabel().isPersistent()) {
                        // This durable subscription is what cc.getDurableBrokerSubscription
                        // returns in the CWADS setup below.
                        cc.setDurableBrokerSubscription(si.m_bs);
                    }
                    
                    cc.checkSpecialGroupSubscription();

                    // inform interbroker hook
                    // that there has been a new subscription
                    if (Config.ENABLE_INTERBROKER) {
                        if (!si.m_remoteSubscription && !si.m_gsExpirableSubject && !cc.isDurable()) { 
                            InterbrokerHook.subscribeEvent(si.m_bs);
                        }
                    }
                            
                }
                        
                // If the event was loaded from the log or has a TTE
                // then it should be added to the expirable subs.
                if ((logged || si.m_bs.hasTTE())
                            && si.m_persistent && si.m_bs.isExpirable())
                {
                    if (DEBUG)
                        debug("SubscribeEvt from log or db has subscription "
                                + "with Expiration.");

                            // Only events loaded from the log convert their TTL. Live
                            // subscriptions with a TTE are inserted as they are.
                            if ( logged ) 
                                si.m_bs.convertTTLtoExpirationDate();
                            m_expSubs.insert(si.m_bs);
                        }
                            
                        // CWADS data is set for JMS durables and for durable clients whose session
                        // version is below 28.
                        if (si.m_isJMSDurable || 
                           (cc.isDurable() && cc.getClientSessionVer() < 28)) {
                            
                            BrokerSubscription durbs = cc.getDurableBrokerSubscription();
                            setupCWADSInfo(si, cc, evt, durbs, si.m_gsExpirableSubject, 
                                           propagate_for_cwads, SMOtoNonSMODowngrade);
                        }
                            
                        setupGSInfo(si, evt, si.m_gsExpirableSubject);
                           
                        if (si.m_isJMSDurable && DEBUG) {
                            debug("CWADS_DEBUG: subscribe processing \n type = "
                                    + evt.type() + "\n subject = " + si.m_bs.getSubject()
                                    + "\n appid = " + cc.getAppid() + "\n bs.getDurableStrictMessageOrder : "
                                    + si.m_bs.getDurableStrictMessageOrder());
                        }
                        
                        // unfiltered modification or unfiltered subscription:
                        // a client pending reconnect has to wait for stale pub dispatches
                        if ( ( ( evt.getDurableModification( ) 
                                 & 
                                 2 ) > 0 ) ||
                                  si.m_bs.getUnfiltered() ) {
                            
                            // Only a client pending reconnect waits for stale pub dispatches;
                            // others continue at once.
                            if ( cc.isPendingReconnect() ) {                           
                                waitForStalePubDispatches = true;
                            }
                        }
                        
                        setUnfilteredFlag(si, unfiltered);
                        
                        if (si.m_needsLog || si.m_needsReplicationOnly) {
                            // The replicate-only flag is set on the event before it goes to the
                            // proxying handle and the log manager, so both see it.
                            if ( si.m_needsReplicationOnly )
                                evt.setReplicateOnly( true );
                            boolean CWADSFlush = false;
                            if ( cc != null &&
                                 InterbrokerHook.isSet() &&
                                 cc.getProxyingHandle() != null ) {
                                // hand the event to the proxying handle as well
                                cc.getProxyingHandle().addSubscribeEvt(evt);
                                // The proxying handle receives the event before it is logged. Its
                                // presence makes the second addEvent argument true.
                                CWADSFlush = true;
                            }
                                getLogManager().addEvent(evt, 
                                             ( evt.getRequest( ) != null ) || 
                                             CWADSFlush ||
                                             si.m_remoteSubscription || 
                                             si.m_gsExpirableSubject);  
                            if (DEBUG) {
                                 debug("CWADS_DEBUG: subscribe processing LOGGING subcribe evt\n type = "
                                        + evt.type() + "\n subject = " + si.m_bs.getSubject()
                                        + "\n appid = " + cc.getAppid() + "\n bs.getDurableStrictMessageOrder : "
                                        + si.m_bs.getDurableStrictMessageOrder());
                             }
                        }
                    }
                }
            // Mark this client as dirty
            if ((si.m_persistent || si.m_needsLog) && !cc.isDirty()) {
                cc.setDirty(true);
                Long ID = new Long(id);
                m_dirtyClients.put(ID, ID);
            }
        }
        finally  // lock is released
        {
            // This matches lockContext above, so every exception thrown after locking still
            // releases the client.
            cc.unlock();
        }

        // The flag is set while the client lock is held but acted on only after unlocking. The
        // wait holds the pub-dispatch lock, and the finally releases it on every path.
        if ( waitForStalePubDispatches ) {
            // wait for all prior pub dispatches to be processed
            m_msgproc.lockPubDispatch();
    
            try {
                cc.waitForPubDispatches();
            } finally {
                m_msgproc.unlockPubDispatch();
            }
        }

        // Events handed to the log or replication are not completed here; only purely local ones
        // are.
        if (!si.m_needsLog && !si.m_needsReplicationOnly)
            evt.localSubscribeDone();

        // code for generating audit notifications on subscribe;
        // 'newSubscription' tells a new subscription from a resumed one
        
        try
        {
        	// No notifications for system and SonicMQ subjects, unless temporary,
        	// nor for suppressed CWADS propagation.
        	if ( evt.getSubject().isTemporary() ||
        			!SessionConfig.isSystemSubject(evt.getSubject()) &&
        					!evt.getSubject().isSonicMQSubject() &&
        					!evt.getSuppressCWADSPropagation() )
        	{
        		String userID = null;

        		// no local user ID for a remote subscription
        		if (remoteUserID == null)
        			userID = getClient(id).getUid();

        		// determine application ID
        		String appID = getClient(id).getAppid();


        		// connectID, clientID, subscriptionName
        		String connectID = null;
        		String clientID = null;
        		String subscriptionName = null;
        		String topicName = si.m_bs.getSubject().getLookupName();

        		// connectID
        		if (!si.m_persistent)
        			connectID = SessionConfig.getConnectIDFromSubscriberAppid(appID);

                else
                {
                        // clientID and subscriptionName

                        // NOTE: ConnectionID is being determined from the
                        // chan0Appid.
        		        AgentConnection ac = cc.getConnection();
                    AgentListener al = null;
                    String chan0AppID = null;

                    if (ac != null)
                        al = ac.getAgentListener();

                    if (al != null)
                        chan0AppID = al.getChan0Appid();

                    // The connect ID is the prefix before the marker, so "abc$CONNECTION$xyz"
                    // gives "abc". If the marker is absent, indexOf returns -1 and substring
                    // throws; the catch below then drops the notification.
                    if (chan0AppID != null)
                        connectID = chan0AppID.substring(0,chan0AppID
                                .indexOf("$CONNECTION$"));

                    clientID = DurableSubscriptionUtil.getJMSClientID(appID);
                    subscriptionName = DurableSubscriptionUtil
                                          .getSubscriptionName(appID);
                        }

                        if (!newSubscription) {
                        // receiver/subscription is being resumed

                        BrokerManagementNotificationsHelper
                                .sendBrokerSubscriberResumeNotification(
                                                Config.BROKER_NAME,
                                                Config.ROUTING_NODE_NAME,
                                                userID, clientID, connectID,
                                                topicName, subscriptionName);

                    }
                    else {
                        // Broker notification: Opens receiver
                        // * Broker/Routing node/User ID on local broker that
                        // opened the receiver
                        // * Connection ID on the user ID where Receiver was
                        // opened.
                        // * Broker/Routing node/User ID on remote node that
                        // opened receiver.

                        BrokerManagementNotificationsHelper
                                .sendBrokerSubscribeNotification(
                                                Config.BROKER_NAME,
                                                Config.ROUTING_NODE_NAME, userID,
                                                clientID, connectID, topicName,
                                                subscriptionName, remoteNodeName,
                                                remoteBrokerName, remoteUserID);
                        }

                        if (DEBUG) {
                            System.out.println("AR.subscribeInternal: userID = "
                                + userID + ", appID = " + appID + ", connectID = "
                                + connectID + ", subscriptionName = "
                                + subscriptionName + ", subject = " + si.m_subject);
                        }
                    }
                }
                catch (Exception e)
                {
                	if (DEBUG)
                		System.out.println("Exception while attempting to " +
                				"send open receiver notification...");
                }

                if (DEBUG)
                    debug("subscribe done");
            }

    public void recoverSubscribe(SubscribeEvt evt, Boolean unfiltered, boolean onStandby)
    throws EClientNotRegistered, EOldVirtualClockException, EInvalidSubjectSyntax, ParseException
    {
        long id = evt.getClientId();
        SubscriptionInfo si = new SubscriptionInfo();
        si.m_subject = evt.getSubject();
        si.m_label = evt.getLabel();
        si.m_persistent = si.m_label.isPersistent();
        si.m_remoteSubscription = false;
        si.m_gsExpirableSubject = evt.getSubject().equals("$ISYS.GSA.expirableSubject");
                        

        if (DEBUG)
            debug("subscribing client " + id + " to " +
                  si.m_subject);

        IClientContext cc = lockContext(id);		

        if (cc == null)
            throw new EClientNotRegistered(id);

        try // with the lock held
        {     
            synchronized(m_subscriptionMutex) {      
                // During recovery on standby, a replicate-only, XOnce, non-system subscription is
                // also rebuilt even if the client is not connected.
                if (si.m_persistent || cc.isConnected() 
                        || (onStandby && evt.isReplicateOnly() && cc.isXOnce() && 
                                !SessionConfig.isSystemSubject( si.m_subject ))) 
                   {
                    retrieveSubscriptionInfo(si, evt, cc);
                    
                    boolean SMOtoNonSMODowngrade = setupBrokerSubscription(si, evt, cc);
                        
                    setupRemoteSubscription(si, cc);                    
                    
                    // If there is an old subscription update it with the new one.
                                 
                    if (si.m_oldSub != null)
                    {    
                        if (DEBUG) {
                            debug("BrokerSubscription FOUND already existed bs ="
                                        + si.m_bs);
                        }
                        

                        // if virtual clocks are used, be sure to check that
                        // the subscribe has not already occurred
                        
                        try {
                            checkVirtualClock(si, evt);
                        }
                        catch(EOldVirtualClockException eovce) {
                            // An old virtual clock during recovery ends the call quietly. The
                            // finally still unlocks the client, but the dirty marking and
                            // localSubscribeDone below are skipped.
                            return;
                        }
                                
                        // remove the expirable BS that was originally associated
                        // with this BrokerSubscription
                        if ( si.m_persistent && 
                            si.m_bs.isExpirable() && 
                                       si.m_bs.hasTTE()) {
                            m_expSubs.remove(si.m_bs);                	
                                    }
                        
                        // Recovery always treats the event as logged when updating.
                        performSubscriptionUpdate(si, evt, true, cc);
                    }
                    else {
                        if (DEBUG) {
                            debug("Created new BrokerSubscription. "
                                            +
                                            "Could NOT find bs = "
                                            + si.m_bs);
                        }
                                
                        // this is a new subscription. add it to the client context
                        // and put it in the subscription space
                        si.loadInfoIntoBS(evt);
                        
                        if (si.m_remoteSubscription
                                && si.m_firstBrokerSubscription) {                
                            // As in subscribeInternal, the merged remote subscription is added to
                            // the remote node only for the first broker subscription.
                            addRecoveredSubscription(si.m_remoteNodeCC.getId(), si.m_mergedSub, false);

                        }
                        
                        addRecoveredSubscription(cc.getId(), si.m_bs, Config.ENABLE_INTERBROKER &&
                            !si.m_remoteSubscription && !si.m_gsExpirableSubject);
                    }
                
                    // Expirable subscriptions are added to the expirable subs.
                    if (si.m_persistent && si.m_bs.isExpirable())
                    {
                        if (DEBUG)
                            debug("SubscribeEvt from log or db has subscription "
                                    + "with Expiration.");
                        
                        // On standby, only subscriptions with a TTE enter the queue, without TTL
                        // conversion. Off standby, every persistent expirable one is converted and
                        // inserted.
                        if (!onStandby || si.m_bs.hasTTE()) {
                            if (!onStandby)
                            si.m_bs.convertTTLtoExpirationDate();
                            m_expSubs.insert(si.m_bs);
                        }
                    }
                        // Recovery reads the durable subscription from the recovered set and
                        // passes propagate_for_cwads false, so no proxy-handle work is done.
                        if (cc.isDurable()) {         
                        BrokerSubscription durbs = getRecoveredDurableBrokerSubscription(cc.getId());                       
                        setupCWADSInfo(si, cc, evt, durbs, si.m_gsExpirableSubject, false, SMOtoNonSMODowngrade);
                        }
                            
                        setupGSInfo(si, evt, si.m_gsExpirableSubject);
                            
                        if (si.m_isJMSDurable && DEBUG) {
                            debug("CWADS_DEBUG: subscribe processing \n type = "
                                    + evt.type() + "\n subject = " + si.m_bs.getSubject()
                                    + "\n appid = " + cc.getAppid() + "\n bs.getDurableStrictMessageOrder : "
                                    + si.m_bs.getDurableStrictMessageOrder());
                        }
                        setUnfilteredFlag(si, unfiltered);
                    }
                }
                // Mark this client as dirty
                if (si.m_persistent && !cc.isDirty())
                {
                    cc.setDirty(true);
                    Long ID = new Long(id);
                    m_dirtyClients.put(ID,ID);
                }
            }
        finally // lock is released
        {
            cc.unlock();
        }

        // Unlike subscribeInternal, recovery always completes the event locally, except after the
        // early return above.
        evt.localSubscribeDone();

        if (DEBUG)
            debug("subscribe done");
    }

    /**
     * Only JMS durables are changed, and an explicit unfiltered value always wins. With none
     * given, a non-null selector that is empty or evaluated at the broker sets false, and only on
     * a new durable. A null selector, or a non-empty one not at the broker, sets true.
     */
    private void setUnfilteredFlag(SubscriptionInfo si, Boolean unfiltered) {
        if (si.m_isJMSDurable) {
            if (unfiltered == null) {
                String selectorString = si.m_bs.getSelectorString();
                if (selectorString != null
                        && (selectorString.length() <= 0 || si.m_isSelectorAtBroker)) {
                    // set the unfiltered false only for the newly created durables
                    if (si.m_oldSub == null) {
                        // An existing durable with such a selector keeps its earlier unfiltered
                        // flag.
                        si.m_bs.setUnfiltered(false);
                    }
                } else
                    si.m_bs.setUnfiltered(true);
            } else
                si.m_bs.setUnfiltered(unfiltered.booleanValue());
        }
    }
    
    
    /**
     * Work is done only with interbroker enabled, and only for local subscriptions that are not
     * the GS expirable subject.
     */
    private void setupCWADSInfo(SubscriptionInfo si, IClientContext cc, SubscribeEvt evt, BrokerSubscription durbs, boolean gsExpirableSubject, 
                                boolean propagate_for_cwads, boolean SMOtoNonSMODowngrade) {
        if (Config.ENABLE_INTERBROKER) {
            if (!si.m_remoteSubscription && !gsExpirableSubject) {
                if (DEBUG) {
                    debug("CWADS_DEBUG: processing subscribe Update \n type = "
                            + evt.type() + "\n subject = " + si.m_bs.getSubject() + "\n appid = " + cc.getAppid());
                }
                
                // The creation time is copied whether or not propagation happens below.
                if ( durbs != null )
                    durbs.setCreationTime( evt.getCreationTime() );

                if (propagate_for_cwads && !evt.getSuppressCWADSPropagation() 
                    && durbs != null && cc.isConnected()) {
                    try {
                        // The proxy lock is held while the active, previous and restoring brokers
                        // are read. The finally releases it.
                        cc.getProxyingHandle().lockProxy();

                        // Above state 2 the active broker is not set. With DEBUG_UNEXPECTED on,
                        // the skip is logged as a warning.
                        if (cc.getState() <= 2)
                            cc.setCWADSActiveBroker(cc, SMOtoNonSMODowngrade);

                        else if (DEBUG_UNEXPECTED)
                            BrokerComponent.logMessage(new EAssertFailure("Skipping setCWADSActiveBroker for " + cc.getUid() + "/" + cc.getAppid() + " in state: " + cc.getState()),
                                    BrokerComponent.getLevelWarning());
                    
                        IClientContext previousCC = cc.getCWADSPreviousBroker();

                            if (previousCC != null) {
                              evt.setPreviousBrokerCID(previousCC.getId());
                            } else {
                              // -1L marks the absence of a previous broker, and likewise of a
                              // restoring broker below.
                              evt.setPreviousBrokerCID(-1L);
                            }

                        IClientContext rbcc = cc.getCWADSRestoringBroker();

                        if (rbcc != null) {
                          evt.setRestoreToBrokerCID(rbcc.getId());
                        } else
                            evt.setRestoreToBrokerCID(-1L);
                    } finally {
                        cc.getProxyingHandle().unlockProxy();
                    }
                }
            }
        }
    }

}
