/*
 * Exposes a remote agent's management bean as typed Java methods, forwarding each call through a
 * JMSConnectorClient to the bean named by an ObjectName. Getters read one named attribute and cast
 * the returned Object to the declared wrapper type. Setters wrap a value in a javax.management
 * Attribute. Operations build parallel parameter and type-signature arrays and call invoke. Every
 * method catches any Exception raised inside its try block, including a ClassCastException from a
 * cast, and rethrows it as the unchecked ProxyRuntimeException, so callers handle no checked
 * exceptions. The class declares no fields of its own and needs no particular call order.
 */
package com.bradetec.mf.mgmtapi.runtime.impl;

import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.runtime.IContainerState;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.IAgentProxy;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;

import java.util.Properties;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

/**
 * Each attribute and operation name below is a plain string matched against the remote bean only
 * when the call runs. A misspelt name compiles cleanly and fails at call time, reaching the caller
 * as a ProxyRuntimeException.
 */
public final class AgentProxy extends AbstractProxy implements IAgentProxy {

	/**
	 * Creates a proxy of type Agent.
	 * All calls are delegated to the given JMSConnectorClient.
	 */
	public AgentProxy(JMSConnectorClient connector, ObjectName objectName) {
		// The connector and object name are handed to the superclass and read back by every method
		// as m_connector and m_objectName. This constructor does not check either one for null.
		super(connector, objectName);
	}

	/**
	 * Reads several attributes in one connector call rather than one getAttribute call per name.
	 * The names must be spelt exactly as in the single getters below, such as "LogFile" or
	 * "Uptime". The returned list is passed back unchanged.
	 */
	public AttributeList getAttributes(String[] attributeNames) {
		try {
			return m_connector.getAttributes(m_objectName, attributeNames);
		} catch (Exception e) {
			// Catching Exception covers both checked connector failures and runtime ones, so this
			// method's signature needs no throws clause.
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Writes several Attribute values in one connector call and returns the connector's
	 * AttributeList as is, without comparing it to the input.
	 */
	public AttributeList setAttributes(AttributeList attributes) {
		try {
			return m_connector.setAttributes(m_objectName, attributes);
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Every getter follows this pattern: fetch by exact name, then cast. A null from the connector
	 * passes through the cast and is returned as null. A value of another type throws
	 * ClassCastException inside the try and is rethrown as ProxyRuntimeException.
	 */
	public Boolean getActionalLogInterceptor() {
		try {
			return (Boolean)m_connector.getAttribute(this.m_objectName, "ActionalLogInterceptor");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Every setter follows this pattern. The Attribute name must equal the getter's name, here
	 * "ActionalLogInterceptor", so that a later get reads back what was set. The value is passed
	 * on unconverted, null included.
	 */
	public void setActionalLogInterceptor(Boolean value) {
		try {
			Attribute a = new Attribute("ActionalLogInterceptor", value);
			m_connector.setAttribute(this.m_objectName, a);
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	public Boolean getAllowFailover() {
		try {
			return (Boolean)m_connector.getAttribute(this.m_objectName, "AllowFailover");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	public void setAllowFailover(Boolean value) {
		try {
			Attribute a = new Attribute("AllowFailover", value);
			m_connector.setAttribute(this.m_objectName, a);
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Read-only here; this class offers no setter for "Classname", nor for "Classpath", "ConfigID"
	 * or "Hostname".
	 */
	public String getClassname() {
		try {
			return (String)m_connector.getAttribute(this.m_objectName, "Classname");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	public String getClasspath() {
		try {
			return (String)m_connector.getAttribute(this.m_objectName, "Classpath");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Despite its name, this attribute is read and written as a Boolean, not a string.
	 */
	public Boolean getCommandLine() {
		try {
			return (Boolean)m_connector.getAttribute(this.m_objectName, "CommandLine");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	public void setCommandLine(Boolean value) {
		try {
			Attribute a = new Attribute("CommandLine", value);
			m_connector.setAttribute(this.m_objectName, a);
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	public String getConfigID() {
		try {
			return (String)m_connector.getAttribute(this.m_objectName, "ConfigID");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	public String getFaultToleranceRole() {
		try {
			return (String)m_connector.getAttribute(this.m_objectName, "FaultToleranceRole");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * The numeric state and its string form are separate attributes fetched by separate calls.
	 * Calling this and getFaultTolerantStateString one after the other is two round trips; passing
	 * both names to getAttributes fetches them in one request.
	 */
	public Short getFaultTolerantState() {
		try {
			return (Short)m_connector.getAttribute(this.m_objectName, "FaultTolerantState");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	public String getFaultTolerantStateString() {
		try {
			return (String)m_connector.getAttribute(this.m_objectName, "FaultTolerantStateString");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	public String getHostname() {
		try {
			return (String)m_connector.getAttribute(this.m_objectName, "Hostname");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * "LastError", "LastErrorLevel" and "LastErrorLevelString" are three separate reads, so they
	 * may describe different moments. clearError below invokes a remote operation under that name.
	 */
	public String getLastError() {
		try {
			return (String)m_connector.getAttribute(this.m_objectName, "LastError");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	public Integer getLastErrorLevel() {
		try {
			return (Integer)m_connector.getAttribute(this.m_objectName, "LastErrorLevel");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	public String getLastErrorLevelString() {
		try {
			return (String)m_connector.getAttribute(this.m_objectName, "LastErrorLevelString");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Returns the "LogFile" attribute as a String; setLogFile writes the same name.
	 */
	public String getLogFile() {
		try {
			return (String)m_connector.getAttribute(this.m_objectName, "LogFile");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	public void setLogFile(String value) {
		try {
			Attribute a = new Attribute("LogFile", value);
			m_connector.setAttribute(this.m_objectName, a);
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Cast to Long, so the remote attribute must hold a Long. An Integer value would fail the cast
	 * and surface as ProxyRuntimeException.
	 */
	public Long getLogFileRolloverSizeThreshold() {
		try {
			return (Long)m_connector.getAttribute(this.m_objectName, "LogFileRolloverSizeThreshold");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * The parameter is a boxed Long, so the Attribute carries the same wrapper type that
	 * getLogFileRolloverSizeThreshold casts to.
	 */
	public void setLogFileRolloverSizeThreshold(Long value) {
		try {
			Attribute a = new Attribute("LogFileRolloverSizeThreshold", value);
			m_connector.setAttribute(this.m_objectName, a);
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Read-only size value, also a Long. getLogExtractAndLogFileSize returns a log size together
	 * with an extract in a single call.
	 */
	public Long getLogFileSize() {
		try {
			return (Long)m_connector.getAttribute(this.m_objectName, "LogFileSize");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	public Long getLogFileSizeThreshold() {
		try {
			return (Long)m_connector.getAttribute(this.m_objectName, "LogFileSizeThreshold");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Same shape as the rollover threshold setter, under the separate attribute name
	 * "LogFileSizeThreshold".
	 */
	public void setLogFileSizeThreshold(Long value) {
		try {
			Attribute a = new Attribute("LogFileSizeThreshold", value);
			m_connector.setAttribute(this.m_objectName, a);
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	public Boolean getLogToConsole() {
		try {
			return (Boolean)m_connector.getAttribute(this.m_objectName, "LogToConsole");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Writes the "LogToConsole" flag on the remote bean, independent of the "LogToFile" flag
	 * below.
	 */
	public void setLogToConsole(Boolean value) {
		try {
			Attribute a = new Attribute("LogToConsole", value);
			m_connector.setAttribute(this.m_objectName, a);
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	public Boolean getLogToFile() {
		try {
			return (Boolean)m_connector.getAttribute(this.m_objectName, "LogToFile");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	public void setLogToFile(Boolean value) {
		try {
			Attribute a = new Attribute("LogToFile", value);
			m_connector.setAttribute(this.m_objectName, a);
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * "MaxThreads" and "MinThreads" are read-only through this proxy; neither has a setter here.
	 */
	public Integer getMaxThreads() {
		try {
			return (Integer)m_connector.getAttribute(this.m_objectName, "MaxThreads");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * The interval is carried as an Integer and its unit is not defined in this class.
	 * "MetricsCollectionInterval" and "MetricsRefreshInterval" are distinct attributes with their
	 * own setters.
	 */
	public Integer getMetricsCollectionInterval() {
		try {
			return (Integer)m_connector.getAttribute(this.m_objectName, "MetricsCollectionInterval");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	public void setMetricsCollectionInterval(Integer value) {
		try {
			Attribute a = new Attribute("MetricsCollectionInterval", value);
			m_connector.setAttribute(this.m_objectName, a);
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	public Integer getMetricsRefreshInterval() {
		try {
			return (Integer)m_connector.getAttribute(this.m_objectName, "MetricsRefreshInterval");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	public void setMetricsRefreshInterval(Integer value) {
		try {
			Attribute a = new Attribute("MetricsRefreshInterval", value);
			m_connector.setAttribute(this.m_objectName, a);
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	public Integer getMinThreads() {
		try {
			return (Integer)m_connector.getAttribute(this.m_objectName, "MinThreads");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	public String getReleaseVersion() {
		try {
			return (String)m_connector.getAttribute(this.m_objectName, "ReleaseVersion");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Reads the "RepeatMetricAlerts" flag as a Boolean; setRepeatMetricAlerts writes the same
	 * name.
	 */
	public Boolean getRepeatMetricAlerts() {
		try {
			return (Boolean)m_connector.getAttribute(this.m_objectName, "RepeatMetricAlerts");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	public void setRepeatMetricAlerts(Boolean value) {
		try {
			Attribute a = new Attribute("RepeatMetricAlerts", value);
			m_connector.setAttribute(this.m_objectName, a);
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	public Boolean getStartupComplete() {
		try {
			return (Boolean)m_connector.getAttribute(this.m_objectName, "StartupComplete");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * As with the fault tolerance pair, the numeric "State" and "StateString" are fetched by
	 * separate calls.
	 */
	public Short getState() {
		try {
			return (Short)m_connector.getAttribute(this.m_objectName, "State");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	public String getStateString() {
		try {
			return (String)m_connector.getAttribute(this.m_objectName, "StateString");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * The trace mask is an Integer. loadComponent below passes a traceMask of the same type as an
	 * operation argument.
	 */
	public Integer getTraceMask() {
		try {
			return (Integer)m_connector.getAttribute(this.m_objectName, "TraceMask");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	public void setTraceMask(Integer value) {
		try {
			Attribute a = new Attribute("TraceMask", value);
			m_connector.setAttribute(this.m_objectName, a);
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * The string counterpart of the trace mask, read as its own attribute.
	 */
	public String getTraceMaskValues() {
		try {
			return (String)m_connector.getAttribute(this.m_objectName, "TraceMaskValues");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	/**
	 * Returned as a Long straight from the connector; its unit is not set by this class.
	 */
	public Long getUptime() {
		try {
			return (Long)m_connector.getAttribute(this.m_objectName, "Uptime");
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Attempt to perform a log file rollover
	public void attemptLogFileRollover() {
		// The no-argument operations use zero-length parameter and signature arrays. The two
		// arrays must always have equal length and matching positions.
		try {
			// create parameters and signatures
      Object[] params = new Object[0];
			String[] signature = new String[0];
			m_connector.invoke(this.m_objectName, "attemptLogFileRollover", params, signature);

		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Restart the container without persisting any pending state.
	public void cleanRestart() {
		try {
			// create parameters and signatures
      Object[] params = new Object[0];
			String[] signature = new String[0];
			// cleanRestart and restart both take no arguments and differ only in the operation
			// name sent.
			m_connector.invoke(this.m_objectName, "cleanRestart", params, signature);

		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Clear the agent's last error.
	public void clearError() {
		try {
			// create parameters and signatures
      Object[] params = new Object[0];
			String[] signature = new String[0];
			// Invokes the remote "clearError" operation, which takes no arguments.
			m_connector.invoke(this.m_objectName, "clearError", params, signature);

		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Truncate the agent's log file.
	public void clearLogFile() {
		try {
			// create parameters and signatures
      Object[] params = new Object[0];
			String[] signature = new String[0];
			// Invokes the remote "clearLogFile" operation with empty parameter and signature
			// arrays.
			m_connector.invoke(this.m_objectName, "clearLogFile", params, signature);

		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Diagnose this agent according to the given instructions.
	public String diagnose(String instructions) {
		// Each signature entry is the fully qualified class name of the parameter at the same
		// index; here "java.lang.String" matches the single instructions argument. The returned
		// Object is cast to String.
		try {
			// create parameters and signatures
      Object[] params = new Object[1];
			params[0] = instructions;
			String[] signature = new String[1];
			signature[0] = "java.lang.String";
			return (String)m_connector.invoke(this.m_objectName, "diagnose", params, signature);
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Disable the specified alerts for the current agent
	public void disableAlerts(IAlert[] alerts) {
		try {
			// create parameters and signatures
      Object[] params = new Object[1];
			params[0] = alerts;
			String[] signature = new String[1];
			// "[L" + class name + ";" is the JVM name of an array type, as given by
			// Class.getName(), so this entry names an IAlert[] parameter. The array itself is sent
			// as one element of params, not spread out.
			signature[0] = "[Lcom.bradetec.mf.common.metrics.IAlert;";
			m_connector.invoke(this.m_objectName, "disableAlerts", params, signature);

		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Disable the specified metrics for the current agent
	public void disableMetrics(IMetricIdentity[] ids) {
		try {
			// create parameters and signatures
      Object[] params = new Object[1];
			params[0] = ids;
			String[] signature = new String[1];
			// The same array-type naming, for IMetricIdentity[]. A null ids array is sent as a
			// null element with the signature unchanged.
			signature[0] = "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;";
			m_connector.invoke(this.m_objectName, "disableMetrics", params, signature);

		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Download domain archives of the given version from the given DS root path to the agent.
	public void downloadArchives(String archivesRootDSpath, String archivesVersion) {
		try {
			// create parameters and signatures
      Object[] params = new Object[2];
			// Order matters: the root path goes to index 0 and the version to index 1. The
			// signature array lists the types at the same indices, so swapping either array alone
			// would mismatch the call.
			params[0] = archivesRootDSpath;
			params[1] = archivesVersion;
			String[] signature = new String[2];
			signature[0] = "java.lang.String";
			signature[1] = "java.lang.String";
			m_connector.invoke(this.m_objectName, "downloadArchives", params, signature);

		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Download domain archives to the agent.
	public void downloadArchives() {
		// Shares the operation name "downloadArchives" with the two-String overload. The empty
		// signature is what tells the two apart on the remote side.
		try {
			// create parameters and signatures
      Object[] params = new Object[0];
			String[] signature = new String[0];
			m_connector.invoke(this.m_objectName, "downloadArchives", params, signature);

		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Download a DFS file to this agent.
	public void downloadFile(String dsFilePath) {
		try {
			// create parameters and signatures
      Object[] params = new Object[1];
			params[0] = dsFilePath;
			String[] signature = new String[1];
			signature[0] = "java.lang.String";
			// Sends the single path argument to the remote "downloadFile" operation.
			m_connector.invoke(this.m_objectName, "downloadFile", params, signature);

		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Enable the specified alerts for the current agent
	public void enableAlerts(IAlert[] alerts) {
		try {
			// create parameters and signatures
      Object[] params = new Object[1];
			params[0] = alerts;
			String[] signature = new String[1];
			signature[0] = "[Lcom.bradetec.mf.common.metrics.IAlert;";
			// Mirrors disableAlerts with the same IAlert[] signature; only the operation name
			// differs.
			m_connector.invoke(this.m_objectName, "enableAlerts", params, signature);

		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Enable the specified metrics for the current agent
	public void enableMetrics(IMetricIdentity[] ids) {
		try {
			// create parameters and signatures
      Object[] params = new Object[1];
			params[0] = ids;
			String[] signature = new String[1];
			signature[0] = "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;";
			m_connector.invoke(this.m_objectName, "enableMetrics", params, signature);

		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Returns the active metrics among the specified ones
	public IMetricIdentity[] getActiveMetrics(IMetricIdentity[] ids) {
		try {
			// create parameters and signatures
      Object[] params = new Object[1];
			params[0] = ids;
			String[] signature = new String[1];
			signature[0] = "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;";
			// The cast to IMetricIdentity[] succeeds only if the returned array's runtime
			// component type is IMetricIdentity or a subtype of it. A plain Object[] would throw
			// ClassCastException, which is wrapped like any other failure.
			return (IMetricIdentity[])m_connector.invoke(this.m_objectName, "getActiveMetrics", params, signature);
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Get the container state from the agent.
	public IContainerState getContainerState() {
		try {
			// create parameters and signatures
      Object[] params = new Object[0];
			String[] signature = new String[0];
			// Takes no arguments and casts the result to IContainerState.
			return (IContainerState)m_connector.invoke(this.m_objectName, "getContainerState", params, signature);
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Returns the enabled alerts from the specified metrics of the current agent
	public IAlert[] getEnabledAlerts(IMetricIdentity[] ids) {
		try {
			// create parameters and signatures
      Object[] params = new Object[1];
			params[0] = ids;
			String[] signature = new String[1];
			signature[0] = "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;";
			// Takes metric identities but returns alerts. The IMetricIdentity[] signature has the
			// same form as in the metric enable and disable calls.
			return (IAlert[])m_connector.invoke(this.m_objectName, "getEnabledAlerts", params, signature);
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Returns the enabled metrics of the current agent
	public IMetricIdentity[] getEnabledMetrics(IMetricIdentity[] ids) {
		try {
			// create parameters and signatures
      Object[] params = new Object[1];
			params[0] = ids;
			String[] signature = new String[1];
			signature[0] = "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;";
			// Although the comment says it returns the enabled metrics of the agent, the call
			// forwards an ids array, so the remote side receives the caller's identities as its
			// one argument.
			return (IMetricIdentity[])m_connector.invoke(this.m_objectName, "getEnabledMetrics", params, signature);
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Returns the properties of the JVM hosting the agent
	public Properties getJVMProperties() {
		try {
			// create parameters and signatures
      Object[] params = new Object[0];
			String[] signature = new String[0];
			// The result is cast to java.util.Properties, so the remote side must return that type
			// or a subclass of it.
			return (Properties)m_connector.invoke(this.m_objectName, "getJVMProperties", params, signature);
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Return the specified portion of the agent's log file.
	public String getLogExtract(Long fromPosition, Long readLength) {
		try {
			// create parameters and signatures
      Object[] params = new Object[2];
			params[0] = fromPosition;
			params[1] = readLength;
			String[] signature = new String[2];
			signature[0] = "java.lang.Long";
			signature[1] = "java.lang.Long";
			// Worked example: getLogExtract(0L, 1024L) sends params {0L, 1024L} with signature
			// {"java.lang.Long", "java.lang.Long"}. The wrapper class name, not the primitive
			// "long", is what the operation is matched by.
			return (String)m_connector.invoke(this.m_objectName, "getLogExtract", params, signature);
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Return the specified portion of the agent's log file together with the log file size.
	public CompositeData getLogExtractAndLogFileSize(Long fromPosition, Long readLength) {
		try {
			// create parameters and signatures
      Object[] params = new Object[2];
			params[0] = fromPosition;
			params[1] = readLength;
			String[] signature = new String[2];
			signature[0] = "java.lang.Long";
			signature[1] = "java.lang.Long";
			// The result is open-type CompositeData, read by item keys that this class does not
			// define.
			return (CompositeData)m_connector.invoke(this.m_objectName, "getLogExtractAndLogFileSize", params, signature);
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Returns the metrics data of the agent for the specified metrics, optionally with triggered alerts.
	public IMetricsData getMetricsData(IMetricIdentity[] ids, Boolean returnTriggeredAlerts) {
		try {
			// create parameters and signatures
      Object[] params = new Object[2];
			params[0] = ids;
			params[1] = returnTriggeredAlerts;
			String[] signature = new String[2];
			signature[0] = "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;";
			signature[1] = "java.lang.Boolean";
			// A call with mixed argument types: index 0 is an IMetricIdentity[] named in
			// array-type form, and index 1 is a Boolean. Both arrays have length 2.
			return (IMetricsData)m_connector.invoke(this.m_objectName, "getMetricsData", params, signature);
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Returns the metrics info of the agent.
	public IMetricInfo[] getMetricsInfo() {
		try {
			// create parameters and signatures
      Object[] params = new Object[0];
			String[] signature = new String[0];
			return (IMetricInfo[])m_connector.invoke(this.m_objectName, "getMetricsInfo", params, signature);
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Load a component into the container.
	public void loadComponent(String id, String domainName, String configID, Boolean start, Integer traceMask) {
		try {
			// create parameters and signatures
      Object[] params = new Object[5];
			params[0] = id;
			params[1] = domainName;
			params[2] = configID;
			params[3] = start;
			params[4] = traceMask;
			String[] signature = new String[5];
			signature[0] = "java.lang.String";
			signature[1] = "java.lang.String";
			signature[2] = "java.lang.String";
			signature[3] = "java.lang.Boolean";
			signature[4] = "java.lang.Integer";
			// Worked example: loadComponent("a", "b", "c", true, 0) sends params {"a", "b", "c",
			// TRUE, 0} with signature {String, String, String, Boolean, Integer}. All five
			// positions must stay aligned.
			m_connector.invoke(this.m_objectName, "loadComponent", params, signature);

		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Ping the agent.
	public String ping(String pingMessage) {
		try {
			// create parameters and signatures
      Object[] params = new Object[1];
			params[0] = pingMessage;
			String[] signature = new String[1];
			signature[0] = "java.lang.String";
			// Sends the message as the single String argument and returns the remote result cast
			// to String.
			return (String)m_connector.invoke(this.m_objectName, "ping", params, signature);
		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Reloads the specified component.
	public void reloadComponent(String id) {
		try {
			// create parameters and signatures
      Object[] params = new Object[1];
			params[0] = id;
			String[] signature = new String[1];
			signature[0] = "java.lang.String";
			// reloadComponent and unloadComponent both send just the component id, as a String.
			m_connector.invoke(this.m_objectName, "reloadComponent", params, signature);

		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Reset all metrics for the current agent
	public void resetMetrics() {
		try {
			// create parameters and signatures
      Object[] params = new Object[0];
			String[] signature = new String[0];
			// Invokes the remote "resetMetrics" operation with no arguments, unlike the metric
			// calls above that take identities.
			m_connector.invoke(this.m_objectName, "resetMetrics", params, signature);

		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Restart the container.
	public void restart() {
		try {
			// create parameters and signatures
      Object[] params = new Object[0];
			String[] signature = new String[0];
			m_connector.invoke(this.m_objectName, "restart", params, signature);

		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Save the agent's log file to the specified location.
	public void saveLogFile(String filename) {
		try {
			// create parameters and signatures
      Object[] params = new Object[1];
			params[0] = filename;
			String[] signature = new String[1];
			signature[0] = "java.lang.String";
			// The filename is forwarded as a plain String; this class does not resolve or check
			// it.
			m_connector.invoke(this.m_objectName, "saveLogFile", params, signature);

		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Shut down the container.
	public void shutdown() {
		try {
			// create parameters and signatures
      Object[] params = new Object[0];
			String[] signature = new String[0];
			// Invokes the remote "shutdown" operation with no arguments, like restart and
			// cleanRestart.
			m_connector.invoke(this.m_objectName, "shutdown", params, signature);

		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Suspend the active role of this agent for the specified number of seconds.
	public void suspendActiveRole(Integer seconds) {
		try {
			// create parameters and signatures
      Object[] params = new Object[1];
			params[0] = seconds;
			String[] signature = new String[1];
			signature[0] = "java.lang.Integer";
			// The Integer seconds value is boxed before sending, and the signature names
			// "java.lang.Integer" to match.
			m_connector.invoke(this.m_objectName, "suspendActiveRole", params, signature);

		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Terminate the agent after the given delay in seconds.
	public void terminate(Integer secondsDelay) {
		try {
			// create parameters and signatures
      Object[] params = new Object[1];
			params[0] = secondsDelay;
			String[] signature = new String[1];
			signature[0] = "java.lang.Integer";
			// Same one-Integer shape as suspendActiveRole; only the operation name differs.
			m_connector.invoke(this.m_objectName, "terminate", params, signature);

		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

	//Unload the specified component.
	public void unloadComponent(String id) {
		try {
			// create parameters and signatures
      Object[] params = new Object[1];
			params[0] = id;
			String[] signature = new String[1];
			signature[0] = "java.lang.String";
			// Forwards the id to the remote "unloadComponent" operation.
			m_connector.invoke(this.m_objectName, "unloadComponent", params, signature);

		} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}
	}

    /**
     * Registers the listener with the connector against this proxy's object name. The filter and
     * handback are forwarded untouched, so any null handling is the connector's.
     */
    public void addNotificationListener(NotificationListener listener,  NotificationFilter filter, java.lang.Object handback) {
    	try {
	    	m_connector.addNotificationListener(m_objectName, listener, filter, handback);
    	} catch (Exception e) {
			throw new ProxyRuntimeException(e);
		}   	
    }
 
    /**
     * Takes only the listener, with no filter or handback to narrow which registration on this
     * object name is removed.
     */
    public void removeNotificationListener(NotificationListener listener) {
    	try {
    	   	m_connector.removeNotificationListener(m_objectName, listener);
    	} catch (Exception e) {
    		throw new ProxyRuntimeException(e);
    	}
    } 
}
