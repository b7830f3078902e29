package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IRouteDirectJmsBean;

/**
 * Accessors of the RouteDirectJmsBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractRouteDirectJmsBean.
 */
public interface IAbstractRouteDirectJmsBean extends IMgmtBeanBase
{
    /**
     * ProxyPassword, ProxyUserName, ProxyUrl, Broker, UserName and UserPassword each have a plain
     * getter and an overload taking defValue. NodeName and Url have only the plain getter.
     */
    String getProxyPassword() throws MgmtException;

    String getProxyPassword(String defValue) throws MgmtException;

    void setProxyPassword(String value) throws MgmtException;

    /**
     * Every attribute has a ...MetaData accessor, including ones with no setter such as
     * DirectType.
     */
    IMgmtAttributeMetaData getProxyPasswordMetaData() throws MgmtException;

    String getProxyUserName() throws MgmtException;

    String getProxyUserName(String defValue) throws MgmtException;

    void setProxyUserName(String value) throws MgmtException;

    IMgmtAttributeMetaData getProxyUserNameMetaData() throws MgmtException;

    boolean getGroupByUrl() throws MgmtException;

    void setGroupByUrl(boolean value) throws MgmtException;

    IMgmtAttributeMetaData getGroupByUrlMetaData() throws MgmtException;

    /**
     * OnewayRetryCount is an int, so no count above 2147483647 can be set through this accessor.
     */
    int getOnewayRetryCount() throws MgmtException;

    void setOnewayRetryCount(int value) throws MgmtException;

    IMgmtAttributeMetaData getOnewayRetryCountMetaData() throws MgmtException;

    String getProxyUrl() throws MgmtException;

    String getProxyUrl(String defValue) throws MgmtException;

    void setProxyUrl(String value) throws MgmtException;

    IMgmtAttributeMetaData getProxyUrlMetaData() throws MgmtException;

    String getBroker() throws MgmtException;

    String getBroker(String defValue) throws MgmtException;

    void setBroker(String value) throws MgmtException;

    IMgmtAttributeMetaData getBrokerMetaData() throws MgmtException;

    /**
     * OnewayTimeout and RetryInterval are int, while timeouts on the endpoint bean are long.
     */
    int getOnewayTimeout() throws MgmtException;

    void setOnewayTimeout(int value) throws MgmtException;

    IMgmtAttributeMetaData getOnewayTimeoutMetaData() throws MgmtException;

    String getNodeName() throws MgmtException;

    void setNodeName(String value) throws MgmtException;

    IMgmtAttributeMetaData getNodeNameMetaData() throws MgmtException;

    /**
     * DirectType has no setter in this interface, and neither has DirectFactory, so both are
     * read-only through it.
     */
    String getDirectType() throws MgmtException;

    IMgmtAttributeMetaData getDirectTypeMetaData() throws MgmtException;

    String getUrl() throws MgmtException;

    void setUrl(String value) throws MgmtException;

    IMgmtAttributeMetaData getUrlMetaData() throws MgmtException;

    String getDirectFactory() throws MgmtException;

    IMgmtAttributeMetaData getDirectFactoryMetaData() throws MgmtException;

    int getRetryInterval() throws MgmtException;

    void setRetryInterval(int value) throws MgmtException;

    IMgmtAttributeMetaData getRetryIntervalMetaData() throws MgmtException;

    String getUserName() throws MgmtException;

    String getUserName(String defValue) throws MgmtException;

    void setUserName(String value) throws MgmtException;

    IMgmtAttributeMetaData getUserNameMetaData() throws MgmtException;

    String getUserPassword() throws MgmtException;

    String getUserPassword(String defValue) throws MgmtException;

    void setUserPassword(String value) throws MgmtException;

    IMgmtAttributeMetaData getUserPasswordMetaData() throws MgmtException;

}
