package com.bradetec.mf.common.metrics;

/**
 * A metric aggregated over several sources: one value per source.
 */
public interface IAggregateMetric
{
    public IMetricIdentity getMetricIdentity();

    /**
     * The value at index i belongs to the source at index i of getSources.
     */
    public long[] getValues();

    public String[] getSources();

    public long getCurrencyTimestamp();
}
