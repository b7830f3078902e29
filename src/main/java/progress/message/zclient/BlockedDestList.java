package progress.message.zclient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

/**
 * The messages held back for one blocked destination: those the broker refused (nacked) and those
 * not yet sent. The stacks it builds give the messages, when popped, in the order they were
 * published (by guaranteed tracking number).
 */
public class BlockedDestList {
  /**
   * Sorts the highest tracking number first. Pushed in that order, the lowest ends on top and pops
   * first: numbers 3,1,2 pop as 1,2,3.
   */
  private static final Comparator BY_TRACKING_DESCENDING = new Comparator() {
    public int compare(Object a, Object b) {
      long ta = ((INackable) a).getGuarenteedTrackingNum();
      long tb = ((INackable) b).getGuarenteedTrackingNum();
      // The values are compared rather than subtracted, because the difference of two longs need
      // not fit the int result.
      return (ta > tb) ? -1 : (ta < tb) ? 1 : 0;
    }
  };

  private final String m_destination;
  private final List m_nacked = new ArrayList();
  private final List m_unsent = new ArrayList();
  private boolean m_resuming = false;
  private boolean m_forRoutingQueue = false;

  public BlockedDestList(String destination) {
    m_destination = destination;
  }

  public String getDestination() {
    return m_destination;
  }

  public void addNacked(INackable n) {
    m_nacked.add(n);
  }

  public void addUnsent(INackable n) {
    m_unsent.add(n);
  }

  public boolean isResuming() {
    return m_resuming;
  }

  public void setResuming(boolean resuming) {
    m_resuming = resuming;
  }

  public boolean isForRoutingQueue() {
    return m_forRoutingQueue;
  }

  public void setForRoutingQueue() {
    m_forRoutingQueue = true;
  }

  private static Stack stackOf(List l) {
    // Sorts a copy, so the list keeps its insertion order.
    List sorted = new ArrayList(l);
    Collections.sort(sorted, BY_TRACKING_DESCENDING);
    Stack s = new Stack();
    s.addAll(sorted);
    return s;
  }

  /** Takes out the nacked messages. */
  public Stack buildOrderedNackStack() {
    // Each build empties the list it took from, so a message is handed out only once.
    Stack s = stackOf(m_nacked);
    m_nacked.clear();
    return s;
  }

  /** Takes out the unsent messages. */
  public Stack buildOrderedUnsentStack() {
    Stack s = stackOf(m_unsent);
    m_unsent.clear();
    return s;
  }

  /** Takes out all messages, nacked and unsent. */
  public Stack buildOrderedStack() {
    // Nacked and unsent messages merge into one order by tracking number, whichever list held
    // them.
    List all = new ArrayList(m_nacked);
    all.addAll(m_unsent);
    m_nacked.clear();
    m_unsent.clear();
    return stackOf(all);
  }

  public void emptyBlockedList() {
    m_nacked.clear();
    m_unsent.clear();
  }

  public String toString() {
    return m_destination + "[nacked=" + m_nacked.size() + ",unsent=" + m_unsent.size() + (m_resuming ? ",resuming" : "") + "]";
  }
}
