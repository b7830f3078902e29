package progress.message.util.capture;

import java.util.ArrayList;
import java.util.List;

import progress.message.util.Hex;

/**
 * Keeps the last bytes read from a connection (a ring of a set size) with notes on what was
 * read, for a diagnostic dump after a failure. A size of 0 keeps nothing.
 */
public class CaptureBuffer
{
    private static final int MAX_NOTES = 64;

    private byte[] m_ring;
    private long m_total;
    private final List<String> m_notes = new ArrayList<String>();

    public CaptureBuffer(int size)
    {
        // A negative size becomes 0, which turns capture off.
        m_ring = new byte[Math.max(size, 0)];
    }

    /** Changes the size; the bytes kept so far are dropped. */
    public synchronized void resize(int size)
    {
        m_ring = new byte[Math.max(size, 0)];
        // The notes are kept, so their offsets still count bytes from before the resize.
        m_total = 0;
    }

    public synchronized void add(byte[] b, int off, int len)
    {
        int n = m_ring.length;
        if (n == 0)
            return;
        for (int i = 0; i < len; i++)
            m_ring[(int)((m_total + i) % n)] = b[off + i];
        // With a size of 0 the method returns early, so m_total stays 0.
        m_total += len;
    }

    /** Adds a note, tagged with the number of bytes read so far; only the latest notes are kept. */
    public synchronized void annotate(String note)
    {
        // Beyond MAX_NOTES, the oldest note is dropped first.
        if (m_notes.size() == MAX_NOTES)
            m_notes.remove(0);
        m_notes.add("@" + m_total + ": " + note);
    }

    /** The bytes kept, oldest first. */
    public synchronized byte[] getCaptured()
    {
        int n = m_ring.length;
        int len = (int)Math.min(m_total, n);
        byte[] out = new byte[len];
        // For example, with n = 4 and m_total = 10, start is 6 and the slots are read in order 2,
        // 3, 0, 1.
        long start = m_total - len;
        for (int i = 0; i < len; i++)
            out[i] = m_ring[(int)((start + i) % n)];
        return out;
    }

    public synchronized void dump(StringBuffer buf)
    {
        buf.append("Captured ").append(Math.min(m_total, m_ring.length)).append(" of ")
           .append(m_total).append(" bytes read\n");
        for (String note : m_notes)
            buf.append(note).append('\n');
        buf.append(Hex.dumpString(getCaptured())).append('\n');
    }
}
