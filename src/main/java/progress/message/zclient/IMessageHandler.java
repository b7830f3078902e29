package progress.message.zclient;

/**
 * Takes the messages delivered on a session.
 */
public interface IMessageHandler {
  /**
   * s is the session on which env was delivered.
   */
  void handleMessage(Session s, Envelope env);
}
