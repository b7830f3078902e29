package progress.message.zclient;

import progress.message.client.EGeneralException;

/**
 * Told when the broker rejects a message that was sent without waiting for its delivery.
 */
public interface IRejectionListener {
  void onRejection(Envelope env, EGeneralException e);
}
