package progress.message.zclient.xonce;

import java.io.IOException;

import progress.message.msg.IMgram;

/**
 * Takes the connection synchronisation mgram (type 32) the broker sends after a reconnect.
 */
public interface IConnectionSyncHandler {
  /**
   * Failures in taking the mgram are reported as IOException.
   */
  void handleConnectionSync(IMgram mgram) throws IOException;
}
