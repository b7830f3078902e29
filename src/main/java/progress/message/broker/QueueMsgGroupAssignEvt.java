package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;

/**
 * Log event: a message group of a queue was assigned to a receiver.
 */
public class QueueMsgGroupAssignEvt extends LogEvent
{
    private String m_queueName;
    private String m_groupName;
    private long m_receiverId;
    protected short m_eventType = QUEUE_MSG_GROUP_ASSIGN_EVT;

    public QueueMsgGroupAssignEvt(String pqueueName, String pgroupName, long preceiverId)
    {
        m_queueName = pqueueName;
        m_groupName = pgroupName;
        m_receiverId = preceiverId;
    }

    /**
     * Used when reading; readBodyFromStream fills all fields.
     */
    public QueueMsgGroupAssignEvt()
    {
    }

    public String getQueueName()
    {
        return m_queueName;
    }

    public String getGroupName()
    {
        return m_groupName;
    }

    public long getReceiverId()
    {
        return m_receiverId;
    }

    public short type()
    {
        return QUEUE_MSG_GROUP_ASSIGN_EVT;
    }

    protected int memSizeBody()
    {
        // Estimated at two bytes per char of each name plus 8 for the receiver id; e.g. "q1" and
        // "g" give 4 + 2 + 8 = 14. A null name counts 0.
        return (m_queueName == null ? 0 : m_queueName.length() << 1) + (m_groupName == null ? 0 : m_groupName.length() << 1) + 8;
    }

    protected int serializedSizeBody()
    {
        // Must match writeBodyToStream: each name's UTF length, with null counted as an empty
        // name, plus 8 bytes.
        return utfSize(m_queueName) + utfSize(m_groupName) + 8;
    }

    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBodyToStream(os, false);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        // A null name is written as an empty string, so it reads back as empty, not null.
        StreamUtil.writeUTF(m_queueName == null ? "" : m_queueName, os);
        StreamUtil.writeUTF(m_groupName == null ? "" : m_groupName, os);
        StreamUtil.writeLong(m_receiverId, os);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        m_queueName = StreamUtil.readUTF(in);
        m_groupName = StreamUtil.readUTF(in);
        m_receiverId = StreamUtil.readLong(in);
    }

    private static int utfSize(String s)
    {
        return StringUtil.lengthUTF(s == null ? "" : s);
    }

    public void redo(RecoveryMgr rm)
    {
        rm.redoQueueMsgGroupAssign(m_queueName, m_groupName, m_receiverId);
    }


    public String toString()
    {
        return super.toString() + "QueueMsgGroupAssignEvt" + " queueName= " + m_queueName + " groupName= " + m_groupName + " receiverId= " + m_receiverId;
    }
}
