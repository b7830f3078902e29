package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import progress.message.util.StreamUtil;

/**
 * Syncpoint record of a restore of a durable client's messages in progress.
 */
public class SyncMsgRestoreEvt extends LogEvent
{
    private long m_cid;
    private long m_restoreId;
    private boolean m_remote;
    private boolean m_SMO;
    private int m_size;
    protected short m_eventType = SYNC_MSG_RESTORE_EVT;

    SyncMsgRestoreEvt(long pcid, long prestoreId, boolean premote, boolean pSMO, int psize)
    {
        m_cid = pcid;
        m_restoreId = prestoreId;
        m_remote = premote;
        m_SMO = pSMO;
        m_size = psize;
    }

    SyncMsgRestoreEvt()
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

    boolean getRemote()
    {
        return m_remote;
    }

    boolean getSMO()
    {
        return m_SMO;
    }

    int getSize()
    {
        return m_size;
    }

    public short type()
    {
        return SYNC_MSG_RESTORE_EVT;
    }

    protected int memSizeBody()
    {
        // Two longs, two booleans and an int: 8 + 8 + 1 + 1 + 4 = 22 bytes, the same figure in
        // memory and in the log.
        return 8 + 8 + 1 + 1 + 4;
    }

    protected int serializedSizeBody()
    {
        return 8 + 8 + 1 + 1 + 4;
    }

    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        // Nothing is written unless all 22 bytes fit. The log body is the stream body with no
        // conversion.
        writeBodyToStream(os, false);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        // The field order here must match readBodyFromStream.
        StreamUtil.writeLong(m_cid, os);
        StreamUtil.writeLong(m_restoreId, os);
        StreamUtil.writeBoolean(m_remote, os);
        StreamUtil.writeBoolean(m_SMO, os);
        StreamUtil.writeInt(m_size, os);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        m_cid = StreamUtil.readLong(in);
        m_restoreId = StreamUtil.readLong(in);
        m_remote = StreamUtil.readBoolean(in);
        m_SMO = StreamUtil.readBoolean(in);
        m_size = StreamUtil.readInt(in);
    }

    public void redo(RecoveryMgr rm)
    {
        // Replay goes to the registrar's restore manager; the RecoveryMgr passed in is not used.
        AgentRegistrar.getAgentRegistrar().getMsgRestoreMgr().redoSyncMsgRestoreEvt(this);
    }


    public String toString()
    {
        return super.toString() + "SyncMsgRestoreEvt" + " cid= " + m_cid + " restoreId= " + m_restoreId + " remote= " + m_remote + " SMO= " + m_SMO + " size= " + m_size;
    }
}
