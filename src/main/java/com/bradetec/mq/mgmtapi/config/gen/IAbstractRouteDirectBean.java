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
import com.bradetec.mq.mgmtapi.config.IRouteDirectBean;

/**
 * Accessors of the RouteDirectBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractRouteDirectBean.
 */
public interface IAbstractRouteDirectBean extends IMgmtBeanBase
{
    /**
     * String attributes here come with a second getter taking a default value. NodeName, Url,
     * DirectType and DirectFactory have no such overload.
     */
    String getContentReplyUserName() throws MgmtException;

    String getContentReplyUserName(String defaultValue) throws MgmtException;

    void setContentReplyUserName( String contentReplyUserName ) throws MgmtException;

    IMgmtAttributeMetaData getContentReplyUserNameMetaData() throws MgmtException;

    String getProxyPassword() throws MgmtException;

    String getProxyPassword(String defaultValue) throws MgmtException;

    void setProxyPassword( String proxyPassword ) throws MgmtException;

    IMgmtAttributeMetaData getProxyPasswordMetaData() throws MgmtException;

    /**
     * Timeouts, retry counts and the retry interval are primitive int, so their getters cannot
     * return null.
     */
    int getContentReplyTimeout() throws MgmtException;

    void setContentReplyTimeout( int contentReplyTimeout ) throws MgmtException;

    IMgmtAttributeMetaData getContentReplyTimeoutMetaData() throws MgmtException;

    String getProxyUserName() throws MgmtException;

    String getProxyUserName(String defaultValue) throws MgmtException;

    void setProxyUserName( String proxyUserName ) throws MgmtException;

    IMgmtAttributeMetaData getProxyUserNameMetaData() throws MgmtException;

    /**
     * Primitive boolean, so there is no null to mark an unset flag; the same holds for GroupByUrl.
     */
    boolean getContentReply() throws MgmtException;

    void setContentReply( boolean contentReply ) throws MgmtException;

    IMgmtAttributeMetaData getContentReplyMetaData() throws MgmtException;

    /**
     * Items of this map are sub-beans, created and keyed as described on
     * IAbstractRoutingDirectContentMapType.
     */
    IRouteDirectBean.IRoutingDirectContentMapType getDirectContentMap() throws MgmtException;

    IMgmtAttributeMetaData getDirectContentMapMetaData() throws MgmtException;

    boolean getGroupByUrl() throws MgmtException;

    void setGroupByUrl( boolean groupByUrl ) throws MgmtException;

    IMgmtAttributeMetaData getGroupByUrlMetaData() throws MgmtException;

    int getOnewayRetryCount() throws MgmtException;

    void setOnewayRetryCount( int onewayRetryCount ) throws MgmtException;

    IMgmtAttributeMetaData getOnewayRetryCountMetaData() throws MgmtException;

    String getProxyUrl() throws MgmtException;

    String getProxyUrl(String defaultValue) throws MgmtException;

    void setProxyUrl( String proxyUrl ) throws MgmtException;

    IMgmtAttributeMetaData getProxyUrlMetaData() throws MgmtException;

    int getOnewayTimeout() throws MgmtException;

    void setOnewayTimeout( int onewayTimeout ) throws MgmtException;

    IMgmtAttributeMetaData getOnewayTimeoutMetaData() throws MgmtException;

    String getBroker() throws MgmtException;

    String getBroker(String defaultValue) throws MgmtException;

    void setBroker( String broker ) throws MgmtException;

    IMgmtAttributeMetaData getBrokerMetaData() throws MgmtException;

    String getNodeName() throws MgmtException;

    void setNodeName( String nodeName ) throws MgmtException;

    IMgmtAttributeMetaData getNodeNameMetaData() throws MgmtException;

    int getContentReplyRetryCount() throws MgmtException;

    void setContentReplyRetryCount( int contentReplyRetryCount ) throws MgmtException;

    IMgmtAttributeMetaData getContentReplyRetryCountMetaData() throws MgmtException;

    /**
     * No setter is declared, so DirectType is read-only through this interface; DirectFactory is
     * the same.
     */
    String getDirectType() throws MgmtException;

    IMgmtAttributeMetaData getDirectTypeMetaData() throws MgmtException;

    String getUrl() throws MgmtException;

    void setUrl( String url ) throws MgmtException;

    IMgmtAttributeMetaData getUrlMetaData() throws MgmtException;

    String getDirectFactory() throws MgmtException;

    IMgmtAttributeMetaData getDirectFactoryMetaData() throws MgmtException;

    String getUserName() throws MgmtException;

    String getUserName(String defaultValue) throws MgmtException;

    void setUserName( String userName ) throws MgmtException;

    IMgmtAttributeMetaData getUserNameMetaData() throws MgmtException;

    int getRetryInterval() throws MgmtException;

    void setRetryInterval( int retryInterval ) throws MgmtException;

    IMgmtAttributeMetaData getRetryIntervalMetaData() throws MgmtException;

    String getUserPassword() throws MgmtException;

    String getUserPassword(String defaultValue) throws MgmtException;

    void setUserPassword( String userPassword ) throws MgmtException;

    IMgmtAttributeMetaData getUserPasswordMetaData() throws MgmtException;

    /**
     * createItem takes no key. The key is given only on addItem, and getItem and deleteItem look
     * up by it.
     */
    public interface IAbstractRoutingDirectContentMapType extends IMgmtMapBase
    {
        IRouteDirectBean.IRoutingDirectContentMapItemType getItem( String item ) throws MgmtException;

        IRouteDirectBean.IRoutingDirectContentMapItemType createItem() throws MgmtException;

        void addItem( String key, IRouteDirectBean.IRoutingDirectContentMapItemType value ) throws MgmtException;

        void deleteItem( String key ) throws MgmtException;

        IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    /**
     * Each item holds a JMS type and an HTTP type as strings, with no default-value getters
     * declared for either.
     */
    public interface IAbstractRoutingDirectContentMapItemType extends IMgmtSubBeanBase
    {
        String getJmsType() throws MgmtException;

        void setJmsType( String jmsType ) throws MgmtException;

        IMgmtAttributeMetaData getJmsTypeMetaData() throws MgmtException;

        String getHttpType() throws MgmtException;

        void setHttpType( String httpType ) throws MgmtException;

        IMgmtAttributeMetaData getHttpTypeMetaData() throws MgmtException;

    }

}
