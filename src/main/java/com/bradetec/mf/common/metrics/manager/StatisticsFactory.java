package com.bradetec.mf.common.metrics.manager;

import com.bradetec.mf.common.metrics.manager.impl.HistoricalSampledStatistic;
import com.bradetec.mf.common.metrics.manager.impl.HistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.impl.SampledStatistic;
import com.bradetec.mf.common.metrics.manager.impl.Statistic;

/**
 * Creates statistics.
 */
public final class StatisticsFactory
{
    /**
     * Only static factory methods; no instances.
     */
    private StatisticsFactory()
    {
    }

    /**
     * @param updateMode   0 last value, 1 value change, 2 accumulate, 3 max, 4 min
     * @param intervalMode true when the statistic reports the change over each refresh cycle
     * @param providers    the providers of a sampled statistic, or null
     * @param historyMode  0 no history, 1 history of values, 2 history of values and update counts
     */
    public static IStatistic createStatistic(short updateMode,
                                             boolean intervalMode,
                                             IStatisticProvider[] providers,
                                             short historyMode)
    {
        // Ranges match the mode lists in the parameter docs, so out-of-range values fail here
        // rather than inside a statistic.
        if (updateMode < 0 || updateMode > 4)
        {
            throw new IllegalArgumentException("Invalid update mode: " + updateMode);
        }
        if (historyMode < 0 || historyMode > 2)
        {
            throw new IllegalArgumentException("Invalid history mode: " + historyMode);
        }
        // Only a null providers array gives an unsampled statistic; an empty array still makes a
        // sampled one.
        if (historyMode == 0)
        {
            return providers == null ? new Statistic(updateMode, intervalMode)
                                     : (IStatistic) new SampledStatistic(updateMode, intervalMode, providers);
        }
        // History mode 2 also keeps the update count of each refresh cycle, which Average divides
        // by.
        boolean saveUpdateCounts = historyMode == 2;
        return providers == null ? new HistoricalStatistic(updateMode, intervalMode, saveUpdateCounts)
                                 : (IStatistic) new HistoricalSampledStatistic(updateMode, intervalMode, saveUpdateCounts, providers);
    }
}
