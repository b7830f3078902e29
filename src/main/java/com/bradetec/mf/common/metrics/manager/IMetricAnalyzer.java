package com.bradetec.mf.common.metrics.manager;

/**
 * Derives a metric's value from its statistic.
 */
public interface IMetricAnalyzer
{
    /** [0] is the value and [1] the time it is current at. */
    public long[] evaluateValue(IStatistic stat);
}
