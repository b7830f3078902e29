package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;

/**
 * Log event of a transaction prepare: the user's xid, the prepare time, the acknowledgements and where the messages are kept.
 */
public class TxnPrepareEvt extends LogEvent
{
    private int m_tid;
    private String m_userXid;
    private long m_time;
    private TxnAckPool m_txnAckPool;
    private byte m_persistenceType;
    private long m_requestId;
    protected short m_eventType = TXN_PREPARE_TYPE_V6_0;

    TxnPrepareEvt(int ptid, String puserXid, long ptime, TxnAckPool ptxnAckPool, byte ppersistenceType, long prequestId)
    {
        m_tid = ptid;
        m_userXid = puserXid;
        m_time = ptime;
        m_txnAckPool = ptxnAckPool;
        m_persistenceType = ppersistenceType;
        m_requestId = prequestId;
    }

    TxnPrepareEvt(short type)
    {
        m_eventType = type;
    }

    int getTid()
    {
        return m_tid;
    }

    String getUserXid()
    {
        return m_userXid;
    }

    long getTime()
    {
        return m_time;
    }

    TxnAckPool getTxnAckPool()
    {
        return m_txnAckPool;
    }

    byte getPersistenceType()
    {
        return m_persistenceType;
    }

    long getRequestId()
    {
        return m_requestId;
    }

    public short type()
    {
        return TXN_PREPARE_TYPE_V6_0;
    }

    protected int memSizeBody()
    {
        // A null pool still counts the 4 bytes of its zero count. The xid counts two bytes per
        // char.
        return 4 + (m_userXid == null ? 0 : m_userXid.length() << 1) + 8 + (m_txnAckPool == null ? 4 : 4 + m_txnAckPool.getMemorySize()) + 1 + 8;
    }

    protected int serializedSizeBody()
    {
        // Tid 4, xid in UTF form, time 8, the ack pool (just its 4-byte count when null),
        // persistence type 1, request id 8.
        return 4 + utfSize(m_userXid) + 8 + (m_txnAckPool == null ? 4 : m_txnAckPool.getSerializedSize()) + 1 + 8;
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
        StreamUtil.writeInt(m_tid, os);
        StreamUtil.writeUTF(m_userXid == null ? "" : m_userXid, os);
        StreamUtil.writeLong(m_time, os);
        // A missing pool is written as a zero count, which readBodyFromStream turns into an empty
        // pool, never null.
        if (m_txnAckPool == null) StreamUtil.writeInt(0, os); else m_txnAckPool.writebody(os);
        StreamUtil.writeByte(m_persistenceType, os);
        StreamUtil.writeLong(m_requestId, os);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        m_tid = StreamUtil.readInt(in);
        // A null xid was written as an empty string and comes back as one.
        m_userXid = StreamUtil.readUTF(in);
        m_time = StreamUtil.readLong(in);
        // The pool is built with the tid just read, so the tid must come before the pool in the
        // stream.
        m_txnAckPool = new TxnAckPool(m_tid);
        m_txnAckPool.readBody(in);
        m_persistenceType = StreamUtil.readByte(in);
        m_requestId = StreamUtil.readLong(in);
    }

    private static int utfSize(String s)
    {
        return StringUtil.lengthUTF(s == null ? "" : s);
    }

    public void redo(RecoveryMgr rm)
    {
        rm.redoTxnPrepare(this);
    }


    public String toString()
    {
        return super.toString() + "TxnPrepareEvt" + " tid= " + m_tid + " userXid= " + m_userXid + " time= " + m_time + " persistenceType= " + m_persistenceType + " requestId= " + m_requestId;
    }
}
