package progress.message.zclient;

import progress.message.msg.IMgram;

/**
 * An ack sent to the broker that the sender waits on until the broker confirms it; resolving it
 * sends the ack again.
 */
public class SynchronousAck extends Job {
  private final IMgram m_ack;
  private final Connection m_connection;

  public SynchronousAck(IMgram ack, Connection connection) {
    m_ack = ack;
    m_connection = connection;
  }

  public IMgram getAck() {
    return m_ack;
  }

  public void resolve() {
    // Resolving hands the job back to the connection.
    m_connection.resolveJob(this);
  }
}
