package progress.message.broker.stats;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import progress.message.broker.GetStats;
import progress.message.broker.StatsManager;
import progress.message.broker.StatsMetrics;
import progress.message.util.EAssertFailure;
import progress.message.zclient.Message;

/**
 * Base statistics object. At each interval end it samples the counter provider, which in
 * difference mode yields the change since the previous sample. It also holds a list of registered
 * output ids, each paired with a statistic type.
 */
public class StatsObj implements IStatsProvider{
    /**
     * return the accumulated count of all observed values
     */
    public final static int          STATTYPE_TOTAL = 1;
    /**
     * return the observed value
     */
    public final static int          STATTYPE_VALUE = 2;
    /**
     * return the minimal value
     */
    public final static int          STATTYPE_MIN   = 3;
    /**
     * return the maximum value
     */
    public final static int          STATTYPE_MAX   = 4;
    /**
     * return the average value
     */
    public final static int          STATTYPE_AVG   = 5;
    /**
     * return the calculated per second rate
     */
    public final static int          STATTYPE_PER_SECOND_RATE = 6;
    /**
     * return the peak value over the set of data points per second.
     */
    public final static int          STATTYPE_PEAK_PER_SECOND_RATE = 7;
    /**
     * return the calculated percent utilization 
     */
    public final static int          STATTYPE_UTILIZATION = 8;
    /**
     * return the peak percent utilization 
     */
    public final static int          STATTYPE_PEAK_UTILIZATION = 9;
    /**
     * return the count of data points used to calculate the statistics 
     */
    public final static int          STATTYPE_COUNT = 10;


    /**
     * Vector of types of statistics to output.
     */
    private  Vector           outputTypes = new Vector();

    /**
     * Vector of ids of statistics to output.
     */
    private  Vector           outputIds   = new Vector();

    /**
     * Id of this facility's statistics area
     */
    private  int     facilityId;

    /**
     * Optional name for this statistics object. 
     */
    private String statsName;
    
    /**
     * Last observed raw value. This is the last observed counter value, which, 
     * in difference mode, is subtracted from the current counter value for the
     * next interval.
     */
    private long                   lastObservedValue;


    /**
     * Last data value (i.e. the final value after the observed value has been adjusted and contains the last known value of the statistics object).
     */
    private long                   lastDataValue;


    /**
     * Counter provider. This supplies the observed value at the end of each interval.
     */
    private  ICounterProvider counterProvider;


    /**
     * Keep track of the if this is in difference mode or not. By default is is assumed to be NOT be in difference
     * mode. Thus, if not explicitly changed, it is assumed the counter resets itself.
     */
    boolean differenceMode = false;


    /**
     * Constructor
     */
    public StatsObj() {
    }

    /**
     * Constructor
     */
    public StatsObj(String name) {
        statsName = name;
    }
    
    /**
     * Constructor
     */
    public StatsObj(int id, ICounterProvider provider) {
        facilityId = id;
        counterProvider = provider;
    }

    /**
     * Constructor
     */
    public StatsObj(int facilityId, ICounterProvider provider, String statOutputName, int statType) {
        this(facilityId, provider);
        outputStatistic(statOutputName,statType);
    }

    /**
     * Constructor
     */
    public StatsObj(int facilityId, ICounterProvider provider, int statOutputId, int statType) {
        this(facilityId, provider);
        outputStatistic(statOutputId,statType);
    }

    /**
     * Setup the specified statistic to output
     */
    public void outputStatistic(String desc, int statType) {        
       
         // Store the description if it isn't null
        if(desc != null) { 
            // A null description registers nothing.
            int statId = GetStats.addMetric(desc,facilityId,statType);
            outputStatistic(statId, statType);
        }
    }    
    
    /**
     * Setup the specified statistic to output
     */
    public synchronized void outputStatistic(int displayId, int statType) {   
        // A repeated display id is ignored, even when the type differs. outputIds and outputTypes
        // grow only here and always together, so their indexes stay paired.
        Integer id = new Integer(displayId);
        if (!outputIds.contains(id) ) {
            outputIds.addElement(id);
	    outputTypes.addElement(new Integer(statType));        
            // Tell GetStats to add this type
            GetStats.addType(displayId,statType);
        }
    }
    
    /**
     * Sets the counter provider.
     */
    public void setCounterProvider(ICounterProvider provider) {
        counterProvider = provider;
    }


    /**
     * Gets the counter provider.
     */
    public ICounterProvider getCounterProvider() {
        return counterProvider;
    }

    /**
     * Sets the difference mode for finding the data value for this obj (i.e.  
     * subtract our last observed value from our current value?)
     */
    public void setDifferenceMode(boolean on) {
        differenceMode = on;
    }


    /**
     * Get the difference mode for finding the data value for this obj (i.e.  
     * subtract our last observed value from our current value?)
     */
    public boolean getDifferenceMode() {
        return differenceMode;
    }


    
    /**
     * Get the last data value.
     * 
     * @return Last data value for a statistic.
     */
     synchronized protected long getLastDataValue() {
       return lastDataValue;
    }

       
    /**
     * Get the count of statistic numbers being output
     *
     * @return count of statistic numbers being output
     */
    public int getNumOutputValues() {
        return outputIds.size(); 
    }
    
        
    /**
     * Set the facility id
     */
    public void setFacilityId(int id) {
        facilityId = id;
    }

       
    /**
     * Get the facility id
     */
    public int getFacilityId() {
        return facilityId;
    }

       
    /**
     * Inform the StatsObj that the interval has ended.
     */
    public void intervalEnd() {

        // The provider is read outside this object's lock, so only the final two assignments are
        // atomic together.
        long newDataValue = 0;
        
        // Get the new observed value from our counter provider
        long newObservedValue = counterProvider.getCurrentValue();
 
        // Put the difference in our data value if necessary
        if(differenceMode) { 

            newDataValue = newObservedValue - lastObservedValue; 
            
            // Check for the counter having been reset or restarted
            if(newDataValue < 0) {
                // A negative difference is treated as a restarted counter. For example, last value
                // 10 and new value 4 give 4.
                newDataValue = newObservedValue;
            }
        } else { 
            newDataValue = newObservedValue;
        } 

        
        // Record the new last observed value. This could equal newDataValue
        // if this is not in difference mode
        synchronized(this) {
            // Both fields are updated under one lock, so readers never see one new and the other
            // old.
            lastObservedValue = newObservedValue;
            lastDataValue = newDataValue;
        }
        
    }


    /**
     * Write each statistic in our list to a stream.
     *
     * @param msg        stream to write numbers to
     *
     */
    public void write(Message msg) {

        // get enumeration of all our stats ids and stat types
        Enumeration enumTypes = outputTypes.elements();
        // The two enumerations are advanced in lockstep and rely on the vectors being
        // index-paired.
        Enumeration enumIds = outputIds.elements();
        
        // iterate through each enumeration 
        while (enumTypes.hasMoreElements()) {
        	
        	// get stat and type
            int statid = ((Integer)enumIds.nextElement()).intValue();
            int type = ((Integer)enumTypes.nextElement()).intValue();
            
            // Compute statistic
            long value = getStatistic(type);
 
            // write stat to stream as pair {id, value}
            msg.writeInt(statid);            
            msg.writeLong(value);
        }
    }

    /**
     * Write each statistic in our list to a stream.
     *
     * @param dos        stream to write numbers to
     *
     */
    public void write(DataOutputStream dos) throws IOException {

        // get enumeration of all our stats ids and stat types
        Enumeration enumTypes = outputTypes.elements();
        Enumeration enumIds = outputIds.elements();
        
        // iterate through each enumeration 
        while (enumTypes.hasMoreElements()) {
        	
        	// get stat and type
            int statid = ((Integer)enumIds.nextElement()).intValue();
            int type = ((Integer)enumTypes.nextElement()).intValue();
            
            // Compute statistic
            long value = getStatistic(type);
 
            // write stat to stream as pair {id, value}
            dos.writeInt(statid);            
            dos.writeLong(value);
        }

    }

    /**
     * Write each statistic in our list to a two dimensional array
     *
     * The first dimension holds the id of the statistic
     * The second dimension holds the calculated value of the statistic.
     *
     * @return two dimensional array containing the calculated statistics
     *
     */
    public long[][] getStatistics() {
        // Compute dimension of output array
        long[][] out = new long[2][outputTypes.size()];

        // get enumeration of all our stats ids and stat types
        Enumeration enumTypes = outputTypes.elements();
        Enumeration enumIds = outputIds.elements();
        
        // iterate through each enumeration 
        int i = 0;
        // The array was sized before iteration, so registrations added concurrently could overflow
        // it.
        while (enumTypes.hasMoreElements()) {
        	
        	// get stat and type
            int statid = ((Integer)enumIds.nextElement()).intValue();
            int type = ((Integer)enumTypes.nextElement()).intValue();
            
            // insert id into out[0],
            // and insert calculated statistic into out[1]
            out[0][i] = statid;
            out[1][i] = getStatistic(type);
            i++;
        }
        return out;
    }
 


    /**
     * Write each statistic in our list to a stream.
     *
     * @param ps        stream to write numbers to
     *
     */
    public synchronized void debugWrite(PrintStream ps) {
        // get enumeration of all our stats ids and stat types
        Enumeration enumTypes = outputTypes.elements();
        Enumeration enumIds = outputIds.elements();

        // iterate through each enumeration 
        while (enumTypes.hasMoreElements()) {
        	
        	// get type and stat
            int statid = ((Integer)enumIds.nextElement()).intValue();
            int type = ((Integer)enumTypes.nextElement()).intValue();
            
            // compute statistic
            long value = getStatistic(type);
            // An unregistered id prints as "null".
            ps.println(getStatDesc(statid) + ": " + value);
        }
    }

    /**
     * Write each statistic in our list to a writer
     *
     * @param ps        writer to write numbers to
     *
     */
    public synchronized void write(PrintWriter ps) {
    	
        // get enumeration of all our stats ids and stat types
        Enumeration enumTypes = outputTypes.elements();
        Enumeration enumIds = outputIds.elements();
        
        // iterate through each enumeration 
        while (enumTypes.hasMoreElements()) {
        	
	    	// get the stat and stat type
            int statid = ((Integer)enumIds.nextElement()).intValue();
            int type = ((Integer)enumTypes.nextElement()).intValue();
            
    	    // compute statistic
            long value = getStatistic(type);
            ps.println(statid);
            ps.println(value);
	    }
    }


    /**
     * Called at startup, so the first difference-mode interval measures from zero.
     */
    public synchronized void init() {
        lastObservedValue = 0;
        lastDataValue = 0;
    }

    /**
     * Reset all of this StatsObj's statistics.
     */
    public synchronized void reset() {
        lastObservedValue = 0;
        lastDataValue = 0;
    }


    /**
     * Lookup and return statistic value for input statistic id.
     * Cost: O(n) for n stats.
     *
     * @param statId         id of statistic       
     * @return value of statistic
     */
    public long getStatisticValue(int statId) {
       // default value for any statistic not found
        long value = (long)0;

        // lookup statistic type based on statistic id
        // cost is O(n), where n is number of statistics
        int indx = outputIds.indexOf(new Integer(statId));
        
        // if found
        if (indx > -1) {
            // If the statistic id is found, then get the type
            int type = ((Integer)outputTypes.elementAt(indx)).intValue();

            // Compute statistic
            value = getStatistic(type);
        }

        return value;
    }


    /**
     * Lookup and return statistic type for statistic id.
     * Cost: O(n) for n stats.
     *
     * @param statId id of statistic       
     * @return type of statistic
     */
    public int getStatisticType(int statId) {
        // default value for any statistic not found
        int type = -1;

        // lookup statistic type based on statistic id
        // cost is O(n), where n is number of statistics
        int indx = outputIds.indexOf(new Integer(statId));

        // if found
        if (indx > -1) {
            // If the statistic id is found, then get the type
            type = ((Integer)outputTypes.elementAt(indx)).intValue();
        }

        return type;
    }


    /**
     * Return enumeration of statistic ids supported. 
     *
     * @return enumeration of statistic ids.         
     */
    public Enumeration getStatisticsIds() {
        return outputIds.elements();
    }


    /**
     * Return statistic value by statistic type.
     *
     * @param statType         type of statistic       
     * @return value of statistic based on statistic type
     */
    public synchronized long getStatistic(int statType) {
        
	    // Every type gives the single last interval value unless a subclass overrides this. Rates
	    // and utilizations divide by one refresh interval.
	    switch (statType) {
        case STATTYPE_TOTAL:
            return lastDataValue;
        case STATTYPE_VALUE:
            return lastDataValue;
        case STATTYPE_MIN:
            return lastDataValue;
        case STATTYPE_MAX:
            return lastDataValue;
        case STATTYPE_AVG:
            return lastDataValue;
        case STATTYPE_PER_SECOND_RATE:
            return compute(lastDataValue,
                            StatsManager.STATS_REFRESH_INTERVAL,1000);
        case STATTYPE_PEAK_PER_SECOND_RATE:
            return compute(lastDataValue,
                            StatsManager.STATS_REFRESH_INTERVAL,1000);
        case STATTYPE_UTILIZATION:
            return compute(lastDataValue,
                            StatsManager.STATS_REFRESH_INTERVAL,100);
        case STATTYPE_PEAK_UTILIZATION:
            return compute(lastDataValue,
                            StatsManager.STATS_REFRESH_INTERVAL, 100);
        case STATTYPE_COUNT:
            return 1;
        default:
                // An unknown type raises an assertion failure rather than returning a default.
                throw new EAssertFailure("Statistic Type not available " + statType);
        }
    }
    
    /**
     * Return debug string for this statsObj.
     * 
     * @return string describing this statsObj
     */
    public String toString()
    {    	    	
    	// get facility name
    	String fac = StatsMetrics.getFacilityName(facilityId);
    	
    	// build output string
        StringBuffer result = new StringBuffer(fac + " StatsObject for: "); 
        
	    if(outputIds.size() == 0) { 
            
            // if this statsObj has a name specified then use that otherwise use default to object
            // pointer
            if(statsName != null) {
                result.append(statsName);
            } else {
                result.append(super.toString());
            }
            
        } else {
        	// get descriptions and ids of values output
	        Enumeration enumIds = outputIds.elements();
	        while (enumIds.hasMoreElements()) {
	           int statid = ((Integer)enumIds.nextElement()).intValue();
	           result.append(getStatDesc(statid)); 
	           result.append(", "); 
            }
	    }
        return result.toString();
    }     
    
    /**
     * Retrieve statistic description for given id.
     * 
     * @param id 
     * @return statistic description
     */
    public static String getStatDesc(int id) {
    	// This returns null when the id has no caption.
    	return (String)GetStats.metricCaptions.get(new Integer(id));
    }
    
    /**
     * Perform the computation required to get Utilization Based statistics.
     * (n1/n2)*factor[scaling]
     * 
     * @param n1 numerator
     * @param n2 denominator
     * @param scale 1000 for scaling time to seconds, 100 for scaling to percent
     * @return Utilization statistic
     */
    public static long compute(long n1, long n2, int scale) {
        // A zero denominator yields 0 instead of a division error.
        if(n2 == 0) {
            return (long)0;
        }
    	// The result is rounded half up. For example, compute(1, 3, 100) gives 33.
    	return Math.round((double)n1/n2*scale);
    }
}
