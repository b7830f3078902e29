package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IAcceptorTunnelingBean;
import com.bradetec.mq.mgmtapi.config.constants.IAcceptorTunnelingConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorTunnelingBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorTunnelingBean;

/**
 * Base class for mgmt bean implementation 
 */
public abstract class AbstractAcceptorTunnelingBean extends MgmtBeanBase
    implements  IAcceptorTunnelingConstants, IAcceptorTunnelingBean
{
    //
    // constructor methods
    //
    /**
     * Creates this bean.
     *
     * @param factory  The factory used to create this bean.
     */
    public AbstractAcceptorTunnelingBean( MgmtBeanFactory factory )
    {
        super( factory );
    }

    //
    // methods
    //

    /**
     * Requests whether to use the "legacy" (old) HTTP Server, instead
     * of the new HTTP 1.1 server.
     *
     * @return the value of the attribute
     * @throws MgmtException
     *  generic error.
     */
    public boolean getUseLegacyHttpServer() throws MgmtException
    {
        // The boxed value is unboxed without a null check, so this relies on getBooleanAttribute
        // returning a non-null Boolean or throwing; a null would surface as a
        // NullPointerException.
        Boolean attrValue = getBooleanAttribute( "USE_LEGACY_HTTP_SERVER" );
        return attrValue.booleanValue();
    }

    /**
     * Request that the broker use the "legacy" (old) HTTP Server, instead
     * of the new HTTP 1.1 server.
     *

     * @param attrValue  The value of the attribute
     * @throws MgmtException
     *  generic error.
     */
    public void setUseLegacyHttpServer( boolean attrValue ) throws MgmtException
    {
        setBooleanAttribute( "USE_LEGACY_HTTP_SERVER", attrValue  );
    }


    public IMgmtAttributeMetaData getUseLegacyHttpServerMetaData() throws MgmtException
    {
        return getAttributeMetaData("USE_LEGACY_HTTP_SERVER");
    }


    /**
     * Requests the maximum connection send buffer size
     *
     * @return the value of the attribute
     * @throws MgmtException
     *  generic error.
     */
    public int getMaxConnectionSendBufferSize() throws MgmtException
    {
        // Unboxed directly, so a null Integer from the base class would throw NullPointerException
        // rather than a MgmtException.
        Integer attrValue = getIntegerAttribute( "MAX_CONNECTION_SEND_BUFFER_SIZE" );
        return attrValue.intValue();
    }

    /**
     * Request that the broker make the maximum connection send buffer size this value
     *

     * @param attrValue  The value of the attribute
     * @throws MgmtException
     *  generic error.
     */
    public void setMaxConnectionSendBufferSize( int attrValue ) throws MgmtException
    {
        setIntegerAttribute( "MAX_CONNECTION_SEND_BUFFER_SIZE", attrValue  );
    }


    public IMgmtAttributeMetaData getMaxConnectionSendBufferSizeMetaData() throws MgmtException
    {
        return getAttributeMetaData("MAX_CONNECTION_SEND_BUFFER_SIZE");
    }


    /**
     * Requests the maximum connection received buffer size
     *
     * @return the value of the attribute
     * @throws MgmtException
     *  generic error.
     */
    public int getMaxConnectionRcvBufferSize() throws MgmtException
    {
        Integer attrValue = getIntegerAttribute( "MAX_CONNECTION_RCV_BUFFER_SIZE" );
        return attrValue.intValue();
    }

    /**
     * Request that the broker make the maximum connection received buffer size this value
     *

     * @param attrValue  The value of the attribute
     * @throws MgmtException
     *  generic error.
     */
    public void setMaxConnectionRcvBufferSize( int attrValue ) throws MgmtException
    {
        setIntegerAttribute( "MAX_CONNECTION_RCV_BUFFER_SIZE", attrValue  );
    }


    public IMgmtAttributeMetaData getMaxConnectionRcvBufferSizeMetaData() throws MgmtException
    {
        return getAttributeMetaData("MAX_CONNECTION_RCV_BUFFER_SIZE");
    }


    /**
     * Returns the type of the Acceptor that this bean corresponds to
     *
     * @return the value of the attribute
     * @throws MgmtException
     *  generic error.
     */
    public String getAcceptorType() throws MgmtException
    {
        // Read-only here: there is no matching setter for ACCEPTOR_TYPE in this class.
        return getStringAttribute( "ACCEPTOR_TYPE" );
    }


    public IMgmtAttributeMetaData getAcceptorTypeMetaData() throws MgmtException
    {
        return getAttributeMetaData("ACCEPTOR_TYPE");
    }


    /**
     * Returns the name of the acceptor
     *
     * @return the value of the attribute
     * @throws MgmtException
     *  generic error.
     */
    public String getAcceptorName() throws MgmtException
    {
        return getStringAttribute( "ACCEPTOR_NAME" );
    }

    /**
     * The name of the acceptor
     *

     * @param attrValue  The value of the attribute
     * @throws MgmtException
     *  generic error.
     */
    public void setAcceptorName( String attrValue ) throws MgmtException
    {
        setStringAttribute( "ACCEPTOR_NAME", attrValue  );
    }


    public IMgmtAttributeMetaData getAcceptorNameMetaData() throws MgmtException
    {
        return getAttributeMetaData("ACCEPTOR_NAME");
    }


    /**
     * The acceptor's URL
     *
     * @return the value of the attribute
     * @throws MgmtException
     *  generic error.
     */
    public String getAcceptorUrl() throws MgmtException
    {
        return getStringAttribute( "ACCEPTOR_URL" );
    }

    /**
     * The acceptor's URL
     *

     * @param attrValue  The value of the attribute
     * @throws MgmtException
     *  generic error.
     */
    public void setAcceptorUrl( String attrValue ) throws MgmtException
    {
        setStringAttribute( "ACCEPTOR_URL", attrValue  );
    }


    public IMgmtAttributeMetaData getAcceptorUrlMetaData() throws MgmtException
    {
        return getAttributeMetaData("ACCEPTOR_URL");
    }


    /**
     * The external URL of the acceptor
     *
     * @return the value of the attribute
     * @throws MgmtException
     *  generic error.
     */
    public String getAcceptorExternalUrl() throws MgmtException
    {
        return getStringAttribute( "ACCEPTOR_EXTERNAL_URL" );
    }

    /**
     * The external URL of the acceptor
     * if not found return the default value.
     *
     * @param attrDef  default value for the attribute
     * @return the value of the attribute
     * @throws MgmtException
     *  generic error.
     */
    public String getAcceptorExternalUrl( String attrDef ) throws MgmtException
    {
        // Only AttributeNotFoundException is turned into the default; any other MgmtException
        // still propagates to the caller.
        try
        {
            return getStringAttribute( "ACCEPTOR_EXTERNAL_URL" );
        }
        catch( AttributeNotFoundException e )
        {
            // The caller's default is returned as given, including null, so a null default cannot
            // be told apart from a stored null.
            return attrDef;
        }
    }

    /**
     * The external URL of the acceptor
     *

     * @param attrValue  The value of the attribute
     * @throws MgmtException
     *  generic error.
     */
    public void setAcceptorExternalUrl( String attrValue ) throws MgmtException
    {
        setStringAttribute( "ACCEPTOR_EXTERNAL_URL", attrValue  );
    }


    public IMgmtAttributeMetaData getAcceptorExternalUrlMetaData() throws MgmtException
    {
        return getAttributeMetaData("ACCEPTOR_EXTERNAL_URL");
    }


    /**
     * The SSL Parameters
     *
     * @return the value of the attribute
     * @throws MgmtException
     *  generic error.
     */
    public IAcceptorTunnelingBean.ISslParametersType getSslParameters() throws MgmtException
    {
        // A new sub-bean view is built on every call with newVal false, so it wraps the existing
        // SSL_PARAMETERS attribute instead of creating one; callers should not expect the same
        // instance back twice.
        return new AcceptorTunnelingBean.SslParametersType(this, "SSL_PARAMETERS", false);
    }


    public IMgmtAttributeMetaData getSslParametersMetaData() throws MgmtException
    {
        return getAttributeMetaData("SSL_PARAMETERS");
    }


    /**
     * Enable HTTP pipelining
     *
     * @return the value of the attribute
     * @throws MgmtException
     *  generic error.
     */
    public boolean getEnableHttpPipelining() throws MgmtException
    {
        Boolean attrValue = getBooleanAttribute( "ENABLE_HTTP_PIPELINING" );
        return attrValue.booleanValue();
    }

    /**
     * Enable HTTP pipelining
     *

     * @param attrValue  The value of the attribute
     * @throws MgmtException
     *  generic error.
     */
    public void setEnableHttpPipelining( boolean attrValue ) throws MgmtException
    {
        setBooleanAttribute( "ENABLE_HTTP_PIPELINING", attrValue  );
    }


    public IMgmtAttributeMetaData getEnableHttpPipeliningMetaData() throws MgmtException
    {
        return getAttributeMetaData("ENABLE_HTTP_PIPELINING");
    }


    /**
     * Typed view over the SSL_PARAMETERS attribute of a parent bean; every accessor reads or
     * writes a named attribute of that sub-bean, so each key string must match the attribute name
     * exactly or lookups fail.
     */
    public static class AbstractSslParametersType extends MgmtSubBeanBase
        implements IAbstractAcceptorTunnelingBean.IAbstractSslParametersType
    {
        public AbstractSslParametersType( IMgmtBase parent, String attributeName, boolean newVal ) throws MgmtException
        {
            super( parent, attributeName, newVal );
        }

        /**
         * Enable client authentication
         *
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public boolean getSslClientAuthentication() throws MgmtException
        {
            Boolean attrValue = getBooleanAttribute( "SSL_CLIENT_AUTHENTICATION" );
            return attrValue.booleanValue();
        }

        /**
         * Enable client authentication
         * if not found return the default value.
         *
         * @param attrDef  default value for the attribute
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public boolean getSslClientAuthentication( boolean attrDef ) throws MgmtException
        {
            // The default applies only when the attribute is absent; a present attribute wins even
            // if the caller passes a different default.
            try
            {
                Boolean attrValue = getBooleanAttribute( "SSL_CLIENT_AUTHENTICATION" );
                return attrValue.booleanValue();
            }
            catch( AttributeNotFoundException e )
            {
                // For a boolean flag, absence maps to the caller's default, so passing false
                // treats a missing setting as disabled.
                return attrDef;
            }
        }

        /**
         * Enable client authentication
         *

         * @param attrValue  The value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public void setSslClientAuthentication( boolean attrValue ) throws MgmtException
        {
            setBooleanAttribute( "SSL_CLIENT_AUTHENTICATION", attrValue  );
        }


        public IMgmtAttributeMetaData getSslClientAuthenticationMetaData() throws MgmtException
        {
            return getAttributeMetaData("SSL_CLIENT_AUTHENTICATION");
        }


        /**
         * The certificate format.
         *
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public String getSslCertificateChainForm() throws MgmtException
        {
            return getStringAttribute( "SSL_CERTIFICATE_CHAIN_FORM" );
        }

        /**
         * The certificate format.
         * if not found return the default value.
         *
         * @param attrDef  default value for the attribute
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public String getSslCertificateChainForm( String attrDef ) throws MgmtException
        {
            try
            {
                return getStringAttribute( "SSL_CERTIFICATE_CHAIN_FORM" );
            }
            catch( AttributeNotFoundException e )
            {
                return attrDef;
            }
        }

        /**
         * The certificate format.
         *

         * @param attrValue  The value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public void setSslCertificateChainForm( String attrValue ) throws MgmtException
        {
            setStringAttribute( "SSL_CERTIFICATE_CHAIN_FORM", attrValue  );
        }


        public IMgmtAttributeMetaData getSslCertificateChainFormMetaData() throws MgmtException
        {
            return getAttributeMetaData("SSL_CERTIFICATE_CHAIN_FORM");
        }


        /**
         * The complete path and name of the private key to use for an SSL connection.
         *
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public String getSslPrivateKey() throws MgmtException
        {
            return getStringAttribute( "SSL_PRIVATE_KEY" );
        }

        /**
         * The complete path and name of the private key to use for an SSL connection.
         * if not found return the default value.
         *
         * @param attrDef  default value for the attribute
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public String getSslPrivateKey( String attrDef ) throws MgmtException
        {
            try
            {
                return getStringAttribute( "SSL_PRIVATE_KEY" );
            }
            catch( AttributeNotFoundException e )
            {
                return attrDef;
            }
        }

        /**
         * The complete path and name of the private key to use for an SSL connection.
         *

         * @param attrValue  The value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public void setSslPrivateKey( String attrValue ) throws MgmtException
        {
            setStringAttribute( "SSL_PRIVATE_KEY", attrValue  );
        }


        public IMgmtAttributeMetaData getSslPrivateKeyMetaData() throws MgmtException
        {
            return getAttributeMetaData("SSL_PRIVATE_KEY");
        }


        /**
         * The path location of the CA certificates.
         *
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public String getSslCaCertificatesDir() throws MgmtException
        {
            return getStringAttribute( "SSL_CA_CERTIFICATES_DIR" );
        }

        /**
         * The path location of the CA certificates.
         * if not found return the default value.
         *
         * @param attrDef  default value for the attribute
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public String getSslCaCertificatesDir( String attrDef ) throws MgmtException
        {
            try
            {
                return getStringAttribute( "SSL_CA_CERTIFICATES_DIR" );
            }
            catch( AttributeNotFoundException e )
            {
                return attrDef;
            }
        }

        /**
         * The path location of the CA certificates.
         *

         * @param attrValue  The value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public void setSslCaCertificatesDir( String attrValue ) throws MgmtException
        {
            setStringAttribute( "SSL_CA_CERTIFICATES_DIR", attrValue  );
        }


        public IMgmtAttributeMetaData getSslCaCertificatesDirMetaData() throws MgmtException
        {
            return getAttributeMetaData("SSL_CA_CERTIFICATES_DIR");
        }


        /**
         * The complete path and name of the certificate chain file.
         *
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public String getSslCertificateChain() throws MgmtException
        {
            return getStringAttribute( "SSL_CERTIFICATE_CHAIN" );
        }

        /**
         * The complete path and name of the certificate chain file.
         * if not found return the default value.
         *
         * @param attrDef  default value for the attribute
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public String getSslCertificateChain( String attrDef ) throws MgmtException
        {
            try
            {
                return getStringAttribute( "SSL_CERTIFICATE_CHAIN" );
            }
            catch( AttributeNotFoundException e )
            {
                return attrDef;
            }
        }

        /**
         * The complete path and name of the certificate chain file.
         *

         * @param attrValue  The value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public void setSslCertificateChain( String attrValue ) throws MgmtException
        {
            setStringAttribute( "SSL_CERTIFICATE_CHAIN", attrValue  );
        }


        public IMgmtAttributeMetaData getSslCertificateChainMetaData() throws MgmtException
        {
            return getAttributeMetaData("SSL_CERTIFICATE_CHAIN");
        }


        /**
         * Comma-separated list of enabled Cipher Suites.
         *
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public String getSslCipherSuites() throws MgmtException
        {
            return getStringAttribute( "SSL_CIPHER_SUITES" );
        }

        /**
         * Comma-separated list of enabled Cipher Suites.
         * if not found return the default value.
         *
         * @param attrDef  default value for the attribute
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public String getSslCipherSuites( String attrDef ) throws MgmtException
        {
            try
            {
                return getStringAttribute( "SSL_CIPHER_SUITES" );
            }
            catch( AttributeNotFoundException e )
            {
                return attrDef;
            }
        }

        /**
         * Comma-separated list of enabled Cipher Suites.
         *

         * @param attrValue  The value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public void setSslCipherSuites( String attrValue ) throws MgmtException
        {
            setStringAttribute( "SSL_CIPHER_SUITES", attrValue  );
        }


        public IMgmtAttributeMetaData getSslCipherSuitesMetaData() throws MgmtException
        {
            return getAttributeMetaData("SSL_CIPHER_SUITES");
        }


        /**
         * The JSSE Parameters
         *
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public IAcceptorTunnelingBean.IJsseParametersType getJsseParameters() throws MgmtException
        {
            // Returns a new wrapper each time with newVal false, so it views the stored
            // JSSE_PARAMETERS rather than creating them.
            return new AcceptorTunnelingBean.JsseParametersType(this, "JSSE_PARAMETERS", false);
        }

        /**
         * The JSSE Parameters
         *
         * @param newValue IAcceptorTunnelingBean.IJsseParametersType
         * @throws MgmtException
         *  generic error.
         */
        public void setJsseParameters( IAcceptorTunnelingBean.IJsseParametersType newValue ) throws MgmtException
        {
            // Replaces the whole JSSE_PARAMETERS sub-bean through the generic setter, since there
            // is no typed setter for a nested bean.
            super.setAttribute( "JSSE_PARAMETERS", newValue );
        }

        /**
         * The JSSE Parameters
         *
         * @return IAcceptorTunnelingBean.IJsseParametersType
         * @throws MgmtException
         *  generic error.
         */
        public IAcceptorTunnelingBean.IJsseParametersType createJsseParameters() throws MgmtException
        {
            // Passing true here asks the base class to create a fresh JSSE_PARAMETERS sub-bean,
            // unlike getJsseParameters which passes false to wrap the existing one; store the
            // result with setJsseParameters.
            return new AcceptorTunnelingBean.JsseParametersType( this, "JSSE_PARAMETERS", true );
        }

        public IMgmtAttributeMetaData getJsseParametersMetaData() throws MgmtException
        {
            return getAttributeMetaData("JSSE_PARAMETERS");
        }


        /**
         * The password for the private key that is specified in the Private Key field.
         *
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public String getSslPrivateKeyPassword() throws MgmtException
        {
            return getStringAttribute( "SSL_PRIVATE_KEY_PASSWORD" );
        }

        /**
         * The password for the private key that is specified in the Private Key field.
         * if not found return the default value.
         *
         * @param attrDef  default value for the attribute
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public String getSslPrivateKeyPassword( String attrDef ) throws MgmtException
        {
            try
            {
                return getStringAttribute( "SSL_PRIVATE_KEY_PASSWORD" );
            }
            catch( AttributeNotFoundException e )
            {
                return attrDef;
            }
        }

        /**
         * The password for the private key that is specified in the Private Key field.
         *

         * @param attrValue  The value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public void setSslPrivateKeyPassword( String attrValue ) throws MgmtException
        {
            setStringAttribute( "SSL_PRIVATE_KEY_PASSWORD", attrValue  );
        }


        public IMgmtAttributeMetaData getSslPrivateKeyPasswordMetaData() throws MgmtException
        {
            return getAttributeMetaData("SSL_PRIVATE_KEY_PASSWORD");
        }

    } //end class AbstractSslParametersType

    /**
     * Typed view over the JSSE_PARAMETERS sub-bean; like the SSL view, each accessor is keyed by
     * an exact attribute name string.
     */
    public static class AbstractJsseParametersType extends MgmtSubBeanBase
        implements IAbstractAcceptorTunnelingBean.IAbstractJsseParametersType
    {
        public AbstractJsseParametersType( IMgmtBase parent, String attributeName, boolean newVal ) throws MgmtException
        {
            super( parent, attributeName, newVal );
        }

        /**
         * The password for JSSE keystore
         *
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public String getJsseKeystorePassword() throws MgmtException
        {
            return getStringAttribute( "JSSE_KEYSTORE_PASSWORD" );
        }

        /**
         * The password for JSSE keystore
         * if not found return the default value.
         *
         * @param attrDef  default value for the attribute
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public String getJsseKeystorePassword( String attrDef ) throws MgmtException
        {
            // Only a missing attribute falls back to the default; other management errors still
            // reach the caller.
            try
            {
                return getStringAttribute( "JSSE_KEYSTORE_PASSWORD" );
            }
            catch( AttributeNotFoundException e )
            {
                return attrDef;
            }
        }

        /**
         * The password for JSSE keystore
         *

         * @param attrValue  The value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public void setJsseKeystorePassword( String attrValue ) throws MgmtException
        {
            setStringAttribute( "JSSE_KEYSTORE_PASSWORD", attrValue  );
        }


        public IMgmtAttributeMetaData getJsseKeystorePasswordMetaData() throws MgmtException
        {
            return getAttributeMetaData("JSSE_KEYSTORE_PASSWORD");
        }


        /**
         * JSSE Trustmanager factory algorithm
         *
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public String getJsseTrustmanager() throws MgmtException
        {
            return getStringAttribute( "JSSE_TRUSTMANAGER" );
        }

        /**
         * JSSE Trustmanager factory algorithm
         * if not found return the default value.
         *
         * @param attrDef  default value for the attribute
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public String getJsseTrustmanager( String attrDef ) throws MgmtException
        {
            try
            {
                return getStringAttribute( "JSSE_TRUSTMANAGER" );
            }
            catch( AttributeNotFoundException e )
            {
                return attrDef;
            }
        }

        /**
         * JSSE Trustmanager factory algorithm
         *

         * @param attrValue  The value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public void setJsseTrustmanager( String attrValue ) throws MgmtException
        {
            setStringAttribute( "JSSE_TRUSTMANAGER", attrValue  );
        }


        public IMgmtAttributeMetaData getJsseTrustmanagerMetaData() throws MgmtException
        {
            return getAttributeMetaData("JSSE_TRUSTMANAGER");
        }


        /**
         * Location of JSSE keystore file
         *
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public String getJsseKeystoreLocation() throws MgmtException
        {
            return getStringAttribute( "JSSE_KEYSTORE_LOCATION" );
        }

        /**
         * Location of JSSE keystore file
         * if not found return the default value.
         *
         * @param attrDef  default value for the attribute
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public String getJsseKeystoreLocation( String attrDef ) throws MgmtException
        {
            try
            {
                return getStringAttribute( "JSSE_KEYSTORE_LOCATION" );
            }
            catch( AttributeNotFoundException e )
            {
                return attrDef;
            }
        }

        /**
         * Location of JSSE keystore file
         *

         * @param attrValue  The value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public void setJsseKeystoreLocation( String attrValue ) throws MgmtException
        {
            setStringAttribute( "JSSE_KEYSTORE_LOCATION", attrValue  );
        }


        public IMgmtAttributeMetaData getJsseKeystoreLocationMetaData() throws MgmtException
        {
            return getAttributeMetaData("JSSE_KEYSTORE_LOCATION");
        }


        /**
         * Password for the JSSE truststore
         *
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public String getJsseTruststorePassword() throws MgmtException
        {
            return getStringAttribute( "JSSE_TRUSTSTORE_PASSWORD" );
        }

        /**
         * Password for the JSSE truststore
         * if not found return the default value.
         *
         * @param attrDef  default value for the attribute
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public String getJsseTruststorePassword( String attrDef ) throws MgmtException
        {
            try
            {
                return getStringAttribute( "JSSE_TRUSTSTORE_PASSWORD" );
            }
            catch( AttributeNotFoundException e )
            {
                return attrDef;
            }
        }

        /**
         * Password for the JSSE truststore
         *

         * @param attrValue  The value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public void setJsseTruststorePassword( String attrValue ) throws MgmtException
        {
            setStringAttribute( "JSSE_TRUSTSTORE_PASSWORD", attrValue  );
        }


        public IMgmtAttributeMetaData getJsseTruststorePasswordMetaData() throws MgmtException
        {
            return getAttributeMetaData("JSSE_TRUSTSTORE_PASSWORD");
        }


        /**
         * Type of the JSSE truststore
         *
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public String getJsseTruststoreType() throws MgmtException
        {
            // Unlike the other JSSE string attributes, the truststore type has no overload taking
            // a default, so a missing attribute is reported as an exception.
            return getStringAttribute( "JSSE_TRUSTSTORE_TYPE" );
        }

        /**
         * Type of the JSSE truststore
         *

         * @param attrValue  The value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public void setJsseTruststoreType( String attrValue ) throws MgmtException
        {
            setStringAttribute( "JSSE_TRUSTSTORE_TYPE", attrValue  );
        }


        public IMgmtAttributeMetaData getJsseTruststoreTypeMetaData() throws MgmtException
        {
            return getAttributeMetaData("JSSE_TRUSTSTORE_TYPE");
        }


        /**
         * Location of JSSE truststore file
         *
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public String getJsseTruststoreLocation() throws MgmtException
        {
            return getStringAttribute( "JSSE_TRUSTSTORE_LOCATION" );
        }

        /**
         * Location of JSSE truststore file
         * if not found return the default value.
         *
         * @param attrDef  default value for the attribute
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public String getJsseTruststoreLocation( String attrDef ) throws MgmtException
        {
            try
            {
                return getStringAttribute( "JSSE_TRUSTSTORE_LOCATION" );
            }
            catch( AttributeNotFoundException e )
            {
                return attrDef;
            }
        }

        /**
         * Location of JSSE truststore file
         *

         * @param attrValue  The value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public void setJsseTruststoreLocation( String attrValue ) throws MgmtException
        {
            setStringAttribute( "JSSE_TRUSTSTORE_LOCATION", attrValue  );
        }


        public IMgmtAttributeMetaData getJsseTruststoreLocationMetaData() throws MgmtException
        {
            return getAttributeMetaData("JSSE_TRUSTSTORE_LOCATION");
        }


        /**
         * Type of JSSE keystore file
         *
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public String getJsseKeystoreType() throws MgmtException
        {
            // The keystore type also has no default-taking overload, so absence raises
            // AttributeNotFoundException to the caller.
            return getStringAttribute( "JSSE_KEYSTORE_TYPE" );
        }

        /**
         * Type of JSSE keystore file
         *

         * @param attrValue  The value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public void setJsseKeystoreType( String attrValue ) throws MgmtException
        {
            setStringAttribute( "JSSE_KEYSTORE_TYPE", attrValue  );
        }


        public IMgmtAttributeMetaData getJsseKeystoreTypeMetaData() throws MgmtException
        {
            return getAttributeMetaData("JSSE_KEYSTORE_TYPE");
        }


        /**
         * Keystore key alias
         *
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public String getJsseKeystoreAlias() throws MgmtException
        {
            return getStringAttribute( "JSSE_KEYSTORE_ALIAS" );
        }

        /**
         * Keystore key alias
         * if not found return the default value.
         *
         * @param attrDef  default value for the attribute
         * @return the value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public String getJsseKeystoreAlias( String attrDef ) throws MgmtException
        {
            try
            {
                return getStringAttribute( "JSSE_KEYSTORE_ALIAS" );
            }
            catch( AttributeNotFoundException e )
            {
                return attrDef;
            }
        }

        /**
         * Keystore key alias
         *

         * @param attrValue  The value of the attribute
         * @throws MgmtException
         *  generic error.
         */
        public void setJsseKeystoreAlias( String attrValue ) throws MgmtException
        {
            setStringAttribute( "JSSE_KEYSTORE_ALIAS", attrValue  );
        }


        public IMgmtAttributeMetaData getJsseKeystoreAliasMetaData() throws MgmtException
        {
            return getAttributeMetaData("JSSE_KEYSTORE_ALIAS");
        }

    } //end class AbstractJsseParametersType

}
