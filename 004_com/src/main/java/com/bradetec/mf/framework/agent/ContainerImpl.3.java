package com.bradetec.mf.framework.agent;

import com.bradetec.mf.comm.IConnectionListener;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.agent.cache.CacheClosedException;
import com.bradetec.mf.framework.agent.cache.CacheException;
import com.bradetec.mf.framework.agent.cache.IConfigCache;
import com.bradetec.mf.framework.agent.cache.IConfigCacheView;
import com.bradetec.sdf.IShutdown;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;

/**
 * This class represents the Container internal management object.  It provides container support to container components.
 *
 */

public final class ContainerImpl 
    implements IConnectionListener, IShutdown {

    private HashMap m_notificationListeners = new HashMap();
    /**
     * Static: shared by all instances and also used as the load/unload monitor.
     */
    private static IContainer m_containerDelegate = null;
    MBeanServer m_mbeanServer = null;
    private IDirElement m_containerConfig = null;
    private IConfigCache m_configCache = null;
    private IConfigCacheView m_configCacheView = null;
    private RuntimeConfigurationManager m_runtimeConfigurationManager = null;
    
    private IContainerIdentity m_containerIdentity = null;
    private JMSConnectorServer m_connector = null;
    private InternalRequestHandler m_internalRequestHandler = new InternalRequestHandler();

    private HashSet m_storageNames = new HashSet();
    /**
     * When true, configuration timeouts are retried and unloads are not logged.
     */
    private boolean m_generateCache = false;

    URLClassLoader m_defaultClassLoader;

    Agent m_agent;
    LocalFileManager m_fileManager;

    private ContainerDS m_directory;

    private boolean m_isBooted = false;
    private boolean m_isLoading = false;
    private boolean m_isUnloading = false;
    private boolean m_isClosing = false;
    private Hashtable m_mBeans = new Hashtable(); // Key=IDs (name of component), Values=MBeanHolder.
    /**
     * Ids being reloaded; also the monitor that getMBean waits on.
     */
    private ArrayList m_reloadingIDs = new ArrayList();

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

}
