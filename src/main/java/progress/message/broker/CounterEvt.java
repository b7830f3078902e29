package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import progress.message.util.StreamUtil;

/**
 * Log event: a counter of a category (for ids given out) reached a value.
 */
public class CounterEvt extends LogEvent
{
    private short m_category;
    private long m_id;
    protected short m_eventType = COUNTER_TYPE;

    /**
     * The category says which counter the id belongs to; CounterManager keeps a separate value for
     * each category.
     */
    public CounterEvt(short pcategory, long pid)
    {
        m_category = pcategory;
        m_id = pid;
    }

    /**
     * For reading the event back from the log.
     */
    public CounterEvt()
    {
    }

    public short getCategory()
    {
        return m_category;
    }

    public long getId()
    {
        return m_id;
    }

    public short type()
    {
        return COUNTER_TYPE;
    }

    protected int memSizeBody()
    {
        return 2 + 8;
    }

    protected int serializedSizeBody()
    {
        // A 2-byte category plus an 8-byte id: 10 bytes.
        return 2 + 8;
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
        // The category comes before the id; readBodyFromStream reads them in the same order.
        StreamUtil.writeShort(m_category, os);
        StreamUtil.writeLong(m_id, os);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        m_category = StreamUtil.readShort(in);
        m_id = StreamUtil.readLong(in);
    }

    public void redo(RecoveryMgr rm)
    {
        // Replaying keeps only the highest id per category, so replaying the same event twice does
        // no harm.
        rm.redoCounter(m_category, m_id);
    }


    public String toString()
    {
        return super.toString() + "CounterEvt" + " category= " + m_category + " id= " + m_id;
    }
}
