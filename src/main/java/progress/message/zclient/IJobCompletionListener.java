package progress.message.zclient;

/**
 * Told once when a job stops running. It is called without the job's lock held.
 */
public interface IJobCompletionListener {
  /**
   * Called at most once per listener; Job clears it before calling, once the status is 0 or below.
   */
  void onJobComplete(Job job);
}
