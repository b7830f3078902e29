/*
 * Gives local callers typed access to one remote management bean, identified by an ObjectName, by
 * turning each Java method into a single connector call. Attribute getters read one named
 * attribute and cast it to the declared wrapper type. Setters wrap the value in a javax.management
 * Attribute. Operations build a parameter array and a matching type-signature array and pass both
 * to invoke. Listener registration goes through the same connector. Every method catches any
 * Exception and rethrows it wrapped in ProxyRuntimeException, and the class declares no fields
 * beyond what it inherits from AbstractProxy.
 */
package com.bradetec.mf.mgmtapi.runtime.impl;

import com.bradetec.mf.common.metrics.IAggregateMetricsData;
import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.runtime.IMonitoredMetrics;
import com.bradetec.mf.common.runtime.IMonitoredNotifications;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.ICollectionsMonitorProxy;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanNotificationInfo;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * Proxy for a collections monitor MBean; every call is forwarded through the JMS connector.
 */
public final class CollectionsMonitorProxy
	extends AbstractProxy
	implements ICollectionsMonitorProxy
{
	/**
	 * Both arguments go straight to AbstractProxy; the methods below never use these parameters
	 * and reach the MBean only through the inherited m_connector and m_objectName fields.
	 */
	public CollectionsMonitorProxy(JMSConnectorClient con, ObjectName mbeanName)
	{
		super(con, mbeanName);
	}

    /**
     * @return values for the requested attributes
     */
    public AttributeList getAttributes(String[] attrNames)
    {
        try {
            // Reads several attributes in one connector call instead of one getAttribute per name;
            // the returned list is handed back exactly as the connector produced it, with no cast,
            // check or reordering here.
            return m_connector.getAttributes(m_objectName, attrNames);
        }
        catch (Exception e) {
            // The catch takes any Exception, runtime ones included, so callers see one exception
            // type; since no method here declares a throws clause, ProxyRuntimeException must be
            // unchecked, and the original exception is handed to it.
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * @return list of attributes that were set, with their new values
     */
    public AttributeList setAttributes(AttributeList attrList)
    {
        try {
            // The connector's result is returned unchanged and is never compared with attrList
            // here, so a caller that needs to know which values were applied must inspect the
            // returned list itself.
            return m_connector.setAttributes(m_objectName, attrList);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
    }

	/**
	 * Class name of collection monitor
	 */
	public String getClassname()
	{
        try {
            // The cast sits inside the try, so a non-String attribute value raises
            // ClassCastException that is wrapped in ProxyRuntimeException like any remote failure;
            // a null attribute value casts to null and is returned. Every getter below follows
            // this pattern.
            return (String) m_connector.getAttribute(m_objectName, "Classname");
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * Class path of collection monitor
	 */
	public String getClasspath()
	{
        try {
            return (String) m_connector.getAttribute(m_objectName, "Classpath");
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * The configid value.
	 */
	public String getConfigID()
	{
        try {
            return (String) m_connector.getAttribute(m_objectName, "ConfigID");
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * The metrics/notification history duration, in hours.
	 */
	public java.lang.Integer getHistoryDurationHours()
	{
        try {
            // The result stays a boxed Integer, so a null attribute value reaches the caller as
            // null; unboxing it into an int at the call site would throw NullPointerException.
            return (Integer) m_connector.getAttribute(m_objectName, "HistoryDurationHours");
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * The metrics/notification history duration, in hours.
	 */
	public void setHistoryDurationHours(java.lang.Integer value)
	{
        try {
            // The attribute name is the only link to getHistoryDurationHours and must match it
            // character for character; the value, null included, is placed in the Attribute
            // unchanged and not range-checked here.
            Attribute attr = new Attribute("HistoryDurationHours", value);
            m_connector.setAttribute(m_objectName, attr);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * The most recent error message.
	 */
	public java.lang.String getLastError()
	{
        try {
            return (String) m_connector.getAttribute(m_objectName, "LastError");
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * The message severity for the most recent error.
	 */
	public java.lang.Integer getLastErrorLevel()
	{
        try {
            // The numeric level and its text form from getLastErrorLevelString are two separate
            // remote reads, so if the error changes between them the two values may describe
            // different errors.
            return (Integer) m_connector.getAttribute(m_objectName, "LastErrorLevel");
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * The message severity for the most recent error.
	 */
	public java.lang.String getLastErrorLevelString()
	{
        try {
            return (String) m_connector.getAttribute(m_objectName, "LastErrorLevelString");
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * The metric collection interval.
	 */
	public java.lang.Integer getMetricsCollectionInterval()
	{
        try {
            return (Integer) m_connector.getAttribute(m_objectName, "MetricsCollectionInterval");
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * The metric collection interval.
	 */
	public void setMetricsCollectionInterval(java.lang.Integer value)
	{
        try {
            // Only this one attribute is written; MetricsRefreshInterval has its own setter, and
            // nothing in this proxy keeps the two intervals consistent with each other.
            Attribute attr = new Attribute("MetricsCollectionInterval", value);
            m_connector.setAttribute(m_objectName, attr);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * The metric refresh interval.
	 */
	public java.lang.Integer getMetricsRefreshInterval()
	{
        try {
            return (Integer) m_connector.getAttribute(m_objectName, "MetricsRefreshInterval");
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * The metric refresh interval.
	 */
	public void setMetricsRefreshInterval(java.lang.Integer value)
	{
        try {
            Attribute attr = new Attribute("MetricsRefreshInterval", value);
            m_connector.setAttribute(m_objectName, attr);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * The build number/release.
	 */
	public java.lang.String getReleaseVersion()
	{
        try {
            return (String) m_connector.getAttribute(m_objectName, "ReleaseVersion");
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * Collect triggered alerts repeatedly. 
	 */
	public java.lang.Boolean getRepeatMetricAlerts()
	{
        try {
            return (Boolean) m_connector.getAttribute(m_objectName, "RepeatMetricAlerts");
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * Collect triggered alerts repeatedly. 
	 */
	public void setRepeatMetricAlerts(java.lang.Boolean value)
	{
        try {
            // Boolean.TRUE, Boolean.FALSE or null is forwarded as given; no default is substituted
            // for null on this side.
            Attribute attr = new Attribute("RepeatMetricAlerts", value);
            m_connector.setAttribute(m_objectName, attr);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * Enables the collection and storage of monitored notifications. 
	 */
	public java.lang.Boolean getSaveMonitoredNotifications()
	{
        try {
            return (Boolean) m_connector.getAttribute(m_objectName, "SaveMonitoredNotifications");
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * Enables the collection and storage of monitored notifications. 
	 */
	public void setSaveMonitoredNotifications(java.lang.Boolean value)
	{
        try {
            Attribute attr = new Attribute("SaveMonitoredNotifications", value);
            m_connector.setAttribute(m_objectName, attr);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * Enables the collection and storage of triggered threshold notifications. 
	 */
	public java.lang.Boolean getSaveThresholdNotifications()
	{
        try {
            return (Boolean) m_connector.getAttribute(m_objectName, "SaveThresholdNotifications");
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * Enables the collection and storage of triggered threshold notifications. 
	 */
	public void setSaveThresholdNotifications(java.lang.Boolean value)
	{
        try {
            Attribute attr = new Attribute("SaveThresholdNotifications", value);
            m_connector.setAttribute(m_objectName, attr);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * The state of, and accessibility to, the service.
	 */
	public java.lang.Short getState()
	{
        try {
            // The value must arrive as a Short; an Integer from the remote side would fail this
            // cast and reach the caller as ProxyRuntimeException, not ClassCastException.
            return (Short) m_connector.getAttribute(m_objectName, "State");
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * The state of, and accessibility to, the service.
	 */
	public java.lang.String getStateString()
	{
        try {
            // Read separately from getState, so the number and the string may disagree if the
            // state changes between the two calls.
            return (String) m_connector.getAttribute(m_objectName, "StateString");
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * The current tracing level.
	 */
	public java.lang.Integer getTraceMask()
	{
        try {
            return (Integer) m_connector.getAttribute(m_objectName, "TraceMask");
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * The current tracing level.
	 */
	public void setTraceMask(java.lang.Integer value)
	{
        try {
            // The mask is sent whole; there is no read-modify-write here, so setting one value
            // replaces the previous mask entirely.
            Attribute attr = new Attribute("TraceMask", value);
            m_connector.setAttribute(m_objectName, attr);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * Encoded list of tracing categories.
	 */
	public java.lang.String getTraceMaskValues()
	{
        try {
            return (String) m_connector.getAttribute(m_objectName, "TraceMaskValues");
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * The length of time the service has been running.
	 */
	public java.lang.Long getUptime()
	{
        try {
            return (Long) m_connector.getAttribute(m_objectName, "Uptime");
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * Clears the most recent error message. 
	 */
	public void clearError()
	{
        try {
            // Operations without arguments still pass two empty arrays, not null; the operation is
            // picked by name plus signature, and a zero-length signature selects the form of
            // clearError that takes no parameters.
            Object[] params = new Object[]{};
            String[] signature = new String[]{};

            m_connector.invoke(m_objectName, "clearError", params, signature);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * Clears the collected metrics and notifications. 
	 */
	public void clearHistory()
	{
        try {
            Object[] params = new Object[]{};
            String[] signature = new String[]{};

            m_connector.invoke(m_objectName, "clearHistory", params, signature);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * Disable triggered alerts for the specified metrics. 
	 */
	public void disableAlerts(com.bradetec.mf.common.metrics.IAlert[] alerts)
	{
        try {
            // The array is one element of params, so it travels as a single argument rather than
            // being spread into one argument per alert.
            Object[] params = new Object[]{alerts};
            // This is the JVM binary name of an IAlert array, the form Class.getName returns for
            // array types; writing the plain element type instead would name a different parameter
            // type and the remote operation would not match.
            String[] signature = new String[]{"[Lcom.bradetec.mf.common.metrics.IAlert;"};

            m_connector.invoke(m_objectName, "disableAlerts", params, signature);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * Disable the collection of the specified metric(s). 
	 */
	public void disableMetrics(com.bradetec.mf.common.metrics.IMetricIdentity[] metricIDs)
	{
        try {
            Object[] params = new Object[]{metricIDs};
            String[] signature = new String[]{"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};

            m_connector.invoke(m_objectName, "disableMetrics", params, signature);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * Enable triggered alerts for the specified metrics. 
	 */
	public void enableAlerts(com.bradetec.mf.common.metrics.IAlert[] alerts)
	{
        try {
            Object[] params = new Object[]{alerts};
            String[] signature = new String[]{"[Lcom.bradetec.mf.common.metrics.IAlert;"};

            m_connector.invoke(m_objectName, "enableAlerts", params, signature);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * Enable the collection of the specified metric(s). 
	 */
	public void enableMetrics(com.bradetec.mf.common.metrics.IMetricIdentity[] metricIDs)
	{
        try {
            Object[] params = new Object[]{metricIDs};
            // Identical to disableMetrics except for the operation name; the array is sent as
            // given, and an empty or null array is forwarded without any local check.
            String[] signature = new String[]{"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};

            m_connector.invoke(m_objectName, "enableMetrics", params, signature);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}
	
	/**
	 * Sends metricIDs as the single argument and casts the reply to IMetricIdentity[]; the cast
	 * checks the array's runtime type, so an Object[] whose entries are all identities would still
	 * fail and be wrapped.
	 */
	public com.bradetec.mf.common.metrics.IMetricIdentity[] getActiveMetrics(com.bradetec.mf.common.metrics.IMetricIdentity[] metricIDs)
	{
        try {
            Object[] params = new Object[]{metricIDs};
            String[] signature = new String[]{"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};

            return (IMetricIdentity[]) m_connector.invoke(m_objectName, "getActiveMetrics", params, signature);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}

	public com.bradetec.mf.common.metrics.IAggregateMetricsData getAggregateMetricsData(java.lang.String collectionID, com.bradetec.mf.common.metrics.IMetricIdentity[] filterIDs, java.lang.Long anchorTime, java.lang.Long lookbackPeriod)
	{
        try {
            Object[] params = new Object[]{collectionID, filterIDs, anchorTime, lookbackPeriod};
            // Positions in params and signature pair up one to one: collectionID with
            // java.lang.String, filterIDs with the identity-array name, anchorTime and
            // lookbackPeriod each with java.lang.Long. Reordering one array without the other
            // would pair values with the wrong types.
            String[] signature = new String[]{"java.lang.String", "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;", "java.lang.Long", "java.lang.Long"};

            return (IAggregateMetricsData) m_connector.invoke(m_objectName, "getAggregateMetricsData", params, signature);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}

	/**
	 * Unlike enableAlerts, this takes metric identities and returns alerts, so the argument and
	 * result element types differ.
	 */
	public com.bradetec.mf.common.metrics.IAlert[] getEnabledAlerts(com.bradetec.mf.common.metrics.IMetricIdentity[] metricIDs)
	{
        try {
            Object[] params = new Object[]{metricIDs};
            String[] signature = new String[]{"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};

            return (IAlert[]) m_connector.invoke(m_objectName, "getEnabledAlerts", params, signature);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}

	public com.bradetec.mf.common.metrics.IMetricIdentity[] getEnabledMetrics(com.bradetec.mf.common.metrics.IMetricIdentity[] metricIDs)
	{
        try {
            Object[] params = new Object[]{metricIDs};
            String[] signature = new String[]{"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};

            return (IMetricIdentity[]) m_connector.invoke(m_objectName, "getEnabledMetrics", params, signature);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}

	public MBeanNotificationInfo[] getForwardedNotificationsInfo(java.lang.String collectionID)
	{
        try {
            Object[] params = new Object[]{collectionID};
            String[] signature = new String[]{"java.lang.String"};

            // MBeanNotificationInfo is the standard JMX descriptor type, so the reply needs no
            // project-specific classes to be read.
            return (MBeanNotificationInfo[]) m_connector.invoke(m_objectName, "getForwardedNotificationsInfo", params, signature);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}

	public java.lang.String[] getInstanceMetricNames(java.lang.String collectionID, com.bradetec.mf.common.metrics.IMetricIdentity metricID)
	{
        try {
            Object[] params = new Object[]{collectionID, metricID};
            // The second entry has no array brackets because metricID is a single identity here,
            // unlike the array-taking metric methods around it.
            String[] signature = new String[]{"java.lang.String", "com.bradetec.mf.common.metrics.IMetricIdentity"};

            return (String[]) m_connector.invoke(m_objectName, "getInstanceMetricNames", params, signature);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}

	/**
	 * Get historical metrics data for a collection.
	 */
	public com.bradetec.mf.common.metrics.IMetricsData getMetricHistory(java.lang.String collectionID, com.bradetec.mf.common.metrics.IMetricIdentity[] metricIDs, java.lang.Long endTime, java.lang.Long lookbackPeriod)
	{
        try {
            Object[] params = new Object[]{collectionID, metricIDs, endTime, lookbackPeriod};
            // Same layout as getAggregateMetricsData, with endTime in the third position; both
            // Long arguments may be null and are forwarded without local validation.
            String[] signature = new String[]{"java.lang.String", "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;", "java.lang.Long", "java.lang.Long"};

            return (IMetricsData) m_connector.invoke(m_objectName, "getMetricHistory", params, signature);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}

	public com.bradetec.mf.common.metrics.IMetricsData getMetricsData(com.bradetec.mf.common.metrics.IMetricIdentity[] metricIDs, java.lang.Boolean forceUpdate)
	{
        try {
            Object[] params = new Object[]{metricIDs, forceUpdate};
            // forceUpdate is signed as java.lang.Boolean, not the primitive boolean, so it matches
            // a remote operation declared with the boxed type. For example, getMetricsData(ids,
            // Boolean.TRUE) sends params {ids, TRUE} with signature {identity-array name,
            // "java.lang.Boolean"}.
            String[] signature = new String[]{"[Lcom.bradetec.mf.common.metrics.IMetricIdentity;", "java.lang.Boolean"};

            return (IMetricsData) m_connector.invoke(m_objectName, "getMetricsData", params, signature);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}

	public com.bradetec.mf.common.metrics.IMetricInfo[] getMetricsInfo()
	{
        try {
            Object[] params = new Object[]{};
            String[] signature = new String[]{};

            // Takes no collection, unlike getMonitoredMetricsInfo below, which scopes the same
            // reply type to one collectionID.
            return (IMetricInfo[]) m_connector.invoke(m_objectName, "getMetricsInfo", params, signature);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}

	public java.lang.String[] getMonitoredCollections()
	{
        try {
            Object[] params = new Object[]{};
            String[] signature = new String[]{};

            return (String[]) m_connector.invoke(m_objectName, "getMonitoredCollections", params, signature);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}

	public com.bradetec.mf.common.metrics.IMetricInfo[] getMonitoredMetricsInfo(java.lang.String collectionID)
	{
        try {
            Object[] params = new Object[]{collectionID};
            String[] signature = new String[]{"java.lang.String"};

            return (IMetricInfo[]) m_connector.invoke(m_objectName, "getMonitoredMetricsInfo", params, signature);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}

	/**
	 * Get historical monitored notifications data for a collection.
	 */
	public com.bradetec.mf.common.runtime.INotification[] getNotificationHistory(java.lang.String collectionID, java.lang.String[] requestTypes, java.lang.Long endTime, java.lang.Long lookbackPeriod)
	{
        try {
            Object[] params = new Object[]{collectionID, requestTypes, endTime, lookbackPeriod};
            // requestTypes is signed as "[Ljava.lang.String;", the binary name of String[], and
            // travels as one argument in the second position.
            String[] signature = new String[]{"java.lang.String", "[Ljava.lang.String;", "java.lang.Long", "java.lang.Long"};

            return (INotification[]) m_connector.invoke(m_objectName, "getNotificationHistory", params, signature);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}

	/**
	 * Get latest metrics data received since the 'lastReceivedTimestamp', or all data collected between the current time and 'lookbackPeriod'.
	 */
	public com.bradetec.mf.common.runtime.IMonitoredMetrics getStoredMetrics(java.lang.String[] collectionIDs, java.lang.Long lastReceivedTimestamp, java.lang.Long lookbackPeriod)
	{
        try {
            // collectionIDs is an array, so one call covers several collections.
            // lastReceivedTimestamp and lookbackPeriod are both sent on every call and either may
            // be null; which one takes effect is not decided on this side.
            Object[] params = new Object[]{collectionIDs, lastReceivedTimestamp, lookbackPeriod};
            String[] signature = new String[]{"[Ljava.lang.String;", "java.lang.Long", "java.lang.Long"};

            return (IMonitoredMetrics) m_connector.invoke(m_objectName, "getStoredMetrics", params, signature);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}

	/**
	 * Get latest notifications received since the 'lastReceivedTimestamp', or all data collected between the current time and 'lookbackPeriod'.
	 */
	public com.bradetec.mf.common.runtime.IMonitoredNotifications getStoredNotifications(java.lang.String[] collectionIDs, java.lang.Long lastReceivedTimestamp, java.lang.Long lookbackPeriod)
	{
        try {
            Object[] params = new Object[]{collectionIDs, lastReceivedTimestamp, lookbackPeriod};
            String[] signature = new String[]{"[Ljava.lang.String;", "java.lang.Long", "java.lang.Long"};

            // Same arguments as getStoredMetrics; only the operation name and the cast target
            // IMonitoredNotifications differ.
            return (IMonitoredNotifications) m_connector.invoke(m_objectName, "getStoredNotifications", params, signature);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}

	/**
	 * Get historical threshold notification data.
	 */
	public com.bradetec.mf.common.runtime.INotification[] getThresholdNotificationHistory(java.lang.Long endTime, java.lang.Long lookbackPeriod)
	{
        try {
            Object[] params = new Object[]{endTime, lookbackPeriod};
            // Threshold history takes no collection ID, only the time window, so it is not scoped
            // per collection the way getNotificationHistory is.
            String[] signature = new String[]{"java.lang.Long", "java.lang.Long"};

            return (INotification[]) m_connector.invoke(m_objectName, "getThresholdNotificationHistory", params, signature);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}

	/**
	 * Reload collection monitor configuration.
	 */
	public void reload()
	{
        try {
            Object[] params = new Object[]{};
            String[] signature = new String[]{};

            // One remote invoke with nothing cached locally, so any attribute values read before a
            // reload may be out of date afterwards.
            m_connector.invoke(m_objectName, "reload", params, signature);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}

	/**
	 * Clears the collected metrics only. 
	 */
	public void resetMetrics()
	{
        try {
            Object[] params = new Object[]{};
            String[] signature = new String[]{};

            // Unlike clearHistory, this names a separate remote operation; the proxy itself clears
            // nothing locally for either.
            m_connector.invoke(m_objectName, "resetMetrics", params, signature);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}

	/**
	 * Start the service.
	 */
	public void start()
	{
        try {
            Object[] params = new Object[]{};
            String[] signature = new String[]{};

            // No local flag records whether the service is running; read getState or
            // getStateString to learn the outcome of start or stop.
            m_connector.invoke(m_objectName, "start", params, signature);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}

	/**
	 * Stop the service.
	 */
	public void stop()
	{
        try {
            Object[] params = new Object[]{};
            String[] signature = new String[]{};

            m_connector.invoke(m_objectName, "stop", params, signature);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}

	/* (non-Javadoc)
	 * @see javax.management.NotificationBroadcaster#addNotificationListener(javax.management.NotificationListener, javax.management.NotificationFilter, java.lang.Object)
	 */
	public void addNotificationListener(NotificationListener listener,
										NotificationFilter filter,
										Object handback)
	{
        try {
            // The listener is registered against this proxy's MBean name, with filter and handback
            // forwarded unchanged, null included.
            m_connector.addNotificationListener(m_objectName, listener, filter, handback);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}

	/* (non-Javadoc)
	 * @see javax.management.NotificationBroadcaster#removeNotificationListener(javax.management.NotificationListener)
	 */
	public void removeNotificationListener(NotificationListener listener)
	{
        try {
            // Only the listener is passed, not filter or handback, so through this proxy a caller
            // cannot target one particular registration of a listener that was added more than
            // once.
            m_connector.removeNotificationListener(m_objectName, listener);
        }
        catch (Exception e) {
            throw new ProxyRuntimeException(e);
        }
	}

}
