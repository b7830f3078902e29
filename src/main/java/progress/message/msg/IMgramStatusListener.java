package progress.message.msg;

/**
 * Told how far the reading of an mgram has come (the Mgram status values: 0 nothing read yet,
 * 1 static header, 2 dynamic header, 3 payload).
 */
public interface IMgramStatusListener {
  /**
   * Gets the Mgram status byte, one of the four values above.
   */
  void setStatus(byte status);
}
