package progress.message.zclient;

/**
 * What a client presents to resume a connection after a failover: the socket it had and the last
 * sequence number it saw.
 */
public interface IResumeCredentials {
  long getResumeSocketId();

  /**
   * The last sequence number the client saw before the socket was lost.
   */
  long getClientResumeSeqNr();
}
