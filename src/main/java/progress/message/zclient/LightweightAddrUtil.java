package progress.message.zclient;

/**
 * The parts of directed (reply) addresses a client without a broker connection of its own fills
 * in.
 */
public final class LightweightAddrUtil {
  /** the collective (routing group) part of directed subjects; the broker's default is empty */
  public static String m_collective = "";

  /**
   * Not instantiable; the class holds only static state.
   */
  private LightweightAddrUtil() {
  }
}
