package progress.message.msg;

/**
 * Access to a queue flow control mgram (types 18 and 19).
 */
public interface IQueueFlowControlHandle {
  /**
   * The destination whose flow this queue flow control mgram is about.
   */
  String getFlowDestination();

  boolean getFlowRoutingBit();
}
