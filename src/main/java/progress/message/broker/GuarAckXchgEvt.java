package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

/**
 * Log event: the guaranteed acknowledgements of pub/sub messages exchanged with another broker (interbroker neighbour, routing node or exactly-once client) are complete. The body is the count of tracking numbers followed by the numbers; recovery
 * treats each as acknowledged.
 */
public class GuarAckXchgEvt extends LogEvent
{
    /**
     * Starts with room for 8 and doubles when full: 8, 16, 32 and so on.
     */
    private long[] m_trackings = new long[8];
    private int m_count;

    public GuarAckXchgEvt()
    {
    }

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

    public short type()
    {
        return IB_GUAR_ACK_XCHG_TYPE;
    }

    public void redo(RecoveryMgr rm)
    {
        long[] trackings;
        int count;
        synchronized (this) {
            // The array and count are taken together under the lock. A later addTracking either
            // writes past this count or swaps in a new array, so the loop reads a settled prefix.
            trackings = m_trackings;
            count = m_count;
        }
        for (int i = 0; i < count; i++)
            rm.redoGuarAckDone(trackings[i]);
    }

    protected synchronized int memSizeBody()
    {
        // Sized by capacity rather than count: with 9 trackings the array holds 16, so 16 + 128 =
        // 144.
        return 16 + m_trackings.length * 8;
    }

    protected synchronized int serializedSizeBody()
    {
        // A 4-byte count plus 8 bytes per tracking number; for example, 3 trackings take 28 bytes.
        return 4 + m_count * 8;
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

    protected synchronized void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        StreamUtil.writeInt(m_count, os);
        for (int i = 0; i < m_count; i++)
            StreamUtil.writeLong(m_trackings[i], os);
    }

    protected synchronized void readBodyFromStream(InputStream is, boolean tteTTLConvert) throws IOException
    {
        int n = StreamUtil.readInt(is);
        // A negative count cannot be valid; a count of zero reads back as an empty event.
        if (n < 0)
            throw new ECorruptLogEvent();
        // At least 8, so addTracking's doubling never starts from a zero-length array (0 * 2 would
        // stay 0).
        m_trackings = new long[Math.max(n, 8)];
        for (int i = 0; i < n; i++)
            m_trackings[i] = StreamUtil.readLong(is);
        m_count = n;
    }

    public String toString()
    {
        return super.toString() + "GuarAckXchgEvt count= " + getCount();
    }
}
