package com.bradetec.mf.common.metrics.impl;

import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;

/**
 * Base metrics class impl.
 * Holds basic information as value, plus attached alerts (if any).
 */
public class Metric implements IMetric{

	/**
	 * Fields are package-visible so subclasses can restore them during deserialization.
	 */
	IMetricIdentity m_id;
	long m_value;
	/**
	 * Null means no alerts were attached; callers must not assume an empty array.
	 */
	IAlert[] m_triggeredAlerts = null;
	long m_currencyTimestamp;
	
	Metric(){
	}
	
	public Metric(IMetricIdentity id, long value, long currencyTimestamp) {
		m_id = id;
		m_value = value;
		m_currencyTimestamp = currencyTimestamp;
	}
	
    /* (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.IMetric#getMetricIdentity()
     */
	public IMetricIdentity getMetricIdentity() {
		return m_id;
	}
	
    /* (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.IMetric#getValue()
     */
	public long getValue() {
		return m_value;
	}
	
    /* (non-Javadoc)
     * @see com.bradetec.mf.common.metrics.IMetric#getTriggeredAlerts()
     */
	public IAlert[] getTriggeredAlerts() {
		return m_triggeredAlerts;
	}
	public long getCurrencyTimestamp() {
		return m_currencyTimestamp;
	}

	
	/**
	 * Stores the caller's array as is, without copying.
	 */
	public void setTriggeredAlerts(IAlert[] alerts) {
		m_triggeredAlerts = alerts;
	}
}
