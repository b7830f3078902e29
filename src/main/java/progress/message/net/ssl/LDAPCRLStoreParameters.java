package progress.message.net.ssl;

import java.util.Hashtable;

import javax.naming.Context;

/**
 * How to reach one LDAP server holding CRLs: its URL (ldap:// or ldaps://), the authentication
 * (none, SIMPLE with a principal and credentials, or EXTERNAL) and, for ldaps, the JSSE key and
 * trust stores.
 */
public class LDAPCRLStoreParameters
{
  private static boolean DEBUG = false;
  public static void setDebug(boolean on) { DEBUG = on; }

  private final String m_url;
  /**
   * Holds the JNDI authentication value: "none" for anonymous, "simple", or "EXTERNAL".
   */
  private String m_auth = "none";
  private String m_principal;
  private String m_credentials;
  private String m_trustStore, m_trustStorePassword, m_keyStoreType, m_keyStore, m_keyStorePassword;

  public LDAPCRLStoreParameters(String url) { m_url = url; }

  public String getURL() { return m_url; }
  public void setSimpleAuth() { m_auth = "simple"; }
  public void setExternalAuth() { m_auth = "EXTERNAL"; }
  public void setPrincipal(String principal) { m_principal = principal; }
  public void setCredentials(String credentials) { m_credentials = credentials; }
  public void setTrustStore(String s) { m_trustStore = s; }
  public void setTrustStorePassword(String s) { m_trustStorePassword = s; }
  public void setKeyStoreType(String s) { m_keyStoreType = s; }
  public void setKeyStore(String s) { m_keyStore = s; }
  public void setKeyStorePassword(String s) { m_keyStorePassword = s; }

  /** Simple authentication needs both a principal and credentials. */
  void validate() throws InvalidCRLStoreParametersException
  {
    if (m_url == null)
      throw new InvalidCRLStoreParametersException("No LDAP server URL");
    // EXTERNAL needs neither a principal nor credentials, so only simple authentication is
    // checked.
    if (m_auth.equals("simple") && (m_principal == null || m_credentials == null))
      throw new InvalidCRLStoreParametersException(prAccessor.getString("LDAP_CONFIG_ERROR_NO_USER_PASSWORD") + m_url);
  }

  /** The JNDI environment of a connection to this server. */
  Hashtable getEnvironment()
  {
    Hashtable env = new Hashtable();
    // The JDK's own LDAP provider.
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, m_url);
    env.put(Context.SECURITY_AUTHENTICATION, m_auth);
    // A principal or credentials that were never set are left out of the environment.
    if (m_principal != null) env.put(Context.SECURITY_PRINCIPAL, m_principal);
    if (m_credentials != null) env.put(Context.SECURITY_CREDENTIALS, m_credentials);
    // Without this setting, JNDI returns these attributes as strings; fetch needs them as byte[].
    env.put("java.naming.ldap.attributes.binary", "certificateRevocationList;binary certificateRevocationList");
    return env;
  }

  /** For ldaps, the JSSE stores become the process's defaults (JNDI's SSL uses those). */
  void applySSLSettings()
  {
    if (!m_url.toLowerCase().startsWith("ldaps"))
      return;
    set("javax.net.ssl.trustStore", m_trustStore);
    set("javax.net.ssl.trustStorePassword", m_trustStorePassword);
    set("javax.net.ssl.keyStoreType", m_keyStoreType);
    set("javax.net.ssl.keyStore", m_keyStore);
    set("javax.net.ssl.keyStorePassword", m_keyStorePassword);
  }

  /**
   * These are process-wide system properties, so they affect every later JSSE use in the process,
   * not just this server. The JDK's default SSL context reads them when it is first created.
   */
  private static void set(String key, String value)
  {
    // A null value leaves the earlier value in place, so settings made for one server remain in
    // force for the next.
    if (value != null)
      System.setProperty(key, value);
  }

  public String toString() { return m_url + " (" + m_auth + ")"; }
}
