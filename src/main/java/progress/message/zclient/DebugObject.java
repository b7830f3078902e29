package progress.message.zclient;

import progress.message.util.DebugFilterData;
import progress.message.util.DebugFilterManager;
import progress.message.util.DebugFormatter;
import progress.message.util.DebugState;
import progress.message.util.FilterTypeEnumeration;

/**
 * Base of objects that write debug statements under a name. The flags are read from DebugState for
 * that name, the same way DebugThread reads them for a thread.
 */
public class DebugObject {
  public boolean DEBUG = false;
  public boolean CALLBACK = false;
  public boolean DEBUG_UNEXPECTED = false;

  /**
   * Integer which describes special debugging features to activate.
   */
  public int debugFlags = 0;

  protected String m_name;

  private IDebugCallback m_callbackClass = null;

  private static final DebugFormatter FORMATTER = DebugFormatter.SINGLE_THREAD;

  /** Data used to determine if debug msg should be filtered out */
  private final DebugFilterData m_filterData;

  public DebugObject() {
    this(null);
  }

  public DebugObject(String name) {
    m_name = name;
    // Filtering matches on the first token of the name; a null name gives a null class name.
    m_filterData = new DebugFilterData(name == null ? null : DebugState.getFirstToken(name));
    // Every object is filtered with ADMINCLIENT set to "false".
    m_filterData.add(FilterTypeEnumeration.ADMINCLIENT, "false");
    // Flags are read only with global debugging on; otherwise debugFlags stays 0 and debug(String)
    // prints nothing.
    if (name != null && DebugState.GLOBAL_DEBUG_ON) {
      setFlags();
    }
  }

  protected void callback(String text, int method, Object params) {
    if (m_callbackClass != null) {
      m_callbackClass.callback(text, method, params);
    } else {
      // Without a callback class the text goes to the debug log, which prints only when debugFlags
      // is above 0.
      debug(text);
    }
  }

  /** Sets the DEBUG flag. */
  public void debug(boolean d) {
    // Only the DEBUG field changes; debug(String) still depends on debugFlags.
    DEBUG = d;
  }

  protected void logDebug(int level, String s) {
    logDebug(level, s, true);
  }

  protected void logDebug(int level, String s, boolean logTimestamp) {
    // level is a bit mask matched against debugFlags; the filter is consulted only when a bit
    // matches.
    if (checkDebugFlags(level)) {
      if (!DebugFilterManager.getInstance().isFilteredOut(m_filterData)) {
        debug(s, logTimestamp);
      }
    }
  }

  /**
   * If any debug flags are set for this object, logs message s, prefaced with the object's name.
   */
  public void debug(String s) {
    debug(s, true);
  }

  public void debug(String s, boolean logTimestamp) {
    // Greater than 0, so a negative debugFlags, with bit 31 set, logs nothing.
    if (debugFlags > 0) {
      SessionConfig.logln(FORMATTER.format(m_name, s, logTimestamp));
    }
  }

  public static void class_debug(String class_name, String s) {
    DebugThread.class_debug(class_name, s);
  }

  public static void class_debug(String class_name, int debugItems, String s) {
    DebugThread.class_debug(class_name, debugItems, s);
  }

  protected DebugFilterData getFilterData() {
    return m_filterData;
  }

  /**
   * Resets debug statements to match the specified name.
   */
  public void debugName(String name) {
    m_name = name;
    m_filterData.setClassName(DebugState.getFirstToken(name));
    // Without global debugging the flags of the old name remain.
    if (DebugState.GLOBAL_DEBUG_ON) {
      setFlags();
    }
  }

  public String getDebugName() {
    return m_name;
  }

  /** True when debugging is on for this object (the DEBUG flag). */
  public boolean getDebug() {
    return DEBUG;
  }

  /** Returns true if any of debugItems is set in debugFlags. */
  public boolean checkDebugFlags(int debugItems) {
    // A match on bit 31 alone gives a negative result and so false.
    return ((debugFlags & debugItems) > 0);
  }

  public String toString() {
    return m_name == null ? super.toString() : m_name;
  }

  private void setFlags() {
    debugFlags = DebugState.getDiagnosticFlags(m_name);
    // 0x80 sets DEBUG, 0x400 CALLBACK and 0x2000 DEBUG_UNEXPECTED; flags 0x480, for example, turn
    // on DEBUG and CALLBACK.
    DEBUG = ((debugFlags & 0x80) > 0);
    CALLBACK = ((debugFlags & 0x400) > 0);
    DEBUG_UNEXPECTED = ((debugFlags & 0x2000) > 0);
    try {
      if (CALLBACK) {
        String className = DebugState.getCallback(m_name);
        if (className != null) {
          // Needs an accessible no-argument constructor; any failure, a wrong type included, is
          // printed and leaves the callback unset.
          m_callbackClass = (IDebugCallback) Class.forName(className).getDeclaredConstructor().newInstance();
        }
      }
    } catch (Exception e) {
      System.err.println(e.getMessage());
    }
  }
}
