package com.bradetec.mf.framework.agent;

import com.bradetec.mf.comm.IConnectionListener;
import com.bradetec.mf.common.IConsumer;
import com.bradetec.mf.common.Version;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.runtime.impl.ContainerIdentity;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.ILogger;
import com.bradetec.mf.framework.agent.cache.IConfigCache;
import com.bradetec.mf.framework.agent.cache.IConfigCacheView;
import com.bradetec.mx.util.IEmptyArray;
import com.bradetec.sdf.IShutdown;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.DynamicMBean;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.OperationsException;

public final class ContainerImpl implements IConnectionListener, IShutdown
{
    MBeanServer m_mbeanServer;
    private IConsumer                      m_connectorHandback;
	// lookup map of notification listener delegates keyed by remote listener key
    private HashMap m_notificationListeners = new HashMap();
    /**
     * static reference to THIS container
     */
    private static ContainerImpl    m_container;
    /**
     * this container's source directory configuration element
     */
    private IDirElement				m_containerConfig;
    /**
     * reference to the config cache
     */
    private IConfigCache            m_configCache;
	private IConfigCacheView		m_configCacheView;
    /**
     * the SonicArchive search path provided by the user
     * for jars that are not located relative to the cache
     * directory
     */
    private String					m_sonicArchiveSearchPath;
    /**
     * the manager of runtime configuration updates
     * from DS (component configs and host config)
     */
    private RuntimeConfigurationManager	m_runtimeConfigurationManager;
    /**
     * containerIdentity identifies the containers "canonical name",
     * "host", and "version", and provides access to the corresponding
     * source configuration element.
     *
     * Note that container identity is obtained from the source configuration
     * element and is valid for the lifetime of the container instance.
     */
    private IContainerIdentity		m_containerIdentity;
    /**
     * Abstraction of the JMX JMS connector server, including a message processing
     * function which is essentially a request handler that forwards requests to
     * functional handlers that are capable of processing all api requests from both
     * local and remote clients.
     */
    private JMSConnectorServer      m_connector;
    /**
     * the cache only flag, if true the contianer is started for the express purpose
     * of generating the cache, updates it if originally not generated
     */
    private boolean                 m_generateCache;
    private boolean                 m_generateCacheUtil;
	private boolean					m_dsNotInitiallyAccessible;
	private	long					m_dsPingFrequency = 1800000L;
    /**
     * classloader that loads container code and that is the parent of all other classloaders
     */
    URLClassLoader			        m_defaultClassLoader;
    /**
     * the container agent
     */
    Agent                           m_agent;
    /**
     * the container agent JMX mbean
     */
    AbstractMBean                   m_agentMBean;
    /**
     * the file manager for container specific operations
     */
    LocalFileManager                m_fileManager;
    /**
     * the manager for directory service specific operations
     */
	private ContainerDS				m_directory;
    /**
     * the host manager
     */
    private HostManager             m_hostManager;
    /**
     * boolean to flag completion of initial configuration
     */
    private boolean                 m_isBooted = false;
    /**
     * boolean to flag in process of shutdown
     */
    private boolean                 m_isClosing = false;
    /**
     * list of component IDs that are currently being reloaded, stopped or destroyed
     */
    private ArrayList               m_reloadingIDs = new ArrayList();
    private TaskScheduler           m_taskScheduler = new TaskScheduler(this);
    private NotificationPublisher   m_notificationPublisher = new NotificationPublisher(this);
    private Monitor                 m_abortMonitor;
    private ExternalRequestHandler  m_externalRequestHandler;
    /**
     * Volatile because the flag is set and read from different threads without a lock.
     */
    private volatile boolean		m_isFailingOver = false; // true while a failover is in progress
    private boolean					m_allowFailover = true; // whether FT failover is allowed
    private ArrayList				m_pendingLogMessageQueue = new ArrayList(); // queue of status event "text" messages that need to be centrally logged when transport first connected
    private ContainerExitCode 		m_containerExitCode = null;
    private ContainerFT				m_containerFT;
    private boolean					m_isFTContainer;

    // set if container is launched colocated by LSD startup
    private static final boolean	m_isLSD = Boolean.getBoolean("bradetec.mf.lsd.colocate");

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

    // thrown when the container is established as a shutdown is in process
    private final class ShutdownInProgressException extends RuntimeException
    {     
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
}
