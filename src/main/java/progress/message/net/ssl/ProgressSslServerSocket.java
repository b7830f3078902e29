/*
 * Builds a listening SSL server socket from a property table and wraps each accepted connection as
 * a ProgressSslSocket. The constructor stores the properties first, then createSSLServerSocket
 * asks the provider from ProgressSslSocketFactory.getSSLImpl for a server control. It configures
 * key and certificate, cipher suites and, when client authentication is on, a CA directory, and
 * only then creates the underlying server socket and points the inherited m_impl at it. accept
 * reads TCP_NODELAY from the same table and rewraps any IOException with a localized prefix,
 * keeping the ESocketConfigException type.
 */
package progress.message.net.ssl;

import com.bradetec.security.ssl.SSLUtil;

import java.io.IOException;
import java.net.SocketException;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import progress.message.crypto.DESString;
import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;

final class ProgressSslServerSocket extends ProgressServerSocket
{
  private static final boolean DEBUG = false;

  /**
   * Handed unchanged to every accepted socket, so server and accepted connections read settings
   * from the same table.
   */
  private Hashtable m_props = null;
  private ISSLServerSocket m_serverSocket = null;

  ProgressSslServerSocket(Principal principal, int port,int backlog, ProgressInetAddress bindAddr, Properties properties)
          throws IOException
  {
    // Must be assigned before createSSLServerSocket runs, since every setting is read from it.
    m_props = properties;
    createSSLServerSocket(principal, port, backlog, bindAddr);
  }
  
  @Override
  public ProgressSocket accept() throws IOException
  {
    try
    {
      ISSLSocket s = m_serverSocket.accept();

      // TCP_NODELAY is looked up as a Boolean object; a missing entry or a null table turns
      // nodelay on.
      Boolean nodelay = null;
      if(m_props != null)
        nodelay = (Boolean)m_props.get("TCP_NODELAY");
      try
      {
        if(nodelay != null)
          s.getImpl().setTcpNoDelay(nodelay.booleanValue());
        else
          s.getImpl().setTcpNoDelay(true);
      }
      catch (SocketException se){}

      return s == null ? null : new ProgressSslSocket(s, m_props);
    }
    catch(IOException e)
    {
      IOException ioe;

      // The subtype is kept so callers can still tell a configuration failure from a plain I/O
      // error; for example, a cause message "bad key" becomes the STR010 text followed by "bad
      // key".
      if(e instanceof ESocketConfigException)
        ioe = new ESocketConfigException(prAccessor.getString("STR010") + e.getMessage());
      else
        ioe = new IOException(prAccessor.getString("STR010") + e.getMessage());
      // The original exception is not attached as a cause, so only its message survives.
      ioe.fillInStackTrace();
      throw ioe;
    }
  }


  /**
   * Each step must succeed before the server socket is created; a false result from any configure
   * call aborts with ESocketConfigException and leaves m_serverSocket null.
   */
  private void createSSLServerSocket(Principal principal, int  port, int backlog,  ProgressInetAddress bindAddr)
          throws IOException
  {
    ISSLControl control = ProgressSslSocketFactory.getSSLImpl().createSSLServerControl();

    // A plain password wins; the encrypted one is decrypted only when the plain one is absent, and
    // pwd stays null when neither is set.
    String pwd = SSLUtil.getProperty(m_props, "SSL_PRIVATE_KEY_PASSWORD", null);
    if (pwd == null)
    {
      String esslPassword = SSLUtil.getProperty(m_props, "ESSL_PRIVATE_KEY_PASSWORD", null);
      if(esslPassword != null)
        pwd = desDecrypter.decrypt(esslPassword);
    }

    // Key and certificate are configured unconditionally here, with LIST and PKCS8 as the default
    // forms.
    if(!control.configureKeyAndCertificate( SSLUtil.getProperty(m_props, "SSL_CERTIFICATE_CHAIN", null),
                                            SSLUtil.getProperty(m_props, "SSL_CERTIFICATE_CHAIN_FORM", "LIST"),
                                            SSLUtil.getProperty(m_props, "SSL_PRIVATE_KEY", null),
                                            SSLUtil.getProperty(m_props, "SSL_PRIVATE_KEY_FORM", "PKCS8"),
                                            pwd))
      throw new ESocketConfigException(prAccessor.getString("STR007"));

    String cipherSuites = SSLUtil.getProperty(m_props, "SSL_CIPHER_SUITES", null);
    Vector cs = SSLUtil.getCipherSuites(cipherSuites, false);
    if(!control.configureCipherSuites(cs))
      throw new ESocketConfigException(prAccessor.getString("STR008") + cipherSuites);

    // Only the text "true", in any letter case, enables client authentication; any other value or
    // no value leaves it off.
    boolean clientAuth = SSLUtil.getProperty(m_props, "SSL_CLIENT_AUTHENTICATION", "false").equalsIgnoreCase("true");

    if(clientAuth)
    {
      String caCertsDir = SSLUtil.getProperty(m_props, "SSL_CA_CERTIFICATES_DIR", null);
      try
      {
        // With client authentication on but no SSL_CA_CERTIFICATES_DIR, no trust decider is
        // configured.
        if((caCertsDir != null) && !control.configureTrustDecider( caCertsDir,
                                                                 null))
          throw new ESocketConfigException(prAccessor.getString("STR006"));
      }
      catch(Exception ex)
      {
        // Every exception from trust setup, including the ESocketConfigException thrown just
        // above, is rewrapped keeping only its message.
        throw new ESocketConfigException(ex.getMessage());
      }
    }

    ISSLImpl sslImpl = ProgressSslSocketFactory.getSSLImpl();
    m_serverSocket = sslImpl.createSSLServerSocket(bindAddr, port,backlog, control, m_props);
    // m_impl is declared in the superclass and is pointed here at the provider server socket's
    // impl.
    m_impl = m_serverSocket.getImpl();
  }

  /**
   * Shared by all instances; it turns ESSL_PRIVATE_KEY_PASSWORD values into the plain password.
   */
  private static StringEncrypter desDecrypter = new StringEncrypter();

  /**
   * Extends DESString only to supply a salt through getSalt and to expose DESDecrypt as a
   * package-visible decrypt call.
   */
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
