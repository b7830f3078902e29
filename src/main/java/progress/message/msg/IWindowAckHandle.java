package progress.message.msg;

/**
 * Access to a window acknowledgement (type 33): besides the acked tracking number, the tracking
 * numbers up to which the broker has received and stored.
 */
public interface IWindowAckHandle {
  long getTrackingNumber();

  short getErr();

  int getTxnId();

  /**
   * Receipt and storage numbers are kept apart, because the broker can have received messages it
   * has not stored yet.
   */
  long getReceiptTrackingNumber();

  void setReceiptTrackingNumber(long number);

  long getStorageTrackingNumber();

  void setStorageTrackingNumber(long number);
}
