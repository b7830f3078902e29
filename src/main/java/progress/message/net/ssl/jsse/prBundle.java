package progress.message.net.ssl.jsse;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * This class is the SSL implementation resources bundle.
 * If there is only one Locale (en_US), then the resources exist only as in 
 * a single class - the BASE bundle.
 * If there are more languages then the properties need to be extracted to 
 * a Properties file named with the language_COUNTRY extention.
 * Properties file contains <key, value> pairs as:
 * Key=Value[e.g."STR011=Database initialization failed"]
 */
public class prBundle  extends ProgressResources 
{
  /**
   * The current version is held in '<code>versionNumber</code>'.
   */
  double versionNumber = 1.0;
  /**
   * Locale associated with this <code>prBundle</code> class.
   * Currently <code>theLocale</code> has no initial value
   */
  Locale theLocale;
  /**
   * return the contents of the <code>prBundle</code>
   */
  public Object[][] getContents()
  {
    // The table is shared by every instance, so each call hands back the same array rather than a
    // copy.
    return contents;
  }
  /**
   * Description of resources
   */
  static final Object[][] contents = {
    /*SSL_UNABLE_INSTALL_TRUST_DECIDER*/  {"STR001", new TranslatableString("jsse SSL: Unable to install client trust decider: ", "jsseSSLControl", 82.0, "", true)},
    /*SSL_PROVIDER_NOT_FOUND*/            {"STR002", new TranslatableString("JSSE provider not found. Add JSSE provider to your classpath and the java.security file:  ", "jsseSSLImpl", 106.0, "", true)},
    /*SSL_SOCKET*/ {"STR006", new TranslatableString("Failed to instantiate a SSL Socket: ", "jsseSSLImpl", 60.0, "", true)},
    /*SSL_SERVERSOCKET*/ {"STR007", new TranslatableString("Failed to instantiate a SSL ServerSocket: ", "jsseSSLImpl", 70.0, "", true)},
    /*DBG_INSTALLED*/  {"DBG_INSTALLED", new TranslatableString("JSSE SSL: Successfully installed Provider ", "jsseSSLImpl", 60.0, "", true)},
    /*DBG_CIPHERS*/  {"DBG_CIPHERS", new TranslatableString("Enabled cipher suites are:", "jsseSSLImpl", 60.0, "", true)},
    /*ACCEPT_FAIL*/  {"ACCEPT_FAIL", new TranslatableString("jsseSSLServerSocket.accept() returned null", "jsseSSLImpl", 60.0, "", true)},
    /*DBG_KSLOAD*/    {"DBG_KSLOAD", new TranslatableString("Attempting to load the default keystore ... ", "jsseSSLControl", 60.0, "", true)},
    /*DBG_KSENTRIES*/ {"DBG_KSENTRIES", new TranslatableString("Entries in the default keystore: ", "jsseSSLControl", 60.0, "", true)},
    /*KS_LOAD*/  {"KS_LOAD", new TranslatableString("Unable to load the default keystore: {0}", "jsseSSLControl", 60.0, "", true)},
    /*KE_READ*/  {"KE_READ", new TranslatableString("Unable to read the default keystore: {0}", "jsseSSLControl", 60.0, "", true)},
    /*DBG_CHAIN*/  {"DBG_CHAIN", new TranslatableString("Retrieving certificate chain for {0} ... ", "jsseSSLControl", 60.0, "", true)},
    /*DBG_DN*/  {"DBG_DN", new TranslatableString("OK, subject DN is {0}", "jsseSSLControl", 60.0, "", true)},
    /*DBG_KEY*/  {"DBG_KEY", new TranslatableString("Retrieving private key for {0} ... ", "jsseSSLControl", 60.0, "", true)},
    /*DBG_CONFIG*/  {"DBG_CONFIG", new TranslatableString("configureKeyAndCertificate: attempting to configure JKS keystore", "jsseSSLControl", 60.0, "", true)},
    /*DBG_CFGFAIL*/  {"DBG_CFGFAIL", new TranslatableString("configureKeyAndCertificate Failed: {0}", "jsseSSLControl", 60.0, "", true)},
    /*reserved*/   {"DBG_", new TranslatableString("", "jsseSSLControl", 60.0, "", true)},
    /*reserved*/   {"DBG_", new TranslatableString("", "jsseSSLControl", 60.0, "", true)},
    /*reserved*/   {"DBG_", new TranslatableString("", "jsseSSLControl", 60.0, "", true)},
    /*reserved*/   {"DBG_", new TranslatableString("", "jsseSSLControl", 60.0, "", true)},
    /*reserved*/   {"DBG_", new TranslatableString("", "jsseSSLControl", 60.0, "", true)},
    /*reserved*/   {"DBG_", new TranslatableString("", "jsseSSLControl", 60.0, "", true)},
    /*reserved*/   {"DBG_", new TranslatableString("", "jsseSSLControl", 60.0, "", true)},
    /*reserved*/   {"DBG_", new TranslatableString("", "jsseSSLControl", 60.0, "", true)},
    /*reserved*/   {"DBG_", new TranslatableString("", "jsseSSLControl", 60.0, "", true)},
  };
}
