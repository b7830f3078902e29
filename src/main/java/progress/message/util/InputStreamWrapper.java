package progress.message.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that reads from an inner stream which can be swapped while it is in use (to
 * slide a decompressing stream under the readers of a connection).
 */
public class InputStreamWrapper extends InputStream
{
    /**
     * Volatile so that a stream swapped in by one thread is seen by the next read on another.
     */
    private volatile InputStream m_in;

    public InputStreamWrapper(InputStream in)
    {
        m_in = in;
    }

    public InputStream getInputStream()
    {
        return m_in;
    }

    public void setInputStream(InputStream in)
    {
        // A read already running on the old stream finishes on that stream.
        m_in = in;
    }

    public int read() throws IOException
    {
        return m_in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        return m_in.read(b, off, len);
    }

    public int available() throws IOException
    {
        return m_in.available();
    }

    public void close() throws IOException
    {
        // Closes only the current inner stream.
        m_in.close();
    }
}
