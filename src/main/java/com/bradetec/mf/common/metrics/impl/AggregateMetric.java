package com.bradetec.mf.common.metrics.impl;

import com.bradetec.mf.common.metrics.IAggregateMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;

/**
 * Implementation class for {@link IAggregateMetric}: one value per source.
 */
public final class AggregateMetric implements IAggregateMetric
{
    private String[] m_sources;
    private IMetricIdentity m_id;
    private long[] m_values;
    private long m_currencyTimestamp;

    public AggregateMetric(String[] sources, IMetricIdentity id, long[] values, long currencyTimestamp)
    {
        // The caller's arrays are stored without copying, so later changes to them show through
        // getSources and getValues.
        m_sources = sources;
        m_id = id;
        m_values = values;
        m_currencyTimestamp = currencyTimestamp;
    }

    public IMetricIdentity getMetricIdentity()
    {
        return m_id;
    }

    public long[] getValues()
    {
        // Returns the stored array itself; writing into it changes this metric for every holder.
        return m_values;
    }

    public String[] getSources()
    {
        return m_sources;
    }

    public long getCurrencyTimestamp()
    {
        return m_currencyTimestamp;
    }
}
