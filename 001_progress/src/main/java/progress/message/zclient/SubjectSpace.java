package progress.message.zclient;

import progress.message.client.EInvalidSubjectSyntax;

/**
 * Where a connection looks up the handlers bound to the subject of a message.
 */
public interface SubjectSpace {
  boolean put(ISubject subject, ISubjectMatchObject object) throws EInvalidSubjectSyntax;

  boolean removeSubjectObject(ISubject subject, ISubjectMatchObject object);

  void get(ISubject subject, SearchResults results);
}
