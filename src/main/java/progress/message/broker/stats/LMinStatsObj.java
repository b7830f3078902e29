package progress.message.broker.stats;

/**
 * Reports the smallest value seen within an interval. At the end of each interval the running min
 * restarts from the most recent value.
 */
public class LMinStatsObj extends LValueStatsObj {
    
    /**
     * Last value that came in.  
     */
    private  long    lastValue;

    /**
     * Constructor
     */
    public LMinStatsObj() {
        super();
    }

    /**
     * Constructor
     */
    public LMinStatsObj(int facilityId) {
        super(facilityId);
    }

    /**
     * Constructor
     */
    public LMinStatsObj(int facilityId, String statOutputName, int statType) {
        this(facilityId);
        outputStatistic(statOutputName,statType);
    }

    /**
     * Constructor
     */
    public LMinStatsObj(int facilityId, int statOutputId, int statType) {
        this(facilityId);
        outputStatistic(statOutputId,statType);
    }
    
    /**
     * Update the value of the counter to the value if it is a new minimum.
     *  
     * @param value - the new value. 
     */    
    synchronized public void update(long value) {
        // After init, currentValue is zero, so only negative values lower it until the first
        // interval ends.
        if(value < currentValue) {
            currentValue = value;
        }
        lastValue = value;
    }

    /**
     * Inform the StatsObj that the interval has ended.
     */
    public synchronized void intervalEnd() {
        // Do default behavior of StatsObj;
        super.intervalEnd();
        // This runs after the base class has captured the min, so the next interval starts from
        // the latest sample.
        currentValue = lastValue;
    }    
}
