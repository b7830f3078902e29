/*
 * Declares the client view of the agent manager runtime component: attribute getters and setters,
 * lifecycle and logging operations, metric and alert control, and collective operations that reach
 * other components by component ID. It also offers the JMX-style notification listener and bulk
 * attribute methods. Its constants are notification type strings and metric identities, and each
 * alert identifier is "system.alert." followed by the dotted parts of one metric identity. Every
 * method returns or takes boxed types or arrays, so null can pass through any of them.
 */
package com.bradetec.mf.mgmtapi.runtime;

import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.runtime.ICollectiveOpStatus;
import com.bradetec.mf.common.runtime.IState;

import javax.management.AttributeList;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

public interface IAgentManagerProxy
{

    // Constants for identifying Global component
    public static final String GLOBAL_ID = "AGENT MANAGER";

    // Constants for common notification identifiers
    public static final String SYSTEM_STATE_STARTUP_NOTIFICATION_ID = "system.state.Startup";
    /**
     * State notification types share the "system.state." prefix, so a listener can pick them out
     * by prefix.
     */
    public static final String SYSTEM_STATE_ONLINE_NOTIFICATION_ID = "system.state.Online";
    public static final String SYSTEM_STATE_UNREACHABLE_NOTIFICATION_ID = "system.state.Unreachable";
    public static final String SYSTEM_STATE_OFFLINE_NOTIFICATION_ID = "system.state.Offline";
    public static final String SYSTEM_STATE_FAILOVER_NOTIFICATION_ID = "system.state.Failover";
    /**
     * The alert type is "system.alert." plus the dotted form of a metric identity; for example,
     * the parts system, pollthreads and CurrentPoolSize give
     * "system.alert.system.pollthreads.CurrentPoolSize".
     */
    public static final String SYSTEM_ALERT_SYSTEM_POLLTHREADS_CURRENTPOOLSIZE_NOTIFICATION_ID = "system.alert.system.pollthreads.CurrentPoolSize";
    public static final String SYSTEM_ALERT_SYSTEM_POLLTHREADS_POOLWAITS_NOTIFICATION_ID = "system.alert.system.pollthreads.PoolWaits";
    public static final String SYSTEM_LOG_FAILURE_NOTIFICATION_ID = "system.log.Failure";
    public static final String SYSTEM_LOG_THRESHOLD_NOTIFICATION_ID = "system.log.Threshold";

    // Constants for metric identifiers
    public static final IMetricIdentity SYSTEM_POLLTHREADS_CURRENTPOOLSIZE_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"system", "pollthreads", "CurrentPoolSize"});
    public static final IMetricIdentity SYSTEM_POLLTHREADS_MAXPOOLSIZE_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"system", "pollthreads", "MaxPoolSize"});
    public static final IMetricIdentity SYSTEM_POLLTHREADS_POOLWAITS_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"system", "pollthreads", "PoolWaits"});

    // Interface methods to access attributes
    public String getConfigID();

    public String getClassname();

    public String getClasspath();

    /**
     * The polling thread bounds are read-only here; no setters are declared for them.
     */
    public Integer getMaxPollingThreads();

    public Integer getMinPollingThreads();

    public Boolean getAllowFailover();

    public void setAllowFailover(Boolean allowFailover);

    public Integer getMetricsCollectionInterval();

    public void setMetricsCollectionInterval(Integer interval);

    public Integer getMetricsRefreshInterval();

    public void setMetricsRefreshInterval(Integer interval);

    public Boolean getRepeatMetricAlerts();

    public void setRepeatMetricAlerts(Boolean repeat);

    public Long getUptime();

    public String getLogFile();

    public void setLogFile(String log);

    /**
     * The size threshold and the rollover size threshold are separate Long settings, each with its
     * own getter and setter.
     */
    public void setLogFileSizeThreshold(Long logFileSizeThreshold);

    public Long getLogFileSizeThreshold();

    public void setLogFileRolloverSizeThreshold(Long logFileRolloverSizeThreshold);

    public Long getLogFileRolloverSizeThreshold();

    public Long getLogFileSize();

    public String getLastError();

    public Integer getLastErrorLevel();

    public String getLastErrorLevelString();

    public Short getState();

    public String getStateString();

    /**
     * Fault tolerance role and state come back as raw values plus string forms, in the same way as
     * getState and getStateString.
     */
    public String getFaultToleranceRole();

    public Short getFaultTolerantState();

    public String getFaultTolerantStateString();

    public Integer getTraceMask();

    public void setTraceMask(Integer traceMask);

    public String getTraceMaskValues();

    public String getReleaseVersion();

    // Interface methods to execute operations
    public void suspendActiveRole(Integer delaySec);

    // Interface methods to execute component lifecycle operations
    public void reload();

    public void start();

    public void stop();

    public void clearError();

    // Interface methods to execute Logging operations
    public void clearLogFile();

    public void saveLogFile(String targetFile);

    /**
     * Takes a start position and a length within the log; getLogExtractAndLogFileSize returns its
     * result as one CompositeData instead of a String.
     */
    public String getLogExtract(Long fromPosition, Long size);

    public CompositeData getLogExtractAndLogFileSize(Long fromPosition, Long size);

    // Interface methods to execute metrics related operations
    public IMetricIdentity[] getEnabledMetrics(IMetricIdentity[] metrics);

    public IMetricIdentity[] getActiveMetrics(IMetricIdentity[] metrics);

    public void resetMetrics();

    public void enableMetrics(IMetricIdentity[] metrics);

    public void disableMetrics(IMetricIdentity[] metrics);

    public IMetricInfo[] getMetricsInfo();

    /**
     * The restrictToActive flag is a Boolean, not a primitive, so a caller can pass null.
     */
    public IMetricsData getMetricsData(IMetricIdentity[] metrics, Boolean restrictToActive);

    // Interface methods to execute alert related operations
    public IAlert[] getEnabledAlerts(IMetricIdentity[] metrics);

    public void enableAlerts(IAlert[] alerts);

    public void disableAlerts(IAlert[] alerts);

    // Interface methods to execute state operations
    public IState[] getCollectiveState(String componentID);

    public IState[] getCollectiveState();

    public IState[] getCollectiveState(String[] componentIDs);

    // Interface methods to execute collective operations
    public ICollectiveOpStatus setAttribute(String componentID, String attribute, Object value, Boolean sync, Long timeout);

    /**
     * Attribute names and values go in as two separate arrays rather than as an AttributeList.
     */
    public ICollectiveOpStatus setAttributes(String componentID, String[] attributes, Object[] values, Boolean sync, Long timeout);

    public Object invoke(String componentID, String operation, Object[] values, String[] signature, Boolean sync, Long timeout);

    //Notification Listener methods
    //@see javax.management.NotificationBroadcaster
    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, java.lang.Object handback);

    /**
     * Unlike the add method, removal takes only the listener, with no filter or handback.
     */
    public void removeNotificationListener(NotificationListener listener);

    //AttributeList getAttributes method
    //@see javax.management.DynamicMBean
    public AttributeList getAttributes(String[] names);

    //AttributeList setAttributes method
    //@see javax.management.DynamicMBean
    public AttributeList setAttributes(AttributeList list);

}
