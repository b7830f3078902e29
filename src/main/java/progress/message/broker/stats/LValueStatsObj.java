package progress.message.broker.stats;

/**
 * A gauge with difference mode off, so each interval records the current value as-is. VALUE
 * reports the live value rather than the value captured at the last interval end.
 */
public class LValueStatsObj extends IntervalStatsObj implements ICounterProvider {
    
    
    protected  long    currentValue; 

    /**
     * Constructor
     */
    public LValueStatsObj() {
        setDifferenceMode(false);
        setCounterProvider(this);
    }
    
    /**
     * Constructor
     */
    public LValueStatsObj(String name) {
        super(name);
        setDifferenceMode(false);
        setCounterProvider(this);
    }
  
    /**
     * Constructor
     */
    public LValueStatsObj(int facilityId) {
        setDifferenceMode(false);
        setCounterProvider(this);
        setFacilityId(facilityId);
    }

    /**
     * Constructor
     */
    public LValueStatsObj(int facilityId, String statOutputName, int statType) {
        this(facilityId);
        outputStatistic(statOutputName,statType);
    }

    /**
     * Constructor
     */
    public LValueStatsObj(int facilityId, int statOutputId, int statType) {
        this(facilityId);
        outputStatistic(statOutputId,statType);
    }


    @Override 
    public synchronized void init() {
        currentValue = 0;
        super.init();
    }

    /**
     * Reset all of this StatsObj's statistics.
     */
    public synchronized void reset() {
        currentValue = 0;
        super.reset();
    }
    
    /**
     * Get the counter's current value.  
     *   
     * @return the current value of the counter.
     */    
    synchronized public long getCurrentValue() {
        return currentValue;
    }

    /**
     * Increment the value of the counter by increment.  If the result is
     * less then 0 then set the value to 0.
     *  
     * @param increment - the amount to increment/decrement the value by. 
     */    
    synchronized public void add(long increment) {
        currentValue+=increment;
        
        // Decrements are clamped at zero. For example, 3 plus -5 gives 0, not -2.
        if(currentValue < 0) {
            currentValue = 0;
        }
    }
    
    /**
     * Update the value of the counter to the value.
     *  
     * @param value - the new value. 
     */    
    synchronized public void update(long value) {
        // Unlike add, update applies no clamp, so it can store a negative value.
        currentValue = value;
    }
    
    /**
     * Return statistic value by statistic type.
     *
     * @param statType         type of statistic       
     * @return value of statistic based on statistic type
     */
    public synchronized long getStatistic(int statType) {
        switch (statType) {
            case STATTYPE_VALUE:                
                // This returns the live value, which may have changed since the last interval end.
                return currentValue;
                    
            default:
            	// otherwise call super
                return super.getStatistic(statType);
        }
    }
}
