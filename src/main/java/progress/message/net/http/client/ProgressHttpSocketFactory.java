package progress.message.net.http.client;

import java.io.IOException;
import java.security.Principal;
import java.util.Properties;

import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.evs.ProgressEvsServerSocket;
import progress.message.net.http.client.tunnel.HttpClientSocket;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.net.http.server.HttpServerSocketFactory;

/**
 * The factory of the http socket type: clients tunnel through HTTP with HttpClientSocket, and a
 * listening socket is the broker's embedded HTTP server (the legacy one, or the NIO tunnel server
 * when the acceptor says USE_LEGACY_HTTP_SERVER=false).
 */
public final class ProgressHttpSocketFactory extends ProgressSocketFactory
{
    /**
     * Boolean.FALSE.equals matches only a Boolean value, so a String "false" in the properties
     * still selects the legacy server, and so do null properties.
     */
    public ProgressServerSocket createProgressServerSocket(Principal principal, int port, int backlog,
                                                           ProgressInetAddress bindAddr, Properties properties)
        throws IOException
    {
        // a tunnelling acceptor not set to the legacy (Jetty) server is served by the NIO HTTP tunnel server link
        if (properties != null && Boolean.FALSE.equals(properties.get("USE_LEGACY_HTTP_SERVER")))
            return new ProgressEvsServerSocket("http", bindAddr, port, backlog, properties);
        // This is the default path: no properties, no USE_LEGACY_HTTP_SERVER entry, or any value
        // other than Boolean.FALSE.
        return HttpServerSocketFactory.create(principal, port, backlog, bindAddr, properties);
    }

    public ProgressSocket createProgressSocket(Principal principal, String host, int port,
                                               Object properties, IHttpProxyConfig proxyConfig)
        throws IOException
    {
        // Each call opens its own client tunnel; the principal is not passed on.
        return new ProgressHttpSocket(new HttpClientSocket(host, port, properties, proxyConfig));
    }
}
