package progress.message.broker;

import java.util.Hashtable;

/**
 * One HTTP-direct outbound route: the routing node messages are sent to over HTTP, the protocol,
 * the request mode (one way, or waiting for a content reply) with its timeouts and retries, and
 * the content mappings.
 */
public class HTTPDirectOutboundEntry
{
    private final String m_nodeName;
    private final String m_protocol;
    private final String m_requestMode;
    /**
     * The Integer settings below may be null, meaning not configured. The getters turn null into
     * 0, so callers never see null from them.
     */
    private final Integer m_onewayTimeout;
    private final Integer m_onewayRetryCount;
    private final Integer m_retryInterval;
    private final String m_contentReplyUserName;
    private final Integer m_contentReplyTimeout;
    private final Integer m_contentReplyRetryCount;
    /**
     * Stored by reference and returned as is by getContentMappings. Every user of this entry
     * shares one table.
     */
    private final Hashtable m_contentMappings;

    /**
     * All fields are final and set only here. Changing a route means building a new entry.
     */
    public HTTPDirectOutboundEntry(String nodeName, String protocol, String requestMode, Integer onewayTimeout,
                                   Integer onewayRetryCount, Integer retryInterval, String contentReplyUserName,
                                   Integer contentReplyTimeout, Integer contentReplyRetryCount, Hashtable contentMappings)
    {
        m_nodeName = nodeName;
        m_protocol = protocol;
        m_requestMode = requestMode;
        m_onewayTimeout = onewayTimeout;
        m_onewayRetryCount = onewayRetryCount;
        m_retryInterval = retryInterval;
        m_contentReplyUserName = contentReplyUserName;
        m_contentReplyTimeout = contentReplyTimeout;
        m_contentReplyRetryCount = contentReplyRetryCount;
        m_contentMappings = contentMappings;
    }

    public String getNodeName() { return m_nodeName; }
    public String getProtocol() { return m_protocol; }
    public String getRequestMode() { return m_requestMode; }
    /** The timeout of a one-way post, 0 when not configured. */
    public int getTimeout() { return m_onewayTimeout == null ? 0 : m_onewayTimeout.intValue(); }
    /** The retries of a one-way post, 0 when not configured. */
    public int getRetryCount() { return m_onewayRetryCount == null ? 0 : m_onewayRetryCount.intValue(); }
    /** The interval between retries, 0 when not configured. */
    public Integer getRetryInterval() { return m_retryInterval == null ? Integer.valueOf(0) : m_retryInterval; }
    /**
     * Unlike the numeric settings, this has no default: a null passed in comes back as null.
     */
    public String getContentReplyUserName() { return m_contentReplyUserName; }
    /** The timeout of a post waiting for a content reply, 0 when not configured. */
    public Integer getContentReplyTimeout() { return m_contentReplyTimeout == null ? Integer.valueOf(0) : m_contentReplyTimeout; }
    /** The retries of a post waiting for a content reply, 0 when not configured. */
    public Integer getContentReplyRetryCount() { return m_contentReplyRetryCount == null ? Integer.valueOf(0) : m_contentReplyRetryCount; }
    public Hashtable getContentMappings() { return m_contentMappings; }

    /**
     * Leaves out timeouts, retries and mappings.
     */
    public String toString()
    {
        return "HTTPDirectOutboundEntry[" + m_nodeName + ", " + m_protocol + ", " + m_requestMode + "]";
    }
}
