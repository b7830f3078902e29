package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.IMetricAnalyzer;
import com.bradetec.mf.common.metrics.manager.IStatistic;

/**
 * Analyzer that computes an average per update: the history total divided by the updates made
 * over the history (or, when update counts are not kept, by the number of refresh cycles);
 * without history, the current value divided by the updates since the last reset. 0 when there
 * was nothing to divide by.
 */
public class Average implements IMetricAnalyzer
{
    public long[] evaluateValue(IStatistic stat)
    {
        long[] value = new long[2];
        long total = 0;
        long count = 0;

        // Holding the statistic's lock keeps the history, counts and timestamp from one refresh.
        synchronized(stat)
        {
            long[] values = (stat instanceof IHistoricalStatistic) ? ((IHistoricalStatistic)stat).getLastValues() : null;
            if (values != null)
            {
                for (int i = 0; i < values.length; i++)
                {
                    total += values[i];
                }
                long[] counts = ((IHistoricalStatistic)stat).getLastUpdateCounts();
                // Without counts each cycle counts once: {10, 20, 30} gives 60 / 3 = 20; with
                // counts {2, 3, 1} it gives 60 / 6 = 10.
                if (counts == null)
                {
                    count = values.length;
                }
                else
                {
                    for (int i = 0; i < counts.length; i++)
                    {
                        count += counts[i];
                    }
                }
            }
            else if (!(stat instanceof IHistoricalStatistic))
            {
                total = stat.getCurrentValue();
                count = stat.getLastUpdateCount();
            }
            value[1] = stat.getCurrencyTimestamp();
        }

        // No history yet, or no updates, leaves 0 rather than dividing by zero.
        if (count > 0)
        {
            // Rounds half up: 7 / 2 gives 4.
            value[0] = Math.round((double)total / count);
        }

        return value;
    }

} // Average
