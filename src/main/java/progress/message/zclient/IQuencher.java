package progress.message.zclient;

/**
 * Told the lowest priority a full queue still takes, so that it can stop the producers of lower
 * ones.
 */
public interface IQuencher {
  /**
   * priority is the lowest priority the full queue still takes.
   */
  void setMinEnqueuePriority(int priority);
}
