package progress.message.zclient;

/**
 * Told when a connection managed by a ConnectionManager is lost.
 */
public interface ConnectionListener {
  /**
   * When a connect on its own thread fails, errorCode is the failure's error id.
   */
  void disconnected(Connection connection, String reason, int errorCode);
}
