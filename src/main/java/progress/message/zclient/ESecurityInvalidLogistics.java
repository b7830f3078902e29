package progress.message.zclient;

import progress.message.client.EGeneralException;

/**
 * A protection level or a location (client, broker pub/sub, queue or remote) that security
 * attributes cannot be made for.
 */
public class ESecurityInvalidLogistics extends EGeneralException {
  /**
   * There is only the detail form; the detail carries the case that failed.
   */
  public ESecurityInvalidLogistics(String detail) {
    super(detail);
  }
}
