package progress.message.broker.stats;

/**
 * Gives the current value of a counter statistic.
 */
public interface ICounterProvider
{
    /**
     * The counter's value at the moment of the call.
     */
    public long getCurrentValue();
}
