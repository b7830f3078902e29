package com.bradetec.ws.rm.common;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;

import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.EndpointReference;
import org.apache.axis.types.URI;

import progress.message.broker.Acceptor;
import progress.message.broker.AcceptorHolder;
import progress.message.broker.AddrUtil;
import progress.message.broker.Config;
import progress.message.msg.IMgram;

/**
 * Binds JMS destinations to WS-Addressing endpoint addresses and back. A JMS reply-to becomes an
 * address on an HTTP acceptor of this broker,
 * <tt>&lt;acceptor URL&gt;/__wsa/&lt;broker id&gt;/&lt;ReplyTo|From|FaultTo&gt;/&lt;Q|T&gt;/&lt;name&gt;</tt>,
 * so that what a web service sends to it is delivered to the destination (by the broker whose id
 * it carries). Destinations are also written to the log in the short internal form
 * <tt>Q:&lt;name&gt;</tt> or <tt>T:&lt;name&gt;</tt>.
 */
public class AddressBinder
{
    public static final String ANONYMOUS_URI = "http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous";

    private static final String MARKER = "/__wsa/";
    private static final String REPLY_TO = "ReplyTo";
    private static final String FROM = "From";
    private static final String FAULT_TO = "FaultTo";

    private AddressBinder()
    {
    }

    /** The WS-Addressing anonymous endpoint. */
    public static EndpointReference bindAnonymous()
    {
        try
        {
            return new EndpointReference(new Address(ANONYMOUS_URI));
        }
        catch (URI.MalformedURIException e)
        {
            // Reached only if the constant anonymous URI fails to parse.
            throw new IllegalStateException(e.toString());
        }
    }

    public static EndpointReference bindReplyTo(String acceptor, Destination dest)
    {
        return bind(acceptor, dest, REPLY_TO);
    }

    public static EndpointReference bindFrom(String acceptor, Destination dest)
    {
        return bind(acceptor, dest, FROM);
    }

    public static EndpointReference bindFaultsTo(String acceptor, Destination dest)
    {
        return bind(acceptor, dest, FAULT_TO);
    }

    /**
     * The address of dest on the named acceptor; the anonymous endpoint when there is no
     * destination or no such acceptor.
     */
    private static EndpointReference bind(String acceptor, Destination dest, String kind)
    {
        String internal = destinationToInternalStr(dest);
        // A missing or blank acceptor name, no acceptor of that name, or no URL on it all give the
        // anonymous endpoint.
        String base = acceptorURL(acceptor);
        if (internal == null || base == null)
            return bindAnonymous();
        try
        {
            // For example, acceptor URL <url>, broker id 42 and queue "a b" give
            // <url>/__wsa/42/ReplyTo/Q/a+b. Encoding also turns '/' in the name into %2F, so the
            // name stays one path part.
            String url = base + MARKER + brokerId() + "/" + kind + "/" + internal.charAt(0) + "/"
                + URLEncoder.encode(internal.substring(2), "UTF-8");
            return new EndpointReference(new Address(url));
        }
        catch (UnsupportedEncodingException e)
        {
            return bindAnonymous();
        }
        catch (URI.MalformedURIException e)
        {
            return bindAnonymous();
        }
    }

    private static String acceptorURL(String acceptor)
    {
        if (acceptor == null || acceptor.trim().length() == 0)
            return null;
        Enumeration e = AcceptorHolder.getAcceptorHolder().getAcceptors(acceptor.trim());
        if (e == null || !e.hasMoreElements())
            return null;
        // When several acceptors share the name, only the first is used.
        Acceptor a = (Acceptor) e.nextElement();
        String url = a.getExternalURL();
        // An empty or missing external URL falls back to the acceptor's own URL.
        if (url == null || url.length() == 0)
            url = a.getURL();
        if (url == null)
            return null;
        // Trailing slashes are removed so that the marker is not joined with a doubled slash;
        // "x//" becomes "x".
        while (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);
        return url;
    }

    private static long brokerId()
    {
        // The numeric id of this broker, derived from its name; getWSABrokerId reads it back from
        // an address as a long.
        return AddrUtil.stringToClientId(Config.BROKER_NAME, "Broker");
    }

    /** True when the path or URL is an address made by bind. */
    public static boolean isInternallyGeneratedWSAAddress(String path)
    {
        // The marker may appear anywhere, so both a full URL and a bare path match.
        return path != null && path.indexOf(MARKER) >= 0;
    }

    public static boolean isInternallyGeneratedWSAReplyTo(String path)
    {
        // False for null or for a string without the marker, because part then returns null.
        return REPLY_TO.equals(part(path, 1));
    }

    public static boolean isInternallyGeneratedWSAFrom(String path)
    {
        return FROM.equals(part(path, 1));
    }

    /** The id of the broker that made the address, or -1 if it is not such an address. */
    public static long getWSABrokerId(String path)
    {
        String id = part(path, 0);
        if (id == null)
            return -1;
        try
        {
            // An id part that is not numeric gives -1, the same result as a missing marker.
            return Long.parseLong(id);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    /** The destination an address made by bind stands for, or null. */
    public static Destination getWSADestination(String path)
    {
        String type = part(path, 2);
        String name = part(path, 3);
        if (type == null || name == null)
            return null;
        try
        {
            // Rebuilt in the internal form; for example "Q" and "a+b" give "Q:a b". A type other
            // than Q or T gives null.
            return internalStrToDestination(type + ":" + URLDecoder.decode(name, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            return null;
        }
    }

    /**
     * Part i of what follows the marker: 0 broker id, 1 kind, 2 Q or T, 3 the encoded name (the
     * rest, up to a query).
     */
    private static String part(String path, int i)
    {
        if (path == null)
            return null;
        int at = path.indexOf(MARKER);
        if (at < 0)
            return null;
        String rest = path.substring(at + MARKER.length());
        // The query is removed before splitting, so "?x=1" never becomes part of the name.
        int q = rest.indexOf('?');
        if (q >= 0)
            rest = rest.substring(0, q);
        // A limit of 4 leaves the remainder in the name: "42/ReplyTo/Q/a/b" gives "a/b". An empty
        // part, as the kind in "42//Q/x", counts as null.
        String[] parts = rest.split("/", 4);
        return i < parts.length && parts[i].length() > 0 ? parts[i] : null;
    }

    /** The JMS reply-to of the message, or null. */
    public static Destination getReplyToDestination(IMgram mgram)
    {
        String replyTo = mgram.getSidebandData().getReplyTo();
        if (replyTo == null || replyTo.length() == 0)
            return null;
        try
        {
            // A reply-to starting with "$Q." is a queue named by the rest; anything else is taken
            // as a topic name unchanged.
            if (replyTo.startsWith("$Q."))
                return new progress.message.jimpl.Queue(replyTo.substring(3), true);
            return new progress.message.jimpl.Topic(replyTo, true);
        }
        catch (JMSException e)
        {
            return null;
        }
    }

    /** Where faults about the message go inside the broker: its JMS reply-to. */
    public static Destination getFaultToDestination(IMgram mgram)
    {
        return getReplyToDestination(mgram);
    }

    /** Q:&lt;queue name&gt; or T:&lt;topic name&gt;; null for null. */
    public static String destinationToInternalStr(Destination d)
    {
        if (d == null)
            return null;
        try
        {
            if (d instanceof Queue)
                return "Q:" + ((Queue) d).getQueueName();
            if (d instanceof Topic)
                return "T:" + ((Topic) d).getTopicName();
        }
        catch (JMSException e)
        {
        }
        // Also reached for destinations that are neither Queue nor Topic, and when reading the
        // name throws a JMSException.
        return null;
    }

    /** The destination written by destinationToInternalStr; null for null or another form. */
    public static Destination internalStrToDestination(String s)
    {
        // The first character selects the type and the second must be ':'; the name is everything
        // after it.
        if (s == null || s.length() < 2 || s.charAt(1) != ':')
            return null;
        String name = s.substring(2);
        try
        {
            if (s.charAt(0) == 'Q')
                return new progress.message.jimpl.Queue(name, true);
            if (s.charAt(0) == 'T')
                return new progress.message.jimpl.Topic(name, true);
        }
        catch (JMSException e)
        {
        }
        return null;
    }
}
