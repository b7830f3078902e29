package progress.message.jimpl;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.prAccessor;
import progress.message.zclient.ISubject;
import progress.message.zclient.SubjectUtil;

/**
 * Destination names: an optional routing node before "::" (as in "node::queue"), an optional group
 * before a topic name ("[[group]]topic"), the rules names must follow, and the names of temporary
 * destinations.
 */
public final class DestUtil
{
    private static final String ROUTING_DELIMITER = SubjectUtil.ROUTING_DELIMITER;
    private static final String TEMPORARY_QUEUE_PREFIX = "$ISYS.USERS.TemporaryQueues";
    private static final String TEMPORARY_TOPIC_PREFIX = "$ISYS.USERS.TemporaryTopics";

    private DestUtil()
    {
    }

    /** The routing node of "node::name", or null when the name has none. */
    public static String getRoutingName(String name)
    {
        if (name == null)
            return null;
        int i = name.indexOf(ROUTING_DELIMITER);
        // A name that starts with the delimiter gives an empty routing name, which hasRoutingNode
        // still counts as present.
        return i < 0 ? null : name.substring(0, i);
    }

    /** The name without its routing node. */
    public static String getDestinationName(String name)
    {
        if (name == null)
            return null;
        int i = name.indexOf(ROUTING_DELIMITER);
        // Only the first delimiter splits: "a::b::c" gives "b::c", which validateQueueName
        // rejects.
        return i < 0 ? name : name.substring(i + ROUTING_DELIMITER.length());
    }

    public static boolean hasRoutingNode(String name)
    {
        return getRoutingName(name) != null;
    }

    public static String getRoutingName(javax.jms.Destination dest) throws JMSException
    {
        // This client's destinations report their own routing. Any other destination is parsed
        // from its name.
        if (dest instanceof Destination)
            return ((Destination) dest).getRouting();
        return getRoutingName(nameOf(dest));
    }

    public static String getDestinationName(javax.jms.Destination dest) throws JMSException
    {
        return getDestinationName(nameOf(dest));
    }

    private static String nameOf(javax.jms.Destination dest) throws JMSException
    {
        if (dest instanceof javax.jms.Queue)
            return ((javax.jms.Queue) dest).getQueueName();
        if (dest instanceof javax.jms.Topic)
            return ((javax.jms.Topic) dest).getTopicName();
        // Neither a queue nor a topic gives null, which the string methods above pass through as
        // null.
        return null;
    }

    /** True when the name has a group prefix "[[" at or after position start. */
    public static boolean hasGroupPrefix(String name, int start)
    {
        // Only the opening "[[" is searched for, so a name without the closing part still counts.
        return name != null && name.indexOf(SubjectUtil.TOPIC_GROUP_OPEN_PREFIX, start) >= 0;
    }

    public static boolean isTemporaryQueue(String name)
    {
        // Matched by prefix, so any name under these system paths counts as temporary.
        return name != null && name.startsWith(TEMPORARY_QUEUE_PREFIX);
    }

    public static boolean isTemporaryTopic(String name)
    {
        return name != null && name.startsWith(TEMPORARY_TOPIC_PREFIX);
    }

    /** A null or blank group means no group. */
    public static void validateGroupPrefix(String group) throws InvalidDestinationException
    {
        if (group == null || group.trim().length() == 0)
            return;
        int rc = SubjectUtil.validateGroupPrefix(group);
        if (rc == SubjectUtil.TOPIC_GROUP_INVALID_ROUTING_COMBINATION)
            throw new InvalidDestinationException(prAccessor.getString("TOPIC_INVALID_GROUP_ROUTING_COMBINATION"));
        if (rc != 0)
            throw new InvalidDestinationException("Invalid group name: " + group);
    }

    /** A routing node is a non-empty name without '.', wildcards or ':'. */
    public static void validateRoutingName(String routing) throws InvalidDestinationException
    {
        if (routing == null)
            return;
        // Null means no routing node and passes, but a blank one is rejected. Example: "node.a"
        // and "n:1" fail.
        if (routing.trim().length() == 0 || containsAny(routing, ".*#:"))
            throw new InvalidDestinationException("Invalid routing node name: " + routing);
    }

    /** A queue name is non-empty and has no wildcards, no second routing part and no leading '$'. */
    public static void validateQueueName(String name) throws InvalidDestinationException
    {
        // Pass the name without its routing node. Example: "orders" passes, while "*", "a::b",
        // "$x" and "  " are rejected.
        if (name == null || name.trim().length() == 0 || containsAny(name, "*#")
            || name.indexOf(ROUTING_DELIMITER) >= 0 || name.startsWith("$"))
            throw new InvalidDestinationException("Invalid queue name: " + name);
    }

    /**
     * A topic name is non-empty, has no empty level ("a..b", except in the management framework's
     * own subjects, e.g. a fault tolerant container's "SonicMQ.mf..D.C.ping") and no second routing
     * part, and its group, when it has one, is valid. Wildcards are allowed (for subscriptions).
     */
    public static void validateTopicName(String name) throws InvalidDestinationException
    {
        if (name == null)
            throw new InvalidDestinationException("Invalid topic name: null");
        String topic = SubjectUtil.getSubjectTopic(name);
        // Example: "a.b" passes; ".a", "a." and "a..b" fail; "SonicMQ.mf..x" passes through the
        // management exception.
        if (topic.trim().length() == 0 || topic.startsWith(".") || topic.endsWith(".")
            || (topic.indexOf("..") >= 0 && !topic.startsWith("SonicMQ.mf.")) || topic.indexOf(ROUTING_DELIMITER) >= 0)
            throw new InvalidDestinationException("Invalid topic name: " + name);
        // The group is checked on the full name, not only on the topic part.
        int rc = SubjectUtil.validateGroupName(name);
        if (rc == SubjectUtil.TOPIC_GROUP_INVALID_ROUTING_COMBINATION)
            throw new InvalidDestinationException(prAccessor.getString("TOPIC_INVALID_GROUP_ROUTING_COMBINATION"));
        if (rc != 0)
            throw new InvalidDestinationException("Invalid topic name: " + name);
    }

    private static boolean containsAny(String s, String chars)
    {
        for (int i = 0; i < chars.length(); i++)
            if (s.indexOf(chars.charAt(i)) >= 0)
                return true;
        return false;
    }

    /** The queue or topic of a received subject, on the given routing node (may be null). */
    public static javax.jms.Destination createDestination(String routing, ISubject subject)
    {
        if (subject == null)
            return null;
        // Any subject that is not a queue becomes a Topic.
        if (subject.isQueue())
            return new Queue(routing, subject);
        return new Topic(routing, subject);
    }
}
