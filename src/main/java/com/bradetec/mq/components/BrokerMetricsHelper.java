/*
 * Connects a fixed list of broker classes to the metrics framework by calling their static methods
 * through reflection. init runs once. It stores the component context, then gathers the metric
 * descriptions from each class's getMetricsInfo and hands them to initMetricsManagement, which
 * returns the registrar. Next it registers alert tag properties for the broker name and routing
 * node name. Last, it enables every non-dynamic metric plus any internal metrics named in a system
 * property. enableMetrics and disableMetrics send an id array to the matching static method on
 * each class in the list. All state is static, and every method that uses the registrar or the
 * context needs init to have run first.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.info.INotificationInfo;
import com.bradetec.mf.common.info.InfoFactory;
import com.bradetec.mf.common.info.impl.NotificationInfo;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.impl.MetricsManager;
import com.bradetec.mf.common.runtime.INotification;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import progress.message.broker.AgentConnection;
import progress.message.broker.AgentListener;
import progress.message.broker.AgentSender;
import progress.message.broker.BaseAgentQueue;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.Config;
import progress.message.broker.LogManager;

public final class BrokerMetricsHelper {
    
    /**
     * Set only by init; a second init throws IllegalStateException. Used for configuration lookups
     * and for logging reflective errors.
     */
    private static IComponentContext m_mfContext;
    /**
     * Registrar returned by initMetricsManagement and null until then. The interval and
     * repeat-alert accessors dereference it.
     */
    private static IMetricsRegistrar m_metricsRegistrar;
    
    /**
     * Typed zero-length array passed to toArray, so the result is an IMetricInfo[] rather than an
     * Object[].
     */
    private static final IMetricInfo[] EMPTY_METRIC_INFO_ARRAY  = new IMetricInfo[0];
    
    // Classes whose static metrics methods are invoked reflectively
    private static final Class[] DELEGATES = new Class[] {
        AgentListener.class, 
        AgentSender.class, 
        AgentConnection.class, 
        BaseAgentQueue.class,
        LogManager.class,
        BrokerDatabase.class
		};
    
    // System property holding a ';' separated list of internal metric names to enable
    private static final String ENABLE_METRICS_PROPERTY = "bradetec.mq.enableMetrics";

    /**
     * When true, getManagementInfo and enableInternalMetrics print their results to standard
     * output.
     */
    private static boolean      DEBUG = false;
    
    /**
     * Being synchronized makes the null check and the assignment one step across threads.
     * m_mfContext is assigned before getMetricsInfo runs because getMetricsInfo logs its
     * reflection errors through it.
     */
    static synchronized void init(IComponentContext mfContext) {
        if (m_mfContext != null) {
            throw new IllegalStateException("Context already set");
        }
        
        m_mfContext = mfContext;
        
        // Allow metrics to be enabled
        IMetricInfo[] metricInfos = getMetricsInfo();
        m_metricsRegistrar = m_mfContext.initMetricsManagement(metricInfos);
        
        // Get config values and register as Alert Tags
        // For backup broker, get tag values from the primary config ref
        IElement config = m_mfContext.getConfiguration(true);
        IAttributeSet attrs = config.getAttributes();
        // For an MQ_BACKUPBROKER element, the tags come from the primary broker's element, which
        // is found through PRIMARY_CONFIG_ELEMENT_REF. attrs is replaced with that element's
        // attributes, and the lookups below use it.
        if (config.getIdentity().getType().equals("MQ_BACKUPBROKER")) {
            IAttributeSet bcers = (IAttributeSet) attrs.getAttribute("CONFIG_ELEMENT_REFERENCES");
            Reference pref = (Reference) bcers.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
            config = m_mfContext.getConfiguration(pref.getElementName(), true);
            attrs = config.getAttributes();
        }
        
        IAttributeSet cers = (IAttributeSet) attrs.getAttribute("CONFIG_ELEMENT_REFERENCES");
        
        // A cluster reference is optional. When present, its element's ROUTING_NODE_NAME becomes
        // the candidate for the Routing tag.
        Reference clusterReference = (Reference) cers.getAttribute("CLUSTER_CONFIG_ELEMENT_REF");
        String clusterNodeName = null;
        if (clusterReference != null) {
            IAttributeSet cattrs = m_mfContext.getConfiguration(clusterReference.getElementName(), false).getAttributes();
            clusterNodeName = (String) cattrs.getAttribute("ROUTING_NODE_NAME");
        }
        
        HashMap attributes = new HashMap();
        attributes.put("Broker", attrs.getAttribute("BROKER_NAME"));
        
        IAttributeSet routingAttrs = (IAttributeSet) attrs.getAttribute("BROKER_ROUTING_PARAMETERS");
        // Routing tag priority is the cluster node name first, then ROUTING_NODE_NAME under
        // BROKER_ROUTING_PARAMETERS. If neither exists, the map holds only the Broker key.
        if (clusterNodeName != null) {
            attributes.put("Routing", clusterNodeName);
        } else if (routingAttrs != null) {
            attributes.put("Routing", routingAttrs.getAttribute("ROUTING_NODE_NAME"));
        }
        
        // Uses the same notification type value, 2, that getManagementInfo gives its alert
        // descriptions.
        m_metricsRegistrar.registerAlertNotificationProperties((short) 2, attributes);
        
        // Only non-dynamic metrics are enabled here; enableInternalMetrics then adds the
        // property-named ones.
        enableMetrics(getStaticMetricIDs(metricInfos));
        enableInternalMetrics();
    }
    
    public static IMetricsRegistrar getMetricsRegistrar() {
        return m_metricsRegistrar;
    }
    
    /**
     * Every delegate that has the method receives the same ids array. An exception inside a
     * delegate, or an access failure, is logged at level 2, and the loop goes on to the next
     * class. With Config.DEBUG set, the ids' names are logged first as a newline-separated list.
     */
    static void enableMetrics(IMetricIdentity[] ids) {
        if (Config.DEBUG) {
        	String s = "";
        	for (int i = 0; i < ids.length; i++) {
				s += "\n - " + ids[i].getName();
				
			}
        	BrokerComponent.getComponentContext().logMessage("BrokerMetricsHelper - enableMetrics : " + s, 3);
        }
        
        String method = "enableMetrics";
        
        for (int i = 0; i < DELEGATES.length; i++) {
            Method m = null;

            try {
                // getMethod finds only public methods, so a non-public enableMetrics counts as
                // absent and that class is skipped.
                m = DELEGATES[i].getMethod(method, new Class[] {IMetricsRegistrar.class, IMetricIdentity[].class});
            } catch (NoSuchMethodException e) {
                // Ignore - not all classes need to support this method
            }
            
            if (m != null) {
                String err = "Error invoking method " + method + " on component " + DELEGATES[i].getName();
                try {
                    m.invoke(null, new Object[] { m_metricsRegistrar, ids });
                } catch (InvocationTargetException e) {
                    m_mfContext.logMessage(err, e, 2);
                } catch (IllegalAccessException e) {
                    m_mfContext.logMessage(err, e, 2);
                }
            }
        }
    }
    
    /**
     * Same reflective fan-out as enableMetrics, with the same error handling but no debug listing.
     */
    static void disableMetrics(IMetricIdentity[] ids) {
        String method = "disableMetrics";
        
        for (int i = 0; i < DELEGATES.length; i++) {
            Method m = null;

            try {
                m = DELEGATES[i].getMethod(method, new Class[] {IMetricsRegistrar.class, IMetricIdentity[].class});
            } catch (NoSuchMethodException e) {
                // Ignore - not all classes need to support this method
            }
            
            if (m != null) {
                String err = "Error invoking method " + method + " on component " + DELEGATES[i].getName();
                try {
                    m.invoke(null, new Object[] { m_metricsRegistrar, ids });
                } catch (InvocationTargetException e) {
                    m_mfContext.logMessage(err, e, 2);
                } catch (IllegalAccessException e) {
                    m_mfContext.logMessage(err, e, 2);
                }
            }
        }
    }
    
    /**
     * Chooses the class by name prefix. For example, "queue.x" goes to BaseAgentQueue and
     * "connection.x" goes to AgentConnection. Any other name, such as "broker.x", throws
     * MFRuntimeException.
     */
    static String[] getInstanceMetricNames(IMetricIdentity id) {
        if (id.getName().startsWith("queue.")) {
            return BaseAgentQueue.getInstanceMetricNames(id);
        } else if (id.getName().startsWith("connection.")) {
            return AgentConnection.getInstanceMetricNames(id);
        } 
        
        throw new MFRuntimeException("No support for instances relating to metric " + id.getName());
    }
    
    /**
     * These accessors delegate straight to the registrar, and the setters pass on its MFException
     * unchanged.
     */
    static long getMetricsRefreshInterval() {
        return m_metricsRegistrar.getRefreshInterval();
    }
    
    static void setMetricsRefreshInterval(long interval) throws MFException {
        m_metricsRegistrar.setRefreshInterval(interval);
    }
    
    static long getMetricsCollectionInterval() {
        return m_metricsRegistrar.getCollectionInterval();
    }
    
    static void setMetricsCollectionInterval(long interval) throws MFException {
        m_metricsRegistrar.setCollectionInterval(interval);
    }
    
    static boolean getRepeatMetricAlerts() {
        return m_metricsRegistrar.getRepeatMetricAlerts();
    }
    
    static void setRepeatMetricAlerts(boolean repeat) throws MFException {
        m_metricsRegistrar.setRepeatMetricAlerts(repeat);
        
    }
    
    /**
     * Returns an array of INotificationInfo objects for each type of metric alert supported. 
     */
    static INotificationInfo[] getManagementInfo() {
        // Metric descriptions are gathered again through reflection on each call. Only metrics
        // that support high or low threshold alerts produce an entry, named after the metric and
        // described as "Alert for metric " followed by that name.
        ArrayList infos = new ArrayList();
        
        IMetricInfo[] metricsInfos = getMetricsInfo();
        for (int i = 0; i < metricsInfos.length; i++) {
            if (metricsInfos[i].supportsHighThresholdAlerts() ||
                metricsInfos[i].supportsLowThresholdAlerts()) {
                infos.add(
                    InfoFactory.createNotificationInfo(
                        (short) 2,
                        INotification.SUBCATEGORY_TEXT[4],
                        metricsInfos[i].getMetricIdentity().getName(),
                        "Alert for metric " + 
                            metricsInfos[i].getMetricIdentity().getName()
                        )
                    );
            }
        }

        INotificationInfo[] ret = 
            (INotificationInfo[]) infos.toArray(new INotificationInfo[0]);
        
        if (DEBUG) {
        	for (int i = 0; i < ret.length; i++) {
				NotificationInfo inf = (NotificationInfo) ret[i];
				System.out.println("INotification = " + i + "\n " + 
								Arrays.toString(inf.getNotifTypes()) +
								" name = " + inf.getName() + 
								" Description = " + inf.getDescription());
			}
        }
        
        return ret;
    }
    
    /**
     * Joins each delegate's returned List in DELEGATES order. A class without a public no-argument
     * getMetricsInfo adds nothing, and one that throws is logged at level 2 and skipped.
     */
    private static IMetricInfo[] getMetricsInfo() {
        ArrayList infos = new ArrayList();
        
        String method = "getMetricsInfo";
        
        for (int i = 0; i < DELEGATES.length; i++) {
            Method m = null;

            try {
                m = DELEGATES[i].getMethod(method, (Class[]) null);
            } catch (NoSuchMethodException e) {
                // Ignore - not all classes need to publish metrics info
            }
            
            if (m != null) {
                String err = "Error invoking method " + method + " on component " + DELEGATES[i].getName();
                try {
                    List ret = (List) m.invoke(null, (Object[]) null);
                    infos.addAll(ret);
                } catch (InvocationTargetException e) {
                    m_mfContext.logMessage(err, e, 2);
                } catch (IllegalAccessException e) {
                    m_mfContext.logMessage(err, e, 2);
                }
            }
        }
        
        IMetricInfo[] metricInfos = (IMetricInfo[]) infos.toArray(EMPTY_METRIC_INFO_ARRAY);
        
        return metricInfos;
    }
    
    /**
     * Keeps order and drops dynamic entries. For example, infos [a static, b dynamic, c static]
     * give the ids of a and c, in that order.
     */
    private static IMetricIdentity[] getStaticMetricIDs(IMetricInfo[] metricInfos) {
        ArrayList staticMetricsIDs = new ArrayList();
        
        for (int i = 0; i < metricInfos.length; i++) {
            if (!metricInfos[i].isDynamic()) {
                staticMetricsIDs.add(metricInfos[i].getMetricIdentity());
            }
        }
        
        return (IMetricIdentity[]) staticMetricsIDs.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY);
    }
    
    // internal metrics
    private static void enableInternalMetrics() {
        // The property holds metric names separated by ';'. If it is not set, no internal metrics
        // are enabled.
        String enableMetrics = System.getProperty(ENABLE_METRICS_PROPERTY);
		
		if (Config.DEBUG) {
			BrokerComponent.getComponentContext().logMessage("BrokerMetricsHelper: enableInternalMetrics = " + enableMetrics, 3);
		}
        if (enableMetrics == null) {
            return;
        }
        
        try {
            ArrayList internalMetricIds = new ArrayList();
            
            // StringTokenizer skips empty tokens, so "a;;b;" yields identities for a and b only.
            StringTokenizer st = new StringTokenizer(enableMetrics, ";");
            while (st.hasMoreTokens()) {
                String name = st.nextToken();

                IMetricIdentity id = MetricsFactory.createMetricIdentity(name);
                internalMetricIds.add(id);
            }
            
            // The registrar is cast to MetricsManager, and the ids returned by enableAllMetrics
            // are then passed to the delegates. Any exception, including a failed cast or a bad
            // name, is caught below and logged at level 2 together with the property value.
            IMetricIdentity[] intIds 
            		= ((MetricsManager) m_metricsRegistrar).enableAllMetrics( 
            				(IMetricIdentity[]) internalMetricIds.toArray(IMetricIdentity.EMPTY_METRIC_IDENTITY_ARRAY));
            
            if (DEBUG) {
            	System.out.println("internal ids = " + intIds.length);
            	for (int i = 0; i < intIds.length; i++) {
					System.out.println(" - " + intIds[i]);
				}
            }
            
            BrokerMetricsHelper.enableMetrics(intIds);
            
        } catch (Exception e) {
            String err = "Error enabling internal metrics: " + enableMetrics;
            m_mfContext.logMessage(err, e, 2);
        } 
    }
}
