package progress.message.zclient;

/**
 * A request that may get any number of replies; each reply goes to the message handler the
 * solicitation was made with, until it is cancelled.
 */
public class Solicitation extends Job {
  private final Connection m_connection;
  private final Envelope m_request;
  private final MessageHandler m_handler;
  /**
   * Stays 0 until setTracking is called; cancel uses it as the job's key.
   */
  private int m_tracking;

  Solicitation(Connection connection, Envelope request, MessageHandler handler) {
    m_connection = connection;
    m_request = request;
    m_handler = handler;
  }

  public int getTracking() {
    return m_tracking;
  }

  void setTracking(int tracking) {
    m_tracking = tracking;
  }

  public Envelope getRequest() {
    return m_request;
  }

  /** Hands a reply to the solicitation's handler. */
  void newReply(Envelope env) {
    // A reply that arrives while the job is not running is dropped, not queued.
    if (isRunning()) {
      m_handler.newMessage(env);
    }
  }

  /** Stops taking replies. */
  public void cancel() {
    // The int is widened as unsigned, so a tracking of -1 becomes 4294967295 rather than -1L.
    m_connection.removeJob(m_tracking & 0xFFFFFFFFL);
    // Status 0 is set after the job is removed.
    setStatus(0);
  }

  /** A solicitation is not sent again after a reconnect: its replies went to the old session. */
  public void resolve() {
  }
}
