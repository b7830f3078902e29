package progress.message.broker;

/**
 * Queue type constants
*/
public interface QueueTypeConstants
{    
    /**
     * The queue is created administratively (the default type).
     */
    int ADMINISTRATIVELY_CREATED_QUEUE_TYPE = 0;
     
    /**
     * The queue is application created, for example, it was specified in the
     * ReplyTo field of a message sent by a client which wanted the reply 
     * to be sent to the queue.
     */
    int TEMPORARY_QUEUE_TYPE = 1;

    /**
     * The queue is a temporary queue in a reliable queueset.
     */
    int PENDING_QUEUE_TYPE = 2;

    /**
     * An internal queue type for system created dead message queues.
     */
    int DEAD_MESSAGE_QUEUE_TYPE = 3;

    /**
     * An internal queue type for system created routing queues.
     */
    int ROUTING_QUEUE_TYPE = 4;

    /**
     * An internal queue type for system created HTTP/Direct queues.
     */
    int HTTP_DIRECT_TEMPORARY_QUEUE_TYPE = 5;
    
    /**
     * Names of the system-created queues that go with the dead message and routing queue types
     * above.
     */
    public static final String DEAD_MESSAGE_QUEUE_NAME = "SonicMQ.deadMessage";
    public static final String ROUTING_QUEUE_NAME = "SonicMQ.routingQueue";
}
