package progress.message.broker.stats;

/**
 * DOC
 */
public interface ICounterProvider
{
    public long getCurrentValue();
}
