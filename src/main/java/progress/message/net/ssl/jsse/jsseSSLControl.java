/*
 * Builds and holds JSSE SSL state behind the ISSLControl interface. It keeps an SSLContext created
 * at construction, a key store built from PKCS7 with PKCS8 data or from PKCS12 data, a trust store
 * built from a directory of CA certificates, and a list of enabled cipher names translated to JSSE
 * names. Callers fill these through the configure methods and read them back through the getters.
 * Then they call initialize with their own key and trust managers to initialize the context. Two
 * inner classes supply a trust manager that accepts any chain and a key manager serving one entry
 * from a JKS store loaded from embedded bytes.
 */
package progress.message.net.ssl.jsse;

import com.bradetec.security.ssl.CipherSuiteUtil;
import com.bradetec.security.ssl.KeyStoreHelper;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import progress.message.net.ESocketConfigException;
import progress.message.net.ssl.ISSLControl;

/**
 * Adapter class for handling SSL in jsse mode
 */
public class jsseSSLControl implements ISSLControl {
  /**
   * Static, so setDebug on any instance switches debug output for every instance.
   */
  private static boolean DEBUG = false;
  public static final String KEYSTORE_ALIAS = "sonic";

  /**
   * Set to null by initialize if init fails; after that initialize skips init and keeps returning
   * null.
   */
  private SSLContext m_context = null;
  /**
   * Stays null until configureCipherSuites receives a non-empty vector.
   */
  private String[] m_enabledCiphers = null;

  // the KeyStore built from the PKCS certificate and key data
  private KeyStore m_keyStoreFromPKCS            = null;

  // the TrustStore built from the CA directory
  private KeyStore m_trustStoreFromCADir         = null;

  // the password to the KeyStore built from the PKCS data
  private String   m_keyStoreFromPKCSPassword    = null;

  public jsseSSLControl() throws ESocketConfigException {
    try {
      // A failure, such as an unavailable protocol, is rethrown as ESocketConfigException carrying
      // only the original message.
      m_context = SSLContext.getInstance("SSL");
    } catch (Exception ex) {
        ESocketConfigException sce = new ESocketConfigException(ex.getMessage());
        sce.fillInStackTrace();
        throw sce;
    }
  }

  public Object getContext() {
    return m_context;
  }

  public KeyStore getKeyStore() {
    return m_keyStoreFromPKCS;
  }

  public String getKeyStorePassword() {
    return m_keyStoreFromPKCSPassword;
  }

  public String getKeyStoreAlias() {
    return KEYSTORE_ALIAS;
  }

  public KeyStore getTrustStore() {
    return m_trustStoreFromCADir;
  }

  public boolean configureKeyAndCertificate(String certificates, String certForm,
                                             String key, String keyForm, String password) {
    
    // The key and keyForm arguments are not checked here, and keyForm is never read.
    if ((certificates == null) || (password == null)){
      return false;
    }

    // Matching is case-insensitive; a form other than PKCS7 or PKCS12 leaves the stored key store
    // untouched and the method still returns true.
    if (certForm.equalsIgnoreCase("PKCS7")) {
      try {
        m_keyStoreFromPKCS = KeyStoreHelper.keyStoreFromPKCS7AndEncryptedPKCS8(certificates, key, password, KEYSTORE_ALIAS);
        // The password is stored only after the store is built, so a failed build keeps the
        // previous store and password together.
        m_keyStoreFromPKCSPassword = password;
      } catch (Exception ex) {
        if (DEBUG) {
          System.out.println("Unable to populate PKCS7 & PKCS8 into a key store:" + ex.getMessage()); 
        }
        return false;
      }
    }
    else if (certForm.equalsIgnoreCase("PKCS12")) {
      try {
        m_keyStoreFromPKCS = KeyStoreHelper.keyStoreFromPKCS12(certificates, password, KEYSTORE_ALIAS);
        m_keyStoreFromPKCSPassword = password;
      } catch (Exception ex) {
        if (DEBUG) {
          System.out.println("Unable to populate PKCS12 into a key store:" + ex.getMessage()); 
        }
        return false;
      }
    }

    return true;
  }

  public String[] getEnabledCipherSuites() {
    return m_enabledCiphers;
  }

  public boolean configureCipherSuites(Vector ciphers) {
    // Returns true without touching the current list, so an earlier configuration stays in effect.
    if ((ciphers == null) || (ciphers.size() == 0)){
      return true;
    }

    // The array has one slot per input name in input order; for two names where only the first has
    // a JSSE mapping, slot 0 gets the mapped name and slot 1 the name as given.
    m_enabledCiphers = new String[ciphers.size()];
    Enumeration csNames = ciphers.elements();
    int i = 0;
    // map RSA cipher suite names to their JSSE equivalents where known
    while (csNames.hasMoreElements()){
      String cipher = (String)csNames.nextElement();
      String jsseCipher = CipherSuiteUtil.getJSSECipherSuiteFromRSA(cipher);
      if (jsseCipher != null) {
        m_enabledCiphers[i++] = jsseCipher;
        if (DEBUG) {
          System.out.println("replacing RSA cipher " + cipher + " with JSSE cipher " + jsseCipher);
        }
      } else {
        // no JSSE mapping, use the name as given
       m_enabledCiphers[i++] = cipher;
      }
    }

    return true;
  }

  public boolean configureTrustDecider(String caDirectory, String trustDecider) throws ESocketConfigException {
    try {
      // Any exception from reading the directory or building the store is wrapped as
      // ESocketConfigException, leaving the previous trust store in place.
      X509Certificate[] caCerts = KeyStoreHelper.loadCertificatesFromDirectory(caDirectory); 
      m_trustStoreFromCADir = KeyStoreHelper.trustStoreFromCertificates(caCerts, null);
      return true;
    } catch (Exception ex) {
      ESocketConfigException se = new ESocketConfigException(ex.getMessage());
      se.fillInStackTrace();
      throw se;
    }
  }

  public String toString(){
    return new String("jsseSSLClientControl");
  }

  protected void debug(String msg){
    if (DEBUG){
      System.out.println ("jsse SSL: " + msg);
    }
  }

  public void setDebug(boolean on){DEBUG = on;}

  public SSLContext initialize(KeyManager [] keyManagers, TrustManager [] trustManagers, SecureRandom SecureRandom) {
    KeyManager[] km = null;
    TrustManager[] tm = null;

    if (m_context != null) {
      try {
        // The managers are passed through as given; a null random source makes JSSE use its
        // default.
        m_context.init(keyManagers, trustManagers, null);
      } catch (KeyManagementException e) {
        m_context = null;
      } catch (SecurityException e) {
        m_context = null;
      } catch (Exception e) {
        m_context = null;
      }
    }
  
    return m_context;
  }

  /**
   * Both check methods return without throwing, so no chain is rejected; the accepted-issuer list
   * is null.
   */
  private class AlwaysTrustManager implements X509TrustManager {
     public X509Certificate[] getAcceptedIssuers() {
	     return null;
     }

     public void checkClientTrusted(X509Certificate[] chain, String authType) {}
     public void checkServerTrusted(X509Certificate[] chain, String authType) {}
  }

  private class EmbeddedKeyManager implements X509KeyManager {
    String CLIENT = "client";
    String SERVER = "server";

    KeyStore ks = null;

    /**
     * A load failure is printed whether or not DEBUG is on; later lookups then hit exceptions that
     * are caught, so they return null.
     */
    EmbeddedKeyManager() { 
      try {
        ks = KeyStore.getInstance("JKS");
        debug(prAccessor.getString("DBG_KSLOAD"));
        ks.load(new ByteArrayInputStream(DEFAULT_KEYSTORE), 
                DEFAULT_KS_PASSWORD.toCharArray());
        if (DEBUG) {
          try {
            Enumeration list = ks.aliases();
            System.out.println(prAccessor.getString("DBG_KSENTRIES"));
            while (list.hasMoreElements()) {
              System.out.println(list.nextElement());
            }
          } catch (Exception ex) {
            String msg = prAccessor.getString("KE_READ");
            Object [] objs = {ex + ": " + ex.getMessage()};
            System.out.println(MessageFormat.format(msg, objs));
          } 
        }
      } catch (Exception ex) {
        String msg = prAccessor.getString("KS_LOAD");
        Object [] objs = {ex + ": " + ex.getMessage() };
        System.out.println(MessageFormat.format(msg, objs));
        if  (DEBUG){
          ex.printStackTrace();
        }
      }
    }

    /**
     * The same fixed alias is returned whatever key types or issuers are offered.
     */
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket s) {
      return CLIENT;
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket s) {
      return SERVER;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
      String[] ret = { CLIENT };

      return ret;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
      String[] ret = { SERVER };

      return ret;
    }

    /**
     * The alias argument is not used; the chain always comes from DEFAULT_KEY_ENTRY. The result is
     * null when the entry is missing or empty, or when any exception occurs, including a
     * ClassCastException from a non-X509 certificate.
     */
    public X509Certificate[] getCertificateChain(String alias) {
      X509Certificate[] chain = null;
      try {
        if (DEBUG) {
          String msg = prAccessor.getString("DBG_CHAIN");
          Object [] objs = { DEFAULT_KEY_ENTRY};
          System.out.println(MessageFormat.format(msg, objs));
        }
        Certificate certs [] = ks.getCertificateChain(DEFAULT_KEY_ENTRY);

        if (certs != null && certs.length > 0) {
          chain = new X509Certificate [certs.length];
          for (int i= 0; i < certs.length; i++) {
            chain[i] = (X509Certificate) certs[i];
          }
        }
        if (DEBUG) {
          if (chain != null) {
            String msg = prAccessor.getString("DBG_DN");
            Object [] objs = { chain[0].getSubjectDN() };
            System.out.println(MessageFormat.format(msg, objs));
          } else {
            System.out.println("Failed");
          }
        }
      } catch (Exception ex) {
        if  (DEBUG){
          ex.printStackTrace();
        }
      }
  
      return chain;
    }

    public PrivateKey getPrivateKey(String alias) {
      PrivateKey key = null;
      try {
        if (DEBUG) {
          String msg = prAccessor.getString("DBG_KEY");
          Object [] objs = {DEFAULT_KEY_ENTRY};
          System.out.println(MessageFormat.format(msg, objs));
        }
        // As with the chain, the alias is ignored; the result is null if the entry holds no key or
        // the lookup throws.
        key = (PrivateKey) ks.getKey(DEFAULT_KEY_ENTRY, 
                                                     DEFAULT_KE_PASSWORD.toCharArray());

        if (DEBUG) {
          System.out.println((key == null ? "Failed" : "OK"));
        }
      } catch (Exception ex) {
        if  (DEBUG){
          ex.printStackTrace();
        }
      }      

      return key;  
    }
  }

  /**
   * These instance fields are assigned while the outer object is constructed, before any
   * EmbeddedKeyManager can be created from it. The key entry name is the same text as
   * KEYSTORE_ALIAS.
   */
  private String DEFAULT_KS_PASSWORD = "password";
  private String DEFAULT_KEY_ENTRY = "sonic";
  private String DEFAULT_KE_PASSWORD = "password";

  // default JKS key store contents (placeholder)
  private static byte DEFAULT_KEYSTORE[] = {};
}
