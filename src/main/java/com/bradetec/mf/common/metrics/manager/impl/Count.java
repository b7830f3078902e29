package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IMetricAnalyzer;
import com.bradetec.mf.common.metrics.manager.IStatistic;

/**
 * Analyzer that computes an accumulative count.
 * The last update count of the statistic is returned.
 */
public class Count implements IMetricAnalyzer
{
    /**
     * Return value
     * @see com.bradetec.mf.common.metrics.manager.IMetricAnalyzer#evaluateValue(com.bradetec.mf.common.metrics.manager.IStatistic)
     */
    public long [] evaluateValue(IStatistic stat)
    {        
        // Slot 0 holds the update count and slot 1 holds the time it was read, the same two-slot
        // shape the rate analyzers return.
        long[] value = new long[2];

        // Use the update count
        synchronized(stat)
        {
            // The count and the timestamp are read under the statistic's lock, so the pair matches
            // a single moment of that statistic's state.
            value[0] = stat.getLastUpdateCount();
            // look up timestamp
            value[1] = System.currentTimeMillis();
        }
        
        return value;
    }  
    
} // Count
