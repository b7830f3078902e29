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
import com.bradetec.mq.mgmtapi.config.IAcceptorTunnelingBean;

/**
 * Accessors of the AcceptorTunnelingBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractAcceptorTunnelingBean.
 */
public interface IAbstractAcceptorTunnelingBean extends IMgmtBeanBase
{
    /**
     * UseLegacyHttpServer and EnableHttpPipelining are declared here but not in
     * IAbstractAcceptorTcpsBean; the other outer members match it.
     */
    boolean getUseLegacyHttpServer() throws MgmtException;

    void setUseLegacyHttpServer( boolean attrValue ) throws MgmtException;

    IMgmtAttributeMetaData getUseLegacyHttpServerMetaData() throws MgmtException;

    /**
     * Plain int, so the signature sets no range; check getMaxConnectionSendBufferSizeMetaData for
     * the attribute description.
     */
    int getMaxConnectionSendBufferSize() throws MgmtException;

    void setMaxConnectionSendBufferSize( int attrValue ) throws MgmtException;

    IMgmtAttributeMetaData getMaxConnectionSendBufferSizeMetaData() throws MgmtException;

    int getMaxConnectionRcvBufferSize() throws MgmtException;

    void setMaxConnectionRcvBufferSize( int attrValue ) throws MgmtException;

    IMgmtAttributeMetaData getMaxConnectionRcvBufferSizeMetaData() throws MgmtException;

    /**
     * AcceptorType has no setter and is read-only through this interface.
     */
    String getAcceptorType() throws MgmtException;

    IMgmtAttributeMetaData getAcceptorTypeMetaData() throws MgmtException;

    String getAcceptorName() throws MgmtException;

    void setAcceptorName( String attrValue ) throws MgmtException;

    IMgmtAttributeMetaData getAcceptorNameMetaData() throws MgmtException;

    String getAcceptorUrl() throws MgmtException;

    void setAcceptorUrl( String attrValue ) throws MgmtException;

    IMgmtAttributeMetaData getAcceptorUrlMetaData() throws MgmtException;

    String getAcceptorExternalUrl() throws MgmtException;

    /**
     * attrDef is of the attribute's own type; AcceptorUrl has no such overload.
     */
    String getAcceptorExternalUrl( String attrDef ) throws MgmtException;

    void setAcceptorExternalUrl( String attrValue ) throws MgmtException;

    IMgmtAttributeMetaData getAcceptorExternalUrlMetaData() throws MgmtException;

    /**
     * There is no setter or create method for SslParameters, so SSL settings change only through
     * the returned sub-bean.
     */
    IAcceptorTunnelingBean.ISslParametersType getSslParameters() throws MgmtException;

    IMgmtAttributeMetaData getSslParametersMetaData() throws MgmtException;

    boolean getEnableHttpPipelining() throws MgmtException;

    void setEnableHttpPipelining( boolean attrValue ) throws MgmtException;

    IMgmtAttributeMetaData getEnableHttpPipeliningMetaData() throws MgmtException;

    /**
     * Same members as IAbstractAcceptorTcpsBean.IAbstractSslParametersType, but it is a separate
     * type, and its JsseParameters methods use IAcceptorTunnelingBean types.
     */
    public interface IAbstractSslParametersType extends IMgmtSubBeanBase
    {
        boolean getSslClientAuthentication() throws MgmtException;

        boolean getSslClientAuthentication( boolean attrDef ) throws MgmtException;

        void setSslClientAuthentication( boolean attrValue ) throws MgmtException;

        IMgmtAttributeMetaData getSslClientAuthenticationMetaData() throws MgmtException;

        String getSslCertificateChainForm() throws MgmtException;

        String getSslCertificateChainForm( String attrDef ) throws MgmtException;

        void setSslCertificateChainForm( String attrValue ) throws MgmtException;

        IMgmtAttributeMetaData getSslCertificateChainFormMetaData() throws MgmtException;

        String getSslPrivateKey() throws MgmtException;

        String getSslPrivateKey( String attrDef ) throws MgmtException;

        void setSslPrivateKey( String attrValue ) throws MgmtException;

        IMgmtAttributeMetaData getSslPrivateKeyMetaData() throws MgmtException;

        String getSslCaCertificatesDir() throws MgmtException;

        String getSslCaCertificatesDir( String attrDef ) throws MgmtException;

        void setSslCaCertificatesDir( String attrValue ) throws MgmtException;

        IMgmtAttributeMetaData getSslCaCertificatesDirMetaData() throws MgmtException;

        String getSslCertificateChain() throws MgmtException;

        String getSslCertificateChain( String attrDef ) throws MgmtException;

        void setSslCertificateChain( String attrValue ) throws MgmtException;

        IMgmtAttributeMetaData getSslCertificateChainMetaData() throws MgmtException;

        String getSslCipherSuites() throws MgmtException;

        String getSslCipherSuites( String attrDef ) throws MgmtException;

        void setSslCipherSuites( String attrValue ) throws MgmtException;

        IMgmtAttributeMetaData getSslCipherSuitesMetaData() throws MgmtException;

        /**
         * JsseParameters is the one sub-bean in this file that can be both created and replaced;
         * createJsseParameters takes no argument.
         */
        IAcceptorTunnelingBean.IJsseParametersType getJsseParameters() throws MgmtException;

        void setJsseParameters( IAcceptorTunnelingBean.IJsseParametersType newValue ) throws MgmtException;

        IAcceptorTunnelingBean.IJsseParametersType createJsseParameters() throws MgmtException;

        IMgmtAttributeMetaData getJsseParametersMetaData() throws MgmtException;

        String getSslPrivateKeyPassword() throws MgmtException;

        String getSslPrivateKeyPassword( String attrDef ) throws MgmtException;

        void setSslPrivateKeyPassword( String attrValue ) throws MgmtException;

        IMgmtAttributeMetaData getSslPrivateKeyPasswordMetaData() throws MgmtException;

    }

    /**
     * Same members as the Tcps JSSE type, but it is a separate type, so edits to one do not reach
     * the other.
     */
    public interface IAbstractJsseParametersType extends IMgmtSubBeanBase
    {
        String getJsseKeystorePassword() throws MgmtException;

        String getJsseKeystorePassword( String attrDef ) throws MgmtException;

        void setJsseKeystorePassword( String attrValue ) throws MgmtException;

        IMgmtAttributeMetaData getJsseKeystorePasswordMetaData() throws MgmtException;

        String getJsseTrustmanager() throws MgmtException;

        String getJsseTrustmanager( String attrDef ) throws MgmtException;

        void setJsseTrustmanager( String attrValue ) throws MgmtException;

        IMgmtAttributeMetaData getJsseTrustmanagerMetaData() throws MgmtException;

        String getJsseKeystoreLocation() throws MgmtException;

        String getJsseKeystoreLocation( String attrDef ) throws MgmtException;

        void setJsseKeystoreLocation( String attrValue ) throws MgmtException;

        IMgmtAttributeMetaData getJsseKeystoreLocationMetaData() throws MgmtException;

        String getJsseTruststorePassword() throws MgmtException;

        String getJsseTruststorePassword( String attrDef ) throws MgmtException;

        void setJsseTruststorePassword( String attrValue ) throws MgmtException;

        IMgmtAttributeMetaData getJsseTruststorePasswordMetaData() throws MgmtException;

        /**
         * TruststoreType and KeystoreType lack the attrDef overload that the other string
         * attributes here have.
         */
        String getJsseTruststoreType() throws MgmtException;

        void setJsseTruststoreType( String attrValue ) throws MgmtException;

        IMgmtAttributeMetaData getJsseTruststoreTypeMetaData() throws MgmtException;

        String getJsseTruststoreLocation() throws MgmtException;

        String getJsseTruststoreLocation( String attrDef ) throws MgmtException;

        void setJsseTruststoreLocation( String attrValue ) throws MgmtException;

        IMgmtAttributeMetaData getJsseTruststoreLocationMetaData() throws MgmtException;

        String getJsseKeystoreType() throws MgmtException;

        void setJsseKeystoreType( String attrValue ) throws MgmtException;

        IMgmtAttributeMetaData getJsseKeystoreTypeMetaData() throws MgmtException;

        String getJsseKeystoreAlias() throws MgmtException;

        String getJsseKeystoreAlias( String attrDef ) throws MgmtException;

        void setJsseKeystoreAlias( String attrValue ) throws MgmtException;

        IMgmtAttributeMetaData getJsseKeystoreAliasMetaData() throws MgmtException;

    }

}
