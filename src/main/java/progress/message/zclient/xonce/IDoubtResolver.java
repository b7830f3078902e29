package progress.message.zclient.xonce;

import java.io.IOException;

import progress.message.client.EGeneralException;

/**
 * Settles what is in doubt after a connection was lost and made again (messages, acks, replies,
 * transactions); it tells its completion listener when it is done.
 */
public interface IDoubtResolver {
  /**
   * Starts the resolution; its outcome reaches the completion listener, not the caller.
   */
  void initiateResolution() throws EGeneralException, IOException;

  /** The connection dropped again while resolving. */
  void onDisconnectDuringResolution();

  /**
   * The listener receives completed or failed for this resolver.
   */
  void setCompletionListener(IDoubtResolverCompletionListener listener);
}
