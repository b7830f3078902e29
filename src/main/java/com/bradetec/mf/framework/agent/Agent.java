/*
 * Runs the container's own management component. Static tables describe its MBean attributes,
 * operations and notifications, and the getters, setters and operations behind them drive console
 * and rolling-file logging, the local command line, metrics, fault-tolerance controls and
 * component load, unload and restart requests. setContainer must be called before init, because
 * init uses m_containerImpl to install the loggers, the command line, the task scheduler, the
 * notification publisher and the metrics before it marks the agent initialized. Centralized
 * logging setup, the state notifier, directory updates and element changes all wait on the
 * container monitor until it has booted, and they give up if it is closing. Container
 * configuration deltas pass through handleElementChange into per-attribute handlers, which rewrite
 * container.ini or the directory boot file and apply runtime changes; directory updates from
 * several threads are applied one at a time, in arrival order.
 */
package com.bradetec.mf.framework.agent;

import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.comm.jms.ConnectorClient;
import com.bradetec.mf.common.AbstractComponent;
import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IFSElementChange;
import com.bradetec.mf.common.config.impl.AttributeSet;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.ISampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.IStatisticProvider;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.IContainerExitCodes;
import com.bradetec.mf.common.runtime.IContainerState;
import com.bradetec.mf.common.runtime.IFaultTolerantState;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.Level;
import com.bradetec.mf.common.util.Container;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mf.framework.IAuditManager;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.IHostManager;
import com.bradetec.mf.framework.IPermissionsManager;
import com.bradetec.mf.framework.agent.ci.LauncherJARBuilder;
import com.bradetec.mf.framework.security.AuditManager;
import com.bradetec.mf.framework.security.PermissionsManager;
import com.bradetec.mf.framework.util.RollingFileLogger;
import com.bradetec.mf.interceptor.actional.soniclog.SonicLogInterceptor;
import com.bradetec.mf.jmx.client.MFNotification;
import com.bradetec.mf.mgmtapi.runtime.IAgentProxy;
import com.bradetec.mx.util.IEmptyArray;
import com.bradetec.sdf.AbstractMFComponentTracing;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * One instance is tied to its ContainerImpl through setContainer. That call must come before init,
 * because init, setLogToConsole and setLogToFile all use m_containerImpl to register message
 * loggers.
 */
public final class Agent extends AbstractFrameworkComponent {

	/**
	 * Appended to the container's canonical name in init to form the default log file name, so a
	 * container named C1 logs to C1.log in the working directory unless LOG_FILE says otherwise.
	 */
	public static final String FILELOG_SUFFIX = ".log"; 
	/**
	 * Read once at class load; loadNonConfiguredINIList combines it with the launcher directory to
	 * locate the container_ini.prop template.
	 */
	static final String BRADETEC_HOME = System.getProperty("bradetec.home");

	/**
	 * Identity name of the domain configuration element. handleElementChange re-evaluates
	 * centralized logging when this element changes, and getForceCentralizedLogging reads
	 * FORCE_CENTRALIZED_LOGGING from it.
	 */
	private static final String DOMAIN_CONFIG_ID = "/domain/domain";

    // forces the command line on when the bradetec.mf.cli system property is true
	private static final boolean m_forceCLI = Boolean.getBoolean("bradetec.mf.cli");

	/**
	 * getINIPwd looks for this script in the working directory; when it is absent there,
	 * container.ini is read and rewritten as plain text.
	 */
	private static final String SET_ENC_PWD_SH_SCRIPT_NAME = "set_encryption_pwd.sh";

	// NOTIFICATION TYPES
	private static final String	STARTUP_NOTIFICATION_TYPE = "Startup";
	/**
	 * These type strings are combined with a category and subcategory from INotification in the
	 * static block below to build the advertised MBeanNotificationInfo entries, and the same
	 * strings are passed to createNotification when the notifications are sent.
	 */
	private static final String	SHUTDOWN_NOTIFICATION_TYPE = "Shutdown";
	private static final String	LOAD_NOTIFICATION_TYPE = "Load";
	private static final String	UNLOAD_NOTIFICATION_TYPE = "Unload";
	private static final String	CONTAINER_STATE_NOTIFICATION_TYPE = "ContainerState";
	
	public static final String FAILOVER_NOTIFICATION_TYPE = "Failover";
	
	/**Notification type when current user does not have MANAGE permission on
	 * a management operation that it attempted.*/
	public static final String MANAGE_PERMISSION_DENIED_NOTIFICATION_TYPE = "ManagePermissionDenied";
	
	/**
	 * Logging-subcategory types, advertised in NOTIFICATION_INFOS for log-file write failures and
	 * for size-threshold warnings.
	 */
	private static final String	LOGFAILURE_NOTIFICATION_TYPE = "Failure";
	private static final String	LOGTHRESHOLD_NOTIFICATION_TYPE = "Threshold";

	/**The notification type when a LOG MESSAGE has been written to file and/or console (note:
	 * does not handle the initial container startup and final shutdown log messages and 
	 * container/component trace messages).
	 */
	public static final String LOG_MESSAGE_NOTIFICATION_TYPE = "LogMessage";
	
	/**
	 * Operation that centrallyLogMessage invokes one-way on m_agentManager; its signature takes a
	 * single String, which is the timestamped message.
	 */
	private static final String LOG_MESSAGE_OPERATION_NAME = "logMessage";
	private static final String[] LOG_MESSAGE_OPERATION_SIGNATURE = {
		String.class.getName()
	};

	/**
	 * Set by setContainer. It gives access to the ContainerImpl-specific calls (loggers, fault
	 * tolerance, component reload, archive caching) that the IContainer held in m_container does
	 * not offer.
	 */
	private ContainerImpl m_containerImpl;
	/**
	 * Built in init as "<domain>.AGENT MANAGER:ID=AGENT MANAGER"; for domain D1 it is "D1.AGENT
	 * MANAGER:ID=AGENT MANAGER". It is the target of every centralized log invocation.
	 */
	private String m_agentManager;
	
	/**
	 * Captures the original System.out during class initialization, which runs before
	 * redirectOutput's body replaces System.out. Because of this, the tee stream and ConsoleLogger
	 * write to the real console instead of looping back into the tee.
	 */
	public static final OutputStream m_stdout = System.out;

	// COMMAND LINE VARIABLES
	private boolean m_commandLineEnabled = false;
	
	// LOGGING VARIABLES
	private boolean m_logToConsole = true;
	/**
	 * Mirrors the LogToFile attribute. getLogExtract, clearLogFile, saveLogFile and setLogFile act
	 * on the file logger only while this is true and a logger exists.
	 */
	private boolean m_logToFile = true;
	/**
	 * Set in init to the container name plus ".log". setLogFile falls back to it for a null or
	 * empty path, and a deleted LOG_FILE attribute restores it.
	 */
	private String m_defaultLogFile = null;
	/**
	 * Holds the path last given to setLogFile, relative or absolute. getLogFile resolves it
	 * against the working directory, so setLogFile must run before setLogToFile creates a logger.
	 */
	private String m_logDir = null;
	// log file size at which a warning notification is sent
	private long m_logFileThreshold = 16777216L;
	
	// the log file size at which the current log file will be rolled over + archived
	private long m_logFileRolloverThreshold = 1048576L;
	
	/**
	 * Tri-state: null until setCentrallyLogMessages first runs (from the task that init schedules
	 * after boot), then TRUE or FALSE. centrallyLogMessage returns false while it is null, to show
	 * that centralized logging is not yet configured.
	 */
	private Boolean m_centrallyLogMessages = null;

	private boolean m_cliInitialized = false;
	
	/**
	 * Default for the interceptor flag; a deleted interceptor attribute or a missing one at init
	 * is reset to this value.
	 */
	private Boolean m_defaultActionalLogInterceptor = Boolean.FALSE;
	private boolean m_actionalLogInterceptor = m_defaultActionalLogInterceptor.booleanValue();
	
	/**
	 * Static, so it is shared by every Agent in the JVM and by the tee stream from redirectOutput.
	 * The tee re-reads it on every write, so nulling it in setLogToConsole immediately routes
	 * output to m_stdout instead.
	 */
	private static ConsoleLogger m_consoleLogger = null;
	/**
	 * Static like the console logger. The tee copies it into a local before each write, so a
	 * concurrent setLogToFile(false) that nulls the field cannot cause a null dereference between
	 * the check and the write.
	 */
	private static RollingFileLogger m_fileLogger = null;
	
	//Subcomponents - also used for metrics source
	private TaskScheduler m_taskScheduler;
	/**
	 * Created in start and started only after boot. Until then getNotificationInterval falls back
	 * to the connector's notification TTL, and the monitoring handlers dereference it directly.
	 */
	private ContainerStateNotifier m_containerStateNotifier;
	/**
	 * Obtained from the container in init; its metric infos are appended to the agent's own, and
	 * enableMetrics and disableMetrics forward every ID to it.
	 */
	private NotificationPublisher m_notificationPublisher;
	
	// DS update receiver coordination
	private Object m_asyncDSUpdateReceiverLock = new Object();
	/**
	 * FIFO of threads delivering directory updates. waitForDSUpdateReceiverTurn appends the caller
	 * and blocks until it is at index 0, and notifyNextDSUpdateReceiver removes the head. Updates
	 * are therefore reported in arrival order, with the separate lock object above held around the
	 * actual reporting.
	 */
	private ArrayList m_asyncDSUpdateReceivers = new ArrayList();

	//METRICS
	private IMetricsRegistrar m_metricsRegistrar;
	/**
	 * Operation invoked through invokeLocal by resetMetrics on a component's MBean. Its single
	 * argument is the new IMetricIdentity array, or null when the component has no ENABLED_METRICS
	 * set.
	 */
	private static final String REPLACE_ENABLED_METRICS_OPERATION_NAME = "replaceEnabledMetrics";
	private static final String[] REPLACE_ENABLED_METRICS_OPERATION_SIGNATURE = {
		IMetricIdentity[].class.getName()
	};
	
	/**
	 * Counterpart for alerts, used by resetAlerts; the argument is an IAlert array, or null when
	 * no ENABLED_ALERTS set exists.
	 */
	private static final String REPLACE_ENABLED_ALERTS_OPERATION_NAME = "replaceEnabledAlerts";
	private static final String[] REPLACE_ENABLED_ALERTS_OPERATION_SIGNATURE = {
		IAlert[].class.getName()
	};
	
	/**
	 * The three statistics are built in initMetrics but registered with m_metricsRegistrar only
	 * when enableMetrics receives their IDs; disableMetrics unregisters them again.
	 */
	private IStatistic m_memoryUsageStatistic;
	private IStatistic m_maxMemoryUsageStatistic;
	private IStatistic m_totalThreadsStatistic;

	//Fine grained security
	private PermissionsManager m_permissionsManager;
	/**
	 * Null until initFineGrainedSecurity runs, so handleElementChange, handleFileChange and
	 * setTraceMask check for null before they forward anything to either manager.
	 */
	private AuditManager m_auditManager;
	
	// initialization
	private boolean m_initialized = false;
	/**
	 * Identity name of the container configuration element. handleElementChange applies version
	 * filtering and attribute deltas only to changes whose element carries this name.
	 */
	private String m_configID;
	/**
	 * setInitialConfigVersion accepts a value once. If it is 5, handleElementChange ignores a
	 * container change at version 4 and applies one at version 5.
	 */
	private long m_initialConfigVersion = -1; // ignore no config updates until this value is set
	/**
	 * Set at the end of init. resetMetrics, resetAlerts and setTraceMask(String, Integer) use its
	 * domain and container names to build targets of the form "<domain>.<container>:ID=<id>".
	 */
	private ICanonicalName m_agentName;
	
	// TRACING
	public static final String AGENT_TRACE_MASK_VALUES = "16=request/reply,32=request/reply failures,64=connection failures,128=connection state changes,,256=notification subscription expirations,512=configuration cache,1024=class loading failures,2048=container FT,4096=container launch,8192=permission denied";
	public static final int TRACE_DETAIL = 1;
	public static final int TRACE_SUBSCRIPTION_EXPIRATIONS = 256;
	public static final int TRACE_CONFIGURATION_CACHE = 512;
	public static final int TRACE_CLASS_LOADING_FAILURES = 1024;
	public static final int TRACE_CONTAINER_FT = 2048;
	public static final int TRACE_CONTAINER_LAUNCH = 4096;
	public static final int TRACE_PERMISSION_DENIED = 8192;
	
    //MBean stuff
	private static final ArrayList ATTRIBUTE_INFOS = new ArrayList();
	/**
	 * Filled once by the static block below, with QA operations added only when QA_MODE is true at
	 * class load. The MBean info getters copy each list into a new typed array on every call.
	 */
	private static final ArrayList OPERATION_INFOS = new ArrayList();
	private static final ArrayList NOTIFICATION_INFOS = new ArrayList();
	static {
        //ATTRIBUTES
		MBeanAttributeInfo mbAttrInfo = null;
		// Each attribute name here matches a getX method, and a setX method where isWritable is
		// true. For example, LogFileSize has only getLogFileSize, so it is registered read-only.
		mbAttrInfo = new MBeanAttributeInfo(
			"CommandLine", 
			Boolean.class.getName(), 
			"Flag indicating if a local command line interface is enabled.",
			true,	// isReadable
			true,	// isWritable
			false	// isIs .. not used
		);
		ATTRIBUTE_INFOS.add(mbAttrInfo);
		mbAttrInfo = new MBeanAttributeInfo(
			"LogToConsole", 
			Boolean.class.getName(), 
			"Flag indicating if messages logged via the framework should be sent to the container console.",
			true,	// isReadable
			true,	// isWritable
			false	// isIs .. not used
		);
		ATTRIBUTE_INFOS.add(mbAttrInfo);
		mbAttrInfo = new MBeanAttributeInfo(
			"LogToFile", 
			Boolean.class.getName(), 
			"Flag indicating if messages logged via the framework should be sent to the log file.",
			true,	// isReadable
			true,	// isWritable
			false	// isIs .. not used
		);
		ATTRIBUTE_INFOS.add(mbAttrInfo);
		mbAttrInfo = new MBeanAttributeInfo(
			"LogFile", 
			String.class.getName(), 
			"The directory pathname of the container log file. Defaults to {<domain>.<container>.log} in the container's working directory.",
			true,	// isReadable
			true,	// isWritable
			false	// isIs .. not used
		);
		ATTRIBUTE_INFOS.add(mbAttrInfo);
		mbAttrInfo = new MBeanAttributeInfo(
			"LogFileSize", 
			Long.class.getName(), 
			"The number of bytes written to the container log file. This value gets reset to 0 when the log is cleared or archived.",
			true,	// isReadable
			false,	// isWritable
			false	// isIs .. not used
		);
		ATTRIBUTE_INFOS.add(mbAttrInfo);
		mbAttrInfo = new MBeanAttributeInfo(
			"LogFileSizeThreshold", 
			Long.class.getName(), 
			"Once the size of the container log file reaches this threshold or for each time the size exceeds this threshold by a further 10%, the Agent will send a warning notification.",
			true,	// isReadable
			true,	// isWritable
			false	// isIs .. not used
		);
		ATTRIBUTE_INFOS.add(mbAttrInfo);

		mbAttrInfo = new MBeanAttributeInfo(
			"LogFileRolloverSizeThreshold", 
			Long.class.getName(), 
			"If the current log file size equals or exceeds this threshold at midnight, then the container will roll over the old contents to an archive file and create a new empty container log file.",
			true,	// isReadable
			true,	// isWritable
			false	// isIs .. not used
		);
		ATTRIBUTE_INFOS.add(mbAttrInfo);
		
		mbAttrInfo = new MBeanAttributeInfo(
			"ActionalLogInterceptor", 
			Boolean.class.getName(), 
			"Flag indicating if the Sonic Logging Interceptor is enabled.",
			true,	// isReadable
			true,	// isWritable
			false	// isIs .. not used
		);
		ATTRIBUTE_INFOS.add(mbAttrInfo);
		
		// Registered read-only even though a MAX_THREADS or MIN_THREADS configuration change
		// updates the task scheduler through handleChangeContainerAttrs; these getters just report
		// the scheduler's current values.
		mbAttrInfo = new MBeanAttributeInfo(
			"MaxThreads", 
			Integer.class.getName(), 
			"The maximum number of threads that the container can create to service transient management tasks.",
			true,	// isReadable
			false,	// isWritable
			false	// isIs .. not used
		);
		ATTRIBUTE_INFOS.add(mbAttrInfo);
		mbAttrInfo = new MBeanAttributeInfo(
			"MinThreads", 
			Integer.class.getName(), 
			"The minimum number of threads that the container will cache for reuse to service transient management tasks.",
			true,	// isReadable
			false,	// isWritable
			false	// isIs .. not used
		);
		ATTRIBUTE_INFOS.add(mbAttrInfo);

		mbAttrInfo = new MBeanAttributeInfo(
			"Hostname", 
			String.class.getName(), 
			"The hostname for the container host machine.",
			true,	// isReadable
			false,	// isWritable
			false	// isIs .. not used
		);
		ATTRIBUTE_INFOS.add(mbAttrInfo);
		
		mbAttrInfo = new MBeanAttributeInfo(
				"FaultToleranceRole", 
				String.class.getName(), 
				"The fault tolerant role of the container (primary or backup) or null if not fault tolerant.",
				true,	// isReadable
				false,	// isWritable
				false	// isIs .. not used
			);
		ATTRIBUTE_INFOS.add(mbAttrInfo);
		
		mbAttrInfo = new MBeanAttributeInfo(
				"FaultTolerantState", 
				Short.class.getName(), 
				"The current fault tolerant state of this container.",
				true,	// isReadable
				false,	// isWritable
				false	// isIs .. not used
			);
		ATTRIBUTE_INFOS.add(mbAttrInfo);
		
		mbAttrInfo = new MBeanAttributeInfo(
			"FaultTolerantStateString", 
			String.class.getName(), 
			"The description of the current fault tolerant state of this container.",
			true,	// isReadable
			false,	// isWritable
			false	// isIs .. not used
		);
		ATTRIBUTE_INFOS.add(mbAttrInfo);		
		
		mbAttrInfo = new MBeanAttributeInfo(
				"AllowFailover", 
				Boolean.class.getName(), 
				"When this container is in a standby state and this attribute is set to 'false', fault tolerant failover to active will not occur.",
				true,	// isReadable
				true,	// isWritable
				false	// isIs .. not used
			);
		ATTRIBUTE_INFOS.add(mbAttrInfo);
		
		// Read from the container's booted flag on every call, so it turns true at the same moment
		// the boot waits elsewhere in this class are released.
		mbAttrInfo = new MBeanAttributeInfo(
				"StartupComplete", 
				Boolean.class.getName(), 
				"Set to true when all components have been loaded and started (if required).",
				true,	// isReadable
				false,	// isWritable
				false	// isIs .. not used
			);
		ATTRIBUTE_INFOS.add(mbAttrInfo);
		
		//OPERATIONS
		// -> LIFE CYCLE
		MBeanParameterInfo[] mbParamInfos = null;
		// DIAGNOSTICS
		mbParamInfos = new MBeanParameterInfo[]{
			new MBeanParameterInfo(
				"instructions", 
				String.class.getName(), 
				"One or more diagnostic instructions - an instruction per line"
			)
		};
		// Each operation name matches a public method of this class. The parameter array built
		// just before each entry is reused only for that entry and is then replaced.
		OPERATION_INFOS.add(new MBeanOperationInfo(
			"diagnose",
			"Execute diagnostics instructions",
			mbParamInfos,
			String.class.getName(),
			MBeanOperationInfo.INFO
		));

		// UTILITY
		mbParamInfos = new MBeanParameterInfo[]{
			new MBeanParameterInfo(
				"pingMessage", 
				String.class.getName(), 
				"Any string."
			)
		};
		OPERATION_INFOS.add(new MBeanOperationInfo(
			"ping",
			"Checks the container for accessibility. Returns the given string.",
			mbParamInfos,
			String.class.getName(),
			MBeanOperationInfo.INFO
		));
		OPERATION_INFOS.add(new MBeanOperationInfo(
			"getContainerState",
			"Gets the execution state of the container and its hosted components.",
			IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
			IContainerState.class.getName(),
			MBeanOperationInfo.INFO
		));
		OPERATION_INFOS.add(new MBeanOperationInfo(
			"shutdown",
			"Shutdown the Agent/Container.",
			IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
			Void.class.getName(),
			MBeanOperationInfo.ACTION
		));
		// Both restart operations throw unless the allowRestart system property is true at call
		// time; see restart and cleanRestart.
		OPERATION_INFOS.add(new MBeanOperationInfo(
			"restart",
			"Restart the Agent/Container (requires support from parent shell/process).",
			IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
			Void.class.getName(),
			MBeanOperationInfo.ACTION
		));
		OPERATION_INFOS.add(new MBeanOperationInfo(
				"cleanRestart",
				"Restart the Agent/Container after deleting runtime files from the container's working directory (requires support from parent shell/process).",
				IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
				Void.class.getName(),
				MBeanOperationInfo.ACTION
			));
			
		mbParamInfos = new MBeanParameterInfo[]{
			new MBeanParameterInfo(
				"id", 
				String.class.getName(), 
				"The runtime identity of the component within the container to be reloaded."
			)
		};
        OPERATION_INFOS.add(new MBeanOperationInfo(
               "reloadComponent",
               "Asynchronously reload the given component ID.",
               mbParamInfos,
               Void.class.getName(),
               MBeanOperationInfo.ACTION
        ));
		OPERATION_INFOS.add(new MBeanOperationInfo(
               "clearLogFile",
               "Clear the log file.",
               IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
               Void.class.getName(),
               MBeanOperationInfo.ACTION
        ));
		mbParamInfos = new MBeanParameterInfo[]{
			new MBeanParameterInfo(
				"filename", 
				String.class.getName(), 
				"A valid filename (including path) to save the log file to.")
		};
        OPERATION_INFOS.add(new MBeanOperationInfo(
               "saveLogFile",
               "Saves the contents of the log file to the given file name.",
               mbParamInfos,
               Void.class.getName(),
               MBeanOperationInfo.ACTION
        ));
		// The null handling described here is carried out by RollingFileLogger. getLogExtract
		// passes -1 for each null argument.
		mbParamInfos = new MBeanParameterInfo[]{
			new MBeanParameterInfo(
				"fromPosition", 
				Long.class.getName(), 
				"The starting position from which to read the log for the given date. If null, then the total log length minus the given readLength is assumed (i.e. the tail of the logging output). The total log length is calculated by summing the size of all log files (current + previous versions."),
			new MBeanParameterInfo(
			   	"readLength", 
			   	Long.class.getName(), 
				"The maximum amount of bytes to read from the given (or assumed) starting position. The max size for this value is 1Mb. If null, 200Kb is assumed."
			)
		};
        OPERATION_INFOS.add(new MBeanOperationInfo(
               "getLogExtract",
               "Reads the requested bytes from the log file and returns them as a String.",
               mbParamInfos,
               String.class.getName(),
               MBeanOperationInfo.INFO
        ));
        
		// A second, identical parameter array is built for getLogExtractAndLogFileSize, so both
		// operations take the same arguments; it delegates to getLogExtract.
		mbParamInfos = new MBeanParameterInfo[]{
			new MBeanParameterInfo(
				"fromPosition", 
				Long.class.getName(), 
				"The starting position from which to read the log for the given date. If null, then the total log length minus the given readLength is assumed (i.e. the tail of the logging output). The total log length is calculated by summing the size of all log files (current + previous versions."),
			new MBeanParameterInfo(
			   	"readLength", 
			   	Long.class.getName(), 
				"The maximum amount of bytes to read from the given (or assumed) starting position. The max size for this value is 1Mb. If null, 200Kb is assumed."
			)
		};
		
		OPERATION_INFOS.add(new MBeanOperationInfo(
	               "getLogExtractAndLogFileSize",
	               "Reads the requested bytes from the log file and returns them as a String encapsulated with the current log size. The current log size is the size of the current log file plus the sum of all available prior versions. When evaluating log output to be read, the current log file and previous versions (due to rollover activity) will be effectively viewed as a single file.",
	               mbParamInfos,
	               CompositeData.class.getName(),
	               MBeanOperationInfo.INFO
		));
		
		mbParamInfos = new MBeanParameterInfo[]{
			new MBeanParameterInfo(
				"seconds", 
				Integer.class.getName(), 
				"The minimum time the active role will be suspended.")
		};
        // The wait described here is carried out in suspendActiveRole; a missing or zero value
        // falls back to the fault-detection interval.
        OPERATION_INFOS.add(new MBeanOperationInfo(
               "suspendActiveRole",
               "Relinquish the current active role to the the standby. "
               + "For an active container, this operation attempts to relinquish the active role to the current standby. "
               + "The active container will wait up to the given number of seconds for a standby to takeover the active role; "
               + "if a standby does not takeover the active role in this period, the container will continue its active role.",
               mbParamInfos,
               Void.class.getName(),
               MBeanOperationInfo.ACTION
        ));
		
		
        OPERATION_INFOS.add(new MBeanOperationInfo(
            	"getJVMProperties",
				"Returns the JVM's system properties.",               
				IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
				Properties.class.getName(),
				MBeanOperationInfo.INFO
			));
            
        // downloadArchives is advertised twice, once with no parameters and once with two Strings,
        // matching the two overloaded methods below.
        OPERATION_INFOS.add(new MBeanOperationInfo(
	            	"downloadArchives",
					"Makes sure all the latest versions of archives used by components of this container are cached in the container's cache.",               
					IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
					Void.class.getName(),
					MBeanOperationInfo.ACTION
				));

        mbParamInfos = new MBeanParameterInfo[]{
    			new MBeanParameterInfo(
    				"archivesRootDSpath", 
    				String.class.getName(), 
    				"The Directory Service path of the root of the archives - the \"sonicfs://\" prefix can be omitted. Example: \"/Archives\""),
    			new MBeanParameterInfo(
    				"archivesVersion", 
    				String.class.getName(), 
    				"The version of the archive(s). Example: \"8.0\".")
            };
        OPERATION_INFOS.add(new MBeanOperationInfo(
               "downloadArchives",
               "Makes sure all the archives from the specified Directory Service path and the specified version and used by components of this container are cached in the container's cache.",
               mbParamInfos,
               Void.class.getName(),
               MBeanOperationInfo.ACTION
        ));

        mbParamInfos = new MBeanParameterInfo[]{
    			new MBeanParameterInfo(
    				"dsFilePath", 
    				String.class.getName(), 
    				"The Directory Service path of the file.")
            };
        OPERATION_INFOS.add(new MBeanOperationInfo(
                "downloadFile",
                "Makes sure the latest version of the specified Directory Service file is cached in the container's cache.",
                mbParamInfos,
                Void.class.getName(),
                MBeanOperationInfo.ACTION
            ));
            
        // QA operations
		
		if (IContainer.QA_MODE) {

			// QA-only operations: loadComponent, unloadComponent, terminate and
			// attemptLogFileRollover are advertised only when QA_MODE was true at class
			// initialization, though the public methods themselves exist in every mode.
			mbParamInfos = new MBeanParameterInfo[]{
				new MBeanParameterInfo(
					"id", 
					String.class.getName(), 
					"The unique name for the component instance in the container."
				),
				new MBeanParameterInfo(
					"domainName", 
					String.class.getName(),
					"Not currently used."
				),
				new MBeanParameterInfo(
					"configID", 
					String.class.getName(),
					"The name of the component's configuration (as known by the Directory Service). Name is equivalent to that returned by IElementIdentity.getName()."
				),
				new MBeanParameterInfo(
					"start", 
					Boolean.class.getName(), 
					"If true, the component will be automatically started after it has been loaded and initialized."
				),
				new MBeanParameterInfo(
					"traceMask", 
					Integer.class.getName(), 
					"The initial setting for the components debug mask."
				)
			};
	        OPERATION_INFOS.add(new MBeanOperationInfo(
	               "loadComponent",
	               "Load a component to the container.",
	               mbParamInfos,
	               Void.class.getName(),
	               MBeanOperationInfo.ACTION
	        ));
			mbParamInfos = new MBeanParameterInfo[]{
				new MBeanParameterInfo(
					"id", 
					String.class.getName(), 
					"The runtime identity of the component within the container to be unloaded."
				)
			};
	        OPERATION_INFOS.add(new MBeanOperationInfo(
	               "unloadComponent",
	               "Unload the given component ID.",
	               mbParamInfos,
	               Void.class.getName(),
	               MBeanOperationInfo.ACTION
	        ));

	        mbParamInfos = new MBeanParameterInfo[]{
	       		new MBeanParameterInfo(
					"secondsDelay", 
					Integer.class.getName(), 
					"The delay (seconds) before termination."
				)
	        };
		    OPERATION_INFOS.add(new MBeanOperationInfo(
				"terminate",
				"Immediately exit the container (QA mode only).",
				mbParamInfos,
				Void.class.getName(),
				MBeanOperationInfo.ACTION
	        ));
		    OPERATION_INFOS.add(new MBeanOperationInfo(
					"attemptLogFileRollover",
					"Attempt a container log file rollover (QA mode only).",
					IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
					Void.class.getName(),
					MBeanOperationInfo.ACTION
		        ));
		}

		
		String[] notifTypes = null;
		// container lifecycle notifications (category 0 = container, subcategory 0 = lifecycle)
		notifTypes = new String[]{
			INotification.CATEGORY_TEXT[0],
			INotification.SUBCATEGORY_TEXT[0],
			SHUTDOWN_NOTIFICATION_TYPE
		};
        // Every notification entry has three parts: category text, subcategory text, then the type
        // constant. The send methods further down use the same indices, so a new type needs both
        // an entry here and a matching createNotification call.
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
			notifTypes, 
			MFNotification.class.getName(), 
			"Agent/Container shutdown initiated."
		));
		
        notifTypes = new String[]{
			INotification.CATEGORY_TEXT[0],
			INotification.SUBCATEGORY_TEXT[0],
			LOAD_NOTIFICATION_TYPE
		};
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
			notifTypes, 
			MFNotification.class.getName(), 
			"Component load completed."
		));
        
        notifTypes = new String[]{
			INotification.CATEGORY_TEXT[0],
			INotification.SUBCATEGORY_TEXT[0],
			UNLOAD_NOTIFICATION_TYPE
		};
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
			notifTypes, 
			MFNotification.class.getName(), 
			"Component unload completed."
		));

		// logging notifications (subcategory 1)
        notifTypes = new String[]{
			INotification.CATEGORY_TEXT[0],
			INotification.SUBCATEGORY_TEXT[1],
			LOGFAILURE_NOTIFICATION_TYPE
		};
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
			notifTypes, 
			MFNotification.class.getName(), 
			"Failure to write to the container log file."
		));
        
        notifTypes = new String[]{
			INotification.CATEGORY_TEXT[0],
			INotification.SUBCATEGORY_TEXT[1],
			LOGTHRESHOLD_NOTIFICATION_TYPE
		};
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
			notifTypes, 
			MFNotification.class.getName(), 
			"The size of the current container log has reached or exceeded (by a 10% increment) the configured threshold."
		));
        
        // container state notification
        notifTypes = new String[]{
			INotification.CATEGORY_TEXT[0],
			INotification.SUBCATEGORY_TEXT[0],
			CONTAINER_STATE_NOTIFICATION_TYPE
		};

        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
			notifTypes, 
			MFNotification.class.getName(), 
			"Update of container state "
		));
        
        // failover notification
        notifTypes = new String[]{
    			INotification.CATEGORY_TEXT[0],
    			INotification.SUBCATEGORY_TEXT[0],
    			FAILOVER_NOTIFICATION_TYPE
    		};

            NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
    			notifTypes, 
    			MFNotification.class.getName(), 
    			"Standby container has failed over to become the active container."
    		));
		// MANAGE permission denied
		notifTypes = new String[]{
				INotification.CATEGORY_TEXT[0],
				INotification.SUBCATEGORY_TEXT[5],
				MANAGE_PERMISSION_DENIED_NOTIFICATION_TYPE
			};

			// Subcategory index 5 is used only for this permission-denied entry; every other entry
			// uses index 0 or 1.
			NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes, 
				MFNotification.class.getName(), 
				"User has been denied permission to perform a management task."
			));

		notifTypes = new String[]{
				INotification.CATEGORY_TEXT[0],
				INotification.SUBCATEGORY_TEXT[1],
				LOG_MESSAGE_NOTIFICATION_TYPE
			};

		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes, 
				MFNotification.class.getName(), 
				"Message has been logged to the container log. Note: The following will not generate this notification: initial container startup messages, final container shutdown messages, trace messages."
			));
        
	}
	
	// Composite type (to return log extract data over JMX)
	private static CompositeType LOG_COMPOSITE_TYPE;
    private static String [] LOG_COMPOSITE_TYPE_ITEM_NAMES;
    
    static {
	    try {
	    	// Item names, descriptions and open types are parallel arrays: index 0 is the String
	    	// extract and index 1 the Long size. getLogExtractAndLogFileSize supplies its values
	    	// in that same order.
	    	LOG_COMPOSITE_TYPE_ITEM_NAMES = new String [] {"LogExtract", "LogFileSize",};
	    	LOG_COMPOSITE_TYPE = new CompositeType("LogExtract", "An extract from and the length of the current container log", LOG_COMPOSITE_TYPE_ITEM_NAMES,
	                new String [] {"Log extract String", "Total log size"},
	                new OpenType [] {SimpleType.STRING, SimpleType.LONG});
	    } catch (OpenDataException e) {
	    	e.printStackTrace();
	    }
    }
    

	/**
	 * Only consulted in sendContainerStateNotification, to print a message when the container
	 * state cannot be read.
	 */
	private boolean DEBUG = false;
	
	/**
	 * Static, so it can run before any Agent exists. It replaces System.out and System.err only
	 * when the teeOutput system property is absent or exactly "true".
	 */
	static void redirectOutput() {
		if(System.getProperty("bradetec.mf.teeOutput","true").equals("true")) {
			// Set up Agent output logging (both stdout and stderr)
			OutputStream os = new OutputStream() {
				// Single-byte path: it goes to the console logger if one exists, otherwise to the
				// original stdout with IOExceptions swallowed, and then to the file logger
				// whenever one exists.
				public synchronized void write(int b) throws IOException {
					if (m_consoleLogger != null) {
						m_consoleLogger.write(b);
					} else {
						try {
							m_stdout.write(b);
						} catch (IOException ex) {}
					}
					RollingFileLogger fileLogger = m_fileLogger;
					if (fileLogger != null) {
						fileLogger.write(b);
					}			
				}

				public synchronized void write(byte[] b, int off, int len) throws IOException {
					// Output whose first array byte (b[0], not b[off]) is a backspace or bell
					// character is treated as a terminal signal. It goes to the console only and
					// is kept out of the log file.
					boolean signal = ((len > 0)&&(b[0]=='\b'||b[0]=='\007'));
					if (m_consoleLogger != null) {
						// In QA mode each buffered write is prefixed with '*' on the console and
						// in the file, so each write call can be picked out in the output.
						if (IContainer.QA_MODE) {
							m_consoleLogger.write('*');
						}
						m_consoleLogger.write(b, off, len);
					} else {
						try {
							if (IContainer.QA_MODE) {
								m_stdout.write('*');
							}
							m_stdout.write(b, off, len);
						} catch (IOException ex) {}
					}
					if(!signal) {
						RollingFileLogger fileLogger = m_fileLogger;
						if (fileLogger != null) {
							if (IContainer.QA_MODE) {
								fileLogger.write('*');
							}
							fileLogger.write(b, off, len);
						}			
					}
				}
			};
			// Autoflush is off, so bytes reach the tee only when the PrintStream itself writes
			// them through.
			PrintStream ps = new PrintStream(os);
			// stdout and stderr share one stream, so both are teed to the console and the rolling
			// log file. Setting bradetec.mf.teeOutput to anything but "true" leaves both streams
			// untouched.
			System.setOut(ps);
			System.setErr(ps);
		}
	}

	/**
	 * Field initializers, including m_SdfMFTracingIntegration declared below, run before this
	 * body. The integration object therefore exists when register is called.
	 */
	public Agent() {
		m_SdfMFTracingIntegration.register();
	}
	/**
	 * Built during field initialization. Its constructor reads this agent's trace mask values and
	 * current trace mask at that point.
	 */
	private SdfMFTracingIntegration m_SdfMFTracingIntegration = new SdfMFTracingIntegration();

	private HostManager m_hostManager;
	
	/**
	 * Null until setContainer copies the container's host manager.
	 */
	public IHostManager getHostManager() {
		return m_hostManager;
	}
	
	//AbstractMFMBComponent (IMFMBComponent methods) implementation

	public MBeanAttributeInfo[] getAttributeInfos() {
		return (MBeanAttributeInfo[]) ATTRIBUTE_INFOS.toArray(
			IEmptyArray.EMPTY_ATTRIBUTE_INFO_ARRAY
		);
	}

	public MBeanOperationInfo[] getOperationInfos() {
		return (MBeanOperationInfo[]) OPERATION_INFOS.toArray(
			IEmptyArray.EMPTY_OPERATION_INFO_ARRAY
		);
	}

	public MBeanNotificationInfo[] getNotificationInfos() {
		return (MBeanNotificationInfo[]) NOTIFICATION_INFOS.toArray(
			IEmptyArray.EMPTY_NOTIFICATION_INFO_ARRAY
		);
	}
    
	/**
	 * Must be called before init. It also caches the container's host manager, which
	 * getHostManager and getJVMProperties return.
	 */
	public void setContainer(ContainerImpl container) {
        m_containerImpl = container;
        m_hostManager = m_containerImpl.getHostManager();
    }
	
	//AbstractFrameworkComponent overrides

	public void init(IComponentContext context) {
        // Everything below uses super.m_context, which this call sets up, so it must stay first.
        super.init(context);
        // If bradetec.mf.DS.startactive is enabled for this start, reset it
        // to false in container.ini.
        loadNonConfiguredINIList();
		
        // loadNonConfiguredINIList must run before this point, because generateINIProps, reached
        // through generateContainerINI, consults m_nonConfiguredPropSet to decide which old keys
        // survive.
        if(Boolean.getBoolean("bradetec.mf.DS.startactive")) {
        	super.m_context.logMessage(
        		"bradetec.mf.DS.startactive is enabled for this start; resetting it to false in container.ini", 
        		3
        	);
            generateContainerINI();
        }
		
        // For domain D1 this yields "D1.AGENT MANAGER:ID=AGENT MANAGER", the target used by
        // centrallyLogMessage.
        m_agentManager = context.getComponentName().getDomainName() + '.' + "AGENT MANAGER" + ":ID=" + "AGENT MANAGER";
        // init the component attributes from the configuration element
        IElement config = context.getConfiguration(true);
        m_configID = config.getIdentity().getName();
        IAttributeSet containerAttrs = config.getAttributes();
        
		// console logging
		Boolean logConsole = (Boolean)containerAttrs.getAttribute("LOG_TO_CONSOLE");
		// Console logging defaults to on when LOG_TO_CONSOLE is absent. It is set before the file
		// setup so that a failure there can still be reported.
		setLogToConsole(logConsole == null ? Boolean.TRUE : logConsole);
		
		// disk logging
		String fileName = (String)containerAttrs.getAttribute("LOG_FILE");
		// The default must be set before setLogFile, because a null LOG_FILE falls back to
		// m_defaultLogFile.
		m_defaultLogFile = getContainerName() + FILELOG_SUFFIX;
		try {
			// setLogFile runs before setLogToFile because the RollingFileLogger is created with
			// getLogFile(), which resolves m_logDir. Any exception in this block is logged and
			// init carries on with console logging only.
			setLogFile(fileName == null ? m_defaultLogFile : fileName);
			
			Boolean logToFile = (Boolean)containerAttrs.getAttribute("LOG_TO_FILE");
			setLogToFile(logToFile == null ? Boolean.TRUE : logToFile);
			
			Long logFileThresholdSize = (Long)containerAttrs.getAttribute("LOG_FILE_SIZE_THRESHOLD");
			// Applied after the logger exists, but setLogFileSizeThreshold forwards a value only
			// when it differs from the field. A configured 33554432 is passed on, while the
			// default 16777216 is already in the logger through setLogToFile.
			setLogFileSizeThreshold(logFileThresholdSize == null ? new Long(16777216L) : logFileThresholdSize);
			
			Long logFileRolloverThresholdSize = (Long)containerAttrs.getAttribute("LOG_FILE_ROLLOVER_SIZE_THRESHOLD");			
			// As with the size threshold, only a value that differs from the current field
			// (1048576 by default) reaches the logger through setRolloverThreshold.
			setLogFileRolloverSizeThreshold(logFileRolloverThresholdSize == null ? new Long(1048576L) : logFileRolloverThresholdSize);
			
			Boolean actionalLogInterceptor = (Boolean)containerAttrs.getAttribute("ACTIONAL_LOG_INTERCEPTOR");
			setActionalLogInterceptor(actionalLogInterceptor == null ? m_defaultActionalLogInterceptor : actionalLogInterceptor);
		}
		catch (Exception ex) {
			super.m_context.logMessage("Failed to setup container log file, trace follows...", ex, 1);
		}
		
		//central logging
		Boolean centrallyLogMessages = (Boolean)containerAttrs.getAttribute("ENABLE_CENTRALIZED_LOGGING");
		// Runs as a scheduled task so that init does not block until boot. It applies the domain
		// and container logging settings only if boot completes before the container starts
		// closing.
		Runnable centralLoggingConfigurator = new Runnable() {
			public void run() {
				if (waitForContainerToBoot()) {
					setCentrallyLogMessages();
				}
			}
		};
		// Message loggers are already registered, so container logging starts here with console
		// and file output in place.
		m_context.scheduleTask(centralLoggingConfigurator, new Date());
		
		// start container logging
        m_containerImpl.beginLogging();
        
		Boolean localCLI = (Boolean)containerAttrs.getAttribute("COMMAND_LINE");
		try {
			// A missing COMMAND_LINE attribute means off, unless the cli system property forces it
			// on. A failure to start is logged rather than thrown.
			setCommandLine(localCLI == null ? Boolean.FALSE : localCLI);
		}
		catch (MFException ex) {
			super.m_context.logMessage(ex.getMessage(), 2);		
		}

		// Get access to the task scheduler and notification publisher
		m_taskScheduler = (TaskScheduler)m_container.getTaskScheduler();
		m_notificationPublisher = (NotificationPublisher)m_container.getNotificationPublisher();

		//Metrics initialisation
		IMetricInfo[] agentMetricsInfo = getMetricsInfo();
		IMetricInfo[] taskSchedulerMetricsInfo = TaskScheduler.getMetricsInfo();
		IMetricInfo[] notificationPublisherMetricsInfo = NotificationPublisher.getMetricsInfo();
		
		IMetricInfo[] infos = new IMetricInfo[agentMetricsInfo.length + taskSchedulerMetricsInfo.length + notificationPublisherMetricsInfo.length];
		System.arraycopy(agentMetricsInfo, 0, infos, 0, agentMetricsInfo.length);
		System.arraycopy(taskSchedulerMetricsInfo, 0, infos, agentMetricsInfo.length, taskSchedulerMetricsInfo.length);
		System.arraycopy(notificationPublisherMetricsInfo, 0, infos, agentMetricsInfo.length + taskSchedulerMetricsInfo.length, notificationPublisherMetricsInfo.length);

		// Ensure metrics support enabled and connect the manager
		m_metricsRegistrar = super.m_context.initMetricsManagement(infos);
		// Creates the three statistics before any enableMetrics call can register them. The
		// scheduler and publisher get the registrar just after.
		initMetrics();
		m_taskScheduler.initMetrics(m_metricsRegistrar);
		m_notificationPublisher.initMetrics(m_metricsRegistrar);
		
		// Pushes the current mask through this class's override, so the tracing integration and
		// the container impl see the same value. The call is skipped entirely if the tracing
		// integration has already received an update.
		this.setTraceMask(super.getTraceMask());
		m_agentName = super.m_context.getComponentName();
		
		// Besides marking readiness, this flag decides whether the logging setters print
		// "(Re)started" messages, which keeps them quiet during init itself.
		this.m_initialized = true;	// ready to receive configuration updates

	}
	
    
	private HashSet m_nonConfiguredPropSet;
	
	/**
	 * Builds the set of container.ini keys that configuration does not regenerate. The set stays
	 * empty when no launcher version is set, the template file is missing, or reading it fails.
	 */
	private void loadNonConfiguredINIList(){
		m_nonConfiguredPropSet = new HashSet();
		
	   	try{
	   		File iniPropsFile = null;
	   		if (IContainer.CURRENT_LAUNCHER_VERSION != null) {
				File launcherHomeDir = new File(new File(BRADETEC_HOME), IContainer.LAUNCHER_DIR);	
				iniPropsFile = new File( new File(launcherHomeDir,"container_templates"), "container_ini.prop");
	   		}
	   		
	   		if (iniPropsFile != null && iniPropsFile.exists()) {
		 		Properties props = ContainerUtil.readProperties(new FileInputStream(iniPropsFile));
		 		
		 		Enumeration iniList = props.keys();
		 		
		 		while(iniList.hasMoreElements())
		 		{
		 			String prop = (String)iniList.nextElement();
		 			// Any value other than a case-insensitive "true" counts as not configured.
		 			// "K=false" and "K=yes" both add K, while "K=TRUE" does not.
		 			boolean configured = new Boolean(props.getProperty(prop)).booleanValue();
		 			if( !configured ){
		 				// Keys are stored as read, but generateINIProps looks them up by
		 				// key.toUpperCase(), so only keys written in upper case in the template
		 				// are matched.
		 				m_nonConfiguredPropSet.add(prop);
		 			}
		 		}
	   		}
	    } catch(IOException e){
	    	super.m_context.logMessage("Failed to load container.ini information, trace follows...", e, 2);
	    }
	}	
	
	/**
	 * The notifier is created here and started by a task after boot. If the container closes
	 * first, the notifier is created but never started.
	 */
	public synchronized void start() {
        super.start();
        m_containerStateNotifier = new ContainerStateNotifier(this, super.m_context);
		Runnable stateNotifierStarter = new Runnable() {
			public void run() {
				if(waitForContainerToBoot()) {
					m_containerStateNotifier.start();
				}
			}
		};
		m_context.scheduleTask(stateNotifierStarter, new Date());
	}
    /**
     * Only cleans up the notifier if start created one, and then sets the inherited state field
     * directly without calling super.stop.
     */
    public synchronized void stop() {
        if (m_containerStateNotifier != null) {
			m_containerStateNotifier.cleanup();
		}
		super.m_state = 1;
    }
    public void destroy() {}
	
	/**
	 * Only the three system metrics are handled here, each registered with its own statistic;
	 * every ID in the array, recognised or not, is also passed to the scheduler and the publisher.
	 */
	public synchronized void enableMetrics(IMetricIdentity[] ids) {
		for (int i = 0; i < ids.length; i++) {
			if (ids[i].equals(IAgentProxy.SYSTEM_MEMORY_CURRENTUSAGE_METRIC_ID)) {
				m_metricsRegistrar.registerMetric(IAgentProxy.SYSTEM_MEMORY_CURRENTUSAGE_METRIC_ID, m_memoryUsageStatistic);
			} else if (ids[i].equals(IAgentProxy.SYSTEM_MEMORY_MAXUSAGE_METRIC_ID)) {
				m_metricsRegistrar.registerMetric(IAgentProxy.SYSTEM_MEMORY_MAXUSAGE_METRIC_ID, m_maxMemoryUsageStatistic);
			} else if (ids[i].equals(IAgentProxy.SYSTEM_THREADS_CURRENTTOTAL_METRIC_ID)) {
				m_metricsRegistrar.registerMetric(IAgentProxy.SYSTEM_THREADS_CURRENTTOTAL_METRIC_ID, m_totalThreadsStatistic);
			}
		}
		m_taskScheduler.enableMetrics(ids);
		m_notificationPublisher.enableMetrics(ids);
	}

	/**
	 * Mirror of enableMetrics. The three agent statistics stay allocated and can be registered
	 * again later.
	 */
	public synchronized void disableMetrics(IMetricIdentity[] ids) {
		for (int i = 0; i < ids.length; i++) {
			if (ids[i].equals(IAgentProxy.SYSTEM_MEMORY_CURRENTUSAGE_METRIC_ID)) {
				m_metricsRegistrar.unregisterMetric(IAgentProxy.SYSTEM_MEMORY_CURRENTUSAGE_METRIC_ID);
			} else if (ids[i].equals(IAgentProxy.SYSTEM_MEMORY_MAXUSAGE_METRIC_ID)) {
				m_metricsRegistrar.unregisterMetric(IAgentProxy.SYSTEM_MEMORY_MAXUSAGE_METRIC_ID);
			} else if (ids[i].equals(IAgentProxy.SYSTEM_THREADS_CURRENTTOTAL_METRIC_ID)) {
				m_metricsRegistrar.unregisterMetric(IAgentProxy.SYSTEM_THREADS_CURRENTTOTAL_METRIC_ID);
			}
		}
		m_taskScheduler.disableMetrics(ids);
		m_notificationPublisher.disableMetrics(ids);
	}
	
	// MBean attributes and operations
	public String getHostname() {
		// Returns the host name held statically by the notification class, not a per-call lookup.
		return MFNotification.HOST;
	}

	public Boolean getStartupComplete() {
		return new Boolean(m_frameworkContext.getContainer().isBooted());
	}

	public Boolean getCommandLine() {
		return new Boolean(m_commandLineEnabled);
	}

	/**
	 * Outcomes: requesting the current state returns at once. Enabling while booted runs the
	 * parser on the calling thread inside the container monitor; enabling before boot hands off to
	 * a daemon thread. Disabling cancels the parser.
	 */
	public synchronized void setCommandLine(Boolean enabled) throws MFException {
		boolean enableCommandLine = enabled.booleanValue();
		// When bradetec.mf.cli is true, a request to disable the CLI is turned into an enable.
		// Disabling an already running CLI throws.
		if(!enableCommandLine && m_forceCLI) {
			if(m_commandLineEnabled) {
				throw new MFException("CLI cannot be disabled");
			}
			enableCommandLine = true;
		}
		// Compared after the forced override, so with the cli property set, a disable request on a
		// stopped CLI becomes an enable and continues.
		if (m_commandLineEnabled == enableCommandLine) {
			return;
		}
		if (enableCommandLine) {
			// (re)start the command line
			if (!m_cliInitialized) {
				try {
					AgentCLI.init(this);
				}
				catch (NoSuchMethodException ex) {
					MFException exception = new MFException("Failed to initialize command line");
					exception.setLinkedException(ex);
					throw exception;
				}
			}
			// check if the container is booted (otherwise spawn thread to wait until it is)
			synchronized (m_container) {
				// Checked under the container monitor, the same monitor the starter thread waits
				// on, so a boot cannot slip between this check and the wait.
				if (m_container.isBooted()) {
					super.m_context.logMessage("Command line started", 3);
					AgentCLI.readParseExecute();
				} else {
					// The reader thread polls the booted flag every second while holding and
					// releasing the monitor through wait. It quits silently if the container
					// starts closing or the thread is interrupted.
					Thread cliStarter = new Thread("AGENT - CLI Reader") {
						public void run() {
							synchronized (m_container) {
								while (!m_container.isBooted()) {
									if (m_container.isClosing()) {
										return;
									}
									try {
										m_container.wait(1000L);
									} 
									catch (InterruptedException ex) {
										return;
									}
								}
								AgentCLI.readParseExecute();
							}
						}
					};
					cliStarter.setDaemon(true);
					cliStarter.start();
				}
				// Set as soon as the parser is started or handed to the waiting thread, so
				// getCommandLine reports true even before a deferred reader has begun.
				m_commandLineEnabled = true;
			}
		} else {
			// stop the command line parser
			try {
				// If cancelling throws, the stack trace is printed and m_commandLineEnabled stays
				// true, so a later disable request tries again.
				AgentCLI.cancelReadParseExecute();
				m_commandLineEnabled = false;
				super.m_context.logMessage("Command line stopped", 3);
			}
			catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	}

	public Boolean getLogToConsole() {
		return new Boolean(m_logToConsole);
	}
	
	/**
	 * Enabling when a logger already exists does nothing. Disabling logs "Stopped" before the
	 * logger is removed, so that message still reaches the console.
	 */
	public void setLogToConsole(Boolean enabled) {
		m_logToConsole = enabled.booleanValue();
		if (m_logToConsole) {
			if (m_consoleLogger == null) {
				m_consoleLogger = new ConsoleLogger(this, m_stdout);
				m_containerImpl.addMessageLogger(m_consoleLogger);
				if(m_initialized) {
					super.m_context.logMessage("(Re)started logging to console", 3);
				}
			}
		} else {
			if (m_consoleLogger != null) {
				super.m_context.logMessage("Stopped logging to console", 3);
				m_containerImpl.removeMessageLogger(m_consoleLogger);
				m_consoleLogger = null;
			}
		}
	}

	public Boolean getLogToFile() {
		return new Boolean(m_logToFile);
	}
	
	/**
	 * A new RollingFileLogger is opened at getLogFile() with the current size threshold. Disabling
	 * logs first and then removes and closes the logger, so the "Stopped" line is the last entry
	 * in the file.
	 */
	public void setLogToFile(Boolean enabled) throws Exception {
		m_logToFile = enabled.booleanValue();
		if (m_logToFile) {
			if (m_fileLogger == null) {
				m_fileLogger = new RollingFileLogger(super.m_context, getLogFile(), m_containerImpl.getContainerIdentity().getCanonicalName());
				m_fileLogger.setSizeThreshold(m_logFileThreshold);
				m_containerImpl.addMessageLogger(m_fileLogger);
				if(m_initialized) {
					super.m_context.logMessage("(Re)started logging to disk", 3);
				}
			}
		} else {
			if (m_fileLogger != null) {
				super.m_context.logMessage("Stopped logging to disk", 3);
				m_containerImpl.removeMessageLogger(m_fileLogger);
				m_fileLogger.close();
				m_fileLogger = null;
			}
		}
	}

	/**
	 * Resolves the stored path against the working directory; "C1.log" with working directory
	 * /work gives /work/C1.log. Throws if called before any setLogFile has set m_logDir.
	 */
	public String getLogFile() {
		return new File(m_logDir).getAbsolutePath();
	}
	
	public void setLogFile(String path) throws Exception {

		// A null or empty path means the default, so clearing LOG_FILE through the attribute
		// reverts to the name built from the container name.
		if (path == null || path.length() == 0) {
			path = m_defaultLogFile;
		}
		String oldFile = m_logDir;
		m_logDir = path;
		
		// Under the launcher, a non-default path is written to a log_location file in the working
		// directory, replacing any earlier one. Choosing the default path leaves that file as it
		// is.
		if ((IContainer.CURRENT_LAUNCHER_VERSION != null) && (!m_logDir.equals(m_defaultLogFile))) {
			File logLocationFile = new File("log_location");
			logLocationFile.delete();
			PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(logLocationFile, false)), true);
			writer.print(m_logDir);
			writer.close();
		}
		RollingFileLogger fileLogger = m_fileLogger;
		// When file logging is off or no logger exists, only the stored path changes; the next
		// setLogToFile(true) opens the logger there.
		if (m_logToFile && fileLogger != null) {
			try {
				fileLogger.resetLogDirectory(path);
			}
			catch (Exception ex) {
				// restore the previous path before throwing error
				m_logDir = oldFile;
				throw ex;
			}
		}
	}

	/**
	 * Reports 0 while no file logger exists, for example after LogToFile was turned off.
	 */
	public Long getLogFileSize() {
		RollingFileLogger fileLogger = m_fileLogger;
		return new Long(fileLogger == null ? 0L : fileLogger.length());
	}
	
	public Long getLogFileSizeThreshold() {
		return new Long(m_logFileThreshold);
	}
	
	public void setLogFileSizeThreshold(Long thresholdSize) {
		RollingFileLogger fileLogger = m_fileLogger;
		// The logger is told only when the value actually changes. The field is updated in every
		// case, so a logger created later by setLogToFile picks up the new value.
		if (thresholdSize.longValue() != m_logFileThreshold && fileLogger != null) {
			fileLogger.setSizeThreshold(thresholdSize);
		}
		m_logFileThreshold = thresholdSize.longValue();
	}

	public Long getLogFileRolloverSizeThreshold() {
		return new Long(m_logFileRolloverThreshold);
	}
	
	public void setLogFileRolloverSizeThreshold(Long thresholdSize) {
		RollingFileLogger fileLogger = m_fileLogger;
		// The rollover threshold reaches the logger only through this call; setLogToFile passes
		// just the size threshold when it creates a logger.
		if (thresholdSize.longValue() != m_logFileRolloverThreshold && fileLogger != null) {
			fileLogger.setRolloverThreshold(thresholdSize);
		}		
		m_logFileRolloverThreshold = thresholdSize.longValue();
	}
	
	public Boolean getActionalLogInterceptor() {
		return new Boolean(m_actionalLogInterceptor);
	}
	
	/**
	 * Only enabling does work here; disabling just clears the flag. Whenever the flag is set, the
	 * interceptor's two properties are pushed again from the container's SYSTEM_PROPERTIES set.
	 */
	public void setActionalLogInterceptor(Boolean enabled) throws Exception {
		m_actionalLogInterceptor = enabled.booleanValue();
		if (m_actionalLogInterceptor && m_context != null) {
			IElement config = m_context.getConfiguration(true);
			IAttributeSet containerAttrs = config.getAttributes();
			IAttributeSet systemProps = (IAttributeSet)containerAttrs.getAttribute("SYSTEM_PROPERTIES");
			
			Integer maxMsgSize = null;
			Boolean disableLogOutput = null;
			// With an empty or missing SYSTEM_PROPERTIES set, both values stay null when handed to
			// the interceptor. A maxMsgSize of "2048" becomes 2048, while "abc" or an absent entry
			// gives null.
			if (systemProps != null && systemProps.getAttributes().entrySet().size() > 0) {
				String maxMsgProp = (String)systemProps.getAttribute("com.galletro.actional.interceptor.soniclog.maxMsgSize");
				if (maxMsgProp != null) {
					try {
						maxMsgSize =  new Integer(maxMsgProp);
					}
					catch (NumberFormatException ex) {
						maxMsgSize = null;
					}
				} else {
					maxMsgSize =  null;
				}
				
				// new Boolean on a null or non-"true" String yields false, so when other system
				// properties exist but this one does not, disableLogOutput becomes FALSE rather
				// than null.
				disableLogOutput = new Boolean((String)systemProps.getAttribute("com.galletro.actional.interceptor.soniclog.disableLogOutput"));
			}
			
			SonicLogInterceptor.updateLoggingProperty("com.galletro.actional.interceptor.soniclog.maxMsgSize", maxMsgSize);
			SonicLogInterceptor.updateLoggingProperty("com.galletro.actional.interceptor.soniclog.disableLogOutput", disableLogOutput);
			m_containerImpl.logMessage(null, "Sonic logging interceptor enabled", 3);
		}
	}
	
	public Integer getMaxThreads() {
		return new Integer(m_taskScheduler.getMaxThreads());
	}
	
	public Integer getMinThreads() {
		return new Integer(m_taskScheduler.getMinThreads());
	}

	public String ping(String pingMessage) {
		return pingMessage;
	}

	public IContainerState getContainerState() throws Exception {
		return m_container.getContainerState();
	}

	/**
	 * The task fires secondsDelay × 1000 ms from now, so 5 schedules it 5000 ms ahead.
	 * Runtime.halt ends the JVM with status 1 without running shutdown hooks.
	 */
	public void terminate(Integer secondsDelay) {
		Runnable terminator = new Runnable() {
			public void run() {
				if (m_containerImpl != null) {
					m_containerImpl.logMessage(null, "QA CRASH INITIATED!", 3);
				}
				Runtime.getRuntime().halt(1);
			}
		};
		m_frameworkContext.scheduleTask(terminator, new Date(System.currentTimeMillis() + (secondsDelay.intValue() * 1000)));
	}

	public String diagnose(String instructions) {
		return m_containerImpl.diagnose(instructions);
	}
	
	public void shutdown() {
		shutdown(IContainerExitCodes.NORMAL_SHUTDOWN);
	}

	/**
	 * The system property is read on each call, so it can be changed without restarting this
	 * component.
	 */
	public void restart() throws MFException {
		boolean allowRestart = Boolean.getBoolean("bradetec.mf.allowRestart");
		if (!allowRestart) {
			throw new MFException("Restart by container's parent shell/process is not supported");
		}
		// restart and cleanRestart both exit with code 14, while shutdown uses 0. They work only
		// when bradetec.mf.allowRestart is true.
		shutdown(IContainerExitCodes.RESTART);
	}

	public void cleanRestart() throws MFException {
		boolean allowRestart = Boolean.getBoolean("bradetec.mf.allowRestart");
		if (!allowRestart) {
			throw new MFException("Restart by container's parent shell/process is not supported");
		}
		// Same guard as restart, but passes cleanRestart=true on to the container's shutdown.
		shutdown(IContainerExitCodes.RESTART, true);
	}

	/**
	 * Until this runs, permission and audit handling is skipped in handleElementChange,
	 * handleFileChange and setTraceMask. Calling it again replaces both managers with new
	 * instances.
	 */
	synchronized void initFineGrainedSecurity() {
		m_permissionsManager = new PermissionsManager((IFrameworkComponentContext)super.m_context);
		m_auditManager = new AuditManager((IFrameworkComponentContext)super.m_context, m_containerImpl.m_mbeanServer);
	}
	
	IPermissionsManager getPermissionsManager() {
		return m_permissionsManager;
	}
	IAuditManager getAuditManager() {
		return m_auditManager;
	}

	void shutdown(int exitCode) {
		shutdown(exitCode, false);
	}

	/**
	 * Returns at once if the container is already closing, so repeated shutdown requests do
	 * nothing. Otherwise the container shutdown runs on a new non-daemon thread and this method
	 * returns before it finishes.
	 */
	void shutdown(final int exitCode, final boolean cleanRestart) {
		if (m_container.isClosing()) {
			// abort
			return;
		}
		
		// run the container shutdown in a separate thread
		new Thread("AGENT - Shutdown Handler") {
			public void run() {
				m_container.shutdown(exitCode, cleanRestart);
			}
		}.start();
	}

	/**
	 * Maps the remote call to a status sentence: an exact "PING" echo is success; null or any
	 * other reply is failure; an invocation timeout means unreachable; any other exception is
	 * reported with its text.
	 */
	String remotePing(String containerName, long timeout) {
	    try {
	        String retValue = m_containerImpl.remotePing(containerName, "PING", timeout);
	        if (retValue == null || !retValue.equals("PING")) {
			    return "Ping failed.";
	        } else {
	            return "Ping succeeded.";
	        }
	    }
        catch (InvokeTimeoutException ite) {
            return "Destination container unreachable.";
        }
	    catch(Exception e) {
		    return "Ping failed: " + e.toString();
	    } 
	}

	// AGENT CLI support operations

	public void reloadComponent(String id) throws Exception {
		// The agent itself and the directory service component are refused; any other ID is handed
		// to the container impl.
		if (!(id.equals("AGENT") || id.equals("DIRECTORY SERVICE"))) {
			m_containerImpl.reloadComponent(id);
		}
		else {
			throw new MFException("Cannot reload ID=" + id);
		}
	}

	/**
	 * Null arguments are turned into -1 before they reach RollingFileLogger.read, which decides
	 * the tail position and default length. An IOException is rethrown as an unchecked
	 * MFRuntimeException.
	 */
	public String getLogExtract(Long fromPosition, Long readLength) {
		
		if (fromPosition == null) {
			fromPosition = new Long(-1L);
		}
		if (readLength == null) {
			readLength = new Long(-1L);
		}
		RollingFileLogger fileLogger = m_fileLogger;
		if (m_logToFile && fileLogger != null) {
			try {
				return new String(fileLogger.read(fromPosition.longValue(), readLength.longValue()));
			}
			catch (IOException ex) {
				MFRuntimeException mfe = new MFRuntimeException("Failed to read container log file");
				mfe.setLinkedException(ex);
				throw mfe;
			} 
		}
		else {
			return "<log to file disabled>";
		}
		
	}
	
	// returns a composite type consisting of the log extract (String type) and the current log file size (Long type)
	public CompositeData getLogExtractAndLogFileSize(Long fromPosition,
			Long readLength) {
		// When file logging is on, the extract comes from getLogExtract and the size is read
		// separately afterwards. When it is off, the placeholder text is paired with 0. An
		// OpenDataException is logged and null is returned.
		RollingFileLogger fileLogger = m_fileLogger;
		if (m_logToFile && fileLogger != null) {
			try {
				// the composite data object containing the litany of items to return e.g. logFileSize and logExtract
				Object[] itemValues = { getLogExtract(fromPosition,
						readLength), new Long(m_logToFile ? m_fileLogger.length() : 0L) };

				return new CompositeDataSupport(LOG_COMPOSITE_TYPE, LOG_COMPOSITE_TYPE_ITEM_NAMES, itemValues);
			} catch (OpenDataException e) {
				super.m_context.logMessage("Failed to create container log extract, trace follows...", e, 2);
				return null;
			}	
		} else {
			try {
				Object[] itemValues = { "<log to file disabled>", new Long(0L) };
				return new CompositeDataSupport(LOG_COMPOSITE_TYPE, LOG_COMPOSITE_TYPE_ITEM_NAMES, itemValues);
			} catch (OpenDataException e) {
				super.m_context.logMessage("Failed to create container log extract, trace follows...", e, 2);
				return null;
			}
		}
	}
	

    public void loadComponent(String id, String domainName, String configID, Boolean start, Integer traceMask) throws Exception {
		// The domainName argument is accepted for the operation signature but not passed on.
		m_frameworkContext.loadComponent(id, configID, start, traceMask);
    }

	public void unloadComponent(String id) throws Exception {
		// Besides unloading, the component's runtime configuration is deleted. The agent and
		// directory service IDs are refused as in reloadComponent.
		if (!(id.equals("AGENT") || id.equals("DIRECTORY SERVICE"))) {
			m_frameworkContext.unloadComponent(id);
			m_containerImpl.deleteRuntimeConfiguration(id);
		} else {
			throw new MFException("Cannot unload ID=" + id);
		}
	}

	public void setInitialConfigVersion(long version) {
		// One-shot: any version of 0 or more locks it, so after setInitialConfigVersion(0) a
		// second call throws IllegalStateException.
		if (m_initialConfigVersion > -1) {
			throw new IllegalStateException("Initial config version already set");
		}
		m_initialConfigVersion = version;
	}

	// DS element change notification
	public void receiveChangedElement(IBasicElement element) {
		// If the container starts closing before boot, the update is dropped without taking a turn
		// in the queue.
		if (waitForContainerToBoot()) {
			if ((m_traceMask & Agent.TRACE_CONFIGURATION_CACHE) > 0 && (m_traceMask & Agent.TRACE_DETAIL) > 0) {
				m_container.logMessage(null, "Received 1 configuration update", 7);
			}
			// Order matters: the caller first takes its turn in the FIFO, then the lock, and the
			// finally block releases the turn even when reporting throws, so later receivers are
			// not left blocked.
			waitForDSUpdateReceiverTurn();
			try {
				synchronized (m_asyncDSUpdateReceiverLock) {
					internalReceiveChangedElement(element);
				}
			}
			finally {
				notifyNextDSUpdateReceiver();
			}
		}
	}
	
    /**
     * Same sequence as the single-element variant, but the whole array is reported inside one turn
     * and one lock hold, so its elements cannot interleave with another receiver's.
     */
    public void receiveChangedElements(IBasicElement[] elements) {
        if (waitForContainerToBoot()) {
			if ((m_traceMask & Agent.TRACE_CONFIGURATION_CACHE) > 0 && (m_traceMask & Agent.TRACE_DETAIL) > 0) {
				m_container.logMessage(null, "Received " + elements.length + " configuration update(s)", 7);
			}
            waitForDSUpdateReceiverTurn();
			try {
				synchronized (m_asyncDSUpdateReceiverLock) {
					for (int i = 0; i < elements.length; i++) {
						internalReceiveChangedElement(elements[i]);
					}
				}
			}
			finally {
				notifyNextDSUpdateReceiver();
			}
       }
    }

    /**
     * Directory elements are reported as a batch through reportChangedElements rather than element
     * by element.
     */
    public void receiveChangedElements(IDirElement[] elements) {
        if (waitForContainerToBoot()) {
			if ((m_traceMask & Agent.TRACE_CONFIGURATION_CACHE) > 0 && (m_traceMask & Agent.TRACE_DETAIL) > 0) {
				m_container.logMessage(null, "Received " + elements.length + " new configuration(s)", 7);
			}
        	waitForDSUpdateReceiverTurn();
			try {
				synchronized (m_asyncDSUpdateReceiverLock) {
					m_containerImpl.reportChangedElements(elements);
				}
			}
			finally {
				notifyNextDSUpdateReceiver();
			}
        }
    }

	private void internalReceiveChangedElement(IBasicElement element) {
		m_containerImpl.reportChangedElement(element);
	}
    
    
    private void waitForDSUpdateReceiverTurn() {
		// Example: threads A, B and C call in that order, giving the list [A, B, C]. B and C wait
		// until A's notifyNextDSUpdateReceiver removes A; then B is at index 0 and proceeds. An
		// interrupt is swallowed and the wait resumes.
		synchronized (m_asyncDSUpdateReceivers) {
			m_asyncDSUpdateReceivers.add(Thread.currentThread());
			while (m_asyncDSUpdateReceivers.get(0) != Thread.currentThread()) {
				try {
					m_asyncDSUpdateReceivers.wait();
				}
				catch (InterruptedException ex) {
					// consume
				}
            }
        }
    }

	/**
	 * Removes index 0 on the assumption that the caller is the head that
	 * waitForDSUpdateReceiverTurn admitted. notifyAll wakes every waiter, and only the new head
	 * leaves its loop.
	 */
	private void notifyNextDSUpdateReceiver() {
		synchronized (m_asyncDSUpdateReceivers) {
			m_asyncDSUpdateReceivers.remove(0);
			m_asyncDSUpdateReceivers.notifyAll();
		}
	}
    
    
    /**
     * Returns true only when the container has booted and is not closing. It polls once a second
     * while holding the container monitor, which wait releases, and it returns false on closing or
     * interruption.
     */
    private boolean waitForContainerToBoot() {
	    synchronized(m_container) {
            while (!m_container.isBooted()) {
                if (m_container.isClosing()) {
                    return false;
                }
                try {
                    m_container.wait(1000);
                } catch (InterruptedException ie) {
                    return false;
                }
            }
            return !m_container.isClosing();
        }
    }

	/**
	 * Only the agent is refused here. The stop operation is invoked on "<container>:ID=<id>" with
	 * no arguments, like startComponent and clearError below.
	 */
	public void stopComponent(String id) throws Exception {
		if (id.equals("AGENT")) {
			throw new MFException("Cannot stop ID=" + id);
		}
		m_frameworkContext.invoke(
			getContainerName() + ':' + "ID=" + id, 
			"stop", 
			new Object[0], 
			new String[0],
			true, 0);
	}

	public void startComponent(String id) throws Exception {
		m_frameworkContext.invoke(
			getContainerName() + ':' + "ID=" + id, 
			"start", 
			new Object[0], 
			new String[0],
			true, 0);
	}

	public void clearError(String id) throws Exception {
		m_frameworkContext.invoke(
			getContainerName() + ':' + "ID=" + id, 
			"clearError", 
			new Object[0], 
			new String[0],
			true, 0);
	}

	public void clearLogFile() {
		RollingFileLogger fileLogger = m_fileLogger;
		// Does nothing when file logging is off. The "truncated" message is logged only after a
		// successful clear, so it becomes the first line of the emptied file.
		if (m_logToFile && fileLogger != null) {
			try {
				m_fileLogger.clearLogFile();
			} 
			catch (IOException ex) {
				MFRuntimeException runtimeException = new MFRuntimeException("Failed to clear container log file");
				runtimeException.setLinkedException(ex);
				throw runtimeException;
			}
			super.m_context.logMessage("Container log file truncated", 3);
		}
	}
	
	public void saveLogFile(String path) {
		RollingFileLogger fileLogger = m_fileLogger;
		// Copies through the logger; an IOException is rethrown as an unchecked MFRuntimeException
		// that names the target path.
		if (m_logToFile && fileLogger != null) {
			try {
				fileLogger.saveLogFile(path);
			} catch (IOException ex) {
				MFRuntimeException runtimeException = new MFRuntimeException("Failed to save container log file to " + path);
				runtimeException.setLinkedException(ex);
				throw runtimeException;
			}
			super.m_context.logMessage("Container log file copied to " + path, 3);
		}
	}

	public void attemptLogFileRollover() throws IOException {
		RollingFileLogger fileLogger = m_fileLogger;
		// Manual trigger used by the QA-only operation; it does nothing when file logging is off.
		if (m_logToFile && fileLogger != null) {

			super.m_context.logMessage("Manual rollover attempt of container log file initiated", 7);

			fileLogger.attemptLogFileRollover();	
		}
	}	
	
	public String getFaultToleranceRole() {
		// A container without fault tolerance reports an empty role rather than null.
		return m_containerImpl.isFTContainer() ? m_containerImpl.getContainerFT().getRole() : "";
	}
	
	/**
	 * Non-fault-tolerant containers report state 0, and the String variant below looks up the text
	 * for that same index.
	 */
	public Short getFaultTolerantState() {
		return new Short(m_containerImpl.isFTContainer() ? m_containerImpl.getContainerFT().getState() : (short) 0);
	}
	
	public String getFaultTolerantStateString() {
		return IFaultTolerantState.STATE_TEXT[m_containerImpl.isFTContainer() ? m_containerImpl.getContainerFT().getState() : (short) 0];
	}

	public Boolean getAllowFailover() {
		return m_containerImpl.getAllowFailover();
	}

	public void setAllowFailover(Boolean allowFailover){
		m_containerImpl.setAllowFailover(allowFailover);
	}
	
	/**
	 * Unlike the other notifications sent here, log type 1 is set. The current role is attached as
	 * FaultToleranceRole.
	 */
	void sendFailoverNotification() {
		INotification notification = m_context.createNotification(
			(short) 0, 
			INotification.SUBCATEGORY_TEXT[0], 
			FAILOVER_NOTIFICATION_TYPE,
			2
		);
		notification.setLogType((short) 1);
		notification.setAttribute("FaultToleranceRole", m_containerImpl.getContainerFT().getRole());
		super.m_context.sendNotification(notification);
	}
	

	public void suspendActiveRole(Integer waitSeconds) throws MFException {
		// Requires fault tolerance, since getContainerFT is dereferenced directly. Any state other
		// than 2 throws with both state texts before anything is scheduled.
		short currentState = m_containerImpl.getContainerFT().getState();
		// state 2 is the active state
		if (currentState != 2) {
			throw new MFException("Cannot suspend \"" + IFaultTolerantState.STATE_TEXT[2] + 
				"\" state when container is in a \"" + IFaultTolerantState.STATE_TEXT[currentState] + "\" state.");
		}
		
        Runnable suspender = new Runnable() {
        	public void run() {
        		long waitTime;
				// With waitSeconds of 30 the wait is 30000 ms. With null or 0 it is the
				// fault-detection interval taken from the fault-tolerance object.
				if (waitSeconds == null || waitSeconds.intValue() == 0) {
					waitTime= m_containerImpl.getContainerFT().getFaultDetectionInterval();
				} else {
					waitTime = waitSeconds.intValue() * 1000;
				}
        		long startTime = System.currentTimeMillis();
				// suspend container ping
				PingThread pingThread = m_containerImpl.getPingThread();
				// Without a ping thread the task ends at once and nothing is suspended.
				if (pingThread != null) {
					m_containerImpl.logMessage(null, "Suspending \"" + IFaultTolerantState.STATE_TEXT[2] + "\" state for " + waitSeconds + " seconds...", 2);
					pingThread.suspendActiveState();
					// Sleeps in 2.5 s steps until the elapsed time exceeds the wait, so a 30000 ms
					// wait ends after roughly 30 to 32.5 s. If the container starts closing, the
					// task returns without resuming the ping thread.
					do {
						try {
							Thread.sleep(2500L);
						} 
						catch (InterruptedException ex) {}
						
						if (m_containerImpl.isClosing()) {
							return;
						}
					} while (System.currentTimeMillis() - startTime <= waitTime);

					// resume container ping
					if (pingThread != null) {
						m_containerImpl.logMessage(null, "...suspension complete", 3);
						pingThread.resumeAfterSuspend();
					}
				}
			}
        };
		// The suspension runs as a scheduled task, so the operation returns once the state check
		// passes.
		super.m_context.scheduleTask(suspender, new Date());

	}

	public Properties getJVMProperties() throws MFException {
		return m_hostManager.getJVMProperties();
	}
	
	public void downloadArchives() throws Exception {
        super.m_context.logMessage("downloadArchives was called: Updating archives... ", 3);
        // The log lines bracket the container's check of every cached archive against the
        // directory service.
        m_containerImpl.cacheAllArchivesIfNeeded(); // force check whether the cached components are up to date
        super.m_context.logMessage("...archives update is done", 3);
	}
 
	public void downloadArchives(String archivesRootDSpath, String newVersion) throws Exception {
        super.m_context.logMessage(
        	"downloadArchives was called: Updating archives from Directory Service folder \"" + archivesRootDSpath + "\" newVersion \"" + newVersion + "\"", 
        	3);
        // A path starting with the file-system URI prefix loses that prefix, third slash included,
        // so "<prefix>Archives" becomes "Archives/". A trailing slash is added when missing:
        // "/Archives" becomes "/Archives/".
        String dsArchivePath = archivesRootDSpath.startsWith("sonicfs:///") ? (archivesRootDSpath.substring("sonicfs:///".length())) : archivesRootDSpath;
        if (dsArchivePath.charAt(dsArchivePath.length() - 1) != '/')
        	dsArchivePath = dsArchivePath + '/';
        
        m_containerImpl.downloadArchives(dsArchivePath, newVersion);
        super.m_context.logMessage("...archives update is done", 3);
	}
	
	public void downloadFile(String dsPath) throws Exception {
		// force check whether the cached component is up to date
		m_containerImpl.cacheFileIfNeeded(dsPath, false, true);
        // Logged after the cache call returns; an exception from it propagates before this
        // message.
        super.m_context.logMessage("downloadFile updated Directory Service file \"" + dsPath + "\"", 3);
	}
	
	// NOTIFICATION ISSUANCE
	void sendStartupNotification() {
		// The startup notification is built like the others but is absent from NOTIFICATION_INFOS;
		// log type 0 is set as for the other lifecycle notifications.
		INotification notification = m_context.createNotification(
			(short) 0, 
			INotification.SUBCATEGORY_TEXT[0], 
			STARTUP_NOTIFICATION_TYPE,
			3
		);
		notification.setLogType((short) 0);
		super.m_context.sendNotification(notification);
	}
	
	void sendShutdownNotification(int exitCode) {
		INotification notification = m_context.createNotification(
			(short) 0, 
			INotification.SUBCATEGORY_TEXT[0], 
			SHUTDOWN_NOTIFICATION_TYPE,
			3
		);
		notification.setLogType((short) 0);
		notification.setAttribute(
			"ExitCode", 
			new Integer(exitCode)
		);
		// Codes outside the text table, negative ones included, fall into the catch and are
		// labelled "n/a"; the numeric ExitCode attribute is still set.
		try {
			notification.setAttribute(
				"ExitCodeString", 
				IContainerExitCodes.EXIT_CODE_TEXTS[exitCode] 
			);
		}
		catch(ArrayIndexOutOfBoundsException ex) {
			notification.setAttribute(
				"ExitCodeString", 
				"n/a" 
			);
		}
		super.m_context.sendNotification(notification);
	}
	
	/**
	 * Lets the receiver see the outcome of the load through LastError and LastErrorLevel; both may
	 * be null.
	 */
	void sendComponentLoadNotification(String id, String configID, String lastError, Integer lastErrorLevel) {
		INotification notification = m_context.createNotification(
			(short) 0, 
			INotification.SUBCATEGORY_TEXT[0], 
			LOAD_NOTIFICATION_TYPE,
			3
		);
		notification.setLogType((short) 0);
		notification.setAttribute("ID", id);
		notification.setAttribute("ConfigID", configID);
		notification.setAttribute("LastError", lastError);
		notification.setAttribute("LastErrorLevel", lastErrorLevel);
		super.m_context.sendNotification(notification);
	}

	void sendComponentUnloadNotification(String id) {
		INotification notification = m_context.createNotification(
			(short) 0, 
			INotification.SUBCATEGORY_TEXT[0], 
			UNLOAD_NOTIFICATION_TYPE,
			3
		);
		notification.setLogType((short) 0);
		notification.setAttribute("ID", id);
		super.m_context.sendNotification(notification);
	}
	
	/**
	 * LogLevel is the text for severityLevel from Level's table. ID is added only when non-null,
	 * so container-level messages carry just LogLevel and Message.
	 */
	void sendLogMessageNotification(String id, String message, int severityLevel) {
	 	INotification notification = m_context.createNotification(
 			(short) 0,
 			INotification.SUBCATEGORY_TEXT[1],
 			LOG_MESSAGE_NOTIFICATION_TYPE,
 			severityLevel
		);

		notification.setLogType((short) 0);
		notification.setAttribute("LogLevel", Level.LEVEL_TEXT[severityLevel]);

		if(id!=null) {
			notification.setAttribute("ID", id);
		}
		notification.setAttribute("Message", message);
		super.m_context.sendNotification(notification);
	}

	void sendContainerStateNotification() {
		INotification notification = m_context.createNotification(
			(short) 0, 
			INotification.SUBCATEGORY_TEXT[0], 
			CONTAINER_STATE_NOTIFICATION_TYPE,
			3
		);
		notification.setLogType((short) 0);
		IContainerState containerState = null;
		// If the state cannot be read, the notification is still sent with a null ContainerState
		// attribute.
		try {
			containerState = getContainerState();
		}
		catch (Exception ex) {
			if (DEBUG) {
				System.out.println("Agent.sendContainerStateNotification: error obtaining container state...");
			}
		}
		notification.setAttribute("ContainerState", containerState);
		super.m_context.sendNotification(notification);
	}

	/**
	 * Before boot, a task is scheduled that waits for boot and then calls this method again. After
	 * boot, changes are dropped while closing; container changes are filtered and applied, domain
	 * changes reset centralized logging, and every change goes to the permission and audit
	 * managers.
	 */
	public synchronized void handleElementChange(final IElementChange elementChange) {
		// if the container has not booted yet, defer handling to a task that waits for the boot
		final IContainer container = m_container;
		synchronized (container) {
			if (!container.isBooted()) {
				// The waiting task holds only the container monitor, not this object's lock, so
				// other synchronized agent methods keep running until boot.
				Runnable delayedHandler = new Runnable() {
					public void run() {
						synchronized (container) {
							while (!container.isBooted()) {
								if (container.isClosing()) {
									return;
								}
								try {
									container.wait(1000L);
								} 
								catch (InterruptedException ex) {}
							}
						}
						// Re-entering the synchronized method takes the agent lock again and
						// re-checks boot and closing before applying the change.
						handleElementChange(elementChange);
					}
				};
				m_frameworkContext.scheduleTask(delayedHandler, new Date());			
				return;
			}
		}
		if (container.isClosing()) {
			return;
		}
		IElementIdentity id = elementChange.getElement().getIdentity();
		String configID = id.getName();
		
		//ignore changes from previous sessions
		if (configID.equals(m_configID)) {
			// Changes older than the version recorded by setInitialConfigVersion are ignored;
			// while that is still -1, every version passes.
			long configVersion = id.getVersion();
			if (configVersion < m_initialConfigVersion) {
				return;
			}
			//handle modified container config elements (change type 1)
			if (elementChange.getChangeType() == 1) {
				
				// Only change type 1 is handled here, and only then is the element a delta; other
				// container change types fall through to the domain and manager checks.
				IDeltaElement changeElement = (IDeltaElement) elementChange.getElement();
				IDeltaAttributeSet attrs = (IDeltaAttributeSet) changeElement.getDeltaAttributes();
				String[] modifiedNames = attrs.getModifiedAttributesNames();
				String[] newNames = attrs.getNewAttributesNames();
				String[] deletedNames = attrs.getDeletedAttributesNames();
				// first check if we need to update container.ini and/or ds.xml
				boolean shouldGenerateINI = false;
				// Both flags are decided before anything is applied, so container.ini and ds.xml
				// are regenerated at most once per change.
				boolean shouldGenerateDSBoot = false;
				
				// The scan of modified names stops at the first attribute that belongs in
				// container.ini.
				for(int i = 0; i < modifiedNames.length; i++){
					if (Container.iniFileAttribute(modifiedNames[i])) {
						shouldGenerateINI = true;
						break;
					}
				}

				// New names are always scanned, since the HOSTS_DIRECTORY_SERVICE check for the
				// ds.xml boot file is made inside this same loop.
				for(int i = 0; i < newNames.length; i++){
					if (Container.iniFileAttribute(newNames[i])) {
						shouldGenerateINI = true;
					}
					if (newNames[i].equals("HOSTS_DIRECTORY_SERVICE")) {
						shouldGenerateDSBoot = true;
					}
				}

				// Deleted names are scanned only when neither the modified nor the new names
				// already require a rewrite.
				if (!shouldGenerateINI) {
					for(int i = 0; i < deletedNames.length; i++){
						if (Container.iniFileAttribute(deletedNames[i])) {
							shouldGenerateINI = true;
							break;
						}
					}
				}
				if(shouldGenerateINI) {
					generateContainerINI();					
				}
				
				if(shouldGenerateDSBoot) {
					generateDSBootFileIfNeeded();					
				}
				
				// apply the attribute changes which affect container behavior
				handleChangeContainerAttrs(modifiedNames, attrs);
				// Modified names are applied first, then new names, then deletions. Each
				// handleChangeContainerAttrs call has its own try block, so a failure on one list
				// does not stop the next.
				handleChangeContainerAttrs(newNames, attrs);
				handleDeletedContainerAttrs(deletedNames);	
			}
		}
		//handle domain config changes (change centralized logging)
		if (configID.equals(DOMAIN_CONFIG_ID)){
			// Runs for every change to the domain element, whatever its change type;
			// FORCE_CENTRALIZED_LOGGING is read again there.
			setCentrallyLogMessages();
		}
		
		// Every change that reaches this point is passed on, including ones for elements other
		// than the container's.
		if (m_permissionsManager != null) {
			m_permissionsManager.handleElementChange(elementChange);
		}
		if (m_auditManager != null) {
			m_auditManager.handleElementChange(elementChange);
		}
	}
	
	private void generateContainerINI() {
		File iniFile = new File("container.ini");
		// Nothing happens if container.ini is missing or is a directory. Any failure is logged,
		// and the method returns normally.
		if(iniFile.exists() && !iniFile.isDirectory()){
			try{
				String encryptedPwd = getINIPwd();
				Properties oldProps = getINIProps(iniFile, encryptedPwd);
				// A null property set ends the rewrite before any file is touched.
				if (oldProps == null) {
					return;			
				}
				File tempIniFile = new File("tmp_container.ini");
				
				// With a password, the new text is built in memory, the stored password is passed
				// through PBE.decrypt, and the output is encrypted again with it before being
				// written to the temporary file.
				if (encryptedPwd != null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					PrintWriter writer = new PrintWriter(out);	
					generateINIProps(oldProps, writer);
					String clearPwd = new String(PBE.decrypt(encryptedPwd.getBytes()));
					byte[] encryptedData = PBE.encrypt(out.toByteArray(), clearPwd);
					
					RandomAccessFile encFile = new RandomAccessFile(tempIniFile, "rw");
					encFile.setLength(0);
					encFile.write(encryptedData);
					encFile.close();
				} else {
					// generateINIProps closes the writer it is given. That close flushes the
					// temporary file before the delete and rename below, and in the encrypted
					// branch it completes the in-memory buffer before toByteArray.
					PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(tempIniFile, false)), true);
					generateINIProps(oldProps, writer);								
				}

				// The new file is fully written before the original is deleted, and the temporary
				// file then takes the original name.
				if (!iniFile.delete()) {
					throw new IOException("Could not modify " + iniFile.getAbsolutePath());
				}
				if (!tempIniFile.renameTo(iniFile)) {
					throw new IOException("Could not rename " + tempIniFile.getAbsolutePath() + " to " + iniFile.getAbsolutePath());
				}
				super.m_context.logMessage("Updated " + iniFile.getAbsolutePath(), 3);
			}
			catch (Exception ex) {
				super.m_context.logMessage("Failed to generate an updated container.ini file, trace follows...", ex, 2);
			}
		}
	}

	private void generateDSBootFileIfNeeded() {
		// Without a launcher there is no boot file to maintain, so the method returns at once.
		if (IContainer.CURRENT_LAUNCHER_VERSION == null) {
			// not applicable; launcher not in use and hence no boot file on which to work
			return;			
		}
		try {
			// extract DS elements from the container configuration
			String dsElementID = ContainerUtil.extractDSConfigIDFromContainerConfig(m_context.getConfiguration(true));
			// A null ID means the container configuration names no directory element, so no boot
			// file is written.
			if (dsElementID == null) {
				// nothing to do
				return;			
			}
			else {
				m_containerImpl.generateDSBootFile(dsElementID);
			}
			
		}
		catch (Exception ex) {
			super.m_context.logMessage("Failed to generate the \"ds.xml\" file, trace follows...", ex, 2);
		}
	}
	
	/**
	 * Keeps an old key only if its upper-cased form is in m_nonConfiguredPropSet or it starts with
	 * "SystemProperty." in any case. Configured values are then added from the current
	 * configuration, overwriting any kept entry with the same key.
	 */
	private void generateINIProps(Properties oldProps, PrintWriter writer) throws Exception{
		Properties newProps = new Properties();
		Enumeration propItems = oldProps.keys();
		
		// INIT OLD CACHE PASSWORD (WE ONLY HAVE SCRAMBLED VALUE)
		String oldCachePassword = oldProps.getProperty("CACHE_PASSWORD");
		
		while(propItems.hasMoreElements()){
			String key = (String)propItems.nextElement();
			
			// only keep the non-configured properties and the system properties from the old file;
			// the rest are regenerated from the configuration
			if((m_nonConfiguredPropSet.contains(key.toUpperCase()) == false) && 
				!key.regionMatches(true,0,"SystemProperty.", 0, "SystemProperty.".length())) {
				continue;
			}
			// Any kept key containing the startactive property name is written as "false", so a
			// one-time start flag does not persist into the next start.
			String propVal = key.indexOf("bradetec.mf.DS.startactive")==-1 ? oldProps.getProperty(key) : "false";
			newProps.setProperty(key, propVal);
		}
		Container.bootConfigurationToProp(m_context.getConfiguration(true), newProps);

		// INIT NEW CACHE PASSWORD
		String newCachePassword = newProps.getProperty("CACHE_PASSWORD"); 
		
		propItems = newProps.keys();
		while(propItems.hasMoreElements()){
			String key = (String)propItems.nextElement();
			String value = newProps.getProperty(key);

			// Do not write out blank keyword=values to file 
			if (value != null && value.length() != 0) {
				// Keys whose value is null or empty are left out of the file.
				writer.println(key + "=" + value);
			}
		}
		writer.close();
		
		// Request the cache be reset (so new/old gets updated...)
		if ((oldCachePassword == null && newCachePassword!=null)||( oldCachePassword != null && newCachePassword == null)) {
			// A reset is requested when exactly one of the old and new cache passwords is null, or
			// when both exist and differ. Old "abc" and new "abc" request nothing; old null and
			// new "x" request a reset.
			requestCacheReset();
		} else if ((oldCachePassword != null && newCachePassword != null) && (!newCachePassword.equals(oldCachePassword))) {
			requestCacheReset();
		}

	}
	
	private void requestCacheReset() {
		try{
			// Opens in append mode and closes at once, creating an empty marker file if none
			// exists and leaving an existing one unchanged.
			new FileOutputStream("reset_cache_file", true).close(); 
		}
		catch (Exception ex) {
			super.m_context.logMessage("Failed to create cache reset file, trace follows...", ex, 2);
		}
	}
	
	/**
	 * returns null if it does not work, or the encrypted password string otherwise.
	 * */
	private String getINIPwd() throws IOException {
		// Reads only the first two lines of the script. The value is the text after the password
		// property's "=" on the second line, minus its final character; a second line ending in
		// password=XYZ plus one closing character yields XYZ.
		File setPwdScript = new File(SET_ENC_PWD_SH_SCRIPT_NAME);
		if(!setPwdScript.exists())
			return null;

		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(setPwdScript)));
		try{
			reader.readLine();
			String srcLine = reader.readLine(); 
			// A script with fewer than two lines yields null, which callers treat as an
			// unencrypted container.ini.
			if(null == srcLine){
				return null;
			}
			
			String pwdProp = "bradetec.mf.password=";
			int pwdIndex = srcLine.indexOf(pwdProp);
			String encryptedPwd = srcLine.substring(pwdIndex + pwdProp.length());
			
			return encryptedPwd.substring(0, encryptedPwd.length()-1);
		}
		finally {
			reader.close();
		}
	}
	
	private Properties getINIProps(File iniFile, String encryptedPwd) throws Exception{
		// Reads the whole file into memory before parsing, decrypting it first when a password was
		// found.
		RandomAccessFile raf = new RandomAccessFile(iniFile, "r");

		byte[] bytes = new byte[(int)raf.length()];
		
		raf.read(bytes);
		
		raf.close();
		
		if(encryptedPwd != null) {
			bytes = ContainerUtil.decryptBytes(bytes, encryptedPwd);
		}
		
		ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
		
		return ContainerUtil.readProperties(stream);
	}
	

	// FS notifications
	public synchronized void handleFileChange(IFSElementChange fileChange) {
		// Only the audit manager receives file changes; nothing else here reacts to them.
		if (m_auditManager != null) {
			m_auditManager.handleFileChange(fileChange);
		}
	}

	
	//AbstractMFComponent
	public String getTraceMaskValues() {
	    // The base values and the agent's bit list are joined with a comma into one string.
	    return super.getTraceMaskValues() + ',' + AGENT_TRACE_MASK_VALUES;
    }
	
    public void setTraceMask(Integer traceMask) {
    	// Requests from configuration or JMX go through the non-tracing path, which ignores them
    	// once the tracing integration has had updateTraceLevel called.
    	setTraceMask(traceMask, false);
    }
    
	private void setTraceMask(Integer traceMask, boolean fromSDF) {
		// Non-tracing callers also copy the mask into the tracing integration, keeping both views
		// equal until the integration takes over.
		if(!fromSDF) {
			if (m_SdfMFTracingIntegration.wasUpdated()) {
				return;
			}
			m_SdfMFTracingIntegration.setTraceMask(traceMask);
		}
		super.setTraceMask(traceMask);
		// The container impl and the permissions manager always receive the mask the superclass
		// stored, read back through getTraceMask.
		if (m_container != null) {
			m_containerImpl.setTraceMask(super.getTraceMask());
		}
		if (m_permissionsManager != null) {
			m_permissionsManager.setTraceMask(super.getTraceMask());
		}
	}

	// PRIVATE HELPERS
	public String getContainerName() {
		// Used as the prefix of component targets of the form "<name>:ID=<id>" in stopComponent,
		// startComponent and clearError.
		return m_container.getContainerIdentity().getCanonicalName();
	}
	public String getContainerConfigID() {
		return m_container.getContainerIdentity().getConfigIdentity().getName();
	}

	/**
	 * Redraws the prompt only while the CLI is enabled; crAfterPrompt below calls AgentCLI without
	 * that check.
	 */
	void redoCLIPrompt() {
		if (m_commandLineEnabled) {
			AgentCLI.redoPrompt();
		}
	}
	
	void crAfterPrompt() {
		AgentCLI.crAfterPrompt();
	}

	Object[] getAttributeValues(String source, String[] attributeNames) throws Exception {
		return m_frameworkContext.getAttributeValues(source, attributeNames);
	}
	
	/**
	 * Dispatches each attribute name to its runtime setter. The first exception stops the rest of
	 * this name list, and it is logged at level 2 rather than thrown to handleElementChange.
	 */
	private void handleChangeContainerAttrs(String[] attributeNames, IDeltaAttributeSet modifiedAttrs) {
		try {
			for (int i=0; i<attributeNames.length; i++) {
				if (attributeNames[i].equals("TRACE_MASK")) {
					setTraceMask((Integer)modifiedAttrs.getNewValue("TRACE_MASK"));
				} else if (attributeNames[i].equals("COMMAND_LINE")) {
					setCommandLine((Boolean)modifiedAttrs.getNewValue("COMMAND_LINE"));
				} else if (attributeNames[i].equals("DIRECTORY_SERVICE_PING_INTERVAL")) {
					m_containerImpl.setDSPingFrequency((Integer)modifiedAttrs.getNewValue("DIRECTORY_SERVICE_PING_INTERVAL"));
				} else if (attributeNames[i].equals("LOG_TO_CONSOLE")) {
					setLogToConsole((Boolean)modifiedAttrs.getNewValue("LOG_TO_CONSOLE"));
				} else if (attributeNames[i].equals("LOG_TO_FILE")) {
					setLogToFile((Boolean)modifiedAttrs.getNewValue("LOG_TO_FILE"));
				} else if (attributeNames[i].equals("LOG_FILE_SIZE_THRESHOLD")) {
					setLogFileSizeThreshold((Long)modifiedAttrs.getNewValue("LOG_FILE_SIZE_THRESHOLD"));
				} else if (attributeNames[i].equals("LOG_FILE_ROLLOVER_SIZE_THRESHOLD")) {
					setLogFileRolloverSizeThreshold((Long)modifiedAttrs.getNewValue("LOG_FILE_ROLLOVER_SIZE_THRESHOLD"));				
				} else if (attributeNames[i].equals("LOG_FILE")) {
					setLogFile((String)modifiedAttrs.getNewValue("LOG_FILE"));
				} else if (attributeNames[i].equals("ACTIONAL_LOG_INTERCEPTOR")) {
					setActionalLogInterceptor((Boolean)modifiedAttrs.getNewValue("ACTIONAL_LOG_INTERCEPTOR"));
				} else if (attributeNames[i].equals("ENABLE_CENTRALIZED_LOGGING")) {
					setCentrallyLogMessages();
				} else if (attributeNames[i].equals("MAX_THREADS")) {
					m_taskScheduler.setMaxThreads(((Integer)modifiedAttrs.getNewValue("MAX_THREADS")));
				} else if (attributeNames[i].equals("MIN_THREADS")) {
					m_taskScheduler.setMinThreads(((Integer)modifiedAttrs.getNewValue("MIN_THREADS")));
				} else if (attributeNames[i].equals("NOTIFICATION_DISPATCH_QUEUE_SIZE")) {
					m_notificationPublisher.setQueueSize(((Integer)modifiedAttrs.getNewValue("NOTIFICATION_DISPATCH_QUEUE_SIZE")));
				} else if (attributeNames[i].equals("ARCHIVE_SEARCH_PATH")) {
					m_containerImpl.setSonicArchiveSearchPath((String)modifiedAttrs.getNewValue("ARCHIVE_SEARCH_PATH"));
				} else if (attributeNames[i].equals("EXTENSIONS")) {
					handleChangeExtensionsAttr((IDeltaAttributeSet)modifiedAttrs.getNewValue("EXTENSIONS"));
				} else if (attributeNames[i].equals("COMPONENTS")) {
					handleChangeComponentsAttr((IDeltaAttributeSet)modifiedAttrs.getNewValue("COMPONENTS"));
				} else if (attributeNames[i].equals("CONNECTION")) {
					handleChangeConnectionAttr((IDeltaAttributeSet)modifiedAttrs.getNewValue("CONNECTION"));
				} else if (attributeNames[i].equals("MONITORING")) {
					// A MONITORING set that already existed arrives as a delta, while a newly
					// added one arrives as a full attribute set, so each shape has its own
					// handler.
					Object newValue = modifiedAttrs.getNewValue("MONITORING");
					if(newValue instanceof IDeltaAttributeSet){
						handleChangeMonitoringAttr((IDeltaAttributeSet)newValue);
					}else{
						handleNewMonitoringAttr((IAttributeSet)newValue);
					}
				} else if (attributeNames[i].equals("ENABLED_METRICS")) {
					// Container-level metric and alert changes are replaced on the agent's own
					// MBean, using ID AGENT.
					resetMetrics("AGENT");
				} else if (attributeNames[i].equals("ENABLED_ALERTS")) {
					resetAlerts("AGENT");
				} else if (attributeNames[i].equals("FAULT_TOLERANCE_PARAMETERS")) {
					// Fault-tolerance parameters can be changed at runtime only on a container
					// that is already fault tolerant; adding them to a plain container just logs a
					// warning.
					if(m_containerImpl.isFTContainer()){
						m_containerImpl.getContainerFT().handleChangeFTAttrs((IDeltaAttributeSet)modifiedAttrs.getNewValue("FAULT_TOLERANCE_PARAMETERS"));
					}else{
						m_containerImpl.logMessage(null, attributeNames[i] + " cannot be added at runtime. ", 2);
					}
				}
			}
		}
		catch (Exception ex) {
			super.m_context.logMessage("Error modifying Agent runtime from configuration change, trace follows...", ex, 2);
		}
	}
	

	private void resetMetrics(String componentID) {
		// When the component has no ENABLED_METRICS set, null is passed to the replace operation
		// instead of an empty array.
		IAttributeSet mas = getEnabledMetricsOrAlertsFromConfiguration(componentID, "ENABLED_METRICS");
		IMetricIdentity[] enabledMetricIds = mas == null ? null : createMetricIds(mas);
		String target = m_agentName.getDomainName() + '.' + m_agentName.getContainerName() + ':' +
			"ID=" + componentID;
		try {
			// Invokes the component's MBean locally; a failure is logged at level 1 and the other
			// attribute handlers continue.
			m_containerImpl.invokeLocal(
				target, 
				REPLACE_ENABLED_METRICS_OPERATION_NAME, 
				new Object[]{enabledMetricIds},
				REPLACE_ENABLED_METRICS_OPERATION_SIGNATURE,
				false
			);
		}
		catch (Exception ex) {
			super.m_context.logMessage("Failed to replace enabled metrics for ID=" + componentID + ", trace follows...", ex, 1);
		}
	}
	
	private void resetAlerts(String componentID) {
		IAttributeSet aas = getEnabledMetricsOrAlertsFromConfiguration(componentID, "ENABLED_ALERTS");
		// Alerts follow the same path as metrics: null is sent when the configuration holds no
		// ENABLED_ALERTS set.
		IAlert[] enabledAlerts = aas == null ? null : createAlerts(aas);
		
		String target = m_agentName.getDomainName() + '.' + m_agentName.getContainerName() + ':' +
			"ID=" + componentID;
		try {
			m_containerImpl.invokeLocal(
				target, 
				REPLACE_ENABLED_ALERTS_OPERATION_NAME, 
				new Object[]{enabledAlerts},
				REPLACE_ENABLED_ALERTS_OPERATION_SIGNATURE,
				false
			);
		}
		catch (Exception ex) {
			super.m_context.logMessage("Failed to replace enabled alerts for ID=" + componentID + ", trace follows...", ex, 1);
		}
	}
	
	private IAttributeSet getEnabledMetricsOrAlertsFromConfiguration (String componentID, String attributeName) {
		IAttributeSet as = null;
		IElement containerCE = m_context.getConfiguration(true);
		IAttributeSet containerAS = containerCE.getAttributes();
		// For AGENT the attribute is taken from the container level; other IDs are looked up under
		// COMPONENTS, and an ID with no entry there gives null.
		if ("AGENT".equals(componentID)){
			as = (IAttributeSet)containerAS.getAttribute(attributeName);
		}else{
			IAttributeSet componentAS = (IAttributeSet)containerAS.getAttribute("COMPONENTS");
			HashMap map = componentAS.getAttributes();
			IAttributeSet spas = (IAttributeSet)map.get(componentID);
			if (spas == null) {
				return null;
			}
			as = (IAttributeSet)spas.getAttribute(attributeName);
		}
		return as;
	}

	/**
	 * Restores the same defaults that init and the field initializers use (DS ping 30, MAX_THREADS
	 * 50, MIN_THREADS 0, queue size 100000, thresholds 16777216 and 1048576), so a change to one
	 * default needs the matching change in the others.
	 */
	private void handleDeletedContainerAttrs(String[] attributeNames) {
		try {
			for (int i=0; i<attributeNames.length; i++) {
				if (attributeNames[i].equals("TRACE_MASK")) {
					setTraceMask(new Integer(0));
				} else if (attributeNames[i].equals("COMMAND_LINE")) {
					setCommandLine(new Boolean(false));
				} else if (attributeNames[i].equals("DIRECTORY_SERVICE_PING_INTERVAL")) {
					m_containerImpl.setDSPingFrequency(new Integer(30));
				} else if (attributeNames[i].equals("LOG_TO_CONSOLE")) {
					setLogToConsole(new Boolean(true));
				} else if (attributeNames[i].equals("LOG_TO_FILE")) {
					setLogToFile(new Boolean(true));
				} else if (attributeNames[i].equals("LOG_FILE_SIZE_THRESHOLD")) {
					setLogFileSizeThreshold(new Long(16777216L));
				} else if (attributeNames[i].equals("LOG_FILE_ROLLOVER_SIZE_THRESHOLD")) {
					setLogFileRolloverSizeThreshold(new Long(1048576L));
				} else if (attributeNames[i].equals("LOG_FILE")) {
					setLogFile(m_defaultLogFile);
				} else if (attributeNames[i].equals("ACTIONAL_LOG_INTERCEPTOR")) {
					setActionalLogInterceptor(m_defaultActionalLogInterceptor);
				} else if (attributeNames[i].equals("ENABLE_CENTRALIZED_LOGGING")) {
					setCentrallyLogMessages();
				} else if (attributeNames[i].equals("MAX_THREADS")) {
					m_taskScheduler.setMaxThreads(50); // default
				} else if (attributeNames[i].equals("MIN_THREADS")) {
					m_taskScheduler.setMinThreads(0);
				} else if (attributeNames[i].equals("NOTIFICATION_DISPATCH_QUEUE_SIZE")) {
					m_notificationPublisher.setQueueSize(100000); // default queue size
				} else if (attributeNames[i].equals("FAULT_TOLERANCE_PARAMETERS")) {
					m_containerImpl.logMessage(null, "Dynamic removal of " + attributeNames[i] + " is not supported; a container restart is required", 2);
				}
			}
		}
		catch (Exception ex) {
			super.m_context.logMessage("Error modifying Agent runtime from configuration change", ex, 1);
		}
	}	
	
	/**
	 * Extensions are processed in a fixed order: new ones are loaded first, modified ones are
	 * adjusted next, deleted ones are unloaded last.
	 */
	private void handleChangeExtensionsAttr(IDeltaAttributeSet attrs) throws Exception {
		handleNewExtensionsAttrs(attrs.getNewAttributesNames(), attrs);
		handleModifiedExtensionsAttrs(attrs.getModifiedAttributesNames(), attrs);
		handleDeletedExtensionsAttrs(attrs.getDeletedAttributesNames());
	}
	
	private void handleNewExtensionsAttrs(String[] names, IDeltaAttributeSet attrs) throws Exception {
		for (int i=0; i<names.length; i++) {
			// Each newly configured extension is loaded from its attribute set in the delta, with
			// the flags true and false; COMPONENTS entries use false and false.
			m_containerImpl.loadConfiguredComponent(names[i], (IAttributeSet)attrs.getNewValue(names[i]), true, false);
		}
	}
	
	private void handleModifiedExtensionsAttrs(String[] names, IDeltaAttributeSet attrs) throws Exception {
		for (int i=0; i<names.length; i++) {
			// Each modified extension's value is itself a delta, which is split again into new,
			// modified and deleted attribute names.
			IDeltaAttributeSet modifiedAttrs = (IDeltaAttributeSet)attrs.getNewValue(names[i]);
			handleNewExtensionAttrs(names[i], modifiedAttrs.getNewAttributesNames(), modifiedAttrs);
			handleModifiedExtensionAttrs(names[i], modifiedAttrs.getModifiedAttributesNames(), modifiedAttrs);
			handleDeletedExtensionAttrs(names[i], modifiedAttrs.getDeletedAttributesNames());
		}
	}	
	
	private void handleDeletedExtensionsAttrs(String[] names) throws Exception {
		for (int i=0; i<names.length; i++) {
			// The hosting check runs under the container monitor, but the unload runs after it is
			// released.
			synchronized (m_container) {
				if (!m_container.isHostingComponent(names[i])) {
					continue;
				}
			}
			unloadComponent(names[i]);
			m_containerImpl.deleteRuntimeConfiguration(names[i]);
		}
	}	
	
	private void handleNewExtensionAttrs(String id, String[] names, IDeltaAttributeSet attrs) throws Exception {
		for (int i=0; i<names.length; i++) {
			// A newly added EXTENSION_ACTIVE attribute is applied as a modified one would be.
			if (names[i].equals("EXTENSION_ACTIVE")) {
				// A newly added EXTENSION_ACTIVE is handled by the modified-attribute path, which
				// reads its value from the same delta.
				handleModifiedExtensionAttrs(id, new String[]{"EXTENSION_ACTIVE"}, attrs);
			}
		}
	}
	
	private void handleModifiedExtensionAttrs(String id, String[] names, IDeltaAttributeSet attrs) throws Exception {
		for (int i=0; i<names.length; i++) {
			if (names[i].equals("EXTENSION_CONFIG_REF")) {
				logMessage("Dynamic changes to extension config references unsupported: " + names[i], 2);		
			} else if (names[i].equals("EXTENSION_ACTIVE")) {
				Boolean isActive = (Boolean)attrs.getNewValue("EXTENSION_ACTIVE");
				// Activating an extension that is not hosted loads it from the current full
				// EXTENSIONS configuration, not from the delta. Deactivating one that is hosted
				// unloads it; other combinations do nothing.
				if (isActive.booleanValue() && !m_container.isHostingComponent(id)) {
					IAttributeSet extensionsAttrs = (IAttributeSet)m_context.getConfiguration(true).getAttributes().getAttribute("EXTENSIONS");
					m_containerImpl.loadConfiguredComponent(id, (IAttributeSet)extensionsAttrs.getAttribute(id), true, false);
				} else if (!isActive.booleanValue() && m_container.isHostingComponent(id)) {
					unloadComponent(id);
				}
			}
		}
	}	
	
	private void handleDeletedExtensionAttrs(String id, String[] names) throws Exception {
		for (int i=0; i<names.length; i++) {
			if (names[i].equals("NATIVE_LIBRARIES")) {
				logMessage("Dynamic removal of component native libraries unsupported: " + names[i], 2);		
			} else if (names[i].equals("EXTENSION_ACTIVE") && (m_container.isHostingComponent(id))) {
				unloadComponent(id);
			}
		}
	}	
	
	private void handleChangeComponentsAttr(IDeltaAttributeSet attrs) throws Exception {
		handleNewComponentsAttrs(attrs.getNewAttributesNames(), attrs);
		handleModifiedComponentsAttrs(attrs.getModifiedAttributesNames(), attrs);
		handleDeletedComponentsAttrs(attrs.getDeletedAttributesNames());
	}
	
	private void handleNewComponentsAttrs(String[] names, IDeltaAttributeSet attrs) throws Exception {
		for (int i=0; i<names.length; i++) {
			// The directory service component is never loaded at runtime. Its jar is added to the
			// launcher lib directory, and a restart warning is logged if the component is not yet
			// hosted.
			if (names[i].equals("DIRECTORY SERVICE")) {
				try {
					boolean done = LauncherJARBuilder.createMFdirectoryJAR();
					if(done){
						super.m_context.logMessage("Added MFdirectory.jar to the launcher lib directory", 3);
					}
				}
				catch (IOException ex) {
					super.m_context.logMessage("Failed to add MFdirectory.jar to the launcher lib directory", ex, 2);
				}
				if(!m_container.isHostingComponent(names[i])){
					super.m_context.logMessage("Container must be restarted to load the " + names[i], 2);					
				}
			}else{
			// Other new components are loaded from the delta's attribute set with both flags
			// false.
			m_containerImpl.loadConfiguredComponent(names[i], (IAttributeSet)attrs.getNewValue(names[i]), false, false);
			}
		}
	}
	
	private void handleModifiedComponentsAttrs(String[] names, IDeltaAttributeSet attrs) throws Exception {
		for (int i=0; i<names.length; i++) {
			IDeltaAttributeSet modifiedAttrs = (IDeltaAttributeSet)attrs.getNewValue(names[i]);
			handleNewComponentAttrs(names[i], modifiedAttrs.getNewAttributesNames(), modifiedAttrs);
			handleModifiedComponentAttrs(names[i], modifiedAttrs.getModifiedAttributesNames(), modifiedAttrs);
			handleDeletedComponentAttrs(names[i], modifiedAttrs.getDeletedAttributesNames());
		}
	}	
	
	private void handleDeletedComponentsAttrs(String[] names) throws Exception {
		for (int i=0; i<names.length; i++) {
			synchronized (m_container) {
				if (!m_container.isHostingComponent(names[i])) {
					continue;
				}
			}
			// A hosted directory service is never unloaded here; a restart is required. Other
			// hosted components are unloaded and their runtime configuration deleted.
			if (names[i].equals("DIRECTORY SERVICE")) {
			    super.m_context.logMessage("Container must be restarted to unload the " + names[i], 2);
			}else{
			unloadComponent(names[i]);		
			m_containerImpl.deleteRuntimeConfiguration(names[i]);
		}
	}
	}

	/**
	 * Per-component additions: TRACE_MASK is set on the component's MBean, and metric and alert
	 * sets are replaced; native library additions only log a warning.
	 */
	private void handleNewComponentAttrs(String id, String[] names, IDeltaAttributeSet attrs) throws Exception {
		for (int i=0; i<names.length; i++) {
			if (names[i].equals("TRACE_MASK")) {
				setTraceMask(id, (Integer)attrs.getNewValue("TRACE_MASK"));
			} else if (names[i].equals("NATIVE_LIBRARIES")) {
				logMessage("Dynamic additions to component native libraries unsupported: " + names[i], 2);
			} else if (names[i].equals("ENABLED_METRICS")) {
				resetMetrics(id);
			} else if (names[i].equals("ENABLED_ALERTS")) {
				resetAlerts(id);
			}
		}
	}
	
	private void handleModifiedComponentAttrs(String id, String[] names, IDeltaAttributeSet attrs) throws Exception {
		for (int i=0; i<names.length; i++) {
			if (names[i].equals("TRACE_MASK")) {
				setTraceMask(id, (Integer)attrs.getNewValue("TRACE_MASK"));
			} else if (names[i].equals("CONFIG_REF")) {
				logMessage("Dynamic changes to component config references unsupported: " + names[i], 2);
			} else if (names[i].equals("NATIVE_LIBRARIES")) {
				logMessage("Dynamic changes to component native libraries unsupported: " + names[i], 2);
			} else if (names[i].equals("ENABLED_METRICS")) {
				resetMetrics(id);
			} else if (names[i].equals("ENABLED_ALERTS")) {
				resetAlerts(id);
			} 
		}
	}
	
	private void handleDeletedComponentAttrs(String id, String[] names) throws Exception {
		for (int i=0; i<names.length; i++) {
			if (names[i].equals("TRACE_MASK")) {
				// A removed component TRACE_MASK resets the component's mask to 0.
				setTraceMask(id, new Integer(0));
			} else if (names[i].equals("NATIVE_LIBRARIES")) {
				logMessage("Dynamic removal of component native libraries unsupported: " + names[i], 2);		
			}
		}
	}

	private void handleNewMonitoringAttr(IAttributeSet attrs) throws Exception {
		Object notificationInterval = attrs.getAttribute("STATUS_POLL_INTERVAL");
		if (notificationInterval == null) {
			m_containerStateNotifier.setNotificationInterval(48000L);
		}else{
			// The configured STATUS_POLL_INTERVAL is multiplied by 800. A value of 60 gives 48000,
			// the same as the default used when the attribute is absent.
			m_containerStateNotifier.setNotificationInterval(((Integer)notificationInterval).longValue() * 800L);
		}
	}
	
	private void handleChangeMonitoringAttr(IDeltaAttributeSet attrs) throws Exception {
		// New and modified monitoring attributes are handled the same way, each reading its value
		// from the delta.
		handleModifiedMonitoringAttrs(attrs.getNewAttributesNames(), attrs);
		handleModifiedMonitoringAttrs(attrs.getModifiedAttributesNames(), attrs);
		handleDeletedMonitoringAttrs(attrs.getDeletedAttributesNames());
	}

	private void handleModifiedMonitoringAttrs(String[] names, IDeltaAttributeSet attrs) throws Exception {
		for (int i=0; i<names.length; i++) {
			if (names[i].equals("STATUS_POLL_INTERVAL")) {
				m_containerStateNotifier.setNotificationInterval(((Integer)attrs.getNewValue(names[i])).longValue() * 800L);
			}
		}
	}

	private void handleDeletedMonitoringAttrs(String[] names) throws Exception {
		for (int i=0; i<names.length; i++) {
			if (names[i].equals("STATUS_POLL_INTERVAL")) {
				// Removing the attribute restores 48000, the value an interval of 60 would
				// produce.
				m_containerStateNotifier.setNotificationInterval(48000L); // default
			}
		}
	}
	
	private void setTraceMask(String id, Integer traceMask) throws Exception {
		String target = m_agentName.getDomainName() + '.' + m_agentName.getContainerName() + ':' +
			"ID=" + id; 
		// Sets the TraceMask attribute on the component's MBean at "<domain>.<container>:ID=<id>"
		// rather than on this agent.
		m_frameworkContext.setAttributes(
			target, 
			new String[]{"TraceMask"}, 
			new Object[]{traceMask},
			false
		);
	}

	private void handleChangeConnectionAttr(IDeltaAttributeSet attrs) throws Exception {
		// New and modified connection attributes are handled the same way; only REQUEST_TIMEOUT is
		// acted on.
		handleModifiedConnectionAttrs(attrs.getNewAttributesNames(), attrs);
		handleModifiedConnectionAttrs(attrs.getModifiedAttributesNames(), attrs);
		handleDeletedConnectionAttrs(attrs.getDeletedAttributesNames());
	}

	private void handleModifiedConnectionAttrs(String[] names, IDeltaAttributeSet attrs) throws Exception {
		for (int i=0; i<names.length; i++) {
			if (names[i].equals("REQUEST_TIMEOUT")) {
				// The configured value is multiplied by 1000 before being set on the connector
				// server, so 30 becomes 30000.
				m_container.getConnectorServer().setRequestTimeout(((Integer)attrs.getNewValue(names[i])).intValue() * 1000);
			}
		}
	}

	private void handleDeletedConnectionAttrs(String[] names) throws Exception {
		for (int i=0; i<names.length; i++) {
			if (names[i].equals("REQUEST_TIMEOUT")) {
				// A deleted REQUEST_TIMEOUT restores the connector client's default.
				m_container.getConnectorServer().setRequestTimeout(ConnectorClient.REQUEST_TIMEOUT_DEFAULT);
			}
		}
	}
	
	private IMetricIdentity[] createMetricIds(String[] metricNames) {
		IMetricIdentity[] metricIds = new IMetricIdentity[metricNames.length];
		for (int i=0; i<metricNames.length; i++) {
			metricIds[i] = MetricsFactory.createMetricIdentity(metricNames[i]);
		}
		return metricIds;		
	}
	/**
	 * The values of the attribute map are taken as metric names, one identity each, in HashMap
	 * iteration order.
	 */
	private IMetricIdentity[] createMetricIds(IAttributeSet metricsAS) {
		HashMap metricsMap = metricsAS.getAttributes();
		Iterator iterator = metricsMap.values().iterator();
		ArrayList metricIDList = new ArrayList();
		while( iterator.hasNext()){
			String metricName = (String) iterator.next();
			IMetricIdentity metricID = MetricsFactory.createMetricIdentity(metricName);
			metricIDList.add(metricID);
		}	
		return (IMetricIdentity[])metricIDList.toArray(new IMetricIdentity[metricIDList.size()]);
	}
	private IAlert[] createAlerts(IAttributeSet alertsAS) {
		HashMap alertsMap = alertsAS.getAttributes();
		Iterator itor = alertsMap.values().iterator();
		ArrayList alertsList = new ArrayList();
		
		while(itor.hasNext()) {
			Object attr = itor.next();
			// Only nested attribute sets describe alerts; any other value in the map is skipped.
			if(!(attr instanceof AttributeSet)){
				continue;
			}
			AttributeSet alertAS = (AttributeSet)attr;
			//the metric name is the last component of the compound name.
			AttributeName compoundName =  alertAS.getCompoundName();
			// The metric name is the final component of the set's compound name.
			String metricName = (String)compoundName.getComponent(compoundName.getComponentCount()-1);
			IMetricIdentity metricID = MetricsFactory.createMetricIdentity(metricName);

			// HIGH_THRESHOLDS and LOW_THRESHOLDS are each parsed only when they are Strings. One
			// String may produce several alerts, and the high ones are added before the low ones.
			Object thresholds = alertAS.getAttribute("HIGH_THRESHOLDS");
			if(thresholds instanceof String) {
				IAlert[] alerts = MetricsFactory.createAlerts(metricID, true, (String)thresholds);
				for(int j = 0; j < alerts.length; j++) {
					alertsList.add(alerts[j]);
				}
			}
			thresholds = alertAS.getAttribute("LOW_THRESHOLDS");
			if(thresholds instanceof String) {
				IAlert[] alerts = MetricsFactory.createAlerts(metricID, false, (String)thresholds);
				for(int j = 0; j < alerts.length; j++) {
					alertsList.add(alerts[j]);
				}
			}
			
		}

		return (IAlert[])alertsList.toArray(new IAlert[alertsList.size()]);
	}

	private void setCentrallyLogMessages() {
		// this method can be called from the Agent management thread dealing with changes to DomainConfig or ContainerConfig
		boolean centrallyLogMessages = getForceCentralizedLogging();
		// The domain's force flag overrides the container. Only when it is false or missing is the
		// container's ENABLE_CENTRALIZED_LOGGING consulted, and a missing container value then
		// means disabled.
		if (!centrallyLogMessages) {
			IElement containerConfig = super.m_context.getConfiguration(true);
			IAttributeSet containerAttributes = containerConfig.getAttributes();
			Boolean enableCentralizedLogging = (Boolean)containerAttributes.getAttribute("ENABLE_CENTRALIZED_LOGGING");
			if (enableCentralizedLogging != null) {
				centrallyLogMessages = enableCentralizedLogging.booleanValue();
			}
		}
		// A transition message is logged only when the effective state changes, and the first run
		// from null counts as previously disabled.
		boolean currentlyEnabled = m_centrallyLogMessages == null ? false : m_centrallyLogMessages.booleanValue();
		if (centrallyLogMessages) {
			m_centrallyLogMessages = Boolean.TRUE;
			if (!currentlyEnabled) {
				m_container.logMessage(null, "Centralized logging enabled", 3);
			}
		}
		else {
			if (currentlyEnabled) {
				m_container.logMessage(null, "Centralized logging disabled", 3);
			}
			m_centrallyLogMessages = Boolean.FALSE; 
		}
	}
	
	
	// get Boolean attribute value from DomainConfig.
	// If the value can not be found / the DomainConfig is null, will return false.
	private boolean getForceCentralizedLogging() {
		// A missing domain element or a missing FORCE_CENTRALIZED_LOGGING attribute both yield
		// false.
		IElement domainConfig = super.m_context.getConfiguration(DOMAIN_CONFIG_ID, true);
		if (domainConfig == null) {
			return false;
		}
		IAttributeSet domainAttributes = domainConfig.getAttributes();
		Boolean forceCentralizedLogging = (Boolean)domainAttributes.getAttribute("FORCE_CENTRALIZED_LOGGING");
		if (forceCentralizedLogging == null) {
			return false;
		}
		return forceCentralizedLogging.booleanValue();
	}
	
	
	void logMessage(String message, int level) {
		super.m_context.logMessage(message, level);
	}

	//centrally log msg if m_centrallyLogMessages is true.
	//returns false if centralized logging is not yet configured, true if it is disabled,
	//otherwise whether the request was successfully made.
	boolean centrallyLogMessage(String timestampedMessage) {
		// Null means setCentrallyLogMessages has not yet run.
		if (m_centrallyLogMessages == null) {
			// not yet configured
			return false;
		}
		if (!m_centrallyLogMessages) {
			// centralized logging disabled
			return true;
		}
		
		// try to centrally log message
		
		// add container identity to message
		if (timestampedMessage.startsWith("[")) {
			// The container name is inserted only when the closing bracket sits at index 18.
			// "[...] ID=X" becomes "[...] <container>.ID=X", and "[...] (text" becomes "[...]
			// <container> (text".
			if (timestampedMessage.indexOf("] ID=") == 18) {
				timestampedMessage = timestampedMessage.replaceFirst("] ID=", "] " + m_agentName.getContainerName() + ".ID=");
			}
			else if (timestampedMessage.indexOf("] (") == 18) {
				timestampedMessage = timestampedMessage.replaceFirst("] \\(", "] " + m_agentName.getContainerName() + " (");
			}
		}
		boolean result = false;
		try {
			// The invocation is one-way; true means the request was handed off, not that the agent
			// manager logged it.
			m_frameworkContext.invoke(
				m_agentManager, 
				LOG_MESSAGE_OPERATION_NAME, 
				new Object[]{timestampedMessage}, 
				LOG_MESSAGE_OPERATION_SIGNATURE,
				false, 0);	// oneway
			result = true;
		}
		catch (Exception ex) {
			super.m_context.logMessage("Failed to centrally log message, trace follows...", ex, 1);				
			result = false;
		}
		
		try {
			// Every attempt pauses the calling thread for 25 ms, whether it succeeded or failed.
			Thread.sleep(25L);
		} catch (InterruptedException e) {
		}
		
		return result;
	}
	
	/**
	 * The three infos are placed first in the array built in init, ahead of the scheduler's and
	 * the publisher's.
	 */
	private static IMetricInfo[] getMetricsInfo() {
		IMetricInfo[] infos = new IMetricInfo[3];
		int index = 0;
		infos[index++] = MetricsFactory.createMetricInfo(
		    IAgentProxy.SYSTEM_MEMORY_CURRENTUSAGE_METRIC_ID,
		    (short) 0,
		    "Heap space used by the container and its hosted components.",
		    null,
		    false,
		    true, 
		    true,
		    false,
		    "bytes"
		);
		infos[index++] = MetricsFactory.createMetricInfo(
		    IAgentProxy.SYSTEM_MEMORY_MAXUSAGE_METRIC_ID,
		    (short) 0,
		    "Maximum heap space used by the container and its hosted components since last metrics reset.",
		    null,
		    false,
		    true, 
		    false,
		    false,
		    "bytes"
		);
		infos[index++] = MetricsFactory.createMetricInfo(
		    IAgentProxy.SYSTEM_THREADS_CURRENTTOTAL_METRIC_ID,
		    (short) 0,
		    "Total number of threads used by the container and its hosted components.",
		    null,
		    false,
		    true, 
		    true,
		    false,
		    "threads"
		);
		return infos;
	}
	
	private void initMetrics() {
		// One provider samples used heap as total minus free memory; it is shared by the
		// current-usage and max-usage statistics, which differ only in the statistic type passed
		// to the factory.
		IStatisticProvider[] memoryStatisticProviders = new IStatisticProvider[]{
			new IStatisticProvider() {
				private Runtime runtime = Runtime.getRuntime();
				public void updateStatistic(ISampledStatistic statistic) {
					statistic.updateValue(runtime.totalMemory() - runtime.freeMemory());
				}
				public void resetStatistic(ISampledStatistic statistic) {}
			}
		};
		// No current usage accumulator - use sampled min/max
		m_memoryUsageStatistic = StatisticsFactory.createStatistic(
			(short) 0, false, memoryStatisticProviders, (short) 0);
		m_maxMemoryUsageStatistic = StatisticsFactory.createStatistic(
			(short) 3, false, memoryStatisticProviders, (short) 0);
		
		IStatisticProvider[] threadStatisticProviders = new IStatisticProvider[]{
			new IStatisticProvider() {
				// The root group is found once, when the provider is created. Each sample reports
				// its activeCount, which the JDK documents as an estimate.
				private ThreadGroup rootThreadGroup = getRootThreadGroup();
				public void updateStatistic(ISampledStatistic statistic) {
					statistic.updateValue(rootThreadGroup.activeCount());
				}
				public void resetStatistic(ISampledStatistic statistic) {}
			}
		};
		// No current usage accumulator - use sampled min/max
		m_totalThreadsStatistic = StatisticsFactory.createStatistic(
			(short) 0, false, threadStatisticProviders , (short) 0);
	}

	private ThreadGroup getRootThreadGroup() {
		// Walks up from the calling thread's group until getParent returns null, so every live
		// group in the JVM is under the result.
		ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
		while (threadGroup.getParent() != null) {
			threadGroup = threadGroup.getParent();
		}
		return threadGroup;
	}
	
	long getNotificationInterval() {
		// Before start creates the notifier, the connector server's notification TTL is returned
		// instead.
		return m_containerStateNotifier==null? JMSConnectorServer.NOTIFICATION_TTL : m_containerStateNotifier.getNotificationInterval();
	}
	
	/**
	 * Links the agent's trace mask to an external tracing facility. Once that facility has called
	 * updateTraceLevel, wasUpdated returns true and the public setTraceMask ignores requests from
	 * configuration or JMX.
	 */
	private class SdfMFTracingIntegration extends AbstractMFComponentTracing {

		SdfMFTracingIntegration() {
			// Runs during the agent's field initialization and registers with the agent's combined
			// trace mask values; the mask copied next is whatever the inherited m_traceMask holds
			// at that moment.
			super("sonic.mf.agent", Agent.this.getTraceMaskValues());
			setTraceMask(new Integer(Agent.this.m_traceMask));
		}
		
		boolean wasUpdated() {
			return m_updateTraceLevelWasCalled;
		}
		
		// SDF access
		private boolean m_updateTraceLevelWasCalled = false;
		/**
		 * The flag is set before the mask is pushed back with fromSDF true. That push skips the
		 * wasUpdated check and reaches the container impl and the permissions manager.
		 */
		public void updateTraceLevel(String doiIDNotUsed, HashMap parameters, StringBuffer buffer) {
			super.updateTraceLevel(doiIDNotUsed, parameters, buffer);
			m_updateTraceLevelWasCalled = true;
			Agent.this.setTraceMask(getCurrentMask(), true);
		}
	}	

}
