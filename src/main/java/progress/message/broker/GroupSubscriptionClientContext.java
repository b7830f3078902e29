package progress.message.broker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import progress.message.msg.IMgram;
import progress.message.zclient.Label;

/**
 * The client context of a group (load balanced) subscription. It wraps the group's own client
 * context: a message for the group is handed to one member chosen by the group's subscription
 * (GroupSubscription.selectBrokerSubscription); a message no member can take stays in the
 * group's pending list until a member is able to take it.
 */
public class GroupSubscriptionClientContext extends BaseClientContextWrapper
{
    /** When set, a group message received from another broker is not passed on to a further broker. */
    public static boolean s_limitClusterHops = false;

    private GroupSubscription m_group;
    private GroupXOnceMsgAllocationTracker m_allocationTracker;

    /** Messages held by the group itself, by guaranteed tracking number, in arrival order. */
    private final LinkedHashMap m_pending = new LinkedHashMap();

    /** Messages allocated to a member and not yet acknowledged: tracking number to {member, message}. */
    private final HashMap m_allocated = new HashMap();

    /** Members recovered with in-doubt exactly-once allocations; the group holds its messages while any is left. */
    private final HashSet m_inDoubtMembers = new HashSet();

    /**
     * This monitor guards m_freezeCount; threads waiting in waitForGroupCCUnfreeze wait on it.
     */
    private final Object m_groupWait = new Object();
    private final Object m_restoreWait = new Object();
    private int m_freezeCount = 0;
    private long m_durablePending = 0;
    /**
     * Keeps redeliverPending from running twice at once; a nested or concurrent call returns at
     * once rather than taking the same messages again.
     */
    private boolean m_redelivering = false;
    private final Label m_deliveryLabel;

    GroupSubscriptionClientContext(IClientContext delegate, IClientContextWrapper delegator)
    {
        super(delegate, delegator);
        debugName("GroupSubscriptionClientContext");
        m_deliveryLabel = new Label();
        m_deliveryLabel.setGuaranteed(true);
    }

    public boolean isGroupSubscription()
    {
        return true;
    }

    public void setGroup(GroupSubscription group)
    {
        m_group = group;
    }

    public GroupSubscription getGroup()
    {
        return m_group;
    }

    /** The label a message delivered through the group is matched with when no member subscription is known. */
    public Label getGroupDeliveryLabel()
    {
        return m_deliveryLabel;
    }

    public synchronized void setGroupAllocationTracker(GroupXOnceMsgAllocationTracker tracker)
    {
        m_allocationTracker = tracker;
        Iterator it = tracker.getAllocations().iterator();
        while (it.hasNext())
        {
            GroupXOnceMsgAllocationTracker.GroupMsgAllocation a = (GroupXOnceMsgAllocationTracker.GroupMsgAllocation) it.next();
            // Replicate-only allocations do not hold the group back; only the others mark their
            // member as in doubt.
            if (!a.replicateOnly)
                m_inDoubtMembers.add(Long.valueOf(a.recipientId));
        }
    }

    private synchronized GroupXOnceMsgAllocationTracker getTracker()
    {
        // Created lazily and keyed by the group's own client id.
        if (m_allocationTracker == null)
            m_allocationTracker = new GroupXOnceMsgAllocationTracker(getId());
        return m_allocationTracker;
    }

    public synchronized boolean hasRecoveredInDoubtMembers()
    {
        return !m_inDoubtMembers.isEmpty();
    }

    public void removeXOnceAllocation(long msgTracking)
    {
        // The tracker has its own lock and is updated before this object's lock is taken, so the
        // two locks are never held together here.
        getTracker().removeXOnceAllocation(msgTracking);
        synchronized (this)
        {
            m_allocated.remove(Long.valueOf(msgTracking));
        }
    }

    /**
     * Waits until no thread holds the group frozen, then locks the group context; the caller
     * unlocks it with unlockGroupCC.
     */
    public void waitForGroupCCUnfreeze(boolean freeze) throws InterruptedException
    {
        // The freeze count is waited out under m_groupWait, and lock() is taken only after leaving
        // it. A thread blocked in lock() therefore never holds the monitor that unlockGroupCC
        // needs in order to notify. With freeze false the call only waits.
        synchronized (m_groupWait)
        {
            while (m_freezeCount > 0)
                m_groupWait.wait();
            if (freeze)
                m_freezeCount++;
        }
        lock();
    }

    public void unlockGroupCC()
    {
        // The group is unlocked before the count drops. The count never goes below zero, and every
        // waiter wakes to check it again.
        unlock();
        synchronized (m_groupWait)
        {
            if (m_freezeCount > 0)
                m_freezeCount--;
            m_groupWait.notifyAll();
        }
    }

    /** A member changed state (it left, or it can take messages again): pending messages are offered anew. */
    public void notifyGroup()
    {
        synchronized (m_groupWait)
        {
            m_groupWait.notifyAll();
        }
        redeliverPending();
    }

    /** A member acknowledged a group message: threads restoring messages for the group go on. */
    public void notifyGroupRestoreThreads()
    {
        synchronized (m_restoreWait)
        {
            m_restoreWait.notifyAll();
        }
        redeliverPending();
    }

    /** Counts a group message given to (add) or taken back from a durable member. */
    public synchronized void adjustDurableCCTracker(IMgram m, boolean add)
    {
        if (add)
            m_durablePending++;
        else if (m_durablePending > 0)
            m_durablePending--;
    }

    /**
     * Hands a message for the group to one member. The member is chosen by the group
     * subscription; when there is none, or it cannot take the message, the group keeps it.
     */
    public void processGroupMemberMgram(IMgram msg, PublishLimiter pubLimiter, IClientContext cc,
                                        boolean jms_redelivery, boolean inDoubt, boolean postpone)
    {
        GroupSubscription group = m_group;
        // While any recovered member is still in doubt, no member is chosen and every message
        // stays with the group.
        BrokerSubscription bs = (group == null || hasRecoveredInDoubtMembers()) ? null
            : group.selectBrokerSubscription(msg, null, null);
        if (bs == null || bs.getClient() == null)
        {
            doGroupMessageSave(msg, pubLimiter, jms_redelivery, inDoubt, postpone);
            return;
        }
        IClientContext member = bs.getClient();
        long tracking = msg.getGuarenteedTrackingNum();
        if (msg.isGuarenteed())
        {
            // The message is registered on the member's out queue and moved from pending to
            // allocated before the send. An acknowledgement or disconnect that arrives during the
            // send then finds the allocation.
            member.getOutQueue().addGroupSubGuarPending(msg, this);
            synchronized (this)
            {
                m_pending.remove(Long.valueOf(tracking));
                m_allocated.put(Long.valueOf(tracking), new Object[] { member, msg });
            }
        }
        int ret = member.send(msg, bs.getMsgDeliveryLabel(msg), pubLimiter);
        // Only guaranteed messages are taken back when the send returns 1; others are not kept by
        // the group.
        if (ret == 1 && msg.isGuarenteed())
        {
            // the member could not take it (it is disconnecting): the group keeps it
            member.getOutQueue().removeGroupSubGuarPending(tracking);
            synchronized (this)
            {
                m_allocated.remove(Long.valueOf(tracking));
            }
            doGroupMessageSave(msg, pubLimiter, jms_redelivery, inDoubt, postpone);
        }
    }

    /** Keeps a message in the group's pending list until a member takes it. */
    public void doGroupMessageSave(IMgram msg, PublishLimiter pubLimiter, boolean jms_redelivery,
                                   boolean inDoubt, boolean postpone)
    {
        synchronized (this)
        {
            // Keyed by tracking number: saving the same message again replaces the entry but keeps
            // its first place in arrival order.
            m_pending.put(Long.valueOf(msg.getGuarenteedTrackingNum()), msg);
        }
    }

    /** Offers the messages the group holds to its members again. */
    private void redeliverPending()
    {
        List msgs;
        synchronized (this)
        {
            // Nothing is offered while another redelivery runs, the group has no subscription, or
            // a recovered member is still in doubt.
            if (m_redelivering || m_pending.isEmpty() || m_group == null || !m_inDoubtMembers.isEmpty())
                return;
            m_redelivering = true;
            // The pending list is copied and cleared under the lock, and the sends happen outside
            // it. Messages that still find no member come back through doGroupMessageSave.
            msgs = new ArrayList(m_pending.values());
            m_pending.clear();
        }
        try
        {
            for (int i = 0; i < msgs.size(); i++)
                processGroupMemberMgram((IMgram) msgs.get(i), null, this, true, false, false);
        }
        finally
        {
            // Reset in finally, so an exception from a send does not stop later redeliveries.
            synchronized (this)
            {
                m_redelivering = false;
            }
        }
    }

    public IMgram getPendingGuar(long tracking)
    {
        synchronized (this)
        {
            IMgram m = (IMgram) m_pending.get(Long.valueOf(tracking));
            if (m != null)
                return m;
            Object[] a = (Object[]) m_allocated.get(Long.valueOf(tracking));
            if (a != null)
                return (IMgram) a[1];
        }
        // Neither the pending nor the allocated list has the message, so the wrapped context is
        // asked.
        return m_delegate.getPendingGuar(tracking);
    }

    /**
     * An exactly-once message whose allocation to a member was in doubt has been saved by that
     * member: the allocation is settled and the message is no longer the group's.
     */
    public void saveInDoubtXOGroupMessage(IMgram m, IClientContext member, boolean jms_redelivery, boolean inDoubt)
    {
        long tracking = m.getGuarenteedTrackingNum();
        synchronized (this)
        {
            m_pending.remove(Long.valueOf(tracking));
            m_allocated.put(Long.valueOf(tracking), new Object[] { member, m });
        }
    }

    /** The in-doubt sends of a member were resolved; the ones it did not get come back to the group. */
    public void onMemberDoubtResolved(IClientContextWrapper member, List notDelivered)
    {
        // Messages are taken back before the member leaves the in-doubt set. The redeliverPending
        // call below then sees them and, once no member is in doubt, offers them.
        takeBack(member, notDelivered);
        synchronized (this)
        {
            m_inDoubtMembers.remove(Long.valueOf(member.getId()));
        }
        redeliverPending();
    }

    /** A member disconnected; the messages it held in doubt come back to the group. */
    public void onMemberDisconnect(IClientContextWrapper member, List notDelivered)
    {
        takeBack(member, notDelivered);
        redeliverPending();
    }

    private void takeBack(IClientContext member, List trackings)
    {
        if (trackings == null)
            return;
        for (int i = 0; i < trackings.size(); i++)
        {
            // Elements of the list must be Long tracking numbers.
            Long tracking = (Long) trackings.get(i);
            Object[] a;
            synchronized (this)
            {
                a = (Object[]) m_allocated.remove(tracking);
            }
            // The member's out queue is cleared even when the group held no allocation for that
            // number.
            member.getOutQueue().removeGroupSubGuarPending(tracking.longValue());
            if (a != null)
                doGroupMessageSave((IMgram) a[1], null, true, false, false);
        }
    }

    /** Checks the group after its members changed: pending messages go to a member that can take them. */
    public void checkState() throws InterruptedException
    {
        // Thread.interrupted also clears the thread's interrupt flag.
        if (Thread.interrupted())
            throw new InterruptedException();
        redeliverPending();
    }

    public void recoveryComplete()
    {
        redeliverPending();
    }

    /** Logs the group's current allocations of exactly-once messages, for the next syncpoint. */
    public void writeSyncRecords() throws ECannotFlushEvents
    {
        List allocs;
        synchronized (this)
        {
            // A snapshot is taken under the lock; the events are added to the log outside it. With
            // no allocations nothing is logged.
            allocs = new ArrayList(m_allocated.entrySet());
        }
        LogManager lm = s_reg.getLogManager();
        for (int i = 0; i < allocs.size(); i++)
        {
            java.util.Map.Entry e = (java.util.Map.Entry) allocs.get(i);
            Object[] a = (Object[]) e.getValue();
            IClientContext member = (IClientContext) a[0];
            IMgram m = (IMgram) a[1];
            // Only the last allocation's event is added with true as the second argument.
            lm.tryAddEvent(new GroupMsgAllocationEvt(this, member, m, ((Long) e.getKey()).longValue()), i == allocs.size() - 1);
        }
    }
}
