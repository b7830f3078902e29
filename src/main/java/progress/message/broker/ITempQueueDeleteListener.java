package progress.message.broker;

/**
 * Is told when a temporary queue of this broker is deleted (a routing node drops what it kept for
 * it).
 */
public interface ITempQueueDeleteListener
{
    /**
     * Only the name is passed, since the queue itself is already deleted.
     */
    public void queueDeleted(String queueName);
}
