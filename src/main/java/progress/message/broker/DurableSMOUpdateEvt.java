package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import progress.message.util.StreamUtil;

/**
 * Log event: the brokers a cluster-wide durable subscription moved from and is restored to changed.
 */
public class DurableSMOUpdateEvt extends LogEvent
{
    private long m_id;
    private long m_previousBrokerId;
    private long m_restoringBrokerId;
    /**
     * type() returns DURABLE_SMO_UPDATE_TYPE directly and does not read this field.
     */
    protected short m_eventType = DURABLE_SMO_UPDATE_TYPE;

    public DurableSMOUpdateEvt(long pid, long ppreviousBrokerId, long prestoringBrokerId)
    {
        m_id = pid;
        m_previousBrokerId = ppreviousBrokerId;
        m_restoringBrokerId = prestoringBrokerId;
    }

    public DurableSMOUpdateEvt()
    {
    }

    public long getId()
    {
        return m_id;
    }

    public long getPreviousBrokerId()
    {
        return m_previousBrokerId;
    }

    public long getRestoringBrokerId()
    {
        return m_restoringBrokerId;
    }

    public short type()
    {
        return DURABLE_SMO_UPDATE_TYPE;
    }

    protected int memSizeBody()
    {
        // Three 8-byte longs: id, previous broker id, restoring broker id, so 24 bytes.
        return 8 + 8 + 8;
    }

    protected int serializedSizeBody()
    {
        return 8 + 8 + 8;
    }

    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        // The size is checked before any byte is written.
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBodyToStream(os, false);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        // readBodyFromStream reads the fields back in this same order, so changing the order
        // breaks reading of logs already written.
        StreamUtil.writeLong(m_id, os);
        StreamUtil.writeLong(m_previousBrokerId, os);
        StreamUtil.writeLong(m_restoringBrokerId, os);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        m_id = StreamUtil.readLong(in);
        m_previousBrokerId = StreamUtil.readLong(in);
        m_restoringBrokerId = StreamUtil.readLong(in);
    }

    public void redo(RecoveryMgr rm)
    {
        // Recovery replays the move with the values read from the log.
        rm.redoDurableSMOUpdate(m_id, m_previousBrokerId, m_restoringBrokerId);
    }


    public String toString()
    {
        return super.toString() + "DurableSMOUpdateEvt" + " id= " + m_id + " previousBrokerId= " + m_previousBrokerId + " restoringBrokerId= " + m_restoringBrokerId;
    }
}
