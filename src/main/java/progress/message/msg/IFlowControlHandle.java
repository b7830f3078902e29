package progress.message.msg;

/**
 * Access to a flow control mgram (type 6).
 */
public interface IFlowControlHandle {
  /**
   * A byte; setMinPriority replaces it.
   */
  byte getMinPriority();

  void setMinPriority(byte priority);
}
