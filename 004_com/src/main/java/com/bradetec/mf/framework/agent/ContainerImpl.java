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
                    Object[] subscriptions = m_notificationListeners.values().toArray();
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

    /** the embedded MBeanServer */
    MBeanServer m_mbeanServer;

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

    private static IContainer m_containerDelegate;

    /** a list of the canonical names of classes to be shared by the configured components **/
    private HashSet m_sharedClasses;

    /** the configuration for the container being managed by this Agent. */
    private IDirElement m_containerConfig;

    /** an interface to the underlying cache persistence system */
    private IConfigCache m_configCache;

    /** a view onto the configuration cache. **/
    private IConfigCacheView m_configCacheView;

    /**
     * the search path for mount files to be processed by this container.
     */
    private String m_sonicArchiveSearchPath;

    /**
     * helper class to manage runtime configuration.
     */
    private RuntimeConfigurationManager m_runtimeConfigurationManager;

    /**
     * an immutable class representing the identity of this container.
     */
    private IContainerIdentity m_containerIdentity;

    /**
     * an impersonation of the JMX JSR160 specified ConnectorServer.
     */
    private JMSConnectorServer m_connector;

    /**
     * an MBean for Management internal messages.
     */
    private InternalRequestHandler m_internalRequestHandler = new InternalRequestHandler();

    private HashSet m_storageNames = new HashSet();

    /** a flag indicating operation in cache generation mode. */
    private boolean m_generateCache;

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
    private TaskScheduler m_taskScheduler = new TaskScheduler(this);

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
}
