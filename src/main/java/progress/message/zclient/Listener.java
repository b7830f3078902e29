package progress.message.zclient;

/**
 * The thread that reads a connection's mgrams from its socket and hands them on.
 */
public abstract class Listener extends DebugThread {
  /**
   * The connection whose socket this thread reads.
   */
  protected final BaseConnection m_baseConnection;

  protected Listener(String name, BaseConnection connection) {
    super(name);
    m_baseConnection = connection;
  }
}
