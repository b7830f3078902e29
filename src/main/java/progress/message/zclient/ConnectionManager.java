package progress.message.zclient;

import java.util.Hashtable;

import progress.message.client.EGeneralException;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;

/**
 * Makes the connects, disconnects and channel (tunnel) connects of a delegating connection on its
 * behalf, and tells the listeners registered for each connection when one is lost. A connect may
 * run on its own thread.
 */
public class ConnectionManager extends DebugObject {
  private final Connection m_connection;
  /**
   * One listener per connection, keyed by the connection; setting another replaces the first.
   */
  private final Hashtable m_listeners = new Hashtable();
  private long m_reconnectInterval;
  private long m_reconnectTimeout;

  public ConnectionManager(Connection connection) {
    // A null name means no debug flags are read for this object.
    super(null);
    m_connection = connection;
  }

  public void setReconnectInterval(long interval) {
    m_reconnectInterval = interval;
  }

  public long getReconnectInterval() {
    return m_reconnectInterval;
  }

  public void setReconnectTimeout(long timeout) {
    m_reconnectTimeout = timeout;
  }

  public long getReconnectTimeout() {
    return m_reconnectTimeout;
  }

  public void setConnectionListener(ConnectionListener listener, Connection c) {
    m_listeners.put(c, listener);
  }

  public void removeConnectionListener(Connection c) {
    m_listeners.remove(c);
  }

  /** Tells the listener of c that c was lost. */
  public void notifyDisconnected(Connection c, String reason, int errorCode) {
    ConnectionListener l = (ConnectionListener) m_listeners.get(c);
    // With no listener registered for c, the loss is reported nowhere.
    if (l != null) {
      l.disconnected(c, reason, errorCode);
    }
  }

  public void requestSetSyncPingInterval(long interval) {
    m_connection.setSyncPingInterval(interval);
  }

  public void requestSetAsyncPingInterval(long interval) {
    m_connection.setAsyncPingInterval(interval);
  }

  private interface Connect {
    void run() throws EGeneralException;
  }

  private void runConnect(final Connect c, boolean useConnectThread) throws EGeneralException {
    if (!useConnectThread) {
      c.run();
      return;
    }
    // On its own thread the connect cannot throw to the caller, who returns at once; a failure
    // goes to the listener of this manager's connection.
    Thread t = new Thread("ConnectionManager connect") {
      public void run() {
        try {
          c.run();
        } catch (EGeneralException e) {
          notifyDisconnected(m_connection, e.getMessage(), e.getErrorId());
        }
      }
    };
    // Daemon, so a connect still running does not keep the JVM alive.
    t.setDaemon(true);
    t.start();
  }

  public void requestConnect(final String host, boolean useConnectThread) throws EGeneralException {
    runConnect(new Connect() {
      public void run() throws EGeneralException {
        m_connection.connect(host);
      }
    }, useConnectThread);
  }

  public void requestConnect(final String[] hosts, final boolean enableLoadBalancing, final boolean enableRandomize,
      final int[] randomFactors, final ClientData clientData, final IHttpProxyConfig proxyConfig,
      boolean useConnectThread) throws EGeneralException {
    runConnect(new Connect() {
      public void run() throws EGeneralException {
        m_connection.connect(hosts, enableLoadBalancing, enableRandomize, randomFactors, clientData, proxyConfig);
      }
    }, useConnectThread);
  }

  /** Connects the channel connection c over this manager's connection. */
  public void requestTunnel(Connection c) throws EGeneralException {
    // The channel connection c makes the connect itself, given this manager's connection.
    c.connect(m_connection);
  }

  public void requestTunnel(Connection c, long parentID) throws EGeneralException {
    c.connect(m_connection, parentID);
  }

  public void requestDisconnect(boolean forced) throws EGeneralException {
    m_connection.disconnect(forced);
  }

  public void requestTunnelClosed(Connection c, boolean forced) throws EGeneralException {
    c.disconnect(forced);
  }
}
