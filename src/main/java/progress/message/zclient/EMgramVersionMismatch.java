package progress.message.zclient;

/**
 * An mgram of a wire version this side does not read. The peer is answered with error -15 and the
 * version.
 */
public class EMgramVersionMismatch extends EMgramFormatError {
  private final byte m_version;
  private final byte[] m_staticHeader;

  /**
   * Without a static header, getStaticHeader returns null.
   */
  public EMgramVersionMismatch(byte version) {
    this(version, null);
  }

  public EMgramVersionMismatch(byte version, byte[] staticHeader) {
    super("mgram version " + version);
    m_version = version;
    // The header array is kept as given, not copied.
    m_staticHeader = staticHeader;
  }

  public byte getVersion() {
    return m_version;
  }

  /** The static header the version was read from, or null. */
  public byte[] getStaticHeader() {
    return m_staticHeader;
  }
}
