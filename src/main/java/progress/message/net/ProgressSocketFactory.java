package progress.message.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.Principal;
import java.util.Properties;

import progress.message.net.http.client.tunnel.IHttpProxyConfig;

/**
 * Makes the sockets of one transport. getType maps a URL scheme to a type and getFactory gives
 * that type's factory: TCP is built in; SSL, HTTP and HTTPS factories are loaded by class name
 * once, when first asked for.
 */
public abstract class ProgressSocketFactory
{
    /**
     * These values are indexes into NAMES, CLASSES and s_factories. The three arrays must stay in
     * this order.
     */
    public static final int TCP = 0;
    public static final int SSL = 1;
    public static final int HTTP = 2;
    public static final int HTTPS = 3;

    private static final String[] NAMES = { "tcp", "ssl", "http", "https" };
    /**
     * TCP has no class name because its factory is built in.
     */
    private static final String[] CLASSES = {
        null,
        "progress.message.net.ssl.ProgressSslSocketFactory",
        "progress.message.net.http.client.ProgressHttpSocketFactory",
        "progress.message.net.https.ProgressHttpsSocketFactory" };

    private static final ProgressSocketFactory[] s_factories = new ProgressSocketFactory[NAMES.length];

    /** The type of a scheme name ("tcp", "ssl", "http", "https", case ignored), or -1. */
    public static int getType(String name)
    {
        if (name != null)
            for (int i = 0; i < NAMES.length; i++)
                if (NAMES[i].equalsIgnoreCase(name.trim()))
                    return i;
        return -1;
    }

    /**
     * The factory of a socket type.
     * @throws ESocketConfigException for an unknown type or a factory that cannot be loaded
     */
    public static synchronized ProgressSocketFactory getFactory(int type) throws ESocketConfigException
    {
        // Synchronized so each factory is made once and then shared. A failed load is not stored,
        // so a later call tries again.
        if (type < 0 || type >= NAMES.length)
            throw new ESocketConfigException("Unknown socket type: " + type);
        if (s_factories[type] == null)
        {
            if (type == TCP)
                s_factories[type] = new TcpSocketFactory();
            else
            {
                try
                {
                    // The class needs a declared no-argument constructor that can be reached from
                    // here.
                    s_factories[type] = (ProgressSocketFactory)Class.forName(CLASSES[type])
                                        .getDeclaredConstructor().newInstance();
                }
                catch (Exception | LinkageError e)
                {
                    // LinkageError is caught too, so a class whose dependencies fail to load also
                    // ends as a config error.
                    throw new ESocketConfigException("No " + NAMES[type] + " socket factory: " + e);
                }
            }
        }
        return s_factories[type];
    }

    public ProgressServerSocket createProgressServerSocket(Principal principal, int port, int backlog,
                                                           ProgressInetAddress bindAddr)
        throws IOException
    {
        return createProgressServerSocket(principal, port, backlog, bindAddr, null);
    }

    public abstract ProgressServerSocket createProgressServerSocket(Principal principal, int port, int backlog,
                                                                    ProgressInetAddress bindAddr, Properties properties)
        throws IOException;

    public abstract ProgressSocket createProgressSocket(Principal principal, String host, int port,
                                                        Object properties, IHttpProxyConfig proxyConfig)
        throws IOException;

    /**
     * Opens a socket, giving up after connectTimeout ms (0 or less: no limit). Factories that
     * cannot limit the connect time ignore it.
     */
    public ProgressSocket createProgressSocket(Principal principal, String host, int port, Object properties,
                                               IHttpProxyConfig proxyConfig, long connectTimeout)
        throws IOException
    {
        // The default ignores connectTimeout. Subclasses that can limit the connect time override
        // this.
        return createProgressSocket(principal, host, port, properties, proxyConfig);
    }

    /** Plain TCP sockets. */
    static final class TcpSocketFactory extends ProgressSocketFactory
    {
        public ProgressServerSocket createProgressServerSocket(Principal principal, int port, int backlog,
                                                               ProgressInetAddress bindAddr, Properties properties)
            throws IOException
        {
            // A null bindAddr makes the ServerSocket listen on all local addresses.
            return new TcpServerSocket(new ServerSocket(port, backlog,
                                       bindAddr == null ? null : bindAddr.getDelegateInetAddress()));
        }

        public ProgressSocket createProgressSocket(Principal principal, String host, int port,
                                                   Object properties, IHttpProxyConfig proxyConfig)
            throws IOException
        {
            // A timeout of 0 means no connect limit.
            return createProgressSocket(principal, host, port, properties, proxyConfig, 0);
        }

        public ProgressSocket createProgressSocket(Principal principal, String host, int port, Object properties,
                                                   IHttpProxyConfig proxyConfig, long connectTimeout)
            throws IOException
        {
            Socket s = new Socket();
            try
            {
                // Nagle is turned off so small writes go out at once; accepted sockets get the
                // same setting.
                s.setTcpNoDelay(true);
                // Negative timeouts become 0, which means no limit. Values above the int range are
                // capped: 5000000000 becomes 2147483647.
                s.connect(new InetSocketAddress(host, port), (int) Math.min(Math.max(connectTimeout, 0), Integer.MAX_VALUE));
            }
            catch (SocketTimeoutException e)
            {
                // The unconnected socket is closed on every failure so it does not leak.
                s.close();
                throw new ESocketConnectTimeout("Timed out connecting to " + host + ":" + port);
            }
            catch (IOException e)
            {
                s.close();
                throw e;
            }
            return new TcpSocket(s);
        }
    }

    static final class TcpSocket extends ProgressSocket
    {
        TcpSocket(Socket s)
        {
            m_impl = s;
        }

        public void setSoTimeout(int timeout) throws IOException
        {
            m_impl.setSoTimeout(timeout);
        }
    }

    static final class TcpServerSocket extends ProgressServerSocket
    {
        TcpServerSocket(ServerSocket ss)
        {
            m_impl = ss;
        }

        public ProgressSocket accept() throws IOException
        {
            Socket s = m_impl.accept();
            s.setTcpNoDelay(true);
            return new TcpSocket(s);
        }
    }
}
