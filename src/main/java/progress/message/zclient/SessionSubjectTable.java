package progress.message.zclient;

/**
 * The subject table of a client connection's message handlers.
 */
class SessionSubjectTable extends SubjectSpace {
  SessionSubjectTable() {
    // Passes 0 for both the default and the maximum cache size.
    super(0, 0);
  }
}
