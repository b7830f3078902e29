package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.IMetricAnalyzer;
import com.bradetec.mf.common.metrics.manager.IStatistic;

/**
 * Historical rate analyzer - computes the maximum rate of change of a metric over the last 
 * collection interval.  The rate is the peak value agains the elapsed time for the 
 * corresponding value.
 *  
 */
public class PeakRate extends AbstractTimeBasedAnalyzer implements IMetricAnalyzer
{
    protected long m_factor;

    /**
     * @param factor is the duration in milliseconds (1) or in seconds (1000), etc 
     */
    public PeakRate(MetricsManager metricsManager, long factor)
    {
        super(metricsManager);

        // A factor below 1 is rejected. Rates are scaled as value*factor/ms, so factor 1000 gives
        // per-second rates.
        if (factor < 1) throw new IllegalArgumentException("Factor cannot be less than 1");

        m_factor = factor;
    }
    
    /**
     * @see com.bradetec.mf.common.metrics.manager.IMetricAnalyzer#evaluateValue(com.bradetec.mf.common.metrics.manager.IStatistic)
     */
    public long[] evaluateValue(IStatistic stat)
    {        
        long[] value = new long[2];
        value[0] = 0;   // peak rate
        value[1] = stat.getCurrencyTimestamp();

        if (stat instanceof IHistoricalStatistic)
        {
            //
            // Refresh cycles for stat and time interval should be synchronized
            // othwerwise, incorrect arrays will be returned.
            //
            long[] values;
            long[] timeValues;
            // The manager's lock is held across both reads so that the statistic history and the
            // elapsed-time history come from the same refresh cycle and their entries line up by
            // index.
            synchronized(m_metricsManager)
            {
                synchronized(stat)
                {
                    values = ((IHistoricalStatistic)stat).getLastValues();
                }

                timeValues = m_metricsManager.m_elapsedCollectionTimeStatistic.getLastValues();
            }
            
            if (values != null)
            {
                // compute the max overall rate from the history of the statistic
                int len = values.length;

                // shouldn't be necessary to protect against arrays of different size,
                // but it would produce an exception - so check anyway.
                if (timeValues.length < len) len = timeValues.length;

                for (int i = 0; i < len; i++)
                {
                    long intervalRate = 0;
                    long intervalTime = timeValues[i];
                    if (intervalTime > 0)
                    {
                        // Each slot gives its own rate. For example, 500 over 2000 ms with factor
                        // 1000 is round(250.0) = 250. Slots with zero elapsed time count as 0.
                        intervalRate = Math.round((double)values[i] * m_factor / intervalTime);
                    }

                    // Rates start from 0, so negative interval values never become the peak.
                    if (intervalRate > value[0]) value[0] = intervalRate;
                }
            }
        }
        else
        {
            // only a single rate since the last reset can be computed.
            long elapsedTime;
            synchronized(m_metricsManager)
            {
                // to obtain the most accurate elapsed time value, the lock on 
                // the stat is required.
                synchronized(stat)
                {
                    value[0] = stat.getCurrentValue();
                    // Elapsed time is measured from the last reset up to now, and is read under
                    // the statistic's lock so it matches the value read alongside it.
                    elapsedTime = System.currentTimeMillis() - ((Statistic)stat).m_resetTimestamp;
                }
            }

            if (elapsedTime > 0)
            {
                // scale the rate by the factor
                value[0] = Math.round((double)value[0] * m_factor / elapsedTime);
            }
        }

        return value;
    }

} // PeakRate
