package progress.message.zclient.xonce;

import progress.message.msg.IMgram;
import progress.message.zclient.BaseConnection;

/**
 * Names the connection and user of an mgram in traces; the client and the broker each have one.
 */
public interface IMgramTraceHelper {
  /**
   * A name for the connection's socket, used in traces.
   */
  String getSocketId(BaseConnection c);

  String getApplicationId(BaseConnection c, IMgram m);

  String getUserId(BaseConnection c, IMgram m);

  /**
   * The user name for a client id, in traces.
   */
  String getUserFromClientId(long id);

  /**
   * Load balancing details of the mgram, for traces.
   */
  String getLBSInfo(IMgram m);
}
