package progress.message.util;

import progress.message.zclient.ISubject;
import progress.message.zclient.Subject;
import progress.message.zclient.SubjectUtil;

/**
 * An undelivered-message destination as the JMS_SonicMQ_destinationUndelivered property gives
 * it: {@code [node::]subject}, where a subject starting with "$Q." names a queue and any other a
 * topic. The node is the routing node, absent for the local broker.
 */
public class DestinationInfo
{
    private static final String QUEUE_PREFIX = "$Q.";

    private final String m_routing;
    private final String m_fullSubject;
    private final String m_localNode;

    public DestinationInfo(String destination, String localNodeName)
    {
        // Splits at the first delimiter, so any later delimiter stays part of the subject.
        int i = destination.indexOf(SubjectUtil.ROUTING_DELIMITER);
        if (i >= 0)
        {
            m_routing = destination.substring(0, i);
            // A destination starting with the delimiter gives an empty routing node, which
            // isRemoteTopic treats as local.
            m_fullSubject = destination.substring(i + SubjectUtil.ROUTING_DELIMITER.length());
        }
        else
        {
            m_routing = null;
            m_fullSubject = destination;
        }
        m_localNode = localNodeName;
    }

    /** The routing node, "" when given empty, null when not given. */
    public String getRouting()
    {
        return m_routing;
    }

    public boolean isQueue()
    {
        // The prefix match is case-sensitive, so "$q.x" is a topic.
        return m_fullSubject.startsWith(QUEUE_PREFIX);
    }

    /** The JMS name: the subject without the queue prefix. */
    public String getSubject()
    {
        return isQueue() ? m_fullSubject.substring(QUEUE_PREFIX.length()) : m_fullSubject;
    }

    /** The internal subject string, with the queue prefix for a queue. */
    public String getFullSubject()
    {
        return m_fullSubject;
    }

    public ISubject getISubject()
    {
        return new Subject(m_fullSubject);
    }

    /** A topic on a routing node other than the local one. */
    public boolean isRemoteTopic()
    {
        // A topic with no node, an empty node or the local node is local, and a queue is never
        // remote. With a null local node name, every named node counts as remote.
        return !isQueue() && m_routing != null && m_routing.length() > 0 && !m_routing.equals(m_localNode);
    }
}
