package com.bradetec.security.ssl;

import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import progress.message.zclient.SessionConfig;

/**
 * Reads SSL settings. The settings object is a Map (Hashtable, Properties) or an Applet whose
 * parameters hold them; outside the broker, a setting missing there is looked up among the
 * system properties.
 */
public final class SSLUtil
{
    private SSLUtil()
    {
    }

    /** The setting's value, trimmed, or the default when it is set nowhere. */
    public static String getProperty(Object props, String name, String defaultValue)
    {
        Object value = null;
        // Any other settings object, null included, supplies no value.
        if (props instanceof Map)
            value = ((Map) props).get(name);
        else if (props instanceof java.applet.Applet)
            value = ((java.applet.Applet) props).getParameter(name);
        // Inside the broker, system properties are never consulted, so settings come only from
        // props.
        if (value == null && !SessionConfig.IN_BROKER)
        {
            try
            {
                // Under a security manager, this read can throw SecurityException.
                value = System.getProperty(name);
            }
            catch (SecurityException e)
            {
                // not readable here: keep the default
            }
        }
        // A value of only white space gives an empty string, not the default.
        return value == null ? defaultValue : value.toString().trim();
    }

    /** A setting read as a boolean ("true" in any case), or the default when it is not set. */
    public static Boolean getBooleanProperty(Object props, String name, Boolean defaultValue)
    {
        String value = getProperty(props, name, null);
        // Any set value other than "true", such as "yes" or "1", gives FALSE.
        return value == null ? defaultValue : Boolean.valueOf(value.equalsIgnoreCase("true"));
    }

    /**
     * Splits a list of cipher suite names (separated by commas, semicolons or white space).
     * A null or blank list gives null: the provider enables all its default suites.
     */
    public static Vector getCipherSuites(String list, boolean debug)
    {
        if (list == null || list.trim().length() == 0)
            return null;
        Vector suites = new Vector();
        StringTokenizer st = new StringTokenizer(list, ",; \t\r\n");
        while (st.hasMoreTokens())
        {
            String name = st.nextToken();
            // Duplicates are dropped and the first position kept. The debug trace still prints
            // every token.
            if (!suites.contains(name))
                suites.addElement(name);
            if (debug)
                System.out.println("SSL cipher suite configured: " + name);
        }
        return suites;
    }
}
