package progress.message.zclient;

import java.util.Iterator;

import progress.message.client.EInvalidSubjectSyntax;

/**
 * Where objects bound to subjects (message handlers in a client connection, subscriptions, ACLs
 * and QoPs in the broker) are stored and looked up by the subject of a message: a subject table
 * with a version that changes each time its contents change, so that lookup results kept by a
 * user are known to be stale. The cache sizes bound what a user keeps of lookups.
 */
public class SubjectSpace extends DebugObject {
  protected final SubjectTable m_subjectTable = new SubjectTable();
  protected final int m_defaultCacheSize;
  protected final int m_maxCacheSize;
  /**
   * Volatile, so readers see a new version without taking a lock.
   */
  private volatile long m_cacheVersion = 0;

  public SubjectSpace(int defaultCacheSize, int maxCacheSize) {
    m_defaultCacheSize = defaultCacheSize;
    m_maxCacheSize = maxCacheSize;
  }

  /** A multi-subject's object is put under each of its subjects (the table takes single ones). */
  public boolean put(ISubject subject, ISubjectMatchObject object) throws EInvalidSubjectSyntax {
    boolean b = false;
    if (subject.isMultiSubject()) {
      for (Iterator i = subject.getMultiSubjects(); i.hasNext();) {
        // The |= tries every subject without stopping early; the result is true if any subject's
        // put returned true.
        b |= m_subjectTable.put((ISubject) i.next(), object);
      }
      // Called once per multi-subject, after all of its subjects were put.
      onAddMultiSubjectObject(object);
    } else {
      b = m_subjectTable.put(subject, object);
    }
    // The version goes up even when the put returned false.
    incrementCacheVersion();
    return b;
  }

  public boolean removeSubjectObject(ISubject subject, ISubjectMatchObject object) {
    boolean b = false;
    if (subject.isMultiSubject()) {
      for (Iterator i = subject.getMultiSubjects(); i.hasNext();) {
        // Every subject is tried, even after one returned true.
        b |= m_subjectTable.removeSubjectObject((ISubject) i.next(), object);
      }
      onRemoveMultiSubjectObject(object);
    } else {
      b = m_subjectTable.removeSubjectObject(subject, object);
    }
    // The version goes up whether or not anything was removed.
    incrementCacheVersion();
    return b;
  }

  /** An object was put under the subjects of a multi-subject. */
  protected void onAddMultiSubjectObject(ISubjectMatchObject o) {
  }

  /** An object was removed from the subjects of a multi-subject. */
  protected void onRemoveMultiSubjectObject(ISubjectMatchObject o) {
  }

  /** The same, for a subject given by its string. */
  public boolean removeSubjectObject(String subject, ISubjectMatchObject object) {
    return removeSubjectObject(new Subject(subject), object);
  }

  /** Looks up each subject of a multi-subject: the results hold the matches of every one. */
  public void get(ISubject subject, SearchResults results) {
    if (subject.isMultiSubject()) {
      for (Iterator i = subject.getMultiSubjects(); i.hasNext();) {
        // Results are added to across subjects; an object under two matching subjects may be
        // reported twice.
        m_subjectTable.get((ISubject) i.next(), results);
      }
    } else {
      m_subjectTable.get(subject, results);
    }
  }

  /** Forgets what was looked up so far: every later lookup goes to the table. */
  public void resetCache() {
    // Changing the version makes lookups kept under the old version stale.
    incrementCacheVersion();
  }

  /** The contents changed: lookup results taken before are stale. */
  public void incrementCacheVersion() {
    m_cacheVersion++;
  }

  public long getCacheVersion() {
    return m_cacheVersion;
  }

  public int getDefaultCacheSize() {
    return m_defaultCacheSize;
  }

  public int getMaxCacheSize() {
    return m_maxCacheSize;
  }
}
