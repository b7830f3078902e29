package progress.message.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import progress.message.security.cert.X509Certificate;

/**
 * A connected SSL socket of a provider.
 */
public interface ISSLSocket
{
  /**
   * The plain socket whose streams SSLSocketImpl reads and writes.
   */
  public Socket getImpl();

  public X509Certificate getPeerCertificate();

  public X509Certificate[] getPeerCertificateChain();

  public InetAddress getInetAddress();

  public String getCipherSuite();

  /**
   * Starts the SSL handshake on this socket.
   */
  public void startHandshake() throws IOException;

  public void setSoTimeout(int timeout) throws IOException;
}
