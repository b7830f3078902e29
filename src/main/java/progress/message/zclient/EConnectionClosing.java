package progress.message.zclient;

import progress.message.client.ENetworkFailure;
import progress.message.client.ErrorCodes;

/**
 * The connection is closing, so the operation waited on will not complete (status -17). It is a
 * network failure, since the send paths declare only ENetworkFailure and let this one through.
 */
public class EConnectionClosing extends ENetworkFailure {
  /**
   * Callers that catch ENetworkFailure also catch this.
   */
  public EConnectionClosing() {
    super(ErrorCodes.ERROR_ID_EConnectionClosing, null);
  }

  public EConnectionClosing(String detail) {
    super(ErrorCodes.ERROR_ID_EConnectionClosing, detail);
  }
}
