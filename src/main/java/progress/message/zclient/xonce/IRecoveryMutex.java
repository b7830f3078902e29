package progress.message.zclient.xonce;

/**
 * Whether a connection is recovering from a lost socket; work that must not run during recovery
 * checks it under the object's lock.
 */
public interface IRecoveryMutex {
  /**
   * Read under the object's lock so the answer holds while the caller acts on it.
   */
  boolean isRecovering();

  /**
   * Set and cleared by the recovery itself, under the same lock.
   */
  void setRecovering(boolean recovering);
}
