package progress.message.msg;

import java.util.Iterator;

import progress.message.client.ESecurityGeneralException;
import progress.message.zclient.IMessageProtection;

/**
 * Access to a batch of mgrams (type 27).
 */
public interface IBatchHandle {
  /**
   * Raw Iterator; the element type is not declared.
   */
  Iterator getBatchIterator();

  int getBatchSize();

  int getDurableBatchSerializedLength();

  void syncBatch();

  boolean isAtomic();

  void setAtomic(boolean atomic);

  boolean hasAnyTTE();

  boolean hasTid();

  /**
   * Goes with hasTid, which reports whether a tid is set.
   */
  int getTid();

  void setTid(int tid);

  /**
   * Fails with ESecurityGeneralException.
   */
  void secureHeader(IMessageProtection mp) throws ESecurityGeneralException;
}
