package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IMetricAnalyzer;
import com.bradetec.mf.common.metrics.manager.ISampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatistic;

/**
 * Analyzer that returns the value of the statistic: for a sampled statistic the value sampled at
 * the last refresh, otherwise the current value.
 */
public class Value implements IMetricAnalyzer
{
    public long[] evaluateValue(IStatistic stat)
    {
        long[] value = new long[2];

        synchronized(stat)
        {
            // The providers of a sampled statistic set its value at refresh, so the last refreshed
            // value is read, not a partly updated current one.
            value[0] = (stat instanceof ISampledStatistic) ? stat.getLastValue() : stat.getCurrentValue();
            value[1] = stat.getCurrencyTimestamp();
        }

        return value;
    }

} // Value
