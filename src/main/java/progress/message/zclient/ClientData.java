package progress.message.zclient;

/**
 * What a client tells the broker about itself when it connects, for the broker's load balancing:
 * its host, a port, its client id and its preferences. The broker gets it as the text toString
 * gives.
 */
public class ClientData {
  private final String m_host;
  private final int m_port;
  private final String m_clientID;
  private final String m_preferences;

  public ClientData(String host, int port, String clientID, String preferences) {
    m_host = host;
    m_port = port;
    m_clientID = clientID;
    m_preferences = preferences;
  }

  public String getHost() {
    return m_host;
  }

  public int getPort() {
    return m_port;
  }

  public String getClientID() {
    return m_clientID;
  }

  public String getPreferences() {
    return m_preferences;
  }

  /**
   * Null clientID and preferences are left out rather than written as "null": this gives
   * "host=h;port=1" alone.
   */
  public String toString() {
    return "host=" + m_host + ";port=" + m_port + (m_clientID == null ? "" : ";clientID=" + m_clientID)
        + (m_preferences == null ? "" : ";preferences=" + m_preferences);
  }
}
