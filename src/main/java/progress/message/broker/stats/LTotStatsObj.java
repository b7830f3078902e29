/*
 * Sums reported amounts in difference mode, so each interval's data value is the growth of its own
 * running sum since the last interval end, and IntervalStatsObj keeps those per-interval deltas in
 * its window. When STATTYPE_AVG is requested as an output, a second, inner LTotStatsObj counts
 * observations alongside, and AVG becomes window total divided by window observation count.
 * outputStatistic must come before init, because init creates the inner counter only when
 * useCounter is already set.
 */
package progress.message.broker.stats;

public class LTotStatsObj extends IntervalStatsObj implements ICounterProvider {
    
    
    private  long    currentValue; 
    private  boolean useCounter;
    private LTotStatsObj counter;

    /**
     * Constructor
     */
    public LTotStatsObj() {
        // In difference mode intervalEnd records currentValue minus the value seen at the previous
        // interval end; for example, sums of 50 then 80 give a data value of 30.
        setDifferenceMode(true);
        setCounterProvider(this);
    }

    /**
     * Constructor
     */
    public LTotStatsObj(int facilityId) {
        setDifferenceMode(true);
        setFacilityId(facilityId);
        setCounterProvider(this);
    }

    /**
     * Constructor
     */
    public LTotStatsObj(int facilityId, String statOutputName, int statType) {
        this(facilityId);
        outputStatistic(statOutputName,statType);
    }

    /**
     * Constructor
     */
    public LTotStatsObj(int facilityId, int statOutputId, int statType) {
        this(facilityId);
        outputStatistic(statOutputId,statType);
    }

    /**
     * Constructor
     */
    public LTotStatsObj(String name) {
        super(name);
        setDifferenceMode(true);
        setCounterProvider(this);
    }

    /**
     * Setup the specified statistic to output
     */
    @Override
    public void outputStatistic(int statOutputId, int statType) {        
        // The name-based overload in StatsObj calls this id-based one, so both ways of requesting
        // AVG set the flag.
        if(statType == STATTYPE_AVG) {            
            useCounter = true;
        }
        
        super.outputStatistic(statOutputId, statType);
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
        add(increment, 1);
    }

    synchronized public void add(long increment, long numObservations) {
        currentValue+=increment;
        
        // Each add call counts numObservations in the inner counter, which is itself a
        // difference-mode total, so its window total is the number of observations in the window.
        if(useCounter) {
            counter.add(numObservations);
        }
    }
    
    /**
     * Inform the StatsObj that the interval has ended.
     */
    public synchronized void intervalEnd() {
        // Do default behavior of StatsObj;
        super.intervalEnd();

        // end the interval of the observation counter if necessary
        if(useCounter) {
            // Ends the inner counter's interval together with this one so that AVG divides totals
            // taken over the same intervals.
            counter.intervalEnd();
        }
    }

    @Override 
    public synchronized void init() {
        currentValue = 0;
        super.init();
        if(useCounter) {
            counter = new LTotStatsObj();
            counter.init();
        }
    }


    /**
     * Reset all of this StatsObj's statistics.
     */
    @Override 
    public synchronized void reset() {
        currentValue = 0;
        super.reset();

        if(useCounter) {
            counter.reset();
        }
    }

    public synchronized long getStatistic(int type) {
        long result = 0;
        
        switch (type) {
            case STATTYPE_AVG:
                if(useCounter) {
                    // For example, a window total of 300 over an observation total of 4 gives
                    // compute(300, 4, 1) = 75; a zero count yields 0.
                    result = compute(getStatistic(STATTYPE_TOTAL),
                            counter.getStatistic(STATTYPE_TOTAL),1);
                }
                else {
                    result = super.getStatistic(type);
                }
                break;
                
            case STATTYPE_COUNT:
                // if using counter then return total
                if(useCounter) {                    
                    result = counter.getStatistic(STATTYPE_TOTAL);
                } else {
                    result = super.getStatistic(type);
                }
                
                break;
                
            default:
                result = super.getStatistic(type);
        }
        
        return result;
    }    

}
