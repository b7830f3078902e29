package progress.message.zclient;

import java.util.Vector;

import progress.message.msg.IMgram;

/**
 * Holds back the messages a connection sends to destinations the broker has blocked (flow
 * control), and releases them when the broker resumes the destination.
 */
public interface IPTPFlowControlHandler {
  /** Handles a flow control mgram of the broker (block, resume request, resume). */
  void handlePTPFlowControlMgram(IMgram m);

  /** Parks the message the broker refused; returns it, or null when it is not known. */
  INackable handleNack(IMgram nack);

  /** Parks a message for a blocked destination instead of sending it; false when not blocked. */
  boolean interceptBlocked(INackable nackable);

  /**
   * Whether a send to this routing and subject would be held back now.
   */
  boolean isDestinationBlocked(String routing, ISubject subject, boolean isPubSub);

  /**
   * True while at least one destination is blocked.
   */
  boolean hasBlocked();

  /**
   * The names of the destinations blocked now.
   */
  String[] getBlockedDestinations();

  /** Moves the expired parked messages into resultContainer. */
  void removeExpired(IExpireCheck expChecker, Vector resultContainer);

  /** Drops all parked messages. */
  void dropBlocked();

  /** Puts all parked messages back on the output queue and clears all blocks. */
  void releaseAll();
}
