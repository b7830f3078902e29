package progress.message.msg.v26;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;

import progress.message.msg.ITXNRequestHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.zclient.EMgramFormatError;

/**
 * The payload of a transaction request (type 8): begin, commit, abort and the no-duplicate and
 * channel variants (MgramConstants.TX_REQUEST_*). The fields are kept in the body:
 *
 * <pre>
 * short type, short flags (1 chained, 2 exactly once), int reply tracking, int tid,
 * long client id, then for the no-duplicate variants: transaction id (boolean + UTF),
 * long lifespan, int channel state, channel id (boolean + UTF)
 * </pre>
 */
final class TXNRequestPayload extends DefaultPayload implements ITXNRequestHandle {
  private static final short MASK_CHAINED = 0x0001;
  private static final short MASK_XONCE = 0x0002;

  private short m_type;
  private short m_flags;
  private int m_replyTracking;
  private int m_tid = -1;
  private long m_clientId;
  private String m_transactionId;
  private long m_lifespan = -1;
  private int m_channelState = -1;
  private String m_channelID;
  private boolean m_syncd = false;

  public TXNRequestPayload(Mgram m) {
    super(m);
  }

  protected void initPayloadFromStream(InputStream is, StreamUtilCounter c) throws IOException, EMgramFormatError {
    super.initPayloadFromStream(is, c);
    initRemainingPayload();
  }

  /**
   * The read order must match the write order in syncPayload. The trailing fields are read for
   * every request type, just as syncPayload always writes them.
   */
  public void initRemainingPayload() throws IOException {
    DataInput dis = getPayloadInputStreamHandle();
    m_type = dis.readShort();
    m_flags = dis.readShort();
    m_replyTracking = dis.readInt();
    m_tid = dis.readInt();
    m_clientId = dis.readLong();
    m_transactionId = dis.readBoolean() ? dis.readUTF() : null;
    m_lifespan = dis.readLong();
    m_channelState = dis.readInt();
    m_channelID = dis.readBoolean() ? dis.readUTF() : null;
    // The fields now match the body just read, so syncPayload does not rewrite it until a setter
    // runs.
    m_syncd = true;
  }

  protected void syncPayload() {
    if (!m_syncd) {
      // Set before writing. With the IOException ignored below, a failed write still counts as
      // synced.
      m_syncd = true;
      try {
        DataOutput dos = getPayloadOutputStreamHandle();
        dos.writeShort(m_type);
        dos.writeShort(m_flags);
        dos.writeInt(m_replyTracking);
        dos.writeInt(m_tid);
        dos.writeLong(m_clientId);
        dos.writeBoolean(m_transactionId != null);
        if (m_transactionId != null) {
          dos.writeUTF(m_transactionId);
        }
        dos.writeLong(m_lifespan);
        dos.writeInt(m_channelState);
        dos.writeBoolean(m_channelID != null);
        if (m_channelID != null) {
          dos.writeUTF(m_channelID);
        }
      } catch (IOException e) {
        // not thrown by the body's byte array
      }
    }
    // The body is written first, so the superclass syncs bytes that already hold the current
    // fields.
    super.syncPayload();
  }

  private void changedField() {
    // Marks both the fields and the mgram as needing a rewrite.
    m_syncd = false;
    changed();
  }

  public ITXNRequestHandle getTXNRequestHandle() {
    return this;
  }

  public int getType() {
    return m_type;
  }

  public void setType(short type) {
    m_type = type;
    changedField();
  }

  public boolean isXonce() {
    return (m_flags & MASK_XONCE) != 0;
  }

  public void setXonce(boolean xo) {
    // The cast is needed because | and & promote short to int.
    m_flags = (short) (xo ? (m_flags | MASK_XONCE) : (m_flags & ~MASK_XONCE));
    changedField();
  }

  public boolean isChained() {
    return (m_flags & MASK_CHAINED) != 0;
  }

  public void setChained(boolean chained) {
    m_flags = (short) (chained ? (m_flags | MASK_CHAINED) : (m_flags & ~MASK_CHAINED));
    changedField();
  }

  public int getTID() {
    return m_tid;
  }

  public void setTID(int tid) {
    m_tid = tid;
    changedField();
  }

  public int getReplyTracking() {
    return m_replyTracking;
  }

  public void setReplyTracking(int replyTracking) {
    m_replyTracking = replyTracking;
    changedField();
  }

  public long getClientId() {
    return m_clientId;
  }

  public void setClientId(long clientId) {
    m_clientId = clientId;
    changedField();
  }

  public String getTransactionId() {
    return m_transactionId;
  }

  public void setTransactionId(String transactionId) {
    m_transactionId = transactionId;
    changedField();
  }

  public long getLifespan() {
    return m_lifespan;
  }

  public void setLifespan(long lifespan) {
    m_lifespan = lifespan;
    changedField();
  }

  public int getChannelState() {
    return m_channelState;
  }

  public void setChannelState(int channelState) {
    m_channelState = channelState;
    changedField();
  }

  public String getChannelID() {
    return m_channelID;
  }

  public void setChannelID(String channelID) {
    m_channelID = channelID;
    changedField();
  }

  public String summaryString() {
    // Reply tracking is shown unsigned. For example, -1 prints as 4294967295.
    return "type=" + m_type + ",tid=" + m_tid + ",cid=" + m_clientId
        + ",replyTracking=" + (0xffffffffL & m_replyTracking) + ",flags=" + m_flags
        + (m_transactionId == null ? "" : ",txid=" + m_transactionId)
        + (m_channelID == null ? "" : ",channel=" + m_channelID);
  }
}
