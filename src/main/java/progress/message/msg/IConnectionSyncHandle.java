package progress.message.msg;

import progress.message.util.AutoVec;

/**
 * Access to a connection synchronisation mgram (type 32).
 */
public interface IConnectionSyncHandle {
  /**
   * The setter replaces the whole AutoVec.
   */
  AutoVec getConnectionSyncData();

  void setConnectionSyncData(AutoVec sync);
}
