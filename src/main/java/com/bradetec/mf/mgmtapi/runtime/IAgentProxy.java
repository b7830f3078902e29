/*
 * Declares the client view of an agent runtime process: host and configuration attributes, thread
 * and logging settings, lifecycle operations such as restart and shutdown, and metric and alert
 * control. It also covers container state, archive and file downloads, and JVM properties. It
 * follows the same layout as the agent manager proxy, but it uses thread metrics instead of
 * polling thread metrics and declares no collective operations. Notification constants name state,
 * log, alert and security events, and each alert identifier is "system.alert." followed by the
 * dotted parts of one metric identity.
 */
package com.bradetec.mf.mgmtapi.runtime;

import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.runtime.IContainerState;

import java.util.Properties;

import javax.management.AttributeList;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

public interface IAgentProxy
{

    // Constants for identifying Global component
    public static final String ID  = "AGENT";

    // Constants for common notification identifiers
    public static final String SYSTEM_LOG_LOGMESSAGE_NOTIFICATION_ID = "system.log.LogMessage";
    public static final String SYSTEM_LOG_FAILURE_NOTIFICATION_ID = "system.log.Failure";
    public static final String SYSTEM_LOG_THRESHOLD_NOTIFICATION_ID = "system.log.Threshold";
    public static final String SYSTEM_STATE_ONLINE_NOTIFICATION_ID = "system.state.Online";
    public static final String SYSTEM_STATE_FAILOVER_NOTIFICATION_ID = "system.state.Failover";
    /**
     * Load, unload, shutdown and container state notifications are declared here but not in the
     * agent manager proxy.
     */
    public static final String SYSTEM_STATE_UNLOAD_NOTIFICATION_ID = "system.state.Unload";
    public static final String SYSTEM_STATE_SHUTDOWN_NOTIFICATION_ID = "system.state.Shutdown";
    public static final String SYSTEM_STATE_LOAD_NOTIFICATION_ID = "system.state.Load";
    public static final String SYSTEM_STATE_CONTAINERSTATE_NOTIFICATION_ID = "system.state.ContainerState";
    /**
     * Each alert type maps to a metric identity; for example,
     * "system.alert.system.memory.CurrentUsage" corresponds to the parts system, memory and
     * CurrentUsage of SYSTEM_MEMORY_CURRENTUSAGE_METRIC_ID.
     */
    public static final String SYSTEM_ALERT_SYSTEM_THREADS_POOLWAITS_NOTIFICATION_ID = "system.alert.system.threads.PoolWaits";
    public static final String SYSTEM_ALERT_SYSTEM_THREADS_CURRENTPOOLSIZE_NOTIFICATION_ID = "system.alert.system.threads.CurrentPoolSize";
    public static final String SYSTEM_ALERT_SYSTEM_THREADS_CURRENTTOTAL_NOTIFICATION_ID = "system.alert.system.threads.CurrentTotal";
    public static final String SYSTEM_ALERT_SYSTEM_MEMORY_CURRENTUSAGE_NOTIFICATION_ID = "system.alert.system.memory.CurrentUsage";
    public static final String SYSTEM_ALERT_SYSTEM_NOTIFICATIONS_AWAITINGDISPATCH_NOTIFICATION_ID = "system.alert.system.notifications.AwaitingDispatch";
    /**
     * A security notification type with no matching metric identity.
     */
    public static final String SYSTEM_SECURITY_MANAGEPERMISSIONDENIED_NOTIFICATION_ID = "system.security.ManagePermissionDenied";

    // Constants for metric identifiers
    public static final IMetricIdentity SYSTEM_MEMORY_CURRENTUSAGE_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"system", "memory", "CurrentUsage"});
    public static final IMetricIdentity SYSTEM_MEMORY_MAXUSAGE_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"system", "memory", "MaxUsage"});
    public static final IMetricIdentity SYSTEM_THREADS_POOLWAITS_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"system", "threads", "PoolWaits"});
    public static final IMetricIdentity SYSTEM_THREADS_CURRENTPOOLSIZE_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"system", "threads", "CurrentPoolSize"});
    public static final IMetricIdentity SYSTEM_THREADS_CURRENTTOTAL_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"system", "threads", "CurrentTotal"});
    public static final IMetricIdentity SYSTEM_THREADS_MAXPOOLSIZE_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"system", "threads", "MaxPoolSize"});
    public static final IMetricIdentity SYSTEM_NOTIFICATIONS_AWAITINGDISPATCH_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"system", "notifications", "AwaitingDispatch"});
    public static final IMetricIdentity SYSTEM_NOTIFICATIONS_MAXAWAITINGDISPATCH_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"system", "notifications", "MaxAwaitingDispatch"});
    public static final IMetricIdentity SYSTEM_NOTIFICATIONS_DROPPED_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"system", "notifications", "Dropped"});

    // Interface methods to access attributes
    public String getHostname();

    public String getConfigID();

    public String getClassname();

    public String getClasspath();

    /**
     * The thread bounds are read-only; no setters are declared.
     */
    public Integer getMaxThreads();

    public Integer getMinThreads();

    public Boolean getAllowFailover();

    public void setAllowFailover(Boolean allowFailover);

    /**
     * A Boolean flag with its own getter and setter; this interface does not say how it is used.
     */
    public Boolean getCommandLine();

    public void setCommandLine(Boolean cmd);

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
     * Console logging and file logging are two separate Boolean switches.
     */
    public void setLogToConsole(Boolean logToConsole);

    public Boolean getLogToConsole();

    public void setLogToFile(Boolean logToFile);

    public Boolean getLogToFile();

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
    public void restart();

    public void cleanRestart();

    public void shutdown();

    /**
     * Targets a single component by its ID, unlike the no-argument lifecycle calls above.
     */
    public void reloadComponent(String componentID);

    public void clearError();

    /**
     * Both diagnose and ping take a free-form String and return a String.
     */
    public String diagnose(String args);

    public String ping(String args);

    // Interface methods to execute Logging operations
    public void clearLogFile();

    public void saveLogFile(String targetFile);

    public String getLogExtract(Long fromPosition, Long size);

    public CompositeData getLogExtractAndLogFileSize(Long fromPosition, Long size);

    // Interface methods to execute metrics related operations
    public IMetricIdentity[] getEnabledMetrics(IMetricIdentity[] metrics);

    public IMetricIdentity[] getActiveMetrics(IMetricIdentity[] metrics);

    public void resetMetrics();

    public void enableMetrics(IMetricIdentity[] metrics);

    public void disableMetrics(IMetricIdentity[] metrics);

    public IMetricInfo[] getMetricsInfo();

    public IMetricsData getMetricsData(IMetricIdentity[] metrics, Boolean restrictToActive);

    // Interface methods to execute alert related operations
    public IAlert[] getEnabledAlerts(IMetricIdentity[] metrics);

    public void enableAlerts(IAlert[] alerts);

    public void disableAlerts(IAlert[] alerts);

    // Interface methods to execute state operations
    public IContainerState getContainerState();

    /**
     * One overload takes no arguments; the other names one archive and its version.
     */
    public void downloadArchives();

    public void downloadArchives(String archiveName, String archiveVersion);

    public void downloadFile(String fileName);

    // Interface methods to execute component specific operations
    public Properties getJVMProperties();

    //Notification Listener methods
    //@see javax.management.NotificationBroadcaster
    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, java.lang.Object handback);

    public void removeNotificationListener(NotificationListener listener);

    //AttributeList getAttributes method
    //@see javax.management.DynamicMBean
    public AttributeList getAttributes(String[] names);

    //AttributeList setAttributes method
    //@see javax.management.DynamicMBean
    public AttributeList setAttributes(AttributeList list);

}
