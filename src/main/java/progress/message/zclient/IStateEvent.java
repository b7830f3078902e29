package progress.message.zclient;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An event of the broker's state that is logged, replicated to a standby broker and replayed: the
 * broker's log events and the wrappers around them. write2log may also fail with the broker's
 * "event too long" error, an IOException.
 */
public interface IStateEvent {
  long getSeqNo();

  /**
   * How many sequence numbers the event takes, starting at getSeqNo.
   */
  int getNumSeqNos();

  void setHighPriority();

  boolean isHighPriority();

  void setWaitingForFlush();

  void waitForFlush() throws InterruptedException;

  void setFlushUnflushable();

  boolean hasValidSeqNo();

  void setSeqNo(long seqno);

  long getActionTrackingNum();

  void setActionTrackingNum(long trackingNum);

  boolean canBeDelayed();

  boolean cancelLog();

  boolean startLog();

  boolean usesClientRegistry();

  boolean usesSubscriptionTable();

  long getClientID();

  boolean mustBeBuffered();

  /**
   * Fails with an IOException when the event is longer than maxbytes.
   */
  void write2log(OutputStream out, long maxbytes) throws IOException;

  void writeToStream(OutputStream os, boolean tteTTLConvert) throws IOException;

  int memsize();

  int length();

  /**
   * getNext and getPrev link the queue the event sits in, as isInQueue tells.
   */
  IStateEvent getNext();

  void setNext(IStateEvent next);

  IStateEvent getPrev();

  void setPrev(IStateEvent prev);

  boolean isInQueue();

  void setInQueue(boolean iq);

  /**
   * Applies the event again, as when it is replayed.
   */
  void exec();

  boolean isAction();

  void setAction(boolean value);

  boolean utilizeActionProcessor();

  boolean isReplicateOnly();

  IStateEvent getReplOnlyEvt();

  void setReplOnlyEvt(IStateEvent replOnlyEvt);

  boolean delayLogLimiterRelease();

  short type();

  void saveMemory();

}
