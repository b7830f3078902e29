package com.bradetec.mf.framework.agent;

import com.bradetec.mf.comm.IConnectionListener;
import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IEnvelope;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.framework.IGlobalFrameworkComponent;
import com.bradetec.mf.framework.agent.cache.CacheClosedException;
import com.bradetec.mf.framework.agent.cache.IConfigCache;
import com.bradetec.mf.framework.agent.cache.PersistentCacheException;
import com.bradetec.mf.framework.directory.DSComponent;
import com.bradetec.mx.util.IEmptyArray;
import com.bradetec.mx.util.ServiceMaintainer;
import com.bradetec.mx.util.ServiceMaintenance;
import com.bradetec.sdf.IShutdown;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.management.MBeanServer;

public final class ContainerImpl implements IConnectionListener, IShutdown
{
    MBeanServer m_mbeanServer;

    /** The configuration cache */
    private IConfigCache m_configCache;

    /** Where to find Sonic Archive files. **/
    private String m_sonicArchiveSearchPath;

    /** The container ID */
    private IContainerIdentity m_containerIdentity;

	/** The connector between the container and the Directory Service.	*/
    private JMSConnectorServer m_connector;

	/** True if we're generating a cache from the Directory Service	*/
	private boolean m_generateCache;

    /** In order to avoid log clutter, we only log once if we tell someone we're using the local cache. **/
    private boolean m_useLocalCacheLogged = false;

    /** The maintainer that monitors the DS during normal operation **/
    private ServiceMaintainer m_dsMonitor;
    
    /** The maintainer that monitors the DS temporarily, until a reconcile succeeds **/
    private ServiceMaintainer m_dsTemporaryMonitor;
    
    /** A lock to synchronize on when we're playing with m_dsTemporaryMonitor **/
    private Object m_dsTemporaryMonitorLock = new Object();

    /** the last time we subscribed to anything **/
    private long m_lastTimeWeSubscribed = 0;

    /** if this is true, last time we reconciled was sucessful **/
    private boolean m_recentReconcileSucessful = false;

	/** The URL class loader for Tier 0 code	*/
    URLClassLoader m_defaultClassLoader;

	/** Produces local files from remote files */
    LocalFileManager m_fileManager;
	
    private ContainerDS m_directory;
    
    /** Set to true on shutdown, we want to exit any loops we get in. */
    private boolean m_isClosing =  false;

   /** The collection of MBeans we're currently supporting */
    private Hashtable m_mBeans = new Hashtable();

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
}
