/*
 * Typed accessors for a web-service URL endpoint's configuration, where every value lives in the
 * management bean's attribute store under a fixed uppercase key. Scalar getters and setters
 * forward to the base class's typed attribute calls. Nested values such as credentials, the trust
 * store and authentication are reached through small sub-bean wrappers bound to this bean plus an
 * attribute name. The outer bean builds those wrappers from the concrete nested classes of
 * WSProtocolUrlEndpointBean. The abstract nested classes here hold the shared key-based accessors.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IWSProtocolUrlEndpointBean;
import com.bradetec.mq.mgmtapi.config.constants.IWSProtocolUrlEndpointConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractWSProtocolUrlEndpointBean;
import com.bradetec.mq.mgmtapi.config.impl.WSProtocolUrlEndpointBean;

/**
 * Holds no fields of its own; all state is read and written through the MgmtBeanBase attribute
 * calls, so the key strings below are the only link between these methods and the stored
 * configuration.
 */
public abstract class AbstractWSProtocolUrlEndpointBean extends MgmtBeanBase implements IWSProtocolUrlEndpointConstants, IWSProtocolUrlEndpointBean 
{

    /**
     * Wraps the endpoint's CREDENTIALS attribute: username-token name and password plus X.509
     * token alias and password, each stored as a string under its own key inside the sub-bean.
     */
    public static class AbstractCredentialsType extends MgmtSubBeanBase 
        implements IAbstractWSProtocolUrlEndpointBean.IAbstractCredentialsType
    {
        /**
         * The attribute name and the create flag are passed unchanged to MgmtSubBeanBase. The
         * outer bean passes false when reading an existing CREDENTIALS value and true when
         * creating a new one.
         */
        public AbstractCredentialsType(IMgmtBase baseParent, String attrName, boolean bCreateNew) throws MgmtException
        {
            super(baseParent, attrName, bCreateNew);
        }

        public String getX509tokenPassword() throws MgmtException
        {
            return getStringAttribute("X509TOKEN_PASSWORD");
        }
        /**
         * Returns defValue only when the lookup throws AttributeNotFoundException; any other
         * exception from the lookup still reaches the caller. For example, with no
         * X509TOKEN_PASSWORD stored, getX509tokenPassword("none") returns "none".
         */
        public String getX509tokenPassword(String defValue) throws MgmtException
        {
            String rc;
            try
            {
                rc = getStringAttribute("X509TOKEN_PASSWORD");
            }
            catch (AttributeNotFoundException e)
            {
                rc = defValue;
            }
            return rc;
        }
        /**
         * Writes through to the sub-bean's string attribute; any checks on the value happen in the
         * base class, not here.
         */
        public void setX509tokenPassword(String x509tokenPassword) throws MgmtException
        {
            setStringAttribute("X509TOKEN_PASSWORD", x509tokenPassword);
        }
        /**
         * Returns the metadata object the base class keeps for this key, not the stored value.
         */
        public IMgmtAttributeMetaData getX509tokenPasswordMetaData() throws MgmtException
        {
            return getAttributeMetaData("X509TOKEN_PASSWORD");
        }
        public String getUsernametokenUsername() throws MgmtException
        {
            return getStringAttribute("USERNAMETOKEN_USERNAME");
        }
        /**
         * Same fallback pattern as the other default-value overloads: only a missing attribute
         * yields defValue.
         */
        public String getUsernametokenUsername(String defValue) throws MgmtException
        {
            String rc;
            try
            {
                rc = getStringAttribute("USERNAMETOKEN_USERNAME");
            }
            catch (AttributeNotFoundException e)
            {
                rc = defValue;
            }
            return rc;
        }
        public void setUsernametokenUsername(String usernametokenUsername) throws MgmtException
        {
            setStringAttribute("USERNAMETOKEN_USERNAME", usernametokenUsername);
        }
        public IMgmtAttributeMetaData getUsernametokenUsernameMetaData() throws MgmtException
        {
            return getAttributeMetaData("USERNAMETOKEN_USERNAME");
        }
        public String getUsernametokenPassword() throws MgmtException
        {
            return getStringAttribute("USERNAMETOKEN_PASSWORD");
        }
        /**
         * A stored value always wins over defValue, even when defValue is non-null; defValue is
         * used only after AttributeNotFoundException.
         */
        public String getUsernametokenPassword(String defValue) throws MgmtException
        {
            String rc;
            try
            {
                rc = getStringAttribute("USERNAMETOKEN_PASSWORD");
            }
            catch (AttributeNotFoundException e)
            {
                rc = defValue;
            }
            return rc;
        }
        public void setUsernametokenPassword(String usernametokenPassword) throws MgmtException
        {
            setStringAttribute("USERNAMETOKEN_PASSWORD", usernametokenPassword);
        }
        public IMgmtAttributeMetaData getUsernametokenPasswordMetaData() throws MgmtException
        {
            return getAttributeMetaData("USERNAMETOKEN_PASSWORD");
        }
        public String getX509tokenAlias() throws MgmtException
        {
            return getStringAttribute("X509TOKEN_ALIAS");
        }
        /**
         * Falls back to defValue only for a missing X509TOKEN_ALIAS; other lookup failures still
         * propagate.
         */
        public String getX509tokenAlias(String defValue) throws MgmtException
        {
            String rc;
            try
            {
                rc = getStringAttribute("X509TOKEN_ALIAS");
            }
            catch (AttributeNotFoundException e)
            {
                rc = defValue;
            }
            return rc;
        }
        public void setX509tokenAlias(String x509tokenAlias) throws MgmtException
        {
            setStringAttribute("X509TOKEN_ALIAS", x509tokenAlias);
        }
        public IMgmtAttributeMetaData getX509tokenAliasMetaData() throws MgmtException
        {
            return getAttributeMetaData("X509TOKEN_ALIAS");
        }

    }

    /**
     * Wraps a keystore attribute such as SERVICE_TRUST_STORE. Format and location have only the
     * plain getter, so a missing value there surfaces as the base class's exception. Only the
     * password has a default-value overload.
     */
    public static class AbstractWsKeystoreType extends MgmtSubBeanBase 
        implements IAbstractWSProtocolUrlEndpointBean.IAbstractWsKeystoreType
    {
        public AbstractWsKeystoreType(IMgmtBase baseParent, String attrName, boolean bCreateNew) throws MgmtException
        {
            super(baseParent, attrName, bCreateNew);
        }

        public String getKeystoreFormat() throws MgmtException
        {
            return getStringAttribute("KEYSTORE_FORMAT");
        }
        public void setKeystoreFormat(String keystoreFormat) throws MgmtException
        {
            setStringAttribute("KEYSTORE_FORMAT", keystoreFormat);
        }
        public IMgmtAttributeMetaData getKeystoreFormatMetaData() throws MgmtException
        {
            return getAttributeMetaData("KEYSTORE_FORMAT");
        }
        public String getKeystoreLocation() throws MgmtException
        {
            return getStringAttribute("KEYSTORE_LOCATION");
        }
        public void setKeystoreLocation(String keystoreLocation) throws MgmtException
        {
            setStringAttribute("KEYSTORE_LOCATION", keystoreLocation);
        }
        public IMgmtAttributeMetaData getKeystoreLocationMetaData() throws MgmtException
        {
            return getAttributeMetaData("KEYSTORE_LOCATION");
        }
        public String getKeystorePassword() throws MgmtException
        {
            return getStringAttribute("KEYSTORE_PASSWORD");
        }
        /**
         * For example, with KEYSTORE_PASSWORD absent, getKeystorePassword(null) returns null
         * rather than throwing.
         */
        public String getKeystorePassword(String defValue) throws MgmtException
        {
            String rc;
            try
            {
                rc = getStringAttribute("KEYSTORE_PASSWORD");
            }
            catch (AttributeNotFoundException e)
            {
                rc = defValue;
            }
            return rc;
        }
        public void setKeystorePassword(String keystorePassword) throws MgmtException
        {
            setStringAttribute("KEYSTORE_PASSWORD", keystorePassword);
        }
        public IMgmtAttributeMetaData getKeystorePasswordMetaData() throws MgmtException
        {
            return getAttributeMetaData("KEYSTORE_PASSWORD");
        }

    }
    /**
     * Wraps the AUTHENTICATION attribute as three boolean switches, one each for CONFIG_USER,
     * HTTP_BASIC and SSL_CERTIFICATE. None of them has a default-value overload.
     */
    public static class AbstractWsProtocolAuthenticationType extends MgmtSubBeanBase 
        implements IAbstractWSProtocolUrlEndpointBean.IAbstractWsProtocolAuthenticationType
    {
        public AbstractWsProtocolAuthenticationType(IMgmtBase baseParent, String attrName, boolean bCreateNew) throws MgmtException
        {
            super(baseParent, attrName, bCreateNew);
        }

        /**
         * Reads through getBooleanAttribute with no fallback, so a missing CONFIG_USER leads to
         * whatever exception the base class throws.
         */
        public boolean getConfigUser() throws MgmtException
        {
            return getBooleanAttribute("CONFIG_USER");
        }
        public void setConfigUser(boolean configUser) throws MgmtException
        {
            setBooleanAttribute("CONFIG_USER", configUser);
        }
        public IMgmtAttributeMetaData getConfigUserMetaData() throws MgmtException
        {
            return getAttributeMetaData("CONFIG_USER");
        }
        public boolean getHttpBasic() throws MgmtException
        {
            return getBooleanAttribute("HTTP_BASIC");
        }
        public void setHttpBasic(boolean httpBasic) throws MgmtException
        {
            setBooleanAttribute("HTTP_BASIC", httpBasic);
        }
        public IMgmtAttributeMetaData getHttpBasicMetaData() throws MgmtException
        {
            return getAttributeMetaData("HTTP_BASIC");
        }
        public boolean getSslCertificate() throws MgmtException
        {
            return getBooleanAttribute("SSL_CERTIFICATE");
        }
        public void setSslCertificate(boolean sslCertificate) throws MgmtException
        {
            setBooleanAttribute("SSL_CERTIFICATE", sslCertificate);
        }
        public IMgmtAttributeMetaData getSslCertificateMetaData() throws MgmtException
        {
            return getAttributeMetaData("SSL_CERTIFICATE");
        }

    }

    /**
     * Hands the factory to MgmtBeanBase; no attributes are set here, so every getter depends on
     * values already held or later set in the base class.
     */
    public AbstractWSProtocolUrlEndpointBean(MgmtBeanFactory mgmtBeanFactory)
    {
        super(mgmtBeanFactory);
    }

    public String getSoapRoles() throws MgmtException
    {
        return getStringAttribute("SOAP_ROLES");
    }

    /**
     * Returns defValue only when SOAP_ROLES is missing. For example, getSoapRoles("") yields ""
     * for an endpoint with no roles configured and the stored string otherwise.
     */
    public String getSoapRoles(String defValue) throws MgmtException
    {
        String rc;
        try
        {
            rc = getStringAttribute("SOAP_ROLES");
        }
        catch (AttributeNotFoundException e)
        {
            rc = defValue;
        }
        return rc;
    }

    public void setSoapRoles(String soapRoles) throws MgmtException
    {
        setStringAttribute("SOAP_ROLES", soapRoles);
    }

    public IMgmtAttributeMetaData getSoapRolesMetaData() throws MgmtException
    {
        return getAttributeMetaData("SOAP_ROLES");
    }

    /**
     * TYPE has a getter and metadata but no setter in this class, so code using this class cannot
     * change it.
     */
    public String getType() throws MgmtException
    {
        return getStringAttribute("TYPE");
    }

    public IMgmtAttributeMetaData getTypeMetaData() throws MgmtException
    {
        return getAttributeMetaData("TYPE");
    }

    public String getDestinationType() throws MgmtException
    {
        return getStringAttribute("DESTINATION_TYPE");
    }

    public void setDestinationType(String destinationType) throws MgmtException
    {
        setStringAttribute("DESTINATION_TYPE", destinationType);
    }

    public IMgmtAttributeMetaData getDestinationTypeMetaData() throws MgmtException
    {
        return getAttributeMetaData("DESTINATION_TYPE");
    }

    public String getDestinationName() throws MgmtException
    {
        return getStringAttribute("DESTINATION_NAME");
    }

    public void setDestinationName(String destinationName) throws MgmtException
    {
        setStringAttribute("DESTINATION_NAME", destinationName);
    }

    public IMgmtAttributeMetaData getDestinationNameMetaData() throws MgmtException
    {
        return getAttributeMetaData("DESTINATION_NAME");
    }

    public boolean getNotifyUndelivered() throws MgmtException
    {
        return getBooleanAttribute("NOTIFY_UNDELIVERED");
    }

    /**
     * A stored false is returned as false even when defValue is true; defValue applies only after
     * AttributeNotFoundException.
     */
    public boolean getNotifyUndelivered(boolean defValue) throws MgmtException
    {
        boolean rc;
        try
        {
            rc = getBooleanAttribute("NOTIFY_UNDELIVERED");
        }
        catch (AttributeNotFoundException e)
        {
            rc = defValue;
        }
        return rc;
    }

    public void setNotifyUndelivered(boolean notifyUndelivered) throws MgmtException
    {
        setBooleanAttribute("NOTIFY_UNDELIVERED", notifyUndelivered);
    }

    public IMgmtAttributeMetaData getNotifyUndeliveredMetaData() throws MgmtException
    {
        return getAttributeMetaData("NOTIFY_UNDELIVERED");
    }

    public String getUndeliveredDestinationName() throws MgmtException
    {
        return getStringAttribute("UNDELIVERED_DESTINATION_NAME");
    }

    public void setUndeliveredDestinationName(String undeliveredDestinationName) throws MgmtException
    {
        setStringAttribute("UNDELIVERED_DESTINATION_NAME", undeliveredDestinationName);
    }

    public IMgmtAttributeMetaData getUndeliveredDestinationNameMetaData() throws MgmtException
    {
        return getAttributeMetaData("UNDELIVERED_DESTINATION_NAME");
    }

    /**
     * Stored through the integer attribute calls, so it has no default-value overload and any
     * range limits come from the base class or its metadata.
     */
    public int getPriority() throws MgmtException
    {
        return getIntegerAttribute("PRIORITY");
    }

    public void setPriority(int priority) throws MgmtException
    {
        setIntegerAttribute("PRIORITY", priority);
    }

    public IMgmtAttributeMetaData getPriorityMetaData() throws MgmtException
    {
        return getAttributeMetaData("PRIORITY");
    }

    public boolean getMapCertificateToUsername() throws MgmtException
    {
        return getBooleanAttribute("MAP_CERTIFICATE_TO_USERNAME");
    }

    public void setMapCertificateToUsername(boolean mapCertificateToUsername) throws MgmtException
    {
        setBooleanAttribute("MAP_CERTIFICATE_TO_USERNAME", mapCertificateToUsername);
    }

    public IMgmtAttributeMetaData getMapCertificateToUsernameMetaData() throws MgmtException
    {
        return getAttributeMetaData("MAP_CERTIFICATE_TO_USERNAME");
    }

    /**
     * TIMEOUT is held as a long through the long attribute calls; its unit is not fixed by this
     * class.
     */
    public long getTimeout() throws MgmtException
    {
        return getLongAttribute("TIMEOUT");
    }

    public void setTimeout(long timeout) throws MgmtException
    {
        setLongAttribute("TIMEOUT", timeout);
    }

    public IMgmtAttributeMetaData getTimeoutMetaData() throws MgmtException
    {
        return getAttributeMetaData("TIMEOUT");
    }

    public String getUser() throws MgmtException
    {
        return getStringAttribute("USER");
    }

    public void setUser(String user) throws MgmtException
    {
        setStringAttribute("USER", user);
    }

    public IMgmtAttributeMetaData getUserMetaData() throws MgmtException
    {
        return getAttributeMetaData("USER");
    }

    /**
     * Builds a new wrapper on every call with the create flag false, so two calls return distinct
     * objects over the same SERVICE_TRUST_STORE attribute.
     */
    public IWsKeystoreType getServiceTrustStore() throws MgmtException
    {
        return new WSProtocolUrlEndpointBean.WsKeystoreType(this, "SERVICE_TRUST_STORE", false);
    }

    /**
     * Stores the given sub-bean through the generic setAttribute of the superclass rather than a
     * typed setter, since the value is a nested object and not a scalar.
     */
    public void setServiceTrustStore(IWsKeystoreType serviceTrustStore) throws MgmtException
    {
        super.setAttribute("SERVICE_TRUST_STORE", serviceTrustStore);
    }

    /**
     * Same wrapper class as the getter but with the create flag true. The returned object still
     * has to be passed to setServiceTrustStore or otherwise saved by the base class for the change
     * to take effect.
     */
    public IWsKeystoreType createServiceTrustStore() throws MgmtException
    {
        return new WSProtocolUrlEndpointBean.WsKeystoreType(this, "SERVICE_TRUST_STORE", true);
    }

    public IMgmtAttributeMetaData getServiceTrustStoreMetaData() throws MgmtException
    {
        return getAttributeMetaData("SERVICE_TRUST_STORE");
    }

    public String getWsdlLocation() throws MgmtException
    {
        return getStringAttribute("WSDL_LOCATION");
    }

    /**
     * Falls back to defValue only when WSDL_LOCATION is absent.
     */
    public String getWsdlLocation(String defValue) throws MgmtException
    {
        String rc;
        try
        {
            rc = getStringAttribute("WSDL_LOCATION");
        }
        catch (AttributeNotFoundException e)
        {
            rc = defValue;
        }
        return rc;
    }

    public void setWsdlLocation(String wsdlLocation) throws MgmtException
    {
        setStringAttribute("WSDL_LOCATION", wsdlLocation);
    }

    public IMgmtAttributeMetaData getWsdlLocationMetaData() throws MgmtException
    {
        return getAttributeMetaData("WSDL_LOCATION");
    }

    /**
     * Held as a long like TIMEOUT, through the long attribute calls with no fallback overload.
     */
    public long getTimeToLive() throws MgmtException
    {
        return getLongAttribute("TIME_TO_LIVE");
    }

    public void setTimeToLive(long timeToLive) throws MgmtException
    {
        setLongAttribute("TIME_TO_LIVE", timeToLive);
    }

    public IMgmtAttributeMetaData getTimeToLiveMetaData() throws MgmtException
    {
        return getAttributeMetaData("TIME_TO_LIVE");
    }

    /**
     * Unlike credentials and the trust store, AUTHENTICATION has no setter or create method here.
     * Callers change it only through the returned wrapper's boolean setters.
     */
    public IWsProtocolAuthenticationType getAuthentication() throws MgmtException
    {
        return new WSProtocolUrlEndpointBean.WsProtocolAuthenticationType(this, "AUTHENTICATION", false);
    }

    public IMgmtAttributeMetaData getAuthenticationMetaData() throws MgmtException
    {
        return getAttributeMetaData("AUTHENTICATION");
    }

    public String getUrl() throws MgmtException
    {
        return getStringAttribute("URL");
    }

    public void setUrl(String url) throws MgmtException
    {
        setStringAttribute("URL", url);
    }

    public IMgmtAttributeMetaData getUrlMetaData() throws MgmtException
    {
        return getAttributeMetaData("URL");
    }

    public String getDeliveryMode() throws MgmtException
    {
        return getStringAttribute("DELIVERY_MODE");
    }

    public void setDeliveryMode(String deliveryMode) throws MgmtException
    {
        setStringAttribute("DELIVERY_MODE", deliveryMode);
    }

    public IMgmtAttributeMetaData getDeliveryModeMetaData() throws MgmtException
    {
        return getAttributeMetaData("DELIVERY_MODE");
    }

    /**
     * Returns a fresh CREDENTIALS wrapper on each call with the create flag false. Changes made
     * through it go to the sub-bean's attributes.
     */
    public ICredentialsType getCredentials() throws MgmtException
    {
        return new WSProtocolUrlEndpointBean.CredentialsType(this, "CREDENTIALS", false);
    }

    /**
     * Replaces the whole CREDENTIALS value through the superclass's generic setAttribute.
     */
    public void setCredentials(ICredentialsType credentials) throws MgmtException
    {
        super.setAttribute("CREDENTIALS", credentials);
    }

    /**
     * Passes true as the create flag. As with createServiceTrustStore, the result is normally
     * handed to setCredentials to store it on this bean.
     */
    public ICredentialsType createCredentials() throws MgmtException
    {
        return new WSProtocolUrlEndpointBean.CredentialsType(this, "CREDENTIALS", true);
    }


    public IMgmtAttributeMetaData getCredentialsMetaData() throws MgmtException
    {
        return getAttributeMetaData("CREDENTIALS");
    }

    public String getUndeliveredDestinationType() throws MgmtException
    {
        return getStringAttribute("UNDELIVERED_DESTINATION_TYPE");
    }

    public void setUndeliveredDestinationType(String undeliveredDestinationType) throws MgmtException
    {
        setStringAttribute("UNDELIVERED_DESTINATION_TYPE", undeliveredDestinationType);
    }

    public IMgmtAttributeMetaData getUndeliveredDestinationTypeMetaData() throws MgmtException
    {
        return getAttributeMetaData("UNDELIVERED_DESTINATION_TYPE");
    }

    public boolean getPreserveUndelivered() throws MgmtException
    {
        return getBooleanAttribute("PRESERVE_UNDELIVERED");
    }

    /**
     * For example, with PRESERVE_UNDELIVERED absent, getPreserveUndelivered(false) returns false.
     * With it stored as true, the result is true whatever defValue is.
     */
    public boolean getPreserveUndelivered(boolean defValue) throws MgmtException
    {
        boolean rc;
        try
        {
            rc = getBooleanAttribute("PRESERVE_UNDELIVERED");
        }
        catch (AttributeNotFoundException e)
        {
            rc = defValue;
        }
        return rc;
    }

    public void setPreserveUndelivered(boolean preserveUndelivered) throws MgmtException
    {
        setBooleanAttribute("PRESERVE_UNDELIVERED", preserveUndelivered);
    }

    public IMgmtAttributeMetaData getPreserveUndeliveredMetaData() throws MgmtException
    {
        // Metadata lookup uses the same key as the getters and setters above, so renaming a key
        // means changing all four accessors together.
        return getAttributeMetaData("PRESERVE_UNDELIVERED");
    }

}
