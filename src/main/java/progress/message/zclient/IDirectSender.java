package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;

/**
 * Sends an mgram straight on the socket, ahead of the queued ones.
 */
public interface IDirectSender {
  /**
   * A send failure reaches the caller as an EGeneralException.
   */
  void sendDirect(IMgram m) throws EGeneralException;
}
