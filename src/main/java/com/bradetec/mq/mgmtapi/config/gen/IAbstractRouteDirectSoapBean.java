package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IRouteDirectSoapBean;

/**
 * Accessors of the RouteDirectSoapBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractRouteDirectSoapBean.
 */
public interface IAbstractRouteDirectSoapBean extends IMgmtBeanBase
{
    /**
     * The ContentReply group is a boolean flag, a user name with a defValue overload, and int
     * timeout and retry count values.
     */
    String getContentReplyUserName() throws MgmtException;

    String getContentReplyUserName(String defValue) throws MgmtException;

    void setContentReplyUserName(String value) throws MgmtException;

    IMgmtAttributeMetaData getContentReplyUserNameMetaData() throws MgmtException;

    String getProxyPassword() throws MgmtException;

    String getProxyPassword(String defValue) throws MgmtException;

    void setProxyPassword(String value) throws MgmtException;

    IMgmtAttributeMetaData getProxyPasswordMetaData() throws MgmtException;

    int getContentReplyTimeout() throws MgmtException;

    void setContentReplyTimeout(int value) throws MgmtException;

    IMgmtAttributeMetaData getContentReplyTimeoutMetaData() throws MgmtException;

    String getProxyUserName() throws MgmtException;

    String getProxyUserName(String defValue) throws MgmtException;

    void setProxyUserName(String value) throws MgmtException;

    IMgmtAttributeMetaData getProxyUserNameMetaData() throws MgmtException;

    boolean getContentReply() throws MgmtException;

    void setContentReply(boolean value) throws MgmtException;

    IMgmtAttributeMetaData getContentReplyMetaData() throws MgmtException;

    /**
     * DirectContentMap has no setter or create method here. Callers take the returned map and
     * change its entries through its own addItem and deleteItem.
     */
    IRouteDirectSoapBean.IRoutingDirectContentMapType getDirectContentMap() throws MgmtException;

    IMgmtAttributeMetaData getDirectContentMapMetaData() throws MgmtException;

    boolean getGroupByUrl() throws MgmtException;

    void setGroupByUrl(boolean value) throws MgmtException;

    IMgmtAttributeMetaData getGroupByUrlMetaData() throws MgmtException;

    int getOnewayRetryCount() throws MgmtException;

    void setOnewayRetryCount(int value) throws MgmtException;

    IMgmtAttributeMetaData getOnewayRetryCountMetaData() throws MgmtException;

    String getProxyUrl() throws MgmtException;

    String getProxyUrl(String defValue) throws MgmtException;

    void setProxyUrl(String value) throws MgmtException;

    IMgmtAttributeMetaData getProxyUrlMetaData() throws MgmtException;

    int getOnewayTimeout() throws MgmtException;

    void setOnewayTimeout(int value) throws MgmtException;

    IMgmtAttributeMetaData getOnewayTimeoutMetaData() throws MgmtException;

    String getBroker() throws MgmtException;

    String getBroker(String defValue) throws MgmtException;

    void setBroker(String value) throws MgmtException;

    IMgmtAttributeMetaData getBrokerMetaData() throws MgmtException;

    String getNodeName() throws MgmtException;

    void setNodeName(String value) throws MgmtException;

    IMgmtAttributeMetaData getNodeNameMetaData() throws MgmtException;

    int getContentReplyRetryCount() throws MgmtException;

    void setContentReplyRetryCount(int value) throws MgmtException;

    IMgmtAttributeMetaData getContentReplyRetryCountMetaData() throws MgmtException;

    /**
     * DirectType and DirectFactory have no setter here, as in the JMS route bean.
     */
    String getDirectType() throws MgmtException;

    IMgmtAttributeMetaData getDirectTypeMetaData() throws MgmtException;

    String getUrl() throws MgmtException;

    void setUrl(String value) throws MgmtException;

    IMgmtAttributeMetaData getUrlMetaData() throws MgmtException;

    String getDirectFactory() throws MgmtException;

    IMgmtAttributeMetaData getDirectFactoryMetaData() throws MgmtException;

    String getUserName() throws MgmtException;

    String getUserName(String defValue) throws MgmtException;

    void setUserName(String value) throws MgmtException;

    IMgmtAttributeMetaData getUserNameMetaData() throws MgmtException;

    int getRetryInterval() throws MgmtException;

    void setRetryInterval(int value) throws MgmtException;

    IMgmtAttributeMetaData getRetryIntervalMetaData() throws MgmtException;

    String getUserPassword() throws MgmtException;

    String getUserPassword(String defValue) throws MgmtException;

    void setUserPassword(String value) throws MgmtException;

    IMgmtAttributeMetaData getUserPasswordMetaData() throws MgmtException;

    /**
     * This map is keyed by a String name. createItem returns the same item type that addItem
     * accepts, so an entry can be built here and then added under a name.
     */
    public interface IAbstractRoutingDirectContentMapType extends IMgmtMapBase
    {
        IRouteDirectSoapBean.IRoutingDirectContentMapItemType getItem(String name) throws MgmtException;

        IRouteDirectSoapBean.IRoutingDirectContentMapItemType createItem() throws MgmtException;

        void addItem(String name, IRouteDirectSoapBean.IRoutingDirectContentMapItemType value) throws MgmtException;

        /**
         * deleteItem takes only the name, so the key alone identifies an entry.
         */
        void deleteItem(String name) throws MgmtException;

        IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    /**
     * Each entry pairs a JmsType with an HttpType. Both have setters, and neither has a defValue
     * overload.
     */
    public interface IAbstractRoutingDirectContentMapItemType extends IMgmtSubBeanBase
    {
        String getJmsType() throws MgmtException;

        void setJmsType(String value) throws MgmtException;

        IMgmtAttributeMetaData getJmsTypeMetaData() throws MgmtException;

        String getHttpType() throws MgmtException;

        void setHttpType(String value) throws MgmtException;

        IMgmtAttributeMetaData getHttpTypeMetaData() throws MgmtException;

    }

}
