package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IAcceptorTcpsBean;
import com.bradetec.mq.mgmtapi.config.constants.IAcceptorTcpsConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorTcpsBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorTcpsBean;

/**
 * Base bean for class 'AcceptorTcpsBean'
 */
public abstract class AbstractAcceptorTcpsBean extends MgmtBeanBase implements IAcceptorTcpsConstants, IAcceptorTcpsBean
{ 

    /**
     * Creates a new instance of 'AcceptorTcpsBean'
     */
    public AbstractAcceptorTcpsBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    /** Maximum size in bytes for send buffers associated with this acceptor.
     */
    public int getMaxConnectionSendBufferSize() throws MgmtException {
        // The value is read as an int. The attribute description gives the size in bytes.
        return getIntegerAttribute("MAX_CONNECTION_SEND_BUFFER_SIZE");
    }
    /** Maximum size in bytes for send buffers associated with this acceptor.
     * @param attribute Maximum Connection Send Buffer Size.
     */
    public void setMaxConnectionSendBufferSize(int attribute) throws MgmtException{
        // The value is stored without a range check here; any limits are left to the attribute
        // metadata and the base class.
        setIntegerAttribute("MAX_CONNECTION_SEND_BUFFER_SIZE", attribute);
    }
    /**
     * @return metadata for attribute  Maximum Connection Send Buffer Size.
     */
    public IMgmtAttributeMetaData getMaxConnectionSendBufferSizeMetaData() throws MgmtException{
        return getAttributeMetaData("MAX_CONNECTION_SEND_BUFFER_SIZE");
    }
    
    /** Maximum size in bytes for receive buffers associated with this acceptor.
     */
    public int getMaxConnectionRcvBufferSize() throws MgmtException {
        return getIntegerAttribute("MAX_CONNECTION_RCV_BUFFER_SIZE");
    }
    /** Maximum size in bytes for receive buffers associated with this acceptor.
     * @param attribute Maximum Connection Receive Buffer Size.
     */
    public void setMaxConnectionRcvBufferSize(int attribute) throws MgmtException{
        setIntegerAttribute("MAX_CONNECTION_RCV_BUFFER_SIZE", attribute);
    }
    /**
     * @return metadata for attribute  Maximum Connection Receive Buffer Size.
     */
    public IMgmtAttributeMetaData getMaxConnectionRcvBufferSizeMetaData() throws MgmtException{
        return getAttributeMetaData("MAX_CONNECTION_RCV_BUFFER_SIZE");
    }
    
    /** acceptor type
     */
    public String getAcceptorType() throws MgmtException {
        // ACCEPTOR_TYPE has no setter in this bean, so it can only be read here.
        return getStringAttribute("ACCEPTOR_TYPE");
    }
    /**
     * @return metadata for attribute  acceptor type.
     */
    public IMgmtAttributeMetaData getAcceptorTypeMetaData() throws MgmtException{
        return getAttributeMetaData("ACCEPTOR_TYPE");
    }
    
    /** Name of this acceptor.
     */
    public String getAcceptorName() throws MgmtException {
        return getStringAttribute("ACCEPTOR_NAME");
    }
    /** Name of this acceptor.
     * @param attribute Acceptor name.
     */
    public void setAcceptorName(String attribute) throws MgmtException{
        setStringAttribute("ACCEPTOR_NAME", attribute);
    }
    /**
     * @return metadata for attribute  Acceptor name.
     */
    public IMgmtAttributeMetaData getAcceptorNameMetaData() throws MgmtException{
        return getAttributeMetaData("ACCEPTOR_NAME");
    }
    
    /** URL clients will use to connect to this acceptor
     */
    public String getAcceptorUrl() throws MgmtException {
        return getStringAttribute("ACCEPTOR_URL");
    }
    /** URL clients will use to connect to this acceptor
     * @param attribute Acceptor URL.
     */
    public void setAcceptorUrl(String attribute) throws MgmtException{
        setStringAttribute("ACCEPTOR_URL", attribute);
    }
    /**
     * @return metadata for attribute  Acceptor URL.
     */
    public IMgmtAttributeMetaData getAcceptorUrlMetaData() throws MgmtException{
        return getAttributeMetaData("ACCEPTOR_URL");
    }
    
    /** externalized URL
     */
    public String getAcceptorExternalUrl() throws MgmtException {
        // A missing attribute surfaces as an exception. Use the overload below to fall back to a
        // default instead.
        return getStringAttribute("ACCEPTOR_EXTERNAL_URL");
    }
    /**
     * Returns defValue when the attribute is absent. Any other MgmtException still propagates.
     */
    public String getAcceptorExternalUrl( String defValue ) throws MgmtException {
        // The result is preset to the default so that the swallowed AttributeNotFoundException
        // leaves it in place.
        String result = defValue;
        try {
            // If this call throws AttributeNotFoundException, the assignment does not happen and
            // defValue is kept.
            result = getStringAttribute ( "ACCEPTOR_EXTERNAL_URL" ); 
        } catch ( com.bradetec.ma.mgmtapi.config.AttributeNotFoundException e ) {
            // so we use the default
        }
        
        return result;
    }
    /** externalized URL
     * @param attribute Acceptor External URL.
     */
    public void setAcceptorExternalUrl(String attribute) throws MgmtException{
        setStringAttribute("ACCEPTOR_EXTERNAL_URL", attribute);
    }
    /**
     * @return metadata for attribute  Acceptor External URL.
     */
    public IMgmtAttributeMetaData getAcceptorExternalUrlMetaData() throws MgmtException{
        return getAttributeMetaData("ACCEPTOR_EXTERNAL_URL");
    }
    
    /** SSL configuration parameters
     */
    public IAcceptorTcpsBean.ISslParametersType getSslParameters() throws MgmtException {
        // Returns a new view over the existing SSL_PARAMETERS sub-bean on each call, with isNew
        // false. No setter or create method exists at this level.
        return new AcceptorTcpsBean.SslParametersType ( this, "SSL_PARAMETERS", false );
    }
    /**
     * @return metadata for attribute  SSL Parameters.
     */
    public IMgmtAttributeMetaData getSslParametersMetaData() throws MgmtException{
        return getAttributeMetaData("SSL_PARAMETERS");
    }
    
    
    /**
     * Sub-bean holding the SSL settings of the acceptor. Each getter that has a default overload
     * swallows only AttributeNotFoundException.
     */
    public static class AbstractSslParametersType extends MgmtSubBeanBase implements IAbstractAcceptorTcpsBean.IAbstractSslParametersType {
    
        /**
         * Creates a MgmtSubBeanBase implementation for the SSL parameters
         *
         * @param parent parent object
         * @param name name of the sub bean
         * @param isNew new or existing sub bean.
         */ 
        public AbstractSslParametersType ( IMgmtBase parent, String name, boolean isNew ) throws MgmtException {
            // The isNew flag decides whether this wraps a stored sub-bean or a new one not yet
            // attached.
            super ( parent, name, isNew );
        }
        
        /** SSL Client Authentication
             */
            public boolean getSslClientAuthentication() throws MgmtException {
                // Throws when the attribute is absent; the overload below returns a default
                // instead.
                return getBooleanAttribute("SSL_CLIENT_AUTHENTICATION");
            }
            /** Return the default value if the attribute is not set.
             *  Default will be returned if AttributeNotFoundException is thrown
             *  Other unexpected exceptions will be rethrown
             */
            public boolean getSslClientAuthentication( boolean defValue ) throws MgmtException {
                // Preset to the caller's default so that a missing attribute yields defValue.
                boolean result = defValue;
                try {
                    // Only AttributeNotFoundException is caught. Other failures propagate as
                    // MgmtException.
                    result = getBooleanAttribute ( "SSL_CLIENT_AUTHENTICATION" ); 
                } catch ( com.bradetec.ma.mgmtapi.config.AttributeNotFoundException e ) {
                    // so we use the default
                }
            
                return result;
            }
            /** SSL Client Authentication
             * @param attribute ssl client authentication.
             */
            public void setSslClientAuthentication(boolean attribute) throws MgmtException{
                setBooleanAttribute("SSL_CLIENT_AUTHENTICATION", attribute);
            }
            /**
             * @return metadata for attribute  ssl client authentication.
             */
            public IMgmtAttributeMetaData getSslClientAuthenticationMetaData() throws MgmtException{
                return getAttributeMetaData("SSL_CLIENT_AUTHENTICATION");
            }
            
            /** Form of the SSL certificate chain
             */
            public String getSslCertificateChainForm() throws MgmtException {
                return getStringAttribute("SSL_CERTIFICATE_CHAIN_FORM");
            }
            /** Return the default value if the attribute is not set.
             *  Default will be returned if AttributeNotFoundException is thrown
             *  Other unexpected exceptions will be rethrown
             */
            public String getSslCertificateChainForm( String defValue ) throws MgmtException {
                // Falls back to defValue only when SSL_CERTIFICATE_CHAIN_FORM is absent.
                String result = defValue;
                try {
                    // A stored null would be returned as is and would not be replaced by the
                    // default.
                    result = getStringAttribute ( "SSL_CERTIFICATE_CHAIN_FORM" ); 
                } catch ( com.bradetec.ma.mgmtapi.config.AttributeNotFoundException e ) {
                    // so we use the default
                }
            
                return result;
            }
            /** Form of the SSL certificate chain
             * @param attribute ssl certificate chain form.
             */
            public void setSslCertificateChainForm(String attribute) throws MgmtException{
                setStringAttribute("SSL_CERTIFICATE_CHAIN_FORM", attribute);
            }
            /**
             * @return metadata for attribute  ssl certificate chain form.
             */
            public IMgmtAttributeMetaData getSslCertificateChainFormMetaData() throws MgmtException{
                return getAttributeMetaData("SSL_CERTIFICATE_CHAIN_FORM");
            }
            
            /** Path name of a file containing the Server's private key.
             */
            public String getSslPrivateKey() throws MgmtException {
                // The value is a path name, and it is returned as stored; the file is not opened
                // here.
                return getStringAttribute("SSL_PRIVATE_KEY");
            }
            /** Return the default value if the attribute is not set.
             *  Default will be returned if AttributeNotFoundException is thrown
             *  Other unexpected exceptions will be rethrown
             */
            public String getSslPrivateKey( String defValue ) throws MgmtException {
                // Returns defValue if no SSL_PRIVATE_KEY attribute exists.
                String result = defValue;
                try {
                    result = getStringAttribute ( "SSL_PRIVATE_KEY" ); 
                } catch ( com.bradetec.ma.mgmtapi.config.AttributeNotFoundException e ) {
                    // so we use the default
                }
            
                return result;
            }
            /** Path name of a file containing the Server's private key.
             * @param attribute ssl private key.
             */
            public void setSslPrivateKey(String attribute) throws MgmtException{
                setStringAttribute("SSL_PRIVATE_KEY", attribute);
            }
            /**
             * @return metadata for attribute  ssl private key.
             */
            public IMgmtAttributeMetaData getSslPrivateKeyMetaData() throws MgmtException{
                return getAttributeMetaData("SSL_PRIVATE_KEY");
            }
            
            /** Path name of a directory containing certificate chain files.
             */
            public String getSslCaCertificatesDir() throws MgmtException {
                return getStringAttribute("SSL_CA_CERTIFICATES_DIR");
            }
            /** Return the default value if the attribute is not set.
             *  Default will be returned if AttributeNotFoundException is thrown
             *  Other unexpected exceptions will be rethrown
             */
            public String getSslCaCertificatesDir( String defValue ) throws MgmtException {
                // Falls back to the caller's directory when SSL_CA_CERTIFICATES_DIR is absent.
                String result = defValue;
                try {
                    result = getStringAttribute ( "SSL_CA_CERTIFICATES_DIR" ); 
                } catch ( com.bradetec.ma.mgmtapi.config.AttributeNotFoundException e ) {
                    // so we use the default
                }
            
                return result;
            }
            /** Path name of a directory containing certificate chain files.
             * @param attribute ssl ca certificates dir.
             */
            public void setSslCaCertificatesDir(String attribute) throws MgmtException{
                setStringAttribute("SSL_CA_CERTIFICATES_DIR", attribute);
            }
            /**
             * @return metadata for attribute  ssl ca certificates dir.
             */
            public IMgmtAttributeMetaData getSslCaCertificatesDirMetaData() throws MgmtException{
                return getAttributeMetaData("SSL_CA_CERTIFICATES_DIR");
            }
            
            /** Path name of a file containing certificates of CAs for client validation purposes.
             */
            public String getSslCertificateChain() throws MgmtException {
                return getStringAttribute("SSL_CERTIFICATE_CHAIN");
            }
            /** Return the default value if the attribute is not set.
             *  Default will be returned if AttributeNotFoundException is thrown
             *  Other unexpected exceptions will be rethrown
             */
            public String getSslCertificateChain( String defValue ) throws MgmtException {
                // Falls back to defValue only for a missing attribute, not for an empty value.
                String result = defValue;
                try {
                    result = getStringAttribute ( "SSL_CERTIFICATE_CHAIN" ); 
                } catch ( com.bradetec.ma.mgmtapi.config.AttributeNotFoundException e ) {
                    // so we use the default
                }
            
                return result;
            }
            /** Path name of a file containing certificates of CAs for client validation purposes.
             * @param attribute ssl certificate chain.
             */
            public void setSslCertificateChain(String attribute) throws MgmtException{
                setStringAttribute("SSL_CERTIFICATE_CHAIN", attribute);
            }
            /**
             * @return metadata for attribute  ssl certificate chain.
             */
            public IMgmtAttributeMetaData getSslCertificateChainMetaData() throws MgmtException{
                return getAttributeMetaData("SSL_CERTIFICATE_CHAIN");
            }
            
            /** If set, restricts the list of cipher suites this process considers using.
             */
            public String getSslCipherSuites() throws MgmtException {
                // The value is returned as a single String; any splitting into separate suites
                // happens elsewhere.
                return getStringAttribute("SSL_CIPHER_SUITES");
            }
            /** Return the default value if the attribute is not set.
             *  Default will be returned if AttributeNotFoundException is thrown
             *  Other unexpected exceptions will be rethrown
             */
            public String getSslCipherSuites( String defValue ) throws MgmtException {
                // Returns defValue when no cipher suites restriction is set.
                String result = defValue;
                try {
                    result = getStringAttribute ( "SSL_CIPHER_SUITES" ); 
                } catch ( com.bradetec.ma.mgmtapi.config.AttributeNotFoundException e ) {
                    // so we use the default
                }
            
                return result;
            }
            /** If set, restricts the list of cipher suites this process considers using.
             * @param attribute ssl cipher suites.
             */
            public void setSslCipherSuites(String attribute) throws MgmtException{
                setStringAttribute("SSL_CIPHER_SUITES", attribute);
            }
            /**
             * @return metadata for attribute  ssl cipher suites.
             */
            public IMgmtAttributeMetaData getSslCipherSuitesMetaData() throws MgmtException{
                return getAttributeMetaData("SSL_CIPHER_SUITES");
            }
            
            /** JSSE configuration parameters
             */
            public IAcceptorTcpsBean.IJsseParametersType getJsseParameters() throws MgmtException {
                // Returns a view of the existing JSSE sub-bean with isNew false. Use
                // createJsseParameters to build a new one.
                return new AcceptorTcpsBean.JsseParametersType ( this, "JSSE_PARAMETERS", false );
            }
            /**
             * @param item JSSE Parameters.
             */
            public void setJsseParameters( IAcceptorTcpsBean.IJsseParametersType item) throws MgmtException {
                // Stores the whole JSSE sub-bean under its key, through the generic attribute
                // setter.
                super.setAttribute ( "JSSE_PARAMETERS", item );
            }
            /**
             * Builds a detached JSSE sub-bean with isNew true. It becomes part of the
             * configuration only after setJsseParameters is called.
             */
            public IAcceptorTcpsBean.IJsseParametersType createJsseParameters() throws MgmtException {
                return new AcceptorTcpsBean.JsseParametersType ( this, "JSSE_PARAMETERS", true );
            }
            
            /**
             * Metadata for the JSSE sub-bean as a whole, not for its individual fields.
             */
            public IMgmtAttributeMetaData getJsseParametersMetaData() throws MgmtException{
                return getAttributeMetaData("JSSE_PARAMETERS");
            }
            
            /** password to open private key
             */
            public String getSslPrivateKeyPassword() throws MgmtException {
                // The password is read and returned as a plain String.
                return getStringAttribute("SSL_PRIVATE_KEY_PASSWORD");
            }
            /** Return the default value if the attribute is not set.
             *  Default will be returned if AttributeNotFoundException is thrown
             *  Other unexpected exceptions will be rethrown
             */
            public String getSslPrivateKeyPassword( String defValue ) throws MgmtException {
                // Returns defValue when no key password is stored.
                String result = defValue;
                try {
                    result = getStringAttribute ( "SSL_PRIVATE_KEY_PASSWORD" ); 
                } catch ( com.bradetec.ma.mgmtapi.config.AttributeNotFoundException e ) {
                    // so we use the default
                }
            
                return result;
            }
            /** password to open private key
             * @param attribute ssl private key password.
             */
            public void setSslPrivateKeyPassword(String attribute) throws MgmtException{
                setStringAttribute("SSL_PRIVATE_KEY_PASSWORD", attribute);
            }
            /**
             * @return metadata for attribute  ssl private key password.
             */
            public IMgmtAttributeMetaData getSslPrivateKeyPasswordMetaData() throws MgmtException{
                return getAttributeMetaData("SSL_PRIVATE_KEY_PASSWORD");
            }
            
            
    
    }
    
    public static class AbstractJsseParametersType extends MgmtSubBeanBase implements IAbstractAcceptorTcpsBean.IAbstractJsseParametersType {
    
        /**
         * Creates a MgmtSubBeanBase implementation for the JSSE parameters
         *
         * @param parent parent object
         * @param name name of the sub bean
         * @param isNew new or existing sub bean.
         */ 
        public AbstractJsseParametersType ( IMgmtBase parent, String name, boolean isNew ) throws MgmtException {
            // Sub-bean for the JSSE keystore and truststore settings. Instances come from the
            // create and get methods of the SSL parameters.
            super ( parent, name, isNew );
        }
        
        /** JKS Keystore Password.  This password is used to open the key store.
             */
            public String getJsseKeystorePassword() throws MgmtException {
                // The keystore password is returned as a plain String. An absent attribute throws.
                return getStringAttribute("JSSE_KEYSTORE_PASSWORD");
            }
            /** Return the default value if the attribute is not set.
             *  Default will be returned if AttributeNotFoundException is thrown
             *  Other unexpected exceptions will be rethrown
             */
            public String getJsseKeystorePassword( String defValue ) throws MgmtException {
                // Falls back to defValue only when JSSE_KEYSTORE_PASSWORD is missing.
                String result = defValue;
                try {
                    result = getStringAttribute ( "JSSE_KEYSTORE_PASSWORD" ); 
                } catch ( com.bradetec.ma.mgmtapi.config.AttributeNotFoundException e ) {
                    // so we use the default
                }
            
                return result;
            }
            /** JKS Keystore Password.  This password is used to open the key store.
             * @param attribute jsse keystore password.
             */
            public void setJsseKeystorePassword(String attribute) throws MgmtException{
                setStringAttribute("JSSE_KEYSTORE_PASSWORD", attribute);
            }
            /**
             * @return metadata for attribute  jsse keystore password.
             */
            public IMgmtAttributeMetaData getJsseKeystorePasswordMetaData() throws MgmtException{
                return getAttributeMetaData("JSSE_KEYSTORE_PASSWORD");
            }
            
            /** Name of TrustManager implementation for peer verification
             */
            public String getJsseTrustmanager() throws MgmtException {
                // Returns the stored name as is; no class is loaded here.
                return getStringAttribute("JSSE_TRUSTMANAGER");
            }
            /** Return the default value if the attribute is not set.
             *  Default will be returned if AttributeNotFoundException is thrown
             *  Other unexpected exceptions will be rethrown
             */
            public String getJsseTrustmanager( String defValue ) throws MgmtException {
                // Falls back to the caller's default TrustManager name if none is configured.
                String result = defValue;
                try {
                    result = getStringAttribute ( "JSSE_TRUSTMANAGER" ); 
                } catch ( com.bradetec.ma.mgmtapi.config.AttributeNotFoundException e ) {
                    // so we use the default
                }
            
                return result;
            }
            /** Name of TrustManager implementation for peer verification
             * @param attribute jsse trustmanager.
             */
            public void setJsseTrustmanager(String attribute) throws MgmtException{
                setStringAttribute("JSSE_TRUSTMANAGER", attribute);
            }
            /**
             * @return metadata for attribute  jsse trustmanager.
             */
            public IMgmtAttributeMetaData getJsseTrustmanagerMetaData() throws MgmtException{
                return getAttributeMetaData("JSSE_TRUSTMANAGER");
            }
            
            /** Path name of JKS Keystore used for SSL.
             */
            public String getJsseKeystoreLocation() throws MgmtException {
                return getStringAttribute("JSSE_KEYSTORE_LOCATION");
            }
            /** Return the default value if the attribute is not set.
             *  Default will be returned if AttributeNotFoundException is thrown
             *  Other unexpected exceptions will be rethrown
             */
            public String getJsseKeystoreLocation( String defValue ) throws MgmtException {
                // Returns defValue when no keystore path is stored.
                String result = defValue;
                try {
                    result = getStringAttribute ( "JSSE_KEYSTORE_LOCATION" ); 
                } catch ( com.bradetec.ma.mgmtapi.config.AttributeNotFoundException e ) {
                    // so we use the default
                }
            
                return result;
            }
            /** Path name of JKS Keystore used for SSL.
             * @param attribute jsse keystore location.
             */
            public void setJsseKeystoreLocation(String attribute) throws MgmtException{
                setStringAttribute("JSSE_KEYSTORE_LOCATION", attribute);
            }
            /**
             * @return metadata for attribute  jsse keystore location.
             */
            public IMgmtAttributeMetaData getJsseKeystoreLocationMetaData() throws MgmtException{
                return getAttributeMetaData("JSSE_KEYSTORE_LOCATION");
            }
            
            /**
             * Throws when the attribute is absent. The overload below supplies a default instead.
             */
            public String getJsseTruststorePassword() throws MgmtException {
                return getStringAttribute("JSSE_TRUSTSTORE_PASSWORD");
            }
            /** Return the default value if the attribute is not set.
             *  Default will be returned if AttributeNotFoundException is thrown
             *  Other unexpected exceptions will be rethrown
             */
            public String getJsseTruststorePassword( String defValue ) throws MgmtException {
                // Falls back to defValue only for AttributeNotFoundException.
                String result = defValue;
                try {
                    result = getStringAttribute ( "JSSE_TRUSTSTORE_PASSWORD" ); 
                } catch ( com.bradetec.ma.mgmtapi.config.AttributeNotFoundException e ) {
                    // so we use the default
                }
            
                return result;
            }
            /**
             * @param attribute jsse truststore password.
             */
            public void setJsseTruststorePassword(String attribute) throws MgmtException{
                setStringAttribute("JSSE_TRUSTSTORE_PASSWORD", attribute);
            }
            /**
             * @return metadata for attribute  jsse truststore password.
             */
            public IMgmtAttributeMetaData getJsseTruststorePasswordMetaData() throws MgmtException{
                return getAttributeMetaData("JSSE_TRUSTSTORE_PASSWORD");
            }
            
            /** Type of TrustStore used for SSL
             */
            public String getJsseTruststoreType() throws MgmtException {
                // Unlike most JSSE fields, JSSE_TRUSTSTORE_TYPE has no default-value overload, so
                // an absent value throws.
                return getStringAttribute("JSSE_TRUSTSTORE_TYPE");
            }
            /** Type of TrustStore used for SSL
             * @param attribute jsse truststore type.
             */
            public void setJsseTruststoreType(String attribute) throws MgmtException{
                setStringAttribute("JSSE_TRUSTSTORE_TYPE", attribute);
            }
            /**
             * @return metadata for attribute  jsse truststore type.
             */
            public IMgmtAttributeMetaData getJsseTruststoreTypeMetaData() throws MgmtException{
                return getAttributeMetaData("JSSE_TRUSTSTORE_TYPE");
            }
            
            /** Path name of JKS Truststore used for SSL.
             */
            public String getJsseTruststoreLocation() throws MgmtException {
                return getStringAttribute("JSSE_TRUSTSTORE_LOCATION");
            }
            /** Return the default value if the attribute is not set.
             *  Default will be returned if AttributeNotFoundException is thrown
             *  Other unexpected exceptions will be rethrown
             */
            public String getJsseTruststoreLocation( String defValue ) throws MgmtException {
                // Returns defValue when no truststore path is stored.
                String result = defValue;
                try {
                    result = getStringAttribute ( "JSSE_TRUSTSTORE_LOCATION" ); 
                } catch ( com.bradetec.ma.mgmtapi.config.AttributeNotFoundException e ) {
                    // so we use the default
                }
            
                return result;
            }
            /** Path name of JKS Truststore used for SSL.
             * @param attribute jsse truststore location.
             */
            public void setJsseTruststoreLocation(String attribute) throws MgmtException{
                setStringAttribute("JSSE_TRUSTSTORE_LOCATION", attribute);
            }
            /**
             * @return metadata for attribute  jsse truststore location.
             */
            public IMgmtAttributeMetaData getJsseTruststoreLocationMetaData() throws MgmtException{
                return getAttributeMetaData("JSSE_TRUSTSTORE_LOCATION");
            }
            
            /** Type of Keystore used for SSL
             */
            public String getJsseKeystoreType() throws MgmtException {
                // No default-value overload exists, so callers must handle a missing keystore type
                // themselves.
                return getStringAttribute("JSSE_KEYSTORE_TYPE");
            }
            /** Type of Keystore used for SSL
             * @param attribute jsse keystore type.
             */
            public void setJsseKeystoreType(String attribute) throws MgmtException{
                setStringAttribute("JSSE_KEYSTORE_TYPE", attribute);
            }
            /**
             * @return metadata for attribute  jsse keystore type.
             */
            public IMgmtAttributeMetaData getJsseKeystoreTypeMetaData() throws MgmtException{
                return getAttributeMetaData("JSSE_KEYSTORE_TYPE");
            }
            
            /** The alias to use for the keypair contained in the keystore
             */
            public String getJsseKeystoreAlias() throws MgmtException {
                return getStringAttribute("JSSE_KEYSTORE_ALIAS");
            }
            /** Return the default value if the attribute is not set.
             *  Default will be returned if AttributeNotFoundException is thrown
             *  Other unexpected exceptions will be rethrown
             */
            public String getJsseKeystoreAlias( String defValue ) throws MgmtException {
                // Returns defValue when no alias is configured.
                String result = defValue;
                try {
                    result = getStringAttribute ( "JSSE_KEYSTORE_ALIAS" ); 
                } catch ( com.bradetec.ma.mgmtapi.config.AttributeNotFoundException e ) {
                    // so we use the default
                }
            
                return result;
            }
            /** The alias to use for the keypair contained in the keystore
             * @param attribute jsse keystore alias.
             */
            public void setJsseKeystoreAlias(String attribute) throws MgmtException{
                setStringAttribute("JSSE_KEYSTORE_ALIAS", attribute);
            }
            /**
             * @return metadata for attribute  jsse keystore alias.
             */
            public IMgmtAttributeMetaData getJsseKeystoreAliasMetaData() throws MgmtException{
                return getAttributeMetaData("JSSE_KEYSTORE_ALIAS");
            }
            
            
    
    }
    
    
}
