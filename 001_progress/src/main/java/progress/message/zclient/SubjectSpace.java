package progress.message.zclient;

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
  private volatile long m_cacheVersion = 0;

  public SubjectSpace(int defaultCacheSize, int maxCacheSize) {
    m_defaultCacheSize = defaultCacheSize;
    m_maxCacheSize = maxCacheSize;
  }

  public boolean put(ISubject subject, ISubjectMatchObject object) throws EInvalidSubjectSyntax {
    // a multi-subject (multi-topic) is stored under each of its subjects
    if (subject.isMultiSubject()) {
      boolean b = false;
      for (java.util.Iterator i = subject.getMultiSubjects(); i.hasNext();)
        b |= put((ISubject) i.next(), object);
      onAddMultiSubjectObject(object);
      return b;
    }
    boolean b = m_subjectTable.put(subject, object);
    incrementCacheVersion();
    return b;
  }

  public boolean removeSubjectObject(ISubject subject, ISubjectMatchObject object) {
    if (subject.isMultiSubject()) {
      boolean b = false;
      for (java.util.Iterator i = subject.getMultiSubjects(); i.hasNext();)
        b |= removeSubjectObject((ISubject) i.next(), object);
      onRemoveMultiSubjectObject(object);
      return b;
    }
    boolean b = m_subjectTable.removeSubjectObject(subject, object);
    incrementCacheVersion();
    return b;
  }

  /** The same, for a subject given by its string. */
  public boolean removeSubjectObject(String subject, ISubjectMatchObject object) {
    return removeSubjectObject(new Subject(subject), object);
  }

  public void get(ISubject subject, SearchResults results) {
    // a multi-subject matches what each of its subjects matches
    if (subject.isMultiSubject()) {
      for (java.util.Iterator i = subject.getMultiSubjects(); i.hasNext();)
        m_subjectTable.get((ISubject) i.next(), results);
      return;
    }
    m_subjectTable.get(subject, results);
  }

  /** An object was stored under a multi-subject; nothing to do here, subclasses may keep them. */
  protected void onAddMultiSubjectObject(ISubjectMatchObject object) {
  }

  /** An object stored under a multi-subject was removed. */
  protected void onRemoveMultiSubjectObject(ISubjectMatchObject object) {
  }

  /** Forgets what was looked up so far: every later lookup goes to the table. */
  public void resetCache() {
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
