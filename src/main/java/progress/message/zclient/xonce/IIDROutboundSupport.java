package progress.message.zclient.xonce;

import java.util.List;

/**
 * The sending end of in-doubt resolution: what it sent and has no answer for.
 */
public interface IIDROutboundSupport extends IDoubtResolver {
  /**
   * True while guaranteed messages await an answer and resolution has work to do.
   */
  boolean hasGuaranteedMessagesPending();

  /**
   * Tracking numbers sent as PREQs to the other end.
   */
  List getPREQTrackNums();

  void setTransport(IIDRTransport transport);

  /**
   * One call per DNR from the other end; allDNRsReceived ends the series.
   */
  void dnrReceived(long tracking, int category);

  void allDNRsReceived();

  /**
   * One call per UGA; allUGAsReceived ends the series.
   */
  void ugaReceived(long tracking, int category);

  void allUGAsReceived();

  /**
   * One call per PREP; allPREPsReceived ends the series.
   */
  void PREPReceived(long tracking);

  void allPREPsReceived();
}
