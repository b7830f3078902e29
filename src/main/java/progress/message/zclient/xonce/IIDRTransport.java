package progress.message.zclient.xonce;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;

/**
 * Carries the in-doubt resolution conversation (type 23 mgrams) between the two ends.
 */
public interface IIDRTransport {
  /**
   * Starts the conversation from this end.
   */
  void initiateIDRProtocol() throws EGeneralException, IOException;

  /**
   * Takes one type 23 mgram of the conversation from the other end.
   */
  void handleIDR(IMgram mgram) throws IOException;
}
