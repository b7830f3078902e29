package progress.message.broker.durable;

/**
 * DOC
 */
public interface IDurableHeaderInfo
{
    public String getOriginationBroker();
}
