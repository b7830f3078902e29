package progress.message.zclient.xonce;

import java.util.List;

/**
 * The receiving side of a connection as its doubt resolution sees it: the guaranteed messages
 * received, the acks not yet confirmed and the replies pending.
 */
public interface IInboundContext {
  /**
   * Guaranteed queue messages received, by tracking number.
   */
  List getGuarQMsgTrkNums();

  List getGuarMsgTrkNums();

  /**
   * Queue acks sent and not yet confirmed.
   */
  List getUnconfirmedGuarQAcks();

  List getUnconfirmedGuarAcks();

  List getPendingReplies();

  /**
   * The listed queue acks were confirmed and need no more keeping.
   */
  void guarQAcksDone(List confirmed);

  void guarAcksDone(List confirmed);

  /**
   * The listed requests are still awaiting their replies after resolution.
   */
  void notifyRequestsPendingReply(List requests);
}
