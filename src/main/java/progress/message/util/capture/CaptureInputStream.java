package progress.message.util.capture;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import progress.message.util.IDumpable;

/**
 * Passes its input through and keeps the last bytes in a CaptureBuffer.
 */
public class CaptureInputStream extends FilterInputStream implements IDumpable
{
    private final CaptureBuffer m_buffer;

    public CaptureInputStream(InputStream in, int captureSize)
    {
        super(in);
        m_buffer = new CaptureBuffer(captureSize);
    }

    public CaptureBuffer getCaptureBuffer()
    {
        return m_buffer;
    }

    public int read() throws IOException
    {
        int c = in.read();
        if (c >= 0)
            m_buffer.add(new byte[] { (byte)c }, 0, 1);
        return c;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        int n = in.read(b, off, len);
        // End of input (-1) and empty reads record nothing.
        if (n > 0)
            m_buffer.add(b, off, n);
        return n;
    }

    public long skip(long n) throws IOException
    {
        // The skipped bytes go through read so they are captured too. At most 4096 are skipped per
        // call, and callers must loop for more.
        byte[] b = new byte[(int)Math.min(n, 4096)];
        int r = read(b, 0, b.length);
        return Math.max(r, 0);
    }

    public void dump(StringBuffer buf)
    {
        m_buffer.dump(buf);
    }
}
