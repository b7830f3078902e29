/*
 * Exposes a managed component through JMX and adds metrics and alert management on top of
 * AbstractMBean when the component has set up a metrics manager. The static block resolves
 * reflective Method handles and registers default operations and notifications. If a manager
 * exists, the constructor then advertises metric attributes and operations, applies interval
 * settings from the component's configuration and enables configured metrics and alerts. At run
 * time, attribute access converts between seconds or minutes and the manager's milliseconds,
 * internalInvoke routes metric operations to the manager, and configuration change events keep the
 * manager's settings current. The inner ContextImpl is the component's view of its container and
 * forwards almost every call to the superclass.
 */
package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.AttributeSet;
import com.bradetec.mf.common.config.impl.IChangeRegistration;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.IMetricsManager;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.impl.MetricsManager;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mx.util.IEmptyArray;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanFeatureInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;
import javax.naming.Context;

/**
 * A JMX MBean for a generic managed component.
 */
public class ComponentMBean 
    extends AbstractMBean
{
    //
    // Private members
    //

    private IMetricsManager m_metricsManager;
    
    //
    // Constants
    //
    
    private static Method CLEAR_ERROR_METHOD;
    /**
     * Reflective handles resolved once in the static block. internalInvoke picks one of them by
     * operation name and signature and calls it on either this MBean or the metrics manager.
     */
    private static Method HANDLE_NOTIFICATION_METHOD;

    /**
     * Handles for metric operations. Most are resolved against IMetricsManager;
     * replaceEnabledMetrics is looked up on the MetricsManager class and getInstanceMetricNames on
     * IComponent.
     */
    private static Method GET_METRICS_INFO_METHOD;
    private static Method ENABLE_METRICS_METHOD;
    private static Method DISABLE_METRICS_METHOD;
    private static Method REPLACE_ENABLED_METRICS_METHOD;
    private static Method GET_ACTIVE_METRICS_METHOD;
    private static Method GET_INSTANCE_METRIC_NAMES_METHOD;
    private static Method GET_ENABLED_METRICS_METHOD;
    private static Method GET_METRICS_DATA_METHOD;
    private static Method RESET_METRICS_METHOD;

    /**
     * Alert operation handles. As with the metric handles, replaceEnabledAlerts comes from the
     * MetricsManager class rather than the interface.
     */
    private static Method GET_ENABLED_ALERTS_METHOD;
    private static Method ENABLE_ALERTS_METHOD;
    private static Method DISABLE_ALERTS_METHOD;
    private static Method REPLACE_ENABLED_ALERTS_METHOD;

    /**
     * internalInvoke compares incoming JMX signature strings against these names, so they must
     * match Class.getName() output exactly, including the bracketed "[L...;" form used for
     * IMetricIdentity[] and IAlert[].
     */
    private static final String NOTIFICATION_CLASSNAME = INotification.class.getName();
    
    private static final String METRIC_IDENTITY_ARRAY_CLASSNAME = IMetricIdentity[].class.getName();

    private static final String ALERT_ARRAY_CLASSNAME = IAlert[].class.getName();

    /**
     * Parameter type arrays for getDeclaredMethod. That lookup matches declared parameter types
     * exactly, so each array must mirror the signature of the method it resolves.
     */
    private static final Class[] HANDLE_NOTIFICATION_CLASS_ARRAY = {
        INotification.class,
    };
    
    private static final Class[] METRIC_IDENTITY_ARRAY_CLASS_ARRAY = {
        IMetricIdentity[].class,
    };
    
    private static final Class[] ALERT_ARRAY_CLASS_ARRAY = {
        IAlert[].class,
    };

    /**
     * Runs once when the class is loaded, before any instance exists. It sets the Method fields
     * and puts the start, stop and clearError operations and the two lifecycle notifications into
     * the shared default lists.
     */
    static
    {
        try
        {
            // clearError and handleNotification are declared on AbstractMBean, so the lookup must
            // be made on that class. getDeclaredMethod ignores inherited members, so calling it on
            // ComponentMBean would not find them.
            CLEAR_ERROR_METHOD = AbstractMBean.class.
                getDeclaredMethod("clearError", IEmptyArray.EMPTY_CLASS_ARRAY);
            
            HANDLE_NOTIFICATION_METHOD = AbstractMBean.class.
                getDeclaredMethod("handleNotification", HANDLE_NOTIFICATION_CLASS_ARRAY);
            
            // The metric handles come from the interface, so invoking them works on whatever
            // IMetricsManager implementation initMetricsManagement creates.
            GET_METRICS_INFO_METHOD = IMetricsManager.class.
                getDeclaredMethod("getMetricsInfo", IEmptyArray.EMPTY_CLASS_ARRAY);
            
            ENABLE_METRICS_METHOD = IMetricsManager.class.
                getDeclaredMethod("enableMetrics", METRIC_IDENTITY_ARRAY_CLASS_ARRAY);
            
            DISABLE_METRICS_METHOD = IMetricsManager.class.
                getDeclaredMethod("disableMetrics", METRIC_IDENTITY_ARRAY_CLASS_ARRAY);
            
            REPLACE_ENABLED_METRICS_METHOD = MetricsManager.class.
                getDeclaredMethod("replaceEnabledMetrics", METRIC_IDENTITY_ARRAY_CLASS_ARRAY);
            
            GET_ACTIVE_METRICS_METHOD = IMetricsManager.class.
                getDeclaredMethod("getActiveMetrics", METRIC_IDENTITY_ARRAY_CLASS_ARRAY);
            
            GET_INSTANCE_METRIC_NAMES_METHOD = IComponent.class.
                getDeclaredMethod("getInstanceMetricNames", new Class[] { IMetricIdentity.class, });
            
            GET_ENABLED_METRICS_METHOD = IMetricsManager.class.
                getDeclaredMethod("getEnabledMetrics", METRIC_IDENTITY_ARRAY_CLASS_ARRAY);
            
            GET_METRICS_DATA_METHOD = IMetricsManager.class.
                getDeclaredMethod("getMetricsData", new Class[] { IMetricIdentity[].class, Boolean.class, });
            
            RESET_METRICS_METHOD = IMetricsManager.class.
                getDeclaredMethod("resetMetrics", IEmptyArray.EMPTY_CLASS_ARRAY);
            
            GET_ENABLED_ALERTS_METHOD = IMetricsManager.class.
                getDeclaredMethod("getEnabledAlerts", METRIC_IDENTITY_ARRAY_CLASS_ARRAY);
            
            ENABLE_ALERTS_METHOD = IMetricsManager.class.
                getDeclaredMethod("enableAlerts", ALERT_ARRAY_CLASS_ARRAY);
            
            DISABLE_ALERTS_METHOD = IMetricsManager.class.
                getDeclaredMethod("disableAlerts", ALERT_ARRAY_CLASS_ARRAY);
            
            REPLACE_ENABLED_ALERTS_METHOD = MetricsManager.class.
                getDeclaredMethod("replaceEnabledAlerts", ALERT_ARRAY_CLASS_ARRAY);
        }
        catch (NoSuchMethodException nsme)
        {
            // A failed lookup is only printed. Any assignments after the failing one in the try
            // block are skipped, and those fields keep their null value.
            nsme.printStackTrace();
        }
                
        // Operations advertised by every component MBean, with or without metrics. Start and stop
        // fall through internalInvoke to the superclass; clearError is dispatched by
        // internalInvoke here.
        DEFAULT_OPERATION_INFOS.add(
            new MBeanOperationInfo("start", "Start providing service.",
                IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
                Void.class.getName(), MBeanOperationInfo.ACTION));
        
        DEFAULT_OPERATION_INFOS.add(
            new MBeanOperationInfo("stop", "Stop providing service.",
                IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
                Void.class.getName(), MBeanOperationInfo.ACTION));
        
        DEFAULT_OPERATION_INFOS.add(
            new MBeanOperationInfo("clearError", "Clear existing error condition.",
                IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
                Void.class.getName(), MBeanOperationInfo.ACTION));
        
        String[] notifTypes = null;
        
        // Each notification type is a three-part array: category text, subcategory text and state
        // text. The state at index 3 is paired with the "start complete" description and index 1
        // below with "stop complete". These are the same two states that
        // ContextImpl.createNotification lets components raise in category 0.
        notifTypes = new String[] {
            INotification.CATEGORY_TEXT[0],
            INotification.SUBCATEGORY_TEXT[0],
            IComponentState.STATE_TEXT[3],
        };

        DEFAULT_NOTIFICATION_INFOS.add(
            new MBeanNotificationInfo(
                notifTypes,
                "com.bradetec.mf.jmx.client.MFNotification",
                "Component start complete.")
        );

        notifTypes = new String[] {
            INotification.CATEGORY_TEXT[0],
            INotification.SUBCATEGORY_TEXT[0],
            IComponentState.STATE_TEXT[1],
        };

        DEFAULT_NOTIFICATION_INFOS.add(
            new MBeanNotificationInfo(
                notifTypes,
                "com.bradetec.mf.jmx.client.MFNotification",
                "Component stop complete.")
        );
    }
    
    //
    // Public constructors
    //
    
    public ComponentMBean(
        ContainerImpl container,
        IComponent component,
        String id,
        String configID)
    throws Exception
    {
        super(container, component, id, configID);

        // m_metricsManager has no field initializer. It is therefore non-null here only if
        // initMetricsManagement was reached during the superclass constructor. A component without
        // metrics gets no metric attributes, operations or configuration handling.
        if (m_metricsManager != null)
        {
            addMetricsOperations();
        
            // Fetched with acceptChanges true and applied before any configured metrics are
            // enabled, so refresh, collection and repeat-alert settings are in place first.
            IElement componentConfig = m_componentContext.
                getConfiguration(true);
            
            applyMetricsAttrs(componentConfig);
            
            // enable default metrics and alerts specified in configuration
            enableMetricsAndAlertsFromConfiguration();
        }
    }
    
    /**
     * Adds metric attributes, operations and notifications to this instance's m_attributes,
     * m_operations and m_notifications lists. It must run after the manager exists, because
     * getMetricsInfo decides which optional operations and alert notifications apply.
     */
    private void addMetricsOperations()
    {
        MBeanFeatureInfo mbInfo = null;
        
        // add metrics attributes
        mbInfo = new MBeanAttributeInfo(
            "MetricsRefreshInterval", 
            Integer.class.getName(),
            "Metrics refresh interval (in seconds)", 
            true, true, false);
        
        // The three metric attributes are readable and writable but are not is-style getters.
        // getAttribute and setAttribute below handle them by name before falling back to the
        // superclass.
        m_attributes.add(mbInfo);
        
        mbInfo = new MBeanAttributeInfo(
            "MetricsCollectionInterval",
            Integer.class.getName(),
            "Metrics collection interval (in minutes)",
            true, true, false);
        
        m_attributes.add(mbInfo);
 
        mbInfo = new MBeanAttributeInfo(
            "RepeatMetricAlerts", 
            Boolean.class.getName(),
            "Repeat metric alert notifications.", 
            true, true, false);
        
        m_attributes.add(mbInfo);
        
        MBeanParameterInfo[] mbParamInfos = null;
        
        // The advertised parameter and return types here are what JMX clients see. internalInvoke
        // matches calls by the same class-name strings, so a change on one side needs the matching
        // change on the other.
        m_operations.add(new MBeanOperationInfo(
            "getMetricsInfo",
            "Gets the meta-data for all metrics supported by this component.",
            IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
            IMetricInfo[].class.getName(), MBeanOperationInfo.INFO));

        mbParamInfos = new MBeanParameterInfo[] {
            new MBeanParameterInfo("ids",
                IMetricIdentity[].class.getName(),
                "A list of metrics identities for which to get the enabled alerts."),
        };
        
        m_operations.add(new MBeanOperationInfo(
            "getEnabledMetrics",
            "Get the list of metric patterns that have been enabled for this component.",
            mbParamInfos,
            IMetricIdentity[].class.getName(), MBeanOperationInfo.INFO));

        mbParamInfos = new MBeanParameterInfo[] {
            new MBeanParameterInfo("ids",
                IMetricIdentity[].class.getName(),
                "A list of metrics identity patterns."),
        };
        
        m_operations.add(new MBeanOperationInfo(
                "getActiveMetrics",
                "Gets the the list of metrics currently active in this component.",
                mbParamInfos,
                IMetricIdentity[].class.getName(), MBeanOperationInfo.INFO));

        mbParamInfos = new MBeanParameterInfo[] {
            new MBeanParameterInfo("ids",
                IMetricIdentity[].class.getName(),
                "A list of active metrics, either individual metrics or instances."),
            new MBeanParameterInfo("returnTriggeredAlerts",
                Boolean.class.getName(),
                "If true, each metric returned should include a list of triggered " +
                "(exceeded) alerts for these metrics."),
        };
        
        // Declares two parameters. internalInvoke accepts this operation only when the second
        // signature entry is the Boolean class name exactly, so a primitive boolean signature
        // would not match.
        m_operations.add(new MBeanOperationInfo(
            "getMetricsData",
            "Gets metric values for a given set of metrics. " + 
                "If a requested metric was not enabled or is otherwise unknown, " + 
                "then no data for that metric will be included in the results.",
            mbParamInfos,
            IMetricsData.class.getName(), MBeanOperationInfo.INFO));
                    
        mbParamInfos = new MBeanParameterInfo[] {
            new MBeanParameterInfo("ids",
                IMetricIdentity[].class.getName(),
                "A list of metrics identity patterns."),
        };

        m_operations.add(new MBeanOperationInfo(
            "enableMetrics",
            "Enable the given set of dynamic metrics.",
            mbParamInfos,
            Void.class.getName(), MBeanOperationInfo.ACTION));

        mbParamInfos = new MBeanParameterInfo[] {
            new MBeanParameterInfo("ids",
                IMetricIdentity[].class.getName(),
                "A list of metrics identity patterns."),
        };
        
        m_operations.add(new MBeanOperationInfo(
            "disableMetrics",
            "Disable the given set of dynamic metrics.",
            mbParamInfos,
            Void.class.getName(), MBeanOperationInfo.ACTION));
        
        m_operations.add(new MBeanOperationInfo(
                "resetMetrics",
            "Reset all metrics to their initial state.",
            IEmptyArray.EMPTY_PARAMETER_INFO_ARRAY,
            Void.class.getName(), MBeanOperationInfo.ACTION));

        // add get instance metric names operation
        IMetricInfo[] infos = m_metricsManager.getMetricsInfo();
        
        // The instance-name operation is added at most once, as soon as any metric reports itself
        // as an instance metric. The break stops further additions.
        for (int i = 0; i < infos.length; i++)
        {
            if (infos[i].isInstanceMetric())
            {
                mbParamInfos = new MBeanParameterInfo[] {
                    new MBeanParameterInfo("id",
                        IMetricIdentity.class.getName(),
                        "The instance metric parent identity."),
                };
                
                m_operations.add(new MBeanOperationInfo(
                    "getInstanceMetricNames",
                    "Get the instance names to which the given instance metric may be applied. " +
                    "An array of instance names. " +
                    "If there are no instances the broker will a zero length array. " + 
                    "If the metric identity is either unknown or not that of an instance metric, " + 
                    "then the broker will return null.",
                    mbParamInfos,
                    String[].class.getName(), MBeanOperationInfo.INFO));

                break;
            }
        }
        
        // if any metrics support alerts, add alert operations
        for (int i = 0; i < infos.length; i++)
        {
            // The three alert operations are likewise added once, at the first metric that
            // supports either high or low threshold alerts.
            if (    infos[i].supportsHighThresholdAlerts() == true ||
                    infos[i].supportsLowThresholdAlerts() == true)
            {
                mbParamInfos = new MBeanParameterInfo[] {
                    new MBeanParameterInfo("ids",
                        IMetricIdentity[].class.getName(),
                        "A list of metrics identities for which to get the enabled alerts."),
                };
                
                m_operations.add(new MBeanOperationInfo(
                    "getEnabledAlerts",
                    "Get all metric threshold alerts enabled by this component.",
                    mbParamInfos,
                    IAlert[].class.getName(), MBeanOperationInfo.INFO));

                mbParamInfos = new MBeanParameterInfo[] {
                    new MBeanParameterInfo("alerts",
                        IAlert[].class.getName(),
                        "A list of alerts to enable."),
                };
                
                m_operations.add(new MBeanOperationInfo(
                        "enableAlerts",
                        "Enable threshold alerts on a metric.",
                        mbParamInfos,
                        Void.class.getName(), MBeanOperationInfo.ACTION));

                mbParamInfos = new MBeanParameterInfo[] {
                    new MBeanParameterInfo("alerts",
                        IAlert[].class.getName(),
                        "A list of alerts to disable."),
                };
                
                m_operations.add(new MBeanOperationInfo(
                        "disableAlerts",
                        "Disable threshold alerts on a metric.",
                        mbParamInfos,
                        Void.class.getName(), MBeanOperationInfo.ACTION));

                break;
            }
        }
        
        // add metric alert notifications
        for (int i = 0; i < infos.length; i++)
        {
            // Unlike the two loops above, this one has no break. Each metric that supports
            // threshold alerts gets its own notification entry, typed by its metric name, so three
            // alert-capable metrics yield three MBeanNotificationInfo entries.
            if (infos[i].supportsHighThresholdAlerts() ||
                infos[i].supportsLowThresholdAlerts())
            {
                // The category index defaults to 2. It becomes 0 only when the metric identity's
                // first name component equals category text 0. The subcategory is fixed at index
                // 4, and the last type element is the full metric name.
                short category = 2;
                
                if (infos[i].getMetricIdentity().getNameComponents()[0].
                    equals(INotification.CATEGORY_TEXT[0]))
                {
                    category = 0;
                }

                String notifTypes[] = {
                    INotification.CATEGORY_TEXT[category],
                    INotification.SUBCATEGORY_TEXT[4],
                    infos[i].getMetricIdentity().getName(),
                };
    
                m_notifications.add(
                    new MBeanNotificationInfo(
                        notifTypes,
                        "com.bradetec.mf.jmx.client.MFNotification",
                        "Alert for metric " + infos[i].getMetricIdentity().getName()
                        ));
            }
        }
    }
    
    /**
     * Runs from the constructor after applyMetricsAttrs. It reads this component's ENABLED_METRICS
     * and ENABLED_ALERTS sets from the container configuration. Either set may be absent, and an
     * empty set produces a zero-length array, which is skipped.
     */
    private void enableMetricsAndAlertsFromConfiguration() throws Exception
    {    
        // get the Enabled Metrics attribute set from configuration
        IAttributeSet emas = getEnabledMetricsOrAlertsFromConfiguration("ENABLED_METRICS");
        
        if (emas != null)
        {
            // create metric ids from constructed attribute set
            IMetricIdentity[] metricIDs = createMetricIds(emas);
            
            // enable default metrics specified in configuration
            if (metricIDs.length > 0)
            {
                // Metrics are enabled through internalInvoke rather than directly on the manager.
                // The superclass then also receives the enabled identities, just as it would for a
                // JMX enableMetrics call.
                internalInvoke(
                        "enableMetrics", 
                        new Object[] { metricIDs },
                        new String[] { METRIC_IDENTITY_ARRAY_CLASSNAME });
            }
        }
        
        // get the Enabled Alerts attribute set from configuration
        IAttributeSet eaas = getEnabledMetricsOrAlertsFromConfiguration("ENABLED_ALERTS");
        
        if (eaas != null)
        {
            // create alerts from constructed attribute set
            IAlert[] alerts = createAlerts(eaas);
            
            // enable default metric alerts specified in configuration
            if (alerts.length > 0)
            {
                // Alerts go straight to the manager. The enableAlerts branch of internalInvoke
                // also calls only the manager, so the outcome matches a JMX call.
                m_metricsManager.enableAlerts(alerts);
            }
        }
    }
    
    /**
     * Retrieves from the component configuration, under the enabled metrics
     * or alerts area, a single attribute set containing the list of metrics
     * or alerts specified in the configuration.
     * @return      A single attribute set containing the list of metrics
     *              or alerts.
     */
    private IAttributeSet getEnabledMetricsOrAlertsFromConfiguration(String attributeName) {
        
        IAttributeSet mas = null;
        
        // The lookup starts from the container's configuration element, not the component's.
        // Per-component settings live under the container's COMPONENTS attribute set, keyed by
        // component name.
        IElementIdentity containerIdentity = m_container.getContainerIdentity().getConfigIdentity();
        IElement containerCE = m_componentContext.getConfiguration(containerIdentity.getName(), true);
        IAttributeSet containerAS = containerCE.getAttributes();
     
        String compID = m_componentName.getComponentName();
        // A component named AGENT keeps its lists directly in the container attributes. Every
        // other component is looked up by name under COMPONENTS.
        if ("AGENT".equals(compID))
        {
            mas = (IAttributeSet) containerAS.getAttribute(attributeName);
        }
        else
        {
            IAttributeSet componentAS = (IAttributeSet)
                    containerAS.getAttribute("COMPONENTS");
            HashMap map = componentAS.getAttributes();
            IAttributeSet spas = (IAttributeSet) map.get(compID);
                    
            // A component with no entry under COMPONENTS yields null. So does an entry that lacks
            // the requested attribute. The caller treats null as nothing to enable.
            if (spas == null) {
                return null;
            }
            
            mas = (IAttributeSet) spas.getAttribute(attributeName);
        }
        
        return mas;
    }

    /**
     * Converts a given attribute set containing metric
     * names into an array of IMetricIdentities.
     * @param metricsAS     An attribute set containing metric names.
     * @return              An array of IMetricIdentities.
     */
    private IMetricIdentity[] createMetricIds(IAttributeSet metricsAS) {
        
        HashMap metricsMap = metricsAS.getAttributes();
        Iterator iterator = metricsMap.values().iterator();
        ArrayList metricIDList = new ArrayList<IMetricIdentity> ();        
        
        // Each value in the set is taken as a metric name string, and the keys are ignored. The
        // values come from a HashMap, so the array order follows hash iteration, not configuration
        // order.
        while (iterator.hasNext()) 
        {
            String metricName = (String) iterator.next();
            IMetricIdentity metricID = MetricsFactory.createMetricIdentity(metricName);
            metricIDList.add(metricID);
        }
        
        return (IMetricIdentity[]) metricIDList.toArray(
                new IMetricIdentity[metricIDList.size()]);
    }
    
    /**
     * Converts a given attribute set containing metric
     * names and thresholds into an array of IAlerts.
     * @param alertsAS     An attribute set containing alerts list.
     * @return              An array of IAlerts.
     */
    private IAlert[] createAlerts(IAttributeSet alertsAS) {
        
        HashMap alertsMap = alertsAS.getAttributes();
        Iterator itor = alertsMap.values().iterator();
        ArrayList alertsList = new ArrayList<IAlert> ();
        
        // Only nested AttributeSet values are treated as alert definitions; values of any other
        // type are skipped.
        while (itor.hasNext()) 
        {
            Object attr = itor.next();
            
            if (attr instanceof AttributeSet) {
                
                AttributeSet alertAS = (AttributeSet) attr;
                // The metric is named by the last component of the nested set's compound name. For
                // a name with three components, the one at index 2 is used.
                AttributeName compoundName = alertAS.getCompoundName();
                String metricName = (String) compoundName.getComponent(compoundName.getComponentCount() - 1);
                IMetricIdentity metricID = MetricsFactory.createMetricIdentity(metricName);      
                
                // High thresholds are parsed with the flag true and low thresholds with false.
                // Each string may yield several alerts, and all of them are appended. A missing or
                // non-String value adds nothing.
                Object thresholds = alertAS.getAttribute("HIGH_THRESHOLDS");
                if (thresholds instanceof String) {
                    
                    IAlert[] alerts = MetricsFactory.createAlerts(metricID, true, (String)thresholds);
                
                    for (int j = 0; j < alerts.length; j++) 
                    {
                        alertsList.add(alerts[j]);
                    }
                }
                
                thresholds = alertAS.getAttribute("LOW_THRESHOLDS");
                if (thresholds instanceof String) {
                    
                    IAlert[] alerts = MetricsFactory.createAlerts(metricID, false, (String)thresholds);
                
                    for (int j = 0; j < alerts.length; j++) 
                    {
                        alertsList.add(alerts[j]);
                    } 
                }                
            }
        }
        
        return (IAlert[]) alertsList.toArray(new IAlert[alertsList.size()]);
    }

    //
    // AbstractMBean implementation
    //
    
    /*
     * @see com.bradetec.mf.framework.agent.AbstractMBean#getContext()
     */
    @Override
    IComponentContext getContext()
    {
        // Each call builds a new ContextImpl. It keeps no state of its own and forwards to this
        // MBean, so separate instances behave the same.
        return new ContextImpl();
    }
    
    /*
     * @see com.bradetec.mf.framework.agent.AbstractMBean#cleanup()
     */
    @Override
    final void cleanup()
    {
        // The superclass cleans up first, then the manager is cleaned up and dropped. After that,
        // getAttribute reports the defaults and the metric setters change nothing.
        super.cleanup();
        
        if (m_metricsManager != null)
        {
            m_metricsManager.cleanup();
            m_metricsManager = null;
        }
    }
    
    @Override
    public Object getAttribute(String name)
    throws AttributeNotFoundException, MBeanException, ReflectionException
    {
        MBeanAttributeInfo info = super.getAttributeInfo(name);

        if (info == null)
        {
            throw new AttributeNotFoundException(name + " is not a valid attribute.");
        }
        
        // An attribute that exists but is not readable is reported as not found, the same as an
        // unknown name.
        if (!info.isReadable())
        {
            throw new AttributeNotFoundException(name + " is not a readable attribute.");
        }
            
        // Without a manager this reports the same 20-second default that applyMetricsAttrs uses.
        // Otherwise milliseconds are divided by 1000 with truncation, so 45500 ms is reported as
        // 45.
        if (name.equals("MetricsRefreshInterval"))
        {
            int refreshInterval = 20;

            if (m_metricsManager != null)
            {
                long ri = m_metricsManager.getRefreshInterval();
                        
                refreshInterval = (int)(ri/1000L);
            }

            return new Integer(refreshInterval);
        }
        
        // Milliseconds become whole minutes by dividing by 60000, so 600000 ms gives 10. The
        // no-manager default of 10 matches applyMetricsAttrs.
        if (name.equals("MetricsCollectionInterval"))
        {
            int ci = 10;
            
            if (m_metricsManager != null)
            {
                long collectionInterval = m_metricsManager.getCollectionInterval();
                
                ci = (int)(collectionInterval/60000L);
            }

            return new Integer(ci);
        }
        
        if (name.equals("RepeatMetricAlerts"))
        {
            boolean repeatAlerts = false;
            
            if (m_metricsManager != null)
            {
                repeatAlerts = m_metricsManager.getRepeatMetricAlerts();
            }
            
            return new Boolean(repeatAlerts);
        }
        
        // Any other name, including start-up attributes held in the static lists, is answered by
        // the superclass.
        return super.getAttribute(name);
    }

    @Override
    public void setAttribute(Attribute attribute)
    throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException
    {
        String name = attribute.getName();
        
        // The three metric attributes are handled here. Validation and value extraction go through
        // superclass helpers, and the value is then cast to the declared type, Integer or Boolean.
        if (name.equals("MetricsRefreshInterval"))
        {
            MBeanAttributeInfo info = validateAttribute(name);
            Object value = getAttributeValue(attribute, info);
            
            setRefreshInterval(name, (Integer)value);
            
            return;
        }
        else if (name.equals("MetricsCollectionInterval"))
        {
            MBeanAttributeInfo info = validateAttribute(name);
            Object value = getAttributeValue(attribute, info);
            
            setCollectionInterval(name, (Integer)value);
            
            return;
        }
        else if (name.equals("RepeatMetricAlerts"))
        {
            MBeanAttributeInfo info = validateAttribute(name);
            Object value = getAttributeValue(attribute, info);
            
            setRepeatMetricAlerts(name, (Boolean)value);
            
            return;
        }
        else
        {
            // Attributes not handled here are left entirely to the superclass, including its
            // validation.
            super.setAttribute(attribute);
        }
    }
    
    /**
     * Converts seconds to milliseconds, so 30 becomes 30000. Without a manager the call does
     * nothing. The old value is read when the 1 or 2 trace-mask bit is set. With the 2 bit, the
     * attribute name is logged at level 7, and with the 1 bit also set the old and new values are
     * added. A mask of 3 logs both values; a mask of 1 reads the old value but logs nothing.
     */
    private void setRefreshInterval(String name, Integer refreshInterval)
    throws InvalidAttributeValueException
    {
        long ri = 1000L * refreshInterval.longValue();
        
        try
        {
            if (m_metricsManager != null)
            {
                int traceMask = m_component.getTraceMask();
                
                long originalValue = 0;
                
                if ((traceMask & 3) > 0)
                {
                    originalValue = m_metricsManager.getRefreshInterval();
                }
                
                m_metricsManager.setRefreshInterval(ri);
                
                if ((traceMask & 2) > 0)
                {
                    StringBuffer msg = new StringBuffer("Set attribute [" + name + "]");

                    if ((traceMask & 1) > 0)
                    {
                        int oldVal = (int)(originalValue / 1000L);
                        int newVal = refreshInterval.intValue();
                        
                        msg.append(", values...");
                        msg.append(IContainer.NEWLINE).append("\tOriginal value = ").append(oldVal);
                        msg.append(IContainer.NEWLINE).append("\tNew value      = ").append(newVal);
                    }

                    logMessage(msg.toString(), 7);
                }
            }
        }
        catch (MFException mfe)
        {
            // An MFException from the manager reaches the JMX client as an
            // InvalidAttributeValueException with no message or cause.
            throw new InvalidAttributeValueException();
        }
    }
    
    /**
     * Works like the refresh-interval setter but in minutes: 5 becomes 300000 ms, and the logged
     * original is divided back by 60000.
     */
    private void setCollectionInterval(String name, Integer collectionInterval)
    throws InvalidAttributeValueException
    {
        long ci = 60000L * collectionInterval.longValue();
        
        try
        {
            if (m_metricsManager != null)
            {
                int traceMask = m_component.getTraceMask();
                
                long originalValue = 0;
                
                if ((traceMask & 3) > 0)
                {
                    originalValue = m_metricsManager.getCollectionInterval();
                }
                
                m_metricsManager.setCollectionInterval(ci);
                
                if ((traceMask & 2) > 0)
                {
                    StringBuffer msg = new StringBuffer("Set attribute [" + name + "]");

                    if ((traceMask & 1) > 0)
                    {
                        int oldVal = (int)(originalValue / 60000L);
                        int newVal = collectionInterval.intValue();
                        
                        msg.append(", values...");
                        msg.append(IContainer.NEWLINE).append("\tOriginal value = ").append(oldVal);
                        msg.append(IContainer.NEWLINE).append("\tNew value      = ").append(newVal);
                    }

                    logMessage(msg.toString(), 7);
                }
            }
        }
        catch (MFException mfe)
        {
            throw new InvalidAttributeValueException();
        }
    }
    
    /**
     * Uses the same trace-mask handling as the interval setters but has no unit conversion. The
     * logged new value is the unwrapped Boolean.
     */
    private void setRepeatMetricAlerts(String name, Boolean repeatMetricAlerts)
    throws InvalidAttributeValueException
    {
        try
        {
            if (m_metricsManager != null)
            {
                int traceMask = m_component.getTraceMask();
                
                boolean originalValue = false;
                
                if ((traceMask & 3) > 0)
                {
                    originalValue = m_metricsManager.getRepeatMetricAlerts();
                }
                
                m_metricsManager.setRepeatMetricAlerts(repeatMetricAlerts);
                
                if ((traceMask & 2) > 0)
                {
                    StringBuffer msg = new StringBuffer("Set attribute [" + name + "]");

                    if ((traceMask & 1) > 0)
                    {
                        msg.append(", values...");
                        msg.append(IContainer.NEWLINE).append("\tOriginal value = ").append(originalValue);
                        msg.append(IContainer.NEWLINE).append("\tNew value      = ").append
                        (
                            repeatMetricAlerts.booleanValue() ? 
                                true : false
                        );
                    }

                    logMessage(msg.toString(), 7);
                }
            }
        }
        catch (MFException mfe)
        {
            throw new InvalidAttributeValueException();
        }
    }

    /**
     * @see com.bradetec.mf.framework.agent.AbstractMBean#internalInvoke(java.lang.String, java.lang.Object[], java.lang.String[])
     */
    @Override
    Object internalInvoke(String operationName, Object[] params, String[] signature)
    throws Exception
    {
        // Chooses a target and a Method by matching the operation name and the exact signature
        // class names. Most metric and alert operations run only on the manager and return its
        // result. enableMetrics, disableMetrics and replaceEnabledMetrics call the manager and
        // then continue to the superclass with rewritten parameters. clearError and
        // handleNotification run on this MBean. Anything unmatched, including a known name with a
        // different signature, goes straight to the superclass.
        Object target = null;
        Method method = null;

        try
        {
            if (operationName.equals("clearError") && signature.length == 0)
            {
                target = this;
                method = CLEAR_ERROR_METHOD;
            }
            else if (operationName.equals("handleNotification") && 
                signature.length == 1 && signature[0].equals(NOTIFICATION_CLASSNAME))
            {
                target = this;
                method = HANDLE_NOTIFICATION_METHOD;
            }
            else if (operationName.equals("getMetricsInfo") && signature.length == 0)
            {
                target = m_metricsManager;
                method = GET_METRICS_INFO_METHOD;
            }
            else if (operationName.equals("enableMetrics") && 
                signature.length == 1 && signature[0].equals(METRIC_IDENTITY_ARRAY_CLASSNAME))
            {
                // The manager's returned identities replace the caller's argument, so the
                // superclass receives what the manager actually enabled. target stays null, so
                // control falls through to super.internalInvoke with the same name. params is the
                // caller's array and is modified in place.
                IMetricIdentity[] ids = (IMetricIdentity[])
                    internalInvoke(m_metricsManager, operationName, ENABLE_METRICS_METHOD, params);
                
                // the enabled ids are passed on to the superclass below
                params[0] = ids;
            }
            else if (operationName.equals("disableMetrics") && 
                signature.length == 1 && signature[0].equals(METRIC_IDENTITY_ARRAY_CLASSNAME))
            {
                // Mirrors enableMetrics: the identities the manager reports as disabled are what
                // the superclass later receives.
                IMetricIdentity[] ids = (IMetricIdentity[])
                    internalInvoke(m_metricsManager, operationName, DISABLE_METRICS_METHOD, params);

                // the disabled ids are passed on to the superclass below
                params[0] = ids;
            }
            else if (operationName.equals("getActiveMetrics") && 
                signature.length == 1 && signature[0].equals(METRIC_IDENTITY_ARRAY_CLASSNAME))
            {
                target = m_metricsManager;
                method = GET_ACTIVE_METRICS_METHOD;
            }
            else if (operationName.equals("getEnabledMetrics") && 
                signature.length == 1 && signature[0].equals(METRIC_IDENTITY_ARRAY_CLASSNAME))
            {
                target = m_metricsManager;
                method = GET_ENABLED_METRICS_METHOD;
            }
            else if (operationName.equals("getMetricsData") && 
                signature.length == 2 && 
                signature[0].equals(METRIC_IDENTITY_ARRAY_CLASSNAME) &&
                signature[1].equals(Boolean.class.getName()))
            {
                target = m_metricsManager;
                method = GET_METRICS_DATA_METHOD;
            }
            else if (operationName.equals("resetMetrics") && signature.length == 0)
            {
                target = m_metricsManager;
                method = RESET_METRICS_METHOD;
            }
            else if (operationName.equals("getEnabledAlerts") && 
                signature.length == 1 && signature[0].equals(METRIC_IDENTITY_ARRAY_CLASSNAME))
            {
                target = m_metricsManager;
                method = GET_ENABLED_ALERTS_METHOD;
            }
            else if (operationName.equals("enableAlerts") && 
                signature.length == 1 && signature[0].equals(ALERT_ARRAY_CLASSNAME))
            {
                target = m_metricsManager;
                method = ENABLE_ALERTS_METHOD;
            }
            else if (operationName.equals("disableAlerts") && 
                signature.length == 1 && signature[0].equals(ALERT_ARRAY_CLASSNAME))
            {
                target = m_metricsManager;
                method = DISABLE_ALERTS_METHOD;
            }
            else if (operationName.equals("replaceEnabledMetrics") && 
                signature.length == 1 && signature[0].equals(METRIC_IDENTITY_ARRAY_CLASSNAME))
            {
                // The manager returns two arrays. Index 0 is handed to the superclass as a
                // disableMetrics call. Index 1 becomes the parameter of the enableMetrics call
                // made by the final super.internalInvoke. Renaming operationName is what turns
                // that fall-through call into enableMetrics, and the signature still fits because
                // both operations take IMetricIdentity[].
                IMetricIdentity[][] ids = (IMetricIdentity[][])
                    internalInvoke(m_metricsManager, operationName, REPLACE_ENABLED_METRICS_METHOD, params);
                
                params[0] = ids[0];
                super.internalInvoke("disableMetrics", params, signature);
                params[0] = ids[1];
                operationName = "enableMetrics";
            }            
            else if (operationName.equals("replaceEnabledAlerts") && 
                signature.length == 1 && signature[0].equals(ALERT_ARRAY_CLASSNAME))
            {
                target = m_metricsManager;
                method = REPLACE_ENABLED_ALERTS_METHOD;
            }
            
            // Only branches that set a target return here. The manager-then-superclass branches
            // leave target null and continue below.
            if (target != null)
            {
                return internalInvoke(target, operationName, method, params);
            }
        }
        catch (MFException e)
        {
            // MF checked and runtime exceptions are passed to the superclass helper unwrapped.
            super.throwWrappedExceptionOnUnload(e);
        }
        catch (MFRuntimeException e)
        {
            super.throwWrappedExceptionOnUnload(e);
        }
        catch (RuntimeException e)
        {
            // Runtime exceptions whose class names start with "java.", such as
            // java.lang.IllegalArgumentException, are passed on as they are. Any other runtime
            // exception is first linked into a new MFRuntimeException.
            if (e.getClass().getName().startsWith("java."))
            {
                super.throwWrappedExceptionOnUnload(e);
            }
            
            MFRuntimeException mfe = new MFRuntimeException();
            mfe.setLinkedException(e);
            
            super.throwWrappedExceptionOnUnload(mfe);
        }
        catch (Exception e)
        {
            // The same split applies to checked exceptions.
            // java.lang.reflect.InvocationTargetException, for instance, starts with "java." and
            // is passed as is; a non-JDK exception is linked into a new MFException.
            if (e.getClass().getName().startsWith("java."))
            {
                super.throwWrappedExceptionOnUnload(e);
            }
            
            MFException mfe = new MFException();
            mfe.setLinkedException(e);
            
            super.throwWrappedExceptionOnUnload(mfe);
        }
        catch (OutOfMemoryError e)
        {
            // OutOfMemoryError must be caught before Error, its superclass, because Java rejects a
            // catch clause for a subclass after one for its superclass. Both are logged at level 1
            // and rethrown.
            logMessage("Failed operation [" + operationName + "] due to insufficient memory...", e, 1);
            
            throw e;
        }
        catch (Error e)
        {
            logMessage("Failed operation [" + operationName + "], trace follows...", e, 1);
            
            throw e;
        }
        
        // Reached for unmatched operations and for the branches that rewrite params for the
        // superclass.
        return super.internalInvoke(operationName, params, signature);
    }
    
    /**
     * Creates the metrics manager once per MBean and returns it as the registrar the component
     * registers its metrics with. A second call throws IllegalStateException.
     */
    IMetricsRegistrar initMetricsManagement(IMetricInfo[] metricInfos)
    {
        if (m_metricsManager != null)
        {
            throw new IllegalStateException("Metrics management already initialized");
        }
        
        try
        {
            // The class is loaded by name through the component's class loader and built
            // reflectively through its IMetricInfo[] constructor, so the manager class is the one
            // that loader resolves. Any failure is wrapped in an MFRuntimeException with the cause
            // linked.
            Class metricsManagerClass =
                m_componentClassLoader.loadClass(MetricsManager.class.getName());
            Constructor constructor = metricsManagerClass.
                getConstructor(new Class[] { IMetricInfo[].class, });
            m_metricsManager = (IMetricsManager)constructor.
                newInstance(new Object[] { metricInfos, });
        }
        catch (Exception e)
        {
            MFRuntimeException mfe = new MFRuntimeException(
                "Failed to initialize metrics management");
            mfe.setLinkedException(e);
                    
            throw mfe;
        }
    
        // init receives the component context after construction and before the registrar is
        // returned, so the component only ever sees an initialised manager.
        m_metricsManager.init(m_componentContext);
    
        return (IMetricsRegistrar)m_metricsManager;
    }
    
    /**
     * Reacts to changes to this MBean's own config element. When this MBean's config ID is under
     * /backupmanager/, it also reacts to any element under /manager/, because applyMetricsAttrs
     * reads a backup's settings from its primary. The superclass handler is called afterwards in
     * every case.
     */
    @Override
    void handleElementChange(IElementChange change)
    {
        IBasicElement element = change.getElement();       
        String configID = element.getIdentity().getName();
        
        if (configID.equals(super.getConfigID()) ||
                (super.getConfigID().startsWith("/backupmanager/") && 
                        configID.startsWith("/manager/")))
        {        
            // A delta carries only the changed attributes. A METRICS change is applied as new,
            // then modified, then deleted sub-attributes, and deleted ones revert to their
            // defaults.
            if (element instanceof IDeltaElement)
            {            
                IDeltaElement changes = (IDeltaElement)element;
                IDeltaAttributeSet attrs = (IDeltaAttributeSet) changes.getDeltaAttributes();             
                String[] mods = attrs.getModifiedAttributesNames();
                try
                {             
                    for (int i = 0; i < mods.length; i++)
                    {                        
                        if (mods[i].equals("METRICS"))
                        {
                            // attrs is rebound to the nested METRICS delta set, so the new,
                            // modified and deleted names refer to metric settings rather than
                            // top-level attributes.
                            attrs = (IDeltaAttributeSet) attrs.getNewValue("METRICS");
                            handleModifiedMetricsAttrs(attrs.getNewAttributesNames(), attrs);
                            handleModifiedMetricsAttrs(attrs.getModifiedAttributesNames(), attrs);
                            handleDeletedMetricsAttrs(attrs.getDeletedAttributesNames());
                        }
                    }
                }
                catch (Exception e)
                {   
                    // Failures are logged at level 2 and not rethrown, so the superclass still
                    // receives the change.
                    m_componentContext.logMessage("Error modifying " + 
                        m_componentName.getComponentName() + " runtime from configuration change, trace follows...",
                        e, 2);
                }
            }
            else    // an entire config element
            {
                // A full element resets every metric setting, with absent values falling back to
                // their defaults.
                applyMetricsAttrs((IElement) element);
            }
        }
        
        super.handleElementChange(change);
    }
    
    /**
     * Applies the refresh interval, collection interval and repeat-alert setting from an element's
     * METRICS set to the manager, using 20 seconds, 10 minutes and false for anything missing.
     * Without a manager it changes nothing. Errors, such as a value of the wrong type failing its
     * cast, are logged at level 2.
     */
    private void applyMetricsAttrs(IElement element)
    {
        IAttributeSet amAttributes = element.getAttributes();
        
        // check if this is a backup manager's config element
        if (element.getIdentity().getName().startsWith("/backupmanager/"))
        {
            // A backup manager's element points to its primary through CONFIG_ELEMENT_REFERENCES,
            // and the primary's attributes are used instead. If either reference is missing, the
            // method returns and leaves the current settings untouched.
            IAttributeSet backupRefs = (IAttributeSet) amAttributes.getAttribute(
                    "CONFIG_ELEMENT_REFERENCES");
            if (backupRefs == null)
            {
                return;
            }
            
            Reference primaryRef = (Reference) backupRefs.getAttribute(
                    "PRIMARY_AM_CONFIG_ELEMENT_REF");
            if (primaryRef == null)
            {
                return;
            }
            
            IElement primaryEl = m_componentContext.getConfiguration(
                    primaryRef.getElementName(), true);
            amAttributes = primaryEl.getAttributes();
        }
        
        try
        {
            IAttributeSet metricsAS = (IAttributeSet)amAttributes.getAttribute("METRICS");
              
            if (m_metricsManager != null)
            {
                // if there are metrics configuration attributes
                if (metricsAS != null)
                {
                    Integer refreshInterval = (Integer)metricsAS.
                        getAttribute("REFRESH_INTERVAL");
                    if (refreshInterval != null)
                    {
                        // Configuration holds seconds, so a value of 15 sets 15000 ms.
                        m_metricsManager.setRefreshInterval(refreshInterval.longValue() * 1000L);
                    }                    
                    else
                    {
                        m_metricsManager.setRefreshInterval(20 * 1000L);
                    }
                    
                    Integer collectionInterval = (Integer)metricsAS.
                        getAttribute("COLLECTION_INTERVAL");
                    if (collectionInterval != null)
                    {
                        // Configuration holds minutes, so a value of 3 sets 180000 ms.
                        m_metricsManager.setCollectionInterval(collectionInterval.longValue() * 60 * 1000L);
                    }                    
                    else
                    {
                        m_metricsManager.setCollectionInterval(10 * 60 * 1000L);
                    }
                    
                    Boolean repeatAlerts = (Boolean)metricsAS.
                        getAttribute("REPEAT_ALERT_NOTIFICATIONS");
                    if (repeatAlerts != null)
                    {
                        m_metricsManager.setRepeatMetricAlerts(repeatAlerts.booleanValue());
                    }                    
                    else
                    {
                        m_metricsManager.setRepeatMetricAlerts(false);
                    }

                }
                else    // no config attributes, set to default values
                {
                    m_metricsManager.setRefreshInterval(20 * 1000L);
                    m_metricsManager.setCollectionInterval(10 * 60 * 1000L);
                    m_metricsManager.setRepeatMetricAlerts(false);
                }
                
            }
        }
        catch (Exception e)
        {
            m_componentContext.logMessage(
                "Failed to configure metric settings, trace follows...",
                e, 2);
        }
    }
    
    /**
     * Called with the new names and then the modified names from the same delta. Each recognised
     * name takes its value from the delta's new values and is converted as in applyMetricsAttrs.
     * Unrecognised names are ignored, and exceptions propagate to the catch in
     * handleElementChange.
     */
    private void handleModifiedMetricsAttrs(String[] attributeNames, IDeltaAttributeSet attrs) throws Exception
    {
        for (int i = 0; i < attributeNames.length; i++)
        {
            if (attributeNames[i].equals("REFRESH_INTERVAL"))
            {
                m_metricsManager.setRefreshInterval(
                        ((Integer)attrs.getNewValue("REFRESH_INTERVAL")).
                        longValue() * 1000L);
            }
            
            if (attributeNames[i].equals("COLLECTION_INTERVAL"))
            {
                m_metricsManager.setCollectionInterval(
                        ((Integer)attrs.getNewValue("COLLECTION_INTERVAL")).
                        longValue() * 60 * 1000L);
            }
            
            if (attributeNames[i].equals("REPEAT_ALERT_NOTIFICATIONS"))
            {
                m_metricsManager.setRepeatMetricAlerts(
                        ((Boolean)attrs.getNewValue("REPEAT_ALERT_NOTIFICATIONS")).
                        booleanValue());
            }
            
        }
    }
    
    /**
     * Deleting a setting restores its default: 20 seconds, 10 minutes, or false.
     */
    private void handleDeletedMetricsAttrs(String[] attributeNames) throws Exception
    {
        for (int i = 0; i < attributeNames.length; i++)
        {
            if (attributeNames[i].equals("REFRESH_INTERVAL"))
            {
                m_metricsManager.setRefreshInterval(20 * 1000L);
            }
            
            if (attributeNames[i].equals("COLLECTION_INTERVAL"))
            {
                m_metricsManager.setCollectionInterval(10 * 60 * 1000L);
            }
            
            if (attributeNames[i].equals("REPEAT_ALERT_NOTIFICATIONS"))
            {
                m_metricsManager.setRepeatMetricAlerts(false);
            }
        }
    }
    
    /**
     * Both overrides have empty bodies, so requests to add a shared path or class name are ignored
     * and nothing is thrown.
     */
    @Override
    void addSharedPath(URL url) throws UnsupportedOperationException
    {
    }
    
    @Override
    void addSharedClassname(String classname) throws UnsupportedOperationException
    {

    }
    
    //
    // Inner classes
    //
    
    public class ContextImpl implements IComponentContext, IChangeRegistration
    {
        /**
         * Every method except initMetricsManagement forwards through ComponentMBean.super, which
         * calls the AbstractMBean implementation directly and bypasses any override in
         * ComponentMBean.
         */
        public Context getInitialContext()
        {
            return ComponentMBean.super.getInitialContext();
        }
        
        public ICanonicalName getComponentName()
        {
            return m_componentName;
        }
        
        /**
         * The one-argument form passes a null config ID to the superclass; the constructor's
         * configuration fetch goes through this path.
         */
        public IElement getConfiguration(boolean acceptChanges)
        {            
            return ComponentMBean.super.getConfiguration(null, acceptChanges);
        }
        
        public IElement getConfiguration(String configID, boolean acceptChanges)
        {
            return ComponentMBean.super.getConfiguration(configID, acceptChanges);
        }

        public IElement getConfiguration(String configID, boolean acceptChanges, boolean alwaysFromDS)
        {
            return ComponentMBean.super.getConfiguration(configID, acceptChanges, alwaysFromDS);
        }

        public IElement getFSConfiguration(String path, boolean notify)
        {
            return ComponentMBean.super.getFSConfiguration(path, notify);
        }
        
        public IElement getFSConfiguration(String path, boolean notify, boolean alwaysFromDS)
        {
            return ComponentMBean.super.getFSConfiguration(path, notify, alwaysFromDS);
        }

        public String getPrivateSubDir(String baseDir)
        {
            return ComponentMBean.super.getPrivateSubDir(baseDir);
        }

        public IElement registerFileChangeInterest(String path)
        {
            return ComponentMBean.super.registerFileChangeInterest(path);
        }
        
        public void unregisterFileChangeInterest(String path)
        {            
            ComponentMBean.super.unregisterFileChangeInterest(path);
        }

        /**
         * Performs the lookup as "Administrator" when running on a scheduler execution thread. The
         * current user ID is saved first and restored in finally, so the change ends with the call
         * even if the lookup throws. Other threads keep their user ID.
         */
        public IElement[] getConfigurations(String[] configIDs, boolean[] acceptChanges)
        {
            String currentUserID = TaskScheduler.getCurrentUserID();
            
            if (TaskScheduler.isExecutionThread())
            {
                ((TaskScheduler.ExecutionThread)Thread.currentThread()).setUserID("Administrator");
            }
            
            try
            {
                return ComponentMBean.super.getConfigurations(configIDs, acceptChanges);
            }
            finally
            {
                if (TaskScheduler.isExecutionThread())
                {
                    ((TaskScheduler.ExecutionThread)Thread.currentThread()).setUserID(currentUserID);
                }
            }
        }

        /**
         * Returns null for any input rather than an array.
         */
        public IElement[] getFSConfigurations(String[] paths, boolean notify)
        {
            // not implemented
            return null;
        }

        public IElement[] getConfigurations(String dirName, boolean acceptChanges)
        {
            return ComponentMBean.super.getConfigurations(dirName, acceptChanges);
        }

        public File getLocalFile(String path)
        throws MFException
        {
              return ComponentMBean.super.getLocalFile(path);
        }
         
        /**
         * In category 0, only subcategory text 0 combined with one of the two state texts the
         * static block advertises for start and stop is allowed. Anything else in that category,
         * such as state text 2, throws IllegalArgumentException. Other categories pass straight
         * through.
         */
        public INotification createNotification(short category, String subCategory, String eventName, int severityLevel)
        {
            if (category == 0)
            {
                if (!subCategory.equals(INotification.SUBCATEGORY_TEXT[0]))
                {
                    throw new IllegalArgumentException("Illegal to create system notifications");
                }
                
                if (!eventName.equals(IComponentState.STATE_TEXT[3]) &&
                    !eventName.equals(IComponentState.STATE_TEXT[1]))
                {
                    throw new IllegalArgumentException("Illegal to create system notifications");                    
                }
            }
            
            return ComponentMBean.super.createNotification(category, subCategory, eventName, severityLevel);
        }
        
        public void sendNotification(INotification notification)
        {
            ComponentMBean.super.sendNotification(notification);
        }

        public void logMessage(String message, int severityLevel)
        {
            ComponentMBean.super.logMessage(message, severityLevel);
        }

        public void logMessage(String message, Throwable exception, int severityLevel)
        {
            ComponentMBean.super.logMessage(message, exception, severityLevel);
        }

        public void logMessage(Throwable exception, int severityLevel)
        {
            ComponentMBean.super.logMessage(exception, severityLevel);
        }

        public boolean registerErrorCondition(String errorMessage, int errorLevel)
        {
            return ComponentMBean.super.registerErrorCondition(errorMessage, errorLevel);
        }
        
        /**
         * Maps to the superclass clearError, the same method the JMX clearError operation reaches
         * reflectively.
         */
        public void clearErrorCondition()
        {
            ComponentMBean.super.clearError();
        }

        /**
         * Passes false as the third superclass argument for every task scheduled through the
         * context.
         */
        public void scheduleTask(Runnable task, Date startTime)
        {
            ComponentMBean.super.scheduleTask(task, startTime, false);
        }
        
        public void cancelTask(Runnable task)
        {
            ComponentMBean.super.cancelTask(task);
        }

        public void fireAttributeChangeHandlers()
        {
            ComponentMBean.super.fireAttributeChangeHandlers();
        }
        
        public void registerAttributeChangeHandler(AttributeName name, IAttributeChangeHandler handler)
        {
            ComponentMBean.super.registerAttributeChangeHandler(name, handler);
        }
        
        public void unregisterAttributeChangeHandler(AttributeName name)
        {
            ComponentMBean.super.unregisterAttributeChangeHandler(name);
        }
        
        /**
         * Uses ComponentMBean.this rather than super, so the single-initialisation guard and
         * class-loader construction in this class apply.
         */
        public IMetricsRegistrar initMetricsManagement(IMetricInfo[] metricInfos)
        {
            return ComponentMBean.this.initMetricsManagement(metricInfos);
        }

        public IElement getContainerConfiguration(boolean acceptsChanges)
        {
            return ComponentMBean.super.getContainerConfiguration(acceptsChanges);
        }

        public IAttributeSet getDeploymentParameters()
        {
        	return ComponentMBean.super.getDeploymentParameters();
        }

        /**
         * Throws UnsupportedOperationException whatever connection is passed.
         */
        public Object setFaultDetectionConnection(Object jmsConnection)
            throws Exception
        {
            throw new UnsupportedOperationException();
        }
    }
}
