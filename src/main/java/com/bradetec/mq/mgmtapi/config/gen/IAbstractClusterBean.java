/*
 * Declares the configuration contract for a cluster bean. It holds scalar settings (names,
 * intervals, timeouts and a flow-to-disk flag) and two structured attributes: ClusterMembers, a
 * string-keyed map of beans, and ConfigElementReferences, a sub-bean holding references to other
 * beans. Scalar attributes are read and written directly. The two structured ones have no setter
 * and are changed through the objects they return. Every method declares MgmtException.
 */
package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IClusterBean;

/**
 * The int and boolean attributes use primitives, so their getters cannot report absence, and no
 * top-level attribute here has a fallback overload, the string ones included.
 */
public interface IAbstractClusterBean extends IMgmtBeanBase
{
    //ClusterFcMonitorInterval attribute accessors
    int getClusterFcMonitorInterval()
        throws MgmtException;

    /**
     * The int carries no unit or bounds in this signature. The matching metadata getter is the
     * only descriptive hook the interface offers for it.
     */
    void setClusterFcMonitorInterval(int clusterFcMonitorInterval)
        throws MgmtException;

    IMgmtAttributeMetaData getClusterFcMonitorIntervalMetaData()
        throws MgmtException;

    //ClusterMembers attribute accessors
    IClusterBean.IClusterMembers getClusterMembers()
        throws MgmtException;

    IMgmtAttributeMetaData getClusterMembersMetaData()
        throws MgmtException;

    //ConfigElementReferences attribute accessors
    IClusterBean.IClusterReferencesType getConfigElementReferences()
        throws MgmtException;

    IMgmtAttributeMetaData getConfigElementReferencesMetaData()
        throws MgmtException;

    //ClusterName attribute accessors
    String getClusterName()
        throws MgmtException;

    void setClusterName(String clusterName)
        throws MgmtException;

    IMgmtAttributeMetaData getClusterNameMetaData()
        throws MgmtException;

    //ClusterBrokerPingInterval attribute accessors
    int getClusterBrokerPingInterval()
        throws MgmtException;

    void setClusterBrokerPingInterval(int clusterBrokerPingInterval)
        throws MgmtException;

    IMgmtAttributeMetaData getClusterBrokerPingIntervalMetaData()
        throws MgmtException;

    //ClusterBrokerPingTimeout attribute accessors
    int getClusterBrokerPingTimeout()
        throws MgmtException;

    void setClusterBrokerPingTimeout(int clusterBrokerPingTimeout)
        throws MgmtException;

    IMgmtAttributeMetaData getClusterBrokerPingTimeoutMetaData()
        throws MgmtException;

    //ClusterFlowToDisk attribute accessors
    boolean getClusterFlowToDisk()
        throws MgmtException;

    void setClusterFlowToDisk(boolean clusterFlowToDisk)
        throws MgmtException;

    IMgmtAttributeMetaData getClusterFlowToDiskMetaData()
        throws MgmtException;

    //ClusterBrokerConnectTimeout attribute accessors
    int getClusterBrokerConnectTimeout()
        throws MgmtException;

    void setClusterBrokerConnectTimeout(int clusterBrokerConnectTimeout)
        throws MgmtException;

    IMgmtAttributeMetaData getClusterBrokerConnectTimeoutMetaData()
        throws MgmtException;

    //RoutingNodeName attribute accessors
    String getRoutingNodeName()
        throws MgmtException;

    void setRoutingNodeName(String routingNodeName)
        throws MgmtException;

    IMgmtAttributeMetaData getRoutingNodeNameMetaData()
        throws MgmtException;


    /***************************************  
     * Abstract sub bean interfaces
     **************************************/

    public interface IAbstractClusterReferencesType extends IMgmtSubBeanBase
    {
        //GlobalSubscriptionsConfigElementRef attribute accessors
        IMgmtBeanBase getGlobalSubscriptionsConfigElementRef()
            throws MgmtException;
        /**
         * The fallback overload takes a bean of the reference's type, named for use when no
         * reference is set. Each of the five references in this sub-bean has one.
         */
        IMgmtBeanBase getGlobalSubscriptionsConfigElementRef(IMgmtBeanBase defaultValueIfAbsent)
            throws MgmtException;

        /**
         * The setter takes any IMgmtBeanBase; the signature does not narrow which kind of bean a
         * routing, policy, domain or queue reference may point to.
         */
        void setGlobalSubscriptionsConfigElementRef(IMgmtBeanBase globalSubscriptionsConfigElementRef)
            throws MgmtException;

        IMgmtAttributeMetaData getGlobalSubscriptionsConfigElementRefMetaData()
            throws MgmtException;

        //RoutingConfigElementRef attribute accessors
        IMgmtBeanBase getRoutingConfigElementRef()
            throws MgmtException;
        IMgmtBeanBase getRoutingConfigElementRef(IMgmtBeanBase defaultValueIfAbsent)
            throws MgmtException;

        void setRoutingConfigElementRef(IMgmtBeanBase routingConfigElementRef)
            throws MgmtException;

        IMgmtAttributeMetaData getRoutingConfigElementRefMetaData()
            throws MgmtException;

        //AuthorizationPolicyConfigElementRef attribute accessors
        IMgmtBeanBase getAuthorizationPolicyConfigElementRef()
            throws MgmtException;
        IMgmtBeanBase getAuthorizationPolicyConfigElementRef(IMgmtBeanBase defaultValueIfAbsent)
            throws MgmtException;

        void setAuthorizationPolicyConfigElementRef(IMgmtBeanBase authorizationPolicyConfigElementRef)
            throws MgmtException;

        IMgmtAttributeMetaData getAuthorizationPolicyConfigElementRefMetaData()
            throws MgmtException;

        //AuthenticationDomainConfigElementRef attribute accessors
        IMgmtBeanBase getAuthenticationDomainConfigElementRef()
            throws MgmtException;
        IMgmtBeanBase getAuthenticationDomainConfigElementRef(IMgmtBeanBase defaultValueIfAbsent)
            throws MgmtException;

        void setAuthenticationDomainConfigElementRef(IMgmtBeanBase authenticationDomainConfigElementRef)
            throws MgmtException;

        IMgmtAttributeMetaData getAuthenticationDomainConfigElementRefMetaData()
            throws MgmtException;

        //QueueConfigElementRef attribute accessors
        IMgmtBeanBase getQueueConfigElementRef()
            throws MgmtException;
        IMgmtBeanBase getQueueConfigElementRef(IMgmtBeanBase defaultValueIfAbsent)
            throws MgmtException;

        void setQueueConfigElementRef(IMgmtBeanBase queueConfigElementRef)
            throws MgmtException;

        IMgmtAttributeMetaData getQueueConfigElementRefMetaData()
            throws MgmtException;
    }

    /**
     * Items are IMgmtBeanBase values stored under String keys and added, fetched and deleted by
     * key. Unlike the queues map, no create method is declared, so callers supply an existing bean
     * to addItem.
     */
    public interface IAbstractClusterMembers extends IMgmtMapBase
    {
        // map accessors
        IMgmtBeanBase getItem(String key)
            throws MgmtException;

        void addItem(String key, IMgmtBeanBase item)
            throws MgmtException;

        void deleteItem(String key)
            throws MgmtException;

        /**
         * Takes no key, so one call describes the map's items as a whole rather than any single
         * entry.
         */
        IMgmtAttributeMetaData getItemMetaData()
            throws MgmtException;
    }

}
