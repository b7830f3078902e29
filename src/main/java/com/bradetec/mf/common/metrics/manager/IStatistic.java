package com.bradetec.mf.common.metrics.manager;

/**
 * Collects the values a component reports for a metric and aggregates them per refresh cycle.
 * Update modes: 0 last value, 1 value change, 2 accumulate, 3 max, 4 min.
 */
public interface IStatistic
{
    /** The value aggregated from the updates since the last reset. */
    public long getCurrentValue();

    /** The value at the last refresh (in interval mode, its change over the last refresh cycle). */
    public long getLastValue();

    /** The number of updates since the last reset. */
    public long getLastUpdateCount();

    /** The time the value is current at. */
    public long getCurrencyTimestamp();

    /**
     * Applies one reported value according to the update mode; e.g. in mode 3 the larger of the
     * current value and this one is kept.
     */
    public void updateValue(long value);

    /** Ends a refresh cycle. */
    public void refresh();

    /**
     * Clears the aggregated value and update count; the providers of a sampled statistic are told
     * afterwards.
     */
    public void reset();

    /** The value the statistic starts from; only before its first use. */
    public void setInitialValue(long value);
}
