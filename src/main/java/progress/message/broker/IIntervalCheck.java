package progress.message.broker;

/**
 * Polled by the interval polling thread at the end of each interval.
 */
public interface IIntervalCheck
{
    /**
     * Called by the interval polling thread at the end of each interval.
     */
    public void onEndInterval();
}
