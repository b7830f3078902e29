package com.bradetec.mf.framework.agent;

import com.bradetec.mf.comm.IConnectionListener;
import com.bradetec.mf.common.IConsumer;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IEnvelope;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.AttributeSet;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.util.LockFile;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IMessageLogger;
import com.bradetec.mf.framework.agent.cache.CacheClosedException;
import com.bradetec.mf.framework.agent.cache.ConfigCacheFactory;
import com.bradetec.mf.framework.agent.cache.IConfigCache;
import com.bradetec.mf.framework.agent.cache.IConfigCacheView;
import com.bradetec.mf.framework.agent.cache.PersistentCacheException;
import com.bradetec.mx.util.ServiceMaintainer;
import com.bradetec.sdf.DiagnosticsManagerAccess;
import com.bradetec.sdf.IDiagnosticsManager;
import com.bradetec.sdf.IShutdown;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IRenameNotification;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.IContainerState;
import com.bradetec.mf.common.runtime.impl.ComponentState;
import com.bradetec.mf.common.runtime.impl.ContainerState;
import com.bradetec.mf.framework.IConnectorServer;
import com.bradetec.mf.framework.IFrameworkComponent;
import com.bradetec.mf.framework.IGlobalFrameworkComponent;
import com.bradetec.mf.framework.INotificationPublisher;
import com.bradetec.mf.framework.ITaskScheduler;
import com.bradetec.mf.framework.directory.DSComponent;
import com.bradetec.mf.interceptor.actional.soniclog.SonicLogInterceptor;
import com.bradetec.mx.util.IEmptyArray;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.framework.agent.cache.CacheException;
import java.lang.reflect.InvocationTargetException;
import javax.naming.Context;
import com.bradetec.mf.common.Version;
import com.bradetec.mf.common.runtime.impl.ContainerIdentity;
import com.bradetec.mf.framework.ILogger;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import javax.management.DynamicMBean;
import javax.management.OperationsException;
import com.bradetec.mf.common.MFProxyRuntimeException;
import java.lang.reflect.Method;
import javax.management.MBeanServerFactory;
import javax.management.loading.MLet;
import progress.message.client.EUserAlreadyConnected;
import com.bradetec.mx.util.ServiceMaintenance;
import com.bradetec.mf.common.MFServiceNotActiveException;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IFSElementChange;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.framework.agent.cache.OutOfPersistentSpaceException;
import com.bradetec.mf.framework.agent.ci.LaunchContainer;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.StringTokenizer;
import javax.management.Notification;
import com.bradetec.mf.common.util.ObjectNameHelper;
import com.bradetec.mf.framework.IAuditManager;
import com.bradetec.mf.framework.IPermissionsManager;
import javax.management.MBeanInfo;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationFilter;

/**
 * The implementation of the ActiveContainer object. This class is run within the container JVM.
 */
public final class ContainerImpl implements IConnectionListener, IShutdown
{
    /** an exception thrown to unwind the stack when an OutOfMemoryError occurs **/
    private final class ShutdownInProgressException extends RuntimeException {}

    /** a thread to terminate inactive notification listeners **/
    private final class NotificationListenerExpirer extends Thread
    {
        /**
         * construct a NotificationListenerExpirer.
         */
        private NotificationListenerExpirer()
        {
            // A daemon thread, so the expirer never keeps the JVM alive on its own.
            super("Notification Listener Expirer");
            super.setDaemon(true);
        }
        
        public void run()
        {
            try
            {
                for (;;)
                {
                    synchronized (this)
                    {
                        // Nothing shown notifies this monitor, so this acts as a 30 second poll;
                        // an interrupt during the wait ends the thread through the catch below.
                        wait(30000L);
                    }
                    if (m_isClosing == true)
                    {
                        return;
                    }
                    // Snapshot the delegates into an array so the scan does not walk the live map
                    // while expireSubscription runs or other threads add and remove listeners.
                    Object[] subscriptions;
                    synchronized (m_notificationListeners)
                    {
                        subscriptions = m_notificationListeners.values().toArray();
                    }
                    for (int i = 0; i < subscriptions.length; i++)
                    {
                        NotificationListenerDelegate delegate = (NotificationListenerDelegate)subscriptions[i];
                        if (delegate.hasExpired())
                        {
                            expireSubscription(delegate);
                        }
                        // Closing is rechecked after every delegate so that a long list of
                        // subscriptions cannot hold up shutdown for a whole pass.
                        if (m_isClosing == true)
                        {
                            return;
                        }
                    }
                }
            }
            catch (InterruptedException exEx)
            {
                return;
            }
        }
    }
    static private final boolean DEBUG = false;
    MBeanServer m_mbeanServer = null;

    /** the class of the MBeanServer to be embedded in the container */
    private Class m_mbeanServerClass;

    /** the Consumer to be given to the JMSConnectorServer so that it may call back this container relative to connection notifications **/
    private IConsumer m_connectorHandback;

    /** a map of the NotificationListenerDelegates **/
    private HashMap m_notificationListeners = new HashMap();

    /**
     * the sole instance of this class, used by the executing container. there can be only one ContainerImpl per container.
     */
    private static ContainerImpl m_container;
    /**
     * Static: shared by all instances and also used as the load/unload monitor.
     */
    private static IContainer m_containerDelegate = null;

    /** a list of the canonical names of classes to be shared by the configured components **/
    private HashSet m_sharedClasses;
    private IDirElement m_containerConfig = null;
    private IConfigCache m_configCache = null;
    private IConfigCacheView m_configCacheView = null;

    /**
     * the search path for mount files to be processed by this container.
     */
    private String m_sonicArchiveSearchPath;
    private RuntimeConfigurationManager m_runtimeConfigurationManager = null;
    
    private IContainerIdentity m_containerIdentity = null;
    private JMSConnectorServer m_connector = null;

    /**
     * an MBean for Management internal messages.
     */
    private InternalRequestHandler m_internalRequestHandler = new InternalRequestHandler();

    private HashSet m_storageNames = new HashSet();
    /**
     * When true, configuration timeouts are retried and unloads are not logged.
     */
    private boolean m_generateCache = false;

    /**
     * a flag indicating operation in cache generation mode with an explicit connection URL.
     */
    private boolean m_generateCacheUtil;

    private boolean m_configureFromCache;

    /**
     * the intended connection destination of the management connection
     */
    private String m_directConnectionURL = "localhost";

    /**
     * the administration user to be used to authenticate the JMSConnectorClient generating the configuration cache.
     */
    private String m_directConnectionUser = "";

    /**
     * the administration password to be used to authenticate the JMSConnectorClient generating the configuration cache.
     */
    private String m_directConnectionPassword = "";

    /** the thread designated to manage (or wait on) DS reconciliation */
    private Thread m_designatedReconcileThread = null;

    /** a lock for designating who will attempt reconciliation when we discover we're disconnected  **/
    private Object m_reconcileLock = new Object();

    private Object m_reportingChangeLock = new Object();

    /**
     * a flag to signal that while attempting the initial connection, we detected (through a caught exception) an inability to contact the DS. This condition may be
     * cured after discovering that the local cache was NOT loaded or in an unsuitable state. However if the cache is loaded, we may continue processing with it knowing
     * that it may be slightly out of date.
     */
    private boolean m_dsNotInitiallyAccessible;

    /**
     * a flag to signal that we failed to find the DS and that we have printed this message. the DS location should only be printed once per failed attempt.
     */
    private boolean m_useLocalCacheLogged = false;

    /** the monitor of the connection to the DS */
    private ServiceMaintainer m_dsMonitor;

    /** a temporary monitor used at the time of a first-connect attempt */
    private ServiceMaintainer m_dsTemporaryMonitor;

    private Object m_dsTemporaryMonitorLock = new Object();

    /**
     * the timestamp of this container's last connection request to the DS.
     */
    private long m_lastTimeWeSubscribed = 0l;

    /**
     * the current periodicity in milliseconds the interval for which this container will write a ping attribute to the DS container Element
     */
    private long m_dsPingFrequency = 1000 * 60 * 30;

    /**
     * a flag informing the ContainerGrid that a successful reconciliation has recently been performed by us.
     */
    private boolean m_recentReconcileSucessful = false;

    /**
     * a pseudo-random number generator to provide non-repeating IDs that are unique to this container.
     */
    private Random m_random;

    /**
    * a timestamp unique for this container
    */
    private long m_startTimestamp;

    /** the most basic, most root ClassLoader of the whole container mechanism **/
    URLClassLoader m_defaultClassLoader;

    Agent m_agent;

    /** the Agent's MBean */
    AbstractMBean m_agentMBean;

    LocalFileManager m_fileManager;

    private ContainerDS m_directory;

    /**
     * a software element providing access to and control of the physical host context of the container
     */
    private HostManager m_hostManager;

    /** container state machine -> boolean flag monitor **/
    private boolean m_isBooted = false;

    private boolean m_isLoading = false;

    private boolean m_isUnloading = false;

    private boolean m_isClosing = false;

    private boolean m_isOutOfMemory = false;

    /** a Hashtable containing references to the MBeans in this MBeanServer */
    private Hashtable m_mBeans = new Hashtable();

    /**
     * a list of the IDs of the local components that are being reloaded
     */
    private ArrayList m_reloadingIDs = new ArrayList();

    /**
     * a map storing the stripped container configuration for components that must be reloaded
     */
    private HashMap m_reloadingDetails = new HashMap();

    /** the scheduler for backgrounded operations **/
    private TaskScheduler m_taskScheduler = new TaskScheduler(new Delegate());

    private NotificationPublisher m_notificationPublisher = new NotificationPublisher(this);

    /** a thread which terminates inactive notification listeners **/
    private NotificationListenerExpirer m_notificationListenerExpirer = new NotificationListenerExpirer();

    private Monitor m_abortMonitor;

    /** a timer for deferred execution (namely DS ping) services. **/
    private Timer m_timer = new Timer(true);

    private ArrayList m_listOfLoggers = new ArrayList(0);

    private boolean m_isLoggingStarted = false;

    private String m_tempLogBuffer = "";

    /*
     * the canonical name of the container's Management folder used by system daemons.
     */
    private String m_managementNode;

    private HashSet m_storedLibraries = new HashSet();

    /** layer 7 RequestHandler for invocations external to the whole collective container-- i.e. a protocol server **/
    private ExternalRequestHandler m_externalRequestHandler;

    /** the flag which tells whether or not to service requests **/
    private volatile boolean m_isFailingOver = false;

    /** the user-configured allowance for this container to attempt failover services (e.g. run an LSD service) */
    private boolean m_allowFailover = true;

    /** used during cache generation to signal the absence of the Directory Service **/
    private boolean m_skippedDSReconciliation = false;

    private IDiagnosticsManager m_diagnosticsManager = null;

    /**
     * a queue to hold references to messages which could not be logged pending the connection to the Directory Service
     */
    private ArrayList m_pendingLogMessageQueue = new ArrayList();

    private LockFile m_containerRunningLockFile = null;

    /** the simple name of the MBeanServer method to add a new NotificationListener **/
    private static final String ADD_NOTIFICATION_LISTENER_METHOD_NAME = "addNotificationListener";

    /** the simple name of the MBeanServer method to remove an existing NotificationListener **/
    private static final String REMOVE_NOTIFICATION_LISTENER_METHOD_NAME = "removeNotificationListener";

    /** the simple name of the MBeanServer method to dispatch a Notification **/
    private static final String HANDLE_NOTIFICATION_METHOD_NAME = "handleNotification";

    /** the identifier for a container config element containing stored external NotificationSubscriptions **/
    private static final String EXTERNAL_NOTIFICATION_SUBSCRIPTIONS = "externalNotificationSubscriptions";

    /** the identifier for a container config element containing stored local NotificationSubscriptions **/
    private static final String INTERNAL_NOTIFICATION_SUBSCRIPTIONS = "internalNotificationSubscriptions";

    static final String GET_ATTRIBUTE_METHOD_NAME = "getAttribute";

    static final String GET_ATTRIBUTES_METHOD_NAME = "getAttributes";

    static final String SET_ATTRIBUTE_METHOD_NAME = "setAttribute";
    
    static final String SET_ATTRIBUTES_METHOD_NAME = "setAttributes";

    public static final String RESTART_MESSAGE = "Restart initiated";

    public static final String SHUTDOWN_MESSAGE = "Shutdown initiated";
    
    static private final String DEFAULT_CONNECTION_URLS = "tcp://localhost:2506";

    /** the minimum periodicity in milliseconds of the interval for which this container checks the connection to the DS  */
    private static final long MIN_DS_PING_FREQUENCY = 1000 * 60 * 15;

    /**
     * 150 minutes.
     */
    private static final long MAX_DS_PING_FREQUENCY = MIN_DS_PING_FREQUENCY * 10;

    /**
     * One minute.
     */
    private static final long MAX_TEMP_DS_PING_FREQUENCY = 1000 * 60;

    private ContainerExitCode m_containerExitCode = null;
    
    /**
     * a piece of container software implementing failover for DS
     */
    private ContainerFT m_containerFT;
    
    /** a flag signaling (on a per-JVM basis) that we are in a fault tolerant container setup. */  
    private boolean m_isFTContainer;

    private static final boolean m_isLSD = Boolean.getBoolean("bradetec.mf.lsd.colocate");

    private static final long SHUTDOWN_PAUSE = 2000;
    
    static
    {
        // Runs once per class load. Output is redirected only when the container is not colocated
        // with an LSD.
        if (m_isLSD == false)
        {
            Agent.redirectOutput();
        }
    }

    public ContainerImpl(ClassLoader containerClassLoader, String cacheDirectory, String containerName, String containerConfigID) throws Exception
    {
        this(containerClassLoader, cacheDirectory, containerName, containerConfigID, new Long(0), new ContainerExitCode());
    }

    public ContainerImpl(ClassLoader containerClassLoader, String cacheDirectory, String containerName, String containerConfigID, Long maxCacheSize)
            throws Exception
    {
        this(containerClassLoader, cacheDirectory, containerName, containerConfigID, maxCacheSize, new ContainerExitCode());
    }

    /**
     * @param containerExitCode
     *        must be a ContainerExitCode instance
     */
    public ContainerImpl(ClassLoader containerClassLoader, String cacheDirectory, String containerName, String containerConfigID, Long maxCacheSize,
            Object containerExitCode) throws Exception
    {
        if (m_isLSD == false)
        {
            // The lock file is taken relative to the working directory, so a second container
            // started in the same directory fails here. Colocated LSD processes skip both the lock
            // and the start timestamp.
            m_containerRunningLockFile = new LockFile("container_running.lock");
            if (!m_containerRunningLockFile.lock())
            {
                throw new Exception("Container is already running in \"" + System.getProperty("user.dir") + "\"");
            }
            
            createStartTimestamp();
        }

        m_configureFromCache = Boolean.getBoolean("bradetec.mf.configureFromCache");

        m_diagnosticsManager = DiagnosticsManagerAccess.createManager();
        m_diagnosticsManager.setContainerName(containerName);
        m_diagnosticsManager.setShutdownInterface(this);

        // A non-ContainerExitCode argument fails here with a ClassCastException.
        m_containerExitCode = (ContainerExitCode) containerExitCode;

        // The URL property alone switches on explicit-URL cache generation. The boolean property
        // enables cache generation without it.
        m_directConnectionURL = System.getProperty("bradetec.mf.cacheGeneration.url");

        m_generateCacheUtil = m_directConnectionURL != null;
        m_generateCache = m_generateCacheUtil || Boolean.getBoolean("bradetec.mf.generateCacheFromConnection");

        m_directConnectionUser = System.getProperty("bradetec.mf.cacheGeneration.user");

        // Missing user and password properties become empty strings, so later code never sees
        // null.
        if (m_directConnectionUser == null)
        {
            m_directConnectionUser = "";
        }

        m_directConnectionPassword = System.getProperty("bradetec.mf.cacheGeneration.password");

        if (m_directConnectionPassword == null)
        {
            m_directConnectionPassword = "";
        }

        // let the Delegates know about the one-and-only ContainerImpl in this VM
        NotificationListenerDelegate.setContainerImpl(this);

        try
        {
            // The static instance and delegate are published before bootFramework runs, so code
            // reached during boot can already use getContainer().
            m_container = this;
            m_containerDelegate = new Delegate();
            // The class loader must be a URLClassLoader; any other loader fails here with a
            // ClassCastException.
            m_defaultClassLoader = (URLClassLoader) containerClassLoader;

            // Background threads start before the cache is opened and the framework is booted.
            m_taskScheduler.start();

            m_notificationPublisher.start();
            m_notificationListenerExpirer.start();

            String password = ContainerUtil.retrieveCachePassword(new File(cacheDirectory), true);

            // A null maximum cache size is passed as 0.
            m_configCache = ConfigCacheFactory.createCache(cacheDirectory, password, maxCacheSize == null ? 0l : maxCacheSize.longValue());
            m_configCache.clearNativeLibraryDirectory();
            m_configCacheView = m_configCache.getCacheView();

            bootFramework(containerConfigID);
        }
        catch (java.lang.OutOfMemoryError outOfMemoryEx)
        {
            // An OutOfMemoryError that arrives while the container is already closing is swallowed
            // and the constructor returns normally. At any other time it is rethrown to the
            // creator.
            if (m_isClosing == true)
            {
                return;
            }
            throw outOfMemoryEx;
        }
        catch (ShutdownInProgressException shutdownEx)
        {
            // ShutdownInProgressException only unwinds the stack. It is absorbed when a close is
            // under way and rethrown otherwise.
            if (m_isClosing == true)
            {
                return;
            }
            throw shutdownEx;
        }
    }

    /**
     * Shuts the container down if the caller presents this container's start timestamp.
     * 
     * @param callerID
     */
    public void shutdownCallback(long callerID)
    {
        // m_startTimestamp stays 0 when createStartTimestamp was skipped for a colocated LSD. In
        // that case every callback is ignored, and a caller of 0 can never match.
        if (m_startTimestamp != 0)
        {
            if (callerID == m_startTimestamp)
            {
                shutdown(0);
            }
        }
    }

    private void createStartTimestamp()
    {
        m_startTimestamp = System.currentTimeMillis();
        File timestampFile = new File("start_timestamp");
        try
        {
            // The old file is removed and rewritten with only the current timestamp. A write
            // failure is logged but does not stop startup.
            timestampFile.delete();
            PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(timestampFile, false)), true);
            writer.println(m_startTimestamp);
            writer.close();
        }
        catch (IOException ioEx)
        {
            logMessage(null, "Could not create file " + timestampFile.getAbsolutePath(), ioEx, 2);
        }
    }

    /**
     * 
     * @param localRoutingNode
     */
    public void onReconnect(String localRoutingNode)
    {
        // The node name is validated and queued log messages are flushed first. Only then is
        // reconciliation queued, and that happens only once the container has booted.
        validateConnectorNodeName(localRoutingNode);

        exhaustPendingLogMessageQueue();

        if (m_isBooted == true)
        {
            Runnable reconciler = new Runnable()
            {
                public void run()
                {
                    if (m_isClosing == true)
                    {
                        return;
                    }

                    if (m_isClosing == true)
                    {
                        return;
                    }

                    // The cast assumes the task runs on a TaskScheduler execution thread. The user
                    // ID is set on that thread before reconcileCache runs.
                    TaskScheduler.ExecutionThread currentThread = (TaskScheduler.ExecutionThread)Thread.currentThread();
                    currentThread.setUserID( "Administrator" );

                    reconcileCache();
                }
            };

            // Reconciliation is handed to the scheduler rather than run on the thread delivering
            // the reconnect.
            m_taskScheduler.scheduleTask(reconciler, false);
        }

        // m_containerFT must exist if this is to succeed.
        if (m_containerFT != null)
        {
            m_containerFT.onReconnect(); 
        }
    }
    
    public void onDisconnect()
    {
        // m_containerFT must exist if this is to succeed.
        if (m_containerFT != null)
        {
            m_containerFT.onDisconnect(); // null checked already
        }        
    }
    
    public void onFailure(Exception failure)
    {
        // m_containerFT must exist if this is to succeed.
        if (m_containerFT != null)
        {
            m_containerFT.onFailure(failure); // null checked already
        }        
    }

    public String diagnose(String instructions)
    {
        if (m_diagnosticsManager != null)
        {
            return m_diagnosticsManager.executeDiagnosticsInstructions(instructions);
        }
        else
        {
            return "The Sonic Diagnostics Framework is not available";
        }
    }

    /**
     * Returns the delegate through which the container is accessed.
     */
    static IContainer getContainer()
    {
        return m_containerDelegate;
    }

    void addMessageLogger(IMessageLogger logger)
    {
        m_listOfLoggers.add(logger);
    }

    void removeMessageLogger(IMessageLogger logger)
    {
        m_listOfLoggers.remove(logger);
    }

    /**
     * Configures the interval (in minutes) that determines how often the container pings the DS.
     */
    void setDSPingFrequency(Integer dsPingFrequency)
    {
        // A missing value means the default of 30 minutes, matching the field's initial value.
        if (dsPingFrequency == null)
        {
            dsPingFrequency = new Integer(30);
        }

        // Minutes are converted to milliseconds, then clamped to between 15 and 150 minutes. For
        // example, 5 becomes 300000 ms and is raised to 900000, while 200 becomes 12000000 and is
        // cut to 9000000. The product is computed in int, so inputs above 35791 minutes wrap
        // before the clamp.
        m_dsPingFrequency = dsPingFrequency.intValue() * 60000;

        // treat extreme cases
        if (m_dsPingFrequency < MIN_DS_PING_FREQUENCY)
        {
            m_dsPingFrequency = MIN_DS_PING_FREQUENCY;
        }
        else if (m_dsPingFrequency > MAX_DS_PING_FREQUENCY)
        {
            m_dsPingFrequency = MAX_DS_PING_FREQUENCY;
        }
    }

    /**
     * Pings the agent of the named container in this domain.
     */
    String remotePing(String containerName, String pingMessage, long timeout) throws Exception
    {
        // The target is the AGENT of the named container within this container's own domain. The
        // reply is expected to be a String.
        String canonicalName = new CanonicalName(m_containerIdentity.getDomainName(), containerName, "AGENT").getCanonicalName();
        String result = (String) m_connector.invoke("mf", canonicalName, canonicalName, "ping", new Object[] { pingMessage },
                new String[] { String.class.getName() }, timeout);

        return result;
    }

    boolean loadConfiguredComponent(String id, IAttributeSet componentAttrs, boolean isExtension, boolean frameworkOnly)
    {
        // The reference attributes are read outside the try. A missing CONFIG_REF or
        // EXTENSION_CONFIG_REF therefore throws to the caller instead of returning false.
        String configID = isExtension ? ((Reference) componentAttrs.getAttribute("EXTENSION_CONFIG_REF")).getElementName()
                : ((Reference) componentAttrs.getAttribute("CONFIG_REF")).getElementName();

        Boolean isAutoStart = null;

        // In cache generation mode nothing is auto-started. Otherwise extensions always start, and
        // a component with no AUTO_START attribute starts by default.
        if (m_generateCache == true)
        {
            isAutoStart = Boolean.FALSE;
        }
        else
        {
            if (isExtension)
            {
                isAutoStart = Boolean.TRUE;
            }
            else
            {
                isAutoStart = (Boolean) componentAttrs.getAttribute("AUTO_START");
            }

            if (isAutoStart == null)
            {
                isAutoStart = new Boolean(true);
            }
        }

        Integer traceMask = null;

        // Extensions get a trace mask of -1, which has every bit set. Components without
        // TRACE_MASK get 0.
        if (isExtension)
        {
            traceMask = new Integer(-1);
        }
        else
        {
            traceMask = (Integer) componentAttrs.getAttribute("TRACE_MASK");
        }

        if (traceMask == null)
        {
            traceMask = new Integer(0);
        }

        try
        {
            AttributeSet librariesAttrs = (AttributeSet) componentAttrs.getAttribute("NATIVE_LIBRARIES");

            if (librariesAttrs != null)
            {
                writeLibraries(librariesAttrs);
            }

            // load the component specified by the data from the stripped componentAttrs
            return loadComponent(id, configID, isAutoStart, traceMask, frameworkOnly) != null;
        }
        catch (java.lang.OutOfMemoryError memoryEx)
        {
            // Only OutOfMemoryError escapes. Every other failure, including from writeLibraries,
            // is reported as a component that did not load.
            throw memoryEx;
        }
        catch (Throwable exception)
        {
            return false;
        }
    }

    /**
     * Schedules the reload of the given component once no other reload is pending.
     */
    final void reloadComponent(final String id) throws Exception
    {
        // wait for any existing reload threads to exit
        synchronized (m_reloadingIDs)
        {
            // Only one reload is pending at a time. The caller polls in 250 ms slices until the
            // list empties, and gives up without scheduling if the container starts closing.
            for (;;)
            {
                if (m_reloadingIDs.size() > 0)
                {
                    m_reloadingIDs.wait(250);

                    if (m_isClosing == true)
                    {
                        return;
                    }
                }
                else
                {
                    break;
                }
            }

            // The id is added while still holding the lock, so the next caller sees a non-empty
            // list and waits.
            m_reloadingIDs.add(id);
        }

        Runnable reloader = new Runnable()
        {
            public void run()
            {
                internalReloadComponent(id, true);
            }
        };

        // The reload runs on a scheduler thread; this method returns as soon as it is queued.
        m_taskScheduler.scheduleTask(reloader, false);
    }

    void beginLogging()
    {
        // The flag is set before the buffered text is replayed. The buffer is cleared only after
        // every registered logger has received it.
        m_isLoggingStarted = true;

        for (int i = 0; i < m_listOfLoggers.size(); i++)
        {
            IMessageLogger logger = (IMessageLogger) m_listOfLoggers.get(i);
            logger.logMessage(m_tempLogBuffer);
        }

        m_tempLogBuffer = "";
    }

    /**
     * Set the trace level for the connector and the ClassLoaders
     */
    void setTraceMask(int traceMask)
    {
        // Requires the connector to exist, so this is only valid after the framework has booted.
        m_connector.setTraceMask(traceMask);
        ClassLoaderFactory.setTraceMask(traceMask, m_containerDelegate);
    }

    void setSonicArchiveSearchPath(String searchPath)
    {
        // A null or empty search path is logged and triggers shutdown with exit code 8.
        if ((searchPath == null) || (searchPath.length() == 0))
        {
            String message = "Invalid or unspecified archive search path: " + (searchPath == null ? "<null>" : searchPath);
            logMessage(null, message, 1);
            shutdown(8);
        }

        m_sonicArchiveSearchPath = searchPath;
    }

    /**
     * Reports changes in the configuration, both in the configuration database and internally in the runtime based on notification messages.
     * 
     * @param elements
     *        a list of element-specific change notifications
     */
    void reportChangedElements(IDirElement[] elements)
    {
        try
        {
            updateConfigElements(elements);
        }
        catch (VersionOutofSyncException versionEx)
        {
            // Same recovery rules as for a single element: reconcile on version mismatch, ignore
            // when closed, exit 7 on persistent failure.
            reconcileCache();
        }
        catch (CacheClosedException cacheEx)
        {
            // asynchronous shutdown
            return;
        }
        catch (PersistentCacheException cacheEx)
        {
            logMessage(null, cacheEx, 1);
            shutdown(7);
        }
    }

    /**
     * Reports an atomic change in the configuration, both in the configuration database and internally in the runtime.
     * 
     * @param element
     *        a single configuration element element-specific change notification
     */
    void reportChangedElement(IBasicElement element)
    {
        boolean reportToComponent = true;
        boolean replacement = false;

        if (element instanceof IEnvelope)
        {
            IEnvelope envelope = (IEnvelope) element;

            // A DRE property means the change is cached but not reported to the component. An R
            // property marks the element as a replacement. The enveloped element is then processed
            // in place of the envelope.
            reportToComponent = envelope.getProperty("DRE") == null;
            replacement = envelope.getProperty("R") != null;
            element = envelope.getEnvelopedElement();
        }

        // These two system element names are control signals. They trigger a reconcile or a rename
        // notification and are never cached.
        if (element.getIdentity().getName().equals("/_MFSystem/dsStartup"))
        {
            reconcileCache();
            return;
        }
        else if (element.getIdentity().getName().equals("/_MFSystem/dsRenaming"))
        {
            notifyBeansOfRename(element);
            return;
        }

        try
        {
            cacheAndReportElement(element, reportToComponent, replacement);
        }
        catch (VersionOutofSyncException versionEx)
        {
            reconcileCache();
        }
        catch (CacheClosedException cacheEx)
        {
            // asynchronous shutdown
            return;
        }
        catch (PersistentCacheException cacheEx)
        {
            // A persistent cache failure is fatal; the container shuts down with exit code 7.
            logMessage(null, cacheEx, 1);
            shutdown(7);
        }
    }

    /**
     * Stores the notification subscriptions of an external listener in the cache.
     * 
     * @param objectName
     * @param localListener
     */
    private void storeNotificationListenerSubscriptionsInCache(ObjectName objectName, NotificationListenerDelegate localListener)
    {
        // we only do something if the subscriptions are NEW or have changed
        if (localListener.isDirty() == false)
        {
            return;
        }

        CanonicalName canonicalName = new CanonicalName(objectName.getCanonicalName());
        String componentName = canonicalName.getComponentName();

        IDirElement subscriptionsElement = getRuntimeConfigurationFromContainerCache(componentName, EXTERNAL_NOTIFICATION_SUBSCRIPTIONS);

        String destination = localListener.getDestination();

        IAttributeSet subscriptionsAttrs = subscriptionsElement.getAttributes();

        try
        {
            // Each destination is one bytes attribute inside the component's external
            // subscriptions element. A later store for the same destination overwrites it.
            subscriptionsAttrs.setBytesAttribute(destination, localListener.toByteArray());
        }
        catch (Exception exception)
        {
            // Serialisation failures are logged at level 2 and nothing is written, leaving the
            // previously cached value in place.
            logMessage(null, "Exception while caching notification subscriptions for " + objectName.getCanonicalName(), exception, 2);
            return;
        }

        setRuntimeConfigurationInCacheOnly(subscriptionsElement);
    }

    private void deleteNotificationListenerSubscriptionsFromCache(NotificationListenerDelegate localListener)
    {
        CanonicalName canonicalName = new CanonicalName(localListener.getObjectName().getCanonicalName());
        String componentName = canonicalName.getComponentName();

        IDirElement subscriptionsElement = getRuntimeConfigurationFromContainerCache(componentName, EXTERNAL_NOTIFICATION_SUBSCRIPTIONS);

        String destination = localListener.getDestination();

        IAttributeSet subscriptionsAttrs = subscriptionsElement.getAttributes();

        try
        {
            // Once no handback/filter pairs remain, the destination's attribute is removed. If
            // that empties the component's element, the whole element is deleted and the store
            // below is skipped. Otherwise the remaining pairs are re-serialised under the
            // destination.
            if (localListener.getHandbackFilterPairs().size() == 0) // this was the last supplier for this Destination
            {
                Object existing = subscriptionsAttrs.getAttribute(destination);

                if (existing != null)
                {
                    subscriptionsAttrs.deleteAttribute(destination);

                    if (subscriptionsAttrs.getAttributes().size() == 0) // no more Subscriptions left for the component
                    {
                        deleteRuntimeElementFromCacheOnly(subscriptionsElement.getIdentity().getName());
                        return;
                    }
                }
            }
            else
                subscriptionsAttrs.setBytesAttribute(destination, localListener.toByteArray());

            setRuntimeConfigurationInCacheOnly(subscriptionsElement);
        }
        catch (Exception exception)
        {
            // Failures while updating are only logged; the cached subscriptions may then still
            // list the removed pairs.
            logMessage(null, "Exception while updating cached notification subscriptions for " + localListener.getObjectName().getCanonicalName(), exception,
                    2);
        }
    }

    /**
     * Stores the notification subscriptions of an internal handler in the cache.
     * 
     * @param objectName
     * @param localHandler
     */
    void storeNotificationHandlerSubscriptionsInCache(ObjectName objectName, NotificationHandlerDelegate localHandler)
    {
        // we only do something if the subscriptions are NEW or have changed
        if (localHandler.isDirty() == false)
        {
            return;
        }

        CanonicalName canonicalName = new CanonicalName(objectName.getCanonicalName()); 
        String componentName = canonicalName.getComponentName();

        IDirElement subscriptionsElement = getRuntimeConfigurationFromContainerCache(componentName, INTERNAL_NOTIFICATION_SUBSCRIPTIONS);

        IAttributeSet subscriptionsAttrs = subscriptionsElement.getAttributes();

        try
        {
            subscriptionsAttrs.setBytesAttribute(localHandler.getDestination(), localHandler.toByteArray());
        }
        catch (Exception exception)
        {
            logMessage(null, "Exception while caching notification subscriptions for " + objectName.getCanonicalName(), exception, 2);
            return;
        }
        
        setRuntimeConfigurationInCacheOnly(subscriptionsElement);
    }

    void deleteNotificationHandlerSubscriptionsFromCache(ObjectName objectName, NotificationHandlerDelegate localHandler)
    {
        CanonicalName canonicalName = new CanonicalName(objectName.getCanonicalName());
        String componentName = canonicalName.getComponentName();

        IDirElement subscriptionsElement = getRuntimeConfigurationFromContainerCache(componentName, INTERNAL_NOTIFICATION_SUBSCRIPTIONS);

        String destination = localHandler.getDestination();

        IAttributeSet subscriptionsAttrs = subscriptionsElement.getAttributes();

        try
        {
            // An unknown destination leaves the attributes unchanged, but the element is still
            // written back below.
            Object existing = subscriptionsAttrs.getAttribute(destination);

            if (existing != null)
            {
                subscriptionsAttrs.deleteAttribute(destination);

                // Deleting the last destination removes the whole element from the cache instead
                // of storing an empty one.
                if (subscriptionsAttrs.getAttributes().size() == 0) // the last Subscription for a component has been deleted
                {
                    deleteRuntimeElementFromCacheOnly(subscriptionsElement.getIdentity().getName());
                    return;
                }
            }

            setRuntimeConfigurationInCacheOnly(subscriptionsElement);
        }
        catch (Exception exception)
        {
            logMessage(null, "Exception while updating cached notification subscriptions for " + localHandler.getDestination(), exception, 2);
        }
    }

    private void restoreNotificationSubscriptionsFromCache(ComponentMBean mBean)
    {
        ObjectName objectName = mBean.getObjectName();
        String componentName = new CanonicalName(objectName.getCanonicalName()).getComponentName();
        IDirElement subscriptionsElement = null;
        IAttributeSet subscriptionsAttrs = null;
        Iterator delegates = null;

        subscriptionsElement = getRuntimeConfigurationFromContainerCache(componentName,
                "externalNotificationSubscriptions");
        
        subscriptionsAttrs = subscriptionsElement.getAttributes();
        delegates = subscriptionsAttrs.getAttributes().values().iterator();

        while ( delegates.hasNext() )
        {
            try
            {
                NotificationListenerDelegate localListener = 
                        NotificationListenerDelegate.fromByteArray( (byte[])delegates.next() );
                String remoteListenerKey = localListener.getRemoteListenerKey();
                
                synchronized( m_notificationListeners )
                {
                    
                    m_notificationListeners.put(remoteListenerKey, localListener);
                }
                 
                m_mbeanServer.addNotificationListener(objectName, localListener,null,null);
            } catch (Exception e)
            {
                logMessage(null,
                        "Exception while reading cached notification subscriptions for " + objectName.getCanonicalName(),
                        e, 2);
                break;
            }
        }

        subscriptionsElement = getRuntimeConfigurationFromContainerCache(componentName,
                "internalNotificationSubscriptions");

        subscriptionsAttrs = subscriptionsElement.getAttributes();
        delegates = subscriptionsAttrs.getAttributes().values().iterator();
        while ( delegates.hasNext() )
        {
            try
            {
                NotificationHandlerDelegate localHandler = 
                        NotificationHandlerDelegate.fromByteArray( (byte[])delegates.next() );

                mBean.restoreNotificationHandler(localHandler);
            } catch (Exception e)
            {
                logMessage(null,
                        "Exception while reading cached notification subscriptions for " + objectName.getCanonicalName(),
                        e, 2);
                break;
            }
        }
        
    }

    private void notifyBeansOfRename(IBasicElement renamingNotificationsElement)
    {
        // The container could be shutting down by this time; if so, bail early.
        if (m_isClosing)
        {
            return;
        }
        try
        {
            // Read out the renaming notifications
            byte[] streamBytes = (byte[]) ((IElement) renamingNotificationsElement).getAttributes().getAttribute("notifications");
    
            ByteArrayInputStream bais = new ByteArrayInputStream(streamBytes);
            ObjectInputStream ois = new ObjectInputStream(bais);
    
            // Read back the renameNotification list
            ArrayList notificationsList = (ArrayList) ois.readObject();
            
            // Process each notification individually
            for (int i = 0; i < notificationsList.size(); i++)
            {
                IRenameNotification notification = (IRenameNotification) notificationsList.get(i);
                // Notify the local cache
                String[] storageNames = m_configCache.rename(notification.getName(), notification.getNewName());
    
                // Notify local components
                for (int j = 0; j < storageNames.length; j++)
                {
                    Object[] entries = m_mBeans.entrySet().toArray();
                    for (int k = 0; k < entries.length; k++)
                    {
                        Map.Entry entry = (Map.Entry) entries[k];
                        AbstractMBean mBean = ((MBeanHolder) entry.getValue()).mBean;
                        if (mBean != null)
                            try
                            {
                                // Only pass if it's not for the 'parent' and if it's a logical component
                                if (mBean.acceptChanges(getParentName(storageNames[j]), storageNames[j]))
                                    if (mBean.isLogicalRequest(storageNames[j])) {
                                        // Closing, locally or remotely ?
                                        // Stop processing this notification.
                                        if (m_isClosing)
                                        {
                                            return;
                                        }
                                        mBean.handleFSNamingNotification(notification);
                                    }
                            } catch (Throwable t)
                            {
                                logMessage(
                                    null,
                                    "Failed to pass configuration change to component "
                                        + (String) entry.getKey() + ", trace follows... ",
                                    t,
                                    2);
                            }
                    } // Loop on local components
                } // Loop on storage names               
            } // Loop on notifications
        } catch (Exception e)
        {
            MFRuntimeException re = new MFRuntimeException("Cache element rename failure");
            re.initCause(e);
            throw(re);
        }
    }
    

    boolean isHostingComponent(String id)
    {
        synchronized (m_reloadingIDs)
        {
            if (m_reloadingIDs.contains(id))
            {
                return true;
            }
        }
        return m_mBeans.containsKey(id);
    }

    void deleteRuntimeConfiguration(String id)
    {
        String rootDir = "/_MFRuntime/" + m_containerIdentity.getCanonicalName() + '/' + id;

        deleteRuntimeElement(rootDir + "/metrics");
        deleteRuntimeElement(rootDir + "/alerts");

        deleteRuntimeElementFromCacheOnly(rootDir + '/' + "externalNotificationSubscriptions");
        deleteRuntimeElementFromCacheOnly(rootDir + '/' + "internalNotificationSubscriptions");
    }
    
    boolean isBooted()
    {
        return m_isBooted;
    }

    boolean isClosing()
    {
        return m_isClosing;
    }

    IContainerIdentity getContainerIdentity()
    {
        return m_containerIdentity;
    }

    ITaskScheduler getTaskScheduler()
    {
        return m_taskScheduler;
    }

    INotificationPublisher getNotificationPublisher()
    {
        return m_notificationPublisher;
    }

    void traceMessage(String message)
    {
        if (((m_agent.m_traceMask & 512) > 0) && ((m_agent.m_traceMask & 1) > 0)) {
            logMessage(null, message, 7);
        }
    }

    void logMessage(String id, String message, int severityLevel)
    {
        /*
         * Check for Actional Integrator logging, unless we are inside of shutdown
         */
        if (m_isBooted && m_agent.getActionalLogInterceptor() && !m_isClosing)
        {
            if (SonicLogInterceptor.beforeLogMessage(id, message, severityLevel))
            {
                return;
            }
        }

        String timestampedMessage =
            ContainerUtil.createLogMessage(
                m_isLSD ? m_containerIdentity.getContainerName() : null,
                id,
                message,
                severityLevel);

        if (m_isBooted && m_agent.getLogToConsole() && m_agent.getCommandLine() && !m_isClosing)
        {
            m_agent.crAfterPrompt();
        }

        if (m_isLoggingStarted)
        {
            // Broadcast to each logger
            for (int i = 0; i < m_listOfLoggers.size(); i++)
            {
                IMessageLogger logger = (IMessageLogger) m_listOfLoggers.get(i);
                logger.logMessage(timestampedMessage);
            }
        } else
        {
            m_tempLogBuffer +=
                ((m_tempLogBuffer.length() == 0) ? "" : IContainer.NEWLINE)
                    + timestampedMessage;

            if (m_isClosing)
            {
                System.out.println(m_tempLogBuffer);
            }
        }

        // Restore CLI prompt if it is used and Agent still running
        if (m_agent != null
            && m_isBooted
            && m_agent.getLogToConsole()
            && m_agent.getCommandLine()
            && !m_isClosing
            && !message.equals("Shutdown initiated")) {
            m_agent.redoCLIPrompt();
        }

        if (severityLevel < 7) {
            synchronized(m_pendingLogMessageQueue)
            {
                m_pendingLogMessageQueue.add(timestampedMessage);
                if (m_pendingLogMessageQueue.size() > 500) {
                    m_pendingLogMessageQueue.remove(0);
                }
            }
            exhaustPendingLogMessageQueue();
        }

        if ( severityLevel < 7 && m_agentMBean != null && m_agentMBean.getManagedComponent() != null)
        {
            ((Agent)m_agentMBean.getManagedComponent()).sendLogMessageNotification(id, message, severityLevel);
        }
        
        return;
    }

    void logMessage(
        String id,
        String message,
        Throwable exception,
        int severityLevel)
    {
        if ( isOutOfMemoryError(exception) )
        {
            if ( m_isOutOfMemory )
                return;
            else
                m_isOutOfMemory = true;
        }
        try { 
            String formattedTraceMessage = ContainerUtil.appendThrowableToMessage(message, exception);
            logMessage(id, formattedTraceMessage, severityLevel);
        } catch (OutOfMemoryError e)
        {
            try {
                e.printStackTrace();
            } catch (Throwable t) {
                // ignore any further just attempt to make some noise
            }
            // flag out of memory error for shutdown
            m_isOutOfMemory = true;
        }
        
        if ( m_isOutOfMemory )
        {
            if ( m_agent != null )
                m_agent.shutdown(12);
            else
                shutdown(12);
        }
    }

    private boolean isOutOfMemoryError(Throwable exception)
    {
        if ( exception instanceof OutOfMemoryError )
            return true;
        
        Throwable cause = exception.getCause();
        if (cause != null && isOutOfMemoryError(cause) )
            return true;
        
        return false;
    }

    void logMessage(String id, Throwable exception, int severityLevel)
    {
        logMessage(id, "Trace follows...", exception, severityLevel);
    }

    IContainerState getContainerState()
    {
        // First do the container
        String domainName = m_containerIdentity.getDomainName();
        String containerName = m_containerIdentity.getContainerName();
        CanonicalName canonicalName = new CanonicalName(domainName, containerName, "");
        ContainerState containerState =
            new ContainerState(canonicalName, m_containerIdentity.getConfigIdentity());

        if (m_isClosing)
        {
            containerState.setState((short) 1);
        }

        // Next do the components
        Object[] entries = m_mBeans.entrySet().toArray();
        for (int i = 0; i < entries.length; i++)
        {
            Map.Entry entry = (Map.Entry) entries[i];
            canonicalName = new CanonicalName(domainName, containerName, (String) entry.getKey());
            AbstractMBean mBean = ((MBeanHolder) entry.getValue()).mBean;
            IComponentState componentState = mBean.getComponentState();

            if (m_isClosing)
            {
                ((ComponentState) componentState).setState((short) 1);
            }

            containerState.addComponentState(componentState);
        }

        return containerState;
    }

    IConnectorServer getConnectorServer()
    {
        return m_connector.getConnectorServer();
    }

    void shutdown(int exitCode)
    {
        shutdown(exitCode, false);
    }   
        
    void shutdown(int exitCode, boolean cleanRestart)
    {
        // Remove accepting connections
        if ( m_connector != null)
            m_connector.closePending();

        // Prevent 'multiple' close() calls
        if (m_isClosing)
            {
                return;
            }

        if (!m_generateCache)
        {
            StringBuffer sb = new StringBuffer();
            if (exitCode == 14)
            {
                sb.append("Restart initiated");
            } else
            {
                sb.append("Shutdown initiated");
            }

            if (exitCode != 0)
            {
                sb.append(" (exit code=").append(exitCode).append(')');
                logMessage(null, sb.toString(), 2);
            } else
            {
                logMessage(null, sb.toString(), 3);
            }
        }
        m_isClosing = true;

        synchronized (m_notificationListenerExpirer)
        {
            m_notificationListenerExpirer.notify();
        }

        synchronized (m_containerDelegate)
        {
            m_containerDelegate.notifyAll();
        }

        try
        {
            if ( m_agent != null )
            {
                // An appropriate exit code must be sent.
                m_agent.sendShutdownNotification(exitCode);
            }
            // JMS unsubscribe takes a lot of time. During this time, the logs can still be
            // recieved but not forwarded as notifications to the client.
            // Wait interruptable for a maximum of 2 seconds.
            try {
                Thread.sleep(SHUTDOWN_PAUSE);
            } catch (Exception e ) {
                // Ignore interruption exception
            }

            //Flush this list of temp log messages
            if (!m_isLoggingStarted 
                && m_tempLogBuffer.length() > 0)
            {
                ((PrintStream) Agent.m_stdout).println(m_tempLogBuffer);
                ((PrintStream) Agent.m_stdout).flush();
                m_tempLogBuffer = "";
            }

            // First kill the DS Monitor component
            if (m_dsMonitor != null)
                m_dsMonitor.close();

            // Object arrays for traversing through the maps.
            Object[] entries = null;

            // Enumerate through mbean's normalize the entrySet  - shutdown the non Framework Components
            // Closing them (unloading them) in the same way we would usually close a component.
            entries = m_mBeans.entrySet().toArray();
            for (int i = 0; i < entries.length; i++)
            {
                Map.Entry entry = (Map.Entry) entries[i];
                AbstractMBean mBean = ((MBeanHolder) entry.getValue()).mBean;
                if (!ContainerUtil.isFrameworkComponent(mBean.getManagedComponent().getClass()))
                {
                    String id = (String) entry.getKey();
                    try
                    {
                        unloadComponent(id);
                    } catch (Throwable e)
                    {
                        logMessage(null, "Failed to unload ID=" + id + ", trace follows...", e, 2);
                    }
                }
            }

            // Enumerate through the key set - simplifies loop when and if an exception is thrown during unload
            entries = m_mBeans.keySet().toArray();
            for (int i = 0; i < entries.length; i++)
            {
                try {
                    if (!entries[i].equals("AGENT")) {
                        unloadComponent((String)entries[i]);
                    }
                }
                catch (Throwable e) {
                    logMessage(null, "Failed to unload ID=" + (String)entries[i] + ", trace follows...", e, 2);
                }
            }

            // Signal threads blocked on ICS waiting for reconnect / stop
            synchronized (m_containerDelegate)
            {
                m_containerDelegate.notifyAll();
            }

            // Close any connector traffic
            if (m_connectorHandback != null)
            {
                m_connectorHandback.close();
                m_connectorHandback = null;
            }

            if (m_connector != null)
            {
                // 
                // Cleanup JMS connections / subscriptions
                // 
                try {

                    // Again, JMS unsubscribe/close time - allow outstanding messages to flow
                    try {
                        Thread.sleep(SHUTDOWN_PAUSE);
                    } catch (InterruptedException e) {
                        // Ignore interruption exception
                    }

                    m_connector.close();

                } catch (Throwable e) {

                    Throwable t = (e instanceof MFRuntimeException) ? e.getCause() : e;
                    logMessage(
                        null,
                        "Failed to clean up JMS subscriptions/connections, trace follows...",
                        t,
                        2);
                }
            }

            // Close the local cache, unless exit code 7 was given
            if (m_configCache != null && exitCode != 7)
            {
                try
                {
                    m_configCache.close();
                } catch (PersistentCacheException e)
                {
                    logMessage(
                        null,
                        "Unable to persist local configuration cache, trace follows...",
                        e,
                        1);
                }
            }

            // Close logging
            if ( m_isLoggingStarted )
            {
                try {
                    unloadComponent("AGENT");
                } catch (Exception e) { /* ignore */ }
            }
            
            // No more logging beyond this point...
            if (IContainer.SIGNAL_MODE)
            {
                System.out.print("\007" + exitCode + "\007");
                System.out.flush();
            }

        } catch (Throwable e)
        {
            // Do not attempt to log - should be in finally block
            e.printStackTrace();
        } finally
        {
            if (IContainer.SIGNAL_MODE)
            {
                try
                {
                    // Sleep ensures that the signal is dumped to pipe
                    Thread.sleep(SHUTDOWN_PAUSE);
                } catch (InterruptedException e)
                {
                }
            }
            
            if ( !m_generateCache )
            {
                if (exitCode == 14)
                {
                    logMessage(null, "Restarting...", 3);
                } else
                {
                    logMessage(null, "Exiting...", 3);
                }
            }

            if (System.getProperty("htmlAdaptor", "false").equals("true")) {
                try {
                    int port = Integer.parseInt(System.getProperty("htmlAdaptor.port", "8082"));
                    m_mbeanServer.invoke(new ObjectName("Adaptor:name=html,port="+port),"stop",
                                         IEmptyArray.EMPTY_OBJECT_ARRAY, IEmptyArray.EMPTY_STRING_ARRAY);
                } catch (Throwable e) {
                    logMessage(null, e, 1);
                }
            }

            // Cleanup any remaining workers and threads
            m_notificationPublisher.close();
            m_taskScheduler.close();
            if ( m_abortMonitor != null )
                m_abortMonitor.close();

            // Give remaining non-daemon threads some time
            if (m_isLSD)
            {
                ThreadGroup root;
                for (root = Thread.currentThread().getThreadGroup(); root.getParent() != null; root = root.getParent());

                Thread[] activeThreads = new Thread[1000];
                int count = root.enumerate(activeThreads, true);

                for (int i = 0; i < count; i++)
                {
                    if (!activeThreads[i].isDaemon() && !activeThreads[i].getName().equals("DestroyJavaVM"))
                    {
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (Exception e) { /* ignore */ }
                    }
                }
            }

            if (cleanRestart)
            {
                // create clean restart file
                try
                {
                    (new FileOutputStream("clean_restart_file", true)).close();
                }
                catch (Exception e)
                {
                    logMessage(null, "Could not wrire clean restart file", e, 2);
                }
            }

            // Remove the StartTimeStamp file.
            (new File("start_timestamp")).delete();

            // Release the 'lock' on ContainerRunning before halting the process.
            if (!m_isLSD) {
                m_containerRunningLockFile.unlock();
            }
            // A big-hammer to exit regardless of left-over threads
            java.lang.Runtime.getRuntime().halt(exitCode);
        }
    }

    void addGlobalComponentSupport(
        String globalID,
        String instanceID,
        IGlobalComponentListener globalComponentListener)
        throws Exception
        {
            if (m_isClosing)
                {
                    return;
                }
            m_connector.addGlobalComponentSupport(globalID, instanceID, globalComponentListener);
        }

    void removeGlobalComponentSupport(String globalID, String instanceID)
    {
        m_connector.removeGlobalComponentSupport(globalID, instanceID);
    }

    void setLocalDS(IFrameworkComponent ds)
    {
        m_directory.setLocalDS((DSComponent) ds);
    }

    //-----------------------------------------------------------------------------------------
    // Shared ClassName Interface
    //-----------------------------------------------------------------------------------------

    void addSharedClassname(String classname)
    {
        synchronized (m_sharedClasses)
        {
            m_sharedClasses.add(classname);
        }
    }

    Timer getTimer()
    {
        return m_timer;
    }

    //-----------------------------------------------------------------------------------------
    // Component Load Interface
    //-----------------------------------------------------------------------------------------

    // This is a Framework container specific way of loading a component;
    // it specifies whether to start the component or not.
    //
    // Returns null when the component was not loaded.
    //
    final Object loadComponent(String id, String configID, boolean start, int traceMask, boolean frameworkOnly) throws Exception
    {
        // If some other component is currently loading or unloading then wait
        synchronized(m_containerDelegate)
        {
            while ( m_isLoading || m_isUnloading )
            {
                // There is a shutdown sequence in progress, cannot load this component
                if ( m_isClosing )
                    throw new IllegalStateException("Cannot load component [" + id + "] while shutdown is occuring");
    
                m_containerDelegate.wait();
            }
            m_isLoading = true;
        
            try 
            {
                AbstractMBean mBean = null;
                IComponent component = null;
                boolean isFrameworkComponent;

                try
                {
                    mBean = internalLoadComponent(id, configID, traceMask, frameworkOnly);

                    if ( mBean == null)
                        return null;
                        
                    component = mBean.getManagedComponent();
                    isFrameworkComponent = (component instanceof IFrameworkComponent);
                    
                    // Send a notification that the component is up and running
                    if (m_isBooted)
                    {
                        String lastError = null;
                        Integer lastErrorLevel = null;

                        //we need to take the global id from the gc if overritten
                        if ( component instanceof IGlobalFrameworkComponent )
                        {
                            // Reuse of passed in parameter
                            id = ((IGlobalFrameworkComponent)component).getGlobalID();
                        }
                        
                        // get the mbean last error info
                        lastError = (String)mBean.getAttribute("LastError");
                        lastErrorLevel = (Integer) mBean.getAttribute("LastErrorLevel");
                        
                        // The AGENT MANAGER load notification is only sent once it is
                        // no longer in the reloading collection
                        boolean sendNotification = !(id.equals("AGENT MANAGER"));
                        if ( !sendNotification )
                        {
                            // synchronize to prevent the updating of the reloading collection while we access it
                            synchronized (m_reloadingIDs)
                            {
                                if (!m_reloadingIDs.contains("AGENT MANAGER"))
                                    sendNotification = true;
                            }
                        }
                        
                        if ( sendNotification )
                              m_agent.sendComponentLoadNotification(id, configID, lastError, lastErrorLevel);
                    }

                } catch (OutOfMemoryError e)
        	    {
                	logMessage(null, "Failed to load ID=" + id + " due to insufficient memory...", e, 1);
                    throw e;
                } catch (Throwable e)
        	    {
                	logMessage(null, "Failed to load ID=" + id + ", trace follows...", e, 1);
                	if (e instanceof Exception) {
                		throw (Exception)e;
                	} else {
                		throw (Error)e;
                	}
                }

                if ( id.equals("AGENT") )
                    start = false;
                    
                if ( ( m_containerFT != null ) && (m_containerFT.isActive() == false) )
                    start = false;
                    
                if ( start )
                    startComponent(id, component, isFrameworkComponent);

                return mBean;

            } finally {

	            m_isLoading = false;
	            m_containerDelegate.notifyAll();

            }
        }
    }

    /**
     * Starts a component under its class loader. Every failure is logged at level 1 and rethrown;
     * OutOfMemoryError gets its own message so the trace is not required.
     */
    private void startComponent(final String id, final IComponent component, boolean isFrameworkComponent) 
        throws Exception {

        try {
            // Set new classloader
            if (!id.equals("AGENT")  &&  !id.equals("DIRECTORY SERVICE")) {
                // Components other than AGENT and DIRECTORY SERVICE start under their own
                // delegating loader, keyed by container canonical name and component id.
                Thread.currentThread().setContextClassLoader(
                    ClassLoaderFactory.getDelegatingLoader(m_containerIdentity.getCanonicalName(), id));
            }

            // Stop blocking references to Agent Manager
            if (id.equals("AGENT MANAGER")) {
                // Only when an Agent Manager holder already exists and the id is listed as
                // reloading. The whole reload list is then cleared before start, so getMBean
                // callers blocked on any id resume, not only those for Agent Manager.
                MBeanHolder holder = (MBeanHolder)m_mBeans.get(id);
                if (holder != null) {
                    synchronized (m_reloadingIDs) {
                        if (m_reloadingIDs.contains(id)) {
                            m_reloadingIDs.clear();
                            m_reloadingIDs.notifyAll();
                        }
                    }
                }
            }
            
            if (component.getClass().getName().equals("com.bradetec.xqimpl.service.XQContainer")) {
                // special case: only started while its state is 1
                synchronized (component) {
                    // Holding the component's monitor makes the state check and start one step for
                    // other threads locking the same component.
                    if (component.getState().shortValue() == 1) {
                        component.start();
                    }
                }
            }
            else {
                component.start();
            }

        }
        catch (OutOfMemoryError error) {
            // Rethrown unchanged so the caller still sees the memory error.
            logMessage(null, "Failed to start ID=" + id + " due to insufficient memory...", error, 1); 
            throw error;
        }
        catch (Throwable thrown) { // surround foreign code with Throwable catch
            logMessage(null, "Failed to start ID=" + id + ", trace follows...", thrown, 1); 
            if( thrown instanceof Exception ){
                throw (Exception)thrown;
            } else {
                throw (Error)thrown;
            }
        }
        finally {
            // Restore last classloader
            if (!isFrameworkComponent) {
                // Only non-framework components get m_defaultClassLoader back. A framework
                // component other than AGENT or DIRECTORY SERVICE leaves the delegating loader on
                // the calling thread.
                Thread.currentThread().setContextClassLoader(m_defaultClassLoader);
            }
        }
    }
    
    final void unloadComponent(String id) throws Exception {

        // The lock is a static field, so every ContainerImpl shares this monitor, and loads and
        // unloads wait and notify on it.
        synchronized (m_containerDelegate) {
            
            // && binds tighter than ||, so this waits while another unload runs, or while a load
            // runs unless the container is closing. Two unloads never overlap.
            while (m_isUnloading || m_isLoading && !m_isClosing) {
                m_containerDelegate.wait();
            }
            
            // Set method scoped flags
            m_isUnloading = true;

            try {
                MBeanHolder holder = (MBeanHolder)m_mBeans.get(id);
                if (holder == null) {
                    throw new MFException("Unknown ID: " + id);
                }
                AbstractMBean mBean = holder.mBean;
                if( mBean == null ){
                    throw new MFException("Unknown ID: " + id);
                }

                // Discard classloader usages
                ClassLoaderFactory.removeLoaderUsages(m_containerIdentity.getCanonicalName(), id);
                
                // Unload
                IComponent component = mBean.getManagedComponent();
                // State 1 is the state in which startComponent lets XQContainer start; a component
                // in it is destroyed without stop.
                if (component.getState().shortValue() != 1) {   
                    component.stop();
                }
                component.destroy();
                mBean.cleanup();
                m_mbeanServer.unregisterMBean(mBean.getObjectName());

                // Report unload
                boolean logUnload = !id.equals("AGENT MANAGER");
                // Unloading Agent Manager is reported only when it is not on the reload list. A
                // reload therefore produces no unload log or notification.
                if (!logUnload) {
                    synchronized (m_reloadingIDs) {
                        if (!m_reloadingIDs.contains("AGENT MANAGER")) {
                            logUnload = true; // Agent Manager is not being reloaded
                        }
                    }
                }
                if (logUnload) {
                    if (!m_generateCache) {
                        logMessage(null, "Unloaded ID=" + id, 
                            3);
                    }
                    // Notifications go out only after boot and not during close.
                    if (m_isBooted && !m_isClosing) {
                        m_agent.sendComponentUnloadNotification(id);
                    }
                }
                
                // Discard attached listeners
                String matchString = ":ID=" + id;                
                // Listener keys ending in ":ID=<id>" belong to this component. For id "BRK" a key
                // like "...:ID=BRK" is removed and its delegate closed.
                synchronized (m_notificationListeners) {
                    Iterator iterator = m_notificationListeners.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry)iterator.next();
                        String key = (String)entry.getKey();
                        if (key.endsWith(matchString)) {
                            iterator.remove();
                            ((NotificationListenerDelegate)entry.getValue()).close();
                        }
                    }
                }

                // Anyone still holding this holder now sees no MBean.
                holder.mBean = null;
            }
            finally {
                // Runs even when the unload fails: the id is always dropped from m_mBeans, and
                // waiting loaders and unloaders are woken.
                m_mBeans.remove(id);                  
                m_isUnloading = false;
                m_containerDelegate.notifyAll();
            }
        }
    }

    Object invokeLocal( String target, String operationName, Object[] params, String [] signature)  throws Exception {
    	
        try {
        	// Always asks for the export check. The handler's InvocationTargetException is
        	// unwrapped so callers see the component's own exception or error.
        	return m_internalRequestHandler.invoke(new ObjectName(target), operationName, params, signature, true);
        }
        catch(InvocationTargetException ite) {
            Throwable throwable = ite.getTargetException();
            if(throwable instanceof Exception)
                throw (Exception)throwable;
            else
                throw (Error)throwable;
        }
    }
    Object invokeLocal( String target, String operationName, Object[] params, String [] signature, boolean exportCheckNeeded ) throws Exception {

        try {
            return m_internalRequestHandler.invoke(new ObjectName(target), operationName, params, signature, exportCheckNeeded);
        }   
        catch(InvocationTargetException ite) {
            Throwable throwable = ite.getTargetException();
            if(throwable instanceof Exception) {
                throw (Exception)throwable;
            } else {
                throw (Error)throwable;
            }
        }
    }
    
    Object invokeRemote(String target, String operationName, 
    					Object[] params, String [] signature,
    					long timeout, boolean request) throws Exception {
        
    	// A request waits up to timeout and returns the reply. A one-way send returns null at
    	// once.
    	if(request){
            return m_connector.invoke("mf", target, target, operationName, params, signature, timeout);
        }
        else{
        	
            long ttl = timeout;
            // notifications are sent with their own time to live
            if( operationName.equals("handleNotification") ){
                // Notifications replace the time to live with NOTIFICATION_TTL; the timeout is
                // passed unchanged.
                ttl = JMSConnectorServer.NOTIFICATION_TTL;
            }
            m_connector.invokeOneway("mf", target, target, operationName, params, signature, timeout, ttl);
            
            return null;
        }
    }
   
    AbstractMBean getMBean(String id) {
        boolean logIfBlocked = false;
        // Checked once before waiting, so the blocked and resumed messages are each logged once,
        // not on every wakeup.
        synchronized (m_reloadingIDs) {
            if (m_reloadingIDs.contains(id)) {
                logIfBlocked = true;
            }
        }
        if (logIfBlocked) {
            logMessage(id, "Management request blocked during component reload...", 
                3); 
        }
        synchronized (m_reloadingIDs) {
            // Interrupts are swallowed, so the caller stays blocked until the id leaves the reload
            // list. The lookup after the wait may still return null if the component was unloaded
            // meanwhile.
            while (m_reloadingIDs.contains(id)) {
                try {
                    m_reloadingIDs.wait();
                }
                catch (InterruptedException ignoreAndProceed) {
                    // Proceed if interrupted
                }
            }
        }
        if (logIfBlocked) {
            logMessage(id, "...request resumed after reload", 
                3); 
        }
        MBeanHolder holder = (MBeanHolder)m_mBeans.get(id);
        return holder == null ? null : holder.mBean;
    }

    /**
     * Ignores the reload list; may return a component being reloaded, or null.
     */
    AbstractMBean getMBeanNonBlocking(String id) {
        MBeanHolder holder = (MBeanHolder)m_mBeans.get(id);
        return holder == null ? null : holder.mBean;
    }
        
    Context getInitialContext() {
        
        // Return in-VM context defaulted to container       
        return new MFContext(this, "");
   }

    // set up interest (registration) for all previously stored logical names (handle reconnects).
    private void setupInterestInLogicalName() {
        // The container's own configuration name is always included, so its interest is
        // re-registered on reconnect.
        if (!m_storageNames.contains(m_containerIdentity.getConfigIdentity().getName())) {
            m_storageNames.add(m_containerIdentity.getConfigIdentity().getName());
        }
        synchronized (m_storageNames) {
            Iterator storageNames = m_storageNames.iterator();
            while (storageNames.hasNext()) {
                // Stops early during close; remaining names are not re-registered.
                if (m_isClosing) {
                    return;
                }
                // storageToLogical may add to m_storageNames during this iteration. It only adds
                // names not yet present, and every name iterated here is already present, so the
                // set is never modified mid-iteration. The lock is reentrant.
                storageToLogical((String)(storageNames.next()));
            }
        }
    }

    String storageToLogical(String storageName) {
        // The cache is tried before the directory. Interest is registered and the name remembered
        // only if a logical name was found; unresolved names return null and are not kept.
        String logicalName = m_configCache.storageToLogical(storageName);
        if (logicalName == null) {
            logicalName = m_directory.storageToLogical(storageName);
        }
        if (logicalName != null) {
            m_directory.registerInterestInChanges(m_containerIdentity.getCanonicalName(), logicalName);
            synchronized (m_storageNames) {
                if (!m_storageNames.contains(storageName)) {
                    m_storageNames.add(storageName);
                }
            }
        }
        return logicalName;   
    }

    // Obtain filesystem configuration
    IElement getFSConfiguration(String logicalName, boolean alwaysFromDS) {

        IElement config = null;
        try {
            if (!alwaysFromDS) {
                config = m_configCacheView.getElementByLogicalName(logicalName);
            }
            if (config != null) {
                return config;
            }
            config = m_directory.getElementByLogicalName(m_containerIdentity.getCanonicalName(), logicalName);
            if (config != null) {
                // Cached under the archive name, or under the logical name when there is none.
                String archiveName = config.getArchiveName();
                if (archiveName == null) {
                    archiveName = logicalName;
                }
                m_configCache.setElementByLogicalName(archiveName, config);
                // Logged only when both trace bits 0x200 and 1 are set.
                if ((m_agent.m_traceMask & 0x200) > 0  &&  (m_agent.m_traceMask & 1) > 0) {
                    logMessage(null, "Configuration [" 
                        + config.getIdentity().getName() 
                        + "] added to cache", 7);
                 }
            }
            return config;
        }
        catch (VersionOutofSyncException invalid) {
            logMessage(null, invalid, 1);
            // After requesting shutdown(8) the lookup still returns whatever was fetched, possibly
            // null.
            shutdown(8);
            return config;
        }
        catch (CacheException cex) {
            // A closed cache is tolerated: a config already read from the directory is returned
            // uncached. Other cache failures become MFRuntimeException.
            if (cex instanceof CacheClosedException) {
                // cache has been closed
                return config;
            } else {
                MFRuntimeException re = new MFRuntimeException("Configuration implementation failure.");
                re.initCause(cex);
                throw re;
            }
        }
    }
    // Obtain filesystem configuration
    IElement getFSConfiguration(String logicalName) {
        return getFSConfiguration(logicalName, false);
    }

    // Obtain filesystem file pointer
    File getLocalFile(String logicalName) throws MFException {
        LogicalFile file = null;
        File blobFile = null;
        try {
            // Returns null when the cache is closed, when versions are out of sync (after
            // shutdown(8)), or when no file matches.
            file = m_fileManager.localFileFromLocation(null, logicalName, false, null);
        }
        catch(CacheClosedException cex) {
        }
        catch(VersionOutofSyncException invalid) {
            logMessage(null, invalid,1);
            shutdown(8);
        }
        catch(CacheException cex) {
            MFRuntimeException re = new MFRuntimeException("Configuration implementation failure.");
            re.initCause(cex);
            throw re;
        }
        
        if (file != null) {
            blobFile = new File(file.getFileName());
        }
        return blobFile;
    }

    // Obtain filesystem file pointer
    File getLocalFile(String location, String logicalName) throws MFException {
        LogicalFile file = null;
        File blobFile = null;
        try {
            file = m_fileManager.localFileFromLocation(location, logicalName, false, null);
        }
        catch(CacheClosedException cex) {
        }
        catch(VersionOutofSyncException invalid) {
            logMessage(null, invalid,1);
            shutdown(8);
        }
        catch(CacheException cex) {
            MFRuntimeException re = new MFRuntimeException("Configuration implementation failure.");
            re.initCause(cex);
            throw re;
        }
        
        if (file != null) {
            blobFile = new File(file.getFileName());
        }
        return blobFile;
    }

    /**
     * Returns baseDir/DOMAIN.CONTAINER.ID for the component whose CONFIG_REF names configID. With
     * baseDir "/tmp", domain "D1", container "C1", id "BRK" it is "/tmp/D1.C1.BRK". Returns null
     * if no component matches or the directory cannot be created.
     */
    String getPrivateSubDir(String configID, String baseDir) {
        IAttributeSet containerAttrs = 
            m_containerConfig.getAttributes();
        
        String domainName = (String)containerAttrs.getAttribute("DOMAIN_NAME");
        String containerName = (String)containerAttrs.getAttribute("CONTAINER_NAME");
        
        IAttributeSet componentsAttrs = 
            (IAttributeSet)containerAttrs.getAttribute("COMPONENTS");
        
        Object[] components 
            = componentsAttrs.getAttributes().entrySet().toArray();
        
        if( components != null ){
            for (int i = 0; i < components.length; i++) {
                Map.Entry componentEntry = (Map.Entry)components[i];
                
                String id = (String)componentEntry.getKey();
                IAttributeSet compSet = (IAttributeSet) componentEntry.getValue();
                
                String compId = ((Reference)compSet.getAttribute("CONFIG_REF")).getElementName();
                if( compId.equals(configID)  ){
                    // Adds a separator so the names do not run together.
                    if( !baseDir.endsWith(File.separator) ){
                        baseDir += File.separator;
                    }
    
                    String dirName = baseDir + domainName + "." +
                                               containerName + "." +
                                               id;
                    File tempDir = new File(dirName);
                    boolean madeDirs = true;
                    
                    // An existing path is reused as is.
                    if( !tempDir.exists() ){
                        // create directory
                        madeDirs = tempDir.mkdirs();
                    }
                    
                    if( madeDirs ){
                        return tempDir.getAbsolutePath();

                    }
                }
            }
        }

        return null;
    }
    
    IElement getConfiguration(String configID, boolean alwaysFromDS) {
        IElement config = null;
        // Loops only to retry timeouts. Each retry repeats the cache lookup first.
        while (true) {
            try {
                if (!alwaysFromDS) {
                    config = m_configCacheView.getElement(configID);
                }
                if (config != null) {
                    return config;
                }
                config = m_directory.getElement(m_containerIdentity.getCanonicalName(), configID);
                if (config != null) {
                    setElement(config);
                    if ((m_agent.m_traceMask & 0x200) > 0  &&  (m_agent.m_traceMask & 1) > 0) {
                        logMessage(null, "Configuration [" 
                            + config.getIdentity().getName() 
                            + "] added to cache", 7);
                     }
                }
                return config;
            }
            catch (VersionOutofSyncException invalid) {
                logMessage(null, invalid, 1);
                shutdown(8);
                return config;
            }
            catch (CacheException cex) {
                if (cex instanceof CacheClosedException) {
                    // cache has been closed
                    return config;
                } else {
                    MFRuntimeException re = new MFRuntimeException("Configuration implementation failure.");
                    re.initCause(cex);
                    throw re;
                }
            }
            catch (InvokeTimeoutException ita) {
                // Timeouts are retried only while generating the cache and not closing; otherwise
                // the caller gets the timeout.
                if (m_generateCache) {
                    if (!m_isClosing) {
                        logMessage(null, "Timeout while obtaining configuration [" + configID + "], retry initiated", 
                            2);
                        continue;
                    }
                }
                throw ita;
            }
        }
    }
    // Obtain configuration based on logical component ID
    IElement getConfiguration(String configID) {
        return getConfiguration(configID, false);
    }

    // Obtain configurations based on logical component IDs
    IElement[] getConfigurations(String [] configIDs) {
        // The result has one slot per requested id.
        IElement[] configs = new IElement[configIDs.length];
        while (true) {
            try {
                boolean allAllreadyInCache = true;
                for (int i = 0; i < configIDs.length; i++) {
                    configs[i] = m_configCacheView.getElement(configIDs[i]);
                    if (configs[i] == null) {
                        allAllreadyInCache = false;
                    }
                }
                // If any id is missing from the cache, all of them are fetched from the directory
                // and re-cached.
                if (!allAllreadyInCache) {
                    configs = m_directory.getElements(m_containerIdentity.getCanonicalName(), configIDs);
                    for (int i = 0; i < configs.length; i++) {
                        setElement(configs[i]);
                        if ((m_agent.m_traceMask & 0x200) > 0  &&  (m_agent.m_traceMask & 1) > 0) {
                            logMessage(null, "Configuration [" 
                                + configs[i].getIdentity().getName() 
                                + "] added to cache", 7);
                        }
                    }
                }
            }
            catch (VersionOutofSyncException invalid) {
                logMessage(null, invalid, 1);
                shutdown(8);
            }
            catch (CacheException cex) {
                if (cex instanceof CacheClosedException) {
                    // cache has been closed
                    return configs;
                } else {
                    MFRuntimeException re = new MFRuntimeException("Configuration implementation failure.");
                    re.initCause(cex);
                    throw re;
                }
            }
            catch (InvokeTimeoutException ita) {
                if (m_generateCache) {
                    if (!m_isClosing) {
                        logMessage(null, "Timeout while obtaining multiple configurations, retry initiated", 
                            2);
                        continue;
                    }
                }
                throw ita;
            }
            return configs;
        }
    }

    // Generate ds.xml file
    public void generateDSBootFile(String dsConfigID) {
        // Without a launcher version there is nothing to write, so the request is dropped.
        if (IContainer.CURRENT_LAUNCHER_VERSION == null) {
            // No launcher version, discard request
            return;
        }
            
        try {
            String dsBootContent = m_directory.exportDSBootFileString(dsConfigID);
            ContainerUtil.encryptAndStore(dsBootContent, "ds.xml", IContainer.PASSWORD);
            logMessage(null, "(Re)Generated the ds.xml file", 3);
        }
        catch (Exception exception) {
            logMessage(null, "Failed to generate the \"ds.xml\" file, trace follows...", exception,
                2);
        }
    }

    IDirIdentity[] listDirectories(String parentDir) {
        return m_directory.listDirectories(parentDir);
    }
    
    IElementIdentity[] listElements(String dirName) {
        return m_directory.listElements(dirName);
    }
    
    IDirElement[] getAllElements(String dirName) {
        return m_directory.getAllElements(dirName);
    }
    IIdentity[] listAll(String dirName) {
        return m_directory.listAll(dirName);
    }
    IElement[] getConfigurations(String dirName, Boolean acceptChanges) {
        IElement[] configs = null;
        while (true) {
            try {
                // Once interest in a directory is recorded, its elements are read from the cache
                // only; a null result means the directory is invalid.
                if (m_configCacheView.getInterestInDir(dirName)) {
                    configs = m_configCacheView.getAllElements(dirName);
                    if (configs == null) {
                        throw new MFRuntimeException(dirName + " is invalid.");
                    }
                }
                else {
                    configs = m_directory.getAllElements(m_containerIdentity.getCanonicalName(), dirName);
                    setElements(configs);
                    if ((m_agent.m_traceMask & 0x200) > 0  &&  (m_agent.m_traceMask & 1) > 0) {
                        logMessage(null, "Configurations [" 
                            + dirName 
                            + "] added to cache", 7);
                    }
                    // Interest is recorded after the elements are stored, so a later call taking
                    // the cache branch finds them.
                    m_configCache.setInterestInDir(dirName);
                }
            }
            catch (VersionOutofSyncException invalid) {
                logMessage(null, invalid, 1);
                shutdown(8);
            }
            catch (CacheException cex) {
                MFRuntimeException re = new MFRuntimeException("Configuration implementation failure.");
                re.initCause(cex);
                throw re;
            }
            catch (InvokeTimeoutException ita) {
                if (m_generateCache) {
                    if (!m_isClosing) {
                        logMessage(null, "Timeout while obtaining multiple configurations [" 
                            + dirName + ", retry initiated", 
                            2);
                        continue;
                    }
                }
                throw ita;
            }
            return configs;
        }
    }

    // Obtain runtime configuration
    IDirElement getRuntimeConfiguration(String id, String directory) {
        // The final flag false means the directory is consulted as well as the cache; true limits
        // the call to the container cache.
        return m_runtimeConfigurationManager.getRuntimeConfiguration(id, directory, false);
     }
    
     // Obtain runtime configuration (CACHE ONLY)
     IDirElement getRuntimeConfigurationFromContainerCache(String id, String directory) {
         return m_runtimeConfigurationManager.getRuntimeConfiguration(id, directory, true);
      }
     
     // Set runtime configuration.
     void setRuntimeConfiguration(IDirElement dirElement) {
         m_runtimeConfigurationManager.setRuntimeConfiguration(dirElement, false);
     }

    // Set runtime configuration.  (CACHE ONLY)
    void setRuntimeConfigurationInCacheOnly(IDirElement dirElement) {
        m_runtimeConfigurationManager.setRuntimeConfiguration(dirElement, true);
    }
     
     // Delete runtime configuration.
     private void deleteRuntimeElement(String dirElement) {
         m_runtimeConfigurationManager.deleteRuntimeConfiguration(dirElement, false);
     }

     // Delete runtime configuration.  (CACHE ONLY)
     private void deleteRuntimeElementFromCacheOnly(String dirElement) {
         m_runtimeConfigurationManager.deleteRuntimeConfiguration(dirElement, true);
     }

    
    void makeGlobalComponentUniquenessCall(String globalComponentID, String callID) throws Exception {
        makeGlobalComponentUniquenessCall(globalComponentID, callID, null);
    }

    void makeGlobalComponentUniquenessCall(String globalComponentID, String callID, String instanceID) throws Exception {
        try {
            // With an instance id the call targets a pseudo container for that instance; otherwise
            // the global component id is used as the container id.
            String containerID = (instanceID == null ? globalComponentID : JMSConnectorServer.getPseudoContainerID(globalComponentID, instanceID));
            String canonicalName = new CanonicalName(
                                   m_containerIdentity.getDomainName(), containerID, globalComponentID).getCanonicalName();
            // One-way with timeout 0; a timeout means no instance answered, which is not an error.
            m_connector.invokeOneway("mf", canonicalName, canonicalName, "uniquenessCheck", 
                                        new Object[]{m_containerIdentity.getCanonicalName(), callID}, 
                                        new String[]{String.class.getName(), String.class.getName()}, 0L);
        }
        catch (InvokeTimeoutException ignore) {
            // no one is responding
        }
    }

    /**
     * implementation of the agent communications logging interface
     */
    private final class ContainerLogger implements ILogger
    {
        String m_componentName;
        
        ContainerLogger()
        {
            // A null component name marks messages as coming from the container itself.
            m_componentName = null;
        }
        
        ContainerLogger(String componentName)
        {
            m_componentName = componentName;
        }
        
        public void logMessage(String message, int severityLevel)
        {
            ContainerImpl.this.logMessage(m_componentName, message, severityLevel);
        }
        
        public void logMessage(String message, Throwable error, int severityLevel)
        {
            ContainerImpl.this.logMessage(m_componentName, message, error, severityLevel);
        }
    }
    
    /**
     * Bootstraps the agent framework from the container configuration element
     * in the cache: boots the MBean server and connector, loads and starts the
     * agent, then loads the configured components.
     */
    private void bootFramework(String containerConfigID) throws Exception
    {
        // get the container configuration element from the cache
        m_containerConfig = (IDirElement) m_configCacheView.getElement(containerConfigID);
        m_containerIdentity = new ContainerIdentity(m_containerConfig);
        IAttributeSet containerAttrs = m_containerConfig.getAttributes();
    
        // is this a DS host
        Boolean hostsDS = (Boolean)containerAttrs.getAttribute("HOSTS_DIRECTORY_SERVICE");
        // set the cache size
        IAttributeSet cacheAttrs = (IAttributeSet) containerAttrs.getAttribute("CACHE");
        // The CACHE attribute set must be present, or this line throws NullPointerException. The
        // memory value itself may be null and is passed through as is.
        Integer maxDataMemory = (Integer) cacheAttrs.getAttribute("MAXIMUM_DATA_MEMORY");    	
        m_configCache.adjustSize(maxDataMemory);

    	// set max threads
    	Integer maxThreads = (Integer)containerAttrs.getAttribute("MAX_THREADS");
    	if (maxThreads != null) {
    		m_taskScheduler.setMaxThreads(maxThreads);
    	}
    	// set min threads
    	Integer minThreads = (Integer)containerAttrs.getAttribute("MIN_THREADS");
    	if (minThreads != null) {
    		m_taskScheduler.setMinThreads(minThreads);
    	}
    	// set nd queue size
    	Integer queueSize = (Integer)containerAttrs.getAttribute("NOTIFICATION_DISPATCH_QUEUE_SIZE");
    	if (queueSize != null) {
    		m_notificationPublisher.setQueueSize(queueSize);
    	}
    	// The interval may be null. The field default of 1800000 ms equals 30 minutes.
    	setDSPingFrequency((Integer)containerAttrs.getAttribute("DIRECTORY_SERVICE_PING_INTERVAL"));   	
    	
        setSonicArchiveSearchPath((String)containerAttrs.getAttribute("ARCHIVE_SEARCH_PATH"));
        	
        // check for an ft container
        IAttributeSet ftAttrs = (IAttributeSet)containerAttrs.getAttribute("FAULT_TOLERANCE_PARAMETERS");
        // A container is FT only if it has fault tolerance parameters and a non-empty role.
        // Parameters with a blank or missing role leave it non-FT.
        m_isFTContainer = (ftAttrs != null);
        if (m_isFTContainer) {
        	// if role is blank/absent then container is not a FT container
            String serverRole = (String)ftAttrs.getAttribute("FAULT_TOLERANCE_ROLE");
            if(serverRole == null || serverRole.length() == 0){
            	m_isFTContainer = false;
            }
        }
        
        // trace that config is being generated/updated and container is starting
        if (m_generateCache) {
			String msg = m_generateCacheUtil ? "Generating configuration cache" : "Updating configuration cache";
			logMessage(null, msg + " for container \"" + m_containerIdentity.getCanonicalName() + "\"...", 3);
        }
        
        // trace prologue and configuration info to the screen
        logMessage(null, getConfigMessage(containerAttrs), 4);
        
        // validate configuration
        validateConfig(containerAttrs);
        
        // trace that container is starting
        if (!m_generateCache) {
			logMessage(null, '"' + m_containerIdentity.getCanonicalName() + "\" starting...", 3);
        }
        // below is dev only branch which allows us to specify dev classpaths from the
        // container command line
        String devClasspath = null;
        // These dev classpath properties are only reported here. Reading them again for each one
        // reuses the same variable.
        devClasspath = System.getProperty("bradetec.mf.devGlobalClasspath");
        if (devClasspath != null) {
			m_container.logMessage(null, "Using global classpath prepended with: " + devClasspath,
                                   4);
        }
        devClasspath = System.getProperty("bradetec.mf.devSharedLibraryClasspath");
        if (devClasspath != null) {
			m_container.logMessage(null,
								   "Using shared library classpaths prepended with: " + devClasspath,
                                   4);
        }
        devClasspath = System.getProperty("bradetec.mf.devPrivateClasspath");
        if (devClasspath != null) {
        	m_container.logMessage(null, "Using private classpaths prepended with: " + devClasspath,
                                   4);
        }
        // check if we are embedded within some other shutdown context
        if (System.getProperty("disableShutdownHook","false").equals("false")) {
            // register shutdown handler
            Thread shutdownHook = new Thread()
            {
                public void run()
                {
                    // for non-FT, good shutdown due to ctrl-c, kill, etc just lands here:
                    if (m_isBooted)
                    {
                        // tear down agent components
                        m_agent.shutdown(0); // NOTE: this may or may not complete before the vm dies!
                    }
                    else
                    {
                        shutdown(m_containerExitCode.getExitCode()); // booting, just shutdown (does not shutdown components!)   
                    }
                    // make a vm shutdown callback block until shutdown completes
                    synchronized (this)
                    {
                        try
                        {
                            // just block until the end of time, or until shutdown completes, or until we are killed
                            this.wait();
                        }
                        catch (InterruptedException ie)
                        {
                            ;
                        }
                    }
                }
            };           
            shutdownHook.setDaemon(true);
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        }
        // check if user is setting a delayed abort
        if (Integer.getInteger("bradetec.mf.qa.abort",0).longValue() > 0) {
            m_abortMonitor = new Monitor();
            m_abortMonitor.start();
        }
        // bootstrap the MBeanServer
        bootMBeanServer();
        // bootstrap the connection server
        loadConnectorServer(containerAttrs);
        // instantiate the container directory service manager
        m_directory = new ContainerDS(this, m_connector, m_containerIdentity,"mf");
        // instantiate the host manager
        m_hostManager = new HostManager(m_containerIdentity.getDomainName(),
                                        m_containerIdentity.getCanonicalName(), this);
        // load the file manager
        m_fileManager = new LocalFileManager(
                    null, m_configCache, new ContainerLogger(), m_containerIdentity.getCanonicalName());
        String archiveName = (String) containerAttrs.getAttribute("ARCHIVE_NAME");
        if (archiveName != null) m_fileManager.getLocalFile(m_sonicArchiveSearchPath, archiveName);
        // enable blob transfers from directory service
        m_fileManager.setBlobSource(m_directory);
        
        m_runtimeConfigurationManager = new RuntimeConfigurationManager(this, m_configCache, m_directory);
        
        // bootstrap the agent
        Integer traceMask = (Integer) containerAttrs.getAttribute("TRACE_MASK");
        // check for null trace mask value
        if (traceMask == null ) {
        	// With no trace mask configured, the agent starts with all tracing off.
        	traceMask = new Integer(0);
        }
        // The agent is loaded and started before anything else that uses m_agent: the file manager
        // trace mask, fine grained security and the pending log queue.
        AbstractMBean mBean = (AbstractMBean) loadComponent("AGENT", containerConfigID, true, traceMask.intValue(), true);
        m_agent = (Agent)mBean.getManagedComponent();
        m_agentMBean = mBean;
        startComponent("AGENT", m_agent, true);
        
        // now that agent is instantiated set file manager tracemask
        m_fileManager.setTraceMask(null != m_agent ? m_agent.m_traceMask : 0);
        
        // check to see if the user wants to host DS and we are not restricted from such
        if (hostsDS != null && hostsDS.booleanValue()) {
            // An FT container that is configured to host DS is shut down with exit code 8 instead
            // of starting DS.
            if (isFTContainer()) {
                String errMessage = "Hosting DS in an FT container is not supported";
                logMessage(null, errMessage, 1);
                shutdown(8);
            } else {
                // start the directory service
                loadDirectoryService(containerAttrs);
            }
        }
    
        // bootstrap the URL protocol handler factory
        try {
            // A JVM accepts a stream handler factory only once, and a second call throws an Error.
            // Catching Throwable keeps boot going, and when colocated under LSD the failure is
            // expected, so it is not logged.
            URL.setURLStreamHandlerFactory(new SonicURLStreamHandlerFactoryImpl(this));
        }
        catch (Throwable e) {
            if (!m_isLSD) {
                logMessage(null, "Failed to set URLStreamHandlerFactory, trace follows...", e, 1);
            }
        }
        // inits the fine grained security
        m_agent.initFineGrainedSecurity();
        
        // check if optional HTML adaptor support is enabled
        if (System.getProperty("htmlAdaptor", "false").equals("true")) {
        	try {
            	int port = Integer.parseInt(System.getProperty("htmlAdaptor.port", "8082"));
                Class htmlAdaptorClass = m_defaultClassLoader.loadClass("com.sun.jdmk.comm.HtmlAdaptorServer");
                Constructor constructor = htmlAdaptorClass.getConstructor(new Class[]{int.class});
                DynamicMBean htmlAdaptor = (DynamicMBean)constructor.newInstance(new Object[]{new Integer(port)});
                // With the default port this registers as "Adaptor:name=html,port=8082".
                m_mbeanServer.registerMBean(htmlAdaptor, new ObjectName("Adaptor:name=html,port=" + port));
                htmlAdaptor.invoke("start", IEmptyArray.EMPTY_OBJECT_ARRAY, IEmptyArray.EMPTY_STRING_ARRAY);
        	}
        	catch (Throwable e) {
				logMessage(null, e, 1);
        	}
        }
        
        // spin up an external request handler
        m_externalRequestHandler = new ExternalRequestHandler();
        m_connectorHandback = m_connector.addRequestHandler(m_externalRequestHandler);
    
        // Abort boot if shutdown has been started
        if (m_isClosing) {
            throw new ShutdownInProgressException();
        }
        
        // reconcile cache state from config source
        reconcileCache();
        // record the DS backup version if not yet cached
        if (m_configCacheView.getDSBackupVersion() == null) {
        	// The backup version is fetched from DS only when the cache holds none, so an existing
        	// cached value is never overwritten here.
        	m_configCache.setDSBackupVersion(getBackupTimestampFromDS());
        }
		// The second argument is true only when DS was reachable at startup.
		startDSMonitoringThread(m_dsPingFrequency, !m_dsNotInitiallyAccessible);
        
        // if this is an ft container instantiate the ft manager
        // the container is excluded from FT if either happens:
        // 1) the container does not have the FT params to start running FT.
		// 2) the container is just going to update or create the cache
        if (isFTContainer() && !m_generateCache ) {
            m_containerFT = new ContainerFT(this, m_connector);
        }
        
        // load configured components (note: cache only invocation will exit shortly therafter)
        loadAllConfiguredComponents(containerAttrs);
        // In a cache-generation run, components were loaded only to fill the cache, and the
        // process then exits. Exit code 0 is used for the utility run and 14 otherwise, after the
        // marker file is written.
        if (m_generateCache) {
            String cacheDirName = null;
            cacheDirName = m_configCache.getCacheRootDirectory().getPath();
            try {
        		String restartingMsg = m_generateCacheUtil ? "" : " - restarting...";
				logMessage(null, "...cache " + (!m_generateCacheUtil ? "updated" : "generated") + " in \"" + new File(cacheDirName).getCanonicalPath() + '"' + restartingMsg, 3);
            }
            catch (IOException e) {; // ignore
            }
            if (m_generateCache && !m_generateCacheUtil) {
                // The marker file is created empty in the working directory. Append mode leaves an
                // existing file's content untouched.
                File configureFromCacheFile = new File("configure_from_cache");
                (new FileOutputStream(configureFromCacheFile, true)).close();
            }
            shutdown(m_generateCacheUtil ? 0 : 14);
        }
        // reaching this point completes container startup
        setContainerStartupComplete();
    }
    
    HostManager getHostManager() {
        return m_hostManager;
    }
    
    /**
     * Build a string containing product and configuration information to be rendered
     * at boot-time in a concise yet meaningful way.
     * @return a text representation of information relevant to this container instance
     */
    private String getConfigMessage(IAttributeSet containerAttrs) {
        // The banner starts with two newlines so it stands apart from earlier console output.
        StringBuffer message = new StringBuffer(IContainer.NEWLINE);
        message.append(IContainer.NEWLINE);
        message.append('\t').append(Version.getProductName()).append(IContainer.NEWLINE);
        message.append('\t').append(Version.getVersionText()).append(IContainer.NEWLINE);
        message.append('\t').append("Copyright (c) 1999-2012 Example Vendor Ltd.").append(IContainer.NEWLINE);
        message.append('\t').append("All rights reserved.").append(IContainer.NEWLINE);
        message.append(IContainer.NEWLINE);
        message.append('\t').append("Local host: ");
        try{
            message.append(InetAddress.getLocalHost().getHostName());
        } catch (UnknownHostException e) {
            message.append("Unknown");
        }
        if(System.getProperty("os.name")!=null){
            message.append(" (").append(System.getProperty("os.name"));
            if(System.getProperty("os.version")!=null){
                message.append(" - ").append(System.getProperty("os.version"));
            }
            message.append(')').append(IContainer.NEWLINE);
        }
        message.append('\t').append("Available Processors: ");
        message.append(Runtime.getRuntime().availableProcessors());
        message.append(IContainer.NEWLINE);
        message.append('\t').append("Java Process ID: ");
        // On common JVMs the runtime name has the form pid@hostname.
        message.append(ManagementFactory.getRuntimeMXBean().getName());
        message.append(IContainer.NEWLINE);
        message.append(IContainer.NEWLINE);
        
        // Java version info
        message.append('\t').append(System.getProperty("java.runtime.name"));
        message.append(" (build ").append(System.getProperty("java.runtime.version")).append(')');
        message.append(IContainer.NEWLINE);
        
        message.append('\t').append(System.getProperty("java.vm.vendor"));
        message.append(" (home ").append(System.getProperty("java.home"));
        message.append(", version ").append(System.getProperty("java.version")).append(')');
        message.append(IContainer.NEWLINE);
        
        message.append('\t').append(System.getProperty("java.vm.name"));
        message.append(" (build ").append(System.getProperty("java.vm.version"));
        message.append(", ");
        String javaVMInfo = System.getProperty("java.vm.info");
        // The VM info is cut just after its first ')', e.g. "mixed mode (x), sharing" becomes
        // "mixed mode (x)". A ')' at index 0 leaves the string as is.
        if (javaVMInfo.indexOf(')') > 0 ) {
            javaVMInfo = javaVMInfo.substring(0,javaVMInfo.indexOf(')') + 1);
        }
        message.append(javaVMInfo);
        message.append(')');
        message.append(IContainer.NEWLINE);
        message.append(IContainer.NEWLINE);
        
        // JVM arguments
        message.append('\t').append("Configured Arguments : ");
        String args = (String)containerAttrs.getAttribute("JVM_ARGUMENTS");
        if(args!=null && args.length()>0){
            message.append(containerAttrs.getAttribute("JVM_ARGUMENTS"));
        } else {
            message.append("<none>");
        }
        message.append(IContainer.NEWLINE);
            
        // JVM properties
        message.append('\t').append("Configured Properties: ");
        IAttributeSet systemProps = (IAttributeSet)containerAttrs.getAttribute("SYSTEM_PROPERTIES");
        // Properties are joined by single spaces. An empty or null value prints as a bare
        // "-Dname=", e.g. {a=1, b=""} gives -Da="1" -Db=.
        if (systemProps != null && systemProps.getAttributes().size() > 0) {
            Iterator iterator = systemProps.getAttributes().entrySet().iterator();
            int i = 0;
            while (iterator.hasNext()) {
                if (i > 0) {
                    message.append(" ");
                }
                Map.Entry entry = (Map.Entry)iterator.next();
                String propertyName = (String)entry.getKey();
                message.append("-D").append(propertyName).append('=');
                String propertyValue = (String)entry.getValue();
                // don't record FT credentials in the log
                if (propertyValue != null && propertyValue.length() > 0) {
                    // FT user and password values are masked as "..." so they never reach the log.
                    if (propertyName.equals("bradetec.mf.ft.user") || propertyName.equals("bradetec.mf.ft.password")) {
                        message.append("...");
                    } else {
                        message.append('"').append(propertyValue).append('"');
                    }
                }
                i++;
            }
        }
        else {
            message.append("<none>");
        }
        message.append(IContainer.NEWLINE);
        
        return message.toString();
    }
    /**
     * Validate container configuration to determine if optional configurations
     * are not optimal. Use System properties if needed and warn if necessary. A
     * log message will be presented to the user.
     * 
     * @param containerAttrs
     *            attributes from container config
     */
    private void validateConfig(IAttributeSet containerAttrs) {
        boolean runningAsWindowsService = false;
        boolean xrsFlagSet = false;
        boolean utilLibEnabled = false;
        // Padding with spaces lets " -Xrs " match as a whole token at either end, e.g. "-Xms64m
        // -Xrs" becomes " -Xms64m -Xrs ". A null attribute becomes " null " and matches nothing.
        String args = " " + containerAttrs.getAttribute("JVM_ARGUMENTS") + " ";
        xrsFlagSet = (args.indexOf(" -Xrs ") >= 0);
        String winsvcUtilDir = System.getProperty("bradetec.mf.winsvc.utilDir");
        // The util library counts as enabled only when the directory is set and not blank.
        utilLibEnabled = (winsvcUtilDir != null && winsvcUtilDir.trim().length() > 0);
        // A set but blank utilDir property still counts as running as a service, but without the
        // util library. So a blank value can trigger the first warning.
        runningAsWindowsService = (winsvcUtilDir != null);
        if (runningAsWindowsService && !xrsFlagSet && !utilLibEnabled) {
            logMessage(null, "Container appears to have been launched as a Windows Service"
                    + " without the sonicmfUtil DLL, and -Xrs is not specified."
                    + "  Container may terminate unexpectedly."
                    + "  Use of sonicmfUtil is recommended (try reinstalling the"
                    + " Windows Service), otherwise use -Xrs.", 2);
        }
        // This second warning is independent of the first, and both conditions cannot hold at
        // once.
        if (xrsFlagSet && utilLibEnabled) {
            logMessage(null, "Container appears to have been launched as a Windows Service"
                    + " and the sonicmfUtil DLL is available.  The -Xrs flag is not"
                    + " required and should be removed.", 2);
        }
    }
    /**
     * Publish any back log of undistributable status events to central log.
     * Caller responsible for single threading recovery. This routine will attempt
     * to log as many events as possible 'best effort' style.
     */
    private void exhaustPendingLogMessageQueue() {
    	// early out if agent not instantiated yet
    	if (m_agent == null) {
    		return;
    	}
    	// attempt to clear any pending status events
		while (m_pendingLogMessageQueue.size() > 0) {
			// The connector is read into a local once, so the null and connected checks apply to
			// the same reference.
			JMSConnectorServer connector = m_connector;
			if (connector == null) {
				break;
			}
			if (!connector.isConnected()) {
				break;
			}
			// Note: this just guarantees the AgentMgr is not in the reload list,
			//       but does not guarantee the agent mgr's JMS destination has
			//       not been deleted yet, hence the try/catch later on....
			synchronized(m_reloadingIDs) {
				// While the agent manager is being reloaded or stopped, central logging is not
				// attempted and the backlog waits.
				if (m_reloadingIDs.contains("AGENT MANAGER")) {
					break;
				}
			}
			// The queue lock is held while each message is sent. Messages leave strictly from the
			// head, and the loop stops at the first failure, so order is kept and the failed
			// message is retried first next time.
			synchronized(m_pendingLogMessageQueue) {
				if (m_pendingLogMessageQueue.size() == 0) {
					break;
				}
				// get first element, since we append to rear
				String timestampedMessage = (String)m_pendingLogMessageQueue.get(0);
				boolean bestEffortLogged = false;
				try {
					if (m_agent.centrallyLogMessage(timestampedMessage)) bestEffortLogged = true;
				} catch (Exception e) {
					// An exception counts as not logged, so the message stays queued and draining
					// stops.
					e.printStackTrace();					 
				}
				if (bestEffortLogged) {
					m_pendingLogMessageQueue.remove(0);
				} else {
					break;
				}
			}
		}
    }

    ContainerDS getDS() {
        return m_directory;
    }
    
    ContainerFT getContainerFT(){
        return m_containerFT;
    }
    
    boolean isFTContainer() {
        return m_isFTContainer;
    }
    
    /**
     * Determine if the container should allow a failover.  This includes both standby and a 
     * manual failover.
     * 
     * @return Returns a Boolean containing the state of the allow failover flag.  If the container
     *   is not an FT container a null will be returned.
     */
    Boolean getAllowFailover() {
    	// null, not false, marks a non-FT container.
    	return isFTContainer() ? new Boolean(m_allowFailover) : null;
    }
    
    /**
     * Set the status of the allow failover flag.
     * @param allowFailover Whether or not the FT container will fail over or standby.
     */
    void setAllowFailover(Boolean allowFailover) {
        
		// Don't allow the flag to be set on a non FT container
        if( !isFTContainer() ) {
            // The flag exists only for FT containers. getAllowFailover reports null for the
            // others.
            throw new IllegalStateException("Setting of this attribute is not supported for a non-FT container");
        }
        
        boolean bValue = allowFailover.booleanValue();
        if (bValue != m_allowFailover) {
            // While the FT container is active, the change is applied without a trace here.
            if (!m_containerFT.isActive()) {
            	// just trace here when not active
            	logMessage(m_containerIdentity.getContainerName(), "FT container failover " + (bValue ? "reenabled" : "disabled"), bValue ? 3 : 2);
            }
            m_allowFailover = bValue;
        }
        
    }
    
    /**
     * Used to send a notification when a failover is detected.
     */
    void sendFailoverNotification() {
        
        m_agent.sendFailoverNotification();
        
    }
    
    /**
     * m_containerFT is assigned only in bootFramework, for FT containers outside cache generation.
     * Callers must not use this on other containers.
     */
    PingThread getPingThread(){
        return m_containerFT.getPingThread();
    }

    /**
     * Removes an expired notification listener delegate from the MBean server,
     * the cache and the listener map, then closes it.
     */
    void expireSubscription(NotificationListenerDelegate delegate) {
        // All removal steps hold the listener map's lock, so they run as one unit against any
        // other block locking the same map.
        synchronized (m_notificationListeners) {
            try {
                m_mbeanServer.removeNotificationListener(delegate.getObjectName(), delegate);
            } catch (OperationsException e) { }
            delegate.removeAllHandbackFilterPairs();
            deleteNotificationListenerSubscriptionsFromCache(delegate);
            m_notificationListeners.remove(delegate.getRemoteListenerKey());
            delegate.close();
        }
        // trace if notification tracing is enabled on the agent
        if ((m_agent.m_traceMask & 0x100) > 0) {
            logMessage("AGENT", "Expired management notification subcription(s) from JMX client "
                    + m_connector.getJMXClientHostAndID(delegate.getDestination()) + " to \""
                    + new CanonicalName(delegate.getObjectName().getCanonicalName()).getComponentName() + "\"", 7);
        }
    }

    void setFailingOver(boolean isFailingOver) {
        m_isFailingOver = isFailingOver;
    }

    boolean isFailingOver() {
        return m_isFailingOver;
    }

    /**
     * Determine if the given component is configured to start automatically.
     * Components are never started when only generating the cache.
     */
    private boolean isAutoStartComponent(String componentId) {
        if (m_generateCache) {
            return false;
        }
        boolean autostart = true;
        IAttributeSet attrsOfComps = (IAttributeSet)m_containerConfig.getAttributes().getAttribute("COMPONENTS");
        // A missing COMPONENTS set, a missing entry for the component and a missing AUTO_START all
        // default to starting the component.
        if (attrsOfComps == null) {
            return autostart;
        }
        IAttributeSet theCompAttrs = (IAttributeSet)attrsOfComps.getAttribute(componentId);
        if (theCompAttrs == null) {
            return autostart;
        }
        Boolean autoStartAttr = (Boolean)theCompAttrs.getAttribute("AUTO_START");
        autostart = autoStartAttr == null ? true : autoStartAttr.booleanValue();
        return autostart;
    }
    
    /**
     * Notifies all components to start. Waits until the container has booted
     * (or is closing) before starting anything.
     *
     */
    void startComponents()
    {
        // Both the wait loop and setContainerStartupComplete use m_containerDelegate as the
        // monitor. Closing takes priority over booting, so a container that is told to close while
        // still booting never starts components. An interrupt is only printed, and the loop then
        // waits again.
        synchronized (m_containerDelegate)
        {
            while(!m_isClosing)
            {
                if(m_isBooted)
                    break;
                              
                try
                {
                    m_containerDelegate.wait();
                }
                catch(InterruptedException ie)
                {
                    ie.printStackTrace();
                }
            }
            if(m_isClosing)
                return;
        }

        HashMap appComponents = new HashMap();
        
        // pass 0: start all framework components (defer application 
        // component start until all framework components have started)
        Iterator compEntryIter = m_mBeans.entrySet().iterator();                    
        while(compEntryIter.hasNext())
        {
            Map.Entry entry = (Map.Entry)compEntryIter.next();
            AbstractMBean mBean = ((MBeanHolder)entry.getValue()).mBean;
            IComponent component = mBean.getManagedComponent();
            String id = (String)entry.getKey();
            
            // Components that are not auto-start are skipped in both passes.
            if (!isAutoStartComponent(id))
                continue;
                        
            // Framework components are started in this pass. Application components are only
            // collected here and started in pass 1, so they start after every framework component.
            if (ContainerUtil.isFrameworkComponent(
                component.getClass()))
            {
                try
                {
                    synchronized (m_containerDelegate)
                    {
                        // The agent itself is not started here
                        if (component != null && !(id.equals("AGENT")))
                        {
                            startComponent(id, component, true); // framework components
                        }                        
                        
                        // After each start, one thread waiting on the container delegate is woken.
                        m_containerDelegate.notify();
                    }
                }
                catch (Throwable e)
                {
                    logMessage(null, // log as INAME=ContainerName
                               "Failed to start ID=" + id + ", trace follows...", e, 2);
                    // A failure to start one component is logged and the loop moves on. It never
                    // stops the remaining components from starting.
                    continue;
                }
            }
            else
            {
                // add application components to a list to process in pass 1 below
                appComponents.put(id, component);
            }
        } // end framework loop
        
        // pass 1: start the application components
        
        Iterator appEntryIter = appComponents.entrySet().iterator();                
        while(appEntryIter.hasNext())
        {
            Map.Entry appEntry = (Map.Entry)appEntryIter.next();
            String id = (String)appEntry.getKey();

            if (!isAutoStartComponent(id))
                continue;
            
            IComponent component = (IComponent)appEntry.getValue();
     
            try
            {
                if (component != null)
                {
                    synchronized (m_containerDelegate)
                    {
                        startComponent(id, component, false); // application components
                        m_containerDelegate.notify();
                    }
                }
            }
            catch (Throwable e)
            {
                logMessage(null,  // log as INAME=ContainerName
                         "Failed to start ID=" + id + ", trace follows...", e, 2);
            }
        } // end application component loop
    }
    
    /**
     * Notifies all components to stop.
     *
     */
    void stopComponents()
    {
        // Nothing is stopped once shutdown has begun.
        if(m_isClosing)
            return;

        HashMap frameworkComponents = new HashMap();
        
        // pass 0: collect all framework components (defer framework component stop 
        // until all application components have stopped)
        Iterator compEntryIter = m_mBeans.entrySet().iterator();                    
        while(compEntryIter.hasNext())
        {
            Map.Entry entry = (Map.Entry)compEntryIter.next();
            AbstractMBean mBean = ((MBeanHolder)entry.getValue()).mBean;
            IComponent component = mBean.getManagedComponent();
            String id = (String)entry.getKey();            
            
            // The stop order is the reverse of the start order: application components are stopped
            // right away in this pass, and framework components are stopped afterwards.
            if (ContainerUtil.isFrameworkComponent(
                component.getClass()))
            {
                // defer stop of framework components until later
                // (we only add them to a map here, and stop them 
                // below)
                frameworkComponents.put(id, component);
            }
            else
            {
                try
                {
                    synchronized (m_containerDelegate)
                    {
                        component.stop();
                        m_containerDelegate.notify();
                    }
                }
                catch (Throwable e)
                {
                    logMessage(null, // log as INAME=ContainerName
                               "Failed to stop ID=" + id + ", trace follows...", e, 2);
                }
            }
        } // end application component loop
        
        // pass 1: stop framework components
        Iterator frameworkEntryIter = frameworkComponents.entrySet().iterator();                
        while(frameworkEntryIter.hasNext())
        {
        	Map.Entry frameworkEntry = (Map.Entry)frameworkEntryIter.next();
            String id = (String)frameworkEntry.getKey();
            IComponent component = (IComponent)frameworkEntry.getValue();
            
            try
            {
                // AGENT is never stopped from here. A failure to stop one component is logged and
                // the loop continues with the rest.
                if ((component != null) && 
                    !(id.equals("AGENT")))
                {
                    synchronized (m_containerDelegate)
                    {
                        component.stop();
                        m_containerDelegate.notify();
                    }
                }
            }
            catch (Throwable e)
            {
                logMessage(null, // log as INAME=ContainerName
                     "Failed to stop ID=" + id + ", trace follows...", e, 2);
            }
        } // end framework loop
    }

    /**
     * Creates and boots the java MBean server used by Management Fabric.
     * @exception Exception thrown on error.
     */
    private void bootMBeanServer()
        throws Exception
    {
        // Colocated with the LSD, each container gets its own server named after its canonical
        // name, instead of sharing the JVM platform server.
        if (m_isLSD)
        {
            // When colocated with the LSD, create a unique mbean server for
            // the locally deployed container.
            m_mbeanServer = MBeanServerFactory.createMBeanServer(getContainerIdentity().getCanonicalName());
        }
        else
        {
            // Prefer the JVM platform MBeanServer; fall back to the
            // MBeanServerFactory if the ManagementFactory is unavailable.
        	try
            {
        		// if we cannot load the jdk 6 management factory class, 
                // then default to the mbeanserverfactory class.
                 Class managementFactoryClass = 
                 		m_defaultClassLoader.loadClass("java.lang.management.ManagementFactory");
                	
                Method getPlatformMBeanServerMethod = managementFactoryClass.getMethod("getPlatformMBeanServer", IEmptyArray.EMPTY_CLASS_ARRAY);
                m_mbeanServer =  (MBeanServer)getPlatformMBeanServerMethod.invoke(null, IEmptyArray.EMPTY_OBJECT_ARRAY);
            }
            catch(ClassNotFoundException e)
            {
                m_mbeanServer = MBeanServerFactory.createMBeanServer(getContainerIdentity().getCanonicalName());
            } 
        } 
        
        // the server's own class is not exported by its module: its methods are called through the interface
        m_mbeanServerClass = MBeanServer.class;
        
        // The MLet gets the default loader's URLs and parent, so it can load the same classes
        // without delegating to m_defaultClassLoader. registerMBean throws if
        // "Loader:name=Default" is already registered in this server.
        MLet mLet = new MLet(m_defaultClassLoader.getURLs(), m_defaultClassLoader.getParent());            
        m_mbeanServer.registerMBean(mLet, new ObjectName("Loader:name=Default"));        
    }
        
    /**
     * Method used to indicate when the agent started successfully. 
     */
    private final void setContainerStartupComplete()
    {
        if(IContainer.SIGNAL_MODE)
        {
            System.out.print('\b');
            System.out.flush();
        }
         
        // m_isBooted is written before the synchronized notifyAll below. Because the waiter in
        // startComponents reads it while holding the same monitor, it sees true once woken, even
        // though the field is not volatile.
        m_isBooted = true;

        logMessage(null, "...startup complete", 3);
        
        synchronized (m_containerDelegate)
        {
            m_containerDelegate.notifyAll();
        }

        // This also wakes threads waiting on the container instance itself, which is a different
        // monitor from the delegate.
        synchronized (this)
        {
            notifyAll();
        }
        
        // No need to do this, if we are in "generate cache" mode
        if (!m_generateCache)
        {
            // The startup notification is handed to the task scheduler rather than sent on the
            // booting thread. It is skipped entirely in generate cache mode.
            Runnable notifier = new Runnable() 
            {
                public void run()
                {
                    m_agent.sendStartupNotification();
                }
            };

            m_taskScheduler.scheduleTask(notifier, false);
        }        
    }
    
    /**
     * Loads the connector server which connects to the Central Agent or the 
     * container which is colocated in the same VM.
     * 
     * @param containerAttrs The set of container attributes configured to
     *               this container in the management console.
     * @exception Exception thrown if the connector cannot be connected.
     */
    private void loadConnectorServer(IAttributeSet containerAttrs)
        throws Exception
    {
        m_connector = new JMSConnectorServer(this);
        
        IAttributeSet connectionAttrs = null;

        // In cache generation mode (without the utility), pick up the central
        // connection required to perform an initial boot of the container and
        // to load the container's cache.

        if(m_generateCache && !m_generateCacheUtil)
        {
            // Cache generation without the utility uses CENTRAL_CONNECTION rather than CONNECTION.
            // A missing attribute exits with 9.
            connectionAttrs = (IAttributeSet)containerAttrs.getAttribute("CENTRAL_CONNECTION");
            
            if(connectionAttrs == null)
            {
                logMessage(null, "The cental connection URL is not configured; cannot generate the cache", 
                    1);
            
                shutdown(9);
            }
        }
        else
        {   // normal
            connectionAttrs = (IAttributeSet)containerAttrs.getAttribute("CONNECTION");
        }
        
        // Additional check... if a management node is specified, then we
        // MUST require that the container name is in the right format.
        // It MUST be fully qualified - i.e. it's container name must be of the
        // form <container-name>@<mgmt-node-name> in order to deploy the container
        
        String managementNode = (String)connectionAttrs.getAttribute("MANAGEMENT_NODE");
        
        // When a management node is configured, the container identity must carry a node name;
        // otherwise the container exits with 8. An empty string counts as not configured.
        if (managementNode != null && managementNode.length() > 0)
        {
            m_connector.setManagementNode(managementNode);
            
            m_managementNode = managementNode;
            
            if (m_containerIdentity.getNodeName() == null || m_containerIdentity.getNodeName().length() == 0)
            {
                logMessage("AGENT", "If the Management Node is specified as part of the container connection attributes, "
                    + "then this container name must include the node name in which this container has been deployed. "
                    + "The format of the container name, in that case, must be <container>@<nodeName>", 
                    1);
                
                shutdown(8);                
            }
        }

        // Timeouts are configured in seconds and passed on in milliseconds, so 30 becomes 30000.
        // The multiply is int arithmetic, so values above 2147483 seconds overflow. An absent
        // attribute leaves the connector default unchanged.
        Integer requestTimeout = (Integer)connectionAttrs.getAttribute("REQUEST_TIMEOUT");
        
        if (null != requestTimeout)
        {
            // timeouts are configured in seconds
            //
            m_connector.setRequestTimeout(requestTimeout.intValue() * 1000);
        }

        Integer connectTimeout = (Integer) connectionAttrs.getAttribute("CONNECT_TIMEOUT");
        if(null != connectTimeout)
        {
            m_connector.setConnectTimeout(connectTimeout.intValue() * 1000);
        }

        Integer socketConnectTimeout = (Integer) connectionAttrs.getAttribute("SOCKET_CONNECT_TIMEOUT");
        if(null != socketConnectTimeout)
        {
            m_connector.setSocketConnectTimeout(socketConnectTimeout.intValue() * 1000);
        }

        // Add the internal request handler. This handler is to allow requests from
        // the container to the framework.

        m_connector.addRequestHandler(m_internalRequestHandler);

        // Connect all network transports.      
        try
        {      
            // clone here because we don't want to modify the source when passing
            // in the container transport factory. This protects against
            // the connection factory getting the MANAGEMENT_NODE
            // attribute, for example.
            
            Map factoryAttrs = (Map)(connectionAttrs.getAttributes().clone());
            
            // These keys are settings for the container itself (node and timeouts, already applied
            // above). They are stripped so the transport factory receives only connection factory
            // attributes.
            factoryAttrs.remove("MANAGEMENT_NODE");            
            factoryAttrs.remove("REQUEST_TIMEOUT");
            factoryAttrs.remove("CONNECT_TIMEOUT");            
            factoryAttrs.remove("SOCKET_CONNECT_TIMEOUT");
            factoryAttrs.remove("TRY_DS_AM_BACKUPS_ON_FAILURE");
            
            // In cache generation utility mode, the configured URLs and credentials are replaced
            // by the direct connection fields. Their defaults are "localhost" and empty strings.
            if(m_generateCache && m_generateCacheUtil)
            {
                factoryAttrs.put("ConnectionURLs", m_directConnectionURL);
                factoryAttrs.put("DefaultUser", m_directConnectionUser);
                factoryAttrs.put("DefaultPassword", m_directConnectionPassword);
            }

            String connectionURLs = (String)factoryAttrs.get("ConnectionURLs");

            if(connectionURLs == null)
                factoryAttrs.put("ConnectionURLs", "tcp://localhost:2506");
            
            m_connector.connect(factoryAttrs, 0L);
            
            // Validate the container name node name, if specified.
            // This needs to come after the connect, because it is only available at
            // that time.
            //
            validateConnectorNodeName(m_connector.getLocalRoutingNodeName());
        }
        catch (Exception e)
        {
            // see if it is a double deploy of a container
            if(e instanceof MFRuntimeException)
            {
                // Only an MFRuntimeException that links an MFProxyRuntimeException wrapping
                // EUserAlreadyConnected is treated as a duplicate deployment, which exits with 13.
                // Every other failure exits with 9.
                Exception linkedException = ((MFRuntimeException) e).getLinkedException();
                
                // a proxied EUserAlreadyConnected means the container is already connected elsewhere
                if(linkedException instanceof MFProxyRuntimeException)
                {
                    if(((MFProxyRuntimeException) linkedException).getActualException() instanceof 
                        EUserAlreadyConnected)
                    {
                        logMessage(null, 
                            '"' + m_containerIdentity.getCanonicalName() + "\" appears to be running elsewhere",
                            1);
                        
                        shutdown(13);
                    }
                }   
            }
            
            // if we get here then it wasn't a double deploy so log the original exception.
            
            logMessage("AGENT", "Permanent communications failure, trace follows...", 
                    e, 1);
            
            shutdown(9);
        }
    }
    
    /**
     * Reloads an component as specified by the passed in component ID.  The method
     * is capable of reloading dependent components cascade-style.
     * <p>
     * @param id the ID of the component to reload
     * @param isReloadRoot the flag which indicates either a recursive or non-recursive reload per id
     */
    private void internalReloadComponent(String id, boolean isReloadRoot)
    {
        try
        {                                                       
            // Find the MBean associated with the component ID.
            MBeanHolder holder = (MBeanHolder)m_mBeans.get(id);
            // An unknown ID or an unsupported reload ends up in the catch below. It is logged only
            // when this is the root call.
            if(holder == null)
                throw new MFException("Unknown ID: " + id);

            AbstractMBean mBean = holder.mBean;
            if(mBean == null)
                throw new MFException("Unknown ID: " + id);
            
            // Check if the component reloading is supported. 
            if(!mBean.isOperationExported("reload", IEmptyArray.EMPTY_STRING_ARRAY))
                throw new MFException(id + " reloading is not supported");
            
            if(isReloadRoot)
                logMessage(null, "Reload ID=" + id + " initiated...",
                    3);
           
            if(id.equals("AGENT MANAGER"))
                logMessage(null, "Unloaded ID=" + id,
                            3);

            // Make sure no in-flight methods exist that need to finish. At this
            // point it is still possible that the component is busy servicing
            // in-flight threads. 

            try { Thread.sleep(1000); }
            catch(InterruptedException ie) {}
                        
            // The MBean is read from the holder again after the sleep, not reused from the earlier
            // lookup.
            mBean = holder.mBean;
            
            // Before we can stop the component, we need to wait for any in-flight
            // requests against the component to complete.
            //
            holder.waitForRequestCompletion();            
                    
            IComponent component = mBean.getManagedComponent();
            String configID = (String)mBean.getAttribute("ConfigID");
            // Only states 2 and 3 cause the component to be started again when it is reloaded. The
            // state, config ID and trace mask are all read before unloading, because the MBean is
            // gone afterwards.
            short state = component.getState();   
            boolean start = (state == 2 ||
                    state == 3);
            
            int traceMask = component.getTraceMask();            
                        
            // Dependents are looked up before unloadComponent, while the component is still
            // registered. The list is needed after the unload to cascade the reload.
            String[] dependentIDs =
                ClassLoaderFactory.getDependentComponents(m_containerIdentity.getCanonicalName(), id);
            
            unloadComponent(id);
            
            // Each entry holds {configID, Boolean start, Integer traceMask}. The load pass below
            // reads it back in this exact order and with these types, so the two places must
            // change together.
            m_reloadingDetails.put(id, new Object[]{configID,
                                        new Boolean(start),
                                            new Integer(traceMask)});

            int i = 0;
            for(i = 0; i < dependentIDs.length; i++)
            {
                String dependentID = dependentIDs[i];
                
                // The dependent id may be canonical
                if(dependentID.indexOf(':') > 0)
                    dependentID = dependentID.substring(
                        dependentID.indexOf(':') + 1);
                    
                boolean reloadDependent = false;
                // The contains/add pair runs under one lock, so each dependent is reloaded at most
                // once per root reload. This also stops the recursion if dependencies form a
                // cycle.
                synchronized(m_reloadingIDs)
                {
                    if(!m_reloadingIDs.contains(dependentID))
                    {
                        m_reloadingIDs.add(dependentID);
                        reloadDependent = true;                        
                    }
                }

                if(reloadDependent)
                    internalReloadComponent(dependentID, false);                
            }
 
            if(isReloadRoot)
            {
                Iterator iterator = null;
                
                // In a separate step, reload all the components that need to be reloaded.
                
                synchronized(m_reloadingIDs)
                {
                    // This iterates over a clone so the lock on m_reloadingIDs is not held while
                    // loadComponent runs. IDs added to the list after this point are not loaded in
                    // this pass.
                    iterator = ((ArrayList)m_reloadingIDs.clone()).iterator();
                }
                
                while(iterator.hasNext())
                {
                    String reloadID = (String)iterator.next();
                    
                    Object[] details = 
                        (Object[])m_reloadingDetails.get(reloadID);
                    
                    configID = (String)details[0];                    
                    start = ((Boolean)details[1]).booleanValue();    
                    traceMask = ((Integer)details[2]).intValue();                    
                    
                    loadComponent(reloadID, configID, start, traceMask, false);
                }

                logMessage(null, "...reload ID=" + id + " complete",
                    3);
            }            
        }
        catch(Throwable t)
        {            
            // Failures of nested (non-root) reloads are swallowed without logging. Only the root
            // call reports the failure.
            if(isReloadRoot)
                logMessage(null, "...reload ID=" + id + " failed, trace follows...", t, 1);            
        }
        finally
        {            
            // Only the root call clears the shared reload state, so nested dependent reloads can
            // still read details stored by their siblings. The notifyAll wakes any thread waiting
            // on m_reloadingIDs for the reload to finish.
            if(isReloadRoot)
            {
                synchronized(m_reloadingIDs)
                {
                    m_reloadingIDs.clear();
                    m_reloadingDetails.clear();
                    m_reloadingIDs.notifyAll();
                }
            }
        }
    }

    /**
     * Validates whether the container name contains the right, fully qualified
     * node name, and shuts down the container if it does not.
     * 
     * @param localRoutingNode The routing node name of the local management broker
     */

    private void validateConnectorNodeName(String localRoutingNode)
    {
        String containerNodeName = null;

        if (m_containerIdentity != null)
        {
            containerNodeName = m_containerIdentity.getNodeName();
        }

        // In normal mode the container node name must equal the broker's routing node. In cache
        // generation utility mode the routing node must instead equal m_managementNode. Plain
        // cache generation performs no check. A null routing node or an empty container node name
        // skips the check in both modes.
        if (! m_generateCache)
        {
            if (containerNodeName != null && containerNodeName.length() > 0)
            {
                // If the local routing node is non-null, specified, and does not match
                // the container node name, exit.
                
                if (localRoutingNode != null && !(localRoutingNode.equals(containerNodeName)))
                {
                    String msg = 
                        "The container node name ["+containerNodeName+"] does not match " +
                        "the local management broker node name ["+localRoutingNode+"]. " +
                        "Check the container configuration reflects the URL(s) of the local " +
                        "management broker(s).";
    
                    logMessage(null, msg, 1);
                    
                    shutdown(8);
                }
            }
        }

        // In cache generation utility mode the local routing node must match the management node
        else if(m_generateCacheUtil)
        {
            if (containerNodeName != null && containerNodeName.length() > 0)
            {
                // If the local routing node is non-null, specified, and does not match
                // the management node, exit.
                
                if (localRoutingNode != null && !(localRoutingNode.equals(m_managementNode)))
                {
                    String msg = 
                        "A management node must be specified " +
                        "in the containers configuration. Modify and regenerate the " +
                        "container's XML boot or file (or edit the container INI file)";
    
                    logMessage(null, msg, 1);
                    
                    shutdown(8);
                }
            }
            
        }
    }


    /**
     * Loads the directory service component from the container's configured components.
     * 
     * @param containerAttrs The container attributes holding the configured components.
     *               
     * @exception Exception thrown if the component cannot be loaded.
     */
    private void loadDirectoryService(IAttributeSet containerAttrs)
        throws Exception
    {   
        IAttributeSet componentsAttrs = (IAttributeSet)containerAttrs.getAttribute("COMPONENTS");
        
        // The entries are copied to an array first. m_isClosing is checked before each entry, so a
        // shutdown aborts loading with ShutdownInProgressException.
        Object[] components = componentsAttrs.getAttributes().entrySet().toArray();
        for(int i = 0; i < components.length ; i++)
        {
            if(m_isClosing)
                throw new ShutdownInProgressException();
                        
            Map.Entry componentEntry = (Map.Entry)components[i];
            String id = (String)componentEntry.getKey();
           
            // Only DIRECTORY SERVICE is loaded. If it is not configured, the method returns
            // without loading anything and raises no error.
            if(id.equals("DIRECTORY SERVICE"))
            {        
                loadConfiguredComponent(id, (IAttributeSet)componentEntry.getValue(), false, true);
                break;
            }
        }               
    }

    /**
     * Convenience method that walks the chain of linked exceptions
     * looking for a timeout exception.
     *   
     * @param t the Throwable to interrogate
     */
    private boolean containsTimeout(Throwable t)
    {
        // Only the linked exceptions of MFException and MFRuntimeException are followed; getCause
        // chains are not. Any other type ends the search with false.
        while(t != null)
        {
            if(t instanceof InvokeTimeoutException)
                return true;

            if(t instanceof MFException)
                t = ((MFException)t).getLinkedException();
            else if(t instanceof MFRuntimeException)
                t = ((MFRuntimeException)t).getLinkedException();
            else
                return false;
        }
        
        return false;
    }
    

    
   
    /**
     * Method used to facilitate cache loading for the "generate cache" feature.
     * Makes sure the given file is present in the local cache.
     * 
     * @param dsAbsolutePath the path of the file, prefixed with "sonicfs:///" or with '/'
     * @param silentFailure the failure flag
     * @param reconcileCache the cache reconcile flag
     * @exception Exception thrown if the file can't be cached
     */
    void cacheFileIfNeeded(String dsAbsolutePath, boolean silentFailure, boolean reconcileCache)
        throws Exception
    {
        if(reconcileCache)
            reconcileCache();

        // must start with sonicfs:///
        if(!dsAbsolutePath.startsWith("sonicfs:///"))
        {
            // now see if it starts with /
            if(!dsAbsolutePath.startsWith("/"))
            {
                throw new MFException("\"" + dsAbsolutePath + "\" is malformed - must be prefixed with \" " 
                    + "sonicfs:///"
                    + "\" or with \'/\'");
            }
            else
            {
                dsAbsolutePath = "sonicfs:///".substring(0, 
                    "sonicfs:///".length() -1) + dsAbsolutePath;
            }
        }
        
        // this will do the job
        if(getLocalFile(dsAbsolutePath) == null)
        {
            // When silentFailure is set, a file that cannot be found produces no error.
            if(!silentFailure)
                throw new MFException("\"" + dsAbsolutePath + "\" was not found");
        }   
    }
    
    /**
     * The method loads archives associated with the current container
     * configuration along with underlying component configurartions.
     * @exception Exception thrown if the archive can't be cached
     */    
    void cacheAllArchivesIfNeeded()
        throws Exception
    {
        reconcileCache();
        
        ArrayList archiveList = getAllArchiveNames();
 
        for(int i = 0; i < archiveList.size(); i++)
        {
            // An archive that fails to download is only logged; the remaining archives are still
            // fetched.
            if(m_fileManager.getLocalFile(m_sonicArchiveSearchPath,(String)archiveList.get(i)) == null)
            {
                // A failure to download an archive is only logged.
                logMessage(null, "Could not download archive file \" "+(String)archiveList.get(i)+"\"" , 2);
            }
        }
    }
    
    /**
     * Used for the "generate cache" feature.
     * The method replaces the version in the archive names currently associated
     * with this container and downloads those archives.  
     *
     * @param dsArchivePath the path prepended to each archive name
     * @param newVersion the new archive version on reload
     */    
    void downloadArchives(String dsArchivePath, String newVersion)
        throws Exception
    {
        reconcileCache();
        
        ArrayList archiveList = getAllArchiveNames();

        for(int i = 0; i < archiveList.size(); i++)
        {
            archiveList.set(i, replaceVersion((String)archiveList.get(i), newVersion));
        }
        
        for(int i = 0; i < archiveList.size(); i++)
        {
            // Missing archives are skipped without error. The cache is not reconciled again here,
            // because that was already done at the start of this method.
            cacheFileIfNeeded(dsArchivePath + (String)archiveList.get(i), true, false);
        }
    }
    
    /**
     * Updates the version portion of the passed in archive path and returns the updated
     * path. The version is the last path element that begins with a digit.
     * 
     * @param dsArchivePath An archive path containing a version.
     * @param newVesion The new version which replaces the original version in the path.
     * 
     */
    private static String replaceVersion(String dsArchivePath, String newVesion)
    {
        File path = new File(dsArchivePath);
        
        ArrayList pathItems = new ArrayList();
        
        boolean versionFound = false;

        // The walk goes from the file name up toward the root, so the element replaced is the one
        // closest to the file name that starts with a digit. For example, "lib/2.0/a.jar" with
        // "3.1" becomes "lib/3.1/a.jar". A file name starting with a digit would itself be
        // replaced.
        while(path != null)
        {
            String name = path.getName(); 
            if(!versionFound && Character.isDigit(name.charAt(0)))
            {
                name = newVesion;
                versionFound = true;
            }
            pathItems.add(0, name);
            path = path.getParentFile();
        }
        
        String newPath = "";
        // Elements are joined with '/' whatever the platform separator used by File to split the
        // path.
        for(int i = 0; i < pathItems.size(); i++)
        {
            newPath = newPath + (String)pathItems.get(i);
            
            if(i + 1 < pathItems.size())
                newPath = newPath + "/";
        }
        
        return newPath;
    }

    
    /**
     * Method computes all archive names that will be loaded as a part of
     * the current container's configuration.
     * 
     * @return the list of all archive names
     */
    private ArrayList getAllArchiveNames()
        throws Exception
    {
        ArrayList archiveList = new ArrayList();
        
        // This reads a fresh copy of the container configuration instead of m_containerConfig, so
        // the archive names reflect the current directory contents.
        IElement freshContainerConfig = 
            getConfiguration(m_containerConfig.getIdentity().getName(), true);

        IAttributeSet containerAttrs = freshContainerConfig.getAttributes();
  
        archiveList.add(containerAttrs.getAttribute("ARCHIVE_NAME"));
        
        IAttributeSet componentsAttrs = (IAttributeSet)containerAttrs.getAttribute("COMPONENTS");

        if(componentsAttrs == null)
            return archiveList;
    
        Object[] components = componentsAttrs.getAttributes().entrySet().toArray();

        for(int  i = 0; i < components.length ; i++)
        {
            Map.Entry componentEntry = (Map.Entry)components[i];
            
            IAttributeSet compSet = (IAttributeSet)componentEntry.getValue();
                     
            String componentConfigID = ((Reference)compSet.getAttribute("CONFIG_REF")).getElementName();
            
            IElement componentConfig = getConfiguration(componentConfigID, true);
            
            IAttributeSet componentAttrs = componentConfig.getAttributes();
            
            String archiveName = (String)componentAttrs.getAttribute("ARCHIVE_NAME");
   
            // Components without ARCHIVE_NAME add nothing. Duplicate names are kept, so the same
            // archive may be requested more than once.
            if(archiveName != null)
                archiveList.add(archiveName);
        }
        
        return archiveList;
    }

    /** Loads and instantiates an MBean
        @param id The new MBean's unique ID
        @param configID The new MBean's config ID
        @param traceMask The trace mask to set, or -1 to use the one saved with the configuration
        @param frameworkOnly True if only framework components may be loaded
		@return The new MBean
	*/
    private final AbstractMBean internalLoadComponent(String id, String configID, int traceMask, boolean frameworkOnly)
		throws Exception
	{
        // Duplicates are checked against the ID as passed. A global framework component is stored
        // under its global ID instead.
        if (m_mBeans.containsKey(id))
            throw new MFException("Component ID already exists: " + id);

        IElement componentConfig = getConfiguration(configID);

        if (componentConfig == null)
			throw new MFException("Configuration unavailable: " + configID);

        boolean isFrameworkComponent = true;

        IAttributeSet componentAttrs = componentConfig.getAttributes();
        String classname = (String)componentAttrs.getAttribute("CLASSNAME");

        Class componentClass = null;

        // The agent and the directory service are loaded by the default class loader
        if(id.equals("AGENT") || id.equals("DIRECTORY SERVICE"))
        {
            // AGENT and the directory service skip the archive and shared libraries and come
            // straight from the default loader.
            ClassLoader loader = m_defaultClassLoader;
            componentClass = loader.loadClass(classname);
        }
        else {
            // A null result means the component was not loaded.
            if (!createDeclaredSharedLibraries(id, componentAttrs)) return null;
            if (!createDependentSharedLibraries(id, componentAttrs)) return null;

            // Extract the archive file
            String archiveName = (String)componentAttrs.getAttribute("ARCHIVE_NAME");
            File archiveFile = m_fileManager.getLocalFile(m_sonicArchiveSearchPath, archiveName);
            ExpandedSonicArchive archive = new ExpandedSonicArchive(archiveFile);

            // Process the classpath's URLs
            String classpath = (String)componentAttrs.getAttribute("CLASSPATH");
            ArrayList classpathURLs = translateClasspath(id, classpath);

            // Throw the extracted archive's private classpath into the mix
            URL[] urls = archive.getPrivateClasspath();

            // The archive's private classpath is placed after the configured CLASSPATH URLs.
            for (int i = 0; i < urls.length; i++)
                classpathURLs.add(urls[i]);

            urls = (URL[])classpathURLs.toArray(ExpandedSonicArchive.EMPTY_URL_ARRAY);

            // first try to load assuming it's a framework component
            ClassLoader loader = createDelegatingLoader(id, urls, archive, componentConfig, true);
            componentClass = loader.loadClass(classname);
            isFrameworkComponent = ContainerUtil.isFrameworkComponent(componentClass);
			
            // If not a framework component, try again without delegating to the MF core.
            if (!isFrameworkComponent) 
            {
                // When only framework components are allowed, a non-framework class is dropped
                // without error.
                if (frameworkOnly)
                {
                    return null;
                }
                // A non-framework component is reloaded without MF core delegation, so it does not
                // see the container's own copies of those classes.
                loader = createDelegatingLoader(id, urls, archive, componentConfig, false);
                componentClass = loader.loadClass(classname);
            }
        }

        // The component class needs an accessible no-argument constructor.
        IComponent component = (IComponent)componentClass.newInstance();

        if (isFrameworkComponent)
        {
            if (component instanceof DSComponent)
            {
                ((DSComponent)component).setContainer(this);
            }

            if (component instanceof IGlobalFrameworkComponent)
            {
                // From here on the global ID replaces the given ID for the MBean and its map
                // entry.
                id = ((IGlobalFrameworkComponent)component).getGlobalID();
            }
            else if (id.equals("AGENT"))
            {
                ((Agent)component).setContainer(this);
            }
            else if (component instanceof HostManagerComponent)
            {
                ((HostManagerComponent)component).setHostManager(m_agent.getHostManager());
            }
        }

        // -1 means use the configured TRACE_MASK. If none is configured, the mask is 0.
        if (traceMask == -1)
        {
            // Use the trace mask saved with the configuration (0 if none)
            Integer extensionTraceMask = (Integer)componentAttrs.getAttribute("TRACE_MASK");
            traceMask = (extensionTraceMask == null) ? 0 : extensionTraceMask.intValue();
        }

        component.setTraceMask(new Integer(traceMask));

        // Create the MBean
        ComponentMBean mBean = isFrameworkComponent ? new FrameworkComponentMBean(this, component, id, configID) : new ComponentMBean(this, component, id, configID);

        // And register it
        m_mbeanServer.registerMBean(mBean, mBean.getObjectName());
        // The map entry is added only after registration succeeds, so a failed registration leaves
        // the map unchanged.
        m_mBeans.put(id, new MBeanHolder(mBean));
        // Subscriptions are restored only once the MBean is registered and tracked.
        restoreNotificationSubscriptionsFromCache(mBean);

		// Nothing is logged while generating a cache.
		if (!m_generateCache)
			logMessage(null, "Loaded ID=" + id, 3);

        return mBean;
    }

    /** Creates a delegating loader for the component
        @param id The ID of the component
        @param urls An array of classpath URLs
        @param archive The extracted component archive
        @param componentConfig The component's configuration
        @param delegateToMFcore True if the loader should delegate to the MF core, false otherwise
    */
    private ClassLoader createDelegatingLoader(String id, URL[] urls, ExpandedSonicArchive archive, IElement componentConfig, boolean delegateToMFcore)
    {
        ArrayList delegateLoaderNames = new ArrayList();

        if(delegateToMFcore !=  false) {
            // The MF core comes first among the delegates, then the shared libraries, then the
            // dependencies.
            delegateLoaderNames.add("$MFcore");
        }

        // Load the shared libraries
        String[] sharedLibraryNames = archive.getSharedLibraryNames();

        for (int i = 0; i < sharedLibraryNames.length; i++)
            delegateLoaderNames.add(sharedLibraryNames[i]);

        // Throw in the dependencies as well
        String[] dependsOn = archive.getDependsOn();

        for (int i = 0; i < dependsOn.length; i++)
            delegateLoaderNames.add(dependsOn[i]);

        return ClassLoaderFactory.createDelegatingLoader(	m_containerIdentity.getCanonicalName(),
                                                            id, 
                                                            urls, 
                                                            m_defaultClassLoader.getParent(), 
                                                            (String[])delegateLoaderNames.toArray(IEmptyArray.EMPTY_STRING_ARRAY));
    }

    
    /*
     * Returns the DS backup version, or null if the DS request timed out.
     */
    private Long getBackupTimestampFromDS()
        throws Exception
    {
        try
        {
		    // Get the version
            IElement dsInfoElement = m_directory.getElement(m_containerIdentity.getCanonicalName(), "/_MFVirtual/ds_version_info");

			// Thrown as an Error, not an Exception, so the catch below does not treat it as a
			// timeout and it reaches the caller.
			if (dsInfoElement == null)
				throw new Error("The DS is old - use a DS from a recent build.");

			// Get it's attributes and return the BACKUP_VERSION
            IAttributeSet attributes = dsInfoElement.getAttributes();
			return (Long)attributes.getAttribute("BACKUP_VERSION");
		}
        catch(Exception e)
        {
            // A timeout yields null instead of failing. Any other failure is rethrown.
            if(containsTimeout(e))
                return null;
            else
                throw e;
		}
    }

    /** Start up the DSMonitor thread **/
    private void startDSMonitoringThread(long frequency, boolean initalDSAcessibility)
    {
        /**  The maintenance work, wrapped in an object implementing ServiceMaintenance **/
        ServiceMaintenance dsMaintenance = new ServiceMaintenance(){
            
            // The counter is decremented before it is tested, so a reconcile runs on the third
            // pass after start or after the last reconcile. Resetting it to 2 delays the reconcile
            // by two more passes, since the next pass only brings it to 1.
            private int callsUntilReconcile = 3;

            private long lastTimeWeDidMaintenance;
            
            public Exception doMaintenance()
            {
                try {
                    callsUntilReconcile--;

                    // If we subscribed since the last maintenance pass, postpone a reconcile that is due now
                    if ((lastTimeWeDidMaintenance > 0) && (m_lastTimeWeSubscribed > lastTimeWeDidMaintenance) 
                            && (callsUntilReconcile == 0))
                            callsUntilReconcile = 2;

                    synchronized(m_dsTemporaryMonitorLock) {
                        if (m_dsTemporaryMonitor != null) {
                            // the temporary monitor is active, so do nothing
                            callsUntilReconcile = 2; // to avoid having the reconcile occur immediately
                            return null;
                        }
                    }
             
                            
                    if (callsUntilReconcile == 0)
                    {
                        // reconcile the cache
                        reconcileCache();
                        callsUntilReconcile = 3;
                        return null;
                    }

                    // The DS is probed only when nothing was subscribed since the last pass. The
                    // very first pass never probes, because no earlier pass time exists yet.
                    if (lastTimeWeDidMaintenance != 0 && m_lastTimeWeSubscribed <= lastTimeWeDidMaintenance)
                        return checkDSAccessibility(m_dsMonitor);
                    else
                        return null;
                        
                } finally {
                    // Runs on every exit, including the early returns and any exception, so the
                    // next pass always compares subscriptions against the start of this pass.
                    lastTimeWeDidMaintenance = System.currentTimeMillis();
                }
            }

            // Regaining the DS triggers a reconcile, and losing it switches to the local cache.
            public void onAccessibilityChange(boolean isAccessible) {
                if (isAccessible)
                    reconcileCache();
                else
                    configuringFromCache();
            }
        };

        m_dsMonitor = new ServiceMaintainer(   "Configuration Change Registrar",
                                               dsMaintenance,
                                               frequency,
                                               initalDSAcessibility);
    }

    /** Start up the temporary DS monitor thread, which closes itself once a reconcile has succeeded. */
    private void startDSTemporaryMonitoringThread()
    {
        /**  The maintenance work, wrapped in an object implementing ServiceMaintenance **/
        ServiceMaintenance dsMaintenance = new ServiceMaintenance(){

            public Exception doMaintenance()
            {
                // Read the field under the lock but probe outside it, so the normal monitor is not
                // held up on the lock during a slow DS request.
                ServiceMaintainer dsTemporaryMonitorLocal = null;
                synchronized(m_dsTemporaryMonitorLock) {
                    // The temporary monitor closes itself and clears the field once a reconcile
                    // has succeeded. From then on the normal monitor resumes its own reconcile
                    // counting.
                    if ((m_dsTemporaryMonitor != null) && m_recentReconcileSucessful) {
                        m_dsTemporaryMonitor.close();
                        m_dsTemporaryMonitor = null;
                        return null;
                    }
                    dsTemporaryMonitorLocal = m_dsTemporaryMonitor;
                }
                return checkDSAccessibility(dsTemporaryMonitorLocal);
            }
            
            public void onAccessibilityChange(boolean isAccessible) {
                // The temporary monitor reacts only to the DS becoming reachable.
                if (isAccessible)
                    reconcileCache();
            }
        };

        // Probe at half the request timeout, capped at one minute. For example, a 30000 ms timeout
        // gives 15000 ms, and 180000 ms gives 90000 ms, which becomes 60000 ms.
        long frequency = m_connector.getRequestTimeout() / 2;
        if (frequency > 60 * 1000)
            frequency = 60 * 1000;
        
        // It starts out marked inaccessible, so the DS becoming reachable counts as a change and
        // triggers a reconcile.
        m_dsTemporaryMonitor = new ServiceMaintainer( "Temporary DS Monitor", 
                                                      dsMaintenance,
                                                      frequency,
                                                      false);
    }
    
    private void configuringFromCache()
    {
    	// Generating a cache is impossible without the DS, so the container exits with status 1.
    	if (m_generateCache)
    	{		
		    logMessage(null, "Directory Service unavailable, cannot generate cache", 1);
		    shutdown(1);
    	}
    	else if ((m_dsMonitor == null || !m_dsMonitor.isAccessible()) && !m_useLocalCacheLogged)
    	{
            m_useLocalCacheLogged = true;

            // True only when the system property is set to "true", in any case.
            boolean configFromCacheRequest = Boolean.getBoolean("bradetec.mf.configureFromCache");

            String msg = configFromCacheRequest ? "Configuring from cache" : "Directory Service unavailable, configuration from local cache only";

    	    logMessage(null, 
    	               msg,
    	               configFromCacheRequest ? 3 : 2);
    	}
    }

    /** 
     * Update the configuration in the local cache with the given elements and report them.
     * If the last element is the DS version info, its BACKUP_VERSION is saved in the cache,
     * unless a re-subscribe was requested.
     * 
     * @return True if we must call updateConfigElements again.
     *
     **/
    private boolean updateConfigElements(IDirElement[] updatedElements)
        throws VersionOutofSyncException, PersistentCacheException, CacheClosedException
    {
        Long newBackupVersion = null;
        boolean callAgain = false;
        
        ArrayList elementsToReport = new ArrayList();
        // These flags are indexed like updatedElements, not like reportList. This lines up only
        // because the one element that can be dropped from reportList is the last.
        boolean[] reportToComponent = new boolean[updatedElements.length];
        boolean[] replacement = new boolean[updatedElements.length];

        for (int i = 0; i < updatedElements.length;  i++) {
            reportToComponent[i] = true;
            replacement[i] = false;
        }
         
        for (int i = 0 ; i < updatedElements.length; i++) {
            IDirElement currentElement = updatedElements[i];
            if (currentElement instanceof IEnvelope) {
                IEnvelope envelope = (IEnvelope) currentElement;
                // An envelope with "DRE" is still cached but not reported to the component. "R"
                // marks it as a replacement, and any "RNF" makes callAgain true.
                reportToComponent[i] = envelope.getProperty("DRE") == null;
                
                // If one of the envelopes is requesting a re-subscribe, we want to do a fresh, new subscription
                // This get set to true as soon as we see one.
                if (!callAgain && envelope.getProperty("RNF") != null)
                    callAgain = true;
                
                replacement[i] = envelope.getProperty("R") != null;
                
                // Unwrap the envelope so the version check and caching see the inner element.
                currentElement = (IDirElement)envelope.getEnvelopedElement();
            }

            // Is this the last update, and is it the DS BACKUP VERSION?
            if (((i + 1) == updatedElements.length) && (currentElement.getIdentity().getName().equals("/_MFVirtual/ds_version_info")))
            {
                // Still need to save the new version information - but save it until we are sure
                // we are done with a '*'.
                IAttributeSet attributes = currentElement.getAttributes();
                newBackupVersion = (Long)attributes.getAttribute("BACKUP_VERSION");
            }
            else {
                // For all other elements, report them
                elementsToReport.add(currentElement);
            }

        }

        // do the same for the IElement[], that's all the cacheAndReportElements() method can report
        IElement[] reportList = new IElement[elementsToReport.size()];
        elementsToReport.toArray(reportList);
        
        cacheAndReportElements(reportList, reportToComponent, replacement);
       
        // Save the DS Backup Information only after the elements were cached and reported,
        // and only when no re-subscribe is pending.
        if (newBackupVersion != null && !callAgain)
        {
            m_configCache.setDSBackupVersion(newBackupVersion);
        }

        // When closing, always report false so the caller stops re-subscribing.
        if (m_isClosing)
            return false;
        else
            return callAgain;
    }

    /**
     * Several threads may call this, but only the most recent caller is the designated one. An
     * earlier caller that finds it has been replaced stops without subscribing. Any outcome other
     * than a subscription ends in the finally block, which restarts the temporary monitor.
     */
    private void reconcileCache() {
    	
    	if (m_isClosing) {
    		return;
    	}
    	
    	if (m_configCache == null) {
    		return;
    	}
    	
    	ServiceMaintainer oldTemporaryMonitor = null;
    	synchronized (m_reconcileLock) {
            // Taking the designation makes an older reconcile still in progress drop its results
            // at its next ownership check.
            m_designatedReconcileThread = Thread.currentThread();
        }

        // logTrace shows when reconcile is started ...
        if (((m_agent.m_traceMask & 0x200) > 0)) {
        	logMessage(null, "Reconcile local configuration cache with Directory Service...", 7);
        }

        boolean boolSubscribed = false;

        m_recentReconcileSucessful = false;
        
        try {
        	if (!m_skippedDSReconciliation && m_configureFromCache) {
        		// configured to start from the cache: skip the first reconcile and
        		// continue as if the Directory Service timed out
        		m_skippedDSReconciliation = true;
                throw new InvokeTimeoutException("bradetec.mf.configureFromCache is set ");
        	}

        	if (m_configCacheView.getDSBackupVersion()==null) {
        		// seed the backup value when the cache has none stored
        		m_configCache.setDSBackupVersion(getBackupTimestampFromDS());
        	}

        	if (m_isBooted) {
        		// Only reconciles after boot are delayed; the first one at startup runs at once.
        		Thread.sleep(1500L);
        	}

        	reconcileCacheWithDS();

        	// reconcileCacheWithDS may have returned early because another thread took over.
        	// Returning here leaves boolSubscribed false, so the finally block takes the failure
        	// path.
        	synchronized (m_reconcileLock) {
        		if (m_designatedReconcileThread!=Thread.currentThread()) {
        			return; // we are not the one.
        		}
        	}

        	setupInterestInLogicalName();

            boolSubscribed = true;
            m_recentReconcileSucessful = true;
            // reconcile was successful, remember time of subscribe ...
            m_lastTimeWeSubscribed = System.currentTimeMillis();
        }
        catch(VersionOutofSyncException ve) {
        	logMessage(null, ve, 1);
        	// An out-of-sync version or a persistent cache failure is fatal: it is logged and the
        	// container shuts down.
        	shutdown(4);
        }
        catch(PersistentCacheException cve) {
        	logMessage(null, cve, 1);
        	shutdown(4);
		}
        catch(CacheClosedException ce) {
        	if (m_isClosing) {
        		return; // we are closing
        	}
        	else {
        		logMessage(null, ce, 1);
        		// Outside of closing, this becomes an Error so it is not caught by callers that
        		// catch Exception; the finally block still runs first.
        		throw new Error(ce.toString());
        	}
		}
        catch (Exception e) {
        	if (m_isClosing) {
        		return; // we are closing
        	}
        	else if (containsTimeout(e) || e instanceof MFServiceNotActiveException){
        		// Timeouts, including the forced one for configureFromCache, and an inactive DS
        		// leave the container running from its local cache.
        		m_dsNotInitiallyAccessible = true;
        		configuringFromCache();
        		
        		// the Directory Service is unavailable; wait a bit before going on
        		long frequency = m_connector.getRequestTimeout();
        		if (frequency > 60000) {
        			// if request timeout is very large, don't wait that long
        			frequency = 1000 * 60;
        		}
        		
        		if (m_random == null) {
        			// seeded per container so that containers don't all call
    	            // the DS at the same time
        			m_random = new Random(m_containerIdentity.getContainerName().hashCode());
    	        }
        		
        		// now for some math to figure out how long to wait...
                double random = m_random.nextGaussian() + 1;

                if (random>0) {
                	try {
                		Thread.sleep( (long)(random * ((frequency)/4)) );
                	}
                	catch (InterruptedException ie) {}
                }
        	}
        	else {
        		logMessage(null, e, 1);
        		throw new Error(e.toString());
        	}
        }
        finally {
            if( ((m_agent.m_traceMask & 0x200) > 0) ) {
                if( boolSubscribed )
                	logMessage(null, "...reconcile complete", 7);
                else
                	logMessage(null, "...reconcile failed", 7);
            }
        	
            if (boolSubscribed) {
            	if (m_useLocalCacheLogged) {        		
            		m_useLocalCacheLogged = false;
            		
            		logMessage(null, "Directory Service available, reconciled local cache", 3);
            	}
            }
        	else {
        		// on failure, start a new thread that tries to reestablish
        		// DS connectivity and restore normal operations

        		// make sure only 1 monitoring thread runs
        		synchronized (m_dsTemporaryMonitorLock) {
        			if (m_dsTemporaryMonitor != null) {
        				// kill it
        				oldTemporaryMonitor = m_dsTemporaryMonitor;
        				m_dsTemporaryMonitor = null;
        			}
				}
        		if (oldTemporaryMonitor != null) {
        			oldTemporaryMonitor.close();
        		}
        		synchronized (m_dsTemporaryMonitorLock) {
        			// Check again: another thread may have started a monitor between the two
        			// locked blocks.
        			if (m_dsTemporaryMonitor == null) {
        				startDSTemporaryMonitoringThread();
        			}
				}
        	}

            synchronized (m_reconcileLock) {
            	// Clear the designation only if it is still ours, so a newer thread's claim stays
            	// intact.
            	if (m_designatedReconcileThread==Thread.currentThread()) {
            		m_designatedReconcileThread = null;
            	}
			}

        }
    }

    /**
     * Runs rounds until neither existing nor new elements need another pass. Names handled in a
     * round go into processedIds, which getAllIdentities uses when building the identities sent in
     * later rounds. The logical map is sent only until one round's corrections are applied.
     */
    private void reconcileCacheWithDS()
        throws VersionOutofSyncException, PersistentCacheException, CacheClosedException {

        String container = m_containerIdentity.getCanonicalName();
        Long dsBackupVersion = m_configCacheView.getDSBackupVersion();

        boolean retry = false;

        boolean reconcileExistingElements = true;
        boolean reconcileNewElements = true;
        boolean reconcileLogicalMap = true;

        ArrayList processedIds = new ArrayList();

        while (reconcileExistingElements || reconcileNewElements) {

            if (retry && ((m_agent.m_traceMask & 0x200) > 0)) {
                logMessage(null, "Calling reconcileCache() again...", 7);
            }

            IElementIdentity[] identities = m_configCacheView.getAllIdentities(processedIds);
            ArrayList includeIds = new ArrayList();
            ArrayList nonDSFiles = new ArrayList();
            for (int i=0;i<identities.length;i++) {
            	IElementIdentity id = identities[i];
            	
            	IElement el = m_configCacheView.getElement(id.getName());
            	// Non-DS files are never sent as identities, and their names are also removed from
            	// the logical map.
            	if (m_fileManager.isNonDSFile(el)){
            		nonDSFiles.add(id);
            	} else {
	            	String[] nameComponents = identities[i].getNameComponents();
	            	if (! identities[i].getType().equals("_MF_CI_CONFIG_ID_TYPE")) {
	            		// Skips an element only when its name starts with _MFRuntime and ends with
	            		// one of the two subscription names; every other element is sent.
	            		if ( (! nameComponents[0].equals("_MFRuntime")) 
	            				|| ((! nameComponents[nameComponents.length-1].equals("externalNotificationSubscriptions"))
	        				     && (! nameComponents[nameComponents.length-1].equals("internalNotificationSubscriptions")))){
	            			// don't read in subscription information from directory; internal to the container
	            			includeIds.add(identities[i]);
	            		}
	            	}
            	}
            }
            identities = (IElementIdentity[])includeIds.toArray(new IElementIdentity[includeIds.size()]);
            
            String[] directories = m_configCacheView.getAllInterestDirs();
            
            HashMap allAcceptedChanges = null;
            if (reconcileExistingElements) {
                // While existing elements are reconciled, an empty map is sent; otherwise null.
                allAcceptedChanges = new HashMap();
            }
            // No directories to send is passed as null, never as an empty array.
            if (!reconcileNewElements || directories.length==0) {
                directories = null;
            }

            HashMap logicalMap = null;
            if (reconcileLogicalMap) {
            	
                logicalMap = m_configCacheView.getStorageToLogicalMap();
                
                for (int i=0;i<nonDSFiles.size();i++){
                	IElementIdentity id = (IElementIdentity)nonDSFiles.get(i);
                	String elName = id.getName();
                	if (logicalMap.get(elName) != null) {
                		// non-DS file names are not sent to the Directory Service
                		logicalMap.remove(elName);
                	}
                }
            }

            // Ownership and closing are checked again just before the remote call, because
            // building the request may take time.
            synchronized (m_reconcileLock) {
            	if (m_designatedReconcileThread!=Thread.currentThread()) {
            		return; // we are not the one.
            	}
			}
            
        	if (m_isClosing) {
        		return; // we are closing
        	}

            if (((m_agent.m_traceMask & 0x200) > 0) && (((m_agent.m_traceMask & 1) > 0))) {
                logMessage(null, "Calling reconcileCache() with "
                                  + (identities==null?"<null>":Integer.toString(identities.length))
                                  	+ " identities, "
                                  + (allAcceptedChanges==null?"<null>":Integer.toString(allAcceptedChanges.size()))
                                  	+ " deletedConfigurations, "
                                  + (directories==null?"<null>":Integer.toString(directories.length))
                                  	+ " directories, "
                                  + (logicalMap==null?"<null>":Integer.toString(logicalMap.size()))
                                  	+ " map entries", 
                                  7);
            }

            // result[0] holds modified elements, result[1] added elements (possibly wrapped in
            // envelopes), and result[2] the logical map corrections. A null in [0] or [1] ends
            // that kind of reconciliation.
            Object[] result = m_directory.reconcileCache(
                                      container,
                                      Version.VERSION_INFO,
                                      dsBackupVersion,
									  identities,
									  allAcceptedChanges,
									  directories,
									  logicalMap);

            if (((m_agent.m_traceMask & 0x200) > 0) && ((m_agent.m_traceMask & 1) > 0)) {
                logMessage(null, "reconcileCache() returned "
                                  + (result[0]==null?"<null>":Integer.toString(((Object[])result[0]).length))
                                  	+ " modified elements, "
                                  + (result[1]==null?"<null>":Integer.toString(((Object[])result[1]).length))
                                  	+ " added elements, "
                                  + (result[2]==null?"<null>":Integer.toString(((HashMap)result[2]).size()))
                                  	+ " map updates" , 
                                  7);
            }
            
        	if (m_isClosing) {
        		return; // we are closing
        	}
        	
            // retry only controls the trace message at the top of the next round.
            retry = true;
            
            
            synchronized (m_reconcileLock) {
            	if (m_designatedReconcileThread==Thread.currentThread()) {
        
		            boolean callAgain = false;
		            if (reconcileExistingElements) {
		                if (result[0]==null) {
		                    reconcileExistingElements = false;
		                }
		                else {
		                    callAgain = false;

		                    // Modified elements are applied one parent directory at a time. If any
		                    // group's update returns true, another round of existing elements
		                    // follows.
		                    HashMap groups = Element.groupByParentDir((IDirElement[])result[0]);
		                    Iterator iterator = groups.values().iterator();

		                    while (iterator.hasNext()) {
		                        ArrayList group = (ArrayList)iterator.next();
		                        IDirElement[] elementGroup = new IDirElement[group.size()];
		                        Iterator each = group.iterator();
		                        while (each.hasNext()) {
		                            IDirElement el = (IDirElement)each.next();
		                            processedIds.add(el.getIdentity().getName());
		                        }
		                        group.toArray(elementGroup);
		                        if (updateConfigElements(elementGroup)) {
		                            callAgain = true;
		                        }
		                    }
		                    reconcileExistingElements = callAgain;
		                }
		            }

		            if (reconcileNewElements) {
		                if (result[1]==null) {
		                    reconcileNewElements = false;
		                }
		                else if (((Object[])result[1]).length==0) {
		                    // no new elements
		                    reconcileNewElements = false;
		                }
		                else {
		                    callAgain = false;
		                    
		                    for (int i=0; i<((Object[])result[1]).length; i++) {
		                        IDirElement currentElement = (IDirElement)((Object[])result[1])[i];
		                        if (currentElement instanceof IEnvelope) {
		                            IEnvelope envelope = (IEnvelope)currentElement;
		                            // An RNF property on an envelope asks for another round of new
		                            // elements. The inner element is unwrapped before it is
		                            // cached.
		                            if (envelope.getProperty("RNF")!=null) {
		                                callAgain = true;
		                            }
		                            currentElement = (IDirElement)envelope.getEnvelopedElement();
		                        }
		                        
		                        cacheAndReportElement(currentElement, true, false);
		                        processedIds.add(currentElement.getIdentity().getName());
		                    }

		                    if (callAgain) {
		                        reconcileNewElements = true;
		                    }
		                    else {
		                        reconcileNewElements = false;
		                    }
		                }
		            }

		            if (reconcileLogicalMap) {
		                // Corrections are applied once; later rounds send no logical map.
		                m_configCacheView.applyCorrections((HashMap)result[2]);
		                reconcileLogicalMap = false;
		            }
            	}
            	else {
            		return; // we are not the one.
            	}
			}
        }
    }

    /**
     * Archives are loaded for all components before any component is loaded, extensions before
     * regular ones. The shared failure set carries archive failures into the later steps.
     */
    private void loadAllConfiguredComponents(IAttributeSet containerAttrs) {
    	HashSet componentsWithArchiveFailures = new HashSet();

    	Object[] extensionComponents = null;
        Object[] regularComponents = null;
        
        IAttributeSet extensionComponentsAttrs = (IAttributeSet)containerAttrs.getAttribute("EXTENSIONS");
        if (extensionComponentsAttrs!=null) {
            // Each array entry is a Map.Entry from the attribute map.
            extensionComponents = extensionComponentsAttrs.getAttributes().entrySet().toArray();
            loadComponentArchives(extensionComponents, true, componentsWithArchiveFailures);
        }
        
        IAttributeSet regularComponentsAttrs = (IAttributeSet)containerAttrs.getAttribute("COMPONENTS");
        if (regularComponentsAttrs!=null) {
            regularComponents = regularComponentsAttrs.getAttributes().entrySet().toArray();
            loadComponentArchives(regularComponents, false, componentsWithArchiveFailures);
        }

        if (extensionComponentsAttrs!=null) {
            // Each component set is passed twice, first with true and then with false as the third
            // argument.
            loadConfiguredComponents(extensionComponents, true, true, componentsWithArchiveFailures);
            loadConfiguredComponents(extensionComponents, true, false, componentsWithArchiveFailures);
        }

        if (regularComponentsAttrs!=null) {
            loadConfiguredComponents(regularComponents, false, true, componentsWithArchiveFailures);
            loadConfiguredComponents(regularComponents, false, false, componentsWithArchiveFailures);
        }
    }
    
    private class ElementChange implements IElementChange, Serializable
    {
        IBasicElement m_element;
        boolean m_replacement;
        
        public ElementChange()
        {
        }
        
        private void writeObject(ObjectOutputStream s) throws IOException
        {
            // m_replacement is not serialized
            s.writeObject(m_element);
        }
    
        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException 
        {
            // Because m_replacement is not restored, it is false after deserialization. A
            // replacement that was sent through a stream therefore reports change type 0, not 3.
            m_element = (IBasicElement)s.readObject();
        }
        
        ElementChange(IBasicElement element, boolean replacement) {m_element = element; m_replacement = replacement;}        
        public IBasicElement getElement() {return m_element;}
        public short getChangeType() 
        {
            // The order decides the type. A delta is 1 before anything else. Any non-delta is cast
            // to IElement, and a deleted element reports 2 even if it is also a replacement.
            if(m_element instanceof IDeltaElement)
                return 1;
            else if(((IElement)m_element).isDeleted())
                return 2;
            else if(m_replacement)  
                return 3;
            else
                return 0;
        }
    }
    
    private final class FSElementChange extends ElementChange implements IFSElementChange, Serializable
    {
    	private String m_logicalPath;
    	
    	public FSElementChange()
    	{
            super();
    	}
        
        /**
         * ElementChange.writeObject runs first for the superclass part, so the element goes into
         * the stream twice. The logical path follows it. readObject below must read the same items
         * in the same order. Neither method calls defaultWriteObject, so the enclosing container
         * is never written.
         */
        private void writeObject(ObjectOutputStream s) throws IOException
        {
            // m_replacement is not serialized
            s.writeObject(m_element);
            s.writeObject(m_logicalPath);
        }
    
        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException 
        {
            m_element = (IBasicElement)s.readObject();
            m_logicalPath = (String)s.readObject();
        }
        
        FSElementChange(String logicalPath, IBasicElement element, boolean replacement) {
    		super(element, replacement);
        	m_logicalPath = logicalPath;
        };
        public String getLogicalPath() {return m_logicalPath;}
    }
    
    //
    // Loads archives from the supplied component list.
    // Parameter componentsWithArchiveFailures is used to return a list of components
    //  that have failures when trying to load archives.
	private void loadComponentArchives(Object[] components, boolean isExtensions, HashSet componentsWithArchiveFailures)

    {
        // load up the specified archives
        for(int i = 0; i < components.length; i++)
        {
        	// check for shutdown
            if(m_isClosing)
            {
            	throw new ShutdownInProgressException();
            }
        	
            Map.Entry componentEntry = (Map.Entry)components[i];

            String id = (String)componentEntry.getKey();
            
            // Components already in m_mBeans are skipped, whether they are loaded or have failed.
            if(m_mBeans.containsKey(id))
            	continue;
            
            Reference ref = null;
            IAttributeSet attrs = (IAttributeSet)componentEntry.getValue();
            if(isExtensions)
            {
                ref = (Reference)attrs.getAttribute("EXTENSION_CONFIG_REF");
            }
            else
            {
                ref= (Reference)attrs.getAttribute("CONFIG_REF");
            }    
            // The reference names the configuration element. The attributes used below come from
            // that live element, not from the list entry.
            String configID = ref.getElementName();
            IElement componentConfig = getConfiguration(configID);

            // get the attributes from the live configuration, not from the parameter components list
            IAttributeSet componentAttrs = componentConfig.getAttributes();

            // create any declared shared libraries for this component
            if(!createDeclaredSharedLibraries(id, componentAttrs))
            {
            	// there was a problem creating the declared shared libraries for this component, don't try and start it
            	componentsWithArchiveFailures.add(id);
            }
            else
            {
            	// create any dependent archive shared libraries for this component
            	if(!createDependentSharedLibraries(id, componentAttrs))
            	{
            		// there was a problem creating the dependent shared libraries for this component, don't try and start it
            		componentsWithArchiveFailures.add(id);
            	}	
            }
        }
    }
    
    // Creates any declared shared libraries for this component
    // Returns true if this can be done
    private boolean createDeclaredSharedLibraries(String id, IAttributeSet componentAttrs)
    {
        String archiveElementName = (String) componentAttrs.getAttribute("ARCHIVE_NAME");
        // the archive name is mandatory, if it is missing this component can't be loaded
        if(archiveElementName == null)
        {
            logMessage(null, "Failed to load ID=" + id + " - archive attribute is not set", 1);
            return false;
        }

        try
        {
            // find the expanded archive on the local file system
            File archiveElementDir = m_fileManager.getLocalFile(m_sonicArchiveSearchPath, archiveElementName);
            if (archiveElementDir == null)
            {
                // couldn't find the archive to load
                logMessage(null, "Failed to load ID=" + id + " - archive not found: " + archiveElementName, 1);
                return false;
            }

            ExpandedSonicArchive archive = new ExpandedSonicArchive(archiveElementDir);        
            // create the archive's declared shared libraries
            createSharedLibraries(id, archive);
        }
        catch (Exception loadException)
        {
            if(loadException instanceof OutOfPersistentSpaceException)
            {
                logMessage(null, loadException.getMessage(), 1);
                // After shutdown(7) is requested, execution still falls through to the generic
                // log. The method then returns false.
                shutdown(7);
            }
            
            logMessage(null, "Failed to load ID=" + id + " - error while loading archive " + archiveElementName + ", trace follows...", loadException, 1);
             return false;
        }
        return true;
    }


    // Creates any dependent archive shared libraries for this component
    // Returns true if this can be done
    private boolean createDependentSharedLibraries(String id, IAttributeSet componentAttrs)
    {
        String archiveElementName = (String) componentAttrs.getAttribute("ARCHIVE_NAME");
        
        String[] dependsOnSharedLibraries = null;
        try
        {
            // find the expanded archive on the local file system
            File archiveElementDir = m_fileManager.getLocalFile(m_sonicArchiveSearchPath, archiveElementName);
            ExpandedSonicArchive archive = new ExpandedSonicArchive(archiveElementDir);
            // get the dependent shared libraries for the archive
            dependsOnSharedLibraries = archive.getDependsOn();
        }
        catch (Exception loadException)
        {
            logMessage(null, "Failed to load ID=" + id + " - error while loading archive " + archiveElementName + ", trace follows...", loadException, 1);
            return false;
        }

        // create the dependent archive's shared libraries
        for (int i = 0; i < dependsOnSharedLibraries.length; i++)
        {
            try
            {
                // we ignore the library name if it starts with $, i.e. $FRAMEWORK or $MONITOR
                if(!dependsOnSharedLibraries[i].startsWith("$"))
                {
                    // find the expanded archive on the local file system
                    File archiveElementDir = m_fileManager.getLocalFile(m_sonicArchiveSearchPath, dependsOnSharedLibraries[i]);            
                    ExpandedSonicArchive archive = new ExpandedSonicArchive(archiveElementDir);
                    createSharedLibraries(null, archive);
                }
            }
            catch (Exception loadException)
            {
                logMessage(null, "Failed to load ID=" + id + " - error while loading dependent archive " + dependsOnSharedLibraries[i] + ", trace follows...", loadException, 1);
                return false;
            }        
        }
        return true;
    }

    private void createSharedLibraries(String id, ExpandedSonicArchive archive)
    {
        // create the archive's shared libraries
        String libraries[] = archive.getSharedLibraryNames();
        for(int j = 0; j < libraries.length; j++)
        {
            URL[] urls = archive.getSharedLibraryClasspath(libraries[j]);
            // Loaders are parented on the default loader's parent, not on the default loader
            // itself. A null id marks libraries created for a dependent archive rather than for a
            // component.
            ClassLoaderFactory.createDelegateLoader(m_containerIdentity.getCanonicalName(), id, libraries[j], urls, m_defaultClassLoader.getParent());
        }        
    }

    //
    // Loads components from the supplied component list.
    //
	private void loadConfiguredComponents(Object[] components, boolean isExtensions, boolean frameworkOnly, HashSet componentsWithArchiveFailures)
    {
        // instantiate and initialize the components 
        for(int i = 0; i < components.length; i++)
        {
        	// check for shutdown
            if(m_isClosing)
            {
            	throw new ShutdownInProgressException();
            }
            
            Map.Entry componentEntry = (Map.Entry)components[i];
            
            if(isExtensions)
            {
            	// only load active extension components
            	IAttributeSet extensionAttrs = (IAttributeSet)componentEntry.getValue();
            	// An extension missing EXTENSION_ACTIVE counts as inactive and is never loaded.
            	Boolean isActive = (Boolean)extensionAttrs.getAttribute("EXTENSION_ACTIVE");
            	if(isActive == null)
            	{
            		// default to false if the extension config is missing "EXTENSION_ACTIVE" attribute
            		isActive = new Boolean(false);
            	}

            	if(!isActive.booleanValue())
            	{
            		continue;
            	}
            }

            String id = (String)componentEntry.getKey();
            
            // don't load components that have archive failures or are already loaded (or have failed)
            if((!m_mBeans.containsKey(id) && !componentsWithArchiveFailures.contains(id)))
            {
            	// load the configured component
                loadConfiguredComponent(id, (IAttributeSet)componentEntry.getValue(), isExtensions, frameworkOnly); 
            }
        }    
    }
    
    //
    // Confirm that the DS infrastructure is still accessible.
    //
    // Returns null if all is well, otherwise an exception explaining why not
    private Exception checkDSAccessibility(Thread dsMonitor)
    {
        // do nothing if no DS monitor
        if(dsMonitor == null)
        {
            return null;
        }
        
        // if we are this thread then just call the DS proxy ping method and determine DS accessibility from the result
        if(Thread.currentThread() == dsMonitor)
        {
            // Only the monitor thread actually pings. The DS is taken as reachable only when the
            // string sent comes back unchanged.
            try
            {
                String ping = m_directory.ping("PONG");
                if(ping == null || !ping.equals("PONG"))
                {
                    return new Exception("The DS is not accessible.");
                }
                else
                {
                    return null;
                }                
            }
            catch(Exception e)
            {
                return e;
            }
        }
        else
        {
            // if we are not the DS monitor thread then notify any threads waiting on the DS monitor object
            synchronized(dsMonitor) 
            {
                dsMonitor.notifyAll();
            }
            return null;
        }
    }

    private ArrayList translateClasspath(String id, String classpath) throws Exception
    {
        // Translate the classpath into actual paths.  Return an arraylist of URL objects.
        ArrayList urls = new ArrayList();
        LogicalFile file = null;
        
        // catch common cases
        if(classpath == null || classpath.length() == 0)
            return urls;
            
        // break the string into parts
        StringTokenizer st = new StringTokenizer(classpath, ";");
        // for each path element, load it into the urls array if applicable.  Return the result.
        while (st.hasMoreTokens()) 
        {
            String next = st.nextToken();
            file = m_fileManager.localFileFromLocation(null, next, false, null);
            // An element that cannot be resolved is logged and left out. It does not fail the
            // whole classpath.
            if(file == null)
                logMessage(null, "Unable to evaluate classpath element for ID=" + id + ": " + next, 2);
            else
                urls.add(file.getURL());        
        }
        return urls;
    }

    void writeLibrary(String libName, InputStream is) throws IOException
    {
        // write the library to disk in LibX/
        File loader = new File(IContainer.LIBX_DIR, libName);
        byte buffer[] = new byte[512];
        try
        {
            FileOutputStream libWriter = new FileOutputStream(loader);
            // Copy in 512-byte chunks until read returns -1 or 0.
            for(int numBytes = is.read(buffer); numBytes >= 1; numBytes = is.read(buffer))
                libWriter.write(buffer, 0, numBytes);
    
            is.close();
            // Flush and sync force the library onto disk before the file is closed and chmod runs.
            libWriter.flush();
            libWriter.getFD().sync();
            libWriter.close();
        }
        // directory doesn't exist -- generate a shutdown
        catch(FileNotFoundException e)
        {
            // only a missing library directory is treated as fatal
            if(!IContainer.LIBX_DIR.exists())
            {
                logMessage(null, "Native library directory \"" + IContainer.LIBX_DIR + "\" does not exist", 1);
                shutdown(10);
            }
        }
    
        // if on a unix/posix system, then set execute permissions
        if(System.getProperty("path.separator").equals(":"))
        {
            // execute a chmod to set permissions
            Process p = Runtime.getRuntime().exec(new String[] {"chmod", "u+x", loader.getPath()});
            try
            {
                // A failed chmod only produces a warning. An interrupted wait is ignored and the
                // library is still considered written.
                if(p.waitFor() != 0)
                {
                    logMessage(null, "Failed to set execute permissions for native library: " + loader.getPath(), 2);
                }
            }
            catch(InterruptedException ie)
            {
                // do nothing
            }
        }
    }

    private void writeLibraries(AttributeSet libraries) throws Exception
    {
        // create native libraries for those that are prescribed
        Iterator libKeys = libraries.getAttributes().values().iterator();
        while(libKeys.hasNext())
        {
            AttributeSet libspec = (AttributeSet)libKeys.next();
            String path = (String)libspec.getAttribute("NATIVE_LIBRARY_PATH");
            
            // The path is recorded before the fetch. A path whose fetch throws is not retried by
            // later calls on this container.
            if (m_storedLibraries.contains(path))
            	continue;
            m_storedLibraries.add(path);
            
            // retrieve the library file and cache it locally
            m_fileManager.localFileFromLocation(null, path, true, null);
        }
    }

    void sendDirectedNotification(String notificationType, String target, int listenerID,
            Notification notification, Object handback)
    {
        m_connector.sendDirectedNotification(notificationType, target, listenerID, notification, handback);
    }
    
    //
    // Returns the name of the parent of the given element.
    //
    private String getParentName(String element)
    {
        try {
            return new EntityName(element).getParent();
        }
        catch (ConfigException e) {
            e.printStackTrace();
            logMessage(null, e, 1);
            // Callers do not handle ConfigException, so a malformed element name becomes an
            // unchecked Error after logging.
            throw new Error(); 
        }
    }
    
    private void reportElement(IBasicElement elementToReport, boolean replacement, String logicalName)
            throws CacheClosedException
    {
        String elementName = elementToReport.getIdentity().getName();  
        // send configuration change to components after successful cache store
        Object[] entries = m_mBeans.entrySet().toArray();
        for(int k=0; k<entries.length; k++) {
            Map.Entry entry = (Map.Entry)entries[k];
            MBeanHolder holder = (MBeanHolder)entry.getValue();
            // the mbean object might not exist yet, in which case we skip it
            if(holder == null)
                continue;
            AbstractMBean mBean = holder.mBean;
            if(mBean == null)
                continue;
            
            // A failure in one component, including an Error from getParentName, is logged.
            // Delivery still goes on to the remaining components.
            try
            {
                // accept since watch is on the parent, but only if element actual_parent matches
                String watch = getParentName(elementName);
                if(mBean.acceptChanges(elementName, watch))
                {
                    if(mBean.isFileRequest(elementName))
                    {
                        // A null logicalName means the caller did not resolve one.
                        // cacheAndReportElements always passes null, so the name is worked out
                        // from the storage name here.
                        mBean.handleFileChange(new FSElementChange(logicalName == null ? m_configCache.storageToLogical(elementName) : logicalName, elementToReport, replacement));
                    }
                    else if(mBean.isLogicalRequest(elementName))
                    {
                        mBean.handleElementChange(new FSElementChange(logicalName == null ? m_configCache.storageToLogical(elementName) : logicalName, elementToReport, replacement));                    
                    }
                    else
                    {
                        mBean.handleElementChange(new ElementChange(elementToReport, replacement));
                    }
                }
            }
            catch(Throwable t)
            {
                logMessage(null, "Failed to pass configuration change to component " + (String)entry.getKey() + ", trace follows... ", t, 2);
            }
        }
    }
    
    // caches and optionally reports a single element
    private void cacheAndReportElement(IBasicElement element, boolean reportToComponent, boolean replacement) 
            throws VersionOutofSyncException, CacheClosedException, PersistentCacheException
    {
        // shutdown in progress? if so, ignore cache storage
        if(m_isClosing)
        {
            return;
        }
        
        // the cache may already have been closed and released by the container's shutdown
        if(m_configCache == null)
        {
        	return;
        }
        
        // Trace output needs both the 0x200 bit and the 1 bit of the trace mask.
        if((m_agent.m_traceMask & 0x200) > 0)
        {
            if((m_agent.m_traceMask & 1) > 0)
            {
                String elementName = element.getIdentity().getName();
                logMessage(null, "Handling configuration change [" + elementName + "]", 7);
            }    
        }

        // serialize cache updates and reporting of changes
        synchronized(m_reportingChangeLock)
        {
            String logicalName = m_configCache.storageToLogical(element.getIdentity().getName());
            // A null result means nothing is reported, as for an out-of-sync runtime element.
            IBasicElement elementToReport = setElement(element);
            if(elementToReport == null)
                return;
            
            if(!reportToComponent)
                return;
            
            reportElement(elementToReport, replacement, logicalName);
        }
    }
    
    // Set the elements in the persistent cache.
    private IBasicElement[] setElements(IElement[] elements) throws VersionOutofSyncException, CacheClosedException, PersistentCacheException
    {
        try
        {
            return m_configCache.setElements(elements);
        }
        catch(VersionOutofSyncException vose)
        {        
            logMessage(null, "Cache reconciliation is required: ", 3);
            
            throw vose;
        }
        catch (CacheClosedException e)
        {
        	// log and rethrow to the caller
            logMessage(null, "Failed to set in cache element: ", e, 1);
            throw e;
        }
        catch (PersistentCacheException e)
        {
        	// log and rethrow to the caller
            logMessage(null, "Failed to set in cache element: ", e, 1);
            throw e;
        }
        catch (Throwable t)
        {
            handleThrowable(t, "");
        }
        return null;
    }
    
    /**
     * This method always throws. Runtime exceptions and Errors keep their type. Any other
     * Throwable becomes an Error carrying only its toString text, so the return null after each
     * call site is never reached.
     */
    private void handleThrowable(Throwable t, String elementName)
    {
        logMessage(null, "Failed to set in cache element: " + elementName, t, 1);
        if(t instanceof RuntimeException)
            throw (RuntimeException)t;
        else if(t instanceof Error)
            throw (Error)t;
        else
            throw new Error(t.toString());        
    }
    
    // Set the element in the persistent cache.
    private IBasicElement setElement(IBasicElement element) throws VersionOutofSyncException, CacheClosedException, PersistentCacheException
    {
        String elementName = element.getIdentity().getName();
        try
        {
            return m_configCache.setElement(element);
        }
        catch(VersionOutofSyncException vose)
        {        
            // if this is the runtime directory then skip reconcile
            if(elementName.startsWith("/_MFRuntime/"))
                return null;
            
            logMessage(null, "Cache reconciliation is required for element: " + elementName, 3);
            
            throw vose;
        }
        catch (CacheClosedException e)
        {
            // During shutdown these failures are expected, so only logging is suppressed. The
            // exception is still rethrown.
            if(!m_isClosing)
            {
                logMessage(null, "Failed to set in cache element: " + elementName, e, 1);
            }
            throw e;
        }
        catch (PersistentCacheException e)
        {
            if(!m_isClosing)
            {
                logMessage(null, "Failed to set in cache element: " + elementName, e, 1);
            }
            throw e;
        }
        catch (Throwable t)
        {
            handleThrowable(t, elementName);
        }
        return null;
    }
    
    // caches and reports all elements in an affected directory
    private void cacheAndReportElements(IElement[] elements, boolean[] reportToComponent, boolean[] replacement) 
            throws VersionOutofSyncException, CacheClosedException, PersistentCacheException
    {
        if(m_configCache == null)
            return;
        
        if(elements.length == 0)
            return; 

        if((m_agent.m_traceMask & 0x200) > 0)
        {
            if((m_agent.m_traceMask & 1) > 0)
            {
                String elementName = elements[0].getIdentity().getName();
                logMessage(null, "Handling configuration changes in directory [" + getParentName(elementName) + "]", 7);
            }
        }
        // serialize cache updates and reporting of changes
        synchronized(m_reportingChangeLock)
        {
            // Results line up by index with elements. reportToComponent and replacement must be
            // parallel arrays at least as long as the result.
            IBasicElement[] elementsToReport = setElements(elements);
            for(int i=0; i<elementsToReport.length; i++) {
                if(elementsToReport[i] == null)
                    continue;
                
                if(!reportToComponent[i])
                    continue;
                
                reportElement(elementsToReport[i], replacement[i], null);
            }                    
        }
    }    
    
    // Waits while components are being reloaded, then registers a request on the target component's holder.
    // Returns false if the component is not loaded or a shutdown began while waiting.
    private boolean blockReload(ICanonicalName componentName)
    {
        synchronized(m_reloadingIDs)
        {
            MBeanHolder holder = (MBeanHolder)m_mBeans.get(componentName.getComponentName());
            // if the target component is being reloaded, wait here until the reload is complete
            if(m_reloadingIDs.size() > 0 && m_reloadingIDs.contains(componentName.getComponentName()))
            {
                logMessage(componentName.getComponentName(), "Management request blocked during component reload...", 3);
                for(;;)
                {
                    if(m_reloadingIDs.size() <= 0)
                        break;
                    
                    try{ m_reloadingIDs.wait(100); }catch(InterruptedException ignore){}
                    
                    // if a shutdown was initiated. then we abort waiting
                    if(m_isClosing)
                        return false;
                }
    
                // now the component reload is completed, we need to get the new holder object for the component
                holder = (MBeanHolder)m_mBeans.get(componentName.getComponentName());
                if(holder == null)
                    return false;
    
                logMessage(componentName.getComponentName(), "...request resumed after reload", 3);
                holder.incrementRequestCount();
                return true;
            }
            else if(holder == null)
            {
                return false;
            }
            else
            {
                holder.incrementRequestCount();
                return true;
            }
        }        
    }

    // Releases a request registered by blockReload() on the target component's holder.
    private void unblockReload(ICanonicalName componentName)
    {
        // This must pair with a blockReload call that returned true. If the component is no longer
        // in m_mBeans, there is nothing to release.
        MBeanHolder holder = (MBeanHolder)m_mBeans.get(componentName.getComponentName());
        if(holder == null)
            return;
        holder.decrementRequestCount();        
    }
    
    // forwards intra-container activation request to LaunchContainer helper class
    ArrayList prepareCacheForActivatedContainer(String domainName, String cachePath, String cacheID, String cacheDirectoryName,
            String snapshotName, String snapshotPassword, HashMap connection) throws Exception
    {
        // The domain name is passed as the logger's component name, so messages from the helper
        // are tagged with it.
        return LaunchContainer.prepareCacheForActivatedContainer(m_connector, m_directory.getLocalDS(), new ContainerLogger(domainName),
                m_containerIdentity.getDomainName(), cachePath, cacheID, cacheDirectoryName, snapshotName, snapshotPassword, connection);
    }

   

            /**
     * DIST COMP provides an interface to container behavior that does
     * not require a component to take or respect any start and stop
     * signals from the container
     */
    private final class Delegate
            implements IContainer 
    
    {
        
        
        public boolean isBooted()
        {
            return m_container.isBooted();
        }

        public boolean isClosing()
        {
            return m_container.isClosing();
        }

        
        public boolean isHostingComponent(String id)
        {
            return m_container.isHostingComponent(id);
        }

        
        public IContainerState getContainerState()
        {
            return m_container.getContainerState();
        }

        
        public IContainerIdentity getContainerIdentity()
        {
            return m_container.getContainerIdentity();
        }

        
        public ITaskScheduler getTaskScheduler()
        {
            return m_container.getTaskScheduler();
        }

        
        public INotificationPublisher getNotificationPublisher()
        {
            return m_container.getNotificationPublisher();
        }

        
        
        public void addGlobalComponentSupport(String globalID, String instanceID, IGlobalComponentListener globalComponentListener) throws Exception
        {
            m_container.addGlobalComponentSupport(globalID, instanceID, globalComponentListener);
        }

        public void removeGlobalComponentSupport(String globalID, String instanceID)
        {
            m_container.removeGlobalComponentSupport(globalID, instanceID);
        }

        
        
        public void setLocalDS(IFrameworkComponent ds)
        {
            m_container.setLocalDS(ds);
        }

        
        public void shutdown(int exitCode) 
        { 
            m_container.shutdown(exitCode); 
        }

        
        public void shutdown(int exitCode, boolean cleanRestart) {
            m_container.shutdown(exitCode, cleanRestart);
        }

    
        public void logMessage(String id, String message, int severityLevel)
        {
            m_container.logMessage(id, message, severityLevel);
        }

        public void logMessage(String id, Throwable exception, int severityLevel)
        {
            m_container.logMessage(id, exception, severityLevel);
        }
        
        public void logMessage(String id, String message, Throwable exception, int severityLevel)
        {
            m_container.logMessage(id, message, exception, severityLevel);
        }

        
        public IConnectorServer getConnectorServer()
        {
            return m_container.getConnectorServer();
        }

        
        /**
         * Reads configID from the directory on behalf of this container, identified by its
         * canonical name.
         */
        public IElement getConfigurationFromDS(String configID)
        {
            return m_container.m_directory.getElement
            (   m_container.m_containerIdentity.getCanonicalName(),
                configID
            );
        }

        
        public ArrayList prepareCacheForActivatedContainer
        (   String adName,
            String containerName,
            String containerID,
            String containerWorkDirDirectoryName,
            String cacheHostDirectoryName,
            String cachePassword,
            HashMap activationProps
        ) 
                    throws Exception
        {
            return m_container.prepareCacheForActivatedContainer
            (   adName,
                containerName,
                containerID,
                containerWorkDirDirectoryName,
                cacheHostDirectoryName,
                cachePassword,
                activationProps
            );
        }

        
        public File getCacheDirectory()
        {
            return m_container.m_configCache.getCacheRootDirectory();
        }
    }
    
    /**
     * <code>MBeanHolder</code> holds a hosted component's MBean together
     * with the count of requests currently executing against it.
     */
    private final class MBeanHolder
    {
        AbstractMBean   mBean;
        private int     requestCount;
        
        private MBeanHolder(AbstractMBean mBean)
        {
            this.mBean = mBean;
        }
        
        /**
         * Being synchronized, this holds the holder's lock, and wait releases it so increments and
         * decrements can still run. The count is rechecked every 100 ms so that closing ends the
         * wait. On close or interrupt it returns with requests still running, and catching
         * InterruptedException clears the thread's interrupt status.
         */
        private synchronized void waitForRequestCompletion()
        {
            if (requestCount > 0)
            {
                String id = new CanonicalName
                (   mBean.getObjectName().getCanonicalName()).getComponentName();
                    
                // The two log lines appear only when the wait actually blocked. The second is
                // skipped if the wait ends by close or interrupt.
                logMessage(id, "Reload blocked awaiting request completion...", 3);
                    
                while (requestCount > 0)
                {
                    try
                    {
                        wait(100);
                        if (m_isClosing) return;
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
                logMessage(id, "...reload resumed after request completion", 3);
            }
        }

        private synchronized void incrementRequestCount()
        {
             requestCount++;
        }

        /**
         * Each decrement must pair with an earlier increment. Reaching zero wakes
         * waitForRequestCompletion through notifyAll. A count below zero outside shutdown is
         * logged with a stack trace at severity 1 and reset to zero, which also triggers the
         * wakeup. During shutdown a negative count is left as it is and nothing is notified.
         */
        private synchronized void decrementRequestCount()
        {
             requestCount--;
             if (requestCount < 0 && !m_isClosing)
             {
                 // unexpected negative count: report it and reset the count
                 ICanonicalName name = new CanonicalName(mBean.getObjectName().getCanonicalName());
                 Error e = new Error("Negative request count");
                 logMessage
                 (   name.getComponentName(), 
                     "Request count error, please report the following trace to Sonic support...",
                     e, 
                     1
                 );
                 requestCount = 0;
             }
             if (requestCount == 0) notifyAll();
        }
    }
                        
	
    abstract class RequestHandler
    {
        abstract String getHandlerCommsType();
        abstract Object invoke
        (   ObjectName  target,
            String      operationName, 
            Object[]    params,
            String[]    signature
        )
            throws Exception;
    }

 
    private final class InternalRequestHandler extends RequestHandler
    {
        private InternalRequestHandler() 
        {
        }

        public String getHandlerCommsType()
        {
            return "mf";
        }
        
        /**
         * Reload operations ("reload", "reloadComponent") do not call blockReload. For other
         * operations the returned flag records whether unblockReload is owed. The finally keeps
         * the pair balanced even when the lookup, the export check or the call throws.
         */
        private Object internalInvoke
        (   ObjectName target,
            String operationName, 
            Object[] params,
            String[] signature,
            boolean checkExported
        ) throws Exception 
        {
            CanonicalName canonicalName = new CanonicalName(target.getCanonicalName());
            boolean isReloadRequest = operationName.equals("reload") || 
                operationName.equals("reloadComponent");
            
            boolean requestCountIncremented = 
                isReloadRequest ? false : blockReload(canonicalName);
                
            try 
            {
                MBeanHolder mbh = (MBeanHolder)m_mBeans.get(canonicalName.getComponentName());
                AbstractMBean mBean = null;
                if (mbh != null) mBean = mbh.mBean;
                
                if(mBean == null)
                {
                    throw new MFException("Unknown component: " + target.getCanonicalName());   
                }
                
                if(checkExported)
                {
                    boolean isExported = false;
                    
                    isExported = mBean.isOperationExported(operationName, signature);
                    if(isExported == false )
                    {
                        // Builds the signature text for the message: {"java.lang.String", "int"}
                        // gives "(java.lang.String,int)", and an empty signature gives "()".
                        String signatureString = "(";
                        for(int i=0; i< signature.length; i++)
                        {
                            signatureString += signature[i];
                            if (i+1<signature.length) signatureString += ",";
                        }
                        signatureString += ")";
                        throw new MFException("(" + target.getCanonicalName() + ") Unknown operation: " + 
                            operationName + signatureString);   
                    }
                }
                
                
                // On a TaskScheduler execution thread the call runs under user ID "Administrator",
                // and the caller's ID is put back once the call returns.
                if (TaskScheduler.isExecutionThread()) 
                {
                    String currentUserID = TaskScheduler.getCurrentUserID();
                    ((TaskScheduler.ExecutionThread) Thread.currentThread()).setUserID("Administrator");
                    try
                    {
                        return mBean.internalInvoke(operationName, params, signature);
                    }
                    finally
                    {
                        ((TaskScheduler.ExecutionThread) Thread.currentThread()).setUserID(currentUserID);
                    }
                    
                }
                else
                {
                    return mBean.internalInvoke(operationName, params, signature);
                }
            }
            finally 
            {
                if (requestCountIncremented) 
                {
                    unblockReload(canonicalName);
                }
            }
        }
        
        public Object invoke
        (   ObjectName target,
            String operationName, 
            Object[] params,
            String[] signature,
            boolean checkExported
        ) throws Exception 
        {
            // Exceptions pass through unchanged. Any other Throwable, such as an Error, becomes a
            // plain Exception whose message is "Invocation error in <target>.<operation>: " plus
            // the throwable's toString, with no cause attached.
            try
            {
                return internalInvoke(target, operationName, params, signature, checkExported);
            }
            catch (Exception e)
            {
                throw e;
            }
            catch (Throwable t)
            {
                String errorMessage = "Invocation error in " + target + "." + operationName + ": " + t.toString();
                throw new Exception (errorMessage);
            }
        }

        public Object invoke
        (   ObjectName target,
            String operationName, 
            Object[] params,
            String[] signature
        ) throws Exception 
        {
            // This form never checks that the operation is exported.
            return internalInvoke(target, operationName, params, signature, false);
        }
    }
            
    private final class ExternalRequestHandler extends RequestHandler
    {
        private ExternalRequestHandler() 
        {
        }

        public String getHandlerCommsType()
        {
            return "jmx";
        }
        
        public Object invoke
        (   ObjectName target,
            String operationName, 
            Object[] params,
            String[] signature
        ) throws Exception 
        {
            // The public entry always waits out reloads, checks permissions and writes the audit
            // record.
            return invoke
            (   target,
                operationName, 
                params,
                signature,
                true
            );
        }
        
        private Object invoke
        (   ObjectName target,
            String operationName, 
            Object[] params,
            String[] signature,
            boolean blockWhileReloading
        ) throws Exception 
        {
            return invoke
            (   target,
                operationName, 
                params,
                signature,
                blockWhileReloading,
                true
            );
        }
        
        /**
         * @param blockWhileReloading
         *        if true, a request on an MF component that is not itself
         *        a reload request waits for any reload of that component
         *        to complete.
         * @param checkPermissions
         *        if true, the permission check is made before and the
         *        audit record written after the invocation.
         */
        private Object invoke
        (   ObjectName target,
            String operationName, 
            Object[] params,
            String[] signature,
            boolean blockWhileReloading,
            boolean checkPermissions
        ) throws Exception 
        {
            // Notification registrations are intercepted first; a true result returns null with no
            // permission check, audit or server call. Global names are translated before the
            // permission check, so the check sees the translated name.
            boolean isInvokeInvoke = false;
            boolean isInvokeSetAttribute = false;
            isInvokeInvoke = operationName.equals("invoke");
            // startsWith also matches "setAttributes", whose audit record then also gets just
            // params[1].
            isInvokeSetAttribute = operationName.startsWith("setAttribute");

            /*
             * COMM COMP
             * Notification Listener Registration Cache support
                            
             * The goal here is to replace the NotificationListenerDelegate (instance of JMX client SIDE object) in 
             * the addNotificationListener (and removeNotification...) methods of MBeanServer with an instance 
             * of proxying object. We keep track of these proxies in our cache.     
             */
            if ( interceptNotificationRegistrationOperations(operationName, params)) {
                return null;
            }
            
            // Only MF component names are translated and given a canonical name. For any other
            // target canonicalName stays null and blockReload is never called.
            boolean isMFComponent = target != null && ObjectNameHelper.isMFComponentName(target);
            CanonicalName canonicalName = null;
            if (isMFComponent)
            {
                // GLOBAL COMP - translate global component names and
                // use these translated names for permissions checks
                target = ObjectNameHelper.translateGlobalObjectName(target, m_containerIdentity.getContainerName());
                canonicalName = new CanonicalName(target.getCanonicalName());
            }

            // MBeanInfo is fetched once and reused by the permission check and the audit record.
            // Being outside the try, a failure here propagates without mapping and before any
            // permission check.
            MBeanInfo mbi = (target == null) ? null : m_mbeanServer.getMBeanInfo(target);
            // For the MBeanServer "invoke" operation, params are (name, operation, arguments,
            // signature), so params[1] is the operation that permissions and audit see.
            String invokeOperationName = isInvokeInvoke ? (String) params[1] : operationName;
            if (checkPermissions) 
            {
                IPermissionsManager permissionsManager = m_agent.getPermissionsManager();

                permissionsManager.managePermissionCheck
                (   target,
                    invokeOperationName,
                    mbi
                ); 
            }

            // The interception above has already read the subscription timeout from params[4]. The
            // extra entries are dropped here so that reflection finds the four-parameter
            // MBeanServer.addNotificationListener.
            if (operationName.equals("addNotificationListener")) 
            {
                // We need to reduce the signature to only the first four elements
                if (params.length> 4)
                {
                    String[] newSignature = new String[4];
                    Object[] newParams = new Object[4];
                    for (int i = 0; i < 4; i++) {
                        newSignature[i] = signature[i];
                        newParams[i] = params[i];
                    }
                    signature = newSignature;
                    params = newParams;
                }
            }

            // The fallback uses the argument's runtime class, so "int" with an Integer argument
            // looks up Integer.class. This loop runs before the try, so a failure here, such as a
            // null argument for a primitive type name, is thrown as is and not passed to
            // ExceptionMapper.
            Class[] parameterTypes = new Class[signature.length];
            for (int i = 0; i < signature.length; i++) {
                try {
                    parameterTypes[i] = Class.forName(signature[i]);
                } catch (ClassNotFoundException e) {
                    //
                    // This may occur due to the use of a primitive type
                    // such as "int", which cannot be loaded with
                    // Class.forName()
                    //
                    parameterTypes[i] = params[i].getClass();
                }
            }
            
            Object returnValue = null;
            try 
            {
                // getMethod matches only public methods whose parameter types equal parameterTypes
                // exactly. A miss throws NoSuchMethodException, which goes to ExceptionMapper.
                Method meth = m_mbeanServerClass.getMethod(operationName, parameterTypes);
                // if this is not a reload event, prevent it from occurring concurrently with other requests
                boolean isReloadRequest = isInvokeInvoke && ((params[1].equals("reload") || params[1].equals("reloadComponent")));
                
                // wait until any reload has completed
                boolean requestCountIncremented = (isMFComponent && blockWhileReloading && !isReloadRequest) ? blockReload(canonicalName) : false;
                
                try 
                {
                    // Method.invoke wraps anything the server throws in InvocationTargetException
                    // before it reaches the catch below.
                    returnValue = meth.invoke(m_mbeanServer, params);
                    // The audit record is written only after a successful call. It is still inside
                    // the try, so the finally releases the reload block even if auditing throws.
                    if (checkPermissions) 
                    {
                        IAuditManager auditManager = m_agent.getAuditManager();
                        Object[] invokeParams      = params;
                        
                        if (isInvokeInvoke) 
                        {
                            // For "invoke" the audit records the inner argument array params[2],
                            // not the four invoke parameters.
                            invokeParams = (Object[])params[2];
                        }
                        
                        // For setAttribute the audit record gets only the
                        // attribute (params[1]) as its parameter
                        if (isInvokeSetAttribute)
                        {
                            Object[] singleParam       ={ params[1] };
                            invokeParams    = singleParam;
                        }
                        auditManager.recordManageEvent
                        (   target,
                            mbi,
                            invokeOperationName,
                            invokeParams,
                            returnValue
                        ); 
                    }
                }
                finally 
                {
                    if (isMFComponent && requestCountIncremented) 
                    {
                        unblockReload(canonicalName);
                    }
                }
            }
            catch (Throwable e) 
            {
                ExceptionMapper.throwMappedException(e);
            }

            return returnValue;
        }

        /**
         * Returns true when the registration was fully handled here and the MBeanServer must not
         * be called. Otherwise params may be rewritten in place: params[1] becomes the local
         * delegate. On a first registration or a last removal, params[2] and params[3] (filter and
         * handback) are set to null, so the server sees the delegate with no filter or handback.
         */
        private boolean interceptNotificationRegistrationOperations (String operationName, Object[] params)
        {
            boolean isAdd = operationName.equals("addNotificationListener");
            boolean isRemove = operationName.equals("removeNotificationListener");
            boolean isRemoveFilterHandbackPair = isRemove && params.length == 4;
            if (isAdd || isRemove)
            {
                // For both MBeanServer methods params are (name, listener, filter, handback). A
                // five-element add also carries a Long subscription timeout in params[4].
                ObjectName objectName = (ObjectName) params[0];

                // Store the subscription in the cache under the same key as it was registered:
                // remove the ft instance name from the object name before any other processing
                objectName = removeFTInstanceNameFromObjectName(objectName);
                objectName = ObjectNameHelper.translateGlobalObjectName(objectName, m_containerIdentity.getContainerName());
                com.bradetec.mf.jmx.client.NotificationListenerDelegate remoteListener = 
                    (com.bradetec.mf.jmx.client.NotificationListenerDelegate) params[1];
                String remoteListenerKey = geRemoteListenerKey(objectName, remoteListener);
                
                NotificationListenerDelegate localListener = null;
                // Lookup and update happen under one lock on the map, so concurrent adds for the
                // same key create only one delegate.
                synchronized (m_notificationListeners) {
                    localListener = (NotificationListenerDelegate)m_notificationListeners.get(remoteListenerKey);
                    if (isAdd)
                    {
                        if (localListener == null) 
                        {
                            localListener = new NotificationListenerDelegate(objectName, remoteListener);
                            m_notificationListeners.put(remoteListenerKey, localListener);
                            localListener.setHandbackFilterPair(params[3], (NotificationFilter)params[2]);
                            localListener.setNotificationSubscriptionTimeout((Long)params[4]);
                            storeNotificationListenerSubscriptionsInCache(objectName, localListener);
                            
                            params[2] = null;
                            params[3] = null;
                        } else {
                            // A repeat add for a registered MBean only refreshes the pair and
                            // timeout in the delegate and the cache, since the server registration
                            // already exists.
                            if (m_mbeanServer.isRegistered(objectName)) {
                                localListener.setHandbackFilterPair(params[3], (NotificationFilter)params[2]);
                                // copy the new expiresAt time
                                localListener.setNotificationSubscriptionTimeout((Long)params[4]);
                                storeNotificationListenerSubscriptionsInCache(objectName, localListener);
                                return true;
                            }
                            // For an MBean that is not registered, a repeat add takes this pair
                            // off instead. Only when no pairs remain is the delegate dropped and
                            // closed, and the call then goes on to the server.
                            localListener.removeHandbackFilterPair(params[3], (NotificationFilter)params[2]);
                            deleteNotificationListenerSubscriptionsFromCache(localListener);
                            if (localListener.getHandbackFilterPairs().size() != 0) {
                                return true;
                            }
                            
                            NotificationListenerDelegate delegate = 
                                (NotificationListenerDelegate)m_notificationListeners.remove(remoteListenerKey);
                            delegate.close();
                            
                            params[2] = null;
                            params[3] = null;
                        }
                    }
                    else if (isRemoveFilterHandbackPair)
                    {
                        if (localListener != null)
                        {
                            localListener.removeHandbackFilterPair(params[3], (NotificationFilter)params[2]);
                            deleteNotificationListenerSubscriptionsFromCache(localListener);
                            if (localListener.getHandbackFilterPairs().size() != 0) {
                                return true;
                            }
                            
                            NotificationListenerDelegate delegate = 
                                (NotificationListenerDelegate)m_notificationListeners.remove(remoteListenerKey);
                            delegate.close();
                            
                            params[2] = null;
                            params[3] = null;
                        }
                    }
                    else
                    {
                        
                        NotificationListenerDelegate delegate = 
                            (NotificationListenerDelegate)m_notificationListeners.remove(remoteListenerKey);
                        delegate.close();

                        localListener.removeAllHandbackFilterPairs();
                        deleteNotificationListenerSubscriptionsFromCache(localListener);
                    }
                }
                // Replace the remote listener with the local delegate that holds the delivery
                // link to the client listener and the filter handback pairs registered for
                // this object name.
                params[1] = localListener;
            }
                
            return false;
        }

		/**
		 * Example: destination "D", listener hash 42 and object name "dom:ID=c" give
		 * "D:42:dom:ID=c". The canonical name sorts key properties, so the same name written in
		 * another property order yields the same key.
		 */
		private String geRemoteListenerKey(ObjectName objectName,
				com.bradetec.mf.jmx.client.NotificationListenerDelegate remoteListener) {
			/* this is the key by which we want to store the objects in cache. This key
			 * is needed by different methods, and is constructed always the same way:
			 * key = destination:hashcode:targetobjectname
			 */
			StringBuffer sb = new StringBuffer(remoteListener.m_destination);
			sb.append(':').append(remoteListener.m_listenerHash).append(':').append(objectName.getCanonicalName());
			return sb.toString();
		}

        /**
         * A name whose domain is not the container's canonical name gets that canonical name as
         * its domain and keeps its key properties, so "other:ID=c" becomes "<container canonical
         * name>:ID=c". A name already in that domain, or one that cannot be rebuilt, is returned
         * unchanged.
         */
        private ObjectName removeFTInstanceNameFromObjectName
        (   ObjectName     objectName
        )
        {
            StringBuffer sb = new StringBuffer(m_containerIdentity.getCanonicalName());
            if (! objectName.getDomain().equals(sb.toString()))
            {
                sb.append(':').append(
                  objectName.getCanonicalKeyPropertyListString());
                try
                {
                    objectName = new ObjectName(sb.toString());
                }
                catch (MalformedObjectNameException e)
                {
                    // do not convert
                }
            }

    		return objectName;
		}
    	
    }
        
    /**
     * <code>Monitor</code> watches for the creation of a file called
     * <container_name>.abort. When it appears, the container is given the
     * number of seconds set in "bradetec.mf.qa.abort" to shut down, after
     * which the thread list is written to <container_name>.threads and,
     * unless colocated with the LSD, the JVM is halted using
     * <code>java.lang.Runtime.getRuntime().halt(-100)</code>
     */
    private final class Monitor
            extends Thread
            
    {
        private boolean closing                         =   false;
    

        private Monitor()
        {
            super("Container Monitor");
            super.setDaemon(true);
        }
        
        /**
         * Setting the flag and notifying under the monitor lock wakes run() from either of its
         * waits. Shutdown then need not wait out the 5 s poll or the grace period.
         */
        private void close()
        {
            synchronized (this) 
            {
                closing = true;
                notify();
            }
        }


        public void run()
        {
            File abortFile          =   new File(m_containerIdentity.getCanonicalName() + ".abort");
            boolean abort           =   false;
            boolean lsd = Boolean.getBoolean("bradetec.mf.lsd.colocate");

            while (!closing)
            {
                // abort is set only after the abort sequence has run. When no halt happened
                // (closing, or colocated with the LSD), the thread returns on the next pass and
                // the sequence never repeats.
                if (abort) return;
                
                if (abortFile.exists())
                {
                    abort   =   true;
                    // deleteOnExit acts only on normal JVM termination, and Runtime.halt below is
                    // not one, so after a halt the abort file is left in place.
                    abortFile.deleteOnExit();
                    
                    logMessage
                    (   null,
                        "** ABORT FILE DETECTED: CONTAINER WILL HALT IF NOT SHUT DOWN WITHIN " + 
                        Integer.getInteger("bradetec.mf.qa.abort", 0) +
                        " SECONDS **",
                        7
                    );
                    
                    synchronized(this)
                    {
                        try
                        {
                            // The closing checks before and after the wait let a close() that came
                            // first, or one that notifies during the wait, skip the dump and halt.
                            // Integer.getInteger returns 0 when bradetec.mf.qa.abort is unset or
                            // not an integer, and wait(0) has no timeout, so then only close()
                            // ends the wait. A value of 30 waits up to 30000 ms. A negative value
                            // makes wait throw IllegalArgumentException, which the catch swallows,
                            // so the dump follows at once.
                            if (closing) return;
                            
                            // give the container the configured number of seconds to shut down
                            wait(Integer.getInteger("bradetec.mf.qa.abort", 0).intValue() * 1000);
                        
                            if (closing) return;
                        } catch (Exception e) {}
                    }
                    
                    logMessage
                    (   null,
                        "** CONTAINER SHUTDOWN NOT EXECUTED OR TIMED OUT, DUMPING THREAD LIST AND HALTING **",
                        7
                    );
                    
                    File threadListingFile = new File(m_containerIdentity.getCanonicalName() + ".threads");
                    threadListingFile.delete();
                    
                    PrintWriter out;
                    
                    try 
                    {
                        out = new PrintWriter(new FileWriter(threadListingFile));
                        // Climbing to the root group makes the dump cover every thread in the JVM,
                        // not only this thread's group.
                        ThreadGroup tg = Thread.currentThread().getThreadGroup();
    
                        while (tg.getParent() != null) tg = tg.getParent();
                        
                        // activeCount is only an estimate and enumerate silently drops threads
                        // that do not fit, so the array gets 1000 spare slots. Unused slots stay
                        // null and are skipped when printing.
                        Thread[] threads = new Thread[tg.activeCount() + 1000];
                        
                        tg.enumerate(threads, true);
                    
                        for (int i = 0; i < threads.length; ++i)
                        {
                           if (threads[i] != null) out.println(threads[i]);
                        }
                        
                        out.close();
                    }
                    catch (Exception e) 
                    {
                        e.printStackTrace();
                    }
                    
                    // Do not halt if this was an LSD environment
                    if ( !closing && !lsd) 
                        {
                        // Runtime.halt runs no shutdown hooks, so the start_timestamp file is
                        // deleted and the running lock released by hand before it.
                        new File("start_timestamp").delete();
                        m_containerRunningLockFile.unlock();

                        // The JVM exits with code -100 if the container
                        // detects that there is a problem
                        Runtime.getRuntime().halt(-100);
                    }
                }
                
                // Between checks the abort file is polled every 5 seconds. close() notifies under
                // the same lock, so it ends this wait early.
                synchronized (this)
                {
                    try 
                    {
                        if (closing) return;
                        wait(5000);
                        
                        if (closing) return;
                    }
                    catch (Exception e) {}
                }
                
                
            }
        }
    }
}
