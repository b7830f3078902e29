package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import progress.message.util.StreamUtil;

/**
 * Log event: a client's subscriptions were switched to or from unfiltered delivery.
 */
public class UnfilteredEvt extends LogEvent
{
    private long m_id;
    private boolean m_unfiltered;
    protected short m_eventType = UNFILTERED_TYPE;

    public UnfilteredEvt(long pid, boolean punfiltered)
    {
        m_id = pid;
        m_unfiltered = punfiltered;
    }

    public UnfilteredEvt()
    {
    }

    public long getId()
    {
        return m_id;
    }

    public boolean getUnfiltered()
    {
        return m_unfiltered;
    }

    public short type()
    {
        return UNFILTERED_TYPE;
    }

    /**
     * Client id (8) and the flag (1) give 9 bytes, in memory and on disk.
     */
    protected int memSizeBody()
    {
        return 8 + 1;
    }

    protected int serializedSizeBody()
    {
        return 8 + 1;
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
        StreamUtil.writeLong(m_id, os);
        StreamUtil.writeBoolean(m_unfiltered, os);
    }

    /**
     * Reads in write order: id, then flag.
     */
    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        m_id = StreamUtil.readLong(in);
        m_unfiltered = StreamUtil.readBoolean(in);
    }

    public void redo(RecoveryMgr rm)
    {
        // Recovery receives only the id and the flag, not the event itself.
        rm.redoUnfiltered(m_id, m_unfiltered);
    }


    public String toString()
    {
        return super.toString() + "UnfilteredEvt" + " id= " + m_id + " unfiltered= " + m_unfiltered;
    }
}
