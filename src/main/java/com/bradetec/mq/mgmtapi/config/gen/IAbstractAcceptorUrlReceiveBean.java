package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorUrlReceiveBean;

/**
 * Accessors of the AcceptorUrlReceiveBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractAcceptorUrlReceiveBean.
 */
public interface IAbstractAcceptorUrlReceiveBean extends IMgmtBeanBase
{
    /**
     * User is writable here. Type below has a getter only.
     */
    String getUser() throws MgmtException;

    void setUser( String attrValue ) throws MgmtException;

    IMgmtAttributeMetaData getUserMetaData() throws MgmtException;

    /**
     * Read-only through this interface; no setter is declared.
     */
    String getType() throws MgmtException;

    IMgmtAttributeMetaData getTypeMetaData() throws MgmtException;

    String getDestinationType() throws MgmtException;

    void setDestinationType( String attrValue ) throws MgmtException;

    IMgmtAttributeMetaData getDestinationTypeMetaData() throws MgmtException;

    String getDestinationName() throws MgmtException;

    void setDestinationName( String attrValue ) throws MgmtException;

    IMgmtAttributeMetaData getDestinationNameMetaData() throws MgmtException;

    /**
     * The authentication sub-bean has only a getter, so its four boolean flags are set on the
     * returned object.
     */
    IAcceptorUrlReceiveBean.IAcceptorDirectAuthenticationType getAuthentication() throws MgmtException;

    IMgmtAttributeMetaData getAuthenticationMetaData() throws MgmtException;

    String getUrl() throws MgmtException;

    void setUrl( String attrValue ) throws MgmtException;

    IMgmtAttributeMetaData getUrlMetaData() throws MgmtException;

    /**
     * Timeout is a long with no default-taking overload; no unit is stated in these signatures.
     */
    long getTimeout() throws MgmtException;

    void setTimeout( long attrValue ) throws MgmtException;

    IMgmtAttributeMetaData getTimeoutMetaData() throws MgmtException;

    /**
     * Four independent boolean flags; nothing in this interface ties one flag to another.
     */
    public interface IAbstractAcceptorDirectAuthenticationType extends IMgmtSubBeanBase
    {
        boolean getHttpHeader() throws MgmtException;

        void setHttpHeader( boolean attrValue ) throws MgmtException;

        IMgmtAttributeMetaData getHttpHeaderMetaData() throws MgmtException;

        boolean getConfigUser() throws MgmtException;

        void setConfigUser( boolean attrValue ) throws MgmtException;

        IMgmtAttributeMetaData getConfigUserMetaData() throws MgmtException;

        boolean getHttpBasic() throws MgmtException;

        void setHttpBasic( boolean attrValue ) throws MgmtException;

        IMgmtAttributeMetaData getHttpBasicMetaData() throws MgmtException;

        boolean getSslCertificate() throws MgmtException;

        void setSslCertificate( boolean attrValue ) throws MgmtException;

        IMgmtAttributeMetaData getSslCertificateMetaData() throws MgmtException;

    }

}
