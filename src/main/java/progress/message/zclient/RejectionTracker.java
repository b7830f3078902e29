package progress.message.zclient;

import progress.message.client.EGeneralException;

/**
 * Follows one message sent without waiting: its rejection is reported to the listener once, unless
 * the tracking was cancelled before (the sender found out itself).
 */
public class RejectionTracker {
  private final IRejectionListener m_listener;
  private final Envelope m_envelope;
  private boolean m_done = false;

  public RejectionTracker(IRejectionListener listener, Envelope env) {
    m_listener = listener;
    m_envelope = env;
  }

  /** Stops the tracking; false when the rejection was already reported. */
  public synchronized boolean cancel() {
    // Whichever of cancel and processRejection comes first sets m_done, so the other does nothing.
    if (m_done) {
      return false;
    }
    m_done = true;
    return true;
  }

  public void processRejection(EGeneralException e) {
    synchronized (this) {
      if (m_done) {
        return;
      }
      m_done = true;
    }
    // The listener is called outside the lock; m_done has already made this the single report.
    if (m_listener != null) {
      m_listener.onRejection(m_envelope, e);
    }
  }
}
