package progress.message.zclient;

import progress.message.client.EConnectionNotResumable;
import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInterrupted;
import progress.message.client.ErrorCodes;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ENotConnected;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETimeout;

/**
 * A guaranteed publication, waiting for the broker's ack. The ack's error code becomes the status;
 * join and joinMillis throw the matching error (buildException) for a failed publication, except
 * for an integrity failure (-3), which the publisher checks itself.
 */
public class Publication extends Job {
  private final Connection m_connection;
  private final ISubject m_subject;
  private final IJobResolver m_resolver;
  private Envelope m_envelope;

  public Publication(Connection connection, ISubject subject, IJobResolver resolver) {
    m_connection = connection;
    m_subject = subject;
    m_resolver = resolver;
  }

  /** The error the publisher gets for a publication that failed with status reason. */
  public static EGeneralException buildException(int reason, ISubject subject, String message) {
    // Uses the broker's message first, then the subject, then an empty string.
    String s = (message != null) ? message : (subject == null ? "" : subject.getSubjectString());
    switch (reason) {
      // An integrity failure; checkStatus never throws this one, and only rejection tracking gets
      // it.
      case -3:
        return new EIntegrityCompromised(s);
      case -5:
        return new ENotConnected(s);
      case -7:
        return new ESecurityPolicyViolation(s);
      case -14:
        return new ENoSubscribersFound(s);
      case -15:
        // the destination queue is not there (a temporary queue gone with its connection): the
        // same code as a sender refused on an unknown queue, which the JMS session turns into an
        // InvalidDestinationException
        return new EGeneralException(ErrorCodes.ERROR_ID_EGeneralException_3005, s);
      case -17:
        return new EConnectionClosing(s);
      case -39:
        return new EConnectionNotResumable(s);
      default:
        return new EGeneralException(reason, s);
    }
  }

  /**
   * A given resolver takes precedence over the connection; with neither, nothing is resolved.
   */
  public void resolve() {
    if (m_resolver != null) {
      m_resolver.resolveJob(this);
    } else if (m_connection != null) {
      m_connection.resolveJob(this);
    }
  }

  public ISubject getSubject() {
    return m_subject;
  }

  /** The envelope published, kept when its rejection is tracked. */
  public synchronized void setEnvelope(Envelope env) {
    m_envelope = env;
  }

  public synchronized Envelope getEnvelope() {
    return m_envelope;
  }

  /** A failed publication whose rejection is tracked is reported to the tracker's listener. */
  public void setStatus(int status, String message) {
    // The status is set and the waiters are woken before the rejection is reported.
    super.setStatus(status, message);
    Envelope env = getEnvelope();
    // Only failures are reported; 0 and running statuses are not rejections.
    if (status < 0 && env != null && env.getRejectionTracker() != null) {
      env.getRejectionTracker().processRejection(buildException(status, m_subject, message));
    }
  }

  public synchronized void join() throws EInterrupted, EGeneralException {
    // Waits first, so the status checked is final.
    super.join();
    checkStatus();
  }

  synchronized void joinMillis(long millis) throws EInterrupted, ETimeout, EGeneralException {
    super.joinMillis(millis);
    checkStatus();
  }

  private void checkStatus() throws EGeneralException {
    // -3 is not thrown here; the publisher checks it itself.
    if (m_status < 0 && m_status != -3) {
      throw buildException(m_status, m_subject, getStatusMessage());
    }
  }

  protected String getDiagnosticThreadInfo() {
    return "Publication on " + (m_subject == null ? "<none>" : m_subject.getSubjectString()) + " status=" + m_status;
  }
}
