package progress.message.zclient;

import java.util.Vector;

/**
 * Accumulates what a SubjectTable search finds. For every level that matches the searched subject,
 * the level's local values are handed to addLocalMatches, and each global value is asked to
 * prefixMatch into these results.
 */
public abstract class SearchResults {
  /** The most stringent quality of protection seen so far, or null. */
  public QOP m_qop = null;

  /**
   * Called by a SubjectLevel that matches the subject.
   */
  public void match(ISubject subject, Vector localValues, Vector globalValues) {
    // An empty or null local vector is not handed on, so addLocalMatches always receives at least
    // one value.
    if (localValues != null && !localValues.isEmpty()) {
      addLocalMatches(subject, localValues);
    }
    if (globalValues != null) {
      for (int i = 0; i < globalValues.size(); i++) {
        ((ISubjectMatchObject) globalValues.elementAt(i)).prefixMatch(subject, this);
      }
    }
  }

  /**
   * Takes the local values of a matching level. The vector is the level's own, so it must not be
   * changed.
   */
  protected abstract void addLocalMatches(ISubject subject, Vector localValues);

  /**
   * Records a QOP under the subject; the most stringent one wins.
   */
  public void setQOP(ISubject subject, QOP qop) {
    // The higher getProtection wins; on a tie the QOP seen first stays. The subject is not used
    // here.
    if (m_qop == null || qop.getProtection() > m_qop.getProtection()) {
      m_qop = qop;
    }
  }

  public QOP getQOP() {
    return m_qop;
  }

  /**
   * Takes a routing node (a remote broker's connection) that matches every subject. The results
   * of a client's lookup take none; the broker's results keep them.
   */
  public void addRoutingNode(ISubjectMatchObject node) {
  }
}
