/*
 * Exposes a container's configuration as typed accessors over a keyed attribute store inherited
 * from MgmtBeanBase, plus nested types for its sub-structures and keyed collections. Scalar
 * accessors pass a fixed string key to the inherited typed getters and setters, and the matching
 * MetaData methods fetch the metadata kept under that same key. Structured attributes are returned
 * as ContainerBean nested wrappers built from this bean and the key: getters pass false as the
 * last constructor argument, create methods pass true, and set methods store a wrapper back
 * through setAttribute. Nested MgmtSubBeanBase subclasses repeat the scalar pattern one level
 * down, while MgmtMapBase subclasses address entries by a caller-supplied key and build new
 * entries under the name "entry". Default-taking overloads turn only AttributeNotFoundException
 * into the caller's default value.
 */
package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractContainerBean;
import com.bradetec.mf.mgmtapi.config.impl.ContainerBean;

/**
 * The class is abstract and declares no fields, so every value it reads or writes sits behind the
 * inherited attribute methods and is found by the literal key strings below; a key's exact
 * spelling, including case, decides which stored attribute a method touches.
 */
public abstract class AbstractContainerBean extends MgmtBeanBase
    implements com.bradetec.mf.mgmtapi.config.constants.IContainerConstants, com.bradetec.mf.mgmtapi.config.IContainerBean
{
    /**
     * The factory goes straight to the MgmtBeanBase constructor and is not kept in this class, so
     * any use of it happens in the base class.
     */
    public AbstractContainerBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    /**
     * There is no default-taking overload for MAX_THREADS, so the caller gets no fallback;
     * whatever the inherited integer getter throws reaches the caller unchanged.
     */
    public int getMaxThreads()
        throws MgmtException
    {
        return getIntegerAttribute("MAX_THREADS");
    }

    /**
     * No range check happens here and the value is not compared with MIN_THREADS, which has its
     * own setter further down; the int goes to the inherited setter as given.
     */
    public void setMaxThreads(int value)
        throws MgmtException
    {
        setIntegerAttribute("MAX_THREADS", value);
    }

    /**
     * Uses the same key as the getter and setter, so a key changed in one place but not the others
     * would make the metadata describe a different attribute from the one being read or written.
     */
    public IMgmtAttributeMetaData getMaxThreadsMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("MAX_THREADS");
    }

    public String getJvmHome()
        throws MgmtException
    {
        return getStringAttribute("JVM_HOME");
    }

    /**
     * Only AttributeNotFoundException becomes the default; any other MgmtException from the getter
     * still propagates. With JVM_HOME absent, getJvmHome("/usr/java") returns "/usr/java"; with it
     * present, the stored string is returned and the argument is ignored.
     */
    public String getJvmHome(String defValue)
        throws MgmtException
    {
        try {
            return getStringAttribute("JVM_HOME");
        } catch (AttributeNotFoundException e) {
            return defValue;
        }
    }

    /**
     * Writes the string under JVM_HOME; no path checking is done in this class.
     */
    public void setJvmHome(String value)
        throws MgmtException
    {
        setStringAttribute("JVM_HOME", value);
    }

    public IMgmtAttributeMetaData getJvmHomeMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("JVM_HOME");
    }

    /**
     * Every call constructs a new MonitoringType wrapper with the flag false, so two calls give
     * distinct objects over the same MONITORING key and == between them is false. This class
     * offers no setter or create method for MONITORING.
     */
    public com.bradetec.mf.mgmtapi.config.IContainerBean.IMonitoringType getMonitoring()
        throws MgmtException
    {
        com.bradetec.mf.mgmtapi.config.IContainerBean.IMonitoringType retValue = null;
        retValue = new ContainerBean.MonitoringType( this, "MONITORING", false );
        return retValue;
    }

    /**
     * Returns the metadata for the whole MONITORING structure, not for the fields inside it; those
     * have their own MetaData methods on the monitoring type.
     */
    public IMgmtAttributeMetaData getMonitoringMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("MONITORING");
    }

    /**
     * Builds a fresh CacheType wrapper on every call, keyed by CACHE with the flag false; as with
     * MONITORING, there is no set or create method for this structure here.
     */
    public com.bradetec.mf.mgmtapi.config.IContainerBean.ICacheType getCache()
        throws MgmtException
    {
        com.bradetec.mf.mgmtapi.config.IContainerBean.ICacheType retValue = null;
        retValue = new ContainerBean.CacheType( this, "CACHE", false );
        return retValue;
    }

    public IMgmtAttributeMetaData getCacheMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("CACHE");
    }

    /**
     * COMPONENTS is a keyed collection rather than a fixed structure; the wrapper built here hands
     * out one startup-parameter wrapper per key through its getEntry method.
     */
    public com.bradetec.mf.mgmtapi.config.IContainerBean.IComponentsType getComponents()
        throws MgmtException
    {
        com.bradetec.mf.mgmtapi.config.IContainerBean.IComponentsType retValue = null;
        retValue = new ContainerBean.ComponentsType( this, "COMPONENTS", false );
        return retValue;
    }

    public IMgmtAttributeMetaData getComponentsMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("COMPONENTS");
    }

    /**
     * COMMAND_LINE is read as a boolean with no default-taking overload, so an absent value is not
     * masked by this method.
     */
    public boolean getCommandLine()
        throws MgmtException
    {
        return getBooleanAttribute("COMMAND_LINE");
    }

    /**
     * Writes the boolean under COMMAND_LINE through the inherited setter.
     */
    public void setCommandLine(boolean value)
        throws MgmtException
    {
        setBooleanAttribute("COMMAND_LINE", value);
    }

    public IMgmtAttributeMetaData getCommandLineMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("COMMAND_LINE");
    }

    /**
     * ARCHIVE_SEARCH_PATH is a single string; this class neither splits nor validates it.
     */
    public String getArchiveSearchPath()
        throws MgmtException
    {
        return getStringAttribute("ARCHIVE_SEARCH_PATH");
    }

    public void setArchiveSearchPath(String value)
        throws MgmtException
    {
        setStringAttribute("ARCHIVE_SEARCH_PATH", value);
    }

    public IMgmtAttributeMetaData getArchiveSearchPathMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("ARCHIVE_SEARCH_PATH");
    }

    /**
     * Plain read of the container-level TRACE_MASK; the startup-parameter type has its own
     * TRACE_MASK read relative to a different bean.
     */
    public int getTraceMask()
        throws MgmtException
    {
        return getIntegerAttribute("TRACE_MASK");
    }

    /**
     * Falls back only on AttributeNotFoundException. With TRACE_MASK absent, getTraceMask(0)
     * returns 0; with it stored as 7, the same call returns 7 and the argument is ignored.
     */
    public int getTraceMask(int defValue)
        throws MgmtException
    {
        try {
            return getIntegerAttribute("TRACE_MASK");
        } catch (AttributeNotFoundException e) {
            return defValue;
        }
    }

    /**
     * The mask is stored as a plain int; no bits are checked or combined here.
     */
    public void setTraceMask(int value)
        throws MgmtException
    {
        setIntegerAttribute("TRACE_MASK", value);
    }

    public IMgmtAttributeMetaData getTraceMaskMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("TRACE_MASK");
    }

    /**
     * ARCHIVE_NAME has no default-taking overload, unlike JVM_HOME or CLASSPATH, so its absence is
     * not masked.
     */
    public String getArchiveName()
        throws MgmtException
    {
        return getStringAttribute("ARCHIVE_NAME");
    }

    public void setArchiveName(String value)
        throws MgmtException
    {
        setStringAttribute("ARCHIVE_NAME", value);
    }

    public IMgmtAttributeMetaData getArchiveNameMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("ARCHIVE_NAME");
    }

    /**
     * This archive-name attribute is read without a fallback, so callers get the getter's
     * exception when it is missing.
     */
    public String getActionalSdkArchiveName()
        throws MgmtException
    {
        return getStringAttribute("ACTIONAL_SDK_ARCHIVE_NAME");
    }

    public void setActionalSdkArchiveName(String value)
        throws MgmtException
    {
        setStringAttribute("ACTIONAL_SDK_ARCHIVE_NAME", value);
    }

    public IMgmtAttributeMetaData getActionalSdkArchiveNameMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("ACTIONAL_SDK_ARCHIVE_NAME");
    }

    /**
     * Another archive-name attribute under its own key; nothing here ties its value to
     * ARCHIVE_NAME.
     */
    public String getActionalPlugmakerArchiveName()
        throws MgmtException
    {
        return getStringAttribute("ACTIONAL_PLUGMAKER_ARCHIVE_NAME");
    }

    public void setActionalPlugmakerArchiveName(String value)
        throws MgmtException
    {
        setStringAttribute("ACTIONAL_PLUGMAKER_ARCHIVE_NAME", value);
    }

    public IMgmtAttributeMetaData getActionalPlugmakerArchiveNameMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("ACTIONAL_PLUGMAKER_ARCHIVE_NAME");
    }

    public String getClasspath()
        throws MgmtException
    {
        return getStringAttribute("CLASSPATH");
    }

    /**
     * Returns defValue only when CLASSPATH is missing. For example, getClasspath("lib") yields
     * "lib" for a container with no CLASSPATH and the stored string otherwise.
     */
    public String getClasspath(String defValue)
        throws MgmtException
    {
        try {
            return getStringAttribute("CLASSPATH");
        } catch (AttributeNotFoundException e) {
            return defValue;
        }
    }

    /**
     * The classpath is stored as one string; separators and entries are not checked here.
     */
    public void setClasspath(String value)
        throws MgmtException
    {
        setStringAttribute("CLASSPATH", value);
    }

    public IMgmtAttributeMetaData getClasspathMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("CLASSPATH");
    }

    /**
     * Each call wraps METRICS in a new MetricsCollectionType with the flag false; reading fields
     * through it goes to the keys defined in the metrics collection type below.
     */
    public com.bradetec.mf.mgmtapi.config.IContainerBean.IMetricsCollectionType getMetrics()
        throws MgmtException
    {
        com.bradetec.mf.mgmtapi.config.IContainerBean.IMetricsCollectionType retValue = null;
        retValue = new ContainerBean.MetricsCollectionType( this, "METRICS", false );
        return retValue;
    }

    /**
     * Stores the given wrapper under METRICS through the base setAttribute rather than a typed
     * setter; in this class it is the only method that writes under METRICS.
     */
    public void setMetrics(com.bradetec.mf.mgmtapi.config.IContainerBean.IMetricsCollectionType value)
        throws MgmtException
    {
        super.setAttribute("METRICS", value);
    }

    /**
     * Differs from getMetrics only in passing true as the last constructor argument; nothing in
     * this method stores the result, and writing it under METRICS is what setMetrics does.
     */
    public com.bradetec.mf.mgmtapi.config.IContainerBean.IMetricsCollectionType createMetrics()
        throws MgmtException
    {
        com.bradetec.mf.mgmtapi.config.IContainerBean.IMetricsCollectionType retValue = null;
        retValue = new ContainerBean.MetricsCollectionType( this, "METRICS", true );
        return retValue;
    }

    public IMgmtAttributeMetaData getMetricsMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("METRICS");
    }

    /**
     * CONTAINER_NATIVE_LIBRARY_PATH is a container-wide string; per-component native libraries are
     * kept separately under NATIVE_LIBRARIES on each startup-parameter entry.
     */
    public String getContainerNativeLibraryPath()
        throws MgmtException
    {
        return getStringAttribute("CONTAINER_NATIVE_LIBRARY_PATH");
    }

    /**
     * Only a missing attribute yields defValue; with it absent, a call passing "" returns "".
     */
    public String getContainerNativeLibraryPath(String defValue)
        throws MgmtException
    {
        try {
            return getStringAttribute("CONTAINER_NATIVE_LIBRARY_PATH");
        } catch (AttributeNotFoundException e) {
            return defValue;
        }
    }

    public void setContainerNativeLibraryPath(String value)
        throws MgmtException
    {
        setStringAttribute("CONTAINER_NATIVE_LIBRARY_PATH", value);
    }

    public IMgmtAttributeMetaData getContainerNativeLibraryPathMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("CONTAINER_NATIVE_LIBRARY_PATH");
    }

    /**
     * SYSTEM_PROPERTIES is a keyed collection of strings; its wrapper reads and writes entries by
     * key, with no nested wrapper per entry.
     */
    public com.bradetec.mf.mgmtapi.config.IContainerBean.ISystemPropertiesType getSystemProperties()
        throws MgmtException
    {
        com.bradetec.mf.mgmtapi.config.IContainerBean.ISystemPropertiesType retValue = null;
        retValue = new ContainerBean.SystemPropertiesType( this, "SYSTEM_PROPERTIES", false );
        return retValue;
    }

    /**
     * Stores the given collection wrapper under SYSTEM_PROPERTIES through the base setAttribute.
     */
    public void setSystemProperties(com.bradetec.mf.mgmtapi.config.IContainerBean.ISystemPropertiesType value)
        throws MgmtException
    {
        super.setAttribute("SYSTEM_PROPERTIES", value);
    }

    /**
     * Same construction as getSystemProperties except that the last argument is true; storing the
     * new wrapper is left to setSystemProperties.
     */
    public com.bradetec.mf.mgmtapi.config.IContainerBean.ISystemPropertiesType createSystemProperties()
        throws MgmtException
    {
        com.bradetec.mf.mgmtapi.config.IContainerBean.ISystemPropertiesType retValue = null;
        retValue = new ContainerBean.SystemPropertiesType( this, "SYSTEM_PROPERTIES", true );
        return retValue;
    }

    public IMgmtAttributeMetaData getSystemPropertiesMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("SYSTEM_PROPERTIES");
    }

    /**
     * ENABLED_METRICS on the container is addressed relative to this bean; the startup-parameter
     * type has its own ENABLED_METRICS relative to itself, so the two do not share entries through
     * these methods.
     */
    public com.bradetec.mf.mgmtapi.config.IContainerBean.IEnabledMetricsType getEnabledMetrics()
        throws MgmtException
    {
        com.bradetec.mf.mgmtapi.config.IContainerBean.IEnabledMetricsType retValue = null;
        retValue = new ContainerBean.EnabledMetricsType( this, "ENABLED_METRICS", false );
        return retValue;
    }

    /**
     * Stores the given wrapper under ENABLED_METRICS at container level.
     */
    public void setEnabledMetrics(com.bradetec.mf.mgmtapi.config.IContainerBean.IEnabledMetricsType value)
        throws MgmtException
    {
        super.setAttribute("ENABLED_METRICS", value);
    }

    /**
     * Passes true where getEnabledMetrics passes false; the wrapper is only returned, not stored.
     */
    public com.bradetec.mf.mgmtapi.config.IContainerBean.IEnabledMetricsType createEnabledMetrics()
        throws MgmtException
    {
        com.bradetec.mf.mgmtapi.config.IContainerBean.IEnabledMetricsType retValue = null;
        retValue = new ContainerBean.EnabledMetricsType( this, "ENABLED_METRICS", true );
        return retValue;
    }

    public IMgmtAttributeMetaData getEnabledMetricsMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("ENABLED_METRICS");
    }

    /**
     * Container-level ENABLED_ALERTS; its entries are alert-parameter wrappers carrying threshold
     * strings.
     */
    public com.bradetec.mf.mgmtapi.config.IContainerBean.IEnabledAlertsType getEnabledAlerts()
        throws MgmtException
    {
        com.bradetec.mf.mgmtapi.config.IContainerBean.IEnabledAlertsType retValue = null;
        retValue = new ContainerBean.EnabledAlertsType( this, "ENABLED_ALERTS", false );
        return retValue;
    }

    /**
     * Stores the given alerts collection under ENABLED_ALERTS through the base setAttribute.
     */
    public void setEnabledAlerts(com.bradetec.mf.mgmtapi.config.IContainerBean.IEnabledAlertsType value)
        throws MgmtException
    {
        super.setAttribute("ENABLED_ALERTS", value);
    }

    /**
     * Constructs the alerts wrapper with true as the last argument; it is placed under the key
     * only by setEnabledAlerts.
     */
    public com.bradetec.mf.mgmtapi.config.IContainerBean.IEnabledAlertsType createEnabledAlerts()
        throws MgmtException
    {
        com.bradetec.mf.mgmtapi.config.IContainerBean.IEnabledAlertsType retValue = null;
        retValue = new ContainerBean.EnabledAlertsType( this, "ENABLED_ALERTS", true );
        return retValue;
    }

    public IMgmtAttributeMetaData getEnabledAlertsMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("ENABLED_ALERTS");
    }

    /**
     * EXTENSIONS is a keyed collection whose entries are extension wrappers, each with an active
     * flag and a reference attribute.
     */
    public com.bradetec.mf.mgmtapi.config.IContainerBean.IExtensionsType getExtensions()
        throws MgmtException
    {
        com.bradetec.mf.mgmtapi.config.IContainerBean.IExtensionsType retValue = null;
        retValue = new ContainerBean.ExtensionsType( this, "EXTENSIONS", false );
        return retValue;
    }

    /**
     * Writes the given extensions collection under EXTENSIONS.
     */
    public void setExtensions(com.bradetec.mf.mgmtapi.config.IContainerBean.IExtensionsType value)
        throws MgmtException
    {
        super.setAttribute("EXTENSIONS", value);
    }

    /**
     * Builds the extensions wrapper with the flag true and returns it without storing it.
     */
    public com.bradetec.mf.mgmtapi.config.IContainerBean.IExtensionsType createExtensions()
        throws MgmtException
    {
        com.bradetec.mf.mgmtapi.config.IContainerBean.IExtensionsType retValue = null;
        retValue = new ContainerBean.ExtensionsType( this, "EXTENSIONS", true );
        return retValue;
    }

    public IMgmtAttributeMetaData getExtensionsMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("EXTENSIONS");
    }

    /**
     * DOMAIN_NAME is read with no fallback.
     */
    public String getDomainName()
        throws MgmtException
    {
        return getStringAttribute("DOMAIN_NAME");
    }

    public void setDomainName(String value)
        throws MgmtException
    {
        setStringAttribute("DOMAIN_NAME", value);
    }

    public IMgmtAttributeMetaData getDomainNameMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("DOMAIN_NAME");
    }

    /**
     * Read as a long, so values beyond int range are kept: 3000000000 fits here but would not fit
     * in an int attribute such as MAX_THREADS.
     */
    public long getLogFileSizeThreshold()
        throws MgmtException
    {
        return getLongAttribute("LOG_FILE_SIZE_THRESHOLD");
    }

    public void setLogFileSizeThreshold(long value)
        throws MgmtException
    {
        setLongAttribute("LOG_FILE_SIZE_THRESHOLD", value);
    }

    public IMgmtAttributeMetaData getLogFileSizeThresholdMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("LOG_FILE_SIZE_THRESHOLD");
    }

    /**
     * A separate long key from LOG_FILE_SIZE_THRESHOLD; nothing in this class compares the two
     * thresholds.
     */
    public long getLogFileRolloverSizeThreshold()
        throws MgmtException
    {
        return getLongAttribute("LOG_FILE_ROLLOVER_SIZE_THRESHOLD");
    }

    /**
     * The rollover threshold is written on its own; the other threshold is unchanged.
     */
    public void setLogFileRolloverSizeThreshold(long value)
        throws MgmtException
    {
        setLongAttribute("LOG_FILE_ROLLOVER_SIZE_THRESHOLD", value);
    }

    public IMgmtAttributeMetaData getLogFileRolloverSizeThresholdMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("LOG_FILE_ROLLOVER_SIZE_THRESHOLD");
    }

    public String getLogFile()
        throws MgmtException
    {
        return getStringAttribute("LOG_FILE");
    }

    /**
     * Returns defValue only when LOG_FILE is absent; other read failures still throw.
     */
    public String getLogFile(String defValue)
        throws MgmtException
    {
        try {
            return getStringAttribute("LOG_FILE");
        } catch (AttributeNotFoundException e) {
            return defValue;
        }
    }

    public void setLogFile(String value)
        throws MgmtException
    {
        setStringAttribute("LOG_FILE", value);
    }

    public IMgmtAttributeMetaData getLogFileMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("LOG_FILE");
    }

    /**
     * LOG_TO_CONSOLE and LOG_TO_FILE are independent booleans; both may be true or both false, as
     * nothing here cross-checks them.
     */
    public boolean getLogToConsole()
        throws MgmtException
    {
        return getBooleanAttribute("LOG_TO_CONSOLE");
    }

    public void setLogToConsole(boolean value)
        throws MgmtException
    {
        setBooleanAttribute("LOG_TO_CONSOLE", value);
    }

    public IMgmtAttributeMetaData getLogToConsoleMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("LOG_TO_CONSOLE");
    }

    /**
     * JVM_ARGUMENTS is held as one string; it is not split into separate arguments here.
     */
    public String getJvmArguments()
        throws MgmtException
    {
        return getStringAttribute("JVM_ARGUMENTS");
    }

    /**
     * With JVM_ARGUMENTS missing, the caller's string is returned unchanged, including null if
     * null was passed.
     */
    public String getJvmArguments(String defValue)
        throws MgmtException
    {
        try {
            return getStringAttribute("JVM_ARGUMENTS");
        } catch (AttributeNotFoundException e) {
            return defValue;
        }
    }

    public void setJvmArguments(String value)
        throws MgmtException
    {
        setStringAttribute("JVM_ARGUMENTS", value);
    }

    public IMgmtAttributeMetaData getJvmArgumentsMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("JVM_ARGUMENTS");
    }

    public String getManagementAuditConfig()
        throws MgmtException
    {
        return getStringAttribute("MANAGEMENT_AUDIT_CONFIG");
    }

    /**
     * Falls back to defValue only for a missing MANAGEMENT_AUDIT_CONFIG; the stored string is
     * otherwise returned as is.
     */
    public String getManagementAuditConfig(String defValue)
        throws MgmtException
    {
        try {
            return getStringAttribute("MANAGEMENT_AUDIT_CONFIG");
        } catch (AttributeNotFoundException e) {
            return defValue;
        }
    }

    public void setManagementAuditConfig(String value)
        throws MgmtException
    {
        setStringAttribute("MANAGEMENT_AUDIT_CONFIG", value);
    }

    public IMgmtAttributeMetaData getManagementAuditConfigMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("MANAGEMENT_AUDIT_CONFIG");
    }

    /**
     * Read as an int with no fallback; no unit conversion happens in this class.
     */
    public int getDirectoryServicePingInterval()
        throws MgmtException
    {
        return getIntegerAttribute("DIRECTORY_SERVICE_PING_INTERVAL");
    }

    public void setDirectoryServicePingInterval(int value)
        throws MgmtException
    {
        setIntegerAttribute("DIRECTORY_SERVICE_PING_INTERVAL", value);
    }

    public IMgmtAttributeMetaData getDirectoryServicePingIntervalMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("DIRECTORY_SERVICE_PING_INTERVAL");
    }

    /**
     * Wraps CENTRAL_CONNECTION with the flag false; the wrapper exposes timeouts, connection
     * strings and default credentials through the central-connection type's keys.
     */
    public com.bradetec.mf.mgmtapi.config.IContainerBean.ICentralConnectionType getCentralConnection()
        throws MgmtException
    {
        com.bradetec.mf.mgmtapi.config.IContainerBean.ICentralConnectionType retValue = null;
        retValue = new ContainerBean.CentralConnectionType( this, "CENTRAL_CONNECTION", false );
        return retValue;
    }

    /**
     * Stores the given connection wrapper under CENTRAL_CONNECTION through the base setAttribute.
     */
    public void setCentralConnection(com.bradetec.mf.mgmtapi.config.IContainerBean.ICentralConnectionType value)
        throws MgmtException
    {
        super.setAttribute("CENTRAL_CONNECTION", value);
    }

    /**
     * Same as getCentralConnection but with true as the last argument; the result is returned, not
     * stored.
     */
    public com.bradetec.mf.mgmtapi.config.IContainerBean.ICentralConnectionType createCentralConnection()
        throws MgmtException
    {
        com.bradetec.mf.mgmtapi.config.IContainerBean.ICentralConnectionType retValue = null;
        retValue = new ContainerBean.CentralConnectionType( this, "CENTRAL_CONNECTION", true );
        return retValue;
    }

    public IMgmtAttributeMetaData getCentralConnectionMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("CENTRAL_CONNECTION");
    }

    /**
     * The method name says parameters but the wrapper type is FaultToleranceType; the key used is
     * FAULT_TOLERANCE_PARAMETERS, which all four related methods share.
     */
    public com.bradetec.mf.mgmtapi.config.IContainerBean.IFaultToleranceType getFaultToleranceParameters()
        throws MgmtException
    {
        com.bradetec.mf.mgmtapi.config.IContainerBean.IFaultToleranceType retValue = null;
        retValue = new ContainerBean.FaultToleranceType( this, "FAULT_TOLERANCE_PARAMETERS", false );
        return retValue;
    }

    /**
     * Writes the given fault-tolerance wrapper under FAULT_TOLERANCE_PARAMETERS.
     */
    public void setFaultToleranceParameters(com.bradetec.mf.mgmtapi.config.IContainerBean.IFaultToleranceType value)
        throws MgmtException
    {
        super.setAttribute("FAULT_TOLERANCE_PARAMETERS", value);
    }

    /**
     * Passes true as the last argument and returns the new wrapper without storing it.
     */
    public com.bradetec.mf.mgmtapi.config.IContainerBean.IFaultToleranceType createFaultToleranceParameters()
        throws MgmtException
    {
        com.bradetec.mf.mgmtapi.config.IContainerBean.IFaultToleranceType retValue = null;
        retValue = new ContainerBean.FaultToleranceType( this, "FAULT_TOLERANCE_PARAMETERS", true );
        return retValue;
    }

    public IMgmtAttributeMetaData getFaultToleranceParametersMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("FAULT_TOLERANCE_PARAMETERS");
    }

    /**
     * MIN_THREADS is an int read with no fallback; it is not compared with MAX_THREADS here.
     */
    public int getMinThreads()
        throws MgmtException
    {
        return getIntegerAttribute("MIN_THREADS");
    }

    public void setMinThreads(int value)
        throws MgmtException
    {
        setIntegerAttribute("MIN_THREADS", value);
    }

    public IMgmtAttributeMetaData getMinThreadsMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("MIN_THREADS");
    }

    /**
     * Returns a ConnectionType wrapper for CONNECTION; there is no set or create method for
     * CONNECTION in this class, unlike CENTRAL_CONNECTION.
     */
    public com.bradetec.mf.mgmtapi.config.IContainerBean.IConnectionType getConnection()
        throws MgmtException
    {
        com.bradetec.mf.mgmtapi.config.IContainerBean.IConnectionType retValue = null;
        retValue = new ContainerBean.ConnectionType( this, "CONNECTION", false );
        return retValue;
    }

    public IMgmtAttributeMetaData getConnectionMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("CONNECTION");
    }

    /**
     * LOG_TO_FILE is independent of LOG_FILE; a file name may be stored while this flag is false.
     */
    public boolean getLogToFile()
        throws MgmtException
    {
        return getBooleanAttribute("LOG_TO_FILE");
    }

    public void setLogToFile(boolean value)
        throws MgmtException
    {
        setBooleanAttribute("LOG_TO_FILE", value);
    }

    public IMgmtAttributeMetaData getLogToFileMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("LOG_TO_FILE");
    }

    /**
     * CLASSNAME has a getter and a metadata method but no setter in this class, so it cannot be
     * changed through this type.
     */
    public String getClassname()
        throws MgmtException
    {
        return getStringAttribute("CLASSNAME");
    }

    public IMgmtAttributeMetaData getClassnameMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("CLASSNAME");
    }

    /**
     * CONTAINER_NAME is read without a fallback.
     */
    public String getContainerName()
        throws MgmtException
    {
        return getStringAttribute("CONTAINER_NAME");
    }

    /**
     * No format or uniqueness check is applied to the name here.
     */
    public void setContainerName(String value)
        throws MgmtException
    {
        setStringAttribute("CONTAINER_NAME", value);
    }

    public IMgmtAttributeMetaData getContainerNameMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("CONTAINER_NAME");
    }

    /**
     * ENABLE_CENTRALIZED_LOGGING is read as a boolean with no fallback.
     */
    public boolean getEnableCentralizedLogging()
        throws MgmtException
    {
        return getBooleanAttribute("ENABLE_CENTRALIZED_LOGGING");
    }

    public void setEnableCentralizedLogging(boolean value)
        throws MgmtException
    {
        setBooleanAttribute("ENABLE_CENTRALIZED_LOGGING", value);
    }

    public IMgmtAttributeMetaData getEnableCentralizedLoggingMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("ENABLE_CENTRALIZED_LOGGING");
    }

    public boolean getActionalLogInterceptor()
        throws MgmtException
    {
        return getBooleanAttribute("ACTIONAL_LOG_INTERCEPTOR");
    }

    /**
     * Only a missing attribute returns defValue; a call passing false yields false when the
     * attribute is absent, and the stored flag when it exists.
     */
    public boolean getActionalLogInterceptor(boolean defValue)
        throws MgmtException
    {
        try {
            return getBooleanAttribute("ACTIONAL_LOG_INTERCEPTOR");
        } catch (AttributeNotFoundException e) {
            return defValue;
        }
    }

    public void setActionalLogInterceptor(boolean value)
        throws MgmtException
    {
        setBooleanAttribute("ACTIONAL_LOG_INTERCEPTOR", value);
    }

    public IMgmtAttributeMetaData getActionalLogInterceptorMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("ACTIONAL_LOG_INTERCEPTOR");
    }

    /**
     * HOSTS_DIRECTORY_SERVICE is read as a boolean; DIRECTORY_SERVICE_PING_INTERVAL is a separate
     * key not tied to it in this class.
     */
    public boolean getHostsDirectoryService()
        throws MgmtException
    {
        return getBooleanAttribute("HOSTS_DIRECTORY_SERVICE");
    }

    public void setHostsDirectoryService(boolean value)
        throws MgmtException
    {
        setBooleanAttribute("HOSTS_DIRECTORY_SERVICE", value);
    }

    public IMgmtAttributeMetaData getHostsDirectoryServiceMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("HOSTS_DIRECTORY_SERVICE");
    }

    /**
     * The queue size is an int, so the largest storable value is 2147483647; no bounds are checked
     * here.
     */
    public int getNotificationDispatchQueueSize()
        throws MgmtException
    {
        return getIntegerAttribute("NOTIFICATION_DISPATCH_QUEUE_SIZE");
    }

    public void setNotificationDispatchQueueSize(int value)
        throws MgmtException
    {
        setIntegerAttribute("NOTIFICATION_DISPATCH_QUEUE_SIZE", value);
    }

    public IMgmtAttributeMetaData getNotificationDispatchQueueSizeMetaData()
        throws MgmtException
    {
        return getAttributeMetaData("NOTIFICATION_DISPATCH_QUEUE_SIZE");
    }

    /**
     * Sub-bean for the MONITORING structure; its attributes are resolved relative to the parent
     * and name passed to the constructor, not relative to the container directly.
     */
    public static class AbstractMonitoringType extends MgmtSubBeanBase
        implements IAbstractContainerBean.IAbstractMonitoringType
    {
        /**
         * Parent, name and flag go unchanged to MgmtSubBeanBase; the same three-argument shape is
         * used by every nested type in this class.
         */
        public AbstractMonitoringType(IMgmtBase parent, String name, boolean isNew)
            throws MgmtException
        {
            super(parent, name, isNew);
        }

        /**
         * STATUS_POLL_TIMEOUT and STATUS_POLL_INTERVAL are separate int keys; this class does not
         * require one to be smaller than the other.
         */
        public int getStatusPollTimeout()
            throws MgmtException
        {
            return getIntegerAttribute("STATUS_POLL_TIMEOUT");
        }

        public void setStatusPollTimeout(int value)
            throws MgmtException
        {
            setIntegerAttribute("STATUS_POLL_TIMEOUT", value);
        }

        public IMgmtAttributeMetaData getStatusPollTimeoutMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("STATUS_POLL_TIMEOUT");
        }

        /**
         * Read as an int with no fallback; no unit is applied here.
         */
        public int getStatusPollInterval()
            throws MgmtException
        {
            return getIntegerAttribute("STATUS_POLL_INTERVAL");
        }

        public void setStatusPollInterval(int value)
            throws MgmtException
        {
            setIntegerAttribute("STATUS_POLL_INTERVAL", value);
        }

        public IMgmtAttributeMetaData getStatusPollIntervalMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("STATUS_POLL_INTERVAL");
        }
    }

    /**
     * Sub-bean for the CACHE structure, holding a password, a directory and two size limits.
     */
    public static class AbstractCacheType extends MgmtSubBeanBase
        implements IAbstractContainerBean.IAbstractCacheType
    {
        public AbstractCacheType(IMgmtBase parent, String name, boolean isNew)
            throws MgmtException
        {
            super(parent, name, isNew);
        }

        /**
         * Returns the stored PASSWORD string as is; this class does no encoding or decoding of it.
         */
        public String getPassword()
            throws MgmtException
        {
            return getStringAttribute("PASSWORD");
        }

        /**
         * Returns defValue only when PASSWORD is missing from this cache sub-bean.
         */
        public String getPassword(String defValue)
            throws MgmtException
        {
            try {
                return getStringAttribute("PASSWORD");
            } catch (AttributeNotFoundException e) {
                return defValue;
            }
        }

        public void setPassword(String value)
            throws MgmtException
        {
            setStringAttribute("PASSWORD", value);
        }

        public IMgmtAttributeMetaData getPasswordMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("PASSWORD");
        }

        /**
         * CACHE_DIRECTORY is a plain string with no fallback overload.
         */
        public String getCacheDirectory()
            throws MgmtException
        {
            return getStringAttribute("CACHE_DIRECTORY");
        }

        public void setCacheDirectory(String value)
            throws MgmtException
        {
            setStringAttribute("CACHE_DIRECTORY", value);
        }

        public IMgmtAttributeMetaData getCacheDirectoryMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("CACHE_DIRECTORY");
        }

        /**
         * The blob cache size is a long while MAXIMUM_DATA_MEMORY is an int, so only this one can
         * hold values above 2147483647.
         */
        public long getPersistentBlobCacheSize()
            throws MgmtException
        {
            return getLongAttribute("PERSISTENT_BLOB_CACHE_SIZE");
        }

        /**
         * Example: with PERSISTENT_BLOB_CACHE_SIZE absent, a call passing 0L returns 0; other read
         * failures still propagate.
         */
        public long getPersistentBlobCacheSize(long defValue)
            throws MgmtException
        {
            try {
                return getLongAttribute("PERSISTENT_BLOB_CACHE_SIZE");
            } catch (AttributeNotFoundException e) {
                return defValue;
            }
        }

        public void setPersistentBlobCacheSize(long value)
            throws MgmtException
        {
            setLongAttribute("PERSISTENT_BLOB_CACHE_SIZE", value);
        }

        public IMgmtAttributeMetaData getPersistentBlobCacheSizeMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("PERSISTENT_BLOB_CACHE_SIZE");
        }

        /**
         * An int attribute, capped at 2147483647 by its type; no other limit is applied in this
         * class.
         */
        public int getMaximumDataMemory()
            throws MgmtException
        {
            return getIntegerAttribute("MAXIMUM_DATA_MEMORY");
        }

        public void setMaximumDataMemory(int value)
            throws MgmtException
        {
            setIntegerAttribute("MAXIMUM_DATA_MEMORY", value);
        }

        public IMgmtAttributeMetaData getMaximumDataMemoryMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("MAXIMUM_DATA_MEMORY");
        }
    }

    /**
     * Keyed collection for COMPONENTS; each entry is reached as a startup-parameter wrapper built
     * over this collection and the entry's key.
     */
    public static class AbstractComponentsType extends MgmtMapBase
        implements IAbstractContainerBean.IAbstractComponentsType
    {
        public AbstractComponentsType(IMgmtBase parent, String name, boolean isNew)
            throws MgmtException
        {
            super(parent, name, isNew);
        }

        /**
         * Builds a new StartupParams wrapper for the key with the flag false; constructing it here
         * does not itself check that the key is present.
         */
        public com.bradetec.mf.mgmtapi.config.IContainerBean.IStartupParams getEntry(String key)
            throws MgmtException
        {
            com.bradetec.mf.mgmtapi.config.IContainerBean.IStartupParams retValue = null;
            retValue = new ContainerBean.StartupParams( this, key, false );
            return retValue;
        }

        /**
         * The created wrapper carries the literal name "entry" rather than a real key; it is
         * placed under a real key only by passing it to addEntry.
         */
        public com.bradetec.mf.mgmtapi.config.IContainerBean.IStartupParams createEntry()
            throws MgmtException
        {
            com.bradetec.mf.mgmtapi.config.IContainerBean.IStartupParams retValue = null;
            retValue = new ContainerBean.StartupParams( this, "entry", true );
            return retValue;
        }

        /**
         * Delegates to MgmtMapBase.add, so what happens on a duplicate or null key is decided by
         * the base class.
         */
        public void addEntry(String key, com.bradetec.mf.mgmtapi.config.IContainerBean.IStartupParams item)
            throws MgmtException
        {
            super.add(key, item);
        }

        /**
         * Removes by key through the base delete; wrappers obtained earlier from getEntry are
         * separate objects and are not changed by this class.
         */
        public void deleteEntry(String key)
            throws MgmtException
        {
            super.delete(key);
        }

        /**
         * Metadata is looked up under "entry", the same name createEntry gives new items, so it
         * describes entries in general rather than one key.
         */
        public IMgmtAttributeMetaData getEntryMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("entry");
        }
    }

    /**
     * Sub-bean for METRICS holding two intervals and a repeat flag.
     */
    public static class AbstractMetricsCollectionType extends MgmtSubBeanBase
        implements IAbstractContainerBean.IAbstractMetricsCollectionType
    {
        public AbstractMetricsCollectionType(IMgmtBase parent, String name, boolean isNew)
            throws MgmtException
        {
            super(parent, name, isNew);
        }

        /**
         * REFRESH_INTERVAL and COLLECTION_INTERVAL are separate int keys; nothing here relates one
         * to the other.
         */
        public int getRefreshInterval()
            throws MgmtException
        {
            return getIntegerAttribute("REFRESH_INTERVAL");
        }

        public void setRefreshInterval(int value)
            throws MgmtException
        {
            setIntegerAttribute("REFRESH_INTERVAL", value);
        }

        public IMgmtAttributeMetaData getRefreshIntervalMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("REFRESH_INTERVAL");
        }

        /**
         * Boolean read without fallback; whether alerts repeat is not decided in this class.
         */
        public boolean getRepeatAlertNotifications()
            throws MgmtException
        {
            return getBooleanAttribute("REPEAT_ALERT_NOTIFICATIONS");
        }

        public void setRepeatAlertNotifications(boolean value)
            throws MgmtException
        {
            setBooleanAttribute("REPEAT_ALERT_NOTIFICATIONS", value);
        }

        public IMgmtAttributeMetaData getRepeatAlertNotificationsMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("REPEAT_ALERT_NOTIFICATIONS");
        }

        /**
         * Read as an int with no fallback and no unit conversion.
         */
        public int getCollectionInterval()
            throws MgmtException
        {
            return getIntegerAttribute("COLLECTION_INTERVAL");
        }

        public void setCollectionInterval(int value)
            throws MgmtException
        {
            setIntegerAttribute("COLLECTION_INTERVAL", value);
        }

        public IMgmtAttributeMetaData getCollectionIntervalMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("COLLECTION_INTERVAL");
        }
    }

    /**
     * Keyed collection whose values are plain strings rather than wrappers, so there is no
     * createEntry; values are added directly with addEntry.
     */
    public static class AbstractSystemPropertiesType extends MgmtMapBase
        implements IAbstractContainerBean.IAbstractSystemPropertiesType
    {
        public AbstractSystemPropertiesType(IMgmtBase parent, String name, boolean isNew)
            throws MgmtException
        {
            super(parent, name, isNew);
        }

        /**
         * The base value is cast to String, so a non-string stored under the key raises
         * ClassCastException, while a null passes through the cast as null.
         */
        public String getEntry(String key)
            throws MgmtException
        {
            return (String)super.getAttribute(key);
        }

        /**
         * Stores the string under the given key through MgmtMapBase.add; duplicate handling
         * belongs to the base class.
         */
        public void addEntry(String key, String item)
            throws MgmtException
        {
            super.add(key, item);
        }

        public void deleteEntry(String key)
            throws MgmtException
        {
            super.delete(key);
        }

        /**
         * Metadata for all entries is kept under the shared name "entry", not under individual
         * keys.
         */
        public IMgmtAttributeMetaData getEntryMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("entry");
        }
    }

    /**
     * Same string-valued map shape as the system-properties collection, used for ENABLED_METRICS
     * at container or startup-parameter level.
     */
    public static class AbstractEnabledMetricsType extends MgmtMapBase
        implements IAbstractContainerBean.IAbstractEnabledMetricsType
    {
        public AbstractEnabledMetricsType(IMgmtBase parent, String name, boolean isNew)
            throws MgmtException
        {
            super(parent, name, isNew);
        }

        /**
         * Casts the stored value to String; a non-string value would fail the cast with
         * ClassCastException.
         */
        public String getEntry(String key)
            throws MgmtException
        {
            return (String)super.getAttribute(key);
        }

        public void addEntry(String key, String item)
            throws MgmtException
        {
            super.add(key, item);
        }

        public void deleteEntry(String key)
            throws MgmtException
        {
            super.delete(key);
        }

        public IMgmtAttributeMetaData getEntryMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("entry");
        }
    }

    /**
     * Keyed collection of extension wrappers; getEntry and createEntry differ only in the name and
     * the flag they pass.
     */
    public static class AbstractExtensionsType extends MgmtMapBase
        implements IAbstractContainerBean.IAbstractExtensionsType
    {
        public AbstractExtensionsType(IMgmtBase parent, String name, boolean isNew)
            throws MgmtException
        {
            super(parent, name, isNew);
        }

        /**
         * Wraps the given key in a new ExtensionType with the flag false on every call.
         */
        public com.bradetec.mf.mgmtapi.config.IContainerBean.IExtensionType getEntry(String key)
            throws MgmtException
        {
            com.bradetec.mf.mgmtapi.config.IContainerBean.IExtensionType retValue = null;
            retValue = new ContainerBean.ExtensionType( this, key, false );
            return retValue;
        }

        /**
         * The new wrapper is named "entry" and flagged true; addEntry places it under a real key.
         */
        public com.bradetec.mf.mgmtapi.config.IContainerBean.IExtensionType createEntry()
            throws MgmtException
        {
            com.bradetec.mf.mgmtapi.config.IContainerBean.IExtensionType retValue = null;
            retValue = new ContainerBean.ExtensionType( this, "entry", true );
            return retValue;
        }

        public void addEntry(String key, com.bradetec.mf.mgmtapi.config.IContainerBean.IExtensionType item)
            throws MgmtException
        {
            super.add(key, item);
        }

        public void deleteEntry(String key)
            throws MgmtException
        {
            super.delete(key);
        }

        public IMgmtAttributeMetaData getEntryMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("entry");
        }
    }

    /**
     * Sub-bean for connection settings; AbstractConnectionType below extends it, so these keys
     * apply to both CENTRAL_CONNECTION and CONNECTION wrappers built on it.
     */
    public static class AbstractCentralConnectionType extends MgmtSubBeanBase
        implements IAbstractContainerBean.IAbstractCentralConnectionType
    {
        public AbstractCentralConnectionType(IMgmtBase parent, String name, boolean isNew)
            throws MgmtException
        {
            super(parent, name, isNew);
        }

        /**
         * SOCKET_CONNECT_TIMEOUT, CONNECT_TIMEOUT and REQUEST_TIMEOUT are three separate int keys;
         * none is derived from another here.
         */
        public int getSocketConnectTimeout()
            throws MgmtException
        {
            return getIntegerAttribute("SOCKET_CONNECT_TIMEOUT");
        }

        public void setSocketConnectTimeout(int value)
            throws MgmtException
        {
            setIntegerAttribute("SOCKET_CONNECT_TIMEOUT", value);
        }

        public IMgmtAttributeMetaData getSocketConnectTimeoutMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("SOCKET_CONNECT_TIMEOUT");
        }

        /**
         * This key is mixed case, unlike most keys in this class; lookups use the string exactly
         * as written.
         */
        public boolean getLoadBalancing()
            throws MgmtException
        {
            return getBooleanAttribute("LoadBalancing");
        }

        public void setLoadBalancing(boolean value)
            throws MgmtException
        {
            setBooleanAttribute("LoadBalancing", value);
        }

        public IMgmtAttributeMetaData getLoadBalancingMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("LoadBalancing");
        }

        public int getRequestTimeout()
            throws MgmtException
        {
            return getIntegerAttribute("REQUEST_TIMEOUT");
        }

        public void setRequestTimeout(int value)
            throws MgmtException
        {
            setIntegerAttribute("REQUEST_TIMEOUT", value);
        }

        public IMgmtAttributeMetaData getRequestTimeoutMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("REQUEST_TIMEOUT");
        }

        /**
         * Held as one string under a mixed-case key; the string is not split into separate
         * addresses here.
         */
        public String getConnectionURLs()
            throws MgmtException
        {
            return getStringAttribute("ConnectionURLs");
        }

        public void setConnectionURLs(String value)
            throws MgmtException
        {
            setStringAttribute("ConnectionURLs", value);
        }

        public IMgmtAttributeMetaData getConnectionURLsMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("ConnectionURLs");
        }

        public String getDefaultPassword()
            throws MgmtException
        {
            return getStringAttribute("DefaultPassword");
        }

        /**
         * Returns defValue only when DefaultPassword is missing; the stored value is otherwise
         * returned unchanged.
         */
        public String getDefaultPassword(String defValue)
            throws MgmtException
        {
            try {
                return getStringAttribute("DefaultPassword");
            } catch (AttributeNotFoundException e) {
                return defValue;
            }
        }

        public void setDefaultPassword(String value)
            throws MgmtException
        {
            setStringAttribute("DefaultPassword", value);
        }

        public IMgmtAttributeMetaData getDefaultPasswordMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("DefaultPassword");
        }

        public String getDefaultUser()
            throws MgmtException
        {
            return getStringAttribute("DefaultUser");
        }

        /**
         * Falls back to defValue only for a missing DefaultUser; other read errors propagate.
         */
        public String getDefaultUser(String defValue)
            throws MgmtException
        {
            try {
                return getStringAttribute("DefaultUser");
            } catch (AttributeNotFoundException e) {
                return defValue;
            }
        }

        public void setDefaultUser(String value)
            throws MgmtException
        {
            setStringAttribute("DefaultUser", value);
        }

        public IMgmtAttributeMetaData getDefaultUserMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("DefaultUser");
        }

        /**
         * CONNECT_TIMEOUT is distinct from SOCKET_CONNECT_TIMEOUT even though both are int
         * timeouts.
         */
        public int getConnectTimeout()
            throws MgmtException
        {
            return getIntegerAttribute("CONNECT_TIMEOUT");
        }

        public void setConnectTimeout(int value)
            throws MgmtException
        {
            setIntegerAttribute("CONNECT_TIMEOUT", value);
        }

        public IMgmtAttributeMetaData getConnectTimeoutMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("CONNECT_TIMEOUT");
        }
    }

    /**
     * Sub-bean for FAULT_TOLERANCE_PARAMETERS, holding a peer reference, a role string, detection
     * timing and a separate set of failure-detection connection settings.
     */
    public static class AbstractFaultToleranceType extends MgmtSubBeanBase
        implements IAbstractContainerBean.IAbstractFaultToleranceType
    {
        public AbstractFaultToleranceType(IMgmtBase parent, String name, boolean isNew)
            throws MgmtException
        {
            super(parent, name, isNew);
        }

        /**
         * Reads a reference attribute, returning the referenced bean as IMgmtBeanBase rather than
         * a string.
         */
        public IMgmtBeanBase getFaultTolerancePeerRef()
            throws MgmtException
        {
            return getReferenceAttribute("FAULT_TOLERANCE_PEER_REF");
        }

        /**
         * Returns the supplied bean only when the peer reference is missing; passing null yields
         * null in that case.
         */
        public IMgmtBeanBase getFaultTolerancePeerRef(IMgmtBeanBase defValue)
            throws MgmtException
        {
            try {
                return getReferenceAttribute("FAULT_TOLERANCE_PEER_REF");
            } catch (AttributeNotFoundException e) {
                return defValue;
            }
        }

        /**
         * Stores a reference to another bean; this class does not check that it points to another
         * container.
         */
        public void setFaultTolerancePeerRef(IMgmtBeanBase value)
            throws MgmtException
        {
            setReferenceAttribute("FAULT_TOLERANCE_PEER_REF", value);
        }

        public IMgmtAttributeMetaData getFaultTolerancePeerRefMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("FAULT_TOLERANCE_PEER_REF");
        }

        public int getFaultDetectionTimeout()
            throws MgmtException
        {
            return getIntegerAttribute("FAULT_DETECTION_TIMEOUT");
        }

        public void setFaultDetectionTimeout(int value)
            throws MgmtException
        {
            setIntegerAttribute("FAULT_DETECTION_TIMEOUT", value);
        }

        public IMgmtAttributeMetaData getFaultDetectionTimeoutMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("FAULT_DETECTION_TIMEOUT");
        }

        /**
         * The role is a free string; no allowed values are enforced in this class.
         */
        public String getFaultToleranceRole()
            throws MgmtException
        {
            return getStringAttribute("FAULT_TOLERANCE_ROLE");
        }

        public void setFaultToleranceRole(String value)
            throws MgmtException
        {
            setStringAttribute("FAULT_TOLERANCE_ROLE", value);
        }

        public IMgmtAttributeMetaData getFaultToleranceRoleMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("FAULT_TOLERANCE_ROLE");
        }

        /**
         * START_ACTIVE is a boolean read without fallback.
         */
        public boolean getStartActive()
            throws MgmtException
        {
            return getBooleanAttribute("START_ACTIVE");
        }

        public void setStartActive(boolean value)
            throws MgmtException
        {
            setBooleanAttribute("START_ACTIVE", value);
        }

        public IMgmtAttributeMetaData getStartActiveMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("START_ACTIVE");
        }

        /**
         * FAULT_DETECTION_INTERVAL and FAULT_DETECTION_TIMEOUT are separate ints; no ordering
         * between them is enforced here.
         */
        public int getFaultDetectionInterval()
            throws MgmtException
        {
            return getIntegerAttribute("FAULT_DETECTION_INTERVAL");
        }

        public void setFaultDetectionInterval(int value)
            throws MgmtException
        {
            setIntegerAttribute("FAULT_DETECTION_INTERVAL", value);
        }

        public IMgmtAttributeMetaData getFaultDetectionIntervalMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("FAULT_DETECTION_INTERVAL");
        }

        public int getFailureDetectionSocketConnectTimeout()
            throws MgmtException
        {
            return getIntegerAttribute("FAILURE_DETECTION_SOCKET_CONNECT_TIMEOUT");
        }

        /**
         * Example: with the attribute missing, a call passing 5000 returns 5000; a stored value is
         * returned instead when present.
         */
        public int getFailureDetectionSocketConnectTimeout(int defValue)
            throws MgmtException
        {
            try {
                return getIntegerAttribute("FAILURE_DETECTION_SOCKET_CONNECT_TIMEOUT");
            } catch (AttributeNotFoundException e) {
                return defValue;
            }
        }

        public void setFailureDetectionSocketConnectTimeout(int value)
            throws MgmtException
        {
            setIntegerAttribute("FAILURE_DETECTION_SOCKET_CONNECT_TIMEOUT", value);
        }

        public IMgmtAttributeMetaData getFailureDetectionSocketConnectTimeoutMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("FAILURE_DETECTION_SOCKET_CONNECT_TIMEOUT");
        }

        public String getFailureDetectionDefaultUser()
            throws MgmtException
        {
            return getStringAttribute("FAILURE_DETECTION_DEFAULT_USER");
        }

        /**
         * Returns defValue only when FAILURE_DETECTION_DEFAULT_USER is absent.
         */
        public String getFailureDetectionDefaultUser(String defValue)
            throws MgmtException
        {
            try {
                return getStringAttribute("FAILURE_DETECTION_DEFAULT_USER");
            } catch (AttributeNotFoundException e) {
                return defValue;
            }
        }

        public void setFailureDetectionDefaultUser(String value)
            throws MgmtException
        {
            setStringAttribute("FAILURE_DETECTION_DEFAULT_USER", value);
        }

        public IMgmtAttributeMetaData getFailureDetectionDefaultUserMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("FAILURE_DETECTION_DEFAULT_USER");
        }

        public String getFailureDetectionConnectionurls()
            throws MgmtException
        {
            return getStringAttribute("FAILURE_DETECTION_CONNECTIONURLS");
        }

        /**
         * The connection strings are one string; defValue is returned only for a missing
         * attribute.
         */
        public String getFailureDetectionConnectionurls(String defValue)
            throws MgmtException
        {
            try {
                return getStringAttribute("FAILURE_DETECTION_CONNECTIONURLS");
            } catch (AttributeNotFoundException e) {
                return defValue;
            }
        }

        public void setFailureDetectionConnectionurls(String value)
            throws MgmtException
        {
            setStringAttribute("FAILURE_DETECTION_CONNECTIONURLS", value);
        }

        public IMgmtAttributeMetaData getFailureDetectionConnectionurlsMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("FAILURE_DETECTION_CONNECTIONURLS");
        }

        public int getFailureDetectionConnectTimeout()
            throws MgmtException
        {
            return getIntegerAttribute("FAILURE_DETECTION_CONNECT_TIMEOUT");
        }

        /**
         * Missing attribute yields defValue; any other failure propagates.
         */
        public int getFailureDetectionConnectTimeout(int defValue)
            throws MgmtException
        {
            try {
                return getIntegerAttribute("FAILURE_DETECTION_CONNECT_TIMEOUT");
            } catch (AttributeNotFoundException e) {
                return defValue;
            }
        }

        public void setFailureDetectionConnectTimeout(int value)
            throws MgmtException
        {
            setIntegerAttribute("FAILURE_DETECTION_CONNECT_TIMEOUT", value);
        }

        public IMgmtAttributeMetaData getFailureDetectionConnectTimeoutMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("FAILURE_DETECTION_CONNECT_TIMEOUT");
        }

        public String getFailureDetectionDefaultPassword()
            throws MgmtException
        {
            return getStringAttribute("FAILURE_DETECTION_DEFAULT_PASSWORD");
        }

        /**
         * Returns the stored password string, or defValue when the attribute is missing.
         */
        public String getFailureDetectionDefaultPassword(String defValue)
            throws MgmtException
        {
            try {
                return getStringAttribute("FAILURE_DETECTION_DEFAULT_PASSWORD");
            } catch (AttributeNotFoundException e) {
                return defValue;
            }
        }

        public void setFailureDetectionDefaultPassword(String value)
            throws MgmtException
        {
            setStringAttribute("FAILURE_DETECTION_DEFAULT_PASSWORD", value);
        }

        public IMgmtAttributeMetaData getFailureDetectionDefaultPasswordMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("FAILURE_DETECTION_DEFAULT_PASSWORD");
        }
    }

    /**
     * Inherits every connection key from AbstractCentralConnectionType, so this type answers for
     * those timeouts, strings and credentials and adds MANAGEMENT_NODE.
     */
    public static class AbstractConnectionType extends AbstractCentralConnectionType
        implements IAbstractContainerBean.IAbstractConnectionType
    {
        public AbstractConnectionType(IMgmtBase parent, String name, boolean isNew)
            throws MgmtException
        {
            super(parent, name, isNew);
        }

        public String getManagementNode()
            throws MgmtException
        {
            return getStringAttribute("MANAGEMENT_NODE");
        }

        /**
         * Falls back only for a missing MANAGEMENT_NODE; inherited keys keep their own fallback
         * rules.
         */
        public String getManagementNode(String defValue)
            throws MgmtException
        {
            try {
                return getStringAttribute("MANAGEMENT_NODE");
            } catch (AttributeNotFoundException e) {
                return defValue;
            }
        }

        public void setManagementNode(String value)
            throws MgmtException
        {
            setStringAttribute("MANAGEMENT_NODE", value);
        }

        public IMgmtAttributeMetaData getManagementNodeMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("MANAGEMENT_NODE");
        }
    }

    /**
     * Sub-bean describing one COMPONENTS entry: native libraries, start flag, trace mask,
     * configuration reference, deployment parameters, and its own enabled alerts and metrics.
     */
    public static class AbstractStartupParams extends MgmtSubBeanBase
        implements IAbstractContainerBean.IAbstractStartupParams
    {
        public AbstractStartupParams(IMgmtBase parent, String name, boolean isNew)
            throws MgmtException
        {
            super(parent, name, isNew);
        }

        /**
         * Wraps NATIVE_LIBRARIES relative to this entry, so each component has its own library
         * collection separate from the container's native library path.
         */
        public com.bradetec.mf.mgmtapi.config.IContainerBean.ILibrariesType getNativeLibraries()
            throws MgmtException
        {
            com.bradetec.mf.mgmtapi.config.IContainerBean.ILibrariesType retValue = null;
            retValue = new ContainerBean.LibrariesType( this, "NATIVE_LIBRARIES", false );
            return retValue;
        }

        /**
         * Stores the given libraries wrapper under NATIVE_LIBRARIES on this entry.
         */
        public void setNativeLibraries(com.bradetec.mf.mgmtapi.config.IContainerBean.ILibrariesType value)
            throws MgmtException
        {
            super.setAttribute("NATIVE_LIBRARIES", value);
        }

        /**
         * Builds the libraries wrapper with the flag true; storing it is left to
         * setNativeLibraries.
         */
        public com.bradetec.mf.mgmtapi.config.IContainerBean.ILibrariesType createNativeLibraries()
            throws MgmtException
        {
            com.bradetec.mf.mgmtapi.config.IContainerBean.ILibrariesType retValue = null;
            retValue = new ContainerBean.LibrariesType( this, "NATIVE_LIBRARIES", true );
            return retValue;
        }

        public IMgmtAttributeMetaData getNativeLibrariesMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("NATIVE_LIBRARIES");
        }

        /**
         * AUTO_START is a boolean read without fallback.
         */
        public boolean getAutoStart()
            throws MgmtException
        {
            return getBooleanAttribute("AUTO_START");
        }

        public void setAutoStart(boolean value)
            throws MgmtException
        {
            setBooleanAttribute("AUTO_START", value);
        }

        public IMgmtAttributeMetaData getAutoStartMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("AUTO_START");
        }

        /**
         * This TRACE_MASK is read on the entry, not on the container, and unlike the container
         * version it has no default-taking overload.
         */
        public int getTraceMask()
            throws MgmtException
        {
            return getIntegerAttribute("TRACE_MASK");
        }

        public void setTraceMask(int value)
            throws MgmtException
        {
            setIntegerAttribute("TRACE_MASK", value);
        }

        public IMgmtAttributeMetaData getTraceMaskMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("TRACE_MASK");
        }

        /**
         * Returns the referenced configuration bean as IMgmtBeanBase with no fallback.
         */
        public IMgmtBeanBase getConfigRef()
            throws MgmtException
        {
            return getReferenceAttribute("CONFIG_REF");
        }

        /**
         * Stores a reference; the kind of bean passed in is not checked here.
         */
        public void setConfigRef(IMgmtBeanBase value)
            throws MgmtException
        {
            setReferenceAttribute("CONFIG_REF", value);
        }

        public IMgmtAttributeMetaData getConfigRefMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("CONFIG_REF");
        }

        /**
         * Wraps DEPLOYMENT_PARAMETERS, a keyed set of parameter wrappers each holding one VALUE
         * string.
         */
        public com.bradetec.mf.mgmtapi.config.IContainerBean.IDeploymentParametersSet getDeploymentParameters()
            throws MgmtException
        {
            com.bradetec.mf.mgmtapi.config.IContainerBean.IDeploymentParametersSet retValue = null;
            retValue = new ContainerBean.DeploymentParametersSet( this, "DEPLOYMENT_PARAMETERS", false );
            return retValue;
        }

        /**
         * Writes the given parameter set under DEPLOYMENT_PARAMETERS on this entry.
         */
        public void setDeploymentParameters(com.bradetec.mf.mgmtapi.config.IContainerBean.IDeploymentParametersSet value)
            throws MgmtException
        {
            super.setAttribute("DEPLOYMENT_PARAMETERS", value);
        }

        /**
         * Same construction as the getter but flagged true; the wrapper is returned, not stored.
         */
        public com.bradetec.mf.mgmtapi.config.IContainerBean.IDeploymentParametersSet createDeploymentParameters()
            throws MgmtException
        {
            com.bradetec.mf.mgmtapi.config.IContainerBean.IDeploymentParametersSet retValue = null;
            retValue = new ContainerBean.DeploymentParametersSet( this, "DEPLOYMENT_PARAMETERS", true );
            return retValue;
        }

        public IMgmtAttributeMetaData getDeploymentParametersMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("DEPLOYMENT_PARAMETERS");
        }

        /**
         * Entry-level ENABLED_ALERTS, resolved relative to this entry and kept apart from the
         * container's alerts.
         */
        public com.bradetec.mf.mgmtapi.config.IContainerBean.IEnabledAlertsType getEnabledAlerts()
            throws MgmtException
        {
            com.bradetec.mf.mgmtapi.config.IContainerBean.IEnabledAlertsType retValue = null;
            retValue = new ContainerBean.EnabledAlertsType( this, "ENABLED_ALERTS", false );
            return retValue;
        }

        /**
         * Stores the given alerts wrapper on this entry only.
         */
        public void setEnabledAlerts(com.bradetec.mf.mgmtapi.config.IContainerBean.IEnabledAlertsType value)
            throws MgmtException
        {
            super.setAttribute("ENABLED_ALERTS", value);
        }

        public com.bradetec.mf.mgmtapi.config.IContainerBean.IEnabledAlertsType createEnabledAlerts()
            throws MgmtException
        {
            com.bradetec.mf.mgmtapi.config.IContainerBean.IEnabledAlertsType retValue = null;
            retValue = new ContainerBean.EnabledAlertsType( this, "ENABLED_ALERTS", true );
            return retValue;
        }

        public IMgmtAttributeMetaData getEnabledAlertsMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("ENABLED_ALERTS");
        }

        /**
         * Entry-level ENABLED_METRICS, resolved relative to this entry rather than the container.
         */
        public com.bradetec.mf.mgmtapi.config.IContainerBean.IEnabledMetricsType getEnabledMetrics()
            throws MgmtException
        {
            com.bradetec.mf.mgmtapi.config.IContainerBean.IEnabledMetricsType retValue = null;
            retValue = new ContainerBean.EnabledMetricsType( this, "ENABLED_METRICS", false );
            return retValue;
        }

        public void setEnabledMetrics(com.bradetec.mf.mgmtapi.config.IContainerBean.IEnabledMetricsType value)
            throws MgmtException
        {
            super.setAttribute("ENABLED_METRICS", value);
        }

        /**
         * Flagged true and returned without being stored; setEnabledMetrics writes it.
         */
        public com.bradetec.mf.mgmtapi.config.IContainerBean.IEnabledMetricsType createEnabledMetrics()
            throws MgmtException
        {
            com.bradetec.mf.mgmtapi.config.IContainerBean.IEnabledMetricsType retValue = null;
            retValue = new ContainerBean.EnabledMetricsType( this, "ENABLED_METRICS", true );
            return retValue;
        }

        public IMgmtAttributeMetaData getEnabledMetricsMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("ENABLED_METRICS");
        }
    }

    /**
     * Keyed collection whose entries are alert-parameter wrappers carrying low and high threshold
     * strings.
     */
    public static class AbstractEnabledAlertsType extends MgmtMapBase
        implements IAbstractContainerBean.IAbstractEnabledAlertsType
    {
        public AbstractEnabledAlertsType(IMgmtBase parent, String name, boolean isNew)
            throws MgmtException
        {
            super(parent, name, isNew);
        }

        /**
         * Builds a new EnabledAlertParams wrapper for the key on every call, flagged false.
         */
        public com.bradetec.mf.mgmtapi.config.IContainerBean.IEnabledAlertParams getEntry(String key)
            throws MgmtException
        {
            com.bradetec.mf.mgmtapi.config.IContainerBean.IEnabledAlertParams retValue = null;
            retValue = new ContainerBean.EnabledAlertParams( this, key, false );
            return retValue;
        }

        /**
         * New entry is named "entry" and flagged true until addEntry files it under a real key.
         */
        public com.bradetec.mf.mgmtapi.config.IContainerBean.IEnabledAlertParams createEntry()
            throws MgmtException
        {
            com.bradetec.mf.mgmtapi.config.IContainerBean.IEnabledAlertParams retValue = null;
            retValue = new ContainerBean.EnabledAlertParams( this, "entry", true );
            return retValue;
        }

        public void addEntry(String key, com.bradetec.mf.mgmtapi.config.IContainerBean.IEnabledAlertParams item)
            throws MgmtException
        {
            super.add(key, item);
        }

        public void deleteEntry(String key)
            throws MgmtException
        {
            super.delete(key);
        }

        public IMgmtAttributeMetaData getEntryMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("entry");
        }
    }

    /**
     * Sub-bean for one enabled alert, holding low and high thresholds as strings.
     */
    public static class AbstractEnabledAlertParams extends MgmtSubBeanBase
        implements IAbstractContainerBean.IAbstractEnabledAlertParams
    {
        public AbstractEnabledAlertParams(IMgmtBase parent, String name, boolean isNew)
            throws MgmtException
        {
            super(parent, name, isNew);
        }

        /**
         * Threshold strings are returned as stored; they are not parsed into numbers here.
         */
        public String getLowThresholds()
            throws MgmtException
        {
            return getStringAttribute("LOW_THRESHOLDS");
        }

        /**
         * Returns defValue only when LOW_THRESHOLDS is missing.
         */
        public String getLowThresholds(String defValue)
            throws MgmtException
        {
            try {
                return getStringAttribute("LOW_THRESHOLDS");
            } catch (AttributeNotFoundException e) {
                return defValue;
            }
        }

        public void setLowThresholds(String value)
            throws MgmtException
        {
            setStringAttribute("LOW_THRESHOLDS", value);
        }

        public IMgmtAttributeMetaData getLowThresholdsMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("LOW_THRESHOLDS");
        }

        public String getHighThresholds()
            throws MgmtException
        {
            return getStringAttribute("HIGH_THRESHOLDS");
        }

        /**
         * Returns defValue only when HIGH_THRESHOLDS is missing; nothing here checks it against
         * the low thresholds.
         */
        public String getHighThresholds(String defValue)
            throws MgmtException
        {
            try {
                return getStringAttribute("HIGH_THRESHOLDS");
            } catch (AttributeNotFoundException e) {
                return defValue;
            }
        }

        public void setHighThresholds(String value)
            throws MgmtException
        {
            setStringAttribute("HIGH_THRESHOLDS", value);
        }

        public IMgmtAttributeMetaData getHighThresholdsMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("HIGH_THRESHOLDS");
        }
    }

    /**
     * Sub-bean for one extension entry, with an active flag and a reference to its configuration
     * bean.
     */
    public static class AbstractExtensionType extends MgmtSubBeanBase
        implements IAbstractContainerBean.IAbstractExtensionType
    {
        public AbstractExtensionType(IMgmtBase parent, String name, boolean isNew)
            throws MgmtException
        {
            super(parent, name, isNew);
        }

        /**
         * EXTENSION_ACTIVE is a boolean with no fallback overload.
         */
        public boolean getExtensionActive()
            throws MgmtException
        {
            return getBooleanAttribute("EXTENSION_ACTIVE");
        }

        public void setExtensionActive(boolean value)
            throws MgmtException
        {
            setBooleanAttribute("EXTENSION_ACTIVE", value);
        }

        public IMgmtAttributeMetaData getExtensionActiveMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("EXTENSION_ACTIVE");
        }

        /**
         * Returns the referenced configuration as IMgmtBeanBase with no fallback.
         */
        public IMgmtBeanBase getExtensionConfigRef()
            throws MgmtException
        {
            return getReferenceAttribute("EXTENSION_CONFIG_REF");
        }

        public void setExtensionConfigRef(IMgmtBeanBase value)
            throws MgmtException
        {
            setReferenceAttribute("EXTENSION_CONFIG_REF", value);
        }

        public IMgmtAttributeMetaData getExtensionConfigRefMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("EXTENSION_CONFIG_REF");
        }
    }

    /**
     * Keyed collection of library-parameter wrappers; getEntry and createEntry return the new
     * wrapper directly but follow the same flag and naming rules as the other collections.
     */
    public static class AbstractLibrariesType extends MgmtMapBase
        implements IAbstractContainerBean.IAbstractLibrariesType
    {
        public AbstractLibrariesType(IMgmtBase parent, String name, boolean isNew)
            throws MgmtException
        {
            super(parent, name, isNew);
        }

        public com.bradetec.mf.mgmtapi.config.IContainerBean.ILibraryParams getEntry(String key)
            throws MgmtException
        {
            return new ContainerBean.LibraryParams(this, key, false);
        }

        public com.bradetec.mf.mgmtapi.config.IContainerBean.ILibraryParams createEntry()
            throws MgmtException
        {
            // Named "entry" and flagged true; placed under a real key only through addEntry.
            return new ContainerBean.LibraryParams(this, "entry", true);
        }

        public void addEntry(String key, com.bradetec.mf.mgmtapi.config.IContainerBean.ILibraryParams item)
            throws MgmtException
        {
            super.add(key, item);
        }

        public void deleteEntry(String key)
            throws MgmtException
        {
            super.delete(key);
        }

        public IMgmtAttributeMetaData getEntryMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("entry");
        }
    }

    /**
     * Keyed set of deployment-parameter wrappers; each key names one parameter and its wrapper
     * holds the VALUE string.
     */
    public static class AbstractDeploymentParametersSet extends MgmtMapBase
        implements IAbstractContainerBean.IAbstractDeploymentParametersSet
    {
        public AbstractDeploymentParametersSet(IMgmtBase parent, String name, boolean isNew)
            throws MgmtException
        {
            super(parent, name, isNew);
        }

        /**
         * Builds a new DeploymentParameterType wrapper for the key on every call, flagged false.
         */
        public com.bradetec.mf.mgmtapi.config.IContainerBean.IDeploymentParameterType getEntry(String key)
            throws MgmtException
        {
            com.bradetec.mf.mgmtapi.config.IContainerBean.IDeploymentParameterType retValue = null;
            retValue = new ContainerBean.DeploymentParameterType( this, key, false );
            return retValue;
        }

        /**
         * New parameter is named "entry" and flagged true until addEntry stores it under its real
         * key.
         */
        public com.bradetec.mf.mgmtapi.config.IContainerBean.IDeploymentParameterType createEntry()
            throws MgmtException
        {
            com.bradetec.mf.mgmtapi.config.IContainerBean.IDeploymentParameterType retValue = null;
            retValue = new ContainerBean.DeploymentParameterType( this, "entry", true );
            return retValue;
        }

        public void addEntry(String key, com.bradetec.mf.mgmtapi.config.IContainerBean.IDeploymentParameterType item)
            throws MgmtException
        {
            super.add(key, item);
        }

        public void deleteEntry(String key)
            throws MgmtException
        {
            super.delete(key);
        }

        public IMgmtAttributeMetaData getEntryMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("entry");
        }
    }

    /**
     * Sub-bean for one native library entry, holding only its path string.
     */
    public static class AbstractLibraryParams extends MgmtSubBeanBase
        implements IAbstractContainerBean.IAbstractLibraryParams
    {
        public AbstractLibraryParams(IMgmtBase parent, String name, boolean isNew)
            throws MgmtException
        {
            super(parent, name, isNew);
        }

        /**
         * NATIVE_LIBRARY_PATH is returned as stored, with no fallback overload.
         */
        public String getNativeLibraryPath()
            throws MgmtException
        {
            return getStringAttribute("NATIVE_LIBRARY_PATH");
        }

        public void setNativeLibraryPath(String value)
            throws MgmtException
        {
            setStringAttribute("NATIVE_LIBRARY_PATH", value);
        }

        public IMgmtAttributeMetaData getNativeLibraryPathMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("NATIVE_LIBRARY_PATH");
        }
    }

    /**
     * Sub-bean for one deployment parameter; its single attribute is the string under VALUE.
     */
    public static class AbstractDeploymentParameterType extends MgmtSubBeanBase
        implements IAbstractContainerBean.IAbstractDeploymentParameterType
    {
        public AbstractDeploymentParameterType(IMgmtBase parent, String name, boolean isNew)
            throws MgmtException
        {
            super(parent, name, isNew);
        }

        public String getValue()
            throws MgmtException
        {
            // The value is a string; callers needing numbers or flags must convert it themselves.
            return getStringAttribute("VALUE");
        }

        public void setValue(String value)
            throws MgmtException
        {
            setStringAttribute("VALUE", value);
        }

        public IMgmtAttributeMetaData getValueMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("VALUE");
        }
    }

}
