/*
 * Tracks one threshold on one metric and decides, value by value, whether the alert fires. check()
 * records each value. When the value is back on the safe side it clears the exceeded flag, first
 * alert time and repeat flag. Otherwise it marks the alert exceeded and stamps the first alert
 * time, and it fires again while exceeded only when the caller asks for a repeat.
 * setThresholdValue re-tests the last checked value against a new threshold. Serialization stores
 * only the identity's name components, the threshold and the direction, so runtime state is never
 * carried across.
 */
package com.bradetec.mf.common.metrics.impl;

import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.MetricsFactory;

import java.io.Serializable;
import java.util.GregorianCalendar;

/**
 * Implementation class for {@link IAlert}.
 */
public class Alert implements IAlert, Serializable {
		
	private IMetricIdentity m_metricId;
	private long m_threshold = 0;
	/**
	 * True means a high threshold, where values above it exceed. False means a low threshold,
	 * where values below it exceed.
	 */
	private boolean m_hiLo = true;
	
    /**
     * A value of -1 means no value has been checked yet, so setThresholdValue skips re-testing. A
     * negative value passed to check() has the same effect.
     */
    private long m_lastValue = -1;
	private GregorianCalendar m_initialAlertTime = null;
	private boolean m_isRepeat = false;
	private boolean m_isExceeded = false;

	private static final long serialVersionUID = 1589193560369980527L;

	/**
	 * The version is written after the field count. The three tags mark each field in the stream,
	 * so readObject can take the fields in any order.
	 */
	static private final short m_serialVersion = 0;
	static private final short ID_NAME_FIELD = 0;
	static private final short THRESHOLD_FIELD = 1;
    static private final short IS_HIGH_THRESHOLD_FIELD = 2;
    
	public Alert() {
	}
	
	public Alert(IMetricIdentity metricId, boolean hiLo, long threshold) {
		m_metricId = metricId;
		m_threshold = threshold;
		m_hiLo = hiLo;
	}

	public IMetricIdentity getMetricIdentity() {
		return m_metricId;
	}
	
	public boolean isHighThreshold() {
		return m_hiLo;
	}
	
	public long getThresholdValue() {
		return m_threshold;
	}
	
	public boolean isExceeded() {
		return m_isExceeded;
	}
	
	public GregorianCalendar getInitialAlertTime() {
		return m_initialAlertTime;
	}
	
	public boolean isRepeat() {
		return m_isRepeat;
	}
	
	/**
	 * Returns true only when the new threshold puts the last checked value past it, and it never
	 * clears the flag. Example: with a high threshold and a last value of 80, a new threshold of
	 * 70 sets the flag and returns true. A new threshold of 90 returns false and leaves the flag
	 * as it was.
	 */
	public boolean setThresholdValue(long newThreshold) {
		boolean ret = false;
		m_threshold = newThreshold;
		// Only reports exceeded when a value has already been checked (m_lastValue starts at -1).
		// The comparisons are strict, as in check(): a high threshold lowered below the last
		// value, or a low threshold raised above it, sets the flag.
		if (m_lastValue >= 0 && ((m_hiLo && newThreshold < m_lastValue) || 
									(!m_hiLo && newThreshold > m_lastValue))) 
		{
			m_isExceeded = true;
			ret = true;
		}

		return ret;
	}
	
	/**
	 * Returns true when the alert fires. Example with a high threshold of 100: check(150,false)
	 * returns true and stamps the time. check(160,false) then returns false because the alert is
	 * already exceeded. check(160,true) returns true and sets isRepeat. check(100,false) returns
	 * false and resets everything, since a value equal to the threshold does not exceed it.
	 */
	public boolean check(long value, boolean repeat) {
			
        m_lastValue = value;
        
		if (m_hiLo) {
			if (value <= m_threshold) {
				m_isExceeded = false;
				m_initialAlertTime = null;
				m_isRepeat = false;
				return false;
			}
			// While the alert stays exceeded, it fires again only when the caller asks for a
			// repeat.
			if (m_isExceeded && !repeat) {
				return false;
			}
		} else {
			if (value >= m_threshold) {
				m_isExceeded = false;
				m_initialAlertTime = null;
				m_isRepeat = false;
				return false;
			}
			if (m_isExceeded && !repeat) {
				return false;
			}
		}
		
		m_isExceeded = true;
		// The first firing stamps the current time. Later firings within the same exceeded spell
		// only mark the alert as a repeat.
		if (m_initialAlertTime == null) {
			m_initialAlertTime = new GregorianCalendar();
		} else {
			m_isRepeat = true;
		}
		return true;

	}

	/**
	 * The identity is matched through the identity's own isInstanceOf, so the parent may name a
	 * prefix or a wildcard pattern. Direction and threshold must still be equal.
	 */
	public boolean isInstanceOf(IAlert parent) {
        if (!(parent instanceof IAlert))
            return false;

		if(!this.getMetricIdentity().isInstanceOf(parent.getMetricIdentity()) ||
				this.isHighThreshold() != parent.isHighThreshold() || 
				this.getThresholdValue() != parent.getThresholdValue())
			return false;		

		return true;
	}

	/**
	 * Equality ignores runtime state (last value, exceeded, times), so two alerts on the same
	 * metric and threshold are equal whatever they have seen. The matching hashCode uses the
	 * direction and threshold.
	 */
	public boolean equals(Object obj) {
        if (!(obj instanceof IAlert))
            return false;

        IAlert other = (IAlert)obj;
		
		if(!this.getMetricIdentity().equals(other.getMetricIdentity()) ||
				this.isHighThreshold() != other.isHighThreshold() || 
				this.getThresholdValue() != other.getThresholdValue())
			return false;		

		return true;
	}

	public int hashCode() {
		// Folds the 64-bit threshold into an int. A low threshold is bit-complemented, so a
		// threshold of 5 hashes to 5 when high and to -6 when low.
		int h = (int)(m_threshold ^ (m_threshold >>> 32));
		return m_hiLo ? h : ~h;
	}

	public String toString() {
		return "[" + m_metricId.getName() + "]" + "hiLo" + '=' + m_hiLo + ',' +
				"threshold" + '=' + m_threshold;
	}

	/**
	 * Writes the field count and version, then a tag and a value for each field. The last value,
	 * exceeded flag and alert times are not written.
	 */
	private void writeObject(java.io.ObjectOutputStream stream) throws java.io.IOException {
		short fieldCount = 3;

		stream.writeShort(fieldCount);
		stream.writeShort(m_serialVersion);

		stream.writeShort(ID_NAME_FIELD);
		stream.writeObject(m_metricId.getNameComponents());

		stream.writeShort(THRESHOLD_FIELD);
		stream.writeLong(m_threshold);

        stream.writeShort(IS_HIGH_THRESHOLD_FIELD);
        stream.writeBoolean(m_hiLo);

	}
	
	private void readObject(java.io.ObjectInputStream stream) throws java.io.IOException, ClassNotFoundException {
		short numFields = stream.readShort();
		short serialVer = stream.readShort();
		// Field initializers do not run on deserialization, so without this line the last value
		// would read 0 and setThresholdValue would test against it.
		m_lastValue = -1;

		for ( int i = 0; i < numFields;i++) {
			short field = stream.readShort();
			// Every version is read through the default branch.
			switch (serialVer) {
			default:
				if (field == ID_NAME_FIELD) 
		        {
					String[] nameComponents = (String[])stream.readObject();
					m_metricId = MetricsFactory.createMetricIdentity(nameComponents);
				} else if (field == THRESHOLD_FIELD) {
					m_threshold = stream.readLong();
				} else if (field == IS_HIGH_THRESHOLD_FIELD) {
                    m_hiLo = stream.readBoolean();
                }
			}
		}
	}
}
