/*
 * Collects broker statistics on a fixed refresh cycle and reports them. Providers register through
 * registerStat, which adds them to an ordered list and maps each of their statistic ids to them.
 * threadMain wakes every refresh interval, calls intervalEnd on every provider and records the
 * elapsed time in a shared time keeper. The getStats overloads write the last refresh time, the
 * running value count and each provider's values. The inner StatsMonitor thread calls them on its
 * own interval to publish to a topic and/or append to a file, adding management-container metrics
 * when a manager is available.
 */
package progress.message.broker;

import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.metrics.impl.MetricIdentity;
import com.bradetec.mf.common.metrics.manager.ISampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.IStatisticProvider;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;
import com.bradetec.mf.common.metrics.manager.impl.MetricsManager;
import com.bradetec.mq.components.BrokerMetricsHelper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import progress.message.broker.stats.ICounterProvider;
import progress.message.broker.stats.IStatsProvider;
import progress.message.broker.stats.LTotStatsObj;
import progress.message.broker.stats.StatsObj;
import progress.message.client.EGeneralException;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.zclient.Connection;
import progress.message.zclient.DebugThread;
import progress.message.zclient.Envelope;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;

public class StatsManager extends DebugThread {

    /**
     * Millisecond values set only by the constructor, after clamping and rounding, and exposed
     * statically.
     */
    public static long STATS_REFRESH_INTERVAL;
    public static long STATS_COLLECTION_INTERVAL;

    /**
     * Format version written into the monitor output file header by writeHeader.
     */
    static int MONITOR_VERSION = 1;
    
    private StatsMetrics metrics;
    private StatsMonitor statsMonitor;
    private int monitorInterval;
    private static final String STATS_TOPIC = "SYS.stats.subscribe";
    
    private AgentRegistrar reg;
	/**
	 * Set by the constructor. The static register and unregister helpers delegate to it, so
	 * calling them before any StatsManager is constructed throws a NullPointerException.
	 */
	private static StatsManager statsMgr;
	
	private boolean debug_stats=false;
	
    /**
     * Registration order is kept, and getStats, writeHeader and the refresh loop all iterate in
     * that order, so output records follow it.
     */
    private Vector<IStatsProvider> stats = new Vector<IStatsProvider>();  
    /**
     * Maps each statistic id to the provider that registered it, for getMetric lookups. A later
     * provider registering the same id replaces the earlier mapping.
     */
    private LongHashTable<IStatsProvider> availableMetrics = new LongHashTable<IStatsProvider>();  
	private long refreshInterval;
	private long collectionInterval;
	private int numSubintervals;
	private boolean doStatsDisplay = false;
	private long statsDisplayInterval;
	private long lastStatsDisplay;
	private long lastRefresh;
	
	/**
	 * Sum of getNumOutputValues over the registered providers. It is written as the value count in
	 * every getStats output and in the file header.
	 */
	private int numOutputValues=0;
	
	private StatsObj memoryStats;
	/**
	 * Static so getTimeKeeper can hand it out. Each refresh boundary adds the measured interval
	 * duration in milliseconds to it.
	 */
	private static LTotStatsObj timeKeeper;

	private static DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
    static {
    	// The fixed pattern replaces the locale's short format only when the factory returns a
    	// SimpleDateFormat; otherwise the locale default stays. In the pattern, kk is the hour of
    	// day from 1 to 24.
    	if (DATE_FORMAT instanceof SimpleDateFormat)
    		((SimpleDateFormat)DATE_FORMAT).applyPattern("yy/MM/dd kk:mm:ss");
    }
 	
	/**
	 * Reads the interval settings from Config, clamps them and rounds the collection interval to a
	 * whole number of refresh intervals, then registers the built-in providers.
	 */
	public StatsManager(AgentRegistrar agentreg){
		super("StatsManager");
		reg = agentreg;
		
		// save a ref to the StatsManager in a static
		statsMgr = this;
			    
		metrics = new StatsMetrics();
		
		// Bit 2 of the inherited debug flags enables the debug-only collection and display
		// overrides below.
		debug_stats = (debugFlags & 2 )>0;
		
		// get the broker settings for STATs_REFRESH_INTERVAL
		int refresh = Config.METRICS_REFRESH_INTERVAL;
		
		// enforce limits
		if (refresh < 5)
			refresh = 5;
		// Refresh is limited to 5..60 seconds; for example, a configured 2 becomes 5, which is
		// 5000 ms after conversion.
		if (refresh > 60)
			refresh = 60;
		
		// convert from secs to millisecs
		refresh = refresh*1000;
		
		
		// get the broker settings for STATs_COLLECTION_INTERVAL
		collectionInterval = Config.METRICS_COLLECTION_INTERVAL;
		// enforce limits
		if (collectionInterval < 5)
			collectionInterval = 5;
		// Collection is configured in minutes and limited to 5..20; for example, a configured 30
		// becomes 20, which is 1,200,000 ms.
		if (collectionInterval > 20)
			collectionInterval = 20;
		
		// convert to milli secs
		collectionInterval = collectionInterval * 60 * 1000;
		
		// get the broker settings for METRICS_MONITOR_INTERVAL
		monitorInterval = Config.METRICS_MONITOR_INTERVAL * 1000;  // convert to millis

		
		// The debug override is in seconds and bypasses the minute clamp, but it is still rounded
		// to a refresh multiple below.
		if (debug_stats && Config.DEBUG_METRICS_COLLECTION_INTERVAL_SECS>0){			
			collectionInterval = Config.DEBUG_METRICS_COLLECTION_INTERVAL_SECS;
			collectionInterval *= 1000;
		}
		
		refreshInterval = refresh;
		// Collection becomes the largest multiple of refresh not above it, with at least one
		// subinterval. For example, 1,200,000/5000 gives 240 subintervals. A debug 12 s with a 5 s
		// refresh gives 2, so collection becomes 10,000 ms. A debug 3 s gives 0, which is raised
		// to 1, so collection becomes 5000 ms.
		numSubintervals = (int)(collectionInterval/refreshInterval);
		if (numSubintervals<1)
			numSubintervals = 1;
		collectionInterval = refreshInterval*numSubintervals;
		STATS_COLLECTION_INTERVAL = collectionInterval;
		STATS_REFRESH_INTERVAL = refreshInterval;
		
		// Set up periodic stats display if
		// we are in debug mode 
		if (debug_stats && Config.DEBUG_METRICS_DISPLAY_INTERVAL>0){
			// Display interval is in seconds. It stays 0 unless debug statistics are on, and 0
			// disables the periodic dump in threadMain.
			statsDisplayInterval = Config.DEBUG_METRICS_DISPLAY_INTERVAL*1000;
			doStatsDisplay = true;					
		}
		
		if (DEBUG){
			debug("Created");
			debug("RefreshInterval: " + refreshInterval);
			debug("CollectionInterval: " + collectionInterval);
			debug("numSubintervals: " + numSubintervals);
			debug("statsDisplayInterval: " + statsDisplayInterval);
			debug("monitorInterval: " + monitorInterval);
			debug("Metrics Monitor Output: " + Config.METRICS_MONITOR_OUTPUT);
        }
		
		// register the memory usage stat on demand
		if (StatsMetrics.areStatsEnabled(1)) {
			// Samples used heap through getMemory each time a value is read. It is created and
			// registered only when areStatsEnabled(1) is true.
			memoryStats = new StatsObj(1, new ICounterProvider() {
			       public long getCurrentValue() { return getMemory(); }
			});
			memoryStats.outputStatistic(257, 2);
			registerStat(memoryStats);
		}
		
		// The time keeper is always registered, so the list holds at least one provider after
		// construction; threadMain's display check counts on this when it tests size > 1.
		timeKeeper = new LTotStatsObj("TimeKeeper");
		registerStat(timeKeeper);
	}
	
	public static void registerStatsObj(IStatsProvider obj){
		statsMgr.registerStat(obj);
	}
	
	public static void unregisterStatsObj(IStatsProvider obj){
		statsMgr.unregisterStat(obj);
	}
	
	public static StatsObj getTimeKeeper(){
		return timeKeeper;
	}
	
	

	/**
	 * Synchronized with unregisterStat and getMetric so the id map and the count change together.
	 * A null provider raises EAssertFailure before anything is changed.
	 */
	public synchronized void registerStat(IStatsProvider stat){
		
		if (stat==null)
			throw new EAssertFailure("Attempt to register null IStatsProvider");
		
		if (DEBUG)
			debug("Registering " + stat.toString());
		
		// Output count is the running total written as the metric count by getStats;
		// unregisterStat subtracts it again when the provider is removed.
		numOutputValues += stat.getNumOutputValues();	
		// the object is re-inited in case it has been used before
		stat.init();
		
		// Registering the same provider twice puts it in the list twice and adds its count twice.
		Enumeration e = stat.getStatisticsIds();
		while(e.hasMoreElements()){
			int id = (Integer)e.nextElement();
			availableMetrics.put(id, stat);
		}
		
		stats.addElement(stat);
	}
	
	/**
	 * The count is subtracted only when the provider was actually in the list, so a second
	 * unregister does not reduce it again. Its ids are removed from the map whichever provider
	 * they currently map to.
	 */
	public synchronized void unregisterStat(IStatsProvider stat){
		if (stats.removeElement(stat))
			numOutputValues -= stat.getNumOutputValues();
		Enumeration e = stat.getStatisticsIds();
		while(e.hasMoreElements()){
			int id = (Integer)e.nextElement();
			availableMetrics.remove(id);
		}
	}
	
	/**
	 * Message layout: the last refresh time (long), the value count (int), then each provider's
	 * own values. Providers with zero outputs are skipped, which matches their zero contribution
	 * to the count.
	 */
	public Message getStats(Message msg) throws IOException{
		
		if (DEBUG)
			debug("GetStats(Message) called " + new Date());
		
		msg.writeLong(lastRefresh);
		
		int numMetrics = numOutputValues;
		
		msg.writeInt(numMetrics);

		Enumeration<IStatsProvider> entries = stats.elements();
		
		IStatsProvider obj = null;
		
		while(entries.hasMoreElements()){		
			obj = entries.nextElement();
			if (obj.getNumOutputValues()>0) 
				obj.write(msg);						
		}  
		
		return msg;
	}
	
	/**
	 * Same sequence as the Message overload, with one value per text line; the monitor uses it for
	 * its text file.
	 */
	public void getStats(PrintWriter out) throws IOException{
		
		if (DEBUG)
			debug("GetStats(PrintWriter) called " + new Date());
		
		out.println(lastRefresh);
		
		out.println(numOutputValues);

		Enumeration<IStatsProvider> entries = stats.elements();
		
		IStatsProvider obj = null;
		
		while(entries.hasMoreElements()){		
			obj = entries.nextElement();
			if (obj.getNumOutputValues()>0) 
				obj.write(out);						
		} 
	}
	
	/**
	 * Binary file form in the same order as the Message overload; StatsMonitor follows it with the
	 * management metrics block.
	 */
	public void getStats(DataOutputStream out) throws IOException{
		
		if (DEBUG)
			debug("GetStats(DataOutputStream) called " + new Date());
		
		out.writeLong(lastRefresh);
		
		out.writeInt(numOutputValues);

		Enumeration<IStatsProvider> entries = stats.elements();
		
		IStatsProvider obj = null;
		
		while(entries.hasMoreElements()){		
			obj = entries.nextElement();
			if (obj.getNumOutputValues()>0) 
				obj.write(out);						
		}  
	}
	
	/**
	 * Calls reset on each provider in registration order, the time keeper included.
	 */
	public void resetStats(){
		
		Enumeration<IStatsProvider> entries = stats.elements();
		
		while(entries.hasMoreElements()){	
			
			IStatsProvider statsObj = entries.nextElement();
			
			if (DEBUG)
				debug(System.currentTimeMillis() + " resetting: " + statsObj);
			
			statsObj.reset();
											
		} 
	}
	
	/**
	 * Returns the current value of one statistic from the provider that owns the id. An unknown id
	 * returns 0, which cannot be told apart from a real zero.
	 */
	public synchronized long getMetric(int metricId){
		IStatsProvider statsObj = availableMetrics.get(metricId);
		if (statsObj != null){
			return statsObj.getStatisticValue(metricId);
		}
		return 0;
	}
	
	public Enumeration<IStatsProvider> getMetricsIds(){
		return availableMetrics.elements();
	}
	
	/**
	 * Used heap in bytes is allocated heap minus its free part; for example, 512 MB total with 200
	 * MB free gives 312 MB.
	 */
	private long getMemory(){
		Runtime rt =  Runtime.getRuntime();
		long freeMem = rt.freeMemory();
		long totalMem = rt.totalMemory();
		if (DEBUG)
			debug("freemem= " + freeMem + "; totalmem= " + totalMem);
		return totalMem - freeMem;
	}
	
	/**
	 * The monitor thread is started first, so monitoring keeps running even if this thread then
	 * returns because none of stats ids 0..6 is enabled.
	 */
	public void threadMain() throws InterruptedException {
		
		if (Broker.exiting)
			return;
		
		
		
		if (DEBUG) {
			debug("Starting StatsManager");
			debug("RefreshInterval: " + refreshInterval);
			debug("CollectionInterval: " + collectionInterval);
			debug("numSubintervals: " + numSubintervals);
			debug("monitorInterval: " + monitorInterval + " millisecs");
			debug("Metrics Monitor Output: " + Config.METRICS_MONITOR_OUTPUT);
			debug("statsDisplayInterval " + statsDisplayInterval);
		}
		
		// The monitor interval comes from Config in seconds with no clamp; 0 or a negative value
		// leaves the monitor off. The monitor is a daemon thread. A failed construction is logged
		// only in debug mode, and the refresh loop still runs.
		if (monitorInterval > 0) {
			if (DEBUG)
				debug("Starting stats monitor");
			try {
				statsMonitor = new StatsMonitor();
				statsMonitor.setDaemon(true);
				statsMonitor.start();
			} catch (EGeneralException e) {
				if (DEBUG) 
					debug("Failure to start stats monitor - " + e);
			}
		}
		
		boolean anyOldStats = false;
		
		// The first enabled id among 0 through 6 is enough to keep the refresh loop.
		for (int i=0; i<7; i++) {
			if (StatsMetrics.areStatsEnabled(i)){
				anyOldStats = true;
				break;
			}
		}
		
		// Kill this thread if no OLDSTATS are enabled
		if (DEBUG)
			debug("No old stats enabled, stop thread");
		
		if (!anyOldStats)
			return;
		
		// Timing starts here. nextRefresh advances in fixed steps, while lastRefresh holds the
		// real time of the last boundary.
		lastRefresh = System.currentTimeMillis();
		
		long nextRefresh = lastRefresh + refreshInterval;
		
		lastStatsDisplay = lastRefresh;

		try {

			while(!Broker.exiting && !isInterrupted()){
				
				long sleepTime = 0;
				long currentTime = System.currentTimeMillis();
				
				// After a normal sleep, currentTime is set to nextRefresh, so the gap test below
				// sees 0 and the catch-up loop runs exactly once.
				if (currentTime<nextRefresh){
					sleepTime = nextRefresh - currentTime;
					if (DEBUG)
						debug("Sleeping " + sleepTime);
					Thread.sleep(sleepTime); 
					currentTime = nextRefresh;
				}
				
				// Check for gap that the currentTime follows  the nextRefresh
				if ( (currentTime - nextRefresh) > collectionInterval ){		
					//there has been a gap greater than the collection interval
					// so throw away old data and start fresh
					if (DEBUG)
						debug("Starting over " + new Date());
					
					// Reached when the thread wakes more than one collection interval past its
					// boundary, for example after a long pause. No intervalEnd calls are made for
					// the missed time, and the schedule restarts from now.
					lastRefresh = System.currentTimeMillis();
				
					nextRefresh = lastRefresh + refreshInterval;				
					
					lastStatsDisplay = lastRefresh;				
					
					continue;
				}   
				
				
				
				// currentTime must be ahead of the nextRefresh	time...								
				// use the "must catch-up" logic -- nextRefresh
				// could be cumulatively trailing currentTime several times
				
				while(nextRefresh<=currentTime){
					
					// Runs once per missed boundary. With a 5000 ms refresh, nextRefresh 10000 and
					// currentTime 21000, it runs for 10000, 15000 and 20000, leaving nextRefresh
					// at 25000. Duration is measured from the previous pass's real time, so the
					// first pass may be long and later passes near zero.
					long duration =  System.currentTimeMillis() - lastRefresh;				
					
					if (DEBUG)
						debug("About to do intervalEnd for duration " + duration);
					
					timeKeeper.add(duration);
					
					Enumeration<IStatsProvider> entries = 
						stats.elements();
					
					while(entries.hasMoreElements()){		
						IStatsProvider obj = 
							entries.nextElement();
						// Each provider closes its current subinterval, in registration order.
						obj.intervalEnd();			
					}
					
					lastRefresh = System.currentTimeMillis();
					
					// Stepping from nextRefresh rather than from now keeps boundaries on a fixed
					// grid, so processing time does not shift later boundaries.
					nextRefresh = nextRefresh + refreshInterval;
				}
								
				// statsDisplayInterval is nonzero only in debug mode. lastStatsDisplay advances
				// even when nothing is printed.
				if (statsDisplayInterval >0 && (currentTime - lastStatsDisplay) >= statsDisplayInterval){
					
					// More than one provider means something besides the time keeper registered by
					// the constructor.
					if (doStatsDisplay && stats.size()>1){

							debug("");
							long duration = 
								timeKeeper.getStatistic(1);
							debug(""+ new Date() + "   Last Collection Interval: IntervalSecs= "+Math.round((double)duration/1000d));

							Enumeration<IStatsProvider> entries = stats
									.elements();
							
							while(entries.hasMoreElements()){		
								IStatsProvider obj = entries
									.nextElement();
							obj.debugWrite(SessionConfig.getLog());
						}  
					}
					lastStatsDisplay = currentTime;
				}
				
			}

		} catch (InterruptedException ie) {
			// An interrupt during broker shutdown ends the thread quietly; any other interrupt is
			// rethrown.
			if (!Broker.exiting)
				throw ie;
		} finally {
			if (DEBUG)
				debug("Thread Exiting; Broker.exiting = "+ Broker.exiting);
		}
	
	}/* end threadMain() */
	
	Enumeration<IStatsProvider> getStats() {
		return stats.elements();
	}
	
	int getNumOutputValues() {
		return numOutputValues;
	}
	
	/**
	 * A separate thread that runs every monitorInterval ms. It sends the outer getStats output to
	 * a topic and/or a file, each followed by management-container metrics when a MetricsManager
	 * is available.
	 */
	@SuppressWarnings("unused")
	class StatsMonitor extends DebugThread {
		
		/**
		 * Null when events are off or the dedicated connection failed; publishing is then skipped
		 * each cycle.
		 */
		Session statsPubSession;
		
		String statsTopic = STATS_TOPIC;
		
		boolean dedicatedConnection = false;
		Connection statsConnection;
		
		PrintWriter statsOutAscii;
		DataOutputStream statsOutBinary;
		
		long lastMonitorTime;
		
		/**
		 * Chooses the file format; DEBUG switches it to text, one value per line.
		 */
		private boolean binary = true;
		
		MetricsManager m_metricsManager;
		
		/**
		 * The file and the topic have separate header flags because each output writes the metrics
		 * header once, and again after a manager reset.
		 */
		boolean m_writeMetricsHeader = true;
		boolean m_pubMetricsHeader = true;
		/**
		 * Set by the reset callback registered in threadMain. It is cleared at the end of each
		 * cycle, after both outputs have had a chance to write their reset marker.
		 */
		boolean m_metricsManagerReset = false;
		
		StatsMonitor() throws EGeneralException {
			super("StatsMonitor");
			
			// USE ASCII format if in DEBUG
			if (DEBUG)
				binary = false;
			
			// May be null, in which case all management-metric output is left out.
			m_metricsManager = (MetricsManager)BrokerMetricsHelper.getMetricsRegistrar();
			
			if (Config.METRICS_MONITOR_EVENTS) {
				
				if (!Config.METRICS_MONITOR_CONNECTION) {
					if (DEBUG)
						debug ("Using default Admin Session");
					statsPubSession = reg.getAdminSession();
				}
				else {
					if (DEBUG)
						debug("Constructing dedicated connection and session");
					dedicatedConnection = true;
					try {
						// The dedicated connection is attached to the admin connection. If any
						// step fails, statsPubSession stays null.
						statsConnection = new Connection("StatsMonitor", null, new MessageHandler(null,true,true));
						statsConnection.connect(reg.getAdminConnection());
						statsPubSession = statsConnection.getDefaultSession();
					} catch (Exception e) {
						if (DEBUG)
							debug("Failure to construct dedicated connection - " + e);
					}
				}
			}
			
			if (Config.METRICS_MONITOR_OUTPUT != null) {
				if (DEBUG)
					debug("Creating "+(binary?"binary ":"")+"output file " + Config.METRICS_MONITOR_OUTPUT);
				try {
					// The file is truncated and receives its header once, here; each cycle then
					// adds a stats block. If creation fails, both streams stay null and file
					// output is skipped.
					FileOutputStream out = new FileOutputStream(new File(Config.METRICS_MONITOR_OUTPUT));
					if (binary) {
						statsOutBinary = new DataOutputStream(out);
						writeHeader();
						statsOutBinary.flush();
					} else {
						statsOutAscii = new PrintWriter(out);
						writeHeader();
						statsOutAscii.flush();
					}
				} catch (Exception e) {
					if (DEBUG)
						debug("Failure to create file " + Config.METRICS_MONITOR_OUTPUT + " - " + e);
				}
			}
		}

		public void threadMain() {
			if (Broker.exiting)
				return;
			
			if (DEBUG) {
				StringBuffer sb = new StringBuffer("Starting with interval = ").append(monitorInterval).append(" ms")
					.append(" Events = ").append(Config.METRICS_MONITOR_EVENTS)
					.append(" Output = ").append(Config.METRICS_MONITOR_OUTPUT)
					.append(" MetricsManager available = ").append((m_metricsManager != null));
				debug(sb.toString());
			}
			if (m_metricsManager != null) 
			{
				// register indicator for metrics manager reset
				IStatisticProvider[] providers = {new IStatisticProvider() {
					public void updateStatistic(ISampledStatistic statistic) {	} 
					
					public void resetStatistic(ISampledStatistic statistic) {
						if (DEBUG)
							debug("Metrics Manager Reset called");
						m_metricsManagerReset = true;
					}
				}};
				
				// create statistic specifying a dummy metric display name & ID
				IStatistic watch = StatisticsFactory.createStatistic((short) 0, false, providers, (short) 0);
				m_metricsManager.registerStatistic(watch);
			}
			
			lastMonitorTime = System.currentTimeMillis();
			
			while (!Thread.interrupted() && !Broker.exiting) {
				
				long now = System.currentTimeMillis();
				// Scheduled from the start of the previous cycle. If a cycle overran, the next one
				// starts at once without sleeping.
				long sleepTime = (lastMonitorTime + monitorInterval) - now;
				if (sleepTime > 0) {
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException ie) {
						// An interrupt during the sleep ends the loop.
						break;
					}
				}
				
				lastMonitorTime = System.currentTimeMillis();
				
				IMetricsData metricsData = null;
				if (m_metricsManager != null) {
					// Fetched once per cycle, so the topic and the file carry the same snapshot.
					metricsData = getMetricsData();
					if (m_metricsManagerReset) {
						m_writeMetricsHeader = true;
						m_pubMetricsHeader = true;
					}
				}
				
				if (statsPubSession != null) 
				{
					try {
						if (DEBUG)
							debug(System.currentTimeMillis() + ": Publishing to " + statsTopic);
						// Published body: the broker name, then the getStats block, then an
						// optional reset marker, the header and the data block.
						Message m = new Message(statsTopic);
					
						m.writeUTF(Config.BROKER_NAME); 
				
						Message msg = getStats(m);
						
						Message msg1 = writeMetricsData(msg, metricsData);
												
						Envelope env = new Envelope(msg1);
						statsPubSession.publishInternal(env, 0, false, true);
					} catch (Exception e) {
						if (DEBUG)
							debug("Failure to publish to " + statsTopic + " - " + e);
					}
				}
				
				if (binary) 
				{
					if (statsOutBinary != null) {
						try {
							if (DEBUG)
								debug(System.currentTimeMillis() + ": Writing to " + Config.METRICS_MONITOR_OUTPUT);
							getStats(statsOutBinary);	
							
							writeMetricsData(metricsData);
							
							statsOutBinary.flush();
						} catch (Exception e) {
							if (DEBUG)
								debug("Failure to write to " + Config.METRICS_MONITOR_OUTPUT + " - " + e);
						}
					}
				}
				else 
				{
					if (statsOutAscii != null) {
						try {
							if (DEBUG)
								debug(System.currentTimeMillis() + ": Writing to " + Config.METRICS_MONITOR_OUTPUT);
							getStats(statsOutAscii);
							
							writeMetricsData(metricsData);
							
							statsOutAscii.flush();
						} catch (Exception e) {
							if (DEBUG)
								debug("Failure to write to " + Config.METRICS_MONITOR_OUTPUT + " - " + e);
						}
					}
				}
				
				m_metricsManagerReset = false;
			}
		}
		
		/**
		 * Takes a full snapshot from the manager. In DEBUG, each metric is logged with its
		 * timestamp, identity hash and value.
		 */
		private IMetricsData getMetricsData() 
		{
			if (m_metricsManager == null) {
				return null;
			}
			
			IMetricsData metricsData = m_metricsManager.getAllMetricsData();
			
			if (DEBUG)
			{
				long now = System.currentTimeMillis();
				debug("[" + DATE_FORMAT.format(new Date(now)) + "] ****** MF Metrics Data ********");
				
				IMetric[] metrics = metricsData.getMetrics();
				
        	    for (int i = 0; i < metrics.length; i++)
        	    {
				    long timestamp         = metrics[i].getCurrencyTimestamp();
        	        IMetricIdentity id     = metrics[i].getMetricIdentity();
        	        long        hash       = ((MetricIdentity)id).getHash();        	        
			        long        value      = metrics[i].getValue();
			        String time            = "[" + DATE_FORMAT.format(new Date(timestamp)) + "]";
			        debug(time + " " + id + "(" + hash + ")  = " + value);
        	    }
			}
			
			return metricsData;
		}
		
		/**
		 * File block: an optional reset marker, the metrics header on first use or after a reset,
		 * then the marker, the snapshot timestamp, the metric count and a hash/value long pair per
		 * metric. The hash is what ties values back to header records.
		 */
		void writeMetricsData(IMetricsData data) 
		{
			if (data == null)
				return;
			
			IMetric[] metrics = data.getMetrics();
			
			if (m_metricsManagerReset) {
				writeString("*RESET");
			}
			
			if (m_writeMetricsHeader)
			{
				writeMetricsHeader(data);
				m_writeMetricsHeader = false;
			}
			
			long timestamp = data.getCurrencyTimestamp();
			writeString("*DATA");
			writeLong(timestamp);
			writeInt(metrics.length);
			
    	    for (int i = 0; i < metrics.length; i++)
    	    {
    	        IMetricIdentity id     = metrics[i].getMetricIdentity();
    	        long hash = ((MetricIdentity)id).getHash();
    	        long value  = metrics[i].getValue();
    	        
    	        writeLong(hash);
    	        writeLong(value);
    	    }
			
		}
		
		/**
		 * Message counterpart of the file writer, in the same order. IOExceptions from writeUTF
		 * are ignored, so one failed marker does not stop the block.
		 */
		private Message writeMetricsData(Message msg, IMetricsData data) 
		{
			if (data == null)
				return msg;
			
			IMetric[] metrics = data.getMetrics();
			
			if (m_metricsManagerReset) {
				try {
					msg.writeUTF("*RESET*");
				} catch (IOException e) {
				}
			}
			
			if (m_pubMetricsHeader)
			{
				writeMetricsHeader(msg, data);
				m_pubMetricsHeader = false;
			}
			
			try {
				msg.writeUTF("*DATA");
			} catch (IOException e) {
			}
			
			long timestamp = data.getCurrencyTimestamp();
			msg.writeLong(timestamp);
			msg.writeInt(metrics.length);
			
    	    for (int i = 0; i < metrics.length; i++)
    	    {
    	        IMetricIdentity id     = metrics[i].getMetricIdentity();
    	        long hash = ((MetricIdentity)id).getHash();
    	        long value  = metrics[i].getValue();
    	        
    	        msg.writeLong(hash);
    	        msg.writeLong(value);
    	    }
			
			return msg;
		}
		
		/**
		 * Written once when the file opens: a banner, the format version, the refresh, collection
		 * and monitor settings as raw Config values (not the clamped ones), the broker name and
		 * the value count, then one record per statistic id.
		 */
		void writeHeader() {

			long now = System.currentTimeMillis();
			String banner = "SonicMQ Metrics Monitor Output File - created on " + DATE_FORMAT.format(new Date(now)) + "\nBy broker \"" + Config.BROKER_NAME + "\" "
					+ Config.RELEASE + prAccessor.getString("STR274")
					+ 32 + "\n";
			
			if (m_metricsManager != null)
				banner += "\n in Management Container\n";

			writeString(banner);
			writeInt(StatsManager.MONITOR_VERSION);
			writeInt(Config.METRICS_REFRESH_INTERVAL);
			writeInt(Config.METRICS_COLLECTION_INTERVAL);
			writeInt(Config.METRICS_MONITOR_INTERVAL);
			writeString(Config.BROKER_NAME);
			writeInt(numOutputValues);

			// Inverts GetStats.metricKeys so each statistic id can be looked up back to its key;
			// an id with no key gets an empty string.
			HashMap idToKey = new HashMap();
			Enumeration keys = GetStats.metricKeys.keys();
			while (keys.hasMoreElements()) {
				Object k = keys.nextElement();
				idToKey.put(GetStats.metricKeys.get(k), k);
			}

			
			
			Enumeration<IStatsProvider> entries = stats.elements();

			IStatsProvider obj = null;

			while (entries.hasMoreElements()) {
				obj = entries.nextElement();
				Enumeration ids = obj.getStatisticsIds();
				while (ids.hasMoreElements()) {
					int id = (Integer) ids.nextElement();
					String key = (String)idToKey.get(new Integer(id));
					if (key == null)
						key = "";
					int type = obj.getStatisticType(id);
					String caption = (String) GetStats.metricCaptions.get(new Integer(id));

					// Each id record is the id, then a semicolon-separated string of facility
					// name, key, statistic type and caption.
					writeInt(id);
					writeString(StatsMetrics.getFacilityName(obj.getFacilityId())+";" + key + ";"
							+ type + ";" + caption);
				}
			}

			flush();
		}
		
		/**
		 * Writes the manager's collection and refresh intervals and the metric count. Then, for
		 * each metric that has info, it writes the hash and a semicolon-joined description string;
		 * a metric without info produces no record.
		 */
		private void writeMetricsHeader(IMetricsData data)
		{
			if (data == null) {
				return;
			}
			
    	    writeString("*HEADER");
    	    writeLong(m_metricsManager.getCollectionInterval());
    	    writeLong(m_metricsManager.getRefreshInterval());
    	    
    	    IMetric[] metrics = data.getMetrics();
    	    
    	    writeInt(metrics.length);
    	                
    	    for (int i = 0; i < metrics.length; i++)
    	    {
    	        IMetricIdentity id     = metrics[i].getMetricIdentity();
    	        String name = id.getName();
    	        long hash = ((MetricIdentity)id).getHash();
    	        
    	        IMetricInfo info = m_metricsManager.getMetricInfo(id);
    	        
    	        if (info != null)
    	        {
    	            String desc = info.getDescription();
    	            boolean isInstance = info.isInstanceMetric();
    	            boolean isDynamic = info.isDynamic();
    	            short type = info.getValueType();
    	            boolean supportsHi = info.supportsHighThresholdAlerts();
    	            boolean supportsLo = info.supportsLowThresholdAlerts();
    	            String units =  info.getUnits();
    	            if (DEBUG)
    	            	debug("\nMetric = " + name +
    	                             "\ntype = " + type + "\n" +
    	                             "hash = " + hash + "\n" +
    	                             "dynamic = " + isDynamic + "\n" +
    	                             "instance = " + isInstance + "\n" +
    	                             "desc = " + desc + "\n" +
    	                             "Alerts: High = " + supportsHi + " Low = " + supportsLo + " Units = " + units);
    	            
    	            String del = ";";
    	            writeLong(hash);
    	            writeString(name + del + type + del + isInstance +
    	                           del + isDynamic + del + desc +
    	                           del + supportsHi + del + supportsLo +
    	                           del + units);
    	        }
    	    }// end for all metrics		
    	    
    	    flush();
		}
		
		/**
		 * Message form of the header, with the same field order as the file version.
		 */
		private Message writeMetricsHeader(Message msg, IMetricsData data)
		{
			if (data == null) {
				return msg;
			}
			try {
				msg.writeUTF("*HEADER");
			} catch (IOException e) {
			}
    	    msg.writeLong(m_metricsManager.getCollectionInterval());
    	    msg.writeLong(m_metricsManager.getRefreshInterval());
    	    
    	    IMetric[] metrics = data.getMetrics();
    	    
    	    msg.writeInt(metrics.length);
    	                
    	    for (int i = 0; i < metrics.length; i++)
    	    {
    	        IMetricIdentity id     = metrics[i].getMetricIdentity();
    	        String name = id.getName();
    	        long hash = ((MetricIdentity)id).getHash();
    	        
    	        IMetricInfo info = m_metricsManager.getMetricInfo(id);
    	        
    	        if (info != null)
    	        {
    	            String desc = info.getDescription();
    	            boolean isInstance = info.isInstanceMetric();
    	            boolean isDynamic = info.isDynamic();
    	            short type = info.getValueType();
    	            boolean supportsHi = info.supportsHighThresholdAlerts();
    	            boolean supportsLo = info.supportsLowThresholdAlerts();
    	            String units =  info.getUnits();
    	            if (DEBUG)
    	            	debug("\nMetric = " + name +
    	                             "\ntype = " + type + "\n" +
    	                             "hash = " + hash + "\n" +
    	                             "dynamic = " + isDynamic + "\n" +
    	                             "instance = " + isInstance + "\n" +
    	                             "desc = " + desc + "\n" +
    	                             "Alerts: High = " + supportsHi + " Low = " + supportsLo + " Units = " + units);
    	            
    	            String del = ";";
    	            msg.writeLong(hash);
    	            try {
						msg.writeUTF(name + del + type + del + isInstance +
    	                           del + isDynamic + del + desc +
    	                           del + supportsHi + del + supportsLo +
    	                           del + units);
					} catch (IOException e) {
					}
    	        }
    	    }// end for all metrics
    	    
    	    return msg;
		}
		
		/**
		 * In text mode, each value goes on its own line. In binary mode, IOExceptions are
		 * swallowed, so a failing write is silent and the cycle continues.
		 */
		void writeString(String s) {
			if (binary) {
				try {
					statsOutBinary.writeUTF(s);
				} catch (IOException e) {
				}
			}
			else
				statsOutAscii.println(s);
		}
	
		void writeInt(int n) {
			if (binary) {
				try {
					statsOutBinary.writeInt(n);
				} catch (IOException e) {
				}
			}
			else
				statsOutAscii.println(n);
		}
		
		void writeLong(long n) {
			if (binary) {
				try {
					statsOutBinary.writeLong(n);
				} catch (IOException e) {
				}
			}
			else
				statsOutAscii.println(n);
		}
	
		void flush() {
			if (binary) {
				try {
					statsOutBinary.flush();
				} catch (IOException e) {
				}
			}
			else
				statsOutAscii.flush();
		}
	
	} /* end StatsMonitor */
	
}
