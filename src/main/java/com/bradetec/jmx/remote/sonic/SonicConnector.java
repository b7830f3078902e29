package com.bradetec.jmx.remote.sonic;

import com.bradetec.mf.jmx.client.IConnectionListener;
import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

/**
 * The JMX connector of the "sonic+tcp" and "sonic+http" protocols: a JMSConnectorClient reaching
 * the containers through the domain's management broker.
 * <p>
 * The service URL names the management broker: "service:jmx:sonic+tcp://host:port" is the broker
 * URL "tcp://host:port" ("sonic+http" gives "http://host:port"). An URL path, as in
 * ".../Domain1.Container1", names the container whose MBean server answers the calls that name no
 * MBean (queryNames, getDomains, ...); calls on an MBean go to the container its name belongs to.
 * The user and password are the environment's JMXConnector.CREDENTIALS (a String[] {user,
 * password}); the environment's String entries that are not "jmx.remote." settings are passed to
 * the connection as they are (e.g. "ConnectionURLs" for a list of brokers).
 */
public class SonicConnector implements JMXConnector
{
    /** Environment key of the connect timeout in milliseconds (a Long or a String); 0 waits without limit. */
    public static final String CONNECT_TIMEOUT = "jmx.remote.x.sonic.connect.timeout";

    private final JMXServiceURL m_serviceURL;
    private final Map m_env;
    /**
     * The broadcaster belongs to the connector, not to the client, so connection listeners stay
     * registered across close and a later connect.
     */
    private final NotificationBroadcasterSupport m_broadcaster = new NotificationBroadcasterSupport();
    private JMSConnectorClient m_client;
    private MBeanServerConnection m_connection;
    private String m_connectionId;
    /**
     * Counts the notifications of this connector. The first one is numbered 1, and numbering goes
     * on across reconnects.
     */
    private long m_sequence;

    public SonicConnector(JMXServiceURL serviceURL, Map environment) throws MalformedURLException
    {
        String protocol = serviceURL.getProtocol();
        if (!protocol.equals("sonic+tcp") && !protocol.equals("sonic+http"))
        {
            throw new MalformedURLException("Protocol not sonic+tcp or sonic+http: " + protocol);
        }
        m_serviceURL = serviceURL;
        // The environment is copied, so later changes to the caller's map do not reach this
        // connector. A null environment gives an empty one.
        m_env = environment == null ? new HashMap() : new HashMap(environment);
    }

    public void connect() throws IOException
    {
        connect(null);
    }

    public synchronized void connect(Map env) throws IOException
    {
        // While connected, connect does nothing, and an env passed to it is ignored until close.
        if (m_client != null)
        {
            return;
        }
        // The per-call env overrides the constructor's environment key by key.
        Map all = new HashMap(m_env);
        if (env != null)
        {
            all.putAll(env);
        }
        JMSConnectorAddress address = new JMSConnectorAddress(toConnectionEnv(m_serviceURL, all));
        // E.g. the path "/Domain1.Container1" gives the server identity "Domain1.Container1". An
        // empty path leaves the identity unset.
        String path = m_serviceURL.getURLPath();
        if (path.startsWith("/"))
        {
            path = path.substring(1);
        }
        if (path.length() > 0)
        {
            address.setServerIdentity(path);
        }

        JMSConnectorClient client = new JMSConnectorClient();
        // Client connection events become JMX connection notifications: reconnect gives OPENED,
        // disconnect gives CLOSED, failure gives FAILED, and a failed subscription renewal gives
        // NOTIFS_LOST.
        client.setConnectionListener(new IConnectionListener() {
            public void onReconnect(String localRoutingNode) {
                sendNotification(JMXConnectionNotification.OPENED, "Reconnected", null);
            }
            public void onDisconnect() {
                sendNotification(JMXConnectionNotification.CLOSED, "Disconnected", null);
            }
            public void onFailure(Exception e) {
                sendNotification(JMXConnectionNotification.FAILED, "Connection failed", e);
            }
            public void onNotificationListenerRenewalFailure(Exception e) {
                sendNotification(JMXConnectionNotification.NOTIFS_LOST, "Notification subscription lost", e);
            }
        });
        try
        {
            // The timeout is read inside the try. A non-numeric String value therefore ends as the
            // IOException below, through Long.parseLong's NumberFormatException.
            client.connect(address, timeout(all.get(CONNECT_TIMEOUT)));
        }
        catch (RuntimeException e)
        {
            // Only runtime exceptions are wrapped. m_client stays null, so a failed connect can be
            // retried.
            IOException ioe = new IOException("Cannot connect to " + m_serviceURL + ": " + e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
        // The fields are set only after a successful connect, so getMBeanServerConnection and
        // getConnectionId fail until then.
        m_client = client;
        m_connection = new RemoteMBeanServerConnection(client);
        m_connectionId = m_serviceURL.getProtocol() + "://" + m_serviceURL.getHost() + ":" + m_serviceURL.getPort() + " " + System.identityHashCode(client);
        // Sent after m_connectionId is set, so the notification carries the new id.
        sendNotification(JMXConnectionNotification.OPENED, "Connected", null);
    }

    /**
     * The connection environment of the management connector for a service URL and a JMX
     * environment.
     */
    static Hashtable toConnectionEnv(JMXServiceURL url, Map env)
    {
        Hashtable result = new Hashtable();
        for (Iterator it = env.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry) it.next();
            // Only entries whose key and value are both Strings pass. Keys under "jmx.remote."
            // (credentials, CONNECT_TIMEOUT) are JMX settings and are not passed on.
            if (e.getKey() instanceof String && e.getValue() instanceof String && !((String) e.getKey()).startsWith("jmx.remote."))
            {
                result.put(e.getKey(), e.getValue());
            }
        }
        // An explicit "ConnectionURLs" entry wins over the service URL's host and port.
        if (!result.containsKey("ConnectionURLs"))
        {
            String scheme = url.getProtocol().substring("sonic+".length());
            result.put("ConnectionURLs", scheme + "://" + url.getHost() + ":" + url.getPort());
        }
        // Read from env, not result, because the credentials key starts with "jmx.remote." and was
        // skipped above. A missing or null element leaves that entry as it was. A given element
        // overrides a DefaultUser or DefaultPassword String entry.
        Object credentials = env.get(JMXConnector.CREDENTIALS);
        if (credentials instanceof String[])
        {
            String[] userPassword = (String[]) credentials;
            if (userPassword.length > 0 && userPassword[0] != null)
            {
                result.put("DefaultUser", userPassword[0]);
            }
            if (userPassword.length > 1 && userPassword[1] != null)
            {
                result.put("DefaultPassword", userPassword[1]);
            }
        }
        return result;
    }

    /**
     * A Number is truncated to long (2.5 gives 2). Null gives 0. Any other value is parsed from
     * its string.
     */
    private static long timeout(Object value)
    {
        if (value instanceof Number)
        {
            return ((Number) value).longValue();
        }
        return value == null ? 0 : Long.parseLong(value.toString());
    }

    public synchronized MBeanServerConnection getMBeanServerConnection() throws IOException
    {
        if (m_connection == null)
        {
            throw new IOException("Not connected");
        }
        return m_connection;
    }

    public MBeanServerConnection getMBeanServerConnection(Subject delegationSubject) throws IOException
    {
        if (delegationSubject != null)
        {
            // With a subject this fails with UnsupportedOperationException rather than
            // IOException.
            throw new UnsupportedOperationException("Delegation subjects are not supported");
        }
        return getMBeanServerConnection();
    }

    public synchronized void close() throws IOException
    {
        if (m_client == null)
        {
            return;
        }
        JMSConnectorClient client = m_client;
        // The fields are cleared before disconnect. If disconnect throws, the connector still
        // counts as closed, but no CLOSED notification is sent.
        m_client = null;
        // m_connectionId is kept, so the CLOSED notification and later getConnectionId calls still
        // carry the last id.
        m_connection = null;
        client.disconnect();
        sendNotification(JMXConnectionNotification.CLOSED, "Closed", null);
    }

    public void addConnectionNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
    {
        m_broadcaster.addNotificationListener(listener, filter, handback);
    }

    public void removeConnectionNotificationListener(NotificationListener listener) throws ListenerNotFoundException
    {
        m_broadcaster.removeNotificationListener(listener);
    }

    public void removeConnectionNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
        throws ListenerNotFoundException
    {
        m_broadcaster.removeNotificationListener(listener, filter, handback);
    }

    public synchronized String getConnectionId() throws IOException
    {
        if (m_connectionId == null)
        {
            throw new IOException("Not connected");
        }
        return m_connectionId;
    }

    private void sendNotification(String type, String message, Object userData)
    {
        long sequence;
        // Only the increment is under the monitor. The broadcast itself is outside this block, but
        // connect and close already hold the monitor when they call here.
        synchronized (this)
        {
            sequence = ++m_sequence;
        }
        // Until the first successful connect there is no id, so notifications raised while
        // connecting carry "".
        m_broadcaster.sendNotification(new JMXConnectionNotification(type, this, m_connectionId == null ? "" : m_connectionId, sequence, message, userData));
    }
}
