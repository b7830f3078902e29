package progress.message.broker;

import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.zclient.ISidebandData;
import progress.message.util.DraDestUtil;
import progress.message.zclient.ISubject;

/**
 * URL destinations of messages sent over HTTP direct routes. A message goes to a web server
 * either through a URL destination (a subject whose JMS name is an http:// or https:// URL) or
 * through its "X-HTTP-DestinationURL" property; it is routed to the "HTTP" pseudo node or to a
 * routing node whose route is not a broker-to-broker route.
 */
public final class MgramURLHelper
{
    /** the message property that holds the URL a message is posted to */
    public static final String DESTINATION_URL_PROPERTY = "X-HTTP-DestinationURL";

    private MgramURLHelper()
    {
    }

    /**
     * The URL the message is to be posted to: its X-HTTP-DestinationURL property, or else the
     * JMS name of its subject when that is a URL; null when it has neither.
     *
     * @throws ClassCastException when the property is not a String
     */
    public static String getEffectiveURLDestination(IMgram m)
    {
        ISidebandData sd = m.getSidebandData();
        if (sd != null)
        {
            Hashtable props = sd.getProperties();
            if (props != null)
            {
                // The property wins over the subject; an empty value falls through to the subject.
                // A value that is not a String throws here.
                String url = (String) props.get(DESTINATION_URL_PROPERTY);
                if (url != null && url.length() > 0)
                    return url;
            }
        }
        ISubject subject = m.getSubject();
        if (DraDestUtil.isSubjectURL(subject))
            return subject.getJMSName();
        return null;
    }

    /**
     * The routing node of the HTTP direct route whose connection URL the given URL destination
     * starts with (case ignored), or null when there is none.
     */
    public static String routingNodeReverseLookup(String url)
    {
        if (url == null)
            return null;
        RoutingConfiguration rc = AgentRegistrar.getAgentRegistrar().getRoutingConfig();
        if (rc == null)
            return null;
        // Trimmed and lower-cased with Locale.ROOT, so the match ignores case the same way under
        // any default locale.
        String dest = url.trim().toLowerCase(Locale.ROOT);
        Vector routes = rc.getRoutingConnections();
        for (int i = 0; i < routes.size(); i++)
        {
            RoutingConnectionInfo rci = (RoutingConnectionInfo) routes.elementAt(i);
            // Broker-to-broker routes never take URL destinations.
            if (rci.getRouteType() == RoutingConnectionInfo.ROUTE_TYPE_SONIC)
                continue;
            String urls = rci.getConnectionURLs();
            if (urls == null)
                continue;
            // A route may list several comma-separated URLs; each is trimmed and lower-cased like
            // the destination.
            for (StringTokenizer st = new StringTokenizer(urls, ","); st.hasMoreTokens();)
            {
                String prefix = st.nextToken().trim().toLowerCase(Locale.ROOT);
                // An empty token is skipped, since every URL starts with it. The first matching
                // route in configuration order wins, even if a later one has a longer prefix.
                if (prefix.length() > 0 && dest.startsWith(prefix))
                    return rci.getRoutingNodeName();
            }
        }
        return null;
    }

    /**
     * Whether the routing node sends over HTTP: the "HTTP" pseudo node, or a node whose route is
     * an HTTP direct route.
     */
    public static boolean isValidRemoteHttpNode(String remoteNode)
    {
        if (remoteNode == null)
            return false;
        // The pseudo node needs no route and matches in any case.
        if (remoteNode.equalsIgnoreCase(DraDestUtil.SONIC_HTTP))
            return true;
        RoutingConfiguration rc = AgentRegistrar.getAgentRegistrar().getRoutingConfig();
        if (rc == null)
            return false;
        RoutingConnectionInfo rci = rc.getRoutingConnection(remoteNode);
        // A node without a routing connection is not an HTTP node.
        return rci != null && rci.getRouteType() != RoutingConnectionInfo.ROUTE_TYPE_SONIC;
    }

    /**
     * Whether a message for this subject may be routed to the node: the "HTTP" pseudo node takes
     * URL destinations only; any other node takes any destination.
     */
    public static boolean isValidNodeForURLDestination(ISubject subject, String remoteNode)
    {
        // No node chosen: nothing to rule out.
        if (remoteNode == null)
            return true;
        if (remoteNode.equalsIgnoreCase(DraDestUtil.SONIC_HTTP))
            return DraDestUtil.isSubjectURL(subject);
        return true;
    }
}
