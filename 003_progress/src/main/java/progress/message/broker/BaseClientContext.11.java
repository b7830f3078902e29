package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import progress.message.broker.fc.CCFlowControlTracker;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.util.IndexedList;
import progress.message.util.server.EpochClock;
import progress.message.util.server.LongHolder;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.IFlowControllableOutputQueue;
import progress.message.zclient.IPTPFlowControlHandler;
import progress.message.zclient.Label;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.xonce.MgramTrace;

/**
 * <CODE>BaseClientContext</CODE> is a base class for ClientContext which implements the IClientContext interface
 * and extends the DebugObject class.  It is a repository of per-client information.
 */
public class BaseClientContext extends DebugObject implements IClientContext
{
    // A reference back to the agent's client.
    IClientContext m_delegator;

    // The handle for the client's connection to the broker.
    AgentConnection m_connection;

    // A reference to the manager that handles the outgoing messages and the output queue for this client context.
    protected ClientContextMgramQueue m_outQueue;

    // The agent registrar.
    protected static AgentRegistrar s_reg;

    // Used for pub/sub clients, and publishing agents.
    protected IFlowController m_flowController = null;

    // Publish Limiter
    protected PublishLimiter m_pubLimiter = null;

    // Number of messages still to be added to the offloadedqueue
    protected int m_msgsToBeAddedToOffloadedQueue;

    // A unique client identifier.
    long m_id;

    // Holds onto the client's credentials.
    protected ClientSecurityContext m_secctx;

    // Indicates that the client object maps to a broker running in another process.
    boolean m_isRemoteBroker;

    boolean m_isJMSSession = false;
    boolean m_isJMSConnection = false;
    boolean m_isJMSQueueReceiver = false;
    boolean m_isJMSQueueBrowser = false;
    boolean m_isJMSTopicCC = false;
    boolean m_isJMSTopic = false;

    private final long m_creationTime = System.currentTimeMillis();
    private long m_lastStateChangeTime = -1;

    /**
     * Holds onto the agent's subscriptions.
     */
    private SubscriptionsTable m_subscriptions;

    /**
     * Records the client ack mode.
     */
    private volatile short m_ackMode = -1;

    /**
     * The group subscription this client context is a member of, or null.
     */
    private GroupSubscriptionClientContext m_groupSubCC = null;

    private IPTPFlowControlHandler m_ptpFlowControlHandler = null;

    private CCFlowControlTracker m_CCFlowControlTracker;

    protected final Object m_syncObj;

    /**
     * Saves a message, or hands it to the group subscription it belongs to.
     *
     * @param m     The message to save.
     */
    private void saveMgram(IMgram m, boolean jms_redelivery, boolean inDoubt, boolean groupTxnParticipant)
    {
        // An in-doubt exactly-once group send takes precedence over every other route. The save is
        // completed here first, and then the message goes back to the group context that allocated
        // it.
        ClientContextMgramQueue.InDoubtXOGroupSend idgs = m_outQueue.getInDoubtXOGroupSend(m.getGuarenteedTrackingNum());
        if (idgs != null)
        {
            msgSaveDone(m, true);
            idgs.groupcc.saveInDoubtXOGroupMessage(m, m_delegator, jms_redelivery, inDoubt);
        }
        else if (m.getBrokerHandle().getGroupSubscriptionCC() != -1)
        {
            //
            // Message was already placed in the group's pending list by the original number
            // of subscribers.
            //
            try
            {
                // A group subscription id other than -1 means the group already holds this message
                // in its pending list. If that group is no longer registered, the message is
                // neither saved nor forwarded.
                IClientContext cc = s_reg.getClient(m.getBrokerHandle().getGroupSubscriptionCC());
                if (cc.isGroupSubscription())
                    ((GroupSubscriptionClientContext)cc).
                        processGroupMemberMgram(m, null, m_delegator, jms_redelivery, inDoubt, true);
            }
            catch (EClientNotRegistered ecnr) {
                // group cc should be registered
            }
        }
        else if (m_delegator.isGroupSubscriptionMember())
        {
            // For a member taking part in a group transaction, the tracking number is recorded as
            // pending and the message is marked pending in the group's queue, instead of being
            // handed to the group now.
            if(groupTxnParticipant)
            {
                m_delegator.getGuarDoubtManager().addPendingGroupTxnMessage(m.getGuarenteedTrackingNum());
                try {
                    // A duplicate key is expected when the same guaranteed message is saved again
                    // after a reconnect, so it is ignored.
                    m_groupSubCC.getOutQueue().setGuarMsgPending(m);
                } catch (EDuplicateKey e) { 
                    // Ignore, can occur when a duplicate message is being saved when a group txn 
                    // subscriber reconnects before a guaranteed dup message is rechecked for a 
                    // durable subscriber       
                }                                
            }
            else
            {
                // Outside a group transaction, the member stops tracking the message as in doubt
                // before the group takes it over.
                m_delegator.getGuarDoubtManager().removeMessageInDoubt(m.getGuarenteedTrackingNum());
                m_groupSubCC.processGroupMemberMgram(m, null, m_delegator, jms_redelivery, inDoubt, true);
            }
        }
        else if (! m.getBrokerHandle().isFromDB())
            s_reg.getMsgSaver().save(m, m_delegator, jms_redelivery, inDoubt, true);
        else
            msgSaveDone(m, true);
    }

    /**
     * Membership is defined only by a group context having been set. saveMgram and
     * getSubjectFilterId both depend on it.
     */
    public boolean isGroupSubscriptionMember()
    {
        return (m_groupSubCC != null);
    }

    /**
     * Returns true if it is the group subscription tracker.
     */
    public boolean isGroupSubscription()
    {
        return false;
    }

    public void setGroupSubscriptionCC(GroupSubscriptionClientContext cc)
    {
        m_groupSubCC = cc;
    }

    public GroupSubscriptionClientContext getGroupSubscriptionCC()
    {
        return m_groupSubCC;
    }

    /**
     * This is effective only on the group subscription client contexts.
     */
    public void processGroupMemberMgram(IMgram msg, PublishLimiter pubLimiter, IClientContext cc, boolean jms_redelivery, boolean inDoubt, boolean postpone)
    {
        /* Do nothing */
    }

    /**
     * Returns a tracker to handle subscriptions to durable topic subscribers.
     * Returns null if the CC is not a the durable client context.
     */
    public DurableCCTracker getDurableCCTracker()
    {
        return null;
    }

    /**
     * Returns the point-to-point flow control handler, created on first use
     * once a connection exists; null while there is no connection.
     */
    public final IPTPFlowControlHandler getPTPFlowControlHandler()
    {
        // Returns null until a connection exists. Creation is checked again under m_syncObj so
        // that only one handler is built.
        if (m_ptpFlowControlHandler == null)
        {
            synchronized(m_syncObj)
            {
                if (m_ptpFlowControlHandler == null && m_connection != null)
                    m_ptpFlowControlHandler =
                        SessionConfig.createPTPFlowControlHandler((IClientContext)m_delegator);
            }
        }
        return m_ptpFlowControlHandler;
    }

    public final IFlowControllableOutputQueue getFlowControllableOutputQueue()
    {
        return m_outQueue.m_senderQueue;
    }

    public final byte getPeerSessionVer()
    {
        return m_delegator.getClientSessionVer();
    }

    public final void notifyPTPResumed(String destination)
    {
        if (m_CCFlowControlTracker != null)
            m_CCFlowControlTracker.checkQueueResumed(destination);
    }

    protected final void setupPTPFlowController()
    {
        // The previous controller is disconnected before it is replaced, so it does not stay
        // attached to the flow control manager.
        if (m_flowController!=null)
            m_flowController.disconnect();
        // Only connected peers whose session version is below 28 get the older controller. A
        // context without a connection always gets the newer one.
        if (m_connection == null || getClientSessionVer() >= 28)
            m_flowController = new FlowControllerP28(s_reg.getFlowControlManager(), (IClientContext)m_delegator);
        else // old version
            m_flowController = new FlowControllerP27(s_reg.getFlowControlManager(), (IClientContext)m_delegator);
    }

    /**
     * Returns the an id to use for subject filtering.  It is
     * the correct id to use with QSM.
     */
    public long getSubjectFilterId()
    {
        // Group members filter under the group's id, so the whole group is matched as one
        // subscriber.
        if (m_groupSubCC != null)
            return m_groupSubCC.getId();

        return m_id;
    }

    /**
     * Checks each restored Mgram for validity before delivery or
     * redelivery to a consumer.
     * return true if valid false if not.
     */
    public boolean recheckRestoredMgram(IMgram m)
    {
        // A message is expired when its TTE is at or before the current epoch time. A guaranteed
        // message is acknowledged before being rejected so that it stops being tracked.
        if ((m.isTTE()) && (m.getTTE() <= EpochClock.getTime()))
        {
            if(m.isGuarenteed())
                m_delegator.handleNormalAck(m.getGuarenteedTrackingNum(),
                          false, null,  m);
            return false;
        }

        // The ACL check at restore runs only when all three security flags are on. A denied
        // guaranteed message is acknowledged, the same as an expired one.
        if (Config.ENABLE_SECURITY &&
                Config.ENABLE_ACCESS_MEDIATION &&
                Config.ENABLE_ACL_CHECK_AT_RESTORE &&
                !Authorize.checkPermission(m_delegator.getPrincipal(), m.getSubject(),
                                           2))
            {
                if(m.isGuarenteed())
                    m_delegator.handleNormalAck(m.getGuarenteedTrackingNum(),
                                                false, null, m);
                return false;
            }

        return true;
    }

    /**
     * Wait for removal from the proxy collection.
     */
    public boolean waitForRegistryUpdate() throws InterruptedException
    {
        return false;
    }

    /**
     * Start an update that requires opening a new version of the registry.
     */
    public boolean beginRegistryUpdate()
    {
        return true;
    }

    /**
     * End update.
     */
    public void endRegistryUpdate()
    {
    }

    public long getCreationTime()
    {
        return m_creationTime;
    }

    public long getLastStateChangeTime()
    {
        return m_lastStateChangeTime;
    }

    public void appendConnectionMemberProperties(Map properties)
    {
        // Connection Type
        if (m_isJMSConnection || m_delegator.isInterbroker() || m_isRemoteBroker)
        {
            // Connection-specific properties
            if (m_connection!=null)
                m_connection.appendConnectionMemberProperties(properties);

            String appid = (m_secctx == null) ? null : m_secctx.getAppid();
            // The more specific JNDI and JMX prefixes are tested first. Any other appid under this
            // prefix counts as a container.
            if ((appid != null) && (appid.startsWith("SonicMQ/mf/")))
            {
                String type;
                if (appid.startsWith("SonicMQ/mf/JNDICLIENT/"))
                    type = "JNDI";
                else if (appid.startsWith("SonicMQ/mf/JMXCLIENT/"))
                    type = "Management Client";
                else    // sonicmf container
                    type = "Management Container";
                properties.put("ConnectionType", type);
            }
        }

        // JMS Connection Session-specific properties
        if (m_isJMSSession)
        {
            String ackmode = null;
            // Only values 2 to 6 map to a name. The initial -1, or any other value, leaves
            // AcknowledgeMode unset.
            switch (m_ackMode)
            {
                case 2:
                    ackmode = "AUTO_ACKNOWLEDGE";
                    break;
                case 3:
                    ackmode = "DUPS_OK_ACKNOWLEDGE";
                    break;
                case 4:
                    ackmode = "CLIENT_ACKNOWLEDGE";
                    break;
                case 5:
                    ackmode = "SINGLE_MESSAGE_ACKNOWLEDGE";
                    break;
                case 6:
                    ackmode = "TRANSACTED";
                    break;
            }
            if (ackmode != null)
                properties.put("AcknowledgeMode", ackmode);
        }
        // m_subscriptions is used without a null check, so it must be set before properties are
        // requested.
        BrokerSubscription sub = m_subscriptions.getUserSubscription();
        if (sub != null)
        {
            // Selector, SelectorAtBroker
            if (m_isJMSTopic || m_isJMSTopicCC || m_isJMSQueueReceiver || m_isJMSQueueBrowser || m_delegator.isDurable())
            {
                String selector = sub.getSelectorString();
                if ((selector != null) && (selector.length() > 0))
                {
                    properties.put("Selector", selector);
                    properties.put("SelectorAtBroker",
                                   Boolean.toString(sub.getSelectorAtBroker()));
                }
                if (sub.getDurableStrictMessageOrder())
                    properties.put("DurableMessageOrder",
                                   Boolean.toString(true));
            }
            if (m_isJMSTopic || m_isJMSTopicCC || m_delegator.isDurable())
            {
                properties.put("FlowToDiskEnabled", Boolean.toString(useFlowToDisk()));
                // "Offloading" is reported if messages are still waiting to be offloaded, or if
                // either this context's offloaded queue or its group's is non-empty.
                if (m_msgsToBeAddedToOffloadedQueue > 0 ||
                    (m_outQueue != null &&
                     !m_outQueue.getOffloadedPubSubQueue().isEmpty()) ||
                    (m_groupSubCC != null &&
                     m_groupSubCC.getOutQueue() != null &&
                     !m_groupSubCC.getOutQueue().getOffloadedPubSubQueue().isEmpty()))
                    properties.put("FlowToDiskStatus",
                                   "Offloading");
            }
        }

        // Message counts
        if (getOutQueue() != null)
        {
            long[] countSize;
            // Element 0 is a message count and element 1 is a total size.
            countSize = getOutQueue().getCountSizeOutgoingMsgs(true, true);
            if (countSize[0] > 0)
                properties.put("MessagesOutgoingCount",
                               Long.toString(countSize[0]));
            if (countSize[1] > 0)
                properties.put("MessagesOutgoingSize",
                               Long.toString(countSize[1]));

            // Pending figures add guaranteed and queue messages together. For example, 3
            // guaranteed messages of 1200 bytes and 2 queue messages of 800 bytes give a count of
            // 5 and a size of 2000.
            long pendingCount = 0;
            long pendingSize = 0;
            countSize = getOutQueue().getCountSizePendingGuars(true, true);
            pendingCount += countSize[0];
            pendingSize += countSize[1];
            countSize = getOutQueue().getCountSizePendingQMsgs();
            pendingCount += countSize[0];
            pendingSize += countSize[1];
            if (pendingCount > 0)
                properties.put("MessagesPendingCount",
                               Long.toString(pendingCount));
            if (pendingSize > 0)
                properties.put("MessagesPendingSize",
                               Long.toString(pendingSize));

            int minDequeuePriority = getOutQueue().getMinDequeuePriority();
            if (minDequeuePriority > 0)
                properties.put("FlowControlByPeerMinPriority",
                               Integer.toString(minDequeuePriority));

            Set blockedSenders;
            synchronized(m_syncObj)
            {
                // The blocked-sender set is fetched under m_syncObj.
                blockedSenders = getOutQueue().getBlockedSenders();
            }
            if (blockedSenders.size() > 0)
            {
                // Put into string
                StringBuffer blockedSendersStringBuf = new StringBuffer();
                // Ids are separated by ", ". A null entry still gets a separator, so the senders
                // 4, null and 7 give "4, , 7".
                boolean first = true;
                for (Iterator iter = blockedSenders.iterator(); iter.hasNext(); )
                {
                    if (first)
                        first = false;
                    else
                        blockedSendersStringBuf.append(", ");
                    IClientContext blockedSender = (IClientContext)iter.next();
                    if (blockedSender != null)
                        blockedSendersStringBuf.append(blockedSender.getId());
                }
                properties.put("FlowControlBlockedSenderRefs",
                               blockedSendersStringBuf.toString());
            }
        }

        if (m_pubLimiter != null)
        {
            int minPubPriority = m_pubLimiter.getMinPublishPriority();
            if (minPubPriority > 0)
                properties.put("FlowControlMinPublishPriority",
                               Integer.toString(minPubPriority));

            ArrayList blockingSubs = m_pubLimiter.getBlockingSubscribers();
            if (blockingSubs.size() > 0)
            {
                // Put into string
                StringBuffer blockingSubsStringBuf = new StringBuffer();
                for (int i = 0; i < blockingSubs.size(); i++)
                {
                    if (i > 0)
                        blockingSubsStringBuf.append(", ");
                    IClientContext blockingSub =
                        (IClientContext)blockingSubs.get(i);
                    if (blockingSub != null)
                        blockingSubsStringBuf.append(blockingSub.getId());
                }
                properties.put("FlowControlBlockingConsumerRefs",
                               blockingSubsStringBuf.toString());
            }
        }

        if (m_flowController != null)
        {
            String blockedDestinations = m_flowController.getBlockedDestinationsAsString();
            if (blockedDestinations != null)
                properties.put("FlowControlBlockingDestinations",
                               blockedDestinations);
        }
    }

    public CCFlowControlTracker getCCFlowControlTracker()
    {
        return m_CCFlowControlTracker;

    }

    public void setCCFlowControlTracker(CCFlowControlTracker ccfct)
    {
        m_CCFlowControlTracker = ccfct;
    }

    /**
     * Layout: element 0 is a LongHolder with 1 plus the number of calls. Each distinct failure
     * then takes four entries: publisher text, stack trace, error text and its own LongHolder
     * count.
     */
    private ArrayList m_diagnostics = null;
    private void debugNegativeDispatchCount(int origCount, int dispatchIncrement,
                                            IClientContext publisher, IMgram m)
    {
        String errorInfo = "; dispatchIncrement= " + dispatchIncrement;
        if (m != null)
        {
            errorInfo += " mtype= " + m.getType();
        }
        String pubInfo = (publisher == null)
            ? "" : publisher.getDelegator().toString();
        Throwable t = new EAssertFailure(m_delegator +
                                         ": Negative dispatch count! currentCount= "
                                         + origCount + errorInfo +
                                         " Thread: " +
                                         Thread.currentThread().getName());
        StackTraceElement[] st = t.getStackTrace();
        // The list is rebuilt when it is null or empty, so index 0 always holds the total.
        if ((m_diagnostics == null) || m_diagnostics.isEmpty())
        {
            m_diagnostics = new ArrayList();
            m_diagnostics.add(new LongHolder(1L));
        }

        boolean found = false;
        // Walk thru the stored diagnostics, adding to the count
        // for this particular diagnostic or adding a new diagnostic
        for (Iterator ii = m_diagnostics.listIterator(1);
             ii.hasNext() && !found;
             )
        {
            // A failure matches only when the publisher text, every stack frame and the error text
            // are all equal.
            boolean match = true;
            String obj = (String)ii.next();
            if (! obj.equals(pubInfo))
                match = false;
            StackTraceElement[] stes = (StackTraceElement[])ii.next();
            if (stes.length != st.length)
                match = false;
            if (match)
            {
                for (int i = 0; i < stes.length; i++)
                {
                    if (! stes[i].equals(st[i]))
                    {
                        match = false;
                        break;
                    }
                }
            }
            String s = (String)ii.next();
            if (match &&
                  (! s.equals(errorInfo)))
                match = false;
            LongHolder count = (LongHolder)ii.next();
            if (match)
            {
                count.set(count.get() + 1);
                found = true;
            }
        }
        LongHolder totalLH = (LongHolder)m_diagnostics.get(0);
        totalLH.set(totalLH.get() + 1);
        // New signatures are stored and logged in full only while the list has at most 21 entries,
        // which allows at most 6 signatures (1 + 4 × 6 = 25).
        if (!found && (m_diagnostics.size() <= 21))
        {
            m_diagnostics.add(pubInfo);
            m_diagnostics.add(st);
            m_diagnostics.add(errorInfo);
            m_diagnostics.add(new LongHolder(1L));
            t = new EAssertFailure(t.getMessage() +
                                   ((m != null)
                                    ? MgramTrace.diagnosticString(" ", null, m)
                                    : " Mgram Unavailable"));
            BrokerComponent.getComponentContext().
                logMessage(t, 2);
        }
        else
            if (((totalLH.get() - 1) % 100) == 0)
            {
                String s = t.getMessage() + " (" + (totalLH.get() - 1) +
                    ") previous occurrences";
                BrokerComponent.getComponentContext().
                    logMessage(s, 2);
            }
    }

    public int xOnceGroupSend(IMgram m,
                              PublishLimiter pubLimiter,
                              Label opts,
                              GroupMsgAllocationEvt xoGroupResult)
    {
        return sendInternal(m, opts, pubLimiter, false, xoGroupResult);
    }

    public void xOnceGroupSendRelease(GroupMsgAllocationEvt evt)
    {
        synchronized(m_syncObj)
        {
            // The agent sender is informed only when the release actually removed the message.
            if (m_outQueue.releaseXOnceGroupMessage(evt.getRecipientTracking()))
                informAgentSender();
            else if (DEBUG_UNEXPECTED)
                debug("Failed to release xonce to remote " + getAppid() + " - " + evt.getMessageTracking());
        }
    }

    public void addInDoubtXOGroupSend(GroupXOnceMsgAllocationTracker.GroupMsgAllocation gma,
                                      GroupSubscriptionClientContext gscc)
    {
        if (DEBUG)
            debug("Adding in doubt xo group send " + gscc.getAppid() + " - " + gma.msgTracking);

        synchronized(m_syncObj)
        {
            m_outQueue.addInDoubtXOGroupSend(gma, gscc);
        }
    }

    public ClientContextMgramQueue.InDoubtXOGroupSend removeInDoubtXOnceGroupSend(long tracking)
    {
        ClientContextMgramQueue.InDoubtXOGroupSend send = null;
        synchronized(m_syncObj)
        {
            send = m_outQueue.removeInDoubtXOGroupSend(tracking);
        }
        return send;
    }

    public void deallocateXOGroupSends(IndexedList xoGroupSends)
    {
        if (xoGroupSends != null && xoGroupSends.count() > 0)
        {
            GroupMsgAllocationEvt toUndo;
            GroupMsgDeallocationEvt evt;
            Enumeration deallocations = xoGroupSends.elements();
            while(deallocations.hasMoreElements())
            {
                toUndo = (GroupMsgAllocationEvt)deallocations.nextElement();

                // Check if the evt has been added to the queue.  If not, wait
                boolean interrupted = false;
                // This polls every 50 ms until the allocation is queued or flushed. An interrupt
                // does not end the wait. It is recorded and restored after the event is logged.
                while(! toUndo.isInQueue() && !toUndo.isFlushed())
                {
                    try
                    {
                        Thread.sleep(50);
                    }
                    catch(InterruptedException ie)
                    {
                        interrupted = true;
                    }
                }

                toUndo.getGroupCC().removeXOnceAllocation(toUndo.getMessageTracking());
                evt = new GroupMsgDeallocationEvt(m_delegator, toUndo.getGroupCC(), toUndo.getMessageTracking(), toUndo.getMessage());
                // The second argument is true only for the last event in the list.
                s_reg.getLogManager().addEvent(evt, !deallocations.hasMoreElements());

                if (interrupted)
                    Thread.currentThread().interrupt();
            }
        }
    }

    public void onInDoubtXOGroupSendsResolved()
    {
        IndexedList resolvedList = null;
        ClientContextMgramQueue.InDoubtXOGroupSend idgs;
        synchronized(m_syncObj)
        {
            // The resolved list is taken under the lock and then processed outside it.
            resolvedList = m_outQueue.resetInDoubtXOGroupSends();
        }

        if (resolvedList != null && resolvedList.count() > 0)
        {
            GroupMsgDeallocationEvt evt;
            IMgram m;

            Enumeration resolved = resolvedList.elements();
            while(resolved.hasMoreElements())
            {
                idgs = (ClientContextMgramQueue.InDoubtXOGroupSend)resolved.nextElement();
                m = idgs.groupcc.getPendingGuar(idgs.gma.msgTracking);
                // Marking the message as from the database makes the final branch of saveMgram
                // complete it without saving it again. A message that has already been delivered
                // and acknowledged is gone from the group, so m stays null.
                if (m != null) // If mgram has been deliver and ack'ed, it will no longer exist in the group.
                    m.getBrokerHandle().setFromDB(true);

                idgs.groupcc.removeXOnceAllocation(idgs.gma.msgTracking);
                evt = new GroupMsgDeallocationEvt(idgs, m_delegator, m);
                s_reg.getLogManager().addEvent(evt, !resolved.hasMoreElements());
            }
        }
    }
}
