package com.bradetec.mf.interceptor.actional.soniclog;

import com.actional.lg.interceptor.sdk.ServerInteraction;

/**
 * Hands the container's log messages to the monitoring agent's interceptor SDK, as one
 * interaction each (group "Log", service the component id or "CONTAINER", operation the
 * severity). The settings are the container's system properties
 * com.galletro.actional.interceptor.soniclog.maxMsgSize (the largest payload, longer messages
 * are cut) and ...disableLogOutput (the message then goes to the agent only).
 */
public final class SonicLogInterceptor
{
    public static final String MAX_MSG_SIZE = "com.galletro.actional.interceptor.soniclog.maxMsgSize";
    public static final String DISABLE_LOG_OUTPUT = "com.galletro.actional.interceptor.soniclog.disableLogOutput";
    /**
     * Indexed by severity level. Levels 0, 5 and 6 have no name, and levels outside the table are
     * shown as their number.
     */
    private static final String[] SEVERITY_TEXT = { "n/a", "Severe", "Warning", "Information", "Configuration", "n/a", "n/a", "Trace" };

    /**
     * Volatile, because the settings are changed by one thread and read by every logging thread
     * without a lock.
     */
    private static volatile int s_maxMsgSize = Integer.MAX_VALUE;
    private static volatile boolean s_disableLogOutput = false;

    private SonicLogInterceptor()
    {
    }

    /** Sets one of the two settings; a null value puts the default back. */
    public static void updateLoggingProperty(String name, Object value)
    {
        if (MAX_MSG_SIZE.equals(name))
            s_maxMsgSize = value == null ? Integer.MAX_VALUE : Math.max(0, ((Integer)value).intValue());
        else if (DISABLE_LOG_OUTPUT.equals(name))
            s_disableLogOutput = value != null && ((Boolean)value).booleanValue();
        else
            throw new IllegalArgumentException("Unknown logging interceptor property " + name);
    }

    /**
     * @return true when the message is not to be logged by the container (disableLogOutput)
     */
    public static boolean beforeLogMessage(String id, String message, int severityLevel)
    {
        ServerInteraction interaction = ServerInteraction.begin();
        interaction.setGroupName("Log");
        interaction.setServiceName(id == null ? "CONTAINER" : id);
        interaction.setOpName(severityLevel >= 0 && severityLevel < SEVERITY_TEXT.length ? SEVERITY_TEXT[severityLevel] : String.valueOf(severityLevel));
        interaction.setOneWay(true);
        byte[] payload = message == null ? new byte[0] : message.getBytes();
        // The size reported is the whole message in bytes, taken before any cut.
        interaction.setSize(payload.length);
        if (payload.length > s_maxMsgSize)
        {
            // The cut is made at a byte count, so it can split a multi-byte character.
            byte[] cut = new byte[s_maxMsgSize];
            System.arraycopy(payload, 0, cut, 0, cut.length);
            payload = cut;
        }
        interaction.setPayload(payload);
        interaction.end();
        return s_disableLogOutput;
    }
}
