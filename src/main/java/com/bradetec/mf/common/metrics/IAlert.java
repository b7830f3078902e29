package com.bradetec.mf.common.metrics;

/**
 * A threshold on a metric: a high threshold is crossed by a value above it, a low threshold by a
 * value below it.
 */
public interface IAlert
{
    public IMetricIdentity getMetricIdentity();

    public boolean isHighThreshold();

    /**
     * The comparison is strict: a value equal to the threshold crosses neither kind.
     */
    public long getThresholdValue();
}
