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
import com.bradetec.mq.mgmtapi.config.IAcceptorJmsUrlSendOnewayBean;

/**
 * Accessors of the AcceptorJmsUrlSendOnewayBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractAcceptorJmsUrlSendOnewayBean.
 */
public interface IAbstractAcceptorJmsUrlSendOnewayBean extends IMgmtBeanBase
{
    String getUser() throws MgmtException;

    String getUser(String defaultValue) throws MgmtException;

    void setUser(String user) throws MgmtException;

    IMgmtAttributeMetaData getUserMetaData() throws MgmtException;

    /**
     * The type is read-only, with no setter.
     */
    String getType() throws MgmtException;

    IMgmtAttributeMetaData getTypeMetaData() throws MgmtException;

    /**
     * No setter exists for the authentication sub-bean, so changes go through its boolean setters.
     */
    IAcceptorJmsUrlSendOnewayBean.IAcceptorDirectAuthenticationType getAuthentication() throws MgmtException;

    IMgmtAttributeMetaData getAuthenticationMetaData() throws MgmtException;

    /**
     * Unlike the user, the URL has no default-value overload.
     */
    String getUrl() throws MgmtException;

    void setUrl(String url) throws MgmtException;

    IMgmtAttributeMetaData getUrlMetaData() throws MgmtException;

    /**
     * Duplicate detection is the attribute this bean adds over the receive bean, and it has no
     * default-value overload.
     */
    boolean getDuplicateDetect() throws MgmtException;

    void setDuplicateDetect(boolean duplicateDetect) throws MgmtException;

    IMgmtAttributeMetaData getDuplicateDetectMetaData() throws MgmtException;

    /**
     * This type has the same shape as the receive bean's authentication type but is declared
     * separately, so a change to one leaves the other as it is.
     */
    public interface IAbstractAcceptorDirectAuthenticationType extends IMgmtSubBeanBase
    {
        boolean getHttpHeader() throws MgmtException;

        void setHttpHeader(boolean httpHeader) throws MgmtException;

        IMgmtAttributeMetaData getHttpHeaderMetaData() throws MgmtException;

        boolean getConfigUser() throws MgmtException;

        void setConfigUser(boolean configUser) throws MgmtException;

        IMgmtAttributeMetaData getConfigUserMetaData() throws MgmtException;

        boolean getHttpBasic() throws MgmtException;

        void setHttpBasic(boolean httpBasic) throws MgmtException;

        IMgmtAttributeMetaData getHttpBasicMetaData() throws MgmtException;

        boolean getSslCertificate() throws MgmtException;

        void setSslCertificate(boolean sslCertificate) throws MgmtException;

        IMgmtAttributeMetaData getSslCertificateMetaData() throws MgmtException;

    }

}
