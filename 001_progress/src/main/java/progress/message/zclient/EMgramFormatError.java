package progress.message.zclient;

import progress.message.client.EGeneralException;

/**
 * An mgram read from the wire or a store does not have the form its type requires.
 */
public class EMgramFormatError extends EGeneralException {
  public EMgramFormatError() {
    super();
  }

  public EMgramFormatError(String detail) {
    super(detail);
  }
}
