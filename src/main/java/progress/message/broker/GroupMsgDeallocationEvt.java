package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IMgram;
import progress.message.util.StreamUtil;

/**
 * Log event: an exactly-once message given to a member of a group subscription is no longer
 * allocated to it (the member went away before it had the message, or the in-doubt send was
 * resolved). The body is the group's id, the member's id and the message's tracking number.
 */
public class GroupMsgDeallocationEvt extends LogEvent
{
    private IClientContext m_recipient;
    private IMgram m_msg;

    private long m_groupId;
    private long m_recipientId;
    private long m_msgTracking;

    /**
     * Used when reading the event back: only the three ids are restored, and the recipient and
     * message references stay null.
     */
    GroupMsgDeallocationEvt()
    {
    }

    /** A held send that was never released. */
    public GroupMsgDeallocationEvt(IClientContext recipient, GroupSubscriptionClientContext groupCC,
                                   long msgTracking, IMgram msg)
    {
        m_recipient = recipient;
        m_msg = msg;
        m_groupId = groupCC.getId();
        // Both recipient and groupCC are dereferenced here, so neither may be null.
        m_recipientId = recipient.getId();
        m_msgTracking = msgTracking;
    }

    /** An in-doubt send that was resolved. */
    public GroupMsgDeallocationEvt(ClientContextMgramQueue.InDoubtXOGroupSend idgs, IClientContext recipient,
                                   IMgram msg)
    {
        // The group and the tracking number come from the in-doubt send record, not from the
        // message.
        this(recipient, idgs.groupcc, idgs.gma.msgTracking, msg);
    }

    public long getGroupId()
    {
        return m_groupId;
    }

    public long getRecipientId()
    {
        return m_recipientId;
    }

    public long getMsgTracking()
    {
        return m_msgTracking;
    }

    /** The message, when it is still in the group (null once delivered and acknowledged). */
    public IMgram getMessage()
    {
        return m_msg;
    }

    public IClientContext getRecipient()
    {
        return m_recipient;
    }

    public short type()
    {
        return GROUP_MSG_DEALLOCATE_EVT;
    }

    public void redo(RecoveryMgr rm)
    {
        rm.redoGroupDeallocation(this);
    }

    protected int memSizeBody()
    {
        // The memory size is the three longs of the body (24 bytes) plus 16.
        return 24 + 16;
    }

    protected int serializedSizeBody()
    {
        // Three longs (group id, member id, tracking number) make 24 bytes, both in the log and in
        // the stream form.
        return 24;
    }

    protected int streamSizeBody()
    {
        return 24;
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        // The length is checked before anything is written, so a rejected event leaves no partial
        // body in the log.
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBodyToStream(os, false);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        StreamUtil.writeLong(m_groupId, os);
        StreamUtil.writeLong(m_recipientId, os);
        StreamUtil.writeLong(m_msgTracking, os);
    }

    protected void readBodyFromStream(InputStream is, boolean tteTTLConvert) throws IOException
    {
        // The read order must match writeBodyToStream: group, recipient, then tracking number.
        m_groupId = StreamUtil.readLong(is);
        m_recipientId = StreamUtil.readLong(is);
        m_msgTracking = StreamUtil.readLong(is);
    }

    public String toString()
    {
        return super.toString() + "GroupMsgDeallocationEvt group= " + m_groupId + " recipient= " + m_recipientId
                + " msg= " + m_msgTracking;
    }
}
