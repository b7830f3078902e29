package progress.message.net.ssl;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.security.cert.X509Certificate;

/**
 * An SSL provider: makes the controls (keys, certificates, ciphers, trust) and the client and
 * server sockets built on them. The provider class is chosen by name (SSL_PROVIDER_CLASS).
 */
public interface ISSLImpl
{
  /**
   * Client and server controls are separate objects, each with its own key, ciphers and trust.
   */
  public ISSLControl createSSLClientControl() throws ESocketConfigException;

  public ISSLControl createSSLServerControl() throws ESocketConfigException;

  /** Connects directly and completes the handshake. */
  public ISSLSocket createSSLSocket(String host, int port, ISSLControl control, Object properties)
    throws UnknownHostException, IOException;

  /** Connects through an HTTP proxy (pConfig first, else proxyHost/proxyPort, -1 for none). */
  public ISSLSocket createSSLSocket(String host, int port, ISSLControl control,
                                    String proxyHost, int proxyPort, Object properties,
                                    IHttpProxyConfig pConfig)
    throws UnknownHostException, IOException;

  /**
   * The two overloads differ only in the type of the bind address.
   */
  public ISSLServerSocket createSSLServerSocket(InetAddress bindAddr, int port, int backlog,
                                                ISSLControl control, Object properties)
    throws IOException;

  public ISSLServerSocket createSSLServerSocket(ProgressInetAddress bindAddr, int port, int backlog,
                                                ISSLControl control, Object properties)
    throws IOException;

  /**
   * Both overloads load one certificate from a file.
   */
  public X509Certificate loadCertificate(File file);

  public X509Certificate loadCertificate(String file);

  public void setDebug(boolean on);
}
