package progress.message.zclient;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import progress.message.resources.prMessageFormat;
import progress.message.util.DebugFilterData;
import progress.message.util.DebugFilterManager;
import progress.message.util.DebugFormatter;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.FilterTypeEnumeration;

/**
 * Thread whose run() calls threadMain() at most once and logs what escapes it. Shutdown and start
 * state are read and written under m_shutdownMutex.
 */
public abstract class DebugThread extends Thread {
  private boolean m_shutdown = false;
  private boolean m_started = false;
  private Object m_shutdownMutex = new Object();

  // Debug flags derived from debugFlags when global debugging is on.
  // If CALLBACK is set and a callback class is configured, callback()
  // forwards to it; otherwise callback() falls back to debug().

  public boolean DEBUG = false;
  public boolean CALLBACK = false;

  public boolean DEBUG_UNEXPECTED = false;

  private IDebugCallback m_callbackClass = null;

  protected String m_name;
  private boolean m_name_changed = false;

  /**
   * Integer which describes special debugging features to activate.
   */
  public int debugFlags = 0;

  private static Object syncObj = new Object();

  /**
   * Number of threads constructed but not yet started. It is counted only while global debugging
   * is on, up in the constructor and down in start().
   */
  private static int numNotStarted = 0;

  /**
   * Prefix all debug statements with the thread's name.
   */
  private static final DebugFormatter FORMATTER = DebugFormatter.SINGLE_THREAD;
  /** Data used to determine if debug msg should be filtered out */
  private final DebugFilterData m_filterData;

  /**
   * Creates a new DebugThread.
   */
  public DebugThread(String name) {
    super(name);
    m_name = name;

    // Debug filtering is keyed by the first token of the thread name.
    String className = DebugState.getFirstToken(name);
    m_filterData = new DebugFilterData(className);
    // Default value
    m_filterData.add(FilterTypeEnumeration.ADMINCLIENT, "false");
    if (DebugState.GLOBAL_DEBUG_ON) {
      setFlags();
    }

    if (DebugState.GLOBAL_DEBUG_ON) {
      updateCounter(1, this);
    }

    // Bit 0x200 traces thread construction, start and renaming.
    if ((debugFlags & 0x200) > 0) {
      debug("Thread constructed: hash=" + hashCode() + " activeCt= "
              + Thread.activeCount() + " notStarted " + numNotStarted);
    }
  }

  public void start() {
    // m_started is set under the same lock that shutdown() and startIfNotStartedOrShutdown() hold,
    // so neither sees a started thread as unstarted.
    synchronized (m_shutdownMutex) {
      m_started = true;
      super.start();
    }
    if (DebugState.GLOBAL_DEBUG_ON) {
      updateCounter(-1, this);
    }
    if ((debugFlags & 0x200) > 0) {
      debug("Thread starting   : hash=" + hashCode() + " activeCt= "
              + Thread.activeCount() + " notStarted " + numNotStarted);
    }
  }

  /**
   * If thread is not alive (running) and it has not been shutdown and it hasn't
   * started, then call start to start it.
   * @return true if started thread, otherwise, false.
   */
  public boolean startIfNotStartedOrShutdown() {
    boolean started = false;

    synchronized (m_shutdownMutex) {
      // A finished thread is not alive but m_started is still true, so it is never started again.
      // Thread.start() would throw in that case.
      if (!this.isAlive() && !m_shutdown && !m_started) {
        this.start();
        started = true;
      }
    }
    return started;
  }

  public void shutdown() {
    shutdown(true);
  }

  /**
   * Only the first call has any effect. An unstarted thread is started so that run() sees
   * m_shutdown and returns at once. The nested start() takes the same monitor again, which Java
   * allows.
   */
  public void shutdown(boolean interrupt) {
    synchronized (m_shutdownMutex) {
      if (m_shutdown) {
        return;
      }

      m_shutdown = true;

      if (isAlive()) {
        if (interrupt) {
          interrupt(); // allow exceptions to be reported, as if, in isShuttingDown
        }
      } else if (!m_started) {
        start(); // start the thread so that it will know about the shutdown and
                 // not wait
      }

    }
  }

  public boolean isShuttingDown() {
    synchronized (m_shutdownMutex) {
      // An interrupt counts as shutting down even when shutdown() was never called.
      return (m_shutdown || isInterrupted());
    }
  }

  private static void updateCounter(int value, Thread t) {
    synchronized (syncObj) {
      numNotStarted += value;
    }
  }

  public final void run() {
    // A thread shut down before it started never enters threadMain().
    if (m_shutdown) {
      return; // don't execute any methods if the thread is supposed to shutdown
    }

    try {
      threadMain();
    }

    catch (Exception e) {
      // Messages name the thread by m_name once debugName() has been called, and by the Thread
      // name otherwise.
      String message =
              prMessageFormat.format(prAccessor
                      .getString("EXCEPTION_IN_THREAD"),
                      new Object[] { m_name_changed ? m_name : getName() });
      SessionConfig.logMessage(message, e, SessionConfig.getLevelWarning());

    }

    catch (EAssertFailure e) {
      // This clause catches only EAssertFailure, which therefore cannot be an Exception subclass.
      String message =
              prMessageFormat.format(prAccessor
                      .getString("ASSERTION_FAILURE_IN_THREAD"),
                      new Object[] { m_name_changed ? m_name : getName() });
      SessionConfig.logMessage(message, e, SessionConfig.getLevelWarning());
    }

    catch (OutOfMemoryError e) {
      String message =
              prMessageFormat.format(prAccessor.getString("OOM_DETECTED_BY_THREAD"), 
                      new Object[] {m_name_changed ? m_name : getName()});
      SessionConfig.logMessage(message, e, SessionConfig.getLevelSevere()); 
      
      // Inside the broker, the broker is aborted with its immediate-stop flag. If the reflective
      // lookup or the abort fails, the JVM halts with status 1 and no shutdown hooks run.
      if (SessionConfig.IN_BROKER) {

        try {
          // The broker class is reached by reflection, so this class has no compile-time
          // dependency on it.
          Class bcClass = Class.forName("com.bradetec.mq.components.BrokerComponent");
          Method getBrokerComponentMethod = bcClass.getMethod("getBrokerComponent");
          Object brokerComponent = getBrokerComponentMethod.invoke(null);
          Method abortMethod = bcClass.getMethod("abort", 
                  new Class[] {String.class, Throwable.class, Integer.TYPE});
          Field immediateStopBit = bcClass.getField("STOP_IMMEDIATE");
          
          abortMethod.invoke(brokerComponent, new Object[] {prAccessor.getString("STR180"), e, Integer.valueOf(immediateStopBit.getInt(null))});
          

        }
        catch (InvocationTargetException ex) {
          SessionConfig.logMessage(ex.getTargetException(), SessionConfig.getLevelWarning());
          Runtime.getRuntime().halt(1);
        }
        catch (Exception ex) {
          SessionConfig.logMessage(ex, SessionConfig.getLevelWarning());
          Runtime.getRuntime().halt(1);
        }

      } else {
        // we are in the client runtime, so panic time!
        SessionConfig.logln(prAccessor.getString("STR181"));
      }
      // continue with thread-death
      throw e;
    }

  }

  public abstract void threadMain() throws Exception;

  protected void callback(String text, int method, Object params) {
    if (m_callbackClass != null) {
      m_callbackClass.callback(text, method, params);
    } else {
      debug(text);
    }
  }

  /** Sets the DEBUG flag. */
  public void debug(boolean d) {
    DEBUG = d;
  }

  /**
   * Logs a debug statement if the thread's debug flags match the given
   * parameter and the statement is not filtered out.
   * 
   * @param level
   *          debug flags to check
   * @param s
   *          debug statement
   */
  protected void logDebug(int level, String s) {
    logDebug(level, s, true);
  }

  protected void logDebug(int level, String s,
          boolean logTimestamp) {
    // A message is written only when a flag matches and the filter passes it.
    if(checkDebugFlags(level)) {
      if(!DebugFilterManager.getInstance().isFilteredOut(m_filterData)) {
        debug(s, logTimestamp);
      }
    }
  }

  /**
   * If any debug flags are set for this thread, logs message s. The message
   * will be prefaced with the thread name, to keep all debug messages cleanly
   * separated.
   */
  public void debug(String s) {
    debug(s, true);
  }

  public void debug(String s, boolean logTimestamp) {
    // Any positive flag value enables output, whatever its bits.
    if (debugFlags > 0) {
      SessionConfig.logln(FORMATTER.format(
                                           m_name, s, logTimestamp));
    }
  }

  // Logs for the given class name if its diagnostic flags include 0x80
  public static void class_debug(String class_name, String s) {
    // 128 is 0x80, the same bit that sets DEBUG.
    class_debug(class_name, 128, s);
  }

  public static void class_debug(String class_name, int debugItems, String s) {
    if (DebugState.GLOBAL_DEBUG_ON) {
      if ((DebugState.getDiagnosticFlags(class_name) & debugItems) > 0) {
        SessionConfig.logln(FORMATTER.format(class_name, s));
      }
    }
  }

  /**
   * Returns filter data for this thread
   */
  protected DebugFilterData getFilterData() { return m_filterData; }

  /**
   * Resets debug statements to match the specified name.
   */
  public void debugName(String name) {
    m_name = name;
    m_name_changed = true;
    // Renaming re-reads the flags for the new name and rekeys the filter.
    String className = DebugState.getFirstToken(name);
    m_filterData.setClassName(className);
    if (DebugState.GLOBAL_DEBUG_ON) {
      setFlags();
    }
    if ((debugFlags & 0x200) > 0) {
      debug("Thread nameChange : hash=" + hashCode() + " activeCt= "
              + Thread.activeCount() + " notStarted " + numNotStarted);
    }
  }

  public String toString() {
    return m_name;
  }

  /** Returns true if any of debugItems is set in debugFlags. */
  public boolean checkDebugFlags(int debugItems) {
    return ((debugFlags & debugItems) > 0);
  }

  /**
   * Reads the diagnostic flags for the current name
   */
  private void setFlags() {
    // Bit 0x80 sets DEBUG, 0x400 sets CALLBACK and 0x2000 sets DEBUG_UNEXPECTED. A callback class
    // that fails to load is reported on stderr, and any earlier callback stays in place.
    debugFlags = DebugState.getDiagnosticFlags(m_name);
    DEBUG = ((debugFlags & 0x80) > 0);
    CALLBACK = ((debugFlags & 0x400) > 0);
    DEBUG_UNEXPECTED = ((debugFlags & 0x2000) > 0);
    try {
      if (CALLBACK) {
        String className = DebugState.getCallback(m_name);
        if (className != null) {
          m_callbackClass =
                  (IDebugCallback) Class.forName(className).newInstance();
        }
      }
    } catch (Exception e) {
      System.err.println(e.getMessage());
    }

  }
}
