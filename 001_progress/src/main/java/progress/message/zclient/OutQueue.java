package progress.message.zclient;

import progress.message.util.PriorityQueue;

/**
 * The priority queue of the mgrams a connection has to send.
 */
public class OutQueue extends PriorityQueue {
  public OutQueue(int numPriorities) {
    super(numPriorities);
  }
}
