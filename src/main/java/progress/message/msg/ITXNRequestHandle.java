package progress.message.msg;

/**
 * Access to a transaction request (type 8).
 */
public interface ITXNRequestHandle {
  int getType();

  /**
   * The type is set as a short but read back as an int.
   */
  void setType(short type);

  boolean isXonce();

  void setXonce(boolean xo);

  boolean isChained();

  void setChained(boolean chained);

  int getTID();

  void setTID(int tid);

  int getReplyTracking();

  void setReplyTracking(int replyTracking);

  long getClientId();

  void setClientId(long clientId);

  String getTransactionId();

  void setTransactionId(String transactionId);

  long getLifespan();

  void setLifespan(long lifespan);

  int getChannelState();

  void setChannelState(int channelState);

  String getChannelID();

  void setChannelID(String channelID);
}
