package progress.message.zclient;

import progress.message.client.EGeneralException;

/**
 * The mgram is not a request or reply that carries a tracking number.
 */
public class ENoTrackingNum extends EGeneralException {
  /**
   * No detail: the type alone says what is missing.
   */
  public ENoTrackingNum() {
    super();
  }
}
