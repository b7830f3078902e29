package progress.message.msg;

/**
 * Access to a failover status notification (type 21).
 */
public interface IFailoverStatusNotificationHandle {
  int getState();

  void setState(int state);

  String[] getLocalURLs();

  void setLocalURLs(String[] localURLs);

  String[] getStandbyURLs();

  void setStandbyURLs(String[] standbyURLs);

  /**
   * Three separate URL lists; each setter replaces a whole array.
   */
  String[] getRedundantURLs();

  void setRedundantURLs(String[] urls);
}
