/*
 * Adds a source string to a metric snapshot and gives it its own tagged serialization. writeObject
 * writes a count and version, then four tagged fields: source, identity name components, value and
 * currency timestamp. readObject reads the tags in any order and assigns the inherited package
 * fields directly, rebuilding the identity through MetricsFactory. Triggered alerts and the
 * identity hash are not written.
 */
package com.bradetec.mf.common.metrics.impl;

import com.bradetec.mf.common.metrics.IHistoricalMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.MetricsFactory;

import java.io.Serializable;

/**
 * Implementation class for {@link com.bradetec.mf.common.metrics.IHistoricalMetric }.
 * The historical metric is a snapshot value of a metric together with its source.
 */
public final class HistoricalMetric extends Metric implements IHistoricalMetric, Serializable {

	private static final long serialVersionUID = -8018080999357982594L;

	static private final short m_serialVersion = 0;
	private String m_source;
	static private final short SOURCE_FIELD = 0;
	static private final short ID_FIELD = 1;
	static private final short VALUE_FIELD = 2;
	static private final short CURRENCY_FIELD = 3;

	
	public HistoricalMetric(String source, IMetricIdentity id, long value, long currencyTimestamp) {
		super(id, value, currencyTimestamp);

		m_source = source;
	}
	
	/**
	 * Leaves the source and all inherited fields at their defaults.
	 */
	HistoricalMetric() {
	}
	
	public String getSource() {
		return m_source;
	}
	
	
	private void writeObject(java.io.ObjectOutputStream stream) throws java.io.IOException {
		short fieldCount = 4;

		stream.writeShort(fieldCount);
		stream.writeShort(m_serialVersion);

		stream.writeShort(SOURCE_FIELD);
		stream.writeObject(m_source);

		stream.writeShort(ID_FIELD);
		// Only the name components are written, so readObject builds a new identity whose hash is
		// not restored from here.
		stream.writeObject(super.getMetricIdentity().getNameComponents());

		stream.writeShort(VALUE_FIELD);
		stream.writeLong(super.getValue());

		stream.writeShort(CURRENCY_FIELD);
		stream.writeLong(super.getCurrencyTimestamp());
	}
	
	/**
	 * Assigns the inherited m_id, m_value and m_currencyTimestamp in place rather than going
	 * through the constructor.
	 */
	private void readObject(java.io.ObjectInputStream stream) throws java.io.IOException, ClassNotFoundException {
		short numFields = stream.readShort();
		short serialVer = stream.readShort();

		for ( int i = 0; i < numFields;i++) {
			short field = stream.readShort();
			// Every version is read through the default branch.
			switch (serialVer) {
			default:
				if (field == SOURCE_FIELD) {
					m_source = (String)stream.readObject();
				} else if (field == ID_FIELD) 
		        {
					String[] nameComponents = (String[])stream.readObject();
	                m_id = MetricsFactory.createMetricIdentity(nameComponents);
				} else if (field == VALUE_FIELD) {
					m_value = stream.readLong();
				} else if (field == CURRENCY_FIELD) {
					m_currencyTimestamp = stream.readLong();
				} 
			}
		}
	}
}
