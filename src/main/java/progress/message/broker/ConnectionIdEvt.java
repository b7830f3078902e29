package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import progress.message.util.StreamUtil;

/**
 * Log event: the last connection id given out, so that ids are not given twice after a restart.
 */
public class ConnectionIdEvt extends LogEvent
{
    private long m_id;
    protected short m_eventType = CONNECTION_ID_TYPE;

    public ConnectionIdEvt(long pid)
    {
        // The id is replayed by redoConnectionId on recovery.
        m_id = pid;
    }

    /**
     * For reading the event back from the log.
     */
    public ConnectionIdEvt()
    {
    }

    public long getId()
    {
        return m_id;
    }

    public short type()
    {
        return CONNECTION_ID_TYPE;
    }

    protected int memSizeBody()
    {
        return 8;
    }

    protected int serializedSizeBody()
    {
        // A single long: 8 bytes.
        return 8;
    }

    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        // The size is checked before anything is written.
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
        rm.redoConnectionId(m_id);
    }


    public String toString()
    {
        return super.toString() + "ConnectionIdEvt" + " id= " + m_id;
    }
}
