/*
 * Runs an HTTPS listener on top of the HTTP server base class. The constructor builds an SSL
 * server control from the properties (key and certificate chain, cipher suites, optional client CA
 * trust), opens the SSL server socket with it and registers this object as a listener of a new
 * Jetty HttpServer. acceptSocket accepts on that SSL socket and wraps each result as a plain
 * Socket; handle and handleConnection then run it through a SonicHttpsConnection and close it
 * afterwards. Tunnel sockets are queued by addHttpsConnection and taken by acceptHttpsConnection.
 * stop sets m_stopped and closes and nulls the SSL socket, after which acceptSocket returns null
 * and acceptHttpsConnection throws.
 */
package progress.message.net.https.server;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.security.ssl.SSLUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;
import java.util.Vector;

import org.mortbay.http.HttpConnection;
import org.mortbay.http.HttpServer;
import org.mortbay.util.InetAddrPort;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.http.server.HttpConnectionHandler;
import progress.message.net.http.server.HttpXProtocolHandlerFactory;
import progress.message.net.http.server.SonicHttpServer;
import progress.message.net.https.ProgressHttpsSocketFactory;
import progress.message.net.https.server.tunnel.HttpsConnectionSocket;
import progress.message.net.https.server.tunnel.HttpsTunnelHandlerFactory;
import progress.message.net.prAccessor;
import progress.message.net.ssl.ISSLControl;
import progress.message.net.ssl.ISSLImpl;
import progress.message.net.ssl.ISSLServerSocket;
import progress.message.net.ssl.ISSLSocket;

/**
 * SonicHttpsServer extends SonicHttpServer and uses HTTPS.
 */
public class SonicHttpsServer extends SonicHttpServer
{
    /**
     * Use serialVersionUID for interoperability.
     */
    private final static long serialVersionUID = 3256438088602695733L;

    /**
     * The SSL server socket
     */
    private ISSLServerSocket m_serverSocket = null;

    /**
     * the last used accept timeout
     */
    private int m_acceptTimeout = -1;

    /**
     * whether the server has been stopped m_stopped = false while the server is
     * running. It is set to true when the server is stopped by stop()
     */
    private boolean m_stopped = false;
    // DEBUG purposes only
    private static int _connectionCount = 0;
    /**
     * Guards the increment and print of _connectionCount in handleConnection so concurrent handler
     * threads each get a distinct count; both are touched only when DEBUG is on.
     */
    private static Object _mutex = new Object();// DEBUG purposes only

    /**
     * Constructor -- same as super
     */
    public SonicHttpsServer(ProgressInetAddress bindAddr, int port, int backlog)
        throws IOException
    {

        this(bindAddr, port, backlog, null);
    }

    /**
     * Constructor -- same as super
     */
    public SonicHttpsServer(ProgressInetAddress bindAddr, int port, int backlog, Properties properties) throws IOException
    {
        super(bindAddr, port, properties, false);
        // HTTPS tunnel handling takes precedence over the other protocol factories.
        HttpXProtocolHandlerFactory httpsFactory = new HttpsTunnelHandlerFactory(
                (Properties) null, null);
        m_httpConnectionHandler.insertProtocolFactory(httpsFactory, 0);
        // Do server initialization for SSL.
        ISSLImpl sslFactory = ProgressHttpsSocketFactory.getSSLFactory();
        // The control only collects settings; every configure call below must run before it is
        // handed to createSSLServerSocket, which builds the socket from it.
        ISSLControl sslControl = sslFactory.createSSLServerControl();

        String keyPwd = SSLUtil.getProperty(m_props,
            "SSL_PRIVATE_KEY_PASSWORD", null);
        // The chain and key forms default to "LIST" and "PKCS8" when their properties are absent;
        // a false return aborts construction, so no socket is opened with a missing or bad key.
        if (sslControl.configureKeyAndCertificate(SSLUtil.getProperty(m_props,
            "SSL_CERTIFICATE_CHAIN", null),
            SSLUtil.getProperty(m_props,
                "SSL_CERTIFICATE_CHAIN_FORM", "LIST"),
            SSLUtil.getProperty(m_props, "SSL_PRIVATE_KEY", null), 
            SSLUtil.getProperty(
                m_props, "SSL_PRIVATE_KEY_FORM", "PKCS8"), keyPwd) == false)
        {
            throw new ESocketConfigException(
                prAccessor.getString("CertLoadFailure"));
        }
        // Cipher suites
        String suiteStr = SSLUtil.getProperty(m_props,
            "SSL_CIPHER_SUITES", null);
        Vector suites = SSLUtil.getCipherSuites(suiteStr, DEBUG);
        if (sslControl.configureCipherSuites(suites) == false)
        {
            // The raw property string is appended to the message so the rejected suite list shows
            // in the error.
            throw new ESocketConfigException(prAccessor
                .getString("CipherSuiteConfig")
                + suiteStr);
        }

        // Only the value "true", ignoring case, turns this on; a missing or other value skips
        // trust setup. When it is on but no CA directory is set, no trust decider is configured
        // and no error is raised.
        if (SSLUtil.getProperty(m_props,
            "SSL_CLIENT_AUTHENTICATION", "false")
            .equalsIgnoreCase("true"))
        {
            // trusted CA certificates directory
            String trustInfo = SSLUtil.getProperty(m_props, 
                    "SSL_CA_CERTIFICATES_DIR", null);
            try
            {
                if ((trustInfo != null)
                    && (sslControl.configureTrustDecider(trustInfo, null) == false))
                {
                    throw new ESocketConfigException(prAccessor
                        .getString("CACertLoadFailure"));
                }
            }
            catch (Exception ex)
            {
                // Any exception here, including the ESocketConfigException thrown just above, is
                // rewrapped with only its message, so the original stack trace is dropped.
                throw new ESocketConfigException(ex.getMessage());
            }
        }
        // Allocate the SSL server socket.
        m_serverSocket = sslFactory.createSSLServerSocket(bindAddr, port,
            backlog, sslControl, m_props);
        // The max idle time doubles as the first accept timeout; zero or negative leaves the
        // socket timeout unset. The value is cached so acceptSocket only calls setSoTimeout when a
        // different timeout is requested.
        m_acceptTimeout = getMaxIdleTimeMs();
        if (m_acceptTimeout > 0)
        {
            m_serverSocket.setSoTimeout(m_acceptTimeout);
        }

        m_server = new org.mortbay.http.HttpServer();

        if (bindAddr != null)
        {
            // With a null bind address setHost is not called, so the host stays whatever the base
            // class set.
            setHost(bindAddr.getHostAddress(false));
        }

        m_server.addListener(this);
    }

    /**
     * Stops acceptors and handlers so no more connections are processed.
     */
    @Override
    public void stop() throws InterruptedException
    {
        // Makes stop idempotent: a second call returns before super.stop and before touching the
        // socket.
        if (m_stopped)
        {
            return;
        }
        m_stopped = true;
        super.stop();
        if (m_serverSocket != null)
        {
            try
            {
                // A close failure is ignored, but the finally still nulls the field, so
                // acceptSocket returns null from then on either way.
                m_serverSocket.getImpl().close();
            }
            catch (IOException ioe)
            {
                // ignore
            }
            finally
            {
            	m_serverSocket = null;        	
            }
        }
    }

    /**
     * Returns this socket's HttpConnectionHandler (package access).
     */
    HttpConnectionHandler getHandler()
    {
        return m_httpConnectionHandler;
    }

    /**
     * Adds the new connection to the queue.
     */
    public void addHttpsConnection(HttpsConnectionSocket socket)
    {
        m_connectionQueue.add(socket);
    }

    /**
     * called initially when server socket accepts a connection
     * 
     * @param serverSocket
     *            the jetty server socket: ignored
     */
    protected Socket acceptSocket(ServerSocket serverSocket, int acceptTimeout)
    {
        // The serverSocket argument is ignored; accepts always go to the SSL socket, and a null
        // field means stop has run.
        if (m_serverSocket == null)
        {
            return null;
        }
        try
        {
            // change accept timeout
            if (m_acceptTimeout != acceptTimeout)
            {
                m_acceptTimeout = acceptTimeout;
                m_serverSocket.setSoTimeout(m_acceptTimeout);
            }
            // On slow SSL handshake must set timeout and catch it.
            ISSLSocket newSock = m_serverSocket.accept();

            // set read timeout to generally avoid hanging the broker
            newSock.setSoTimeout(HTTP_BROKER_READ_TIMEOUT);

            // Wrapping lets the SSL socket pass through code that expects a java.net.Socket.
            return new SSLSocketImpl(newSock);
        }
        catch (ESocketConfigException scex)
        {
            // On a socket configuration error stop the server.
            try
            {
                // A configuration error shuts the whole server down; the interrupt from stop is
                // swallowed and the method falls through to return null.
                stop();
            }
            catch (InterruptedException ex)
            {
                // ignore
            }
        }
        catch (IOException ioe)
        //Accept timed out
        {
            String msg = ioe.getMessage();
            String jettyMsg = "Accept timed out";
            // Timeouts and closes are recognised by a case-insensitive message prefix; for example
            // "Accept timed out after 30000ms" matches the 16-character prefix. The length check
            // keeps substring from throwing on shorter messages.
            if (msg != null && msg.length() >= jettyMsg.length()
                && jettyMsg.equalsIgnoreCase(msg.substring(0, jettyMsg.length())))
            {
                return null;
            }
            jettyMsg = "socket closed";
            if (msg != null && msg.length() >= jettyMsg.length()
                && jettyMsg.equalsIgnoreCase(msg.substring(0, jettyMsg.length())))
            {
                return null;
            }
            // Any other IOException is only printed in debug mode; like every failure path, it
            // ends in a null return.
            if (DEBUG)
            {
                if (ioe instanceof InterruptedIOException)
                {
                    System.out.print(Thread.currentThread()
                        + " idle (accept) timeout expired.");
                }
                else
                {
                    ioe.printStackTrace();
                }
            }
        }

        return null;
    }// acceptSocket

    /**
     * Remove the next connection from the queue.
     * 
     * If the tread interrupted it returns null
     */
    public HttpsConnectionSocket acceptHttpsConnection() throws IOException
    {
        if (m_stopped)
        {
            // After stop, callers get an exception at once instead of waiting on a queue that will
            // no longer be filled.
            throw new ESocketConfigException(
                "SonicHttpsServer no longer accepting connection.");
        }
        try
        {
            // If remove is interrupted, the method returns null rather than a socket, so callers
            // must check for null.
            return (HttpsConnectionSocket) m_connectionQueue.remove();
        }
        catch (InterruptedException ie)
        {
            // ignore
        }
        return null;
    }

    /**
     * Returns the implementation of the SSL server socket.
     */
    protected ServerSocket newServerSocket(InetAddrPort address,
        int acceptQueueSize) throws IOException
    {
    	// The address and queue size are ignored because binding and backlog were already applied
    	// when the SSL socket was created in the constructor.
    	return m_serverSocket.getImpl();
    }

    /**
     * (overrides handle)
     */
    final public void handle(Object job)
    {
        Socket socket = (Socket) job;

        // A null or already closed job is dropped without touching it, and the finally below then
        // closes nothing.
        if (socket == null || socket.isClosed())
        {
            //very strange connection
            // cannot do something else than return
            return;
        }
        try
        {
            socket.setTcpNoDelay(TCP_NODELAY);
            // Errors from handling are swallowed, so one bad client cannot stop this handler
            // thread.
            handleConnection(socket);
        }
        catch (SocketException se)
        {
            //Client Socket is not connected
            return;
        }
        catch (Exception e)
        {
            return;
        }
        finally
        {
            if (socket != null)
            {
                try
                {
                    // The socket is closed on every path, so all use of it by the connection must
                    // end before handleConnection returns.
                    socket.close();
                }
                catch (Exception e)
                {
                    //nothing -- cleanup
                }
            }
        }
    }

    /**
     * (extends handleConnection)
     */
    @Override
    protected void handleConnection(Socket socket)
    {
        HttpConnection connection = null;

        try
        {
            if (DEBUG)
            {
                synchronized (_mutex)
                {
                    _connectionCount++;

                    if (
                        DEBUG)
                    {
                        System.out
                            .println(Thread.currentThread()
                                + " handling new connection "
                                + _connectionCount + " from "
                                + socket.getInetAddress() + ":"
                                + socket.getPort());
                    }
                }
            }
            connection = new SonicHttpsConnection(this, socket);
        }
        catch (Exception ex)
        {
            // Connection error occurred..
            StringBuffer log = new StringBuffer(
                "Https connection error occurred..");
            log.append(" ").append("Reason=").append(ex.getMessage());
            log.append(", ").append("Client IP=").append(
                socket.getInetAddress().getHostAddress());
            // A failed connection setup is logged with its reason and client IP at level 2, and
            // connection stays null, so handling is skipped.
            BrokerComponent.getComponentContext().logMessage(log.toString(), 2);
        }

        if (connection != null)
        {
            try
            {
                // Any failure while handling is swallowed; the socket is still closed by the
                // finally in handle.
                connection.handle();
            }
            catch (Exception ioe)
            {
                // Nothing
            }
        }
    }// handleConnection
}// SonicHttpsServer
