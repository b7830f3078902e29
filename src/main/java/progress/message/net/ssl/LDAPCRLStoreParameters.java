package progress.message.net.ssl;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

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
    if (m_auth.equals("simple") && (m_principal == null || m_credentials == null))
      throw new InvalidCRLStoreParametersException(prAccessor.getString("LDAP_CONFIG_ERROR_NO_USER_PASSWORD") + m_url);
  }

  /** The JNDI environment of a connection to this server. */
  Hashtable getEnvironment()
  {
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, m_url);
    env.put(Context.SECURITY_AUTHENTICATION, m_auth);
    if (m_principal != null) env.put(Context.SECURITY_PRINCIPAL, m_principal);
    if (m_credentials != null) env.put(Context.SECURITY_CREDENTIALS, m_credentials);
    env.put("java.naming.ldap.attributes.binary", "certificateRevocationList;binary certificateRevocationList");
    if (SSLSocketFactoryOfThread.getDefault() != null)
      env.put("java.naming.ldap.factory.socket", SSLSocketFactoryOfThread.class.getName());
    return env;
  }

  /**
   * For ldaps with stores given, this server's JSSE stores make the SSL socket factory of the
   * calling thread's next connection (getEnvironment names it to JNDI); without a trust store the
   * JSSE default trust store is used, without a key store no client certificate. With neither, the
   * connection takes the process's default SSL socket factory.
   */
  void applySSLSettings() throws NamingException
  {
    SSLSocketFactoryOfThread.s_factory.set(null);
    if (!m_url.toLowerCase().startsWith("ldaps") || (m_keyStore == null && m_trustStore == null))
      return;
    try
    {
      KeyManager[] km = null;
      TrustManager[] tm = null;
      if (m_keyStore != null)
      {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(m_keyStoreType, m_keyStore, m_keyStorePassword), chars(m_keyStorePassword));
        km = kmf.getKeyManagers();
      }
      if (m_trustStore != null)
      {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(null, m_trustStore, m_trustStorePassword));
        tm = tmf.getTrustManagers();
      }
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(km, tm, null);
      SSLSocketFactoryOfThread.s_factory.set(ctx.getSocketFactory());
    }
    catch (Exception e)
    {
      NamingException ne = new NamingException(e.toString());
      ne.setRootCause(e);
      throw ne;
    }
  }

  private static KeyStore load(String type, String file, String password) throws Exception
  {
    KeyStore ks = KeyStore.getInstance(type != null ? type : KeyStore.getDefaultType());
    FileInputStream in = new FileInputStream(file);
    try { ks.load(in, chars(password)); } finally { in.close(); }
    return ks;
  }

  private static char[] chars(String s) { return s == null ? null : s.toCharArray(); }

  /** The socket factory JNDI asks for by class name: the one applySSLSettings made on this thread. */
  public static final class SSLSocketFactoryOfThread
  {
    private static final ThreadLocal s_factory = new ThreadLocal();
    public static SocketFactory getDefault() { return (SocketFactory)s_factory.get(); }
  }

  public String toString() { return m_url + " (" + m_auth + ")"; }
}
