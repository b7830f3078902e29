package progress.message.zclient.xonce;

import java.util.List;

/**
 * The receiving end of in-doubt resolution: what it received and has not confirmed.
 */
public interface IIDRInboundSupport extends IDoubtResolver {
  /** Tracking numbers (Long) of messages that were delivered but not yet acked, by category (0 queue, 1 topic). */
  List getDNRTrackNums(int category);

  /** Tracking numbers of messages whose acks are in doubt, by category. */
  List getUGATrackNums(int category);

  /**
   * Tracking numbers for which a PREP is owed, read by the transport.
   */
  List getPREPTrackNums();

  /**
   * The transport that carries this end's side of the conversation.
   */
  void setTransport(IIDRTransport transport);

  /**
   * The other end confirmed every DNR sent to it.
   */
  void allDNRsConfirmed();

  void allUGAsConfirmed();

  /**
   * Called once for each PREQ tracking number received; allPREQsReceived follows.
   */
  void PREQReceived(long tracking);

  void allPREQsReceived();
}
