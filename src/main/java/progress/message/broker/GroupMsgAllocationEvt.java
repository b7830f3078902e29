package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IMgram;
import progress.message.util.StreamUtil;

/**
 * Log event: an exactly-once message of a group subscription was given to one member of the group.
 * The body is the group's id, the member's id, the message's tracking number and the tracking
 * number it has in the member's queue. The member holds the message until this event is on disk;
 * then it is released to the member's sender (onFlush).
 */
public class GroupMsgAllocationEvt extends LogEvent
{
    /**
     * These references are set only by the public constructor. An event read back from the log has
     * only the four ids, so getGroupCC and getMessage return null, and onFlush releases nothing.
     */
    private GroupSubscriptionClientContext m_groupCC;
    private IClientContext m_recipient;
    private IMgram m_msg;

    private long m_groupId;
    private long m_recipientId;
    private long m_msgTracking;
    private long m_recipientTracking;

    /**
     * Used to read the event back from the log; readBodyFromStream fills in only the ids.
     */
    GroupMsgAllocationEvt()
    {
    }

    /**
     * @param groupCC the group subscription the message belongs to
     * @param recipient the member it is given to
     * @param msg the message
     * @param recipientTracking the message's tracking number in the member's queue
     */
    public GroupMsgAllocationEvt(GroupSubscriptionClientContext groupCC, IClientContext recipient,
                                 IMgram msg, long recipientTracking)
    {
        m_groupCC = groupCC;
        m_recipient = recipient;
        m_msg = msg;
        // The ids are copied out at construction, so later changes to the group, member or message
        // are not logged.
        m_groupId = groupCC.getId();
        m_recipientId = recipient.getId();
        m_msgTracking = msg.getGuarenteedTrackingNum();
        m_recipientTracking = recipientTracking;
    }

    public GroupSubscriptionClientContext getGroupCC()
    {
        return m_groupCC;
    }

    public IMgram getMessage()
    {
        return m_msg;
    }

    public long getGroupId()
    {
        return m_groupId;
    }

    public long getRecipientId()
    {
        return m_recipientId;
    }

    public long getMessageTracking()
    {
        return m_msgTracking;
    }

    public long getRecipientTracking()
    {
        return m_recipientTracking;
    }

    /** The allocation as the group's tracker keeps it. */
    public GroupXOnceMsgAllocationTracker.GroupMsgAllocation getGroupMessageAllocation()
    {
        // The replicate-only flag is taken from the event itself, so the tracker's record matches
        // how the event was logged.
        return new GroupXOnceMsgAllocationTracker.GroupMsgAllocation(isReplicateOnly(), m_recipientId,
                m_msgTracking, m_recipientTracking);
    }

    /** The allocation is on disk: the member may send the message. */
    protected void onFlush()
    {
        // A null recipient means the event was read from the log, so there is no waiting sender to
        // release.
        if (m_recipient != null)
            m_recipient.xOnceGroupSendRelease(this);
    }

    public short type()
    {
        return GROUP_MSG_ALLOCATE_EVT;
    }

    public void redo(RecoveryMgr rm)
    {
        rm.redoGroupAllocation(this);
    }

    protected int memSizeBody()
    {
        // The four 8-byte ids make the 32-byte body; the in-memory size counts 24 bytes more.
        return 32 + 24;
    }

    protected int serializedSizeBody()
    {
        // Four 8-byte ids; this must stay equal to what writeBodyToStream writes.
        return 32;
    }

    protected int streamSizeBody()
    {
        return 32;
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        // If the 32-byte body does not fit in maxbytes, ELogEventTooLong is thrown before anything
        // is written.
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBodyToStream(os, false);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        // The order group, member, message tracking, then member tracking is the on-disk format;
        // readBodyFromStream must read the same order.
        StreamUtil.writeLong(m_groupId, os);
        StreamUtil.writeLong(m_recipientId, os);
        StreamUtil.writeLong(m_msgTracking, os);
        StreamUtil.writeLong(m_recipientTracking, os);
    }

    protected void readBodyFromStream(InputStream is, boolean tteTTLConvert) throws IOException
    {
        m_groupId = StreamUtil.readLong(is);
        m_recipientId = StreamUtil.readLong(is);
        m_msgTracking = StreamUtil.readLong(is);
        m_recipientTracking = StreamUtil.readLong(is);
    }

    public String toString()
    {
        return super.toString() + "GroupMsgAllocationEvt group= " + m_groupId + " recipient= " + m_recipientId
                + " msg= " + m_msgTracking + " recipientTracking= " + m_recipientTracking;
    }
}
