package progress.message.zclient;

import java.io.IOException;

/**
 * A message is larger than the maximum message size (SessionConfig.MAX_MSG_SIZE). It is an
 * IOException because it is thrown while a message is being read or written: by the HTTP
 * transports while reading a body, and by a broker's reader while reading an mgram, which then
 * treats the connection as corrupt.
 */
public class EMsgTooBigException extends IOException {
  private final int m_length;
  private final int m_max;

  /**
   * @param length the size of the message, or -1 when it is not known (the limit was passed while
   *     reading)
   * @param max the maximum message size
   */
  public EMsgTooBigException(int length, int max) {
    // For example, (70000, 65536) gives "message size 70000 exceeds the maximum of 65536 bytes"; a
    // negative length leaves out the number.
    super((length < 0 ? "message size" : "message size " + length) + " exceeds the maximum of " + max + " bytes");
    m_length = length;
    m_max = max;
  }

  /** The size of the message, or -1 when it is not known. */
  public int getMessageSize() {
    return m_length;
  }

  public int getMaxMessageSize() {
    return m_max;
  }
}
