package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.IMetricAnalyzer;
import com.bradetec.mf.common.metrics.manager.IStatistic;

/**
 * Analyzer that returns the lowest value of the history of a historical statistic, or the
 * current value when there is no history yet or the statistic keeps none.
 */
public class Minimum implements IMetricAnalyzer
{
    public long[] evaluateValue(IStatistic stat)
    {
        long[] value = new long[2];

        synchronized(stat)
        {
            long[] values = (stat instanceof IHistoricalStatistic) ? ((IHistoricalStatistic)stat).getLastValues() : null;
            // Falls back to the current value when no history is returned, whether the statistic
            // keeps none or has none yet.
            if (values != null)
            {
                value[0] = values[0];
                for (int i = 1; i < values.length; i++)
                {
                    // On ties the earlier entry is kept; only the value is reported.
                    if (values[i] < value[0]) value[0] = values[i];
                }
            }
            else
            {
                value[0] = stat.getCurrentValue();
            }
            value[1] = stat.getCurrencyTimestamp();
        }

        return value;
    }

} // Minimum
