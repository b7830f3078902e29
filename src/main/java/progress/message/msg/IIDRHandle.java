package progress.message.msg;

import java.util.List;

/**
 * Access to an in-doubt resolution mgram (type 23). Subtype 1 is a request, 2 a reply and 3 an
 * acknowledgement. The lists hold Long tracking numbers.
 */
public interface IIDRHandle {
  byte getSubType();

  void setSubType(byte subType);

  boolean isMore();

  void setMore(boolean more);

  boolean isSenderHasDoubt();

  void setSenderHasDoubt(boolean senderHasDoubt);

  boolean isResponseRequired();

  void setResponseRequired(boolean responseRequired);

  /**
   * These six lists can only be set through this interface; pub-sub and PTP lists are set
   * separately.
   */
  void setDNRPubSub(List l);

  void setDNRPTP(List l);

  void setUGAPubSub(List l);

  void setUGAPTP(List l);

  void setPREP(List l);

  void setPREQ(List l);
}
