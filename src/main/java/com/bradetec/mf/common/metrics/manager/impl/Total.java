package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.IMetricAnalyzer;
import com.bradetec.mf.common.metrics.manager.IStatistic;

/**
 * Analyzer that computes a total: over the history of a historical statistic (0 until a refresh
 * cycle completed), else the current value accumulated since the last reset.
 */
public class Total implements IMetricAnalyzer
{
    public long[] evaluateValue(IStatistic stat)
    {
        long[] value = new long[2];

        synchronized(stat)
        {
            // A historical statistic is summed from its history only; with none yet the total
            // stays 0, not the current value.
            if (stat instanceof IHistoricalStatistic)
            {
                long[] values = ((IHistoricalStatistic)stat).getLastValues();
                if (values != null)
                {
                    for (int i = 0; i < values.length; i++)
                    {
                        value[0] += values[i];
                    }
                }
            }
            else
            {
                // A non-historical statistic reports what has accumulated since the last reset.
                value[0] = stat.getCurrentValue();
            }
            value[1] = stat.getCurrencyTimestamp();
        }

        return value;
    }

} // Total
