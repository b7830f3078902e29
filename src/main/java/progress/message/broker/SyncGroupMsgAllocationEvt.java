package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import progress.message.util.StreamUtil;

/**
 * Syncpoint record: the open exactly-once allocations of one group subscription. The body is the
 * group's id, the count, then for each allocation its replicate-only flag, member id, message
 * tracking number and member-queue tracking number. Recovery replaces the group's tracker with it.
 */
public class SyncGroupMsgAllocationEvt extends LogEvent
{
    private long m_groupId;
    private Collection m_allocations;

    SyncGroupMsgAllocationEvt()
    {
    }

    /**
     * @param groupId the group subscription
     * @param allocations its GroupXOnceMsgAllocationTracker.GroupMsgAllocation entries
     */
    public SyncGroupMsgAllocationEvt(long groupId, Collection allocations)
    {
        // The list is copied, so later changes to the caller's collection do not change the record
        // once it is built.
        m_groupId = groupId;
        m_allocations = new ArrayList(allocations);
    }

    public SyncGroupMsgAllocationEvt(GroupXOnceMsgAllocationTracker tracker)
    {
        // Takes the tracker's allocations as they are now; the other constructor's copy fixes them
        // at this moment.
        this(tracker.getGroupId(), tracker.getAllocations());
    }

    public long getGroupId()
    {
        return m_groupId;
    }

    public Collection getAllocations()
    {
        return m_allocations;
    }

    public short type()
    {
        return SYNC_GROUP_MSG_ALLOCATE_EVT;
    }

    public void redo(RecoveryMgr rm)
    {
        rm.redoSyncGroupMsgReallocationEvt(this);
    }

    private int count()
    {
        // A null list counts as zero allocations, both in the sizes and in the body.
        return m_allocations == null ? 0 : m_allocations.size();
    }

    protected int memSizeBody()
    {
        // 40 bytes per allocation is an in-memory estimate, not the encoded size. For example,
        // three allocations give 12 + 120 = 132.
        return 12 + count() * 40;
    }

    protected int serializedSizeBody()
    {
        // 8 for the group id and 4 for the count, then 1 + 8 + 8 + 8 = 25 per allocation. Three
        // allocations give 87 bytes. This must match writeBodyToStream.
        return 12 + count() * 25;
    }

    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        // The whole body must fit in maxbytes; when it does not, nothing is written.
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBodyToStream(os, false);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        StreamUtil.writeLong(m_groupId, os);
        // The count is written even when there are no allocations, so a reader always finds it
        // after the group id.
        StreamUtil.writeInt(count(), os);
        if (m_allocations == null)
            return;
        for (Iterator i = m_allocations.iterator(); i.hasNext();) {
            // Every element must be a GroupMsgAllocation. Anything else fails with
            // ClassCastException part way through the body.
            GroupXOnceMsgAllocationTracker.GroupMsgAllocation gma =
                    (GroupXOnceMsgAllocationTracker.GroupMsgAllocation) i.next();
            StreamUtil.writeBoolean(gma.replicateOnly, os);
            StreamUtil.writeLong(gma.recipientId, os);
            StreamUtil.writeLong(gma.msgTracking, os);
            StreamUtil.writeLong(gma.recipientTracking, os);
        }
    }

    protected void readBodyFromStream(InputStream is, boolean tteTTLConvert) throws IOException
    {
        m_groupId = StreamUtil.readLong(is);
        int n = StreamUtil.readInt(is);
        // A negative count means the record is damaged. It is rejected here, before new
        // ArrayList(n) would throw.
        if (n < 0)
            throw new ECorruptLogEvent();
        m_allocations = new ArrayList(n);
        for (int i = 0; i < n; i++) {
            boolean replicateOnly = StreamUtil.readBoolean(is);
            long recipientId = StreamUtil.readLong(is);
            long msgTracking = StreamUtil.readLong(is);
            long recipientTracking = StreamUtil.readLong(is);
            m_allocations.add(new GroupXOnceMsgAllocationTracker.GroupMsgAllocation(replicateOnly, recipientId,
                    msgTracking, recipientTracking));
        }
    }

    public String toString()
    {
        return super.toString() + "SyncGroupMsgAllocationEvt group= " + m_groupId + " count= " + count();
    }
}
