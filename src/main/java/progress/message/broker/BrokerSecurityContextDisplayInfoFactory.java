package progress.message.broker;

import progress.message.gr.RouterManager;
import progress.message.zclient.ClientSecurityContext;

/**
 * How the broker shows a client security context (metric instance names, notifications): a
 * connection's context ("...$CONNECTION$" application id, type 1) by its connect id; a routing
 * connection's context (router application id, type 3) by the remote routing node's name; any
 * other context (type 0) by its application id.
 */
final class BrokerSecurityContextDisplayInfoFactory
    implements ClientSecurityContext.ISecurityContextDisplayInfoFactory
{
    static final int TYPE_CLIENT = 0;
    static final int TYPE_CONNECTION = 1;
    static final int TYPE_ROUTING = 3;

    private static final String CONNECTION_SUFFIX = "$CONNECTION$";

    public ClientSecurityContext.ISecurityContextDisplayInfo create(ClientSecurityContext csc)
    {
        String appid = csc.getAppid();
        // A connection context's name is its application id without the suffix, for instance
        // "abc$CONNECTION$" gives "abc".
        if (appid != null && appid.endsWith(CONNECTION_SUFFIX))
            return new DisplayInfo(TYPE_CONNECTION, appid.substring(0, appid.length() - CONNECTION_SUFFIX.length()));
        if (appid != null && RouterManager.isRouterAppID(appid))
        {
            // "GR$" + node (its dots written as quotes) + "$" + broker
            int brokerStart = appid.lastIndexOf('$');
            // One past the first '$'. With only one '$', brokerStart lies before nodeStart, so the
            // node is everything after that '$'.
            int nodeStart = appid.indexOf('$') + 1;
            String node = brokerStart > nodeStart ? appid.substring(nodeStart, brokerStart) : appid.substring(nodeStart);
            // For instance "GR$a\"b$br" gives node "a\"b", shown as "a.b".
            return new DisplayInfo(TYPE_ROUTING, node.replace('"', '.'));
        }
        // A null application id falls through to here: type 0 with a null name.
        return new DisplayInfo(TYPE_CLIENT, appid);
    }

    private static final class DisplayInfo implements ClientSecurityContext.ISecurityContextDisplayInfo
    {
        private final int m_type;
        private final String m_name;

        DisplayInfo(int type, String name)
        {
            m_type = type;
            m_name = name;
        }

        public int getType()
        {
            return m_type;
        }

        public String getName()
        {
            return m_name;
        }
    }
}
