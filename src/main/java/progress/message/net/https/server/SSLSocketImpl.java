package progress.message.net.https.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import progress.message.net.ssl.ISSLSocket;
import progress.message.security.cert.X509Certificate;

/**
 * An accepted SSL socket of the SSL provider seen as a plain java.net.Socket, for the HTTP
 * server; the peer's certificates and the cipher suite stay available.
 */
public class SSLSocketImpl extends Socket
{
    private final ISSLSocket m_ssl;
    /**
     * The provider's plain socket: it carries the streams, ports and options, while m_ssl answers
     * for the peer address and the SSL details.
     */
    private final Socket m_socket;

    /**
     * The no-argument Socket superclass is never connected. Every Socket method the HTTP server
     * uses must be overridden to reach m_socket, or it acts on that unconnected base socket.
     */
    public SSLSocketImpl(ISSLSocket ssl)
    {
        m_ssl = ssl;
        m_socket = ssl.getImpl();
    }

    public X509Certificate getPeerCertificate() { return m_ssl.getPeerCertificate(); }
    public X509Certificate[] getPeerCertificateChain() { return m_ssl.getPeerCertificateChain(); }
    public String getCipherSuite() { return m_ssl.getCipherSuite(); }

    public InputStream getInputStream() throws IOException { return m_socket.getInputStream(); }
    public OutputStream getOutputStream() throws IOException { return m_socket.getOutputStream(); }
    /**
     * The peer address comes from the SSL socket, not from m_socket.
     */
    public InetAddress getInetAddress() { return m_ssl.getInetAddress(); }
    public InetAddress getLocalAddress() { return m_socket.getLocalAddress(); }
    public int getPort() { return m_socket.getPort(); }
    public int getLocalPort() { return m_socket.getLocalPort(); }
    public void setSoTimeout(int timeout) throws SocketException { m_socket.setSoTimeout(timeout); }
    public int getSoTimeout() throws SocketException { return m_socket.getSoTimeout(); }
    public void setTcpNoDelay(boolean on) throws SocketException { m_socket.setTcpNoDelay(on); }
    public boolean getTcpNoDelay() throws SocketException { return m_socket.getTcpNoDelay(); }
    public void setSoLinger(boolean on, int linger) throws SocketException { m_socket.setSoLinger(on, linger); }
    public int getSoLinger() throws SocketException { return m_socket.getSoLinger(); }
    public boolean isClosed() { return m_socket.isClosed(); }
    public boolean isConnected() { return m_socket.isConnected(); }
    public void shutdownInput() throws IOException { m_socket.shutdownInput(); }
    public void shutdownOutput() throws IOException { m_socket.shutdownOutput(); }
    /**
     * Only the provider's plain socket is closed; ISSLSocket has no close of its own.
     */
    public void close() throws IOException { m_socket.close(); }
    /**
     * Asks the SSL socket for its cipher suite on each call.
     */
    public String toString() { return "SSLSocketImpl[" + m_socket + ", " + m_ssl.getCipherSuite() + "]"; }
}
