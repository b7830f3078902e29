package progress.message.zclient;

/**
 * The subject table of a client connection's message handlers.
 */
class SessionSubjectTable extends SubjectTable implements SubjectSpace {
  SessionSubjectTable() {
    super();
  }
}
