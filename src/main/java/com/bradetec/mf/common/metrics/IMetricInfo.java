package com.bradetec.mf.common.metrics;

import java.io.Serializable;

/**
 * The static description of a metric a component offers.
 */
public interface IMetricInfo extends Serializable
{
    public IMetricIdentity getMetricIdentity();

    /**
     * The analysis applied to the metric's statistic: 0 value, 1 count, 2 total, 3 minimum,
     * 4 maximum, 5 average, 6..13 rate and peak rate per 100 ms, second, minute and hour.
     */
    public short getValueType();

    /**
     * The short text; MetricInfo keeps a separate extended description beside it.
     */
    public String getDescription();

    /** True when the metric is a node whose instances are named at runtime. */
    public boolean isInstanceMetric();

    /** True when the metric is only collected once enabled. */
    public boolean isDynamic();

    public boolean supportsHighThresholdAlerts();

    public boolean supportsLowThresholdAlerts();

    /**
     * Free text such as a unit name; nothing checks or converts it.
     */
    public String getUnits();
}
