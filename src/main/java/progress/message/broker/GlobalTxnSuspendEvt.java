package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import progress.message.util.StreamUtil;

/**
 * Log event: an XA transaction branch is suspended.
 */
public class GlobalTxnSuspendEvt extends LogEvent
{
    private int m_tid;
    private long m_requestId;
    /**
     * This field keeps the type passed in when the event is read, but type() always returns
     * GLB_TXN_SUSPEND_TYPE_V6_0.
     */
    protected short m_eventType = GLB_TXN_SUSPEND_TYPE_V6_0;

    GlobalTxnSuspendEvt(int ptid, long prequestId)
    {
        m_tid = ptid;
        m_requestId = prequestId;
    }

    GlobalTxnSuspendEvt(short type)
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

    public short type()
    {
        return GLB_TXN_SUSPEND_TYPE_V6_0;
    }

    protected int memSizeBody()
    {
        // A 4-byte tid plus an 8-byte requestId make 12 bytes. This must match writeBodyToStream.
        return 4 + 8;
    }

    protected int serializedSizeBody()
    {
        return 4 + 8;
    }

    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        // If the 12-byte body does not fit in maxbytes, ELogEventTooLong is thrown before anything
        // is written.
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBodyToStream(os, false);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        // The order tid, then requestId, is the on-disk format. tteTTLConvert has no effect on
        // this body.
        StreamUtil.writeInt(m_tid, os);
        StreamUtil.writeLong(m_requestId, os);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        m_tid = StreamUtil.readInt(in);
        m_requestId = StreamUtil.readLong(in);
    }

    public void redo(RecoveryMgr rm)
    {
        rm.redoTxnSuspend(this);
    }


    public String toString()
    {
        return super.toString() + "GlobalTxnSuspendEvt" + " tid= " + m_tid + " requestId= " + m_requestId;
    }
}
