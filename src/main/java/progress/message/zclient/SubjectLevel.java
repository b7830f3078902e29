package progress.message.zclient;

import java.io.Serializable;
import java.util.Vector;

/**
 * One level of a SubjectTable's tree: a token of a subject pattern (text, "*" or "#"), the values
 * stored for patterns ending at this level and the levels below it.
 *
 * Matching follows SubjectUtil: "*" matches exactly one level and "#" one or more levels; a "#"
 * may stand at the end of a pattern or at its start.
 */
public final class SubjectLevel implements Serializable {
  /** wildcard type: none */
  static final short NONE = 0;
  /** wildcard type: "*" */
  static final short SINGLE = 1;
  /** wildcard type: "#" */
  static final short MULTI = -1;

  /**
   * Compared with the token and the wildcard type when a child is looked up.
   */
  private final int m_scode;
  private final String m_token;
  private final short m_wild;
  /**
   * Null for the root and for a level cut off by remove.
   */
  private SubjectLevel m_parent;

  private final Vector m_children = new Vector(2);
  /**
   * Values whose localEffect() is true; addValue keeps the two kinds apart.
   */
  private final Vector m_localValues = new Vector(1);
  private final Vector m_globalValues = new Vector(1);

  SubjectLevel(int scode, String token, SubjectLevel parent, boolean wild) {
    // With wild set, the token "#" gives MULTI and any other token gives SINGLE; with wild unset
    // the token is taken literally, even "*" or "#".
    this(scode, token, !wild ? NONE : ("#".equals(token) ? MULTI : SINGLE));
    m_parent = parent;
  }

  SubjectLevel(int scode, String token, short wild) {
    m_scode = scode;
    m_token = token;
    m_wild = wild;
  }

  SubjectLevel(int scode, String token) {
    this(scode, token, NONE);
  }

  void addValue(ISubjectMatchObject value) {
    if (value.localEffect()) {
      m_localValues.addElement(value);
    } else {
      m_globalValues.addElement(value);
    }
  }

  public Vector getLocalValues() {
    return m_localValues;
  }

  public Vector getGlobalValues() {
    return m_globalValues;
  }

  void addSubLevel(SubjectLevel level) {
    // The parent link is set here, so a level must not be added under two parents.
    level.m_parent = this;
    m_children.addElement(level);
  }

  boolean hasChildren() {
    return !m_children.isEmpty();
  }

  /**
   * Cuts this level (named by identifier) off its parent.
   */
  void remove(String identifier) {
    SubjectLevel parent = m_parent;
    // The root, or a level that was already removed, has no parent to be cut from.
    if (parent == null) {
      return;
    }
    for (int i = 0; i < parent.m_children.size(); i++) {
      SubjectLevel l = (SubjectLevel) parent.m_children.elementAt(i);
      // The first child that is this very level, or that has the same token and wildcard type, is
      // removed.
      if (l == this || (l.m_token.equals(identifier) && l.m_wild == m_wild)) {
        parent.m_children.removeElementAt(i);
        // Clearing the parent makes a second call return early.
        m_parent = null;
        return;
      }
    }
  }

  SubjectLevel findExactChild(int scode, String token, int wild) {
    for (int i = 0; i < m_children.size(); i++) {
      SubjectLevel l = (SubjectLevel) m_children.elementAt(i);
      if (l.m_wild == wild && l.m_scode == scode && l.m_token.equals(token)) {
        return l;
      }
    }
    return null;
  }

  /**
   * Finds the levels below this one that match the subject from its level'th token on, and hands
   * their values to the results.
   */
  void matchChildren(ISubject subject, int level, SearchResults results) {
    match(subject, subject.getLeveledSubject(), level, results);
  }

  /**
   * This level has consumed the first 'level' tokens.
   */
  private void match(ISubject subject, String[] tokens, int level, SearchResults results) {
    // All tokens were consumed at this level, so the patterns ending here match.
    if (level == tokens.length) {
      results.match(subject, m_localValues, m_globalValues);
      return;
    }
    String token = tokens[level];
    for (int i = 0; i < m_children.size(); i++) {
      SubjectLevel l = (SubjectLevel) m_children.elementAt(i);
      if (l.m_wild == SINGLE) {
        // A "*" child consumes one subject token, but a literal "#" in the subject is not matched
        // by it.
        if (!token.equals("#")) {
          l.match(subject, tokens, level + 1, results);
        }
      } else if (l.m_wild == MULTI) {
        // "#" takes one or more levels; what follows it must match the rest
        for (int k = level + 1; k <= tokens.length; k++) {
          // For tokens "a.b.c" at level 1, "#" takes "b" (k=2) or "b.c" (k=3); at k=3 the "#"
          // level's own values match.
          l.match(subject, tokens, k, results);
        }
      } else if (l.m_token.equals(token)) {
        // A literal child matches only an equal token.
        l.match(subject, tokens, level + 1, results);
      }
    }
  }

  public String toString() {
    return m_token;
  }
}
