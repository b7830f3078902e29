package progress.message.net.https;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.Principal;
import java.util.Properties;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.http.client.tunnel.HttpClientSocket;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.net.https.server.SonicHttpsServer;
import progress.message.net.https.server.tunnel.HttpsConnectionSocket;
import progress.message.net.ssl.ISSLImpl;
import progress.message.net.ssl.ProgressSslSocketFactory;
import progress.message.security.cert.X509Certificate;

/**
 * The factory of the https socket type: a listening socket is the broker's embedded HTTPS server,
 * whose accept() takes the tunnelled connections; clients tunnel through HTTPS.
 */
public final class ProgressHttpsSocketFactory extends ProgressSocketFactory
{
    /** The SSL provider, the one the ssl socket type uses. */
    public static ISSLImpl getSSLFactory() throws ESocketConfigException
    {
        return ProgressSslSocketFactory.getSSLImpl();
    }

    public ProgressServerSocket createProgressServerSocket(Principal principal, int port, int backlog,
                                                           ProgressInetAddress bindAddr, Properties properties)
        throws IOException
    {
        // The result is unused. The call makes an SSL configuration error surface as
        // ESocketConfigException before a server starts.
        getSSLFactory();
        return new HttpsServerSocket(port, backlog, bindAddr, properties);
    }

    public ProgressSocket createProgressSocket(Principal principal, String host, int port,
                                               Object properties, IHttpProxyConfig proxyConfig)
        throws IOException
    {
        return new HttpsSocket(new HttpsClientSocket(host, port, properties, proxyConfig));
    }

    /** A tunnelled connection; the certificates are those of the HTTPS connection that opened it. */
    static final class HttpsSocket extends ProgressSocket
    {
        /**
         * Wraps either a client HttpsClientSocket or a server-side HttpsConnectionSocket.
         */
        HttpsSocket(java.net.Socket tunnel)
        {
            m_impl = tunnel;
        }

        public X509Certificate getPeerCertificate()
        {
            // Only an IHttpsSocket carries certificates; any other socket reports null.
            return m_impl instanceof IHttpsSocket ? ((IHttpsSocket) m_impl).getPeerCertificate() : null;
        }

        public X509Certificate[] getPeerCertificateChain()
        {
            return m_impl instanceof IHttpsSocket ? ((IHttpsSocket) m_impl).getPeerCertificateChain() : null;
        }
    }

    /** The client end of a tunnel over HTTPS. */
    static final class HttpsClientSocket extends HttpClientSocket
    {
        /**
         * The same tunnel client as plain HTTP; only the scheme and the reading of the id and the
         * pull length differ.
         */
        HttpsClientSocket(String host, int port, Object props, IHttpProxyConfig pConfig)
            throws UnknownHostException, IOException
        {
            super(host, port, props, pConfig);
        }

        protected String getProtocol()
        {
            return "https";
        }

        /** The HTTPS tunnel server sends the new connection's id as the 4-byte body of its reply. */
        protected int getConnectionId(java.net.URLConnection connection) throws IOException
        {
            // Big-endian, as DataInputStream reads it. A body shorter than 4 bytes throws
            // EOFException.
            return new java.io.DataInputStream(connection.getInputStream()).readInt();
        }

        /**
         * A data reply (200 to a pull) of the HTTPS tunnel server starts with the length of its
         * data, 4 bytes; -1 there says the connection has ended (the end of the input). Other
         * replies carry their length in the header.
         */
        protected int getContentLength(java.net.URLConnection connection) throws IOException
        {
            // Other paths, and non-200 replies to a pull, use the header length. For a 200 pull,
            // the bytes 00 00 01 00 mean 256 bytes of data follow.
            if (!connection.getURL().getPath().endsWith(REQUEST_DATA_URI)
                || getResponseCode(connection) != java.net.HttpURLConnection.HTTP_OK)
                return super.getContentLength(connection);
            int len = new java.io.DataInputStream(connection.getInputStream()).readInt();
            // Any negative value ends the connection as EOFException instead of giving a length.
            if (len < 0)
                throw new java.io.EOFException("HTTPS tunnel connection ended by the broker");
            return len;
        }
    }

    /** Server socket over a SonicHttpsServer; accept() takes its queued tunnelled connections. */
    static final class HttpsServerSocket extends ProgressServerSocket
    {
        private SonicHttpsServer m_server;
        /**
         * getLocalPort reports the port given to the constructor, not one read back from the
         * server.
         */
        private final int m_port;

        HttpsServerSocket(int port, int backlog, ProgressInetAddress bindAddr, Properties properties)
            throws IOException
        {
            m_port = port;
            try
            {
                // The server starts here, not on the first accept().
                m_server = new SonicHttpsServer(bindAddr, port, backlog, properties);
                m_server.start();
            }
            catch (IOException e)
            {
                // IOExceptions pass unchanged. Any other failure is wrapped with itself as the
                // cause, since this constructor declares only IOException.
                throw e;
            }
            catch (Exception e)
            {
                IOException ioe = new IOException(e.getMessage());
                ioe.initCause(e);
                throw ioe;
            }
        }

        public ProgressSocket accept() throws IOException
        {
            // A null is treated like the sentinel.
            HttpsConnectionSocket s = m_server.acceptHttpsConnection();
            // The sentinel queued by close() ends the accept loop.
            if (s == null || s instanceof EOFSocket)
                throw new IOException("HTTPS server socket closed");
            return new HttpsSocket(s);
        }

        public void close() throws IOException
        {
            // An InterruptedException from stopping or queueing is not passed on, and close
            // returns normally.
            try
            {
                if (m_server != null)
                {
                    m_server.stop();
                    // Queued after stopping the server, so a thread waiting in accept() returns.
                    m_server.addHttpsConnection(new EOFSocket());
                }
            }
            catch (InterruptedException ie)
            {
            }
        }

        public int getLocalPort()
        {
            return m_port;
        }
    }

    /** Sentinel that close() queues to wake a thread blocked in accept(). */
    static final class EOFSocket extends HttpsConnectionSocket
    {
        EOFSocket()
        {
            // No address and id -1: it carries no connection, and accept() tests it only by type.
            super(null, -1, null);
        }
    }
}
