package progress.message.broker.gs;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;

/**
 * The stamp of a global subscription request: a number this broker hands out in increasing order
 * (never below the current time in milliseconds, so the order holds across restarts), by which the
 * brokers tell a later request for a topic from an earlier one. It is written as one long.
 */
public final class GSVirtualClock
{
    private static final GSVirtualClock MAXIMUM = new GSVirtualClock(Long.MAX_VALUE);
    /**
     * Only changed inside assignVirtualClock, under the class lock; the first call therefore
     * returns the current time.
     */
    private static long s_last = 0;

    private final long m_clock;

    public GSVirtualClock(long clock)
    {
        m_clock = clock;
    }

    /** A new stamp, later than every stamp handed out before. */
    public static synchronized GSVirtualClock assignVirtualClock()
    {
        // Taking the larger of last+1 and the clock keeps stamps strictly increasing even within
        // one millisecond (last 1000, clock 1000 gives 1001), and starts them at the current time
        // after a restart.
        s_last = Math.max(s_last + 1, System.currentTimeMillis());
        return new GSVirtualClock(s_last);
    }

    /** The stamp later than every other. */
    public static GSVirtualClock maximum()
    {
        return MAXIMUM;
    }

    public long getVirtualClock()
    {
        return m_clock;
    }

    public int compareTo(GSVirtualClock other)
    {
        return Long.compare(m_clock, other.m_clock);
    }

    public static int serializedSize()
    {
        // Must match serialize and unserialize: one long, 8 bytes.
        return 8;
    }

    public void serialize(OutputStream out) throws IOException
    {
        StreamUtil.writeLong(m_clock, out);
    }

    public static GSVirtualClock unserialize(InputStream in) throws IOException
    {
        return new GSVirtualClock(StreamUtil.readLong(in));
    }

    public static GSVirtualClock unserialize(DataInput in) throws IOException
    {
        return new GSVirtualClock(in.readLong());
    }

    public String toString()
    {
        return Long.toString(m_clock);
    }
}
