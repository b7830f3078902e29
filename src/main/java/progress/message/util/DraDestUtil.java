package progress.message.util;

import java.util.Locale;
import java.util.StringTokenizer;

import progress.message.zclient.ISubject;
import progress.message.zclient.Subject;
import progress.message.zclient.SubjectUtil;

/**
 * Rules for destinations that name other nodes: HTTP(S) URL destinations (dynamic routing to a
 * web server) and remote subjects, and the subjects access control lists use.
 */
public final class DraDestUtil
{
    /** The routing node name that sends a message out over HTTP. */
    public static final String SONIC_HTTP = "HTTP";

    private static final String QUEUE_PREFIX = "$Q.";

    /** The first level of every URL routing subject. */
    public static final String URL_SUBJECT_PREFIX = "$URL.";

    /** Access control subject covering every URL destination. */
    public static final String SUBJECT_SONIC_URL_ALL = URL_SUBJECT_PREFIX + "#";

    /** Access control subject covering every http:// destination on any routing node. */
    public static final String SUBJECT_RNN_ALL_HTTP_ALL = URL_SUBJECT_PREFIX + "http.#";

    /** Access control subject covering every https:// destination on any routing node. */
    public static final String SUBJECT_RNN_ALL_HTTPS_ALL = URL_SUBJECT_PREFIX + "https.#";

    private DraDestUtil() {}

    /** True for a destination name that is an http:// or https:// URL (case ignored). */
    public static boolean isHttpOrHttps(String destination)
    {
        if (destination == null)
            return false;
        // Locale.ROOT keeps the lower-casing independent of the default locale, such as a Turkish
        // one.
        String d = destination.trim().toLowerCase(Locale.ROOT);
        return d.startsWith("http://") || d.startsWith("https://");
    }

    /** True when the subject's JMS name is an HTTP(S) URL. */
    public static boolean isSubjectURL(ISubject subject)
    {
        // A multi-subject names several destinations and is never taken as one URL.
        return subject != null && !subject.isMultiSubject() && isHttpOrHttps(subject.getJMSName());
    }

    /** The subject a remote destination's permissions are kept under: {@code node::subject}. */
    public static ISubject getRemoteSubject(ISubject subject, String remoteNode)
    {
        return new Subject(remoteNode + SubjectUtil.ROUTING_DELIMITER + subject.getSubjectString());
    }

    /**
     * The routing subject of a URL destination, or of the first URL of a comma-separated list:
     * "$URL.", the scheme, then the host and port in lower case as the next levels (so
     * "http://Web.example:8080/a/b" gives "$URL.http.web.example:8080"), then, unless serverOnly,
     * one level per path segment ("...8080.a.b"). Every destination on one web server then falls
     * under the server's subject. Null for anything that is not an HTTP(S) URL.
     */
    public static String httpUrlToRoutingSubject(String urls, boolean serverOnly)
    {
        if (urls == null)
            return null;
        StringTokenizer st = new StringTokenizer(urls, ",");
        // An empty string or only commas gives no token and so null.
        if (!st.hasMoreTokens())
            return null;
        String url = st.nextToken().trim();
        if (!isHttpOrHttps(url))
            return null;
        // isHttpOrHttps has matched the scheme at the start, so colon is 4 or 5 and never -1.
        int colon = url.indexOf("://");
        String scheme = url.substring(0, colon).toLowerCase(Locale.ROOT);
        int end = url.indexOf('/', colon + 3);
        String server = (end < 0 ? url.substring(colon + 3) : url.substring(colon + 3, end)).toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder(URL_SUBJECT_PREFIX).append(scheme).append('.').append(server);
        if (!serverOnly && end >= 0)
        {
            // Splitting on '/' drops empty segments, so "//a//b/" adds ".a.b". A query stays in
            // its segment, and path segments keep their case, unlike the server.
            StringTokenizer path = new StringTokenizer(url.substring(end), "/");
            while (path.hasMoreTokens())
                sb.append('.').append(path.nextToken());
        }
        return sb.toString();
    }

    /**
     * The internal subject an access control entry for a resource applies to: "$Q."+name for a
     * queue, the name for a topic, the routing subject for an HTTP(S) URL; null for another
     * resource type or a URL that cannot be mapped.
     */
    public static String resourceToSecSubject(String resourceType, String resourceName)
    {
        if (resourceType == null || resourceName == null)
            return null;
        // A URL is tested before the type, so it maps to its server subject whatever type is
        // given; every path on one server shares that subject.
        if (isHttpOrHttps(resourceName))
            return httpUrlToRoutingSubject(resourceName, true);
        // The type name is matched with case ignored.
        if (resourceType.equalsIgnoreCase("queue"))
            return QUEUE_PREFIX + resourceName;
        if (resourceType.equalsIgnoreCase("topic"))
            return resourceName;
        return null;
    }
}
