package progress.message.zclient;

/**
 * Receives the debug statements of a DebugThread or DebugObject whose CALLBACK flag is set.
 */
public interface IDebugCallback {
  /**
   * Called once for each debug statement, with that statement's text.
   */
  void callback(String text, int method, Object params);
}
