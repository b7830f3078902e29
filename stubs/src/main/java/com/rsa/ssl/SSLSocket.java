// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.cert.Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;

import com.rsa.certj.cert.X509Certificate;

/**
 * An SSL socket over a plain one (parentSocket). The handshake runs when a stream is first
 * asked for.
 */
public class SSLSocket extends Socket
{
    /** The plain socket under the SSL layer. */
    public Socket parentSocket;

    private final javax.net.ssl.SSLSocket m_ssl;
    private final SSLParams m_params;
    private boolean m_handshakeDone = false;

    /** A client over a connected socket (a proxy tunnel, for instance). */
    public SSLSocket(Socket socket, SSLParams params) throws IOException
    {
        this(socket, params, false);
    }

    public SSLSocket(String host, int port, SSLParams params) throws IOException
    {
        this(new Socket(host, port), params, false);
    }

    SSLSocket(Socket socket, SSLParams params, boolean server) throws IOException
    {
        parentSocket = socket;
        m_params = params;
        InetAddress a = socket.getInetAddress();
        m_ssl = (javax.net.ssl.SSLSocket) params.createContext().getSocketFactory()
                .createSocket(socket, a == null ? null : a.getHostAddress(), socket.getPort(), true);
        m_ssl.setUseClientMode(!server);
        if (server && params.isClientAuthRequired())
            m_ssl.setNeedClientAuth(true);
        if (params.getJSSECipherSuites() != null)
            m_ssl.setEnabledCipherSuites(params.getJSSECipherSuites());
        if (params.getJSSEProtocols() != null)
            m_ssl.setEnabledProtocols(params.getJSSEProtocols());
    }

    private synchronized void handshake() throws IOException
    {
        if (m_handshakeDone)
            return;
        m_handshakeDone = true;
        try
        {
            m_ssl.startHandshake();
        }
        catch (javax.net.ssl.SSLException e)
        {
            throw new AlertException(e.getMessage());
        }
        m_params.debug("cipher suite " + m_ssl.getSession().getCipherSuite());
    }

    public InputStream getInputStream() throws IOException
    {
        handshake();
        return m_ssl.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        handshake();
        return m_ssl.getOutputStream();
    }

    /** The peer's chain, its own certificate first; null before the handshake or without one. */
    public X509Certificate[] getPeerCertificateChain()
    {
        try
        {
            Certificate[] certs = m_ssl.getSession().getPeerCertificates();
            X509Certificate[] r = new X509Certificate[certs.length];
            for (int i = 0; i < r.length; i++)
                r[i] = new X509Certificate((java.security.cert.X509Certificate) certs[i]);
            return r;
        }
        catch (SSLPeerUnverifiedException e)
        {
            return null;
        }
    }

    public CipherSuite getCipherSuite()
    {
        String name = m_ssl.getSession().getCipherSuite();
        return new CipherSuite(name, name);
    }

    /** Null: JSSE does not compress records. */
    public CompressionMethod getCompression()
    {
        return null;
    }

    public void close() throws IOException
    {
        m_ssl.close();
        parentSocket.close();
    }

    public boolean isClosed() { return m_ssl.isClosed(); }
    public boolean isConnected() { return parentSocket.isConnected(); }
    public InetAddress getInetAddress() { return parentSocket.getInetAddress(); }
    public InetAddress getLocalAddress() { return parentSocket.getLocalAddress(); }
    public int getPort() { return parentSocket.getPort(); }
    public int getLocalPort() { return parentSocket.getLocalPort(); }
    public void setSoTimeout(int timeout) throws SocketException { m_ssl.setSoTimeout(timeout); }
    public int getSoTimeout() throws SocketException { return m_ssl.getSoTimeout(); }
    public void setTcpNoDelay(boolean on) throws SocketException { parentSocket.setTcpNoDelay(on); }
    public boolean getTcpNoDelay() throws SocketException { return parentSocket.getTcpNoDelay(); }
    public void setKeepAlive(boolean on) throws SocketException { parentSocket.setKeepAlive(on); }
    public void shutdownInput() throws IOException { m_ssl.shutdownInput(); }
    public void shutdownOutput() throws IOException { m_ssl.shutdownOutput(); }
    public String toString() { return "SSLSocket[" + parentSocket + "]"; }
}
