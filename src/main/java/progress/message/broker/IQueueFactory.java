package progress.message.broker;

/**
 * Makes the broker's queues.
 */
public interface IQueueFactory
{

}
