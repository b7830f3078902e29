package progress.message.zclient.xonce;

/**
 * What the receiver keeps of a guaranteed message it received, until it is acknowledged.
 */
public interface IMsgTracker {
  /**
   * The tracking number the acknowledgement refers to.
   */
  long getTracking();

  short getType();

  long getOrigSender();

  boolean needGuarAck();

  /**
   * No guaranteed ack is needed any more.
   * @return true while the message is still in process
   */
  boolean guarAckDone();

  boolean isDelivered();

  boolean isReplicateOnly();

  /**
   * Paired with endSplitting around the splitting of the message.
   */
  void startSplitting();

  void endSplitting();
}
