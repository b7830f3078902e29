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
import com.bradetec.mq.mgmtapi.config.IAcceptorUrlSendOnewayBean;

/**
 * Accessors of the AcceptorUrlSendOnewayBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractAcceptorUrlSendOnewayBean.
 */
public interface IAbstractAcceptorUrlSendOnewayBean extends IMgmtBeanBase
{
    /**
     * Type has no setter and is read-only through this interface.
     */
    String getType() throws MgmtException;

    IMgmtAttributeMetaData getTypeMetaData() throws MgmtException;

    String getDestinationType() throws MgmtException;

    void setDestinationType(String value) throws MgmtException;

    IMgmtAttributeMetaData getDestinationTypeMetaData() throws MgmtException;

    String getDestinationName() throws MgmtException;

    void setDestinationName(String value) throws MgmtException;

    IMgmtAttributeMetaData getDestinationNameMetaData() throws MgmtException;

    /**
     * Only UndeliveredDestinationName, NotifyUndelivered and PreserveUndelivered offer a defValue
     * overload in this bean.
     */
    String getUndeliveredDestinationName() throws MgmtException;

    String getUndeliveredDestinationName(String defValue) throws MgmtException;

    void setUndeliveredDestinationName(String value) throws MgmtException;

    IMgmtAttributeMetaData getUndeliveredDestinationNameMetaData() throws MgmtException;

    boolean getNotifyUndelivered() throws MgmtException;

    boolean getNotifyUndelivered(boolean defValue) throws MgmtException;

    void setNotifyUndelivered(boolean value) throws MgmtException;

    IMgmtAttributeMetaData getNotifyUndeliveredMetaData() throws MgmtException;

    /**
     * Priority is a plain int, so the signature sets no range on it.
     */
    int getPriority() throws MgmtException;

    void setPriority(int value) throws MgmtException;

    IMgmtAttributeMetaData getPriorityMetaData() throws MgmtException;

    String getUser() throws MgmtException;

    void setUser(String value) throws MgmtException;

    IMgmtAttributeMetaData getUserMetaData() throws MgmtException;

    /**
     * No setter or create method is declared; the authentication flags are changed on the returned
     * sub-bean.
     */
    IAcceptorUrlSendOnewayBean.IAcceptorDirectAuthenticationType getAuthentication() throws MgmtException;

    IMgmtAttributeMetaData getAuthenticationMetaData() throws MgmtException;

    /**
     * This bean has TimeToLive but no Timeout, unlike the send-reply bean.
     */
    long getTimeToLive() throws MgmtException;

    void setTimeToLive(long value) throws MgmtException;

    IMgmtAttributeMetaData getTimeToLiveMetaData() throws MgmtException;

    String getUrl() throws MgmtException;

    void setUrl(String value) throws MgmtException;

    IMgmtAttributeMetaData getUrlMetaData() throws MgmtException;

    String getDeliveryMode() throws MgmtException;

    void setDeliveryMode(String value) throws MgmtException;

    IMgmtAttributeMetaData getDeliveryModeMetaData() throws MgmtException;

    /**
     * Unlike UndeliveredDestinationName, this attribute has no defValue overload.
     */
    String getUndeliveredDestinationType() throws MgmtException;

    void setUndeliveredDestinationType(String value) throws MgmtException;

    IMgmtAttributeMetaData getUndeliveredDestinationTypeMetaData() throws MgmtException;

    boolean getPreserveUndelivered() throws MgmtException;

    boolean getPreserveUndelivered(boolean defValue) throws MgmtException;

    void setPreserveUndelivered(boolean value) throws MgmtException;

    IMgmtAttributeMetaData getPreserveUndeliveredMetaData() throws MgmtException;

    /**
     * Same four flags as the receive and reply authentication types, but declared as a separate
     * type.
     */
    public interface IAbstractAcceptorDirectAuthenticationType extends IMgmtSubBeanBase
    {
        boolean getHttpHeader() throws MgmtException;

        void setHttpHeader(boolean value) throws MgmtException;

        IMgmtAttributeMetaData getHttpHeaderMetaData() throws MgmtException;

        boolean getConfigUser() throws MgmtException;

        void setConfigUser(boolean value) throws MgmtException;

        IMgmtAttributeMetaData getConfigUserMetaData() throws MgmtException;

        boolean getHttpBasic() throws MgmtException;

        void setHttpBasic(boolean value) throws MgmtException;

        IMgmtAttributeMetaData getHttpBasicMetaData() throws MgmtException;

        boolean getSslCertificate() throws MgmtException;

        void setSslCertificate(boolean value) throws MgmtException;

        IMgmtAttributeMetaData getSslCertificateMetaData() throws MgmtException;

    }

}
