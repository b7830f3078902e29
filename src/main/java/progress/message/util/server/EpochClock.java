package progress.message.util.server;

/**
 * The EpochClock is a singleton class which provides access to an approximate millisecond time
 * without calling the system clock on every request.
 *
 * IMPORTANT NOTE:
 * The resolution of all results from this class are only approximate.  The stored time is only
 * refreshed once per sampling interval, and may additionally be delayed by things such as
 * processor utilization, GC activity, etc.
 *
 */
public final class EpochClock implements Runnable {
  /**
   * A continuously running daemon thread refreshes the stored time once per
   * sampling interval (15000 milliseconds by default).
   */

  /**
   * The intent is that there can never be more than one of these in existence, hence its private
   * constructor and hidden accessor to the single epoch.
   */
  private EpochClock() {
    // Default sampling interval of 15000 ms.
    this(15000);
  }

  /**
   * Creates the clock with the given sampling interval.
   *
   * @param milliseconds - the interval
   */
  private EpochClock(long milliseconds) {
    m_interval = milliseconds;
    // The placeholder thread has no Runnable, so it ends at once. startEvent then creates the real
    // sampling thread.
    m_thread.start();
    startEvent();
  }

  /**
   * Returns the time in milliseconds, being sure the timer is running.
   *
   * @return m_julian_date
   */
  public static long getTime() {
    if (!s_clock.m_continue) {
      clockStart();
    }

    // May lag the real clock by up to one interval plus scheduling delay.
    return s_clock.m_julian_date;
  }

  /**
   * Returns the current interval for which the clock will sample, being sure the timer is running.
   *
   * @return m_interval
   */
  public static long getEpoch() {
    if (!s_clock.m_continue) {
      clockStart();
    }

    return s_clock.m_interval;
  }

  /**
   * Set new clock sampling interval, being sure the timer is running.
   *
   * @param milliseconds - the interval
   */
  public static void setEpoch(long milliseconds) {
    if (!s_clock.m_continue) {
      clockStart();
    }

    // The interval changes only to a positive value. The interrupt cuts the current
    // sleep short, so the time refreshes and the new interval applies at once.
    if (milliseconds > 0) {
      s_clock.m_interval = milliseconds;
      s_clock.m_thread.interrupt();
    }
  }

  /**
   * Stop the run loop, unless the ignore flag has been previously set.
   *
   * @see ignoreStopCommand
   */
  public static void clockStop() {
    if (s_ignore) {
      return;
    }

    synchronized (s_clock) {
      s_clock.stopEvent();
    }
  }

  /**
   * Insure that the clock is running, starting as needed.
   */
  public static void clockStart() {
    synchronized (s_clock) {
      s_clock.startEvent();
    }
  }

  /**
   * When true, clockStop() calls will be no-ops.  clockStart() and
   * setEpoch() operations will be unaffected by this.
   *
   * @param ignore
   */
  public static void ignoreStopCommand(boolean ignore) {
    s_ignore = ignore;
  }

  /**
   * Perform the clock run loop.
   */
  public void run() {
    while (m_continue) {
      try {
        // An interrupt ends the sleep early. The time is still refreshed before m_continue is
        // checked again.
        Thread.sleep(m_interval);
      } catch (InterruptedException ie) {
      }
      m_julian_date = System.currentTimeMillis();
    }
  }

  /**
   * Stop the clock run loop.
   */
  private void stopEvent() {
    // The flag is cleared before the interrupt so the woken loop exits instead of sleeping again.
    m_continue = false;
    m_thread.interrupt();
  }

  /**
   * Start the clock run loop, but only it is currently stopped.
   */
  private void startEvent() {
    if (m_continue) {
      return;
    }

    if (m_thread.isAlive()) {
      m_thread.interrupt();
    }

    // A Thread can be started only once, so every restart needs a new one.
    m_thread = new Thread(this, "Epoch");
    m_continue = true;
    m_julian_date = System.currentTimeMillis();
    // A daemon thread, so the clock never keeps the JVM running.
    m_thread.setDaemon(true);
    try {
      m_thread.start();
    } catch (IllegalThreadStateException alreadyRunning) {
      // It may be possible for multiple threads to call this private method
      // before m_continue is set to true. So, just catch and gobble the
      // exception
    }
  }

  /**
   * Placeholder so startEvent can call isAlive() before any real thread exists.
   */
  private Thread m_thread = new Thread("Dummy Epoch");

  // stored time in milliseconds
  private long m_julian_date;

  // stored sampling interval in milliseconds.
  private long m_interval;

  // stored state.
  private boolean m_continue = false;

  // single static copy of the clock
  private static EpochClock s_clock = new EpochClock();

  // stored ignore state, defaulting to false.
  private static boolean s_ignore = false;
}
