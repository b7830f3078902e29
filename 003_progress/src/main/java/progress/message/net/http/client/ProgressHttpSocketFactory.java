package progress.message.net.http.client;

import java.io.IOException;
import java.security.Principal;
import java.util.Properties;

import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.http.client.tunnel.HttpClientSocket;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.net.http.server.HttpServerSocketFactory;

/**
 * The factory of the http socket type: clients tunnel through HTTP with HttpClientSocket, and a
 * listening socket is the broker's embedded HTTP server.
 */
public final class ProgressHttpSocketFactory extends ProgressSocketFactory
{
    public ProgressServerSocket createProgressServerSocket(Principal principal, int port, int backlog,
                                                           ProgressInetAddress bindAddr, Properties properties)
        throws IOException
    {
        return HttpServerSocketFactory.create(principal, port, backlog, bindAddr, properties);
    }

    public ProgressSocket createProgressSocket(Principal principal, String host, int port,
                                               Object properties, IHttpProxyConfig proxyConfig)
        throws IOException
    {
        return new ProgressHttpSocket(new HttpClientSocket(host, port, properties, proxyConfig));
    }
}
