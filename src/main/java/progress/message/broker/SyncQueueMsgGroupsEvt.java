package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;

/**
 * Syncpoint record of the message groups of a queue assigned to one receiver. The body is the
 * UTF queue name, the receiver id, the group count and one UTF string per group.
 */
public class SyncQueueMsgGroupsEvt extends LogEvent
{
    private String m_queueName;
    private long m_receiverId;
    /**
     * Starts empty and is never null, so a record with no groups writes a count of 0.
     */
    private List<String> m_groupNames = new ArrayList<String>();

    public SyncQueueMsgGroupsEvt()
    {
    }

    public SyncQueueMsgGroupsEvt(String queueName, long receiverId)
    {
        m_queueName = queueName;
        m_receiverId = receiverId;
    }

    /**
     * Names are kept in the order added, and duplicates are not removed.
     */
    public void addGroupName(String groupName)
    {
        m_groupNames.add(groupName);
    }

    public short type()
    {
        return SYNC_QUEUE_MSG_GROUPS_EVT;
    }

    public void redo(RecoveryMgr rm)
    {
        rm.redoSyncQueueMsgGroups(m_queueName, m_receiverId, m_groupNames);
    }

    protected int memSizeBody()
    {
        // Two bytes per character plus 8 for the receiver id. This is an in-memory estimate, not
        // the encoded size.
        int size = (m_queueName.length() << 1) + 8;
        for (String groupName : m_groupNames)
            size += groupName.length() << 1;
        return size;
    }

    protected int serializedSizeBody()
    {
        return streamSizeBody();
    }

    protected int streamSizeBody()
    {
        // The queue name, 8 for the receiver id, 4 for the group count, then each group name. This
        // must match writeBodyToStream.
        int size = StringUtil.lengthUTF(m_queueName) + 8 + 4;
        for (String groupName : m_groupNames)
            size += StringUtil.lengthUTF(groupName);
        return size;
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBodyToStream(os, false);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        StreamUtil.writeUTF(m_queueName, os);
        StreamUtil.writeLong(m_receiverId, os);
        StreamUtil.writeInt(m_groupNames.size(), os);
        for (String groupName : m_groupNames)
            StreamUtil.writeUTF(groupName, os);
    }

    protected void readBodyFromStream(InputStream is, boolean tteTTLConvert) throws IOException
    {
        m_queueName = StreamUtil.readUTF(is);
        m_receiverId = StreamUtil.readLong(is);
        int numGroups = StreamUtil.readInt(is);
        // Cleared first, so reading into a reused instance does not add to old names. A negative
        // count reads no names.
        m_groupNames.clear();
        for (int i = 0; i < numGroups; i++)
            m_groupNames.add(StreamUtil.readUTF(is));
    }

    public String toString()
    {
        return super.toString() + "SyncQueueMsgGroupsEvt " + m_queueName + " receiver= " + m_receiverId
            + " groups= " + m_groupNames;
    }
}
