package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IMgramStatusListener;
import progress.message.util.ArrayUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramVersionMismatch;

/**
 * The 20-byte static header of a version 24 mgram, held by the mgram as an object of its own.
 *
 * <pre>
 *  0      version (24)
 *  1      type
 *  2      flags: 0x01 secure, 0x02 guaranteed, 0x04 successor, 0x08 txn, 0x10 TTE,
 *                0x20 ID, 0x40 session version follows (type 4), 0x80 post 2.2 session
 *  3      flags: 0x02 discardable, 0x08 JMS persistent
 *  4      bits 0-1 request/reply type (0 send, 2 request, 3 reply), bits 2-3 destination
 *         address format, bits 4-5 source address format (Mgram.AF_*)
 *  5      priority
 *  6-7    channel (unsigned)
 *  8      route limit
 *  9-11   unused (0)
 *  12-19  TTE: absolute expiry time, or the time to live while on the wire
 * </pre>
 *
 * This is the v26 layout (msg.v26.StaticHeader) without the fields v24 does not know, and with
 * the source address format v26 dropped. A type 4 header is followed by the session version byte
 * when it flags one; this header reads and writes that byte itself.
 */
public final class StaticHeader implements Cloneable {
  /**
   * Fixed size. The type 4 session version byte is not one of these 20 bytes.
   */
  static final int LENGTH = 20;

  private static final int VERSION = 0;
  private static final int TYPE = 1;
  private static final int FLAGS1 = 2;
  private static final int FLAGS2 = 3;
  private static final int FORMAT = 4;
  private static final int PRIORITY = 5;
  private static final int CHANNEL = 6;
  private static final int ROUTE_LIMIT = 8;
  private static final int TTE = 12;

  private static final int SECURE = 0x01;
  private static final int GUARANTEED = 0x02;
  private static final int SUCCESSOR = 0x04;
  private static final int TXN = 0x08;
  private static final int HAS_TTE = 0x10;
  private static final int HAS_ID = 0x20;
  private static final int SESSION_VER = 0x40;
  private static final int POST_V22 = 0x80;

  private static final int DISCARDABLE = 0x02;
  private static final int JMS_PERSISTENT = 0x08;

  static final byte CURR_VERSION = 24;

  /**
   * The header lives only as its wire bytes, and every getter and setter works on them in place,
   * so sync has nothing to do.
   */
  private byte[] m_sh = new byte[LENGTH];
  /**
   * Kept apart from m_sh because it is not one of the 20 bytes. It is read and written only for
   * type 4.
   */
  private byte m_sessionVer = 0;
  private IMgramStatusListener m_listener;
  private Mgram m_mgram;

  /** A new header: version 24, type 2 (data), a send, priority 4, no addresses, channel 0. */
  public StaticHeader() {
    // Every other byte stays 0: no flags, send (0), no address formats, channel 0, route limit 0.
    m_sh[VERSION] = CURR_VERSION;
    m_sh[TYPE] = 2;
    m_sh[PRIORITY] = 4;
  }

  /** A header to be read from a stream for the mgram m; ml, if any, is told how far it got. */
  public StaticHeader(IMgramStatusListener ml, Mgram m) {
    this();
    m_listener = ml;
    m_mgram = m;
  }

  public Object clone() throws CloneNotSupportedException {
    StaticHeader sh = (StaticHeader) super.clone();
    // Copies the bytes so that the clone's setters never touch this header. The listener and mgram
    // references stay shared.
    sh.m_sh = m_sh.clone();
    return sh;
  }

  /** The static header is small and has no parts to share, so this is a full copy. */
  public Object shallowClone() throws CloneNotSupportedException {
    return clone();
  }

  /**
   * Reads the header. A header of another version (except type 4, which every version reads the
   * same) throws EMgramVersionMismatch carrying the bytes read. With tteTTLConvert, the time to
   * live on the wire becomes an expiry time by this clock.
   */
  void initStaticHeaderFromStream(InputStream is, boolean tteTTLConvert) throws IOException, EMgramVersionMismatch {
    if (m_listener != null) {
      // The status is reset before the read, so a read that throws leaves the listener at
      // uninitialized.
      m_listener.setStatus((byte) Mgram.UNINITIALIZED_STATUS);
    }
    StreamUtil.readBytes(is, m_sh, 0, LENGTH);
    // The mgram and the listener are told only once all 20 bytes are in.
    if (m_mgram != null) {
      m_mgram.setStatus(Mgram.STATIC_HEADER_INITIALIZED);
    }
    if (m_listener != null) {
      m_listener.setStatus((byte) Mgram.STATIC_HEADER_INITIALIZED);
    }
    // Type 4 is checked before the version. A version mgram of any version is then read, and its
    // session byte consumed, with no mismatch and no TTE conversion.
    if (getType() == 4) {
      if (hasSessionVer()) {
        m_sessionVer = StreamUtil.readByte(is);
      }
      return;
    }
    if (getVersion() != CURR_VERSION) {
      // The exception gets a copy, so it keeps the bytes as read even if this header changes
      // later.
      byte[] raw = new byte[LENGTH];
      System.arraycopy(m_sh, 0, raw, 0, LENGTH);
      throw new EMgramVersionMismatch(getVersion(), raw);
    }
    // Example: a TTL of 30000 read at clock 1000000 becomes the expiry 1030000.
    if (tteTTLConvert && get(FLAGS1, HAS_TTE)) {
      ArrayUtil.writeLong(m_sh, TTE, ArrayUtil.readLong(m_sh, TTE) + System.currentTimeMillis());
    }
  }

  /**
   * Writes the header (and a type 4 session version byte). A channel other than -1 replaces the
   * channel on the wire only. With tteTTLConvert, the expiry goes out as the time left to live
   * (at least 1, so an expired message still reads as one that expires).
   */
  void writeToStream(OutputStream os, int channel, boolean tteTTLConvert) throws IOException {
    // When nothing changes, m_sh itself goes out. Otherwise a copy goes out, so neither the
    // channel override nor the TTL conversion alters the stored header.
    byte[] out = m_sh;
    boolean convert = tteTTLConvert && get(FLAGS1, HAS_TTE);
    if (channel != -1 || convert) {
      out = m_sh.clone();
      if (channel != -1) {
        ArrayUtil.writeShort(out, CHANNEL, (short) channel);
      }
      if (convert) {
        // Example: expiry 1030000 written at 1010000 goes out as 20000. Written at 1040000 the
        // difference is negative, and 1 goes out.
        long ttl = ArrayUtil.readLong(m_sh, TTE) - System.currentTimeMillis();
        ArrayUtil.writeLong(out, TTE, ttl <= 0 ? 1 : ttl);
      }
    }
    os.write(out, 0, LENGTH);
    // Same condition as on reading, so both sides agree on whether the extra byte is there.
    if (getType() == 4 && hasSessionVer()) {
      os.write(m_sessionVer);
    }
  }

  /** The header bytes as they stand (the header MAC covers the first Mgram.PROTECTED_HEADER_LEN). */
  byte[] getRawHeader() {
    // The live array, not a copy: changes made through it change the header.
    return m_sh;
  }

  byte[] toByteArray() {
    // A copy, unlike getRawHeader.
    return m_sh.clone();
  }

  /** The header is kept in its serialized form, so there is nothing to bring up to date. */
  void sync() {
  }

  private boolean get(int pos, int mask) {
    return (m_sh[pos] & mask) != 0;
  }

  private void set(boolean value, int pos, int mask) {
    if (value) {
      m_sh[pos] |= mask;
    } else {
      m_sh[pos] &= ~mask;
    }
  }

  byte getVersion() {
    return m_sh[VERSION];
  }

  void setVersion(byte version) {
    m_sh[VERSION] = version;
  }

  byte getType() {
    return m_sh[TYPE];
  }

  void setType(byte type) {
    m_sh[TYPE] = type;
  }

  boolean isSecure() {
    return get(FLAGS1, SECURE);
  }

  void setMgramSecure(boolean value) {
    set(value, FLAGS1, SECURE);
  }

  boolean isGuarenteed() {
    return get(FLAGS1, GUARANTEED);
  }

  void setGuarenteed(boolean value) {
    set(value, FLAGS1, GUARANTEED);
  }

  boolean isSuccessor() {
    return get(FLAGS1, SUCCESSOR);
  }

  void setSuccessor(boolean value) {
    set(value, FLAGS1, SUCCESSOR);
  }

  boolean hasTxn() {
    return get(FLAGS1, TXN);
  }

  void setTxn(boolean value) {
    set(value, FLAGS1, TXN);
  }

  /** The expiry time, or 0 when the header has none. */
  long getTTE() {
    // Without the flag the stored bytes are ignored, so stale TTE bytes read as 0.
    return get(FLAGS1, HAS_TTE) ? ArrayUtil.readLong(m_sh, TTE) : 0L;
  }

  void setTTE(long tte) {
    set(true, FLAGS1, HAS_TTE);
    ArrayUtil.writeLong(m_sh, TTE, tte);
  }

  void enableTTE(boolean value) {
    set(value, FLAGS1, HAS_TTE);
    if (!value) {
      // Clearing also zeroes the 8 bytes, so no stale expiry stays in the header.
      ArrayUtil.writeLong(m_sh, TTE, 0L);
    }
  }

  boolean hasID() {
    return get(FLAGS1, HAS_ID);
  }

  void enableID() {
    set(true, FLAGS1, HAS_ID);
  }

  boolean hasSessionVer() {
    return get(FLAGS1, SESSION_VER);
  }

  /** Flags that a session version byte follows the header, and keeps that byte. */
  void setSessionVer(byte version) {
    set(true, FLAGS1, SESSION_VER);
    // The byte goes on the wire only when the type is 4.
    m_sessionVer = version;
  }

  byte getSessionVersion() {
    return m_sessionVer;
  }

  boolean isPostSV22() {
    return get(FLAGS1, POST_V22);
  }

  void setPostV22(boolean value) {
    set(value, FLAGS1, POST_V22);
  }

  boolean isDiscardable() {
    return get(FLAGS2, DISCARDABLE);
  }

  void setDiscardable(boolean value) {
    set(value, FLAGS2, DISCARDABLE);
  }

  boolean isJMSPersistent() {
    return get(FLAGS2, JMS_PERSISTENT);
  }

  void setJMSPersistent(boolean value) {
    set(value, FLAGS2, JMS_PERSISTENT);
  }

  int getRequestReplyFieldType() {
    // Masked to 0-3. The other bits of the format byte hold the address formats.
    return m_sh[FORMAT] & 0x03;
  }

  void setRequestReplyType(int type) {
    // Only bits 0-1 change. The type is masked first, so 6 stores as 2 and cannot spill into the
    // destination format.
    m_sh[FORMAT] = (byte) ((m_sh[FORMAT] & ~0x03) | (type & 0x03));
  }

  boolean isSend() {
    return getRequestReplyFieldType() == Mgram.RRS_SEND;
  }

  boolean isRequest() {
    return getRequestReplyFieldType() == Mgram.RRS_REQUEST;
  }

  boolean isReply() {
    return getRequestReplyFieldType() == Mgram.RRS_REPLY;
  }

  /** Only a request or a reply carries a tracking number at the end of its destination address. */
  boolean canHaveReplyTracking() {
    // Needs both a non-send kind and a destination address, since the number sits at the end of
    // that address.
    return !isSend() && getDestinationAddressFormat() != Mgram.AF_NONE;
  }

  int getDestinationAddressFormat() {
    // The mask after the shift drops any sign-extended bits of the signed byte.
    return (m_sh[FORMAT] >> 2) & 0x03;
  }

  void setDestinationAddressFormat(int format) {
    // 0x0c clears bits 2-3 only; for example, format 1 stores as 0x04.
    m_sh[FORMAT] = (byte) ((m_sh[FORMAT] & ~0x0c) | ((format & 0x03) << 2));
  }

  int getSourceAddressFormat() {
    // Bits 4-5. The mask after the shift drops any sign-extended bits.
    return (m_sh[FORMAT] >> 4) & 0x03;
  }

  void setSourceAddressFormat(int format) {
    // 0x30 clears bits 4-5 only; for example, format 2 stores as 0x20.
    m_sh[FORMAT] = (byte) ((m_sh[FORMAT] & ~0x30) | ((format & 0x03) << 4));
  }

  /** Both addresses gone: the payload drops them too (Mgram.clearAddresses). */
  void clearAddresses() {
    setDestinationAddressFormat(Mgram.AF_NONE);
    setSourceAddressFormat(Mgram.AF_NONE);
  }

  byte getPriority() {
    return m_sh[PRIORITY];
  }

  void setPriority(byte priority) {
    m_sh[PRIORITY] = priority;
  }

  int getChannel() {
    // Masked to 0-65535, so a channel stored as 40000 reads back as 40000, not as a negative
    // number.
    return ArrayUtil.readShort(m_sh, CHANNEL) & 0xffff;
  }

  void setChannel(int channel) {
    // Only the low 16 bits are kept; for example, 65536 stores as 0.
    ArrayUtil.writeShort(m_sh, CHANNEL, (short) channel);
  }

  int getRouteLimit() {
    // Unsigned: 0-255.
    return m_sh[ROUTE_LIMIT] & 0xff;
  }

  void setRouteLimit(int limit) {
    // Only the low 8 bits are kept; for example, 300 stores as 44.
    m_sh[ROUTE_LIMIT] = (byte) limit;
  }
}
