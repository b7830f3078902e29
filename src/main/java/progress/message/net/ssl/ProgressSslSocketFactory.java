/*
 * Creates SSL client and server sockets through one provider object loaded by reflection.
 * getSSLImpl loads that provider lazily with double-checked locking on s_syncObj. init takes the
 * class name from SSL_PROVIDER_CLASS; outside the broker it falls back to the system property of
 * that name, then a built-in JSSE class, and also reads SSL_DEBUG. Both create methods call
 * getSSLImpl first, so a missing or unloadable provider shows up as ESocketConfigException before
 * any socket is built.
 */
package progress.message.net.ssl;

import java.io.IOException;
import java.security.Principal;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Properties;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.zclient.SessionConfig;

/**
 * SSL Socket Factory implementation.
 *
 * @see progress.message.net.ProgressSocket
 * @see progress.message.net.ProgressServerSocket
 * @see progress.message.net.ProgressSocketFactory
 */
public final class ProgressSslSocketFactory extends ProgressSocketFactory
{
  /**
   * When set before the first getSSLImpl call, this name is used as is and no system property is
   * read.
   */
  public static String SSL_PROVIDER_CLASS = null;
  public static boolean DEBUG = false;

  /**
   * If Class.forName or newInstance throws, this stays null and the next getSSLImpl call tries
   * again.
   */
  private static ISSLImpl s_sslImpl = null;
  private static Object s_syncObj = new Object();

  private static final void init() throws ESocketConfigException
  {
    String providerClassName = SSL_PROVIDER_CLASS;
    // Inside the broker neither system property is read, so the provider must come from
    // SSL_PROVIDER_CLASS.
    if((providerClassName == null) && !SessionConfig.IN_BROKER)
    {
      providerClassName = System.getProperty("SSL_PROVIDER_CLASS");
      if (providerClassName == null)
      {
        providerClassName = "progress.message.net.ssl.jsse.jsseSSLImpl";
      }

      String debugOn = System.getProperty("SSL_DEBUG");
      if (debugOn != null) 
      { 
        DEBUG = debugOn.equalsIgnoreCase("true"); 
      }
    }

    try
    {
      Class sslImplClass = Class.forName(providerClassName);
      s_sslImpl = (ISSLImpl)sslImplClass.newInstance();
      
      // Initialize the SecureRandom seed generator up front.
      if (!SessionConfig.IN_BROKER && providerClassName.endsWith(".jsseSSLImpl"))
      {
        // Drawing 8 bytes makes the new SecureRandom seed itself now; the elapsed milliseconds are
        // printed only under DEBUG.
        long startTime = System.currentTimeMillis();

        SecureRandom r = new SecureRandom();
        r.nextBytes(new byte[8]);

        if (DEBUG)
        {
          System.out.println("Elapse time to initialize the seed generator = " + (System.currentTimeMillis() - startTime));
        }
        
      }
    }
    catch (ClassNotFoundException e)
    {
      // Caught before the general Exception, so a wrong name gets its own message: the STR002 text
      // followed by the class name.
      throw new ESocketConfigException(prAccessor.getString("STR002") + providerClassName);
    }
    catch (Exception e)
    {
      // Any other failure, such as a class that is not an ISSLImpl, maps to STR004 with the class
      // name filled into {0}.
      if (DEBUG)
      {
        String mf50 = prAccessor.getString("STR003");
        Object[] ob50 = new Object[] {e + e.getMessage()};
        System.out.println(MessageFormat.format(mf50, ob50));
      }
      
      String mf51 = prAccessor.getString("STR004");
      Object[] ob51 = new Object[] {providerClassName};
      throw new ESocketConfigException(MessageFormat.format(mf51, ob51));
    }
    if(DEBUG)
    {
      String mf54 = prAccessor.getString("STR005");
      Object[] ob54 = new Object[] {providerClassName};
      System.out.println(MessageFormat.format(mf54, ob54));
      s_sslImpl.setDebug(true);
    }
  }

  public static ISSLImpl getSSLImpl() throws ESocketConfigException
  {
    // The unsynchronized first check keeps the loaded path lock-free; the second check under
    // s_syncObj stops two threads from both running init.
    if (s_sslImpl == null)
    {
      synchronized(s_syncObj)
      {
        if(s_sslImpl == null)
          init();
      }
    }
    return s_sslImpl;
  }

  @Override
  public ProgressServerSocket createProgressServerSocket(Principal principal, int port,int backlog, ProgressInetAddress bindAddr, Properties properties)
          throws IOException
  {
    // Called for its side effect of loading the provider, so configuration errors surface before
    // the socket constructor runs.
    getSSLImpl();
    return new ProgressSslServerSocket(principal, port, backlog, bindAddr, properties);
  }

  @Override
  public ProgressSocket createProgressSocket(Principal principal, String Host, int port, Object properties, IHttpProxyConfig pConfig)
   throws IOException
  {
    getSSLImpl();
    // Without properties or a proxy configuration, the four-argument constructor is used, which
    // passes null properties, so every setting takes its default.
    if(properties != null || pConfig != null)
      return new ProgressSslSocket(principal, Host, port, properties, pConfig);
    else
      return new ProgressSslSocket(principal, Host, port, null);
  }
}
