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
import com.bradetec.mq.mgmtapi.config.IAcceptorDirectBean;

/**
 * Accessors of the AcceptorDirectBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractAcceptorDirectBean.
 */
public interface IAbstractAcceptorDirectBean extends IMgmtBeanBase
{
    /**
     * No setter exists for the acceptor type, so it can only be read through this interface.
     */
    String getAcceptorType() throws MgmtException;

    /**
     * There is no setter for protocols, so the returned map is the only way to change them,
     * through its addItem and deleteItem.
     */
    IAcceptorDirectBean.IAcceptorProtocolMapType getProtocols() throws MgmtException;

    /**
     * Unlike the external URL, the acceptor URL has no overload taking a default value.
     */
    String getAcceptorUrl() throws MgmtException;

    void setAcceptorUrl(String value) throws MgmtException;

    /**
     * The acceptor name has no overload taking a default value either.
     */
    String getAcceptorName() throws MgmtException;

    void setAcceptorName(String value) throws MgmtException;

    String getAcceptorExternalUrl() throws MgmtException;

    /**
     * Only the external URL has this default-value overload among this bean's own String
     * attributes.
     */
    String getAcceptorExternalUrl(String defValue) throws MgmtException;

    void setAcceptorExternalUrl(String value) throws MgmtException;

    /**
     * No setter or create method exists for this sub-bean at this level, unlike JsseParameters
     * inside it.
     */
    IAcceptorDirectBean.ISslParametersType getSslParameters() throws MgmtException;

    /**
     * Each ...MetaData accessor returns the metadata of the attribute of the same name, not its
     * value.
     */
    IMgmtAttributeMetaData getAcceptorTypeMetaData() throws MgmtException;

    IMgmtAttributeMetaData getProtocolsMetaData() throws MgmtException;

    IMgmtAttributeMetaData getAcceptorUrlMetaData() throws MgmtException;

    IMgmtAttributeMetaData getAcceptorNameMetaData() throws MgmtException;

    IMgmtAttributeMetaData getAcceptorExternalUrlMetaData() throws MgmtException;

    IMgmtAttributeMetaData getSslParametersMetaData() throws MgmtException;

    /**
     * Keys are plain Strings and values are typed only as IMgmtBeanBase, so this interface does
     * not restrict which bean kind is stored.
     */
    public interface IAbstractAcceptorProtocolMapType extends IMgmtMapBase
    {
        /**
         * sName is the same key that addItem and deleteItem take.
         */
        IMgmtBeanBase getItem(String sName) throws MgmtException;

        void addItem(String key, IMgmtBeanBase value) throws MgmtException;

        void deleteItem (String key) throws MgmtException;

        IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    /**
     * Every attribute here has an overload taking a default value except JsseParameters, which is
     * a sub-bean.
     */
    public interface IAbstractSslParametersType extends IMgmtSubBeanBase
    {
        boolean getSslClientAuthentication() throws MgmtException;

        boolean getSslClientAuthentication(boolean defValue) throws MgmtException;

        void setSslClientAuthentication(boolean value) throws MgmtException;

        String getSslCertificateChainForm() throws MgmtException;

        String getSslCertificateChainForm(String defValue) throws MgmtException;

        void setSslCertificateChainForm(String value) throws MgmtException;

        String getSslPrivateKey() throws MgmtException;

        String getSslPrivateKey(String defValue) throws MgmtException;

        void setSslPrivateKey(String value) throws MgmtException;

        String getSslCaCertificatesDir() throws MgmtException;

        String getSslCaCertificatesDir(String defValue) throws MgmtException;

        void setSslCaCertificatesDir(String value) throws MgmtException;

        String getSslCipherSuites() throws MgmtException;

        String getSslCipherSuites(String defValue) throws MgmtException;

        void setSslCipherSuites(String value) throws MgmtException;

        String getSslCertificateChain() throws MgmtException;

        String getSslCertificateChain(String defValue) throws MgmtException;

        void setSslCertificateChain(String value) throws MgmtException;

        /**
         * This is the only sub-bean in the interface that has both a setter and a create method.
         */
        IAcceptorDirectBean.IJsseParametersType getJsseParameters() throws MgmtException;

        void setJsseParameters(IAcceptorDirectBean.IJsseParametersType value)throws MgmtException;

        IAcceptorDirectBean.IJsseParametersType createJsseParameters() throws MgmtException;

        /**
         * The private key and its password are separate attributes, each with its own setter.
         */
        String getSslPrivateKeyPassword() throws MgmtException;

        String getSslPrivateKeyPassword(String defValue) throws MgmtException;

        void setSslPrivateKeyPassword(String value) throws MgmtException;

        IMgmtAttributeMetaData getSslClientAuthenticationMetaData() throws MgmtException;

        IMgmtAttributeMetaData getSslCertificateChainFormMetaData() throws MgmtException;

        IMgmtAttributeMetaData getSslPrivateKeyMetaData() throws MgmtException;

        IMgmtAttributeMetaData getSslCaCertificatesDirMetaData() throws MgmtException;

        IMgmtAttributeMetaData getSslCipherSuitesMetaData() throws MgmtException;

        IMgmtAttributeMetaData getSslCertificateChainMetaData() throws MgmtException;

        IMgmtAttributeMetaData getJsseParametersMetaData() throws MgmtException;

        IMgmtAttributeMetaData getSslPrivateKeyPasswordMetaData() throws MgmtException;

    }

    /**
     * Only the truststore type and keystore type have no overload taking a default value here.
     */
    public interface IAbstractJsseParametersType extends IMgmtSubBeanBase
    {
        String getJsseKeystorePassword() throws MgmtException;

        String getJsseKeystorePassword(String defValue) throws MgmtException;

        void setJsseKeystorePassword(String value) throws MgmtException;

        String getJsseTrustmanager() throws MgmtException;

        String getJsseTrustmanager(String defValue) throws MgmtException;

        void setJsseTrustmanager(String value) throws MgmtException;

        String getJsseKeystoreLocation() throws MgmtException;

        String getJsseKeystoreLocation(String defValue) throws MgmtException;

        void setJsseKeystoreLocation(String value) throws MgmtException;

        String getJsseTruststorePassword() throws MgmtException;

        String getJsseTruststorePassword(String defValue) throws MgmtException;

        void setJsseTruststorePassword(String value) throws MgmtException;

        /**
         * Unlike the location and password attributes, there is no default-value overload for the
         * truststore type.
         */
        String getJsseTruststoreType() throws MgmtException;

        void setJsseTruststoreType(String value) throws MgmtException;

        /**
         * The keystore type likewise has no default-value overload.
         */
        String getJsseKeystoreType() throws MgmtException;

        void setJsseKeystoreType(String value) throws MgmtException;

        String getJsseKeystoreAlias() throws MgmtException;

        String getJsseKeystoreAlias(String defValue) throws MgmtException;

        void setJsseKeystoreAlias(String value) throws MgmtException;

        String getJsseTruststoreLocation() throws MgmtException;

        String getJsseTruststoreLocation(String defValue) throws MgmtException;

        void setJsseTruststoreLocation(String value) throws MgmtException;

        IMgmtAttributeMetaData getJsseKeystorePasswordMetaData() throws MgmtException;

        IMgmtAttributeMetaData getJsseTrustmanagerMetaData() throws MgmtException;

        IMgmtAttributeMetaData getJsseKeystoreLocationMetaData() throws MgmtException;

        IMgmtAttributeMetaData getJsseTruststorePasswordMetaData() throws MgmtException;

        IMgmtAttributeMetaData getJsseTruststoreTypeMetaData() throws MgmtException;

        IMgmtAttributeMetaData getJsseKeystoreTypeMetaData() throws MgmtException;

        IMgmtAttributeMetaData getJsseKeystoreAliasMetaData() throws MgmtException;

        IMgmtAttributeMetaData getJsseTruststoreLocationMetaData() throws MgmtException;

    }

}
