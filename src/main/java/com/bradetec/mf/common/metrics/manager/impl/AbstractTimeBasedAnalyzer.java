package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IMetricAnalyzer;

/**
 * Base of the analyzers that relate a statistic to the time its values were collected over; the
 * metrics manager keeps that time.
 */
public abstract class AbstractTimeBasedAnalyzer implements IMetricAnalyzer
{
    protected MetricsManager m_metricsManager;

    /**
     * Null is rejected here, so subclasses can use m_metricsManager without checking it.
     */
    protected AbstractTimeBasedAnalyzer(MetricsManager metricsManager)
    {
        if (metricsManager == null)
        {
            throw new IllegalArgumentException("Metrics manager cannot be null");
        }
        m_metricsManager = metricsManager;
    }

} // AbstractTimeBasedAnalyzer
