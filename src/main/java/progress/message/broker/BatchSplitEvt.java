package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import progress.message.util.StreamUtil;

/**
 * Log event: a batch of messages (topic or queue) was split into single messages before delivery.
 */
public class BatchSplitEvt extends LogEvent
{
    private long m_tracking;
    private boolean m_pubSub;
    /**
     * type() returns BATCH_SPLIT_TYPE directly and does not read this field.
     */
    protected short m_eventType = BATCH_SPLIT_TYPE;

    public BatchSplitEvt(long ptracking, boolean ppubSub)
    {
        m_tracking = ptracking;
        m_pubSub = ppubSub;
    }

    /**
     * For reading the event back: readBodyFromStream fills both fields.
     */
    public BatchSplitEvt()
    {
    }

    long getTracking()
    {
        return m_tracking;
    }

    boolean isPubSub()
    {
        return m_pubSub;
    }

    public short type()
    {
        return BATCH_SPLIT_TYPE;
    }

    protected int memSizeBody()
    {
        // 8 bytes for the tracking number and 1 for the flag, matching writeBodyToStream. The
        // three sizes and the stream format must change together.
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
        // An event larger than the room left is refused whole rather than written in part.
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBodyToStream(os, false);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        StreamUtil.writeLong(m_tracking, os);
        StreamUtil.writeBoolean(m_pubSub, os);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        // Read in the order written: tracking number, then the flag.
        m_tracking = StreamUtil.readLong(in);
        m_pubSub = StreamUtil.readBoolean(in);
    }

    public void redo(RecoveryMgr rm)
    {
        rm.redoBatchSplit(this);
    }


    public String toString()
    {
        return super.toString() + "BatchSplitEvt" + " tracking= " + m_tracking + " pubSub= " + m_pubSub;
    }
}
