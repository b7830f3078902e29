package com.bradetec.mf.common.metrics;

/**
 * A stored metric value together with the component it came from.
 */
public interface IHistoricalMetric extends IMetric
{
    /**
     * Kept with the value because stored values from many components are mixed.
     */
    public String getSource();
}
