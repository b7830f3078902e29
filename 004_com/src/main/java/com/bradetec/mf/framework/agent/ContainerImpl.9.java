package com.bradetec.mf.framework.agent;

import com.bradetec.mf.comm.IConnectionListener;
import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IFSElementChange;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.IContainerState;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.util.LockFile;
import com.bradetec.mf.common.util.ObjectNameHelper;
import com.bradetec.mf.framework.IAuditManager;
import com.bradetec.mf.framework.IConnectorServer;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IFrameworkComponent;
import com.bradetec.mf.framework.INotificationPublisher;
import com.bradetec.mf.framework.IPermissionsManager;
import com.bradetec.mf.framework.ITaskScheduler;
import com.bradetec.mf.framework.agent.cache.IConfigCache;
import com.bradetec.sdf.IShutdown;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationFilter;
import javax.management.ObjectName;

/**
 * Hosts component MBeans and routes requests to them through an internal or an external
 * RequestHandler. External requests also pass permission checks, auditing and notification
 * listener caching. Both kinds call blockReload and unblockReload around non-reload operations.
 */
public final class ContainerImpl implements IConnectionListener, IShutdown 
{
       
    
    /**
     * External requests call its methods by reflection, looked up by operation name on
     * m_mbeanServerClass.
     */
    MBeanServer                                     m_mbeanServer;
    
    // for using reflection when we invoke a method on the m_mbeanServer
    private Class                                   m_mbeanServerClass;
    
    /**
     * COMM COMP maps the key of a NotificationListenerDelegate to that transient object   
     */
    private HashMap                                 m_notificationListeners         =   new HashMap();
    
    /**
     * Delegate reaches the container only through this static field, so every Delegate call goes
     * to the instance stored here.
     */
    private static ContainerImpl                    m_container;
    
    /**
     * COMM COMP an object abstracting the container cache and its read/write functions
     */
     private IConfigCache                           m_configCache;
    
    /**
     * DIST COMP: a container has its own identity
     */
    private IContainerIdentity                      m_containerIdentity;

    Agent                                           m_agent;

    /**
     * Directory services component
     */
    private ContainerDS                             m_directory;
    
    private boolean                                 m_isClosing                     =   false;
    
    /**
     * Keyed by the component name from CanonicalName.getComponentName(), with an MBeanHolder as
     * value. A missing key makes an internal request fail with "Unknown component".
     */
    private Hashtable                               m_mBeans                        =   new Hashtable();
    private LockFile m_containerRunningLockFile = null;

   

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
    
    private final class ShutdownInProgressException extends RuntimeException {}
    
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
    
    private class ElementChange
        implements IElementChange, Serializable
    {
        IBasicElement   m_element;
        boolean         m_replacement;
        
        public ElementChange() {}

        /**
         * Only the element is written, not m_replacement. A deserialized change therefore has it
         * false, and getChangeType never returns 3 for it.
         */
        private void writeObject (ObjectOutputStream s) throws IOException
        {
            s.writeObject (m_element);
        }

        private void readObject (ObjectInputStream s) throws IOException, ClassNotFoundException 
        {
            m_element = (IBasicElement) s.readObject ();
        }        
                
        ElementChange(IBasicElement element, boolean replacement)
        {
            m_element       =   element;
            m_replacement   =   replacement;
        }
        
        public IBasicElement getElement()
        {
            return m_element;
        }

        /**
         * Returns 1 for a delta element, 2 for a deleted element, 3 for a replacement and 0
         * otherwise. The delta test comes first because only non-delta elements are cast to
         * IElement; any other IBasicElement that is not an IElement throws ClassCastException
         * here.
         */
        public short getChangeType()
        {
            if (m_element instanceof IDeltaElement)
            {
                return 1;
            }
            if (((IElement) m_element).isDeleted()) 
            {
                return 2;
            }
            if (m_replacement) return 3;
            return 0;
        }
    }

    private final class FSElementChange
        extends ElementChange
        implements IFSElementChange, Serializable
    {
        private String m_logicalPath;

        public FSElementChange() {}

        /**
         * readObject must read in this same order: element, then logical path. m_replacement is
         * again not written.
         */
        private void writeObject (ObjectOutputStream s) throws IOException
        {
            s.writeObject (m_element);
            s.writeObject (m_logicalPath);
        }

        private void readObject (ObjectInputStream s) throws IOException, ClassNotFoundException 
        {
            m_element = (IBasicElement) s.readObject ();
            m_logicalPath = (String) s.readObject ();
        }
                                
        FSElementChange
        (   String          logicalPath,
            IBasicElement      element,
            boolean         replacement
        )
        {
            m_logicalPath = logicalPath;
            m_element = element;
            m_replacement = replacement;
        }
        
        public String getLogicalPath()
        {
            return m_logicalPath;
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
                    Object returnValue = mBean.internalInvoke(operationName, params, signature);
                    ((TaskScheduler.ExecutionThread) Thread.currentThread()).setUserID(currentUserID);
                    return returnValue;
                    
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
                            invokeParams = (Object[]) ((Object[])params[2]);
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
			String remoteListenerKey = sb.toString();
			return remoteListenerKey;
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
     * A daemon thread, so it never keeps the JVM alive. Every 30 seconds it checks each cached
     * delegate and hands expired ones to expireSubscription. An interrupt ends the thread.
     */
    private final class NotificationListenerExpirer extends Thread 
    {
        private NotificationListenerExpirer() 
        {
            super("Notification Listener Expirer");
            super.setDaemon(true);
        }


        public void run() 
        {
            try
            {
                while (true)
                {
                    synchronized (this) {
                        wait(30000);
                    }
                    
                    if (m_isClosing)
                    {
                        return;
                    }
                    // The loop runs over an array copy of the values, so expireSubscription can
                    // change the map without breaking the iteration. m_isClosing is checked after
                    // each delegate, so shutdown stops a pass midway.
                    Object[] subscriptions = m_notificationListeners.values().toArray();
                    for(int i=0; i < subscriptions.length; ++i)
                    {
                        NotificationListenerDelegate delegate = 
                            (NotificationListenerDelegate)subscriptions[i];
                        
                        if(delegate.hasExpired()) 
                        {
                            expireSubscription(delegate);
                        }
                        
                        if (m_isClosing)
                        {
                            return;
                        }
                    }
                }
            }
            catch (InterruptedException e) {}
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
