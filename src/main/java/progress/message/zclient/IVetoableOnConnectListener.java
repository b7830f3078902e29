package progress.message.zclient;

import java.io.IOException;

import progress.message.client.EGeneralException;

/**
 * Told before a reconnect is taken as successful; it may refuse it by throwing.
 */
public interface IVetoableOnConnectListener {
  /**
   * recovering is true when a lost session is being resumed; throwing refuses the reconnect.
   */
  void onConnect(boolean recovering) throws IOException, EGeneralException;
}
