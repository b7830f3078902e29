package progress.message.zclient;

import progress.message.util.IndexedList;
import progress.message.util.PriorityQueue;

/**
 * The output of a connection as a flow control handler sees it: the queue of messages to send,
 * its size limiter, and the queue messages sent but not yet acknowledged.
 */
public interface IFlowControllableOutputQueue {
  PriorityQueue getOutputQueue();

  PrioQueueLimiter getOutputQueueLimiter();

  /**
   * These are messages already sent but not yet acknowledged, kept apart from the unsent ones in
   * getOutputQueue.
   */
  IndexedList getQueueMsgPendingQueue();

  String getFlowControlName();

  String getPendingDebugInfo();
}
