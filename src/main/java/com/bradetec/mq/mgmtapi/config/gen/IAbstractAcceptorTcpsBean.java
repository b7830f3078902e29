package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorTcpsBean;

/**
 * Accessors of the AcceptorTcpsBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractAcceptorTcpsBean.
 */
public interface IAbstractAcceptorTcpsBean extends IMgmtBeanBase
{
    /**
     * Both buffer sizes are plain int, so the signature places no bound on the value; the matching
     * metadata getter describes the attribute.
     */
    int getMaxConnectionSendBufferSize() throws MgmtException;

    void setMaxConnectionSendBufferSize(int attribute) throws MgmtException;

    IMgmtAttributeMetaData getMaxConnectionSendBufferSizeMetaData() throws MgmtException;

    int getMaxConnectionRcvBufferSize() throws MgmtException;

    void setMaxConnectionRcvBufferSize(int attribute) throws MgmtException;

    IMgmtAttributeMetaData getMaxConnectionRcvBufferSizeMetaData() throws MgmtException;

    /**
     * AcceptorType has no setter, so it is read-only through this interface, unlike AcceptorName
     * and AcceptorUrl.
     */
    String getAcceptorType() throws MgmtException;

    IMgmtAttributeMetaData getAcceptorTypeMetaData() throws MgmtException;

    String getAcceptorName() throws MgmtException;

    void setAcceptorName(String attribute) throws MgmtException;

    IMgmtAttributeMetaData getAcceptorNameMetaData() throws MgmtException;

    String getAcceptorUrl() throws MgmtException;

    void setAcceptorUrl(String attribute) throws MgmtException;

    IMgmtAttributeMetaData getAcceptorUrlMetaData() throws MgmtException;

    /**
     * Only ExternalUrl among the URL attributes has an overload taking defValue; AcceptorUrl has
     * just the no-argument getter.
     */
    String getAcceptorExternalUrl() throws MgmtException;

    String getAcceptorExternalUrl( String defValue ) throws MgmtException;

    void setAcceptorExternalUrl(String attribute) throws MgmtException;

    IMgmtAttributeMetaData getAcceptorExternalUrlMetaData() throws MgmtException;

    /**
     * SslParameters has a getter only, so SSL settings are changed through the returned sub-bean.
     */
    IAcceptorTcpsBean.ISslParametersType getSslParameters() throws MgmtException;

    IMgmtAttributeMetaData getSslParametersMetaData() throws MgmtException;

    /**
     * Every attribute here has a defValue overload of its own type, JsseParameters excepted;
     * ClientAuthentication takes a boolean, the rest take strings.
     */
    public interface IAbstractSslParametersType extends IMgmtSubBeanBase
    {
        boolean getSslClientAuthentication() throws MgmtException;

        boolean getSslClientAuthentication( boolean defValue ) throws MgmtException;

        void setSslClientAuthentication(boolean attribute) throws MgmtException;

        IMgmtAttributeMetaData getSslClientAuthenticationMetaData() throws MgmtException;

        String getSslCertificateChainForm() throws MgmtException;

        String getSslCertificateChainForm( String defValue ) throws MgmtException;

        void setSslCertificateChainForm(String attribute) throws MgmtException;

        IMgmtAttributeMetaData getSslCertificateChainFormMetaData() throws MgmtException;

        String getSslPrivateKey() throws MgmtException;

        String getSslPrivateKey( String defValue ) throws MgmtException;

        void setSslPrivateKey(String attribute) throws MgmtException;

        IMgmtAttributeMetaData getSslPrivateKeyMetaData() throws MgmtException;

        String getSslCaCertificatesDir() throws MgmtException;

        String getSslCaCertificatesDir( String defValue ) throws MgmtException;

        void setSslCaCertificatesDir(String attribute) throws MgmtException;

        IMgmtAttributeMetaData getSslCaCertificatesDirMetaData() throws MgmtException;

        String getSslCertificateChain() throws MgmtException;

        String getSslCertificateChain( String defValue ) throws MgmtException;

        void setSslCertificateChain(String attribute) throws MgmtException;

        IMgmtAttributeMetaData getSslCertificateChainMetaData() throws MgmtException;

        String getSslCipherSuites() throws MgmtException;

        String getSslCipherSuites( String defValue ) throws MgmtException;

        void setSslCipherSuites(String attribute) throws MgmtException;

        IMgmtAttributeMetaData getSslCipherSuitesMetaData() throws MgmtException;

        /**
         * JsseParameters can be read, replaced or created. createJsseParameters takes no argument,
         * and this interface does not show that creating a sub-bean attaches it.
         */
        IAcceptorTcpsBean.IJsseParametersType getJsseParameters() throws MgmtException;

        void setJsseParameters( IAcceptorTcpsBean.IJsseParametersType item) throws MgmtException;

        IAcceptorTcpsBean.IJsseParametersType createJsseParameters() throws MgmtException;

        IMgmtAttributeMetaData getJsseParametersMetaData() throws MgmtException;

        String getSslPrivateKeyPassword() throws MgmtException;

        String getSslPrivateKeyPassword( String defValue ) throws MgmtException;

        void setSslPrivateKeyPassword(String attribute) throws MgmtException;

        IMgmtAttributeMetaData getSslPrivateKeyPasswordMetaData() throws MgmtException;

    }

    /**
     * Every string attribute has a defValue overload except TruststoreType and KeystoreType, which
     * offer only the no-argument getter.
     */
    public interface IAbstractJsseParametersType extends IMgmtSubBeanBase
    {
        String getJsseKeystorePassword() throws MgmtException;

        String getJsseKeystorePassword( String defValue ) throws MgmtException;

        void setJsseKeystorePassword(String attribute) throws MgmtException;

        IMgmtAttributeMetaData getJsseKeystorePasswordMetaData() throws MgmtException;

        String getJsseTrustmanager() throws MgmtException;

        String getJsseTrustmanager( String defValue ) throws MgmtException;

        void setJsseTrustmanager(String attribute) throws MgmtException;

        IMgmtAttributeMetaData getJsseTrustmanagerMetaData() throws MgmtException;

        String getJsseKeystoreLocation() throws MgmtException;

        String getJsseKeystoreLocation( String defValue ) throws MgmtException;

        void setJsseKeystoreLocation(String attribute) throws MgmtException;

        IMgmtAttributeMetaData getJsseKeystoreLocationMetaData() throws MgmtException;

        String getJsseTruststorePassword() throws MgmtException;

        String getJsseTruststorePassword( String defValue ) throws MgmtException;

        void setJsseTruststorePassword(String attribute) throws MgmtException;

        IMgmtAttributeMetaData getJsseTruststorePasswordMetaData() throws MgmtException;

        /**
         * No defValue overload is declared for this attribute.
         */
        String getJsseTruststoreType() throws MgmtException;

        void setJsseTruststoreType(String attribute) throws MgmtException;

        IMgmtAttributeMetaData getJsseTruststoreTypeMetaData() throws MgmtException;

        String getJsseTruststoreLocation() throws MgmtException;

        String getJsseTruststoreLocation( String defValue ) throws MgmtException;

        void setJsseTruststoreLocation(String attribute) throws MgmtException;

        IMgmtAttributeMetaData getJsseTruststoreLocationMetaData() throws MgmtException;

        /**
         * Like TruststoreType, there is no defValue overload here.
         */
        String getJsseKeystoreType() throws MgmtException;

        void setJsseKeystoreType(String attribute) throws MgmtException;

        IMgmtAttributeMetaData getJsseKeystoreTypeMetaData() throws MgmtException;

        String getJsseKeystoreAlias() throws MgmtException;

        String getJsseKeystoreAlias( String defValue ) throws MgmtException;

        void setJsseKeystoreAlias(String attribute) throws MgmtException;

        IMgmtAttributeMetaData getJsseKeystoreAliasMetaData() throws MgmtException;

    }

}
