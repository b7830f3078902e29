package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import progress.message.util.StreamUtil;

/**
 * Log event: a durable subscriber disconnected; its last connection time and whether messages to it are in doubt.
 */
public class DurableDisconnectEvt extends LogEvent
{
    private long m_id;
    private long m_lastConnectedTime;
    private boolean m_inDoubt;
    protected short m_eventType = DURABLE_DISCONNECT_TYPE;

    public DurableDisconnectEvt(long pid, long plastConnectedTime, boolean pinDoubt)
    {
        m_id = pid;
        m_lastConnectedTime = plastConnectedTime;
        m_inDoubt = pinDoubt;
    }

    /**
     * Used when the event is read back; readBodyFromStream fills the fields.
     */
    public DurableDisconnectEvt()
    {
    }

    public long getId()
    {
        return m_id;
    }

    public long getLastConnectedTime()
    {
        return m_lastConnectedTime;
    }

    public boolean getInDoubt()
    {
        return m_inDoubt;
    }

    public short type()
    {
        return DURABLE_DISCONNECT_TYPE;
    }

    protected int memSizeBody()
    {
        // Two longs and one boolean byte: 8 + 8 + 1 = 17.
        return 8 + 8 + 1;
    }

    protected int serializedSizeBody()
    {
        return 8 + 8 + 1;
    }

    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        // The size is checked before writing, so no partial body reaches the log.
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        // The log holds the same bytes as the stream form.
        writeBodyToStream(os, false);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        // The order, id, then last connected time, then in-doubt flag, must match
        // readBodyFromStream.
        StreamUtil.writeLong(m_id, os);
        StreamUtil.writeLong(m_lastConnectedTime, os);
        StreamUtil.writeBoolean(m_inDoubt, os);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        m_id = StreamUtil.readLong(in);
        m_lastConnectedTime = StreamUtil.readLong(in);
        m_inDoubt = StreamUtil.readBoolean(in);
    }

    public void redo(RecoveryMgr rm)
    {
        // All three fields are passed to the recovery manager unchanged.
        rm.redoDurableDisconnect(m_id, m_lastConnectedTime, m_inDoubt);
    }


    public String toString()
    {
        return super.toString() + "DurableDisconnectEvt" + " id= " + m_id + " lastConnectedTime= " + m_lastConnectedTime + " inDoubt= " + m_inDoubt;
    }
}
