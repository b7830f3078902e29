package progress.message.broker;

import progress.message.zclient.SessionConfig;

/**
 * Reads a durable subscriber's identity: the JMS client id and subscription name from its appid
 * ("$DURABLE$" client id "$" name, or "$$" before the name for a connection consumer), and the
 * connect id of the connection it came in on.
 */
public final class DurableSubscriptionUtil
{
    private static final String DURABLE_PREFIX = "$DURABLE$";
    private static final String CONNECTION_SUFFIX = "$CONNECTION$";

    private DurableSubscriptionUtil()
    {
    }

    public static String getJMSClientID(String appid)
    {
        return SessionConfig.getDurableJMSClientIDFromAppid(appid);
    }

    public static String getSubscriptionName(String appid)
    {
        return SessionConfig.getDurableSubNameFromAppid(appid);
    }

    /** True for the durable subscription of a connection consumer ("$$" before the name). */
    public static boolean isConnectionConsumer(String appid)
    {
        // A null appid, or one without the durable prefix, is not a connection consumer.
        if (appid == null || !appid.startsWith(DURABLE_PREFIX))
            return false;
        // The first '$' after the prefix ends the client id. For example, "$DURABLE$c1$$s" gives i
        // = 11, and char 12 is '$', so the result is true.
        int i = appid.indexOf('$', DURABLE_PREFIX.length());
        // The i + 1 check keeps charAt inside the string when the '$' is the last character.
        return i >= 0 && i + 1 < appid.length() && appid.charAt(i + 1) == '$';
    }

    /**
     * The connect id of the subscriber's connection (its channel 0 appid without "$CONNECTION$"),
     * or null when the subscriber is not connected.
     */
    public static String getConnectID(String appid, IClientContext cc)
    {
        // Each link may be missing, and any missing link makes the result null.
        AgentConnection conn = cc == null ? null : cc.getConnection();
        AgentListener listener = conn == null ? null : conn.getAgentListener();
        String chan0Appid = listener == null ? null : listener.getChan0Appid();
        if (chan0Appid == null)
            return null;
        int i = chan0Appid.indexOf(CONNECTION_SUFFIX);
        // Only the text before the first "$CONNECTION$" is kept. Without it, the whole appid is
        // returned.
        return i < 0 ? chan0Appid : chan0Appid.substring(0, i);
    }
}
