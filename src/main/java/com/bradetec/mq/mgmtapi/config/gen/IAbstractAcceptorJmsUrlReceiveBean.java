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
import com.bradetec.mq.mgmtapi.config.IAcceptorJmsUrlReceiveBean;

/**
 * Accessors of the AcceptorJmsUrlReceiveBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractAcceptorJmsUrlReceiveBean.
 */
public interface IAbstractAcceptorJmsUrlReceiveBean extends IMgmtBeanBase
{
    String getUser() throws MgmtException;

    String getUser(String defValue) throws MgmtException;

    void setUser(String value) throws MgmtException;

    /**
     * The type has a getter and metadata but no setter, so it is read-only here.
     */
    String getType() throws MgmtException;

    /**
     * No setter exists for this sub-bean, so authentication changes go through its own boolean
     * setters.
     */
    IAcceptorJmsUrlReceiveBean.IAcceptorDirectAuthenticationType getAuthentication() throws MgmtException;

    /**
     * Unlike the user, the URL has no overload taking a default value.
     */
    String getUrl() throws MgmtException;

    void setUrl(String value) throws MgmtException;

    IMgmtAttributeMetaData getUserMetaData() throws MgmtException;

    IMgmtAttributeMetaData getTypeMetaData() throws MgmtException;

    IMgmtAttributeMetaData getAuthenticationMetaData() throws MgmtException;

    IMgmtAttributeMetaData getUrlMetaData() throws MgmtException;

    /**
     * These are four independent boolean switches, none with a default-value overload, and this
     * interface enforces no combination of them.
     */
    public interface IAbstractAcceptorDirectAuthenticationType extends IMgmtSubBeanBase
    {
        boolean getHttpHeader() throws MgmtException;

        void setHttpHeader(boolean value) throws MgmtException;

        boolean getConfigUser() throws MgmtException;

        void setConfigUser(boolean value) throws MgmtException;

        boolean getHttpBasic() throws MgmtException;

        void setHttpBasic(boolean value) throws MgmtException;

        boolean getSslCertificate() throws MgmtException;

        void setSslCertificate(boolean value) throws MgmtException;

        IMgmtAttributeMetaData getHttpHeaderMetaData() throws MgmtException;

        IMgmtAttributeMetaData getConfigUserMetaData() throws MgmtException;

        IMgmtAttributeMetaData getHttpBasicMetaData() throws MgmtException;

        IMgmtAttributeMetaData getSslCertificateMetaData() throws MgmtException;

    }

}
