package progress.message.broker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import progress.message.broker.parser.ParseException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;
import progress.message.zclient.FastVector;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectMatchObject;
import progress.message.zclient.SearchResults;

/**
 * GroupSubscription represents Subscription Group and keeps necessary data for 
 * selecting a member of the group for message delivery. 
 * 
 * The class keeps ArrayList with BrokerSubscription members for the group.
 * It also contains methods and data for maintaining selection history so 
 * that fair exclusive delivery approach is used for selecting a group member
 * for message delivery.
 */
public class GroupSubscription extends 
							   DebugObject 
							   implements ISubjectMatchObject {

    static final byte FIRST_SESSION_VERSION_WITH_CLIENT_SUPPORT = 25;

	protected ISubject m_subject; // this is the 'singleton'

    private String m_groupName;

    private int m_durableMemberCount = 0;

    private int m_ftMemberCount = 0;

    // does the group have members with selectors?
    private Boolean m_hasSelector = null;
    private String m_selector = null;

    private boolean DEBUG1 = false; 
    {
    	DEBUG1 = checkDebugFlags(64);
    }

    // are all group members virtual subscriptions with dupsok ack mode?
    private Boolean m_isDupsOK = null;

    private volatile Boolean m_batchable = null;

    protected ArrayList<BrokerSubscription> m_subs;
    
    // remember last bs/durable searched when selecting bs for a message send
    private int m_curSub;
    private int m_curDisDur;

    private GroupSubscriptionClientContext m_groupcc = null;

	private AgentRegistrar m_reg = null;
	
    private Object m_groupSubSyncObj = new Object();

    protected Object getGroupSubscriptionSyncObj() {
        return m_groupSubSyncObj;
    }

    public String getGroupName() {
        return m_groupName;
    }

    void setGroupName(String groupName) {
        m_groupName = groupName;
    }

    public ISubject getSubject() {
        return m_subject;
    }
    
    protected void setSubject(ISubject subject) {
        m_subject = subject;
    }

    GroupSubscription(ISubject groupSubject, AgentRegistrar reg) {
        super("GroupSubscription " + groupSubject.getSubjectString());
        if (DEBUG1)
            debug("Constructor with " + groupSubject);
        this.m_subject = groupSubject;
        setGroupName(groupSubject.getSubjectString());
        this.m_subs = new ArrayList<BrokerSubscription>();
        this.m_reg = reg;
    }

    public String toString() {
        return "GroupSubscription for group " + m_groupName;
    }

    /**
     * Adds a new group member to a subscription group.
     * @param bs BrokerSubscription member to be added to the group.
     * @throws EInvalidSubjectSyntax 
     * @throws ParseException 
     */
    public void addSubscription(BrokerSubscription bs)
    throws EInvalidSubjectSyntax, ParseException {
        synchronized (getGroupSubscriptionSyncObj()) {
	    	// check that we can take on this member
	    	verifySelector(bs);

	    	// add it to the array
	        m_subs.add(bs);
	        if (DEBUG1) {
	            debug("addSubscription added: bs= " + bs
            		+ " hasSelectors= " + bs.hasSelectors()
            		+ " groupSelector= " + m_selector
            		+ " m_subs.size= " + m_subs.size());
	        }
	        
	        // The counters below read the client state at add time. removeSubscription reads it
	        // again, so if a member's durable or XOnce state changes while it is in the group, the
	        // counts go out of step.
	        bs.setGroup(this);

	        if (bs.getClient().isDurable()) {
	            m_durableMemberCount++;
	        }
	
	        if (bs.getClient().isXOnce()) {
	            m_ftMemberCount++;
	        }
	
	        // ack mode 3 is dups ok
	        boolean isDupsOk = (bs.getClient().getAckMode()
	                == 3);
	
	        // Once the flag has become FALSE it stays FALSE, so one member that is not dups-ok
	        // keeps the group non-dups-ok. Only removing such a member, or resetDupsOK, clears it
	        // back to null for re-evaluation.
	        if (m_isDupsOK == null || m_isDupsOK.booleanValue() == true) {
	            m_isDupsOK = (isDupsOk == true ? Boolean.TRUE : Boolean.FALSE);
	        }

	        calculateBatchable();

	        if (DEBUG)
	            debug(" --> m_subs.size() = " + m_subs.size()
	                    + " isPurelyDurable() = " + isPurelyDurable());
        }
    }

    /**
     * Groups are bound to a single subject, so a subject change is rejected outright rather than
     * applied.
     */
    public void subjectModified(ISubject added, ISubject removed)
    throws EInvalidSubjectSyntax {
        // this should never happen
        throw new UnsupportedOperationException("Subject modification"
                + " is not supported for single subject groups.");
    }

    /**
     * Removes given BrokerSubscription member from a group.
     * @param bs A group member to be removed.
     */
    public void removeSubscription(BrokerSubscription bs) {
        if (DEBUG)
            debug("removeSubscription: " + bs);

        synchronized (getGroupSubscriptionSyncObj()) {
            m_subs.remove(bs);
            
	        if (DEBUG1) {
	            debug("removeSubscription removed: bs= " + bs
	            		+ " m_subs.size= " + m_subs.size());
	        }

	        // Clearing the back reference happens even when bs was not a member, and the counters
	        // are still decremented in that case.
	        bs.setGroup(null); // remove bs's referece to this

            if (bs.getClient().isDurable()) {
                m_durableMemberCount--;
            }

            if (bs.getClient().isXOnce()) {
                m_ftMemberCount--;
            }

            // Any removal of a member that is not dups-ok sets the flag to unknown; it is then
            // worked out again as members are added.
            if (bs.getClient().getAckMode() != 3) {
                m_isDupsOK = null;
            }
            
            // Resetting to null lets the next member that joins set the group's selector rule
            // afresh.
            if (m_subs.isEmpty()) {
                m_hasSelector = null;
            }

            calculateBatchable();
            
            if (DEBUG) {
            	// show what group members remain
            	String result = "GroupSubscription for group " + m_groupName
		                    + "\n[Local member count: " + m_subs.size()
		                    + " isPurelyDurable: "
		                    + isPurelyDurable()
		                    + "]";
            	
                result += " on AgentRegistar.getId()=" 
	            	+ AgentRegistrar.getAgentRegistrar().getId()
	            	+ " BROKER_APPID/NAME=" + "Broker"
	            	+ "/" 
	            	+ Config.BROKER_NAME;
		        int subCount = m_subs.size();
		        for (int i = 0; i < subCount; i++) {
		            BrokerSubscription bsi = m_subs.get(i);
		            IClientContext cc = bsi.getClient();
		            int state = cc.getState();
		            String stateString = "";
		            if (cc.isUnregistered())
		            	stateString = " unregistered";
		            else if (cc.isConnected())
		            	stateString = " connected";
		            else if (cc.isDisconnecting())
		            	stateString = " disconnecting";
		            else if (cc.isDisconnected())
		            	stateString = " disconnected";
		            result += "\n  (" + i + ") " + bsi
		            	+ " [State: " + state + stateString + "]";
		            result += "\n    --> [cc.getId()=" + cc.getId()
		            	+ " cc.getAppId()=" + cc.getAppid() + "]";
		            if (cc.isDurable())
		            	result += "-durable";
		            if (cc.isInterbroker())
		            	result += "-ib";
		        }
		        debug(result);
        	}
        }
    }

    /**
     * Get iterator for ids of clients that are members of this group. 
     */
    public Iterator getGroupMemberIds() {
        synchronized (getGroupSubscriptionSyncObj()) {
            // A snapshot is built under the lock, so callers can iterate it after the lock is
            // released without seeing concurrent membership changes.
            ArrayList memberIds = new ArrayList<Long>();
            Iterator<BrokerSubscription> iter = m_subs.iterator();
            while (iter.hasNext()) {
            	IClientContext cc = iter.next().getClient();
            	if (cc != null) {
                    memberIds.add(new Long(cc.getId()));
            	}
            }
            return memberIds.iterator();
        }
    }

    /** 
     * Checks if there are no members in this group.
     */
    public boolean isEmpty() {
        return m_subs.isEmpty();
    }

    /** 
     * Selects BrokerSubscription member for message delivery.
     * Selection process is fair exclusive delivery. 
     * It follows below procedure for selecting the delivery candidate.
     * 
     * 1. Try to send message to local connected consumers. Pick the next one after 
     * 		the one that was used last.
     * 2. If there are no connected consumers, try to send message to connected 
     * 		durable subscriptions (other brokers). Pick the next one after the 
     * 		one that was used last.
     * 3. If there are no connected consumers, try to send message to disconnected
     * 		durable subscriptions. Pick the next one after the one that was used last.
     * 
     */
    public BrokerSubscription selectBrokerSubscription(IMgram msg,
    		LBSTrackingInfo visitedBrokerList,
    		FastVector reallocationOptions) {
    	
       	// if there are in-doubt members, don't attempt 
    	// to send at all
    	GroupSubscriptionClientContext groupcc = m_groupcc;
    	if (groupcc != null
    		&& groupcc.hasRecoveredInDoubtMembers()) {
    		return null;
    	}
    			
        String lastTest = null;
        synchronized (getGroupSubscriptionSyncObj()) {
	    	if (DEBUG)
	    		lastTest = "Test: local/conn/!fc";
	        // Pass 1 only tries local members (localOnly) that pass the flow-control test with an
	        // empty offloaded queue, so a local consumer with room always wins over any remote or
	        // flow-to-disk member.
	        BrokerSubscription bs = selectConnected(msg, true, true, null,
	                reallocationOptions,
	                OFFLOADING_FALSE);
	        if (bs == null) {
	        	long[] visitedBrokers = null;
	        	if (visitedBrokerList != null) {
		        	visitedBrokers = visitedBrokerList.getTransitHistoryArray();
	                if (DEBUG)
	                    debug("Visited Brokers:" + visitedBrokers);
	        	}
		    	if (DEBUG)
		    		lastTest = "Test: all/conn/!fc";
		        bs = selectConnected(msg, true, false, visitedBrokers,
		                reallocationOptions,
		                OFFLOADING_FALSE);
		        if (bs == null) {
    				// Pass 3 accepts flow-to-disk members that are already offloading or out of
    				// room; it runs only after no member with room was found, so offloading is
    				// preferred over holding the message back.
    				bs = selectConnected(msg, true, false, visitedBrokers,
		                    reallocationOptions,
		                    OFFLOADING_TRUE);
	        		if (bs == null) {
	        			// Discardable messages never go to a disconnected durable; they may still
	        			// reach a flow-controlled connected member below.
	        			if (msg.isDiscardable() == false) {
	    		        	if (DEBUG)
	    		        		lastTest = "Test: disconnected";
	    	    			bs = selectDisconnected(msg, reallocationOptions);
	        			}
	    				// a disconnected durable without an active broker is selected,
	    				// and any reallocation ends the search here
	    				if ((bs != null && bs.getClient().getCWADSActiveBroker() == null)
	    					|| reallocationOptions != null) {
	    					return bs;
	    				}
		        		if (bs == null) {
		        	    	if (DEBUG)
		        	    		lastTest = "Test: local/conn/fc";
			                bs = selectConnected(msg, false, true, null,
			                        reallocationOptions,
			                        OFFLOADING_NO_CHECK);
		        		}
		    		}
		        }
		    	if (bs == null) {
		    		// if there are offloaded or buffered flow-controlled members
		    		// available retain the message. here we either let the message loose
		    		// (discardable msgs) or if we had matched with non-flow-controlled
		    		// members, we allow retention.
		    		
		            if (msg.isDiscardable() == false
		            	&& ( isPurelyDurable()
		            		 || visitedBrokers == null ) ) {
		    	    	if (DEBUG)
		    	    		lastTest = "Test: all/conn/fc";
						bs = selectConnected(msg, false, false, visitedBrokers,
								reallocationOptions,
		    		        	OFFLOADING_NO_CHECK);
		    		}
		    	}
	        }
			if (DEBUG) {
		        if (bs == null) { 
		        	debug(" selectBrokerSubscription for "
		        		+ m_groupName
		        		+ " --> return 'null' m_subs.size()=" + m_subs.size());
		        } else {
		        	debug(" selectBrokerSubscription for "
		        		+ m_groupName
		        		+ " --> m_curSub=" + m_curSub
		        		+ " m_curDisDur=" + m_curDisDur
		        		+ " m_subs.size()=" + m_subs.size()
		        		+ " [" + lastTest + "]");
		        }
			}
	        return bs;
        }
    }

    public boolean okToSend(LBSTrackingInfo groups) {
        boolean ok = false;

        if (groups != null) {
            // Sending is allowed only when the tracking info names this group as a target; null
            // tracking info means not ok.
            return groups.containsTarget(m_groupName);
        }

        return ok;
    }

    public boolean alreadyVisited(long ccid,
    							  long[] visited) {
    	if (visited == null)
    		return false;
    	// A linear scan is enough here; an empty array returns false just like null.
    	for (int i = 0; i < visited.length; i++) {
    		if (ccid == visited[i]) {
    			return true;
    		}
    	}
    	return false;
    }

    private boolean isMemberOk(long ccid, FastVector  rallocationOptions) {
        // Null means no reallocation restriction, so every member is allowed. Otherwise the
        // FastVector must hold Long client ids in its first m_count slots.
        if (rallocationOptions == null)
            return true;
        
        for (int i = 0; i < rallocationOptions.m_count; i++) {
            if (ccid == ((Long)rallocationOptions.m_data[i]).longValue())
                return true;        
        }
        
        return false;
    }

	static final byte OFFLOADING_NO_CHECK = 0;

	static final byte OFFLOADING_FALSE = 1;

	static final byte OFFLOADING_TRUE = 2;

    /**
     * Searches for connected member in sequential order 
     * starting from next the one that was last selected. 
     * This selects a member on first come first served 
     * basis.
     * 
     * @param msg
     * @param checkOkToSend
     * @param localOnly
     * @param visitedBrokers
     * @param reallocationOptions
     * @param checkOffloading
     * @return Qualified group member.
     */
    private BrokerSubscription selectConnected(IMgram msg,
            boolean checkOkToSend,
            boolean localOnly,
            long[] visitedBrokers,
            FastVector reallocationOptions,
            byte checkOffloading) {
    
        int subCount = m_subs.size();
        
        if (subCount == 0) {
            return null;
        }

        boolean checkVisited = false;
        if (!localOnly && (visitedBrokers != null))
        	checkVisited = visitedBrokers.length > 0;

        // start our search from previous one + 1 (where the last
        // search left off) but ensure that we have an index
        // in range
        int start = m_curSub >= subCount ? 0 : m_curSub;
        // The cursor moves forward before the loop, so the member at start is tested last. After a
        // full wrap m_curSub equals start and the loop returns null; with one member, start and
        // the first tested index are both 0, so that member is tested exactly once.
        m_curSub = (start + 1) % subCount; // sets our new next index

        while (true) {
            BrokerSubscription bs = m_subs.get(m_curSub);
            IClientContext cc = bs.getClient();

            if (cc.isStarted() && isMemberOk(cc.getId(), reallocationOptions)) {
            	// in the interbroker delivery scenario we shall use
            	// the ib client context instead of the normal client
            	// to determine flow control state
            	IClientContext ibcc = null;
            	// Flow control is judged on the interbroker context, either the member's own or
            	// the one on its active broker, rather than on the local client, because the
            	// message leaves over that link.
            	if (cc.isInterbroker())
            		ibcc = cc;
            	else if (cc.getCWADSActiveBroker() != null 
                    && cc.getCWADSActiveBroker().isInterbroker()) {
                    ibcc = cc.getCWADSActiveBroker();
                }

                // Skip remote members in a local-only pass, and skip a broker that is in the
                // visited list unless this is a reallocation. Selector filtering is skipped when
                // the selector is not evaluated at the broker or when the message type is 27.
                if ((ibcc == null // local recipient OR
                        || !localOnly) // remote recipient but we want to check these anyway 
            		&& (reallocationOptions != null // reallocation option OR
                        || !checkVisited // we don't care if queue was visited including dead letter queue(!) OR
                        || ibcc == null // recipient is not from remote broker OR
                        || !alreadyVisited(ibcc.getId(), visitedBrokers))                        
                	&& (!bs.hasSelectors()
				        || !bs.getSelectorAtBroker()
					    || msg.getType() == 27
					    || bs.isMessageForSubscription(msg))) {

            		// if we are not doing flow control checks,
            		// return now anyway
            		if (checkOkToSend == false) {
	                    return bs;
	                }

                    IClientContext sendCc = ((ibcc != null) ? ibcc : cc);

                    // test w/ no offloading in play: only members with an
                    // empty offloaded queue that can take the message
                    if (checkOffloading == OFFLOADING_FALSE &&
                        sendCc.getOutQueue().
                        	getOffloadedPubSubQueue().isEmpty()) {
                        if (sendCc.getMinSendPriority(null) <= msg.getPriority() &&
                            sendCc.hasRoomForMgram(msg))
                            return bs;
                    } else {
                        // test w/ offloading in play: flow-to-disk members
                        // that are already offloading or out of room
                        if (checkOffloading == OFFLOADING_TRUE &&
                            sendCc.useFlowToDisk() &&
                            (!sendCc.getOutQueue().getOffloadedPubSubQueue().isEmpty() ||
                             !sendCc.hasRoomForMgram(msg))) {
                            return bs;
                        }

                        if (DEBUG)
                            debug("Skipping flow controlled bs[" + m_curSub + "]"
                                + " sendCc.getMinSendPriority()=" + sendCc.getMinSendPriority(null));
                    }
                } // ok to send filter
            } // started filter

            // The cursor is left at the rejected position, so the next search starts one past it.
            if (m_curSub == start) {
                return null;
            }

            m_curSub = (m_curSub + 1) % subCount;
        } // while
    }

    /**
     * Searches for disconnected durable member in sequential order 
     * starting from next the one that was last selected. 
     * This selects a member on first come first served 
     * basis.
     * 
     * @param msg
     * @param reallocationOptions
     * @return Qualified group member.
     */
    private BrokerSubscription selectDisconnected(IMgram msg, FastVector reallocationOptions) {
        int subCount = m_subs.size();

        if (subCount == 0) {
            return null;
        }

        // start our search from (previous one + 1)/where the last
        // search left off but ensure that we have an index
        // in range
        int start = m_curDisDur >= subCount ? 0 : m_curDisDur;
        m_curDisDur = (start + 1) % subCount; // sets our new next index

        while (true) {
        	BrokerSubscription bs = m_subs.get(m_curDisDur);
            IClientContext cc = bs.getClient();

            // A member counts as disconnected if it is durable, is not waiting to reconnect, and
            // is either not started or has no active broker.
            if (cc.isDurable() && !cc.isPendingReconnect()
            	&& (!cc.isStarted() || cc.getCWADSActiveBroker() == null)  
            	&& isMemberOk(cc.getId(), reallocationOptions)
            	&& (!bs.hasSelectors()
                    || !bs.getSelectorAtBroker()
                    || msg.getType() == 27
                    || bs.isMessageForSubscription(msg)))
                return bs;
            
            if (m_curDisDur == start) {
                return null;
            }

            m_curDisDur = (m_curDisDur + 1) % subCount;
        }
    }
    
    /**
     * Determines if all subscriptions in this group are durable.
     * @return true if all members of the group are durable subscriptions 
     */
    private boolean isPurelyDurable() {
        synchronized (getGroupSubscriptionSyncObj()) {
	        int curcount = m_subs.size();
	        if (curcount == m_durableMemberCount) {
	            return true;
	        } else {
	            return false;
	        }
        }
    }

    /**
     * Checks if this group needs persistency, based on current membership.
     * @param m Message to be delivered.
     * @return true if we need to persist the message for the group due to membership.
     */
    public boolean needsPersistence(IMgram m) {
		// logical group has no business being persisted, if empty
		if (isEmpty()) {
			return false;
		}
    
		GroupSubscriptionClientContext groupcc = m_groupcc;
		if (groupcc != null
    		&& groupcc.hasRecoveredInDoubtMembers()) {
			return true;
		}
		synchronized (getGroupSubscriptionSyncObj()) {
	        // Durable members always need persistence; XOnce members need it only for JMS
	        // persistent messages. Recovered in-doubt members force persistence even when no
	        // counter is set.
	        if (m_durableMemberCount > 0
			    || (m.isJMSPersistent() && m_ftMemberCount > 0)) {
	            return true;
	        } else {
	            return false;
	        }
		}
    }

    public boolean hasFTMembers() {
		synchronized (getGroupSubscriptionSyncObj()) {
	        if (m_ftMemberCount > 0) {
	            return true;
	        } else {
	            return false;
	        }
		}
    }

    public boolean hasDurables() {
		synchronized (getGroupSubscriptionSyncObj()) {
	        if (m_durableMemberCount > 0) {
	            return true;
	        } else {
	            return false;
	        }
		}
    }

    private boolean hasSelector() {
        return m_hasSelector != null && m_hasSelector.booleanValue();
    }

    
	/**
	 * The first non-interbroker member fixes whether the group uses a selector and which one;
	 * every later member must match it exactly by string. Interbroker members bypass the check and
	 * never set the rule.
	 */
	private void verifySelector(BrokerSubscription bs) throws ParseException {
		
		boolean hasSelector = bs.hasSelector();

		// interbroker members are not checked
		if (bs.getClient().isInterbroker()) {
			return;
		}
		
		// group is empty before we add to it
		if (m_hasSelector == null) {
			// group does not have a selector yet
			// current sub may, if not...
			m_hasSelector = ( hasSelector ? Boolean.TRUE : Boolean.FALSE);
			m_selector = bs.getSelectorString();
			
		} else {
			if (m_hasSelector) {
				if (!hasSelector) {
					ParseException e =
					  new ParseException("Group "
									   + getGroupName()
									   + " is using message selector "
									   + m_selector
									   + " new member cannot join group "
									   + "without the same one.");
					throw e;
				} else {
					// verify selector
					if (!m_selector.equals(bs.getSelectorString())) {
						ParseException e =
						  new ParseException("Group "
										   + getGroupName()
										   + " is using message selector "
										   + m_selector
										   + " new member cannot join group "
										   + "with " + bs.getSelectorString());
						throw e;
					} 
				}
			} else { // earlier members did not have selectors
				if (hasSelector) {
					ParseException e =
					  new ParseException("Group "
									   + getGroupName()
									   + " is not using "
									   + " a message selector "
									   + " new member cannot join group "
									   + "with selector "
									   + bs.getSelectorString());
					throw e;
				}
			}
    	}			
	}

	// determines if we should care about a mgram
	// in a group selection case
	public boolean checkGroupInterestInMgram(IMgram m) {
		synchronized (getGroupSubscriptionSyncObj()) {
			if (isEmpty()) {
				return false;
			}

			// Without a group selector every message is of interest. Otherwise one representative
			// member decides, which relies on verifySelector having given all local members the
			// same selector.
			if (!hasSelector()) {
				return true;
			}

			BrokerSubscription selbs = getOneSubscription();

			// just in case
			if (selbs == null)
				return false;
		
			if (selbs.hasSelectors()
				&& selbs.getSelectorAtBroker()
				&& m.getType() != 27
				&& !selbs.isMessageForSubscription(m)) {
				return false;
			}
			return true;
		}
	}

	public final void prefixMatch(ISubject subject, SearchResults result) {
		; // dummy
	}

	public final boolean localEffect() {
		return true;
	}

	/**
     * determines if this group could be batchable due to its memberset
     */
    public boolean isBatchable() {
    	if (m_batchable == null) {
	    	calculateBatchable();
    	}
    	return m_batchable;
    }

    /**
     * This writes the volatile m_batchable under the lock. isBatchable reads it without the lock
     * and may compute it again; both writers compute the same value from the same state.
     */
    private void calculateBatchable() {
        synchronized (getGroupSubscriptionSyncObj()) {
	    	// Null means no non-interbroker member has joined yet, so the group is treated as
	    	// empty even if interbroker members are present.
	    	if (m_hasSelector == null) {
	    		// empty group
	    		m_batchable = Boolean.FALSE;
	    		return;
	    	}
	    	if (hasSelector()) {
				// not batchable
			    m_batchable = Boolean.FALSE;
			    return;
				}
	
			if (m_subs.size() == 0) {
				// empty group
				m_batchable = Boolean.FALSE;
				return;
			}
			
			for (int i = 0; i < m_subs.size(); i++) {
				if (!m_subs.get(i).isBatchable()) {
					// one member is not batchable
					m_batchable = Boolean.FALSE;
					return;
				}
			}
		}
		m_batchable = Boolean.TRUE;
	}

    public boolean isBatchAtomic(boolean batchAtomicIfNonDurable) {
    	return false;
    }
    
	/**
	 * reset group's dups ok knowledge
	 */
	public void resetDupsOK() {
		synchronized (getGroupSubscriptionSyncObj()) {
			m_isDupsOK = null;
		}
	}

	public void setGroupCC(GroupSubscriptionClientContext cc) {
		m_groupcc = cc;
	}	

	public GroupSubscriptionClientContext getGroupCC() {
		return m_groupcc;
	}
	
	public String getGroupAppid() {
		return "$GROUPSUBSCRIPTION$";
	}
	
	@Override
	public boolean equals(Object obj) {
	    if (!(obj instanceof GroupSubscription)) return false;
	    String objName = ((GroupSubscription)obj).getGroupName();
	    if (objName == null && m_groupName != null) return false;
	    if (m_groupName == null && objName != null) return false; 
	    // Group names compare without regard to case. If both names are null, this line throws
	    // NullPointerException.
	    return (m_groupName.equalsIgnoreCase(objName));
	}

	public BrokerSubscription getOneSubscription(HashSet memberList) {

	    BrokerSubscription bs = null;
	    
	    synchronized (getGroupSubscriptionSyncObj()) {
	        
	        Iterator<BrokerSubscription> subsInGroup = m_subs.iterator();
	        while (subsInGroup.hasNext()) {
	            BrokerSubscription nbs = subsInGroup.next();
	            // memberList must hold Long client ids; values of any other type never match. The
	            // first match in member order is returned, or null when none match.
	            if (memberList.contains(new Long(nbs.getClientId()))) {
	                bs = nbs;
	                break;
	            }
	        }
	        
	        return bs;        
	    }
	}
	
	/**
	 * Local members are preferred; the first interbroker member is returned only when there is no
	 * local member. The result is null when the group is empty.
	 */
	public BrokerSubscription getOneSubscription() {
	    
	    // IB members are selected only when there is no local member
	    
	    BrokerSubscription returnedbs = null;

	    synchronized (getGroupSubscriptionSyncObj()) {

	        if (m_subs.isEmpty()) {
	            return null;
	        }

	        Iterator<BrokerSubscription> it = m_subs.iterator();
	        BrokerSubscription neighborbs = null;
	        while (it.hasNext()) {
	            BrokerSubscription bs = it.next();
	            if (bs.getClient().isInterbroker() == false) {
	                returnedbs = bs;
	                break;
	            } else if (neighborbs == null) {
	                neighborbs = bs;
	            }
	        }

	        if (returnedbs == null && neighborbs != null) {
	            returnedbs = neighborbs;
	        }

	        return returnedbs;
	    }
	}

	public Collection<BrokerSubscription> appendAllSubscriptions(Collection<BrokerSubscription> c) {
	    int size = 0;
	    synchronized (getGroupSubscriptionSyncObj()) {
	        size = m_subs.size();
	        if (size > 0) {
	            Iterator<BrokerSubscription> subsInGroup = m_subs.iterator();
	            while (subsInGroup.hasNext()) {
	                BrokerSubscription bs = subsInGroup.next();
	                c.add(bs);
	            }
	        }  
	    }
	    return c;
	}
}
