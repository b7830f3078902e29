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
import com.bradetec.mq.mgmtapi.config.IRouteDirectWSBean;

/**
 * Accessors of the RouteDirectWSBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractRouteDirectWSBean.
 */
public interface IAbstractRouteDirectWSBean extends IMgmtBeanBase
{
    String getContentReplyUserName() throws MgmtException;

    String getContentReplyUserName(String defValue) throws MgmtException;

    void setContentReplyUserName(String value) throws MgmtException;

    IMgmtAttributeMetaData getContentReplyUserNameMetaData() throws MgmtException;

    String getProxyPassword() throws MgmtException;

    String getProxyPassword(String defValue) throws MgmtException;

    void setProxyPassword(String value) throws MgmtException;

    IMgmtAttributeMetaData getProxyPasswordMetaData() throws MgmtException;

    /**
     * WssParameters, DirectContentMap and WsrmParameters have only a getter on this bean. Their
     * returned types carry their own setters.
     */
    IRouteDirectWSBean.IWssType getWssParameters() throws MgmtException;

    IMgmtAttributeMetaData getWssParametersMetaData() throws MgmtException;

    int getContentReplyTimeout() throws MgmtException;

    void setContentReplyTimeout(int value) throws MgmtException;

    IMgmtAttributeMetaData getContentReplyTimeoutMetaData() throws MgmtException;

    String getProxyUserName() throws MgmtException;

    String getProxyUserName(String defValue) throws MgmtException;

    void setProxyUserName(String value) throws MgmtException;

    IMgmtAttributeMetaData getProxyUserNameMetaData() throws MgmtException;

    IRouteDirectWSBean.IRoutingDirectContentMapType getDirectContentMap() throws MgmtException;

    IMgmtAttributeMetaData getDirectContentMapMetaData() throws MgmtException;

    boolean getContentReply() throws MgmtException;

    void setContentReply(boolean value) throws MgmtException;

    IMgmtAttributeMetaData getContentReplyMetaData() throws MgmtException;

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
     * RoutingAcceptor appears on this bean and on the Sonic route bean, but not on the JMS or SOAP
     * route beans.
     */
    String getRoutingAcceptor() throws MgmtException;

    String getRoutingAcceptor(String defValue) throws MgmtException;

    void setRoutingAcceptor(String value) throws MgmtException;

    IMgmtAttributeMetaData getRoutingAcceptorMetaData() throws MgmtException;

    /**
     * DirectType and DirectFactory have no setter here, as in the other direct route beans.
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

    IRouteDirectWSBean.IWsrmType getWsrmParameters() throws MgmtException;

    IMgmtAttributeMetaData getWsrmParametersMetaData() throws MgmtException;

    /**
     * Both issuer attributes are Strings with defValue overloads.
     * DestinationCertificateIssuerNumber is not given a numeric type by this interface.
     */
    public interface IAbstractWssType extends IMgmtSubBeanBase
    {
        String getDestinationCertificateIssuerNumber() throws MgmtException;

        String getDestinationCertificateIssuerNumber(String defValue) throws MgmtException;

        void setDestinationCertificateIssuerNumber(String value) throws MgmtException;

        IMgmtAttributeMetaData getDestinationCertificateIssuerNumberMetaData() throws MgmtException;

        String getDestinationCertificateIssuerName() throws MgmtException;

        String getDestinationCertificateIssuerName(String defValue) throws MgmtException;

        void setDestinationCertificateIssuerName(String value) throws MgmtException;

        IMgmtAttributeMetaData getDestinationCertificateIssuerNameMetaData() throws MgmtException;

        /**
         * Credentials can only be read here. There is no setter or create method, unlike the
         * credentials on the URL endpoint bean.
         */
        IRouteDirectWSBean.ICredentialsType getCredentials() throws MgmtException;

        IMgmtAttributeMetaData getCredentialsMetaData() throws MgmtException;

    }

    /**
     * This map has the same shape as the SOAP bean's content map, but its items are
     * IRouteDirectWSBean types. An item from one map does not type-check for the other.
     */
    public interface IAbstractRoutingDirectContentMapType extends IMgmtMapBase
    {
        IRouteDirectWSBean.IRoutingDirectContentMapItemType getItem(String name) throws MgmtException;

        IRouteDirectWSBean.IRoutingDirectContentMapItemType createItem() throws MgmtException;

        void addItem(String name, IRouteDirectWSBean.IRoutingDirectContentMapItemType item) throws MgmtException;

        void deleteItem(String name) throws MgmtException;

        IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    /**
     * Each of these four String attributes has a defValue overload.
     */
    public interface IAbstractCredentialsType extends IMgmtSubBeanBase
    {
        String getX509tokenPassword() throws MgmtException;

        String getX509tokenPassword(String defValue) throws MgmtException;

        void setX509tokenPassword(String value) throws MgmtException;

        IMgmtAttributeMetaData getX509tokenPasswordMetaData() throws MgmtException;

        String getUsernametokenUsername() throws MgmtException;

        String getUsernametokenUsername(String defValue) throws MgmtException;

        void setUsernametokenUsername(String value) throws MgmtException;

        IMgmtAttributeMetaData getUsernametokenUsernameMetaData() throws MgmtException;

        String getUsernametokenPassword() throws MgmtException;

        String getUsernametokenPassword(String defValue) throws MgmtException;

        void setUsernametokenPassword(String value) throws MgmtException;

        IMgmtAttributeMetaData getUsernametokenPasswordMetaData() throws MgmtException;

        String getX509tokenAlias() throws MgmtException;

        String getX509tokenAlias(String defValue) throws MgmtException;

        void setX509tokenAlias(String value) throws MgmtException;

        IMgmtAttributeMetaData getX509tokenAliasMetaData() throws MgmtException;

    }

    /**
     * This item type has the same JmsType and HttpType pair as the SOAP item, but it is a separate
     * type.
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

    /**
     * Both WSRM values are int with no defValue overload, so neither can exceed 2147483647.
     */
    public interface IAbstractWsrmType extends IMgmtSubBeanBase
    {
        int getSequenceExpiration() throws MgmtException;

        void setSequenceExpiration(int value) throws MgmtException;

        IMgmtAttributeMetaData getSequenceExpirationMetaData() throws MgmtException;

        int getIdleTimeout() throws MgmtException;

        void setIdleTimeout(int value) throws MgmtException;

        IMgmtAttributeMetaData getIdleTimeoutMetaData() throws MgmtException;

    }

}
