package progress.message.broker.stats;

import progress.message.broker.StatsManager;

/**
 * Keeps a rolling window of per-interval data values. MIN, MAX, AVG and TOTAL are taken over that
 * window, not over the single latest value that the base class reports.
 */
public class IntervalStatsObj extends StatsObj {

    /**
     * a collector used to store the interval values of the collection window
     */
    protected LongDataCollector      data; 

    /**
     * Constructor
     */
    public IntervalStatsObj() {
    }

    /**
     * Constructor
     */
    public IntervalStatsObj(int id, ICounterProvider provider) {
        super(id,provider);
    }

    /**
     * Constructor
     */
    public IntervalStatsObj(int facilityId, ICounterProvider provider, String statOutputName, int statType) {
        this(facilityId, provider);
        outputStatistic(statOutputName,statType);
    }

    /**
     * Constructor
     */
    public IntervalStatsObj(int facilityId, ICounterProvider provider, int statOutputId, int statType) {
        this(facilityId, provider);
        outputStatistic(statOutputId,statType);
    }

    /**
     * Constructor
     */
    public IntervalStatsObj(String name) {
        super(name);
    }

    /**
     * Inform the StatsObj that the interval has ended.
     */
    public void intervalEnd() {
        // Do default behavior of StatsObj;
        super.intervalEnd();

        // Record the data value
        synchronized( this ) {
            // The base class must run first, because it computes the value that gets pushed into
            // the window here.
            data.setNextDataValue(getLastDataValue());
        }
    }


    @Override
    public synchronized void init() {
        super.init();
        if (data == null) {
            // run-time instantiation of the LongDataCollector
            data = new LongDataCollector();
            // The window length is the number of refresh intervals per collection interval. For
            // example, a collection interval of 60000 with a refresh interval of 5000 gives 12
            // slots.
            data.setNumDataValues((int)(StatsManager.STATS_COLLECTION_INTERVAL / 
                                        StatsManager.STATS_REFRESH_INTERVAL));
        }
    }


    /**
     * Reset all of this StatsObj's statistics.
     */
    public synchronized void reset() {
        super.reset();
        if (data == null) {
            // run-time instantiation of the LongDataCollector
            data = new LongDataCollector();
            data.setNumDataValues((int)(StatsManager.STATS_COLLECTION_INTERVAL / 
                                        StatsManager.STATS_REFRESH_INTERVAL));
        }
        else {
            // An existing window is zeroed rather than rebuilt, so its size stays the same.
            data.resetDataValues(0);
        }
    }

    /**
     * The collector's last data value will be used to fill all data array values.
     */
    protected synchronized void fill() {
        // fill collector array with last data value
        data.resetDataValues(data.getLastDataValue());
    }


    /**
     * Return statistic value by statistic type.
     *
     * @param statType         type of statistic       
     * @return value of statistic based on statistic type
     */
    public synchronized long getStatistic(int statType) {
        switch (statType) {
        case STATTYPE_TOTAL:
            return data.getTotal();
        case STATTYPE_VALUE:
            return data.getLastDataValue();
        case STATTYPE_MIN:
            return data.getMin();
        case STATTYPE_MAX:
            return data.getMax();
        case STATTYPE_AVG:
            return data.getAvg();
        case STATTYPE_PER_SECOND_RATE:
            // The rate is the window total divided by the time keeper's total elapsed time, scaled
            // by 1000. For example, 500 events over 2000 gives 250.
            return compute(data.getTotal(),StatsManager.getTimeKeeper().getStatistic(STATTYPE_TOTAL),1000);
        case STATTYPE_PEAK_PER_SECOND_RATE:
            // The peak rate uses the largest single-interval value over one refresh interval.
            return compute(data.getMax(),
                    StatsManager.STATS_REFRESH_INTERVAL,1000);
        case STATTYPE_UTILIZATION:
            return compute(data.getTotal(),StatsManager.getTimeKeeper().getStatistic(StatsObj.STATTYPE_TOTAL),100);
        case STATTYPE_PEAK_UTILIZATION:
            return compute(data.getMax(),
                    StatsManager.STATS_REFRESH_INTERVAL, 100);
        case STATTYPE_COUNT:
            // This is the window length, not the number of intervals actually recorded so far.
            return (StatsManager.STATS_COLLECTION_INTERVAL / StatsManager.STATS_REFRESH_INTERVAL);
        }

        // otherwise call super
        return super.getStatistic(statType);
    }
}
