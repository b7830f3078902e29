package progress.message.net;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * The base of the listening sockets the socket factories make.
 */
public abstract class ProgressServerSocket
{
    /** The listening socket, when the subclass has one. */
    protected ServerSocket m_impl;

    /** Waits for the next connection. */
    public abstract ProgressSocket accept() throws IOException;

    public void close() throws IOException
    {
        // Without a listening socket this does nothing. Subclasses that keep no m_impl override
        // it.
        if (m_impl != null)
            m_impl.close();
    }

    /** The port listened on, or -1 without a listening socket. */
    public int getLocalPort()
    {
        return m_impl != null ? m_impl.getLocalPort() : -1;
    }

    /** The address listened on, or null. */
    public ProgressInetAddress getInetAddress()
    {
        // A ServerSocket that is not bound reports a null address, and that also gives null here.
        if (m_impl != null && m_impl.getInetAddress() != null)
            return new ProgressInetAddress(m_impl.getInetAddress());
        return null;
    }
}
