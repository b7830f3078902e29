package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;

/**
 * Log event of a transaction begin: the transaction, the one it is chained to, its owner, the request and its reply status.
 */
public class TxnBeginEvt extends LogEvent
{
    private int m_tid;
    private int m_previousTid;
    private String m_uid;
    private String m_appid;
    private long m_requestId;
    private short m_replyStatus;
    protected short m_eventType = TXN_BEGIN_TYPE_V6_0;

    TxnBeginEvt(int ptid, int ppreviousTid, String puid, String pappid, long prequestId, short preplyStatus)
    {
        m_tid = ptid;
        m_previousTid = ppreviousTid;
        m_uid = puid;
        m_appid = pappid;
        m_requestId = prequestId;
        m_replyStatus = preplyStatus;
    }

    TxnBeginEvt(short type)
    {
        m_eventType = type;
    }

    int getTid()
    {
        return m_tid;
    }

    int getPreviousTid()
    {
        return m_previousTid;
    }

    String getUid()
    {
        return m_uid;
    }

    String getAppid()
    {
        return m_appid;
    }

    long getRequestId()
    {
        return m_requestId;
    }

    short getReplyStatus()
    {
        return m_replyStatus;
    }

    public short type()
    {
        return TXN_BEGIN_TYPE_V6_0;
    }

    protected int memSizeBody()
    {
        // Counts two bytes per char for uid and appid and nothing for a null. For example, uid
        // "ab" and a null appid give 4 + 4 + 4 + 0 + 8 + 2 = 22.
        return 4 + 4 + (m_uid == null ? 0 : m_uid.length() << 1) + (m_appid == null ? 0 : m_appid.length() << 1) + 8 + 2;
    }

    protected int serializedSizeBody()
    {
        // On disk both strings are in UTF form, with a null written as empty, so this size can
        // differ from memSizeBody.
        return 4 + 4 + utfSize(m_uid) + utfSize(m_appid) + 8 + 2;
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
        StreamUtil.writeInt(m_previousTid, os);
        // A null uid or appid is written as an empty string, so an event read back has strings
        // that are never null.
        StreamUtil.writeUTF(m_uid == null ? "" : m_uid, os);
        StreamUtil.writeUTF(m_appid == null ? "" : m_appid, os);
        StreamUtil.writeLong(m_requestId, os);
        StreamUtil.writeShort(m_replyStatus, os);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        // Same field order as writeBodyToStream; the two must change together.
        m_tid = StreamUtil.readInt(in);
        m_previousTid = StreamUtil.readInt(in);
        m_uid = StreamUtil.readUTF(in);
        m_appid = StreamUtil.readUTF(in);
        m_requestId = StreamUtil.readLong(in);
        m_replyStatus = StreamUtil.readShort(in);
    }

    /**
     * The size of s as writeUTF writes it, counting null like the empty string written in its
     * place.
     */
    private static int utfSize(String s)
    {
        return StringUtil.lengthUTF(s == null ? "" : s);
    }

    public void redo(RecoveryMgr rm)
    {
        rm.redoTxnBegin(this);
    }


    public String toString()
    {
        return super.toString() + "TxnBeginEvt" + " tid= " + m_tid + " previousTid= " + m_previousTid + " uid= " + m_uid + " appid= " + m_appid + " requestId= " + m_requestId + " replyStatus= " + m_replyStatus;
    }
}
