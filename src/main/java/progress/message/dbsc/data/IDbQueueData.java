package progress.message.dbsc.data;

/**
 * A queue stored in the broker database.
 */
public interface IDbQueueData extends IDbData
{
    /**
     * The embedded store's Queues set is keyed on getQueueName().
     */
    public String getQueueName();
}
