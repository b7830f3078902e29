package progress.message.zclient;

import progress.message.client.EGeneralException;

/**
 * The connection is closing, so the operation waited on will not complete (status -17).
 */
public class EConnectionClosing extends EGeneralException {
  public EConnectionClosing() {
    super();
  }

  public EConnectionClosing(String detail) {
    super(detail);
  }
}
