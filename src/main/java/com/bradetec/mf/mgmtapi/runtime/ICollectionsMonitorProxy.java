/*
 * Declares the client view of a monitor component that stores metrics and notifications from
 * monitored processes and answers history queries over time ranges. Besides the usual attributes,
 * lifecycle calls and metric and alert control, it lets a caller set how many hours of history are
 * kept and whether monitored and threshold notifications are saved. Most query methods take a
 * process name and a start and end time, and the stored-data queries take an array of process
 * names. It also offers the JMX-style notification listener and bulk attribute methods.
 */
package com.bradetec.mf.mgmtapi.runtime;

import com.bradetec.mf.common.metrics.IAggregateMetricsData;
import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.runtime.IMonitoredMetrics;
import com.bradetec.mf.common.runtime.IMonitoredNotifications;
import com.bradetec.mf.common.runtime.INotification;

import javax.management.AttributeList;
import javax.management.MBeanNotificationInfo;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

public interface ICollectionsMonitorProxy
{

    // Constants for common notification identifiers
    public static final String SYSTEM_STATE_ONLINE_NOTIFICATION_ID = "system.state.Online";
    public static final String SYSTEM_STATE_OFFLINE_NOTIFICATION_ID = "system.state.Offline";
    /**
     * A threshold notification type under "system.monitor.", separate from the alert types below.
     */
    public static final String SYSTEM_MONITOR_THRESHOLD_NOTIFICATION_ID = "system.monitor.Threshold";
    /**
     * Alert types are "application.alert." plus the dotted parts of the matching storage metric
     * identity.
     */
    public static final String APPLICATION_ALERT_STORAGE_METRICS_STOREDPERMINUTE_NOTIFICATION_ID = "application.alert.storage.metrics.StoredPerMinute";
    public static final String APPLICATION_ALERT_STORAGE_NOTIFICATIONS_STOREDPERMINUTE_NOTIFICATION_ID = "application.alert.storage.notifications.StoredPerMinute";

    // Constants for metric identifiers
    public static final IMetricIdentity STORAGE_METRICS_STOREDPERMINUTE_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"storage", "metrics", "StoredPerMinute"});
    public static final IMetricIdentity STORAGE_NOTIFICATIONS_STOREDPERMINUTE_METRIC_ID = MetricsFactory.createMetricIdentity(new String[]{"storage", "notifications", "StoredPerMinute"});

    // Interface methods to access attributes
    public String getConfigID();

    public String getClassname();

    public String getClasspath();

    public Integer getMetricsCollectionInterval();

    public void setMetricsCollectionInterval(Integer interval);

    public Integer getMetricsRefreshInterval();

    public void setMetricsRefreshInterval(Integer interval);

    /**
     * History retention is set as a whole number of hours.
     */
    public Integer getHistoryDurationHours();

    public void setHistoryDurationHours(Integer historyDurationHours);

    /**
     * Two independent Boolean switches choose whether monitored notifications and threshold
     * notifications are saved.
     */
    public Boolean getSaveMonitoredNotifications();

    public void setSaveMonitoredNotifications(Boolean save);

    public Boolean getSaveThresholdNotifications();

    public void setSaveThresholdNotifications(Boolean save);

    public Boolean getRepeatMetricAlerts();

    public void setRepeatMetricAlerts(Boolean repeat);

    public Long getUptime();

    public String getLastError();

    public Integer getLastErrorLevel();

    public String getLastErrorLevelString();

    public Short getState();

    public String getStateString();

    public Integer getTraceMask();

    public void setTraceMask(Integer traceMask);

    public String getTraceMaskValues();

    public String getReleaseVersion();

    // Interface methods to execute component lifecycle operations
    public void clearError();

    public void start();

    public void stop();

    public void reload();

    /**
     * Clears the stored history, in addition to the usual lifecycle calls.
     */
    public void clearHistory();

    // Interface methods to execute metrics related operations
    public IMetricIdentity[] getEnabledMetrics(IMetricIdentity[] metrics);

    public IMetricIdentity[] getActiveMetrics(IMetricIdentity[] metrics);

    public IMetricInfo[] getMetricsInfo();

    public void resetMetrics();

    public void enableMetrics(IMetricIdentity[] metrics);

    public void disableMetrics(IMetricIdentity[] metrics);

    public IMetricsData getMetricsData(IMetricIdentity[] metrics, Boolean restrictToActive);

    /**
     * Unlike getMetricsInfo, which takes no arguments, this call is scoped to a single monitored
     * process.
     */
    public IMetricInfo[] getMonitoredMetricsInfo(String process);

    /**
     * Takes a single process, a set of metric identities and a start and end time.
     */
    public IAggregateMetricsData getAggregateMetricsData(String process, IMetricIdentity[] metrics, Long startTime, Long endTime);

    /**
     * Takes an array of process names and a time range and returns one IMonitoredMetrics.
     */
    public IMonitoredMetrics getStoredMetrics(String[] processes, Long startTime, Long endTime);

    public IMetricsData getMetricHistory(String process, IMetricIdentity[] metrics, Long startTime, Long endTime);

    /**
     * Takes a process and a single metric identity and returns the instance names as strings.
     */
    public String[] getInstanceMetricNames(String process, IMetricIdentity metric);

    // Interface methods to execute alert related operations
    public IAlert[] getEnabledAlerts(IMetricIdentity[] metrics);

    public void enableAlerts(IAlert[] alerts);

    public void disableAlerts(IAlert[] alerts);

    // Interface methods to execute Process Notification related operations
    public IMonitoredNotifications getStoredNotifications(String[] processes, Long startTime, Long endTime);

    /**
     * Filtered only by time range, with no process argument.
     */
    public INotification[] getThresholdNotificationHistory(Long startTime, Long endTime);

    public INotification[] getNotificationHistory(String process, String[] notifications, Long startTime, Long endTime);

    // Interface methods to get operations
    public String[] getMonitoredCollections();

    /**
     * Returns JMX notification metadata for a single process.
     */
    public MBeanNotificationInfo[] getForwardedNotificationsInfo(String process);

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
