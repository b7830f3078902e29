package com.bradetec.mf.framework.agent;

import com.bradetec.mf.comm.IConnectionListener;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IFSElementChange;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.AttributeSet;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.ILogger;
import com.bradetec.mf.framework.agent.cache.CacheClosedException;
import com.bradetec.mf.framework.agent.cache.IConfigCache;
import com.bradetec.mf.framework.agent.cache.OutOfPersistentSpaceException;
import com.bradetec.mf.framework.agent.cache.PersistentCacheException;
import com.bradetec.mf.framework.agent.ci.LaunchContainer;
import com.bradetec.sdf.IShutdown;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import javax.management.Notification;

/**
 * Holds the component MBeans keyed by component ID. It loads their archives and shared libraries,
 * and stores configuration changes in the cache before forwarding them to the components that
 * accept them.
 */
public final class ContainerImpl implements IConnectionListener, IShutdown
{
    /**
     * Guarded by its own monitor. blockReload waits on it while any ID is listed.
     */
    private ArrayList m_reloadingIDs = new ArrayList(); // set of object IDs that are in reload in progress state
    private Hashtable m_mBeans = new Hashtable();
    private Object m_reportingChangeLock = new Object();
    /**
     * Holds NATIVE_LIBRARY_PATH values already fetched, so each path is retrieved at most once.
     */
    private HashSet m_storedLibraries = new HashSet(); // native libraries already stored locally
    
    private boolean m_isClosing = false;    
    private JMSConnectorServer m_connector;
    URLClassLoader m_defaultClassLoader;       // the default classloader to be shared with components
    Agent m_agent;                             // agent object for accessing common ops
    private IContainerIdentity m_containerIdentity; //the identity of the container 
    LocalFileManager m_fileManager;            // the code manager for the container
    private IConfigCache m_configCache;        // cache of configuration (provided by Agent)
    private ContainerDS m_directory;           // wrapper DS
    private String m_sonicArchiveSearchPath;   // search path for archive files
    
    /**
     * This is unchecked so that it can leave the loading loops and the methods that call them
     * without being declared.
     */
    private final class ShutdownInProgressException extends RuntimeException
    {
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
    
    // Logger that forwards logMessage calls to the Container instance
    private final class ContainerLogger implements ILogger
    {
        String m_componentName;
        
        /**
         * A null component name logs the message as the container's own.
         */
        ContainerLogger()
        {
            m_componentName = null;
        }
        ContainerLogger(String componentName)
        {
            m_componentName = componentName;
        }
        public void logMessage(String logMessage, int severity)
        {
            ContainerImpl.this.logMessage(m_componentName, logMessage, severity);
        }
        public void logMessage(String logMessage, Throwable t, int severity)
        {
            ContainerImpl.this.logMessage(m_componentName, logMessage, t, severity);
        }        
    }    
}
