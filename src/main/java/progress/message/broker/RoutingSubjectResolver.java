package progress.message.broker;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import progress.message.msg.IMgram;
import progress.message.util.DraDestUtil;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.ISubject;
import progress.message.zclient.Subject;

/**
 * The subject a publish permission is checked on. A message for a local destination is checked on
 * its subject; a message for a remote node on "node::subject". A message for an HTTP node that
 * names its web destination in the X-HTTP-DestinationURL property is checked on the routing
 * subject of that URL ("$URL.http.host:port.path..."), on the routing node of the HTTP direct route
 * that serves the URL when the message is sent to the "HTTP" pseudo node (that node is then the
 * override routing node). Several URLs served by different routes conflict.
 */
public class RoutingSubjectResolver
{
    /** The URLs of an X-HTTP-DestinationURL property are served by different routing nodes. */
    public static class ConflictingHttpOverrides extends Exception
    {
        private final String[] m_overrides;

        public ConflictingHttpOverrides(String[] overrides)
        {
            super("conflicting HTTP destination overrides");
            m_overrides = overrides;
        }

        public String[] getOverrides()
        {
            return m_overrides;
        }
    }

    private final IMgram m_mgram;
    private final ISubject m_subject;
    private final String m_remoteNode;
    private String m_overrideRNN;
    /** the subject checked for an X-HTTP-DestinationURL override, for messages; null otherwise */
    private ISubject m_urlLookupSubject;

    public RoutingSubjectResolver(IMgram m, ISubject subject, String remoteNode)
    {
        m_mgram = m;
        m_subject = subject;
        m_remoteNode = remoteNode;
    }

    /** The routing node the message must go to instead of the "HTTP" pseudo node, or null. */
    public String getOverrideRNN()
    {
        return m_overrideRNN;
    }

    /**
     * The subject to name in a "not authorized" message when the permission was checked on the
     * routing subject of an X-HTTP-DestinationURL override; null when the message's own subject
     * was checked.
     */
    public String getACLSubjectForDisplay()
    {
        return m_urlLookupSubject == null ? null : m_urlLookupSubject.getSubjectString();
    }

    /** The error code of a publish the permission check refused: a security policy violation. */
    public short getNotAuthorizedErrorCode()
    {
        return (short) -7;
    }

    public ISubject resolve() throws ConflictingHttpOverrides
    {
        // With no remote node the message is local, and its own subject is checked.
        if (m_remoteNode == null || m_remoteNode.length() == 0)
            return m_subject;

        String urls = getDestinationURLProperty();
        if (urls != null && MgramURLHelper.isValidRemoteHttpNode(m_remoteNode))
        {
            ArrayList overrides = new ArrayList();
            String node = null;
            boolean conflict = false;
            // The property may list several comma-separated URLs; empty entries are skipped.
            for (StringTokenizer st = new StringTokenizer(urls, ","); st.hasMoreTokens();)
            {
                String url = st.nextToken().trim();
                if (url.length() == 0)
                    continue;
                overrides.add(url);
                String rnn = MgramURLHelper.routingNodeReverseLookup(url);
                // A URL that no direct route serves neither sets the node nor causes a conflict.
                if (rnn == null)
                    continue;
                if (node == null)
                    node = rnn;
                else if (!node.equals(rnn))
                    conflict = true;
            }
            // The conflict is thrown only after every URL has been collected, so the exception
            // lists all of them, unrouted ones included.
            if (conflict)
                throw new ConflictingHttpOverrides((String[]) overrides.toArray(new String[overrides.size()]));

            // The whole property string is converted, not a single URL. When it gives no subject,
            // the message's own subject is checked on the remote node.
            String urlSubject = DraDestUtil.httpUrlToRoutingSubject(urls, false);
            if (urlSubject != null)
            {
                String lookupNode = m_remoteNode;
                // Only a message sent to the HTTP pseudo node is redirected; for a named HTTP
                // node, the URL subject is checked on that node.
                if (node != null && m_remoteNode.equalsIgnoreCase(DraDestUtil.SONIC_HTTP))
                {
                    m_overrideRNN = node;
                    lookupNode = node;
                }
                m_urlLookupSubject = DraDestUtil.getRemoteSubject(new Subject(urlSubject), lookupNode);
                return m_urlLookupSubject;
            }
        }
        return DraDestUtil.getRemoteSubject(m_subject, m_remoteNode);
    }

    private String getDestinationURLProperty()
    {
        ISidebandData sd = m_mgram.getSidebandData();
        if (sd == null)
            return null;
        Hashtable props = sd.getProperties();
        if (props == null)
            return null;
        Object url = props.get(MgramURLHelper.DESTINATION_URL_PROPERTY);
        // A value that is not a String, or is empty, counts as absent.
        return (url instanceof String && ((String) url).length() > 0) ? (String) url : null;
    }
}
