package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;
import progress.message.zclient.IMessageProtection;

/**
 * The dynamic header of a secure mgram: the plain part (DefaultDynamicHeader) followed by the
 * security attribute byte (zclient.SecurityLogic), the pad the cipher adds to the payload (int),
 * the message key as it travels (2-byte length, then the bytes) and the digest (2-byte length,
 * then the bytes). The same fields, in the same order, as msg.v26.SecureDynamicHeader.
 */
public class SecureDynamicHeader extends DynamicHeader {
  /**
   * Holds the message length. The security fields follow it on the stream.
   */
  private DynamicHeader m_plain;
  private IMessageProtection m_mp;
  private byte m_security = 0;
  private int m_messagePad = 0;
  private byte[] m_messageKey = null;
  private byte[] m_digest = null;

  /** An empty secure header for m, to be read from a stream. */
  public SecureDynamicHeader(Mgram m, IMessageProtection mp) {
    super(m);
    m_mp = mp;
    m_plain = new DefaultDynamicHeader(m);
  }

  /** Secures the plain header dh, which stays the plain part of this one. */
  public SecureDynamicHeader(IMessageProtection mp, DynamicHeader dh) {
    super(dh.m_mgram);
    m_mp = mp;
    // dh is kept, not copied. Length changes through either header reach the same object, and
    // getNonSecureDynamicHeader hands back this same dh.
    m_plain = dh;
  }

  public Object clone(Mgram m) throws CloneNotSupportedException {
    SecureDynamicHeader dh = (SecureDynamicHeader) super.clone(m);
    // The plain part is cloned too; otherwise the copies would share one message length.
    dh.m_plain = (DynamicHeader) m_plain.clone(m);
    if (m_messageKey != null) {
      // The key and digest arrays are copied so that changing one copy's bytes leaves the other
      // intact.
      dh.m_messageKey = m_messageKey.clone();
    }
    if (m_digest != null) {
      dh.m_digest = m_digest.clone();
    }
    return dh;
  }

  void initDynamicHeaderFromStream(InputStream is) throws IOException {
    // This read order must match writeToStream: plain part, security byte, pad int, key, then
    // digest.
    m_plain.initDynamicHeaderFromStream(is);
    m_security = StreamUtil.readByte(is);
    m_messagePad = StreamUtil.readInt(is);
    m_messageKey = readBytes(is);
    m_digest = readBytes(is);
  }

  private static byte[] readBytes(InputStream is) throws IOException {
    // The 2-byte length is read unsigned (0..65535), so a length such as 40000 is not negative. A
    // length of 0 reads back as null, so an empty array does not survive a round trip.
    int len = StreamUtil.readShort(is) & 0xffff;
    if (len == 0) {
      return null;
    }
    byte[] b = new byte[len];
    StreamUtil.readBytes(is, b, 0, len);
    return b;
  }

  private static void writeBytes(byte[] b, OutputStream os) throws IOException {
    if (b == null) {
      // Null is written as length 0 with no bytes.
      StreamUtil.writeShort(0, os);
    } else {
      StreamUtil.writeShort(b.length, os);
      os.write(b);
    }
  }

  /**
   * Only the plain part holds derived data, namely the message length.
   */
  void sync() {
    m_plain.sync();
  }

  public int getMessageLength() {
    return m_plain.getMessageLength();
  }

  public void setMessageLength(int length) {
    m_plain.setMessageLength(length);
  }

  public int getMessagePad() {
    return m_messagePad;
  }

  void setMessagePad(int pad) {
    m_messagePad = pad;
  }

  public byte getSecurity() {
    return m_security;
  }

  void setSecurityAttributeByte(byte security) {
    m_security = security;
  }

  public byte[] getMessageKey() {
    return m_messageKey;
  }

  public void setMessageKey(byte[] key) {
    m_messageKey = key;
  }

  int getSubjKeyLen() {
    return m_messageKey == null ? 0 : m_messageKey.length;
  }

  public byte[] getDigest() {
    return m_digest;
  }

  int getDigestLen() {
    return m_digest == null ? 0 : m_digest.length;
  }

  public void setMessageDigest(byte[] digest) {
    m_digest = digest;
  }

  void writeToStream(OutputStream os) throws IOException {
    m_plain.writeToStream(os);
    StreamUtil.writeByte(m_security, os);
    StreamUtil.writeInt(m_messagePad, os);
    writeBytes(m_messageKey, os);
    writeBytes(m_digest, os);
  }

  void writeToStream(OutputStream os, IMessageProtection mp) throws IOException {
    if (mp != null) {
      // A null mp keeps the current protection.
      m_mp = mp;
    }
    writeToStream(os);
  }

  DynamicHeader getSecureDynamicHeader(IMessageProtection mp) {
    if (mp != null) {
      m_mp = mp;
    }
    // The header is already secure, so it returns itself rather than wrapping again.
    return this;
  }

  DynamicHeader getNonSecureDynamicHeader() {
    // Drops the security fields. The returned plain part is shared with this header, not a copy.
    return m_plain;
  }
}
