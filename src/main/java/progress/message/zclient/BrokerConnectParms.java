package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * What the broker tells a client in the connect reply: its transaction buffer size, whether it is
 * a fault tolerant broker, and whether non-persistent messages are replicated to its standby.
 *
 * <pre>
 * serialized: short version, long transaction buffer size, boolean fault tolerant,
 *             boolean non-persistent replication,
 *             (version 2 and up) the broker's product: UTF name, short major, byte minor, byte point, int build
 * </pre>
 */
public class BrokerConnectParms implements Cloneable {
  private static final short VERSION = 2;

  private long m_brokerTransactionBufferSize;
  private boolean m_faultTolerantBroker;
  private boolean m_npReplUpgrade;
  /** the broker's product version (a fault tolerant peer checks the direction of replication with it) */
  private progress.message.util.VersionData m_brokerProductVersion;

  /**
   * The broker's parameters for a client: the buffer size is the client's own when it asked for
   * one (in ccp), else the broker's.
   */
  public BrokerConnectParms(long txBufferSize, boolean faultTolerantBroker, boolean npReplUpgrade, ClientConnectParms ccp) {
    // A client size of 0 or less counts as no request: with a broker size of 1000, ccp 0 gives
    // 1000 and ccp 500 gives 500.
    m_brokerTransactionBufferSize = (ccp != null && ccp.getClientTransactionBufferSize() > 0)
        ? ccp.getClientTransactionBufferSize() : txBufferSize;
    m_faultTolerantBroker = faultTolerantBroker;
    m_npReplUpgrade = npReplUpgrade;
    // The local product version, since this side builds these parms as the broker.
    m_brokerProductVersion = SessionConfig.getCurrentVersionData();
  }

  public BrokerConnectParms(BrokerConnectParms parms) {
    m_brokerTransactionBufferSize = parms.m_brokerTransactionBufferSize;
    m_faultTolerantBroker = parms.m_faultTolerantBroker;
    m_npReplUpgrade = parms.m_npReplUpgrade;
    // Shares the same VersionData object.
    m_brokerProductVersion = parms.m_brokerProductVersion;
  }

  private BrokerConnectParms() {
  }

  public long getBrokerTransactionBufferSize() {
    return m_brokerTransactionBufferSize;
  }

  public boolean getFaultTolerantBroker() {
    return m_faultTolerantBroker;
  }

  public boolean getNPReplUpgrade() {
    return m_npReplUpgrade;
  }

  /** The broker's product version, or null from a broker that does not send it. */
  public progress.message.util.VersionData getBrokerProductVersion() {
    return m_brokerProductVersion;
  }

  public void serialize(DataOutput out) throws IOException {
    // Always writes the version 2 layout, which includes the product version.
    out.writeShort(VERSION);
    out.writeLong(m_brokerTransactionBufferSize);
    out.writeBoolean(m_faultTolerantBroker);
    out.writeBoolean(m_npReplUpgrade);
    // Needs a product version whose release string has at least three dot-separated numbers.
    // "8.5.0" writes 8, 5 and 0; a missing part or a non-number throws. Minor and point must fit
    // in one byte each.
    String[] release = m_brokerProductVersion.getReleaseString().split("\\.");
    out.writeUTF(m_brokerProductVersion.getName());
    out.writeShort(Integer.parseInt(release[0]));
    out.writeByte(Integer.parseInt(release[1]));
    out.writeByte(Integer.parseInt(release[2]));
    out.writeInt(m_brokerProductVersion.getBuildNumber());
  }

  public static BrokerConnectParms unserialize(DataInput in) throws IOException {
    BrokerConnectParms p = new BrokerConnectParms();
    // Reads only what the sent version has, so a peer below version 2 leaves the product version
    // null.
    short version = in.readShort();
    p.m_brokerTransactionBufferSize = in.readLong();
    p.m_faultTolerantBroker = in.readBoolean();
    p.m_npReplUpgrade = in.readBoolean();
    if (version >= 2) {
      p.m_brokerProductVersion = new progress.message.util.VersionData(in.readUTF(), in.readShort(), in.readByte(),
          in.readByte(), in.readInt());
    }
    return p;
  }

  public Object clone() {
    return new BrokerConnectParms(this);
  }

  public String toString() {
    return "txBuffer=" + m_brokerTransactionBufferSize + ",ft=" + m_faultTolerantBroker + ",npRepl=" + m_npReplUpgrade;
  }
}
