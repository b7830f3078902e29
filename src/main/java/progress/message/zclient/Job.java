package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.ETimeout;

/**
 * Something a connection waits on the broker for: a request's reply, the ack of a guaranteed
 * publication, a solicitation's replies. Connections keep their jobs by tracking number.
 *
 * The status is positive while the job runs (3 registered, 1 handed to the sender), 0 when it
 * succeeded, and a negative error code of the broker when it failed.
 */
public abstract class Job extends DebugObject {
  /**
   * A new job starts registered (3), so isRunning is true.
   */
  protected int m_status = 3;
  private String m_message;
  private boolean m_unrecoverable = false;
  private IJobCompletionListener m_completionListener;

  protected Job() {
    super(null);
  }

  /** Settles the job after a connection was recovered. */
  public abstract void resolve();

  public void start() {
  }

  public void suspend() {
  }

  public void cancel() {
  }

  public synchronized int getStatus() {
    return m_status;
  }

  /** The message the broker gave with the status, or null. */
  public synchronized String getStatusMessage() {
    return m_message;
  }

  public void setStatus(int status) {
    setStatus(status, null);
  }

  /**
   * Sets the status and wakes the waiters; a completion listener is told outside the job's lock
   * when the job stops running.
   */
  public void setStatus(int status, String message) {
    IJobCompletionListener l = null;
    synchronized (this) {
      m_status = status;
      m_message = message;
      // The listener is taken and cleared under the lock so that it fires only once.
      if (!isRunning()) {
        l = m_completionListener;
        m_completionListener = null;
      }
      // Wakes join and joinMillis, which check isRunning again.
      notifyAll();
    }
    // Called after the lock is released, so the listener may lock other objects without holding
    // this job.
    if (l != null) {
      l.onJobComplete(this);
    }
  }

  public synchronized boolean isRunning() {
    return m_status > 0;
  }

  /** Whether the job succeeded. */
  public synchronized boolean isComplete() {
    return m_status == 0;
  }

  public synchronized void setJobCompletionListener(IJobCompletionListener l) {
    m_completionListener = l;
  }

  /** An unrecoverable job is failed, not resolved, when its connection is lost. */
  public synchronized boolean getUnrecoverable() {
    return m_unrecoverable;
  }

  public synchronized void setUnrecoverable(boolean unrecoverable) {
    m_unrecoverable = unrecoverable;
  }

  /** Waits until the job stops running. */
  public synchronized void join() throws EInterrupted, EGeneralException {
    try {
      // Loops because a wakeup can come while the job still runs.
      while (isRunning()) {
        wait();
      }
    } catch (InterruptedException e) {
      throw new EInterrupted();
    }
  }

  public void join(int seconds) throws EInterrupted, ETimeout, EGeneralException {
    // Multiplied as long so that large values do not overflow int; for example, 30 seconds waits
    // 30000 ms.
    joinMillis(seconds * 1000L);
  }

  /** Waits at most millis for the job to stop running. */
  synchronized void joinMillis(long millis) throws EInterrupted, ETimeout, EGeneralException {
    long end = System.currentTimeMillis() + millis;
    try {
      while (isRunning()) {
        long left = end - System.currentTimeMillis();
        // A millis of 0 or below times out at once, before any wait.
        if (left <= 0) {
          throw new ETimeout(SessionConfig.REQ_TIMEOUT);
        }
        // left is always positive here; wait(0) would wait without end.
        wait(left);
      }
    } catch (InterruptedException e) {
      throw new EInterrupted();
    }
  }

  /** What the job waits for, for thread dumps. */
  protected String getDiagnosticThreadInfo() {
    return getClass().getName() + " status=" + m_status;
  }

  public String toString() {
    return getDiagnosticThreadInfo();
  }
}
