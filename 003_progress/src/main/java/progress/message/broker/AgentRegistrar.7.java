package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.ExternalDomainAuthSPIConfig;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import progress.message.broker.gs.GSManager;
import progress.message.broker.gs.GSSubscribeEvt;
import progress.message.broker.gs.GSVirtualClock;
import progress.message.broker.parser.ParseException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EUnauthorizedClient;
import progress.message.client.EUserAlreadyConnected;
import progress.message.gr.RouterManager;
import progress.message.net.ISocketHandler;
import progress.message.resources.prMessageFormat;
import progress.message.security.SecurityBean;
import progress.message.util.LongHashTable;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.IUser;
import progress.message.zclient.Label;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.SessionConfig;

public final class AgentRegistrar extends DebugObject implements  ISocketHandler,
															     IUser, IStateListener, 
                                                                 IStateController
{
	private SecurityBean m_secBean;
    private LongHashTable m_regCl;
    public AgentSubjectSpace m_regSub;
	private GroupSubscriptions m_groupSubs;
    private RouterManager m_routerMgr;
    private GSManager m_gsManager;

    /**
     * Maps a client id, boxed as a Long, to that client's RecoveredSubscriptions.
     * redeliverSubscriptions sets it to null, and from then on every lookup in this class goes to
     * the live client tables instead.
     */
    private HashMap m_recoveredSubscriptions = new HashMap();
	
    /**********************************************************************
     * Applies an update to an existing subscription.
     **********************************************************************/
    private void performSubscriptionUpdate(SubscriptionInfo si, 
                                           SubscribeEvt evt, 
                                           boolean logged, 
                                           IClientContext cc) 
        throws ParseException, EInvalidSubjectSyntax 
    {
    
        if (!si.m_bs.getLabel().equals(si.m_label)) {
            if (DEBUG) { debug("Label is different for bs = "+si.m_bs); }
            // A non-persistent request that replaces a persistent label outside a logged path sets
            // m_needsLog. This must be decided before setLabel, because the old label's
            // persistence cannot be read afterwards.
            if (!si.m_persistent && si.m_bs.getLabel().isPersistent() && 
                !logged) {
                si.m_needsLog = true;
            }
            si.m_bs.setLabel(si.m_label);
        }
        si.m_bs.setTTE(si.m_TTE);

        si.m_isOldSelectorAtBroker = si.m_oldSub.getSelectorAtBroker();
        // When both the old and new selectors are evaluated at the broker, empty vectors are
        // handed to setMessageSelectors, which fills them with the added and removed selectors. In
        // every other case they keep whatever they already held, which may be null.
        if (si.m_isSelectorAtBroker && si.m_isOldSelectorAtBroker) {
            si.m_addedSelectors = new Vector(1);
            si.m_removedSelectors = new Vector(1);
        }
        si.m_bs.setMessageSelectors(si.m_selectors, si.m_addedSelectors, 
                                    si.m_removedSelectors);
        // if selectors at broker are the same, set selector to ""
        // if we don't there will be problems on recompute
        if (si.m_isSelectorAtBroker && si.m_isOldSelectorAtBroker &&
            si.m_selectors == null && si.m_removedSelectors.size() > 0)
        {
            // An emptied selector list is reported as the single entry "", which stands for no
            // selector.
            si.m_addedSelectors.clear();
            si.m_addedSelectors.addElement("");
        }
        si.m_bs.setSelectorAtBroker(si.m_isSelectorAtBroker);
        si.m_bs.setVirtualClock(si.m_vc);
        
        si.m_bs.setCreationTime(evt.getCreationTime());
        if (evt.getDurableModification() != 0) {
            // This map is non-null only until redeliverSubscriptions runs. Until then, the moved
            // subscription is re-keyed in the client's RecoveredSubscriptions instead of the live
            // subscription tables.
            if (m_recoveredSubscriptions != null) {
                RecoveredSubscriptions subs = 
                    (RecoveredSubscriptions)
                    m_recoveredSubscriptions.get(new Long(cc.getId()));
                subs.removeSubscription(si.m_oldSubject);
                si.m_bs.setSubject(evt.getSubject());
                subs.addSubscription(si.m_bs, false);
            } else { 
                // replace subscriptions in subscriptions hashtable
                si.m_bs.setSubject(evt.getSubject());
                Hashtable subs = cc.getSubscriptions();
                // The new subject is put and the old one removed under a single lock on the table.
                synchronized (subs) {
                    subs.put(evt.getSubject(), si.m_bs);
                    subs.remove(si.m_oldSubject);
                }
                // Only a durable client with a persistent label has its durable subscription
                // reference moved to the modified subscription.
                if (cc.isDurable() && si.m_label.isPersistent()) {
                    cc.setDurableBrokerSubscription(si.m_bs);
                }
                // Group subjects are re-keyed through m_groupSubs along with the added and removed
                // subjects. Other subjects are removed from and added to m_regSub under its lock.
                if (si.m_oldSubject.hasGroup()) {
                    m_groupSubs.groupSubjectModified(si.m_oldSubject, 
                                                     si.m_bs, 
                                                     evt.getAddedSubject(), 
                                                     evt.getRemovedSubject());
                } else {
                    synchronized (m_regSub) {
                        m_regSub.removeSubscription(si.m_oldSubject, cc);
                        m_regSub.put(evt.getSubject(), si.m_bs);
                    } 
                }
            }
        }
    } 
    
    /**********************************************************************
     * Rejects an event whose virtual clock is staler than the subscription's
     **********************************************************************/
    private void checkVirtualClock(SubscriptionInfo si, SubscribeEvt evt) 
        throws EOldVirtualClockException 
    {
        GSVirtualClock currentVc = si.m_bs.getVirtualClock();
        // If either clock is null, the check is skipped. A negative compareTo means the event's
        // clock is older than the one already stored, so the event is rejected with error code
        // -25.
        if (si.m_vc != null && currentVc != null && 
            si.m_vc.compareTo(currentVc) < 0)
        {
            evt.setErrorCode(-25);
            throw new EOldVirtualClockException("Virtual clock:" + si.m_vc + 
                                             " staler than:" + currentVc);
        }
    }

    /**********************************************************************
     * Retrieves subscription info from the event
     **********************************************************************/
    private void retrieveSubscriptionInfo(SubscriptionInfo si, 
                                          SubscribeEvt evt, 
                                          IClientContext cc) 
    {
        // Only GS events mark the subscription as remote and carry a virtual clock. Plain
        // SubscribeEvts leave the selector fields in si unchanged.
        if (evt instanceof GSSubscribeEvt) {
            si.m_remoteSubscription = true;
            GSSubscribeEvt sEvt = (GSSubscribeEvt)evt;
            si.m_selectors = sEvt.getMessageSelectors();
            si.m_isSelectorAtBroker = sEvt.getSelectorAtBroker();
            si.m_vc = sEvt.getVirtualClock();
        }
        else if (evt instanceof SubscribeEvtForSelector) {
            SubscribeEvtForSelector sEvt = (SubscribeEvtForSelector)evt;
            si.m_selectors = sEvt.getMessageSelectors();
            si.m_isSelectorAtBroker = sEvt.getSelectorAtBroker();
        }
        si.m_TTE = evt.getTTE();
        // A subscription counts as a JMS durable only when it is persistent and the client is
        // durable.
        if (si.m_persistent && cc.isDurable()) { 
            si.m_isJMSDurable = true;
        }
    } 

    /**********************************************************************
     * Looks up or creates the broker subscription. Returns true if a
     * durable subscription is downgraded from strict message order.
     **********************************************************************/
    private boolean setupBrokerSubscription(SubscriptionInfo si, 
                                            SubscribeEvt evt, 
                                            IClientContext cc) 
    {
        boolean SMOtoNonSMODowngrade = false;
        si.m_mergedSub = null;
        // There are four lookup sources: recovered or live tables, crossed with by-subject (when
        // the durable modification is 0) or the client's single durable subscription. When nothing
        // is found, m_oldSub stays null, m_oldSubject is not set, and a new BrokerSubscription is
        // created.
        if (m_recoveredSubscriptions != null) {
            if (evt.getDurableModification() == 0) {
                si.m_bs = getRecoveredSubscription(cc.getId(), si.m_subject);
            } else {
                si.m_bs = getRecoveredDurableBrokerSubscription(cc.getId());
            }
        } else if (evt.getDurableModification() == 0) {
            si.m_bs = (BrokerSubscription)
                cc.getSubscriptions().get(si.m_subject);
        } else {
            si.m_bs = cc.getDurableBrokerSubscription();
        }
        si.m_oldSub = si.m_bs;
        si.m_firstBrokerSubscription = false; 
        if (si.m_oldSub != null) {
            si.m_oldSubject = si.m_oldSub.getSubject();
        }
        
        if (si.m_bs == null) {
            si.m_bs = new BrokerSubscription(cc, si.m_subject, si.m_label);
        }
        
        si.m_bs.setFlowToDisk(evt.getFlowToDisk());

        // System subjects set flow-to-disk on the subscription only, never on the client.
        if (!SessionConfig.isSystemSubject(si.m_subject)) {
            cc.setFlowToDisk(evt.getFlowToDisk());
        }
        
        if (si.m_isJMSDurable) {
            // The downgrade flag is set only when the old subscription had strict message order
            // and the event turns it off. A subscription that is new or was already non-SMO never
            // reports a downgrade.
            if (si.m_oldSub != null && 
                si.m_oldSub.getDurableStrictMessageOrder() && 
                si.m_oldSub.getDurableStrictMessageOrder() != 
                evt.getDurableStrictMessageOrder()) 
            {
                SMOtoNonSMODowngrade = true;
            }
            if(DEBUG) { debug("setupBrokerSubscription bs.setDurableStrictMessageOrder evt.getDurableStrictMessageOrder(): "+evt.getDurableStrictMessageOrder()); }
            si.m_bs.setDurableStrictMessageOrder(
                                             evt.getDurableStrictMessageOrder());
        }
        return SMOtoNonSMODowngrade;
    }
    
    /**********************************************************************
     * Checks whether we're allowed to subscribe to the given subject
     **********************************************************************/
    private void doSecurityCheck(SubscriptionInfo si, 
                                 IClientContext cc, 
                                 SubscribeEvt evt) 
        throws EUnauthorizedClient 
    {
        final ClientSecurityContext csc = cc.getCSC();
        if (Config.ENABLE_ACCESS_MEDIATION) {
            // If permission 2 is denied, a queue browser gets a second check against permission 8.
            // Any other client fails with error code -7.
            if (!Authorize.checkPermission(cc.getPrincipal(), 
                                           si.m_subject, 
                                           2)) 
            {
                if (!cc.isQueueBrowser()) {
                    evt.setErrorCode(-7);
                    throw new EUnauthorizedClient();
                }
                else if (!Authorize.checkPermission(cc.getPrincipal(), 
                                                    si.m_subject, 
                                                    8))
                {
                    evt.setErrorCode(-7);
                    throw new EUnauthorizedClient();
                }
            }
            // Guaranteed subscriptions to system subjects also need permission 4; failing that
            // check gives error code -8.
            if (si.m_label.isGuaranteed() && 
                SessionConfig.isSystemSubject(si.m_subject) &&
                !Authorize.checkPermission(cc.getPrincipal(), 
                                           si.m_subject, 
                                           4))
            {
                evt.setErrorCode(-8);
                throw new EUnauthorizedClient();
            }
        } else if (si.m_label.isGuaranteed() && csc.isAnonymous() && 
                   SessionConfig.isSystemSubject(si.m_subject)) 
        {
            evt.setErrorCode(-8);
            throw new EUnauthorizedClient();
        }
    } 
    
    /**********************************************************************
     * Sets up GS related information, if needed
     **********************************************************************/
    private void setupGSInfo(SubscriptionInfo si, 
                             SubscribeEvt evt, 
                             boolean gsExpirableSubject) 
    {
        
        // only do GS stuff if we have a gsmanager, and if the old subject
        // isn't a gs expirable subject
        if (getGSManager() != null && !gsExpirableSubject) {
            if (si.m_oldSub == null) { // new subscription
                // For a new subscription, broker selectors leave the added list null. Without
                // them, the added list is [""] and nothing is removed.
                if (si.m_isSelectorAtBroker) {
                    si.m_addedSelectors = null;
                } else {
                    // no selector
                    si.m_addedSelectors = new Vector(1);
                    si.m_addedSelectors.addElement("");
                }
                si.m_removedSelectors = null;
            } else { // the subscription preexisted
                if (si.m_isSelectorAtBroker) {
                    // A switch to broker selectors removes the "" no-selector entry.
                    if (!si.m_isOldSelectorAtBroker) {
                        si.m_addedSelectors = null;
                        si.m_removedSelectors = new Vector(1);
                        si.m_removedSelectors.addElement("");
                    } 
                    // else, nothing to do -- elements are the same
                } else {
                    // A switch away from broker selectors adds "" and removes each old selector
                    // string, or "" when the old one had none. This overwrites m_selectors with
                    // the old strings.
                    if (si.m_isOldSelectorAtBroker) {
                        si.m_addedSelectors = new Vector(1);
                        si.m_addedSelectors.addElement("");
                        si.m_selectors = si.m_bs.getSelectorStrings();
                        if (si.m_selectors != null) {
                            si.m_removedSelectors = 
                                new Vector(si.m_selectors.length);
                            for (int ii = 0; ii < si.m_selectors.length; ii++) {
                                si.m_removedSelectors.addElement(si.m_selectors[ii]);
                            }
                        } else {
                            si.m_removedSelectors = new Vector(1);
                            si.m_removedSelectors.addElement("");
                        }
                    } else {
                        // When neither the old nor the new selector is at the broker, the added
                        // list is empty and the removed list is null.
                        si.m_addedSelectors = new Vector(1);
                        si.m_removedSelectors = null;
                    } // done with old selector
                } // done with added selector
            }
            // add subscription info to GS Manager
            getGSManager().globalSubscribe(si.m_bs,
                                           si.m_oldSub == null, 
                                           evt.getSuppressNotification(),
                                           si.m_addedSelectors,
                                           si.m_removedSelectors,
                                           evt.getAddedSubject(), 
                                           evt.getRemovedSubject());
        }
    }

    /**********************************************************************
     * Sets up subscription information for remote subscriptions.
     **********************************************************************/
    private void setupRemoteSubscription(SubscriptionInfo si, 
                                         IClientContext cc) 
    {
        if (si.m_remoteSubscription) {
            try {
                // An unregistered remote GS client is not an error here: the exception is
                // swallowed and a new remote node context is created below.
                si.m_remoteNodeCC =
                    getClient(m_routerMgr.getRemoteNodeGSClientID
                              (cc.getRemoteNode()));
            } catch (EClientNotRegistered ex) {}
            if (si.m_remoteNodeCC == null) {
                si.m_remoteNodeCC =
                    getGSManager().createRemoteNodeCC(cc.getRemoteNode());
            }
            if (m_recoveredSubscriptions != null) {
                si.m_mergedSub = (MergedBrokerSubscription)
                    getRecoveredSubscription(si.m_remoteNodeCC.getId(), 
                                             si.m_subject);
            } else {                    
                si.m_mergedSub = (MergedBrokerSubscription) 
                    si.m_remoteNodeCC.getSubscriptions().get(si.m_subject);
            }
            if (si.m_mergedSub == null) { 
                // setup the merged subscription
                Label mLab = (Label)si.m_label.clone();
                mLab.setGuaranteed(false); 
                mLab.setPersistent(false);
                si.m_mergedSub =
                    new MergedBrokerSubscription(si.m_remoteNodeCC,
                                                 si.m_subject, mLab); 
                si.m_mergedSub.setSelectorAtBroker(true);
                m_gsManager.allocateGSTracker(si.m_mergedSub);
            } 
            // m_firstBrokerSubscription takes the result of adding this subscription to the merged
            // one.
            si.m_firstBrokerSubscription =
                si.m_mergedSub.addSubscription(si.m_bs); 
        } // if m_remoteSubscription
    } 


	public void redeliverSubscriptions() 
    {
        if (m_recoveredSubscriptions.size() > 0) {
            Iterator iter = m_recoveredSubscriptions.values().iterator();
            while (iter.hasNext()) {
                RecoveredSubscriptions rsubs =
                    (RecoveredSubscriptions)iter.next();
                rsubs.redeliverSubscriptions();
            }
        }
        // Call this at most once. Setting the map to null switches the subscribe paths to the live
        // tables, and a second call would fail at size().
        m_recoveredSubscriptions = null;
    } 


	/**********************************************************************************
	 * Returns the client contexts of all registered durable subscribers.
	 **********************************************************************************/
	public Vector getCWADSContexts(String subject)
	{
		IClientContext cc   = null;
		String appID        = null;
		Enumeration enu     = null;
		
		Vector durablesubs = new Vector();
		
		// Only the enumeration is obtained under the lock; the walk over it happens outside the
		// lock.
		synchronized(m_regCl)
		{ enu = m_regCl.elements(); }
		
		try{
			while (enu.hasMoreElements()) 
			{
				cc = (IClientContext)enu.nextElement();
				appID = cc.getAppid();
				if(DEBUG) debug("CWADS_DEBUG: getCWADSContexts found DS \n"
					+ " appid = " + cc.getAppid() + "\n"
					+ " uid = " + cc.getCSC().getUid() + "\n" 
					+ " active = " + cc.getCWADSActiveBroker()
				);
				// A client counts as a durable subscriber when its app id starts with "$DURABLE$".
				if (!appID.startsWith("$DURABLE$")) {
					continue;   // not durable
				} // if
				if (DEBUG) {
					debug("CWADS_DEBUG: getCWADSContexts DS " + appID + " is CWADS available");
				}
				durablesubs.add(cc);
			} // while
			
		} catch (Exception e) {
			// Any failure logs the exception and returns an empty vector, never a partial one.
			BrokerComponent.getComponentContext().logMessage(e, 2);
			durablesubs.removeAllElements();
		}
		
		return durablesubs;
	} // getCWADSContexts
     
	/**************************************************************************
	 * Get a reference to the subject space for this AgentRegistrar instance. 
     **************************************************************************/
    public AgentSubjectSpace getSubjectSpace() 
    {
	    return m_regSub;
    } // getSubjectSpace

    /**************************************************************************
     * Removes an external user from the security bean cache.
     * 
     * @param uidToRemoveFromCache
     * @return true if the user was deleted
     **************************************************************************/
    public final boolean removeExternalUserFromSecBean
        (String uidToRemoveFromCache)
    {
        try{
            // The method returns false without changing anything when security is off, there is no
            // security bean, the uid is blank, the user is unknown or internal, or the user exists
            // only because of ACL entries.
            if (!Config.ENABLE_SECURITY)  {
                return false; 
            }
    
            if (m_secBean == null) { 
                return false; 
            }
    
            if (uidToRemoveFromCache == null || 
                uidToRemoveFromCache.trim().length() == 0) 
            {
                return false;
            }
            
            ProgressPasswordUser user = 
                (ProgressPasswordUser)m_secBean.getUser(uidToRemoveFromCache);
            if (user == null) {
                return false;  // user does not exist
            }
            if (user.isInternalPrincipal()) {
                return false;// do not remove internal users 
            }
            if (user.isCreatedDueToACLEntry()) {// an external user 
                //which exists only because of ACL entries
                return false;
            }
            
            HashMap groupMap = null;
            ExternalDomainAuthSPIConfig authConfig = 
                getExternalDomainAuthSPIConfig();
            if (authConfig != null) { 
                groupMap = authConfig.getGroupMap();
               
            }
            
            ArrayList externalGroups = user.getExternalGroups(); 
            // Group membership is touched only when a non-empty group map is configured and the
            // user's external group list is non-null and empty. "PUBLIC" is always among the
            // groups visited.
            if (groupMap != null && groupMap.size() != 0) {
                if (externalGroups != null && externalGroups.size() == 0){
                    //user has no external groups
                    //so we will remove them from internal groups 
                    //that map to external groups 
                    
                    ArrayList internalGroupsToRemoveFrom = new ArrayList();
                    internalGroupsToRemoveFrom.add("PUBLIC"); 
                    Iterator i = groupMap.keySet().iterator();
                    while (i.hasNext()) {
                        String internalGroupName = (String)i.next();
                        String values =
                            (String)groupMap.get(internalGroupName);
                        if (values == null) {
                            continue;
                        }
                        StringTokenizer st =
                            new StringTokenizer(values, ",", false); 
                        String s = null;
                        while(st.hasMoreTokens()) {
                            s = st.nextToken();
                            if (s == null) {
                                continue;
                            }
                            if(externalGroups.contains(s)) {
                                //add to list
                                internalGroupsToRemoveFrom.add(
                                                               internalGroupName);
                            }
                        }//while tokens
                    }//while
                    Iterator iter = internalGroupsToRemoveFrom.iterator(); 
                    while (iter.hasNext()) {
                        String groupName = (String)iter.next();
                        ProgressGroup group = 
                            (ProgressGroup)m_secBean.getGroup(groupName);
                        if (group != null) {
                            Enumeration enumeration = group.members(); 
                            while (enumeration.hasMoreElements()) {
                                Object element = enumeration.nextElement(); 
                                if (element instanceof ProgressPasswordUser) {
                                    ProgressPasswordUser groupMember = 
                                        (ProgressPasswordUser)element;
                                    // Only a non-internal, non-ACL member with the same name as
                                    // the user leads to a removal.
                                    if (!groupMember.isInternalPrincipal() &&
                                        groupMember.getName().equals(
                                                             user.getName()) &&
                                        !groupMember.isCreatedDueToACLEntry())
                                    {
                                        group.removeMember(user);
                                    }
                                }
                            }//while
                        }
                    }//while 
                }//if
            }//if
            try {
                m_secBean.delUser(uidToRemoveFromCache); 
                return true;
            } catch (IOException ioe) {
                //it is possible that we actually deleted the user from
                // internal groups but could not delete the user from 
                // u_data file
                Object[] obj = { uidToRemoveFromCache };
                String s = 
                    // Security.user.delFailed = Error encountered in removing {0} from secBean.
                    prMessageFormat.format(prAccessor.getString("STR364"), obj)
                    + " "+
                    ioe.getMessage();
                BrokerComponent.getComponentContext().logMessage(s, 2);
                return false; 
            }
        }
        catch (Exception e){// not too serious an error
            Object[] obj = { uidToRemoveFromCache };
            String s = 
                prMessageFormat.format(prAccessor.getString("STR364"), obj);
                                       // Security.user.delFailed = Error encountered in removing {0} from secBean.
            BrokerComponent.getComponentContext().logMessage(s, 2);
            return false; 
        }
    }
    
	/**************************************************************************
	 * Handles UnsubscribeEvt protocol messages by delegating to
	 * unsubscribe(evt, false); EUserAlreadyConnected is ignored.
     **************************************************************************/
    public final void unsubscribe(UnsubscribeEvt evt) 
        throws EClientNotRegistered, EOldVirtualClockException, 
	           InterruptedException
    {
		// EUserAlreadyConnected from the two-argument form is swallowed, so callers of this
		// overload never see it.
		try { unsubscribe(evt, false); 
		}
		catch (EUserAlreadyConnected euac)
		{
			
		}
	} // unsubscribe
    
} // class AgentRegistrar
