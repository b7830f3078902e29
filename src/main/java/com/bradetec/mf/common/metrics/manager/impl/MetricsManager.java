/*
 * Keeps the metric catalogue of one component, tracks which metrics and alert thresholds are
 * enabled, binds registered metric identities to statistics and analyzers, and samples those
 * statistics on a timer. Metric infos given to the constructor form a fixed catalogue; the enable
 * and disable calls edit a set of enabled identities and patterns, while registerMetric adds an
 * entry that data reads can evaluate. After init, the first registerMetric call starts a daemon
 * Timer whose MetricRefresher calls refresh on each tick: providers update sampled statistics,
 * statistics refresh, and active alerts are checked and sent as notifications. Data reads evaluate
 * each registered metric's analyzer and derive a currency timestamp. State is guarded by the
 * manager's monitor, and the active-alert set also by its own lock; a static registry of managers
 * feeds a diagnostics provider that traces registration counts and dumps state.
 */
package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.impl.Alert;
import com.bradetec.mf.common.metrics.impl.Metric;
import com.bradetec.mf.common.metrics.impl.MetricIdentity;
import com.bradetec.mf.common.metrics.impl.MetricInfo;
import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.IMetricAnalyzer;
import com.bradetec.mf.common.metrics.manager.IMetricsManager;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.ISampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.IStatisticProvider;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.sdf.AbstractDiagnosticsProvider;
import com.bradetec.sdf.DiagnosticsManagerAccess;
import com.bradetec.sdf.IDiagnosticsManager;
import com.bradetec.sdf.IStateWriter;
import com.bradetec.sdf.ITracer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation of IMetricsManager and IMetricsRegistrar that holds the
 * static and dynamic metrics metadata of a component.
 *
 * The MetricsManager registers the metrics at construction time by keeping 
 * an internal map of all local applicable IMetricInfo to their MetricIdentity.
 * If a function requires a particular metricinfo, the internal map is consulted,
 * and if not found, a check to the containing parent node is also performed. 
 */

public class MetricsManager implements IMetricsManager, IMetricsRegistrar
{
    // SDF
    private static final int         SDF_TRACE_NOTHING            = 0;
    /**
     * Trace mask bits tested with &: VERBOSE is 1 and REGISTRATION_COUNTS is 2, so a level of 3
     * sets both and 2 alone gives the less frequent count tracing.
     */
    private static final int         SDF_TRACE_VERBOSE            = 1;
    private static final int         SDF_TRACE_REGISTRATION_COUNTS = 2;
    
    /**
     * Names of the two diagnosed object instances; each has its own trace mask below and is
     * accepted as the doiID of the trace operations.
     */
    private static final String      SDF_DOIID_STATISTICS = "Statistics";
    private static final String      SDF_DOIID_METRICS = "Metrics";
    
    /**
     * Static and public, so one updateTraceLevel call through the diagnostics provider changes
     * tracing for every manager at once.
     */
    public static int                m_sdfStatisticsTraceMask = SDF_TRACE_NOTHING;
    public static int                m_sdfMetricsTraceMask = SDF_TRACE_NOTHING;
    /**
     * Starts at -1 because init registers the time-keeper statistic through registerStatistic,
     * which brings the count to 0; from then on only statistics registered by callers are counted.
     */
    private long                     m_statisticRegistrations = -1;
    /**
     * Counters read by the diagnostics tracer; the unregistration counts decide when a trace line
     * is written, on every 500th unregistration or every 100th in verbose mode.
     */
    private long                     m_statisticUnregistrations = 0;
    private long                     m_metricRegistrations = 0;
    private long                     m_metricUnregistrations = 0;
    
    /**
     * Static registry of live managers: the constructor adds each one, cleanup removes it, and
     * appendStateDump walks a clone of it to dump every manager.
     */
    private static HashSet           m_metricsManagers = new HashSet();
    
    /**
     * Both are created once per class load in the static block below, so all managers share one
     * diagnostics provider.
     */
    private static IDiagnosticsManager m_diagnosticsManager;
    private static MetricsManagerDiagnostics m_metricsManagerDiagnostics;
    
    /**
     * Console debug switches; statistic output is suppressed for the component named AGENT unless
     * DEBUG_AGENT is also set, as each DEBUG_STATS check adds (DEBUG_AGENT || !m_isAgent).
     */
    private static boolean DEBUG_CONFIG = false;
    private static boolean DEBUG_METRICS = false;
    private static boolean DEBUG_STATS = false;
    private static boolean DEBUG_ALERTS = false;
    private static boolean DEBUG_AGENT = false;
    
    private static String METRICID_NONNULL = "Metric identity cannot be null"; //$NON-NLS-1$
    private static String STATISTIC_NONNULL = "Statistic cannot be null"; //$NON-NLS-1$

    /**
     * Set only once by init; a second init throws IllegalStateException, and sendAlertNotification
     * throws while it is still null.
     */
    private IComponentContext m_mfContext;
    private String m_componentName = "";
    /**
     * True when the component name equals AGENT; it only gates the statistic debug output.
     */
    private boolean m_isAgent;
    /**
     * Once cleanup sets this, registration, enabling, resetting, interval restarts and refresh
     * ticks return early; the cleared collections are never rebuilt.
     */
    private   boolean m_isClosing = false;
    
    /**
     * Maps each IMetricIdentity to its IMetricInfo and is filled only by the constructor; lookups
     * go through getMetricInfo, which also maps a concrete instance id to its instance-metric
     * parent's info.
     */
    protected HashMap m_metricInfos;
    /**
     * Maps each registered identity to its RegisteredMetric (statistic, analyzer and registration
     * number); only registerMetric adds entries and unregisterMetric or cleanup removes them.
     */
    protected HashMap m_activeMetrics;
    /**
     * Every statistic refreshed on each tick, including the time-keeper added by init; a statistic
     * shared by several metrics is held once because registerStatistic skips duplicates.
     */
    protected HashSet m_statistics;
    /**
     * Enabled identities and patterns; the constructor adds every non-dynamic info, and the
     * disable methods only remove entries whose info is dynamic, so those stay enabled.
     */
    protected HashSet m_enabledMetricsPatterns;
    
    /**
     * Maps a metric identity (a node or a concrete instance) to the Set of alerts enabled for it;
     * disableAlerts removes a key once its set becomes empty.
     */
    protected HashMap m_enabledAlerts;
    /**
     * Alerts checked on each refresh; besides the manager monitor it is locked on its own, because
     * getActiveAlerts reads it without taking the manager's lock.
     */
    protected HashSet m_activeAlerts;
    /**
     * Pre-incremented for each registration, so the first RegisteredMetric gets 1; the number is
     * later copied into identities with setHash.
     */
    protected long m_currentMetricId = 0;
    
    /**
     * Set together by registerAlertNotificationProperties; the map is kept by reference and
     * emptied by cleanup.
     */
    private Map m_alertNotificationAttributes = null;
    private short m_alertNotificationCategory = 0;
    /**
     * Written at the start of every refresh; internalGetMetricsData compares value timestamps
     * against it to detect a refresh that happened between reads.
     */
    protected long m_currencyTimestamp;
    
    /**
     * Time-keeper statistic created in init and sampled with the wall clock;
     * getElapsedCollectionTime reads it through the Total analyzer.
     */
    protected HistoricalStatistic m_elapsedCollectionTimeStatistic;
    protected IMetricAnalyzer m_elapsedCollectionTimeAnalyzer;
    protected Timer m_intervalTimer;
    
    /**
     * Limits enforced by setRefreshInterval, in milliseconds: 5 000 (5 s) to 900 000 (15 min).
     */
    protected static final long MIN_REFRESH_INTERVAL= 5 * 1000;
    protected static final long MAX_REFRESH_INTERVAL= 15 * 60 * 1000;
    
    /**
     * Limits enforced by setCollectionInterval, in milliseconds: 60 000 (1 min) to 86 400 000 (24
     * h).
     */
    protected static final long MIN_COLLECTION_INTERVAL= 1 * 60 * 1000;
    protected static final long MAX_COLLECTION_INTERVAL= 24 * 60 * 60 * 1000;
    
    // The absolute max allowed numHistoricalValues (not includes Value and Value*Factor) 
    protected static final int MAX_HISTORY_VALUES= 250;
   
    /**
     * Default refresh tick of 20 000 ms; both interval setters write this value back, together
     * with the default collection interval, when the history limit is exceeded.
     */
    protected long m_refreshInterval= 20 * 1000;
    
    protected long m_collectionInterval= 10 * 60 * 1000;
    
    protected boolean m_repeatAlerts= false;
    
    /**
     * History length kept by each historical statistic, collection interval divided by refresh
     * interval: with the defaults 600 000 / 20 000 = 30. Recomputed by both setters and pushed to
     * statistics by startRefreshing.
     */
    protected int m_numHistoricalValues= (int) (m_collectionInterval / m_refreshInterval);
    
    /**
     * Shared zero-length arrays handed to toArray so the returned arrays have the right element
     * type.
     */
    protected static final IMetricInfo[] EMPTY_INFO_ARRAY= new IMetricInfo[0];
    protected static final IMetric[] EMPTY_METRIC_ARRAY= new IMetric[0];
    protected static final IAlert[] EMPTY_ALERT_ARRAY= new IAlert[0];
    
    /**
     * One analyzer per value type 0 to 13, created lazily by getMetricAnalyzer and shared by every
     * metric of that type in this manager.
     */
    protected IMetricAnalyzer[] m_defaultAnalyzers= new IMetricAnalyzer[14];
    
    static {  
        // Runs once when the class loads: creates the diagnostics manager and registers the single
        // diagnostics provider used by all managers.
        m_diagnosticsManager = DiagnosticsManagerAccess.createManager();
        m_metricsManagerDiagnostics = new MetricsManagerDiagnostics();
        m_metricsManagerDiagnostics.register();
    }
    
    /**
     * Constructs a MetricsManager object for the given metric infos.
     * All non-dynamic metrics are enabled.
     * 
     * @param metricInfos The metric infos managed by this metrics manager
     */
    public MetricsManager(IMetricInfo[] metricInfos)
    {
        m_metricInfos = new HashMap();
        m_activeMetrics = new HashMap();
        m_statistics = new HashSet();
        m_enabledMetricsPatterns = new HashSet();
        m_enabledAlerts = new HashMap();
        m_activeAlerts = new HashSet();

        // Each info is keyed by its own identity, so a later info with an equal identity replaces
        // an earlier one. Non-dynamic infos are enabled immediately and stay enabled, since the
        // disable paths skip non-dynamic metrics.
        for (int i= 0; i < metricInfos.length; i++) {
            if (DEBUG_CONFIG) System.out.println("MetricsManager " + metricInfos[i]); //$NON-NLS-1$
            m_metricInfos.put(metricInfos[i].getMetricIdentity(), metricInfos[i]);
            if (!metricInfos[i].isDynamic()) {
                m_enabledMetricsPatterns.add(metricInfos[i].getMetricIdentity());
            }
        }
        
        // Adds the new manager to the static registry before init, so a state dump can list it
        // from then on until cleanup removes it.
        m_metricsManagers.add(this);
    }
    
    // @see com.bradetec.mf.common.metrics.manager.IMetricsManager#init(com.bradetec.mf.common.IComponentContext)
    public synchronized void init(IComponentContext mfContext)
    {
    	// The context can be set only once; it supplies the component name and later creates and
    	// sends alert notifications.
    	if (m_mfContext != null) {
    		throw new IllegalStateException("Context already set"); //$NON-NLS-1$
    	}
        m_mfContext= mfContext; 
        m_componentName = m_mfContext.getComponentName().getComponentName();
        m_isAgent = m_componentName.equals("AGENT");
        
        // Special statistic and analyzer for collection time totals
        //
        m_elapsedCollectionTimeAnalyzer= getMetricAnalyzer((short) 2); 
        
        // Provider that feeds the current wall-clock time into the time-keeper both on update and
        // on reset, so every refresh tick and every reset records a time sample.
        IStatisticProvider collectionTimeProvider= new IStatisticProvider() {
            public void updateStatistic(ISampledStatistic statistic) {
                statistic.updateValue(System.currentTimeMillis());
            }
            public void resetStatistic(ISampledStatistic statistic) {
                statistic.updateValue(System.currentTimeMillis());
            }
        };
        
        // Wraps the provider in a historical sampled statistic, so refresh calls the provider
        // before refreshing the statistic and the history is resized along with the others.
        m_elapsedCollectionTimeStatistic= new HistoricalSampledStatistic((short) 0, 
                                                                    true, 
                                                                    false, 
                                                                    new IStatisticProvider[] { collectionTimeProvider });
        m_elapsedCollectionTimeStatistic.m_name = "TimeKeeper"; //$NON-NLS-1$

        // Registered as a statistic with no metric, so it is sampled on each tick but never
        // appears in metric data; state dumps skip it and subtract one from the statistics count.
        registerStatistic(m_elapsedCollectionTimeStatistic);
    }
    
    /**
     * Removes the manager from the diagnostics registry, sets the closing flag, cancels the timer
     * and empties the runtime collections; metric infos are kept. A refresher tick already waiting
     * for the monitor sees the flag and returns without refreshing.
     */
    public synchronized void cleanup()
    {
        m_metricsManagers.remove(this);
        m_isClosing = true;
        if (m_intervalTimer != null) {
            m_intervalTimer.cancel();
        }
        m_activeMetrics.clear();
        m_statistics.clear();
        m_enabledMetricsPatterns.clear();
        m_enabledAlerts.clear();
        m_activeAlerts.clear();
        if (m_alertNotificationAttributes != null) {
            m_alertNotificationAttributes.clear();
        }
    }
    
    //@see com.bradetec.mf.common.metrics.manager.IMetricsManager#registerAlertNotificationProperties(short, java.util.Map)
    public void registerAlertNotificationProperties(short category, Map attributes)
    {
        // Stored as given and applied to every later alert notification; the map is used by
        // reference, not copied.
        m_alertNotificationCategory = category;
        m_alertNotificationAttributes = attributes;
    }
    
    /**
     * Includes the time-keeper statistic once init has run; read without taking the manager lock.
     */
    public int getStatisticCount() 
    {
        return m_statistics.size();
    }
    
    /**
     * Hidden infos are left out; getAllMetricsInfo returns them too.
     */
    public IMetricInfo[] getMetricsInfo() 
    {
        return internalGetMetricsInfo(false);
    }
    
    /**
     * Delegates with includeAll false; getTriggeredAlerts decides whether exceeded alerts are
     * attached to the returned metrics.
     */
    public synchronized IMetricsData getMetricsData(IMetricIdentity[] ids, Boolean getTriggeredAlerts) 
    {
        return internalGetMetricsData(ids,getTriggeredAlerts, false);
    }
    
    /**
     * Hidden metrics are left out; with null ids every other registered identity is returned.
     */
    public synchronized IMetricIdentity[] getActiveMetrics(IMetricIdentity[] ids)
    {
        return internalGetActiveMetrics(ids, false);
    }

    /**
     * Resets each statistic, then lets the providers of sampled statistics re-seed them (the
     * time-keeper records the current time), then restarts the timer. Nothing happens once the
     * manager is closing.
     */
    public synchronized void resetMetrics()
    {
        if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent)) System.out.println(System.currentTimeMillis() + " [" + m_componentName + "] *** MetricsManager.resetMetrics"); //$NON-NLS-1$//$NON-NLS-2$
        if (m_isClosing) return;
        IStatistic statistic;
        for (Iterator iterator = m_statistics.iterator(); iterator.hasNext();) {
            statistic = (IStatistic) iterator.next();
            statistic.reset();
            if (statistic instanceof ISampledStatistic) {
                IStatisticProvider[] providers = ((ISampledStatistic) statistic).getStatisticProviders();
                for (int i = 0; i < providers.length; i++) {
                    providers[i].resetStatistic((ISampledStatistic) statistic);
                }
            }
        }
        // The restart reapplies the history length, replaces the timer and runs a refresh at once,
        // so ticks are counted from the reset.
        startRefreshing();
    }

    public synchronized IMetricIdentity[] getEnabledMetrics(IMetricIdentity[] ids)
    {
        return internalGetEnabledMetrics(ids, false);
    }
    
    /**
     * Throws on null; otherwise true when id passes isInstanceOf against any enabled identity or
     * pattern. A snapshot array is scanned and null entries are skipped.
     */
    public synchronized boolean isInstanceEnabled(IMetricIdentity id)
    {
        if (id == null) {
            throw new IllegalArgumentException(METRICID_NONNULL);
        }
        IMetricIdentity[] idPatterns = (IMetricIdentity[]) 
            m_enabledMetricsPatterns.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
        for (int i= 0; i < idPatterns.length; i++) {
            if (idPatterns[i] != null && id.isInstanceOf(idPatterns[i])) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * With null ids, every enabled alert is returned; otherwise alerts of keys that pass
     * isInstanceOf against at least one given id. A key matching several ids still contributes its
     * alerts once, since the flag is only set to true.
     */
    public synchronized IAlert[] getEnabledAlerts(IMetricIdentity[] ids)
    {
        ArrayList retAlerts= new ArrayList();
        for (Iterator it= m_enabledAlerts.keySet().iterator(); it.hasNext();) {
            IMetricIdentity id= (IMetricIdentity) it.next();
            boolean check= false;
            if (ids == null) {
                check= true;
            } else {
                for (int i= 0; i < ids.length; i++) {
                    if (id.isInstanceOf(ids[i])) {
                        check= true;
                    }
                }
            }
            if (!check) {
                continue;
            }
            Set alerts= (Set) m_enabledAlerts.get(id);
            if (alerts != null) {
                for (Iterator it1= alerts.iterator(); it1.hasNext();) {
                    retAlerts.add(it1.next());
                }
            }
        }
        // Debug listing of the active alerts, taken under the alert-set lock so it cannot
        // interleave with activation or removal.
        if (DEBUG_ALERTS) {
            System.out.println("[" + m_componentName + "] Active Alerts:"); //$NON-NLS-1$ //$NON-NLS-2$
            synchronized (m_activeAlerts) {
                for (Iterator it1= m_activeAlerts.iterator(); it1.hasNext();) {
                    System.out.println((IAlert) it1.next());
                }
            }
        }
        return (IAlert[]) retAlerts.toArray(EMPTY_ALERT_ARRAY);
    }
    
    /**
     * Copies the active alerts under the alert-set lock only; it does not take the manager
     * monitor.
     */
    public IAlert[] getActiveAlerts()
    {
        ArrayList retAlerts= new ArrayList();
        synchronized (m_activeAlerts) {
            for (Iterator it= m_activeAlerts.iterator(); it.hasNext();) {
                retAlerts.add(it.next());
            }
        }
        return (IAlert[]) retAlerts.toArray(EMPTY_ALERT_ARRAY);
    }
    
    /**
     * Throws on a null array and returns an empty array while closing. The result holds every
     * accepted alert, including ones already enabled; alerts for unresolvable ids, wildcard
     * instance names or an unsupported threshold direction are skipped.
     */
    public synchronized IAlert[] enableAlerts(IAlert[] enableAlerts)
    {
        if (enableAlerts == null) {
            throw new IllegalArgumentException("List of alerts cannot be null"); //$NON-NLS-1$
        }
        if (m_isClosing) return EMPTY_ALERT_ARRAY;
        
        ArrayList retEnabled= new ArrayList();
        for (int i= 0; i < enableAlerts.length; i++) {
            IMetricIdentity id= enableAlerts[i].getMetricIdentity();
            // getMetricNodeId returns null when getMetricInfo cannot resolve the id;
            // isInstancePattern is true for instance names containing a * outside a .* sequence.
            if (getMetricNodeId(id) == null || isInstancePattern(id)) {
                continue;  // not for recognized metric or pattern
            }
            // Cannot be null here, because getMetricNodeId already resolved the same id.
            IMetricInfo info= getMetricInfo(id);
            // && binds tighter than ||, so this skips a high alert when the metric has no
            // high-threshold support, or a low alert when it has no low-threshold support.
            if (enableAlerts[i].isHighThreshold() && !info.supportsHighThresholdAlerts() ||
                !(enableAlerts[i].isHighThreshold()) && !info.supportsLowThresholdAlerts()) {
                continue;  // not enabling threshold not supported
            }
            Set alerts= (Set) m_enabledAlerts.get(id);
            if (alerts == null) {
                alerts= new HashSet();
                m_enabledAlerts.put(id, alerts);
                if (DEBUG_ALERTS) System.out.println("[" + m_componentName + "] Enabling alert " + id); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // matchAlert compares with equals, so an alert equal to one already in the set is
            // neither added nor activated again, though it is still returned.
            if (matchAlert(alerts, enableAlerts[i]) == null) {
                alerts.add(enableAlerts[i]);
                // A non-instance metric activates the alert itself. For an id resolving to an
                // instance metric, a new alert with the same threshold is activated for each
                // active metric that isInstanceOf the id; registerMetric does the same for
                // instances registered later.
                if (!info.isInstanceMetric()) {
                    activateAlert(enableAlerts[i]);
                    if (DEBUG_ALERTS) System.out.println("[" + m_componentName + "] Activating alert " + enableAlerts[i]); //$NON-NLS-1$ //$NON-NLS-2$
                } else {
                    IMetricIdentity[] instances= getActiveInstanceMetrics(new IMetricIdentity[] { id });
                    for (int c= 0; c < instances.length; c++) {
                        IAlert childAlert= MetricsFactory.createAlert(instances[c], 
                                                                             enableAlerts[i].isHighThreshold(),
                                                                             enableAlerts[i].getThresholdValue());
                        activateAlert(childAlert);
                        if (DEBUG_ALERTS) System.out.println("[" + m_componentName + "] Activating alert " + childAlert); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
            }
            retEnabled.add(enableAlerts[i]);
        }
        return (IAlert[]) retEnabled.toArray(EMPTY_ALERT_ARRAY);
    }
    
    /**
     * Adds the alert only when no equal alert is active, so repeated enabling or re-registration
     * does not create duplicate checks.
     */
    private void activateAlert(IAlert alert)
    {
        synchronized (m_activeAlerts) {
            if (matchAlert(m_activeAlerts, alert) == null) {
                if (DEBUG_ALERTS) System.out.println("[" + m_componentName + "] Activating " + alert); //$NON-NLS-1$ //$NON-NLS-2$
                m_activeAlerts.add(alert);
            }
        }
    }

    
    /**
     * Removes each active alert whose Alert.isInstanceOf check against the given alert passes, not
     * only an equal one; removal goes through the iterator so the set can shrink during the scan.
     */
    private void deactivateAlert(IAlert alert)
    {
        synchronized (m_activeAlerts) {
            for (Iterator it= m_activeAlerts.iterator(); it.hasNext();) {
                IAlert match= (IAlert) it.next();
                if (((Alert) match).isInstanceOf(alert)) {
                    if (DEBUG_ALERTS) System.out.println("[" + m_componentName + "] deactivating " + match); //$NON-NLS-1$ //$NON-NLS-2$
                    it.remove();
                }
            }
        }
    }
    
    /**
     * Throws on a null array. Returns the stored alerts that equalled the requested ones, not the
     * caller's objects; requests for unresolvable ids or wildcard instance names are skipped.
     */
    public synchronized IAlert[] disableAlerts(IAlert[] disableAlerts)
    {
        if (disableAlerts == null) {
            throw new IllegalArgumentException("List of alerts cannot be null"); //$NON-NLS-1$
        }
        ArrayList retDisabled= new ArrayList();
        for (int i= 0; i < disableAlerts.length; i++) {
            IMetricIdentity id= disableAlerts[i].getMetricIdentity();
            if (getMetricNodeId(id) == null || isInstancePattern(id)) {
                continue;  // not for recognized metric or pattern
            }
            Set alerts= (Set) m_enabledAlerts.get(id);
            if (alerts != null) {
                IAlert match= matchAlert(alerts, disableAlerts[i]);
                if (match != null) {
                    if (DEBUG_ALERTS) System.out.println("[" + m_componentName + "] Disabling alert " + match); //$NON-NLS-1$ //$NON-NLS-2$
                    alerts.remove(match);
                    deactivateAlert(match);
                    retDisabled.add(match);
                }
                // clean up list
                if (alerts.size() == 0) {
                    m_enabledAlerts.remove(id);
                }
            }
        }
        return (IAlert[]) retDisabled.toArray(EMPTY_ALERT_ARRAY);
    }
    
    /**
     * Result [0] is what disableMetrics reported, [1] what enableMetrics newly enabled. Enabled
     * ids not equal to any requested id are disabled; no pattern matching is done here. Example:
     * enabled {A, B}, requested {B, C}: A is disabled, and only C is reported as newly enabled
     * because B is already present. A null request disables dynamic ids and enables nothing.
     */
    public synchronized IMetricIdentity[][] replaceEnabledMetrics(IMetricIdentity[] metricIds)
    {
        IMetricIdentity[][] result= new IMetricIdentity[2][];
        //disable old metrics and enable new metrics
        IMetricIdentity[] enabledMetricIds = getEnabledMetrics(null);
        if (enabledMetricIds.length > 0) {
            ArrayList disableMetricIdList = new ArrayList();
            for (int i = 0; i < enabledMetricIds.length; i++) {
                boolean disable = true;
                for (int j = 0; metricIds != null && j < metricIds.length; j++) {
                    if (enabledMetricIds[i].equals(metricIds[j])) {
                        disable = false;
                        break;
                    }
                }
                if (disable) {
                    disableMetricIdList.add(enabledMetricIds[i]);
                }
            }
            result[0] = disableMetrics(
                        (IMetricIdentity[]) disableMetricIdList.toArray(new IMetricIdentity[disableMetricIdList.size()]));
        }
        else {
            result[0] = IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY;
        }
        result[1] = (metricIds == null ? IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY : enableMetrics(metricIds));
        return result;
    }
    
    /**
     * Disables every enabled alert not equal to one in the new list, then enables the list; only
     * the enableAlerts result is returned, and the disabled alerts are not reported.
     */
    public synchronized IAlert[] replaceEnabledAlerts(IAlert[] alerts)
    {
        //disable old alerts and enable new alerts
        IAlert[] enabledAlerts =  getEnabledAlerts(null);
        if (enabledAlerts.length > 0) {
            ArrayList disableAlertList = new ArrayList();
            for (int i = 0; i < enabledAlerts.length; i++) {
                boolean disable = true;
                for (int j = 0; alerts != null && j < alerts.length; j++) {
                    if (enabledAlerts[i].equals(alerts[j])) {
                        disable = false;
                        break;
                    }
                }
                if (disable) {
                    disableAlertList.add(enabledAlerts[i]);
                }
            }
            disableAlerts((IAlert[]) disableAlertList.
                        toArray(new IAlert[disableAlertList.size()]));
        }
        return (alerts == null ? EMPTY_ALERT_ARRAY : enableAlerts(alerts));
    }
    
    /**
     * Same as enableMetrics but hidden metric infos are matched as well.
     */
    public synchronized IMetricIdentity[] enableAllMetrics(IMetricIdentity[] ids)
    {
        return internalEnableMetrics(ids, true);
    }
    
    public synchronized IMetricIdentity[] disableAllMetrics(IMetricIdentity[] ids)
    {
        return internalDisableMetrics(ids, true);
    }
    
    /**
     * Every info, hidden ones included, straight from the catalogue map.
     */
    public IMetricInfo[] getAllMetricsInfo()
    {
        return internalGetMetricsInfo(true);
    }
    
    public synchronized IMetricIdentity[] getAllEnabledMetrics(IMetricIdentity[] ids)
    {
        return internalGetEnabledMetrics(ids, true);
    }
    
    public synchronized IMetricIdentity[] getAllActiveMetrics(IMetricIdentity[] ids)
    {
        return internalGetActiveMetrics(ids, true);
    }
    
    public synchronized IMetricsData getAllMetricsData(IMetricIdentity[] ids, Boolean returnTriggeredAlerts)
    {
        return internalGetMetricsData(ids, returnTriggeredAlerts, true);
    }
    
    /**
     * Evaluates every registered metric, hidden ones included, without attaching triggered alerts.
     */
    public synchronized IMetricsData getAllMetricsData()
    {
        return internalGetMetricsData(m_activeMetrics.values());
    }
    
    /*
     * Returns the active metrics that are instances of the given instance metric parents.
     */
    private IMetricIdentity[] getActiveInstanceMetrics(IMetricIdentity[] ids)
    {
        // For each id whose info is an instance metric, collects the active identities that pass
        // isInstanceOf against it; ids of non-instance metrics contribute nothing. getMetricInfo
        // must resolve each id, or the isInstanceMetric call fails.
        ArrayList ret= new ArrayList();
        for (int i= 0; i < ids.length; i++) {
            IMetricInfo info= getMetricInfo(ids[i]);
            if (info.isInstanceMetric()) {
                for (Iterator it= m_activeMetrics.keySet().iterator(); it.hasNext();) {
                    IMetricIdentity match= (IMetricIdentity) it.next();
                    if (match.isInstanceOf(ids[i])) {
                        ret.add(match);
                    }
                }
            }
        }
        return (IMetricIdentity[]) ret.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
    }
    
    /**
     * Enables metrics with the supplied identities. This will enable 
     * the supplied metrics.  If a supplied metric identifies a 
     * hierarchical node then all instance metrics that are children 
     * of that node will be enabled (but not necessarily active).
     * @param ids The identities of the metrics to be enabled.
     * @return The list of identites of the metrics newly enabled
     */
    public synchronized IMetricIdentity[] enableMetrics(IMetricIdentity[] ids) 
    {
        // Returns the defined node identities that became newly enabled, not the caller's ids;
        // hidden infos are not matched.
        return internalEnableMetrics(ids, false);
    }
    
    /**
     * Disables metric reporting for the specified metrics. 
     * The disabled metrics will no longer be reported if and 
     * when they become  active. If a supplied metric identity is 
     * of a non-instance metric or hierarchical node, then the
     * metric(s) and all of the metric's instances (if any) 
     * will be disabled.
     * @param ids The identities of the metrics.
     * @return The list of identites of the metrics disabled
     */
    public synchronized IMetricIdentity[] disableMetrics(IMetricIdentity[] ids)
    {
        // Only ids whose info is dynamic are removed from the enabled set; for an instance-metric
        // parent id its enabled alerts are disabled instead.
        return internalDisableMetrics(ids, false);
    }
    
    /**
     * Unregisters a metric and its associated IStatistic.
     * @param id The metric identity.
     */
    public void unregisterMetric(IMetricIdentity id) 
    {
        // A null statistic means whatever statistic is currently registered for id is removed.
        unregisterMetric(id,null);
    }
    
    /**
     * Unregisters a metric and its associated IStatistic
     * if and only if the given statistic is currently 
     * registered to the metric.
     * @param id The metric identity.
     * @param statistic The statistic previously associated with this metric.
     */
    public synchronized void unregisterMetric(IMetricIdentity id, IStatistic statistic)
    {
        if (DEBUG_CONFIG || DEBUG_METRICS) {
            if (statistic == null) {
                System.out.println("[" + m_componentName + "] Unregistering metric " + id); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                System.out.println("[" + m_componentName + "] Unregistering metric " + id  //$NON-NLS-1$ //$NON-NLS-2$
                        + ", statistic " + statistic); //$NON-NLS-1$
            }
        }
        // getMetricInfo must resolve the id; instance-metric parents are rejected because only
        // their concrete instances are ever registered.
        IMetricInfo info= getMetricInfo(id);
        if (info.isInstanceMetric() && info.getMetricIdentity().equals(id)) {
            throw new IllegalArgumentException("Cannot unregister an instance metric parent"); //$NON-NLS-1$
        }
        // Non-dynamic metrics stay registered; the call returns without changing anything.
        if (!info.isDynamic()) {
            return;
        }
        RegisteredMetric metricDetails= (RegisteredMetric) m_activeMetrics.get(id);
        if (metricDetails == null) {
            return;
        }
        IStatistic registeredStatistic= metricDetails.getStatistic();
        // The map entry is removed before unregisterStatistic so that call no longer sees this
        // metric using the statistic; the statistic is dropped only if no other active metric
        // still references it.
        if (statistic == null || statistic == registeredStatistic) {
            m_activeMetrics.remove(id);
            // The count is raised before the trace call, so traceMetricRegistrations tests the new
            // value in its every-Nth check.
            m_metricUnregistrations++;
            m_metricsManagerDiagnostics.traceMetricRegistrations(this);
            unregisterStatistic(registeredStatistic);         
            // Removes only active alerts whose identity equals id; the enabled alerts stay, so
            // registering the id again activates them anew.
            deactivateAlerts(id);
        } else {
            if (DEBUG_CONFIG || DEBUG_METRICS) System.out.println("[" + m_componentName + "] Unregister skipped for metric " + id //$NON-NLS-1$ //$NON-NLS-2$
                    + ", statistic parameter does not match currently registered statistic"); //$NON-NLS-1$
            return;
        }
    }
    
    /**
     * Exact equality on the metric identity; unlike deactivateAlert no isInstanceOf matching is
     * used.
     */
    private void deactivateAlerts(IMetricIdentity metricId)
    {
        synchronized (m_activeAlerts) {
            for (Iterator it= m_activeAlerts.iterator(); it.hasNext();) {
                IAlert alert= (IAlert) it.next();
                if (metricId.equals(alert.getMetricIdentity())) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Returns the metrics refresh interval in milliseconds.
     */
    public long getRefreshInterval()
    {
        // Read without the manager lock.
        return m_refreshInterval;
    }
    
    /**
     * Sets the metrics refresh interval in milliseconds.
     * @param interval The refresh interval.
     */
    public synchronized void setRefreshInterval(long interval) throws MFException
    {
        if (interval < MIN_REFRESH_INTERVAL) {
            throw new MFException("Refresh interval cannot be < " + MIN_REFRESH_INTERVAL + " milliseconds."); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (interval > MAX_REFRESH_INTERVAL) {
            throw new MFException("Refresh interval cannot be > " + MAX_REFRESH_INTERVAL + " milliseconds."); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Example: with a collection interval of 3 600 000, a refresh of 10 000 gives 360, which
        // is over 250, so the defaults 20 000 and 600 000 are written back before the exception,
        // and the intervals change even though the call fails.
        int numHistoricalValues = (int) (m_collectionInterval / interval);
        
        // Too many historical values: fall back to the default intervals.
        if(numHistoricalValues > MAX_HISTORY_VALUES) {
            m_refreshInterval = 20 * 1000;
            m_collectionInterval = 10 * 60 * 1000;
            throw new MFException("Collection interval divided by Refresh interval cannot be > " + MAX_HISTORY_VALUES + "."); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        // Setting the current value again does nothing; otherwise the history length is recomputed
        // and the timer restarted, which also resizes every historical statistic.
        if (interval != m_refreshInterval) {
            m_refreshInterval = interval;
            m_numHistoricalValues = (int) (m_collectionInterval / m_refreshInterval);
            if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent)) System.out.println(System.currentTimeMillis() + " [" + m_componentName + "] *** MetricsManager.setRefreshInterval = " + interval); //$NON-NLS-1$//$NON-NLS-2$
            if (m_isClosing) return;
            startRefreshing();
        }
    }
    
    /**
     * Returns the metrics collection interval in milliseconds.
     */
    public long getCollectionInterval()
    {
        return m_collectionInterval;
    }
    
    /**
     * Sets the metrics interval over which statistics are collected (used for statistics retention).
     * @param interval The collection interval.
     */
    public synchronized void setCollectionInterval(long interval) throws MFException
    {
        if (interval < MIN_COLLECTION_INTERVAL) {
            throw new MFException("Collection interval cannot be < " + MIN_COLLECTION_INTERVAL + " milliseconds."); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (interval > MAX_COLLECTION_INTERVAL) {
            throw new MFException("Collection interval cannot be > " + MAX_COLLECTION_INTERVAL + " milliseconds."); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // With the default refresh of 20 000 the largest accepted collection interval is 250 × 20
        // 000 = 5 000 000 ms; 5 020 000 gives 251 and resets both intervals before throwing.
        int numHistoricalValues = (int) (interval / m_refreshInterval);
        
        // Too many historical values: fall back to the default intervals.
        if(numHistoricalValues > MAX_HISTORY_VALUES) {
            m_refreshInterval = 20 * 1000;
            m_collectionInterval = 10 * 60 * 1000;
            throw new MFException("Collection interval divided by Refresh interval cannot be > " + MAX_HISTORY_VALUES + "."); //$NON-NLS-1$ //$NON-NLS-2$
        }
                
        // Same as for the refresh interval: a changed value recomputes the history length and
        // restarts the timer unless the manager is closing.
        if (interval != m_collectionInterval) {
            m_collectionInterval= interval;
            m_numHistoricalValues = (int) (m_collectionInterval / m_refreshInterval);
            if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent)) System.out.println(System.currentTimeMillis() + " [" + m_componentName + "] *** MetricsManager.setCollectionInterval = " + interval); //$NON-NLS-1$//$NON-NLS-2$
            if (m_isClosing) return;
            startRefreshing();
        }
    }

    /**
     * Passed to Alert.check for every active alert on each refresh.
     */
    public synchronized boolean getRepeatMetricAlerts()
    {
        return m_repeatAlerts;
    }

    public synchronized void setRepeatMetricAlerts(boolean repeatMetricAlerts)
    throws MFException
    {
        m_repeatAlerts = repeatMetricAlerts;
    }

    /**
     * Evaluates the Total analyzer over the time-keeper statistic and returns element 0; element 1
     * is the evaluation timestamp, as the debug line shows.
     */
    synchronized long getElapsedCollectionTime() 
    {
        long[] values= m_elapsedCollectionTimeAnalyzer.evaluateValue(m_elapsedCollectionTimeStatistic);
        if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent)) System.out.println(System.currentTimeMillis() + " [" + m_componentName + "]" + " ElapsedCollectionTime = " + values[0] + " timestamp = " + values[1]); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        return values[0];
    }
    
    /**
     * Sums at most maxCycles leading entries of the time-keeper's last values: {20 000, 19 990, 20
     * 010} with maxCycles 2 gives 39 990. A null history or maxCycles of 0 or less gives 0. Only
     * the read takes the lock; the sum is made outside it.
     */
    long getElapsedCollectionTime(int maxCycles) 
    {
        long[] values;
        synchronized(this){
            values= m_elapsedCollectionTimeStatistic.getLastValues();
        }
        if (values == null) {
            return 0;
        }
        int len= values.length;
        if (maxCycles < len) {
            len= maxCycles;
        }
        long ret= 0;
        for (int i= 0; i < len; i++) {
            ret+= values[i];
        }
        return ret;
    }

    public long getCurrencyTimestamp()
    {
        return m_currencyTimestamp;
    }
    
    /**
     * Value types 0 to 5 map to Value, Count, Total, Minimum, Maximum and Average; 6 to 13
     * alternate Rate and PeakRate with period arguments 100, 1000, 60 000 and 3 600 000, each
     * receiving this manager. Later calls return the cached instance for the type.
     */
    public IMetricAnalyzer getMetricAnalyzer(short valueType) 
    {
        // Types beyond the array are rejected before indexing; the default case of the switch
        // repeats the same message.
        if (valueType >= m_defaultAnalyzers.length) {
            throw new IllegalArgumentException("No default metric analyzer is available for the value type: [type=" + valueType + ']'); //$NON-NLS-1$
        }
        IMetricAnalyzer analyzer= m_defaultAnalyzers[valueType];
        if (analyzer == null) {
            if (DEBUG_CONFIG) System.out.println("[" + m_componentName + "] Creating analyzer for value type: " + valueType); //$NON-NLS-1$ //$NON-NLS-2$
            switch (valueType) {
                case 0:   analyzer= new Value(); break;
                case 1:   analyzer= new Count(); break;
                case 2:   analyzer= new Total(); break;
                case 3:   analyzer= new Minimum(); break;
                case 4:   analyzer= new Maximum(); break;
                case 5:   analyzer= new Average(); break;
                case 6:   analyzer= new Rate(this, 100); break;
                case 7:   analyzer= new PeakRate(this, 100); break;
                case 8:   analyzer= new Rate(this, 1000); break;
                case 9:   analyzer= new PeakRate(this, 1000); break;
                case 10:  analyzer= new Rate(this, 60 * 1000); break;
                case 11:  analyzer= new PeakRate(this, 60 * 1000); break;
                case 12:  analyzer= new Rate(this, 60 * 60 * 1000); break;
                case 13:  analyzer= new PeakRate(this, 60 * 60 * 1000); break;
                default:
                    throw new IllegalArgumentException("No default metric analyzer is available for the value type: [type=" + valueType + ']');
            }
            m_defaultAnalyzers[valueType]= analyzer;
        }
        return analyzer;
    }
    
    /*
     * Sends an alert notification using the alertNotificationCategory and alertNotificationAttributes
     * that were registered via registerAlertNotificationProperties().
     */
    private void sendAlertNotification(IAlert alert, long value) 
    {
        IMetricIdentity metricId= alert.getMetricIdentity();
        String metricName= getMetricNodeId(metricId).getName();
        String units= getMetricInfo(metricId).getUnits();
        String instance= getInstanceName(metricId);
        long threshold= alert.getThresholdValue();
        boolean isHighThreshold= alert.isHighThreshold();
        GregorianCalendar initialAlertTime= ((Alert) alert).getInitialAlertTime();
        
        if (DEBUG_ALERTS) {
            System.out.println(System.currentTimeMillis() + " [" + m_componentName + "]" +  //$NON-NLS-1$ //$NON-NLS-2$
                    "  **** sendAlertNotification for metric = " + metricName +  //$NON-NLS-1$
                    " instance = " + instance + " Units = " + units + //$NON-NLS-1$ //$NON-NLS-2$
                    (isHighThreshold ? " High" : " Low") + //$NON-NLS-1$ //$NON-NLS-2$
                    " Threshold = " + threshold +  //$NON-NLS-1$
                    " value = " + value); //$NON-NLS-1$
        }
        if (m_mfContext == null) {
        	throw new IllegalStateException("Context not set"); //$NON-NLS-1$
        }
        // The category is the one registered through registerAlertNotificationProperties, 0 until
        // set; the metric node name is passed along with it.
        INotification notification=  m_mfContext.createNotification(m_alertNotificationCategory,
                    INotification.SUBCATEGORY_TEXT[4],
                    metricName,
                    3);
            notification.setLogType((short) 0);
        notification.setAttribute("Threshold", new Long(threshold)); //$NON-NLS-1$
        notification.setAttribute("Value", new Long(value)); //$NON-NLS-1$
        notification.setAttribute("InitialAlert", initialAlertTime); //$NON-NLS-1$
        notification.setAttribute("Repeat", ((Alert) alert).isRepeat()); //$NON-NLS-1$
        notification.setAttribute("ThresholdType", isHighThreshold ? "high" : "low"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        notification.setAttribute("Units", units); //$NON-NLS-1$
        // getInstanceName returns null for non-instance metrics, so only instance alerts get this
        // attribute.
        if (instance != null) {
            notification.setAttribute("Instance", instance); //$NON-NLS-1$
        }
        // Caller-supplied attributes are set after the standard ones, each under its own key.
        if (m_alertNotificationAttributes != null && !m_alertNotificationAttributes.isEmpty()) {
            for (Iterator it = m_alertNotificationAttributes.keySet().iterator();it.hasNext();) {
                String attr =  (String)it.next();
                notification.setAttribute(attr,m_alertNotificationAttributes.get(attr));
            }
        }
        m_mfContext.sendNotification(notification);
    }

    /**
     * Sizes every historical statistic to the current history length, replaces the timer with a
     * daemon timer, records a time-keeper sample and schedules refreshes at a fixed rate starting
     * at once. Called on the first registration, on reset, by the interval setters and by the
     * refresher when it falls too far behind.
     */
    protected synchronized void startRefreshing()
    {
        if (m_isClosing) return;

        if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent)) System.out.println(System.currentTimeMillis() + " [" + m_componentName + "] Start refreshing"); //$NON-NLS-1$//$NON-NLS-2$
        // Applies the history length computed from the current intervals, so an interval change
        // takes effect on every historical statistic before the next tick.
        for (Iterator iterator= m_statistics.iterator(); iterator.hasNext();) {
            IStatistic statistic= ((IStatistic) iterator.next());
            if (statistic instanceof IHistoricalStatistic) {
                ((IHistoricalStatistic) statistic).setNumValues(m_numHistoricalValues);
            }
        }
        // Cancelling the old timer first leaves a single refresh schedule; when this runs from
        // within a refresher tick, cancel lets that tick finish.
        if (m_intervalTimer != null) {
            m_intervalTimer.cancel();
        }
        // A daemon timer thread does not keep the JVM running on its own.
        m_intervalTimer= new Timer(true);  // marked as a daemon thread
        // Seeds the time-keeper with the start time before the first scheduled refresh runs.
        m_elapsedCollectionTimeStatistic.updateValue(System.currentTimeMillis());
        // Fixed-rate scheduling runs late ticks back to back to catch up; run checks how late each
        // tick is so a long backlog is not replayed.
        m_intervalTimer.scheduleAtFixedRate(new MetricRefresher(), 0,  m_refreshInterval);
    }

    /**
     * Timer task that runs on the timer thread and takes the manager monitor, so a refresh never
     * overlaps synchronized public calls on this manager.
     */
    private class MetricRefresher extends TimerTask 
    {

        public void run() {
            synchronized(MetricsManager.this) {
                // No more refreshing once the manager is closing.
                if (m_isClosing) return;
                long currentTime= System.currentTimeMillis();
                long scheduledTime= super.scheduledExecutionTime();
                if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent)) System.out.println(currentTime + " [" + m_componentName + "] " + "MetricsManager$MetricRefresher: scheduled=" + scheduledTime + " late= " + (currentTime - scheduledTime)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                // Example: with a collection interval of 600 000, a tick that runs more than 600
                // 000 ms after its scheduled time restarts the schedule instead of refreshing,
                // dropping the backlog; smaller delays refresh normally.
                if (currentTime - scheduledTime > m_collectionInterval) {
                    if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent)) System.out.println(currentTime + " [" + m_componentName + "] " + "MetricsManager$MetricRefresher: Start Over! "); //$NON-NLS-1$ //$NON-NLS-2$
                    startRefreshing();
                } else {
                    refresh();
                }
            }
        }
        
    }
    
    /**
     * Binds one registered identity to its statistic and analyzer; as an inner class it reads the
     * manager's debug state and time-keeper during evaluate. m_hash holds the registration number
     * from m_currentMetricId, later copied into identities by setHash.
     */
    private class RegisteredMetric 
    {
        private IMetricIdentity m_metricId;
        private IStatistic m_statistic;
        private IMetricAnalyzer m_analyzer;
        private long m_hash;  // the registration order
        
        RegisteredMetric(IMetricIdentity id, IStatistic stat, IMetricAnalyzer ana, long hash)
        {
            m_metricId= id;
            m_statistic= stat;
            m_analyzer= ana;
            m_hash= hash;
        }
        
        IMetricIdentity getMetricIdentity()
        {
            return m_metricId;
        }
        
        IStatistic getStatistic()
        {
            return m_statistic;
        }
        
        IMetricAnalyzer getAnalyzer()
        {
            return m_analyzer;
        }

        long getHash()
        {
            return m_hash;
        }
        
        /**
         * Returns the analyzer output with the value in [0] and its timestamp in [1];
         * internalGetMetricsData and refresh rely on that layout.
         */
        long[] evaluate()
        {
            if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent) && m_statistic instanceof HistoricalStatistic) {
                ((HistoricalStatistic) m_statistic).printValues();
                m_elapsedCollectionTimeStatistic.printValues();
            }
            long[] value= m_analyzer.evaluateValue(m_statistic);
            if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent)) System.out.println("[" + m_componentName + "] Id = " + m_metricId + " Value = " + value[0] + " Time = " + value[1]); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$                    
            return value;
        }
        
    }

    /**
     * Looks up the metric info to pick the cached analyzer for its value type, then delegates;
     * getMetricInfo must resolve id here, since the value type is needed before the shared checks
     * in the delegate.
     */
    public void registerMetric(IMetricIdentity id, IStatistic statistic)
    {
        if (id == null) {
            throw new IllegalArgumentException(METRICID_NONNULL);
        }
        if (statistic == null) {
            throw new IllegalArgumentException(STATISTIC_NONNULL);
        }
        IMetricInfo info= getMetricInfo(id);
        if (info.isInstanceMetric() && info.getMetricIdentity().equals(id)) {
            throw new IllegalArgumentException("Cannot register an instance metric parent"); //$NON-NLS-1$
        }
        IMetricAnalyzer analyzer= getMetricAnalyzer(info.getValueType());
        registerMetric(id, analyzer,statistic);
    }
    
    /**
     * Registers a metric with its statistic and adds it to this metrics manager.  
     * If an existing statistic is currently associated with this metric, 
     * then the existing statistic will be unregistered as if unregisterMetric 
     * was called.
     * @param id The metric identity.
     * @param analyzer The analyzer used to derive the metric's value from its statistics.
     * @param statistic The statistic that is to be associated with this metric.
     */
    public synchronized void registerMetric(IMetricIdentity id,
                                            IMetricAnalyzer analyzer, 
                                            IStatistic statistic)
    {
        if (DEBUG_CONFIG || DEBUG_METRICS) System.out.println("[" + m_componentName + "] Registering metric " + id + " for statistic = " + statistic + " with analyzer = " + analyzer); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        if (id == null) {
            throw new IllegalArgumentException(METRICID_NONNULL); //$NON-NLS-1$
        }
        if (statistic == null) {
            throw new IllegalArgumentException(STATISTIC_NONNULL); //$NON-NLS-1$
        }
        // Only concrete instances of instance metrics and exact non-instance metric ids pass these
        // checks; an unresolvable id fails on the null info.
        IMetricInfo info= getMetricInfo(id);
        if (info.isInstanceMetric() && info.getMetricIdentity().equals(id)) {
            throw new IllegalArgumentException("Cannot register an instance metric parent"); //$NON-NLS-1$
        }
        if (!info.isInstanceMetric() && !info.getMetricIdentity().equals(id)) {
            throw new IllegalArgumentException("Cannot register a metric parent"); //$NON-NLS-1$
        }
        if (m_isClosing) return;

        // Registering the same statistic again is a no-op. A different statistic first goes
        // through unregisterMetric with the old one, and the put below replaces the map entry in
        // either case.
        RegisteredMetric existingMetric= (RegisteredMetric) m_activeMetrics.get(id);
        if (existingMetric != null) {
            IStatistic existingStatistic= existingMetric.getStatistic();
            if (statistic == existingStatistic) {
                if (DEBUG_CONFIG || DEBUG_METRICS) System.out.println("[" + m_componentName + "] Metric " + id + " already registered with statistic = " + statistic + " - returning"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                return;
            } else {
                if (DEBUG_CONFIG || DEBUG_METRICS) System.out.println("[" + m_componentName + "] Metric " + id + " already registered, but with statistic = " + existingStatistic + " - unregistering existing metric"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                unregisterMetric(id, existingStatistic);
            }
        }
        
        // The statistic is registered before the map entry is made; registerStatistic ignores a
        // statistic it already holds, so shared statistics are kept once.
        registerStatistic(statistic);
        // Pre-increment means registration numbers start at 1 and grow with each registration,
        // re-registrations included.
        m_activeMetrics.put(id, new RegisteredMetric(id, statistic, analyzer, ++m_currentMetricId));
        m_metricRegistrations++;
        
        // Alerts enabled for this exact id take precedence; otherwise alerts on its metric node
        // are copied with this id. Example: an alert enabled on an instance parent with threshold
        // 100 makes registering one of its instances activate a new alert on that instance, same
        // direction, threshold 100.
        Set alerts= (Set) m_enabledAlerts.get(id);
        if (alerts == null) {
            alerts= (Set) m_enabledAlerts.get(getMetricNodeId(id));
        }
        if (alerts != null) {
            for (Iterator it= alerts.iterator(); it.hasNext();) {
                IAlert parent= (IAlert) it.next();
                IAlert alert= MetricsFactory.createAlert(id, 
                                                                    parent.isHighThreshold(), 
                                                                    parent.getThresholdValue());
                activateAlert(alert);
            }
        }
        
        // The first registration after init starts the timer; later registrations reuse it.
        if (m_intervalTimer == null && !m_isClosing) {
            startRefreshing();
        }
    }
    
    /**
     * Registers a statistic and adds it to this metrics manager.  
     * Registered statistics are updated and refreshed on every
     * metrics refresh.
     * @param stat The statistic to be managed by the metrics manager.
     */
    public synchronized void registerStatistic(IStatistic stat)
    {
        if (DEBUG_CONFIG) System.out.println("[" + m_componentName + "] Registering statistic " + stat); //$NON-NLS-1$ //$NON-NLS-2$
        if (stat == null) {
            throw new IllegalArgumentException(STATISTIC_NONNULL); //$NON-NLS-1$
        }
        if (m_isClosing) return;

        if (!m_statistics.contains(stat)) {
            if (DEBUG_CONFIG) System.out.println("[" + m_componentName + "] Adding statistic " + stat); //$NON-NLS-1$ //$NON-NLS-2$
            m_statistics.add(stat);
            m_statisticRegistrations++;
            // Before the timer exists, startRefreshing sizes all statistics at once; afterwards
            // each new historical statistic is sized here so it matches the others.
            if (stat instanceof IHistoricalStatistic && m_intervalTimer != null) {
                ((IHistoricalStatistic) stat).setNumValues(m_numHistoricalValues);
            }
        } else {
            if (DEBUG_CONFIG) System.out.println("[" + m_componentName + "] Statistic " + stat + " already registered"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }
    
    /**
     * Unregisters a statistic and removes it from this metrics manager,
     * unless it is still used by an active metric.
     * @param stat The statistic previously registered with this metrics manager.
     */
    public synchronized void unregisterStatistic(IStatistic stat)
    {
        if (DEBUG_CONFIG) System.out.println("[" + m_componentName + "] Unregistering statistic " + stat); //$NON-NLS-1$ //$NON-NLS-2$
        if (stat == null) {
            throw new IllegalArgumentException(STATISTIC_NONNULL); //$NON-NLS-1$
        }
        if (m_statistics.contains(stat)) {
            boolean found= false;
            for (Iterator it= m_activeMetrics.values().iterator(); it.hasNext();) {
                if (((RegisteredMetric) it.next()).getStatistic() == stat) {
                    found= true;
                    break;
                }
            }
            if (!found) {
                m_statistics.remove(stat);
                m_statisticUnregistrations++;
                // The counter is raised first so the every-Nth test in the tracer sees the new
                // count.
                m_metricsManagerDiagnostics.traceStatisticRegistrations(this);
                if (DEBUG_CONFIG) System.out.println("[" + m_componentName + "] Removing statistic " + stat); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                if (DEBUG_CONFIG) System.out.println("[" + m_componentName + "] Statistic " + stat + " still in use"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        } else {
            if (DEBUG_CONFIG) System.out.println("[" + m_componentName + "] Statistic " + stat + " not registered"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }

    /**
     * For a concrete instance this is the instance-metric parent's identity; null when
     * getMetricInfo cannot resolve the id.
     */
    private IMetricIdentity getMetricNodeId(IMetricIdentity id)
    {
        IMetricInfo info= getMetricInfo(id);
        if (info == null) {
            return null;
        }
        return info.getMetricIdentity();
    }
    
    /**
     * Returns the last name component only for ids that resolve to an instance metric but are not
     * the parent itself: name components {a, b, x} under an instance parent {a, b} give x; parents
     * and non-instance ids give null.
     */
    private String getInstanceName(IMetricIdentity id)
    {
        IMetricInfo info= getMetricInfo(id);
        if (info != null && info.isInstanceMetric() && !(id.equals(info.getMetricIdentity()))) {
            String[] components= id.getNameComponents();
            return components[components.length - 1];
        }
        return null;
    }
    
    /**
     * Non-instance ids and instance parents have no instance name and are never patterns.
     */
    private boolean isInstancePattern(IMetricIdentity id)
    {
        String instanceName= getInstanceName(id);
        if (instanceName == null) {
            return false;
        }
        return containsWildcard(instanceName);
    }
    
    /**
     * True when the name has a * that is not part of a .* sequence. Examples: x* gives true; .*
     * gives false, since its only * is exempt; a.*b* gives true, because the second * at index 4
     * has no . before it.
     */
    private boolean containsWildcard(String name)
    {
        String wildcard= "*"; //$NON-NLS-1$
        int index= name.indexOf(wildcard);
        if (index == -1) {
            return false;
        }
        // One exempt sequence is listed; wildcardPos records where the * sits inside each one, 1
        // for .*.
        String[] exceptionStrings= new String[] {
                ".*" //$NON-NLS-1$
        };
        int[] wildcardPos= new int[exceptionStrings.length];
        for (int i= 0; i < exceptionStrings.length; i++) {
            wildcardPos[i]= exceptionStrings[i].indexOf(wildcard);
            if (wildcardPos[i] == -1) {
                return true;
            }
        }
        StringBuffer buf= new StringBuffer(name);
        boolean isExceptionString = false;
        while (index != -1) {
            isExceptionString = false;
            for (int j= 0; j < wildcardPos.length; j++) {
                // Aligns the exempt sequence so its * would fall on index; the star is exempt only
                // when the search finds the sequence at exactly that offset.
                int fromIndex= index - wildcardPos[j];
                if (fromIndex >= 0) {
                    int exceptionIndex= buf.indexOf(exceptionStrings[j], fromIndex);
                    if (exceptionIndex + wildcardPos[j] == index) {
                        isExceptionString= true;
                        break;
                    }
                }
            }
            // The first * that is not part of an exempt sequence settles the answer.
            if (!isExceptionString) {
                return true;
            }
            if (index != -1 && index < buf.length()) {
                index= buf.indexOf(wildcard, index + 1);
            }
        }
        // Reached only after every * proved exempt, which leaves index at -1, so the result is
        // false.
        return index != -1 && !isExceptionString;
    }
    
    /**
     * Unresolvable ids count as not hidden; a resolved info is cast to MetricInfo to read its
     * hidden flag.
     */
    private boolean isHiddenMetric(IMetricIdentity id)
    {
        IMetricInfo info= getMetricInfo(id);
        if (info == null) {
            return false;
        }
        return ((MetricInfo) info).isHidden();
    }

    /**
     * includeAll returns the whole catalogue; otherwise hidden infos are filtered out.
     */
    private IMetricInfo[] internalGetMetricsInfo(boolean includeAll) 
    {
        if (includeAll) {
            return (IMetricInfo[]) m_metricInfos.values().toArray(EMPTY_INFO_ARRAY);
        }
        ArrayList metricInfos= new ArrayList();
        for (Iterator iterator= m_metricInfos.values().iterator(); iterator.hasNext();) {
            IMetricInfo info= (IMetricInfo) iterator.next();
            if (!((MetricInfo) info).isHidden()) {
                metricInfos.add(info);
            }
        }
        return (IMetricInfo[]) metricInfos.toArray(EMPTY_INFO_ARRAY);
    }
    
    /**
     * With null ids and showHidden the whole set is returned. Otherwise hidden patterns are
     * dropped unless showHidden, and with ids a pattern is added once per id it passes
     * isInstanceOf against, so the result can hold duplicates.
     */
    private IMetricIdentity[] internalGetEnabledMetrics(IMetricIdentity[] ids, boolean showHidden) 
    {
        if (ids == null && showHidden) { 
            return (IMetricIdentity[]) 
                    m_enabledMetricsPatterns.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
        }
        ArrayList retPatterns= new ArrayList();
        for (Iterator it= m_enabledMetricsPatterns.iterator(); it.hasNext();) {
            IMetricIdentity pat= (IMetricIdentity) it.next();
            if (isHiddenMetric(pat) && !showHidden) {
                continue;
            }
            if (ids == null) {
                retPatterns.add(pat);
            } else {
                for (int i= 0; i < ids.length; i++) {
                    if (pat.isInstanceOf(ids[i])) {
                        retPatterns.add(pat);
                    }
                }
            }
        }
        return (IMetricIdentity[]) 
            retPatterns.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
    }

    /**
     * Filters like internalGetEnabledMetrics, but over registered identities; each identity object
     * in the map is stamped with its registration number by setHash before it is returned, and
     * duplicates are possible when several ids match.
     */
    private IMetricIdentity[] internalGetActiveMetrics(IMetricIdentity[] ids, boolean includeAll) 
    {
        ArrayList retActive= new ArrayList();
        for (Iterator it= m_activeMetrics.keySet().iterator(); it.hasNext();) {
            IMetricIdentity id= (IMetricIdentity) it.next();
            IMetricInfo info= getMetricInfo(id);
            if (!includeAll && ((MetricInfo) info).isHidden()) {
                continue;
            }
            RegisteredMetric details= (RegisteredMetric) m_activeMetrics.get(id);
            if (details != null) {
                ((MetricIdentity) id).setHash(details.getHash());
            }
            if (ids == null) {
                retActive.add(id);
            } else {
                for (int i= 0; i < ids.length; i++) {
                    if (id.isInstanceOf(ids[i])) {
                        retActive.add(id);
                    }
                }
            }
        }
        return (IMetricIdentity[]) 
            retActive.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
    }

    /**
     * Treats each input's absolute name as a java.util.regex pattern against every defined node's
     * absolute name. A full match enables the node; a prefix match on an input ending in ..*
     * enables nodes related to its parent; otherwise the defined name is used as a pattern against
     * the input's parent name. In these patterns . matches any character.
     */
    private IMetricIdentity[] new_internalEnableMetrics(IMetricIdentity[] ids, boolean includeHidden) 
    {
        // The provided list of IMetricIdentity may be a list of exactly specified metric id names,
        // or they could also be partially qualified (with wildcards).
        //
        // This method will find all existing matches, and return a list of such matches 
        // ---> as well as ADD IMetricIdentity TO m_enabledMetricsPatterns<---.
        
        if (ids == null) {
            throw new IllegalArgumentException("List of metric identities cannot be null"); //$NON-NLS-1$
        }
        if (DEBUG_CONFIG || DEBUG_METRICS) { 
            System.out.println("[" + m_componentName + "] Enabling metrics:"); //$NON-NLS-1$ //$NON-NLS-2$
            for (int i= 0; i < ids.length; i++) {
                System.out.println(" - " + ids[i]); //$NON-NLS-1$ 
            }
        }
        if (m_isClosing) return IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY;
        
        HashSet retEnabled= new HashSet();
        IMetricInfo info = null;
        IMetricIdentity mid = null;
        String metricNamePattern = null;
        Pattern pattern = null;
        Pattern instancePattern = null;
        Matcher matcher = null;
        Matcher instanceMatcher = null;
        for (int i=0; i<ids.length; i++) {
                metricNamePattern= ids[i].getAbsoluteName();
                pattern= Pattern.compile(metricNamePattern);
                matcher= pattern.matcher(""); //$NON-NLS-1$
                instancePattern = null;
                instanceMatcher = null;
                // Parent name of an instance id, used to match the id against the defined nodes.

                String[] nameComponents = ids[i].getNameComponents();
                IMetricIdentity tempID = null;
                // For inputs of three or more components a parent identity is built: two trailing
                // components are dropped when the name ends in ..*, otherwise one.
                if( nameComponents.length > 2 ) {
                	 String[] parentName = null;
                	 if(ids[i].getAbsoluteName().endsWith("..*")) {
                		 parentName = new String[nameComponents.length - 2];
                		 System.arraycopy(nameComponents, 0, parentName, 0, nameComponents.length - 2);
                	 } else {
                		 parentName = new String[nameComponents.length - 1];
                		 System.arraycopy(nameComponents, 0, parentName, 0, nameComponents.length - 1);
                	 }
                	 tempID = new MetricIdentity(parentName);

                }
                    
                for (Iterator iterator= m_metricInfos.values().iterator(); iterator.hasNext();) {
                    info= (IMetricInfo) iterator.next();
                    if (((MetricInfo) info).isHidden() && !includeHidden) {
                        continue;
                    }
                    IMetricIdentity idNode= info.getMetricIdentity();
                    matcher.reset(idNode.getAbsoluteName());
                    // matches requires the whole defined name to match the input pattern;
                    // lookingAt only needs a match at its start.
                    if (matcher.matches()) {
                    	retEnabled.add(ids[i]) ;
                    	m_enabledMetricsPatterns.add(idNode);
                    } else if (matcher.lookingAt()) {
                    	
                    	if( ids[i].getAbsoluteName().endsWith("..*")) {
                    		IMetricIdentity pat = null;
                    		IMetricIdentity parentID = getMetricParent(ids[i]);
                    		if ( parentID.isInstanceOf(idNode) && info.isInstanceMetric() ) {
                            	retEnabled.add(idNode);                            	
                            	m_enabledMetricsPatterns.add(ids[i]);                            	
                    		} else if ( idNode.isInstanceOf(parentID) ) {
                    			retEnabled.add(idNode);
                    			if(info.isInstanceMetric()){
                                    // Instance-metric nodes are enabled as a node..* pattern so
                                    // their instances are covered; other nodes are enabled as
                                    // themselves.
                                    pat = MetricsFactory.createMetricIdentity(idNode
                                            .getAbsoluteName() + "..*"); 
                    			} else {
                    				pat = idNode;
                    			}
                                m_enabledMetricsPatterns.add(pat);
                    		}
                    	}	
                    } else if(tempID != null){
                    	// Here the defined node's name is the pattern and the input's parent name
                    	// the text, so a defined instance parent can match an input instance
                    	// beneath it.
                    	instancePattern = Pattern.compile(idNode.getAbsoluteName());
                    	instanceMatcher = instancePattern.matcher(tempID.getAbsoluteName());
                    	if(instanceMatcher.lookingAt()) {
                    		m_enabledMetricsPatterns.add(ids[i]);
                    		retEnabled.add(tempID);
                    	}
                    }
                }
        }
        return (IMetricIdentity[]) retEnabled.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
    }
    
    /**
     * Drops the trailing empty and * components when the id ends that way, else only the last
     * component: components {a, b, "", *} and {a, b, x} both give {a, b}.
     */
    private IMetricIdentity getMetricParent(IMetricIdentity id) {
    	
    	String [] nameComponents = id.getNameComponents();
    	int len = nameComponents.length;
    	IMetricIdentity parentID = null;
    	int index = 0;
       	String [] parent = null;
       		 
		if( len > 2 && 
				nameComponents[len-1].equals("*") && nameComponents[len-2].equals("")) {
			index = len - 2;
			parent = new String[len - 2];
       	} else {
       		index = len - 1;
       		parent = new String[len - 1];
       	}
       	System.arraycopy(nameComponents, 0, parent, 0, index);
    	parentID = new MetricIdentity(parent);
    	return parentID;
    }
        
    /**
     * Throws on a null list and returns an empty array while closing. Each defined node is
     * compared with every input in both directions; the result comes from a HashSet, so each node
     * appears once, in no set order.
     */
    private IMetricIdentity[] internalEnableMetrics(IMetricIdentity[] inputMetricIds, boolean includeHidden) 
    {
        if (inputMetricIds == null) {
            throw new IllegalArgumentException("List of metric identities cannot be null"); //$NON-NLS-1$
        }
        if (DEBUG_CONFIG || DEBUG_METRICS) { 
            System.out.println("[" + m_componentName + "] Enabling metrics:"); //$NON-NLS-1$ //$NON-NLS-2$
            for (int i= 0; i < inputMetricIds.length; i++) {
                System.out.println(" - " + inputMetricIds[i]); //$NON-NLS-1$ 
            }
        }
        if (m_isClosing) return IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY;
        
        HashSet retNewlyEnabled = new HashSet();

        // Search for match between input Metric Names and defined Metric Names.
        for (Iterator iterator= m_metricInfos.values().iterator(); iterator.hasNext();) 
        {
			IMetricInfo definedInfo= (IMetricInfo) iterator.next();
			if (((MetricInfo) definedInfo).isHidden() && !includeHidden) 
			{
				continue;
            }
			IMetricIdentity definedIdNode= definedInfo.getMetricIdentity();
			
			// Compare defined names against each input name, looking for a mutual match.
			// It does not matter if an input name is more specific than the defined name.
			// Or if a defined name is more specific.
			// They are a match.
			for (int i=0; i<inputMetricIds.length; i++) 
			{
				if (definedIdNode.isInstanceOf(inputMetricIds[i])) 
				{
					// The defined name is included by the input name.
					if (!definedInfo.isInstanceMetric() && !m_enabledMetricsPatterns.contains(definedIdNode))
					{
						// Add the most specific defined name to enabledMetricsPatterns (always this definedIdNode).
						m_enabledMetricsPatterns.add(definedIdNode);
						// Add the most specific defined name to retNewlyEnable (always this definedIdNode).
						if( !retNewlyEnabled.contains(definedIdNode) )
						{
							retNewlyEnabled.add(definedIdNode);
						}
					}
				}
				else if (inputMetricIds[i].isInstanceOf(definedIdNode) && definedInfo.isInstanceMetric()) 
				{
					// The input name is included by the defined instance metric name.
					
					if( definedInfo.getMetricIdentity().getNameComponents().length < (inputMetricIds[i].getNameComponents().length - 1) ) 
					{
						// Example: for a defined instance parent of 2 components, an input of 3
						// components passes, while 4 components means the instance name was split
						// by an unescaped '.', and 2 < 3 throws. Patterns added for earlier inputs
						// stay enabled after the throw.
						throw new IllegalArgumentException("Invalid metric identity: " + inputMetricIds[i] +" (instance names containing '.' should be escaped with '%')");
					}
						
					// Add the input name to enabledMetricsPatterns
					if (!m_enabledMetricsPatterns.contains(inputMetricIds[i]))
					{
						// An instance-metric parent is never added by the first branch; its
						// concrete instances or patterns are added here, while the parent node is
						// what gets reported.
						m_enabledMetricsPatterns.add(inputMetricIds[i]);
						if( !retNewlyEnabled.contains(definedIdNode) )
						{
							retNewlyEnabled.add(definedIdNode);
						}
					}
				}
			}
       } // End search for match between input Metric Names and defined Metric Names.

        IMetricIdentity[] retNewlyEnabledIds= 
            (IMetricIdentity[]) retNewlyEnabled.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
        if (DEBUG_CONFIG || DEBUG_METRICS) { 
            System.out.println("[" + m_componentName + "] Enable list for component " + retNewlyEnabledIds.length); //$NON-NLS-1$ //$NON-NLS-2$
            for (int i= 0; i < retNewlyEnabledIds.length; i++) {
                System.out.println(" - " + retNewlyEnabledIds[i]); //$NON-NLS-1$ 
            }
        }
        return retNewlyEnabledIds;
    }
    
    /**
     * Disables by resolving each id: a known id other than an instance parent is removed when
     * dynamic; otherwise every enabled entry that passes isInstanceOf against the id is removed
     * when its info is dynamic. Reported ids are the info nodes.
     */
    private IMetricIdentity[] new_internalDisableMetrics(IMetricIdentity[] ids, boolean includeAll) 
    {
        // The provided list of IMetricIdentity may be a list of exactly specified metric id names,
        // or they could also be partially qualified (with wildcards).
        //
        // This method will find all existing matches, and return a list of such matches 
        // ---> as well as REMOVE IMetricIdentity FROM m_enabledMetricsPatterns<---.
        
        if (ids == null) {
            throw new IllegalArgumentException("List of metric identities cannot be null"); //$NON-NLS-1$
        }
        if (DEBUG_CONFIG || DEBUG_METRICS) {
            for (int i= 0; i < ids.length; i++) {
                System.out.println(" - " + ids[i]); //$NON-NLS-1$ 
            }
        }
        
        HashSet disabled= new HashSet();
        IMetricInfo info = null;
        IMetricIdentity mid = null;
        String metricNamePattern = null;
        Pattern pattern = null;
        Matcher matcher = null;
        for (int i=0; i<ids.length; i++) {
            info= getMetricInfo(ids[i]);

            if (info != null && (!info.isInstanceMetric() || !(info.getMetricIdentity().equals(ids[i])))) {
            	if (info.isDynamic()) {
                    m_enabledMetricsPatterns.remove(ids[i]);
                    disabled.add(info.getMetricIdentity());
                }
            } else {
                mid = ids[i];
                metricNamePattern= mid.getAbsoluteName();
                pattern= Pattern.compile(metricNamePattern);
                matcher= pattern.matcher("");  //$NON-NLS-1$
                for (Iterator iterator= m_enabledMetricsPatterns.iterator(); iterator.hasNext();) {
                    IMetricIdentity enabledID = (IMetricIdentity) iterator.next();
                    if (enabledID.isInstanceOf(ids[i])) {
                        IMetricInfo enaInfo = getMetricInfo(enabledID);
                        if (enaInfo != null && enaInfo.isDynamic()) {
                            iterator.remove();
                            disabled.add(enaInfo.getMetricIdentity());
                        }
                    }
                }
            }
        }
        IMetricIdentity[] retIds= 
            (IMetricIdentity[]) disabled.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
        if (DEBUG_CONFIG || DEBUG_METRICS) { 
            System.out.println("[" + m_componentName + "] Disable list for component " + retIds.length); //$NON-NLS-1$ //$NON-NLS-2$
            for (int i= 0; i < retIds.length; i++) {
                System.out.println(" - " + retIds[i]); //$NON-NLS-1$ 
            }
        }
        return retIds;
    }

    /**
     * Three cases per id: an instance-metric parent has its enabled alerts disabled and the
     * enabled set untouched; an unresolvable id is matched against enabled entries; a known
     * dynamic id is removed exactly. Known non-dynamic ids change nothing.
     */
    private IMetricIdentity[] internalDisableMetrics(IMetricIdentity[] ids, boolean includeAll) 
    {
        if (ids == null) {
            throw new IllegalArgumentException("List of metric identities cannot be null"); //$NON-NLS-1$
        }
        if (DEBUG_CONFIG || DEBUG_METRICS) {
            for (int i= 0; i < ids.length; i++) {
                System.out.println(" - " + ids[i]); //$NON-NLS-1$ 
            }
        }
        
        HashSet disabled= new HashSet();
        for (int i=0; i<ids.length; i++) {
            IMetricInfo info= getMetricInfo(ids[i]);
            if (info != null && info.isInstanceMetric() && info.getMetricIdentity().equals(ids[i])) {
                // getEnabledAlerts selects alerts on keys that pass isInstanceOf against the
                // parent, so alerts on its instances are disabled too.
                disableAlerts(getEnabledAlerts(new IMetricIdentity[] { ids[i] }));
            } else if (info == null) {
                // Unknown id: match it against the enabled metric patterns.
                for (Iterator iterator= m_enabledMetricsPatterns.iterator(); iterator.hasNext();) {
                    // Removal goes through the iterator so the set can shrink during the scan;
                    // only entries whose info is dynamic go, and the reported id is the info node,
                    // so an instance pattern reports its parent.
                    IMetricIdentity enabledID= (IMetricIdentity) iterator.next();
                    if (enabledID.isInstanceOf(ids[i])) {
                        IMetricInfo enabledInfo = getMetricInfo(enabledID);
                        if (enabledInfo.isDynamic()) {
                            iterator.remove();
                            disabled.add(enabledInfo.getMetricIdentity());
                        }
                    }
                }
            } else if (info.isDynamic()) {
                // Exact removal; the reported id is the info node, which for a concrete instance
                // is its parent.
                m_enabledMetricsPatterns.remove(ids[i]);
                disabled.add(info.getMetricIdentity());
            }
        }
        IMetricIdentity[] retIds= 
            (IMetricIdentity[]) disabled.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
        if (DEBUG_CONFIG || DEBUG_METRICS) { 
            System.out.println("[" + m_componentName + "] Disable list for component " + retIds.length); //$NON-NLS-1$ //$NON-NLS-2$
            for (int i= 0; i < retIds.length; i++) {
                System.out.println(" - " + retIds[i]); //$NON-NLS-1$ 
            }
        }
        return retIds;
    }
    
    /**
     * Computes, without changing state, what enabling would add: with null ids every defined node
     * not yet enabled; otherwise each input id that covers a not-yet-enabled node, or is a
     * wildcard instance pattern under one. && binds tighter, so the wildcard test applies only to
     * the second alternative.
     */
    private IMetricIdentity[] internalEvaluateEnableMetrics(IMetricIdentity[] ids, boolean showAll)
    {
        HashSet retEval= new HashSet();
        for (Iterator it= m_metricInfos.values().iterator(); it.hasNext();) {
            IMetricInfo info= (IMetricInfo) it.next();
            if (((MetricInfo) info).isHidden() && !showAll) {
                continue;
            }
            IMetricIdentity id= info.getMetricIdentity();
            if (ids == null) {
                if (!m_enabledMetricsPatterns.contains(id)) {
                    retEval.add(id);
                }
            } else {
                for (int i= 0; i < ids.length; i++) {
                    if ((id.isInstanceOf(ids[i]) 
                                || ids[i].isInstanceOf(id) 
                                    && isInstancePattern(ids[i])) 
                            && !m_enabledMetricsPatterns.contains(id)) {
                        retEval.add(ids[i]);
                    }
                }
            }
        }
        return (IMetricIdentity[]) retEval.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
    }

    private IMetricsData internalGetMetricsData(IMetricIdentity[] ids, Boolean includeTriggeredAlerts, boolean includeAll) 
    {
        Collection registeredMetrics;
        
        if (ids != null) {
            registeredMetrics= new HashSet();
            for (int i= 0; i < ids.length; i++) {
                // Exact name match first, otherwise search for inexact matches
            	// and add each one found into the collection.
            	Object rm = m_activeMetrics.get(ids[i]);
            	// An exact match on a registered identity is used directly and skips the wildcard
            	// search.
            	if ( rm != null ) {
            		registeredMetrics.add(rm);
            	} else {
            		// For a name ending with "*", pick out all the active metrics
            		// of the same length matching all components but the last one.
            		String []inputNameComponents = ids[i].getNameComponents();
    	        	int inputLength = inputNameComponents.length;
                    String last = inputNameComponents[inputLength - 1];
            		// Only whether the last input component ends with * is checked; that component
            		// is not compared. Example: input a.b.* selects active a.b.x but not a.b.x.y
            		// or a.c.x.
            		if( last.endsWith("*") ) {
            		      Iterator it= m_activeMetrics.keySet().iterator();
           		        while (it.hasNext()) {
           		            IMetricIdentity activeMetricID = (IMetricIdentity) it.next();
           		            String []activeNameComponents = activeMetricID.getNameComponents();
           		            // The two comparisons together require equal component counts; then
           		            // every component but the last must be equal.
           		            if (activeNameComponents.length <=  inputLength && inputLength <= activeNameComponents.length) {
           		            	boolean match = true;
           		            	for (int j = 0; j < activeNameComponents.length - 1; j++) {
           		            		if(activeNameComponents[j].equals(inputNameComponents[j])) {
           		            			
           		            		} else {            			
           		            			match  = false;
           		            			break;
           		            		}
           		            	}
           		            	if (match ) {
           		            		rm = m_activeMetrics.get(activeMetricID);
           		            	    registeredMetrics.add(rm);
           		            	}
           		            }   
           		        }
            		}
            	}
            }
        } else {
            // Null ids read every registered metric, hidden ones included.
            registeredMetrics= m_activeMetrics.values();
        }
        
        IMetricsData data= internalGetMetricsData(registeredMetrics);

        // Add triggered alerts to metric data only when necessary.
        if (!includeTriggeredAlerts) {
            // The Boolean is unboxed here, so it must not be null.
            return data;
        }
        
        return updateTriggeredAlerts(data);
    }
        
    /**
     * Collects the exceeded active alerts under the alert-set lock, attaches to each metric the
     * ones whose identity equals the metric's, and wraps the result in new data with the same
     * currency timestamp. With no metrics array or no exceeded alert the input data is returned as
     * is.
     */
    private IMetricsData updateTriggeredAlerts(IMetricsData data)
    {
        IMetric[] metrics= data.getMetrics();
        if (metrics == null) {
            return data;
        }
        List exceededAlerts= new ArrayList();
        synchronized (m_activeAlerts) {
            for (Iterator it= m_activeAlerts.iterator(); it.hasNext();) {
                Alert al= (Alert) it.next();
                if (al.isExceeded()) {
                    exceededAlerts.add(al);
                }
            }
        }
        if (exceededAlerts.size() == 0) {
            return data;
        }
        for (int i= 0; i < metrics.length; i++) {
            ArrayList triggeredAls= null;
            for (Iterator it= exceededAlerts.iterator(); it.hasNext();) {
                IAlert al= (IAlert) it.next();
                if (al.getMetricIdentity().equals(metrics[i].getMetricIdentity())) {
                    if (triggeredAls == null) {
                        triggeredAls= new ArrayList();
                    }
                    triggeredAls.add(al);
                }
            }
            // Metrics with no exceeded alert are left as they are.
            if (triggeredAls != null) {
                ((Metric) metrics[i]).setTriggeredAlerts((IAlert[]) triggeredAls.toArray(EMPTY_ALERT_ARRAY));
            }
        }
        return MetricsFactory.createMetricsData(metrics, data.getCurrencyTimestamp());
    }

    /**
     * Evaluates each registered metric into an IMetric with its value and timestamp, then sets the
     * data timestamp to the midpoint of the oldest and newest value timestamps.
     */
    private IMetricsData  internalGetMetricsData(Collection registeredMetrics) 
    {
        ArrayList metrics= new ArrayList();
        long currencyTimestamp = 0;
        long minCurrencyTimestamp = Long.MAX_VALUE;
        long maxCurrencyTimestamp = Long.MIN_VALUE;
        short retryCount = 0;
        
        // At most two passes. A pass restarts when a value's timestamp is later than the next
        // expected refresh, or when m_currencyTimestamp changed during the pass. After the second
        // restart the loop ends with whatever the last pass gathered.
        retry:
        while ( retryCount <  2 ) {
        	
            metrics.clear();
            minCurrencyTimestamp = Long.MAX_VALUE;
            maxCurrencyTimestamp = Long.MIN_VALUE;
            Iterator iterator= registeredMetrics.iterator();
            currencyTimestamp= m_currencyTimestamp;
            long nextRefreshTime = m_currencyTimestamp + m_refreshInterval;
            
            while (iterator.hasNext()) {
                RegisteredMetric enabledMetricDetails= (RegisteredMetric) iterator.next();
                IMetricIdentity id = enabledMetricDetails.getMetricIdentity();
                
                ((MetricIdentity) id).setHash(enabledMetricDetails.getHash());
                long[] value= null;
                value= enabledMetricDetails.evaluate();
                // Example: with m_currencyTimestamp 100 000 and a refresh interval of 20 000, a
                // value stamped 125 000 is past 120 000, so this pass is discarded and retried.
                if( value[1] > nextRefreshTime ) {
                	retryCount++;
                	continue retry;
                }
                
                if( value[1] < minCurrencyTimestamp ) {
                	minCurrencyTimestamp =  value[1];
                }
                if( value[1] > maxCurrencyTimestamp ) {
                	maxCurrencyTimestamp =  value[1];
                }
                
                metrics.add(MetricsFactory.createMetric(id, value[0], value[1])); 
            }
            
            if ( m_currencyTimestamp == currencyTimestamp ) {
            	break;
            } else {
            	retryCount++;
            }
            
        }
        
        // Example: oldest 1 000 and newest 1 040 give 1 020. With no metrics the sentinels
        // Long.MAX_VALUE and Long.MIN_VALUE sum to -1, and -1 / 2 is 0 in integer division, so
        // empty data carries timestamp 0.
        currencyTimestamp = (minCurrencyTimestamp + maxCurrencyTimestamp)/2;    
             
        return MetricsFactory.createMetricsData((IMetric[]) 
                metrics.toArray(EMPTY_METRIC_ARRAY), currencyTimestamp);
    }
        
    /**
     * Linear equals search that returns the stored instance, so callers remove and report the
     * set's own object rather than the argument.
     */
    private IAlert matchAlert(Set set, IAlert alert)
    {
        IAlert ret= null;
        for (Iterator it= set.iterator(); it.hasNext();) {
            IAlert match= (IAlert) it.next();
            if (alert.equals(match)) {
                ret= match;
                break;
            }
        }
        return ret;
    }

    /**
     * Exact lookup first; failing that, the last component is dropped and the parent used only if
     * it is an instance metric. Example: components {a, b, x} resolve to the info of {a, b} when
     * that is an instance metric; a one-component id or a non-instance parent gives null.
     */
    public IMetricInfo getMetricInfo(IMetricIdentity id)    
    {
        if (id == null) {
            return null;
        }
        IMetricInfo info= (IMetricInfo) m_metricInfos.get(id);
        if (info == null) {
            String[] nameComponents= id.getNameComponents();
            // If only one component all we can do is return null
            if (nameComponents.length == 1) {
                return null;
            }
            // See if the parent is an instance classifier
            String[] parentNameComponents= new String[nameComponents.length - 1];
            System.arraycopy(nameComponents, 0, parentNameComponents, 0, parentNameComponents.length);
            id= MetricsFactory.createMetricIdentity(parentNameComponents);
            info= (IMetricInfo) m_metricInfos.get(id);
            if (info == null || !info.isInstanceMetric()) {
                return null;
            }
        }
        return info;
    }
    /**
     * Same lookup as getMetricInfo, but the parent comes from getParentMetricID, which works on
     * the absolute name and also strips the dots of a ..* ending.
     */
    public IMetricInfo new_getMetricInfo(IMetricIdentity id)
    {
        if (id == null) {
            return null;
        }
        IMetricInfo info= (IMetricInfo) m_metricInfos.get(id);
        if (info == null) {
            String[] nameComponents= id.getNameComponents();
            // If only one component all we can do is return null
            if (nameComponents.length == 1) {
                return null;
            }
            // See if the base parent is an instance classifier
            id = getParentMetricID(id);
            info= (IMetricInfo) m_metricInfos.get(id);
            if (info == null || !info.isInstanceMetric()) {
                return null;
            }
        }
        return info;
    }
    /**
     * Cuts the absolute name at its last '.', then trims any trailing dots: a.b..* becomes a.b. to
     * a.b. The name must contain a '.', or substring(0, -1) throws
     * StringIndexOutOfBoundsException.
     */
    private synchronized IMetricIdentity getParentMetricID(IMetricIdentity instanceID) 
    {
        // - Chop off from end... observing ".*" patterns, leaving base name.
        // - Create MetricIdentity from the base name, and return it.
        IMetricIdentity parentID = null;
        String absoluteName = instanceID.getAbsoluteName();
        int pos = absoluteName.lastIndexOf(".");
        String sub = absoluteName.substring(0, pos);
        while( sub.lastIndexOf(".") == (sub.length() - 1) ) {
            sub = sub.substring(0, sub.lastIndexOf("."));
        }
        parentID = MetricsFactory.createMetricIdentity(sub);
        return parentID;
    }
    /**
     * Runs on the timer thread under the manager monitor: stamp the currency time, update and
     * refresh every statistic, then check active alerts and send notifications.
     */
    private synchronized void refresh() 
    {
        if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent)) System.out.println(System.currentTimeMillis() + " [" + m_componentName + "] Refreshing ..."); //$NON-NLS-1$ //$NON-NLS-2$
        
        // Set before sampling, so values produced by this refresh are later compared against this
        // stamp in internalGetMetricsData.
        m_currencyTimestamp= System.currentTimeMillis();
        // First update the statistics, then refresh them...
        IStatistic statistic;
        // Iterates a copy, so a statistic registered or unregistered on this same thread during
        // the loop (the monitor is reentrant) does not disturb the iteration.
        Object[] statistics= m_statistics.toArray();
        for (int i= 0; i < statistics.length; i++) {
            statistic= (IStatistic) statistics[i];
            if (statistic instanceof ISampledStatistic) {
                IStatisticProvider[] providers= ((ISampledStatistic) statistic).getStatisticProviders();
                for (int j= 0; j < providers.length; j++) {
                    // Providers push fresh samples into a sampled statistic before its refresh
                    // runs on the next line.
                    providers[j].updateStatistic((ISampledStatistic) statistic);
                }
            }
            statistic.refresh();
        }
        if (DEBUG_STATS && (DEBUG_AGENT || !m_isAgent)) m_elapsedCollectionTimeStatistic.printValues();
        
        // Any exceeded alerts should have their notifications sent...
        synchronized (m_activeAlerts) {
            // Per registered metric, the value is computed at most once and only if some active
            // alert targets it. Among alerts whose check passes, the highest high threshold and
            // the lowest low threshold are sent, so at most two notifications per metric per tick.
            // Example: high alerts at 80 and 90 both passing send only the 90 one.
            if (m_activeAlerts.size() > 0) {
                for (Iterator activeMetrics = m_activeMetrics.entrySet().iterator();activeMetrics.hasNext();) {
                    Map.Entry activeMetric = (Map.Entry) activeMetrics.next();
                    IMetricIdentity id =  (IMetricIdentity)  activeMetric.getKey();
                    Alert highAlert = null;
                    Alert lowAlert = null;
                    Iterator activeAlerts = m_activeAlerts.iterator(); 
                    long[] value= null; 
                    while (activeAlerts.hasNext()) {
                        Alert alert = (Alert)activeAlerts.next();
                        if (alert.getMetricIdentity().equals(id)) {
                            // Evaluate value only when necessary.
                            if (value == null) {
                                value= ((RegisteredMetric) activeMetric.getValue()).evaluate();
                            }
                            // m_repeatAlerts is passed on to each check.
                            if (alert.check(value[0],m_repeatAlerts)) { 
                                if (alert.isHighThreshold()) {
                                    // Take highest high threshold
                                    if (highAlert == null || (highAlert.getThresholdValue() < alert.getThresholdValue())) {
                                        highAlert = alert;
                                    }
                                } else {
                                // Take lowest low threshold
                                    if (lowAlert == null || (lowAlert.getThresholdValue() > alert.getThresholdValue())) {
                                        lowAlert = alert;
                                    }
                                }
                            }
                        }
                    }    
                    if (highAlert != null) {
                        sendAlertNotification(highAlert,value[0]);
                    }
                    if (lowAlert != null) {
                        sendAlertNotification(lowAlert,value[0]);
                    }
                }
            }
        }
   }
    
    /**
     * Diagnostics provider shared by all managers, registered once by the static block. It answers
     * describe, dumpState, showTraceLevel, updateTraceLevel and listDiagnosticsInstances, and
     * keeps the two trace masks that gate registration-count tracing.
     */
    private static class MetricsManagerDiagnostics extends AbstractDiagnosticsProvider {

        /**
         * Built once from PARAM_DESCRIPTOR in the static block, so the operation list follows that
         * map's keys.
         */
        private static String[] OPERATIONS;
        
        /**
         * Per-operation parameter descriptions; only the updateTraceLevel map receives entries.
         */
        private static HashMap SHOW_TRACE_LEVEL_PARAM_DESCIPTOR = new HashMap();
        private static HashMap UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR = new HashMap();
        private static HashMap PARAM_DESCRIPTOR = new HashMap();
        private static HashMap DUMP_STATE_PARAM_DESCIPTOR = new HashMap();
        private static HashMap DESCRIBE_PARAM_DESCIPTOR = new HashMap();
        private static HashMap LIST_DIAGNOSTICS_INSTANCES_PARAM_DESCIPTOR = new HashMap();

        /**
         * Help text returned by describe; the bit values and instance names are spliced in from
         * the constants, so it follows them.
         */
        String description = 
            "Use this subsystem to help diagnose the Sonic MF metrics management subsystem."
                + NEWLINE
                + NEWLINE
                + "The diagnosis includes tracing of statistics and their metric usage."
                + NEWLINE
                + "Two diagnosed object instances are used to distinguish between statistics (\"" + SDF_DOIID_STATISTICS + "\") and metrics (\"" + SDF_DOIID_METRICS + "\")."
                + NEWLINE
                + "Tracing can be configured so to provide various levels of verbosity. The various trace options are:"
                + NEWLINE
                + " "
                + SDF_TRACE_VERBOSE
                + " - verbose"
                + " : provide more detailed or frequent tracing."
                + NEWLINE
                + " " + SDF_TRACE_REGISTRATION_COUNTS  + " - registration counts" + " : "
                + "for every 500 (100 with verbose bit set) unregistrations dumps registration counts" 
                + NEWLINE
                + NEWLINE
                + "Examples:"
                + NEWLINE
                + "  sonic.mf.metrics updateTraceLevel doiID=Statistics integerTraceLevel=" + SDF_TRACE_REGISTRATION_COUNTS
                + NEWLINE
                + "  sonic.mf.metrics dumpState"
                + NEWLINE;

        static {
            UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR.put("doiID", "values: \"" + SDF_DOIID_STATISTICS + "\", \"" + SDF_DOIID_METRICS + "\"");
            UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR.put("integerTraceLevel",
                "bits: " + SDF_TRACE_VERBOSE + " - verbose, " + SDF_TRACE_REGISTRATION_COUNTS + " - registration counts");
            
            PARAM_DESCRIPTOR.put("dumpState", DUMP_STATE_PARAM_DESCIPTOR);
            PARAM_DESCRIPTOR.put("describe", DESCRIBE_PARAM_DESCIPTOR);
            PARAM_DESCRIPTOR.put("showTraceLevel", SHOW_TRACE_LEVEL_PARAM_DESCIPTOR);
            PARAM_DESCRIPTOR.put("updateTraceLevel", UPDATE_TRACE_LEVEL_PARAM_DESCIPTOR);
            PARAM_DESCRIPTOR.put("listDiagnosticsInstances", LIST_DIAGNOSTICS_INSTANCES_PARAM_DESCIPTOR);

            OPERATIONS = toOpnameArray(PARAM_DESCRIPTOR);
        }

        MetricsManagerDiagnostics()
        {
            super("sonic.mf.metrics");
        }

        public String describe()
        {
            return description;
        }

        public String[] getOperations()
        {
            return OPERATIONS;
        }

        /**
         * Returns the parameter map for the operation name, or null for a name that is not in
         * PARAM_DESCRIPTOR.
         */
        public HashMap describeParameters(String operationName)
        {
            return (HashMap) PARAM_DESCRIPTOR.get(operationName);
        }

        /**
         * The two diagnosed instances, Statistics and Metrics, each with its own trace mask.
         */
        public String[] getDOInstances()
        {
            return new String[] {SDF_DOIID_STATISTICS, SDF_DOIID_METRICS};
        }

        /**
         * Updates only the mask named by doiID; the other mask is passed along so parseTraceLevel
         * knows whether the shared tracer is still in use. Any exception, such as a non-numeric
         * level from Integer.parseInt, is written to the buffer and the mask keeps its old value.
         */
        public void updateTraceLevel(String doiID, HashMap parameters, StringBuffer buffer)
        {
            try {
                if (doiID.equals(SDF_DOIID_STATISTICS)) {
                     m_sdfStatisticsTraceMask= parseTraceLevel(doiID, parameters, buffer,
                            m_sdfStatisticsTraceMask, m_sdfMetricsTraceMask);
                }
                if (doiID.equals(SDF_DOIID_METRICS)) {
                    m_sdfMetricsTraceMask= parseTraceLevel(doiID, parameters, buffer,
                            m_sdfMetricsTraceMask, m_sdfStatisticsTraceMask);
                }
            } catch (Exception e) {
                e.printStackTrace();
                buffer.append(e.toString());
            }
        }

        /**
         * An unknown doiID writes nothing to the buffer.
         */
        public void showTraceLevel(String doiID, HashMap parameters, StringBuffer buffer)
        {
            if (doiID.equals(SDF_DOIID_STATISTICS)) {
                buffer.append("Trace level for \"").append(super.m_subsystemName).append("\" [").append(doiID).append("] is ").append(m_sdfStatisticsTraceMask);
            }
            if (doiID.equals(SDF_DOIID_METRICS)) {
                buffer.append("Trace level for \"").append(super.m_subsystemName).append("\" [").append(doiID).append("] is ").append(m_sdfMetricsTraceMask);
            }
        }
        
        /**
         * Dumps every manager to one state file; the registry is cloned so managers added or
         * removed during the dump do not affect the iteration. The writer is closed in finally; on
         * failure the message goes to the buffer and the method returns.
         */
        public void appendStateDump(String doiID, HashMap Parameters, StringBuffer buffer)
        {
            IStateWriter writer = null;
            try {
                writer = m_diagnosticsContext.getStateWriter();
                HashSet clone = (HashSet) m_metricsManagers.clone();
                for (Iterator metricsManagers = clone.iterator(); metricsManagers.hasNext();) {
                    dumpMetricsManager(writer, (MetricsManager) metricsManagers.next());
                }
            } catch (Exception e) {
                buffer.append("Failed to use state file: " + e);
                return;
            } finally {
                if (null != writer) {
                    writer.close();
                }
            }
            // Reached only after a successful dump, when the writer is non-null; its file path is
            // reported after closing.
            buffer.append("Dump of \"").append(super.m_subsystemName).append("\" written to ").append(writer.getFilePath());
        }
        
        /**
         * Two spaces per level: offset 2 gives four spaces.
         */
        private String createIndent(final int offset)
        {
            String indent = "";
            for (int i = 0; i < offset; i++) {
                indent += "  ";
            }
            return indent;
        }

        /*
         * Dumps the following structure with statistic hashcode.  Statistics marked with an asterisk
         * are not used by any active metric.
         * 
         * <metrics manager> serverA
         *   + <active metrics>  (count=7)
         *     - Alerts.Count (statistic=2304276)
         *     - Conversation.Cancel..METRIC1 (statistic=3868323)
         *     - Conversation.Cancel..METRIC2 (statistic=10770705)
         *     - Conversation.Initiate..METRIC1 (statistic=5106627)
         *     - Conversation.Initiate..METRIC2 (statistic=3832997)
         *     - Some.Total (statistic=13442502)
         *   + <statistics>  (count=9)
         *     - 2304276* (type=IntegerTotalStatistic)
         *     - 3868323 (type=HistogramLongStatistic)
         *     - 3868323* (type=HistogramLongStatistic)
         *     - 3965336* (type=SumStatistic)
         *     - 10770705 (type=HistogramLongStatistic)
         *     - 10770705* (type=HistogramLongStatistic)
         *     - 13442502 (type=IntegerTotalStatistic)
         *     - 2304276 (type=HistogramLongStatistic)
         */        
        private void dumpMetricsManager(final IStateWriter writer, MetricsManager metricsManager) throws Exception
        {
            writer.write(new Date().toString());
            writer.write(NEWLINE);
            writer.write("+ <metrics manager> " + metricsManager.m_componentName);
            writer.write(NEWLINE);
            String indent = createIndent(1);
            
            HashSet usedStatistics = new HashSet();
            // Holds the manager's monitor for the whole dump, so metrics and statistics are listed
            // from one consistent state.
            synchronized (metricsManager) {
                writer.write(indent + "+ <active metrics>  (count=" + metricsManager.m_activeMetrics.size() + ")");
                if (metricsManager.m_activeMetrics.size() == 0) {
                    writer.write(NEWLINE);
                    indent = createIndent(2);
                    writer.write(indent + "- <none>");
                } else {
                    for (Iterator activeMetrics = metricsManager.m_activeMetrics.values().iterator(); activeMetrics.hasNext();) {
                        RegisteredMetric registeredMetric = (RegisteredMetric) activeMetrics.next();
                        writer.write(NEWLINE);
                        indent = createIndent(2);
                        writer.write(indent + "- " + registeredMetric.m_metricId.getName() +
                            " (statistic=" + registeredMetric.m_statistic.hashCode() + ")");
                        usedStatistics.add(registeredMetric.m_statistic);
                    }
                }
                writer.write(NEWLINE);
                indent = createIndent(1);
                // One is subtracted for the time-keeper statistic, which is always in the set
                // after init; a size of 1 therefore means no caller statistics.
                writer.write(indent + "+ <statistics>  (count=" + (metricsManager.m_statistics.size() - 1) + ")");
                if (metricsManager.m_statistics.size() == 1) {
                    writer.write(NEWLINE);
                    indent = createIndent(2);
                    writer.write(indent + "- <none>");
                } else {
                    for (Iterator statistics = metricsManager.m_statistics.iterator(); statistics.hasNext();) {
                        IStatistic statistic = (IStatistic) statistics.next();
                        // skip the collection time statistic, it has no associated metric
                        if (statistic == metricsManager.m_elapsedCollectionTimeStatistic) {
                            continue;
                        }
                        writer.write(NEWLINE);
                        indent = createIndent(2);
                        String type = statistic.getClass().getName();
                        type = type.substring(type.lastIndexOf('.') + 1);
                        writer.write(indent + "- " + statistic.hashCode());
                        // An asterisk marks a statistic that no active metric references.
                        if (!usedStatistics.contains(statistic)) {
                            writer.write("*");
                        }
                        writer.write(" (type=" + type + ")");
                    }
                }
            }
            writer.write(NEWLINE);
        }

        private int parseTraceLevel(final String doiID, HashMap parameters, StringBuffer buffer,
            int currentTraceMask, int otherTraceMask) throws Exception
        {
            String traceLevel = (String) parameters.get("integerTraceLevel");
            if (null == traceLevel) {
                traceLevel = new String("" + SDF_TRACE_NOTHING);
            }
            // Integer.parseInt throws NumberFormatException for non-numeric text; a missing
            // parameter counts as 0. Example: Statistics at 2, Metrics at 0, then Statistics set
            // to 0 closes the tracer; with Metrics still at 3 it stays open.
            int traceMask = Integer.parseInt(traceLevel);
            /* close the tracer once neither instance traces any more */
            if ((traceMask == SDF_TRACE_NOTHING) && (currentTraceMask > SDF_TRACE_NOTHING) &&
                (otherTraceMask == SDF_TRACE_NOTHING) && (super.m_tracer != null)) {
                super.m_tracer.close();
                super.m_tracer = null;
            }
            // Any positive level opens the shared tracer if needed, reports its file path and
            // writes a start line naming the level.
            if (traceMask > SDF_TRACE_NOTHING) {
                if (super.m_tracer == null) {
                    super.m_tracer =  super.m_diagnosticsContext.getTracer();
                }
                buffer.append("Trace file for \"").append(super.m_subsystemName).append("\" [").append(doiID).append("] is \"").append(super.m_tracer.getFilePath()).append("\"");
                super.m_tracer.trace("Start tracing " + super.m_subsystemName + '.' + doiID + " with tracing level " + traceLevel, false);
            }
            return traceMask;
        }
        
        /**
         * Writes nothing unless the Statistics mask has bit 2 and a tracer is open. Example: with
         * mask 2 a line is written at 500, 1000, … unregistrations; with mask 3 at 100, 200, … The
         * tracer field is read once into a local, so a concurrent close setting it to null cannot
         * affect this call.
         */
        private void traceStatisticRegistrations(final MetricsManager metricsManager)
        {
            if ((m_sdfStatisticsTraceMask & SDF_TRACE_REGISTRATION_COUNTS)==0)
                return;
            
            final ITracer tracer = m_tracer;
            if (tracer == null) return;
            
            synchronized (metricsManager) {
                // Verbose (bit 1) shortens the interval from 500 to 100 unregistrations.
                final int factor = (((m_sdfStatisticsTraceMask & SDF_TRACE_VERBOSE) == 0)
                    ? 500 : 100);
                if (metricsManager.m_statisticUnregistrations % factor == 0) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("<statistic registrations> " + metricsManager.m_componentName);
                    sb.append(" registrations=").append(metricsManager.m_statisticRegistrations);
                    sb.append(", unregistrations=").append(metricsManager.m_statisticUnregistrations);
                    try {
                        tracer.trace(sb.toString(), false);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        /**
         * Same rule as for statistics, applied to the metric counters under the Metrics mask.
         */
        private void traceMetricRegistrations(final MetricsManager metricsManager)
        {
            if ((m_sdfMetricsTraceMask & SDF_TRACE_REGISTRATION_COUNTS)==0)
                return;
            
            final ITracer tracer = m_tracer;
            if (tracer == null) return;
            
            synchronized (metricsManager) {
                final int factor = (((m_sdfMetricsTraceMask & SDF_TRACE_VERBOSE) == 0)
                    ? 500 : 100);
                if (metricsManager.m_metricUnregistrations % factor == 0) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("<metric registrations> " + metricsManager.m_componentName);
                    sb.append(" registrations=").append(metricsManager.m_metricRegistrations);
                    sb.append(", unregistrations=").append(metricsManager.m_metricUnregistrations);
                    try {
                        tracer.trace(sb.toString(), false);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
