package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IContainerBean;

// this is the auto-generated class responsible for Container
public interface IAbstractContainerBean extends com.bradetec.ma.mgmtapi.config.IMgmtBeanBase
{


	/**
	 * Max Threads
	 * The maximum threads to use on the container's shared thread pool
	 * 
	 * @return int
	 */
	public int getMaxThreads()  throws MgmtException;

	/**
	 * Max Threads
	 * The maximum threads to use on the container's shared thread pool
	 * 
	 * @param maxThreads
	 */
	public void setMaxThreads( int maxThreads )  throws MgmtException;

	/**
	 * Every attribute in this interface has a matching metadata accessor that describes the
	 * attribute rather than its value.
	 */
	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getMaxThreadsMetaData()  throws MgmtException;


	/**
	 * Container JVM Location
	 * The JVM command to be used with commands that launch the container
	 * 
	 * @return String
	 */
	public String getJvmHome()  throws MgmtException;

	/**
	 * Container JVM Location
	 * The JVM command to be used with commands that launch the container
	 * 
	 * @return String
	 * @param nullValue
	 */
	public String getJvmHome( String nullValue )  throws MgmtException;

	/**
	 * Container JVM Location
	 * The JVM command to be used with commands that launch the container
	 * 
	 * @param jvmHome
	 */
	public void setJvmHome( String jvmHome )  throws MgmtException;

	/**
	 * Only some attributes, such as this one, have a getter overload that takes nullValue.
	 * Attributes without one are read with the plain getter alone.
	 */
	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getJvmHomeMetaData()  throws MgmtException;


	/**
	 * The monitoring configuration of the container.
	 * 
	 * @return MonitoringType
	 */
	public IContainerBean.IMonitoringType getMonitoring()  throws MgmtException;

	/**
	 * Monitoring has a getter but no setter or create method, so its settings are changed on the
	 * returned sub-bean.
	 */
	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getMonitoringMetaData()  throws MgmtException;


	/**
	 * The disk cache configuration for a container's Configuration Agent.
	 * 
	 * @return CacheType
	 */
	public IContainerBean.ICacheType getCache()  throws MgmtException;

	/**
	 * The cache, like monitoring, is reached only through its getter and is edited in place.
	 */
	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getCacheMetaData()  throws MgmtException;


	/**
	 * List of container components managed by the container.
	 * 
	 * @return ComponentsType
	 */
	public IContainerBean.IComponentsType getComponents()  throws MgmtException;

	/**
	 * The components map has no setter, so entries are added and removed on the returned map.
	 */
	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getComponentsMetaData()  throws MgmtException;


	/**
	 * Enable command line access for this container.
	 * If true, the container can access environment and system properties and
	 * can be configured in the config archive file through the container components 
	 * command element, and through the -Dkey=value option and -Denv.key=value option.  
	 * If false, these command line options are disabled.
	 * 
	 * @return boolean
	 */
	public boolean getCommandLine()  throws MgmtException;

	/**
	 * Enable command line access for this container.
	 * If true, the container can access environment and system properties and
	 * can be configured in the config archive file through the container components 
	 * command element, and through the -Dkey=value option and -Denv.key=value option.  
	 * If false, these command line options are disabled.
	 * 
	 * @param commandLine
	 */
	public void setCommandLine( boolean commandLine )  throws MgmtException;

	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getCommandLineMetaData()  throws MgmtException;


	/**
	 * The locations to search for the config archive.
	 * A semi-colon delimeted list of search paths to look for the archive.  Each path is a comma delimted 
	 * list of URIs.  When a search path is used in a container lifecycle command, if the config archive could 
	 * not be located, then the next search path will be attempted.  If the config archive was successfully
	 * found at the location specified in a search path, then the remaining search paths will not be searched.  
	 * It should be noted that some versions of linux do not support spaces in a uri.
	 * 
	 * @return String
	 */
	public String getArchiveSearchPath()  throws MgmtException;

	/**
	 * The locations to search for the config archive.
	 * A semi-colon delimeted list of search paths to look for the archive.  Each path is a comma delimted 
	 * list of URIs.  When a search path is used in a container lifecycle command, if the config archive could 
	 * not be located, then the next search path will be attempted.  If the config archive was successfully
	 * found at the location specified in a search path, then the remaining search paths will not be searched.  
	 * It should be noted that some versions of linux do not support spaces in a uri.
	 * 
	 * @param archiveSearchPath
	 */
	public void setArchiveSearchPath( String archiveSearchPath )  throws MgmtException;

	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getArchiveSearchPathMetaData()  throws MgmtException;


	/**
	 * Trace Mask
	 * The container's trace mask.  This value is an unsigned integer and can be specified in hex (0x) or decimal.
	 * 
	 * @return int
	 */
	public int getTraceMask()  throws MgmtException;

	/**
	 * Trace Mask
	 * The container's trace mask.  This value is an unsigned integer and can be specified in hex (0x) or decimal.
	 * 
	 * @return int
	 * @param nullValue
	 */
	public int getTraceMask( int nullValue )  throws MgmtException;

	/**
	 * Trace Mask
	 * The container's trace mask.  This value is an unsigned integer and can be specified in hex (0x) or decimal.
	 * 
	 * @param traceMask
	 */
	public void setTraceMask( int traceMask )  throws MgmtException;

	/**
	 * The trace mask is a signed int, so a value with the top bit set reads back as negative.
	 */
	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getTraceMaskMetaData()  throws MgmtException;


	/**
	 * The file name and optional repository to get the container archive from.
	 * The container can get the archive from an FTP, HTTP, File URL, Zip, GZip, or Local location. 
	 * It should be noted that some versions of linux do not support spaces in a uri.
	 * 
	 * @return String
	 */
	public String getArchiveName()  throws MgmtException;

	/**
	 * The file name and optional repository to get the container archive from.
	 * The container can get the archive from an FTP, HTTP, File URL, Zip, GZip, or Local location. 
	 * It should be noted that some versions of linux do not support spaces in a uri.
	 * 
	 * @param archiveName
	 */
	public void setArchiveName( String archiveName )  throws MgmtException;

	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getArchiveNameMetaData()  throws MgmtException;


	/**
	 * The archive file name or url of the actional sdk if used.
	 * 
	 * @return String
	 */
	public String getActionalSdkArchiveName()  throws MgmtException;

	/**
	 * The archive file name or url of the actional sdk if used.
	 * 
	 * @param actionalSdkArchiveName
	 */
	public void setActionalSdkArchiveName( String actionalSdkArchiveName )  throws MgmtException;

	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getActionalSdkArchiveNameMetaData()  throws MgmtException;


	/**
	 * The archive file name or url of the actional plugmaker if used.
	 * 
	 * @return String
	 */
	public String getActionalPlugmakerArchiveName()  throws MgmtException;

	/**
	 * The archive file name or url of the actional plugmaker if used.
	 * 
	 * @param actionalPlugmakerArchiveName
	 */
	public void setActionalPlugmakerArchiveName( String actionalPlugmakerArchiveName )  throws MgmtException;

	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getActionalPlugmakerArchiveNameMetaData()  throws MgmtException;


	/**
	 * Classpath
	 * The java classpath to use on the container's JVM.
	 * 
	 * @return String
	 */
	public String getClasspath()  throws MgmtException;

	/**
	 * Classpath
	 * The java classpath to use on the container's JVM.
	 * 
	 * @return String
	 * @param nullValue
	 */
	public String getClasspath( String nullValue )  throws MgmtException;

	/**
	 * Classpath
	 * The java classpath to use on the container's JVM.
	 * 
	 * @param classpath
	 */
	public void setClasspath( String classpath )  throws MgmtException;

	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getClasspathMetaData()  throws MgmtException;


	/**
	 * This element defines which metrics will also be collected.
	 * 
	 * @return MetricsCollectionType
	 */
	public IContainerBean.IMetricsCollectionType getMetrics()  throws MgmtException;

	/**
	 * This element defines which metrics will also be collected.
	 * 
	 * @param metrics
	 */
	public void setMetrics( IContainerBean.IMetricsCollectionType metrics )  throws MgmtException;

	/**
	 * Returns a new metrics sub-bean. setMetrics is what places it on this bean.
	 */
	public IContainerBean.IMetricsCollectionType createMetrics()  throws MgmtException;

	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getMetricsMetaData()  throws MgmtException;


	/**
	 * Absolute path to shared native libraries to be loaded on this container
	 * 
	 * @return String
	 */
	public String getContainerNativeLibraryPath()  throws MgmtException;

	/**
	 * Absolute path to shared native libraries to be loaded on this container
	 * 
	 * @return String
	 * @param nullValue
	 */
	public String getContainerNativeLibraryPath( String nullValue )  throws MgmtException;

	/**
	 * Absolute path to shared native libraries to be loaded on this container
	 * 
	 * @param containerNativeLibraryPath
	 */
	public void setContainerNativeLibraryPath( String containerNativeLibraryPath )  throws MgmtException;

	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getContainerNativeLibraryPathMetaData()  throws MgmtException;


	/**
	 * This element defines which system properties will also be collected.
	 * 
	 * @return SystemPropertiesType
	 */
	public IContainerBean.ISystemPropertiesType getSystemProperties()  throws MgmtException;

	/**
	 * This element defines which system properties will also be collected.
	 * 
	 * @param systemProperties
	 */
	public void setSystemProperties( IContainerBean.ISystemPropertiesType systemProperties )  throws MgmtException;

	/**
	 * Returns a new system properties map. setSystemProperties is what places it on this bean.
	 */
	public IContainerBean.ISystemPropertiesType createSystemProperties()  throws MgmtException;

	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getSystemPropertiesMetaData()  throws MgmtException;


	/**
	 * This element defines which enabled metrics will also be collected.
	 * 
	 * @return EnabledMetricsType
	 */
	public IContainerBean.IEnabledMetricsType getEnabledMetrics()  throws MgmtException;

	/**
	 * This element defines which enabled metrics will also be collected.
	 * 
	 * @param enabledMetrics
	 */
	public void setEnabledMetrics( IContainerBean.IEnabledMetricsType enabledMetrics )  throws MgmtException;

	/**
	 * Returns a new enabled-metrics map for use with setEnabledMetrics.
	 */
	public IContainerBean.IEnabledMetricsType createEnabledMetrics()  throws MgmtException;

	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getEnabledMetricsMetaData()  throws MgmtException;


	/**
	 * This element defines which enabled alerts will also be collected.
	 * 
	 * @return EnabledAlertsType
	 */
	public IContainerBean.IEnabledAlertsType getEnabledAlerts()  throws MgmtException;

	/**
	 * This element defines which enabled alerts will also be collected.
	 * 
	 * @param enabledAlerts
	 */
	public void setEnabledAlerts( IContainerBean.IEnabledAlertsType enabledAlerts )  throws MgmtException;

	/**
	 * Returns a new enabled-alerts map for use with setEnabledAlerts.
	 */
	public IContainerBean.IEnabledAlertsType createEnabledAlerts()  throws MgmtException;

	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getEnabledAlertsMetaData()  throws MgmtException;


	/**
	 * The sets of extensions to be enabled.
	 * 
	 * @return ExtensionsType
	 */
	public IContainerBean.IExtensionsType getExtensions()  throws MgmtException;

	/**
	 * The sets of extensions to be enabled.
	 * 
	 * @param extensions
	 */
	public void setExtensions( IContainerBean.IExtensionsType extensions )  throws MgmtException;

	/**
	 * Returns a new extensions map for use with setExtensions.
	 */
	public IContainerBean.IExtensionsType createExtensions()  throws MgmtException;

	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getExtensionsMetaData()  throws MgmtException;


	/**
	 * The domain name has no descriptive text here, but it is settable like the other string
	 * attributes.
	 */
	public String getDomainName()  throws MgmtException;

	public void setDomainName( String domainName )  throws MgmtException;

	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getDomainNameMetaData()  throws MgmtException;


	/**
	 * LogFile Size (Kb)
	 * The max size in kilobytes logs may grow to on disk for this container.  A logfileSizeThreshold of 0 implies no size threshold.
	 * 
	 * @return long
	 */
	public long getLogFileSizeThreshold()  throws MgmtException;

	/**
	 * LogFile Size (Kb)
	 * The max size in kilobytes logs may grow to on disk for this container.  A logfileSizeThreshold of 0 implies no size threshold.
	 * 
	 * @param logFileSizeThreshold
	 */
	public void setLogFileSizeThreshold( long logFileSizeThreshold )  throws MgmtException;

	/**
	 * Both log sizes are in kilobytes, and 0 disables the limit.
	 */
	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getLogFileSizeThresholdMetaData()  throws MgmtException;


	/**
	 * LogFile Rollover Size (Kb)
	 * The max size in kilobytes a single log file may grow to before being rolled over to a new log file.  A logFileRolloverSizeThreshold of 0 implies no size threshold.
	 * 
	 * @return long
	 */
	public long getLogFileRolloverSizeThreshold()  throws MgmtException;

	/**
	 * LogFile Rollover Size (Kb)
	 * The max size in kilobytes a single log file may grow to before being rolled over to a new log file.  A logFileRolloverSizeThreshold of 0 implies no size threshold.
	 * 
	 * @param logFileRolloverSizeThreshold
	 */
	public void setLogFileRolloverSizeThreshold( long logFileRolloverSizeThreshold )  throws MgmtException;

	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getLogFileRolloverSizeThresholdMetaData()  throws MgmtException;


	/**
	 * LogFile
	 * The filename this container will sink log messages to.  This file resides within the container's sandbox.
	 * 
	 * @return String
	 */
	public String getLogFile()  throws MgmtException;

	/**
	 * LogFile
	 * The filename this container will sink log messages to.  This file resides within the container's sandbox.
	 * 
	 * @return String
	 * @param nullValue
	 */
	public String getLogFile( String nullValue )  throws MgmtException;

	/**
	 * LogFile
	 * The filename this container will sink log messages to.  This file resides within the container's sandbox.
	 * 
	 * @param logFile
	 */
	public void setLogFile( String logFile )  throws MgmtException;

	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getLogFileMetaData()  throws MgmtException;


	/**
	 * LogToConsole
	 * Controls if log messages are sent to console when the container is run and/or executed as a console process.
	 * 
	 * @return boolean
	 */
	public boolean getLogToConsole()  throws MgmtException;

	/**
	 * LogToConsole
	 * Controls if log messages are sent to console when the container is run and/or executed as a console process.
	 * 
	 * @param logToConsole
	 */
	public void setLogToConsole( boolean logToConsole )  throws MgmtException;

	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getLogToConsoleMetaData()  throws MgmtException;


	/**
	 * JVM Arguments
	 * The jvm arguments to use on the container.
	 * 
	 * @return String
	 */
	public String getJvmArguments()  throws MgmtException;

	/**
	 * JVM Arguments
	 * The jvm arguments to use on the container.
	 * 
	 * @return String
	 * @param nullValue
	 */
	public String getJvmArguments( String nullValue )  throws MgmtException;

	/**
	 * JVM Arguments
	 * The jvm arguments to use on the container.
	 * 
	 * @param args
	 */
	public void setJvmArguments( String args )  throws MgmtException;

	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getJvmArgumentsMetaData()  throws MgmtException;


	/**
	 * The text maximum file path pointing to the files containing the management API audit configuration.
	 * 
	 * @return String
	 */
	public String getManagementAuditConfig()  throws MgmtException;

	/**
	 * The text maximum file path pointing to the files containing the management API audit configuration.
	 * 
	 * @return String
	 * @param nullValue
	 */
	public String getManagementAuditConfig( String nullValue )  throws MgmtException;

	/**
	 * The text maximum file path pointing to the files containing the management API audit configuration.
	 * 
	 * @param managementAuditConfig
	 */
	public void setManagementAuditConfig( String managementAuditConfig )  throws MgmtException;

	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getManagementAuditConfigMetaData()  throws MgmtException;


	/**
	 * Ping Interval.
	 * Ping request will be sent to directory service every this many times of heartbeat interval.
	 * 
	 * @return int
	 */
	public int getDirectoryServicePingInterval()  throws MgmtException;

	/**
	 * Ping Interval.
	 * Ping request will be sent to directory service every this many times of heartbeat interval.
	 * 
	 * @param directoryServicePingInterval
	 */
	public void setDirectoryServicePingInterval( int directoryServicePingInterval )  throws MgmtException;

	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getDirectoryServicePingIntervalMetaData()  throws MgmtException;


	/**
	 * The connection settings used to reach the central server.
	 * 
	 * @return CentralConnectionType
	 */
	public IContainerBean.ICentralConnectionType getCentralConnection()  throws MgmtException;

	/**
	 * The connection settings used to reach the central server.
	 * 
	 * @param centralConnection
	 */
	public void setCentralConnection( IContainerBean.ICentralConnectionType centralConnection )  throws MgmtException;

	/**
	 * Returns a new central connection sub-bean for use with setCentralConnection.
	 */
	public IContainerBean.ICentralConnectionType createCentralConnection()  throws MgmtException;

	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getCentralConnectionMetaData()  throws MgmtException;


	/**
	 * The fault tolerance settings of the container.
	 * 
	 * @return FaultToleranceType
	 */
	public IContainerBean.IFaultToleranceType getFaultToleranceParameters()  throws MgmtException;

	/**
	 * The fault tolerance settings of the container.
	 * 
	 * @param faultToleranceParameters
	 */
	public void setFaultToleranceParameters( IContainerBean.IFaultToleranceType faultToleranceParameters )  throws MgmtException;

	/**
	 * Returns a new fault tolerance sub-bean for use with setFaultToleranceParameters.
	 */
	public IContainerBean.IFaultToleranceType createFaultToleranceParameters()  throws MgmtException;

	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getFaultToleranceParametersMetaData()  throws MgmtException;


	/**
	 * Min Threads
	 * The minimum threads to use on the container's shared thread pool
	 * 
	 * @return int
	 */
	public int getMinThreads()  throws MgmtException;

	/**
	 * Min Threads
	 * The minimum threads to use on the container's shared thread pool
	 * 
	 * @param minThreads
	 */
	public void setMinThreads( int minThreads )  throws MgmtException;

	/**
	 * Min and max threads are set separately, and nothing in these signatures makes min stay at or
	 * below max.
	 */
	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getMinThreadsMetaData()  throws MgmtException;


	/**
	 * Out Connection
	 * This element is available only for dynamic connections. Indicates how this container connects to or is connected from. 
	 * 
	 * @return ConnectionType
	 */
	public IContainerBean.IConnectionType getConnection()  throws MgmtException;

	/**
	 * The connection has no setter or create method, so it is edited on the returned sub-bean.
	 */
	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getConnectionMetaData()  throws MgmtException;


	/**
	 * LogToFile
	 * Controls if log messages are sent to the log file when the container is run and/or executed as a console process.
	 * 
	 * @return boolean
	 */
	public boolean getLogToFile()  throws MgmtException;

	/**
	 * LogToFile
	 * Controls if log messages are sent to the log file when the container is run and/or executed as a console process.
	 * 
	 * @param logToFile
	 */
	public void setLogToFile( boolean logToFile )  throws MgmtException;

	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getLogToFileMetaData()  throws MgmtException;


	/**
	 * Any valid subclass.
	 * 
	 * @return String
	 */
	public String getClassname()  throws MgmtException;

	/**
	 * The class name has a getter but no setter, so it is read-only through this interface.
	 */
	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getClassnameMetaData()  throws MgmtException;


	/**
	 * The name of the container.
	 * 
	 * @return String
	 */
	public String getContainerName()  throws MgmtException;

	/**
	 * The name of the container.
	 * 
	 * @param containerName
	 */
	public void setContainerName( String containerName )  throws MgmtException;

	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getContainerNameMetaData()  throws MgmtException;


	/**
	 * Centralized logging has no descriptive text here, and its getter has no fallback overload.
	 */
	public boolean getEnableCentralizedLogging()  throws MgmtException;

	public void setEnableCentralizedLogging( boolean enableCentralizedLogging )  throws MgmtException;

	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getEnableCentralizedLoggingMetaData()  throws MgmtException;


	/**
	 * should the ActionalLogInterceptor be started
	 * 
	 * @return boolean
	 */
	public boolean getActionalLogInterceptor()  throws MgmtException;

	/**
	 * should the ActionalLogInterceptor be started
	 * 
	 * @return boolean
	 * @param nullValue
	 */
	public boolean getActionalLogInterceptor( boolean nullValue )  throws MgmtException;

	/**
	 * should the ActionalLogInterceptor be started
	 * 
	 * @param actionalLogInterceptor
	 */
	public void setActionalLogInterceptor( boolean actionalLogInterceptor )  throws MgmtException;

	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getActionalLogInterceptorMetaData()  throws MgmtException;


	/**
	 * If set to true, this container will act as an embedded directory service. It should be true for embedded containers except when multiple embedded contianers launch in one VM(in which case for each VM at most one container can have this attribute sets to true). If set to true, this container will 'own' the VM and in shutdown will terminate the VM, and therefore it should be used with extra care.
	 * 
	 * @return boolean
	 */
	public boolean getHostsDirectoryService()  throws MgmtException;

	/**
	 * If set to true, this container will act as an embedded directory service. It should be true for embedded containers except when multiple embedded contianers launch in one VM(in which case for each VM at most one container can have this attribute sets to true). If set to true, this container will 'own' the VM and in shutdown will terminate the VM, and therefore it should be used with extra care.
	 * 
	 * @param hostsDirectoryService
	 */
	public void setHostsDirectoryService( boolean hostsDirectoryService )  throws MgmtException;

	/**
	 * Only one container per VM should have this set, because a container that hosts the directory
	 * service ends the VM when it shuts down.
	 */
	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getHostsDirectoryServiceMetaData()  throws MgmtException;


	/**
	 * Notification dispatch queue size
	 * The container's notification dispatch queue size.
	 * 
	 * @return int
	 */
	public int getNotificationDispatchQueueSize()  throws MgmtException;

	/**
	 * Notification dispatch queue size
	 * The container's notification dispatch queue size.
	 * 
	 * @param notificationDispatchQueueSize
	 */
	public void setNotificationDispatchQueueSize( int notificationDispatchQueueSize )  throws MgmtException;

	public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getNotificationDispatchQueueSizeMetaData()  throws MgmtException;


	/**
	 * Settings for monitoring status requests. Both values are whole seconds; nothing in these
	 * signatures limits their range.
	 */
	public interface IAbstractMonitoringType extends com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase
	{


		/**
		 * Receive Status Attempt Timeout
		 * The number of seconds within which a container must respond to a receive status call.
		 * A container must respond to a receive status request before this timeout in order to be included in a create status 
		 * collection.  
		 * 
		 * @return int
		 */
		public int getStatusPollTimeout()  throws MgmtException;

		/**
		 * Receive Status Attempt Timeout
		 * The number of seconds within which a container must respond to a receive status call.
		 * A container must respond to a receive status request before this timeout in order to be included in a create status 
		 * collection.  
		 * 
		 * @param statusPollTimeout
		 */
		public void setStatusPollTimeout( int statusPollTimeout )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getStatusPollTimeoutMetaData()  throws MgmtException;


		/**
		 * Poll Interval For Container Status (sec)
		 * The number of seconds a Container will wait between polls to check if any statuses are waiting to be retrieved.  
		 * 
		 * If this is set too low the Management Agent will spend all of its time checking if a status is available to be 
		 * returned. 
		 * 
		 * Conversely, setting this too high will slow the reporting.
		 * 
		 * @return int
		 */
		public int getStatusPollInterval()  throws MgmtException;

		/**
		 * Poll Interval For Container Status (sec)
		 * The number of seconds a Container will wait between polls to check if any statuses are waiting to be retrieved.  
		 * 
		 * If this is set too low the Management Agent will spend all of its time checking if a status is available to be 
		 * returned. 
		 * 
		 * Conversely, setting this too high will slow the reporting.
		 * 
		 * @param statusPollInterval
		 */
		public void setStatusPollInterval( int statusPollInterval )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getStatusPollIntervalMetaData()  throws MgmtException;

	}



	/**
	 * Settings for the Configuration Agent's on-disk cache. A password change here does not carry
	 * over to blobs already written to disk; remove the cache subdirectories when the password
	 * changes or is cleared.
	 */
	public interface IAbstractCacheType extends com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase
	{


		/**
		 * Password To Decrypt Cached Blobs
		 * The password used to decrypt cached blobs.
		 *   
		 * Blob data is encrypted by the Configuration Agent prior to storing to disk 
		 * and decrypted when they are read back from disk.  During encryption the Configuration Agent 
		 * uses a generated password.  During decryption, the Configuration Agent uses a static value 
		 * unless this element is set.  Setting this element to non-empty, instructs the Configuration Agent 
		 * to use it as the decryption password.
		 * 
		 * WARNING:  if this value is set and then later changed or nulled out then the cache subdirectories 
		 * should also be removed because this password value is used when reading blobs from disk. 
		 * 
		 * @return String
		 */
		public String getPassword()  throws MgmtException;

		/**
		 * Password To Decrypt Cached Blobs
		 * The password used to decrypt cached blobs.
		 *   
		 * Blob data is encrypted by the Configuration Agent prior to storing to disk 
		 * and decrypted when they are read back from disk.  During encryption the Configuration Agent 
		 * uses a generated password.  During decryption, the Configuration Agent uses a static value 
		 * unless this element is set.  Setting this element to non-empty, instructs the Configuration Agent 
		 * to use it as the decryption password.
		 * 
		 * WARNING:  if this value is set and then later changed or nulled out then the cache subdirectories 
		 * should also be removed because this password value is used when reading blobs from disk. 
		 * 
		 * @return String
		 * @param nullValue
		 */
		public String getPassword( String nullValue )  throws MgmtException;

		/**
		 * Password To Decrypt Cached Blobs
		 * The password used to decrypt cached blobs.
		 *   
		 * Blob data is encrypted by the Configuration Agent prior to storing to disk 
		 * and decrypted when they are read back from disk.  During encryption the Configuration Agent 
		 * uses a generated password.  During decryption, the Configuration Agent uses a static value 
		 * unless this element is set.  Setting this element to non-empty, instructs the Configuration Agent 
		 * to use it as the decryption password.
		 * 
		 * WARNING:  if this value is set and then later changed or nulled out then the cache subdirectories 
		 * should also be removed because this password value is used when reading blobs from disk. 
		 * 
		 * @param password
		 */
		public void setPassword( String password )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getPasswordMetaData()  throws MgmtException;


		/**
		 * Cache Directory
		 * The location of the on-disk cache used by the container's Configuration Agent.
		 * 
		 * @return String
		 */
		public String getCacheDirectory()  throws MgmtException;

		/**
		 * Cache Directory
		 * The location of the on-disk cache used by the container's Configuration Agent.
		 * 
		 * @param cacheDirectory
		 */
		public void setCacheDirectory( String cacheDirectory )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getCacheDirectoryMetaData()  throws MgmtException;


		/**
		 * Size of Persistent Blob Cache
		 * The maximum size of the Persistent Blob Cache used by the container's Configuration Agent.
		 * 
		 * @return long
		 */
		public long getPersistentBlobCacheSize()  throws MgmtException;

		/**
		 * Size of Persistent Blob Cache
		 * The maximum size of the Persistent Blob Cache used by the container's Configuration Agent.
		 * 
		 * @return long
		 * @param nullValue
		 */
		public long getPersistentBlobCacheSize( long nullValue )  throws MgmtException;

		/**
		 * Size of Persistent Blob Cache
		 * The maximum size of the Persistent Blob Cache used by the container's Configuration Agent.
		 * 
		 * @param persistentBlobCacheSize
		 */
		public void setPersistentBlobCacheSize( long persistentBlobCacheSize )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getPersistentBlobCacheSizeMetaData()  throws MgmtException;


		/**
		 * Maximum Size of Cache Data Memory
		 * The maximum size of the Cache Data Memory used by the container's Configuration Agent.
		 * 
		 * @return int
		 */
		public int getMaximumDataMemory()  throws MgmtException;

		/**
		 * Maximum Size of Cache Data Memory
		 * The maximum size of the Cache Data Memory used by the container's Configuration Agent.
		 * 
		 * @param maximumDataMemory
		 */
		public void setMaximumDataMemory( int maximumDataMemory )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getMaximumDataMemoryMetaData()  throws MgmtException;

	}



	/**
	 * Map of component entries keyed by name. Entries are reached and replaced through the key,
	 * and an entry from createEntry is not in the map until addEntry stores it.
	 */
	public interface IAbstractComponentsType extends com.bradetec.ma.mgmtapi.config.IMgmtMapBase
	{


		/**
		 * Get the startupParams for the entry with the given key.
		 */
		public IContainerBean.IStartupParams getEntry( String key )  throws MgmtException;


		/**
		 * return new startupParams for assignment to map, 
		 * but does not add it to the map.
		 */
		public IContainerBean.IStartupParams createEntry()  throws MgmtException;



		/**
		 * Add entry with key startupParams.
		 */
		public void addEntry( String key, IContainerBean.IStartupParams startupParams )  throws MgmtException;


		/**
		 * Delete entry with key.
		 */
		public void deleteEntry( String key )  throws MgmtException;
		/**
		 * Metadata for the map's entries as a whole, not for any single key.
		 */
		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getEntryMetaData()  throws MgmtException;

	}



	/**
	 * Metric collection settings. For both intervals, -1 defers to container.properties, and a
	 * refresh interval of 0 refreshes before every read.
	 */
	public interface IAbstractMetricsCollectionType extends com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase
	{


		/**
		 * Refresh Interval. When containers send status, the refresh interval indicates 
		 * the number of seconds after which the value of the metric should be refreshed. 
		 * The refresh interval only applies to a container's status when the metric is 
		 * sampled on ReceiveStatusRequestMessage. If the metric is sampled 
		 * periodically as specified by CollectionInterval, then the refresh interval does not 
		 * apply, since the value is refreshed from the last retrieval at most 
		 * CollectionInterval value ago. A refresh interval of -1 indicates that a refresh 
		 * interval value for all container metrics is specified in the 
		 * container.refresh.interval property in the 'container.properties' file located 
		 * in the container's sandbox.  
		 * A refresh interval of 0 indicates that the metric should be refreshed before 
		 * every retrieval. Note that the refresh interval value is effective only for 
		 * Integer-valued metrics.
		 * 
		 * @return int
		 */
		public int getRefreshInterval()  throws MgmtException;

		/**
		 * Refresh Interval. When containers send status, the refresh interval indicates 
		 * the number of seconds after which the value of the metric should be refreshed. 
		 * The refresh interval only applies to a container's status when the metric is 
		 * sampled on ReceiveStatusRequestMessage. If the metric is sampled 
		 * periodically as specified by CollectionInterval, then the refresh interval does not 
		 * apply, since the value is refreshed from the last retrieval at most 
		 * CollectionInterval value ago. A refresh interval of -1 indicates that a refresh 
		 * interval value for all container metrics is specified in the 
		 * container.refresh.interval property in the 'container.properties' file located 
		 * in the container's sandbox.  
		 * A refresh interval of 0 indicates that the metric should be refreshed before 
		 * every retrieval. Note that the refresh interval value is effective only for 
		 * Integer-valued metrics.
		 * 
		 * @param refreshInterval
		 */
		public void setRefreshInterval( int refreshInterval )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getRefreshIntervalMetaData()  throws MgmtException;


		/**
		 * No per-value overload exists here, so this flag always reads as a plain boolean.
		 */
		public boolean getRepeatAlertNotifications()  throws MgmtException;

		public void setRepeatAlertNotifications( boolean repeatAlertNotifications )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getRepeatAlertNotificationsMetaData()  throws MgmtException;


		/**
		 * Collection Interval. When containers store sorted periodic metric values, the 
		 * collection interval indicates the number of seconds between the successive 
		 * retrievals of the values. When a collection interval is specified for a metric, 
		 * the container performs periodic computations of metrics (regardless of 
		 * whether the collected metrics is used for reporting or not) and stores such 
		 * periodically retrieved values, along with timestamps. Retrieval of these 
		 * metrics is based on the specified refresh interval for each numerical metric.
		 * When collection interval is not specified, the container offers, if reporting 
		 * is enabled for the metric, the most recently computed value of the metric to 
		 * the manufacturing facility. Setting the collection interval value to -1 
		 * indicates that all containers will follow the collection interval related to 
		 * the value of the container.periodic.computation property, located in the 
		 * effective 'container.properties' file.
		 * 
		 * @return int
		 */
		public int getCollectionInterval()  throws MgmtException;

		/**
		 * Collection Interval. When containers store sorted periodic metric values, the 
		 * collection interval indicates the number of seconds between the successive 
		 * retrievals of the values. When a collection interval is specified for a metric, 
		 * the container performs periodic computations of metrics (regardless of 
		 * whether the collected metrics is used for reporting or not) and stores such 
		 * periodically retrieved values, along with timestamps. Retrieval of these 
		 * metrics is based on the specified refresh interval for each numerical metric.
		 * When collection interval is not specified, the container offers, if reporting 
		 * is enabled for the metric, the most recently computed value of the metric to 
		 * the manufacturing facility. Setting the collection interval value to -1 
		 * indicates that all containers will follow the collection interval related to 
		 * the value of the container.periodic.computation property, located in the 
		 * effective 'container.properties' file.
		 * 
		 * @param collectionInterval
		 */
		public void setCollectionInterval( int collectionInterval )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getCollectionIntervalMetaData()  throws MgmtException;

	}



	/**
	 * Settings for reaching the central server. This type has both getSocketConnectTimeout and
	 * getConnectTimeout, each stored separately with its own metadata.
	 */
	public interface IAbstractCentralConnectionType extends com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase
	{


		/**
		 * Connect Timeout(ms)
		 * The number of milliseconds this container should wait before aborting a connection attempt.
		 * 
		 * @return int
		 */
		public int getSocketConnectTimeout()  throws MgmtException;

		/**
		 * Connect Timeout(ms)
		 * The number of milliseconds this container should wait before aborting a connection attempt.
		 * 
		 * @param socketConnectTimeout
		 */
		public void setSocketConnectTimeout( int socketConnectTimeout )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getSocketConnectTimeoutMetaData()  throws MgmtException;


		/**
		 * Enable Load Balancing
		 * If set to true, when this container fails to connect to a directory server, it will continue to contact different 	
		 * directory server in the connectionURL list until it successfully connects.  If set to false, it will continue to 
		 * try to connect to the same directory server in the list.  
		 * 
		 * @return boolean
		 */
		public boolean getLoadBalancing()  throws MgmtException;

		/**
		 * Enable Load Balancing
		 * If set to true, when this container fails to connect to a directory server, it will continue to contact different 	
		 * directory server in the connectionURL list until it successfully connects.  If set to false, it will continue to 
		 * try to connect to the same directory server in the list.  
		 * 
		 * @param loadBalancing
		 */
		public void setLoadBalancing( boolean loadBalancing )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getLoadBalancingMetaData()  throws MgmtException;


		/**
		 * Request Timeout(ms)
		 * The number of milliseconds this container should wait for a response from the central server after sending a request.
		 * 
		 * @return int
		 */
		public int getRequestTimeout()  throws MgmtException;

		/**
		 * Request Timeout(ms)
		 * The number of milliseconds this container should wait for a response from the central server after sending a request.
		 * 
		 * @param requestTimeout
		 */
		public void setRequestTimeout( int requestTimeout )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getRequestTimeoutMetaData()  throws MgmtException;


		/**
		 * Central Server URLs
		 * The URL which the container should use to connect to the central server.
		 * 
		 * @return String
		 */
		public String getConnectionURLs()  throws MgmtException;

		/**
		 * Central Server URLs
		 * The URL which the container should use to connect to the central server.
		 * 
		 * @param connectionURLs
		 */
		public void setConnectionURLs( String connectionURLs )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getConnectionURLsMetaData()  throws MgmtException;


		/**
		 * Password
		 * The password the container should use to login in to the Central server.

		 * 
		 * @return String
		 */
		public String getDefaultPassword()  throws MgmtException;

		/**
		 * Password
		 * The password the container should use to login in to the Central server.

		 * 
		 * @return String
		 * @param nullValue
		 */
		public String getDefaultPassword( String nullValue )  throws MgmtException;

		/**
		 * Password
		 * The password the container should use to login in to the Central server.

		 * 
		 * @param defaultPassword
		 */
		public void setDefaultPassword( String defaultPassword )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getDefaultPasswordMetaData()  throws MgmtException;


		/**
		 * User Name
		 * Overrides the user name to use when authenticating the container with the Central Server. This 	
		 * value is used for Basic authentication and to match against the connected Container entry in the Central Server registry. 
		 * The default value is 'container_Name@domainName'. This will have to be changed in the case of fault tolerance or 
		 * if two containers with the same name on different machines connect to the central server.
		 * 
		 * @return String
		 */
		public String getDefaultUser()  throws MgmtException;

		/**
		 * User Name
		 * Overrides the user name to use when authenticating the container with the Central Server. This 	
		 * value is used for Basic authentication and to match against the connected Container entry in the Central Server registry. 
		 * The default value is 'container_Name@domainName'. This will have to be changed in the case of fault tolerance or 
		 * if two containers with the same name on different machines connect to the central server.
		 * 
		 * @return String
		 * @param nullValue
		 */
		public String getDefaultUser( String nullValue )  throws MgmtException;

		/**
		 * User Name
		 * Overrides the user name to use when authenticating the container with the Central Server. This 	
		 * value is used for Basic authentication and to match against the connected Container entry in the Central Server registry. 
		 * The default value is 'container_Name@domainName'. This will have to be changed in the case of fault tolerance or 
		 * if two containers with the same name on different machines connect to the central server.
		 * 
		 * @param defaultUser
		 */
		public void setDefaultUser( String defaultUser )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getDefaultUserMetaData()  throws MgmtException;


		/**
		 * Connect Timeout(ms)
		 * The number of milliseconds this container should wait before aborting a connection attempt.
		 * 
		 * @return int
		 */
		public int getConnectTimeout()  throws MgmtException;

		/**
		 * Connect Timeout(ms)
		 * The number of milliseconds this container should wait before aborting a connection attempt.
		 * 
		 * @param connectTimeout
		 */
		public void setConnectTimeout( int connectTimeout )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getConnectTimeoutMetaData()  throws MgmtException;

	}



	/**
	 * Extends the central connection settings, so every central connection attribute is also
	 * present here, and only the endpoint is added.
	 */
	public interface IAbstractConnectionType extends IAbstractCentralConnectionType
	{


		/**
		 * Endpoint
		 * The endpoint this container connects to or is connected from.
		 * 
		 * @return String
		 */
		public String getManagementNode()  throws MgmtException;

		/**
		 * Endpoint
		 * The endpoint this container connects to or is connected from.
		 * 
		 * @return String
		 * @param nullValue
		 */
		public String getManagementNode( String nullValue )  throws MgmtException;

		/**
		 * Endpoint
		 * The endpoint this container connects to or is connected from.
		 * 
		 * @param endpoint
		 */
		public void setManagementNode( String endpoint )  throws MgmtException;

		/**
		 * Describes the endpoint attribute. The setter's parameter is named endpoint, but it
		 * writes the same value that getManagementNode reads.
		 */
		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getManagementNodeMetaData()  throws MgmtException;

	}



	/**
	 * Fault tolerance settings. The peer is held as a bean reference rather than a name, so
	 * setting it links two configuration beans.
	 */
	public interface IAbstractFaultToleranceType extends com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase
	{


		/**
		 * Fault Tolerance Peer 
		 * Reference to the peer container to be used in Fault Tolerant mode
		 * 
		 * @return IMgmtBeanBase
		 */
		public com.bradetec.ma.mgmtapi.config.IMgmtBeanBase getFaultTolerancePeerRef()  throws MgmtException;

		/**
		 * Fault Tolerance Peer 
		 * Reference to the peer container to be used in Fault Tolerant mode
		 * 
		 * @return IMgmtBeanBase
		 * @param nullValue
		 */
		public com.bradetec.ma.mgmtapi.config.IMgmtBeanBase getFaultTolerancePeerRef( com.bradetec.ma.mgmtapi.config.IMgmtBeanBase nullValue )  throws MgmtException;

		/**
		 * Fault Tolerance Peer 
		 * Reference to the peer container to be used in Fault Tolerant mode
		 * 
		 * @param faultTolerancePeerRef
		 */
		public void setFaultTolerancePeerRef( com.bradetec.ma.mgmtapi.config.IMgmtBeanBase faultTolerancePeerRef )  throws MgmtException;

		/**
		 * The peer reference can be absent, which is why getFaultTolerancePeerRef has an overload
		 * that takes a fallback.
		 */
		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getFaultTolerancePeerRefMetaData()  throws MgmtException;


		/**
		 * Fault Detection Timeout
		 * The timeout value in seconds used in detecting a failure of the peer managed node
		 * 
		 * @return int
		 */
		public int getFaultDetectionTimeout()  throws MgmtException;

		/**
		 * Fault Detection Timeout
		 * The timeout value in seconds used in detecting a failure of the peer managed node
		 * 
		 * @param faultDetectionTimeout
		 */
		public void setFaultDetectionTimeout( int faultDetectionTimeout )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getFaultDetectionTimeoutMetaData()  throws MgmtException;


		/**
		 * Fault Tolerance Role
		 * Active specifies the container as the active peer while Standby specifies the container as the standby peer
		 * 
		 * @return String
		 */
		public String getFaultToleranceRole()  throws MgmtException;

		/**
		 * Fault Tolerance Role
		 * Active specifies the container as the active peer while Standby specifies the container as the standby peer
		 * 
		 * @param faultToleranceRole
		 */
		public void setFaultToleranceRole( String faultToleranceRole )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getFaultToleranceRoleMetaData()  throws MgmtException;


		/**
		 * Start Active
		 * Flag indicating whether the container will initially be in the active state. 
		 * If set to true, the container resource should remain active until a fault tolerance failover occurs
		 * (or currently in an active state and the user wanted to perform a manual switch operation).
		 * 
		 * @return boolean
		 */
		public boolean getStartActive()  throws MgmtException;

		/**
		 * Start Active
		 * Flag indicating whether the container will initially be in the active state. 
		 * If set to true, the container resource should remain active until a fault tolerance failover occurs
		 * (or currently in an active state and the user wanted to perform a manual switch operation).
		 * 
		 * @param startActive
		 */
		public void setStartActive( boolean startActive )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getStartActiveMetaData()  throws MgmtException;


		/**
		 * The interval value in seconds used in detecting a failure of the peer managed node
		 * 
		 * @return int
		 */
		public int getFaultDetectionInterval()  throws MgmtException;

		/**
		 * The interval value in seconds used in detecting a failure of the peer managed node
		 * 
		 * @param faultDetectionInterval
		 */
		public void setFaultDetectionInterval( int faultDetectionInterval )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getFaultDetectionIntervalMetaData()  throws MgmtException;


		/**
		 * Failure Detection Connect Timeout (ms)
		 * The number of milliseconds this container should wait before aborting a connection attempt to the local directory server for failure detection.
		 * 
		 * @return int
		 */
		public int getFailureDetectionSocketConnectTimeout()  throws MgmtException;

		/**
		 * Failure Detection Connect Timeout (ms)
		 * The number of milliseconds this container should wait before aborting a connection attempt to the local directory server for failure detection.
		 * 
		 * @return int
		 * @param nullValue
		 */
		public int getFailureDetectionSocketConnectTimeout( int nullValue )  throws MgmtException;

		/**
		 * Failure Detection Connect Timeout (ms)
		 * The number of milliseconds this container should wait before aborting a connection attempt to the local directory server for failure detection.
		 * 
		 * @param connectTimeout
		 */
		public void setFailureDetectionSocketConnectTimeout( int connectTimeout )  throws MgmtException;

		/**
		 * Two similarly named timeouts follow: this one covers connecting to the local directory
		 * server, and getFailureDetectionConnectTimeout covers waiting for a reply.
		 */
		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getFailureDetectionSocketConnectTimeoutMetaData()  throws MgmtException;


		/**
		 * Failure Detection Username
		 * The name of the user to login to the local directory server for failure detection.
		 * 
		 * @return String
		 */
		public String getFailureDetectionDefaultUser()  throws MgmtException;

		/**
		 * Failure Detection Username
		 * The name of the user to login to the local directory server for failure detection.
		 * 
		 * @return String
		 * @param nullValue
		 */
		public String getFailureDetectionDefaultUser( String nullValue )  throws MgmtException;

		/**
		 * Failure Detection Username
		 * The name of the user to login to the local directory server for failure detection.
		 * 
		 * @param user
		 */
		public void setFailureDetectionDefaultUser( String user )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getFailureDetectionDefaultUserMetaData()  throws MgmtException;


		/**
		 * Failure Detection Connection URLs
		 * The URL to use when logging in to the local directory server for failure detection.
		 * 
		 * @return String
		 */
		public String getFailureDetectionConnectionurls()  throws MgmtException;

		/**
		 * Failure Detection Connection URLs
		 * The URL to use when logging in to the local directory server for failure detection.
		 * 
		 * @return String
		 * @param nullValue
		 */
		public String getFailureDetectionConnectionurls( String nullValue )  throws MgmtException;

		/**
		 * Failure Detection Connection URLs
		 * The URL to use when logging in to the local directory server for failure detection.
		 * 
		 * @param connectionURLs
		 */
		public void setFailureDetectionConnectionurls( String connectionURLs )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getFailureDetectionConnectionurlsMetaData()  throws MgmtException;


		/**
		 * Failure Detection Connect Timeout (ms)
		 * The number of milliseconds this container should wait for the local directory server for failure detection to respond to a message sent.
		 * 
		 * @return int
		 */
		public int getFailureDetectionConnectTimeout()  throws MgmtException;

		/**
		 * Failure Detection Connect Timeout (ms)
		 * The number of milliseconds this container should wait for the local directory server for failure detection to respond to a message sent.
		 * 
		 * @return int
		 * @param nullValue
		 */
		public int getFailureDetectionConnectTimeout( int nullValue )  throws MgmtException;

		/**
		 * Failure Detection Connect Timeout (ms)
		 * The number of milliseconds this container should wait for the local directory server for failure detection to respond to a message sent.
		 * 
		 * @param connectTimeout
		 */
		public void setFailureDetectionConnectTimeout( int connectTimeout )  throws MgmtException;

		/**
		 * This is the reply-wait timeout, despite the "Connect" in its name.
		 */
		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getFailureDetectionConnectTimeoutMetaData()  throws MgmtException;


		/**
		 * Failure Detection Password
		 * The password to use when logging in to the local directory server for failure detection.
		 * 
		 * @return String
		 */
		public String getFailureDetectionDefaultPassword()  throws MgmtException;

		/**
		 * Failure Detection Password
		 * The password to use when logging in to the local directory server for failure detection.
		 * 
		 * @return String
		 * @param nullValue
		 */
		public String getFailureDetectionDefaultPassword( String nullValue )  throws MgmtException;

		/**
		 * Failure Detection Password
		 * The password to use when logging in to the local directory server for failure detection.
		 * 
		 * @param defaultPassword
		 */
		public void setFailureDetectionDefaultPassword( String defaultPassword )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getFailureDetectionDefaultPasswordMetaData()  throws MgmtException;

	}



	/**
	 * Per-component startup settings stored as a value in the components map. Its trace mask is an
	 * int, the same as the container-level one.
	 */
	public interface IAbstractStartupParams extends com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase
	{


		/**
		 * Libraries to be loaded on this container
		 * 
		 * @return LibrariesType
		 */
		public IContainerBean.ILibrariesType getNativeLibraries()  throws MgmtException;

		/**
		 * Libraries to be loaded on this container
		 * 
		 * @param nativeLibraries
		 */
		public void setNativeLibraries( IContainerBean.ILibrariesType nativeLibraries )  throws MgmtException;

		/**
		 * Returns a new libraries sub-bean. It takes effect once it is passed to
		 * setNativeLibraries.
		 */
		public IContainerBean.ILibrariesType createNativeLibraries()  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getNativeLibrariesMetaData()  throws MgmtException;


		/**
		 * Auto Start
		 * Flag indicating whether the component should be automatically started.
		 * If set to true, the component is started when it is deployed to the container
		 * or when the container is started.
		 * 
		 * @return boolean
		 */
		public boolean getAutoStart()  throws MgmtException;

		/**
		 * Auto Start
		 * Flag indicating whether the component should be automatically started.
		 * If set to true, the component is started when it is deployed to the container
		 * or when the container is started.
		 * 
		 * @param autoStart
		 */
		public void setAutoStart( boolean autoStart )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getAutoStartMetaData()  throws MgmtException;


		/**
		 * Trace Mask
		 * The component's trace mask.  This value is an unsigned integer
		 * represented as a string and can be specified in hex (0x) or
		 * decimal.
		 * 
		 * @return int
		 */
		public int getTraceMask()  throws MgmtException;

		/**
		 * Trace Mask
		 * The component's trace mask.  This value is an unsigned integer
		 * represented as a string and can be specified in hex (0x) or
		 * decimal.
		 * 
		 * @param traceMask
		 */
		public void setTraceMask( int traceMask )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getTraceMaskMetaData()  throws MgmtException;


		/**
		 * Reference to the config. for this sub-bean
		 * 
		 * @return IMgmtBeanBase
		 */
		public com.bradetec.ma.mgmtapi.config.IMgmtBeanBase getConfigRef()  throws MgmtException;

		/**
		 * Reference to the config. for this sub-bean
		 * 
		 * @param configRef
		 */
		public void setConfigRef( com.bradetec.ma.mgmtapi.config.IMgmtBeanBase configRef )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getConfigRefMetaData()  throws MgmtException;


		/**
		 * This element maps the internal deployment API parameter names to
		 * corresponding values
		 * 
		 * @return DeploymentParametersType
		 */
		public IContainerBean.IDeploymentParametersSet getDeploymentParameters()  throws MgmtException;

		/**
		 * This element maps the internal deployment API parameter names to
		 * corresponding values
		 * 
		 * @param deploymentParameters
		 */
		public void setDeploymentParameters( IContainerBean.IDeploymentParametersSet deploymentParameters )  throws MgmtException;

		/**
		 * Returns a new parameter set. It takes effect once it is passed to
		 * setDeploymentParameters.
		 */
		public IContainerBean.IDeploymentParametersSet createDeploymentParameters()  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getDeploymentParametersMetaData()  throws MgmtException;


		/**
		 * This element defines which alerts will be enabled
		 * 
		 * @return EnabledAlertsType
		 */
		public IContainerBean.IEnabledAlertsType getEnabledAlerts()  throws MgmtException;

		/**
		 * This element defines which alerts will be enabled
		 * 
		 * @param enabledAlerts
		 */
		public void setEnabledAlerts( IContainerBean.IEnabledAlertsType enabledAlerts )  throws MgmtException;

		public IContainerBean.IEnabledAlertsType createEnabledAlerts()  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getEnabledAlertsMetaData()  throws MgmtException;


		/**
		 * This element defines which metrics will be collected
		 * 
		 * @return EnabledMetricsType
		 */
		public IContainerBean.IEnabledMetricsType getEnabledMetrics()  throws MgmtException;

		/**
		 * This element defines which metrics will be collected
		 * 
		 * @param enabledMetrics
		 */
		public void setEnabledMetrics( IContainerBean.IEnabledMetricsType enabledMetrics )  throws MgmtException;

		public IContainerBean.IEnabledMetricsType createEnabledMetrics()  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getEnabledMetricsMetaData()  throws MgmtException;

	}



	/**
	 * Map of extension entries keyed by name. createEntry does not insert anything; call addEntry
	 * with a key to store the entry.
	 */
	public interface IAbstractExtensionsType extends com.bradetec.ma.mgmtapi.config.IMgmtMapBase
	{


		/**
		 * Get the extension for the entry with the given key.
		 */
		public IContainerBean.IExtensionType getEntry( String key )  throws MgmtException;


		/**
		 * return new extension for assignment to map, 
		 * but does not add it to the map.
		 */
		public IContainerBean.IExtensionType createEntry()  throws MgmtException;



		/**
		 * Add entry with key extension.
		 */
		public void addEntry( String key, IContainerBean.IExtensionType extension )  throws MgmtException;


		/**
		 * Delete entry with key.
		 */
		public void deleteEntry( String key )  throws MgmtException;
		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getEntryMetaData()  throws MgmtException;

	}



	/**
	 * A single extension: an on/off flag plus a reference to its configuration bean.
	 */
	public interface IAbstractExtensionType extends com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase
	{


		/**
		 * Whether this extension is active.
		 * 
		 * @return boolean
		 */
		public boolean getExtensionActive()  throws MgmtException;

		/**
		 * Whether this extension is active.
		 * 
		 * @param extensionActive
		 */
		public void setExtensionActive( boolean extensionActive )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getExtensionActiveMetaData()  throws MgmtException;


		/**
		 * Reference to the configuration of this extension.
		 * 
		 * @return IMgmtBeanBase
		 */
		public com.bradetec.ma.mgmtapi.config.IMgmtBeanBase getExtensionConfigRef()  throws MgmtException;

		/**
		 * Reference to the configuration of this extension.
		 * 
		 * @param extensionConfigRef
		 */
		public void setExtensionConfigRef( com.bradetec.ma.mgmtapi.config.IMgmtBeanBase extensionConfigRef )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getExtensionConfigRefMetaData()  throws MgmtException;

	}



	/**
	 * Map of native library entries keyed by name. Each value holds one absolute path.
	 */
	public interface IAbstractLibrariesType extends com.bradetec.ma.mgmtapi.config.IMgmtMapBase
	{


		/**
		 * Get the libraryParams for the entry with the given key.
		 */
		public IContainerBean.ILibraryParams getEntry( String key )  throws MgmtException;


		/**
		 * return new libraryParams for assignment to map, 
		 * but does not add it to the map.
		 */
		public IContainerBean.ILibraryParams createEntry()  throws MgmtException;



		/**
		 * Add entry with key libraryParams.
		 */
		public void addEntry( String key, IContainerBean.ILibraryParams libraryParams )  throws MgmtException;


		/**
		 * Delete entry with key.
		 */
		public void deleteEntry( String key )  throws MgmtException;
		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getEntryMetaData()  throws MgmtException;

	}



	public interface IAbstractLibraryParams extends com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase
	{


		/**
		 * Absolute path to native library on filesystem
		 * 
		 * @return String
		 */
		public String getNativeLibraryPath()  throws MgmtException;

		/**
		 * Absolute path to native library on filesystem
		 * 
		 * @param nativeLibraryPath
		 */
		public void setNativeLibraryPath( String nativeLibraryPath )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getNativeLibraryPathMetaData()  throws MgmtException;

	}



	/**
	 * Map whose values are plain strings, so it has no createEntry. Values go straight into
	 * addEntry.
	 */
	public interface IAbstractSystemPropertiesType extends com.bradetec.ma.mgmtapi.config.IMgmtMapBase
	{


		/**
		 * Get the getPropertyAlias for the entry with the given key.
		 */
		public String getEntry( String key )  throws MgmtException;




		/**
		 * Add entry with key getPropertyAlias.
		 */
		public void addEntry( String key, String getPropertyAlias )  throws MgmtException;


		/**
		 * Delete entry with key.
		 */
		public void deleteEntry( String key )  throws MgmtException;
		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getEntryMetaData()  throws MgmtException;

	}



	/**
	 * Map of deployment parameter entries keyed by internal parameter name. Each value wraps one
	 * string.
	 */
	public interface IAbstractDeploymentParametersSet extends com.bradetec.ma.mgmtapi.config.IMgmtMapBase
	{


		/**
		 * Get the deploymentParameter for the entry with the given key.
		 */
		public IContainerBean.IDeploymentParameterType getEntry( String key )  throws MgmtException;


		/**
		 * return new deploymentParameter for assignment to map, 
		 * but does not add it to the map.
		 */
		public IContainerBean.IDeploymentParameterType createEntry()  throws MgmtException;



		/**
		 * Add entry with key deploymentParameter.
		 */
		public void addEntry( String key, IContainerBean.IDeploymentParameterType deploymentParameter )  throws MgmtException;


		/**
		 * Delete entry with key.
		 */
		public void deleteEntry( String key )  throws MgmtException;
		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getEntryMetaData()  throws MgmtException;

	}



	public interface IAbstractDeploymentParameterType extends com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase
	{


		/**
		 * The deployment parameter value
		 * 
		 * @return String
		 */
		public String getValue()  throws MgmtException;

		/**
		 * The deployment parameter value
		 * 
		 * @param value
		 */
		public void setValue( String value )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getValueMetaData()  throws MgmtException;

	}



	/**
	 * Map of alert entries keyed by name. Each value holds low and high threshold strings.
	 */
	public interface IAbstractEnabledAlertsType extends com.bradetec.ma.mgmtapi.config.IMgmtMapBase
	{


		/**
		 * Get the enabledAlertParams for the entry with the given key.
		 */
		public IContainerBean.IEnabledAlertParams getEntry( String key )  throws MgmtException;


		/**
		 * return new enabledAlertParams for assignment to map, 
		 * but does not add it to the map.
		 */
		public IContainerBean.IEnabledAlertParams createEntry()  throws MgmtException;



		/**
		 * Add entry with key enabledAlertParams.
		 */
		public void addEntry( String key, IContainerBean.IEnabledAlertParams enabledAlertParams )  throws MgmtException;


		/**
		 * Delete entry with key.
		 */
		public void deleteEntry( String key )  throws MgmtException;
		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getEntryMetaData()  throws MgmtException;

	}



	/**
	 * Both thresholds are strings and each has an overload that takes a fallback, so either one
	 * can be left unset.
	 */
	public interface IAbstractEnabledAlertParams extends com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase
	{


		/**
		 * Low Threshold Criteria for Alerting
		 * Criteria specifying the low thresholds for which an alert should be triggered.  
		 * A metric that has this low threshold set will trigger an alert when the threshold of the metric 
		 * is below this value.  The threshold for the metric can be set in the 
		 * container.porperties file or if a threshold is not defined there the it defaults to 
		 * DISABLED. If this metric's value is below the threshold then an alert will be fired.  It should 
		 * be noted that metrics distinguish between the containers death.  When the container dies the 
		 * Management Agent does not propagate an alert.
		 * 
		 * @return String
		 */
		public String getLowThresholds()  throws MgmtException;

		/**
		 * Low Threshold Criteria for Alerting
		 * Criteria specifying the low thresholds for which an alert should be triggered.  
		 * A metric that has this low threshold set will trigger an alert when the threshold of the metric 
		 * is below this value.  The threshold for the metric can be set in the 
		 * container.porperties file or if a threshold is not defined there the it defaults to 
		 * DISABLED. If this metric's value is below the threshold then an alert will be fired.  It should 
		 * be noted that metrics distinguish between the containers death.  When the container dies the 
		 * Management Agent does not propagate an alert.
		 * 
		 * @return String
		 * @param nullValue
		 */
		public String getLowThresholds( String nullValue )  throws MgmtException;

		/**
		 * Low Threshold Criteria for Alerting
		 * Criteria specifying the low thresholds for which an alert should be triggered.  
		 * A metric that has this low threshold set will trigger an alert when the threshold of the metric 
		 * is below this value.  The threshold for the metric can be set in the 
		 * container.porperties file or if a threshold is not defined there the it defaults to 
		 * DISABLED. If this metric's value is below the threshold then an alert will be fired.  It should 
		 * be noted that metrics distinguish between the containers death.  When the container dies the 
		 * Management Agent does not propagate an alert.
		 * 
		 * @param lowThresholds
		 */
		public void setLowThresholds( String lowThresholds )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getLowThresholdsMetaData()  throws MgmtException;


		/**
		 * Upper Threshold Criteria for Alerting
		 * Criteria specifying the upper thresholds for which an alert should be triggered.  
		 * A metric that has this upper threshold set will trigger an alert when the threshold of the metric 
		 * is above this value.  The threshold for the metric can be set in the 
		 * container.porperties file or if a threshold is not defined there the it defaults to 
		 * DISABLED. If this metric's value is above the threshold then an alert will be fired.  It should 
		 * be noted that metrics distinguish between the containers death.  When the container dies the 
		 * Management Agent does not propagate an alert.
		 * 
		 * @return String
		 */
		public String getHighThresholds()  throws MgmtException;

		/**
		 * Upper Threshold Criteria for Alerting
		 * Criteria specifying the upper thresholds for which an alert should be triggered.  
		 * A metric that has this upper threshold set will trigger an alert when the threshold of the metric 
		 * is above this value.  The threshold for the metric can be set in the 
		 * container.porperties file or if a threshold is not defined there the it defaults to 
		 * DISABLED. If this metric's value is above the threshold then an alert will be fired.  It should 
		 * be noted that metrics distinguish between the containers death.  When the container dies the 
		 * Management Agent does not propagate an alert.
		 * 
		 * @return String
		 * @param nullValue
		 */
		public String getHighThresholds( String nullValue )  throws MgmtException;

		/**
		 * Upper Threshold Criteria for Alerting
		 * Criteria specifying the upper thresholds for which an alert should be triggered.  
		 * A metric that has this upper threshold set will trigger an alert when the threshold of the metric 
		 * is above this value.  The threshold for the metric can be set in the 
		 * container.porperties file or if a threshold is not defined there the it defaults to 
		 * DISABLED. If this metric's value is above the threshold then an alert will be fired.  It should 
		 * be noted that metrics distinguish between the containers death.  When the container dies the 
		 * Management Agent does not propagate an alert.
		 * 
		 * @param highThresholds
		 */
		public void setHighThresholds( String highThresholds )  throws MgmtException;

		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getHighThresholdsMetaData()  throws MgmtException;

	}



	/**
	 * Map whose values are plain strings, like the system properties map, so there is no
	 * createEntry.
	 */
	public interface IAbstractEnabledMetricsType extends com.bradetec.ma.mgmtapi.config.IMgmtMapBase
	{


		/**
		 * Get the metric value for the entry with the given key.
		 */
		public String getEntry( String key )  throws MgmtException;




		/**
		 * Add entry with key metric.
		 */
		public void addEntry( String key, String metric )  throws MgmtException;


		/**
		 * Delete entry with key.
		 */
		public void deleteEntry( String key )  throws MgmtException;
		public com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData getEntryMetaData()  throws MgmtException;

	}




}
