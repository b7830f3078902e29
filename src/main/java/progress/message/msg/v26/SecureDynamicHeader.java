package progress.message.msg.v26;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.MgramDeliveryContext;
import progress.message.util.StreamUtil;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISubject;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.SessionConfig;

/**
 * The dynamic header of a secured mgram: the plain part (see DefaultDynamicHeader) followed by
 * the security attribute byte (SecurityLogic), the pad the cipher adds to the payload (int), the
 * message key as it travels (encrypted with the session key; 2-byte length, then the bytes) and
 * the digest (2-byte length, then the bytes).
 */
public class SecureDynamicHeader extends DynamicHeader {
  /**
   * The plain part; the subject and message length are kept there, not here.
   */
  private DynamicHeader m_plain;
  private IMessageProtection m_mp;
  private byte m_security = 0;
  private int m_messagePad = 0;
  private byte[] m_messageKey = null;
  private byte[] m_digest = null;
  /**
   * True from the start, because a new header has not been written yet.
   */
  private boolean m_dirty = true;

  public SecureDynamicHeader(Mgram m, IMessageProtection mp) {
    super(m);
    m_mp = mp;
    m_plain = new DefaultDynamicHeader(m);
  }

  /** Secures the plain header dh; dh stays the plain part of this header. */
  public SecureDynamicHeader(IMessageProtection mp, DynamicHeader dh) {
    super(dh.m_mgram);
    m_mp = mp;
    m_plain = dh;
  }

  public Object clone(Mgram m) throws CloneNotSupportedException {
    SecureDynamicHeader dh = (SecureDynamicHeader) super.clone(m);
    // The plain part and the key and digest arrays are copied, so changes to the copy leave this
    // header alone.
    dh.m_plain = (DynamicHeader) m_plain.clone(m);
    if (m_messageKey != null) {
      dh.m_messageKey = m_messageKey.clone();
    }
    if (m_digest != null) {
      dh.m_digest = m_digest.clone();
    }
    return dh;
  }

  boolean isDirty() {
    return m_dirty || m_plain.isDirty();
  }

  void syncDynamicHeader() {
    // The secure fields are written straight from the fields, so only the plain part has a form to
    // bring up to date.
    m_plain.syncDynamicHeader();
    m_dirty = false;
  }

  void initDynamicHeaderFromStream(InputStream is, IMessageProtection secAlgo, ClientSecurityContext ctx) throws IOException {
    m_plain.initDynamicHeaderFromStream(is, secAlgo, ctx);
    // A null secAlgo keeps the protection given at construction.
    if (secAlgo != null) {
      m_mp = secAlgo;
    }
    // Same order as writeToStream: plain part, security byte, pad int, key, digest.
    m_security = StreamUtil.readByte(is);
    m_messagePad = StreamUtil.readInt(is);
    m_messageKey = readBytes(is);
    m_digest = readBytes(is);
    m_dirty = false;
  }

  private static byte[] readBytes(InputStream is) throws IOException {
    // Read as unsigned, up to 65535. A length of 0 reads as null, and writeBytes writes null as 0,
    // so an empty array also comes back null.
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
      StreamUtil.writeShort(0, os);
    } else {
      // The reader takes 16 bits of length, so arrays over 65535 bytes cannot be read back.
      StreamUtil.writeShort(b.length, os);
      os.write(b);
    }
  }

  public int getMessageLength() {
    return m_plain.getMessageLength();
  }

  public void setMessageLength(int messageLength) {
    m_plain.setMessageLength(messageLength);
  }

  public int getMessagePad() {
    return m_messagePad;
  }

  /** Public (as setSecurityAttributeByte) for the v25 header, which wraps this one. */
  public void setMessagePad(int pad) {
    m_messagePad = pad;
    m_dirty = true;
  }

  IMessageProtection getMessageProtection() {
    return m_mp;
  }

  public byte getSecurity() {
    return m_security;
  }

  public void setSecurityAttributeByte(byte val) {
    m_security = val;
    m_dirty = true;
  }

  public byte[] getMessageKey() {
    return m_messageKey;
  }

  public void setMessageKey(byte[] key) {
    m_messageKey = key;
    m_dirty = true;
  }

  public byte[] getDigest() {
    return m_digest;
  }

  public void setMessageDigest(byte[] digest) {
    m_digest = digest;
    m_dirty = true;
  }

  public void setSubject(ISubject s) {
    m_plain.setSubject(s);
  }

  public ISubject getSubject() {
    return m_plain.getSubject();
  }

  int length() {
    // Plain part + 1 security + 4 pad + 2 + key + 2 + digest; a 40-byte plain part, 16-byte key
    // and 20-byte digest give 85. It counts this header's own key, so writing with another key
    // changes the size by the difference.
    return m_plain.length() + 1 + 4 + 2 + (m_messageKey == null ? 0 : m_messageKey.length)
        + 2 + (m_digest == null ? 0 : m_digest.length);
  }

  int memoryLength() {
    return s_dhMemSize + m_plain.memoryLength() + 16
        + (m_messageKey == null ? 0 : m_messageKey.length) + (m_digest == null ? 0 : m_digest.length);
  }

  public byte[] toByteArray() {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      writeToStream(bos, (MgramDeliveryContext) null);
    } catch (IOException e) {
      // not thrown by a byte array stream
    }
    return bos.toByteArray();
  }

  byte[] toByteArray(IMessageProtection alg) {
    // alg is ignored; the header's own protection and key are used.
    return toByteArray();
  }

  void writeToStream(OutputStream os, MgramDeliveryContext ctx) throws IOException {
    writeToStream(os, m_mp, m_messageKey, m_digest, ctx);
  }

  void writeToStream(OutputStream os, IMessageProtection algo, MgramDeliveryContext ctx) throws IOException {
    writeToStream(os, algo, m_messageKey, m_digest, ctx);
  }

  /**
   * Writes the header with the given message key and digest in place of its own (a key encrypted
   * for the receiving session, a digest made for it); without a digest given, its own (the message
   * key's digest, the same for every receiver).
   */
  public void writeToStream(OutputStream os, IMessageProtection algo, byte[] messageKey, byte[] digest,
      MgramDeliveryContext ctx) throws IOException {
    m_plain.writeToStream(os, ctx);
    StreamUtil.writeByte(m_security, os);
    StreamUtil.writeInt(m_messagePad, os);
    // The given key is written as is, and null is written as length 0. Only the digest falls back
    // to the header's own.
    writeBytes(messageKey, os);
    writeBytes(digest != null ? digest : m_digest, os);
    // Any write counts as a sync of the secure fields.
    m_dirty = false;
  }

  DynamicHeader getSecureDynamicHeader(IMessageProtection algo) {
    // A null algo keeps the current protection. The header itself is returned, not a copy.
    if (algo != null) {
      m_mp = algo;
    }
    return this;
  }

  DynamicHeader getNonSecureDynamicHeader() {
    // The same object this header writes first, so changes to it show up in this header.
    return m_plain;
  }

  void dump() {
    m_plain.dump();
    SessionConfig.logln("secure header: " + SecurityLogic.debugStringPrivate(m_security)
        + " pad=" + m_messagePad + " key=" + (m_messageKey == null ? 0 : m_messageKey.length)
        + " digest=" + (m_digest == null ? 0 : m_digest.length));
  }

  void protect() {
    // Only the plain part has shared data to protect; clone already copies the key and digest
    // arrays.
    m_plain.protect();
  }

  Object protectedClone(Mgram m) throws CloneNotSupportedException {
    return clone(m);
  }
}
