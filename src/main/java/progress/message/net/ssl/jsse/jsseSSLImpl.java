package progress.message.net.ssl.jsse;

import com.bradetec.security.ssl.SSLUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.TCPProxy;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.net.ssl.ISSLControl;
import progress.message.net.ssl.ISSLImpl;
import progress.message.net.ssl.ISSLServerSocket;
import progress.message.net.ssl.ISSLSocket;
import progress.message.security.cert.X509Certificate;

/**
 * The SSL provider on the JDK's JSSE, the default SSL_PROVIDER_CLASS. Each socket gets an
 * SSLContext built from its jsseSSLControl: the control's key store (none: no own certificate)
 * and trust store (none: the JDK's default trusted certificates).
 */
public class jsseSSLImpl implements ISSLImpl
{
  private static boolean DEBUG = false;

  public jsseSSLImpl() {}

  public ISSLControl createSSLClientControl() throws ESocketConfigException
  {
    ISSLControl control = new jsseSSLControl();
    control.setDebug(DEBUG);
    return control;
  }

  /**
   * Server and client controls are the same class here. Client authentication is set on the server
   * socket from its properties instead.
   */
  public ISSLControl createSSLServerControl() throws ESocketConfigException
  {
    return createSSLClientControl();
  }

  /** The control's SSLContext, set up with its key and trust managers. */
  private static SSLContext context(ISSLControl ctl) throws ESocketConfigException
  {
    // Only jsseSSLControl is accepted. Any other ISSLControl throws ClassCastException, which is
    // then wrapped as ESocketConfigException.
    jsseSSLControl control = (jsseSSLControl)ctl;
    try
    {
      KeyManager[] km = null;
      KeyStore ks = control.getKeyStore();
      if (ks != null)
      {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The control always stores the key store and its password together, so the password is
        // present whenever ks is non-null.
        kmf.init(ks, control.getKeyStorePassword().toCharArray());
        km = kmf.getKeyManagers();
      }
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null trust store makes the factory use the JDK's default trusted certificates.
      tmf.init(control.getTrustStore());
      TrustManager[] tm = tmf.getTrustManagers();
      // The control's one SSLContext is re-initialized for each socket. A null result means init
      // failed.
      SSLContext ctx = control.initialize(km, tm, null);
      if (ctx == null)
        throw new ESocketConfigException("Unable to initialize the SSL context");
      return ctx;
    }
    catch (ESocketConfigException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new ESocketConfigException(e.getMessage());
    }
  }

  /** Applies the cipher suites of the control and the protocol settings. */
  private static void configure(SSLSocket s, SSLServerSocket ss, ISSLControl ctl, Object properties)
  {
    String[] ciphers = ((jsseSSLControl)ctl).getEnabledCipherSuites();
    // Values are compared ignoring case, and anything other than "true" counts as false. For
    // example, TLSv1-only true with SSLv3-only false gives {"TLSv1"}.
    boolean tlsV1Only = SSLUtil.getProperty(properties, "ENABLE_TLSV1_ONLY", "false").equalsIgnoreCase("true");
    boolean sslV3Only = SSLUtil.getProperty(properties, "ENABLE_SSLV3_ONLY", "false").equalsIgnoreCase("true");
    // both or neither: every protocol the JDK enables
    String[] protocols = tlsV1Only == sslV3Only ? null : new String[] { tlsV1Only ? "TLSv1" : "SSLv3" };
    // Exactly one of s and ss is expected to be non-null. If both are given, s is used.
    if (s != null)
    {
      if (ciphers != null) s.setEnabledCipherSuites(ciphers);
      if (protocols != null) s.setEnabledProtocols(protocols);
    }
    else
    {
      if (ciphers != null) ss.setEnabledCipherSuites(ciphers);
      if (protocols != null) ss.setEnabledProtocols(protocols);
    }
  }

  class jsseSSLSocket implements ISSLSocket
  {
    SSLSocket m_impl;
    boolean m_handshakeDone;

    jsseSSLSocket(SSLSocket s, boolean handshakeDone)
    {
      m_impl = s;
      m_handshakeDone = handshakeDone;
    }

    public Socket getImpl() { return m_impl; }

    public X509Certificate getPeerCertificate()
    {
      X509Certificate[] chain = getPeerCertificateChain();
      // chain[0] is the peer's own certificate. The result is null when there is no chain, the
      // handshake fails, or the peer is unverified.
      return chain == null ? null : chain[0];
    }

    public X509Certificate[] getPeerCertificateChain()
    {
      try
      {
        // The handshake must finish before the session holds the peer certificates. If it fails,
        // the socket is closed and null is returned.
        if (!m_handshakeDone)
          startHandshake();
        Certificate[] certs = m_impl.getSession().getPeerCertificates();
        if (certs == null || certs.length == 0)
          return null;
        X509Certificate[] result = new X509Certificate[certs.length];
        for (int i = 0; i < certs.length; i++)
          result[i] = new jsseX509Certificate((java.security.cert.X509Certificate)certs[i]);
        return result;
      }
      catch (SSLPeerUnverifiedException e)
      {
        return null;
      }
      catch (IOException e)
      {
        return null;
      }
    }

    public InetAddress getInetAddress() { return m_impl.getInetAddress(); }

    public String getCipherSuite() { return m_impl.getSession().getCipherSuite(); }

    /** Runs the handshake once; a failure closes the socket. */
    public void startHandshake() throws IOException
    {
      // The flag is set before the attempt, so a failed handshake is not run again through this
      // method.
      m_handshakeDone = true;
      try
      {
        m_impl.startHandshake();
      }
      catch (IOException ex)
      {
        if (DEBUG) ex.printStackTrace();
        m_impl.close();
        throw ex;
      }
      if (DEBUG)
        System.out.println("jsse SSL: cipher suite " + m_impl.getSession().getCipherSuite());
    }

    public void setSoTimeout(int timeout) throws IOException { m_impl.setSoTimeout(timeout); }
  }

  public ISSLSocket createSSLSocket(String host, int port, ISSLControl control, Object properties)
    throws UnknownHostException, IOException
  {
    // A null proxy host and config with port -1 select a direct connection.
    return createSSLSocket(host, port, control, null, -1, properties, null);
  }

  public ISSLSocket createSSLSocket(String host, int port, ISSLControl control,
                                    String proxyHost, int proxyPort, Object properties,
                                    IHttpProxyConfig pConfig)
    throws UnknownHostException, IOException
  {
    SSLContext ctx = context(control);
    SSLSocket socket;
    // The connection is tunneled when pConfig names a non-blank host and a port other than -1, or
    // when proxyHost and proxyPort are both set.
    if ((pConfig != null && pConfig.getHost() != null && pConfig.getHost().trim().length() > 0
         && pConfig.getPort() != -1) || (proxyHost != null && proxyPort != -1))
    {
      Socket tunnel = TCPProxy.connectProxy(host, port, proxyHost, proxyPort, pConfig);
      // host and port name the real peer for the SSL session, not the proxy. autoClose true makes
      // closing this socket also close the tunnel.
      socket = (SSLSocket)ctx.getSocketFactory().createSocket(tunnel, host, port, true);
    }
    else
      socket = (SSLSocket)ctx.getSocketFactory().createSocket(host, port);
    configure(socket, null, control, properties);
    jsseSSLSocket s = new jsseSSLSocket(socket, false);
    // Client sockets finish the handshake before they are returned, so connection and certificate
    // errors surface here.
    s.startHandshake();
    return s;
  }

  public ISSLServerSocket createSSLServerSocket(InetAddress bindAddr, int port, int backlog,
                                                ISSLControl control, Object properties)
    throws IOException
  {
    // Both overloads share one path. A null address binds to all local addresses.
    return createSSLServerSocket(bindAddr == null ? null : new ProgressInetAddress(bindAddr),
                                 port, backlog, control, properties);
  }

  public ISSLServerSocket createSSLServerSocket(ProgressInetAddress bindAddr, int port, int backlog,
                                                ISSLControl control, Object properties)
    throws IOException
  {
    SSLContext ctx = context(control);
    final SSLServerSocket ss = (SSLServerSocket)ctx.getServerSocketFactory().createServerSocket(
      port, backlog, bindAddr == null ? null : bindAddr.getDelegateInetAddress());
    configure(null, ss, control, properties);
    // Once this is set, a client that sends no certificate fails the handshake.
    if (SSLUtil.getProperty(properties, "SSL_CLIENT_AUTHENTICATION", "false").equalsIgnoreCase("true"))
      ss.setNeedClientAuth(true);

    return new ISSLServerSocket()
    {
      public ServerSocket getImpl() { return ss; }

      public ISSLSocket accept() throws IOException
      {
        // the handshake runs later, on the first read or write or certificate request
        return new jsseSSLSocket((SSLSocket)ss.accept(), false);
      }

      public void setSoTimeout(int timeout) throws IOException { ss.setSoTimeout(timeout); }
    };
  }

  public X509Certificate loadCertificate(File file)
  {
    return jsseX509Certificate.loadX509Certificate(file);
  }

  public X509Certificate loadCertificate(String file)
  {
    return jsseX509Certificate.loadX509Certificate(new File(file));
  }

  public void setDebug(boolean on) { DEBUG = on; }
}
