package progress.message.msg;

/**
 * Access to an acknowledgement mgram (types 3, 14, 33, 36) or a nack (type 20).
 */
public interface IAckHandle {
  long getTrackingNumber();

  void setTrackingNumber(long number);

  long getClientID();

  void setClientID(long id);

  short getErr();

  void setErr(short err);

  boolean isSubjectAck();

  /**
   * A short, kept apart from the long tracking number.
   */
  short getSubjectTracking();

  void setSubjectTracking(short subjectTracking);
}
