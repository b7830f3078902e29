package progress.message.msg;

import progress.message.zclient.ISaverOp;

/**
 * Access to a database mgram (type 29), which carries an operation of the broker's saver.
 */
public interface ISaverOpHandle {
  ISaverOp getSaverOp();

  /**
   * Sets the saver operation that this database mgram carries.
   */
  void setSaverOp(ISaverOp op);
}
