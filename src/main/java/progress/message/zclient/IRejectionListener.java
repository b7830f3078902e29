package progress.message.zclient;


/**
 * Told when the broker rejects a message that was sent without waiting for its delivery.
 */
public interface IRejectionListener {
  /**
   * env is the rejected message and e tells why.
   */
  void onRejection(Envelope env, Exception e);
}
