package progress.message.zclient.xonce;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.zclient.ClientSecurityContext;

/**
 * The state of one channel of a connection, exchanged in a connection synchronisation mgram
 * after a reconnect: the client sends what it had, the broker answers with what it resumed (a
 * state of 0 and the channel's security context when the channel was resumed).
 *
 * <pre>
 * int channel, long client id, int state, boolean delivery started, short ack mode,
 * boolean security context follows, security context
 * </pre>
 */
public class ConnectionSyncData {
  private final int m_channel;
  private final long m_clientId;
  private final int m_state;
  private final boolean m_deliveryStarted;
  private final ClientSecurityContext m_csc;
  private final short m_ackMode;

  public ConnectionSyncData(int channel, long clientId, int state, boolean deliveryStarted,
      ClientSecurityContext csc, short ackMode) {
    m_channel = channel;
    m_clientId = clientId;
    m_state = state;
    m_deliveryStarted = deliveryStarted;
    m_csc = csc;
    m_ackMode = ackMode;
  }

  public int getChannel() {
    return m_channel;
  }

  public long getClientId() {
    return m_clientId;
  }

  public int getState() {
    return m_state;
  }

  public boolean getDeliveryStarted() {
    return m_deliveryStarted;
  }

  public ClientSecurityContext getClientSecurityContext() {
    return m_csc;
  }

  public short getAckMode() {
    return m_ackMode;
  }

  public void serialize(DataOutput out) throws IOException {
    // The write order here must match the read order in deserialize. Without a security context
    // the record is 4+8+4+1+2+1 = 20 bytes.
    out.writeInt(m_channel);
    out.writeLong(m_clientId);
    out.writeInt(m_state);
    out.writeBoolean(m_deliveryStarted);
    out.writeShort(m_ackMode);
    // A presence flag comes before the context, so a null context costs one byte.
    out.writeBoolean(m_csc != null);
    if (m_csc != null) {
      // The same short argument (-1) is used here and when reading in deserialize.
      m_csc.writeToStream(out, (short) -1);
    }
  }

  public static ConnectionSyncData deserialize(DataInput in) throws IOException {
    int channel = in.readInt();
    long clientId = in.readLong();
    int state = in.readInt();
    boolean started = in.readBoolean();
    // The ack mode is read before the presence flag, in the same order as serialize.
    short ackMode = in.readShort();
    // A false flag gives a null context; no context bytes follow it.
    ClientSecurityContext csc = in.readBoolean() ? ClientSecurityContext.getClientSecurityContext(in, (short) -1) : null;
    return new ConnectionSyncData(channel, clientId, state, started, csc, ackMode);
  }

  public String toString() {
    // The ack mode and the security context are left out of the text.
    return "channel=" + m_channel + ",cid=" + m_clientId + ",state=" + m_state + (m_deliveryStarted ? ",started" : "");
  }
}
