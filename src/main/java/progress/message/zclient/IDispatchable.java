package progress.message.zclient;

import progress.message.msg.IMgram;

/**
 * Gives a sender the next mgram to write.
 */
public interface IDispatchable {
  /** The next mgram to send, or null when there is none. */
  IMgram getNextMgram();
}
