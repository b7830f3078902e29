package progress.message.zclient;

import java.security.SecureRandom;

/**
 * The process's one source of random bytes for keys.
 */
public final class ProgressSecureRandom {
  private static final SecureRandom s_random = new SecureRandom();

  private ProgressSecureRandom() {
  }

  public static SecureRandom theSecureRandom() {
    return s_random;
  }

  /**
   * The same source, first mixed with the given seed (null: none). Drawing from it once makes the
   * source gather its initial entropy, so a caller can do that early, on a thread of its own.
   */
  public static SecureRandom theSecureRandom(byte[] seed) {
    // setSeed adds to the source's seed and does not replace it.
    if (seed != null)
      s_random.setSeed(seed);
    // The value is thrown away; the draw only makes the source seed itself now.
    s_random.nextInt();
    return s_random;
  }
}
