package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.ArrayUtil;
import progress.message.util.StreamUtil;

/**
 * Log event: queue messages whose delivery was in doubt (their receiver went away before it
 * acknowledged) go back on their queues. The body is the count of tracking numbers followed by the
 * numbers; recovery clears the receiver of each.
 */
public class InDoubtQMsgReenqueueEvt extends LogEvent
{
    /**
     * Starts with room for 8 numbers and doubles when full; only the first m_count slots are in
     * use.
     */
    private long[] m_trackings = new long[8];
    private int m_count;

    public InDoubtQMsgReenqueueEvt()
    {
    }

    /**
     * Growth example: 8 numbers fit, the ninth grows the array to 16, the seventeenth to 32.
     */
    public synchronized void addTracking(long tracking)
    {
        if (m_count == m_trackings.length) {
            long[] bigger = new long[m_count * 2];
            System.arraycopy(m_trackings, 0, bigger, 0, m_count);
            m_trackings = bigger;
        }
        m_trackings[m_count++] = tracking;
    }

    public synchronized int getCount()
    {
        return m_count;
    }

    public synchronized long[] getTrackings()
    {
        // Returns a copy sized to the count, so later additions do not show in it.
        long[] result = new long[m_count];
        System.arraycopy(m_trackings, 0, result, 0, m_count);
        return result;
    }

    public short type()
    {
        return GR_INDOUBT_QREENQUEUE_TYPE;
    }

    /** Recovery takes the numbers packed 8 bytes each. */
    public void redo(RecoveryMgr rm)
    {
        // The numbers are packed under the lock, so the call into recovery runs without holding
        // it.
        byte[] packed;
        synchronized (this) {
            packed = new byte[m_count * 8];
            for (int i = 0; i < m_count; i++)
                ArrayUtil.writeLong(packed, i * 8, m_trackings[i]);
        }
        rm.redoInDoubtQMsgReenqueue(packed);
    }

    protected synchronized int memSizeBody()
    {
        // Counts the whole array, not just the used part: 10 numbers in 16 slots give 16 + 128 =
        // 144 here, while serializedSizeBody gives 4 + 80 = 84.
        return 16 + m_trackings.length * 8;
    }

    protected synchronized int serializedSizeBody()
    {
        return 4 + m_count * 8;
    }

    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        // Checks the full size first, so nothing is written when the body does not fit.
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBodyToStream(os, false);
    }

    protected synchronized void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        StreamUtil.writeInt(m_count, os);
        for (int i = 0; i < m_count; i++)
            StreamUtil.writeLong(m_trackings[i], os);
    }

    protected synchronized void readBodyFromStream(InputStream is, boolean tteTTLConvert) throws IOException
    {
        int n = StreamUtil.readInt(is);
        // The count written is never negative, so a negative count means a corrupt event.
        if (n < 0)
            throw new ECorruptLogEvent();
        // At least 8 slots, so an event read back with 0 numbers can still grow: doubling an empty
        // array would leave it empty.
        m_trackings = new long[Math.max(n, 8)];
        for (int i = 0; i < n; i++)
            m_trackings[i] = StreamUtil.readLong(is);
        m_count = n;
    }

    public String toString()
    {
        return super.toString() + "InDoubtQMsgReenqueueEvt count= " + getCount();
    }
}
