package com.bradetec.mf.framework.agent;

import com.bradetec.mf.comm.IConnectionListener;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFProxyRuntimeException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mx.util.IEmptyArray;
import com.bradetec.sdf.IShutdown;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.loading.MLet;

import progress.message.client.EUserAlreadyConnected;

/**
 * This class is the framework side of a container in Management Fabric.
 * It starts, deploys and manages all framework components and contains the agent.
 */
public final class ContainerImpl 
        implements IConnectionListener, IShutdown
{
    /**
     * This is unchecked so it can leave the loading methods without being declared. It is thrown
     * when m_isClosing is seen during loading.
     */
    private final class ShutdownInProgressException extends RuntimeException {}

    /**
     * The java MBean server in which all java components are registered.
     */
    MBeanServer m_mbeanServer;
    /**
     * The MBeanServers class
     */
    private Class m_mbeanServerClass;

    /**
     * Access to the container bootstrap API
     */
    private static IContainer m_containerDelegate;
    
    /**
     * The container config element.
     */
    private IDirElement m_containerConfig;
 
    /**
     * The record (archive) name search path for the container
     */
    private String m_sonicArchiveSearchPath;

    /**
     * The container identity
     */
    private IContainerIdentity m_containerIdentity;
    
    /**
     * The connector server used to connect to the central agent or colocated
     * user provided container. 
     */
    private JMSConnectorServer m_connector;
    
    /**
     * The request handler used to respond to internal requests only (i.e. calls
     * from the container itself).
     */
    private InternalRequestHandler m_internalRequestHandler =
                new InternalRequestHandler();
    
    /**
     * A flag indicating if the the special mode where the client
     * cache is downloaded at container boot and not at container
     * instantiation is set
     */
    private boolean m_generateCache;
    
    /**
     * A flag indicating if the the special mode where the client
     * cache is downloaded at container boot and not at container
     * instantiation is set to utilize the cachegen utility
     */
    private boolean m_generateCacheUtil;

    /**
     * A value which holds the direct connection URL
     */
    private String m_directConnectionURL  = "localhost";
    
    /**
     * A value which holds the direct connection user
     */
    private String m_directConnectionUser = "";
    
    /**
     * A value which holds the direct connection password
     */
    private String m_directConnectionPassword = "";

    /**
     * A class loader that loads all RT jars, container jars and
     * container deploy jars.   
     */
    URLClassLoader m_defaultClassLoader;
    
    /**
     * Reference to the Agent instance
     */
    Agent m_agent;

    /**
     * This resolves archive names against m_sonicArchiveSearchPath when the archives are cached.
     */
    LocalFileManager m_fileManager;
    
    /**
     * Flag that indicates that the container booted 
     * successfully. When this field is true then the
     * container is ready to deploy components.  
     */
    private boolean m_isBooted = false;
    

    /**
     * Flag that is set when the shutdown method is called
     * and is immediately set to true. 
     */
    private boolean m_isClosing = false;

    /**
     * Maps each component ID to its MBeanHolder. Both the start and the stop passes iterate over
     * this map.
     */
    private Hashtable m_mBeans = 
                                new Hashtable();

    /**
     * The list of component IDs currently reloading. 
     */
    private ArrayList m_reloadingIDs =
                                new ArrayList();

    /**
     * The reloading details as a map of component IDs
     * to Object arrays (also see loadComponent). 
     */
    private HashMap m_reloadingDetails =
                                new HashMap();

    /**
     * The task scheduler
     */
    private TaskScheduler m_taskScheduler =
        new TaskScheduler(this);

    /**
     * The Management Node, if present
     */
    private String m_managementNode;

    /**
     * Indicates the management fabric is running colocated with the
     * LSD. In colocated mode, the container will register a local
     * MBeanServer (instead of using the JVM's default platform MBeanServer).
     */
    private static final boolean m_isLSD =
        Boolean.getBoolean("bradetec.mf.lsd.colocate");
    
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
        
        m_mbeanServerClass = m_mbeanServer.getClass();
        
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
}
