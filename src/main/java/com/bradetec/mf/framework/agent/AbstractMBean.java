/*
 * Wraps one managed component in a JMX dynamic MBean. It publishes a fixed set of framework
 * attributes and a reload operation next to the component's own features, and it routes gets, sets
 * and invokes to the component either through its own DynamicMBean methods or by reflection. When
 * the component was loaded by a different class loader, the thread context loader is switched and
 * values are transferred across loaders. The class also creates sequenced notifications and
 * delivers them to the AGENT MANAGER, to subscribed handler destinations and to JMX listeners, and
 * it keeps subscriptions to other sources alive on a daemon renewal thread. Configuration reads go
 * through the container and record which names the component wants change callbacks for. The
 * constructor must complete and getMBeanInfo must run once before any attribute or operation
 * lookup; preCleanup and then cleanup end the life cycle.
 */
package com.bradetec.mf.framework.agent;

import com.zenvenix.FatalException;
import com.zenvenix.SessionException;
import com.bradetec.mf.comm.InvokeTimeoutCommsException;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.comm.jms.DurableConnector;
import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IFSElementChange;
import com.bradetec.mf.common.config.INamingNotification;
import com.bradetec.mf.common.config.impl.ChangeRegistration;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.runtime.ICollectiveOpStatus;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.IFaultTolerantState;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.Level;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.runtime.impl.CollectiveOpStatus;
import com.bradetec.mf.common.runtime.impl.ComponentIdentity;
import com.bradetec.mf.common.runtime.impl.ComponentState;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.INotificationHandler;
import com.bradetec.mf.framework.ITaskScheduler;
import com.bradetec.mf.framework.directory.DSComponent;
import com.bradetec.mf.jmx.client.MFNotification;
import com.bradetec.mx.util.IEmptyArray;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanFeatureInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;
import javax.naming.Context;

/**
 * Defines the abstract base class for managed MBeans containing a managed
 * component.
 * 
 */
@SuppressWarnings("unchecked")
public abstract class AbstractMBean implements DynamicMBean, NotificationEmitter {
    
    private static final boolean DEBUG = false;

    /**
     * Set only by preCleanup and never reset here. The renewal thread, timer delegates, the
     * invokers and throwWrappedExceptionOnUnload all read it to stop work or to change how
     * failures are reported.
     */
    private boolean m_isClosing=false;

    ContainerImpl m_container;
    /**
     * Set to null by cleanup. Code that may run after cleanup, such as the trace-mask reads in
     * sendNotification and invokeHandleNotification, catches the resulting NullPointerException
     * and falls back to m_traceMaskOnCleanup.
     */
    IComponent m_component;
    
    /**
     * Null until the first getMBeanInfo call, and then the cached combined info. getAttributeInfo,
     * getOperationInfo and getNotificationInfo all dereference it.
     */
    private MBeanInfo m_mbeanInfo;
    private String m_releaseVersion;
    /**
     * Fetched from the container the first time a task is scheduled with a future start time.
     * While it is null, cancelTask does nothing.
     */
    private Timer m_commonTimer;
    /**
     * Maps each Runnable scheduled on the timer to its TimerTaskDelegate, so cancelTask and
     * cleanup can find the delegate. An entry is removed when its delegate fires or is cancelled.
     */
    private Hashtable m_scheduledTasks = new Hashtable();
    /**
     * Outgoing subscriptions made by this component. Each key is a source canonical name, and each
     * value maps an INotificationHandler to the String[] of types it wants. Every access
     * synchronizes on this map.
     */
    private HashMap m_notificationSources = new HashMap();
    /**
     * At most one renewal thread is created at a time. addNotificationHandler starts it. cleanup
     * interrupts it, and so does removeNotificationHandler once the last source is gone. The
     * thread sets this field back to null when it exits.
     */
    private Thread m_notificationSubscriptionRenewalThread;
    /**
     * Incoming subscriptions to this MBean's own notifications. Each key is a destination name and
     * each value is its NotificationHandlerDelegate. Changes are made while synchronized on this
     * map.
     */
    private HashMap m_notificationHandlers = new HashMap();
    /**
     * Time of the last renewal sent to each source, in milliseconds.
     * renewNotificationSubscriptions uses it to space repeated renewals at least one second apart.
     */
    private HashMap m_lastHandlerRenewals = new HashMap();
    /**
     * Three-level registry: listener to handback map, and handback to list of filters. Each
     * listener, handback and filter triple is stored once.
     */
    private HashMap m_notificationListeners = new HashMap();
    /**
     * A one-element counter created on first use by createNotification. The same array also serves
     * as the lock around the increment.
     */
    private long[] m_notificationSequenceNumber;
    
    /**
     * Names the component wants change callbacks for, mapped to a marker. A plain config
     * registration stores the name itself as the marker, a file-system configuration read with
     * notify stores LOGICAL_NOTIFY, and a registered file interest stores FILE_NOTIFY. Presence of
     * a key answers acceptChanges, and the marker answers isLogicalRequest and isFileRequest.
     */
    private Hashtable m_acceptChangesList=new Hashtable();

    /**
     * Collects the delta or deleted element name from each change callback, then adjusts and fires
     * the attribute change handlers the component registered.
     */
    private ChangeRegistration m_changeRegistration = new ChangeRegistration();
    
    Class m_componentClass;
    ClassLoader m_componentClassLoader;
    /**
     * True when the component's defining loader is not the container default loader. Every call
     * into the component then swaps the context loader and transfers values across loaders.
     */
    boolean m_isDifferentClassLoader;
    /**
     * Parsed from the canonical form of m_objectName, so the domain, container and component parts
     * always agree with the registered JMX name.
     */
    CanonicalName m_componentName;
    ObjectName m_objectName;
    /**
     * Used as the name of threads started by scheduleTask for non-pooled tasks.
     */
    private String m_taskThreadName;
    /**
     * Used as the name of threads started by a TimerTaskDelegate that fires a non-pooled task.
     */
    private String m_timerTaskThreadName;
    private String m_configID;
    /**
     * Identity of this component's configuration element. It is placed in notification source
     * identities and component state, and cleanup sets it to null.
     */
    private IElementIdentity m_elementIdentity;
    /**
     * Together with m_lastErrorLevel this holds the current error. Level 0 with an empty
     * description means no error. Both are changed only in the synchronized methods clearError and
     * registerErrorCondition, apart from the constructor's initial values.
     */
    private String m_lastErrorDescription;
    private int m_lastErrorLevel;
    IComponentContext m_componentContext;
    private String m_classpath;
    /**
     * Trace mask captured by cleanup just before the component is dropped, so tracing decisions
     * can still be made afterwards.
     */
    private int m_traceMaskOnCleanup;
    /**
     * Subscription time-to-live sent to sources in each renewal and used as the default by the
     * two-argument handleNotificationSubscription. It starts at the durable subscription TTL of
     * the JMS connector.
     */
    private Long m_notificationSubscriptionTimeout = new Long(DurableConnector.DURABLE_SUBSCRIPTION_TTL);
    /**
     * Sleep time between passes of the renewal thread, in milliseconds. It is changed through
     * setNotificationSubscriptionRenewalInterval.
     */
    private long m_notificationSubscriptionRenewalInterval = 30000L;
    /**
     * Built in the constructor as "<domain>.AGENT MANAGER:ID=AGENT MANAGER". For domain D this
     * gives "D.AGENT MANAGER:ID=AGENT MANAGER".
     */
    private String m_agentManagerID;

    /**
     * Per-instance feature lists. The constructor fills them with the defaults, filtered by id,
     * and the first getMBeanInfo call appends the component's own features before they are frozen
     * into m_mbeanInfo.
     */
    protected ArrayList m_attributes = new ArrayList();
    protected ArrayList m_operations = new ArrayList();
    protected ArrayList m_notifications = new ArrayList();
    /**
     * Shared defaults filled once by the static block. Instances copy entries from these lists and
     * never modify them.
     */
    static final ArrayList DEFAULT_ATTRIBUTE_INFOS = new ArrayList(15);
    static final ArrayList DEFAULT_OPERATION_INFOS = new ArrayList(3);
    static final ArrayList DEFAULT_NOTIFICATION_INFOS = new ArrayList(2);
    /**
     * Typed zero-length array that makes toArray in getSubscriptionNotifications return a
     * String[][].
     */
    private static final String[][] EMPTY_STRING_ARRAY_ARRAY = new String[0][]; 
    /**
     * Argument array for a getAttributeValues call that asks for the single attribute
     * FaultTolerantState. isSameContainer uses it.
     */
    private static final Object[] GET_FT_STATE_ATTR_PARAMS = new Object[] { new String[] { "FaultTolerantState" } };

    /**
     * Signatures are compared as class-name strings. For example, String[].class.getName() is
     * "[Ljava.lang.String;", so callers must send that exact form.
     */
    private static final String[] HANDLE_NOTIFICATION_SIGNATURE = 
        new String[] { INotification.class.getName() };
    private static final String[] HANDLE_NOTIFICATION_SUBSCRIPTION_SIGNATURE = 
        new String[] { String.class.getName(), String[].class.getName(), Long.class.getName() };
    static final String[] SET_ATTRIBUTES_SIGNATURE = 
        new String[] { String[].class.getName(), Object[].class.getName() };
    static final String[] GET_ATTRIBUTE_VALUES_SIGNATURE = 
        new String[] { String[].class.getName() };
    /**
     * Reflective handles to this class's own framework operations. internalInvoke uses them to
     * dispatch to this MBean instead of the component. If a lookup fails, the stack trace is
     * printed and that handle stays null.
     */
    private static Method RELOAD_METHOD;
    private static Method HANDLE_NOTIFICATION_SUBSCRIPTION_METHOD;
    private static Method SET_ATTRIBUTES_METHOD;
    private static Method GET_ATTRIBUTE_VALUES_METHOD;
    private static Method GET_MBEAN_INFO_METHOD;

    private static final Integer LOGICAL_NOTIFY = new Integer(0);
    private static final Integer FILE_NOTIFY = new Integer(1);
    public static final String LOGGED_MESSAGE_TO_NOTIFICATION = "LoggedMessage";
    private static final String HANDLE_NOTIFICATION_METHOD_NAME = "handleNotification";
    private static final String HANDLE_NOTIFICATION_SUBSCRIPTION_METHOD_NAME = "handleNotificationSubscription";
    private static final String LOG_MESSAGE_METHOD_NAME = "logMessage";
    private static final String RECORD_AUDIT_EVENT_METHOD_NAME = "recordAuditEvent";
    
    static {
        // getDeclaredMethod finds the package-private and public methods declared directly on
        // AbstractMBean, which all five of these are.
        try {
            RELOAD_METHOD = AbstractMBean.class.getDeclaredMethod(
                "reload", IEmptyArray.EMPTY_CLASS_ARRAY);
            HANDLE_NOTIFICATION_SUBSCRIPTION_METHOD = AbstractMBean.class.getDeclaredMethod(
                "handleNotificationSubscription", new Class[] { String.class, String[].class, Long.class });
            SET_ATTRIBUTES_METHOD = AbstractMBean.class.getDeclaredMethod(
                "setAttributes", new Class[] { String[].class, Object[].class });
            GET_ATTRIBUTE_VALUES_METHOD = AbstractMBean.class.getDeclaredMethod(
                "getAttributeValues", new Class[] { String[].class });
            GET_MBEAN_INFO_METHOD = AbstractMBean.class.getDeclaredMethod(
                "getMBeanInfo", IEmptyArray.EMPTY_CLASS_ARRAY);
        } catch (NoSuchMethodException nsme) {
            nsme.printStackTrace();
        }
        
        // All default attributes are read-only except TraceMask, which is readable and writable.
        // The constructor copies this list into every instance.
        MBeanFeatureInfo mbInfo = null;
        mbInfo = new MBeanAttributeInfo("ConfigID", String.class.getName(), "Configuration identity.", true, false, false);
        DEFAULT_ATTRIBUTE_INFOS.add(mbInfo);
        mbInfo = new MBeanAttributeInfo("Classname", String.class.getName(), "Component classname.", true, false, false);
        DEFAULT_ATTRIBUTE_INFOS.add(mbInfo);
        mbInfo = new MBeanAttributeInfo("ReleaseVersion", String.class.getName(), "Component release version.", true, false, false);
        DEFAULT_ATTRIBUTE_INFOS.add(mbInfo);
        mbInfo = new MBeanAttributeInfo("State", Short.class.getName(), "Execution state of the component.", true, false, false);
        DEFAULT_ATTRIBUTE_INFOS.add(mbInfo);
        mbInfo = new MBeanAttributeInfo("StateString", String.class.getName(), "Description of the execution state of the component.", 
            true, false, false);
        DEFAULT_ATTRIBUTE_INFOS.add(mbInfo);
        mbInfo = new MBeanAttributeInfo("LastError", String.class.getName(), "Last (uncleared) error condition.", true, false, false);
        DEFAULT_ATTRIBUTE_INFOS.add(mbInfo);
        mbInfo = new MBeanAttributeInfo("LastErrorLevel", Integer.class.getName(), "Last (uncleared) error severity.", true, false, false);
        DEFAULT_ATTRIBUTE_INFOS.add(mbInfo);
        mbInfo = new MBeanAttributeInfo("LastErrorLevelString", String.class.getName(), "Last (uncleared) error severity description.", 
            true, false, false);
        DEFAULT_ATTRIBUTE_INFOS.add(mbInfo);
        mbInfo = new MBeanAttributeInfo("Uptime", Long.class.getName(), "Execution time (milliseconds).", true, false, false);
        DEFAULT_ATTRIBUTE_INFOS.add(mbInfo);
        mbInfo = new MBeanAttributeInfo("Classpath", String.class.getName(), "Component classpath.", true, false, false);
        DEFAULT_ATTRIBUTE_INFOS.add(mbInfo);
        mbInfo = new MBeanAttributeInfo("TraceMask", Integer.class.getName(), "Debug bit mask.", true, true, false);
        DEFAULT_ATTRIBUTE_INFOS.add(mbInfo);
        mbInfo = new MBeanAttributeInfo("TraceMaskValues", String.class.getName(), "Possible TraceMask values.", true, false, false);
        DEFAULT_ATTRIBUTE_INFOS.add(mbInfo);
        
        // The only default operation. The constructor decides per id whether an instance exposes
        // it.
        mbInfo = new MBeanOperationInfo("reload", "Asynchronously reload the component and restart the component if it was previously online.", 
            IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY, Void.class.getName(), MBeanOperationInfo.ACTION);
        DEFAULT_OPERATION_INFOS.add(mbInfo);
         
    }
    
    /**
     * The component is initialised with its own class loader as the context loader, and the
     * default loader is restored even if init fails.
     */
    AbstractMBean(ContainerImpl container, IComponent component, String id, String configID) throws Exception {
        m_container = container;
        m_component = component;
        // getContext is abstract, so the subclass supplies the context. The same context is later
        // handed to the component's init.
        m_componentContext = getContext();
        m_componentClass = m_component.getClass();
        m_componentClassLoader = m_componentClass.getClassLoader();
        m_isDifferentClassLoader = m_componentClassLoader != m_container.m_defaultClassLoader; 

        // The container identity supplies the domain and container parts of the JMX name.
        IContainerIdentity containerIdentity = m_container.getContainerIdentity();
        // The name is "<domain>.<container>:ID=<id>". For example, domain D, container C and id X
        // give "D.C:ID=X".
        m_objectName = new ObjectName(containerIdentity.getDomainName() + '.' + containerIdentity.getContainerName() + ':' + "ID=" + id);
        m_componentName = new CanonicalName(m_objectName.getCanonicalName());
        // The thread names end in " - Task" and " - Timer Task" after the component name. For
        // component X they are "X - Task" and "X - Timer Task".
        m_taskThreadName = m_componentName.getComponentName() + " - Task";
        m_timerTaskThreadName = m_componentName.getComponentName() + " - Timer Task";
        m_configID = configID;
        // The configuration element is fetched from the container directly, without registering
        // change interest, only to capture its identity.
        IElement element = m_container.getConfiguration(configID);
        m_elementIdentity = element.getIdentity();
        m_agentManagerID = m_componentName.getDomainName() + '.' + "AGENT MANAGER" + ':'
            + "ID=" + "AGENT MANAGER";

        // A new MBean starts with no error condition.
        m_lastErrorDescription = "";
        m_lastErrorLevel = 0;
        
        // The try/finally makes sure the container default loader is restored even when reading
        // the release version or the component's init throws. A failed init makes the constructor
        // throw.
        try {
            if (m_isDifferentClassLoader) {
                Thread.currentThread().setContextClassLoader(m_componentClassLoader);
            }
    
            // The release version is read from the component's own configuration view, with change
            // interest off.
            m_releaseVersion = m_componentContext.getConfiguration(false).getIdentity().getReleaseVersion();
            m_component.init(m_componentContext);
            
        } finally {
            if (m_isDifferentClassLoader) {
                Thread.currentThread().setContextClassLoader(m_container.m_defaultClassLoader);
            }
        }
        
        // Every instance gets all default attributes. Only operations and notifications are
        // filtered by id below.
        m_attributes.addAll(DEFAULT_ATTRIBUTE_INFOS);

        // exclude certain standard operations on the Agent and Directory Service
        
        if (id.equals("AGENT")) {
            // The default operation list is copied to an array so each entry can be tested before
            // being added.
            MBeanOperationInfo[] operationInfos = 
                (MBeanOperationInfo[]) DEFAULT_OPERATION_INFOS.toArray(new MBeanOperationInfo[0]);
            for (int i = 0; i < operationInfos.length; i++) {
                // indexOf tests for a substring, not a list entry. Any operation whose name
                // appears inside "start,stop,reload" is left out for the AGENT.
                if ("start,stop,reload".indexOf(operationInfos[i].getName()) == -1) {
                    m_operations.add(operationInfos[i]);
                }
            }
        } else if (id.equals("DIRECTORY SERVICE")) {
            // The DIRECTORY SERVICE keeps every default operation whose name is not a substring of
            // "reload". With the single default operation this drops reload.
            MBeanOperationInfo[] operationInfos = 
                (MBeanOperationInfo[]) DEFAULT_OPERATION_INFOS.toArray(new MBeanOperationInfo[0]);
            for (int i = 0; i < operationInfos.length; i++) {
                if ("reload".indexOf(operationInfos[i].getName()) == -1) {
                    m_operations.add(operationInfos[i]);
                }
            }
        } else {
            // Any other component gets all default operations.
            m_operations.addAll(DEFAULT_OPERATION_INFOS);
        }
        
        // exclude one system state notification on the Agent
        
        if (id.equals("AGENT")) {
            MBeanNotificationInfo[] notificationInfos = 
                (MBeanNotificationInfo[]) DEFAULT_NOTIFICATION_INFOS.toArray(new MBeanNotificationInfo[0]);
            for (int i = 0; i < notificationInfos.length; i++) {
                // The AGENT does not advertise the state notification made from the first
                // category, first subcategory and state text 1.
                if (!MFNotification.getType(notificationInfos[i].getNotifTypes())
                    .equals(INotification.CATEGORY_TEXT[0] + '.'
                    + INotification.SUBCATEGORY_TEXT[0] + '.'
                    + IComponentState.STATE_TEXT[1])) {
                    m_notifications.add(notificationInfos[i]);
                }
            }
        } else {
            // Any other component gets every default notification.
            m_notifications.addAll(DEFAULT_NOTIFICATION_INFOS);
        }
    }
    
    /**
     * Implemented by subclasses. It is called in the constructor and again when logging expired
     * subscriptions.
     */
    abstract IComponentContext getContext();
    
    Context getInitialContext() {
        return m_container.getInitialContext();
    }

    /**
     * Copies the current keys of m_acceptChangesList into an array, in Hashtable enumeration
     * order, which is unspecified. After cleanup the context is null and this throws an Error.
     */
    String[] getAllAcceptedChanges() {
        if (m_componentContext != null ){
            String[] resultList = new String[m_acceptChangesList.size()];
            Enumeration allChanges = m_acceptChangesList.keys();
            for (int i=0; i < resultList.length; ++i){
                resultList[i] = (String)allChanges.nextElement();
            }
            return resultList;
        }
        throw new Error("No Context");
    }
    
    /**
     * Change type 1 carries a delta element and type 2 a deletion. The change registration records
     * it before the component handles the change, and adjustHandlers runs afterwards, so the
     * adjustment sees both the recorded change and any handler registrations the component changed
     * meanwhile.
     */
    void handleFileChange(IFSElementChange change) {
        if (change.getChangeType() == 1) {
            setDelta((IDeltaElement)change.getElement());
        } else if (change.getChangeType() == 2) {
            setDeletedElementName(change.getElement().getIdentity().getName());
        }
        m_component.handleFileChange(change);
        adjustHandlers();
    }
    
    /**
     * Follows the same order as handleFileChange, applied to logical element changes.
     */
    void handleElementChange(IElementChange change) {
        if (change.getChangeType() == 1) {
            setDelta((IDeltaElement)change.getElement());
        } else if (change.getChangeType() == 2) {
            setDeletedElementName(change.getElement().getIdentity().getName());
        }
        m_component.handleElementChange(change);
        adjustHandlers();
    }

    IComponent getManagedComponent() {
        return m_component;
    }

    /**
     * A new snapshot is built on each call from the component's current state and the last error
     * pair.
     */
    IComponentState getComponentState() {
        return new ComponentState(m_componentName, m_elementIdentity, m_component.getState(), 
            m_lastErrorDescription, m_lastErrorLevel);
    }
    
    /**
     * Once closing is set, renewals, timer tasks and non-notification invocations stop.
     */
    final void preCleanup(){
        m_isClosing = true;
    }
    
    /**
     * Marking the MBean as closing first stops renewals, timer tasks and most invokes before the
     * container reloads the component by name.
     */
    void reload() throws Exception {
        preCleanup();
        m_container.reloadComponent(m_componentName.getComponentName());
    }

    /**
     * Synchronized with registerErrorCondition, so the level and the description are always
     * cleared together.
     */
    synchronized void clearError() {
            m_lastErrorLevel = 0;
            m_lastErrorDescription = "";
    }

    void handleNotification(INotification notification) {
        // The source name is parsed from the notification's source identity. It is replaced below
        // when the notification was forwarded.
        CanonicalName notificationSource = new CanonicalName(
            notification.getSourceIdentity().getCanonicalName());
        String notificationType = notification.getType();

        // Hand off all notifications of the first category to the internal handler in the AGENT MANAGER.
        if (notificationType.startsWith(INotification.CATEGORY_TEXT[0])
            && m_componentName.getCanonicalName().endsWith("AGENT MANAGER")) {
            ((INotificationHandler)m_component).handleNotification(notification);
        }
        
        // A notification with no attribute map is matched on its original source.
        HashMap attributes = notification.getAttributes();
        if (attributes != null) {
            // A forwarded notification is matched against the forwarder's name rather than the
            // original source.
            String forwardedBy = (String)attributes.get("ForwardedBy");
            if (forwardedBy != null) {
                notificationSource = new CanonicalName(forwardedBy);
            }
        }
            
        // The handler map is looked up and shallow-cloned under the source lock. Handlers are then
        // called without holding the lock, and a concurrent add or remove cannot disturb the
        // iteration.
        HashMap handlers = null;
        synchronized (m_notificationSources) {
            handlers = getNotificationSourceHandlers(notificationSource);
            if (handlers != null) {
                handlers = (HashMap)handlers.clone();
            }
        }          
        if (handlers == null) {
            return;
        }
        
        // Each entry maps an INotificationHandler to the types it asked for. An exact equal match
        // is checked first, then a trailing-'*' pattern.
        Iterator iterator = handlers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();          
            String[] notificationTypes = (String[])entry.getValue();
            for (int i = 0; i < notificationTypes.length; i++) {
                if (notificationTypes[i].equals(notificationType)){
                    ((INotificationHandler)entry.getKey()).handleNotification(notification);                    
                    // Each handler gets a notification at most once, even if several of its types
                    // match.
                    break;
                } else if (notificationTypes[i].endsWith("*")) {
                    // Wildcard (suffix only) support
                    int index = notificationTypes[i].indexOf("*");
                    // A '.' just before the '*' is dropped. For "system.state.*" the '*' is at
                    // index 13, and both strings are compared on their first 12 characters,
                    // "system.state".
                    int end = (index > 0 && notificationTypes[i].charAt(index - 1) == '.') ? index - 1 : index;
                    // typeSubstring is the pattern's prefix up to end. Any notification type whose
                    // first end characters equal it matches, whatever follows.
                    String typeSubstring = notificationTypes[i].substring(0, end);
                    // This guard keeps the substring below in range. A notification type shorter
                    // than the prefix cannot match.
                    if (notificationType.length() >= index) {
                        String notificationTypeSubstring = notificationType.substring(0, end); 
                        if (typeSubstring.equals(notificationTypeSubstring)) {
                            ((INotificationHandler)entry.getKey()).handleNotification(notification);
                            break;
                        }
                    }                
                }
            }
        }
    }
    
    /**
     * Called with m_notificationSources already locked by the caller.
     */
    private HashMap getNotificationSourceHandlers(CanonicalName notificationSource) {
        String componentName = notificationSource.getComponentName();
        // If the component name equals the container name, the source is a container and is looked
        // up exactly. Otherwise the first registered source ending in ":ID=<component>" is used,
        // whatever its domain or container.
        if (componentName.compareTo(notificationSource.getContainerName())== 0) {
            // A container source is found only under its exact canonical name. A null result means
            // nobody subscribed to it.
            return (HashMap)m_notificationSources.get(notificationSource.getCanonicalName());
        } else {
            // Iteration order of the HashMap decides which entry wins when several registered
            // sources share the same trailing ":ID=<component>".
            Iterator notificationSources = m_notificationSources.entrySet().iterator();
            while (notificationSources.hasNext()) {
                Map.Entry entry = (Map.Entry)notificationSources.next();          
                if (((String)entry.getKey()).endsWith(":ID=" + componentName)){        
                    return (HashMap)entry.getValue();
                }
            }
            return null;
        }
    }

    /**
     * File-system naming notifications go straight to the component with no change-registration
     * bookkeeping.
     */
    void handleFSNamingNotification(INamingNotification notification) {
        m_component.handleFSNamingNotification(notification);
    }
    
    /**
     * Pending timer tasks are cancelled, and the trace mask is saved before the component
     * reference is dropped.
     */
    void cleanup() {
        
        // The renewal thread is interrupted first, so it stops sending subscriptions while the
        // component is being dropped.
        if (m_notificationSubscriptionRenewalThread != null) {
            m_notificationSubscriptionRenewalThread.interrupt();
        }
    
        // Keys are copied to an array first because cancelTask removes entries from
        // m_scheduledTasks during the loop.
        Object[] tasks = m_scheduledTasks.keySet().toArray();
        for (int i = 0; i < tasks.length; i++) {
            cancelTask((Runnable)tasks[i]);
        }
        // The trace mask must be read before m_component is set to null, because later
        // notification tracing falls back to this saved value.
        m_traceMaskOnCleanup = m_component.getTraceMask();
        m_component = null;
        m_componentContext = null;
        m_componentClassLoader = null;
        m_elementIdentity = null;
    }
    
    /**
     * Delegates to the container. The final argument is always false from this path.
     */
    void loadComponent(String id, String configID, boolean start, int traceMask) throws Exception {
        m_container.loadComponent(id, configID, start, traceMask, false);
    }
    
    void unloadComponent(String id) throws Exception {
        m_container.unloadComponent(id);
    }
    
    String getConfigID(){
        return m_configID;
    }
    
    /**
     * The element counts as accepted when either its own name or its directory name is a
     * registered key. After cleanup the null context makes this throw an Error.
     */
    Boolean acceptChanges(String elementName, String dirName) {
        if (m_componentContext != null ) {
            return new Boolean(acceptChanges(elementName) || acceptChanges(dirName));
        }
        throw new Error("No Context");
    }
    
    boolean isLogicalRequest(String elementName) {
        Object hashEntry = m_acceptChangesList.get(elementName);
        // A file registration also counts as a logical one.
        return (hashEntry != null && (hashEntry.equals(LOGICAL_NOTIFY) || hashEntry.equals(FILE_NOTIFY)));
    }  

    /**
     * Only a FILE_NOTIFY marker answers true here, while isLogicalRequest also accepts
     * LOGICAL_NOTIFY.
     */
    boolean isFileRequest(String elementName) {
        Object hashEntry = m_acceptChangesList.get(elementName);
        return (hashEntry != null && hashEntry.equals(FILE_NOTIFY));
    }  
    
    /**
     * Reads through the container's usual source, since alwaysFromDS is false.
     */
    IElement getConfiguration(String configID, boolean acceptChanges) {
        return getConfiguration(configID, acceptChanges, false);
    }
    
    IElement getConfiguration(String configID, boolean acceptChanges, boolean alwaysFromDS) {
        // A null configID means this component's own configuration.
        if (configID == null) {
            configID = m_configID;
        }
        // Registration happens before the read, so a change arriving right after the read is
        // already accepted.
        if (acceptChanges) {
            // An existing entry is left in place, so a LOGICAL_NOTIFY or FILE_NOTIFY marker for
            // the same name is never overwritten by a plain config registration.
            if (m_acceptChangesList.get(configID) == null) {
                m_acceptChangesList.put(configID, configID);
            }
        } 
        if (!acceptChanges) {
            Object acceptType = m_acceptChangesList.get(configID);
            // Only a plain registration is dropped, meaning one whose value is the ID itself. File
            // and logical registrations for the same name survive.
            if (acceptType != null && acceptType.equals(configID)) {
                m_acceptChangesList.remove(configID);
            }
        }
        // The container decides the source of the element. With alwaysFromDS true the caller asks
        // it to bypass any other source.
        return m_container.getConfiguration(configID, alwaysFromDS);
    }

    /**
     * Reads through the container's usual source, since alwaysFromDS is false.
     */
    IElement getFSConfiguration(String path, boolean notify) {
        return getFSConfiguration(path, notify, false);
    }
    
    IElement getFSConfiguration(String path, boolean notify, boolean alwaysFromDS) {
    
        // A null element, for example an unknown path, changes no registration.
        IElement fsElement = m_container.getFSConfiguration(path, alwaysFromDS);
        
        // notify stores LOGICAL_NOTIFY under the element's identity name, replacing any plain or
        // FILE_NOTIFY marker for that name.
        if (fsElement != null && notify) {
            m_acceptChangesList.put(fsElement.getIdentity().getName(), LOGICAL_NOTIFY);
        }
        // Without notify, any marker for the name is removed, whether plain, LOGICAL_NOTIFY or
        // FILE_NOTIFY.
        if (!notify && fsElement != null) {
            String storageName = fsElement.getIdentity().getName();
            m_acceptChangesList.remove(storageName);
        }
        return fsElement;
    }

    /**
     * The path may carry the file-system URL scheme prefix and may begin with the domain. Both are
     * stripped before the container lookup, and the element found is registered under its identity
     * name with FILE_NOTIFY.
     */
    IElement registerFileChangeInterest(String path) {
    
        // Cutting the last character leaves the scheme prefix with one fewer slash, so the path
        // kept after stripping it still begins with a separator.
        String sonicFSPrefix = "sonicfs:///".substring(0,"sonicfs:///".length() - 1);
        String configName = path;
        if (configName.startsWith(sonicFSPrefix)) {
            configName = configName.substring(sonicFSPrefix.length());
        }

        // A name without a leading separator must start with this component's domain. That domain
        // is checked and then stripped. A name with no separator at all makes indexOf return -1,
        // and the substring call throws.
        if (!configName.startsWith(DSComponent.MF_DIR_SEPARATOR_STRING)) {
            // make sure the passed in name includes the domain
            String domainName = configName.substring(0, configName.indexOf(DSComponent.MF_DIR_SEPARATOR_STRING));
            if (!domainName.equals(m_componentName.getDomainName())) {
                throw new MFRuntimeException("Domain name in register file interest is not known: " + domainName);
            }
            configName = configName.substring(configName.indexOf(DSComponent.MF_DIR_SEPARATOR_STRING));
        }

        // When the container finds no element, nothing is registered and null is returned.
        IElement fileEnvelope = m_container.getFSConfiguration(configName);
        if (fileEnvelope != null) {
            m_acceptChangesList.put(fileEnvelope.getIdentity().getName(), FILE_NOTIFY );
        }
        return fileEnvelope;
    }
    
    /**
     * Normalises the path exactly like registerFileChangeInterest, then removes whatever marker
     * the element's name has.
     */
    void unregisterFileChangeInterest(String path) {
    
        String sonicFSPrefix = "sonicfs:///".substring(0,"sonicfs:///".length() - 1);
        String configName = path;
        if (configName.startsWith(sonicFSPrefix)) {
            configName = configName.substring(sonicFSPrefix.length());
        }

        if (!configName.startsWith(DSComponent.MF_DIR_SEPARATOR_STRING)) {
            // make sure the passed in name includes the domain
            String domainName = configName.substring(0, configName.indexOf(DSComponent.MF_DIR_SEPARATOR_STRING));
            if (!domainName.equals(m_componentName.getDomainName())) {
                throw new MFRuntimeException("Domain name in register file interest is not known: " + domainName);
            }
            configName = configName.substring(configName.indexOf(DSComponent.MF_DIR_SEPARATOR_STRING));
        }

        // When the container finds no element, nothing is removed.
        IElement fileEnvelope = m_container.getFSConfiguration(configName);
        if (fileEnvelope != null) {
            m_acceptChangesList.remove(fileEnvelope.getIdentity().getName());
        }
    }
    
    /**
     * A plain delegation to the container, which throws MFException on failure.
     */
    File getLocalFile(String path) throws MFException {
        return m_container.getLocalFile(path);
    }
    
    /**
     * The container builds the directory from this component's configuration ID and the given
     * base.
     */
    String getPrivateSubDir(String baseDir) {
        return m_container.getPrivateSubDir(m_configID, baseDir);
    }
    
    // accept an array of IDs and return an array of Configuration Elements, remember if we need to accept IDs

    IElement[] getConfigurations(String[] configIDs, boolean[] acceptChanges) {
        // Both arrays are required, and acceptChanges[i] applies to configIDs[i].
        if( configIDs == null || acceptChanges == null ) {
            throw new IllegalArgumentException("The parameters must not be 'null'.'");
        }
        
        if (configIDs.length != acceptChanges.length ) {
            throw new IllegalArgumentException("'acceptChanges' must have "
                + "the same number of array elements as 'configIDs'.");
        }
            
        // Only flagged IDs are registered, and an existing marker for an ID is left unchanged.
        // Unflagged IDs keep any registration they already had.
        for (int i = 0; i < configIDs.length; i++) {
            if (acceptChanges[i] ) {
                if (m_acceptChangesList.get(configIDs[i]) == null) {
                    m_acceptChangesList.put(configIDs[i], configIDs[i] );
                }
            }
        }
        // The container reads all IDs. Registration happened first, whatever the read returns.
        return m_container.getConfigurations( configIDs );
    }

    // remember if we need to accept IDs

    IElement[] getConfigurations(String dirName, boolean acceptChanges) {
        // Unlike the per-ID form, the directory name is stored unconditionally and replaces any
        // existing marker for it.
        if (acceptChanges) {
            m_acceptChangesList.put(dirName, dirName );
        }
        // The flag is passed on as a Boolean, and the container returns the elements of that
        // directory.
        return m_container.getConfigurations(dirName, new Boolean(acceptChanges));
    }
    
    // true if changes to the entity were asked for

    private boolean acceptChanges(String entityName) {
        // Membership only: any marker type counts.
        return m_acceptChangesList.containsKey(entityName);
    }

    // accept if no error condition, or accept if replacing less severe error condition
    
    synchronized boolean registerErrorCondition(String errorMessage, int errorLevel) {
        // Only levels 0 to 2 are accepted.
        if (errorLevel < 0 || errorLevel > 2) {
            throw new IllegalArgumentException("Illegal error level: " + errorLevel);
        }
        // The description is replaced when no error is held or when the new level is not above the
        // current one. With level 2 held, a new level 1 or 2 replaces it. With level 1 held, a new
        // level 2 is rejected and false is returned. Level 0 clears through this path only when
        // none is held.
        if (m_lastErrorLevel == 0 || errorLevel <= m_lastErrorLevel) {
            // A null message is stored as an empty string, so the description is never null.
            m_lastErrorLevel = errorLevel;
            m_lastErrorDescription = (errorMessage == null) ? "" : errorMessage;
            return true;
        }
        return false;
    }

    /**
     * A subclass may throw UnsupportedOperationException when it does not support shared paths or
     * shared class names.
     */
    abstract void addSharedPath(URL sharedPath) throws UnsupportedOperationException;
    abstract void addSharedClassname(String sharedClassname) throws UnsupportedOperationException;
    
    // operations not described in the MBean info that may still be invoked
    boolean isOperationExported(String operationName, String[] signature) {

        // Operations not in the MBean info are still allowed here: the framework's own
        // notification, subscription and bulk attribute calls, logging and audit on the AGENT
        // MANAGER, and anything declared on DynamicMBean.
        if (getOperationInfo(operationName, signature) == null) {
            // Each exception checks the operation name and the exact parameter class names, except
            // logMessage and recordAuditEvent, which check only the name and the hosting
            // component.
            if (operationName.equals("handleNotification") && signature.length == 1 
                && signature[0].equals(HANDLE_NOTIFICATION_SIGNATURE[0])) {
                return true;
            } else if (operationName.equals("logMessage") 
                && m_componentName.getComponentName().equals("AGENT MANAGER")) {
                return true;
            } else if (operationName.equals("recordAuditEvent") 
                && m_componentName.getComponentName().equals("AGENT MANAGER")) {
                return true;
            } else if (operationName.equals("handleNotificationSubscription") 
                && signature.length == 3 
                && signature[0].equals(HANDLE_NOTIFICATION_SUBSCRIPTION_SIGNATURE[0])
                && signature[1].equals(HANDLE_NOTIFICATION_SUBSCRIPTION_SIGNATURE[1])
                && signature[2].equals(HANDLE_NOTIFICATION_SUBSCRIPTION_SIGNATURE[2])) {
                return true;
            } else if (operationName.equals("setAttributes") 
                && signature.length == 2 
                && signature[0].equals(SET_ATTRIBUTES_SIGNATURE[0])
                && signature[1].equals(SET_ATTRIBUTES_SIGNATURE[1])) {
                return true;
            } else if (operationName.equals("getAttributeValues") 
                && signature.length == 1 
                && signature[0].equals(GET_ATTRIBUTE_VALUES_SIGNATURE[0])) {
                return true;
            }
            // Class.forName cannot load primitive names such as "int", so a signature containing
            // one ends in ClassNotFoundException and false.
            try {
                Class[] classes = new Class[signature.length];
                for (int i = 0; i < signature.length; i++) {
                    classes[i] = Class.forName(signature[i]);
                }
                // The DynamicMBean interface itself is probed, so getAttribute, invoke and similar
                // calls always count as exported when their signature classes load.
                DynamicMBean.class.getDeclaredMethod(operationName, classes);
                return true;
            } catch (ClassNotFoundException cnfe) {
                // ignore, must not support operation
            } catch (NoSuchMethodException nsme) {
                // ignore, must not support operation
            }
            return false;
        }
        return true;
    }
        
    /**
     * The name built in the constructor. It is also the source name given to every notification
     * this MBean creates.
     */
    ObjectName getObjectName() {
        return m_objectName;
    }

    /**
     * The info lookup and the readable check run before any value is fetched, so an undeclared
     * name never reaches the component.
     */
    public Object getAttribute(String name) throws AttributeNotFoundException, MBeanException, ReflectionException {
        MBeanAttributeInfo info = getAttributeInfo(name);
        if (info == null) {
            throw new AttributeNotFoundException(name + " is not a valid attribute.");
        }
        if (!info.isReadable()) {
            throw new AttributeNotFoundException(name + " is not a readable attribute.");
        }
        // ConfigID, Classname, ReleaseVersion, LastError, LastErrorLevel, LastErrorLevelString and
        // Classpath are answered here. The other default attributes (State, StateString, Uptime,
        // TraceMask and TraceMaskValues) fall through to the component.
        if (name.equals("ConfigID")) {
            return m_configID;
        }
        if (name.equals("Classname")) {
            return m_componentClass.getName();
        }
        if (name.equals("ReleaseVersion")) {
            return m_releaseVersion;
        }
        if (name.equals("LastError")) {
            return m_lastErrorDescription;
        }
        if (name.equals("LastErrorLevel")) {
            return new Integer(m_lastErrorLevel);
        }
        if (name.equals("LastErrorLevelString")) {
            // The level is always 0 to 2 because registerErrorCondition rejects other values, so
            // the index stays within three entries.
            return Level.LEVEL_TEXT[m_lastErrorLevel];
        }
        if (name.equals("Classpath")) {
            // A classpath set in m_classpath takes precedence. Otherwise it is built from the
            // component class loader's URLs, which requires that loader to be a URLClassLoader.
            return (m_classpath == null) ? getClasspath() : m_classpath;
        }
        // A DynamicMBean component receives the name as given. Its own exceptions are wrapped
        // below like any other failure.
        try {
            if (m_component instanceof DynamicMBean) {
                return ((DynamicMBean)m_component).getAttribute(name);
            }
            // A non-dynamic component exposes attribute X through a public no-argument getX
            // method.
            Method method = m_componentClass.getMethod("get" + name, IEmptyArray.EMPTY_CLASS_ARRAY);
            // An exception thrown by the getter arrives as InvocationTargetException and is
            // wrapped in MBeanException.
            return method.invoke(m_component, IEmptyArray.EMPTY_OBJECT_ARRAY);
        } catch (Exception e) {
            // Only a missing getter becomes ReflectionException. Every other failure becomes
            // MBeanException.
            if (e instanceof NoSuchMethodException) {
                throw new ReflectionException(e);
            }
            throw new MBeanException(e);
        }
    }
    
    /**
     * Names that cannot be read are left out, so the returned list can be shorter than names and
     * carries no error detail.
     */
    public AttributeList getAttributes(String[] names) {
        AttributeList attributeList = new AttributeList();
        for (int i = 0; i < names.length; i++) {
            try {
                attributeList.add(new Attribute(names[i], getAttribute(names[i])));
            } catch (Throwable t) {
                // ignore unreadable attributes
            }
        }
        return attributeList;
    }
    
    /**
     * A DynamicMBean component receives the attribute unchecked. The writable and type checks
     * below apply only to reflective components.
     */
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, 
        InvalidAttributeValueException, MBeanException, ReflectionException {
    try {
        if (m_component instanceof DynamicMBean) {
            ((DynamicMBean)m_component).setAttribute(attribute);
            return;
            }
            // validateAttribute and getAttributeValue both throw checked exceptions, which the
            // catch below turns into MBeanException.
            String name = attribute.getName();
            MBeanAttributeInfo info = validateAttribute(name);

            // The value is checked against the declared type before the setter is looked up.
            Object value = getAttributeValue(attribute, info);
            setAttribute(name, value);
        } catch (Exception e) {
            if (e instanceof NoSuchMethodException) {
                throw new ReflectionException(e);
            }
            throw new MBeanException(e);
        }
    }
    
    /**
     * A name is settable only when the cached info lists it as writable, such as TraceMask among
     * the defaults.
     */
    MBeanAttributeInfo validateAttribute(String name) throws AttributeNotFoundException {
        MBeanAttributeInfo info = getAttributeInfo(name);
        if (info == null) {
            throw new AttributeNotFoundException(name + " is not a valid attribute.");
        }
        if (!info.isWritable()) {
            throw new AttributeNotFoundException(name + " is not a writeable attribute.");
        }
        return info;
    }

    Object getAttributeValue(Attribute attribute, MBeanAttributeInfo info) throws InvalidAttributeValueException {
        Object value = attribute.getValue();
        // The value's runtime class name must equal the declared type exactly. Subclasses are
        // rejected and null passes.
        if (!(value == null) && !value.getClass().getName().equals(info.getType())) {
            throw new InvalidAttributeValueException();
        }
        return value;
    }
    
    /**
     * Returns the names of the attributes that were set, in input order. Mismatched lengths throw,
     * and empty input returns the shared empty array without touching the component.
     */
    public String[] setAttributes(String[] names, Object[] values) {
        if (names.length != values.length) {
            throw new RuntimeException("The number of attribute names does not match the number of values.");
        }
        if (values.length == 0) {
            return IEmptyArray.EMPTY_STRING_ARRAY;
        }
        AttributeList attributes = new AttributeList();
        for (int i = 0; i < names.length; i++) {
            attributes.add(new Attribute(names[i], values[i]));
        }
        AttributeList updatedAttributes = setAttributes(attributes);
        // Names come from the attributes that succeeded, so a failed attribute simply does not
        // appear.
        String[] returnValue = new String[updatedAttributes.size()];
        for (int i = 0; i < updatedAttributes.size(); i++) {
            returnValue[i] = ((Attribute)updatedAttributes.get(i)).getName();
        }
        return returnValue;
    }
    
    /**
     * Each attribute is set independently. A failure for one does not stop the others and is not
     * reported, apart from being absent from the result.
     */
    public AttributeList setAttributes(AttributeList attributes) {
        AttributeList updatedAttributes = new AttributeList();
        int length = attributes.size();
        for (int i = 0; i < length; i++) {
            Attribute attribute = (Attribute)attributes.get(i);
            try {
                setAttribute(attribute);
                updatedAttributes.add(attribute);
            } catch (Exception e) {
                // ignore unwriteable attributes
            }
        }
        return updatedAttributes;
    }
    
    /**
     * Only operations in the cached info pass this check, matched by name and parameter count.
     * Names accepted by isOperationExported but missing from the info are rejected here.
     */
    public Object invoke(String operationName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        MBeanOperationInfo info = getOperationInfo(operationName, signature);
        if (info == null) {
            throw new ReflectionException(new NoSuchMethodException(), "Unknown operation: " + operationName);
        }
        
    // The mapper is given every failure. Checked JMX exceptions and runtime exceptions it produces
    // are rethrown. A failure that comes out any other way is logged at level 2 and reported as a
    // RuntimeErrorException.
    try {
      return internalInvoke(operationName, params, signature);
    } catch ( Throwable e ) {
      try {
        ExceptionMapper.throwMappedException( e, false, false );
      } catch ( MBeanException mBeanException ) {
        throw mBeanException;
      }
      catch ( ReflectionException reflectionException ) {
        throw reflectionException;
      }
      catch ( Exception exception ) {
        // rethrow mapped runtime exceptions unchanged
        if ( exception instanceof RuntimeException ) throw (RuntimeException)exception;
      }
      logMessage( "Please report to Sonic the following trace...", e, 2);
      throw new RuntimeErrorException( new Error( "Runtime error: check agent for details" ) );
    }    
    }
    
    public MBeanInfo getMBeanInfo() {
        // The info is built once and cached. m_attributes, m_operations and m_notifications are
        // only extended on this first call, so later calls never add the component's entries
        // twice.
        if (m_mbeanInfo == null) {
            if (m_component instanceof DynamicMBean){
                // For a DynamicMBean component, m_mbeanInfo briefly holds the component's own
                // info. It is replaced below by the combined info before this method returns.
                m_mbeanInfo = ((DynamicMBean)m_component).getMBeanInfo();
                MBeanAttributeInfo[] attributes = m_mbeanInfo.getAttributes();
                if (attributes != null) {
                    for (int i = 0; i < attributes.length; i++) {
                        m_attributes.add(attributes[i]);
                    }
                }
                MBeanOperationInfo[] operations = m_mbeanInfo.getOperations();
                if (operations != null) {
                    for (int i = 0; i < operations.length; i++) {
                        m_operations.add(operations[i]);
                    }
                }
                MBeanNotificationInfo[] notifications = m_mbeanInfo.getNotifications();
                if (notifications != null) {
                    for (int i = 0; i < notifications.length; i++) {
                        m_notifications.add(notifications[i]);
                    }
                }
            } else {
                // A component that is not a DynamicMBean supplies its features through three
                // accessor methods. A null array adds nothing.
                MBeanAttributeInfo[] attributes = m_component.getAttributeInfos();
                if (attributes != null) {
                    for (int i = 0; i < attributes.length; i++) {
                        m_attributes.add(attributes[i]);
                    }
                }
                MBeanOperationInfo[] operations = m_component.getOperationInfos();
                if (operations != null) {
                    for (int i = 0; i < operations.length; i++) {
                        m_operations.add(operations[i]);
                    }
                }
                MBeanNotificationInfo[] notifications = m_component.getNotificationInfos();
                if (notifications != null) {
                    for (int i = 0; i < notifications.length; i++) {
                        m_notifications.add(notifications[i]);
                    }
                }
            }
            // getClass gives the concrete subclass, so the info names the actual MBean class.
            Class mBeanClass = getClass();
            MBeanConstructorInfo[] constructors = new MBeanConstructorInfo[1];
            // This takes the first public constructor of the concrete MBean class. The class must
            // have one, or the array index fails.
            constructors[0] = new MBeanConstructorInfo("Framework constructor", mBeanClass.getConstructors()[0]);
            // The combined info holds the defaults first, then the component's entries, with the
            // single framework constructor.
            m_mbeanInfo = new MBeanInfo(
                mBeanClass.getName(), 
                "Sonic MBean",
                (MBeanAttributeInfo[])m_attributes.toArray(IEmptyArray.EMPTY_ATTRIBUTE_INFO_ARRAY),
                constructors,
                (MBeanOperationInfo[])m_operations.toArray(IEmptyArray.EMPTY_OPERATION_INFO_ARRAY),
                (MBeanNotificationInfo[])m_notifications.toArray(IEmptyArray.EMPTY_NOTIFICATION_INFO_ARRAY)
            );
        }
        return m_mbeanInfo;
    }
    
    /**
     * A null filter or handback is allowed, since HashMap accepts null keys. Adding the same
     * triple twice has no extra effect, because filters are compared with equals.
     */
    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, 
        Object handback) {
        synchronized (m_notificationListeners){
            HashMap handbacks = (HashMap)m_notificationListeners.get(listener);
            if (handbacks == null) {
                handbacks = new HashMap();
                m_notificationListeners.put(listener, handbacks);
            }
            ArrayList filters = (ArrayList)handbacks.get(handback);
            if (filters == null) {
                filters = new ArrayList();
                handbacks.put(handback, filters);
            }
            if (!filters.contains(filter)) {
                filters.add(filter);
            }
        }
    }
    
    /**
     * Removes one filter for one listener and handback pair. Emptied inner maps are pruned, so a
     * listener with no filters left disappears entirely.
     */
    public void removeNotificationListener(NotificationListener listener, 
        NotificationFilter filter, Object handback) throws ListenerNotFoundException {
        synchronized (m_notificationListeners) {
            HashMap handbacks = (HashMap)m_notificationListeners.get(listener);
            if (handbacks == null) {
                throw new ListenerNotFoundException("Unknown listener");
            }
            ArrayList filters = (ArrayList)handbacks.get(handback);
            if (filters == null) {
                throw new ListenerNotFoundException("Unknown handback");
            }            
            // An unknown filter leaves the registration unchanged and throws.
            if (!filters.remove(filter)) {
                throw new ListenerNotFoundException("Unknown filter");
            }            
            if (filters.size() == 0) {
                handbacks.remove(handback);
                if (handbacks.size() == 0) {
                    m_notificationListeners.remove(listener);
                }
            }
        }
    }
    
    /**
     * Removes every handback and filter registered for the listener at once.
     */
    public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
        synchronized (m_notificationListeners) {
            if (m_notificationListeners.remove(listener) == null) {
                throw new ListenerNotFoundException("Unknown listener");
            }
        }
    }
    
    /**
     * Reads the cached info, so getMBeanInfo must have run first.
     */
    public MBeanNotificationInfo[] getNotificationInfo() {
        return m_mbeanInfo.getNotifications();
    }    
    
    /**
     * Joins the loader's URLs with ';' in loader order. Two URLs a and b give "a;b".
     */
    private String getClasspath() {
        StringBuffer sb = new StringBuffer();
        // This cast needs the component's loader to be a URLClassLoader, and it runs only when no
        // explicit classpath is set.
        URL[] urls = ((URLClassLoader)m_componentClassLoader).getURLs();
        for (int i = 0; i < urls.length; i++) {
            if (i > 0) {
                sb.append(";");
            }
            sb.append(urls[i].toExternalForm());
        }
        return sb.toString();
    }    
    
    MBeanAttributeInfo getAttributeInfo(String name){
        // The cached MBean info is required here, so getMBeanInfo must have run before any
        // attribute or operation lookup.
        MBeanAttributeInfo[] attributes = m_mbeanInfo.getAttributes();
        for (int i = 0; i < attributes.length; i++) {
            if (attributes[i].getName().equals(name)) {
                return attributes[i];
            }
        }
        return null;
    }
    
    private MBeanOperationInfo getOperationInfo(String operationName, String[] signature) {
        MBeanOperationInfo[] operations = m_mbeanInfo.getOperations();
        for (int i = 0; i < operations.length; i++) {
            if (operations[i].getName().equals(operationName)) {
                MBeanParameterInfo[] params = operations[i].getSignature();
                // Only the name and the parameter count are matched. With overloads of equal
                // length, the first one listed wins.
                if (params.length == signature.length) {
                    for (int j = 0; j < params.length; j++){
                        if (!params[j].getType().equals(signature[j])) {
                            // parameter types are not enforced
                        }
                    }
                    return operations[i];
                }
            }
        }
        return null;
    }
    
    /**
     * values[i] lines up with names[i]. A failed read leaves null, which looks the same as an
     * attribute whose value is null.
     */
    public Object[] getAttributeValues(String[] names) {
        Object[] values = new Object[names.length];
        for (int i = 0; i < names.length; i++) {
            try {
                values[i] = getAttribute(names[i]);
            } catch (Exception e) {
                // leave null for unreadable attributes
            }
        }
        return values;
    }
    
    /**
     * Used only for components that are not DynamicMBeans, after validation. TraceMask bits 1 and
     * 2 decide whether the change is logged.
     */
    private void setAttribute(String name, Object value) throws Exception {
        int traceMask = m_component.getTraceMask();
        Object originalValue = null;
        // Trace bits used here: 1 adds detail, 2 logs attribute sets, 4 logs invoked operations, 8
        // logs notifications. The old value is read only when bit 1 or 2 is set.
        if ((traceMask & 3) > 0) {
            // The old value is read through the public getAttribute. If that read throws, the
            // exception propagates and the setter is never called.
            originalValue = getAttribute(name);
        }
        // The setter is looked up by the value's exact runtime class, so a primitive-typed setX is
        // not found for a wrapper value.
        Method method = m_componentClass.getMethod("set" + name, (value == null)
            ? Class.forName(getAttributeInfo(name).getType(), false, m_componentClassLoader) : value.getClass());
        try {
            // Components with their own loader run with it as the context loader. The value is
            // carried across loaders before the call, and the default loader is restored
            // afterwards even on failure.
            if (m_isDifferentClassLoader) {
                Thread.currentThread().setContextClassLoader(m_componentClassLoader);
                value = ContainerUtil.transferObject(value, m_componentClassLoader);
            }
            // Any exception from the setter is wrapped in InvocationTargetException and passes to
            // setAttribute(Attribute), which turns it into MBeanException.
            method.invoke(m_component, value);
        } finally {
            if (m_isDifferentClassLoader) {
                Thread.currentThread().setContextClassLoader(m_container.m_defaultClassLoader);
            }
        }
        if ((traceMask & 2) > 0){
            StringBuffer msg = new StringBuffer("Set attribute [" +  name + "]");
            if ((traceMask & 1) > 0){
                msg.append(", values...");
                msg.append(IContainer.NEWLINE).append("\tOriginal value = ").append(originalValue);
                msg.append(IContainer.NEWLINE).append("\tNew value      = ").append(value);
            }
            // Severity 7 is the level used for all trace output in this class.
            logMessage(msg.toString(), 7);
        }
    }
    
    /**
     * Chooses the target and Method for an operation, then runs it through the second
     * internalInvoke. Failures are sorted into rethrown, wrapped or fatal cases.
     */
    Object internalInvoke(String operationName, Object[] params, String[] signature) throws Exception {
        Object returnValue = null;
        try {
            Method method = null;
            Object target = null;
            // Framework operations are dispatched to this MBean through the Method objects cached
            // in the static block. All other calls go to the component.
            if (operationName.equals("reload") && signature.length == 0) {
                target = this;
                method = RELOAD_METHOD;
            } else if (operationName.equals("handleNotificationSubscription") 
                && signature.length == 3
                && signature[0].equals(HANDLE_NOTIFICATION_SUBSCRIPTION_SIGNATURE[0])
                && signature[1].equals(HANDLE_NOTIFICATION_SUBSCRIPTION_SIGNATURE[1])
                && signature[2].equals(HANDLE_NOTIFICATION_SUBSCRIPTION_SIGNATURE[2])) {
                target = this;
                method = HANDLE_NOTIFICATION_SUBSCRIPTION_METHOD;
            } else if (operationName.equals("setAttributes") && signature.length == 2
                && signature[0].equals(SET_ATTRIBUTES_SIGNATURE[0]) 
                && signature[1].equals(SET_ATTRIBUTES_SIGNATURE[1])){         
                    target = this;
                method = SET_ATTRIBUTES_METHOD;
            } else if (operationName.equals("getAttributeValues") && signature.length == 1
                && signature[0].equals(GET_ATTRIBUTE_VALUES_SIGNATURE[0])) {   
                target = this;
                method = GET_ATTRIBUTE_VALUES_METHOD;
            } else if (operationName.equals("getMBeanInfo") && signature.length == 0) {
                target = this;
                method = GET_MBEAN_INFO_METHOD;
            } else if (operationName.equals("start") && m_container.isFTContainer()
                && !m_container.isFailingOver() && !m_container.getContainerFT().isActive()) {
                    // On a fault-tolerant container, start is refused unless the container is
                    // active or failing over. The message includes the text of the current
                    // fault-tolerant state.
                    throw new IllegalStateException("Cannot start component when the container is "      
                        + IFaultTolerantState.STATE_TEXT[m_container.getContainerFT().getState()]);
            }
            // No framework operation matched, so the call goes to the component.
            if (target == null) {
                target = m_component;
                // A non-dynamic component's method is resolved using parameter classes loaded
                // through its own class loader.
                if (!(target instanceof DynamicMBean)) {
                    Class[] parameterTypes = new Class[signature.length];
                    for (int i = 0; i < signature.length; i++) {
                        parameterTypes[i] = Class.forName(signature[i], false, m_componentClassLoader); // array types too
                    }
                    method = m_componentClass.getMethod(operationName, parameterTypes);
                }
            }
            // method stays null only for a DynamicMBean component, which is invoked with the
            // signature array instead.
            if (method == null) {
                returnValue = internalInvoke(target, operationName, signature, params);
            } else {
                returnValue = internalInvoke(target, operationName, method, params);
            }
        } catch (FatalException e) {
            // Fatal and session failures are logged, shut the agent down with code 4 and are still
            // rethrown to the caller.
            logMessage("Failed operation [" +  operationName + "], trace follows...", e, 1);
            m_container.m_agent.shutdown(4);
            throw e;
        } catch (SessionException e) {
            logMessage("Failed operation [" +  operationName + "], trace follows...", e, 1);
            m_container.m_agent.shutdown(4);
            throw e;
        } catch (MFException e) {
            // Framework exceptions keep their type unless the MBean is closing.
            throwWrappedExceptionOnUnload(e);
        } catch (MFRuntimeException e) {
            throwWrappedExceptionOnUnload(e);
        } catch (RuntimeException e) {
            // rethrow java runtime exceptions, wrap others as MFRuntimeExceptions
            if (e.getClass().getName().startsWith("java.")) { 
                // throwWrappedExceptionOnUnload always throws, so for java.* classes the wrapping
                // lines below are never reached.
                throwWrappedExceptionOnUnload(e);
            }
                // Exceptions from outside java.* are wrapped so that callers do not need the
                // component's exception classes.
                MFRuntimeException mfe = new MFRuntimeException();
                    mfe.setLinkedException(e);
                throwWrappedExceptionOnUnload(mfe);
        } catch (Exception e) {
            // rethrow java checked exceptions, wrap others as MFExceptions
            if (e.getClass().getName().startsWith("java.")) { 
                throwWrappedExceptionOnUnload(e);
            }
                MFException mfe = new MFException();
                    mfe.setLinkedException(e);
                throwWrappedExceptionOnUnload(mfe);
         } catch (OutOfMemoryError e) {
            // OutOfMemoryError is a subclass of Error, so it has to be caught before the general
            // Error clause.
            logMessage("Failed operation [" +  operationName + "] due to insufficient memory...", e, 1);
            
            throw e;
        } catch (Error e) {
            logMessage("Failed operation [" +  operationName + "], trace follows...", e, 1);
            throw e;
        } 
        // Reached only on success, because every catch clause throws.
        return returnValue;
    }
    
    void throwWrappedExceptionOnUnload(Exception e) throws Exception {
        // While unloading or reloading, every failure is rethrown as one MFRuntimeException that
        // links the cause.
        if(m_isClosing){
                MFRuntimeException mfe=new MFRuntimeException(
                        "Request failure occured while unloading/reloading");
                mfe.setLinkedException(e);
                throw mfe;
            }
        throw e;
    }
    
    Object internalInvoke(Object target, String operationName, Object object, Object[] params) throws Exception {
        // The trace mask is read before the call, so a change to it made by the operation itself
        // affects only later calls.
        int traceMask = m_component.getTraceMask();
        Object returnValue = null;
        ClassLoader contextClassLoader = null;
        try {
            if (m_isDifferentClassLoader) {
                // The caller's context loader is saved and restored in the finally block. The
                // default loader is used only if none was saved.
                contextClassLoader = Thread.currentThread().getContextClassLoader();
                Thread.currentThread().setContextClassLoader(m_componentClassLoader);
                // Parameters go in and the return value comes out through transferObject, so each
                // side sees classes from its own loader.
                params = (Object[])ContainerUtil.transferObject(params, m_componentClassLoader);
            }
            // The object argument is either a signature array, for dynamic components, or a
            // Method.
            if ((target instanceof DynamicMBean) && (object instanceof String[])) {
                returnValue = ((DynamicMBean)target).invoke(operationName, params, (String[])object);
            } else {
                returnValue = ((Method)object).invoke(target, params);
            }
            // The result is transferred into the container default loader before the caller sees
            // it.
            if (m_isDifferentClassLoader) {
                returnValue = ContainerUtil.transferObject(returnValue, m_container.m_defaultClassLoader);
            }
        } catch (InvocationTargetException e) { 
            // Only Method.invoke wraps failures in InvocationTargetException. A DynamicMBean's
            // exceptions pass through unchanged.
            Throwable throwable = e.getTargetException();
            if (throwable instanceof Exception) {
                throw (Exception)throwable;
            } else if (throwable instanceof Error) {
                throw (Error)throwable;
            } else {
                // A Throwable that is neither an Exception nor an Error is logged with its trace
                // and replaced by an MFRuntimeException naming the component.
                String msg = "Operation [" + operationName + "] failure on: " + m_componentName.getCanonicalName();
                logMessage(msg + ",trace follows...", throwable, 2);
                throw new MFRuntimeException(msg);
            }
        }
        finally {
            if (m_isDifferentClassLoader) {
                Thread.currentThread().setContextClassLoader((contextClassLoader == null) 
                    ? m_container.m_defaultClassLoader : contextClassLoader);
            }
        }
        // Trace bit 4 logs each invoked operation at severity 7.
        if ((traceMask & 4) > 0) {
            StringBuffer msg = new StringBuffer("Operation invoked [" + operationName + "]");
            // The detail block needs trace bit 1 and something to show: parameters, a result, or a
            // non-void method.
            if ((traceMask & 1) > 0
                && (params.length > 0 || returnValue != null 
                || object instanceof Method && !((Method)object).getReturnType().equals(void.class))) {
                msg.append(", details...");
                if (params.length > 0) {
                    for (int i = 0; i < params.length; i++) {
                        msg.append(IContainer.NEWLINE).append("\tparams[").append(i).append("] = ").append(toString(params[i]));
                    }
                }
                if (returnValue != null || object instanceof Method 
                    && !((Method)object).getReturnType().equals(void.class)) {
                    msg.append(IContainer.NEWLINE).append("\treturn = ").append(toString(returnValue));
                }
            }        
            logMessage(msg.toString(), 7);
        }
        return returnValue;
    }
    
    /**
     * Renders values for trace messages. Null gives null, and any non-array object gives its own
     * toString.
     */
    private String toString(Object object) {
        if (object == null){
            return null;
        }
        
        // Lists and sets are turned into arrays so they print as arrays.
        if (object instanceof List) {
            // Conversion happens before the array check, so a list or set is shown through the
            // array branch below.
            object = ((List)object).toArray();
        } 
        
        if (object instanceof Set) {
            object = ((Set)object).toArray();
        }
        
        if ( !object.getClass().isArray()) { 
            return object.toString();
        }
        
        // common open type array processing
        try {
            // Array.getLength and Array.get handle primitive arrays too, so int[] and similar
            // arrays print element by element.
            int origLength = Array.getLength(object);

            StringBuffer sb = new StringBuffer();
            // For exactly 10 items the output is "Array of 10 items: {...}", and for 3 it is
            // "Array of 3 items: {a, b, c}".
            sb.append("Array of " + origLength + " items");

            // At most 10 elements are printed, and nested arrays recurse. For 25 items the output
            // is "Array of 25 items; first 10 items: {...}".
            int useLength = 10;
            if (origLength < 10) {
                useLength = origLength;
            }
            
            if (origLength > 10) {
                sb.append("; first 10 items: ");
            } else {
                sb.append(": ");
            }

            sb.append('{');

            for (int i=0; i < useLength; ++i) {
                if (i > 0) sb.append(", ");
                sb.append(toString(Array.get(object,i)));
            }
            
            sb.append('}');
            return sb.toString();
        }catch(Exception illegal) {
            // A reflection failure while printing becomes text instead of breaking the log call.
            return " Parsing array we got "+illegal.toString();
        }
    }
    
    /**
     * The notification is built from this MBean's object name and the given category, subcategory,
     * event and severity, then numbered and given a source identity.
     */
    INotification createNotification(short category, String subCategory, String eventName, int severityLevel){
        MFNotification notification = new MFNotification(
            m_objectName, category, subCategory, eventName, severityLevel);
        // The counter array also serves as the lock. Sequence numbers start at 0 and go up by one
        // per notification from this MBean.
        if (m_notificationSequenceNumber == null) {
            m_notificationSequenceNumber = new long[] { 0L };
        }
        // Incrementing under the lock gives each notification from this MBean a distinct,
        // increasing number.
        synchronized(m_notificationSequenceNumber){
            notification.setSequenceNumber(m_notificationSequenceNumber[0]++);
        }
        // After cleanup m_elementIdentity is null, and the source identity then carries null for
        // the element.
        notification.setSourceIdentity(new ComponentIdentity(m_componentName, m_elementIdentity));
        return notification;
    }

    void sendNotification( INotification notification ){
        
        // The attribute map, when present, is read once to tell forwarded notifications from local
        // ones.
        HashMap attributes = 
            notification.getAttributes();
        boolean isForwardedNotification = 
            (attributes != null) && attributes.containsKey("ForwardedBy");
        // After cleanup the component is null. The trace mask saved at cleanup is used then, which
        // is why the NullPointerException is caught.
        int traceMask = m_traceMaskOnCleanup;
        try {
            traceMask = m_component.getTraceMask();
        } catch( NullPointerException npe){
            
        }
        // Non-forwarded notifications of the first category and first subcategory carry the
        // current last-error state.
        if (notification.getCategory() == 0
            && notification.getSubCategory().equals(INotification.SUBCATEGORY_TEXT[0])
            && !isForwardedNotification) {
            // The level is stored as a decimal string, so level 2 becomes the text "2".
            notification.setAttribute("LastError", m_lastErrorDescription);
            notification.setAttribute("LastErrorLevel", "" + m_lastErrorLevel);
            attributes = notification.getAttributes();
        }
        // Trace bit 8 logs generated notifications, except those whose event name is
        // LoggedMessage. With bit 1 also set, every attribute is listed.
        if ((traceMask & 8) > 0
            && !notification.getEventName().equals(LOGGED_MESSAGE_TO_NOTIFICATION)) {
            StringBuffer msg = new StringBuffer("Notification generated [" + notification.getType() + "]");
            if ((traceMask & 1) > 0) {
                if (attributes == null) {
                    msg.append(", containing 0 attributes");
                } else if (attributes.size() > 0) {
                    msg.append(", containing attributes...");
                    Object[] entries = attributes.entrySet().toArray();
                    for (int i = 0; i < entries.length; i++) {
                        msg.append(IContainer.NEWLINE).append('\t')
                            .append(((Map.Entry)entries[i]).getKey())
                            .append('=')
                            .append(((Map.Entry)entries[i]).getValue());
                    }
                }
            }        
            logMessage(msg.toString(), 7);
        }
        // Internal delivery happens even for the suppressed AGENT startup notification. Only the
        // external JMX send is skipped.
        sendInternalNotification(notification); // queued to separate thread(s)
        // suppress the external startup notification for the AGENT
        if (notification.getType().equals("system.state.Startup")
            && m_componentName.getComponentName().equals("AGENT")) {
            return;
        }
        
        // The runnable captures the notification, so the queued send uses the same object that
        // internal delivery already received.
        Runnable notificationSender = new Runnable(){
            public void run(){
                sendExternalNotification(notification);
            }
        };
        // While the container is closing, the queue may no longer run, so listeners are called on
        // the current thread.
        if( m_container.isClosing()){
            // Running the send here blocks until every listener has handled the notification.
            notificationSender.run();
        }else{
            // Queued external sends expire NOTIFICATION_TTL milliseconds after now.
            m_container.getNotificationPublisher().enqueueNotificationTask(
               notificationSender, System.currentTimeMillis() + 
               JMSConnectorServer.NOTIFICATION_TTL);
           }
       }
        
    /**
     * All three logging forms log under this component's name through the container.
     */
    void logMessage(String message, int severityLevel) {
        m_container.logMessage(m_componentName.getComponentName(),
            message, severityLevel);
    }
    
    void logMessage(String message, Throwable exception, int severityLevel) {
        m_container.logMessage(
            m_componentName.getComponentName(), message, exception, severityLevel);
    }
    
    /**
     * Adds a fixed "Trace follows..." message to the exception.
     */
    void logMessage(Throwable exception, int severityLevel) {
        logMessage("Trace follows...", exception, severityLevel);
    }
    
    /**
     * These five methods pass straight through to m_changeRegistration, which holds the change
     * state between callbacks.
     */
    private void setDelta( IDeltaElement delta ) {
        m_changeRegistration.setDelta( delta );
    }

    private void setDeletedElementName( String deletedElementName ) {
        m_changeRegistration.setDeletedElementName( deletedElementName );
    }

    /**
     * Called after the component has handled each change.
     */
    private void adjustHandlers() {
        m_changeRegistration.adjustHandlers();
    }
    
    /**
     * The argument true is always passed from this path.
     */
    void fireAttributeChangeHandlers() {
        m_changeRegistration.fireAttributeChangeHandlers( true );
    }
    
    void registerAttributeChangeHandler( AttributeName name, IAttributeChangeHandler handler ) {
        m_changeRegistration.registerAttributeChangeHandler( name, handler );
    }
    
    void unregisterAttributeChangeHandler( AttributeName name ) {
        m_changeRegistration.unregisterAttributeChangeHandler( name );
    }
    
    /**
     * Goes through getConfiguration, so acceptsChanges registers or unregisters the container's
     * configuration name like any other.
     */
    IElement getContainerConfiguration( boolean acceptsChanges ) {
        return getConfiguration( m_container.getContainerIdentity().getConfigIdentity().getName(),
            acceptsChanges );
    }

    /**
     * Reads the container configuration through the component context, finds this component's
     * entry in the COMPONENTS set by component name, and returns its DEPLOYMENT_PARAMETERS.
     */
    IAttributeSet getDeploymentParameters() {
        IElementIdentity containerIdentity = m_container.getContainerIdentity().getConfigIdentity();
        IElement containerCE = m_componentContext.getConfiguration( containerIdentity.getName(), true );
        IAttributeSet containerAS = containerCE.getAttributes();
        // The COMPONENTS attribute set is keyed by component ID.
        IAttributeSet componentAS = (IAttributeSet) containerAS.getAttribute( "COMPONENTS" );
        HashMap map = componentAS.getAttributes();
        String compID = m_componentName.getComponentName();
        // A component with no entry in COMPONENTS gets null rather than an exception.
        IAttributeSet spas = (IAttributeSet)map.get( compID );
        if ( spas == null ) {
            return null;
        }
        return (IAttributeSet)spas.getAttribute( "DEPLOYMENT_PARAMETERS" );
    }      
    
    /**
     * The two-argument form subscribes with this MBean's default subscription timeout.
     */
    public void handleNotificationSubscription(String handlerID, String[] notificationTypes) {
        handleNotificationSubscription(handlerID, notificationTypes, m_notificationSubscriptionTimeout);
    }
        
    /**
     * Called by other components, usually through the renewal invoke, to subscribe a destination
     * to this MBean's notifications.
     */
    public void handleNotificationSubscription(String destination, String[] notificationTypes, 
        Long notificationSubscriptionTimeout) {
        NotificationHandlerDelegate localHandler = null;
        synchronized (m_notificationHandlers){
            // An empty type list is the unsubscribe request. It removes the handler and its cached
            // subscription.
            if (notificationTypes.length == 0) {
                localHandler = (NotificationHandlerDelegate)m_notificationHandlers.remove(destination);
                m_container.deleteNotificationHandlerSubscriptionsFromCache(m_objectName, localHandler);
            } else {
                localHandler = (NotificationHandlerDelegate)m_notificationHandlers.get(destination);
                if (localHandler == null) {
                    // A destination seen for the first time gets a new delegate. Later calls reuse
                    // and update that delegate.
                    localHandler = new NotificationHandlerDelegate(destination);   
                    m_notificationHandlers.put(destination, localHandler);
                }
                localHandler.setHandledNotificationTypes(notificationTypes);
                localHandler.setNotificationSubscriptionTimeout(notificationSubscriptionTimeout);
                // Each subscribe or renewal replaces the handler's types and timeout and updates
                // the container cache.
                m_container.storeNotificationHandlerSubscriptionsInCache(m_objectName, localHandler);
            }
        }
    }
    
    /**
     * Puts a delegate back without touching the container cache or the delegate's types and
     * timeout.
     */
    void restoreNotificationHandler(NotificationHandlerDelegate localHandler) {
        synchronized (m_notificationHandlers){
            m_notificationHandlers.put(localHandler.getDestination(), localHandler);
        }
    }
    
    /**
     * Delivers a notification inside the framework, first to the AGENT MANAGER when the category
     * matches, then to every subscribed destination whose types match.
     */
    private void sendInternalNotification(INotification notification) {
        // Every component except the AGENT MANAGER sends notifications of the first category and
        // first subcategory to the AGENT MANAGER.
        if (notification.getCategory() == 0
            && notification.getSubCategory().equals(INotification.SUBCATEGORY_TEXT[0])
            && !m_componentName.getComponentName().equals("AGENT MANAGER")) { 
            // The agent's notification interval is used as the time-to-live for notifications sent
            // to the AGENT MANAGER.
            final long amNotificationsTTL = m_container.m_agent.getNotificationInterval();
            if (m_container.isBooted()){
                invokeHandleNotification(m_agentManagerID, notification, amNotificationsTTL);
            } else {
                // Before the container has booted, a daemon thread checks for boot every second
                // and gives up if the container starts closing.
                Thread invoker = new Thread(m_componentName.getComponentName() 
                    + " - Delayed Notification Notifier") {
                    
                    public void run() {
                        // The thread waits on the container's own monitor, so a notify on the
                        // container wakes it before the one-second timeout.
                        IContainer container = ContainerImpl.getContainer();
                        synchronized(container){
                            while (!container.isBooted()) {
                                if (container.isClosing()){
                                    return;
                                }
                                try {
                                    // An interrupt is ignored, and the loop simply checks boot and
                                    // close again.
                                    container.wait(1000);
                                } catch (InterruptedException ie) {}
                            }
                        }
                        invokeHandleNotification(m_agentManagerID, notification, amNotificationsTTL);
                    }                    
                };
                // As a daemon thread it does not keep the JVM alive while waiting for boot.
                invoker.setDaemon(true);
                invoker.start();
            }
        }
        // This size check is made without the handler lock. The matching list below is built under
        // it.
        if (m_notificationHandlers.size() == 0) {
            return;
        }
            
        String notificationType = notification.getType(); 
            
        // Expired subscriptions are purged while the matching list is built, so they receive
        // nothing.
        Iterator localHandlers = getMatchingNotificationHandlers(notificationType);
        while (localHandlers.hasNext()) {
            NotificationHandlerDelegate localHandler = 
                (NotificationHandlerDelegate)localHandlers.next();
            // Each destination is sent the notification with its own subscription timeout as the
            // time-to-live.
            invokeHandleNotification(localHandler.getDestination(), notification, 
                localHandler.getNotificationSubscriptionTimeout());
        }
    }
    
    private Iterator getMatchingNotificationHandlers(String notificationType) {
        ArrayList handlerList = new ArrayList();
        synchronized (m_notificationHandlers){
            Iterator localHandlers = m_notificationHandlers.values().iterator();
            while (localHandlers.hasNext()) {
                NotificationHandlerDelegate localHandler = 
                    (NotificationHandlerDelegate)localHandlers.next();
                // Expired subscriptions are purged while matching, and are also dropped from the
                // container cache.
                if (localHandler.hasExpired()) {
                    localHandlers.remove();
                    m_container.deleteNotificationHandlerSubscriptionsFromCache(m_objectName, localHandler);    
                    if ((m_container.m_agent.m_traceMask & 0x100) > 0) {
                        m_container.logMessage("AGENT", "Expired management notification subcription(s) from \"" 
                            + localHandler.getDestination() + "\" to \""
                            + getContext().getComponentName().getComponentName() + "\""
                            , 7);
                    }
                } else if (localHandler.handlesNotificationType(notificationType)) {
                    handlerList.add(localHandler);
                }
            }
        }
        // The iterator runs over a copy, so sends happen after the handler lock has been released.
        return handlerList.iterator();
    }
    
    /**
     * Delivers to JMX listeners. Matches are collected under the listener lock and the listeners
     * are called after it is released.
     */
    void sendExternalNotification(INotification notification) {
        // The cast requires the notification object to be a JMX Notification.
        Notification jmxNotification = (Notification)notification;

        ArrayList matchingListeners = new ArrayList();
        ArrayList matchingHandbacks = new ArrayList();
        synchronized (m_notificationListeners){
            // With no listeners, nothing is collected and the method returns at once.
            if (m_notificationListeners.isEmpty()) {
                return;
            }
            Iterator listeners = m_notificationListeners.entrySet().iterator();
            while (listeners.hasNext()){
                ArrayList notifiedHandbacks = new ArrayList();
                Map.Entry listenerEntry = (Map.Entry)listeners.next();                        
                NotificationListener listener = (NotificationListener)listenerEntry.getKey();
                Iterator handbacks = ((HashMap)listenerEntry.getValue()).entrySet().iterator();
                while (handbacks.hasNext()) {
                    Map.Entry handbackEntry = (Map.Entry)handbacks.next();                        
                    Object handback = handbackEntry.getKey();
                    // A listener and handback pair is notified at most once, however many of its
                    // filters accept the notification.
                    if (notifiedHandbacks.contains(handback)) {
                        continue;
                    }
                    Iterator filters = ((ArrayList)handbackEntry.getValue()).iterator();
                    while (filters.hasNext()){
                        NotificationFilter filter = (NotificationFilter)filters.next();
                        // A null filter accepts every notification.
                        if (filter == null || filter.isNotificationEnabled(jmxNotification)) {
                            notifiedHandbacks.add(handback);
                            matchingListeners.add(listener);
                            matchingHandbacks.add(handback);
                        }    
                    }    
                }
            }
        }
        // Listeners are called in the reverse of the order in which they were collected. A
        // listener that throws stops delivery to those not yet called.
        for(int i = matchingListeners.size() - 1; i>=0; i--) {            
            ((NotificationListener)matchingListeners.get(i)).handleNotification(jmxNotification, matchingHandbacks.get(i));  
        }
    }

    /**
     * Sends one notification to a destination through invoke. The call is asynchronous unless the
     * destination is local and the container is closing.
     */
    private void invokeHandleNotification(String destination, INotification notification, long ttl) {
        // LogMessage notifications are never traced, so logging a send cannot trigger another
        // send.
        boolean isTraceable = !notification.getEventName().equals("LogMessage");
        int traceMask = m_traceMaskOnCleanup;
        if (isTraceable) {
            try {
                traceMask = m_component.getTraceMask();
            } catch( NullPointerException npe){
                
            }
        }
            
        // By default the send is asynchronous, so invoke only schedules it and returns null.
        boolean synchronous = false;
        // A local destination during container close is called synchronously. A remote one stays
        // asynchronous and any failure is only logged.
        if (isSameContainer(destination) && m_container.isClosing()){
            // a notification sent during close should be handled synchronously and if 
            // remote as fire and forget
            synchronous = true;
        }
        try {
            // Sends are traced only when both bit 8 and bit 1 are set.
            if (isTraceable && (traceMask & 8) > 0
                && (traceMask & 1) > 0) {
                StringBuffer msg = new StringBuffer("Sending notification [" + notification.getType() + "] to " + destination);
                logMessage(msg.toString(), 7);
            }
            // ttl is the timeout a remote send uses. A local send ignores it.
            invoke(destination, "handleNotification", new Object[] { notification }, 
                HANDLE_NOTIFICATION_SIGNATURE, synchronous, ttl);

            } catch (Exception e){
                // Failures are logged only when traced, and are otherwise dropped.
                if (isTraceable && (traceMask & 8) > 0
                    && (traceMask & 1) > 0) {
                StringBuffer msg = new StringBuffer("Failed to send notification ["
                    + notification.getType() + "] to " + destination + ", trace follows...");
                logMessage(msg.toString(), e, 7);
                }
            }
        }
    
    /**
     * @param notificationSubscriptionRenewalInterval value for the subcsription interval, in milliseconds.
     *        If null is passed, then an interval of 30 seconds will be set.
     */
    void setNotificationSubscriptionRenewalInterval(Long notificationSubscriptionRenewalInterval) {
        if (notificationSubscriptionRenewalInterval != null) {
            m_notificationSubscriptionRenewalInterval = notificationSubscriptionRenewalInterval.longValue();
        } else {
            m_notificationSubscriptionRenewalInterval = 30000L;
        }
    }
    
    /**
     * Returns the current interval in milliseconds as a new Long.
     */
    Long getNotificationSubscriptionRenewalInterval() {
        return new Long(m_notificationSubscriptionRenewalInterval);
    }
    
    /**
     * Registers this component's handler for types from a source. A subscription is sent only when
     * the types widen the union already sent for that source, and the renewal thread is started if
     * none is running.
     */
    void addNotificationHandler(String notificationSource, INotificationHandler handler, String[] notificationTypes) {
        // An empty type list is refused, because a subscription with no types is what the source
        // treats as an unsubscribe.
        if (notificationTypes.length == 0) {
            throw new IllegalArgumentException();
        }
        String[] alreadySubscribedNotifications = null;
        synchronized (m_notificationSources) {
            HashMap handlers = (HashMap)m_notificationSources.get(notificationSource);
            if (handlers == null) {
                handlers = new HashMap();
                m_notificationSources.put(notificationSource, handlers);
            } else {
                // The union of types already subscribed is read before this handler's entry is
                // stored.
                alreadySubscribedNotifications = getSubscriptionNotifications(notificationSource);
            }
            // Registering the same handler again replaces its previous types.
            handlers.put(handler, notificationTypes);
            // if the notification types to subscribe to are already included in 
            // the previously sent subscription request, then return now
            if (alreadySubscribedNotifications != null && notificationTypes != null 
                && alreadySubscribedNotifications.length == notificationTypes.length) {
                // The early return needs equal lengths and every new type in the old union. With
                // union {a, b}, new {b, a} returns here, while new {a} still renews.
                boolean isMatch = false;
                for (int i=0; i< notificationTypes.length; i++) {
                    isMatch = false;
                    for (int j=0; j< alreadySubscribedNotifications.length; j++) {
                        if (notificationTypes[i].equals(alreadySubscribedNotifications[j])) {
                            isMatch = true;
                            break;
                        }
                    }
                    if (!isMatch){
                        break;
                    }
                }
                if (isMatch) {
                    return;
                }
            }
        }
        
        // always renew as other notification handlers may use the same source
        renewNotificationSubscriptions(notificationSource);
        
        // One daemon thread renews every source every interval, 30000 ms by default. It stops when
        // interrupted or closing, then clears its own reference.
        if (m_notificationSubscriptionRenewalThread == null) {
            m_notificationSubscriptionRenewalThread = 
                new Thread(m_componentName.getComponentName()
                    + " - Notification Subsciption Renewer") {
                            
                public void run() {
                    try {
                        while (!isInterrupted() && !m_isClosing) {
                            // Each pass sleeps first, so the first periodic renewal comes one
                            // interval after the thread starts. The initial one was sent above.
                            Thread.sleep(m_notificationSubscriptionRenewalInterval);
                            // Sources are copied under the lock, so renewals run without blocking
                            // handler changes.
                            String[] sources = null; 
                            synchronized (m_notificationSources) {
                                sources = (String[])m_notificationSources
                                    .keySet()
                                    .toArray(IEmptyArray.EMPTY_STRING_ARRAY);
                            }
                            // The loop is checked again for each source, so an interrupt or close
                            // stops a pass early.
                            for (int i = 0; i < sources.length && !isInterrupted() && !m_isClosing; i++) {
                                renewNotificationSubscriptions(sources[i]);
                            }
                        }
                    } catch (InterruptedException ie) {
                        // terminate thread
                    } finally {
                        // Clearing the field lets a later addNotificationHandler start a new
                        // thread.
                        m_notificationSubscriptionRenewalThread = null;
                    }
                }                        
            };
            m_notificationSubscriptionRenewalThread.setDaemon(true);
            m_notificationSubscriptionRenewalThread.start();
        }
    }
        
    /**
     * Sends this component's current type union for one source as an asynchronous
     * handleNotificationSubscription call. The closing flag is checked again after each step that
     * may take time.
     */
    private void renewNotificationSubscriptions(String notificationSource) {
        if(m_isClosing){
            return;
        }
        // When the last handler has been removed, the union is empty. An empty type list is what
        // handleNotificationSubscription treats as an unsubscribe.
        String[] notificationTypes = 
            getSubscriptionNotifications(notificationSource);
        try {
            if(m_isClosing){
                return;
            }
            CanonicalName canonicalName = new CanonicalName(notificationSource);
            // A target that looks local but is not hosted here yet is skipped until a later
            // renewal.
            if (isSameContainer(notificationSource) 
                && !m_container.isHostingComponent(canonicalName.getComponentName()))
            {
                // false alarm on isSameContainer call, the source agent is not yet running and 
                // assumed running
                return;
            }
            if(m_isClosing){
                return;
            }
                
            // sleep 1 second to prevent thrashing
            Long lastRenewal = (Long)m_lastHandlerRenewals.get(notificationSource);
            // Renewing the same source again within one second waits a second first.
            if (lastRenewal != null 
                && lastRenewal.longValue() > System.currentTimeMillis() - 1000L) {
                Thread.sleep(1000);
            }
            // The time is recorded before the invoke, so even a failed renewal counts for the
            // one-second spacing.
            m_lastHandlerRenewals.put(notificationSource, new Long(System.currentTimeMillis()));
                    
            // The arguments are, in order, the destination (this component's canonical name), the
            // types and the timeout, matching HANDLE_NOTIFICATION_SUBSCRIPTION_SIGNATURE.
            Object[] params = new Object[] { 
                m_componentName.getCanonicalName(), 
                notificationTypes, 
                m_notificationSubscriptionTimeout };
                        
            // A renewal is asynchronous and uses timeout 0.
            invoke( notificationSource, "handleNotificationSubscription",
                params, HANDLE_NOTIFICATION_SUBSCRIPTION_SIGNATURE, false, 0L );

        } catch (Exception e) {
            // A renewal failure is never rethrown. It is logged only under trace bit 8, with the
            // types listed when bit 1 is also set.
            int traceMask = m_traceMaskOnCleanup;
            try {
                traceMask = m_component.getTraceMask();
            } catch( NullPointerException npe){
                
            }            
            if ((traceMask & 8) > 0) {
                StringBuffer msg = 
                    new StringBuffer("Exception thrown while renewing subscription by "
                        + m_componentName.getCanonicalName() 
                        + " to notification source = " + notificationSource);    
                if ((traceMask & 1) > 0) {
                    msg.append(", for notificationTypes: ");
                    for (int i = 0; i < notificationTypes.length; i++) {
                        msg.append(notificationTypes[i] + ", ");
                    }
                }
                logMessage(msg.toString(), e, 7);
            }
        }
    }
    
    /**
     * This returns the deduplicated union of the types of all handlers on the source, in no fixed
     * order. An unknown source gives an empty array.
     */
    private String[] getSubscriptionNotifications(String notificationSource) {
        // The HashSet drops types that several handlers share. With handlers {x, y} and {y}, the
        // result holds x and y once each.
        HashSet subscriptionNotifications = new HashSet();
        String[][] notificationTypes = null;
        synchronized (m_notificationSources) {
            HashMap handlers = (HashMap)m_notificationSources.get(notificationSource);
            if (handlers != null) {
                notificationTypes = (String[][])handlers.values().toArray(EMPTY_STRING_ARRAY_ARRAY);
            }
        }
        if (notificationTypes != null) {
            for (int i = 0; i < notificationTypes.length; i++) {
                for (int j = 0; j < notificationTypes[i].length; j++) {
                    subscriptionNotifications.add(notificationTypes[i][j]);
                }
            }
        }
        return (String[])subscriptionNotifications.toArray(IEmptyArray.EMPTY_STRING_ARRAY);        
    }
    
    /**
     * Removes a handler from a source and renews only when the union of types has lost a type. The
     * source and its renewal time are dropped once no handler is left.
     */
    void removeNotificationHandler(String notificationSource, INotificationHandler handler) {
        synchronized (m_notificationSources) {
            HashMap handlers = (HashMap)m_notificationSources.get(notificationSource);
            if (handlers != null) {
                // The union is compared before and after removal. With A {x, y} and B {y},
                // removing A loses x and renews, while removing B loses nothing.
                String[] preNotificationTypes = getSubscriptionNotifications(notificationSource);
                handlers.remove(handler);
                String[] postNotificationTypes = getSubscriptionNotifications(notificationSource);
                boolean found = false;
                // adjust source subscription, if existing notification types no longer all required
                for (int i=0; i<preNotificationTypes.length; i++) {
                    found = false;
                    for (int j=0; j<postNotificationTypes.length; j++) {                        
                        if (preNotificationTypes[i].equals(postNotificationTypes[j])) {
                            found = true;
                            break;
                        }
                    }
                    if(!found){
                        renewNotificationSubscriptions(notificationSource);
                        break;
                    }
                }
                // Dropping the renewal timestamp means a later resubscription to this source is
                // not delayed.
                if (handlers.size() == 0) {
                    m_notificationSources.remove(notificationSource);
                    m_lastHandlerRenewals.remove(notificationSource);
                }
            } 
            // With no sources left, the renewal thread is stopped.
            if (m_notificationSources.size() == 0 && m_notificationSubscriptionRenewalThread != null) {
                // The interrupt ends the renewal thread's sleep, and the thread exits and clears
                // its reference.
                m_notificationSubscriptionRenewalThread.interrupt();
            }            
        }
    }

    /**
     * Returns the given expiration unchanged except for attribute get and set operations, matched
     * case-insensitively. The target argument is not used.
     */
    private long adjustExpirationTime( String target, String operationName, long expirationTime ) {
        long adjustedExpirationTime = expirationTime;
    
        // Attribute get/set calls expire after the notification TTL so that a component
        // sees their failures sooner.
        if (operationName.equalsIgnoreCase("getAttribute") || operationName.equalsIgnoreCase("getAttributes") || 
                operationName.equalsIgnoreCase("setAttribute") || operationName.equalsIgnoreCase("setAttributes"))
        {
            adjustedExpirationTime = System.currentTimeMillis() + JMSConnectorServer.NOTIFICATION_TTL;
        }

        return adjustedExpirationTime;
    }
    
    /**
     * Runs one operation on a target, choosing a local or remote invoker. Synchronous calls run on
     * this thread, and asynchronous ones are queued on the pool.
     */
    Object invoke(String target, String operationName, Object[] params, 
        String[] signature, boolean synchronous, long timeout) throws Exception {
        Invoker invoker = null;
        // Starting from 0, the adjustment leaves a non-attribute operation with expiration 0 and
        // gives an attribute operation now plus NOTIFICATION_TTL.
        long expirationTime = 0L;
        expirationTime = adjustExpirationTime( target, operationName, expirationTime );
        // timeout reaches only the remote invoker. A local call ignores it.
        if (isSameContainer(target)) {
            invoker = new LocalInvoker(target, operationName, params, signature, synchronous);
        } else {
            invoker = new RemoteInvoker(target, operationName, params, signature, 
                synchronous, timeout);
        }
        // A synchronous call runs on this thread and rethrows the invoker's failure. An
        // asynchronous call returns null at once.
        if (synchronous) {
            invoker.run();
            if (invoker.exception != null) {
                throw invoker.exception;
            }
            return invoker.returnValue;
        }
        // startTime is null, so the task runs at once on the pool with the computed expiration.
        scheduleTask(invoker, null, true, expirationTime);
        return null;
    }
    
    /**
     * Sends one operation to many targets. Asynchronously it returns null after queuing each call.
     * Synchronously it gathers a value or exception per target into a CollectiveOpStatus.
     */
    ICollectiveOpStatus invoke(String[] targets, String operationName, Object[] params, 
        String[] signature, boolean synchronous, long timeout) throws Exception {  
        // For a synchronous call, each target runs on a pooled task and stores {value, exception}.
        // The last one to finish wakes the waiter.
        Hashtable results = (synchronous) ? new Hashtable(targets.length) : null;
        for (int i = 0; i < targets.length; i++) {
            final String target = targets[i];
            if (synchronous) {
                Runnable invoker = new Runnable() {
                    public void run() {
                        try {
                            // Each pooled task makes a single-target call with the same
                            // synchronous flag, so the result or exception is captured here.
                            Object rtnValue = invoke(target, operationName, params, signature, synchronous, timeout);
                            results.put(target, new Object[] { rtnValue, null });
                        } catch (Exception e) {
                            results.put(target, new Object[] { null, e });
                        }
                        // Each task checks the count under the results lock, so the waiter cannot
                        // miss the final notify.
                        synchronized (results){
                            if (results.size() == targets.length) {
                                results.notify();
                            }
                        }
                    }        
                };
                m_container.getTaskScheduler().scheduleTask(invoker, false);
            } else {
                // For an asynchronous call each target is queued, and the null result is
                // discarded.
                invoke(target, operationName, params, signature, synchronous, timeout);
            }
        }
        if (!synchronous){
            return null;
        }
        synchronized (results){
            if (results.size() < targets.length){
                try {
                    // The wait is a single wait of up to timeout milliseconds. A timeout of 0
                    // waits with no limit.
                    results.wait(timeout);
                } catch (InterruptedException ie){}
            }
        } 
        for (int i = 0; i < targets.length; i++) {
            synchronized (results){
                Object result = results.get(targets[i]);
                // Targets with no result by then are reported as InvokeTimeoutException.
                if (result == null){
                    results.put(targets[i], new Object[] { null, new InvokeTimeoutException("Request timeout.")});
                }
            }
        }
        // Results are read in Hashtable order, not the order of targets.
        Object[] entries = results.entrySet().toArray();
        CollectiveOpStatus collectiveOpStatus = new CollectiveOpStatus(entries.length);
        for (int entryIndex = 0; entryIndex < entries.length; entryIndex++) {
            Map.Entry entry = (Map.Entry)entries[entryIndex];
            Object[] result = (Object[])entry.getValue();
            collectiveOpStatus.addResult((String)entry.getKey(), result[0], (Throwable)result[1]);
        }            
        return collectiveOpStatus;
    }    
        
    /**
     * Without an expiration, pooled tasks get expiration 0.
     */
    void scheduleTask(Runnable task, Date startTime, boolean usePooledThread) {
        scheduleTask(task, startTime, usePooledThread, 0L);
    }
    
    void scheduleTask(Runnable task, Date startTime, boolean usePooledThread, long expirationTime) 
{
        // Only a start time in the future uses the shared timer and is tracked for cancelling.
        // Other tasks run at once, on the pool or on a new named thread.
        if (startTime != null && startTime.getTime() > System.currentTimeMillis()) {
            // The timer is the container's shared one, taken on first use.
            if (m_commonTimer == null) {
                m_commonTimer = m_container.getTimer();
            }
            // The delegate wraps the task so it can be cleared, and the task itself is the lookup
            // key for cancelTask.
            TimerTaskDelegate timerTask = new TimerTaskDelegate(task, usePooledThread);
            m_scheduledTasks.put(task, timerTask);
            m_commonTimer.schedule(timerTask, startTime);
        } else {
            // Pooled tasks carry the expiration time to the container's scheduler.
            if (usePooledThread){
                ITaskScheduler taskScheduler = m_container.getTaskScheduler();
                taskScheduler.scheduleTask(task, false, expirationTime);
            } else {
                // A non-pooled immediate task gets its own thread named "<component> - Task".
                new Thread(task, m_taskThreadName).start();
            }
        }
    }
    
     void cancelTask(Runnable task) {
         // Only timer-scheduled tasks can be cancelled. Clearing the delegate's task makes a later
         // timer fire do nothing.
         if(m_commonTimer != null && task != null){
            TimerTaskDelegate timerTask = (TimerTaskDelegate)m_scheduledTasks.remove(task);
            if (timerTask == null) {
                return;
            }
            timerTask.clearTask();
        }
    }
     
    /**
     * Decides whether target is reached through the local container or remotely, using the domain,
     * container and component parts of its canonical name.
     */
    private boolean isSameContainer(String target) {
        CanonicalName canonicalName = new CanonicalName(target);
        // A different domain is always remote.
        if (!canonicalName.getDomainName().equals(m_componentName.getDomainName())) {
            return false;
        }
        // The same domain and container is always local. For this name D.C:ID=X, the target
        // D.C:ID=Y is local.
        if (canonicalName.getContainerName().equals(m_componentName.getContainerName())) {
            return true;
        }        
        // A container target hosted in this process counts as local when its FaultTolerantState is
        // null, 0 or 2, or when the query fails. Any other state routes the call remotely.
        if (canonicalName.getContainerName().equals(canonicalName.getComponentName()) 
            && m_container.isHostingComponent(canonicalName.getComponentName())) {
            
            // A locally hosted container target is treated as local depending on the
            // fault tolerant state of the local component.
            try {
                CanonicalName localName = new CanonicalName(m_componentName.getDomainName(), 
                    m_componentName.getContainerName(), canonicalName.getComponentName());
                // This target is in this same domain and container, so the nested invoke's own
                // isSameContainer check returns true at the container comparison and does not come
                // back to this branch.
                Object[] values = (Object[])invoke(localName.getCanonicalName(), 
                    "getAttributeValues", GET_FT_STATE_ATTR_PARAMS, 
                    GET_ATTRIBUTE_VALUES_SIGNATURE, true, 0L);
                // The attribute array holds one value, at index 0, for the single name asked for.
                Short status = (Short)values[0];
                if (status == null) {
                    return true;
                }
                if (status.shortValue() == 0 
                    || status.shortValue() == 2) {
                    return true;
                }
                return false;
            } catch(Exception e) {
                // A failed state query counts as local.
                return true;
            }
        }

        // Any other container, or a container name that is not hosted here, is remote.
        return false;
    }
    
    /**
     * Holds one call's arguments. run sets returnValue on success, and exception only for
     * synchronous calls, which invoke then rethrows.
     */
    private abstract class Invoker implements Runnable {
        String target;
        String operationName;
        Object[] params;
        String[] signature;
        boolean synchronous;
        Object returnValue;
        Exception exception;
        
        Invoker(String target, String operationName, Object[] params, String[] signature, 
            boolean synchronous) {
            this.target = target;
            this.operationName = operationName;
            this.params = params;
            this.signature = signature;
            this.synchronous = synchronous;
        }
        
        /**
         * Appends the operation and target to the default object text, for scheduler and log
         * output.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append(super.toString());
            sb.append(" (operation: ").append(operationName);
            sb.append(", target: ").append(target).append(')');
            return sb.toString();
        }
    }
    
    /**
     * Runs an operation on a component in this container through invokeLocal, moving values
     * between this component's loader and the default loader.
     */
    private class LocalInvoker extends Invoker {
    
        private LocalInvoker(String target, String operationName, Object[] params, 
            String[] signature, boolean synchronous) {
            super(target, operationName, params, signature, synchronous);
        }
        
        public void run() {
            try {
                // While this MBean is closing, only handleNotification is still delivered, and its
                // return value is not carried back across loaders.
                if ( !m_isClosing || operationName.equals( "handleNotification" )) {
                    if (m_isDifferentClassLoader) {
                        // Parameters are moved into the default loader because the container
                        // performs the local invoke there.
                        params = (Object[])ContainerUtil.transferObject(params, 
                            m_container.m_defaultClassLoader);
                    }
                    if ( !m_isClosing || operationName.equals( "handleNotification" )) {
                        // The result is transferred back to the component's loader only while not
                        // closing, so a closing MBean gets the raw value.
                        returnValue = m_container.invokeLocal(target, operationName, params, signature);
                        if ( !m_isClosing ) {
                            if (m_isDifferentClassLoader) {
                                returnValue = ContainerUtil.transferObject(returnValue, 
                                	m_componentClassLoader);
                            }
                        }
                        
                     }
                 }
            } catch (Exception e) {
                // Failures while this MBean or the container is closing are dropped. Otherwise a
                // synchronous call stores the exception and an asynchronous call logs it.
                if (!(m_isClosing || m_container.isClosing())) {
                    if (synchronous) {
                        exception = e;
                    } else {
                        // Agent trace bit 0x20 adds the stack trace to failure logs.
                        if ((m_container.m_agent.getTraceMask().intValue() & 0x20) > 0){
                            logMessage("Failed to invoke [" + operationName + "] on " 
                                + target + ", trace follows...", e, 7);
                        } else{
                            logMessage("Failed to invoke [" + operationName + "] on " + target, 2);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Runs an operation on a component in another container through invokeRemote, with no class
     * loader transfer.
     */
    private class RemoteInvoker extends Invoker {
    
        /**
         * Passed to invokeRemote unchanged with the synchronous flag.
         */
        long timeout;

        private RemoteInvoker(String target, String operationName, Object[] params, 
            String[] signature, boolean synchronous, long timeout) {
            super(target, operationName, params, signature, synchronous);
            this.timeout = timeout;
        }
        
        public void run() {
            try {
                // While closing, only handleNotification is still sent remotely.
                if ( !m_isClosing || operationName.equals( "handleNotification" )) {
                    returnValue = m_container.invokeRemote(target, operationName, params, 
                        signature, timeout, synchronous);
                }
            } catch (Exception e) {
                // Failures while closing are ignored. A synchronous call stores the exception for
                // invoke to rethrow, and an asynchronous one is sorted and logged below.
                if (!(m_isClosing || m_container.isClosing())) {
                    if (synchronous) {
                        exception = e;
                    } else {
                         // Exceptions are compared by class name, so matching works across class
                         // loaders. Timeouts are logged at level 2. Communication timeouts are
                         // logged only with agent trace bit 0x20.
                         if (e.getClass().getName().equals(InvokeTimeoutException.class.getName()) 
                            || (e instanceof InvocationTargetException) 
                            && ((InvocationTargetException)e).getTargetException().getClass().getName().equals(
                            InvokeTimeoutException.class.getName())) {
                            logMessage("Timeout while invoking [" + operationName + "] on " + target, 2);
                        } else if (e.getClass().getName().equals(InvokeTimeoutCommsException.class.getName()) 
                            || (e instanceof InvocationTargetException) 
                            && ((InvocationTargetException)e).getTargetException().getClass().getName().equals(
                            InvokeTimeoutCommsException.class.getName())) {
                            if ((m_container.m_agent.getTraceMask().intValue() & 0x20) > 0){
                                logMessage("Existing connection failure caused: timeout while invoking [" 
                                    + operationName + "] on " + target, 7);
                            }
                        } else {
                            // Agent trace bit 0x20 adds the stack trace, and without it a one-line
                            // level-2 message is logged.
                            if ((m_container.m_agent.getTraceMask().intValue() & 0x20) > 0){
                                logMessage("Failed to invoke [" + operationName + "] on " 
                                    + target + ", trace follows...", e, 7);
                            } else {
                                logMessage("Failed to invoke [" + operationName + "] on " + target, 2);
                            }
                        }
                    }
                }
            }           
        }
    }
    
    /**
     * Timer task wrapper that can be disarmed, and that hands the real task to the pool or to a
     * named thread when it fires.
     */
    private class TimerTaskDelegate extends TimerTask {
        Runnable task;
        /**
         * Chosen when the task is scheduled and used when it fires.
         */
        private boolean usePooledThread;

        private TimerTaskDelegate(Runnable task, boolean usePooledThread) {
            this.task = task;            
            this.usePooledThread = usePooledThread;
        }

        public void run() {
            Runnable task = null;
            // The task is read under the lock, so a concurrent clearTask either wins or happens
            // after this fire.
            synchronized(this){
                if (this.task == null){
                    return;
                } else {
                    task = this.task;
                }
            }
            // While closing, the fire does nothing and skips the cleanup below, so the entry stays
            // in m_scheduledTasks.
            if(m_isClosing){
                return;
            }
            // The timer thread only hands the task off, so a long task never delays other timer
            // tasks.
            if (usePooledThread){
                m_container.getTaskScheduler().scheduleTask(task, false);
            } else {
                new Thread(task, m_timerTaskThreadName).start();
            }
            // After firing, the delegate is dropped from the tracked tasks and cleared, so it runs
            // only once.
            m_scheduledTasks.remove(task);         
            this.clearTask(); 
        }
        
        /**
         * Synchronized with run, so once this returns, the delegate never hands the task off.
         */
        public void clearTask(){
            synchronized(this){
                task = null;
            }
        }
    }
}
