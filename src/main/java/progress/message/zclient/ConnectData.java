package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * What the broker gives a client that connected: its security context (without keys: each end
 * derives them from the handshake's master secret), the broker's name, its collective and the id
 * of the socket.
 */
public class ConnectData {
  private final ClientSecurityContext m_csc;
  private final String m_brokerName;
  private final String m_collective;
  private final long m_socketId;

  public ConnectData(ClientSecurityContext csc, String brokerName, String collective, long socketId) {
    m_csc = csc;
    m_brokerName = brokerName;
    m_collective = collective;
    m_socketId = socketId;
  }

  public ClientSecurityContext getClientSecurityContext() {
    return m_csc;
  }

  public String getBrokerName() {
    return m_brokerName;
  }

  public String getCollective() {
    return m_collective;
  }

  public long getSocketId() {
    return m_socketId;
  }

  public void writeToStream(DataOutput out, short sessionVer) throws IOException {
    // A reset clone is written, so this object's context is left as it was.
    ClientSecurityContext csc = (ClientSecurityContext) m_csc.clone();
    csc.reset();
    csc.writeToStream(out, sessionVer);
    // Null names go out as empty strings and come back that way.
    out.writeUTF(m_brokerName == null ? "" : m_brokerName);
    out.writeUTF(m_collective == null ? "" : m_collective);
    out.writeLong(m_socketId);
  }

  /**
   * Fields are read in the order writeToStream writes them.
   */
  public static ConnectData readFromStream(DataInput in, short sessionVer) throws IOException {
    ClientSecurityContext csc = ClientSecurityContext.getClientSecurityContext(in, sessionVer);
    String brokerName = in.readUTF();
    String collective = in.readUTF();
    long socketId = in.readLong();
    return new ConnectData(csc, brokerName, collective, socketId);
  }
}
