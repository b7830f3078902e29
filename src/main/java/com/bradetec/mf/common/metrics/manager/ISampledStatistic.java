package com.bradetec.mf.common.metrics.manager;

/**
 * A statistic whose values are pulled from providers at each refresh cycle.
 */
public interface ISampledStatistic extends IStatistic
{
    /**
     * The providers asked for values at each refresh cycle.
     */
    public IStatisticProvider[] getStatisticProviders();
}
