package com.bradetec.mf.common.metrics;

/**
 * One metric value at a point in time, with the alerts it triggered (if asked for).
 */
public interface IMetric
{
    public IMetricIdentity getMetricIdentity();

    /**
     * The value as it stood at getCurrencyTimestamp, not at the time of this call.
     */
    public long getValue();

    /** Null when no alerts were attached. */
    public IAlert[] getTriggeredAlerts();

    public long getCurrencyTimestamp();
}
