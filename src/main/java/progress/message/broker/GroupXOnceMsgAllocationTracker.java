package progress.message.broker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * The exactly-once messages of a group subscription that were allocated to a member and whose
 * delivery is not settled yet, by message tracking number. Recovery rebuilds it from the log
 * (allocation, deallocation and sync records) and hands it to the group's client context.
 */
public class GroupXOnceMsgAllocationTracker
{
    /** One message allocated to one member of the group. */
    public static class GroupMsgAllocation
    {
        /**
         * Replicate-only allocations do not put their member in the group's in-doubt set.
         */
        public final boolean replicateOnly;
        public final long recipientId;
        public final long msgTracking;
        public final long recipientTracking;

        public GroupMsgAllocation(boolean replicateOnly, long recipientId, long msgTracking,
                                  long recipientTracking)
        {
            this.replicateOnly = replicateOnly;
            this.recipientId = recipientId;
            this.msgTracking = msgTracking;
            this.recipientTracking = recipientTracking;
        }
    }

    private final long m_groupId;
    /**
     * Keyed by message tracking number: a second allocation of the same message replaces the first
     * and keeps its place.
     */
    private final LinkedHashMap m_allocations = new LinkedHashMap();

    public GroupXOnceMsgAllocationTracker(long groupId)
    {
        m_groupId = groupId;
    }

    /** The client id of the group subscription. */
    public long getGroupId()
    {
        return m_groupId;
    }

    public synchronized void addXOnceAllocation(GroupMsgAllocation allocation)
    {
        m_allocations.put(Long.valueOf(allocation.msgTracking), allocation);
    }

    public synchronized void addXOnceAllocation(boolean replicateOnly, long recipientId, long msgTracking,
                                                long recipientTracking)
    {
        addXOnceAllocation(new GroupMsgAllocation(replicateOnly, recipientId, msgTracking, recipientTracking));
    }

    public synchronized void removeXOnceAllocation(long msgTracking)
    {
        // Removing a tracking number that is not held does nothing.
        m_allocations.remove(Long.valueOf(msgTracking));
    }

    /** The allocations still open, in the order they were made. */
    public synchronized Collection getAllocations()
    {
        // A copy, so callers can iterate without holding this lock while allocations change.
        return new ArrayList(m_allocations.values());
    }
}
