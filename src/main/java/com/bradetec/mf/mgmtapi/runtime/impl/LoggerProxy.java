package com.bradetec.mf.mgmtapi.runtime.impl;

import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.ILoggerProxy;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;

import javax.management.Attribute;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * Client-side proxy for one remote Logger MBean: each accessor names the attribute or operation as
 * a string literal, so renaming a string here silently breaks the remote call rather than the
 * build. Every checked or unchecked failure from the connector, including a ClassCastException
 * from a cast inside the try block, surfaces as ProxyRuntimeException.
 */
public final class LoggerProxy extends AbstractProxy implements ILoggerProxy
{

    /**
     *  Create a Proxy representing a remote object pointed to by objectName
     * accessed via a remote connection.
     *  <P>
     * @param   connector for accessing the network
     * @param   objectName for access to specific remote object
     */
    public LoggerProxy( final JMSConnectorClient connector, final ObjectName objectName )
    {
        // The connector and object name are kept by the base class as m_connector and
        // m_objectName, and every call below goes through that single pair; the proxy holds no
        // cached attribute state.
        super(connector, objectName);
    }

    /**
     * Batch read passed straight through; attributes the remote side cannot read may simply be
     * absent from the returned list, so callers should not assume it matches the requested array
     * one to one.
     */
    public javax.management.AttributeList getAttributes (final String[] attributes)
    {
        javax.management.AttributeList response = null;
        try
        {
            response = m_connector.getAttributes(m_objectName, attributes);
        }
        catch(Exception ex)
        {
            // Wraps rather than rethrows so the interface methods need no checked throws clause.
            throw new ProxyRuntimeException(ex);
        }
        
        // Reached only on success; null is returned only if the connector itself returned null.
        return response;
    }
    
    /**
     * Batch write passed straight through; the returned list holds the attributes the remote side
     * reports as set, which may be fewer than those supplied.
     */
    public javax.management.AttributeList setAttributes (final javax.management.AttributeList a)
    {
        javax.management.AttributeList response = null;
        try
        {
            response = m_connector.setAttributes(m_objectName, a);
        }
        catch(Exception ex)
        {
            throw new ProxyRuntimeException(ex);
        }
        
        return response;
    }


 /** Get the Classname
  *
  * @return The name of the backing Log implementation class.
  */
 public  String getClassname()
 {
     String response = null;

     try
     {
         // The cast sits inside the try, so a value of an unexpected type is reported as
         // ProxyRuntimeException, not as a bare ClassCastException.
         response = (String)m_connector.getAttribute(m_objectName, "Classname");
     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }

     return response;

 }

 /** Get the Classpath
  *
  * @return The classpath for the backing Log implementation class.
  */
 public  String getClasspath()
 {
     String response = null;

     try
     {
         response = (String)m_connector.getAttribute(m_objectName, "Classpath");
     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }

     return response;

 }

 /** Get the CollectionsMonitorPollInterval
  *
  * @return The poll interval for the slave Threads monitoring configuration data for Instances of the Components
Collections associated with this Logger.
  */
 public  Integer getCollectionsMonitorPollInterval()
 {
     Integer response = null;

     try
     {
         // Boxed Integer: a null attribute value passes through, so callers that unbox must check
         // for null first.
         response = (Integer)m_connector.getAttribute(m_objectName, "CollectionsMonitorPollInterval");
     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }

     return response;

 }

 /** Set the CollectionsMonitorPollInterval
  *
  * @param CollectionsMonitorPollInterval  The poll interval for the slave Threads monitoring configuration data for
Instances of the Components Collections associated with this Logger.
  */
 public  void setCollectionsMonitorPollInterval(Integer CollectionsMonitorPollInterval)
        
 {
     try
     {
         // The attribute name must match the getter's string exactly; Attribute carries the boxed
         // value, and null is passed on as is.
         Attribute AttCollectionsMonitorPollInterval = new Attribute ("CollectionsMonitorPollInterval",CollectionsMonitorPollInterval);
         m_connector.setAttribute(m_objectName, AttCollectionsMonitorPollInterval);

     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }
     return;
 }

 /** Get the CollectionsMonitorRuntimeID
  *
  * @return The Runtime ID string used in the namespace for the slave Threads monitoring configuration data for Instances of
the Components Collections associated with this Logger.
  */
 public  String getCollectionsMonitorRuntimeID()
 {
     String response = null;

     try
     {
         response = (String)m_connector.getAttribute(m_objectName, "CollectionsMonitorRuntimeID");
     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }

     return response;

 }

 /** Set the CollectionsMonitorRuntimeID
  *
  * @param CollectionsMonitorRuntimeID  The Runtime ID string  to use in the namespace for the slave Threads monitoring
configuration data for Instances of the Components Collections associated with this Logger.
  */
 public  void setCollectionsMonitorRuntimeID(String CollectionsMonitorRuntimeID)
        
 {
     try
     {
         // Same name string as the getter; keep the two literals in step when renaming.
         Attribute AttCollectionsMonitorRuntimeID = new Attribute ("CollectionsMonitorRuntimeID",CollectionsMonitorRuntimeID);
         m_connector.setAttribute(m_objectName, AttCollectionsMonitorRuntimeID);

     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }
     return;
 }

 /** Get the ComponentCollections
  *
  * @return The Component Collections associated with this Logger. This attribute is a String[].
  */
 public  String[] getComponentCollections()
 {
     String[] response = null;

     try
     {
         // The remote value must be a String array; a single String would fail the cast and be
         // wrapped.
         response = (String[])m_connector.getAttribute(m_objectName, "ComponentCollections");
     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }

     return response;

 }

 /** Set the ComponentCollections
  *
  * @param ComponentCollections  The Component Collections associated with this Logger. This attribute is a
String[].
  */
 public  void setComponentCollections(String[] ComponentCollections)
        
 {
     try
     {
         // The array reference is passed to the connector as given, with no copy made here.
         Attribute AttComponentCollections = new Attribute ("ComponentCollections",ComponentCollections);
         m_connector.setAttribute(m_objectName, AttComponentCollections);

     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }
     return;
 }

 /** Get the ConfigID
  *
  * @return The identifier for configuration data used to  Configure/Reconfigure the Logger.
  */
 public  String getConfigID()
 {
     String response = null;

     try
     {
         response = (String)m_connector.getAttribute(m_objectName, "ConfigID");
     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }

     return response;

 }

 /** Get the ControlNumber
  *
  * @return The control number for the last change sent to Log4j for processing the identified configuration.
  */
 public  String getControlNumber()
 {
     String response = null;

     try
     {
         // Kept as a String, not a number, so comparisons on it must be textual.
         response = (String)m_connector.getAttribute(m_objectName, "ControlNumber");
     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }

     return response;

 }

 /** Set the ControlNumber
  *
  * @param ControlNumber  The control number for the last change sent to Log4j for processing the identified configuration.
  */
 public  void setControlNumber(String ControlNumber)
        
 {
     try
     {
         Attribute AttControlNumber = new Attribute ("ControlNumber",ControlNumber);
         m_connector.setAttribute(m_objectName, AttControlNumber);

     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }
     return;
 }

 /** Get the EvaluationMode
  *
  * @return Whether the Logger runs in evaluation mode.
  */
 public  Boolean getEvaluationMode()
 {
     Boolean response = null;

     try
     {
         // Boolean, not boolean, so an unset attribute can come back as null.
         response = (Boolean)m_connector.getAttribute(m_objectName, "EvaluationMode");
     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }

     return response;

 }

 /** Set the EvaluationMode
  *
  * @param EvaluationMode  Whether the Logger runs in evaluation mode.
  */
 public  void setEvaluationMode(Boolean EvaluationMode)
        
 {
     try
     {
         Attribute AttEvaluationMode = new Attribute ("EvaluationMode",EvaluationMode);
         m_connector.setAttribute(m_objectName, AttEvaluationMode);

     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }
     return;
 }

 /** Get the LastError
  *
  * @return The error message from the last exception occurring during Logger startup or reconfiguration. This attribute is a
String.
  */
 public  String getLastError()
 {
     String response = null;

     try
     {
         response = (String)m_connector.getAttribute(m_objectName, "LastError");
     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }

     return response;

 }

 /** Get the LastErrorLevel
  *
  * @return The severity level for the last error that occurred during Logger startup or reconfiguration. This attribute is a
Integer.
  */
 public  Integer getLastErrorLevel()
 {
     Integer response = null;

     try
     {
         // Numeric companion to LastErrorLevelString; both are read separately, so two calls may
         // observe different errors if one occurs in between.
         response = (Integer)m_connector.getAttribute(m_objectName, "LastErrorLevel");
     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }

     return response;

 }

 /** Get the LastErrorLevelString
  *
  * @return The severity level for the last error that occurred during Logger startup or reconfiguration, expressed as a
string. This attribute is a String.
  */
 public  String getLastErrorLevelString()
 {
     String response = null;

     try
     {
         response = (String)m_connector.getAttribute(m_objectName, "LastErrorLevelString");
     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }

     return response;

 }

 /** Get the Log4jConfigurationFilePath
  *
  * @return The pathname for the file containing Log4j configuration data.
  */
 public  String getLog4jConfigurationFilePath()
 {
     String response = null;

     try
     {
         response = (String)m_connector.getAttribute(m_objectName, "Log4jConfigurationFilePath");
     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }

     return response;

 }

 /** Set the Log4jConfigurationFilePath
  *
  * @param Log4jConfigurationFilePath  The pathname for the file containing Log4j configuration data.
  */
 public  void setLog4jConfigurationFilePath(String Log4jConfigurationFilePath)
        
 {
     try
     {
         Attribute AttLog4jConfigurationFilePath = new Attribute ("Log4jConfigurationFilePath",Log4jConfigurationFilePath);
         m_connector.setAttribute(m_objectName, AttLog4jConfigurationFilePath);

     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }
     return;
 }

 /** Get the LogFormat
  *
  * @return The formatting for log entries.
  */
 public  String getLogFormat()
 {
     String response = null;

     try
     {
         response = (String)m_connector.getAttribute(m_objectName, "LogFormat");
     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }

     return response;

 }

 /** Set the LogFormat
  *
  * @param LogFormat  The formatting for log entries.
  */
 public  void setLogFormat(String LogFormat)
        
 {
     try
     {
         Attribute AttLogFormat = new Attribute ("LogFormat",LogFormat);
         m_connector.setAttribute(m_objectName, AttLogFormat);

     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }
     return;
 }

 /** Get the LogTextDelimiter
  *
  * @return The delimiter inserted between text fields in a log line.
  */
 public  String getLogTextDelimiter()
 {
     String response = null;

     try
     {
         response = (String)m_connector.getAttribute(m_objectName, "LogTextDelimiter");
     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }

     return response;

 }

 /** Set the LogTextDelimiter
  *
  * @param LogTextDelimiter  The delimiter inserted between text fields in a log line.
  */
 public  void setLogTextDelimiter(String LogTextDelimiter)
        
 {
     try
     {
         Attribute AttLogTextDelimiter = new Attribute ("LogTextDelimiter",LogTextDelimiter);
         m_connector.setAttribute(m_objectName, AttLogTextDelimiter);

     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }
     return;
 }

 /** Get the MaxLookbackPeriod
  *
  * @return The maximum lookback period for collected metric data.
  */
 public  Integer getMaxLookbackPeriod()
 {
     Integer response = null;

     try
     {
         response = (Integer)m_connector.getAttribute(m_objectName, "MaxLookbackPeriod");
     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }

     return response;

 }

 /** Set the MaxLookbackPeriod
  *
  * @param MaxLookbackPeriod  The maximum lookback period for collected metric data.
  */
 public  void setMaxLookbackPeriod(Integer MaxLookbackPeriod)
        
 {
     try
     {
         Attribute AttMaxLookbackPeriod = new Attribute ("MaxLookbackPeriod",MaxLookbackPeriod);
         m_connector.setAttribute(m_objectName, AttMaxLookbackPeriod);

     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }
     return;
 }

 /** Get the MetricsCollectionInterval
  *
  * @return The interval between updates for collected metric data.
  */
 public  Integer getMetricsCollectionInterval()
 {
     Integer response = null;

     try
     {
         response = (Integer)m_connector.getAttribute(m_objectName, "MetricsCollectionInterval");
     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }

     return response;

 }

 /** Set the MetricsCollectionInterval
  *
  * @param MetricsCollectionInterval  The interval between updates for collected metric data.
  */
 public  void setMetricsCollectionInterval(Integer MetricsCollectionInterval)
        
 {
     try
     {
         Attribute AttMetricsCollectionInterval = new Attribute ("MetricsCollectionInterval",MetricsCollectionInterval);
         m_connector.setAttribute(m_objectName, AttMetricsCollectionInterval);

     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }
     return;
 }

 /** Get the MetricsRefreshInterval
  *
  * @return The time interval between refreshes of metric descriptors.
  */
 public  Integer getMetricsRefreshInterval()
 {
     Integer response = null;

     try
     {
         response = (Integer)m_connector.getAttribute(m_objectName, "MetricsRefreshInterval");
     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }

     return response;

 }

 /** Set the MetricsRefreshInterval
  *
  * @param MetricsRefreshInterval  The time interval between refreshes of metric descriptors.
  */
 public  void setMetricsRefreshInterval(Integer MetricsRefreshInterval)
        
 {
     try
     {
         Attribute AttMetricsRefreshInterval = new Attribute ("MetricsRefreshInterval",MetricsRefreshInterval);
         m_connector.setAttribute(m_objectName, AttMetricsRefreshInterval);

     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }
     return;
 }

 /** Get the ReleaseVersion
  *
  * @return The release version of this Logger.
  */
 public  String getReleaseVersion()
 {
     String response = null;

     try
     {
         response = (String)m_connector.getAttribute(m_objectName, "ReleaseVersion");
     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }

     return response;

 }

 /** Get the RepeatMetricAlerts
  *
  * @return Flag setting determines whether multiple Alerts may be triggered on consecutive data collections for the same
metric ID.
  */
 public  Boolean getRepeatMetricAlerts()
 {
     Boolean response = null;

     try
     {
         response = (Boolean)m_connector.getAttribute(m_objectName, "RepeatMetricAlerts");
     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }

     return response;

 }

 /** Set the RepeatMetricAlerts
  *
  * @param RepeatMetricAlerts  Flag setting determines whether multiple Alerts may be triggered on consecutive data
collections for the same metric ID.
  */
 public  void setRepeatMetricAlerts(Boolean RepeatMetricAlerts)
        
 {
     try
     {
         Attribute AttRepeatMetricAlerts = new Attribute ("RepeatMetricAlerts",RepeatMetricAlerts);
         m_connector.setAttribute(m_objectName, AttRepeatMetricAlerts);

     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }
     return;
 }

 /** Get the State
  *
  * @return The state of the Logger.
  */
 public  Short getState()
 {
     Short response = null;

     try
     {
         // Short is the expected boxed type; a remote Integer would fail this cast.
         response = (Short)m_connector.getAttribute(m_objectName, "State");
     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }

     return response;

 }

 /** Get the StateString
  *
  * @return The state of the Logger expressed as a string.
  */
 public  String getStateString()
 {
     String response = null;

     try
     {
         // Separate remote read from getState, so the two values are not guaranteed to describe
         // the same moment.
         response = (String)m_connector.getAttribute(m_objectName, "StateString");
     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }

     return response;

 }

 /** Get the TraceMask
  *
  * @return The  integer representing the bit mask defining unique trace event types.
  */
 public  Integer getTraceMask()
 {
     Integer response = null;

     try
     {
         // Boxed bit mask; individual trace types are combined by OR before calling setTraceMask.
         response = (Integer)m_connector.getAttribute(m_objectName, "TraceMask");
     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }

     return response;

 }

 /** Set the TraceMask
  *
  * @param TraceMask  The  integer representing the bit mask defining unique trace event types.
  */
 public  void setTraceMask(Integer TraceMask)
        
 {
     try
     {
         Attribute AttTraceMask = new Attribute ("TraceMask",TraceMask);
         m_connector.setAttribute(m_objectName, AttTraceMask);

     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }
     return;
 }

 /** Get the TraceMaskValues
  *
  * @return The current definitions for Trace levels, descriptive token values and their associated bit maskings in a single
String. This attribute is a String.
  */
 public  String getTraceMaskValues()
 {
     String response = null;

     try
     {
         response = (String)m_connector.getAttribute(m_objectName, "TraceMaskValues");
     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }

     return response;

 }

 /** Get the Uptime
  *
  * @return The time that has elapsed since Logger startup.
  */
 public  Long getUptime()
 {
     Long response = null;

     try
     {
         // Long, not Integer; a narrower remote type would fail the cast.
         response = (Long)m_connector.getAttribute(m_objectName, "Uptime");
     }
     catch(Exception ex)
     {
         throw new ProxyRuntimeException(ex);
     }

     return response;

 }


 /** Operation addComponentCollectionID
  *
  * @param componentCollectionIDs   The Component Collection IDs to add.
  */
     public  void addComponentCollectionID(String[] componentCollectionIDs)
     {
         try
         {
            // The whole array is one argument: wrapping it in options keeps it from being spread
            // as varargs. For an input of two IDs, options has length 1 and its only element is
            // the two-element array.
            Object[] options = {componentCollectionIDs};
            // JVM descriptor for String[], so the remote side resolves the one-array-parameter
            // overload; it must stay in step with the array type passed in options.
            String [] signature = { "[Ljava.lang.String;"};
    
            m_connector.invoke(m_objectName, "addComponentCollectionID", options, signature);
         }
         catch(Exception ex)
         {
             throw new ProxyRuntimeException(ex);
         }
     }

        /** Operation clearError
  */
     public  void clearError()
     {
         try
         {
            // No arguments: options and signature are both empty and must stay the same length.
            Object[] options = {};
            String [] signature = {};
    
            m_connector.invoke(m_objectName, "clearError", options, signature);
         }
         catch(Exception ex)
         {
             throw new ProxyRuntimeException(ex);
         }
     }

        /** Operation disableAlerts
  *
  * @param   alert the alerts to disable
  */
     public  void disableAlerts(IAlert[] alert)
     {
         try
         {
            // One argument that is itself an array, matching the single descriptor below.
            Object[] options = {alert};
            // Descriptor for IAlert[]; the element type name must match the remote operation's
            // parameter exactly or the lookup fails.
            String [] signature = { "[Lcom.bradetec.mf.common.metrics.IAlert;"};
    
            m_connector.invoke(m_objectName, "disableAlerts", options, signature);
         }
         catch(Exception ex)
         {
             throw new ProxyRuntimeException(ex);
         }
     }

        /** Operation disableMetrics
  *
  * @param   metricIdentity the metrics to disable
  */
     public  void disableMetrics(IMetricIdentity[] metricIdentity)
     {
         try
         {
            // One argument holding the identity array, matching the single descriptor below.
            Object[] options = {metricIdentity};
            // Descriptor for IMetricIdentity[]; shared by the enable, disable and query operations
            // below.
            String [] signature = { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
    
            m_connector.invoke(m_objectName, "disableMetrics", options, signature);
         }
         catch(Exception ex)
         {
             throw new ProxyRuntimeException(ex);
         }
     }

        /** Operation enableAlerts
  *
  * @param   alert the alerts to enable
  */
     public  void enableAlerts(IAlert[] alert)
     {
         try
         {
            Object[] options = {alert};
            String [] signature = { "[Lcom.bradetec.mf.common.metrics.IAlert;"};
    
            m_connector.invoke(m_objectName, "enableAlerts", options, signature);
         }
         catch(Exception ex)
         {
             throw new ProxyRuntimeException(ex);
         }
     }

        /** Operation enableMetrics
  *
  * @param   metricIdentity the metrics to enable
  */
     public  void enableMetrics(IMetricIdentity[] metricIdentity)
     {
         try
         {
            Object[] options = {metricIdentity};
            String [] signature = { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
    
            m_connector.invoke(m_objectName, "enableMetrics", options, signature);
         }
         catch(Exception ex)
         {
             throw new ProxyRuntimeException(ex);
         }
     }

        /** Operation getActiveMetrics
  *
  * @param   metricIdentity the metric identities to query
  */
     public  IMetricIdentity[] getActiveMetrics(IMetricIdentity[] metricIdentity)
     {
         IMetricIdentity[] response = null;
         try
         {
            Object[] options = {metricIdentity};
            String [] signature = { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
    
            // The result must be an IMetricIdentity array; a null result passes through to the
            // caller unchanged.
            response = (IMetricIdentity[])m_connector.invoke(m_objectName, "getActiveMetrics", options, signature);
         }
         catch(Exception ex)
         {
             throw new ProxyRuntimeException(ex);
         }
         
         return response;
     }

        /** Operation getEnabledAlerts
  *
  * @param   metricIdentity the metric identities to query
  */
     public  IAlert[] getEnabledAlerts(IMetricIdentity[] metricIdentity)
     {
         IAlert[] response = null;
         try
         {
            Object[] options = {metricIdentity};
            String [] signature = { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
    
            // The result is cast to IAlert[]; any other remote return type is wrapped in
            // ProxyRuntimeException.
            response = (IAlert[])m_connector.invoke(m_objectName, "getEnabledAlerts", options, signature);
         }
         catch(Exception ex)
         {
             throw new ProxyRuntimeException(ex);
         }
         
         return response;
     }

        /** Operation getEnabledMetrics
  *
  * @param   metricIdentity the metric identities to query
  */
     public  IMetricIdentity[] getEnabledMetrics(IMetricIdentity[] metricIdentity)
     {
         IMetricIdentity[] response = null;
         try
         {
            Object[] options = {metricIdentity};
            String [] signature = { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;"};
    
            response = (IMetricIdentity[])m_connector.invoke(m_objectName, "getEnabledMetrics", options, signature);
         }
         catch(Exception ex)
         {
             throw new ProxyRuntimeException(ex);
         }
         
         return response;
     }

        /** Operation getMetricsData
  *
  * @param   metricIdentity the metric identities to query
  * @param   getTriggeredAlerts whether triggered alerts are returned as well
  */
     public  IMetricsData getMetricsData(IMetricIdentity[] metricIdentity,Boolean getTriggeredAlerts)
     {
         IMetricsData response = null;
         try
         {
            // Two arguments, in this order; the signature below lists the same two types in the
            // same positions.
            Object[] options = {metricIdentity,getTriggeredAlerts};
            // Boolean is declared as the wrapper class, so the remote operation must take
            // java.lang.Boolean, not the primitive type.
            String [] signature = { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;","java.lang.Boolean"};
    
            response = (IMetricsData)m_connector.invoke(m_objectName, "getMetricsData", options, signature);
         }
         catch(Exception ex)
         {
             throw new ProxyRuntimeException(ex);
         }
         
         return response;
     }

        /** Operation getMetricsInfo
  */
     public  IMetricInfo[] getMetricsInfo()
     {
         IMetricInfo[] response = null;
         try
         {
            Object[] options = {};
            String [] signature = {};
    
            // No arguments; the whole set of metric descriptions comes back as one array.
            response = (IMetricInfo[])m_connector.invoke(m_objectName, "getMetricsInfo", options, signature);
         }
         catch(Exception ex)
         {
             throw new ProxyRuntimeException(ex);
         }
         
         return response;
     }

        /** Operation reload
  */
     public  void reload()
     {
         try
         {
            Object[] options = {};
            String [] signature = {};
    
            // Lifecycle call with no arguments; failures such as the remote Logger being
            // unreachable are wrapped the same way as attribute errors.
            m_connector.invoke(m_objectName, "reload", options, signature);
         }
         catch(Exception ex)
         {
             throw new ProxyRuntimeException(ex);
         }
     }

        /** Operation removeComponentCollectionID
  *
  * @param   componentCollectionIDs the Component Collection IDs to remove
  */
     public  Boolean removeComponentCollectionID(String[] componentCollectionIDs)
     {
         Boolean response = null;
         try
         {
            // Mirrors addComponentCollectionID, but the remote result is read back as a Boolean.
            Object[] options = {componentCollectionIDs};
            String [] signature = { "[Ljava.lang.String;"};
    
            // The returned flag may be null if the remote operation returns null; unboxing it
            // without a check would throw.
            response = (Boolean)m_connector.invoke(m_objectName, "removeComponentCollectionID", options, signature);
         }
         catch(Exception ex)
         {
             throw new ProxyRuntimeException(ex);
         }
         
         return response;
     }

        /** Operation resetMetrics
  */
     public  void resetMetrics()
     {
         try
         {
            Object[] options = {};
            String [] signature = {};
    
            m_connector.invoke(m_objectName, "resetMetrics", options, signature);
         }
         catch(Exception ex)
         {
             throw new ProxyRuntimeException(ex);
         }
     }

        /** Operation start
  */
     public  void start()
     {
         try
         {
            Object[] options = {};
            String [] signature = {};
    
            // start, stop and reload take no arguments; only the operation name distinguishes
            // them.
            m_connector.invoke(m_objectName, "start", options, signature);
         }
         catch(Exception ex)
         {
             throw new ProxyRuntimeException(ex);
         }
     }

        /** Operation stop
  */
     public  void stop()
     {
         try
         {
            Object[] options = {};
            String [] signature = {};
    
            m_connector.invoke(m_objectName, "stop", options, signature);
         }
         catch(Exception ex)
         {
             throw new ProxyRuntimeException(ex);
         }
     }



    /**
     * Registration goes through the connector against this proxy's object name; the same listener
     * instance is needed later for removal.
     */
    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
    {
        try
        {
            m_connector.addNotificationListener(m_objectName,listener, filter, handback);
        }
        catch(Exception ex)
        {
            throw new ProxyRuntimeException(ex);
        }
    }
    
    /**
     * Removes the listener by reference only, so every registration of it on this object is
     * dropped regardless of filter or handback.
     */
    public void removeNotificationListener(NotificationListener listener)
    {
        try
        {
            m_connector.removeNotificationListener(m_objectName,listener);
        }
        catch(Exception ex)
        {
            throw new ProxyRuntimeException(ex);
        }
    }


}
