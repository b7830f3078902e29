package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import progress.message.util.StreamUtil;

/**
 * Log event: the restore of a durable client's messages ended.
 */
public class MsgRestoreEndEvt extends LogEvent
{
    private long m_cid;
    private long m_restoreId;
    protected short m_eventType = MSG_RESTORE_END_EVT;

    MsgRestoreEndEvt(long pcid, long prestoreId)
    {
        m_cid = pcid;
        m_restoreId = prestoreId;
    }

    /**
     * For the log reader; both ids come from readBodyFromStream.
     */
    MsgRestoreEndEvt()
    {
    }

    long getCid()
    {
        return m_cid;
    }

    long getRestoreId()
    {
        return m_restoreId;
    }

    public short type()
    {
        return MSG_RESTORE_END_EVT;
    }

    protected int memSizeBody()
    {
        // Two longs, cid and restore id: 16 bytes, matching writeBodyToStream.
        return 8 + 8;
    }

    protected int serializedSizeBody()
    {
        return 8 + 8;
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
        // Same order as readBodyFromStream, or events already in the log read back wrong.
        StreamUtil.writeLong(m_cid, os);
        StreamUtil.writeLong(m_restoreId, os);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        m_cid = StreamUtil.readLong(in);
        m_restoreId = StreamUtil.readLong(in);
    }

    public void redo(RecoveryMgr rm)
    {
        // Replayed through the restore manager; rm is not used.
        AgentRegistrar.getAgentRegistrar().getMsgRestoreMgr().redoMsgRestoreEndEvt(this);
    }


    public String toString()
    {
        return super.toString() + "MsgRestoreEndEvt" + " cid= " + m_cid + " restoreId= " + m_restoreId;
    }
}
