package progress.message.broker;

import com.bradetec.security.cert.TrustStore;

import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * One URL of an HTTP-direct inbound protocol on an HTTP acceptor: the destination messages posted
 * to the URL go to, how they are sent and what the poster gets back, how posters authenticate,
 * where undeliverable messages go, and for web-service URLs the SOAP roles, WSDL and the
 * per-service key store used for WS-Security.
 */
public class HTTPDirectInboundEntry
{
    /**
     * Boxed fields are null when the setting is not configured; the getters turn null into a
     * default.
     */
    private String m_url;
    private String m_deliveryMode;
    private String m_destinationType;
    private String m_destinationName;
    private Integer m_priority;
    private Long m_ttl;
    private String m_user;
    private String m_password;
    private String m_requestMode;
    private Long m_timeout;
    private Boolean m_preserveUndelivered;
    private Boolean m_notifyUndelivered;
    private Boolean m_duplicateDetection;
    private Boolean m_httpHeader;
    private Boolean m_httpBasic;
    private Boolean m_sslCertificate;
    private Boolean m_configUser;

    private String m_undeliveredDestinationType;
    private String m_undeliveredDestinationName;

    private String m_soapRoles;
    private String m_wsdlLocation;

    private String m_keystoreFormat;
    private String m_keystoreLocation;
    /**
     * The key store and X.509 passwords are kept as char arrays. The getters return the stored
     * array itself and the setters keep the array given, so clearing one clears the stored
     * password.
     */
    private char[] m_keystorePassword;
    private boolean m_certificateToUsernameMapping;
    private String m_x509Alias;
    private char[] m_x509Password;
    private TrustStore m_trustStore;

    /**
     * Any boxed argument may be null, meaning the setting is not configured.
     */
    public HTTPDirectInboundEntry(String url, String deliveryMode, String destinationType, String destinationName,
                                  Integer priority, Long ttl, String user, String password, String requestMode,
                                  Long timeout, Boolean preserveUndelivered, Boolean notifyUndelivered,
                                  Boolean duplicateDetection, Boolean httpHeader, Boolean httpBasic,
                                  Boolean sslCertificate, Boolean configUser)
    {
        m_url = url;
        m_deliveryMode = deliveryMode;
        m_destinationType = destinationType;
        m_destinationName = destinationName;
        m_priority = priority;
        m_ttl = ttl;
        m_user = user;
        m_password = password;
        m_requestMode = requestMode;
        m_timeout = timeout;
        m_preserveUndelivered = preserveUndelivered;
        m_notifyUndelivered = notifyUndelivered;
        m_duplicateDetection = duplicateDetection;
        m_httpHeader = httpHeader;
        m_httpBasic = httpBasic;
        m_sslCertificate = sslCertificate;
        m_configUser = configUser;
    }

    public String getURL() { return m_url; }
    public void setURL(String url) { m_url = url; }
    public String getDeliveryMode() { return m_deliveryMode; }
    public void setDeliveryMode(String mode) { m_deliveryMode = mode; }
    public String getDestinationType() { return m_destinationType; }
    public void setDestinationType(String type) { m_destinationType = type; }
    public String getDestinationName() { return m_destinationName; }
    public void setDestinationName(String name) { m_destinationName = name; }
    /** The priority of the messages, the JMS default (4) when not configured. */
    public int getPriority() { return m_priority == null ? 4 : m_priority.intValue(); }
    public void setPriority(Integer priority) { m_priority = priority; }
    /** The time to live of the messages, 0 (none) when not configured. */
    public long getTTL() { return m_ttl == null ? 0L : m_ttl.longValue(); }
    public void setTimeToLive(Long ttl) { m_ttl = ttl; }
    public String getUsername() { return m_user; }
    public void setUser(String user) { m_user = user; }
    public String getPassword() { return m_password; }
    public void setPassword(String password) { m_password = password; }
    public String getRequestMode() { return m_requestMode; }
    /**
     * The JMS message type the posted content becomes; the configuration of a URL entry names
     * none, so this is null and the protocol handler uses its default type.
     */
    public String getType() { return null; }
    /** The timeout of the URL, 0 when not configured (a JMS receive URL configures none). */
    public long getTimeout() { return m_timeout == null ? 0L : m_timeout.longValue(); }
    public void setTimeout(Long timeout) { m_timeout = timeout; }

    /**
     * A flag reads true only when configured as TRUE; null counts as false.
     */
    public boolean getPreserveUndelivered() { return Boolean.TRUE.equals(m_preserveUndelivered); }
    public void setPreserveUndelivered(Boolean b) { m_preserveUndelivered = b; }
    public boolean getNotifyUndelivered() { return Boolean.TRUE.equals(m_notifyUndelivered); }
    public void setNotifyUndelivered(Boolean b) { m_notifyUndelivered = b; }
    public boolean getDuplicateDetect() { return Boolean.TRUE.equals(m_duplicateDetection); }
    public void setDuplicateDetection(Boolean b) { m_duplicateDetection = b; }
    public boolean getHeaderAuthentication() { return Boolean.TRUE.equals(m_httpHeader); }
    public void setHttpHeader(Boolean b) { m_httpHeader = b; }
    public boolean getBasicAuthentication() { return Boolean.TRUE.equals(m_httpBasic); }
    public void setHttpBasic(Boolean b) { m_httpBasic = b; }
    public boolean getCertificateAuthentication() { return Boolean.TRUE.equals(m_sslCertificate); }
    public void setSslCertificate(Boolean b) { m_sslCertificate = b; }
    /** The configured user is used when the poster gives none (true unless configured off). */
    public boolean getUserPreconfigured() { return m_configUser == null || m_configUser.booleanValue(); }
    public void setConfigUser(Boolean b) { m_configUser = b; }

    /** Where messages that cannot be delivered go (when they are preserved). */
    public void configureUndelivered(String destinationType, String destinationName)
    {
        m_undeliveredDestinationType = destinationType;
        m_undeliveredDestinationName = destinationName;
    }

    public String getUndeliveredDestinationType() { return m_undeliveredDestinationType; }
    public String getUndeliveredDestinationName() { return m_undeliveredDestinationName; }

    /** The web-service settings of a WS URL. */
    public void configureWS(String soapRoles, String wsdlLocation)
    {
        m_soapRoles = soapRoles;
        m_wsdlLocation = wsdlLocation;
    }

    public String getSOAPRoles() { return m_soapRoles; }
    public String getWSDLLocation() { return m_wsdlLocation; }

    /** The WS-Security settings of a WS URL; the per-service key store is loaded at once. */
    public void configureWSSecurity(String keystoreFormat, String keystoreLocation, String keystorePassword,
                                    Boolean mapCertificateToUserName, String x509Alias, String x509Password)
        throws KeyStoreException
    {
        m_keystoreFormat = keystoreFormat;
        m_keystoreLocation = keystoreLocation;
        // A null password stays null and is passed to the key store load that way.
        m_keystorePassword = keystorePassword == null ? null : keystorePassword.toCharArray();
        m_certificateToUsernameMapping = Boolean.TRUE.equals(mapCertificateToUserName);
        m_x509Alias = x509Alias;
        m_x509Password = x509Password == null ? null : x509Password.toCharArray();
        // A load happens only when a location is given. Without one, a store loaded earlier stays
        // in place, whereas createTrustStore would clear it.
        if (m_keystoreLocation != null)
            createTrustStore();
    }

    public String getKeystoreFormat() { return m_keystoreFormat; }
    public void setKeystoreFormat(String format) { m_keystoreFormat = format; }
    public String getKeystoreLocation() { return m_keystoreLocation; }
    /**
     * Changing the location, format or password does not reload the store; getTrustStore keeps
     * returning the old one until createTrustStore runs.
     */
    public void setKeystoreLocation(String location) { m_keystoreLocation = location; }
    public char[] getKeystorePassword() { return m_keystorePassword; }
    public void setKeystorePassword(char[] pwd) { m_keystorePassword = pwd; }
    public boolean getCertificateToUsernameMapping() { return m_certificateToUsernameMapping; }
    public void setCertificateToUsernameMapping(boolean b) { m_certificateToUsernameMapping = b; }
    public String getX509Alias() { return m_x509Alias; }
    public void setX509Alias(String alias) { m_x509Alias = alias; }
    public char[] getX509Password() { return m_x509Password; }
    public void setX509Password(char[] pwd) { m_x509Password = pwd; }

    /** The per-service trust store, loaded from the configured location (null when none is configured). */
    public synchronized TrustStore getTrustStore()
    {
        return m_trustStore;
    }

    /** (Re)loads the per-service key store from its location, in its format (the JVM's default type when none). */
    public synchronized void createTrustStore() throws KeyStoreException
    {
        // No location means no per-service store, so any earlier store is dropped.
        if (m_keystoreLocation == null)
        {
            m_trustStore = null;
            return;
        }
        // The store is loaded into a new instance and assigned only on success, so a failed load
        // keeps the previous store.
        TrustStore ts = new TrustStore(m_keystoreFormat == null ? KeyStore.getDefaultType() : m_keystoreFormat);
        try
        {
            ts.load(m_keystoreLocation, m_keystorePassword);
        }
        catch (Exception e)
        {
            // Every load failure, checked or not, becomes a KeyStoreException that names the
            // location and keeps the original as its cause.
            throw new KeyStoreException("Cannot load the key store " + m_keystoreLocation + ": " + e.getMessage(), e);
        }
        m_trustStore = ts;
    }

    /**
     * Only the loaded store is dropped; location and passwords stay, so createTrustStore can load
     * it again.
     */
    public synchronized void deleteTrustStore()
    {
        m_trustStore = null;
    }

    public String toString()
    {
        // User and passwords are left out of the text.
        return "HTTPDirectInboundEntry[" + m_url + " -> " + m_destinationType + ":" + m_destinationName + ", " + m_requestMode + "]";
    }
}
