package progress.message.broker;

/**
 * Watches whether a durable subscriber is active in each interval.
 */
public interface IActivityMonitorHandle extends IIntervalCheck
{
    public boolean isActivityMonitoringEnabled();
    public void startActivityMonitoring();
    public void stopActivityMonitoring();
    /**
     * Marks activity within the current interval. It is weighed at onEndInterval.
     */
    public void setActive();
}
