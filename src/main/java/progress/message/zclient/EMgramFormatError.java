package progress.message.zclient;


/**
 * An mgram read from the wire or a store does not have the form its type requires.
 */
public class EMgramFormatError extends Exception {
  /**
   * Checked, so readers must handle malformed input; EMgramVersionMismatch is one kind.
   */
  public EMgramFormatError() {
    super();
  }

  public EMgramFormatError(String detail) {
    super(detail);
  }
}
