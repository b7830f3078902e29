package progress.message.zclient;

import java.util.Vector;

/**
 * Search results of a client's subject table: one vector of handler containers per matching level.
 */
final class ClientSearchResults extends SearchResults {
  final FastVector m_handlers = new FastVector(4);

  protected void addLocalMatches(ISubject subject, Vector localValues) {
    // Adds one entry per call, the matching level's vector itself; the subject is not kept.
    m_handlers.addElement(localValues);
  }
}
