package progress.message.zclient;

import progress.message.util.PriorityQueue;

/**
 * The priority queue of the mgrams a connection has to send.
 */
public class OutQueue extends PriorityQueue {
  /** The check made on queued messages before their time-to-live (null: time-to-live only). */
  protected IExpirePrecheck m_expirePrecheck = null;

  public OutQueue(int numPriorities) {
    super(numPriorities);
  }

  public synchronized void setExpirePrecheck(IExpirePrecheck precheck) {
    m_expirePrecheck = precheck;
  }

  public synchronized IExpirePrecheck getExpirePrecheck() {
    return m_expirePrecheck;
  }
}
