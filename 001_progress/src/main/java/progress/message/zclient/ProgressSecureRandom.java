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
}
