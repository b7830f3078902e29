package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;
import progress.message.zclient.IMessageProtection;

/**
 * The dynamic header of a plain mgram: the length of the payload that follows, as a 4-byte int.
 * The length is taken from the mgram's payload when the header is synced or written; a header
 * whose mgram has no payload yet keeps the length it has.
 */
public class DefaultDynamicHeader extends DynamicHeader {
  /**
   * Stays 0 until it is read, set, or synced from a payload.
   */
  private int m_messageLength = 0;

  public DefaultDynamicHeader(Mgram m) {
    super(m);
  }

  void initDynamicHeaderFromStream(InputStream is) throws IOException {
    // The length is read as a 4-byte int, matching writeToStream.
    m_messageLength = StreamUtil.readInt(is);
  }

  void sync() {
    if (m_mgram != null) {
      int len = m_mgram.getPayloadLength();
      // A negative payload length means the payload does not know its length yet, so the current
      // value is kept.
      if (len >= 0) {
        m_messageLength = len;
      }
    }
  }

  public int getMessageLength() {
    return m_messageLength;
  }

  public void setMessageLength(int length) {
    m_messageLength = length;
  }

  void writeToStream(OutputStream os) throws IOException {
    // Syncing first makes the written length match the payload as it is now.
    sync();
    StreamUtil.writeInt(m_messageLength, os);
  }

  DynamicHeader getSecureDynamicHeader(IMessageProtection mp) {
    // The secure header wraps this one and uses mp.
    return new SecureDynamicHeader(mp, this);
  }

  DynamicHeader getNonSecureDynamicHeader() {
    // A plain header is already non-secure.
    return this;
  }
}
