package progress.message.zclient.xonce;

import java.io.IOException;

/**
 * Told when a doubt resolver has finished, with its status, or failed.
 */
public interface IDoubtResolverCompletionListener {
  /**
   * The status is passed on as the resolver reports it.
   */
  void completed(IDoubtResolver resolver, int status);

  /**
   * Called instead of completed when the resolution ends with an I/O error.
   */
  void failed(IDoubtResolver resolver, IOException ioe);
}
