package com.bradetec.mf.common.metrics;

/**
 * A snapshot of metric values.
 */
public interface IMetricsData
{
    /**
     * Each metric carries its own timestamp beside the set's one.
     */
    public IMetric[] getMetrics();

    public long getCurrencyTimestamp();
}
