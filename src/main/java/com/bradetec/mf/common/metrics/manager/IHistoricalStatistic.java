package com.bradetec.mf.common.metrics.manager;

/**
 * A statistic that keeps the values of the last refresh cycles of a collection interval.
 */
public interface IHistoricalStatistic extends IStatistic
{
    /** The values of the completed refresh cycles, newest first; null before the first one. */
    public long[] getLastValues();

    /** The update counts of the same cycles, or null when they are not kept. */
    public long[] getLastUpdateCounts();

    /** The number of refresh cycles kept (more than 1); clears the history. */
    public void setNumValues(int numValues);
}
