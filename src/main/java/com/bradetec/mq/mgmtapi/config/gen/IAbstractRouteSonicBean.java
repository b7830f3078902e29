package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IRouteSonicBean;

/**
 * Accessors of the RouteSonicBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractRouteSonicBean.
 */
public interface IAbstractRouteSonicBean extends IMgmtBeanBase
{
    String getProxyPassword() throws MgmtException;

    String getProxyPassword(String defValue) throws MgmtException;

    void setProxyPassword(String value) throws MgmtException;

    IMgmtAttributeMetaData getProxyPasswordMetaData() throws MgmtException;

    /**
     * GlobalSubscriptionExpiration is a long. It can hold a value such as 3000000000, which would
     * overflow the int used for IdleTimeout.
     */
    long getGlobalSubscriptionExpiration() throws MgmtException;

    void setGlobalSubscriptionExpiration(long value) throws MgmtException;

    IMgmtAttributeMetaData getGlobalSubscriptionExpirationMetaData() throws MgmtException;

    /**
     * Sequential, StaticRouting, LoadBalancing and Advertise are booleans with only a plain
     * getter.
     */
    boolean getSequential() throws MgmtException;

    void setSequential(boolean value) throws MgmtException;

    IMgmtAttributeMetaData getSequentialMetaData() throws MgmtException;

    boolean getStaticRouting() throws MgmtException;

    void setStaticRouting(boolean value) throws MgmtException;

    IMgmtAttributeMetaData getStaticRoutingMetaData() throws MgmtException;

    /**
     * Urls is one String, not a list. This interface does not split it into separate URLs.
     */
    String getUrls() throws MgmtException;

    void setUrls(String value) throws MgmtException;

    IMgmtAttributeMetaData getUrlsMetaData() throws MgmtException;

    boolean getLoadBalancing() throws MgmtException;

    void setLoadBalancing(boolean value) throws MgmtException;

    IMgmtAttributeMetaData getLoadBalancingMetaData() throws MgmtException;

    String getProxyUserName() throws MgmtException;

    String getProxyUserName(String defValue) throws MgmtException;

    void setProxyUserName(String value) throws MgmtException;

    IMgmtAttributeMetaData getProxyUserNameMetaData() throws MgmtException;

    /**
     * PropagateJmsxuserid is the only boolean on this bean with a defValue overload.
     */
    boolean getPropagateJmsxuserid() throws MgmtException;

    boolean getPropagateJmsxuserid(boolean defValue) throws MgmtException;

    void setPropagateJmsxuserid(boolean value) throws MgmtException;

    IMgmtAttributeMetaData getPropagateJmsxuseridMetaData() throws MgmtException;

    boolean getAdvertise() throws MgmtException;

    void setAdvertise(boolean value) throws MgmtException;

    IMgmtAttributeMetaData getAdvertiseMetaData() throws MgmtException;

    String getProxyUrl() throws MgmtException;

    String getProxyUrl(String defValue) throws MgmtException;

    void setProxyUrl(String value) throws MgmtException;

    IMgmtAttributeMetaData getProxyUrlMetaData() throws MgmtException;

    String getBroker() throws MgmtException;

    String getBroker(String defValue) throws MgmtException;

    void setBroker(String value) throws MgmtException;

    IMgmtAttributeMetaData getBrokerMetaData() throws MgmtException;

    /**
     * NodeName has no defValue overload, unlike Broker and RoutingAcceptor.
     */
    String getNodeName() throws MgmtException;

    void setNodeName(String value) throws MgmtException;

    IMgmtAttributeMetaData getNodeNameMetaData() throws MgmtException;

    String getRoutingAcceptor() throws MgmtException;

    String getRoutingAcceptor(String defValue) throws MgmtException;

    void setRoutingAcceptor(String value) throws MgmtException;

    IMgmtAttributeMetaData getRoutingAcceptorMetaData() throws MgmtException;

    int getIdleTimeout() throws MgmtException;

    void setIdleTimeout(int value) throws MgmtException;

    IMgmtAttributeMetaData getIdleTimeoutMetaData() throws MgmtException;

    String getUserName() throws MgmtException;

    String getUserName(String defValue) throws MgmtException;

    void setUserName(String value) throws MgmtException;

    IMgmtAttributeMetaData getUserNameMetaData() throws MgmtException;

    String getUserPassword() throws MgmtException;

    String getUserPassword(String defValue) throws MgmtException;

    void setUserPassword(String value) throws MgmtException;

    IMgmtAttributeMetaData getUserPasswordMetaData() throws MgmtException;

}
