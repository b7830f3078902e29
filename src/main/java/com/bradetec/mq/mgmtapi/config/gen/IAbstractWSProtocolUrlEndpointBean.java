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
import com.bradetec.mq.mgmtapi.config.IWSProtocolUrlEndpointBean;

/**
 * Accessors of the WSProtocolUrlEndpointBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractWSProtocolUrlEndpointBean.
 */
public interface IAbstractWSProtocolUrlEndpointBean extends IMgmtBeanBase
{
    /**
     * Setters on this bean name their parameter after the attribute instead of using value.
     */
    String getSoapRoles() throws MgmtException;

    String getSoapRoles(String defValue) throws MgmtException;

    void setSoapRoles(String soapRoles) throws MgmtException;

    IMgmtAttributeMetaData getSoapRolesMetaData() throws MgmtException;

    /**
     * Type has no setter in this interface, so it is read-only here.
     */
    String getType() throws MgmtException;

    IMgmtAttributeMetaData getTypeMetaData() throws MgmtException;

    String getDestinationType() throws MgmtException;

    void setDestinationType(String destinationType) throws MgmtException;

    IMgmtAttributeMetaData getDestinationTypeMetaData() throws MgmtException;

    String getDestinationName() throws MgmtException;

    void setDestinationName(String destinationName) throws MgmtException;

    IMgmtAttributeMetaData getDestinationNameMetaData() throws MgmtException;

    /**
     * NotifyUndelivered and PreserveUndelivered are booleans with defValue overloads.
     * MapCertificateToUsername has no such overload.
     */
    boolean getNotifyUndelivered() throws MgmtException;

    boolean getNotifyUndelivered(boolean defValue) throws MgmtException;

    void setNotifyUndelivered(boolean notifyUndelivered) throws MgmtException;

    IMgmtAttributeMetaData getNotifyUndeliveredMetaData() throws MgmtException;

    String getUndeliveredDestinationName() throws MgmtException;

    void setUndeliveredDestinationName(String undeliveredDestinationName) throws MgmtException;

    IMgmtAttributeMetaData getUndeliveredDestinationNameMetaData() throws MgmtException;

    /**
     * Priority is an int with no defValue overload.
     */
    int getPriority() throws MgmtException;

    void setPriority(int priority) throws MgmtException;

    IMgmtAttributeMetaData getPriorityMetaData() throws MgmtException;

    boolean getMapCertificateToUsername() throws MgmtException;

    void setMapCertificateToUsername(boolean mapCertificateToUsername) throws MgmtException;

    IMgmtAttributeMetaData getMapCertificateToUsernameMetaData() throws MgmtException;

    /**
     * Timeout and TimeToLive are long. A value such as 3000000000 fits here but would overflow the
     * int timeouts on the route beans.
     */
    long getTimeout() throws MgmtException;

    void setTimeout(long timeout) throws MgmtException;

    IMgmtAttributeMetaData getTimeoutMetaData() throws MgmtException;

    String getUser() throws MgmtException;

    void setUser(String user) throws MgmtException;

    IMgmtAttributeMetaData getUserMetaData() throws MgmtException;

    /**
     * ServiceTrustStore has a get, set and create trio. createServiceTrustStore returns the same
     * type that setServiceTrustStore takes.
     */
    IWSProtocolUrlEndpointBean.IWsKeystoreType getServiceTrustStore() throws MgmtException;

    void setServiceTrustStore(IWSProtocolUrlEndpointBean.IWsKeystoreType serviceTrustStore) throws MgmtException;

    IWSProtocolUrlEndpointBean.IWsKeystoreType createServiceTrustStore() throws MgmtException;

    IMgmtAttributeMetaData getServiceTrustStoreMetaData() throws MgmtException;

    String getWsdlLocation() throws MgmtException;

    String getWsdlLocation(String defValue) throws MgmtException;

    void setWsdlLocation(String wsdlLocation) throws MgmtException;

    IMgmtAttributeMetaData getWsdlLocationMetaData() throws MgmtException;

    long getTimeToLive() throws MgmtException;

    void setTimeToLive(long timeToLive) throws MgmtException;

    IMgmtAttributeMetaData getTimeToLiveMetaData() throws MgmtException;

    /**
     * Authentication has only a getter. Its three flags are changed through the returned type's
     * setters.
     */
    IWSProtocolUrlEndpointBean.IWsProtocolAuthenticationType getAuthentication() throws MgmtException;

    IMgmtAttributeMetaData getAuthenticationMetaData() throws MgmtException;

    String getUrl() throws MgmtException;

    void setUrl(String url) throws MgmtException;

    IMgmtAttributeMetaData getUrlMetaData() throws MgmtException;

    String getDeliveryMode() throws MgmtException;

    void setDeliveryMode(String deliveryMode) throws MgmtException;

    IMgmtAttributeMetaData getDeliveryModeMetaData() throws MgmtException;

    /**
     * Credentials follows the same get, set and create trio as ServiceTrustStore.
     */
    IWSProtocolUrlEndpointBean.ICredentialsType getCredentials() throws MgmtException;

    void setCredentials(IWSProtocolUrlEndpointBean.ICredentialsType credentials) throws MgmtException;

    IWSProtocolUrlEndpointBean.ICredentialsType createCredentials() throws MgmtException;

    IMgmtAttributeMetaData getCredentialsMetaData() throws MgmtException;

    String getUndeliveredDestinationType() throws MgmtException;

    void setUndeliveredDestinationType(String undeliveredDestinationType) throws MgmtException;

    IMgmtAttributeMetaData getUndeliveredDestinationTypeMetaData() throws MgmtException;

    boolean getPreserveUndelivered() throws MgmtException;

    boolean getPreserveUndelivered(boolean defValue) throws MgmtException;

    void setPreserveUndelivered(boolean preserveUndelivered) throws MgmtException;

    IMgmtAttributeMetaData getPreserveUndeliveredMetaData() throws MgmtException;

    /**
     * This type has the same four attributes as the WS route bean's credentials type, but it is a
     * separate type, so the two cannot be used in place of each other.
     */
    public interface IAbstractCredentialsType extends IMgmtSubBeanBase
    {
        String getX509tokenPassword() throws MgmtException;

        String getX509tokenPassword(String defValue) throws MgmtException;

        void setX509tokenPassword(String x509tokenPassword) throws MgmtException;

        IMgmtAttributeMetaData getX509tokenPasswordMetaData() throws MgmtException;

        String getUsernametokenUsername() throws MgmtException;

        String getUsernametokenUsername(String defValue) throws MgmtException;

        void setUsernametokenUsername(String usernametokenUsername) throws MgmtException;

        IMgmtAttributeMetaData getUsernametokenUsernameMetaData() throws MgmtException;

        String getUsernametokenPassword() throws MgmtException;

        String getUsernametokenPassword(String defValue) throws MgmtException;

        void setUsernametokenPassword(String usernametokenPassword) throws MgmtException;

        IMgmtAttributeMetaData getUsernametokenPasswordMetaData() throws MgmtException;

        String getX509tokenAlias() throws MgmtException;

        String getX509tokenAlias(String defValue) throws MgmtException;

        void setX509tokenAlias(String x509tokenAlias) throws MgmtException;

        IMgmtAttributeMetaData getX509tokenAliasMetaData() throws MgmtException;

    }

    /**
     * Of the keystore attributes, only KeystorePassword has a defValue overload.
     */
    public interface IAbstractWsKeystoreType extends IMgmtSubBeanBase
    {
        String getKeystoreFormat() throws MgmtException;

        void setKeystoreFormat(String keystoreFormat) throws MgmtException;

        IMgmtAttributeMetaData getKeystoreFormatMetaData() throws MgmtException;

        String getKeystoreLocation() throws MgmtException;

        void setKeystoreLocation(String keystoreLocation) throws MgmtException;

        IMgmtAttributeMetaData getKeystoreLocationMetaData() throws MgmtException;

        String getKeystorePassword() throws MgmtException;

        String getKeystorePassword(String defValue) throws MgmtException;

        void setKeystorePassword(String keystorePassword) throws MgmtException;

        IMgmtAttributeMetaData getKeystorePasswordMetaData() throws MgmtException;

    }

    /**
     * All three authentication flags are booleans with setters and no defValue overloads.
     */
    public interface IAbstractWsProtocolAuthenticationType extends IMgmtSubBeanBase
    {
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
