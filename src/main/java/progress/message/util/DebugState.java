package progress.message.util;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Which named classes or threads write debug output, and with which diagnostic bits.
 * <p>
 * The debug name list (the DEBUG_NAME setting) holds names separated by commas, semicolons or
 * white space. A name may carry its bits as {@code name=bits} (decimal or 0x hex); a bare name
 * gets the diagnostic level, or 0x80 (debug) when no level is set. The callback list (the
 * DEBUG_CALLBACK setting) holds {@code name=className} pairs in the same form; the class
 * implements zclient.IDebugCallback and is used for names whose bits include 0x400.
 */
public final class DebugState
{
    /** Debug support is compiled in; whether a name writes output is decided at run time. */
    public static final boolean GLOBAL_DEBUG_ON = true;

    private static final int DEFAULT_FLAGS = 0x80;
    private static final String SEPARATORS = ",; \t\r\n";

    /**
     * These maps are replaced whole and never changed after assignment, so a reader without a lock
     * sees one complete list.
     */
    private static volatile Map<String, Integer> s_flags = new HashMap<String, Integer>();
    private static volatile Map<String, String> s_callbacks = new HashMap<String, String>();
    private static volatile int s_diagnosticLevel = 0;
    private static volatile boolean s_debugThreadName = false;
    private static volatile boolean s_diagnosticsRegistered = false;

    private DebugState() {}

    /**
     * The part of a debug name that selects its settings: the text up to the first white space
     * or punctuation such as ':', '(', '[', '#', '@', '/' or '-'. Null gives null.
     */
    public static String getFirstToken(String name)
    {
        if (name == null)
            return null;
        // Trimming first keeps leading white space from giving an empty token. A name starting
        // with punctuation still gives "".
        String s = name.trim();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Letters, digits, '_', '.' and '$' continue the token, so a.b.C$D stays whole and
            // "Conn:1" gives "Conn".
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$'))
                return s.substring(0, i);
        }
        return s;
    }

    /** Sets the debug name list; null or empty turns all names off. */
    public static void parse(String debugNames)
    {
        Map<String, Integer> flags = new HashMap<String, Integer>();
        if (debugNames != null)
        {
            StringTokenizer st = new StringTokenizer(debugNames, SEPARATORS);
            while (st.hasMoreTokens())
            {
                String tok = st.nextToken();
                int eq = tok.indexOf('=');
                if (eq < 0)
                    flags.put(tok, null);
                else
                    flags.put(tok.substring(0, eq), Integer.valueOf(parseBits(tok.substring(eq + 1))));
            }
        }
        s_flags = flags;
    }

    private static int parseBits(String s)
    {
        try
        {
            s = s.trim();
            if (s.startsWith("0x") || s.startsWith("0X"))
                return (int)Long.parseLong(s.substring(2), 16);
            return (int)Long.parseLong(s);
        }
        catch (NumberFormatException e)
        {
            // A value that does not parse falls back to 0x80 instead of dropping the name.
            return DEFAULT_FLAGS;
        }
    }

    /** Sets the callback list; null or empty clears it. */
    public static void parseCallbacks(String callbacks)
    {
        Map<String, String> map = new HashMap<String, String>();
        if (callbacks != null)
        {
            StringTokenizer st = new StringTokenizer(callbacks, SEPARATORS);
            while (st.hasMoreTokens())
            {
                String tok = st.nextToken();
                int eq = tok.indexOf('=');
                // Tokens with no '=', an empty name or an empty class name are skipped.
                if (eq > 0 && eq < tok.length() - 1)
                    map.put(tok.substring(0, eq), tok.substring(eq + 1));
            }
        }
        s_callbacks = map;
    }

    /**
     * The diagnostic bits of a name (its first token is looked up), 0 when it is not listed.
     */
    public static int getDiagnosticFlags(String name)
    {
        String key = getFirstToken(name);
        // Read once, so containsKey and get see the same map even if parse replaces it meanwhile.
        Map<String, Integer> flags = s_flags;
        // containsKey tells a bare listed name, stored as null, from one not listed. "x=0" is
        // listed but gives 0, so get is false.
        if (key == null || !flags.containsKey(key))
            return 0;
        Integer bits = flags.get(key);
        if (bits != null)
            return bits.intValue();
        // A level of 0 means none is set, so a bare name still gets 0x80 and stays on.
        return s_diagnosticLevel != 0 ? s_diagnosticLevel : DEFAULT_FLAGS;
    }

    /** True when name has any diagnostic bit set. */
    public static boolean get(String name)
    {
        return getDiagnosticFlags(name) != 0;
    }

    /** The callback class name for a name (its first token is looked up), or null. */
    public static String getCallback(String name)
    {
        String key = getFirstToken(name);
        return key == null ? null : s_callbacks.get(key);
    }

    /** The bits that listed names without their own bits get. */
    public static void setDiagnosticLevel(int level)
    {
        s_diagnosticLevel = level;
    }

    public static void setDebugThreadName(boolean on)
    {
        s_debugThreadName = on;
    }

    /** Marks the client's diagnostics as set up; later calls do nothing. */
    public static synchronized void registerSonicDiagnostics()
    {
        s_diagnosticsRegistered = true;
    }
}
