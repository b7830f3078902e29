/*
 * Creates server sockets for the HTTP transport: each one is a ProgressHttpServerSocket, which
 * starts an embedded HTTP server on the given port and address and hands out the connections that
 * arrive through it. No client sockets are made here: createProgressSocket returns null.
 */
package progress.message.net.http.server;

import java.io.IOException;
import java.security.Principal;
import java.util.Properties;

import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.http.IHttpServerSocketFactory;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;

public final class HttpServerSocketFactory extends ProgressSocketFactory
                                           implements IHttpServerSocketFactory
{
    public final ProgressServerSocket createProgressServerSocket(Principal p, int port, int backlog,
                                                                 ProgressInetAddress bindAddress)
        throws IOException
    {
        // Passes no properties, so the server uses its built-in thread and timeout defaults and
        // loads no HTTP direct inbound protocols.
        return new ProgressHttpServerSocket(p, port, backlog, bindAddress);
    }

    public final ProgressServerSocket createProgressServerSocket(Principal p,
                                                                 int port,
                                                                 int backlog,
                                                                 ProgressInetAddress bindAddress,
                                                                 Properties props)
        throws IOException
    {
      return new ProgressHttpServerSocket(p, port, backlog, bindAddress, props);
    }

    /**
     * Static form of the five-argument method, usable without a factory instance; the server
     * behind the returned socket has already been started.
     */
    public static final ProgressServerSocket create(Principal p,
                                                    int port,
                                                    int backlog,
                                                    ProgressInetAddress bindAddress,
                                                    Properties props) throws IOException {
        return new ProgressHttpServerSocket(p, port, backlog, bindAddress, props);
    }

    public final ProgressSocket createProgressSocket(Principal p, String host, int port, Object props,
                                                     IHttpProxyConfig proxyConfig)
        throws IOException
    {
      // Callers asking this factory for a client socket get null.
      return null;
    }
}
