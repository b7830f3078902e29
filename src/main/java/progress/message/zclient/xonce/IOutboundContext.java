package progress.message.zclient.xonce;

import java.util.List;

import progress.message.msg.IMgram;
import progress.message.zclient.IFlowControllableOutputQueue;
import progress.message.zclient.IPTPFlowControlHandler;

/**
 * The sending side of a connection as its flow control and its doubt resolution see it.
 */
public interface IOutboundContext {
  /** The object whose lock guards the output queue. */
  Object getSyncObj();

  /**
   * The user id of the connection, for traces.
   */
  String getUid();

  String getAppid();

  /**
   * True when the connection uses exactly-once delivery.
   */
  boolean isXOnce();

  /** Sends an mgram ahead of the queued ones. */
  void sendThrough(IMgram m);

  /**
   * A message was put on the output queue.
   */
  void notifyMsgEnqueued();

  void notifyPTPFlowControlRelease();

  void notifyPTPResumed(String dest);

  IPTPFlowControlHandler getPTPFlowControlHandler();

  IFlowControllableOutputQueue getFlowControllableOutputQueue();

  /**
   * True while messages sent before a reconnect await settling.
   */
  boolean hasInDoubtState();

  /**
   * The queue message with this tracking number was acknowledged after a reconnect.
   */
  void inDoubtQMsgAcked(long tracking);

  void inDoubtMsgAcked(long tracking);

  /** The requests waiting for a reply. */
  List getPendingRequests();

  /** All in-doubt messages were settled; the lists hold those to keep pending. */
  void allInDoubtMsgsAcked(List leavePendingQ, List leavePendingGuar, List leavePendingRsp);
}
