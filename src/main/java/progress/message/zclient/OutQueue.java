package progress.message.zclient;

import java.util.ArrayList;
import java.util.List;

import progress.message.msg.IMgram;
import progress.message.util.ListNode;

/**
 * The priority queue of the mgrams a connection has to send.
 */
public class OutQueue extends ExpirationPriorityQueue {
  public OutQueue(int numPriorities) {
    super(numPriorities);
  }

  /**
   * Queues m at pushPrio, behind everything waiting at pushPrio or lower, which is pushed up to
   * pushPrio in the order it would have left; so m follows what was queued before it and goes
   * ahead of what is queued after it at a lower priority. The caller charges its limiter at prio.
   */
  public synchronized void enqueuePriorityPush(IMgram m, int prio, int pushPrio, boolean atTail) {
    // Clamped to the highest priority. For example, with 10 queues, prio 2 and pushPrio 5 lift
    // queues 0 to 4 into queue 5.
    int top = Math.min(Math.max(prio, pushPrio), m_queues.length - 1);
    // Higher queues are moved first and each keeps its order, so the leaving order stays the same.
    for (int p = top - 1; p >= 0; p--) {
      while (!m_queues[p].isEmpty()) {
        m_queues[top].append(m_queues[p].removeFirst());
      }
    }
    enqueue(m, top, atTail);
  }

  /** True when an element waits at priority prio or higher. */
  public synchronized boolean hasEnqueuedAtOrAbove(int prio) {
    // Searches only from the top down to prio.
    for (int p = m_queues.length - 1; p >= 0 && p >= prio; p--) {
      if (!m_queues[p].isEmpty()) {
        return true;
      }
    }
    return false;
  }

  /** True when m waits in the queue (at priority prio, or higher when a priority push moved it up). */
  public synchronized boolean contains(IMgram m, byte prio) {
    // Starts at prio, since a push only moves entries up; a negative prio searches every queue.
    for (int p = prio < 0 ? 0 : Math.min(prio, m_queues.length - 1); p < m_queues.length; p++) {
      for (ListNode<PriorityQueueElement> n = m_queues[p].head(); n != null; n = n.next()) {
        if (n.obj.m_payload == m) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Takes out the messages forwarded to (targeted at) the given client, with their size off the
   * limiter, and returns them in queue order.
   */
  public synchronized List removeTargeted(long clientId, PrioQueueLimiter limiter) {
    List removed = new ArrayList();
    for (int p = m_queues.length - 1; p >= 0; p--) {
      ListNode<PriorityQueueElement> n = m_queues[p].head();
      while (n != null) {
        // The next node is taken before remove unlinks n.
        ListNode<PriorityQueueElement> next = n.next();
        Object o = n.obj.m_payload;
        if (o instanceof IMgram) {
          IMgram m = (IMgram) o;
          if (m.getBrokerHandle().isTargeted() && m.getBrokerHandle().getRedirectAckTarget() == clientId) {
            m_queues[p].remove(n);
            // Keeps the count in step with the lists, since the node is removed directly.
            m_count--;
            if (limiter != null) {
              // Taken off at the mgram's own priority, where it was charged.
              limiter.add(-m.getLimiterSize(), m.getPriority());
            }
            removed.add(m);
          }
        }
        n = next;
      }
    }
    return removed;
  }

  /**
   * The count and size of the queued messages: {count, size}. Guaranteed messages are left out
   * when excludeGuar; a batch counts its messages when includeBatchCount.
   */
  public synchronized long[] getCountSizeOutgoingMsgs(boolean excludeGuar, boolean includeBatchCount) {
    long count = 0;
    long size = 0;
    for (int p = 0; p < m_queues.length; p++) {
      for (ListNode<PriorityQueueElement> n = m_queues[p].head(); n != null; n = n.next()) {
        Object o = n.obj.m_payload;
        if (!(o instanceof IMgram)) {
          continue;
        }
        IMgram m = (IMgram) o;
        if (excludeGuar && m.isGuarenteed()) {
          continue;
        }
        // A type 27 mgram counts its batch size; its size still counts once, by its limiter size.
        if (includeBatchCount && m.getType() == 27) {
          count += m.getBatchHandle().getBatchSize();
        } else {
          count++;
        }
        size += m.getLimiterSize();
      }
    }
    return new long[] {count, size};
  }
}
