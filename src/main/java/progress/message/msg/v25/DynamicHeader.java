package progress.message.msg.v25;

import java.io.IOException;
import java.io.OutputStream;

import progress.message.msg.IMgramConverterHandle;
import progress.message.msg.MgramDeliveryContext;
import progress.message.zclient.IMessageProtection;

/**
 * The dynamic header of a version 25 mgram. The fields and their form are those of version 26
 * (the message length; for a secure mgram the security byte, pad, message key and digest), so a
 * v25 header is a version 26 header (getV26Header) that MgramConverter25 fills field by field.
 */
public abstract class DynamicHeader implements IMgramConverterHandle.IDynamicHeader {
  /**
   * Every accessor delegates here. The v25 class keeps no state of its own, so reads and writes
   * through either view agree.
   */
  final progress.message.msg.v26.DynamicHeader m_dh;

  DynamicHeader(progress.message.msg.v26.DynamicHeader dh) {
    m_dh = dh;
  }

  /** The header as the v25 mgram holds it. */
  public progress.message.msg.v26.DynamicHeader getV26Header() {
    return m_dh;
  }

  public int getMessageLength() {
    return m_dh.getMessageLength();
  }

  public void setMessageLength(int messageLength) {
    m_dh.setMessageLength(messageLength);
  }

  public int getMessagePad() {
    return m_dh.getMessagePad();
  }

  /**
   * Abstract so that only the secure header accepts a pad; the plain one throws.
   */
  public abstract void setMessagePad(int pad);

  public byte getSecurity() {
    return m_dh.getSecurity();
  }

  public abstract void setSecurityAttributeByte(byte security);

  public byte[] getMessageKey() {
    return m_dh.getMessageKey();
  }

  public void setMessageKey(byte[] key) {
    m_dh.setMessageKey(key);
  }

  public byte[] getDigest() {
    return m_dh.getDigest();
  }

  public void setMessageDigest(byte[] digest) {
    m_dh.setMessageDigest(digest);
  }

  /** The header's bytes as they go on the wire. */
  public byte[] toByteArray() {
    return m_dh.toByteArray();
  }

  public void writeToStream(OutputStream os, IMessageProtection mp, byte[] messageKey, byte[] digest,
      MgramDeliveryContext ctx) throws IOException {
    // The v26 header does the writing, so the wire form is exactly v26's.
    m_dh.writeToStream(os, mp, messageKey, digest, ctx);
  }
}
