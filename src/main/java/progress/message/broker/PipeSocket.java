/*
 * Provides an in-process ISocket built from two cross-connected Java pipe pairs. One side is made
 * with the no-argument constructor and its peer with PipeSocket(to), which ties each side's input
 * to the other's output. Bytes written to one side's buffered output stream reach the other side's
 * input stream once flushed. The network parts of the interface (handshakes, certificates,
 * addresses, ports and timeouts) are no-ops, nulls, zeros or the local loopback address.
 */
package progress.message.broker;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import progress.message.net.ISocket;
import progress.message.net.ProgressInetAddress;
import progress.message.security.cert.X509Certificate;

/**
 * A socket implementation to be used ONLY for local broker communication.  This class uses java
 * piped streams to transfer bytes.
 */
class PipeSocket implements ISocket
{

    private PipedInputStream m_is;
    private PipedOutputStream m_os;
    private BufferedOutputStream m_ob;

    PipeSocket()
    {
        m_is = new PipedInputStream();
        m_os = new PipedOutputStream();
        // Writes are buffered, so a writer must flush before the peer can read those bytes.
        m_ob = new BufferedOutputStream(m_os);
    }

    /**
     * Meant for a PipeSocket whose streams are not yet connected; piped streams that are already
     * connected make these constructors throw IOException.
     */
    PipeSocket(PipeSocket to) throws IOException
    {
        // As with any Java pipe, each end should be read or written from its own thread, because a
        // single thread doing both can block forever once the pipe buffer fills or empties.
        m_is = new PipedInputStream(to.m_os);
        m_os = new PipedOutputStream(to.m_is);
        m_ob = new BufferedOutputStream(m_os);
    }

    public void close() throws IOException
    {
        m_is.close();
        m_os.close();
    }

    /**
     * The buffer-size hints are ignored, and both getter overloads hand back the same two streams.
     */
    public InputStream getInputStream(int maxBufferSize, int minBufferSize, int initialBufferSize)
            throws IOException
    {
        return m_is;
    }

    public OutputStream getOutputStream(int maxBufferSize, int minBufferSize, int initialBufferSize)
            throws IOException
    {
        return m_ob;
    }

    public InputStream getInputStream() throws IOException
    {
        return m_is;
    }

    public OutputStream getOutputStream() throws IOException
    {
        return m_ob;
    }

    public final long getKeepAliveTimeout()
    {
        return 0L;
    }

    public void startProgressHandshake()
    {
    }

    public void startProgressRenegotiate()
    {

    }

    public X509Certificate getCertificate()
    {
        return null;
    }

    public X509Certificate getPeerCertificate()
    {
        return null;
    }

    public X509Certificate[] getPeerCertificateChain()
    {
        return null;
    }

    public String getAcceptorName()
    {
        return null;
    }

    public String getRemoteAddress()
    {
        return null;
    }

    public String getLocalAddress()
    {
        return null;
    }

    public ProgressInetAddress getInetAddress()
    {
        try
        {
            ProgressInetAddress pinet = null;
            // If the loopback lookup throws an IOException, the catch below returns null instead.
            pinet = ProgressInetAddress.getLocalLoopbackAddress();
            if (pinet == null)
                return null;
            else
                return pinet;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * An in-process pipe has no ports, so this and getLocalPort report 0.
     */
    public int getPort()
    {
        return 0;
    }

    public ProgressInetAddress getLocalInetAddress()
    {
        return getInetAddress();
    }

    public int getLocalPort()
    {
        return 0;
    }

    public void startTransportHandshake() throws IOException
    {
    }

    public void setSoTimeout(int timeout) throws IOException
    {
    }

}
