/*
 * Keeps a running long sum that acts as its own counter provider: add accumulates into
 * currentValue, and the inherited intervalEnd reads it through getCurrentValue. No constructor
 * turns on difference mode, so the base default (off) applies. Each interval's data value is
 * therefore the whole running sum, not the increase since the last interval; init and reset set it
 * back to zero.
 */
package progress.message.broker.stats;

public class LCounterStatsObj extends StatsObj implements ICounterProvider {

    private  long    currentValue; 

    /**
     * Constructor
     */
    public LCounterStatsObj() {
        // Registers itself so that StatsObj.intervalEnd samples this object's own sum.
        setCounterProvider(this);
    }

    /**
     * Constructor
     */
    public LCounterStatsObj(int facilityId) {
        setFacilityId(facilityId);
        setCounterProvider(this);
    }

    /**
     * Constructor
     */
    public LCounterStatsObj(int facilityId, String statOutputName, int statType) {
        this(facilityId);
        outputStatistic(statOutputName,statType);
    }

    /**
     * Constructor
     */
    public LCounterStatsObj(int facilityId, int statOutputId, int statType) {
        this(facilityId);
        outputStatistic(statOutputId,statType);
    }

    /**
     * Constructor
     */
    public LCounterStatsObj(String name) {
        super(name);
        setCounterProvider(this);
    }

    @Override
    public synchronized void init() {
        currentValue = 0;
        super.init();
    }


    /**
     * Reset all of this statistics obj's statistics.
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
    
    synchronized public void add(long increment) {
        currentValue+=increment;
    }
}
