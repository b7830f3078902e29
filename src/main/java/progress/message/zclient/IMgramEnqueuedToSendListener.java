package progress.message.zclient;

import progress.message.msg.IMgram;

/**
 * Told when an mgram has been put on a connection's output queue.
 */
public interface IMgramEnqueuedToSendListener {
  /**
   * Called once the mgram is queued, before it is sent.
   */
  void enqueuedToSend(IMgram m);
}
