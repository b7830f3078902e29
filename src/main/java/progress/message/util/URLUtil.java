package progress.message.util;

/**
 * Builds and takes apart host parts of URLs; an IPv6 literal is written in brackets.
 */
public final class URLUtil
{
    private URLUtil() {}

    /** host in brackets if it is an IPv6 literal (it holds a ':') not already bracketed. */
    public static String wrapIPv6Address(String host)
    {
        // Any colon makes the host count as an IPv6 literal. A host already in brackets is left
        // alone, so wrapping twice gives one pair.
        if (host != null && host.indexOf(':') >= 0 && !host.startsWith("["))
            return "[" + host + "]";
        return host;
    }

    /** host without the brackets around an IPv6 literal. */
    public static String unwrapIPv6Address(String host)
    {
        if (host != null && host.length() >= 2 && host.startsWith("[") && host.endsWith("]"))
            return host.substring(1, host.length() - 1);
        return host;
    }

    /** "protocol://host:port", or "host:port" without a protocol. */
    public static String buildUrlString(String protocol, String host, int port)
    {
        String hp = wrapIPv6Address(host) + ":" + port;
        return (protocol == null || protocol.length() == 0) ? hp : protocol + "://" + hp;
    }
}
