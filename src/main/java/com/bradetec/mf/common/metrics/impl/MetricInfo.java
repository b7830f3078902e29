package com.bradetec.mf.common.metrics.impl;

import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;

/**
 * Implementation class for {@link IMetricInfo}.
 */
public final class MetricInfo implements IMetricInfo
{
    /**
     * Fixed so serialized infos stay compatible while the field set stays unchanged.
     */
    private static final long serialVersionUID = -2519553870632318390L;

    private IMetricIdentity m_id;
    private short m_valueType;
    private String m_description;
    private String m_extendedDescription;
    private boolean m_isInstanceMetric;
    private boolean m_isDynamic;
    private boolean m_supportsHighThresholdAlerts;
    private boolean m_supportsLowThresholdAlerts;
    private String m_units;

    public MetricInfo(IMetricIdentity id, short valueType, String description, String extendedDescription,
                      boolean isInstanceMetric, boolean isDynamic,
                      boolean supportsHighThresholdAlerts, boolean supportsLowThresholdAlerts, String units)
    {
        // Only the identity is checked, since toString and callers read its name; a null
        // description or units is stored as given.
        if (id == null)
        {
            throw new IllegalArgumentException("Metric identity cannot be null");
        }
        m_id = id;
        // Not range checked: a value outside 0..13 is stored and returned unchanged.
        m_valueType = valueType;
        m_description = description;
        m_extendedDescription = extendedDescription;
        m_isInstanceMetric = isInstanceMetric;
        m_isDynamic = isDynamic;
        m_supportsHighThresholdAlerts = supportsHighThresholdAlerts;
        m_supportsLowThresholdAlerts = supportsLowThresholdAlerts;
        m_units = units;
    }

    public IMetricIdentity getMetricIdentity()
    {
        return m_id;
    }

    public short getValueType()
    {
        return m_valueType;
    }

    public String getDescription()
    {
        return m_description;
    }

    /**
     * Not part of IMetricInfo, so it is only reachable through a MetricInfo reference.
     */
    public String getExtendedDescription()
    {
        return m_extendedDescription;
    }

    public boolean isInstanceMetric()
    {
        return m_isInstanceMetric;
    }

    public boolean isDynamic()
    {
        return m_isDynamic;
    }

    public boolean supportsHighThresholdAlerts()
    {
        return m_supportsHighThresholdAlerts;
    }

    public boolean supportsLowThresholdAlerts()
    {
        return m_supportsLowThresholdAlerts;
    }

    public String getUnits()
    {
        return m_units;
    }

    /**
     * Hidden metrics are kept out of the lists given to management clients. The factory makes no
     * hidden metric infos, so every info it makes is visible.
     */
    public boolean isHidden()
    {
        return false;
    }

    public String toString()
    {
        // Relies on m_id being non-null, which the constructor ensures; both descriptions are left
        // out.
        return m_id.getName() + " [valueType=" + m_valueType + ", instance=" + m_isInstanceMetric
            + ", dynamic=" + m_isDynamic + ", units=" + m_units + ']';
    }
}
