package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import progress.message.util.StreamUtil;

/**
 * Log event of a transaction abort.
 */
public class TxnAbortEvt extends LogEvent
{
    private int m_tid;
    private long m_requestId;
    private boolean m_chained;
    private short m_replyStatus;
    protected short m_eventType = TXN_ABORT_TYPE_V6_0;

    TxnAbortEvt(int ptid, long prequestId, boolean pchained, short preplyStatus)
    {
        m_tid = ptid;
        m_requestId = prequestId;
        m_chained = pchained;
        m_replyStatus = preplyStatus;
    }

    TxnAbortEvt(short type)
    {
        m_eventType = type;
    }

    int getTid()
    {
        return m_tid;
    }

    long getRequestId()
    {
        return m_requestId;
    }

    boolean getChained()
    {
        return m_chained;
    }

    short getReason()
    {
        return m_replyStatus;
    }

    public short type()
    {
        return TXN_ABORT_TYPE_V6_0;
    }

    /**
     * Four bytes of tid, eight of request id, one for the chained flag and two for the reply
     * status give 15 bytes, the same in memory as on disk.
     */
    protected int memSizeBody()
    {
        return 4 + 8 + 1 + 2;
    }

    protected int serializedSizeBody()
    {
        return 4 + 8 + 1 + 2;
    }

    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        // Refuses the event before writing anything when the room left in the log is under the
        // 15-byte body.
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBodyToStream(os, false);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        StreamUtil.writeInt(m_tid, os);
        StreamUtil.writeLong(m_requestId, os);
        StreamUtil.writeBoolean(m_chained, os);
        StreamUtil.writeShort(m_replyStatus, os);
    }

    /**
     * Reads the fields in the order writeBodyToStream wrote them; changing one order without the
     * other misreads every logged abort.
     */
    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        m_tid = StreamUtil.readInt(in);
        m_requestId = StreamUtil.readLong(in);
        m_chained = StreamUtil.readBoolean(in);
        m_replyStatus = StreamUtil.readShort(in);
    }

    public void redo(RecoveryMgr rm)
    {
        rm.redoTxnAbort(this);
    }


    public String toString()
    {
        return super.toString() + "TxnAbortEvt" + " tid= " + m_tid + " requestId= " + m_requestId + " chained= " + m_chained + " replyStatus= " + m_replyStatus;
    }
}
