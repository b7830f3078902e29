package progress.message.msg;

import progress.message.zclient.ISubject;

/**
 * Access to a point-to-point flow control mgram (type 37): subtype (block, resume request, resume
 * reply...), the subject it is about and, for queues, the routing.
 */
public interface IPTPFlowControlHandle {
  byte getSubType();

  void setSubType(byte subType);

  boolean isPubSub();

  ISubject getFlowSubject();

  /**
   * Only queue flow control carries a routing; pub/sub flow control has none.
   */
  String getRouting();
}
