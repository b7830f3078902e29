package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;
import progress.message.zclient.ClientSecurityContext;

/**
 * Log event: a client was registered; its id, its security context, whether it is another broker,
 * and when it connected. The body is the id, the boolean, the time and the serialized context.
 */
public class ConnectEvt extends LogEvent
{
    private long m_id;
    private ClientSecurityContext m_csc;
    private boolean m_interbroker;
    private long m_connectedTime;

    /**
     * For reading the event back from the log; readBodyFromStream fills the fields.
     */
    public ConnectEvt()
    {
    }

    public ConnectEvt(long id, ClientSecurityContext csc, boolean interbroker)
    {
        m_id = id;
        m_csc = csc;
        m_interbroker = interbroker;
        // The connect time is taken here and logged, so redo restores the original time rather
        // than the recovery time.
        m_connectedTime = System.currentTimeMillis();
    }

    public long getId()
    {
        return m_id;
    }

    public ClientSecurityContext getClientSecurityContext()
    {
        return m_csc;
    }

    public boolean isInterbroker()
    {
        return m_interbroker;
    }

    public long getConnectedTime()
    {
        return m_connectedTime;
    }

    public short type()
    {
        return CONNECT_TYPE;
    }

    public void redo(RecoveryMgr rm)
    {
        rm.redoConnect(m_id, m_csc, m_interbroker, m_connectedTime);
    }

    protected int memSizeBody()
    {
        return serializedSizeBody();
    }

    protected int serializedSizeBody()
    {
        // 8 for the id, 1 for the flag and 8 for the time, plus the context's length. For
        // instance, a 40-byte context gives 57. This must match what writeBodyToStream writes.
        return 8 + 1 + 8 + m_csc.length();
    }

    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        // The size is checked before anything is written, so an event that is too long leaves the
        // log untouched.
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBodyToStream(os, false);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        // Field order must stay the same as in readBodyFromStream.
        StreamUtil.writeLong(m_id, os);
        StreamUtil.writeBoolean(m_interbroker, os);
        StreamUtil.writeLong(m_connectedTime, os);
        m_csc.serialize(os);
    }

    protected void readBodyFromStream(InputStream is, boolean tteTTLConvert) throws IOException
    {
        m_id = StreamUtil.readLong(is);
        m_interbroker = StreamUtil.readBoolean(is);
        m_connectedTime = StreamUtil.readLong(is);
        m_csc = ClientSecurityContext.unserialize(is);
    }

    public String toString()
    {
        return super.toString() + "ConnectEvt id= " + m_id + " " + m_csc + " interbroker= " + m_interbroker;
    }
}
