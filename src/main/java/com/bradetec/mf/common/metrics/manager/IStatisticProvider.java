package com.bradetec.mf.common.metrics.manager;

/**
 * Supplies the values of a sampled statistic.
 */
public interface IStatisticProvider
{
    /** Called at each refresh cycle, before the statistic is refreshed. */
    public void updateStatistic(ISampledStatistic statistic);

    /** Called after the statistic is reset. */
    public void resetStatistic(ISampledStatistic statistic);
}
