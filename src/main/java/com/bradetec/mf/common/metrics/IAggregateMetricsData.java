package com.bradetec.mf.common.metrics;

/**
 * A set of aggregated metric values.
 */
public interface IAggregateMetricsData
{
    public IAggregateMetric[] getAggregateMetrics();

    /**
     * The time at which the whole set of values is current.
     */
    public long getCurrencyTimestamp();
}
