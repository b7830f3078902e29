package progress.message.net.https.server;

import java.io.IOException;
import java.net.Socket;

import org.mortbay.http.HttpConnection;
import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

import progress.message.net.ProgressInetAddress;
import progress.message.security.cert.X509Certificate;

/**
 * An HTTP connection accepted by the HTTPS server: routes every parsed request through the
 * server's handler chain, and gives the handlers the peer's certificates and the cipher suite
 * of the SSL socket it runs on.
 */
public class SonicHttpsConnection extends HttpConnection
{
    private final SonicHttpsServer m_server;
    private final Socket m_socket;

    public SonicHttpsConnection(SonicHttpsServer listener, Socket socket) throws IOException
    {
        // The streams are taken once, here. For an SSLSocketImpl they are the provider socket's
        // streams, so the HTTP parser reads and writes through them.
        super(listener,
              socket.getInetAddress(),
              socket.getInputStream(),
              socket.getOutputStream(),
              socket);
        m_server = listener;
        m_socket = socket;
    }

    /** The server that accepted this connection. */
    public SonicHttpsServer getServer()
    {
        return m_server;
    }

    /** The peer's address. */
    public ProgressInetAddress getInetAddress()
    {
        // A new wrapper is made on each call.
        return new ProgressInetAddress(m_socket.getInetAddress());
    }

    /** The certificate the peer presented, or null. */
    public X509Certificate getPeerCertificate()
    {
        // Only an SSLSocketImpl carries SSL details; any other socket gives null from these three
        // getters.
        if (m_socket instanceof SSLSocketImpl)
            return ((SSLSocketImpl) m_socket).getPeerCertificate();
        return null;
    }

    /** The peer's certificate chain, or null. */
    public X509Certificate[] getPeerCertificateChain()
    {
        if (m_socket instanceof SSLSocketImpl)
            return ((SSLSocketImpl) m_socket).getPeerCertificateChain();
        return null;
    }

    /** The negotiated cipher suite, or null. */
    public String getCipherSuite()
    {
        if (m_socket instanceof SSLSocketImpl)
            return ((SSLSocketImpl) m_socket).getCipherSuite();
        return null;
    }

    protected HttpContext service(HttpRequest req, HttpResponse resp)
        throws HttpException, IOException
    {
        // Every request goes to the server's single handler. The socket is passed so the handler
        // can reach the peer certificates and cipher suite through SSLSocketImpl.
        m_server.getHandler().handle(m_server, req, resp, m_socket);
        // No HTTP server context takes part, because the handler has already processed the request.
        return null;
    }
}
