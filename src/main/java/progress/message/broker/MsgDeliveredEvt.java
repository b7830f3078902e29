package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import progress.message.util.StreamUtil;

/**
 * Log event: a guaranteed message was delivered to all its local recipients.
 */
public class MsgDeliveredEvt extends LogEvent
{
    private long m_tracking;
    protected short m_eventType = MSG_DELIVERED_TYPE;

    public MsgDeliveredEvt(long ptracking)
    {
        m_tracking = ptracking;
    }

    /**
     * For the log reader; the tracking number comes from readBodyFromStream.
     */
    public MsgDeliveredEvt()
    {
    }

    public long getTracking()
    {
        return m_tracking;
    }

    public short type()
    {
        return MSG_DELIVERED_TYPE;
    }

    protected int memSizeBody()
    {
        // One long, the tracking number: 8 bytes.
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
        // Checked before writing, so no part of an oversized body reaches the log.
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBodyToStream(os, false);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        StreamUtil.writeLong(m_tracking, os);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        m_tracking = StreamUtil.readLong(in);
    }

    public void redo(RecoveryMgr rm)
    {
        // Recovery replays the delivery by the message's tracking number.
        rm.redoMsgDelivered(m_tracking);
    }


    public String toString()
    {
        return super.toString() + "MsgDeliveredEvt" + " tracking= " + m_tracking;
    }
}
