package progress.message.zclient;

import progress.message.msg.IMgram;

/**
 * Told of every ack a connection receives.
 */
public interface AcknowledgementListener {
  /**
   * Gets the ack mgram itself, once for each ack received.
   */
  void ackReceived(IMgram ack);
}
