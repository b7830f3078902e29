package progress.message.zclient;

/**
 * Told when the ack of a received message has been committed by the broker.
 */
public interface IAckCommitListener {
  /**
   * tracking is the tracking number of the message whose ack was committed.
   */
  void ackCommitted(long tracking);
}
