package progress.message.zclient.xonce;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import progress.message.msg.IMgram;
import progress.message.zclient.BaseConnection;

/**
 * Chooses the trace actions (methods of MgramTraceCallback) for a traced event. The choice is
 * configured by the system property progress.message.MGRAM_TRACE_ACTIONS, entries separated by
 * ';', each "text prefix=action+action"; an empty prefix matches every event. Without the
 * property every event is printed.
 */
public final class MgramFilterSupport {
  /**
   * Read on every call, so a change takes effect on the next traced event.
   */
  private static final String PROPERTY = "progress.message.MGRAM_TRACE_ACTIONS";
  private static final String[] DEFAULT = {"print"};

  private MgramFilterSupport() {
  }

  public static String[] match(String text, BaseConnection c, IMgram m) {
    String config = System.getProperty(PROPERTY);
    // An unset or blank property prints every event.
    if (config == null || config.trim().length() == 0) {
      return DEFAULT;
    }
    List actions = new ArrayList();
    StringTokenizer entries = new StringTokenizer(config, ";");
    while (entries.hasMoreTokens()) {
      String entry = entries.nextToken();
      int eq = entry.indexOf('=');
      // An entry with no "=" is skipped.
      if (eq < 0) {
        continue;
      }
      String prefix = entry.substring(0, eq).trim();
      // An entry matches when the text starts with the prefix or holds ":" and the prefix; a null
      // text matches every entry, and so does an empty prefix.
      if (text != null && !text.startsWith(prefix) && text.indexOf(":" + prefix) < 0) {
        continue;
      }
      // With "idr=print+dump;=log" and the text "out:idr", the result is {print, dump, log}, in
      // config order with duplicates kept.
      StringTokenizer st = new StringTokenizer(entry.substring(eq + 1), "+");
      while (st.hasMoreTokens()) {
        actions.add(st.nextToken().trim());
      }
    }
    // When no entry matches, the array is empty and nothing is done; this differs from an unset
    // property, which prints.
    return (String[]) actions.toArray(new String[actions.size()]);
  }
}
