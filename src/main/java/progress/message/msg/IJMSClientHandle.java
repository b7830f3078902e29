package progress.message.msg;

import progress.message.zclient.Connection;
import progress.message.zclient.RejectionTracker;

/**
 * What the JMS client keeps on an mgram it received: the connection it came on and the tracking of
 * its rejection.
 */
public interface IJMSClientHandle {
  /**
   * The connection the mgram was received on.
   */
  Connection getConnection();

  void setConnection(Connection c);

  RejectionTracker getRejectionTracker();

  void setRejectionTracker(RejectionTracker tracker);

  /**
   * Independent flags, each with its own setter.
   */
  boolean isPerMsgEncrypted();

  void setPerMsgEncrypted(boolean value);

  boolean isJMSAsynchronous();

  void setJMSAsynchronous(boolean value);
}
