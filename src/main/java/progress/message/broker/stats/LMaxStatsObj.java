package progress.message.broker.stats;

/**
 * Reports the largest value seen within an interval. At the end of each interval the running max
 * restarts from the most recent value, not from zero.
 */
public class LMaxStatsObj extends LValueStatsObj {
    
    /**
     * Last value that came in.  
     */
    private  long    lastValue;

    /**
     * Constructor
     */
    public LMaxStatsObj() {
        super();
    }

    /**
     * Constructor
     */
    public LMaxStatsObj(int facilityId) {
        super(facilityId);
    }

    /**
     * Constructor
     */
    public LMaxStatsObj(int facilityId, String statOutputName, int statType) {
        this(facilityId);
        outputStatistic(statOutputName,statType);
    }

    /**
     * Constructor
     */
    public LMaxStatsObj(int facilityId, int statOutputId, int statType) {
        this(facilityId);
        outputStatistic(statOutputId,statType);
    }

    /**
     * Update the value of the counter to the value if it is a new maximum.
     *  
     * @param value - the new value. 
     */    
    synchronized public void update(long value) {
        // The comparison is against the value carried over from the previous interval, which is
        // the last update or zero after init.
        if(value > currentValue) {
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
        // This runs after the base class has captured the max, so the next interval starts from
        // the latest sample.
        currentValue = lastValue;
    }
}
