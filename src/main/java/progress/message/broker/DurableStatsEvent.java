package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import progress.message.util.StreamUtil;

/**
 * Log event of the restorable message count and size of each durable subscriber, so that they
 * need not be counted in the database again after a restart. The body is the number of entries,
 * then for each the client id, the count and the size.
 */
public class DurableStatsEvent extends LogEvent
{
    /** The restorable messages of one durable subscriber. */
    public static class DurableStat
    {
        public final long m_clientId;
        public final long m_count;
        public final long m_size;

        public DurableStat(long clientId, long count, long size)
        {
            m_clientId = clientId;
            m_count = count;
            m_size = size;
        }
    }

    /**
     * This holds DurableStat entries in the order they were added or read.
     */
    private final ArrayList m_stats = new ArrayList();

    public DurableStatsEvent()
    {
    }

    public void addStat(Long clientId, long count, long size)
    {
        // Unboxing a null clientId throws NullPointerException.
        m_stats.add(new DurableStat(clientId.longValue(), count, size));
    }

    public short type()
    {
        return DURABLE_STATS_TYPE;
    }

    public void redo(RecoveryMgr rm)
    {
        // The list itself is passed to recovery, not a copy.
        rm.redoDurableStats(m_stats);
    }

    protected int memSizeBody()
    {
        return serializedSizeBody();
    }

    protected int serializedSizeBody()
    {
        // A 4-byte count, then 24 bytes (three longs) per entry. For example, 3 entries take 4 +
        // 72 = 76 bytes.
        return 4 + 24 * m_stats.size();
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
        // The count comes first so the reader knows how many entries follow. A count of 0 writes
        // only these 4 bytes.
        StreamUtil.writeInt(m_stats.size(), os);
        for (Iterator i = m_stats.iterator(); i.hasNext(); ) {
            DurableStat s = (DurableStat) i.next();
            StreamUtil.writeLong(s.m_clientId, os);
            StreamUtil.writeLong(s.m_count, os);
            StreamUtil.writeLong(s.m_size, os);
        }
    }

    protected void readBodyFromStream(InputStream is, boolean tteTTLConvert) throws IOException
    {
        // Cleared so that reading into a reused event does not keep entries from before.
        m_stats.clear();
        int n = StreamUtil.readInt(is);
        for (int i = 0; i < n; i++)
            m_stats.add(new DurableStat(StreamUtil.readLong(is), StreamUtil.readLong(is), StreamUtil.readLong(is)));
    }

    public String toString()
    {
        return super.toString() + "DurableStatsEvent entries= " + m_stats.size();
    }
}
