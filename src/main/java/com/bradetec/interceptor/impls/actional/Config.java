/*
 * Holds interceptor settings in static fields and routes diagnostic output. loadConfig must run
 * first: it stores the Properties that the get*Property helpers read, fills the group, service,
 * operation and broker names, then lets JVM system properties override the first three.
 * setDynamicProperty and getDynamicProperty change and report the debug flag, events log file and
 * payload capture mode at runtime, and log a status line when the payload mode changes or
 * instrumentation is switched. logMessage writes to the events log writer when one is open and to
 * the session trace otherwise; the debug variants and traceContextProperties write only when
 * isInterceptorDebugEnabled holds.
 */
package com.bradetec.interceptor.impls.actional;

import com.bradetec.interceptor.SimpleContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import progress.message.zclient.SessionConfig;

public class Config implements IConstants
{
    /**
     * The NGSO settings.
     */
    static public String NGSO_GROUP = null;
    /**
     * Service and operation follow the same precedence as the group: they start null, take the
     * properties file value if present, and finally a set JVM property.
     */
    static public String NGSO_SERVICE = null;
    static public String NGSO_OPERATION = null;

    /**
     * The Message Queues domain settings.
     */
    static public String BROKER_NAME = null;
    /**
     * InteractionHelper tests messages against this name to find ones bound for a remote node, and
     * writes it as a message field on every interaction it populates.
     */
    static public String BROKER_ROUTING_NODE_NAME = null;

    /**
     * Optional Interceptor attributes
     */
    static public String LG_INCLUDE_PAYLOAD = "PAYLOAD_CAPTURE_ATTR_NONE";
    /**
     * Starts false and is not read from the properties file; in the code shown only
     * setDynamicProperty assigns it, and a true value short-circuits the broker trace-mask check.
     */
    static public boolean LG_INTERCEPTOR_DEBUG = false;
    static public String LG_INTERCEPTOR_FILTERS = null;
    static public String LG_MESSAGE_FIELDS = null;
    /**
     * Assigned only after initInteractionLogFile opens and writes the header of a file, so it
     * names the last file opened; a null name or a failed open leaves it unchanged.
     */
    static public String LG_EVENTS_LOG_FILE = null;

    /**
     * String constants
     */
    public static final String LOG_LG_ENABLED_PAYLOAD_NONE =
            "Actional instrumentation is enabled with payload capture disabled";
    /**
     * Each payload message is picked by the capture mode when that mode changes or instrumentation
     * is switched on, and is logged at level 3.
     */
    public static final String LOG_LG_ENABLED_PAYLOAD_HEADER =
            "Actional instrumentation is enabled with payload capture enabled for message header";
    public static final String LOG_LG_ENABLED_PAYLOAD_BODY =
            "Actional instrumentation is enabled with payload capture enabled for message body";
    public static final String LOG_LG_ENABLED_PAYLOAD_ALL =
            "Actional instrumentation is enabled with payload capture enabled for message header & body";
    public static final String LOG_LG_DISABLED =
            "Actional instrumentation is disabled";
    public static final String LOG_LG_AGENT_CONNECTED =
            "Successfully connected to Actional agent";
    public static final String LOG_LG_AGENT_NOT_CONNECTED =
            "Unable to reach Actional agent";

    /**
     * Set by loadConfig; the get*Property helpers call getProperty on it, so calling them before
     * loadConfig throws a NullPointerException.
     */
    private static Properties s_properties = null;

    /**
     * Events Interceptor buffered log file.
     */
    public static PrintWriter m_logWriter = null;

    /**
     * Cached result of the broker trace mask check
     */
    private static long s_lastDebugTraceCheck = 0;
    /**
     * Together with s_lastDebugTraceCheck this is a time-stamped cache, so the broker trace mask
     * is read at most once per CHECK_INTERVAL milliseconds; a check time of zero means it has
     * never been read.
     */
    private static boolean s_lastDebugTraceValue = false;
    /**
     * Determines how often the trace flag should be refreshed from the broker
     */
    private static long CHECK_INTERVAL = 10000;

    /**
     * Properties-file values replace the current static values only when present; group, service
     * and operation keep their prior value as the default, while the broker names fall back to
     * null. Example: with NGSO_GROUP_ATTR=A in props and -Dactional.ngso.group=B on the JVM,
     * NGSO_GROUP first becomes A and then ends as B.
     */
    public static void loadConfig(Properties props)
    {
        // Stored before anything else because every getProperty call below reads it.
        s_properties = props;

        /*----------------------------------------
         * Load the NGSO settings.
         ----------------------------------------*/
        NGSO_GROUP = getProperty("NGSO_GROUP_ATTR", NGSO_GROUP);
        NGSO_SERVICE = getProperty("NGSO_SERVICE_ATTR", NGSO_SERVICE);
        NGSO_OPERATION = getProperty("NGSO_OPERATION_ATTR", NGSO_OPERATION);

        /*----------------------------------------
         * Load the Message Queues domain settings.
         ----------------------------------------*/
        BROKER_NAME = getProperty("BROKER_NAME_ATTR", null);
        BROKER_ROUTING_NODE_NAME = getProperty("ROUTING_NODE_NAME_ATTR", null);

        // Will hold the value of a JVM property
        String value = null;

        /*----------------------------------------------------------
         * Now consult the JVM parameters.
         * These might override the default or properties file values
         ----------------------------------------------------------*/
        value = System.getProperties().getProperty("actional.ngso.group");
        // Only a JVM property that is set overrides; an unset one keeps the properties-file or
        // earlier value.
        if (value != null)
            NGSO_GROUP = value;

        value = System.getProperties().getProperty("actional.ngso.service");
        if (value != null)
            NGSO_SERVICE = value;

        value = System.getProperties().getProperty("actional.ngso.operation");
        if (value != null)
            NGSO_OPERATION = value;
    }

    /**
     * Each name is tested on its own with a case-insensitive match, so an unknown name does
     * nothing; property must be non-null because equalsIgnoreCase is called on it.
     */
    public static void setDynamicProperty(String property, Object newvalue)
    {
        if (property.equalsIgnoreCase("INTERCEPTOR_DEBUG_ATTR"))
        {
            // A null or non-Boolean value switches debug off rather than leaving it unchanged.
            if (newvalue != null && newvalue instanceof Boolean)
                LG_INTERCEPTOR_DEBUG = ((Boolean) newvalue).booleanValue();
            else
                LG_INTERCEPTOR_DEBUG = false;
        }

        if (property.equalsIgnoreCase("EVENTS_LOG_FILE_ATTR"))
        {
            try
            {
                // The open writer is closed before the new file is opened; a null value makes
                // initInteractionLogFile clear the writer so later logging goes to the session
                // trace, and a non-String value fails the cast after the old writer is already
                // closed, which is caught and logged.
                closeInteractionLogFile(getInterceptorEventsLogFileName());
                initInteractionLogFile((String)newvalue);
            } catch (Exception e)
            {
                Config.logMessage(e);
            }
        }

        if (property.equalsIgnoreCase("PAYLOAD_CAPTURE_ATTR"))
        {
            // changed starts true so a null or non-String value, which resets the mode to NONE,
            // always logs; a String logs only when it differs from the old value ignoring case.
            // Example: old NONE and new none logs nothing, while old NONE and new
            // PAYLOAD_CAPTURE_ATTR_BODY logs the body message.
            boolean changed = true;
            if (newvalue != null && newvalue instanceof String)
            {
                String oldValue = LG_INCLUDE_PAYLOAD;
                LG_INCLUDE_PAYLOAD = (String)newvalue;
                if (LG_INCLUDE_PAYLOAD.equalsIgnoreCase(oldValue))
                    changed = false;
            }
            else
                LG_INCLUDE_PAYLOAD = "PAYLOAD_CAPTURE_ATTR_NONE";

            if (changed)
            {
                // A value matching none of the four mode names is still stored but logs nothing.
                if (LG_INCLUDE_PAYLOAD.equalsIgnoreCase("PAYLOAD_CAPTURE_ATTR_NONE"))
                    com.bradetec.mq.components.BrokerComponent.getComponentContext().
                            logMessage(LOG_LG_ENABLED_PAYLOAD_NONE,
                            3);
                else if (LG_INCLUDE_PAYLOAD.equalsIgnoreCase("PAYLOAD_CAPTURE_ATTR_HEADER"))
                    com.bradetec.mq.components.BrokerComponent.getComponentContext().
                            logMessage(LOG_LG_ENABLED_PAYLOAD_HEADER,
                            3);
                else if (LG_INCLUDE_PAYLOAD.equalsIgnoreCase("PAYLOAD_CAPTURE_ATTR_BODY"))
                    com.bradetec.mq.components.BrokerComponent.getComponentContext().
                            logMessage(LOG_LG_ENABLED_PAYLOAD_BODY,
                            3);
                else if (LG_INCLUDE_PAYLOAD.equalsIgnoreCase("PAYLOAD_CAPTURE_ATTR_ALL"))
                    com.bradetec.mq.components.BrokerComponent.getComponentContext().
                            logMessage(LOG_LG_ENABLED_PAYLOAD_ALL,
                            3);
            }
        }

        // No field is changed here; a Boolean true reports the current payload mode and false
        // reports instrumentation as disabled, while any other value is ignored.
        if (property.equalsIgnoreCase("ACTIONAL_INSTRUMENTATION_ATTR") && newvalue != null && newvalue instanceof Boolean)
        {
            boolean enabled = ((Boolean)newvalue).booleanValue();
            if (enabled)
            {
                if (LG_INCLUDE_PAYLOAD.equalsIgnoreCase("PAYLOAD_CAPTURE_ATTR_NONE"))
                    com.bradetec.mq.components.BrokerComponent.getComponentContext().
                            logMessage(LOG_LG_ENABLED_PAYLOAD_NONE,
                            3);
                else if (LG_INCLUDE_PAYLOAD.equalsIgnoreCase("PAYLOAD_CAPTURE_ATTR_HEADER"))
                    com.bradetec.mq.components.BrokerComponent.getComponentContext().
                            logMessage(LOG_LG_ENABLED_PAYLOAD_HEADER,
                            3);
                else if (LG_INCLUDE_PAYLOAD.equalsIgnoreCase("PAYLOAD_CAPTURE_ATTR_BODY"))
                    com.bradetec.mq.components.BrokerComponent.getComponentContext().
                            logMessage(LOG_LG_ENABLED_PAYLOAD_BODY,
                            3);
                else if (LG_INCLUDE_PAYLOAD.equalsIgnoreCase("PAYLOAD_CAPTURE_ATTR_ALL"))
                    com.bradetec.mq.components.BrokerComponent.getComponentContext().
                            logMessage(LOG_LG_ENABLED_PAYLOAD_ALL,
                            3);
            }
            else
                com.bradetec.mq.components.BrokerComponent.getComponentContext().
                        logMessage(LOG_LG_DISABLED,
                        3);
        }
    }

    /**
     * Covers three of the names setDynamicProperty accepts; the instrumentation name and unknown
     * names give null, and the debug flag is returned as the text true or false.
     */
    public static String getDynamicProperty(String property)
    {
        if (property.equalsIgnoreCase("INTERCEPTOR_DEBUG_ATTR"))
            return Boolean.toString(LG_INTERCEPTOR_DEBUG);

        if (property.equalsIgnoreCase("EVENTS_LOG_FILE_ATTR"))
            return LG_EVENTS_LOG_FILE;

        if (property.equalsIgnoreCase("PAYLOAD_CAPTURE_ATTR"))
            return LG_INCLUDE_PAYLOAD;

        return null;
    }

    public final static String getProperty(String name, String defaultValue)
    {
        String value = s_properties.getProperty(name);
        return (value == null) ? defaultValue : value ;
    }

    public final static boolean getBooleanProperty(String name, boolean defaultValue)
    {
        String value = s_properties.getProperty(name);
        // Boolean.valueOf yields true only for the text true ignoring case, so any other present
        // value gives false, not the default.
        return (value == null) ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
    }

    public final static int getIntProperty(String name, int defaultValue)
    {
        String value = s_properties.getProperty(name);
        // A present but non-numeric value throws NumberFormatException instead of falling back to
        // the default.
        return (value == null) ? defaultValue : Integer.valueOf(value.trim()).intValue();
    }

    /**
     * Example: a first call at time t reads the mask and caches the bit; calls before t+10000 ms
     * return the cached bit, and the first call at or after t+10000 reads the mask again.
     */
    public static boolean isInterceptorDebugEnabled()
    {
        if (LG_INTERCEPTOR_DEBUG == true)
            return true;

        if (s_lastDebugTraceCheck == 0 ||
                System.currentTimeMillis() - s_lastDebugTraceCheck >= CHECK_INTERVAL)
        {
            int traceMask = com.bradetec.mq.components.BrokerComponent.getBrokerComponent().
                    getTraceMask();
            // Only bit 0x100 of the broker trace mask is tested.
            s_lastDebugTraceValue = (traceMask & 0x100) > 0;
            s_lastDebugTraceCheck = System.currentTimeMillis();
        }
        return s_lastDebugTraceValue;
    }

    public static String getInterceptorEventsLogFileName()
    {
        return LG_EVENTS_LOG_FILE;
    }

    /**
     * FileOutputStream truncates an existing file of that name. The banner is written and flushed
     * at once so it is on disk before any event. On failure the writer is cleared so logMessage
     * falls back to the session trace.
     */
    public static void initInteractionLogFile(String logFileName)
    {
        try
        {
            if (logFileName != null)
            {
                FileOutputStream out = new FileOutputStream(new File(logFileName));
                m_logWriter = new PrintWriter(out);
                writeHeader();
                m_logWriter.flush();
                LG_EVENTS_LOG_FILE = logFileName;
            }
            else
                m_logWriter = null;
        } catch (Exception e)
        {
            m_logWriter = null;
            logMessage(e);
        }
    }

    /**
     * Flushes before closing so buffered entries are written; errors are logged rather than
     * thrown.
     */
    public static void closeInteractionLogFile(String logFileName)
    {
        try
        {
            if (m_logWriter != null)
            {
                m_logWriter.flush();
                m_logWriter.close();
            }
        } catch (Exception e)
        {
            logMessage(e);
        }
    }

    private static void writeHeader()
    {
        /*
        ** create a DateFormat object for user's locale
        */
        DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT);
        // The pattern is applied only when the locale's formatter is a SimpleDateFormat; kk prints
        // hours as 1 to 24.
        if( DATE_FORMAT instanceof SimpleDateFormat )
            ((SimpleDateFormat)DATE_FORMAT).applyPattern( "yy/MM/dd kk:mm:ss");

        long now = System.currentTimeMillis();
        String banner = "SonicMQ Actional LG Events Output File - created on " +
                DATE_FORMAT.format(new Date(now));
        banner += "\nBy broker \"" + Config.BROKER_NAME;
        m_logWriter.println(banner);
    }

    /**
     * Each line is flushed at once so entries reach the file without an explicit close.
     */
    public static void logMessage(String err)
    {
        if (m_logWriter == null)
            SessionConfig.logMessage(err, SessionConfig.TRACE);
        else
        {
            m_logWriter.println(err);
            m_logWriter.flush();
        }
    }

    /**
     * With a file open the stack trace goes to it; otherwise the exception itself is handed to the
     * session trace.
     */
    public static void logMessage(Exception err)
    {
        if (m_logWriter == null)
            SessionConfig.logMessage(err, SessionConfig.TRACE);
        else
        {
            err.printStackTrace(m_logWriter);
            m_logWriter.flush();
        }
    }

    public static void logDebugMessage(String err)
    {
        // Debug text gets a trailing newline that plain logMessage calls do not add.
        if (isInterceptorDebugEnabled())
            logMessage(err + "\n");
    }

    public static void logDebugMessage(Exception err)
    {
        if (isInterceptorDebugEnabled())
            logMessage(err);
    }

    /**
     * Builds one multi-line entry with a line per context property in the map's iteration order,
     * printing null values as (null). Keys are cast to String, so every context property key must
     * be a String.
     */
    public static void traceContextProperties(String opName, SimpleContext context)
    {
        if (isInterceptorDebugEnabled())
        {
            //
            // Try to retrieve the intial context properties
            //
            HashMap props = context.getProperties();
            Iterator iter = props.keySet().iterator();
            StringBuffer msgBuffer = new StringBuffer();

            msgBuffer.append(opName + ": tracing Context properties ==>");
            while (iter.hasNext())
            {
                String key = (String)iter.next();
                Object val = props.get(key);

                if (val == null)
                {
                    val = "(null)";
                }

                msgBuffer.append("\n   param=" + key + "=" + val.toString());
            }
            msgBuffer.append("\n");
            Config.logDebugMessage(msgBuffer.toString());
        }
    }

}
