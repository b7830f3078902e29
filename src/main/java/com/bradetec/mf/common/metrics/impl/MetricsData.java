/*
 * Wraps an array of one kind of metric (plain, historical or aggregate) together with a timestamp.
 * The kind is fixed at construction, and only the getter for that kind works, while the others
 * throw IllegalStateException. writeObject flattens each metric into tagged sub-fields: name
 * components, optional identity hash, value or values, currency timestamp, triggered alert
 * thresholds, and source or sources. readObject builds new objects through MetricsFactory from
 * those sub-fields rather than restoring the original instances.
 */
package com.bradetec.mf.common.metrics.impl;

import com.bradetec.mf.common.metrics.IAggregateMetric;
import com.bradetec.mf.common.metrics.IAggregateMetricsData;
import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IHistoricalMetric;
import com.bradetec.mf.common.metrics.IHistoricalMetricsData;
import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.metrics.MetricsFactory;

import java.io.Serializable;

/**
 * Implementation class for {@link IMetricsData}, {@link com.bradetec.mf.common.metrics.IHistoricalMetricsData} and
 * {@link com.bradetec.mf.common.metrics.IAggregateMetricsData}.
 */
public final class MetricsData implements IMetricsData, IHistoricalMetricsData, IAggregateMetricsData, Serializable {
	
	private static final long serialVersionUID = 3480759768086297444L;

	static private final short m_serialVersion = 0;
	
	private static final short NORMAL_TYPES = 0;
	private static final short HISTORICAL_TYPES = 1;
	private static final short AGGREGATE_TYPES = 2;
	
	/**
	 * The writer's test "m_metricTypes > 0" depends on the order normal 0, historical 1, aggregate
	 * 2.
	 */
	private short m_metricTypes = NORMAL_TYPES;
	private long m_timestamp;
	/**
	 * Declared as Object[] so one field can hold any kind. getMetrics casts it, so the runtime
	 * array type matters.
	 */
	private Object[] m_metrics;
	
	/**
	 * Tags 0 to 2 mark top-level fields, and tags 3 to 10 mark the sub-fields of each metric.
	 */
	static private final short TIMESTAMP_FIELD = 0;
	static private final short TYPES_FIELD = 1;
	static private final short METRIC_COUNT = 2;
	static private final short ID_NAME_FIELD = 3;
	static private final short ID_HASH_FIELD = 4;
	static private final short VALUE_FIELD = 5;
	static private final short CURRENCY_FIELD = 6;
	static private final short SOURCE_FIELD = 7;
	static private final short SOURCES_FIELD = 8;
	static private final short TRIGGERED_ALERTS_FIELD = 9;
	static private final short VALUES_FIELD = 10;	

	public MetricsData() {
	}

	/**
	 * constructor - regular metrics; the type is derived from the runtime array type
	 */
	public MetricsData(IMetric[] metrics, long currencyTimestamp) {

		if (metrics == null) {
			throw new IllegalArgumentException("Metrics array cannot be null.");
		}

		// instanceof on an array tests the array's runtime component type. A new
		// IHistoricalMetric[n] becomes historical, but an IMetric[] holding historical metrics
		// stays normal.
		if (metrics instanceof IHistoricalMetric[]) {
			m_metricTypes = HISTORICAL_TYPES;
		} else if (metrics instanceof IAggregateMetric[]) {
			m_metricTypes = AGGREGATE_TYPES;
		}
		
		m_timestamp = currencyTimestamp; 
		m_metrics = metrics;
	}

	/**
	 * constructor - aggregate metrics only
	 */
	public MetricsData(IAggregateMetric[] metrics, long currencyTimestamp) {

		if (metrics == null) {
			throw new IllegalArgumentException("Metrics array cannot be null.");
		}

		m_metricTypes = AGGREGATE_TYPES;
		m_timestamp = currencyTimestamp; 
		m_metrics = metrics;		
	}

	/* (non-Javadoc)
	 * @see com.bradetec.mf.common.metrics.IMetricsData#getCurrencyTimestamp()
	 */
	public long getCurrencyTimestamp() {
		// Historical data keeps no usable data-level timestamp. Each historical metric carries its
		// own.
		if (m_metricTypes == HISTORICAL_TYPES) {
			throw new IllegalStateException("Not supported for historic metrics.");
		}
		
		return m_timestamp;
	}
	
	/* (non-Javadoc)
	 * @see com.bradetec.mf.common.metrics.IMetricsData#getMetrics()
	 */
	public IMetric[] getMetrics() {

		if (m_metricTypes != NORMAL_TYPES) {
			throw new IllegalStateException("Not supported for other than normal metrics.");
		}
				
		// Returns the internal array itself, not a copy, unlike the other two getters.
		return (IMetric[])m_metrics;
	}
	
	/* (non-Javadoc)
	 * @see com.bradetec.mf.common.metrics.IHistoricalMetricsData#getHistoricalMetrics()
	 */
	public IHistoricalMetric[] getHistoricalMetrics() {

		if (m_metricTypes != HISTORICAL_TYPES) {
			throw new IllegalStateException("Not supported for non-historic metrics.");
		}

		// Copies into a freshly typed array, so callers never get or change m_metrics itself.
		IHistoricalMetric[] historicalMetrics = new IHistoricalMetric[m_metrics.length];
		System.arraycopy(m_metrics, 0, historicalMetrics, 0, m_metrics.length);
		
		return historicalMetrics;
	}
	
	/* (non-Javadoc)
	 * @see com.bradetec.mf.common.metrics.IAggregateMetricsData#getAggregateMetrics()
	 */
	public IAggregateMetric[] getAggregateMetrics() {

		if (m_metricTypes != AGGREGATE_TYPES) {
			throw new IllegalStateException("Not supported for non-aggregate metrics.");
		}

		IAggregateMetric[] aggregateMetrics = new IAggregateMetric[m_metrics.length];
		System.arraycopy(m_metrics, 0, aggregateMetrics, 0, m_metrics.length);
		
		return aggregateMetrics;
	}

	/**
	 * TYPES is written before METRIC_COUNT because readObject chooses the array class and the
	 * sub-field layout from the type when it reads the count.
	 */
	private void writeObject(java.io.ObjectOutputStream stream) throws java.io.IOException {
		short fieldCount = 3;

		stream.writeShort(fieldCount);
		stream.writeShort(m_serialVersion);

		stream.writeShort(TYPES_FIELD);
		stream.writeShort(m_metricTypes);
		
		stream.writeShort(TIMESTAMP_FIELD);
		stream.writeLong(m_timestamp);

		stream.writeShort(METRIC_COUNT);
		stream.writeInt(m_metrics.length);

		for (int i = 0; i < m_metrics.length; i++) {
			IMetricIdentity id = (m_metricTypes == AGGREGATE_TYPES) ?
					((IAggregateMetric)m_metrics[i]).getMetricIdentity() : ((IMetric)m_metrics[i]).getMetricIdentity();
			
			// The cast requires the identity to be a MetricIdentity. A hash of 0 means none is
			// set, and the hash field is then left out. Example: a historical metric with a hash
			// and triggered alerts counts 4 + 1 (source) + 1 (alerts) = 6 sub-fields. An aggregate
			// metric with hash 0 counts 3 + 1 (sources) = 4.
			long hash = ((MetricIdentity)id).getHash();
			short perMetricFieldCount =  (short) (hash == 0 ? 3 : 4);
			if (m_metricTypes > 0) {
				perMetricFieldCount++;
			}
			
			IAlert[] trigAlerts = null;
			if (m_metricTypes != AGGREGATE_TYPES) {
				trigAlerts = ((IMetric)m_metrics[i]).getTriggeredAlerts();
				if (trigAlerts != null) {
					perMetricFieldCount++;
				}
			}
			
			stream.writeShort(perMetricFieldCount);
			
			stream.writeShort(ID_NAME_FIELD);
			stream.writeObject(id.getNameComponents());
			if (hash != 0) {
				stream.writeShort(ID_HASH_FIELD);
				stream.writeLong(hash);								
			}
			
			if (m_metricTypes == AGGREGATE_TYPES) {
				stream.writeShort(VALUES_FIELD);
				long[] values = ((IAggregateMetric)m_metrics[i]).getValues();
				// The values length goes out as a short, and readObject reads it back as a short.
				stream.writeShort(values.length);
				for (int j = 0; j < values.length; j++) {
					stream.writeLong(values[j]);
				}
			} else {
				stream.writeShort(VALUE_FIELD);						
				stream.writeLong(((IMetric)m_metrics[i]).getValue());				
			}

			stream.writeShort(CURRENCY_FIELD);
			stream.writeLong((m_metricTypes == AGGREGATE_TYPES) ? ((IAggregateMetric)m_metrics[i]).getCurrencyTimestamp() : ((IMetric)m_metrics[i]).getCurrencyTimestamp());
			
			if (trigAlerts != null) {
				stream.writeShort(TRIGGERED_ALERTS_FIELD);
				stream.writeInt(trigAlerts.length);
				for (int a = 0; a < trigAlerts.length; a++) {
					// Only the threshold and direction of each alert are written. On read, the
					// alerts are rebuilt with the metric's own identity and have no runtime state.
					stream.writeLong(trigAlerts[a].getThresholdValue());
					stream.writeBoolean(trigAlerts[a].isHighThreshold());
				}
			}
			
			if (m_metricTypes == HISTORICAL_TYPES) {
				stream.writeShort(SOURCE_FIELD);
				// Written with writeUTF and read with readUTF, unlike the aggregate sources, which
				// go through writeObject.
				stream.writeUTF(((IHistoricalMetric)m_metrics[i]).getSource());
			}
			
			if (m_metricTypes == AGGREGATE_TYPES) {
				stream.writeShort(SOURCES_FIELD);
				stream.writeObject(((IAggregateMetric)m_metrics[i]).getSources());
			}
		}
	}

	private void readObject(java.io.ObjectInputStream stream) throws java.io.IOException, ClassNotFoundException {
		short numFields = stream.readShort();
		short serialVer = stream.readShort();

		for ( int i = 0; i < numFields;i++) {
			short field = stream.readShort();
			switch (serialVer) {
			default:
				// A plain if, not part of the else-if chain below. No tag matches both branches,
				// so the outcome is the same.
				if (field == TIMESTAMP_FIELD) {
					m_timestamp = stream.readLong();
				}
				if (field == TYPES_FIELD) {
					m_metricTypes = stream.readShort();
				} else if (field == METRIC_COUNT) 
		        {
					int count = stream.readInt();
					if (m_metricTypes == AGGREGATE_TYPES) {
					}
					// Historical entries also go into a Metric[] array, and getHistoricalMetrics
					// copies them into a typed array when asked.
					m_metrics = (m_metricTypes == AGGREGATE_TYPES) ? new AggregateMetric[count] : new Metric[count];
			        for (int j = 0; j < count; j++) 
			        {
			            String[] nameComponents = null;
			            // Stays 0 when the writer left the hash field out, which matches the
			            // writer's meaning of "not set".
			            long hash = 0;
			            long value = 0;
			            long[] values = null;
			            
			            long currencyTimestamp = 0;
			            long[] trigAlertsThresholds = null;
			            boolean[] trigAlertsHiLo = null;
			            String source = null;
			            String[] sources = null;

			            short numSubFields = stream.readShort();
						// Sub-fields are read by tag, in whatever order they arrive.
						for (int k = 0; k < numSubFields; k++) {
							field = stream.readShort();
							if (field == ID_NAME_FIELD ) {
					            nameComponents = (String[])stream.readObject();
							} else if (field == ID_HASH_FIELD ) {
					            hash = stream.readLong();								
							} else if (field == VALUE_FIELD ) {
					            value = stream.readLong();								
							} else if (field == VALUES_FIELD ) {
								values = new long[stream.readShort()];
								for (int l = 0; l < values.length; l++) {
									values[l] = stream.readLong();
								}								
							} else if (field == CURRENCY_FIELD ) 
					        {
					            currencyTimestamp = stream.readLong();
					        } else if (field == TRIGGERED_ALERTS_FIELD) {
								int numAlerts = stream.readInt();
								trigAlertsThresholds = new long[numAlerts];
								trigAlertsHiLo = new boolean[numAlerts];
					        	for (int a = 0; a < numAlerts; a++) {
					        		trigAlertsThresholds[a] = stream.readLong();
					        		trigAlertsHiLo[a] = stream.readBoolean();
					        	}				            	
				            } else if (field == SOURCE_FIELD) {
								source = stream.readUTF();								
							} else if (field == SOURCES_FIELD) {
								sources = (String[])stream.readObject();								
							}
						}
					            					            
			            // The factory's result is cast to MetricIdentity so that the hash can be
			            // put back on it.
			            IMetricIdentity id = MetricsFactory.createMetricIdentity(nameComponents);
			            ((MetricIdentity)id).setHash(hash);

			            if (m_metricTypes == AGGREGATE_TYPES) {
							m_metrics[j] = MetricsFactory.createMetric(sources,
									id, values, currencyTimestamp);
							
			            } else {
			            	m_metrics[j] = MetricsFactory.createMetric(id, value,
			    					currencyTimestamp);					
			            	
				            // Alert fields present in the stream rebuild the alerts against the
				            // identity just created.
				            if (trigAlertsThresholds != null) {
				            	IAlert[] trigAlerts = 
				            			new IAlert[trigAlertsThresholds.length];
				        		for (int a = 0; a < trigAlertsThresholds.length; a++) {
				        			trigAlerts[a] = MetricsFactory.createAlert(id, 
				        					trigAlertsHiLo[a], trigAlertsThresholds[a]);
				        		}				            	
				        		((Metric)m_metrics[j]).setTriggeredAlerts(trigAlerts);
				            }
				            
			            	// The plain metric built above, with any alerts attached, is passed to
			            	// the factory together with the source. The result replaces the array
			            	// entry.
			            	if (m_metricTypes == HISTORICAL_TYPES) {
			            		m_metrics[j] = MetricsFactory.createMetric(source, (IMetric)m_metrics[j]);
			            	}
			            }
			        }
				} 
			}
		}
	}
}
