package progress.message.msg;

import java.io.IOException;
import java.io.OutputStream;

import progress.message.client.ESecurityGeneralException;
import progress.message.util.LongHashTable;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISubjectFilter;

/**
 * What the broker keeps on an mgram while it routes, saves and acknowledges it.
 */
public interface IBrokerHandle {
  void setSenderID(long id);
  long getSenderID();
  boolean isTargeted();
  void setTargeted(boolean val);
  void setRedirectAckTarget(long clientId);
  long getRedirectAckTarget();
  /**
   * Keyed by long; the setter replaces the whole table.
   */
  void setProxyRecipsTable(LongHashTable table);
  LongHashTable getProxyRecipsTable();
  void setAckNoReply(boolean value);
  boolean isAckNoReply();
  boolean isFromDB();
  void setFromDB(boolean value);
  boolean isDBSaveRequested();
  void setDBSaveRequested(boolean value);
  boolean wasDBSaved();
  void setDBSaved(boolean value);
  /**
   * Saved header flags are kept per client ID; the array form adds several at once.
   */
  void addMsgHeaderSaved(long cid);
  void addMsgHeadersSaved(long[] cids);
  boolean isMsgHeaderSaved(long cid);
  void clearMsgHeader(long cid);
  void setLocalQueueName(String name);
  String getLocalQueueName();
  boolean isQueueMessage();
  long getSequenceNumber();
  void setSequenceNumber(long sequence_number);
  /**
   * Sets both values that getTxnPublishTid and getTxnPublishTidSeqNo return.
   */
  void setTxnPublish(int tid, int txnseq);
  void setBatchedPublish(boolean value);
  boolean isBatchedPublish();
  void setBatchId(long value);
  long getBatchId();
  int getTxnPublishTid();
  int getTxnPublishTidSeqNo();
  void macMessageWithMessageKey(IMessageProtection mp) throws ESecurityGeneralException;
  /**
   * tteTTLConvert is the same flag that IMgramConverter.serialize takes.
   */
  void serialize(OutputStream os, boolean tteTTLConvert) throws IOException;
  Object getLogEvent();
  void setLogEvent(Object o);
  boolean isFromLog();
  boolean isFromRemoteBroker();
  void setFromRemoteBroker(boolean fromRemoteBroker);
  void clearTransactionPublish();
  boolean isTransactionalPublish();
  boolean isTxnPublishFromLog();
  void setTxnPublishFromLog(boolean value);
  /**
   * The caller supplies the buffer the key is placed through.
   */
  void placeMessageKey(IMessageProtection mp, byte[] tempBuffer);
  void macHeaderWithMessageKey(IMessageProtection mp) throws ESecurityGeneralException;
  boolean isTxnEOFMarker();
  boolean isTxnSavePointMarker();
  boolean isEncrypted();
  void encryptMessageKey(byte[] buffer, IMessageProtection mp) throws ESecurityGeneralException;
  void encryptMessageWithMessageKey(IMessageProtection mp) throws ESecurityGeneralException;
  void decryptMessageWithMessageKey(IMessageProtection mp) throws ESecurityGeneralException;
  /**
   * Links one mgram to the next; getNextInTxn returns that link.
   */
  void setNextInTxn(IMgram m);
  IMgram getNextInTxn();
  void setTrackedSize(int value);
  int getTrackedSize();
  /**
   * Tells an unset size apart from a size that was set; isDbTrackingSet does the same for the DB
   * tracking.
   */
  boolean isTrackedSizeSet();
  boolean isDbTrackingSet();
  long getDbTracking();
  void setDbTracking(long dbTracking);
  boolean isGuarFormatIncorrect();
  void setGuarFormatIncorrect(boolean guarFormatIncorrect);
  /**
   * The two forms differ only in whether message protection is passed.
   */
  void acknowledgeAndForward(IMessageProtection mp, IMgram ackforwardrequest);
  void acknowledgeAndForward(IMgram ackforwardrequest);
  /**
   * Filters are keyed by long ID; the whole table can also be read or replaced at once.
   */
  void addSubjectFilter(long id, ISubjectFilter filter);
  ISubjectFilter getSubjectFilter(long id);
  LongHashTable getSubjectFilters();
  void setSubjectFilters(LongHashTable table);
  void assignSubjectTrackingNumbers(long trk);
  void setGroupSubscriptionCC(long id);
  long getGroupSubscriptionCC();
  long getPtpEnqueueTime();
  void setPtpEnqueueTime(long tm);
}
