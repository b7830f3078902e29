package com.bradetec.mf.common.metrics;

/**
 * A set of stored metric values.
 */
public interface IHistoricalMetricsData
{
    /**
     * Values from several sources may be mixed; each carries its own source.
     */
    public IHistoricalMetric[] getHistoricalMetrics();
}
