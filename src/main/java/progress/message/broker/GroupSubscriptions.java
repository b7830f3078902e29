/*
 * Keeps the broker's group subscriptions in a map keyed by a name derived from the subject. For
 * each new group it creates a client context, connected through the agent registrar over an
 * in-memory pipe connection, and it tears that context down when the group's last subscription
 * leaves. addGroupSubscription finds or builds the group under the map's lock, attaches the
 * subscription and has the group context re-check its state. removeSubscription detaches the
 * subscription and, once the group is empty, unregisters the group before stopping and terminating
 * its context. recoveryComplete and writeSyncRecords copy the contexts under the lock and call
 * them after releasing it.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import progress.message.broker.parser.ParseException;
import progress.message.client.EConnectFailure;
import progress.message.client.EConnectionLimitExceeded;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.Username;
import progress.message.msg.IMgram;
import progress.message.net.ISocket;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.FastVector;
import progress.message.zclient.ISubject;
import progress.message.zclient.Listener;
import progress.message.zclient.ProgressSecureRandom;
import progress.message.zclient.Sender;
import progress.message.zclient.SubjectUtil;

/**
 * Manages the group subscriptions, keyed by group name. Each group gets its own client context
 * backed by a dummy connection.
 */
class GroupSubscriptions extends DebugObject
{
	/**
	 * Group name to GroupSubscription; every add or remove happens while holding this map's
	 * monitor.
	 */
	private HashMap m_groups				= new HashMap();

	private AgentRegistrar m_reg			= null;

	/**
	 * The registrar supplies the subject space, connect, getClient and terminateClient used below.
	 */
	GroupSubscriptions(AgentRegistrar reg)
	{
		super("GroupSubscriptions");
		m_reg = reg;
	}

	GroupSubscription getGroup(ISubject groupSub)
	{
		if (DEBUG)
		{
			debug("[" + new java.util.Date(System.currentTimeMillis()) + "]" + " get " + groupSub);
		}
		GroupSubscription group = null;
		String groupName = getGroupNameFromSubject(groupSub);
		return getGroupByName(groupName);
	}

	GroupSubscription getGroupByName(String groupName)
	{
		if (DEBUG)
		{
			debug("[" + new java.util.Date(System.currentTimeMillis()) + "]" + " get " + groupName + " by name ");
		}
		GroupSubscription group = null;
		// The lock covers only the get, so a caller that must act atomically on the result needs
		// to hold m_groups itself.
		synchronized (m_groups)
		{
			group = (GroupSubscription) m_groups.get(groupName);
		}
		return group == null ? null : group;

	}

 	/**
 	 * Callers must hold the m_groups lock, because the lookup at the next steps and the put below
 	 * form a check-then-insert. An existing group reuses its context; a new group gets its context
 	 * first, and a null context aborts before anything is registered.
 	 */
 	private GroupSubscription lookupGroup(BrokerSubscription bs) throws EInvalidSubjectSyntax
	{
	
		ISubject groupSubject = bs.getSubject();

		if (DEBUG)
		{
			debug("[" + new java.util.Date(System.currentTimeMillis()) + "]" + " addGroup: " + groupSubject);
		}
		GroupSubscription group = null;
		String groupName = getGroupNameFromSubject(groupSubject);
		group = getGroupByName(groupName);
		GroupSubscriptionClientContext  groupcc = null;
		if(group == null)
		{
			groupcc = createSubscriptionGroupCC(groupName);
			if(groupcc == null)
				throw new EAssertFailure("Internal failure initializing GroupSubscription.");
			try
			{
				// The new context stays locked while group and context are linked and published;
				// unlock is in finally, so a failing constructor does not leave it locked.
				groupcc.lock();
				if (groupSubject.isMultiSubject())
					group = new GroupMultiTopicSubscription(groupSubject, m_reg);
				else
					group = new GroupSubscription(groupSubject, m_reg);
				
				group.setGroupCC(groupcc);
				groupcc.setGroup(group);
				m_reg.getSubjectSpace().put(groupSubject, group);
				// The map key comes from the group here, while lookups use
				// getGroupNameFromSubject; the two must agree or getGroupByName will miss the
				// group.
				m_groups.put(group.getGroupName(), group);
			}
			finally
			{
				groupcc.unlock();
			}
		}
		else
		{
			groupcc = group.getGroupCC();
		}
    	// Runs for new and existing groups alike, so every non-interbroker subscriber's client
    	// points at the shared group context.
    	if(!bs.getClient().isInterbroker())
    		bs.getClient().setGroupSubscriptionCC(groupcc);
		return group;
	}

	/**
	 * The removed group may be null when the name is absent; it is still handed to
	 * removeSubjectObject with the given subject.
	 */
	void removeGroup(ISubject groupSub)
	{
		
		if (DEBUG)
		{
			debug("[" + new java.util.Date(System.currentTimeMillis()) + "]" + " removeGroup: " + groupSub);
		}
		synchronized (m_groups)
		{
			String groupName = getGroupNameFromSubject(groupSub);
			GroupSubscription group = (GroupSubscription) m_groups.remove(groupName);
			if (DEBUG)
			{
				debug("[" + new java.util.Date(System.currentTimeMillis()) + "]"
						+ " removeSubscription --> empty group --> remove the Group Sub.");
			}
			m_reg.getSubjectSpace().removeSubjectObject(groupSub, group);
		}
	}

	void addGroupSubscription(BrokerSubscription bs) throws EInvalidSubjectSyntax, ParseException

	{
		// A non-group subject is rejected before any lock is taken or context created.
		if (!bs.getSubject().hasGroup())
			throw new EInvalidSubjectSyntax("The subject " + bs.getSubject() + " is not a valid group topic");
		synchronized (m_groups)
		{
			GroupSubscription gs = null;
			gs = lookupGroup(bs);
			gs.addSubscription(bs);
			GroupSubscriptionClientContext  groupcc = gs.getGroupCC();
			if (groupcc != null)
			{
				try
				{
					// An interrupt while re-checking state only restores the thread's interrupt
					// flag; the subscription stays added.
					groupcc.checkState();
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	void groupSubjectModified(ISubject oldSubject, BrokerSubscription bs, ISubject added, ISubject removed)
			throws EInvalidSubjectSyntax
	{
		// Resolved through the old subject, since the group is still stored under the key derived
		// from it.
		GroupSubscription gs = getGroup(oldSubject);
		if (gs != null)
			gs.subjectModified(added, removed);
	}

	void removeSubscription(BrokerSubscription bs)
	{
		if (DEBUG)
		{
			debug("[" + new java.util.Date(System.currentTimeMillis()) + "]" + " removeSubscription: " + bs);
		}

		synchronized (m_groups)
		{
			ISubject groupSub = bs.getSubject();
			GroupSubscription gs = getGroup(groupSub);
			if (gs != null)
			{
				gs.removeSubscription(bs); //detach from this group subscription
				if (gs.isEmpty())
				{
					// The group leaves the map and subject space before its context is shut down,
					// so new lookups cannot reach a dying context.
					removeGroup(groupSub);
					GroupSubscriptionClientContext groupcc = gs.getGroupCC();
					if (groupcc != null)
					{
						boolean cclocked = false;
						try
						{
							// A normal return leaves the context locked, which cclocked records so
							// that finally unlocks it only then. If the wait is interrupted, the
							// context is neither terminated nor detached from the group.
							groupcc.waitForGroupCCUnfreeze(false);
							cclocked = true;
							removeSubscriptionGroupCC(groupcc);
							gs.setGroupCC(null);
						}
						catch (InterruptedException iex)
						{
							Thread.currentThread().interrupt();
						}
						finally
						{
							if (cclocked)
								groupcc.unlockGroupCC();

						}
					}
				}
				else
				{
					// Remaining members are told about the change through the context instead of
					// tearing it down.
					GroupSubscriptionClientContext  groupcc = gs.getGroupCC(); 
					if (groupcc != null)
					{
						groupcc.notifyGroup();
					}
				}
				gs = null;
			}
	
		}
	}

	static public class GSLookupResult
	{
		// list of matching group subscriptions
		public FastVector m_matches = null;
		public boolean m_isBatchable = false;
		public boolean m_isBatchAtomic = false;
	}

	/**
	 * A non-null vector must hold an Integer hop count at index 0; null gives 0.
	 */
	static int lookUpHops(FastVector groups)
	{
		if (groups == null) return 0;
		return ((Integer) groups.m_data[0]).intValue();
	}

	/**
	 * Target names with no registered group are skipped. Both flags start true and are ANDed over
	 * matched groups only, so with no matches the result is empty yet batchable and atomic.
	 * Example: A is batchable and atomic, B is batchable but not atomic, giving batchable true and
	 * atomic false.
	 */
	GSLookupResult lookUpSubscribers(LBSTrackingInfo groups, boolean batchAtomicIfNonDurable )
	{
		FastVector matches = new FastVector();
		int hops = groups.getHopCount();
		boolean isBatchable = true;
		boolean isBatchAtomic = true;  //only validate for the target  groups
		for (int i = 0; i < groups.getTargetCount(); i++)
		{
			String groupname = (String) groups.getTargetGroups().m_data[i];
			GroupSubscription gs = getGroupByName(groupname);
			if (gs != null)
			{
				matches.addElement(gs);
				if (DEBUG)
				{
					debug("[" + new java.util.Date(System.currentTimeMillis()) + "]"
							+ " lookUpSubscribers: selecting " + gs + " from " + groupname);
				}
				if (!gs.isBatchable())
					isBatchable = false;
				if(!gs.isBatchAtomic(batchAtomicIfNonDurable ))
					isBatchAtomic = false;
			}
		}
		GSLookupResult result =  new GSLookupResult();
		result.m_matches= matches;
		result.m_isBatchable= isBatchable;
		result.m_isBatchAtomic= isBatchAtomic;
		return result;
	}

	Collection getGroupSubscriptions()
	{
		// Returns the HashMap's live values view without taking the lock, so iterating while
		// another thread adds or removes groups can fail.
		return m_groups.values();
	}

	private String getGroupNameFromSubject(ISubject subject)
	{
		  String key =null;
		  // Multi-subject groups are keyed by their group name wrapped with the group prefix;
		  // others by the full subject string.
		  if (subject.isMultiSubject())   
			  key=SubjectUtil.wrapSubjectGroupPrefix(subject.getGroupName());
		else
			key =subject.getSubjectString();
		return key;
	}

	private GroupSubscriptionClientContext createSubscriptionGroupCC(String groupName) throws EInvalidSubjectSyntax
	{
		// The client id is derived from the group name and the "$GROUPSUBSCRIPTION$" marker, which
		// also serves as the security context's second identity field, with the group name as
		// principal.
		long groupClientID = AddrUtil.stringToClientId(groupName, "$GROUPSUBSCRIPTION$");
		GroupSubscriptionClientContext groupCC = null;
		try
		{
			Username principal = new Username(groupName);
			ClientSecurityContext csc = new ClientSecurityContext(principal, groupName, "$GROUPSUBSCRIPTION$",
					groupClientID, false, false, null, null, -1L);
			AgentConnection	dummyConnection = createDummyConnection();
			dummyConnection.connectSuccess(0, csc, groupClientID);
			long ccid = m_reg.connect(groupClientID, dummyConnection, csc,false, (short)-1);
			// The cast relies on the registrar having created a GroupSubscriptionClientContext for
			// this connection.
			groupCC=(GroupSubscriptionClientContext)m_reg.getClient(ccid);
			return groupCC;
		}
		catch (EUserAlreadyConnected ex)
		{
			// Every connect failure is rethrown as EInvalidSubjectSyntax, keeping the original
			// exception's name and message in the text.
			throw new EInvalidSubjectSyntax("EUserAlreadyConnected error creating group for " + groupName + ":"
					+ ex.getMessage());
		}
		catch (EConnectionLimitExceeded ex)
		{
			throw new EInvalidSubjectSyntax("EConnectionLimitExceeded error creating group for " + groupName + ":"
					+ ex.getMessage());
		}
		catch (EConnectFailure ex)
		{
			throw new EInvalidSubjectSyntax("EConnectFailure error creating group for " + groupName + ":"
					+ ex.getMessage());
		}
		catch (InterruptedException ex)
		{
			throw new EInvalidSubjectSyntax("InterruptedException error creating group for " + groupName + ":"
					+ ex.getMessage());
		}
		catch (EClientNotRegistered ex)
		{
			throw new EInvalidSubjectSyntax("EClientNotRegistered error creating group for " + groupName + ":"
					+ ex.getMessage());
		}
	}


	private void removeSubscriptionGroupCC(GroupSubscriptionClientContext groupcc ) throws InterruptedException
	{
		if(groupcc==null)
			return;
		
		long groupccid = groupcc.getId();
		// Delivery stops first and in-flight publish dispatches drain before the client is
		// terminated.
		groupcc.stopDelivery();
		groupcc.waitForPubDispatches();
		m_reg.terminateClient(groupccid);
	}


    
    private final AgentConnection  createDummyConnection() throws EConnectFailure
    {
        try
        {
        	PipeSocket socket = new PipeSocket();
            // The connection rides an in-memory PipeSocket with a random socket id instead of a
            // network socket.
            AgentConnection agentConn = new GroupSubscriptionDummyConnection(socket,ProgressSecureRandom.theSecureRandom().nextLong());
                       
            return agentConn;
        } 
        catch (IOException e)
        {
            // The IOException is logged and turned into EConnectFailure, which
            // createSubscriptionGroupCC converts again.
            BrokerComponent.getComponentContext().logMessage(e,2);
            throw new EConnectFailure( -1, e.getMessage());
        }
    }
 
    /**
     * Reports itself as non-admin and non-fault-tolerant and exposes no sender or listener, since
     * no remote peer exists.
     */
    class GroupSubscriptionDummyConnection extends AgentConnection
    {
    	public GroupSubscriptionDummyConnection( ISocket socket, long socketId )throws IOException
    	{
            super( socket,socketId,false);
    	}

        @Override
        boolean isAdminConnection()
        {
                return false;
        }


		@Override
		public AgentSender getAgentSender()
		{
			return null;  
		}
		@Override
		public AgentListener getAgentListener()
		{
			return null;
		}
		@Override
		public Sender getSender()
		{
			return null;
		}
		@Override
		public Listener getListener()
		{
			return null;
		}
	
		@Override
		public boolean getFaultTolerant()
		{
			return false;
		}
		
    }

    public void recoveryComplete()
    {
    	FastVector groupSubCCs;
        int i;
        synchronized (m_groups)
        {   
            // Contexts are copied under the lock and called outside it, so their possibly slow
            // recovery work does not block subscription changes.
            groupSubCCs = new FastVector(m_groups.size());
            Iterator subs = m_groups.values().iterator();
            while(subs.hasNext())
            	groupSubCCs.addElement(((GroupSubscription)subs.next()).getGroupCC());
        }
        // call recoveryComplete (outside of lock)
        for(i=0; i<groupSubCCs.size(); i++)
        {
        	GroupSubscriptionClientContext  gscc = (GroupSubscriptionClientContext) groupSubCCs.m_data[i];
            if(gscc != null)
            	gscc.recoveryComplete();
        }
    }
 
    public static final boolean isLBSWrappedMessage(IMgram m)
    {
        // Null or any type other than 25 gives false; otherwise only operation types 13 and 14
        // count.
        if (m == null || m.getType() != 25)
            return false;

        if (m.getOperationHandle().getOperationType() != 14 &&
        	m.getOperationHandle().getOperationType() != 13  )
            return false;
        else
            return true;
    }
 
    public void writeSyncRecords() throws ECannotFlushEvents
    {
    	FastVector groupSubCCs;
        int i;
        synchronized (m_groups)
        {   
            groupSubCCs = new FastVector(m_groups.size());
            Iterator subs = m_groups.values().iterator();
            while(subs.hasNext())
            	groupSubCCs.addElement(((GroupSubscription)subs.next()).getGroupCC());
        }
        // call writeSyncRecords (outside of lock)
        for(i=0; i<groupSubCCs.size(); i++)
        {
        	// An ECannotFlushEvents from one context ends the loop, so later contexts write no
        	// sync records.
        	GroupSubscriptionClientContext  gscc = (GroupSubscriptionClientContext) groupSubCCs.m_data[i];
            if(gscc != null)
            	gscc.writeSyncRecords();
        }
    }

   
}
