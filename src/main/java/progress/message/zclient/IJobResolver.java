package progress.message.zclient;

/**
 * Settles a job whose outcome is in doubt after a connection was lost and recovered (sends it
 * again, completes it or fails it).
 */
public interface IJobResolver {
  /**
   * Publication calls this in place of its connection's resolveJob when given one.
   */
  void resolveJob(Job job);
}
