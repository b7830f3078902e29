package progress.message.jclient;

import javax.jms.JMSException;

/**
 * Creates this client's destinations, and converts any JMS destination (an administered
 * jclient.Queue or jclient.Topic, or another provider's Queue or Topic) into one the client can
 * send to, by its name.
 */
public final class DestinationFactory
{
    private DestinationFactory()
    {
    }

    public static javax.jms.Topic createTopic(String name) throws JMSException
    {
        // This builds the client's implementation object directly, not the administered
        // jclient.Topic.
        return new progress.message.jimpl.Topic(name);
    }

    public static javax.jms.Queue createQueue(String name) throws JMSException
    {
        // This builds the client's implementation object directly, not the administered
        // jclient.Queue.
        return new progress.message.jimpl.Queue(name);
    }

    public static MultiTopic createMultiTopic()
    {
        return new progress.message.jimpl.MultiTopic();
    }

    /**
     * The client's own form of a destination: a client destination is returned as it is, another
     * is rebuilt from its queue or topic name. Null stays null.
     */
    public static javax.jms.Destination createSonicDestination(javax.jms.Destination dest) throws JMSException
    {
        // This test comes first so that client destinations are returned unchanged and never
        // rebuilt.
        if (dest == null || dest instanceof progress.message.jimpl.Destination)
            return dest;
        // An administered Topic without an implementation falls through and is rebuilt from its
        // name below.
        if (dest instanceof Topic && ((Topic) dest).m_topic != null)
            return ((Topic) dest).m_topic;
        if (dest instanceof Queue && ((Queue) dest).m_queue != null)
            return ((Queue) dest).m_queue;
        // This also covers another provider's queues, and a jclient.Queue whose m_queue is null.
        if (dest instanceof javax.jms.Queue)
            return new progress.message.jimpl.Queue(((javax.jms.Queue) dest).getQueueName());
        if (dest instanceof javax.jms.Topic)
            return new progress.message.jimpl.Topic(((javax.jms.Topic) dest).getTopicName());
        // A Destination that is neither a Queue nor a Topic is refused.
        throw new javax.jms.InvalidDestinationException("Unknown destination type: " + dest.getClass().getName());
    }
}
