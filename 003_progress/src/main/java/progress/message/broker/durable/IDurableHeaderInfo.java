package progress.message.broker.durable;

/**
 * Header information of a durable subscriber's message, such as the broker it originated on.
 */
public interface IDurableHeaderInfo
{
    public String getOriginationBroker();
}
