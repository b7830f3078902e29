package progress.message.net.evs;

import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.strm.EvsOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressSocket;
import progress.message.util.ExtendedBufferedInputStream;

/**
 * A connection carried by a (blocking) EVS network link, such as one the HTTP tunnel server link
 * accepted: reads come from the link, writes go through an EvsOutputStream.
 */
public class ProgressEvsSocket extends ProgressSocket
{
    private final IEvsNetworkLink m_link;
    private InputStream m_in;
    private OutputStream m_out;

    public ProgressEvsSocket(IEvsNetworkLink link)
    {
        m_link = link;
    }

    public synchronized InputStream getInputStream() throws IOException
    {
        // The stream is made once, under the lock, and the same one is returned on every call.
        if (m_in == null)
            m_in = new InputStream()
            {
                private final EvsNetworkLinkResult m_result = new EvsNetworkLinkResult();

                public int read() throws IOException
                {
                    byte[] b = new byte[1];
                    // The mask keeps byte 0xFF as 255, so it is not taken for end of stream (-1).
                    return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
                }

                public int read(byte[] b, int off, int len) throws IOException
                {
                    // A zero length returns 0 without touching the link, as the InputStream
                    // contract requires.
                    if (len == 0)
                        return 0;
                    return m_link.read(ByteBuffer.wrap(b, off, len), m_result);
                }
            };
        return m_in;
    }

    public InputStream getInputStream(int maxSize, int minSize, int initialSize) throws IOException
    {
        // Each call wraps the shared stream in a new buffer. Only maxSize is used; minSize and
        // initialSize are ignored.
        return new ExtendedBufferedInputStream(getInputStream(), maxSize);
    }

    public synchronized OutputStream getOutputStream(int maxSize, int minSize, int initialSize) throws IOException
    {
        if (m_out == null)
            m_out = new EvsOutputStream(m_link, maxSize, minSize, initialSize);
        return m_out;
    }

    public OutputStream getOutputStream() throws IOException
    {
        // If this is called first, the shared stream is made with all sizes 0.
        return getOutputStream(0, 0, 0);
    }

    public long getKeepAliveTimeout()
    {
        return m_link.getKeepAlive();
    }

    public void setSoTimeout(int timeout) throws IOException
    {
        m_link.setSOTimeout(timeout);
    }

    public void close() throws IOException
    {
        m_link.close(new EvsNetworkLinkResult(), true);
    }

    public int getPort()
    {
        return m_link.getRemotePort();
    }

    public ProgressInetAddress getInetAddress()
    {
        return m_link.getRemoteInetAddress() == null ? null : new ProgressInetAddress(m_link.getRemoteInetAddress());
    }

    public int getLocalPort()
    {
        return m_link.getLocalPort();
    }

    public ProgressInetAddress getLocalInetAddress()
    {
        return m_link.getLocalInetAddress() == null ? null : new ProgressInetAddress(m_link.getLocalInetAddress());
    }

    public String toString()
    {
        return m_link.toString();
    }
}
