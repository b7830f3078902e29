package progress.message.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.util.URLUtil;

/**
 * Opens a TCP connection through an HTTP proxy with the CONNECT method, for SSL connections that
 * must pass a proxy. The proxy's user name and password, when given, go as Basic credentials.
 */
public final class TCPProxy
{
    private static final int MAX_HEADER_LINE = 8192;

    private TCPProxy() {}

    /**
     * @return a socket connected through the proxy to host:port, ready for the peer's protocol
     * @throws IOException if the proxy cannot be reached or refuses the tunnel (its status line is
     *         in the message)
     */
    public static Socket connectProxy(String host, int port, String proxyHost, int proxyPort, IHttpProxyConfig pConfig)
        throws IOException
    {
        Socket s = new Socket(proxyHost, proxyPort);
        try
        {
            String target = URLUtil.wrapIPv6Address(host) + ":" + port;
            StringBuilder req = new StringBuilder();
            req.append("CONNECT ").append(target).append(" HTTP/1.0\r\n");
            req.append("Host: ").append(target).append("\r\n");
            if (pConfig != null && pConfig.getUserName() != null && pConfig.getUserName().trim().length() > 0)
            {
                // A null password is sent as empty. The credentials are Base64 of "user:password"
                // in ISO-8859-1.
                String cred = pConfig.getUserName() + ":" + (pConfig.getUserPassword() == null ? "" : pConfig.getUserPassword());
                req.append("Proxy-Authorization: Basic ")
                   .append(Base64.getEncoder().encodeToString(cred.getBytes(StandardCharsets.ISO_8859_1))).append("\r\n");
            }
            req.append("\r\n");
            OutputStream out = s.getOutputStream();
            out.write(req.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();

            InputStream in = s.getInputStream();
            String status = readLine(in);
            // Splits into at most three parts: "HTTP/1.1 200 Connection established" gives the
            // version, "200" and the reason. Only status 200 is accepted.
            String[] parts = status.split(" ", 3);
            if (parts.length < 2 || !parts[0].startsWith("HTTP/") || !parts[1].equals("200"))
                throw new IOException("Proxy " + proxyHost + ":" + proxyPort + " refused the tunnel to " + target + ": " + status);
            // skip the response headers up to the empty line
            while (readLine(in).length() > 0)
                ;
            return s;
        }
        catch (IOException e)
        {
            // The socket to the proxy is closed on any failure, including a refused tunnel.
            s.close();
            throw e;
        }
    }

    /** One header line without its CR LF, read byte by byte so no tunnel data is consumed. */
    private static String readLine(InputStream in) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        while (true)
        {
            int c = in.read();
            if (c < 0)
                throw new IOException("Proxy closed the connection during the CONNECT reply");
            if (c == '\n')
                break;
            // A CR is dropped wherever it occurs, and a bare LF also ends the line.
            if (c != '\r')
                sb.append((char)c);
            // This bounds memory when a proxy never sends a line end.
            if (sb.length() > MAX_HEADER_LINE)
                throw new IOException("Proxy reply line too long");
        }
        return sb.toString();
    }
}
