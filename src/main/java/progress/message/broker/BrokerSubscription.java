package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.StringReader;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import progress.message.broker.gs.GSSubscribeEvt;
import progress.message.broker.gs.GSVirtualClock;
import progress.message.broker.parser.EvalException;
import progress.message.broker.parser.MessageSelector;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.Selector;
import progress.message.broker.parser.TokenMgrError;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.util.QueueUtil;
import progress.message.zclient.DebugObject;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectFilter;
import progress.message.zclient.ISubjectMatchObject;
import progress.message.zclient.Label;
import progress.message.zclient.SearchResults;
import progress.message.zclient.SessionConfig;

/**
 * BrokerSubscription exists for each data subscription encountered by the
 * broker in the course of its operation.  The broker keeps a list of 
 * all subscriptions from the client.  This list is then consulted
 * when an incoming message is eligible for delivery to a subscriber,
 * to determine if the subscriber would be interested in the message.
 */

public class BrokerSubscription
extends DebugObject
implements IBrokerSubscription, ISubjectMatchObject {

    // the max wildcard or ttl is 10yrs = 3650 days * 24hrs * 60m * 60s * 1000ms
    private static final long s_maxTTL = 3650L*24L*60L*60L*1000L;

    /**
     * Stays false for group subjects; setDurableStrictMessageOrder refuses to set it and logs a
     * message instead.
     */
    private boolean m_enforceDurableStrictMessageOrder = false;
    private int m_flowToDisk = 0;
    /**
     * Minus one means the time or CID has not been set; the values are carried into the
     * SubscribeEvt.
     */
    private long m_creationTime = -1;
    private long m_previousBrokerCID = -1;
    private long m_restoreToBrokerCID = -1;
    private HashSet  m_inDoubtProxies = null;
    /**
     * Subject subscribed to.
     */
    private ISubject m_subject;

    /**
     * Cache hasGroup() of the subject on subscription
     */
    private boolean m_isGroup;
    
    private volatile GroupSubscription m_group;

    /**
     * Label subscriber is interested in.  This would generally be a
     * wildcard label.
     */
    private Label m_label;

    /**
     * cache a value for Time To Expire of the BrokerSubscription
     */
    private long m_TTE;    

    /**
     * Client subscribing to the subscription.
     */
    private IClientContext m_client;

    /**
     * Message delivery label that is used when delivering messages to this subscriber.
     * This field will be set if the subscriber is an interbroker client and the label is guaranteed.
     */
    private Label m_msgDeliveryLabel;
    
    /**
     * Merged subscription that this subscription belongs to
     */
    private MergedBrokerSubscription m_parent;

    public MergedBrokerSubscription getParent()
    {
        return m_parent;
    }


    public void setParent(MergedBrokerSubscription newparent)
    {
        m_parent = newparent;
    }


    /*------------------------------ getClientId --*/
    /**
     * Gets get the id of the client that owns this subscription 
     */
    public long getClientId() {
        return m_client.getId();
    }

    public IClientContext getClient() {
        return m_client;
    }
    
    public void setClient(IClientContext client) {
        m_client = client;
    }    

    /*-------------------------------- getLabel --*/
    /**
     * Gets get the label that this subscription indicated it
     * is interested in.  This would generally be a wildcard label.
     */
    public synchronized Label getLabel() {
        return m_label;
    }
    
    synchronized void setLabel(Label label) {
      // update all derived buffered fields that may be affected by the label change
      //
      Label oldLabel= m_label;
      m_label= label;
      // For interbroker neighbours on non-system subjects, m_msgDeliveryLabel must follow the
      // label: a guaranteed label gets a non-guaranteed clone and any other label clears it, so
      // getMsgDeliveryLabel never returns one built from the old label.
      if ((!SessionConfig.isSystemSubject(m_subject)) &&
          (InterbrokerHook.isSet()) &&
          (InterbrokerHook.isNeighbor(m_client.getId()))) {
          
          // only clone the label if it is a guaranteed message otherwise set to null
          if (m_label.isGuaranteed()) {
              m_msgDeliveryLabel= (Label)m_label.clone();
              m_msgDeliveryLabel.setGuaranteed(false);
          }
          else {
              m_msgDeliveryLabel= null;
          }
          if (checkDebugFlags(64)) {
              debug( "*****BrokerSubscription.setLabel: oldLabel= " + oldLabel + " new label= " + m_label + " m_msgDeliveryLabel: " + m_msgDeliveryLabel + " subj= " + m_subject.getSubjectString() + " " + m_client + " " + Thread.currentThread());
          }
      }

    }

    /*------------------------------ getSubject --*/
    /**
     * Gets get the subject that this subscription
     * is interested in.
     */
    public ISubject getSubject() {
        return m_subject;
    }

    /*------------------------------ setSubject --*/
    /**
     * Sets the subject subscribed to.
     */
    void setSubject(ISubject s) {
        m_subject = s;
    }

    /*------------------------------ getTopic --*/
    /**
     * Gets the topic that this subscription is interested in.
     */
    public String getTopic() {
        return m_subject.getLookupName();
    }

    /*------------------------------ getCreationTime --*/
    /**
     * Gets time the subscription was created.
     */
    public long getCreationTime() {
        return m_creationTime;
    }

    /*------------------------------ getPreviousBrokerCID --*/
    /**
     * Gets the broker cid of the broker which should have have
     * the capture queue ready to restore.
     */
    public long getPreviousBrokerCID() {
        return m_previousBrokerCID;
    }

    /*------------------------------ getRestoreToBrokerCID --*/
    /**
     * Gets the broker cid of the broker should be restored to as
     * the home broker for this durable so the capture queue will be
     * sent here this broker.
     */
    public long getRestoreToBrokerCID() {
        return m_restoreToBrokerCID;
    }

    /*------------------------------ setCreationTime --*/
    /**
     * Sets the creation time of the subscription.
     */
    void setCreationTime(long newTime) {
        m_creationTime = newTime;
    }

    /*------------------------------ setPreviousBrokerCID --*/
    /**
     * Sets the broker cid of the broker which should have have
     * the capture queue ready to restore.
     */
    void setPreviousBrokerCID(long newCid) {
        m_previousBrokerCID = newCid;
    }

    /*------------------------------ setRestoreToBrokerCID --*/
    /**
     * Sets the broker cid that should be restored to as
     * the home broker for this durable so the capture queue is sent here.
     */
    void setRestoreToBrokerCID(long newCid) {
        m_restoreToBrokerCID = newCid;
    }
    
    public void setInDoubtProxies(HashSet inDoubtProxies) {
        m_inDoubtProxies = inDoubtProxies;
    }
    
    public HashSet getInDoubtProxies() {
        return m_inDoubtProxies;
    }

    /*------------------------------ isGroupMember --*/
    /**
     * Returns if the subscription is interested in a group.
     * <p>
     */
    public boolean isGroupMember() {
        return m_isGroup;
    }

    
    /*------------------------------ setGroup --*/
    /**
     * Sets the current group to indicated group
     */
    public void setGroup(GroupSubscription group) {
        m_group = group;
    }
    
    /**
     * Return current group assigned or null if not in a group.
     */
    public GroupSubscription getGroup() {
        return m_group;
    }

    /*------------------------------ hasSelectors --*/
    /**
     * Determines if the associated subscription has a message
     * selector or not.
     */
    boolean hasSelectors() 
    {
        // An empty selector among the others means every message matches, so the subscription is
        // treated as having no selectors.
        return (m_selectors.size() > 0) && !m_hasEmptySelector;
    }

    /*------------------------------ hasSelector --*/
    /**
     * Determines if it is safe to call getSelectorString() as the Broker
     * only supports a single selector per subscription.
     */
    final boolean hasSelector() 
    {
        // The broker keeps a single selector per subscription here; more than one entry is treated
        // as an assertion failure rather than picking one of them.
        if (m_selectors.size() > 1) {
            throw new EAssertFailure("Not a single selector");
        }
        return (m_singleSelector != null) &&
               (m_singleSelector.m_messageSelector != null);
    }

    /*------------------------------ getSubscribeEvt --*/
    /**
     * Builds a <code>SubscribeEvt</code> describing this subscription.
     */
    SubscribeEvt getSubscribeEvt() 
    {
        // A virtual clock takes precedence. The GS event does not receive the creation time or the
        // CIDs, while the other two kinds do.
        SubscribeEvt evt = null;
        String[] selectorStrs = getSelectorStrings();
        if (m_virtualClock != null) {
            evt = new GSSubscribeEvt(null, m_client.getId(), m_subject, m_label,
              selectorStrs, m_isSelectorAtBroker, m_virtualClock);
        }
        else if (selectorStrs != null) {
            evt = new SubscribeEvtForSelector(null, m_client.getId(), 
            m_subject, m_label, selectorStrs, m_isSelectorAtBroker);
            evt.setCreationTime(m_creationTime);
            evt.setPreviousBrokerCID(m_previousBrokerCID);
            evt.setRestoreToBrokerCID(m_restoreToBrokerCID);
        }
        else {
            evt = new SubscribeEvt(null, m_client.getId(), m_subject, m_label);
            evt.setCreationTime(m_creationTime);
            evt.setPreviousBrokerCID(m_previousBrokerCID);
            evt.setRestoreToBrokerCID(m_restoreToBrokerCID);
        }
        
        // TTE and the replicate-only flag are copied on every kind of event.
        evt.setTTE(getTTE());
        evt.setReplicateOnly(m_replicateOnly);
        return evt;
    }

    /*------------------------------ getSelectorStrings --*/
    /**
     * Get the selector strings for this subscription in string format
     * 
     * @return	The selector strings
     */
    public synchronized String[] getSelectorStrings() {
        // The cached array is returned as is, so callers share one instance until
        // setMessageSelectors clears the cache.
        if (m_messageSelectorStrings != null) {
            return m_messageSelectorStrings;
        }
        // Once an empty table has been seen, null is returned on every later call until
        // setMessageSelectors resets the state.
        if (m_selectorsUnknown) return null;
        String[] selectorStrings = null;
        if (m_singleSelector != null) {
            selectorStrings = new String[] { m_singleSelector.m_messageSelectorString };
        }
        else if (!m_selectors.isEmpty()) {
            selectorStrings = new String[m_selectors.size()];
            Enumeration selectors = m_selectors.elements();
            int ii = 0;
            SelectorInfo selectorInfo = null;
            while (selectors.hasMoreElements()) {
                selectorInfo = (SelectorInfo) selectors.nextElement();
                selectorStrings[ii] = selectorInfo.m_messageSelectorString;
                ii++;
            }
        }
        else {
            // client does not have any selectors
            m_selectorsUnknown = true;
        }
        m_messageSelectorStrings = selectorStrings;
        return selectorStrings;
    }

    /*------------------------------ getSelectorString --*/
    /**
     * Gets the selector string for this subscription in string format.
     * 
     * It is possible for the underlying selector string to be null due
     * to how subscriptions are construted in the broker.<p>
     * 
     * @return	The selector string
     */
    public String getSelectorString() {
        // Same single-selector rule as hasSelector; a null return means either no selector or a
        // selector entry whose string was never set.
        if (m_selectors.size() > 1) {
            throw new EAssertFailure("Not a single selector");
        }
        if (m_singleSelector != null) {
            return m_singleSelector.m_messageSelectorString;
        }
        return null;
    }

    /*------------------------------ hasVirtualClock --*/
    /**
     * Determines if there is a matching virtual clock associated
     * with this subscription or not.  Use <code>getVirtualClock()</code>
     * to get the instance.
     */
    boolean hasVirtualClock() 
    {
        return m_virtualClock != null;
    }

    /*------------------------------ getVirtualClock --*/
    /**
     * Gets the virtual clock associated with the subscription
     */
    public GSVirtualClock getVirtualClock() 
    {
        return m_virtualClock;
    }

    synchronized void setMessageSelectors(String[] selectorStrings, Vector addedSelectors, Vector removedSelectors) 
      throws ParseException, TokenMgrError
    {
        SelectorInfo currentSelector = null;
        if (DEBUG) debug("Entering setMessageSelectors for " + toString());
        // The cached string array is dropped first so that getSelectorStrings rebuilds it from the
        // updated table.
        m_messageSelectorStrings = null;
        m_selectorsUnknown = false;
        if (addedSelectors != null)
        {
            addedSelectors.clear();
        }
        if (removedSelectors != null)
        {
            removedSelectors.clear();
        }
        // A null array means the selector set is unknown: every current selector is reported as
        // removed, taken from the parent and cleared, and the flags are recomputed to show no
        // selectors.
        if (selectorStrings == null)
        {
            // assume no more selectors are supported
            if (DEBUG) debug("Selectors are unknown");
            if (!m_selectors.isEmpty())
            {
                Enumeration selectors = m_selectors.elements();
                while (selectors.hasMoreElements())
                {
                    currentSelector = (SelectorInfo) selectors.nextElement();
                    if (m_parent != null)
                    {
                        // remove it from merged subscription
                        m_parent.removeSelector(currentSelector.m_messageSelectorString);
                    }
                    if (removedSelectors != null)
                    {
                        //mark it as removed
                        removedSelectors.addElement(currentSelector.m_messageSelectorString);
                    }
                }
                m_selectors.clear();
            }
            setSelectorsFlags();
            return;
        }
        String selectorString = null;
        // a selector could be removed so keep track of old selectors in case
        // they are not found in the new set
        Hashtable deletedSelectors = (Hashtable) m_selectors.clone();
        boolean newSelector = false;
        for (int ii=0; ii<selectorStrings.length; ii++)
        {
            selectorString = selectorStrings[ii];
            // Null entries in the array are skipped entirely, so they neither add a selector nor
            // keep an existing one from being treated as deleted.
            if (selectorString == null)
            {
                //null selectors are skipped
                continue;
            }
            currentSelector = (SelectorInfo)m_selectors.get(selectorString);
            if (currentSelector == null)
            {
                //new selector 
                if (DEBUG) debug("New selector: " + selectorString);
                currentSelector = new SelectorInfo();
                m_selectors.put(selectorString,  currentSelector);

                if (addedSelectors != null)
                {
                    // mark it as added
                    addedSelectors.addElement(selectorString);
                }
                newSelector = true;
            }
            else
            {
                if (DEBUG) debug("Found previous selector for: " + selectorString);
                deletedSelectors.remove(selectorString);
                newSelector = false;
            }
            // Only non-empty strings are parsed, and only once per SelectorInfo; an already parsed
            // selector keeps its compiled form, so a string seen again costs no parse.
            if ((selectorString != null) && (selectorString.length() > 0))
            {
            	//If selector is not parsed yet then parse it.
            	//If it's been parsed, nothing else needs to be done
            	if (currentSelector.m_messageSelector == null)
            	{
                    StringReader fs = new StringReader(selectorString);
                    Selector parser = new Selector(fs);
                    try
                    {
                        // A parse failure is rethrown after a new SelectorInfo has been taken
                        // out of m_selectors and addedSelectors again.
                        currentSelector.m_messageSelector = parser.MessageSelector();                    
                    }
                    catch (ParseException pe)
                    {
                        if (newSelector) discardNewSelector(selectorString, addedSelectors);
                        throw pe;
                    }
                    catch (TokenMgrError e)
                    {
                        if (newSelector) discardNewSelector(selectorString, addedSelectors);
                        throw e;
                    }
                    currentSelector.m_messageSelectorString = selectorString;
                    if (DEBUG) debug("Selector successfully parsed");
            	}
            }
            else
            {
                if (DEBUG) debug("No selector or unknown");
                // An empty string is stored as a selector with no compiled form; setSelectorsFlags
                // then sees the "" key and marks the subscription as matching every message.
                currentSelector.m_messageSelectorString = selectorString;
                currentSelector.m_messageSelector = null;
            }
            // The parent is told only about selectors new to this subscription, so a selector kept
            // across calls is not added to the merged subscription twice.
            if (newSelector && (m_parent != null))
            {
                m_parent.addSelector(currentSelector);
            }
        }
        //remove deleted selectors from this broker subscription
        Enumeration selectors = deletedSelectors.elements();
        while (selectors.hasMoreElements())
        {
            currentSelector = (SelectorInfo)selectors.nextElement();
            m_selectors.remove(currentSelector.m_messageSelectorString);
            if (m_parent != null)
            {
                //remove from merged broker sub
                m_parent.removeSelector(currentSelector.m_messageSelectorString);
            }
            if (removedSelectors != null)
            {
                //mark it as removed
                removedSelectors.addElement(currentSelector.m_messageSelectorString);
            }
            if (DEBUG) debug("Removed selector: " +  currentSelector.m_messageSelectorString);
        }
        // The single-selector and empty-selector flags depend on the final table, so they are
        // recomputed only after all adds and removals; the parent recomputes its own flags
        // afterwards.
        setSelectorsFlags();
        if (m_parent != null)
        {
            m_parent.setSelectorsFlags();
        }
    }
    
    private void discardNewSelector(String selectorString, Vector addedSelectors) {
        m_selectors.remove(selectorString);
        if (addedSelectors != null) {
            addedSelectors.removeElement(selectorString);
        }
    }

    /**
     * Keeps two derived flags in step with m_selectors: m_singleSelector is set only when there is
     * exactly one entry, and m_hasEmptySelector whenever the "" key is present.
     */
    void setSelectorsFlags() {
        if (m_selectors.size() == 1) {
            Enumeration selectors = m_selectors.elements();
            m_singleSelector = (SelectorInfo) selectors.nextElement();
        }
        else {
            m_singleSelector = null;
        }
        if (m_selectors.get("") != null) {
            m_hasEmptySelector = true;
        }
        else {
            m_hasEmptySelector = false;
        }
        if (DEBUG) debug("For: " + toString() + " single selector - " +
            (m_singleSelector == null? null:m_singleSelector.m_messageSelectorString) +
            " , empty selector - " + m_hasEmptySelector);
    }    

    /*------------------------------ setVirtualClock --*/
    /**
     * Sets the virtual clock associated with the subscription
     */
    void setVirtualClock(GSVirtualClock virtualClock) 
    {
        m_virtualClock = virtualClock;
    }

    /*------------------------------ getSelectorAtBroker --*/
    public final boolean getSelectorAtBroker() {
        return m_isSelectorAtBroker;
    }

    /*------------------------------ setSelectorAtBroker --*/
    void setSelectorAtBroker(boolean isSelectorAtBroker) 
    {
        if (DEBUG) debug("Setting selector at broker to " + isSelectorAtBroker + " for: " + toString());
        m_isSelectorAtBroker = isSelectorAtBroker;
    }
    
    /*------------------------------ setDurableStrictMessageOrder --*/
    /**
     * Set the flag indicating that strict message order should be used for 
     * this durable.  The request to have strict message order will only be honored if the requesting
     * subscription is not part of a group; otherwise a message is logged and the request is ignored.
     * 
     * @param enforceDurableStrictMessageOrder true if strict message order should be enforced
     */
    public void setDurableStrictMessageOrder(boolean enforceDurableStrictMessageOrder) {
        // do not honor this request if subscription is part of a group
        if (enforceDurableStrictMessageOrder && (m_subject != null) && m_subject.hasGroup()) {
            BrokerComponent.getComponentContext().logMessage(m_client.getAppid() + " requested a durable subscription to be both part of a group and to have Strict Message Order. " +
                    "  These are not compatible and the Strict Message Order will be ignored. ", 2);
        }
        else {
            m_enforceDurableStrictMessageOrder = enforceDurableStrictMessageOrder;
        }
    }
    
    /*------------------------------ getDurableStrictMessageOrder --*/
    /**
     * Returns true if strict message order should be used for this durable and false
     * otherwise.
     */
    public boolean getDurableStrictMessageOrder() {
        return m_enforceDurableStrictMessageOrder;
    }

    /*------------------------------ setFlowToDisk --*/
    /**
     * Set from the client property for an indication of the flow to disk mode
     * of the client.
     * 
     * @param flowToDisk the flow to disk mode
     */
    public void setFlowToDisk(int flowToDisk) {
        m_flowToDisk = flowToDisk;
    }
    	
    /*------------------------------ getFlowToDisk --*/
    /**
     * Returns an int indicating if flow to disk is used and if so what type.
     */
    public int getFlowToDisk() {
        return m_flowToDisk;
    }
    
    /*------------------------------ getUnfiltered --*/
    boolean getUnfiltered() {
        return m_unfiltered;
    }

    /*------------------------------ setUnfiltered --*/
    void setUnfiltered(boolean unfiltered) {
        m_unfiltered = unfiltered;
    }

    /*------------------------------ isMessageForSubscription --*/
    /**
     * Perform message selection based on rcvd message and subscription selector.
     */
    synchronized boolean isMessageForSubscription(IMgram message) 
    {
        if (DEBUG) debug("Entering isMessageForSubscription for: " + toString());

        // common case of no selector
        if (m_hasEmptySelector) {
            if (DEBUG) debug("Empty selector - returning true");
            return true;
        }
        Enumeration selectors = null;
        boolean match = true;
        SelectorInfo currentSelector = null;
        MessageSelector messageSelector = null;
        boolean more = true;
        if (m_singleSelector == null) 
        {
            selectors = m_selectors.elements();
        }
        else
        {
            currentSelector = m_singleSelector;
            if (DEBUG) debug("Evaluating a single selector");
        }
        // With one selector the loop runs once; with several it is an OR that stops at the first
        // match. If no selector matches, the last result, false, is returned once the enumeration
        // is used up.
        do
        {
            if (selectors != null)
            {
                // will only enter this block for multiple selectors
                more = selectors.hasMoreElements();
                if (!more)
                {
                    return match;
                }
                currentSelector = (SelectorInfo) selectors.nextElement();
            }
            // this is a OR evaluation.  If the selector does not match,
            // we try the next selector.  If no more selectors, we do nothing.
            // An evaluation error leaves the selector counted as a match.
            try 
            {
                match = true;
                messageSelector = currentSelector.m_messageSelector;
                // A selector with no compiled form counts as a match, as does one whose evaluation
                // throws EvalException, because match is reset to true before each evaluation.
                if (messageSelector != null) 
                {
                    if (DEBUG) debug("Evaluating selector: " + currentSelector.m_messageSelectorString);
                    match = messageSelector.match(message);
                    if (DEBUG) debug("Selector evaluated to " + match);
                }
            } catch (EvalException e) 
            {
            }
        } while (!match && (selectors != null));
        return match;
    }

    /**
     * It does (expensive) inverse matching of multi-subject and
     * returns a boolean indicating whether the message needs to
     * be dispatch to this subscription later
     * <p>
     */
    final boolean matchAndFilterSubject(IMgram m)
    {
        // Single-subject subscriptions always return true here; only multi-subject ones are
        // filtered.
        if (m_subject.isMultiSubject() ) {
            ISubject msgSubject = m.getSubject();
            ISubjectFilter filter = m.getBrokerHandle().getSubjectFilter(m_client.getSubjectFilterId());
            //check if this subscriber has any existing filter
            //because it got split in a destination queue
            if (filter != null) {
                msgSubject = filter.filter(msgSubject);
            }
            
            // complement the subscription over to the message to figure  out if
            // the message subscription is a more specific version of the broker
            // subscription's label/subject.
            // Use the group subscription's subject when in a group.

            ISubject matchSubject = m_subject;                
            if (isGroupMember() && (getGroup() != null)) {
                matchSubject = getGroup().getSubject();
            }
            // A null complement means the message subject is fully covered by the subscription, so
            // it is delivered as is.
            ISubject complement = msgSubject.complement(matchSubject,true);
            if (complement != null) {
                // complement did not result in an empty set so now check if it
                // resulted in an actual change, empty complement is the same as
                // the message subject
                if (complement.equals(msgSubject)) {
                    // message does not match
                    if (m.isGuarenteed())
                        m_client.handleNormalAck(m.getGuarenteedTrackingNum(),
                                                 false,
                                                 null, m);
                    return false;
                }
                //if we need to filter it
                if (filter != null) {
                    // Each piece the subscription does not cover is removed from the filter. When
                    // the filter empties, it is dropped from the broker handle and the message is
                    // acknowledged and skipped; otherwise a split-delivery ack carries that
                    // piece's tracking number.
                    Iterator comps  = complement.getSingleSubjects();
                    while (comps.hasNext()) {
                        ISubject s = (ISubject) comps.next();
                        filter.removeTrackingNum(msgSubject, (short)s.getSubjectTracking());
                        if (filter.filterSize() == 0) {
                            m.getBrokerHandle().getSubjectFilters().remove(m_client.getSubjectFilterId());
                            if (m.isGuarenteed())
                                m_client.handleNormalAck(m.getGuarenteedTrackingNum(),
                                                         false,
                                                         null, m);
                            return false;
                        }
                        //send a split ack
                        if (m.isGuarenteed()) {
                            IMgram msg = MgramFactory.getMgramFactory().
                                buildSplitDeliveryAck(m.getGuarenteedTrackingNum(),
                                                      m_client.getId(), (short)0, false, -1,
                                                      false, -1, -1, (short)s.getSubjectTracking());
                            m_client.handleNormalAck(m.getGuarenteedTrackingNum(),
                                                     false,
                                                     msg, m);
                        }
                    }
                }
                else { //log error if no filters
                    // A partial match without a filter is only logged; the method still returns
                    // true, so the message is dispatched.
                    BrokerComponent.getComponentContext().logMessage(m_client.getAppid() + " missing subject filter",
                                                                     new EAssertFailure("Missing subject filter for: "+msgSubject), 2);
                }
            }
        }
        
       
        return true;
    }

    // expiration queue bookkeeping
    private long m_expQKey = -1;
    private int m_expQIndex = -1;

    private boolean m_ibMark;

    public long getExpQKey() {
        return m_expQKey;
    }

    public void setExpQKey(long key) {
        m_expQKey = key;
    }

    public int getExpQIndex() {
        return m_expQIndex;
    }

    public void setExpQIndex(int i) {
        m_expQIndex = i;
    }

    public boolean hasIBMark() {
        return m_ibMark;
    }

    public void setIBMark(boolean mark) {
        m_ibMark = mark;
    }

    

    /*------------------------------ BrokerSubscription --*/
    BrokerSubscription( IClientContext clientCtx, ISubject subject, Label l ) {
        super( "BrokerSubscription" );
        m_client = clientCtx;
        m_label = l;
        // Minus one is the marker for no TTE, tested by hasTTE.
        m_TTE = -1L;
        m_subject = subject;
        m_isGroup = subject.hasGroup();
        m_parent = null;
        // Starts with an empty table, so selector-related calls work before any selectors are set.
        m_selectors = new Hashtable(1);
        m_hasEmptySelector = false;
        // Replicate-only applies only in a replicated broker, to non-system subjects, for either
        // exactly-once non-durable subscribers on session version 28 or later, or guaranteed
        // subscriptions from an interbroker neighbour.
        m_replicateOnly = Config.REPLICATED && ((m_client.isXOnce() && 
                            m_client.getClientSessionVer() >= 28 &&
                                SessionConfig.isNonDurableSubscriber(m_client.getAppid())) ||
                            (m_label.isGuaranteed() && InterbrokerHook.isSet() && InterbrokerHook.isNeighbor(m_client.getId()))) &&
                            !SessionConfig.isSystemSubject(m_subject);
        /* if this is an ib protocol subscription with a guaranteed label the
           m_msgDeliveryLabel is a clone with guaranteed set to false.
        */
        if ((m_label.isGuaranteed()) &&
            (InterbrokerHook.isSet()) &&
            (InterbrokerHook.isNeighbor(m_client.getId())) &&
            !SessionConfig.isSystemSubject(m_subject)) {
            m_msgDeliveryLabel= (Label)m_label.clone();
            m_msgDeliveryLabel.setGuaranteed(false);
            if (checkDebugFlags(64)) {
                debug( "*****BrokerSubscription constructor created m_msgDeliveryLabel: " + m_msgDeliveryLabel + " subj= " + m_subject.getSubjectString() + " " + m_client + " " + Thread.currentThread());
            }
        }
        /* Queue Message Group subscriptions of exactly-once queue receivers are replicate only */
        if ( Config.REPLICATED && m_client != null
          && m_client.isXOnce() && m_client.isQueueReceiver() 
          && m_subject != null 
          && QueueUtil.isQueueMessageGroupSubject(m_subject.getJMSName())) 
        {
          m_replicateOnly = true;
          if ( checkDebugFlags(16384) ) {
              debug("adjusting the replication flag to true for bs " + m_subject);
          }
        }
        if (DEBUG) debug(("[" + new Date(System.currentTimeMillis()) + "]") + " constructor for: " + toString());
    }

    /**
     * If this is an interbroker message subscription return the message delivery label (copy of label with the
     * guarenteed flag set to false) and if not set the the label. A non-guaranteed interbroker message should
     * match the subscription so the correct proxy will be assigned to deliver the message.
     */
    public synchronized Label getMsgDeliveryLabel(IMgram m) {
        Label lab= m_label;
        // Non-persistent replicated messages are matched against the original label even when a
        // delivery label exists.
        if ((m_msgDeliveryLabel != null) && (! m.isNonPersistentReplicated())) {
            lab= m_msgDeliveryLabel;
        }
        return lab;
    }
    
    public static boolean isValidTTL(long ttl) {

        // Valid TTLs lie in the range 1 to s_maxTTL inclusive; zero and negative values are
        // rejected.
        if (ttl > s_maxTTL || ttl <= 0)
            return false;
        else
            return true;

    }

    /*------------------------------ toString --*/
    /**
     * Returns the string representation of this subscription.
     */
    public String toString() {
        return "BrokerSubscription to " + m_subject + " for " +
            m_client.getUid() + "/" + m_client.getAppid();
    }
    
    public boolean isExpirable() {
        return m_label.getExpiration() != null;
    }

    public boolean isReplicateOnly() {
        return m_replicateOnly;
    }

    public boolean hasTTE() {
        return m_TTE != -1;
    }
    public long getTTE() {
        return m_TTE;
    }

    public void setTTE(long expiration)
    {
        m_TTE = expiration;
    }    

    public void unsetTTE()
    {
        m_TTE= -1;
    }    

    public boolean hasTTL()
    {
        // An expiration value at or below s_maxTTL is read as a relative time to live, and a
        // larger one as an absolute date; see convertTTLtoExpirationDate.
        return (m_label.getExpiration() != null) &&
               (m_label.getExpiration().getTime() <= s_maxTTL);
    }

    /**
     * If the expiration field == null then there is no expirable message
     * return false.
     * If the expiration date is greater than max wildcard, 10yrs,
     * then it is a expiration date so store in m_TTE and return false.
     * If using wildcard then store it in the m_TTE field as  System.millis + wildcard
     *      and return true.
     */    
    public boolean convertTTLtoExpirationDate() {
     
        // For example, a value of 60000 becomes now plus one minute and true is returned, while an
        // absolute date is copied into m_TTE unchanged and false is returned. With no expiration,
        // m_TTE is left as it was.
        if (m_label.getExpiration() != null) {
            long time = m_label.getExpiration().getTime();
            if(time <= s_maxTTL) {
                //time is a time to live, wildcard expiration
                //convert it to an expiration date and store it in m_TTE
                m_TTE = System.currentTimeMillis() + time;
                if (DEBUG) debug("time = " + time + " converted to expiration date = " + m_label.getExpiration());
                return true;
            }
            else {
                //else a date is being used, copy it to m_TTE
                m_TTE = time;     
                if (DEBUG) debug("No conversion needed expiration date = " + m_label.getExpiration());           
            }
        }   
        
        //else no expiration set
        return false;
    }

    /*------------------------------ prefixMatch --*/
    final public void prefixMatch(ISubject pattern, SearchResults result) {}

    public final boolean localEffect()
    {
       return true;
    }


    /**  Variables **/

    /*
     *  Indicates whether the message selector will be evaluated by the broker
     */
    private boolean m_isSelectorAtBroker = false;

    /*
     * Stores the message selectors and their corresponding parsed strings,
     * if the message selector has been successfully parsed.
     */
    protected Hashtable m_selectors = null;
    protected boolean m_hasEmptySelector = false;
    private SelectorInfo m_singleSelector = null;

    /*
     * Cache for the subscription selectors in string format
     */
    protected String[] m_messageSelectorStrings = null;
    private boolean m_selectorsUnknown = false;
    
    /*
     * Indicates whether the subscription is expecting to receive unfiltered messages
     */
    private boolean m_unfiltered = false;

    /*
     * Optional virtual clock used by Gseries
     */
    private GSVirtualClock m_virtualClock = null;

    /**
     * Set when the subscription is only replicated
     */
    private boolean m_replicateOnly = false;

    class SelectorInfo 
    {
        protected String m_messageSelectorString = null;
        protected MessageSelector m_messageSelector = null;
    }
    public boolean isBatchable() {
        IClientContext clientContext = getClient();

        // inter components cannot be batched
        if ((clientContext.getRemoteNode() != null) || 
            clientContext.isRemoteBroker()          ||
            clientContext.isInterbroker()           ||
            clientContext.isHTTPDirect()) {

            return false;
        }
        // if durable: with a capture queue AND we have interbroker clients 
        if (clientContext.isDurable())
        {
            IClientContext activeCC = clientContext.getCWADSActiveBroker();
            if ((activeCC != null) && activeCC.isInterbroker()) 
            {
                return false;
            }
        }

        // cannot batch if selectors at broker
        if (hasSelectors())
        {
            return false;
        }

        // Ack modes 1, -1 and 0 rule out batching; other modes, such as 3, may batch.
        short ackMode = clientContext.getAckMode();
        if ((ackMode == 1)  || 
            (ackMode == -1) ||
            (ackMode == 0)) {
            return false;
        }

        return true;
    }

    /**
     * A durable subscription is not treated as batch atomic.
     * <p>
     * A transactional client subscription is treated as batch atomic.
     * <p>
     * A non-transactional non-durable client subscription that is not a queue receiver is treated as
     * batch atomic unless it is an xonce non-durable subscriber and batchAtomicIfNonDurable is false.
     * 
     * @param batchAtomicIfNonDurable flag to allow non durable subs to be handled by logic
     * @return true if can be safely batch delivered
     */
    public boolean isBatchAtomic(boolean batchAtomicIfNonDurable) {
        IClientContext cc = getClient();
        short ackMode = cc.getAckMode();
        // Fault-tolerant sessions are never batch atomic, whatever the ack mode; this is checked
        // before the ack-mode shortcut for 3.
        if (cc.getCSC().isFaultTolerant()) {
          return false;
            }
        if (ackMode == 3) {
          return true;
        }
        if ((ackMode == 1)  || 
            (ackMode == -1) ||
            (ackMode == 0)) {
            
            return false;
        }
        // The non-durable exactly-once exception applies only when batchAtomicIfNonDurable is
        // false and the session version is at least 28.
        if ((cc.isDurable()) ||
            (((!batchAtomicIfNonDurable) && (cc.isXOnce()) && 
            (cc.getClientSessionVer() >= 28)) &&
            (SessionConfig.isNonDurableSubscriber(cc.getAppid())))) {
            return false;
        }
        if (cc.isQueueReceiver()) {
          return false;
        }
        
        return true;
    }


    /**
     * Checks whether this subscription can be resubscribed with evt and prepares
     * evt with the added/removed subjects
     * 
     * @return true if prepared for resubscribe
     */
    boolean prepareForResubscribe(SubscribeEvtForSelector evt) {
    

        ISubject currentSubject = getSubject();
        // getSelectorString asserts a single selector, so this throws for subscriptions that hold
        // several selectors.
        String currentSelector = getSelectorString();
        // A subscription without a selector string passes this check whatever selector the event
        // carries.
        if (currentSelector != null &&
            !currentSelector.equals(evt.getMessageSelector())) {
            return false;
        }
        
        if (currentSubject.isMultiSubject() != evt.getSubject().isMultiSubject()) {
            return false;
        }
        
        // The group presence and group name must match exactly before subjects are compared.
        if ((currentSubject.hasGroup() != evt.getSubject().hasGroup()) ||
             (currentSubject.hasGroup() &&
              !currentSubject.getGroupName().equals(evt.getSubject().getGroupName()))) {
            return false;
        } else if (currentSubject.equals(evt.getSubject())) {
            return true;
        } else {
            //subject is different
            //more difficult case
            
            //check for subject complement
            if (currentSubject.isMultiSubject()) {
                
                // The bits in mod record the change: 2 means subjects were removed, 1 means
                // subjects were added, and both bits set means both.
                byte mod = 0;
                ISubject intersect  = currentSubject.intersect(evt.getSubject(), false);
                // Only multi-subject subscriptions whose subjects overlap can be modified in
                // place; with no overlap the method returns false and the event is left untouched.
                if (intersect != null) {
                    //remove elements
                    ISubject removed = currentSubject.complement(intersect,
                                                                 false);
                    if (removed != null) {
                        mod |= 2;
                        evt.setRemovedSubject(removed);
                    }
                    
                    ISubject added = evt.getSubject().complement(intersect,
                                                                 false);
                  
                    if (added != null) {
                        mod |=1;
                        evt.setAddedSubject(added);
                    }
                    evt.setDurableModification(mod);

                    return true;
                }
            } 
            return false;
        }
    }    
}
