package com.bradetec.mf.mgmtapi.runtime;

import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

/**
 * Runtime proxy for a Logger component: its attributes, metrics, alerts and notifications.
 */
public interface ILoggerProxy
{
    /**
     * Reads several attributes in one call. The result is a JMX AttributeList of name and value
     * pairs.
     */
    public javax.management.AttributeList getAttributes(final String[] attributes);

    public javax.management.AttributeList setAttributes(final javax.management.AttributeList a);

    public String getClassname();

    public String getClasspath();

    /**
     * Getters and setters here use boxed types such as Integer and Boolean rather than primitives.
     */
    public Integer getCollectionsMonitorPollInterval();

    public void setCollectionsMonitorPollInterval(Integer CollectionsMonitorPollInterval);

    public String getCollectionsMonitorRuntimeID();

    public void setCollectionsMonitorRuntimeID(String CollectionsMonitorRuntimeID);

    public String[] getComponentCollections();

    public void setComponentCollections(String[] ComponentCollections);

    public String getConfigID();

    public String getControlNumber();

    public void setControlNumber(String ControlNumber);

    public Boolean getEvaluationMode();

    public void setEvaluationMode(Boolean EvaluationMode);

    public String getLastError();

    public Integer getLastErrorLevel();

    public String getLastErrorLevelString();

    public String getLog4jConfigurationFilePath();

    public void setLog4jConfigurationFilePath(String Log4jConfigurationFilePath);

    public String getLogFormat();

    public void setLogFormat(String LogFormat);

    public String getLogTextDelimiter();

    public void setLogTextDelimiter(String LogTextDelimiter);

    public Integer getMaxLookbackPeriod();

    public void setMaxLookbackPeriod(Integer MaxLookbackPeriod);

    public Integer getMetricsCollectionInterval();

    public void setMetricsCollectionInterval(Integer MetricsCollectionInterval);

    public Integer getMetricsRefreshInterval();

    public void setMetricsRefreshInterval(Integer MetricsRefreshInterval);

    public String getReleaseVersion();

    public Boolean getRepeatMetricAlerts();

    public void setRepeatMetricAlerts(Boolean RepeatMetricAlerts);

    public Short getState();

    public String getStateString();

    public Integer getTraceMask();

    public void setTraceMask(Integer TraceMask);

    public String getTraceMaskValues();

    public Long getUptime();

    /**
     * Takes an array, so several IDs are added in one call. Unlike removeComponentCollectionID, it
     * returns nothing.
     */
    public void addComponentCollectionID(String[] componentCollectionIDs);

    public void clearError();

    /**
     * The enable and disable operations for alerts and metrics each take an array, so several
     * change in one call.
     */
    public void disableAlerts(IAlert[] alert);

    public void disableMetrics(IMetricIdentity[] metricIdentity);

    public void enableAlerts(IAlert[] alert);

    public void enableMetrics(IMetricIdentity[] metricIdentity);

    public IMetricIdentity[] getActiveMetrics(IMetricIdentity[] metricIdentity);

    public IAlert[] getEnabledAlerts(IMetricIdentity[] metricIdentity);

    public IMetricIdentity[] getEnabledMetrics(IMetricIdentity[] metricIdentity);

    /**
     * Takes the identities and the triggered-alerts flag together and returns one IMetricsData.
     */
    public IMetricsData getMetricsData(IMetricIdentity[] metricIdentity,Boolean getTriggeredAlerts);

    public IMetricInfo[] getMetricsInfo();

    public void reload();

    /**
     * Returns a Boolean, where the matching add operation returns nothing.
     */
    public Boolean removeComponentCollectionID(String[] componentCollectionIDs);

    public void resetMetrics();

    public void start();

    public void stop();

    /**
     * Under the JMX listener contract, the handback is passed back to the listener with each
     * notification, so several registrations of one listener can be told apart.
     */
    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback);

    /**
     * Takes no filter or handback, so it cannot target a single registration of a listener added
     * more than once.
     */
    public void removeNotificationListener(NotificationListener listener);
}
