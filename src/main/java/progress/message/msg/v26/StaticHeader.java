package progress.message.msg.v26;

import java.io.IOException;
import java.io.OutputStream;

import progress.message.zclient.SessionConfig;

/**
 * The 20-byte static header of a version 26 mgram, kept as a byte array and read and changed
 * through these static methods.
 *
 * <pre>
 *  0      version
 *  1      type
 *  2      flags: 0x01 secure, 0x02 guaranteed, 0x04 successor, 0x08 txn, 0x10 TTE,
 *                0x20 ID, 0x40 session version follows (type 4), 0x80 post 2.2 session
 *  3      flags: 0x01 rejectable, 0x02 discardable, 0x04 instrumented, 0x08 JMS persistent,
 *                0x10 compression enabled, 0x20 stream version set, 0x40 txn publish
 *  4      bits 0-1 request/reply type (0 send, 2 request, 3 reply), bits 2-5 destination
 *         address (subject) format
 *  5      priority
 *  6-7    channel (unsigned)
 *  8      route limit
 *  9      stream version
 *  10     stream flags
 *  11     compression id
 *  12-19  TTE: absolute expiry time, or the time to live while on the wire
 * </pre>
 */
public final class StaticHeader {
  /**
   * The header is a fixed 20 bytes; writeToStream always sends exactly this many.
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
  private static final int STREAM_VERSION = 9;
  private static final int STREAM_FLAGS = 10;
  private static final int COMPRESSION_ID = 11;
  private static final int TTE = 12;

  // FLAGS1
  private static final int SECURE = 0x01;
  private static final int GUARANTEED = 0x02;
  private static final int SUCCESSOR = 0x04;
  private static final int TXN = 0x08;
  private static final int HAS_TTE = 0x10;
  private static final int HAS_ID = 0x20;
  private static final int SESSION_VER = 0x40;
  private static final int POST_V22 = 0x80;

  // FLAGS2
  private static final int REJECTABLE = 0x01;
  private static final int DISCARDABLE = 0x02;
  private static final int INSTRUMENTED = 0x04;
  private static final int JMS_PERSISTENT = 0x08;
  private static final int COMPRESSION = 0x10;
  private static final int HAS_STREAM_VERSION = 0x20;
  private static final int TXN_PUBLISH = 0x40;

  /**
   * Never handed out: getDefaultByteArray returns a copy, so callers cannot change the template.
   */
  private static final byte[] DEFAULT = new byte[LENGTH];

  static {
    DEFAULT[VERSION] = Mgram.CURR_VERSION;
    DEFAULT[TYPE] = 2;
    DEFAULT[PRIORITY] = 4;
    // Subject format 5 in bits 2-5 gives 0x14; bits 0-1 stay 0, which makes the header a send.
    DEFAULT[FORMAT] = (byte) (5 << 2);
  }

  private StaticHeader() {
  }

  /** A new header: version 26, type 2 (data), a send, priority 4, subject format 5, channel 0. */
  public static byte[] getDefaultByteArray() {
    byte[] sh = new byte[LENGTH];
    System.arraycopy(DEFAULT, 0, sh, 0, LENGTH);
    return sh;
  }

  private static boolean get(byte[] sh, int pos, int mask) {
    return (sh[pos] & mask) != 0;
  }

  private static void set(boolean value, byte[] sh, int pos, int mask) {
    if (value) {
      sh[pos] |= mask;
    } else {
      // The compound assignment narrows back to byte by itself, clearing only the masked bits.
      sh[pos] &= ~mask;
    }
  }

  public static byte getVersion(byte[] sh) {
    return sh[VERSION];
  }

  public static void setVersion(byte version, byte[] sh) {
    sh[VERSION] = version;
  }

  public static byte getType(byte[] sh) {
    return sh[TYPE];
  }

  public static void setType(byte type, byte[] sh) {
    sh[TYPE] = type;
  }

  public static boolean isSecure(byte[] sh) {
    return get(sh, FLAGS1, SECURE);
  }

  public static void setMgramSecure(boolean value, byte[] sh) {
    set(value, sh, FLAGS1, SECURE);
  }

  public static boolean isGuarenteed(byte[] sh) {
    return get(sh, FLAGS1, GUARANTEED);
  }

  public static void setGuarenteed(boolean value, byte[] sh) {
    set(value, sh, FLAGS1, GUARANTEED);
  }

  public static boolean isSucessor(byte[] sh) {
    return get(sh, FLAGS1, SUCCESSOR);
  }

  public static void setSucessor(boolean value, byte[] sh) {
    set(value, sh, FLAGS1, SUCCESSOR);
  }

  public static boolean hasTxn(byte[] sh) {
    return get(sh, FLAGS1, TXN);
  }

  public static void setTxn(boolean value, byte[] sh) {
    set(value, sh, FLAGS1, TXN);
  }

  public static boolean hasTTE(byte[] sh) {
    return get(sh, FLAGS1, HAS_TTE);
  }

  public static void enableTTE(boolean value, byte[] sh) {
    set(value, sh, FLAGS1, HAS_TTE);
    if (!value) {
      // Clearing the flag also zeroes the 8 TTE bytes, so getTTE returns 0.
      writeLong(0, sh, TTE);
    }
  }

  public static long getTTE(byte[] sh) {
    return readLong(sh, TTE);
  }

  /** Sets the TTE and its flag; a TTE of 0 is none. */
  public static void setTTE(long tte, byte[] sh) {
    set(tte != 0, sh, FLAGS1, HAS_TTE);
    writeLong(tte, sh, TTE);
  }

  public static boolean hasID(byte[] sh) {
    return get(sh, FLAGS1, HAS_ID);
  }

  public static void enableID(byte[] sh) {
    set(true, sh, FLAGS1, HAS_ID);
  }

  public static boolean hasSessionVer(byte[] sh) {
    return get(sh, FLAGS1, SESSION_VER);
  }

  /**
   * Flags that a session version byte follows the header (the byte itself is kept by the mgram).
   */
  public static void setSessionVer(byte sessionVer, byte[] sh) {
    set(true, sh, FLAGS1, SESSION_VER);
  }

  public static boolean isPostSV22(byte[] sh) {
    return get(sh, FLAGS1, POST_V22);
  }

  public static void setPostV22(boolean value, byte[] sh) {
    set(value, sh, FLAGS1, POST_V22);
  }

  public static boolean isRejectable(byte[] sh) {
    return get(sh, FLAGS2, REJECTABLE);
  }

  public static void setRejectable(boolean value, byte[] sh) {
    set(value, sh, FLAGS2, REJECTABLE);
  }

  public static boolean isDiscardable(byte[] sh) {
    return get(sh, FLAGS2, DISCARDABLE);
  }

  public static void setDiscardable(boolean value, byte[] sh) {
    set(value, sh, FLAGS2, DISCARDABLE);
  }

  public static boolean isInstrumented(byte[] sh) {
    return get(sh, FLAGS2, INSTRUMENTED);
  }

  public static void setInstrumented(boolean value, byte[] sh) {
    set(value, sh, FLAGS2, INSTRUMENTED);
  }

  public static boolean isJMSPersistent(byte[] sh) {
    return get(sh, FLAGS2, JMS_PERSISTENT);
  }

  public static void setJMSPersistent(boolean value, byte[] sh) {
    set(value, sh, FLAGS2, JMS_PERSISTENT);
  }

  public static boolean isCompressionEnabled(byte[] sh) {
    return get(sh, FLAGS2, COMPRESSION);
  }

  public static void setCompressionEnabled(boolean value, byte[] sh) {
    set(value, sh, FLAGS2, COMPRESSION);
  }

  public static boolean isTxnPublish(byte[] sh) {
    return get(sh, FLAGS2, TXN_PUBLISH);
  }

  public static void setTxnPublish(boolean value, byte[] sh) {
    set(value, sh, FLAGS2, TXN_PUBLISH);
  }

  public static int getRequestReplyFieldType(byte[] sh) {
    return sh[FORMAT] & 0x03;
  }

  public static void setRequestReplyType(int type, byte[] sh) {
    // Keeps bits 2-7 and replaces bits 0-1. For example, type 2 into 0x14 gives 0x16.
    sh[FORMAT] = (byte) ((sh[FORMAT] & ~0x03) | (type & 0x03));
  }

  public static boolean isSend(byte[] sh) {
    return getRequestReplyFieldType(sh) == Mgram.RRS_SEND;
  }

  public static boolean isRequest(byte[] sh) {
    return getRequestReplyFieldType(sh) == Mgram.RRS_REQUEST;
  }

  public static boolean isReply(byte[] sh) {
    return getRequestReplyFieldType(sh) == Mgram.RRS_REPLY;
  }

  /** Only a request or a reply carries the tracking number of the request in its subject. */
  public static boolean canHaveReplyTracking(byte[] sh) {
    return !isSend(sh);
  }

  public static int getDestinationAddressFormat(byte[] sh) {
    // The byte is sign-extended before the shift; the 0x0f mask drops those bits. For example,
    // 0x14 gives 5.
    return (sh[FORMAT] >> 2) & 0x0f;
  }

  public static void setDestinationAddressFormat(int format, byte[] sh) {
    // Keeps the request/reply bits, puts the format into bits 2-5 and clears bits 6-7; a format
    // above 15 is cut to its low 4 bits.
    sh[FORMAT] = (byte) ((sh[FORMAT] & 0x03) | ((format & 0x0f) << 2));
  }

  public static byte getPriority(byte[] sh) {
    return sh[PRIORITY];
  }

  public static void setPriority(byte priority, byte[] sh) {
    sh[PRIORITY] = priority;
  }

  public static int getChannel(byte[] sh) {
    // Read unsigned, from 0 to 65535. For example, the bytes 0x01 0x02 give 258.
    return ((sh[CHANNEL] & 0xff) << 8) | (sh[CHANNEL + 1] & 0xff);
  }

  public static void setChannel(int channel, byte[] sh) {
    // Only the low 16 bits of channel are stored.
    sh[CHANNEL] = (byte) (channel >>> 8);
    sh[CHANNEL + 1] = (byte) channel;
  }

  public static int getRouteLimit(byte[] sh) {
    // Masked to read 0-255, although the field is stored as a signed byte.
    return sh[ROUTE_LIMIT] & 0xff;
  }

  public static void setRouteLimit(int limit, byte[] sh) {
    sh[ROUTE_LIMIT] = (byte) limit;
  }

  public static boolean hasStreamVersion(byte[] sh) {
    return get(sh, FLAGS2, HAS_STREAM_VERSION);
  }

  public static byte getStreamVersion(byte[] sh) {
    return sh[STREAM_VERSION];
  }

  public static void setStreamVersion(byte version, byte[] sh) {
    set(true, sh, FLAGS2, HAS_STREAM_VERSION);
    sh[STREAM_VERSION] = version;
  }

  public static byte getStreamFlags(byte[] sh) {
    return sh[STREAM_FLAGS];
  }

  public static void setStreamFlags(byte flags, byte[] sh) {
    sh[STREAM_FLAGS] = flags;
  }

  public static byte getCompressionId(byte[] sh) {
    return sh[COMPRESSION_ID];
  }

  public static void setCompressionId(byte id, byte[] sh) {
    sh[COMPRESSION_ID] = id;
  }

  /**
   * Writes the header. A channel other than -1 replaces the header's channel on the wire. With
   * tteTTLConvert, an expiry time goes out as the time left to live; the reader adds its own
   * clock back (Mgram.initStaticHeaderFromStream).
   */
  public static void writeToStream(OutputStream os, byte[] sh, int channel, boolean tteTTLConvert) throws IOException {
    // The caller's header is never changed; a copy is made only when the wire form must differ.
    byte[] out = sh;
    if (channel != -1 || (tteTTLConvert && hasTTE(sh))) {
      out = new byte[LENGTH];
      System.arraycopy(sh, 0, out, 0, LENGTH);
      if (channel != -1) {
        setChannel(channel, out);
      }
      if (tteTTLConvert && hasTTE(sh)) {
        long ttl = getTTE(sh) - System.currentTimeMillis();
        // An expiry already reached goes out as 1 rather than 0 or less, because a TTE of 0 means
        // none. For example, expiry 10000 at clock 9400 sends 600, and at clock 10500 sends 1.
        writeLong(ttl <= 0 ? 1 : ttl, out, TTE);
      }
    }
    os.write(out, 0, LENGTH);
  }

  public static void dump(byte[] sh) {
    SessionConfig.logln("static header: version=" + getVersion(sh) + " type=" + getType(sh)
        + " channel=" + getChannel(sh) + " priority=" + getPriority(sh)
        + " rr=" + getRequestReplyFieldType(sh) + " format=" + getDestinationAddressFormat(sh)
        + " secure=" + isSecure(sh) + " guar=" + isGuarenteed(sh) + " txn=" + hasTxn(sh)
        + " tte=" + (hasTTE(sh) ? String.valueOf(getTTE(sh)) : "none"));
  }

  private static long readLong(byte[] b, int off) {
    long r = 0;
    for (int i = 0; i < 8; i++) {
      // Big-endian: the first byte is the most significant.
      r = (r << 8) | (b[off + i] & 0xff);
    }
    return r;
  }

  private static void writeLong(long v, byte[] b, int off) {
    for (int i = 7; i >= 0; i--) {
      // Fills from the last byte backwards, giving the big-endian order that readLong expects.
      b[off + i] = (byte) v;
      v >>>= 8;
    }
  }
}
