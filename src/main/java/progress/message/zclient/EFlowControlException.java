package progress.message.zclient;

import progress.message.client.EGeneralException;

/**
 * A message could not be sent because flow control holds back its destination or its priority.
 */
public class EFlowControlException extends EGeneralException {
  /**
   * Unlike most exceptions here, the caller supplies the error id.
   */
  public EFlowControlException(int errorId, String detail) {
    super(errorId, detail);
  }
}
