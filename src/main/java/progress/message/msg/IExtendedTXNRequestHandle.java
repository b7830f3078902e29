package progress.message.msg;

import progress.message.xa.XidImpl;

/**
 * Access to an extended (XA) transaction request (type 26).
 */
public interface IExtendedTXNRequestHandle {
  int getOp();

  void setOp(int op);

  boolean isXonce();

  void setXonce(boolean xo);

  boolean isChained();

  void setChained(boolean chained);

  /**
   * An int transaction id, separate from the Xid set by setXid.
   */
  int getTID();

  void setTID(int tid);

  int getReplyTracking();

  void setReplyTracking(int replyTracking);

  long getClientId();

  void setClientId(long clientId);

  XidImpl getXid();

  void setXid(XidImpl xid);
}
