package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.IMetricAnalyzer;
import com.bradetec.mf.common.metrics.manager.IStatistic;

/**
 * Rate analyzer - computes the average rate of change of a metric over the
 * last collection interval, or since the last reset.
 *  
 */
public class Rate extends AbstractTimeBasedAnalyzer implements IMetricAnalyzer
{
    protected long m_factor;

    boolean      DEBUG = false;

    /**
     * @param factor is the duration in milliseconds (1) or in seconds (1000) 
     */
    public Rate(MetricsManager metricsManager, long factor)
    {
        super(metricsManager);

        if (factor < 1) throw new IllegalArgumentException("Factor cannot be less than 1");

        m_factor = factor;
    }
    
    /**
     * @see com.bradetec.mf.common.metrics.manager.IMetricAnalyzer#evaluateValue(com.bradetec.mf.common.metrics.manager.IStatistic)
     */
    public long[] evaluateValue(IStatistic stat)
    {
        long elapsedTime = 0;
        long[] value = new long[2];
        long lastValue = 0;
        
        if (stat instanceof IHistoricalStatistic)
        {
            long[] values = null;

            //
            // Refresh cycles for stat and elapsed time interval should be 
            // synchronized otherwise, incorrect arrays will be returned
            // and the elapsed time will be wrong.
            //
            synchronized(m_metricsManager)
            {
                synchronized(stat)
                {
                    // get the last values 
                    values = ((IHistoricalStatistic)stat).getLastValues();

                    // look up timestamp - for historical statistic, this is at
                    // the end of the last refresh cycle
                    value[1] = stat.getCurrencyTimestamp();
                }

                if (values != null)
                {
                    // the number of elements is also the number of update cycles
                    // that were accumulated.
                    elapsedTime = m_metricsManager.getElapsedCollectionTime( values.length );
                }
                 
                if (DEBUG)
                {
                    System.out.println("Computing " + this + " for historical statistic " + stat);
                    ((HistoricalStatistic)stat).printValues();
                    System.out.println ("Elapsed Time:" );
                    m_metricsManager.m_elapsedCollectionTimeStatistic.printValues();
                }
            }
            

            if (values != null) 
            {
                for (int i = 0; i < values.length; i++)
                {
                    // The values are summed over the whole history, giving the total change across
                    // the collection interval.
                    lastValue += values[i];
                }
            }
        }
        else
        {
            synchronized(m_metricsManager)
            {
                synchronized(stat)
                {
                    // use the aggregated current value
                    lastValue = stat.getCurrentValue();
                
                    // look up timestamp - for non-historical statistic, this is 
                    // the current timestamp
                    value[1] = stat.getCurrencyTimestamp();

                    // Non-sampled statistics return the current time as their timestamp, so this
                    // is the time since the last reset.
                    elapsedTime = value[1] - ((Statistic)stat).m_resetTimestamp;
                }
            }
        }
        
        // If no time has elapsed, or there is no history yet, value[0] stays 0 instead of dividing
        // by zero.
        if (elapsedTime > 0)
        {
            // scale to an integral factor
            value[0] = Math.round((double)lastValue * m_factor / elapsedTime);
        }

        if (DEBUG)
        {
            System.out.println(this + " for " + stat + " last value = " + lastValue
                + " elapsed = " + elapsedTime
                + " value = " + value[0]);
        }
        
        return value;
    }

    public String toString() 
    { 
        return "Rate *" + m_factor; 
    }
    
} // Rate
