package progress.message.zclient;

/**
 * Counts the size of the messages queued per priority.
 */
public interface IPrioQueueLimiter {
  /** Adds size bytes (negative to remove) at priority. */
  void add(int size, int priority);

  /**
   * The total size counted over all priorities.
   */
  int size();

  void resetMinPriority(int priority);
}
