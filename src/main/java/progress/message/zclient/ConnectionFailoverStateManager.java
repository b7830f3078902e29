package progress.message.zclient;

import progress.message.msg.IFailoverStatusNotificationHandle;
import progress.message.msg.IMgram;

/**
 * Keeps what the broker last said about its fault tolerant state (type 21 notifications): the
 * state and the URLs of the active and standby brokers, which the reconnect logic uses.
 */
public class ConnectionFailoverStateManager {
  private final Connection m_connection;
  /**
   * -1 until the first notification arrives.
   */
  private int m_state = -1;
  private String[] m_localURLs;
  private String[] m_standbyURLs;

  public ConnectionFailoverStateManager(Connection connection) {
    m_connection = connection;
  }

  public synchronized void handleFailoverStatusNotification(IMgram m) {
    IFailoverStatusNotificationHandle h = m.getFailoverStatusNotificationHandle();
    m_state = h.getState();
    // A notification with null URL lists keeps the lists from an earlier one.
    if (h.getLocalURLs() != null) {
      m_localURLs = h.getLocalURLs();
    }
    if (h.getStandbyURLs() != null) {
      m_standbyURLs = h.getStandbyURLs();
    }
    // The reconnector is told once some URLs are known, and again after every later notification.
    if (m_localURLs != null || m_standbyURLs != null) {
      m_connection.getReconnector().notifyRedundancyAssociation(m_localURLs, m_standbyURLs);
    }
  }

  public synchronized int getState() {
    return m_state;
  }

  public synchronized String[] getLocalURLs() {
    return m_localURLs;
  }

  public synchronized String[] getStandbyURLs() {
    return m_standbyURLs;
  }
}
