/*
 * Adapts an RSA SSL toolkit's sockets to the program's ISSLImpl interfaces: it builds client and
 * server controls, opens client sockets either directly or through a proxy tunnel, and opens
 * server sockets whose accepted connections are wrapped for later use. Each control passed in must
 * be the matching jsafe client or server control, because its protocol versions are set from the
 * properties and its context is cast to SSLParams. Client sockets are handshaken at creation.
 * Accepted sockets defer the handshake until a peer certificate is asked for or startHandshake is
 * called. The static DEBUG flag, changed through setDebug, is shared by all instances and by the
 * nested socket wrappers.
 */
package progress.message.net.ssl.jsafe;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.ssl.CompressionMethod;
import com.rsa.ssl.SSLException;
import com.rsa.ssl.SSLParams;
import com.rsa.ssl.SSLServerSocket;
import com.rsa.ssl.SSLSocket;
import com.bradetec.security.ssl.SSLUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.TCPProxy;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.net.ssl.ISSLControl;
import progress.message.net.ssl.ISSLImpl;
import progress.message.net.ssl.ISSLServerSocket;
import progress.message.net.ssl.ISSLSocket;

public class jsafeSSLImpl implements ISSLImpl {
  
  /**
   * Shared by every instance; the control factories and the nested socket classes read it to
   * decide whether to enable debug mode, print stack traces and dump connection details.
   */
  private static boolean DEBUG = false;
  
  private static boolean DEBUG_CLIENT_CIPHER = false;
  static {
  	// Evaluated once at class load; only a non-null TRUE from the property lookup turns on
  	// printing of the negotiated cipher suite.
  	Boolean b = SSLUtil.getBooleanProperty(null, "SSL_DEBUG.CLIENT_CIPHER", Boolean.FALSE);
  	if (b != null && b.booleanValue()) {
  		DEBUG_CLIENT_CIPHER = true;
  	}
  }
  
  public jsafeSSLImpl() {}
  
  /**
   * Returns a fresh client control on each call; debug mode is copied onto it only if DEBUG is
   * already on when the control is created.
   */
  public ISSLControl createSSLClientControl() throws ESocketConfigException {
    ISSLControl control = new jsafeSSLClientControl();
  	if (DEBUG) {
      control.setDebug(true);
    }
    return control;
  }
  
  public ISSLControl createSSLServerControl() throws ESocketConfigException {
    ISSLControl control = new jsafeSSLServerControl();
    if (DEBUG) {
      control.setDebug(true);
    }
    return control;
  }
  
  /**
   * Wraps one toolkit socket and tracks whether its handshake has been started, so certificate
   * queries can trigger the handshake on demand.
   */
  class jsafeSSLSocket implements ISSLSocket {
    SSLSocket m_impl = null;
    /**
     * True for client sockets built by createSSLSocket, which have already handshaken; false for
     * sockets returned by accept.
     */
    boolean   m_handshakeDone = false;
    
    jsafeSSLSocket(SSLSocket s, boolean handshakeDone) {
      m_impl = s;
      m_handshakeDone = handshakeDone;
    }
    
    public Socket getImpl() {
      return m_impl;
    }
    
    /**
     * Returns only the first certificate of the peer chain, or null when the handshake fails, the
     * peer sent no chain, or reading the chain throws.
     */
    public progress.message.security.cert.X509Certificate getPeerCertificate() {
      if (!m_handshakeDone) {
        try {
          startHandshake();
        } catch (IOException ex) {
          return null;
        }
      }
      try {
        X509Certificate[] certChain = m_impl.getPeerCertificateChain();
        // An empty chain array makes index 0 throw, and the catch below turns that into null.
        return certChain != null ? new jsafeX509Certificate(certChain[0]) : null;
      } catch (Exception ex) {
        if (jsafeSSLImpl.DEBUG) {
          ex.printStackTrace();
        }
        return null;
      }
    }
    
    /**
     * Unlike getPeerCertificate, exceptions from reading the chain are not caught here; a missing
     * or empty chain yields null, otherwise each certificate is wrapped in the same order.
     */
    public progress.message.security.cert.X509Certificate[] getPeerCertificateChain() {
      if (!m_handshakeDone) {
        try {
          startHandshake();
        } catch (IOException ex) {
          return null;
        }
      }
      
      X509Certificate[] certs = m_impl.getPeerCertificateChain();
      if (certs == null || certs.length == 0) {
        return null;
      }
      
      progress.message.security.cert.X509Certificate[] x509certs =
        new progress.message.security.cert.X509Certificate[certs.length];
      for (int i = 0; i < certs.length; i++) {
        x509certs[i] = new jsafeX509Certificate(certs[i]);
      }
      
      return x509certs;
    }
    
    /**
     * Reports the address of the plain socket underneath the SSL layer, or null when there is no
     * such socket or it has no address.
     */
    public InetAddress getInetAddress() {
      if (m_impl.parentSocket != null &&
          m_impl.parentSocket.getInetAddress() != null) {
	  return m_impl.parentSocket.getInetAddress();
      }
      return null;
    }
    
    public String getCipherSuite() {
      return m_impl.getCipherSuite().getCipherSuiteName();
    }
    
    public void startHandshake() throws IOException {
      if (jsafeSSLImpl.DEBUG) {
        System.out.println(Thread.currentThread() + " starting ssl handshake ...");
      }
      // The flag is set before the attempt, so after a failed handshake later certificate queries
      // will not start another one.
      m_handshakeDone = true;

      // start ssl handshake
      try {
        m_impl.getInputStream();
        m_impl.getOutputStream();
      } catch (IOException ex) {
        if (jsafeSSLImpl.DEBUG) {
        	ex.printStackTrace();
        }
        // On failure both the underlying socket and the SSL socket are closed before the exception
        // is rethrown, so the caller is not left holding an open connection.
        m_impl.parentSocket.close();
        m_impl.close();
        throw(ex);
      }
      
	  if (jsafeSSLImpl.DEBUG_CLIENT_CIPHER && m_impl != null) {
		  System.out.println("Cipher suite: " + m_impl.getCipherSuite().getCipherSuiteName());
	  }
	  
      // The debug dump shows the cipher, the compression method ("NONE" when there is none), and
      // the subject and issuer of the first peer certificate.
      if (jsafeSSLImpl.DEBUG && m_impl != null) {
		  System.out.println("Connection info:");
		  System.out.println("Cipher suite:  " + m_impl.getCipherSuite().getCipherSuiteName());
          CompressionMethod compMethod = m_impl.getCompression();
		  if (compMethod != null) {
		      System.out.println("Compression method:  " + compMethod.getCompressionMethodName());
		  } else {
		      System.out.println("Compression method:  NONE");
		  }  
		  System.out.println();
		  System.out.println("Peer information:");
		  
		  // Get the peer certificate chain.
		  X509Certificate[] clientChain = m_impl.getPeerCertificateChain();
		  if (clientChain != null)
		    {
		      System.out.println("Subject name:");
		      System.out.println(clientChain[0].getSubjectName().toString());
		      System.out.println("Issuer name:");
		      System.out.println(clientChain[0].getIssuerName().toString());
		      System.out.println();
		    }
		  else
		    {
		      System.out.println(" No peer information available.");
		    }
		  System.out.println();
      }
    }
    
    public void setSoTimeout(int timeout) throws IOException {
      m_impl.setSoTimeout(timeout);
    }
  }
  
  public ISSLSocket createSSLSocket(String host, int port, ISSLControl control, Object properties)
    throws UnknownHostException, IOException {
    // Convenience form with no proxy: a null proxyHost, port -1 and a null config select the
    // direct-connection branch.
    return createSSLSocket(host, port, control, null, -1, properties, null);
  }
  
  public ISSLSocket createSSLSocket(String host, int port, ISSLControl control,
  								    String proxyHost, int proxyPort, Object properties,
								    IHttpProxyConfig pConfig)
    throws UnknownHostException, IOException {

    // Sets the control's protocol versions, connects directly or through a proxy, and then forces
    // the handshake by opening both streams.
    SSLSocket socket = null;

    ((jsafeSSLClientControl)control).setProtocolVersions(properties);

    // Branch choice: a proxy config with a non-blank host and a port other than -1 wins; failing
    // that, a non-null proxyHost with a port other than -1 tunnels without the config; otherwise
    // the socket connects directly. For example, a config host of "  " trims to length 0 and falls
    // through to the proxyHost test.
    try {
      // Create a new SSLSocket
      if ((pConfig != null) && (pConfig.getHost() != null) &&
          (pConfig.getHost().trim().length() > 0) &&
          (pConfig.getPort() != -1)) {
        Socket tunnelingSocket =
          TCPProxy.connectProxy(host, port, proxyHost, proxyPort, pConfig);
        socket = new SSLSocket(tunnelingSocket, (SSLParams)control.getContext());
      } else if ((proxyHost!=null)&&(proxyPort!=-1)) {
        Socket tunnelingSocket =
          TCPProxy.connectProxy(host, port, proxyHost, proxyPort, null);
        socket = new SSLSocket(tunnelingSocket, (SSLParams)control.getContext());
      } 
      else {
        socket = new SSLSocket(host, port, (SSLParams)control.getContext());
      }
    }
    catch (SSLException ex) {
      // Toolkit SSL errors during construction become a SocketException that keeps only the
      // message; IOExceptions from the proxy connect pass through unchanged.
      throw new SocketException("An error occured during SSL handshake: " + ex.getMessage());
    }

    // opening the streams runs the handshake
    socket.getInputStream();
    socket.getOutputStream();
    
    if (jsafeSSLImpl.DEBUG_CLIENT_CIPHER && socket != null) {
		System.out.println("Cipher suite: " + socket.getCipherSuite().getCipherSuiteName());
	}
    
    if (jsafeSSLImpl.DEBUG && socket != null) {
	    System.out.println("Connection info:");
	    System.out.println("Cipher suite:  " + socket.getCipherSuite().getCipherSuiteName());
        CompressionMethod compMethod = socket.getCompression();
        if (compMethod != null) {
            System.out.println("Compression method:  " + compMethod.getCompressionMethodName());
        } else {
            System.out.println("Compression method:  NONE");
        }  
	    System.out.println();
	    System.out.println("Peer information:");
	    
	    // Get the peer certificate chain.
	    X509Certificate[] clientChain = socket.getPeerCertificateChain();
	    if (clientChain != null)
	      {
	        System.out.println("Subject name:");
	        System.out.println(clientChain[0].getSubjectName().toString());
	        System.out.println("Issuer name:");
	        System.out.println(clientChain[0].getIssuerName().toString());
	        System.out.println();
	      }
	    else
	      {
	        System.out.println(" No peer information available.");
	      }
	    System.out.println();
    }
  
    // The handshake already ran above, so the wrapper is marked done and certificate queries will
    // not start another one.
    return new jsafeSSLSocket(socket, true);
  }
  
  public ISSLServerSocket createSSLServerSocket(InetAddress bindAddr,
                                                int port, int backlog,
                                                ISSLControl serverControl,
										        Object properties)
  throws IOException {
  	
  	
    // Wraps the plain address in ProgressInetAddress and delegates; a null address passes through
    // as null.
    ISSLServerSocket ssocket = 
      createSSLServerSocket(bindAddr == null ? null : new ProgressInetAddress(bindAddr),
                            port,
                            backlog,
                            serverControl,
						    properties);
  
  	return ssocket;
  }
  
  public ISSLServerSocket createSSLServerSocket(ProgressInetAddress bindAddr,
                                                int port, int backlog,
						                        ISSLControl control,
								                Object properties)
    throws IOException {

    ((jsafeSSLServerControl)control).setProtocolVersions(properties);

    // The server socket is bound here, before its wrapper exists, using the control's context
    // after protocol versions have been applied to it.
    SSLServerSocket serverSocket =
          new SSLServerSocket(port,
                              backlog,
                              bindAddr == null ? null : bindAddr.getDelegateInetAddress(),
                              (SSLParams)control.getContext());

    // Local class wrapping the bound server socket; accepted connections come back as
    // jsafeSSLSocket with the handshake still pending.
    class jsafeSSLServerSocket implements ISSLServerSocket {
      SSLServerSocket m_impl = null;
      
      jsafeSSLServerSocket(SSLServerSocket s) {
        m_impl = s;
      }
      
      public ServerSocket getImpl() {
	    return m_impl;
      }
      
      public ISSLSocket accept() throws IOException {
        String   errorMessage = null;
        SSLSocket s = null;

        // Any exception from accept, checked or unchecked, is reduced to its message and rethrown
        // below as an IOException; a message M becomes "M. accept() returned null.", and a null
        // return without an exception gives "null. accept() returned null.".
        try {
          s = (SSLSocket)m_impl.accept();
        } catch (Exception e) {
          if (s != null) {
    	      try { s.close(); } catch (Exception e1) { /* ignore */ }
          }
          errorMessage = e.getMessage();
        }

        if (s == null) {
          throw new IOException(errorMessage + ". accept() returned null.");
        }

        // The handshake is not started here; it waits for the first certificate query or an
        // explicit startHandshake.
        ISSLSocket ssocket = new jsafeSSLSocket(s, false);
      
        return ssocket;
      }
      
      public void setSoTimeout(int timeout) throws IOException {
        m_impl.setSoTimeout(timeout);
      }
    }
    return new jsafeSSLServerSocket(serverSocket);
  }
  
  /**
   * Both loadCertificate overloads delegate to jsafeX509Certificate, which returns null rather
   * than throwing when the file cannot be read as a certificate.
   */
  public progress.message.security.cert.X509Certificate loadCertificate(File file) {
    return jsafeX509Certificate.loadX509Certificate(file);
  }
  
  public progress.message.security.cert.X509Certificate loadCertificate(String file) {
    return jsafeX509Certificate.loadX509Certificate(file);
  }
  
  /**
   * Affects only controls created afterwards and the debug checks made from then on, because the
   * flag is read at those points.
   */
  public void setDebug(boolean on) {
	  DEBUG = on;
  }
  
}
