package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import progress.message.util.StreamUtil;

/**
 * Log event: a client was removed from the registry.
 */
public class UnregisterEvt extends LogEvent
{
    private long m_id;
    protected short m_eventType = UNREGISTER_TYPE;

    public UnregisterEvt(long pid)
    {
        m_id = pid;
    }

    public UnregisterEvt()
    {
    }

    public long getId()
    {
        return m_id;
    }

    public short type()
    {
        return UNREGISTER_TYPE;
    }

    protected int memSizeBody()
    {
        // Just the 8-byte client id, in memory and on disk.
        return 8;
    }

    protected int serializedSizeBody()
    {
        return 8;
    }

    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        // Throws before writing anything when the log has fewer than 8 bytes left.
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBodyToStream(os, false);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        StreamUtil.writeLong(m_id, os);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        m_id = StreamUtil.readLong(in);
    }

    public void redo(RecoveryMgr rm)
    {
        // Recovery receives only the client id.
        rm.redoUnregister(m_id);
    }


    public String toString()
    {
        return super.toString() + "UnregisterEvt" + " id= " + m_id;
    }
}
