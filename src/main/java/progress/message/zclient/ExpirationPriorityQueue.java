package progress.message.zclient;

import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.util.ListNode;
import progress.message.util.PriorityQueue;

/**
 * A priority queue of mgrams from which expired messages, and discardable ones when room is
 * needed, can be taken out. A message is expired when its time-to-expire has passed, or when the
 * expire precheck (if one is set) drops it.
 */
public class ExpirationPriorityQueue extends PriorityQueue {
  /** The check made on queued messages before their time-to-live (null: time-to-live only). */
  protected IExpirePrecheck m_expirePrecheck = null;

  public ExpirationPriorityQueue(int numPriorities) {
    super(numPriorities);
  }

  public synchronized void setExpirePrecheck(IExpirePrecheck precheck) {
    m_expirePrecheck = precheck;
  }

  public synchronized IExpirePrecheck getExpirePrecheck() {
    return m_expirePrecheck;
  }

  /** True when m has expired at time now (see the class comment). */
  protected boolean isExpired(IMgram m, long now) {
    // A message marked not to expire in an out queue is kept even when the precheck would drop it
    // or its time-to-expire has passed.
    if (m.getNoOutqueueExpire()) {
      return false;
    }
    // The precheck is asked only about candidates, and any nonzero answer counts as expired before
    // the time-to-expire is looked at.
    if (m_expirePrecheck != null && m_expirePrecheck.isPrecheckCandidate(m)
        && m_expirePrecheck.precheck(m) != 0) {
      return true;
    }
    return m.isTTE() && m.getTTE() < now;
  }

  /**
   * Takes the expired messages out of the queue and returns them; their size is taken off the
   * limiter (when one is given).
   */
  public synchronized Vector getExpiredMsgs(PrioQueueLimiter limiter) {
    Vector v = new Vector();
    // One timestamp serves the whole pass, so every message is judged against the same moment.
    long now = System.currentTimeMillis();
    for (int p = 0; p < m_queues.length; p++) {
      ListNode<PriorityQueueElement> n = m_queues[p].head();
      while (n != null) {
        // The next node is taken before a possible removal so the walk can go on past a removed
        // node.
        ListNode<PriorityQueueElement> next = n.next();
        Object o = n.obj.m_payload;
        if (o instanceof IMgram && isExpired((IMgram) o, now)) {
          m_queues[p].remove(n);
          m_count--;
          if (limiter != null) {
            limiter.add(-((IMgram) o).getLimiterSize(), p);
          }
          v.addElement(o);
        }
        n = next;
      }
    }
    return v;
  }

  /**
   * Makes room for newMgram by deleting discardable messages of its priority or lower, oldest
   * and lowest first, until the limiter has room for it. Returns how many were deleted.
   */
  public synchronized int deleteDiscardables(IMgram newMgram, PrioQueueLimiter limiter) {
    int prio = newMgram.getPriority();
    int size = newMgram.getLimiterSize();
    int deleted = 0;
    // Only the new message's priority and lower ones are searched, lowest first, so
    // higher-priority messages are never deleted.
    for (int p = 0; p <= prio && p < m_queues.length; p++) {
      ListNode<PriorityQueueElement> n = m_queues[p].head();
      while (n != null) {
        // Room is checked before each node, so deleting stops as soon as the new message fits and
        // nothing is deleted if it already fits.
        if (limiter.hasRoom(size, prio)) {
          return deleted;
        }
        ListNode<PriorityQueueElement> next = n.next();
        Object o = n.obj.m_payload;
        if (o instanceof IMgram && ((IMgram) o).isDiscardable()) {
          m_queues[p].remove(n);
          m_count--;
          // Unlike getExpiredMsgs, this needs a non-null limiter.
          limiter.add(-((IMgram) o).getLimiterSize(), p);
          deleted++;
        }
        n = next;
      }
    }
    return deleted;
  }
}
