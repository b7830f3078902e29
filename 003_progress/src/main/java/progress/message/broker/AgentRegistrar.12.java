package progress.message.broker;
import com.bradetec.mq.common.runtime.ISubscriberData;
import com.bradetec.mq.common.runtime.impl.RuntimeDataFactory;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.ws.WSDLCache;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.net.ISocketHandler;
import progress.message.util.LongHashTable;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.ISubject;
import progress.message.zclient.IUser;
import progress.message.zclient.Label;
import progress.message.zclient.SessionConfig;

public final class AgentRegistrar extends DebugObject
	implements ISocketHandler,
		       IUser,
               IStateListener,
               IStateController
{
    private LongHashTable m_regCl;
    public AgentSubjectSpace m_regSub;
    private ExpirationQueue m_expSubs;

    private GroupSubscriptions m_groupSubs;

    private boolean m_recoveredFromLog;

    private class RecoveredSubscription
    {
        private ISubject m_subject;
        private BrokerSubscription m_bs;
        private boolean m_interbrokerPropagate;

        RecoveredSubscription(BrokerSubscription bs, boolean interbrokerPropagate)
        {
            m_bs = bs;
            m_interbrokerPropagate = interbrokerPropagate;
        }

        public boolean equals(Object obj)
        {
            if (obj instanceof RecoveredSubscription) {
                return m_bs.getSubject().equals(((RecoveredSubscription)obj).getSubject());
            }
            return false;
        }

        public BrokerSubscription getSubscription() { return m_bs; }

        public ISubject getSubject() { return m_subject; }

        public boolean interbrokerPropagate() { return m_interbrokerPropagate; }
    }

    /**
     * Subscriptions recovered for one client id, held until the client reconnects and they are
     * redelivered.
     */
    private class RecoveredSubscriptions
    {
        private HashMap m_subscriptions = new HashMap();
        private BrokerSubscription m_durableSub = null;
        private long m_id;

        RecoveredSubscriptions(long id)
        {
            m_id = id;
        }

        BrokerSubscription getSubscription(ISubject subject)
        {
            RecoveredSubscription rs = (RecoveredSubscription)m_subscriptions.get(subject);
            if (rs != null) {
                return rs.getSubscription();
            }
            return null;
        }

        boolean interbrokerPropagate(ISubject subject)
        {
            RecoveredSubscription rs = (RecoveredSubscription)m_subscriptions.get(subject);
            if (rs != null) {
                return rs.interbrokerPropagate();
            }
            return false;
        }

        /**
         * Entries are keyed by subject, so a second subscription on an equal subject replaces the
         * first. The durable reference is the last one added with a persistent label.
         */
        void addSubscription(BrokerSubscription sub, boolean interbrokerPropagate)
        {
            Label label = sub.getLabel();
            if (label.isPersistent()) {
                m_durableSub = sub;
            }
            RecoveredSubscription rs = new RecoveredSubscription(sub, interbrokerPropagate);
            m_subscriptions.put(sub.getSubject(), rs);
        }

        BrokerSubscription removeSubscription(ISubject subject)
        {
            RecoveredSubscription rs = (RecoveredSubscription)m_subscriptions.remove(subject);
            if (rs != null) {
                return rs.getSubscription();
            }
            return null;
        }

        int size() { return m_subscriptions.size(); }

        BrokerSubscription getDurableSubscription() { return m_durableSub; }

        /**
         * Re-installs each recovered subscription into the registrar tables and the client's own
         * subscription set.
         */
        void redeliverSubscriptions()
        {
            if (m_subscriptions.size() > 0) {
                IClientContext cc = null;
                
                try {
                    cc = getClient(m_id);
                }
                catch (EClientNotRegistered e) {
                }

                // If the client is not registered, nothing is redelivered and the recovered
                // entries stay in the map.
                if (cc != null) {
                    Iterator iter = m_subscriptions.keySet().iterator();
                    while (iter.hasNext()) {
                        ISubject subject = (ISubject)iter.next();
                        BrokerSubscription bs = getSubscription(subject);
                        boolean interbrokerPropagate = interbrokerPropagate(subject);
                        try {
                            if (CALLBACK) {
                                callback("Adding Subscription: " + subject.getLookupName(),
                                         1,
                                         subject.getSubjectString());
                            }
                            if (!subject.hasGroup()) {
                                // A subscription whose parent is a MergedBrokerSubscription is
                                // left out of m_regSub. Subjects with a group go to the group
                                // table instead.
                                if (bs.getParent() == null || 
                                        !(bs.getParent() instanceof MergedBrokerSubscription)) {
                                    m_regSub.put(subject, bs);
                                }
                            }
                            else {
                                m_groupSubs.addGroupSubscription(bs);
                            }
                            cc.getSubscriptions().put(subject, bs);

                            // The CC's durable subscription is set only when both the client is
                            // durable and the label is persistent.
                            if (cc.isDurable() && bs.getLabel().isPersistent()) {
                                cc.setDurableBrokerSubscription(bs);
                            }

                            cc.checkSpecialGroupSubscription();

                            // Only non-durable clients propagate the subscription to other
                            // brokers.
                            if (interbrokerPropagate && !cc.isDurable()) {
                                InterbrokerHook.subscribeEvent(bs);
                            }
                        }
                        catch (EInvalidSubjectSyntax e) {
                            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR250") +
                                                                             subject.getSubjectString() + ": " + e.getMessage(),
                                                                             e, 2);
                            BrokerComponent.getComponentContext().logMessage(e,
                                                                             2);
                        }
                        catch (ParseException e) {
                            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR250") +
                                                                             subject.getSubjectString() + ": " + e.getMessage(),
                                                                             e, 2);
                            BrokerComponent.getComponentContext().logMessage(e,
                                                                             2);
                        }
                        catch (TokenMgrError e) {
                            BrokerComponent.getComponentContext().logMessage("RecoveryMgr: couldn't process selector string to subject " +
                                                                             subject.getSubjectString() + ": " + e.getMessage(),
                                                                             e, 2);
                            BrokerComponent.getComponentContext().logMessage(e,
                                                                             2);
                        }
                    }
                }
            }
        }

        /**
         * Returns null, not an empty list, when there are no subscriptions.
         */
        LinkedList getSubscriptions()
        {
            LinkedList list = null;
            if (m_subscriptions.size() > 0) {
                list = new LinkedList();

                Iterator iter = m_subscriptions.values().iterator();
                while (iter.hasNext()) {
                    list.add(((RecoveredSubscription)iter.next()).getSubscription());
                }
            }
            return list;
        }

        /**
         * Empties this client's set. Expirable subscriptions with a TTE leave the expiration queue
         * and are globally unsubscribed when a manager exists. Returns true if any had a
         * persistent label.
         */
        boolean clearSubscriptions()
        {
            boolean hasDurable = false;
            if (m_subscriptions.size() > 0) {
                Iterator iter = m_subscriptions.values().iterator();
                while (iter.hasNext()) {
                    RecoveredSubscription rs = (RecoveredSubscription)iter.next();
                    BrokerSubscription bs = rs.getSubscription();
                    if (bs.isExpirable() &&
                        bs.hasTTE()) {
                        m_expSubs.remove(bs);
                    }
                    if (!hasDurable) {
                        hasDurable = bs.getLabel().isPersistent();
                    }
                    if (getGSManager() != null) {
                        getGSManager().globalUnsubscribe(bs);
                    }
                    iter.remove();
                }
            }
            return hasDurable;
        }
    }

    /**
     * Maps a Long client id to its RecoveredSubscriptions.
     */
    private HashMap m_recoveredSubscriptions = new HashMap();
    /**
     * Returns null when nothing was recovered for the id or no persistent subscription was
     * recorded.
     */
    public BrokerSubscription getRecoveredDurableBrokerSubscription(long id)
    {
        if (m_recoveredSubscriptions != null) {
            RecoveredSubscriptions recoveredSubs = (RecoveredSubscriptions)m_recoveredSubscriptions.get(new Long(id));
            BrokerSubscription bs = null;
            if (recoveredSubs != null) {
                bs = recoveredSubs.getDurableSubscription();
            }
            return bs;
        }
        return null;
    }

    private BrokerSubscription getRecoveredSubscription(long id, ISubject subject)
    {
        RecoveredSubscriptions recoveredSubs = (RecoveredSubscriptions)m_recoveredSubscriptions.get(new Long(id));
        BrokerSubscription bs = null;
        if (recoveredSubs != null) {
            bs = recoveredSubs.getSubscription(subject);
        }
        return bs;
    }

    private BrokerSubscription removeRecoveredSubscription(long id, ISubject subject)
    {
        Long lid = new Long(id);
        RecoveredSubscriptions recoveredSubs = (RecoveredSubscriptions)m_recoveredSubscriptions.get(lid);
        BrokerSubscription result = null;
        if (recoveredSubs != null) {
            result = recoveredSubs.removeSubscription(subject);
            // The per-client container is dropped once empty, so the map never keeps an empty
            // RecoveredSubscriptions.
            if (recoveredSubs.size() == 0) {
                m_recoveredSubscriptions.remove(lid);
            }
        }
        return result;
    }

    private void addRecoveredSubscription(long id, BrokerSubscription bs, boolean interbrokerPropagate)
    {
        Long lid = new Long(id);
        RecoveredSubscriptions recoveredSubs = (RecoveredSubscriptions)m_recoveredSubscriptions.get(lid);
        // The per-client container is created on first use.
        if (recoveredSubs == null) {
            recoveredSubs = new RecoveredSubscriptions(id);
            m_recoveredSubscriptions.put(lid, recoveredSubs);
        }
        recoveredSubs.addSubscription(bs, interbrokerPropagate);
    }

    /**
     * Stays null until initWSDLCache is called.
     */
    private static WSDLCache m_wsdlCache = null; 
    public static void initWSDLCache() 
		{
        m_wsdlCache = new WSDLCache();
    }

    public static WSDLCache getWSDLCache() 
		{
        return m_wsdlCache;
    }


    public ArrayList<ISubscriberData> getConnectedSubscribers(String connectId, String userId) {
        
    	// The connection id plus "$CONNECTION$" forms the app id that, with the user, identifies
    	// the connection's client.
    	String conAppId = connectId + "$CONNECTION$";
    	String user = userId;
    	// A null user is treated as an empty user name.
    	if (user == null) {
    		user = "";
    	}
    	if (user.indexOf(".") != -1) {
    		//replace aa.bb with aa$bb in the user name
    		user = user.replace('.', '$');
    	}
    	
    	return getConnectedSubscribers(AddrUtil.stringToClientId(user, conAppId));
    }
    
    /**
     * Always returns a list and never null. It is empty when the client is unknown, disconnected,
     * not JMS, or has no connection or sender.
     */
    public ArrayList<ISubscriberData> getConnectedSubscribers(long id) {

        // For each CC on this connection, build up ISubscriberData
        ArrayList<ISubscriberData> subscriptions = new ArrayList<ISubscriberData>();
        
        // 1) Find the clientcontext associated with the id (connection id)
        IClientContext context = null;
        
        try {
			context = getClient(id);
		}
		catch (EClientNotRegistered e) {
			return subscriptions;
		}
        
		if (context == null || !context.isConnected()) {
			return subscriptions;
		}

		// only JMS clients are supported
		if (!context.isJMSConnection()) {
			return subscriptions;
		}
		
		AgentConnection ac = context.getConnection();
		if (ac == null) {
			return subscriptions;
		}
		
		AgentSender as = ac.getAgentSender();
		if (as == null) {
			return subscriptions;
		}

		Enumeration enu = as.getCCs();
		while (enu.hasMoreElements()) {
			IClientContext cc = (IClientContext) enu.nextElement();
			
			if (cc == null) {
				continue;
			}
			
			if (!cc.isConnected()) {
				continue;
			}
			
			ICCSizeTracker trk = cc.getCCSizeTracker();
			// A CC without a tracker is reported only when it belongs to a group subscription,
			// because its counts can come from the group CC.
			if (trk == null && !cc.isGroupSubscriptionMember()) {
				continue;
			}
			
			// Only the user subscription's subject is reported, and a CC without one is skipped.
			BrokerSubscription bs = cc.getSubscriptions().getUserSubscription();
			ISubject subject = bs == null ? null : bs.getSubject();
			if (subject == null) {
				if (checkDebugFlags(64)) {
					debug("getConnectedSubscriptions; no user subjects; skipping " + cc);
				}
				continue;
			}
			
			String jmsClientId = null;
			String subscriptionName = null;
			boolean isCC = false;
			String appId = cc.getAppid();
			
			// Client id and subscription name are only derived for durable CCs.
			if (cc.isDurable()) {
			    isCC = DurableSubscriptionUtil.isConnectionConsumer(appId);
			    jmsClientId = DurableSubscriptionUtil.getJMSClientID(appId);
			    subscriptionName = DurableSubscriptionUtil.getSubscriptionName(appId);
			}
			else {
			    //non-durable cc
			    isCC = appId.indexOf("$CC$$TS$") >= 0;
			}

			// empty strings instead of nulls
			if (jmsClientId == null) {
				jmsClientId = "";
			}
			if (subscriptionName == null) {
				subscriptionName = "";
			}
			
			long[] sizeCount = null;
			long count = 0;
			long size = 0;
			// group members may have no tracker of their own
			if (trk != null) {
				sizeCount = trk.getMessageCountAndSize();
				count = sizeCount[0];
				size = sizeCount[1];
			}
			
			// A non-durable group member's totals also include the shared group CC's tracker. For
			// example, own 3 messages/1200 bytes plus group 5/2000 reports 8/3200.
			if (cc.isGroupSubscriptionMember() && !cc.isDurable()) {
				// check for special client group cc
				trk = cc.getGroupSubscriptionCC().getCCSizeTracker();
				sizeCount = trk.getMessageCountAndSize();
				count += sizeCount[0];
				size += sizeCount[1];
			}
			
			ISubscriberData subscription = RuntimeDataFactory.createSubscriberData(jmsClientId, 
																				   subscriptionName, 
																				   subject.toByteArray(), 
																				   cc.isDurable(), 
																				   isCC,
																				   count,
																				   size,
																				   cc.getId());
			subscriptions.add(subscription);
		}
		
        return subscriptions;
    }

    /**
     * return the CCSizeTrackers that need to restore
     * state after restore from log
     */
    private Vector getCCSizeTrackersToRestore(){
        Vector v = new Vector();
        Enumeration enu = null;
        
        // The table is cloned under its lock and walked outside it, so the loop never holds
        // m_regCl and is unaffected by concurrent registration.
        synchronized(m_regCl){
            enu = ((LongHashTable) m_regCl.clone()).elements();
        }

        AgentRegistrar.getAgentRegistrar().getBrokerDatabase().getMaxAddedMessageId();

        while (enu.hasMoreElements()){
            IClientContext cc = (IClientContext)enu.nextElement();
            ICCSizeTracker strk = cc.getCCSizeTracker(); 

            // no size syncing for group members
            if (strk == null || cc.isGroupSubscriptionMember())
                continue;

            // After recovery from the log, non-durable subscribers with flow to disk or XOnce get
            // their tracker zeroed and are not restored from the database.
            if (m_recoveredFromLog &&
                SessionConfig.isNonDurableSubscriber(cc.getAppid()) && 
                (SessionConfig.isFlowToDiskSupported(cc.getAppid()) ||
                 cc.isXOnce())){
                if (checkDebugFlags(64)){
                    debug("getCCSizeTrackersToRestore: skipping size restore for " + cc);
                }
                strk.reset();

                continue;
            }
            
            // Only trackers that have not yet been recovered are returned, so calling this again
            // does not queue a tracker twice.
            if (!strk.isRecovered()){
                v.add(strk); 

                if (checkDebugFlags(64)){
                    debug("getCCSizeTrackersToRestore: added " + cc + 
                          " DbCount= " + strk.getRestorableMessageCount() +
                          " DbSize= " + strk.getRestorableMessageSize()
                          );
                }
            }
        }
        
        if (checkDebugFlags(64)){
            if (v.size() > 0)
                debug("getCCSizeTrackersToRestore: numToRestore " + v.size());
        }

        return v;
    }

    /** 
     * Records this CC's id with its parent's security context
     */
    private void registerCCWithParent(IClientContext clctx) {
        // A missing security context is treated like a parent id of -1, meaning no parent.
        long parentId =
            (clctx.getCSC() != null) ? clctx.getCSC().getParentId() : -1;
        if (parentId == -1) return; // not dependent on parent
        try {
            ClientSecurityContext parentCSC = getClientSecurityContext(parentId);
            if (parentCSC != null) {
                parentCSC.addChildId(clctx.getId());
            }
        } catch (EClientNotRegistered e) {
            if (DEBUG) {
                String appid = "<unavailable>";
                try {
                    appid = clctx.getAppid();
                } catch (Throwable t) {
                    // if getAppId() throws just give up on it
                }
                debug("EClientNotRegistered thrown in AR.registerCCWithParent() "
                        + "for CC " + clctx.getId() + " (" + appid
                        + "), parent id: " + parentId);
            }
        }
    }

    /** 
     * Removes this CC's id from its parent's security context
     */
    private void unregisterCCFromParent(IClientContext clctx) {
        long parentId =
            (clctx.getCSC() != null) ? clctx.getCSC().getParentId() : -1;
        if (parentId == -1) return; // not dependent on parent
        try {
            ClientSecurityContext parentCSC = getClientSecurityContext(parentId);
            if (parentCSC != null) {
                parentCSC.removeChildId(clctx.getId());
            }
        }
        catch (EClientNotRegistered e) {
        }
    }

    /** 
     * Registers all registered CCs with their parents
     */
    private void registerAllCCsWithParents() {
        if (DEBUG) debug("AgentRegistrer.registerAllCCsWithParents() starting");
        Enumeration enu = null;
        // The snapshot is taken under the lock, and parent registration runs outside it on the
        // copy.
        synchronized(m_regCl) {
            enu = ((LongHashTable) m_regCl.clone()).elements();
        }
        while (enu.hasMoreElements()) {
            IClientContext cc = (IClientContext) enu.nextElement();
            registerCCWithParent(cc);
        }
        if (DEBUG) debug("AgentRegistrer.registerAllCCsWithParents() done");
            
    }
}
