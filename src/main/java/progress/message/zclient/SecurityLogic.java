package progress.message.zclient;

/**
 * The security attribute byte of an mgram's dynamic header, made from a public protection level
 * (the subject's QOP: 0 none, 1 integrity, 2 privacy) and the place the mgram is protected at.
 *
 * <pre>
 *  0x01  digest with the session key       0x08  encrypted with the message key
 *  0x02  encrypted with the session key    0x10  static header MACed with the message key
 *  0x04  digest with the message key       0x20  query: the broker decides the protection
 *  bits 6-7  the public protection level
 * </pre>
 *
 * Locations: 1 a client publishes, 2 the broker delivers a pub/sub message, 4 the message goes to a
 * queue or another broker. Messages a client publishes and the broker fans out are protected with
 * a message key of their own, which travels encrypted with each receiver's session key, so the
 * payload need not be changed on the way; queue and broker-to-broker traffic is protected with
 * the session key of the link.
 */
public final class SecurityLogic {
  private static final byte SKEY_DIGEST = 0x01;
  private static final byte SKEY_ENCRYPTION = 0x02;
  private static final byte MKEY_DIGEST = 0x04;
  private static final byte MKEY_ENCRYPTION = 0x08;
  private static final byte MKEY_MAC_HEADER = 0x10;
  private static final byte QUERY = 0x20;
  private static final int PUBLIC_SHIFT = 6;

  private SecurityLogic() {
  }

  /**
   * The attribute byte for a public protection level at a location.
   *
   * @throws ESecurityInvalidLogistics for an unknown level or location
   */
  public static byte AttribsFromPublic(byte location, byte publicAttr) throws ESecurityInvalidLogistics {
    // Only levels 0 to 2 are accepted, because the level must fit the two bits 6-7.
    if (publicAttr < 0 || publicAttr > 2) {
      throw new ESecurityInvalidLogistics("protection level " + publicAttr);
    }
    int attr;
    switch (location) {
      case 1:
      case 2:
        // Example: level 2 at location 1 gives 0x04 | 0x08 = 0x0C, and with the level bits 0x8C.
        attr = (publicAttr == 0) ? 0 : (publicAttr == 1) ? MKEY_DIGEST : (MKEY_DIGEST | MKEY_ENCRYPTION);
        break;
      case 4:
        // Example: level 1 at location 4 gives 0x01, and with the level bits 0x41.
        attr = (publicAttr == 0) ? 0 : (publicAttr == 1) ? SKEY_DIGEST : (SKEY_DIGEST | SKEY_ENCRYPTION);
        break;
      default:
        throw new ESecurityInvalidLogistics("location " + location);
    }
    // For level 2 the bits are 0x80 and up, so the byte is negative (0x8C is -116); getPubAttr
    // masks this back.
    return (byte) (attr | (publicAttr << PUBLIC_SHIFT));
  }

  /**
   * The attribute byte for a location, keeping the protection level of another attribute byte.
   */
  public static byte AttribsFromPrivate(byte location, byte privateAttr) throws ESecurityInvalidLogistics {
    // Only bits 6-7 carry over; the key bits are made again for the new location, e.g. when a
    // message moves from location 1 to 4.
    return AttribsFromPublic(location, getPubAttr(privateAttr));
  }

  public static byte getPubAttr(byte privateAttr) {
    // The mask is needed because >> extends the sign of a negative byte: -116 >> 6 is -2, and -2 &
    // 3 is 2.
    return (byte) ((privateAttr >> PUBLIC_SHIFT) & 0x03);
  }

  /** The attribute byte of a client that leaves the protection to the broker. */
  public static byte getQueryAttribs() {
    return QUERY;
  }

  public static boolean isQuery(byte attr) {
    return (attr & QUERY) != 0;
  }

  /** A query carries nothing besides the query bit. */
  public static boolean verifyQuery(byte attr) {
    // A query that also has level or key bits set does not pass.
    return attr == QUERY;
  }

  public static boolean isSKeyDigest(byte attr) {
    return (attr & SKEY_DIGEST) != 0;
  }

  public static boolean isSKeyEncryption(byte attr) {
    return (attr & SKEY_ENCRYPTION) != 0;
  }

  public static boolean isMKeyDigest(byte attr) {
    return (attr & MKEY_DIGEST) != 0;
  }

  public static boolean isMKeyEncryption(byte attr) {
    return (attr & MKEY_ENCRYPTION) != 0;
  }

  public static boolean isMKeyMacHeader(byte attr) {
    return (attr & MKEY_MAC_HEADER) != 0;
  }

  public static String debugStringPrivate(byte attr) {
    StringBuilder sb = new StringBuilder("[public=" + getPubAttr(attr));
    if (isSKeyDigest(attr)) sb.append(" skey-digest");
    if (isSKeyEncryption(attr)) sb.append(" skey-encryption");
    if (isMKeyDigest(attr)) sb.append(" mkey-digest");
    if (isMKeyEncryption(attr)) sb.append(" mkey-encryption");
    if (isMKeyMacHeader(attr)) sb.append(" mkey-mac-header");
    if (isQuery(attr)) sb.append(" query");
    return sb.append(']').toString();
  }

  public static void debugPrintPublic(byte publicAttr) {
    String name = (publicAttr == 0) ? "public" : (publicAttr == 1) ? "integrity" : (publicAttr == 2) ? "privacy" : "unknown";
    SessionConfig.logln("qop " + publicAttr + " (" + name + ")");
  }
}
