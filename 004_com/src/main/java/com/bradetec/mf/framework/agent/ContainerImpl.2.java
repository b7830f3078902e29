package com.bradetec.mf.framework.agent;

import com.bradetec.mf.comm.IConnectionListener;
import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.IConsumer;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IRenameNotification;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.IContainerState;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.runtime.impl.ComponentState;
import com.bradetec.mf.common.runtime.impl.ContainerState;
import com.bradetec.mf.common.util.LockFile;
import com.bradetec.mf.framework.IConnectorServer;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IFrameworkComponent;
import com.bradetec.mf.framework.IGlobalFrameworkComponent;
import com.bradetec.mf.framework.IMessageLogger;
import com.bradetec.mf.framework.INotificationPublisher;
import com.bradetec.mf.framework.ITaskScheduler;
import com.bradetec.mf.framework.agent.cache.IConfigCache;
import com.bradetec.mf.framework.agent.cache.PersistentCacheException;
import com.bradetec.mf.framework.directory.DSComponent;
import com.bradetec.mf.interceptor.actional.soniclog.SonicLogInterceptor;
import com.bradetec.mx.util.IEmptyArray;
import com.bradetec.mx.util.ServiceMaintainer;
import com.bradetec.sdf.IShutdown;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public final class ContainerImpl implements IConnectionListener, IShutdown
{

    MBeanServer m_mbeanServer;

    private IConsumer m_connectorHandback;
    private HashMap m_notificationListeners = new HashMap();
    private static IContainer m_containerDelegate;
    private HashSet m_sharedClasses;
    private IConfigCache m_configCache;

    Agent m_agent;     
    AbstractMBean m_agentMBean; 

    private boolean m_isBooted = false; 
    private boolean m_isLoading = false; 
    private boolean m_isUnloading = false; 
    private boolean m_isClosing = false; 
    private boolean m_isOutOfMemory = false; // flags that further out of memory errors are ignored
    private Hashtable m_mBeans = new Hashtable();
    private ArrayList m_reloadingIDs = new ArrayList();

    private IContainerIdentity m_containerIdentity;
    private JMSConnectorServer m_connector; 
    private boolean m_generateCache;
    private ServiceMaintainer m_dsMonitor;
    private ContainerDS m_directory;

    private TaskScheduler m_taskScheduler = new TaskScheduler(this);
    private NotificationPublisher m_notificationPublisher = new NotificationPublisher(this);
    private NotificationListenerExpirer m_notificationListenerExpirer = new NotificationListenerExpirer();
    private Monitor m_abortMonitor;
    private Timer m_timer  = new Timer(true);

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

    private ArrayList m_listOfLoggers = new ArrayList(0);
    private boolean m_isLoggingStarted = false;
    private String m_tempLogBuffer = "";
    private ArrayList m_pendingLogMessageQueue = new ArrayList();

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
                Thread.sleep(2000);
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
                        Thread.sleep(2000);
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
                    Thread.sleep(2000);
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

    //========================================================================================================
    
    private ContainerFT m_containerFT;
    
    //========================================================================================================
    
    private static final boolean m_isLSD = Boolean.getBoolean("bradetec.mf.lsd.colocate");
    
    private LockFile m_containerRunningLockFile = null;
    
}
