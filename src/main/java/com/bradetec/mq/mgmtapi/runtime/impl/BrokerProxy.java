/*
 * Gives Java callers a typed view of one broker management MBean by forwarding each call through a
 * JMX connector client to the MBean named by the ObjectName given at construction. Attribute
 * getters fetch one named attribute and cast it to a wrapper type. Setters wrap a value in a
 * javax.management.Attribute. Operations pack their parameters into an Object array, matched
 * position by position with an array of declared class names, and then call invoke. Each method
 * other than the constructor catches any Exception, including a failed cast, and rethrows it as
 * ProxyRuntimeException, so callers only meet unchecked failures. The only state the methods share
 * is the connector and object name kept by AbstractProxy, and the browse and message-header tokens
 * returned by the create methods are the types that the browse, trim, timeout, close, fetch,
 * search and remove methods take back.
 */
package com.bradetec.mq.mgmtapi.runtime.impl;

import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;
import com.bradetec.mf.mgmtapi.runtime.impl.AbstractProxy;
import com.bradetec.mq.common.runtime.IBrowseToken;
import com.bradetec.mq.common.runtime.IConnectionMemberDetails;
import com.bradetec.mq.common.runtime.IDurableSubscriptionData;
import com.bradetec.mq.common.runtime.IMessage;
import com.bradetec.mq.common.runtime.IMessageHeader;
import com.bradetec.mq.common.runtime.IMessageHeaderToken;
import com.bradetec.mq.mgmtapi.runtime.IBrokerProxy;

import java.util.ArrayList;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/*
 * Broker mbean Proxy
 */
public final class BrokerProxy extends AbstractProxy implements IBrokerProxy
{
    /**
     * constructor taking the jmx connector client and MBean registration id.
     */
    public BrokerProxy(JMSConnectorClient connectorClient,
        ObjectName registreeName)
    {
        // Only the connector and the name are passed up. The methods below read them back as
        // m_connector and m_objectName, and this class never reassigns them, so which MBean a
        // proxy talks to is settled by this call.
        super(connectorClient, registreeName);
    }


    /**
     *  Get multiple attribute values from the target object. 
     *  @param attributes list of attributes
     *  @return AttributeList list of retrieved attributes
     */
    public AttributeList getAttributes(String attributes[])
    {
        // Reads several attributes with one connector call instead of one getAttribute call per
        // name. Each string in the array must spell an attribute exactly as the getters below do,
        // for example "BrokerName" or "Uptime". The values come back untyped inside the
        // AttributeList, and the caller must cast them.
        try
        {
            // The array is handed over as given. A null or empty array, duplicate names and
            // unknown names are not checked here, so how they are treated is decided by the
            // connector and the MBean.
            return (m_connector.getAttributes(m_objectName, attributes));
        }
        catch (Exception e)
        {
            // Catching Exception means checked JMX and I/O failures and unchecked errors from the
            // connector all leave as the same unchecked ProxyRuntimeException, built from the
            // caught exception. A caller that needs the specific failure must look inside that
            // exception rather than catch the JMX types.
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     *  Set multiple attribute values on the target object. 
     *  @param attributes list of attributes and their values
     *  @return AttributeList list of the attributes that actually updated
     */
    public AttributeList setAttributes(AttributeList attributes)
    {
        try
        {
            // The list is not inspected here. Each entry's name must match an attribute the MBean
            // lets callers write, and of the names in this class only four have dedicated setters
            // below: MetricsCollectionInterval, MetricsRefreshInterval, RepeatMetricAlerts and
            // TraceMask.
            return (m_connector.setAttributes(m_objectName, attributes));
        }
        catch (Exception e)
        {
            // Only failures thrown by the connector reach this catch. A name that was simply not
            // updated shows up as its absence from the returned list, so a caller should compare
            // that list with what it sent.
            throw new ProxyRuntimeException(e);
        }
    }


    /**
     * get BrokerName attribute.
     */
    public String getBrokerName()
    {
        try
        {
            // The cast sits inside the try, so an attribute value of another type reaches the
            // caller as a ProxyRuntimeException wrapping a ClassCastException, not as a raw cast
            // error. A null value casts cleanly and is returned as null. Every getter below
            // follows this pattern with its own name and type.
            return (String) m_connector.getAttribute(m_objectName,
                "BrokerName");
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    /**
     * get Classname attribute.
     */
    public String getClassname()
    {
        try
        {
            // The attribute name is a case-sensitive string that must match the MBean's own, so
            // "Classname" and "ClassName" would be different attributes. A misspelling is caught
            // only at run time by the connector, never by the compiler.
            return (String) m_connector.getAttribute(m_objectName,
                "Classname");
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    /**
     * get Classpath attribute.
     */
    public String getClasspath()
    {
        try
        {
            // The value is returned as one String exactly as the MBean reports it. Nothing here
            // splits it into entries or checks its format.
            return (String) m_connector.getAttribute(m_objectName,
                "Classpath");
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    /**
     * get ClusterName attribute.
     */
    public String getClusterName()
    {
        try
        {
            // If the connector returns null for ClusterName, the caller receives null rather than
            // an exception, because casting null to String succeeds.
            return (String) m_connector.getAttribute(m_objectName,
                "ClusterName");
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    /**
     * get ConfigID attribute.
     */
    public String getConfigID()
    {
        try
        {
            return (String) m_connector.getAttribute(m_objectName,
                "ConfigID");
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    /**
     * get DBCompactState attribute.
     */
    public Integer getDBCompactState()
    {
        try
        {
            // The numeric and text forms of the compaction state are separate attributes read by
            // separate calls, so reading both this way can see the state change between the two
            // reads. Passing both names to getAttributes fetches them in one request.
            return (Integer) m_connector.getAttribute(m_objectName,
                "DBCompactState");
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    /**
     * get DBCompactStateString attribute.
     */
    public String getDBCompactStateString()
    {
        try
        {
            return (String) m_connector.getAttribute(m_objectName,
                "DBCompactStateString");
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    /**
     * get LastError attribute.
     */
    public String getLastError()
    {
        try
        {
            // LastError, LastErrorLevel and LastErrorLevelString are three related attributes read
            // by three separate calls. Passing all three names to getAttributes takes them in a
            // single request.
            return (String) m_connector.getAttribute(m_objectName,
                "LastError");
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    /**
     * get LastErrorLevel attribute.
     */
    public Integer getLastErrorLevel()
    {
        try
        {
            // The cast target is Integer, so the MBean must report this attribute as an Integer. A
            // Long or Short value would fail the cast even when the number fits, because casting a
            // boxed object never converts it.
            return (Integer) m_connector.getAttribute(m_objectName,
                "LastErrorLevel");
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    /**
     * get LastErrorLevelString attribute.
     */
    public String getLastErrorLevelString()
    {
        try
        {
            return (String) m_connector.getAttribute(m_objectName,
                "LastErrorLevelString");
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    /**
     * get MetricsCollectionInterval attribute.
     */
    public Integer getMetricsCollectionInterval()
    {
        try
        {
            // Reads the value that setMetricsCollectionInterval writes. A read right after a write
            // goes through the connector again, because this class has no fields of its own and
            // keeps no copy.
            return (Integer) m_connector.getAttribute(m_objectName,
                "MetricsCollectionInterval");
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    /**
     * get MetricsRefreshInterval attribute.
     */
    public Integer getMetricsRefreshInterval()
    {
        try
        {
            return (Integer) m_connector.getAttribute(m_objectName,
                "MetricsRefreshInterval");
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    /**
     * get ReleaseVersion attribute.
     */
    public String getReleaseVersion()
    {
        try
        {
            return (String) m_connector.getAttribute(m_objectName,
                "ReleaseVersion");
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    /**
     * get RepeatMetricAlerts attribute.
     */
    public Boolean getRepeatMetricAlerts()
    {
        try
        {
            // The Boolean comes back boxed and may be null. A caller that unboxes it into a
            // boolean gets a NullPointerException at the call site, which is outside this method's
            // try and is not wrapped.
            return (Boolean) m_connector.getAttribute(m_objectName,
                "RepeatMetricAlerts");
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    /**
     * get ReplicationState attribute.
     */
    public Integer getReplicationState()
    {
        try
        {
            // ReplicationState and ReplicationStateString are separate attributes, like the other
            // numeric and String pairs here, and are fetched by separate connector calls.
            return (Integer) m_connector.getAttribute(m_objectName,
                "ReplicationState");
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    /**
     * get ReplicationStateString attribute.
     */
    public String getReplicationStateString()
    {
        try
        {
            return (String) m_connector.getAttribute(m_objectName,
                "ReplicationStateString");
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    /**
     * get ReplicationType attribute.
     */
    public String getReplicationType()
    {
        try
        {
            return (String) m_connector.getAttribute(m_objectName,
                "ReplicationType");
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    /**
     * get RoutingNodeName attribute.
     */
    public String getRoutingNodeName()
    {
        try
        {
            return (String) m_connector.getAttribute(m_objectName,
                "RoutingNodeName");
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    /**
     * get SecurityEnabled attribute.
     */
    public Boolean getSecurityEnabled()
    {
        try
        {
            return (Boolean) m_connector.getAttribute(m_objectName,
                "SecurityEnabled");
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    /**
     * get State attribute.
     */
    public Short getState()
    {
        try
        {
            // Unlike the other numeric getters, this one casts to Short, so the MBean's State
            // value must be a Short. An Integer holding 3 would still fail the cast and be
            // rethrown as ProxyRuntimeException, because boxed values are neither widened nor
            // narrowed by a cast.
            return (Short) m_connector.getAttribute(m_objectName,
                "State");
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    /**
     * get StateString attribute.
     */
    public String getStateString()
    {
        try
        {
            return (String) m_connector.getAttribute(m_objectName,
                "StateString");
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    /**
     * get TraceMask attribute.
     */
    public Integer getTraceMask()
    {
        try
        {
            // TraceMask is read here as an Integer and setTraceMask writes an Integer, so a value
            // read here can be written back unchanged.
            return (Integer) m_connector.getAttribute(m_objectName,
                "TraceMask");
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    /**
     * get TraceMaskValues attribute.
     */
    public String getTraceMaskValues()
    {
        try
        {
            // TraceMaskValues is a separate String attribute. Nothing in this class derives it
            // from TraceMask or checks that the two agree.
            return (String) m_connector.getAttribute(m_objectName,
                "TraceMaskValues");
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    /**
     * get Uptime attribute.
     */
    public Long getUptime()
    {
        try
        {
            // Uptime is cast to Long, the only Long attribute read in this class. Its unit is
            // whatever the MBean uses, because nothing here converts it.
            return (Long) m_connector.getAttribute(m_objectName,
                "Uptime");
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }


    /**
     * Set metricsCollectionInterval attribute.
     */
    public void setMetricsCollectionInterval(Integer iMetricsCollectionInterval)
    {
        try
        {
            // The name string must match the getter's attribute name exactly, case included. The
            // boxed value, null included, is sent unchecked, so any range rule for the interval is
            // enforced only by the MBean.
            Attribute attribute = new Attribute("MetricsCollectionInterval", iMetricsCollectionInterval);
            // No result of setAttribute is used, so success is known only by the absence of an
            // exception. Reading back with getMetricsCollectionInterval confirms the stored value.
            m_connector.setAttribute(m_objectName, attribute);
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    /**
     * Set metricsRefreshInterval attribute.
     */
    public void setMetricsRefreshInterval(Integer iMetricsRefreshInterval)
    {
        try
        {
            // Same pattern as setMetricsCollectionInterval, using the name
            // "MetricsRefreshInterval". A null Integer is passed through rather than rejected.
            Attribute attribute = new Attribute("MetricsRefreshInterval", iMetricsRefreshInterval);
            m_connector.setAttribute(m_objectName, attribute);
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    /**
     * Set repeatMetricAlerts attribute.
     */
    public void setRepeatMetricAlerts(Boolean bRepeatMetricAlerts)
    {
        try
        {
            // The Boolean is wrapped as is, so passing null sends a null attribute value, not
            // false.
            Attribute attribute = new Attribute("RepeatMetricAlerts", bRepeatMetricAlerts);
            m_connector.setAttribute(m_objectName, attribute);
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }
    /**
     * Set traceMask attribute.
     */
    public void setTraceMask(Integer sTraceMask)
    {
        try
        {
            // The whole TraceMask value is replaced. To change only part of it, a caller must read
            // getTraceMask, combine and write back. This class holds no lock, so two such
            // read-modify-write sequences from different callers can overwrite each other.
            Attribute attribute = new Attribute("TraceMask", sTraceMask);
            m_connector.setAttribute(m_objectName, attribute);
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the activateWaitingBroker(  ) method.
     *  returns void
     */
    public void activateWaitingBroker() 
    {
        try
        {
            // A no-argument operation still needs an argument array and a signature array of equal
            // length, here both empty. The empty signature is what selects the zero-parameter form
            // of the operation.
            Object args[] = {  };
            String types[] = {  };
            // The result of invoke is discarded, so only a thrown exception tells the caller that
            // the operation did not complete.
            m_connector.invoke(m_objectName,
                "activateWaitingBroker",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the cancelReliableSequences( ArrayList ) method.
     *  returns void
     */
    public void cancelReliableSequences(ArrayList cehList) 
    {
        try
        {
            // The list is passed as a single parameter and is not checked here. A null or empty
            // list goes to the MBean as is.
            Object args[] = { cehList };
            // The signature entry names the declared parameter type, java.util.ArrayList, not
            // List. The MBean matches operations by these strings, so the entry must equal the
            // type in the operation's signature, whatever the runtime class of the argument.
            String types[] = { "java.util.ArrayList" };
            m_connector.invoke(m_objectName,
                "cancelReliableSequences",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the clearDuplicateDetectionData(  ) method.
     *  returns void
     */
    public void clearDuplicateDetectionData() 
    {
        try
        {
            Object args[] = {  };
            String types[] = {  };
            m_connector.invoke(m_objectName,
                "clearDuplicateDetectionData",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the clearError(  ) method.
     *  returns void
     */
    public void clearError() 
    {
        try
        {
            Object args[] = {  };
            String types[] = {  };
            m_connector.invoke(m_objectName,
                "clearError",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the closeBrowser( IBrowseToken ) method.
     *  returns void
     */
    public void closeBrowser(IBrowseToken browser) 
    {
        try
        {
            // This method takes back an IBrowseToken of the kind the two browse-token create
            // methods return. Nothing here tracks which tokens are open, so closing a token twice,
            // or closing one never created, is left to the MBean.
            Object args[] = { browser };
            // The signature uses the interface name rather than the token's concrete class,
            // because matching is against the operation's declared parameter type.
            String types[] = { "com.bradetec.mq.common.runtime.IBrowseToken" };
            m_connector.invoke(m_objectName,
                "closeBrowser",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the commitPreparedXABranches( java.lang.Integer[]... ) method.
     *  returns void
     */
    public void commitPreparedXABranches(Integer transactionIds[] ) 
    {
        try
        {
            // The Integer array is wrapped as the single element of args, so the MBean receives
            // one Integer[] parameter. Assigning the array itself to args would spread its entries
            // across separate parameters, and they would no longer match the one-entry signature.
            Object args[] = { transactionIds };
        // This is the name Class.getName gives Integer[], the form JMX signatures use for array
        // types. Writing "java.lang.Integer[]" instead would not match the operation.
        String types[] = { "[Ljava.lang.Integer;" };
            m_connector.invoke(m_objectName,
                "commitPreparedXABranches",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the createDurableBrowseToken( java.lang.String, java.lang.String, java.lang.String, java.lang.Boolean, java.lang.Boolean ) method.
     *  returns IBrowseToken
     */
    public IBrowseToken createDurableBrowseToken(java.lang.String userId, java.lang.String clientId, java.lang.String subscriptionId, java.lang.Boolean refreshRequired, java.lang.Boolean isConnectionConsumer) 
    {
        try
        {
            // The five values line up by position with the five names below. The first three are
            // all Strings, so swapping userId and clientId in this array would still match the
            // signature and would send the values to the wrong parameters without any error.
            Object args[] = { userId, clientId, subscriptionId, refreshRequired, isConnectionConsumer };
        String types[] = { "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.Boolean", "java.lang.Boolean" };
            // The returned token is the argument that getBrowseMessages, setBrowseInactiveTimeout,
            // trimMessages and closeBrowser take. A null result casts cleanly and is returned as
            // null.
            return  (IBrowseToken)m_connector.invoke(m_objectName,
                "createDurableBrowseToken",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the createDurableBrowseTokenFromDSD( IDurableSubscriptionData, java.lang.Boolean ) method.
     *  returns IBrowseToken
     */
    public IBrowseToken createDurableBrowseTokenFromDSD(IDurableSubscriptionData subscriptionData, java.lang.Boolean refreshDurable) 
    {
        try
        {
            // The subscription is passed as one IDurableSubscriptionData object instead of the
            // user, client and subscription id strings used by createDurableBrowseToken. The
            // Boolean goes second, matching the two-entry signature.
            Object args[] = { subscriptionData, refreshDurable };
        String types[] = { "com.bradetec.mq.common.runtime.IDurableSubscriptionData", "java.lang.Boolean" };
            return  (IBrowseToken)m_connector.invoke(m_objectName,
                "createDurableBrowseTokenFromDSD",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the createDurableMessageHeaderToken( java.lang.String, java.lang.String, java.lang.String, java.lang.Boolean, java.lang.String ) method.
     *  returns IMessageHeaderToken
     */
    public IMessageHeaderToken createDurableMessageHeaderToken(java.lang.String userId, java.lang.String clientId, java.lang.String subscriptionId, java.lang.Boolean refreshRequired, java.lang.String jmsMessageId) 
    {
        try
        {
            // This uses the same three id strings and the same refresh flag as
            // createDurableBrowseToken, but its fifth argument is a message id String instead of a
            // Boolean. The two signatures therefore differ only in their last entry.
            Object args[] = { userId, clientId, subscriptionId, refreshRequired, jmsMessageId };
        String types[] = { "java.lang.String", "java.lang.String", "java.lang.String", "java.lang.Boolean", "java.lang.String" };
            // The header token returned here is the argument that getMessage, searchMessage and
            // removeMessage accept.
            return  (IMessageHeaderToken)m_connector.invoke(m_objectName,
                "createDurableMessageHeaderToken",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the createDurableMessageHeaderTokenDSD( IDurableSubscriptionData, java.lang.String ) method.
     *  returns IMessageHeaderToken
     */
    public IMessageHeaderToken createDurableMessageHeaderTokenDSD(IDurableSubscriptionData subscriptionData, java.lang.String jmsMessageId) 
    {
        try
        {
            Object args[] = { subscriptionData, jmsMessageId };
        String types[] = { "com.bradetec.mq.common.runtime.IDurableSubscriptionData", "java.lang.String" };
            // This method returns the same token type as createDurableMessageHeaderToken, built
            // from subscription data plus a message id. Its operation name has no "From", unlike
            // createDurableBrowseTokenFromDSD, and the string must stay exactly as the MBean names
            // it.
            return  (IMessageHeaderToken)m_connector.invoke(m_objectName,
                "createDurableMessageHeaderTokenDSD",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the deleteDurableSubscriptions( java.lang.String, java.util.ArrayList ) method.
     *  returns void
     */
    public void deleteDurableSubscriptions(String userId, ArrayList subscriptionIDList) 
    {
        try
        {
            // The user id and the list of subscription ids are separate parameters. Neither is
            // checked here, so a null or empty list reaches the MBean unchanged.
            Object args[] = { userId, subscriptionIDList };
        String types[] = { "java.lang.String", "java.util.ArrayList" };
            m_connector.invoke(m_objectName,
                "deleteDurableSubscriptions",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the deleteGlobalQueueAdvertisements( java.util.ArrayList ) method.
     *  returns void
     */
    public void deleteGlobalQueueAdvertisements(ArrayList queueList) 
    {
        try
        {
            Object args[] = { queueList };
        String types[] = { "java.util.ArrayList" };
            m_connector.invoke(m_objectName,
                "deleteGlobalQueueAdvertisements",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the deleteQueueMessages( java.util.ArrayList ) method.
     *  returns void
     */
    public void deleteQueueMessages(ArrayList queueList) 
    {
        try
        {
            // The queue list is sent as one ArrayList parameter. Its element type is not stated
            // here, so entries of the wrong kind surface only as an error from the MBean.
            Object args[] = { queueList };
        String types[] = { "java.util.ArrayList" };
            m_connector.invoke(m_objectName,
                "deleteQueueMessages",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the deleteRemoteSubscriptions( java.util.ArrayList ) method.
     *  returns void
     */
    public void deleteRemoteSubscriptions(ArrayList topicList) 
    {
        try
        {
            Object args[] = { topicList };
        String types[] = { "java.util.ArrayList" };
            m_connector.invoke(m_objectName,
                "deleteRemoteSubscriptions",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the disableAlerts( IAlert[] ) method.
     *  returns void
     */
    public void disableAlerts(IAlert alerts[]) 
    {
        try
        {
            // As with the Integer arrays, the IAlert array is one element of args. This keeps it a
            // single parameter that matches the one-entry signature.
            Object args[] = { alerts };
        // The array type is written in Class.getName form: "[L", then the element class name, then
        // ";".
        String types[] = { "[Lcom.bradetec.mf.common.metrics.IAlert;" };
            m_connector.invoke(m_objectName,
                "disableAlerts",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the disableMetrics( IMetricIdentity[] ) method.
     *  returns void
     */
    public void disableMetrics( IMetricIdentity ids[])         
    {
        try
        {
            Object args[] = { ids };
        String types[] = { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;" };
            m_connector.invoke(m_objectName,
                "disableMetrics",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the dropConnections( java.util.ArrayList ) method.
     *  returns void
     */
    public void dropConnections(ArrayList list) 
    {
        try
        {
            // The connections to drop are whatever the list holds. Nothing here checks the element
            // types, so mismatched entries surface only as a wrapped error from the MBean.
            Object args[] = { list };
        String types[] = { "java.util.ArrayList" };
            m_connector.invoke(m_objectName,
                "dropConnections",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the enableAlerts( IAlert[] ) method.
     *  returns void
     */
    public void enableAlerts(IAlert alerts[]) 
    {
        try
        {
            Object args[] = { alerts };
        String types[] = { "[Lcom.bradetec.mf.common.metrics.IAlert;" };
            m_connector.invoke(m_objectName,
                "enableAlerts",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the enableMetrics( IMetricIdentity[] ) method.
     *  returns void
     */
    public void enableMetrics(IMetricIdentity ids[]) 
    {
        try
        {
            Object args[] = { ids };
        String types[] = { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;" };
            m_connector.invoke(m_objectName,
                "enableMetrics",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the forceCRLUpdate( java.lang.String ) method.
     *  returns void
     */
    public void forceCRLUpdate(String distributionPoint) 
    {
        try
        {
            // The distribution point string is passed unchecked as the operation's only parameter.
            Object args[] = { distributionPoint };
        String types[] = { "java.lang.String" };
            m_connector.invoke(m_objectName,
                "forceCRLUpdate",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getActiveMetrics( IMetricIdentity[] ) method.
     *  returns IMetricIdentity[]
     */
    public IMetricIdentity[] getActiveMetrics(IMetricIdentity ids[]) 
    {
        try
        {
            Object args[] = { ids };
        String types[] = { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;" };
            // The cast to IMetricIdentity[] checks the runtime array type, not just its contents.
            // An Object[] filled with identities would fail it, so the MBean must return an array
            // created as IMetricIdentity[].
            return  (IMetricIdentity[])m_connector.invoke(m_objectName,
                "getActiveMetrics",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getBrowseMessages( IBrowseToken, java.lang.Integer ) method.
     *  returns ArrayList
     */
    public ArrayList getBrowseMessages(IBrowseToken ibt, java.lang.Integer numMessages) 
    {
        try
        {
            Object args[] = { ibt, numMessages };
        String types[] = { "com.bradetec.mq.common.runtime.IBrowseToken", "java.lang.Integer" };
            // This returns a raw ArrayList whose element type is not stated here. numMessages is
            // sent as given, so any bound on it is applied by the MBean.
            return  (ArrayList)m_connector.invoke(m_objectName,
                "getBrowseMessages",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getConnectionMemberDetails( java.util.ArrayList ) method.
     *  returns ArrayList
     */
    public ArrayList getConnectionMemberDetails(ArrayList ids) 
    {
        try
        {
            Object args[] = { ids };
        String types[] = { "java.util.ArrayList" };
            // A second getConnectionMemberDetails takes a Long, and the two operations are told
            // apart only by this signature string. It must stay "java.util.ArrayList" for the list
            // form to be chosen.
            return  (ArrayList)m_connector.invoke(m_objectName,
                "getConnectionMemberDetails",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getConnectionMemberDetails( java.lang.Long ) method.
     *  returns IConnectionMemberDetails
     */
    public IConnectionMemberDetails getConnectionMemberDetails(java.lang.Long id) 
    {
        try
        {
            Object args[] = { id };
        String types[] = { "java.lang.Long" };
            // The "java.lang.Long" signature entry selects this form. It returns a single
            // IConnectionMemberDetails, while the list form returns an ArrayList.
            return  (IConnectionMemberDetails)m_connector.invoke(m_objectName,
                "getConnectionMemberDetails",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getConnections( java.lang.String ) method.
     *  returns ArrayList
     */
    public ArrayList getConnections(java.lang.String pattern) 
    {
        try
        {
            Object args[] = { pattern };
        String types[] = { "java.lang.String" };
            // The pattern string is passed unchanged. Its syntax is defined by the MBean, not
            // here.
            return  (ArrayList)m_connector.invoke(m_objectName,
                "getConnections",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getConnectionTree( java.util.ArrayList, java.lang.Integer ) method.
     *  returns ArrayList
     */
    public ArrayList getConnectionTree(ArrayList connIds, java.lang.Integer maxLevel) 
    {
        try
        {
            Object args[] = { connIds, maxLevel };
        String types[] = { "java.util.ArrayList", "java.lang.Integer" };
            // The list of connection ids and the level limit pair by position with
            // "java.util.ArrayList" and "java.lang.Integer". A null maxLevel is sent as null, not
            // defaulted.
            return  (ArrayList)m_connector.invoke(m_objectName,
                "getConnectionTree",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getCRLList(  ) method.
     *  returns String[]
     */
    public String[] getCRLList() 
    {
        try
        {
            Object args[] = {  };
            String types[] = {  };
            // The cast to String[] requires the MBean to return an array created as String[], not
            // an Object[] that happens to hold Strings.
            return  (String[])m_connector.invoke(m_objectName,
                "getCRLList",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getDurableSubscriptions( java.lang.String ) method.
     *  returns ArrayList
     */
    public ArrayList getDurableSubscriptions(java.lang.String userId) 
    {
        try
        {
            Object args[] = { userId };
        String types[] = { "java.lang.String" };
            return  (ArrayList)m_connector.invoke(m_objectName,
                "getDurableSubscriptions",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getEnabledAlerts( IMetricIdentity[] ) method.
     *  returns IAlert[]
     */
    public IAlert[] getEnabledAlerts(IMetricIdentity ids[] ) 
    {
        try
        {
            Object args[] = { ids };
        String types[] = { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;" };
            // The argument is an array of metric identities, but the result is cast to IAlert[],
            // so the array types going in and coming out differ.
            return  (IAlert[])m_connector.invoke(m_objectName,
                "getEnabledAlerts",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getEnabledMetrics( IMetricIdentity[] ) method.
     *  returns IMetricIdentity[]
     */
    public IMetricIdentity[] getEnabledMetrics(IMetricIdentity ids[]) 
    {
        try
        {
            Object args[] = { ids };
        String types[] = { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;" };
            return  (IMetricIdentity[])m_connector.invoke(m_objectName,
                "getEnabledMetrics",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getExternalUsers( java.lang.String ) method.
     *  returns String[]
     */
    public String[] getExternalUsers(java.lang.String refDN) 
    {
        try
        {
            Object args[] = { refDN };
        String types[] = { "java.lang.String" };
            return  (String[])m_connector.invoke(m_objectName,
                "getExternalUsers",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getGlobalQueueAdvertisements( java.lang.String ) method.
     *  returns ArrayList
     */
    public ArrayList getGlobalQueueAdvertisements(java.lang.String pattern) 
    {
        try
        {
            Object args[] = { pattern };
        String types[] = { "java.lang.String" };
            return  (ArrayList)m_connector.invoke(m_objectName,
                "getGlobalQueueAdvertisements",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getInstanceMetricNames( IMetricIdentity ) method.
     *  returns String[]
     */
    public String[] getInstanceMetricNames(IMetricIdentity identity) 
    {
        try
        {
            Object args[] = { identity };
        String types[] = { "com.bradetec.mf.common.metrics.IMetricIdentity" };
            return  (String[])m_connector.invoke(m_objectName,
                "getInstanceMetricNames",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getMessage( IMessageHeaderToken ) method.
     *  returns IMessage
     */
    public IMessage getMessage(IMessageHeaderToken messageHeaderToken) 
    {
        try
        {
            Object args[] = { messageHeaderToken };
        String types[] = { "com.bradetec.mq.common.runtime.IMessageHeaderToken" };
            // getMessage returns a full IMessage for a header token, while searchMessage returns
            // an IMessageHeader for the same token type. Both are separate invoke calls.
            return  (IMessage)m_connector.invoke(m_objectName,
                "getMessage",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getMetricsData( IMetricIdentity[], java.lang.Boolean ) method.
     *  returns IMetricsData
     */
    public IMetricsData getMetricsData(IMetricIdentity ids[], java.lang.Boolean resetAfterFetch) 
    {
        try
        {
            // The resetAfterFetch flag travels beside the array as a second parameter. It is not
            // defaulted here, so null is sent as null.
            Object args[] = { ids, resetAfterFetch };
        String types[] = { "[Lcom.bradetec.mf.common.metrics.IMetricIdentity;", "java.lang.Boolean" };
            return  (IMetricsData)m_connector.invoke(m_objectName,
                "getMetricsData",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getMetricsInfo(  ) method.
     *  returns IMetricInfo[]
     */
    public IMetricInfo[] getMetricsInfo() 
    {
        try
        {
            Object args[] = {  };
            String types[] = {  };
            // This takes no arguments and returns the metric descriptions as IMetricInfo[],
            // subject to the same array-type cast rule as getActiveMetrics.
            return  (IMetricInfo[])m_connector.invoke(m_objectName,
                "getMetricsInfo",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getPreparedXABranches(  ) method.
     *  returns ArrayList
     */
    public ArrayList getPreparedXABranches() 
    {
        try
        {
            Object args[] = {  };
            String types[] = {  };
            return  (ArrayList)m_connector.invoke(m_objectName,
                "getPreparedXABranches",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getQueues( java.lang.String ) method.
     *  returns ArrayList
     */
    public ArrayList getQueues(java.lang.String pattern) 
    {
        try
        {
            Object args[] = { pattern };
        String types[] = { "java.lang.String" };
            return  (ArrayList)m_connector.invoke(m_objectName,
                "getQueues",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getReliableReceiveSequences(  ) method.
     *  returns ArrayList
     */
    public ArrayList getReliableReceiveSequences() 
    {
        try
        {
            Object args[] = {  };
            String types[] = {  };
            return  (ArrayList)m_connector.invoke(m_objectName,
                "getReliableReceiveSequences",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getReliableSendSequences(  ) method.
     *  returns ArrayList
     */
    public ArrayList getReliableSendSequences() 
    {
        try
        {
            Object args[] = {  };
            String types[] = {  };
            return  (ArrayList)m_connector.invoke(m_objectName,
                "getReliableSendSequences",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getRemoteSubscriptionSummary( java.lang.String, java.lang.Boolean ) method.
     *  returns ArrayList
     */
    public ArrayList getRemoteSubscriptionSummary(java.lang.String pool, java.lang.Boolean includeSubTopics) 
    {
        try
        {
            Object args[] = { pool, includeSubTopics };
        String types[] = { "java.lang.String", "java.lang.Boolean" };
            // Two getRemoteSubscriptionSummary overloads share one operation name. The extra
            // "java.lang.Boolean" signature entry routes this call to the two-parameter form.
            return  (ArrayList)m_connector.invoke(m_objectName,
                "getRemoteSubscriptionSummary",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getRemoteSubscriptionSummary( java.lang.String ) method.
     *  returns ArrayList
     */
    public ArrayList getRemoteSubscriptionSummary(java.lang.String pool) 
    {
        try
        {
            Object args[] = { pool };
        String types[] = { "java.lang.String" };
            // The one-entry signature selects the single-parameter form. No value for
            // includeSubTopics is supplied here, so any default comes from the MBean.
            return  (ArrayList)m_connector.invoke(m_objectName,
                "getRemoteSubscriptionSummary",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getRemoteSubscriptionTopics( java.lang.String, java.lang.String ) method.
     *  returns ArrayList
     */
    public ArrayList getRemoteSubscriptionTopics(java.lang.String pool, java.lang.String topic) 
    {
        try
        {
            Object args[] = { pool, topic };
        String types[] = { "java.lang.String", "java.lang.String" };
            return  (ArrayList)m_connector.invoke(m_objectName,
                "getRemoteSubscriptionTopics",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getReplicationConnections(  ) method.
     *  returns String[]
     */
    public String[] getReplicationConnections() 
    {
        try
        {
            Object args[] = {  };
            String types[] = {  };
            return  (String[])m_connector.invoke(m_objectName,
                "getReplicationConnections",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getReplicationConnectionState( java.lang.String ) method.
     *  returns Integer
     */
    public Integer getReplicationConnectionState(String connectionId) 
    {
        try
        {
            Object args[] = { connectionId };
        String types[] = { "java.lang.String" };
            // The state comes back as an Integer. The String form,
            // getReplicationConnectionStateString, takes the same id but is a separate invoke, so
            // the two reads can differ if the state changes between them.
            return  (Integer)m_connector.invoke(m_objectName,
                "getReplicationConnectionState",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getReplicationConnectionStateString( java.lang.String ) method.
     *  returns String
     */
    public String getReplicationConnectionStateString(java.lang.String connectionId) 
    {
        try
        {
            Object args[] = { connectionId };
        String types[] = { "java.lang.String" };
            return  (String)m_connector.invoke(m_objectName,
                "getReplicationConnectionStateString",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getRoutingStatistics( java.lang.String ) method.
     *  returns ArrayList
     */
    public ArrayList getRoutingStatistics(java.lang.String pool) 
    {
        try
        {
            Object args[] = { pool };
        String types[] = { "java.lang.String" };
            return  (ArrayList)m_connector.invoke(m_objectName,
                "getRoutingStatistics",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getSubscribers( java.lang.String, java.lang.String ) method.
     *  returns ArrayList
     */
    public ArrayList getSubscribers(java.lang.String connectId, java.lang.String topicPattern) 
    {
        try
        {
            Object args[] = { connectId, topicPattern };
        String types[] = { "java.lang.String", "java.lang.String" };
            // getSubscribers has three overloads, told apart only by signature: two Strings here,
            // an ArrayList, and a Long.
            return  (ArrayList)m_connector.invoke(m_objectName,
                "getSubscribers",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getSubscribers( java.util.ArrayList ) method.
     *  returns ArrayList
     */
    public ArrayList getSubscribers(ArrayList topics) 
    {
        try
        {
            Object args[] = { topics };
        String types[] = { "java.util.ArrayList" };
            // The single "java.util.ArrayList" entry picks the topic-list overload of
            // getSubscribers.
            return  (ArrayList)m_connector.invoke(m_objectName,
                "getSubscribers",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getSubscribers( java.lang.Long ) method.
     *  returns ArrayList
     */
    public ArrayList getSubscribers(java.lang.Long connId) 
    {
        try
        {
            Object args[] = { connId };
        String types[] = { "java.lang.Long" };
            // The value is sent as a Long to match the "java.lang.Long" entry, which is what
            // separates this overload from the other two.
            return  (ArrayList)m_connector.invoke(m_objectName,
                "getSubscribers",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the getUsersWithDurableSubscriptions( java.lang.String ) method.
     *  returns ArrayList
     */
    public ArrayList getUsersWithDurableSubscriptions(java.lang.String pattern) 
    {
        try
        {
            Object args[] = { pattern };
        String types[] = { "java.lang.String" };
            return  (ArrayList)m_connector.invoke(m_objectName,
                "getUsersWithDurableSubscriptions",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the initDuplicateDetectionStore( java.lang.Short ) method.
     *  returns void
     */
    public void initDuplicateDetectionStore(final java.lang.Short sourceType) 
    {
        try
        {
            // The final modifier only stops reassignment inside this method. The value is sent as
            // a Short and must stay a Short to match the "java.lang.Short" signature entry.
            Object args[] = { sourceType };
        String types[] = { "java.lang.Short" };
            m_connector.invoke(m_objectName,
                "initDuplicateDetectionStore",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the initMessageStore( java.lang.Short ) method.
     *  returns void
     */
    public void initMessageStore(final java.lang.Short sourceType) 
    {
        try
        {
            // This has the same Short-based signature as initDuplicateDetectionStore and differs
            // only in the operation name.
            Object args[] = { sourceType };
        String types[] = { "java.lang.Short" };
            m_connector.invoke(m_objectName,
                "initMessageStore",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the reconcileRemoteSubscriptions( java.util.ArrayList ) method.
     *  returns void
     */
    public void reconcileRemoteSubscriptions(ArrayList remoteSubs) 
    {
        try
        {
            Object args[] = { remoteSubs };
        String types[] = { "java.util.ArrayList" };
            m_connector.invoke(m_objectName,
                "reconcileRemoteSubscriptions",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the refreshSecurity( java.lang.String ) method.
     *  returns Boolean
     */
    public Boolean refreshSecurity(java.lang.String user) 
    {
        try
        {
            Object args[] = { user };
        String types[] = { "java.lang.String" };
            // refreshSecurity is the only operation in this class that returns a Boolean. A null
            // result is returned as null, and unboxing it at the call site would throw outside
            // this method's catch.
            return  (Boolean)m_connector.invoke(m_objectName,
                "refreshSecurity",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the reload(  ) method.
     *  returns void
     */
    public void reload() 
    {
        try
        {
            Object args[] = {  };
            String types[] = {  };
            m_connector.invoke(m_objectName,
                "reload",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the removeMessage( IMessageHeaderToken ) method.
     *  returns void
     */
    public void removeMessage(IMessageHeaderToken messageHeaderToken) 
    {
        try
        {
            Object args[] = { messageHeaderToken };
        String types[] = { "com.bradetec.mq.common.runtime.IMessageHeaderToken" };
            // Any result of the operation is discarded. Success is signalled only by the absence
            // of a ProxyRuntimeException.
            m_connector.invoke(m_objectName,
                "removeMessage",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the resetMetrics(  ) method.
     *  returns void
     */
    public void resetMetrics() 
    {
        try
        {
            Object args[] = {  };
            String types[] = {  };
            m_connector.invoke(m_objectName,
                "resetMetrics",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the rollbackPreparedXABranches( java.lang.Integer[]... ) method.
     *  returns void
     */
    public void rollbackPreparedXABranches(Integer transactionIds[])
    {
        try
        {
            Object args[] = { transactionIds };
        // This uses the same array wrapping and signature as commitPreparedXABranches, differing
        // only in the operation name, so the same Integer[] of ids can be passed to either method.
        String types[] = { "[Ljava.lang.Integer;" };
            m_connector.invoke(m_objectName,
                "rollbackPreparedXABranches",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the searchMessage( IMessageHeaderToken ) method.
     *  returns IMessageHeader
     */
    public IMessageHeader searchMessage(IMessageHeaderToken token) 
    {
        try
        {
            Object args[] = { token };
        String types[] = { "com.bradetec.mq.common.runtime.IMessageHeaderToken" };
            // The cast to IMessageHeader happens inside the try, so a result of another type is
            // wrapped like any other failure.
            return  (IMessageHeader)m_connector.invoke(m_objectName,
                "searchMessage",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the setBrowseInactiveTimeout( IBrowseToken, java.lang.Integer ) method.
     *  returns void
     */
    public void setBrowseInactiveTimeout(IBrowseToken ibt, java.lang.Integer timeout) 
    {
        try
        {
            Object args[] = { ibt, timeout };
        // The timeout here is an Integer, while trimMessages takes a Long. Each signature entry
        // must match its own operation's declared type.
        String types[] = { "com.bradetec.mq.common.runtime.IBrowseToken", "java.lang.Integer" };
            m_connector.invoke(m_objectName,
                "setBrowseInactiveTimeout",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the start(  ) method.
     *  returns void
     */
    public void start() 
    {
        try
        {
            Object args[] = {  };
            String types[] = {  };
            // This takes no arguments and returns nothing. The effect of starting is visible only
            // through attributes such as State and StateString, read by separate calls.
            m_connector.invoke(m_objectName,
                "start",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the startDBCompact(  ) method.
     *  returns void
     */
    public void startDBCompact() 
    {
        try
        {
            Object args[] = {  };
            String types[] = {  };
            // startDBCompact and startDBCompactWorkdir are separately named operations, not
            // overloads. This one takes no directory.
            m_connector.invoke(m_objectName,
                "startDBCompact",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the startDBCompactWorkdir( java.lang.String ) method.
     *  returns void
     */
    public void startDBCompactWorkdir(java.lang.String targetHome) 
    {
        try
        {
            Object args[] = { targetHome };
        String types[] = { "java.lang.String" };
            // The target directory string is passed unchecked as the only parameter.
            m_connector.invoke(m_objectName,
                "startDBCompactWorkdir",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the stop(  ) method.
     *  returns void
     */
    public void stop() 
    {
        try
        {
            Object args[] = {  };
            String types[] = {  };
            // Like start, this is a no-argument void operation whose result is discarded.
            m_connector.invoke(m_objectName,
                "stop",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the stopDBCompact(  ) method.
     *  returns void
     */
    public void stopDBCompact() 
    {
        try
        {
            Object args[] = {  };
            String types[] = {  };
            m_connector.invoke(m_objectName,
                "stopDBCompact",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the syncMessageStore( java.lang.String ) method.
     *  returns void
     */
    public void syncMessageStore(java.lang.String sourceWorkingDir) 
    {
        try
        {
            Object args[] = { sourceWorkingDir };
        String types[] = { "java.lang.String" };
            // The source directory string is passed unchecked. Any validation of the path happens
            // in the MBean.
            m_connector.invoke(m_objectName,
                "syncMessageStore",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }

    /**
     * Invoke the trimMessages( IBrowseToken, java.lang.Long ) method.
     *  returns void
     */
    public void trimMessages(IBrowseToken ibt, java.lang.Long timeout) 
    {
        try
        {
            Object args[] = { ibt, timeout };
        // The Long timeout pairs with "java.lang.Long" in the signature. Passing an Integer-typed
        // entry here would not match the operation.
        String types[] = { "com.bradetec.mq.common.runtime.IBrowseToken", "java.lang.Long" };
            m_connector.invoke(m_objectName,
                "trimMessages",
                args,
                types                
                );
        }
        catch (Exception e)
        {
            throw new ProxyRuntimeException(e);
        }
    }


    /**
     * Add a notification listener
     */
    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
    {
        try
        {
            // This registers against the same MBean name that the other calls use. The filter and
            // handback are passed through unchanged, and under the JMX NotificationListener
            // contract the handback is given back to the listener with each notification.
            m_connector.addNotificationListener(m_objectName, listener, filter, handback);
        }
        catch (Exception e)
        {
            // A failure to register the listener reaches the caller only as ProxyRuntimeException,
            // so the caller cannot assume the listener was added.
            throw new ProxyRuntimeException(e);
        }
    }
    /**
     * Remove listener
     */
    public void removeNotificationListener(NotificationListener listener )
    {
        try
        {
            // Only the listener is passed, not a filter or handback, so this form cannot pick one
            // of several registrations of the same listener that differ by filter or handback.
            m_connector.removeNotificationListener(m_objectName, listener);
        }
        catch (Exception e)
        {
            // A failure to remove the listener, for example when it was never registered, is
            // rethrown as the same unchecked ProxyRuntimeException as every other failure here.
            throw new ProxyRuntimeException(e);
        }
    }

}
