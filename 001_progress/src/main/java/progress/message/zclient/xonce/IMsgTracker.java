package progress.message.zclient.xonce;

/**
 * What the receiver keeps of a guaranteed message it received, until it is acknowledged.
 */
public interface IMsgTracker {
  long getTracking();

  short getType();

  long getOrigSender();

  boolean needGuarAck();

  boolean isDelivered();

  boolean isReplicateOnly();

  void startSplitting();

  void endSplitting();
}
