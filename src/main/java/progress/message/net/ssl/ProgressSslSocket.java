/*
 * Client-side SSL socket that wraps a provider ISSLSocket and adapts it to the ProgressSocket API.
 * The main constructor builds a client control from the property source: cipher suites, then a
 * trust decider, then a client key when a certificate chain and a password are both present. It
 * then picks one of three provider calls: an explicit proxy configuration, tunnelling host and
 * port from the properties, or a direct connection. The package-private constructor instead wraps
 * a socket already accepted by the server side. Both paths set TCP_NODELAY on the inherited impl,
 * and the peer-certificate getters turn provider failures into null.
 */
package progress.message.net.ssl;

import com.bradetec.security.ssl.SSLUtil;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.Principal;
import java.util.Vector;

import progress.message.crypto.DESString;
import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressSocket;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.security.cert.X509Certificate;
import progress.message.zclient.SessionConfig;

final class ProgressSslSocket extends ProgressSocket
{
  private static final boolean DEBUG = false;
  /**
   * Used when portnum is zero or negative; for example, portnum 0 connects to port 443.
   */
  private static final int DEFAULT_SSL_PORT = 443;

  /**
   * Typed Object because it is passed straight to SSLUtil.getProperty and the provider; it is null
   * when built through the four-argument constructor.
   */
  private Object m_props;
  private ISSLSocket m_socket = null;

  public ProgressSslSocket(Principal principal, String host, int portnum, Object properties, IHttpProxyConfig pConfig)
   throws UnknownHostException, IOException
  {
    int port = (portnum > 0) ? portnum : DEFAULT_SSL_PORT;
    m_props = properties;

    ISSLControl control = ProgressSslSocketFactory.getSSLImpl().createSSLClientControl();

    String cipherSuites = SSLUtil.getProperty(m_props, "SSL_CIPHER_SUITES", null);
    Vector cs = SSLUtil.getCipherSuites(cipherSuites, false);
    if(!control.configureCipherSuites(cs))
      throw new ESocketConfigException(prAccessor.getString("STR008") + cipherSuites);

    // SSL_CA_CERTIFICATES_DIR wins over SSL_CA_CERTIFICATES; configureTrustDecider is called even
    // when both are null, and a false result aborts with STR001.
    String caCerts = SSLUtil.getProperty(m_props, "SSL_CA_CERTIFICATES_DIR", null);
    if(caCerts == null)
      caCerts = SSLUtil.getProperty(m_props, "SSL_CA_CERTIFICATES", null);
    if(!control.configureTrustDecider( caCerts, null))
    {
      throw new ESocketConfigException(prAccessor.getString("STR001"));
    }

    String certs = SSLUtil.getProperty(m_props, "SSL_CERTIFICATE_CHAIN", null);
    // The default chain form here is PKCS7, where the server side defaults to LIST.
    String certForm = SSLUtil.getProperty(m_props, "SSL_CERTIFICATE_CHAIN_FORM", "PKCS7");
    String key = SSLUtil.getProperty(m_props, "SSL_PRIVATE_KEY", null);
    String keyForm =  SSLUtil.getProperty(m_props, "SSL_PRIVATE_KEY_FORM", "PKCS8");
    String pwd = SSLUtil.getProperty(m_props, "SSL_PRIVATE_KEY_PASSWORD", null);
    if (pwd == null)
    {
      String esslPassword = SSLUtil.getProperty(m_props, "ESSL_PRIVATE_KEY_PASSWORD", null);
      if(esslPassword != null)
        pwd = desDecrypter.decrypt(esslPassword);
    }
    // The client key is optional: it is installed only when a chain and a password, plain or
    // decrypted, are both available, so a key with no password is not configured.
    if((certs != null) && (pwd != null))
    {
      if(!control.configureKeyAndCertificate( certs, certForm, key, keyForm, pwd))
        throw new ESocketConfigException(prAccessor.getString("STR007"));
    }

    String proxyHost = SSLUtil.getProperty(m_props, "TUNNELING_PROXY_HOST", null);
    String proxyPort = SSLUtil.getProperty(m_props, "TUNNELING_PROXY_PORT", null);

    // An explicit proxy configuration with a non-blank host takes precedence over the
    // TUNNELING_PROXY properties; a host of only spaces counts as blank and falls through.
    if (pConfig != null && pConfig.getHost() != null && pConfig.getHost().trim().length() > 0)
    {
       m_socket = ProgressSslSocketFactory.getSSLImpl().createSSLSocket( host,
                                                                        port, control,
                                                                        null, -1, m_props, pConfig);
    }
    else if(proxyHost != null && proxyPort != null)
    {
      try
      {
        // Tunnelling needs both host and port; a non-numeric port such as "80a" fails with STR009
        // followed by "80a" before any connection is attempted.
        int tPort = Integer.parseInt(proxyPort);
        m_socket = ProgressSslSocketFactory.getSSLImpl().createSSLSocket( host,
                                                                          port, control,
                                                                          proxyHost, tPort, m_props, null);
      }
      catch(NumberFormatException e)
      {
        throw new ESocketConfigException(prAccessor.getString("STR009") + proxyPort);
      }
    }
    else
      m_socket = ProgressSslSocketFactory.getSSLImpl().createSSLSocket( host,
                                                                       port, control,
                                                                       m_props);
    // m_impl is declared in the superclass; a failure to set TCP_NODELAY is ignored, so the
    // connection stays usable.
    m_impl = m_socket.getImpl();
    try { m_impl.setTcpNoDelay(SessionConfig.TCP_NODELAY); }catch (SocketException e){}
  }

  public ProgressSslSocket(Principal principal, String host, int port, IHttpProxyConfig pConfig)
   throws UnknownHostException, IOException
  {
    // Delegates with null properties, so no SSL or tunnelling property is set.
    this(principal, host, port, null, pConfig);
  }

  /**
   * Used by ProgressSslServerSocket.accept to wrap an accepted socket; no control is configured
   * here because the server socket already did it.
   */
  ProgressSslSocket(ISSLSocket s, Object properties)
  {
    m_socket = s;
    m_impl = m_socket.getImpl();
    try{ m_impl.setTcpNoDelay(SessionConfig.TCP_NODELAY); }catch (SocketException se){}
    m_props = properties;
  }

  @Override
  public void startTransportHandshake() throws IOException
  {
    // The handshake is started only here; no constructor calls startHandshake.
    m_socket.startHandshake();
  }

  @Override
  public void setSoTimeout(int timeout) throws IOException
  {
    m_socket.setSoTimeout(timeout);
  }

  @Override
  public X509Certificate getCertificate()
  {
    return null;
  }

  @Override
  public X509Certificate getPeerCertificate()
  {
    // Any provider failure yields null instead of an exception, so callers must check for null.
    try
    {
      return m_socket.getPeerCertificate();
    }
    catch(Exception ex)
    {
      return null;
    }
  }

  @Override
  public X509Certificate[] getPeerCertificateChain()
  {
    try
    {
      return m_socket.getPeerCertificateChain();
    }
    catch(Exception ex)
    {
      return null;
    }
  }

  @Override
  public ProgressInetAddress getInetAddress()
  {
    // Returns null when the underlying impl has no address, otherwise a new wrapper around it.
    if( m_socket.getImpl().getInetAddress() == null)
    {
      return null;
    }
    else
    {
      return new ProgressInetAddress(m_socket.getImpl().getInetAddress());
    }
  }

  /**
   * Shared by all instances; it turns ESSL_PRIVATE_KEY_PASSWORD values into the plain password.
   */
  private static StringEncrypter desDecrypter = new StringEncrypter();

  private static final class StringEncrypter extends DESString
  {
    private static final byte[] s_data = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0}; // salt placeholder

    @Override
    protected byte[] getSalt()
    {
      return s_data;
    }

    final String decrypt(String encoded_string) throws IOException { return DESDecrypt(encoded_string); }
  }
}
